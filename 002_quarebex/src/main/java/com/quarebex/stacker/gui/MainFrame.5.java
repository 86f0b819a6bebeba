package com.quarebex.stacker.gui;

import com.quarebex.stacker.engine.ParallelRunner;
import com.quarebex.stacker.engine.PreviewCache;
import com.quarebex.stacker.engine.Project;
import com.quarebex.stacker.gui.common.ImageProperty;
import com.quarebex.stacker.gui.files.ChooserRegistry;
import com.quarebex.stacker.gui.files.ExtensionFileFilter;
import com.quarebex.stacker.gui.files.ProgressCallback;
import com.quarebex.stacker.gui.tools.FrameEvent;
import com.quarebex.stacker.gui.tools.ToolListener;
import com.quarebex.stacker.gui.tools.ToolManager;
import com.quarebex.stacker.listener.ImageListener;
import com.quarebex.util.GuiProperties;
import com.quarebex.util.TextUtils;
import com.quarebex.util.ThreadUtil;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.Iterator;
import java.util.Vector;
import javax.swing.JCheckBox;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileSystemView;

/**
 * Central user interface of the application.
 */
public class MainFrame extends JFrame implements ImageListener {
    MainFrame frame = this;
    static MainFrame instance = null;
    JPanel mainPanel;
    JSplitPane horizontalSplitPane;
    JDesktopPane desktopPane;
    JSplitPane fileListSplitter;
    JPanel topPanel;
    JLabel statusLabel;
    JLabel bottomLabel;
    JInternalFrame internalFrame;
    JMenuBar menuBar;
    JToolBar toolBar;
    JMenu fileMenu;
    JMenu editMenu3;
    JMenu editMenu;
    JMenu toolsMenu;
    JMenu batchMenu;
    JMenu optionsMenu;
    JMenu batchMenu2;
    JMenuItem newProjectItem;
    JMenuItem openItem;
    JMenuItem closeProjectItem;
    JMenuItem addInputItem;
    JMenu projectMenu;
    JMenuItem consoleLogItem;
    JMenuItem optionsItem;
    JMenu alignMenu;
    JMenu editMenu2;
    JMenuItem copyItem;
    JMenuItem aboutItem3;
    JMenuItem aboutItem4;
    JMenuItem helpItem;
    JMenuItem batchLogItem;
    AddFilesAction addInputAction;
    CommitRetouchingAction commitRetouchAction;
    String statusText = "";

    JProgressBar progressBar;
    JPanel progressPanel;
    JPanel bottomPanel;
    JPanel buttonPanel;
    PreferencesDialog processor;
    ImageProperty fileFilter;
    JDialog dialog;
    JCheckBox confirmCheckBox;
    String[] commandLineArgs;
    FileSystemView fileSystemView;
    static Color backgroundColor = Color.black;
    Project engine = null;
    boolean annotationsChecked = false;
    Vector<Callback> recentFiles = new Vector<Callback>();
    boolean busyFlag2 = false;
    boolean exitAllowed = true;
    boolean alignDirty;
    static String[] launchArgs;
    static boolean debugMode = false;
    static boolean batchScriptRunning = false;
    static boolean autoSave = false;
    static boolean autoDiscard = false;
    static boolean customLocation = false;
    static boolean portable = false;
    RetouchSession alignTask;
    static boolean closeOnFinish;
    static String lastError = null;
    GuiProperties guiProperties;
    ImageCanvas firstCalculatorDialog = null;
    ImageCanvas outputFrame = null;
    int leftSelection;
    DisplayController displayController;
    boolean enabled = false;
    static LicenseManager licenseManager = null;

    void processCommandLineArgs() {
        ExtensionFileFilter imgFilter = this.addInputAction.getFilter();
        ProgressCallback zsjFileFilter = new ProgressCallback();
        Vector<File> files = new Vector<File>();
        for (int i = 0; i < this.commandLineArgs.length; i++) {
            String arg = this.commandLineArgs[i];
            // Everything after -stopArgs is ignored, including file names. staticLoadGUIProperties
            // stops at the same marker.
            if (arg.equals("-stopArgs")) {
                break;   // Stop processing command line arguments
            }
            else if (arg.equals("-batchScript")) {
                // Advances past the file name so it is not also treated as an input file.
                if (++i >= this.commandLineArgs.length) {
                    System.err.println("Error: -batchScript specified but no filename");
                }
                else {
                    loadBatchScript(this.commandLineArgs[i], true);
                    batchScriptRunning = true;
                }
            }
            else if (arg.equals("-exitOnBatchScriptCompletion")) {
                autoSave = true;
            }
            else if (arg.equals("-leaveLastBatchProjectOpen")) {
                autoDiscard = true;
            }
            else if (arg.equals("-suppressSaveProperties")) {
                portable = true;
            }
            else if (arg.equals("-testlaunch")) {
            }
            else if (arg.equals("-autosafe")) {
            }
            else if (arg.equals("-safe")) {
            }
            else if (arg.equals("-runMinimized")) {
            }
            else if (arg.equals("-noSplashScreen")) {
            }
            else if (arg.equals("-wasRestarted")) {
            }
            else if (arg.startsWith("-cfg:")) {
            }
            else if (arg.equals("-lrplugin")) {
                if (!getAppContext().isFeatureEnabled(SettingKeys.adobeLightroomPlugin)) {
                    String msg = "Trial of Pro-only feature has expired: Depthwise Studio plugin for Adobe Lightroom.";
                    JOptionPane.showMessageDialog(getOwnerWindow(), msg, "Trial of Pro-only feature has expired.", JOptionPane.ERROR_MESSAGE);
                    System.out.println("Exiting due to expired trial of Adobe Lightroom plugin feature.");
                    // The loop continues after queueExit; closeOnFinish and the trial record are
                    // still set below.
                    queueExit();
                }
                closeOnFinish = true;
                getAppContext().storeTrialInfo(SettingKeys.adobeLightroomPlugin);
            }
            else if (arg.startsWith("-sourcePath=")) {
                lastError = arg.substring("-sourcePath=".length());
            }
            else if (arg.equals("-showProgressWhenMinimized=false")) {
            }
            else if (arg.equals("-showProgressWhenMinimized=true")) {
            }
            else if (arg.equals("-showProgressPercentage")) {
                customLocation = true;
            }
            else if (arg.startsWith("-progressWindowText=")) {
            }
            else if (arg.startsWith("-XX")) {
            }
            else {
                File f = ChooserRegistry.getInstance().createFileObject(arg);
                // A file accepted by the project filter opens the directory that contains it, not
                // the file itself.
                if (zsjFileFilter.accept(f) && !f.isDirectory()) {
                    File dir = f.getParentFile();
                    System.out.println("opening project " + dir);
                    this.loadProject(dir);
                    this.checkMissingImages();
                    refreshFileLists();
                }
                else if (imgFilter.accept(f) && f.canRead() || ChooserRegistry.getInstance().isTraversable(f)) {
                    System.out.println("accepting file " + f);
                    files.add(f);
                }
                else {
                    String msg = "<html>Not accepting this command line argument: \"" + arg + "\"<br>";
                    msg += "&nbsp;&nbsp;Is it a project? zsjFileFilter.accept(f) = " + zsjFileFilter.accept(f) + "<br>";
                    msg += "&nbsp;&nbsp;Is it a directory? f.isDirectory() = " + f.isDirectory() + "<br>";
                    msg += "&nbsp;&nbsp;Is it an acceptable image file? imgFilter.accept(f) = " + imgFilter.accept(f) + "<br>";
                    msg += "&nbsp;&nbsp;Can it be read at all? f.canRead() = " + f.canRead() + "<br>";
                    msg += "&nbsp;&nbsp;Is it maybe a zip directory? ZipFileSystemView.getFileSystemView().isTraversable(f) = " +
                        ChooserRegistry.getInstance().isTraversable(f) + "<br>";                        
                    msg += "</html>";
                    JOptionPane.showMessageDialog(frame, msg, "Command-line argument ignored", JOptionPane.ERROR_MESSAGE);
                    // The console copy turns line breaks and non-breaking spaces into plain text.
                    // The html tags stay.
                    String msgConsole = msg.replaceAll("<br>", "\n").replaceAll("&nbsp;", " ");
                    System.out.println("Error in processing command line arguments: " + msgConsole);
                }
            }
        } // for each command-line argument
        // Image files from all arguments are added in one call, after any projects named earlier
        // have been loaded.
        if (files.size() > 0) {
            this.addFiles(files);
        }
    }

    public void releaseResources() {
        // Re-reads the cache, undo and thread-count preferences so changes saved in the dialog
        // take effect.
        this.applyEngineSettings();
        if (this.alignTask != null) {
            this.alignTask.setUndoEnabled(this.guiProperties.getBoolean(PreferenceDefaults.retouchingUndoEnabledKey));
        }
        if (this.engine != null) {
            this.engine.flush();
        }
        ParallelRunner.setThreadCountFromPreferences();
        this.restoreFocus();
    }

    void applyEngineSettings() {
        PreviewCache.setRegisteredCacheEnabled(this.guiProperties.getBoolean(PreferenceDefaults.alignedInputImagesCacheKey));
        PreviewCache.setUnalignedCacheEnabled(this.guiProperties.getBoolean(PreferenceDefaults.unalignedInputImagesCacheKey));
    }

    void ensureApController() {
        if (this.processor == null) {
            this.processor = new PreferencesDialog(this);
        }
    }

    public boolean runApTask() {
        this.ensureApController();
        this.processor.initPreferences();
        // Focus is restored in a later event, after the current event handling finishes.
        SwingUtilities.invokeLater(new Runnable(){
            @Override
            public void run() {
                MainFrame.this.restoreFocus();
            }
        });
        return this.processor.isSaved();
    }

    public void deiconify() {
        int frameState = this.frame.getExtendedState();
        if ((frameState & 1) != 0) {
            // Bit 1 is Frame.ICONIFIED. Masking with -2 (~1) clears only that bit, so a maximized
            // state survives the restore.
            this.frame.setExtendedState(frameState & -2);
        }
    }

    boolean errorDialogShowing = false;

    void showInternalErrorIfNeeded() {
        // Only warns when the console log window is not already in view, that is, when it is
        // absent, hidden or iconified.
        if (this.enabled && (this.internalFrame == null || !this.internalFrame.isVisible() || this.internalFrame.isIcon())) {
            this.showConsoleLogs();
            SwingUtilities.invokeLater(new Runnable(){
                @Override
                public void run() {
                    // The dialog is modal and the flag stays set while it is open. Errors reported
                    // in the meantime therefore never stack a second dialog.
                    if (!MainFrame.this.errorDialogShowing) {
                        MainFrame.this.errorDialogShowing = true;
                        // State 1 is Frame.ICONIFIED and 0 is Frame.NORMAL. The frame is restored
                        // so the modal dialog is visible.
                        if (MainFrame.this.frame.getState() == 1) {
                            MainFrame.this.frame.setState(0);
                        }
                        String msg = "Uh-oh -- something went wrong and caused an internal error message!\nCheck the console log for red highlights.  (Options > View Console Log to review the whole log.)";
                        JOptionPane.showMessageDialog(MainFrame.this.frame, msg, "Internal Error Detected", 0);
                        MainFrame.this.errorDialogShowing = false;
                    }
                }
            });
        }
    }

    public static void updateLicense() {
        // Requires licenseManager and instance to be set before use.
        licenseManager.initLicensing();
        MainFrame.instance.updateTitle();
        if (MainFrame.instance.firstCalculatorDialog != null) {
            MainFrame.instance.firstCalculatorDialog.refresh();
        }
        if (MainFrame.instance.outputFrame != null) {
            MainFrame.instance.outputFrame.refresh();
        }
        PreferenceDefaults.applyDefaults();
        MainFrame.instance.restoreFocus();
    }

    boolean busy = false;

    void updateTitle() {
        this.statusText = VersionInfo.getVersionLabel();
        if (this.customTitle != null) {
            this.statusText += this.customTitle;
        }
        if (this.engine != null) {
            // With a project open, the path replaces the version label and any custom suffix.
            this.statusText = MainFrame.shortenPath(this.engine.getProjectDir());
        }
        String activeLicenseDesc = licenseManager.getActiveLicense().getDescription();
        this.setTitle("Depthwise Studio -- " + activeLicenseDesc + " -- " + this.statusText);
        // The icon is loaded only on the first call.
        if (!this.busy) {
            URL iconURL = MainFrame.class.getResource("icons/32x32.gif");
            this.setIconImage(Toolkit.getDefaultToolkit().getImage(iconURL));
            this.busy = true;
        }
    }

    static int maxTitlePathLength = 50;

    public static String shortenPath(File f) {
        String path = "";
        if (f != null) {
            path = f.getAbsolutePath();
            if (path.length() > maxTitlePathLength) {
                String name = f.getName();
                String parent = f.getParent();
                path = name;
                if (parent != null) {
                    int maxParentLength = 40;
                    // Keeps at most 40 characters of the parent, always drops at least its last 3,
                    // and then appends "...", the separator and the full name. A 55-character
                    // parent with name "stack1" becomes 40 + 4 + 6 = 50 characters. A long name
                    // can still push the result past maxTitlePathLength.
                    path = parent.substring(0, Math.min(maxParentLength, parent.length() - 3)) + "..." + File.separator + name;
                }
            }
        }
        return path;
    }

    public static GuiProperties loadGUIProperties() {
        GuiProperties p = new GuiProperties();
        try {
            FileInputStream fis = new FileInputStream(MainFrame.getGUIPropertiesFile());
            p.load(fis);
            fis.close();
        }
        catch (FileNotFoundException fileNotFoundException) {
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return p;
    }

    static GuiProperties cachedGUIProperties = null;

    public static GuiProperties staticLoadGUIProperties() {
        PreferenceDefaults.applyDefaults();
        // Built once. Later calls return the same object and ignore the file and launch arguments,
        // although applyDefaults still runs on every call.
        if (cachedGUIProperties == null) {
            cachedGUIProperties = new GuiProperties(PreferenceDefaults.getProperties());
            try {
                FileInputStream fis = new FileInputStream(MainFrame.getGUIPropertiesFile());
                cachedGUIProperties.load(fis);
                fis.close();
            }
            catch (FileNotFoundException fileNotFoundException) {
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            cachedGUIProperties.remove(PreferenceDefaults.skewSequenceSelectedKey);
            cachedGUIProperties.remove("ScreenLayout.UseStandardFileChooser");
            sanitizeGUIProperties(cachedGUIProperties);
            Iterator iter = cachedGUIProperties.keySet().iterator();
            while (iter.hasNext()) {
                Object nextKey = iter.next();
                String currentKey = (String)nextKey;
                // remove illegal keys
                if (!currentKey.matches("[\\w\\.]+")) {
                    System.err.println("Illegal property name in zerenstk.cfg file: \"" + currentKey + "\"");
                    iter.remove();
                    continue;
                }
                // remove blank or non-String keys
                Object value = cachedGUIProperties.get(nextKey);
                // Keeps an entry only if its value is a String with at least one non-whitespace
                // character. Values such as "", "   " or non-String values are removed.
                if ((value != null && value instanceof String && !((String)value).matches("[\\s]*"))) continue;
                System.out.println("Blank or non-string value in zerenstk.cfg file: " + currentKey + " = \"" + value + "\"");
                iter.remove();
            } // end  -->  while (iter.hasNext())
            // Runs after the sanitizing pass, so -cfg overrides bypass the key and blank-value
            // checks. "-cfg:Foo.Bar=12" puts Foo.Bar = "12". Index 5 is just past "-cfg:". An
            // argument without "=" is skipped.
            for (int i = 0; i < MainFrame.launchArgs.length; ++i) {
                String currentArg = MainFrame.launchArgs[i];
                if (currentArg.equals("-stopArgs")) {
                    break;  // stop processing command line arguments here
                }
                if (!currentArg.startsWith("-cfg:")) continue;
                int sep = currentArg.indexOf("=");
                if (sep <= 0) continue;
                String name = currentArg.substring(5, sep);
                String value = currentArg.substring(sep + 1, currentArg.length());
                System.out.println("Processing " + currentArg);
                if (name == null || value == null) continue;
                cachedGUIProperties.put(name, value);
            }
        }
        return cachedGUIProperties;
    }

    static void sanitizeGUIProperties(final GuiProperties p) {
        // The stored hi-DPI pixel factor survives only while the force flag is true. Otherwise
        // both entries are dropped.
        if (!p.getBoolean(PreferenceDefaults.forceHiDpiPixelFactorKey)) {
            p.remove(PreferenceDefaults.forceHiDpiPixelFactorKey);
            p.remove(PreferenceDefaults.hiDpiPixelFactorKey);
        }
    }

    public GuiProperties getGUIProperties() {
        return this.guiProperties;
    }

    public GuiProperties getCurrentGUIProperties() {
        GuiProperties props = this.guiProperties;
        if (this.engine != null) {
            // While a project is open, the project's effective preferences replace the GUI-level
            // ones.
            props = Project.getEffectivePreferences();
        }
        return props;
    }

    public PreferencesDialog getApController() {
        this.ensureApController();
        return this.processor;
    }

    private void setupLayout() {
        // Zero minimum sizes let the split panes shrink these components completely.
        this.statusLabel.setMinimumSize(new Dimension(0, this.statusLabel.getHeight()));
        this.confirmCheckBox.setMinimumSize(new Dimension(0, this.confirmCheckBox.getHeight()));
        this.topPanel.setMinimumSize(new Dimension(0, 0));
        this.bottomLabel.setMinimumSize(new Dimension(0, 0));
        this.restoreDividerLocations();
        String dir = this.guiProperties.getProperty(PreferenceDefaults.sourceFileChooserLastDirectoryKey);
        if (dir != null) {
            this.addInputAction.getChooser().setSelectedFile(this.fileSystemView.createFileObject(dir));
        }
        this.createSourceImagePanel();
        this.ensureOutputFrame();
        this.displayController = new DisplayController(this.desktopPane, this.firstCalculatorDialog, this.outputFrame);
        LoggingDialog.getInstance().setFontSize(this.getMenuFontSize());
    }

    public int getMenuFontSize() {
        // The size comes from the add-input item, while the printed font belongs to the file menu.
        int fontSize = this.addInputItem.getFont().getSize();
        System.out.println("jMenuFile.getFont() =" + this.fileMenu.getFont());
        return fontSize;
    }

    public int getTopLabelHeight() {
        return this.statusLabel.getHeight();
    }

    public static Color getBackgroundColor() {
        return backgroundColor;
    }

    static Color darkBackground = new Color(18, 18, 18);
    long progressStartTime;
    int progressMax;
    int progressValue;
    boolean showTimeRemaining;

    public static Color getPanelColor() {
        return darkBackground;
    }

    private void restoreDividerLocations() {
        String pos = this.guiProperties.getProperty(PreferenceDefaults.filesDividerLocationKey);
        if (pos == null) {
            this.fileListSplitter.setDividerLocation(0.7);
        } else {
            // Stored positions pass through DisplayScale.toLogical before use. Without a stored
            // value, the file list gets 70% of the splitter.
            int dividerLocation = DisplayScale.toLogical(Integer.parseInt(pos));
            this.fileListSplitter.setDividerLocation(dividerLocation);
        }
        pos = this.guiProperties.getProperty(PreferenceDefaults.mainDividerLocationKey);
        if (pos == null) {
            Dimension leftSize = this.mainPanel.getPreferredSize();
            System.out.println("Preferred size of left panel = " + leftSize);
            Dimension rightSize = this.desktopPane.getPreferredSize();
            System.out.println("Preferred size of right panel = " + rightSize);
            this.horizontalSplitPane.resetToPreferredSizes();
            // Validates first so the widths read below reflect the reset preferred sizes.
            this.frame.validate();
            int leftWidth = this.mainPanel.getWidth();
            int leftPreferredWidth = (int)leftSize.getWidth();
            int rightWidth = this.desktopPane.getWidth();
            int rightPreferredWidth = (int)rightSize.getWidth();
            System.out.println("after resetToPreferredSizes(), leftWidth = " + leftWidth + ", rightWidth = " + rightWidth);
            if (leftWidth < leftPreferredWidth || rightWidth < rightPreferredWidth) {
                // This is the ratio of the two preferred widths, not the left share of the total.
                // With 300 and 900 the divider goes to a third of the pane.
                double leftFraction = (double)leftPreferredWidth / (double)rightPreferredWidth;
                this.horizontalSplitPane.setDividerLocation(leftFraction);
                System.out.println("horizontal divider location reset to " + leftFraction);
            }
        } else {
            int dividerLocation = DisplayScale.toLogical(Integer.parseInt(pos));
            this.horizontalSplitPane.setDividerLocation(dividerLocation);
        }
    }

    @Override
    public void setProgressMax(final int max) {
        // The estimate's clock restarts every time a new maximum is set.
        this.progressStartTime = System.currentTimeMillis();
        this.progressMax = max;
        this.showTimeRemaining = this.guiProperties.getBoolean(PreferenceDefaults.progressWindowShowEstimatedTimeKey);
        ThreadUtil.invokeLater(new Runnable(){

            @Override
            public void run() {
                MainFrame.this.progressBar.setMaximum(max);
                MainFrame.this.logProgressEvent("Max=" + max);
            }
        });
    }

    @Override
    public void setIndeterminate(final boolean indeterminate) {
        ThreadUtil.invokeLater(new Runnable(){

            @Override
            public void run() {
                MainFrame.this.progressBar.setIndeterminate(indeterminate);
                MainFrame.this.progressBar.setStringPainted(false);
                MainFrame.this.setComponentsEnabled(false);
                MainFrame.this.logProgressEvent("Indeterminate");
            }
        });
    }

    @Override
    public void addElapsedTime(final long elapsed) {
        ThreadUtil.invokeLater(new Runnable(){

            @Override
            public void run() {
                // Moving the start time forward by the given amount makes the estimate count that
                // much less elapsed time. It runs on the event thread, after any updates queued
                // before it.
                MainFrame.this.progressStartTime += elapsed;
            }
        });
    }

    @Override
    public void setShowTimeRemaining(boolean show) {
        this.showTimeRemaining = show;
        // Redraws the current value so the changed display mode shows immediately.
        this.setProgressValue(this.progressValue);
        this.repaintProgressBar();
    }

    private void repaintProgressBar() {
        ThreadUtil.invokeLater(new Runnable(){

            @Override
            public void run() {
                // Paints on the event thread at once, so the new text appears without waiting for
                // the repaint queue.
                MainFrame.this.progressBar.paintImmediately(MainFrame.this.progressBar.getVisibleRect());
            }
        });
    }

    @Override
    public boolean isShowTimeRemaining() {
        return this.showTimeRemaining;
    }

    @Override
    public void setProgressValue(final int value) {
        // Stored on the caller's thread right away, so setShowTimeRemaining can redraw with the
        // latest value before the queued update runs.
        this.progressValue = value;
        ThreadUtil.invokeLater(new Runnable(){

            @Override
            public void run() {
                long elapsedTimeMilli = System.currentTimeMillis() - MainFrame.this.progressStartTime;
                float secondsRemaining = 0.0f;
                if (value > 0) {
                    // Estimates the remaining time by assuming the remaining steps take as long
                    // per step as the ones done so far: elapsed × (max − value) / value. For
                    // example, 30 s elapsed at 25 of 100 gives 30 × 75 / 25 = 90 s. While value is
                    // 0 the estimate stays 0, which avoids dividing by zero.
                    secondsRemaining = (float)elapsedTimeMilli / 1000.0f * ((float)(MainFrame.this.progressMax - value) / (float)value);
                }
                MainFrame.this.progressBar.setValue(value);
                if (MainFrame.customLocation) {
                    // Integer percentage of the bar's own maximum: 37 of 200 gives 18%. This mode,
                    // switched on by -showProgressPercentage, takes precedence over the
                    // time-remaining text.
                    String text = Integer.toString(MainFrame.this.progressBar.getValue() * 100 / MainFrame.this.progressBar.getMaximum()) + "%";
                    MainFrame.this.progressBar.setString(text);
                    MainFrame.this.progressBar.setStringPainted(true);
                } else if (MainFrame.this.showTimeRemaining) {
                    // Estimates above 120 seconds are shown in whole minutes, truncated, so 150 s
                    // reads "2 minutes remaining". Anything up to 120 s is shown in truncated
                    // seconds.
                    String text = secondsRemaining > 120.0f ? Integer.toString((int)(secondsRemaining / 60.0f)) + " minutes remaining" : Integer.toString((int)secondsRemaining) + " seconds remaining";
                    MainFrame.this.progressBar.setString(text);
                    MainFrame.this.progressBar.setStringPainted(true);
                } else {
                    MainFrame.this.progressBar.setStringPainted(false);
                }
                MainFrame.this.logProgressEvent("Current=" + value);
            }
        });
    }

    static String showMarker = "Show";
    static String doneMarker = "Done";

    void logProgressEvent(String eventMessage) {
        if (debugMode) {
            boolean showMessage = true;
            // Compared by identity, so only the showMarker and doneMarker constants themselves are
            // filtered. An equal string built elsewhere is always printed.
            if (eventMessage == showMarker && this.progressPanel.isVisible()) {
                showMessage = false;
            }
            if (eventMessage == doneMarker && !this.progressPanel.isVisible()) {
                showMessage = false;
            }
            if (showMessage) {
                System.out.println("SHOWPROGRESS: " + eventMessage);
            }
        }
    }

    Vector<Component> disableableComponents = new Vector<Component>();

    public void addDisableableComponent(Component component) {
        this.disableableComponents.add(component);
    }

    public void removeDisableableComponent(Component component) {
        this.disableableComponents.remove(component);
    }

    void setComponentsEnabled(boolean enabled) {
        for (Component component : this.disableableComponents) {
            component.setEnabled(enabled);
        }
    }

    public boolean hasActiveProject() {
        return this.alignTask != null;
    }

    String customTitle = null;

    public void setTitleSuffix(String appName) {
        this.customTitle = appName;
        this.updateTitle();
    }

    public void addShutdownListener(Callback r) {
        // The same listener is registered at most once.
        if (!this.recentFiles.contains(r)) {
            this.recentFiles.add(r);
        }
    }

    public void removeShutdownListener(Callback r) {
        this.recentFiles.remove(r);
    }

    public void notifyShutdownListeners() {
        // Both flags must be true. Aborting is set before any listener runs.
        if (this.busyFlag2 & this.exitAllowed) {
            Project.setAborting(true);
            this.annotationsChecked = true;
            // Iterates over a copy, so a listener may remove itself during execute() without a
            // ConcurrentModificationException.
            for (Callback r : (Vector<Callback>)this.recentFiles.clone()) {
                r.execute();
            }
        }
    }

    public void setStartupFlag(boolean v) {
        this.alignDirty = v;
    }

    void createSourceImagePanel() {
        BufferedImage image;
        int initialW;
        int initialH;
        // Must run on the event dispatch thread.
        ThreadUtil.checkEventThread();
        if (this.firstCalculatorDialog == null) {
            initialH = this.desktopPane.getHeight();
            initialW = this.desktopPane.getWidth();
            // Type 1 is TYPE_INT_RGB. A 1×1 image stands in until a real image is shown.
            image = new BufferedImage(1, 1, 1);
            this.firstCalculatorDialog = new ImageCanvas(this.frame, "<none>", image);
            this.firstCalculatorDialog.setName("MainFrame Source Image ScrolledFrameShowingImage");
            this.firstCalculatorDialog.setScrollable(true);
            // Defaults to the left half of the desktop at full height. Stored bounds, if any,
            // replace this.
            this.firstCalculatorDialog.setBounds(0, 0, initialW / 2, initialH);
            this.desktopPane.add(this.firstCalculatorDialog);
            String bounds = this.guiProperties.getProperty(PreferenceDefaults.sourceImageWindowBoundsKey);
            if (bounds != null) {
                this.firstCalculatorDialog.setBounds(DisplayScale.toLogicalRect(TextUtils.parseRectangle(bounds)));
            }
            this.leftSelection = -1;
            if (this.guiProperties.getBoolean(PreferenceDefaults.sourceImageWindowMaximizedKey)) {
                this.leftSelection = 1;
            }
            double scale = 0.0;
            String scaleInfo = this.guiProperties.getProperty(PreferenceDefaults.sourceImageWindowImageScaleKey);
            if (scaleInfo != null) {
                scale = Double.parseDouble(scaleInfo);
                this.firstCalculatorDialog.setScale(scale);
            }
            // Fit-to-window is applied after any stored scale, so it wins when both are set.
            if (this.guiProperties.getProperty(PreferenceDefaults.sourceImageWindowImageScaleFitKey) != null && this.guiProperties.getBoolean(PreferenceDefaults.sourceImageWindowImageScaleFitKey)) {
                this.firstCalculatorDialog.fitToWindow();
            }
            ToolManager toolManager = new ToolManager();
            ToolListener defaultHandler = new ToolListener(){

                @Override
                public void onItemEventEnable(FrameEvent event) {
                    frame.onItemEventEnable(event);
                }

                @Override
                public void onItemEventDisable(FrameEvent event) {
                    frame.onItemEventDisable(event);
                }

                @Override
                public void onItemEventMoveSelection(FrameEvent event) {
                    frame.onItemEventMoveSelection(event);
                }

                @Override
                public int getNavigationState(FrameEvent event) {
                    return frame.getNavigationState(event);
                }
            };
            toolManager.addListener(defaultHandler, false);
            this.firstCalculatorDialog.setToolManager(toolManager);
            // Created hidden. DisplayController receives it in setupLayout.
            this.firstCalculatorDialog.setVisible(false);
        }
    }

}
