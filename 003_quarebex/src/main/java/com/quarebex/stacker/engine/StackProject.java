/*
 * Manages one image-stacking project: its source frames, its generated output images and the
 * folder that holds them on disk. Frames are added, reordered and aligned against each other by a
 * coarse-to-fine search. Aligned frames are then merged by one of three stackers, and each result
 * is saved as a named output file. The project is saved as an XML archive plus an optional
 * tab-separated parameter file, using backup renames so a failed write can be rolled back. Unnamed
 * projects live in a temporary locked folder that saveAs renames or copies to its destination.
 * Preferences and the abort flag are static, so every project in the process shares them.
 */
package com.quarebex.stacker.engine;

import com.sun.media.imageioimpl.plugins.tiff.TIFFImageWriter;
import com.sun.media.imageioimpl.plugins.tiff.TIFFStreamMetadata;
import com.quarebex.stacker.app.AppWindow;
import com.quarebex.stacker.engine.exif.ExifPropagator;
import com.quarebex.stacker.engine.imageops.AlignmentOptimizer;
import com.quarebex.stacker.engine.imageops.AlignmentResult;
import com.quarebex.stacker.engine.imageops.CorrelationCalculator;
import com.quarebex.stacker.engine.imageops.ImageResampler;
import com.quarebex.stacker.gui.ComponentKeys;
import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.PreferenceKeys;
import com.quarebex.stacker.gui.ProgramVersion;
import com.quarebex.util.ArrayFactory;
import com.quarebex.util.GuiProperties;
import com.quarebex.util.PropertiesWriter;
import com.quarebex.debug.StringUtil;
import com.quarebex.util.xml.XmlDocument;
import com.quarebex.util.xml.XmlList;
import com.quarebex.util.xml.XmlNode;
import com.quarebex.util.xml.XmlSerializable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.color.CMMException;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.event.IIOWriteProgressListener;
import javax.imageio.stream.FileImageOutputStream;

/** There should be exactly one of these objects for every image stack that
 * exists in the application.  This is an abstraction of all the data associated
 * with a particular stacking project.
 * 
 */
public class StackProject implements XmlSerializable {
    /**
     * The archive is named after the project folder plus this suffix. Lookups and backups
     * lowercase file names before matching, so an upper-case suffix is matched too.
     */
    public static String ProjectExtension = ".zsj";
    /**
     * Output images are written under generatedimages with this suffix. deleteUnreferencedOutputs
     * deletes files with this suffix that no OutputImage refers to.
     */
    public static String ImageExtension = ".zsy";
    /**
     * Always equal to this. It is passed to ToneCalculator and ExifPropagator, and used for the
     * named check in attachFolder.
     */
    private StackProject selfRef=this;
    /**
     * Every GUI callback below is guarded by a null check on this field, so a project with no
     * listener runs without any GUI feedback.
     */
    private AppWindow listener = null;

    /** Keeps track of whether there have been any edits since last saving.
     * 
     */
    private boolean modified = false;
    
    /** A list of objects representing the individual images that make up this set.
     */
    private Vector<InputImage> frames = new Vector<InputImage>();
    /** A list of objects representing the generated output images. 
     */
    private Vector<OutputImage> outputImages = new Vector<OutputImage>();

    /** A count of the number of output images created. 
     */
    private int outputSequence = 0;
    
    /** Default or user-selected preferences.
     */
    private static GuiProperties preferences;
    
    /** The folder where this stacking project's files are stored.
     */
    private File projectFolder;
    
    /** A FileOutputStream kept open on the lock file while the project is open.
     */
    private FileOutputStream lockStream;

    /** A file to be deleted when the lockStream is.
     */
    private File lockFile;
    
    /** A subfolder to be used to store generated files.
     */
    private File generatedFolder;
    
    /** A subfolder to be used to store preview images.
     */
    private File previewFolder;

    /** A subfolder used to cache copies of the source images.
     */
    private File cacheFolder;
    
    /** Whether this project is "named" or not.
     */
    private boolean named = false;

    /** Accumulates progress values to determine what to report to the GUI.
     */
    private ProgressTracker progress = new ProgressTracker(this);

    /** Specifies whether source files should be moved to the project folder on
     * the next save.
     * 
     */
    private boolean moveSourcesOnSave = false;
    
    /** Object that is responsible for loading the frames when requested. 
     */
    private FrameLoader frameLoader;

    /** Declared private so nobody will try to create one without calling one of the factory methods.
     * Shared code for creation of new or existing stacking projects happens here.
     */
    private StackProject() {
        // The loader keeps a back reference to this project. startFrameLoading and previewStack
        // drive it.
        this.frameLoader = new FrameLoader(this);
    }
    
    /**
     * Accessor for moveSourcesOnSave.
     * 
     * @param msos value for moveSourcesOnSave
     */
    public void setMoveSourcesOnSave(boolean msos) {
        // Read once by the next successful saveAs, which moves the sources and then clears the
        // flag again.
        this.moveSourcesOnSave = msos;
    }
    
    /** Sets the project folder variable; for an unnamed project, creates and leaves open a lock file.
     * 
     * @param folder
     */
    private void attachFolder(File folder) {
        // projectFolder is replaced before the lock file is created, so the lock lives in the new
        // folder.
        this.projectFolder = folder;
        // Only an unnamed project gets a lock file. openProject calls this method before
        // setNamed(true), so the named flag still holds its default false when it is read here.
        if (!selfRef.isNamed2()) {
            try {
                // lockStream stays open until closeLockFile, which closes it and then deletes
                // lockFile.
                lockFile = new File(folder, "lockFile.txt");
                lockStream = new FileOutputStream(lockFile);
            }
            catch (Exception ex) {
                // If we can't lock the folder or create a lock file, no big deal
                lockStream = null;
            }
        }
        // Clearing the cached subfolders makes the lazy getters recreate them under the new
        // projectFolder the next time they are used.
        generatedFolder = null;
        previewFolder = null;
        cacheFolder = null;
    }
    
    /** Creates a new, unnamed stacking project in the given folder,
     * creating the folder if needed and clearing its contents.
     * 
     * @param folder the folder where the project will be stored
     * and all of its generated contents
     * @return the resulting StackProject object, or null if the folder could
     * not be created or was not writable.
     */
    public static StackProject createProject(File folder) {
        StackProject result = null;
        // The folder must either exist already or be created by mkdirs, and it must be writable;
        // otherwise null is returned.
        if ((folder.exists())||(folder.mkdirs())) {
            if (folder.canWrite()) {
                // Everything inside the folder is deleted before the project is built, so any
                // earlier content is lost; the folder itself is kept.
                deleteChildren(folder);
                result = new StackProject();
                // Marked unnamed so that attachFolder creates a lock, saveAs may move the folder
                // by renaming, and deleteProject may remove it.
                result.setNamed(false);
                result.attachFolder(folder);
            }
        }
        return result;
    }

    /** Creates the in-memory StackProject object corresponding to
     * an existing folder that contains a .zsj file representing a saved
     * project.
     * 
     * @param folder an existing folder that holds the saved project
     * @return the resulting StackProject object, or null if the folder
     * contains no readable project file.
     */
    public static StackProject openProject(File folder) {
        // Only the presence of a readable archive is checked here. Its contents are loaded later
        // by loadProjectFile, which syncWithDisk calls for named projects.
        if (findProjectFile(folder) == null) return null;
        StackProject result = new StackProject();
        result.attachFolder(folder);
        result.setNamed(true);
        return result;
    }

    /** Saves all data in the StackProject to disk.
     * 
     * @return true if the project was saved, or false if any problem occurred.
     */
    public boolean save() {
        // Saving into the current folder takes the first branch of saveAs, which rewrites the
        // archive in place and skips renaming or copying.
        return saveAs(projectFolder);
    }

    /** Saves all data in the StackProject to disk in the specified folder.
     * @param destFolder
     * @return true if the project was saved, or false if any problem occurred.
     */
    public boolean saveAs(File destFolder) {
        boolean result = false;
        boolean finished = false;
        // Clears the shared abort flag so that an abort left from an earlier operation does not
        // stop the copy below.
        setAbortRequested(false);
        // Kept so the rename can be undone on failure, and so updateFolder can translate paths
        // from it.
        File oldFolder = projectFolder;

        // The two folders are compared as absolute path strings. When they match, only the archive
        // is rewritten and finished skips both the rename and the copy branch.
        if (projectFolder.getAbsolutePath().equals(destFolder.getAbsolutePath())) {
            result = writeProjectArchive();
            finished = true;
        }

        //Rename
        closeLockFile();
        System.out.println("done = "+finished+" and isNamed() = "+isNamed2());
        // The rename branch applies only to unnamed projects. If renameTo fails, finished stays
        // false and control falls through to the copy branch.
        if (!finished) {
            if (!isNamed2()) {
                // The destination is deleted first so that renameTo has no existing target to
                // collide with.
                deleteRecursively(destFolder);
                closeLockFile();
                if (projectFolder.renameTo(destFolder)) {
                    attachFolder(destFolder);
                    // If the archive cannot be written in the new place, the lock is closed, the
                    // old folder is reattached and the folder is renamed back. finished is still
                    // set, so no copy is attempted and the result stays false.
                    if (!writeProjectArchive()) {
                        closeLockFile();
                        attachFolder(oldFolder);
                        destFolder.renameTo(projectFolder);
                    }
                    else {
                        result = true;
                    }
                    finished = true;
                }
            }
        }
        
        //Copy
        if (!finished) {
            // Copy branch, used for named projects or when renaming failed. The destination is
            // cleared, then the whole folder is copied; an abort or a failure leaves ok false and
            // the project untouched.
            boolean ok = true;
            try {
                deleteRecursively(destFolder);
                ok = recursiveCopy(projectFolder, destFolder);
            }
            catch (IOException ex) {
                ok = false;
            }
            if (ok) {
                // projectFolder is switched before writing so that projectFile() points into the
                // copy. If writing fails, the folder is switched back, while the copied files stay
                // at destFolder.
                projectFolder = destFolder;
                if (writeProjectArchive()) {
                    // After a successful copy, an unnamed source folder is deleted. A named source
                    // folder is left in place as the older saved copy.
                    if (!isNamed2()) {
                        deleteRecursively(oldFolder);
                    }
                    result = true;
                }
                else {
                    projectFolder = oldFolder;
                }
            }
        }
        
        if (result) {
            // Sources are renamed into SourceImages, or copied when renaming fails, which leaves
            // the original in place. Each frame is pointed at the new file only when renaming or
            // copying succeeded.
            if (moveSourcesOnSave) {
                // Sources go into a SourceImages subfolder of the new project folder. The mkdir
                // result is ignored because the folder may already exist.
                File sources = new File(projectFolder, "SourceImages");
                sources.mkdir();
                for (InputImage img : frames) {
                    String fileName = img.getFilePath();
                    File oldFile = new File(fileName);
                    // Only the file name is kept, so every source lands directly in SourceImages
                    // whatever folder it came from.
                    File newFile = new File(sources, oldFile.getName());

                    boolean ok = false;
                    try {ok = oldFile.renameTo(newFile);}
                    catch (Exception ex) {}
                    
                    if (ok) {
                        System.out.println("Source file "+oldFile.getPath()+" renamed to "+newFile.getPath());
                    }
                    else {
                        try {
                            // Copying is the fallback when renaming fails, for example across
                            // drives. An abort requested during the copy also yields false.
                            ok = recursiveCopy(oldFile, newFile);
                            System.out.println("Source file "+oldFile.getPath()+" copied to "+newFile.getPath());
                        }
                        catch (IOException ex) {ex.printStackTrace();}
                    }

                    // A frame is repointed only when its file really reached SourceImages. Frames
                    // whose move failed keep their original path.
                    if (ok) img.getSource().relocate(newFile);
                }
                moveSourcesOnSave = false;
            }

            // updateFolder translates stored paths from the old folder to the new one. The archive
            // is then written a second time so the saved XML holds those paths and any relocated
            // sources.
            updateFolder(oldFolder);
            writeProjectArchive();
            deleteUnreferencedOutputs();
            // After the first successful save the project is named. Later saveAs calls therefore
            // copy instead of renaming, and deleteProject keeps the folder.
            setNamed(true);
            setModified(false);
        }
        
        return result;
    }

    /** Updates any/all contained objects that might need to know the StackProject folder.
     *
     */
    void updateFolder(File oldFolder) {
        // Each frame and each output receives both the old and the new folder, so each can rewrite
        // any path it stores.
        for (InputImage img : frames)
            img.updateFolder(oldFolder, projectFolder);
        for (OutputImage img : outputImages)
            img.updateFolder(oldFolder, projectFolder);
        // Only the generated and preview folders are reset here; the cached source folder
        // reference is kept.
        generatedFolder = null;
        previewFolder = null;
    }

    /** Sets whether the project is named or not.
     * @param value whether the project is named
     */
    public void setNamed(boolean value) {
        this.named = value;
    }

    /**
     * @return Whether the project has had its name set.
     */
    public boolean isNamed2() {
        return named;
    }

    /** Copies a folder by recursively copying its contents.
     * 
     * @param src the source folder
     * @param dst the destination folder, which doesn't need to exist
     * @throws IOException
     * @return false if the copy was aborted or a part of it failed
     */
    private boolean recursiveCopy(File src, File dst) throws IOException {
        // Abort is checked on entry, after each child and after each buffer written. An abort
        // therefore stops a large copy part way and returns false, leaving a partial destination.
        boolean result = true;
        if (isAbortRequested()) return false;
        if (src.isDirectory()) {
            if (dst.exists() && !dst.isDirectory())
                throw new IOException("File exists and is not a directory: "+dst.getAbsolutePath());
            // mkdirs creates the whole destination chain, so dst need not exist. A plain file with
            // that name raises IOException first.
            dst.mkdirs();
            for (File child : src.listFiles()) {
                result = recursiveCopy(child, new File(dst, child.getName()));
                if (!result||isAbortRequested()) return false;
            }
        }
        else if (src.isFile()) {
            InputStream in = new FileInputStream(src);
            OutputStream out = null;
            try {
                out = new FileOutputStream(dst);
                // Copies in 0x8000 = 32768-byte chunks. An early return inside the loop still runs
                // the finally blocks that close both streams.
                byte[] buffer = new byte[0x8000];
                int bytesRead = 0;
                while ((bytesRead = in.read(buffer))>0) {
                    out.write(buffer, 0, bytesRead);
                    if (isAbortRequested()) return false;
                }
            }
            finally {
                // The nested finally closes the output stream even if closing the input throws.
                try {in.close();}
                finally {
                    if (out != null) out.close();
                }
            }
            // The modification time is copied, so copied sources keep their original timestamps.
            dst.setLastModified(src.lastModified());
            // The success message is printed only for .zsy files whose copied length equals the
            // source length; other files are copied silently.
            if (dst.getName().contains(".zsy")) {
                if (src.length() == dst.length()) {
                    System.out.println("Successfully saved "+src.getPath()+" to "+dst.getPath());
                }
            }
        }
        else {
            System.err.println("Error: unrecognizable entity in recursiveCopy: "+src.getAbsolutePath());
        }
        return result;
    }
    
    /** Deletes all project backup files.
     * 
     */
    private void deleteBackups() {
        // Removes leftover backups from an earlier write, so backupProjectFiles can rename onto
        // free names.
        File[] files = projectFolder.listFiles(new FilenameFilter() {
            public boolean accept(File parent, String name) {
                return name.toLowerCase().endsWith(ProjectExtension+".backup");
            }});
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }
    
    /** Backs up all project .zsj files in the project folder by attaching a ".backup" extension.
     * 
     */
    private boolean backupProjectFiles() {
        boolean result = true;
        // Renames every .zsj in the folder to name.zsj.backup. Any failed rename makes the result
        // false, and writeProjectArchive then stops without writing.
        File[] files = projectFolder.listFiles(new FilenameFilter() {
            public boolean accept(File parent, String name) {
                return name.toLowerCase().endsWith(ProjectExtension);
            }});
        if (files != null) {
            for (File f : files) {
                String backupName = f.getAbsolutePath() + ".backup";
                if (!f.renameTo(new File(backupName))) {
                    result = false;
                }
            }
        }
        return result;
    }
    
    /** Restores previously backed-up project .zsj files in the project folder by removing a ".backup" extension.
     * 
     */
    private boolean restoreBackups() {
        boolean result = true;
        File[] files = projectFolder.listFiles(new FilenameFilter() {
            public boolean accept(File parent, String name) {
                return name.toLowerCase().endsWith(ProjectExtension+".backup");
            }});
        if (files != null) {
            for (File f : files) {
                String oldName = f.getAbsolutePath();
                // Strips the 7 characters of ".backup", so "Bees.zsj.backup" becomes "Bees.zsj"
                // again.
                String newName = oldName.substring(0, oldName.length()-7);
                if (!f.renameTo(new File(newName))) {
                    result = false;
                }
            }
        }
        return result;
    }
    
    /** Returns the File object that represents the serialized project archive for this object.
     * 
     * @return the File object
     */
    private File projectFile() {
        // The archive is named after the folder, so folder "Bees" gives "Bees/Bees.zsj". After a
        // rename or copy, the archive name follows the new folder name.
        String name = projectFolder.getName();
        return new File(projectFolder, name + ProjectExtension);
    }
    
    /** Synchronizes the in-memory StackProject data structures and GUI with
     * what is most recently on disk.
     */
    public void syncWithDisk() {
        // For a named project the disk copy is authoritative and is reloaded. For an unnamed one,
        // memory is written to the temporary folder instead.
        if (isNamed2()) {
            loadProjectFile();
        }
        else {
            writeProjectArchive();
        }

        if (listener != null) {
            listener.rebuildFileAndPageLists();
        }
    }

    /** Reads the project's .zsj XML file and replicates all information stored therein
     * into the in-memory StackProject instance and its contained objects.
     * 
     * @return true if the file was read and data loaded into memory, or false if any problem occurred.
     */
    private boolean loadProjectFile() {
        boolean result = false;
        // Uses findProjectFile rather than projectFile(), so an archive whose name differs from
        // the folder is still found and loaded.
        File projectFile = findProjectFile(projectFolder);
        if (projectFile != null) {
            try {
                FileInputStream instream = new FileInputStream(projectFile);
                // A parse failure is printed and leaves the result false. Frames and outputs may
                // then be partly replaced, depending on how far readProjectXml got.
                readProjectXml(new XmlNode(instream));
                // These settings are not restored from the project file
                getPreferences().remove(PreferenceKeys.bracketingEnabled);
                getPreferences().remove(PreferenceKeys.lastRunFlag);
                result = true;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            // The text file is read even when the XML failed to load. When present, it overwrites
            // the registration and tone of frames by their position in the list.
            if (getPreferences().getBoolean(PreferenceKeys.saveRegistration)) {
                readRegistrationParameters(new File(projectFolder, "RegistrationParameters.txt"));
            }
        }
        return result;
    }

    /**
     * listFiles returns null for a non-directory or an I/O error, and the result is then null.
     * Only the first match is taken; listFiles gives no defined order, so with several .zsj files
     * the choice is arbitrary.
     */
    public static File findProjectFile(File sd) {
        File projectFile = null;
        File[] projectFiles = sd.listFiles(new FilenameFilter() {
            public boolean accept(File folder, String filename) {
                return filename.toLowerCase().endsWith(StackProject.ProjectExtension);
            }});
        if ((projectFiles != null)&&(projectFiles.length > 0)) {
            projectFile = projectFiles[0];
            if (!(projectFile.exists() && projectFile.canRead()))
                projectFile = null;
        }
        return projectFile;
    }

    /** Allows the StackProject object to change how it uses global user preferences.
     * 
     * @param props the GuiProperties object that controls the application's behavior.
     */
    public static void setPreferences(GuiProperties props) {
        // Static, so one preference object is shared by every project. It must be set before any
        // method that calls getPreferences, and nearly all of them do.
        preferences = props;
    }

    /** Allows the StackProject object to see what global user preferences are.
     * 
     * @return the GuiProperties object that controls the application's behavior.
     */
    public static GuiProperties getPreferences() {
        return preferences;
    }

    public void hook() {
    }

    /** Returns a folder where the project's files are stored.
     * 
     * @return a folder where the project's files are stored.
     */
    public File getFolder() {
        return projectFolder;
    }
    
    /** Sets an observing object that will be called back on any changes.
     * 
     * @param window the observing object
     */
    public void setListener(AppWindow window) {
        this.listener = window;
    }
    
    /** Returns the input frames of this project.
     */
    public Vector<InputImage> getFrames() {return frames;}

    /** Returns the output images generated in this project.
     */
    public Vector<OutputImage> getOutputImages() {return outputImages;}

    /** Adds a selected set of files to the stack of frames to be stacked.
     * 
     * @param files an array containing image files to be added to the stack.
     */
    public void addFrames(File[] files) {
        // Whether the list was empty is captured before the loop. Auto tone applies only when
        // adding to a non-empty list, and the listener selects the first frame only when the list
        // started empty.
        boolean initial = frames.isEmpty();
        for (File file : files) {
            boolean dupe = false;
            // The new file's key is compared with every existing frame's source absolute path; a
            // match marks the file as a duplicate, which is skipped.
            String key = SourceFile.keyOf(file);
            for (InputImage img : frames) {
                if (key.equals(img.getSource().getAbsolutePath())) {
                    dupe = true;
                }
            }
            // The memory check runs only while the list is still empty, so only the first file is
            // measured. If the listener refuses it, the method returns at once, skipping the
            // remaining files and the list refresh.
            if (frames.isEmpty()) {
                Dimension imsize = null;
                try {
                    // If opening fails, the exception is printed and imsize stays null, which is
                    // passed to the listener as it is.
                    imsize = ImageFile.open(this, key).getDimension();
                }
                catch (RuntimeException ex) {
                    ex.printStackTrace();
                }
                if ((listener != null)&&!listener.checkMemoryForImage(imsize)) {
                    return;
                }
            }
            if (!dupe) {
                InputImage newimg = new InputImage(this, new SourceFile(file));
                frames.add(newimg);
                // For a later addition with autoToneOnAdd set, the frame gets a default tone and
                // kernel. Its registration is then non-null, so alignAllFrames does not realign
                // it.
                if (!initial && getPreferences().getBoolean(PreferenceKeys.autoToneOnAdd)) {
                    newimg.setTone(new ToneAdjustment());
                    newimg.setRegistration(new InterpolationKernel());
                }
                markModified();
            }
        }
        
        if (listener != null) {
            listener.rebuildFileAndPageLists();
            if (initial) {
                listener.selectInputImage(frames.firstElement());
            }
        }
    }
    
    /** Reverses the order of the existing input frames.
     */
    public void reverseFrameOrder() {
        // Copies into an array and re-adds from the end, so [A,B,C] becomes [C,B,A].
        InputImage[] temp = new InputImage[frames.size()];
        for (int i = 0; i < frames.size(); i++) {
            temp[i] = frames.get(i);
        }
        frames.clear();
        for (int i = temp.length-1; i >= 0; i--) {
            frames.add(temp[i]);
        }
        if (listener != null)
             listener.rebuildFileAndPageLists();
        // Sets both reset flags, so the next clearCachedAdjustments discards registrations and
        // tones that were computed for the old order.
        setAdjustmentFlags(true);
        markModified();
    }

    /** Orders the frames by the scale factor determined in the alignment process,
     * largest scale first.  If any frame has no alignment yet, all frames are
     * aligned first.
     * 
     */
    public void sortFramesByFocus() {
        // A single frame without a registration triggers a full alignAllFrames before sorting.
        boolean alignmentNeeded = false;
        for (int i = 0; i < frames.size(); i++) {
            InputImage img = frames.get(i);
            InterpolationKernel fit = img.getRegistration();
            if (fit == null) {
                alignmentNeeded = true;
            }
        }
        if (alignmentNeeded) {
            alignAllFrames();
        }
            
        InputImage[] temp = new InputImage[frames.size()];
        for (int i = 0; i < frames.size(); i++) {
            temp[i] = frames.get(i);
        }
        Comparator<InputImage> cmp = new Comparator<InputImage>() {
                        public int compare(InputImage a, InputImage b) {
                            InterpolationKernel afit = a.getRegistration();
                            InterpolationKernel bfit = b.getRegistration();
                            // A frame still without a registration sorts as if its scale were 1.0.
                            double ascale = (afit != null) ? afit.getScale() : 1.0;
                            double bscale = (bfit != null) ? bfit.getScale() : 1.0;
                            return Double.compare(ascale, bscale);
                        }};
        // Arrays.sort is stable and ascending, and the array is then re-added from the end. For
        // example, scales 0.98, 1.02, 1.00 end up as 1.02, 1.00, 0.98, and frames with equal
        // scales end up in the reverse of their previous relative order.
        Arrays.sort(temp, cmp);
        
        frames.clear();
        for (int i = temp.length-1; i >= 0; i--) {
            frames.add(temp[i]);
        }
        if (listener != null)
            listener.rebuildFileAndPageLists();
        setAdjustmentFlags(true);
        markModified();
    }

    /**
     * Needs at least two frames. It builds luma images of frames 0 and 1, shifts the first one
     * horizontally and prints its correlation with the second at each shift.
     */
    public void debugCorrelationOffsets() {
        FloatArrayYUVImage img1 = frames.get(0).getImage();
        img1.denoise();
        FloatArrayYUVImage im1 = img1;
        DoubleImage di1 = new DoubleImage(new FloatImage(im1.yChannel, im1.getWidth(), im1.getHeight()));

        RegionMask m1 = new RegionMask(di1.getWidth(), di1.getHeight());
        m1.fill();
        
        FloatArrayYUVImage img2 = frames.get(1).getImage();
        img2.denoise();
        FloatArrayYUVImage im2 = img2;
        DoubleImage di2 = new DoubleImage(new FloatImage(im2.yChannel, im2.getWidth(), im2.getHeight()));
        
        // 61 offsets are tried. The shift is offset*4/64 = offset/16 pixel, so it runs from -1.875
        // to +1.875 in steps of 0.0625.
        for (int offset = -30; offset <= 30; offset++) {
            DoubleImage tdi = new DoubleImage(new double[di1.getWidth()*di1.getHeight()], di1.getWidth(), di1.getHeight());
            RegionMask tm = new RegionMask(tdi.getWidth(), tdi.getHeight());
            
            AffineTransform at = new AffineTransform();
            at.translate(offset*4.0/64.0, 0);
            ImageResampler tr = new ImageResampler();
            tr.setKernelName(PreferenceKeys.kernelName);
            try {
                System.out.println("beginning transform");
                long then = System.currentTimeMillis();
                tr.resampleDouble(di1, m1, tdi, tm, at);
                long now = System.currentTimeMillis();
                System.out.println("ended transform, time = "+(now-then)*.001);
            }
            catch (NoninvertibleTransformException ex) {
                ex.printStackTrace();
            }
            
            CorrelationCalculator cc = new CorrelationCalculator();
            double c = cc.correlate(tdi, di2);
            System.out.println("Correlation at offset "+offset+" = \t"+c);
        }
    }
    
    /**
     * Needs two frames. It aligns frame 1 to frame 0 from no starting estimate, prints the fit
     * with timings, resamples frame 1 and writes the result as a PNG.
     */
    public void debugRegistration() {
        FloatArrayYUVImage im1 = frames.get(0).getImage();
        FloatArrayYUVImage im2 = frames.get(1).getImage();
        long then, now;
        then = System.currentTimeMillis();
        InterpolationKernel fit = alignMultiScale(im1, im2, null);
        now = System.currentTimeMillis();
        System.out.println("Final fit: xoffset, yoffset, scale, rotate =");
        System.out.println(fit.getXOffset()+" \t "+fit.getXOffset()*3072.0);
        System.out.println(fit.getYOffset()+" \t "+fit.getYOffset()*2048.0);
        System.out.println(fit.getScale()+" \t "+1/fit.getScale());
        // The rotation is printed both as stored and multiplied by 180/π, which converts radians
        // to degrees.
        System.out.println(fit.getRotation()+" \t "+fit.getRotation()*180/Math.PI);
        System.out.println("Total time for multi-level registration = "+(now-then)*.001);
        FloatArrayYUVImage im2final = alignImage(im2, fit);
        try {
            BufferedImage tbi=im2final.toBufferedImage();
        	System.out.println("tbi = "+tbi);
            ImageIO.write(tbi, "PNG", new File("c:/temp/RegisteredImage.png"));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        System.out.println("Done writing registered image.");
    }
    
    /**
     * Resamples into a copy, so the input image is left unchanged. The preferred interpolator is
     * used only when its license component is enabled; otherwise the resampler keeps its own
     * default. The transform is built from the kernel for this image's width and height.
     */
    public FloatArrayYUVImage alignImage(FloatArrayYUVImage im2, InterpolationKernel fit) {
        FloatArrayYUVImage im2res = im2.copy();
        ImageResampler res = new ImageResampler();
        if (MainFrame.getLicenseManager().isEnabled(ComponentKeys.interpolatorLicense)) {
            res.setKernelName(getPreferences().getProperty(PreferenceKeys.interpolatorName));
        }
        RegionMask mask2 = new RegionMask(im2.getWidth(), im2.getHeight());
        long then = System.currentTimeMillis();
        res.resampleColor(im2, mask2, im2res, new RegionMask(im2res.getWidth(), im2res.getHeight()), fit.toAffineTransform(im2res.getWidth(), im2res.getHeight(), null));
        long now = System.currentTimeMillis();
        System.out.println("Time to transform final image = "+(now-then)*.001);
        return im2res;
    }
    
    /** Determines a mapping between a pair of images.
     * 
     * @param im1 the base image
     * @param im2 the image to register with im1
     * @param startfit the starting estimate, or null
     * @return the transformation kernel computed.
     */
    InterpolationKernel alignMultiScale(FloatArrayYUVImage im1, FloatArrayYUVImage im2, InterpolationKernel startfit) {
        // When maxPrecision is set, the shortcut rules in the level loop are skipped and every
        // level is aligned at res 150.
        boolean useMaximumPrecisionRules = getPreferences().getBoolean(PreferenceKeys.maxPrecision);
        System.out.println("doMultiScaleAlignment.useMaximumPrecisionRules = "+useMaximumPrecisionRules);
        long then = System.currentTimeMillis();
        // Multi-resolution alignment
        AlignmentOptimizer ao = new AlignmentOptimizer();
        // If the optimizer reports that alignment should be skipped, a default kernel is returned
        // before any pyramid is built.
        if (ao.shouldSkip()) return new InterpolationKernel();
        ao.setStart(startfit);
        Vector<FloatArrayYUVImage> im1pyr = new Vector<FloatArrayYUVImage>();
        im1pyr.add(im1);
        Vector<FloatArrayYUVImage> im2pyr = new Vector<FloatArrayYUVImage>();
        im2pyr.add(im2);
        
        // Level 0 holds the given images, and each further level is the denoise() of the one
        // before. Levels are added until the last one is 64 pixels high or less. Only im1's height
        // is tested, so both pyramids get the same depth.
        while (im1pyr.get(im1pyr.size()-1).getHeight() > 64) {
            im1pyr.add(im1pyr.get(im1pyr.size()-1).denoise());
            im2pyr.add(im2pyr.get(im2pyr.size()-1).denoise());
        }
        // setStart has already received the caller's value, possibly null. Only the local starting
        // point is defaulted here, to zero offset, scale 1 and no rotation.
        if (startfit == null) startfit = new InterpolationKernel(0, 0, 1, 0);
        
        int np = im1pyr.size();

        // Runs from the coarsest level down to level 1, each result seeding the next level. Level
        // 0, the full-size image, is never aligned, so the level-1 result is what gets returned.
        for (int ip = np-1; ip > 0; ip--) {
            int res = 150;
            int w = im1pyr.get(ip).getHeight();
            // Without maxPrecision, levels more than 512 pixels high use res 3 instead of 150. If
            // such a level is level 1, the loop stops before it, and the level-2 result is
            // returned. The variable w holds the height.
            if (!useMaximumPrecisionRules) {
                if (w > 512) res = 3;
                if (w > 512 && ip < 2) break;
            }
            // Only at the coarsest level are 10 trials run: trial 0 from the start point, the
            // others from copies perturbed by .001. The lowest-error parameters are kept, and that
            // level is then aligned once more from them.
            if (ip == (np-1)) {
                // Try several perturbed starting points and keep the best
                double lowerr = Double.MAX_VALUE;
                InterpolationKernel dfit = null;
                int ntry = 10;
                for (int itry = 0; itry < ntry; itry++) {
                    InterpolationKernel tstartfit = startfit;
                    if (itry > 0) tstartfit = ao.perturb(startfit, .001);
                    AlignmentResult ar = alignLevel(ao, im1pyr.get(ip), im2pyr.get(ip), tstartfit, res);
                    double err = ar.getError();
                    if (err < lowerr) {
                        lowerr = err;
                        dfit = ar.getParameters();
                    }
                }
                startfit = dfit;
            }
            AlignmentResult levelResult = alignLevel(ao, im1pyr.get(ip), im2pyr.get(ip), startfit, res);
            startfit = levelResult.getParameters();
        }
        // Levels from 1 upward were created here and are released. Level 0 belongs to the caller
        // and is kept.
        for (int im = 1; im < im1pyr.size(); im++) {
            FloatArrayYUVImage.releaseImage(im1pyr.get(im));
            FloatArrayYUVImage.releaseImage(im2pyr.get(im));
        }
        long now = System.currentTimeMillis();
        System.out.println("Total time for alignment = "+(now-then)*.001);
        return startfit;
    }
    
    /**
     * Only the luma channel is wrapped and matched, so colour plays no part in alignment. run()
     * executes in the calling thread, so the result is complete on return.
     */
    AlignmentResult alignLevel(AlignmentOptimizer ao, FloatArrayYUVImage feiIm1, FloatArrayYUVImage feiIm2, InterpolationKernel startfit, int res) {
        FloatImage im1 = new FloatImage(feiIm1.yChannel, feiIm1.getWidth(), feiIm1.getHeight());
        FloatImage im2 = new FloatImage(feiIm2.yChannel, feiIm2.getWidth(), feiIm2.getHeight());
        AlignmentResult ar = new AlignmentResult(ao, im1, im2, startfit, res);
        System.currentTimeMillis();
        ar.run();
        System.currentTimeMillis();
        return ar;
    }

    /** Ends the current operation after an abort, notifying the listener and clearing the abort flag. */
    void abortOperation() {
        // Clears the shared abort flag so that the next operation starts clean. Every caller
        // returns right after calling this.
        System.out.println("Aborting the current operation");
        if (listener != null) {
            listener.refreshView();
        }
        setAbortRequested(false);
    }
    
    /** Provides feedback as to the current progress of a stacking task.
     * 
     * @param currentValue the current count of completed items
     * @param maxValue the count of items to be processed
     * @param busy determinate version if false
     * @param msgId the id of the message to report
     */
    public void reportProgress(int currentValue, int maxValue, boolean busy, int msgId) {
        // Delegates to the ProgressTracker, which decides what to pass on to the GUI.
        progress.update(currentValue, maxValue, busy, msgId);
    }
    
    /**
     * Returns the correctBrightness preference. Every isMaxPrecision branch below gates tone
     * analysis and tone accumulation on that setting.
     */
    boolean isMaxPrecision() {
        return getPreferences().getBoolean(PreferenceKeys.correctBrightness);
    }

    /**
     * resetRegistration clears both the registration and the tone of every frame, while
     * resetToneAdjust clears only tones. Both flags are raised by setAdjustmentFlags(true) after a
     * reorder or removal, and lowered again at the end of alignment and stacking.
     */
    void clearCachedAdjustments() {
        if (getPreferences().getBoolean(PreferenceKeys.resetRegistration)) {
            for (InputImage img : frames) {
                img.setRegistration((InterpolationKernel)null);
                img.setTone((ToneAdjustment)null);
            }
        }

        if (getPreferences().getBoolean(PreferenceKeys.resetToneAdjust)) {
            for (InputImage img : frames) {
                img.setTone((ToneAdjustment)null);
            }
        }
    }
    
    void setAdjustmentFlags(boolean value) {
        // The flags are kept in the shared preferences rather than in this project, so they affect
        // whichever project runs next.
        getPreferences().setBoolean(PreferenceKeys.resetRegistration, value);
        getPreferences().setBoolean(PreferenceKeys.resetToneAdjust, value);
    }
    
    /** If the input image list is in back-to-front order, reverses it.
     * 
     */
    void preAlignFrames() {
        // Runs only outside preview mode, with preAlignEnabled and scaleCorrection both set, at
        // least two frames, and at least one stepped frame that lacks a registration.
        if (previewMode) return;
        if (!getPreferences().getBoolean(PreferenceKeys.preAlignEnabled)) return;
        if (!getPreferences().getBoolean(PreferenceKeys.scaleCorrection)) return;

        int n = frames.size();
        if (n < 2) return;
        int fsf = 1;
        // With frame skipping, only every fsf-th frame is looked at. For example, n=7 and fsf=3
        // checks frames 0, 3 and 6.
        if (preferences.getBoolean(PreferenceKeys.frameSkipEnabled)) {
            fsf = preferences.getInt(PreferenceKeys.frameSkipStep);
        }
        boolean needalign = false;
        for (int i = 0; i < n; i+=fsf) {
            InputImage img = frames.get(i);
            if (img.getRegistration() == null)
                needalign = true;
        }
        if (!needalign) return;

        // previewScale is forced to 50 while the first and last frames are loaded, then restored.
        // If it was unset before, it is removed again.
        boolean hadps = (getPreferences().get(PreferenceKeys.previewScale) != null);
        float faps = getPreferences().getFloat(PreferenceKeys.previewScale);
        getPreferences().setFloat(PreferenceKeys.previewScale, 50.0f);
        FloatArrayYUVImage firstimg = frames.get(0).getImage();
        // The shared array size is set from the first frame before any alignment allocates
        // buffers.
        ArrayFactory.setImageSize(firstimg.getWidth(), firstimg.getHeight());
        FloatArrayYUVImage lastimg = frames.get(n-1).getImage();
        InterpolationKernel fit = new InterpolationKernel();
        // The last frame is aligned against the first only when their sizes match; otherwise the
        // scale of a default kernel decides.
        boolean matching_sizes = (firstimg.getWidth() == lastimg.getWidth() && firstimg.getHeight() == lastimg.getHeight());
        if (matching_sizes) fit = alignMultiScale(firstimg, lastimg, new InterpolationKernel());
        final double scale = fit.getScale();
        final boolean inv = getPreferences().getBoolean(PreferenceKeys.invertAlignment);
        // Reversal happens when the scale points the wrong way for the invert setting. For
        // example, scale 1.03 with invert off reverses, 0.97 with invert off keeps the order, and
        // invert on swaps those two cases. A scale of exactly 1 never reverses.
        if ((scale < 1 && inv)||(scale > 1 && !inv)) {
            reverseFrameOrder();
        }
        getPreferences().setFloat(PreferenceKeys.previewScale, faps);
        if (!hadps) getPreferences().remove(PreferenceKeys.previewScale);
    }

    /** Determines repeatable spatial mappings between all the input frames.
     */
    public void alignAllFrames() {
        // An empty project returns before any progress or flag changes.
        int n = frames.size();
        if (n == 0) return;
        // Cached adjustments are cleared first, then the pre-alignment may reverse the frame order
        // before the per-frame loop starts.
        clearCachedAdjustments();
        preAlignFrames();
        // The progress maximum is n-1, and the values reported below are the frame indices, so the
        // bar fills as i approaches n-1.
        startProgress(n-1);
        setAbortRequested(false);
        int fsf = 1;
        if (preferences.getBoolean(PreferenceKeys.frameSkipEnabled)) {
            fsf = preferences.getInt(PreferenceKeys.frameSkipStep);
        }
        boolean needalign = false;
        for (int i = 0; i < n; i+=fsf) {
            InputImage img = frames.get(i);
            if (img.getRegistration() == null)
                needalign = true;
        }
        // Returning here also skips the setAdjustmentFlags(false) at the end, so the reset flags
        // keep their current values.
        if (!needalign) return;

        ToneCalculator tc = new ToneCalculator(selfRef);
        // Frame 0 is given a default registration and tone only when a listener is attached;
        // without one, its existing values stay.
        if (listener != null) {
            InputImage firstimg = frames.get(0);
            firstimg.setRegistration(new InterpolationKernel());
            firstimg.setTone(new ToneAdjustment());
            listener.selectInputImage(firstimg);
            firstimg.prepare();
        }
        
        // With a single frame there is nothing to align against, so only the first-frame setup
        // above happens.
        if (n > 1) {
            InputImage firstimg = frames.get(0);
            FloatArrayYUVImage img = firstimg.getImage();
            int imw = img.getWidth();
            int imh = img.getHeight();
            // Overlapped I/O and the shared array size are decided from the first frame's
            // dimensions.
            checkOverlappedIo(imw, imh);
            ArrayFactory.setImageSize(imw, imh);
            if (isMaxPrecision()) {
                tc.analyze(img);
            }
            InterpolationKernel prevFit = firstimg.getRegistration();
            ToneAdjustment prevTone = firstimg.getTone();
            // prevTone starts from frame 0's tone and is chained forward as each new tone is made.
            if (prevTone == null) {
                prevTone = new ToneAdjustment();
                firstimg.setTone(prevTone);
            }
            InputImage lastimg = null;
            // Starts at fsf and steps by fsf, so skipped frames keep whatever registration and
            // tone they already had.
            for (int i = fsf; i < n; i+=fsf) {
                InputImage fi = frames.get(i);
                lastimg = fi;
                if (listener != null) {
                    listener.selectInputImage(fi);
                }
                FloatArrayYUVImage frameImg = fi.getImage();
                // An unreadable frame is logged and skipped; no progress is reported for it, and
                // the reference image stays the same.
                if (frameImg == null) {
                    System.err.println("Unable to read file "+fi.getSource().getName());
                    continue;
                }
                if (isOverlappedIo()) {
                    // Start reading the next frame in the background
                    final int nextIndex = i+fsf;
                    if (nextIndex <= (n-1)) {
                        new Thread() { public void run() {
                            InputImage next = frames.get(nextIndex);
                            System.out.println("Starting preload of "+next.getFilePath());
                            frames.get(nextIndex).preload();
                            System.out.println("Finished preload of "+next.getFilePath());
                        }}.start();
                    }
                }
                // Frames of a different size are not aligned. With a listener, a confirmation ends
                // the run and a refusal skips the frame; without a listener, the frame is skipped
                // silently.
                if (frameImg.getWidth() == imw && frameImg.getHeight() == imh) {
                    if (isMaxPrecision()) {
                        prevTone.accumulate(frameImg);
                    }
                    InterpolationKernel finalFit = fi.getRegistration();
                    // Existing registrations are reused. Only missing ones are computed, starting
                    // from the previous frame's fit against the current reference image.
                    if (finalFit == null) {
                        finalFit = alignMultiScale(img, frameImg, prevFit);
                        fi.setRegistration(finalFit);
                        markModified();
                    }
                    System.out.println("Aligning, finalFit = "+finalFit);
                    // With keepPreviousFrame false, the reference becomes this frame's aligned
                    // image, so each frame is matched to its neighbour. With it true, the first
                    // frame stays the reference throughout.
                    if (!getPreferences().getBoolean(PreferenceKeys.keepPreviousFrame))
                        img = null;
                    FloatArrayYUVImage alignedIm = alignImage(frameImg, finalFit);
                    ToneAdjustment fiTone = fi.getTone();
                    // A tone is made only for frames without one. Under correctBrightness it
                    // combines the running tone with one computed from the aligned image;
                    // otherwise it is a default tone. prevTone advances only when a new tone is
                    // made.
                    if (fiTone == null) {
                        fiTone = new ToneAdjustment();
                        if (isMaxPrecision()) {
                            ToneAdjustment imTone = new ToneAdjustment();
                            imTone = tc.computeTone(alignedIm);
                            imTone.accumulate(alignedIm);
                            fiTone = ToneAdjustment.combine(prevTone, imTone);
                        }
                        fi.setTone(fiTone);
                        markModified();
                        prevTone = fiTone;
                    }
                    if (!getPreferences().getBoolean(PreferenceKeys.keepPreviousFrame))
                        img = alignedIm;
                    prevFit = finalFit;

                    // With storeAlignedImage set, the aligned copy is kept on the frame for later
                    // reuse.
                    if (getPreferences().getBoolean(PreferenceKeys.storeAlignedImage)) {
                        fi.setAlignedImage(alignedIm);
                    }
                }
                else if (listener != null && listener.confirmSizeMismatch(fi.getSource().getName())) {
                    abortOperation();
                    return;
                }
                if (isAbortRequested()) {
                    abortOperation();
                    return;
                }
                reportImageProgress(i);
            }
            if (listener != null) {
                listener.selectInputImage(lastimg);
            }
        }
        
        // Lowers the reset flags so that the next stacking run keeps the registrations just
        // computed.
        setAdjustmentFlags(false);
    }

    /** Starts loading the frames.
     */
    public void startFrameLoading() {
        frameLoader.start();
    }
    
    /** Generate a PMax preview image only.
     * 
     */
    public void previewStack() {
        // previewMode is read by preAlignFrames, stackWithMethod and saveResultImage paths. The
        // finally block clears it even when stacking throws, and a RuntimeException is only
        // printed.
        previewMode = true;
        try {
            frameLoader.start(getPreferences().getProperty(PreferenceKeys.frameListPath));
            stackWithMethod(METHOD_PMAX);
        }
        catch (RuntimeException ex) {
            ex.printStackTrace();
        }
        finally {
            previewMode = false;
        }
    }

    /** Stacks images with the PMax method, then with the DMap method,
     * adding each result to the collection of generated images.
     *
     */
    public void stackAllMethods() {
        stackPMax();
        stackDMap();
    }

    /** Stacks images using Pyramid Max algorithm, generating a new image and adding
     * it to the collection of generated images.
     *
     */
    public void stackPMax() {
        stackWithMethod(METHOD_PMAX);
    }
    
    /** Stacks images using the DMap Depth Map algorithm, generating a new image and
     * adding it to the collection of generated images.
     *
     */
    public void stackDMap() {
        stackWithMethod(METHOD_DMAP);
    }
    
    public void stackCW() {
        stackWithMethod(METHOD_CW);
    }

    /** Creates a new stacked image using the currently-defined set of input
     * images and registration offsets.  Selected input images that have not
     * been aligned yet are aligned here.
     * 
     * @param method an int value according to constants declared in StackProject
     */
    public void stackWithMethod(int method) {
        // Only the three method constants are accepted; anything else throws before any work is
        // done.
        if (method != METHOD_PMAX && method != METHOD_DMAP && method != METHOD_CW)
            throw new RuntimeException("Illegal stacking method = "+method);

        // Dumps all current preferences to standard output.
        PropertiesWriter pd = new PropertiesWriter(getPreferences());
        try {pd.dump(System.out, "Preferences at start of makeStackedResult("+method+")");}
        catch (IOException ex) {ex.printStackTrace();}

        clearCachedAdjustments();
        preAlignFrames();

        boolean pcenabled = preferences.getBoolean(PreferenceKeys.bracketingEnabled);
        int pccount = preferences.getInt(PreferenceKeys.bracketCount);
        // Bracket bounds are stored as percentages, so a stored value of 2.5 becomes 0.025 here.
        double bxmin = preferences.getDouble(PreferenceKeys.bracketXMin)/100.0;
        double bxmax = preferences.getDouble(PreferenceKeys.bracketXMax)/100.0;
        double bymin = preferences.getDouble(PreferenceKeys.bracketYMin)/100.0;
        double bymax = preferences.getDouble(PreferenceKeys.bracketYMax)/100.0;
        boolean circularBracketing = preferences.getBoolean(PreferenceKeys.bracketCircular);
        int numSelected = 0;
        for (InputImage img : frames) {
            if (img.isSelected()) numSelected++;
        }
        // Progress units per selected frame are 5 for PMax and CW, and 10 for DMap because it runs
        // two passes. For example, 8 selected frames with DMap and 3 brackets gives 8*10*3 = 240.
        int initialTotalImageProgress = numSelected;
        if (method == METHOD_PMAX || method == METHOD_CW) {
            initialTotalImageProgress *= 5;
        }
        else {
            initialTotalImageProgress *= 10;
        }
        if (pcenabled) initialTotalImageProgress *= pccount;
        startProgress(initialTotalImageProgress);
        // In preview mode the maximum is reset to 5 and grows to 5*n as the loader supplies
        // frames.
        if (previewMode) {
            startProgress(5);
        }

        int progressImageCount = 0;
        setAbortRequested(false);
        int n = frames.size();
        // Preview mode proceeds even with no frames yet, because the loop below waits for the
        // loader to supply them.
        if (n > 0 || previewMode) {
            long then = System.currentTimeMillis();
            int nBracket = 1;
            if (pcenabled) nBracket = pccount;
            // Each bracket builds its own stacker, reference chain and output image, and each uses
            // its own shift.
            for (int bracket = 0; bracket < nBracket; bracket++) {
                int fsf = 1;
                if (preferences.getBoolean(PreferenceKeys.frameSkipEnabled)) {
                    fsf = preferences.getInt(PreferenceKeys.frameSkipStep);
                }
                boolean smoothWithFataMorgana = false;
                boolean firstFrameFlag = true;
                // prevImage holds the aligned reference image carried between frames
                FloatArrayYUVImage image = null, prevImage = null;
                ToneAdjustment tone = null;
                InterpolationKernel finalFit = null, prevFit = null;
                int w = 0, h = 0;
                PMaxStacker stacker = null;
                DepthMapStacker depthStacker = null;
                ContrastWeightedStacker cwstacker = null;
                ToneAdjustment prevTone = null;
                ToneCalculator tc = new ToneCalculator(selfRef);
                
                // DMap needs two passes over the frames, one to gather and one to merge; PMax and
                // CW use one.
                int nPass = 1;
                if (method == METHOD_DMAP) nPass = 2;
                // When any stepped frame lacks a registration, or in preview mode, each aligned
                // frame is kept, luma only, as the reference for aligning the next. Otherwise the
                // aligned frame is released at once.
                boolean willReuseFrames = false;
                for (int i = 0; i < n; i+=fsf) {
                    InputImage img = frames.get(i);
                    if (img.getRegistration() == null) willReuseFrames = true;
                }
                if (previewMode) willReuseFrames = true;
                boolean gotNewAlignments = false;
                for (int pass = 1; pass <= nPass; pass++) {
                    // In pass 2, references are no longer kept and gotNewAlignments is reset, so
                    // the registrations made in pass 1 are reused as they are.
                    if (pass == 2) willReuseFrames = false;
                    if (pass == 2) gotNewAlignments = false;

                    // On the second pass of DMap, compute the depth map.
                    if (method == METHOD_DMAP && pass == 2) {
                        if (listener != null) {
                            listener.showDepthMapStacker(depthStacker);
                        }
                        if (isAbortRequested()) {
                            abortOperation();
                            return;
                        }
                        setBusy(true);
                        depthStacker.computeDepth();
                        if (isAbortRequested()) {
                            abortOperation();
                            return;
                        }
                        depthStacker.computeSmooth();
                        // With saveUsedPixels set, the depth stacker is told to produce used-pixel
                        // output with the configured opacity, and saveUsedPixelImage writes it
                        // during pass 2.
                        if (preferences.getBoolean(PreferenceKeys.saveUsedPixels)) {
                            depthStacker.setUsedPixelOptions(true, preferences.getFloat(PreferenceKeys.usedPixelOpacity), 1, 0, 0);
                        }
                        setBusy(false);
                    }
                    
                    // The loop has no upper bound in its header, because in preview mode n can
                    // grow while the loop runs.
                    for (int i = 0; ; i+=fsf) {
                        // In preview mode, wait for more frames to be loaded
                        boolean waitForFrames = previewMode;
                        // In preview mode, while the index has passed the loaded frames, the
                        // loader is asked for more. The wait ends when the loader reports it is
                        // done or an abort is requested. n and the progress maximum are refreshed
                        // on each round.
                        while (waitForFrames && (i >= n) && !abortRequested) {
                            frameLoader.loadNext();
                            if (frameLoader.isDone()) {
                                waitForFrames = false;
                            }
                            n = frames.size();
                            startProgress(5*n);
                        }
                        if (isAbortRequested()) {
                            abortOperation();
                            return;
                        }
                        // Ends the pass once the index is past every available frame.
                        if (i >= n) break;
                        InputImage img = frames.get(i);
                        if (previewMode) {
                            img.setPreviewMode(true);
                        }
                        // Unselected frames are skipped, so the first selected frame becomes the
                        // reference that firstFrameFlag handles.
                        if (!img.isSelected()) continue;
                        double xsOffset = 0, ysOffset = 0;
                        // Bracket offsets apply whenever bracketing is on, except for bracket 0 in
                        // preview mode, which keeps the unshifted view.
                        if (pcenabled && (!previewMode || bracket != 0)) {
                            double xsRange = bxmax - bxmin;
                            double ysRange = bymax - bymin;
                            double pcxsOffset = 0, pcysOffset = 0;
                            // Circular bracketing places the shifts on an ellipse around the
                            // centre, with radii of half the ranges. For example, with pccount=4,
                            // bracket 1 has dir = π/2 and gives (xcenter, ycenter + yrange/2).
                            if (circularBracketing) {
                                double xscenter = (bxmax + bxmin)/2;
                                double yscenter = (bymax + bymin)/2;
                                double dir = 2*Math.PI*bracket/pccount;
                                double xscur = xscenter + Math.cos(dir)*xsRange/2;
                                double yscur = yscenter + Math.sin(dir)*ysRange/2;
                                pcxsOffset = xscur;
                                pcysOffset = yscur;
                            }
                            else {
                                // Linear bracketing steps evenly from min to max. For example, min
                                // -0.02, max 0.02 and pccount 5 give a step of 0.01, so bracket 3
                                // gets 0.01. With pccount 1, the step is 0 and bxmin is used.
                                double xsStep = 0, ysStep = 0;
                                if (pccount > 1) {
                                    xsStep = xsRange / (pccount-1);
                                    ysStep = ysRange / (pccount-1);
                                }
                                double xscur = bxmin + bracket*xsStep;
                                double yscur = bymin + bracket*ysStep;
                                pcxsOffset = xscur;
                                pcysOffset = yscur;
                            }
                            // Scales the bracket offset by the frame's position in the stack, so
                            // the shift runs linearly from one end to the other, centred on the
                            // middle of the stack. With n=5, frame 0 gets -0.5 of the offset and
                            // frame 4 gets +0.5. With n=4, frame 0 gets -0.5 and frame 3 gets
                            // +0.5. A single frame is not shifted.
                            double fpcscale = (n > 1) ? ((double)i - (n-1)/2.0)/(n-1) : 0;
                            xsOffset = fpcscale*pcxsOffset;
                            ysOffset = fpcscale*pcysOffset;
                        }
                        if (firstFrameFlag) {
                            InputImage firstimg = img;
                            img.refresh();
                            image = firstimg.getImage();
                            w = image.getWidth();
                            h = image.getHeight();
                            // Overlapped I/O and the array size come from this first frame. Later
                            // frames must match w and h to be merged.
                            checkOverlappedIo(w, h);
                            ArrayFactory.setImageSize(w, h);
                            progressImageCount++;
                            reportImageProgress(progressImageCount);
                            if (listener != null) {
                                listener.selectInputImage(firstimg);
                            }
                            if (smoothWithFataMorgana) image = image.denoise();
                            finalFit = firstimg.getRegistration();
                            tone = firstimg.getTone();
                            if (tone == null) {
                                tone = new ToneAdjustment();
                                firstimg.setTone(tone);
                            }
                            if (isMaxPrecision()) {
                                tc.analyze(image);
                            }
                            if (finalFit == null) {
                                // The first frame handled receives a fresh default kernel when it
                                // has no registration. A frame other than frame 0 is logged.
                                if (i != 0) System.out.println("No existing RegistrationParameters on first selected image #"+i+", using default");
                                finalFit = new InterpolationKernel();
                                firstimg.setRegistration(finalFit);
                                // A new alignment here forces every later frame in this pass to be
                                // realigned, because they are matched in a chain from this one.
                                gotNewAlignments = true;
                            }

                            // The bracket shift is added to a separate kernel for resampling only;
                            // the stored registration is not changed.
                            InterpolationKernel refFit = new InterpolationKernel(finalFit.getXOffset()+xsOffset, finalFit.getYOffset()+ysOffset, finalFit.getScale(), finalFit.getRotation());
                            prevImage = alignImage(image, refFit);
                            // The unaligned original is released at once; only the aligned copy is
                            // kept.
                            FloatArrayYUVImage.releaseImage(image);
                            image = null;
                            if (isMaxPrecision()) {
                                tone.accumulate(prevImage);
                            }
                            if (getPreferences().getBoolean(PreferenceKeys.storeAlignedImage)) {
                                firstimg.setAlignedImage(prevImage);
                            }
                            // DMap pass 1 creates the depth stacker from the first aligned image
                            // and gathers it with addFirst. Pass 2 reuses that same stacker,
                            // merges with addFrame and writes the used-pixel image.
                            if (method == METHOD_DMAP) {
                                if (pass == 1) {
                                    depthStacker = new DepthMapStacker(prevImage);
                                    depthStacker.setEstRadius(preferences.getInt(PreferenceKeys.estRadius));
                                    depthStacker.setSmoothRadius(preferences.getInt(PreferenceKeys.smoothRadius));
                                    depthStacker.addFirst(prevImage);
                                }
                                else {
                                    depthStacker.addFrame(prevImage);
                                    saveUsedPixelImage(firstimg, prevImage);
                                }
                                if (listener != null) {
                                    listener.showStackResult((FloatArrayYUVImage) depthStacker);
                                }
                            }
                            // The CW stacker is created anew for each bracket, seeded with and
                            // given the first aligned image.
                            if (method == METHOD_CW) {
                                cwstacker = new ContrastWeightedStacker(prevImage);
                                cwstacker.setEstRadius(preferences.getInt(PreferenceKeys.estRadius));
                                cwstacker.setSmoothRadius(preferences.getInt(PreferenceKeys.smoothRadius));
                                cwstacker.addFrame(prevImage);
                                if (listener != null) {
                                    listener.showStackResult(cwstacker);
                                }
                            }
                            // The PMax stacker is seeded from the first aligned image through its
                            // constructor, not through addFrame.
                            if (method == METHOD_PMAX) {
                                stacker = new PMaxStacker(prevImage);
                                if (listener != null && method == METHOD_PMAX) {
                                    listener.showStackResult(stacker);
                                }
                            }
                            // Undoes the bracket shift before the image becomes the reference, so
                            // the next frame's alignment measures unshifted geometry.
                            if (pcenabled) {
                                FloatArrayYUVImage im2 = alignImage(prevImage, new InterpolationKernel(-xsOffset, -ysOffset, 1, 0));
                                FloatArrayYUVImage.releaseImage(prevImage);
                                prevImage = im2;
                            }
                            prevFit = finalFit;
                            // The reference is kept luma only when later frames still need
                            // aligning; otherwise it is released.
                            if (willReuseFrames) {
                                prevImage.releaseChroma();
                            }
                            else {
                                FloatArrayYUVImage.releaseImage(prevImage);
                                prevImage = null;
                            }
                            firstFrameFlag = false;
                            progressImageCount++;
                            reportImageProgress(progressImageCount);
                        }
                        else {
                            InputImage fi = img;
                            image = fi.getImage();
                            if (listener != null) {
                                listener.selectInputImage(fi);
                            }
                            img.refresh();
                            // An unreadable frame is logged and skipped, and the previous
                            // reference stays in use.
                            if (image == null) {
                                System.err.println("Unable to read file "+fi.getSource().getName());
                                continue;
                            }
                            // Frames of the reference size report progress four times in the steps
                            // below, matching the 5 units per frame set for PMax and CW.
                            if (image.getWidth() == w && image.getHeight() == h) {
                                progressImageCount++;
                                reportImageProgress(progressImageCount);
                                if (smoothWithFataMorgana) image = image.denoise();
                                if (isOverlappedIo()) {
                                    final int nextIndex = i+fsf;
                                    if (nextIndex <= (n-1)) {
                                        new Thread() { public void run() {
                                            InputImage next = frames.get(nextIndex);
                                            System.out.println("Starting preload of "+next.getFilePath());
                                            frames.get(nextIndex).preload();
                                            System.out.println("Finished preload of "+next.getFilePath());
                                        }}.start();
                                    }
                                }
                                ToneAdjustment fiTone = fi.getTone();
                                // A frame's own tone replaces the running tone; a frame without
                                // one inherits the previous frame's tone.
                                if (fiTone != null) tone = fiTone;
                                if (isMaxPrecision()) {
                                    tone.accumulate(image);
                                }
                                finalFit = fi.getRegistration();
                                // A frame is realigned when it has no registration, or when any
                                // earlier frame in this pass was newly aligned. It is matched
                                // against the previous aligned reference, starting from the
                                // previous fit.
                                if (finalFit == null || gotNewAlignments) {
                                    finalFit = alignMultiScale(prevImage, image, prevFit);
                                    fi.setRegistration(finalFit);
                                    gotNewAlignments = true;
                                    markModified();
                                }
                                if (isAbortRequested()) {
                                    abortOperation();
                                    return;
                                }
                                progressImageCount++;
                                reportImageProgress(progressImageCount);
                                // The reference is released before the new aligned image is made,
                                // to cap peak memory.
                                FloatArrayYUVImage.releaseImage(prevImage);
                                prevImage = null;
                                System.out.println("Merging, finalFit = "+finalFit);
                                InterpolationKernel refFit = new InterpolationKernel(finalFit.getXOffset()+xsOffset, finalFit.getYOffset()+ysOffset, finalFit.getScale(), finalFit.getRotation());
                                FloatArrayYUVImage alignedIm = alignImage(image, refFit);
                                ArrayFactory.checkMemoryUsage();
                                FloatArrayYUVImage.releaseImage(image);
                                image = null;
                                prevTone = tone;
                                // A new tone is computed only for frames without one and only
                                // under correctBrightness. It combines the running tone with one
                                // measured on the aligned image.
                                if (fi.getTone() == null && isMaxPrecision()) {
                                    ToneAdjustment imTone = new ToneAdjustment();
                                    imTone = tc.computeTone(alignedIm);
                                    imTone.accumulate(alignedIm);
                                    prevTone = ToneAdjustment.combine(tone, imTone);
                                    fi.setTone(prevTone);
                                    markModified();
                                }
                                if (getPreferences().getBoolean(PreferenceKeys.storeAlignedImage)) {
                                    fi.setAlignedImage(alignedIm);
                                }
                                progressImageCount++;
                                reportImageProgress(progressImageCount);
                                // The aligned frame goes to the stacker for the chosen method;
                                // DMap pass 1 only gathers it with addFirst.
                                if (method == METHOD_PMAX) {
                                    stacker.addFrame(alignedIm, false);
                                }
                                else if (method == METHOD_DMAP) {
                                    if (pass == 1) {
                                        depthStacker.addFirst(alignedIm);
                                    }
                                    else {
                                        depthStacker.addFrame(alignedIm);
                                        saveUsedPixelImage(fi, alignedIm);
                                    }
                                }
                                else if (method == METHOD_CW) {
                                    cwstacker.addFrame(alignedIm);
                                }
                                if (isAbortRequested()) {
                                    abortOperation();
                                    return;
                                }
                                progressImageCount++;
                                reportImageProgress(progressImageCount);
                                System.out.println("Done with frame #"+i);
                                if (listener != null) {
                                    if (method == METHOD_PMAX) {
                                        listener.showStackResult(stacker);
                                    }
                                    else if (method == METHOD_DMAP) {
                                        listener.showStackResult((FloatArrayYUVImage) depthStacker);
                                    }
                                    else if (method == METHOD_CW) {
                                        listener.showStackResult(cwstacker);
                                    }
                                }
                                progressImageCount++;
                                reportImageProgress(progressImageCount);
                                // The same unshift as for the first frame, applied before this
                                // image becomes the next reference.
                                if (pcenabled) {
                                    FloatArrayYUVImage im2 = alignImage(alignedIm, new InterpolationKernel(-xsOffset, -ysOffset, 1, 0));
                                    FloatArrayYUVImage.releaseImage(alignedIm);
                                    alignedIm = im2;
                                }
                                prevImage = alignedIm;
                                if (willReuseFrames) {
                                    prevImage.releaseChroma();
                                }
                                else {
                                    FloatArrayYUVImage.releaseImage(prevImage);
                                    prevImage = null;
                                }
                            }
                            else if (listener != null) {
                                if (listener.confirmSizeMismatch(fi.getSource().getName())) {
                                    abortOperation();
                                    return;
                                }
                                continue;
                            }
                            // The fit and tone chain advance to this frame for the next iteration.
                            prevFit = finalFit;
                            tone = prevTone;
                        }
                    }
                }
                // Releases whatever reference the last pass left behind.
                FloatArrayYUVImage.releaseImage(prevImage);
                prevImage = null;
                // -1 tells saveResultImage that no bracket suffix is wanted.
                int useBracket = -1;
                if (pcenabled) useBracket = bracket;
                
                if (method == METHOD_PMAX) {
                    // The stacker is still null when no selected frame was processed, and the run
                    // is then ended as an abort.
                    if (stacker == null) {
                        abortOperation();
                        return;
                    }
                    long then2 = System.currentTimeMillis();
                    FloatArrayYUVImage imResult = stacker.getResult();
                    stacker.finish();
                    stacker = null;
                    long now2 = System.currentTimeMillis();
                    System.out.println("Time to restore pyramid = "+(now2-then2)*.001);

                    // The intermediate PMax result is saved when logging is requested, or when the
                    // nearest pass is skipped, in which case it is the only output.
                    if (getPreferences().getBoolean(PreferenceKeys.logUdrOutput)
                     ||(getPreferences().getBoolean(PreferenceKeys.skipNearestPass))) {
                        saveResultImage(imResult, "PMax UDR", useBracket);
                        System.out.println("Output image logged in.");
                    }
                    progressImageCount++;
                    reportImageProgress(progressImageCount);

                    // Unless it is skipped, a NearestKernel pass produces the final result, which
                    // is saved as "PMax".
                    if (!getPreferences().getBoolean(PreferenceKeys.skipNearestPass)) {
                        NearestKernel nk = new NearestKernel(imResult);
                        imResult = null;
                        FloatArrayYUVImage imResultFinal = nk.getResult();
                        nk = null;
                        saveResultImage(imResultFinal, "PMax", useBracket);
                    }
                }
                else if (method == METHOD_DMAP) {
                    // saveResultImage appends to outputImages, so lastElement below is the output
                    // just saved, and its name prefixes the depth map file.
                    saveResultImage(depthStacker.getResult(), "DMap", useBracket);

                    if (getPreferences().getBoolean(PreferenceKeys.saveDepthMap)) {
                        String resultName = outputImages.lastElement().getName();
                        float[] depths = depthStacker.getDepthValues();
                        // Each depth is divided by n-1. For example, with n=11, a depth of 5
                        // becomes 0.5. n counts every frame, not only the selected ones.
                        float[] scaledDepths = new float[w*h];
                        for (int i = 0; i < w*h; i++) {
                            scaledDepths[i] = depths[i]/(n-1);
                        }
                        // Zero chroma channels make the depth map a grey image.
                        float[] zz1 = new float[w*h];
                        float[] zz2 = new float[w*h];
                        Arrays.fill(zz1, 0);
                        Arrays.fill(zz2, 0);
                        
                        FloatArrayYUVImage im = new FloatArrayYUVImage(scaledDepths, zz1, zz2, w, h);
                        im.setColorSpace(ColorSpace.getInstance(ColorSpace.CS_sRGB));
                        BufferedImage bim = im.toImage(1, 0, false);
                        try {
                            String depthMapPattern = getPreferences().getProperty(PreferenceKeys.depthMapPath);
                            // The {project} placeholder becomes the project folder path. The
                            // folder is created if needed, and the map is written as
                            // name_depthmap.tif.
                            depthMapPattern = depthMapPattern.replace("{project}", getFolder().getPath());
                            File depthMapBase = new File(depthMapPattern);
                            depthMapBase.mkdirs();
                            File fout = new File(depthMapBase, resultName+"_depthmap.tif");
                            ImageIO.write(bim, "tif", fout);
                            System.out.println("Saved depth map image to file: "+fout.getPath());
                        }
                        catch (IOException ex) {ex.printStackTrace();}
                    }
                    depthStacker = null;
                }
                else if (method == METHOD_CW) {
                    FloatArrayYUVImage cwresult = cwstacker.getResult();
                    cwstacker = null;
                    saveResultImage(cwresult, "CW", useBracket);
                }
                long now = System.currentTimeMillis();
                System.out.println("Time for makeStackedResult(method="+method+") = "+(now-then)*.001);
                // For example, 125.5 seconds prints minutes 2 and seconds 5.5, as "2:5.5".
                float elapsed = (now-then)*.001f;
                int minutes = (int)(elapsed/60.0f);
                System.out.println("as min:sec, "+minutes+":"+(elapsed-60*minutes));
            }
        }
        // Lowers the reset flags so that the registrations and tones used here are kept for the
        // next run.
        setAdjustmentFlags(false);
    }

    /** Replaces the extension of name with the configured output extension,
     * or appends it if name has no extension.
     * 
     * @param name filename
     * @return potentially-modified filename
     */
    String withOutputExtension(String name) {
        // The last dot decides. With extension "tif", "IMG_001.CR2" becomes "IMG_001.tif", and
        // "frame" becomes "frame.tif".
        String result = name;
        String preferredExt = getPreferences().getProperty(PreferenceKeys.outputExtension);
        int ixd = name.lastIndexOf(".");
        if (ixd < 0) {
            result = name+"."+preferredExt;
        }
        else {
            result = name.substring(0, ixd)+"."+preferredExt;
        }
        return result;
    }

    /**
     * Used-pixel images go to UsedPixelImages in the project folder, named after the source file
     * with the output extension. saveOutputImage resets the progress bar to 100 as a side effect.
     */
    void saveUsedPixelImage(InputImage fi, FloatArrayYUVImage im) {
        if (preferences.getBoolean(PreferenceKeys.saveUsedPixels)) {
            String filename = withOutputExtension(fi.getSource().getName());
            File usedPixelFolder = new File(getFolder(), "UsedPixelImages");
            usedPixelFolder.mkdirs();
            File usedPixelFile = new File(usedPixelFolder, filename);
            saveOutputImage(im, usedPixelFile);
        }
    }

    private String expandFilenamePlaceholders(String pattern) {
        // Without "inp" in the pattern, neither {mininp...} nor {maxinp} can be present, and the
        // pattern is returned unchanged. Otherwise at least one frame is expected.
        if (pattern.indexOf("inp") < 0) return pattern;

        // Extract the {mininp:xx} string, if it exists, and store xx in minInputDigits
        int minInputDigits = 999;
        // Checks {mininp:0} through {mininp:99}; if several are present, the highest wins. The
        // value 999 means no cap on the prefix length.
        for (int i = 0; i < 100; i++) {
            String key = "{mininp:"+i+"}";
            if (pattern.indexOf(key) >= 0) {
                minInputDigits = i;
            }
        }
        
        String result = pattern;

        // Consider {inp}, and beginning of frame filename
        int leadingChars = 1;
        boolean found = true;
        // Grows a prefix taken from frame 0's name until some frame does not start with it. For
        // "IMG_001.tif" and "IMG_002.tif", prefixes up to "IMG_00" match and "IMG_001" fails,
        // leaving leadingChars at 8.
        while (found && leadingChars <= frames.get(0).getSource().getName().length()) {
            String firstChar = frames.get(0).getSource().getName().substring(0, leadingChars);

            // See if all filenames have those leading characters
            for (InputImage input2 : frames) {
                if (!input2.getSource().getName().startsWith(firstChar))
                    found = false;
            }
            leadingChars++;
        }
        // In the example, 8 - 2 gives 6, the length of the common prefix "IMG_00". A {mininp:k}
        // with k below 6 shortens it to k.
        leadingChars -= 2;	// Undo one iteration of the loop
        if (minInputDigits < leadingChars) {
            leadingChars = minInputDigits;
        }

        // Consider {inp}, and end of frame filename
        int trailingChars = 1;
        found = true;
        // Grows a suffix in the same way. It also requires every name to be long enough that the
        // prefix and suffix do not overlap. In the example, ".tif" matches and "1.tif" fails, so
        // trailingChars ends at 4.
        while (found && leadingChars + trailingChars <= frames.get(0).getSource().getName().length()) {
            String last = frames.get(0).getSource().getName();
            String lastChars = last.substring(last.length()-trailingChars);

            // See if all filenames end with those trailing characters
            for (InputImage input2 : frames) {
                if (!input2.getSource().getName().endsWith(lastChars)
                 || input2.getSource().getName().length() < leadingChars + trailingChars)
                    found = false;
            }
            trailingChars++;
        }
        trailingChars -= 2;	// Undo one iteration of the loop

        String minInp = null, maxInp = null;
        // When nothing is selected, all frames count; otherwise only the selected ones do.
        boolean nothingSelected = true;
        for (InputImage input2 : frames) {
            if (input2.isSelected()) nothingSelected = false;
        }
        for (InputImage input2 : frames) {
            InputImage input = input2;
            if (nothingSelected || input.isSelected()) {
                String filename = input.getSource().getName();
                // The middle part is taken, "1" and "2" in the example. Middles are compared as
                // strings, so "10" sorts before "9".
                String oneInpSubp = filename.substring(leadingChars, filename.length()-trailingChars);
                if (minInp == null) {
                    minInp = oneInpSubp;
                    maxInp = oneInpSubp;
                }
                if (oneInpSubp.compareTo(minInp) < 0) {
                    minInp = oneInpSubp;
                }
                if (oneInpSubp.compareTo(maxInp) > 0) {
                    maxInp = oneInpSubp;
                }
            }
        }

        // The non-greedy regex replaces both {mininp} and {mininp:k} up to the first closing
        // brace.
        result = result.replaceAll("\\{mininp.*?\\}", minInp);
        result = result.replace("{maxinp}", maxInp);
        return result;
    }

    /** Adds image to the set of stacking result image objects.
     * @param im a composite stacked image
     * @param method the name of the stacking method used, e.g. DMap, PMax, CW
     * @param bracketIndex the index of the current bracketing iteration,
     * or -1 if bracketing is not used.
     */
    public void saveResultImage(FloatArrayYUVImage im, String method, int bracketIndex) {
        markModified();
        
        // The template is trimmed of surrounding whitespace before any placeholder is expanded.
        String imageName = getPreferences().getProperty(PreferenceKeys.outputNameTemplate).trim();
        
        // The counter is incremented before use, so the first output gets 1. The counter is stored
        // in the archive, so numbering continues after reopening.
        outputSequence++;
        imageName = imageName.replace("{outseq}", (new Integer(outputSequence)).toString());
        // {outseq:d} for widths d from 0 to 39 is replaced with StringUtil.zeroPad of the sequence
        // for that width.
        if (imageName.indexOf("{outseq:") >= 0) {
            for (int dig = 0; dig < 40; dig++) {
                imageName = imageName.replace("{outseq:"+dig+"}", StringUtil.zeroPad(outputSequence, dig));
            }
        }

        imageName = expandFilenamePlaceholders(imageName);

        // By default {sourcefolder} is the name of the first frame's parent folder; a sourceFolder
        // preference overrides it.
        File sourceFolder = new File(frames.get(0).getSource().getAbsolutePath()).getParentFile();
        if (getPreferences().containsKey(PreferenceKeys.sourceFolder)) {
            sourceFolder = new File(getPreferences().getProperty(PreferenceKeys.sourceFolder));
        }
        if (sourceFolder != null) imageName = imageName.replace("{sourcefolder}", sourceFolder.getName());
        GregorianCalendar cal = new GregorianCalendar();
        // {datetime} becomes the current time as year-month-day-hour.minute.second.
        DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
        dateTimeFormat.setCalendar(cal);
        imageName = imageName.replace("{datetime}", dateTimeFormat.format(new Date()));
        // {rkernel} is the interpolator name with every "Interpolator." removed.
        String chosenKernel = getPreferences().getProperty(PreferenceKeys.interpolatorName).replace("Interpolator.", "");
        imageName = imageName.replace("{method}", method);
        imageName = imageName.replace("{estrad}", getPreferences().getProperty(PreferenceKeys.estRadius));
        imageName = imageName.replace("{smoothrad}", getPreferences().getProperty(PreferenceKeys.smoothRadius));
        imageName = imageName.replace("{rkernel}", chosenKernel);
        // For DMap the label placeholders become ",ER=", ",SR=" and similar fragments with their
        // values; for other methods they are erased.
        if ("DMap".equals(method)) {
            imageName = imageName.replace("{ERlab}", ",ER="+getPreferences().getProperty(PreferenceKeys.estRadius));
            imageName = imageName.replace("{SRlab}", ",SR="+getPreferences().getProperty(PreferenceKeys.smoothRadius));
            imageName = imageName.replace("{CTPCTlab}", ",CTPCT="+getPreferences().getProperty(PreferenceKeys.contrastPct));
            imageName = imageName.replace("{CTLEVlab}", ",CTLEV="+getPreferences().getProperty(PreferenceKeys.contrastLevel));
        }
        else {
            imageName = imageName.replace("{ERlab}", "");
            imageName = imageName.replace("{SRlab}", "");
            imageName = imageName.replace("{CTPCTlab}", "");
            imageName = imageName.replace("{CTLEVlab}", "");
        }
        imageName = imageName.replace("{XS}", getPreferences().getProperty(PreferenceKeys.xShift));
        imageName = imageName.replace("{XSPCT}", getPreferences().getProperty(PreferenceKeys.xShiftPercent));
        // Each ...lab placeholder produces a ",KEY=value" fragment only when its boolean
        // preference is set, and is erased otherwise.
        if (getPreferences().getBoolean(PreferenceKeys.xShift)) {
            imageName = imageName.replace("{XSPCTlab}", ",XSPCT="+getPreferences().getProperty(PreferenceKeys.xShiftPercent));
        }
        else {
            imageName = imageName.replace("{XSPCTlab}", "");
        }
        imageName = imageName.replace("{YS}", getPreferences().getProperty(PreferenceKeys.yShift));
        imageName = imageName.replace("{YSPCT}", getPreferences().getProperty(PreferenceKeys.yShiftPercent));
        if (getPreferences().getBoolean(PreferenceKeys.yShift)) {
            imageName = imageName.replace("{YSPCTlab}", ",YSPCT="+getPreferences().getProperty(PreferenceKeys.yShiftPercent));
        }
        else {
            imageName = imageName.replace("{YSPCTlab}", "");
        }
        imageName = imageName.replace("{RO}", getPreferences().getProperty(PreferenceKeys.rotation));
        imageName = imageName.replace("{RODEG}", getPreferences().getProperty(PreferenceKeys.rotationDegrees));
        if (getPreferences().getBoolean(PreferenceKeys.rotation)) {
            imageName = imageName.replace("{RODEGlab}", ",RODEG="+getPreferences().getProperty(PreferenceKeys.rotationDegrees));
        }
        else {
            imageName = imageName.replace("{RODEGlab}", "");
        }
        imageName = imageName.replace("{CB}", getPreferences().getProperty(PreferenceKeys.correctBrightness));
        if (getPreferences().getBoolean(PreferenceKeys.correctBrightness)) {
            imageName = imageName.replace("{CBlab}", ",CB=true");
        }
        else {
            imageName = imageName.replace("{CBlab}", "");
        }
        imageName = imageName.replace("{SC}", getPreferences().getProperty(PreferenceKeys.scaleCorrection));
        if (getPreferences().getBoolean(PreferenceKeys.scaleCorrection)) {
            imageName = imageName.replace("{SClab}", ",SC=true");
        }
        else {
            imageName = imageName.replace("{SClab}", "");
        }
        int fsf = 1;
        if (getPreferences().getBoolean(PreferenceKeys.frameSkipEnabled)) {
            fsf = getPreferences().getInt(PreferenceKeys.frameSkipStep);
        }
        imageName = imageName.replace("{FSF}", ""+fsf);
        if (getPreferences().getBoolean(PreferenceKeys.frameSkipEnabled)) {
            imageName = imageName.replace("{FSFlab}", ",FSF="+getPreferences().getProperty(PreferenceKeys.frameSkipStep));
        }
        else {
            imageName = imageName.replace("{FSFlab}", "");
        }
        // Drops the first 13 characters, which is the length of the "Interpolator." prefix removed
        // for {rkernel} above.
        imageName = imageName.replace("{INTERP}", getPreferences().getProperty(PreferenceKeys.interpolatorName).substring(13));
        
        // Bracket 0 fixes the base name, and every later bracket reuses it followed by an
        // underscore and the index padded by StringUtil.zeroPad to width 3. A placeholder that
        // changes between brackets, such as {outseq}, keeps its bracket-0 value.
        if (bracketIndex >= 0) {
            if (bracketIndex == 0) baseOutputName = imageName;
            imageName = baseOutputName;
            imageName = imageName+"_"+StringUtil.zeroPad(bracketIndex, 3);
        }
        
        // Remove characters that are not allowed in file names
        String windowsProblemChars = "\\/?%*:|\"'<>{}";
        for (int ich = 0; ich < windowsProblemChars.length(); ich++) {
            String strCh = windowsProblemChars.substring(ich, ich+1);
            imageName = imageName.replace(strCh, "");
        }

        // Uniqueness is checked only against outputs in this project. If "Stack" is taken,
        // "Stack-1" is tried, then "Stack-2", and so on.
        boolean foundUnused = false;
        int unusedSuffix = 1;
        String useSuffix = "";
        while (!foundUnused) {
            foundUnused = true;
            for (OutputImage output : outputImages) {
                String name = output.getName();
                if (name.equals(imageName+useSuffix)) foundUnused = false;
            }
            if (!foundUnused) {
                useSuffix = "-"+unusedSuffix;
                unusedSuffix++;
            }
        }
        imageName += useSuffix;

        // The image file goes into the generated folder under the final name plus the .zsy
        // extension.
        File imageFile = new File(getGeneratedFolder(), imageName+ImageExtension);
        ImageFile imgFile = ImageFile.create(this, imageFile.getAbsolutePath(), im);
        OutputImage output = new OutputImage(imgFile);
        output.setName(imageName);
        System.out.println("imageName = "+imageName);
        // The new flag stays set until the archive is next written, and deleteProject deletes
        // outputs that still carry it.
        output.setNew(true);
        outputImages.add(output);

        if (listener != null) {
            listener.rebuildFileAndPageLists();
            listener.showLastPage();
        }
    }

    /**
     * Created lazily on first use; the mkdir result is ignored. attachFolder and updateFolder
     * reset the cache so the folder follows projectFolder.
     */
    public File getGeneratedFolder() {
        if (generatedFolder == null) {
            generatedFolder = new File(projectFolder, "generatedimages");
            generatedFolder.mkdir();
        }
        return generatedFolder;
    }

    public File getPreviewFolder() {
        if (previewFolder == null) {
            previewFolder = new File(projectFolder, "previewimages");
            previewFolder.mkdir();
        }
        return previewFolder;
    }

    public File getCachedSourceFolder() {
        if (cacheFolder == null) {
            cacheFolder = new File(projectFolder, "cachedsourceimages");
            cacheFolder.mkdir();
        }
        return cacheFolder;
    }

    /**
     * Value used for localization tests.
     */
    static double LOCALE_TEST_VALUE = 1.99609375;
    
    /** Saves the registration and tone parameters for the current set of
     * InputImage objects to a tab-separated text file.
     * 
     * @param file the File to be written to
     * @return the size, in bytes, of the file created, or -1 if the save failed
     */
    public long writeRegistrationParameters(File file) {
        long result = -1;
        PrintStream out = null;
        
        // Up to 14 fraction digits are written, so values round-trip closely through the file.
        NumberFormat fmtout = NumberFormat.getNumberInstance(Locale.getDefault());
        fmtout.setMaximumFractionDigits(14);

        try {
            out = new PrintStream(file);
            String tab = "\t";
            out.println("Locale format indicator:"+tab+fmtout.format(LOCALE_TEST_VALUE));
            out.println("XOffset"+tab+"YOffset"+tab+"Scale"+tab+"Rotate"+tab+"LimitFlags"+tab+"GammaAdjustment"+tab+"LuminosityScale"+tab+"Filename");
            for (int i = 0; i < frames.size(); i++) {
                InputImage iim = frames.get(i);
                InterpolationKernel fit = iim.getRegistration();
                // A missing registration writes five empty fields and a missing tone two, so the
                // Filename column stays in the same position.
                if (fit == null) {
                    out.print(tab+tab+tab+tab+tab);
                }
                else {
                    out.print(fmtout.format(fit.getXOffset())+tab);
                    out.print(fmtout.format(fit.getYOffset())+tab);
                    out.print(fmtout.format(fit.getScale())+tab);
                    out.print(fmtout.format(fit.getRotation())+tab);
                    out.print(fmtout.format(fit.getLimitFlags())+tab);
                }
                ToneAdjustment ta = iim.getTone();
                if (ta == null) {
                    out.print(tab+tab);
                }
                else {
                    out.print(fmtout.format(ta.getGain())+tab);
                    out.print(fmtout.format(ta.getOffset())+tab);
                }
                // The path is written quoted; readRegistrationParameters never reads it back.
                out.print("\""+iim.getFilePath()+"\"");
                out.println();
            }
            out.close();
            // The length is taken after close, so it reflects the fully flushed file.
            result = file.length();
        }
        catch (Exception ex) {
            // On failure the partial file is deleted, but only if the stream had been opened.
            if (out != null) {
                out.close();
                file.delete();
                System.out.println("RegistrationParameters file "+file.getPath()+" was deleted after failure to write it");
                System.out.println("Problem was "+ex.getMessage());
            }
        }
        return result;
    }

    /** Reads the registration and tone parameters for the current set of
     * InputImage objects from a tab-separated text file.
     * 
     * @param file the text file to be read from
     */
    public void readRegistrationParameters(File file) {
        String tab = "\t";
        NumberFormat fmtin = NumberFormat.getNumberInstance(Locale.getDefault());
        BufferedReader br = null;

        if (!file.exists()) {
            System.out.println("Registration parameters file "+file.getPath()+" does not exist, reading skipped");
            return;
        }
        
        try {
            FileReader fr = new FileReader(file);
            br = new BufferedReader(fr);
            
            String line = br.readLine();
            if (line != null) {
                String locfields[] = line.split(tab);
                // locfields[1] is the value after the tab on the indicator line. A mismatch
                // throws, which the catch below turns into a printed message.
                if (fmtin.parse(locfields[1]).doubleValue() != LOCALE_TEST_VALUE) {
                    br.close();
                    throw new NumberFormatException("Incorrect locale for existing RegistrationParameters.txt file");
                }
                line = br.readLine();	// Read header line, don't use
                // Rows are matched to frames by position, not by file name. If the file has fewer
                // rows than there are frames, the remaining frames are left untouched.
                for (int i = 0; i < frames.size(); i++) {
                    InputImage iim = frames.get(i);
                    line = br.readLine();
                    if (line == null) break;
                    String fields[] = line.split(tab);
                    // An empty first field means the row has no registration, and the frame keeps
                    // its current one.
                    if (!"".equals(fields[0].trim())) {
                        double xo = fmtin.parse(fields[0]).doubleValue();
                        double yo = fmtin.parse(fields[1]).doubleValue();
                        double s = fmtin.parse(fields[2]).doubleValue();
                        double r = fmtin.parse(fields[3]).doubleValue();
                        int lf = fmtin.parse(fields[4]).intValue();
                        InterpolationKernel fit = new InterpolationKernel(xo, yo, s, r, lf);
                        iim.setRegistration(fit);
                    }
                    // Likewise, an empty gain field leaves the frame's tone as it is.
                    if (!"".equals(fields[5].trim())) {
                        double g = fmtin.parse(fields[5]).doubleValue();
                        double o = fmtin.parse(fields[6]).doubleValue();
                        ToneAdjustment ta = new ToneAdjustment();
                        ta.setGain(g);
                        ta.setOffset(o);
                        iim.setTone(ta);
                    }
                }
            }
            br.close();
            System.out.println("Registration parameters read from file "+file.getAbsolutePath());
        }
    	catch (Exception ex) {
            System.out.println("RegistrationParameters file "+file.getPath()+" could not be read"); 
            System.out.println("Problem was: "+ex.getMessage());
        }
        finally {
            if (br != null) {
                try {br.close();}
                catch (IOException ex) {ex.printStackTrace();}
            }
        }
    }
    
    /** Saves one image to a file.
     * 
     * @param im the image to save
     * @param file the destination file
     * @return the length of the written file, or -1 if writing failed
     */
    public long saveOutputImage(FloatArrayYUVImage im, File file) {
        // Only 8 and 16 bits per colour are accepted; jpg forces 8. Any other value throws
        // IllegalArgumentException out of this method, because only CMMException is caught below.
        int nBitsPerColor = getPreferences().getInt(PreferenceKeys.bitsPerColor);
        String fileType = getPreferences().getProperty(PreferenceKeys.outputExtension);
        if (fileType.equals("jpg"))
            nBitsPerColor = 8;
        float jpegQuality = getPreferences().getFloat(PreferenceKeys.jpegQuality);
        boolean normBrightness = getPreferences().getBoolean(PreferenceKeys.normalizeBrightness);

        // cmmWorkaround is cleared at the start of every save and set again only if a conversion
        // fails below.
        getPreferences().remove(PreferenceKeys.cmmWorkaround);
        boolean letTheUserKnow = true;

        setAbortRequested(false);
        // Progress runs from 0 to 100, as the percentages the image writer reports.
        startProgress(100);
        System.out.println("doSaveImage called");
        // Normalization works on a copy, so the caller's image keeps its range.
        if (normBrightness) {
            im = im.copy();
            im.stretchRange();
        }
        BufferedImage bim=null;

        int jpegDirectoryLen = 0;
        if (letTheUserKnow == false) jpegDirectoryLen = 300;
        // At most two conversion attempts. A CMMException sets cmmWorkaround and the loop retries;
        // if both attempts fail, bim stays null.
        for (int tryCMM = 0; tryCMM < 2; tryCMM++) {
            try {
                switch (nBitsPerColor) {
                case 8:
                    bim = im.toImage(0, jpegDirectoryLen, false);
                    break;
                case 16:
                    bim = im.toImage(1, jpegDirectoryLen, false);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid save nBitsPerColor = "+nBitsPerColor);
                }
                break;
            }
            catch (CMMException ex) {
                System.out.println("CMMException occurred, workaround started.");
                getPreferences().setBoolean(PreferenceKeys.cmmWorkaround, true);
            }
        }
        System.out.println("buffered image = "+bim);
        System.out.println("fileType = "+fileType);

        if (letTheUserKnow == false) {
            Graphics2D g2 = bim.createGraphics();
            g2.setColor(Color.BLACK);
            Font f = g2.getFont();
            g2.setFont(f.deriveFont(f.getSize()*im.getWidth()/650f));
            g2.drawString("For confidential use only, not for public release."
                    +"  Created by Zerene Stacker "+ProgramVersion.getVersion()
                    , 20, 100);
            g2.drawString("For confidential use only, not for public release."
                    +"  Created by Zerene Stacker "+ProgramVersion.getVersion()
                    , 20, 100+im.getHeight()+jpegDirectoryLen/2);
        }
        
        try {System.out.println("file name = "+file.getCanonicalPath());}
        catch (IOException ex) {ex.printStackTrace();}
        long result = -1;
        long then = System.currentTimeMillis();
        try {
            // An existing file is deleted first; a failed delete is only logged.
            if (file.exists()) {
                if (file.delete()) {
                    System.out.println("Successfully deleted "+file.getPath());
                }
                else {
                    System.out.println("Attempted but failed to delete "+file.getPath());
                }
            }
            else {
                System.out.println("Did not find existing "+file.getPath());
            }
            ImageWriter writer = ImageIO.getImageWritersByFormatName(fileType).next();
            System.out.println("writer class = "+writer.getClass());
            ImageWriteParam iwp = writer.getDefaultWriteParam();
            // JPEG quality is set from the preference, with explicit compression mode.
            if (fileType.equals("jpg")) {
                iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                iwp.setCompressionQuality(jpegQuality);
            }
            if (fileType.equals("tif")) {
                System.out.println("iwp.canWriteCompressed = "+iwp.canWriteCompressed());
                // A TIFF compression type is chosen only when the preference exactly matches one
                // of the writer's types; otherwise the writer's default stays.
                if (iwp.canWriteCompressed()) {
                    String[] compressionTypes = iwp.getCompressionTypes();
                    String ctypePref = getPreferences().getProperty(PreferenceKeys.tiffCompression);
                    System.out.println("specified compression type = "+ctypePref);
                    for (String ctype : compressionTypes) {
                        if (ctypePref.equals(ctype)) {
                            iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                            iwp.setCompressionType(ctype);
                            System.out.println("  compression type "+ctype+" selected");
                        }
                    }
                }
            }
            FileImageOutputStream fios = new FileImageOutputStream(file);
            // The stream byte order and, for the TIFF writer, the stream metadata are both set to
            // little-endian.
            fios.setByteOrder(ByteOrder.LITTLE_ENDIAN);
            writer.setOutput(fios);
            // Reports progress only when the percentage reaches the next threshold, which rises by
            // progressStep per report. With step 5: 0 reports and sets 5; 12 reports and sets 10;
            // 13 still reports and sets 15.
            writer.addIIOWriteProgressListener(new IIOWriteProgressListener() {
                float writeProgress = 0;
                float writeStep = getPreferences().getFloat(PreferenceKeys.progressStep);
                public void imageComplete(ImageWriter writer) {
                    reportImageProgress(100);
                    System.out.println("imageComplete");
                }
                public void imageProgress(ImageWriter writer, float percentf) {
                    if (percentf < writeProgress) return;
                    writeProgress += writeStep;
                    reportImageProgress((int)percentf);
                    // An abort is checked on each reported step and asks the writer to stop.
                    if (isAbortRequested()) {
                        writer.abort();
                    }
                }
                public void imageStarted(ImageWriter writer, int imageIndex) {
                    System.out.println("imageStarted");
                }
                public void thumbnailComplete(ImageWriter writer) {
                    System.out.println("thumbnailComplete");
                }
                public void thumbnailProgress(ImageWriter writer, float percentf) {
                    System.out.println("thumbnailProgress "+percentf);
                }
                public void thumbnailStarted(ImageWriter writer, int imageIndex, int thumbnailIndex) {
                    System.out.println("thumbnailStarted");
                }
                public void writeAborted(ImageWriter writer) {
                    System.out.println("writeAborted");
                }
            });
            IIOImage iioi = new IIOImage(bim, null, null);
            TIFFStreamMetadata meta = null;
            if (writer instanceof TIFFImageWriter) {
            	TIFFStreamMetadata tsm = (TIFFStreamMetadata)writer.getDefaultStreamMetadata(null);
                tsm.byteOrder = ByteOrder.LITTLE_ENDIAN;
                meta = tsm;
            }
            // The stream is closed and the writer disposed even if writing throws.
            try {
                writer.write(meta, iioi, iwp);
                result = fios.length();
            }
            finally {
                fios.close();
                writer.dispose();
            }
            // After an abort the file is deleted and result is set to -1.
            if (isAbortRequested()) {
                System.out.println("File writing aborted -- output file deleted");
                file.delete();
                result = -1;
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        long now = System.currentTimeMillis();
        System.out.println("Done writing output image, time = "+(now-then)*.001+" seconds");
        // EXIF is propagated when that option is set and licensed, or after the colour workaround
        // was used. The result then becomes the file's new length.
        if ((getPreferences().getBoolean(PreferenceKeys.propagateExif) && MainFrame.getLicenseManager().isEnabled(ComponentKeys.exifLicense))
         ||(getPreferences().getBoolean(PreferenceKeys.cmmWorkaround))) {
            long filelen = file.length();
            System.out.println("File length before EXIF propagation = "+filelen);
            ExifPropagator ep = new ExifPropagator(selfRef);
            ep.propagate(file.getPath());
            result = file.length();
            System.out.println("Revised length after EXIF propagation = "+result);
        }
        return result;
    }

    /** Reports the current progress of a long operation.
     * @param index the current progress value
     */
    public void reportImageProgress(int index) {
        if (listener != null)
            listener.setProgressValue(index);
    }
    
    /**
     * Sets the maximum first and then resets the value to 0, so every new phase starts from an
     * empty bar.
     */
    public void startProgress(int maxIndex) {
        if (listener != null) {
            listener.setProgressMax(maxIndex);
            listener.setProgressValue(0);
        }
    }

    public void setBusy(boolean busy) {
        if (listener != null) {
            listener.setProgressIndeterminate(busy);
        }
    }

    /** Returns whether any changes have been made since the project was last saved.
     * 
     * @return true if the project has been modified.  Doesn't actually report which pieces.
     */
    public boolean isModified() {
        return modified;
    }

    /** Notifies the project that one of its contents has changed in some way.
     * 
     */
    public void markModified() {
        setModified(true);
    }

    /** Allows setting the modification status to false after saving a project.
     * 
     * @param b false when the project has just been saved, desired state.
     */
    public void setModified(boolean b) {
        modified = b;
    }

    /** Removes any output files that were generated but never saved, and
     * deletes the folder of an unnamed project.
     * 
     */
    public void deleteProject() {
        // The two preference keys are removed from the shared preferences first. Errors anywhere
        // below are only printed.
        try {
            getPreferences().remove(PreferenceKeys.lastRunFlag);
            getPreferences().remove(PreferenceKeys.sourceFolder);
            // Outputs still flagged new were never recorded in a saved archive, and their files
            // are deleted.
            for (OutputImage output : outputImages) {
                if (output.isNew()) {
                    File outputFile = new File(output.getPath());
                    System.out.println("Preparing to remove new but un-saved file "+outputFile);
                    outputFile.delete();
                }
            }
            // The cached copies of source images are removed only when clearCacheOnClose is set.
            if (getPreferences().getBoolean(PreferenceKeys.clearCacheOnClose)) {
                deleteRecursively(getCachedSourceFolder());
            }
            closeLockFile();
            // A named project keeps its folder; only the new outputs and possibly the cache are
            // removed.
            if (isNamed2()) {
                return;
            }
            else if (!projectFolder.getName().startsWith("unnamedZSproj")) {
                throw new RuntimeException("What the hey??!!  Not going to delete "+projectFolder+" !!");
            }
            deleteRecursively(projectFolder);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing when no lock is open. The lock file is deleted only after its stream is closed.
     */
    private void closeLockFile() {
        if (lockStream != null) {
            try {lockStream.close();}
            catch (IOException ex) {ex.printStackTrace();}
            lockStream = null;
            lockFile.delete();
        }
    }

    /**
     * Children are deleted before the item itself, because File.delete does not remove a non-empty
     * directory.
     */
    public static void deleteRecursively(File file) {
        deleteChildren(file);
        file.delete();
    }
    
    private static void deleteChildren(File folder) {
        if (folder.isDirectory()) {
            File[] children = folder.listFiles();
            for (File subfile : children) {
                deleteRecursively(subfile);
            }
        }
    }
    
    /**
     * Static, so one abort request affects whichever project is running. Long operations clear it
     * at their start and check it between steps.
     */
    static boolean abortRequested = false;
    public static boolean isAbortRequested() {return abortRequested;}
    public static void setAbortRequested(boolean value) {abortRequested = value;}
    
    boolean overlappedIo = false;
    boolean isOverlappedIo() {return overlappedIo;}
    /**
     * Enabled only when the preference and the license component allow it and the JVM's maximum
     * memory exceeds 100 bytes per pixel. For example, a 4000x3000 frame needs more than 1.2e9
     * bytes.
     */
    void checkOverlappedIo(int w, int h) {
        overlappedIo = false;
        if (getPreferences().getBoolean(PreferenceKeys.overlappedIoEnabled)
        &&  MainFrame.getLicenseManager().isEnabled(ComponentKeys.overlappedIoLicense)
        &&  Runtime.getRuntime().maxMemory() > 100L*(w*h))
            overlappedIo = true;
        System.out.println("Overlapped I/O Permitted = "+overlappedIo);
    }
    
    public void removeExcludedFrames() {
        // Frames whose isSelected() is true are removed. Iterator.remove keeps the iteration
        // valid, and each removal raises the reset flags.
        for (Iterator<InputImage> it = frames.iterator(); it.hasNext(); ) {
            if (it.next().isSelected()) {
                it.remove();
                setAdjustmentFlags(true);
            }
        }
        if (listener != null)
            listener.rebuildFileAndPageLists();
    }
    
    /**
     * The output is only dropped from the list. Its file is deleted by deleteUnreferencedOutputs
     * on the next successful archive write.
     */
    public void removeOutputImage(OutputImage selectedImage) {
        selectedImage.getPath();
        outputImages.remove(selectedImage);
        markModified();
        if (listener != null)
            listener.rebuildFileAndPageLists();
    }
    
    /**
     * Collects the file names of all listed outputs, then deletes every .zsy in the generated
     * folder that is not among them. Calling getGeneratedFolder creates the folder if it is
     * missing.
     */
    void deleteUnreferencedOutputs() {
        HashSet<String> zsyNames = new HashSet<String>();
        for (OutputImage oi : outputImages) {
            zsyNames.add(new File(oi.getPath()).getName());
        }
        if (getGeneratedFolder() != null) {
            for (File f : getGeneratedFolder().listFiles()) {
                String name = f.getName();
                if (name.endsWith(ImageExtension) && !zsyNames.contains(name)) {
                    System.out.println("Deleting unreferenced .zsy file "+f.getPath());
                    f.delete();
                }
            }
        }
    }

    /**
     * Old backups are deleted and the current .zsj files renamed to backups. The new XML is then
     * written. Success deletes the backups; failure renames them back, so an archive is never lost
     * part way.
     */
    boolean writeProjectArchive() {
        deleteBackups();
        if (!backupProjectFiles()) return false;

        XmlDocument doc = new XmlDocument(appTag);
        // The document is built in memory under the root tag, with this project serialized under
        // projectTag, before any file is opened.
        doc.writeObject(projectTag, this);
        
        boolean result = false;
        try {
            OutputStream os = new FileOutputStream(projectFile());
            try {
                doc.writeTo(os);
            }
            finally {
                os.close();
            }
            result = true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        if (result) {
            // A successful write clears the modified flag and every output's new flag, so
            // deleteProject will keep those outputs.
            setModified(false);
            for (OutputImage output : outputImages) {
                output.setNew(false);
            }
            if (getPreferences().getBoolean(PreferenceKeys.saveRegistration)) {
                writeRegistrationParameters(new File(projectFolder, "RegistrationParameters.txt"));
            }
            deleteBackups();
            deleteUnreferencedOutputs();
        }
        else {
            restoreBackups();
        }
        
        return result;
    }
    
    /**
     * These tags are used both for writing and reading. Changing one makes existing archives
     * unreadable under that tag.
     */
    static String appTag = "ZereneStacker";
    static String projectTag = "StackerProject";
    static String framesTag = "StackFrames", frameTag = "StackFrame";
    static String sequenceTag = "OutputSequenceNumber";
    static String outputImagesTag = "OutputImages", outputImageTag = "OutputImage";
    static String correctBrightnessTag = "CorrectBrightness";
    static String preferencesTag = "Preferences";
    static String versionTag="StackerVersion";
    
    public void writeProjectXml(XmlDocument doc) {
        // Elements are written in this order: version, preferences, frame count and frames, then
        // sequence, output count and outputs. closeElement ends the frame list before the sequence
        // number.
        doc.writeValue(versionTag, ProgramVersion.getVersion());
        doc.writeObject(preferencesTag, new PreferencesSerializer(this));
        doc.writeCount(framesTag,frames.size());
        for (int i=0;i<frames.size();i++) {
            doc.writeObject(frameTag, frames.elementAt(i));
        }
        doc.closeElement();
        doc.writeInt(sequenceTag, outputSequence);
        doc.writeCount(outputImagesTag,outputImages.size());
        for (int i=0;i<outputImages.size();i++) {
            doc.writeObject(outputImageTag, outputImages.elementAt(i));
        }
    }
    
    private void readProjectXml(XmlNode node) {
        try {
            XmlNode proj=node.getChild(projectTag);
            // Preferences are read first, so the frames built below see the project's settings.
            // Any exception stops reading; frames may already be replaced while outputs still hold
            // old entries.
            new PreferencesSerializer(this).read(proj, preferencesTag);
            InputImage.reset();
            XmlList frameList=proj.getList(framesTag);
            frames.clear();
            int c; if ((c=frameList.size())>=0) for (int i=0;i<c;i++) {
                frames.add(InputImage.fromXml(frameList,frameTag,this));
            }
            
            // The sequence number is restored so that later output names continue the numbering.
            outputSequence=0;
            outputSequence=proj.getInt(sequenceTag);
            XmlList outputs=proj.getList(outputImagesTag);
            outputImages.clear();
            if ((c=outputs.size())>=0) for (int i=0;i<c;i++) {
                outputImages.add(OutputImage.fromXml(outputs,outputImageTag,this));
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The stacking method codes accepted by stackWithMethod.
     */
    static int METHOD_PMAX = 1;
    static int METHOD_DMAP = 2;
    static int METHOD_CW = 3;
    /**
     * Set only during previewStack. It makes stacking wait for the loader, keep references and
     * skip pre-alignment.
     */
    boolean previewMode = false;
    /**
     * The name built for bracket 0, reused for the later brackets of the same run.
     */
    String baseOutputName;
}
