package com.quarebex.stacker.gui;

import com.quarebex.stacker.engine.AppContext;
import com.quarebex.stacker.engine.PreviewImageCache;
import com.quarebex.stacker.engine.ResultEntry;
import com.quarebex.stacker.engine.StackSpec;
import com.quarebex.stacker.events.StackerListener;
import com.quarebex.util.ApplicationProperties;
import com.quarebex.util.BackgroundThread;
import com.quarebex.util.EventDispatch;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JComponent;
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
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * The main window for the GUI program.
 * <p>
 * The window holds an input list and an output list, each with a preview
 * view, and drives the alignment, retouching and stacking operations.
 */
public class MainFrame extends JFrame
                          implements StackerListener
{
    //
    //  Constants
    //

    /**
     * Stacking mode constants.
     */
    public static int STACK_MODE_ONE = 1;
    public static int STACK_MODE_TWO = 2;
    public static int STACK_MODE_THREE = 3;

    //
    //  Member stuff
    //
    
    MainFrame frame = this;
    static MainFrame instance = null;
    
    JSplitPane splitPane;

    DefaultListModel listModel;
    JList imageList;

    JLabel statusLabel;

    DefaultListModel listModel2;
    JList outputList;

    JMenuBar menuBar;
    JToolBar toolBar;

    JMenu fileMenu;
    JMenuItem loadImagesItem;
    JMenuItem loadFolderItem;
    JMenuItem preferencesItem;
    JMenuItem saveOutputImagesItem;
    JMenuItem saveAllProcessedImagesItem;
    JMenuItem exitItem;
    JMenu stackMenu;
    JMenuItem stackPMaxItem;
    JMenuItem alignStackDMapItem;
    JMenuItem stackBothItem;
    JMenuItem stackContrastWeightedItem;
    JMenuItem alignAllFramesItem;
    JMenuItem newImagePMaxItem;
    JMenuItem stackSelectedPMaxItem;
    JMenuItem stackSelectedDMapItem;

    LoadImagesAction loadImagesAction;
    LoadFolderAction loadFolderAction;
    PreferencesAction preferencesAction;
    SaveOutputImagesAction saveOutputImagesAction;
    SaveAllProcessedImagesAction saveAllProcessedImagesAction;
    ExitAction exitAction;
    StacksAction stacksAction;
    AboutAction aboutAction;
    HelpAction helpAction;
    RetouchAction retouchAction;
    public StackPMaxAction stackPMaxAction;
    public AlignStackDMapAction alignStackDMapAction;
    public StackBothAction stackBothAction;
    StackContrastWeightedAction stackContrastWeightedAction;
    public AlignAllFramesAction alignAllFramesAction;
    public NewImagePMaxAction newImagePMaxAction;
    public StackSelectedPMaxAction stackSelectedPMaxAction;
    public StackSelectedDMapAction stackSelectedDMapAction;

    ProgressPanel progressPanel;
    JProgressBar progressBar;

    StackTask detailPanel;
    
    MemoryAdvisor memoryAdvisor;

    /**
     * Source path of the image to select when the input list is rebuilt;
     * when null, the first image is selected.
     */
    String activeImageName;
    int runPhase;
    String[] commandLineArgs;

    AppContext engine = null;
    
    /**
     * When set, the pair alignment loop skips further pairs.
     */
    boolean batchAborted = false;
    
    /**
     * Set while a busy period is under way.
     */
    boolean busy = false;
    
    boolean hideOnDone = true;

    /**
     * Outermost busy nesting level.
     */
    int busyDepth = 0;
    
    /**
     * Run once on the event thread when the busy period ends, then cleared.
     */
    Runnable onFinish = null;

    boolean hasChanges = false;
    RetouchSession retouchSession;
    AlignSession alignment;

    ApplicationProperties guiProperties;

    OutputView mainwindow = null;
    OutputView outputView = null;
    
    static LicenseManager licenseManager;

    Vector<Component> busyComponents = new Vector<Component>();

    /**
     * The component that had keyboard focus when the glass pane was shown;
     * focus goes back to it when the glass pane is removed.
     */
    Component defaultComponent = null;
    
    /**
     * Start and end times of the last busy period
     */
    long busyStart, lastBusyEnd;
    
    static PrintStream debugStream = null;

    /**
     * Shows or hides the glass pane, which blocks user input on the window
     */
    private void setGlassPaneActive(boolean active)
    {
        //  If the pane is to be activated
        if (active)
        {
            //  If the glass pane IS NOT visible
            if (!frame.getGlassPane().isVisible())
            {
                //  Capture the previously-focused component as the default
                Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                // The glass pane changes only when its visibility changes, so repeated calls
                // neither re-capture focus nor re-notify the views. Only a JComponent focus owner
                // is remembered; otherwise the earlier default stays.
                if (focusOwner instanceof JComponent)
                    defaultComponent = (JComponent)focusOwner;
                
                //  Display the glass pane
                frame.getGlassPane().setVisible(true);

                //  Move focus to the glass pane
                boolean result = frame.getGlassPane().requestFocusInWindow();

                //  Debug output when the property is set
                if (null != getGUIProperties().getProperty(PreferenceDefaults.retouchingManagerFocusPollMillis))
                {
                    // The debug output depends only on whether the property is present, not on its
                    // value.
                    System.out.println("Glasspane activated and focus requested returns " + result
                                        + " and focus owner = " + defaultComponent);
                }

                //  Inform both views of the change
                if (null != mainwindow)
                    mainwindow.setBlocked(true);
                
                if (null != outputView)
                    outputView.setBlocked(true);
            }
        }
        else    //  If the pane is to be suppressed
        {
            //  If it's currently visible
            if (frame.getGlassPane().isVisible())
            {
                //  Remove it and resume normal operation
                frame.getGlassPane().setVisible(false);

                //  If we have a first default component
                if (null != defaultComponent)
                {
                    //  Set focus on it and clear the handle
                    defaultComponent.requestFocusInWindow();

                    if (null != getGUIProperties().getProperty(PreferenceDefaults.retouchingManagerFocusPollMillis))
                        System.out.println("Glasspane focus restored to " + defaultComponent);

                    // Cleared so a later deactivation does not return focus to a stale component.
                    defaultComponent = null;
                }

                //  Inform both views of the change
                if (null != mainwindow)
                    mainwindow.setBlocked(false);
                
                if (null != outputView)
                    outputView.setBlocked(false);
            }
        }
    }
    
    /**
     * Returns true iff the glass pane is visible
     */
    private boolean isGlassPaneVisible()
    {
        return getGlassPane().isVisible();
    }
   
    /**
     * Gives focus to the component, or, while the glass pane is up, lets it
     * receive focus once the glass pane is removed.
     * @param comp The component to focus
     */
    public void requestFocusWhenAvailable( Component comp )
    {
        //  While the glass pane is up, defer the focus
        if (this.isGlassPaneVisible())
        {
            // While input is blocked, this replaces the remembered component, so it gets focus
            // when the glass pane is removed.
            defaultComponent = comp;
        }
        else
        {
            //  If it hasn't claimed the applicable focus, add it
            Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            if (focusOwner != comp)
            {
                comp.requestFocusInWindow();
            }
        }
    }
    
    /**
     * Rebuilds both file lists from the engine state.
     */
    void refreshFileLists()
    {
        EventDispatch.dispatch(new Runnable() {
            public void run() {
                boolean tryClearingPreviewImage = true;
                boolean tryClearingSecondPreviewImage = true;

                //  Without an engine, show the drop hint and clear the output list
                if (engine == null)
                {
                    listModel.clear();
                    showEmptyInputHint();

                    listModel2.clear();
                }
                else    //  If the engine is functioning
                {
                    // An engine with no caches shows a placeholder row, and its output list is
                    // emptied.
                    if (engine.getCaches().isEmpty())
                    {
                        listModel.clear();
                        listModel.addElement("<No files>");

                        listModel2.clear();
                    }
                    else    //  If it is not empty, show all the files as an input list
                    {
                        refreshEngineLists();
                        
                        //  The input preview is handled by refreshEngineLists
                        tryClearingPreviewImage = false;
                        tryClearingSecondPreviewImage = true;
                    }
                }

                //  Clear the preview views
                if (tryClearingPreviewImage) clearPreviewImage();
                // The output preview is cleared on every path, including after the lists are
                // refilled.
                if (tryClearingSecondPreviewImage) clearSecondPreviewImage();
            }
        });
    }
  
    void showEmptyInputHint() {
        listModel.addElement("<html><i>(Drop files or folders here to begin)</i></html>");
    }

    void clearPreviewImage() {
        if (null != mainwindow)
            mainwindow.showImage("<none>", new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB));
    }
    
    void clearSecondPreviewImage() {
        if (null != outputView)
            outputView.showImage("<none>", new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB));
    }

    /**
     * Refills the input and output lists from the engine.
     */
    public void refreshEngineLists()
    {
        EventDispatch.dispatch(new Runnable() {
            public void run() {
                // Select the first image if the current image name is set to null
                boolean selectFirst = ((activeImageName == null) ? true : false);

                Vector caches = engine.getCaches();
                listModel.clear();

                Iterator iter = caches.iterator();
                while (iter.hasNext()) {
                    PreviewImageCache mid = (PreviewImageCache)iter.next();
                    ImageListItem item = new ImageListItem(mid);
                    listModel.addElement(item);

                    //  Attempt to set the selection to the active item, if present
                    if (selectFirst || mid.getSourcePath().equals(activeImageName))
                    {
                        // Every item whose source path matches is selected. With a null name,
                        // selectFirst turns false after the first item, so only that item is
                        // selected. A selection failure is printed and the list keeps filling.
                        try
                        {
                            imageList.setSelectedValue(item, true);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        selectFirst = false;
                    }
                }
                // When nothing matched, the stale input preview is cleared.
                if (imageList.getSelectedIndices().length == 0) {
                    clearPreviewImage();
                }

                Vector results = engine.getResults();
                listModel2.clear();
                iter = results.iterator();
                while (iter.hasNext()) {
                    ResultEntry entry = (ResultEntry)iter.next();
                    StackListItem item = new StackListItem(entry);
                    listModel2.addElement(item);
                }
                refreshAll();
            }
        });
    }

    /**
     * Selects the newest result on the event thread, then saves the output image.
     */
    public void refreshAfterRun() {
        EventDispatch.dispatch(new Runnable() {
            public void run() {
                // Results are appended, so the newest one is the last row.
                outputList.setSelectedIndex(listModel2.getSize()-1);  // select the newest resulting stack
                refreshMenus();
                outputView.toFront();
            }
        });
        // The save runs on the caller's thread, after the selection is handed to the event thread.
        saveOutputImage();
    }

    public void showResultsAndSelectLast() {
        refreshMenus();
    }

    public void showImageOpenError(String filename, Exception e) {
        JOptionPane.showMessageDialog(getDialogParent(),
            "Cannot open image file " + filename + "\n" +
            "Problem: " + e.getMessage() + "\n" +
            "Complete details written to console log.",
            "Cannot open image file", JOptionPane.ERROR_MESSAGE);
        e.printStackTrace(System.out);  // Need more detail for debugging
    }

    public boolean confirmImageSizeMismatch(final String filename) 
    {
        // true means cancel the whole operation and false means skip this image; closing the
        // dialog counts as cancel.
        final AtomicBoolean response = new AtomicBoolean(false);
        EventDispatch.dispatch(new Runnable()
        {
            public void run()
            {
                Object[] options = {"Skip this one image", "Cancel the whole operation"};
                int n = JOptionPane.showOptionDialog(getDialogParent(),
                    "Image " + filename + " is a different size " + "from the first image.  It cannot be processed." ,
                    "Mismatching Image Size",
                    JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE,
                    (Icon)null,     //don't use a custom Icon
                    options,        //the titles of buttons
                    options[1]);    //default button title
                if (n == JOptionPane.YES_OPTION) { // "Skip this one image"
                    response.set(false);
                } else { // "Cancel the whole operation" or dialog closed
                    response.set(true);
                }
            }
        });
        return response.get();
    }

    public AppContext getStackEngine() {
        return engine;
    }

    public void endBusy() {
        // Work ends only when the depth returns to zero. An extra endBusy leaves the depth
        // negative, after which the next beginBusy does not reset the progress state.
        --busyDepth;
        if (busyDepth == 0) {
            lastBusyEnd = System.currentTimeMillis();
            
            busy = false;
            hideOnDone = true;
            // The cursor is restored before onFinish runs on the event thread; onFinish is cleared
            // so it runs only once per busy period.
            EventDispatch.dispatch(new Runnable() {
                public void run() {
                    setBusyCursor(false);

                    /** Run any external code
                     */
                    if (onFinish!=null) {
                        onFinish.run();
                        onFinish = null;
                    }
                }
            });
            refreshAll();
            //  Beep if the operation took more than ten seconds
            if (lastBusyEnd - busyStart > 10000L)
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        Toolkit.getDefaultToolkit().beep();
                    }
                });
        }
    }

    volatile boolean busyVolatile = false;
    int savedWindowState;

    /**
     * Only the outermost call resets the progress bar, start time and hide flag; nested calls only
     * deepen the count. Each call must be matched by one endBusy.
     */
    public void beginBusy(boolean hideDialogOnDone, boolean indeterminate) {
        if (busyDepth == 0) {
            busyVolatile = true;

            hideOnDone = hideDialogOnDone;
            progressBar.setValue(0);
            progressBar.setIndeterminate(indeterminate);  // means unknown progress rather than 0%...100%.
            busyStart = System.currentTimeMillis();
            busy = true;
            refreshAll();
        }

        //  Increment the busy depth regardless
        ++busyDepth;
    }

    void setEnginePaused(boolean paused) {
        if (paused) {
            engine.setPaused(true);
            hasChanges = true;
        } else {
            hasChanges = false;
        }
    }

    /**
     * Runs the alignment session in a background thread.
     */
    public void startAlignment() {
        // An existing alignment session is reused rather than replaced.
        if (alignment == null) 
            alignment = new AlignSession(this);

        Runnable exec = new Runnable() {
            public void run() {
                try {
                    //  Dismiss any selection
                    clearSelections();

                    alignment.execute();

                    EventDispatch.dispatch(new Runnable() 
                    {
                        public void run() 
                        {
                            // deselect output stacks
                            outputList.clearSelection();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();  // keeps previous GUI
                }

                // The window state is recorded even when the session failed, and finishAlignment
                // restores it.
                savedWindowState = getWindowState();
                if (guiProperties.getBoolean(PreferenceDefaults.autoMaximizeOnStereoPreview))
                {
                    setWindowState(Frame.MAXIMIZED_BOTH);
                }
                endBusy();
            }
        };
        // Busy is raised before the thread starts, so the depth is already counted when the
        // background endBusy runs.
        beginBusy(false, true);  // displays the "Wait" cursor, and so on
        new BackgroundThread(exec).start();
    }
    
    /**
     * Asks the running alignment session to cancel.
     */
    public void cancelAlignment() {
        if (null != alignment)
            alignment.cancel();
    }

    void setWindowState(final int state) {
        EventDispatch.dispatch(new Runnable() {
            public void run() { 
                setExtendedState(state);
            }
        });
    }
    
    /**
     * Returns NORMAL unless the event-thread runnable has stored the real state.
     */
    int getWindowState() {
        /* The state is read on the event dispatch thread
         */
        final java.util.concurrent.atomic.AtomicInteger state = new java.util.concurrent.atomic.AtomicInteger(Frame.NORMAL);
        EventDispatch.dispatch(new Runnable() {
            public void run() { 
                state.set(getExtendedState());
            }
        });
        return state.get();
    }

    /** Ends the alignment session in a background thread and restores the window state.
     */
    public void finishAlignment() {
        Runnable exec = new Runnable() {
            public void run() {
                //  Deselect all the selected items
                clearSelections();
                
                setWindowState(savedWindowState);

                // give the repaint threads time to catch up...
                try {
                    // Half a second passes after the state change is dispatched; an interruption
                    // only shortens the wait.
                    Thread.sleep(500);
                } catch (Exception e) {
                    // do nothing
                }

                try {
                    alignment.finish();
                    // The session is cleared only when finish succeeds; on an exception isAligning
                    // stays true.
                    alignment = null;
                    refreshMenus();
                } catch (Exception e) {
                    e.printStackTrace();  // just use the previous GUI
                }
                endBusy();
            }
        };
        beginBusy(false, true);  // displays the "Wait" cursor, and so on
        new BackgroundThread(exec).start();
    }

    public void startStacking() 
    {
        Runnable exec = new Runnable() 
        {
            public void run() 
            {
                runStackOperations();
                endBusy();
            }
        };
        // true hides the progress dialog when stacking finishes.
        beginBusy(true, true);  // displays the "Wait" cursor, and so on
        new BackgroundThread(exec).start();
    }

    /**
     * Aligns each selected output item with the selected item that lies the
     * left/right separation further on.  With exactly two items selected, the
     * separation is taken from their distance, keeping the preference's sign.
     */
    void runStackOperations() 
    {
        int[] indices = outputList.getSelectedIndices();
        int lrSep_indexes = guiProperties.getInt(PreferenceDefaults.stereoLeftRightIndexSeparation);
        // With exactly two selected, their distance replaces the preference's magnitude. For
        // example, indices {2, 5} with a preference of -1 give -3, so 5 is paired with 2. A
        // preference of 0 gives 0.
        if (indices.length == 2)
        {
            //Set the lr_sep_indexes value from the selection if only two images are highlighted
            lrSep_indexes = (indices[1] - indices[0]) * (int)Math.signum(lrSep_indexes);
        }

        int outputCount = 0;
        for (int index = 0; index < indices.length; ++index)
        {
            int leftIndex = indices[index];
            // rightIndex may fall outside the list; a pair is aligned only when both ends are
            // selected.
            int rightIndex = indices[index] + lrSep_indexes;
            
            for (int other = 0; other < indices.length; ++other)
            {
                // The abort flag is checked before each pair, so a pair already running completes
                // and no further pair starts.
                if (indices[other] == rightIndex && !batchAborted)
                {
                    try 
                    {
                        // outputCount advances only after a pair succeeds, so a failed pair does
                        // not use up a number.
                        engine.alignPair(leftIndex, rightIndex, true, outputCount);
                        ++outputCount;
                    } 
                    catch (Exception e) 
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    
    /**
     * Starts the retouching session in a background thread.
     */
    public void startRetouching() {
        
        if (retouchSession == null)
        {
            retouchSession = new RetouchSession(this);
        }
        Runnable exec = new Runnable() {
            public void run() {
                clearSelections();
                try {
                    // Grab the license checker status once
                    boolean isUnlocked = licenseManager.isFeatureUnlocked(AppConstants.FEATURE_KEY);
                    
                    //  Apply the gamma if it is selected and not neutral
                    boolean isGammaSelected = guiProperties.getBoolean(PreferenceDefaults.retouchingGammaSelected);
                    float gammaValue = guiProperties.getFloat(PreferenceDefaults.retouchingGammaValue);
                    // A gamma of exactly 1.0 counts as neutral and is not applied. Gamma is
                    // applied only when the licensed feature is unlocked.
                    if (isUnlocked && isGammaSelected && (gammaValue != 1.0f))
                    {
                        retouchSession.setGamma(gammaValue);
                    }

                    retouchSession.start();
                    retouchSession.begin();
                    EventDispatch.dispatch(new Runnable() {
                        public void run() {
                            // deselect output stacks
                            outputList.clearSelection();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();  // keeps previous GUI
                }
                endBusy();
            }
        };
        beginBusy(false, true);  // displays the "Wait" cursor, and so on
        new BackgroundThread(exec).start();
    }

    public void undoRetouching() {
        if (retouchSession != null && retouchSession.canUndo()) {
            retouchSession.undo();
        }
    }

    public void redoRetouching() {
        if (retouchSession != null && retouchSession.canRedo()) {
            retouchSession.redo();
        }
    }

    public void setRetouchGamma(float gamma) {
        if (retouchSession != null) {
            retouchSession.setGamma(gamma);
        }
    }

    public void setRetouchContrast(float contrast) {
        if (retouchSession != null) {
            retouchSession.setContrast(contrast);
        }
    }

    /**
     * Commits the retouching session in a background thread.
     */
    public void finishRetouching() {
        Runnable exec = new Runnable() {
            public void run() {
                try {
                    //  Deselect any selections
                    clearSelections();
                    retouchSession.commit();
                    // The session is dropped only after commit succeeds; on failure retouching
                    // stays open.
                    retouchSession = null;
                } catch (Exception e) {
                    e.printStackTrace();  // just use existing GUI
                }
                endBusy();
            }
        };
        beginBusy(false, true);  // displays the "Wait" cursor, and so on
        new BackgroundThread(exec).start();
    }

    /**
     * Asks for confirmation, then discards the retouching.
     */    
    public void confirmCancelRetouching() {
        Object[] options = {"Yes, discard any retouching", "No, resume retouching "};
        int reply = JOptionPane.showOptionDialog(this.getDialogParent(),
            "Do you really want to cancel retouching?",
            "Cancel retouching?",
            JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
            (Icon)null,  // custom Icon
            options,  // titles of buttons
            options[1]);  // default choice, N

        // Any reply other than Yes, including closing the dialog, leaves retouching running.
        if (reply != JOptionPane.YES_OPTION)
            return;
        else
            cancelRetouching (false);
    }
    
    /**
     * Discards the retouching session, in a background thread or, when
     * requested, in the current thread.
     */
    void cancelRetouching(boolean runInCurrentThread)
    {
        Runnable runnable = new Runnable()
        {
            public void run() 
            {
                try {
                    //  Deselect any selected items
                    clearSelections();

                    retouchSession.cancel();

                    // The session is dropped only when cancel succeeds, and then the menus are
                    // refreshed.
                    retouchSession = null;

                    refreshMenus();
                }
                catch (Exception e) {
                    e.printStackTrace();  // just use existing GUI
                }
                endBusy();
            }
        };

        beginBusy(false, true);  // displays the "Wait" cursor, and so on
        // With runInCurrentThread the work runs synchronously on the caller's thread; busy is
        // raised first either way, and endBusy is called inside the runnable.
        if (!runInCurrentThread)
        {
            new BackgroundThread(runnable).start();
        }
        else
        {
            runnable.run();
        }
    }

    void enableMultiSelection() 
    {
        EventDispatch.dispatch(new Runnable() 
        {
            public void run() 
            {
                imageList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
                outputList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            }
        });
    }

    void disableMultiSelection() 
    {
        EventDispatch.dispatch(new Runnable() 
        {
            public void run() 
            {
                imageList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                outputList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            }
        });
    }
    
    /** Returns true while retouching or aligning.
     */
    private boolean isBusyWithTask() {
        return isRetouching() || isAligning();
    }
    
    /**
     * Returns 'true' if a retouching session is open
     */
    public boolean isRetouching() {
        return (retouchSession != null);
    }
    
    /**
     * Returns 'true' if we are currently aligning
     */
    private boolean isAligning() {
        return (alignment != null);
    }
    
    /** 
     * Resets the engine in a background thread.
     */
    public void runEngineCleanup() 
    {
        Runnable exec = new Runnable() {
            public void run() 
            {
                try {
                    engine.resetEngine();
                } catch (Exception e) {
                    e.printStackTrace();  // just use existing GUI
                }
                endBusy();
            }
        };
        // A determinate progress bar is used here, unlike the other operations, and the dialog
        // hides when done.
        beginBusy(true, false);  // displays the "Wait" cursor, and so on
        new BackgroundThread(exec).start();
    }

    /**
     * Checks that the available memory suffices for images of the given size,
     * offering to increase the allocation or to pre-size the images.
     * Returns false if the user cancels; otherwise stores the chosen working
     * scale and returns true.
     */
    public boolean checkMemoryForImages(Dimension initialSize) 
    {
        System.out.println ("Original Image Size = " + initialSize);
        
        // Check the heap to show memory available in the JVM
        Runtime.getRuntime().gc();
        long heapSize = Runtime.getRuntime().maxMemory();
        System.out.println ("Current maxMemory() = " + heapSize);
        
        // Whole megabytes of the heap limit, e.g. 1,073,741,824 bytes gives 1024.
        int maxMB = (int)(heapSize / 1048576L);
        float scale = 1.0f;
        // The working scale starts from the user pre-size setting when it is selected, otherwise
        // 1.0.
        if (getGUIProperties().getBoolean(PreferenceDefaults.presizeUserSettingSelected))
        {
            scale = getGUIProperties().getFloat(PreferenceDefaults.presizeUserSettingScale);
        }
        
        // Pixel counts and fixed memory reservations for the estimate
        int totalPixels = (int)(1.0 * initialSize.getWidth() * initialSize.getHeight());
        
        int rgbReservationPerFrame = 3 * 1024*1024;
        // 18 bytes per full-size pixel are reserved up front; this is used only for the suggested
        // scale.
        int globalRgbReservation = 18 * totalPixels;
        
        // Working pixels use the scaled size, with one added to each side. For example, 4000 x
        // 3000 at 0.5 gives 2001 * 1501 = 3,003,501.
        int workingPixels = (int)((1.0 * initialSize.getWidth() * scale + 1) * 
                                  (1.0 * initialSize.getHeight() * scale + 1));
        // Megapixels are truncated to tenths. For example, 4288 x 2848 = 12,212,224, which is 122
        // hundred-thousands, giving 12.2.
        float mpx = (int)((long)initialSize.getWidth() * (long)initialSize.getHeight() / 100000L) / 10f;

        // Too little memory: offer more memory or pre-sizing
        if (72L * workingPixels + rgbReservationPerFrame > heapSize)
        {
            // The largest scale that fits is the heap left after the fixed reservations, at 54
            // bytes per full-size pixel, square-rooted because the scale shrinks both sides. For
            // 12,000,000 pixels and an 838,860,800-byte heap: (838,860,800 - 216,000,000 -
            // 3,145,728) / 54 / 12,000,000 = 0.956, and its square root is 0.978.
            double adviceScale = Math.sqrt((heapSize - globalRgbReservation - rgbReservationPerFrame) / 54.0 / totalPixels);
            // The options run in descending order, so the loop takes the first one not above the
            // computed scale, e.g. 0.978 becomes 0.8. The last entry is the computed scale itself,
            // so a value below 0.2 is kept as computed.
            double[] scaleOptions = { 0.8d, 0.75d,
                                      2/3d, 0.6d,
                                      0.5d, 0.4d,
                                      1/3d, 0.25d, 0.2d,
                                      adviceScale};
            //  Check to find the best option, searching downward
            for (double option : scaleOptions)
                if (option <= adviceScale)
                {
                    adviceScale = option;
                    break;
                }

            boolean ready = false;
            // The dialog repeats until the user picks pre-sizing, proceeding or cancelling. The
            // figures shown are the ones computed on entry, so they do not change after the memory
            // panel is used.
            while (!ready)
            {
                String info = "Focalix is currently running with " + maxMB + " megabytes of available memory. \n"
                    + "This is too small to reliably process images of size " + (int)(initialSize.getWidth()) + " x " + (int)(initialSize.getHeight()) + " pixels (" + mpx + " megapixels). \n \n"
                    + "The best approach is to increase your memory allocation at Options > Preferences > Memory Usage. \n"
                    + "The recommended allocation would be at least " + (int)(mpx*100.01) + " megabytes. \n"
                    + "\n"
                    + "Alternatively, you can pre-size your images to make them fit in available memory. \n"
                    + "The required pre-sizing would be to shrink them by a factor of " + adviceScale + ", to " + (int)(initialSize.getWidth() * adviceScale) + " x " + (int)(initialSize.getHeight() * adviceScale) + " pixels.\n\n"
                    + "In some cases pre-sizing can be done automatically by Focalix, as the images are being processed. \n"
                    + "\n"
                    + "How do you want to proceed?";

                Object[] options = {"Increase memory", "Pre-size as suggested", "Proceed without pre-sizing", "Cancel"};

                int iconSlot = JOptionPane.showOptionDialog(getDialogParent(),
                    info, "Images too large for available memory", 0, JOptionPane.WARNING_MESSAGE, (Icon)null, options, options[0]);

                if (iconSlot == 0)
                {
                    ready = false;

                    ensureHelper();
                    memoryAdvisor.showMemoryPanel();
                }
                else if (iconSlot == 1)
                {
                    scale = (float)adviceScale;
                    ready = true;
                }
                else if (iconSlot == 2)
                {
                    // Proceeding keeps the scale taken from the pre-size preference, which is not
                    // necessarily 1.0.
                    ready = true;
                }
                else if (iconSlot == 3 || iconSlot == -1)
                {
                    // Cancel or closing the dialog (-1) returns false without storing any scale.
                    ready = true;
                    return false;
                }
                else
                {
                    // Only replies 0 to 3 and -1 are expected from a four-option dialog.
                    throw new RuntimeException("Programming error, reply = " + iconSlot);
                }
            }
        }
        else if (heapSize < 90L * workingPixels) 
        {
            // The hint applies when the heap is under 90 bytes per working pixel. The suppression
            // preference silences only this hint, never the too-little-memory dialog above.
            if (getGUIProperties().getBoolean(PreferenceDefaults.suppressMemoryAllocationHints)) {
                System.out.println("Memory allocation hint was suppressed.");
            }
            else
            {
                String info = "Hint: The recommended amount of memory is at least 100 megabytes per megapixel. \n"
                        + " \n"
                        + "Currently Focalix is running with only " + maxMB + " megabytes available " +
                                "(of " + ComputerConfiguration.determineCurrentMemoryAllocation() + " requested). \n"
                        + " \n"
                        + "This is smaller than the amount recommended  for images of size " + (int)(initialSize.getWidth()) + " x " + (int)(initialSize.getHeight()) + " pixels (" + mpx + " megapixels). \n"
                        + " \n"
                        + "We recommend increasing your memory allocation if possible.  This is done at Options > Preferences > Memory Usage .\n"
                        + " \n"
                        + "Note that the amount of memory actually available may be different from the amount specified \n"
                        + "at Options > Preferences > Memory Usage . \n"
                        + " \n"
                        + "This is due to operating system variations beyond Focalix's control. \n"
                        + " \n"
                        + "If you encounter troublesome differences, simply adjust the Options > Preferences > Memory Usage specifications \n"
                        + "by experiment until this hint stops appearing. \n"
                        + " \n"
                        + "(To turn off this hint unconditionally, you can select \"Suppress memory allocation hints\" at Options > Preferences > Look & Feel .) \n"
                        + " \n";

                Object[] options = {"Increase memory", "Continue with current settings"};
                int iconSlot = JOptionPane.showOptionDialog(getDialogParent(),
                    info,  "Memory allocation smaller than recommended", 0, JOptionPane.INFORMATION_MESSAGE, (Icon)null, options, options[0]);

                if (iconSlot == 0)
                {
                    ensureHelper();
                    memoryAdvisor.showMemoryPanel();
                }
                else if (iconSlot == 1 || iconSlot == -1)
                {
                    //  Do nothing on a deliberate selection of Continue or the close gadget
                }
                else
                {
                    throw new RuntimeException("Programming error, reply = " + iconSlot);
                }
            }
        }
        
        //  Process chosen settings
        getGUIProperties().setFloat(PreferenceDefaults.presizeWorkingScale, scale);
        
        // Every path that returns true overwrites the stored working scale.
        return true;
    }

    /**
     * Asks for confirmation before a Stack All while several input files are selected.
     */
    boolean confirmStackAll() 
    {
        // Ask to confirm if more than one is selected
        boolean performStackAll = true;
        // The question is asked only when more than one input is selected; any reply but Yes,
        // including closing, cancels.
        if (imageList.getSelectedIndices().length > 1) 
        {
            Object[] options = {"Yes", "Cancel"};
            int icon = JOptionPane.showOptionDialog(getDialogParent(),
                "You currently have multiple input files selected.\nAre you sure you want to do a Stack All, and not a Stack Selected?",
                "Stack all with multiple selected?",
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                null,     //don't use a custom Icon
                options,  //the titles of buttons
                options[1]);    //default button title

            if (icon == JOptionPane.YES_OPTION)
            {
                //  Proceed with the Stack All
            }
            else
            {
                performStackAll = false;
            }
        }
        return performStackAll;
    }

    /**
     * Shows a progress task for the given StackSpec and waits for it.
     */
    public void runProgressTask(final StackSpec stackSpec) {
        EventDispatch.dispatch(new Runnable() {
            public void run() {
                detailPanel = new StackTask(frame, stackSpec);
                refreshAll();
            }
        });
        // prepare runs on the calling thread between the two event-thread steps, and the panel is
        // released afterwards.
        detailPanel.prepare();
        EventDispatch.dispatch(new Runnable() {
            public void run() {
                detailPanel.complete();
            }
        });
        detailPanel = null;
        refreshAll();
    }

    public void stackModeOne() {
        setStackingMode(STACK_MODE_ONE);
    }
    
    public void stackModeTwo() {
        setStackingMode(STACK_MODE_TWO);
    }
    
    public void stackModeThree() {
        setStackingMode(STACK_MODE_THREE);
    }

    static JDialog aboutDialog;
    JFrame parentFrame;
    JPanel panel;
    
    void applyStackMode(int mode) {
        try {

            // An unknown mode does nothing, and engine exceptions are printed rather than
            // rethrown.
            if (mode == STACK_MODE_ONE) {
                engine.stackModeOne();
            }
            else if (mode == STACK_MODE_TWO) {
                engine.stackModeTwo();
            }
            else if (mode == STACK_MODE_THREE) {
                engine.stackModeThree();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void runStackMode(int mode) {
        // Every cache is enabled before the mode is applied, so earlier exclusions do not carry
        // into this stack.
        for (PreviewImageCache mid : engine.getCaches()) {
            mid.setEnabled(true);
        }
        applyStackMode(mode);
    }
}
