/*
 * Builds a small panel holding two buttons, separated by a 10-pixel rigid gap, that hand stereo
 * preview control back to the main frame. Because the GridBagLayout is given no constraints, the
 * components are placed left to right in one row. Neither button keeps state of its own: the Stop
 * button calls finishRetouchAndSave(false), and the Swap Sides button calls finishRetouch.
 */
package com.quarebex.stacker.gui;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;

/** displays global controls for stereo viewing */
public class StereoControlsPanel extends JPanel
{
    StereoControlsPanel self;
    MainFrame mainFrame;
    JButton swapSidesButton;
    JButton stopButton;
    boolean previewActive = false;

    StereoControlsPanel()
    {
        super(new GridBagLayout());
        // Gets the main frame from its shared instance rather than from a parameter, so that
        // instance must exist before this panel is built.
        mainFrame = MainFrame.getInstance();
        self = this;

        // The button names are set so that each button can be found by name, apart from its
        // visible label.
        stopButton = new JButton("Stop Stereo View");
        stopButton.setName("StereoControlsPanel StopPreviewButton");
        stopButton.setToolTipText("Stops the stereo preview display and resumes normal stacker operation");
        stopButton.addActionListener(new ActionListener()
        {
            @Override public void actionPerformed(ActionEvent e)
            {
                mainFrame.finishRetouchAndSave(false);
            }
        });
        add(stopButton);

        // A fixed 10-pixel horizontal gap keeps the two buttons apart inside the single row.
        add(Box.createRigidArea(new Dimension(10, 0)));

        swapSidesButton = new JButton("Swap Sides");
        swapSidesButton.setName("StereoControlsPanel SwapSidesButton");
        swapSidesButton.setToolTipText("Swap left/right sides");
        swapSidesButton.addActionListener(new ActionListener()
        {
            @Override public void actionPerformed(ActionEvent e)
            {
                mainFrame.finishRetouch();
            }
        });
        add(swapSidesButton);
    } // constructor
} // class StereoControlsPanel
