/*
 * Swing action labeled Select All that selects the whole text of its component. isEnabled is true
 * only while the component is enabled and holds at least one character.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.text.JTextComponent;

/**
 * An action that selects all the text of a text component
 */
class TextClearItem extends AbstractAction {

	JTextComponent component;

	public TextClearItem(JTextComponent component) {
		super ("Select All");
		this.component = component;
	}

	public void actionPerformed(ActionEvent actionEvent) {
		component.selectAll();
	}

	public boolean isEnabled() {
		return (component.isEnabled() && component.getText().length() > 0);
	}
}
