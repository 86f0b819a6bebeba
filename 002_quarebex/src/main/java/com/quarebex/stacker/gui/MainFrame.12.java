package com.quarebex.stacker.gui;

import com.quarebex.stacker.engine.DepthStacker;
import com.quarebex.stacker.engine.PreviewCache;
import com.quarebex.stacker.engine.StackingEngine;
import com.quarebex.stacker.listener.ImageListener;
import com.quarebex.util.GuiProperties;
import com.quarebex.util.LicenseKey;
import com.quarebex.util.LowPriorityThread;
import com.quarebex.util.ThreadUtil;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Vector;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileSystemView;

public class MainFrame extends JFrame
  implements ImageListener
{
  
  /**
   * Inside the anonymous Runnable classes, "this" means the Runnable, so this field gives them the
   * frame.
   */
  MainFrame frame=this; //convenience copy of "this"
  
  JPanel mainPanel;
  
  JDesktopPane desktopPane;
  
  JPanel topPanel;
  
  JList fileList;     //list of input files
  
  JPanel bottomPanel2;
  
  JMenuItem alignItem2;
  JMenuItem aboutMenuItem2;
  JMenuItem appendScriptItem;
  JMenuItem aboutItem4;
  JMenuItem helpItem;
  JMenuItem aboutMenuItem;
  JMenuItem aboutItem;
  
  //*** ACTION OBJECTS ***
  
  StartRetouchingAction    projectModel;
  
  CommitRetouchingAction   commitRetouchAction;
  CancelRetouchingAction   cancelRetouchAction;
  
  StartPreviewAction       frameController;
  
  RegistrationAction lookupTable;
  
  public FromInputFileAction      pathBrowser;
  FromOutputImageAction    eventBus;
  BatchDialogAction        batchDialogAction;
  BatchOptionAction        batchOptionAction;
  SaveScriptAction         imageTasks;
  LoadScriptAction         focusStack;
  AppendScriptAction       appendScriptAction;
  ExportAction             exportAction;
  ImportAction             importAction;
  PreferencesAction        preferencesAction;
  AlignmentAction          alignmentAction;
  
  JButton runButton;
  JButton stopButton;
  
  PropertyChangeListener propertyChangeListener;
  
  String statusText="";
  
  ContrastThresholdDialog contrastDialog;
  RegistrationDialog frameStore;
  
  FileSystemView fileSystemView;
  
  static Color textColor=Color.black;
  
  StackingEngine engine=null;
  
  boolean busyFlag2=false;
  
  static boolean noSplashScreen=false;
  static boolean launchOnDesktop=false;
  static boolean closeOnFinish=false;
  
  RunningTask alignTask;
  
  static boolean batchMode2;
  
  static LicenseManager licenseManager;

  //---------------------------------------------------------------------
  ///@return true if the user wants to go on with the operation
  boolean confirmStackAll()
  //---------------------------------------------------------------------
  { boolean shouldRun2=true;
    //Display a warning message if multiple frames are selected,
    //but not if just one frame is selected.
    int[] indices=fileList.getSelectedIndices();
    // With zero or one selected file no dialog appears and the answer is always true.
    if (indices.length>1)
    { int rc=JOptionPane.showOptionDialog
      (
         getParentWindow(),
         "You currently have multiple input files selected.\n"+
         "Are you sure you want to do a Stack All, "+
         "and not a Stack Selected?",
         "Stack all with multiple selected?",
         JOptionPane.YES_NO_OPTION,
         JOptionPane.WARNING_MESSAGE,
         null,
         new Object[]{"Yes","Cancel"},
         "Cancel"
      );
      // The first button "Yes" maps to YES_OPTION. Cancel or closing the dialog gives another
      // value, so the run is refused.
      if (rc==JOptionPane.YES_OPTION) shouldRun2=true;
      else shouldRun2=false;
    }
    return shouldRun2;
  }
  //---------------------------------------------------------------------

 //---------------------------------------------------------------------
 @Override
 public void onStackUpdated
 //---------------------------------------------------------------------
 (
   final DepthStacker stacker
 )
 { ThreadUtil.runOnEventThread
   (
     new Runnable()
     { public void run()
       {
         contrastDialog=new ContrastThresholdDialog(frame,stacker);
         refreshMenuState();
       }
     }
   );

   // The dialog is created and closed on the event thread, while the wait happens on this calling
   // thread.
   contrastDialog.waitForCompletion();
    
   ThreadUtil.runOnEventThread
   (
     new Runnable()
     { public void run()
       {
         contrastDialog.closeDialog();
       }
     }
   );
   contrastDialog=null;

   refreshMenuState();

 }
 //---------------------------------------------------------------------

  //---------------------------------------------------------------------
  public void runTaskModeOne()
  //---------------------------------------------------------------------
  { startTask(TASK_MODE_ONE);
  }
  //---------------------------------------------------------------------

  //---------------------------------------------------------------------
  public void runTaskModeTwo()
  //---------------------------------------------------------------------
  { startTask(TASK_MODE_TWO);
  }
  //---------------------------------------------------------------------

  //---------------------------------------------------------------------
  public void runTaskModeThree()
  //---------------------------------------------------------------------
  { startTask(TASK_MODE_THREE);
  }
  //---------------------------------------------------------------------

  //*** Task mode constants for startTask ***

  public static int TASK_MODE_ONE=1;
  public static int TASK_MODE_TWO=2;
  public static int TASK_MODE_THREE=3;

  static JDialog helpDialog;
  JFrame auxiliaryFrame;
  JPanel auxiliaryPanel;

  //---------------------------------------------------------------------
  void performTask(int taskMode)
  //---------------------------------------------------------------------
 {
	try
    {
      // Any other mode value does nothing. Exceptions are printed and swallowed, so the caller
      // still reaches endBusy.
      if (taskMode==TASK_MODE_ONE)
      { engine.stackPMax();
      }
      else if (taskMode==TASK_MODE_TWO)
      { engine.stackDMap();
      }
      else if (taskMode==TASK_MODE_THREE)
      { engine.stackBoth();
      }
    }
    catch (Exception ex)
    { ex.printStackTrace();
    }
 }
  //---------------------------------------------------------------------

  //---------------------------------------------------------------------
  void runTaskSelected(int taskMode)
  //---------------------------------------------------------------------
  {
    Vector selectedCaches=engine.getFrames();
    // Every frame is marked dirty, so the chosen stack method reprocesses the whole stack rather
    // than only changed frames.
    for (Iterator i=selectedCaches.iterator();i.hasNext();)
    { PreviewCache cache=(PreviewCache)i.next();
      cache.setDirty(true);
    }
    performTask(taskMode);
  }
  //---------------------------------------------------------------------

  //---------------------------------------------------------------------
  public void startTask(final int taskMode)
  //---------------------------------------------------------------------
  {
    // The confirmation runs on the calling thread before any busy state is set, so Cancel leaves
    // everything untouched.
    if (!confirmStackAll()) return;
    
    
    Runnable runme=new Runnable()
    { public void run()
      {
        runTaskSelected(taskMode);
        endBusy();
      }
    };
    Thread t=new LowPriorityThread(runme);
    // Busy state is set before the worker starts, so the worker's endBusy can never run ahead of
    // startBusy.
    startBusy(true,false);
    t.start();
  }
  //---------------------------------------------------------------------


  //---------------------------------------------------------------------
  void alignAllSilently()
  //---------------------------------------------------------------------
  {
    // All frames are marked dirty before alignAll, so every frame is realigned, not just changed
    // ones.
    Vector selectedCaches=engine.getFrames();
    for (Iterator i=selectedCaches.iterator();i.hasNext();)
    { PreviewCache cache=(PreviewCache)i.next();
      cache.setDirty(true);
    }
    try
    { engine.alignAll();
    }
    catch (Exception ex)
    { ex.printStackTrace();
    }
  }
  //---------------------------------------------------------------------

  //---------------------------------------------------------------------
  public void startStackAllCw()
  //---------------------------------------------------------------------
  {
    Runnable runme=new Runnable()
    { public void run()
      {
        // Exceptions are swallowed inside alignAllSilently, so endBusy always runs.
        alignAllSilently();
        endBusy();
      }
    };
    Thread t=new LowPriorityThread(runme);
    startBusy(true,false);
    t.start();
  }
  //---------------------------------------------------------------------

  //---------------------------------------------------------------------
  int[] selectedIndicesIfConfirmed()
  //---------------------------------------------------------------------
  { int[] indices=null;
    if (confirmAlignmentIfNeeded())
    { indices=fileList.getSelectedIndices();
    }
    return indices;
  }
  //---------------------------------------------------------------------

  //---------------------------------------------------------------------
  boolean confirmAlignmentIfNeeded()
  //---------------------------------------------------------------------
  {
    Vector selectedFrames=engine.getFrames();
    
    //Check the project alignment.  Maybe pop up our "Are you sure" dialog.
    boolean alignRequired=false;
    if (getGUIProperties().getBoolean(PreferenceDefaults.REALIGN_ALWAYS))
    { alignRequired=true;
    }
    int subsamplingRate=1;
    if (getGUIProperties().getBoolean(PreferenceDefaults.SUBSAMPLING_ENABLED))
    { subsamplingRate=getGUIProperties().getInt(PreferenceDefaults.SUBSAMPLING_RATE);
    }
    // Only every incr-th frame is checked for an aligner. For example, with rate 3 and 10 frames,
    // indices 0, 3, 6 and 9 are checked.
    int incr=subsamplingRate;
    int n=selectedFrames.size();
    for (int loop=0;loop<n;loop+=incr)
    { PreviewCache p=(PreviewCache)selectedFrames.get(loop);
      if (p.getAligner()==null) alignRequired=true;
    }

    boolean shouldRun2=true;
    if (alignRequired && !getGUIProperties().getBoolean(PreferenceDefaults.SKIP_ALIGNMENT_PROMPT))
    {
      int rc=JOptionPane.showOptionDialog
      (
        getParentWindow(),
        "The stack is not yet completely aligned.  "+
        "It may take a while to align it.  OK?",
        "Alignment Required",
        JOptionPane.YES_NO_OPTION,
        JOptionPane.WARNING_MESSAGE,
        null,
        new Object[]{"Yes, continue","No, I'll do something else first"},
        "No, I'll do something else first"
      );

      // The second button maps to NO_OPTION (index 1). Only that choice stops the run.
      if (rc==JOptionPane.NO_OPTION) shouldRun2=false;
    }

    if (shouldRun2) return true; else return false;
  }
  //---------------------------------------------------------------------

  //---------------------------------------------------------------------
  void runStackLive()
  //---------------------------------------------------------------------
  {
    try
    { engine.stackLive();
    }
    catch (Exception ex)
    { ex.printStackTrace();
    }
  }
  //---------------------------------------------------------------------

  //---------------------------------------------------------------------
  public void runGuardedTask()
  //---------------------------------------------------------------------
  {
    // Nothing is started or recorded unless the license allows the live-stack feature.
    if (!licenseManager.confirmFeature(SettingKeys.LIVE_STACK)) return;

    Runnable runme=new Runnable()
    { public void run()
      {
        // If no engine exists, opening a project is tried first. If that still leaves engine null,
        // stacking is skipped but busy state is still ended below.
        if (engine==null)
        { openProjectFromFiles((File[])null);
        }
        if (engine!=null)
        {
          runStackLive();
        }
        ThreadUtil.runOnEventThread
        (
          new Runnable()
          { public void run()
            {
              endBusy();
            }
          }
        );
      }
    };
    // Use is recorded only after the feature check has passed.
    licenseManager.recordFeatureUse(SettingKeys.LIVE_STACK);
    startBusy(true,false);
    stopButton.setVisible(true);
    Thread t=new LowPriorityThread(runme);
    t.start();
  }
  //---------------------------------------------------------------------

  //---------------------------------------------------------------------
  void alignSelectedPMax()
  //---------------------------------------------------------------------
  {
    //mark only the selected frames
    Vector selectedCaches=engine.getFrames();
    // All frames are cleared first so that after the next loop the dirty flag is set on exactly
    // the selected frames.
    for (Iterator i=selectedCaches.iterator();i.hasNext();)
    { PreviewCache cache=(PreviewCache)i.next();
      cache.setDirty(false);
    }
    Object[] selectedFrames=fileList.getSelectedValues();
    // With nothing selected the dirty flags stay cleared and neither alignment nor stacking runs.
    if (selectedFrames!=null && selectedFrames.length>0)
    {
      for (int loop=0;loop<selectedFrames.length;loop++)
      {
        Object selectedFrame=selectedFrames[loop];
        // List entries that are not EngineItem are skipped and stay unmarked.
        if (selectedFrame instanceof EngineItem)
        {
          PreviewCache oneCache=((EngineItem)selectedFrame).getEngine();
          oneCache.setDirty(true);
        }
      }
      try
      { engine.alignMarked();
        // Stacking runs only if the alignment was not cancelled.
        if (!StackingEngine.isCancelled())
        { engine.stackPMax();
        }
      }
      catch (Exception ex)
      { ex.printStackTrace();
      }
    }
  }
  //---------------------------------------------------------------------

  //---------------------------------------------------------------------
  public void alignSelectedAndRestore()
  //---------------------------------------------------------------------
  {
    // The selection is captured before the work starts so it can be put back on the event thread
    // afterwards. Null means the user declined the alignment prompt.
    final int[] indices=selectedIndicesIfConfirmed();
    if (indices==null) return; //user canceled align prompt dialog

    Runnable runme=new Runnable()
    { public void run()
      {
        alignSelectedPMax();
        ThreadUtil.runOnEventThread
        (
          new Runnable()
          { public void run()
            {
              endBusy();
              // Restoring the selection happens after endBusy, on the event thread.
              fileList.setSelectedIndices(indices);
            }
          }
        );
      }
    };
    Thread t=new LowPriorityThread(runme);
    startBusy(true,false);
    t.start();
  }
  //---------------------------------------------------------------------

  //---------------------------------------------------------------------
  void alignSelectedDMap()
  //---------------------------------------------------------------------
  {
    //mark only the selected frames
    Vector selectedCaches=engine.getFrames();
    for (Iterator i=selectedCaches.iterator();i.hasNext();)
    { PreviewCache cache=(PreviewCache)i.next();
      cache.setDirty(false);
    }
    Object[] selectedFrames=fileList.getSelectedValues();
    if (selectedFrames!=null && selectedFrames.length>0)
    {
      for (int loop=0;loop<selectedFrames.length;loop++)
      {
        Object selectedFrame=selectedFrames[loop];
        if (selectedFrame instanceof EngineItem)
        {
          PreviewCache oneCache=((EngineItem)selectedFrame).getEngine();
          oneCache.setDirty(true);
        }
      }
      try
      { engine.alignMarked();
        if (!StackingEngine.isCancelled())
        { engine.stackDMap();
        }
      }
      catch (Exception ex)
      { ex.printStackTrace();
      }
    }
  }
  //---------------------------------------------------------------------

  //---------------------------------------------------------------------
  public void alignSelectedAndRestoreDMap()
  //---------------------------------------------------------------------
  {
    final int[] indices=selectedIndicesIfConfirmed();
    if (indices==null) return; //user canceled align prompt dialog

    Runnable runme=new Runnable()
    { public void run()
      {
        alignSelectedDMap();
        ThreadUtil.runOnEventThread
        (
          new Runnable()
          { public void run()
            {
              endBusy();
              fileList.setSelectedIndices(indices);
            }
          }
        );
      }
    };
    Thread t=new LowPriorityThread(runme);
    startBusy(true,false);
    t.start();
  }
  //---------------------------------------------------------------------

  //---------------------------------------------------------------------
  @Override
  protected void processWindowEvent(WindowEvent e)
  //---------------------------------------------------------------------
  {
    if (e.getID()==WindowEvent.WINDOW_CLOSING)
    { boolean proceed=true;
      
      // A running alignTask counts as busy even when busyFlag2 is false.
      if (busyFlag2 || alignTask!=null)
      {
        int rc=JOptionPane.showOptionDialog
        (
           getParentWindow(),
           "Some operation is currently running.  "+
           "Do you want to exit anyway?",
           "Exit while running?",
           JOptionPane.YES_NO_OPTION,
           JOptionPane.WARNING_MESSAGE,
           null,
           new Object[]{"Yes, discard any unsaved work",
           "No, keep executing "},
           "No, keep executing "
        );
        // Any answer but the first button, including closing the dialog, keeps the application
        // running.
        if (rc!=JOptionPane.YES_OPTION) proceed=false;
      }
      
      if (proceed) queueExit();
    }
    if (e.getID()==WindowEvent.WINDOW_ICONIFIED)
    {
      // With launchOnDesktop set, iconifying swaps the main window for the progress display, and
      // restoring swaps it back.
      if (launchOnDesktop) showProgress();
      setFocusableWindowState(false);
    }
    if (e.getID()==WindowEvent.WINDOW_DEICONIFIED)
    {
      if (launchOnDesktop) hideProgress();
      setFocusableWindowState(true);
    }
  }
  //---------------------------------------------------------------------

  //---------------------------------------------------------------------
  public static void displayTextResource
  //---------------------------------------------------------------------
  (
    String title,
    String resourceName
  )
  { ThreadUtil.checkEventThread();
    Dimension dimensions=Toolkit.getDefaultToolkit().getScreenSize();
    
    javax.swing.JDialog dialog=new javax.swing.JDialog
    (
      getInstance(),
      title,
      true
    );
    dialog.setName("MainFrame Display Text Resource Dialog");
    Container cp=dialog.getContentPane();
    JPanel panel=new JPanel(new BorderLayout());
    panel.setName("MainFrame Display Text Resource Outer Panel");
    cp.add(panel);
    JTextArea textarea=new JTextArea(0,60);
    textarea.setName("MainFrame Display Text Resource Text Area");
    textarea.setLineWrap(true);
    textarea.setWrapStyleWord(true);
    textarea.setFont(new JLabel(" ").getFont());
    //only the lines after the "----" separator line are shown
    boolean foundSeparator=false;
    try
    {
      // No leading slash, so the name resolves relative to this class's package. A missing
      // resource makes the reader constructor throw, which lands in the catch below.
      InputStream s=MainFrame.class.getResourceAsStream
      (
        "resources/"+
        resourceName
      );
      InputStreamReader r=new InputStreamReader(s);
      BufferedReader br=new BufferedReader(r);
      String line=null;
      while ((line=br.readLine())!=null)
      { if (foundSeparator) textarea.append(line);
        if (foundSeparator) textarea.append("\n");
        // The separator line itself is never shown, because the flag is set only after the append
        // checks. A file without a "----" line shows an empty area.
        if (line.startsWith("----"))
          foundSeparator=true;
      }
    }
    catch (Exception ex)
    { ex.printStackTrace();
      textarea.append
      (
        resourceName+
        " not found -- software installation error!"
      );
    }
    // Moving the caret to the start makes the scroll pane open at the top rather than at the last
    // appended line.
    textarea.setCaretPosition(0);
    textarea.setEditable(false);
    
    JScrollPane scrollPane=new JScrollPane(textarea);
    scrollPane.setName("MainFrame Display Text Resource Scroll Pane");
    scrollPane.setPreferredSize(new Dimension(600,400));
    panel.add(scrollPane,BorderLayout.CENTER);
    
    dialog.pack();
    // This centers the dialog on the screen. For example, a 1920-wide screen and a 616-wide dialog
    // give x = 960 - 308 = 652.
    dialog.setBounds
    (
      (int)(dimensions.getWidth()/2.0-(dialog.getWidth()/2)),
      (int)(dimensions.getHeight()/2.0-(dialog.getHeight()/2)),
      dialog.getWidth(),
      dialog.getHeight()
    );
    // The dialog is modal, so this call blocks until the user closes it.
    dialog.setVisible(true);
  }
  //---------------------------------------------------------------------

  //---------------------------------------------------------------------
  public static void showLicenseTerms()
  //---------------------------------------------------------------------
  { displayTextResource
    (
      "Example Stacker License Terms",
      "License.txt"
    );
  }
  //---------------------------------------------------------------------

  //---------------------------------------------------------------------
  public static void showSplashScreen()
  //---------------------------------------------------------------------
  { final int seconds=batchMode2?2:7;
    boolean licenseValid=true;
    
    Date today=new Date();
    Date hardExpirationDate=VersionInfo.getExpirationDate();
    System.out.println("hard expiration date = "+hardExpirationDate);
    // A null expiration date means the version never expires.
    if (hardExpirationDate!=null)
    { if (today.after(hardExpirationDate))
      {
        JOptionPane.showMessageDialog
        (
          getInstance(),
          "This beta version of Example Stacker "+VersionInfo.getVersion()+
          " expired on "+hardExpirationDate+".\n\n"+
          "Please visit http://software.example/stacker "+
          "to obtain a more recent version.",
          "Beta Version Expired",
          JOptionPane.ERROR_MESSAGE
        );
        // The beta flag sends the browser to the beta download page instead of the purchasing
        // page.
        openPurchasePage(true);
        exit();
      }
    }

    //build the splash screen message

    LicenseManager appContext=getAppContext();
    String s=appContext.getLicenseDescription();
    LicenseKey licenseKey=appContext.getLicenseKey();
    if (!appContext.isValid(licenseKey))
    { s+="\n\nTHE FREE TRIAL PERIOD FOR THIS SOFTWARE HAS EXPIRED.\n\n"+
         "You will not be able to save images or projects "+
         "until a valid license key is installed.\nA license key "+
         "can be purchased online through our website.";
      licenseValid=false;
    }
  
    GuiProperties guiProperties2=staticLoadGUIProperties();
    // This check comes before the expired-license rule below, so SKIP_SPLASH_ALWAYS hides the
    // splash even when the license is not valid.
    if (guiProperties2.getBoolean(PreferenceDefaults.SKIP_SPLASH_ALWAYS)) return;
    //an expired license always shows the splash screen
    if
    ( licenseValid &&
      ( noSplashScreen ||
        guiProperties2.getBoolean(PreferenceDefaults.SKIP_SPLASH_SCREEN)
      )
    ) return;

    //special terms are looked up but not shown
    String specialTerms="";
    // The special terms are looked up only for a valid key and may be null.
    if (appContext.isValid(licenseKey))
    { String terms=licenseKey.getSpecialTerms();
      if (terms!=null)
      { String specialTermsText="\n\nSpecial Terms: "+terms;
      }
    }
  
    final JFrame frame=new JFrame("Example Stacker");
    frame.setUndecorated(true);
    frame.setLocationRelativeTo(null);
    frame.setIconImage(Toolkit.getDefaultToolkit().getImage
      (MainFrame.class.getResource("icons/32x32.gif")));
    frame.setVisible(true);
    
    
    
    String button1Text="OK";
    String button2TextInstall="Install License Key";
    String button2TextWebsite="Visit Website";
    String button3TextExpired="Continue as Expired";
    String button3TextQuit="Exit Immediately";

    Object[] options={button1Text};

    // The website button is offered only when DesktopBrowser reports support, so the option list
    // has three or four entries. options[0] is the default in either case.
    if (!licenseValid)
    { if (DesktopBrowser.isSupported())
      { options=new Object[]
        { button2TextWebsite,
          button2TextInstall,
          button3TextExpired,
          button3TextQuit
        };
      }
      else
      { options=new Object[]
        { button2TextInstall,
          button3TextExpired,
          button3TextQuit
        };
      }
    }
    
    JOptionPane optionPane=new JOptionPane
    ( "Welcome to Example Stacker!\n\nThis is version "+
      VersionInfo.getVersion()+
      "\n\n"+
      s+
      "\n\nCopyright 2009-"+(new GregorianCalendar().get(Calendar.YEAR))+" by Example Software LLC, all rights reserved.",
      JOptionPane.INFORMATION_MESSAGE,
      JOptionPane.DEFAULT_OPTION,
      new ImageIcon(Toolkit.getDefaultToolkit().getImage(MainFrame.class.getResource("icons/64x64.gif"))),
      options,
      options[0]
    );
    optionPane.setName("MainFrame Splash Pane");

    boolean done=false;
    while (!done)
    { helpDialog=optionPane.createDialog(frame,"Welcome to Example Stacker");
      helpDialog.setName("MainFrame Splash Dialog");
      
      //with a valid license the splash screen closes itself after a while
      if (licenseValid)
      { new Thread(
        new Runnable()
        { public void run()
          {
            try
            { Thread.sleep(seconds*1000);
            }
            catch (InterruptedException ex)
            {
            }
            ThreadUtil.runOnEventThread
            (
              new Runnable()
              { public void run()
                { helpDialog.setVisible(false);
                }
              }
            );
          }
        }).start();
      }

      helpDialog.setVisible(true);
      Object selectedOption=optionPane.getValue();
      System.out.println("selectedOption = "+selectedOption);
      // The identity checks with == work because JOptionPane returns the very option object that
      // was passed in, not a copy. A dialog hidden by the timer without a click leaves the value
      // as UNINITIALIZED_VALUE, and closing the window gives null; both end the loop like OK.
      if (selectedOption==null) done=true;
      else if (selectedOption==JOptionPane.UNINITIALIZED_VALUE) done=true;
      else if (selectedOption==button1Text)
      { done=true;
      }
      else if (selectedOption==button3TextExpired)
      { done=true;
      }
      else if (selectedOption==button2TextInstall)
      {
        // Choosing license install ends the splash and sets closeOnFinish.
        closeOnFinish=true;
        done=true;
      }
      else if (selectedOption==button2TextWebsite)
      { openPurchasePage(false);
        done=false;
        System.out.println("Exiting immediately per \"Visit Website\" on splash screen.");
        exit();
      }
      else if (selectedOption==button3TextQuit)
      {
        System.out.println("Exiting immediately per \"Exit Immediately\" on splash screen.");
        exit();
      }
      else done=true;
    }
    frame.setVisible(false);
    frame.dispose();
  }
  //---------------------------------------------------------------------

  //---------------------------------------------------------------------
  private static void openPurchasePage
  //---------------------------------------------------------------------
  (
    boolean beta
  )
  { if (DesktopBrowser.isSupported())
    { DesktopBrowser browser=DesktopBrowser.getInstance();
      try
      { String uriString="http://software.example/cms/stacker/docs/purchasing?reason=expired,version="+
          URLEncoder.encode(VersionInfo.getVersion(),"UTF-8");
        if (beta)
        { uriString="http://software.example/cms/stacker/softwaredownloads/currentbeta";
        }
        browser.browse(new URI(uriString));
      }
      catch (final Exception ex)
      { ThreadUtil.runOnEventThread
        (
          new Runnable()
          { public void run()
            { JOptionPane.showMessageDialog
              (
                getInstance(),
                "Could not open browser, error is:\n      "+
                ex.getMessage(),
                "Error opening browser",
                JOptionPane.ERROR_MESSAGE
              );
            }
          }
        );
      }
    }
  }
  //---------------------------------------------------------------------

  //---------------------------------------------------------------------
  private void openOnlineHelp()
  //---------------------------------------------------------------------
  { DesktopBrowser browser=DesktopBrowser.getInstance();
    try
    {
      browser.browse
      (
        new URI
        ("http://software.example/stacker/docs/help-showonline.php")
      );
    }
    catch (Exception ex)
    { JOptionPane.showMessageDialog
      (
        getParentWindow(),
        "Could not open browser, error is:\n      "+
        ex.getMessage(),
        "Error opening browser",
        JOptionPane.ERROR_MESSAGE
      );
    }
  }
  //---------------------------------------------------------------------

  //---------------------------------------------------------------------
  private void emailSupport()
  //---------------------------------------------------------------------
  { DesktopBrowser browser=DesktopBrowser.getInstance();
    try
    { String body=
         "support@software.example?SUBJECT=Example Stacker&BODY="+
         "Dear Example Software,\n "+
         "\nI am running Example Stacker "+
         VersionInfo.getVersion()+
         " on "+ComputerConfiguration.getOperatingSystem()+" with "+
         ComputerConfiguration.getJavaBits()+
         "-bit Java\n"+
         "and I have the following questions or comments:\n  "+
         "\n(Please fill in details here.) \n  \n  \n"+
         "Thanks!\n(Put your name here, if you like.)\n";
      // The three-argument URI constructor quotes characters that are illegal in a URI, such as
      // the spaces and newlines in the body.
      URI mailto=new URI("mailto",body,null);
      browser.mail(mailto);
    }
    catch (Exception ex)
    { JOptionPane.showMessageDialog
      (
        getParentWindow(),
        "Could not open email, error is:\n      "+
        ex.getMessage(),
        "Error opening email",
        JOptionPane.ERROR_MESSAGE
      );
    }
  }
  //---------------------------------------------------------------------

  //---------------------------------------------------------------------
  public void showRegistrationDialog()
  //---------------------------------------------------------------------
  { if (frameStore==null) frameStore=new RegistrationDialog(this);
    frameStore.display();
  }
  //---------------------------------------------------------------------

  //---------------------------------------------------------------------
  public void checkAnnouncements()
  //---------------------------------------------------------------------
  { Runnable runme=new Runnable()
    { public void run()
      { final boolean foundDocuments[]=new boolean[]{true};
        UpdateChecker updateChecker=new UpdateChecker(frame);
        foundDocuments[0]=updateChecker.fetchAnnouncements(true);

        ThreadUtil.runOnEventThread
        (
          new Runnable()
          { public void run()
            { if (!foundDocuments[0])
              JOptionPane.showMessageDialog
              (
                getParentWindow(),
                "Currently there are no new announcements."
              );
              endBusy();
              refreshMenuState();
            }
          }
        );
      }
    };
    Thread t=new LowPriorityThread(runme);
    startBusy(true,false);
    t.start();
  }
  //---------------------------------------------------------------------

  //---------------------------------------------------------------------
  public void showHelpAboutBox()
  //---------------------------------------------------------------------
  { ThreadUtil.checkEventThread();
    Dimension dimensions=Toolkit.getDefaultToolkit().getScreenSize();
    
    JDialog dialog=new JDialog(frame,"About Example Stacker",true);
    dialog.setName("Help About Dialog");
    Container cp=dialog.getContentPane();
    JPanel panel=new JPanel();
    panel.setName("Help About Dialog Outer Panel");
    panel.setLayout(new BoxLayout(panel,BoxLayout.PAGE_AXIS));
    panel.setBorder(new EmptyBorder(8,8,8,8));
    cp.add(panel);
    JLabel blankLabel=new JLabel(" ");
    blankLabel.setName("Help About Dialog Blank Label");
    JTextArea textarea=new JTextArea();
    textarea.setName("Help About Dialog Text Area");
    textarea.setEditable(false);
    // The background and font copy a plain label, so the text area reads as static text.
    textarea.setBackground(blankLabel.getBackground());
    
    textarea.setAlignmentX(blankLabel.getAlignmentX());
    textarea.setFont(blankLabel.getFont());
    textarea.append("Example Stacker\n\n");
    textarea.append("Version "+VersionInfo.getVersion()+"\n\n");
    textarea.append(licenseManager.getLicenseDescription());
    textarea.append
    (
      "Copyright 2009-"+(new GregorianCalendar().get(Calendar.YEAR))+
      " Example Software, LLC.  All Rights Reserved.\n\n"
    );
    panel.add(textarea);
    JButton button4=new JButton("Show license terms");
    button4.setName("Help About Dialog Show Terms Button");
    // License terms open as a further modal dialog on top of this one.
    button4.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent e)
      { showLicenseTerms();
      }
    });
    panel.add(button4);
    JLabel blankLabel2=new JLabel(" ");
    blankLabel2.setName("Help About Dialog Blank Label 2");
    panel.add(blankLabel2);
    JButton button5=new JButton("OK");
    button5.setName("Help About Dialog Close Button");
    button5.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent e)
      { dialog.dispose();
      }
    });
    panel.add(button5);
    
    dialog.pack();
    dialog.setBounds
    (
	  (int)(dimensions.getWidth()/2.0-(dialog.getWidth()/2)),
	  (int)(dimensions.getHeight()/2.0-(dialog.getHeight()/2)),
	  dialog.getWidth(),
	  dialog.getHeight()
    );
    dialog.setVisible(true);
  }
  //---------------------------------------------------------------------

}
