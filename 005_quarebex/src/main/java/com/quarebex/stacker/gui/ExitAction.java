/*
 * Swing action labelled Exit, whose tooltip warns that unsaved results are discarded. Triggering
 * it only calls C() on the frame it was built with.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/***************************************************************************
*
* Exit Action
*
****************************************************************************/

public class ExitAction extends AbstractAction
	{
	MainFrame frame;

	ExitAction(MainFrame frame)
		{
		this.frame = frame;
		putValue("ShortDescription", 
			 "Exits the program, discarding any unsaved results.");
		putValue("Name", "Exit");
		}

	public void actionPerformed(ActionEvent ev)
		{
		frame.C();
		}
	}
