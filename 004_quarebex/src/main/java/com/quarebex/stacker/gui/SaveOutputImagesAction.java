/*
 * Swing action with a fixed label and tooltip that, when fired, only calls saveImage on the main
 * frame passed to its constructor.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class SaveOutputImagesAction
extends AbstractAction
{
MainFrame f;

	SaveOutputImagesAction(MainFrame f){
		this.f=f;
		putValue(SHORT_DESCRIPTION,"Saves the currently selected output image(s) to specified file(s).");
		putValue(NAME,"Save Output Image(s)");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		f.saveImage();
	}

}
