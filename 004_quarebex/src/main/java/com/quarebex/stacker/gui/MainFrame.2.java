/*
 * Builds and shows the application's main window, then hands the rest of startup to the Swing
 * event queue. The constructor first loads the GUI preferences and configures logging, the engine
 * context and the look and feel. It then scales the UIManager fonts before creating any
 * components, because new components read those defaults when they are built. Next it creates the
 * menu bar, whose items wrap shared action objects; the split panes holding the input and output
 * image lists and the desktop pane; and the toolbar with its progress, abort and finish controls.
 * After the window is visible it reads the display's HiDPI factor and optionally sets up a
 * page-flipping buffer strategy. The remaining startup work (layout, command line, restart and
 * license notices) is queued with invokeLater. Listeners built here share the `guiProperties`,
 * `engine`, `retouchSession` and `alignSession` fields with the rest of the class.
 */
package com.quarebex.stacker.gui;

import com.quarebex.util.ApplicationProperties;
import com.quarebex.stacker.gui.batch.BatchQueueManager;
import com.quarebex.stacker.gui.controls.PanelController;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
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
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDesktopPane;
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
 * Main user interface window.
 */

public class MainFrame extends JFrame implements com.quarebex.stacker.common.StackerListener{


	/**
	 * Alias for this window, so anonymous listeners below can name the frame without writing
	 * MainFrame.this.
	 */
	MainFrame frame = this;
	/**
	 * Static handle to the most recently constructed window; the constructor assigns it before
	 * doing anything that could call back into the class.
	 */
	static MainFrame instance = null;
	Container contentPane;
	JPanel leftPanel;
	JSplitPane mainSplitPane;
	JDesktopPane desktopPane;
	JSplitPane splitPane;
	JPanel leftPanel2;
	JPanel filePanel;
	JLabel inputFilesLabel;
	/**
	 * Backing model for the input file list; the output image list has its own model, listModel2.
	 */
	DefaultListModel listModel;
	JList imageList;
	JPopupMenu popupMenu;
	JScrollPane listScrollPane;
	JPanel contentPanel;
	JLabel statusLabel;
	DefaultListModel listModel2;
	JList outputList;
	JPopupMenu outputImagePopupMenu;
	JScrollPane outputImageListScroller;
	JInternalFrame internalFrame;
	JPanel bottomPanel2;
	JMenuBar menuBar;
	JToolBar toolBar;
	JMenu fileMenu;
	JMenu editMenu2;
	JMenu editMenu;
	JMenu toolsMenu;
	JMenu batchMenu;
	JMenu optionsMenu;
	JMenu helpMenu;
	JMenuItem openItem;
	JMenuItem saveItem;
	JMenuItem exitItem;
	JMenuItem aboutItem;
	JMenu exportMenu2;
	JMenuItem clearRecentItem;
	JMenuItem lastItem;
	JMenu removeMenu;
	JMenuItem exportItem;
	JMenuItem alignItem;
	JMenu recentMenu;
	JMenuItem alignItem2;
	JMenuItem saveProjectItem;
	JMenuItem resetItem;
	JMenu exportMenu;
	/**
	 * These two "Save Other" entries are PanelController items tied to licensed features, not
	 * plain JMenuItems.
	 */
	PanelController saveOtherFirstItem;
	PanelController saveOtherSecondItem;

	/**
	 * Some items created below have references kept here to enable or disable them.
	 */
	JMenuItem extraMenuItem;
	JMenuItem saveImageMenuItem;
	/**
	 * Holds the nine "Select Output Image" entries, indexed 0 to 8 for image numbers 1 to 9.
	 */
	JMenuItem[] menuItems;
	JMenuItem runItem;
	JMenuItem stackDMapItem;
	JMenuItem stackBothItem;
	JMenuItem contrastWeightedItem;
	JMenuItem alignAllFramesItem;
	JMenuItem stackSelectedPMaxItem;
	JMenuItem stackSelectedDMapItem;
	JMenuItem newImagePMaxItem;
	JMenuItem stereoPreviewStartItem;
	JMenuItem stereoPreviewStopItem;
	JMenuItem stereoMakePairsItem;
	JMenuItem stackShotItem;
	JMenuItem batchShowDialogItem;
	JMenuItem batchItem;
	JMenuItem saveScriptItem;
	JMenuItem loadScriptItem;
	JMenuItem appendScriptItem;
	JMenuItem retouchItem;
	JMenuItem commitRetouchingItem;
	JMenuItem cancelRetouchingItem;
	JMenuItem undoEditItem;
	JMenuItem redoEditItem;
	JMenuItem extraEditItem;
	JMenuItem preferencesItem;
	JMenu helpMenu2;
	JMenuItem aboutItem5;
	JMenuItem cropItem;
	JMenuItem registrationItem;
	JMenuItem checkForUpdateItem;
	JMenuItem helpAboutItem;
	JMenuItem memoryUsageItem;
	JMenuItem onlineDocumentationItem;
	JMenuItem emailItem;
	
	/**
	 * Actions include all things that respond to menu items or button presses.
	 * An instance of an action can be used for many components.
	 */
	NewProjectAction newProjectAction;
	OpenProjectAction guiSession;
	CloseProjectAction closeProjectAction;
	SaveProjectAction exportItem2;
	SaveProjectAsAction stackEngineCommands;
	SaveOutputImagesAction actionRouter;
	SaveOtherAction layoutManager;
	SaveOtherAltAction previewHandler;
	ExitAction alignAction;
	AddFilesAction dragHandler;
	public StackPMaxAction frameA;
	public AlignStackDMapAction frameB;
	public StackBothAction frameC;
	StackContrastWeightedAction frameD;
	public AlignAllFramesAction alignAllFramesAction;
	public NewImagePMaxAction addItem;
	public StackSelectedPMaxAction frameG;
	public StackSelectedDMapAction frameH;
	StartRetouchingAction commandQueue;
	CommitRetouchingAction commitRetouchingAction;
	CancelRetouchingAction cancelRetouchingAction;
	UndoEditAction fitItem;
	RedoEditAction actualSizeItem;
	public StereoMakePairsAction compareItem;
	StereoPreviewStartAction dialogHost;
	StereoPreviewStopAction cancelItem;
	BatchShowDialogAction batchShowDialogAction;
	BatchAction alignmentChecker;
	SaveScriptAction previewPanel;
	LoadScriptAction loadScriptAction;
	AppendScriptAction appendScriptAction;
	ActionButton actionButton;
	JButton abortButton;
	JButton cancelButton;
	/**
	 * Starts empty rather than null, so code that appends to or compares the status text has a
	 * value from the start.
	 */
	String statusText = "";
	JProgressBar progressBar;
	JPanel progressPanel;
	JPanel mainPanel;
	JPanel bottomPanel;
	StackTask detailPanel;
	JPanel detailHolder;
	JPanel comparePanel;
	PreferencesDialog memoryAdvisor;
	/**
	 * Not created until late in the constructor, after the window is shown and the engine settings
	 * are applied; it is null until then.
	 */
	BatchQueueManager batchModel;
	JCheckBox autoAlignCheckBox;
	String[] commandLineArgs;
	long timestamp;
	int count;
	FileSystemView fileSystemView;
	/**
	 * Filled in during construction from the add-files action's createDialog(), so the same
	 * chooser dialog is reused instead of being rebuilt on each use.
	 */
	FileChooserDialog fileAddedHandler = null;
	/**
	 * Starts null; the menu and button handlers below dereference it when they fire, so they rely
	 * on it having been set before the user can trigger them.
	 */
	com.quarebex.stacker.engine.AppContext engine = null;
	/**
	 * While true, the output list selection listener returns at once, so programmatic changes to
	 * that list do not trigger a redisplay.
	 */
	boolean busy2 = false;		
	/**
	 * Startup flags read by the constructor and its deferred runnable; being static, they can be
	 * set before the window exists.
	 */
	static boolean debugProgress = false;
	static boolean batchScriptGiven = false;
	static boolean minimizedOnStart = false;
	static boolean restartCompleted = false;
	static boolean licenseInstallRequested = false;
	/**
	 * Non-null while a retouching session is active; the glass pane key listener and the output
	 * list listener branch on it.
	 */
	RetouchSession retouchSession;
	AlignSession alignSession;
	static boolean dontRestoreBounds = false;
	ApplicationProperties guiProperties;
	boolean errorOccurred = false;
	MacAppAdapter macAppAdapter;
	MacFullScreenHandler macFullScreenHandler;

	/**
	 * Desktop pane background used instead of gray when the "JavaDarkMode" look is selected.
	 */
	static Color darkBackground = new Color(18,18,18);

	long lastLayoutTime = 0;

	boolean optionFlag = false;

	/**
	 * When true by the time the deferred startup has processed the command line, the runnable
	 * stops there and skips the restart, plug-in, batch and license steps.
	 */
	boolean layoutDirty = false;

	static String authorTag = "WrittenBy";

	Component savedComponent = null;
	long savedTime;

	
	/**
	 * Sets up the main GUI window.
	 * @param commandLineArgs an array of strings from the command line
	 */
	MainFrame(String[] commandLineArgs)
	{
		// The component names set throughout this constructor give each control a stable
		// identifier that is separate from its visible label.
		this.setName("MainFrame");

		this.commandLineArgs = commandLineArgs;
		
		// Assigned before the listeners and actions are created, so anything they call that reads
		// the static instance already sees this window.
		instance = this;
		
		// Any event the logger reports to its action listeners leads to reportInternalError() on
		// this window.
		EventLogger.getInstance().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent b1) {
				reportInternalError();
				}
		});

		// Writes the JVM system properties and then the loaded preferences to standard output, so
		// the console log records the starting configuration; a failure in the preferences dump
		// only prints a stack trace.
		System.getProperties().list(System.out);
		// The preferences must be loaded here, because nearly every step below reads them.
		guiProperties = staticLoadGUIProperties();
		try {
			new com.quarebex.util.PropertiesDumper(guiProperties).dump(System.out, "Preferences at initialization");
		} catch(IOException e) {
			e.printStackTrace();
		}
		EventLogger.getInstance().setThreadNumbers(guiProperties.getBoolean(PreferenceDefaults.LOG_THREAD_NUMBERS));

		enableEventsLogging();

		// The look-and-feel preference is compared with equals on the value itself, so it must be
		// present; the value "JavaDarkMode" also switches the event logger to dark mode.
		String look = guiProperties.getProperty(PreferenceDefaults.LOOK_AND_FEEL);
		System.out.println("Look and feel = "+look);
		if(look.equals("JavaDarkMode"))
		   EventLogger.getInstance().setDarkMode();
		
		installFocusRequeueListener();
	
		new StartupChecker(this);
		// The engine context and the parallel thread count are configured from the preferences
		// before any UI is built, so later engine work sees these settings.
		com.quarebex.stacker.engine.AppContext.configure(guiProperties);
		com.quarebex.stacker.engine.ParallelExecutor.configureThreadCount();
		
		// "SystemNative" selects the platform look and feel and every other value selects the
		// cross-platform one; a failure is swallowed, leaving the current look and feel in place.
		if(look.equals("SystemNative")){
			try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception e) { }
			}
		else {
			try { UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName()); } catch (Exception e) { }
			}
		fileSystemView = com.quarebex.stacker.gui.dialogs.FileChooserSupport.getFileSystemView();

		// Glass pane listeners forward mouse events and swallow key events.
		MouseAdapter glassMouseListener = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				forwardMouseEvent(e, false, false);
				}
			public void mouseEntered(MouseEvent e) {
				forwardMouseEvent(e, false, true);
				}
			public void mouseExited(MouseEvent e) {
				forwardMouseEvent(e, false, true);
				}
			public void mousePressed(MouseEvent e) {
				forwardMouseEvent(e, true, false);
				}
			public void mouseReleased(MouseEvent e) {
				forwardMouseEvent(e, false, false);
				}
			};
		MouseMotionListener glassMotionListener = new MouseMotionListener() {
			public void mouseDragged(MouseEvent e) {
				forwardMouseEvent(e, false, false);
				}
			public void mouseMoved(MouseEvent e) {
				forwardMouseEvent(e, false, true);
				}
			};
		// Key handling on the glass pane: unless a retouching case below applies, each key event
		// is consumed, logged and optionally beeped.
		KeyAdapter glassKeyListener = new KeyAdapter() {
			public void keyPressed(KeyEvent e){
				ignoreEvent(e);
			}
			public void keyReleased(KeyEvent e){
				// While retouching, releases of S or Alt go to the retouch session's key handler,
				// and releases of Z, Y or Control are consumed with no beep or log.
				if(retouchSession != null
						&& (e.getKeyCode() == KeyEvent.VK_S || e.getKeyCode() == KeyEvent.VK_ALT) ){
					retouchSession.getKeyHandler().keyReleased(e);
					e.consume();
					}
				else if(retouchSession != null
						&& (e.getKeyCode() == KeyEvent.VK_Z || e.getKeyCode() == KeyEvent.VK_Y || e.getKeyCode() == KeyEvent.VK_CONTROL) ){
					// Undo and redo keys are swallowed while retouching
					e.consume();
					}
				else {
					ignoreEvent(e);
					}
			}
			public void keyTyped(KeyEvent e){
				// For keyTyped events AWT always reports VK_UNDEFINED as the key code, so while
				// retouching every typed key is consumed silently; otherwise it goes through
				// ignoreEvent.
				if(retouchSession != null
						&& e.getKeyCode() == KeyEvent.VK_UNDEFINED){
					e.consume();
					}
				else {
					ignoreEvent(e);
					}
				}
			// Logs the event, beeps only when the BEEP_ON_IGNORED_KEYS preference is true, and
			// always consumes the event so it goes no further.
			private void ignoreEvent(KeyEvent e){
				System.out.println("Ignoring KeyEvent "+e);
				if(guiProperties.getBoolean(PreferenceDefaults.BEEP_ON_IGNORED_KEYS))
					Toolkit.getDefaultToolkit().beep();
				e.consume();
				}
			};

		// Installing the listeners on the glass pane means that, while it is visible, it
		// intercepts input meant for the components beneath it.
		frame.getGlassPane().addMouseListener(glassMouseListener);
		frame.getGlassPane().addMouseMotionListener(glassMotionListener);
		frame.getGlassPane().addKeyListener(glassKeyListener);
		System.out.println("Glasspane isFocusable = "+frame.getGlassPane().isFocusable());
		// The wait cursor is set on the glass pane, so it shows whenever the glass pane is made
		// visible to block input.
		frame.getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));


		// Refresh when the frame gains focus or the mouse enters it.
		FocusAdapter focusListener = new FocusAdapter() {
			public void focusGained(FocusEvent e){
				refreshAll();
			}
		};
		frame.addFocusListener(focusListener);
		MouseAdapter mouseEnterListener = new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent arg0) {
				refreshAll();
				}
			};
		frame.addMouseListener(mouseEnterListener);
		
		// Main Window Layout	
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Default size is the screen size minus 50 pixels each way, e.g. 1870x1030 on a 1920x1080
		// screen; the saved bounds below may replace it.
		setSize(screenSize.width - 50, screenSize.height - 50);
		
		// The static dontRestoreBounds flag skips both the saved bounds and the saved extended
		// state.
		if(!dontRestoreBounds){

			String boundsPref = guiProperties.getProperty(PreferenceDefaults.MAIN_FRAME_BOUNDS);
			if(boundsPref != null){
				// The saved bounds string is parsed and then adjusted by DisplayScaling before the
				// corner tests.
				Rectangle bounds = DisplayScaling.scaleBounds(com.quarebex.util.Hashing.parseBounds(boundsPref));
	
				// Restore the saved bounds only if one of the top corners lies on a display.
				Rectangle[] r = new Rectangle[]{
					new Rectangle(bounds.x, bounds.y, 80, 20),									// Upper-left
					new Rectangle(bounds.x + bounds.width-80, bounds.y, 80, 20) };				// Upper-right
				// Collects the bounds of every configuration of every screen device, so the corner
				// test covers all attached displays.
				Vector<Rectangle> displays = new Vector<Rectangle>();
				GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
				GraphicsDevice[] gs = ge.getScreenDevices();
				for(int j=0; j<gs.length; j++) { 
					GraphicsDevice gd = gs[j];
					GraphicsConfiguration[] gc = gd.getConfigurations();
					for(int i=0; i < gc.length; i++) {
						displays.add(gc[i].getBounds());
						}
					}
				// Each corner is an 80x20 strip at the top of the saved window; e.g. saved bounds
				// x=100, y=50, width=1200 give strips at (100,50) and (1220,50). If either strip
				// lies fully inside some display, the bounds are accepted, which keeps the title
				// bar reachable.
				boolean boundsInOneDisplay = false;
				for(Rectangle oneCorner : r){
					boolean inOneDisplay = false;
					for(Rectangle displayBounds : displays){
						if(displayBounds.contains(oneCorner))
							inOneDisplay = true;
						}
					boundsInOneDisplay = boundsInOneDisplay || inOneDisplay;
					}
				// If neither corner lies on a display, the default size set above stays in effect.
				if(boundsInOneDisplay)
					setBounds(DisplayScaling.scaleBounds(com.quarebex.util.Hashing.parseBounds(boundsPref)));		
				}
			// The saved extended state (for example maximized) is applied whether or not the saved
			// bounds passed the corner test.
			setExtendedState(guiProperties.getInt(PreferenceDefaults.MAIN_FRAME_EXTENDED_STATE));
			}

		// Default font scale from the screen size
		double xScale = 1.0;
		double yScale = 1.0;
		if(guiProperties.getProperty(PreferenceDefaults.LOOK_AND_FEEL).equals("JavaDefault")){
			getBounds();
			// Scale is the screen size relative to 1920x1080, never below 1.0; e.g. a 3840x2160
			// screen gives 2.0 on each axis.
			xScale = Math.max(1.0, screenSize.getWidth() / 1920.0);
			yScale = Math.max(1.0, screenSize.getHeight() / 1080.0);
			// On Mac OS X the reference is 2560x1440, so the same 3840x2160 screen gives 1.5.
			if(ComputerConfiguration.isMacOSX()){
				xScale = Math.max(1.0, screenSize.getWidth() / 2560.0);
				yScale = Math.max(1.0, screenSize.getHeight() / 1440.0);			
				}
			}
		// The larger axis factor is used; it replaces the stored font scale only when the user has
		// not set one, and a user-set scale is left as it is.
		double defaultScale = Math.max(xScale, yScale);
		if(!guiProperties.getBoolean(PreferenceDefaults.FONT_SCALE_USER_SET)){
			guiProperties.setFloat(PreferenceDefaults.FONT_SCALE, (float)defaultScale);
			}
		float scale = guiProperties.getFloat(PreferenceDefaults.FONT_SCALE);
		// Every FontUIResource default except the internal-frame title font is replaced with one
		// of the same family and style whose size is truncated to an int after scaling; e.g. 12 at
		// scale 1.5 becomes 18. This must precede component creation to affect the components
		// built below.
		for (Map.Entry<Object,Object> entry : UIManager.getDefaults().entrySet()) {
	       	Object key = entry.getKey();
	       	Object value = UIManager.get(key);
	       	if (value != null && value instanceof FontUIResource && !key.equals("InternalFrame.titleFont")) {
	       		FontUIResource i = (FontUIResource) value;
	       		UIManager.put(key, new FontUIResource(
	       				i.getFamily(), i.getStyle(), (int) (i.getSize()*scale)));
	       		}
			}
			
		// The splash screen is shown and the title set before the menus and panels are built.
		showSplashScreen();
		
		updateTitle();

		contentPane = this.getContentPane();
		contentPane.setLayout(new BorderLayout());
		
		/**
		 * Block 1:  Menu Bar
		 * Menu bar consists of File, Stack, Edit, Tools, Batch, Options and Help, each with their own drop-down lists.
		 */
		menuBar = new JMenuBar();
		menuBar.setName("MainFrame Menu Bar");
		this.setJMenuBar(menuBar);

		fileMenu = new JMenu("File");
		fileMenu.setName("MainFrame Menu File");
		menuBar.add(fileMenu);

		newProjectAction = new NewProjectAction(this);

		openItem = new JMenuItem(newProjectAction);
		openItem.setName("MainFrame Menu New Project");
		fileMenu.add(openItem);

		fileMenu.addSeparator();

		dragHandler = new AddFilesAction(this);
		
		aboutItem = new JMenuItem(dragHandler);
		aboutItem.setName("MainFrame Menu File Add");
		fileMenu.add(aboutItem);

		// The add-files action supplies the file chooser dialog that is kept in fileAddedHandler.
		fileAddedHandler = dragHandler.createDialog();

		fileMenu.addSeparator();

		actionRouter = new SaveOutputImagesAction(this);

		saveImageMenuItem = new JMenuItem(actionRouter);
		saveImageMenuItem.setName("MainFrame Menu Save Image");
		fileMenu.add(saveImageMenuItem);

		// This submenu is filled later by the loop that creates the nine numbered select-image
		// items.
		recentMenu = new JMenu("Select Output Image...");
		recentMenu.setName("MainFrame Menu File Select");
		recentMenu.setToolTipText("Allows selecting individual output images by keyboard shortcuts.");
		fileMenu.add(recentMenu);

		fileMenu.addSeparator();

		guiSession = new OpenProjectAction(this);

		saveItem = new JMenuItem(guiSession);
		saveItem.setName("MainFrame Menu Open Project");
		fileMenu.add(saveItem);

		closeProjectAction = new CloseProjectAction(this);

		exitItem = new JMenuItem(closeProjectAction);
		exitItem.setName("MainFrame Menu Close Project");
		fileMenu.add(exitItem);

		fileMenu.addSeparator();

		exportItem2 = new SaveProjectAction(this);

		saveProjectItem = new JMenuItem(exportItem2);
		saveProjectItem.setName("MainFrame Menu Save Project");
		fileMenu.add(saveProjectItem);
		stackEngineCommands = new SaveProjectAsAction(this);

		resetItem = new JMenuItem(stackEngineCommands);
		resetItem.setName("MainFrame Menu Save Project As");
		fileMenu.add(resetItem);

		exportMenu = new JMenu("Save Other...");
		exportMenu.setName("MainFrame Menu File Save Other");
		fileMenu.add(exportMenu);

		layoutManager = new SaveOtherAction(this);
		// PanelController wraps an action or label together with a licensed feature, for menu
		// entries that depend on that feature.
		saveOtherFirstItem = new PanelController(layoutManager, LicensedFeature.SAVE_OTHER_FIRST);
		exportMenu.add(saveOtherFirstItem);
		
		previewHandler = new SaveOtherAltAction(this);
		saveOtherSecondItem = new PanelController(previewHandler, LicensedFeature.SAVE_OTHER_SECOND);
		exportMenu.add(saveOtherSecondItem);

		// Creates items for image numbers 1 to 9; item j is stored at menuItems[j-1] and also
		// added to the select-output submenu in the same order.
		menuItems = new JMenuItem[9];
		for(int j=1; j<=9; j++){
			SelectOutputImageAction selectImageAction = new SelectOutputImageAction(this, j);
			menuItems[j-1] = new JMenuItem(selectImageAction);
			recentMenu.add(menuItems[j-1]);
			}
				
		fileMenu.addSeparator();

		exportMenu2 = new JMenu("Re-order input files");
		exportMenu2.setName("MainFrame Menu RerderInputFiles");
		fileMenu.add(exportMenu2);
		clearRecentItem = new JMenuItem("Reverse order");
		clearRecentItem.setName("MainFrame Menu Reverse Order");
		clearRecentItem.setToolTipText("Reverses the order of input files");
		// The order is reversed only when confirmRealignment() returns true.
		clearRecentItem.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent event) {
		    	if(confirmRealignment())
		    		engine.reverseOrder();
		        }
		    });
		exportMenu2.add(clearRecentItem);
		
		lastItem = new JMenuItem("Sort by Scale");
		lastItem.setName("MainFrame Menu Sort by Scale");
		lastItem.setToolTipText("Sorts input files into order by image scale, which is often the same as order by focus.");
		lastItem.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent event) {
		    	// Both confirmations must pass; the && stops at the first false, so the alignment
		    	// question is not asked if the realignment one is declined.
		    	if(confirmRealignment() && confirmAlignment())
		    		engine.sortByScale();
		        }
		    });
		exportMenu2.add(lastItem);
		
		removeMenu = new JMenu("Remove from list...");
		removeMenu.setName("MainFrame Menu File Remove");
		removeMenu.setToolTipText("Removes files from the project lists.");
		fileMenu.add(removeMenu);

		exportItem = new JMenuItem("Input File(s)");
		exportItem.setName("MainFrame Menu File Remove Input");
		exportItem.setToolTipText("Removes the selected input file(s) from the project.");
		// Removing input files is delegated to applySelectedItems().
		exportItem.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent event) {
		    	applySelectedItems();
		        }
		    });
		removeMenu.add(exportItem);
		alignItem = new JMenuItem("Output Image(s)");
		alignItem.setName("MainFrame Menu File Remove Output");
		alignItem.setToolTipText("<html>Removes the selected output image(s) from the project<br>and releases disk space when the project is saved.</html>");
		// Removing output images is delegated to removeSelectedWindows().
		alignItem.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent event) {
		    	removeSelectedWindows();
		        }
		    });
		removeMenu.add(alignItem);
		
		fileMenu.addSeparator();

		alignAction = new ExitAction(this);

		alignItem2 = new JMenuItem(alignAction);
		alignItem2.setName("MainFrame Menu Exit");
		fileMenu.add(alignItem2);

		editMenu2 = new JMenu("Stack");
		editMenu2.setName("MainFrame Menu Stack");
		menuBar.add(editMenu2);

		frameA = new StackPMaxAction(this);

		runItem = new JMenuItem(frameA);
		runItem.setName("MainFrame Menu Stack PMax");
		editMenu2.add(runItem);

		frameB = new AlignStackDMapAction(this);
		stackDMapItem = new JMenuItem(frameB);
		stackDMapItem.setName("MainFrame Menu Stack DMap");
		editMenu2.add(stackDMapItem);

		frameC = new StackBothAction(this);
		stackBothItem = new JMenuItem(frameC);
		stackBothItem.setName("MainFrame Menu Stack Both");
		editMenu2.add(stackBothItem);

		frameD = new StackContrastWeightedAction(this);
		contrastWeightedItem = new JMenuItem(frameD);
		contrastWeightedItem.setName("MainFrame Menu Stack Contrast Weighted");
		// The contrast-weighted stacking item is added to the menu only when the version string
		// contains "unknown" in any letter case; otherwise the action and item exist but are not
		// shown.
		if(AppVersion.getVersion().toLowerCase().contains("unknown"))
			editMenu2.add(contrastWeightedItem);

		editMenu2.addSeparator();

		alignAllFramesAction = new AlignAllFramesAction(this);
		alignAllFramesItem = new JMenuItem(alignAllFramesAction);
		alignAllFramesItem.setName("MainFrame Menu Align All Frames");
		editMenu2.add(alignAllFramesItem);

		frameG = new StackSelectedPMaxAction(this);
		stackSelectedPMaxItem = new JMenuItem(frameG);
		stackSelectedPMaxItem.setName("MainFrame Menu Stack Selected PMax");
		editMenu2.add(stackSelectedPMaxItem);

		frameH = new StackSelectedDMapAction(this);
		stackSelectedDMapItem = new JMenuItem(frameH);
		stackSelectedDMapItem.setName("MainFrame Menu Stack Selected DMap");
		editMenu2.add(stackSelectedDMapItem);

		editMenu2.addSeparator();
		
		addItem = new NewImagePMaxAction(this);
		// This stack item is a PanelController tied to a licensed feature rather than a plain menu
		// item.
		newImagePMaxItem = new PanelController(addItem, LicensedFeature.NEW_IMAGE_PMAX);
		newImagePMaxItem.setName("MainFrame Menu Stack New Image PMax");
		editMenu2.add(newImagePMaxItem);

		editMenu = new JMenu("Edit");
		editMenu.setName("MainFrame Menu Edit");
		menuBar.add(editMenu);

		commandQueue = new StartRetouchingAction(this);
		retouchItem = new JMenuItem(commandQueue);
		retouchItem.setName("MainFrame Menu Edit Retouch");
		editMenu.add(retouchItem);

		commitRetouchingAction = new CommitRetouchingAction(this);
		commitRetouchingItem = new JMenuItem(commitRetouchingAction);
		commitRetouchingItem.setName("MainFrame Menu Edit Commit Retouching");
		editMenu.add(commitRetouchingItem);

		cancelRetouchingAction = new CancelRetouchingAction(this);
		cancelRetouchingItem = new JMenuItem(cancelRetouchingAction);
		cancelRetouchingItem.setName("MainFrame Menu Edit Cancel Retouching");
		editMenu.add(cancelRetouchingItem);

		editMenu.addSeparator();

		fitItem = new UndoEditAction(this);
		undoEditItem = new JMenuItem(fitItem);
		undoEditItem.setName("MainFrame Menu Edit Undo Edit");
		editMenu.add(undoEditItem);

		actualSizeItem = new RedoEditAction(this);
		redoEditItem = new JMenuItem(actualSizeItem);
		redoEditItem.setName("MainFrame Menu Edit Redo Edit");
		editMenu.add(redoEditItem);

		toolsMenu = new JMenu("Tools");
		toolsMenu.setName("MainFrame Menu Tools");
		
		JMenu stereoMenu = new JMenu("Stereo...");
		stereoMenu.setName("MainFrame Menu Stereo");
		toolsMenu.add(stereoMenu);
		
		menuBar.add(toolsMenu);

		dialogHost = new StereoPreviewStartAction(this);
		stereoPreviewStartItem = new JMenuItem(dialogHost);
		stereoPreviewStartItem.setName("MainFrame Menu Stereo Preview Start");
		stereoMenu.add(stereoPreviewStartItem);

		cancelItem = new StereoPreviewStopAction(this);
		stereoPreviewStopItem = new JMenuItem(cancelItem);
		stereoPreviewStopItem.setName("MainFrame Menu Stereo Preview Stop");
		stereoMenu.add(stereoPreviewStopItem);

		compareItem = new StereoMakePairsAction(this);
		stereoMakePairsItem = new JMenuItem(compareItem);
		stereoMakePairsItem.setName("MainFrame Menu Stereo Make Pairs");
		stereoMenu.add(stereoMakePairsItem);

		// Built from a label plus a licensed feature instead of an action, so its behavior comes
		// from the listener added next.
		stackShotItem = new PanelController("StackShot...", LicensedFeature.STACKSHOT);
		stackShotItem.setToolTipText("Displays controller for StackShot automated rail.");
		stackShotItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openStackShot();
				}
			});
		toolsMenu.add(stackShotItem);

		// Next block of code adds calculators menu
	    JMenu calculatorsMenu = new JMenu("Calculators...");
	   
	    JMenuItem jmiDofCalc = new JMenuItem("DOF Calculator");
	    jmiDofCalc.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent event) {
		        openDofCalculator();
		        }
		    });
	    calculatorsMenu.add(jmiDofCalc);
	    
	    JMenuItem jmiStereoCalc = new JMenuItem("Stereo Calculator");
	    jmiStereoCalc.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent event) {
		        openStereoCalculator();
		        }
		    });
	    calculatorsMenu.add(jmiStereoCalc);
	    toolsMenu.add(calculatorsMenu);
	    
		batchMenu = new JMenu("Batch");
		batchMenu.setName("MainFrame Menu Batch");
		menuBar.add(batchMenu);

		batchShowDialogAction = new BatchShowDialogAction(this);
		batchShowDialogItem = new JMenuItem(batchShowDialogAction);
		batchShowDialogItem.setName("MainFrame Menu Batch Show Dialog");
		batchMenu.add(batchShowDialogItem);
		
		alignmentChecker = new BatchAction(this);
		// The batch-run entry is a PanelController tied to the batch-script licensed feature.
		batchItem = new PanelController(alignmentChecker, LicensedFeature.BATCH_SCRIPT);
		batchMenu.add(batchItem);

		previewPanel = new SaveScriptAction(this);
		saveScriptItem = new JMenuItem(previewPanel);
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
	
		optionsMenu = new JMenu("Options");
		optionsMenu.setName("MainFrame Menu Options");
		menuBar.add(optionsMenu);

		JMenuItem restoreLayoutItem = new JMenuItem("Restore default layout");
		restoreLayoutItem.setName("MainFrame Menu Restore Default Layout");
		restoreLayoutItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				hideBusyOverlay();
				}
			});
		optionsMenu.add(restoreLayoutItem);

		JMenuItem overUnderItem = new JMenuItem("Set over/under layout");
		overUnderItem.setName("MainFrame Menu Set Over Under Layout");
		overUnderItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tileStacked();
				}
			});
		optionsMenu.add(overUnderItem);

		preferencesItem = new JMenuItem("Preferences...");
		preferencesItem.setName("MainFrame Menu View Preferences");
		preferencesItem.setToolTipText("Opens the Preferences dialog to see and edit many options.");
		preferencesItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// ensureHelper() runs first so that memoryAdvisor exists before its listener is
				// set.
				ensureHelper();
				// The saved-listener is installed just for this showing of the dialog and cleared
				// after showPreferencesDialog() returns, so a later save outside this path does
				// not run it.
				memoryAdvisor.setSavedListener(new PreferencesDialog.Callback() {
					public void invoke() {
						// Redisplay the selected image when a display option requires it
						if(guiProperties.getBoolean(PreferenceDefaults.REFRESH_DISPLAY)
								|| guiProperties.getBoolean(PreferenceDefaults.REFRESH_DISPLAY_ONCE)){
							// The glass pane is turned on during the redraw to block input, then
							// returned to whatever visibility it had before.
							boolean oldGlassPaneActive = frame.getGlassPane().isVisible();
							setGlassPaneActive(true);
							showSelectedImage((ListSelectionEvent)null, true);
							setGlassPaneActive(oldGlassPaneActive);
							// Removing the one-shot flag means REFRESH_DISPLAY_ONCE causes a
							// single redisplay, while REFRESH_DISPLAY keeps causing one on every
							// save.
							guiProperties.remove(PreferenceDefaults.REFRESH_DISPLAY_ONCE);
							}
						}
					});
				showPreferencesDialog();
				memoryAdvisor.setSavedListener((PreferencesDialog.Callback)null);
				}
			});
		optionsMenu.add(preferencesItem);
		
		helpMenu2 = new JMenu("Plugins...");
		helpMenu2.setName("MainFrame Menu Plugins");
		optionsMenu.add(helpMenu2);
		
		aboutItem5 = new PanelController("Lightroom", LicensedFeature.LIGHTROOM_PLUGIN); //$NON-NLS-1$
		aboutItem5.setName("MainFrame Menu Plugins Lightroom");
		aboutItem5.setToolTipText("Creates an Adobe Lightroom plugin for FocusMerge"); //$NON-NLS-1$
		helpMenu2.add(aboutItem5);
		aboutItem5.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		    	// The plug-in installer runs only after the trial-start confirmation for this
		    	// licensed feature, and trial info is stored only when install() returns true.
		    	if(getMainModel().confirmTrialStart(LicensedFeature.LIGHTROOM_PLUGIN)){
		    		com.quarebex.stacker.gui.plugins.LightroomPlugin lp = new com.quarebex.stacker.gui.plugins.LightroomPlugin(frame);
		    		if(lp.install())
		    			getMainModel().storeTrialInfo(LicensedFeature.LIGHTROOM_PLUGIN);
		    		}
		    	}
		    } );
				
		// The registration menu item reuses the ActionButton action, so its label and behavior
		// come from that action.
		actionButton = new ActionButton(this);
		registrationItem = new JMenuItem(actionButton);
		registrationItem.setName("MainFrame Menu Help Registration");
		optionsMenu.add(registrationItem);
		
		cropItem = new JMenuItem("View Console Log");
		cropItem.setName("MainFrame Menu View Console Logs");
		cropItem.setToolTipText("Opens a new window showing internal console output, for development and evaluation purposes.");
		cropItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showConsoleLog();
				}
			});
		optionsMenu.add(cropItem);


		helpMenu = new JMenu("Help");
		helpMenu.setName("MainFrame Menu Help");
		menuBar.add(helpMenu);

		onlineDocumentationItem = new JMenuItem("Show online documentation");
		onlineDocumentationItem.setName("MainFrame Menu Show Online Documentation");
		onlineDocumentationItem.setToolTipText("Opens a browser window to the online documentation.");
		onlineDocumentationItem.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		        showOnlineHelp();
		        }
		    });
		helpMenu.add(onlineDocumentationItem);

		JMenuItem releaseNotesItem = new JMenuItem("Show release notes...");
		releaseNotesItem.setName("MainFrame Menu Show Release Notes");
		releaseNotesItem.setToolTipText("Displays release notes from the most recent installation.");
		releaseNotesItem.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		        // Release notes are shown through a static helper given a window title and a text
		        // resource name.
		        MainFrame.displayTextResource("FocusMerge Release Notes", "ReleaseNotes.txt");
		        }
		    });
		helpMenu.add(releaseNotesItem);


		// Next block of code adds Show Memory Usage option to menu
		memoryUsageItem = new JMenuItem("Show memory usage...");
		memoryUsageItem.setName("MainFrame Menu Show Memory");
		memoryUsageItem.setToolTipText("Displays and logs current memory usage.");
		memoryUsageItem.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		        MemoryReport.show();
		        }
		    });
		helpMenu.add(memoryUsageItem);
		
		emailItem = new JMenuItem("Email Acme Imaging...");
		emailItem.setName("MainFrame Menu Email Zerene Systems");
		emailItem.setToolTipText("Opens email to support@acme.example");
		emailItem.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		    	emailSupport();
		        }
		    });
		helpMenu.add(emailItem);

		checkForUpdateItem = new JMenuItem("Check For Update");
		checkForUpdateItem.setName("MainFrame Menu Check For Update");
		checkForUpdateItem.setToolTipText("Immediately checks with acme.example for update announcements.");
		checkForUpdateItem.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		        checkAnnouncements();
		        }
		    });
		helpMenu.add(checkForUpdateItem);

		helpAboutItem = new JMenuItem("About FocusMerge..."); 
		helpAboutItem.setName("MainFrame Menu Help About");
		helpAboutItem.setToolTipText("Displays brief summary of version & license type.");
		helpAboutItem.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		        showHelpAboutBox();
		        }
		    });
		helpMenu.add(helpAboutItem);

		/**
		 * Block 2:  Toolbar
		 */
		toolBar = new JToolBar("MainFrame ToolBar");
		// The toolbar sits at the top of the content pane and is registered through
		// addEnabledComponent().
		contentPane.add(toolBar, BorderLayout.NORTH);
		addEnabledComponent(toolBar);

		bottomPanel2 = new JPanel();
		bottomPanel2.setName("MainFrame Main Panel");
		bottomPanel2.setLayout(new BorderLayout());
		contentPane.add(bottomPanel2, BorderLayout.CENTER);

		leftPanel = new JPanel();
		leftPanel.setName("MainFrame Main Left Panel");

		desktopPane = new JDesktopPane();
		desktopPane.setName("MainFrame Desktop Pane");
		// Preferred size of 800x800 gives the desktop pane a starting share when the horizontal
		// split pane is laid out.
		desktopPane.setPreferredSize(new Dimension(800, 800));
		Color desktopPaneColor = Color.GRAY;
		String uiLook = this.getGUIProperties().getProperty(PreferenceDefaults.LOOK_AND_FEEL);
		if("JavaDarkMode".equals(uiLook))
			desktopPaneColor = darkBackground;
		desktopPane.setBackground(desktopPaneColor);
		
		// The horizontal split puts the file lists on the left and the desktop pane of image
		// windows on the right.
		mainSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, desktopPane);
		mainSplitPane.setName("MainFrame Main Splitter");
		bottomPanel2.add(mainSplitPane, BorderLayout.CENTER);

		listModel = new DefaultListModel();
		imageList = new JList(listModel);
		imageList.setName("MainFrame Source File List");
		// The input list starts with an empty-list hint until files are added.
		showEmptyInputHint();

		listScrollPane = new JScrollPane(imageList);
		listScrollPane.setName("MainFrame Source File List Scroller");
		listScrollPane.setBorder(new EmptyBorder(3,3,3,3));
		// Every selection change on the input list, including ones still adjusting, goes to
		// showSelectedImage with the second argument false.
		imageList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {showSelectedImage(e, false);}
			});
		popupMenu = new JPopupMenu();
		JMenuItem addItemItem = new JMenuItem("Rename");
		popupMenu.add(addItemItem);
		addItemItem.addActionListener(new ActionListener(){
		    public void actionPerformed(ActionEvent event) {  
		    	// Re-selecting the already selected index collapses any multiple selection to that
		    	// single item before renaming.
		    	int index = imageList.getSelectedIndex();
		    	imageList.setSelectedIndex(index);
		    	System.out.println("Rename clicked!!");
		    	String name = ((ImageListItem)imageList.getSelectedValue()).getItem().getName();
		    	String NewName = (String) JOptionPane.showInputDialog(frame, "New name?", "Rename image", JOptionPane.QUESTION_MESSAGE, null, null, name);
		    	System.out.println("new name = "+NewName);
		    	// A cancelled dialog returns null and leaves the name unchanged; otherwise the
		    	// item is renamed, the engine's lists are refreshed and the project is marked
		    	// dirty.
		    	if (NewName != null)
		    	{
			    	((ImageListItem)imageList.getSelectedValue()).getItem().setName(NewName);
		    		refreshEngineLists();
		    		engine.markDirty(true);
		    	}
		        }  
		    } );
		imageList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent me){
				// The popup opens only when handleMouse() accepts the click, the list has a
				// selection and the clicked row is the selected row.
				if(handleMouse(me)){
					if(!imageList.isSelectionEmpty() && imageList.locationToIndex(me.getPoint())==imageList.getSelectedIndex())
						popupMenu.show(imageList, me.getX(), me.getY());
					}
				}
			});
		
		leftPanel2 = new JPanel();
		leftPanel2.setName("MainFrame Source File List Panel");
		leftPanel2.setLayout(new BorderLayout());

		filePanel = new JPanel();
		filePanel.setName("MainFrame Input Files Label Check");
		filePanel.setLayout(new BoxLayout(filePanel, BoxLayout.LINE_AXIS));	
		inputFilesLabel = new JLabel("Input Files      ");
		inputFilesLabel.setName("MainFrame Input Files Label");
		filePanel.setBorder(new EmptyBorder(3,3,3,3));
		filePanel.add(inputFilesLabel);
		autoAlignCheckBox = new JCheckBox("Show as adjusted");
		autoAlignCheckBox.setName("MainFrame Input File Show As Aligned Checkbox");
		autoAlignCheckBox.setToolTipText("Displays source images as they ended up after alignment and/or brightness correction.");
		// Toggling "Show as adjusted" redisplays the current selection and returns keyboard focus
		// to the input list.
		autoAlignCheckBox.addActionListener(new ActionListener(){
		    public void actionPerformed(ActionEvent event) {  
		    	showSelectedImage((ListSelectionEvent)null, false);
		    	imageList.requestFocusInWindow();
		        }  
		    } );
		filePanel.add(autoAlignCheckBox);
		
		leftPanel2.add(filePanel, BorderLayout.NORTH);
		leftPanel2.add(listScrollPane, BorderLayout.CENTER);

		// Now we deal with the issue of drag and drop...
		leftPanel2.setTransferHandler( createTransferHandler());
		imageList.setTransferHandler(createTransferHandler());
		
		listModel2 = new DefaultListModel();
		outputList = new JList(listModel2);
		outputList.setName("MainFrame Output Image List");
		// Output images allow multiple intervals, so several can be selected at once for removal.
		outputList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// The list starts with a plain string placeholder, which is why the rename handler below
		// checks the entry type before casting.
		listModel2.addElement("<No output images>");
		
		outputImageListScroller = new JScrollPane(outputList);
		outputImageListScroller.setName("MainFrame Output Image List Scroller");
		outputImageListScroller.setBorder(new EmptyBorder(3,3,3,3));
		outputList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Intermediate adjusting events and changes made while busy2 is true are ignored;
				// otherwise the retouch or align session shows the selection, clearing the input
				// selection first, or the menus are refreshed, and refreshAll() always follows.
				if(e.getValueIsAdjusting())
				    return;
				if(busy2)
				    return;
				if(isRetouching()){
    				if(outputList.getSelectedValue() != null){
    					imageList.clearSelection();
    					retouchSession.showSelected();
    					}
				    }
				else if(isAligning()){
    				if(outputList.getSelectedValue() != null){
    					imageList.clearSelection();
    					alignSession.showSelected();
    					}
				    }
				else
					refreshMenus();
				refreshAll();
				}
			});
		outputImagePopupMenu = new JPopupMenu();
		JMenuItem addOutputItem = new JMenuItem("Rename");
		outputImagePopupMenu.add(addOutputItem);
		addOutputItem.addActionListener(new ActionListener(){
		    public void actionPerformed(ActionEvent event) {  
		    	int index = outputList.getSelectedIndex();
		    	outputList.setSelectedIndex(index);
		    	System.out.println("Rename clicked!!");
		    	// A non-StackListItem entry, such as the placeholder string, ends the rename
		    	// before any cast or dialog.
		    	if(!(listModel2.get(index) instanceof StackListItem))
		    		return;
		    	String name = ((StackListItem)listModel2.get(index)).getItem().getName();
		    	String NewName = (String) JOptionPane.showInputDialog(frame, "New name?", "Rename image", JOptionPane.QUESTION_MESSAGE, null, null, name);
		    	System.out.println("new name = "+NewName);
		    	if (NewName != null)
		    	{
			    	((StackListItem)listModel2.get(index)).getItem().setName(NewName);
		    		refreshEngineLists();
		    		engine.markDirty(true);
		    	}
		        }  
		    } );
		outputList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent me){
				if(handleMouse(me)){
					if(!outputList.isSelectionEmpty() && outputList.locationToIndex(me.getPoint())==outputList.getSelectedIndex())
						outputImagePopupMenu.show(outputList, me.getX(), me.getY());
					}
				}
			});
		
		contentPanel = new JPanel();
		contentPanel.setName("MainFrame Output Image List Panel");
		contentPanel.setLayout(new BorderLayout());

		statusLabel = new JLabel("Output Images");
		statusLabel.setName("MainFrame Output Images Label");
		statusLabel.setBorder(new EmptyBorder(3,3,3,3));
		contentPanel.add(statusLabel, BorderLayout.NORTH);
		contentPanel.add(outputImageListScroller, BorderLayout.CENTER);

		// The vertical split stacks the input file panel above the output image panel in the left
		// side of the main split.
		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, leftPanel2, contentPanel);
		splitPane.setName("MainFrame File List Splitter");
		
		leftPanel.setLayout(new BorderLayout());
		leftPanel.add(splitPane, BorderLayout.CENTER);
		
		// A toolbar height of 30 and a progress width of 200 size the spacer, progress panels and
		// filler below.
		final int toolBarHeight = 30;
		final int progressWidth = 200;
		
		// Here the toolbar is populated
		JPanel jpSpacer = new JPanel();
		jpSpacer.setName("MainFrame jpSpacer");
		jpSpacer.setMinimumSize(new Dimension(1,toolBarHeight));
		jpSpacer.setPreferredSize(new Dimension(1,toolBarHeight));
		jpSpacer.setMaximumSize(new Dimension(1,toolBarHeight));
		toolBar.add(jpSpacer);

		{
			AbortAction abortAction = new AbortAction(this);
			abortButton = new JButton(abortAction);
			abortButton.setName("MainFrame Abort Button");
			// The abort button starts hidden and is centered vertically within its own panel in
			// the toolbar.
			abortButton.setAlignmentY(0.5f);
			JPanel abortButtonPanel = new JPanel();
			abortButtonPanel.setName("MainFrame Abort Button Panel");
			abortButtonPanel.add(abortButton);
			abortButtonPanel.setAlignmentY(0.5f);
			toolBar.add(abortButtonPanel);
			abortButton.setVisible(false);
			}
		
		progressBar = new JProgressBar(0, 100);
		progressBar.setName("MainFrame Progress Bar");
		progressBar.setBorderPainted(true);
		progressBar.setValue(0);
		progressBar.setAlignmentY(0.5f);
		progressPanel = new JPanel(new BorderLayout());
		progressPanel.setName("MainFrame Progress Panel");
		// The progress panel is fixed at 200x15, half the toolbar height.
		progressPanel.setPreferredSize(new Dimension(progressWidth,toolBarHeight/2));
		progressPanel.setMinimumSize(new Dimension(progressWidth,toolBarHeight/2));
		progressPanel.setMaximumSize(new Dimension(progressWidth,toolBarHeight/2));
		progressPanel.add(progressBar, BorderLayout.CENTER);
		
		// The outer GridBagLayout panel is 200x30 with no bounded height; with default constraints
		// it centers the 15-pixel progress panel vertically.
		mainPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		mainPanel.setName("MainFrame Progress Panel 2");
		mainPanel.setPreferredSize(new Dimension(progressWidth,toolBarHeight));
		mainPanel.setMinimumSize(new Dimension(progressWidth,toolBarHeight));
		mainPanel.setMaximumSize(new Dimension(progressWidth,10000));
		mainPanel.add(progressPanel, gbc);
		gbc.gridx++;
		toolBar.add(mainPanel);
		// The progress display starts hidden.
		progressPanel.setVisible(false);

		cancelButton = new JButton("Finish Stack");
		cancelButton.setName("MainFrame Finish Stack Button");
		// "Finish Stack" calls finishStack() on the engine; the button starts hidden.
		cancelButton.addActionListener(new ActionListener(){
		    public void actionPerformed(ActionEvent event) {
		        engine.finishStack();
		        }
		    });
		cancelButton.setVisible(false);
		cancelButton.setAlignmentY(0.0f);
		JPanel donePanel = new JPanel();
		donePanel.setName("MainFrame Done Button Panel");
		donePanel.add(cancelButton);
		toolBar.add(donePanel);

		bottomPanel = new StatusPanel();
		toolBar.add(bottomPanel);

		detailHolder = new JPanel();
		JButton pickColorButton = new JButton("Set mask color");
		// The mask color button does nothing while detailPanel is null; its holder starts hidden.
		pickColorButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(detailPanel != null){
					detailPanel.execute();
					}
				}
			});
		detailHolder.add(pickColorButton);
		detailHolder.setVisible(false);
		toolBar.add(detailHolder);

		comparePanel = new ComparePanel();
		comparePanel.setVisible(false);
		toolBar.add(comparePanel);

		JPanel fillerPanel = new JPanel();
		fillerPanel.setName("MainFrame Tool Filler Panel");
		// A 10000-pixel-wide filler plus horizontal glue take up the leftover toolbar width,
		// keeping the controls packed to the left.
		fillerPanel.setPreferredSize(new Dimension(10000,toolBarHeight));
		toolBar.add(fillerPanel);
		toolBar.add(Box.createHorizontalGlue());
		// The toolbar cannot be dragged out of the window.
		toolBar.setFloatable(false);

		// The file lists are filled once before the window is first shown.
		refreshFileLists();

		// Mac OS X only: application adapter when available, full-screen handler otherwise
		if(ComputerConfiguration.isMacOSX()){
			// On Mac OS X an application adapter is created when one is available, otherwise a
			// full-screen handler; other systems get neither.
			if(ComputerConfiguration.isMacOSXWithApplicationAdapter())
				macAppAdapter = new MacAppAdapter(this);
			else
				macFullScreenHandler = new MacFullScreenHandler(this);
			}
		
		// Components are laid out before the window is shown.
		validate();

		// In progress-debug mode the window starts iconified and cannot take focus, and the
		// progress frame is shown only if minimizedOnStart is also set.
		if(debugProgress){
			setState(JFrame.ICONIFIED);
			setFocusableWindowState(false);
			if(minimizedOnStart)
				showProgressFrame();
			}
		setVisible(true);

		/**
		 * With the main window shown, read the HiDPI scaling factor of its default graphics configuration.
		 */
		double hidpiPixelScalingFactor = getGraphicsConfiguration().getDefaultTransform().getScaleX();
		System.out.println("MainFrame sees hidpiPixelScalingFactor = "+hidpiPixelScalingFactor);
		DisplayScaling.setScaleFactor(hidpiPixelScalingFactor);
		PreferenceDefaults.storeHiDpiPixelFactor();
		
		// Focus and raising are skipped in progress-debug mode, so the iconified window stays in
		// the background.
		if(!debugProgress){
			requestFocus();
			toFront();
			}
		// Up to five attempts create a two-buffer strategy, sleeping one second after each
		// failure; the capabilities are logged and Swing's own double buffering is turned off once
		// the frame has its own back buffer.
		if(guiProperties.getBoolean(PreferenceDefaults.USE_BUFFER_STRATEGY)){
			boolean done = false;
			for(int attempt = 0; attempt < 5 && !done; attempt++){
				try{
					frame.createBufferStrategy(2);
					BufferStrategy bufferStrategy = frame.getBufferStrategy();
					System.out.println("Page flipping: "+bufferStrategy.getCapabilities().isPageFlipping());
					System.out.println("Multiple Buffers: "+bufferStrategy.getCapabilities().isMultiBufferAvailable());
					System.out.println("FSEM Required: "+bufferStrategy.getCapabilities().isFullScreenRequired());
					System.out.println("Backbuffer accelerated: "+bufferStrategy.getCapabilities().getBackBufferCapabilities().isAccelerated());
					System.out.println("Frontbuffer accelerated: "+bufferStrategy.getCapabilities().getFrontBufferCapabilities().isAccelerated());
					RepaintManager.currentManager(frame).setDoubleBufferingEnabled(false);
					done = true;
					}
				catch(Exception e) {
					e.printStackTrace(System.out);
					try { Thread.sleep(1000); } catch(InterruptedException ex) { }
					}
				}
			}

		repaint();
		
        // Engine settings are applied only after the window is visible and repainted.
        applyEngineSettings();
        
        // The batch queue manager is created after the window is shown, so earlier code must not
        // expect batchModel to be set.
        batchModel = new BatchQueueManager(this);
        // On Java 9 and above, touching ImageIO forces its static initialization and plug-in
        // registry scan at this point; the stream request for a missing file is expected to fail
        // and is ignored, with logging suppressed during the call.
        if(!ComputerConfiguration.isJRE8orBelow()){
        	System.out.println("JRE 9 and higher, begin static initialization of ImageIO, logging disabled");
        	EventLogger.getInstance().setLoggingSuppressed(true);
	        try{
				File file = new File("Does_Not_Exist.jpg");
		        ImageIO.createImageInputStream(file);
	        	} 
	        catch(Exception e){
	        	// Expected
	        	}
        	EventLogger.getInstance().setLoggingSuppressed(false);
	        System.out.println("end static initialization of ImageIO, logging enabled");
	        }
        	
		/**
		 * Remaining startup work runs after the event queue has handled the layout.
		 */
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				initLayout();
				refreshAll();
				errorOccurred = true;

				// The extra-keys window is shown only outside progress-debug mode and only when
				// the SHOW_EXTRA_KEYS preference is true.
				ExtraKeys.init();
				if(!debugProgress && getGUIProperties().getBoolean(PreferenceDefaults.SHOW_EXTRA_KEYS))
					new ExtraKeys(frame).show();
				checkMemoryAllocation();
				processCommandLine();
				// Command-line processing can set layoutDirty, which ends startup before any of
				// the notices below.
				if(layoutDirty)
					return;

		        // The RESTARTED preference is removed as soon as it is seen, so the restart notice
		        // appears after one launch only; the static restartCompleted flag, which can also
		        // be set elsewhere, decides whether the message is shown.
		        if(getGUIProperties().getBoolean(PreferenceDefaults.RESTARTED)) {
		        	MainFrame.restartCompleted = true;
		        	getGUIProperties().remove(PreferenceDefaults.RESTARTED);
		        	onRestarted();
		        	}
		        if(restartCompleted){
					JOptionPane.showMessageDialog(getDialogParent(),
							"The restart is complete. \n \n"
							+"FocusMerge is now ready to process your images.",
							"Restart is complete",
							JOptionPane.INFORMATION_MESSAGE);
		        	}
		        getGUIProperties().remove(PreferenceDefaults.RESTARTED);

			    // The plug-in helper checks whether its installed copy needs updating and returns
			    // true if it did so, which triggers a notice.
			    if(new com.quarebex.stacker.gui.plugins.LightroomPlugin(frame).updatePlugin())
					JOptionPane.showMessageDialog(getDialogParent(),
							"The Lightroom plug-in has been updated to match this version of FocusMerge.",
							"Lightroom plug-in updated",
							JOptionPane.INFORMATION_MESSAGE);

				// A batch script given at startup leads to selectAfterLoad(), and a license
				// install request leads to showLicenseTerms(); these run last, after every other
				// startup step.
				if(batchScriptGiven)
					selectAfterLoad();

				if(licenseInstallRequested)
					showLicenseTerms();
				}
			});

		}

	}
