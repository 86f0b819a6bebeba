/*
 * Menu action labeled Load Batch Script... that asks the main frame to open a batch file, passing
 * false, and then resets the frame's dialog.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class LoadScriptAction extends AbstractAction {

	MainFrame frame;
	
	LoadScriptAction(MainFrame frame) {
		this.frame = frame;
		putValue(SHORT_DESCRIPTION, "Loads batch definition(s) from specified file, replacing current batches if any.");
		putValue(NAME, "Load Batch Script...");
		
	}

	public void actionPerformed(ActionEvent e) {
		frame.openBatchFile(false);
		frame.resetWorkspace();
	}

}
