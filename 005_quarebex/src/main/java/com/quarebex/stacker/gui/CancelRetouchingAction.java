/*
 * Action whose only work is to forward each invocation to MainFrame.cancelRetouching; its name and
 * tooltip text are set once in the constructor.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class CancelRetouchingAction extends AbstractAction
{
	MainFrame mainFrame;

	CancelRetouchingAction (MainFrame mainFrame)
	{
		this.mainFrame = mainFrame;
		putValue(Action.SHORT_DESCRIPTION, "Discards all retouching not yet committed");
		putValue(Action.NAME, "Cancel Retouching");
	}

	@Override
	public void actionPerformed (ActionEvent e)
	{
		mainFrame.cancelRetouching();
	}

}
