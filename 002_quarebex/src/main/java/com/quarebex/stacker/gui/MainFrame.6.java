package com.quarebex.stacker.gui;

import com.quarebex.stacker.engine.Canvas;
import com.quarebex.stacker.engine.ImageFileException;
import com.quarebex.stacker.engine.ImageSource;
import com.quarebex.stacker.engine.OpenedImageFile;
import com.quarebex.stacker.engine.PreviewCache;
import com.quarebex.stacker.engine.Project;
import com.quarebex.stacker.engine.RegistrationParameters;
import com.quarebex.stacker.listener.ImageListener;
import com.quarebex.stacker.gui.batch.BatchModel;
import com.quarebex.stacker.gui.dofcalculator.DOFCalculatorDialog;
import com.quarebex.stacker.gui.menus.ActionMenuItem;
import com.quarebex.stacker.gui.stackshot.StackShotPanel;
import com.quarebex.stacker.gui.stereocalculator.StereoCalculatorDialog;
import com.quarebex.stacker.gui.tools.FrameEvent;
import com.quarebex.stacker.gui.tools.ToolManager;
import com.quarebex.util.GuiProperties;
import com.quarebex.util.LowPriorityThread;
import com.quarebex.util.PreferenceWriter;
import com.quarebex.util.TextUtils;
import com.quarebex.util.ThreadUtil;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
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
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.ListSelectionEvent;

// Main application window: source and output image display, progress and
// output updates, the console log window, saving window state and the
// stored preferences.
public class MainFrame extends JFrame implements ImageListener {

    // Variables

    MainFrame mFrame = this;
    JPanel leftPanel;
    // Divides the output area
    JSplitPane mPageSplitter;
    // Local desktop pane which contains the other displayed windows.
    JDesktopPane mDesktopPane;
    JSplitPane mSourceSplitter;
    JLabel mStatusMessage;
    DefaultListModel mEngineListModel;
    // Widget containing list of input images
    JList mSourceList;
    // Popup menu
    JPopupMenu mSourcePopupMenu;
    // Panel holding many of the fields
    JPanel mParametersPanel;
    JList mOutputList;
    JInternalFrame mConsoleLogsFrame;

    JMenuBar menuBar;
    JMenu fileMenu;
    JMenuItem newProjectItem;
    JMenuItem openProjectItem;
    JMenu editMenu;
    JMenuItem copyItem;
    JMenuItem editItem;
    JMenuItem deleteItem;
    JMenu stackMenu;
    ActionMenuItem alignAllMenuItem;
    ActionMenuItem stackAllMenuItem;
    JMenuItem alignItem;
    JMenuItem alignAllItem;
    JMenuItem stopMenuItem;
    JMenuItem showOutputItem;
    JMenuItem saveOutputItem;
    JMenuItem consoleLogsItem;
    JMenuItem preferencesItem;

    AddFilesAction mAddInputAction;
    public StatusBar statusBar;
    ProjectPanel projectPanel;
    BatchModel mBatchModel;
    PreferencesDialog mPreferencesDialog;
    JDialog alignDialog;
    StackShotPanel mStackShotInternalFrame;
    // Whether to show the registered preview image
    JCheckBox mAlignToggle;
    String currentFilePath;
    int mLastSelectedIndex;
    BatchFileChooser mBatchChooser = null;
    Project mProject = null;
    boolean busyFlag2 = false;
    Runnable mSelectionTask = null;
    boolean mAlignmentDirty;
    RetouchSession mAlignmentTask;
    GuiProperties mGuiProps;
    ImageCanvas mFirstCalculatorDialog = null;
    ImageCanvas mOutputFrame = null;
    // Pending maximize state of the source image frame (0 = none, >0 maximize, <0 restore)
    int mLastSourceMaximum;
    // Pending maximize state of the output image frame (0 = none, >0 maximize, <0 restore)
    int mLastMaximum;
    boolean mLastBusyWasPr;
    boolean mForceOutputOnce;
    DOFCalculatorDialog mDofCalculatorDialog;
    StereoCalculatorDialog mStereoCalculator;
    boolean mInitialized;

    volatile boolean mShuttingDown = false;
    // Current processing step
    int mCurrentState;

    static int STATE_IDLE = 0;
    static int STATE_WAITING = 1;
    static int STATE_STARTING = 2;

    /**
     * Shows the selected source image in the source frame. The work runs through
     * ThreadUtil.runLater, or is deferred while busy unless force is set.
     */
    void showSelectedItem(ListSelectionEvent ae, boolean force) {
        Runnable waitTask = new Runnable() {
            @Override
            public void run() {
                mSourceList.paintImmediately(mSourceList.getVisibleRect());

                Object item = mSourceList.getSelectedValue();

                mLastSelectedIndex = mSourceList.getSelectedIndex();

                if (item instanceof EngineItem) {
                    EngineItem engineItem = (EngineItem) item;

                    if (engineItem != null) {
                        // With a retouch session active, a settled selection (a null event counts
                        // as settled) and no pending alignment change, the session is rescheduled
                        // and no preview is loaded. The output selection is cleared so the source
                        // image takes the display.
                        if ((mAlignmentTask != null) && ((ae == null) || (!ae.getValueIsAdjusting())) && (!mAlignmentDirty)) {
                            mOutputList.clearSelection();
                            mAlignmentTask.reschedule();
                        } else {
                            if (mAlignmentTask != null) {
                                // The session is suspended while the preview is loaded and resumed
                                // at the end of this branch.
                                mAlignmentTask.suspend();
                            }

                            PreviewCache cache = engineItem.getEngine();
                            currentFilePath = cache.getSourceName();

                            RegistrationParameters rp = cache.getRegistration();

                            BufferedImage image = null;

                            mAlignToggle.setEnabled(rp != null);

                            // Nullify the image
                            if (mFirstCalculatorDialog != null) {
                                mFirstCalculatorDialog.clearImage();
                            }

                            try {
                                // Show the registered image only if there is a registration and it is asked for.
                                if ((rp != null) && (mAlignToggle.isSelected())) {
                                    image = cache.getRegisteredPreviewImage2();
                                } else {
                                    image = cache.getUnregisteredPreviewImage2();
                                }
                            } catch (ImageFileException ie) {
                                showImageError(cache.getSource().getFileName(), ie);
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The preview image is already held in a local variable, so the cache
                            // can be released before display.
                            cache.discardCache();

                            createSourceImagePanel();

                            mFirstCalculatorDialog.setVisible(true);

                            // A pending maximize or restore request is applied once to the new
                            // frame, then cleared to 0 so later selections keep whatever state the
                            // user set.
                            if (mLastSourceMaximum != 0) {
                                try {
                                    mFirstCalculatorDialog.setMaximum(mLastSourceMaximum > 0);
                                } catch (PropertyVetoException e) {
                                    e.printStackTrace();
                                }
                                mLastSourceMaximum = 0;
                            }
                            if (!busyFlag2) {
                            }

                            mFirstCalculatorDialog.setImage(engineItem.getEngine().getSource().getFileName(), image);

                            // Zoom to fit happens only once after the flag is set, then the user's
                            // zoom is left alone.
                            if (mLastBusyWasPr) {
                                mFirstCalculatorDialog.zoomToFit();
                                mLastBusyWasPr = false;
                            }

                            // These paint now rather than through the repaint queue, so the new
                            // image shows even if the event thread stays busy afterwards.
                            mFirstCalculatorDialog.paintImmediately(mFirstCalculatorDialog.getVisibleRect());
                            mSourceList.paintImmediately(mSourceList.getVisibleRect());
                            if (mAlignmentTask != null) {
                                mAlignmentTask.resume();
                            }
                        }
                        refreshMenuState();
                    }
                }
            }
        };
        // While busy, the request is parked in mSelectionTask instead of run, and a later request
        // replaces an earlier one, so only the latest selection is kept. A forced call always
        // runs.
        if (busyFlag2 && !force) {

            mSelectionTask = waitTask;

        } else {
            ThreadUtil.runLater(waitTask);
        }
    }

    /**
     * Called when a tool becomes active.
     */
    public void onItemEventEnable(FrameEvent fe) {
        // Only in selector mode, and only with a source image selected.
        if ((fe.getMode() == ToolManager.MODE_SELECTOR) && (mFrame.mSourceList.getSelectedIndex() >= 0)) {
            setStartupFlag(true);
        }
    }

    /**
     * Called when a tool has become non-active.
     */
    public void onItemEventDisable(FrameEvent fe) {
        clearAlignDirty();
        if (fe.getMode() == ToolManager.MODE_SELECTOR) {
            setStartupFlag(false);
        }
    }

    /**
     * Moves the source list selection by the event's step, clamped to the list bounds.
     */
    public void onItemEventMoveSelection(FrameEvent fe) {
        if (fe.getMode() == ToolManager.MODE_SELECTOR) {
            int moveBy = fe.getStep();
            int newIdx = mFrame.mSourceList.getSelectedIndex() + moveBy;
            // Clamped to the list bounds. With 10 images, index 8 plus a step of 5 gives 9, and
            // index 3 minus 5 gives 0. On an empty list newIdx ends at -1.
            if (newIdx < 0) {
                newIdx = 0;
            }
            int imagesAvailable = mFrame.mSourceList.getModel().getSize();
            if (newIdx >= imagesAvailable) {
                newIdx = imagesAvailable - 1;
            }
            // Clearing the output selection lets the source image take the display while a retouch
            // session is active.
            if (mAlignmentTask != null) {
                mOutputList.clearSelection();
            }
            mSourceList.setSelectedIndex(newIdx);
            mSourceList.ensureIndexIsVisible(newIdx);
        }
    }

    /**
     * Returns the state of the navigate previous (1) and next (2) arrows: 0, 1, 2 or 3.
     */
    public int getNavigationState(FrameEvent fe) {
        // Bit flags: 1 means a previous image exists and 2 means a next one exists. With three
        // images, selecting the first gives 2, the middle gives 3 and the last gives 1. A single
        // image gives 0. Outside selector mode the result is always 0.
        int newVal = 0;
        if (fe.getMode() == ToolManager.MODE_SELECTOR) {
            int selectedIndex = mFrame.mSourceList.getSelectedIndex();
            int imagesAvailable = mFrame.mSourceList.getModel().getSize();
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
                int len = mEngineListModel.getSize();
                for (int i = 0; i < len; i++) {
                    EngineItem ei = (EngineItem) mEngineListModel.getElementAt(i);
                    // Items are matched by identity against the engine whose state changed. The
                    // loop does not stop at the first match.
                    if (cache == ei.getEngine()) {
                        if (mSourceList.getSelectedValue() == ei) {
                            showSelectedItem((ListSelectionEvent) null, true);
                        } else {
                            // Selecting the value also scrolls it into view. The show is forced so
                            // it runs even while busy.
                            mSourceList.setSelectedValue(ei, true);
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
    String currentOutputTitle;

    boolean isRefreshAllowed() {
        boolean newVal = true;

        if (getAppContext().isFeatureEnabled(LicensedFeature.intermediateOutputInterval) && getGUIProperties().getBoolean(GuiPreference.showIntermediateOutputKey)) {
            float seconds = getGUIProperties().getFloat(GuiPreference.showIntermediateOutputIntervalKey);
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
    public void onProgressUpdate(ImageSource engine) {
        if (isRefreshAllowed()) {
            showInProgressOutput(engine.getCanvas());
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
                    image = canvas.render(0, 0, true);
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
    transient boolean busy2 = false;
    boolean modified;

    /**
     * showCurrentlySelectedOutputImage shows the item which is currently selected in the output list. Requests made
     * while a display is in progress are coalesced into one more pass.
     */
    public void showCurrentlySelectedOutputImage() {
        // dirty marks a display pass in progress. A call during that pass only sets busy2, which
        // asks the running loop for one more pass.
        if (dirty) {
            busy2 = true;
            return;
        } else {
            busy2 = false;
            dirty = true;
        }

        final Runnable work = new Runnable() {
            @Override
            public void run() {
                boolean repeat = true;
                while (repeat) {
                    // Cleared on every pass, so an empty output selection leads to clearing the
                    // preview rather than redisplaying the previous file.
                    currentOutputFile = null;
                    ThreadUtil.runLater(new Runnable() {
                        @Override
                        public void run() {
                            ProjectItem item = (ProjectItem) mOutputList.getSelectedValue();
                            if (item != null) {
                                currentOutputFile = item.getProject().isNamed2();
                                currentOutputTitle = item.getProject().getPreferences();
                            }
                        }
                    });
                    if (currentOutputFile == null) {
                        ThreadUtil.runLater(new Runnable() {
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
                                ThreadUtil.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        setOutputImageDisplay(image1, currentOutputTitle);
                                        mOutputFrame.moveToFront();
                                    }
                                });
                            }
                        } catch (ImageFileException e1) {
                            showImageError(currentOutputFile, e1);
                            return;
                        }
                    }
                    // Any number of requests made during a pass collapse into a single extra pass.
                    repeat = busy2;
                    busy2 = false;
                }

                dirty = false;

                endBusy();

            }

        };

        // Paired with endBusy at the end of the work.
        startBusy(false, true);

        ThreadUtil.runLater(new Runnable() {
            @Override
            public void run() {
                ProjectItem item = (ProjectItem) mOutputList.getSelectedValue();
                modified = item == null;
            }
        });

        // With no output selected the work only clears the preview, so it runs via
        // ThreadUtil.runLater. Otherwise it runs on a low-priority thread so that opening the
        // output file stays off the event thread.
        if (modified) {
            ThreadUtil.runLater(work);
        } else {
            new LowPriorityThread(work).start();
        }
    }

    void ensureOutputFrame() {
        ThreadUtil.checkThread();

        if (mOutputFrame == null) {
            int height = mDesktopPane.getHeight();
            int width = mDesktopPane.getWidth();
            // A 1x1 placeholder until the first real image is set.
            mOutputFrame = new ImageCanvas(mFrame, "<none>", new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB));
            mOutputFrame.setName("MainFrame Output Image ScrolledFrameShowingImage");
            mOutputFrame.setAutoScale(false);

            mDesktopPane.add(mOutputFrame);
            String value = mGuiProps.getProperty(GuiPreference.outputImageWindowBoundsKey);
            if (value == null) {
                // With no saved bounds, the frame takes the right half of the desktop. For a
                // 1200x800 desktop the bounds are (600, 0, 600, 800).
                mOutputFrame.setBounds(width / 2, 0, width / 2, height);
            } else {
                // Saved bounds are in physical pixels, as written by saveWindowState, and are
                // converted back to logical ones here.
                mOutputFrame.setBounds(DisplayScale.toLogicalRect(TextUtils.parseRectangle(value)));
            }

            // -1 requests a restore and 1 a maximize. setOutputImageDisplay applies the request on
            // first display.
            mLastMaximum = -1;
            if (mGuiProps.getBoolean(GuiPreference.outputImageWindowMaximizedKey)) {
                mLastMaximum = 1;
            }
            value = mGuiProps.getProperty(GuiPreference.outputImageWindowImageScaleKey);
            if (value != null) {
                mOutputFrame.setScale(Double.parseDouble(value));
            }
            // Zoom to fit only when the key is stored and true.
            if ((mGuiProps.getProperty(GuiPreference.outputImageWindowImageScaleFitKey) != null) && mGuiProps.getBoolean(GuiPreference.outputImageWindowImageScaleFitKey)) {
                mOutputFrame.zoomToFit();
            }

            // The frame stays hidden until setOutputImageDisplay gives it an image.
            mOutputFrame.setVisible(false);
        }

    }

    /**
     * Updates currently-managed output image.
     */
    void setOutputImageDisplay(BufferedImage image, String title) {
        ThreadUtil.checkThread();

        // Apart from checkThread, a call from any other thread fails here with a RuntimeException.
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new RuntimeException("Oops: setOutputImageDisplay not called on event thread!");
        }

        ensureOutputFrame();

        mOutputFrame.setImage(title, image);

        if (mForceOutputOnce) {
            mOutputFrame.zoomToFit();
            mForceOutputOnce = false;
        }

        mOutputFrame.setVisible(true);
        // An iconified frame is restored so the new image is seen. A veto leaves it iconified.
        if (mOutputFrame.isIcon()) {
            try {
                mOutputFrame.setIcon(false);
            } catch (PropertyVetoException e1) {
                // So never mind
            }
        }

        if (mLastMaximum != 0) {
            try {
                mOutputFrame.setMaximum(mLastMaximum > 0);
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
            mDesktopPane.add(mConsoleLogsFrame);

            mConsoleLogsFrame.addInternalFrameListener(new InternalFrameAdapter() {
                @Override
                public void internalFrameClosed(InternalFrameEvent e) {
                    // Dropping the reference on close makes the next call build a new frame.
                    mConsoleLogsFrame = null;
                }
            });
        }

        // The size is reset on every show to half the desktop width and its full height.
        mConsoleLogsFrame.setSize(mDesktopPane.getWidth() / 2, mDesktopPane.getHeight());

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

    void suspendProject() {
        mProject.suspendProcessing();
    }

    void resumeProject() {
        mProject.resumeProcessing();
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
        if (mStackShotInternalFrame != null) {
            mStackShotInternalFrame.saveSettings();
        }

    }

    private void saveWindowState() {
        ThreadUtil.runLater(new Runnable() {
            @Override
            public void run() {

                String path;

                closeStackshotFrame();

                // These keys are dropped from the configuration on every save.
                mGuiProps.remove(GuiPreference.allowScaleKey);
                mGuiProps.remove(GuiPreference.defaultMaxPercentVerticalShiftKey);
                mGuiProps.remove(GuiPreference.presizeWorkingScaleKey);
                mGuiProps.remove(GuiPreference.skewSequenceSelectedKey);
                mGuiProps.remove(GuiPreference.useExternalMaskFileKey);

                // Set state and bounds of main window

                mGuiProps.setInt(GuiPreference.extendedStateKey, mFrame.getExtendedState());
                if ((mFrame.getExtendedState() & Frame.ICONIFIED) == 0) {
                    setExtendedState(Frame.NORMAL);
                }

                refreshLayout();

                // Bounds and divider positions are stored in physical pixels. ensureOutputFrame
                // and the startup code convert them back to logical ones.
                mGuiProps.setProperty(GuiPreference.layoutBoundsKey, TextUtils.rectangleToString(DisplayScale.toPhysicalRect(mFrame.getBounds())));
                mGuiProps.setProperty(GuiPreference.filesDividerLocationKey, Integer.toString(DisplayScale.toPhysical(mSourceSplitter.getDividerLocation())));
                mGuiProps.setProperty(GuiPreference.mainDividerLocationKey, Integer.toString(DisplayScale.toPhysical(mPageSplitter.getDividerLocation())));

                // Bounds of the dialogs
                if (alignDialog != null) {
                    // Stored as-is, without the DisplayScale conversion used for the main window.
                    path = TextUtils.rectangleToString(alignDialog.getBounds());
                    mGuiProps.setProperty(GuiPreference.stackShotWindowBoundsKey, path);
                }

                if (mDofCalculatorDialog != null) {
                    path = TextUtils.rectangleToString(mDofCalculatorDialog.getBounds());
                    mGuiProps.setProperty(GuiPreference.dofCalculatorWindowBoundsKey, path);
                }

                if (mStereoCalculator != null) {
                    path = TextUtils.rectangleToString(mStereoCalculator.getBounds());
                    mGuiProps.setProperty(GuiPreference.stereoCalculatorWindowBoundsKey, path);
                }

                // Saved at the end, with backslashes turned into forward slashes, as the last
                // source directory.
                path = mAddInputAction.getChooser().getCurrentDirectory().getAbsolutePath();

                if (mBatchChooser != null) {
                    mGuiProps.setProperty(GuiPreference.batchFileChooserLastDirectoryKey, mBatchChooser.getCurrentDirectory().getAbsolutePath());
                }

                // Store the directory with forward slashes so that Windows
                // backslash separators don't cause confusion.

                String normalized = path.replaceAll("\\\\", "/");

                if (mFirstCalculatorDialog != null) {
                    // The maximized flag is recorded before un-maximizing, so the saved bounds are
                    // the normal ones while the flag restores the maximized state.
                    mGuiProps.setBoolean(GuiPreference.sourceImageWindowMaximizedKey, mFirstCalculatorDialog.isMaximum());

                    try {
                        mFirstCalculatorDialog.setMaximum(false);
                        refreshLayout();
                    } catch (PropertyVetoException e) {
                        e.printStackTrace();
                    }

                    String stateText = TextUtils.rectangleToString(DisplayScale.toPhysicalRect(mFirstCalculatorDialog.getBounds()));
                    mGuiProps.setProperty(GuiPreference.sourceImageWindowBoundsKey, stateText);
                    mGuiProps.setProperty(GuiPreference.sourceImageWindowImageScaleKey, Double.toString(mFirstCalculatorDialog.getScale()));
                    mGuiProps.setProperty(GuiPreference.sourceImageWindowImageScaleFitKey, Boolean.toString(mFirstCalculatorDialog.isScaleFit()));
                }

                if (mOutputFrame != null) {
                    mGuiProps.setBoolean(GuiPreference.outputImageWindowMaximizedKey, mOutputFrame.isMaximum());
                    System.out.println("mOutputImageSFSIAP.isMaximum()=" + mGuiProps.getBoolean(GuiPreference.outputImageWindowMaximizedKey));

                    try {
                        mOutputFrame.setMaximum(false);
                        refreshLayout();
                    } catch (PropertyVetoException e) {
                        e.printStackTrace();
                    }

                    String stateText = TextUtils.rectangleToString(DisplayScale.toPhysicalRect(mOutputFrame.getBounds()));
                    mGuiProps.setProperty(GuiPreference.outputImageWindowBoundsKey, stateText);
                    mGuiProps.setProperty(GuiPreference.outputImageWindowImageScaleKey, Double.toString(mOutputFrame.getScale()));
                    mGuiProps.setProperty(GuiPreference.outputImageWindowImageScaleFitKey, Boolean.toString(mOutputFrame.isScaleFit()));
                }

                // Remember the last source directory.
                System.out.println("last source directory = " + path);
                System.out.println("normalized source directory = " + normalized);
                mGuiProps.setProperty(GuiPreference.sourceFileChooserLastDirectoryKey, normalized);

                // Writes to disk only after every key above is set.
                saveConfiguration();
            }
        });
    }

    void refreshLayout() {
        mFrame.validate();
        mDesktopPane.paintImmediately(mDesktopPane.getVisibleRect());
    }

    /**
     * saves all preferences and window layout data to disk.
     */
    public void saveConfiguration() {
        saveProperties(mGuiProps);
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
            FileOutputStream fos = new FileOutputStream(f);

            // Do whatever needs to be done to the property set before it's saved out.
            applyGuiProperties(props);

            // Write out the actual properties
            new PreferenceWriter(props).store(fos, "Example Imaging configuration");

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
        String jvmArgs = props.getProperty(GuiPreference.jvmPersistentArgsKey);

        // Blank persistent arguments with display acceleration on become ".". Null arguments with
        // acceleration off remove the key. "" with acceleration off is stored as "".
        if (((jvmArgs == null) || (jvmArgs.trim().equals(""))) && props.getBoolean(GuiPreference.useOsDisplayAccelerationsKey)) {
            jvmArgs = ".";
        }
        if (jvmArgs == null) {
            props.remove(GuiPreference.jvmArgsKey);
        } else {
            props.setProperty(GuiPreference.jvmArgsKey, jvmArgs);
        }
    }

    boolean mExiting = false;

    public boolean queueExit() {
        shutdown(false);
        // Reports mExiting as it stands once shutdown(false) has returned.
        return mExiting;
    }

}
