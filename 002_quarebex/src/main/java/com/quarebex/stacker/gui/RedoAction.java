/*
 * Swing action labelled Redo; each invocation, whatever its event, calls the main frame's
 * redoAlign, the step its tooltip describes.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class RedoAction
    extends AbstractAction
    {
    MainFrame frame;
    
    RedoAction( MainFrame frame )
        {
        this.frame = frame;
        putValue( Action.SHORT_DESCRIPTION, "Redoes the previous retouching brushstroke." );
        putValue( Action.NAME, "Redo" );
        }

    public void actionPerformed( ActionEvent e )
        {
        frame.redoAlign();
        }
    }
