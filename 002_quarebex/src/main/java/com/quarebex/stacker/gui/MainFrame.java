package com.quarebex.stacker.gui;

import com.quarebex.stacker.engine.Project;
import com.quarebex.stacker.listener.ImageListener;
import com.quarebex.stacker.gui.dofcalculator.DOFCalculatorDialog;
import com.quarebex.stacker.gui.files.DirectoryChooser;
import com.quarebex.stacker.gui.files.ExtensionFileFilter;
import com.quarebex.stacker.gui.MenuActionItem;
import com.quarebex.stacker.gui.model.BatchModel;
import com.quarebex.stacker.gui.model.ImageProperty;
import com.quarebex.stacker.gui.stackshot.StackShotPanel;
import com.quarebex.stacker.gui.stereocalculator.StereoCalculatorDialog;
import com.quarebex.util.GuiProperties;
import java.awt.Color;
import java.awt.Container;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Vector;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.filechooser.FileSystemView;

/**
 * Main application window.
 */
public class MainFrame extends JFrame implements ImageListener
   {
   /** Reference to this frame. */
   MainFrame frame = this;
   /**
    * Static, so all frames share one slot; it starts null, and any reader running before it is set
    * must handle null.
    */
   static MainFrame instance = null;

   Container contentPane;

   JPanel mainPanel;
   JSplitPane horizontalSplitPane;
   JDesktopPane desktopPane;
   JSplitPane fileListSplitter;
   JPanel leftPanel;
   JPanel topPanel;
   JLabel statusLabel;
   DefaultListModel fileListModel;
   JList fileList;
   JPopupMenu popupMenu;
   JScrollPane sourceListScroller;
   JPanel bottomPanel2;
   JLabel bottomLabel;
   DefaultListModel bottomListModel;
   JList outputList;
   JPopupMenu bottomPopupMenu;
   JScrollPane listScrollPane;
   JInternalFrame internalFrame;
   JPanel internalPanel;

   /** The application menu bar. */
   JMenuBar menuBar;
   JToolBar toolBar;
   JMenu fileMenu;
   JMenu editMenu3;
   JMenu editMenu;
   JMenu toolsMenu;
   JMenu batchMenu;
   JMenu optionsMenu;
   JMenu batchMenu2;
   JMenuItem newProjectItem;
   JMenuItem openItem;
   JMenuItem closeProjectItem;
   JMenuItem addInputItem;
   JMenu projectMenu;
   JMenuItem consoleLogItem;
   JMenuItem optionsItem;
   JMenu alignMenu;
   JMenuItem alignItem;
   JMenuItem alignAllItem;
   JMenu editMenu2;
   JMenuItem copyItem;
   JMenuItem deleteItem;
   JMenuItem editMenuItem;
   JMenu helpMenu;
   MenuActionItem leftToolBar;
   MenuActionItem rightToolBar;
   JMenuItem aboutItem;
   JMenuItem closeItem;
   /**
    * The array reference is null until allocated, and its slots are null until filled.
    */
   JMenuItem[] recentFileItems;

   JMenuItem newItem;
   JMenuItem batchItem;
   JMenuItem alignItem2;
   JMenuItem closeMenuItem;

   JMenuItem alignAllFramesItem;
   JMenuItem aboutMenuItem2;
   JMenuItem preferencesItem;
   JMenuItem adjustItem;

   JMenuItem openBatchItem;
   JMenuItem closeBatchItem;

   JMenuItem viewStereoPairItem;
   JMenuItem rotateItem;
   JMenuItem flipItem;
   JMenuItem cropItem;

   JMenuItem batchShowDialogItem;
   JMenuItem batchOptionItem;

   JMenuItem aboutItem3;

   JMenuItem deleteMenuItem;
   JMenuItem appendScriptItem;
   JMenuItem newProjectItem2;

   JMenuItem commitRetouchItem;
   JMenuItem cancelRetouchItem;
   JMenuItem aboutItem4;
   JMenuItem helpItem;

   JMenuItem exportAllItem;
   JMenuItem aboutItem5;
   JMenu batchMenu3;
   JMenuItem batchRunItem;
   JMenuItem batchStopItem;
   JMenuItem batchLogItem;
   JMenuItem checkForUpdateItem;
   JMenuItem aboutItem2;
   JMenuItem donateItem;

   JMenuItem aboutMenuItem;
   JMenuItem emailSupportItem;
   
   NewProjectAction mainController;
   OpenProjectAction engineController;
   CloseProjectAction closeProjectAction;
   SaveProjectAction progressTracker;
   SaveProjectAsAction logWriter;
   SaveOutputImagesAction imageLoader;
   SaveAdjustedInputsAction saveOtherFirstAction;
   SaveAdjustmentParametersAction frameSelector;
   ExitAction exitAction;

   AddFilesAction addInputAction;
   public AlignStackAllPMaxAction pmaxStackAction;
   public AlignStackAllDMapAction bothStackAction;
   public AlignStackAllBothAction contrastWeightedAction;
   AlignStackAllCwAction alignmentPanel;
   public AlignAllAction alignAllAction;
   public StackNewImagesPMaxAction newImagePMaxAction;
   public StackSelectedPMaxAction colorPicker;
   public StackSelectedDMapAction histogramPanel;
   StartRetouchingAction projectModel;
   CommitRetouchingAction commitRetouchAction;
   CancelRetouchingAction cancelRetouchAction;
   UndoAction resultView;
   RedoAction redoEditAction;
   public MakeStereoPairAction exportPanel;
   StartPreviewAction frameController;
   StopStereoViewAction sessionManager;
   FromInputFileAction pathBrowser;
   FromOutputImageAction eventBus;
   BatchDialogAction batchDialogAction;
   BatchOptionAction batchOptionAction;
   BrushControlsPanel imageTasks;
   SaveScriptAction focusStack;
   LoadScriptAction appendScriptAction;
   AppendScriptAction lookupTable;
   
   JButton abortButton;
   JButton cancelButton;
   JButton applyButton;

   PropertyChangeListener propertyListener;
   
   /**
    * Starts as an empty string rather than null, so it can be used before any status is set.
    */
   String statusText = "";

   JProgressBar progressBar;

   JPanel progressPanel;

   JPanel parentPanel;

   JPanel bottomPanel;

   ContrastThresholdDialog maskColorController;
   
   JPanel headerPanel;
   
   JPanel buttonPanel;

   PreferencesDialog processor;
   ImageProperty fileFilter;
   BatchModel progressListener;

   RegistrationDialog frameStore;

   JDialog dialog;

   StackShotPanel stackshotPanel;
   
   JCheckBox confirmCheckBox;
   
   String currentFilePath;
   
   int imageCount;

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

   boolean initialized;

   /**
    * This chooser and the ones below start null, so every use must check for null or create the
    * chooser first.
    */
   FileChooser openChooser = null;

   FileChooser saveChooser = null;

   FileChooser batchChooser = null;

   FileChooser adjustmentChooser = null;

   FileChooser currentProject = null;
   
   FileChooser imageStackList = null;
   
   ImageSaveParamsPanel currentProjectState = null;

   ExtensionFileFilter jpegFilter;

   ExtensionFileFilter rightChooser;

   boolean projectSaved;

   /** The stacking engine. */
   Project engine = null;

   boolean batchAborted = false;

   /**
    * Vector synchronizes each single call, but a check followed by an add or remove still needs
    * its own lock to be atomic.
    */
   Vector<Callback> recentFiles = new Vector<>();
   
   boolean busyFlag2 = false;
   boolean exitAllowed = true;
   /**
    * Starts at 0.
    */
   int busyCount = 0;

   Runnable pendingTask = null;

   boolean alignDirty;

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

      RetouchSession alignTask;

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
      static boolean closeOnFinish;

      /**
       * Static and shared; null at start.
       */
      static String lastError = null;

      GuiProperties guiProperties;
      AuxiliaryWindow firstCalculatorDialog = null;
      AuxiliaryWindow outputFrame = null;
      
      int leftSelection;
      int outputMaximizeState;
      DisplayController displayController;
      boolean busyFlag;
      boolean forceFlagM;
      /**
       * Built when the frame is constructed, unlike the FileChooser fields above, so it is never
       * null here.
       */
      DirectoryChooser directoryChooser = new DirectoryChooser();
      DesktopBrowser statusListener;
      
      /**
       * Starts false.
       */
      boolean enabled = false;
      MacAppHandler macAppHandler;
      DesktopEventsSetup macHandler;
      /**
       * Static, so every frame sees the same instance; null until assigned.
       */
      static LicenseManager licenseManager;
      DOFCalculatorDialog dofCalculatorDialog;
      StereoCalculatorDialog stereoCalculator;
   }
