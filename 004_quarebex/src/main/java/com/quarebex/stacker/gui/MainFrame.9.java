/*
 * Brings image files into the main window, assigns keyboard shortcuts to its menus, and recomputes
 * which actions, menus and panels are enabled or visible. Dropped files reach addFiles through a
 * background thread started after beginBusy and closed with endBusy; addFiles passes them to
 * openFiles and records the last directory. filterImageFiles separately keeps only files that the
 * save-options filter accepts, warning once about the rest. refreshAll can be called from any
 * thread; it posts its work to the event thread, where busy2, batchAborted, engine, the retouch
 * and align sessions and the list selections decide every enable flag it sets.
 */
package com.quarebex.stacker.gui;

import com.quarebex.util.ApplicationProperties;
import com.quarebex.util.EventDispatch;
import com.quarebex.stacker.api.StackerListener;
import com.quarebex.stacker.engine.AppContext;
import com.quarebex.stacker.engine.PreviewImageCache;
import com.quarebex.stacker.gui.batch.BatchQueueManager;
import com.quarebex.stacker.gui.control.PanelController;
import com.quarebex.stacker.gui.dialog.ImageFileFilter;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.filechooser.FileSystemView;

/**
 * Main application window; it also receives engine callbacks through StackerListener.
 */
public class MainFrame extends JFrame implements StackerListener
{
	/**
	 * Alias for this window, so the anonymous Runnable and listener classes below can pass it as a
	 * dialog parent or call validate on it.
	 */
	MainFrame frame = this;
	static MainFrame instance = null;
	//Properties
	JSplitPane splitPane;
	JList imageList;
	JLabel statusLabel;
	/**
	 * refreshAll reads its size twice: to auto-select the first row of outputList when there is
	 * exactly one entry, and to decide how many of menuItems to enable and show.
	 */
	DefaultListModel listModel2;
	JList outputList;
	//Menus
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
	JMenu exportMenu;
	JMenuItem clearRecentItem;
	JMenuItem lastItem;
	JMenu exportMenu2;
	JMenuItem exportItem;
	JMenuItem alignItem;
	JMenu alignMenu;
	JMenuItem alignItem2;
	JMenuItem saveAsItem;
	JMenu recentMenu;
	PanelController controller;
	PanelController modeController;
	JMenuItem saveImageMenuItem;
	/**
	 * applyMnemonicsAndAccelerators indexes entries 0 to 8 unconditionally, so the array needs at
	 * least nine items.
	 */
	JMenuItem[] menuItems;
	JMenuItem pasteItem;
	JMenuItem aboutItem3;
	JMenuItem deleteItem;
	JMenuItem nextItem;
	JMenuItem renameItem;
	JMenuItem alignItem3;
	JMenuItem auxItem;
	JMenuItem spareItem;
	JMenuItem extraItem;
	JMenuItem additionalItem;
	JMenuItem aboutItem4;
	JMenuItem helpItem;
	JMenuItem otherItem;
	JMenuItem aboutItem5;
	JMenuItem chineseItem;
	JMenuItem exitMenuItem;
	JMenuItem emailSupportItem;
	NewProjectAction newProjectAction;
	GuiSession guiSession;
	CloseProjectAction closeProjectAction;
	ExportAction exportItem2;
	StackEngineCommands stackEngineCommands;
	CommandQueueAction commandQueue;
	AlignPanelAction alignPanel;
	AlignAction alignAction;
	public StackAction stackAction;
	public StackVariantAction stackVariantAction;
	public StackOptionAction stackOptionAction;
	StackModeAction stackModeAction;
	public AlignAllFramesAction alignAllFramesAction;
	public AddAction addItem;
	public SelectedStackAction selectedStackAction;
	public SelectedStackVariantAction selectedStackVariantAction;
	ActionRouter actionRouter;
	CommitRetouchingAction commitRetouchingAction;
	CancelRetouchingAction cancelRetouchingAction;
	FitAction fitItem;
	ActualSizeAction actualSizeItem;
	public CompareAction compareItem;
	DialogHost dialogHost;
	CancelAction cancelItem;
	BatchShowDialogAction batchShowDialogAction;
	AlignmentChecker alignmentChecker;
	LoadScriptAction loadScriptAction;
	AppendScriptAction appendScriptAction;
	JButton abortButton;
	JButton cancelButton;
	JProgressBar progressBar;
	JPanel progressPanel;
	JPanel bottomPanel;
	DetailPanel detailPanel;
	JPanel detailHolder;
	JPanel comparePanel;
	MemoryAdvisor memoryAdvisor;
	BatchQueueManager batchModel;
	JCheckBox autoAlignCheckBox;
	int frameCount;
	String[] commandLineArgs;
	FileSystemView fileSystemView;
	AppContext engine = null;
	/**
	 * Set when the user cancels; the drop worker thread and collectFiles poll it to stop early,
	 * and refreshAll clears it once busy2 is false, after showing the cancel message.
	 */
	boolean batchAborted = false;
	/**
	 * Main busy flag; isBusy returns it and nearly every enable rule in refreshAll starts with
	 * !busy2.
	 */
	boolean busy2 = false;
	/**
	 * While busy, the abort button is made visible only if this is true.
	 */
	boolean hideOnDone = true;
	RetouchSession retouchSession;
	AlignSession alignSession;
	/**
	 * When set and lastDirPath is non-null, addFiles overrides the remembered directory with the
	 * parent of lastDirPath.
	 */
	static boolean enableCache;
	static String lastDirPath = null;
	ApplicationProperties guiProperties;
	GuiPreferences licenseState;
	static FeatureSet featureSet;

	/**
	 * Keys passed to logProgress by refreshAll: showKey while busy, doneKey otherwise.
	 */
	static String showKey = "Show";
	static String doneKey = "Done";

	/**
	 * Cleared as the last step of refreshAll's event-thread task.
	 */
	volatile boolean busyVolatile = false;

    //File management
    public FileSystemView getFileSystemView() {return fileSystemView;}
    /**
     * Keeps the files that the save-options filter accepts and silently drops directories, missing
     * paths, .zip files and Thumbs.db. A name ending in the project suffix is not returned; its
     * parent directory goes to isDirectoryFile instead. Example: with a.jpg accepted and b.raw and
     * c.raw rejected, the result is [a.jpg] and one dialog names b.raw.
     */
    Vector<File> filterImageFiles (Vector<File> frames) {
    	Vector<File> rv = new Vector<>();
    	ImageFileFilter filter = getSaveOptionsPanel();
    	int jx = 0;
    	for (File file : frames) {
	        if (file.isFile() && !file.getName().toLowerCase().endsWith(".zip")) {
	            if (filter.accept(file))
	            {
	            	rv.add(file); System.out.println("accepting file "+file.getAbsolutePath());
	            }
	            else {
	            	if (file.getName().equals("Thumbs.db"))
	            		continue;
	            	// Project files are consumed here rather than reported as rejected, so they
	            	// never trigger the warning dialog.
	            	if (file.getName().toLowerCase().endsWith(AppContext.PROJECT_SUFFIX)) {
	                    File srcfile = file.getParentFile();
	            		if (srcfile != null)
	            			isDirectoryFile(srcfile);
	                    continue;
	            	}
	            	System.out.println("rejecting file "+ file.getPath()); 
	            	// jx counts warnings already posted, so only the first rejected file in a call
	            	// produces a dialog; later ones are only logged.
	            	if (jx == 0) {
	            		// Final copy for capture by the anonymous Runnable; the dialog is posted
	            		// to the event thread because this method can run off it.
	            		final File file2 = file;
	            		EventDispatch.runOnEventThread(new Runnable() {public void run() {
	            			JOptionPane.showMessageDialog(frame, "At least one file was ignored because it is not an image type "+
	            					"that Depthmerge Studio can handle.\n"+
	            			"The first such file was: "+file2.getPath()+"\n\n"+
	            			"Note that Depthmerge Studio only accepts JPEG and TIFF files, not any format of RAW file. \n"+
	            			"You must convert RAW files to TIFF or JPEG (recommended 16-bit TIFF) before stacking."
	            			, "File ignored, incorrect type", JOptionPane.ERROR_MESSAGE);
	            		}});
	            		jx++;
	            	}
	            }
	        }
    	}
    	return rv;
    }
    //Drag & drop
    private TransferHandler createTransferHandler() {
    	// Accepts drops offered either as a Java file list or as a text/uri-list string.
    	return new TransferHandler() {
    		private static final String uriListMime = "text/uri-list;class=java.lang.String";
    		@SuppressWarnings("deprecation")
			private List<File> parseUriList(String uri) {
    			List<File> files = new ArrayList<File>(1);
    			StringTokenizer tokenizer = new StringTokenizer(uri, "\r\n");
    			while (tokenizer.hasMoreTokens()) {
    				String line = tokenizer.nextToken();
    				if (line.startsWith("#")) continue;
    				URI uritag = null;
    				try {
						uritag = new URI(line);
    					files.add(new File(uritag));
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
    				catch (IllegalArgumentException e) {
    					System.err.println("URI = "+line);
    					e.printStackTrace();
    				}
    			}
    			return files;
    		}
    		// Returns true as soon as any offered flavor is the file-list flavor or the URI-list
    		// flavor built from uriListMime.
    		public boolean canImport(JComponent c, DataFlavor[] flavors) {
    			DataFlavor file = null;
				try {
					file = new DataFlavor(uriListMime);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
    			boolean okFlavor = false;
    			for (DataFlavor f : flavors) {
    				if (f.equals(DataFlavor.javaFileListFlavor) || f.equals(file))
    					okFlavor = true;
    			}
    			return okFlavor;
    		}
    		@SuppressWarnings("unchecked")
			public boolean importData(final JComponent comp, Transferable t) {
    			try {
    				DataFlavor file = new DataFlavor(uriListMime);
    				List<File> files = null;
    				if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
    					files = (List<File>)t.getTransferData(DataFlavor.javaFileListFlavor);
    				} else if (t.isDataFlavorSupported(file)) {
    					files = parseUriList((String)t.getTransferData(file));
    				}
    				final List<File> dropped = files;
    				if (dropped == null)
    					JOptionPane.showMessageDialog(getDialogParent(), "The clipboard does not contain image files.", "Invalid clipboard contents", JOptionPane.WARNING_MESSAGE);
    				else {
    					// The copy and addFiles run off the event thread, so opening many files
    					// does not block the UI.
    					Thread thread = new Thread(new Runnable() {
    						public void run() {
    	    					Vector<File> frames = new Vector<>();
    	    					for (File file : dropped) {
    	    		    			// A cancel during copying stops the loop, and the check below
    	    		    			// then skips addFiles entirely, so nothing is added.
    	    		    			if (batchAborted)
    	    		    				break;
    	    		    			frames.add(file);
    	    					}
    	    					if (!batchAborted) {
    	    						addFiles(frames);
    	    					}
    	    					// Ends the busy state that beginBusy opened just before this
    	    					// thread started.
    	    					endBusy();
    						}
    					});
    					// Called before thread.start so the busy state is already set when the
    					// worker can reach endBusy.
    					beginBusy(true,true);
    	    			thread.start();
    				}
    				return true;
    			} catch (UnsupportedFlavorException ufe) {
    				ufe.printStackTrace();
    			} catch (IOException ieo) {
    				ieo.printStackTrace();
    			} catch (ClassNotFoundException cnf) {
    				cnf.printStackTrace();
    			}
    			return false;
    		}
    	};
    }
    /**
     * Adds file itself when it is not traversable. Otherwise it walks one level of children,
     * including hidden ones, since getFiles is asked not to hide them. Inside a directory whose
     * own name ends in .zip, each child is recursed into. Elsewhere each child is added directly,
     * without recursion, unless it is hidden or named ._ or .DS_. Returning on batchAborted leaves
     * frames partly filled.
     */
    void collectFiles (Vector<File> frames, File file)
    {
    	if (fileSystemView.isTraversable(file))
    	{
    		for (File child : fileSystemView.getFiles(file, false))
    		{
    			if (batchAborted) return;
    			if (file.getName().toLowerCase().endsWith(".zip"))
    				collectFiles(frames, child); //entries of a zip are collected without filtering
    			else
    			{
    				if (child.isHidden()) continue;
    				if (child.getName().startsWith("._")) continue;
    				if (child.getName().startsWith(".DS_")) continue;
    				frames.add(child);
    			}
    		}
    	}
    	else
    		frames.add(file);
    }
    void addFiles (Vector<File> frames) {
		// Copies the vector into an array because openFiles takes File[].
		File files[] = new File[frames.size()]; 
		for (int jx = 0; jx < frames.size(); jx++)
			files[jx] = frames.get(jx);
		openFiles(files);
		// Empty input leaves the remembered directory unchanged; otherwise the first file's folder
		// is remembered.
		if (files.length > 0)
			alignAction.getDirectoryHistory().setLastDirectory(files[0].getParentFile());
    	// Runs after the assignment above, so the parent of lastDirPath wins when caching is on.
    	if (enableCache && lastDirPath != null)
    	{
    		File file = new File(lastDirPath).getParentFile();
        	alignAction.getDirectoryHistory().setLastDirectory(file);
    	}
    }
	//Accessors
    public boolean isBusy()
    {
    	// Reports busy2, not busyVolatile.
    	return busy2;
    }
	/**
	 * Returns the retouch session, which refreshAll treats as absent when null (bottom panel
	 * hidden).
	 */
	public RetouchSession getCurrentStack() {
		return retouchSession;
	}
    //Resource management
    void applyMnemonicsAndAccelerators ()
    {
    	// Modifier mask used for every accelerator below; Shift is OR-ed in to make a second
    	// shortcut on the same key, e.g. aboutItem is mask+O and saveItem is mask+Shift+O.
    	int most  = ComputerConfiguration.getActionEventMostCommonModifierMask();
    	fileMenu    .setMnemonic(KeyEvent.VK_F);
    	editMenu    .setMnemonic(KeyEvent.VK_E);
    	editMenu2   .setMnemonic(KeyEvent.VK_S);
    	toolsMenu   .setMnemonic(KeyEvent.VK_T);
    	batchMenu   .setMnemonic(KeyEvent.VK_B);
    	optionsMenu .setMnemonic(KeyEvent.VK_O);
    	helpMenu    .setMnemonic(KeyEvent.VK_H);
    	alignMenu   .setMnemonic(KeyEvent.VK_G);
    	openItem  .setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, most));  openItem.setMnemonic(KeyEvent.VK_N);
    	aboutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, most));  aboutItem.setMnemonic(KeyEvent.VK_A);
    	saveItem .setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, most|ActionEvent.SHIFT_MASK));  saveItem.setMnemonic(KeyEvent.VK_O);
    	exitItem  .setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, most|ActionEvent.SHIFT_MASK));  exitItem.setMnemonic(KeyEvent.VK_C);
    	saveImageMenuItem .setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, most));  saveImageMenuItem.setMnemonic(KeyEvent.VK_S);
    	saveAsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, most|ActionEvent.SHIFT_MASK));  recentMenu.setMnemonic(KeyEvent.VK_T);
    	// VK_1 to VK_9 are consecutive key codes, so jx=2 gives VK_3; the first nine menuItems get
    	// mnemonic and accelerator 1 to 9.
    	for (int jx = 0; jx < 9; jx++)
    	{
    		menuItems [jx].setMnemonic(KeyEvent.VK_1+jx);
    		menuItems [jx].setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1+jx, most));
    	}
    	// alignItem2 is the only item here checked for null; every other field must already be
    	// built.
    	if (alignItem2 != null)
    	{
    		alignItem2.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, most));  alignItem2.setMnemonic(KeyEvent.VK_X);
    	}
    	pasteItem    .setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, most));  pasteItem.setMnemonic(KeyEvent.VK_P);
    	aboutItem3 .setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, most));  aboutItem3.setMnemonic(KeyEvent.VK_D);
    	deleteItem  .setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, most|ActionEvent.SHIFT_MASK)    );
    	nextItem   .setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, most|ActionEvent.SHIFT_MASK));
    	aboutItem4.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, most));
    	helpItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, most));
    }
    /**
     * Picks the window for dialogs; later checks override earlier ones, so a visible memoryAdvisor
     * wins over a visible batchModel, which wins over the frame.
     */
    public Window getDialogParent ()
    {
    	Window rv = frame;
    	if (batchModel != null && batchModel.isVisible()) rv = batchModel;
    	if (memoryAdvisor != null && memoryAdvisor.isVisible()) rv = memoryAdvisor;
    	return rv;
    }
    //Refresh handling
    public void refreshAll ()
    {
    	// Preferences are loaded once, when first available; later calls keep the cached object.
    	if (licenseState == null && GuiPreferences.isAvailable())
    		licenseState = GuiPreferences.load();
    	EventDispatch.runOnEventThread(new Runnable() {
    		public void run () {
    			// The cancel message waits until work has stopped; clearing the flag earlier would
    			// hide the cancel from loops still polling it.
    			if (batchAborted && !busy2) {
    	    		JOptionPane.showMessageDialog(getDialogParent()
    	    				, "Operation stopped by user request."
    	    				, "Cancel completed"
    	    				, JOptionPane.INFORMATION_MESSAGE
    	    				);
    	    		batchAborted = false;
    	    	}
    			// Auto-selects the single output row only when nothing is selected and the window
    			// is neither retouching nor busy.
    			if (listModel2.getSize() == 1) {
    				int []rows = outputList.getSelectedIndices();
    				if (rows.length == 0) {
        				if (!isRetouching() && !busy2)
        					outputList.setSelectedIndex(0);
    				}
    			}
		    	// Shortcuts are reapplied on each refresh.
		    	applyMnemonicsAndAccelerators();
		    	newProjectAction.setEnabled(!busy2 && engine == null);
		    	guiSession.setEnabled(!isRetouching() && !busy2);
		    	closeProjectAction.setEnabled(!busy2 && engine != null);
		    	exportItem2.setEnabled(!busy2 && engine != null && !isRetouching() && featureSet.canSaveProjects());
		    	stackEngineCommands.setEnabled(!busy2 && engine != null && !isRetouching() && featureSet.canSaveProjects());
		    	// Stacking needs at least one frame, while the whole-stack and align-all actions
		    	// below need more than one.
		    	controller    .setEnabled(!busy2 && engine != null && engine.getFrames().size() >= 1 && !isBusyWithTask()    && featureSet.canStack());
		    	modeController   .setEnabled(!busy2 && engine != null    && featureSet.isEnabled(Feature.MODE_CONTROL));
		    	alignAction   .setEnabled(!busy2 && !isBusyWithTask());
		    	if (alignPanel != null)
		    		alignPanel   .setEnabled(!busy2);
		    	alignAllFramesAction.setEnabled(!busy2
		    			&& engine != null && engine.getFrames().size() > 1
		    			&& !isBusyWithTask());
		    	clearRecentItem.setEnabled(!busy2
		    			&& engine != null && engine.getFrames().size() > 1
		    			&& !isBusyWithTask());
		    	lastItem.setEnabled(!busy2
		    			&& engine != null && engine.getFrames().size() > 1
		    			&& !isBusyWithTask());
		    	// Parent menus follow their children: enabled if either child is; the same pattern
		    	// sets exportMenu2 and alignMenu.
		    	exportMenu.setEnabled(clearRecentItem.isEnabled() || lastItem.isEnabled());
		    	stackAction.setEnabled(!busy2
		    			&& engine != null && engine.getFrames().size() > 1
		    			&& !isBusyWithTask());
		    	// Stack variants, options and mode follow stackAction exactly.
		    	stackVariantAction    .setEnabled(stackAction.isEnabled());
		    	stackOptionAction  .setEnabled(stackAction.isEnabled());
		    	stackModeAction.setEnabled(stackAction.isEnabled());
		    	// Stacking a selection additionally needs more than one selected image.
		    	selectedStackAction .setEnabled(!busy2
		    			&& engine != null && engine.getFrames().size() > 1
		    			&& imageList.getSelectedIndices().length > 1
		    			&& !isBusyWithTask());
		    	selectedStackVariantAction    .setEnabled(selectedStackAction.isEnabled());
		    	// Both items need a non-blank external program preference, besides not being busy
		    	// or retouching.
		    	boolean rv = !busy2 && !isRetouching()
		    			&& !guiProperties.getProperty(PreferenceDefaults.EXTERNAL_PROGRAM).trim().equals("");
		    	addItem.setEnabled(rv);
		    	renameItem.setEnabled(rv);
		    	aboutItem5.setEnabled(!busy2 && !ComputerConfiguration.isLinux());
		    	if (!busy2) cancelButton.setVisible(false);
		    	commandQueue.setEnabled(!busy2 && engine != null && outputList.getSelectedIndex() >= 0 && !isBusyWithTask() && featureSet.canStack());
		    	actionRouter.setEnabled(!isRetouching() && !busy2 && engine != null && outputList.getSelectedIndex() >= 0 && !isAligning());
		    	commitRetouchingAction.setEnabled(isRetouching());
		    	cancelRetouchingAction.setEnabled(isRetouching());
		    	// Short-circuit evaluation consults canFit and canShowActualSize only while
		    	// isRetouching() is true.
		    	fitItem.setEnabled(isRetouching() && retouchSession.canFit());
		    	actualSizeItem.setEnabled(isRetouching() && retouchSession.canShowActualSize());
		    	dialogHost    .setEnabled(listModel2.size() >= 2 && !isAligning() && !isRetouching());
		    	cancelItem    .setEnabled(isAligning());
		    	compareItem   .setEnabled(outputList.getSelectedIndices().length >= 2 && !isBusyWithTask());
		    	imageList.setEnabled(!isAligning());
		    	exportItem.setEnabled(!busy2 && !isBusyWithTask() && imageList.getSelectedIndices().length > 0);
		    	alignItem.setEnabled(!busy2 && !isBusyWithTask() && outputList.getSelectedIndex() >= 0);
		    	exportMenu2.setEnabled(alignItem.isEnabled() || exportItem.isEnabled());
		    	// Shows one item per output entry: with three entries, menuItems 0 to 2 are
		    	// enabled and visible and the rest hidden.
		    	for (int jx = 0; jx < menuItems.length; jx++)
		    	{
		    		boolean active = !busy2 && engine != null
		    				&& listModel2.getSize() > jx && !isBusyWithTask()
		    				&& featureSet.canStack();
		    		menuItems[jx].setEnabled(active); menuItems[jx].setVisible(active);
		    	}
		    	alignMenu.setEnabled(menuItems[0].isEnabled());
		    	emailSupportItem.setEnabled(licenseState != null && licenseState.has(GuiPreferences.SUPPORT_FLAG));
		    	exitMenuItem.setEnabled(licenseState != null && licenseState.has(GuiPreferences.EXIT_FLAG));
		    	batchShowDialogAction    .setEnabled(true);
		    	loadScriptAction .setEnabled(!busy2);
		    	appendScriptAction.setEnabled(!busy2);
    			//progressPanel stuff
    			Dimension preferred = new Dimension(progressBar.getWidth(), 10);
    			progressBar.setPreferredSize(preferred); progressBar.setMaximumSize(preferred);
		    	
		    	if (busy2)
		    	{
		    		if (hideOnDone) abortButton.setVisible(true);
		    		logProgress(showKey);
		    		progressPanel.setVisible(true);
		    		toolBar.validate(); 
		    		toolBar.setSize(toolBar.getPreferredSize());
		    	}
		    	else
		    	{
		    		abortButton.setVisible(false);
		    		logProgress(doneKey);
		    		progressPanel.setVisible(false);
		    		// Components are re-enabled only in the idle branch.
		    		setComponentsEnabled(true);
		    	}
		    	//retouch panel
		    	if (retouchSession != null)
		    		bottomPanel.setVisible(true);
		    	else
		    		bottomPanel.setVisible(false);
		    	//compare panel
		    	if (alignSession != null)
		    		comparePanel.setVisible(true);
		    	else
		    		comparePanel.setVisible(false);
		    	//detail panel
		    	if (detailPanel != null)
		    		detailHolder.setVisible(true);
		    	else
		    		detailHolder.setVisible(false);
		    	toolBar.validate();
		    	// The auto-align checkbox appears only when at least one frame has a cached image.
		    	boolean shown = false;
		    	if (engine != null)
		    		for (PreviewImageCache image : engine.getFrames())
		    			if (image.getCachedImage() != null)
		    				shown = true;
			    autoAlignCheckBox.setVisible(shown);
			    // During retouching the checkbox is forced on and locked.
			    if (retouchSession != null) autoAlignCheckBox.setSelected(true);
			    autoAlignCheckBox.setEnabled(retouchSession == null);
			    alignmentChecker.setEnabled(engine != null && engine.getFrames().size() > 1);
			    alignItem3.setEnabled(true);
			    // The preference can hide alignItem3 but never re-shows it here once invisible.
			    if (alignItem3.isVisible())
			    	alignItem3.setVisible(guiProperties.getBoolean(PreferenceDefaults.SHOW_ALIGN_ITEM));
			    chineseItem.setVisible(guiProperties.getBoolean(PreferenceDefaults.SHOW_CHINESE_ITEM));
			    // The glass pane is active only while busy with an indeterminate progress bar.
			    setGlassPaneActive(busy2 && progressBar.isIndeterminate());
		    	updateTitle();
		    	if (batchModel != null) batchModel.refreshState();
		    	
		    	//repaint the menu bar a little later, twice
		    	int[] delays = new int[]{100,1000};
		    	for (int jx = 0; jx < delays.length; jx++)
		    	{
			    	Timer timer = new Timer(delays[jx], new ActionListener()
			    	{public void actionPerformed(ActionEvent arg0) {
			    		menuBar.paintImmediately(0, 0, 
			    				menuBar.getWidth(), menuBar.getHeight());
			    	}});
			    	timer.setRepeats(false);
			    	timer.start();
		    	}
		    	
				frame.validate();
				busyVolatile = false;
    		}
    	});
    }
    void clearSelections ()
    {
    	// Does nothing on the event thread; from any other thread it calls refreshAll and then
    	// hands an empty Runnable to EventDispatch.runOnEventThread.
    	if (!SwingUtilities.isEventDispatchThread())
    	{
	    	refreshAll();
	    	EventDispatch.runOnEventThread(new Runnable() {public void run() {
	    	}});
    	}
    }

	Component lastComponent = null;
	long startTime;
	long endTime;
}
