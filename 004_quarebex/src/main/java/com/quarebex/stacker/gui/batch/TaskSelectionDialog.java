/*
 * Modal "Add Tasks" dialog with seven task checkboxes and OK and Cancel buttons. Most checkbox
 * labels come from the "Name" values of MainFrame actions. showDialog clears every box, enables
 * the two selected-stack boxes only when inputs are selected, and blocks inside the modal
 * setVisible until OK, Cancel or closing the window hides the dialog. The caller then checks
 * isConfirmed and reads the is...Selected getters.
 */
package com.quarebex.stacker.gui.batch;

import com.quarebex.stacker.gui.MainFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class TaskSelectionDialog extends JDialog
{
	MainFrame frame;
	JCheckBox pMaxAllBox;
	JCheckBox dMapAllBox;
	JCheckBox alignAllBox;
	JCheckBox pMaxSelectedBox;
	JCheckBox dMapSelectedBox;
	JCheckBox stereoPairsBox;
	JCheckBox demoBox;
	JPanel outerPanel;
	JPanel checkBoxPanel;
	JButton okButton;
	JButton cancelButton;
	/**
	 * Only OK sets this, and showDialog resets it on every show. Cancel or closing the window
	 * therefore leaves it false.
	 */
	boolean confirmed = false;
	boolean firstShow = true;

	public TaskSelectionDialog(MainFrame frameIn, JDialog parent)
	{
		// The owner is the parent dialog, but showDialog centres over the main frame's bounds
		// instead.
		super(parent, "Add Tasks", true);
		this.setName("Task Definition Dialog");
		this.setMinimumSize(new Dimension(300,200));
		frame = frameIn;
		
		outerPanel = new JPanel();
		outerPanel.setName("Task Definition Outer Panel");
		outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.PAGE_AXIS));
		checkBoxPanel = new JPanel();
		checkBoxPanel.setName("Task Definition Task Check Boxes Panel");
		checkBoxPanel.setLayout(new BoxLayout(checkBoxPanel, BoxLayout.PAGE_AXIS));
		// "Name" is the key Swing actions use for their label, so each box reads the same as its
		// menu item.
		pMaxAllBox = new JCheckBox((String) frame.alignAndStackAllPMaxAction.getValue("Name"));
		pMaxAllBox.setName("Task Definition Do PMax All CheckBox");
		checkBoxPanel.add(pMaxAllBox);
		dMapAllBox = new JCheckBox((String) frame.alignAndStackAllDMapAction.getValue("Name"));
		dMapAllBox.setName("Task Definition Do DMap All CheckBox");
		checkBoxPanel.add(dMapAllBox);
		alignAllBox = new JCheckBox((String) frame.alignAllFramesAction.getValue("Name"));
		alignAllBox.setName("Task Definition Do Align All CheckBox");
		checkBoxPanel.add(alignAllBox);
		pMaxSelectedBox = new JCheckBox((String) frame.stackSelectedPMaxAction.getValue("Name"));
		pMaxSelectedBox.setName("Task Definition Do PMax Selected CheckBox");
		checkBoxPanel.add(pMaxSelectedBox);
		dMapSelectedBox = new JCheckBox((String) frame.stackSelectedDMapAction.getValue("Name"));
		dMapSelectedBox.setName("Task Definition Do DMap Selected CheckBox");
		checkBoxPanel.add(dMapSelectedBox);
		stereoPairsBox = new JCheckBox((String) frame.compareItem.getValue("Name"));
		stereoPairsBox.setName("Task Definition Make Stereo Pairs CheckBox");
		checkBoxPanel.add(stereoPairsBox);
		demoBox = new JCheckBox("Mark Project as Demo");
		demoBox.setName("Task Definition Mark As Demo Selected CheckBox");
		demoBox.setToolTipText("Marks the project as ready to be closed before more files are added.");
		checkBoxPanel.add(demoBox);
		checkBoxPanel.setBorder(BorderFactory.createTitledBorder("Select tasks for current batch"));
	        
		okButton = new JButton("OK");
		okButton.setName("Task Definition OK Button");
		okButton.addActionListener(new ActionListener()
			{public void actionPerformed(ActionEvent e)
				{confirm();}	});
		cancelButton = new JButton("Cancel");
		cancelButton.setName("Task Definition Cancel Button");
		cancelButton.addActionListener(new ActionListener()
			{public void actionPerformed(ActionEvent e)
				{cancel();}	});
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setName("Task Definition Buttons Panel");
		buttonsPanel.add(okButton);
		buttonsPanel.add(cancelButton);
		// The buttons go inside the titled checkbox panel. Left alignment keeps them lined up with
		// the checkboxes in the vertical BoxLayout.
		checkBoxPanel.add(buttonsPanel);
		buttonsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		this.getContentPane().add(checkBoxPanel);
		this.pack();
	}

	/**
	 * Hiding the dialog lets the blocked setVisible call in showDialog return.
	 */
	void confirm()
	{
		confirmed = true;
		this.setVisible(false);
	}

	void cancel()
	{
		this.setVisible(false);
	}

	public boolean isConfirmed() { return confirmed; }

	/**
	 * These read the live checkbox state, which is meaningful only after showDialog has returned.
	 */
	public boolean isPMaxAllSelected() { return pMaxAllBox.isSelected(); }

	public boolean isDMapAllSelected() { return dMapAllBox.isSelected(); }

	public boolean isAlignAllSelected() { return alignAllBox.isSelected(); }

	public boolean isPMaxSelected() { return pMaxSelectedBox.isSelected(); }

	public boolean isDMapSelected() { return dMapSelectedBox.isSelected(); }

	public boolean isStereoPairsSelected() { return stereoPairsBox.isSelected(); }

	public boolean isDemoSelected() { return demoBox.isSelected(); }

	/**
	 * inputsSelected tells whether the caller has inputs selected. Without them, the two
	 * selected-stack boxes are disabled.
	 */
	public void showDialog(boolean inputsSelected)
	{
		if (firstShow)
		{
			// This uses the size set by pack in the constructor. A negative position is clamped to
			// 0, as in TaskDetailsDialog.
			Rectangle myBounds = this.getBounds();
			Rectangle parentBounds = frame.getBounds();
			int parentCenterX = (int) parentBounds.getCenterX();
			int parentCenterY = (int) parentBounds.getCenterY();
			int myDesiredX = (int) (parentCenterX - (myBounds.getWidth() / 2));
			int myDesiredY = (int) (parentCenterY - (myBounds.getHeight() / 2));
			if (myDesiredX < 0)
				myDesiredX = 0;
			if (myDesiredY < 0)
				myDesiredY = 0;
			this.setLocation(new Point(myDesiredX, myDesiredY));
			firstShow = false;
		}
		// Every box is cleared so no choice carries over from an earlier use.
		pMaxAllBox.setSelected(false);
		dMapAllBox.setSelected(false);
		alignAllBox.setSelected(false);
		pMaxSelectedBox.setSelected(false);
		dMapSelectedBox.setSelected(false);
		stereoPairsBox.setSelected(false);
		demoBox.setSelected(false);
		// The two boxes were just cleared, so when they are disabled they stay unchecked and their
		// getters return false.
		if (inputsSelected)
		{
			dMapSelectedBox.setEnabled(true);
			pMaxSelectedBox.setEnabled(true);
		}
		else
		{
			dMapSelectedBox.setEnabled(false);
			pMaxSelectedBox.setEnabled(false);
		}
		confirmed = false;
		// For a modal dialog, setVisible(true) blocks until the dialog is hidden.
		this.setVisible(true);
	}
}
