/*
 * Runs stage-move and shutter sequences on a background thread, driving the stage through a
 * MotorController and the shutter through the device. The setters must be called before start,
 * which picks the action from mode: go to start, go to end, fire the shutter, or shoot a whole
 * stack. Progress is published through status, currentFrame and currentPosition, and each change
 * notifies the ChangeListeners from whichever thread made it. stop and setPaused only set flags
 * that the running thread polls between steps.
 */
package com.quarebex.stackshotcontroller;

import com.quarebex.util.ProcessRunner;
import com.quarebex.stacker.engine.AppContext;
import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.RobotScriptRunner;

import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class StackSequencer {

    
    /**
     * setMode is compared against these exact string objects with ==, so callers must pass one of
     * these fields and not an equal string built elsewhere.
     */
    public static String 
      shootStackCommand = "Shoot stack",
      goToStartCommand = "Go to start",
      goToEndCommand = "Go to end",
      fireShutterCommand = "Fire Shutter";
    
    StackSequencer self;
    
    StackShotDevice motor;
    
    MotorController controller;
    
    String mode;
    
    double currentPosition;
    
    double startPosition,
           endPosition,
           stepDistance;
    
    int frameCount;
    
    double settleDelay,
           shutterDuration,
           pauseBetween,
           pauseAfter;
    
    int shotsPerFrame;
    
    /**
     * Distance by which the stage first overshoots the target in the direction opposite to the
     * stepping; 0 disables that extra move.
     */
    double prerun = 0;
    
    Thread thread;
    
    /**
     * Volatile so that it can be set from another thread while the 
     * sequence is running.
     */
    volatile boolean stopRequested = false;

    /**
     * Volatile so that it can be set from another thread while the 
     * sequence is running.
     */
    volatile boolean paused = false;
    
    public void addChangeListener(ChangeListener listener) {
      listeners.add(listener);
    }
    
    Vector<ChangeListener> listeners = new Vector<ChangeListener>();
    void notifyListeners() {
      for (ChangeListener l : listeners) {
        // Each listener gets a fresh ChangeEvent, and during a run these calls happen on the
        // sequencing thread.
        l.stateChanged(new ChangeEvent(this));
      }
    }
    
    int currentFrame;
    
    String status;
    
    String shutterCommand = null;
    
    // Created the first time a "robot:" shutter command is fired.
    RobotScriptRunner robotRunner;
    
    public StackSequencer(MotorController controller) {
      super();
      self = this;
      this.controller = controller;
      this.motor = controller.getDevice();
      // Seeded from the controller so that getCurrentPosition is meaningful before any sequence
      // has run.
      currentPosition = controller.getPosition();
    }
    
    public void setMode(String mode) {
      this.mode = mode;
    }
    
    public void setShutterCommand(String shutterCommand) {
      this.shutterCommand = shutterCommand;
    }
    
    public void setStartPosition(double start) {
      this.startPosition = start;
    }
    
    public void setEndPosition(double end) {
      this.endPosition = end;
    }
    
    public void setPrerun(double prerun) {
      this.prerun = prerun;
    }
    
    public void setStepDistance(double step) {
      this.stepDistance = step;
    }
    
    public void setFrameCount(int count) {
      this.frameCount = count;
    }
    
    public void setSettleDelay(double delay) {
      this.settleDelay = delay;
    }
    
    public void setShutterDuration(double duration) {
      this.shutterDuration = duration;
    }
    
    public void setPauseBetween(double delay) {
      this.pauseBetween = delay;
    }

    public void setPauseAfter(double delay) {
      this.pauseAfter = delay;
    }
    
    public void setShotsPerFrame(int shots) {
      this.shotsPerFrame = shots;
    }

    public void setPaused(boolean paused) { 
      this.paused = paused;
    }
    
    void waitIfPaused() {
      // The previous status is restored once the pause ends, so listeners see "Paused by user"
      // only while paused.
      String oldStatus = status;
      if (paused) {
        setStatus( "Paused by user");
        while (paused && !stopRequested) {
          Thread.yield();
        }
        setStatus(oldStatus);
      }
    }
    
    public void start() {
      // Only one sequence may run at a time; the thread clears this field when it finishes, and
      // after that start can be called again.
      if (thread != null) throw new RuntimeException("Sequencing thread not null");
      stopRequested = false;
      thread = new Thread() {
        /**
         * Run the selected command.
         */
        @Override
        public void run() {
          if (mode == goToStartCommand) moveTo(startPosition,"start");
          if (mode == goToEndCommand) moveTo(endPosition,"end");
          if (mode == fireShutterCommand) fireShutter();
          if (mode == shootStackCommand) {
            // Shoot one stack, starting at the stack-start position.
            moveTo(startPosition,"start");

            // Time the full stack from here.
            long startTime = System.currentTimeMillis();
            
            currentFrame = 0;
            // Runs for frame values 0 through frameCount. For example, a frameCount of 3 shoots at
            // start, start+step, start+2 steps and start+3 steps, and currentFrame reaches 4.
            for (int frame = 0; frame <= frameCount; frame++) {
              waitIfPaused();
              if (stopRequested) break;
              // Frame 0 does not move, because moveTo has already placed the stage at the start
              // position.
              if (frame > 0) {
                // move 
                setStatus("moving to new frame");
                controller.moveTo(currentPosition);
              }
              waitIfPaused();
              while (!stopRequested && controller.isMoving()) {
                Thread.yield();
              }
              waitIfPaused();
              if (stopRequested) break;
              
              setStatus("settling");  // settle
              waitForSettle();
              waitIfPaused();
              if (stopRequested) break;

              for (int shot = 0; shot < shotsPerFrame; shot++) {
                waitIfPaused();
                if (stopRequested) break;
                fireShutter();
                waitIfPaused();
                if (stopRequested) break;
                // The between-shot pause is skipped after the last shot of a frame; the pause
                // after the frame follows instead.
                if (shot < shotsPerFrame - 1) {
                  setStatus("pausing between");
                  self.pause(pauseBetween);
                }
              }
              waitIfPaused();
              if (stopRequested) break;
              setStatus("pausing after");
              self.pause(pauseAfter);
              currentFrame = frame+1;
              waitIfPaused();
              if (stopRequested) break;
              notifyListeners();
              
              // The position is not advanced after the last frame, so currentPosition ends on the
              // final frame's position.
              if (frame < frameCount)
                currentPosition = currentPosition + stepDistance;
            }
            
            // we have completed the stack
            long endTime = System.currentTimeMillis();
            System.out.println("time in sequencer for full stack = " + (endTime -startTime)/1000. + " seconds" );
            // This step is reached after a break as well, so a stopped stack is also reported to
            // the AppContext as completed.
            AppContext aContext = MainFrame.getInstance().getStackEngine();
            if (aContext != null) aContext.stackShotCompleted();
          }
          // This is cleared before the final notification, so listeners see isRunning return
          // false.
          thread = null;
          notifyListeners();
        }
      };
      thread.start();
    }

    /**
     * <p>Fires the shutter.</p>
     * 
     * <p>If shutterCommand is not null and starts with "robot:", the rest of
     * the command is run as a robot script. Any other command is executed
     * as a system command.</p>
     *   
     * <p>Then the device's shutter output is pulsed for shutterDuration and
     * we wait for it to finish.</p>
     * 
     */
    void fireShutter() {
      setStatus("firing shutter");
      if (shutterCommand != null) {
        // The prefix check ignores case, and substring(6) removes the six characters of "robot:".
        // For example, "Robot:abc" runs the script "abc".
        if (shutterCommand.toLowerCase().startsWith("robot:")) {
          // If the robot can't be created, null the command string.
          if (robotRunner == null) {
            try {
              robotRunner = new RobotScriptRunner();
            } catch (Exception e) {
              JOptionPane.showMessageDialog(MainFrame.getInstance(), 
                  "The StackShot controller \"robot:\" command cannot be used on this computer\n" +
                  "because the Java Robot class is not supported here. \n" +
                  "The detailed diagnostic is: \n" + e.getMessage(),
                  "Robot not supported on this platform.", 
                  JOptionPane.ERROR_MESSAGE);
              // Set shutter command to null.
              shutterCommand=null;
            }
          }
          if (shutterCommand != null) {
            try {
            robotRunner.runScript(shutterCommand.substring(6));
            } catch (RuntimeException e) {
              JOptionPane.showMessageDialog(MainFrame.getInstance(), 
                  "The robot script failed with the following diagnostic:\n" +
                  e.getMessage() + "\n" +
                  "Last value read in script: " + robotRunner.getLastValue(),
                  "Robot script failed", 
                  JOptionPane.ERROR_MESSAGE);
              // Set shutter command to null.
              shutterCommand=null;
            }
          }
        } else {
          // use the command-runner
          ProcessRunner runner = new ProcessRunner();
          // Arguments are split on single spaces, so an argument cannot itself contain a space.
          runner.run(shutterCommand.split(" "));
        }
      }
      motor.fireShutter(1, (float) shutterDuration, 0.01f);
      // The shutter has already been pulsed; on a stop this only skips waiting for it to finish.
      if (stopRequested) return;

      waitForShutter();
    }
    
    void moveTo(double position, String theMode) {
      String amMovingToPreRun = "Moving to prerun";
      if (prerun != 0) {
        // The overshoot goes against the stepping direction, so the final approach matches it. For
        // example, with start 1.0, prerun 0.1 and a positive step, the stage goes to 0.9 and then
        // 1.0. Math.abs makes the sign of prerun irrelevant.
        if (stepDistance < 0)
          currentPosition = position + Math.abs(prerun);
        else 
          currentPosition = position - Math.abs(prerun);
        setStatus(amMovingToPreRun);
        moveAndWait(currentPosition);
      }
      String theStatus = "Moving to " + theMode;
      currentPosition = position;
      setStatus(theStatus);
      moveAndWait(currentPosition);
    }

    void moveAndWait(double position) {
      // Once a stop is requested no new move is issued, so later moves in the sequence become
      // no-ops.
      if (!stopRequested) {
        controller.moveTo(position);
        while (!stopRequested && controller.isMoving()) {
            Thread.yield();
        }
      }
    }

    void setStatus(String status) {
      this.status = status;
      notifyListeners();
    }

    public String getStatus() {
      return status;
    }

    public double getCurrentPosition() {
      return currentPosition;
    }

    public boolean isRunning() {
      return (thread != null);
    }

    /**
     * Signal that the running state of the sequencer should be stopped.
     */
    public void stop() {
      // Only sets the flag; the thread exits at its next check. A long sleep in pause is not cut
      // short, because the flag is only read again when the sleep ends.
      stopRequested=true;
    }
    
    
    public int getCurrentFrame() {
      return currentFrame;
    }
    
    /**
     * Wait for the stage movement to stop and the delay to expire.
     */
    void waitForSettle() {
      // Waits for the controller to report no pending move before the settle delay starts.
      while (!stopRequested && controller.isMoving()) {
        Thread.yield();
      }
      pause(settleDelay);
    }
    
    void waitForShutter() {
      while (motor.isShutterActive() && !stopRequested) {
        Thread.yield();
      }
    }

    void pause(double seconds) {
      if (motor.skipsPauses()) return;
      // Fractions of a millisecond are dropped, so 0.2505 seconds becomes 250 ms. The loop sleeps
      // for the time remaining and checks again if it wakes early.
      long stopTime = System.currentTimeMillis() + (int) (seconds * 1000);
      long now;
      while (((now = System.currentTimeMillis()) < stopTime) && !stopRequested) {
        try {
          Thread.sleep(stopTime - now);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
}
