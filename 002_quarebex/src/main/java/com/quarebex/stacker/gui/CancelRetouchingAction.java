/*
 * A Swing action named Cancel Retouching whose only effect is to ask the main frame to confirm
 * cancelling retouching. The constructor sets its name and tooltip.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class CancelRetouchingAction extends AbstractAction
    {
        MainFrame mainFrame;

        CancelRetouchingAction(MainFrame mainFrameArg)
            {
                mainFrame = mainFrameArg;
                putValue(Action.SHORT_DESCRIPTION,
                         "Discards all retouching not yet committed");
                putValue(Action.NAME,
                         "Cancel Retouching");
                }

        public void actionPerformed(ActionEvent actionEvent)
            {
                mainFrame.confirmCancelRetouch();
                }
        }
