/*
 * Builds and runs a modal Swing dialog where the user assembles a current batch of target folders
 * or projects and stacking tasks, saves batches into a queue, and starts or aborts runs through
 * the main frame. Three lists hold the state: the queued-batch list follows the BatchQueue entry
 * for entry, while the targets and tasks lists hold the batch being edited. Selecting a queued
 * batch copies it into those two lists, and saving copies them back into a Batch, either at the
 * selected index or at the end. Two radio groups choose how new projects and output images are
 * saved; output choices are written into BatchTask objects as they change, stored in GUI
 * properties on close and read back on every showDialog. updateEnabledState recomputes every
 * control after each change and hands over to disableForAbort while the main frame is processing.
 * showDialog must run before the folder chooser and its file view are used, because it creates
 * them.
 */
package com.quarebex.stacker.gui.batch;

import com.quarebex.util.GuiProperties;
import com.quarebex.stacker.engine.StackProject;
import com.quarebex.stacker.gui.AbortAction;
import com.quarebex.stacker.gui.FileChooserDialog;
import com.quarebex.stacker.gui.FileChooserPanel;
import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.PreferenceKeys;
import com.quarebex.stacker.gui.chooser.StackerFileView;
import com.quarebex.stacker.gui.chooser.ZipAwareFileSystemView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.List;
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
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

/**
 * Modal dialog for editing, queueing and running batches of stacking tasks.
 */
public class BatchDialog extends JDialog
  {
  /**
   * Alias for the dialog itself, used as the message-dialog parent inside anonymous listener and
   * transfer-handler classes, where this names the inner object.
   */
  BatchDialog dialog= this;
  
  MainFrame mainFrame;
  /**
   * deleteBatch, saveBatch and setBatches keep index i here in step with entry i of
   * batchListModel, and the selection handlers rely on that match.
   */
  BatchQueue batches; // All the batches.
  /**
   * Checked and cleared in showDialog, so later shows keep the dialog wherever the user moved it.
   */
  boolean needsPlacement= true; // True until the dialog has been placed on first show.
  
  JPanel outerPanel;
  JTabbedPane tabs;

  
  JPanel allBatchesPanel;
  JPanel targetsPanel;
  JPanel tasksPanel;
  
  JList batchList;
  /**
   * Holds the text from describeBatch, one string per queued batch.
   */
  DefaultListModel batchListModel;
  JScrollPane batchScroll;
  JButton saveBatchButton;
  JButton runAllButton;
  JButton runSelectedButton;
  JButton deleteBatchButton;
  JButton closeButton;
  JButton abortButton;
  AbortAction abortAction;

  
  JList targetsList;
  /**
   * Holds target path strings, the current-project token, or just the drop hint entry when there
   * are no targets.
   */
  DefaultListModel targetsModel;
  JScrollPane targetsScroll;
  
  JPanel targetsButtonPanel;
  JButton addCurrentProjectButton;
  JButton addFoldersButton;
  JButton pasteButton;
  JButton deleteTargetButton;
  JButton spareButton;
  
  // Options for saving new projects
  JPanel optionsPanel;
  JRadioButton keepTemporaryButton, saveInSourceButton, saveInDesignatedButton;
  FileChooserPanel projectDirectoryPanel;
  ButtonGroup projectOptionsGroup;
  ButtonGroup spareGroup;
  
  // Chooser for adding projects or folders.
  FileChooserDialog folderChooser; 
  
  /**
   * Created in ensureFolderChooser. saveBatch reads it, so the chooser must exist before a batch
   * is saved.
   */
  StackerFileView folderFilter; // File view used to check whether folders are traversable.
  
  JList tasksList;
  /**
   * Holds BatchTask objects, and the list shows each one's toString text.
   */
  DefaultListModel tasksModel;
  JScrollPane tasksScroll;

  JPanel tasksButtonPanel;
  JButton changeOptionsButton;
  JButton addTaskButton;
  JButton deleteTasksButton;
  JButton moveUpButton, moveDownButton;
  JButton detailsButton;
  
  // Options for saving output images
  JPanel outputOptionsPanel;
  JRadioButton discardOutputButton, saveInSourceOutputButton, 
               saveInDesignatedOutputButton, saveInDesignatedNoPrefixButton,
               saveInProjectOutputButton;
  JButton spareOutputButton;
  FileChooserPanel outputDirectoryPanel;
  ButtonGroup outputOptionsGroup;
  /**
   * Created on first use by showTaskDetails and reused after that.
   */
  TaskDetailsDialog taskDetails; 
  
  /**
   * Created on first use by addTask and reused after that.
   */
  TaskSelectorDialog taskSelector;
  /**
   * When true, warnUnappliedChanges shows a warning. applyDisposition, loadTask and the warning
   * itself reset it to false.
   */
  boolean outputChangesPending; 
  
/**
 * Creates and initializes the batch queue dialog.
 *@param frameArg The MainFrame, used as the parent and to get GUI properties.
 */
  public BatchDialog( MainFrame frameArg ) 
   { super( frameArg, "Batch Queue", true ); // modal dialog
     // Builds the whole component tree. The option groups get their stored values later, in
     // showDialog, not here.
     this.setName( "Batch Dialog" );
     
     this.mainFrame= frameArg;     
     
     // Store settings when the dialog is closed by the window manager
     addWindowListener( new WindowAdapter()
       { public void windowClosing(WindowEvent e)
           { BatchDialog.this.storeSettings();
           }
       } );
     // The queue starts empty. setBatches can replace it and rebuild the list text.
     this.batches= new BatchQueue( this.mainFrame );
     this.outerPanel= new JPanel();
     this.outerPanel.setName( "Batch Dialog Outer panel" );
     this.outerPanel.setLayout( new BoxLayout( this.outerPanel, BoxLayout.PAGE_AXIS ) );

     // Add (top of dialog) list of batches
     createBatchListPanel();
     this.tabs= new JTabbedPane();
     this.tabs.setName( "Batch Dialog Outer Tabs" );
     // The tasks panel is built first; it also creates outputOptionsPanel, whose packed size is
     // capped after pack below. Both side panels must exist before the layout below adds them.
     this.createTasksPanel();
     this.createTargetsPanel();
     this.tasksPanel.setAlignmentY( Component.TOP_ALIGNMENT ); // So folders & projects stays at top.
     this.targetsPanel.setAlignmentY( Component.TOP_ALIGNMENT ); // Cf above.
     boolean oldHamburgerStuff= false;
     if( oldHamburgerStuff )
      { tabs.add( "Tasks", tasksPanel );
        tabs.add( "Folders & Projects", targetsPanel );
        outerPanel.add( tabs );
      }
     else
      { 
        // Targets sit on the left and tasks on the right, with a 10-pixel gap between them, all
        // under one Current Batch border.
        JPanel currentBatchPanel= new JPanel(); // Contains targets and tasks panes
        currentBatchPanel.setName( "Batch Dialog Current Batch Panel" );
        currentBatchPanel.setBorder( BorderFactory.createTitledBorder( "Current Batch" ) );
        currentBatchPanel.setLayout( new BoxLayout( currentBatchPanel, BoxLayout.LINE_AXIS ) );
        currentBatchPanel.add( targetsPanel );
        currentBatchPanel.add( Box.createRigidArea( new Dimension( 10,0 ) ) ); 
        currentBatchPanel.add( tasksPanel );
        outerPanel.add( currentBatchPanel );
      }
     // Add (bottom of dialog) buttons
     JPanel buttonsPanel= new JPanel();
     buttonsPanel.setName( "Batch Dialog Buttons Panel" ); 
     this.saveBatchButton= new JButton( "Save Batch To Queue" );
     this.saveBatchButton.setName( "Batch Dialog Save Batch Button" ); 
     this.saveBatchButton.setToolTipText( "Moves the \"current batch\" back to the queue." );
     this.saveBatchButton.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent ae ) { saveBatch(); } } );
     buttonsPanel.add( saveBatchButton );
     this.runAllButton= new JButton( "Run All Batches" );
     this.runAllButton.setName( "Batch Dialog Run All Batches Button" ); 
     this.runAllButton.setToolTipText( "Starts the execution of all queued batches." );
     this.runAllButton.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent ae ) { runAllBatches(); } } );
     buttonsPanel.add( runAllButton );
     this.runSelectedButton= new JButton( "Run Selected Batch" );
     this.runSelectedButton.setName( "Batch Dialog Run Selected Batch Button" ); 
     this.runSelectedButton.setToolTipText( "Starts the execution of just the currently selected batch." );
     this.runSelectedButton.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent ae ) { runSelectedBatch(); } } );
     buttonsPanel.add( this.runSelectedButton );
     this.deleteBatchButton= new JButton( "Delete Batch" );
     this.deleteBatchButton.setName( "Batch Dialog Delete Batch Button" ); 
     this.deleteBatchButton.setToolTipText( "Deletes the currently selected batch." );
     this.deleteBatchButton.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent ae ) { deleteBatch(); } } );
     buttonsPanel.add( this.deleteBatchButton );
     this.closeButton= new JButton( "Close Dialog" );
     this.closeButton.setName( "Batch Dialog Close Dialog Button" ); 
     this.closeButton.setToolTipText( "Closes this batch control panel.  It can be opened again using the menus." );
     // Closing with this button stores settings just as the window-closing listener does, then
     // hides the dialog so showDialog can show it again.
     this.closeButton.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent ae ) { storeSettings(); setVisible( false ); } } );
     buttonsPanel.add( this.closeButton );
     // The abort action is enabled only in disableForAbort and disabled again by
     // updateEnabledState.
     this.abortAction= new AbortAction( mainFrame );
     abortButton= new JButton( abortAction );
     abortButton.setName( "Batch Dialog Abort Current Operation Button" );
     buttonsPanel.add( abortButton );
     
     // BoxLayout stacks children in the order they are added. So the queued-batch list comes below
     // the current batch panel, and the buttons go last, at the bottom.
     this.outerPanel.add( this.allBatchesPanel ); // Add batch list above
     this.outerPanel.add( buttonsPanel, BorderLayout.SOUTH ); // Add buttons below
     
     this.getContentPane().add( this.outerPanel );
     // pack computes the preferred sizes. The caps below freeze those sizes, so when the dialog
     // grows, BoxLayout gives the extra room to the scrollable lists instead of stretching the
     // button and option panels.
     pack();
     // The targets button row is capped at the options panel's size, so it keeps the same width as
     // the options above it.
     this.targetsButtonPanel.setMaximumSize( this.optionsPanel.getSize() ); // Prevent growing.
     this.optionsPanel.setMaximumSize( this.optionsPanel.getSize() ); // Prevent growing.
     buttonsPanel.setMaximumSize( buttonsPanel.getSize() );
     this.outputOptionsPanel.setMaximumSize( this.optionsPanel.getSize() );
     
     buttonsPanel.setMaximumSize( buttonsPanel.getSize() );
     
     // The packed size becomes the smallest allowed size, so the dialog cannot be shrunk below its
     // first layout.
     this.setMinimumSize( getSize() );
      
  } // end BatchDialog()
 
/**
 * Runs only the selected queued batch, passing the same index as both start and end. With nothing
 * selected it does nothing.
 */
void runSelectedBatch()
  { int i= this.batchList.getSelectedIndex();
    if (i>=0)
      {disableForAbort(); // Re-enabled when the run finishes
      mainFrame.runBatch( i, i ); }
  }
/**
 * Writes back or appends the current batch first so unsaved edits are included, then runs the
 * whole queue from 0 to size minus 1. For example, three queued batches give runBatch(0, 2).
 */
void runAllBatches()
  { saveBatch();
    disableForAbort(); // Re-enabled when the run finishes
    mainFrame.runBatch( 0, this.batches.size() -1 ); } 

/**
 * Deletes the currently-selected batch.
 * It also clears the display,
 * creating a new empty "current" Batch. 
 */
void deleteBatch()
  { int i= this.batchList.getSelectedIndex();
    if( i>=0 ) // If something's selected ...
      { this.batchListModel.remove( i ); // Remove selected list entry.
        // The list entry and the Batch are removed at the same index, which keeps the two aligned.
        this.batches.remove( i ); // Remove corresp. Batch.
        // The deleted batch may be the one shown in the side panels, so they are emptied.
        clearTargetsAndTasks(); // Clear display
      }
    // With no selection left, the next Save Batch appends instead of overwriting an index.
    batchList.clearSelection(); // We deleted list item, so don't need that any more.
  }

/**
 * Empties both side lists and puts back the drop hint, which an empty targets model must show.
 */
void clearTargetsAndTasks()
  { this.tasksModel.clear();
    this.targetsModel.clear();
    ensureTargetsPlaceholder();
  }
  
/**
 * Saves target list and task list to a new Batch or to the selected one, and updates the batch list.
 * Afterwards the targets and tasks are cleared for the next batch. 
 */
void saveBatch()
  {  warnUnappliedChanges();
     // With no tasks nothing is queued, but the code below still clears the targets and the tasks.
     if( this.tasksModel.getSize() > 0 ) // If there are any tasks ...
       { 
         // See whether any target is a traversable folder
         int foundFolder=0;
         for( int i= 0; i< targetsModel.getSize(); i++ )
           { String path= (String) targetsModel.getElementAt( i );
             
             File file= new File( path );
             if( file.isDirectory() )
               { if( this.folderFilter.isTraversable( file  ) )
                   foundFolder=1; }
           }
         // Only check output settings when there are folders among the targets
         if( foundFolder!=0 )
           {
         
         // Starts as true when new projects are kept. A task that writes output to source or to a
         // designated folder also sets it.
         boolean hasSave= !this.keepTemporaryButton.isSelected();
         // Check that folders can be written; warn if not ..
         for( int i= 0; i< tasksModel.getSize(); i++ )
           { BatchTask task= (BatchTask) tasksModel.elementAt( i ) ;
             if( task.getOutputMode() == BatchTask.OUTPUT_SAVE_IN_SOURCE
                 || task.getOutputMode() == BatchTask.OUTPUT_SAVE_IN_DESIGNATED
                 || task.getOutputMode() == BatchTask.OUTPUT_SAVE_IN_DESIGNATED_NO_PREFIX
                 )
                 hasSave= true;
             if( task.getOutputMode() == BatchTask.OUTPUT_SAVE_IN_DESIGNATED ) 
               { String path= task.getOutputFolder();
                 File file= new File( path );
                 // A missing or read-only designated folder gives one warning per task but does
                 // not stop the save.
                 if( !file.exists() || !file.canWrite() )
                 JOptionPane.showMessageDialog( mainFrame.getActiveWindow(), "<html>"
                     +"The following designated output folder does not exist or cannot be written:"
                       +"<br>"+path
                       +"</html>",
                     "Output folder not writable",
                     JOptionPane.WARNING_MESSAGE ); }
           }
         // Warns when nothing would be kept, for example temporary projects with every task set to
         // discard. The batch is still queued.
         if( !hasSave )
           JOptionPane.showMessageDialog( mainFrame.getActiveWindow(), "<html>"
               +"You have selected do not save output images and also do not save new projects."
               +"<br>This will discard all output created from folders of images."
               +"</html>",
               "Results not saved",
               JOptionPane.WARNING_MESSAGE );
         
        } // If there are folders in the target list
           
       // Built only after the warnings, which inform the user but never stop the save.
       Batch batch= collectBatch(); // Creates the "current" batch from the GUI contents.
       // A selected queued batch is overwritten in place; this is how edits to a loaded batch are
       // written back. Otherwise the batch is appended.
       int i= this.batchList.getSelectedIndex();
       if( i>=0 ) // Something's selected
         { this.batches.set( i, batch );
           this.batchListModel.setElementAt( describeBatch( batch ), i);
         }
       else // Nothing's selected, so append.
         { this.batches.add( batch );
           this.batchListModel.addElement( describeBatch( batch ) );
         }
     } // If there are any tasks in the GUI list ...
    // Deselecting makes the next save append unless the user selects a batch again.
    this.batchList.clearSelection();
    // Try to make GUI ready for next batch
    clearTargetsAndTasks();
    this.updateEnabledState();
  }
/**
 * Builds the list text: each task's toString followed by ';', then the last ';' is replaced by ':
 * ', then each target followed by ';'. For tasks A and B and targets /x and /y the result is 'A;B:
 * /x;/y;'. The backing-up step needs at least one task, which saveBatch guarantees for the batches
 * it creates.
 */
String describeBatch( Batch batchArg )
  { StringBuffer buf= new StringBuffer();
    // Build tasks
    for (BatchTask task : batchArg.getTasks())
        { buf.append( task.toString() );
          buf.append( ";");
        }
    // Back up over last separator and append divider
    buf.setLength( buf.length() - 1 );
    buf.append( ": " );
    // Build targets
    Vector<String> targets= batchArg.getTargets();
    for( String nextTarget : targets )
      { buf.append( nextTarget );
        buf.append( ";");
      }
    return buf.toString();
  }
  /**
   * Called from the constructor to create the panel that lists the queued
   * batches. 
   */
  void createBatchListPanel()
    { this.allBatchesPanel= new JPanel();
      this.allBatchesPanel.setName( "Batch Dialog All Batches Panel" );
      this.allBatchesPanel.setLayout( new BorderLayout() );
      TitledBorder tb= BorderFactory.createTitledBorder( "Queued Batches" );
      this.allBatchesPanel.setBorder( tb );
      this.batchListModel= new DefaultListModel();
      this.batchList= new JList( this.batchListModel );
      this.batchList.setName( "Batch Dialog All Batches List" );
      this.batchScroll= new JScrollPane( this.batchList );
      this.batchScroll.setName( "Batch Dialog All Batches Scroll Pane" );
      this.allBatchesPanel.add( this.batchScroll );
      // Single selection keeps getSelectedIndex meaningful for the handlers that load, run and
      // delete one batch.
      this.batchList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION);
      // Every change of selection, including clearing it, goes through onBatchSelectionChanged.
      this.batchList.addListSelectionListener( new ListSelectionListener()
          { public void valueChanged( ListSelectionEvent lse )
              { BatchDialog.this.onBatchSelectionChanged( lse ); }
          } );
    } 
  /**
   * Handler to update state when 0 or 1 batches selected, i.e., side panels change.
   * @param lse The listSelectionEvent.
   */
  void onBatchSelectionChanged( ListSelectionEvent lse )
    { int i= this.batchList.getSelectedIndex(); // SINGLE_SELECTION!
      // Selecting a batch replaces the current batch panels with its contents, and anything
      // unsaved there is dropped. Deselecting keeps whatever is on display.
      if( i>=0 )
        { Batch batch= this.batches.get( i );
          loadBatch( batch );
          }
      // else (i<0), nothing selected, so leave GUI alone.
      updateEnabledState();
    }
  /**
   * Copies a Batch into the side panels: targets first, then tasks with the first task selected
   * and its output options shown, then the project save mode and folder.
   */
  void loadBatch( Batch batch )
    { clearTargetsAndTasks();
      Vector<String> targets= batch.getTargets();
      for( String target: targets )
        this.targetsModel.addElement( target );
      ensureTargetsPlaceholder();
      Vector<BatchTask> tasks= batch.getTasks();
      for( BatchTask task: tasks )
        this.tasksModel.addElement( task );
      if( this.tasksModel.getSize() >0 )
        {  loadTask( (BatchTask) this.tasksModel.getElementAt( 0 ) );
           tasksList.setSelectedIndex( 0 );
        }
      // A mode that matches none of the three constants leaves the previous radio selection in
      // place.
      int i= batch.getProjectSaveMode();
      if( i== Batch.PROJECTS_TEMPORARY )
        this.keepTemporaryButton.setSelected( true );
      else if( i== Batch.PROJECTS_SAVE_IN_DESIGNATED )
        this.saveInDesignatedButton.setSelected( true );
      else if( i== Batch.PROJECTS_SAVE_IN_SOURCE )
        this.saveInSourceButton.setSelected( true );
      // setSelected fires no action event, so restoring the mode above does not run
      // updateProjectFolderEnabled; updateEnabledState below does it instead.
      this.projectDirectoryPanel.setPath( batch.getProjectFolder() );
      updateEnabledState();
    }
  /**
   * Shows a task's output mode and folder in the output options group, first reporting any pending
   * unapplied change. setSelected fires no action event, so this never triggers
   * applyDispositionToAll, and loading one task never rewrites the others.
   */
  private void loadTask( BatchTask nextTask )
    { warnUnappliedChanges();
      int dispMode= BatchTask.OUTPUT_DISCARD;
      String dispDir= "";
      // Fill selection with values
      dispMode=  nextTask.getOutputMode();
      dispDir= nextTask.getOutputFolder();
      if( dispMode == BatchTask.OUTPUT_DISCARD )
        this.discardOutputButton.setSelected( true );
      else if( dispMode == BatchTask.OUTPUT_SAVE_IN_DESIGNATED )
        this.saveInDesignatedOutputButton.setSelected( true );
      else if( dispMode == BatchTask.OUTPUT_SAVE_IN_DESIGNATED_NO_PREFIX )
        this.saveInDesignatedNoPrefixButton.setSelected( true );
      else if( dispMode == BatchTask.OUTPUT_SAVE_IN_SOURCE )
        this.saveInSourceOutputButton.setSelected( true );
      else if( dispMode == BatchTask.OUTPUT_SAVE_IN_PROJECT )
        this.saveInProjectOutputButton.setSelected( true );
      // The folder field is overwritten even for modes that do not use it, so it shows whatever
      // folder the task carries.
      this.outputDirectoryPanel.setPath( dispDir );
      outputChangesPending= false; // Just loaded the task's disposition, so nothing is pending.
    }
  
/**
 * Writes both option groups, their folders and the chooser's current folder into the main frame's
 * GUI properties; showDialog reads the same keys back. If no button in a group is selected, the
 * stored value is 'unknown', which showDialog matches to nothing. It uses folderChooser, so
 * showDialog must have run first.
 */
void storeSettings()
  { GuiProperties props= mainFrame.getGUIProperties();
    
    // "How to save output"
    String pref= "unknown";
    if( this.discardOutputButton.isSelected() )
      pref= PreferenceKeys.BATCH_OUTPUT_DISCARD;
    else if( this.saveInSourceOutputButton.isSelected() )
      pref= PreferenceKeys.BATCH_OUTPUT_SAVE_IN_SOURCE;
    else if( this.saveInProjectOutputButton.isSelected() )
      pref= PreferenceKeys.BATCH_OUTPUT_SAVE_IN_PROJECT;
    else if( this.saveInDesignatedOutputButton.isSelected() )
      pref= PreferenceKeys.BATCH_OUTPUT_SAVE_IN_DESIGNATED;
    else if( this.saveInDesignatedNoPrefixButton.isSelected() )
      pref= PreferenceKeys.BATCH_OUTPUT_SAVE_IN_DESIGNATED_NO_PREFIX;
    props.setProperty( PreferenceKeys.BATCH_OUTPUT_DISPOSITION, pref);
    // Directory that goes with above, if any
    pref= outputDirectoryPanel.getPath();
    props.setProperty( PreferenceKeys.BATCH_OUTPUT_FOLDER, pref);

    // "How to save projects"
    pref= "unknown";
    if( this.keepTemporaryButton.isSelected() )
      pref= PreferenceKeys.BATCH_PROJECT_TEMPORARY;
    else if( this.saveInSourceButton.isSelected() )
      pref= PreferenceKeys.BATCH_PROJECT_SAVE_IN_SOURCE;
    else if( this.saveInDesignatedButton.isSelected() )
      pref= PreferenceKeys.BATCH_PROJECT_SAVE_IN_DESIGNATED;
    props.setProperty( PreferenceKeys.BATCH_PROJECT_DISPOSITION, pref);
    // Directory that goes with above, if any
    pref= projectDirectoryPanel.getPath();
    props.setProperty( PreferenceKeys.BATCH_PROJECT_FOLDER, pref);
    
    // Current folder of the folder chooser
    pref= this.folderChooser.getCurrentDirectory().getPath();
    props.setProperty( PreferenceKeys.BATCH_ADD_FOLDERS_DIRECTORY, pref);

  }
/**
 * Placeholder shown when there are no targets. Other code matches it by reference identity, so
 * only this exact String object counts as the hint.
 */
static String dropHintText=
    "<html><i>(Drop or paste image folders or Zerene Stacker projects here)</i></html>";
/**
 * Removes the hint from index 0 when the list holds anything else, then adds it back if the list
 * is empty. For example, [hint] plus an added '/a' gives [hint, '/a'], which becomes ['/a'];
 * removing '/a' gives [], and then [hint]. Call it after every change to targetsModel.
 */
void ensureTargetsPlaceholder()
  {  if( !this.targetsModel.isEmpty() && this.targetsModel.elementAt( 0 ) == dropHintText )
      this.targetsModel.removeElementAt( 0 );
     if( this.targetsModel.isEmpty() )
       this.targetsModel.addElement( dropHintText );
  }
  /**
   * Creates the panel for the targets (projects and image folders) of the current batch,
   * with its buttons and the options for saving new projects.
   * Called from constructor.
   */
  void createTargetsPanel()
    { targetsPanel= new JPanel();
      targetsPanel .setName( "Batch Dialog Projects And Image Folders Outer Panel" );
      targetsPanel .setBorder( BorderFactory.createTitledBorder( "Projects & Image Folders" ) );
      targetsPanel .setLayout( new BoxLayout( targetsPanel , BoxLayout.PAGE_AXIS ) );
    // "Targets" = project(s) or image folder(s).
    this.targetsModel= new DefaultListModel();
    this.targetsList= new JList( this.targetsModel );
    this.targetsList.setName( "Batch Dialog Targets List");
    // A change of target selection only affects which buttons are enabled, mainly Delete.
    targetsList.addListSelectionListener( new ListSelectionListener()
        { public void valueChanged( ListSelectionEvent lse )
              { BatchDialog.this.updateEnabledState(); } } );
    this.targetsScroll= new JScrollPane( targetsList );
    this.targetsScroll.setName( "Batch Dialog Targets Scroll Pane" );
    this.targetsScroll.setAlignmentX( java.awt.Component.LEFT_ALIGNMENT );
    
    // The list, its scroll pane and the panel each get their own handler instance, so a drop
    // anywhere in the targets area works. All of them add to targetsModel.
    this.targetsList.setTransferHandler( createTransferHandler() );
    this.targetsScroll.setTransferHandler( createTransferHandler() );
    this.targetsPanel.setTransferHandler( createTransferHandler() );
    // The new, empty list starts with the drop hint.
    this.ensureTargetsPlaceholder();
        
    this.targetsButtonPanel= new JPanel();
    this.targetsButtonPanel.setName( "Batch Dialog Targets Button Panel" ); 
    this.addCurrentProjectButton= new JButton( "Add Current Project" );
    this.addCurrentProjectButton.setName( "Batch Dialog Add Current Project Button" ); 
    this.addCurrentProjectButton.setToolTipText( "Adds the current project to the list of projects & folders to be processed." );
    this.addCurrentProjectButton.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent ae ) { addCurrentProject(); }} );
    this.targetsButtonPanel.add( this.addCurrentProjectButton );
    this.addFoldersButton= new JButton( "Add Projects or Folders" );
    this.addFoldersButton.setName( "Batch Dialog Targets Add Button" ); 
    this.addFoldersButton.setToolTipText( "Opens a filechooser to add multiple projects or folders to be processed." );
    this.addFoldersButton.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent ae ) { addFoldersViaChooser(); }} );
    
    this.pasteButton= new JButton( "Paste" );
    this.pasteButton.setName( "Batch Dialog Targets Paste Button" ); 
    this.pasteButton.setToolTipText( "Paste projects or folders from clipboard."
        + "  (Use a separate Windows Explorer or Mac Finder window to select and copy folders.)" );
    this.pasteButton.addActionListener( new ActionListener() { 
        public void actionPerformed( ActionEvent ae )
          {  // Trigger the list's own paste action with a synthetic Ctrl-V key event
             // JList registers a 'paste' action that passes clipboard data through its
             // TransferHandler, so this button reuses importData below instead of reading the
             // clipboard itself. If there is no such action, the button does nothing.
             Action actionObject= targetsList.getActionMap().get( "paste" );
             System.out.println( "paste action = "+actionObject );
             if (actionObject != null )
               SwingUtilities.notifyAction( actionObject, null,
                   new KeyEvent( targetsList, KeyEvent.KEY_PRESSED, ae.getWhen(), 
                       (KeyEvent.VK_CONTROL ), KeyEvent.VK_V, 'v' ),
                   targetsList, 0 );
          }
    } );
    this.targetsButtonPanel.add( this.pasteButton );
    this.deleteTargetButton= new JButton( "Delete" );
    this.deleteTargetButton.setName( "Batch Dialog Targets Delete Button" );
    this.deleteTargetButton.setToolTipText( "Removes the currently selected projects or folders from the list to be processed." );
    this.deleteTargetButton.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent ae ) { removeTargets(); }} );
    // Add Projects or Folders goes between Paste and Delete. updateEnabledState hides it when the
    // native chooser is in use.
    this.targetsButtonPanel.add( this.addFoldersButton );
    this.targetsButtonPanel.add( this.deleteTargetButton );
    this.targetsButtonPanel.setAlignmentX( java.awt.Component.LEFT_ALIGNMENT );
    
    this.optionsPanel= new JPanel();
    this.optionsPanel.setName( "Batch Dialog Options Panel" );
    this.optionsPanel.setLayout( new BoxLayout( this.optionsPanel, BoxLayout.PAGE_AXIS ) );
    TitledBorder tb2= BorderFactory.createTitledBorder( "Options to save new projects" );
    this.optionsPanel.setBorder( tb2 );
    
    this.keepTemporaryButton= new JRadioButton( "New projects are temporary (do not save)" );
    this.keepTemporaryButton.setName( "Batch Dialog Projects Do Not Save Button" );
    this.keepTemporaryButton.setToolTipText( "New projects created from folders of images will not be saved." );
    this.optionsPanel.add( this.keepTemporaryButton );
    this.saveInSourceButton= new JRadioButton( "Save new projects in source folders" );
    this.saveInSourceButton.setName( "Batch Dialog Projects Save In Source Button" );
    this.saveInSourceButton.setToolTipText( "Each new project created from a folder of images will be saved in that same folder." );
    this.optionsPanel.add( this.saveInSourceButton );
    this.saveInDesignatedButton= new JRadioButton( "Save new projects in designated folder" );
    this.saveInDesignatedButton.setName( "Batch Dialog Projects Save In Designated Button" );
    this.saveInDesignatedButton.setToolTipText( "All new projects created from folders of images will be saved in one folder." );
    this.optionsPanel.add( this.saveInDesignatedButton );
    this.projectDirectoryPanel= new FileChooserPanel( this.mainFrame ); // Note: only used if in "save to designated directory" mode.
    this.projectDirectoryPanel.setName( "Batch Dialog Projects Directory Panel" );
    this.projectDirectoryPanel.setDialogTitle( "Select folder to contain new projects created by batch job" );
    this.optionsPanel.add( this.projectDirectoryPanel );
    // The group makes the three choices exclusive, and each click updates whether the project
    // folder field is greyed.
    JRadioButton[] radioButtonArray= { this.keepTemporaryButton, this.saveInSourceButton, this.saveInDesignatedButton  };
    this.projectOptionsGroup= new ButtonGroup();
    for( JRadioButton nextButton : radioButtonArray )
      {  this.projectOptionsGroup.add( nextButton );
         nextButton.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent evt ) {updateProjectFolderEnabled();} } );
      }
    // Temporary is the default until showDialog restores the stored choice.
    this.keepTemporaryButton.setSelected( true );
    this.updateProjectFolderEnabled();
    this.optionsPanel.setAlignmentX( java.awt.Component.LEFT_ALIGNMENT );
    
    // Target stuff
    this.targetsPanel.add( this.optionsPanel );
    this.targetsPanel.add( this.targetsScroll );
    this.targetsPanel.add( this.targetsButtonPanel );
    
  }


/**
 * Builds the tasks side: output options on top, then the task list and its buttons. A click on an
 * output option applies at once to every task of the current batch.
 */
void createTasksPanel()
  { this.tasksPanel= new JPanel(); // Panel for the list of tasks of the current batch
    this.tasksPanel.setName( "Batch Dialog Tasks Outer Panel" ); 
    tasksPanel .setBorder( BorderFactory.createTitledBorder( "Stacking Tasks" ) );
    this.tasksPanel .setLayout( new BoxLayout( tasksPanel , BoxLayout.PAGE_AXIS ) );
      
    this.tasksModel= new DefaultListModel();
    this.tasksList= new JList( this.tasksModel );
    this.tasksList.setName( "Batch Dialog Tasks List");
    // Selecting tasks loads the output options of the first selected one into the group.
    this.tasksList.addListSelectionListener( new ListSelectionListener() { public void valueChanged( ListSelectionEvent e ) { onTaskSelectionChanged(e); } } );
    this.tasksScroll= new JScrollPane( this.tasksList );
    this.tasksScroll.setName( "Batch Dialog Tasks Scroll Pane" );
    this.tasksScroll.setAlignmentX( java.awt.Component.LEFT_ALIGNMENT );

    // And add buttons to add, delete, etc.
    this.tasksButtonPanel= new JPanel();
    this.tasksButtonPanel.setName( "Batch Dialog Tasks Button Panel" ); 
    changeOptionsButton= new JButton( "Change Options" );
    this.changeOptionsButton.setName( "Batch Dialog Tasks Options Button" );
    this.changeOptionsButton.setToolTipText( "Changes options (Options > Preferences) for new and currently selected tasks." );
    this.changeOptionsButton.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent e ) { changeTaskOptions(); } } );
    this.addTaskButton= new JButton( "Add" );
    this.addTaskButton.setName( "Batch Dialog Tasks Add Button" );
    this.addTaskButton.setToolTipText( "Adds a task to be done for all of the associated projects & folders." );
    this.addTaskButton.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent e ) { addTask(); } } );
    this.deleteTasksButton= new JButton( "Delete" );
    this.deleteTasksButton.setName( "Batch Dialog Tasks Delete Button" );
    this.deleteTasksButton.setToolTipText( "Removes the currently selected tasks from this batch." );
    this.deleteTasksButton.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent ae ) { removeTasks(); } } );
    this.moveUpButton= new JButton( "Up" ); 
    this.moveUpButton.setName( "Batch Dialog Tasks Move Up Button" );
    this.moveUpButton.setToolTipText( "Moves the currently selected task one position up in the list." );
    this.moveUpButton.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent e ) { moveTaskUp(); } } );
    this.moveDownButton= new JButton( "Down" );
    this.moveDownButton.setName( "Batch Dialog Tasks Move Down Button" );
    this.moveDownButton.setToolTipText( "Moves the currently selected task one position down in the list." );
    this.moveDownButton.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent e ) { moveTaskDown(); } } );
    this.detailsButton= new JButton( "Details" ); // Currently selected
    this.detailsButton.setName( "Batch Dialog Tasks Details Button" );
    this.detailsButton.setToolTipText( "Opens a dialog to show details for the first currently selected task." );
    this.detailsButton.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent e ) { showTaskDetails(); } } );
    this.tasksButtonPanel.add( this.changeOptionsButton );
    this.tasksButtonPanel.add( this.addTaskButton );
    this.tasksButtonPanel.add( this.deleteTasksButton );
    this.tasksButtonPanel.add( this.detailsButton );
    this.tasksButtonPanel.add( this.moveUpButton );
    this.tasksButtonPanel.add( this.moveDownButton );
    this.tasksButtonPanel.setAlignmentX( java.awt.Component.LEFT_ALIGNMENT );
    
    // Add "output image disposition" panel
    this.outputOptionsPanel= new JPanel();
    this.outputOptionsPanel.setName( "Batch Dialog Output Image Options Panel" );
    this.outputOptionsPanel.setLayout( new BoxLayout( this.outputOptionsPanel, BoxLayout.PAGE_AXIS ) );
    TitledBorder tb3= BorderFactory.createTitledBorder( "Options to save output images" );
    this.outputOptionsPanel.setBorder( tb3 );
    
    this.discardOutputButton= new JRadioButton( "Do not save output images separately (keep only in projects)" );
    this.discardOutputButton.setName( "Batch Dialog Output Images Do Not Save Button" );
    this.discardOutputButton.setToolTipText( "Images will not be automatically saved to TIFF or JPEG files." );
    this.outputOptionsPanel.add( this.discardOutputButton );
    this.saveInSourceOutputButton= new JRadioButton( "Save in source folders" );
    this.saveInSourceOutputButton.setName( "Batch Dialog Output Images Save In Source Button" );
    this.saveInSourceOutputButton.setToolTipText( "Images will be automatically saved to TIFF or JPEG in the source folder or project root." );
    this.outputOptionsPanel.add( this.saveInSourceOutputButton );
    this.saveInProjectOutputButton= new JRadioButton( "Save in project folders (as SavedImages/*)" );
    this.saveInProjectOutputButton.setName( "Batch Dialog Output Images Save In Project Folder Button" );
    this.saveInProjectOutputButton.setToolTipText( "Images will be automatically saved to TIFF or JPEG in a sub-folder of the project." );
    this.outputOptionsPanel.add( this.saveInProjectOutputButton );
    this.saveInDesignatedOutputButton= new JRadioButton( "Save in designated folder (as sourcename_...)" );
    this.saveInDesignatedOutputButton.setName( "Batch Dialog Output Images Save In Designated Button" );
    this.saveInDesignatedOutputButton.setToolTipText( "<html>Images will be automatically saved to TIFF or JPEG in a specified folder, "
                                                      + "<br>with project or source folder name prefixed to the output image name.</html>" );
    this.outputOptionsPanel.add( this.saveInDesignatedOutputButton );
    this.saveInDesignatedNoPrefixButton= new JRadioButton( "Save in designated folder (with no prefix)" );
    this.saveInDesignatedNoPrefixButton.setName( "Batch Dialog Output Images Save In Designated No Prefix Button" );
    this.saveInDesignatedNoPrefixButton.setToolTipText( "<html>Images will be automatically saved to TIFF or JPEG in a specified folder, "
        + "<br>using the name exactly as it appears in the list of output images.</html>" );
    this.outputOptionsPanel.add( this.saveInDesignatedNoPrefixButton );
    this.outputDirectoryPanel= new FileChooserPanel( this.mainFrame );
    this.outputDirectoryPanel.setName( "Batch dialog Output Images Directory Panel" ); 
    this.outputDirectoryPanel.setDialogTitle( "Select folder where output images will be saved by batch job" );
    this.outputOptionsPanel.add( this.outputDirectoryPanel );
    // All five output choices share one group, so once setSelected below runs exactly one of them
    // is selected.
    JRadioButton[] spareArray= { 
        discardOutputButton, saveInSourceOutputButton, 
        saveInDesignatedOutputButton, saveInProjectOutputButton,
        saveInDesignatedNoPrefixButton
        };
    this.outputOptionsGroup= new ButtonGroup();
    for( JRadioButton nextButton : spareArray )
      {  outputOptionsGroup.add( nextButton );
         // A click first updates whether the folder field is greyed, then writes the new choice
         // into every task. If the designated folder is empty, one error dialog appears and no
         // task is changed. With no tasks, nothing is written.
         nextButton.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent evt ) { updateOutputFolderEnabled(); applyDispositionToAll(); } } );
      }
    // Discard is the default until showDialog restores the stored choice.
    discardOutputButton.setSelected( true );
    this.updateOutputFolderEnabled();
    this.outputOptionsPanel.setAlignmentX( java.awt.Component.LEFT_ALIGNMENT );
    // Stacked from top to bottom: output options, task list, task buttons.
    this.tasksPanel.add( this.outputOptionsPanel );
      
    this.tasksPanel.add( tasksScroll );
    this.tasksPanel.add( this.tasksButtonPanel );

}
  /**
   * Applies batch output option choices to the currently selected tasks, if any,
   * stopping at the first failure. 
   */
  private void applyDispositionToSelected()
    {  int[] indices= this.tasksList.getSelectedIndices();
       // Same stop-at-first-failure rule as applyDispositionToAll, but over the selected indices
       // only.
       for( int i=0; i< indices.length; i++ )
         { BatchTask task= (BatchTask) this.tasksModel.elementAt( indices[i] );
           boolean errOK= applyDisposition( task );
           if( !errOK )
             break;
         }
       this.updateEnabledState();
  }
  /**
   * Applies batch output option choices to ALL tasks in current batch, stopping at the first failure. 
   */
  private void applyDispositionToAll()
    {  for( int i=0; i< this.tasksModel.getSize(); i++ )
         { BatchTask task= (BatchTask) this.tasksModel.elementAt( i );
           // A failure depends only on the shared radio buttons and folder field, so once one task
           // fails every later one would fail too. Breaking avoids a dialog per task.
           boolean errOK= applyDisposition( task );
           if( !errOK )
             break;
         }
       this.updateEnabledState();
  }
  /**
   * Shows the output options of the first selected task when several are selected. An empty
   * selection leaves the group as it is.
   */
  private void onTaskSelectionChanged( ListSelectionEvent e )
    { int[] indices= this.tasksList.getSelectedIndices();
      if( indices.length > 0 ) // If any selected ...
        { int i= indices[ 0 ]; // "active" index
          BatchTask selectedTask= (BatchTask) this.tasksModel.elementAt( i );
          this.loadTask( selectedTask ); }
      // else nothing selected ...
      this.updateEnabledState();
    } // end onTaskSelectionChanged()
  
  /**
   * Target entry that stands for the current project when it has no project file;
   * isCurrentProjectQueued matches it.
   */
  public static String currentProjectToken= "%CurrentProject%";
  /**
   * Adds the path of the current project to the targets, or the
   * current-project token if there is no saved project.
   */
  void addCurrentProject()
    { StackProject currentProject= mainFrame.getEngine();
      // A saved project is added by its file path; an unsaved or missing project is added as the
      // token instead. Duplicates are not checked, so pressing twice adds two entries.
      if( currentProject!=null && currentProject.hasProjectFile() )
        { this.targetsModel.addElement( currentProject.getProjectFile().getPath() );
          ensureTargetsPlaceholder();
          }
      else
          {
          this.targetsModel.addElement( currentProjectToken );
          ensureTargetsPlaceholder();

          }
    } // end addCurrentProject()

/**
 * With no task selected, runWorkerTask works on the live GUI properties, which addTask later
 * copies into new tasks. With a selection, the shared properties are replaced for a while by the
 * first selected task's properties. After a run that reports completion, the edited set goes to
 * every selected task. The originals are put back either way.
 */
void changeTaskOptions()
  { int[] selected = this.tasksList.getSelectedIndices();
    if( selected.length==0 )
      this.mainFrame.runWorkerTask();
    else // Something is selected
      {
        GuiProperties props= mainFrame.getGUIProperties();
        // The clone must be taken before clear, or the user's own settings would be lost.
        GuiProperties orig= props.clone(); // Save for later
        props.clear();
        // Start from the options of the first selected task
        BatchTask task= (BatchTask) this.tasksModel.elementAt( selected[0] );
        props.putAll( task.getProperties() );
        boolean complete= this.mainFrame.runWorkerTask();
        if( complete )
          for( int i=0; i< selected.length; i++ )
            { 
              int j= selected[i];
              task= (BatchTask) this.tasksModel.elementAt( j );
              task.setProperties( props ); }
        //else if not complete, leave old value, so silently do nothing
        // Restore orig ...
        props.clear();
        props.putAll( orig );
      }
  }

/**
 * Show details for currently selected task.
 */
void showTaskDetails()
  {  if( taskDetails==null )
       taskDetails= new TaskDetailsDialog( mainFrame );
     int i= this.tasksList.getSelectedIndex();
     if( i>=0 )
       { BatchTask selectedTask= (BatchTask) this.tasksModel.elementAt( i );
         // Reselecting reduces a multiple selection to the task being shown, which may reload its
         // output options through the selection listener.
         this.tasksList.setSelectedIndex( i );
         this.taskDetails.setTask( selectedTask );
         this.taskDetails.showDialog(); }
     // else nothing selected ..
     updateEnabledState();
  }

  // Update whether dir is greyed ...
  void updateOutputFolderEnabled()
    { this.outputDirectoryPanel.setEnabled(  
        this.saveInDesignatedOutputButton.isSelected()
        || this.saveInDesignatedNoPrefixButton.isSelected() );
    }
  /**
   * The project folder field can be used only in designated-folder mode.
   */
  void updateProjectFolderEnabled()
    { this.projectDirectoryPanel.setEnabled( this.saveInDesignatedButton.isSelected() ); }
  /**
   * Removes the selected targets from the highest index down, so the lower indices stay valid; for
   * example, selection [1, 3] removes 3 and then 1. If the drop hint itself was selected, it is
   * removed and then added back by ensureTargetsPlaceholder.
   */
  void removeTargets()
    { int[] selected= this.targetsList.getSelectedIndices();
      for( int i= selected.length -1; i>=0; i-- )
        this.targetsModel.removeElementAt( selected[i] );
      this.ensureTargetsPlaceholder();
      updateEnabledState();
    }
  /**
   * Same high-to-low removal as removeTargets. The tasks list has no placeholder.
   */
  void removeTasks()
    { int[] selected= this.tasksList.getSelectedIndices();
      for( int i= selected.length -1; i>=0; i-- )
        this.tasksModel.removeElementAt( selected[i] );
      updateEnabledState();
    }
  
  /**
   * Creates the folder chooser once, with a zip-aware file system view, a filter for directories
   * and project files, and the StackerFileView kept in folderFilter for saveBatch. showDialog and
   * updateEnabledState both call it, so code after them may assume the chooser exists.
   */
  void ensureFolderChooser()
    { if( this.folderChooser==null )
        { this.folderChooser= new FileChooserDialog();
          this.folderChooser.setComponentName( "Batch Dialog Add Folders Chooser" );
  
          ZipAwareFileSystemView.install( this.folderChooser );
          
          // Create a filter for projects and directories only.
          FileFilter projectOrFolderFilter= new FileFilter()
            { public boolean accept( File f )
                { String fileName= f.getName();
                  // The file name is lowercased before the comparison, so a mixed-case name still
                  // matches a lowercase extension constant.
                  return fileName.toLowerCase().endsWith( StackProject.ProjectExtension ) 
                      || f.isDirectory();
                }
              public String getDescription() { return "Zerene Stacker projects"; }
            };
          // Set project filter as the chooser's filter.
          this.folderChooser.addFileFilter( projectOrFolderFilter );
          this.folderChooser.setFileFilter( projectOrFolderFilter );
            
          // File view, also used to check whether folders are traversable.
          this.folderFilter= new StackerFileView();
          this.folderChooser.setFileView( this.folderFilter ); 
        }
    }

/**
 * Adds projects or folders chosen with the folder chooser.
 * When the system native chooser is in use, first shows a hint that dropping or pasting works better.
 */
void addFoldersViaChooser()
  {  if( this.folderChooser.isNativeChooser()
         && !this.mainFrame.getGUIProperties().getBoolean( PreferenceKeys.BATCH_ADD_FOLDERS_HINT_DISMISSED ) )
       { Object[] options = { "Proceed, and tell me if I do it again",
                              "Proceed, and please don't tell me again",
                              "Cancel" };
         // The hint is offered only with the native chooser and until it is dismissed. Option 0
         // proceeds; option 1 proceeds and stores the dismissal so the hint never comes back;
         // option 2, or closing the dialog (-1), cancels.
         int n = JOptionPane.showOptionDialog( dialog,
     "Hint: \n\n"
     +"You have pressed the \"Add Projects or Folders\" button.\n\n"
       +"But with your current settings, this won't work very well.\n\n"
       +"It is better to not use the \"Add Projects or Folders\" button\n"
       +"when Options > Preferences > \"Use system native File Choosers\" is selected,\n"
       +"as it is now.\n\n"
       +"Instead of using the button, do this:\n"
       +"  1. Outside of Zerene Stacker, open a system native file chooser window\n"
       +"     such as Windows Explorer or Macintosh Finder.\n"
       +"  2. Select folders of images in that external window, then drag-and-drop them into the\n"
       +"     panel that appears above the \"Add Projects or Folders\" button (in Zerene Stacker's\n"
       +"     Batch Queue window).\n\n"
       +"This is because Zerene Stacker cannot open a system native file chooser that allows folders\n"
       +"to be selected and returned directly to Zerene Stacker.\n\n"
       +"If you do want to continue using the \"Add Projects or Folders\" button with system native file chooser,\n"
       +"then you must proceed as follows:\n"
       +"   1. Select a single folder in the file chooser window.\n"
       +"   2. Copy that folder to clipboard.\n"
       +"   3. Close the file chooser window.\n"
       +"   4. Press the Paste button in the Batch Queue window.\n\n"
         +"",
                "Hint: Batch Add Folders Button",
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE,
                null, // no custom icon
                options, // button labels
                options[ 1 ] ); // default button
         if( n==1 )
           this.mainFrame.getGUIProperties().setBoolean( PreferenceKeys.BATCH_ADD_FOLDERS_HINT_DISMISSED, true );
         else if( n!=0 )
           return; // Cancelled or dialog closed
        } // end if hint shown
     // The same chooser object is kept between uses, so it is set up again for multi-selection of
     // folders on every call.
     this.folderChooser.setMultiSelectionEnabled( true );
     this.folderChooser.setFileSelectionMode( FileChooserDialog.FOLDER_SELECTION_MODE );
     this.folderChooser.setDialogTitle( "Add Source Folders" );
     this.folderChooser.setApproveButtonText( "Add" );
     // The chooser's size is restored before it is shown and saved after, under one preference
     // key, so it reopens at the size the user left.
     mainFrame.restoreChooserSize( this.folderChooser, PreferenceKeys.BATCH_ADD_FOLDERS_CHOOSER_SIZE );
     int ret= this.folderChooser.showDialog( this.mainFrame );
     mainFrame.saveChooserSize( this.folderChooser, PreferenceKeys.BATCH_ADD_FOLDERS_CHOOSER_SIZE );
     if( ret != FileChooserDialog.APPROVE_OPTION )
      { return; }
     
     // Each chosen item is stored by its canonical path. An item whose canonical path cannot be
     // resolved is printed and skipped, and the rest are still added.
     File[] files= folderChooser.getSelectedFiles();
     for( File f : files )
       { try {
              String canonicalPath= f.getCanonicalPath();
              this.targetsModel.addElement( canonicalPath); 
              ensureTargetsPlaceholder();
              }
            catch (java.io.IOException ioe3)
              { ioe3.printStackTrace();
              }
         }
     updateEnabledState();
    }
 
  /**
   * Builds a handler that accepts file lists from drag-and-drop or from the clipboard and appends
   * folders to the targets list. It serves drops on the list, its scroll pane and the panel, and
   * also the Paste button, through the list's paste action.
   */
  private TransferHandler createTransferHandler()
    {  return new TransferHandler()
           { private final static String uriListMimeType= "text/uri-list;class=java.lang.String"; // Clipboard of files is like URLs
             @SuppressWarnings("unchecked")
             private List<File> parseUriList( String uriList )
               {
                 List<File> ret= new java.util.ArrayList<File>( 1 );
                 // Treating both CR and LF as delimiters handles CRLF and bare LF line endings,
                 // and drops the empty piece between CR and LF.
                 java.util.StringTokenizer st= new java.util.StringTokenizer( uriList, "\r\n"); // URI list delimiters
                 while( st.hasMoreTokens() )
                   { String uri= st.nextToken();
                     if( uri.startsWith( "#" ) ) // Comment line in a URI list
                       continue;
                     try
                      { java.net.URI uri2= new java.net.URI( uri );
                        File file= new File( uri2 );
                        ret.add( file );
                      }
                     catch (java.net.URISyntaxException ex)
                     { ex.printStackTrace();
                        }
                     catch( java.lang.IllegalArgumentException iae)
                      { System.err.println( "URI = "+uri );
                         iae.printStackTrace();
                         }
                   } // end for next uri in clipboard
                 return ret;
               }
             // Accepts the transfer when any offered flavor is a Java file list or the URI-list
             // string. If the URI-list flavor cannot be built, it stays null and only file lists
             // are accepted.
             public boolean canImport( JComponent comp, DataFlavor[] transferFlavors )
               {  boolean isOK= false;
                  java.awt.datatransfer.DataFlavor uriListFlavor= null;
                  try
                   {   uriListFlavor= new java.awt.datatransfer.DataFlavor( uriListMimeType ); }
                  catch (ClassNotFoundException ex)
                   { ex.printStackTrace();
                      }
                  for( DataFlavor flavor : transferFlavors ) // If we find any suitable flavor ...
                     if( flavor.equals( java.awt.datatransfer.DataFlavor.javaFileListFlavor )
                       || flavor.equals( uriListFlavor ))
                     // ... return true   
                       { isOK= true; }
                  return isOK;
               }
             // Prefers the Java file list, falls back to the URI list, and warns when neither is
             // present. Only directories are added, by canonical path; every other entry is
             // skipped, with one warning naming the first. Returns false only on an exception, and
             // folders added before a failing getCanonicalPath stay in the list.
             public boolean importData( JComponent comp, java.awt.datatransfer.Transferable t )
               { 
                 ActionMap actionMap= targetsList.getActionMap();
                 Object actionObject= actionMap.get( "paste" );
                 System.out.println( "paste action = "+actionObject );
                 try {
                     List<File> files= null;
                     java.awt.datatransfer.DataFlavor uriListFlavor= null;
                     uriListFlavor= new java.awt.datatransfer.DataFlavor( uriListMimeType );
                     // The Java file list is tried first because it gives File objects directly,
                     // with no parsing.
                     if( t.isDataFlavorSupported( java.awt.datatransfer.DataFlavor.javaFileListFlavor ))
                       { files= (List< File >) t.getTransferData( java.awt.datatransfer.DataFlavor.javaFileListFlavor ); }
                     else if( t.isDataFlavorSupported( uriListFlavor ) )
                       { String uriListString= (String) t.getTransferData( uriListFlavor );
                         files= parseUriList( uriListString ); 
                       }
                     // files stays null only when neither flavor is supported. The warning is
                     // shown and true is still returned.
                     if( files==null )
                       { JOptionPane.showMessageDialog( dialog, 
                           "The clipboard does not contain files or folders.",
                           "Invalid clipboard contents",
                           JOptionPane.WARNING_MESSAGE ); }
                     else // Got some folders
                       { boolean complained= false;
                         // complained limits the plain-file warning to one dialog per import,
                         // however many files were dropped.
                         for( File f : files )
                           if( f.isDirectory() )
                             { targetsModel.addElement( f.getCanonicalPath() ); }
                           else if( !complained )
                             { // Plain files are ignored; warn only once
                                 String fname= f.getName();
                                 JOptionPane.showMessageDialog( dialog, 
                                     "Batch operations require that each stack be contained in its own separate folder."
                                     +"\n\nIndividual image files such as "
                                     +fname
                                     +"\n"
                                     +"\nare being ignored in the current operation.",
                                     "Invalid clipboard contents",
                                     JOptionPane.WARNING_MESSAGE ); 
                                 complained= true; }
                         // Still need to do this here, since we got new content
                         ensureTargetsPlaceholder();
                       }
                        }
                 catch( java.awt.datatransfer.UnsupportedFlavorException ufe ) { ufe.printStackTrace(); return false; }
                 catch (java.io.IOException ex) { ex.printStackTrace(); return false; }
                 catch (ClassNotFoundException ex)
                  { ex.printStackTrace();
                     return false; }
                 return true;
               }
           };
    }
  //end createTransferHandler()
  
  /**
   * Tells whether the current project, or the current-project token, is among the targets.
   */
  @SuppressWarnings("unchecked")
  boolean isCurrentProjectQueued()
    { boolean ret= false;
      // Without an engine the answer is false, even if the token is in the list.
      StackProject project= mainFrame.getEngine();
      if( project!=null )
        { String path= project.hasProjectFile() ? project.getProjectFile().getPath() : null;
          // See if that's in list
          for( int i=0; i< this.targetsModel.getSize(); i++ )
            { String nextTarget= (String) this.targetsModel.getElementAt( i );
              // When the project has no file, path is null and equals(null) is false, so only the
              // token can match. The drop hint is a string too and never matches.
              if( nextTarget.equals( path )
                || nextTarget.equals( currentProjectToken ) )
                { ret=true;
                  break; }
            } }
      return ret;
    }
  
    /**
     * Moves each selected task one place up, lowest index first, and records its new index so the
     * selection follows it. For example, with tasks A B C and B and C selected, B goes to 0 giving
     * B A C, then C goes to 1 giving B C A, and [0, 1] is selected again. Nothing moves when the
     * first selected task is already at the top. It needs a selection, and the Up button is
     * enabled only when there is one.
     */
    void moveTaskUp()
      { int[] idx= this.tasksList.getSelectedIndices();
        if( idx != null && idx[0] > 0 )
          { for( int i=0; i< idx.length; i++ )
              { int ind= idx[ i ];
                idx[ i ] = idx[ i ] -1; // new position of this task
                Object o= tasksModel.getElementAt( ind );
                this.tasksModel.removeElementAt( ind );
                this.tasksModel.insertElementAt( o, ind-1 );
              }
            this.tasksList.setSelectedIndices( idx );
          }
        this.updateEnabledState();
        }

      /**
       * Mirror of moveTaskUp, working from the highest selected index down so a task never lands
       * on a slot another selected task still has to leave. For example, with five tasks and [2,
       * 3] selected, 3 moves to 4, then 2 moves to 3, and [3, 4] is selected again. Nothing moves
       * when the last selected task is already last.
       */
      void moveTaskDown()
      { int[] idx= this.tasksList.getSelectedIndices();
        if( idx != null && idx[ idx.length -1 ] < this.tasksModel.getSize() -1 ) // if NOT last item
          { for( int i= idx.length -1; i>=0; i-- )
              { int ind= idx[ i ];
                idx[ i ] = idx[ i ] +1; // new position of this task
                Object o= tasksModel.getElementAt( ind );
                this.tasksModel.removeElementAt( ind );
                this.tasksModel.insertElementAt( o, ind+1 );
              }
            this.tasksList.setSelectedIndices( idx );
          }
        this.updateEnabledState();
        }

  /**
   * Asks the task selector which kinds of task to add and creates one BatchTask for each chosen
   * kind from the current GUI properties. The main frame's image and thumbnail selections are
   * captured only when the current project is among the targets; otherwise those vectors stay
   * null. addTaskIfApplicable gives each new task the current output options and drops it if they
   * cannot be applied.
   */
  void addTask()
    {  if( this.taskSelector==null )
         this.taskSelector= new TaskSelectorDialog( mainFrame, this );
      
      Vector<Integer> images= null;
      boolean hasProject= isCurrentProjectQueued();
      if( hasProject )
        { images= new Vector<Integer>();
          // The selected image indices are copied into a new vector now, so later changes to the
          // main frame's selection do not change these tasks.
          int[] idx= mainFrame.getImageList().getSelectedIndices();
          for( int i=0; i< idx.length; i++ )
            images.add( idx[ i ] ); }
      Vector<Integer> mosaics= null;
      if( hasProject )
        { mosaics= new Vector<Integer>();
          int[] idx= mainFrame.getThumbnailList().getSelectedIndices();
          for( int i=0; i< idx.length; i++ )
            mosaics.add( idx[ i ] );
          } 
      this.taskSelector.setProjectQueued( hasProject );
      boolean ok= this.taskSelector.showDialog();
      // Each kind is checked on its own, so one confirmation can add several tasks, in the order
      // listed here.
      if( ok )
        {  if( this.taskSelector.isAllImagesFirstChosen() ) // If we were asked to add a task ..
             addTaskIfApplicable(
                 new BatchTask( this.mainFrame.getGUIProperties(), null, null, BatchTask.TYPE_ALL_IMAGES_FIRST ) );
            // ... and so on for the others
           if( this.taskSelector.isAllImagesSecondChosen() )
             addTaskIfApplicable(
                 new BatchTask( this.mainFrame.getGUIProperties(), null, null, BatchTask.TYPE_ALL_IMAGES_SECOND ) );
           if( this.taskSelector.isAllImagesThirdChosen() )
             addTaskIfApplicable(
                 new BatchTask( this.mainFrame.getGUIProperties(), null, null, BatchTask.TYPE_ALL_IMAGES_THIRD ) );
           if( this.taskSelector.isSelectedImagesFirstChosen() )
             addTaskIfApplicable(
                 new BatchTask( this.mainFrame.getGUIProperties(), images, null, BatchTask.TYPE_SELECTED_IMAGES_FIRST ) );
           if( this.taskSelector.isSelectedImagesSecondChosen() )
             addTaskIfApplicable(
                 new BatchTask( this.mainFrame.getGUIProperties(), images, null, BatchTask.TYPE_SELECTED_IMAGES_SECOND ) );
           if( this.taskSelector.isSelectedThumbnailsChosen() )
             addTaskIfApplicable(
                 new BatchTask( this.mainFrame.getGUIProperties(), null, mosaics, BatchTask.TYPE_SELECTED_THUMBNAILS ) );
           if( this.taskSelector.isAllImagesFourthChosen() )
             addTaskIfApplicable(
                 new BatchTask( this.mainFrame.getGUIProperties(), null, null, BatchTask.TYPE_ALL_IMAGES_FOURTH ) );
           } // end if something chosen
      // else nothing selected ...
      this.updateEnabledState();
    } // end addTask()
  
  /**
   * Adds the task to the list if the output options could be applied to it.
   * @param task The task to add.
   */
  private void addTaskIfApplicable( BatchTask task )
    { if( applyDisposition( task ))
        this.tasksModel.addElement( task );
    }

   /**
    * Shows the dialog, centered relative to the mainFrame the first time,
    * and loads the saved settings. 
    */
  public void showDialog()
    { if( this.needsPlacement )
{ Rectangle bounds= BatchDialog.this.getBounds();
// Centers the dialog on the main frame's bounds. A frame at (100, 100) sized 800 by 600 has its
// center at (500, 400), so a 600 by 500 dialog goes to (200, 150).
Rectangle frameBounds= this.mainFrame.getBounds();
int cx= (int) frameBounds.getCenterX();
int cy= (int) frameBounds.getCenterY();
// Shift by 1/2 widths to center it
int sx= (int) (cx - (bounds.getWidth()/2));
int sy= (int) (cy - (bounds.getHeight()/2));
if( sx < 0 ) sx= 0; // Keep the top left corner on screen.
if( sy < 0 ) sy= 0;
BatchDialog.this.setLocation( new Point( sx, sy ) );
this.needsPlacement= false;
}
      // Every show reloads both option groups and their folders from the stored preferences,
      // replacing whatever was last on screen. setSelected fires no action events, so the current
      // tasks are not rewritten by this.
      GuiProperties props= this.mainFrame.getGUIProperties();
      String which= props.getProperty( PreferenceKeys.BATCH_OUTPUT_DISPOSITION );
      if( which.equals( PreferenceKeys.BATCH_OUTPUT_DISCARD ) ) // discard
        this.discardOutputButton.setSelected( true );
      else if( which.equals( PreferenceKeys.BATCH_OUTPUT_SAVE_IN_SOURCE ) ) // save in source
        this.saveInSourceOutputButton.setSelected( true );
      else if( which.equals( PreferenceKeys.BATCH_OUTPUT_SAVE_IN_PROJECT ) ) // save in project folder
        this.saveInProjectOutputButton.setSelected( true );
      else if( which.equals( PreferenceKeys.BATCH_OUTPUT_SAVE_IN_DESIGNATED ) ) // save in designated with prefix
        this.saveInDesignatedOutputButton.setSelected( true );
      else if( which.equals( PreferenceKeys.BATCH_OUTPUT_SAVE_IN_DESIGNATED_NO_PREFIX ) ) // save in designated w/ no prefix
        this.saveInDesignatedNoPrefixButton.setSelected( true );
      // else ignore, if an error
      this.outputDirectoryPanel.setPath( props.getProperty( PreferenceKeys.BATCH_OUTPUT_FOLDER ) );
      // Needed because setSelected above does not run the radio listeners that normally update
      // whether the folder field is greyed.
      updateOutputFolderEnabled();
      
      // Where to save new projects, in case we're saving them.
      which= props.getProperty( PreferenceKeys.BATCH_PROJECT_DISPOSITION );
      if( which.equals( PreferenceKeys.BATCH_PROJECT_TEMPORARY ) ) // keep temporary
        this.keepTemporaryButton.setSelected( true );
      else if( which.equals( PreferenceKeys.BATCH_PROJECT_SAVE_IN_SOURCE ) ) // save in source
        this.saveInSourceButton.setSelected( true );
      else if( which.equals( PreferenceKeys.BATCH_PROJECT_SAVE_IN_DESIGNATED ) ) // save in designated folder
        this.saveInDesignatedButton.setSelected( true );
      // else ignore, if an error
      this.projectDirectoryPanel.setPath( props.getProperty( PreferenceKeys.BATCH_PROJECT_FOLDER ) );
      updateProjectFolderEnabled();
      
      // Folder chooser and its last folder
      ensureFolderChooser();
      String str= props.getProperty( PreferenceKeys.BATCH_ADD_FOLDERS_DIRECTORY );
      // The stored chooser folder path becomes a File through the main frame's file system view
      // before the chooser is pointed at it.
      File file= this.mainFrame.getFileSystemView().createFileObject( str );
      this.folderChooser.setCurrentDirectory( file );
      
      updateEnabledState(); // Sets several enabled states
      // The dialog is modal, so this call returns only after the dialog is hidden.
      this.setVisible( true );
    } 
  
  /**
   * Applies the contents of the output disposition chooser to the task.
   *  Will in some cases pop up a warning if it fails.
   * @param task
   * @return True, if it worked, else false.
   */
  private boolean applyDisposition( BatchTask task )
    { boolean ok= true;
      // Reads the output group and writes its mode into the task; the mode stays 0 if no button is
      // selected. The two designated choices share one branch: with-prefix is set first and
      // replaced when no-prefix is selected. A blank or null folder field shows an error and
      // returns false without changing the task; otherwise the folder is stored. Modes other than
      // designated leave the task's folder as it was.
      int mode= 0;
      if( this.discardOutputButton.isSelected() )
        mode= BatchTask.OUTPUT_DISCARD;
      else if( this.saveInDesignatedOutputButton.isSelected()
          || this.saveInDesignatedNoPrefixButton.isSelected() )
        { mode= BatchTask.OUTPUT_SAVE_IN_DESIGNATED;
          if( this.saveInDesignatedNoPrefixButton.isSelected() )
            mode= BatchTask.OUTPUT_SAVE_IN_DESIGNATED_NO_PREFIX;
          // A designated folder must be given
          String s= this.outputDirectoryPanel.getPath();
          if( s==null || s.trim().equals( "" ) )
            { JOptionPane.showMessageDialog( mainFrame.getActiveWindow(), "You must specify a directory"
                + " to save output images in.",
                "Directory not specified",
                JOptionPane.ERROR_MESSAGE );
              ok= false;
              }
          else
            task.setOutputFolder( outputDirectoryPanel.getPath() ); }
      else if( this.saveInSourceOutputButton.isSelected() )
        mode= BatchTask.OUTPUT_SAVE_IN_SOURCE;
      else if( this.saveInProjectOutputButton.isSelected() )
        mode= BatchTask.OUTPUT_SAVE_IN_PROJECT;
      if( ok ) // No errors
        { task.setOutputMode( mode );
          // A successful apply means nothing is pending any more. A failure leaves the flag as it
          // was.
          this.outputChangesPending= false; }
      return ok;
    } // end applyDisposition()
  
  /**
   * Warns if there were unapplied changes to the output disposition, then clears that state. 
   */
  void warnUnappliedChanges()
    { if( this.outputChangesPending )
        JOptionPane.showMessageDialog( mainFrame.getActiveWindow(), "<html>Warning:"
            + " changes to disposition of output images were discarded <br>because they were never applied.</html>",
            "Disposition of output images, changes were not applied",
            JOptionPane.WARNING_MESSAGE );
      // The flag is reset whether or not a warning was shown, so each pending change is reported
      // at most once.
      outputChangesPending= false;
    }
  /**
   * Builds a new Batch from the panels: every target except the drop hint, every task in list
   * order, and the project save mode. The project folder is recorded only in designated mode, and
   * the mode stays 0 when no project button is selected. Separate ifs are enough because the
   * ButtonGroup lets at most one button be selected.
   */
  Batch collectBatch()
    { Batch ret= new Batch();
      Vector<String> vs= ret.getTargets();
      for( int i=0; i< this.targetsModel.getSize(); i++ )
        if( this.targetsModel.getElementAt( i ) != dropHintText )
          vs.add( (String) this.targetsModel.getElementAt( i ) );
      Vector<BatchTask> vt= ret.getTasks();
      for( int i=0; i< this.tasksModel.getSize(); i++ )
        vt.add( (BatchTask) this.tasksModel.getElementAt( i ) );
      int mode= 0;
      if( this.keepTemporaryButton.isSelected() )
        mode= Batch.PROJECTS_TEMPORARY;
      if( this.saveInDesignatedButton.isSelected() )
        { mode= Batch.PROJECTS_SAVE_IN_DESIGNATED;
          ret.setProjectFolder( this.projectDirectoryPanel.getPath() ); }
      if( this.saveInSourceButton.isSelected() )
        mode= Batch.PROJECTS_SAVE_IN_SOURCE;
      ret.setProjectSaveMode( mode );
      return ret;
    }
  public BatchQueue getBatches()
    { return this.batches; }
  /**
   * Replaces the queue and rebuilds the list text so the two stay aligned index by index. The side
   * panels are left as they are.
   */
  public void setBatches( BatchQueue batchesArg )
    { this.batches= batchesArg; 
      this.batchListModel.clear();
      for( int i=0; i< batchesArg.size(); i++ )
        this.batchListModel.addElement( describeBatch( batchesArg.get(i) ) ); }
  
  /** Update the indices of the selected entry in all three lists to the
   *    specified values.
   */
  public void selectIndices( int newBatch, int newTarget, int newTask )
     { this.batchList.setSelectedIndex( newBatch ) ; 
       batchList.ensureIndexIsVisible( newBatch );
       this.targetsList.setSelectedIndex( newTarget );
       this.targetsList.ensureIndexIsVisible( newTarget );
       this.tasksList.setSelectedIndex( newTask );
       this.tasksList.ensureIndexIsVisible( newTask ); }
  
  /**
   * Recomputes every control from the current lists and selections, starting from enabled and then
   * narrowing. Save needs tasks and at least one targets entry, and the drop hint counts as an
   * entry. Run All also accepts a current batch that is not saved yet but could be, because
   * runAllBatches saves first. Callers run it after any change.
   */
  public void updateEnabledState()
   { saveBatchButton.setEnabled( this.tasksModel.getSize()>0
         && this.targetsModel.getSize()>0 );
     // Run All is enabled when batches are queued or when Save is possible.
     this.runAllButton.setEnabled( this.batches.size() > 0 || saveBatchButton.isEnabled() );
     this.runSelectedButton.setEnabled( this.batchList.getSelectedIndex() >= 0 );
     this.deleteBatchButton.setEnabled( this.batchList.getSelectedIndex() >= 0 );
     this.closeButton.setEnabled( true );
     this.abortAction.setEnabled( false );
     this.addCurrentProjectButton.setEnabled( true );
     
     this.keepTemporaryButton.setEnabled( true );
     this.saveInSourceButton.setEnabled( true );
     this.saveInDesignatedButton.setEnabled( true );
     this.projectDirectoryPanel.setEnabled( true );
     this.keepTemporaryButton.setEnabled( true );
     this.saveInSourceButton.setEnabled( true );
     this.saveInDesignatedButton.setEnabled( true );
     this.projectDirectoryPanel.setEnabled( true );
    this.changeOptionsButton.setEnabled( true );
     this.addFoldersButton.setEnabled( true );
     this.pasteButton.setEnabled( true );
     // The chooser must exist before asking whether it is native. This call also creates
     // folderFilter, which saveBatch needs.
     this.ensureFolderChooser();
     // With the native chooser, folders are added by dropping or pasting instead
     if( this.folderChooser.isNativeChooser() )
       { this.pasteButton.setText( "Paste projects or folders" );
         this.addFoldersButton.setVisible( false ); }
     else
       { this.pasteButton.setText( "Paste" );
         this.addFoldersButton.setVisible( true ); }
     this.deleteTargetButton.setEnabled( this.targetsList.getSelectedIndex() >= 0 );
     
     this.addTaskButton.setEnabled( true );
     this.deleteTasksButton.setEnabled( this.tasksList.getSelectedIndex() >= 0 );
     // Up needs the lowest selected index to be above 0, and Down needs the highest to be below
     // the last index, matching the guards in moveTaskUp and moveTaskDown.
     this.moveUpButton.setEnabled( this.tasksList.getSelectedIndex() >= 0 && this.tasksList.getMinSelectionIndex() > 0 );
     this.moveDownButton.setEnabled( this
                                     .tasksList.getSelectedIndex() >= 0 
                                     && this.tasksList.getMaxSelectionIndex() < this.tasksModel.getSize() -1 );
     this.detailsButton.setEnabled( this.tasksList.getSelectedIndex() >= 0 );
     
     this.discardOutputButton.setEnabled( true );
     this.saveInSourceOutputButton.setEnabled( true );
     this.saveInDesignatedOutputButton.setEnabled( true );
     this.saveInDesignatedNoPrefixButton.setEnabled( true );
     this.saveInProjectOutputButton.setEnabled( true );
     this.outputDirectoryPanel.setEnabled( true );
     
     this.batchList.setEnabled( true );
     this.targetsList.setEnabled( true );
     this.tasksList.setEnabled( true );
     
     // Runs after the enabling above, so each folder field is greyed again when its mode does not
     // use it.
     this.updateOutputFolderEnabled();
     this.updateProjectFolderEnabled();
     
     // Checked last, so while the main frame is processing, disableForAbort overrides everything
     // set above.
     if( mainFrame.isProcessing() ) // Then exclude manual actions (except selection and "abort" of course)
       disableForAbort();
   } // end updateEnabledState()
  
  /**
   * Disables most items, except for "abort", while running tasks (which run in MainFrame).
   */
  void disableForAbort()
    { this.saveBatchButton.setEnabled( false );
      // Turns off editing and running while a batch runs and turns on abort; close, details and
      // the move buttons are not touched here. It also runs at the end of updateEnabledState
      // whenever the main frame is processing.
      this.runAllButton.setEnabled( false );
      this.runSelectedButton.setEnabled( false );
      this.deleteBatchButton.setEnabled( false );
      // Abort is the only control this method enables.
      this.abortAction.setEnabled( true );
      this.addCurrentProjectButton.setEnabled( false );
      this.addFoldersButton.setEnabled( false );
      this.pasteButton.setEnabled( false );
      this.deleteTargetButton.setEnabled( false );
      
      this.keepTemporaryButton.setEnabled( false );
      this.saveInSourceButton.setEnabled( false );
      this.saveInDesignatedButton.setEnabled( false );
      this.projectDirectoryPanel.setEnabled( false );
      this.changeOptionsButton.setEnabled( false );
      this.addTaskButton.setEnabled( false );
      this.deleteTasksButton.setEnabled( false );
      this.discardOutputButton.setEnabled( false );
      this.saveInSourceOutputButton.setEnabled( false );
      this.saveInDesignatedOutputButton.setEnabled( false );
      this.saveInDesignatedNoPrefixButton.setEnabled( false );
      this.saveInProjectOutputButton.setEnabled( false );
      this.outputDirectoryPanel.setEnabled( false );
      // The lists are disabled too, so selecting a batch cannot reload the panels during a run.
      this.batchList.setEnabled( false );
      this.targetsList.setEnabled( false );
      this.tasksList.setEnabled( false );
    }
  }// end BatchDialog
