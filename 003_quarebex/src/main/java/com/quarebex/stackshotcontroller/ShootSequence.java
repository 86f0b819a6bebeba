/*
 * Carries out one rail job on its own thread: going to the start or end position, firing the
 * shutter once, or shooting a stack of frames. A stack first moves to the start. For each frame it
 * then moves one stepSize further, waits for motion to end and for the settle delay, fires
 * burstCount shots with pauses between them, and pauses after. Between steps the thread calls
 * waitIfPaused and checks stopRequested, so a pause or cancel takes hold at the next step boundary
 * rather than mid-move. Progress goes out through status, framesDone and targetPosition, and
 * ChangeListeners are told after each change.
 */
package com.quarebex.stackshotcontroller;

import com.quarebex.util.ProcessRunner;
import com.quarebex.stacker.engine.Project;
import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.RobotScriptPlayer;

import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Runs one action on its own worker thread, driving a MotorController. Setters are meant to be
 * called before start(). cancel() and setPaused() may be called from other threads.
 */
public class ShootSequence
    {

    /**
     * run() compares action with ==, so setAction must receive one of these String objects or an
     * equal compile-time literal, which the JVM interns to the same object. A string built at run
     * time matches none of them, and the thread exits having done nothing.
     */
    public static String SHOOT_STACK = "Shoot stack" ;
    public static String GO_TO_START = "Go to start" ;
    public static String GO_TO_END = "Go to end" ;
    public static String FIRE_SHUTTER = "Fire Shutter" ;

    /**
     * Refers to this object and is used for pauseFor calls from inside the anonymous thread.
     */
    ShootSequence self ;
    StackShotRailController driver ;
    MotorController controller ;

    String action ;
    /**
     * Starts at the controller's position and follows each move, including the pre-run point.
     * During a stack it holds the position of the current frame.
     */
    double targetPosition ;
    double startPosition ;
    double endPosition ;
    /**
     * Its sign picks the side the pre-run approach comes from, and it is added to the target once
     * per frame.
     */
    double stepSize ;
    /**
     * Number of steps between frames; the loop shoots frameCount + 1 frames.
     */
    int frameCount ;
    double settleDelay ;
    double shutterTime ;
    double pauseBetween ;
    double pauseAfter ;
    int burstCount ;
    /**
     * Distance short of the destination at which a move first stops. Its sign is ignored, and 0
     * skips the pre-run move.
     */
    double preRunOffset = 0.0 ;
    Thread worker ;
    volatile boolean stopRequested = false ;
    volatile boolean paused = false ;
    Vector<ChangeListener> listeners = new Vector();
    /**
     * Counts the frames whose burst and pause-after have both finished.
     */
    int framesDone ;
    String status ;
    
    /**
     * When set, this runs before each shot. A "robot:" prefix plays the rest as a robot script,
     * and anything else is split on spaces and run as a process.
     */
    String robotScript = null ;

    RobotScriptPlayer robot ;

    public void addListener( ChangeListener cl )
        {
        listeners.add( cl );
        }

    void fireStateChanged()
        {
        // A new ChangeEvent is made for each listener, and every listener is called on the thread
        // that changed the state.
        for (ChangeListener cl : listeners)
            {
            cl.stateChanged( new ChangeEvent( this ));
            }
        }

    /**
     * Takes the device from the controller and seeds targetPosition from the controller's current
     * position.
     */
    public ShootSequence( MotorController m )
        {
        self = this ;
        controller = m ;
        driver = controller.getDevice();
        targetPosition = controller.getPosition();
        }
    
    public void setAction( String act )
        {
        action = act ;
        }
    
    public void setRobotScript( String s )
        {
        robotScript = s ;
        }
    
    public void setStartPosition( double pos )
        {
        startPosition = pos ;
        }
    
    public void setEndPosition( double pos )
        {
        endPosition = pos ;
        }
    
    public void setPreRunOffset( double n )
        {
        preRunOffset = n ;
        }
    
    public void setStepSize( double dist )
        {
        stepSize = dist ;
        }
    
    public void setFrameCount( int count )
        {
        frameCount = count ;
        }
    
    public void setSettleDelay( double sec )
        {
        settleDelay = sec ;
        }
    
    public void setShutterTime( double sec )
        {
        shutterTime = sec ;
        }
    
    public void setPauseBetween( double sec )
        {
        pauseBetween = sec ;
        }
    
    public void setPauseAfter( double sec )
        {
        pauseAfter = sec ;
        }
    
    public void setBurstCount( int n )
        {
        burstCount = n ;
        }

    public void setPaused( boolean flag )
        {
        paused = flag ;
        }

    void waitIfPaused()
        {
        // Saved so that the status shown before the pause comes back afterwards.
        String oldStatus = status ;

        if ( paused )
            {
            setStatus( "Paused by user" );
            // Busy-waits with yield. cancel() also ends the wait, so a cancelled pause does not
            // hang.
            while ( paused && !stopRequested )
                {
                Thread.yield();
                }
            setStatus( oldStatus );
            }
        }

    public void start()
        {
        // One worker at a time; worker is cleared at the end of run(). stopRequested is never
        // cleared, so after cancel() a new start() on this object skips every move and frame.
        if ( worker != null )
            throw new RuntimeException( "Sequencing thread not null" );
        worker = new Thread()
            {
            @Override
            public void run()
                {
                if ( action == GO_TO_START )
                    {
                    moveTo( startPosition, "start" );
                    }

                if ( action == GO_TO_END )
                    {
                    moveTo( endPosition, "end" );
                    }

                if ( action == FIRE_SHUTTER )
                    {
                    fireShutter();
                    }

                if ( action == SHOOT_STACK )
                    {
                    // Frame 0 is shot here at the start position, which is why the move below is
                    // skipped when f is 0.
                    moveTo( startPosition, "start" );

                    framesDone = 0 ;

                    // Inclusive bound: with start 10, stepSize 0.5 and frameCount 4, the frames
                    // are at 10, 10.5, 11, 11.5 and 12, and framesDone reaches 5.
                    for (int f = 0; f <= frameCount; f++)
                        {
                        waitIfPaused();
                        if ( stopRequested )
                            break;
                        
                        if ( f > 0 )
                            {
                            setStatus( "moving to new frame" );
                            controller.moveTo( targetPosition );
                            }

                        waitIfPaused();
                        while ( !stopRequested && controller.isMoving() )
                            {
                            Thread.yield();
                            }

                        waitIfPaused();
                        if ( stopRequested )
                            break;
                        
                        setStatus( "settling" );
                        settle();

                        waitIfPaused();
                        if ( stopRequested )
                            break;
                        
                        // With burstCount 0 no shot is fired, but the pause after still runs. With
                        // 3 there are three shots and two pauses between them.
                        for (int b = 0; b < burstCount; b++)
                            {
                            waitIfPaused();
                            if ( stopRequested )
                                break;
                            
                            fireShutter();

                            waitIfPaused();
                            if ( stopRequested )
                                break;
                            
                            if ( b < burstCount-1 )
                                {
                                setStatus( "pausing between" );
                                self.pauseFor( pauseBetween );
                                }
                            }
                        
                        waitIfPaused();
                        if ( stopRequested )
                            break;
                        
                        setStatus( "pausing after" );
                        self.pauseFor( pauseAfter );
                        
                        // Set only after the pause-after, so a cancel during the burst or the
                        // pauses leaves the frame uncounted.
                        framesDone = f + 1 ;

                        waitIfPaused();
                        if ( stopRequested )
                            break;

                        // Skipped when cancel arrives during the pause-after, even though
                        // framesDone has already counted the frame.
                        fireStateChanged();
                        
                        // Not advanced after the last frame, so targetPosition ends at start +
                        // frameCount * stepSize.
                        if ( f < frameCount )
                            targetPosition += stepSize;
                        }
                    
                    // Reached after a break as well, so the watch-folder stacking finishes even
                    // when the stack was stopped early.
                    Project project = MainFrame.getInstance().getStacker();
                    if ( project != null )
                        {
                        project.finishStacking();
                        }
                    }

                // Cleared before the last notification so that listeners see isRunning() return
                // false.
                worker = null ;
                fireStateChanged();
                }
            };
        worker.start();
        }

    void fireShutter()
        {
        setStatus("firing shutter");
        
        if ( robotScript != null )
            {
            // The prefix check ignores case, and substring(6) drops the six characters of
            // "robot:".
            if ( robotScript.toLowerCase().startsWith( "robot:" ) )
                {
                // The player is made once and reused. If it cannot be made, a dialog is shown and
                // robotScript is cleared, so later shots skip the script.
                if ( robot == null )
                    {
                    try
                        {
                        robot = new RobotScriptPlayer();
                        }
                    catch (Exception ex)
                        {
                        JOptionPane.showMessageDialog( MainFrame.getInstance(), "The StackShot controller \"robot:\" command cannot be used on this computer\nbecause the Java Robot class is not supported here. \nThe detailed diagnostic is: \n" +ex.getMessage(), "Robot not supported on this platform.", JOptionPane.ERROR_MESSAGE );
                        robotScript = null ;
                        }
                    }
                if ( robotScript != null )
                    {
                    try
                        {
                        robot.play( robotScript.substring( 6 ) );
                        }
                    catch (RuntimeException ex)
                        {
                        // A failed script is reported along with the last token read, then
                        // disabled for the rest of this object's use.
                        JOptionPane.showMessageDialog( MainFrame.getInstance(), "The robot script failed with the following diagnostic:\n" +ex.getMessage() +"\n" +"Last value read in script: " +robot.readToken(), "Robot script failed", JOptionPane.ERROR_MESSAGE );
                        robotScript = null ;
                        }
                    }
                }
            else
                {
                // Each single space separates one argument from the next.
                new ProcessRunner().run( robotScript.split(" ") );
                }
            }
        
        // Called whether or not a script ran, so the driver fires on every shot.
        driver.fireAt( 1, (float)shutterTime, 0.01f );
        
        if ( stopRequested )
            return ;
        // Skipped after cancel so that the thread does not wait on the driver.
        waitForShutter();
        }

    void moveTo( double dest , String dir )
        {
        String s0 = "Moving to prerun" ;
        if ( preRunOffset != 0 )
            {
            // Approaches from the side opposite the step direction. With dest 10 and offset 2, a
            // positive step goes to 8 then 10, and a negative step goes to 12 then 10.
            if ( stepSize < 0 )
                targetPosition = dest + Math.abs( preRunOffset );
            else
                targetPosition = dest - Math.abs( preRunOffset );
            setStatus( s0 );
            driveTo( targetPosition );
            }

        String s = "Moving to " +dir ;
        targetPosition = dest ;
        setStatus( s );
        driveTo( targetPosition );
        }

    void driveTo( double dest )
        {
        // After cancel no move is issued, and targetPosition may differ from the rail position.
        if ( stopRequested )
            return ;
        controller.moveTo( dest );
        while ( !stopRequested && controller.isMoving() )
            Thread.yield();
        }

    void setStatus( String s )
        {
        status = s ;
        fireStateChanged();
        }

    public String getStatus()
        {
        return( status );
        }

    public double getTargetPosition()
        {
        return( targetPosition );
        }

    public boolean isRunning()
        {
        return( worker != null );
        }

    public void cancel()
        {
        stopRequested = true ;
        }

    public int getFramesDone()
        {
        return( framesDone );
        }

    void settle()
        {
        // The same motion wait as in run(), followed by the settle delay, which pauseFor skips if
        // the driver reports aborted.
        while ( !stopRequested && controller.isMoving() )
            Thread.yield();
        pauseFor( settleDelay );
        }

    void waitForShutter()
        {
        // Spins after a shot while driver.isLimitReached() is true, ending early on cancel.
        while ( driver.isLimitReached() )
            {
            if ( stopRequested )
                break ;
            Thread.yield();
            }
        }

    void pauseFor( double sec )
        {
        // While the driver reports aborted, every pause returns at once.
        if ( driver.isAborted() )
            return ;
        // Seconds become milliseconds truncated to int, so 2.5 gives 2500. Zero or a negative
        // value gives a deadline already passed, so there is no sleep.
        long time = System.currentTimeMillis() + (int) (sec * 1000);
        for (;;)
            {
            long now = System.currentTimeMillis();
            if ( now >= time )
                break ;
            if ( stopRequested )
                break ;
            try
                {
                // Sleeps the whole remainder, so cancel() is noticed only when the deadline passes
                // or the sleep is interrupted. An interrupt is logged, and the loop sleeps again.
                Thread.sleep( time - now );
                }
            catch (InterruptedException ex)
                {
                ex.printStackTrace();
                }
            }
        }
    }
