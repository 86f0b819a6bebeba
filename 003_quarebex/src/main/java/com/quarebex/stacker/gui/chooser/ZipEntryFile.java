package com.quarebex.stacker.gui.chooser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Virtual file representing an entry in a zip file.
 */
public class ZipEntryFile extends File {
	ZipFileProxy zipProxy;
	ZipFile zipFile;
	String name;
	String path;
	File parent = null;
	ZipEntry entry = null;

	public ZipEntryFile (ZipFileProxy zipProxy, ZipFile zipFile, String path, File parent) {
		// The File superclass gets an empty path. The path methods below are overridden to use the
		// entry instead.
		super("");
		this.zipProxy = zipProxy;
		this.zipFile = zipFile;
		this.path = path;
		this.parent = parent;
		// path must name an entry in zipFile. A directory path ends in "/".
		entry = zipFile.getEntry(path);
		// A folder known only from the paths of its files has no entry of its own.
		if (entry == null && path.endsWith("/")) entry = new ZipEntry(path);
		String tmpPath = path;
		// Examples: "a/b/" gives name "b", "a/c.tif" gives "c.tif", and "c.tif" stays "c.tif".
		if (entry.isDirectory()) tmpPath = path.substring(0, path.length() - 1);
		int index = tmpPath.lastIndexOf("/");
		name = tmpPath;
		if (index != -1) name = tmpPath.substring(index + 1);
	}

	/** Entries always exist. */
	public boolean exists() { return true;}
	/** Return a true to indicate we can read using this object. */
	public boolean canRead() { return true; }
	/** Return a false to indicate we cannot write using this object. */
	public boolean canWrite() { return false; }

	/** Return the hashcode of the entry name. */
	public int hashCode() { return name.hashCode() ^ 1234321; }

	/** Return the entry name. */
	public String getName() { return name; }
	/** Return the path defined in the entry */
	public String getPath() { return path; }

	/** Return a true if the entry is a directory.*/
	public boolean isDirectory() { return entry.isDirectory(); }
	/** Return a true if the entry is not a directory.*/
	public boolean isFile() { return !isDirectory(); }

	/** We return true to indicate the path is always absolute */
	public boolean isAbsolute() { return true; }
	/** Same as the canonical path */
	public String getAbsolutePath() { return getCanonicalPath(); }
	/** Zip file name followed by the entry path */
	public String getCanonicalPath() { return zipFile.getName() + File.separator + path; }
	/** This file is already absolute */
	public File getAbsoluteFile() { return this; }
	/** This file is already canonical */
	 public File getCanonicalFile() { return this; }
	/** Return the parent file */
	public File getParentFile() { return parent; }

	/**
	 * Two entries are equal when their zip file names and entry paths match. Equal paths mean
	 * equal names, so hashCode, which uses the name, agrees with equals. getAbsolutePath joins the
	 * zip name, the platform separator and the "/" entry path, for example "pics.zip\a/b.tif" on
	 * Windows.
	 */
	public boolean equals(Object obj) {
	boolean flag = false;
		if ((obj instanceof ZipEntryFile) && ((ZipEntryFile)obj).getAbsolutePath().equals(getAbsolutePath())) {
			flag = true;
		}
		return flag;
	}

	/**
	* Return an InputStream to this ZipEntryFile
	*/
	public InputStream openStream() throws IOException {
		return zipFile.getInputStream(entry);
	}

	/**
	 * Return an array containing details of the entries.
	 * @return the entries of this directory
	 */
	public File[] listFiles() {
		// The path, trailing slash included, must be a directory key in the proxy's entryMap.
		Map map = (Map) zipProxy.entryMap.get(path);
		File[] fileArray = new File[map.size()];
		// Copy the entries for this directory into the array
		int i = 0;
		for(Object entry : map.keySet()) {
			fileArray[i++] = new ZipEntryFile(zipProxy, zipFile, (String) entry, this);
		}
		return fileArray;
	}


	public String toString() { return "ZipEntryFileProxy(name=" + name + ",path=" + path + ")"; }
}
