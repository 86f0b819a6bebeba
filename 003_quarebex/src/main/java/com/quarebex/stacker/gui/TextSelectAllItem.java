/*
 * Swing action labelled "Delete" that removes one text component's selected text by replacing the
 * selection with nothing. It reports itself enabled only while that component is editable, enabled
 * and has a selection.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.text.JTextComponent;

class TextSelectAllItem extends AbstractAction {
	JTextComponent textComponent;
	public TextSelectAllItem (JTextComponent tc) {
		super("Delete");
		textComponent = tc;
	}

	public void actionPerformed (ActionEvent ev) {
		textComponent.replaceSelection(null);
	}
	
	@Override public boolean isEnabled () {
		return (textComponent.isEditable() && textComponent.isEnabled() &&
						textComponent.getSelectedText() != null);
	}
}
