/*
 * Action that asks the user to confirm and then tells the MainFrame to cancel the current
 * long-running operation.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

public class CancelOperationAction extends AbstractAction
{
	MainFrame mainFrame;

	public CancelOperationAction (MainFrame mainFrame)
	{
		this.mainFrame = mainFrame;
		putValue(Action.SHORT_DESCRIPTION, "Cancels (aborts) a long-running operation currently in progress.");
		putValue(Action.NAME, "Cancel Current Operation");
	}

	@Override
	public void actionPerformed (ActionEvent e)
	{
		Object[] options = new Object[] {"Yes, abort", "No, continue"};
		Object choice = JOptionPane.showOptionDialog(mainFrame,
			"Do you really want to cancel the current operation?",
			"Cancel current operation?", JOptionPane.YES_NO_OPTION,
			JOptionPane.WARNING_MESSAGE, null, options, options[1]);
		// showOptionDialog returns the chosen option's index, boxed to Integer, so 0 is "Yes,
		// abort"; closing the dialog returns -1 and cancels nothing.
		if (choice.equals(0))
		{
			mainFrame.cancelCurrentOperation();
		}
	}

}
