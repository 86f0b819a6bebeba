/*
 * Swing action labelled "Save Adjusted Input Images" that, when performed, calls
 * saveAdjustedSourceImages on its main frame; its name and tooltip are set at construction.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class SaveAdjustedInputsAction extends AbstractAction {
	MainFrame mainFrame;
	SaveAdjustedInputsAction(MainFrame m) {
		mainFrame = m;
		putValue(SHORT_DESCRIPTION,
				"Saves aligned copies of currently selected input images to specified directory.");
		putValue(NAME, "Save Adjusted Input Images");
	}
	public void actionPerformed(ActionEvent ev) {
		mainFrame.saveAdjustedSourceImages();
	}
}
