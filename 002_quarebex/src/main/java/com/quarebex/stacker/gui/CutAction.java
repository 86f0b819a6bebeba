/*
 * Moves a text component's selection to the clipboard. Unlike copying, it also requires the
 * component to be editable, because the text is removed.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.text.JTextComponent;

class CutAction extends AbstractAction
{
  JTextComponent component;
    
  public CutAction(JTextComponent component)
  {
    super("Cut");
    this.component = component;
  }
    
  public void actionPerformed(ActionEvent e)
  {
    component.cut();
  }

  public boolean isEnabled()
  {
    return (component.isEditable() && 
            component.isEnabled() && 
            component.getSelectedText() != null);
  }
}
