/*
 * Swaps a stored license key. The license key file from MainFrame is read in full, and if the old
 * key's text appears anywhere in it, the file is deleted and rewritten with the new key. When
 * logging is on, each step also reports an event over HTTP.
 */
package com.quarebex.stacker.updater;

import com.quarebex.stacker.gui.MainFrame;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

public class LicenseReplacer {
  /**
   * Scan the license key file.  If we find <b>oldKey</b> therein, replace the 
   * file's content with <b>newKey</b>.
   */
  static boolean replaceLicenseKey( String oldKey, String newKey, boolean logging ) {
    boolean success = false;
    if ( logging ) reportEvent( "Checking for the key with tag [" + oldKey + "]" );
    File license = MainFrame.getLicenseKeyFile();
    if ( license.exists() && license.canRead() ) {
      // Each line is stored with a trailing newline so the substring test can match keys that span
      // lines; if reading fails, whatever was read is still checked.
      StringBuffer keysRead = new StringBuffer();
      try {
        FileReader fr = new FileReader( license );
        BufferedReader br = new BufferedReader( fr );
        for ( String line; (line = br.readLine()) != null; ) {
          keysRead.append( line ).append( "\n" );
        }
        br.close();
      } catch (Exception e ) {
        e.printStackTrace();
      }
      if ( keysRead.toString().contains( oldKey ) ) {
        if ( logging ) reportEvent( "Found old key with tag [" + oldKey + "]" );
        
        license.delete();

        String s = newKey;

        try {
            BufferedWriter out = new BufferedWriter(new FileWriter(license));
            for( int i=0; i<s.length(); i++ ) {
                char ch = s.charAt( i );
                // Newlines in the new key are written as the platform line separator.
                if ( ch == '\n' ) out.newLine();
                else out.write( ch );
            }
            out.close();
            if ( logging ) reportEvent( "Successfully replaced key with tag [" + oldKey + "]" );
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
      }
    }
    return success;
  }
  
  /**
   * Send an HTTP GET request to the usage-event-tracking script
   */
  static void reportEvent( String eventDescription ) {
    System.out.println( "LicenseReplacer::reportEvent, " + eventDescription );
    try {
      // Sends the description, URL-encoded as UTF-8, as a query parameter; the response is not
      // read, and any IOException is printed and swallowed.
      URL event = new URL( "http://vendor.example/stacker/downloads/LogEvent.php?eventDescription=" + URLEncoder.encode( eventDescription, "UTF-8" ) );
      InputStream in = event.openStream();
      in.close();
    } catch ( IOException ioe ) {
      ioe.printStackTrace();
    }
  }
}
