package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

@SuppressWarnings("serial")
public class SaveScriptAction extends AbstractAction
{
	MainFrame		frame;

	/**
	 * Menu action that saves the current batch definitions to a script file.
	 */
	SaveScriptAction (MainFrame frame)
	{
		super ();
		this.frame = frame;
		putValue (Action.SHORT_DESCRIPTION,
			"Saves the current batch definition(s) to specified file.");
		putValue (Action.NAME, "Save Batch Script...");
	}

	/**
	 * Delegates to the frame's saveBatchFile.
	 */
	public void actionPerformed (ActionEvent event)
	{
		frame.saveBatchFile ();
	}
}
