/*
 * On Windows only, checks whether the native look-and-feel has crashed the JVM before, and if so
 * switches the stored look-and-feel preference to the cross-platform one. It does nothing when the
 * preference already says "JavaDefault". Otherwise addFiles gathers the top-level entries of the
 * application root, the system temp directory and the application data directory. Every hs_err_pid
 * crash log among them is scanned for a frame inside one runtime DLL. A single match is enough:
 * the preference is rewritten, the preferences file is saved, and the user is told of the change.
 */
package com.quarebex.stacker.gui;

import com.quarebex.util.GuiProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.swing.JOptionPane;

public class AppInitializer
{
	public static void fixLookAndFeel()
	{
        if (ComputerConfiguration.isWindows())
        {
        	GuiProperties guiProperties = MainFrame.staticLoadGUIProperties();
        	String sll = guiProperties.getProperty(PreferenceDefaults.lookAndFeelKey);
        	if ("JavaDefault".equals(sll))
        	{
        		System.out.println("Preferences.SCREENLAYOUT_LOOKANDFEEL is already JavaDefault");
        		return;
        	}
        	
			// Only the top level of each directory is gathered; subdirectories are listed as
			// entries but not searched.
			Vector<File> allFiles = new Vector<File>();
			File applicationRoot =  MainFrame.getApplicationRootDirectory();
			addFiles(applicationRoot, allFiles);
			addFiles(new File(System.getProperty("java.io.tmpdir")), allFiles);
			addFiles(MainFrame.getApplicationDataDirectory(), allFiles);

			// look through the hs_err_pid* files
			boolean foundCrash = false;
			for (File file : allFiles)
			{
				if (file.getName().startsWith("hs_err_pid"))
				{
					try
					{
						BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
						String line;
						while ((line = br.readLine()) != null)
						{
							// Every matching line is logged and scanning continues, so one log can
							// report several matches.
							if (line.contains("[msvcr100.dll+0x"))
							{
								System.out.println("File " + file.getPath() + " contains " + 
									"\"" + line + "\"" +
									", suggesting look and feel crash.");
								foundCrash = true;
							}
						}
						br.close();
					}
					catch (Exception ex)
					{
						// Skip this file if we cannot read it
					}
				}
			}
			// Without any matching crash line the preferences are left untouched.
			if (!foundCrash) return;
			System.out.println("Detected hs_err_pid file containing \"[msvcr100.dll+0x\", setting Java look-and-feel");
			System.out.println("Rewriting zerenstk.cfg to say Preferences.SCREENLAYOUT_LOOKANDFEEL=JavaDefault");
			guiProperties.setProperty(PreferenceDefaults.lookAndFeelKey,"JavaDefault");
			MainFrame.saveProperties(guiProperties);
			JOptionPane.showMessageDialog(null, 
				"Note: \n" +
				"Windows native Look & Feel is not working for Java applications on this computer.\n" +
				"PhotoMerge Studio has been reset to use the Java cross-platform Look & Feel.");
		}
	}
	
	/**
	 * A null directory is ignored; listFiles returns null when the path is not a directory or
	 * cannot be read, and that case is logged and adds nothing.
	 */
	static void addFiles(File dir, Vector<File> files)
	{
		if (dir==null) return;
		File [] list = dir.listFiles();
		if (list==null)
		{
			System.out.println("Directory " + dir.getPath() + ", listFiles says no such directory, or I/O error.");
		}
		else
		{
			for (File file : list)
			{
				files.add(file);
			}
		}
	}
}
