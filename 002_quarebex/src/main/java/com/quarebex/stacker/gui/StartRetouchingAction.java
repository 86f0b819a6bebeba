/*
 * Swing action named "Start Retouching" whose trigger calls runAlignTask on the MainFrame passed
 * to its constructor, doing nothing else itself.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

@SuppressWarnings("serial")
public class StartRetouchingAction extends AbstractAction
{
	MainFrame		frame;

	StartRetouchingAction (MainFrame frame)
	{
		super ();
		this.frame = frame;
		putValue (Action.SHORT_DESCRIPTION,
			"Sets up for retouching the currently selected output image.");
		putValue (Action.NAME, "Start Retouching");
	}

	public void actionPerformed (ActionEvent event)
	{
		frame.runAlignTask ();
	}
}
