package com.quarebex.stacker.imaging;

import java.io.File;
import java.util.Hashtable;

/**
 * Monitors a given directory, detecting newly added files
 * and making them available as layers in the current project.
 */
public class DirectoryWatcher {
    
    StackProject project;
    /**
     * Keyed by absolute path; the stored value is only a placeholder.
     */
    Hashtable<String, String> seenFiles;
    /**
     * Volatile so that a stop() from another thread is seen by the loop.
     */
    volatile boolean stopRequested;
    File watchDirectory;
    
    DirectoryWatcher(StackProject project) {
        this.project = project;
    }
    
    /**
     * Asynchronous stop request; the watch loop then also adds the
     * most recently modified file before finishing.
     */
    void stop() {
        stopRequested = true;
    }
    
    /**
     * Loops over the target directory, looking for new image files. If any are found,
     * adds them to the current project and returns. The most recently modified new file
     * is held back until a later pass or a stop request, since it may still be being written.
     */
    void watchLoop() {
        boolean done = false;
        while(!done) {
            File[] files = watchDirectory.listFiles();
            if (files == null)
                files = new File[0];
            // The first pass finds the newest unseen file of any kind. That file is held back
            // unless a stop has been requested.
            long mtime = Long.MIN_VALUE; // Newest time seen so far
            String mtimeName = null;
            for (File file: files) {
                String name = file.getAbsolutePath();
                if (!seenFiles.containsKey(name)) {
                    long modtime = file.lastModified();
                    if (mtime < modtime) {
                        mtime = modtime;
                        mtimeName = name;
                    }
                }
            }
            boolean foundSomething = false;
            boolean stopping = stopRequested;
            if (mtimeName != null) {
                for (File file: files) {
                    String name = file.getAbsolutePath();
                    if (!seenFiles.containsKey(name)) {
                        if (!name.equals(mtimeName) || stopping) {
                            // Names not ending in .jpg, .jpeg, .tif or .tiff are skipped without
                            // being marked seen. They are looked at again on every pass and can
                            // still be the held-back newest file.
                            if (!(   name.toLowerCase().endsWith(".jpg")
                                  || name.toLowerCase().endsWith(".jpeg")
                                  || name.toLowerCase().endsWith(".tif")
                                  || name.toLowerCase().endsWith(".tiff")
                                  )) {
                                continue;
                            }
                            project.addFiles(new File[]{file});
                            seenFiles.put(name, "novalue");
                            System.out.println("Added file "+name);
                            foundSomething = true;
                        }
                    }
                }
            }
            // Returns after the first pass that added anything, so the caller must call again to
            // keep watching. Otherwise it polls once per second.
            if ((foundSomething && !stopRequested) || stopping || StackProject.isAborted())
                done = true;
            else {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt is only printed; polling continues.
                    e.printStackTrace();
                }
            }
        }
    }

    void startWatching(String name) {
        // Must run before watchLoop. Files present now are marked seen and are never added.
        stopRequested = false;
        watchDirectory = new File(name);
        seenFiles = new Hashtable<String, String>();
        File[] files = watchDirectory.listFiles();
        if (files != null)
            for (File file: files)
                seenFiles.put(file.getAbsolutePath(), "novalue");
    }
}
