/*
 * Swing action that forwards to MainFrame.saveImage(); NAME and SHORT_DESCRIPTION give the label
 * and tooltip that menus and buttons built from it show.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class SaveOutputImagesAction extends AbstractAction 
{
	MainFrame mainFrame;
	
	SaveOutputImagesAction(MainFrame mainFrame)
	{
		this.mainFrame = mainFrame;
		putValue(SHORT_DESCRIPTION, "Saves the currently selected output image(s) to specified file(s).");
		putValue(NAME, "Save Output Image(s)");
	}
	
	public void actionPerformed(ActionEvent e) 
	{
		mainFrame.saveImage();
	}

}
