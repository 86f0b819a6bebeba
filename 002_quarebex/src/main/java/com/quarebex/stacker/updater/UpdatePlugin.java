package com.quarebex.stacker.updater;

/**
 * Base class for update plugins.
 */

public abstract class UpdatePlugin
{
    /**
     * Performs the plugin's work.
     */
    public abstract void run();
}
