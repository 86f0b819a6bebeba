/*
 * Starts the desktop application and holds its process-wide static state. main reads command-line
 * flags into static fields, loads configuration and GUI properties, and applies a dark theme if
 * one is chosen. It then resolves the install root, opens an error log in the data directory, and
 * hands license setup and window construction to the event thread. The root, data and temp
 * directories are resolved on first request and cached in static fields, so later callers get the
 * same File objects. Optional diagnostics send AWT and Swing logger output and raw input events to
 * a tagged log file, and usage events reach a web server on a background thread.
 */
package com.quarebex.stacker.gui;

import com.quarebex.util.ApplicationProperties;
import com.quarebex.util.EventDispatch;
import com.quarebex.util.Hashing;
import com.quarebex.stacker.core.StackerListener;
import com.quarebex.stacker.gui.tasks.StartupTasks;
import com.quarebex.stacker.gui.panels.PanelController;
import com.quarebex.stacker.gui.dofcalculator.DOFCalculatorDialog;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.filechooser.FileSystemView;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Main application window, also the static entry point and a StackerListener. getInstance returns
 * the static instance field, so the startup error dialogs may receive a null parent if they run
 * before that field is set.
 */
public class MainFrame extends JFrame implements StackerListener
    {
    MainFrame frame = this;
    static MainFrame instance = null;
    JMenu batchMenu;
    PanelController controller;
    JMenuItem aboutItem3;
    JMenuItem checkItem, helpItem;
    StereoPreviewStartAction dialogHost;

    JPanel progressPanel;
    JPanel mainPanel;
    JPanel bottomPanel;
    StackTask detailPanel;
    JPanel detailHolder;
    FileSystemView fileSystemView;

    /**
     * Black by default; main replaces it with the dark theme's black when the JavaDarkMode look
     * and feel is selected.
     */
    static Color backgroundColor = Color.black;

    // args
    static boolean debugMode = false;   // I.e., skip Java splash screen
    /**
     * Set only by -runMinimized, which also sets minimizedOnStart.
     */
    static boolean debugProgress = false;
    static boolean minimizedOnStart = false;
    /**
     * Receives the text after -progressWindowText= on the command line, unchanged.
     */
    static String lastDirectory = null;
    static boolean autoSave = false;
    static File applicationRootDirectory;
    static File applicationDataDirectory;
    static File applicationTempDirectory;
    /**
     * main resets autoSafe, dontRestoreBounds and enableCache to false before parsing, then sets
     * them from -autosafe, -safe and -lrplugin respectively.
     */
    static boolean autoSafe;
    static boolean dontRestoreBounds;
    static boolean enableCache;

    ApplicationProperties guiProperties;
    /**
     * Created and initialized on the event thread at the end of main; getMainModel returns null
     * until then.
     */
    static LicenseManager licenseManager;
    DOFCalculatorDialog dofCalculatorDialog;
    long busyStart;

    /**
     * Derives the install root from the URL of this class's own .class file, which differs
     * depending on whether the class is loaded from a directory or from a jar. The early return
     * means later calls from main or getApplicationRootDirectory keep the first result.
     */
    static void resolveApplicationRoot()
        {
        if (applicationRootDirectory != null)
            return;
        // Resolve the location where the application has been stored on this system.
        URL mainframeResourceURL = ClassLoader.getSystemResource("com/quarebex/stacker/gui/MainFrame.class");
        if (mainframeResourceURL != null)
            System.out.println("Load path url = " + mainframeResourceURL.getPath());

        String rootPathName = null;
        // String.valueOf turns a missing resource URL into the text "null", which matches neither
        // prefix, so rootPathName stays null and the error branch below runs.
        String mainframeResourceURLString = String.valueOf(mainframeResourceURL);
        try
            {
            // The offsets 5 and 9 are the lengths of "file:" and "jar:file:". For example,
            // "file:/opt/zs/bin/com/quarebex/stacker/gui/MainFrame.class" gives "/opt/zs",
            // and "jar:file:/opt/zs/ZereneStacker.jar!/com/..." also gives "/opt/zs". If the
            // expected suffix is absent, lastIndexOf returns -1, substring throws, and the catch
            // below leaves rootPathName null.
            if (mainframeResourceURLString.startsWith("file:"))
                rootPathName = mainframeResourceURLString.substring(5, mainframeResourceURLString.lastIndexOf("/bin/com/quarebex/stacker/gui/MainFrame.class"));
            else if (mainframeResourceURLString.startsWith("jar:file:"))
                rootPathName = mainframeResourceURLString.substring(9, mainframeResourceURLString.lastIndexOf("/ZereneStacker.jar"));
            }
        catch (StringIndexOutOfBoundsException e)
            {
            }
        // rootPathName is null when the URL has an unexpected scheme or lacks the expected suffix.
        if (rootPathName == null)
            {
            JOptionPane.showMessageDialog(getInstance(),
                    "Error parsing application root path from resource string:\n\"" + mainframeResourceURLString + "\"\nProgram aborting.",
                    "Error Parsing Application Root Path",
                    JOptionPane.ERROR_MESSAGE);
            System.err.println("Error parsing application root path from resource string:\n\"" + mainframeResourceURLString + "\"\nProgram aborting.");
            exitApplication();
            }
        applicationRootDirectory = new File(Hashing.toLocalPath(rootPathName));
        if (applicationRootDirectory == null)
            {
            JOptionPane.showMessageDialog(getInstance(),
                    "Cannot verify application root directory:\n" + rootPathName,
                    "Problem with application root directory",
                    JOptionPane.ERROR_MESSAGE);
            System.err.println("Cannot verify application root directory:\n" + rootPathName);
            exitApplication();
            }
        System.out.println("Application root directory = " + applicationRootDirectory.getAbsolutePath());
        }

    /**
     * The location comes from ComputerConfiguration, and mkdirs creates any missing parents. Its
     * return value is not checked: canWrite is the actual test. An existing writable directory
     * passes, and one that could not be created or is read-only leads to the error dialog and
     * exitApplication.
     */
    static void resolveApplicationDataDirectory()
        {
        applicationDataDirectory = ComputerConfiguration.getApplicationDataDirectory();
        applicationDataDirectory.mkdirs();
        if (!applicationDataDirectory.canWrite())
            {
            JOptionPane.showMessageDialog(getInstance(),
                    "Cannot create writeable application directory:\n" + applicationDataDirectory.getAbsolutePath(),
                    "Problem with application data directory",
                    JOptionPane.ERROR_MESSAGE);
            System.err.println("Cannot create writeable application directory:\n" + applicationDataDirectory.getAbsolutePath());
            exitApplication();
            }
        System.out.println("Application data directory = " + applicationDataDirectory.getAbsolutePath());
        }

    /**
     * Resolves the root lazily, so callers that run before main reaches resolveApplicationRoot
     * still get a value.
     */
    public static File getApplicationRootDirectory()
        {
        if (applicationRootDirectory == null)
            resolveApplicationRoot();
        return applicationRootDirectory;
        }


    public static File getApplicationDataDirectory()
        {
        if (applicationDataDirectory == null)
            resolveApplicationDataDirectory();
        return applicationDataDirectory;
        }

    /**
     * Uses a fixed subdirectory of java.io.tmpdir, cached after the first call. The directory is
     * created before canonicalizing, so the path being resolved exists. If getCanonicalPath
     * throws, the stack trace is printed and the uncanonical File is kept.
     */
    public static File getApplicationTempDirectory()
        {
        if (applicationTempDirectory == null)
            {
            applicationTempDirectory = new File(System.getProperty("java.io.tmpdir"), "ZereneStacker");
            applicationTempDirectory.mkdirs();
            try
                {
                String canonicalPath = applicationTempDirectory.getCanonicalPath();
                applicationTempDirectory = new File(canonicalPath);
                }
            catch (IOException e)
                {
                e.printStackTrace();
                }
            }
        return applicationTempDirectory;
        }

    public static LicenseManager getMainModel()
        {
        return licenseManager;
        }

    /**
     * Reports the enableCache flag, which only the -lrplugin argument sets.
     */
    public static boolean isLrPlugin()
        {
        return enableCache;
        }

    public static MainFrame getInstance()
        {
        return instance;
        }

    /**
     * Marks the wasRestarted preference as true in the GUI properties, then enables selection.
     */
    public void applyStartupSettings()
        {
        ApplicationProperties props = getGUIProperties();
        props.setBoolean(PreferenceDefaults.wasRestarted, true);
        setSelectionEnabled(true);
        }

    /**
     * Sends an event message to a web server with an HTTP GET request.
     * The message is sent in plain text, with URL encoding applied.
     * If the user has opted out of usage stat reporting, then no URL is loaded.
     *
     * @param eventDescription The textual description of the event.
     */
    void reportEventToServer(String eventDescription)
        {
        System.out.println("MainFrame:logEventToServer, " + eventDescription);
        if (guiProperties.getBoolean(PreferenceDefaults.usageStatistics))
            {
            // substring(0, 40) requires a license signature of at least 40 characters. Otherwise
            // it throws StringIndexOutOfBoundsException on the calling thread, before any thread
            // is started. The message is built here so the worker thread only captures the final
            // string.
            final String message = "LicenseSignature:"
                    + getMainModel().getActiveLicense().getSignature().substring(0, 40)
                    + "; System Type:"
                    + ComputerConfiguration.getSystemType()
                    + "; Event:"
                    + eventDescription;
            // The request runs on its own thread so a slow or unreachable server does not block
            // the caller, which may be the event thread.
            new Thread()
            {
            @Override
            public void run()
                {
                System.out.println("Trying to report event: " + message);
                try
                    {
                    URL url = new URL("http://stacker-vendor.example/stacker/downloads/LogEvent.php?eventDescription=" + URLEncoder.encode(message, "UTF-8"));
                    // Opening the stream sends the GET request. The response body is ignored, and
                    // the stream is closed straight away. Failures are only printed to standard
                    // output, and no retry is made.
                    url.openStream().close();
                    }
                catch (IOException e)
                    {
                    e.printStackTrace(System.out);
                    }
                }
            }.start();
            }
        }

    /**
     * Static so the handlers built in attachLogHandler can read it when they publish. It stays
     * null unless extreme logging is enabled and the file opens.
     */
    static FileOutputStream eventsLogStream = null;
    static PrintStream debugStream = null;

    /**
     * Does anything only when the enableExtremeLogging property is exactly "all". The stream must
     * be opened before the handlers are attached, because each handler reads eventsLogStream on
     * its first record. Each call opens a new tagged file in the data directory.
     */
    void enableEventsLogging()
        {
        if ("all".equals(guiProperties.getProperty(PreferenceDefaults.enableExtremeLogging)))
            {
            // Also switches on retouching-manager event logging in the user properties, so that
            // subsystem logs along with the AWT loggers.
            guiProperties.getUserProperties().setProperty(PreferenceDefaults.retouchingManagerLogEvents, "true");

            String filename = Hashing.tagFileName("EventsLog", false) + ".txt";

            File file = new File(getApplicationDataDirectory(), filename);
            try
                {
                eventsLogStream = new FileOutputStream(file);
                }
            catch (FileNotFoundException e)
                {
                e.printStackTrace();
                }
            catch (SecurityException e)
                {
                e.printStackTrace();
                }
            // If the file could not be opened, the method returns with the retouching flag already
            // set but with no handlers or listener installed.
            if (eventsLogStream == null)
                return;
            ErrorLog.getInstance().attachStream(eventsLogStream);
            debugStream = new PrintStream(eventsLogStream);
            // Setting the root logger to ALL, along with each named logger below, lets
            // fine-grained AWT and Swing records reach the handlers.
            Logger.getLogger("").setLevel(Level.ALL);
            attachLogHandler("java.awt.AWTEvent");
            attachLogHandler("java.awt.Component");
            attachLogHandler("java.awt.event.Component");
            attachLogHandler("java.awt.focus.Component");
            attachLogHandler("java.awt.Container");
            attachLogHandler("java.awt.event.Container");
            attachLogHandler("java.awt.event.LightweightDispatcher");
            attachLogHandler("java.awt.ContainerOrderFocusTraversalPolicy");
            attachLogHandler("java.awt.Cursor");
            attachLogHandler("java.awt.focus.DefaultKeyboardFocusManager");
            attachLogHandler("java.awt.event.EventDispatchThread");
            attachLogHandler("java.awt.event.EventQueue");
            attachLogHandler("java.awt.focus.KeyboardFocusManager");
            attachLogHandler("java.awt.KeyboardFocusManager");
            attachLogHandler("java.awt.SplashScreen");
            attachLogHandler("java.awt.event.WaitDispatchSupport");
            attachLogHandler("java.awt.Window");
            attachLogHandler("java.awt.event.InputEvent");
            attachLogHandler("java.util.prefs");
            attachLogHandler("javax.swing.SortingFocusTraversalPolicy");
            attachLogHandler("javax.swing.BufferStrategyPaintManager");

            // Writes every dispatched event through debugStream, which wraps the same file stream
            // that the log handlers and ErrorLog use, so all three outputs interleave in one file.
            AWTEventListener listener = new AWTEventListener()
            {
            public void eventDispatched(AWTEvent event)
                {
                debugStream.println("AWTEventListener sees event: " + event);
                }
            };
            // Key, mouse, mouse motion and mouse wheel events
            Toolkit.getDefaultToolkit().addAWTEventListener(listener, 0x20038L);
            }
        }

    /**
     * If the <code>requestFocusOnKeyReleaseMillis</code> preference is set, then this method
     * installs an AWT event listener which, on each <code>KEY_RELEASED</code> event, schedules
     * a focus request for the component that received the key after that many milliseconds.
     */
    private void installFocusRequeueListener()
        {
        // The listener is installed only when the preference is present. Its value is read once
        // here, so later changes take effect only when the listener is installed again.
        if (guiProperties.getProperty(PreferenceDefaults.requestFocusOnKeyReleaseMillis) != null)
            {
            final int delayMillis = guiProperties.getInt(PreferenceDefaults.requestFocusOnKeyReleaseMillis);
            AWTEventListener listener = new AWTEventListener()
            {
            public void eventDispatched(AWTEvent event)
                {
                final KeyEvent keyEvent = (KeyEvent) event;
                final Component component = keyEvent.getComponent();

                // Only KEY_RELEASED schedules a request; pressed and typed events fall through.
                // Each release creates a new one-shot Swing timer, which fires on the event
                // thread. Several quick releases therefore queue several focus requests, each
                // aimed at the component that got its own key.
                switch (keyEvent.getID())
                    {
                    case KeyEvent.KEY_RELEASED:
                        Timer timer = new Timer(delayMillis, new ActionListener()
                        {
                        public void actionPerformed(ActionEvent e)
                            {
                            System.out.println("re-requesting focus on component " + component);
                            component.requestFocus();
                            }
                        });
                        timer.setRepeats(false);
                        timer.start();
                    }
                }
            };
            Toolkit.getDefaultToolkit().addAWTEventListener(listener, KeyEvent.KEY_EVENT_MASK);
            }
        }

    /**
     * ConsoleHandler writes to System.err when it is created. The subclass switches its output to
     * eventsLogStream when the first record arrives and flushes after every record, so each record
     * is written to the file immediately. Every call adds a new handler, so attaching the same
     * logger name twice would write each record twice.
     */
    private static void attachLogHandler(String loggerName)
        {
        ConsoleHandler h = new ConsoleHandler()
        {
        boolean firstRecord = true;

        public void publish(LogRecord record)
            {
            if (firstRecord)
                {
                setOutputStream(eventsLogStream);
                firstRecord = false;
                }
            super.publish(record);
            flush();
            }
        };

        h.setLevel(Level.ALL);
        Logger logger = Logger.getLogger(loggerName);
        logger.setLevel(Level.ALL);
        logger.addHandler(h);
        }


    /**
     * Flags are read in order until -stopArgs; later arguments are ignored, and unknown ones are
     * skipped silently. A later flag overrides an earlier one. For example, "-runMinimized
     * -showProgressWhenMinimized=false" leaves minimizedOnStart false but debugProgress true.
     */
    public static void main(final String[] args)
        {
        boolean testLaunch = false;
        autoSafe = false;
        dontRestoreBounds = false;
        enableCache = false;
        for (String arg : args)
            {
            if (arg.equals("-stopArgs"))
                break;
            if (arg.equals("-testlaunch"))
                {
                testLaunch = true;
                }
            else if (arg.equals("-autosafe"))
                {
                autoSafe = true;
                }
            else if (arg.equals("-safe"))
                {
                dontRestoreBounds = true;
                }
            else if (arg.equals("-runMinimized"))
                {
                debugProgress = true;
                minimizedOnStart = true;
                }
            else if (arg.equals("-showProgressWhenMinimized=false"))
                minimizedOnStart = false;
            else if (arg.equals("-showProgressWhenMinimized=true"))
                minimizedOnStart = true;
            else if (arg.startsWith("-progressWindowText="))
                lastDirectory = arg.substring("-progressWindowText=".length());
            else if (arg.equals("-noSplashScreen"))
                {
                debugMode = true;
                }
            else if (arg.equals("-wasRestarted"))
                {
                autoSave = true;
                }
            else if (arg.equals("-lrplugin"))
                {
                enableCache = true;
                }
            }
        // -testlaunch prints and exits with status 0 before any configuration, file or GUI work.
        if (testLaunch)
            {
            System.out.println("Test OK");
            System.exit(0);
            }
        ComputerConfiguration.initialize();
        ApplicationProperties properties = MainFrame.readGUIProperties();
        String sLookAndFeel = properties.getProperty(PreferenceDefaults.lookAndFeel);
        System.out.println("Look and feel = " + sLookAndFeel);
        // The Metal theme is set before any Swing component is created, so components built later
        // take their colors from it.
        if ("JavaDarkMode".equals(sLookAndFeel))
            {
            DarkTheme currentTheme = new DarkTheme();
            MetalLookAndFeel.setCurrentTheme(currentTheme);
            MainFrame.backgroundColor = currentTheme.getBlack();
            }

        // Initialize the error log.
        ErrorLog.getInstance();
        System.out.println("Date: " + new Date());
        System.out.println("Zerene Stacker " + Version.getVersionText());
        System.out.println("args:");
        for (String arg : args)
            System.out.println("   " + arg);
        // The root is resolved before the log file opens. getApplicationDataDirectory on the next
        // lines resolves the data directory on demand, and can end the application through its
        // error path if that directory is not writable.
        resolveApplicationRoot();
        String filename = Hashing.tagFileName("AutoErrorLog", false) + ".txt";
        ErrorLog.getInstance().openLogFile(new File(getApplicationDataDirectory(), filename));
        // Everything after this point runs on the event thread in this order. The license manager
        // is created and initialized, startup tasks and look-and-feel recovery run, and an
        // activity listener is registered. The frame is constructed with the original arguments
        // only after all of these.
        EventDispatch.runOnEventThread((new Runnable()
        {
        public void run()
            {
            licenseManager = new LicenseManager();
            licenseManager.initialize();
            StartupTasks.initialize();
            LookAndFeelRecovery.apply();
            Toolkit.getDefaultToolkit().addAWTEventListener(new ActivityListener(), 0x10);
            new MainFrame(args);
            }
        }));
        }

    }
