/*
 * Swing action named "Save Adjusted Input Images" that only calls saveAdjustedImages on the
 * MainFrame passed to its constructor each time it is triggered.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

@SuppressWarnings("serial")
public class SaveAdjustedInputsAction extends AbstractAction
{
	MainFrame		frame;

	SaveAdjustedInputsAction (MainFrame frame)
	{
		super ();
		this.frame = frame;
		putValue (Action.SHORT_DESCRIPTION,
			"Saves aligned copies of currently selected " +
				"input images to specified directory.");
		putValue (Action.NAME, "Save Adjusted Input Images");
	}

	public void actionPerformed (ActionEvent event)
	{
		frame.saveAdjustedImages ();
	}
}
