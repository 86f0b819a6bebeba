package com.quarebex.stacker.gui.chooser;

import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 * FileFilter for file choosers that tests the file extension.
 *
 */
public class ExtensionFileFilter extends FileFilter {
	
	public static String SUPPORTS_16_BIT_RGB = "Supports 16 bit RGB";
	public static String SUPPORTS_COMPRESSION_QUALITY = "Supports compression quality";
	public static String SUPPORTS_COMPRESSION_TYPE = "Supports compression type";

	/** Filename extensions for this filter. */
	Vector<String> extensions = new Vector<String>();
	/** Open vector of names of file formats */
	Vector<String> names;

	/** File filter description */
	String description;

	/**
	 * @param exts File extensions to look for.
	 */
	public ExtensionFileFilter (String[] exts, String descript, String[] _names) {
		// Extensions are lowercased here and in getExtension, so matching ignores case.
		for(String ext: exts) extensions.add(ext.toLowerCase());
		names = new Vector<String>();
		for (String s: _names) names.add(s);
		description = descript;
	}

	/**
	 * @param name format name to check
	 */
	public boolean containsName (String name) {
		// Format names match exactly, with case.
		return names.contains(name);
	}

	public String getDefaultExtension () {
		// This is the first extension given to the constructor. With an empty array, this call
		// throws.
		return extensions.get(0);
	}

	/**
	 * Accept this file?
	 * @param f The file.
	 * @return True if the file is okay to use.
	 */
	public boolean accept(File f) {
		boolean acceptThis = false;
		
		// Directories are always accepted so the user can navigate.
		if (f.isDirectory()) {
			// This is a directory, accept it
			acceptThis = true;
			
		} else {
			// See if it has this extension
			String ext = getExtension(f);
			
			if(ext != null) {
				for (String x: extensions) {
					// See if it's one of the extensions we accept.
					if(x.equals(ext)) acceptThis = true;
				}
			}
			
		}
		return acceptThis;
	}

	/**
	 * @return Description given in constructor.
	 */
	public String getDescription() { return description; }

	/*
	 * Get the extension of a file.
	 */  
	public static String getExtension(File f) {
		String ext = null;
		String s = f.getName().toLowerCase();
		int i = s.lastIndexOf('.');

		// The name needs a dot that is neither first nor last. "photo.TIF" gives "tif". ".hidden"
		// and "name." give null.
		if (i > 0 &&  i < s.length() - 1) {
			ext = s.substring(i+1).toLowerCase();
		}
		return ext;
	}
}
