/*
 * Swing action whose label and tooltip are set once in the constructor and which, when fired, only
 * calls stackModeTwo on the main frame it holds.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class AlignStackDMapAction
extends AbstractAction
{
MainFrame f;

	AlignStackDMapAction(MainFrame f){
		this.f=f;
		putValue(SHORT_DESCRIPTION,"Does all images beginning with the first, \n"+
			"generating a composite output image \n"+
			"using a depth map algorithm");
		putValue(NAME,"Align & Stack All (DMap)");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		f.stackModeTwo();
	}

}
