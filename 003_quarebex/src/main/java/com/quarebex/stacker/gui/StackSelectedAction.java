/*
 * Menu action labeled Stack Selected (DMap); its tooltip describes aligning all images and
 * stacking the selected ones, and triggering it calls the main frame's reloadAndReselect.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class StackSelectedAction extends AbstractAction {

	MainFrame frame;
	
	StackSelectedAction(MainFrame frame) {
		this.frame = frame;
		putValue(SHORT_DESCRIPTION, "Makes sure that all images are aligned, \n"+
				"then stacks only the currently selected frames, \n"+
				"generating a composite output image \n"+
				"using a depth map algorithm");
		putValue(NAME, "Stack Selected (DMap)");
		
	}


	public void actionPerformed(ActionEvent e) {
		frame.reloadAndReselect();
	}
}
