package com.quarebex.stacker.gui.chooser;

import com.quarebex.stacker.gui.FileChooserDialog;
import com.quarebex.stacker.gui.MainFrame;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

/**
 * File system view class used to make zip files appear as a folder in a file chooser.
 */
public class ZipAwareFileSystemView extends FileSystemView {
	public ZipAwareFileSystemView() throws IOException {}

	static HashMap<String, Icon> iconCache = new HashMap<String, Icon>();
	static ZipAwareFileSystemView instance;
	static FileSystemView defaultView;
	
	/**
	 * Created once, on the first call. defaultView handles normal file system work. If creation
	 * fails, the exception is swallowed and later calls try again.
	 */
	public static ZipAwareFileSystemView getInstance() {
		if (instance == null) {
			try {
				instance = new ZipAwareFileSystemView();
				defaultView = FileSystemView.getFileSystemView();
			} catch (Exception e) {
				/* Nothing */
			}
		}
		return instance;
	}

	/**
	* Creates a new folder with a default folder name.
	*/
	public File createNewFolder(File containingDir) throws IOException {
		File newFolder = null;
		// Inside a zip no folder is made, and null is returned.
		if(!(containingDir instanceof ZipFileProxy) && !(containingDir instanceof ZipEntryFile)) {
			// Use the default approach for normal filesystem
			newFolder = defaultView.createNewFolder(containingDir);
		}
		return newFolder;
	}
	
	/**
	 * Intercept files known to be zip files
	 */
	public File createFileObject(String path) {
		File result = null;
		// Example on Windows: "C:\x\pics.zip\a\b.tif" gives the zip "C:\x\pics.zip" and the entry
		// "a/b.tif". Entry separators become "/" to match zip entry names.
		int zipIndex = path.toLowerCase().indexOf(".zip" + File.separator);
		
		// Determine if this is a zip file. Check for separator character
		// then look for foward slash. We then determine the best separator
		// character to split prefix the next search on.
		if (zipIndex < 0) zipIndex = path.toLowerCase().indexOf(".zip/");
		
	    if (zipIndex >= 0) {
			// the const 4 here represents the length of the zip extension (.zip)
			String zipFileName = path.substring(0, zipIndex + 4);
			File zipFile = new File(zipFileName);
			// Each call builds a new proxy, which opens and indexes the archive again.
			ZipFileProxy zipFileProxy = new ZipFileProxy(zipFile);
	
			// The const 5 is the next chracter following the zip extension (.zip) and
			// the separator character
			String zipEntryFile = path.substring(zipIndex + 5).replaceAll("\\" + File.separator, "/");
			result = zipFileProxy.getEntryFile(zipEntryFile);
	    } else {
			result = new File(path); 
	    }
	    return result; 
	}

	/**
	 * Replace ZipEntryFile with another ZipEntryFile rather than a File
	 */
	public File createFileObject(File dir, String filename) {
	    File f;
	    if (dir instanceof ZipEntryFile) {
			ZipEntryFile zipEntryFileProxy = (ZipEntryFile) dir;
			// Construct full path name for this ZipEntryFile
			f = new ZipEntryFile(zipEntryFileProxy.zipProxy, zipEntryFileProxy.zipFile, dir.getPath() + filename, dir); 
	    } else {
			f = super.createFileObject(dir, filename);
	    }
	    return f; 
	}

	public File getChild(File parent, String fileName) {
	    File f;
	    if (parent instanceof ZipEntryFile) {
	    	ZipEntryFile zipEntryFileProxy = (ZipEntryFile) parent;
	    	// A directory entry's path ends in "/", so "a/" plus "b.tif" gives "a/b.tif".
	    	f = new ZipEntryFile(zipEntryFileProxy.zipProxy, zipEntryFileProxy.zipFile, parent.getPath() + fileName, parent); 
	    } else {
			f = super.getChild(parent, fileName);
	    }
	    return f; 
	}

	public String getSystemDisplayName(File f) {
	    String displayName = f instanceof ZipEntryFile? f.getName(): super.getSystemDisplayName(f);
	    return displayName; 
	}


	public File getParentDirectory(File dir) {
		File parent = dir instanceof ZipEntryFile? dir.getParentFile(): super.getParentDirectory(dir);
		return parent;
	}

	public File[] getFiles(File parent, boolean useFileHiding) {
	    File[] files;
	    // Any name ending in ".zip" is listed as a folder through a new proxy, starting at the
	    // top-level "" key.
	    if (parent.getName().toLowerCase().endsWith(".zip")) {
			ZipFileProxy zipFileProxy = new ZipFileProxy(parent);
			files = zipFileProxy.getFiles("");
	    } else {
	    	files = parent instanceof ZipEntryFile? parent.listFiles(): super.getFiles(parent, useFileHiding);
	    }
	    return files;
	}

	public Boolean isTraversable(File f) {
		boolean isDirectory;
	    // A .zip file is always traversable, even before it has been opened.
	    if (f.getName().toLowerCase().endsWith(".zip")) {
	    	isDirectory = true;
	    } else {
	    	if(f instanceof ZipEntryFile) {
	    		isDirectory = ((ZipEntryFile)f).isDirectory();
	    	} else {
	    		isDirectory = super.isTraversable(f).booleanValue();
	    	}
	    }
	    return isDirectory? new Boolean(true): new Boolean(false); 
	}

	/**
	 * Returns null when the file cannot be opened. Errors are dropped.
	 */
	public InputStream openStream(File f) {
		InputStream stream = null;
		try {
			if (f instanceof ZipEntryFile) {
				stream = ((ZipEntryFile)f).openStream();
			} else {
				stream = new FileInputStream(f);
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {}
	   	return stream;
	}

	/**
	 * Return a temporary file matching the virtual file type to show the correct file type icon.
	 */
	public Icon getSystemIcon(File f) {
	   	// A virtual file has no real file to ask for an icon. A non-directory gets an empty file
	   	// of the same name, created briefly in the application temp directory. Icons are cached by
	   	// lowercased extension with its dot, for example ".tif". Names without an extension are
	   	// not cached.
	   	Icon icon = null;
		if (f instanceof ZipFileProxy || f instanceof ZipEntryFile) {
			// This is a virtual file of some kind
			String fname = f.getName();
			// Only the last path part is kept, so the temp file lands directly in the temp
			// directory.
			int sepIndex = fname.lastIndexOf("/");
			if (sepIndex >=0) {
				fname = fname.substring(sepIndex + 1);
			}
		
			String extString = null;
			int extIndex = fname.lastIndexOf(".");
			if (extIndex >= 0) {
				extString = fname.substring(extIndex).toLowerCase();
				icon = iconCache.get(extString);
			}

			if(icon == null) {
				File tmpFile = new File(MainFrame.getApplicationTempDirectory(), fname);
				// Create a temporary file to use for associating an icon
				try	{
					if (f.isDirectory()) {
						// The temp directory is a real folder, so its icon stands in for a virtual
						// directory.
						icon = super.getSystemIcon(tmpFile.getParentFile());
					} else {
						tmpFile.createNewFile();
					    icon = super.getSystemIcon(tmpFile);
			    		tmpFile.delete();	// We don't need the physical file anymore
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				
				if(extString != null) {
					iconCache.put(extString, icon);
				}
			}
	    } else {
	    	icon = super.getSystemIcon(f);
	    }
	    return icon; 
	}

	/**
	 * Install the zip-aware file system view in the given dialog.
	 */
	public static void register(FileChooserDialog fd) {
		fd.setFileSystemView(getInstance());
	}
}
