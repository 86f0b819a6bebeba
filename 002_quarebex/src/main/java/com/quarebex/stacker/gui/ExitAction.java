/*
 * Exit action whose handler only asks the main frame to queue an exit through queueExit; the frame
 * decides when and how the program stops.
 */
package com.quarebex.stacker.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ExitAction extends AbstractAction
{
  MainFrame frame;
  
  ExitAction(MainFrame frame) {
    this.frame = frame;
    
    putValue(SHORT_DESCRIPTION, "Exits the program, discarding any unsaved results.");
    putValue(NAME, "Exit");
  }
  
  public void actionPerformed(ActionEvent e)
  {
    frame.queueExit();
  }
}
