/*
 * Swing action labelled "Save Registration Parameters" that, when performed, calls
 * saveRegistrationParameters on the main frame; its name and tooltip are fixed in the constructor.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class SaveRegistrationAction extends AbstractAction {
	MainFrame frame;
	SaveRegistrationAction(MainFrame f) {
		frame = f;
		putValue(SHORT_DESCRIPTION, 
				"Saves registration parameters to specified file in spreadsheet format, "+
				"tab separated values with local number format.");
		putValue(NAME, "Save Registration Parameters");
	}
	public void actionPerformed(ActionEvent ev) {
		frame.saveRegistrationParameters();
	}
}
