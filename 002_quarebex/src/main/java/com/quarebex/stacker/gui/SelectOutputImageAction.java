package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

@SuppressWarnings("serial")
public class SelectOutputImageAction extends AbstractAction
{
	MainFrame		frame;
	int				n;

	/**
	 * Menu action that selects output image n (counted from 1) in the output list.
	 */
	SelectOutputImageAction (MainFrame frame, int n)
	{
		super ();
		this.frame = frame;
		this.n = n;
		putValue (Action.SHORT_DESCRIPTION,
			"Selects output image " + n + " in the Output Images list.");
		putValue (Action.NAME, "Output Image " + n);
	}

	/**
	 * Selecting the list entry shows the image; an n past the end of the list selects nothing.
	 */
	public void actionPerformed (ActionEvent event)
	{
		frame.getOutputList ().setSelectedIndex (n - 1);
	}
}
