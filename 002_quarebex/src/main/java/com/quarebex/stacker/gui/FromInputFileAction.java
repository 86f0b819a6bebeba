/*
 * Swing action labelled "From Input File" whose tooltip offers to show a stereo pair from the
 * input list; firing it calls the main frame's startRetouchFileMode.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class FromInputFileAction
extends AbstractAction
{
	/**
	 * Main frame captured at construction and called on every action event.
	 */
	MainFrame frame;

	FromInputFileAction(MainFrame frame)
	{
		this.frame = frame;

		putValue(Action.SHORT_DESCRIPTION,
				"Displays an existing stereo pair from the Input Files list.");
		putValue(Action.NAME, "From Input File");
	}
    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
    	frame.startRetouchFileMode();
    }
}
