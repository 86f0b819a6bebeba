/*
 * Runs a side-by-side stereo preview on the main frame's desktop by borrowing two existing
 * windows, the output frame and the first calculator dialog. startPreview loads two images picked
 * from the output list, and showPreviewPair splits one side-by-side image into halves. Both first
 * run prepareWindows, which saves each window's title, image, zoom, bounds, maximized state and
 * tool manager, then tiles the windows and gives them one shared tool manager. While the preview
 * is active, viewport changes in either window are copied into the other, and activating a window
 * selects its entry in the output list. stopPreview detaches all of this and, unless the project
 * is discarded, puts the saved window state back; it acts at most once per controller.
 */
package com.quarebex.stacker.gui;

import com.quarebex.stacker.engine.Canvas;
import com.quarebex.stacker.engine.OpenedImageFile;
import com.quarebex.stacker.engine.Project;
import com.quarebex.stacker.gui.tool.ToolEvent;
import com.quarebex.stacker.gui.tool.NullToolListener;
import com.quarebex.stacker.gui.tools.ToolManager;
import com.quarebex.util.ArrayFactory;
import com.quarebex.util.LowPriorityThread;
import com.quarebex.util.ThreadUtil;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.beans.PropertyVetoException;
import java.util.HashMap;

import javax.swing.JViewport;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/** Manages stereo preview display */
public class StereoPreviewController implements ViewportListener
{
    /**
     * Anonymous listeners pass this reference, because inside them "this" means the listener
     * itself.
     */
    StereoPreviewController self = this;
    /**
     * Project that was active when the preview started; restoreWindows puts the saved images back
     * only while the main frame still returns this same project, and a discarding stop clears it.
     */
    Project engineProject;

    // variables for the 'main' preview mode
    ToolManager syncState;
    NullToolListener syncListener;
    /**
     * rightFrame is placed on the left half of the desktop and shows the image at leftIndex, while
     * leftFrame takes the right half and shows the image at rightIndex; every method below keeps
     * this crossed pairing.
     */
    ScrolledImageFrame leftFrame, rightFrame;
    /**
     * Positions in mainFrame.outputList of the two previewed images.
     */
    int leftIndex, rightIndex;
    InternalFrameAdapter frameListener;
    /**
     * The window state below is saved by prepareWindows and written back by restoreWindows and
     * stopPreview.
     */
    boolean rightWasMaximized, leftWasMaximized;
    /**
     * These fields hold zoom values taken from getZoom, not scroll positions.
     */
    double rightPosition, leftPosition;
    String rightTitle, leftTitle;
    BufferedImage rightImage, leftImage;
    Rectangle rightBounds, leftBounds;
    ToolManager rightState, leftState;
    ScrolledImageFrame scrollOwner; // used during sync of ScrolledImageFrame objects for keeping track of who's driving the sync
    static int INITIAL_DIVIDER = 100;
    int unusedCounter = 0;

    MainFrame mainFrame;
    /**
     * Name handed to the event-thread runnables; startPreview reuses it for both loads, so each
     * runnable reads whatever value the field holds when it runs.
     */
    String pendingName;
    HashMap<String,Object> cache = new HashMap<String,Object>();
    /**
     * Image most recently loaded by startPreview; it is read later by the event-thread runnable
     * that converts it.
     */
    Canvas currentStack;
    /**
     * Set by stopPreview; once true, stopPreview and restackSelected return without doing
     * anything.
     */
    boolean disposed = false;

    public StereoPreviewController(MainFrame m)
    {
        mainFrame = m;
    } // constructor

    /** shows a side-by-side stereo pair image, split into its two halves */
    public void showPreviewPair(String name, Canvas stereoPair)
    {
        Canvas.clearPool();
        int width = stereoPair.getWidth();
        int height = stereoPair.getHeight();
        // The second half gets any odd column: a width of 1001 gives halves of 500 and 501.
        int firstHalfWidth = width / 2;
        int secondHalfWidth = width - firstHalfWidth;
        final Canvas leftImage = stereoPair.subImage(new Rectangle(0, 0, firstHalfWidth, height));
        final Canvas rightImage = stereoPair.subImage(new Rectangle(firstHalfWidth, 0, secondHalfWidth, height));
        pendingName = name;
        leftFrame = mainFrame.outputFrame;
        rightFrame = mainFrame.firstCalculatorDialog;
        engineProject = mainFrame.getStacker();
        ThreadUtil.runOnEventThread(new Runnable()
        {
            @Override public void run()
            {
                // prepareWindows asserts that it is on the event thread, so it runs inside this
                // runnable.
                prepareWindows();
                scrollOwner = null;
                leftFrame.clearImage();
                rightFrame.setPanEnabled(false);
            } // run
        });

        ThreadUtil.runOnEventThread(
                new Runnable()
                {
                    @Override public void run()
                    {
                        // The first half goes to rightFrame, which is on the left of the screen,
                        // so each half appears on its own side.
                        leftFrame.setImage(pendingName, rightImage.toBufferedImage(0, 0, true));
                        rightFrame.setImage(pendingName, leftImage.toBufferedImage(0, 0, true));

                        // Viewport sync is registered only after both images are set.
                        leftFrame.addViewportListener(self);
                        rightFrame.addViewportListener(self);

                    }
                } // run
        );
    } // showPreviewPair

    /** start a preview session based on selected image pairs */
    public void startPreview()
    {
        Canvas.clearPool();

        leftFrame = mainFrame.outputFrame;
        rightFrame = mainFrame.firstCalculatorDialog;
        engineProject = mainFrame.getStacker();
        ThreadUtil.runOnEventThread(new Runnable()
        {
            @Override public void run()
            {
                prepareWindows();
                scrollOwner = null;
                leftFrame.clearImage();
                rightFrame.setPanEnabled(false);
                // pick the pair of output images to show from the current selection
                int selections[] = mainFrame.outputList.getSelectedIndices();
                // Worked cases for a 5-item list: a single selection of 4 (the last item) shows 3
                // and 4, a single selection of 2 shows 2 and 3, two or more selections show the
                // first two selected, and no selection shows 0 and 1.
                if ((selections != null) && (selections.length != 0))
                {
                    if (selections.length == 1)
                    {
                        // if selected last selectable frame then just show it and its predecessor.
                        if (selections[0] == mainFrame.outputList.getModel().getSize()-1)
                        {
                            leftIndex = selections[0] - 1;
                            rightIndex = selections[0];
                        }

                        else // otherwise forward
                        {
                            leftIndex = selections[0];
                            rightIndex = selections[0] + 1;
                        }
                    }
                    else // show the first and second selection
                    {
                        leftIndex = selections[0];
                        rightIndex = selections[1];
                    }
                }
                else
                {
                    leftIndex = 0;
                    rightIndex = 1;
                }
            } // run
        });

        // The image at rightIndex is loaded first and goes to leftFrame, which is on the right of
        // the screen.
        pendingName = ((ProjectItem) mainFrame.outputList.getModel().getElementAt(rightIndex)).getProject().getFileName();
        OpenedImageFile f = OpenedImageFile.open(mainFrame.getStacker(), pendingName);
        // The file is disposed in finally, so it is released even when reading the float image
        // throws.
        try
        {
            currentStack = f.getFloatImage();
        }
        finally
        {
            f.dispose();
        }
        // ArrayFactory dimensions are set to the size of each image just loaded.
        ArrayFactory.setDimensions(currentStack.getWidth(), currentStack.getHeight());

        ThreadUtil.runOnEventThread(
                new Runnable()
                {
                    @Override public void run()
                    {
                        leftFrame.setImage(pendingName, currentStack.toBufferedImage(0, 0, true));
                    }
                } // run
        );
        // The second load overwrites pendingName and currentStack, which the earlier runnable also
        // reads.
        pendingName = ((ProjectItem) mainFrame.outputList.getModel().getElementAt(leftIndex)).getProject().getFileName();
        f = OpenedImageFile.open(mainFrame.getStacker(), pendingName);
        try
        {
            currentStack = f.getFloatImage();
        }
        finally
        {
            f.dispose();
        }
        ArrayFactory.setDimensions(currentStack.getWidth(), currentStack.getHeight());
        ThreadUtil.runOnEventThread(
                new Runnable()
                {
                    @Override public void run()
                    {
                        rightFrame.setImage(pendingName, currentStack.toBufferedImage(0, 0, true));
                    }
                } // run
        );
        // With both frames registered, scrolling or zooming either one is copied into the other
        // through viewportChanged.
        leftFrame.addViewportListener(self);
        rightFrame.addViewportListener(self);

        // for handling activation
        frameListener = new InternalFrameAdapter()
        {
            // selects the output list entry shown in the activated frame
            @Override public void internalFrameActivated(InternalFrameEvent internalFrameEvent)
            {
                // Follows the crossed pairing: activating rightFrame selects leftIndex, and
                // activating leftFrame selects rightIndex.
                int activeIndex = (internalFrameEvent.getInternalFrame() == rightFrame) ? leftIndex : rightIndex;
                mainFrame.outputList.setSelectedIndex(activeIndex);
            } // internalFrameActivated
        };
        rightFrame.addInternalFrameListener(frameListener);
        leftFrame.addInternalFrameListener(frameListener);
    } // startPreview

    /** arranges both image canvas windows and initializes them */
    void prepareWindows()
    {
        // This method must run on the event thread; it captures the current window state before
        // changing anything, so restoreWindows can undo the changes.
        ThreadUtil.assertEdt();
        rightTitle = rightFrame.getImageName();
        rightImage = rightFrame.getImage();
        leftTitle = leftFrame.getImageName();
        leftImage = leftFrame.getImage();
        rightPosition = rightFrame.getZoom();
        leftPosition = leftFrame.getZoom();
        rightWasMaximized = rightFrame.isMaximum();
        leftWasMaximized = leftFrame.isMaximum();

        try
        {
            // The windows are un-maximized before their bounds are set; rightFrame also stays
            // non-maximizable until restoreWindows.
            rightFrame.setMaximum(false);
            rightFrame.setMaximizable(false);
            leftFrame.setMaximum(false);
        } // try
        catch (PropertyVetoException e)
        {
        } // catch

        rightBounds = rightFrame.getBounds();
        leftBounds = leftFrame.getBounds();
        int height = mainFrame.desktopPane.getHeight();
        int width = mainFrame.desktopPane.getWidth();
        // The windows are tiled over the desktop: for a 1200x800 desktop, rightFrame gets
        // (0,0,600,800) and leftFrame gets (600,0,600,800); an odd width leaves the last column
        // uncovered.
        rightFrame.setBounds(0, 0, width/2, height);
        leftFrame.setBounds(width/2, 0, width/2, height);

        // shared tool state for both windows
        syncState = new ToolManager();
        // A preference can make the shared manager start with the pan tool.
        if (MainFrame.getInstance().getGUIProperties().getBoolean(PreferenceDefaults.defaultToPanToolWhenStereoPreviewingKey))
            syncState.setTool(ToolManager.PAN_TOOL);
        // The windows' own tool managers are kept so stopPreview can reinstate them.
        rightState = rightFrame.getToolManager();
        leftState = leftFrame.getToolManager();
        rightFrame.setToolManager(syncState);
        leftFrame.setToolManager(syncState);
        // Routes the shared manager's events to this controller's handlers; only onFrameActivated
        // and onFrameDetached do any work.
        syncListener = new NullToolListener()
        {
            @Override
            public void onPressed(ToolEvent d1) {
                self.onFrameMoved(d1);}

            @Override
            public void onDragged2D(ToolEvent d1) {
                self.onFrameResized(d1);}

            @Override
            public void onReleased(ToolEvent d1) {
                self.getFrameIndex(d1);}

            @Override
            public void onPropertiesChanged(ToolEvent d1) {
                self.onFrameDocked(d1);}

            @Override
            public void onMoved1D(ToolEvent d1) {
                self.onFrameActivated(d1);}

            @Override
            public int getCursorFlags(ToolEvent d1)
            {
                return self.onFrameDetached(d1);
            }
        };
        syncState.addListener(syncListener, false);

        // synchronize zoom and position with the frame that is already visible
        if (leftFrame.isVisible())
        {
            rightFrame.setZoom(leftFrame.getZoom());
            if (leftFrame.isScaleFit())
            {
                rightFrame.fitToWindow();
            }
            rightFrame.setViewPosition(leftFrame.getViewPosition());
        }
        else
        {
            leftFrame.setZoom(rightFrame.getZoom());
            if (rightFrame.isScaleFit())
            {
                leftFrame.fitToWindow();
            }
            leftFrame.setViewPosition(rightFrame.getViewPosition());
        }

        leftFrame.setVisible(true);
        rightFrame.setVisible(true);
    } // prepareWindows

    /** restores both image canvas windows and reinstates their previous appearance */
    void restoreWindows()
    {
        // Must run on the event thread; it puts back bounds, maximizable and maximized state from
        // the values prepareWindows saved.
        ThreadUtil.assertEdt();
        try
        {
            rightFrame.setBounds(rightBounds);
            rightFrame.setMaximizable(true);
            rightFrame.setMaximum(rightWasMaximized);
            // leftFrame's current maximized state is written to preferences before its saved state
            // is put back.
            mainFrame.getGUIProperties().setBoolean(PreferenceDefaults.retouchingWindowMaximizedKey, leftFrame.isMaximum());
            leftFrame.setMaximum(leftWasMaximized);
            leftFrame.setBounds(leftBounds);
        } // try
        catch (PropertyVetoException e)
        {
        } // catch
        rightFrame.setZoom(rightPosition);
        leftFrame.setZoom(leftPosition);
        if (mainFrame.getStacker() == engineProject) // only if still on the original project
        {
            rightFrame.setImage(rightTitle, rightImage);
            leftFrame.setImage(leftTitle, leftImage);
        } // re-display
    } // restoreWindows

    /** stops the preview session and restores windows */
    void stopPreview(boolean discardProject)
    {
        // Guarded by disposed, so later calls return at once.
        ThreadUtil.assertEdt();
        if (disposed)
        {
            // already stopped
            return;
        }
        // Listeners come off both frames before the tool managers are swapped back.
        rightFrame.removeViewportListener(this);
        leftFrame.removeViewportListener(this);
        rightFrame.removeInternalFrameListener(frameListener);
        leftFrame.removeInternalFrameListener(frameListener);
        syncState.removeListener(syncListener);
        rightFrame.setToolManager(rightState); // revert to previous state, keeping the current tool
        // The tool chosen during the preview carries over to rightFrame's manager; leftFrame's
        // manager keeps its own tool.
        rightState.setTool(syncState.getTool());
        leftFrame.setToolManager(leftState);
        // Discarding skips restoring the windows and only clears the project reference.
        if (discardProject)
        {
            engineProject = null;
        }

        else
        {
            restoreWindows();
            // The saved images are dropped once restored.
            rightImage = leftImage = null;
            // Both previewed entries are reselected when the output list is enabled.
            if (mainFrame.outputList.isEnabled())
            {
                mainFrame.outputList.clearSelection();
                int indices[] = new int[]{leftIndex, rightIndex};
                mainFrame.outputList.setSelectedIndices(indices);
            }

            // remember the index separation the user has been using; an existing pair has none
            if (rightIndex != leftIndex)
            {
                // With leftIndex 3 and rightIndex 5 this stores 2; after a swap (5 and 3) it
                // stores -2.
                mainFrame.getGUIProperties().setInt(PreferenceDefaults.stereoLeftRightIndexSeparationKey,
                        (rightIndex - leftIndex));
            }
        }
        // After stopping, the controller is marked disposed, Canvas.clearPool is called and
        // garbage collection is requested.
        disposed = true;
        Canvas.clearPool();
        System.gc();
    } // stopPreview

    /** stops the preview session and restores windows, but asynchronously */
    public void stopPreviewAsync(final boolean discard)
    {
        // Hands the stop to the event thread, because stopPreview asserts that it runs there; this
        // lets any thread call it.
        ThreadUtil.runOnEventThread(
                new Runnable()
                {
                    @Override public void run()
                    {
                        stopPreview(discard);
                    } // run
                }
        );
    } // stopPreviewAsync

    public void onReset()
    {
        // nothing to do
    }

    /**
     * Serializes background reloads, so two restackSelected runs never load at the same time.
     */
    Object lock = new Object();
    long lastUpdate;

    /** loads the selected output image in the background and shows it in the selected frame */
    void restackSelected()
    {
        // Does nothing once the preview has stopped.
        if (disposed)
        {
            return;
        }
        Runnable runner = new Runnable()
        {
            @Override public void run()
            {
                synchronized (lock)
                {
                    Canvas.clearPool();
                    OpenedImageFile f = null;
                    try
                    {
                        String name = ((ProjectItem) mainFrame.outputList.getSelectedValue()).getProject().getFileName();
                        f = OpenedImageFile.open(mainFrame.getStacker(), name);
                        final Canvas restackedImage = f.getFloatImage();
                        // The file is disposed and set to null right after reading, so the finally
                        // block does not dispose it a second time.
                        f.dispose();
                        f = null;
                        showStackedImage(name, restackedImage);
                    }
                    finally
                    {
                        if (f != null)
                        {
                            f.dispose();
                        }
                        // endBusy balances the startBusy call that is made before the thread
                        // starts, whether or not loading succeeds.
                        mainFrame.endBusy();
                    }
                }
            } // run
        };
        // The busy state is entered first, then loading runs on a low-priority background thread.
        mainFrame.startBusy(false, true);
        new LowPriorityThread(runner).start();
    } // restackSelected

    /** shows the given stacked image in the appropriate view */
    private void showStackedImage(final String name, Canvas restackedImage)
    {
        // Conversion to a BufferedImage happens on the calling thread; only the window update goes
        // to the event thread.
        final BufferedImage image = restackedImage.toBufferedImage(0, 0, true);
        ThreadUtil.runOnEventThread(
                new Runnable()
                {
                    @Override public void run()
                    {
                        int newIndex = mainFrame.outputList.getSelectedIndex();
                        // The selected frame gets the new image, and the index for its side is
                        // updated by the crossed pairing: rightFrame updates leftIndex.
                        if (rightFrame.isSelected())
                        {
                            rightFrame.clearImage();
                            rightFrame.setImage(name, image);
                            leftIndex = newIndex;
                        } // if
                        else
                        {
                            leftFrame.clearImage();
                            leftFrame.setImage(name, image);
                            rightIndex = newIndex;
                        } // else we support switching the previewed image on either side
                    } // run
                } // anonymous class
        );
    } // showStackedImage

    /** swaps the left and right frames */
    void swapFrames()
    {
        // The indices and the displayed images are swapped together, so the crossed pairing still
        // holds afterwards.
        int tempIndex = leftIndex;
        leftIndex = rightIndex;
        rightIndex = tempIndex;
        BufferedImage tempImage = rightFrame.getImage();
        String tempTitle = rightFrame.getImageName();
        BufferedImage leftImg = leftFrame.getImage();
        String leftTitle = leftFrame.getImageName();
        rightFrame.setImage(leftTitle, leftImg);
        leftFrame.setImage(tempTitle, tempImage);
        try
        {
            // Selection moves to the other frame, so the image that was selected stays selected.
            if (leftFrame.isSelected())
            {
                rightFrame.setSelected(true);
            } // if
            else
            {
                leftFrame.setSelected(true);
            } // else
        } // try
        catch (PropertyVetoException e)
        {
        } // catch
    } // swapFrames

    // tool event handlers

    void onFrameMoved(ToolEvent d1)
    {
    } // onFrameMoved

    void onFrameResized(ToolEvent d1)
    {
    } // onFrameResized

    void onFrameDocked(ToolEvent d1)
    {
    } // onFrameDocked

    /**
     * Mirrors zoom and scroll from the source frame into its sibling. scrollOwner marks the frame
     * driving the sync: if updating the target calls back in here, the target is the nested
     * source, the original source is the owner, and the copy is skipped. Only the outermost call
     * clears scrollOwner.
     */
    @Override public void viewportChanged(ScrolledImageFrame source, JViewport viewport, double percent)
    {
        ThreadUtil.assertEdt();
        boolean clearScrollOwnerOnExit = false;
        if (scrollOwner == null) // to prevent both canvases from driving the sync process
        {
            scrollOwner = source;
            clearScrollOwnerOnExit = true;
        }
        ScrolledImageFrame target = leftFrame; // if the source is left, then target is right and vice versa
        if (source == leftFrame)
        {
            target = rightFrame;
        }
        if (target != scrollOwner) // the usual case for sync'ing siblings
        {
            // The target's zoom is set before its view position, using the source viewport's
            // top-left corner.
            Point scrollPos = viewport.getViewRect().getLocation();
            target.setZoom(percent);
            target.setViewPosition(scrollPos);
        }
        if (clearScrollOwnerOnExit)
        {
            scrollOwner = null;
        }
    } // viewportChanged

    void getFrameIndex(ToolEvent d1){}

    void onFrameActivated(ToolEvent d1)
    {
        ThreadUtil.assertEdt();
        // Only depth-selector tool events are passed on to the main frame.
        if (d1.getSubtype() == ToolManager.DEPTH_SELECTOR_TOOL)
        {
            // depth selector events are handled by the main frame
            mainFrame.onItemEventMoveSelection(d1);
        }
    } // onFrameActivated

    /**
     * Its result is the cursor flags for the shared tool listener: 0 unless the event comes from
     * the depth selector, in which case the main frame's navigation state is returned.
     */
    int onFrameDetached(ToolEvent d1)
    {
        ThreadUtil.assertEdt();
        int result = 0;
        if (d1.getSubtype() == ToolManager.DEPTH_SELECTOR_TOOL)
        {
            result = mainFrame.getNavigationState(d1);
        }
        return result;
    } // onFrameDetached
} // class StereoPreviewController
