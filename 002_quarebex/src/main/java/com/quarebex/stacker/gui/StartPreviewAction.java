/*
 * Swing action labelled "Start Preview" whose tooltip offers a side-by-side view of two output
 * images; firing it calls the main frame's startRetouchNoneMode.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class StartPreviewAction
extends AbstractAction
{
	/**
	 * Main frame captured at construction and called on every action event.
	 */
	MainFrame frame;

	StartPreviewAction(MainFrame frame)
	{
		this.frame = frame;

		putValue(Action.SHORT_DESCRIPTION,
				"Displays two output images side-by-side to allow previewing their use as a stereo pair.");
		putValue(Action.NAME, "Start Preview");
	}
    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
    	frame.startRetouchNoneMode();
    }
}
