package com.quarebex.stacker.gui;

import com.quarebex.stacker.engine.PreviewCache;
import com.quarebex.stacker.engine.Project;
import com.quarebex.stacker.engine.StackResult;
import com.quarebex.stacker.gui.chooser.ChooserRegistry;
import com.quarebex.stacker.gui.chooser.DirectoryChooser;
import com.quarebex.stacker.gui.chooser.ProgressCallback;
import com.quarebex.stacker.gui.dofcalculator.DOFCalculatorDialog;
import com.quarebex.stacker.gui.panels.PanelController;
import com.quarebex.stacker.gui.stereocalculator.StereoCalculatorDialog;
import com.quarebex.stacker.listener.ImageListener;
import com.quarebex.util.GuiProperties;
import com.quarebex.util.PropertiesWriter;
import com.quarebex.util.TextUtils;
import com.quarebex.util.ThreadUtil;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Vector;
import javax.swing.JCheckBox;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.Timer;

public class MainFrame extends JFrame implements ImageListener {
    JPopupMenu popupMenu;
    JMenuItem closeMenuItem;
    MainFrame frame = this;
    JPanel mainPanel;
    JDesktopPane desktopPane;
    static boolean portable;
    JPanel topPanel;
    JLabel statusLabel;
    JScrollPane listScrollPane;
    JMenuItem addInputItem, aboutItem;
    JMenuItem[] recentProjectItems;
    JMenuItem newProjectItem;
    JMenuItem openProjectItem;
    JMenuItem saveProjectItem;
    JMenuItem saveProjectAsItem;
    JMenuItem exitItem;
    JMenuItem preferencesItem;
    JMenuItem stackItem;
    JMenuItem alignItem;
    JMenuItem retouchItem;
    JMenuItem consoleItem;
    JMenuItem helpItem;
    AppSettings appSettings;
    public StackPanel stackPanel;
    PanelController panelController;
    ToolPanel toolPanel;
    JDialog pleaseWaitDialog;
    JCheckBox dontShowAgainCheckBox;
    String currentFilePath;
    boolean initialized;
    Project engine = null;
    boolean preferencesSaved = false;
    ComparePanel compareMode;
    GuiProperties guiProperties;
    static boolean closeOnFinish;
    String[] commandLineArgs;
    ImageCanvas firstCalculatorDialog = null;
    ImageCanvas outputFrame = null;
    DOFCalculatorDialog dofCalculatorDialog;
    StereoCalculatorDialog stereoCalculator;
    FileChooser openChooser, saveChooser, currentProject, imageStackList;

    boolean exitStarted = false;

    /**
     * Exits only when confirmCloseProject agrees. Shutdown is deferred to a one-shot Timer, so it
     * runs on the event thread about 100 ms later. exitStarted ends true only when shutdown was
     * scheduled. afterExitRequest runs either way.
     */
    void closeAndExit(boolean forced) {
        exitStarted = false;
        if (confirmCloseProject()) {
            beginShutdown();
            // Let pending UI work finish before writing logs and exiting.
            Timer timer = new Timer(0, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    // Preferences are never written in portable mode. forced rewrites them even if
                    // already saved and also runs ShutdownTasks.
                    if (!portable && (!preferencesSaved || forced)) {
                        saveGuiProperties();
                    }
                    if (firstCalculatorDialog != null) {
                        firstCalculatorDialog.setVisible(false);
                        firstCalculatorDialog.dispose();
                    }
                    if (outputFrame != null) {
                        outputFrame.setVisible(false);
                        outputFrame.dispose();
                    }
                    if (forced) {
                        ShutdownTasks.runAll();
                    }
                    exitNormally();
                }
            });
            // Only the initial delay matters, since the timer fires once.
            timer.setInitialDelay(100);
            timer.setRepeats(false);
            timer.start();
            exitStarted = true;
        }
        afterExitRequest();
    }

    public static void exitNormally() {
        writeLogsAndExit(0);
    }

    /**
     * Picks LastNormalLog.txt unless the console log holds errors, in which case the name comes
     * from "ErrorLog". System.exit does not return.
     */
    public static void writeLogsAndExit(int status) {
        System.out.println("Northfield Focus writing logs and exiting.");
        String logName = "LastNormalLog.txt";
        if (ConsoleLog.getInstance().hasErrors()) {
            logName = TextUtils.makeFileName("ErrorLog", false) + ".txt";
        }
        ConsoleLog.getInstance().writeTo(new File(getApplicationDataDirectory(), logName));
        System.exit(status);
    }

    /**
     * Returns false only when the user keeps a modified project open. When it returns true, engine
     * is null. confirm is 1 if any output image reports isLoaded() false.
     */
    private boolean confirmCloseProject() {
        int discard = 0, confirm = 0;
        int ans;
        if (engine != null) {
            StackResult[] stackResults = engine.getOutputImages();
            for (StackResult showData : stackResults)
                if (!showData.isLoaded())
                    confirm = 1;
        }
        boolean ok = true;
        if (engine != null) {
            // An unchanged project with no alignment running closes silently. So does a modified
            // one when confirmation is turned off, unless unsaved outputs or an alignment trigger
            // the second preference.
            if (!engine.isChanged() && !isAligning())
                discard = 1;
            else if (!getGUIProperties().getBooleanProperty(Engine.confirmCloseOfModifiedProjectKey)) {
                discard = 1;
                if ((confirm == 1 || isAligning()) &&
                        getGUIProperties().getBooleanProperty(Engine.confirmCloseIfUnsavedOutputsKey))
                    discard = 0;
            }
        }
        // The project is dropped without asking. Nulling engine makes the cleanup steps below
        // treat it as closed.
        if (discard == 1) {
            engine.discardUnsaved();
            engine = null;
        }
        if (engine != null) {
            Object ansOptions[] = { "Yes, discard any unsaved work", "No, leave project open " };
            ans = JOptionPane.showOptionDialog(getDialogOwner(),
                    "Do you really want to close this modified project?",
                    "Close modified project?",
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                    null,   //don't use a custom Icon
                    ansOptions,
                    ansOptions[1]);
            // Only the first option discards. Closing the dialog returns JOptionPane.CLOSED_OPTION
            // (-1), which keeps the project open just like "No".
            if (ans == 0) {   //yes trash project
                if (engine != null) {
                    // An alignment in progress is cancelled before the unsaved work is discarded.
                    if (isAligning()) cancelRetouch(true);
                    engine.discardUnsaved();
                }
                engine = null;
            } else {   //No, don't trash project
                ok = false;
            }
        }
        // This also runs when no project was open at all, so the previews and windows are cleared
        // on every successful close.
        if (engine == null) {
            if (compareMode != null) finishRetouchAndSave(true);
            clearPreviewA();
            if (firstCalculatorDialog != null) firstCalculatorDialog.setVisible(false);
            clearPreviewB();
            if (outputFrame != null) outputFrame.setVisible(false);
        }
        // On the first close only, deletes the first command-line argument whose path contains the
        // prefix, recursively. Resetting closeOnFinish stops a second deletion. commandLineArgs
        // must be non-null whenever closeOnFinish is set.
        if (closeOnFinish && (engine == null)) {
            String s, prefix = "Lightroom_Export_to_ZereneStacker_";
            for (String commandLineArg : commandLineArgs) {
                s = commandLineArg;
                if (s.contains(prefix)) {
                    File dir = new File(s);
                    System.out.println("Deleting temporary Lightroom export files at: " +
                            dir.getPath());
                    Project.deleteRecursively(dir);
                    break;
                }
            }
            closeOnFinish = false;
        }
        if (engine == null) scheduleRefresh();
        return ok;
    }

    /**
     * The chooser is built once and starts in the last project's parent directory. Single
     * selection and project mode are reapplied on every call, not only at creation.
     */
    void initOpenChooser() {
        if (null == openChooser) {
            String openDir = guiProperties.getProperty(Engine.projectFileChooserLastDirectoryKey, "");
            File openFromDir = new File(openDir);
            openChooser = new FileChooser(openFromDir);
            openChooser.setChooserId("MainFrame Open Project Chooser");
            ChooserRegistry.register(openChooser);
            ProgressCallback pc = new ProgressCallback();
            openChooser.setPreviewAccessory(pc);
            openChooser.addSelectionListener(pc);
            DirectoryChooser dc = new DirectoryChooser();
            openChooser.setDirectoryChooser(dc);
            openChooser.setDialogTitle("Open project");
            openChooser.setApproveButtonText("Open");
            openChooser.setApproveButtonToolTipText("Opens the selected project.");
        }
        openChooser.setMultiSelectionEnabled(false);
        openChooser.setFileSelectionMode(FileChooser.OPEN_PROJECT_MODE);
    }

    /**
     * Accepts either the project directory or its .zsj file. A file is checked by extension,
     * case-insensitively, and replaced by its parent directory. The chooser size is saved even
     * when the dialog is cancelled.
     */
    boolean openProject() {
        if (!confirmCloseProject()) return false;
        initialized = false;
        initOpenChooser();
        restoreChooserSize(openChooser, Engine.openProjectFileChooserSizeKey);
        int returnVal = openChooser.showOpenDialog(frame);
        saveChooserSize(openChooser, Engine.openProjectFileChooserSizeKey);
        if (returnVal != FileChooser.APPROVE_OPTION) return false;
        File dir = openChooser.getSelectedFile();
        if (dir.isFile()) {
            String checkName = dir.getName();
            checkName = checkName.toLowerCase();
            if (!checkName.endsWith(".zsj")) {
                JOptionPane.showMessageDialog(getDialogOwner(),
                        "Cannot open project from that type file: " +
                                dir.getName(),
                        "Incorrect file type",
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }
            dir = dir.getParentFile();
        }
        return openProjectDirectory(dir);
    }

    /**
     * Missing, unreadable, or description-less directories are refused with a message. Loading
     * then runs on a background thread under a busy indicator.
     */
    private boolean openProjectDirectory(File dir) {
        final File dir2 = dir;
        if (!dir.exists()) {
            JOptionPane.showMessageDialog(getDialogOwner(),
                    "Cannot open project because directory does not exist: " +
                            dir.getPath(),
                    "Non-existent directory",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if (!dir.canRead()) {
            JOptionPane.showMessageDialog(getDialogOwner(),
                    "Cannot open project because directory cannot be read: " +
                            dir.getPath(),
                    "Unreadable directory",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // An unwritable directory still opens, with only a warning. Saving there may later fail.
        if (!dir.canWrite())
            JOptionPane.showMessageDialog(getDialogOwner(),
                "Warning -- project directory is not writeable: " + dir.getPath(),
                "Unwriteable directory",
                JOptionPane.WARNING_MESSAGE);
        File projectFile = Project.findProjectFile(dir);
        if (null == projectFile) {
            JOptionPane.showMessageDialog(getDialogOwner(),
                    "Cannot open project because .zsj project description file is missing: " +
                            dir.getPath(),
                    "Project description file missing",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // Remembers the parent so the next open starts beside this project. A root directory with
        // no parent is stored as itself.
        String parentDir = dir.getParent();
        if (parentDir == null) parentDir = dir.getPath();
        guiProperties.setProperty(Engine.projectFileChooserLastDirectoryKey, parentDir);
        if (dir != null) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    boolean opened = loadProject(dir2);
                    initialized = opened;
                    if (initialized) {
                        checkMissingImages();
                        refreshFileLists();
                    }
                    endBusy();
                }
            });
            // startBusy runs before the thread starts. Otherwise the thread's endBusy could run
            // first and leave the busy state on.
            startBusy(true, false);
            t.start();
        }
        return initialized;
    }

    /**
     * Runs on the event thread because it shows dialogs and choosers. It requires engine to hold
     * the loaded project.
     */
    private void checkMissingImages() {
        ThreadUtil.runOnEventThread(new Runnable () {
            public void run() {
                Vector missingList = new Vector();
                boolean found = false;
                // Loops until every non-zip source exists or the user chooses to proceed without
                // them. After each search the list is rebuilt, so a partial match prompts again
                // for the rest.
                while (!found) {
                    missingList.clear();
                    for (PreviewCache previewCache : engine.getSourceImages()) {
                        PreviewCache cache = previewCache;
                        String name = cache.getSourceName();
                        // Sources whose path contains ".zip" plus a separator name an entry inside
                        // an archive. File.exists cannot test those, so they are never reported
                        // missing.
                        if (name.toLowerCase().indexOf(".zip" + File.separator) < 0) {
                            File file = new File(name);
                            if (!file.exists())
                                missingList.add(cache);
                        }
                    }
                    if (missingList.size() == 0) {
                        found = true;
                        continue;
                    }
                    System.out.println("Files needed for project but not found:");
                    char qc = '"';
                    for (int k = 0; k < missingList.size(); k++) {
                        System.out.println("    " + qc +
                                ((PreviewCache) missingList.get(k)).getSourceName() + qc);
                    }
                    Object ansOptions[] = { "Yes, find images", "No, proceed without" };
                    int ans = JOptionPane.showOptionDialog(getDialogOwner(),
                            Integer.toString(missingList.size()) +
                                    " of the original source images have been moved or deleted.\n" +
                                    "You will need these images to do further stacking or retouching.\n" +
                                    "Do you want to find the images, or proceed without them?" +
                                    "\n\nFirst image was: " +
                                    ((PreviewCache) missingList.get(0)).getSourceName(),
                            "Image files missing",
                            JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                            null,   //don't use a custom Icon
                            ansOptions,
                            ansOptions[1]);
                    if (ans != 0) {   // proceed without
                        found = true;
                        continue;
                    }
                    // The search starts in the project directory's parent, with the first missing
                    // file's name preselected.
                    imageStackList.setCurrentDirectory(engine.getProjectDir().getParentFile());
                    File displayedImageFileName =
                            new File(((PreviewCache) missingList.get(0)).getSourceName());
                    File suggestedImageFileName = new File(displayedImageFileName.getName());
                    imageStackList.setSelectedFile(suggestedImageFileName);
                    imageStackList.setMultiSelectionEnabled(true);
                    String head = "Looking for: ...";
                    String title = head + suggestedImageFileName.getPath();
                    imageStackList.setDialogTitle(title);
                    restoreChooserSize(imageStackList, Engine.sourceFileChooserSizeKey);
                    ans = imageStackList.showOpenDialog(frame);
                    saveChooserSize(imageStackList, Engine.sourceFileChooserSizeKey);
                    System.out.println("Finding files for project, filechooser returns status " +
                            ans + ",folder " + imageStackList.getCurrentDirectory().getPath());
                    if (ans == FileChooser.APPROVE_OPTION) {
                        int foundCount = 0;
                        File thisFile;
                        PreviewCache imageCache;
                        File[] dirContents = imageStackList.getSelectedFiles();
                        // Fewer than two selected files is treated as picking a folder. Every file
                        // in the chooser's current directory then becomes a candidate.
                        if (dirContents.length < 2) {
                            System.out.println("  getting list of all files...");
                            File targetDirectory = imageStackList.getCurrentDirectory();
                            if (targetDirectory != null)
                                dirContents = targetDirectory.listFiles();
                            System.out.println("  list contains total of " + dirContents.length +
                                    " files");
                        }
                        // The console listing is capped at the first 1000 names and at most the
                        // last 1000. The second loop starts at max(1000, length - 1000), so no
                        // name prints twice. With 2500 files it prints 0..999, then "...", then
                        // 1500..2499. With 1500 files it prints 0..999, then 1000..1499.
                        int iMax = 1000;
                        for (int i = 0; i < Math.min(iMax, dirContents.length); i++) {
                            thisFile = dirContents[i];
                            System.out.println("     " + qc + thisFile.getName() + qc);
                        }
                        if (dirContents.length > iMax) {
                            System.out.println("          ... ");
                            // The start index never drops below iMax, so this tail never overlaps
                            // the names already printed above.
                            for (int i = Math.max(iMax, dirContents.length - iMax);
                                    i < dirContents.length;
                                    i++) {
                                thisFile = dirContents[i];
                                System.out.println("     " + qc + thisFile.getName() + qc);
                            }
                        }
                        int renameCount = 0;
                        for (Object element:missingList) {
                            File d;
                            imageCache = (PreviewCache) element;
                            File requestedFile = new File(imageCache.getSourceName());
                            String requestedFileName = requestedFile.getName();
                            for (File dirContent : dirContents) {
                                d = dirContent;
                                // Matching uses the file name only, ignoring case and surrounding
                                // whitespace. The first candidate in listing order wins. Each
                                // match repoints the source and marks the project changed.
                                if (requestedFileName.trim().equalsIgnoreCase(d.getName().trim())) {
                                    System.out.println("  matched " + qc + requestedFileName + qc +
                                            " with " + qc + d.getName() + qc);
                                    imageCache.getSource().setFile(d);
                                    foundCount++;
                                    engine.markChanged();
                                    // Counts only matches whose names differ from the requested
                                    // name exactly, which drives the extra line in the report.
                                    if (!requestedFileName.equals(d.getName())) renameCount++;
                                    break;
                                }
                            }
                        }
                        String reportMessage = "Found " + foundCount + " of " +
                                missingList.size() + " images.";
                        if (renameCount > 0)
                            reportMessage = reportMessage +
                                "\n \n" + renameCount + " files matched names with different spaces or upper/lower case.";
                        JOptionPane.showMessageDialog(getDialogOwner(),
                                reportMessage,
                                "Missing images report",
                                JOptionPane.INFORMATION_MESSAGE);
                    }
                }
                // After the check, the preferences are dumped to the console. A write failure is
                // only printed.
                try {
                    new PropertiesWriter(guiProperties).write(System.out,
                                "Preferences after project open");
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    boolean loadProject(File dir) {
        boolean loadSuccess = false;
        try {
            engine = Project.open(dir);
            if (engine != null) {
                // The listener is set before anything else, so image events from the following
                // engine calls reach this frame.
                engine.setListener(frame);
                Project.setDefaultPreferences(guiProperties);
                engine.flush();
                currentFilePath = null;
                currentProject = null;
                engine.saveOrLoad();
                applyStartupOptions();
                if (stereoCalculator != null) stereoCalculator.setSettings(guiProperties);
                if (dofCalculatorDialog != null) dofCalculatorDialog.setSettings(guiProperties);
                // A project in a default-named directory is treated as unnamed and changed, with
                // every output marked not loaded. confirmCloseProject then sees it as modified
                // with unsaved outputs.
                if (dir.getName().startsWith(Project.DEFAULT_PROJECT_NAME)) {
                    engine.setNamed(false);
                    engine.setChanged(true);
                    StackResult[] stackResults = engine.getOutputImages();
                    for (StackResult showData : stackResults)
                        showData.setLoaded(false);
                }
                loadSuccess = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs on a background thread, so the failure dialog is posted to the event thread.
        // Exceptions are only printed, and they end as this same message.
        if (!loadSuccess) {
            ThreadUtil.runOnEventThread(new Runnable() {
                public void run() {
                    JOptionPane.showMessageDialog(getDialogOwner(),
                        "Could not open project from " + dir.getAbsolutePath(),
                        "Error in Open Project",
                        JOptionPane.ERROR_MESSAGE);
                }
            });
        }
        return loadSuccess;
    }

    /**
     * Named projects are saved in place, synchronously, on the calling thread. Unnamed ones go
     * through saveProjectAs. Result dialogs are posted to the event thread.
     */
    boolean saveProject() {
        boolean success = false;
        clearStackingFlags();
        if (!engine.isNamed2())
            success = saveProjectAs();
        else {
            success = engine.saveAs(engine.getProjectDir());
            if (success)
                ThreadUtil.runOnEventThread(new Runnable() {
                    public void run() {
                        JOptionPane.showMessageDialog(getDialogOwner(),
                                "Project successfully saved.",
                                "Project saved",
                                JOptionPane.INFORMATION_MESSAGE);
                    }
                });
            else
                ThreadUtil.runOnEventThread(new Runnable() {
                    public void run() {
                        JOptionPane.showMessageDialog(getDialogOwner(),
                                "Could not save project!",
                                "Error in Save Project",
                                JOptionPane.ERROR_MESSAGE);
                    }
                });
        }
        return success;
    }

    boolean projectSaved;

    boolean saveProjectAs() {
        clearStackingFlags();
        projectSaved = false;
        final File targetDir = chooseSaveLocation();
        if (targetDir == null) return false;
        String forbid = "A project cannot be saved into itself.",
                forbid2 = "Cannot save project into itself.",
                okOption = "OKtoSave";
        try {
            String oldProjName = engine.getProjectDir().getCanonicalPath();
            String newProjName = targetDir.getCanonicalPath();
            // A target inside the current project is refused by canonical path prefix. The
            // separator is appended so that a sibling sharing the prefix passes. For example,
            // /a/proj to /a/proj/sub is refused, but /a/proj to /a/proj2 is allowed.
            if (newProjName.startsWith(oldProjName + File.separator)) {
                String forbid1 = "\n    Current project name = " + oldProjName + "\n" +
                        "    New project name      = " + newProjName + "\n";
                JOptionPane.showMessageDialog(this, forbid + forbid1, forbid2, JOptionPane.ERROR_MESSAGE);
                return false;
            }
        } catch (Exception evt) { }
        if (targetDir != null) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    boolean success = false;
                    System.out.println("Saving project to directory " +
                            targetDir);
                    try {
                        success = engine.saveAs(targetDir);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The busy state ends before either result dialog, so the dialogs are not
                    // shown under it.
                    endBusy();
                    if (!success) {
                        ThreadUtil.runOnEventThread(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(getDialogOwner(),
                                        "Could not save project to " + targetDir.getAbsolutePath() + "\nView console log for detailed error description.",
                                        "Error in Save Project",
                                        JOptionPane.ERROR_MESSAGE);
                            }
                        });
                    }
                    else {
                        ThreadUtil.runOnEventThread(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(getDialogOwner(),
                                        "Project successfully saved to: \n   " + engine.getProjectDir().getAbsolutePath(),
                                        "Project saved",
                                        JOptionPane.INFORMATION_MESSAGE);
                            }
                        });
                    }
                    projectSaved = success;
                }
            });
            // startBusy precedes t.start for the same reason as when opening: endBusy runs inside
            // the thread.
            startBusy(true, true);
            t.start();
        }
        return projectSaved;
    }

    /**
     * Returns the chosen project directory, or null on cancel, a blank name, a non-project file,
     * or a declined prompt. The name is trimmed, and a selected project file maps to its parent.
     */
    File chooseSaveLocation() {
        if (null == saveChooser) {
            saveChooser = new FileChooser(appSettings.getLocations().getProjectsDirectory());
            saveChooser.setChooserId("MainFrame Save Project Chooser");
        }
        saveChooser.setMultiSelectionEnabled(false);
        saveChooser.setFileSelectionMode(FileChooser.SAVE_PROJECT_MODE);
        setInitialDirectory(saveChooser);
        boolean done = false;
        File choice = null;
        int returnVal;
        while (!done) {
            saveChooser.setDialogTitle("Set project name and location");
            // A blank selected file clears any name left from the previous use.
            saveChooser.setSelectedFile(new File(" "));
            restoreChooserSize(saveChooser, Engine.saveProjectFileChooserSizeKey);
            returnVal = saveChooser.showSaveDialog(frame);
             saveChooserSize(saveChooser, Engine.saveProjectFileChooserSizeKey);
            if (returnVal != FileChooser.APPROVE_OPTION) return null;
            File projectFile = saveChooser.getSelectedFile();
            String projectName = projectFile.getName().trim();
             if (projectName.equals("")) return null;
            String parent = projectFile.getParent();
            projectFile = new File(parent, projectName);
            if (projectFile.isFile()) {
                String checkName = projectFile.getName();
                checkName = checkName.toLowerCase();
                if (!checkName.endsWith(Project.PROJECT_EXTENSION)) {
                    JOptionPane.showMessageDialog(getDialogOwner(),
                            "Cannot save project to that type file: " +
                                    projectFile.getName(),
                            "Incorrect file type",
                            JOptionPane.ERROR_MESSAGE);
                    return null;
                }
                projectFile = projectFile.getParentFile();
            }
             String saveName = projectFile.getPath();
             // Strips every trailing PROJECT_EXTENSION, case-insensitively, so a name carrying the
             // extension twice still reduces to the bare directory name.
             while (saveName.toLowerCase().endsWith(Project.PROJECT_EXTENSION)) {
                int newEnd = saveName.toLowerCase().lastIndexOf(Project.PROJECT_EXTENSION);
                saveName = saveName.substring(0, newEnd);
             }
             choice = new File(saveName);
             // An unwritable parent only shows a message, and the loop asks for a location again.
             // Cancel is the way out.
             if (!choice.getParentFile().canWrite()) {
                 JOptionPane.showMessageDialog(getDialogOwner(),
                         "You cannot write into: " +
                                 choice.getParentFile(),
                         "No write permission",
                         JOptionPane.ERROR_MESSAGE);
             }
             else {
                if (choice.exists()) {
                    try {
                         // Picking the current project turns Save As into a normal save, after
                         // confirmation.
                         if ((engine != null) && choice.getCanonicalPath().equals(engine.getProjectDir().getCanonicalPath())) {
                             Object ansOptions[] = { "Yes, normal save", "No, cancel the save" };
                             int ans = JOptionPane.showOptionDialog(getDialogOwner(),
                                    choice.getPath() + " is the current project.  Do you want to do a normal save?",
                                    "Save As to current project",
                                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                                    null,   //don't use a custom Icon
                                    ansOptions,
                                    ansOptions[1]);
                             if (ans != 0) return null;
                         } else {
                             // If the chooser already confirmed the overwrite, the replace
                             // question is not asked twice.
                             if (!saveChooser.overwriteConfirmed()) {
                                 Object ansOptions[] = { "Yes, replace it", "No, cancel the save" };
                                 int ans = JOptionPane.showOptionDialog(getDialogOwner(),
                                         choice.getPath() + " already exists.  Do you want to replace it?",
                                         "File or directory already exists",
                                         JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                                         null,   //don't use a custom Icon
                                         ansOptions,
                                         ansOptions[1]);
                                 if (ans != 0) return null;
                             }
                             // Any file outside the project layout is named to the user before
                             // they agree to let the save delete it.
                             String junkFile = findForeignFile(choice);
                             if (junkFile != null) {
                                 Object ansOptions[] = {"Yes, delete the file(s)", "No, cancel the save"};
                                 int ans = JOptionPane.showOptionDialog(getDialogOwner(),
                                         "The old project contains at least one file that does not belong to Northfield Focus.\n" +
                                                 "   (first such file: " + junkFile + ")" +
                                                 "\n\nThese files will be deleted.  Do you want to continue?",
                                         "Directory contains other file(s)",
                                         JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                                         null,   //don't use a custom Icon
                                         ansOptions,
                                         ansOptions[1]);
                                 if (ans != 0) return null;
                             }
                         }
                     } catch (IOException e) {
                         e.printStackTrace();
                     }
                }
                done = true;
             }
        }
        return choice;
    }

    /**
     * Returns the first entry not matching the project layout, as a path relative to parent, or
     * null. At top level only the file named "<dir name>" + PROJECT_EXTENSION (exact case) and the
     * two image directories are allowed. Later checks take precedence: a hit in generatedimages
     * replaces a top-level one, and a previewimages hit returns at once. parent must be an
     * existing readable directory.
     */
    String findForeignFile(File parent) {
        String firstForeignFile = null;
        for (File f : parent.listFiles()) {
            String legalProjectName = parent.getName() + Project.PROJECT_EXTENSION;
            String n = f.getName();
            if ((f.isFile() && !n.equals(legalProjectName)) ||
                    (f.isDirectory() && !n.equals("generatedimages") && !n.equals("previewimages"))) {
                firstForeignFile = f.getName();
                break;
            }
        }
        // Check to see if there is junk in generatedimages directory:
        File dir = new File(parent, "generatedimages");
        if (dir.isDirectory()) {
            for (File element:dir.listFiles()) {
                if (!element.isFile() ||
                        !(element.getName().toLowerCase().endsWith(Project.IMAGE_EXTENSION))) {
                    firstForeignFile = "generatedimages" +
                            File.separator +
                            element.getName();
                    break;
                }
            }
        }
        // Check to see if there is junk in previewimages directory:
        File dir2 = new File(parent, "previewimages");
        if (dir2.isDirectory()) {
            for (File element2:dir2.listFiles()) {
                // Preview entries must be .jpg files whose names contain "ligned-". Anything else
                // counts as foreign.
                if (!element2.isFile() ||
                        !(element2.getName().toLowerCase().endsWith(".jpg")) ||
                        element2.getName().indexOf("ligned-") < 0) {
                    return "previewimages" +
                            File.separator +
                            element2.getName();
                }
            }
        }
        return firstForeignFile;
    }    

    /**
     * Sizes are stored in physical pixels and converted back to logical ones on restore.
     */
    public void saveChooserSize(FileChooser chooser, String key) {
        int[] dim = new int[2];
        Dimension dim2 = chooser.getDialogSize();
        dim[0] = DisplayScale.toPhysical(dim2.width);
        dim[1] = DisplayScale.toPhysical(dim2.height);
        String dimString = TextUtils.intArrayToString(dim);
        getGUIProperties().setProperty(key, dimString);
    }

    /**
     * With no stored value, the chooser keeps its default size. A malformed or too-short value is
     * logged and ignored.
     */
    public void restoreChooserSize(FileChooser chooser, String key) {
        String dimString = getGUIProperties().getProperty(key);
        if (dimString != null) {
            try {
                int[] dim = TextUtils.parseIntArray(dimString);
                chooser.setDialogSize(new Dimension(DisplayScale.toLogical(dim[0]),
                        DisplayScale.toLogical(dim[1])));
            } catch (RuntimeException ex) {
                System.out.println("Error restoring file chooser size from [" + dimString + "]");
                ex.printStackTrace(System.out);
            }
        }
    }
}
