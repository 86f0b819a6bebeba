/*
 * Swing action whose tooltip and menu name are set at construction; performing it calls runStackTask
 * on the MainFrame passed in.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class AlignAllAction extends AbstractAction {
    MainFrame frame;

    AlignAllAction(MainFrame frame) {
        this.frame = frame;
        this.putValue("ShortDescription", "Aligns all images beginning with the first");
        this.putValue("Name", "Align All Frames");
    }

    public void actionPerformed(ActionEvent e) {
        frame.runStackTask();
    }
}
