/*
 * Swing action labeled Copy that copies the component's selected text. isEnabled is true only
 * while the component is enabled and some text is selected.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.text.JTextComponent;

/**
 * An action that copies the selected region of a text component
 */
class TextCopyItem extends AbstractAction {

	JTextComponent component;

	public TextCopyItem(JTextComponent component) {
		super ("Copy");
		this.component = component;
	}

	public void actionPerformed(ActionEvent actionEvent) {
		component.copy();
	}

	public boolean isEnabled() {
		return (component.isEnabled() && component.getSelectedText() != null);
	}
}
