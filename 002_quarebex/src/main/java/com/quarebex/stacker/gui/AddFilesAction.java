/*
 * Lets the user pick one or more image or archive files in a multi-selection chooser and hands
 * them to the main frame. The constructor sets up one chooser, and every invocation reuses it.
 * actionPerformed restores the chooser's saved size, shows it modally, and saves the size back. It
 * then passes the selection to MainFrame.addFiles, but only when the user approves.
 */
package com.quarebex.stacker.gui;

import com.quarebex.stacker.gui.chooser.ImagePreviewPanel;
import com.quarebex.stacker.gui.chooser.ZipAwareFileSystemView;
import com.quarebex.stacker.gui.chooser.ExtensionFileFilter;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;

public class AddFilesAction extends AbstractAction
{
  MainFrame frame;
  /**
   * Static, so all instances share it; it is read only while a chooser is being built, and while
   * it is null the chooser keeps its own starting directory.
   */
  static String lastDirectory = null;
  FileChooserDialog chooser = new FileChooserDialog(FileChooserDialog.MULTI_SELECTION_FLAG);
  ExtensionFileFilter filter;
  
  AddFilesAction(MainFrame frame) {
    
    if (lastDirectory != null)
      chooser.setCurrentDirectory(new File(lastDirectory));
    
    chooser.setName("Add Files File Chooser");
    ZipAwareFileSystemView.register(chooser);

    this.frame = frame;

    putValue(SHORT_DESCRIPTION, "Adds input files to the current project.");
    putValue(NAME, "Add File(s)");

    // The image preview accessory is attached only when the augment-choosers preference is true,
    // so the chooser has no side panel otherwise.
    if (frame.getGUIProperties().getBoolean(PreferenceDefaults.augmentJFileChoosersKey)) {
      chooser.setAccessory(new ImagePreviewPanel(chooser));
    }
    
    filter = new ExtensionFileFilter(
            new String[] {"jpg", "jpeg", "tif", "tiff", "png", "bmp", "zip", "zsy"},
            "Image files that can be stacked (JPEG or TIFF)", 
            new String[] {""});
    chooser.setMultiSelectionEnabled(true);
    // The filter is both added to the choosable list and selected as the active one, so the dialog
    // opens already restricted to these extensions.
    chooser.addChoosableFileFilter(filter);
    chooser.setFileFilter(filter);
    chooser.setDialogTitle("Add source files");
    chooser.setApproveButtonText("Add");
    chooser.setApproveButtonToolTipText("Add selected file(s) to project.");
  }

  public void actionPerformed(ActionEvent e) {
    chooser.setRescanOnShow(true);
       
    // Size is restored before showing and saved right after, whatever the user chose, so a resize
    // survives even a cancelled dialog.
    frame.restoreChooserSize(chooser, PreferenceDefaults.sourceFileChooserSizeKey);
    
    int choice = chooser.showOpenDialog(frame);
    
    frame.saveChooserSize(chooser, PreferenceDefaults.sourceFileChooserSizeKey);
    if (choice == FileChooserDialog.APPROVE_OPTION)
    {
      File[] files = chooser.getSelectedFiles();
      for (File file : files) System.out.println("File path = " + file.getPath());
      frame.addFiles(files);
    }
  }

  public FileChooserDialog getChooser() { return chooser; }
  public ExtensionFileFilter getFilter() { return filter; }
}
