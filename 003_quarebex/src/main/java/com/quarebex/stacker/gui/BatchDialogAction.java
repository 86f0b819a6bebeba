/*
 * Swing action whose tooltip and menu name are fixed in the constructor; each activation calls
 * resetWorkspace on the MainFrame it was given.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class BatchDialogAction extends AbstractAction {
    MainFrame frame;

    BatchDialogAction(MainFrame frame) {
        this.frame = frame;
        this.putValue("ShortDescription", "Opens the dialog to define, edit, and execute batch tasks.");
        this.putValue("Name", "Show Batch Dialog...");
    }

    public void actionPerformed(ActionEvent e) {
        frame.resetWorkspace();
    }
}
