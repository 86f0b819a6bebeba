/*
 * Static helpers that detect the operating system and Java bitness, locate per-user configuration
 * and registry files, read and rewrite the launch heap size (-Xmx), query physical memory and keep
 * a table of persistent key-value parameters. getPersistentParameter fills the table lazily
 * through loadPersistentParameters, and the table must exist before storePersistentParameter runs.
 * On Windows, reading and writing the table go through the zshelper.exe program run with
 * Runtime.exec. On MacOSX and Linux a properties file is used. The launchcmddir system property
 * decides whether the heap size comes from a launch command file or from Info.plist or the start
 * script.
 */
package com.quarebex.stacker.gui;

import java.awt.event.InputEvent;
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

import com.quarebex.util.PropertiesWriter;
import com.quarebex.util.TextUtils;

public class ComputerConfiguration
{
    /**
     * Read once when the class loads and lowercased, so the OS tests below compare against
     * lowercase text.
     */
    static String osName = System.getProperty("os.name").toLowerCase();
    /**
     * Set by getInstanceIdentifier on its first call and returned unchanged afterwards.
     */
    static String instanceIdentifier;

    
    static String getOsDescription()
    {
        return System.getProperty("os.name") + " " + System.getProperty("os.version");
    }

    private static String getMacPreferencesDirectory()
    {
        return System.getProperty("user.home") + "/Library/Preferences";        
    }
    
    /**
     * Get the directory where we can safely store user configuration files.
     */
    public static File getUserConfigDirectory()
    {
        // The three OS tests are separate ifs, so whichever one matches sets the path. On Windows
        // the launchcmddir property wins and user.home is the fallback. If no test matches,
        // configPath stays null and new File(null) throws NullPointerException.
        String configPath = null;
        if (isWindows())
        {
            configPath =  System.getProperty("launchcmddir"); 
            if (configPath == null)
            {
                configPath = System.getProperty("user.home")+"/Application Data/ZereneStacker";
            }
        }
        if (isMacOSX())
        {
            configPath = getMacPreferencesDirectory() + "/ZereneStacker";
        }
        if (isLinux())
        {
            configPath = System.getProperty("user.home")+"/.ZereneStacker";
        }
        return new File (configPath);
    }

    /**
     * Where do we store the MacOSX registry file?
     * Put it in the preferences directory.
     * @return file name with path
     */
    public static String getMacOSXregsName()
    {
        // Sits directly in the Preferences folder, beside the configuration directory rather than
        // inside it.
        return getMacPreferencesDirectory() + "/ZereneStackerPPs.txt";
    }
    
    /**
     * Where do we store the Linux registry file?
     * Put it in the home directory with a leading period.
     * @return file name with path
     */
    public static String getLinuxRegsName()
    {
        // The leading period hides the file from plain directory listings.
        return System.getProperty("user.home") + "/.ZereneStackerPPs.txt";
    }
    
    public static boolean isMacOSX()
    {
        // Spaces are removed first, so "mac os x" becomes "macosx" and matches the "macos" prefix.
        return osName.replaceAll(" ", "").startsWith("macos");
    }
    
    public static boolean isMacOSXWithApplicationAdapter()
    {
        // True only on MacOSX under a runtime whose version starts with "1.", as decided by
        // isJRE8orBelow.
        return isMacOSX() & isJRE8orBelow();
    }    
    
    public static boolean isWindows()
    {
        return osName.indexOf("windows")>=0;
    }
    
    public static boolean isLinux()
    {
        return osName.indexOf("linux")>=0;
    }
    
    public static int getActionEventMostCommonModifierMask()
    {
    	// Mask for modifier key most commonly used as command key.
    	int mostCommonModifierMask = InputEvent.CTRL_MASK ;  
    	// MacOSX uses the Command (meta) key where other systems use Control.
    	if (isMacOSX())
    	{
    		mostCommonModifierMask = InputEvent.META_MASK ;
    	}
    	return mostCommonModifierMask ;
    }
    
    

    /**
     * Store a persistent parameter as a key-value pair.
     * On Windows it goes to the registry through zshelper, on MacOSX and Linux to the registry file.
     */
    static Properties persistentParameters = null ;
    /**
     * Requires loadPersistentParameters to have run, or persistentParameters is null. The
     * in-memory table changes before the write, so it keeps the new value even if the write fails.
     * The result is true once the value is stored; Windows failures surface as exceptions, Mac
     * and Linux failures as printed stack traces and false.
     */
    public static boolean storePersistentParameter(String key, String value)
    {
        persistentParameters.put(key, value);
        boolean returnValue = false ;
        String reply = null ;
        if (isWindows())
        {
            File applicationRootDirectory = MainFrame.getApplicationRootDirectory();
            // The helper program is looked up in the application root directory, and its path goes
            // through TextUtils.urlDecode before use.
            String zsHelperName = com.quarebex.util.TextUtils.urlDecode(new File(applicationRootDirectory, "zshelper.exe").getAbsolutePath());
            // Passing an array to exec hands each element to the program as one argument, so keys
            // and values that contain spaces are not split.
            String [] command = {zsHelperName, "-regset", "HKEY_CURRENT_USER\\Software\\Zerene Systems\\Stacker", key, value};
            try
            {
                Process p = Runtime.getRuntime().exec(command);
                InputStream in = p.getInputStream();
	        	
                BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(in));
	        	
                // Try to get a reply !!!
                reply = bufferedreader.readLine();
                // Only one retry: if the first readLine gives null, it waits 3 seconds and reads
                // once more. A second null leads to the failure check below.
                if (reply == null)
                {
                    // Wait for 3 seconds and try to get a reply again !!!
	                		
                    try
                    {
                        Thread.sleep(3000);
                    }
                    catch (InterruptedException e)
                    {
                    }
	                		
                    reply = bufferedreader.readLine();
                }
                // Closes all three process streams and destroys the process, whether or not a
                // reply came.
                bufferedreader.close();
                p.getOutputStream().close();
                p.getErrorStream().close();
                p.destroy();
            }
            catch (IOException e)
            {
                throw new RuntimeException("Failed to store persistent parameter " + key + ", reply = " + reply, e) ;
            }
            
            // Success means the reply begins with "Success."; a missing reply counts as failure.
            if (reply == null || !reply.startsWith("Success."))
            {
                throw new RuntimeException("Failed to store persistent parameter " + key + ", reply = " + reply) ;
            }
            returnValue = true ;
        }
        else if (isMacOSX() || isLinux())
        {
            String fileName = null;
            if (isMacOSX())
                fileName = getMacOSXregsName();
            else if(isLinux())
                fileName = getLinuxRegsName();
            // The whole table is written, so the file mirrors every parameter held in memory, not
            // only the key just changed.
            PropertiesWriter ZS = new PropertiesWriter(persistentParameters);
            try 
            {
                // Creates any missing parent directories so that the FileOutputStream can open the
                // file.
                new File(fileName).getParentFile().mkdirs();
                ZS.write(new FileOutputStream(fileName),"Registry");
                returnValue = true ;
            }
            catch (FileNotFoundException e)
            {
                new RuntimeException("Could not create persistent parameters file", e).printStackTrace() ;
            }
            catch (IOException e)
            {
                new RuntimeException("Could not create persistent parameters file", e).printStackTrace() ;
            }
        }
        return returnValue ;
    }

    
    public static String getLaunchCommand()
    {
    	String launchcmd = null ;
    	// Returns the first line of zerenstk.launchcmd in the launchcmddir directory, or null when
    	// the property is unset or the file can't be read. A read failure is only logged.
    	String launchcmddir = System.getProperty("launchcmddir");
        System.out.println("launchcmddir property = \"" + launchcmddir + "\"");
    	if (launchcmddir != null)
    	{
    		// We can only continue if 'launchcmddir' has been set
    		
    		String launchCmdFile = launchcmddir + File.separator + "zerenstk.launchcmd";
            System.out.println("ComputerConfiguration.getLaunchCommand.launchCmdFile = [" + launchCmdFile + "]");
    		try
    		{
    			BufferedReader in = new BufferedReader(new FileReader(launchCmdFile));
    			launchcmd = in.readLine();
                System.out.println("ComputerConfiguration.getLaunchCommand.launchcmd = [" + launchcmd + "]");
    			in.close();
    		}
    		catch (Exception e)
    		{
    		    System.out.println("ComputerConfiguration:getLaunchCommand could not read " + launchCmdFile);
    		}
    	}
    	return launchcmd ;
    }
    

    /**
     * Determine how much memory is currently allocated, in megabytes, from the -Xmx option
     * of the launch command, of Info.plist on MacOSX or of the start script on Linux.
     */
    public static int determineCurrentMemoryAllocation()
    {
    	// Example: -Xmx1196M
    	// Here we want to find in this line: <string>-Xmx1196M</string>

    	int currentMemoryAllocation = 0 ;
    	// getLaunchCommand is called here and again on the next line, so the file is read and
    	// logged twice.
    	if (getLaunchCommand() !=  null)
    	{	String launchcmd = getLaunchCommand();
    		// Example: "... -Xmx1196M -cp ..." gives pos_m_g at the 'M', so the parse reads
    		// "1196". A space must follow the option. A g unit is scaled to megabytes, as in the
    		// branches below.
    		int posmx = launchcmd.indexOf("-Xmx") ;
    		int pos_m_g = launchcmd.indexOf(" ", posmx) - 1 ;
    		if (posmx >= 0)
    		{
    			// The number lies between the end of "-Xmx" and the unit character. With "-Xmx2g "
    			// it parses 2, and the g branch turns that into 2048.
    			currentMemoryAllocation = Integer.parseInt(launchcmd.substring(posmx + "-Xmx".length(), pos_m_g));
    			if (launchcmd.charAt(pos_m_g) == 'g' || launchcmd.charAt(pos_m_g) == 'G')
    			{
    				currentMemoryAllocation *= 1024 ;
    			}
    		}
    	}
    	else
    	{

    		// Without a launch command the value comes from the platform's own launch file. On
    		// Windows nothing is read here and the result stays 0.
    		if(isMacOSX())
    		{String rootPath = TextUtils.urlDecode(MainFrame.getApplicationRootDirectory().getParentFile().getParentFile().getPath());
    		File InfoPlistFile = new File(rootPath + "/Info.plist");
    		try
    		{BufferedReader reader = new BufferedReader(new FileReader(InfoPlistFile));
    		String line;
    		while((line = reader.readLine()) != null)
    		{
    			// Every matching line is parsed, so the last one found wins. The Linux branch
    			// works the same way.
    			if(line.indexOf("<string>-Xmx") >= 0)
    			{
    				int xmxIndex = line.indexOf("-Xmx");
    				// Points at the unit character just before "</string>", so
    				// "<string>-Xmx1196M</string>" parses 1196 with unit M.
    				int xmxIndexGoneFromLine = line.indexOf("</string>", xmxIndex) - 1;
    				currentMemoryAllocation = Integer.parseInt(line.substring(xmxIndex + "-Xmx".length(), xmxIndexGoneFromLine));
    				char units = line.charAt(xmxIndexGoneFromLine);
    				if (units == 'g' || units == 'G')
    				{
    					currentMemoryAllocation *= 1024 ;
    				}
    			}
    		}
    		reader.close();
    		}
    		catch(Exception x){x.printStackTrace();}
    		}
    		if (isLinux())
    	    {
                File LinuxBSHFile = getLinuxBshFile();
                try
                {
                    BufferedReader reader = new BufferedReader(new FileReader(LinuxBSHFile));
                    String line;
                    while((line = reader.readLine()) != null)
                    {
                        if(line.indexOf("-Xmx") >= 0)
                        {
                            int xmxIndex = line.indexOf("-Xmx");
                            // In the start script the option must be followed by a space, as in
                            // the launch command.
                            int xmxIndexGoneFromLine = line.indexOf(" ", xmxIndex) - 1;
                            currentMemoryAllocation = Integer.parseInt(line.substring(xmxIndex + "-Xmx".length(), xmxIndexGoneFromLine));
                            char units = line.charAt(xmxIndexGoneFromLine);
                            if (units == 'g' || units == 'G')
                            {
                                currentMemoryAllocation *= 1024 ;
                            }
                        }
                    }
                    reader.close();
                }
                catch(Exception x){x.printStackTrace();}
    	    }
    	}
    	// Stays 0 when no -Xmx is found or a file read fails, because exceptions in the file
    	// branches are only printed.
    	return currentMemoryAllocation ;
    }

    /** The Linux start script in the application root, whose -Xmx the two methods around read and write. */
    static File getLinuxBshFile()
    {
        String rootPath = TextUtils.urlDecode(MainFrame.getApplicationRootDirectory().getPath());
        File LinuxBSHFile = new File(rootPath, "ZereneStacker.bsh");
        return LinuxBSHFile;
    }
    
    
	/**
	 * Rewrites the heap option in place only when there is no launch command: Info.plist on
	 * MacOSX, the start script on Linux. On Windows, or when a launch command exists, nothing
	 * changes.
	 */
	public static void setMemoryAllocation(String fileName, int requestedMemory)
	{

		if (isMacOSX() && getLaunchCommand() == null)
		{
			{
				String rootPath = TextUtils.urlDecode(MainFrame.getApplicationRootDirectory().getParentFile().getParentFile().getPath());
				File InfoPlistFile = new File(rootPath, "Info.plist");
    			// All lines are buffered in memory first, because the same file is reopened for
    			// writing below and that truncates it.
    			Vector<String> Vlines = new Vector<String>();
    			try
    			{
    				BufferedReader reader = new BufferedReader(new FileReader(InfoPlistFile));
    				String line;
    				while ((line = reader.readLine()) != null)
    				{
    					if (line.indexOf("<string>-Xmx") >= 0)
    					{
    						int xmxIndex = line.indexOf("-Xmx");
    						int xmxIndexGoneFromLine = line.indexOf("</string>", xmxIndex);
    						// Everything from -Xmx up to "</string>" is replaced, and megabytes
    						// are written. For example, "<string>-Xmx1196M</string>" with 2048
    						// becomes "<string>-Xmx2048m</string>".
    						line = line.substring(0,xmxIndex) + "-Xmx" + requestedMemory + "m" + line.substring(xmxIndexGoneFromLine);
    					}
    					Vlines.add(line);
    				}
    				reader.close();
    				
    				BufferedWriter writer = new BufferedWriter(new FileWriter(InfoPlistFile));
    				Iterator<String> p = Vlines.iterator();
    				while (p.hasNext())
    				{
    					writer.write(((String)(p.next())));
    					// Each line is ended with the platform line separator, whatever endings
    					// the file had before.
    					writer.newLine();     
    				}
    				writer.close();
    			}
    			catch (Exception x)
    			{
    				x.printStackTrace();
    			}
    		}
    	}
    	if(isLinux() && getLaunchCommand() == null)
        {
            {File LinuxBSHFile = getLinuxBshFile();
            Vector<String> Vlines = new Vector<String>();
            try
            {BufferedReader reader = new BufferedReader(new FileReader(LinuxBSHFile));
            String line;
            while((line = reader.readLine()) != null)
            {
                if(line.indexOf("-Xmx") >= 0)
                {
                    int xmxIndex = line.indexOf("-Xmx");
                    // The replacement stops at the next space, so any options after the heap size
                    // are kept.
                    int xmxIndexGoneFromLine = line.indexOf(" ", xmxIndex);
                    line = line.substring(0, xmxIndex) + "-Xmx" + requestedMemory + "m" + line.substring(xmxIndexGoneFromLine);
                }
                Vlines.add(line);
            }
            reader.close();
            
            BufferedWriter writer = new BufferedWriter(new FileWriter(LinuxBSHFile));
            Iterator<String> p = Vlines.iterator();
            while(p.hasNext())
            {
                writer.write((String)(p.next()));
                writer.newLine();     
            }
            writer.close();
            }
            catch(Exception x){x.printStackTrace();}
            }
        }
	}
    
    
    public static int getJavaBits()
    {
        int retval = 0;
        // Windows relies on a javaBits property set at launch. Only the exact value "32bitJava"
        // means 32; any other value, including an unset property, means 64.
        if (ComputerConfiguration.isWindows())
        {
            // property javaBits determines whether we are running in 32-bit or 64-bit Java mode in Windows
            String bits = System.getProperty("javaBits");
            if ("32bitJava".equals(bits))
            {
                retval = 32;
            }
            else
            {
                retval = 64;
            }
        }
        else if(isMacOSX() || isLinux())
        {
            // a java.vm.name containing "64-bit" indicates 64-bit
            retval = 32;
            // Defaults to 32 unless the lowercased java.vm.name contains "64-bit". On an OS that
            // none of the tests match, the result stays 0.
            String vm = System.getProperty("java.vm.name");
            String vmLC = vm.toLowerCase();
            if (vmLC.contains("64-bit"))
            {
                retval = 64;
            }
        }
        return retval;
    }

    /**
     * Load the persistent parameters once: on Windows from the registry through zshelper,
     * on MacOSX and Linux from the registry file.
     */
    private static void loadPersistentParameters()
    {
    	String reply = null ;
        // The table is created before loading, so later calls skip this block even if the load
        // below fails and leaves the table empty or partial.
        if (persistentParameters == null) 
        {
            persistentParameters = new Properties();
            if (isWindows())
            {
                File applicationRootDirectory = MainFrame.getApplicationRootDirectory();
                String zsHelperName = com.quarebex.util.TextUtils.urlDecode(new File(applicationRootDirectory, "zshelper.exe").getAbsolutePath());
        		String [] command = {zsHelperName, "-regreadall", "HKEY_CURRENT_USER\\Software\\Zerene Systems\\Stacker"};
            	int numberRetries = 0 ;
                int maxRetries = 10 ;
        		// The loop ends when a pass sets reply to "done" or when exec has failed
        		// maxRetries times. Each IOException counts as one try.
        		while (reply == null)
        		{
        	        try
        	        {
	        			Process p = Runtime.getRuntime().exec(command);
System.out.println("--------------------------- helper exec'd --------------------------");
	        			InputStream in = p.getInputStream();
	        			
	        			BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(in));
	        			
	        			// Try to get a reply !!!
	        			reply = bufferedreader.readLine();
	        			// Inside this loop reply is not read again, so it sleeps in 100 ms steps
	        			// for the full 10 seconds before the entry lines are read.
	        			if (reply == null)
	        			{
	        				// Wait up to 10 seconds before reading on !!!
	        				long startwaitingMillis = System.currentTimeMillis();
	        				while (reply == null && System.currentTimeMillis()-startwaitingMillis < 10000)
	        				{
System.out.println("retrying");
	        					try
	        					{
	        						Thread.sleep(100);
	        					}
	        					catch (InterruptedException e)
	        					{
	        					}
	        				}
	        			}
	        			// The key=value entries follow the first reply line
	        			while ((reply = bufferedreader.readLine()) != null) 
	        			{
	    					// Each line is split at its first '=', so a value may itself contain
	    					// '='. A line without '=' throws a RuntimeException that the
	    					// IOException handler does not catch, and the table is left partly
	    					// filled.
	    					int equalSignPos = reply.indexOf("=");
	    					if (equalSignPos >= 0) 
	    					{
	    						String key = reply.substring(0, equalSignPos);
	    						String value = reply.substring(equalSignPos + 1);
	                            persistentParameters.put(key, value);
	    					}
	    					else
	    					{
	    						throw new RuntimeException("Badly formatted regreadall response: [" + reply + "]");
	    					}
	    				}
	        			bufferedreader.close();
	        			p.getOutputStream().close();
	        			p.getErrorStream().close();
	        			p.destroy();
	        			// A non-null reply ends the outer while loop.
	        			reply = "done" ;
System.out.println("--- helper exec finished ---");
        		    }
        	        catch (IOException e)
        	        {
                	    // Up to 10 attempts in all. Between failures it waits 5 seconds by
                	    // checking the clock every 100 ms.
                	    if (++numberRetries < maxRetries)
                	    {
                	        System.out.println("Retrying failed zshelper.exe, e = ");
                	        e.printStackTrace(System.out);
                	        // Pause 5 seconds then retry
                            System.out.println("Pausing for 5 seconds");
                	        long startTimeMS = System.currentTimeMillis(), timeMS ;
                	        do
                	        {   timeMS = System.currentTimeMillis();
                	            if (timeMS - startTimeMS >= 5000L) break ;
                                try
                                {  Thread.sleep(100L);
                                }
                                catch (InterruptedException e1)
                                {
                                }
                	        }
                	        while (true);
                	        System.out.println("Done with 5 seconds pause");                                                    
                	    }
                	    else
                	    {
                	        System.out.println("Exceeded max retries zshelper.exe, e = ");
                	        e.printStackTrace(System.out);
                	        // After the last failed attempt the table stays empty.
                	        break ;
                	    }
        	        }
        		}
            }
	        else if (isMacOSX() || isLinux())
	        {
        	    String fileName = null ;
        	    if (isMacOSX())
        	    {
        	        fileName = getMacOSXregsName() ;
        	    }
        	    else if (isLinux())
        	    {
        	        fileName = getLinuxRegsName() ;
        	    }
        		try 
                {
                    InputStream ZSin = new FileInputStream(fileName);
                    // A missing file leaves the table empty, and other read errors are ignored as
                    // well.
                    persistentParameters.load(ZSin);
                    ZSin.close();
                }
                catch (FileNotFoundException e)
                {
                    // fine, we do nothing
                }
                catch (IOException e)
                {
                }
	        }
        }
    }

    
    public static String getPersistentParameter(String key)
    {
    	// Loads only on the first call; later calls use the table already held in memory. Returns
    	// null for a key that is not present.
    	loadPersistentParameters();
    	return persistentParameters.getProperty(key);
    }
    
    
    /**
     * Returns the amount of physical memory available on the system, in megabytes. 
     * @return 0 if for some reason the value can't be determined
     */
   
    public static int physicalMemoryAvailableMB()
    {
    	int megsAvailable = 0 ;
    	if (isLinux())
    	{
    	    // For example, the line "MemTotal:  16303000 kB" gives the text between the first
    	    // space and " kB". That parses to 16303000, and dividing by 1024 gives 15920.
    	    File file = new File("/proc/meminfo");
    	    try 
    	    {
    	        BufferedReader reader = new BufferedReader(new FileReader(file));
    	        String line;
    	        while ((line = reader.readLine()) != null) 
    	        {
    	            if (line.indexOf("MemTotal") >= 0) 
    	            {
    	                int startOffset = line.indexOf(" ");
    	                int endOffset = line.indexOf(" kB", startOffset);
    	                String temp = line.substring(startOffset, endOffset).trim();
    	                megsAvailable = Integer.parseInt(temp);
    	                megsAvailable /= 1024;
    	            }
    	        }
    	        reader.close();
    	    } 
    	    catch (Exception e) 
    	    {
    	        e.printStackTrace();
    	    }
    	}
    	else
    	{
        	try
        	{
    			File applicationRootDirectory = MainFrame.getApplicationRootDirectory();
    			String shortZShelperName = "zshelper.exe";
    			// Other systems ask the helper program, whose file name depends on the OS, for a
    			// reply line that starts with "Physical memory =".
    			if(isMacOSX())
    			{
    				shortZShelperName = "zshelper.zsmac";
    			}
    			String zsHelperName = com.quarebex.util.TextUtils.urlDecode(new File(applicationRootDirectory, shortZShelperName).getAbsolutePath());
    			String [] command = {zsHelperName, "-physmem"};
        		Process p = null ;
        		try
        		{
        		    p = Runtime.getRuntime().exec(command);
        		}
        		catch (IOException e)
        		{
        		    // zshelper could not be run, so report no memory
        		    e.printStackTrace(System.out);
        		    // If the helper can't start, the method returns 0 at once and skips the final
        		    // log line.
        		    return 0 ;
        		}
        		InputStream in = p.getInputStream();
        		
    			BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(in));
    			
    			// Try to get a reply !!!
    			String reply = bufferedreader.readLine();
    			// As when storing a parameter, there is one retry after a 3 second wait.
    			if (reply == null)
    			{
    				// Wait for 3 seconds and try to get a reply again !!!
    				try
    				{
    					Thread.sleep(3000);
    				}
    				catch (InterruptedException e)
    				{
    				}
    				
    				reply = bufferedreader.readLine();
    			}
    			if (reply != null)
    			{
    				if (reply.startsWith("Physical memory ="))
    				{
    					int equalSignPos = reply.indexOf("=");
    					if (equalSignPos >= 0) 
    					{
    						int mbIndex = reply.indexOf("mega");
    						// Takes the text between '=' and "mega" and trims it, so "Physical
    						// memory = 16384 megabytes" gives 16384.
    						String temp = reply.substring(equalSignPos+1, mbIndex).trim();
    						megsAvailable = Integer.parseInt(temp);
    					}
    				}
    			}
    			try
    			{
    				// Waits for the helper to exit before the method returns.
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
            catch (Exception e)
            {
            	e.printStackTrace();
            }
    	}
    	System.out.println("ComputerConfiguration.physicalMemoryAvailable() returns " + megsAvailable);
    	return megsAvailable ;
    }
    
    
    static void writeLaunchOkMarker()
    {
    	String launchcmddir = System.getProperty("launchcmddir");
    	
    	// Writes a one-line timestamped marker into the launchcmddir directory, replacing any
    	// earlier one. If the property is unset or the write fails, nothing is written.
    	if (launchcmddir != null)
    	{
    		// We can only continue if 'launchcmddir' has been set
    		
    		String launchOKFile = launchcmddir + File.separator + "zerenstk.launchOK";
    		try
    		{
    			BufferedWriter out = new BufferedWriter(new FileWriter(launchOKFile));
    			out.write("Zerene Stacker launch OK at " + new Date());
    			out.newLine();
    			out.close();
    		}
    		catch (Exception e)
    		{
    		    System.out.println("ComputerConfiguration:getLaunchCommand could not write " + launchOKFile);
    		}
    	}
    
    }

    public static String getLaunchHeapTag()
    {
        // A 32-bit runtime selects the 32-bit heap key. Both 64 and 0, the value for an OS that
        // none of the tests match, fall to the 64-bit key.
        String result = PreferenceDefaults.heapSize64BitKey;
        if (getJavaBits() == 32)
        {
        	result = PreferenceDefaults.heapSize32BitKey;
        }
        return result;
    }    
    
    /**
     * Make a unique identifier we can use for one instance of the application,
     * built from the current date and time down to the millisecond.
     */
    public static String getInstanceIdentifier()
    {
    	if (instanceIdentifier == null)
    	{
    		// All fields come from one nowMS reading, so they agree. Each multiply by 100 makes
    		// room for two more digits, and the last step adds three millisecond digits. The
    		// result reads as yyyyMMddHHmmssSSS, 17 digits for a four-digit year, which fits
    		// easily in a long.
    		long nowMS = System.currentTimeMillis();
    		
    		GregorianCalendar gc = new GregorianCalendar();
    		gc.setTimeInMillis(nowMS);
    		long year =  gc.get(Calendar.YEAR);
    		year *= 100 ;
    		year += gc.get(Calendar.MONTH)+1; // 0-based
    		year *= 100 ;
    		year += gc.get(Calendar.DAY_OF_MONTH);
    		year *= 100 ;
    		year += gc.get(Calendar.HOUR_OF_DAY);
    		year *= 100 ;
    		year += gc.get(Calendar.MINUTE);
    		year *= 100 ;
    		year += gc.get(Calendar.SECOND);
    		year *= 1000 ;
    		year += nowMS % 1000 ; 
    		instanceIdentifier = Long.toString(year);
    	}
    	return instanceIdentifier;
    }

    
    /**
     * Decide from the first two characters of java.runtime.version:
     * versions starting with "1." are JRE 8 or earlier.
     */
    public static boolean isJRE8orBelow()
    {
        // Compares the first two characters as strings. "1.8.0_x" gives "1." and is true. "11.0.2"
        // gives "11", and since '1' sorts after '.', that is false; "17" is false likewise.
        return System.getProperty("java.runtime.version").substring(0,2).compareTo("1.") <= 0;
    }
}
