package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

public class StackNewImagesAction extends AbstractAction
{
	MainFrame mainFrame;

	StackNewImagesAction (MainFrame mainFrame1)
		{
		mainFrame = mainFrame1;
		putValue (Action.SHORT_DESCRIPTION, "Stacks new images in the directory being watched, \n"
			+ "generating a composite output image \n"
			+ "using a 'pyramid maximum contrast' algorithm");
		putValue (Action.NAME, "Stack New Images (PMax)");
		}

	public void actionPerformed (ActionEvent e)
		{
		// The loop is to allow for the situation where the watchFolder
		// doesn't exist and the user chooses to choose one and while
		// the user is "chooseing", someone deletes it again.
		boolean success = false;
		// The property is read again on every pass. If choosing leaves it unchanged or still
		// unusable, the dialog appears again.
		while (!success)
			{
			String watchFolderKey = mainFrame.getGUIProperties ().getProperty (PreferenceKeys.watchFolderKey);
			File userDir = null;
			if (watchFolderKey != null)
				userDir = new File (watchFolderKey);
			// An empty property gives new File(""), which does not exist, so it takes the same
			// dialog path as an unset one.
			if ( (userDir == null) || !userDir.exists () || !userDir.canRead ())
				{
				Object[] choices = {"Choose Watch Folder", "Cancel"};
				if (watchFolderKey == null || watchFolderKey.trim ().equals ("")) watchFolderKey = "<folder is not specified>";
				int userChoice = JOptionPane.showOptionDialog(mainFrame,
						"The Stack New Images \"watch folder\" does not exist or is not readable:\n"
						+ "        " + watchFolderKey,
						"Watch folder is not readable", JOptionPane.YES_NO_OPTION,
						JOptionPane.ERROR_MESSAGE, null, choices,
						choices[0]);
				if (userChoice == 0)
					{ mainFrame.getWorker ().chooseWatchFolder (); }
				else if ( (userChoice == 1) || (userChoice == JOptionPane.CLOSED_OPTION) )
					{ success = true; } // don't force it
				} // end if userDir is bad
			else
				{
				mainFrame.startNewStack ();
				success = true;
				}
			} // end while
		}
}
