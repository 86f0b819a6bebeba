/*
 * Selects all of a text component's text and copies it to the clipboard. It is enabled only while
 * the component is enabled and its text is non-empty.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.text.JTextComponent;

class CopyAllAction extends AbstractAction
{
  JTextComponent component;
    
  public CopyAllAction(JTextComponent component)
  {
    super("Copy All");
    this.component = component;
  }
    
  public void actionPerformed(ActionEvent e)
  {
    // Selecting all replaces any current selection, which the user will still see afterwards.
    component.selectAll();
    component.copy();
  }

  public boolean isEnabled()
  {
    return (component.isEnabled() && 
            component.getText().length() > 0);
  }
}
