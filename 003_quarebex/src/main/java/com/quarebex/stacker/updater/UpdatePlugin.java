/*
 * Base for update tasks, each providing a no-argument run().
 */
package com.quarebex.stacker.updater;

public abstract class UpdatePlugin {
  public abstract void run();
}
