/*
 * Swing action labelled Start Preview, described as showing two output images side by side as a
 * stereo pair. Triggering it only calls ad() on the frame it was built with.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/***************************************************************************
*
* Start stereo preview Action
*
****************************************************************************/

public class StartPreviewAction extends AbstractAction
	{
	MainFrame frame;

	StartPreviewAction(MainFrame frame)
		{
		this.frame = frame;
		putValue("ShortDescription", 
			 "Displays two output images side-by-side " 
			 + "to allow previewing their use as a stereo pair.");
		putValue("Name", "Start Preview");
		}

	public void actionPerformed(ActionEvent ev)
		{
		frame.ad();
		}
	}
