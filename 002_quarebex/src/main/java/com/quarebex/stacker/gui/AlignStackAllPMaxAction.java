/*
 * Swing action labelled "Align & Stack All (PMax)" whose tooltip names the pyramid maximum
 * contrast algorithm; firing it only calls the main frame's runTaskModeOne.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class AlignStackAllPMaxAction
extends AbstractAction
{
	/**
	 * Main frame captured at construction and called on every action event.
	 */
	MainFrame frame;
	AlignStackAllPMaxAction(MainFrame frame)
	{
		this.frame = frame;

		putValue(Action.SHORT_DESCRIPTION,
				"Does all images beginning with the first, \n" +
				"generating a composite output image \n" +
				"using a 'pyramid maximum contrast' algorithm");
		putValue(Action.NAME, "Align & Stack All (PMax)");
	}
    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
    	frame.runTaskModeOne();
    }
}
