/*
 * Handles the main window's file work: saving aligned source images in bulk, saving selected
 * output stacks, choosing default save folders, and creating, closing and opening projects. Each
 * save runs in the same order: confirm or choose on the calling thread through the chooser held in
 * previewState, then start a worker thread, calling beginBusy before start and endBusy at the end
 * of the worker. The worker reports its result through invokeLater. The save paths share the
 * fields lastSaveResult, operationCount and batchAborted, plus the GUI property for the last used
 * save folder, which defaultSaveFolder reads back on the next save. openFiles gathers files on a
 * worker thread and calls createProject when no engine is open.
 */
package com.quarebex.stacker.gui;

import com.quarebex.stacker.events.StackerListener;
import com.quarebex.stacker.gui.files.ImageFileFilter;
import com.quarebex.stacker.gui.files.ZipArchiveFile;
import com.quarebex.stacker.gui.panels.PanelController;
import com.quarebex.stacker.gui.stackshot.StackShotController;
import com.quarebex.util.ApplicationProperties;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;

public class MainFrame extends JFrame
implements StackerListener {
    /**
     * Same object as this; passed as the owner window of the save dialogs.
     */
    MainFrame frame = this;
    static MainFrame instance = null;

    // UI components
    JSplitPane splitPane;
    JList imageList; // contains ImageListItem objects
    DefaultListModel listModel2;
    JList outputList; // contains StackListItem objects
    JMenu editMenu2;
    PanelController bottomPane;
    JMenuItem aboutItem3;
    JMenuItem batchMenuItem;
    JMenuItem alignAllFramesItem;
    JMenuItem renameItem;
    JMenuItem alignItem3;
    JMenuItem batchShowDialogItem;
    JMenuItem batchItem;
    JMenuItem aboutItem4;
    JMenuItem helpItem;
    JMenuItem clearMenuItem;
    JMenuItem exitItem2, exitMenuItem;
    CloseProjectAction closeProjectAction;
    AddFilesAction dragHandler;

    JDialog progressDialog;
    StackShotController saveProgressListener;

    // GUI state
    String lastFilePath;
    /**
     * In saveSelectedImages this is the total of all files written. In saveImage it is overwritten
     * on each write, so it ends as the size of the last file.
     */
    long lastSaveResult;  // bytes written by last save operation
    /**
     * Counts files written by saveSelectedImages; its completion message reads it, and it is also
     * passed to setAlignmentMode on each iteration.
     */
    int operationCount;
    /**
     * The chooser object both save paths configure and show. createProject sets it back to null
     * for each new project.
     */
    WorkerThread previewState = null;
    ImageFormatPanel imageFormatPanel = null;
    com.quarebex.stacker.engine.AppContext engine = null;
    /**
     * Polled by the worker threads in saveSelectedImages and openFiles; once it is true they leave
     * their loops early.
     */
    boolean batchAborted = false;
    /**
     * openFiles asks the user to confirm discarding changes only when this is true.
     */
    boolean hasChanges = false;
    AlignSession alignSession;
    static boolean enableCache;
    /**
     * When enableCache is set, createProject stores the parent of this folder as the original
     * source files folder, which prepareSaveChooser and defaultSaveFolder then read.
     */
    static String lastDirPath = null;
    ApplicationProperties guiProperties;
    /**
     * This and isSaving are set to true only by applyStartupOptions, when the reset-scale
     * preference is on.
     */
    boolean hasSelection;
    boolean isSaving;
    /**
     * Gates saveSelectedImages through confirmTrialStart, and records a use after each batch save
     * that was not aborted.
     */
    static LicenseManager licenseManager; // for handling trial period

    boolean iconSet = false;

    static ApplicationProperties defaultSaveOptions = null;

    void saveSelectedImages() {
        // A refused trial start ends the save before any chooser or cache state is touched.
        if (!licenseManager.confirmTrialStart(Feature.SAVE_IMAGES))
            return;
        // for each selected-and-aligned image, write the image, with proper offsets, to destination file with the same base name, in the indicated directory
        ImageListItem firstSelectedItem = null;
        showSaveFileChooser(); // build the thing
        boolean allAligned = true;
        // Disables every cache first; the loop below re-enables only selected items that have
        // registration parameters. The worker thread then writes exactly the enabled caches, so
        // unselected or unaligned images are skipped. With nothing selected, the method ends here
        // with all caches disabled.
        for (com.quarebex.stacker.engine.PreviewImageCache pic : engine.getPreviewCaches()) {
            pic.setEnabled(false);
        }
        // check whether all selected images have been aligned
        // precompute file names to save, so we can check if they exist later
        Vector fileNames = new Vector();
        Object[] all = imageList.getSelectedValues();
        if ((all != null) && (all.length > 0)) {
            // Iterate through selected values, marking cache items as enabled if appropriate
            for (int i = 0; i < all.length; i++) {
                Object listItem = all[i];
                if (listItem instanceof ImageListItem) {
                    ImageListItem item = (ImageListItem) listItem;
                    if (firstSelectedItem == null)
                        firstSelectedItem = item;
                    if (item.getPreviewCache().getRegistrationParameters() == null) {
                        allAligned = false;
                    } else {
                        item.getPreviewCache().setEnabled(true);
                        String fileName = item.getPreviewCache().getImageSource().getFileName();
                        // For example, "IMG_0001.JPG" is stored as "IMG_0001".
                        fileNames.add(fileName.substring(0, fileName.lastIndexOf(".")));
                    }
                }
            }
            // Warn if some things are not aligned
            if (!allAligned) {
                Object[] options = {"Yes, proceed", "No, cancel the save"};
                // The default button is "No", so pressing Enter or closing the dialog cancels. Any
                // answer other than YES_OPTION returns before the chooser has been changed.
                int answer = JOptionPane.showOptionDialog(getDialogParent(),
                        "Some selected images have not been aligned yet.  \n" +
                                "Do you want to proceed with just the ones that have?",
                        "Some images have not been aligned.",
                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                        null, options, options[1]);
                if (answer != JOptionPane.YES_OPTION) {
                    return; // user cancels
                }
            }
            // Preserve the current state of the file chooser dialog
            File currentDirectory = previewState.getCurrentDirectory();
            File selectedFile = previewState.getSelectedFile();
            File projectDirectory = null;
            if (engine.getProjectDirectory().canWrite()) {
                projectDirectory = new File(engine.getProjectDirectory(), "AdjustedSourceImages");
                // Made only when the project folder is writable; otherwise the chooser starts with
                // no file selected.
                projectDirectory.mkdir(); // create directory if it doesn't exist
            }
            int dialogMode = previewState.getDialogMode();
            String defaultDialogTitle = previewState.getDialogTitle();
            previewState.setDialogMode(WorkerThread.MODE_SAVE);
            previewState.setSelectedFile(projectDirectory);
            previewState.setCurrentDirectory(defaultSaveFolder());
            previewState.setDialogTitle("Save Adjusted Source Images in...");
            File directory = null;
            boolean done = false;
            previewState.setCurrentDirectory(defaultSaveFolder());
            // Shows the chooser again if the user approves with no selection. Cancelling ends the
            // loop with directory still null, so nothing is saved and only the chooser state is
            // restored.
            while (!done) {
                // show the dialog
                restoreChooserSize(previewState, PreferenceDefaults.saveImageFileChooserSize);
                int result = previewState.showSaveDialog(frame);
                // Save the chooser width&height
                saveChooserSize(previewState, PreferenceDefaults.saveImageFileChooserSize);
                if (result != WorkerThread.APPROVE_OPTION) {
                    done = true;
                    continue;
                }
                directory = previewState.getSelectedFile();
                if (directory != null)
                    done = true;
            }
            if (directory != null) {
                // When the chosen entry has the same name as its parent folder, the parent is used
                // instead. For example, /shots/out/out is written as /shots/out.
                if (directory.getName().equals(directory.getParentFile().getName()))
                    directory = directory.getParentFile(); // make the parent directory the one to write into
                // Must run before the worker reads saveImageFileType, because it sets that
                // property from the chosen name or filter.
                updateSaveFileType();
                String[] nameArray = new String[fileNames.size()];
                for (int i = 0; i < nameArray.length; i++)
                    nameArray[i] = (String) fileNames.get(i);
                // On refusal, restores the chooser state here because this path returns before the
                // restore at the end of the method.
                if (!confirmOverwriteFiles(directory, nameArray)) {
                    previewState.setCurrentDirectory(currentDirectory);
                    previewState.setSelectedFile(selectedFile);
                    previewState.setDialogMode(dialogMode);
                    previewState.setDialogTitle(defaultDialogTitle);
                    return;
                }
                final File targetDir = directory;
                // Writes each enabled cache as load, then apply registration, then apply
                // brightness, then write. batchAborted is checked between these stages, so Stop
                // ends the whole loop after the current stage. An exception in one file is printed
                // and the loop moves on to the next cache.
                Thread saveThread = new Thread(new Runnable() {
                    public void run() {
                        lastSaveResult = 0L;
                        operationCount = 0;
                        String fileType = getGUIProperties().getProperty(PreferenceDefaults.saveImageFileType);
                        for (com.quarebex.stacker.engine.PreviewImageCache pic : engine.getPreviewCaches()) {
                            if (!pic.isEnabled())
                                continue;
                            // Sets the progress maximum to the number of names collected, which
                            // equals the number of enabled caches.
                            setProgressMax(nameArray.length);
                            setAlignmentMode(operationCount);
                            String filename = pic.getImageSource().getFileName();
                            filename = filename.substring(0, filename.lastIndexOf("."));
                            File destinationFile = new File(targetDir, filename);
                            String destinationPath = destinationFile.getPath();
                            if (!destinationPath.toLowerCase().endsWith("." + fileType))
                                destinationPath = destinationPath + "." + fileType;
                            try {
                                if (batchAborted)
                                    break;
                                com.quarebex.stacker.engine.ImageStack stack = pic.loadStack();
                                if (batchAborted)
                                    break;
                                com.quarebex.stacker.engine.RegistrationParameters parameters = pic.getRegistrationParameters();
                                com.quarebex.stacker.engine.ImageStack alignedStack = engine.applyRegistration(stack, parameters);
                                if (batchAborted)
                                    break;
                                // Put the alignedStack through brightness adjustment
                                com.quarebex.stacker.engine.BrightnessParameters bParams =
                                        pic.getBrightnessParameters();
                                if (bParams != null)
                                    bParams.setBrightnessParameters(alignedStack);
                                Object cache = null;
                                (new File(destinationPath)).delete(); // throw old file away
                                long thisResult = engine.writeStack(alignedStack, new File(destinationPath));
                                // Running sums behind the completion message. For example, three
                                // files of 4,000,000 bytes each give operationCount 3 and
                                // lastSaveResult 12,000,000.
                                lastSaveResult += thisResult; // in case we need to show file size later
                                operationCount++;
                                System.out.println("Saved file " + destinationPath + ", writing " + thisResult + " bytes.");
                                // store to prefs
                                getGUIProperties().setProperty(PreferenceDefaults.saveImageFolderPathLastUsed,
                                        new File(destinationPath).getParent());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The message dialog is queued to the Swing thread, because this code runs
                        // on the worker thread. When the beep preference is on, a beep replaces
                        // the message.
                        com.quarebex.util.SwingThreads.invokeLater(new Runnable() {
                            public void run() {
                                if (guiProperties.getBoolean(PreferenceDefaults.beepOnSaveCompletion))
                                    Toolkit.getDefaultToolkit().beep();
                                else {
                                    // DecimalFormat with grouping uses the default locale; in an
                                    // English locale, 12000000 prints as 12,000,000.
                                    DecimalFormat decimalFormat = new DecimalFormat();
                                    decimalFormat.setGroupingUsed(true);
                                    String message = "Saved " + operationCount + " image files.\n";
                                    message += "Wrote " +
                                            decimalFormat.format(lastSaveResult) +
                                            " bytes of image files to directory " + targetDir;
                                    JOptionPane.showMessageDialog(getDialogParent(), message, "Image file size",
                                            JOptionPane.INFORMATION_MESSAGE);
                                }
                            }
                        });
                        // A trial use is counted only for a batch that ran to the end without
                        // Stop.
                        if (!batchAborted) {
                            // Keep track of trial uses
                            licenseManager.storeTrialInfo(Feature.SAVE_IMAGES);
                        }
                        endBusy();
                    }
                });
                // Busy mode starts before the thread starts, and the worker's endBusy ends it.
                beginBusy(true, false);
                saveThread.start();
            }
            // Runs after the worker has only been started, so the chooser is restored while the
            // save may still be running.
            previewState.setCurrentDirectory(currentDirectory);
            previewState.setSelectedFile(selectedFile);
            previewState.setDialogMode(dialogMode);
            previewState.setDialogTitle(defaultDialogTitle);
        }
    } // end saveSelectedImages()

    /**
     * Applies only when the shared original source folder property is set and non-empty.
     */
    void prepareSaveChooser(WorkerThread chooser) {
        // for Lr projects, start in the original source files folder
        String originalSourceFilesFolderPath = com.quarebex.stacker.engine.AppContext.getSharedProperties().
                getProperty(PreferenceDefaults.originalSourceFilesFolderPath); // Lr project
        if ((originalSourceFilesFolderPath != null) && (!originalSourceFilesFolderPath.equals(""))) {
            File folderPath = new File(originalSourceFilesFolderPath);
            // A path that is not an existing directory is replaced by null before it is given to
            // the chooser.
            if (!folderPath.isDirectory())
                folderPath = null;
            chooser.setCurrentDirectory(folderPath);
            System.out.println("for LR project, saveChooser.getCurrentDirectory() = " + chooser.getCurrentDirectory());
        }
    }

    /**
     * Picks the starting folder from one of three strategies: with the source images, the last
     * folder used, or a specified folder. The result is always non-null: a folder that is missing,
     * does not exist or cannot be written is reported and replaced by the user's home directory.
     */
    File defaultSaveFolder() {
        File startingFolder = null;
        String saveStrategy = getGUIProperties().getProperty(PreferenceDefaults.saveImageDefaultFolderStrategy);
        // get initial default, so we can make sure it's usable
        System.out.println("strategy for initial save output folder: " + saveStrategy);
        if (saveStrategy.equals(PreferenceDefaults.withSourceValue)) {
            File defaultStartingFolder = null;
            // get path from project file, if specified, otherwise source image folder
            String srcPath = com.quarebex.stacker.engine.AppContext.getSharedProperties().
                    getProperty(PreferenceDefaults.originalSourceFilesFolderPath); // Lr project
            // A set original source folder path takes priority; otherwise the parent folder of the
            // first cached image's source is used.
            if ((srcPath != null) && (!srcPath.equals(""))) {
                defaultStartingFolder = new File(srcPath);
            } else {  // use parent folder of first image in project
                com.quarebex.stacker.engine.PreviewImageCache firstCache = null;
                // A project with no caches leaves firstCache null, which leads to the
                // home-directory warning below.
                if (engine.getPreviewCaches().size() > 0)
                    firstCache = (com.quarebex.stacker.engine.PreviewImageCache) engine.getPreviewCaches().get(0);
                if (firstCache != null)
                    defaultStartingFolder = new File(firstCache.getImageSource().getSourcePath()).
                            getParentFile();
            }
            startingFolder = defaultStartingFolder;
        }
        if (saveStrategy.equals(PreferenceDefaults.usePreviousValue)) {
            String srcPath = getGUIProperties().getProperty(PreferenceDefaults.saveImageFolderPathLastUsed);
            // The last used folder is written by both save paths after a successful write.
            if (srcPath != null) {
                File defaultStartingFolder = new File(srcPath);
                startingFolder = defaultStartingFolder;
            }
        }
        if (saveStrategy.equals(PreferenceDefaults.useSpecifiedValue)) {
            String srcPath = getGUIProperties().getProperty(PreferenceDefaults.saveImageFolderPathSpecified);
            if (srcPath != null) {
                File defaultStartingFolder = new File(srcPath);
                startingFolder = defaultStartingFolder;
            }
        }
        // For example, under use-previous with no last folder recorded, startingFolder stays null,
        // this warning is shown, and the home directory is returned.
        if (startingFolder == null) {
            JOptionPane.showMessageDialog(getDialogParent(),
                    "Warning: Default initial folder could not be determined.\n" +
                            "The file navigator panel will use your home directory as a default folder.",
                    "Default folder could not be determined",
                    JOptionPane.WARNING_MESSAGE);
        } else if (!startingFolder.exists() ||
                !startingFolder.canWrite()) {
            JOptionPane.showMessageDialog(getDialogParent(),
                    "Warning: Folder " + startingFolder.getPath() + " does not exist or cannot be written.\n" +
                            "The file navigator panel will use your home directory as a default folder.",
                    "Default folder is not usable",
                    JOptionPane.WARNING_MESSAGE);
            // Reset so that the line below replaces the unusable folder with the home directory.
            startingFolder = null;
        }
        if (startingFolder == null)
            startingFolder = new File(System.getProperty("user.home"));
        System.out.println("Returning save output image initial folder = " + startingFolder);
        return startingFolder;
    }

    void saveImage() {
        createSaveFileChooser();
        // When the image format panel should be shown during saves and is not already the
        // chooser's accessory, it is shown as a dialog first. Any result other than 0 abandons the
        // save.
        if (getGUIProperties().getBoolean(PreferenceDefaults.showPrefsPanelDuringImageSave) &&
                ((previewState.getAccessory() != imageFormatPanel) && (showImageFormatDialog() != 0)))
            return;  // if showing bitmap options when saving and panel canceled, skip out
        showSaveFileChooser(); // build the thing
        prepareSaveChooser(previewState);
        File defaultStartingFolder = defaultSaveFolder();
        StackListItem selectedItem = (StackListItem) outputList.getSelectedValue();
        // The selected item's source path is used as a path under the default folder. It gets the
        // configured type appended unless the chooser fixes the extension itself.
        String selectedImagePath = selectedItem.getPreviewCache().getSourcePath();  // get relative path to create in output folder
        if (!previewState.hasFixedExtension())
            selectedImagePath = selectedImagePath +
                    "." + getGUIProperties().getProperty(PreferenceDefaults.saveImageFileType);
        File destinationFile = new File(defaultStartingFolder, selectedImagePath); // create default initial file path
        previewState.setSelectedFile(destinationFile);
        boolean done = false;
        File proposedFile = null;
        // Repeats until the chosen file resolves to a canonical path whose parent folder is
        // writable. Cancelling returns at once. An illegal name makes getCanonicalPath throw,
        // which is reported before the chooser is shown again.
        while (!done) {
            // show the dialog
            restoreChooserSize(previewState, PreferenceDefaults.saveImageFileChooserSize);
            int result = previewState.showSaveDialog(frame);
            // Save the chooser width&height
            saveChooserSize(previewState, PreferenceDefaults.saveImageFileChooserSize);
            if (result != WorkerThread.APPROVE_OPTION)
                return; // user cancels
            proposedFile = previewState.getSelectedFile();
            if (proposedFile != null) {
                Object addr = null;
                try {
                    if (proposedFile.getCanonicalPath() != null) {
                        if (proposedFile.getParentFile().canWrite())
                            done = true;
                        else {
                            JOptionPane.showMessageDialog(getDialogParent(),
                                    "Directory does not exist or is not writable: \n" + proposedFile.getParentFile().getPath(),
                                    "Directory is not writable", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
                catch (IOException ioX) {
                    JOptionPane.showMessageDialog(getDialogParent(),
                            "Illegal file name or directory path: \n" + proposedFile.getPath(),
                            "Illegal file name or directory path", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
        // For multiple items, this folder plus each item's source path gives each target file.
        File baseDirectory = previewState.getCurrentDirectory();
        Object[] all = outputList.getSelectedValues();
        StackListItem[] items = new StackListItem[all.length];
        for (int i = 0; i < all.length; i++)
            items[i] = (StackListItem) all[i];
        // Don't change file name when writing multiple files
        if ((items.length > 1) &&
                !fileExtension(proposedFile).equals(selectedItem.getPreviewCache().getSourcePath())) {
            JOptionPane.showMessageDialog(getDialogParent(), "Cannot change file name when saving multiple files.",
                    "Cannot change file name", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // force the file extension to match the intended bitmap type
        updateSaveFileType();
        final String fileType = getGUIProperties().getProperty(PreferenceDefaults.saveImageFileType);
        String firstExistingFile = null;
        int existingFiles = 0;
        // check whether files exist, and warn
        for (int i = 0; i < items.length; i++) {
            String fileName = proposedFile.getPath();
            if (items.length > 1)
                fileName = (new File(baseDirectory, items[i].getPreviewCache().getSourcePath())).getPath();
            System.out.println("doSaveImage, filePath from file chooser = \"" + fileName + "\"");
            if (!fileName.toLowerCase().endsWith("." + fileType))
                fileName = fileName + "." + fileType;
            System.out.println("file path with type appended = \"" + fileName + "\"");
            File theFile = new File(fileName);
            if (theFile.exists()) {
                // determine which file exists, for use in message
                System.out.println("file already exists");
                existingFiles++;
                if (firstExistingFile == null)
                    firstExistingFile = fileName;
            }
        }
        if (firstExistingFile != null) {
            // exists, prompt for overwrite
            int result = 0;
            if (existingFiles > 1) {
                // The default button is "No", so closing or pressing Enter cancels the save.
                Object[] options = {"Yes, replace them all", "No, cancel the save"};
                result = JOptionPane.showOptionDialog(getDialogParent(),
                        (existingFiles) + " of the files to be saved already exist.\n" +
                                "The first existing file is: " + firstExistingFile +
                                " \n" +
                                "Do you want to replace existing files?",
                        "Files already exist",
                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                        null, options, options[1]);
            } else if (ComputerConfiguration.isMacOSX() || !previewState.isOverwriteAllowed()) {
                String queryString =
                        "File " + firstExistingFile + " already exists. \n" +
                                "Do you want to replace it?";
                Object[] options = {"Yes, replace it", "No, cancel the save"};
                result = JOptionPane.showOptionDialog(getDialogParent(),
                        queryString,
                        "File already exists",
                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                        null, options, options[1]);
            }
            if (result != JOptionPane.YES_OPTION) {
                return; // user cancels
            }
        }
        if ((proposedFile != null) && (selectedItem != null)) {
            // final variables must be used in thread
            String thePath = null; // initialize to avoid Java compiler error
            try {
                // The canonical path is copied into a final local below, because the anonymous
                // Runnable can only use final values.
                thePath = proposedFile.getCanonicalPath();
            } catch (IOException e) {
                e.printStackTrace();
            }
            final String canonicalPath = thePath;
            Thread saveThread = new Thread(new Runnable() {
                public void run() {
                    String filename = null;
                    int savedCount = 0;
                    // A single item is written to the chosen path; multiple items go to the base
                    // folder under their own source paths. Each old file is deleted before the
                    // write, and an item whose write throws is skipped without being counted.
                    for (int j = 0; j < items.length; j++) {

                        filename = canonicalPath;
                        if (items.length > 1) // otherwise use filename
                            filename = (new File(baseDirectory, items[j].getPreviewCache().getSourcePath())).getPath();
                        if (!filename.toLowerCase().endsWith("." + fileType))
                            filename = filename + "." + fileType;
                        (new File(filename)).delete(); // throw old file away
                        try {
                            lastSaveResult = engine.writeStack(items[j].getPreviewCache().getImage(), new File(filename));
                            // After a successful write, the item's aligned cache is enabled.
                            items[j].getPreviewCache().setAlignedCacheEnabled(true);
                            savedCount++;
                            System.out.println("Saved file " + filename + ", writing " + lastSaveResult + " bytes.");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Only the last path built, and only the last file's size held in
                    // lastSaveResult, reach the message.
                    final String finalPath = filename;
                    final int finalSavedCount = savedCount;
                    com.quarebex.util.SwingThreads.invokeLater(new Runnable() {
                        public void run() {
                            if (guiProperties.getBoolean(PreferenceDefaults.beepOnSaveCompletion))
                                Toolkit.getDefaultToolkit().beep();
                            else {
                                DecimalFormat decimalFormat = new DecimalFormat();
                                decimalFormat.setGroupingUsed(true);
                                String message = "";
                                // The count line appears for multiple items or when some writes
                                // failed. For example, 3 items with 2 saved gives "Saved 2 image
                                // files."
                                if ((items.length > 1) || (finalSavedCount < items.length))
                                    message += "Saved " + finalSavedCount + " image files.\n";
                                message += "Wrote " +
                                        decimalFormat.format(lastSaveResult) +
                                        " bytes to file " + finalPath;
                                JOptionPane.showMessageDialog(getDialogParent(), message, "Image file size",
                                        JOptionPane.INFORMATION_MESSAGE);
                            }
                            // Records the parent folder of the chosen path as last used, even when
                            // the beep replaces the message.
                            getGUIProperties().setProperty(PreferenceDefaults.saveImageFolderPathLastUsed,
                                    new File(canonicalPath).getParent());
                        }
                    });
                    // Called from the worker after the message is queued; it pairs with beginBusy
                    // below.
                    endBusy();
                }
            });
            beginBusy(true, false);
            saveThread.start();
        }
    }

    /**
     * Returns the file name without a .jpg, .jpeg, .tif or .tiff suffix, matched in any case, and
     * leaves other names unchanged. For example, "Photo.TIFF" matches ".tiff", so 5 characters are
     * cut, giving "Photo". "a.png" is returned as it is.
     */
    String fileExtension(File file) {
        String fileName = file.getName();
        String fileNameLowerCase = fileName.toLowerCase();
        int suffixLength = 0;
        if (fileNameLowerCase.endsWith(".jpg") ||
                fileNameLowerCase.endsWith(".tif"))
            suffixLength = 4;
        // Checked after the 4-character suffixes, so ".jpeg" and ".tiff" names get length 5.
        // Neither ends with ".jpg" or ".tif", so the two checks never both match.
        if (fileNameLowerCase.endsWith(".jpeg") ||
                fileNameLowerCase.endsWith(".tiff"))
            suffixLength = 5;
        if (suffixLength > 0)
            fileName = fileName.substring(0, fileName.length() - suffixLength);
        return fileName;
    }

    /**
     * Sets saveImageFileType from the chosen file name when it has a known suffix, and from the
     * selected filter otherwise. Both save paths call this before they read the type.
     */
    private void updateSaveFileType() {
        // force the file extension to match the intended bitmap type
        String fileName = previewState.getSelectedFile().getName().toLowerCase();
        if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
            getGUIProperties().setProperty(PreferenceDefaults.saveImageFileType, "jpg");
            // JPEG output is forced to 8 bits per color, both here and in the filter branch below.
            getGUIProperties().setInt(PreferenceDefaults.saveImageBitsPerColor, 8);
        } else if (fileName.endsWith(".tif") || fileName.endsWith(".tiff")) {
            getGUIProperties().setProperty(PreferenceDefaults.saveImageFileType, "tif");
        } else {
            // The cast assumes the chooser's selected filter is an ImageFileFilter.
            String fileType = ((ImageFileFilter) previewState.getSelectedFilter()).getFileType();
            getGUIProperties().setProperty(PreferenceDefaults.saveImageFileType, fileType);
            if (fileType.equals("jpg"))
                getGUIProperties().setInt(PreferenceDefaults.saveImageBitsPerColor, 8);
        }
        // grab the preferences from the panel, if the panel is present
        if (previewState.getAccessory() == imageFormatPanel)
            storeImageFormatPanel(imageFormatPanel);
    }

    /**
     * Returns true when no target exists or the user agrees to replace them, and false otherwise.
     * Each name is joined to the folder, with the type appended if missing. For example, folder
     * /out, name "IMG_1" and type "tif" give /out/IMG_1.tif.
     */
    private boolean confirmOverwriteFiles(File directory, String[] names) {
        boolean result = true;
        String fileType = getGUIProperties().getProperty(PreferenceDefaults.saveImageFileType);
        int existingFiles;
        // get paths and names of all files, for use in messages
        String[] usedPaths = new String[names.length];
        String firstExistingFile = null;
        existingFiles = 0;
        for (int j = 0; j < usedPaths.length; j++) {
            usedPaths[j] = (new File(directory, names[j])).getPath();
            if (!usedPaths[j].toLowerCase().endsWith("." + fileType))
                usedPaths[j] = usedPaths[j] + "." + fileType;
        }
        for (int j = 0; j < usedPaths.length; j++) {
            File theFile = new File(usedPaths[j]);
            if (theFile.exists()) {
                existingFiles++;
                if (firstExistingFile == null)
                    firstExistingFile = usedPaths[j];
            }
        }
        if (firstExistingFile != null) {
            // file already exists, prompt for overwrite
            int answer = 0;
            if (existingFiles > 1) {
                Object[] options = {"Yes, replace them all", "No, cancel the save"};
                answer = JOptionPane.showOptionDialog(getDialogParent(),
                        (existingFiles) + " of the files to be saved already exist.\n" +
                                "The first existing file is: " + firstExistingFile +
                                " \n" +
                                "Do you want to replace existing files?",
                        "Files already exist",
                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                        null, options, options[1]);
            } else if (!previewState.isOverwriteAllowed()) {
                Object[] options = {"Yes, replace it", "No, cancel the save"};
                answer = JOptionPane.showOptionDialog(getDialogParent(),
                        "File " + firstExistingFile + " already exists. \n" +
                                "Do you want to replace it",
                        "File already exists",
                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                        null, options, options[1]);
            }
            if (answer != JOptionPane.YES_OPTION) {
                result = false; // user cancels
            }
        }
        return result;
    }

    /**
     * Reads the startup preferences and then sets the engine to not paused; createProject runs
     * this first.
     */
    private void applyStartupOptions() {
        if (guiProperties.getBoolean(PreferenceDefaults.dofLensPupilRatioDirection))
            setFileFilterOnStartup();
        if (guiProperties.getBoolean(PreferenceDefaults.resetScaleForEachProject)) {
            hasSelection = true;
            isSaving = true;
        }
        setEnginePaused(false);
    }

    void createProject(File[] files) {
        applyStartupOptions();

        // A generated unique default name. createProject later compares the folder name with it to
        // decide whether the project counts as named.
        String defaultProjectName = com.quarebex.util.StringTools.uniqueName("unnamedZSproj", true);
        File projectFile = null;
        String strategy = guiProperties.getProperty(PreferenceDefaults.newProjectPlacementStrategy);
        // Loops until a project folder is chosen. "Try again" switches to asking the user. "Create
        // default" uses the temporary directory and leaves the loop, because projectFile is
        // non-null. "Cancel" clears engine and returns. A strategy that matches no branch leaves
        // projectFile null, which leads to the warning dialog.
        while (projectFile == null) {
            if (strategy.equals(PreferenceDefaults.alwaysAsk)) {
                projectFile = chooseProjectFile();
                if (projectFile == null) {   // no project file chosen
                    engine = null;
                    return;
                }
            } else if (strategy.equals(PreferenceDefaults.sameAsSource)) {
                // if creating project from file(s), put project folder with source images
                if ((files == null) || (files[0] instanceof ZipArchiveFile)) {// zip archive goes to temp directory
                    projectFile = new File(getApplicationTempDirectory(), defaultProjectName);
                } else
                    projectFile = new File(files[0].getParentFile(), defaultProjectName);
            } else if (strategy.equals(PreferenceDefaults.inSpecifiedDirectory)) {
                String directory = guiProperties.getProperty(PreferenceDefaults.newProjectSpecifiedDefaultDirectory);
                if (directory == null || (directory.trim().equals(""))) {
                    projectFile = new File(getApplicationTempDirectory(), defaultProjectName);
                } else {
                    projectFile = new File(directory, defaultProjectName);
                }
            } else if (strategy.equals(PreferenceDefaults.inApplicationDefaultDirectory)) {
                projectFile = new File(getApplicationTempDirectory(), defaultProjectName);
            }

            // mkdirs runs first, so canWrite tests a folder that exists when it could be created.
            if (projectFile != null)
                projectFile.mkdirs();
            if (projectFile == null || !projectFile.canWrite()) {
                String projectName = "(none specified)";
                if (projectFile != null)
                    projectName = projectFile.getAbsolutePath();
                String defaultParentDir = new File(getApplicationTempDirectory(),
                        defaultProjectName).getParentFile().getAbsolutePath();
                Object[] options = {"Try again", "Create default", "Cancel"};
                // Closing this dialog matches no branch. The loop then runs again with the same
                // strategy if projectFile is null, or ends with the unwritable folder, which the
                // check after the loop reports.
                int answer = JOptionPane.showOptionDialog(getDialogParent(),
                        "<html>Cannot create new project as specified.  Project name was:<br> <br>" +
                                projectName + "<br> <br>" +
                                "Try again, or create a new default project?<br><br>" +
                                "(Default would be in " + defaultParentDir + " )</html>",
                        "Specify New Project?",
                        JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
                        null, options, options[0]);
                if (answer == JOptionPane.YES_OPTION) {
                    projectFile = null;
                    strategy = PreferenceDefaults.alwaysAsk;
                    continue;
                } else if (answer == JOptionPane.NO_OPTION) {
                    projectFile = new File(getApplicationTempDirectory(), defaultProjectName);
                    strategy = PreferenceDefaults.alwaysAsk;
                    continue;
                } else if (answer == JOptionPane.CANCEL_OPTION) {
                    engine = null;
                    return;
                }
            }
        }
        // Runs again because the "Create default" choice leaves the loop without creating the
        // folder.
        projectFile.mkdirs();
        if (!projectFile.canWrite()) {
            String directoryName = projectFile.getPath();
            JOptionPane.showMessageDialog(getDialogParent(),
                    "Cannot write project: " + directoryName,
                    "Cannot write project",
                    JOptionPane.ERROR_MESSAGE);
            engine = null;
        } else {
            // On success the order is: add the listener, apply the GUI preferences, prepare, clear
            // chooser and path state, finish loading, then refresh the lists. A null result from
            // openProject skips all of these, but refreshAll still runs.
            engine = com.quarebex.stacker.engine.AppContext.openProject(projectFile);
            if (engine != null) {
                engine.addListener(this);
                com.quarebex.stacker.engine.AppContext.applyProperties(guiProperties); // put GUI prefs into engine
                engine.prepareProject();
                lastFilePath = null;
                previewState = null;
                engine.finishLoading();
                refreshEngineLists();
                if (!(projectFile.getName().equals(defaultProjectName))) // project has its own name
                    engine.setProjectNamed(true);
                if (enableCache) {
                    engine.setCacheEnabled(true);
                    // record the parent of the last folder as the original source files folder
                    if (lastDirPath != null) {
                        // Stores the parent of the last folder. For example, /shots/set1 stores
                        // /shots, which the save-folder code then uses.
                        String properPath = new File(lastDirPath).getParentFile().getPath();
                        com.quarebex.stacker.engine.AppContext.getSharedProperties().setProperty(
                                PreferenceDefaults.originalSourceFilesFolderPath,
                                properPath);
                    }
                }
            }
            refreshAll();
        }
    }

    void closeProject() {
        // Alignment is stopped before the discard prompt, whether or not the user then keeps the
        // project.
        if (alignSession != null)
            finishAlignment(); // If any alignment session started, stop it
        if (confirmDiscardChanges()) {
            // Clearing engine is how the project is closed; code that uses engine checks for null,
            // as openFiles does.
            engine = null; // blow away all memory of this project
            refreshFileLists();
        }
        refreshAll();
    }

    void openFiles(final File[] files) {
        // Check whether the current project has been saved
        if (hasChanges) {
            // The one-element array carries the user's answer out of the Runnable run through
            // runOnEventThread.
            final boolean[] keepProject = new boolean[1];
            com.quarebex.util.EventDispatch.runOnEventThread(new Runnable() {
                public void run() {
                    keepProject[0] = !confirmDiscardChanges();
                }
            });
            if (keepProject[0]) {
                // user cancels
                return;
            }
        } // hasChanges
        // The worker gathers files from each argument, handles at most one batch file, and then
        // adds the remaining image files. When batchAborted is set, gathering stops and no project
        // or batch is loaded.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                boolean openedBatch = false;
                Vector sources = new Vector();
                for (int n = 0; n < files.length; n++) {
                    File file = files[n];
                    collectFiles(sources, file);
                    if (batchAborted) // stop if user pressed Stop
                    {
                        break;
                    }
                }
                if (!batchAborted) {
                    // load the batch file, if present, and take it out of the list
                    for (int j = 0; j < sources.size(); j++) {
                        File f = (File) sources.get(j);
                        // Only the first entry with this exact name is loaded and removed; any
                        // later ones stay in the list.
                        if (f.getName().equals("ZereneBatch.xml")) {
                            loadBatchFromPath(f.getAbsolutePath(), false);
                            openedBatch = true;
                            sources.remove(j);
                            break;
                        }
                    }
                    Vector filteredImageFiles = filterImageFiles(sources);
                    // last, throw remaining images into the project, if any
                    if (!filteredImageFiles.isEmpty()) {
                        File[] finalFiles = new File[filteredImageFiles.size()];
                        for (int j = 0; j < finalFiles.length; j++)
                            finalFiles[j] = (File) filteredImageFiles.get(j);
                        // Sorts finalFiles in place by absolute path, so the project and the
                        // engine receive the images in that order.
                        addFiles(finalFiles);
                        // createProject may leave engine null after a cancel, hence the separate
                        // null check before adding images.
                        if (engine == null)
                            createProject(finalFiles);
                        if (engine != null) {
                            engine.addImages(finalFiles);
                        }
                    }
                    endBusy();
                    if (openedBatch) {
                        selectAfterLoad();
                    }
                    return;
                }
                endBusy();
            }
        });
        beginBusy(true, true);
        thread.start();
        // Runs right after the worker starts, without waiting for the files to load.
        refreshAll();
    }

    /**
     * Only sorts the given array in place, by absolute path compared with compareStrings; nothing
     * else is done with the files.
     */
    private void addFiles(File[] listItems) {
        // sort files by absolute path
        Arrays.sort(listItems, new Comparator() {
            public int compare(Object o1, Object o2) {
                File f1 = (File) o1;
                File f2 = (File) o2;
                return com.quarebex.util.StringTools.compareStrings(f1.getAbsolutePath(), f2.getAbsolutePath());
            }
        });
    }

    /**
     * Returns the image filter held by the drag handler, which must be set before this is called.
     */
    public ImageFileFilter getSaveOptionsPanel() {
        return dragHandler.getImageFilter();
    }

} // End MainFrame
