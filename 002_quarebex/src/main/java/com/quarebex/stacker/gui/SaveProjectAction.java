/*
 * Swing action named "Save Project" that only calls saveProject on the MainFrame passed to its
 * constructor each time it is triggered.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

@SuppressWarnings("serial")
public class SaveProjectAction extends AbstractAction
{
	MainFrame		frame;

	SaveProjectAction (MainFrame frame)
	{
		super ();
		this.frame = frame;
		putValue (Action.SHORT_DESCRIPTION,
			"Updates the current project in place.");
		putValue (Action.NAME, "Save Project");
	}

	public void actionPerformed (ActionEvent event)
	{
		frame.saveProject ();
	}
}
