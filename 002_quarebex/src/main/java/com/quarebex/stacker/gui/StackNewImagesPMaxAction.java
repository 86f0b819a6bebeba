package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

/**
 * Swing action that stacks new images from the watch folder. It first checks that the folder
 * stored in the GUI properties exists and is readable.
 */
public class StackNewImagesPMaxAction
extends AbstractAction
{
	MainFrame frame;
	StackNewImagesPMaxAction(MainFrame frame)
	{
		this.frame = frame;

		putValue(Action.SHORT_DESCRIPTION,
				"Stacks new images in the directory being watched, \n" +
				"generating a composite output image \n" +
				"using a 'pyramid maximum contrast' algorithm");
		putValue(Action.NAME, "Stack New Images (PMax)");
	}
    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
        // Loop until the folder checks out and stacking starts, or until the user cancels or
        // closes the dialog. A chosen folder that still fails the check brings the dialog back.
        boolean done = false;
        while (!done)
        {
        	// The folder is read again on each pass, so a folder picked through showFocusPage
        	// is seen on the next check.
        	String watchDirectoryName = frame.getGUIProperties().getProperty(PreferenceDefaults.watchDirectoryChooserLastDirectoryKey);
            if ("".equals(watchDirectoryName))
            {
            	// treat an empty value like a missing one
            	watchDirectoryName = null;
            }
        	File watchDirectory = null;
            if (watchDirectoryName != null)
            {
            	watchDirectory = new File(watchDirectoryName);
            }
            // A whitespace-only name such as "   " gets past the empty check above. It gives a
            // File that normally does not exist, so it also lands here.
            if ((watchDirectory == null)
            		|| (! watchDirectory.exists())
            		|| (! watchDirectory.canRead()))
            {
                Object[] optionStrings =
                    {"Choose Watch Folder",
                     "Cancel"
                     };
                // Shows a placeholder instead of a blank or whitespace-only path. This only
                // changes the dialog text.
                if ((watchDirectoryName == null) || watchDirectoryName.trim().equals(""))
                {
                	watchDirectoryName = "<folder is not specified>";
                }
                // The buttons come from optionStrings, so the answer is their index (0 to choose,
                // 1 to cancel), or CLOSED_OPTION (-1) when the dialog is closed.
                int yesNoAnswer = JOptionPane.showOptionDialog(
                		frame,
                		"The Stack New Images \"watch folder\" does not exist or is not readable:\n" +
                		"        " + watchDirectoryName,
                		"Watch folder is not readable",
                		JOptionPane.YES_NO_OPTION,
            		    JOptionPane.ERROR_MESSAGE,
            		    null, // no custom icon
            		    optionStrings,
            		    optionStrings[0] // default if user hits return
            		    );
                if (yesNoAnswer == 0) // choose watch folder
                {
                	frame.getApController().showFocusPage();
                	// After choosing a new folder, re-run this while loop, which will
                	// re-check the value in Preferences.
                }
                else if ((yesNoAnswer == 1) // cancel
                		|| (yesNoAnswer == JOptionPane.CLOSED_OPTION)) // X box
                {
                	done = true;
                }
            } // bad watch folder
            else
            {
            	frame.runGuardedTask();
            	done = true;
            }
        } // while not done
    }
}
