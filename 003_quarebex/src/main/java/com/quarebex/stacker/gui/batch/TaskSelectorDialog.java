/*
 * A modal dialog that lets the user choose which task kinds to add to the current batch, with one
 * check box per kind. A caller calls open, which clears every box, enables or disables the two
 * stack-selected boxes, and blocks until OK or Cancel hides the dialog. The caller then reads
 * isConfirmed and the is...Selected getters, which report the live box states. The dialog is
 * centred on the main frame only the first time it opens; after that it keeps its last position.
 */
package com.quarebex.stacker.gui.batch;

import com.quarebex.stacker.gui.MainFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

/** Dialog for choosing the tasks to add to the current batch. 
 */
public class TaskSelectorDialog extends JDialog {

	/** State of dialog */
	MainFrame frame; // delegate window to synch with
	JCheckBox pmaxAllBox; 
	JCheckBox dmapAllBox; 
	JCheckBox alignAllBox; 
	JCheckBox pmaxSelectedBox; 
	JCheckBox dmapSelectedBox; 
	JCheckBox stereoPairsBox;
	JCheckBox demoBox; 
	JPanel outerPanel; 
	JPanel checkBoxPanel; 
	JButton okButton; 
	JButton cancelButton; 
	/**
	 * Set true only by OK and reset by each open, so a cancelled or closed dialog reports false.
	 */
	boolean confirmed = false; 
	boolean firstShow = true; 

	/** Initializer */

     /**
      * Initializes the class using the frame supplied as an argument.
      * @param pFrame Frame object that should be delegated to.
      */
	public TaskSelectorDialog (MainFrame pFrame, JDialog owner)
	{
		// A modal dialog owned by another dialog, so the setVisible(true) call in open blocks
		// until confirm or cancel hides it.
		super(owner, "Add Tasks", true); 
		setName("Task Definition Dialog"); 
		setMinimumSize(new Dimension(300, 200)); 
		frame = pFrame; 
		
		/* Set up main area: */
		outerPanel = new JPanel(); 
		outerPanel.setName("Task Definition Outer Panel"); 
		outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.PAGE_AXIS)); 

		/* Selection boxes: */
		checkBoxPanel = new JPanel();
		checkBoxPanel.setName("Task Definition Task Check Boxes Panel"); 
		checkBoxPanel.setLayout(new BoxLayout(checkBoxPanel, BoxLayout.PAGE_AXIS)); 
		// Each label is the Action.NAME value of a member of the frame, so the box shows the same
		// text as that action.
		pmaxAllBox = new JCheckBox ((String) frame.pmaxStackAction.getValue(Action.NAME)); 
		pmaxAllBox.setName("Task Definition Do PMax All CheckBox"); 
		checkBoxPanel.add(pmaxAllBox); 
		dmapAllBox = new JCheckBox ((String) frame.dmapStackAction.getValue(Action.NAME)); 
		dmapAllBox.setName("Task Definition Do DMap All CheckBox"); 
		checkBoxPanel.add(dmapAllBox); 
		alignAllBox = new JCheckBox ((String) frame.alignAllAction.getValue(Action.NAME)); 
		alignAllBox.setName("Task Definition Do Align All CheckBox"); 
		checkBoxPanel.add(alignAllBox); 
		pmaxSelectedBox = new JCheckBox ((String) frame.selectedPMaxAction.getValue(Action.NAME)); 
		pmaxSelectedBox.setName("Task Definition Do PMax Selected CheckBox"); 
		checkBoxPanel.add(pmaxSelectedBox); 
		dmapSelectedBox = new JCheckBox ((String) frame.selectedDMapAction.getValue(Action.NAME)); 
		dmapSelectedBox.setName("Task Definition Do DMap Selected CheckBox"); 
		checkBoxPanel.add(dmapSelectedBox); 
		stereoPairsBox = new JCheckBox ((String) frame.makeStereoPairAction.getValue(Action.NAME)); 
		stereoPairsBox.setName("Task Definition Make Stereo Pairs CheckBox"); 
		checkBoxPanel.add(stereoPairsBox); 
		// The demo box is the only one with a fixed label rather than one taken from an action.
		demoBox = new JCheckBox ("Mark Project as Demo"); 
		demoBox.setName("Task Definition Mark As Demo Selected CheckBox"); 
		demoBox.setToolTipText("Marks the project as ready to be closed before more files are added."); 
		checkBoxPanel.add(demoBox); 
		checkBoxPanel.setBorder(BorderFactory.createTitledBorder("Select tasks for current batch"));
		
		/* Buttons: */
		okButton = new JButton("OK");
		okButton.setName("Task Definition OK Button"); 
		okButton.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent event)
			{
				confirm(); 
			}
		});
		cancelButton = new JButton("Cancel");
		cancelButton.setName("Task Definition Cancel Button"); 
		cancelButton.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent event)
			{
				cancel(); 
			}
		});
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setName("Task Definition Buttons Panel"); 
		buttonsPanel.add(okButton);
		buttonsPanel.add(cancelButton);
		// The buttons are placed inside the check box panel, and only that panel is added to the
		// content pane.
		checkBoxPanel.add(buttonsPanel); 
		
		// Left alignment lines the buttons row up with the check boxes in the vertical BoxLayout.
		buttonsPanel.setAlignmentX(Component.LEFT_ALIGNMENT); 
		
		getContentPane().add(checkBoxPanel); 
		pack(); 
	}
	
	/** Internal functionality */

	/** User has confirmed selection */
	void confirm()
	{
		// The flag is set before the dialog is hidden, so it is already true when the blocked open
		// call returns to its caller.
		confirmed = true; 
		setVisible(false); 
	}
	
	/** User has cancelled dialog */
	void cancel()
	{
		// Leaves confirmed false; closing the window also just hides a JDialog by default, with
		// the same result.
		setVisible(false); 
	}

	/** Accessors */

	public boolean isConfirmed() {
		return confirmed; 
	}
	public boolean isPmaxAllSelected() {
		// Reads the box state at the time of the call; this is meaningful after open returns, and
		// stays so until the next open clears it.
		return pmaxAllBox.isSelected(); 
	}
	public boolean isDmapAllSelected() {
		return dmapAllBox.isSelected(); 
	}
	public boolean isAlignAllSelected() {
		return alignAllBox.isSelected();
	}
	public boolean isPmaxSelectedSelected() {
		return pmaxSelectedBox.isSelected(); 
	}
	public boolean isDmapSelectedSelected() {
		return dmapSelectedBox.isSelected(); 
	}
	public boolean isStereoPairsSelected() {
		return stereoPairsBox.isSelected();
	}
	public boolean isDemoSelected() {
		return demoBox.isSelected(); 
	}
	
	/** Other updates */
	
	/** Opens the dialog, centering it on the parent window the first time. */
	public void open (boolean pSelectedPmaxDmapEnabled)
	{
		// Example: with the frame centred at (500, 400) and a 300x200 dialog, the dialog's corner
		// goes to (350, 300).
		if (firstShow) {
			Rectangle bounds = getBounds(); 
			Rectangle frameBounds = frame.getBounds(); 
			int centerX = (int) frameBounds.getCenterX(); 
			int centerY = (int) frameBounds.getCenterY(); 
			int xpos = (int) (centerX - (bounds.getWidth() / 2.0)); 
			int ypos = (int) (centerY - (bounds.getHeight() / 2.0)); 
			// Clamps at 0 so a dialog larger than a frame near the screen edge isn't placed off
			// the top or left.
			if (xpos < 0) {
				xpos = 0; 
			}
			if (ypos < 0) {
				ypos = 0; 
			}
			setLocation(new Point(xpos, ypos)); 
			firstShow = false;  
		}
		// Initialize state of dialog: 
		pmaxAllBox.setSelected(false); 
		dmapAllBox.setSelected(false); 
		alignAllBox.setSelected(false);
		pmaxSelectedBox.setSelected(false); 
		dmapSelectedBox.setSelected(false);
		stereoPairsBox.setSelected(false);
		demoBox.setSelected(false); 
		// Selected images may or may not be present: 
		if (pSelectedPmaxDmapEnabled) {
			dmapSelectedBox.setEnabled(true); 
			pmaxSelectedBox.setEnabled(true); 
		} else {
			dmapSelectedBox.setEnabled(false); 
			pmaxSelectedBox.setEnabled(false); 
		}
		confirmed = false; 
		// Blocks here until OK, Cancel or closing the window hides the dialog.
		setVisible(true); 
	}
	
}
