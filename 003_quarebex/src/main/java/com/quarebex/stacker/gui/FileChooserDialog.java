/*
 * Puts one file-chooser API in front of two back ends, an AWT FileDialog or a Swing JFileChooser,
 * and the constructor creates exactly one of them. The choice depends on a saved preference and on
 * whether multi-selection is requested and available. Each setter records its value in a field and
 * forwards it to the live back end; settings FileDialog cannot express are only recorded. For the
 * native dialog, directory and fileName carry the location into each showing and the user's choice
 * out of it. If the native dialog keeps closing too fast, fallBackToSwing builds a JFileChooser
 * from the recorded fields, drops the native dialog and clears the preference.
 */
package com.quarebex.stacker.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;

public class FileChooserDialog {
    /**
     * Values equal JFileChooser's APPROVE_OPTION and CANCEL_OPTION, so callers can compare either
     * back end's result against the same numbers.
     */
    public static int APPROVE_OPTION = 0;
    public static int CANCEL_OPTION = 1;
    /**
     * Selection modes are passed straight to JFileChooser.setFileSelectionMode, so they must keep
     * JFileChooser's values for FILES_ONLY (0), DIRECTORIES_ONLY (1) and FILES_AND_DIRECTORIES
     * (2).
     */
    public static int DIRECTORIES_ONLY = 1;
    public static int FILES_AND_DIRECTORIES = 2;
    public static String FILE_FILTER_PROPERTY = "fileFilterChanged";
    public static int FILES_ONLY = 0;
    public static String DIRECTORY_PROPERTY = "directoryChanged";
    // Compare to SELECTED_FILE_CHANGED_PROPERTY in JFileChooser
    public static String SELECTED_FILE_PROPERTY = "SelectedFileChangedProperty";
    /**
     * Read from the GUI properties in each instance's field initializers, which run before any
     * constructor body, so MainFrame's instance must already exist. showNativeDialog counts a
     * showing as real only if it stayed up longer than this.
     */
    long visibleThresholdMillis = MainFrame.getInstance().getGUIProperties().getInt(PreferenceDefaults.fileDialogMinimumDialogTimeKey);
    /**
     * Upper bound on native showings per call; a value of zero or less skips the loop and falls
     * back to Swing at once.
     */
    int maxAttempts = MainFrame.getInstance().getGUIProperties().getInt(PreferenceDefaults.fileDialogMaximumTriesKey);
    /**
     * Bit tested in the constructor's dialogCharacteristics argument.
     */
    public static int MULTI_SELECTION_FLAG = 1;
    /**
     * Set as a side effect of isMultipleSelectionSupported and then used for the reflective
     * setMultipleMode and getFiles calls. The first construction always runs that probe, so the
     * field is filled before any instance exists.
     */
    static Class fileDialogClass;
    /**
     * Limits the diagnostic print in the constructor to the first instance.
     */
    static boolean multiSelectionChecked = false;
    JFileChooser chooser;
    FileDialog nativeDialog;
    /**
     * Kept here because FileDialog has no such mode; getSelectedFile, setSelectedFile and
     * showNativeDialog branch on it.
     */
    int fileSelectionMode = FileChooserDialog.FILES_AND_DIRECTORIES;
    JComponent accessory;
    /**
     * Native-dialog state: the folder and bare file name applied to the next showing, overwritten
     * with the user's choice after it, and combined by getSelectedFile.
     */
    String directory = null;
    String fileName = null;
    /**
     * Last filter given to setFileFilter; matched against filterEntries by reference, not by
     * equals.
     */
    FileFilter currentFilter;
    /**
     * Native-dialog filters in the order added, each with the one adapter instance that FileDialog
     * is given, so getFileFilter can map back by reference.
     */
    Vector<FilterEntry> filterEntries = new Vector<FilterEntry>();
    /**
     * Kept for both back ends so fallBackToSwing can attach them to the new chooser; the native
     * dialog never notifies them.
     */
    Vector<PropertyChangeListener> propertyListeners = new Vector<PropertyChangeListener>();
    FileSystemView fileSystemView = null;
    boolean acceptAllFilterUsed = false;
    String approveButtonText = null;
    String approveButtonToolTipText = null;
    String dialogName = null;
    /**
     * Last argument to setCurrentDirectory, null included, used to seed the chooser on fallback.
     */
    File currentDirectory = null;
    boolean multiSelectionEnabled = false;
    /**
     * FileDialog.LOAD or SAVE, set by showOpenDialog or showSaveDialog just before
     * showNativeDialog applies it.
     */
    int dialogType;
    String dialogTitle = "";
    /**
     * Set by setRescanOnShow; the native dialog reads the folder afresh on every showing anyway.
     */
    boolean rescanOnShow = false;

    /**
     * Pairs a Swing filter with the AWT adapter made for it, so either can be found from the
     * other.
     */
    class FilterEntry {
        FileFilter filter;
        FilenameFilterAdapter filenameFilter;

        FilterEntry(FileFilter filter, FilenameFilterAdapter filenameFilter) {
            this.filter = filter;
            this.filenameFilter = filenameFilter;
        }
    }

    class FilenameFilterAdapter implements FilenameFilter {
        FileFilter filter;

        FilenameFilterAdapter(FileFilter filter) {
            this.filter = filter;
        }

        /**
         * FileDialog passes a folder and a name; they are joined into a File so the Swing filter's
         * accept(File) can judge it.
         */
        public boolean accept(File dir, String name) {
            return filter.accept(new File(dir, name));
        }
    }

    /**
     * Return TRUE if the system supports multiple-selection file dialogs
     * via the java.awt.FileDialog interface.
     */
    static public boolean isMultipleSelectionSupported() {
        // Support is probed by looking up FileDialog.setMultipleMode(boolean) by reflection: true
        // if the method exists, otherwise false. The lookup repeats on every call and also stores
        // the class in fileDialogClass for later reflective calls.
        boolean supported = false;
        try {
            fileDialogClass = Class.forName("java.awt.FileDialog");
            try {
                Class[] argTypes = {boolean.class};
                fileDialogClass.getMethod("setMultipleMode", argTypes);
                supported = true;
            } catch (NoSuchMethodException e) {
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return supported;
    }


    /**
     * Only the MULTI_SELECTION_FLAG bit of dialogCharacteristics is read. Example: with the native
     * preference on, flags 0 gives a FileDialog owned by MainFrame, and flags 1 gives a FileDialog
     * only if setMultipleMode exists, otherwise a JFileChooser. With the preference off, a
     * JFileChooser is always made.
     */
    public FileChooserDialog(int dialogCharacteristics) {
        if (!multiSelectionChecked) {
            System.out.println("Is multiple selection mode supported by FileDialog: " + isMultipleSelectionSupported());
            multiSelectionChecked = true;
        }

        // Create the appropriate file dialog based on our preference
        // (if multiple selection is requested, check it's supported)
        if (MainFrame.getInstance().getGUIProperties().getBoolean(PreferenceDefaults.useSystemNativeFileChooserKey) &&
                ((dialogCharacteristics & MULTI_SELECTION_FLAG) == 0 || isMultipleSelectionSupported())) {
            nativeDialog = new FileDialog(MainFrame.getInstance());
        } else {
            chooser = new JFileChooser();
        }
    }

    /**
     * No flags, so a multi-selection request never forces Swing here.
     */
    public FileChooserDialog() {
        this(0);
    }

    /**
     * Creates an FileChooserDialog that is initialized with respect to the
     * given directory.
     *
     * @param directory the directory to treat as "current" in the dialog
     */
    public FileChooserDialog(String directory) {
        this();
        // A null path leaves the back end's default directory.
        if (directory != null)
            setCurrentDirectory(new File(directory));
    }

    /**
     * Creates an FileChooserDialog that is initialized with respect to the
     * given directory.
     *
     * @param directory the directory to treat as "current" in the dialog
     */
    public FileChooserDialog(File directory) {
        this();
        // Unlike the String form, null is passed on; the native side then keeps its recorded
        // directory.
        setCurrentDirectory(directory);
    }

    /**
     * Return TRUE if the user has chosen to show a system-native file
     * dialog box. That dialog asks before replacing a file, so callers need not ask again.
     */
    public boolean isOverwriteAllowed() {
        // Turns false after fallBackToSwing clears nativeDialog.
        return (nativeDialog != null);
    }

    /**
     * Adds the specified file filter to the user-choosable file filter list.
     *
     * @param filter the FileFilter to add to the choosable file filter list
     * @see javax.swing.filechooser.FileFilter
     */
    public void addChoosableFileFilter(FileFilter filter) {
        // On the native side the entry is appended before setFileFilter looks it up, so every
        // added filter becomes the active one and the last one added wins. Adding the same filter
        // twice makes two entries.
        if (chooser != null) {
            chooser.addChoosableFileFilter(filter);
        }
        if (nativeDialog != null) {
            filterEntries.addElement(new FilterEntry(filter, new FilenameFilterAdapter(filter)));
            setFileFilter(filter);
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // Recorded even for the native dialog so fallBackToSwing can attach the listener later.
        propertyListeners.add(listener);
        if (chooser != null) {
            chooser.addPropertyChangeListener(listener);
        }
    }

    /**
     * Returns true if a Swing file chooser is in use or we are
     * running on Mac OS X.
     */
    public boolean isAvailable() {
        boolean available = false;
        // True on Mac OS X whichever back end is live.
        if (chooser != null || ComputerConfiguration.isMacOSX()) {
            available = true;
        }
        return available;
    }

    /**
     * Convenience method to throw an exception if multi-file selection
     * isn't supported.
     */
    public void requireMultiSelectionSupport() {
        // Checks only what the platform's FileDialog offers, not which back end this instance uses
        // or whether multi-selection was enabled; throws a RuntimeException when unsupported.
        if (!isMultipleSelectionSupported()) {
            throw new RuntimeException("Internal programming error: ZSFileChooser.getSelectedFiles called unexpectedly!");
        }
    }

    /**
     * Get the accessory component.
     */
    public JComponent getParamsPanel() {
        JComponent c = null;
        // The native dialog has no accessory, so null is returned even after setAccessory stored
        // one.
        if (chooser != null) {
            c = chooser.getAccessory();
        }
        return c;
    }

    /**
     * Gets the choosable file filters.
     *
     * @return a FileFilter array containing all the choosable file filters
     */
    public FileFilter[] getChoosableFileFilters() {
        FileFilter[] filters = null;
        if (chooser != null) {
            filters = chooser.getChoosableFileFilters();
        }
        if (nativeDialog != null) {
            // A fresh array of the recorded filters in the order added; the accept-all setting is
            // not reflected.
            filters = new FileFilter[filterEntries.size()];
            for (int i = 0; i < filterEntries.size(); i++) {
                filters[i] = filterEntries.get(i).filter;
            }
        }
        return filters;
    }

    /**
     * Gets the current directory.
     *
     * @return the current directory
     */
    public File getCurrentDirectory() {
        File currentDir = null;
        if (chooser != null) {
            currentDir = chooser.getCurrentDirectory();
        }
        if (nativeDialog != null) {
            // Whatever setCurrentDirectory, setSelectedFile or the last showing recorded; before
            // any of these, the user's home folder.
            if (directory != null) {
                currentDir = new File(directory);
            } else {
                currentDir = new File(System.getProperty("user.home"));
            }
        }
        return currentDir;
    }

    /**
     * Gets the dialog title.
     *
     * @see #setDialogTitle
     */
    public String getDialogTitle() {
        String title = null;
        if (chooser != null) {
            title = chooser.getDialogTitle();
        }
        if (nativeDialog != null) {
            // Read back from the dialog, which showNativeDialog re-titles from dialogTitle on
            // every attempt.
            title = nativeDialog.getTitle();
        }
        return title;
    }

    /**
     * Gets the currently selected file filter.
     *
     * @return the current file filter
     * @see javax.swing.filechooser.FileFilter
     */
    public FileFilter getFileFilter() {
        FileFilter filter = null;
        if (chooser != null) {
            filter = chooser.getFileFilter();
        }
        if (nativeDialog != null) {
            // Maps the dialog's current FilenameFilter back to its Swing filter by reference. The
            // result is null if no filter is set or the dialog's filter is not one of ours; if
            // several entries match, the last one wins.
            FilenameFilter currentFilter = nativeDialog.getFilenameFilter();
            for (int i = 0; i < filterEntries.size(); i++) {
                if (filterEntries.get(i).filenameFilter == currentFilter) {
                    filter = filterEntries.get(i).filter;
                }
            }
        }
        return filter;
    }

    /**
     * Returns the current file-selection mode.
     */
    public int getFileSelectionMode() {
        return fileSelectionMode;
    }

    /**
     * Returns the FileSystemView of the Swing chooser, or null if
     * a native dialog is being used.
     */
    public FileSystemView getFileSystemView() {
        FileSystemView view = null;
        if (chooser != null) {
            view = chooser.getFileSystemView();
        }
        if (nativeDialog != null) {
        }
        return view;
    }

    /**
     * Returns the selected file, or null if there is none.
     */
    public File getSelectedFile() {
        File selected = null;
        if (chooser != null) {
            selected = chooser.getSelectedFile();
        }
        if (nativeDialog != null) {
            // In DIRECTORIES_ONLY mode the folder itself is the selection; with no folder
            // recorded there is no selection.
            if (fileSelectionMode == DIRECTORIES_ONLY) {
                selected = (directory != null) ? new File(directory) : null;
            } else {
                // Otherwise both parts are needed, e.g. directory "/data/shots" and fileName
                // "a.tif" give /data/shots/a.tif; either one missing gives null.
                if (fileName != null && directory != null) {
                    selected = new File(directory, fileName);
                } else {
                    selected = null;
                    System.out.println("FileDialog.getSelectedFile() returns null");
                }
            }
        }

        return selected;
    }

    /**
     * If you requested multiple files from the file dialog, this method
     * lets you retrieve them.
     *
     * @return the selected files
     */
    public File[] getSelectedFiles() {
        File[] selected = null;
        if (chooser != null) {
            selected = chooser.getSelectedFiles();
        }
        if (nativeDialog != null) {
            // Throws before the reflective call if the platform lacks multi-selection; that
            // exception is outside the try and reaches the caller.
            requireMultiSelectionSupport();

            // FileDialog's "getFiles" is invoked reflectively.
            try {
                Class[] argTypes = {};
                // Any reflective failure below is printed and leaves the result null.
                Method m = fileDialogClass.getMethod("getFiles", argTypes);
                Object ret = m.invoke(nativeDialog);
                selected = (File[]) ret;
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return selected;
    }

    public Dimension getDialogSize() {
        Dimension d = null;
        if (chooser != null) {
            d = chooser.getSize();
        }
        if (nativeDialog != null) {
            d = nativeDialog.getSize();
            // Native size is clamped to at least 600x400 as a whole: 800x300 becomes 600x400,
            // shrinking the width too.
            if (d.height < 400 || d.width < 600) {
                d = new Dimension(600, 400);
            }

        }
        return d;
    }

    /**
     * Determines whether the AcceptAll FileFilter is used as an available choice in
     * the choosable filter list.  Ignored on the native dialog.
     *
     * @param b false if the AcceptAll option should not be used
     */
    public void setAcceptAllFileFilterUsed(boolean b) {
        // Recorded so fallBackToSwing can apply it; FileDialog has no accept-all choice.
        acceptAllFilterUsed = b;
        if (chooser != null) {
            chooser.setAcceptAllFileFilterUsed(acceptAllFilterUsed);
        }
        if (nativeDialog != null) {
        }
    }

    /**
     * Sets the accessory component.  This will be ignored on
     * the native dialog.
     *
     * @param accessory the accessory component to be set
     */
    public void setAccessory(JComponent accessory) {
        this.accessory = accessory;
        if (chooser != null) {
            chooser.setAccessory(accessory);
        }
        if (nativeDialog != null) {
        }
    }

    /**
     * Sets the text used in the ApproveButton in the FileChooserUI.
     */
    public void setApproveButtonText(String approveButtonText) {
        // Stored for fallBackToSwing; FileDialog has no approve-button text.
        this.approveButtonText = approveButtonText;
        if (chooser != null) {
            chooser.setApproveButtonText(approveButtonText);
        }
        if (nativeDialog != null) {
        }
    }

    /**
     * Sets the tooltip text used in the ApproveButton.  This will
     * be ignored on the native dialog.
     */
    public void setApproveButtonToolTipText(String toolTipText) {
        approveButtonToolTipText = toolTipText;
        if (chooser != null) {
            chooser.setApproveButtonToolTipText(approveButtonToolTipText);
        }
        if (nativeDialog != null) {
        }
    }

    /**
     * Sets the current directory.
     *
     * @param dir the current directory to point to
     * @see #getCurrentDirectory
     */
    public void setCurrentDirectory(File dir) {
        // Recorded unconditionally, null included, for fallBackToSwing; the native directory
        // changes only for a non-null folder.
        currentDirectory = dir;
        if (chooser != null) {
            chooser.setCurrentDirectory(dir);
        }
        if (nativeDialog != null) {
            if (dir != null) {
                // Only affects the next invocation's directory
                directory = dir.getPath();
            }
        }
    }

    /**
     * Sets the dialog title.
     *
     * @see #getDialogTitle
     */
    public void setDialogTitle(String dialogTitle) {
        // Kept in a field because showNativeDialog re-applies it before every attempt.
        this.dialogTitle = dialogTitle;
        if (chooser != null) {
            chooser.setDialogTitle(dialogTitle);
        }
        if (nativeDialog != null) {
            nativeDialog.setTitle(dialogTitle);
        }
    }

    /**
     * Sets the file filter.
     *
     * @see javax.swing.filechooser.FileFilter
     */
    public void setFileFilter(FileFilter filter) {
        // On the native side the dialog's filter changes only if this exact filter object was
        // added through addFileFilter; currentFilter is updated regardless.
        currentFilter = filter;
        if (chooser != null) {
            chooser.setFileFilter(filter);
        }
        if (nativeDialog != null) {
            for (int i = 0; i < filterEntries.size(); i++) {
                if (filterEntries.get(i).filter == currentFilter) {
                    nativeDialog.setFilenameFilter(filterEntries.get(i).filenameFilter);
                }
            }
        }
        // FileChooserDialog does not fire PropertyEvents through the
        // property listeners for the native dialogs
    }

    /**
     * Sets the file selection mode.
     * Mode can be FILES_ONLY, DIRECTORIES_ONLY, FILES_AND_DIRECTORIES.
     */
    public void setFileSelectionMode(int mode) {
        // The native dialog has no mode setting; the field alone steers how its result is read.
        fileSelectionMode = mode;
        if (chooser != null) {
            chooser.setFileSelectionMode(fileSelectionMode);
        }
        if (nativeDialog != null) {
        }
    }

    /**
     * Sets the filesystem view.  Ignored on the native dialog.
     *
     * @param fileSystemView the FileSystemView that will be used
     */
    public void setFileSystemView(FileSystemView fileSystemView) {
        // Stored for fallBackToSwing.
        this.fileSystemView = fileSystemView;
        if (chooser != null) {
            chooser.setFileSystemView(fileSystemView);
        }
        if (nativeDialog != null) {
        }
    }

    /**
     * Sets the file view.  Ignored on the native dialog.
     *
     * @param fileView a fileView object used for retrieving file
     *                 information such as filenames and icons
     */
    public void setFileView(FileView fileView) {
        // Not recorded, so a fallback chooser is created without it.
        if (chooser != null) {
            chooser.setFileView(fileView);
        }
        if (nativeDialog != null) {
        }
    }

    /**
     * Sets the multi-selection property.  On the native dialog, enabling it
     * requires FileDialog support for multiple selection.
     */
    public void setMultiSelectionEnabled(boolean enabled) {
        multiSelectionEnabled = enabled;
        if (chooser != null) {
            chooser.setMultiSelectionEnabled(enabled);
        }
        if (nativeDialog != null) {
            // Enabling on a platform without multi-selection throws from
            // requireMultiSelectionSupport, after the field was already set. Disabling skips that
            // check, and a missing setMultipleMode is then ignored without a trace.
            if (enabled) {
                requireMultiSelectionSupport();
            }

            // FileDialog's "setMultipleMode" is invoked reflectively.
            try {
                Class[] argTypes = {boolean.class};
                Method m = fileDialogClass.getMethod("setMultipleMode", argTypes);
                m.invoke(nativeDialog, new Boolean(enabled));
            } catch (NoSuchMethodException e) {
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the preferred size of the file chooser.
     */
    public void setPreferredSize(Dimension size) {
        // Forwarded only, not stored, so a fallback chooser does not receive it.
        if (chooser != null) {
            chooser.setPreferredSize(size);
        }
        if (nativeDialog != null) {
            nativeDialog.setPreferredSize(size);
        }
    }

    // Shows the native dialog, retrying while it closes faster than the minimum
    // dialog time.  If it never stays open long enough, switches to JFileChooser.
    int showNativeDialog() {
        boolean success = false;

        // FileDialog is modal, so setVisible(true) blocks until it closes and the measured time is
        // how long it was on screen. Example: a threshold of 500 ms and three attempts that close
        // after 20, 30 and 25 ms give no success, so fallBackToSwing runs.
        for (int i = 0; !success && i < maxAttempts; i++) {
            // Title, mode, folder and name are re-applied on each attempt so every retry opens the
            // same way.
            nativeDialog.setTitle(dialogTitle);
            nativeDialog.setMode(dialogType);
            if (fileSelectionMode == DIRECTORIES_ONLY) {
                // DIRECTORIES_ONLY puts an instruction into the file-name field; a recorded
                // fileName applied just below would replace it.
                nativeDialog.setFile("(Go inside desired folder and click button)");
            }
            if (directory != null)
                nativeDialog.setDirectory(directory);
            // Blank or whitespace-only names are not applied.
            if (fileName != null && !fileName.trim().equals(""))
                nativeDialog.setFile(fileName);
            long start = System.currentTimeMillis();
            nativeDialog.setVisible(true);
            long stop = System.currentTimeMillis();
            System.out.println("FileDialog 'visible' for " + (stop - start) + " milliseconds");
            // The test is strictly longer than the threshold, and a user who dismisses the dialog
            // quickly also counts as a failed attempt and sees it again.
            if ((stop - start) > visibleThresholdMillis) {
                //  We assume that the dialog executed correctly.
                success = true;
            }
        }
        if (!success) {
            fallBackToSwing();
            // The 0 returned here is replaced by the caller, which finds chooser now set and shows
            // the Swing dialog in the same call.
            return 0;
        }
        int ret;
        // getFile is null when the dialog was dismissed without a choice.
        if (nativeDialog.getFile() == null) {
            ret = CANCEL_OPTION;
        } else {
            ret = APPROVE_OPTION;
        }
        // Recorded even on cancel, so the next showing starts in the folder last visited.
        directory = nativeDialog.getDirectory();
        if (fileSelectionMode == DIRECTORIES_ONLY) {
            // We don't need the fileName
            fileName = null;
        } else {
            String selected = nativeDialog.getFile();
            if (selected != null) {
                // Only the last path element is kept, since directory already holds the folder.
                fileName = new File(selected).getName();
            }
        }
        return ret;
    }

    void fallBackToSwing() {
        // The getters used below (getSelectedFile, getChoosableFileFilters, getDialogTitle) check
        // chooser first and nativeDialog second. While nativeDialog is still set they therefore
        // return the native-side state, which is why nativeDialog is cleared only after copying.
        chooser = new JFileChooser();
        chooser.setCurrentDirectory(currentDirectory);
        chooser.setSelectedFile(getSelectedFile());
        FileFilter[] filters = getChoosableFileFilters();
        for (FileFilter f : filters) {
            chooser.addChoosableFileFilter(f);
        }
        if (accessory != null) {
            chooser.setAccessory(accessory);
        }
        for (PropertyChangeListener l : propertyListeners) {
            chooser.addPropertyChangeListener(l);
        }
        chooser.setDialogTitle(getDialogTitle());
        if (fileSystemView != null) {
            chooser.setFileSystemView(fileSystemView);
        }
        chooser.setFileSelectionMode(fileSelectionMode);
        chooser.setAcceptAllFileFilterUsed(acceptAllFilterUsed);
        if (approveButtonText != null) {
            chooser.setApproveButtonText(approveButtonText);
        }
        if (approveButtonToolTipText != null) {
            chooser.setApproveButtonToolTipText(approveButtonToolTipText);
        }
        if (dialogName != null) {
            chooser.setName(dialogName);
        }
        chooser.setMultiSelectionEnabled(multiSelectionEnabled);
        // Turn off native dialog for session and for user prefs
        nativeDialog = null;
        // The warning appears on MainFrame's active window before the caller's Swing dialog is
        // shown.
        JOptionPane.showMessageDialog(MainFrame.getInstance().getDialogParent(), "The system native File Chooser is not working.  Switched automatically to JFileChooser.", "Switched automatically to JFileChooser", JOptionPane.WARNING_MESSAGE);
        MainFrame.getInstance().getGUIProperties().setBoolean(PreferenceDefaults.useSystemNativeFileChooserKey, false);
    }

    /**
     * When set, the Swing chooser re-reads its current folder each time the open dialog is shown,
     * so files added since the last showing appear.
     */
    public void setRescanOnShow(boolean rescan) {
        rescanOnShow = rescan;
    }

    /**
     * Pops up an "Open File or Directory" file dialog.
     *
     * @param parent parent window for the dialog
     * @return the return state of the file chooser on popdown:
     */
    public int showOpenDialog(Component parent) {
        // The parent argument is not used; the Swing dialog is parented on MainFrame's active
        // window. The native branch runs first so that, if it falls back, the second branch shows
        // the new chooser and its result is returned instead.
        int returnVal = 0;
        if (nativeDialog != null) {
            dialogType = FileDialog.LOAD;
            returnVal = showNativeDialog();
        }
        if (chooser != null) {
            if (rescanOnShow)
                chooser.rescanCurrentDirectory();
            returnVal = chooser.showOpenDialog(MainFrame.getInstance().getDialogParent());
        }
        return returnVal;
    }

    /**
     * Pops up a "Save File or Directory" file dialog.
     *
     * @param parent parent window for the dialog
     * @return the return state of the file chooser on popdown:
     */
    public int showSaveDialog(Component parent) {
        // Same flow as showOpenDialog, with FileDialog.SAVE and the Swing save dialog.
        int returnVal = 0;
        if (nativeDialog != null) {
            dialogType = FileDialog.SAVE;
            returnVal = showNativeDialog();
        }
        if (chooser != null) {
            returnVal = chooser.showSaveDialog(MainFrame.getInstance().getDialogParent());
        }
        return returnVal;
    }

    /**
     * Sets the selected file.
     *
     * @param file the selected file
     */
    public void setSelectedFile(File file) {
        if (chooser != null) {
            chooser.setSelectedFile(file);
        }
        if (nativeDialog != null) {

            // FileDialog has no equivalent, so the directory and file name
            // are recorded for the next showing of the dialog.
            if (file == null) {
                // Null clears only the name; the recorded folder stays.
                fileName = null;
            } else if (file.getParentFile() == null) {
                // A bare name such as "out.tif" keeps the current folder and is taken as the name
                // even in DIRECTORIES_ONLY mode, since this test comes first.
                fileName = file.getName();
            } else if (fileSelectionMode == DIRECTORIES_ONLY) {
                // In DIRECTORIES_ONLY mode the whole path is the folder, e.g. "/a/b".
                directory = file.getPath();
                // We don't need the fileName
                fileName = null;
            } else {
                // Otherwise "/a/b/c.tif" splits into directory "/a/b" and fileName "c.tif".
                directory = file.getParentFile().getPath();
                fileName = file.getName();
            }
        }
    }

    public void setName(String dialogName) {
        // Stored so fallBackToSwing can name the new chooser.
        this.dialogName = dialogName;
        if (chooser != null) {
            chooser.setName(dialogName);
        }
        if (nativeDialog != null) {
        }
    }
}
