/*
 * Swing action labelled "Make Stereo Pair(s)" whose tooltip covers the selected output images;
 * firing it calls the main frame's runAlign.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class MakeStereoPairAction
extends AbstractAction
{
	/**
	 * Main frame captured at construction and called on every action event.
	 */
	MainFrame frame;

	MakeStereoPairAction(MainFrame frame)
	{
		this.frame = frame;

		putValue(Action.SHORT_DESCRIPTION,
				"Makes one or more stereo pairs from the currently selected output images.");
		putValue(Action.NAME, "Make Stereo Pair(s)");
	}
    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
    	frame.runAlign();
    }
}
