/*
 * Swing action with a menu name and a tooltip containing newline characters; activating it calls
 * runAlignMode on the MainFrame supplied at construction.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class AlignStackPmaxAction extends AbstractAction {
    MainFrame frame;

    AlignStackPmaxAction(MainFrame frame) {
        this.frame = frame;
        this.putValue("ShortDescription", "Does all images beginning with the first, \ngenerating a composite output image \nusing a 'pyramid maximum contrast' algorithm");
        this.putValue("Name", "Align & Stack All (PMax)");
    }

    public void actionPerformed(ActionEvent e) {
        frame.runAlignMode();
    }
}
