/*
 * A Swing action named Commit Retouching that calls the main frame's finishAlign when triggered.
 * Its only other state is the frame reference plus the name and tooltip set in the constructor.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class CommitRetouchingAction extends AbstractAction
    {
        MainFrame mainFrame;

        CommitRetouchingAction(MainFrame mainFrameArg)
            {
                mainFrame = mainFrameArg;
                putValue(Action.SHORT_DESCRIPTION,
                         "Creates a new output image from the current retouched image");
                putValue(Action.NAME,
                         "Commit Retouching");
                }

        public void actionPerformed(ActionEvent actionEvent)
            {
                mainFrame.finishAlign();
                }
        }
