/*
 * Swing action named "Save Project As..." that only calls saveProjectAs on the MainFrame passed to
 * its constructor each time it is triggered.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

@SuppressWarnings("serial")
public class SaveProjectAsAction extends AbstractAction
{
	MainFrame		frame;

	SaveProjectAsAction (MainFrame frame)
	{
		super ();
		this.frame = frame;
		putValue (Action.SHORT_DESCRIPTION,
			"Saves the current project to a specified location.");
		putValue (Action.NAME, "Save Project As...");
	}

	public void actionPerformed (ActionEvent event)
	{
		frame.saveProjectAs ();
	}
}
