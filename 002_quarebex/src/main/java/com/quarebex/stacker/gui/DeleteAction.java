/*
 * Removes a text component's selected text without touching the clipboard. replaceSelection with
 * null inserts nothing in place of the selection.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.text.JTextComponent;

class DeleteAction extends AbstractAction
{
  JTextComponent component;
    
  public DeleteAction(JTextComponent component)
  {
    super("Delete");
    this.component = component;
  }
    
  public void actionPerformed(ActionEvent e)
  {
    component.replaceSelection(null);
  }

  /**
   * Requires an editable, enabled component with a selection, as removal would otherwise fail or
   * do nothing.
   */
  public boolean isEnabled()
  {
    return (component.isEditable() && 
            component.isEnabled() && 
            component.getSelectedText() != null);
  }
}
