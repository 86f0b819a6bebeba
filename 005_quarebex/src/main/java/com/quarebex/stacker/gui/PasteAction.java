package com.quarebex.stacker.gui;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.text.JTextComponent;

/**
 * Paste action that is enabled only when the text component is editable and
 * enabled and the system clipboard holds text.
 */
class PasteAction extends AbstractAction
{
	JTextComponent textComponent;

	public PasteAction (JTextComponent comp)
	{
		super("Paste");
		textComponent = comp;
	}

	public void actionPerformed (ActionEvent e)
	{
		textComponent.paste();
	}

	/**
	 * This is computed on every query instead of being stored, so it follows the current component
	 * state and system clipboard. Each call reads the clipboard.
	 */
	public boolean isEnabled ()
	{
		if (!textComponent.isEditable() || !textComponent.isEnabled()) {
			return false;
		}
		Transferable contents = Toolkit.getDefaultToolkit().
				getSystemClipboard().getContents(this);
		return contents != null && contents.isDataFlavorSupported(DataFlavor.stringFlavor);
	}
}
