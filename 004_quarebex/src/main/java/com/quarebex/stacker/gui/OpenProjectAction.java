/*
 * Swing action labelled "Open Project" that, when fired, only calls openProject on the main frame
 * it was given.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class OpenProjectAction
extends AbstractAction
{
	MainFrame f;
	
	OpenProjectAction(MainFrame f){
		this.f=f;
		putValue(SHORT_DESCRIPTION,"Opens an existing Project.");
		putValue(NAME,"Open Project");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		f.openProject();		
	}

}
