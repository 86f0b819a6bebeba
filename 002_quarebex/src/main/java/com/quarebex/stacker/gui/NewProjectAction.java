/*
 * Swing action labelled New Project that calls the main frame's openProjectFromFiles with null;
 * the cast gives the null the type File[], which fixes the method the call binds to.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class NewProjectAction
    extends AbstractAction
    {
    MainFrame frame;
    NewProjectAction( MainFrame frame )
        {
        this.frame = frame;
        putValue( Action.SHORT_DESCRIPTION, "Creates a new project, initially empty" );
        putValue( Action.NAME, "New Project" );
        }

    public void actionPerformed( ActionEvent e )
        {
        frame.openProjectFromFiles( (File[])null );
        }
    }
