package com.quarebex.stacker.gui;

import com.quarebex.stacker.engine.ParallelRunner;
import com.quarebex.stacker.engine.Project;
import com.quarebex.stacker.listener.ImageListener;
import com.quarebex.stacker.gui.batch.BatchModel;
import com.quarebex.stacker.gui.chooser.ChooserRegistry;
import com.quarebex.stacker.gui.licensing.LicensedMenuItem;
import com.quarebex.stacker.gui.lightroom.LightroomPlugin;
import com.quarebex.util.Delay;
import com.quarebex.util.GuiProperties;
import com.quarebex.util.PreferenceWriter;
import com.quarebex.util.TextUtils;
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
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferStrategy;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Map;
import java.util.Vector;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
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
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.plaf.FontUIResource;

/**
 * MainFrame is the outermost window for the application. It holds the menus,
 * the toolbar, the input and output file lists and the image desktop.
 */
public class MainFrame extends JFrame implements ImageListener {

  /**
   * This alias lets anonymous listeners refer to the frame without writing MainFrame.this.
   */
  MainFrame frame = this;

  static MainFrame instance = null;

  /**
   * Outermost container inside JFrame.
   */
  Container contentPane;

  /**
   * Left panel holding the input and output file lists.
   */
  JPanel mainPanel;

  /**
   * Divides the file lists from the image desktop.
   */
  JSplitPane horizontalSplitPane;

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

  /**
   * "Input Files" label.
   */
  JLabel inputFilesLabel;

  /**
   * Model of the input file list.
   */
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

  /**
   * Panel holding the output image list.
   */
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

  /** Holds the main splitter. */
  JPanel internalPanel;

  /** Main menu bar. */
  JMenuBar menuBar;

  JToolBar toolBar;

  /** "File" */
  JMenu fileMenu;

  /** "Stack" */
  JMenu stackMenu;

  /** "Edit" */
  JMenu editMenu;

  /** "Tools" */
  JMenu toolsMenu;

  /** "Batch" */
  JMenu batchMenu;

  /** "Options" */
  JMenu optionsMenu;

  /** "Help" */
  JMenu helpMenu;

  JMenuItem newProjectItem;

  JMenuItem openItem;

  JMenuItem closeProjectItem;

  JMenuItem addInputItem;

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

  JMenuItem alignAllFramesItem;

  JMenuItem stackSelectedPMaxItem;

  JMenuItem stackSelectedDMapItem;

  JMenuItem stackNewImagesPMaxItem;

  JMenuItem stereoPreviewStartItem;

  JMenuItem stereoPreviewStopItem;

  JMenuItem viewStereoPairItem;

  JMenuItem viewStereoPairOutputItem;

  JMenuItem makeStereoPairsItem;

  JMenuItem stackShotItem;

  JMenuItem batchShowDialogItem;

  JMenuItem batchOptionItem;

  JMenuItem saveScriptItem;

  JMenuItem loadScriptItem;

  JMenuItem appendScriptItem;

  JMenuItem retouchItem;

  JMenuItem commitRetouchItem;

  JMenuItem cancelRetouchItem;

  JMenuItem undoItem;

  JMenuItem redoItem;

  JMenuItem exportAllItem;

  JMenuItem preferencesItem;

  /** "Plugins..." */
  JMenu pluginsMenu;

  JMenuItem lightroomItem;

  JMenuItem consoleLogItem;

  JMenuItem registrationItem;

  JMenuItem checkForUpdateItem;

  JMenuItem aboutItem;

  JMenuItem memoryUsageItem;

  JMenuItem onlineDocumentationItem;

  JMenuItem emailSupportItem;

  /* Actions */
  NewProjectAction newProjectAction;

  OpenProjectAction openProjectAction;

  CloseProjectAction closeProjectAction;

  SaveProjectAction saveProjectAction;

  SaveProjectAsAction saveProjectAsAction;

  SaveOutputImagesAction saveOutputImagesAction;

  SaveAdjustedInputsAction saveAdjustedInputsAction;

  SaveAdjustmentParametersAction saveAdjustmentParametersAction;

  ExitAction exitAction;

  AddFilesAction addInputAction;

  public AlignStackAllPMaxAction pmaxStackAction;

  public AlignStackAllDMapAction dmapStackAction;

  public AlignStackAllBothAction bothStackAction;

  AlignStackAllCwAction contrastWeightedAction;

  public AlignAllAction alignAllAction;

  public StackNewImagesPMaxAction newImagePMaxAction;

  public StackSelectedPMaxAction selectedPMaxAction;

  public StackSelectedDMapAction selectedDMapAction;

  StartRetouchingAction startRetouchingAction;

  CommitRetouchingAction commitRetouchAction;

  CancelRetouchingAction cancelRetouchAction;

  UndoAction undoAction;

  RedoAction redoEditAction;

  public MakeStereoPairAction makeStereoPairAction;

  StartPreviewAction startPreviewAction;

  StopStereoViewAction stopStereoViewAction;

  FromInputFileAction fromInputFileAction;

  FromOutputImageAction fromOutputImageAction;

  BatchDialogAction batchDialogAction;

  BatchOptionAction batchOptionAction;

  SaveScriptAction saveScriptAction;

  LoadScriptAction loadScriptAction;

  AppendScriptAction appendScriptAction;

  RegistrationAction registrationAction;

  /** "Abort" button. */
  JButton abortButton;

  /** "Finish Stack" button. */
  JButton finishStackButton;

  /** "Set mask color" button. */
  JButton applyButton;

  /** Receives the mask color chosen through the "Set mask color" button. */
  PropertyChangeListener propertyListener;

  JProgressBar progressBar;

  /** Panel holding the progress bar. */
  JPanel progressPanel;

  /** Toolbar panel holding the progress panel. */
  JPanel parentPanel;

  /** Brush controls shown in the toolbar. */
  JPanel bottomPanel;

  ContrastThresholdDialog maskColorController;

  /** Panel holding the "Set mask color" button. */
  JPanel headerPanel;

  /** Panel holding the stereo controls. */
  JPanel buttonPanel;

  PreferencesDialog preferencesDialog;

  BatchModel batchModel;

  /** "Show as adjusted" checkbox. */
  JCheckBox showAdjustedCheckBox;

  String currentFilePath;

  /**
   * Command line arguments passed at startup.
   */
  String[] commandLineArgs;

  long bytesWritten;

  FileSystemView fileSystemView;

  static Color backgroundColor = Color.black;

  boolean initialized;

  FileChooser fileChooser = null;

  Project engine = null;

  /** While set, output list selection changes are ignored. */
  boolean ignoreSelectionEvents = false;

  /**
   * These static flags are read by the constructor and by its deferred startup work, so they must
   * be set before the frame is constructed.
   */
  static boolean startMinimized = false;

  static boolean batchScriptRunning = false;

  static boolean launchOnDesktop = false;

  static boolean restarted = false;

  static boolean batchMode = false;

  RetouchSession retouchSession;

  StereoPreviewController stereoPreview;

  /** When set, the saved window bounds and state are not restored. */
  static boolean skipSavedBounds;

  GuiProperties guiProperties;

  /** Set once the deferred startup work has run. */
  boolean guiReady = false;

  MacAppHandler macAppHandler;

  DesktopEventsSetup macHandler;

  static Color darkBackground = new Color(18, 18, 18);

  String currentOutputTitle;

  boolean modified;

  boolean closing = false;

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
    ConsoleLog.getInstance().addListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        showInternalErrorIfNeeded();
      }
    });

    System.getProperties().list(System.out);
    guiProperties = staticLoadGUIProperties();
    // A failure while writing the preferences dump is only printed, and startup continues.
    try {
      (new PreferenceWriter(guiProperties)).write(System.out, "Preferences at initialization");
    } catch (IOException e) {
      e.printStackTrace();
    }

    // Set up logging and whether or not to include thread numbers along the way
    ConsoleLog.getInstance().setThreadTagging(
      guiProperties.getBoolean(PreferenceDefaults.includeThreadNumbersInConsoleLogKey)
    );
    enableEventLogging();

    String lookAndFeelName = guiProperties.getProperty(PreferenceDefaults.lookAndFeelKey);
    System.out.println("Look and feel = "+lookAndFeelName);
    // Both JavaDarkMode and JavaDefault use the cross-platform look and feel below. Only
    // SystemNative uses the platform one.
    if (lookAndFeelName.equals("JavaDarkMode")) {
      ConsoleLog.getInstance().useDarkAlarmColor();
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

    fileSystemView = ChooserRegistry.getFileSystemView();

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
          retouchSession.getKeyListener().keyReleased(e);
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
        updateControlStates();
      }
    };

    frame.addFocusListener(frameFocusAdapter);
    MouseAdapter frameMouseAdapter = new MouseAdapter() {
      @Override
      public void mouseEntered(MouseEvent e) {
        updateControlStates();
      }
    };

    frame.addMouseListener(frameMouseAdapter);

    Dimension screenDimensions = Toolkit.getDefaultToolkit().getScreenSize();
    // Default size before any saved bounds apply: 50 pixels short of the screen in each direction,
    // so a 1920x1080 screen gives 1870x1030. The saved bounds below replace this only when they
    // pass the on-screen check.
    setSize((int)screenDimensions.width-50, (int)screenDimensions.height-50);

    if (!skipSavedBounds) {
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

    prepareFrame();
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
        if (confirmRealignment() && confirmSortByScale()) {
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

    appendScriptAction = new AppendScriptAction(this);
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
        preferencesDialog.setSaveCallback(new PreferencesDialog.Callback() {
          @Override
          public void onSave() {
            if (guiProperties.getBoolean(PreferenceDefaults.alignmentSettingsChangedKey)
              || guiProperties.getBoolean(PreferenceDefaults.manageZsDisplaysChangedKey)
            ) {
              // The glass pane is shown to block input while the selected item is redisplayed. Its
              // previous visibility is then restored, so a frame that was already busy stays
              // blocked.
              boolean glassPaneVisible = frame.getGlassPane().isVisible();
              setGlassPaneVisible(true);
              showSelectedItem((ListSelectionEvent)null, true);
              setGlassPaneVisible(glassPaneVisible);
              // Only the display-change flag is cleared here. alignmentSettingsChangedKey is left
              // as it is.
              guiProperties.remove(PreferenceDefaults.manageZsDisplaysChangedKey);
            }
          }
        });
        runApTask();
        // Clearing the callback after runApTask returns keeps the redisplay tied to saves made
        // from this menu entry only.
        preferencesDialog.setSaveCallback((PreferencesDialog.Callback)null);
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
        if (getLicenseFeatures().checkFeature(SettingKeys.adobeLightroomPlugin)
          && new LightroomPlugin(frame).createPlugin()) {
          getLicenseFeatures().markFeatureUsed(SettingKeys.adobeLightroomPlugin);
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
        showOnlineDocumentation();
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
        openSupportEmail();
      }
    });
    helpMenu.add(emailSupportItem);

    checkForUpdateItem = new JMenuItem("Check For Update");
    checkForUpdateItem.setName("MainFrame Menu Check For Update");
    checkForUpdateItem.setToolTipText("Immediately checks with acme-imaging.example for update announcements.");
    checkForUpdateItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        checkForUpdate();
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
    configureToolBar(toolBar);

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

        String existingName = ((InputListEntry)fileList.getSelectedValue()).getSource().getName();

        String newName = (String)JOptionPane.showInputDialog(frame,
          "New name?", "Rename image",
          JOptionPane.QUESTION_MESSAGE, null, null, existingName);

        System.out.println("new name = "+newName);
        if (newName != null) {
          ((InputListEntry)fileList.getSelectedValue()).getSource().rename(newName);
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
            retouchSession.outputSelectionChanged();
          }
        } else if (isStereoPreviewing()) {
          if (outputList.getSelectedValue() != null) {
            fileList.clearSelection();
            stereoPreview.outputSelectionChanged();
          }
        } else {
          showCurrentlySelectedOutputImage();
        }
        updateControlStates();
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

        String existingName = ((OutputListEntry)bottomListModel.get(index)).getImage().getTitle();

        String newName = (String)JOptionPane.showInputDialog(
          frame,
          "New name?", "Rename image",
          JOptionPane.QUESTION_MESSAGE, null, null, existingName
        );

        System.out.println("new name = "+newName);
        if (newName != null) {
          ((OutputListEntry)bottomListModel.get(index)).getImage().rename(newName);
          refreshFileLists();
          engine.setChanged(true);
          engine.outputsChanged();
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
        engine.finishStack();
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
        if (maskColorController != null) {
          maskColorController.updatePreview();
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
    checkMemoryAllocation();

    if (ComputerConfiguration.isMacOSX()) {
      if (ComputerConfiguration.isMacOSXWithApplicationAdapter()) {
        macAppHandler = new MacAppHandler(this);
      } else {
        macHandler = new DesktopEventsSetup(this);
      }
    }

    // The layout is validated before the frame is first shown.
    validate();

    if (startMinimized) {
      // Iconified state and non-focusability are set before setVisible, so a minimized start never
      // flashes the window or takes focus. The matching requestFocus and toFront are skipped
      // further down.
      setState(Frame.ICONIFIED);
      setFocusableWindowState(false);
      if (launchOnDesktop) {
        moveToDesktop();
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

    if (!startMinimized) {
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
        updateControlStates();
        // guiReady becomes true before the command line arguments are processed, so anything they
        // trigger sees a ready GUI.
        guiReady = true;
        UpdateChecker.markCurrentVersionKnown();
        // No update check runs on a minimized start, even when automatic checks are enabled.
        if (!startMinimized && getGUIProperties().getBoolean(PreferenceDefaults.autoUpdateCheckEnabledKey)) {
          new UpdateChecker(frame).checkInBackground();
        }
        scheduleRefresh();

        processCommandLineArgs();
        // Processing the arguments can start closing the frame. In that case the restart notice,
        // the plugin check and the batch start are all skipped.
        if (closing) {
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

        // Both flags are checked separately, so a batch script start and batch mode can both be
        // triggered in the same launch.
        if (batchScriptRunning) {
          startAfterDelay();
        }
        if (batchMode) {
          startBatchMode();
        }
      }
    });
  }

}
