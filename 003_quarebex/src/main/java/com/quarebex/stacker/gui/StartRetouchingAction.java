/*
 * Swing action that forwards to MainFrame.startRetouching(), with NAME and SHORT_DESCRIPTION
 * giving its label and tooltip.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class StartRetouchingAction extends AbstractAction 
{
	MainFrame mainFrame;
	
	StartRetouchingAction(MainFrame mainFrame)
	{
		this.mainFrame = mainFrame;
		putValue(SHORT_DESCRIPTION, "Sets up for retouching the currently selected output image.");
		putValue(NAME, "Start Retouching");
	}
	
	public void actionPerformed(ActionEvent e) 
	{
		mainFrame.startRetouching();
	}
	
}
