/*
 * Shows the depth-of-field calculator panel in a dialog owned by the given frame. loadSettings
 * passes a settings object to the panel, which then reads its values from that object and writes
 * edits back into it.
 */
package com.quarebex.stacker.gui.dofcalculator;

import com.quarebex.util.GuiProperties;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class DOFCalculatorDialog extends JDialog {

  DOFCalculatorDialog self = this;
  DofPanel panel = new DofPanel();

  public DOFCalculatorDialog(JFrame parent) {
    super(parent);
    self.setContentPane(panel);
    self.setTitle("DOF Calculator -- macro/micro");
  }
  
  public void loadSettings (GuiProperties settings) {
    panel.applySettings(settings);
  }

  /**
   * Runs the calculator on its own with empty settings. There is no owning frame, so closing the
   * window ends the JVM.
   */
  public static void main(String[] args) {
    DOFCalculatorDialog dialog = new DOFCalculatorDialog(null);
    dialog.loadSettings(new GuiProperties());
    dialog.pack();
    dialog.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent event) {
        System.exit(0);
      }
    });
    dialog.setVisible(true);
  }
}
