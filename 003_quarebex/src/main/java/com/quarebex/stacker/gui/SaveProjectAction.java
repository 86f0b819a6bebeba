/*
 * Menu action labeled Save Project that asks the main frame to save the current project when
 * triggered.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class SaveProjectAction extends AbstractAction {

	MainFrame frame;
	
	SaveProjectAction(MainFrame frame) {
		this.frame = frame;
		putValue(SHORT_DESCRIPTION, "Updates the current project in place.");
		putValue(NAME, "Save Project");
		
	}


	public void actionPerformed(ActionEvent e) {
		frame.saveProject();
	}
}
