/*
 * Captures what the program writes to System.out and System.err and shows it in a read-only,
 * scrolling text area inside a panel. The single instance, made on the first getInstance call,
 * installs two LoggingPrintStream objects unless the logging property is "false". Each print goes
 * to the original console stream, to an optional raw log stream and to the text area, with an
 * elapsed-seconds prefix at the start of each line. Standard-error text that no trap pattern has
 * silenced is highlighted, sets the error flag and notifies listeners. It also starts a timer that
 * keeps copying the text into the log file until writeTo writes the final copy.
 */
package com.quarebex.stacker.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;

/*
 A scrollable text panel.
 Includes ability to show System.err output in a separate color and
 optionally to callback

 Now autologging to a file as often as each 500ms

 */

public class LoggingDialog
    {
    static LoggingDialog instance = null;
    /**
     * The console streams as they were before redirection; failures inside logging print their
     * stack traces here, so reporting them does not pass back through the logging streams.
     */
    private PrintStream originalOut = null;
    private PrintStream originalErr = null;
    private JTextArea textArea;
    private JPanel panel;
    private JScrollPane scrollPane;
    /**
     * Text whose color differs from the previous run, read by the highlighting runnable in
     * printText.
     */
    private String pendingText;
    private Color normalColor = Color.WHITE;
    private Color alarmColor = new Color(1f,0.7f,0.7f); // pale red
    /**
     * Color of the latest run of appended text; it starts as the text area background, so the
     * first print takes the color-change path whenever normalColor differs from that background.
     */
    private Color lastColor;
    /**
     * Highlight of the current error run and its start offset, kept so the highlight can be
     * stretched over later error text when the run ends.
     */
    private Object highlightTag = null;
    private int highlightOffset;
    private LoggingPrintStream outStream;
    private LoggingPrintStream errStream;
    private Vector<ActionListener> listeners = new Vector<ActionListener>();
    /**
     * True while a scroll to the bottom is pending, so a burst of prints queues only one scroll.
     */
    private volatile boolean scrollQueued = false;
    /**
     * True when the next output begins a new line and so needs a timestamp prefix; both streams
     * share it.
     */
    private boolean atLineStart = true;
    long startTime = System.currentTimeMillis();
    private boolean trapped = false; // whether a trappable error has been seen
    private File logFile = null; // non-null when autologging is in force
    Timer autologTimer = null;
    volatile boolean autologBusy = false; // true while a delete/create
    /**
     * Elapsed seconds with three decimals; 1234 ms gives "1.234".
     */
    NumberFormat timeFormat = new DecimalFormat("#0.000");
    /**
     * Hash codes of printing threads in order of first output; a thread's position here is its tag
     * in the prefix.
     */
    Vector<Integer> threadIds = new Vector<Integer>();
    boolean threadTagging = false;
    /**
     * Receives the raw bytes of every prefix, text and line separator written through either
     * stream.
     */
    FileOutputStream logStream = null;
    String lineSeparator = System.getProperty( "line.separator" );
    /**
     * When set, both streams drop output entirely, the copy to the original console included.
     */
    private boolean muted = false;
    Vector<String> trapPatterns = new Vector<String>();
    
    public void setMuted( boolean yes )
        {
        muted = yes;
        }
    
    /**
     * The new size is truncated to whole points: 12 × 1.5 gives 18, and 13 × 1.1 gives 14.
     */
    public void scaleFont( float xfactor )
        {
        Font oldFont = textArea.getFont();
        Font newFont = new Font( oldFont.getFamily(), oldFont.getStyle(), (int)(oldFont.getSize() * xfactor ) );
        textArea.setFont( newFont );
        }

    public void setFontSize( int pointSize )
        {
        Font oldFont = textArea.getFont();
        Font newFont = new Font( oldFont.getFamily(), oldFont.getStyle(), pointSize );
        textArea.setFont( newFont );
        }

    /**
     * Each separator byte is echoed to System.out, for example 13 then 10 for a carriage return
     * and line feed; with redirection on, those lines also reach the new stream.
     */
    public void setLogStream( FileOutputStream stream )
        {
        logStream = stream;
        for( byte b : lineSeparator.getBytes() )
            System.out.println( "line separator byte = " + b );
        }

    public void addListener( ActionListener listener )
        {
        listeners.add( listener );
        }

    public void setThreadTagging( boolean yes )
        {
        threadTagging = yes;
        }

    public void setLogFile( File logFile )
        {
        this.logFile = logFile;
        }

    /**
     * Called on every untrapped error print, so it returns at once when the timer already exists
     * or no log file is set.
     */
    private void startAutolog()
        {
        if( autologTimer != null || null == logFile )
            return;
        
        ActionListener autologWriter = new ActionListener()
            {
            public void actionPerformed( ActionEvent e )
                {
                // autologBusy spans the delete, write and rename, and writeLog waits on it before
                // deleting the autolog file.
                autologBusy = true;
                // Writing to a sibling temporary file and renaming it only after success leaves
                // the previous log in place when a write fails.
                String tempFileName = "temp_" + logFile.getName();
                File tempFile = new File( logFile.getParentFile(), tempFileName );
                tempFile.delete();
                // Passing false keeps writeLog from stopping this timer and deleting the very file
                // it maintains.
                if( writeLog( tempFile, false ) ) // do NOT accidentally recurse
                    {
                    logFile.delete();
                    tempFile.renameTo( logFile );
                    }
                autologBusy = false;
                // The delay doubles after each write while it is under 10 seconds: 500, 1000,
                // 2000, 4000, 8000, then 16000 ms, where it stays.
                if( autologTimer.getDelay() < 10000 )
                    {
                    autologTimer.setDelay( autologTimer.getDelay() * 2 );
                    System.out.println( "Autolog timer delay doubled" );
                    }
                }
            };
        autologTimer = new Timer( 500, autologWriter );
        autologTimer.start();
        }

    public boolean writeTo( File logFile )
        {
        return writeLog( logFile, true );
        }

    /**
     * Splitting on "\n" and writing with println turns each line end into the platform separator;
     * split drops trailing empty strings, so blank lines at the very end are not written. Any
     * exception makes the result false.
     */
    private boolean writeLog( File logFile, boolean normal )
        {
        boolean success = true;
        try
            {
            PrintStream writer = new PrintStream( logFile );
            String text = textArea.getText();
            String[] lines = text.split( "\n" );
            for( String line : lines )
                writer.println( line );
            writer.close();
            }
        catch( Exception e )
            {
            success = false;
            }
        // A normal write ends autologging: it stops the timer, polls once a second until a write
        // in progress finishes, then deletes the autolog file named by the field, not by the
        // parameter.
        if( normal )
            {
            if( null != autologTimer )
                {
                autologTimer.stop();
                while( autologBusy )
                    try
                        {
                        Thread.sleep( 1000 );
                        }
                    catch( Exception e )
                        {
                        // wow, something's really wrong
                        }
                // the autolog file is no longer needed
                this.logFile.delete();
                }
            }
        return success;
        }

    public boolean hasErrors()
        {
        return trapped;
        }

    /**
     * The first call runs the constructor, which redirects System.out and System.err as a side
     * effect.
     */
    public static LoggingDialog getInstance()
        {
        if( instance == null )
            instance = new LoggingDialog();
        return instance;
        }

    private LoggingDialog()
        {
        // create the ui components
        textArea = new JTextArea();
        textArea.setName( "Logging Dialog Text Area" );
        textArea.setWrapStyleWord( true );
        textArea.setLineWrap( true );
        textArea.setEditable( false );
        lastColor = textArea.getBackground();

        panel = new JPanel( new BorderLayout() );
        panel.setName( "Logging Dialog Main Panel" );

        scrollPane = new JScrollPane( textArea );
        scrollPane.setName( "Logging Dialog Scroll Pane" );
        panel.add( scrollPane );

        // Prime the text area with some text, then clear it again.
        textArea.append( " " );
        textArea.setText( "" );

        // Saved before setOut and setErr so the wrappers and error reports can still reach the
        // real console.
        originalOut = System.out;
        originalErr = System.err;

        outStream = new LoggingPrintStream( originalOut, false ); // stdout
        errStream = new LoggingPrintStream( originalErr, true ); // stderr

        String loggingSetting = System.getProperty( "logging" );
        // Printed before redirection, so this line goes only to the original stdout.
        System.out.println( "-Dlogging=" + loggingSetting );
        // Any value other than exactly "false", an unset property included, turns redirection on.
        if( !"false".equals( loggingSetting ) )
            {
            // replace stdout and stderr.
            System.setOut( outStream );
            System.setErr( errStream );
            }
        
        // Each stderr print call is matched by substring against these in order, stopping at the
        // first hit; text matching the second pattern also matches the third.
        trapPatterns.add( "java.awt.IllegalComponentStateException: component must be showing on the screen to determine its location" );
        trapPatterns.add( "java.lang.NoSuchMethodError: accessibilityHitTest" );
        trapPatterns.add( "java.lang.NoSuchMethodError:" );
        }

    /**
     * Only highlights added after this call use the new color.
     */
    public void useDarkAlarmColor()
        {
        alarmColor = new Color( 0.4f, 0f, 0f );
        }

    public JPanel getPanel()
        {
        return panel;
        }

    /**
     * Extends PrintStream over the original stream, so methods not overridden here, such as write,
     * reach that stream directly with no prefix, log copy or text area.
     */
    private class LoggingPrintStream extends PrintStream
        {
        PrintStream target;
        boolean isError;
        /**
         * When true, this stream's output counts as ordinary: no highlight, no error flag, no
         * autolog and no listener call.
         */
        boolean alarmed = false;
        
        LoggingPrintStream( PrintStream target, boolean isError )
            {
            super( target );
            this.target = target;
            this.isError = isError;
            }

        /**
         * Bytes use the platform default charset; on an IOException the trace goes to the original
         * stderr and the text is missing from the log.
         */
        void writeLogFile( String stuff )
            {
            if( logStream != null )
                {
                byte[] bytes = stuff.getBytes();
                try
                    {
                    logStream.write( bytes );
                    }
                catch( IOException ioe )
                    {
                    ioe.printStackTrace( originalErr );
                    }
                }
            }
        
        /**
         * atLineStart is cleared first and set again only by println, so each line gets one
         * prefix. At 2500 ms after start, with tagging on, the second thread to print gets "2.500
         * (1): ".
         */
        private void writeTimestampPrefix()
            {
            if( atLineStart )
                {
                atLineStart = false;
                long time = System.currentTimeMillis();
                long deltaTime = time - startTime;
                String prefix = timeFormat.format( deltaTime * 0.001 );

                if( threadTagging )
                    {
                    // A linear search finds the thread's hash code; an unseen code is appended,
                    // and the index it lands at becomes the tag.
                    int threadCode = Thread.currentThread().hashCode();
                    int index = 0;
                    while( index < threadIds.size() && threadIds.get(index).intValue() != threadCode )
                        index++;
                    if( index >= threadIds.size() )
                        threadIds.add( new Integer( threadCode ) );
                    prefix = prefix + " (" + index + ")";
                    }
                prefix = prefix + ": ";
                
                target.print( prefix );
                writeLogFile( prefix );
                textArea.append( prefix );
                }
            }

// All print and println variants funnel into print( String ) and println( String )
            
        public synchronized void println( boolean b )
            {
            println( Boolean.toString( b ) );
            }

        public synchronized void println( char c )
            {
            println( Character.toString( c ) );
            }

        public synchronized void println( char[] chars )
            {
            println( new String( chars ) );
            }

        public synchronized void println( double d )
            {
            println( Double.toString( d ) );
            }

        public synchronized void println( float f )
            {
            println( Float.toString( f ) );
            }

        public synchronized void println( int i )
            {
            println( Integer.toString( i ) );
            }

        public synchronized void println( long g )
            {
            println( Long.toString( g ) );
            }

        public synchronized void println( Object o )
            {
            println( String.valueOf( o ) );
            }
        
        public synchronized void println( String s )
            {
            // Both streams share atLineStart and pendingText, so both lock outStream. Stderr
            // takes its own lock first, as it already does when it prints to stdout.
            synchronized( outStream )
                {
                if( muted )
                    return;
            
                // Prefix first, then the text through print, which runs the error and color
                // handling, then a line end to each of the three sinks.
                writeTimestampPrefix();
                print( s );
                target.println();
                writeLogFile( lineSeparator );
                textArea.append( "\n" );
                // Set last so the next print on either stream starts a new prefixed line.
                atLineStart = true;
                }
            }

        public synchronized void println()
            {
            // A bare println still produces a prefixed, empty line.
            println( "" );
            }

        public synchronized void print( boolean b )
            {
            print( Boolean.toString( b ) );
            }

        public synchronized void print( char c )
            {
            print( Character.toString( c ) );
            }

        public synchronized void print( char[] chars )
            {
            print( new String( chars ) );
            }

        public synchronized void print( double d )
            {
            print( Double.toString( d ) );
            }

        public synchronized void print( float f )
            {
            print( Float.toString( f ) );
            }

        public synchronized void print( int i )
            {
            print( Integer.toString( i ) );
            }

        public synchronized void print( long g )
            {
            print( Long.toString( g ) );
            }

        public synchronized void print( Object o )
            {
            print( String.valueOf( o ) );
            }

        public synchronized void print( String s )
            {
            // The lock is reentrant, so println calling print on the same thread does not block.
            synchronized( outStream )
                {
                printText( s );
                }
            }

        private void printText( String s )
            {
            if( muted )
                return;
            
            if( isError )
                {
                // The re-arm check runs before the pattern loop, so text holding both "Exception"
                // and a pattern, like the first trap pattern, ends up silenced again.
                if( alarmed && s.contains( "Exception" ) )
                    {
                    // These status lines go through System.out, the sibling logging stream when
                    // redirection is on.
                    System.out.println( "Alarm re-enabled" );
                    alarmed = false;
                    }
                for( String trapPattern : trapPatterns )
                    {
                    if( s.contains( trapPattern ) )
                        {
                        System.out.println( "Alarm disabled by LoggingDialogTrappingSystemErrOut" );
                        alarmed = true;
                        break;
                        }
                    }
                }
            // Console and log get the text before any color handling, so they receive it even if
            // highlighting fails.
            writeTimestampPrefix();
            target.print( s );
            writeLogFile( s );
            // trapped is only ever set to true, so hasErrors stays true once any untrapped error
            // text appears.
            if( isError && !alarmed )
                {
                trapped = true;
                startAutolog();
                } 

            Color color = (isError && !alarmed)  ? alarmColor : normalColor;
            // Text in the same color as the last run is appended as is; consecutive error prints
            // therefore skip the runnable and its listener call.
            if( color  == lastColor )
                textArea.append( s );
            else
                {
                pendingText = s;
                try
                    {
                    // The runnable runs at once on the printing thread; it is not posted to the
                    // event thread.
                    Runnable r = new Runnable()
                        {
                        public void run()
                            {
                            try
                                {
                                Color color = (isError && !alarmed) ? alarmColor : normalColor;
                                int lines = textArea.getLineCount();
                                final int TWO_LINES_TO_THE_PREVIOUS = 2;
                                int previousLength = textArea.getLineEndOffset( lines < TWO_LINES_TO_THE_PREVIOUS ? 0 : lines - TWO_LINES_TO_THE_PREVIOUS );
                                textArea.append( pendingText );

                                DefaultHighlighter highlighter = (DefaultHighlighter)(textArea.getHighlighter());
                                // Ends the previous error run by setting its highlight to stop at
                                // previousLength, covering the error text appended without the
                                // runnable since the run began.
                                if( highlightTag != null )
                                    highlighter.changeHighlight( highlightTag, highlightOffset, previousLength );
                                highlightTag = null;
                                if( isError && !alarmed )
                                    {
                                    highlightTag = highlighter.addHighlight( previousLength, previousLength + pendingText.length(), 
                                        new DefaultHighlighter.DefaultHighlightPainter( color )  );
                                    highlightOffset = previousLength;
                                    }
                                lastColor = color;
                            
                                // Notify the listeners that error output was seen
                                if( isError && !alarmed )
                                    {
                                    for( int i = 0; i < listeners.size(); i++ )
                                        {
                                        ActionListener aListener = (ActionListener)(listeners.elementAt( i ));
                                        aListener.actionPerformed( null );
                                        }
                                    }
                                }
                            catch( BadLocationException e )
                                {
                                e.printStackTrace( originalErr );
                                }
                            }
                        };
                    r.run();
                    }
                catch( Exception e )
                    {
                    e.printStackTrace( originalErr );
                    }
                }

            // The flag is cleared only by the scroll runnable, so prints made before it runs add
            // no further requests.
            if( !scrollQueued )
                {
                scrollQueued = true;
                scheduleScroll();
                }
            }
        }

    /**
     * Scrolls the text area to its bottom on the event thread: directly when already on it,
     * otherwise through invokeLater.
     */
    public void scheduleScroll()
        {
        try
            {
            Runnable r = new Runnable()
                {
                public void run()
                    {
                    JScrollBar vsb = scrollPane.getVerticalScrollBar();
                    // Skipped while the user drags the vertical bar; the flag is still cleared
                    // below, so a later print schedules another scroll.
                    if( vsb == null || !vsb.getValueIsAdjusting() )
                        {
                        int height = textArea.getHeight();
                        // A rectangle from one pixel above the bottom edge; bringing it into view
                        // shows the last line.
                        textArea.scrollRectToVisible( new Rectangle( 0, height - 1, 1, height ) );
                        }
                    scrollQueued = false;
                    }
                };
            if( SwingUtilities.isEventDispatchThread() )
                r.run();
            else
                SwingUtilities.invokeLater( r );
            }
        catch( Exception e )
            {
            e.printStackTrace( originalErr );
            }
        }

// The following section is for testing only

    private static void throwTestException()
        {
        throw new RuntimeException( "This is a test" );
        }

    /**
     * Test harness: builds its own instance, which redirects both streams, and prints sample
     * output. "foo " and "bar" share one prefix. The err line starts an error run, so the
     * listener's modal dialog blocks the main thread until closed, and the stack trace continues
     * that run.
     */
    public static void main( String args[] )
        {
        JFrame frame = new JFrame( "LoggingDialog Test" );
        frame.addWindowListener
            (
            new WindowAdapter()
                {
                public void windowClosing( WindowEvent event )
                    {
                    System.exit( 0 );
                    }
                }
            );

        Container content = frame.getContentPane();

        LoggingDialog loggingDialog = new LoggingDialog();
        loggingDialog.addListener
            (
            new ActionListener()
                {
                public void actionPerformed( ActionEvent event )
                    {
                    JOptionPane.showMessageDialog
                        (
                        null,
                        "System.err output was seen.",
                        "Oops!",
                        JOptionPane.ERROR_MESSAGE
                        );
                    }
                }
            );

        JPanel panel = loggingDialog.getPanel();
        content.add( panel );
        panel.setPreferredSize( new Dimension( 400, 200 ) );

        frame.pack();
        frame.setVisible( true );

        System.out.println( "Line 1" );
        System.out.print( "foo " );
        System.out.print( "bar" );
        System.out.println();
        System.err.println( "This goes to err" );
        try
            {
            throwTestException();
            }
        catch( Exception e )
            {
            e.printStackTrace();
            }
        for( int i = 0; i < 20; i++ )
            System.out.println( "And closing out the program with i = " + i );
        }
    }
