package com.quarebex.stacker.gui;

import com.quarebex.stacker.engine.PreviewCache;
import com.quarebex.stacker.engine.Project;
import com.quarebex.stacker.listener.ImageListener;
import com.quarebex.stacker.gui.batch.BatchModel;
import com.quarebex.stacker.gui.MenuActionItem;
import com.quarebex.util.GuiProperties;
import com.quarebex.util.ThreadUtil;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Vector;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileSystemView;

@SuppressWarnings("serial")
public class MainFrame extends JFrame implements ImageListener {

	MainFrame frame = this;
	JPanel mainPanel;
	JDesktopPane desktopPane;
	JLabel statusLabel;
	JList fileList;
	JPanel bottomPanel2;
	DefaultListModel bottomListModel;
	JList outputList;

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
	JMenuItem saveAsItem;
	JMenu helpMenu;

	MenuActionItem toolBar0;
	MenuActionItem toolBar1;

	JMenuItem closeItem;
	JMenuItem[] recentFileItems;
	JMenuItem newItem;
	JMenuItem batchItem;
	JMenuItem aboutMenuItem2;
	JMenuItem preferencesItem;
	JMenuItem adjustItem;
	JMenuItem cropItem;
	JMenuItem newProjectItem2;
	JMenuItem commitRetouchItem;
	JMenuItem cancelRetouchItem;
	JMenuItem aboutItem4;
	JMenuItem helpItem;

	JMenuItem exportAllItem;
	JMenuItem batchRunItem;
	JMenuItem donateItem;
	JMenuItem aboutMenuItem;
	JMenuItem emailSupportItem;

	NewProjectAction mainController;
	OpenProjectAction engineController;
	CloseProjectAction closeProjectAction;
	
	
	
	SaveProjectAction progressTracker;
	SaveProjectAsAction logWriter;
	SaveOutputImagesAction imageLoader;

	ExitAction exitAction;

	AddFilesAction addInputAction;
	
	public AlignStackAllPMaxAction pmaxStackAction;
	public AlignStackAllDMapAction alignmentPanel;
	public AlignStackAllBothAction bothStackAction;
	AlignStackAllCwAction contrastWeightedAction;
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
	
	LoadScriptAction focusStack;
	AppendScriptAction appendScriptAction;

	JButton abortButton;
	JButton cancelButton;
	JProgressBar progressBar;
	JPanel progressPanel;
	JPanel bottomPanel;
	
	ContrastThresholdDialog maskColorController;
	JPanel headerPanel;
	JPanel buttonPanel;

	PreferencesDialog processor;

	BatchModel progressListener;
	JDialog dialog;
	JCheckBox confirmCheckBox;

	int imageCount;

	String[] commandLineArgs;

	long bytesWritten;
	int imagesSaved;

	FileSystemView fileSystemView;

	Project engine = null;

	boolean batchAborted = false;

	public boolean isBusyFlag2() {
		return busyFlag2;
	}

	public RetouchSession getAlignTask() {
		return alignTask;
	}

	boolean busyFlag2 = false;
	boolean exitAllowed = true;
	RetouchSession alignTask;
	StereoPreviewController compareMode;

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

	static boolean closeOnFinish;
	static String lastError = null;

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
			addInputAction.getChooser().setDirectory(fList[0].getParentFile());
		}
		// When both apply, the chooser's directory comes from lastError, overriding the one taken
		// from the first file.
		if (closeOnFinish) {
			if (lastError != null) {
				File parentFile = new File(lastError).getParentFile();
				addInputAction.getChooser().setDirectory(parentFile);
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
				ThreadUtil.runOnEventDispatchThread(new Runnable() {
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
		this.editMenu3.setMnemonic(KeyEvent.VK_S);
		this.toolsMenu.setMnemonic(KeyEvent.VK_T);
		this.batchMenu.setMnemonic(KeyEvent.VK_B);
		this.optionsMenu.setMnemonic(KeyEvent.VK_O);
		this.batchMenu2.setMnemonic(KeyEvent.VK_H);
		this.editMenu2.setMnemonic(KeyEvent.VK_G);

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

		this.closeItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
				shortcutKey));
		this.closeItem.setMnemonic(KeyEvent.VK_S);

		this.saveAsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
				shortcutKey | InputEvent.SHIFT_MASK));

		this.helpMenu.setMnemonic(KeyEvent.VK_T);

		for (int i = 0; i < 9; i++) {
			this.recentFileItems[i].setMnemonic(KeyEvent.VK_1 + i);
			this.recentFileItems[i].setAccelerator(KeyStroke.getKeyStroke(
					KeyEvent.VK_1 + i, shortcutKey));
		}

		// copyItem may be absent, so it is the only item here that is checked for null.
		if (this.copyItem != null) {
			this.copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q,
					shortcutKey));
			this.copyItem.setMnemonic(KeyEvent.VK_X);
		}

		this.newItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P,
				shortcutKey));
		this.newItem.setMnemonic(KeyEvent.VK_P);

		this.batchItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D,
				shortcutKey));
		this.batchItem.setMnemonic(KeyEvent.VK_D);
		this.aboutMenuItem2.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P,
				shortcutKey | InputEvent.SHIFT_MASK));

		this.preferencesItem.setAccelerator(KeyStroke.getKeyStroke(
				KeyEvent.VK_D, shortcutKey | InputEvent.SHIFT_MASK));

		this.aboutItem4.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z,
				shortcutKey));
		this.helpItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y,
				shortcutKey));
	}
	


	// Produces the topmost visible window of the application.
	public Window getActiveWindow() {
		// Later checks override earlier ones, so the order sets the priority: processor, then
		// progressListener, then dialog, then the frame.
		Window w = this.frame;
		if (this.dialog != null) {
			if (this.dialog.isVisible()) {
				w = this.dialog;
			}
		}
		if (this.progressListener != null) {
			if (this.progressListener.isVisible()) {
				w = this.progressListener;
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
		if (this.statusListener == null && DesktopBrowser.isSupported()) {
			this.statusListener = DesktopBrowser.getInstance();
		}
		

		ThreadUtil.runOnEventDispatchThread(new Runnable() {
			@Override
			public void run() {

				// The stop notice appears only once the busy state has ended; clearing the flag
				// shows it just once per abort.
				if (batchAborted && !busyFlag2) {
					JOptionPane.showMessageDialog(getActiveWindow(),
							"Operation stopped by user request.",
							"Cancel completed", JOptionPane.INFORMATION_MESSAGE);
					batchAborted = false;
				}

				// A lone output is selected automatically, but only when no output is selected and
				// nothing is aligning or busy, so an existing choice is never replaced.
				if (bottomListModel.getSize() == 1) {
					if (outputList.getSelectedIndices().length == 0) {
						if (!isAligning() && !busyFlag2) {
							outputList.setSelectedIndex(0);
						}
					}
				}
				configureMenuShortcuts();
				mainController.setEnabled(!busyFlag2 && engine == null);
				engineController.setEnabled(!isAligning() && !busyFlag2);
				closeProjectAction.setEnabled(!busyFlag2 && engine != null);
				progressTracker.setEnabled(!busyFlag2 && engine != null
						&& !isAligning() && licenseManager.isActivated());
				logWriter.setEnabled(!busyFlag2 && engine != null
						&& !isAligning() && licenseManager.isActivated());
				// Needs at least one source image, while the align and stack actions below need at
				// least two.
				toolBar0.setEnabled(!busyFlag2
						&& engine != null
						&& engine.getSourceImages().size() >= 1
						&& !isBusyTask()
						&& licenseManager.isLicensed());
				toolBar1.setEnabled(!busyFlag2
						&& engine != null
						&& !engine.getSourceImages().isEmpty()
						&& licenseManager
								.isFeatureEnabled(SettingKeys.exportAdjustmentParameters));
				// The menu stays usable while either of its two actions is.
				helpMenu.setEnabled(toolBar0.isEnabled()
						|| toolBar1.isEnabled());
				
				
				addInputAction.setEnabled(!busyFlag2 && !isBusyTask());
				if (exitAction != null) {
					exitAction.setEnabled(!busyFlag2);
				}

				alignAllAction.setEnabled(!busyFlag2 && engine != null
						&& engine.getSourceImages().size() > 1
						&& !isBusyTask());
				consoleLogItem.setEnabled(!busyFlag2 && engine != null
						&& engine.getSourceImages().size() > 1
						&& !isBusyTask());
				optionsItem.setEnabled(!busyFlag2 && engine != null
						&& engine.getSourceImages().size() > 1
						&& !isBusyTask());
				projectMenu.setEnabled(consoleLogItem.isEnabled()
						|| optionsItem.isEnabled());
				pmaxStackAction.setEnabled(!busyFlag2 && engine != null
						&& engine.getSourceImages().size() > 1
						&& !isBusyTask());
				
				// These stacking variants follow the PMax action's state, so any change to its
				// conditions applies to all of them.
				alignmentPanel.setEnabled(pmaxStackAction.isEnabled());
				bothStackAction.setEnabled(pmaxStackAction.isEnabled());
				contrastWeightedAction
						.setEnabled(pmaxStackAction.isEnabled());
				
				
				colorPicker.setEnabled(!busyFlag2
						&& engine != null
						&& engine.getSourceImages().size() > 1
						&& fileList.getSelectedIndices().length > 1
						&& !isBusyTask());
				histogramPanel.setEnabled(colorPicker.isEnabled());
				// Watching needs a saved directory that is not blank after trimming.
				boolean watchEnabled = !busyFlag2
						&& !isAligning()
						&& !guiProperties.getProperty(
								PreferenceDefaults.watchDirectoryChooserLastDirectoryKey)
								.trim().equals("");
				newImagePMaxAction.setEnabled(watchEnabled);
				adjustItem.setEnabled(watchEnabled);
				batchRunItem.setEnabled(!busyFlag2 && !ComputerConfiguration.isLinux());
				if (!busyFlag2) {
					cancelButton.setVisible(false);
				}
				imageLoader.setEnabled(!busyFlag2
						&& engine != null
						&& outputList.getSelectedIndex() >= 0
						&& !isBusyTask()
						&& licenseManager.isLicensed());
				
				projectModel.setEnabled(!isAligning() && !busyFlag2
						&& engine != null && outputList.getSelectedIndex() >= 0
						&& !isRetouching());
				commitRetouchAction.setEnabled(isAligning());
				cancelRetouchAction.setEnabled(isAligning());
				resultView.setEnabled(isAligning() && alignTask.canUndo());
				redoEditAction.setEnabled(isAligning() && alignTask.canRedo());

				frameController.setEnabled(bottomListModel.size() >= 2
						&& !isRetouching() && !isAligning());
				sessionManager.setEnabled(isRetouching());
				exportPanel.setEnabled(outputList.getSelectedIndices().length >= 2
						&& !isBusyTask());
				pathBrowser.setEnabled(fileList.getSelectedIndices().length == 1);
				eventBus.setEnabled(outputList.getSelectedIndices().length == 1);
				fileList.setEnabled(!isRetouching());
				
				
				outputList.setEnabled(!isRetouchActive());


				alignItem.setEnabled(!busyFlag2 && !isBusyTask()
						&& fileList.getSelectedIndices().length > 0);
				alignAllItem.setEnabled(!busyFlag2 && !isBusyTask()
						&& outputList.getSelectedIndex() >= 0);

				alignMenu.setEnabled(alignAllItem.isEnabled()
						|| alignItem.isEnabled());

				// Item i is shown and enabled only when there are more than i entries in the
				// output list, so with three outputs only the first three items appear.
				for (int i = 0; i < recentFileItems.length; i++) {
					// One item per entry in the list model
					boolean enableFlag = !busyFlag2 && engine != null
							&& bottomListModel.getSize() > i && !isBusyTask()
							&& licenseManager.isLicensed();
					recentFileItems[i].setEnabled(enableFlag);
					recentFileItems[i].setVisible(enableFlag);
				}
				editMenu2.setEnabled(recentFileItems[0].isEnabled());
				emailSupportItem.setEnabled(statusListener != null
						&& statusListener.isAvailable(DesktopBrowser.MODE_SECOND));
				aboutMenuItem.setEnabled(statusListener != null
						&& statusListener.isAvailable(DesktopBrowser.MODE_FIRST));

				batchDialogAction.setEnabled(true);
				focusStack.setEnabled(!busyFlag2);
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
				if (alignTask != null) {
					bottomPanel.setVisible(true);
				} else {
					bottomPanel.setVisible(false);
				}
				if (compareMode != null) {
					buttonPanel.setVisible(true);
				} else {
					buttonPanel.setVisible(false);
				}
				if (maskColorController != null) {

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
				// Shown only when at least one source image has a registration. While alignTask
				// exists it is forced on and cannot be changed.
				confirmCheckBox.setVisible(haveRegistration);
				if (alignTask != null) {
					confirmCheckBox.setSelected(true);
				}
				confirmCheckBox.setEnabled(alignTask == null);
				batchOptionAction.setEnabled(engine != null
						&& engine.getSourceImages().size() > 1);
				cropItem.setEnabled(true);
				// Visibility is only ever narrowed here; once hidden, this method does not show
				// the item again.
				if (cropItem.isVisible()) {
					cropItem.setVisible(guiProperties
							.getBoolean(PreferenceDefaults.showStackShotMenuItemKey));
				}
				donateItem
						.setVisible(guiProperties
								.getBoolean(PreferenceDefaults.includeHelpShowMemoryInMenusKey));

				// The input-blocking glass pane is used only for busy work with an indeterminate
				// progress bar.
				setGlassPaneActive(busyFlag2 && progressBar.isIndeterminate());
				updateTitle();
				if (progressListener != null) {
					progressListener.updateState();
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
			ThreadUtil.runOnEventDispatchThread(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
	}

	Component lastFocused = null;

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

	// Progress states passed to logProgressEvent
	static String showMarker = "Show";
	static String doneMarker = "Done";

	
	static LicenseManager licenseManager = null;
	DesktopBrowser statusListener;
	
	
	
	ImageCanvas firstCalculatorDialog = null;
	ImageCanvas outputFrame = null;
	
	GuiProperties guiProperties;
	
	/**
	 * Volatile because other threads may read it, while it is cleared on the event dispatch thread
	 * at the end of refreshMenuState.
	 */
	volatile boolean busyPending = false;
	long busyStartTime;
	long busyEndTime;
	

}
