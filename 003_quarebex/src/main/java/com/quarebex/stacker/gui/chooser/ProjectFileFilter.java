package com.quarebex.stacker.gui.chooser;

import com.quarebex.stacker.engine.Project;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * FileFilter to accept project files.
 *
 */
public class ProjectFileFilter extends FileFilter {

	/**
	 * Accept this file?
	 */
    public boolean accept(File f) {
        // Only the file name is lowercased, so case is ignored only when ProjectExtension is
        // lowercase. Directories are always accepted so the user can browse.
        return f.getName().toLowerCase().endsWith(Project.PROJECT_EXTENSION) || f.isDirectory();        
    }

    /** @return Human-readable description of this file filter */
	public String getDescription() { return "Focus Merge projects"; }
}
