package com.quarebex.stacker.updater;

import com.quarebex.stacker.gui.MainFrame;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * A utility class that replaces an old license key with a new one.
 */

public class LicenseReplacer
{
    /**
     * Replaces the license key that contains the passed tag with the new key.
     * @param tag an identifier for a key
     * @param newKey the new key to replace the old one
     * @param verbose if true, log all activity
     * @return false
     */
    static boolean replaceLicenseKey(String tag, String newKey, boolean verbose)
    {
        // Never set to true, so the method always returns false.
        boolean replaced = false;
        if (verbose)
            logEvent("Checking for the key with tag [" + tag + "]");
        File tmp = MainFrame.getLicenseKeyFile();
        // A missing or unreadable key file is left untouched.
        if (tmp.exists() && tmp.canRead())
        {
            StringBuffer oldKey = new StringBuffer();
            try
            {
                FileReader fr = new FileReader(tmp);
                BufferedReader br = new BufferedReader(fr);
                String line;
                while((line = br.readLine()) != null)
                {
                    // Lines are rejoined with "\n", so the tag is matched against the whole file.
                    oldKey.append(line);
                    oldKey.append("\n");
                }
                br.close();
            }
            catch (Exception e)
            {
                // Read errors are only printed, and the tag search runs on whatever was read.
                e.printStackTrace();
            }
            if (oldKey.toString().contains(tag))
            {
                if (verbose)
                    logEvent("Found old key with tag [" + tag + "]");
                tmp.delete();
                String text = newKey;
                char chr;
                try
                {
                    BufferedWriter bw = new BufferedWriter(new FileWriter(tmp));
                    for(int i = 0; i < text.length(); i++)
                    {
                        chr = text.charAt(i);
                        // Each "\n" in the new key becomes the platform line separator.
                        if(chr == '\n')
                            bw.newLine();
                        else
                            bw.write(chr);
                    }
                    bw.close();
                    if (verbose)
                        logEvent("Successfully replaced key with tag [" + tag + "]");
                }
                catch( Exception e )
                {
                    // Write errors are only printed, and the caller is not told.
                    e.printStackTrace();
                }

            }
        }

        return (replaced);
    }
    
    /**
     * Prints an event and reports it to the event log server (the system property updateServer
     * replaces its address, http://updates.example).
     * @param msg the event description.
     */
    static void logEvent(String msg)
    {
        System.out.println("LicenseReplacer::reportEvent, " + msg);
        URL reportURL;
        try
        {
            // The message is URL-encoded as UTF-8 so spaces and brackets survive the query string.
            reportURL = new URL(System.getProperty("updateServer", "http://updates.example") + "/stacker/downloads/LogEvent.php?eventDescription="
                    + URLEncoder.encode(msg, "UTF-8"));
            // Opening the stream sends the request. The response is ignored, and network errors
            // are only printed.
            reportURL.openStream().close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }   
}
