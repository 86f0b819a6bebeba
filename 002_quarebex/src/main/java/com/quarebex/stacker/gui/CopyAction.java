/*
 * Copies a text component's selection to the clipboard. It reports itself enabled only while the
 * component is enabled and has selected text, and it checks this anew on each isEnabled call.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.text.JTextComponent;

class CopyAction extends AbstractAction
{
  JTextComponent component;
    
  public CopyAction(JTextComponent component)
  {
    super("Copy");
    this.component = component;
  }
    
  public void actionPerformed(ActionEvent e)
  {
    component.copy();
  }

  public boolean isEnabled()
  {
    return (component.isEnabled() && 
            component.getSelectedText() != null);
  }
}
