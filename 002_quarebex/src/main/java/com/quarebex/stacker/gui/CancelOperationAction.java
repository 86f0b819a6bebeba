/*
 * A Swing action that asks the user to confirm aborting the operation in progress and, on
 * confirmation, calls the frame's notifyShutdownListeners.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JOptionPane;

public class CancelOperationAction extends AbstractAction
{
    MainFrame frame;

    public CancelOperationAction(MainFrame frame)
    {
        this.frame = frame;
        putValue("ShortDescription", "Cancels (aborts) a long-running operation currently in progress.");
        putValue("Name", "Cancel Current Operation");
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        Object[] yesNoOptions =
        {
            "Yes, abort", "No, continue"
        };
        int answer = JOptionPane.showOptionDialog(frame, "Do you really want to cancel the current operation?", "Cancel current operation?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, (Icon) null, yesNoOptions, yesNoOptions[1]);
        // showOptionDialog returns the index of the chosen option, so "Yes, abort" gives 0, which
        // equals YES_OPTION. Closing the dialog gives CLOSED_OPTION and does nothing, and the
        // focused default is "No, continue".
        if (answer == JOptionPane.YES_OPTION) // yes
        {
            frame.notifyShutdownListeners();
        }
    }
}
