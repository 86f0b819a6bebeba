package com.quarebex.stacker.gui.chooser;

import com.quarebex.stacker.engine.Project;
import com.quarebex.stacker.gui.MainFrame;

import java.awt.Toolkit;
import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.filechooser.FileView;

/**
 * File View class for use with a file chooser.  Provides information on project files.
 */
public class StackerFileView extends FileView {
	/**
	 * Loaded on first use and shared by all instances.
	 */
	static Icon directoryIcon = null;
	/** Array of filesystem root files. */
	static File[] rootDirectories = null;

	/**
	 * A null return here, and from getName and getTypeDescription, leaves the value to the
	 * chooser's default.
	 */
	@Override
	public String getDescription(File f) { return null; }

	/**
	 * Assign a particular icon to directories.  Project directories get the application icon.
	 */
	@Override
	public Icon getIcon(File f) {
		Icon icon = null;

		// A project directory is one that isTraversable rejects. It gets the application icon. For
		// every other file, null lets the chooser use its default icon.
		if(f.isDirectory() && !isTraversable(f)) {
			// This is a project directory, give it the application icon.
			if (directoryIcon == null) {
				directoryIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(MainFrame.class.getResource("icons/16x16.gif")));
			}
			icon = directoryIcon;
		} else {
			// There's no special FILE icon we've seen fit to assign.
			icon = null;
		}
		return icon;
	}

	@Override
	public String getName(File f) { return null; }

	@Override
	public String getTypeDescription(File f) { return null; }

	/**
	 * The roots are fetched once and kept for later calls. Paths are compared in canonical form,
	 * and a root whose path cannot be resolved is skipped.
	 */
	@Override
	public Boolean isTraversable(File f) {
		// Root directories are always traversable
		if (rootDirectories == null) rootDirectories = File.listRoots();
		for(File rd : rootDirectories) {
			try {
				if (rd.getCanonicalPath().equals(f.getCanonicalPath())) return Boolean.TRUE;
			} catch (Exception e) {/* ignore */}
		}

		// Otherwise, project directories are not traversable, all other files are.
		boolean traversable = true;
		String name = f.getName();
		// Example: folder "A" counts as a project when it holds a readable file "A" plus
		// ProjectExtension.
		File infile = new File(f, name + Project.PROJECT_EXTENSION);
		if(infile.exists() && infile.canRead()) {
			traversable = false;
		}
		return new Boolean(traversable);
	}
}
