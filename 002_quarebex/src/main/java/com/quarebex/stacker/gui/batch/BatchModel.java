/*
 * Provides a modal dialog for building, queueing and launching batch jobs: the upper area edits
 * one "current batch" made of a list of target paths (project or image folders) and a list of
 * stacking tasks, and the lower list shows every batch already queued. The queue object and the
 * batchModel display list are kept index-for-index in step, so entry i in the list always
 * describes queue.get(i). Selecting a queued batch copies it into the edit lists; "Save Batch To
 * Queue" builds a Batch from the edit lists and either replaces the selected entry or appends
 * a new one, then clears the editor. Output-image and new-project radio settings are read from GUI
 * preferences in showDialog and written back in saveSettings, with the syncing flag suppressing
 * listener reactions while the code itself is changing the controls. Running a batch is delegated
 * to the main frame, and updateButtons recomputes every enabled state, ending with
 * disableDuringRun whenever the engine is busy.
 */
package com.quarebex.stacker.gui.batch;

import com.quarebex.stacker.engine.Project;
import com.quarebex.stacker.gui.CancelOperationAction;
import com.quarebex.stacker.gui.DirectoryChooserPanel;
import com.quarebex.stacker.gui.FileChooserDialog;
import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.PreferenceDefaults;
import com.quarebex.stacker.gui.chooser.StackerFileView;
import com.quarebex.stacker.gui.chooser.ZipAwareFileSystemView;
import com.quarebex.util.GuiProperties;
import com.quarebex.util.TextUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

public class BatchModel
	extends JDialog
{
	/**
	 * Lets the anonymous listener and transfer-handler classes below pass the dialog itself as the
	 * parent of their message boxes, since "this" inside them refers to the inner object.
	 */
	BatchModel self = this;
	
	MainFrame mainFrame;
	
	/**
	 * Holds the queued Batches; its indices must always match batchModel, because selection,
	 * deletion and replacement all use one index for both.
	 */
	BatchList queue;
	
	/**
	 * Makes showDialog centre the dialog over the main frame only the first time, so a later
	 * position chosen by the user is kept.
	 */
	boolean firstShow = true;
	
	JPanel outerPanel;
	JTabbedPane tabs;
	JPanel allBatchesPanel;
	JPanel projectsPanel;
	JPanel tasksPanel;
	
	JList batchList;
	/**
	 * Holds only the description strings built by describeBatch, not the Batches themselves;
	 * the items live in queue at the same index.
	 */
	DefaultListModel batchModel;
	JScrollPane batchScroll;
	
	JButton saveBatchButton;
	JButton runAllButton;
	JButton runSelectedButton;
	JButton deleteBatchButton;
	JButton closeButton;
	JButton abortButton;
	CancelOperationAction abortAction;
	
	JList targetsList;
	/**
	 * Holds target path strings, the current-project token, or the single placeholder string when
	 * there is nothing else in the list.
	 */
	DefaultListModel targetsModel;
	
	JScrollPane targetsScroll;
	JPanel targetsButtonPanel;
	JButton addCurrentProjectButton;
	JButton addFoldersButton;
	JButton pasteButton;
	JButton deleteTargetButton;
	JButton spareButton;

	JPanel projectOptionsPanel;
	JRadioButton saveTempRadio;
	JRadioButton saveSourceRadio;
	JRadioButton saveDesignatedRadio;
	DirectoryChooserPanel projectDirPanel;
	ButtonGroup projectOptionsGroup;
	
	ButtonGroup outputOptionsGroup;
	FileChooserDialog folderChooser;
	/**
	 * Used both as the chooser's file view and, in saveBatchToQueue, as the test for which
	 * directories count as image folders, so it must exist before a batch is saved;
	 * ensureFolderChooser creates it.
	 */
	StackerFileView folderFilter;

	
	JList tasksList;
	/**
	 * Holds BatchTask objects; for a batch loaded from the queue these are the same objects the
	 * queued Batch holds, so edits to them change the queued batch directly.
	 */
	DefaultListModel tasksModel;
	JScrollPane tasksScroll;
	JPanel tasksButtonPanel;
	JButton changeOptionsButton;
	JButton addTaskButton;
	JButton deleteTaskButton;
	JButton moveUpButton;
	JButton moveDownButton;
	JButton detailsButton;
	
	JPanel outputPanel;
	JRadioButton outputNoSaveRadio;
	JRadioButton outputSourceRadio;
	JRadioButton outputDesignatedPrefixRadio;
	JRadioButton outputDesignatedNoPrefixRadio;
	JRadioButton outputProjectRadio;
	JButton spareButton2;
	DirectoryChooserPanel outputDirPanel;
	ButtonGroup outputGroup;
	
	TaskDetailsDialog taskDetailsDialog;
	
	TaskSelectorDialog taskChooser;
	
	boolean dispositionPending; // true means path for output images has changed but not been applied to a task
	boolean syncing; // to block reactions during sync of disposition to task(s)

	
	
	public BatchModel (MainFrame mainFrame)
	{
		// The final true makes the dialog modal with the main frame as owner.
		super (mainFrame, "Batch Queue", true);
		setName("Batch Dialog");
		this.mainFrame = mainFrame;
		
		// Closing with the window's close box must save the radio and folder settings just as the
		// Close button does.
		addWindowListener
		(	new WindowAdapter()
			{
				@Override
				public void windowClosing (WindowEvent event) {saveSettings(); }
			}
		);
		
		// Starts with an empty queue; setBatchList can later replace it together with the display
		// list.
		queue = new BatchList(mainFrame);
		
		outerPanel = new JPanel();
		outerPanel.setName("Batch Dialog Outer panel");
		outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.PAGE_AXIS));
		// Must run before the batch list is referenced by any listener, since the task and target
		// panels call updateButtons, which reads batchList.
		initAllBatchesPanel();
			

		// Tabs
		
		tabs = new JTabbedPane();
		tabs.setName("Batch Dialog Outer Tabs");
		
		// Both panel builders have to run before the layout below, because it places tasksPanel
		// and projectsPanel, and before pack, whose sizes are read afterwards.
		initTasksPanel();
		initTargetsPanel();

		// A Y alignment of 0 lines the two panels up at their tops when they sit side by side in
		// the horizontal box.
		tasksPanel.setAlignmentY(0f);
		projectsPanel.setAlignmentY(0f);
		
		if (false) // tabs version
		{
			tabs.add("Tasks", tasksPanel);
			tabs.add("Folders & Projects", projectsPanel);
			outerPanel.add(tabs);
		}
		else // side-by-side version
		{
			JPanel currentBatchPanel = new JPanel();
			currentBatchPanel.setName("Batch Dialog Current Batch Panel");
			currentBatchPanel.setBorder(BorderFactory.createTitledBorder("Current Batch"));
			// LINE_AXIS puts the project panel on the left and the task panel on the right,
			// separated by a fixed 10-pixel strip.
			currentBatchPanel.setLayout(new BoxLayout(currentBatchPanel, BoxLayout.LINE_AXIS));
			currentBatchPanel.add(projectsPanel);
			currentBatchPanel.add(Box.createRigidArea(new Dimension(10, 0)));
			currentBatchPanel.add(tasksPanel);
			outerPanel.add(currentBatchPanel);
		}
		
		// Buttons
		
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setName("Batch Dialog Buttons Panel");
			
		// The handler checks for unapplied output settings and for settings that would discard all
		// results before building the batch.
		saveBatchButton = new JButton("Save Batch To Queue");
		saveBatchButton.setName("Batch Dialog Save Batch Button");
		saveBatchButton.setToolTipText("Moves the \"current batch\" back to the queue.");
		saveBatchButton.addActionListener
		(	new ActionListener()
			{
				public void actionPerformed (ActionEvent e) {saveBatchToQueue(); }
			}
		);
		buttonsPanel.add(saveBatchButton);
		
		runAllButton = new JButton ("Run All Batches");
		runAllButton.setName("Batch Dialog Run All Batches Button");
		runAllButton.setToolTipText("Starts the execution of all queued batches.");
		runAllButton.addActionListener
		(	new ActionListener()
			{
				public void actionPerformed (ActionEvent e) {runAllBatches(); }
			}
		);
		buttonsPanel.add(runAllButton);
		
		runSelectedButton = new JButton ("Run Selected Batch");
		runSelectedButton.setName("Batch Dialog Run Selected Batch Button");
		runSelectedButton.setToolTipText("Starts the execution of just the currently selected batch.");
		runSelectedButton.addActionListener
		(	new ActionListener()
			{
				public void actionPerformed (ActionEvent e) {runSelectedBatch(); }
			}
		);
		buttonsPanel.add(runSelectedButton);
		
		deleteBatchButton = new JButton ("Delete Batch");
		deleteBatchButton.setName("Batch Dialog Delete Batch Button");
		deleteBatchButton.setToolTipText("Deletes the currently selected batch.");
		deleteBatchButton.addActionListener
		(	new ActionListener()
			{
				public void actionPerformed (ActionEvent e) {deleteBatch(); }
			}
		);
		buttonsPanel.add(deleteBatchButton);
		
		closeButton = new JButton("Close Dialog");
		closeButton.setName("Batch Dialog Close Dialog Button");
		closeButton.setToolTipText("Closes this batch control panel.  It can be opened again using the menus.");
		closeButton.addActionListener
		(	new ActionListener()
			{
				public void actionPerformed (ActionEvent e)
				{
					saveSettings();
					setVisible(false);
				}
			}
		);
		buttonsPanel.add(closeButton);
		
		// The abort button takes its text and enabled state from the shared cancel action, which
		// updateButtons disables and disableDuringRun enables.
		abortAction = new CancelOperationAction (mainFrame);
		abortButton = new JButton (abortAction);
		abortButton.setName("Batch Dialog Abort Current Operation Button");
		buttonsPanel.add(abortButton);
		
		// Layout
		
		outerPanel.add(allBatchesPanel);

		// The outer panel uses a vertical BoxLayout, so the constraint is ignored and the buttons
		// are simply added below the queued-batches panel.
		outerPanel.add(buttonsPanel, BorderLayout.SOUTH);

		getContentPane().add(outerPanel);
		
		// The maximum sizes below copy sizes that only exist after pack has laid out the
		// components; setting them first would copy zero sizes.
		pack();

		// Capping these panels at their packed sizes keeps BoxLayout from stretching them when the
		// dialog grows, so extra space goes to the scrolling lists instead.
		targetsButtonPanel.setMaximumSize(projectOptionsPanel.getSize());
		
		projectOptionsPanel.setMaximumSize(projectOptionsPanel.getSize());

		buttonsPanel.setMaximumSize(buttonsPanel.getSize());

		outputPanel.setMaximumSize(projectOptionsPanel.getSize());

		buttonsPanel.setMaximumSize(buttonsPanel.getSize());
		
		// Don't allow shrinking below the packed size
		
		this.setMinimumSize(this.getSize());
	}



	// *******************************************************************
	//                        User Event Functions
	// *******************************************************************
	
	void runSelectedBatch() // React to the "Run Selected" button
	{
		// With no queued batch selected the index is -1 and nothing runs.
		int x = batchList.getSelectedIndex ();
		if (x < 0) return;
		disableDuringRun();
		// Passing the same index as first and last asks the main frame to run just that one batch.
		mainFrame.runBatch (x, x);
	}
	
	void runAllBatches() // React to the "Run All" button
	{
		// Saves the batch being edited first so it is part of the run; when the edit lists hold no
		// tasks this only clears them.
		saveBatchToQueue();
		disableDuringRun();
		// Runs the range from the first queued batch to the last, e.g. indices 0 to 2 for three
		// queued batches.
		mainFrame.runBatch (0, queue.size() - 1);
	}
	
	void deleteBatch() // React to the "Delete" button
	{
		int x = batchList.getSelectedIndex ();
		if (x >= 0)
		{
			// Removing from the display list and the queue at the same index keeps the two
			// aligned; the edit lists are cleared because they held the deleted batch.
			batchModel.remove(x);
			queue.remove(x);
			clearEditLists();
		}
		// Clearing the selection fires the list listener, which finds index -1 and only refreshes
		// the buttons.
		batchList.clearSelection();
	}
	
	void clearEditLists()
	{
		tasksModel.clear();
		targetsModel.clear();
		// Leaves the target list holding just the placeholder after clearing.
		ensurePlaceholder();
	}

	void saveBatchToQueue() // React to the "Save Batch" button
	{
		warnUnappliedDisposition();
		Batch b;
		// With no tasks nothing is saved, but the selection and edit lists are still cleared
		// below.
		if (tasksModel.getSize() > 0)
		{
			int foldersFound = 0;
			for (int ii = 0; ii < targetsModel.getSize(); ii++)
			{
				String item = (String)(targetsModel.getElementAt(ii));
				File f = new File (item);
				// A folder counts only if it is a directory the chooser's file view also treats as
				// traversable; the warnings below apply only when at least one such folder is
				// present.
				if (f.isDirectory() && folderFilter.isTraversable(f))
				{
					foldersFound = 1;
				}
			}
			if (foldersFound != 0)
			{
				int savingResults = 0;
				// Any project-save choice other than temporary counts as keeping results, so the
				// no-results warning is skipped.
				if (saveTempRadio.isSelected() == false) // saving new projects counts as saving results
				{
					savingResults = 1;
				}
				for (int ii = 0; ii < tasksModel.getSize(); ii++)
				{
					BatchTask t = (BatchTask)(tasksModel.elementAt(ii));
					if (t.getDisposition() == BatchTask.OUTPUT_SOURCE
							|| t.getDisposition() == BatchTask.OUTPUT_DESIGNATED || t.getDisposition() == BatchTask.OUTPUT_DESIGNATED_NO_PREFIX)
					{
						savingResults = 1;
					}
					// A designated folder that is missing or read-only is reported for each such
					// task, but the batch is still saved.
					if (t.getDisposition() == BatchTask.OUTPUT_DESIGNATED)
					{
						String dir = t.getOutputFolder();
						File f = new File (dir);
						if (f.exists() == false || f.canWrite() == false)
						{
							JOptionPane.showMessageDialog
							(	mainFrame.getDialogParent(), "<html>The following designated output folder does not exist or cannot be written:<br>" + dir + "</html>",
								"Output folder not writable", JOptionPane.WARNING_MESSAGE
							);
						}
					}
				}
				// Reached only when image folders are present, projects are temporary and no task
				// saves images anywhere, so everything made from those folders would be lost.
				if (savingResults == 0)
				{
					JOptionPane.showMessageDialog
					(	mainFrame.getDialogParent(), "<html>You have selected do not save output images and also do not save new projects.<br>" +
								"This will discard all output created from folders of images.</html>",
						"Results not saved", JOptionPane.WARNING_MESSAGE
					);
				}
			}			
			b = buildBatch();
			int ii = batchList.getSelectedIndex ();
			// A selected queue entry means the editor was loaded from it, so the new batch
			// replaces it in both the queue and the display list.
			if (ii >= 0) // existing batch is being edited
			{
       			queue.set (ii, b);
       			batchModel.setElementAt(describeBatch(b), ii);
			}
			else // new batch
			{
       			queue.add (b);
  			    batchModel.addElement (describeBatch(b));
			}
		}
		// The selection is cleared before the edit lists so the listener does not reload the batch
		// just saved.
		batchList.clearSelection();
		clearEditLists();
		updateButtons();
	}
	
	/**
	 * Builds a one-line summary as the task names joined by semicolons, a colon, then each target
	 * followed by a semicolon; tasks A and B with targets X and Y give "A;B: X;Y;".
	 */
	String describeBatch (Batch b)
	{
		StringBuffer buf = new StringBuffer();
		for (BatchTask t : b.getTasks())
		{
			buf.append(t.toString());
			buf.append(";");
		}
		// Drops the semicolon after the last task; this needs at least one task, which
		// saveBatchToQueue guarantees before calling.
		buf.setLength(buf.length() - 1);
		buf.append(": ");
		for (String s : b.getSources())
		{
			buf.append(s);
			buf.append(";");
		}
		return buf.toString();
	}

	void initAllBatchesPanel()
	{
		allBatchesPanel = new JPanel();
		allBatchesPanel.setName("Batch Dialog All Batches Panel");
		allBatchesPanel.setLayout(new BorderLayout());
		allBatchesPanel.setBorder(BorderFactory.createTitledBorder("Queued Batches"));
		batchModel = new DefaultListModel();
		batchList = new JList(batchModel);
		batchList.setName("Batch Dialog All Batches List");
		batchScroll = new JScrollPane(batchList);
		batchScroll.setName("Batch Dialog All Batches Scroll Pane");
		allBatchesPanel.add(batchScroll);
		// Single selection keeps loading and replacing to one batch at a time.
		batchList.setSelectionMode (ListSelectionModel.SINGLE_SELECTION);
		batchList.addListSelectionListener
		(	new ListSelectionListener()
			{
				public void valueChanged(ListSelectionEvent e)
				{
					onBatchSelected(e);
				}
			}
		);
	}


	void onBatchSelected (ListSelectionEvent lse)
	{
		// Deselection gives -1, and then the edit lists are left as they are and only the buttons
		// are refreshed.
		int x = batchList.getSelectedIndex();
		if (x >= 0)
		{
			loadBatch (queue.get(x));
		}
		updateButtons();
	}
	
	/**
	 * Copies a queued batch into the editor: its targets, its tasks (the same objects, not
	 * copies), the first task's output setting, and the project-save choice and folder.
	 */
	void loadBatch (Batch b)
	{
		clearEditLists();
		for (String s : b.getSources())
		{
			targetsModel.addElement(s);
		}
		// Called after adding the targets so the placeholder is removed when the batch has
		// targets, or restored when it has none.
		ensurePlaceholder();
		for (BatchTask t : b.getTasks())
		{
			tasksModel.addElement(t);
		}
		// Selecting the first task also fires onTaskSelected, which loads that task again; the
		// explicit loadTask ensures the output panel shows it regardless.
		if (tasksModel.getSize() > 0)
		{
			loadTask ((BatchTask)(tasksModel.getElementAt (0)));
			tasksList.setSelectedIndex(0);
		}
		// An unknown disposition value leaves the project radios as they were.
		int d = b.getProjectDispositionCode();
		if (d == Batch.PROJECT_NOT_SAVED)
		{
			saveTempRadio.setSelected(true);
		}
		else if (d == Batch.PROJECT_IN_DESIGNATED)
		{
			saveDesignatedRadio.setSelected(true);
		}
		else if (d == Batch.PROJECT_IN_SOURCE)
		{
			saveSourceRadio.setSelected(true);
		}
		projectDirPanel.setPathText(b.getProjectsFolder());
		updateButtons();
	}

	/**
	 * Shows one task's output setting and folder in the output panel without writing them back to
	 * any task.
	 */
	private void loadTask (BatchTask t)
	{
		// Any pending, unapplied change is reported before the panel is overwritten with this
		// task's values.
		warnUnappliedDisposition();
		// Listeners that check syncing skip applying the disposition to tasks while the panel is
		// being filled here.
		syncing = true;
		int od = t.getDisposition();
		String path = t.getOutputFolder();
		// The folder is shown even for dispositions that do not use it, so switching a task to a
		// designated folder later starts from that task's path.
		outputDirPanel.setPathText(path);
		if (od == BatchTask.OUTPUT_NONE)
		{
			outputNoSaveRadio.setSelected(true);
		}
		else if (od == BatchTask.OUTPUT_DESIGNATED)
		{
			outputDesignatedPrefixRadio.setSelected(true);
		}
		else if (od == BatchTask.OUTPUT_DESIGNATED_NO_PREFIX)
		{
			outputDesignatedNoPrefixRadio.setSelected(true);
		}
		else if (od == BatchTask.OUTPUT_SOURCE)
		{
			outputSourceRadio.setSelected(true);
		}
		else if (od == BatchTask.OUTPUT_PROJECT)
		{
			outputProjectRadio.setSelected(true);
		}
		syncing = false;
		// The panel now matches the loaded task, so nothing is pending.
		dispositionPending = false;
	}

	
	/**
	 * Stores the output radio, output folder, project radio, project folder and the chooser's last
	 * folder in the GUI preferences, where showDialog reads them back.
	 */
	void saveSettings()
	{
		GuiProperties p = mainFrame.getGUIProperties();
		// Stays "unknown" only if no output radio is selected; showDialog then matches none and
		// leaves the radios unchanged.
		String v = "unknown";
		if (outputNoSaveRadio.isSelected())
		{
			v = PreferenceDefaults.doNotSaveValue;
		}
		else if (outputSourceRadio.isSelected())
		{
			v = PreferenceDefaults.inSourceFolderValue;
		}
		else if (outputProjectRadio.isSelected())
		{
			v = PreferenceDefaults.inProjectFolderValue;
		}
		else if (outputDesignatedPrefixRadio.isSelected())
		{
			v = PreferenceDefaults.inDesignatedFolderValue;
		}
		else if (outputDesignatedNoPrefixRadio.isSelected())
		{
			v = PreferenceDefaults.inDesignatedFolderNoPrefixValue;
		}
		p.setProperty (PreferenceDefaults.batchOutputImageDispositionKey, v);
		p.setProperty (PreferenceDefaults.batchOutputImageDesignatedFolderKey, outputDirPanel.getPath());

		v = "unknown";
		if (saveTempRadio.isSelected())
		{
			v = PreferenceDefaults.doNotSaveProjectValue;
		}
		else if (saveSourceRadio.isSelected())
		{
			v = PreferenceDefaults.inSourceFolderProjectValue;
		}
		else if (saveDesignatedRadio.isSelected())
		{
			v = PreferenceDefaults.inDesignatedFolderProjectValue;
		}
		p.setProperty (PreferenceDefaults.newProjectDispositionKey, v);
		p.setProperty (PreferenceDefaults.newProjectDesignatedFolderKey, projectDirPanel.getPath());
		
		// Relies on the folder chooser already existing; showDialog and updateButtons both create
		// it before the dialog can be closed.
		p.setProperty (PreferenceDefaults.addSourceFoldersLastParentKey, folderChooser.getCurrentDirectory().getPath());
	}
	
	
	// The targets list model contains a special placeholder string only when
	// it would otherwise be empty.
	
	void ensurePlaceholder()
	{
		// The placeholder is detected by identity, which works because only the one static string
		// is ever added; new entries are appended after it, so it is always at index 0. Example:
		// [placeholder] plus a path gives [placeholder, path], and the first test removes the
		// placeholder.
		if (targetsModel.isEmpty() == false && targetsModel.elementAt (0) == placeholderText)
		{
			targetsModel.removeElementAt(0);
		}
		// Runs after the removal so a list that had only the placeholder gets it back, and an
		// emptied list shows it again.
		if (targetsModel.isEmpty())
		{
			targetsModel.addElement (placeholderText);
		}
	}

	void initTargetsPanel() // Panel for projects / folders of images
	{
		projectsPanel = new JPanel();
		projectsPanel.setName("Batch Dialog Projects And Image Folders Outer Panel");
		projectsPanel.setBorder(BorderFactory.createTitledBorder("Projects & Image Folders"));
		projectsPanel.setLayout(new BoxLayout(projectsPanel, BoxLayout.PAGE_AXIS));

		targetsModel = new DefaultListModel();
		targetsList = new JList(targetsModel);
		targetsList.setName("Batch Dialog Targets List");
		targetsList.addListSelectionListener
		(	new ListSelectionListener()
			{
				public void valueChanged (ListSelectionEvent lse) {updateButtons(); }
			}
		);
		
		targetsScroll = new JScrollPane(targetsList);
		targetsScroll.setName("Batch Dialog Targets Scroll Pane");
		targetsScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		// Each of the list, its scroll pane and the outer panel gets its own handler so drops
		// anywhere over the target area are accepted, and the list's paste action uses the same
		// import code.
		targetsList.setTransferHandler (createTransferHandler());
		targetsScroll.setTransferHandler (createTransferHandler());
		projectsPanel.setTransferHandler (createTransferHandler());
		
		ensurePlaceholder();
		
		targetsButtonPanel = new JPanel();
		targetsButtonPanel.setName("Batch Dialog Targets Button Panel");

		addCurrentProjectButton = new JButton("Add Current Project");
		addCurrentProjectButton.setName("Batch Dialog Add Current Project Button");
		addCurrentProjectButton.setToolTipText("Adds the current project to the list of projects "
					+ "& folders to be processed.");
		addCurrentProjectButton.addActionListener
		(	new ActionListener()
			{
				public void actionPerformed (ActionEvent e) {addCurrentProject(); }
			}
		);
		targetsButtonPanel.add(addCurrentProjectButton);
		
		addFoldersButton = new JButton("Add Projects or Folders");
		addFoldersButton.setName("Batch Dialog Targets Add Button");
		addFoldersButton.setToolTipText("Opens a filechooser to add multiple projects or folders to be processed.");
		addFoldersButton.addActionListener
		(	new ActionListener()
			{
				public void actionPerformed (ActionEvent e) {addFoldersFromChooser(); }
			}
		);
		
		pasteButton = new JButton("Paste");
		pasteButton.setName("Batch Dialog Targets Paste Button");
		pasteButton.setToolTipText("Paste projects or folders from clipboard.  (Use a separate Windows Explorer "
					+ "or Mac Finder window to select and copy folders.)");
		pasteButton.addActionListener
		(	new ActionListener()
			{
				public void actionPerformed (ActionEvent ev)
				{
					// Paste goes through the list's own "paste" action with a synthetic Ctrl+V key
					// event, so button paste runs the same transfer handler as a keyboard paste or
					// a drop.
					Action a = targetsList.getActionMap().get("paste");
					System.out.println ("paste action = " + a);
					if (a != null)
					{
						SwingUtilities.notifyAction
						(	a, null, new KeyEvent (targetsList, KeyEvent.KEY_PRESSED, ev.getWhen(),
									KeyEvent.VK_CONTROL, KeyEvent.VK_V, 'v'),
							targetsList, 0
						);
					}
				}
			}
		);
		targetsButtonPanel.add(pasteButton);

		deleteTargetButton = new JButton("Delete");
		deleteTargetButton.setName("Batch Dialog Targets Delete Button");
		deleteTargetButton.setToolTipText("Removes the currently selected projects or folders "
					+ "from the list to be processed.");
		deleteTargetButton.addActionListener
		(	new ActionListener()
			{
				public void actionPerformed (ActionEvent e) {deleteTargets(); }
			}
		);
		
		targetsButtonPanel.add(addFoldersButton);
		targetsButtonPanel.add(deleteTargetButton);
		targetsButtonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		projectOptionsPanel = new JPanel();
		projectOptionsPanel.setName("Batch Dialog Options Panel");
		projectOptionsPanel.setLayout(new BoxLayout(projectOptionsPanel, BoxLayout.PAGE_AXIS));
		projectOptionsPanel.setBorder(BorderFactory.createTitledBorder("Options to save new projects"));
		
		saveTempRadio = new JRadioButton ("New projects are temporary (do not save)");
		saveTempRadio.setName("Batch Dialog Projects Do Not Save Button");
		saveTempRadio.setToolTipText("New projects created from folders of images will not be saved.");
		projectOptionsPanel.add(saveTempRadio);

		saveSourceRadio = new JRadioButton ("Save new projects in source folders");
		saveSourceRadio.setName("Batch Dialog Projects Save In Source Button");
		saveSourceRadio.setToolTipText("Each new project created from a folder of images will be saved in that same folder.");
		projectOptionsPanel.add(saveSourceRadio);

		saveDesignatedRadio = new JRadioButton ("Save new projects in designated folder");
		saveDesignatedRadio.setName("Batch Dialog Projects Save In Designated Button");
		saveDesignatedRadio.setToolTipText("All new projects created from folders of images will be saved in one folder.");
		projectOptionsPanel.add(saveDesignatedRadio);
		
		projectDirPanel = new DirectoryChooserPanel(mainFrame);
		projectDirPanel.setName ("Batch Dialog Projects Directory Panel");
		projectDirPanel.setChooserTitle ("Select folder to contain new projects created by batch job");
		projectOptionsPanel.add (projectDirPanel);
		
		// Grouping the three radios makes them exclusive; the listener only updates the folder
		// panel's enabled state when the user, not syncing code, changes them.
		JRadioButton[] buttons = {saveTempRadio, saveSourceRadio, saveDesignatedRadio};
		projectOptionsGroup = new ButtonGroup();
		for (JRadioButton b : buttons)
		{
			projectOptionsGroup.add(b);
			b.addActionListener
			(	new ActionListener()
				{
					public void actionPerformed (ActionEvent e)
					{
						if (syncing == false)
						{
							updateProjectFolderOptions();
						}
					}
				}
			);
		}
		// Setting the default and updating the folder panel here gives a consistent state before
		// showDialog loads the saved preference.
		saveTempRadio.setSelected(true);
		updateProjectFolderOptions();
		projectOptionsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

		projectsPanel.add(projectOptionsPanel);
		projectsPanel.add(targetsScroll);
		projectsPanel.add(targetsButtonPanel);
	}
	
	void initTasksPanel()
	{
		tasksPanel = new JPanel();
		tasksPanel.setName("Batch Dialog Tasks Outer Panel");
		tasksPanel.setBorder(BorderFactory.createTitledBorder("Stacking Tasks"));
		tasksPanel.setLayout(new BoxLayout(tasksPanel, BoxLayout.PAGE_AXIS));
		
		tasksModel = new DefaultListModel();
		tasksList = new JList(tasksModel);
		tasksList.setName ("Batch Dialog Tasks List");
		tasksList.addListSelectionListener
		(	new ListSelectionListener()
			{
				public void valueChanged (ListSelectionEvent lse) {onTaskSelected(lse); }
			}
		);
		
		tasksScroll = new JScrollPane(tasksList);
		tasksScroll.setName("Batch Dialog Tasks Scroll Pane");
		tasksScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		tasksButtonPanel = new JPanel();
		tasksButtonPanel.setName("Batch Dialog Tasks Button Panel");

		changeOptionsButton = new JButton("Change Options");
		changeOptionsButton.setName("Batch Dialog Tasks Options Button");
		changeOptionsButton.setToolTipText("Changes options (Options > Preferences) "
							+ "for new and currently selected tasks.");
		changeOptionsButton.addActionListener
		(	new ActionListener()
			{
				public void actionPerformed (ActionEvent e) {changeTaskOptions(); }
			}
		);
		
		addTaskButton = new JButton("Add");
		addTaskButton.setName("Batch Dialog Tasks Add Button");
		addTaskButton.setToolTipText("Adds a task to be done for all of the associated "
					+ "projects & folders.");
		addTaskButton.addActionListener
		(	new ActionListener()
			{
				public void actionPerformed (ActionEvent e) {addTask(); }
			}
		);
		
		deleteTaskButton = new JButton("Delete");
		deleteTaskButton.setName("Batch Dialog Tasks Delete Button");
		deleteTaskButton.setToolTipText("Removes the currently selected tasks from this batch.");
		deleteTaskButton.addActionListener
		(	new ActionListener()
			{
				public void actionPerformed (ActionEvent e) {deleteTasks(); }
			}
		);
		
		moveUpButton = new JButton("Up");
		moveUpButton.setName("Batch Dialog Tasks Move Up Button");
		moveUpButton.setToolTipText("Moves the currently selected task one position up in the list.");
		moveUpButton.addActionListener
		(	new ActionListener()
			{
				public void actionPerformed (ActionEvent e) {moveTaskUp(); }
			}
		);
		
		moveDownButton = new JButton("Down");
		moveDownButton.setName("Batch Dialog Tasks Move Down Button");
		moveDownButton.setToolTipText("Moves the currently selected task one position down in the list.");
		moveDownButton.addActionListener
		(	new ActionListener()
			{
				public void actionPerformed (ActionEvent e) {moveTaskDown(); }
			}
		);
		
		detailsButton = new JButton("Details");
		detailsButton.setName("Batch Dialog Tasks Details Button");
		detailsButton.setToolTipText("Opens a dialog to show details for the first currently selected task.");
		detailsButton.addActionListener
		(	new ActionListener()
			{
				public void actionPerformed (ActionEvent e) {showTaskDetails(); }
			}
		);
		
		tasksButtonPanel.add(changeOptionsButton);
		tasksButtonPanel.add(addTaskButton);
		tasksButtonPanel.add(deleteTaskButton);
		tasksButtonPanel.add(detailsButton);
		tasksButtonPanel.add(moveUpButton);
		tasksButtonPanel.add(moveDownButton);
		tasksButtonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		outputPanel = new JPanel();
		outputPanel.setName("Batch Dialog Output Image Options Panel");
		outputPanel.setLayout(new BoxLayout(outputPanel, BoxLayout.PAGE_AXIS));
		outputPanel.setBorder(BorderFactory.createTitledBorder("Options to save output images"));
		
		outputNoSaveRadio = new JRadioButton ("Do not save output images separately (keep only in projects)");
		outputNoSaveRadio.setName("Batch Dialog Output Images Do Not Save Button");
		outputNoSaveRadio.setToolTipText("Images will not be automatically saved to TIFF or JPEG files.");
		outputPanel.add(outputNoSaveRadio);

		outputSourceRadio = new JRadioButton ("Save in source folders");
		outputSourceRadio.setName("Batch Dialog Output Images Save In Source Button");
		outputSourceRadio.setToolTipText("Images will be automatically saved to TIFF "
			+ "or JPEG in the same folder as source images.");
		outputPanel.add(outputSourceRadio);

		outputProjectRadio = new JRadioButton ("Save in project folders (as SavedImages/*)");
		outputProjectRadio.setName("Batch Dialog Output Images Save In Project Folder Button");
		outputProjectRadio.setToolTipText("Images will be automatically saved to TIFF or JPEG "
					+ "in a sub-folder of the project.");
		outputPanel.add(outputProjectRadio);

		outputDesignatedPrefixRadio = new JRadioButton ("Save in designated folder (as sourcename_...)");
		outputDesignatedPrefixRadio.setName("Batch Dialog Output Images Save In Designated Button");
		outputDesignatedPrefixRadio.setToolTipText("<html>Images will be automatically saved to TIFF or JPEG "
					+ "in a specified folder, " +
					"<br>with project or source folder name prefixed to the output image name.</html>");
		outputPanel.add(outputDesignatedPrefixRadio);

		outputDesignatedNoPrefixRadio = new JRadioButton ("Save in designated folder (with no prefix)");
		outputDesignatedNoPrefixRadio.setName("Batch Dialog Output Images Save In Designated No Prefix Button");
		outputDesignatedNoPrefixRadio.setToolTipText("<html>Images will be automatically saved to TIFF or JPEG "
					+ "in a specified folder, " +
					"<br>using the name exactly as it appears in the list of output images.</html>");
		outputPanel.add(outputDesignatedNoPrefixRadio);

		outputDirPanel = new DirectoryChooserPanel(mainFrame);
		outputDirPanel.setName("Batch dialog Output Images Directory Panel");
		outputDirPanel.setChooserTitle ("Select folder where output images will be saved by batch job");
		// A changed output folder is applied to every task in the editor at once, unless the
		// change comes from loadTask or showDialog filling the panel.
		outputDirPanel.setListener
		(	new ActionListener()
			{
				public void actionPerformed (ActionEvent e)
				{
					if (syncing == false)
					{
						updateOutputFolderOptions();
						applyDispositionToAll();
					}
				}
			}
		);
		outputPanel.add (outputDirPanel);
		
		JRadioButton[] buttons2 = {outputNoSaveRadio, outputSourceRadio,
					outputDesignatedPrefixRadio, outputProjectRadio, outputDesignatedNoPrefixRadio};
		outputGroup = new ButtonGroup();
		for (JRadioButton b : buttons2)
		{
			outputGroup.add(b);
			b.addActionListener
			(	new ActionListener()
				{
					public void actionPerformed (ActionEvent e)
					{
						// While syncing, the radio change came from code, so only the option
						// states are refreshed and no task is modified.
						if (syncing)
						{
							updateOutputFolderOptions();
						}
						else // user made the change directly
						{
							// A direct user change is written into every task in the current
							// batch, not only the selected ones.
							applyDispositionToAll();
						}
					}
				}
			);
		}
		
		// Starting with "do not save" means a dialog that was never shown still holds a valid
		// output choice.
		outputNoSaveRadio.setSelected(true);
		updateOutputFolderOptions();
		outputPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		tasksPanel.add(outputPanel);
		tasksPanel.add(tasksScroll);
		tasksPanel.add(tasksButtonPanel);
	}
	
	/**
	 * Writes the current output settings into each selected task, stopping at the first failure.
	 */
	private void applyDispositionToSelected()
	{
		int[] selected = tasksList.getSelectedIndices();
		for (int ii = 0; ii < selected.length; ii++)
		{
			BatchTask t = (BatchTask)(tasksModel.elementAt(selected[ii]));
			if (applyOutputDisposition (t) == false)
			{
				// Every task receives the same radio state, so once one fails (designated folder
				// with no path) the rest would fail too and repeat the same message box.
				break;
			}
		}
		updateButtons();
	}

	/**
	 * Same as the selected-task version but over every task in the editor; a blank designated
	 * folder shows one message and stops.
	 */
	private void applyDispositionToAll()
	{
		for (int ii = 0; ii < tasksModel.getSize(); ii++)
		{
			BatchTask t = (BatchTask)(tasksModel.elementAt(ii));
			if (applyOutputDisposition (t) == false)
			{
				break;
			}
		}
		updateButtons();
	}

	private void onTaskSelected (ListSelectionEvent lse)
	{
		int[] selected = tasksList.getSelectedIndices();
		if (selected.length > 0)
		{
			// With several tasks selected only the first is shown in the output panel.
			int x = selected[0];
			BatchTask t = (BatchTask)(tasksModel.elementAt(x));
			loadTask(t);
		}
		updateButtons();
	}

	/**
	 * Kept as one static object so ensurePlaceholder can find it with an identity comparison.
	 */
	static String placeholderText = "<html><i>(Drop or paste image folders or FocusBlend projects here)</i></html>";
	/**
	 * Added to the target list instead of a path when there is no named project, and recognised by
	 * currentProjectListed.
	 */
	public static String currentProjectToken = "%CurrentProject%";
	
	
	void addCurrentProject() // React to the "Add Current Project" button
	{
		Project stacker = mainFrame.getStacker();
		// With no project, or one that is not yet named, the token is stored instead of a
		// directory path.
		if (stacker == null || stacker.isNamed() == false)
		{
			targetsModel.addElement(currentProjectToken);
			ensurePlaceholder();
			return;
		}
		File dir = stacker.getProjectDir();
		String path = dir.getPath();
		targetsModel.addElement (path);
		ensurePlaceholder();
	}
	
	void changeTaskOptions() // React to the "Change Options" button
	{
		int[] selected = tasksList.getSelectedIndices();
		// With no task selected the preferences dialog edits the global settings, which new tasks
		// copy when they are created.
		if (selected.length == 0) // creating a new task
		{
			mainFrame.runApTask();
		}
		else if (selected.length > 0) // changing all selected tasks
		{
			GuiProperties p = mainFrame.getGUIProperties();
			// The global properties are saved, replaced with the first selected task's properties
			// so the dialog shows them, then restored afterwards so editing tasks leaves the
			// global settings unchanged.
			GuiProperties save = p.clone();
			p.clear();
			BatchTask t = (BatchTask)(tasksModel.elementAt(selected[0]));
			p.putAll(t.getProperties());
			// Only when the dialog is confirmed are the edited properties applied, to every
			// selected task, not just the first.
			if (mainFrame.runApTask())
			{
				for (int ii = 0; ii < selected.length; ii++)
				{
					t = (BatchTask)(tasksModel.elementAt(selected[ii]));
					t.setPreferences(p);
				}
			}
			p.clear();
			p.putAll(save);
		}
	}
	
	void showTaskDetails() // React to the "Details" button
	{
		// The details dialog is created on first use and reused afterwards.
		if (taskDetailsDialog == null) taskDetailsDialog = new TaskDetailsDialog(mainFrame);
		int selected = tasksList.getSelectedIndex();
		if (selected >= 0)
		{
			BatchTask t = (BatchTask)(tasksModel.elementAt(selected));
			// Re-selecting a single index collapses a multiple selection to the first selected
			// task, the one the details dialog shows.
			tasksList.setSelectedIndex (selected);
			taskDetailsDialog.showTask(t);
			taskDetailsDialog.display();
		}
		updateButtons();
	}
	
	void updateOutputFolderOptions()
	{
		boolean enabled = true;
		outputDesignatedPrefixRadio.setEnabled (enabled);
		outputDesignatedNoPrefixRadio.setEnabled (enabled);
		// Moves a designated choice to the project-folder option when the designated radios are
		// disabled, so a disabled option is never left selected.
		if (enabled == false && (outputDesignatedPrefixRadio.isSelected() || outputDesignatedNoPrefixRadio.isSelected()))
		{
			outputDesignatedPrefixRadio.setSelected(false);
			outputDesignatedNoPrefixRadio.setSelected(false);
			outputProjectRadio.setSelected(true);
		}
	}
	
	void updateProjectFolderOptions()
	{
		// The project folder is only needed, and only editable, when projects are saved to a
		// designated folder.
		projectDirPanel.setEnabled (saveDesignatedRadio.isSelected());
	}
	
	void deleteTargets() // React to the "Delete" button
	{
		int[] selected = targetsList.getSelectedIndices();
		// Indices come in ascending order, so removing from the end keeps the earlier indices
		// valid; for [1, 3], removing 3 then 1 removes the right rows, while the other order would
		// remove what had been row 4.
		for (int ii = selected.length - 1; ii >= 0; ii--)
		{
			targetsModel.removeElementAt(selected[ii]);
		}
		// Restores the placeholder when every target was deleted.
		ensurePlaceholder();
		updateButtons();
	}
	
	void deleteTasks() // React to the "Delete" button
	{
		int[] selected = tasksList.getSelectedIndices();
		// Removed from the end for the same reason as in deleteTargets; tasks have no placeholder
		// to restore.
		for (int ii = selected.length - 1; ii >= 0; ii--)
		{
			tasksModel.removeElementAt(selected[ii]);
		}
		updateButtons();
	}
	
	/**
	 * Creates the folder chooser and its traversal filter once; several methods call this before
	 * using either, and it does nothing after the first call.
	 */
	void ensureFolderChooser()
	{
		if (folderChooser == null)
		{
			folderChooser = new FileChooserDialog();
			folderChooser.setName("Batch Dialog Add Folders Chooser");
			ZipAwareFileSystemView.register(folderChooser);
			FileFilter filter = new FileFilter()
			{
				public boolean accept (File f) // Accepts project files and all folders
				{
					// The extension test is done on the lower-cased name, so "STACK" plus the
					// extension in upper case is accepted as well.
					return (f.getName().toLowerCase().endsWith(Project.PROJECT_EXTENSION) || f.isDirectory());
				}
				public String getDescription() {return "FocusBlend projects"; }
			};
			folderChooser.setFileFilter(filter);
			folderChooser.addChoosableFileFilter (filter);
		
			folderFilter = new StackerFileView();
			folderChooser.setFileView (folderFilter);
		}
	}
	
	void addFoldersFromChooser() // React to the "Add Folders" button
	{
		// When the chooser reports multi-selection already on, a hint explains how to add folders
		// instead, unless the user has turned the hint off.
		if (!folderChooser.isAvailable())
		{
			boolean hideBatchAddFoldersButtonPreference = mainFrame.getGUIProperties().getBoolean (PreferenceDefaults.hideBatchAddFoldersButtonKey);
			if (hideBatchAddFoldersButtonPreference == false)
			{
				Object[] options = {"Proceed, and tell me if I do it again",
							"Proceed, and please don't tell me again",
                            "Cancel"};
				int response = JOptionPane.showOptionDialog
				(	self,
					"Hint: \n" +
					"\n" +
					"You have pressed the \"Add Projects or Folders\" button.\n" +
					"\n" +
					"But with your current settings, this won't work very well.\n" +
					"\n" +
					"It is better to not use the \"Add Projects or Folders\" button\n" +
					"when Options > Preferences > \"Use system native File Choosers\" is selected,\n" +
					"as it is now.\n" +
					"\n" +
					"Instead of using the button, do this:\n" +
					"  1. Outside of FocusBlend, open a system native file chooser window\n" +
					"     such as Windows Explorer or Macintosh Finder.\n" +
					"  2. Select folders of images in that external window, then drag-and-drop them into the\n" +
					"     panel that appears above the \"Add Projects or Folders\" button (in FocusBlend's\n" +
					"     Batch Queue window).\n" +
					"\n" +
					"This is because FocusBlend cannot open a system native file chooser that allows folders\n" +
					"to be selected and returned directly to FocusBlend.\n" +
					"\n" +
					"If you do want to continue using the \"Add Projects or Folders\" button with system native file chooser,\n" +
					"then you must proceed as follows:\n" +
					"   1. Select a single folder in the file chooser window.\n" +
					"   2. Copy that folder to clipboard.\n" +
					"   3. Close the file chooser window.\n" +
					"   4. Press the Paste button in the Batch Queue window.\n" +
					"\n",
					"Hint: Batch Add Folders Button",
					JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.PLAIN_MESSAGE,
					null,
					options,
					options[1]
				);
				// Option 1 stores the preference to hide the hint and proceeds; option 0 proceeds;
				// Cancel (2) or closing the box (-1) returns without opening the chooser.
				if (response == 1)
				{
					mainFrame.getGUIProperties().setBoolean (PreferenceDefaults.hideBatchAddFoldersButtonKey, true);
				}
				else
				if (response != 0)
				{
					return;
				}
			}
		}
		folderChooser.setMultiSelectionEnabled(true);
		folderChooser.setFileSelectionMode(FileChooserDialog.DIRECTORIES_ONLY);
		folderChooser.setDialogTitle("Add Source Folders");
		folderChooser.setApproveButtonText ("Add");
		// The chooser's size is restored before showing it and saved after it closes, under a key
		// of its own.
		mainFrame.restoreChooserSize (folderChooser, PreferenceDefaults.addBatchFoldersFileChooserSizeKey);
		int stat = folderChooser.showOpenDialog(mainFrame);
		mainFrame.saveChooserSize (folderChooser, PreferenceDefaults.addBatchFoldersFileChooserSizeKey);
		if (stat != FileChooserDialog.APPROVE_OPTION)
		{
			return;
		}
		File[] folders = folderChooser.getSelectedFiles();
		for (File f : folders)
		{
			try
			{
				// Canonical paths merge different spellings of one folder into the same string; a
				// folder whose canonical path fails is skipped, and the rest are still added.
				String path = f.getCanonicalPath();
				targetsModel.addElement (path);
				ensurePlaceholder();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		updateButtons();
	}
	
	private TransferHandler createTransferHandler() // When user pastes or drags and drops
	{
		return new TransferHandler()
		{
			private static final String URI_LIST_TYPE = "text/uri-list;class=java.lang.String";

			// Splits the list on CR and LF, skips lines starting with '#', and turns each
			// remaining line into a File; lines that are not valid URIs, or that a File cannot be
			// made from, are printed and skipped.
			private List <File> parseUriList (String uriList)
			{
				// Initial capacity 1 fits the common case of one dropped folder; the list grows as
				// needed.
				List <File> out = new ArrayList <File> (1);
				StringTokenizer tz = new StringTokenizer (uriList, "\r\n");
				while (tz.hasMoreTokens())
				{
					String uri = tz.nextToken();
					if (uri.startsWith("#")) continue;
					try
					{
						URI u = new URI (uri);
						out.add(new File(u));
					}
					catch (URISyntaxException e)
					{
						e.printStackTrace();
					}
					catch (IllegalArgumentException e)
					{
						System.err.println("URI = " + uri);
						e.printStackTrace();
					}
				}
				return out;
			}

			@Override
			public boolean canImport (JComponent component, DataFlavor[] dataFlavors)
			{
				boolean able = false;
				
				DataFlavor f2 = null;
				try
				{
					// If the flavor cannot be built, f2 stays null and only the file-list flavor
					// is matched below.
					f2 = new DataFlavor (URI_LIST_TYPE);
				}
				catch (ClassNotFoundException e)
				{
					e.printStackTrace();
				}
				
				// Accepts any transfer that offers either a Java file list or a URI list string.
				for (DataFlavor f : dataFlavors)
				{
					if (f.equals(DataFlavor.javaFileListFlavor) || f.equals(f2))
					{
						able = true;
					}
				}
				return able;
			}
			
			@Override
			public boolean importData (JComponent component, Transferable transferable)
			{
				ActionMap a1 = targetsList.getActionMap();
				System.out.println ("paste action = " + a1.get("paste"));
				try
				{
					DataFlavor f2 = new DataFlavor (URI_LIST_TYPE);
					List<File> files;
					// The Java file-list flavor is preferred; the URI list string is the fallback
					// for transfers that offer only text/uri-list.
					if (transferable.isDataFlavorSupported (DataFlavor.javaFileListFlavor))
					{
						files = (List<File>)transferable.getTransferData(DataFlavor.javaFileListFlavor);
					}
					else if (transferable.isDataFlavorSupported (f2))
					{
						String s = (String)transferable.getTransferData(f2);
						files = parseUriList(s);
					}
					else
					{
						files = null; // Unsupported type
					}
					if (files == null)
					{
						JOptionPane.showMessageDialog
						(	self, "The clipboard does not contain files or folders.",
							"Invalid clipboard contents", JOptionPane.WARNING_MESSAGE
						);
					}
					else
					{
						boolean warnedAboutNonFolder = false;
						// Sorts by absolute path with the version-aware comparison, so folders
						// whose names end in numbers are added in numeric order, e.g. "stack2"
						// before "stack10".
						Collections.sort
						(	files,
							new Comparator()
							{
								public int compareFiles (File f1, File f2)
								{
									return TextUtils.compareVersions (f1.getAbsolutePath(), f2.getAbsolutePath());
								}
								public int compare (Object o1, Object o2)
								{
									return compareFiles((File)o1, (File)o2);
								}
							}
						);
						Iterator iter = files.iterator();
						while (iter.hasNext())
						{
							File f = (File)(iter.next());
							// Plain files are skipped, with a warning naming only the first
							// skipped file so a large drop produces one message.
							if (f.isDirectory() == false)
							{
								if (warnedAboutNonFolder == false)
								{
									JOptionPane.showMessageDialog
									(	self, "Batch operations require that each stack be contained "
												+ "in its own separate folder.\n" +
												"\n" +
												"Individual image files such as " +
												f.getName() + "\n" +
												"\n" +
												"are being ignored in the current operation.",
										"Invalid clipboard contents", JOptionPane.WARNING_MESSAGE
									);
									warnedAboutNonFolder = true;
								}
							}
							else
							{
								targetsModel.addElement(f.getCanonicalPath());
							}
						}
						// Removes the placeholder once real folders have been added.
						ensurePlaceholder();
					}
					// Returns true whenever the data was read, even when it held no files and only
					// the warning was shown; false only after an exception.
					return true;
				}
				catch (UnsupportedFlavorException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				catch (ClassNotFoundException e)
				{
					e.printStackTrace();
				}
				return false;
			}
		};
	}
	
	/**
	 * Reports whether any target names the current project, either by its directory path or by the
	 * current-project token; false when no project is open.
	 */
	boolean currentProjectListed()
	{
		boolean result = false;
		Project stacker = mainFrame.getStacker();
		if (stacker != null)
		{
			String currentPath = stacker.getProjectDir().getPath();
			for (int ii = 0; ii < targetsModel.getSize(); ii++)
			{
				String targetPath = (String)(targetsModel.getElementAt(ii));
				if (currentPath.equals (targetPath) || targetPath.equals(currentProjectToken))
				{
					result = true;
				}
			}
		}
		return result;
	}
	
	void moveTaskUp() // React to the "Up" button
	{
		int selected[] = tasksList.getSelectedIndices();
		// The guard requires the first selected task not to be at the top, so every selected task
		// has a row above it to move into.
		if (selected != null && selected[0] > 0)
		{
			// Processing in ascending order moves each task into the slot just freed by the one
			// before it, which keeps a block together; selecting rows 1 and 2 moves them to 0 and
			// 1.
			for (int ii = 0; ii < selected.length; ii++)
			{
				int x = selected[ii];
				selected[ii]--;
				Object o = tasksModel.getElementAt(x);
				tasksModel.removeElementAt(x);
				tasksModel.insertElementAt (o, x - 1);
			}
			// The selection indices were decremented as the tasks moved, so the same tasks stay
			// selected.
			tasksList.setSelectedIndices (selected);
		}
		updateButtons();
	}
	
	void moveTaskDown()
	{
		int selected[] = tasksList.getSelectedIndices();
		// The guard requires the last selected task not to be at the bottom.
		if (selected != null && selected[selected.length - 1] < tasksModel.getSize() - 1)
		{
			// Processing from the last index down avoids moving a task into a slot another
			// selected task still occupies; with four tasks and rows 1 and 2 selected, row 2 goes
			// to 3 first, then row 1 goes to 2.
			for (int ii = selected.length - 1; ii >= 0; ii--)
			{
				int x = selected[ii];
				selected[ii]++;
				Object o = tasksModel.getElementAt(x);
				tasksModel.removeElementAt (x);
				tasksModel.insertElementAt (o, x + 1);
			}
			tasksList.setSelectedIndices(selected);
		}
		updateButtons();
	}

	void addTask() // React to the "Add Task" button
	{
		// The task chooser is created once and reused for later additions.
		if (taskChooser == null)
		{
			taskChooser = new TaskSelectorDialog (mainFrame, this);
		}
		Vector<Integer> projectIndices = null;
		// The main frame's current file and output selections are captured only when the current
		// project is a target, since those indices refer to that project's lists.
		boolean cpl = currentProjectListed();
		if (cpl)
		{
			projectIndices = new Vector();
			int[] indices = mainFrame.getFileList().getSelectedIndices();
			for (int ii = 0; ii < indices.length; ii++)
			{
				projectIndices.add (indices[ii]);
			}
		}
		Vector<Integer> outputIndices = null;
		if (cpl)
		{
			outputIndices = new Vector<Integer>();
			int[] indices = mainFrame.getOutputList().getSelectedIndices();
			for (int ii = 0; ii < indices.length; ii++)
			{
				outputIndices.add(indices[ii]);
			}
		}
		taskChooser.open (cpl);
		// A separate task is built for each chosen type from the current global properties; types
		// 4 and 5 take the captured file indices and type 6 the captured output indices, null when
		// the current project is not listed.
		if (taskChooser.isConfirmed())
		{
			if (taskChooser.isPmaxAllSelected()) addTaskIfValid (new BatchTask (mainFrame.getGUIProperties(), null, null, BatchTask.STACK_ALL_PMAX));
			if (taskChooser.isDmapAllSelected()) addTaskIfValid (new BatchTask (mainFrame.getGUIProperties(), null, null, BatchTask.STACK_ALL_DMAP));
			if (taskChooser.isAlignAllSelected()) addTaskIfValid (new BatchTask (mainFrame.getGUIProperties(), null, null, BatchTask.ALIGN_ALL));
			if (taskChooser.isPmaxSelectedSelected()) addTaskIfValid (new BatchTask (mainFrame.getGUIProperties(), projectIndices, null, BatchTask.STACK_SELECTED_PMAX));
			if (taskChooser.isDmapSelectedSelected()) addTaskIfValid (new BatchTask (mainFrame.getGUIProperties(), projectIndices, null, BatchTask.STACK_SELECTED_DMAP));
			if (taskChooser.isStereoPairsSelected()) addTaskIfValid (new BatchTask (mainFrame.getGUIProperties(), null, outputIndices, BatchTask.MAKE_STEREO_PAIRS));
			if (taskChooser.isDemoSelected()) addTaskIfValid (new BatchTask (mainFrame.getGUIProperties(), null, null, BatchTask.MARK_DEMO));
		}
		updateButtons();
	}
	
	/**
	 * Adds the task only if the current output settings can be applied to it, so a designated
	 * folder with no path adds nothing.
	 */
	private void addTaskIfValid (BatchTask t)
	{
		if (applyOutputDisposition (t))
		{
			tasksModel.addElement (t);
		}
	}
	
	public void showDialog()
	{
		if (firstShow)
		{
			// Centres the dialog over the main frame, clamped so it never starts off the top or
			// left edge; a frame at x 100 and 800 wide has its centre at 500, so a 600-wide dialog
			// goes to x 200.
			Rectangle r1 = this.getBounds();
			Rectangle r = mainFrame.getBounds();
			int xc = (int)(r.getCenterX());
			int yc = (int)(r.getCenterY());
			xc -= (r1.getWidth() / 2.0);
			yc -= (r1.getHeight() / 2.0);
			if (xc < 0) xc = 0;
			if (yc < 0) yc = 0;
			this.setLocation (new Point(xc, yc));
			firstShow = false;
		}
		GuiProperties p = mainFrame.getGUIProperties();
		// Syncing is on while the saved preferences are loaded, so listeners that check it do not
		// apply the disposition to any tasks.
		syncing = true;
		String v = p.getProperty (PreferenceDefaults.batchOutputImageDispositionKey);
		// A value that matches none of the known settings leaves the output radios unchanged.
		if (v.equals (PreferenceDefaults.doNotSaveValue))
		{
			outputNoSaveRadio.setSelected(true);
		}
		else if (v.equals (PreferenceDefaults.inSourceFolderValue))
		{
			outputSourceRadio.setSelected(true);
		}
		else if (v.equals (PreferenceDefaults.inProjectFolderValue))
		{
			outputProjectRadio.setSelected(true);
		}
		else if (v.equals (PreferenceDefaults.inDesignatedFolderValue))
		{
			outputDesignatedPrefixRadio.setSelected(true);
		}
		else if (v.equals (PreferenceDefaults.inDesignatedFolderNoPrefixValue))
		{
			outputDesignatedNoPrefixRadio.setSelected(true);
		}
		outputDirPanel.setPathText(p.getProperty (PreferenceDefaults.batchOutputImageDesignatedFolderKey));
		updateOutputFolderOptions();
		v = p.getProperty (PreferenceDefaults.newProjectDispositionKey);
		if (v.equals (PreferenceDefaults.doNotSaveProjectValue))
		{
			saveTempRadio.setSelected(true);
		}
		else if (v.equals (PreferenceDefaults.inSourceFolderProjectValue))
		{
			saveSourceRadio.setSelected(true);
		}
		else if (v.equals (PreferenceDefaults.inDesignatedFolderProjectValue))
		{
			saveDesignatedRadio.setSelected(true);
		}
		projectDirPanel.setPathText(p.getProperty (PreferenceDefaults.newProjectDesignatedFolderKey));
		updateProjectFolderOptions();
		// The chooser has to exist before its starting folder can be set from the saved
		// preference.
		ensureFolderChooser();
		String lastFolder = p.getProperty (PreferenceDefaults.addSourceFoldersLastParentKey);
		folderChooser.setCurrentDirectory (mainFrame.getFileSystemView().createFileObject(lastFolder));
		syncing = false;
		updateButtons();
		// Because the dialog is modal, this call blocks until the dialog is hidden.
		setVisible (true);
	}
	
	// Returns true if we have a valid disposition
	
	private boolean applyOutputDisposition (BatchTask t)
	{
		// Maps the selected output radio to a task disposition; with no radio selected od stays 0.
		boolean ok = true;
		int od = 0;
		if (outputNoSaveRadio.isSelected())
		{
			od = BatchTask.OUTPUT_NONE;
		}
		else if (outputDesignatedPrefixRadio.isSelected() || outputDesignatedNoPrefixRadio.isSelected())
		{
			od = BatchTask.OUTPUT_DESIGNATED;
			// Both designated radios share the path check, and the no-prefix radio only changes
			// the disposition value.
			if (outputDesignatedNoPrefixRadio.isSelected())
			{
				od = BatchTask.OUTPUT_DESIGNATED_NO_PREFIX;
			}
			String path = outputDirPanel.getPath();
			// A null, empty or whitespace-only folder fails the check, shows a message, and leaves
			// the task unchanged.
			if (path == null || path.trim().equals(""))
			{
				JOptionPane.showMessageDialog
				(	mainFrame.getDialogParent(), "You must specify a directory to save output images in.",
					"Directory not specified", JOptionPane.INFORMATION_MESSAGE
				);
				ok = false;
			}
			else
			{
				// The directory is written only for designated dispositions; for other choices the
				// task keeps whatever directory it already had.
				t.setOutputFolder (outputDirPanel.getPath());
			}
		}
		else if (outputSourceRadio.isSelected())
		{
			od = BatchTask.OUTPUT_SOURCE;
		}
		else if (outputProjectRadio.isSelected())
		{
			od = BatchTask.OUTPUT_PROJECT;
		}
		// The disposition is written only on success, and a successful apply also clears the
		// pending flag.
		if (ok)
		{
			t.setDispositionCode (od);
			dispositionPending = false;
		}
		return ok;
	}
	
	void warnUnappliedDisposition() // Warns if the output disposition was changed without being applied to a task
	{
		if (dispositionPending)
		{
			JOptionPane.showMessageDialog
			(	mainFrame.getDialogParent(), "<html>Warning: changes to disposition of output images were discarded <br>" +
						"because they were never applied.</html>",
				"Disposition of output images, changes were not applied", JOptionPane.WARNING_MESSAGE
			);
		}
		// The flag is cleared whether or not a warning was shown, so the next check starts clean.
		dispositionPending = false;
	}
	
	/**
	 * Builds a new Batch from the edit lists in order; the task objects themselves are added,
	 * not copies; the token string is copied as it stands and the placeholder is left out.
	 */
	Batch buildBatch()
	{
		Batch b = new Batch();
		
		Vector<String> targetVector = b.getSources();
		for (int ii = 0; ii < targetsModel.getSize(); ii++)
		{
			String s = (String)(targetsModel.getElementAt(ii));
			if (s != placeholderText)
			{
				targetVector.add(s);
			}
		}
		
		Vector<BatchTask> taskVector = b.getTasks();
		for (int ii = 0; ii < tasksModel.getSize(); ii++)
		{
			BatchTask t = (BatchTask)(tasksModel.getElementAt(ii));
			taskVector.add(t);
		}
		
		// Stays 0 if no project radio is selected; the project folder is stored only when the
		// designated radio is chosen.
		int x = 0;
		if (saveTempRadio.isSelected())
		{
			x = Batch.PROJECT_NOT_SAVED;
		}
		if (saveDesignatedRadio.isSelected())
		{
			x = Batch.PROJECT_IN_DESIGNATED;
			b.setProjectsFolder(projectDirPanel.getPath());
		}
		if (saveSourceRadio.isSelected())
		{
			x = Batch.PROJECT_IN_SOURCE;
		}
		b.setProjectDispositionCode(x);
		
		return b;
	}
	
	
	// *******************************************************************
	//                         Externally Callable
	// *******************************************************************
	
	public BatchList getBatchList() {return queue; }
	
	/**
	 * Replaces the queue and rebuilds every description string so the display list again matches
	 * the queue index for index.
	 */
	public void setBatchList (BatchList q)
	{
		queue = q;
		batchModel.clear();
		for (int ii = 0; ii < q.size(); ii++)
		{
			Batch b = q.get(ii);
			batchModel.addElement (describeBatch(b));
		}
	}
	
	public void selectIndices (int batchIndex, int targetIndex, int taskIndex)
	{
		// The batch is selected first because that fires onBatchSelected, which loads its targets
		// and tasks; only then do the target and task indices refer to the right lists.
		batchList.setSelectedIndex(batchIndex);
		batchList.ensureIndexIsVisible(batchIndex);
		targetsList.setSelectedIndex(targetIndex);
		targetsList.ensureIndexIsVisible(targetIndex);
		tasksList.setSelectedIndex(taskIndex);
		tasksList.ensureIndexIsVisible(taskIndex);
	}

	
	// *******************************************************************
	//                         Utility Functions
	// *******************************************************************

	public void updateButtons()
	{
		// Saving needs at least one task and at least one target entry.
		saveBatchButton.setEnabled (tasksModel.getSize() > 0 && targetsModel.getSize() > 0);
		// Run All is also allowed when only the edited batch could be saved, because runAllBatches
		// saves it before running.
		runAllButton.setEnabled (queue.size() > 0 || saveBatchButton.isEnabled());
		runSelectedButton.setEnabled (batchList.getSelectedIndex() >= 0);
		deleteBatchButton.setEnabled (batchList.getSelectedIndex() >= 0);
		closeButton.setEnabled (true);
		abortAction.setEnabled(false);
		
		addCurrentProjectButton.setEnabled (true);
		saveTempRadio.setEnabled (true);
		saveSourceRadio.setEnabled (true);
		saveDesignatedRadio.setEnabled (true);
		projectDirPanel.setEnabled (true);

		saveTempRadio.setEnabled (true);
		saveSourceRadio.setEnabled (true);
		saveDesignatedRadio.setEnabled (true);
		projectDirPanel.setEnabled (true);

		changeOptionsButton.setEnabled (true);
		
		addFoldersButton.setEnabled (true);
		pasteButton.setEnabled (true);
		// The chooser must exist here because its multi-selection state decides which target
		// buttons are shown.
		ensureFolderChooser();
		if (!folderChooser.isAvailable())
		{
			pasteButton.setText ("Paste projects or folders");
			addFoldersButton.setVisible (false);
		}
		else
		{
			pasteButton.setText ("Paste");
			addFoldersButton.setVisible (true);
		}
		deleteTargetButton.setEnabled (targetsList.getSelectedIndex() >= 0);

		addTaskButton.setEnabled (true);
		deleteTaskButton.setEnabled (tasksList.getSelectedIndex() >= 0);
		// Up needs a selection whose first row is not the top; Down needs one whose last row is
		// not the bottom, matching the guards in the move methods.
		moveUpButton.setEnabled (tasksList.getSelectedIndex() >= 0 && tasksList.getMinSelectionIndex() > 0);
		moveDownButton.setEnabled (tasksList.getSelectedIndex() >= 0
					&& tasksList.getMaxSelectionIndex() < tasksModel.getSize() - 1);
		detailsButton.setEnabled (tasksList.getSelectedIndex() >= 0);

		outputNoSaveRadio.setEnabled (true);
		outputSourceRadio.setEnabled (true);
		// The designated-folder radios are usable only once an output folder has been entered.
		outputDesignatedPrefixRadio.setEnabled (outputDirPanel.getPath().trim().equals("") == false);
		outputDesignatedNoPrefixRadio.setEnabled (outputDirPanel.getPath().trim().equals("") == false);
		outputProjectRadio.setEnabled (true);
		outputDirPanel.setEnabled (true);
		
		batchList.setEnabled(true);
		targetsList.setEnabled(true);
		tasksList.setEnabled(true);
		

		updateOutputFolderOptions();
		updateProjectFolderOptions();
		
		// Runs last so that while the engine is busy, its disabled states override everything set
		// above.
		if (mainFrame.isBusyFlag2())
		{
			disableDuringRun();
		}
	}
	
	/**
	 * Locks every editing control and list while a batch runs, leaving Close and the abort action
	 * enabled; updateButtons undoes this once the engine is no longer busy.
	 */
	void disableDuringRun()
	{
		saveBatchButton.setEnabled (false);
		runAllButton.setEnabled (false);
		runSelectedButton.setEnabled (false);
		deleteBatchButton.setEnabled (false);
		abortAction.setEnabled(true);
		
		addFoldersButton.setEnabled (false);
		addCurrentProjectButton.setEnabled (false);
		pasteButton.setEnabled (false);
		deleteTargetButton.setEnabled (false);
		saveTempRadio.setEnabled (false);
		saveSourceRadio.setEnabled (false);
		saveDesignatedRadio.setEnabled (false);
		projectDirPanel.setEnabled (false);

		changeOptionsButton.setEnabled (false);
		addTaskButton.setEnabled (false);
		deleteTaskButton.setEnabled (false);

		outputNoSaveRadio.setEnabled (false);
		outputSourceRadio.setEnabled (false);
		outputDesignatedPrefixRadio.setEnabled (false);
		outputDesignatedNoPrefixRadio.setEnabled (false);
		outputProjectRadio.setEnabled (false);
		outputDirPanel.setEnabled (false);
		
		batchList.setEnabled(false);
		targetsList.setEnabled(false);
		tasksList.setEnabled(false);
	}
	
}
