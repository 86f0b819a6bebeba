/*
 * Cut menu action tied to one text component. Performing it cuts the selection, and isEnabled is
 * computed on each call: true only when the component is editable, enabled and has selected text.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.text.JTextComponent;

class TextCutItem extends AbstractAction {
    JTextComponent textComponent;

    public TextCutItem(JTextComponent textComponent) {
        super("Cut");
        this.textComponent = textComponent;
    }

    public void actionPerformed(ActionEvent e) {
        textComponent.cut();
    }

    @Override
    public boolean isEnabled() {
        return textComponent.isEditable() && textComponent.isEnabled() && textComponent.getSelectedText() != null;
    }
}
