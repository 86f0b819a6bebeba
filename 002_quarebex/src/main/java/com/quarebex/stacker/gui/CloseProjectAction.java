/*
 * A Swing action named Close Project that calls the main frame's closeProject when triggered.
 * Beyond the frame reference, its only state is the name and tooltip set in the constructor.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class CloseProjectAction extends AbstractAction
    {
        MainFrame mainFrame;

        CloseProjectAction(MainFrame mainFrameArg)
            {
                mainFrame = mainFrameArg;
                putValue(Action.SHORT_DESCRIPTION,
                         "Closes the currently open Project, if any.");
                putValue(Action.NAME,
                         "Close Project");
                }

        public void actionPerformed(ActionEvent actionEvent)
            {
                mainFrame.closeProject();
                }
        }
