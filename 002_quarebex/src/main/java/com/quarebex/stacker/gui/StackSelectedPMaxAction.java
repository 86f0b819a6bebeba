/*
 * Swing action labelled "Stack Selected (PMax)" whose tooltip says selected frames are stacked by
 * pyramid maximum contrast after alignment; firing it calls the main frame's
 * alignSelectedAndRestore.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class StackSelectedPMaxAction
extends AbstractAction
{
	/**
	 * Main frame captured at construction and called on every action event.
	 */
	MainFrame frame;
	StackSelectedPMaxAction(MainFrame frame)
	{
		this.frame = frame;

		putValue(Action.SHORT_DESCRIPTION,
				"Makes sure that all images are aligned, \n" +
				"then stacks only the currently selected frames, \n" +
				"generating a composite output image \n" +
				"using a 'pyramid maximum contrast' algorithm");
		putValue(Action.NAME, "Stack Selected (PMax)");
	}
    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
    	frame.alignSelectedAndRestore();
    }
}
