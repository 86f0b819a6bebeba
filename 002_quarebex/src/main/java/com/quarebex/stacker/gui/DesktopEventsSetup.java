package com.quarebex.stacker.gui;

import com.quarebex.jdk10hooks.DesktopEventsHandler;

/**
 * Creates the desktop events handler for the main frame.
 */
public class DesktopEventsSetup
    {

    /**
     * Static, so each new setup replaces the handler shared by all instances.
     */
    static DesktopEventsHandler desktop = null;

    public DesktopEventsSetup( MainFrame frame )
        {
        this.desktop = new DesktopEventsHandler( frame );
        }
    }
