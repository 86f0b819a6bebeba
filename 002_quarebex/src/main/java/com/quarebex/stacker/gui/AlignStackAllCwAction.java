/*
 * Swing action labelled "Align & Stack All (CW)" with a contrast-weighting tooltip; firing it only
 * calls the main frame's startStackAllCw.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class AlignStackAllCwAction
        extends AbstractAction
{
    /**
     * Main frame that receives the call; it is set once in the constructor and never checked for
     * null.
     */
    MainFrame frame;

    AlignStackAllCwAction(MainFrame frame)
    {
        this.frame = frame;
        putValue(Action.SHORT_DESCRIPTION,
                 "Does all images beginning with the first, \n" +
                 "generating a composite output image \n" +
                 "using a contrast weighting algorithm");
        putValue(Action.NAME, "Align & Stack All (CW)");
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
        frame.startStackAllCw();
    }
}
