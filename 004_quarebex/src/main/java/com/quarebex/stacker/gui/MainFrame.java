/*
 * Declares the state of the main application window, a JFrame that also receives StackerListener
 * callbacks. It holds Swing containers, two list models with their lists and popup menus, the menu
 * bar, menus and menu items, and the action objects paired with those items. It also holds
 * progress and abort controls, dialogs, session objects and a set of flags and counters. Static
 * fields keep settings and directories shared by every MainFrame in the JVM, beside a static
 * instance slot, while all other fields belong to one window.
 */
package com.quarebex.stacker.gui;

import com.quarebex.stacker.engine.AppContext;
import com.quarebex.stacker.gui.batch.BatchQueueManager;
import com.quarebex.stacker.gui.batch.TaskSelectionDialog;
import com.quarebex.stacker.gui.common.DialogHost;
import com.quarebex.stacker.gui.common.ImageFileFilter;
import com.quarebex.stacker.gui.controls.PanelController;
import com.quarebex.stacker.gui.dofcalculator.DOFCalculatorDialog;
import com.quarebex.stacker.gui.stackshot.StackShotListener;
import com.quarebex.stacker.gui.stereocalculator.StereoCalculatorDialog;
import com.quarebex.stacker.listeners.StackerListener;
import com.quarebex.util.ApplicationProperties;
import java.awt.Color;
import java.awt.Container;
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

public class MainFrame extends JFrame

	implements
		StackerListener
	{
	/**
	 * Alias of this, so code in anonymous or inner classes can reach the window without writing
	 * MainFrame.this, where a bare this would mean the inner object.
	 */
	MainFrame							frame		 = this;
	/**
	 * Static, so there is one slot for all MainFrame objects. It starts null, and any read before
	 * assignment yields null.
	 */
	static MainFrame			instance	 = null;
	Container							contentPane;
	JPanel contentPanel;
	JSplitPane							mainSplitPane;
	JDesktopPane				desktopPane;
	JSplitPane							splitPane;
	JPanel									filePanel;
	JPanel									leftPanel;
	JLabel									inputFilesLabel;
	/**
	 * Raw DefaultListModel, so its elements come back as Object and readers must cast them.
	 */
	DefaultListModel			listModel;
	JList									  imageList;
	JPopupMenu							popupMenu;
	JScrollPane							listScrollPane;
	JPanel									leftPanel2;
	JLabel									outputImagesLabel;
	/**
	 * Also raw, like listModel, with the same casting rule for its elements.
	 */
	DefaultListModel			listModel2;
	JList								outputList;
	JPopupMenu							outputImagePopupMenu;
	JScrollPane							outputImageListScroller;
	JInternalFrame internalFrame;
	JPanel									bottomPanel2;
	JMenuBar							menuBar;
	JToolBar							toolBar;
	JMenu									fileMenu;
	JMenu									editMenu;
	JMenu									editMenu2;
	JMenu									toolsMenu;
	JMenu									batchMenu;
	JMenu									optionsMenu;
	JMenu									helpMenu;
	JMenuItem							openItem;
	JMenuItem							saveItem;
	JMenuItem							exitItem;
	JMenuItem							aboutItem;
	JMenu									recentMenu;
	JMenuItem clearRecentItem;
	JMenuItem lastItem;
	JMenu									exportMenu;
	JMenuItem exportItem;
	JMenuItem exportItem2;
	JMenu									exportMenu2;
	JMenuItem							cropItem;
	JMenuItem resetItem;
	JMenuItem fitItem;
	JMenu									alignMenu;
	PanelController panelController;
	PanelController panelController2;
	JMenuItem actualSizeItem;
	JMenuItem compareItem;
	/**
	 * No initializer, so the array is null until assigned, and indexing it before then throws
	 * NullPointerException.
	 */
	JMenuItem[] dynamicItems;
	JMenuItem newProjectItem;
	JMenuItem openProjectItem;
	JMenuItem closeProjectItem;
	JMenuItem saveProjectItem;
	JMenuItem saveProjectAsItem;
	JMenuItem saveOutputImagesItem;
	JMenuItem saveOtherItem;
	JMenuItem saveOtherAltItem;
	JMenuItem addFilesItem;
	JMenuItem stackPMaxItem;
	JMenuItem alignStackDMapItem;
	JMenuItem stackBothItem;
	JMenuItem stackContrastWeightedItem;
	JMenuItem alignAllFramesItem;
	JMenuItem newImagePMaxItem;
	JMenuItem stackSelectedPMaxItem;
	JMenuItem stackSelectedDMapItem;
	JMenuItem startRetouchingItem;
	JMenuItem commitRetouchingItem;
	JMenuItem cancelRetouchingItem;
	JMenuItem undoItem;
	JMenuItem redoItem;
	JMenuItem stereoMakePairsItem;
	JMenuItem stereoPreviewStartItem;
	JMenu									moreMenu;
	JMenuItem stereoPreviewStopItem;
	JMenuItem batchShowDialogItem;
	JMenuItem batchItem;
	JMenuItem saveScriptItem;
	JMenuItem loadScriptItem;
	JMenuItem appendScriptItem;
	JMenuItem preferencesItem;
	JMenuItem helpContentsItem;

	NewProjectAction					newProjectAction;
	OpenProjectAction					openProjectAction;
	CloseProjectAction				closeProjectAction;
	SaveProjectAction saveProjectAction;
	SaveProjectAsAction				saveProjectAsAction;
	SaveOutputImagesAction		saveOutputImagesAction;
	SaveOtherAction						saveOtherAction;
	SaveOtherAltAction				saveOtherAltAction;
	ExitAction						exitAction;
	AddFilesAction				addFilesAction;

	/**
	 * These public actions can be reached from any package. Unmodified action fields, such as
	 * stackContrastWeightedAction, are visible only inside com.quarebex.stacker.gui.
	 */
	public StackPMaxAction						stackPMaxAction;
	public AlignStackDMapAction						alignStackDMapAction;
	public StackBothAction				stackBothAction;
	StackContrastWeightedAction			stackContrastWeightedAction;
	public AlignAllFramesAction   alignAllFramesAction;
	public NewImagePMaxAction             newImagePMaxAction;
	public StackSelectedPMaxAction						stackSelectedPMaxAction;
	public StackSelectedDMapAction			stackSelectedDMapAction;

	StartRetouchingAction startRetouchingAction;
	CommitRetouchingAction commitRetouchingAction;
	CancelRetouchingAction cancelRetouchingAction;
	UndoEditAction undoEditAction;
	RedoEditAction redoEditAction;

	public StereoMakePairsAction					stereoMakePairsAction;
	StereoPreviewStartAction	stereoPreviewStartAction;
	StereoPreviewStopAction		stereoPreviewStopAction;

	BatchShowDialogAction								batchShowDialogAction;
	BatchAction											batchAction;
	SaveScriptAction								saveScriptAction;
	LoadScriptAction loadScriptAction;
	AppendScriptAction appendScriptAction;
	ActionButton					actionButton;

	JButton																abortButton;
	JButton																cancelButton;
	String statusText = "";
	JProgressBar				progressBar;

	JPanel progressPanel;
	JPanel mainPanel, bottomPanel;

	StackTask							detailPanel;
	JPanel								detailHolder, comparePanel;
	PreferencesDialog						preferencesDialog;

	TaskSelectionDialog batchPanel;
	BatchQueueManager									batchModel;
	DialogHelper									dialogHelper;

	JDialog										progressDialog;
	StackShotListener									saveProgressListener;

	JCheckBox							autoAlignCheckBox;

	String	currentImageName;
	int			frameCount;

	String[] commandLineArgs;

	long	lastSaveResult;
	int		operationCount;

	FileSystemView						fileSystemView;

	/**
	 * Static and shared by every window, so changing it affects all instances. It starts as
	 * Color.black.
	 */
	static Color backgroundColor = Color.black;

	boolean								isModified;

	/**
	 * All six FileChooserDialog fields start null, so each must be null-checked or assigned before
	 * use.
	 */
	FileChooserDialog undoState = null;
	FileChooserDialog projectChooser = null;
	FileChooserDialog batchFileChooser = null;
	FileChooserDialog cacheState = null;
	FileChooserDialog previewState = null;
	FileChooserDialog fileAddedHandler = null;

	ImageFormatPanel imageFormatPanel = null;

	ImageFileFilter						rightStackView;
	ImageFileFilter jpegFilter;
	boolean								busy;

	/**
	 * Starts null, so engine calls made before assignment throw NullPointerException.
	 */
	AppContext engine = null;

	boolean batchAborted = false;

	// List of recipients.
	Vector<MainListener> listeners = new Vector<>();
	boolean busy2 = false;

	boolean hideOnDone = true;

	int busyDepth = 0;

	/**
	 * Starts null, so callers must check it before calling run().
	 */
	Runnable onFinish = null;

	boolean needsRedraw;

	boolean hasChanges = false;
	/**
	 * These static flags start false, and other statics in this block start null. They are
	 * JVM-wide, so a value set for one window is seen by all.
	 */
	static boolean debugMode = false;
	static boolean debugProgress = false;
	static boolean batchScriptGiven = false;
	static boolean darkTheme = false;
	static boolean leaveLastProjectOpen = false;
	static boolean minimizedOnStart = false;
	/**
	 * Starts null, as does lastDirPath below, so a null-safe fallback is needed until one is
	 * stored.
	 */
	static String lastDirectory = null;
	static boolean percentProgress = false;
	static boolean autoSave = false;
	static boolean	licenseInstallRequested = false;
	static boolean showStatusBar = false;

	RetouchSession retouchSession;
	AlignSession alignSession;
	/**
	 * No initializer, so all three static directories are null until assigned.
	 */
	static File applicationRootDirectory, applicationDataDirectory, applicationTempDirectory;
	/**
	 * Static booleans without an initializer take Java's default of false.
	 */
	static boolean autoSafe;
	static boolean dontRestoreBounds;
	static boolean enableCache;

	static String lastDirPath = null;

	ApplicationProperties guiProperties;

	OutputView firstWindow = null;
	OutputView outputView = null;
	int					currentRow, currentColumn;
	Listener layoutManager2;

	boolean									hasSelection;
	boolean									stateChanged;
	/**
	 * Unlike most helper fields, which start null, this one is created when each window is
	 * constructed.
	 */
	DialogHost dialogHost = new DialogHost();
	StatusUpdater statusUpdater;
	boolean updatePending = false;
	MemoryMonitor memoryMonitor;
	InfoPanel infoPanel;
	/**
	 * Static and null by default, so it is shared across windows once set.
	 */
	static SharedSettings sharedSettings;
	DOFCalculatorDialog dofCalculatorDialog;
	StereoCalculatorDialog stereoCalculatorDialog;
}
