/*
 * Drives a rail toward the most recently requested step position, using a background thread that
 * the constructor starts. It keeps three positions: requestedPos set by callers, commandedPos
 * already sent to the driver, and actualPos as last known. requestPosition stores a target, sets
 * moving and wakes the thread through lock. The thread then issues a relative moveBy, polls the
 * driver until it stops, and clears moving only if no newer target has arrived. Listeners hear of
 * each position update on that thread, and shutdown ends the thread.
 */
package com.quarebex.stackshotcontroller;

import java.util.Vector;

public class MotionController 
    {
    StackShotRailController driver ;
    int commandedPos ;
    int actualPos ;
    volatile int requestedPos ;
    volatile boolean moving ;
    volatile boolean stopRequested ;
    /**
     * Starts at -1, which matches neither direction, so the first move always counts as a change
     * of direction.
     */
    int lastDir = -1 ;
    volatile Thread worker ;
    Object lock = new Object();
    Vector<MotionListener> listeners = new Vector();

    public void addListener( MotionListener ml )
        {
        listeners.add(ml);
        }
    
    public MotionController( StackShotRailController s,  int pos0 )
        {
        driver = s ;
        // Runs before the thread starts, so all three positions agree and the first loop pass sees
        // no request.
        setPosition( pos0 );
        
        moving = false ;
        stopRequested = false ;
        worker = new Thread( new Runnable() 
            {
            @Override
            public void run()
                {
                boolean needResponse = false ;
                for(;;)
                    {
                    if ( stopRequested )
                        {
                        worker = null ;
                        return ;
                        }
                    if ( commandedPos != requestedPos )
                        {
                        // Takes a snapshot because a caller may change requestedPos while the step
                        // count and direction are being worked out.
                        int reqPos = requestedPos ;
                        int diff = reqPos - commandedPos ;
                        int dir = StackShotConstants.DIR_FORWARD ;
                        if ( diff < 0 )
                            {
                            diff = -diff ;
                            dir = StackShotConstants.DIR_REVERSE ;
                            }
                        // On advanced firmware, a reversal of under 50 steps first stops the rail
                        // and rereads its position without moving. The next pass then sees the
                        // same direction and issues the move. Example: commanded 100 and requested
                        // 80 after a forward move gives reverse 20, so the rail stops here and
                        // moves on the next pass.
                        if ( ( dir != lastDir ) && driver.isAdvancedFirmware() && (diff < 50) )
                            {
                            driver.stopRail();
                            commandedPos = (int)driver.readAxisValue( StackShotConstants.CHANNEL_POSITION );
                                // in case we were in the middle of a move
                            lastDir = dir ;
                            }
                        else
                            {
                            // Relative move of diff steps. commandedPos becomes the snapshot, so a
                            // request that arrived in the meantime is handled on the next pass.
                            driver.moveBy( dir, StackShotConstants.CHANNEL_POSITION, (float)diff, true );
                            lastDir = dir ;
                            needResponse = true ;
                            updatePosition();
                            commandedPos = reqPos ;
                            }
                        }
                    else if ( needResponse )
                        {
                        if ( !driver.isMoving() )
                            {
                            // Treats the commanded target as reached. On advanced firmware,
                            // updatePosition below overwrites this with the driver's reading.
                            actualPos = commandedPos ;
                            needResponse = false ;
                            updatePosition();
                            // This is the only place moving becomes false after a request, and
                            // only when no newer request is pending.
                            synchronized (lock)
                                {
                                if ( commandedPos == requestedPos )
                                    moving = false ;
                                }
                            }
                        else
                            {
                            updatePosition();
                            Thread.yield();
                            }
                        }
                    else
                        {
                        try
                            {
                            synchronized (lock)
                                {
                                // The one-second timeout makes the loop recheck stopRequested and
                                // requestedPos even when no notify arrives.
                                lock.wait( 1000 );
                                }
                            }
                        catch (InterruptedException ex)
                            {
                            ex.printStackTrace();
                            }
                        }
                    }
                }
            });
        worker.start();
        }
    
    public void setPosition( int pos0 )
        {
        requestedPos = pos0 ;
        commandedPos = requestedPos ;
        actualPos = requestedPos ;
        }

    void updatePosition()
        {
        if ( driver.isAdvancedFirmware() )
            actualPos = (int)driver.readAxisValue( StackShotConstants.CHANNEL_POSITION );
        // Iterates a copy, so a listener added during notification does not disturb the loop.
        // Listeners run on the worker thread.
        for (MotionListener l: listeners.toArray( new MotionListener[0] ))
            {
            l.onPositionChanged();
            }
        }
    
    public void requestPosition( int p )
        {
        // A request equal to the current target does nothing, and moving stays as it was.
        if ( p != requestedPos )
            {
            synchronized(lock)
                {
                requestedPos = p ;
                moving = true ;
                lock.notify();
                }
            }
        }
    
    public void moveTo(double p)
        {
        requestPosition( driver.distanceToSteps( p ) );
        }
    
    public double getPosition()
        {
        return( driver.stepsToDistance(actualPos) );
        }
    
    public boolean isMoving()
        {
        return( moving );
        }
    
    public void waitUntilIdle()
        {
        // Busy-waits with yield until the worker clears moving.
        while ( isMoving() )
            Thread.yield();
        }
    
    public void syncPositions()
        {
        // Drops any pending request by setting all three positions to the last known actual one.
        // This is not done under lock.
        commandedPos = requestedPos = actualPos ;
        }
    
    public void moveNow( double p )
        {
        waitUntilIdle();
        int pos = driver.distanceToSteps( p );
        // Once no move is in progress, sends the step count, converted to float, to
        // setBacklashSteps.
        driver.setBacklashSteps( (float)pos );
        }

    public void setShutter( boolean isOn )
        {
        // Passes mode 10 when on and 0 when off straight to setRailMode.
        int mode = 0 ;
        if ( isOn )
            mode = 10 ;
        driver.setRailMode( mode );
        }

    public void shutdown()
        {
        // The worker checks this flag at the top of each pass. The notify wakes it from the timed
        // wait so it need not sit out the second, and this call then spins until the worker has
        // set worker to null.
        stopRequested = true ;
        synchronized (lock)
            {
            lock.notify();
            }
        while ( worker != null )
            Thread.yield();
        }

    public StackShotRailController getDriver()
        {
        return( driver );
        }

    public interface MotionListener
        {
        public void onPositionChanged();
        }
    }
