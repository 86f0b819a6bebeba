/*
 * Swing action that forwards to MainFrame.openProject(), with NAME and SHORT_DESCRIPTION giving
 * its label and tooltip.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class OpenProjectAction extends AbstractAction
{
	MainFrame mainFrame;
	
	OpenProjectAction(MainFrame mainFrame)
	{
		this.mainFrame = mainFrame;
		putValue(SHORT_DESCRIPTION, "Opens an existing Project.");
		putValue(NAME, "Open Project");
	}
	
	public void actionPerformed(ActionEvent e) 
	{
		mainFrame.openProject();
	}
}
