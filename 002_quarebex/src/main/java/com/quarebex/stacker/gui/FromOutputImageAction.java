/*
 * Swing action labelled "From Output Image" whose tooltip offers to show a stereo pair from the
 * output list; firing it calls the main frame's startRetouchMode.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class FromOutputImageAction
extends AbstractAction
{
	/**
	 * Main frame captured at construction and called on every action event.
	 */
	MainFrame frame;

	FromOutputImageAction(MainFrame frame)
	{
		this.frame = frame;

		putValue(Action.SHORT_DESCRIPTION,
				"Displays an existing stereo pair from the Output Images list.");
		putValue(Action.NAME, "From Output Image");
	}
    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
    	frame.startRetouchMode();
    }
}
