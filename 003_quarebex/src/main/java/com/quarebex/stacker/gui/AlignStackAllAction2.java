/*
 * Menu action labeled Align & Stack All (DMap), with a multi-line tooltip, that asks the main
 * frame to run its stack mode when triggered.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class AlignStackAllAction2 extends AbstractAction {

	MainFrame frame;
	
	AlignStackAllAction2(MainFrame frame) {
		this.frame = frame;
		putValue(SHORT_DESCRIPTION, "Does all images beginning with the first, \n"+
				"generating a composite output image \n"+
				"using a depth map algorithm");
		putValue(NAME, "Align & Stack All (DMap)");
		
	}

	public void actionPerformed(ActionEvent e) {
		frame.runStackMode();
	}
}
