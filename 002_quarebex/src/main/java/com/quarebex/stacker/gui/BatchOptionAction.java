package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

@SuppressWarnings("serial")
public class BatchOptionAction extends AbstractAction
{
	MainFrame		frame;

	/**
	 * Menu action (Batch > Slabbing) that asks for the slab settings and builds the slabbing
	 * batch from them.
	 */
	BatchOptionAction (MainFrame frame)
	{
		super ();
		this.frame = frame;
		putValue (Action.SHORT_DESCRIPTION,
			"Creates a batch that aligns the current project and stacks it in overlapping slabs.");
		putValue (Action.NAME, "Slabbing...");
	}

	/**
	 * Delegates to the frame's syncAdjustmentProperties.
	 */
	public void actionPerformed (ActionEvent event)
	{
		frame.syncAdjustmentProperties ();
	}
}
