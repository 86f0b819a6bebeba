package com.quarebex.stacker.gui;

import com.quarebex.util.ProcessRunner;
import com.quarebex.util.TextUtils;

import java.io.File;
import java.util.Vector;

import javax.swing.JOptionPane;

public class ApplicationRestarter {

	/**
	 * Launches a new instance of the application and does not wait for the current one to exit.
	 */
	public static void restart() {
		// Assemble a string array with the command
		Vector cmdAsStringsVector = new Vector();
		File applicationRootDirectory = MainFrame.getApplicationRootDirectory();

		// command on windows = <application path>\zerenstk.exe, -noSplashScreen, -wasRestarted
		if (ComputerConfiguration.isWindows()) {
			cmdAsStringsVector.add(TextUtils.urlDecode(applicationRootDirectory.getPath())
					+ File.separator + "zerenstk.exe");
			cmdAsStringsVector.add("-noSplashScreen");
			cmdAsStringsVector.add("-wasRestarted");
		}

		// command on MacOsX = /usr/bin/open -n <full path to ZereneStacker.app>, --args, -noSplashScreen, -wasRestarted
		if (ComputerConfiguration.isMacOSX()) {
			boolean openHasParametersFlag = true;
			// Probe whether this version of "open" accepts --args
			ProcessRunner onceOnly = new ProcessRunner();
			onceOnly.run(new String[] {"/usr/bin/open", TextUtils.urlDecode(applicationRootDirectory.getPath())
					+ File.separator + "NoSuchFile", "--args"});
			if (onceOnly.getStdout().contains("unrecognized option"))
				openHasParametersFlag = false;
			cmdAsStringsVector.add("/usr/bin/open");		// open command
			// -n makes open start a new instance even while this one is still running.
			cmdAsStringsVector.add("-n");
			cmdAsStringsVector.add(TextUtils.urlDecode(applicationRootDirectory.getParentFile().getParentFile()
				.getParent()));								// launch path without "/Contents/MacOS"
			if (openHasParametersFlag)
				{
				cmdAsStringsVector.add("--args");
				cmdAsStringsVector.add("-noSplashScreen");
				cmdAsStringsVector.add("-wasRestarted");
				}
		} // end building macOSX command

		// command on Linux = <application path>/ZereneStacker, -noSplashScreen, -wasRestarted
		if (ComputerConfiguration.isLinux()) {
			cmdAsStringsVector.add(TextUtils.urlDecode(applicationRootDirectory.getPath())
					+ File.separator + "ZereneStacker");
			cmdAsStringsVector.add("-noSplashScreen");
			cmdAsStringsVector.add("-wasRestarted");
		}

		// Convert to String[]
		String[] cmdAsStringsArray;
		cmdAsStringsArray = (String[]) cmdAsStringsVector.toArray(
			 new String[cmdAsStringsVector.size()]);

		// Identify running in Eclipse and don't bother doing the process
		if (applicationRootDirectory.getPath().contains (File.separator + "EclipseWorkspace" + File.separator))
			JOptionPane.showMessageDialog (MainFrame.getInstance (),
						"Cannot auto-restart when running in Eclipse. \n \n Restart manually after this exit.");
		else
			new ProcessRunner().run(cmdAsStringsArray);
	}

	public static void main(String[] args) {
		System.out.println("ApplicationRestarter starting.");
		ApplicationRestarter.restart();
		System.out.println("ApplicationRestarter ending.");
	}
}
