/*
 * Routes Mac OS application menu events to the main frame through the eawt listener registered in
 * the constructor: Quit queues the frame's exit and marks the event unhandled, leaving shutdown to
 * the frame, while About opens the frame's about box.
 */
package com.quarebex.stacker.gui;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

public class MacAppHandler extends ApplicationAdapter
    {
    MainFrame frame;
    Application application;

    
    /**
     * Registers this handler for the Mac OS quit and about events.
     */
    MacAppHandler( MainFrame frame )
        {
        this.frame = frame;
        application = new Application();
        application.addApplicationListener( this );
        }

    public void handleQuit( ApplicationEvent e )
        {
        frame.queueExit();
        e.setHandled( false );
        }

    public void handleAbout( ApplicationEvent e ) 
        {
        frame.showHelpAboutBox();
        e.setHandled( true );
        }
    }
