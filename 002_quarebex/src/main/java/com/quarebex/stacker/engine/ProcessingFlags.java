/*
 * A static package-wide on/off switch, enabled by default.
 */
package com.quarebex.stacker.engine;

public class ProcessingFlags {
  static boolean enabled = true;

  static boolean isEnabled() {
    return enabled;
  }

  static void setEnabled( boolean enabled ) { ProcessingFlags.enabled = enabled; }
}
