/*
 * Connects the desktop's quit, about and open-files requests to the MainFrame passed to the
 * constructor, where all the work happens. A handler is installed only when
 * Desktop.isDesktopSupported and the matching Desktop.Action check both pass, so on a system
 * without that support nothing is registered. The quit and about handlers hand their work to the
 * Swing event thread with invokeLater, while the open-files handler passes the file list to the
 * frame from inside the handler itself.
 */
package com.quarebex.jdk10hooks;

import com.quarebex.stacker.gui.MainFrame;

import java.awt.Desktop;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.AboutHandler;
import java.awt.desktop.OpenFilesEvent;
import java.awt.desktop.OpenFilesHandler;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;
import java.io.File;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Routes the desktop's quit, about and open-files events (java.awt.Desktop, Java 9 and later) to
 * the main frame. An action the desktop does not support is left to the system.
 */
public class DesktopEventsHandler
    {
    /**
     * The handlers below capture the constructor parameter, not this field, so assigning a
     * different frame to the field later does not redirect them.
     */
    MainFrame frame;

    public DesktopEventsHandler( final MainFrame frame )
        {
        this.frame = frame;
        // Returning here avoids Desktop.getDesktop, which throws UnsupportedOperationException
        // where the desktop is not supported; the field is already set by then.
        if ( !Desktop.isDesktopSupported() )
            {
            return;
            }
        Desktop desktop = Desktop.getDesktop();

        // Each action is tested on its own, so a desktop can get, for example, the about handler
        // without the quit handler.
        if ( desktop.isSupported( Desktop.Action.APP_QUIT_HANDLER ) )
            {
            desktop.setQuitHandler( new QuitHandler()
                {
                public void handleQuitRequestWith( QuitEvent e, QuitResponse response )
                    {
                    // As in MacAppHandler: the system does not quit by itself, exit goes through
                    // the frame's queued exit.
                    response.cancelQuit();
                    // invokeLater returns at once, so this handler finishes before queueExit runs
                    // on the event thread.
                    SwingUtilities.invokeLater( new Runnable()
                        {
                        public void run()
                            {
                            frame.queueExit();
                            }
                        } );
                    }
                } );
            }

        if ( desktop.isSupported( Desktop.Action.APP_ABOUT ) )
            {
            desktop.setAboutHandler( new AboutHandler()
                {
                public void handleAbout( AboutEvent e )
                    {
                    SwingUtilities.invokeLater( new Runnable()
                        {
                        public void run()
                            {
                            frame.showHelpAboutBox();
                            }
                        } );
                    }
                } );
            }

        if ( desktop.isSupported( Desktop.Action.APP_OPEN_FILE ) )
            {
            desktop.setOpenFileHandler( new OpenFilesHandler()
                {
                public void openFiles( OpenFilesEvent e )
                    {
                    List<File> files = e.getFiles();
                    // A list with no files gives a zero-length array, which is still passed to
                    // addFiles.
                    frame.addFiles( files.toArray( new File[files.size()] ) );
                    }
                } );
            }
        }
    }
