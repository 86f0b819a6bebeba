package com.quarebex.stacker.gui.stereocalculator;

import com.quarebex.util.GuiProperties;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * The dialog that displays the stereo shift calculator.
 */
public class StereoCalculatorDialog extends JDialog {

  StereoCalculatorDialog dialogSelf;
  StereoCalculatorPanel panel;

  public StereoCalculatorDialog(JDialog parent) {
    super(parent);
    initDialog();
  }
  
  public StereoCalculatorDialog(JFrame parent) {
    super(parent);
    initDialog();
  }
  
  private void initDialog() {
    dialogSelf = this;
    panel = new StereoCalculatorPanel();
    dialogSelf.setContentPane(panel);
    dialogSelf.setTitle("Stereo Shift Calculator");
  }

  /**
   * Loads the values. This keeps a reference to the given Properties object,
   * and updates it when the user changes values.
   */
  public void setProperties(GuiProperties properties) {
    panel.setProperties(properties);
  }
  
  // Runs the calculator as a standalone window.
  public static void main(String args[]) {
    // The cast selects the JFrame constructor, since a bare null would match both constructors.
    StereoCalculatorDialog dlg = new StereoCalculatorDialog((JFrame) null);
    dlg.pack();
    // Closing the window ends the program, because in standalone use no other window is open.
    dlg.addWindowListener(new WindowAdapter () {
      @Override
      public void windowClosing(WindowEvent e) {
        System.exit(0);
      }
    });
    dlg.setVisible(true);
  }
}
