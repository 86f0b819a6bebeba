/*
 * A modal, read-only text view of a single BatchTask. showTask fills the text with the task's
 * name, its filtered preference values and any selected input or output indices. display then
 * shows the dialog, centring it on the frame the first time. Because display blocks while the
 * dialog is open, showTask must be called before it.
 */
package com.quarebex.stacker.gui.batch;

import com.quarebex.util.GuiProperties;
import com.quarebex.stacker.engine.SettingsStore;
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

/** Dialog for viewing the details of a task. 
 */
public class TaskDetailsDialog extends JDialog {

	/** State of dialog */
	MainFrame frame; // delegate window to synch with
	boolean firstShow = true; 
	JPanel outerPanel; 
	JTextArea textArea; 
	JScrollPane scroller; 
	BatchTask task; 
	
	/** Initializer */
	
	/** Creates the dialog owned by the supplied frame. */
	public TaskDetailsDialog (MainFrame pFrame)
	{
		// Modal and owned by the main frame, so display does not return until the user closes it.
		super(pFrame, "Task Details", true);
		setName("Task Details Dialog"); 
		setMinimumSize(new Dimension(600, 300)); 
		frame = pFrame; 
		
		/* Set up main area: */
		outerPanel = new JPanel(); 
		outerPanel.setName("Task Details Outer Panel"); 
		outerPanel.setLayout(new BorderLayout()); 

		/* Text area for details: */
		textArea = new JTextArea(); 
		textArea.setName("Task Details Text Area"); 
		textArea.setEditable(false); 
		Font font = textArea.getFont(); 
		// Keeps the same family and style but takes its size from the frame's menu font size.
		Font bigFont = new Font(font.getFamily(), font.getStyle(), frame.getMenuFontSize()); 
		textArea.setFont(bigFont);
		scroller = new JScrollPane(textArea); 
		scroller.setName("Task Details Text Scroller"); 
		outerPanel.add(scroller); 
		
		getContentPane().add(outerPanel); 
		pack(); 
	}
	
	/** Other updates */
	
	/** Shows the details of the supplied task in the display. */
	public void showTask (BatchTask pTask)
	{
		task = pTask; 
		GuiProperties preferences = task.getProperties(); 
		// Only the names that listPersistentKeys returns and that the task's preferences
		// contain are listed, in the order they are returned.
		Vector <String> filteredPropertyNames = SettingsStore.listPersistentKeys(preferences); 
		// Clearing first means each call replaces the text of the earlier task instead of adding
		// to it.
		textArea.setText(""); 
		textArea.append("Task:   " + task.toString() + "\n"); 
		textArea.append("  \n"); 
		textArea.append("Specified Options: \n"); 
		for (String key: filteredPropertyNames) {
			if (preferences.containsKey(key)) {
				String value = (String) preferences.getProperty(key); 
				textArea.append("         " + key + " = " + value + "\n"); 
			}
		}
		textArea.append("  \n"); 
		Vector <Integer> selectedInputIndices = task.getSelectedInputIndices(); 
		// A null selection prints nothing; an empty one prints only the heading.
		if (selectedInputIndices != null) {
			textArea.append("Selected Input Indices: \n"); 
			for (Integer index: selectedInputIndices) {
				textArea.append("         " + index + "\n"); 
			}
		}
		textArea.append("  \n"); 
		Vector <Integer> selectedOutputIndices = task.getSelectedOutputIndices(); 
		if (selectedOutputIndices != null) {
			textArea.append("Selected Output Indices: \n"); 
			for (Integer index: selectedOutputIndices) {
				textArea.append("         " + index + "\n"); 
			}
		}
		// Moves the caret to the start so the scroll pane shows the top of the text rather than
		// the end.
		textArea.setCaretPosition(0); 
	}

	/** Opens the dialog. */
	public void display()
	{
		// Packs again before centring so that the size used reflects the text just loaded; this
		// happens only the first time, so later calls keep any size or position the user set.
		if (firstShow) {
			pack(); 
			Rectangle bounds = getBounds(); 
			Rectangle frameBounds = frame.getBounds(); 
			int centerX = (int) frameBounds.getCenterX(); 
			int centerY = (int) frameBounds.getCenterY(); 
			int xpos = (int) (centerX - (bounds.getWidth() / 2.0)); 
			int ypos = (int) (centerY - (bounds.getHeight() / 2.0)); 
			if (xpos < 0) {
				xpos = 0; 
			}
			if (ypos < 0) {
				ypos = 0; 
			}
			setLocation(new Point(xpos, ypos)); 
			firstShow = false;  
		}
		
		setVisible(true); 
	}
	
}
