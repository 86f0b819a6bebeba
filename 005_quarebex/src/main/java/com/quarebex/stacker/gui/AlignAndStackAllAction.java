/*
 * Swing action labelled for aligning and stacking all images. Triggering it only calls ar() on the
 * frame it was built with.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/***************************************************************************
*
* Align and stack All Action
*
****************************************************************************/

public class AlignAndStackAllAction extends AbstractAction
	{
	MainFrame frame;

	AlignAndStackAllAction(MainFrame frame)
		{
		this.frame = frame;
		// The keys "ShortDescription" and "Name" equal Action.SHORT_DESCRIPTION and Action.NAME,
		// which Swing uses for the tooltip and the label.
		putValue("ShortDescription", 
			 "Does all images beginning with the first, \n"
			 + "generating a composite output image \n"
			 + "using a contrast weighting algorithm");
		putValue("Name", "Align & Stack All (CW)");
		}

	public void actionPerformed(ActionEvent ev)
		{
		frame.ar();
		}

	}
