/*
 * Action that delegates each invocation to MainFrame.makeStereoPairs without checking anything
 * itself; its menu name and tooltip are fixed in the constructor.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class MakeStereoPairAction extends AbstractAction
{
	MainFrame mainFrame;

	MakeStereoPairAction (MainFrame mainFrame)
	{
		this.mainFrame = mainFrame;
		putValue(Action.SHORT_DESCRIPTION, "Makes one or more stereo pairs from the currently selected output images.");
		putValue(Action.NAME, "Make Stereo Pair(s)");
	}

	@Override
	public void actionPerformed (ActionEvent e)
	{
		mainFrame.makeStereoPairs();
	}
}
