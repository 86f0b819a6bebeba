/*
 * Drives the main application window: it keeps the open project engine, lazily builds the output
 * image and console internal frames on the desktop pane, and saves window layout and preferences.
 * Opening a project runs canCloseProject, then the project chooser, then the directory checks in
 * isDirectoryFile, then isImageFile on a background thread, followed by findMissingImages on the
 * event thread. Exiting runs queueExit, then canCloseProject, then a one-shot timer that saves
 * layout through saveLayoutProperties and onItemRemoved. Finally setStackingMode writes a log and
 * ends the JVM. The engine and isModified fields are written from both the event thread and the
 * project-opening thread.
 */
package com.quarebex.stacker.gui;

import com.quarebex.util.ApplicationProperties;
import com.quarebex.util.EventDispatch;
import com.quarebex.util.Hashing;
import com.quarebex.util.PropertiesWriter;
import com.quarebex.stacker.engine.AppContext;
import com.quarebex.stacker.engine.PreviewImageCache;
import com.quarebex.stacker.engine.ResultEntry;
import com.quarebex.stacker.events.StackerListener;
import com.quarebex.stacker.gui.batch.BatchQueueManager;
import com.quarebex.stacker.gui.batch.TaskSelectionDialog;
import com.quarebex.stacker.gui.chooser.DialogHost;
import com.quarebex.stacker.gui.chooser.FileChooserSupport;
import com.quarebex.stacker.gui.chooser.ProjectFileFilter;
import com.quarebex.stacker.gui.controller.PanelController;
import com.quarebex.stacker.gui.dofcalculator.DOFCalculatorDialog;
import com.quarebex.stacker.gui.stereocalculator.StereoCalculatorDialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Main window that also receives engine events, since isImageFile registers it as a listener on
 * each project it opens.
 */
public class MainFrame
    extends JFrame
    implements StackerListener
{
    /**
     * Self reference so anonymous inner classes, such as the close timer and the dialog runnables,
     * can pass the window as a parent or listener.
     */
    MainFrame frame = this;
    static MainFrame instance = null;

    JSplitPane mainSplitPane;
    JDesktopPane desktopPane;
    JSplitPane splitPane;

    /**
     * Open-project chooser, built once by prepareOpenProjectChooser and then reused, so its
     * settings carry over between opens in a session.
     */
    FileChooserDialog undoState = null;
    /**
     * When this chooser exists, saveLayoutProperties stores its current directory.
     */
    FileChooserDialog batchFileChooser = null;
    /**
     * Reset to null whenever a project opens successfully.
     */
    FileChooserDialog previewState = null;
    /**
     * Chooser that findMissingImages uses to relocate moved source images; it must already exist
     * when that check runs.
     */
    FileChooserDialog fileAddedHandler = null;

    /**
     * The open project, or null when none is open; canCloseProject nulls it after closing and
     * isImageFile replaces it on the opening thread.
     */
    AppContext engine = null;

    /**
     * When true, the close timer skips saving layout unless the close is forced.
     */
    boolean busy2 = false;

    /**
     * When true, closing never saves layout properties, not even on a forced close.
     */
    static boolean showStatusBar = false;

    /**
     * While set, canCloseProject deletes a temporary export folder named on the command line the
     * first time no project is left open, then clears it.
     */
    static boolean enableCache;


    ApplicationProperties guiProperties;
    OutputView firstWindow = null;
    OutputView outputView = null;

    /**
     * Pending maximize state of the output view: -1 unknown, 0 already applied, 1 maximized;
     * setOutputImageDisplay applies a nonzero value once and then sets it to 0.
     */
    int currentColumn;
    /**
     * One-shot flag: the next setOutputImageDisplay fits the image to the window and then clears
     * it.
     */
    boolean isSaving;

    DOFCalculatorDialog dofCalculatorDialog;

    StereoCalculatorDialog stereoCalculatorDialog;

    long lastLayoutTime =0;

    boolean layoutRestored = false;

    long lastBusyEnd;
    int savedWindowState;

    public static int OPTION_SMALLER = 1;
    public static int OPTION_LARGER = 2;
    public static int OPTION_THIRD = 3;


    /**
     * Creates the output view the first time it is needed and restores its saved bounds, maximize
     * state and scale from the GUI properties; later calls do nothing. The view is left hidden, so
     * it appears only once setOutputImageDisplay shows an image.
     */
    void ensureOutputView() {
        EventDispatch.trace();
        if (outputView == null) {
            // Desktop size is read here to give default bounds when none are saved.
            int currentHeight = desktopPane.getHeight();
            int currentWidth = desktopPane.getWidth();
            // A 1×1 placeholder image stands in until a real output arrives.
            outputView = new OutputView(frame,"<none>", new BufferedImage (1,1, 1));
            outputView.setName("MainFrame Output Image ScrolledFrameShowingImage");
            outputView.setInfoAvailable(false);
            desktopPane.add(outputView);

            String b = guiProperties.getProperty(PreferenceDefaults.outputImageWindowBounds);
            // Without saved bounds the view fills the right half of the desktop: on a 1200×800
            // desktop it sits at x 600, y 0, and is 600 wide and 800 high.
            if (b == null) outputView.setBounds((currentWidth / 2), 0, (currentWidth / 2), currentHeight);
            else {
                outputView.setBounds (DisplayScaling.toScreenBounds(Hashing.parseRectangle(b)));
            }
            // Only concerned about normal and maximized state
            currentColumn = -1;
            // The saved maximized flag is only recorded here; setOutputImageDisplay applies it
            // when the view is first shown.
            if (guiProperties.getBoolean(PreferenceDefaults.outputImageWindowMaximized)) {
                // For this frame, -1 is unknown, 0 is normal, 1 is maximized
                currentColumn = 1;
            }
            // The saved scale is applied first, so a saved fit-to-window setting below takes
            // precedence over it.
            String b2 = guiProperties.getProperty(PreferenceDefaults.outputImageWindowImageScale);
            if (b2 != null) {
                outputView.setScale(Double.parseDouble(b2));
            }
            // Fitting happens only when the key exists and reads true; a missing key leaves the
            // saved scale in force.
            if (
                (guiProperties.getProperty(PreferenceDefaults.outputImageWindowImageScaleFitToWindow) != null) &&
                (guiProperties.getBoolean(PreferenceDefaults.outputImageWindowImageScaleFitToWindow))
            ) {
                outputView.fitToWindow();
            }
            outputView.setVisible(false);
        }
    }

    /**
     * Shows an image in the output view, creating the view if needed, restoring it from the
     * iconified state and applying any pending maximize state. It must run on the event dispatch
     * thread; any other thread gets a RuntimeException before any GUI change.
     */
    void setOutputImageDisplay(BufferedImage image, String title) {
        EventDispatch.trace();
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new RuntimeException("Oops: setOutputImageDisplay not called on event thread!");
        }
        ensureOutputView();
        outputView.setImage(title,image);
        // Fitting comes after setImage, so it works from the new image.
        if (isSaving) {
            outputView.fitToWindow();
            isSaving = false;
        }
        outputView.setVisible(true);
        // A vetoed de-iconify is ignored and the view stays iconified.
        if (outputView.isIcon()) {
            try {
                outputView.setIcon(false);
            } catch (PropertyVetoException e) {}
        }
        // Example: with the saved flag maximized, currentColumn is 1 and the first image maximizes
        // the view; with -1 the view is set to normal. In both cases the field becomes 0, so later
        // images keep whatever state the user has chosen.
        if (currentColumn != 0) {
            try {
                outputView.setMaximum(currentColumn > 0);
            } catch (PropertyVetoException ex) {
                ex.printStackTrace();
            }
            currentColumn = 0;
        }

    }

    /**
     * Show the console message logs.
     */
    void showConsoleLogs() {
        // The console frame is created once and reused; the close listener resets the field, so
        // the next call builds a new frame instead of showing a closed one.
        if (internalFrame == null) {
            internalFrame = new ConsoleFrame("Internal console logs",true,true,true);
            internalFrame.setName("MainFrame Console Logs Frame");
            desktopPane.add(internalFrame);
            internalFrame.addInternalFrameListener(new InternalFrameAdapter () {
                public void internalFrameClosed(InternalFrameEvent ife) {
                    internalFrame = null;
                }
            });
        }
        // Each call resizes the console to half the desktop width and the full desktop height,
        // replacing any size the user set.
        internalFrame.setSize(desktopPane.getWidth()/2,desktopPane.getHeight());
        internalFrame.setIconifiable(true);
        try {
            internalFrame.setIcon(false);
        } catch (PropertyVetoException ex) {}
        internalFrame.show();
        internalFrame.moveToFront();
        // The log refresh is queued with invokeLater, so it runs after the frame has been shown
        // and brought to the front.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                LogManager.getInstance().refresh();
            }
        });
    }

    /**
     * Passes straight to the engine and needs an open project; with engine null it throws
     * NullPointerException.
     */
    void pauseEngine() {
        engine.pause();
    }

    void resumeEngine() {
        engine.resume();
    }

    /**
     * Empty hook, so the toolbar gets no buttons here unless a subclass overrides it.
     */
    protected void configureToolBar(JToolBar toolBar) {
    }

    /**
     * Builds a toolbar button with a GIF icon read from a path relative to the working directory,
     * falling back to text when that file can't be read. The listener added here only prints the
     * event.
     */
    protected JButton createToolButton(String name,  String ae, String tip, String altText) {
        // For name "Forward" the path ends in navigation/Forward.gif and is resolved against the
        // current working directory, not the classpath.
        String location = "SunJavaLookAndFeelGraphicsRepository/toolbarButtonGraphics/navigation/"+name+".gif";
        File imgUrl = new File (location);
        try {
            System.out.println ("trying to load image "+imgUrl.getCanonicalPath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        JButton button = new JButton();
        button.setActionCommand(ae);
        button.setToolTipText(tip);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae2) {
                System.out.println("Action peformed, ae = " + ae2);
            }
        });
        // canRead is false for a missing file and for an unreadable one; in both cases the button
        // shows altText and an error is printed.
        if (imgUrl.canRead()) {
            button.setIcon(new ImageIcon(location, altText));
        } else {
            button.setText(altText);
            System.err.println("Resource not found: " + location);
        }
        return button;
    }

    /**
     * The GUI properties file and the license key file live in the application data directory,
     * while getRootLicenseKeyFile looks in the application root directory; none of these methods
     * creates the directory.
     */
    public static File getGUIPropertiesFile() {
        File root = getApplicationDataDirectory();
        return new File (root, "zerenstk.cfg");
    }

    public static File getLicenseKeyFile() {
        File root = getApplicationDataDirectory();
        return new File (root, "LicenseKey.txt");
    }
    public static File getRootLicenseKeyFile() {
        File root = getApplicationRootDirectory();
        return new File (root, "LicenseKey.txt");
    }

    /**
     * Saves the current preferences through onItemRemoved, which writes them to the GUI properties
     * file.
     */
    public void saveGuiProperties() {
        ApplicationProperties props2 = guiProperties;
        onItemRemoved(props2);
    }

    /**
     * Does nothing unless a stack-shot listener exists.
     */
    private void closeStackShotDialog() {
        if (saveProgressListener != null)
        {
            saveProgressListener.closeDialog();
        }
    }

    /**
     * Collects frame state, divider positions, dialog bounds, internal window states and last-used
     * directories into guiProperties, then writes them to disk. Internal windows are un-maximized
     * before their bounds are read, so normal bounds are stored. Frame and internal window bounds
     * go through DisplayScaling.fromScreenBounds, matching the toScreenBounds call that
     * ensureOutputView makes when it restores them.
     */
    private void saveLayoutProperties() {
        // Run this on the event thread in order to ensure that it can access GUI elements safely.
        EventDispatch.runOnEventThread(new Runnable() {
            public void run() {
                closeStackShotDialog();
                // These keys are removed so their session values are not written to the file.
                guiProperties.remove(PreferenceDefaults.alignmentSettingsChanged);
                guiProperties.remove(PreferenceDefaults.brightnessSettingsChanged);
                guiProperties.remove(PreferenceDefaults.presizeWorkingScale);
                guiProperties.remove(PreferenceDefaults.skewSequenceSelected);
                guiProperties.remove(PreferenceDefaults.useExternalMaskFile);
                // The full extended state is saved first. The frame is then set to normal unless
                // it is iconified, so the frame.getBounds call below gives the unmaximized bounds.
                guiProperties.setInt(PreferenceDefaults.extendedState, frame.getExtendedState());
                // Checks the ICONIFIED bit, so an iconified frame keeps its state even when it is
                // also maximized.
                if ((frame.getExtendedState() & Frame.ICONIFIED) == 0)
                {
                    setExtendedState(Frame.NORMAL);
                }

                // The layout is refreshed so the state change has taken effect before any bounds
                // are read.
                refreshLayout();

                guiProperties.setProperty (PreferenceDefaults.screenBounds,  Hashing.formatRectangle(DisplayScaling.fromScreenBounds(frame.getBounds())));
                guiProperties.setProperty (PreferenceDefaults.filesDividerLocation,Integer.toString(DisplayScaling.fromScreenSize(splitPane.getDividerLocation())));
                guiProperties.setProperty (PreferenceDefaults.mainDividerLocation,Integer.toString(DisplayScaling.fromScreenSize(mainSplitPane.getDividerLocation())));

                // Progress and calculator dialog bounds are stored as they are, without the
                // DisplayScaling conversion used for the frame and internal windows; each is saved
                // only if that dialog has been created.
                if (progressDialog != null)
                {
                    String newProgressBounds = Hashing.formatRectangle(progressDialog.getBounds());
                    guiProperties.setProperty(PreferenceDefaults.stackShotWindowBounds, newProgressBounds);
                }

                // Save DOF calculator dialog bounds
                if (dofCalculatorDialog != null)
                {
                    String newDOFCalcDialogBounds = Hashing.formatRectangle(dofCalculatorDialog.getBounds());
                    guiProperties.setProperty (PreferenceDefaults.dofCalculatorWindowBounds, newDOFCalcDialogBounds);
                }

                // Save Stereo calculator dialog bounds
                if (stereoCalculatorDialog != null)
                {
                    String newStereoCalcDialogBounds = Hashing.formatRectangle(stereoCalculatorDialog.getBounds());
                    guiProperties.setProperty (PreferenceDefaults.stereoCalculatorWindowBounds, newStereoCalcDialogBounds);
                }

                // Read from dragHandler's file chooser, so that handler must exist before layout
                // is saved.
                String lastSourceDirectory = dragHandler.getFileChooser().getCurrentDirectory().getAbsolutePath();

                if (batchFileChooser != null)
                {
                   String newPath = batchFileChooser.getCurrentDirectory().getAbsolutePath();

                   guiProperties.setProperty (PreferenceDefaults.batchFileChooserLastDirectory, newPath);

                }


                // Normalise to forward slashes
                String normalized = lastSourceDirectory.replaceAll("\\\\","/");

                // The maximize flag is saved before un-maximizing, and the view is then set to
                // normal, so the saved bounds, scale and fit flag describe the normal window.
                if (firstWindow != null) {


                    guiProperties.setBoolean(PreferenceDefaults.sourceImageWindowMaximized, firstWindow.isMaximum());

                    try {
                        firstWindow.setMaximum(false);
                        refreshLayout();
                    } catch (PropertyVetoException ex) {
                        ex.printStackTrace();
                    }
                    guiProperties.setProperty(PreferenceDefaults.sourceImageWindowBounds, Hashing.formatRectangle(DisplayScaling.fromScreenBounds(firstWindow.getBounds())));
                    guiProperties.setProperty(PreferenceDefaults.sourceImageWindowImageScale, Double.toString(firstWindow.getScale()));
                    guiProperties.setProperty(PreferenceDefaults.sourceImageWindowImageScaleFitToWindow, Boolean.toString(firstWindow.isFitToWindow()));


                }

                // The output view goes through the same sequence; ensureOutputView reads these
                // values back when it builds the view.
                if (outputView != null) {

                    guiProperties.setBoolean(PreferenceDefaults.outputImageWindowMaximized, outputView.isMaximum());
                    System.out.println("mOutputImageSFSIAP.isMaximum()="+ guiProperties.getBoolean(PreferenceDefaults.outputImageWindowMaximized));

                    try {
                        outputView.setMaximum(false);
                        refreshLayout();
                    } catch (PropertyVetoException ex) {
                        ex.printStackTrace();
                    }
                    guiProperties.setProperty(PreferenceDefaults.outputImageWindowBounds, Hashing.formatRectangle(DisplayScaling.fromScreenBounds(outputView.getBounds())));
                    guiProperties.setProperty(PreferenceDefaults.outputImageWindowImageScale, Double.toString(outputView.getScale()));
                    guiProperties.setProperty(PreferenceDefaults.outputImageWindowImageScaleFitToWindow, Boolean.toString(outputView.isFitToWindow()));

                }

                System.out.println("last source directory = " + lastSourceDirectory);
                System.out.println("normalized source directory = " + normalized);
                // The stored directory uses forward slashes, so "C:\Photos\Set1" is saved as
                // "C:/Photos/Set1"; the regex "\\\\" in the replaceAll call matches a single
                // backslash.
                guiProperties.setProperty(PreferenceDefaults.sourceFileChooserLastDirectory, normalized);

                // Written last, after every property has been set.
                saveGuiProperties();
            }
        });

    }

    /**
     * Revalidates the frame and repaints the desktop synchronously, so window changes made just
     * before are laid out and painted before the caller goes on.
     */
    void refreshLayout() {
        frame.validate();
        desktopPane.paintImmediately(desktopPane.getVisibleRect());
    }

    /**
     * Writes the given properties to the GUI properties file, creating its parent directories
     * first. onItemAdded runs on the properties after the stream opens and before the write. Any
     * exception from these steps is printed and swallowed, so callers never learn whether the
     * write succeeded.
     */
    public static void onItemRemoved(ApplicationProperties props2) {
        try {
            File propFile = getGUIPropertiesFile();
            propFile.getParentFile().mkdirs();
            // try-with-resources closes the stream even when writing fails.
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(propFile)) {
                onItemAdded(props2);
                new PropertiesWriter(props2).write(out, "Zerene Stacker configuration");
            }
            System.out.println("zerenstk.cfg successfully updated.");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True once setSelectionEnabled has scheduled the exit; queueExit returns it.
     */
    boolean layoutDirty = false;
    /**
     * Tries a normal exit and reports whether it was accepted; false means canCloseProject kept
     * the project open. A true result only means the exit is scheduled, since the timer's action
     * runs later on the event thread.
     */
    public boolean queueExit() {
        setSelectionEnabled(false);
        return layoutDirty;
    }

    /**
     * Closes the project through canCloseProject and, if that is allowed, schedules the save,
     * window disposal and JVM exit on a single-shot timer. forceClose lets the layout be saved
     * while busy2 is set, and it runs ShutdownHelper.shutdown before exiting. refreshAll runs
     * whether or not the close goes ahead.
     */
    void setSelectionEnabled(boolean forceClose) {
        // Reset first, so a declined close reports false.
        layoutDirty = false;
        if (canCloseProject()) {
            handleStackShotWindowClosing();
            Timer closeTimer = new Timer(0, new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    // Example: busy2 true with forceClose false skips saving; busy2 true with
                    // forceClose true saves; showStatusBar true skips saving in every case.
                    if ((!showStatusBar) && (!busy2 || forceClose)) {
                        saveLayoutProperties();
                    }
                    
                    if (firstWindow != null) {
                        firstWindow.setVisible (false);
                        firstWindow.dispose();
                    }
                    if (outputView != null) {
                        outputView.setVisible (false);
                        outputView.dispose();
                    }  
                    
                    
                    if (forceClose)
                    {
                        ShutdownHelper.shutdown();
                    }

                    exitApplication();
                }
            });
            // With a 100 ms initial delay and no repeats, the action runs once, about 100 ms
            // later, on the event thread.
            closeTimer.setInitialDelay(100);
            closeTimer.setRepeats(false);
            closeTimer.start();
            // Set only after the timer has started.
            layoutDirty = true;
        }
        refreshAll();
    }


    /**
     * Normal exit with status 0, after the logs have been written.
     */
    public static void exitApplication()
    {
        setStackingMode(0);
    }


    /**
     * Writes the in-memory log to the application data directory and then ends the JVM with
     * newValue as the exit status; a normal run never returns from this method.
     */
    public static void setStackingMode(int newValue)
        {
        System.out.println("Zerene Stacker writing logs and exiting.");

        String baseFileName = "LastNormalLog.txt";

            // If any errors were logged, the file gets a timestamped ErrorLog name; otherwise the
            // fixed name LastNormalLog.txt is used.
            if (LogManager.getInstance().hasErrors()) {
                baseFileName =  Hashing.timestampedName("ErrorLog", false)+".txt";
            }
            LogManager.getInstance().writeLog(
                new File(getApplicationDataDirectory(),baseFileName));

        // Reached only after writeLog returns; if writeLog throws, the exit does not happen.
        System.exit(newValue);
    }



    /**
     * Decides whether the current project may be closed, closes it when allowed, and returns false
     * only when the user chooses to keep a modified project open. With no project open it returns
     * true and still clears the previews and refreshes the file lists.
     */
    boolean canCloseProject() {
        boolean deleteEngine = true;

        // Check whether there are outputs that haven't been saved.
        boolean unsavedOutputsExist = false;
        if (engine != null)
        {
            // A single unsaved output is enough to mark the project as having unsaved outputs; the
            // loop keeps going, but the result can't change.
            ResultEntry [] allOutputs = engine.getOutputs();
            for (ResultEntry next : allOutputs)
            {
                if (!next.isSaved())
                {
                    unsavedOutputsExist = true;
                }
            }
        }

        boolean modifiedCloseConfirmationNeeded = false;

        if (engine != null)
        {
            // Confirmation depends on two preferences. Example: a modified project with one
            // unsaved output, confirmCloseOfModifiedProject false and confirmCloseIfUnsavedOutputs
            // true needs confirmation. The same project with no unsaved outputs and no retouching
            // closes silently.
            if (engine.isModified() || isRetouching()) {
                if (!getGUIProperties().getBoolean(PreferenceDefaults.confirmCloseOfModifiedProject)) {
                    // Unconditionally discard the user's changes
                    modifiedCloseConfirmationNeeded = false;


                    if ((!unsavedOutputsExist) && !isRetouching())
                    {
                       // This is the case when it is legitimate to close a modified project without confirmation --
                       // nothing stands to be thrown away by discarding the changes
                    }
                    else if (getGUIProperties().getBoolean(PreferenceDefaults.confirmCloseIfUnsavedOutputs))
                    {
                       // Override this setting if there are un-saved outputs, or if we are currently retouching
                       modifiedCloseConfirmationNeeded = true;
                    }


                }
                else {
                    // With confirmCloseOfModifiedProject true, every modified or retouching
                    // project needs confirmation.
                    modifiedCloseConfirmationNeeded = true;
                }
            } else {
                // Don't ask for confirmation -- project hasn't been modified
                modifiedCloseConfirmationNeeded = false;
            }
        }

        // Retouching is cancelled before the engine closes, both here and on the confirmed path
        // below.
        if (engine != null && !modifiedCloseConfirmationNeeded)
        {
            if (isRetouching())
            {
                cancelRetouching(true);
            }
            engine.close();
            engine = null;
        }

         // engine is still set at this point only when confirmation is needed.
         if (engine != null)
        {
            // The second option, keeping the project open, is the initially selected choice.
            Object[] options = {"Yes, discard any unsaved work", "No, leave project open "};
            int userChoice = JOptionPane.showOptionDialog(
                getDialogParent(),
                "Do you really want to close this modified project?",
                "Close modified project?",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE,
                (Icon) null,
                options,
                options[1]);

            // Options map to their indices, so the first option returns YES_OPTION. Dismissing the
            // dialog returns CLOSED_OPTION and keeps the project open, the same as choosing No.
            if (userChoice == JOptionPane.YES_OPTION) {
                if (engine != null) {
                    if (isRetouching())
                    {
                        cancelRetouching(true);
                    }
                    engine.close();
                }
                engine = null;
            }
            else
            {
              // This is the only path that makes the method return false.
              deleteEngine = false;
            }

        } // end if (engine != null)

        // Once no project is open, the previews are cleared and both image windows are hidden but
        // not disposed.
        if (engine == null)
        {
            clearPreviewImage();
            if (firstWindow != null)
            {
                firstWindow.setVisible(false);
            }

            clearSecondPreviewImage();
            if (outputView != null) {
                outputView.setVisible (false);
            }
        } // end if (engine == null)

        // Recursively deletes the first command-line path that contains the export-folder marker,
        // then clears enableCache, so later closes skip this step unless the flag is set again.
        if (enableCache && (engine == null)) {
            // Delete the temporary Lightroom export files
            for (String next : commandLineArgs) {
                if (next.contains("Lightroom_Export_to_ZereneStacker_")) {
                    File curr = new File (next);
                    System.out.println ("Deleting temporary Lightroom export files at: "+curr.getPath());
                    AppContext.deleteRecursively(curr);
                    break;
                }
            }
            enableCache = false;
        }

        if (engine == null)
        {
            refreshFileLists();
        }

        // True unless the user declined the confirmation.
        return deleteEngine;
    }

    /**
     * Builds the open-project chooser once, starting in the last project directory saved in
     * guiProperties, with a project file filter as the default. Single selection and the
     * files-and-directories mode are reapplied on every call, so either a project file or a
     * directory can be chosen.
     */
    void prepareOpenProjectChooser() {
        if (undoState == null) {
            String lastDir = guiProperties.getProperty(PreferenceDefaults.projectFileChooserLastDirectory, "");
            File dFile = new File(lastDir);
            undoState = new FileChooserDialog(dFile);
            undoState.setChooserName("MainFrame Open Project Chooser");
            FileChooserSupport.configure(undoState);
            ProjectFileFilter aFilter = new ProjectFileFilter();
            undoState.addChoosableFileFilter(aFilter);
            undoState.setFileFilter(aFilter);
            DialogHost dHelper = new DialogHost();
            undoState.setDialogHost(dHelper);
            undoState.setDialogTitle("Open project");
            undoState.setApproveButtonText("Open");
            undoState.setApproveButtonToolTipText("Opens the selected project.");
        }
        undoState.setMultiSelectionEnabled(false);
        undoState.setFileSelectionMode(FileChooserDialog.FILES_AND_DIRECTORIES);

    }

    /**
     * Asks to close any open project, shows the chooser and opens the chosen project directory; a
     * selected file must be a .zsj project file, and its folder is what gets opened. It returns
     * false when the current project stays open, the dialog is cancelled or the file type is
     * wrong. Example: "/shots/bee/Bee.ZSJ" passes the case-insensitive check and "/shots/bee" is
     * opened, while "/shots/bee/a.jpg" is rejected.
     */
    boolean openProjectDialog() {
        if (!canCloseProject()) return false;
        boolean result = false;
        // isModified is cleared before the chooser appears, so a cancelled dialog leaves it false.
        isModified = result;
        prepareOpenProjectChooser();
        restoreChooserSize(undoState, PreferenceDefaults.openProjectFileChooserSize);
        int userChoice = undoState.showDialog(frame);
        // The chooser size is saved as soon as the dialog closes, whatever the user chose.
        saveChooserSize(undoState, PreferenceDefaults.openProjectFileChooserSize);
        if (userChoice == FileChooserDialog.APPROVE_OPTION) {
            File dir = undoState.getSelectedFile();
            if (dir.isFile()) {
                if (!dir.getName().toLowerCase().endsWith(".zsj")) {
                    JOptionPane.showMessageDialog(getDialogParent(),
                    "Cannot open project from that type file: " + dir.getName(), "Incorrect file type", JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                dir = dir.getParentFile();
            }

            return isDirectoryFile (dir);
        }
        return result;
    }

    /**
     * Validates the project directory, records it as the last project location, and then opens it
     * on a new thread with the busy state set. A missing or unreadable directory, or a missing
     * project file, aborts with an error dialog, while an unwritable directory only shows a
     * warning. The return value is isModified as it stands when the thread starts; the thread sets
     * the field again once opening finishes.
     */
    private boolean isDirectoryFile (final File mydir) {

        File dir = mydir;
        String gerror;
        if (!dir.exists()) {
           gerror = "Cannot open project because directory does not exist: "+mydir.getPath();
           JOptionPane.showMessageDialog(
                getDialogParent(), gerror, "Non-existent directory", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if (!dir.canRead()) {
           gerror = "Cannot open project because directory cannot be read: "+mydir.getPath();
           JOptionPane.showMessageDialog(
                getDialogParent(), gerror, "Unreadable directory", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if (!dir.canWrite()) {
           gerror = "Warning -- project directory is not writeable: "+mydir.getPath();
           JOptionPane.showMessageDialog(
                getDialogParent(), gerror, "Unwriteable directory", JOptionPane.WARNING_MESSAGE);
        }
        // A null result aborts before the last directory is saved, so a folder without a project
        // file is not remembered.
        File first = AppContext.findProjectFile(dir);
        if (first == null) {
            gerror = "Cannot open project because .zsj project description file is "+
                "missing: "+mydir.getPath();
                JOptionPane.showMessageDialog(
                getDialogParent(), gerror, "Project description file missing", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // The parent folder is saved so the chooser next opens beside the project; a root
        // directory has no parent, so its own path is used.
        String lastDir = dir.getParent();
        if (lastDir == null) lastDir = dir.getPath();
        // Remember this even if opening fails later
        guiProperties.setProperty(PreferenceDefaults.projectFileChooserLastDirectory, lastDir);


        // Open the project on a background thread
        if (dir != null) {
            final File directory = dir;
            // Opening, the missing-image check and the list refresh run off the event thread;
            // endBusy runs after both outcomes of isImageFile.
            Thread t = new Thread (new Runnable()
            {
               public void run()
               {
                    boolean result = isImageFile(directory);
                    isModified = result;
                    if (isModified)
                    {
                        findMissingImages();
                        refreshEngineLists();
                    }
                    endBusy();
               }
            });
            // beginBusy is called before the thread starts, so endBusy can't run ahead of it.
            beginBusy(true, false);
            t.start();

        }


        return isModified;
    }


    /**
     * Checks the project's inputs for source files that no longer exist and, while any are
     * missing, offers a chooser to relocate them. It runs on the event thread, and the loop ends
     * when every input outside a ZIP exists or the user chooses to proceed without the missing
     * ones.
     */
    private void findMissingImages()
    {
        // Runs on the event dispatch thread
        EventDispatch.runOnEventThread (new Runnable()
        {
            public void run()
            {
                Vector<PreviewImageCache> missing = new Vector<PreviewImageCache>();
                boolean done = false;
                while (!done) {
                    missing.clear();
                    PreviewImageCache[] inputs = engine.getInputs();
                    for (PreviewImageCache next : inputs) {
                        String source = next.getSourcePath();

                        // Skip images stored inside a ZIP file
                        if (source.toLowerCase().indexOf(".zip" + File.separator)>=0)
                        {
                            // The test ignores case and needs a separator after .zip, so on a
                            // system using "/" a path like "/a/Set.ZIP/img1.tif" is skipped.
                            continue;
                        }

                        File f = new File (source);
                        if (!f.exists()) {
                            missing.add (next);
                        }
                    }
                    // After a relocation the loop scans again, so the dialog appears again only
                    // for images that are still missing.
                    if (missing.size() == 0) {
                        // Done
                        done = true;
                    } else {
                        System.out.println ("Files needed for project but not found:");
                        for (int i = 0; i<missing.size(); i++) {
                            char inchar = '"';
                            System.out.println ("    "+inchar+missing.get(i).getSourcePath()+inchar);
                        }

                        Object[] options = {"Yes, find images", "No, proceed without" };
                        int userChoice = JOptionPane.showOptionDialog(
                            getDialogParent(),
                            Integer.toString(missing.size())+" of the original source images have been moved or deleted.\n"+
                            "You will need these images to do further stacking or retouching.\n"+
                            "Do you want to find the images, or proceed without them?\n"+
                            "\n"+
                            "First image was: "+missing.get(0).getSourcePath(),
                            "Image files missing",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE,
                            null,
                            options,
                            options[1]);

                        // The chooser opens in the project folder with the first missing file
                        // preselected and multi-selection enabled.
                        if (userChoice == JOptionPane.YES_OPTION) {
                            fileAddedHandler.setCurrentDirectory (engine.getProjectFile().getParentFile());
                            // Start with the first missing file
                            File first = new File(missing.get(0).getSourcePath());
                            fileAddedHandler.setSelectedFile(first);
                            fileAddedHandler.setMultiSelectionEnabled(true);
                            String selection = "Looking for: ..."+first.getPath();
                            fileAddedHandler.setDialogTitle(selection);
                            restoreChooserSize(fileAddedHandler, PreferenceDefaults.sourceFileChooserSize);
                            int status = fileAddedHandler.showDialog (frame);
                            saveChooserSize(fileAddedHandler, PreferenceDefaults.sourceFileChooserSize);
                            System.out.println ("Finding files for project, filechooser returns status "+status+",folder "+fileAddedHandler.getCurrentDirectory().getPath());
                            // A cancelled chooser changes nothing, so the loop asks again.
                            if (status == FileChooserDialog.APPROVE_OPTION) {
                                int counter = 0;
                                File[] fList = fileAddedHandler.getSelectedFiles();
                                // With fewer than two files selected, every file in the chooser's
                                // current folder is searched, so picking one image is enough to
                                // search its whole folder.
                                if (fList.length<2) {
                                    System.out.println ("  getting list of all files...");
                                    File dir = fileAddedHandler.getCurrentDirectory();
                                    if (dir != null) {
                                        fList = dir.listFiles();
                                    }
                                    System.out.println ("  list contains total of "+fList.length+" files");
                                }

                                // Logging is capped: for 2500 files it prints indices 0 to 999, an
                                // ellipsis, then 1500 to 2499; for 1500 files the second loop
                                // starts at 1000, so no name is printed twice.
                                int limit = 1000;
                                for (int i = 0; i<Math.min(limit,fList.length); i++) {
                                    char inchar1 = '"';
                                    System.out.println ("     " +inchar1+fList[i].getName()+inchar1);
                                }
                                if (fList.length>limit) {
                                    System.out.println ("          ... ");
                                    for (int i = Math.max(limit,fList.length-limit); i<fList.length; i++) {
                                      char inchar2 = '"';
                                    System.out.println ("     " +inchar2+fList[i].getName()+inchar2);
                                  }
                                }


                                // Match each missing image by name, ignoring case and surrounding spaces
                                int needName = 0;
                                // Each missing image takes the first candidate whose trimmed name
                                // matches ignoring case, and the project is marked modified for
                                // each match. needName counts matches whose exact names differ,
                                // e.g. "IMG_01.tif" found as "img_01.TIF".
                                for (PreviewImageCache nextMissing : missing) {
                                    String name = new File(nextMissing.getSourcePath()).getName();
                                    for (File nextName : fList) {
                                        if (name.trim().equalsIgnoreCase(nextName.getName().trim())) {
                                            char inchar = '"';
                                            System.out.println ("  matched "+inchar+name+inchar+" with "+inchar+nextName.getName()+inchar);
                                            nextMissing.getImageSource().setFile(nextName);
                                            counter++;


                                            engine.markModified();


                                            if (!name.equals(nextName.getName())) {
                                                needName++;
                                            }
                                            break;
                                        }
                                    }
                                }
                                String message = "Found "+counter+" of "+missing.size()+" images.";
                                if (needName>0) {
                                    message += "\n \n"+needName+" files matched names with different spaces or upper/lower case.";
                                }
                                JOptionPane.showMessageDialog (getDialogParent(),
                                    message, "Missing images report", JOptionPane.INFORMATION_MESSAGE);
                            }
                        } else {
                            // Choosing to proceed is the only way out of the loop other than
                            // finding every image.
                            done = true;
                        }
                    }
                } // end while
                try {
                    // Prints the current preferences to standard output once the loop ends.
                    new PropertiesWriter(guiProperties).write(System.out,"Preferences after project open");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        });

    }

    /**
     * Opens the project in the given folder on the calling thread and reports success;
     * isDirectoryFile calls it on its opening thread. On success the window listens to the new
     * engine, the preferences are passed to AppContext, the engine is initialized and refreshed,
     * and the old image name and previewState are cleared. A null engine or any exception shows an
     * error dialog on the event thread, and the method returns false.
     */
    boolean isImageFile (File file) {
        boolean busy = false;
        boolean result = false;
        try {
            engine = AppContext.openProject(file);
            if (engine != null)
            {
                // The listener is registered before initialize and refresh, so any events they
                // raise reach the window.
                engine.addListener(frame);
                AppContext.setPreferences(guiProperties);

                engine.initialize();
                // Clear the old image.
                currentImageName = null;
                previewState = null;
                engine.refresh();

                applyStartupOptions();

                // busy and result are set only after every step above has finished without an
                // exception.
                busy = true;
                result = true;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (!busy) {
            EventDispatch.runOnEventThread(new Runnable() {
                public void run() {
                    JOptionPane.showMessageDialog(
                            getDialogParent(),
                            "Could not open project from " + file.getAbsolutePath(),
                            "Error in Open Project", JOptionPane.ERROR_MESSAGE);
                }
            });
        }

        return result;
    }


    JPopupMenu popupMenu;
    JInternalFrame internalFrame; // Console logs
    JMenu toolsMenu;
    JMenuItem exportItem;
    JMenuItem alignItem;
    JMenu alignMenu;
    JMenuItem alignItem2;
    JMenuItem alignItem3;
    JMenuItem resetItem;
    JMenu recentMenu;
    PanelController controller;
    PanelController bottomPane;

    JMenuItem runItem;
    JMenuItem saveImageMenuItem;
    JMenuItem aboutItem4;
    JMenuItem helpItem;
    JMenuItem clearMenuItem;
    JMenuItem aboutItem5;
    JMenuItem cropItem;
    JMenuItem exitItem2;
    JMenuItem exitMenuItem;

    /**
     * The current directory of this handler's file chooser is saved as the last source directory.
     */
    AddFilesAction dragHandler;
    public StackBothAction frameC;
    public NewImagePMaxAction addItem;

    StackTask detailPanel;
    TaskSelectionDialog batchPanel;
    BatchQueueManager batchModel;
    DOFCalaculatorPanel dofPanel;

    /**
     * When this dialog exists, its bounds are saved under stackShotWindowBounds.
     */
    JDialog progressDialog;
    /**
     * closeDialog is called on this listener before layout is saved.
     */
    com.quarebex.stacker.gui.stackshot.StackShotListener saveProgressListener;
    /**
     * Name of the displayed image; cleared whenever a project opens.
     */
    String currentImageName = null;

    /**
     * Scanned by canCloseProject for a temporary export folder to delete.
     */
    String[] commandLineArgs;

    /**
     * Result of the last open: cleared when the chooser opens and set from the opening thread, so
     * both the event thread and that thread write it.
     */
    boolean isModified;

}
