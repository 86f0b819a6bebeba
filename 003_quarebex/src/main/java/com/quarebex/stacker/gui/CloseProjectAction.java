/*
 * Swing action labelled "Close Project" that, when performed, calls closeProject on the main frame
 * given to its constructor.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class CloseProjectAction extends AbstractAction {
	MainFrame frame;
	CloseProjectAction(MainFrame f) {
		frame = f;
		putValue(SHORT_DESCRIPTION, "Closes the currently open Project, if any.");
		putValue(NAME, "Close Project");
	}
	public void actionPerformed(ActionEvent ev) {
		frame.closeProject();
	}
}
