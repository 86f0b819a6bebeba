/*
 * Swing action labeled "Registration..." that only asks the owning MainFrame to show its
 * registration dialog each time the action is triggered.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

@SuppressWarnings("serial")
public class RegistrationAction extends AbstractAction
{
	MainFrame		frame;

	RegistrationAction (MainFrame frame)
	{
		super ();
		this.frame = frame;
		putValue (Action.SHORT_DESCRIPTION,
			"Opens the dialog to enter and update the registration / " +
				"license key.");
		putValue (Action.NAME, "Registration...");
	}

	public void actionPerformed (ActionEvent event)
	{
		frame.showRegistrationDialog ();
	}
}
