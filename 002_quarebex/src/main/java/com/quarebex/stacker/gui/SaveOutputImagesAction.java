/*
 * Swing action named "Save Output Image(s)" that only calls saveImages on the MainFrame passed to
 * its constructor each time it is triggered.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

@SuppressWarnings("serial")
public class SaveOutputImagesAction extends AbstractAction
{
	MainFrame		frame;

	SaveOutputImagesAction (MainFrame frame)
	{
		super ();
		this.frame = frame;
		putValue (Action.SHORT_DESCRIPTION,
			"Saves the currently selected output image(s) " +
				"to specified file(s).");
		putValue (Action.NAME, "Save Output Image(s)");
	}

	public void actionPerformed (ActionEvent event)
	{
		frame.saveImages ();
	}
}
