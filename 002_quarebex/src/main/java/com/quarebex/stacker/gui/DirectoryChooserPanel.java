/*
 * Pairs a text field holding a path with a Choose button that opens a chooser and writes the
 * selection back into the field. Every document change to the field, whether typed or set by code,
 * is passed to at most one ActionListener. The event's command string is the current text. The
 * panel starts in directory mode, and setFileMode switches it to file selection. The chooser's
 * size is restored and saved under a preference key around each showing.
 */
package com.quarebex.stacker.gui;

import com.quarebex.stacker.gui.chooser.ZipAwareFileSystemView;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
   Contains a textfield with a file path in it,
   and a browse button.
   If applicable, generates an ActionEvent when
   the path is changed.
*/ 
public class DirectoryChooserPanel extends JPanel
{
  /**
   * Static and never changed, so every event carries id 0.
   */
  static int actionId = 0;
  JTextField pathField;
  JButton chooseButton = new JButton("Choose");
  MainFrame frame;
  FileChooserDialog chooser;
  /**
   * Holds a single listener, and setListener replaces rather than adds.
   */
  ActionListener listener = null;
  boolean directoryMode;
    
  public DirectoryChooserPanel(final MainFrame frame)
  {
    this.frame = frame;
    pathField = new JTextField(28);
    // setText on a non-empty field usually fires a remove and then an insert, so the listener may
    // first see an empty path.
    pathField.getDocument().addDocumentListener(new DocumentListener() {
        public void changedUpdate(DocumentEvent e) { fireChanged(); }
        public void removeUpdate(DocumentEvent e) { fireChanged(); }
        public void insertUpdate(DocumentEvent e) { fireChanged(); } 
      });
    pathField.setMinimumSize(new Dimension(200, 10));
    // The field is still empty here, and new File("").getParentFile() is null, so null is passed
    // as the starting directory.
    chooser = new FileChooserDialog(new File(pathField.getText()).getParentFile());
    ZipAwareFileSystemView.register(chooser);
    chooser.setFileSelectionMode(FileChooserDialog.DIRECTORIES_ONLY);
    directoryMode = true;

    chooseButton = new JButton("Choose");
    chooseButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e)
        {
          // The chooser restarts at whatever path the field holds now, not at its last location.
          chooser.setCurrentDirectory(new File(pathField.getText()));
          chooser.setApproveButtonText("Select");
          frame.restoreChooserSize(chooser, PreferenceDefaults.browseWidgetFileChooserSizeKey);
          int choice;
          // Directory mode uses the save dialog, in which the user can type a name that need not
          // exist; file mode uses the open dialog.
          if (directoryMode)
            choice = chooser.showSaveDialog(frame);
          else
            choice = chooser.showOpenDialog(frame);
          frame.saveChooserSize(chooser, PreferenceDefaults.browseWidgetFileChooserSizeKey);
          if (choice == FileChooserDialog.APPROVE_OPTION)
          {
            File file = chooser.getSelectedFile();
            String fileName = file.getPath();
            // If the choice is not an existing directory, its parent is kept, e.g. a typed
            // /photos/set1/new gives /photos/set1, and a parentless path gives an empty string.
            if (directoryMode && (! file.exists() || ! file.isDirectory())) {
              fileName = file.getParent();
              if (fileName == null) fileName = "";
            }
            pathField.setText(fileName);
          }
        }});
    add(pathField);
    add(chooseButton);
    setAlignmentX(LEFT_ALIGNMENT);
  }

  void fireChanged() {
    System.out.println("DirectoryChooserPanel " + getName() + " filename changed to " + pathField.getText());
    if (listener != null) listener.actionPerformed(new ActionEvent(this, actionId, pathField.getText()));
  }

  public void setListener(ActionListener listener) { this.listener = listener; }
  public void setFileMode() { directoryMode = false; 
    chooser.setFileSelectionMode(FileChooserDialog.FILES_ONLY);
  }
  public void setEnabled(boolean v)
  {
    pathField.setEnabled(v);
    chooseButton.setEnabled(v);
  }
  
  /**
   * The caret moves to 0 so the start of a long path stays visible.
   */
  public void setPathText(String text) { pathField.setText(text); pathField.setCaretPosition(0); }
  /** Same as setPathText. */
  public void setPath(String text) { setPathText(text); }

  /**
   * Also names the text field, the button and the chooser, deriving each name from the panel's
   * name.
   */
  public void setName(String name) 
  { super.setName(name); 
    pathField.setName(name + " Directory Name"); 
    chooseButton.setName(name + " Directory Browse Button"); 
    chooser.setName(name + " File Chooser"); 
  }

  public String getPath() { return pathField.getText(); }
  /**
   * Returns the field text as is, so in file mode it is a file path.
   */
  public String getDirectory() { return getPath(); }
  public JTextField getPathField() { return pathField; }
  public void setChooserTitle(String title) { chooser.setDialogTitle(title); }
  public void setToolTipText(String t) { chooseButton.setToolTipText(t);
    pathField.setToolTipText(t);
  }
}
