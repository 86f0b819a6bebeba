package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action which appends batch definitions from a script file onto the end of
 * the current list of batches.
 */
public class AppendBatchAction extends AbstractAction {
	MainFrame frame;
	
	/**
	 * Create the action.
	 */
	AppendBatchAction ( MainFrame f ) {
		super();
		frame = f;
		
		putValue ( SHORT_DESCRIPTION,
			"Loads batch definition(s) from specified file, adding to the end of current batches if any." );
		putValue ( NAME, "Append Batch Script..." );
	}

	public void actionPerformed ( ActionEvent e ) {
		// true makes the loaded batches go after the current ones instead of replacing
		// them.
		frame.openBatchFile ( true );
	}
	
}
