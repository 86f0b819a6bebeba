/*
 * Swing action with a fixed label and tooltip whose only behavior is calling startRetouching on
 * the main frame it holds.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class StartRetouchingAction
extends AbstractAction
{
MainFrame f;

	StartRetouchingAction(MainFrame f){
		this.f=f;
		putValue(SHORT_DESCRIPTION,"Sets up for retouching the currently selected output image.");
		putValue(NAME,"Start Retouching");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		f.startRetouching();
	}

}
