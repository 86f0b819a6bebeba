/*
 * On Windows, switches the saved look-and-feel preference to "JavaDefault" when JVM fatal error
 * logs point to a crash in a native runtime library. resetLookAndFeelIfCrashed collects the
 * top-level files of the application root, temp and application data directories through
 * addDirectoryFiles. It scans each hs_err_pid* file line by line for the marker, and on any hit
 * writes the preference, passes the properties to MainFrame.onItemRemoved and shows a notice.
 */
package com.quarebex.stacker.gui;

import com.quarebex.util.GuiProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.swing.JOptionPane;

public class LookAndFeelRecovery{
	public static void resetLookAndFeelIfCrashed(){
		if(ComputerConfiguration.isWindows()){
			//read prefs
			GuiProperties p=MainFrame.staticLoadGUIProperties();
			// Already on the cross-platform setting, so scanning is skipped.
			if("JavaDefault".equals(p.getProperty(PreferenceDefaults.lookAndFeel))){
				System.out.println("Preferences.SCREENLAYOUT_LOOKANDFEEL is already JavaDefault");
				return;
			}
			Vector<File>files=new Vector<File>();
			addDirectoryFiles(MainFrame.getApplicationRootDirectory(),files);
			addDirectoryFiles(new File(System.getProperty("java.io.tmpdir")),files);
			addDirectoryFiles(MainFrame.getApplicationDataDirectory(),files);
			boolean foundError=false;
			for(File f:files){
				String name=f.getName();
				if(!name.startsWith("hs_err_pid"))
					continue;
				// An unreadable file is skipped and the remaining files are still scanned.
				try{
					BufferedReader fin=new BufferedReader(new InputStreamReader(new FileInputStream(f)));
					String line;
					while((line=fin.readLine())!=null){
						if(line.contains("[msvcr100.dll+0x")){
							System.out.println("File "+f.getPath()+" contains \""+line+"\", suggesting look and feel crash.");
							foundError=true;
						}
					}
					fin.close();
				}catch(Exception e){
					//skip this one
				}
			}
			if(foundError){
				System.out.println("Detected hs_err_pid file containing \"[msvcr100.dll+0x\", setting Java look-and-feel");
				System.out.println("Rewriting zerenstk.cfg to say Preferences.SCREENLAYOUT_LOOKANDFEEL=JavaDefault");
				p.setProperty(PreferenceDefaults.lookAndFeel,"JavaDefault");
				MainFrame.onItemRemoved(p);
				JOptionPane.showMessageDialog(null,"Note: \n"
					+"Windows native Look & Feel is not working for Java applications on this computer.\n"+
					"Zerene Stacker has been reset to use the Java cross-platform Look & Feel.");
			}
		}
	}
	/**
	 * Adds only the direct entries of dir, without recursion. A null dir is ignored and a failed
	 * listing is logged.
	 */
	static void addDirectoryFiles(File dir,Vector<File>files){
		if(dir!=null){
			File[] allFiles=dir.listFiles();
			if(allFiles==null){
				System.out.println("Directory "+dir.getPath()+", listFiles says no such directory, or I/O error.");
			} else {
				for(File f:allFiles){
					files.add(f);
				}
			}
		}
	}
}
