package com.quarebex.stacker.gui;

import com.quarebex.stacker.engine.PreviewCache;
import com.quarebex.stacker.engine.Project;
import com.quarebex.stacker.engine.StackResult;
import com.quarebex.stacker.listener.ImageListener;
import com.quarebex.stacker.gui.batch.BatchItem;
import com.quarebex.stacker.gui.batch.BatchList;
import com.quarebex.stacker.gui.batch.BatchModel;
import com.quarebex.stacker.gui.batch.BatchTask;
import com.quarebex.stacker.gui.chooser.ChooserRegistry;
import com.quarebex.stacker.gui.chooser.DirectoryChooser;
import com.quarebex.stacker.gui.chooser.ExtensionFileFilter;
import com.quarebex.util.GuiProperties;
import com.quarebex.util.ThreadUtil;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;
import javax.swing.DefaultListModel;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class MainFrame extends JFrame implements ImageListener {

	// Reference to this frame for use inside inner classes
	MainFrame frame = this;
	JPanel contentPanel;
	JDesktopPane desktopPane;
	JPanel filesPanel;
	DefaultListModel fileListModel;
	JList fileList;
	JPanel outputPanel;
	DefaultListModel bottomListModel;
	JList outputList;
	JScrollPane outputScrollPane;
	JMenu projectMenu;
	JMenuItem newProjectItem;
	JMenuItem openProjectItem;
	JMenuItem saveProjectItem;
	JMenuItem saveProjectAsItem;
	JMenuItem closeProjectItem;
	JMenuItem alignItem;
	JMenuItem stackItem;
	JMenuItem saveImageItem;
	JMenuItem batchItem;
	JMenuItem exitItem;
	ControlPanel controlPanel;
	SourceChooser sourceChooser;
	StatusBar statusBar;
	ProgressPanel progressPanel;
	PreviewPanel previewPanel;
	BatchModel progressListener;
	JDialog dialog;
	Project engine = null;
	boolean batchAborted = false;
	static boolean autoSave = false;
	static boolean autoDiscard = false;
	static boolean portable = false;
	GuiProperties guiProperties;
	ImageFrame firstCalculatorDialog = null;
	ImageFrame outputFrame = null;
	int leftSelection;
	int outputMaximizeState;
	DirectoryChooser directoryChooser = new DirectoryChooser();
	static LicenseManager licenseManager;

	boolean batchMode = false;
	boolean outputSet;
	String currentPath;
	BatchItem currentBatchItem;
	BatchTask currentTask;

	String statusText = null;
	String lastProjectPath;
	String lastImagePath;

	boolean initialized = false;
	boolean closeRequested;

	static int MODE_NONE = 0;
	static int MODE_FILE = 1;
	static int MODE_STACK = 2;

    public static int TASK_MODE_ONE = 1;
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
				GuiProperties gprops = guiProperties.copy();
				outputSet = false;
				batchMode = true;
				String sourceConflict = null;
				BatchModel model = progressListener;
				BatchList list = model.getBatchList();
				// endIndex is inclusive and is clamped to the item count. For example, with 5
				// items, runBatch(2, 10) runs items 2, 3 and 4.
				for (int i = startIndex; i < Math.min(list.getItemCount(), endIndex + 1) && !batchAborted; i++) {
					BatchItem item = list.getItem(i);
					currentBatchItem = item;
					Vector sources = item.getSources();
					Vector tasks = item.getTasks();
					outer: for (int j = 0; j < sources.size() && !batchAborted; j++) {
						String sourcePath = (String) sources.elementAt(j);
						currentPath =  sourcePath;

						if (currentPath.equals(BatchModel.CURRENT_PROJECT)) {
							if (engine == null) {
								// The current-project entry is skipped while no project is open
								continue outer;
							}
						} else {
							if (currentPath.equals(BatchModel.CURRENT_PROJECT) || currentPath.equals(oldProjectPath)) {
								// This project is already open
							} else {
								ThreadUtil.runOnEventThread(new Runnable() {
									@Override
									public void run() {
										if (confirmCloseProject()) {
											// ok
										} else {
											// cancel
										}
									}
								});
								// A straight source directory or project
								File file = null;
								try {
									file = ChooserRegistry.getFileSystemView().createFileObject(currentPath);
								} catch (Exception e) {
								}
								if (!file.exists() || !file.canRead()) {
									JOptionPane.showMessageDialog(getOwnerWindow(), "Directory or project does not exist or cannot be read: \n"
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
										JOptionPane.showMessageDialog(getOwnerWindow(), "Directory does not contain at least 2 image files: \n"
												+ file.getPath() + "\nAborting batch run.", 
												"Directory empty", JOptionPane.ERROR_MESSAGE);
										batchAborted = true;
										break;
									}
									// Each directory source starts from the properties snapshot
									// taken before the batch, so settings left by an earlier
									// source's tasks do not carry into this one.
									guiProperties = gprops.copy();
									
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
										JOptionPane.showMessageDialog(getOwnerWindow(), "Could not create new project for processing: \n"
												+ file.getPath() + "\nAborting batch run.", 
												"Could not create new project", JOptionPane.ERROR_MESSAGE);
										batchAborted = true;
										break;
									}
									engine.addSourceImages(imageFiles);
									updateControls();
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
									progressListener.showProgress(i1, j1, k1);
								}
							});
							if (!task.getStatus().isSkipped()) {
								// Prepare GUI properties for the task
								GuiProperties nprops1 = task.getProperties();
								// Task properties are merged onto the running set and are not
								// reset between tasks, so later tasks see earlier tasks' settings.
								guiProperties.putAll(nprops1);
								// Update selections
								int sel[] = fileList.getSelectedIndices();
								Vector<Integer> indices = task.getSourceSelection();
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
								Vector<Integer> outputIndices = task.getOutputSelection();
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
								if (taskType == BatchTask.TYPE_STACK_MODE_ONE) {
									runStack(TASK_MODE_ONE);
								} else if (taskType == BatchTask.TYPE_STACK_MODE_TWO) {
									runStack(TASK_MODE_TWO);
								}  else if (taskType == BatchTask.TYPE_SAVE_IMAGE) {
									saveOutputImage();
								}  else if (taskType == BatchTask.TYPE_SAVE_ALL_IMAGES) {
									saveAllOutputImages();
								}  else if (taskType == BatchTask.TYPE_ALIGN) {
									engine.alignAll();
								}  else if (taskType == BatchTask.TYPE_POST_PROCESS) {
									postProcess();
								}  else if (taskType == BatchTask.TYPE_STACKING_FLAG) {
									setStackingFlag(true);
								}  else if (taskType == BatchTask.TYPE_SETTINGS) {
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
									fileList.setSelectedIndices(sel);
								}
							}
							// This also runs for skipped tasks, so an existing named project is
							// saved after every task position.
							if (engine.isNamed2()) {	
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
								if (task.getType() == BatchTask.TYPE_SETTINGS) {
									GuiProperties nprops2 = task.getProperties();
									guiProperties.putAll(nprops2);
								}
							}
						}
						if (outputSet) {
							int outputType = item.getOutputMode();
							if (outputType == BatchItem.DISCARD_PROJECT) {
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
								clearProject();
							} else {
								// The license check comes before both save modes. On failure the
								// whole batch stops and the unsaved project is dropped.
								if (!licenseManager.canSaveProjects()) {
									JOptionPane.showMessageDialog(getOwnerWindow(), "Trial expired: cannot save projects: "
											+ "\nAborting batch run.", 
											"Cannot save projects with an expired trial", JOptionPane.ERROR_MESSAGE);
									batchAborted = true;
									// Disable engine when done
									engine.setNamed(false);
									engine.discardUnsaved();
									engine = null;
									clearProject();
									break outer;
								}
								
								if (outputType == BatchItem.SAVE_IN_DESIGNATED_FOLDER) {
									System.out.println("Saving project in designated folder");
									// Designated location for saving project
									String designatedPath = item.getOutputFolder();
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
								} else if (outputType == BatchItem.SAVE_IN_SOURCE_FOLDER) {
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
								JOptionPane.showMessageDialog(getOwnerWindow(), s, 
										"Save new project, name conflict detected!", JOptionPane.INFORMATION_MESSAGE);
								batchAborted = true;
								updateControls();		
							}
						});
					}
					ThreadUtil.runOnEventThread(new Runnable() {
						@Override
						public void run() {
							frame.setState(JFrame.NORMAL);
							JOptionPane.showMessageDialog(getOwnerWindow(), "Batch execution is done.", 
									"Batch execution completed", JOptionPane.INFORMATION_MESSAGE);
							updateControls();
						}
					});
				} else {
					if (engine != null) {
						engine.discardUnsaved();
					}
					exit();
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
		ExtensionFileFilter filter2 = sourceChooser.getFileFilter();
		Vector files2 = new Vector();
		File files1[] = null;
		try {
			files1 = ChooserRegistry.getFileSystemView().getFiles(fileOrDir, false);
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
					firstCalculatorDialog.setScale(1d);
					firstCalculatorDialog.resetView();
					try {
						firstCalculatorDialog.setMaximum(false);
						firstCalculatorDialog.setIcon(false);
					} catch (PropertyVetoException e1) {
						e1.printStackTrace();
					}

					firstCalculatorDialog.getImagePanel().refresh();

				}
				if (outputFrame != null) {

					outputFrame.setBounds(w/2, 0, w/2, h);
					outputFrame.setScale(1d);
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
		ThreadUtil.assertEventThread();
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
			firstCalculatorDialog.setScale(1d);
			firstCalculatorDialog.resetView();
			try {
				firstCalculatorDialog.setMaximum(false);
			} catch (PropertyVetoException e1) {
				e1.printStackTrace();
			}
		}
		if (outputFrame != null) {
			outputFrame.setBounds(0, h/2, w, h/2);
			outputFrame.setScale(1d);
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
	


}
