package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class AlignStackAllBothAction
extends AbstractAction
{
	/**
	 * Main frame captured at construction and called on every action event.
	 */
	MainFrame frame;
	AlignStackAllBothAction(MainFrame frame)
	{
		this.frame = frame;

		putValue(Action.SHORT_DESCRIPTION,
				"Does all images beginning with the first, \n" +
				"generating two composite output images \n" +
				"using the PMax and DMap algorithms");
		putValue(Action.NAME, "Align & Stack All (Both)");
	}
    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
    	frame.runTaskModeThree();
    }
}
