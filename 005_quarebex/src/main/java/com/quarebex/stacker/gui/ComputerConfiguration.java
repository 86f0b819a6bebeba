/*
 * Answers platform-dependent questions, choosing its method from the lower-cased os.name. It
 * covers where settings live, how named persistent parameters are stored and read, the heap size
 * the launcher grants and how to change it, JVM bitness, physical memory and a per-run time stamp.
 * On Windows, parameters go through a helper executable that edits a registry key, and the heap
 * size comes from the launch command file. On macOS and Linux, parameters sit in a properties file
 * under the home directory, and the heap setting is read from or rewritten in Info.plist or the
 * launch script. Most failures are printed and answered with a default value, while the Windows
 * parameter calls throw RuntimeException.
 */
package com.quarebex.stacker.gui;

import com.quarebex.a.b;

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
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class ComputerConfiguration
	{
	/**
	 * Read once at class load and lower-cased, so the is* tests compare against lower-case
	 * literals: macOS by prefix, Windows and Linux by substring.
	 */
	static String osName = System.getProperty("os.name").toLowerCase();
	
	// Cached by getInstanceIdentifier()
	static String instanceIdentifier;
	
	static String osDescription()
		{
		return System.getProperty("os.name") + " " + System.getProperty("os.version");
		}

	private static String macPreferencesDirectory()
		{
		return System.getProperty("user.home") + "/Library/Preferences";
		}

	/**
	 * The three OS tests are separate ifs, each assigning its own path. On Windows the
	 * launchcmddir system property is used when it is set; otherwise a folder under Application
	 * Data in the user's home directory is used.
	 */
	public static File applicationDirectory()
		{
		String application_directory = null;
		if (isWindows()) 
			{
			/* Prefer the directory given by the launchcmddir property,
			   falling back to the user's Application Data */
			application_directory = System.getProperty("launchcmddir");

			if (application_directory == null)
				application_directory = System.getProperty("user.home") + "/Application Data/ZereneStacker";
			}
		if (isMacOSX())
			{
			application_directory = macPreferencesDirectory() + "/ZereneStacker";
			}
		if (isLinux())
			{
			application_directory = System.getProperty("user.home") + "/.ZereneStacker";
			}
		return new File(application_directory);
		}

	public static String getMacOSXregsName()
		{
		return macPreferencesDirectory() + "/ZereneStackerPPs.txt";
		}

	public static String getLinuxRegsName()
		{
		return System.getProperty("user.home") + "/.ZereneStackerPPs.txt";
		}

	// Returns whether it was MacOSX
	public static boolean isMacOSX()
		{
		return osName.startsWith("mac os x");
		}

	public static boolean isWindows()
		{
		return (osName.indexOf("windows") >= 0);
		}

	public static boolean isLinux()
		{
		return (osName.indexOf("linux") >= 0);
		}

	/**
	 * On Windows, the helper executable in the application root is run with -regset, a fixed
	 * HKEY_CURRENT_USER key, the name and the value. Only a first reply line that begins
	 * "Success." counts, and any other reply throws. On macOS and Linux, the properties file is
	 * loaded, updated and written back, and false means the write failed. On any other OS nothing
	 * is stored and false is returned.
	 */
	public static boolean storePersistentParameter(
		 String key,
		 String value)
		{
		boolean success = false;
		if (isWindows())
			{
			File f = MainFrame.getApplicationRootDirectory();
			String exeFileName = "zshelper.exe";
			File jarFile = new File(f, exeFileName);
			String exename = b.g(
				 jarFile.getAbsolutePath());

			String k = "HKEY_CURRENT_USER\\Software\\Zerene Systems\\Stacker";
			String command[] = new String[5];
			command[0] = exename;
			command[1] = "-regset";
			command[2] = k;
			command[3] = key;
			command[4] = value;
			BufferedReader reader;
			String s = null;
			try
				{
				Process p = Runtime.getRuntime().exec(command);
				InputStream stdout = p.getInputStream();
				reader = new BufferedReader(
					 new InputStreamReader(stdout));
				// A null first line gets one retry after a three-second pause, and the result of
				// the second read is final.
				s = reader.readLine();
				if (s == null)
					{
					try
						{
						Thread.sleep(3000);
						}
					catch (InterruptedException e)
						{
						}
					s = reader.readLine();
					}
				}
			catch (IOException e)
				{
				RuntimeException ex = new RuntimeException(
					 "Failed to store persistent parameter " + key 
					 + ", reply = " + s, e);
				throw ex;
				}
			// A null reply also ends up here, so on Windows this method either returns true or
			// throws.
			if (s == null || !s.startsWith("Success."))
				{
				RuntimeException ex = new RuntimeException(
					 "Failed to store persistent parameter " + key 
					 + ", reply = " + s);
				throw ex;
				}
			success = true;
			}
		else if (isMacOSX() || isLinux())
			{
			Properties properties = new Properties();
			String storeFilename = null;
			if (isMacOSX())
				{
				storeFilename = getMacOSXregsName();
				}
			else if (isLinux())
				{
				storeFilename = getLinuxRegsName();
				}
			try
				{
				// The file is loaded first because the whole set is written back below, not just
				// the new entry, and this keeps every other stored key. A missing file starts an
				// empty set.
				FileInputStream in = new FileInputStream(storeFilename);
				try
					{
					properties.load(in);
					}
				finally
					{
					in.close();
					}
				}
			catch (FileNotFoundException e)
				{
				// No stored parameters yet; start empty
				}
			catch (IOException e)
				{
				}
			// An existing value for the key is replaced, so repeated stores keep only the latest
			// value.
			properties.setProperty(key, value);
			com.quarebex.a.i 
				 inflater = new com.quarebex.a.i(properties);
			try
				{
				File parentFile = new File(storeFilename).getParentFile();
				// Creates the parent directory if it is missing, before an output stream is opened
				// on the file.
				parentFile.mkdirs();
				inflater.a(
					 new FileOutputStream(storeFilename), 
					 "Registry");
				success = true;
				}
			catch (FileNotFoundException e)
				{
				new RuntimeException("Could not create persistent parameters file", e).printStackTrace();
				}
			catch (IOException e)
				{
				new RuntimeException("Could not create persistent parameters file", e).printStackTrace();
				}
			}
		return success;
		}

	/**
	 * Returns the first line of the launch command file in the launchcmddir directory, or null if
	 * the file cannot be read.
	 */
	public static String getLaunchCommand()
		{
		String launchCommand = null;
		String filename = System.getProperty("launchcmddir")
			  + File.separator
			  + "zerenstk.launchcmd";
		try
			{
			BufferedReader reader = new BufferedReader(new FileReader(filename));
			launchCommand = reader.readLine();
			reader.close();
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		return launchCommand;
		}

	/**
	 * Returns the launcher's -Xmx heap size in megabytes and multiplies a g or G suffix by 1024.
	 * It returns 0 when no setting is found or parsing fails. Windows reads the launch command,
	 * macOS the Info.plist of the bundle and Linux the launch script in the application root.
	 */
	public static int determineCurrentMemoryAllocation()
		{
		int heapsize = 0;
		if (isWindows())
			{
			String lc = getLaunchCommand();
			try
				{
				int prevIndex = lc.indexOf("-Xmx");
				// nextIndex points at the last character of the -Xmx token, which is its unit.
				// Example: "-Xmx1500m -jar" gives "1500" and unit 'm', so 1500; "-Xmx2g -jar"
				// gives 2, which becomes 2048.
				int nextIndex = lc.indexOf(" ", prevIndex) - 1;
				heapsize = Integer.parseInt(
					 lc.substring(
					 prevIndex + 4, nextIndex));
				char c = lc.charAt(nextIndex);
				if (c == 'g' || c == 'G')
					{
					heapsize *= 1024;
					}
				}
			catch (Exception e)
				{
				e.printStackTrace();
				}
			}
		if (isMacOSX())
			{
			File appRootDir = MainFrame.getApplicationRootDirectory();
			// Two levels above the application root is the directory that holds Info.plist.
			File resourcesDir = appRootDir.getParentFile();
			File contentsDir = resourcesDir.getParentFile();
			String contentsPath = b.g(
				 contentsDir.getPath());
			File info_plist_file = new File(contentsPath + "/Info.plist");
			try
				{
				BufferedReader reader = new BufferedReader(new FileReader(info_plist_file));
				String s;
				// Every line is scanned, so when several lines carry -Xmx the last one decides.
				while ((s = reader.readLine()) != null)
					{
					if (s.indexOf("<string>-Xmx") >= 0)
						{
						int prevIndex = s.indexOf("-Xmx");
						// The value ends just before "</string>": "<string>-Xmx4g</string>" yields
						// "4" with unit 'g', so 4096.
						int nextIndex = s.indexOf("</string>", prevIndex);
						heapsize = Integer.parseInt(
							 s.substring(
							 prevIndex + 4, nextIndex - 1));
						char c = s.charAt(nextIndex - 1);
						if (c == 'g' || c == 'G')
							{
							heapsize *= 1024;
							}
						}
					}
				reader.close();
				}
			catch (Exception e)
				{
				e.printStackTrace();
				}
			}
		if (isLinux())
			{
			File appRootDir = MainFrame.getApplicationRootDirectory();
			String contentsPath = b.g(
				 appRootDir.getPath());
			File bshFile = new File(contentsPath + "/ZereneStacker.bsh");
			try
				{
				BufferedReader reader = new BufferedReader(new FileReader(bshFile));
				String s;
				while ((s = reader.readLine()) != null)
					{
					if (s.indexOf("-Xmx") >= 0)
						{
						int prevIndex = s.indexOf("-Xmx");
						// The token ends at the next space: "-Xmx1024m " yields "1024" with unit
						// 'm'.
						int nextIndex = s.indexOf(" ", prevIndex);
						heapsize = Integer.parseInt(
							 s.substring(
							 prevIndex + 4, nextIndex - 1));
						char c = s.charAt(nextIndex - 1);
						if (c == 'g' || c == 'G')
							{
							heapsize *= 1024;
							}
						}
					}
				reader.close();
				}
			catch (Exception e)
				{
				e.printStackTrace();
				}
			}
		return heapsize;
		}

	/**
	 * Rewrites the -Xmx setting to memorySize megabytes, in Info.plist on macOS or in the launch
	 * script on Linux. On Windows nothing is changed.
	 */
	public static void setMemoryAllocation(
		 String key,
		 int memorySize)
		{
		if (isMacOSX())
			{
			File appRootDir = MainFrame.getApplicationRootDirectory();
			File resourcesDir = appRootDir.getParentFile();
			File contentsDir = resourcesDir.getParentFile();
			String contentsPath = b.g(
				 contentsDir.getPath());
			File info_plist_file = new File(contentsPath, "Info.plist");
			Vector v = new Vector();
			try
				{
				BufferedReader reader = new BufferedReader(new FileReader(info_plist_file));
				String s;
				while ((s = reader.readLine()) != null)
					{
					if (s.indexOf("<string>-Xmx") >= 0)
						{
						int prevIndex = s.indexOf("-Xmx");
						int stringEndIndex = s.indexOf("</string>", prevIndex);
						String xmxEtc = "-Xmx" + memorySize + "m";
						// Only the text between -Xmx and "</string>" is replaced: with memorySize
						// 3072, "<string>-Xmx2g</string>" becomes "<string>-Xmx3072m</string>".
						s = s.substring(0, prevIndex) + xmxEtc + s.substring(stringEndIndex);
						}
					v.add(s);
					}
				// All lines are buffered and the reader is closed before the FileWriter opens,
				// because opening the FileWriter truncates the file.
				reader.close();
				BufferedWriter writer = new BufferedWriter(new FileWriter(info_plist_file));
				Iterator iter = v.iterator();
				while (iter.hasNext())
					{
					s = (String) iter.next();
					writer.write(s);
					writer.newLine();
					}
				writer.close();
				}
			catch (Exception e)
				{
				e.printStackTrace();
				}
			}
		if (isLinux())
			{
			File appRootDir = MainFrame.getApplicationRootDirectory();
			String contentsPath = b.g(
				 appRootDir.getPath());
			File bshFile = new File(contentsPath, "ZereneStacker.bsh");
			Vector v = new Vector();
			try
				{
				BufferedReader reader = new BufferedReader(new FileReader(bshFile));
				String s;
				while ((s = reader.readLine()) != null)
					{
					if (s.indexOf("-Xmx") >= 0)
						{
						int prevIndex = s.indexOf("-Xmx");
						int nextIndex = s.indexOf(" ", prevIndex);

						String xmxEtc = "-Xmx" + memorySize + "m";
						// Text from the next space onward is kept: with 3072, "java -Xmx2g -jar"
						// becomes "java -Xmx3072m -jar".
						s = s.substring(0, prevIndex) + xmxEtc + s.substring(nextIndex);
						}
					v.add(s);
					}
				reader.close();
				BufferedWriter writer = new BufferedWriter(new FileWriter(bshFile));
				Iterator iter = v.iterator();
				while (iter.hasNext())
					{
					s = (String) iter.next();
					writer.write(s);
					writer.newLine();
					}
				writer.close();
				}
			catch (Exception e)
				{
				e.printStackTrace();
				}
			}
		}

	/**
	 * On Windows it reads the javaBits system property: "32bitJava" gives 32, and any other value
	 * or no value gives 64. On macOS and Linux it gives 64 when java.vm.name contains "64-bit" and
	 * 32 otherwise. Any other OS gives 0.
	 */
	public static int getJavaBits()
		{
		int javaBits = 0;
		if (isWindows())
			{
			Properties systemProperties = System.getProperties();
			String javaBitsStr = systemProperties.getProperty("javaBits");
			if ("32bitJava".equals(javaBitsStr))
				{
				javaBits = 32;
				}
			else
				{
				javaBits = 64;
				}
			}
		if (isMacOSX() || isLinux())
			{
			javaBits = 32;
			String vmName = System.getProperty("java.vm.name").toLowerCase();
			if (vmName.contains("64-bit"))
				{
				javaBits = 64;
				}
			}
		return javaBits;
		}

	/**
	 * Returns the stored value for key, or null when none is stored. On Windows the helper is run
	 * with -regread; on macOS and Linux the properties file is loaded, and a missing file or key
	 * gives null.
	 */
	public static String getPersistentParameter(String key)
		{
		String valueStr = null;
		if (isWindows())
			{
			File f = MainFrame.getApplicationRootDirectory();
			String exeFileName = "zshelper.exe";
			File jarFile = new File(f, exeFileName);
			String exename = b.g(
				 jarFile.getAbsolutePath());

			String k = "HKEY_CURRENT_USER\\Software\\Zerene Systems\\Stacker";
			String command[] = new String[4];
			command[0] = exename;
			command[1] = "-regread";
			command[2] = k;
			command[3] = key;

			BufferedReader reader;
			String s = null;
			try
				{
				Process p = Runtime.getRuntime().exec(command);
				InputStream stdout = p.getInputStream();
				reader = new BufferedReader(
					 new InputStreamReader(stdout));
				s = reader.readLine();

				if (s == null)
					{
					try
						{
						Thread.sleep(3000);
						}
					catch (InterruptedException e)
						{
						}
					s = reader.readLine();
					}
				// Closing all three streams and waiting for the helper makes sure the process has
				// ended before its reply is used.
				reader.close();
				p.getOutputStream().close();
				p.getErrorStream().close();
				try
					{
					p.waitFor();
					}
				catch (InterruptedException e)
					{
					}
				}
			catch (IOException e)
				{
				RuntimeException ex = new RuntimeException(
					 "Missing " + exeFileName + "?" 
					 + "  Failed to get persistent parameter "
					 + "\"" + key + "\"" 
					 + ", reply = " + s, e);
				throw ex;
				}
			if (s == null)
				{
				RuntimeException ex = new RuntimeException(
					 "Failed to get persistent parameter " + key 
					 + ", reply = " + s);
				throw ex;
				}
			String prefix = "Registry key value: ";
			// Only a reply with this prefix yields a value; "Could not" and any other reply leave
			// null.
			if (s.startsWith(prefix))
				{
				valueStr = s.substring(prefix.length());
				}
			else if (s.startsWith("Could not"))
				{
				// no entry for this key
				valueStr = null;
				}
			}
		else if (isMacOSX() || isLinux())
			{
			String storeFilename = null;
			if (isMacOSX())
				{
				storeFilename = getMacOSXregsName();
				}
			else if (isLinux())
				{
				storeFilename = getLinuxRegsName();
				}
			Properties properties = new Properties();
			try
				{
				FileInputStream in = new FileInputStream(storeFilename);
				try
					{
					properties.load(in);
					}
				finally
					{
					in.close();
					}
				valueStr = properties.getProperty(key);
				}
			catch (FileNotFoundException e)
				{
				// No parameters stored yet
				}
			catch (IOException e)
				{
				}
			}
		return valueStr;
		}

	/* Returns physical memory in MB, 
	   or 0 if it cannot be determined */
	public static int physicalMemoryAvailableMB()
		{
		int physMem = 0;
		// Outside Linux, the helper named for the platform is run with -physmem and its reply is
		// parsed. If the helper cannot be started, 0 is returned at once.
		if (!isLinux())
			{
			try
				{
				File f = MainFrame.getApplicationRootDirectory();
				String exeFileName = "zshelper.exe";
				if (ComputerConfiguration.isMacOSX())
					{
					exeFileName = "zshelper.zsmac";
					}
				File exeFile = new File(f, exeFileName);
				String exePath = b.g(
					 exeFile.getAbsolutePath());

				String command[] = new String[2];
				command[0] = exePath;
				command[1] = "-physmem";
				BufferedReader reader;
				Process p = null;
				try
					{
					p = Runtime.getRuntime().exec(command);
					}
				catch (IOException e)
					{
					e.printStackTrace(System.out);
					return 0;
					}

				InputStream stdout = p.getInputStream();
				reader = new BufferedReader(
					 new InputStreamReader(stdout));
				String physicalMemoryString;
				physicalMemoryString = reader.readLine();
				if (physicalMemoryString == null)
					{
					try
						{
						Thread.sleep(3000);
						}
					catch (InterruptedException e)
						{
						}
					physicalMemoryString = reader.readLine();
					}

				String prefix = "Physical memory =";

				if (physicalMemoryString != null
					 && physicalMemoryString.startsWith(prefix))
					{
					// The number sits between '=' and "mega": "Physical memory = 8192 megabytes"
					// gives 8192.
					String number = physicalMemoryString.substring(
						 physicalMemoryString.indexOf("=") + 1,
						 physicalMemoryString.indexOf("mega")).trim();
					physMem = Integer.parseInt(number);
					}
				else
					{
					try
						{
						p.waitFor();
						}
					catch (InterruptedException e)
						{
						e.printStackTrace();
						}
					if (p.exitValue() == 1)
						{
						}
					}
				}
			catch (Exception e)
				{
				e.printStackTrace();
				}
			}
		else //i.e., isLinux()
			{
			// On Linux, MemTotal is read from /proc/meminfo in kB. Example: "MemTotal: 16314960
			// kB" gives 16314960 / 1024 = 15932 MB after integer division.
			File file = new File("/proc/meminfo");
			try
				{
				BufferedReader reader = new BufferedReader(new FileReader(file));
				String s;
				while ((s = reader.readLine()) != null)
					{
					if (s.indexOf("MemTotal") >= 0)
						{
						int startIndex = s.indexOf(" ");
						int stopIndex = s.indexOf(" kB", startIndex);
						String value = s.substring(startIndex, stopIndex).trim();
						int memory = Integer.parseInt(value);
						physMem = memory / 1024;
						}
					}
				reader.close();
				}
			catch (Exception e)
				{
				e.printStackTrace();
				}
			}
		return physMem;
		}

	/* Writes the launchOK file into the 
	   launch command directory (Windows only) */
	static void writeLaunchOkFile()
		{
		if (com.quarebex.stacker.gui.ComputerConfiguration.isWindows())
			{
			String fileName = System.getProperty("launchcmddir")
				  + File.separator
				  + "zerenstk.launchOK";
			try
				{
				BufferedWriter bw;
				// FileWriter overwrites any earlier file, so the file records only the latest
				// launch time.
				bw = new BufferedWriter(new FileWriter(fileName));
				bw.write("Acme Stacker launch OK at " + new Date());
				bw.newLine();
				bw.close();
				}
			catch (IOException e)
				{
				e.printStackTrace();
				}
			}
		}

	/***
	* Launch heap tag matching the bitness of the running JVM
	***/
	public static String getLaunchHeapTag()
		{
		// Any bitness other than 32, including 0 on an unrecognised OS, keeps the first tag.
		String launchTag = ag.aB;
		if (com.quarebex.stacker.gui.ComputerConfiguration.getJavaBits() == 32)
			{
			launchTag = ag.aA;
			}
		return launchTag;
		}

	/*
	 * Computes a 17 digit time stamp, once per run
	 */
	public static String getInstanceIdentifier()
		{
		// Built on the first call and cached, so later calls return the same string. The digits
		// are a four-digit year, then two each for month, day, hour, minute and second, then three
		// for milliseconds: 4 + 10 + 3 = 17.
		if (instanceIdentifier == null)
			{
			long currentTimeMillis = System.currentTimeMillis();
			GregorianCalendar c = new GregorianCalendar();
			c.setTimeInMillis(currentTimeMillis);
			long timeInteger =
				 c.get(Calendar.YEAR);
			timeInteger = timeInteger * 100 + c.get(Calendar.MONTH) + 1; // months are zero-based
			timeInteger = timeInteger * 100 + c.get(Calendar.DATE);
			timeInteger = timeInteger * 100 + c.get(Calendar.HOUR_OF_DAY);
			timeInteger = timeInteger * 100 + c.get(Calendar.MINUTE);
			timeInteger = timeInteger * 100 + c.get(Calendar.SECOND);
			// currentTimeMillis % 1000 is the millisecond within the second of the same instant
			// the calendar was set to.
			timeInteger = timeInteger * 1000 + currentTimeMillis % 1000;
			instanceIdentifier = Long.toString(timeInteger);
			}
		return instanceIdentifier;
		}
	}
