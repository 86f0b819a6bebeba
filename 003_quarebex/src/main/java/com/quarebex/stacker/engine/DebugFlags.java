/*
 * Holds one process-wide on/off flag, on by default, behind static accessors.
 */
package com.quarebex.stacker.engine;

/**
 * Global enabled flag.
 */
public class DebugFlags {
  static boolean enabled = true;
  
  static boolean isEnabled() {
    return enabled;
  }
  
  static void setEnabled(boolean val) {
    enabled = val;
  }
}
