package com.quarebex.stacker.gui.chooser;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Virtual file used to represent the top level of a zip file using ZipFile methods.
 */
public class ZipFileProxy extends File {
	/**
	 * Maps each directory path, with its trailing slash, to a map of the full entry names it
	 * holds. "" is the top level. The values are unused.
	 */
	protected Map entryMap;
	private ZipFile zipFile;
	private File realFile;

	public ZipFileProxy(File realFile) {
		// The File superclass holds the absolute path, but getPath, exists and getName use
		// realFile.
		super(realFile.getAbsolutePath());
		try {
			entryMap = new HashMap();
			this.realFile = realFile;
			// Add trivial top-level map
			entryMap.put("", new HashMap());
			// If opening fails, the error is printed and the object is still constructed.
			zipFile = new ZipFile(realFile, ZipFile.OPEN_READ);
			// Indexing creates any missing parent directory map as it goes, so entries may
			// appear in any order and directories need no explicit entry.
			indexEntries(zipFile.entries());
		} catch (IOException ex) {
			System.out.println(ex.getMessage());
			ex.printStackTrace();
		}
	}

	public String getPath() { return realFile.getPath(); }
	public boolean exists() { return realFile.exists();}
	public String getName() { return realFile.getName();}

	/**
	 * Return an array containing details of the entries. Only the first
	 * level is provided - if the entries provided are directories
	 * the client must call this method using the directories name in
	 * order to drill down further.
	 * @param dir the directory to retrieve
	 * @return the entries of that directory
	 */
	public File[] getFiles(String dir) {
		System.out.println("ZipFileProxy::getFiles for dir=[" + dir + "]");
		// dir must be an entryMap key, including its trailing slash. Example: "a/" yields entries
		// such as "a/b.tif".
		Map map = (Map) entryMap.get(dir);
		File[] fileArray = new File[map.size()];
		// Copy the entries for this directory into the array
		int i = 0;
		for(Object entry : map.keySet()) {
			fileArray[i++] = new ZipEntryFile(this, zipFile, (String) entry, this);
		}
		return fileArray;
	}

	/** Return a virtual file for the entry with the given path. */
	public File getEntryFile(String path) {
		return new ZipEntryFile(this, zipFile, path, this);
	}

	/**
	 * Parse through the indexed entries contained in the zip file.
	 * Directory entries are stored in a map. Each directory has a key into
	 * the map, and every entry is added to the map of its parent directory.
	 */
	private void indexEntries(Enumeration entries) {
		while (entries.hasMoreElements()) {
			ZipEntry zipEntry = (ZipEntry) entries.nextElement();
			String name = zipEntry.getName();
			String tmpName = name;;
			// Strip the last '/' if this is a directory. This makes it easier to parse
			if (zipEntry.isDirectory()) tmpName = name.substring(0, name.length() - 1);
			// Get the parent directory name
			int index = tmpName.lastIndexOf("/");
			// Example: directory "a/b/" is trimmed to "a/b", so its parent is "a/". An entry with
			// no slash goes under "".
			String parentName = "";
			if (index != -1) parentName = tmpName.substring(0, index + 1);
			// Get the entry name
			String entryName = tmpName;
			if (index != -1) name.substring(index + 1);

			if (zipEntry.isDirectory()) {
				dirMap(name);
			}
			// Add the entry name to the parent map keyed by the parent name
			dirMap(parentName).put(name, "");
		}
	}

	/** Return the map for the given directory, creating it and registering it in its parent if missing. */
	private Map dirMap(String dirName) {
		Map map = (Map) entryMap.get(dirName);
		if (map == null) {
			map = new HashMap();
			entryMap.put(dirName, map);
			if (dirName.length() > 0) {
				String trimmed = dirName.substring(0, dirName.length() - 1);
				int index = trimmed.lastIndexOf("/");
				dirMap(index == -1 ? "" : trimmed.substring(0, index + 1)).put(dirName, "");
			}
		}
		return map;
	}

	public String toString() { return "ZipFileProxy(real_file=" + realFile + ", zipfile=" + zipFile + ")"; }
}
