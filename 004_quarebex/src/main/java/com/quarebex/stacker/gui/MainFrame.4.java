/*
 * Drives the main application window: it runs queued batch work on a background thread, lays out
 * the two image views, applies list selections to the open project and reads command-line
 * arguments at startup. runBatch walks the batch list from batchModel, opens or builds a project
 * for each source through openProject or createProject, and runs each task against the project
 * held in engine. Swing work is handed to the event thread through EventDispatch or
 * SwingUtilities, while the worker thread waits on engine calls. State shared across these paths
 * includes guiProperties, engine, the two list models and the static flags that processCommandLine
 * sets before any batch runs.
 */
package com.quarebex.stacker.gui;

import com.quarebex.util.ApplicationProperties;
import com.quarebex.util.EventDispatch;
import com.quarebex.stacker.gui.batch.BatchList;
import com.quarebex.stacker.gui.batch.BatchQueueManager;
import com.quarebex.stacker.gui.control.PanelController;
import com.quarebex.stacker.gui.files.FileChooserSupport;
import com.quarebex.stacker.gui.files.ImageFileFilter;
import com.quarebex.stacker.gui.files.ProjectFileFilter;
import com.quarebex.stacker.gui.files.ProjectFileSystemView;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;
import javax.swing.DefaultListModel;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 * Main frame of application.
 */


public class MainFrame
    extends    	JFrame
    implements  com.quarebex.stacker.events.StackerListener
{
    MainFrame frame = this;  // for referencing inside anon inner classes

    /**
     * Static slot for one MainFrame object; nothing shown here assigns it.
     */
    static MainFrame instance = null;

    /**
     * The virtual desktop on which the views are placed.
     */
    JDesktopPane desktopPane;

    /**
     * Split pane whose dividers are re-placed by setDividerLocations after a tiling call.
     */
    JSplitPane splitPane;

    /**
     * The list model object which backs the images list.
     */
    DefaultListModel listModel;

    /**
     * The list element which displays the input images.
     */
    JList imageList;

    JScrollPane listScrollPane;

    JPanel contentPanel;

    // The list model object which backs the list of created images.
    DefaultListModel listModel2;

    /**
     * The list element which displays the created images.
     */
    JList outputList;

    JPopupMenu outputImagePopupMenu;

    JInternalFrame internalFrame;

    JMenu editMenu;

    JMenu batchMenu;

    /**
     * Two PanelController references kept side by side; the code shown calls neither.
     */
    PanelController controller;

    PanelController bottomPane;

    JMenuItem renameItem;

    JMenuItem exitMenuItem2;

    JMenuItem alignItem3;

    JMenuItem aboutItem4;

    JMenuItem helpItem;

    JMenuItem clearMenuItem;

    JMenuItem exitItem2;

    JMenuItem exitMenuItem;

    /**
     * Action objects held by the frame; dragHandler supplies the image file filter that
     * listImageFiles and processCommandLine both use.
     */
    SaveProjectAsAction stackEngineCommands;
    AddFilesAction dragHandler;
    StereoPreviewStartAction dialogHost;
    BatchShowDialogAction batchShowDialogAction;

    JPanel mainPanel;

    PreferencesDialog memoryAdvisor;

    /**
     * Holds the batch list that runBatch walks, and shows the task the worker is on through
     * showCurrentTask.
     */
    BatchQueueManager batchModel;

    DialogHelper dialogHelper;

    /**
     * Progress dialog; when it exists, tileSideBySide re-places it with positionStackShotDialog
     * after moving the views.
     */
    JDialog progressDialog;

    /*
     * Command line arguments
     */
    String[] commandLineArgs;

    /**
     * The currently open project, or null.
     */
    com.quarebex.stacker.engine.AppContext engine = null;

    /*
     * true if a batch run was aborted.
     */
    boolean batchAborted = false;

    // command line options
    static boolean batchScriptGiven = false;
    /**
     * Set by -exitOnBatchScriptCompletion; runBatch then closes the project and calls
     * exitApplication instead of showing the completion dialog.
     */
    static boolean exitOnBatchCompletion = false;
    /**
     * Set by -leaveLastBatchProjectOpen; a new discard-coded project stays open unless
     * exitOnBatchCompletion is also set.
     */
    static boolean leaveLastProjectOpen = false;
    /**
     * Set by -showProgressWhenMinimized's sibling option -showProgressPercentage; only
     * processCommandLine writes it here.
     */
    static boolean percentProgress = false;
    /**
     * Set by -suppressSaveProperties or by setSuppressSaveProperties; both write this one static
     * flag.
     */
    static boolean suppressSaveProperties = false;
	/**
	 * Set when the -lrplugin argument is seen, even when the feature check fails and an exit is
	 * queued.
	 */
	static boolean launchedFromLightroom;

    /**
     * Text after "-sourcePath=" on the command line, or null when that option is absent.
     */
    static String sourcePath = null;
    /**
     * Current option set; runBatch replaces it per source folder and merges each task's options
     * into it.
     */
    ApplicationProperties guiProperties;

    /**
     * The two internal windows that tileSideBySide and tileStacked place; either may be null, and
     * then it is skipped.
     */
    OutputView firstWindow = null;
    OutputView outputView = null;

    // used for preview tiling
    int currentRow;

    int currentColumn;
    /**
     * Decides in runBatch whether a directory is a project (not traversable) or a folder of source
     * images.
     */
    ProjectFileSystemView projectFileSystemView = new ProjectFileSystemView();
    /**
     * Consulted by runBatch before any saving disposition and by processCommandLine for the
     * -lrplugin option.
     */
    static LicenseManager licenseManager;

    /**
     * Indicates whether a batch operation is running.
     */
    boolean batchRunning = false;

    /**
     * True when the current batch source was turned into a new project.
     */
    boolean pending;

    /**
     * Current path being managed in runBatch()
     */
    String currentPath;

    /**
     * Current batch item being managed in runBatch()
     */
    com.quarebex.stacker.gui.batch.Batch currentBatchItem;

    /**
     * Current batch task being managed in runBatch()
     */
    com.quarebex.stacker.gui.batch.TaskEntry currentBatchTask;

    /**
     * Static string "Done" kept on the class; no shown code reads it.
     */
    static String doneKey = "Done";

    String lastDirectory2 = null;

    long lastLayoutTime = 0;


    String currentOutputFile;
    String currentOutputTitle;

    boolean layoutDirty = false;
    long lastBusyEnd;


    /**
     * Declared volatile so a write made on one thread is seen by reads on others.
     */
    volatile boolean busyVolatile = false;

    int savedWindowState;

    
    /**
     * Perform batch processing on the specified range of entries.
     *
     * @param firstIndex  index of first batch entry to perform
     * @param lastIndex   index of last batch entry (inclusive)
     */
     public void runBatch(final int firstIndex, final int lastIndex)
    {
        // All batch work runs on this worker thread so the event thread stays free; Swing changes
        // inside it are posted back through EventDispatch or SwingUtilities.
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                String currentProjectName = "<none>";
                if (engine != null)
                {
                    try
                    {
                        File cp = engine.getProjectFile();
                        currentProjectName = cp.getCanonicalPath();
                    } catch (IOException iox)
                    {
                        iox.printStackTrace();
                    }
                }

                // Copy of the options as they stood before the run; each source folder starts from
                // a fresh clone of it, and it is put back at the end if no project remains open.
                ApplicationProperties savedProperties = guiProperties.clone();

                pending = false;
                batchRunning = true;
                BatchList batchList = batchModel.getBatchList();
                // The upper bound is clipped to the list size, so lastIndex past the end is safe;
                // firstIndex 2 and lastIndex 10 on a 5-entry list runs entries 2, 3 and 4.
                for (int batchIdx = firstIndex; batchIdx < Math.min(batchList.getBatchCount(), lastIndex + 1); batchIdx++)
                {
                    // batchAborted is checked before each batch entry and each source, so a failed
                    // source stops the whole run, not just its entry.
                    if (batchAborted)
                    {
                        break;
                    }
                    com.quarebex.stacker.gui.batch.Batch b = batchList.getBatch(batchIdx);
                    currentBatchItem = b;

                    // execute batch item: for each source do for each step
                    Vector sources = b.getSources();
                    Vector tasks = b.getTasks();
                    for (int i = 0; i < sources.size(); i++)
                    {
                        if (batchAborted)
                        {
                            break;
                        }

                        String path = (String)sources.elementAt(i);
                        currentPath = path;
                        // A NEW_PROJECT source with no open project opens nothing, and the tasks
                        // below run with engine still null.
                        if (currentPath.equals(BatchQueueManager.NEW_PROJECT) && engine == null)
                        {
                            // don't need to do anything yet
                        } else
                        {
                            // A NEW_PROJECT source with a project open, or a path equal to the one
                            // open at the start of the run, reuses the current project as it
                            // stands.
                            if (currentPath.equals(BatchQueueManager.NEW_PROJECT)
                                || (currentPath.equals(currentProjectName)))
                            {
                                // same project we are working with, don't do anything
                            } else
                            {// open or create a project
                                // The current project is saved on the event thread before another
                                // project is opened or created in its place.
                                EventDispatch.runOnEventThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        if (!saveProjectIfPresent())
                                        {
                                        }
                                    }
                                });
                                File file = null;
                                try
                                {
                                    file = FileChooserSupport.getInstance().createFileObject(currentPath);
                                } catch (Exception ex)
                                {
                                }
                                // A missing or unreadable path shows an error and sets
                                // batchAborted, which ends every loop level.
                                if (!file.exists() || !file.canRead())
                                {
                                    JOptionPane
                                        .showMessageDialog(
                                            getDialogParent(),
                                            "Directory or project does not exist or cannot be read: \n"
                                                + file.getPath() + "\n"
                                                + "Aborting batch run.",
                                            "Directory cannot be read", JOptionPane.ERROR_MESSAGE);
                                    batchAborted = true;
                                    break;
                                }
                                // A path ending in the project extension, or a directory the
                                // project view does not treat as traversable, is opened as an
                                // existing project; any other directory is read as a folder of
                                // source images.
                                if ((currentPath.toLowerCase().endsWith(com.quarebex.stacker.engine.AppContext.PROJECT_EXTENSION))
                                    || (file.isDirectory() && !projectFileSystemView.isTraversable(file)))
                                {
                                    // an existing project
                                    openProject(file);
                                    // After opening, the project is renewed and the lists
                                    // reloaded, and pending is cleared so no save or discard
                                    // follows this source's tasks.
                                    renewProject();
                                    refreshEngineLists();
                                    pending = false;
                                } else
                                {
                                    // a folder of source images
                                    File[] fileList = listImageFiles(file);
                                    // Fewer than two readable images, or a directory that could
                                    // not be listed (null), aborts the run.
                                    if ((fileList == null) || (fileList.length < 2))
                                    {
                                        JOptionPane
                                            .showMessageDialog(
                                                getDialogParent(),
                                                "Directory does not contain at least 2 image files: \n"
                                                    + file.getPath() + "\n"
                                                    + "Aborting batch run.",
                                                "Directory empty", JOptionPane.ERROR_MESSAGE);
                                        batchAborted = true;
                                        break;
                                    }
                                    // Options are rebuilt from the pre-run copy plus the first
                                    // task's options, so settings left by an earlier folder do not
                                    // carry over.
                                    guiProperties = savedProperties.clone();
                                    ApplicationProperties p = ((com.quarebex.stacker.gui.batch.TaskEntry)(tasks.elementAt(0))).getOptions();
                                    guiProperties.putAll(p);
                                    // resizeFactor is forced to 1.0 and then replaced only when
                                    // batch resizing is on; with batchResizeFactor 0.5 the new
                                    // project is built at 0.5, otherwise at 1.0.
                                    guiProperties.setFloat(Preferences.resizeFactor,
                                        1.0f);
                                    if (guiProperties.getBoolean(Preferences.batchResizeEnabled))
                                    {
                                        float psf = guiProperties
                                            .getFloat(Preferences.batchResizeFactor);
                                        guiProperties.setFloat(Preferences.resizeFactor,
                                            psf);
                                    }
                                    addFiles(fileList);
                                    // createProject is expected to leave a project in engine; a
                                    // null engine afterwards shows an error and aborts.
                                    createProject(fileList);
                                    if (engine == null)
                                    {
                                        JOptionPane
                                            .showMessageDialog(
                                                getDialogParent(),
                                                "Could not create new project for processing: \n"
                                                    + file.getPath()
                                                    + "\n"
                                                    + "Aborting batch run.",
                                                "Could not create new project",
                                                JOptionPane.ERROR_MESSAGE);
                                        batchAborted = true;
                                        break;
                                    }
                                    // The same files passed to addFiles and createProject are also
                                    // added to the engine as sources before the lists are
                                    // refreshed.
                                    engine.addSourceFiles(fileList);
                                    refreshAll();
                                    pending = true;
                                }
                            }
                        }
                        // run each task on the current project
                        for (int taskIdx = 0; (taskIdx < tasks.size()) && !batchAborted; taskIdx++)
                        {
                            com.quarebex.stacker.gui.batch.TaskEntry te = (com.quarebex.stacker.gui.batch.TaskEntry)(tasks
                                .elementAt(taskIdx));
                            currentBatchTask = te;
                            // Copies into final locals so the posted Runnable can read the indices
                            // of this step.
                            final int finalBatchIdx = batchIdx;
                            final int finalI = i;
                            final int finalTaskIdx = taskIdx;
                            EventDispatch.runOnEventThread(new Runnable()
                            {
                                public void run()
                                {
                                    batchModel.showCurrentTask(finalBatchIdx, finalI,
                                        finalTaskIdx);
                                }
                            });
                            // Disabled tasks are still shown as current and still let pending
                            // engine work finish below, but run no operation.
                            if (!te.getState().isDisabled())
                            {
                                ApplicationProperties onePhantom = te.getOptions();
                                // The task's own options are merged over guiProperties before it
                                // runs, so later tasks see the merged values unless they set their
                                // own.
                                guiProperties.putAll(onePhantom);
                                // One-element array holder lets the anonymous Runnable hand the
                                // selection back; invokeAndWait blocks the worker until the event
                                // thread has read it.
                                final int[][] selHolder = new int[1][];
                                try
                                {
                                    SwingUtilities.invokeAndWait(new Runnable()
                                    {
                                        public void run()
                                        {
                                            selHolder[0] = imageList.getSelectedIndices();
                                        }
                                    });
                                } catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                                // Stays null if invokeAndWait failed, which makes the later
                                // restore step skip.
                                int[] saveSelection = selHolder[0];
                                Vector saveSelectedIn = te
                                    .getSelectedInputIndices();
                                // Two passes over the saved indices: the first counts those still
                                // inside the input list, the second fills an array of that size;
                                // with saved [0, 3, 7] and 5 inputs, processSel becomes [0, 3].
                                int gcount = 0;
                                if (saveSelectedIn != null)
                                {
                                    for (Iterator it = saveSelectedIn
                                        .iterator(); it.hasNext();)
                                    {
                                        int idx1 = ((Integer)(it.next()))
                                            .intValue();
                                        if (idx1 < listModel.getSize())
                                        {
                                            gcount++;
                                        }
                                    }
                                }
                                final int[] processSel = new int[gcount];
                                if (saveSelectedIn != null)
                                {
                                    int vcount = 0;
                                    for (Iterator it2 = saveSelectedIn
                                        .iterator(); it2.hasNext();)
                                    {
                                        Integer iw = (Integer)(it2.next());
                                        if (iw.intValue() < listModel.getSize())
                                        {
                                            processSel[vcount++] = iw
                                                .intValue();
                                        }
                                    }
                                }
                                // Same count-then-fill filter for output indices, checked against
                                // the size of listModel2.
                                Vector moreOut = te
                                    .getSelectedOutputIndices();
                                int hcount = 0;
                                if (moreOut != null)
                                {
                                    for (Iterator it = moreOut
                                        .iterator(); it.hasNext();)
                                    {
                                        int idx1 = ((Integer)(it.next()))
                                            .intValue();
                                        if (idx1 < listModel2.getSize())
                                        {
                                            hcount++;
                                        }
                                    }
                                }
                                int[] processOut = new int[hcount];
                                if (moreOut != null)
                                {
                                    int vcountx = 0;
                                    for (Iterator it2 = moreOut
                                        .iterator(); it2.hasNext();)
                                    {
                                        Integer iv = (Integer)(it2.next());
                                        if (iv.intValue() < listModel2.getSize())
                                        {
                                            processOut[vcountx++] = iv
                                                .intValue();
                                        }
                                    }
                                }
                                final int[] processSelf = processSel;
                                final int[] processOutsides = processOut;
                                EventDispatch.runOnEventThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        // An empty filtered array leaves that list's selection as
                                        // it is.
                                        if (processSelf.length > 0)
                                        {
                                            imageList
                                                .setSelectedIndices(processSelf);
                                        }
                                        if (processOutsides.length > 0)
                                        {
                                            outputList
                                                .setSelectedIndices(processOutsides);
                                        }
                                    }
                                });
                                // Maps the task code to an operation: the two stack-all codes call
                                // runStackMode with OPTION_SMALLER or OPTION_LARGER, the selected
                                // codes act on the selection set above, and an unknown code is
                                // only logged.
                                int code = te.getTaskCode();
                                if (code == com.quarebex.stacker.gui.batch.TaskEntry.STACK_ALL_PMAX)
                                {
                                    runStackMode(OPTION_SMALLER);
                                } else if (code == com.quarebex.stacker.gui.batch.TaskEntry.STACK_ALL_DMAP)
                                {
                                    runStackMode(OPTION_LARGER);
                                } else if (code == com.quarebex.stacker.gui.batch.TaskEntry.STACK_SELECTED_PMAX)
                                {
                                    alignSelectedImages();
                                } else if (code == com.quarebex.stacker.gui.batch.TaskEntry.STACK_SELECTED_DMAP)
                                {
                                    renderSelectedImages();
                                } else if (code == com.quarebex.stacker.gui.batch.TaskEntry.ALIGN_ALL)
                                {
                                    engine.alignAll();
                                } else if (code == com.quarebex.stacker.gui.batch.TaskEntry.MAKE_STEREO_PAIRS)
                                {
                                    runStackOperations();
                                } else if (code == com.quarebex.stacker.gui.batch.TaskEntry.MARK_DEMO)
                                {
                                    setEnginePaused(true);
                                } else if (code == com.quarebex.stacker.gui.batch.TaskEntry.RESTORE_PREFERENCES)
                                {
		                        } else
                                {
                                    System.err
                                        .println("Inappropriate task type: "
                                            + code);
                                }
                                if (batchAborted)
                                {
                                    break;
                                }
                                // When the task carried no saved input indices, the input
                                // selection read before the task is put back afterwards.
                                if (saveSelectedIn == null)
                                {
                                    final int[] restoreSelection = saveSelection;
                                    EventDispatch.runOnEventThread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            if (restoreSelection != null)
                                            {
                                                imageList
                                                    .setSelectedIndices(restoreSelection);
                                            }
                                        }
                                    });
                                }
                            }
                            // Outstanding engine work is finished after each task, so the next
                            // task or the disposition step sees a settled project.
                            if ((engine != null) && engine.hasPendingWork())
                            {
                                engine.completePendingWork();
                            }
                        }

                        // Disposition applies only to projects built from a source folder in this
                        // run; reused or opened projects are left open as they are.
                        if (pending)	// a new project was created from source images
                        {
                            int loc = b.getDispositionCode();
                            // BATCH_CODE_A discards the project without saving; continue skips
                            // only the rest of this source, and the next source still runs.
                            if (loc == com.quarebex.stacker.gui.batch.Batch.BATCH_CODE_A)
                            {
                                if (leaveLastProjectOpen && (!exitOnBatchCompletion))
                                {
                                    continue; // if leaveLastProjectOpen, don't close project
                                }

                                System.out.println("Discarding current project");
                                // The engine is made non-interactive before close and then
                                // cleared, so the next source starts with no project.
                                engine.setInteractive(false);
                                engine.close();
                                engine = null;
                                refreshFileLists();
                            } else
                            // actually saving is desired
                            if (!licenseManager.isSavingAllowed())
                            {
                                JOptionPane
                                    .showMessageDialog(
                                        getDialogParent(),
                                        "Trial expired: cannot save projects: " + "\nAborting batch run.",
                                        "Cannot save projects with an expired trial",
                                        JOptionPane.ERROR_MESSAGE);
                                batchAborted = true;

                                engine.setInteractive(false);
                                engine.close();
                                engine = null;
                                refreshFileLists();
                                break;
                            } else if (loc == com.quarebex.stacker.gui.batch.Batch.BATCH_CODE_C)
                            {
                                System.out.println("Saving project in designated folder");
                                // Saves into the designated folder under the source folder's name;
                                // source "/photos/set1" with folder "/out" gives "/out/set1".
                                String dfPath = b
                                    .getDesignatedFolder();
                                File g1 = new File(dfPath,
                                    (new File(currentPath)).getName());
                                System.out.println("new project name = " + g1);
                                engine.setInteractive(false);
                                engine.saveAs(g1);

                            } else if (loc == com.quarebex.stacker.gui.batch.Batch.BATCH_CODE_B)
                            {
                                System.out.println("Saving project in source folder");
                                // Saves inside the source folder itself; source "/photos/set1"
                                // gives "/photos/set1/ZSProject".
                                File gx = new File(currentPath, "ZSProject");
                                System.out.println("new project name = " + gx);

                                engine.setInteractive(false);
                                engine.saveAs(gx);
                            }
                        }
                    }
                }
                // Pairs with beginBusy called before the thread started; it runs whether the run
                // finished or aborted.
                endBusy();
                // Without the exit flag, the window is restored from minimized and a completion
                // dialog shown on the event thread; with it, any open project is closed and the
                // application exits.
                if (!exitOnBatchCompletion)
                {
                    EventDispatch.runOnEventThread(new Runnable()
                    {
                        public void run()
                        {
                            frame.setState(JFrame.NORMAL);
                            JOptionPane.showMessageDialog(
                                getDialogParent(),
                                "Batch execution is done.",
                                "Batch execution completed",
                                JOptionPane.INFORMATION_MESSAGE);
                            refreshAll();
                        }
                    });
                } else
                {
                    // exit
                    if (engine != null)
                    {
                        engine.close();
                    }
                    exitApplication();
                }
                // Cleared only after the completion dialog has been posted or exit has begun.
                batchRunning = false;
                // Pre-run options come back only when no project is left open; an open project
                // keeps the options the batch set.
                if (engine == null)
                {
                    // restore the properties saved before the run
                    guiProperties = savedProperties;
                }
            }
        });
        // The busy state is entered on the calling thread before the worker starts, so the UI is
        // busy before any batch step runs.
        beginBusy(true, false);
        thread.start();
    }

    /**
     * Retrieve a list of image files from a directory.
     *
     * @param dirPath  directory to examine
     * @return array containing all files to process, or null if the directory could not be listed.
     */
    File[] listImageFiles(File dirPath)
    {
        // Null is returned when the directory listing failed or gave null; an empty array means
        // the directory was listed but held no match.
        File[] listFiles = null;
        ImageFileFilter filter = dragHandler.getImageFileFilter();
        Vector vec = new Vector();
        File[] files = null;
        try
        {
            // Listing goes through FileChooserSupport with false as its second argument, and any
            // exception is swallowed, leaving files null.
            files = FileChooserSupport.getInstance().getFiles(dirPath, false);
        } catch (Exception ex)
        {
        }
        if (files != null)
        {
            for (File file : files)
            {
                if (filter.accept(file))
                {
                    // Besides passing the image filter, a file must be readable, a regular file,
                    // not hidden and not named with a "._" or ".DS_" prefix.
                    if (file.canRead() && file.isFile() && !file.isHidden() && !file.getName().startsWith("._") &&
                            !file.getName().startsWith(".DS_"))
                    {
                        vec.add(file);
                    }
                }
            }
            // The Vector is copied into an array in listing order; the order is not sorted here.
            listFiles = new File[vec.size()];
            for (int z = 0; z < listFiles.length; z++)
            {
                listFiles[z] = (File)(vec.elementAt(z));
            }
        }
        return listFiles;
    }

    /**
     * Runs on the event thread: drops the saved layout, window, scale and file-chooser size
     * preferences, then puts the source view in the left half of the desktop and the output view
     * in the right half at scale 1.0.
     */
    void tileSideBySide()
    {
        EventDispatch.runOnEventThread(new Runnable()
        {
            public void run()
            {
                guiProperties
                    .remove(Preferences.screenBounds);
                guiProperties
                    .remove(Preferences.filesDividerLocation);
                guiProperties
                    .remove(Preferences.mainDividerLocation);
                guiProperties
                    .remove(Preferences.outputImageWindowBounds);
                guiProperties
                    .remove(Preferences.outputImageWindowMaximized);
                guiProperties
                    .remove(Preferences.outputImageWindowImageScale);
                guiProperties
                    .remove(Preferences.outputImageWindowImageScaleFitToWindow);
                guiProperties
                    .remove(Preferences.resetScaleForEachProject);
                guiProperties
                    .remove(Preferences.retouchingWindowMaximized);
                guiProperties
                    .remove(Preferences.sourceImageWindowBounds);
                guiProperties
                    .remove(Preferences.sourceImageWindowMaximized);
                guiProperties
                    .remove(Preferences.sourceImageWindowImageScale);
                guiProperties
                .remove(Preferences.sourceImageWindowImageScaleFitToWindow);
                guiProperties
                    .remove(Preferences.addBatchFoldersFileChooserSize);
                guiProperties
                    .remove(Preferences.batchScriptFileChooserSize);
                guiProperties
                    .remove(Preferences.browseWidgetFileChooserSize);
                guiProperties
                    .remove(Preferences.openProjectFileChooserSize);
                guiProperties
                    .remove(Preferences.preferencesFileChooserSize);
                guiProperties
                    .remove(Preferences.saveImageFileChooserSize);
                guiProperties
                    .remove(Preferences.saveProjectFileChooserSize);
                guiProperties
                    .remove(Preferences.sourceFileChooserSize);
                guiProperties
                .remove(Preferences.contrastThresholdDialogSize);
                guiProperties
                .remove(Preferences.stackShotWindowBounds);
                currentRow = -1;
                currentColumn = -1;
                // With a 1200x800 desktop the views get (0,0,600,800) and (600,0,600,800); an odd
                // width such as 1201 leaves the last pixel column uncovered.
                int h = desktopPane.getHeight();
                int w = desktopPane.getWidth();
                if (firstWindow != null)
                {
                    firstWindow.setBounds(0, 0, w / 2, h);
                    firstWindow.setScale(1.0);
                    firstWindow.updateView();
                    try
                    {
                        // Un-maximizing and de-iconifying can be vetoed; a veto is printed and the
                        // view keeps the bounds set above.
                        firstWindow.setMaximum(false);
                        firstWindow.setIcon(false);
                    } catch (PropertyVetoException pvx)
                    {
                        pvx.printStackTrace();
                    }
                    firstWindow.getImagePanel().resetView();
                }
                if (outputView != null)
                {
                    outputView.setBounds(w / 2, 0, w / 2, h);
                    outputView.setScale(1.0);
                    outputView.updateView();
                    try
                    {
                        outputView.setMaximum(false);
                        outputView.setIcon(false);
                    } catch (PropertyVetoException pvx)
                    {
                        pvx.printStackTrace();
                    }
                }
                if (progressDialog != null)
                {
                    positionStackShotDialog();
                }
                // fix up the dividers
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        setDividerLocations();
                        validate();
                    }
                });
            }
        });
    }

    /**
     * Must be called on the event thread, as checkEventThread enforces; stacks the source view
     * over the output view, each at full width and half height.
     */
    void tileStacked()
    {
        EventDispatch.checkEventThread();
        // Removes fewer keys than tileSideBySide; file-chooser sizes and fit-to-window settings
        // are kept.
        guiProperties.remove(Preferences.screenBounds);
        guiProperties.remove(Preferences.filesDividerLocation);
        guiProperties.remove(Preferences.mainDividerLocation);
        guiProperties
            .remove(Preferences.outputImageWindowBounds);
        guiProperties
            .remove(Preferences.outputImageWindowMaximized);
        guiProperties
            .remove(Preferences.outputImageWindowImageScale);
        guiProperties
            .remove(Preferences.resetScaleForEachProject);
        guiProperties
            .remove(Preferences.retouchingWindowMaximized);
        guiProperties
            .remove(Preferences.sourceImageWindowBounds);
        guiProperties
            .remove(Preferences.sourceImageWindowMaximized);
        guiProperties
            .remove(Preferences.sourceImageWindowImageScale);
        int h = desktopPane.getHeight();
        int w = desktopPane.getWidth();
        if (firstWindow != null)
        {
            // With a 1200x800 desktop the views get (0,0,1200,400) and (0,400,1200,400); unlike
            // tileSideBySide, iconified views are not restored.
            firstWindow.setBounds(0, 0, w, h / 2);
            firstWindow.setScale(1.0);
            firstWindow.updateView();
            try
            {
                firstWindow.setMaximum(false);
            } catch (PropertyVetoException pvx)
            {
                pvx.printStackTrace();
            }
        }
        if (outputView != null)
        {
            outputView.setBounds(0, h / 2, w, h / 2);
            outputView.setScale(1.0);
            outputView.updateView();
            try
            {
                outputView.setMaximum(false);
            } catch (PropertyVetoException pvx)
            {
                pvx.printStackTrace();
            }
        }
        // fix up the dividers
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                setDividerLocations();
                validate();
            }

        });
    }

    /**
     * After the user confirms realignment, every input image is disabled and only the selected
     * list items are enabled again.
     */
    void applySelectedItems()
    {
    	if (confirmRealignment())
    	{
    	        for (com.quarebex.stacker.engine.PreviewImageCache cache : engine.getInputImages())
    	        {
    	        	cache.setEnabled(false);
    	        }
    	    // refreshEnabledImages runs only for a non-empty selection; with nothing selected all
    	    // inputs stay disabled and the engine is not refreshed.
    	    Object[] selections = imageList.getSelectedValues();
    	    if (selections != null)
    	    {
    	        if (selections.length > 0)
    	        {
    	            for (Object item : selections)
    	            {
    	                // Selected values that are not ImageListItem entries are skipped.
    	                if (item instanceof ImageListItem)
    	                {
    	                    ImageListItem listItem = (ImageListItem)item;
    	                    com.quarebex.stacker.engine.PreviewImageCache cache = listItem.getImage();
    	                    cache.setEnabled(true);
    	                }
    	            }
    	            engine.refreshEnabledImages();
    	        }
    	    }
    	}
    }

    /**
     * Removes from the engine the result behind each selected output list entry; each selected
     * value must be a StackListItem, or the cast throws.
     */
    void removeSelectedWindows()
    {
        Object[] selections = outputList.getSelectedValues();
        if (selections != null)
        {
            if (selections.length > 0)
            {
                for (Object item : selections)
                {
                    StackListItem listItem = (StackListItem)item;
                    com.quarebex.stacker.engine.ResultEntry wrapper = listItem.getResult();
                    engine.removeResult(wrapper);
                }
            }
        }
    }

    /**
     * Lets other code set the same static flag that the -suppressSaveProperties argument sets.
     */
    public static void setSuppressSaveProperties(boolean value)
    {
        suppressSaveProperties = value;
    }

    /**
     * Reads commandLineArgs in order: options set static flags, a project file opens its folder at
     * once, and image files or traversable paths are gathered and opened together at the end.
     */
    void processCommandLine()
    {
        ImageFileFilter imgFilter = dragHandler.getImageFileFilter();
        ProjectFileFilter zsjFileFilter = new ProjectFileFilter();
        Vector vec = new Vector();
        for (int i = 0; i < commandLineArgs.length; i++)
        {
            String arg = commandLineArgs[i];
            // "-stopArgs" ends processing; arguments after it are neither read nor reported.
            if (arg.equals("-stopArgs"))
            {
                break;
            }
            if (arg.equals("-batchScript"))
            {
                // -batchScript takes the next argument as its file, so that argument is not also
                // read as an option; a missing file name only prints an error.
                i++;
                if (i >= commandLineArgs.length)
                {
                    System.err
                        .println("Error: -batchScript specified but no filename");
                } else
                {
                    loadBatchFromPath(commandLineArgs[i], true);
                    batchScriptGiven = true;
                }
            } else if (arg.equals("-exitOnBatchScriptCompletion"))
            {
                exitOnBatchCompletion = true;
            } else if (arg.equals("-leaveLastBatchProjectOpen"))
            {
                leaveLastProjectOpen = true;
            } else if (arg.equals("-suppressSaveProperties"))
            {
                suppressSaveProperties = true;
            } else if (
                arg.equals("-testlaunch")
                || arg.equals("-autosafe")
                || arg.equals("-safe")
                || arg.equals("-runMinimized")
                || arg.equals("-noSplashScreen")
                || arg.equals("-wasRestarted")
                )
            {
                // ignored here
            } else if (arg.equals("-lrplugin"))
            {
                // When the feature is locked, an exit is queued, but the loop goes on and still
                // sets the flag and stores trial information.
                if (!getLicenseManager().isFeatureUnlocked(Feature.LIGHTROOM_PLUGIN))
                {
                    JOptionPane.showMessageDialog(getDialogParent(), "Trial of Pro-only feature has expired: "
                        + "FocusMerge plugin for Adobe Lightroom.", "Trial of Pro-only feature has expired.", JOptionPane.ERROR_MESSAGE);
                    System.out.println("Exiting due to expired trial of Adobe Lightroom plugin feature.");
                    queueExit();
                }
                launchedFromLightroom = true;
                getLicenseManager().storeTrialInfo(Feature.LIGHTROOM_PLUGIN);
            }
            else if (arg.startsWith("-sourcePath="))
            {
                // substring(12) drops the twelve characters of "-sourcePath=", so
                // "-sourcePath=/in" gives "/in".
                sourcePath = arg.substring(12);
            }
            else if (arg.equals("-showProgressWhenMinimized=false")
            		|| arg.equals("-showProgressWhenMinimized=true"))
            {
            	// ignored here
            }
            else if (arg.equals("-showProgressPercentage"))
            {
            	percentProgress = true;
            }
            else if (arg.startsWith("-progressWindowText="))
            {
            	// ignored here
            }
            else if (arg.startsWith("-XX"))
            {
            	// JVM options are ignored
            } else
            {
                File f = FileChooserSupport.getInstance().createFileObject(arg);
                // A file the project filter accepts is opened through its parent directory, which
                // openProject receives as the project.
                if (zsjFileFilter.accept(f) && (!f.isDirectory()))
                {
                    File nuf = f.getParentFile();
                    System.out.println("opening project " + nuf);
                    openProject(nuf);
                    renewProject();
                    
                    refreshEngineLists();
                } else if ((imgFilter.accept(f) && f.canRead()) || (FileChooserSupport.getInstance().isTraversable(f)))
                {
                	System.out.println("accepting file "+f);
                    vec.add(f);
                } else
                {
                    String message = "<html>Not accepting this command line argument: " + '"' + arg + '"' + "<br>";
                    message += "&nbsp;&nbsp;Is it a project? zsjFileFilter.accept(f) = "
                        + zsjFileFilter.accept(f) + "<br>";
                    message += "&nbsp;&nbsp;Is it a directory? f.isDirectory() = " + f.isDirectory()
                        + "<br>";
                    message += "&nbsp;&nbsp;Is it an acceptable image file? imgFilter.accept(f) = "
                        + imgFilter.accept(f) + "<br>";
                    message += "&nbsp;&nbsp;Can it be read at all? f.canRead() = " + f.canRead()
                        + "<br>";
                    message += "&nbsp;&nbsp;Is it maybe a zip directory? ZipFileSystemView.getFileSystemView().isTraversable(f) = "
                        + FileChooserSupport.getInstance().isTraversable(f)
                        + "<br>";
                    message += "</html>";
                    JOptionPane.showMessageDialog(frame, message, "Command-line argument ignored", JOptionPane.ERROR_MESSAGE);
                    // The same diagnostic goes to standard output with "<br>" turned into line
                    // breaks and "&nbsp;" into spaces.
                    System.out.println("Error in processing command line arguments: " + message.replaceAll("<br>", "\n").replaceAll("&nbsp;", " "));
                }
            }
        }
        // Collected files are opened in one openFiles call, and only when at least one was
        // accepted.
        if (vec.size() > 0)
        {
            openFiles(vec);
        }
    }

    /**
     * Mode values passed to runStackMode: runBatch uses OPTION_SMALLER for STACK_ALL_PMAX and
     * OPTION_LARGER for STACK_ALL_DMAP.
     */
    public static int OPTION_SMALLER = 1;
    public static int OPTION_LARGER = 2;
    public static int OPTION_THIRD = 3;

    static JDialog aboutDialog;

    
    /**
     * Static output stream for an events log; it starts null and nothing shown here opens it.
     */
    static FileOutputStream eventsLogStream = null;
    
}
