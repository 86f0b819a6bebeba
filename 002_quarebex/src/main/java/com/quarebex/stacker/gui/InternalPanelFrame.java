package com.quarebex.stacker.gui;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;

////////////////////////////////////////////////////////////////////////////////////////////////////
// InternalPanelFrame
//
// This class is a JInternalFrame that holds the panel taken from the logging dialog.
//
////////////////////////////////////////////////////////////////////////////////////////////////////

public class InternalPanelFrame extends JInternalFrame
  {
  LoggingDialog viewManager;
  JPanel panel;
  
  
 // constructor
  public InternalPanelFrame( String label, boolean resizable, boolean closable, boolean maximizable )
    {
    super( label, resizable, closable, maximizable );
    initPanel();
    }
  
  
  // installs the logging dialog's panel in this frame
  private void initPanel()
    {
    // The panel comes from the LoggingDialog singleton. A Swing component has only one parent, so
    // adding it here removes it from the dialog's container.
    viewManager = LoggingDialog.getInstance();   
    panel = viewManager.getPanel();
    ((JComponent)getContentPane()).add( panel, BorderLayout.CENTER );
    }
  
  }
