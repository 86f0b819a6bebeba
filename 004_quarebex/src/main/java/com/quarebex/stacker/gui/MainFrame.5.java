/*
 * Main application window: it holds the input image list, a source preview view, an output preview
 * view, a progress bar and the menus, and it reacts to preference, license and engine progress
 * callbacks. Preferences come from a static, once-loaded and validated property set, and they
 * drive the divider positions, the source view bounds and scale, and the preview caches. Choosing
 * an input image goes through showSelectedImage, which loads a preview into the lazily created
 * source view on the event thread, or parks that work in onFinish while busy. setProgressMax
 * records a start time and a total so that setAlignmentMode can estimate the time remaining.
 * refreshMenus loads the selected output image off the event thread and uses a synchronized flag
 * pair so that repeated requests become extra passes of one running task.
 */
package com.quarebex.stacker.gui;

import com.quarebex.util.ApplicationProperties;
import com.quarebex.util.BackgroundThread;
import com.quarebex.util.EventDispatch;
import com.quarebex.util.Hashing;
import com.quarebex.stacker.common.StackerListener;
import com.quarebex.stacker.engine.AppContext;
import com.quarebex.stacker.engine.ImageChange;
import com.quarebex.stacker.engine.ImageLoader;
import com.quarebex.stacker.engine.ImageStack;
import com.quarebex.stacker.engine.ParallelExecutor;
import com.quarebex.stacker.engine.PreviewImageCache;
import com.quarebex.stacker.engine.RegistrationParameters;
import com.quarebex.stacker.gui.events.ListItemEvent;
import com.quarebex.stacker.gui.events.ListItemListener;
import com.quarebex.stacker.gui.events.StartupTasks;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Vector;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JDesktopPane;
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
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.filechooser.FileSystemView;

/**
 * Implements StackerListener so the engine can call back into this window, for example through
 * onImageUpdate and onOutputUpdate.
 */
public class MainFrame extends JFrame
    implements StackerListener
{
    /**
     * Alias for this, used inside the anonymous Runnables and listeners below, where this would
     * refer to the inner object.
     */
    MainFrame frame = this;
    /**
     * Static handle read by updateLicense, which dereferences it without a null check, so it must
     * be set before that call.
     */
    static MainFrame instance = null;

    JPanel leftPanel;
    JSplitPane mainSplitPane;
    JDesktopPane desktopPane;
    JSplitPane splitPane;
    JPanel filePanel;
    JLabel inputFilesLabel;
    DefaultListModel listModel;
    JList imageList;
    JPanel contentPanel;
    JLabel statusLabel;
    JList outputList;
    JPanel bottomPanel2;
    JMenuBar menuBar;
    JToolBar toolBar;
    JMenu fileMenu;
    JMenu editMenu2;
    JMenu editMenu;
    JMenu toolsMenu;
    JMenu batchMenu;
    JMenu optionsMenu;
    JMenu helpMenu;
    JMenuItem openItem;
    JMenuItem saveItem;
    JMenuItem exitItem;
    JMenuItem aboutItem;
    JMenu exportMenu;
    JMenuItem clearRecentItem;
    JMenuItem lastItem;
    JMenu exportMenu2;
    JMenuItem exportItem;
    JMenuItem alignItem;
    JMenuItem renameItem;
    JMenuItem alignItem3;
    JMenuItem helpItem;
    JMenuItem cropItem;
    JMenuItem chineseItem;
    JMenuItem exitMenuItem;
    AddFilesAction dragHandler;
    RedoEditAction actualSizeItem;
    String statusText = "";
    JProgressBar progressBar;
    JPanel progressPanel;
    JPanel mainPanel;
    PreferencesDialog memoryAdvisor;
    JCheckBox autoAlignCheckBox;
    String currentImageName;
    int frameCount;
    FileSystemView fileSystemView;
    /**
     * Returned by getBackgroundColor; black unless reassigned.
     */
    static Color backgroundColor = Color.black;
    AppContext engine = null;
    /**
     * Set to true by flushDeferredUpdates when it notifies listeners during a busy period.
     */
    boolean batchAborted = false;
    /**
     * Progress listeners; addListener keeps entries unique, and flushDeferredUpdates iterates over
     * a clone.
     */
    Vector<ProgressListener> listeners = new Vector<>();
    boolean busy = false;
    boolean hideOnDone = true;
    /**
     * Selection handler deferred by showSelectedImage while busy; each new deferral overwrites the
     * previous one, so only the latest selection is kept.
     */
    Runnable onFinish = null;
    /**
     * Set through setMemoryWarning by MOVE list events; while true, showSelectedImage loads a
     * preview even when a retouch session exists.
     */
    boolean needsRedraw;
    /**
     * Enables the SHOWPROGRESS console lines written by logProgress.
     */
    static boolean debugProgress = false;
    /**
     * When true, the progress bar shows a percentage, and this takes precedence over the
     * time-remaining text.
     */
    static boolean percentProgress = false;
    RetouchSession retouchSession;
    ApplicationProperties guiProperties;

    OutputView firstWindow = null;
    OutputView outputView = null;
    // Pending maximized state of the source view: 1 maximize, -1 restore, 0 already applied
    int currentRow;
    Listener layoutManager2;
    /**
     * When true, the next image shown in the source view is zoomed to fit, and the flag is then
     * cleared.
     */
    boolean hasSelection;
    /**
     * Gates handleInternalError: nothing is reported or shown while this is false.
     */
    boolean errorOccurred = false;
    static LicenseManager licenseManager;

    /**
     * Pushes the current GUI properties, in turn, to the preview caches, the retouch undo setting,
     * the engine and the thread pool, and then repaints everything through refreshAll.
     */
    public void applyPreferences()
    {
	applyCachePreferences();
	if ( retouchSession != null )
	{
	    retouchSession.setUndoEnabled( guiProperties.getBoolean( PreferenceDefaults.retouchingUndoEnabled ) );
	}
	if ( engine != null )
	{
	    engine.preferencesChanged();
	}
	ParallelExecutor.configureThreadCount();
        this.refreshAll();
    }

    /**
     * Turns the aligned and unaligned preview image caches on or off according to the stored
     * preferences.
     */
    void applyCachePreferences()
    {
	PreviewImageCache.setAlignedCacheEnabled( guiProperties.getBoolean( PreferenceDefaults.alignedInputImagesEnabled ) );
	PreviewImageCache.setUnalignedCacheEnabled( guiProperties.getBoolean( PreferenceDefaults.unAlignedInputImagesEnabled ) );
    }

    /**
     * Creates the preferences dialog on first use; showPreferences and getHelper share this single
     * instance.
     */
    void ensurePreferencesDialog()
    {
	if ( memoryAdvisor == null )
	{
	    memoryAdvisor = new PreferencesDialog( this );
	}
    }

    /**
     * Returns whether the dialog reports its settings as saved; the refresh is queued with
     * invokeLater so that it runs after the current event is handled.
     */
    public boolean showPreferences()
    {
        this.ensurePreferencesDialog();
        this.memoryAdvisor.initPreferences();
	SwingUtilities.invokeLater( new Runnable() {
	    public void run()
	    {
		refreshAll();
	    }
	} );
        return memoryAdvisor.isSaved();
    }

    /**
     * Clears only the ICONIFIED bit, so any other state bits survive: ICONIFIED|MAXIMIZED_BOTH
     * becomes MAXIMIZED_BOTH.
     */
    public void deiconify()
    {
	int state = frame.getExtendedState();
	if ( ( state & Frame.ICONIFIED ) != 0 )
	{
	    frame.setExtendedState( state & ~Frame.ICONIFIED );
	}
    }

    /**
     * Keeps a second internal-error dialog from opening while one is already on screen.
     */
    boolean errorDialogShown = false;

    /**
     * Reports the error, then queues a message dialog on the event thread, restoring an iconified
     * frame first so the dialog can be seen.
     */
    void handleInternalError()
    {
        if ( this.errorOccurred )
        {
            this.reportInternalError();
            SwingUtilities.invokeLater( new Runnable() {
                public void run()
                {
		    if ( ! errorDialogShown )
		    {
			errorDialogShown = true;
			if ( frame.getState() == Frame.ICONIFIED )
			{
			    frame.setState( Frame.NORMAL );
			}
                        JOptionPane.showMessageDialog( frame,
                                                       "Uh-oh -- something went wrong and caused an internal error message!\n" +
                                                       "Check the console logs for red highlights.",
                                                       "Internal Error Detected",
                                                       JOptionPane.ERROR_MESSAGE );
			// showMessageDialog is modal, so the flag is cleared only after the user dismisses the
			// dialog.
			errorDialogShown = false;
		    }
                }
            } );
        }
    }

    /**
     * Reinitializes the license, then refreshes the title, both preview views when they exist, the
     * preference defaults and the whole window, in that order.
     */
    public static void updateLicense()
    {
	licenseManager.initialize();
	MainFrame mainFrame = instance;
	mainFrame.updateTitle();
	if ( mainFrame.firstWindow != null )
	{
	    mainFrame.firstWindow.refresh();
	}
	if ( mainFrame.outputView != null )
	{
	    mainFrame.outputView.refresh();
	}
	PreferenceDefaults.setDefaults();
	mainFrame.refreshAll();
    }

    boolean iconSet = false;
    /**
     * The last-opened directory is appended to the default title, but once an engine exists the
     * whole status text is replaced by the project file name. The window icon is loaded only on
     * the first call.
     */
    void updateTitle()
    {
	statusText = Version.getDefaultTitle();
	if ( lastDirectory2 != null ) statusText += lastDirectory2;
	if ( engine != null )
	{
	    statusText = MainFrame.fileNameOf( engine.getProjectFile() );
	}
	String licenseTag = licenseManager.getActiveLicense().describe();
        this.setTitle( "Focus Stacker -- " + licenseTag + " -- " + statusText );

	if ( ! iconSet )
	{
	    this.setIconImage( Toolkit.getDefaultToolkit().getImage( MainFrame.class.getResource( "icons/32x32.gif" ) ) );
	    iconSet = true;
	}
    }

    /**
     * Paths longer than this many characters are shortened by fileNameOf.
     */
    static int maxPathLength = 50;

    /**
     * Returns "" for a null file and the full path when it has at most 50 characters. Otherwise it
     * keeps up to 40 characters of the parent, never more than its length minus 3, then "...", the
     * separator and the name. A 60-character parent gives its first 40 characters plus ".../name".
     * The root parent "/" gives min(40, -2) clamped to 0, so the result is "..." plus separator
     * plus name. A long file name alone can still exceed 50 characters.
     */
    public static String fileNameOf( File file )
    {
	String result = "";
	if ( file != null )
	{
	    result = file.getAbsolutePath();
	    if ( result.length() > maxPathLength )
	    {
		String fileName = file.getName();
		String fileParent = file.getParent();
		result = fileName;
		if ( fileParent != null )
		{
		    result = fileParent.substring( 0, Math.max( 0, Math.min( 40, fileParent.length() - 3 ) ) ) +
			"..." + File.separator + fileName;
		}
	    }
	}
	return result;
    }

    /**
     * Builds a fresh property set on each call, with no defaults layered in. A missing file
     * quietly yields an empty set, and other read errors are printed and the partial result is
     * returned.
     */
    static public ApplicationProperties readGUIProperties()
    {
        ApplicationProperties readProperties = new ApplicationProperties();
        try ( FileInputStream fs = new FileInputStream( getGUIPropertiesFile() ) )
        {
            readProperties.load( fs );
        }
        catch ( FileNotFoundException e )
        {
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return readProperties;
    }

    /**
     * Cache for staticLoadGUIProperties; after the first successful call, the same object is
     * returned every time.
     */
    static ApplicationProperties defaultSaveOptions = null;

    /**
     * Resets the preference defaults on every call, but reads and validates the properties file
     * only the first time, layering it over PreferenceDefaults.getSettings().
     */
    public static ApplicationProperties staticLoadGUIProperties()
    {
	PreferenceDefaults.setDefaults();

        if ( defaultSaveOptions == null )
        {
	    defaultSaveOptions = new ApplicationProperties( PreferenceDefaults.getSettings() );
            try ( FileInputStream fs = new FileInputStream( getGUIPropertiesFile() ) )
            {
                defaultSaveOptions.load( fs );
            }
            catch ( FileNotFoundException e )
            {
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
            // These two keys are dropped right after loading, so stored values for them are not
            // carried into the session.
            defaultSaveOptions.remove( PreferenceDefaults.skewSequenceSelected );
            defaultSaveOptions.remove( "ScreenLayout.UseStandardFileChooser" );

            dropStaleDpiKeys( defaultSaveOptions );

            // Sanity check: reject property names and values that are not reasonable.
            for ( Iterator iterator = defaultSaveOptions.keySet().iterator(); iterator.hasNext(); )
            {
                String propertyName = (String) iterator.next();
                // Names may contain only word characters and dots: "Window.Bounds" is kept, and
                // "my-key" or "a b" is removed through iterator.remove, which avoids modifying the
                // key set during iteration.
                if ( ! propertyName.matches( "[\\w\\.]+" ) )
                {
                    System.err.println( "Illegal property name in zerenstk.cfg file: \"" + propertyName + "\"" );
                    iterator.remove();
                }
                else
                {
                    Object propertyValue = defaultSaveOptions.get( propertyName );
                    // Removes values that are null, that are not strings, or that are empty or all
                    // whitespace, such as "" or "   ".
                    if ( propertyValue == null || ! (propertyValue instanceof String) || ((String) propertyValue).matches( "[\\s]*" ) )
                    {
                        System.out.println( "Illegal property value in zerenstk.cfg file: " +
                            propertyName + " = \"" + propertyValue + "\"" );
                        iterator.remove();
                    }
                }
            }
        }
        return defaultSaveOptions;
    }

    // Without the force flag, the stored display pixel factor is discarded.
    static void dropStaleDpiKeys( ApplicationProperties properties )
    {
        // Both keys are removed, including the flag itself, so a stored false flag leaves no
        // trace.
        if ( ! properties.getBoolean( PreferenceDefaults.forceHiDpiDisplayPixelFactor ) )
        {
            properties.remove( PreferenceDefaults.forceHiDpiDisplayPixelFactor );
            properties.remove( PreferenceDefaults.hiDpiDisplayPixelFactor );
        }
    }

    public ApplicationProperties getGUIProperties()
    {
        return guiProperties;
    }

    /**
     * Returns the shared preferences dialog, creating it on first use.
     */
    public PreferencesDialog getHelper()
    {
	ensurePreferencesDialog();
        return memoryAdvisor;
    }

    /**
     * Zero minimum sizes let the split panes shrink these components completely. The source view
     * is created before the Listener because the Listener takes firstWindow, and outputView is
     * passed as it stands.
     */
    private void initLayout()
    {
	inputFilesLabel.setMinimumSize( new Dimension( 0, inputFilesLabel.getHeight() ) );
	autoAlignCheckBox.setMinimumSize( new Dimension( 0, autoAlignCheckBox.getHeight() ) );
	filePanel.setMinimumSize( new Dimension( 0, 0 ) );
	statusLabel.setMinimumSize( new Dimension( 0, 0 ) );

	setDividerLocations();

	{
	    String lastDirectory = guiProperties.getProperty( PreferenceDefaults.sourceFileChooserLastDirectory );
	    if ( lastDirectory != null )
	    {
		// Restores the file chooser to the directory recorded in the preferences.
		dragHandler.getHandler().setDirectory( fileSystemView.createFileObject( lastDirectory ) );
	    }
	}

	ensureSourceView();

	syncSelections();

	layoutManager2 = new Listener( desktopPane, firstWindow, outputView );

	// The menu font size, taken from the about item, becomes the global font size.
	FontSettings.getInstance().setFontSize( getMenuFontSize() );
    }

    public int getMenuFontSize()
    {
	int fontSize = aboutItem.getFont().getSize();
	System.out.println( "jMenuFile.getFont() =" + fileMenu.getFont() );
	return fontSize;
    }

    /**
     * Label height in pixels; 0 until the window has been laid out.
     */
    public int getTitleHeight()
    {
	return inputFilesLabel.getHeight();
    }

    public static Color getBackgroundColor() { return backgroundColor; }

    static Color darkBackground = new Color( 18, 18, 18 );

    public static Color getDarkBackground()
    {
	return darkBackground;
    }

    /**
     * Stored divider positions are in unscaled pixels and go through DisplayScaling.scale. A value
     * that is not an integer makes parseInt throw.
     */
    private void setDividerLocations()
    {
	{
	    String dividerLocationString = guiProperties.getProperty( PreferenceDefaults.filesDividerLocation );
	    if ( dividerLocationString  == null )
	    {
		// Without a stored value, the file list split gets 70% of its height.
		splitPane.setDividerLocation( 0.7 );
	    }
	    else
	    {
		int dividerLocation = Integer.parseInt( dividerLocationString );
		dividerLocation = DisplayScaling.scale( dividerLocation );
		splitPane.setDividerLocation( dividerLocation );
	    }
	}

	{
	    String dividerLocationString = guiProperties.getProperty( PreferenceDefaults.mainDividerLocation );
	    if ( dividerLocationString == null )
	    {
		Dimension preferredLeftSize = leftPanel.getPreferredSize();
		System.out.println( "Preferred size of left panel = " + preferredLeftSize );
		Dimension preferredRightSize = desktopPane.getPreferredSize();
		System.out.println( "Preferred size of right panel = " + preferredRightSize );

		// Resets to preferred sizes and validates so that getWidth reports the resulting widths
		// before they are compared with the preferred ones.
		mainSplitPane.resetToPreferredSizes();
		frame.validate();
		int actualLeftWidth = leftPanel.getWidth();
		int preferredLeftWidth = (int) preferredLeftSize.getWidth();
		int actualRightWidth = desktopPane.getWidth();
		int preferredRightWidth = (int) preferredRightSize.getWidth();
		System.out.println(
		    "after resetToPreferredSizes(), leftWidth = " +
		     actualLeftWidth + ", rightWidth = " +
		     actualRightWidth );
		// The proportional fallback is used only when at least one side came out narrower than its
		// preferred width.
		if ( actualLeftWidth < preferredLeftWidth || actualRightWidth < preferredRightWidth )
		{
		    // The left share of the total preferred width is used as the proportion: 300 and 900 give 0.25.
		    double defaultLocation = (double) preferredLeftWidth / (double) ( preferredLeftWidth + preferredRightWidth );
		    mainSplitPane.setDividerLocation( defaultLocation );
		    System.out.println( "horizontal divider location reset to " + defaultLocation );
		}
	    }
	    else
	    {
		int dividerLocation = Integer.parseInt( dividerLocationString );
		dividerLocation = DisplayScaling.scale( dividerLocation );
		mainSplitPane.setDividerLocation( dividerLocation );
	    }
	}
    }

    long progressStartTime;
    int progressTotal;
    boolean showTimeRemaining;
    /**
     * The start time and total are recorded on the calling thread for the time estimate; the bar
     * itself is updated on the event thread.
     */
    public void setProgressMax( final int max )
    {
	// Save starting time and max, to enable computation of timeRemaining
        progressStartTime = System.currentTimeMillis();
	progressTotal = max;
	showTimeRemaining = guiProperties.getBoolean( PreferenceDefaults.progressWindowShowEstimatedTime );

        EventDispatch.runOnEventThread( new Runnable() {
            public void run()
            {
                progressBar.setMaximum( max );
		logProgress( "Max=" + max );
            }
        } );
    }

    /**
     * Sets indeterminate mode from the flag, but disables the registered busy components whether
     * the flag is true or false.
     */
    public void setBusyCursor( final boolean isOn )
    {
        EventDispatch.runOnEventThread( new Runnable() {
            public void run()
            {
                progressBar.setIndeterminate( isOn );
		progressBar.setStringPainted( false );
                setComponentsEnabled( false );

		logProgress( "Indeterminate" );
            }
        } );
    }

    /**
     * Updates the bar and its text. With 30 s elapsed and value 25 of 100, remaining = 30 × 75 /
     * 25 = 90, shown as "90 seconds remaining".
     */
    public void setAlignmentMode( final int value )
    {
        EventDispatch.runOnEventThread( new Runnable() {
            public void run()
            {
                long timeNow = System.currentTimeMillis();
                long timeSoFar = timeNow - progressStartTime;
                float secondsRemaining = 0f;
                // A value of 0 leaves the estimate at 0 instead of dividing by zero.
                if ( value > 0 )
                {
                    secondsRemaining = timeSoFar / 1000f * (( progressTotal - value ) / (float) value);
                }

                progressBar.setValue( value );
                if ( percentProgress )
                {
                    // Integer arithmetic truncates: value 50 of 199 gives 5000 / 199 = 25%.
                    String percentString = Integer.toString(
                        progressBar.getValue() * 100 / progressBar.getMaximum() ) + "%";
                    progressBar.setString( percentString );
                    progressBar.setStringPainted( true );
                }
                else if ( showTimeRemaining )
                {
                    String remainingString;
                    // Above two minutes the text switches to whole minutes: 200 seconds shows as
                    // "3 minutes remaining".
                    if ( secondsRemaining > 120f )
                    {
                        remainingString = Integer.toString( (int) ( secondsRemaining / 60f ) ) + " minutes remaining";
                    }
                    else
                    {
                        remainingString = Integer.toString( (int) secondsRemaining ) + " seconds remaining";
                    }
                    progressBar.setString( remainingString );
                    progressBar.setStringPainted( true );
                }
                else
                {
                    progressBar.setStringPainted( false );
                }

                logProgress( "Current=" + value );
            }
        } );
    }

    /**
     * logProgress compares keys by reference, so only these exact constants trigger its visibility
     * filtering.
     */
    static String showKey = "Show";
    static String doneKey = "Done";

    /**
     * With debugging on, it skips a "Show" entry when the panel is already visible and a "Done"
     * entry when it is already hidden; every other key is printed.
     */
    void logProgress( String key )
    {
	if ( debugProgress )
	{
	    boolean shouldLog = true;
	    if ( key == showKey && progressPanel.isVisible() ) shouldLog = false;
	    if ( key == doneKey && ! progressPanel.isVisible() ) shouldLog = false;
	    if ( shouldLog )
	    {
		System.out.println( "SHOWPROGRESS: " + key );
	    }
	}
    }

    /**
     * Components disabled by setBusyCursor through setComponentsEnabled; callers register and
     * unregister them.
     */
    Vector<Component> busyComponents = new Vector<>();

    public void addEnabledComponent( final Component enabledComponent )
    {
	busyComponents.add( enabledComponent );
    }

    public void removeEnabledComponent( final Component disabledComponent )
    {
	busyComponents.remove( disabledComponent );
    }

    void setComponentsEnabled( boolean newValue )
    {
	for ( Component component : busyComponents )
	{
	    component.setEnabled( newValue );
	}
    }

    /**
     * True only while a retouch session exists.
     */
    public boolean hasController()
    {
	return ( retouchSession != null );
    }

    String lastDirectory2 = null;

    /**
     * The directory appears in the title only while there is no engine, because updateTitle then
     * replaces the text with the project file name.
     */
    public void setLastOpenedDir( final String lastOpenedDir )
    {
	lastDirectory2 = lastOpenedDir;
	updateTitle();
    }

    public void addListener( ProgressListener listener )
    {
	if ( ! listeners.contains( listener ) )
	{
	    listeners.add( listener );
	}
    }

    public void removeListener( ProgressListener listener )
    {
	listeners.remove( listener );
    }

    /**
     * Acts only while busy with hideOnDone set. It marks updates deferred and the batch aborted,
     * then notifies a cloned listener list so that listeners can remove themselves inside
     * onChange.
     */
    public void flushDeferredUpdates()
    {
	if ( busy && hideOnDone )
	{
	    AppContext.setUpdatesDeferred( true );
	    batchAborted = true;
	    Vector<ProgressListener> clonedListeners = (Vector<ProgressListener>) listeners.clone();
	    for ( ProgressListener listener : clonedListeners )
	    {
		listener.onChange();
	    }
	}
    }

    public void setMemoryWarning( boolean newValue )
    {
	this.needsRedraw = newValue;
    }

    /**
     * Must run on the event thread. The source view is built once, with a 1x1 placeholder image
     * and half the desktop width, and is then overridden by the stored scaled bounds, scale and
     * fit setting. It stays hidden until the first image is shown.
     */
    void ensureSourceView()
    {
	EventDispatch.assertEventThread();
	if ( firstWindow == null )
	{
	    int height = desktopPane.getHeight();
	    int width = desktopPane.getWidth();

	    firstWindow = new OutputView(
		frame, "<none>", new BufferedImage( 1, 1, BufferedImage.TYPE_INT_RGB ) );
	    firstWindow.setName( "MainFrame Source Image ScrolledFrameShowingImage" );
	    firstWindow.setAutoScale( true );
	    firstWindow.setBounds( 0, 0, width / 2, height );
	    desktopPane.add( firstWindow );

	    String boundsString = guiProperties.getProperty( PreferenceDefaults.sourceImageWindowBounds );
	    if ( boundsString != null )
	    {
		firstWindow.setBounds( DisplayScaling.scale( Hashing.parseRectangle( boundsString ) ) );
	    }

	    // Stores -1 (restore) or 1 (maximize) for showSelectedImage to apply once when the view
	    // first becomes visible.
	    currentRow = -1;
	    if ( guiProperties.getBoolean( PreferenceDefaults.sourceImageWindowMaximized ) )
	    {
		currentRow = 1;
	    }
	    String imageScaleString = guiProperties.getProperty( PreferenceDefaults.sourceImageWindowImageScale );
	    if ( imageScaleString != null )
	    {
		firstWindow.setImageScale( Double.parseDouble( imageScaleString ) );
	    }
	    // Fit-to-window is applied only when the key is present and true.
	    if ( guiProperties.getProperty( PreferenceDefaults.sourceImageWindowImageScaleFitToWindow ) != null &&
		 guiProperties.getBoolean(
		     PreferenceDefaults.sourceImageWindowImageScaleFitToWindow ) )
	    {
		firstWindow.zoomToFit();
	    }

	    // Routes list-item events from the source view back to this frame's handlers.
	    StartupTasks tasks = new StartupTasks();
	    tasks.register( new ListItemListener() {
				@Override
				public void onItemAdded( ListItemEvent e )
				{
				    frame.onItemAdded( e );
				}

				@Override
				public void onItemRemoved( ListItemEvent e )
				{
				    frame.onItemRemoved( e );
				}

				@Override
				public void onItemMoved( ListItemEvent e )
				{
				    frame.onItemMoved( e );
				}

				@Override
				public int getMoveDirections( ListItemEvent e )
				{
				    return frame.getMoveDirections( e );
				}
			    }, false );
	    firstWindow.setStartupTasks( tasks );
	    firstWindow.setVisible( false );
	}
    }

    /**
     * Builds the display work as a Runnable. While busy and not forced, the Runnable is parked in
     * onFinish; otherwise it runs on the event thread.
     */
    void showSelectedImage( final ListSelectionEvent e, final boolean force )
    {
        Runnable selectionHandler = new Runnable()
        {
            @Override
            public void run()
            {
                Object selectedValue = imageList.getSelectedValue();
		// Becomes -1 when nothing is selected.
		frameCount = imageList.getSelectedIndex();
                if ( selectedValue instanceof ImageListItem )
                {
                    ImageListItem item = (ImageListItem) selectedValue;
                    if ( item != null )
                    {
                        // When a retouch session exists, the selection has settled and no redraw
                        // is pending, the retouch session handles the change and the output
                        // selection is cleared.
                        if ( retouchSession != null
			     && ( e == null || ! e.getValueIsAdjusting() )
			     && ! needsRedraw )
                        {
                            outputList.clearSelection();
			    retouchSession.selectionChanged();
                        }
                        else
                        {
			    // The retouch session is paused during loading and resumed after painting.
			    if ( retouchSession != null ) retouchSession.pause();
			    PreviewImageCache cache = item.getCache();
			    currentImageName = cache.getSourcePath();
			    RegistrationParameters registrationParameters = cache.getRegistrationParameters();
			    BufferedImage image = null;
			    autoAlignCheckBox.setEnabled( registrationParameters != null );
			    if ( firstWindow != null ) firstWindow.clearImage();
			    try
			    {
				// The registered preview is used only when registration parameters exist and
				// auto-align is checked; otherwise the unregistered preview is used. A load
				// failure leaves the image null.
				if ( registrationParameters != null && autoAlignCheckBox.isSelected() )
				{
				    image = cache.getRegisteredPreviewImage2();
				}
				else
				{
				    image = cache.getUnregisteredPreviewImage2();
				}
			    }
			    catch ( Exception exception )
			    {
				exception.printStackTrace();
			    }
			    // The source is discarded after preview loading, whether or not loading succeeded.
			    cache.discardSource();
			    ensureSourceView();
			    firstWindow.setVisible( true );
			    // Applies the pending maximize or restore only once, then marks it as done with 0.
			    if ( currentRow != 0 )
			    {
				try
				{
				    firstWindow.setMaximum( currentRow > 0 );
				}
				catch ( PropertyVetoException exception )
				{
				    exception.printStackTrace();
				}
				currentRow = 0;
			    }
			    if ( ! busy )
			    {
			    }
			    firstWindow.setImage( item.getCache().getImageSource().getStack(), image );
			    if ( hasSelection )
			    {
				firstWindow.zoomToFit();
				hasSelection = false;
			    }
			    // Paints synchronously so that the new image and the list appear before control
			    // returns.
			    firstWindow.paintImmediately( firstWindow.getVisibleRect() );
			    imageList.paintImmediately( imageList.getVisibleRect() );
			    if ( retouchSession != null ) retouchSession.resume();
                        }
                        refreshAll();
                    }
                }
            }
        };
        if ( busy && ! force )
        {
            this.onFinish = selectionHandler;
        }
        else
        {
            EventDispatch.runOnEventThread( selectionHandler );
        }
    }

    /**
     * A MOVE event that arrives while an image is selected sets the redraw flag.
     */
    public void onItemAdded( ListItemEvent e )
    {
        if ( e.getKind() == StartupTasks.MOVE && frame.imageList.getSelectedIndex() >= 0 )
        {
            setMemoryWarning( true );
        }
    }

    /**
     * A MOVE removal clears the redraw flag again.
     */
    public void onItemRemoved( ListItemEvent e )
    {
        if ( e.getKind() == StartupTasks.MOVE )
        {
            setMemoryWarning( false );
        }
    }

    /**
     * Moves the selection by the event offset and clamps it to the list: index 2 with offset -5
     * becomes 0, and index 3 with offset +2 in a 4-item list stays at 3.
     */
    public void onItemMoved( ListItemEvent e )
    {
        if ( e.getKind() == StartupTasks.MOVE )
        {
            int delta = e.getOffset();
            int current = frame.imageList.getSelectedIndex() + delta;
            if ( current < 0 ) current = 0;
            int max = frame.imageList.getModel().getSize();
            if ( current >= max ) current = max - 1;
            if ( retouchSession != null )
            {
		outputList.clearSelection();
            }
	    imageList.setSelectedIndex( current );
	    imageList.ensureIndexIsVisible( current );
        }
    }

    /**
     * Returns a bitmask: 1 if there is an earlier item, 2 if there is a later one. In 3 items,
     * index 0 gives 2, index 1 gives 3 and index 2 gives 1; a single item gives 0.
     */
    public int getMoveDirections( ListItemEvent e )
    {
	int result = 0;
        if ( e.getKind() == StartupTasks.MOVE )
        {
	    int current = frame.imageList.getSelectedIndex();
	    int max = frame.imageList.getModel().getSize();
	    if ( current > 0 ) result += 1;
	    if ( current < max - 1 ) result += 2;
        }
	return result;
    }

    /**
     * Runs synchronously on the event thread, directly or through invokeAndWait. It selects each
     * list item whose cache is this exact object and forces the display so that busy state cannot
     * defer it.
     */
    public void selectOutputFor( final PreviewImageCache inputList )
    {
        // Must run on the event queue
        Runnable selector = new Runnable()
        {
            @Override
            public void run()
            {
                int count = listModel.getSize();
                for ( int i = 0; i < count; ++i )
                {
                    ImageListItem element = (ImageListItem) listModel.getElementAt( i );
                    if ( inputList == element.getCache() )
                    {
                        Object selection = imageList.getSelectedValue();
                        if ( selection == element )
                        {
                            showSelectedImage( null, true );
                        }
                        else
                        {
                            imageList.setSelectedValue( element, true );
                            showSelectedImage( null, true );
                        }
                    }
                }
            }
        };
        if ( SwingUtilities.isEventDispatchThread() )
        {
            selector.run();
        }
        else
        {
            try
            {
                SwingUtilities.invokeAndWait( selector );
            }
            catch ( Exception exception )
            {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Time of the last accepted refresh, used by shouldRefresh for throttling.
     */
    long lastLayoutTime = 0;
    String currentOutputFile;
    String currentOutputTitle;

    /**
     * Throttles only when the intermediate-output feature is unlocked and its restriction is
     * enabled. With an interval of 2.5 s and an accepted refresh at t, calls are refused until now
     * reaches t + 2500 ms.
     */
    boolean shouldRefresh()
    {
	boolean return_value = true;
	if ( MainFrame.getMainModel().isFeatureUnlocked( AppConstants.intermediateOutputFeature )
	     && this.getGUIProperties().getBoolean( PreferenceDefaults.selectIntermediateOutputRestriction ))
	{
	    float interval = this.getGUIProperties().getFloat( PreferenceDefaults.showIntermediateOutputInterval );
	    long now = System.currentTimeMillis();
	    if ( now < lastLayoutTime + (long) ( interval * 1000 ) )
	    {
		return_value = false;
	    }
	    else
	    {
		lastLayoutTime = now;
	    }
	}
	return return_value;
    }

    public void onImageUpdate( final ImageChange change )
    {
	if ( shouldRefresh() )
	{
	    showInProgressOutput( change.getStack() );
	}
    }

    public void onOutputUpdate( ImageStack outputStack )
    {
	if ( shouldRefresh() )
	{
	    showInProgressOutput( outputStack );
	}
    }

    /**
     * Blocks the caller until the stack has been rendered and shown on the event thread. It must
     * not be called from the event thread, where invokeAndWait throws an Error.
     */
    public void showInProgressOutput( final ImageStack stack )
    {
	try
	{
	    SwingUtilities.invokeAndWait( new Runnable() {
		public void run()
		{
		    BufferedImage outputImage = stack.renderImage( 0, 0, true );
		    showOutputImage( outputImage, "Current Output (In Progress)" );
		}
	    } );
	}
	catch ( InterruptedException exception )
	{
	    exception.printStackTrace();
	}
	catch ( InvocationTargetException exception )
	{
	    exception.printStackTrace();
	}
    }

    /**
     * True while the output display task runs; a request that arrives during that time only sets
     * outputUpdatePending.
     */
    boolean layoutRestored = false;
    transient boolean outputUpdatePending = false;
    boolean noOutputSelected;

    /**
     * Coalesces requests: the first one starts the task, and later ones only set the pending flag,
     * which the running task consumes as one extra pass.
     */
    public void refreshMenus()
    {
	// A request arriving while the display task runs is handled by one more pass of its loop
	synchronized ( this )
	{
	    if ( layoutRestored )
	    {
		outputUpdatePending = true;
		return;
	    }
	    outputUpdatePending = false;
	    layoutRestored = true;
	}
	{
	    Runnable task = new Runnable()
	    {
		public void run()
		{
		    while ( true )
		    {
			// Each pass reads the current output selection, then either clears the second preview
			// or loads the file through ImageLoader and shows it.
			currentOutputFile = null;
			EventDispatch.runOnEventThread(
			    new Runnable() {
				public void run ()
                                {
                                    StackListItem selected = (StackListItem) outputList.getSelectedValue();
                                    if ( selected != null )
                                    {
                                        currentOutputFile = selected.getOutput().getFilePath();
                                        currentOutputTitle = selected.getOutput().getTitle();
                                    }
                                }
                            }
			);
			if ( currentOutputFile == null )
			{
                            EventDispatch.runOnEventThread(
				new Runnable() {
				    public void run()
				    {
					clearSecondPreviewImage();
				    }
				}
			    );
			}
			else
			{
			    final ImageLoader loader =
				ImageLoader.forFile( getStackEngine(), currentOutputFile );
			    final BufferedImage image = loader.getImage();
			    if ( image == null )
			    {
				System.out.println( "Unable to display output image in showCurrentlySelectedOutputImage" );
				System.out.println( "image file name = " + currentOutputFile );
				RuntimeException exception = new RuntimeException( "for traceback" );
				exception.printStackTrace( System.out );
			    }
			    else
			    {
				EventDispatch.runOnEventThread(
				    new Runnable() {
					public void run()
                                        {
                                            showOutputImage( image, currentOutputTitle );
                                            // The loader is released only after its image has been
                                            // handed to the output view.
                                            loader.release();
                                            outputView.moveToFront();
                                        }
				    }
				);
			    }
			}

			// Under the lock, a pending request starts another pass; otherwise the running flag is
			// cleared before the task exits, so a later call starts a new task.
			synchronized ( MainFrame.this )
			{
			    if ( outputUpdatePending )
			    {
				outputUpdatePending = false;
			    }
			    else
			    {
				layoutRestored = false;
				break;
			    }
			}
		    }
		    // Matches the beginBusy call made before the task is launched.
		    endBusy();
		}
	    };
	    this.beginBusy( false, true );

	    EventDispatch.runOnEventThread( new Runnable()
	    {
		public void run()
		{
		    StackListItem selected = (StackListItem) outputList.getSelectedValue();
		    noOutputSelected = selected == null;
		}
	    } );

	    // With nothing selected there is no file to load, so the task runs on the event thread;
	    // otherwise it runs on a background thread.
	    if ( noOutputSelected )
	    {
		EventDispatch.runOnEventThread( task );
	    }
	    else
	    {
		new BackgroundThread( task ).start();
	    }
	}
    }
}
