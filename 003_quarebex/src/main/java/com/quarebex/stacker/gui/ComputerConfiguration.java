package com.quarebex.stacker.gui;

import com.quarebex.util.PropertiesWriter;
import com.quarebex.debug.StringUtil;

import java.awt.Event;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.Vector;

public class ComputerConfiguration
{

	/**
	 * Lower-cased once at class load, so every isXxx test below compares against lower-case text.
	 */
	static String osName = System.getProperty ("os.name").toLowerCase ();

	static String getOsDescription () {
		return System.getProperty ("os.name") + " "  + System.getProperty ("os.version");
		}

	private static String getMacPreferencesDirectory () {
		return System.getProperty ("user.home") + "/Library/Preferences";
		}

	/**
	 * The directory holding the configuration for this OS. On Windows the launchcmddir property
	 * takes priority over the per-user folder. On an OS that none of the three tests match,
	 * appDirString stays null and new File(null) throws NullPointerException.
	 */
	public static File getConfigDirectory () {
		String appDirString = null;
		if (isWindows ())
			{
			appDirString = System.getProperty ("launchcmddir");
			if (appDirString == null) appDirString = System.getProperty ("user.home") + "/Application Data/ZereneStacker";
			}
		if (isMacOSX ())
			appDirString = getMacPreferencesDirectory () + "/ZereneStacker";
		if (isLinux ())
			appDirString = System.getProperty ("user.home") + "/.ZereneStacker";
		return new File (appDirString);
		}

	public static String getMacOSXregsName () {
		return getMacPreferencesDirectory () + "/ZereneStackerPPs.txt";
		}

	public static String getLinuxRegsName () {
		return System.getProperty ("user.home") + "/.ZereneStackerPPs.txt";
		}

	/**
	 * Spaces are removed first, so "Mac OS X" becomes "macosx" and "macOS" becomes "macos". Both
	 * start with "macos".
	 */
	public static boolean isMacOSX ()		{ return osName.replaceAll (" ", "").startsWith ("macos"); }	// "MacOSX" "Mac OSX" "Mac OS X" "macOS"

	public static boolean isMacOSXWithApplicationAdapter() { // returns true if running on macOs and main mainFrame needs to register an application adapter
		// The version test compares the first two characters with "1.". "1.8.0_292" gives "1." and
		// compares 0, so the result is true. "17.0.1" gives "17", and '7' sorts after '.', so the
		// result is false.
		return isMacOSX() & System.getProperty("java.runtime.version").substring(0, 2).compareTo("1.") <= 0;
	}

	public static boolean isWindows ()		{ return osName.indexOf ("windows") >= 0; }

	public static boolean isLinux ()		{ return osName.indexOf ("linux") >= 0; }

	// Control on Windows and Linux, Command (meta) on Mac
	public static int getActionEventMostCommonModifierMask ()
		{ int modifierMask = Event.CTRL_MASK;
		if (isMacOSX ()) modifierMask = Event.META_MASK;
		return modifierMask;
		}

	// Closes the helper's streams and ends the process
	private static void releaseProcess (Process process) throws IOException {
		process.getInputStream ().close ();
		process.getOutputStream ().close ();
		process.getErrorStream ().close ();
		process.destroy ();
		}

	// On Windows, throws a RuntimeException if the parameter could not be stored
	public static boolean storePersistentParameter (String key, String value) {
		boolean retVal = false;
		if (isWindows ())
			{
			File applicationRootDirectory = MainFrame.getApplicationRootDirectory ();
			String exeName = "zshelper.exe";
			String exeString = new File (applicationRootDirectory, exeName).getAbsolutePath ();
			exeString = StringUtil.urlDecode (exeString);
			// exec with a String[] runs the helper directly with no shell. Each element reaches it
			// as one argument, so spaces in key or value need no quoting.
			String[] commandSet = new String [] {
									exeString,
									"-regset",
									"HKEY_CURRENT_USER\\Software\\Zerene Systems\\Stacker",
									key,
									value };
			// Try to execute the zshelper.exe command and get the reply
			String reply = null;
			try
				{
				Process zshelperProcess = Runtime.getRuntime ().exec (commandSet);
				InputStream inputStream = zshelperProcess.getInputStream ();
				BufferedReader reader = new BufferedReader (new InputStreamReader (inputStream));
				reply = reader.readLine ();			// maybe not ready ...
				if (reply == null)
					{
					try { Thread.sleep (3000); }
						catch (InterruptedException ie) {}
					reply = reader.readLine ();			// hope it's ready now ...
					}
				releaseProcess (zshelperProcess);
				}
			// Throw an exception on any failure
			catch (IOException e)
				{ throw new RuntimeException ("Failed to store persistent parameter " + key + ", reply = " + reply, e); }
			// Throw an exception unless zshelper reports success
			if (reply == null || !reply.startsWith ("Success."))
				{
				throw new RuntimeException ("Failed to store persistent parameter " + key + ", reply = " + reply);
				}
			retVal = true;
			} // end if windows
		else if (isMacOSX () || isLinux ())
			{
			Properties registry = new Properties ();
			String fileName = null;
			if (isMacOSX ()) fileName = getMacOSXregsName ();
			else if (isLinux ()) fileName = getLinuxRegsName ();
			// A missing or unreadable file leaves the Properties empty. Other keys survive only
			// when this load succeeds, because the whole set is written back below.
			try (FileInputStream registryIn = new FileInputStream (fileName)) { registry.load (registryIn); }
					catch (FileNotFoundException ioe) {}
						// if it doesn't exist yet, it's ok because the constructed
						// Properties object is good for storing and we'll create it
					catch (IOException ioe) {}
			// An existing value for the same key is replaced.
			registry.setProperty (key, value);
			PropertiesWriter prw = new PropertiesWriter (registry);
			try
				{
				// FileOutputStream cannot create missing parent directories, so they are made
				// first.
				new File (fileName).getParentFile ().mkdirs ();
				prw.store (new FileOutputStream (fileName), "Registry");
				retVal = true;
				}
			catch (FileNotFoundException ioe)
				{ (new RuntimeException ("Could not create persistent parameters file", ioe)).printStackTrace (); }
			catch (IOException ioe)
				{ (new RuntimeException ("Could not create persistent parameters file", ioe)).printStackTrace (); }
			}
		return retVal;
		}

	/**
	 * Returns the first line of zerenstk.launchcmd in the launchcmddir directory. The result is
	 * null when the property is unset, the file is empty, or reading fails for any reason.
	 */
	public static String getLaunchCommand() {
		String retVal = null;
		String savedLaunchDirName = System.getProperty("launchcmddir");
		System.out.println("launchcmddir property = \"" + savedLaunchDirName + "\"");
		if (savedLaunchDirName != null) {
			String savedLaunchCmdFileName = savedLaunchDirName + File.separator + "zerenstk.launchcmd";
			System.out.println("ComputerConfiguration.getLaunchCommand.launchCmdFile = [" + savedLaunchCmdFileName + "]");
			BufferedReader inputStream = null;
			try {
				inputStream =
					new BufferedReader(new FileReader(savedLaunchCmdFileName));
				String launchcmd = inputStream.readLine();
				retVal = launchcmd;
				System.out.println("ComputerConfiguration.getLaunchCommand.launchcmd = [" + launchcmd + "]");
				inputStream.close();
			} catch (Exception e) {
				System.out.println("ComputerConfiguration:getLaunchCommand could not read "
						+ savedLaunchCmdFileName);
			}
		}
		return retVal;
	}

	/**
	 * Result is in megabytes, or 0 when no -Xmx setting is found. A launch command file, when
	 * present, overrides the Mac and Linux files.
	 */
	public static int determineCurrentMemoryAllocation () {
		int mem = 0;		// default to use if we don't figure it out from below
		if (ComputerConfiguration.getLaunchCommand () != null)
			{
			String launchCmd = getLaunchCommand();
			int offset64 = launchCmd.indexOf ("-Xmx");
			int endOffset64 = launchCmd.indexOf ( " ", offset64);
			// Expects "-Xmx<digits><unit>" followed by a space. The final unit letter is dropped:
			// "-Xmx3000m -jar" parses as 3000. Nothing in this method catches a failure of
			// substring or parseInt here.
			if (offset64 >= 0) mem = Integer.parseInt (launchCmd.substring (offset64 + 4, endOffset64 - 1));
			} // end if launch command exists
		else
			{
			if (isMacOSX ())
				{
				// Two levels above the application root is the directory read for Info.plist.
				// ApplicationRestarter goes one level further to reach the bundle itself.
				String mainAppBundlePath = StringUtil.urlDecode (MainFrame.getApplicationRootDirectory ().getParentFile ().getParentFile ().getPath ());
				File mainInfoPlistFile = new File (mainAppBundlePath + "/Info.plist");
				try (BufferedReader mainInfoPlistReader = new BufferedReader (new FileReader (mainInfoPlistFile)))
					{
					String line;
					// Every matching line is parsed, so the last one wins.
					// "<string>-Xmx2g</string>" gives 2 * 1024 = 2048.
					while ((line = mainInfoPlistReader.readLine ()) != null)
						if (line.indexOf ("<string>-Xmx") >= 0)
							{
							int replStart = line.indexOf ("-Xmx");
							// skip over annoying multiple arguments of Info.plist, look for the string containing exactly -Xmx####
							int replEnd = line.indexOf ("</string>", replStart);
							mem = Integer.parseInt (line.substring (replStart + 4, replEnd - 1));
							char memChar = line.charAt (replEnd - 1);
							if ((memChar == 'g') || (memChar == 'G'))
								mem *= 1024;
							}
					}
				catch (Exception e) { e.printStackTrace (); }
				} // end if macOSX
			if (isLinux()) {
				String appRoot = StringUtil.urlDecode (MainFrame.getApplicationRootDirectory ().getPath ());
				File bshFile = new File (appRoot + "/ZereneStacker.bsh");
				BufferedReader bshReader;
				String line;
				try {
					bshReader = new BufferedReader (new FileReader (bshFile));
						while((line = bshReader.readLine()) != null)
						if (line.indexOf("-Xmx") >= 0) {
							int replStart = line.indexOf("-Xmx");
							int replEnd = line.indexOf(" ", replStart);
							// Here the value ends at the next space. "-Xmx4g -jar" gives 4096. A
							// line with no later space makes indexOf return -1, so substring
							// throws. That exception is caught and printed, and mem keeps its
							// earlier value.
							mem = Integer.parseInt(line.substring(replStart + 4, replEnd-1));
							char memChar = line.charAt(replEnd-1);
							if ((memChar == 'g') || (memChar == 'G'))
							mem *= 1024;
							}
					bshReader.close();
				} catch (Exception e) { e.printStackTrace(); }
			} // end if linux
		} // end else no launch command
		return mem;
	}
	
	
	// Rewrites the -Xmx setting in Info.plist (Mac) or ZereneStacker.bsh (Linux) when no launch command file is used
	public static void setMaximumMemory(String key, int maxMem) {
		String mainAppBundlePath;
		if ( (isMacOSX ()) && (getLaunchCommand() == null)) {
			mainAppBundlePath = StringUtil.urlDecode (MainFrame.getApplicationRootDirectory ().getParentFile ().getParentFile ().getPath ());
			File mainInfoPlistFile = new File (mainAppBundlePath, "Info.plist");
			BufferedReader mainInfoPlistReader;
			String line;
			Vector infoPlistVector;
			infoPlistVector = new Vector();
			try {
				mainInfoPlistReader = new BufferedReader (new FileReader (mainInfoPlistFile));
				// The whole file is read into memory before FileWriter truncates it. If reading or
				// the rewrite throws, the file is left as it was.
				while((line = mainInfoPlistReader.readLine()) != null)
					{
					if (line.indexOf ("<string>-Xmx") >= 0)
						{
						int replStart = line.indexOf("-Xmx");
						// skip over annoying multiple arguments of Info.plist, look for the string containing exactly -Xmx####
						int replEnd = line.indexOf ("</string>", replStart);
						line = line.substring(0, replStart) + "-Xmx" + maxMem + "m" + line.substring(replEnd);
						}
					infoPlistVector.add(line);
					}
				mainInfoPlistReader.close();
				// Take the Vector and write out the file again...
				BufferedWriter bufferedWriter = new BufferedWriter (new FileWriter (mainInfoPlistFile));
				// newLine writes the platform line separator, so the original line endings are not
				// kept.
				for (int i = 0; i < infoPlistVector.size (); i++)
					{
					bufferedWriter.write ((String)infoPlistVector.get(i));
					bufferedWriter.newLine ();
					}
				bufferedWriter.close ();
				} catch (Exception e) { e.printStackTrace(); }
		} // end this if macOSX
		if ((isLinux()) && (ComputerConfiguration.getLaunchCommand()==null)) {
				String appRoot = StringUtil.urlDecode (MainFrame.getApplicationRootDirectory ().getPath ());
				File bshFile = new File (appRoot, "ZereneStacker.bsh");
				BufferedReader bshReader;
				String line;
				Vector bshFileVector;
				bshFileVector = new Vector();
			try {
				bshReader = new BufferedReader (new FileReader (bshFile));
				while((line = bshReader.readLine()) != null)
					{
					if (line.indexOf ("-Xmx") >= 0)
						{
						int replStart = line.indexOf ("-Xmx");
						// "java -Xmx2g -jar" becomes "java -Xmx4096m -jar". With no space after
						// the value, substring(-1) throws before any writing starts.
						int replEnd = line.indexOf(" ", replStart);
						line = line.substring(0, replStart) + "-Xmx" + maxMem + "m" + line.substring(replEnd);
						}
					bshFileVector.add(line);
					}
				bshReader.close();
				// Take the Vector and write out the file again...
				BufferedWriter bufferedWriter = new BufferedWriter (new FileWriter (bshFile));
				for (int i = 0; i < bshFileVector.size (); i++)
					{
					bufferedWriter.write ((String)bshFileVector.get(i));
					bufferedWriter.newLine ();
					}
				bufferedWriter.close ();
					} catch (Exception e) { e.printStackTrace(); }
		}
	}

	/**
	 * Returns 0 on an OS other than the three tested. On Windows, any javaBits value other than
	 * "32bitJava" counts as 64-bit.
	 */
	public static int getJavaBits () {
		int javaBits = 0;	// assume if we don't know
		if (isWindows ())
			{
			if ("32bitJava".equals (System.getProperty ("javaBits")))
				javaBits = 32;
			else
				javaBits = 64;
			}
		if (isMacOSX () || isLinux())
			{
			javaBits = 32;				// assume
			if (System.getProperty ("java.vm.name").toLowerCase ().contains ("64-bit"))
				javaBits = 64;
			}
		return javaBits;
		}

	public static String getPersistentParameter (String key) {
		String retVal = null;
		if (isWindows ())
			{
			File applicationRootDirectory = MainFrame.getApplicationRootDirectory ();
			String exeName = "zshelper.exe";
			String exeString = new File (applicationRootDirectory, exeName).getAbsolutePath ();
			exeString = StringUtil.urlDecode (exeString);
			String[] commandSet = new String [] {
									exeString,
									"-regread",
									"HKEY_CURRENT_USER\\Software\\Zerene Systems\\Stacker",
									key };
			// Try to execute the zshelper.exe command and get the reply.
			String reply = null;
			// IOExceptions and runs with no reply line both count toward numRetries. There is a 5
			// second pause after each of the first nine IOExceptions. The tenth failure throws.
			int retries = 0, numRetries = 10;
			// A run that ends with no reply line, without an IOException, starts the helper again
			// on the next pass until numRetries is reached.
			while (reply == null)
				{
				try
					{
					Process zshelperProcess = Runtime.getRuntime ().exec (commandSet);
					InputStream inputStream = zshelperProcess.getInputStream ();
					BufferedReader reader = new BufferedReader (new InputStreamReader (inputStream));
					// Get reader's reply, waiting up to 10 seconds
					reply = reader.readLine ();			// maybe not ready...
					if (reply == null)
						{
						long t1ms = (new Date ()).getTime ();
						while ((reply == null) && (((new Date ()).getTime () - t1ms) < 10000))
							{
							System.out.println ("retrying");
							try { Thread.sleep (100); }
								catch (InterruptedException ie) {}
							reply = reader.readLine ();
							}
						}
					releaseProcess (zshelperProcess);
					if (reply == null && ++retries >= numRetries) break;
					}
					// If caught exception and haven't retried too many times, then retry after a pause.
				catch (IOException inner_e)
					{
					retries++;
					if (retries < numRetries)
						{
						System.out.println ("Retrying failed zshelper.exe, e = ");
						inner_e.printStackTrace (System.out);
						System.out.println ("Pausing for 5 seconds");
						long t1ms = (new Date ()).getTime ();
						while (((new Date ()).getTime () - t1ms) < 5000)
							{
							try { Thread.sleep (100); }
								catch (InterruptedException ie) {}
							}
						System.out.println ("Done with 5 seconds pause");
						}
					else
						{
						System.out.println ("Exceeded max retries zshelper.exe, e = ");
						inner_e.printStackTrace (System.out);
						throw new RuntimeException("Missing " + exeName
								+ "?  Failed to get persistent parameter \"" + key
								+ "\", reply = " + reply
								+ ", e = " + inner_e);						
						}
					}
				} // end while reply == null
			if (reply == null)
				{ throw new RuntimeException ("Failed to get persistent parameter " + key + ", reply = " + reply); }
			// Return the value or null based on zshelper reply
			if (reply.startsWith ("Registry key value: "))
				retVal = reply.substring (20);			// length of "Registry key value: "
			else if (reply.startsWith ("Could not"))
				retVal = null;
			} // end if windows
		else if (isMacOSX () || isLinux ())
			{
			String fileName = null;
			if (isMacOSX ()) fileName = getMacOSXregsName ();
			else if (isLinux ()) fileName = getLinuxRegsName ();
			// and let the Properties take care of it...
			Properties registry = new Properties ();
			try (FileInputStream registryIn = new FileInputStream (fileName))
				{
				// A missing file and a missing key both give null.
				registry.load (registryIn);
				retVal = registry.getProperty (key);
				}
			catch (FileNotFoundException ioe) {}
						// this happens the first time when the registry file *doesn't* yet exist
			catch (IOException ioe) {}
			}
		return retVal;
		}

	public static int physicalMemoryAvailableMB ()
		{
		int availableMB = 0;		// 0 if we don't figure it out at all
		// Windows and Mac ask the helper program, which is zshelper.zsmac on Mac. Linux reads
		// /proc/meminfo instead.
		if (!isLinux()) {
			try
				{
				File applicationRootDirectory = MainFrame.getApplicationRootDirectory ();
				String exeName = "zshelper.exe";
				if (isMacOSX ()) exeName = "zshelper.zsmac";
				String exeString = new File (applicationRootDirectory, exeName).getAbsolutePath ();
				exeString = StringUtil.urlDecode (exeString);
				String[] commandSet = new String [] { exeString, "-physmem" };
				// Try to execute the zshelper command and get the reply
				String reply = null;
				Process zshelperProcess;
				try { zshelperProcess = Runtime.getRuntime ().exec (commandSet); }
					catch (IOException ioe) {
						ioe.printStackTrace(System.out);
						return 0;
					}
				InputStream inputStream = zshelperProcess.getInputStream ();
				BufferedReader reader = new BufferedReader (new InputStreamReader (inputStream));
				reply = reader.readLine ();			// maybe not ready ...
				if (reply == null)
					{
					try { Thread.sleep (3000); }
						catch (InterruptedException ie) {}
					reply = reader.readLine ();			// hope it's ready now ...
					}
				if (reply != null)
					if (reply.startsWith ("Physical memory ="))
						{
						// "Physical memory = <integer> megabytes" in reply
						int eqLoc = reply.indexOf ("=");
						int megaLoc = reply.indexOf ("mega");
						String memoryString = reply.substring (eqLoc + 1, megaLoc).trim ();
						availableMB = Integer.parseInt (memoryString);
						}
				// exitValue throws IllegalThreadStateException while the process is still running,
				// so waitFor comes first. That exception is caught below.
				try { zshelperProcess.waitFor (); }
					catch (InterruptedException ie) { ie.printStackTrace(); }
				if (zshelperProcess.exitValue() == 1) {}
				}
			catch (Exception e) {
				e.printStackTrace();
				}
			}
		else { // look in Linux /proc/meminfo file
				File meminfoFile = new File ("/proc/meminfo");
				BufferedReader meminfoReader;
				String line;
			try {
				meminfoReader = new BufferedReader (new FileReader (meminfoFile));
					while((line = meminfoReader.readLine()) != null)
				 	if (line.indexOf ("MemTotal") >= 0)
						{
						// "MemTotal:        <integer> kB"
						int offset, eolOffset;
						offset = line.indexOf (" ");
						eolOffset = line.indexOf (" kB", offset);
						// "MemTotal:       16318584 kB" gives 16318584 / 1024 = 15935, truncated.
						// A kB count above Integer.MAX_VALUE makes parseInt throw, which leaves 0.
						availableMB = Integer.parseInt (line.substring (offset, eolOffset).trim ());
						availableMB /= 1024;
						}
					meminfoReader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		} // end else linux
		System.out.println("ComputerConfiguration.physicalMemoryAvailable" + "() returns " + availableMB);
		return availableMB;
		}

	// Writes a "launch OK" file into the launchcmddir directory, if that property is set.
	static void writeLaunchOkFile ()
		{
		String savedLaunchDirName = System.getProperty ("launchcmddir");
		if (savedLaunchDirName != null)
			{
			// Overwritten on every launch. A write failure is only printed.
			String savedLaunchOKfileName = savedLaunchDirName + File.separator + "zerenstk.launchOK";
			try
				{
				BufferedWriter writer = new BufferedWriter (new FileWriter (savedLaunchOKfileName));
				writer.write ("Zerene Stacker launch OK at " + new Date ());
				writer.newLine ();
				writer.close ();
				}
			catch (Exception e)
				{ System.out.println ("ComputerConfiguration:getLaunchCommand could not write " + savedLaunchOKfileName); }
			}
		}

	public static String getLaunchHeapTag ()
		{
		String retString = PreferenceKeys.heapTag64;
		// A bit count of 0 (unknown) falls through to the 64-bit tag.
		if (ComputerConfiguration.getJavaBits () == 32) retString = PreferenceKeys.heapTag32;
		return retString;
		}

	static String instanceIdentifier;

	public static String getInstanceIdentifier ()
		{
		// millis is 0-999
		// milli of second, second, minute, hour, day, month, year
		// will have successive fields spaced by factor of 100 to emphasize delimitation
		// finally, milli appended as last characters
		if (instanceIdentifier == null)
			{
			long millis = System.currentTimeMillis ();
			GregorianCalendar gc = new GregorianCalendar ();
			gc.setTimeInMillis (millis);
			long field, nextUp;
			field = gc.get (Calendar.YEAR);
			// Calendar.MONTH runs from 0 to 11, hence the +1. Each field takes two decimal digits
			// and the millis take three. A four-digit year therefore gives a 17-digit number, well
			// inside a long.
			nextUp = field * 100 + gc.get (Calendar.MONTH) + 1;
			nextUp = nextUp * 100 + gc.get (Calendar.DAY_OF_MONTH);
			nextUp = nextUp * 100 + gc.get (Calendar.HOUR_OF_DAY);
			nextUp = nextUp * 100 + gc.get (Calendar.MINUTE);
			nextUp = nextUp * 100 + gc.get (Calendar.SECOND);
			nextUp = nextUp * 1000 + (millis % 1000);
			instanceIdentifier = Long.toString (nextUp);
			}
		return instanceIdentifier;
		}
	
	
	/**
	 * Returns true if the major version of the java runtime
	 * that we are running, is 1 (JRE version 8 or lower.)
	 */
	public static boolean isJRE8orBelow () {
		// "1.8.0_292" compares equal to "1." and gives true. "11.0.2" gives "11", and '1' sorts
		// after '.', so the result is false.
		return System.getProperty("java.runtime.version").substring(0, 2).compareTo("1.") <= 0;
	}
	
}
