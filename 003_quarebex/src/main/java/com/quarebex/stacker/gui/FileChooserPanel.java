/*
 * Pairs a path text field with a Choose button that opens a FileChooserDialog and writes the
 * approved path back into the field. The panel starts in directory mode, and setFileMode switches
 * both the flag and the dialog. Around each showing, MainFrame restores the dialog's size from the
 * directoryChooserSize preference and then saves it. The name, enabled state and tooltip set on
 * the panel are passed on to the field and the button.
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

public class FileChooserPanel extends JPanel {
  
  /**
   * Children get names derived from the panel's, so a panel named "Output" gives a field named
   * "Output Directory Name".
   */
  @Override
  public void setName(String name) {
    super.setName(name);
    
    pathField.setName(name + " Directory Name");
    browseButton.setName(name + " Directory Browse Button");
    chooser.setChooserName(name + " File Chooser");
  }

  JTextField pathField;
  JButton browseButton = new JButton("Choose");
  MainFrame mainFrame;
  FileChooserDialog chooser;
  boolean directoryMode;
  
  public FileChooserPanel(MainFrame mainFrame) {
    this.mainFrame = mainFrame;
    
    pathField = new JTextField(28);
    pathField.setMinimumSize(new Dimension(200, 10));
    
    // The field is still empty here, so new File("") has no parent and the dialog starts with a
    // null directory.
    chooser = new FileChooserDialog(new File(pathField.getText()).getParentFile());
    ZipAwareFileSystemView.install(chooser);
    chooser.setSelectionMode(FileChooserDialog.DIRECTORY_MODE);
    directoryMode = true;
    
    browseButton = new JButton("Choose");
    browseButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Preselects whatever path is currently typed in the field.
        chooser.setSelectedFile(new File(pathField.getText()));
        chooser.setApproveButtonText("Select");       
        FileChooserPanel.this.mainFrame.restoreChooserSize(chooser, PreferenceKeys.directoryChooserSize);
        int dialogResult;
        if (directoryMode) 
          dialogResult = chooser.showDirectoryDialog(FileChooserPanel.this.mainFrame);
        else
          dialogResult = chooser.showFileDialog(FileChooserPanel.this.mainFrame);
        // The size is saved whether the dialog was approved or cancelled.
        FileChooserPanel.this.mainFrame.saveChooserSize(chooser, PreferenceKeys.directoryChooserSize);
        if (dialogResult == FileChooserDialog.APPROVE_OPTION) {
          File file = chooser.getSelectedFile();
          String path = file.getPath();
          // In directory mode, a selection that is not an existing directory is replaced by its
          // parent, so a typed "/data/new" becomes "/data"; a name with no parent becomes an empty
          // string.
          if (directoryMode && ((!file.exists()) || (!file.isDirectory()))) {
            path = file.getParent();
            if (path == null) path = "";
          }
          pathField.setText(path);
        }
      }
    });
    
    add(pathField);
    add(browseButton);
    
    setAlignmentX(LEFT_ALIGNMENT);
  }
  
  /**
   * Both the flag and the dialog mode must change together, since the button handler picks
   * showFileDialog from the flag.
   */
  public void setFileMode() {
    directoryMode = false;
    chooser.setSelectionMode(FileChooserDialog.FILE_MODE);
  }

  /**
   * Only the children change; super.setEnabled is not called, so the panel's own enabled flag
   * stays as it was.
   */
  @Override
  public void setEnabled(boolean enabled) {
    pathField.setEnabled(enabled);
    browseButton.setEnabled(enabled);
  }

  public void setPath(String name) { pathField.setText(name); }

    public void updatePath(String path){
        this.setPath(path);
    }
  public String getPath() { return pathField.getText(); }

    public String getPathText(){
        return this.getPath();
    }
  public JTextField getPathField() { return pathField; }
  public void setDialogTitle(String title) { chooser.setDialogTitle(title); }
  
  @Override
  public void setToolTipText(String text) {
    browseButton.setToolTipText(text);
    pathField.setToolTipText(text);
  }
}
