/*
 * Shows a StereoCalculatorPanel as the content pane of a titled dialog owned by either a dialog or
 * a frame. Both constructors go through init, and setSettings passes the preferences straight on
 * to the panel.
 */
package com.quarebex.stacker.gui.stereocalculator;

import com.quarebex.util.GuiProperties;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;

/** Main window for the StereoCalculator. */

public class StereoCalculatorDialog
    extends JDialog
{
    StereoCalculatorDialog dialog;
    StereoCalculatorPanel panel;

    public StereoCalculatorDialog( JDialog parent )
    {
        super(parent);
        init();
    }

    public StereoCalculatorDialog( JFrame frame )
    {
        super(frame);
        init();
    }


    private void init()
    {
        dialog = this;
        panel = new StereoCalculatorPanel();
        dialog.setContentPane(panel);
        dialog.setTitle("Stereo Shift Calculator");
    }

    public void setSettings( GuiProperties settings )
    {
        panel.setSettings(settings);
    }

    /**
     * Runs the calculator on its own with no owner. pack sizes the dialog to the panel's grid
     * before it is shown, and closing the window ends the whole process.
     */
    public static void main( String[] args )
    {
        StereoCalculatorDialog dialog = new StereoCalculatorDialog((JFrame)null);
        dialog.pack();
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing( WindowEvent e )
            {
                System.exit(0);
            }
        });
        dialog.setVisible(true);
    }

}
