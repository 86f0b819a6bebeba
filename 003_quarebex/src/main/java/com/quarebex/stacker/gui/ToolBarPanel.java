/*
 * Swing action labelled "Commit Retouching" that, when performed, calls finishRetouching on the
 * main frame passed to its constructor.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ToolBarPanel extends AbstractAction {
		MainFrame frame;
		ToolBarPanel(MainFrame f) {
			frame = f;
			putValue(SHORT_DESCRIPTION, "Creates a new output image from the current retouched image");
			putValue(NAME, "Commit Retouching");
		}
		public void actionPerformed(ActionEvent ev) {
			frame.finishRetouching();
		}
	}
