/*
 * Swing action named "Save Adjustment Parameters" that only calls saveAdjustmentParameters on the
 * MainFrame passed to its constructor; its tooltip promises tab-separated output.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

@SuppressWarnings("serial")
public class SaveAdjustmentParametersAction extends AbstractAction
{
	MainFrame		frame;

	SaveAdjustmentParametersAction (MainFrame frame)
	{
		super ();
		this.frame = frame;
		putValue (Action.SHORT_DESCRIPTION,
			"Saves adjustment parameters to specified file " +
				"in spreadsheet format, tab separated values " +
				"with local number format.");
		putValue (Action.NAME, "Save Adjustment Parameters");
	}

	public void actionPerformed (ActionEvent event)
	{
		frame.saveAdjustmentParameters ();
	}
}
