package com.quarebex.stacker.gui;

import com.quarebex.stacker.listener.ImageListener;
import com.quarebex.stacker.engine.Canvas;
import com.quarebex.stacker.engine.PreviewCache;
import com.quarebex.stacker.engine.Project;
import com.quarebex.stacker.engine.StackResult;
import com.quarebex.util.GuiProperties;
import com.quarebex.util.LowPriorityThread;
import com.quarebex.util.ThreadUtil;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

public class MainFrame extends JFrame implements ImageListener {
	// -----------------------------------------------------------------------------
	// ------------------------------- Class definition ----------------------------
	// -----------------------------------------------------------------------------
	MainFrame frame = this;

	/***************************** Main window *********************************/
	JPanel mainPanel;

	/***************************** Central window ******************************/
	JDesktopPane desktopPane;
	JPanel topPanel;

	/***************************** Status bar **********************************/
	JLabel statusLabel;

	/***************************** Top list ************************************/
	DefaultListModel fileListModel;
	JList fileList;

	/***************************** Bottom list *********************************/
	JPanel bottomPanel2;
	JLabel bottomLabel;
	DefaultListModel bottomListModel;
	JList outputList;
	JScrollPane listScrollPane;

	/***************************** Main menus **********************************/
	JToolBar toolBar;

	/** Menu items */
	JMenuItem alignAllItem;
	JMenuItem alignItem2;
	JMenuItem cropItem;
	JMenuItem cancelRetouchItem;
	JMenuItem aboutItem4;
	JMenuItem helpItem;
	JMenuItem exportAllItem;
	JMenuItem aboutItem5;

	/** Assorted other menu items */
	JMenu batchMenu3;
	JMenuItem batchRunItem;
	JMenuItem batchStopItem;
	JMenuItem batchLogItem;
	JMenuItem checkForUpdateItem;
	JMenuItem aboutItem2;
	JMenuItem donateItem;
	JMenuItem aboutMenuItem;
	JMenuItem emailSupportItem;

	/** Actions */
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
	public AlignStackAllDMapAction alignmentPanel;
	public AlignStackAllBothAction bothStackAction;
	AlignStackAllCwAction contrastWeightedAction;
	public AlignAllAction alignAllAction;
	public StackNewImagesPMaxAction newImagePMaxAction;
	public StackSelectedPMaxAction colorPicker;
	public StackSelectedDMapAction histogramPanel;

	/** Status bar items */
	JButton abortButton;
	JProgressBar progressBar;

	/***************************** Image-processing controller ******************/
	Project engine = null;
	PreferencesDialog processor;

	/***************************** Prefs, cmd line, progress, memory ************/
	GuiProperties guiProperties;
	String currentFilePath;
	String[] commandLineArgs;
	long bytesWritten;
	int imagesSaved;
	boolean batchAborted = false;

	// Helper objects
	ImageCanvas firstCalculatorDialog = null;
	ImageCanvas outputFrame = null;
	RetouchSession alignTask;
	StereoPreviewController compareMode;
	static LicenseManager licenseManager;
	long lastBusyTime = 0;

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
				updateActionStates();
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

	// -----------------------------------------------------------------------------
	// --------------- Busy cursor and progress bar interfaces --------------------
	// -----------------------------------------------------------------------------
	int busyCount = 0;
	boolean busyFlag2 = false;
	boolean exitAllowed = true;
	Runnable pendingTask = null;

	/**
	 * Busy periods nest. Only the call that brings the count back to zero restores the cursor,
	 * re-allows exit, refreshes action states and runs the pending task once.
	 */
	public void endBusy() {
		busyCount--;
		if (busyCount == 0) {
			busyEndTime = System.currentTimeMillis();
			busyFlag2 = false;
			exitAllowed = true;
			ThreadUtil.runOnEventThread(new Runnable() {
				public void run() {
					setBusyCursor(false);
					if (pendingTask != null) {
						pendingTask.run();
						pendingTask = null;
					}
				}
			});
			updateActionStates();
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
		busyCount = 1;
		endBusy();
	}

	long busyStartTime;
	long busyEndTime;
	volatile boolean busyPending = false;

	/**
	 * Only the outermost call sets up the progress bar and exit permission. Nested calls just
	 * raise the count, so their arguments are ignored.
	 */
	public void startBusy(boolean allowExit, boolean indeterminate) {
		if (busyCount == 0) {
			busyPending = true;
			exitAllowed = allowExit;
			progressBar.setValue(0);
			progressBar.setIndeterminate(indeterminate);
			busyStartTime = System.currentTimeMillis();
			busyFlag2 = true;
			updateActionStates();
		}
		busyCount++;
	}

	// -----------------------------------------------------------------------------
	// ------------------------------- Batch control --------------------------------
	// -----------------------------------------------------------------------------

	boolean batchPending = false;

	/**
	 * Passing true also switches off auto-stacking. Passing false only clears the flag and does
	 * not switch auto-stacking back on.
	 */
	void setStackingFlag(boolean z1) {
		if (z1) {
			engine.setAutoStack(false);
			batchPending = true;
		} else {
			batchPending = false;
		}
	}

	// -----------------------------------------------------------------------------
	// ------------------------------ Retouch control -------------------------------
	// -----------------------------------------------------------------------------
	static int MODE_NONE = 0;
	/**
	 * Stack mode opens the image selected in the output list.
	 */
	public void startRetouchMode() {
		pendingFitCount = MODE_STACK;
		runRetouch();
	}

	static int MODE_FILE = 1;
	/**
	 * File mode opens the alignment data of the image selected in the input list.
	 */
	public void startRetouchFileMode() {
		pendingFitCount = MODE_FILE;
		runRetouch();
	}
	static int MODE_STACK = 2;
	/**
	 * Mode none opens the preview without an image and clears the output selection.
	 */
	public void startRetouchNoneMode() {
		pendingFitCount = MODE_NONE;
		runRetouch();
	}

	int pendingFitCount;
	public void runRetouch() {
		if (compareMode == null) {
			compareMode = new StereoPreviewController(this);
		}
		Runnable task = new Runnable() {
			public void run() {
				try {
					prepareForTask();
					if (pendingFitCount == MODE_NONE) {
						compareMode.open();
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

							compareMode.openImage(fileName, image);
						}
					} else if (pendingFitCount == MODE_STACK) {
						Object listSel = outputList.getSelectedValue();
						if (listSel != null && listSel instanceof ProjectItem) {
							StackResult fr = ((ProjectItem) listSel).getProject();
							String fileName = fr.getFileName();
							Canvas image = fr.getImage();
							compareMode.openImage(fileName, image);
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
			compareMode.finish();
		}
	}

	void setWindowState(final int extendedState) {
		ThreadUtil.runOnEventThread(new Runnable() {
			public void run() {
				setExtendedState(extendedState);
			}
		});
	}

	int leftCount;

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
				prepareForTask();
				// Restores the state saved by runRetouch. An interrupted sleep below is ignored.
				setWindowState(leftCount);
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
				try {
					compareMode.close(okSaveStack);
					// Clearing the controller ends isRetouching, and the next runRetouch builds a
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

	// -----------------------------------------------------------------------------
	// ---------------------------- Align-after-retouching control --------------------
	// -----------------------------------------------------------------------------
	boolean alignDirty;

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
							engine.queueStacking(baseIndex, shiftedIndex, true, index);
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
		if (alignTask == null) {
			alignTask = new RetouchSession(this);
		}
		Runnable task = new Runnable() {
			public void run() {
				prepareForTask();
				try {
					boolean gammaEnabled = licenseManager.isFeatureEnabled(SettingKeys.retouchingGammaAdjustment);
					boolean gammaAdjust = guiProperties.getBoolean(PreferenceDefaults.retouchingGammaSelectedKey);
					float gammaValue = guiProperties.getFloat(PreferenceDefaults.retouchingGammaValueKey);

					// setGamma is called only when the feature is licensed, the option is selected
					// and the value differs from 1.
					if (gammaEnabled && gammaAdjust) {
						if (gammaValue != 1f) {
							alignTask.setGamma(gammaValue);
						}
					}
					clearAlignDirty();
					alignTask.start();
					alignTask.show();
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
		if (alignTask != null) {
			if (alignTask.canUndo()) {
				alignTask.undo();
			}
		}
	}

	public void redoAlign() {
		if (alignTask != null) {
			if (alignTask.canRedo()) {
				alignTask.redo();
			}
		}
	}

	public void setAlignScale(float scaleFactor) {
		if (alignTask != null) {
			alignTask.setGamma(scaleFactor);
		}
	}

	public void setAlignOffset(float offsetPercent) {
		if (alignTask != null) {
			alignTask.setOffset(offsetPercent);
		}
	}

	public void finishAlign() {
		Runnable task = new Runnable() {
			public void run() {
				try {
					prepareForTask();
					alignTask.finish();
					alignTask = null;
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
					prepareForTask();
					alignTask.cancel();
					alignTask = null;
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
		return (isAligning() || isRetouching());
	}

	public boolean isAligning() {
		return alignTask != null;
	}
	private boolean isRetouching() {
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
					ensurePreferencesDialog();
					processor.showMemoryUsage();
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
					ensurePreferencesDialog();
					processor.showMemoryUsage();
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

}
