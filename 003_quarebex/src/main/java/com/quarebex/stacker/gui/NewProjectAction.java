/*
 * Menu action labeled New Project that calls the main frame's createOrOpenProject with a null file
 * array.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;

public class NewProjectAction extends AbstractAction {

	MainFrame frame;
	
	NewProjectAction(MainFrame frame) {
		this.frame = frame;
		putValue(SHORT_DESCRIPTION, "Creates a new project, initially empty");
		putValue(NAME, "New Project");
		
	}


	public void actionPerformed(ActionEvent e) {
		frame.createOrOpenProject((File[]) null);
	}
}
