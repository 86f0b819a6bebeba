package com.quarebex.stackshotcontroller;

import com.quarebex.util.GuiProperties;
import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.PreferenceDefaults;

import java.util.Vector;

/**
 * Maintains an image of the motor position and motion.
 * <p>
 * If the motor is not moving, we can start it moving. While it is
 * moving we can request a new position which will be used to 
 * update the motor position when the current move is complete.
 *
 */
public class MotorController {
  
  public static interface PositionListener {
    void onPositionChanged();
  }
  
  StackShotRailController device;
  
  /** The last position set in the motor. In the same units as reportedPosition */
  int motorPosition;
  
  /** The current reported position. In the same units as motorPosition */
  int reportedPosition;
  
  /** The last requested position. */
  volatile int requestedPosition;
  
  /** A flag that is true after a move has been requested but not complete. */
  volatile boolean moveRequested;
  
  /** A flag that is true when we want everything to stop. */
  volatile boolean stopRequested;
  
  /** The move command that we used for the last movement */
  int lastSpeed = -1;
  
  volatile Thread workerThread;
  
  Object lock = new Object();
  
  public void addListener(PositionListener l) {
    positionListeners.add(l);
  }
  
  /** A vector to maintain the list of listeners. */
  Vector<PositionListener> positionListeners = new Vector<PositionListener>();
  
  /**
   * Create the MotorController and the thread that updates the motor
   * position. 
   * 
   * @param device The motor device to use for this object
   * @param position The initial position for the motor.
   */
  public MotorController(StackShotRailController device, int position) {
    this.device = device;
    setPosition(position);
    
    moveRequested = false;
    stopRequested = false;
    
    // This worker is the only code that sends relative moves. requestPosition just records the
    // target and wakes it.
    workerThread = new Thread(new Runnable() {
      public void run() {
        boolean updatePending = false;
        while (true) {
          if (stopRequested) {
            // Clearing workerThread tells stop() that the loop has exited.
            workerThread = null;
            return;
          }
          if (motorPosition != requestedPosition) {
            int newPosition = requestedPosition;
            // This holds the signed delta until it is negated below.
            int absDeltaPos = newPosition - motorPosition;
            // Select a move based on the sign of the delta
            int moveCommand = StackShotConstants.DIR_FORWARD;
            if (absDeltaPos < 0) {
              absDeltaPos = -absDeltaPos;
              moveCommand = StackShotConstants.DIR_REVERSE;
            }
            // With advanced firmware, a move of under 50 steps in a different direction from the last move
            // does not move the motor. It stops the motor and reloads motorPosition from the
            // device. On the next pass lastSpeed matches, so the move is sent from the real
            // position.
            if (moveCommand != lastSpeed && device.isAdvancedFirmware() && absDeltaPos < 50) {
              // Small move in a new direction: stop and re-read the position first.
              device.flush();
              motorPosition = (int)device.readAxisValue(StackShotConstants.CHANNEL_POSITION);
              lastSpeed = moveCommand;
            } else {
              // Start the relative move
              device.moveBy(moveCommand, StackShotConstants.CHANNEL_POSITION, (float) absDeltaPos, true);
              lastSpeed = moveCommand;
              updatePending = true;
              notifyListeners();
              // motorPosition takes the target at once. reportedPosition follows only once the
              // device stops.
              motorPosition = newPosition;
            }
          } else {
            if (updatePending) {
              if (!device.isMoving()) {
                // moveRequested is cleared only here, so isMoving() stays true until the device
                // reports it has stopped.
                reportedPosition = motorPosition;
                updatePending = false;
                // Notify listeners of update
                notifyListeners();
                // Mark that no moves have been requested
                moveRequested = false;
                if (requestedPosition != motorPosition) {
                  moveRequested = true;
                }
              } else {
                // Still moving: refresh the reported position
                notifyListeners();
                Thread.yield();
              }
            } else {
              // Wait for a second for a new position
              try {
                synchronized (lock) {
                  // The 1 s timeout means stopRequested is checked at least once a second even
                  // without a notify.
                  lock.wait(1000);
                }
              } catch (InterruptedException ie) {
                ie.printStackTrace();
              }
            }
          }
        }
      }
    });
    workerThread.start();
  }
  
  /**
   * All three positions are made equal, so the worker sees no pending move and sends no command.
   */
  public void setPosition(int newPosition) {
    requestedPosition = newPosition;
    motorPosition = requestedPosition;
    reportedPosition = requestedPosition;
  }
  
  void notifyListeners() { 
    if (device.isAdvancedFirmware()) {
      // Without advanced firmware, reportedPosition keeps its last value.
      reportedPosition = (int)device.readAxisValue(StackShotConstants.CHANNEL_POSITION);
    }
    // Notify listeners
    for (PositionListener l : positionListeners) {
      l.onPositionChanged();
    }
  }
  
  public void moveTo(double inches) {
    requestPosition(device.distanceToSteps(inches));
  }
  
  /**
   * Request a new position from the motor for the motor. If the request is different 
   * from the motor position, then a new movement is initiated, or the requested position
   * is updated.
   * <p>
   * Note that the move request goes through a thread, which means that it occurs
   * asynchronously. Call isMoving() to determine when the move is complete.
   * 
   * @param newPosition The new position for the motor.
   * @see #isMoving()
   */
  public void requestPosition(int newPosition) {
    // Repeating the current target does nothing, and moveRequested is not set again.
    if (newPosition != requestedPosition) {
      requestedPosition = newPosition;
      moveRequested = true;
      synchronized (lock) {
        lock.notify();
      }
    }
  }
  
  /**
   * Return the last reported position.
   */
  public double getPosition() {
    return device.stepsToDistance(reportedPosition);
  }
  
  /**
   * Waits until pending moves are done, then sends the backlash distance
   * to the device.
   * 
   * @param inches The backlash distance in inches.
   */
  public void setBacklash(double inches) {
    waitUntilIdle();
    int motorSteps = device.distanceToSteps(inches);
    // Sent directly, bypassing the worker; the tracked positions stay as they were.
    device.setBacklashSteps((float) motorSteps);
  }
  
  /**
   * Set the motor holding torque.
   * 
   * @param highTorque true to choose the high precision torque setting,
   *          false for the low precision one.
   * 
   * @see PreferenceDefaults
   */
  public void setHighPrecision(boolean highTorque) {
    GuiProperties props = MainFrame.getInstance().getGUIProperties();
    // Low-precision torque is the default. High precision replaces it.
    int torque = props.getInt(PreferenceDefaults.lowPrecisionHoldingTorqueKey);
    if (highTorque) {
      torque = props.getInt(PreferenceDefaults.highPrecisionHoldingTorqueKey);
    }
    System.out.println("setHighPrecisionMode "+highTorque+", torque="+torque);
    device.setRailMode(torque);
  }
  
  /**
   * Stop the worker thread.
   */
  public void stop() {
    stopRequested = true;
    // Notify the lock condition in case it's waiting
    synchronized (lock) {
      lock.notify();
    }
    // Blocks until the worker loop has exited.
    while (workerThread != null) {
      Thread.yield();
    }
  }
  
  public StackShotRailController getDevice() {
    return device;
  }
  
  /**
   * Return the current motion status.
   * 
   * @return true if the motor is currently moving.
   */
  public boolean isMoving() {
    // Reflects the pending request tracked by the worker, not a direct query to the device.
    return moveRequested;
  }
  
  /**
   * Wait until moves are done. This is a blocking call.
   */
  public void waitUntilIdle() {
    while (isMoving()) {
      Thread.yield();
    }
  }
  
  /**
   * Ensure that the requested motor position is synchronized
   * with the motor controller position.
   */
  public void halt() {
    // Making the requested and motor positions equal to the reported one drops any pending move.
    requestedPosition = reportedPosition;
    motorPosition = requestedPosition;
  }
}
