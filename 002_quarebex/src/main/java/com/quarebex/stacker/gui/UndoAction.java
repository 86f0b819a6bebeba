/*
 * Swing action labelled Undo, with a brushstroke tooltip, whose only effect is calling undoAlign
 * on the MainFrame given at construction.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class UndoAction extends AbstractAction {
    MainFrame frame;


    UndoAction(MainFrame f)
    {
        frame = f;
        putValue(SHORT_DESCRIPTION, "Undoes the previous retouching brushstroke.");
        putValue(NAME, "Undo");
    }

    public void actionPerformed(ActionEvent e)
    {
        frame.undoAlign();
    }

}
