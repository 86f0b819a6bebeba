/*
 * Swing action labelled Open Project; each invocation, whatever its event, calls the main frame's
 * openProject with no arguments.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class OpenProjectAction
    extends AbstractAction
    {
    MainFrame frame;
    OpenProjectAction( MainFrame frame )
        {
        this.frame = frame;
        putValue( Action.SHORT_DESCRIPTION, "Opens an existing Project." );
        putValue( Action.NAME, "Open Project" );
        }

    public void actionPerformed( ActionEvent e )
        {
        frame.openProject();
        }
    }
