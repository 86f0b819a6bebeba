/*
 * Swing action labelled "Align & Stack All (DMap)" with a depth-map tooltip; firing it only calls
 * the main frame's runTaskModeTwo, which does the stacking.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class AlignStackAllDMapAction
extends AbstractAction
{
	/**
	 * Main frame captured at construction and called on every action event.
	 */
	MainFrame frame;
	AlignStackAllDMapAction(MainFrame frame)
	{
		this.frame = frame;

		putValue(Action.SHORT_DESCRIPTION,
				"Does all images beginning with the first, \n" +
				"generating a composite output image \n" +
				"using a depth map algorithm");
		putValue(Action.NAME, "Align & Stack All (DMap)");
	}
    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
    	frame.runTaskModeTwo();
    }
}
