/*
 * Polls one directory for new image files and hands each one to the owning project through
 * addFrames. startWatching must run first. It records the directory and marks every file already
 * there as seen, so only files that appear later are loaded. runWatchLoop then scans about once a
 * second for unseen files of at least 10 bytes. It holds back the newest of them until the loop is
 * stopped or, with the delay preference on, the file has gone untouched long enough. The loop
 * returns after any pass that adds a file, or on stop or abort.
 */
package com.quarebex.stacker.engine;

import com.quarebex.stacker.gui.PreferenceDefaults;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

public class FrameLoader
{
    Project stacker;

    /**
     * Absolute paths already added or present at startWatching; only the keys are used, and the
     * value is a fixed placeholder.
     */
    Hashtable <String, String> seenFiles;

    /**
     * Volatile, so a stop() from another thread is seen at the loop's next check.
     */
    volatile boolean stopped;

    File watchDirectory;

    FrameLoader (Project stacker)
    {
        this.stacker = stacker;
    }

    void stop ()
    {
        stopped = true;
    }

    boolean isStopped ()
    {
        return stopped;
    }

    void runWatchLoop ()
    {
        boolean done = false;
        while (!done) {

            File [] filesArray = watchDirectory.listFiles ();
            Vector <File> files = new Vector <File> ();
            // Files under 10 bytes are skipped, so a file that was just created and is still
            // nearly empty is not picked up.
            int minimumSize = 10;
            if (filesArray != null)
            for (File f : filesArray) {
                if (f.length () >= minimumSize)
                    files.add (f);
            }

            // Finds the most recently modified unseen file; it is treated as possibly still being
            // written.
            long newest = Long.MIN_VALUE;
            String newestPath = null;
            for (File f : files) {
                String path = f.getAbsolutePath ();
                if (!seenFiles.containsKey (path)) {
                    long timestamp = f.lastModified ();
                    if (newest < timestamp) {
                        newest = timestamp;
                        newestPath = path;
                    }
                }
            }

            boolean foundNew = false;
            boolean stopping = stopped;
            if (newestPath != null) {
                boolean delay = Project.getPreferences ().getBoolean (PreferenceDefaults.watchDirectoryAcceptViaDelayKey);
                double accept = Project.getPreferences ().getDouble (PreferenceDefaults.watchDirectoryAcceptViaDelaySecondsKey);
                for (File f : files) {
                    String path = f.getAbsolutePath ();
                    if (!seenFiles.containsKey (path)) {
                        // Because && binds tighter than ||, any unseen file other than the newest
                        // is accepted at once. The newest is accepted only if stopped, or if delay
                        // is on and its age in seconds exceeds accept. For example, with accept
                        // 2.0 and a file modified 2500 ms ago, 2.5 > 2.0, so it is accepted.
                        if (!path.equals (newestPath) || stopping || delay && 0.001d * (System.currentTimeMillis () - f.lastModified ()) > accept) {
                            // The suffix test ignores case; files with other suffixes are never
                            // marked seen, so they are checked again on every pass.
                            if (path.toLowerCase ().endsWith (".jpg") ||
                                    path.toLowerCase ().endsWith (".jpeg") ||
                                    path.toLowerCase ().endsWith (".tif") ||
                                    path.toLowerCase ().endsWith (".tiff")) {
                                stacker.addSourceImages (new File [] {f});
                                seenFiles.put (path, "novalue");
                                System.out.println ("Added file " + path);
                                foundNew = true;
                            }
                        }
                    }
                }
            }

            if ((foundNew && !stopped) || stopping || Project.isAborting ())
                done = true;
            else {
                try {
                    Thread.sleep (1000);
                }
                catch (InterruptedException ie) {
                    ie.printStackTrace ();
                }
            }
        }
    }

    void startWatching (String directory)
    {
        stopped = false;
        watchDirectory = new File (directory);
        seenFiles = new Hashtable <String, String> ();
        File [] files = watchDirectory.listFiles ();
        // listFiles returns null when the path is not a readable directory, and the seen table
        // then stays empty.
        if (files != null)
            for (File f : files)
                seenFiles.put (f.getAbsolutePath (), "novalue");
    }
}
