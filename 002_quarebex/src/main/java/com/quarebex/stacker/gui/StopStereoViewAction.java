/*
 * Swing action labelled "Stop Stereo View" whose tooltip describes ending the preview; firing it
 * calls finishRetouchAndSave(false), the same call the panel's Stop button makes.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class StopStereoViewAction
extends AbstractAction
{
	/**
	 * Main frame captured at construction and called on every action event.
	 */
	MainFrame frame;
	StopStereoViewAction(MainFrame frame)
	{
		this.frame = frame;

		putValue(Action.SHORT_DESCRIPTION,
				"Stops the stereo preview display and resumes normal stacker operation");
		putValue(Action.NAME, "Stop Stereo View");
	}
    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
    	frame.finishRetouchAndSave(false);
    }
}
