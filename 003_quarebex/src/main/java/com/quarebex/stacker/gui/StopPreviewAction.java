/*
 * Swing action for the Stop Preview button that carries its label and tooltip and, when fired,
 * passes the request to the main frame's stopPreview.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Simple action for the "stop preview" button -- basically just passes it on to the main
 * frame.
 */
public class StopPreviewAction extends AbstractAction
	{
	/**
	 * The enclosing frame
	 */
	MainFrame mainFrame;
	
	/**
	 * Creates a new action and configures its ToolTip and Label.
	 * @param frame the main frame to notify
	 */
	StopPreviewAction(MainFrame frame)
		{
		super();
		mainFrame=frame;
		putValue(Action.SHORT_DESCRIPTION,"Stops the stereo preview display and resumes normal stacker operation");
		putValue(Action.NAME,"Stop Preview");
		}

	public void actionPerformed(ActionEvent ev)
		{
		// All of the work happens in MainFrame.stopPreview; the action keeps no state of its own.
		mainFrame.stopPreview();
		}
	
	}
