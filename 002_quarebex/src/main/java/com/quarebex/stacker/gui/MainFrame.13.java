package com.quarebex.stacker.gui;

import com.quarebex.stacker.listener.ImageListener;
import com.quarebex.stacker.gui.dofcalculator.DOFCalculatorDialog;
import com.quarebex.util.GuiProperties;
import com.quarebex.util.TextUtils;
import com.quarebex.util.ThreadUtil;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.Timer;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class MainFrame extends JFrame implements ImageListener {

  MainFrame frame = this;

  static MainFrame instance = null;

  public static MainFrame getInstance() {
    return instance;
  }

  JPanel mainPanel;
  JDesktopPane desktopPane;
  JScrollPane listScrollPane;
  JMenu batchMenu;
  JMenuItem aboutItem;
  JMenuItem aboutMenuItem2;
  StartPreviewAction frameController;
  JButton applyButton;

  PropertyChangeListener propertyListener;

  String statusText = "";

  JProgressBar progressBar;
  JPanel progressPanel;
  JPanel parentPanel;
  JPanel bottomPanel;
  JPanel headerPanel;
  static Color backgroundColor = Color.black;
  boolean initialized;

  void createProgressFrame() {
      // The progress window must only be built and changed on the event thread.
      ThreadUtil.ensureEventThread();
      if(dialogFrame == null){
          dialogFrame = new JFrame("Zerene Stacker " + VersionInfo.getVersionString());
          dialogFrame.getContentPane().setLayout(new BorderLayout());
          dialogFrame.setIconImage(Toolkit.getDefaultToolkit().getImage(MainFrame.class.getResource("icons/32x32.gif")));
          dialogPanel = new JPanel();
          dialogPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
          dialogPanel.setLayout(new BorderLayout());
          dialogFrame.setSize(new Dimension(350, 100));
          Dimension dialogSize = Toolkit.getDefaultToolkit().getScreenSize();
          // This centres the window. On a 1920x1080 screen a 350x100 window gives x=785 and y=490.
          int x = (int) (dialogSize.getWidth() / 2 - dialogFrame.getWidth() / 2);
          int y = (int) (dialogSize.getHeight() / 2 - dialogFrame.getHeight() / 2);
          dialogFrame.setBounds(x, y, dialogFrame.getWidth(), dialogFrame.getHeight());
      }
  }

  /**
  * Progress dialog.
  */
  void showProgress() {

      // When launchOnDesktop is set, customLocation is turned on before the frame is shown.
      if(launchOnDesktop){
          customLocation = true;
      }

      createProgressFrame();

      Container dialogFramePanel = dialogFrame.getContentPane();

      dialogFramePanel.removeAll();
      dialogPanel.removeAll();

      String windowText = guiProperties.getProperty(PreferenceDefaults.progressWindowTextKey);

      // A -progressWindowText= argument overrides the stored preference text.
      if(language != null) {
          windowText = language;
      }

      JLabel stackingLabel = new JLabel(windowText);
      stackingLabel.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 0));
      dialogFramePanel.add(stackingLabel, BorderLayout.NORTH);
      stackingLabel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
      // A component can have only one parent, so the progress panel is taken out of the main
      // window while the dialog shows it. hideProgress puts it back.
      parentPanel.remove(progressPanel);
      dialogPanel.add(progressPanel, BorderLayout.CENTER);
      dialogFramePanel.add(dialogPanel, BorderLayout.CENTER);
      progressPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
      progressBar.setVisible(true);

      dialogFramePanel.validate();

      if(!dialogFrame.isVisible()){
          // The progress window is shown without focus so it does not take keystrokes from other
          // windows.
          dialogFrame.setFocusableWindowState(false);
          dialogFrame.setVisible(true);
          System.out.println("Progress frame made visible");

          // After one second the window is briefly made always-on-top to raise it above other
          // windows, then released.
          Timer timer = new Timer(1000, new ActionListener() {
              @Override
              public void actionPerformed(ActionEvent e) {
                  dialogFrame.setAlwaysOnTop(true);
                  dialogFrame.toFront();
                  dialogFrame.setAlwaysOnTop(false);
                  System.out.println("Progress frame to front");
              }
          });
          timer.setRepeats(false);
          timer.start();

          // At 1500 ms always-on-top is cleared again, so the window still ends up as a normal
          // window if the first step leaves it on top.
          Timer timerShort = new Timer(1500, new ActionListener() {
              @Override
              public void actionPerformed(ActionEvent e) {
                  dialogFrame.setAlwaysOnTop(false);
                  System.out.println("Progress frame not always on top");
              }
          });
          timerShort.setRepeats(false);
          timerShort.start();
      }
  }

  void hideProgress() {
      // This makes sure dialogFrame is not null even if hideProgress runs before showProgress.
      createProgressFrame();
      parentPanel.add(progressPanel);
      dialogFrame.dispose();
      // Nulling the frame makes the next showProgress build a fresh window.
      dialogFrame = null;
  }

  static void initRootDirectory() {

    // The root directory is resolved once and cached for later calls.
    if (applicationRootDirectory != null)
      return;

    URL u = ClassLoader.getSystemResource("com/quarebex/stacker/gui/MainFrame.class");

    if (u != null)
      System.out.println("Load path url = " + u.getPath());

    //Get path and verify it
    String fileName = null;
    String p = u.toString();

    try {
        if (p.startsWith("file:")) {
          // lastIndexOf returns -1 when the suffix is missing, so substring throws and the catch
          // below leaves fileName null. For example,
          // "file:/opt/zs/bin/com/quarebex/stacker/gui/MainFrame.class" gives "/opt/zs", and
          // "jar:file:/opt/zs/ZereneStacker.jar!/..." also gives "/opt/zs".
          fileName = p.substring(5, p.lastIndexOf("/bin/com/quarebex/stacker/gui/MainFrame.class"));
        } else if (p.startsWith("jar:file:")) {
          fileName = p.substring(9, p.lastIndexOf("/ZereneStacker.jar"));
        }
    }
    catch(StringIndexOutOfBoundsException e){

    }

    // A null here means the location matched neither form or had no expected suffix.
    if (fileName == null) {
      String msg = "Error parsing application root path from resource string:\n\"" + p + "\"\n"
                  + "Program aborting.";
      JOptionPane.showMessageDialog(getInstance(), msg, "Error Parsing Application Root Path",
                                                        JOptionPane.ERROR_MESSAGE);
      System.err.println(msg);
      exit();
    }

    // The path was cut from URL text, so it is decoded before being used as a file name.
    applicationRootDirectory = new File(TextUtils.urlDecode(fileName));

    if (applicationRootDirectory == null) {
      String msg = "Cannot verify application root directory:\n" + fileName;
      JOptionPane.showMessageDialog(getInstance(), msg, "Problem with application root directory", JOptionPane.ERROR_MESSAGE);
      System.err.println(msg);
      exit();
    }

    System.out.println("Application root directory = " + applicationRootDirectory.getAbsolutePath());
  }

  static void initDataDirectory() {

    applicationDataDirectory = ComputerConfiguration.getUserConfigDirectory();

    //Make the directory if we can
    applicationDataDirectory.mkdirs();

    // The result of mkdirs is not used. canWrite covers both an existing directory and a newly
    // made one.
    if (!applicationDataDirectory.canWrite()) {
      String msg = "Cannot create writeable application directory:\n" + applicationDataDirectory.getAbsolutePath();
      JOptionPane.showMessageDialog(getInstance(), msg, "Problem with application data directory", JOptionPane.ERROR_MESSAGE);
      System.err.println(msg);
      exit();
    }

    System.out.println("Application data directory = " + applicationDataDirectory.getAbsolutePath());
  }
  static File applicationRootDirectory;

  static File applicationDataDirectory;

  static File applicationTempDirectory;

  /**
    * The root is the directory that holds ZereneStacker.jar,
    * or the directory above bin when run from class files.
    */
  public static File getApplicationRootDirectory() {

    if (applicationRootDirectory == null)
      initRootDirectory();

    return applicationRootDirectory;
  }

  /**
    * Returns the writable application data directory, creating it on first use.
    */
  public static File getApplicationDataDirectory() {

    if (applicationDataDirectory == null)
      initDataDirectory();

    return applicationDataDirectory;
  }

  public static File getApplicationTempDirectory() {

    if (applicationTempDirectory == null) {
      // A ZereneStacker folder is made under the system temp directory. If canonicalization
      // throws, the uncanonical path is kept.
      applicationTempDirectory = new File(System.getProperty("java.io.tmpdir"), "ZereneStacker");
      applicationTempDirectory.mkdirs();
      try {
        String canonicalPath = applicationTempDirectory.getCanonicalPath();
        applicationTempDirectory = new File(canonicalPath);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    return applicationTempDirectory;
  }

  static LicenseManager licenseManager;

  public static LicenseManager getAppContext(){
    return licenseManager;
  }

  public void acknowledgeStartup(){
      getGUIProperties().setBoolean(PreferenceDefaults.wasRestartedKey, true);
      shutdown(true);
  }

  /**
   * This is true only when -lrplugin was passed.
   */
  public static boolean isLrPlugin(){
      return closeOnFinish;
  }

  DOFCalculatorDialog dofCalculatorDialog;

  GuiProperties guiProperties;

  long busyEndTime;

  JFrame dialogFrame;
  JPanel dialogPanel;

  static FileOutputStream eventsLogStream = null;
  static PrintStream logStream = null;

  void logEvent(final String eventString){
      System.out.println("MainFrame:logEventToServer, " + eventString);

      if(guiProperties.getBoolean(PreferenceDefaults.usageStatisticsKey)) {

          final String subfolder = "stacker";
          // The signature must be at least 40 characters long, or substring throws before any
          // report is sent.
          final String eventDescription = "LicenseSignature:" + MainFrame.getAppContext().getActiveLicense().getSignature().substring(0, 40)
                  + "; System Type:" + ComputerConfiguration.getOsDescription()
                  + "; Event:" + eventString;

          // The request runs on its own thread so a slow or failing network never blocks the
          // caller. Failures are only printed.
          Thread thread = new Thread(){
              @Override
              public void run(){
                  System.out.println("Trying to report event: " + eventDescription);

                  try {
                      URL url = new URL("http://vendor.example/" + subfolder + "/downloads/LogEvent.php?eventDescription=" + URLEncoder.encode(eventDescription, "UTF-8"));
                      InputStream urlStream = url.openStream();
                      // Nothing is read from the response. The request itself is the report.
                      urlStream.close();
                  } catch (IOException e) {
                      e.printStackTrace(System.out);
                  }
              }
          };
          thread.start();

      }

  }

  void enableEventLogging() {
      // The constant-first equals makes a missing property simply disable logging. Only the exact
      // value "all" turns it on.
      if("all".equals(guiProperties.getProperty(PreferenceDefaults.enableExtremeLoggingKey))) {
          guiProperties.getProperties().setProperty(PreferenceDefaults.retouchingManagerLogEventsKey, "true");
          String logFile = "EventsLog";

          logFile = TextUtils.appendTimestamp(logFile, false);

          logFile += ".txt";

          File eventsLogFile = new File(MainFrame.getApplicationDataDirectory(), logFile);

          try {
              eventsLogStream = new FileOutputStream(eventsLogFile);
          } catch (FileNotFoundException e) {
              e.printStackTrace();
          } catch (SecurityException e) {
              e.printStackTrace();
          }

          LoggingDialog.getInstance().setLogStream(eventsLogStream);

          logStream = new PrintStream(eventsLogStream);

          Logger Rlogger = Logger.getLogger("");
          Rlogger.setLevel(Level.ALL);
          addConsoleLogger("java.awt.AWTEvent");
          addConsoleLogger("java.awt.Component");
          addConsoleLogger("java.awt.event.Component");
          addConsoleLogger("java.awt.focus.Component");
          addConsoleLogger("java.awt.Container");
          addConsoleLogger("java.awt.event.Container");
          addConsoleLogger("java.awt.event.LightweightDispatcher");
          addConsoleLogger("java.awt.ContainerOrderFocusTraversalPolicy");
          addConsoleLogger("java.awt.Cursor");
          addConsoleLogger("java.awt.focus.DefaultKeyboardFocusManager");
          addConsoleLogger("java.awt.event.EventDispatchThread");
          addConsoleLogger("java.awt.event.EventQueue");
          addConsoleLogger("java.awt.focus.KeyboardFocusManager");
          addConsoleLogger("java.awt.KeyboardFocusManager");
          addConsoleLogger("java.awt.SplashScreen");
          addConsoleLogger("java.awt.event.WaitDispatchSupport");
          addConsoleLogger("java.awt.Window");
          addConsoleLogger("java.awt.event.InputEvent");
          addConsoleLogger("java.util.prefs");
          addConsoleLogger("javax.swing.SortingFocusTraversalPolicy");
          addConsoleLogger("javax.swing.BufferStrategyPaintManager");

          AWTEventListener awtEventListener = new AWTEventListener() {
              @Override
              public void eventDispatched(AWTEvent evt) {
                  logStream.println("AWTEventListener sees event: " + evt);
              }
          };

          // key, mouse, mouse motion and mouse wheel events
          Toolkit.getDefaultToolkit().addAWTEventListener(awtEventListener, 0x20038L);
      }
  }

  private void installFocusRequester(){
      if(guiProperties.getProperty(PreferenceDefaults.requestFocusOnKeyReleaseMillisKey) != null) {

          final int delay = guiProperties.getInt(PreferenceDefaults.requestFocusOnKeyReleaseMillisKey);

          AWTEventListener awtEventListener = new AWTEventListener() {
              @Override
              public void eventDispatched(final AWTEvent evt) {

                  // The cast holds because this listener is registered only with KEY_EVENT_MASK.
                  final KeyEvent keyEvt = (KeyEvent) evt;

                  final Component component = keyEvt.getComponent();

                  // Each key release schedules a one-shot refocus of the released component after
                  // delay milliseconds.
                  if (keyEvt.getID() == KeyEvent.KEY_RELEASED) {

                      javax.swing.Timer timer = new javax.swing.Timer(delay, new ActionListener() {
                          @Override
                          public void actionPerformed(ActionEvent e) {
                              System.out.println("re-requesting focus on component " + component);
                              component.requestFocus();
                          }
                      });
                      timer.setRepeats(false);
                      timer.start();
                  }

              }
          };

          Toolkit.getDefaultToolkit().addAWTEventListener(awtEventListener, AWTEvent.KEY_EVENT_MASK);
      }
  }

  private static void addConsoleLogger(String logName){
      ConsoleHandler consoleHandler = new ConsoleHandler(){
          boolean first = true;
          @Override
          public void publish(LogRecord record){
              // The handler's output is switched from the console to the events log on the first
              // record, not when it is built.
              if(first) {
                  setOutputStream(eventsLogStream);
                  first = false;
              }
              super.publish(record);
              // Flushing after every record keeps the log file current if the process ends
              // abruptly.
              flush();
          }
      };
      consoleHandler.setLevel(Level.ALL);

      Logger logger = Logger.getLogger(logName);
      logger.setLevel(Level.ALL);
      logger.addHandler(consoleHandler);
  }

  static boolean noSplashScreen = false;
  static boolean debugMode = false;
  static boolean launchOnDesktop = false;
  static String language = null;
  static boolean customLocation = false;
  static boolean lowMemory = false;
  static String[] launchArgs;
  static boolean autoSafe;
  static boolean keepIntermediates;
  static boolean closeOnFinish;

  public static void main(String args[]) {

    boolean testlaunch = false;

    // These flags are reset on every call to main, before parsing.
    autoSafe = false;
    keepIntermediates = false;
    closeOnFinish = false;

    launchArgs = args;

    //Check for various args
    for (int i=0; i < args.length; i++) {
      String arg = args[i];
      // -stopArgs ends parsing, so every argument after it is ignored here.
      if(arg.equals("-stopArgs")){
          break;
      }
      else if (arg.equals("-testlaunch")) {
          testlaunch = true;
      }
      else if (arg.equals("-autosafe")) {
          autoSafe = true;
      }
      else if (arg.equals("-safe")) {
          keepIntermediates = true;
      }
      else if (arg.equals("-runMinimized")) {
          // Arguments are applied in order. A later -showProgressWhenMinimized=false clears what
          // -runMinimized set.
          debugMode = true;
          launchOnDesktop = true;
      }
      else if (arg.equals("-showProgressWhenMinimized=false")) {
          launchOnDesktop = false;
      }
      else if (arg.equals("-showProgressWhenMinimized=true")) {
          launchOnDesktop = true;
      }
      else if (arg.startsWith("-progressWindowText=")) {
          language = arg.substring("-progressWindowText=".length());
      }
      else if(arg.equals("-noSplashScreen")){
          noSplashScreen = true;
      }
      else if(arg.equals("-wasRestarted")){
          lowMemory = true;
      }
      else if(arg.equals("-lrplugin")){
          closeOnFinish = true;
      }
    }

    // A test launch exits before writing the launch marker or loading any properties.
    if (testlaunch) {
      System.out.println("Test OK");
      System.exit(0);
    } else {
      ComputerConfiguration.writeLaunchOkMarker();
    }

    GuiProperties properties = loadGUIProperties();

    String lookAndFeel = properties.getProperty(PreferenceDefaults.lookAndFeelKey);

    System.out.println("Look and feel = " + lookAndFeel);

    // The theme is set before LoggingDialog and the frame are created so those components are
    // built with it.
    if("JavaDarkMode".equals(lookAndFeel)) {
        DarkMetalTheme darkTheme = new DarkMetalTheme();
        MetalLookAndFeel.setCurrentTheme(darkTheme);
        backgroundColor = darkTheme.getBlack();
    }

    LoggingDialog.getInstance();

    System.out.println("Date: " + new java.util.Date());
    System.out.println("Zerene Stacker " + VersionInfo.getVersionString());

    System.out.println("args:");
    for(String s : args){
        System.out.println("   " + s);
    }

    // The root directory is resolved first. On failure it shows an error and exits before the log
    // file or licensing are set up.
    initRootDirectory();

    String autoErrorLog = "AutoErrorLog";
    autoErrorLog = TextUtils.appendTimestamp(autoErrorLog, false);
    autoErrorLog += ".txt";

    LoggingDialog.getInstance().setLogFile(new File(MainFrame.getApplicationDataDirectory(), autoErrorLog));

    // Licensing, cursors, startup setup and the frame are created in this order on the event
    // thread. getAppContext returns null until licenseManager is assigned.
    ThreadUtil.runOnEventThread(new Runnable() {
      @Override
      public void run() {
        licenseManager = new LicenseManager();

        licenseManager.initLicensing();

        com.quarebex.stacker.gui.cursor.CursorLoader.loadCursors();

        StartupInitializer.initialize();

        Toolkit.getDefaultToolkit().addAWTEventListener(new ContextMenuListener(), AWTEvent.MOUSE_EVENT_MASK);

        MainFrame mainFrame = new MainFrame(args);
      }
    });
  }
}
