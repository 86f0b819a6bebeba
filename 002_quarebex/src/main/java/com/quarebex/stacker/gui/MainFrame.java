package com.quarebex.stacker.gui;

import com.quarebex.stacker.engine.BrightnessCorrectionParameters;
import com.quarebex.stacker.engine.Canvas;
import com.quarebex.stacker.engine.DepthStacker;
import com.quarebex.stacker.engine.StackerException;
import com.quarebex.stacker.engine.Project;
import com.quarebex.stacker.engine.OpenedImageFile;
import com.quarebex.stacker.engine.PMaxStacker;
import com.quarebex.stacker.engine.ParallelRunner;
import com.quarebex.stacker.engine.PreviewCache;
import com.quarebex.stacker.engine.RegistrationParameters;
import com.quarebex.stacker.engine.StackResult;
import javax.swing.Action;
import com.quarebex.stacker.gui.batch.Batch;
import com.quarebex.stacker.gui.batch.BatchList;
import com.quarebex.stacker.gui.batch.BatchModel;
import com.quarebex.stacker.gui.batch.BatchTask;
import com.quarebex.stacker.gui.batch.BatchBuilder;
import com.quarebex.stacker.gui.chooser.ZipAwareFileSystemView;
import com.quarebex.stacker.gui.chooser.StackerFileView;
import com.quarebex.stacker.gui.chooser.ExtensionFileFilter;
import com.quarebex.stacker.gui.chooser.ProjectFileFilter;
import com.quarebex.stacker.gui.chooser.ZipEntryFile;
import com.quarebex.stacker.gui.dofcalculator.DOFCalculatorDialog;
import com.quarebex.stacker.gui.chooser.ImagePreviewPanel;
import com.quarebex.stacker.gui.licensing.LicensedMenuItem;
import com.quarebex.stacker.gui.lightroom.LightroomPlugin;
import com.quarebex.stacker.gui.stackshot.StackShotPanel;
import com.quarebex.stacker.gui.stereocalculator.StereoCalculatorDialog;
import com.quarebex.stacker.gui.tool.NullToolListener;
import com.quarebex.stacker.gui.tool.ToolEvent;
import com.quarebex.stacker.gui.tool.ToolListener;
import com.quarebex.stacker.gui.tools.ToolManager;
import com.quarebex.stacker.listener.ImageListener;
import com.quarebex.util.GuiProperties;
import com.quarebex.util.Delay;
import com.quarebex.util.LicenseKey;
import com.quarebex.util.LowPriorityThread;
import com.quarebex.util.PropertiesWriter;
import com.quarebex.util.TextUtils;
import com.quarebex.util.ThreadUtil;
import com.quarebex.util.xml.XmlChildReader;
import com.quarebex.util.xml.XmlReader;
import com.quarebex.util.xml.XmlWriter;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferStrategy;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Main application window.
 */
public class MainFrame extends JFrame implements ImageListener
   {
	// -----------------------------------------------------------------------------
	// ------------------------------- Class definition ----------------------------
	// -----------------------------------------------------------------------------
	MainFrame frame = this;
   /**
    * Static, so all frames share one slot; it starts null, and any reader running before it is set
    * must handle null.
    */
   static MainFrame instance = null;

  /**
   * Outermost container inside JFrame.
   */
  Container contentPane;

	/***************************** Main window *********************************/
	JPanel mainPanel;

  /**
   * Divides the file lists from the image desktop.
   */
  JSplitPane horizontalSplitPane;

	/***************************** Central window ******************************/
	JDesktopPane desktopPane;

  /**
   * Divides the input file list from the output image list.
   */
  JSplitPane fileListSplitter;

  /**
   * Holds the list of input files to stack.
   */
  JPanel leftPanel;

  /**
   * Holds the "Input Files" label and the "Show as adjusted" checkbox.
   */
  JPanel topPanel;

	/***************************** Status bar **********************************/
	JLabel inputFilesLabel;

	/***************************** Top list ************************************/
	DefaultListModel fileListModel;

  /**
   * The list of input files.
   */
  JList fileList;
   JPopupMenu popupMenu;

  /**
   * Holds the input file list.
   */
  JScrollPane sourceListScroller;

	/***************************** Bottom list *********************************/
	JPanel bottomPanel2;

  /**
   * "Output Images" label.
   */
  JLabel bottomLabel;

  /**
   * Model of the output image list.
   */
  DefaultListModel bottomListModel;

  /**
   * The list of output images.
   */
  JList outputList;
   JPopupMenu bottomPopupMenu;

  /**
   * Holds the output image list.
   */
  JScrollPane listScrollPane;
   JInternalFrame mConsoleLogsFrame;

  /** Holds the main splitter. */
  JPanel internalPanel;

   /** The application menu bar. */
   JMenuBar menuBar;

	/***************************** Main menus **********************************/
	JToolBar toolBar;

  /** "File" */
  JMenu fileMenu;

  /** "Edit" */
  JMenu editMenu;

  /** "Tools" */
  JMenu toolsMenu;

  /** "Batch" */
  JMenu batchMenu;

  /** "Options" */
  JMenu optionsMenu;
   JMenuItem newProjectItem;
   JMenuItem openItem;
   JMenuItem closeProjectItem;
   JMenuItem addInputItem;
   JMenuItem consoleLogItem;
   JMenuItem deleteItem;
   JMenuItem editMenuItem;

  /** "Help" */
  JMenu helpMenu;
   Action leftToolBar;
   Action rightToolBar;
   JMenuItem aboutItem;
   JMenuItem alignItem2;
   JMenuItem closeMenuItem;

   JMenuItem alignAllFramesItem;
   JMenuItem preferencesItem;

   JMenuItem openBatchItem;
   JMenuItem closeBatchItem;

   JMenuItem viewStereoPairItem;
   JMenuItem rotateItem;
   JMenuItem flipItem;

   JMenuItem batchShowDialogItem;
   JMenuItem batchOptionItem;

   JMenuItem aboutItem3;

   JMenuItem deleteMenuItem;
   JMenuItem appendScriptItem;
   JMenuItem newProjectItem2;

   JMenuItem commitRetouchItem;
   JMenuItem cancelRetouchItem;

   JMenuItem exportAllItem;
   JMenuItem aboutItem5;

	/** Assorted other menu items */
	JMenu batchMenu3;
   JMenuItem batchStopItem;
   JMenuItem batchLogItem;
   JMenuItem checkForUpdateItem;
   JMenuItem aboutItem2;
   JMenuItem emailSupportItem;
   CloseProjectAction closeProjectAction;
   ExitAction exitAction;

   AddFilesAction addInputAction;
   public AlignStackAllPMaxAction pmaxStackAction;

  public AlignStackAllBothAction bothStackAction;

  AlignStackAllCwAction contrastWeightedAction;
   public AlignAllAction alignAllAction;
   public StackNewImagesPMaxAction newImagePMaxAction;
  
  CommitRetouchingAction   commitRetouchAction;
  CancelRetouchingAction   cancelRetouchAction;
   RedoAction redoEditAction;
  BatchDialogAction        batchDialogAction;
  BatchOptionAction        batchOptionAction;
  SaveScriptAction         imageTasks;

  AppendBatchAction appendScriptAction;
  
  RegistrationAction lookupTable;

  /** "Abort" button. */
  JButton abortButton;
   JButton finishStackButton;

  /** "Set mask color" button. */
  JButton applyButton;

  /** Receives the mask color chosen through the "Set mask color" button. */
  PropertyChangeListener propertyListener;
   
   /**
    * Starts as an empty string rather than null, so it can be used before any status is set.
    */
   String statusText = "";

   JProgressBar progressBar;

  /** Panel holding the progress bar. */
  JPanel progressPanel;

  /** Toolbar panel holding the progress panel. */
  JPanel parentPanel;

  /** Brush controls shown in the toolbar. */
  JPanel bottomPanel;

   ContrastThresholdDialog contrastDialog;

  /** Panel holding the "Set mask color" button. */
  JPanel headerPanel;

  /** Panel holding the stereo controls. */
  JPanel buttonPanel;

   PreferencesDialog processor;
   ExtensionFileFilter fileFilter;
   BatchModel batchModel;

   RegistrationDialog frameStore;

   JDialog dialog;

   StackShotPanel stackshotPanel;
   
   JCheckBox showAdjustedCheckBox;
   
   String currentFilePath;
   
   int imageCount;

  /**
   * Command line arguments passed at startup.
   */
  String[] commandLineArgs;

   /**
    * Held as a long so the count can pass 2,147,483,647 bytes, where an int would overflow to a
    * negative value; a few thousand large images can reach that.
    */
   long bytesWritten;
   int imagesSaved;

   FileSystemView fileSystemView;

   /**
    * Static, so changing it changes the color for every frame at once.
    */
   static Color backgroundColor = Color.black;

	boolean initialized = false;

   /**
    * This chooser and the ones below start null, so every use must check for null or create the
    * chooser first.
    */
   FileChooserDialog openChooser = null;

   FileChooserDialog saveChooser = null;

   FileChooserDialog batchChooser = null;

   FileChooserDialog adjustmentChooser = null;
	/**
	 * Save-image file chooser and the format options panel shown with it.
	 */
	FileChooserDialog currentProject = null;
   
   FileChooserDialog imageStackList = null;
   
   ImageSaveParamsPanel currentProjectState = null;

   ExtensionFileFilter jpegFilter;

   ExtensionFileFilter rightChooser;

   boolean projectSaved;


	/**
	 * Null when no project is loaded; confirmRealignment checks for this.
	 */
	Project engine = null;

    /**
     * Read by the save worker between stages to stop early.
     */
    boolean batchAborted = false;

   /**
    * Vector synchronizes each single call, but a check followed by an add or remove still needs
    * its own lock to be atomic.
    */
   Vector<Callback> recentFiles = new Vector<>();
	/**
	 * Polled by the thread in startAfterDelay; the batch starts only once this is false.
	 */
	volatile boolean busyFlag2 = false;
   boolean exitAllowed = true;

	// -----------------------------------------------------------------------------
	// --------------- Busy cursor and progress bar interfaces --------------------
	// -----------------------------------------------------------------------------
	int busyCount = 0;

   Runnable pendingTask = null;

	// -----------------------------------------------------------------------------
	// ---------------------------- Align-after-retouching control --------------------
	// -----------------------------------------------------------------------------
	boolean alignDirty;

	// -----------------------------------------------------------------------------
	// ------------------------------- Batch control --------------------------------
	// -----------------------------------------------------------------------------

	boolean batchPending = false;

   /**
    * These static launch settings belong to the class, not to one frame; the booleans default to
    * false.
    */
   static String[] launchArgs;

   static boolean noSplashScreen = false;

   static boolean debugMode = false;

   static boolean batchScriptRunning = false;

   static boolean autoSave = false;
   
   static boolean autoDiscard = false;
   
   static boolean launchOnDesktop = false;
   
   static String language = null;
   
      static boolean customLocation = false;
      static boolean lowMemory = false;
      static boolean batchMode2 = false;
   
      static boolean portable = false;

      RetouchSession retouchSession;

      StereoPreviewController compareMode;

      /**
       * The File fields stay null until assigned, so code building paths from them must run after
       * that.
       */
      static File applicationRootDirectory; 
      static File applicationDataDirectory;
      static File applicationTempDirectory;
      static boolean autoSafe;
      static boolean keepIntermediates;
  static boolean closeOnFinish=false;

      /**
       * Static and shared; null at start.
       */
      static String lastError = null;

	/***************************** Prefs, cmd line, progress, memory ************/
	GuiProperties guiProperties;

	// Helper objects
	ScrolledImageFrame firstCalculatorDialog = null;
      ScrolledImageFrame outputFrame = null;
      
      int leftSelection;
      int outputMaximizeState;
      FrameLayoutSynchronizer displayController;
      boolean busyFlag;
      boolean forceFlagM;
      /**
       * Built when the frame is constructed, unlike the FileChooser fields above, so it is never
       * null here.
       */
      StackerFileView directoryChooser = new StackerFileView();
      DesktopSupport statusListener;
      
      MacAppHandler macAppHandler;
      DesktopEventsSetup macHandler;
      /**
       * Static, so every frame sees the same instance; null until assigned.
       */
      static LicenseManager licenseManager;
      DOFCalculatorDialog dofCalculatorDialog;
      StereoCalculatorDialog stereoCalculator;


  /**
   * "Input Files" label.
   */

  /** "Stack" */
  JMenu stackMenu;

  /** "Re-order input files" */
  JMenu reorderMenu;

  JMenuItem reverseOrderItem;

  JMenuItem sortByScaleItem;

  /** "Remove from list..." */
  JMenu removeMenu;

  JMenuItem removeInputItem;

  JMenuItem removeOutputItem;

  /** "Select Output Image..." */
  JMenu selectOutputMenu;

  JMenuItem exitItem;

  JMenuItem saveProjectItem;

  JMenuItem saveProjectAsItem;

  /** "Save Other..." */
  JMenu saveOtherMenu;

  LicensedMenuItem saveAdjustedInputsItem;

  LicensedMenuItem saveAdjustmentParametersItem;

  JMenuItem saveImageItem;

  /** Items that select individual output images by keyboard shortcut. */
  JMenuItem[] selectOutputItems;

  JMenuItem stackPMaxItem;

  JMenuItem stackDMapItem;

  JMenuItem stackBothItem;

  JMenuItem stackContrastWeightedItem;

  JMenuItem stackSelectedPMaxItem;

  JMenuItem stackSelectedDMapItem;

  JMenuItem stackNewImagesPMaxItem;

  JMenuItem stereoPreviewStartItem;

  JMenuItem stereoPreviewStopItem;

  JMenuItem viewStereoPairOutputItem;

  JMenuItem makeStereoPairsItem;

  JMenuItem stackShotItem;

  JMenuItem saveScriptItem;

  JMenuItem loadScriptItem;

  JMenuItem retouchItem;

  JMenuItem undoItem;

  JMenuItem redoItem;

  /** "Plugins..." */
  JMenu pluginsMenu;

  JMenuItem lightroomItem;

  JMenuItem registrationItem;

  JMenuItem memoryUsageItem;

  JMenuItem onlineDocumentationItem;

  /* Actions */
  NewProjectAction newProjectAction;

  OpenProjectAction openProjectAction;

  SaveProjectAction saveProjectAction;

  SaveProjectAsAction saveProjectAsAction;

  SaveOutputImagesAction saveOutputImagesAction;

  SaveAdjustedInputsAction saveAdjustedInputsAction;

  SaveAdjustmentParametersAction saveAdjustmentParametersAction;

  public AlignStackAllDMapAction dmapStackAction;

  public StackSelectedPMaxAction selectedPMaxAction;

  public StackSelectedDMapAction selectedDMapAction;

  StartRetouchingAction startRetouchingAction;

  UndoAction undoAction;

  public MakeStereoPairAction makeStereoPairAction;

  StartPreviewAction startPreviewAction;

  StopStereoViewAction stopStereoViewAction;

  FromInputFileAction fromInputFileAction;

  FromOutputImageAction fromOutputImageAction;

  SaveScriptAction saveScriptAction;

  LoadScriptAction loadScriptAction;

  RegistrationAction registrationAction;

  /** "Finish Stack" button. */



  /** "Show as adjusted" checkbox. */

  FileChooserDialog fileChooser = null;

  /** While set, output list selection changes are ignored. */
  boolean ignoreSelectionEvents = false;

  /**
   * These static flags are read by the constructor and by its deferred startup work, so they must
   * be set before the frame is constructed.
   */

  static boolean restarted = false;

  static boolean batchMode = false;




  /** Set once the deferred startup work has run. */
  boolean guiReady = false;

  static Color darkBackground = new Color(18, 18, 18);

  String currentOutputTitle;

  boolean modified;


  Component lastFocused = null;

  long startTimeMillis;

  long endTimeMillis;

  /**
   * Constructs the main frame with its menus, toolbar, file lists and
   * image desktop.
   */
  MainFrame(String[] commandLineArgs) {
    setName("MainFrame");
    this.commandLineArgs = commandLineArgs;
    // From this point on, the static instance refers to the frame being built, before any menus or
    // panels exist.
    instance = this;
    // Every action event from the console log checks whether an internal error should be shown.
    LoggingDialog.getInstance().addListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        showInternalErrorIfNeeded();
      }
    });

    System.getProperties().list(System.out);
    guiProperties = staticLoadGUIProperties();
    // A failure while writing the preferences dump is only printed, and startup continues.
    try {
      (new PropertiesWriter(guiProperties)).write(System.out, "Preferences at initialization");
    } catch (IOException e) {
      e.printStackTrace();
    }

    // Set up logging and whether or not to include thread numbers along the way
    LoggingDialog.getInstance().setThreadTagging(
      guiProperties.getBoolean(PreferenceDefaults.includeThreadNumbersInConsoleLogKey)
    );
    enableEventLogging();

    String lookAndFeelName = guiProperties.getProperty(PreferenceDefaults.lookAndFeelKey);
    System.out.println("Look and feel = "+lookAndFeelName);
    // Both JavaDarkMode and JavaDefault use the cross-platform look and feel below. Only
    // SystemNative uses the platform one.
    if (lookAndFeelName.equals("JavaDarkMode")) {
      LoggingDialog.getInstance().useDarkAlarmColor();
    }

    installFocusRequester();
    new KeyEventFilter(this);

    Project.setDefaultPreferences(guiProperties);
    ParallelRunner.setThreadCountFromPreferences();

    if (lookAndFeelName.equals("SystemNative")) {
      try {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      } catch (Exception e) { }
    } else {
      try {
        UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
      } catch (Exception e) { }
    }

    fileSystemView = ZipAwareFileSystemView.getInstance();

    // The glass pane catches input while the application is busy.

    MouseAdapter glassMouseAdapter = new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        forwardMouseEvent(e, false, false);
      }
      @Override
      public void mouseEntered(MouseEvent e) {
        forwardMouseEvent(e, false, true);
      }
      @Override
      public void mouseExited(MouseEvent e) {
        forwardMouseEvent(e, false, true);
      }
      @Override
      public void mousePressed(MouseEvent e) {
        forwardMouseEvent(e, true, false);
      }
      @Override
      public void mouseReleased(MouseEvent e) {
        forwardMouseEvent(e, false, false);
      }
    };

    MouseMotionListener glassMouseMotion = new MouseMotionListener() {
      @Override
      public void mouseMoved(MouseEvent e) {
        forwardMouseEvent(e, false, true);
      }
      @Override
      public void mouseDragged(MouseEvent e) {
        forwardMouseEvent(e, false, false);
      }
    };

    KeyAdapter glassKeyAdapter = new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        ignoreKeyEvent(e);
      }
      @Override
      public void keyReleased(KeyEvent e) {
        // During retouching, releases of S and Alt are passed on to the retouch session's own key
        // listener. Every other release goes through ignoreKeyEvent.
        if (retouchSession != null &&
          (e.getKeyCode() == KeyEvent.VK_S || e.getKeyCode() == KeyEvent.VK_ALT)) {

          // pass the keystroke on to the retouching session
          retouchSession.getBrushTool().keyReleased(e);
          e.consume();

        } else if (retouchSession != null &&
          (e.getKeyCode() == KeyEvent.VK_Z || e.getKeyCode() == KeyEvent.VK_Y ||
            e.getKeyCode() == KeyEvent.VK_CONTROL)) {
          // ignore Undo/Redo while retouching
          e.consume();
        } else {
          ignoreKeyEvent(e);
        }
      }
      @Override
      public void keyTyped(KeyEvent e) {

        // For KEY_TYPED events, AWT always reports the key code as VK_UNDEFINED. So while
        // retouching, every typed character is consumed silently, with no log line and no beep.
        if (retouchSession != null && e.getKeyCode() == KeyEvent.VK_UNDEFINED) {
          e.consume();
        } else {
          ignoreKeyEvent(e);
        }
      }

      /* Logs and swallows the keystroke, beeping if so configured. */
      private void ignoreKeyEvent(KeyEvent e) {
        System.out.println("Ignoring KeyEvent "+e);
        if (guiProperties.getBoolean(PreferenceDefaults.makeSoundOnIgnoredInputEventKey)) { Toolkit.getDefaultToolkit().beep(); }
        e.consume();
      }
    };

    frame.getGlassPane().addMouseListener(glassMouseAdapter);
    frame.getGlassPane().addMouseMotionListener(glassMouseMotion);
    frame.getGlassPane().addKeyListener(glassKeyAdapter);

    System.out.println("Glasspane isFocusable = "+frame.getGlassPane().isFocusable());
    // The wait cursor belongs to the glass pane, so it shows only while the glass pane is visible
    // and blocking input.
    frame.getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    FocusAdapter frameFocusAdapter = new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        refreshMenuState();
      }
    };

    frame.addFocusListener(frameFocusAdapter);
    MouseAdapter frameMouseAdapter = new MouseAdapter() {
      @Override
      public void mouseEntered(MouseEvent e) {
        refreshMenuState();
      }
    };

    frame.addMouseListener(frameMouseAdapter);

    Dimension screenDimensions = Toolkit.getDefaultToolkit().getScreenSize();
    // Default size before any saved bounds apply: 50 pixels short of the screen in each direction,
    // so a 1920x1080 screen gives 1870x1030. The saved bounds below replace this only when they
    // pass the on-screen check.
    setSize((int)screenDimensions.width-50, (int)screenDimensions.height-50);

    if (!keepIntermediates) {
      String boundsText = guiProperties.getProperty(PreferenceDefaults.layoutBoundsKey);
      if (boundsText != null) {
        Rectangle storedRect = DisplayScale.toLogicalRect(TextUtils.parseRectangle(boundsText));
        Rectangle[] screenCoords = new Rectangle[2]; /* rects at the upper-left & upper-right corners of the window */
        int buttonWidth = 80;
        int buttonHeight = 20;
        // With stored bounds x=100, y=50, width=1200, the two probes are (100,50,80,20) and
        // (1220,50,80,20). That is the top-left and top-right 80x20 areas, where a title bar and
        // its buttons would sit.
        screenCoords[0] = new Rectangle(storedRect.x,storedRect.y,buttonWidth,buttonHeight);
        screenCoords[1] = new Rectangle(storedRect.x + storedRect.width - buttonWidth,storedRect.y,buttonWidth,buttonHeight);
        Vector<Rectangle> deviceRects = new Vector<Rectangle>();
        GraphicsDevice[] displays = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        for (int idx1=0; idx1<displays.length; ++idx1) {
          GraphicsConfiguration[] configurations = displays[idx1].getConfigurations();
          for (int idx2=0; idx2<configurations.length; ++idx2) {
            // Every configuration of every device is collected, so the check passes if any monitor
            // in a multi-screen layout holds a probe.
            deviceRects.add(configurations[idx2].getBounds());
          }
        }
        boolean fBtnFound = false;
        for (Rectangle btnRect : screenCoords) {
          boolean fRectFound = false;
          for (Rectangle screenRect : deviceRects) {
            // Rectangle.contains needs the whole 80x20 probe inside a single device's bounds. A
            // probe that straddles two monitors, or hangs partly off a screen edge, does not count
            // for either one.
            if (screenRect.contains(btnRect)) {
              fRectFound = true;
            }
          }
          fBtnFound = fBtnFound || fRectFound;
        }
        // Only one of the two top corners has to be visible. The height and the bottom edge are
        // never tested, so a window whose top is on screen but whose bottom runs off it is still
        // restored.
        if (fBtnFound) { /* if at least one of the corners is on a screen, restore the bounds */
          setBounds(DisplayScale.toLogicalRect(TextUtils.parseRectangle(boundsText)));
        }
      }
      // The extended state is restored whenever saved bounds are not skipped, even when there was
      // no bounds text or its corners were off screen.
      int state = guiProperties.getInt(PreferenceDefaults.extendedStateKey);
      setExtendedState(state);
    }
    double xRatio = 1.0;
    double yRatio = 1.0;
    if (guiProperties.getProperty(PreferenceDefaults.lookAndFeelKey).equals("JavaDefault")) {
      getBounds();
      xRatio = Math.max(1.0, screenDimensions.getWidth()  / 1920.0);
      yRatio = Math.max(1.0, screenDimensions.getHeight() / 1080.0);
      if (ComputerConfiguration.isMacOSX()) {
        xRatio = Math.max(1.0, screenDimensions.getWidth()  / 2560.0);
        yRatio = Math.max(1.0, screenDimensions.getHeight() / 1440.0);
      }
    }
    // The scale is the larger of the two axis ratios, and it is never below 1.0. A 3840x2160
    // screen gives 2.0 off macOS and 1.5 on macOS (3840/2560). A 1366x768 screen gives 1.0. With
    // any look and feel other than JavaDefault the ratio stays 1.0.
    double ratio = Math.max(xRatio, yRatio);
    // When forceFontsScaleKey is set, the stored fontsScaleKey is kept as the user chose it.
    // Otherwise it is overwritten with the computed ratio on every start.
    if ( ! guiProperties.getBoolean(PreferenceDefaults.forceFontsScaleKey)) {
      guiProperties.setFloat(PreferenceDefaults.fontsScaleKey, (float)ratio);
    }
    // Scale every UI font except the internal frame titles
    float scale = guiProperties.getFloat(PreferenceDefaults.fontsScaleKey);
    // This must run after UIManager.setLookAndFeel, because installing a look and feel replaces
    // the defaults table and would drop the scaled fonts. It must also run before any component
    // below is created, so that those components pick up the new sizes.
    for (Map.Entry entry : UIManager.getDefaults().entrySet()) {
      Object key = entry.getKey();
      Object value = UIManager.get(key);
      if (value != null && value instanceof FontUIResource && !key.equals("InternalFrame.titleFont")) {
        FontUIResource defaultFont = (FontUIResource)value;
        // The size is truncated to int: a 13-point font at scale 1.5 becomes 19, not 20. Only
        // FontUIResource values are replaced, so fonts set explicitly on components are left
        // alone.
        UIManager.put(key, new FontUIResource(defaultFont.getFamily(), defaultFont.getStyle(), (int)(defaultFont.getSize()*scale)));
      }
    }

    showSplashScreen();
    updateTitle();
    contentPane = getContentPane();
    contentPane.setLayout(new BorderLayout());

    menuBar = new JMenuBar();
    menuBar.setName("MainFrame Menu Bar");
    setJMenuBar(menuBar);

    fileMenu = new JMenu("File");
    fileMenu.setName("MainFrame Menu File");
    menuBar.add(fileMenu);

    newProjectAction = new NewProjectAction(this);
    newProjectItem = new JMenuItem(newProjectAction);
    newProjectItem.setName("MainFrame Menu New Project");
    fileMenu.add(newProjectItem);
    fileMenu.addSeparator();

    addInputAction = new AddFilesAction(this);
    addInputItem = new JMenuItem(addInputAction);
    addInputItem.setName("MainFrame Menu File Add");
    fileMenu.add(addInputItem);
    // The frame shares the chooser owned by addInputAction, so both keep the same chooser state.
    fileChooser = addInputAction.getChooser();
    fileMenu.addSeparator();

    saveOutputImagesAction = new SaveOutputImagesAction(this);
    saveImageItem = new JMenuItem(saveOutputImagesAction);
    saveImageItem.setName("MainFrame Menu Save Image");
    fileMenu.add(saveImageItem);

    selectOutputMenu = new JMenu("Select Output Image...");
    selectOutputMenu.setName("MainFrame Menu File Select");
    selectOutputMenu.setToolTipText("Allows selecting individual output images by keyboard shortcuts.");
    fileMenu.add(selectOutputMenu);
    fileMenu.addSeparator();

    openProjectAction = new OpenProjectAction(this);
    openItem = new JMenuItem(openProjectAction);
    openItem.setName("MainFrame Menu Open Project");
    fileMenu.add(openItem);
    closeProjectAction = new CloseProjectAction(this);
    closeProjectItem = new JMenuItem(closeProjectAction);
    closeProjectItem.setName("MainFrame Menu Close Project");
    fileMenu.add(closeProjectItem);

    fileMenu.addSeparator();

    saveProjectAction = new SaveProjectAction(this);
    saveProjectItem = new JMenuItem(saveProjectAction);
    saveProjectItem.setName("MainFrame Menu Save Project");
    fileMenu.add(saveProjectItem);

    saveProjectAsAction = new SaveProjectAsAction(this);
    saveProjectAsItem = new JMenuItem(saveProjectAsAction);
    saveProjectAsItem.setName("MainFrame Menu Save Project As");
    fileMenu.add(saveProjectAsItem);

    saveOtherMenu =  new JMenu("Save Other...");
    saveOtherMenu.setName("MainFrame Menu File Save Other");
    fileMenu.add(saveOtherMenu);
    saveAdjustedInputsAction = new SaveAdjustedInputsAction(this);
    saveAdjustedInputsItem = new LicensedMenuItem(
      saveAdjustedInputsAction,
      SettingKeys.saveAdjustedInputImages
    );
    saveOtherMenu.add(saveAdjustedInputsItem);
    saveAdjustmentParametersAction = new SaveAdjustmentParametersAction(this);

    saveAdjustmentParametersItem = new LicensedMenuItem(
      saveAdjustmentParametersAction,
      SettingKeys.exportAdjustmentParameters
    );

    saveOtherMenu.add(saveAdjustmentParametersItem);
    // Nine items are created. Action numbers run from 1 to 9 while the array index runs from 0 to
    // 8, so item 0 carries action number 1.
    selectOutputItems = new JMenuItem[9];
    for (int idx1=1; idx1<=9; ++idx1) {
      SelectOutputImageAction action = new SelectOutputImageAction(this,idx1);
      selectOutputItems[idx1-1] = new JMenuItem(action);
      selectOutputMenu.add(selectOutputItems[idx1-1]);
    }
    fileMenu.addSeparator();
    reorderMenu = new JMenu("Re-order input files");
    reorderMenu.setName("MainFrame Menu RerderInputFiles");
    fileMenu.add(reorderMenu);
    reverseOrderItem = new JMenuItem("Reverse order");
    reverseOrderItem.setName("MainFrame Menu Reverse Order");
    reverseOrderItem.setToolTipText("Reverses the order of input files");
    reverseOrderItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        // Reordering is done only after the user confirms realignment. Sort by Scale also needs
        // its own confirmation.
        if (confirmRealignment()) {
          engine.reverseOrder();
        }
      }
    });
    reorderMenu.add(reverseOrderItem);

    sortByScaleItem = new JMenuItem("Sort by Scale");
    sortByScaleItem.setName("MainFrame Menu Sort by Scale");
    sortByScaleItem.setToolTipText("Sorts input files into order by image scale, which is often the same as order by focus.");
    sortByScaleItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        if (confirmRealignment() && confirmAlignmentIfNeeded()) {
          engine.sortByScale();
        }
      }
    });
    reorderMenu.add(sortByScaleItem);

    removeMenu = new JMenu("Remove from list...");
    removeMenu.setName("MainFrame Menu File Remove");
    removeMenu.setToolTipText("Removes files from the project lists.");
    fileMenu.add(removeMenu);
    removeInputItem = new JMenuItem("Input File(s)");
    removeInputItem.setName("MainFrame Menu File Remove Input");
    removeInputItem.setToolTipText("Removes the selected input file(s) from the project.");
    removeInputItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        applyLeftSelection();
      }
    });
    removeMenu.add(removeInputItem);
    removeOutputItem = new JMenuItem("Output Image(s)");
    removeOutputItem.setName("MainFrame Menu File Remove Output");
    removeOutputItem.setToolTipText(
      "<html>"
      + "Removes the selected output image(s) from the project"
      + "<br>"
      + "and releases disk space when the project is saved."
      + "</html>"
    );
    removeOutputItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        applyRightSelection();
      }
    });
    removeMenu.add(removeOutputItem);
    fileMenu.addSeparator();
    exitAction = new ExitAction(this);
    exitItem = new JMenuItem(exitAction);
    exitItem.setName("MainFrame Menu Exit");
    fileMenu.add(exitItem);

    // Stack menu

    stackMenu = new JMenu("Stack");
    stackMenu.setName("MainFrame Menu Stack");
    menuBar.add(stackMenu);

    pmaxStackAction = new AlignStackAllPMaxAction(this);
    stackPMaxItem = new JMenuItem(pmaxStackAction);
    stackPMaxItem.setName("MainFrame Menu Stack PMax");
    stackMenu.add(stackPMaxItem);

    dmapStackAction = new AlignStackAllDMapAction(this);
    stackDMapItem = new JMenuItem(dmapStackAction);
    stackDMapItem.setName("MainFrame Menu Stack DMap");
    stackMenu.add(stackDMapItem);

    bothStackAction = new AlignStackAllBothAction(this);
    stackBothItem = new JMenuItem(bothStackAction);
    stackBothItem.setName("MainFrame Menu Stack Both");
    stackMenu.add(stackBothItem);

    // The action and its menu item are always created, so both fields are non-null even in builds
    // where the item is not added to the menu.
    contrastWeightedAction = new AlignStackAllCwAction(this);
    stackContrastWeightedItem = new JMenuItem(contrastWeightedAction);
    stackContrastWeightedItem.setName("MainFrame Menu Stack Contrast Weighted");
    // Offered only in builds with an unknown version
    if (VersionInfo.getVersionString().toLowerCase().contains("unknown")) {
      stackMenu.add(stackContrastWeightedItem);
    }

    stackMenu.addSeparator();

    alignAllAction = new AlignAllAction(this);
    alignAllFramesItem = new JMenuItem(alignAllAction);
    alignAllFramesItem.setName("MainFrame Menu Align All Frames");
    stackMenu.add(alignAllFramesItem);

    selectedPMaxAction = new StackSelectedPMaxAction(this);
    stackSelectedPMaxItem = new JMenuItem(selectedPMaxAction);
    stackSelectedPMaxItem.setName("MainFrame Menu Stack Selected PMax");
    stackMenu.add(stackSelectedPMaxItem);

    selectedDMapAction = new StackSelectedDMapAction(this);
    stackSelectedDMapItem = new JMenuItem(selectedDMapAction);
    stackSelectedDMapItem.setName("MainFrame Menu Stack Selected DMap");
    stackMenu.add(stackSelectedDMapItem);
    stackMenu.addSeparator();

    newImagePMaxAction = new StackNewImagesPMaxAction(this);
    stackNewImagesPMaxItem = new LicensedMenuItem(newImagePMaxAction, SettingKeys.stackNewImages);
    stackNewImagesPMaxItem.setName("MainFrame Menu Stack New Image PMax");
    stackMenu.add(stackNewImagesPMaxItem);

    // Edit menu

    editMenu = new JMenu("Edit");
    editMenu.setName("MainFrame Menu Edit");
    menuBar.add(editMenu);

    startRetouchingAction = new StartRetouchingAction(this);
    retouchItem = new JMenuItem(startRetouchingAction);
    retouchItem.setName("MainFrame Menu Edit Retouch");
    editMenu.add(retouchItem);
    commitRetouchAction = new CommitRetouchingAction(this);
    commitRetouchItem = new JMenuItem(commitRetouchAction);
    commitRetouchItem.setName("MainFrame Menu Edit Commit Retouching");
    editMenu.add(commitRetouchItem);
    cancelRetouchAction = new CancelRetouchingAction(this);
    cancelRetouchItem = new JMenuItem(cancelRetouchAction);
    cancelRetouchItem.setName("MainFrame Menu Edit Cancel Retouching");
    editMenu.add(cancelRetouchItem);

    editMenu.addSeparator();

    undoAction = new UndoAction(this);
    undoItem = new JMenuItem(undoAction);
    undoItem.setName("MainFrame Menu Edit Undo Edit");
    editMenu.add(undoItem);

    redoEditAction = new RedoAction(this);
    redoItem = new JMenuItem(redoEditAction);
    redoItem.setName("MainFrame Menu Edit Redo Edit");
    editMenu.add(redoItem);

    // Tools menu

    toolsMenu = new JMenu("Tools");
    toolsMenu.setName("MainFrame Menu Tools");

    JMenu stereoMenu = new JMenu("Stereo...");
    stereoMenu.setName("MainFrame Menu Stereo");
    toolsMenu.add(stereoMenu);

    menuBar.add(toolsMenu);

    startPreviewAction = new StartPreviewAction(this);
    stereoPreviewStartItem = new JMenuItem(startPreviewAction);
    stereoPreviewStartItem.setName("MainFrame Menu Stereo Preview Start");
    stereoMenu.add(stereoPreviewStartItem);

    stopStereoViewAction = new StopStereoViewAction(this);
    stereoPreviewStopItem = new JMenuItem(stopStereoViewAction);
    stereoPreviewStopItem.setName("MainFrame Menu Stereo Preview Stop");
    stereoMenu.add(stereoPreviewStopItem);

    makeStereoPairAction = new MakeStereoPairAction(this);
    makeStereoPairsItem = new JMenuItem(makeStereoPairAction);
    makeStereoPairsItem.setName("MainFrame Menu Stereo Make Pairs");
    stereoMenu.add(makeStereoPairsItem);

    JMenu subMenu_View = new JMenu("View Existing Stereo Pair...");
    stereoMenu.add(subMenu_View);

    fromInputFileAction = new FromInputFileAction(this);
    viewStereoPairItem = new JMenuItem(fromInputFileAction);
    subMenu_View.add(viewStereoPairItem);
    fromOutputImageAction = new FromOutputImageAction(this);
    viewStereoPairOutputItem = new JMenuItem(fromOutputImageAction);
    subMenu_View.add(viewStereoPairOutputItem);

    stackShotItem = new LicensedMenuItem("StackShot...", SettingKeys.stackShotController);
    stackShotItem.setToolTipText("Displays controller for StackShot automated rail.");
    stackShotItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        showStackShotDialog();
      }
    });
    toolsMenu.add(stackShotItem);

    JMenu calculatorsMenu = new JMenu("Calculators...");
    JMenuItem dofCalculatorItem = new JMenuItem("DOF Calculator");
    dofCalculatorItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        showDOFCalculator();
      }
    });
    calculatorsMenu.add(dofCalculatorItem);
    JMenuItem stereoCalculatorItem = new JMenuItem("Stereo Calculator");
    stereoCalculatorItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        showStereoCalculator();
      }
    });
    calculatorsMenu.add(stereoCalculatorItem);
    toolsMenu.add(calculatorsMenu);

    // Batch menu

    batchMenu = new JMenu("Batch");
    batchMenu.setName("MainFrame Menu Batch");
    menuBar.add(batchMenu);

    batchDialogAction = new BatchDialogAction(this);
    batchShowDialogItem = new JMenuItem(batchDialogAction);
    batchShowDialogItem.setName("MainFrame Menu Batch Show Dialog");
    batchMenu.add(batchShowDialogItem);

    batchOptionAction = new BatchOptionAction(this);
    batchOptionItem = new LicensedMenuItem(
      batchOptionAction,
      SettingKeys.batchSlabbing
    );
    batchMenu.add(batchOptionItem);

    saveScriptAction = new SaveScriptAction(this);
    saveScriptItem = new JMenuItem(saveScriptAction);
    saveScriptItem.setName("MainFrame Menu Batch Save Script");
    batchMenu.add(saveScriptItem);

    loadScriptAction = new LoadScriptAction(this);
    loadScriptItem = new JMenuItem(loadScriptAction);
    loadScriptItem.setName("MainFrame Menu Batch Load Script");
    batchMenu.add(loadScriptItem);

    appendScriptAction = new AppendBatchAction(this);
    appendScriptItem = new JMenuItem(appendScriptAction);
    appendScriptItem.setName("MainFrame Menu Batch Append Script");
    batchMenu.add(appendScriptItem);

    // Options menu

    optionsMenu = new JMenu("Options");
    optionsMenu.setName("MainFrame Menu Options");
    menuBar.add(optionsMenu);

    JMenuItem restoreLayoutItem = new JMenuItem("Restore default layout");
    restoreLayoutItem.setName("MainFrame Menu Restore Default Layout");
    restoreLayoutItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        tileSideBySide();
      }
    });
    optionsMenu.add(restoreLayoutItem);

    JMenuItem overUnderLayoutItem = new JMenuItem("Set over/under layout");
    overUnderLayoutItem.setName("MainFrame Menu Set Over Under Layout");
    overUnderLayoutItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        tileStacked();
      }
    });
    optionsMenu.add(overUnderLayoutItem);

    preferencesItem = new JMenuItem("Preferences...");
    preferencesItem.setName("MainFrame Menu View Preferences");
    preferencesItem.setToolTipText("Opens the Preferences dialog to see and edit many options.");
    preferencesItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        ensureApController();
        // When the saved preferences affect the display, redisplay the selected item
        processor.setSaveCallback(new PreferencesDialog.Callback() {
          @Override
          public void settingsSaved() {
            if (guiProperties.getBoolean(PreferenceDefaults.alignmentSettingsChangedKey)
              || guiProperties.getBoolean(PreferenceDefaults.manageZsDisplaysChangedKey)
            ) {
              // The glass pane is shown to block input while the selected item is redisplayed. Its
              // previous visibility is then restored, so a frame that was already busy stays
              // blocked.
              boolean glassPaneVisible = frame.getGlassPane().isVisible();
              setGlassPaneActive(true);
              showSelectedItem((ListSelectionEvent)null, true);
              setGlassPaneActive(glassPaneVisible);
              // Only the display-change flag is cleared here. alignmentSettingsChangedKey is left
              // as it is.
              guiProperties.remove(PreferenceDefaults.manageZsDisplaysChangedKey);
            }
          }
        });
        runApTask();
        // Clearing the callback after runApTask returns keeps the redisplay tied to saves made
        // from this menu entry only.
        processor.setSaveCallback((PreferencesDialog.Callback)null);
      }
    });
    optionsMenu.add(preferencesItem);
    pluginsMenu = new JMenu("Plugins...");
    pluginsMenu.setName("MainFrame Menu Plugins");
    optionsMenu.add(pluginsMenu);

    lightroomItem = new LicensedMenuItem("Lightroom", SettingKeys.adobeLightroomPlugin);
    lightroomItem.setName("MainFrame Menu Plugins Lightroom");
    lightroomItem.setToolTipText("Creates an Adobe Lightroom plugin for Acme Stacker");
    pluginsMenu.add(lightroomItem);
    lightroomItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        // The feature is recorded as used only when the license check passes and createPlugin
        // returns true. A failed or cancelled creation does not use it up.
        if (getAppContext().promptStartTrial(SettingKeys.adobeLightroomPlugin)
          && new LightroomPlugin(frame).createPlugin()) {
          getAppContext().storeTrialInfo(SettingKeys.adobeLightroomPlugin);
        }
      }
    });

    registrationAction = new RegistrationAction(this);
    registrationItem = new JMenuItem(registrationAction);
    registrationItem.setName("MainFrame Menu Help Registration");
    optionsMenu.add(registrationItem);

    consoleLogItem = new JMenuItem("View Console Log");
    consoleLogItem.setName("MainFrame Menu View Console Logs");
    consoleLogItem.setToolTipText("Opens a new window showing internal console output, for development and evaluation purposes.");
    consoleLogItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        showConsoleLogs();
      }
    });
    optionsMenu.add(consoleLogItem);

    // Help menu

    helpMenu = new JMenu("Help");
    helpMenu.setName("MainFrame Menu Help");
    menuBar.add(helpMenu);

    onlineDocumentationItem = new JMenuItem("Show online documentation");
    onlineDocumentationItem.setName("MainFrame Menu Show Online Documentation");
    onlineDocumentationItem.setToolTipText("Opens a browser window to the online documentation.");
    onlineDocumentationItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        openOnlineHelp();
      }
    });
    helpMenu.add(onlineDocumentationItem);

    JMenuItem releaseNotesItem = new JMenuItem("Show release notes...");
    releaseNotesItem.setName("MainFrame Menu Show Release Notes");
    releaseNotesItem.setToolTipText("Displays release notes from the most recent installation.");
    releaseNotesItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        displayTextResource("Acme Stacker Release Notes", "ReleaseNotes.txt");
      }
    });
    helpMenu.add(releaseNotesItem);

    memoryUsageItem = new JMenuItem("Show memory usage...");
    memoryUsageItem.setName("MainFrame Menu Show Memory");
    memoryUsageItem.setToolTipText("Displays and logs current memory usage.");
    memoryUsageItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        MemoryStatusDialog.show();
      }
    });
    helpMenu.add(memoryUsageItem);

    emailSupportItem = new JMenuItem("Email Acme Imaging...");
    emailSupportItem.setName("MainFrame Menu Email Zerene Systems");
    emailSupportItem.setToolTipText("Opens email to support@acme-imaging.example");
    emailSupportItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        emailSupport();
      }
    });
    helpMenu.add(emailSupportItem);

    checkForUpdateItem = new JMenuItem("Check For Update");
    checkForUpdateItem.setName("MainFrame Menu Check For Update");
    checkForUpdateItem.setToolTipText("Immediately checks with acme-imaging.example for update announcements.");
    checkForUpdateItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        checkAnnouncements();
      }
    });
    helpMenu.add(checkForUpdateItem);

    aboutItem = new JMenuItem("About Acme Stacker...");
    aboutItem.setName("MainFrame Menu Help About");
    aboutItem.setToolTipText("Displays brief summary of version & license type.");
    aboutItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        showHelpAboutBox();
      }
    });
    helpMenu.add(aboutItem);

    JMenuItem resetMenusItem = new JMenuItem("Reset Menus");
    resetMenusItem.setName("MainFrame Menu Help Repaint");
    resetMenusItem.setToolTipText("Repaints entire application window and resets menu system.");
    resetMenusItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        // The pause runs on its own thread so the 2000 ms sleep does not block the event dispatch
        // thread. The application stays in the busy state for about two seconds.
        new Thread(new Runnable() {
          @Override
          public void run() {
            startBusy(false, true);
            Delay.sleepFor(2000L);
            endBusy();
          }
        }).start();
      }
    });
    helpMenu.add(resetMenusItem);

    // Test item for exception logging, offered only in builds with an unknown version
    if (VersionInfo.getVersionString().contains("Unknown")) {

      JMenuItem testExceptionItem = new JMenuItem("Cause Exception");
      testExceptionItem.setName("MainFrame Menu CauseException");
      testExceptionItem.setToolTipText("Causes an exception to test console logging.");
      testExceptionItem.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          new Thread(new Runnable() {
            @Override
            public void run() {
              // The exception is created and printed, never thrown, so it reaches the console log
              // without ending any thread.
              Exception ex = new RuntimeException("to test exception handling");
              ex.printStackTrace();
              System.out.println("exception test complete");
            }
          }).start();
        }
      });
      helpMenu.add(testExceptionItem);
    }

    // toolbar
    toolBar = new JToolBar("MainFrame ToolBar");
    contentPane.add(toolBar, BorderLayout.NORTH);
    populateToolBar(toolBar);

    // Central panel
    internalPanel = new JPanel();
    internalPanel.setName("MainFrame Main Panel");
    internalPanel.setLayout(new BorderLayout());
    contentPane.add(internalPanel, BorderLayout.CENTER);

    mainPanel = new JPanel();
    mainPanel.setName("MainFrame Main Left Panel");

    desktopPane = new JDesktopPane();
    desktopPane.setName("MainFrame Desktop Pane");
    desktopPane.setPreferredSize(new Dimension(800, 800));
    Color  desktopBackground = Color.GRAY;
    // Dark mode uses the near-black darkBackground for the desktop. Every other look and feel uses
    // gray.
    if ("JavaDarkMode".equals(getGUIProperties().getProperty(PreferenceDefaults.lookAndFeelKey))) {
      desktopBackground = darkBackground;
    }
    desktopPane.setBackground(desktopBackground);

    horizontalSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, mainPanel, desktopPane);
    horizontalSplitPane.setName("MainFrame Main Splitter");
    internalPanel.add(horizontalSplitPane, BorderLayout.CENTER);

    // Input file list and its model

    fileListModel = new DefaultListModel<>();
    fileList = new JList<>(fileListModel);
    fileList.setName("MainFrame Source File List");
    initOpenChooser();
    sourceListScroller = new JScrollPane(fileList);
    sourceListScroller.setName("MainFrame Source File List Scroller");
    sourceListScroller.setBorder(new EmptyBorder(3, 3, 3, 3));
    fileList.addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent lse) {
        showSelectedItem(lse, false);
      }
    });
    popupMenu = new JPopupMenu();
    JMenuItem renameItem = new JMenuItem("Rename");
    popupMenu.add(renameItem);

    renameItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        int index = fileList.getSelectedIndex();
        fileList.setSelectedIndex(index);
        System.out.println("Rename clicked!!");

        String existingName = ((EngineItem)fileList.getSelectedValue()).getEngine().getDescription();

        String newName = (String)JOptionPane.showInputDialog(frame,
          "New name?", "Rename image",
          JOptionPane.QUESTION_MESSAGE, null, null, existingName);

        System.out.println("new name = "+newName);
        if (newName != null) {
          ((EngineItem)fileList.getSelectedValue()).getEngine().setDescription(newName);
          // After a rename, the lists are refreshed and the project is marked changed. For output
          // images the engine is also told that the outputs changed.
          refreshFileLists();
          engine.setChanged(true);
        }
      }
    });
    fileList.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Show the popup only when clicking on the selected entry
        if (isPopupGesture(e)) {
          if (!fileList.isSelectionEmpty()) {
            int selectedIndex = fileList.locationToIndex(e.getPoint());
            if (selectedIndex == fileList.getSelectedIndex()) {
              popupMenu.show(fileList, e.getX(), e.getY());
            }
          }
        }
      }
    });

    // Input file list panel

    leftPanel = new JPanel();
    leftPanel.setName("MainFrame Source File List Panel");
    leftPanel.setLayout(new BorderLayout());
    topPanel = new JPanel();
    topPanel.setName("MainFrame Input Files Label Check");
    topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.LINE_AXIS));
    inputFilesLabel = new JLabel("Input Files      ");
    inputFilesLabel.setName("MainFrame Input Files Label");
    topPanel.setBorder(new EmptyBorder(3, 3, 3, 3));
    topPanel.add(inputFilesLabel);
    showAdjustedCheckBox = new JCheckBox("Show as adjusted");
    showAdjustedCheckBox.setName("MainFrame Input File Show As Aligned Checkbox");
    showAdjustedCheckBox.setToolTipText("Displays source images as they ended up after alignment and/or brightness correction.");
    showAdjustedCheckBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        showSelectedItem((ListSelectionEvent)null, false);
        // Move the focus away from the checkbox so keystrokes go to the file list
        fileList.requestFocusInWindow();
      }
    });
    topPanel.add(showAdjustedCheckBox);

    leftPanel.add(topPanel, BorderLayout.NORTH);
    leftPanel.add(sourceListScroller, BorderLayout.CENTER);

    // Drag and drop
    leftPanel.setTransferHandler(createTransferHandler());
    fileList.setTransferHandler(createTransferHandler());

    // Output image list

    bottomListModel = new DefaultListModel<>();
    outputList = new JList<>(bottomListModel);

    outputList.setName("MainFrame Output Image List");
    // Several output images can be selected at once, so removal can act on more than one.
    outputList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    // The output list starts with a plain String placeholder instead of an OutputListEntry.
    bottomListModel.addElement("<No output images>");
    listScrollPane = new JScrollPane(outputList);
    listScrollPane.setName("MainFrame Output Image List Scroller");
    listScrollPane.setBorder(new EmptyBorder(3, 3, 3, 3));
    outputList.addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent lse) {
        // Intermediate events from a drag-selection are skipped, so the display work runs once,
        // when the selection settles.
        if (lse.getValueIsAdjusting()) {
          return;
        }
        // The list is repainted before the ignore check and before the display work below. This
        // way the new highlight appears at once, even for programmatic selection changes that are
        // otherwise ignored.
        outputList.paintImmediately(outputList.getVisibleRect());
        if (ignoreSelectionEvents) {
          return;
        }
        if (isRetouching()) {
          // An empty output selection is not passed to the retouch or stereo session. A real
          // selection clears the input list first, so only one list drives the session.
          if (outputList.getSelectedValue() != null) {
            fileList.clearSelection();
            retouchSession.loadStackSelection();
          }
        } else if (isStereoPreviewShowing()) {
          if (outputList.getSelectedValue() != null) {
            fileList.clearSelection();
            compareMode.restackSelected();
          }
        } else {
          showCurrentlySelectedOutputImage();
        }
        refreshMenuState();
      }
    });
    bottomPopupMenu = new JPopupMenu();
    JMenuItem renameOutputItem = new JMenuItem("Rename");
    bottomPopupMenu.add(renameOutputItem);

    renameOutputItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        int index = outputList.getSelectedIndex();
        outputList.setSelectedIndex(index);
        System.out.println("Rename clicked!!");
        if (!(bottomListModel.get(index) instanceof ProjectItem)) {
          return;
        }

        String existingName = ((ProjectItem)bottomListModel.get(index)).getProject().getDescription();

        String newName = (String)JOptionPane.showInputDialog(
          frame,
          "New name?", "Rename image",
          JOptionPane.QUESTION_MESSAGE, null, null, existingName
        );

        System.out.println("new name = "+newName);
        if (newName != null) {
          ((ProjectItem)bottomListModel.get(index)).getProject().setDescription(newName);
          refreshFileLists();
          engine.setChanged(true);
          engine.updateChangedState();
        }
      }
    });

    outputList.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Show the popup only when clicking on the selected entry
        if (isPopupGesture(e)) {
          if (!outputList.isSelectionEmpty()) {
            int selectedIndex = outputList.locationToIndex(e.getPoint());
            if (selectedIndex == outputList.getSelectedIndex()) {
              bottomPopupMenu.show(outputList, e.getX(), e.getY());
            }
          }
        }
      }
    });

    bottomPanel2 = new JPanel();
    bottomPanel2.setName("MainFrame Output Image List Panel");
    bottomPanel2.setLayout(new BorderLayout());
    bottomLabel = new JLabel("Output Images");
    bottomLabel.setName("MainFrame Output Images Label");
    bottomLabel.setBorder(new EmptyBorder(3, 3, 3, 3));

    bottomPanel2.add(bottomLabel, BorderLayout.NORTH);
    bottomPanel2.add(listScrollPane, BorderLayout.CENTER);

    // Vertical split between the input and output lists

    fileListSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, leftPanel, bottomPanel2);
    fileListSplitter.setName("MainFrame File List Splitter");
    mainPanel.setLayout(new BorderLayout());
    mainPanel.add(fileListSplitter, BorderLayout.CENTER);

    // Panels in the toolbar
    int spacerHeight = 30;
    int spacerPrefWidth = 200;
    JPanel jpSpacer = new JPanel();
    jpSpacer.setName("MainFrame jpSpacer");
    // This 1-pixel-wide spacer has a fixed height of 30 pixels and sets the toolbar's minimum
    // height.
    jpSpacer.setMinimumSize(new Dimension(1, spacerHeight));
    jpSpacer.setPreferredSize(new Dimension(1, spacerHeight));
    jpSpacer.setMaximumSize(new Dimension(1, spacerHeight));
    toolBar.add(jpSpacer);

    abortButton = new JButton(new CancelOperationAction(this));
    abortButton.setName("MainFrame Abort Button");
    abortButton.setAlignmentY(0.5f);
    JPanel jpWrapper = new JPanel();
    jpWrapper.setName("MainFrame Abort Button Panel");
    jpWrapper.add(abortButton);
    jpWrapper.setAlignmentY(0.5f);
    toolBar.add(jpWrapper);
    // The Abort button starts hidden, as do the progress panel, the Finish Stack button, the mask
    // color panel and the stereo controls.
    abortButton.setVisible(false);

    // ProgressBar

    progressBar = new JProgressBar(0, 100);
    progressBar.setName("MainFrame Progress Bar");
    progressBar.setBorderPainted(true);
    progressBar.setValue(0);
    progressBar.setAlignmentY(0.5f);
    progressPanel = new JPanel(new BorderLayout());
    progressPanel.setName("MainFrame Progress Panel");
    // The progress panel is fixed at 200x15, half the spacer height. It sits in a GridBagLayout
    // with default constraints, which centers it vertically in the taller parent.
    progressPanel.setPreferredSize(new Dimension(spacerPrefWidth, spacerHeight/2));
    progressPanel.setMinimumSize(new Dimension(spacerPrefWidth, spacerHeight/2));
    progressPanel.setMaximumSize(new Dimension(spacerPrefWidth, spacerHeight/2));
    progressPanel.add(progressBar, BorderLayout.CENTER);
    parentPanel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    parentPanel.setName("MainFrame Progress Panel 2");
    parentPanel.setPreferredSize(new Dimension(spacerPrefWidth, spacerHeight));
    parentPanel.setMinimumSize(new Dimension(spacerPrefWidth, spacerHeight));
    // Maximum height 10000 lets the parent stretch with the toolbar, while the width stays fixed
    // at 200.
    parentPanel.setMaximumSize(new Dimension(spacerPrefWidth, 10000));
    parentPanel.add(progressPanel, gbc);
    gbc.gridx++;

    toolBar.add(parentPanel);
    progressPanel.setVisible(false);

    // Finish Stack button

    finishStackButton = new JButton("Finish Stack");
    finishStackButton.setName("MainFrame Finish Stack Button");
    finishStackButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        engine.finishStacking();
      }
    });
    finishStackButton.setVisible(false);
    finishStackButton.setAlignmentY(0f);
    JPanel buttonPanel2 = new JPanel();
    buttonPanel2.setName("MainFrame Done Button Panel");
    buttonPanel2.add(finishStackButton);
    toolBar.add(buttonPanel2);

    bottomPanel = new BrushControlsPanel();
    toolBar.add(bottomPanel);

    // Mask color panel
    headerPanel = new JPanel();

    applyButton = new JButton("Set mask color");
    propertyListener = new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent pce) {
        // The chosen color is stored as a String under thresholdMaskColorKey. The preview is
        // updated only when a maskColorController exists.
        getGUIProperties().setProperty(PreferenceDefaults.thresholdMaskColorKey, (String)pce.getNewValue());
        if (contrastDialog != null) {
          contrastDialog.updatePreview();
        }
      }
    };

    applyButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        MaskColorChooser.showFor(propertyListener, applyButton);
      }
    });
    headerPanel.add(applyButton);
    headerPanel.setVisible(false);
    toolBar.add(headerPanel);

    // Stereo controls
    buttonPanel = new StereoControlsPanel();
    buttonPanel.setVisible(false);
    toolBar.add(buttonPanel);
    JPanel jpFiller = new JPanel();
    jpFiller.setName("MainFrame Tool Filler Panel");
    jpFiller.setPreferredSize(new Dimension(10000, spacerHeight));

    toolBar.add(jpFiller);        // fills the empty space on the right side of the toolbar

    toolBar.add(Box.createHorizontalGlue());
    // The toolbar is fixed, so the tool panels always stay at the top of the frame.
    toolBar.setFloatable(false);

    if (ComputerConfiguration.isMacOSX()) {
      if (ComputerConfiguration.isMacOSXWithApplicationAdapter()) {
        macAppHandler = new MacAppHandler(this);
      } else {
        macHandler = new DesktopEventsSetup(this);
      }
    }

    // The layout is validated before the frame is first shown.
    validate();

    if (debugMode) {
      // Iconified state and non-focusability are set before setVisible, so a minimized start never
      // flashes the window or takes focus. The matching requestFocus and toFront are skipped
      // further down.
      setState(Frame.ICONIFIED);
      setFocusableWindowState(false);
      if (launchOnDesktop) {
        showProgress();
      }
    }

    setVisible(true);
    // The transform is read after setVisible, so it belongs to the graphics configuration of the
    // screen the shown frame is on. The detected scale is set before storeHiDpiPixelFactor is
    // called.
    double hidpiPixelScalingFactor = getGraphicsConfiguration().getDefaultTransform().getScaleX();
    System.out.println("MainFrame sees hidpiPixelScalingFactor = "+hidpiPixelScalingFactor);
    DisplayScale.setDetectedScale(hidpiPixelScalingFactor);
    PreferenceDefaults.storeHiDpiPixelFactor();

    if (!debugMode) {
      requestFocus();
      toFront();
    }
    if (guiProperties.getBoolean(PreferenceDefaults.suppressDoubleBufferingKey)) {
      // Use a buffer strategy and turn off Swing's double buffering, retrying a few times
      boolean fBufferCreated = false;
      // At most five attempts are made, with a one-second sleep after each failure, so startup can
      // stall about five seconds here. Swing double buffering is turned off only once a buffer
      // strategy was actually created.
      for (int iTryCount = 0; (iTryCount < 5) && ! fBufferCreated; iTryCount++) {
        try {
          frame.createBufferStrategy(2);
          BufferStrategy bufferStrategy = frame.getBufferStrategy();
          System.out.println("Page flipping: "+bufferStrategy.getCapabilities().isPageFlipping());
          System.out.println("Multiple Buffers: "+bufferStrategy.getCapabilities().isMultiBufferAvailable());
          System.out.println("FSEM Required: "+bufferStrategy.getCapabilities().isFullScreenRequired());
          System.out.println("Backbuffer accelerated: "+bufferStrategy.getCapabilities().getBackBufferCapabilities().isAccelerated());
          System.out.println("Frontbuffer accelerated: "+bufferStrategy.getCapabilities().getFrontBufferCapabilities().isAccelerated());
          RepaintManager repaintManager = RepaintManager.currentManager(frame);
          repaintManager.setDoubleBufferingEnabled(false);
          fBufferCreated = true;
        } catch (Exception eException) {
          eException.printStackTrace(System.out);
          try { Thread.sleep(1000L); } catch (InterruptedException eIgnored) {}
        }
      }
    }
    repaint();

    applyEngineSettings();

    // batchModel stays null until this point, after the frame is visible. Only the deferred
    // startup work runs after it.
    batchModel = new BatchModel(this);

    // This work runs on a later turn of the event dispatch thread, after the constructor has
    // returned and the frame has been shown and validated. setupLayout can therefore rely on real
    // component sizes.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        setupLayout();
        refreshMenuState();
        checkMemoryAllocation();
        // guiReady becomes true before the command line arguments are processed, so anything they
        // trigger sees a ready GUI.
        guiReady = true;
        UpdateChecker.markCurrentVersionKnown();
        // No update check runs on a minimized start, even when automatic checks are enabled.
        if (!debugMode && getGUIProperties().getBoolean(PreferenceDefaults.autoUpdateCheckEnabledKey)) {
          new UpdateChecker(frame).checkInBackground();
        }
        scheduleRefresh();

        processCommandLineArgs();
        // Processing the arguments can start closing the frame. In that case the restart notice,
        // the plugin check and the batch start are all skipped.
        if (exitStarted) {
          return;
        }

        if (getGUIProperties().getBoolean(PreferenceDefaults.wasRestartedKey)) {
          // The persisted restart flag is consumed and the configuration saved at once, so the
          // restart notice appears on one launch only. The static restarted flag can also trigger
          // the notice on its own.
          restarted = true;
          getGUIProperties().remove(PreferenceDefaults.wasRestartedKey);
          saveConfiguration();
        }
        if (restarted) {
          JOptionPane.showMessageDialog(
            getDialogParent(),
            "The restart is complete. \n \nAcme Stacker is now ready to process your images.",
            "Restart is complete",
            JOptionPane.INFORMATION_MESSAGE
          );
        }
        getGUIProperties().remove(PreferenceDefaults.wasRestartedKey);

        if ((new LightroomPlugin(frame)).updatePluginIfNeeded()) {
          JOptionPane.showMessageDialog(
            getDialogParent(),
            "The Lightroom plug-in has been updated to match this version of Acme Stacker.",
            "Lightroom plug-in updated",
            JOptionPane.INFORMATION_MESSAGE
          );
        }

        // Both flags are checked separately, so a batch script start and a license install request
        // can both be triggered in the same launch.
        if (batchScriptRunning) {
          startAfterDelay();
        }
        if (batchMode2) {
          showRegistrationDialog();
        }
      }
    });
  }


	JMenuItem undoMenuItem;
	JMenuItem redoMenuItem;

	void showDOFCalculator()
	{
		// Created once and positioned only then, so later openings keep wherever the user moved
		// it; settings are refreshed on every show.
		if (dofCalculatorDialog == null)
		{
			dofCalculatorDialog = new DOFCalculatorDialog(frame);
			positionDOFCalculator();
		}
		dofCalculatorDialog.loadSettings(guiProperties);
		dofCalculatorDialog.setVisible(true);
	}
	void positionDOFCalculator()
	{
		dofCalculatorDialog.pack();
		Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
		System.out.println("screenDim = " + screenDim);
		int startX = (int)(screenDim.getWidth()/2 - dofCalculatorDialog.getWidth()/2);
		int startY = (int)(screenDim.getHeight()/2 - dofCalculatorDialog.getHeight()/2);
		dofCalculatorDialog.setBounds(startX, startY, dofCalculatorDialog.getWidth(), dofCalculatorDialog.getHeight());

		String dofcwb = guiProperties.getProperty(PreferenceDefaults.dofCalculatorWindowBoundsKey);
		System.out.println("dofcwb = [" + dofcwb + "]");
		// The window starts centred; saved bounds replace that only if they overlap the screen or
		// the main frame. A rectangle left entirely off-screen is ignored. For a 1920x1080 screen
		// and a 400x300 dialog the centre start is 760,390.
		if (dofcwb != null && !dofcwb.trim().equals(""))
		{
			Rectangle r = TextUtils.parseRectangle(dofcwb);
			if (r.intersects(new Rectangle(screenDim)) || r.intersects(frame.getBounds()))
			{
				System.out.println("DOFCalculator bounds set to " + r);
				dofCalculatorDialog.setBounds(r);
			}
		}
	}

	void showStereoCalculator()
	{
		if (stereoCalculator == null)
		{
			stereoCalculator = new StereoCalculatorDialog(frame);
			positionStereoCalculator();
		}
		stereoCalculator.setSettings(guiProperties);
		stereoCalculator.setVisible(true);
	}
	void positionStereoCalculator()
	{
		stereoCalculator.pack();
		Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
		System.out.println("screenDim = " + screenDim);
		int startX = (int)(screenDim.getWidth()/2 - stereoCalculator.getWidth()/2);
		int startY = (int)(screenDim.getHeight()/2 - stereoCalculator.getHeight()/2);
		stereoCalculator.setBounds(startX, startY, stereoCalculator.getWidth(), stereoCalculator.getHeight());

		String dofcwb = guiProperties.getProperty(PreferenceDefaults.stereoCalculatorWindowBoundsKey);
		System.out.println("dofcwb = [" + dofcwb + "]");
		if (dofcwb != null && !dofcwb.trim().equals(""))
		{
			Rectangle r = TextUtils.parseRectangle(dofcwb);
			if (r.intersects(new Rectangle(screenDim)) || r.intersects(frame.getBounds()))
			{
				System.out.println("StereoCalculator bounds set to " + r);
				stereoCalculator.setBounds(r);
			}
		}
	}

	void showStackShotDialog()
	{
		if (guiProperties.getBoolean(PreferenceDefaults.showStackShotMenuConfirmationKey))
		{
			// ask whether a StackShot is actually connected
			Object[] confirmationDialogSelectionValues = { "I have a StackShot connected, please don't ask again.",
					"I have a StackShot connected, thanks for asking.",
					"I have a StackShot but it's not connected.",
					"I don't have a Stackshot, but thanks for asking.",
					"I don't have a StackShot, please don't ask again.",
			};
			String selection = (String)JOptionPane.showInputDialog(this, 
					"Please select one of the following options:",
					"StackShot Confirmation",
					JOptionPane.PLAIN_MESSAGE, null, confirmationDialogSelectionValues, 
					confirmationDialogSelectionValues[3]);
			// Null means the chooser was cancelled. Choices 0 and 1 fall through to the trial
			// check; 2, 3 and 4 return without opening the controller.
			if (selection == null)
				return;
			if (selection.equals(confirmationDialogSelectionValues[0])) 
			{
				guiProperties.setBoolean(PreferenceDefaults.showStackShotMenuConfirmationKey, false);
				refreshMenuState();
			}
			if (selection.equals(confirmationDialogSelectionValues[1])) 
			{
				//do nothing
			}
			if (selection.equals(confirmationDialogSelectionValues[2])) 
			{
				JOptionPane.showMessageDialog(this, "OK, please try again after you have your StackShot connected.",
						"Try again after StackShot connected",
						JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			if (selection.equals(confirmationDialogSelectionValues[3])) 
			{
				return;
			}
			if (selection.equals(confirmationDialogSelectionValues[4])) 
			{
				guiProperties.setBoolean(PreferenceDefaults.showStackShotMenuItemKey, false);
				JOptionPane.showMessageDialog(this, "OK, we've removed StackShot from the Tools menu.\nYou can restore it at Options > Preferences > Look & Feel.",
						"StackShot Menu Item Removed",
						JOptionPane.INFORMATION_MESSAGE);
				refreshMenuState();
				return;
			}
		}
		
		// The trial prompt runs on every request, but storeTrialInfo runs only when the dialog is
		// first built.
		if (!licenseManager.promptStartTrial(SettingKeys.stackShotController))
			return;
		
		System.out.println("openStackShotController");
		if (dialog == null)
		{
			stackshotPanel = StackShotPanel.create();
			// If create() returns null, dialog stays null and nothing opens; the next request
			// tries to create it again.
			if (stackshotPanel != null)
			{
	            dialog = new JDialog(this);
	            dialog.setName("MainFrame StackShot Controller Dialog");
	            dialog.setContentPane(stackshotPanel.getTabs());
	            dialog.setTitle("StackShot Controller");
	            positionStackShotDialog();
	            
				licenseManager.storeTrialInfo(SettingKeys.stackShotController);
	            dialog.addWindowListener(new WindowAdapter()
	            {
	            	@Override
	            	public void windowClosing(WindowEvent e)
	            	{
	            		System.out.println("StackShot controller dialog window closing");
	            		closeStackShotDialog();
	            	}
	            });
			}
		}
		if (dialog != null)
		{
    		System.out.println("StackShot controller dialog window re-open requested");

			stackshotPanel.setSettings(guiProperties);
			// The dialog is shown only after connectAndInit succeeds; settings are pushed first so
			// they are in place for the connection.
			if (stackshotPanel.connectAndInit())
			{
	            dialog.setVisible(true);
			}
		}
	}

    void positionStackShotDialog()
    {
        dialog.pack();
        Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
        System.out.println("screenDim = " + screenDim);
        int startX = (int)(screenDim.getWidth()/2 - dialog.getWidth()/2);
        int startY = (int)(screenDim.getHeight()/2 - dialog.getHeight()/2);
        dialog.setBounds(startX, startY, dialog.getWidth(), dialog.getHeight());
        
		String ssread = guiProperties.getProperty(PreferenceDefaults.stackShotWindowBoundsKey);
		System.out.println("sswb = [" + ssread + "]");
		if (ssread != null && !ssread.trim().equals(""))
		{
			Rectangle r = TextUtils.parseRectangle(ssread);
			if (r.intersects(new Rectangle(screenDim)) || r.intersects(frame.getBounds()))
			{
				System.out.println("StackShot controller dialog bounds set to " + r);
				dialog.setBounds(r);
			}
		}
    }
    
	public void closeStackShotDialog()
	{
		if (dialog != null && dialog.isVisible())
		{
			if (stackshotPanel != null)
			{
				System.out.println("Processed doStackShotWindowClosing");
				// Settings are saved before the controller is closed. Nothing happens if the
				// dialog is already hidden.
				stackshotPanel.saveSettings();
				stackshotPanel.closeController();
				dialog.setVisible(false);
			}
		}
	}


	void startAfterDelay()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Polls once a second until busyFlag2 clears, then runs every batch item from
				// index 0 to the last one on this background thread.
				while (busyFlag2)
				{
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
						// do nothing
					}
				}
				BatchList list = batchModel.getBatchList();
				runBatch(0, list.size()-1);
			}
		}).start();
	}

	void checkMemoryAllocation()
	{
		int max = 0;
		boolean needSetup = false;
		
		if (ComputerConfiguration.isMacOSX() || ComputerConfiguration.isLinux())
		{
			// The preference key follows the JVM's bitness. A stored allocation that differs from
			// the one now in effect is written back, and a restart is offered since it applies
			// only at launch.
			String prefMem = PreferenceDefaults.heapSize32BitKey;
			if (ComputerConfiguration.getJavaBits() == 64)
				prefMem = PreferenceDefaults.heapSize64BitKey;
			String preferredAllocationString = guiProperties.getProperty(prefMem);
			if (preferredAllocationString != null)
			{
				int preferredAllocation = Integer.parseInt(preferredAllocationString);
				int currentAllocation;
				if (preferredAllocation != (currentAllocation = ComputerConfiguration.determineCurrentMemoryAllocation()))
				{
					ComputerConfiguration.setMemoryAllocation(prefMem, preferredAllocation);
					Object[] options = { "Restart now", "Restart later" };
					int option = JOptionPane.showOptionDialog(getDialogParent(), "Memory allocation has been reset following a software update." +
							"\nThe application must be restarted to use the new allocation.", 
							"Memory Allocation Reset", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
					if (option == 0)
						acknowledgeStartup();
				}
			}
		}
		if (ComputerConfiguration.isWindows())
		{
			if (ComputerConfiguration.getJavaBits() == 32)
			{
				File programFiles86directory = new File("C:\\Program Files (x86)");
				// The presence of this folder is taken as the sign of a 64-bit Windows install
				// under a 32-bit JVM.
				if (programFiles86directory.exists())
				{
					if (!getGUIProperties().getBoolean(PreferenceDefaults.suppressMemoryAllocationHingsKey))
					{
						JOptionPane.showMessageDialog(getDialogParent(), "You are running 32-bit Zerene Stacker on a 64-bit Windows system. \n" +
								" \n" +
								"This will introduce severe and unnecessary limits for memory allocation.  \n" +
								" \n" +
								"We strongly recommend installing 64-bit Zerene Stacker instead. \n" +
								" \n" +
								"(To turn off this warning, you can select \"Suppress memory allocation hints\" at Options > Preferences > Look & Feel ) \n" +
								" \n",
								"32-bit Zerene Stacker on 64-bit Windows", JOptionPane.WARNING_MESSAGE);
					}
				}
			}
		}
		
		// automatic safe mode
		if (autoSafe)
		{
			JOptionPane.showMessageDialog(getDialogParent(), "Zerene Stacker is running in \"safe\" mode " +
					"\nbecause it asked for more memory than your computer would allocate." +
					"\n\nYou will be taken to Options > Preferences > Memory Usage " +
					"\nso you can change the memory allocation to an acceptable amount.", "Automatic \"safe\" mode: too much memory specified", JOptionPane.ERROR_MESSAGE);
			needSetup = true;
		}
		else 
		{
			if (keepIntermediates)
			{
				JOptionPane.showMessageDialog(getDialogParent(), "Zerene Stacker is running in \"safe\" mode " +
						"\nbecause it was launched using the \"Zerene Stacker (safe)\" icon." +
						"\n\nIn this mode it is running with smaller than normal memory allocation," +
						"\nwhich may not be large enough to process full size camera images." +
						"\n\nYou should exit and relaunch in order to restore the normal allocation.\n", "Manual safe mode", JOptionPane.WARNING_MESSAGE);
			}
			else
			{
				// not in safe mode, so check memory allocation

				Runtime runtime = Runtime.getRuntime();
				long maxMemoryBytes = runtime.maxMemory();
				// Bytes to megabytes, e.g. 4294967296 bytes gives 4096.
				max = (int)(maxMemoryBytes/(1024*1024));
				System.out.println("Maximum heap size memory = " + max + " megabytes");
				

				int physicalMemory = guiProperties.getInt(PreferenceDefaults.physicalMemoryKey);
				// A stored value is preferred; detection runs only when none is stored or it is
				// not positive.
				if (physicalMemory <= 0)
				{
					physicalMemory = ComputerConfiguration.physicalMemoryAvailableMB();
				}
				// Repeats until a positive number is entered. Cancelling gives null, which fails
				// to parse, shows "Invalid input" and asks again. Zero or negative input loops
				// without a message.
				while (physicalMemory <= 0)
				{
					String pm = JOptionPane.showInputDialog("Zerene Stacker cannot determine how much memory your computer has." +
					"\nHow many megabytes of physical memory (RAM) does this computer have?" +
					"\n(Example: 2 GB = 2048 megabytes, type the number 2048) ");

					try
					{
						physicalMemory = Integer.parseInt(pm);
					}
					catch (NumberFormatException      e)
					{
						JOptionPane.showMessageDialog(getInstance(), "Invalid input \""+pm+"\".  Please type an integer value like 1024","Invalid input",JOptionPane.ERROR_MESSAGE);
					}
				}
				guiProperties.setInt(PreferenceDefaults.physicalMemoryKey, physicalMemory);

				String physMem = "<unknown>";
				if (physicalMemory > 0)
					physMem = Integer.toString(physicalMemory);
				System.out.println("Computer physical memory = " + physMem + " megabytes");

				// Warns when the heap ceiling is within 100 MB of physical memory, e.g. 8192 MB
				// RAM with an 8100 MB heap triggers it because 8100 > 8092.
				if (max > physicalMemory-100)
				{   
					Object[] options = { "Continue", "Quit" };

					int fixIt = JOptionPane.showOptionDialog(getInstance(), "Zerene Stacker memory allocation (megabytes): " + max +
							"\nPhysical memory on this computer(megabytes): " + physMem +
							"\n\nThe allocation is too large to run efficiently on this computer."+
							"\n\nYou will be taken to Options > Preferences > Memory Usage " +
							"\nso you can reset the memory allocation.", 
							"Too much memory allocated!",
							 JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
					needSetup = true;
					// Anything but "Continue" exits, including closing the dialog, which returns
					// -1. "Quit" is the preselected default.
					if (fixIt != 0)
					{
						exitNormally();
					}
				}

				System.out.println("ComputerConfiguration.getJavaBits() = " + ComputerConfiguration.getJavaBits());
				System.out.println("ComputerConfiguration.determineCurrentMemoryAllocation() = " + ComputerConfiguration.determineCurrentMemoryAllocation());
				System.out.println("Runtime.getRuntime().maxMemory() = " + (Runtime.getRuntime().maxMemory()/(1024*1024)) + " MB");
				// A missing key for this JVM's bitness is treated as a new installation that still
				// needs its memory set.
				boolean suggest32 = ComputerConfiguration.getJavaBits() == 32 && !guiProperties.containsKey(PreferenceDefaults.heapSize32BitKey);
				boolean suggest64 = ComputerConfiguration.getJavaBits() == 64 && !guiProperties.containsKey(PreferenceDefaults.heapSize64BitKey);
				if (suggest32 || suggest64)
				{
					JOptionPane.showMessageDialog(getDialogParent(), "This new installation of Zerene Stacker is running with a default memory allocation," +
							"\nwhich may not be large enough to process full size camera images." +
							"\n\nYou will be taken to Options > Preferences > Memory Usage " +
							"\nso you can be sure that the settings fit your needs.", 
							"Memory allocation not specified yet", 
							JOptionPane.INFORMATION_MESSAGE);
					needSetup = true;
				}
			}
		}
		if (needSetup)
		{
			// Runs before processor is used on the next line.
			ensureApController();
			processor.autoSetMemoryAndShow();
		}
		// Runs whether or not setup was needed.
		if (keepIntermediates)
		{
			tileSideBySide();
		}
	}

	boolean isPopupGesture(MouseEvent e)
	{
		boolean b = false;
		// Any one of right button, the platform popup trigger or a held Alt key counts as a popup
		// gesture.
		if (SwingUtilities.isRightMouseButton(e))
			b = true;
		if (e.isPopupTrigger())
			b = true;
		if ((e.getModifiersEx()&InputEvent.ALT_DOWN_MASK) != 0)
			b = true;
		return b;
	}

	private void forwardMouseEvent(MouseEvent e, boolean leftClickBeep, boolean alsoOutputList)
	{
		// pass the glass pane event on to the component beneath it
		Point pt = e.getPoint();
		Container container = frame.getContentPane();
		Component glassPane = frame.getGlassPane();
		Point rootPoint = SwingUtilities.convertPoint(glassPane,
				pt, container);

		// A negative y lies above the content pane, for example over the menu bar, so it is not
		// forwarded.
		if (rootPoint.y < 0 )
			return;

		Component component = SwingUtilities.getDeepestComponentAt(
				container, rootPoint.x, rootPoint.y);
		
		// Unless alsoOutputList is set, only the abort and cancel buttons get events through the
		// glass pane. Other clicks can beep instead, including clicks where no component is found.
		if (component != null && (alsoOutputList || component.equals(abortButton) || component.equals(finishStackButton)))
		{
			Point componentPoint = SwingUtilities.convertPoint(glassPane,
					pt, component);
			// The event is rebuilt in the target's own coordinates because the glass pane point
			// does not match them.
			component.dispatchEvent(new MouseEvent(component, e.getID(),
					e.getWhen(), e.getModifiers(), componentPoint.x,
					componentPoint.y, e.getClickCount(), e.isPopupTrigger()));
		}
		else if (leftClickBeep)
		{
			if (guiProperties.getBoolean(PreferenceDefaults.makeSoundOnIgnoredInputEventKey))
				Toolkit.getDefaultToolkit().beep();
		}
	}

	public JList getFileList()
	{
		return fileList;
	}

	public JList getOutputList()
	{
		return outputList;
	}

	public void resetWorkspace()
	{
		batchModel.showDialog();
		refreshMenuState();
	}



	public boolean isStackDialogVisible()
	{
		boolean vis = false;
		if (batchModel != null)
			vis = batchModel.isVisible();
		return vis;
	}

	public void hideStackDialog()
	{
		if (batchModel != null)
			batchModel.setVisible(false);
	}

	public boolean confirmRealignment()
	{
		boolean yes = true; // assume it's OK

		// With no project, or no source image carrying registration or brightness data,
		// realignment is allowed without asking.
		if (engine != null)
		{
			boolean foundRegistration = false;

			for (Iterator<PreviewCache> li = engine.getSourceImages().iterator();
			!foundRegistration && li.hasNext();
			)
			{
				PreviewCache pc = li.next();
				foundRegistration = pc.getRegistration() != null || pc.getBrightness() != null;
			}

			if (foundRegistration)
			{
				Object[] options = { "Yes, re-align as needed", "No, cancel this operation" };
				int selection = JOptionPane.showOptionDialog(getDialogParent(),
						"This will require re-aligning input files, \n"+
						"which may make it difficult to retouch existing output images.\n\n" +
						"Do you want to proceed?",
						"Re-alignment required",
						JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE,
						null,
						options,
						options[1]);

				// "No" is the default, and closing the dialog returns -1, which also counts as no.
				yes = selection == 0;
			}
		}
		return yes;
	}
	boolean outputSet;
	
	String currentPath;
	Batch currentBatchItem;
	
	BatchTask currentTask;
	
	void saveOutputImage()
	{
		prepareSaveChooser();
		// Always saves the most recent output image; outside batch mode this method does nothing
		// beyond setting the save folder.
		StackResult stackResultToSave = (StackResult)engine.getOutputImages().lastElement();
		String format = Project.getPreferences().getProperty(PreferenceDefaults.saveImageFileTypeKey);
		File imagefile = null;
		String desc = stackResultToSave.getDescription();
		String imageFileName = desc + "." + format;

		if (batchMode)
		{
			// This local int shadows the boolean field of the same name. Modes not matched below
			// leave imagefile null, so nothing is saved.
			int batchMode = currentTask.getDisposition();
			if (batchMode == BatchTask.OUTPUT_NONE)
			{
				//leave imagefile as null
			}
			else if (batchMode == BatchTask.OUTPUT_SOURCE)
			{
				//use first image as template
				String imageName = engine.getSourceImages().elementAt(0).getSourceName();
				File temp = fileSystemView.createFileObject(imageName);
				
				// Output cannot go into a zip archive, so the whole batch is aborted here.
				if (temp instanceof ZipEntryFile)
				{
					JOptionPane.showMessageDialog(getDialogParent(), "Cannot save output image into a zip archive: \nAborting batch run.","Cannot save output into a zip archive", JOptionPane.ERROR_MESSAGE);
					batchAborted = true;
					return;
				}
				
				File directory = temp.getParentFile();

				imagefile = new File(directory,imageFileName);
			}
			else if (batchMode == BatchTask.OUTPUT_PROJECT)
			{
				File saveDir = engine.getProjectDir();
				File newSaveDir = new File(saveDir, "SavedImages");
				// The SavedImages subfolder is created inside the project folder on demand.
				newSaveDir.mkdirs();
				imagefile = new File(newSaveDir,imageFileName);
			}
			
			else if (batchMode == BatchTask.OUTPUT_DESIGNATED || batchMode == BatchTask.OUTPUT_DESIGNATED_NO_PREFIX)
			{
				String folderPath = currentTask.getOutputFolder();
				String dirName;
				// With the input-folder marker, the prefix comes from the parent folder of the
				// first source image. Otherwise it comes from the last element of currentPath,
				// e.g. "/data/bee" with "out.tif" gives "bee_out.tif".
				if (currentPath.equals(BatchModel.currentProjectToken))
				{
					//only take the parent directory of the first file
					String imageName = engine.getSourceImages().elementAt(0).getSourceName();
					File temp = fileSystemView.createFileObject(imageName);
					dirName = temp.getParentFile().getName();
				}
				else //use the single directory specified
				{
					File temp = new File(currentPath);
					dirName = temp.getName();
				}
				
				String imageName = imageFileName;
				if (batchMode == BatchTask.OUTPUT_DESIGNATED)
				{
					imageName = dirName + "_" + imageFileName;
				}
				imagefile = new File(folderPath, imageName);
			}
			System.out.println("========== saving to imagefile = " + imagefile);
			if (imagefile != null)
			{
				// Checked only after a target file is chosen, so SAVE_NONE never hits this. An
				// unlicensed save sets batchAborted instead of writing.
				if (!licenseManager.isLicensed())
				{
					JOptionPane.showMessageDialog(getDialogParent(), "Trial expired: cannot save output image: \nAborting batch run.","Cannot save images with an expired trial", JOptionPane.ERROR_MESSAGE);
					batchAborted = true;
					return;
				}
				bytesWritten = engine.saveImage(stackResultToSave.getImage(), imagefile);
				stackResultToSave.setLoaded(true);
				
			}
		}
	}

	JPanel contentPanel;
	JPanel filesPanel;
	JPanel outputPanel;
	JScrollPane outputScrollPane;
	JMenuItem openProjectItem;
	JMenuItem stackItem;
	String lastProjectPath;
	String lastImagePath;
	boolean closeRequested;

	// -----------------------------------------------------------------------------
	// ------------------------------ Retouch control -------------------------------
	// -----------------------------------------------------------------------------
	static int MODE_NONE = 0;
	static int MODE_FILE = 1;
	static int MODE_STACK = 2;
  //---------------------------------------------------------------------

  //*** Task mode constants for startTask ***

  public static int TASK_MODE_ONE=1;
    public static int TASK_MODE_TWO = 2;

	static FileOutputStream logFileStream = null;
	static PrintStream logPrintStream = null;

	/**
	 * Runs batch items startIndex through endIndex on a new thread. Processing stops as soon as
	 * batchAborted is set.
	 */
	public void runBatch(final int startIndex, final int endIndex) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// This is the canonical path of the project open when the batch started. A source
				// with the same path is treated as already open. The value is not updated as the
				// batch opens other projects.
				String oldProjectPath = "<none>";
				if (engine != null) {
					try {
						File project = engine.getProjectDir();
						oldProjectPath = project.getCanonicalPath();
					}  catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				// Snapshot of the properties before the batch. It is restored at the end only if
				// no project is left open.
				GuiProperties gprops = guiProperties.clone();
				outputSet = false;
				batchMode = true;
				String sourceConflict = null;
				BatchModel model = batchModel;
				BatchList list = model.getBatchList();
				// endIndex is inclusive and is clamped to the item count. For example, with 5
				// items, runBatch(2, 10) runs items 2, 3 and 4.
				for (int i = startIndex; i < Math.min(list.size(), endIndex + 1) && !batchAborted; i++) {
					Batch item = list.get(i);
					currentBatchItem = item;
					Vector sources = item.getSources();
					Vector tasks = item.getTasks();
					outer: for (int j = 0; j < sources.size() && !batchAborted; j++) {
						String sourcePath = (String) sources.elementAt(j);
						currentPath =  sourcePath;

						if (currentPath.equals(BatchModel.currentProjectToken)) {
							if (engine == null) {
								// The current-project entry is skipped while no project is open
								continue outer;
							}
						} else {
							if (currentPath.equals(BatchModel.currentProjectToken) || currentPath.equals(oldProjectPath)) {
								// This project is already open
							} else {
								final AtomicBoolean closeConfirmed = new AtomicBoolean(true);
								ThreadUtil.runOnEventThread(new Runnable() {
									@Override
									public void run() {
										if (confirmCloseProject()) {
											// ok
										} else {
											// cancel
											closeConfirmed.set(false);
										}
									}
								});
								if (!closeConfirmed.get()) {
									batchAborted = true;
									break;
								}
								// A straight source directory or project
								File file = null;
								try {
									file = ZipAwareFileSystemView.getInstance().createFileObject(currentPath);
								} catch (Exception e) {
								}
								if (!file.exists() || !file.canRead()) {
									JOptionPane.showMessageDialog(getDialogParent(), "Directory or project does not exist or cannot be read: \n"
											+ file.getPath() + "\nAborting batch run.", 
											"Directory cannot be read", JOptionPane.ERROR_MESSAGE);
									batchAborted = true;
									break;
								}
								// A project file, or a directory the chooser will not browse into,
								// is opened as an existing project. Because outputSet is false,
								// the item's output mode is skipped for it; such projects are only
								// saved by the per-task save below.
								if (currentPath.toLowerCase().endsWith(Project.PROJECT_EXTENSION)  ||
										(file.isDirectory() && !directoryChooser.isTraversable(file))) {
									loadProject(file); 
									checkMissingImages();
									refreshFileLists();
									outputSet = false;
								} else {
									// Fewer than two readable images aborts the whole batch, not
									// just this source.
									File[] imageFiles = listImageFiles(file);
									if (imageFiles == null || imageFiles.length < 2) {
										JOptionPane.showMessageDialog(getDialogParent(), "Directory does not contain at least 2 image files: \n"
												+ file.getPath() + "\nAborting batch run.", 
												"Directory empty", JOptionPane.ERROR_MESSAGE);
										batchAborted = true;
										break;
									}
									// Each directory source starts from the properties snapshot
									// taken before the batch, so settings left by an earlier
									// source's tasks do not carry into this one.
									guiProperties = gprops.clone();
									
									// Apply the first task's properties before loading
									BatchTask task = (BatchTask) tasks.elementAt(0);
									GuiProperties nprops = task.getProperties();
									guiProperties.putAll(nprops);
									// Load at full scale unless a user presize scale is selected
									guiProperties.setFloat(PreferenceDefaults.presizeWorkingScaleKey, 1f);
									if (guiProperties.getBoolean(PreferenceDefaults.presizeUserSettingSelectedKey)) {
										float s = guiProperties.getFloat(PreferenceDefaults.presizeUserSettingScaleKey);
										guiProperties.setFloat(PreferenceDefaults.presizeWorkingScaleKey, s);
									}
									sortFiles(imageFiles);
									openProjectFromFiles(imageFiles);	
									if (engine == null) {
										JOptionPane.showMessageDialog(getDialogParent(), "Could not create new project for processing: \n"
												+ file.getPath() + "\nAborting batch run.", 
												"Could not create new project", JOptionPane.ERROR_MESSAGE);
										batchAborted = true;
										break;
									}
									engine.addSourceImages(imageFiles);
									refreshMenuState();
									// Only a project built from loose images needs the item's
									// output mode to save or discard it.
									outputSet = true;
								}
							}
						}
						// A Project or the contents of a directory have been opened
						inner: for (int k = 0; k < tasks.size() && !batchAborted; k++) {
							BatchTask task = (BatchTask) tasks.elementAt(k);
							currentTask = task;
							final int i1 = i;
							final int j1 = j;
							final int k1 = k; 
							ThreadUtil.runOnEventThread(new Runnable() {
								@Override
								public void run() {
									batchModel.selectIndices(i1, j1, k1);
								}
							});
							if (!task.getStatus().getValue()) {
								// Prepare GUI properties for the task
								GuiProperties nprops1 = task.getProperties();
								// Task properties are merged onto the running set and are not
								// reset between tasks, so later tasks see earlier tasks' settings.
								guiProperties.putAll(nprops1);
								// Update selections
								final int sel[][] = new int[1][];
								ThreadUtil.runOnEventThread(new Runnable() {
									@Override
									public void run() {
										sel[0] = fileList.getSelectedIndices();
									}
								});
								Vector<Integer> indices = task.getSelectedInputIndices();
								int sel2[];
								// Indices are counted first and then copied, so that stored
								// indices at or past the list end are dropped. For example, with
								// indices [0, 3, 7] and 5 files, sel2 becomes [0, 3].
								int n = 0;
								if (indices != null) {
									for (Integer ii : indices) {
										if(ii.intValue() < fileListModel.getSize()) {
											n++;
										}
									}
								}
								sel2 = new int[n];
								n = 0;
								if (indices != null) {
									for (Integer ii : indices) {
										if(ii.intValue() < fileListModel.getSize()) {
											sel2[n++] = ii;
										}
									}
								}
								final int sel3[] = sel2;
								Vector<Integer> outputIndices = task.getSelectedOutputIndices();
								int sel4[];
								n = 0;
								if (outputIndices != null) {
									for (Integer ii : outputIndices) {
										if(ii.intValue() < bottomListModel.getSize()) {
											n++;
										}
									}
								}
								sel4 = new int[n];
								n = 0;
								if (outputIndices != null) {
									for (Integer ii : outputIndices) {
										if(ii.intValue() < bottomListModel.getSize()) {
											sel4[n++] = ii;
										}
									}
								}
								final int sel5[] = sel4;
								ThreadUtil.runOnEventThread(new Runnable() {
									@Override
									public void run() {
										// An empty filtered selection leaves the current selection
										// as it is instead of clearing it.
										if(sel3.length>0) fileList.setSelectedIndices(sel3);
										if(sel5.length>0) outputList.setSelectedIndices(sel5);
									}
									});
								int taskType = task.getType();
								if (taskType == BatchTask.STACK_ALL_PMAX) {
									runTaskSelected(TASK_MODE_ONE);
								} else if (taskType == BatchTask.STACK_ALL_DMAP) {
									runTaskSelected(TASK_MODE_TWO);
								}  else if (taskType == BatchTask.STACK_SELECTED_PMAX) {
									alignSelectedPMax();
								}  else if (taskType == BatchTask.STACK_SELECTED_DMAP) {
									alignSelectedDMap();
								}  else if (taskType == BatchTask.ALIGN_ALL) {
									engine.alignAll();
								}  else if (taskType == BatchTask.MAKE_STEREO_PAIRS) {
									shiftSelectedStack();
								}  else if (taskType == BatchTask.MARK_DEMO) {
									setStackingFlag(true);
								}  else if (taskType == BatchTask.RESTORE_PREFERENCES) {
									// Only applied after an aborted run
								}  else {
									System.err.println("Inappropriate task type: "  + taskType);
								}
								
								// Leaving here skips the remaining tasks and the per-task save.
								if (batchAborted) {
									break inner;
								}
								// Restore selections
								if (indices == null) {
									ThreadUtil.runOnEventThread(new Runnable() {
										@Override
										public void run() {
											fileList.setSelectedIndices(sel[0]);
										}
									});
								}
							}
							// This also runs for skipped tasks, so an existing named project is
							// saved after every task position.
							if (engine.isNamed()) {	
								// This is a regular project, save it
								engine.save();
							}
							
						}
						// After an abort, the settings-only tasks are still applied, so the
						// properties they carry take effect.
						if(batchAborted) {
							// Apply the properties of the settings-only tasks
							for (int k = 0; k < tasks.size(); k++) {
								BatchTask task = (BatchTask) tasks.elementAt(k);
								if (task.getType() == BatchTask.RESTORE_PREFERENCES) {
									GuiProperties nprops2 = task.getProperties();
									guiProperties.putAll(nprops2);
								}
							}
						}
						if (outputSet) {
							int outputType = item.getProjectDispositionCode();
							if (outputType == Batch.PROJECT_NOT_SAVED) {
								// With autoDiscard on and autoSave off, the project is neither
								// discarded nor saved here.
								if (autoDiscard && !autoSave) {
									continue outer;
								}
								System.out.println("Discarding current project");
								engine.setNamed(false);
								// Disable engine when done
								engine.discardUnsaved();
								// With engine null, any later current-project entries are skipped.
								engine = null;
								scheduleRefresh();
							} else {
								// The license check comes before both save modes. On failure the
								// whole batch stops and the unsaved project is dropped.
								if (!licenseManager.isActivated()) {
									JOptionPane.showMessageDialog(getDialogParent(), "Trial expired: cannot save projects: "
											+ "\nAborting batch run.", 
											"Cannot save projects with an expired trial", JOptionPane.ERROR_MESSAGE);
									batchAborted = true;
									// Disable engine when done
									engine.setNamed(false);
									engine.discardUnsaved();
									engine = null;
									scheduleRefresh();
									break outer;
								}
								
								if (outputType == Batch.PROJECT_IN_DESIGNATED) {
									System.out.println("Saving project in designated folder");
									// Designated location for saving project
									String designatedPath = item.getProjectsFolder();
									File existingDirectory = new File(currentPath);
									
									// The project folder takes the source folder's name inside the
									// designated folder. For example, source /a/shots with
									// designated /out gives /out/shots.
									File dir = new File(designatedPath, existingDirectory.getName());
									if (dir.exists()) {
										if (sourceConflict == null) {
											sourceConflict = dir.getPath();
										}
										System.out.println("Aborting batch project save due to name conflict: " + sourceConflict);
										// Only the first conflict is reported. This leaves the
										// remaining sources of this item, but later items still
										// run; the abort flag is set only after the loop, from the
										// event thread.
										break outer;
									}
									System.out.println("new project name = " + dir);
									engine.setNamed(false);
									engine.saveAs(dir);
								} else if (outputType == Batch.PROJECT_IN_SOURCE) {
									System.out.println("Saving project in source folder");
									// Save project in the directory from which the source images came.
									File dir = new File(currentPath, "ZSProject");
									System.out.println("new project name = " + dir);
									engine.setNamed(false);
									engine.saveAs(dir);
								}
							}
						}
					}
				}
				endBusy();
				// In autoSave mode no dialogs are shown; any open project is discarded and the
				// program exits.
				if (!autoSave) {
					final String sourceConflict1 = sourceConflict;
					if (sourceConflict != null) {
						ThreadUtil.runOnEventThread(new Runnable() {
							@Override
							public void run() {
								frame.setState(JFrame.NORMAL);
								String s = "Name conflict detected while saving new project." +
								"\n\nFolder already existed: " + sourceConflict1 +
								"\n\nBatch execution will be aborted.";
								JOptionPane.showMessageDialog(getDialogParent(), s, 
										"Save new project, name conflict detected!", JOptionPane.INFORMATION_MESSAGE);
								batchAborted = true;
								refreshMenuState();		
							}
						});
					}
					ThreadUtil.runOnEventThread(new Runnable() {
						@Override
						public void run() {
							frame.setState(JFrame.NORMAL);
							JOptionPane.showMessageDialog(getDialogParent(), "Batch execution is done.", 
									"Batch execution completed", JOptionPane.INFORMATION_MESSAGE);
							refreshMenuState();
						}
					});
				} else {
					if (engine != null) {
						engine.discardUnsaved();
					}
					exitNormally();
				}
				batchMode = false;
				// A project still open keeps the properties its tasks left in place.
				if (engine == null) {
					guiProperties = gprops;
				}
			}


		});
		// Busy state is entered before the worker starts, so the controls are already locked when
		// it runs.
		startBusy(true, false);
		thread.start();
	}
	
	/**
	 * Returns null if the folder cannot be listed; otherwise returns the accepted files, possibly
	 * none, in listing order. The caller sorts them. Hidden files and the "._" and ".DS_" metadata
	 * files that macOS writes beside images are excluded.
	 */
	File[] listImageFiles(File fileOrDir) {
		File[] files = null;
		ExtensionFileFilter filter2 = addInputAction.getFilter();
		Vector files2 = new Vector();
		File files1[] = null;
		try {
			files1 = ZipAwareFileSystemView.getInstance().getFiles(fileOrDir, false);
		} catch (Exception e) {
		}
		if (files1 != null) {
			for (File file : files1) {
				if (filter2.accept(file) && file.canRead() && file.isFile() &&
						!file.isHidden() && !file.getName().startsWith("._") && !file.getName().startsWith(".DS_")) {
					files2.add(file);
				}
			}
			File[] files3 = new File[files2.size()];
			for (int i = 0; i < files3.length; i++) {
				files3[i] = (File) files2.elementAt(i);
			}
			files = files3;
		} 
		return files;
	}

	/**
	 * Source frame on the left half and output frame on the right. For example, a 1200x800 desktop
	 * gives (0,0,600,800) and (600,0,600,800); with an odd width, the last pixel column is left
	 * uncovered.
	 */
	void tileSideBySide() {
		ThreadUtil.runOnEventThread(new Runnable() {
			@Override
			public void run() {
				// Forget the stored layout settings
				guiProperties.remove(PreferenceDefaults.layoutBoundsKey);
				guiProperties.remove(PreferenceDefaults.filesDividerLocationKey);
				guiProperties.remove(PreferenceDefaults.mainDividerLocationKey);
				guiProperties.remove(PreferenceDefaults.outputImageWindowBoundsKey);
				guiProperties.remove(PreferenceDefaults.outputImageWindowMaximizedKey);
				guiProperties.remove(PreferenceDefaults.outputImageWindowImageScaleKey);
				guiProperties.remove(PreferenceDefaults.outputImageWindowImageScaleFitKey);
				guiProperties.remove(PreferenceDefaults.resetScaleForEachProjectKey);
				guiProperties.remove(PreferenceDefaults.retouchingWindowMaximizedKey);
				guiProperties.remove(PreferenceDefaults.sourceImageWindowBoundsKey);
				guiProperties.remove(PreferenceDefaults.sourceImageWindowMaximizedKey);
				guiProperties.remove(PreferenceDefaults.sourceImageWindowImageScaleKey);
				guiProperties.remove(PreferenceDefaults.sourceImageWindowImageScaleFitKey);
				guiProperties.remove(PreferenceDefaults.addBatchFoldersFileChooserSizeKey);
				guiProperties.remove(PreferenceDefaults.batchScriptFileChooserSizeKey);
				guiProperties.remove(PreferenceDefaults.browseWidgetFileChooserSizeKey);
				guiProperties.remove(PreferenceDefaults.openProjectFileChooserSizeKey);
				guiProperties.remove(PreferenceDefaults.preferencesFileChooserSizeKey);
				guiProperties.remove(PreferenceDefaults.saveImageFileChooserSizeKey);
				guiProperties.remove(PreferenceDefaults.saveProjectFileChooserSizeKey);
				guiProperties.remove(PreferenceDefaults.sourceFileChooserSizeKey);
				
				guiProperties.remove(PreferenceDefaults.contrastThresholdDialogSizeKey);
				guiProperties.remove(PreferenceDefaults.stackShotWindowBoundsKey);
				
				// -1 resets the remembered selection and maximize state.
				leftSelection = -1;
				outputMaximizeState = -1;

				int h = desktopPane.getHeight();
				int w = desktopPane.getWidth();

				if (firstCalculatorDialog != null) {
					firstCalculatorDialog.setBounds(0, 0, w/2, h);
					firstCalculatorDialog.setZoom(1d);
					firstCalculatorDialog.resetView();
					try {
						firstCalculatorDialog.setMaximum(false);
						firstCalculatorDialog.setIcon(false);
					} catch (PropertyVetoException e1) {
						e1.printStackTrace();
					}

					firstCalculatorDialog.refreshDisplay();

				}
				if (outputFrame != null) {

					outputFrame.setBounds(w/2, 0, w/2, h);
					outputFrame.setZoom(1d);
					outputFrame.resetView();
					try {
						outputFrame.setMaximum(false);
						outputFrame.setIcon(false);
					} catch (PropertyVetoException e1) {
						e1.printStackTrace();
					}

				}
				if (dialog != null) {
					positionStackShotDialog();
				}
				// Deferred so that the dividers are set after the layout changes above have been
				// processed.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						//Put divider locations where they belong at the very end
						restoreDividerLocations();
						validate();
					}

				});

			}
		});
	}


	transient boolean busy2 = false;

	/**
	 * Must be called on the event thread. It clears fewer stored layout keys than tileSideBySide
	 * and does not de-iconify the frames.
	 */
	void tileStacked() {
		ThreadUtil.assertEdt();
		// Forget the stored layout settings
		guiProperties.remove(PreferenceDefaults.layoutBoundsKey);
		guiProperties.remove(PreferenceDefaults.filesDividerLocationKey);
		guiProperties.remove(PreferenceDefaults.mainDividerLocationKey);
		guiProperties.remove(PreferenceDefaults.outputImageWindowBoundsKey);
		guiProperties.remove(PreferenceDefaults.outputImageWindowMaximizedKey);
		guiProperties.remove(PreferenceDefaults.outputImageWindowImageScaleKey);
		guiProperties.remove(PreferenceDefaults.resetScaleForEachProjectKey);
		guiProperties.remove(PreferenceDefaults.retouchingWindowMaximizedKey);
		guiProperties.remove(PreferenceDefaults.sourceImageWindowBoundsKey);
		guiProperties.remove(PreferenceDefaults.sourceImageWindowMaximizedKey);
		guiProperties.remove(PreferenceDefaults.sourceImageWindowImageScaleKey);
		
		int h = desktopPane.getHeight();
		int w = desktopPane.getWidth();

		if (firstCalculatorDialog != null) {
			// Source frame on the top half and output frame on the bottom half.
			firstCalculatorDialog.setBounds(0, 0, w, h/2);
			firstCalculatorDialog.setZoom(1d);
			firstCalculatorDialog.resetView();
			try {
				firstCalculatorDialog.setMaximum(false);
			} catch (PropertyVetoException e1) {
				e1.printStackTrace();
			}
		}
		if (outputFrame != null) {
			outputFrame.setBounds(0, h/2, w, h/2);
			outputFrame.setZoom(1d);
			outputFrame.resetView();
			try {
				outputFrame.setMaximum(false);
			} catch (PropertyVetoException e1) {
				e1.printStackTrace();
			}
		}
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				//Put divider locations where they belong at the very end
				restoreDividerLocations();
				validate();
			}

		});
	}
	
	/**
	 * Volatile because other threads may read it, while it is cleared on the event dispatch thread
	 * at the end of refreshMenuState.
	 */
	volatile boolean busyPending = false;

	int leftCount, pendingFitCount;
	
	/**
	 * The dirty flag serves as the removal mark. All flags are cleared, then only the selected
	 * items are marked, so removeMarked drops exactly the selection. With nothing selected, the
	 * flags are cleared and nothing is removed.
	 */
	void applyLeftSelection() {
		
		if (!confirmRealignment()) {
			return;
		}
		for (PreviewCache image : engine.getSourceImages()) {
			image.setDirty(false);
		}
		Object list[] = fileList.getSelectedValues();
		if (list != null && list.length > 0) {
			for (Object o : list) {
				if (o instanceof EngineItem) { 
					EngineItem item = (EngineItem) o;
					item.getEngine().setDirty(true);
				}
			}
			engine.removeMarked();
		}
	}

	/**
	 * Every selected output entry must be a ProjectItem.
	 */
	void applyRightSelection() {
		Object list[] = outputList.getSelectedValues();
		if (list != null && list.length > 0) {
			final Object list2[] = list;
			for (Object object : list2) {
				ProjectItem item = (ProjectItem) object;
				StackResult output = item.getProject();
				engine.removeOutput(output);
			}
		}
	}


	static JDialog helpDialog;

	/**
	 * Sets the static portable flag, which is shared by all frames.
	 */
	public static void setQuietMode(boolean b) {
		portable = b;
	}
	




    void processCommandLineArgs() {
        ExtensionFileFilter imgFilter = this.addInputAction.getFilter();
        ProjectFileFilter zsjFileFilter = new ProjectFileFilter();
        Vector<File> files = new Vector<File>();
        for (int i = 0; i < this.commandLineArgs.length; i++) {
            String arg = this.commandLineArgs[i];
            // Everything after -stopArgs is ignored, including file names. staticLoadGUIProperties
            // stops at the same marker.
            if (arg.equals("-stopArgs")) {
                break;   // Stop processing command line arguments
            }
            else if (arg.equals("-batchScript")) {
                // Advances past the file name so it is not also treated as an input file.
                if (++i >= this.commandLineArgs.length) {
                    System.err.println("Error: -batchScript specified but no filename");
                }
                else {
                    loadBatchScript(this.commandLineArgs[i], true);
                    batchScriptRunning = true;
                }
            }
            else if (arg.equals("-exitOnBatchScriptCompletion")) {
                autoSave = true;
            }
            else if (arg.equals("-leaveLastBatchProjectOpen")) {
                autoDiscard = true;
            }
            else if (arg.equals("-suppressSaveProperties")) {
                portable = true;
            }
            else if (arg.equals("-testlaunch")) {
            }
            else if (arg.equals("-autosafe")) {
            }
            else if (arg.equals("-safe")) {
            }
            else if (arg.equals("-runMinimized")) {
            }
            else if (arg.equals("-noSplashScreen")) {
            }
            else if (arg.equals("-wasRestarted")) {
            }
            else if (arg.startsWith("-cfg:")) {
            }
            else if (arg.equals("-lrplugin")) {
                if (!getAppContext().isFeatureEnabled(SettingKeys.adobeLightroomPlugin)) {
                    String msg = "Trial of Pro-only feature has expired: Depthwise Studio plugin for Adobe Lightroom.";
                    JOptionPane.showMessageDialog(getDialogParent(), msg, "Trial of Pro-only feature has expired.", JOptionPane.ERROR_MESSAGE);
                    System.out.println("Exiting due to expired trial of Adobe Lightroom plugin feature.");
                    // The loop continues after queueExit; closeOnFinish and the trial record are
                    // still set below.
                    queueExit();
                }
                closeOnFinish = true;
                getAppContext().storeTrialInfo(SettingKeys.adobeLightroomPlugin);
            }
            else if (arg.startsWith("-sourcePath=")) {
                lastError = arg.substring("-sourcePath=".length());
            }
            else if (arg.equals("-showProgressWhenMinimized=false")) {
            }
            else if (arg.equals("-showProgressWhenMinimized=true")) {
            }
            else if (arg.equals("-showProgressPercentage")) {
                customLocation = true;
            }
            else if (arg.startsWith("-progressWindowText=")) {
            }
            else if (arg.startsWith("-XX")) {
            }
            else {
                File f = ZipAwareFileSystemView.getInstance().createFileObject(arg);
                // A file accepted by the project filter opens the directory that contains it, not
                // the file itself.
                if (zsjFileFilter.accept(f) && !f.isDirectory()) {
                    File dir = f.getParentFile();
                    System.out.println("opening project " + dir);
                    if (this.loadProject(dir)) {
                        this.checkMissingImages();
                        refreshFileLists();
                    }
                }
                else if (imgFilter.accept(f) && f.canRead() || ZipAwareFileSystemView.getInstance().isTraversable(f)) {
                    System.out.println("accepting file " + f);
                    files.add(f);
                }
                else {
                    String msg = "<html>Not accepting this command line argument: \"" + arg + "\"<br>";
                    msg += "&nbsp;&nbsp;Is it a project? zsjFileFilter.accept(f) = " + zsjFileFilter.accept(f) + "<br>";
                    msg += "&nbsp;&nbsp;Is it a directory? f.isDirectory() = " + f.isDirectory() + "<br>";
                    msg += "&nbsp;&nbsp;Is it an acceptable image file? imgFilter.accept(f) = " + imgFilter.accept(f) + "<br>";
                    msg += "&nbsp;&nbsp;Can it be read at all? f.canRead() = " + f.canRead() + "<br>";
                    msg += "&nbsp;&nbsp;Is it maybe a zip directory? ZipFileSystemView.getFileSystemView().isTraversable(f) = " +
                        ZipAwareFileSystemView.getInstance().isTraversable(f) + "<br>";                        
                    msg += "</html>";
                    JOptionPane.showMessageDialog(frame, msg, "Command-line argument ignored", JOptionPane.ERROR_MESSAGE);
                    // The console copy turns line breaks and non-breaking spaces into plain text.
                    // The html tags stay.
                    String msgConsole = msg.replaceAll("<br>", "\n").replaceAll("&nbsp;", " ");
                    System.out.println("Error in processing command line arguments: " + msgConsole);
                }
            }
        } // for each command-line argument
        // Image files from all arguments are added in one call, after any projects named earlier
        // have been loaded.
        if (files.size() > 0) {
            this.addSelectedFiles(files);
        }
    }

    public void releaseResources() {
        // Re-reads the cache, undo and thread-count preferences so changes saved in the dialog
        // take effect.
        this.applyEngineSettings();
        if (this.retouchSession != null) {
            this.retouchSession.setUndoRecording(this.guiProperties.getBoolean(PreferenceDefaults.retouchingUndoEnabledKey));
        }
        if (this.engine != null) {
            this.engine.flush();
        }
        ParallelRunner.setThreadCountFromPreferences();
        this.refreshMenuState();
    }

    void applyEngineSettings() {
        PreviewCache.setRegisteredCacheEnabled(this.guiProperties.getBoolean(PreferenceDefaults.alignedInputImagesCacheKey));
        PreviewCache.setUnalignedCacheEnabled(this.guiProperties.getBoolean(PreferenceDefaults.unalignedInputImagesCacheKey));
    }

    void ensureApController() {
        if (this.processor == null) {
            this.processor = new PreferencesDialog(this);
        }
    }

    public boolean runApTask() {
        this.ensureApController();
        this.processor.initPreferences();
        // Focus is restored in a later event, after the current event handling finishes.
        SwingUtilities.invokeLater(new Runnable(){
            @Override
            public void run() {
                MainFrame.this.refreshMenuState();
            }
        });
        return this.processor.isSaved();
    }

    public void deiconify() {
        int frameState = this.frame.getExtendedState();
        if ((frameState & 1) != 0) {
            // Bit 1 is Frame.ICONIFIED. Masking with -2 (~1) clears only that bit, so a maximized
            // state survives the restore.
            this.frame.setExtendedState(frameState & -2);
        }
    }

    boolean errorDialogShowing = false;

    void showInternalErrorIfNeeded() {
        // Only warns when the console log window is not already in view, that is, when it is
        // absent, hidden or iconified.
        if (this.guiReady && (this.mConsoleLogsFrame == null || !this.mConsoleLogsFrame.isVisible() || this.mConsoleLogsFrame.isIcon())) {
            this.showConsoleLogs();
            SwingUtilities.invokeLater(new Runnable(){
                @Override
                public void run() {
                    // The dialog is modal and the flag stays set while it is open. Errors reported
                    // in the meantime therefore never stack a second dialog.
                    if (!MainFrame.this.errorDialogShowing) {
                        MainFrame.this.errorDialogShowing = true;
                        // State 1 is Frame.ICONIFIED and 0 is Frame.NORMAL. The frame is restored
                        // so the modal dialog is visible.
                        if (MainFrame.this.frame.getState() == 1) {
                            MainFrame.this.frame.setState(0);
                        }
                        String msg = "Uh-oh -- something went wrong and caused an internal error message!\nCheck the console log for red highlights.  (Options > View Console Log to review the whole log.)";
                        JOptionPane.showMessageDialog(MainFrame.this.frame, msg, "Internal Error Detected", 0);
                        MainFrame.this.errorDialogShowing = false;
                    }
                }
            });
        }
    }

    public static void updateLicense() {
        // Requires licenseManager and instance to be set before use.
        licenseManager.initLicensing();
        MainFrame.instance.updateTitle();
        if (MainFrame.instance.firstCalculatorDialog != null) {
            MainFrame.instance.firstCalculatorDialog.refreshDisplay();
        }
        if (MainFrame.instance.outputFrame != null) {
            MainFrame.instance.outputFrame.refreshDisplay();
        }
        PreferenceDefaults.applyDefaults();
        MainFrame.instance.refreshMenuState();
    }

    boolean busy = false;

    void updateTitle() {
        this.statusText = VersionInfo.getVersionLabel();
        if (this.customTitle != null) {
            this.statusText += this.customTitle;
        }
        if (this.engine != null) {
            // With a project open, the path replaces the version label and any custom suffix.
            this.statusText = MainFrame.shortenPath(this.engine.getProjectDir());
        }
        String activeLicenseDesc = licenseManager.getActiveLicense().getLicenseType();
        this.setTitle("Depthwise Studio -- " + activeLicenseDesc + " -- " + this.statusText);
        // The icon is loaded only on the first call.
        if (!this.busy) {
            URL iconURL = MainFrame.class.getResource("icons/32x32.gif");
            this.setIconImage(Toolkit.getDefaultToolkit().getImage(iconURL));
            this.busy = true;
        }
    }

    static int maxTitlePathLength = 50;

    public static String shortenPath(File f) {
        String path = "";
        if (f != null) {
            path = f.getPath();
            if (path.length() > maxTitlePathLength) {
                String name = f.getName();
                String parent = f.getParent();
                path = name;
                if (parent != null) {
                    int maxParentLength = 40;
                    // Keeps at most 40 characters of the parent, always drops at least its last 3,
                    // and then appends "...", the separator and the full name. A 55-character
                    // parent with name "stack1" becomes 40 + 4 + 6 = 50 characters. A long name
                    // can still push the result past maxTitlePathLength.
                    path = parent.substring(0, Math.max(0, Math.min(maxParentLength, parent.length() - 3))) + "..." + File.separator + name;
                }
            }
        }
        return path;
    }

    public static GuiProperties loadGUIProperties() {
        GuiProperties p = new GuiProperties();
        try (FileInputStream fis = new FileInputStream(MainFrame.getGUIPropertiesFile())) {
            p.load(fis);
        }
        catch (FileNotFoundException fileNotFoundException) {
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return p;
    }

    static GuiProperties cachedGUIProperties = null;

    public static GuiProperties staticLoadGUIProperties() {
        PreferenceDefaults.applyDefaults();
        // Built once. Later calls return the same object and ignore the file and launch arguments,
        // although applyDefaults still runs on every call.
        if (cachedGUIProperties == null) {
            cachedGUIProperties = new GuiProperties(PreferenceDefaults.getProperties());
            try (FileInputStream fis = new FileInputStream(MainFrame.getGUIPropertiesFile())) {
                cachedGUIProperties.load(fis);
            }
            catch (FileNotFoundException fileNotFoundException) {
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            cachedGUIProperties.remove(PreferenceDefaults.skewSequenceSelectedKey);
            cachedGUIProperties.remove("ScreenLayout.UseStandardFileChooser");
            sanitizeGUIProperties(cachedGUIProperties);
            Iterator iter = cachedGUIProperties.keySet().iterator();
            while (iter.hasNext()) {
                Object nextKey = iter.next();
                String currentKey = (String)nextKey;
                // remove illegal keys
                if (!currentKey.matches("[\\w\\.]+")) {
                    System.err.println("Illegal property name in zerenstk.cfg file: \"" + currentKey + "\"");
                    iter.remove();
                    continue;
                }
                // remove blank or non-String keys
                Object value = cachedGUIProperties.get(nextKey);
                // Keeps an entry only if its value is a String with at least one non-whitespace
                // character. Values such as "", "   " or non-String values are removed.
                if ((value != null && value instanceof String && !((String)value).matches("[\\s]*"))) continue;
                System.out.println("Blank or non-string value in zerenstk.cfg file: " + currentKey + " = \"" + value + "\"");
                iter.remove();
            } // end  -->  while (iter.hasNext())
            // Runs after the sanitizing pass, so -cfg overrides bypass the key and blank-value
            // checks. "-cfg:Foo.Bar=12" puts Foo.Bar = "12". Index 5 is just past "-cfg:". An
            // argument without "=" is skipped.
            for (int i = 0; i < MainFrame.launchArgs.length; ++i) {
                String currentArg = MainFrame.launchArgs[i];
                if (currentArg.equals("-stopArgs")) {
                    break;  // stop processing command line arguments here
                }
                if (!currentArg.startsWith("-cfg:")) continue;
                int sep = currentArg.indexOf("=");
                if (sep <= 0) continue;
                String name = currentArg.substring(5, sep);
                String value = currentArg.substring(sep + 1, currentArg.length());
                System.out.println("Processing " + currentArg);
                if (name == null || value == null) continue;
                cachedGUIProperties.put(name, value);
            }
        }
        return cachedGUIProperties;
    }

    static void sanitizeGUIProperties(final GuiProperties p) {
        // The stored hi-DPI pixel factor survives only while the force flag is true. Otherwise
        // both entries are dropped.
        if (!p.getBoolean(PreferenceDefaults.forceHiDpiPixelFactorKey)) {
            p.remove(PreferenceDefaults.forceHiDpiPixelFactorKey);
            p.remove(PreferenceDefaults.hiDpiPixelFactorKey);
        }
    }

    public GuiProperties getGUIProperties() {
        return this.guiProperties;
    }

    public GuiProperties getCurrentGUIProperties() {
        GuiProperties props = this.guiProperties;
        if (this.engine != null) {
            // While a project is open, the project's effective preferences replace the GUI-level
            // ones.
            props = Project.getEffectivePreferences();
        }
        return props;
    }

    public PreferencesDialog getApController() {
        this.ensureApController();
        return this.processor;
    }

    private void setupLayout() {
        // Zero minimum sizes let the split panes shrink these components completely.
        this.inputFilesLabel.setMinimumSize(new Dimension(0, this.inputFilesLabel.getHeight()));
        this.showAdjustedCheckBox.setMinimumSize(new Dimension(0, this.showAdjustedCheckBox.getHeight()));
        this.topPanel.setMinimumSize(new Dimension(0, 0));
        this.bottomLabel.setMinimumSize(new Dimension(0, 0));
        this.restoreDividerLocations();
        String dir = this.guiProperties.getProperty(PreferenceDefaults.sourceFileChooserLastDirectoryKey);
        if (dir != null) {
            this.addInputAction.getChooser().setSelectedFile(this.fileSystemView.createFileObject(dir));
        }
        this.createSourceImagePanel();
        this.ensureOutputFrame();
        this.displayController = new FrameLayoutSynchronizer(this.desktopPane, this.firstCalculatorDialog, this.outputFrame);
        LoggingDialog.getInstance().setFontSize(this.getMenuFontSize());
    }

    public int getMenuFontSize() {
        // The size comes from the add-input item, while the printed font belongs to the file menu.
        int fontSize = this.addInputItem.getFont().getSize();
        System.out.println("jMenuFile.getFont() =" + this.fileMenu.getFont());
        return fontSize;
    }

    public int getTopLabelHeight() {
        return this.inputFilesLabel.getHeight();
    }

    public static Color getBackgroundColor() {
        return backgroundColor;
    }
    long progressStartTime;
    int progressMax;
    int progressValue;
    boolean showTimeRemaining;

    public static Color getPanelColor() {
        return darkBackground;
    }

    private void restoreDividerLocations() {
        String pos = this.guiProperties.getProperty(PreferenceDefaults.filesDividerLocationKey);
        if (pos == null) {
            this.fileListSplitter.setDividerLocation(0.7);
        } else {
            // Stored positions pass through DisplayScale.toLogical before use. Without a stored
            // value, the file list gets 70% of the splitter.
            int dividerLocation = DisplayScale.toLogical(Integer.parseInt(pos));
            this.fileListSplitter.setDividerLocation(dividerLocation);
        }
        pos = this.guiProperties.getProperty(PreferenceDefaults.mainDividerLocationKey);
        if (pos == null) {
            Dimension leftSize = this.mainPanel.getPreferredSize();
            System.out.println("Preferred size of left panel = " + leftSize);
            Dimension rightSize = this.desktopPane.getPreferredSize();
            System.out.println("Preferred size of right panel = " + rightSize);
            this.horizontalSplitPane.resetToPreferredSizes();
            // Validates first so the widths read below reflect the reset preferred sizes.
            this.frame.validate();
            int leftWidth = this.mainPanel.getWidth();
            int leftPreferredWidth = (int)leftSize.getWidth();
            int rightWidth = this.desktopPane.getWidth();
            int rightPreferredWidth = (int)rightSize.getWidth();
            System.out.println("after resetToPreferredSizes(), leftWidth = " + leftWidth + ", rightWidth = " + rightWidth);
            if (leftWidth < leftPreferredWidth || rightWidth < rightPreferredWidth) {
                // The left share of the total preferred width. With 300 and 900 the divider goes
                // to a quarter of the pane.
                double leftFraction = (double)leftPreferredWidth / (double)(leftPreferredWidth + rightPreferredWidth);
                this.horizontalSplitPane.setDividerLocation(leftFraction);
                System.out.println("horizontal divider location reset to " + leftFraction);
            }
        } else {
            int dividerLocation = DisplayScale.toLogical(Integer.parseInt(pos));
            this.horizontalSplitPane.setDividerLocation(dividerLocation);
        }
    }

    @Override
    public void setProgressMax(final int max) {
        // The estimate's clock restarts every time a new maximum is set.
        this.progressStartTime = System.currentTimeMillis();
        this.progressMax = max;
        this.showTimeRemaining = this.guiProperties.getBoolean(PreferenceDefaults.progressWindowShowEstimatedTimeKey);
        ThreadUtil.invokeLater(new Runnable(){

            @Override
            public void run() {
                MainFrame.this.progressBar.setMaximum(max);
                MainFrame.this.logProgressEvent("Max=" + max);
            }
        });
    }

    @Override
    public void setIndeterminate(final boolean indeterminate) {
        ThreadUtil.invokeLater(new Runnable(){

            @Override
            public void run() {
                MainFrame.this.progressBar.setIndeterminate(indeterminate);
                MainFrame.this.progressBar.setStringPainted(false);
                MainFrame.this.setComponentsEnabled(false);
                MainFrame.this.logProgressEvent("Indeterminate");
            }
        });
    }

    @Override
    public void addElapsedTime(final long elapsed) {
        ThreadUtil.invokeLater(new Runnable(){

            @Override
            public void run() {
                // Moving the start time forward by the given amount makes the estimate count that
                // much less elapsed time. It runs on the event thread, after any updates queued
                // before it.
                MainFrame.this.progressStartTime += elapsed;
            }
        });
    }

    @Override
    public void setShowTimeRemaining(boolean show) {
        this.showTimeRemaining = show;
        // Redraws the current value so the changed display mode shows immediately.
        this.setProgressValue(this.progressValue);
        this.repaintProgressBar();
    }

    private void repaintProgressBar() {
        ThreadUtil.invokeLater(new Runnable(){

            @Override
            public void run() {
                // Paints on the event thread at once, so the new text appears without waiting for
                // the repaint queue.
                MainFrame.this.progressBar.paintImmediately(MainFrame.this.progressBar.getVisibleRect());
            }
        });
    }

    @Override
    public boolean isShowTimeRemaining() {
        return this.showTimeRemaining;
    }

    @Override
    public void setProgressValue(final int value) {
        // Stored on the caller's thread right away, so setShowTimeRemaining can redraw with the
        // latest value before the queued update runs.
        this.progressValue = value;
        ThreadUtil.invokeLater(new Runnable(){

            @Override
            public void run() {
                long elapsedTimeMilli = System.currentTimeMillis() - MainFrame.this.progressStartTime;
                float secondsRemaining = 0.0f;
                if (value > 0) {
                    // Estimates the remaining time by assuming the remaining steps take as long
                    // per step as the ones done so far: elapsed × (max − value) / value. For
                    // example, 30 s elapsed at 25 of 100 gives 30 × 75 / 25 = 90 s. While value is
                    // 0 the estimate stays 0, which avoids dividing by zero.
                    secondsRemaining = (float)elapsedTimeMilli / 1000.0f * ((float)(MainFrame.this.progressMax - value) / (float)value);
                }
                MainFrame.this.progressBar.setValue(value);
                if (MainFrame.customLocation) {
                    // Integer percentage of the bar's own maximum: 37 of 200 gives 18%. This mode,
                    // switched on by -showProgressPercentage, takes precedence over the
                    // time-remaining text.
                    String text = Integer.toString(MainFrame.this.progressBar.getValue() * 100 / MainFrame.this.progressBar.getMaximum()) + "%";
                    MainFrame.this.progressBar.setString(text);
                    MainFrame.this.progressBar.setStringPainted(true);
                } else if (MainFrame.this.showTimeRemaining) {
                    // Estimates above 120 seconds are shown in whole minutes, truncated, so 150 s
                    // reads "2 minutes remaining". Anything up to 120 s is shown in truncated
                    // seconds.
                    String text = secondsRemaining > 120.0f ? Integer.toString((int)(secondsRemaining / 60.0f)) + " minutes remaining" : Integer.toString((int)secondsRemaining) + " seconds remaining";
                    MainFrame.this.progressBar.setString(text);
                    MainFrame.this.progressBar.setStringPainted(true);
                } else {
                    MainFrame.this.progressBar.setStringPainted(false);
                }
                MainFrame.this.logProgressEvent("Current=" + value);
            }
        });
    }

	// Progress states passed to logProgressEvent
	static String showMarker = "Show";
    static String doneMarker = "Done";

    void logProgressEvent(String eventMessage) {
        if (debugMode) {
            boolean showMessage = true;
            // Compared by identity, so only the showMarker and doneMarker constants themselves are
            // filtered. An equal string built elsewhere is always printed.
            if (eventMessage == showMarker && this.progressPanel.isVisible()) {
                showMessage = false;
            }
            if (eventMessage == doneMarker && !this.progressPanel.isVisible()) {
                showMessage = false;
            }
            if (showMessage) {
                System.out.println("SHOWPROGRESS: " + eventMessage);
            }
        }
    }

    Vector<Component> disableableComponents = new Vector<Component>();

    public void addDisableableComponent(Component component) {
        this.disableableComponents.add(component);
    }

    public void removeDisableableComponent(Component component) {
        this.disableableComponents.remove(component);
    }

    void setComponentsEnabled(boolean enabled) {
        for (Component component : this.disableableComponents) {
            component.setEnabled(enabled);
        }
    }

    public boolean hasActiveProject() {
        return this.retouchSession != null;
    }

    String customTitle = null;

    public void setTitleSuffix(String appName) {
        this.customTitle = appName;
        this.updateTitle();
    }

    public void addShutdownListener(Callback r) {
        // The same listener is registered at most once.
        if (!this.recentFiles.contains(r)) {
            this.recentFiles.add(r);
        }
    }

    public void removeShutdownListener(Callback r) {
        this.recentFiles.remove(r);
    }

    public void notifyShutdownListeners() {
        // Both flags must be true. Aborting is set before any listener runs.
        if (this.busyFlag2 & this.exitAllowed) {
            Project.setAborting(true);
            this.batchAborted = true;
            // Iterates over a copy, so a listener may remove itself during execute() without a
            // ConcurrentModificationException.
            for (Callback r : (Vector<Callback>)this.recentFiles.clone()) {
                r.execute();
            }
        }
    }

    public void setStartupFlag(boolean v) {
        this.alignDirty = v;
    }

    void createSourceImagePanel() {
        BufferedImage image;
        int initialW;
        int initialH;
        // Must run on the event dispatch thread.
        ThreadUtil.assertEdt();
        if (this.firstCalculatorDialog == null) {
            initialH = this.desktopPane.getHeight();
            initialW = this.desktopPane.getWidth();
            // Type 1 is TYPE_INT_RGB. A 1×1 image stands in until a real image is shown.
            image = new BufferedImage(1, 1, 1);
            this.firstCalculatorDialog = new ScrolledImageFrame(this.frame, "<none>", image);
            this.firstCalculatorDialog.setName("MainFrame Source Image ScrolledFrameShowingImage");
            this.firstCalculatorDialog.setScrollable(true);
            // Defaults to the left half of the desktop at full height. Stored bounds, if any,
            // replace this.
            this.firstCalculatorDialog.setBounds(0, 0, initialW / 2, initialH);
            this.desktopPane.add(this.firstCalculatorDialog);
            String bounds = this.guiProperties.getProperty(PreferenceDefaults.sourceImageWindowBoundsKey);
            if (bounds != null) {
                this.firstCalculatorDialog.setBounds(DisplayScale.toLogicalRect(TextUtils.parseRectangle(bounds)));
            }
            this.leftSelection = -1;
            if (this.guiProperties.getBoolean(PreferenceDefaults.sourceImageWindowMaximizedKey)) {
                this.leftSelection = 1;
            }
            double scale = 0.0;
            String scaleInfo = this.guiProperties.getProperty(PreferenceDefaults.sourceImageWindowImageScaleKey);
            if (scaleInfo != null) {
                scale = Double.parseDouble(scaleInfo);
                this.firstCalculatorDialog.setZoom(scale);
            }
            // Fit-to-window is applied after any stored scale, so it wins when both are set.
            if (this.guiProperties.getProperty(PreferenceDefaults.sourceImageWindowImageScaleFitKey) != null && this.guiProperties.getBoolean(PreferenceDefaults.sourceImageWindowImageScaleFitKey)) {
                this.firstCalculatorDialog.fitToWindow();
            }
            ToolManager toolManager = new ToolManager();
            ToolListener defaultHandler = new NullToolListener(){

                @Override
                public void onPressed(ToolEvent event) {
                    frame.onItemEventEnable(event);
                }

                @Override
                public void onReleased(ToolEvent event) {
                    frame.onItemEventDisable(event);
                }

                @Override
                public void onMoved1D(ToolEvent event) {
                    frame.onItemEventMoveSelection(event);
                }

                @Override
                public int getCursorFlags(ToolEvent event) {
                    return frame.getNavigationState(event);
                }
            };
            toolManager.addListener(defaultHandler, false);
            this.firstCalculatorDialog.setToolManager(toolManager);
            // Created hidden. DisplayController receives it in setupLayout.
            this.firstCalculatorDialog.setVisible(false);
        }
    }



    // Variables

    MainFrame mFrame = this;
    JLabel mStatusMessage;
    // Popup menu
    JPopupMenu mSourcePopupMenu;
    // Panel holding many of the fields
    JPanel mParametersPanel;
    JMenuItem editItem;
    LicensedMenuItem alignAllMenuItem;
    LicensedMenuItem stackAllMenuItem;
    JMenuItem stopMenuItem;
    JMenuItem showOutputItem;
    JMenuItem saveOutputItem;
    JMenuItem consoleLogsItem;
    int mLastSelectedIndex;
    // Pending maximize state of the source image frame (0 = none, >0 maximize, <0 restore)
    int mLastSourceMaximum;
    // Pending maximize state of the output image frame (0 = none, >0 maximize, <0 restore)
    int mLastMaximum;
    boolean mLastBusyWasPr;
    boolean mForceOutputOnce;
    boolean mInitialized;

    volatile boolean mShuttingDown = false;
    // Current processing step
    int mCurrentState;

    static int STATE_IDLE = 0;
    static int STATE_WAITING = 1;
    static int STATE_STARTING = 2;

    /**
     * Shows the selected source image in the source frame. The work runs through
     * ThreadUtil.invokeLater, or is deferred while busy unless force is set.
     */
    void showSelectedItem(ListSelectionEvent ae, boolean force) {
        Runnable waitTask = new Runnable() {
            @Override
            public void run() {
                fileList.paintImmediately(fileList.getVisibleRect());

                Object item = fileList.getSelectedValue();

                mLastSelectedIndex = fileList.getSelectedIndex();

                if (item instanceof EngineItem) {
                    EngineItem engineItem = (EngineItem) item;

                    if (engineItem != null) {
                        // With a retouch session active, a settled selection (a null event counts
                        // as settled) and no pending alignment change, the session is rescheduled
                        // and no preview is loaded. The output selection is cleared so the source
                        // image takes the display.
                        if ((retouchSession != null) && ((ae == null) || (!ae.getValueIsAdjusting())) && (!alignDirty)) {
                            outputList.clearSelection();
                            retouchSession.loadSourceSelection();
                        } else {
                            if (retouchSession != null) {
                                // The session is suspended while the preview is loaded and resumed
                                // at the end of this branch.
                                retouchSession.suspend();
                            }

                            PreviewCache cache = engineItem.getEngine();
                            currentFilePath = cache.getSourceName();

                            RegistrationParameters rp = cache.getRegistration();

                            BufferedImage image = null;

                            showAdjustedCheckBox.setEnabled(rp != null);

                            // Nullify the image
                            if (firstCalculatorDialog != null) {
                                firstCalculatorDialog.clearImage();
                            }

                            try {
                                // Show the registered image only if there is a registration and it is asked for.
                                if ((rp != null) && (showAdjustedCheckBox.isSelected())) {
                                    image = cache.getRegisteredPreviewImage();
                                } else {
                                    image = cache.getUnregisteredPreviewImage();
                                }
                            } catch (StackerException ie) {
                                showImageError(cache.getSource().getName(), ie);
                                if (retouchSession != null) {
                                    retouchSession.resume();
                                }
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The preview image is already held in a local variable, so the cache
                            // can be released before display.
                            cache.discardCache();

                            createSourceImagePanel();

                            firstCalculatorDialog.setVisible(true);

                            // A pending maximize or restore request is applied once to the new
                            // frame, then cleared to 0 so later selections keep whatever state the
                            // user set.
                            if (mLastSourceMaximum != 0) {
                                try {
                                    firstCalculatorDialog.setMaximum(mLastSourceMaximum > 0);
                                } catch (PropertyVetoException e) {
                                    e.printStackTrace();
                                }
                                mLastSourceMaximum = 0;
                            }
                            if (!busyFlag2) {
                            }

                            firstCalculatorDialog.setImage(engineItem.getEngine().getSource().getPath(), image);

                            // Zoom to fit happens only once after the flag is set, then the user's
                            // zoom is left alone.
                            if (mLastBusyWasPr) {
                                firstCalculatorDialog.fitToWindow();
                                mLastBusyWasPr = false;
                            }

                            // These paint now rather than through the repaint queue, so the new
                            // image shows even if the event thread stays busy afterwards.
                            firstCalculatorDialog.paintImmediately(firstCalculatorDialog.getVisibleRect());
                            fileList.paintImmediately(fileList.getVisibleRect());
                            if (retouchSession != null) {
                                retouchSession.resume();
                            }
                        }
                        refreshMenuState();
                    }
                }
            }
        };
        // While busy, the request is parked in pendingTask (run by endBusy) instead of run, and a later request
        // replaces an earlier one, so only the latest selection is kept. A forced call always
        // runs.
        if (busyFlag2 && !force) {

            pendingTask = waitTask;

        } else {
            ThreadUtil.invokeLater(waitTask);
        }
    }

    /**
     * Called when a tool becomes active.
     */
    public void onItemEventEnable(ToolEvent fe) {
        // Only in selector mode, and only with a source image selected.
        if ((fe.getSubtype() == ToolManager.DEPTH_SELECTOR_TOOL) && (mFrame.fileList.getSelectedIndex() >= 0)) {
            setStartupFlag(true);
        }
    }

    /**
     * Called when a tool has become non-active.
     */
    public void onItemEventDisable(ToolEvent fe) {
        clearAlignDirty();
        if (fe.getSubtype() == ToolManager.DEPTH_SELECTOR_TOOL) {
            setStartupFlag(false);
        }
    }

    /**
     * Moves the source list selection by the event's step, clamped to the list bounds.
     */
    public void onItemEventMoveSelection(ToolEvent fe) {
        if (fe.getSubtype() == ToolManager.DEPTH_SELECTOR_TOOL) {
            int moveBy = fe.getDelta();
            int newIdx = mFrame.fileList.getSelectedIndex() + moveBy;
            // Clamped to the list bounds. With 10 images, index 8 plus a step of 5 gives 9, and
            // index 3 minus 5 gives 0. On an empty list newIdx ends at -1.
            if (newIdx < 0) {
                newIdx = 0;
            }
            int imagesAvailable = mFrame.fileList.getModel().getSize();
            if (newIdx >= imagesAvailable) {
                newIdx = imagesAvailable - 1;
            }
            // Clearing the output selection lets the source image take the display while a retouch
            // session is active.
            if (retouchSession != null) {
                outputList.clearSelection();
            }
            fileList.setSelectedIndex(newIdx);
            fileList.ensureIndexIsVisible(newIdx);
        }
    }

    /**
     * Returns the state of the navigate previous (1) and next (2) arrows: 0, 1, 2 or 3.
     */
    public int getNavigationState(ToolEvent fe) {
        // Bit flags: 1 means a previous image exists and 2 means a next one exists. With three
        // images, selecting the first gives 2, the middle gives 3 and the last gives 1. A single
        // image gives 0. Outside selector mode the result is always 0.
        int newVal = 0;
        if (fe.getSubtype() == ToolManager.DEPTH_SELECTOR_TOOL) {
            int selectedIndex = mFrame.fileList.getSelectedIndex();
            int imagesAvailable = mFrame.fileList.getModel().getSize();
            if (selectedIndex > 0) {
                newVal++;
            }
            if (selectedIndex < imagesAvailable - 1) {
                newVal += 2;
            }
        }
        return newVal;
    }

    @Override
    public void onEngineStateChanged(PreviewCache cache) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                int len = fileListModel.getSize();
                for (int i = 0; i < len; i++) {
                    EngineItem ei = (EngineItem) fileListModel.getElementAt(i);
                    // Items are matched by identity against the engine whose state changed. The
                    // loop does not stop at the first match.
                    if (cache == ei.getEngine()) {
                        if (fileList.getSelectedValue() == ei) {
                            showSelectedItem((ListSelectionEvent) null, true);
                        } else {
                            // Selecting the value also scrolls it into view. The show is forced so
                            // it runs even while busy.
                            fileList.setSelectedValue(ei, true);
                            showSelectedItem((ListSelectionEvent) null, true);
                        }
                    }
                }
            }
        };
        // SwingUtilities.invokeAndWait throws an Error when called on the event thread, so on that
        // thread the task runs directly. From other threads the caller blocks until the list has
        // been updated.
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(task);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    long lastBusyTime = 0;
    String currentOutputFile;

    boolean isRefreshAllowed() {
        boolean newVal = true;

        if (getAppContext().isFeatureEnabled(SettingKeys.intermediateOutputInterval) && getGUIProperties().getBoolean(PreferenceDefaults.selectIntermediateOutputRestrictionKey)) {
            float seconds = getGUIProperties().getFloat(PreferenceDefaults.showIntermediateOutputIntervalKey);
            long newBusyTime = System.currentTimeMillis();

            // Throttles intermediate output. With an interval of 2.5, any update within 2500 ms of
            // the last shown one is dropped. The timestamp advances only when an update is let
            // through. With the feature or the preference off, every update is shown.
            if (newBusyTime < lastBusyTime + (long) (seconds * 1000)) {
                newVal = false;
            } else {
                lastBusyTime = newBusyTime;
            }
        }

        return newVal;
    }

    @Override
    public void onProgressUpdate(PMaxStacker engine) {
        if (isRefreshAllowed()) {
            showInProgressOutput(engine.toCanvas());
        }
    }

    @Override
    public void onOutputUpdate(Canvas canvas) {
        if (isRefreshAllowed()) {
            showInProgressOutput(canvas);
        }
    }

    public void showInProgressOutput(final Canvas canvas) {
        try {
            // The calling thread blocks until the frame has been rendered and shown. This must not
            // be called on the event thread: invokeAndWait throws an Error there, and that Error
            // is not caught below.
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    BufferedImage image;
                    image = canvas.toBufferedImage(0, 0, true);
                    setOutputImageDisplay(image, "Current Output (In Progress)");
                }
            });
        } catch (InterruptedException e) {

            e.printStackTrace();
        } catch (InvocationTargetException e) {

            e.printStackTrace();
        }
    }

    boolean dirty = false;

    /**
     * showCurrentlySelectedOutputImage shows the item which is currently selected in the output list. Requests made
     * while a display is in progress are coalesced into one more pass.
     */
    public void showCurrentlySelectedOutputImage() {
        // dirty marks a display pass in progress. A call during that pass only sets busy2, which
        // asks the running loop for one more pass.
        synchronized (this) {
            if (dirty) {
                busy2 = true;
                return;
            } else {
                busy2 = false;
                dirty = true;
            }
        }

        final Runnable work = new Runnable() {
            @Override
            public void run() {
                boolean repeat = true;
                while (repeat) {
                    // Cleared on every pass, so an empty output selection leads to clearing the
                    // preview rather than redisplaying the previous file.
                    currentOutputFile = null;
                    ThreadUtil.runOnEventThread(new Runnable() {
                        @Override
                        public void run() {
                            ProjectItem item = (ProjectItem) outputList.getSelectedValue();
                            if (item != null) {
                                currentOutputFile = item.getProject().getFileName();
                                currentOutputTitle = item.getProject().getDescription();
                            }
                        }
                    });
                    if (currentOutputFile == null) {
                        ThreadUtil.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                clearPreviewB();
                            }
                        });
                    } else {
                        try {
                            BufferedImage image;

                            image = OpenedImageFile.open(getStacker(), currentOutputFile).takePreviewImage();

                            if (image == null) {
                                System.out.println("Unable to display output image in showCurrentlySelectedOutputImage");
                                System.out.println("image file name = " + currentOutputFile);
                                new RuntimeException("for traceback").printStackTrace(System.out);
                            } else {
                                final BufferedImage image1 = image;
                                ThreadUtil.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        setOutputImageDisplay(image1, currentOutputTitle);
                                        outputFrame.moveToFront();
                                    }
                                });
                            }
                        } catch (StackerException e1) {
                            showImageError(currentOutputFile, e1);
                            synchronized (MainFrame.this) {
                                dirty = false;
                            }
                            return;
                        }
                    }
                    // Any number of requests made during a pass collapse into a single extra pass.
                    // dirty is cleared in the same step that ends the loop, so a request made
                    // after that starts a new pass instead of being dropped.
                    synchronized (MainFrame.this) {
                        repeat = busy2;
                        busy2 = false;
                        if (!repeat) {
                            dirty = false;
                        }
                    }
                }

                endBusy();

            }

        };

        // Paired with endBusy at the end of the work.
        startBusy(false, true);

        ThreadUtil.invokeLater(new Runnable() {
            @Override
            public void run() {
                ProjectItem item = (ProjectItem) outputList.getSelectedValue();
                modified = item == null;
            }
        });

        // With no output selected the work only clears the preview, so it runs via
        // ThreadUtil.invokeLater. Otherwise it runs on a low-priority thread so that opening the
        // output file stays off the event thread.
        if (modified) {
            ThreadUtil.invokeLater(work);
        } else {
            new LowPriorityThread(work).start();
        }
    }

    void ensureOutputFrame() {
        ThreadUtil.assertEdt();

        if (outputFrame == null) {
            int height = desktopPane.getHeight();
            int width = desktopPane.getWidth();
            // A 1x1 placeholder until the first real image is set.
            outputFrame = new ScrolledImageFrame(mFrame, "<none>", new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB));
            outputFrame.setName("MainFrame Output Image ScrolledFrameShowingImage");
            outputFrame.setAutoScale(false);

            desktopPane.add(outputFrame);
            String value = guiProperties.getProperty(PreferenceDefaults.outputImageWindowBoundsKey);
            if (value == null) {
                // With no saved bounds, the frame takes the right half of the desktop. For a
                // 1200x800 desktop the bounds are (600, 0, 600, 800).
                outputFrame.setBounds(width / 2, 0, width / 2, height);
            } else {
                // Saved bounds are in physical pixels, as written by saveWindowState, and are
                // converted back to logical ones here.
                outputFrame.setBounds(DisplayScale.toLogicalRect(TextUtils.parseRectangle(value)));
            }

            // -1 requests a restore and 1 a maximize. setOutputImageDisplay applies the request on
            // first display.
            mLastMaximum = -1;
            if (guiProperties.getBoolean(PreferenceDefaults.outputImageWindowMaximizedKey)) {
                mLastMaximum = 1;
            }
            value = guiProperties.getProperty(PreferenceDefaults.outputImageWindowImageScaleKey);
            if (value != null) {
                outputFrame.setZoom(Double.parseDouble(value));
            }
            // Zoom to fit only when the key is stored and true.
            if ((guiProperties.getProperty(PreferenceDefaults.outputImageWindowImageScaleFitKey) != null) && guiProperties.getBoolean(PreferenceDefaults.outputImageWindowImageScaleFitKey)) {
                outputFrame.fitToWindow();
            }

            // The frame stays hidden until setOutputImageDisplay gives it an image.
            outputFrame.setVisible(false);
        }

    }

    /**
     * Updates currently-managed output image.
     */
    void setOutputImageDisplay(BufferedImage image, String title) {
        ThreadUtil.assertEdt();

        // Apart from checkThread, a call from any other thread fails here with a RuntimeException.
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new RuntimeException("Oops: setOutputImageDisplay not called on event thread!");
        }

        ensureOutputFrame();

        outputFrame.setImage(title, image);

        if (mForceOutputOnce) {
            outputFrame.fitToWindow();
            mForceOutputOnce = false;
        }

        outputFrame.setVisible(true);
        // An iconified frame is restored so the new image is seen. A veto leaves it iconified.
        if (outputFrame.isIcon()) {
            try {
                outputFrame.setIcon(false);
            } catch (PropertyVetoException e1) {
                // So never mind
            }
        }

        if (mLastMaximum != 0) {
            try {
                outputFrame.setMaximum(mLastMaximum > 0);
            } catch (PropertyVetoException e) {
                e.printStackTrace();
            }
            mLastMaximum = 0;
        }

    }

    /**
     * showConsoleLogs shows the console messages window.
     */
    void showConsoleLogs() {
        if (mConsoleLogsFrame == null) {
            mConsoleLogsFrame = new InternalPanelFrame("Internal console logs: Build " + VersionInfo.getBuildDate(), true, true, true);
            mConsoleLogsFrame.setName("MainFrame Console Logs Frame");
            desktopPane.add(mConsoleLogsFrame);

            mConsoleLogsFrame.addInternalFrameListener(new InternalFrameAdapter() {
                @Override
                public void internalFrameClosed(InternalFrameEvent e) {
                    // Dropping the reference on close makes the next call build a new frame.
                    mConsoleLogsFrame = null;
                }
            });
        }

        // The size is reset on every show to half the desktop width and its full height.
        mConsoleLogsFrame.setSize(desktopPane.getWidth() / 2, desktopPane.getHeight());

        mConsoleLogsFrame.setIconifiable(true);
        try {
            mConsoleLogsFrame.setIcon(false);
        } catch (PropertyVetoException e1) {
            System.out.println("mConsoleLogsFrame.setIcon(false) request vetoed");
        }
        mConsoleLogsFrame.show();
        mConsoleLogsFrame.moveToFront();

        // The scroll is queued behind the show so that it runs after the frame is laid out.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                LoggingDialog.getInstance().scheduleScroll();
            }
        });
    }

    protected void populateToolBar(JToolBar bar) {}

    protected JButton makeNavigationButton(String imageName, String actionCommand, String toolTipText, String altText) {
        // A relative path, resolved against the working directory. If the file can't be read, the
        // button shows altText instead of an icon.
        String imgLocation = "SunJavaLookAndFeelGraphicsRepository/toolbarButtonGraphics/navigation/" + imageName + ".gif";
        File imageFile = new File(imgLocation);
        try {
            System.out.println("trying to load image " + imageFile.getCanonicalPath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        JButton button = new JButton();
        button.setActionCommand(actionCommand);
        button.setToolTipText(toolTipText);
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                System.out.println("Action peformed, ae = " + ae);
            }
        });
        if (imageFile.canRead()) {
            button.setIcon(new ImageIcon(imgLocation, altText));
        } else {
            button.setText(altText);
            System.err.println("Resource not found: " + imgLocation);
        }
        return button;
    }

    public static File getGUIPropertiesFile() {
        return new File(getApplicationDataDirectory(), "zerenstk.cfg");
    }

    public static File getLicenseKeyFile() {
        return new File(getApplicationDataDirectory(), "LicenseKey.txt");
    }

    /**
     * License key file in the directory in which the application is installed.
     */
    public static File getApplicationLicenseKeyFile() {
        return new File(getApplicationRootDirectory(), "LicenseKey.txt");
    }

    private void closeStackshotFrame() {
        if (stackshotPanel != null) {
            stackshotPanel.saveSettings();
        }

    }

    private void saveWindowState() {
        ThreadUtil.runOnEventThread(new Runnable() {
            @Override
            public void run() {

                String path;

                closeStackshotFrame();

                // These keys are dropped from the configuration on every save.
                guiProperties.remove(PreferenceDefaults.allowScaleKey);
                guiProperties.remove(PreferenceDefaults.brightnessSettingsChangedKey);
                guiProperties.remove(PreferenceDefaults.presizeWorkingScaleKey);
                guiProperties.remove(PreferenceDefaults.skewSequenceSelectedKey);
                guiProperties.remove(PreferenceDefaults.useExternalMaskFileKey);

                // Set state and bounds of main window

                guiProperties.setInt(PreferenceDefaults.extendedStateKey, mFrame.getExtendedState());
                if ((mFrame.getExtendedState() & Frame.ICONIFIED) == 0) {
                    setExtendedState(Frame.NORMAL);
                }

                refreshLayout();

                // Bounds and divider positions are stored in physical pixels. ensureOutputFrame
                // and the startup code convert them back to logical ones.
                guiProperties.setProperty(PreferenceDefaults.layoutBoundsKey, TextUtils.rectangleToString(DisplayScale.toPhysicalRect(mFrame.getBounds())));
                guiProperties.setProperty(PreferenceDefaults.filesDividerLocationKey, Integer.toString(DisplayScale.toPhysical(fileListSplitter.getDividerLocation())));
                guiProperties.setProperty(PreferenceDefaults.mainDividerLocationKey, Integer.toString(DisplayScale.toPhysical(horizontalSplitPane.getDividerLocation())));

                // Bounds of the dialogs
                if (dialog != null) {
                    // Stored as-is, without the DisplayScale conversion used for the main window.
                    path = TextUtils.rectangleToString(dialog.getBounds());
                    guiProperties.setProperty(PreferenceDefaults.stackShotWindowBoundsKey, path);
                }

                if (dofCalculatorDialog != null) {
                    path = TextUtils.rectangleToString(dofCalculatorDialog.getBounds());
                    guiProperties.setProperty(PreferenceDefaults.dofCalculatorWindowBoundsKey, path);
                }

                if (stereoCalculator != null) {
                    path = TextUtils.rectangleToString(stereoCalculator.getBounds());
                    guiProperties.setProperty(PreferenceDefaults.stereoCalculatorWindowBoundsKey, path);
                }

                // Saved at the end, with backslashes turned into forward slashes, as the last
                // source directory.
                path = addInputAction.getChooser().getCurrentDirectory().getAbsolutePath();

                if (batchChooser != null) {
                    guiProperties.setProperty(PreferenceDefaults.batchFileChooserLastDirectoryKey, batchChooser.getCurrentDirectory().getAbsolutePath());
                }

                // Store the directory with forward slashes so that Windows
                // backslash separators don't cause confusion.

                String normalized = path.replaceAll("\\\\", "/");

                if (firstCalculatorDialog != null) {
                    // The maximized flag is recorded before un-maximizing, so the saved bounds are
                    // the normal ones while the flag restores the maximized state.
                    guiProperties.setBoolean(PreferenceDefaults.sourceImageWindowMaximizedKey, firstCalculatorDialog.isMaximum());

                    try {
                        firstCalculatorDialog.setMaximum(false);
                        refreshLayout();
                    } catch (PropertyVetoException e) {
                        e.printStackTrace();
                    }

                    String stateText = TextUtils.rectangleToString(DisplayScale.toPhysicalRect(firstCalculatorDialog.getBounds()));
                    guiProperties.setProperty(PreferenceDefaults.sourceImageWindowBoundsKey, stateText);
                    guiProperties.setProperty(PreferenceDefaults.sourceImageWindowImageScaleKey, Double.toString(firstCalculatorDialog.getZoom()));
                    guiProperties.setProperty(PreferenceDefaults.sourceImageWindowImageScaleFitKey, Boolean.toString(firstCalculatorDialog.isScaleFit()));
                }

                if (outputFrame != null) {
                    guiProperties.setBoolean(PreferenceDefaults.outputImageWindowMaximizedKey, outputFrame.isMaximum());
                    System.out.println("mOutputImageSFSIAP.isMaximum()=" + guiProperties.getBoolean(PreferenceDefaults.outputImageWindowMaximizedKey));

                    try {
                        outputFrame.setMaximum(false);
                        refreshLayout();
                    } catch (PropertyVetoException e) {
                        e.printStackTrace();
                    }

                    String stateText = TextUtils.rectangleToString(DisplayScale.toPhysicalRect(outputFrame.getBounds()));
                    guiProperties.setProperty(PreferenceDefaults.outputImageWindowBoundsKey, stateText);
                    guiProperties.setProperty(PreferenceDefaults.outputImageWindowImageScaleKey, Double.toString(outputFrame.getZoom()));
                    guiProperties.setProperty(PreferenceDefaults.outputImageWindowImageScaleFitKey, Boolean.toString(outputFrame.isScaleFit()));
                }

                // Remember the last source directory.
                System.out.println("last source directory = " + path);
                System.out.println("normalized source directory = " + normalized);
                guiProperties.setProperty(PreferenceDefaults.sourceFileChooserLastDirectoryKey, normalized);

                // Writes to disk only after every key above is set.
                saveConfiguration();
            }
        });
    }

    void refreshLayout() {
        mFrame.validate();
        desktopPane.paintImmediately(desktopPane.getVisibleRect());
    }

    /**
     * saves all preferences and window layout data to disk.
     */
    public void saveConfiguration() {
        saveProperties(guiProperties);
    }

    /**
     * saves given properties object to the application configuration file on disk.
     */
    public static void saveProperties(GuiProperties props) {

        // Runs before writing, so the JVM arguments key always reflects the persistent arguments.
        normalizeSourceDirectory(props);
        try {
            File f = getGUIPropertiesFile();
            // Creates the application data directory on the first save. FileOutputStream replaces
            // any existing file. Errors are printed, not thrown, so a failed save leaves the
            // in-memory properties unchanged.
            f.getParentFile().mkdirs();
            try (FileOutputStream fos = new FileOutputStream(f)) {

                // Do whatever needs to be done to the property set before it's saved out.
                sanitizeGUIProperties(props);

                // Write out the actual properties
                new PropertiesWriter(props).write(fos, "Example Imaging configuration");
            }

            System.out.println("zerenstk.cfg successfully updated.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the persistent JVM arguments into the JVM arguments property, using "." when they are empty and
     * display acceleration is enabled.
     */
    static void normalizeSourceDirectory(GuiProperties props) {
        String jvmArgs = props.getProperty(PreferenceDefaults.jvmPersistentArgsKey);

        // Blank persistent arguments with display acceleration on become ".". Null arguments with
        // acceleration off remove the key. "" with acceleration off is stored as "".
        if (((jvmArgs == null) || (jvmArgs.trim().equals(""))) && props.getBoolean(PreferenceDefaults.useOsDisplayAccelerationsKey)) {
            jvmArgs = ".";
        }
        if (jvmArgs == null) {
            props.remove(PreferenceDefaults.jvmArgsKey);
        } else {
            props.setProperty(PreferenceDefaults.jvmArgsKey, jvmArgs);
        }
    }


    public boolean queueExit() {
        closeAndExit(false);
        // Reports mExiting as it stands once shutdown(false) has returned.
        return exitStarted;
    }


    JMenuItem[] recentProjectItems;
    JMenuItem consoleItem;
    LicensedMenuItem panelController;
    JDialog pleaseWaitDialog;
    JCheckBox dontShowAgainCheckBox;

    boolean exitStarted = false;

    /**
     * Exits only when confirmCloseProject agrees. Shutdown is deferred to a one-shot Timer, so it
     * runs on the event thread about 100 ms later. exitStarted ends true only when shutdown was
     * scheduled. afterExitRequest runs either way.
     */
    void closeAndExit(boolean forced) {
        exitStarted = false;
        if (confirmCloseProject()) {
            closeStackShotDialog();
            // Let pending UI work finish before writing logs and exiting.
            Timer timer = new Timer(0, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    // Preferences are never written in portable mode. forced writes them even while
                    // busy and also starts the new instance of a restart.
                    if (!portable && (!busyFlag2 || forced)) {
                        saveWindowState();
                    }
                    if (firstCalculatorDialog != null) {
                        firstCalculatorDialog.setVisible(false);
                        firstCalculatorDialog.dispose();
                    }
                    if (outputFrame != null) {
                        outputFrame.setVisible(false);
                        outputFrame.dispose();
                    }
                    if (forced) {
                        ApplicationRestarter.restart();
                    }
                    exitNormally();
                }
            });
            // Only the initial delay matters, since the timer fires once.
            timer.setInitialDelay(100);
            timer.setRepeats(false);
            timer.start();
            exitStarted = true;
        }
        refreshMenuState();
    }

    public static void exitNormally() {
        writeLogsAndExit(0);
    }

    /**
     * Picks LastNormalLog.txt unless the console log holds errors, in which case the name comes
     * from "ErrorLog". System.exit does not return.
     */
    public static void writeLogsAndExit(int status) {
        System.out.println("Northfield Focus writing logs and exiting.");
        String logName = "LastNormalLog.txt";
        if (LoggingDialog.getInstance().hasErrors()) {
            logName = TextUtils.appendTimestamp("ErrorLog", false) + ".txt";
        }
        LoggingDialog.getInstance().writeTo(new File(getApplicationDataDirectory(), logName));
        System.exit(status);
    }

    /**
     * Returns false only when the user keeps a modified project open. When it returns true, engine
     * is null. confirm is 1 if any output image reports isLoaded() false.
     */
    boolean confirmCloseProject() {
        int discard = 0, confirm = 0;
        int ans;
        if (engine != null) {
            Vector<StackResult> stackResults = engine.getOutputImages();
            for (StackResult showData : stackResults)
                if (!showData.isLoaded())
                    confirm = 1;
        }
        boolean ok = true;
        if (engine != null) {
            // An unchanged project with no alignment running closes silently. So does a modified
            // one when confirmation is turned off, unless unsaved outputs or an alignment trigger
            // the second preference.
            if (!engine.isChanged() && !isRetouching())
                discard = 1;
            else if (!getGUIProperties().getBoolean(PreferenceDefaults.confirmCloseOfModifiedProjectKey)) {
                discard = 1;
                if ((confirm == 1 || isRetouching()) &&
                        getGUIProperties().getBoolean(PreferenceDefaults.confirmCloseIfUnsavedOutputsKey))
                    discard = 0;
            }
        }
        // The project is dropped without asking. Nulling engine makes the cleanup steps below
        // treat it as closed.
        if (discard == 1) {
            if (isRetouching()) cancelRetouch(true);
            engine.discardUnsaved();
            engine = null;
        }
        if (engine != null) {
            Object ansOptions[] = { "Yes, discard any unsaved work", "No, leave project open " };
            ans = JOptionPane.showOptionDialog(getDialogParent(),
                    "Do you really want to close this modified project?",
                    "Close modified project?",
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                    null,   //don't use a custom Icon
                    ansOptions,
                    ansOptions[1]);
            // Only the first option discards. Closing the dialog returns JOptionPane.CLOSED_OPTION
            // (-1), which keeps the project open just like "No".
            if (ans == 0) {   //yes trash project
                if (engine != null) {
                    // An alignment in progress is cancelled before the unsaved work is discarded.
                    if (isRetouching()) cancelRetouch(true);
                    engine.discardUnsaved();
                }
                engine = null;
            } else {   //No, don't trash project
                ok = false;
            }
        }
        // This also runs when no project was open at all, so the previews and windows are cleared
        // on every successful close.
        if (engine == null) {
            if (compareMode != null) finishRetouchAndSave(true);
            clearPreviewA();
            if (firstCalculatorDialog != null) firstCalculatorDialog.setVisible(false);
            clearPreviewB();
            if (outputFrame != null) outputFrame.setVisible(false);
        }
        // On the first close only, deletes the first command-line argument whose path contains the
        // prefix, recursively. Resetting closeOnFinish stops a second deletion. commandLineArgs
        // must be non-null whenever closeOnFinish is set.
        if (closeOnFinish && (engine == null)) {
            String s, prefix = "Lightroom_Export_to_ZereneStacker_";
            for (String commandLineArg : commandLineArgs) {
                s = commandLineArg;
                if (s.contains(prefix)) {
                    File dir = new File(s);
                    System.out.println("Deleting temporary Lightroom export files at: " +
                            dir.getPath());
                    Project.deleteRecursively(dir);
                    break;
                }
            }
            closeOnFinish = false;
        }
        if (engine == null) scheduleRefresh();
        return ok;
    }

    /**
     * The chooser is built once and starts in the last project's parent directory. Single
     * selection and project mode are reapplied on every call, not only at creation.
     */
    void initOpenChooser() {
        if (null == openChooser) {
            String openDir = guiProperties.getProperty(PreferenceDefaults.projectFileChooserLastDirectoryKey, "");
            File openFromDir = new File(openDir);
            openChooser = new FileChooserDialog(openFromDir);
            openChooser.setName("MainFrame Open Project Chooser");
            ZipAwareFileSystemView.register(openChooser);
            ImagePreviewPanel pc = new ImagePreviewPanel(openChooser);
            openChooser.setAccessory(pc);
            openChooser.addPropertyChangeListener(pc);
            StackerFileView dc = new StackerFileView();
            openChooser.setFileView(dc);
            openChooser.setDialogTitle("Open project");
            openChooser.setApproveButtonText("Open");
            openChooser.setApproveButtonToolTipText("Opens the selected project.");
        }
        openChooser.setMultiSelectionEnabled(false);
        openChooser.setFileSelectionMode(FileChooserDialog.FILES_AND_DIRECTORIES);
    }

    /**
     * Accepts either the project directory or its .zsj file. A file is checked by extension,
     * case-insensitively, and replaced by its parent directory. The chooser size is saved even
     * when the dialog is cancelled.
     */
    boolean openProject() {
        if (!confirmCloseProject()) return false;
        initialized = false;
        initOpenChooser();
        restoreChooserSize(openChooser, PreferenceDefaults.openProjectFileChooserSizeKey);
        int returnVal = openChooser.showOpenDialog(frame);
        saveChooserSize(openChooser, PreferenceDefaults.openProjectFileChooserSizeKey);
        if (returnVal != FileChooserDialog.APPROVE_OPTION) return false;
        File dir = openChooser.getSelectedFile();
        if (dir.isFile()) {
            String checkName = dir.getName();
            checkName = checkName.toLowerCase();
            if (!checkName.endsWith(".zsj")) {
                JOptionPane.showMessageDialog(getDialogParent(),
                        "Cannot open project from that type file: " +
                                dir.getName(),
                        "Incorrect file type",
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }
            dir = dir.getParentFile();
        }
        return openProjectDirectory(dir);
    }

    /**
     * Missing, unreadable, or description-less directories are refused with a message. Loading
     * then runs on a background thread under a busy indicator.
     */
    private boolean openProjectDirectory(File dir) {
        final File dir2 = dir;
        if (!dir.exists()) {
            JOptionPane.showMessageDialog(getDialogParent(),
                    "Cannot open project because directory does not exist: " +
                            dir.getPath(),
                    "Non-existent directory",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if (!dir.canRead()) {
            JOptionPane.showMessageDialog(getDialogParent(),
                    "Cannot open project because directory cannot be read: " +
                            dir.getPath(),
                    "Unreadable directory",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // An unwritable directory still opens, with only a warning. Saving there may later fail.
        if (!dir.canWrite())
            JOptionPane.showMessageDialog(getDialogParent(),
                "Warning -- project directory is not writeable: " + dir.getPath(),
                "Unwriteable directory",
                JOptionPane.WARNING_MESSAGE);
        File projectFile = Project.findProjectFile(dir);
        if (null == projectFile) {
            JOptionPane.showMessageDialog(getDialogParent(),
                    "Cannot open project because .zsj project description file is missing: " +
                            dir.getPath(),
                    "Project description file missing",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // Remembers the parent so the next open starts beside this project. A root directory with
        // no parent is stored as itself.
        String parentDir = dir.getParent();
        if (parentDir == null) parentDir = dir.getPath();
        guiProperties.setProperty(PreferenceDefaults.projectFileChooserLastDirectoryKey, parentDir);
        if (dir != null) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    boolean opened = loadProject(dir2);
                    initialized = opened;
                    if (initialized) {
                        checkMissingImages();
                        refreshFileLists();
                    }
                    endBusy();
                }
            });
            // startBusy runs before the thread starts. Otherwise the thread's endBusy could run
            // first and leave the busy state on.
            startBusy(true, false);
            t.start();
        }
        return initialized;
    }

    /**
     * Runs on the event thread because it shows dialogs and choosers. It requires engine to hold
     * the loaded project.
     */
    private void checkMissingImages() {
        ThreadUtil.runOnEventThread(new Runnable () {
            public void run() {
                Vector missingList = new Vector();
                boolean found = false;
                // Loops until every non-zip source exists or the user chooses to proceed without
                // them. After each search the list is rebuilt, so a partial match prompts again
                // for the rest.
                while (!found) {
                    missingList.clear();
                    for (PreviewCache previewCache : engine.getSourceImages()) {
                        PreviewCache cache = previewCache;
                        String name = cache.getSourceName();
                        // Sources whose path contains ".zip" plus a separator name an entry inside
                        // an archive. File.exists cannot test those, so they are never reported
                        // missing.
                        if (name.toLowerCase().indexOf(".zip" + File.separator) < 0) {
                            File file = new File(name);
                            if (!file.exists())
                                missingList.add(cache);
                        }
                    }
                    if (missingList.size() == 0) {
                        found = true;
                        continue;
                    }
                    System.out.println("Files needed for project but not found:");
                    char qc = '"';
                    for (int k = 0; k < missingList.size(); k++) {
                        System.out.println("    " + qc +
                                ((PreviewCache) missingList.get(k)).getSourceName() + qc);
                    }
                    Object ansOptions[] = { "Yes, find images", "No, proceed without" };
                    int ans = JOptionPane.showOptionDialog(getDialogParent(),
                            Integer.toString(missingList.size()) +
                                    " of the original source images have been moved or deleted.\n" +
                                    "You will need these images to do further stacking or retouching.\n" +
                                    "Do you want to find the images, or proceed without them?" +
                                    "\n\nFirst image was: " +
                                    ((PreviewCache) missingList.get(0)).getSourceName(),
                            "Image files missing",
                            JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                            null,   //don't use a custom Icon
                            ansOptions,
                            ansOptions[1]);
                    if (ans != 0) {   // proceed without
                        found = true;
                        continue;
                    }
                    // The search starts in the project directory's parent, with the first missing
                    // file's name preselected.
                    imageStackList = addInputAction.getChooser();
                    imageStackList.setCurrentDirectory(engine.getProjectDir().getParentFile());
                    File displayedImageFileName =
                            new File(((PreviewCache) missingList.get(0)).getSourceName());
                    File suggestedImageFileName = new File(displayedImageFileName.getName());
                    imageStackList.setSelectedFile(suggestedImageFileName);
                    imageStackList.setMultiSelectionEnabled(true);
                    String head = "Looking for: ...";
                    String title = head + suggestedImageFileName.getPath();
                    imageStackList.setDialogTitle(title);
                    restoreChooserSize(imageStackList, PreferenceDefaults.sourceFileChooserSizeKey);
                    ans = imageStackList.showOpenDialog(frame);
                    saveChooserSize(imageStackList, PreferenceDefaults.sourceFileChooserSizeKey);
                    System.out.println("Finding files for project, filechooser returns status " +
                            ans + ",folder " + imageStackList.getCurrentDirectory().getPath());
                    if (ans == FileChooserDialog.APPROVE_OPTION) {
                        int foundCount = 0;
                        File thisFile;
                        PreviewCache imageCache;
                        File[] dirContents = imageStackList.getSelectedFiles();
                        // Fewer than two selected files is treated as picking a folder. Every file
                        // in the chooser's current directory then becomes a candidate.
                        if (dirContents.length < 2) {
                            System.out.println("  getting list of all files...");
                            File targetDirectory = imageStackList.getCurrentDirectory();
                            if (targetDirectory != null)
                                dirContents = targetDirectory.listFiles();
                            System.out.println("  list contains total of " + dirContents.length +
                                    " files");
                        }
                        // The console listing is capped at the first 1000 names and at most the
                        // last 1000. The second loop starts at max(1000, length - 1000), so no
                        // name prints twice. With 2500 files it prints 0..999, then "...", then
                        // 1500..2499. With 1500 files it prints 0..999, then 1000..1499.
                        int iMax = 1000;
                        for (int i = 0; i < Math.min(iMax, dirContents.length); i++) {
                            thisFile = dirContents[i];
                            System.out.println("     " + qc + thisFile.getName() + qc);
                        }
                        if (dirContents.length > iMax) {
                            System.out.println("          ... ");
                            // The start index never drops below iMax, so this tail never overlaps
                            // the names already printed above.
                            for (int i = Math.max(iMax, dirContents.length - iMax);
                                    i < dirContents.length;
                                    i++) {
                                thisFile = dirContents[i];
                                System.out.println("     " + qc + thisFile.getName() + qc);
                            }
                        }
                        int renameCount = 0;
                        for (Object element:missingList) {
                            File d;
                            imageCache = (PreviewCache) element;
                            File requestedFile = new File(imageCache.getSourceName());
                            String requestedFileName = requestedFile.getName();
                            for (File dirContent : dirContents) {
                                d = dirContent;
                                // Matching uses the file name only, ignoring case and surrounding
                                // whitespace. The first candidate in listing order wins. Each
                                // match repoints the source and marks the project changed.
                                if (requestedFileName.trim().equalsIgnoreCase(d.getName().trim())) {
                                    System.out.println("  matched " + qc + requestedFileName + qc +
                                            " with " + qc + d.getName() + qc);
                                    imageCache.getSource().setFile(d);
                                    foundCount++;
                                    engine.markChanged();
                                    // Counts only matches whose names differ from the requested
                                    // name exactly, which drives the extra line in the report.
                                    if (!requestedFileName.equals(d.getName())) renameCount++;
                                    break;
                                }
                            }
                        }
                        String reportMessage = "Found " + foundCount + " of " +
                                missingList.size() + " images.";
                        if (renameCount > 0)
                            reportMessage = reportMessage +
                                "\n \n" + renameCount + " files matched names with different spaces or upper/lower case.";
                        JOptionPane.showMessageDialog(getDialogParent(),
                                reportMessage,
                                "Missing images report",
                                JOptionPane.INFORMATION_MESSAGE);
                    }
                }
                // After the check, the preferences are dumped to the console. A write failure is
                // only printed.
                try {
                    new PropertiesWriter(guiProperties).write(System.out,
                                "Preferences after project open");
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    boolean loadProject(File dir) {
        boolean loadSuccess = false;
        try {
            engine = Project.open(dir);
            if (engine != null) {
                // The listener is set before anything else, so image events from the following
                // engine calls reach this frame.
                engine.setListener(frame);
                Project.setDefaultPreferences(guiProperties);
                engine.flush();
                currentFilePath = null;
                currentProject = null;
                engine.saveOrLoad();
                applyStartupOptions();
                if (stereoCalculator != null) stereoCalculator.setSettings(guiProperties);
                if (dofCalculatorDialog != null) dofCalculatorDialog.loadSettings(guiProperties);
                // A project in a default-named directory is treated as unnamed and changed, with
                // every output marked not loaded. confirmCloseProject then sees it as modified
                // with unsaved outputs.
                if (dir.getName().startsWith(Project.DEFAULT_PROJECT_NAME)) {
                    engine.setNamed(false);
                    engine.setChanged(true);
                    Vector<StackResult> stackResults = engine.getOutputImages();
                    for (StackResult showData : stackResults)
                        showData.setLoaded(false);
                }
                loadSuccess = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs on a background thread, so the failure dialog is posted to the event thread.
        // Exceptions are only printed, and they end as this same message.
        if (!loadSuccess) {
            ThreadUtil.runOnEventThread(new Runnable() {
                public void run() {
                    JOptionPane.showMessageDialog(getDialogParent(),
                        "Could not open project from " + dir.getAbsolutePath(),
                        "Error in Open Project",
                        JOptionPane.ERROR_MESSAGE);
                }
            });
        }
        return loadSuccess;
    }

    /**
     * Named projects are saved in place, synchronously, on the calling thread. Unnamed ones go
     * through saveProjectAs. Result dialogs are posted to the event thread.
     */
    boolean saveProject() {
        boolean success = false;
        engine.clearStackingFlags();
        if (!engine.isNamed())
            success = saveProjectAs();
        else {
            success = engine.saveAs(engine.getProjectDir());
            if (success)
                ThreadUtil.runOnEventThread(new Runnable() {
                    public void run() {
                        JOptionPane.showMessageDialog(getDialogParent(),
                                "Project successfully saved.",
                                "Project saved",
                                JOptionPane.INFORMATION_MESSAGE);
                    }
                });
            else
                ThreadUtil.runOnEventThread(new Runnable() {
                    public void run() {
                        JOptionPane.showMessageDialog(getDialogParent(),
                                "Could not save project!",
                                "Error in Save Project",
                                JOptionPane.ERROR_MESSAGE);
                    }
                });
        }
        return success;
    }

    boolean saveProjectAs() {
        engine.clearStackingFlags();
        projectSaved = false;
        final File targetDir = chooseSaveLocation();
        if (targetDir == null) return false;
        String forbid = "A project cannot be saved into itself.",
                forbid2 = "Cannot save project into itself.",
                okOption = "OKtoSave";
        try {
            String oldProjName = engine.getProjectDir().getCanonicalPath();
            String newProjName = targetDir.getCanonicalPath();
            // A target inside the current project is refused by canonical path prefix. The
            // separator is appended so that a sibling sharing the prefix passes. For example,
            // /a/proj to /a/proj/sub is refused, but /a/proj to /a/proj2 is allowed.
            if (newProjName.startsWith(oldProjName + File.separator)) {
                String forbid1 = "\n    Current project name = " + oldProjName + "\n" +
                        "    New project name      = " + newProjName + "\n";
                JOptionPane.showMessageDialog(this, forbid + forbid1, forbid2, JOptionPane.ERROR_MESSAGE);
                return false;
            }
        } catch (Exception evt) { }
        if (targetDir != null) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    boolean success = false;
                    System.out.println("Saving project to directory " +
                            targetDir);
                    try {
                        success = engine.saveAs(targetDir);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The busy state ends before either result dialog, so the dialogs are not
                    // shown under it.
                    endBusy();
                    if (!success) {
                        ThreadUtil.runOnEventThread(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(getDialogParent(),
                                        "Could not save project to " + targetDir.getAbsolutePath() + "\nView console log for detailed error description.",
                                        "Error in Save Project",
                                        JOptionPane.ERROR_MESSAGE);
                            }
                        });
                    }
                    else {
                        ThreadUtil.runOnEventThread(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(getDialogParent(),
                                        "Project successfully saved to: \n   " + engine.getProjectDir().getAbsolutePath(),
                                        "Project saved",
                                        JOptionPane.INFORMATION_MESSAGE);
                            }
                        });
                    }
                    projectSaved = success;
                }
            });
            // startBusy precedes t.start for the same reason as when opening: endBusy runs inside
            // the thread.
            startBusy(true, true);
            t.start();
        }
        return projectSaved;
    }

    /**
     * Returns the chosen project directory, or null on cancel, a blank name, a non-project file,
     * or a declined prompt. The name is trimmed, and a selected project file maps to its parent.
     */
    File chooseSaveLocation() {
        if (null == saveChooser) {
            saveChooser = new FileChooserDialog(guiProperties.getProperty(PreferenceDefaults.projectFileChooserLastDirectoryKey, ""));
            saveChooser.setName("MainFrame Save Project Chooser");
        }
        saveChooser.setMultiSelectionEnabled(false);
        saveChooser.setFileSelectionMode(FileChooserDialog.DIRECTORIES_ONLY);
        setInitialDirectory(saveChooser);
        boolean done = false;
        File choice = null;
        int returnVal;
        while (!done) {
            saveChooser.setDialogTitle("Set project name and location");
            // A blank selected file clears any name left from the previous use.
            saveChooser.setSelectedFile(new File(" "));
            restoreChooserSize(saveChooser, PreferenceDefaults.saveProjectFileChooserSizeKey);
            returnVal = saveChooser.showSaveDialog(frame);
             saveChooserSize(saveChooser, PreferenceDefaults.saveProjectFileChooserSizeKey);
            if (returnVal != FileChooserDialog.APPROVE_OPTION) return null;
            File projectFile = saveChooser.getSelectedFile();
            String projectName = projectFile.getName().trim();
             if (projectName.equals("")) return null;
            String parent = projectFile.getParent();
            projectFile = new File(parent, projectName);
            if (projectFile.isFile()) {
                String checkName = projectFile.getName();
                checkName = checkName.toLowerCase();
                if (!checkName.endsWith(Project.PROJECT_EXTENSION)) {
                    JOptionPane.showMessageDialog(getDialogParent(),
                            "Cannot save project to that type file: " +
                                    projectFile.getName(),
                            "Incorrect file type",
                            JOptionPane.ERROR_MESSAGE);
                    return null;
                }
                projectFile = projectFile.getParentFile();
            }
             String saveName = projectFile.getPath();
             // Strips every trailing PROJECT_EXTENSION, case-insensitively, so a name carrying the
             // extension twice still reduces to the bare directory name.
             while (saveName.toLowerCase().endsWith(Project.PROJECT_EXTENSION)) {
                int newEnd = saveName.toLowerCase().lastIndexOf(Project.PROJECT_EXTENSION);
                saveName = saveName.substring(0, newEnd);
             }
             choice = new File(saveName);
             // An unwritable parent only shows a message, and the loop asks for a location again.
             // Cancel is the way out.
             if (!choice.getParentFile().canWrite()) {
                 JOptionPane.showMessageDialog(getDialogParent(),
                         "You cannot write into: " +
                                 choice.getParentFile(),
                         "No write permission",
                         JOptionPane.ERROR_MESSAGE);
             }
             else {
                if (choice.exists()) {
                    try {
                         // Picking the current project turns Save As into a normal save, after
                         // confirmation.
                         if ((engine != null) && choice.getCanonicalPath().equals(engine.getProjectDir().getCanonicalPath())) {
                             Object ansOptions[] = { "Yes, normal save", "No, cancel the save" };
                             int ans = JOptionPane.showOptionDialog(getDialogParent(),
                                    choice.getPath() + " is the current project.  Do you want to do a normal save?",
                                    "Save As to current project",
                                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                                    null,   //don't use a custom Icon
                                    ansOptions,
                                    ansOptions[1]);
                             if (ans != 0) return null;
                         } else {
                             // If the chooser already confirmed the overwrite, the replace
                             // question is not asked twice.
                             if (!saveChooser.isOverwriteAllowed()) {
                                 Object ansOptions[] = { "Yes, replace it", "No, cancel the save" };
                                 int ans = JOptionPane.showOptionDialog(getDialogParent(),
                                         choice.getPath() + " already exists.  Do you want to replace it?",
                                         "File or directory already exists",
                                         JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                                         null,   //don't use a custom Icon
                                         ansOptions,
                                         ansOptions[1]);
                                 if (ans != 0) return null;
                             }
                             // Any file outside the project layout is named to the user before
                             // they agree to let the save delete it.
                             String junkFile = findForeignFile(choice);
                             if (junkFile != null) {
                                 Object ansOptions[] = {"Yes, delete the file(s)", "No, cancel the save"};
                                 int ans = JOptionPane.showOptionDialog(getDialogParent(),
                                         "The old project contains at least one file that does not belong to Northfield Focus.\n" +
                                                 "   (first such file: " + junkFile + ")" +
                                                 "\n\nThese files will be deleted.  Do you want to continue?",
                                         "Directory contains other file(s)",
                                         JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                                         null,   //don't use a custom Icon
                                         ansOptions,
                                         ansOptions[1]);
                                 if (ans != 0) return null;
                             }
                         }
                     } catch (IOException e) {
                         e.printStackTrace();
                     }
                }
                done = true;
             }
        }
        return choice;
    }

    /**
     * Returns the first entry not matching the project layout, as a path relative to parent, or
     * null. At top level only the file named "<dir name>" + PROJECT_EXTENSION (exact case) and the
     * two image directories are allowed. Later checks take precedence: a hit in generatedimages
     * replaces a top-level one, and a previewimages hit returns at once. parent must be an
     * existing readable directory.
     */
    String findForeignFile(File parent) {
        String firstForeignFile = null;
        for (File f : parent.listFiles()) {
            String legalProjectName = parent.getName() + Project.PROJECT_EXTENSION;
            String n = f.getName();
            if ((f.isFile() && !n.equals(legalProjectName)) ||
                    (f.isDirectory() && !n.equals("generatedimages") && !n.equals("previewimages"))) {
                firstForeignFile = f.getName();
                break;
            }
        }
        // Check to see if there is junk in generatedimages directory:
        File dir = new File(parent, "generatedimages");
        if (dir.isDirectory()) {
            for (File element:dir.listFiles()) {
                if (!element.isFile() ||
                        !(element.getName().toLowerCase().endsWith(Project.IMAGE_EXTENSION))) {
                    firstForeignFile = "generatedimages" +
                            File.separator +
                            element.getName();
                    break;
                }
            }
        }
        // Check to see if there is junk in previewimages directory:
        File dir2 = new File(parent, "previewimages");
        if (dir2.isDirectory()) {
            for (File element2:dir2.listFiles()) {
                // Preview entries must be .jpg files whose names contain "ligned-". Anything else
                // counts as foreign.
                if (!element2.isFile() ||
                        !(element2.getName().toLowerCase().endsWith(".jpg")) ||
                        element2.getName().indexOf("ligned-") < 0) {
                    return "previewimages" +
                            File.separator +
                            element2.getName();
                }
            }
        }
        return firstForeignFile;
    }    

    /**
     * Sizes are stored in physical pixels and converted back to logical ones on restore.
     */
    public void saveChooserSize(FileChooserDialog chooser, String key) {
        int[] dim = new int[2];
        Dimension dim2 = chooser.getDialogSize();
        dim[0] = DisplayScale.toPhysical(dim2.width);
        dim[1] = DisplayScale.toPhysical(dim2.height);
        String dimString = TextUtils.intArrayToString(dim);
        getGUIProperties().setProperty(key, dimString);
    }

    /**
     * With no stored value, the chooser keeps its default size. A malformed or too-short value is
     * logged and ignored.
     */
    public void restoreChooserSize(FileChooserDialog chooser, String key) {
        String dimString = getGUIProperties().getProperty(key);
        if (dimString != null) {
            try {
                int[] dim = TextUtils.parseIntArray(dimString);
                chooser.setPreferredSize(new Dimension(DisplayScale.toLogical(dim[0]),
                        DisplayScale.toLogical(dim[1])));
            } catch (RuntimeException ex) {
                System.out.println("Error restoring file chooser size from [" + dimString + "]");
                ex.printStackTrace(System.out);
            }
        }
    }
    JMenuItem metricsItem;
    static PrintStream logStream = null;


    int showImageFormatDialog() {
        final ImageSaveParamsPanel panel = new ImageSaveParamsPanel(null);
        loadFormatPanel(panel); //fill it with stored values
        final JCheckBox showBox = new JCheckBox("Show these parameters during image save");
        showBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (!showBox.isSelected()) {
                    JOptionPane.showMessageDialog(frame, "These parameters will not be shown during image save.\nIf you want to see them again, you can turn them on at Options > Preferences > Image Saving.",
                        "Image format parameters", JOptionPane.PLAIN_MESSAGE);
                }
            }
        });
        // setSelected does not fire ActionEvents, so the listener's notice appears only when the
        // user clicks the box.
        showBox.setSelected(guiProperties.getBoolean(PreferenceDefaults.showPrefsPanelDuringImageSaveKey));
        Object options[] = {"Save image", "Cancel"};
        int answer = JOptionPane.showOptionDialog(getDialogParent(), new Object[]{panel, showBox},
            "Set image file format",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
        // The options array maps "Save image" to index 0, which equals OK_OPTION. Closing the
        // dialog stores nothing.
        if (answer == JOptionPane.OK_OPTION) {
            // Only switching the panel off is saved here. Ticking the box while the preference is
            // off does not turn it back on.
            if (!showBox.isSelected()) {
                //hide prefs panel
                if (guiProperties.getBoolean(PreferenceDefaults.showPrefsPanelDuringImageSaveKey)) {
                    guiProperties.setBoolean(PreferenceDefaults.showPrefsPanelDuringImageSaveKey, false);
                }
            }
            storeFormatPanel(panel); //make the panel contents come from the user-set values
        }
        return answer;
    }


    public void loadFormatPanel(ImageSaveParamsPanel panel) {
        readFormatProperties(guiProperties, panel);
    }


    public void readFormatProperties(GuiProperties from, ImageSaveParamsPanel panel) {
        String fileType = from.getProperty(PreferenceDefaults.saveImageFileTypeKey);
        int bitDepth = from.getInt(PreferenceDefaults.saveImageBitsPerColorKey);
        float quality = from.getFloat(PreferenceDefaults.saveImageCompressionQualityKey);
        String tiffKind = from.getProperty(PreferenceDefaults.saveImageCompressionTypeKey);
        boolean rescaled = from.getBoolean(PreferenceDefaults.saveImageRescaleKey);
        panel.setFileType(fileType);
        // Any stored depth other than 16 is shown as 8-bit.
        panel.set16Bit(bitDepth == 16);
        panel.setQuality(quality);
        panel.setCompressionType(tiffKind);
        panel.setDynamicRangeRetained(rescaled);
    }


    public void storeFormatPanel(ImageSaveParamsPanel panel) {
        writeFormatProperties(guiProperties, panel);
    }


    public void writeFormatProperties(GuiProperties to, ImageSaveParamsPanel panel) {
        // Only 8 or 16 is ever stored.
        to.setInt(PreferenceDefaults.saveImageBitsPerColorKey, panel.is16BitSelected() ? 16 : 8);
        to.setProperty(PreferenceDefaults.saveImageFileTypeKey, panel.getFileType());
        to.setFloat(PreferenceDefaults.saveImageCompressionQualityKey, panel.getQuality());
        to.setProperty(PreferenceDefaults.saveImageCompressionTypeKey, panel.getCompressionType());
        to.setBoolean(PreferenceDefaults.saveImageRescaleKey, panel.isDynamicRangeRetained());
    }


    void initSaveChooser() {
        if (currentProject == null) {
            // Created once. It starts in the input chooser's current directory.
            currentProject = new FileChooserDialog(addInputAction.getChooser().getCurrentDirectory());
            System.out.println("mSaveFileChooser created to " + addInputAction.getChooser().getCurrentDirectory().getPath());
            currentProject.setName("MainFrame Save File Chooser");
            currentProject.setDialogTitle("Save");

            jpegFilter = new ExtensionFileFilter(new String[]{"jpg", "jpeg"}, "JPEG image",
                new String[]{ExtensionFileFilter.SUPPORTS_COMPRESSION_QUALITY});
            currentProject.addChoosableFileFilter(jpegFilter);

            rightChooser = new ExtensionFileFilter(new String[]{"tif", "tiff"}, "TIFF image",
                new String[]{ExtensionFileFilter.SUPPORTS_16_BIT_RGB,
                ExtensionFileFilter.SUPPORTS_COMPRESSION_TYPE});
            currentProject.addChoosableFileFilter(rightChooser);

            ZipAwareFileSystemView.register(currentProject);

            currentProjectState = new ImageSaveParamsPanel(currentProject);
            // The accessory panel is attached only if the preference is on when the chooser is
            // first created. Later changes do not affect this chooser.
            if (getGUIProperties().getBoolean(PreferenceDefaults.augmentJFileChoosersKey)) {
                currentProject.setAccessory((JComponent) currentProjectState);
            }
        }
    }


    void prepareSaveChooser() {
        initSaveChooser();

        //force use of just the chosen one
        currentProject.setAcceptAllFileFilterUsed(false);

        currentProject.setMultiSelectionEnabled(false);

        loadFormatPanel(currentProjectState); //configure panel to store props
        String fileType = guiProperties.getProperty(PreferenceDefaults.saveImageFileTypeKey);
        // The file-type preference must be non-null. Values other than "jpg" and "tif" leave the
        // current filter as it is.
        if (fileType.equals("jpg")) {
            currentProject.setFileFilter(jpegFilter);
        }
        if (fileType.equals("tif")) {
            currentProject.setFileFilter(rightChooser);
        }
    }


    public FileChooserDialog getSaveChooser() {
        // The format panel and filter are applied only on the first call. Callers that need
        // current preferences use prepareSaveChooser.
        if (currentProject == null) {
            prepareSaveChooser();
        }
        return currentProject;
    }


    void initBatchChooser() {
        if (batchChooser == null) {
            batchChooser = new FileChooserDialog();
            batchChooser.setName("MainFrame Batch File Chooser");
            ZipAwareFileSystemView.register(batchChooser);
            // The last-used batch folder is preferred. Without one, the input chooser's folder is
            // used.
            String path = guiProperties.getProperty(PreferenceDefaults.batchFileChooserLastDirectoryKey);
            if (path == null) {
                path = addInputAction.getChooser().getCurrentDirectory().getAbsolutePath();
            }
            File dir = fileSystemView.createFileObject(path);
            if (dir != null) {
                batchChooser.setCurrentDirectory(dir);
            }
            batchChooser.setSelectedFile(new File("AcmeBatch.xml"));
        }
    }


    void initAdjustmentChooser() {
        if (adjustmentChooser == null) {
            adjustmentChooser = new FileChooserDialog();
            adjustmentChooser.setName("MainFrame AdjustmentParameters File Chooser");
            ZipAwareFileSystemView.register(adjustmentChooser);
            String path = guiProperties.getProperty(PreferenceDefaults.adjustmentParametersFileChooserLastDirectoryKey);
            if (path == null) {
                path = addInputAction.getChooser().getCurrentDirectory().getAbsolutePath();
            }
            File dir = fileSystemView.createFileObject(path);
            if (dir != null) {
                adjustmentChooser.setCurrentDirectory(dir);
            }
            adjustmentChooser.setSelectedFile(new File("AdjustmentParameters.txt"));
        }
    }


    public void syncAdjustmentProperties() {
        if (!licenseManager.promptStartTrial(SettingKeys.batchSlabbing)) {
            return;
        }
        GuiProperties tempGUIProperties = getGUIProperties().clone();
        //store the current output values (defaults included) explicitly in the copy
        refreshProperty(tempGUIProperties, PreferenceDefaults.outputImageNamingTemplateKey);
        refreshProperty(tempGUIProperties, PreferenceDefaults.saveImageFileTypeKey);
        refreshProperty(tempGUIProperties, PreferenceDefaults.saveImageCompressionTypeKey);
        refreshProperty(tempGUIProperties, PreferenceDefaults.saveImageCompressionQualityKey);
        refreshProperty(tempGUIProperties, PreferenceDefaults.saveImageBitsPerColorKey);
        refreshProperty(tempGUIProperties, PreferenceDefaults.saveImageRescaleKey);
        refreshProperty(tempGUIProperties, PreferenceDefaults.saveImagePropagateExifKey);

        GuiProperties props = getGUIProperties();
        //set the output properties from the slab-specific values so the dialog shows those
        copyProperty(props, PreferenceDefaults.outputImageNamingTemplateKey, PreferenceDefaults.slabbingOutputImageNamingTemplateKey);
        copyProperty(props, PreferenceDefaults.saveImageFileTypeKey, PreferenceDefaults.slabbingSaveImageFileTypeKey);
        copyProperty(props, PreferenceDefaults.saveImageCompressionTypeKey, PreferenceDefaults.slabbingSaveImageCompressionTypeKey);
        copyProperty(props, PreferenceDefaults.saveImageCompressionQualityKey, PreferenceDefaults.slabbingSaveImageCompressionQualityKey);
        copyProperty(props, PreferenceDefaults.saveImageBitsPerColorKey, PreferenceDefaults.slabbingSaveImageBitsPerColorKey);
        copyProperty(props, PreferenceDefaults.saveImageRescaleKey, PreferenceDefaults.slabbingSaveImageRescaleKey);
        copyProperty(props, PreferenceDefaults.saveImagePropagateExifKey, PreferenceDefaults.slabbingSaveImagePropagateExifKey);

        boolean propUseDialog = true;
        if (propUseDialog) {
            ensureApController();
            processor.showSlabPage();
            if (processor.isCancelled()) {
                propUseDialog = false;
            } else {
                // Moves the values edited in the dialog into the slab keys of the copy. The copy
                // then replaces the live properties.
                tempGUIProperties.setProperty(PreferenceDefaults.slabbingOutputImageNamingTemplateKey, props.getProperty(PreferenceDefaults.outputImageNamingTemplateKey));
                tempGUIProperties.setProperty(PreferenceDefaults.slabbingSaveImageFileTypeKey, props.getProperty(PreferenceDefaults.saveImageFileTypeKey));
                tempGUIProperties.setProperty(PreferenceDefaults.slabbingSaveImageCompressionTypeKey, props.getProperty(PreferenceDefaults.saveImageCompressionTypeKey));
                tempGUIProperties.setProperty(PreferenceDefaults.slabbingSaveImageCompressionQualityKey, props.getProperty(PreferenceDefaults.saveImageCompressionQualityKey));
                tempGUIProperties.setProperty(PreferenceDefaults.slabbingSaveImageBitsPerColorKey, props.getProperty(PreferenceDefaults.saveImageBitsPerColorKey));
                tempGUIProperties.setProperty(PreferenceDefaults.slabbingSaveImageRescaleKey, props.getProperty(PreferenceDefaults.saveImageRescaleKey));
                tempGUIProperties.setProperty(PreferenceDefaults.slabbingSaveImagePropagateExifKey, props.getProperty(PreferenceDefaults.saveImagePropagateExifKey));
            }
        }
        //now sync
        BatchList sourceBatchList = batchModel.getBatchList();
        // Synchronizing, re-setting the batch list, recording trial use and resetting the
        // workspace happen only when the slab page was not cancelled.
        if (propUseDialog) {
            new BatchBuilder(frame, engine, sourceBatchList, props, tempGUIProperties).build();
        }
        // Restores every property from the copy made at the top, whether the dialog was accepted
        // or cancelled. The general output keys get back the values saved in the copy, so the slab
        // values copied into them below never stay in effect. On acceptance, the copy also carries
        // the edited slab values.
        getGUIProperties().clear();
        getGUIProperties().putAll(tempGUIProperties);
        if (propUseDialog) {
            batchModel.setBatchList(sourceBatchList);
            licenseManager.storeTrialInfo(SettingKeys.batchSlabbing);
            resetWorkspace();
        }
    }


    /**
     * The destination key comes first and the source key second.
     */
    void copyProperty(GuiProperties props, String destinationKey, String sourceKey) {
        props.setProperty(destinationKey, props.getProperty(sourceKey));
    }


    void refreshProperty(GuiProperties props, String refreshKey) {
        props.setProperty(refreshKey, props.getProperty(refreshKey));
    }


    public void openBatchFile(boolean addToExisting) {
        initBatchChooser();
        restoreChooserSize(batchChooser, PreferenceDefaults.batchScriptFileChooserSizeKey);
        int choice = batchChooser.showOpenDialog(frame);
        saveChooserSize(batchChooser, PreferenceDefaults.batchScriptFileChooserSizeKey);
        if (choice == FileChooserDialog.APPROVE_OPTION) {
            File chosen = batchChooser.getSelectedFile();
            loadBatchScript(chosen.getAbsolutePath(), addToExisting);
        }
    }


    void loadBatchScript(String scriptPath, boolean addToExisting) {
        try {
            File file = ZipAwareFileSystemView.getInstance().createFileObject(scriptPath);
            BatchList batchList = new BatchList(this);
            try (InputStream inStrm = ZipAwareFileSystemView.getInstance().openStream(file)) {
                XmlReader reader = new XmlReader(inStrm);
                XmlChildReader queue = reader.readNestedObject("BatchQueue");
                batchList.load(queue, this);
            }
            // Appending copies the loaded entries into the model's current list and then sets that
            // list again.
            if (addToExisting) {
                BatchList existing = batchModel.getBatchList();
                for (int i = 0; i < batchList.size(); i++) {
                    existing.add(batchList.get(i));
                }
                batchModel.setBatchList(existing);
            } else {
                batchModel.setBatchList(batchList);
            }
        } catch (Exception ex) {
            // Any failure leaves the batch model unchanged and is reported in a dialog and on
            // standard output.
            String warn = "Batch file " + scriptPath + " does not exist or cannot be read as a batch script.";
            String detail = ex.getMessage();
            if (detail != null) {
                warn = warn + "\n Detailed error message was: " + detail;
            }
            JOptionPane.showMessageDialog(getDialogParent(),
                    warn,
                    "Batch file cannot be read",
                    JOptionPane.ERROR_MESSAGE);
            System.out.println(warn);
            ex.printStackTrace(System.out);
        }
    }


    static String writtenByKey = "WrittenBy";
    boolean stateFlag;


    public void saveBatchFile() {
        initBatchChooser();
        restoreChooserSize(batchChooser, PreferenceDefaults.batchScriptFileChooserSizeKey);
        int choice = batchChooser.showSaveDialog(frame);
        saveChooserSize(batchChooser, PreferenceDefaults.batchScriptFileChooserSizeKey);
        if (choice != FileChooserDialog.APPROVE_OPTION) {
            return;
        }
        File batchScriptFile = batchChooser.getSelectedFile();
        BatchList batchList = batchModel.getBatchList();
        // The XML is built before the file checks, so a cancelled overwrite discards it.
        XmlWriter writer = new XmlWriter("ZereneStackerBatchScript");
        writer.writeString(writtenByKey, "Acme Imager " + VersionInfo.getVersionString());
        writer.writeObject("BatchQueue", batchList);
        try {
            // Entries inside zip archives are read-only here. Rejecting them goes to the error
            // dialog.
            if (batchScriptFile instanceof ZipEntryFile) {
                throw new RuntimeException("Cannot write into a zip archive.");
            }
            // The prompt appears only if the chooser has not already allowed overwriting. The
            // default button cancels the save.
            if (batchScriptFile.exists() && !batchChooser.isOverwriteAllowed()) {
                Object overwriteOptions[] = {"Yes, replace it", "No, cancel the save"};
                int overwriteAnswer = JOptionPane.showOptionDialog(getDialogParent(),
                        batchScriptFile.getPath() + " already exists.  Do you want to replace it?",
                        "File or directory already exists",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE,
                        null,     //no custom icon
                        overwriteOptions,  //button titles
                        overwriteOptions[1] //default button = "No, cancel the save"
                );
                if (overwriteAnswer != JOptionPane.YES_OPTION) {
                    return;
                }
            }
            try (FileOutputStream out = new FileOutputStream(batchScriptFile)) {
                writer.write(out);
            }
            System.out.println("Batch file saved to: " + batchScriptFile.getPath());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(getDialogParent(),
                    "Batch file " + batchScriptFile.getAbsolutePath() + " cannot be written.\nError was: " + ex.getMessage(),
                    "Batch file cannot be written",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
    }


    public void saveAdjustmentParameters() {
        if (!licenseManager.promptStartTrial(SettingKeys.exportAdjustmentParameters)) {
            return;
        }
        initAdjustmentChooser();
        frame.restoreChooserSize(adjustmentChooser, PreferenceDefaults.adjustmentParametersFileChooserSizeKey);
        int choice = adjustmentChooser.showSaveDialog(frame);
        frame.saveChooserSize(adjustmentChooser, PreferenceDefaults.adjustmentParametersFileChooserSizeKey);
        if (choice != FileChooserDialog.APPROVE_OPTION) {
            return;
        }
        File adjustmentParametersFile = adjustmentChooser.getSelectedFile();
        try {
            // Both sides of the non-short-circuit & are always evaluated.
            if (adjustmentParametersFile.exists() & !adjustmentChooser.isOverwriteAllowed()) {
                Object overwriteOptions[] = {"Yes, replace it", "No, cancel the save"};
                int overwriteAnswer = JOptionPane.showOptionDialog(frame.getDialogParent(),
                        adjustmentParametersFile.getPath() + " already exists.  Do you want to replace it?",
                        "File or directory already exists",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE,
                        null,     //no custom icon
                        overwriteOptions,  //button titles
                        overwriteOptions[1] //default button = cancel
                );
                if (overwriteAnswer != JOptionPane.YES_OPTION) {
                    return;
                }
            }
            // A count of zero or less counts as failure. Trial use is recorded only on success.
            if (engine.saveAdjustmentParameters(adjustmentParametersFile) > 0) {
                licenseManager.storeTrialInfo(SettingKeys.exportAdjustmentParameters);
            } else {
                System.out.println("Problem writing adjustment parameters file!");
                throw new RuntimeException("Unknown cause");
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(frame.getDialogParent(),
                    "Adjustment parameters file " + adjustmentParametersFile.getAbsolutePath() + " cannot be written.\nError was: " + ex.getMessage(),
                    "Adjustment parameters file cannot be written",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
    }


    //exports images after alignment adjustments
    void saveAdjustedImages() {
        if (!licenseManager.promptStartTrial(SettingKeys.saveAdjustedInputImages)) {
            return;
        }
        EngineItem selectedItem = null;
        prepareSaveChooser();
        boolean allAligned = true;

        // The dirty flag marks which images the worker will save. All flags are cleared first,
        // then set again only for aligned selected items. Without the reset, images marked by an
        // earlier export would be saved again.
        for (PreviewCache src : engine.getSourceImages()) {
            src.setDirty(false);
        }

        final Vector<String> fileNames = new Vector<String>();
        Object values[] = fileList.getSelectedValues();
        // With no selection, the whole export is skipped without any message.
        if (values != null && values.length > 0) {
            for (Object value : values) {
                if (value instanceof EngineItem) {
                    EngineItem item = (EngineItem) value;
                    if (selectedItem == null) {
                        selectedItem = item;
                    }
                    if (item.getEngine().getRegistration() == null) {
                        allAligned = false;
                    } else {
                        item.getEngine().setDirty(true);
                        String result = item.getEngine().getSource().getName();
                        // The file name must contain a dot; the base name is the text before the
                        // last dot. For example, "IMG_0012.JPG" gives "IMG_0012". These base names
                        // are what confirmOverwrite checks.
                        fileNames.add(result.substring(0, result.lastIndexOf(".")));
                    }
                }
            }
            if (!allAligned) {
                Object options[] = {"Yes, proceed", "No, cancel the save"};
                int answer = JOptionPane.showOptionDialog(getDialogParent(),
                        "Some selected images have not been aligned yet.  \nDo you want to proceed with just the ones that have?",
                        "Some images have not been aligned.",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE,
                        null,     //no custom icon
                        options,  //button titles
                        options[1] //default button = "No, cancel the save"
                );
                if (answer != JOptionPane.YES_OPTION) {
                    return;
                }
            }

            //operation approved - ask where to put output images
            final File previousCurrentDirectory = currentProject.getCurrentDirectory();
            // The save chooser is shared with ordinary image saves. Its directory, selected file,
            // dialog type and title are saved here and restored at the end of this block.
            final File previousSelectedFile = currentProject.getSelectedFile();
            File subfolder = null;
            if (engine.getProjectDir().canWrite()) {
                subfolder = new File(engine.getProjectDir(), "AdjustedSourceImages");
                subfolder.mkdir();
            }

            final String previousDialogTitle = currentProject.getDialogTitle();
            currentProject.setSelectedFile(subfolder);
            currentProject.setCurrentDirectory(getInitialSaveFolder());
            currentProject.setDialogTitle("Save Adjusted Source Images in...");

            boolean gotImageType = false;
            int choice;
            File outPath = null;
            currentProject.setCurrentDirectory(getInitialSaveFolder());
            // Loops until the user cancels, which leaves outPath null, or approves a non-null
            // selection. An approval with nothing selected shows the dialog again.
            while (!gotImageType) {
                restoreChooserSize(currentProject, PreferenceDefaults.saveImageFileChooserSizeKey);
                choice = currentProject.showSaveDialog(frame);
                saveChooserSize(currentProject, PreferenceDefaults.saveImageFileChooserSizeKey);
                if (choice != FileChooserDialog.APPROVE_OPTION) {
                    //did not click "save" in the FileChooser
                    gotImageType = true;
                    continue;
                }
                //user has clicked the "save" button
                File selected = currentProject.getSelectedFile();
                if (selected != null) {
                    gotImageType = true;
                    outPath = selected; //get filename (sans extension!) and path
                }
            }
            if (!(outPath == null)) {
                // The preselected subfolder name can end up as the file name inside that same
                // folder. For example, .../AdjustedSourceImages/AdjustedSourceImages becomes
                // .../AdjustedSourceImages, so the folder itself is used.
                if (outPath.getName().equals(outPath.getParentFile().getName())) { //filename matches directory name
                    outPath = outPath.getParentFile();
                }

                updateOutputType();
                final String[] names = new String[fileNames.size()];
                for (int k = 0; k < names.length; k++) {
                    names[k] = (String) fileNames.get(k);
                }
                if (confirmOverwrite(outPath, names)) {
                    final File outDirectory = outPath;
                    // Transforming and saving run off the event thread. The completion message
                    // goes back through runOnEventThread.
                    Thread worker = new Thread(new Runnable() {
                        public void run() {
                            // These fields are reset on every run. The completion message on the
                            // event thread reads them after the loop.
                            bytesWritten = 0;
                            imagesSaved = 0;
                            String extension = getGUIProperties().getProperty(PreferenceDefaults.saveImageFileTypeKey);
                            for (PreviewCache engineImage : engine.getSourceImages()) {
                                if (!engineImage.isDirty()) {
                                    continue;
                                }
                                // The maximum equals the number of aligned selected images, which
                                // is also the number of dirty images.
                                setProgressMax(names.length);
                                setProgressValue(imagesSaved);
                                String inPath = engineImage.getSource().getName();
                                String outFilename = inPath.substring(0, inPath.lastIndexOf("."));
                                String outPath = new File(outDirectory, outFilename).getPath();
                                // The extension comes from the file-type preference and is added
                                // only when missing, compared in lower case. For example, with
                                // "tif", IMG_0012 becomes IMG_0012.tif.
                                if (!outPath.toLowerCase().endsWith("." + extension)) {
                                    outPath = outPath + "." + extension;
                                }
                                //overwrite any existing file
                                File file = new File(outPath);
                                try {
                                    // batchAborted is checked between loading, transforming and
                                    // saving. A break ends the whole loop, not just the current
                                    // image.
                                    if (!batchAborted) {
                                        Canvas alignmentETC = engineImage.getAlignmentData();
                                        if (!batchAborted) {
                                            RegistrationParameters registration = engineImage.getRegistration();
                                            Canvas toSave = engine.transformImage(alignmentETC, registration);
                                            if (!batchAborted) {
                                                BrightnessCorrectionParameters brightnessInstructions = engineImage.getBrightness();
                                                if (brightnessInstructions != null) {
                                                    brightnessInstructions.apply(toSave);
                                                }
                                                Object dm = null;
                                                // Any existing file is deleted just before writing.
                                                // The delete result is not checked.
                                                file.delete();
                                                long numBytes = engine.saveImage(toSave, new File(outPath));
                                                bytesWritten = bytesWritten + numBytes;
                                                imagesSaved++;
                                                System.out.println("Saved file " + outPath + ", writing " + numBytes + " bytes.");
                                                getGUIProperties().setProperty(PreferenceDefaults.saveImageFolderPathLastUsedKey, new File(outPath).getParent());
                                            } else {
                                                break;
                                            }
                                        } else {
                                            break;
                                        }
                                    } else {
                                        break;
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            ThreadUtil.runOnEventThread(new Runnable() {
                                public void run() {
                                    // The user gets either a beep or the summary dialog, never
                                    // both.
                                    if (guiProperties.getBoolean(PreferenceDefaults.beepOnSaveCompletionKey)) {
                                        Toolkit.getDefaultToolkit().beep();
                                    } else {
                                        DecimalFormat f = new DecimalFormat();
                                        f.setGroupingUsed(true);
                                        String done = "Saved " + imagesSaved + " image files.\n";
                                        String message = done + "Wrote " + f.format(bytesWritten) + " bytes of image files to directory " + outDirectory;
                                        JOptionPane.showMessageDialog(frame.getDialogParent(), message, "Image file size", JOptionPane.INFORMATION_MESSAGE);
                                    }
                                }
                            });
                            // Trial use is recorded unless the run was aborted, even if some
                            // images failed.
                            if (!batchAborted) {
                                //output images were saved successfully
                                licenseManager.storeTrialInfo(SettingKeys.saveAdjustedInputImages);
                            }
                            endBusy();
                        }
                    });
                    // Busy state is set before the worker starts; the worker clears it when it
                    // finishes.
                    startBusy(true, false);
                    worker.start();
                }
            }
            // This runs as soon as the worker starts, not when it finishes. The worker uses only
            // the captured outDirectory, not the chooser.
            currentProject.setCurrentDirectory(previousCurrentDirectory);
            currentProject.setSelectedFile(previousSelectedFile);
            currentProject.setDialogTitle(previousDialogTitle);
        }
    }


    void setInitialDirectory(FileChooserDialog chooser) {
        //use the original source folder from preferences, if one is set
        String folderPath = Project.getPreferences().getProperty(PreferenceDefaults.originalSourceFilesFolderKey);
        // An empty or missing preference leaves the chooser untouched. A path that is not a
        // directory passes null, so the chooser falls back to its own default.
        if (folderPath != null && !folderPath.equals("")) {
            File initialDir = new File(folderPath);
            if (!initialDir.isDirectory()) {
                initialDir = null;
            }
            chooser.setCurrentDirectory(initialDir);
            System.out.println("for LR project, saveChooser.getCurrentDirectory() = " + chooser.getCurrentDirectory());
        }
    }


    File getInitialSaveFolder() {
        File saveFolder = null;
        String strategy = getGUIProperties().getProperty(PreferenceDefaults.saveImageDefaultFolderStrategyKey);
        System.out.println("strategy for initial save output folder: " + strategy);
        // The strategy must be non-null. An unknown value leaves saveFolder null, which gives the
        // home-directory warning.
        if (strategy.equals(PreferenceDefaults.withSourceValue)) {
            File dir = null;
            String specifiedPath = Project.getPreferences().getProperty(PreferenceDefaults.originalSourceFilesFolderKey);
            // With no explicit source folder, the first source image's folder is used. A project
            // with no images yields null.
            if (specifiedPath == null || specifiedPath.equals("")) {
                PreviewCache engineImage = null;
                if (engine.getSourceImages().size() > 0) {
                    engineImage = engine.getSourceImages().get(0);
                }
                if (engineImage != null) {
                    File sourceImagePath = new File(engineImage.getSource().getPath());
                    dir = sourceImagePath.getParentFile();
                }
            } else {
                dir = new File(specifiedPath);
            }
            saveFolder = dir;
        }
        if (strategy.equals(PreferenceDefaults.usePreviousValue)) {
            String specifiedPath = getGUIProperties().getProperty(PreferenceDefaults.saveImageFolderPathLastUsedKey);
            if (specifiedPath != null) {
                saveFolder = new File(specifiedPath);
            }
        }
        if (strategy.equals(PreferenceDefaults.useSpecifiedValue)) {
            String specifiedPath = getGUIProperties().getProperty(PreferenceDefaults.saveImageFolderPathSpecifiedKey);
            if (specifiedPath != null) {
                saveFolder = new File(specifiedPath);
            }
        }
        if (saveFolder == null) {
            JOptionPane.showMessageDialog(getDialogParent(),
                    "Warning: Default initial folder could not be determined.\nThe file navigator panel will use your home directory as a default folder.",
                    "Default folder could not be determined",
                    JOptionPane.WARNING_MESSAGE);
        } else if (!saveFolder.exists() || !saveFolder.canWrite()) {
            JOptionPane.showMessageDialog(getDialogParent(),
                    "Warning: Folder " + saveFolder.getPath() + " does not exist or cannot be written.\nThe file navigator panel will use your home directory as a default folder.",
                    "Default folder is not usable",
                    JOptionPane.WARNING_MESSAGE);
            saveFolder = null;
        }
        if (saveFolder == null) {
            saveFolder = (new File(System.getProperty("user.home")));
        }
        System.out.println("Returning save output image initial folder = " + saveFolder);
        return saveFolder;
    }


	JMenuItem addFilesItem;
	static boolean autoStartFlag = false;
	static boolean autoSaveFlag = false;
	static boolean autoQuitFlag = false;
	static boolean noSplashFlag = false;
	static String batchScriptPath = null;
	static boolean consoleFlag = false;
	static boolean debugFlag = false;

	boolean layoutChanged = false;

	static GuiProperties defaultGUIProperties = null;

	/*Code for save image*/
	
	
	void saveImages()
	{
		initSaveChooser();
		if(getGUIProperties().getBoolean(PreferenceDefaults.showPrefsPanelDuringImageSaveKey))
		{
			// The format dialog is shown only when the chooser is not already carrying the params
			// panel.
			if(currentProject.getParamsPanel()!=currentProjectState)
			{
				if(0!=showImageFormatDialog()) return;	//return if canceled
			}
		}
		prepareSaveChooser();
		setInitialDirectory(currentProject);
		File initialDirectory = getInitialSaveFolder();
		ProjectItem pistol = (ProjectItem)outputList.getSelectedValue();
		String initialFileName = pistol.getProject().getDescription();
		if(!currentProject.isOverwriteAllowed())
		{
			// The file type is appended only for projects not yet named, e.g. "Stack" with type
			// "tif" gives "Stack.tif".
			initialFileName += "." + getGUIProperties().getProperty(PreferenceDefaults.saveImageFileTypeKey);
		}
		File f = new File(initialDirectory, initialFileName);
		currentProject.setSelectedFile(f);
		boolean autohallowed = false;
		File saveFile = null;
		// The dialog reopens until the chosen path canonicalizes and its parent folder is
		// writable. A null selection or an IOException also loops. Only Cancel leaves without
		// saving.
		while (!autohallowed)
		{
			restoreChooserSize(currentProject, PreferenceDefaults.saveImageFileChooserSizeKey);
			int returnVal = currentProject.showSaveDialog(frame);
			saveChooserSize(currentProject, PreferenceDefaults.saveImageFileChooserSizeKey);
			if (returnVal != FileChooserDialog.APPROVE_OPTION)
			{
				return;
			}
			saveFile = currentProject.getSelectedFile();
			if (saveFile != null)
			{
				try
				{
					if (saveFile.getCanonicalPath() != null)
					{
						if (!saveFile.getParentFile().canWrite())
						{
							JOptionPane.showMessageDialog(getDialogParent(),
												"Directory does not exist or is not writable: \n" 
												+ saveFile.getParentFile().getPath(),
												"Directory is not writable", JOptionPane.ERROR_MESSAGE);
							continue;
						}
						autohallowed = true;
					}
				}
				catch (IOException io)
				{
					JOptionPane.showMessageDialog(getDialogParent(),
							"Illegal file name or directory path: \n" + saveFile.getPath(),
							"Illegal file name or directory path", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
		File directoryFile = currentProject.getCurrentDirectory();
		final Object[] pistols = outputList.getSelectedValues();
		final ProjectItem[] items = new ProjectItem[pistols.length];
		for(int i=0; i<pistols.length; i++)
		{
			items[i] = (ProjectItem)pistols[i];
		}
		// With several outputs selected, each file is named after its own project in the chooser's
		// folder, so the typed name, minus any image extension, must still equal the first
		// selected project's name. For project "Stack", "Stack.tif" passes and "Other.tif" is
		// refused.
		if(items.length>1)
		{
			final String baseName = getBaseName(saveFile);
			if(!baseName.equals(pistol.getProject().getDescription()))
			{
				JOptionPane.showMessageDialog(getDialogParent(), 
						"Cannot change file name when saving multiple files.", "Cannot change file name", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		// Must run before fileType is read below, because it rewrites the saved file type from the
		// name the user typed.
		updateOutputType();
		final String fileType = getGUIProperties().getProperty(PreferenceDefaults.saveImageFileTypeKey);
		String firstExistingFile = null;
		int existencount = 0;
		// This pre-scan builds each path the same way the save thread does, so the overwrite
		// prompt covers exactly the files that thread deletes and rewrites.
		for(ProjectItem item: items)
		{
			String filePath = saveFile.getPath();
			if(items.length>1)
			{
				filePath = new File(directoryFile, item.getProject().getDescription()).getPath();
			}
			System.out.println("doSaveImage, filePath from file chooser = \"" + filePath + "\"");
			// The extension test is case-insensitive, so "Stack.TIF" with type "tif" gets no
			// second extension, while "Stack" becomes "Stack.tif".
			if(!filePath.toLowerCase().endsWith("."+ fileType))
			{
				filePath += "." + fileType;
			}
			System.out.println("file path with type appended = \"" + filePath + "\"");
			if(new File(filePath).exists())
			{
				System.out.println("file already exists");
				existencount++;
				if(firstExistingFile==null)
				{
					firstExistingFile = filePath;
				}
			}
		}
		if(firstExistingFile != null)
		{
			int whichButton = 0;
			// Several existing files always prompt. A single one prompts only on Mac OS X or when
			// the chooser reports overwrite is not allowed. Otherwise whichButton stays 0 and the
			// save proceeds.
			if(existencount>1)
			{
				Object[] options = {"Yes, replace them all",
	            "No, cancel the save"};
				String msg = "" + existencount + " of the files to be saved already exist.\nThe first existing file is: " +  firstExistingFile + " \nDo you want to replace existing files?";
				whichButton = JOptionPane.showOptionDialog(getDialogParent(),
				    msg,
				    "Files already exist",
				    JOptionPane.YES_NO_OPTION,
				    JOptionPane.WARNING_MESSAGE,
				    null,     //don't use a custom Icon
				    options,  //the titles of buttons
				    options[1]); //default button title
			}
			else if(ComputerConfiguration.isMacOSX() || !currentProject.isOverwriteAllowed())
			{
				// On Mac OS X always ask before replacing a single file
				Object[] options = {"Yes, replace it",
			            "No, cancel the save"};
				String msg = "File " + firstExistingFile + " already exists. \nDo you want to replace it?";
				whichButton = JOptionPane.showOptionDialog(getDialogParent(),
				    msg,
				    "File already exists",
				    JOptionPane.YES_NO_OPTION,
				    JOptionPane.WARNING_MESSAGE,
				    null,     //don't use a custom Icon
				    options,  //the titles of buttons
				    options[1]); //default button title
			}
			// Any answer but the first option cancels, including closing the dialog, which returns
			// -1.
			if(whichButton!=0)
			{
				return;
			}
		}
		if(saveFile != null && pistol != null)
		{
			String canonicalPath = null;
			try
			{
				canonicalPath = saveFile.getCanonicalPath();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
			final String canonicalFinal = canonicalPath;

			Thread saveThread;

			final File directory = directoryFile;
			// Saving runs off the event thread. An exception on one file is printed and the loop
			// moves on to the next file. endBusy runs once, after the whole loop.
			saveThread = new Thread(new Runnable()
			{
				public void run()
				{
					String outputImagePath = null;
					int saved = 0;
					for(ProjectItem item: items)
					{		
						outputImagePath = canonicalFinal;
						if(items.length>1)
						{
							File outputImageFile = new File(directory, item.getProject().getDescription());
							outputImagePath = outputImageFile.getPath();
						}
						if(!outputImagePath.toLowerCase().endsWith("."+ fileType))
						{
							outputImagePath += "." + fileType;
						}
						File f = new File(outputImagePath);
						// Existing files are deleted only after the user has agreed to replace
						// them above.
						f.delete();	//replace any existing file
						try
						{
							bytesWritten = engine.saveImage(item.getProject().getImage(),
									new File(outputImagePath));
							item.getProject().setLoaded(true);
							saved++;
							System.out.println("Saved file " + outputImagePath + ", writing " + bytesWritten + " bytes.");
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
					// outPath and bytesWritten describe the last item in the loop.
					final String outPath = outputImagePath;
					final int savedCount = saved;
					// The beep, dialog and property update touch Swing, so they run on the event
					// thread.
					ThreadUtil.runOnEventThread(new Runnable(){
						public void run()
						{
							if(guiProperties.getBoolean(PreferenceDefaults.beepOnSaveCompletionKey))
							{
								Toolkit.getDefaultToolkit().beep();
							}
							else
							{
								DecimalFormat format = new DecimalFormat();
								format.setGroupingUsed(true);
								String msg = "";
								if(items.length>1 || savedCount<items.length)
								{
									msg = "Saved " + savedCount + " image files.\n";
								}
								msg += "Wrote " + format.format(bytesWritten) + " bytes to file " + outPath;
								JOptionPane.showMessageDialog(getDialogParent(), msg, "Image file size", JOptionPane.INFORMATION_MESSAGE);
							}
							// Records the parent of the chooser's path as the last-used folder, in
							// multi-file mode as well.
							getGUIProperties().setProperty(
									PreferenceDefaults.saveImageFolderPathLastUsedKey,
									new File(canonicalFinal).getParent());
						}
					});
					endBusy();
				}
			});
			
			// The busy state is set before the thread starts, so the thread's endBusy always
			// follows it.
			startBusy(true,false);
			saveThread.start();
		}
	}
	/**
	 * Strip a .jpg, .jpeg, .tif or .tiff extension from the file name if present
	 */
	String getBaseName(File file){
		String fileName = file.getName();
		String lower = fileName.toLowerCase();
		int stripBy = 0;	//Number of characters to strip from the file name
		//only for image types
		if(lower.endsWith(".jpg")||lower.endsWith(".tif"))
		{
			stripBy = 4;
		}
		if(lower.endsWith(".jpeg")||lower.endsWith(".tiff"))
		{
			stripBy = 5;
		}
		if(stripBy>0)
		{
			fileName = fileName.substring(0, fileName.length()-stripBy);
		}
		return(fileName);
		
	}
	/**
	 * Sets the output type property from the name the user typed in,
	 * falling back to the file chooser's filter selection only when the
	 * name has no known image extension.
	 */
	private void updateOutputType()
	{
		// A typed .jpg/.jpeg or .tif/.tiff decides the type. Otherwise the chooser's filter does,
		// and it must be an ExtensionFileFilter for the cast below.
		String lower =  currentProject.getSelectedFile().getName().toLowerCase();
		if(lower.endsWith(".jpg")||lower.endsWith(".jpeg"))
		{
			getGUIProperties().setProperty(PreferenceDefaults.saveImageFileTypeKey, "jpg");
			// JPEG output is fixed at 8 bits per color. TIFF keeps the current bit depth.
			getGUIProperties().setInt(PreferenceDefaults.saveImageBitsPerColorKey, 8);
		}
		else if(lower.endsWith(".tif")||lower.endsWith(".tiff"))
		{
			getGUIProperties().setProperty(PreferenceDefaults.saveImageFileTypeKey, "tif");
		}
		else
		{
			ExtensionFileFilter filter = (ExtensionFileFilter) currentProject.getFileFilter();
			String selectedExt = filter.getDefaultExtension();
			getGUIProperties().setProperty(PreferenceDefaults.saveImageFileTypeKey, selectedExt);
			if(selectedExt.equals("jpg"))
			{
				getGUIProperties().setInt(PreferenceDefaults.saveImageBitsPerColorKey, 8);
			}
		}
		//make the saveparams panel follow the output type settings
		if(currentProject.getParamsPanel()==currentProjectState)
		{
			// Keeps the params panel in step only while it is the one attached to the chooser.
			storeFormatPanel(currentProjectState);
		}
	}
	/**
	 * Asks the user before replacing existing files.
	 * 
	 * @return true if OK to proceed
	 */
	private boolean confirmOverwrite(File directory, String[] files)
	{
		boolean flagproceed = true;
		String fileType = getGUIProperties().getProperty(PreferenceDefaults.saveImageFileTypeKey);
		String firstExistingFile = null;
		int existencount = 0;
		for(String filename: files)
		{
			String filePath = new File(directory,filename).getPath();
			if(!filePath.toLowerCase().endsWith("."+ fileType))
			{
				filePath += "." + fileType;
			}
			File f = new File(filePath);
			if(f.exists())
			{
				existencount++;
				if(firstExistingFile==null)
				{
					firstExistingFile = filePath;
				}
			}
		} 
		if(firstExistingFile !=null){
			int whichButton = 0;
			if(existencount>1)
			{
				Object[] options = {"Yes, replace them all",
	            "No, cancel the save"};
				String msg = "" + existencount + " of the files to be saved already exist.\nThe first existing file is: " +  firstExistingFile + " \nDo you want to replace existing files?";
				whichButton = JOptionPane.showOptionDialog(getDialogParent(),
				    msg,
				    "Files already exist",
				    JOptionPane.YES_NO_OPTION,
				    JOptionPane.WARNING_MESSAGE,
				    null,     //don't use a custom Icon
				    options,  //the titles of buttons
				    options[1]); //default button title
			}
			else if(!currentProject.isOverwriteAllowed())
			{
				Object[] options = {"Yes, replace it",
			            "No, cancel the save"};
				String msg = "File " + firstExistingFile + " already exists. \nDo you want to replace it";
				whichButton = JOptionPane.showOptionDialog(getDialogParent(),
				    msg,
				    "File already exists",
				    JOptionPane.YES_NO_OPTION,
				    JOptionPane.WARNING_MESSAGE,
				    null,     //don't use a custom Icon
				    options,  //the titles of buttons
				    options[1]); //default button title
			}
			if(whichButton!=0)
			{
				flagproceed = false;
			}
		}
		return flagproceed;
	}

	
	/**
	 * Apply options from preferences that control the startup action.
	 */
	private void applyStartupOptions()
	{
    	if(guiProperties.getBoolean(PreferenceDefaults.resetLayoutForEachProjectKey))
    	{
			tileSideBySide();
    	}
    	if(guiProperties.getBoolean(PreferenceDefaults.resetScaleForEachProjectKey))
    	{
    		// Both flags are set together when scale is reset for each project.
    		busyFlag = true;
        	forceFlagM = true;
    	}
    	setStackingFlag(false);
	}
	
	/**
	 * Create a new project on the event thread.
	 * 
	 * @param files if not null, the first file decides the project folder under the "same as source" strategy
	 */
	void openProjectFromFiles(final File[] files)
	{
		ThreadUtil.runOnEventThread(new Runnable()
		{
			public void run()
			{
		    	applyStartupOptions();
				
				String prefix = Project.DEFAULT_PROJECT_NAME;
				String newName = TextUtils.appendTimestamp(prefix, true);
				File f = null;
		 		String strategy = guiProperties.getProperty(PreferenceDefaults.newProjectPlacementStrategyKey);

		 		// Loops until f is set. An unknown strategy leaves f null, which falls into the
		 		// not-writable prompt with "(none specified)".
		 		while(f == null)
		 		{
			 		if(strategy.equals(PreferenceDefaults.alwaysAskValue))
			 		{
			 			f = chooseSaveLocation();
			 			if(f == null)
			 			{
			 	    		engine = null;
			 				return;
			 			}
			 		}
			 		else if(strategy.equals(PreferenceDefaults.sameAsSourceValue))
			 		{
			 			//Is the first file a zip?
			 			if(files == null || (files[0] instanceof ZipEntryFile))
			 			{
			 				f = new File(getApplicationTempDirectory(), newName);
			 			}
			 			else
			 			{
			 				f = new File(files[0].getParentFile(), newName);
			 			}
			 		}
			 		else if(strategy.equals(PreferenceDefaults.inSpecifiedDirectoryValue))
			 		{
			 			String openPath = guiProperties.getProperty(PreferenceDefaults.newProjectSpecifiedDefaultDirectoryKey);
			 			if(openPath != null && !openPath.trim().isEmpty())
			 			{
			 				f = new File(openPath, newName);
			 			}
			 			else
			 			{
			 				f = new File(getApplicationTempDirectory(), newName);
			 			}
			 		}
			 		else if(strategy.equals(PreferenceDefaults.inApplicationDefaultDirectoryValue))
			 		{
		 				f = new File(getApplicationTempDirectory(), newName);
			 		}
			 		if(f!=null)
			 		{
						f.mkdirs();
			 		}
			 		//confirm it is writable
					if(f==null || !f.canWrite())
					{
						String msg = "(none specified)";
						if(f != null)
						{
							msg = f.getAbsolutePath();
						}
						// The parent of temp/newName is the application temp directory itself.
						String defaultDirectory = (new File(getApplicationTempDirectory(),newName)).getParentFile().getAbsolutePath();
						Object[] options = { "Try again", "Create default", "Cancel"};
						int returnVal = 
								JOptionPane.showOptionDialog(getDialogParent(),
							    "<html>Cannot create new project as specified.  Project name was:<br> <br>"+ msg 
							    + "<br> <br>Try again, or create a new default project?" + "<br><br>(Default would be in " + defaultDirectory +" )</html>" ,
							    "Specify New Project?",
							    JOptionPane.YES_NO_CANCEL_OPTION,
							    JOptionPane.WARNING_MESSAGE,
							    null,     //don't use a custom Icon
							    options,  //the titles of buttons
							    options[0]); //default button title
						// "Try again" clears f and switches to asking for a location. "Create
						// default" leaves the loop, and its folder is checked below. Closing the
						// dialog matches no branch and keeps the unwritable f, which then fails
						// the check below.
						if(returnVal == JOptionPane.YES_OPTION)
						{
							f = null;
					 		strategy = PreferenceDefaults.alwaysAskValue;
						}
						else if(returnVal == JOptionPane.NO_OPTION)
						{
							f = new File(getApplicationTempDirectory(), newName);
					 		strategy = PreferenceDefaults.alwaysAskValue;
						}
						else if(returnVal == JOptionPane.CANCEL_OPTION)
						{
			 	    		engine = null;
		
							return;
						}
					}
		 		}
				f.mkdirs();
				if(!f.canWrite())
				{
					JOptionPane.showMessageDialog(getDialogParent(),
							"Cannot write project: " + f.getPath(),
							"Cannot write project",
							JOptionPane.ERROR_MESSAGE);
		    		engine = null;
		    		return;
				}
	    		engine = Project.create(f);
	 			// Project.create may return null, leaving engine null and the project uncreated.
	 			if(engine != null)
	 			{
    				// The listener is set before flush and saveOrLoad, so events from loading
    				// reach this frame.
    				engine.setListener(frame);
    				Project.setDefaultPreferences(guiProperties);
    				engine.flush();
					currentFilePath = null;
					currentProject = null;
		    		engine.saveOrLoad();
		    		refreshFileLists();
		    		// Only a location picked by the user can differ from the timestamped default
		    		// name.
		    		if(!f.getName().equals(newName))
		    		{
		    			// Then a name override was selected
		    			engine.setNamed(true);
		    		}
		    		// lastError is used as a file path here; its folder is stored as the original
		    		// source folder.
		    		if(closeOnFinish)
		    		{
		    			engine.setMoveSources(true);
		    			if(lastError != null)
		    			{
		    				File lastFile = new File(lastError);
		    				File lastfilepath = lastFile.getParentFile();
		    				String p = lastfilepath.getPath();
		    				Project.getPreferences().setProperty(PreferenceDefaults.originalSourceFilesFolderKey, p);
		    			}
		    		}
	    		}
			}
		});
		// Any menu items or buttons that affect the state of the engine need to be refreshed
    	refreshMenuState();
	}

	/**
	 * Closes the current Project (if it is open), confirming with the user.
	 */
	void closeProject()
	{
		if(confirmCloseProject())
		{
			// Dereference the engine
			engine = null;
			scheduleRefresh();
		}
		// Controls are refreshed even when the user declines to close.
		refreshMenuState();
	}
	
	/**
	 * Loads an array of files on a background thread.  A batch script among them is loaded
	 * and started; the image files are sorted and added to the current project, or to a new
	 * project if none is open.
	 * 
	 * @param files
	 */
	public void addFiles(final File[] files)
	{
		final AtomicBoolean keepProject = new AtomicBoolean(false);
		if(batchPending)
		{
			ThreadUtil.runOnEventThread(new Runnable()
			{
				public void run()
				{
					if(!confirmCloseProject())
					{
						keepProject.set(true);
						return;
					}
				}
			});
			if(keepProject.get())
			{
				return;
			}
		}
		Thread furball = new Thread(new Runnable()
		{
			public void run()
			{
				boolean flagScript = false;
				Vector<File> acceptedFiles= new Vector<File>();
				for(File file: files)
				{
					collectFiles(acceptedFiles, file);
					// An abort is noticed between top-level entries, not inside collectFile.
					if(batchAborted)
					{
						break;
					}
				}
				if(!batchAborted)
				{
					// Load the batch script if that is what we have
					for(int i = 0; i < acceptedFiles.size(); i++)
					{
						File file = (File) acceptedFiles.get(i);
						// Only the first file named exactly "ZereneBatch.xml" (case-sensitive) is
						// taken as a script, and it is removed so it is not added as an image.
						if (file.getName().equals("ZereneBatch.xml"))
						{
							loadBatchScript(file.getAbsolutePath(), false);
							flagScript = true;
							acceptedFiles.remove(i);
							break;
						}
					}
					Vector<File> filtered = filterAcceptedFiles(acceptedFiles);
					if(!filtered.isEmpty())
					{
						File[] chopped = new File[filtered.size()];
						for(int i = 0; i<chopped.length; i++)
						{
							chopped[i] = filtered.get(i);
						}
						sortFiles(chopped);
			
						if(engine == null)
						{
							openProjectFromFiles(chopped);
						}
						
						// Rechecked because opening a project can fail or be cancelled, which
						// leaves engine null.
						if(engine != null)
						{
							engine.addSourceImages(chopped);
						}
					}
		    		// The busy state ends before a loaded script is started.
		    		endBusy();
					if(flagScript)
					{
						startAfterDelay();
					}
				}
				else
				{
					endBusy();
				}
			}
		});
		startBusy(true,true);
		furball.start();
		refreshMenuState();
	}
	
	/**
	 * Sort files by absolute path, in reverse order if the preference asks for it.
	 * 
	 * @param validFiles
	 */
	private void sortFiles(File[] validFiles)
	{
		// Reversing negates the comparison, so equal paths stay equal.
		final boolean reverse = getGUIProperties().getBoolean(PreferenceDefaults.sortNewFilesInReverseOrderKey);
		Arrays.sort(validFiles, new Comparator()
				{
					public int compareFiles(File f1, File f2)
					{
						int base = TextUtils.compareVersions(f1.getAbsolutePath(), f2.getAbsolutePath());
						if(reverse)
						{
							return -base;
						}
						return base;
					}
					@Override
					public int compare(Object p1, Object p2)
					{
						return compareFiles((File)p1, (File)p2);
					}
				}
		);
	}

	public ExtensionFileFilter getFileFilter()
	{
		return addInputAction.getFilter();
	}

	public FileSystemView getFileSystemView()
	{
		return fileSystemView;
	}
	
	/**
	 * Filter out the obviously not-image files from the input list.
	 * A project file opens its project folder instead of being added.
	 * 
	 * @param files not null
	 * @return vector of image files, limited to source image files;
	 *         returns empty collection rather than null if there were no valid files
	 */
	Vector<File> filterAcceptedFiles(Vector<File> files){
		Vector<File> valid = new Vector<File>();
		//1.determine the type of files that are supported
		ExtensionFileFilter filter = getFileFilter();
		boolean flagWarned = false;
		for(File file: files)
		{
			// Directories and .zip files are dropped here without any warning.
			if(file.isFile() && !file.getName().toLowerCase().endsWith(".zip"))
			{
				String name = file.getName();
				if(filter.accept(file))
				{
					valid.add(file);
					System.out.println("accepting file " + file.getAbsolutePath());
				}
				else 
				{
					// These files are skipped without a warning.
					if(name.equals("Thumbs.db")||name.equals(".DS_Store")
							||name.toLowerCase().endsWith(".txt")
							||file.getName().toLowerCase().endsWith(".rtf"))
					{
						// Silently skip system and text files
						continue;
					}
					// A project file opens its folder as a project rather than being added as a
					// source image.
					if(name.toLowerCase().endsWith(Project.PROJECT_EXTENSION))
					{
						File parentProjectDirectory = file.getParentFile();
						if(parentProjectDirectory!=null)
						{
							openProjectDirectory(parentProjectDirectory);
						}
						continue;	//Don't include the project file as an input file
					}
					else
					{
						System.out.println("rejecting file " + file.getPath());
						// Let user know that we ignored it
						if(!flagWarned)
						{
							flagWarned = true;
							ThreadUtil.runOnEventThread(new Runnable()
							{
								public void run()
								{
									JOptionPane.showMessageDialog(frame,
										"At least one file was ignored because it is not an image type that Focus Fusion Studio can handle." +
										"\nThe first such file was: " +
										file.getPath() +
										"\n\nNote that Focus Fusion Studio only accepts JPEG and TIFF files, not any format of RAW file. \n" +
										"You must convert RAW files to TIFF or JPEG (recommended 16-bit TIFF) before stacking.",
										"File ignored, incorrect type",
										JOptionPane.ERROR_MESSAGE);
								}
							});
						}
					}
				}
			}
		}
		return valid;
	}
	/**
	 * Transfer handler for dropping or pasting files, as a file list or a URI list.
	 */
	private TransferHandler createTransferHandler()
	{
		final String uriListMimeType = "text/uri-list;class=java.lang.String";

		return new TransferHandler() {
			/**
			 * Parse a line-delimited list of file URIs.
			 */
			private List<File> parseUriList(String uris) {
				List<File> list = new ArrayList<File>(1);
				// Splitting on CR and LF skips blank lines.
				StringTokenizer st = new StringTokenizer(uris,"\r\n");
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					// Lines beginning with "#" are comments in a text/uri-list.
					if (token.startsWith("#"))
						// the line is a comment
						continue;
					try {
						URI uri = new URI(token);
						list.add(new File(uri));
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
					catch(IllegalArgumentException e){
						// Not a plain file URI
						System.err.println("URI = " + token);
						e.printStackTrace();
					}
				}
				return list;
			}

			@Override
			public boolean canImport(JComponent c, DataFlavor[] flavors)
			{
				// If this flavor cannot be built it stays null, and only the Java file-list flavor
				// is accepted.
				DataFlavor uriListDataFlavor = null;
				try
				{
					uriListDataFlavor = new DataFlavor(uriListMimeType);
				}
				catch (ClassNotFoundException e1)
				{
					e1.printStackTrace();
				}
				// Flag to true if the data flavor is supported.
				boolean fileList = false;
				for (int i = 0; i < flavors.length; i++)
				{
					if (flavors[i].equals (DataFlavor.javaFileListFlavor)
							||flavors[i].equals (uriListDataFlavor))
					{
						fileList = true;
					}
				}
				return fileList;
			}

			@Override
			public boolean importData(JComponent c, Transferable t)
			{
				try
				{
					DataFlavor urlDF = new DataFlavor(uriListMimeType);
					List<File> uris = null;
					// The Java file list is preferred, and the URI list is used only when it is
					// absent.
					if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
					{
						@SuppressWarnings("unchecked")
						List<File> fileslist = (List<File>) (t.getTransferData(DataFlavor.javaFileListFlavor));
						uris = fileslist;
					}
					else
					{
						if (t.isDataFlavorSupported(urlDF))
						{
							String urlString = (String) (t.getTransferData(urlDF));
							uris = parseUriList(urlString);
						}
					}
					// When neither flavor yields data, the user is warned, yet the method still
					// returns true.
					if (uris == null)
					{
						JOptionPane.showMessageDialog(getDialogParent(), "The clipboard does not contain image files.", "Invalid clipboard contents",
								JOptionPane.WARNING_MESSAGE);
					}
					else
					{
						final List<File> droppedFiles = uris;
						Thread mythread = new Thread(new Runnable()
						{
							public void run()
							{
								Vector<File> vect = new Vector<File>();
								for(File file: droppedFiles)
								{
									// An abort stops copying the list, and then no files are
									// added.
									if(batchAborted)
									{
										break;
									}
									vect.add(file);
								}
								if(!batchAborted)
								{
									addSelectedFiles(vect);
								}
								endBusy();
							}
						});
						startBusy(true,true);
						mythread.start();
					}
					// Returns true once the files are handed to the background thread, before they
					// are processed.
					return true;
				}
				catch (UnsupportedFlavorException ufe)
				{
					ufe.printStackTrace();
					return false;
				}
				catch (IOException ieo)
				{
					ieo.printStackTrace();
					return false;
				}
				catch (ClassNotFoundException cnfe)
				{
					cnfe.printStackTrace();
					return false;
				}
			}
		};	
	}

	public boolean isBusyFlag2() {
		return busyFlag2;
	}

	public RetouchSession getRetouchSession() {
		return retouchSession;
	}

	/**
	 * Expands a traversable root one level, skipping hidden and "._" or ".DS_" entries. A root
	 * whose name ends in ".zip" is flattened instead: each child is collected recursively and is
	 * not filtered here. A non-traversable root is added as it stands. Setting batchAborted ends
	 * the scan early, keeping whatever was gathered so far.
	 */
	void collectFiles(Vector<File> result, File aRoot) {
		if (fileSystemView.isTraversable(aRoot)) {
			File[] children = fileSystemView.getFiles(aRoot, false);
			for (File subDir : children) {
				if (batchAborted) {
					return;
				}
				if (aRoot.getName().toLowerCase().endsWith(".zip")) {
					this.collectFiles(result, subDir);
				} else {
					// Skip hidden files and macOS metadata files
					if (subDir.isHidden() || subDir.getName().startsWith("._")
							|| subDir.getName().startsWith(".DS_")) {
						continue;
					}
					result.add(subDir);
				}
			}
		} else {
			result.add(aRoot);
		}
	}

	void addSelectedFiles(Vector<File> files) {
		int fileCount = files.size();
		File[] fList = new File[fileCount];
		for (int i = 0; i < files.size(); i++) {
			fList[i] = files.get(i);
		}
		// The user declined to close the project, so none of the files are added.
		if (this.handleProjectFiles(fList)) {
			return;
		}
		this.addFiles(fList);
		if (fileCount > 0) {
			addInputAction.getChooser().setCurrentDirectory(fList[0].getParentFile());
		}
		// When both apply, the chooser's directory comes from lastError, overriding the one taken
		// from the first file.
		if (closeOnFinish) {
			if (lastError != null) {
				File parentFile = new File(lastError).getParentFile();
				addInputAction.getChooser().setCurrentDirectory(parentFile);
			}
		}
	}

	// Handles the case that the user selected a project file or a directory
	// containing one; returns true if the current project was not closed.
	boolean exiting = false;

	/**
	 * A project file counts whether it is selected directly or sits one level inside a readable
	 * directory. The user is asked only when a project is already open.
	 */
	boolean handleProjectFiles(final File[] files) {

		// Reset on every call, so a refusal from an earlier call does not carry over.
		this.exiting = false;

		if (engine != null) {
			boolean containsProjectFiles = false;
			for (File f : files) {
				if (f.isFile()
						&& f.getName().toLowerCase()
								.endsWith(Project.PROJECT_EXTENSION)) {
					containsProjectFiles = true;
				} else if (f.isDirectory() && f.canRead()) {
					for (File f1 : f.listFiles()) {
						if (f1.isFile()
								&& f1.getName()
										.toLowerCase()
										.endsWith(Project.PROJECT_EXTENSION)) {
							containsProjectFiles = true;
						}
					}
				}
			}
			if (containsProjectFiles) {
				ThreadUtil.runOnEventThread(new Runnable() {
					@Override
					public void run() {
						// Set to true only when the user declines to close the open project, which
						// makes the caller drop the whole selection.
						exiting = !confirmCloseProject();
					}
				});
			}
		}

		return this.exiting;
	}

	/**
	 * Runs on every menu refresh, so each accelerator and mnemonic is reset each time. The
	 * recent-file loop assumes at least nine items and binds them to keys 1 to 9 with the shortcut
	 * modifier.
	 */
	void configureMenuShortcuts() {

		int shortcutKey = ComputerConfiguration.getActionEventMostCommonModifierMask();

		this.fileMenu.setMnemonic(KeyEvent.VK_F);
		this.editMenu.setMnemonic(KeyEvent.VK_E);
		this.stackMenu.setMnemonic(KeyEvent.VK_S);
		this.toolsMenu.setMnemonic(KeyEvent.VK_T);
		this.batchMenu.setMnemonic(KeyEvent.VK_B);
		this.optionsMenu.setMnemonic(KeyEvent.VK_O);
		this.helpMenu.setMnemonic(KeyEvent.VK_H);
		this.selectOutputMenu.setMnemonic(KeyEvent.VK_G);

		this.newProjectItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N,
				shortcutKey));
		this.newProjectItem.setMnemonic(KeyEvent.VK_N);

		this.addInputItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O,
				shortcutKey));
		this.addInputItem.setMnemonic(KeyEvent.VK_A);

		this.openItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O,
				shortcutKey | InputEvent.SHIFT_MASK));
		this.openItem.setMnemonic(KeyEvent.VK_O);

		this.closeProjectItem.setAccelerator(KeyStroke.getKeyStroke(
				KeyEvent.VK_W, shortcutKey | InputEvent.SHIFT_MASK));
		this.closeProjectItem.setMnemonic(KeyEvent.VK_C);

		this.saveImageItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
				shortcutKey));
		this.saveImageItem.setMnemonic(KeyEvent.VK_S);

		this.saveProjectAsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
				shortcutKey | InputEvent.SHIFT_MASK));

		this.saveOtherMenu.setMnemonic(KeyEvent.VK_T);

		for (int i = 0; i < 9; i++) {
			this.selectOutputItems[i].setMnemonic(KeyEvent.VK_1 + i);
			this.selectOutputItems[i].setAccelerator(KeyStroke.getKeyStroke(
					KeyEvent.VK_1 + i, shortcutKey));
		}

		// copyItem may be absent, so it is the only item here that is checked for null.
		if (this.exitItem != null) {
			this.exitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q,
					shortcutKey));
			this.exitItem.setMnemonic(KeyEvent.VK_X);
		}

		this.stackPMaxItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P,
				shortcutKey));
		this.stackPMaxItem.setMnemonic(KeyEvent.VK_P);

		this.stackDMapItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D,
				shortcutKey));
		this.stackDMapItem.setMnemonic(KeyEvent.VK_D);
		this.stackSelectedPMaxItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P,
				shortcutKey | InputEvent.SHIFT_MASK));

		this.stackSelectedDMapItem.setAccelerator(KeyStroke.getKeyStroke(
				KeyEvent.VK_D, shortcutKey | InputEvent.SHIFT_MASK));

		this.undoItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z,
				shortcutKey));
		this.redoItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y,
				shortcutKey));
	}
	


	// Produces the topmost visible window of the application.
	public Window getDialogParent() {
		// Later checks override earlier ones, so the order sets the priority: processor, then
		// progressListener, then dialog, then the frame.
		Window w = this.frame;
		if (this.dialog != null) {
			if (this.dialog.isVisible()) {
				w = this.dialog;
			}
		}
		if (this.batchModel != null) {
			if (this.batchModel.isVisible()) {
				w = this.batchModel;
			}
		}
		if (this.processor != null) {
			if (this.processor.isVisible()) {
				w = this.processor;
			}
		}
		return w;
	}

	/**
	 * Updates which menus, actions and controls are enabled and visible.
	 */
	public void refreshMenuState() {
		if (this.statusListener == null && DesktopSupport.isSupported()) {
			this.statusListener = DesktopSupport.getInstance();
		}
		

		ThreadUtil.runOnEventThread(new Runnable() {
			@Override
			public void run() {

				// The stop notice appears only once the busy state has ended; clearing the flag
				// shows it just once per abort.
				if (batchAborted && !busyFlag2) {
					JOptionPane.showMessageDialog(getDialogParent(),
							"Operation stopped by user request.",
							"Cancel completed", JOptionPane.INFORMATION_MESSAGE);
					batchAborted = false;
				}

				// A lone output is selected automatically, but only when no output is selected and
				// nothing is aligning or busy, so an existing choice is never replaced.
				if (bottomListModel.getSize() == 1 && bottomListModel.get(0) instanceof ProjectItem) {
					if (outputList.getSelectedIndices().length == 0) {
						if (!isRetouching() && !busyFlag2) {
							outputList.setSelectedIndex(0);
						}
					}
				}
				configureMenuShortcuts();
				newProjectAction.setEnabled(!busyFlag2 && engine == null);
				openProjectAction.setEnabled(!isRetouching() && !busyFlag2);
				closeProjectAction.setEnabled(!busyFlag2 && engine != null);
				saveProjectAction.setEnabled(!busyFlag2 && engine != null
						&& !isRetouching() && licenseManager.isActivated());
				saveProjectAsAction.setEnabled(!busyFlag2 && engine != null
						&& !isRetouching() && licenseManager.isActivated());
				// Needs at least one source image, while the align and stack actions below need at
				// least two.
				saveAdjustedInputsAction.setEnabled(!busyFlag2
						&& engine != null
						&& engine.getSourceImages().size() >= 1
						&& !isBusyTask()
						&& licenseManager.isLicensed());
				saveAdjustmentParametersAction.setEnabled(!busyFlag2
						&& engine != null
						&& !engine.getSourceImages().isEmpty()
						&& licenseManager
								.isFeatureEnabled(SettingKeys.exportAdjustmentParameters));
				// The menu stays usable while either of its two actions is.
				saveOtherMenu.setEnabled(saveAdjustedInputsAction.isEnabled()
						|| saveAdjustmentParametersAction.isEnabled());
				
				
				addInputAction.setEnabled(!busyFlag2 && !isBusyTask());
				if (exitAction != null) {
					exitAction.setEnabled(!busyFlag2);
				}

				alignAllAction.setEnabled(!busyFlag2 && engine != null
						&& engine.getSourceImages().size() > 1
						&& !isBusyTask());
				reverseOrderItem.setEnabled(!busyFlag2 && engine != null
						&& engine.getSourceImages().size() > 1
						&& !isBusyTask());
				sortByScaleItem.setEnabled(!busyFlag2 && engine != null
						&& engine.getSourceImages().size() > 1
						&& !isBusyTask());
				reorderMenu.setEnabled(reverseOrderItem.isEnabled()
						|| sortByScaleItem.isEnabled());
				pmaxStackAction.setEnabled(!busyFlag2 && engine != null
						&& engine.getSourceImages().size() > 1
						&& !isBusyTask());
				
				// These stacking variants follow the PMax action's state, so any change to its
				// conditions applies to all of them.
				dmapStackAction.setEnabled(pmaxStackAction.isEnabled());
				bothStackAction.setEnabled(pmaxStackAction.isEnabled());
				contrastWeightedAction
						.setEnabled(pmaxStackAction.isEnabled());
				
				
				selectedPMaxAction.setEnabled(!busyFlag2
						&& engine != null
						&& engine.getSourceImages().size() > 1
						&& fileList.getSelectedIndices().length > 1
						&& !isBusyTask());
				selectedDMapAction.setEnabled(selectedPMaxAction.isEnabled());
				// Watching needs a saved directory that is not blank after trimming.
				boolean watchEnabled = !busyFlag2
						&& !isRetouching()
						&& !guiProperties.getProperty(
								PreferenceDefaults.watchDirectoryChooserLastDirectoryKey)
								.trim().equals("");
				newImagePMaxAction.setEnabled(watchEnabled);
				stackNewImagesPMaxItem.setEnabled(watchEnabled);
				lightroomItem.setEnabled(!busyFlag2 && !ComputerConfiguration.isLinux());
				if (!busyFlag2) {
					finishStackButton.setVisible(false);
				}
				saveOutputImagesAction.setEnabled(!busyFlag2
						&& engine != null
						&& outputList.getSelectedIndex() >= 0
						&& !isBusyTask()
						&& licenseManager.isLicensed());
				
				startRetouchingAction.setEnabled(!isRetouching() && !busyFlag2
						&& engine != null && outputList.getSelectedIndex() >= 0
						&& !isStereoPreviewShowing());
				commitRetouchAction.setEnabled(isRetouching());
				cancelRetouchAction.setEnabled(isRetouching());
				undoAction.setEnabled(isRetouching() && retouchSession.canUndo());
				redoEditAction.setEnabled(isRetouching() && retouchSession.canRedo());

				startPreviewAction.setEnabled(bottomListModel.size() >= 2
						&& !isStereoPreviewShowing() && !isRetouching());
				stopStereoViewAction.setEnabled(isStereoPreviewShowing());
				makeStereoPairAction.setEnabled(outputList.getSelectedIndices().length >= 2
						&& !isBusyTask());
				fromInputFileAction.setEnabled(fileList.getSelectedIndices().length == 1);
				fromOutputImageAction.setEnabled(outputList.getSelectedIndices().length == 1);
				fileList.setEnabled(!isStereoPreviewShowing());
				
				
				outputList.setEnabled(!isRetouchActive());


				removeInputItem.setEnabled(!busyFlag2 && !isBusyTask()
						&& fileList.getSelectedIndices().length > 0);
				removeOutputItem.setEnabled(!busyFlag2 && !isBusyTask()
						&& outputList.getSelectedIndex() >= 0);

				removeMenu.setEnabled(removeOutputItem.isEnabled()
						|| removeInputItem.isEnabled());

				// Item i is shown and enabled only when there are more than i entries in the
				// output list, so with three outputs only the first three items appear.
				for (int i = 0; i < selectOutputItems.length; i++) {
					// One item per entry in the list model
					boolean enableFlag = !busyFlag2 && engine != null
							&& bottomListModel.getSize() > i && !isBusyTask()
							&& licenseManager.isLicensed();
					selectOutputItems[i].setEnabled(enableFlag);
					selectOutputItems[i].setVisible(enableFlag);
				}
				selectOutputMenu.setEnabled(selectOutputItems[0].isEnabled());
				emailSupportItem.setEnabled(statusListener != null
						&& statusListener.isAvailable(DesktopSupport.MODE_SECOND));
				onlineDocumentationItem.setEnabled(statusListener != null
						&& statusListener.isAvailable(DesktopSupport.MODE_FIRST));

				batchDialogAction.setEnabled(true);
				loadScriptAction.setEnabled(!busyFlag2);
				appendScriptAction.setEnabled(!busyFlag2);

				// Fix the progress bar height while keeping its current width
				Dimension pbDim = new Dimension(progressBar.getWidth(), 10);
				progressBar.setPreferredSize(pbDim);
				progressBar.setMaximumSize(pbDim);
				if (busyFlag2) {
					if (exitAllowed) {
						abortButton.setVisible(true);
					}
					// The marker logged here matches the busy state being shown.
					logProgressEvent(showMarker);
					progressPanel.setVisible(true);
					toolBar.validate();
					toolBar.setSize(toolBar.getPreferredSize());
				} else {
					abortButton.setVisible(false);
					logProgressEvent(doneMarker);
					progressPanel.setVisible(false);
					setComponentsEnabled(true);
				}
				if (retouchSession != null) {
					bottomPanel.setVisible(true);
				} else {
					bottomPanel.setVisible(false);
				}
				if (compareMode != null) {
					buttonPanel.setVisible(true);
				} else {
					buttonPanel.setVisible(false);
				}
				if (contrastDialog != null) {

					headerPanel.setVisible(true);
				} else {
					headerPanel.setVisible(false);
				}
				toolBar.validate();
				boolean haveRegistration = false;
				if (engine != null) {
					for (PreviewCache image : engine.getSourceImages()) {
						if (image.getRegistration() != null) {
							haveRegistration = true;
						}
					}
				}
				// Shown only when at least one source image has a registration. While retouchSession
				// exists it is forced on and cannot be changed.
				showAdjustedCheckBox.setVisible(haveRegistration);
				if (retouchSession != null) {
					showAdjustedCheckBox.setSelected(true);
				}
				showAdjustedCheckBox.setEnabled(retouchSession == null);
				batchOptionAction.setEnabled(engine != null
						&& engine.getSourceImages().size() > 1);
				stackShotItem.setEnabled(true);
				// Visibility is only ever narrowed here; once hidden, this method does not show
				// the item again.
				if (stackShotItem.isVisible()) {
					stackShotItem.setVisible(guiProperties
							.getBoolean(PreferenceDefaults.showStackShotMenuItemKey));
				}
				memoryUsageItem
						.setVisible(guiProperties
								.getBoolean(PreferenceDefaults.includeHelpShowMemoryInMenusKey));

				// The input-blocking glass pane is used only for busy work with an indeterminate
				// progress bar.
				setGlassPaneActive(busyFlag2 && progressBar.isIndeterminate());
				updateTitle();
				if (batchModel != null) {
					batchModel.updateButtons();
				}

				// Each delay gets its own one-shot timer, so the menu bar is repainted once at 100
				// ms and once at 1000 ms after this refresh.
				final int[] delays = new int[] { 100, 1000 };

				for (int i = 0; i < delays.length; i++) {
					Timer timer = new Timer(delays[i], new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e1) {
							menuBar.paintImmediately(0, 0, menuBar.getWidth(),
									menuBar.getHeight());
						}
					});
					timer.setRepeats(false);
					timer.start();
				}
				frame.validate();
				// Cleared only after the whole refresh has run on the event dispatch thread.
				busyPending = false;
			} // run()
		}); // new Runnable()
	}

	/**
	 * Refreshes the menu state when called off the event dispatch thread; does
	 * nothing when called on it.
	 */
	void refreshMenuStateSafely() {
		if (!SwingUtilities.isEventDispatchThread()) {
			refreshMenuState();
			// Pass an empty task through the event dispatch thread after the refresh
			ThreadUtil.runOnEventThread(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
	}

	private void setGlassPaneActive(boolean b) {
		// Acts only on a change of state, so repeated activations do not overwrite the saved focus
		// owner with the glass pane itself.
		if (b) {
			if (!frame.getGlassPane().isVisible()) {
				// Remember the focus owner so it can be restored later
				Component focusOwner = KeyboardFocusManager
						.getCurrentKeyboardFocusManager().getFocusOwner();
				if (focusOwner instanceof JComponent) {
					// Only JComponent owners are saved; any other owner leaves the previous value
					// in place.
					lastFocused = (JComponent) focusOwner;
				}
				frame.getGlassPane().setVisible(true);

				boolean result = frame.getGlassPane().requestFocusInWindow();

				// Diagnostics are printed only when the focus-poll property is set.
				if (getGUIProperties().getProperty(
						PreferenceDefaults.retouchingManagerFocusPollMillisKey) != null)
					System.out.println("Glasspane activated and focus requested returns "
							+ result + " and focus owner = " + lastFocused);

				// Both canvases are blocked for as long as the glass pane is up and unblocked when
				// it comes down.
				if (firstCalculatorDialog != null) {
					firstCalculatorDialog.setBlocked(true);
				}
				if (outputFrame != null) {
					outputFrame.setBlocked(true);
				}
			}
		} else {
			if (frame.getGlassPane().isVisible()) {
				frame.getGlassPane().setVisible(false);
				if (lastFocused != null) {
					lastFocused.requestFocusInWindow();
					if (getGUIProperties().getProperty(
							PreferenceDefaults.retouchingManagerFocusPollMillisKey) != null)
						System.out.println("Glasspane focus restored to " + lastFocused);
					// Cleared so that a later activation saves a fresh focus owner.
					lastFocused = null;
				}
				if (firstCalculatorDialog != null) {
					firstCalculatorDialog.setBlocked(false);
				}
				if (outputFrame != null) {
					outputFrame.setBlocked(false);
				}
			}
		}
	}

	private boolean isGlassPaneVisible() {
		return getGlassPane().isVisible();
	}

	// Requests the focus now, or defers it until the glass pane is hidden
	public void focusOrDefer(Component dw) {
		if (isGlassPaneVisible()) {
			// Stored as the component to refocus, so it receives focus when
			// setGlassPaneActive(false) hides the pane. It replaces any owner saved on activation.
			lastFocused = dw;
		} else {
			Component currentFocusOwner = KeyboardFocusManager
					.getCurrentKeyboardFocusManager().getFocusOwner();
			// Skips the request when the component already holds focus.
			if (currentFocusOwner != dw) {
				dw.requestFocusInWindow();
			}
		}
	}
	long busyStartTime;
	long busyEndTime;
	



	boolean abortRequested = false;
	JFrame secondaryFrame;
	JPanel secondaryPanel;

	// -----------------------------------------------------------------------------
	// ---------------- GUI refreshing, also interface ImageListener ---------------
	// -----------------------------------------------------------------------------
	/**
	 * Asynchronous call to refresh the lists.
	 */
	void scheduleRefresh() {
		ThreadUtil.runOnEventThread(new Runnable() {
			public void run() {
				boolean clearA = false;
				// The output preview is cleared on every refresh. The input preview is cleared
				// only when there are no input files.
				boolean clearB = false;
				if (engine == null) {
					// No engine
					fileListModel.clear();
					addDropHint();
					bottomListModel.clear();
					clearA = true;
					clearB = true;
				} else if (engine.getSourceImages().isEmpty()) {
					// File list is empty
					fileListModel.clear();
					fileListModel.addElement("<No files>");
					bottomListModel.clear();
					clearA = true;
					clearB = true;
				} else {
					refreshFileLists();
					clearB = true;
				}
				if (clearA) {
					clearPreviewA();
				}
				if (clearB) {
					clearPreviewB();
				}
			}
		});
	}

	void addDropHint() {
		fileListModel.addElement(
				"<html><i>(Drop files or folders here to begin)</i></html>");
	}

	/**
	 * Clears the frame showing the currently selected input image.
	 */
	void clearPreviewA() {
		if (firstCalculatorDialog != null) {
			firstCalculatorDialog.setImage("<none>", new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB));
		}
	}

	/**
	 * Clears the frame showing the currently selected output image.
	 */
	void clearPreviewB() {
		if (outputFrame != null) {
			outputFrame.setImage("<none>", new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB));
		}
	}

	/**
	 * From ImageListener interface. Rebuilds both lists and restores the
	 * selection of the input image.
	 */
	@Override
	public void refreshFileLists() {
		ThreadUtil.runOnEventThread(new Runnable() {
			public void run() {
				// The selection goes to the first entry when no path is remembered, otherwise to
				// the entry whose source name equals currentFilePath. The engine is dereferenced
				// here, so it must be non-null. scheduleRefresh calls this only when an engine
				// exists.
				boolean selectFirst = (currentFilePath == null);
				Vector sourceImages = engine.getSourceImages();
				fileListModel.clear();
				PreviewCache sit;
				for (Iterator sitv = sourceImages.iterator(); sitv.hasNext();) {
					sit = (PreviewCache) sitv.next();
					EngineItem rb;
					rb = new EngineItem(sit);
					fileListModel.addElement(rb);

					// Without a previously selected image, select the first one;
					// otherwise select the previously selected one.
					if (selectFirst || sit.getSourceName().equals(currentFilePath)) {
						selectFirst = false;
						try {
							fileList.setSelectedValue(rb, true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// Blanks the input preview when no entry ended up selected.
				if (fileList.getSelectedIndices().length == 0) {
					clearPreviewA();
				}

				Vector outputImages = engine.getOutputImages();
				// The output list is rebuilt without keeping its selection.
				bottomListModel.clear();
				StackResult oit;
				for (Iterator oitv = outputImages.iterator(); oitv.hasNext();) {
					oit = (StackResult) oitv.next();
					bottomListModel.addElement(new ProjectItem(oit));
				}
				refreshMenuState();
			}
		});
	}

	@Override
	public void selectLastStackItem() {
		// Select last output image
		ThreadUtil.runOnEventThread(new Runnable() {
			public void run() {
				outputList.setSelectedIndex(bottomListModel.getSize() - 1);
				showCurrentlySelectedOutputImage();
				outputFrame.toFront();
			}
		});
		// Runs on the calling thread after the selection has been scheduled, not inside the
		// runnable.
		saveOutputImage();
	}

	/**
	 * From ImageListener interface.
	 */
	@Override
	public void refreshAfterEdit() {
		showCurrentlySelectedOutputImage();
	}

	public void showImageError(final String imageName, final Exception e) {
		ThreadUtil.runOnEventThread(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(getDialogParent(),
						"Cannot open image file " + imageName
						+ "\nProblem: " + e.getMessage()
						+ "\nComplete details written to console log.",
						"Cannot open image file",
						JOptionPane.ERROR_MESSAGE);
				e.printStackTrace(System.out);
				// Clears any nested busy state left by the failed load.
				resetBusy();
			}
		});
	}

	/**
	 * From ImageListener interface.
	 */
	@Override
	public boolean askSkipImage(final String imageFileName) {
		final AtomicBoolean result = new AtomicBoolean(false);
		ThreadUtil.runOnEventThread(new Runnable() {
			public void run() {
				Object[] options = {"Skip this file", "Cancel the whole operation"};
				int reply = JOptionPane.showOptionDialog(getDialogParent(),
						imageFileName
						+ "\n\nThis file cannot be processed.",
						"Mismatching Image Size", JOptionPane.YES_NO_OPTION,
						JOptionPane.ERROR_MESSAGE, null, options, options[1]);
				// Only the first button skips the file and returns false. Any other reply,
				// including -1 from closing the dialog, cancels the whole operation.
				if (reply == 0) {
					result.set(false);
				} else {
					result.set(true);
				}
			}
		});
		// Read right after the call, so it is correct only if runOnEventThread has run the dialog
		// to completion before returning.
		return result.get();
	}

	public Project getStacker() {
		return engine;
	}

	/**
	 * Busy periods nest. Only the call that brings the count back to zero restores the cursor,
	 * re-allows exit, refreshes action states and runs the pending task once.
	 */
	public void endBusy() {
		int remaining;
		synchronized (this) {
			remaining = --busyCount;
		}
		if (remaining == 0) {
			busyEndTime = System.currentTimeMillis();
			busyFlag2 = false;
			exitAllowed = true;
			ThreadUtil.runOnEventThread(new Runnable() {
				public void run() {
					setIndeterminate(false);
					if (pendingTask != null) {
						pendingTask.run();
						pendingTask = null;
					}
				}
			});
			refreshMenuState();
			// Beep when a long operation has finished
			if (busyEndTime - busyStartTime > 10 * 1000) {
				// Beeps only when the outermost busy period lasted more than 10 seconds.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						Toolkit.getDefaultToolkit().beep();
					}
				});
			}
		}
	}

	/**
	 * Reset busy status after an error.
	 */
	void resetBusy() {
		abortRequested = false;
		pendingTask = null;
		// Forcing the count to 1 lets one endBusy close the busy period, however deep the nesting
		// was when the error occurred.
		synchronized (this) {
			busyCount = 1;
		}
		endBusy();
	}

	/**
	 * Only the outermost call sets up the progress bar and exit permission. Nested calls just
	 * raise the count, so their arguments are ignored.
	 */
	public void startBusy(boolean allowExit, boolean indeterminate) {
		boolean outermost;
		synchronized (this) {
			outermost = (busyCount++ == 0);
		}
		if (outermost) {
			busyPending = true;
			exitAllowed = allowExit;
			progressBar.setValue(0);
			progressBar.setIndeterminate(indeterminate);
			busyStartTime = System.currentTimeMillis();
			busyFlag2 = true;
			refreshMenuState();
		}
	}

	/**
	 * Passing true also switches off auto-stacking. Passing false only clears the flag and does
	 * not switch auto-stacking back on.
	 */
	void setStackingFlag(boolean z1) {
		if (z1) {
			engine.finishStacking();
			batchPending = true;
		} else {
			batchPending = false;
		}
	}
	/**
	 * Stack mode opens the image selected in the output list.
	 */
	public void startRetouchMode() {
		pendingFitCount = MODE_STACK;
		runRetouch();
	}
	/**
	 * File mode opens the alignment data of the image selected in the input list.
	 */
	public void startRetouchFileMode() {
		pendingFitCount = MODE_FILE;
		runRetouch();
	}
	/**
	 * Mode none opens the preview without an image and clears the output selection.
	 */
	public void startRetouchNoneMode() {
		pendingFitCount = MODE_NONE;
		runRetouch();
	}

	public void runRetouch() {
		if (compareMode == null) {
			compareMode = new StereoPreviewController(this);
		}
		Runnable task = new Runnable() {
			public void run() {
				try {
					refreshMenuStateSafely();
					if (pendingFitCount == MODE_NONE) {
						compareMode.startPreview();
						ThreadUtil.runOnEventThread(new Runnable() {
							public void run() {
								outputList.clearSelection();
							}
						});
					} else if (pendingFitCount == MODE_FILE) {
						Object listSel = fileList.getSelectedValue();
						if (listSel != null && listSel instanceof EngineItem) {
							PreviewCache fr = ((EngineItem) listSel).getEngine();
							String fileName = fr.getSourceName();

							// The key is set only for the duration of the getAlignmentData call.
							guiProperties.setProperty(PreferenceDefaults.prerotationSuppressedKey, "true");
							Canvas image = fr.getAlignmentData();
							guiProperties.remove(PreferenceDefaults.prerotationSuppressedKey);

							compareMode.showPreviewPair(fileName, image);
						}
					} else if (pendingFitCount == MODE_STACK) {
						Object listSel = outputList.getSelectedValue();
						if (listSel != null && listSel instanceof ProjectItem) {
							StackResult fr = ((ProjectItem) listSel).getProject();
							String fileName = fr.getFileName();
							Canvas image = fr.getImage();
							compareMode.showPreviewPair(fileName, image);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Remember the window state, then maximize if configured
				leftCount = getWindowState();
				if (guiProperties.getBoolean(PreferenceDefaults.autoMaximizeOnStereoPreviewKey)) {
					setWindowState(JFrame.MAXIMIZED_BOTH);
				}
				endBusy();
			}
		};
		// Raised before the thread starts, so the task's endBusy can never run first and drive the
		// count below zero.
		startBusy(false, true);
		new LowPriorityThread(task).start();
	}

	public void finishRetouch() {
		if (compareMode != null) {
			compareMode.swapFrames();
		}
	}

	void setWindowState(final int extendedState) {
		ThreadUtil.runOnEventThread(new Runnable() {
			public void run() {
				setExtendedState(extendedState);
			}
		});
	}


	int getWindowState() {
		final AtomicInteger extendedState = new AtomicInteger(0);
		ThreadUtil.runOnEventThread(new Runnable() {
			public void run() {
				extendedState.set(getExtendedState());
			}
		});
		// Same requirement as askSkipImage: the value is read right after the call returns.
		return extendedState.get();
	}

	public void finishRetouchAndSave(final boolean okSaveStack) {
		Runnable task = new Runnable() {
			public void run() {
				refreshMenuStateSafely();
				// Restores the state saved by runRetouch. An interrupted sleep below is ignored.
				setWindowState(leftCount);
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
				try {
					compareMode.stopPreviewAsync(okSaveStack);
					// Clearing the controller ends isStereoPreviewShowing, and the next runRetouch builds a
					// new one.
					compareMode = null;
					showCurrentlySelectedOutputImage();
				} catch (Exception e) {
					e.printStackTrace();
				}
				endBusy();
			}
		};
		startBusy(false, true);
		new LowPriorityThread(task).start();
	}

	/** Runs shiftSelectedStack in the background */
	public void runAlign() {
		Runnable task = new Runnable() {
			public void run() {
				shiftSelectedStack();
				endBusy();
			}
		};
		// Unlike the retouch tasks, this one allows exit while it is busy.
		startBusy(true, true);
		new LowPriorityThread(task).start();
	}
	void shiftSelectedStack() {
		int[] selections = outputList.getSelectedIndices();
		int step = guiProperties.getInt(PreferenceDefaults.stereoLeftRightIndexSeparationKey);
		if (selections.length == 2) {
			// With exactly two selections the step becomes their distance, with the sign taken
			// from the preference. getSelectedIndices is ascending, so for [3, 7] with a
			// preference of -2 the step is -4, and only 7 pairs with 3.
			step = (selections[1] - selections[0]) * (int) Math.signum(step);
		}
		int index = 0;
		// A pair is queued only when base + step is also selected, and index numbers the queued
		// pairs from 0. Once batchAborted is set, no more pairs are queued, but the scan still
		// runs to the end.
		for (int i = 0; i < selections.length; i++) {
			int baseIndex = selections[i];
			int shiftedIndex = baseIndex + step;
			for (int j = 0; j < selections.length; j++) {
				if (selections[j] == shiftedIndex) {
					if (!batchAborted) {
						try {
							engine.mergeLayers(baseIndex, shiftedIndex, true, index);
							index++;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	public void runAlignTask() {
		// An existing session is reused rather than replaced.
		if (retouchSession == null) {
			retouchSession = new RetouchSession(this);
		}
		Runnable task = new Runnable() {
			public void run() {
				refreshMenuStateSafely();
				try {
					boolean gammaEnabled = licenseManager.isFeatureEnabled(SettingKeys.retouchingGammaAdjustment);
					boolean gammaAdjust = guiProperties.getBoolean(PreferenceDefaults.retouchingGammaSelectedKey);
					float gammaValue = guiProperties.getFloat(PreferenceDefaults.retouchingGammaValueKey);

					// setGamma is called only when the feature is licensed, the option is selected
					// and the value differs from 1.
					if (gammaEnabled && gammaAdjust) {
						if (gammaValue != 1f) {
							retouchSession.setGamma(gammaValue);
						}
					}
					clearAlignDirty();
					retouchSession.startSession();
					retouchSession.loadSourceSelection();
					ThreadUtil.runOnEventThread(new Runnable() {
						public void run() {
							outputList.clearSelection();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
				endBusy();
			}
		};
		startBusy(false, true);
		new LowPriorityThread(task).start();
	}

	public void clearAlignDirty() {
		alignDirty = false;
	}

	public void undoAlign() {
		if (retouchSession != null) {
			if (retouchSession.canUndo()) {
				retouchSession.undo();
			}
		}
	}

	public void redoAlign() {
		if (retouchSession != null) {
			if (retouchSession.canRedo()) {
				retouchSession.redo();
			}
		}
	}

	public void setRetouchingGamma(float gamma) {
		if (retouchSession != null) {
			retouchSession.setGamma(gamma);
		}
	}

	public void setRetouchingSourceGamma(float gamma) {
		if (retouchSession != null) {
			retouchSession.setSourceGamma(gamma);
		}
	}

	public void finishAlign() {
		Runnable task = new Runnable() {
			public void run() {
				try {
					refreshMenuStateSafely();
					retouchSession.saveRetouched();
					retouchSession = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
				endBusy();
			}
		};
		startBusy(false, true);
		new LowPriorityThread(task).start();
	}

	public void confirmCancelRetouch() {
		Object[] options = {"Yes, discard any retouching", "No, resume retouching "};
		int reply = JOptionPane.showOptionDialog(getDialogParent(),
				"Do you really want to cancel retouching?",
				"Cancel retouching?", JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE, null, options, options[1]);
		// Any reply other than the first button, including closing the dialog, keeps retouching.
		if (reply != 0) {
			return;
		}
		cancelRetouch(false);
	}

	void cancelRetouch(boolean okWait) {
		Runnable task = new Runnable() {
			public void run() {
				try {
					refreshMenuStateSafely();
					retouchSession.close();
					retouchSession = null;
					showCurrentlySelectedOutputImage();
				} catch (Exception e) {
					e.printStackTrace();
				}
				endBusy();
			}
		};
		startBusy(false, true);
		// With okWait the task runs on the calling thread, and this returns only after the session
		// has been cancelled.
		if (!okWait) {
			new LowPriorityThread(task).start();
		} else {
			task.run();
		}
	}

	void enableMultiSelect() {
		ThreadUtil.runOnEventThread(new Runnable() {
			public void run() {
				fileList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
				outputList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			}
		});
	}

	void disableMultiSelect() {
		ThreadUtil.runOnEventThread(new Runnable() {
			public void run() {
				fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				outputList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			}
		});
	}

	private boolean isBusyTask() {
		return (isRetouching() || isStereoPreviewShowing());
	}

	public boolean isRetouching() {
		return retouchSession != null;
	}
	private boolean isStereoPreviewShowing() {
		return compareMode != null;
	}
	private boolean isRetouchActive() {
		// True only in file or stack mode. The mode-none preview does not count.
		return compareMode != null && pendingFitCount != MODE_NONE;
	}

	// -----------------------------------------------------------------------------
	// ----------------------------------- Ongoing engine tasks ---------------------
	// -----------------------------------------------------------------------------
	public void runStackTask() {
		Runnable task = new Runnable() {
			public void run() {
				try {
					engine.alignAll();
				} catch (Exception e) {
					e.printStackTrace();
				}
				endBusy();
			}
		};
		// Exit stays allowed during alignment, and the progress bar is determinate.
		startBusy(true, false);
		new LowPriorityThread(task).start();
	}

	/**
	 * Sanity-check that the currently allocated memory is not exceeded by the size of images
	 * we are about to load.
	 */
	@Override
	public boolean checkMemoryFor(Dimension origSize) {
		boolean proceed = true;

		System.out.println("Original Image Size = " + origSize);
		Runtime.getRuntime().gc();
		long maxMemory = Runtime.getRuntime().maxMemory();
		System.out.println("Current maxMemory() = " + maxMemory);
		int maxMegabytes = (int) (maxMemory / (1024 * 1024));
		// Scale factor used when pre-sizing is selected
		float userSetting = 1;
		if (getGUIProperties().getBoolean(PreferenceDefaults.presizeUserSettingSelectedKey)) {
			userSetting = getGUIProperties().getFloat(PreferenceDefaults.presizeUserSettingScaleKey);
		}
		int origSizeInt;
		origSizeInt = (int) (origSize.getWidth() * origSize.getHeight());
		int bloatedSize;
		bloatedSize = (int) ((origSize.getWidth() * userSetting + 1) * (origSize.getHeight() * userSetting + 1));
		// Truncates to tenths of a megapixel: 4000 x 3000 gives 120 tenths, which becomes 12.0
		// after the division below.
		float originalMPix = (int) ((long) origSize.getWidth() * (long) origSize.getHeight() / 100000L);
		originalMPix /= 10.0f;
		// Budgets 72 bytes per pixel of the pre-sized image plus 3 MB. For 4000 x 3000 at scale 1
		// the pre-sized area is 4001 x 3001 = 12,007,001 pixels, which needs about 867.6 million
		// bytes, so a 512 MB heap (536,870,912 bytes) fails this test.
		if (72L * bloatedSize + (3 * 1024 * 1024) > maxMemory) {
			// Solves for the scale whose pixel area fits: 18 bytes per original pixel plus 3 MB
			// are held back, and 54 bytes are budgeted per scaled pixel. With 12,000,000 pixels
			// and a 512 MB heap this is sqrt(317,725,184 / 648,000,000), about 0.70.
			double newScale = Math.sqrt((maxMemory - 18 * origSizeInt - 3 * 1024 * 1024) / 54.0 / origSizeInt);
			// The first listed ratio that is not above the computed scale is used, so 0.70 becomes
			// 2/3. The computed value itself is the last entry, so a scale below 0.2 is kept
			// unrounded.
			double[] expected = {0.8, 0.75, 0.66666666666666666666666666666666666, 0.6, 0.5, 0.4, 0.333333333333333333333333, 0.25, 0.2, newScale};
			for (double d : expected) {
				if (d <= newScale) {
					newScale = d;
					break;
				}
			}
			boolean okDone = false;
			// "Increase memory" opens the memory preferences and then shows this dialog again. The
			// loop ends only on one of the other three choices.
			while (!okDone) {
				// The recommended allocation is 100 MB per megapixel, so 12.0 becomes 1200. The
				// extra 0.01 keeps float rounding from truncating the result one megabyte low.
				String message = "Layerfuse is currently running with "
						+ maxMegabytes
						+ " megabytes of available memory. "
						+ "\nThis is too small to reliably process images of size "
						+ (int) origSize.getWidth() + " x "
						+ (int) origSize.getHeight()
						+ " pixels (" + originalMPix + " megapixels). "
						+ "\n \nThe best approach is to increase your memory allocation at Options > Preferences > Memory Usage. "
						+ "\nThe recommended allocation would be at least "
						+ (int) (originalMPix * 100.01)
						+ " megabytes. "
						+ "\n\nAlternatively, you can pre-size your images to make them fit in available memory. \nThe required pre-sizing would be to shrink them by a factor of "
						+ newScale
						+ ", to " + (int) (origSize.getWidth() * newScale)
						+ " x " + (int) (origSize.getHeight() * newScale)
						+ " pixels." + "\n\nIn some cases pre-sizing can be done automatically by Layerfuse, as the images are being processed. "
						+ "\n\nHow do you want to proceed?";
				Object[] options = {"Increase memory", "Pre-size as suggested", "Proceed without pre-sizing", "Cancel"};
				int reply = JOptionPane.showOptionDialog(getDialogParent(), message,
						"Images too large for available memory",
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
						null, options, options[0]);
				if (reply == 0) {
					ensureApController();
					processor.showStartPage();
					okDone = false;
				} else if (reply == 1) {
					userSetting = (float) newScale;
					okDone = true;
				} else if (reply == 2) {
					okDone = true;
				} else if (reply == 3 || reply == JOptionPane.CLOSED_OPTION) {
					// Closing the dialog counts as Cancel. Only this branch makes the method
					// return false.
					okDone = true;
					proceed = false;
				} else {
					throw new RuntimeException("Programming error, reply = " + reply);
				}
			}
		} else if (maxMemory < 90L * bloatedSize) {
			// Reached only when the hard limit above was met. This warns below 90 bytes per
			// pre-sized pixel, about 1.08 GB for the 4000 x 3000 example. The dialog only informs,
			// and every answer still proceeds.
			if (getGUIProperties().getBoolean(PreferenceDefaults.suppressMemoryAllocationHingsKey)) {
				System.out.println("Memory allocation hint was suppressed.");
			} else {
				String message = "Hint: The recommended amount of memory is at least 100 megabytes per megapixel. "
						+ "\n \nCurrently Layerfuse is running with only "
						+ maxMegabytes
						+ " megabytes available (of "
						+ ComputerConfiguration.determineCurrentMemoryAllocation()
						+ " requested). \n \nThis is smaller than the amount recommended "
						+ " for images of size "
						+ (int) origSize.getWidth() + " x "
						+ (int) origSize.getHeight() + " pixels (" + originalMPix + " megapixels). "
						+ "\n \nWe recommend increasing your memory allocation if possible.  This is done at Options > Preferences > Memory Usage ."
						+ "\n \nNote that the amount of memory actually available may be different from the amount specified "
						+ "\nat Options > Preferences > Memory Usage . "
						+ "\n \nThis is due to operating system variations beyond Layerfuse's control. "
						+ "\n \nIf you encounter troublesome differences, simply adjust the Options > Preferences > Memory Usage specifications "
						+ "\nby experiment until this hint stops appearing. "
						+ "\n \n(To turn off this hint unconditionally, you can select \"Suppress memory allocation hints\" at Options > Preferences > Look & Feel .) "
						+ "\n \n";
				Object[] options = {"Increase memory", "Continue with current settings"};
				int reply = JOptionPane.showOptionDialog(getDialogParent(), message,
						"Memory allocation smaller than recommended",
						JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE,
						null, options, options[0]);
				if (reply == 0) {
					ensureApController();
					processor.showStartPage();
				} else if (reply == 1) {
					// Continue with the current settings
				} else if (reply == -1) {
					// Cancel box closed by user

				} else {
					throw new RuntimeException("Programming error, reply = " + reply);
				}
			}
		}
		if (proceed) {
			// The working scale is stored only when processing goes ahead. It is the suggested
			// scale if that was chosen, otherwise the pre-size setting or 1.
			getGUIProperties().setFloat(PreferenceDefaults.presizeWorkingScaleKey, userSetting);
		}

		return proceed;
	}


  
  JButton runButton;
  
  PropertyChangeListener propertyChangeListener;
  
  
  static Color textColor=Color.black;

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
         getDialogParent(),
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
 public void onDepthStackChanged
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
  public static int TASK_MODE_THREE=3;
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
      { engine.stackAll();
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
    Vector selectedCaches=engine.getSourceImages();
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
    // All frames are marked dirty before stackCW, so every frame is restacked, not just changed
    // ones.
    Vector selectedCaches=engine.getSourceImages();
    for (Iterator i=selectedCaches.iterator();i.hasNext();)
    { PreviewCache cache=(PreviewCache)i.next();
      cache.setDirty(true);
    }
    try
    { engine.stackCW();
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
    Vector selectedFrames=engine.getSourceImages();
    
    //Check the project alignment.  Maybe pop up our "Are you sure" dialog.
    boolean alignRequired=false;
    if (getGUIProperties().getBoolean(PreferenceDefaults.alignmentSettingsChangedKey))
    { alignRequired=true;
    }
    int subsamplingRate=1;
    if (getGUIProperties().getBoolean(PreferenceDefaults.frameSkipSelectedKey))
    { subsamplingRate=getGUIProperties().getInt(PreferenceDefaults.frameSkipFactorKey);
    }
    // Only every incr-th frame is checked for an aligner. For example, with rate 3 and 10 frames,
    // indices 0, 3, 6 and 9 are checked.
    int incr=subsamplingRate;
    int n=selectedFrames.size();
    for (int loop=0;loop<n;loop+=incr)
    { PreviewCache p=(PreviewCache)selectedFrames.get(loop);
      if (p.getRegistration()==null) alignRequired=true;
    }

    boolean shouldRun2=true;
    if (alignRequired && !getGUIProperties().getBoolean(PreferenceDefaults.suppressNotCompletelyAlignedWarningKey))
    {
      int rc=JOptionPane.showOptionDialog
      (
        getDialogParent(),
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
    if (!licenseManager.promptStartTrial(SettingKeys.stackNewImages)) return;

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
    licenseManager.storeTrialInfo(SettingKeys.stackNewImages);
    startBusy(true,false);
    finishStackButton.setVisible(true);
    Thread t=new LowPriorityThread(runme);
    t.start();
  }
  //---------------------------------------------------------------------

  //---------------------------------------------------------------------
  void alignSelectedPMax()
  //---------------------------------------------------------------------
  {
    //mark only the selected frames
    Vector selectedCaches=engine.getSourceImages();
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
      { engine.alignAll();
        // Stacking runs only if the alignment was not cancelled.
        if (!Project.isAborting())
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
    Vector selectedCaches=engine.getSourceImages();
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
      { engine.alignAll();
        if (!Project.isAborting())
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
      
      // A running retouchSession counts as busy even when busyFlag2 is false.
      if (busyFlag2 || retouchSession!=null)
      {
        int rc=JOptionPane.showOptionDialog
        (
           getDialogParent(),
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
  { ThreadUtil.assertEdt();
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
      try (BufferedReader br=new BufferedReader(r))
      {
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
  { final int seconds=closeOnFinish?2:7;
    boolean licenseValid=true;
    
    Date today=new Date();
    Date hardExpirationDate=VersionInfo.getExpiryDate();
    System.out.println("hard expiration date = "+hardExpirationDate);
    // A null expiration date means the version never expires.
    if (hardExpirationDate!=null)
    { if (today.after(hardExpirationDate))
      {
        JOptionPane.showMessageDialog
        (
          getInstance(),
          "This beta version of Example Stacker "+VersionInfo.getVersionString()+
          " expired on "+hardExpirationDate+".\n\n"+
          "Please visit http://software.example/stacker "+
          "to obtain a more recent version.",
          "Beta Version Expired",
          JOptionPane.ERROR_MESSAGE
        );
        // The beta flag sends the browser to the beta download page instead of the purchasing
        // page.
        openPurchasePage(true);
        exitNormally();
      }
    }

    //build the splash screen message

    LicenseManager appContext=getAppContext();
    String s=appContext.getLicenseDescription();
    LicenseKey licenseKey=appContext.getActiveLicense();
    if (!appContext.isLicenseActive(licenseKey))
    { s+="\n\nTHE FREE TRIAL PERIOD FOR THIS SOFTWARE HAS EXPIRED.\n\n"+
         "You will not be able to save images or projects "+
         "until a valid license key is installed.\nA license key "+
         "can be purchased online through our website.";
      licenseValid=false;
    }
  
    GuiProperties guiProperties2=staticLoadGUIProperties();
    // This check comes before the expired-license rule below, so SKIP_SPLASH_ALWAYS hides the
    // splash even when the license is not valid.
    if (guiProperties2.getBoolean(PreferenceDefaults.wasRestartedKey)) return;
    //an expired license always shows the splash screen
    if
    ( licenseValid &&
      ( noSplashScreen ||
        guiProperties2.getBoolean(PreferenceDefaults.suppressSplashScreenKey)
      )
    ) return;

    //special terms are looked up but not shown
    String specialTerms="";
    // The special terms are looked up only for a valid key and may be null.
    if (appContext.isLicenseActive(licenseKey))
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
    { if (DesktopSupport.isSupported())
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
      VersionInfo.getVersionString()+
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
        // Choosing license install ends the splash and sets batchMode2.
        batchMode2=true;
        done=true;
      }
      else if (selectedOption==button2TextWebsite)
      { openPurchasePage(false);
        done=false;
        System.out.println("Exiting immediately per \"Visit Website\" on splash screen.");
        exitNormally();
      }
      else if (selectedOption==button3TextQuit)
      {
        System.out.println("Exiting immediately per \"Exit Immediately\" on splash screen.");
        exitNormally();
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
  { if (DesktopSupport.isSupported())
    { DesktopSupport browser=DesktopSupport.getInstance();
      try
      { String uriString="http://software.example/cms/stacker/docs/purchasing?reason=expired,version="+
          URLEncoder.encode(VersionInfo.getVersionString(),"UTF-8");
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
  { DesktopSupport browser=DesktopSupport.getInstance();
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
        getDialogParent(),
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
  { DesktopSupport browser=DesktopSupport.getInstance();
    try
    { String body=
         "support@software.example?SUBJECT=Example Stacker&BODY="+
         "Dear Example Software,\n "+
         "\nI am running Example Stacker "+
         VersionInfo.getVersionString()+
         " on "+ComputerConfiguration.getOsDescription()+" with "+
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
        getDialogParent(),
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
        foundDocuments[0]=updateChecker.checkForUpdates(true);

        ThreadUtil.runOnEventThread
        (
          new Runnable()
          { public void run()
            { if (!foundDocuments[0])
              JOptionPane.showMessageDialog
              (
                getDialogParent(),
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
  { ThreadUtil.assertEdt();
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
    textarea.append("Version "+VersionInfo.getVersionString()+"\n\n");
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



  public static MainFrame getInstance() {
    return instance;
  }

  void createProgressFrame() {
      // The progress window must only be built and changed on the event thread.
      ThreadUtil.assertEdt();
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
    String p = String.valueOf(u);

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
      exitNormally();
    }

    // The path was cut from URL text, so it is decoded before being used as a file name.
    applicationRootDirectory = new File(TextUtils.urlDecode(fileName));

    if (applicationRootDirectory == null) {
      String msg = "Cannot verify application root directory:\n" + fileName;
      JOptionPane.showMessageDialog(getInstance(), msg, "Problem with application root directory", JOptionPane.ERROR_MESSAGE);
      System.err.println(msg);
      exitNormally();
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
      exitNormally();
    }

    System.out.println("Application data directory = " + applicationDataDirectory.getAbsolutePath());
  }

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

  public static LicenseManager getAppContext(){
    return licenseManager;
  }

  public void acknowledgeStartup(){
      getGUIProperties().setBoolean(PreferenceDefaults.wasRestartedKey, true);
      closeAndExit(true);
  }

  /**
   * This is true only when -lrplugin was passed.
   */
  public static boolean isLrPlugin(){
      return closeOnFinish;
  }

  JFrame dialogFrame;
  JPanel dialogPanel;

  static FileOutputStream eventsLogStream = null;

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
          guiProperties.getDefaults().setProperty(PreferenceDefaults.retouchingManagerLogEventsKey, "true");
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
          if (eventsLogStream == null) {
              return;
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

        com.quarebex.stacker.gui.tools.ToolManager.loadCursors();

        AppInitializer.fixLookAndFeel();

        Toolkit.getDefaultToolkit().addAWTEventListener(new ContextMenuListener(), AWTEvent.MOUSE_EVENT_MASK);

        MainFrame mainFrame = new MainFrame(args);
      }
    });
  }
}
