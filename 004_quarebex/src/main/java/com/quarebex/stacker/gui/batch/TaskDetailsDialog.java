/*
 * Modal, read-only text dialog that lists one task: its name, the option keys it specifies with
 * their values, and its selected input and output indices. showTask rebuilds the text for a given
 * TaskEntry, and display then shows the dialog. The dialog is centred over the main frame only the
 * first time it is shown.
 */
package com.quarebex.stacker.gui.batch;

import com.quarebex.util.GuiProperties;
import com.quarebex.stacker.engine.PreferencesXmlAdapter;
import com.quarebex.stacker.gui.MainFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TaskDetailsDialog extends JDialog
{
	MainFrame frame;
	/**
	 * Centring happens only on the first display, so a position the user picks later is kept.
	 */
	boolean firstShow = true;
	JPanel outerPanel;
	JTextArea textArea;
	JScrollPane scrollPane;

	TaskEntry task;

	public TaskDetailsDialog(MainFrame frameIn)
	{
		super(frameIn, "Task Details", true);
		this.setName("Task Details Dialog");
		this.setMinimumSize(new Dimension(600, 300));
		frame = frameIn;

		outerPanel = new JPanel();
		outerPanel.setName("Task Details Outer Panel");
		outerPanel.setLayout(new BorderLayout());
		textArea = new JTextArea();
		textArea.setName("Task Details Text Area");
		textArea.setEditable(false);
		Font defaultFont = textArea.getFont();
		// Matches the text size to the frame's menu font size, keeping the family and style.
		textArea.setFont(new Font(defaultFont.getFamily(), defaultFont.getStyle(), frame.getMenuFontSize()));
		scrollPane = new JScrollPane(textArea);
		scrollPane.setName("Task Details Text Scroller");
		outerPanel.add(scrollPane);
		this.getContentPane().add(outerPanel);
		this.pack();
	}

	/**
	 * The text is rebuilt from scratch on each call. Keys come from PreferencesXmlAdapter.listKeys
	 * and are shown only when the task's properties contain them. A null input or output index
	 * list leaves out that section entirely, blank separator lines included.
	 */
	public void showTask(TaskEntry taskEntry)
	{
		task = taskEntry;
		GuiProperties properties = task.getOptions();
		PreferencesXmlAdapter adapter = new PreferencesXmlAdapter(frame.getStackEngine());
		Vector<String> allKeys = PreferencesXmlAdapter.listKeys(properties);
		textArea.setText("");
		textArea.append("Task:   " + task.toString() + "\n");
		textArea.append("  " + "\n");
		textArea.append("Specified Options: " + "\n");
		for (String key: allKeys)
			if (properties.containsKey(key))
				textArea.append("         " + key + " = " + properties.getProperty(key) + "\n");
		textArea.append("  " + "\n");
		Vector<Integer> selectedInputs = task.getSelectedInputIndices();
		if (selectedInputs != null)
		{
			textArea.append("Selected Input Indices: " + "\n");
			for (Integer index: selectedInputs)
				textArea.append("         " + index + "\n");
		}
		textArea.append("  " + "\n");
		Vector<Integer> selectedOutputs = task.getSelectedOutputIndices();
		if (selectedOutputs != null)
		{
			textArea.append("Selected Output Indices: " + "\n");
			for (Integer index: selectedOutputs)
				textArea.append("         " + index + "\n");
		}
		// Moves the caret to the start so the view scrolls back to the top after the appends.
		textArea.setCaretPosition(0);
	}

	/**
	 * Example: a parent centred at x = 300 and a dialog 800 wide gives 300 - 400 = -100, which is
	 * clamped to 0 so the dialog's left edge stays on screen.
	 */
	public void display()
	{
		if (firstShow)
		{
			// Packs again so the bounds used for centring reflect the current size.
			this.pack();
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
		this.setVisible(true);
	}
}
