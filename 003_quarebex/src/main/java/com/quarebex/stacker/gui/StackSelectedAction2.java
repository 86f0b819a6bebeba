/*
 * Swing action labelled "Stack Selected (PMax)" whose handler calls runAlignSelected on the main
 * frame given to its constructor; the multi-line tooltip is set once at construction.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class StackSelectedAction2 extends AbstractAction {
	MainFrame mainFrame;
	StackSelectedAction2(MainFrame m) {
		mainFrame = m;
		putValue(SHORT_DESCRIPTION,
				"Makes sure that all images are aligned, \n"+
				"then stacks only the currently selected frames, \n"+
				"generating a composite output image \n"+
				"using a 'pyramid maximum contrast' algorithm");
		putValue(NAME, "Stack Selected (PMax)");
	}
	public void actionPerformed(ActionEvent ev) {
		mainFrame.runAlignSelected();
	}
}
