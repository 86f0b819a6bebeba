/*
 * Manages an image-stacking project held in one directory: an ordered list of source frames, a
 * list of stacked outputs, and preferences kept in static fields that every instance shares.
 * Frames are aligned in a chain by a coarse-to-fine pyramid fit, each against the previous
 * transformed frame or against the first. stackWithMethod then transforms, brightness-corrects and
 * defect-blends each selected frame and feeds it to one of three stackers, and writeOutput records
 * the result under a name built from a template. Saving writes an XML project file through write
 * and readState, keeps old files as backups until the write succeeds, and can rename or copy the
 * whole directory. Long loops poll a static abort flag, and progress goes to the ImageListener
 * when one is set.
 */
package com.quarebex.stacker.engine;

import com.quarebex.stacker.engine.exif.ExifPropagator;
import com.quarebex.stacker.engine.imageops.AlignmentResult;
import com.quarebex.stacker.engine.imageops.ImageRmsDifference;
import com.quarebex.stacker.engine.imageops.ImageResampler;
import com.quarebex.stacker.engine.imageops.LogitParameterMapper;
import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.PreferenceDefaults;
import com.quarebex.stacker.gui.SettingKeys;
import com.quarebex.stacker.gui.VersionInfo;
import com.quarebex.stacker.listener.ImageListener;
import com.quarebex.util.ArrayFactory;
import com.quarebex.util.GuiProperties;
import com.quarebex.util.PropertiesWriter;
import com.quarebex.util.TextUtils;
import com.quarebex.util.xml.ElementWriter;
import com.quarebex.util.xml.XmlChildReader;
import com.quarebex.util.xml.XmlReader;
import com.quarebex.util.xml.XmlWriter;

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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.event.IIOWriteProgressListener;
import javax.imageio.stream.FileImageOutputStream;

/**
 * Acts as the root element writer: writeProjectFile hands this object to XmlWriter, which calls
 * write(w), and readState reads the same structure back. Instances exist only through create and
 * open, because the constructor is private.
 */
public class Project implements ElementWriter
{
/**
 * Project files are found by this suffix compared in lower case, so a directory holding
 * "Stack.ZSJ" is still recognised; the backup filters append ".backup" to it.
 */
static public String PROJECT_EXTENSION = ".zsj";
/**
 * Every stacked output is written to the generated-images directory as its description plus this
 * suffix, and deleteUnreferenced removes only files ending with it.
 */
static public String IMAGE_EXTENSION = ".zsy";
/**
 * discardUnsaved throws rather than delete an unnamed project's directory whose name does not
 * start with this prefix.
 */
static public String DEFAULT_PROJECT_NAME = "unnamedZSproj";
/**
 * selfRef always equals this; it is handed to helpers such as BrightnessCorrector, OpenedImageFile
 * and ExifPropagator that need the owning project.
 */
private Project selfRef = this;
private ImageListener listener = null;
/**
 * Set by markChanged after edits and cleared by a successful writeProjectFile or saveAs;
 * updateChangedState may set it back for an unnamed project.
 */
private boolean changed = false;

/**
 * The list order is the stacking order: index 0 is the reference for alignment, brightness and the
 * skew factor, and frame skipping steps through this list by index.
 */
private Vector<PreviewCache> sourceImages = new Vector<PreviewCache>();
/**
 * Outputs are appended by writeOutput and removed by removeOutput; writeOutput keeps their
 * descriptions unique with a numeric suffix.
 */
private Vector<StackResult> outputImages = new Vector<StackResult>();

/**
 * Reloaded by loadDefectMask at the start of every stacking run; in its Y channel a value below
 * 0.999 marks a pixel to be filled, and 1 marks a good pixel.
 */
Canvas defectMask = null;
/**
 * defectOverride makes each later frame be in-filled with the unregistered mask before alignment;
 * defectBlend copies defective pixels from the previous registered frame instead.
 */
boolean defectOverride, defectBlend;
boolean fillHoles;						// defect mask also used to avoid edge streaks

/**
 * Incremented by writeOutput before {outseq} is substituted, so the first output of a new project
 * gets 1; it is saved to and read from the project file.
 */
private int outputSequence = 0;
// current preferences, shared by all projects
private static GuiProperties defaultPreferences;
/**
 * Both preference fields are static, so every Project shares them; setDefaultPreferences must run
 * before any method that calls getPreferences, and an override set through one instance is seen by
 * getEffectivePreferences for all of them.
 */
private static GuiProperties preferencesOverride = null;

// the project directory
private File projectDir;
// lock file for the case when a new project is created but has not yet been saved as a named file.
private FileOutputStream lockStream;
/**
 * Only an unnamed project gets a lock file, created by attachDirectory; closeLockFile closes its
 * stream and deletes it, after which lockStream is null and further calls do nothing.
 */
private File lockFile;
// directory for generated images; null when not allocated
private File generatedDir;
// directory for preview images; null when not allocated
private File previewDir;
// directory for copies of source images; null when not allocated
private File cachedSourceDir;

/**
 * named decides whether attachDirectory creates a lock file, whether saveOrLoad reads or writes
 * the project file, and whether discardUnsaved deletes the directory.
 */
private boolean named = false;

/**
 * Used only by mergeLayers; it receives this project at construction.
 */
private LayerMerger stackingRunner = new LayerMerger( this );

/**
 * A one-shot request: the next saveAs that writes a project file moves or copies each source into
 * SourceImages and then clears the flag.
 */
private boolean moveSources = false;
public void setMoveSources( boolean moveSources ) { this.moveSources = moveSources; }

/**
 * Created in the constructor and shared with stackWithMethod: stackLive starts watching, the frame
 * loop waits in runWatchLoop until isStopped, and finishStacking stops it.
 */
private FrameLoader stackingQueue;

private Project()
	{
	this.stackingQueue = new FrameLoader( this );
	}

/**
 * Call setNamed first, since the lock-file decision reads the named flag. Resetting the three
 * directory fields makes the lazy getters rebuild them under the new directory instead of
 * returning paths inside the old one.
 */
private void attachDirectory( File f )
	{
	projectDir = f;
	// leave lock file alone if open/saved as a named file.
	if ( ! selfRef.isNamed() )
		{
		// A failed lock creation leaves lockStream null, which closeLockFile treats as nothing to
		// clean up.
		try {
			lockFile = new File( f, "lockFile.txt" );
			lockStream = new FileOutputStream( lockFile );
			}
		catch ( Exception excInit ) { lockStream = null; }
		}
	generatedDir = null;
	previewDir = null;
	cachedSourceDir = null;
	}

/**
 * Returns null when f cannot be created or is not writable. Any existing contents of f are
 * deleted, so passing a directory that holds other files empties it.
 */
public static Project create( File f )
	{
	Project p = null;
	// mkdirs is tried only when f is missing, because of the short-circuit on exists.
	if ( ( f.exists() || f.mkdirs() ) && f.canWrite() )
		{
		// directory exists, and is writable --> delete contents
		deleteContents( f );
		p = new Project();
		p.setNamed( false );
		p.attachDirectory( f );
		}
	return p;
	}

/**
 * Only checks that a readable project file exists; the file itself is read later by saveOrLoad,
 * which calls loadProjectFile for named projects.
 */
public static Project open( File f )
	{
	if ( findProjectFile( f ) == null )
		return null;
	else
		{
		Project p = new Project();
		p.setNamed( true ); // do not delete project directory, just the temp files in it
		p.attachDirectory( f );
		return p;
		}

	}

public boolean save()
	{
	return saveAs( projectDir );
	}

/**
 * Three strategies are tried in order: rewrite in place when f is the current directory, rename
 * the whole directory when the project is unnamed, otherwise copy it to f. b tells whether a
 * project file was written, success whether a strategy finished; only when b is true are sources
 * moved, paths rebased and the file written again. Returns b.
 */
public boolean saveAs( File f )
	{
	boolean b = false;
	boolean success = false;
	// Clears a leftover abort request so recursiveCopy, which stops as soon as isAborting is true,
	// does not give up at once.
	setAborting( false );

	// Kept to rebase source and output paths afterwards and to switch back when a write fails.
	File oldTopDir = projectDir;
	if ( projectDir.getAbsolutePath().equals( f.getAbsolutePath() ) )
		{ // saving into the same directory
		// Output files are renamed before writing, so the file names recorded in the project match
		// the output descriptions.
		applyPendingRenames();
		b = writeProjectFile();
		success = true;
		}

	// Deleting the lock file here keeps it from being renamed or copied into f along with the rest
	// of the directory.
	closeLockFile();
	System.out.println( "Project.saveAsFile: done = " + success + " and isNamed() = " + isNamed() );

	// unnamed project --> try to rename the project directory
	if ( ! success && ! isNamed() )
		{
		// Anything already at f is deleted so the rename target is free; this also removes a
		// project previously saved there.
		deleteRecursively( f );
		closeLockFile();
		if ( projectDir.renameTo( f ) )
			{
			attachDirectory( f );
			// When writing fails after the rename, projectDir is restored and the directory
			// renamed back; success is still set, so the copy strategy below is skipped and b
			// stays false.
			if ( ! writeProjectFile() )
				{
				// Didn't work, fix things up again
				attachDirectory( oldTopDir );
				f.renameTo( projectDir );
				}
			else
				b = true;
			success = true;
			}
		}

	// rename not possible --> copy the directory and write new zsj file
	if ( ! success )
		{
		// Reached for a named project saved elsewhere and for an unnamed one whose rename failed;
		// the target is wiped first and the whole directory copied.
		boolean copied;
		try {
			deleteRecursively( f );
			copied = recursiveCopy( projectDir, f );
			}
		catch ( IOException exc ) { exc.printStackTrace( System.out ); copied = false; }

		if ( copied )
			{
			File savedTopDir = projectDir;
			// projectFile builds its path from projectDir, so the field must point at the copy
			// before writing; the file is named after f, e.g. f "Bees" gives Bees/Bees.zsj.
			projectDir = f;
			if ( writeProjectFile() )
				{
				// The temporary directory of an unnamed project is removed once the copy is saved;
				// a named project's original directory is left in place.
				if ( ! isNamed() )
					deleteRecursively( savedTopDir );
				b = true;
				}
			else
				projectDir = oldTopDir; // failure, so set variable back to what it was
			}
		}

	// Runs only after a project file was written, so a failed save leaves sources, paths and the
	// named flag unchanged.
	if ( b )
		{
		if ( moveSources )
			{
			File sourceDir = new File( projectDir, "SourceImages" );
			sourceDir.mkdir();
			for ( Iterator<PreviewCache> it = sourceImages.iterator();  it.hasNext(); )
				{
				PreviewCache frame = it.next();
				String origPath = frame.getSourceName();
				File origFile = new File( origPath );
				File file = new File( sourceDir, origFile.getName() );
				boolean renamed = false;
				// renameTo moves the file; when it fails the file is copied instead and the
				// original stays where it was. Either way the frame is pointed at the new location
				// only if that step succeeded.
				try { renamed = origFile.renameTo( file ); }
				catch ( Exception notreal ) { }
				if ( renamed )
					System.out.println( "Source file " + origFile.getPath() + " renamed to " + file.getPath() );
				else
					{
					try {
						renamed = recursiveCopy( origFile, file );
						System.out.println( "Source file " + origFile.getPath() + " copied to " + file.getPath() );
						}
					catch ( IOException io ) { io.printStackTrace(); }
					}
				if ( renamed )
					frame.getSource().setFile( file );
				}
			moveSources = false;
			}

		// Paths held by sources and outputs still contain oldTopDir; relocateFiles rewrites them
		// against the current projectDir.
		relocateFiles( oldTopDir );
		applyPendingRenames();
		// Written a second time because the earlier write recorded paths from before relocation
		// and before the sources were moved.
		writeProjectFile();
		deleteUnreferenced();
		// Only a save into a different directory marks the project named; saving in place keeps
		// the current flag.
		if ( ! oldTopDir.getPath().equals( f.getPath() ) )
			setNamed( true );
		setChanged(false);
		}

	return b;
	}

/**
 * Each source and output rebases its own path from oldTopDir to projectDir; the directory fields
 * are nulled so the lazy getters recreate them under the new directory.
 */
void relocateFiles( File oldTopDir )
	{
	// update source and output paths for the new project directory
	for ( PreviewCache sourceFile : sourceImages )
		sourceFile.relocate( oldTopDir, projectDir );
	for ( StackResult output : outputImages )
		output.relocatePath( oldTopDir, projectDir );

	// re-allocate directory objects to point to new locations
	previewDir = null;
	generatedDir = null;
	cachedSourceDir = null;
	}

public void setNamed( boolean b ) { named = b; }
public boolean isNamed() { return named; }

/**
 * Copies a file or a whole tree, returning false as soon as the static abort flag is seen or a
 * nested copy returns false. Files are copied in 32 KB blocks and keep their modification time; a
 * plain file where a directory should go raises IOException.
 */
private boolean recursiveCopy( File orig, File copy ) throws IOException
  {
  boolean b = true;
  if ( isAborting() )
    return false;

  if ( orig.isDirectory() )
    {
    if ( copy.exists() && ! copy.isDirectory() )
      { throw new IOException( "File exists and is not a directory: " + copy.getAbsolutePath() ); }
    else
      {
      copy.mkdirs();
      File list[] = orig.listFiles();
      for ( int i = 0;  i < list.length;  i++ )
        {
        // Stopping at the first false leaves a partly copied tree at copy; the caller decides what
        // to do with it.
        b = recursiveCopy( list[ i ], new File( copy, list[ i ].getName() ) );
        if ( ! b || isAborting() )
          return false;
        }
      }
    }
  else if ( orig.isFile() )
    {
    InputStream input = new FileInputStream( orig );
    OutputStream output = null;
    try {
      output = new FileOutputStream( copy );
      byte[] buf = new byte[ 32768 ];
      int cc;

      // read returns -1 at end of file, which ends the loop; each block written is exactly the cc
      // bytes just read.
      while ( ( cc = input.read( buf ) ) > 0 )
        {
        output.write( buf, 0, cc );
        // An abort in the middle of a file returns false with a partial copy on disk; the finally
        // block still closes both streams.
        if ( isAborting() )
          return false;
        }
      }
    finally {
      input.close();
      if ( output != null )
        output.close();
      }
    copy.setLastModified( orig.lastModified() );

    // Logs only when an image file's copy has the same length as its source; nothing else depends
    // on this check.
    if ( copy.getName().contains( ".zsy" ) && orig.length() == copy.length() )
      {
      System.out.println( "Successfully saved " + orig.getPath() + " to " + copy.getPath() );
      }
    }
  else
    System.err.println( "Error: unrecognizable entity in recursiveCopy: " + orig.getAbsolutePath() );

  return b;
  }

/**
 * Removes leftover backups so renameToBackup can reuse their names; also called after a successful
 * write to drop the backups just made.
 */
private void deleteBackups()
	{
	File files1[] = projectDir.listFiles( new FilenameFilter() { @Override public boolean accept( File dir, String name )
										  { return name.toLowerCase().endsWith( PROJECT_EXTENSION + ".backup" ); }
								} );
	if ( files1 != null )
		for ( File old : files1 )
			old.delete();
	}

/** renames every project file in the project directory to a backup */
private boolean renameToBackup()
	{
	boolean b = true;
	File files1[] = projectDir.listFiles( new FilenameFilter() { @Override public boolean accept( File dir, String name )
										  { return name.toLowerCase().endsWith( PROJECT_EXTENSION ); }
								} );
	if ( files1 != null )
		{
		for ( File old : files1 )
			{
			// The backup name is the full path plus ".backup", e.g. Bees.zsj becomes
			// Bees.zsj.backup, which restoreFromBackup strips again.
			String backupFileName = old.getAbsolutePath() + ".backup";
			File backup = new File( backupFileName );
			System.out.println( "renaming [" + old.getPath() + "] to [" + backup.getPath() + "]" );
			// A failed rename is only logged; the old project file then stays under its own name.
			if ( ! old.renameTo( backup ) )
				System.out.println( "rename [" + old.getPath() + "] to [" + backup.getPath() + "] returns false, new exists = " + backup.exists() );
			}
		}

	return b;
	}

private boolean restoreFromBackup()
	{
	boolean b = true;
	File files1[] = projectDir.listFiles( new FilenameFilter() { @Override public boolean accept( File dir, String name )
										  { return name.toLowerCase().endsWith( PROJECT_EXTENSION + ".backup" ); }
								} );
	if ( files1 != null )
		{
		for ( File backup : files1 )
			{
			String backupFileName = backup.getAbsolutePath();
			// Strips the seven characters of ".backup", e.g. "Bees.zsj.backup" becomes "Bees.zsj".
			String oldFileName = backupFileName.substring( 0, backupFileName.length() - ".backup".length() );
			File old = new File( oldFileName );
			System.out.println( "renaming [" + backup.getPath() + "] to [" + old.getPath() + "]" );
			if ( ! backup.renameTo( old ) )
				System.out.println( "rename [" + backup.getPath() + "] to [" + old.getPath() + "] returns false, new exists = " + old.exists() );
			}
		}

	return b;
	}

/**
 * The file is named after the directory, e.g. directory "Bees" gives Bees/Bees.zsj;
 * findProjectFile accepts any file with the project suffix, so a file named otherwise is still
 * found on open.
 */
private File projectFile()
	{
	String name = projectDir.getName();
	return new File( projectDir, name + PROJECT_EXTENSION );
	}

/** loads the project file of a named project, or writes the project file of an unnamed one */
public void saveOrLoad()
	{
	// Projects from open are named and read their file here; projects from create are unnamed and
	// get their first project file written.
	if ( isNamed() )
		loadProjectFile();
	else
		writeProjectFile();
	}

/**
 * Reads the XML state, clears two one-shot preference keys, then optionally overrides
 * registrations from the adjustment text file. readState catches its own parse errors, so b mainly
 * reports whether the file could be opened and closed.
 */
private boolean loadProjectFile()
	{
	boolean b = false;
	File f = findProjectFile( projectDir );
	if ( f != null )
		{
		try {
			FileInputStream stream = new FileInputStream( f );
			try { readState( new XmlReader( stream ) ); }
			finally { stream.close(); }

			// now clear error flags for next run
			getPreferences().remove( PreferenceDefaults.skewSequenceSelectedKey );
			getPreferences().remove( PreferenceDefaults.useExternalMaskFileKey );
			b = true;
			}
		catch ( Exception exc ) { exc.printStackTrace(); }

		// read adjustment parameters after the project preferences have been loaded
		if ( getPreferences().getBoolean( PreferenceDefaults.autoTsvFileKey ) )
			{
			// This step runs even when reading the XML threw, as long as a project file was found.
			File f1 = new File( projectDir, "AdjustmentParameters.txt" );
			if ( ! f1.exists() )
				{
				// try legacy name if failed to find current name.
				File f2 = new File( projectDir, "RegistrationParameters.txt" );
				// The legacy name is used only when the current file is absent and the legacy one
				// is readable; otherwise loadAdjustmentParameters finds no file, logs it and
				// returns.
				if ( f2.exists() )
					if ( f2.canRead() )
						{
						System.out.println( "Cannot read " + f1.getPath() + ", using " + f2.getPath() + " instead." );
						f1 = f2;
						}
				}
			loadAdjustmentParameters( f1 );
			}
		}
	return b;
	}

/**
 * Returns null when dir cannot be listed, holds no file with the project suffix, or the first
 * match is unreadable. With several matches the first in listFiles order is taken, and File does
 * not specify that order.
 */
public static File findProjectFile( File dir )
	{
	File proj = null;
	File files[] = dir.listFiles( new FilenameFilter() { @Override public boolean accept( File dir, String name )
														{ return name.toLowerCase().endsWith( PROJECT_EXTENSION ); }
								} );
	if ( files != null && files.length > 0 )
		{
		proj = files[ 0 ];
		// see if it's readable
		if ( ! proj.exists() || ! proj.canRead() )
			proj = null;
		}

	return proj;
	}

/**
 * Must be called before any instance does work, since nearly every method reads preferences
 * through getPreferences without a null check.
 */
public static void setDefaultPreferences( GuiProperties p )
	{
	defaultPreferences = p;
	}

static public GuiProperties getPreferences()
	{
	// Returns the shared preferences even while an override is set; only getEffectivePreferences
	// consults the override.
	return defaultPreferences;
	}

public void flush()
	{
	}

public void setPreferencesOverride( GuiProperties p )
	{
	preferencesOverride = p;
	}

public void clearPreferencesOverride()
	{
	preferencesOverride = null;
	}

/**
 * Falls back to the shared preferences when no override is set, e.g. after
 * clearPreferencesOverride.
 */
static public GuiProperties getEffectivePreferences()
	{
	GuiProperties p = preferencesOverride;
	if ( p == null )
		p = getPreferences();
	return p;
	}

public File getProjectDir()
	{
	return projectDir;
	}

/**
 * A new File on each call; the directory is not created here, computeSignature creates it before
 * writing the components file.
 */
File getDmapCacheDir()
	{
	return new File( projectDir, "dmapcache" );
	}

public void setListener( ImageListener l ) { listener = l; }
/**
 * Both getters return the live vectors, so changes made by callers act directly on the project's
 * lists.
 */
public Vector<PreviewCache> getSourceImages() { return sourceImages; }
public Vector<StackResult> getOutputImages() { return outputImages; }

// Adds the given files to the project's list of source images, skipping files already present.
public void addSourceImages( File files[] )
	{
	// Captured once before the loop: it decides whether added frames get default parameters and
	// whether the listener is told about the first frame afterwards.
	boolean originallyEmpty = sourceImages.isEmpty();

	for ( File addFile : files )
		{
		boolean exists = false;
		// Duplicates are found by comparing SourceFile.canonicalPathOf(addFile) with every existing
		// source's getPath().
		String addTarget = SourceFile.canonicalPathOf( addFile );
		for ( PreviewCache frame : sourceImages )
			if ( addTarget.equals( frame.getSource().getPath() ) )
				exists = true;
		// True only for the first file added to an empty project; if the listener reports too
		// little memory for its size, the method returns before adding anything and without
		// refreshing the file lists.
		if ( sourceImages.isEmpty() )
			{
			// This is the first image --> let the listener check its size.
			Dimension d = null;
			try {
				// If opening throws, d stays null and is still passed to checkMemoryFor.
				OpenedImageFile oif = OpenedImageFile.open( this, addTarget );
				d = oif.getSize();
				}
			catch ( RuntimeException rte ) { rte.printStackTrace(); }

			if ( listener != null && ! listener.checkMemoryFor( d ) )
				return;
			}
		if ( ! exists )
			{
			PreviewCache item = new PreviewCache( this, new SourceFile( addFile ) );
			sourceImages.add( item );
			// If this was NOT the first image in the project, add default
			//  parameters in the case of default-on
			if ( ! originallyEmpty && getPreferences().getBoolean( PreferenceDefaults.addNewFilesAsAlreadyAlignedKey ) )
				{
				// With both parameters set, alignAll and stackWithMethod treat this frame as
				// already aligned, because they look only for a null registration.
				item.setBrightness( new BrightnessCorrectionParameters() );
				item.setRegistration( new RegistrationParameters() );	// zero alignment
				}
			markChanged();
			}
		}

	if ( listener != null )
		{
		listener.refreshFileLists();
		// The listener is pointed at the first frame only when the project had no sources before
		// this call.
		if ( originallyEmpty )
			listener.onEngineStateChanged( sourceImages.firstElement() );
		}
	}

/**
 * Reverses the list through a temporary array. Registrations were found against neighbours in the
 * old order, so setStackingFlags(true) makes the next clearRegistrations drop every cached
 * registration and brightness.
 */
public void reverseOrder()
	{
	PreviewCache temp[] = new PreviewCache[ sourceImages.size() ];
	for ( int i = 0;  i < sourceImages.size();  i++ )
		temp[ i ] = sourceImages.get( i );
	sourceImages.clear();
	for ( int i = temp.length - 1;  i >= 0;  i-- )
		sourceImages.add( temp[ i ] );

	if ( listener != null )
		listener.refreshFileLists();
	setStackingFlags( true );
	markChanged();
	}

/**
 * Missing registrations are filled in first by alignAll; the array is then sorted ascending by
 * scale, with still-unregistered frames counted as 1.0, e.g. scales 1.02, 0.98 and none give 0.98,
 * none, 1.02. Arrays.sort on objects is stable, so equal scales keep their order.
 */
public void sortByScale()
	{
	// if lacking scale factors for one or more images, align all images.
	boolean needRegistration = false;
	for ( int i = 0;  i < sourceImages.size();  i++ )
		if ( sourceImages.get( i ).getRegistration() == null )
			needRegistration = true;
	if ( needRegistration )
		alignAll();

	// make an array copy of the list of source images, then sort it by comparing the image scale factors
	PreviewCache temp[] = new PreviewCache[ sourceImages.size() ];
	for ( int i = 0;  i < sourceImages.size();  i++ )
		temp[ i ] = sourceImages.get( i );
	Arrays.sort( temp, new Comparator() {
		public int compareScale( PreviewCache c1, PreviewCache c2 )
			{
			RegistrationParameters r1 = c1.getRegistration();
			RegistrationParameters r2 = c2.getRegistration();
			double s1 = r1 == null ? 1.0 : r1.getScale();
			double s2 = r2 == null ? 1.0 : r2.getScale();
			return Double.compare( s1, s2 );
			}
		@Override
		public int compare( Object o1, Object o2 ) { return compareScale( (PreviewCache) o1, (PreviewCache) o2 ); }
		} );
	// copy the re-sorted array back into the main list of source images.
	sourceImages.clear();
	for ( int i = 0;  i < temp.length;  i++ )
		sourceImages.add( temp[ i ] );

	if ( listener != null )
		listener.refreshFileLists();
	// As in reverseOrder, the new order invalidates the chained alignments, so both change flags
	// are set.
	setStackingFlags( true );
	markChanged();
	}

/** prints the difference between the first two images at horizontal offsets from -30 to +30 sixteenths of a pixel */
public void scanCorrelation()
	{
	// Prints the RMS difference between a shifted copy of the first frame and the second frame for
	// each offset; the value is labelled "Correlation", and smaller means a closer match. Needs at
	// least two source images.
	Canvas srcimg1;

	srcimg1 = sourceImages.get( 0 ).getAlignmentData();
	srcimg1.halfSize();

	DoubleImage img1 = new DoubleImage( new FloatImage( srcimg1.yData, srcimg1.getWidth(), srcimg1.getHeight() ) );
	ValidRegionDescriptor region1 = new ValidRegionDescriptor( img1.getWidth(), img1.getHeight() );
	region1.reset();

	srcimg1 = sourceImages.get( 1 ).getAlignmentData();
	srcimg1.halfSize();

	DoubleImage img2 = new DoubleImage( new FloatImage( srcimg1.yData, srcimg1.getWidth(), srcimg1.getHeight() ) );
	DoubleImage img3;
	ValidRegionDescriptor region3;

	// The offset step is 0.0625, a sixteenth of a pixel, so the scan covers -1.875 to +1.875
	// pixels in 61 steps.
	for ( int i = -30;  i <= 30;  i++ )
		{
		// A fresh output image and valid region are built each step so no earlier shift remains in
		// img3.
		img3 = new DoubleImage( new double[ img1.getWidth() * img1.getHeight() ], img1.getWidth(), img1.getHeight() );
		region3 = new ValidRegionDescriptor( img3.getWidth(), img3.getHeight() );
		AffineTransform transform = new AffineTransform();
		transform.translate( i * 0.0625f, 0.0 );

		ImageResampler tr = new ImageResampler();
		tr.setKernelName( PreferenceDefaults.spline4x4Value );
		try {
			System.out.println( "beginning transform" );
			long t1 = System.currentTimeMillis();
			tr.resampleDouble( img1, region1, img3, region3, transform );
			long t2 = System.currentTimeMillis();
			System.out.println( "ended transform, time = " + ( t2 - t1 ) * 0.001 );
			}
		catch ( NoninvertibleTransformException nite ) { nite.printStackTrace(); }


		ImageRmsDifference diff = new ImageRmsDifference();
		double corr = diff.rmsDifference( img3, img2 );
		System.out.println( "Correlation at offset " + i + " = \t" + corr );
		}
	}

/** aligns the second source image to the first and writes the result to a test file */
public void testRegistration()
	{
	// Fits the second frame to the first, prints the fit and its time, and writes the resampled
	// frame to a PNG file. Needs at least two source images.
	Canvas orig = sourceImages.get( 0 ).getAlignmentData();
	Canvas candidate = sourceImages.get( 1 ).getAlignmentData();

	long t1 = System.currentTimeMillis();
	RegistrationParameters rp = findAlignment( orig, candidate, null );
	long t2 = System.currentTimeMillis();
	System.out.println( "Final fit: xoffset, yoffset, scale, rotate =" );
	System.out.println( rp.getXOffset() + " \t " + rp.getXOffset() * 3072.0 );
	System.out.println( rp.getYOffset() + " \t " + rp.getYOffset() * 2048.0 );
	// Prints the scale with its reciprocal, then the rotation in radians and converted to degrees.
	System.out.println( rp.getScale() + " \t " + 1.0 / rp.getScale() );
	System.out.println( rp.getRotate() + " \t " + rp.getRotate() * 180.0 / Math.PI );
	System.out.println( "Total time for multi-level registration = " + ( t2 - t1 ) * 0.001 );

	Canvas eff = transformImage( candidate, rp );
	try {
		BufferedImage tbi = eff.toBufferedImage();
		System.out.println( "tbi = " + tbi );
		ImageIO.write( tbi, "PNG", new File( "c:/temp/RegisteredImage.png" ) );
		}
	catch ( Exception e ) { e.printStackTrace(); }

	System.out.println( "Done writing registered image." );
	}

/**
 * Returns a new canvas the size of source, filled from a copy of source. The kernel from
 * preferences is set only when advanced interpolators are allowed; otherwise ImageResampler
 * keeps its own default. rp is turned into a transform for the output's width and height.
 */
public Canvas transformImage( Canvas source, RegistrationParameters rp )
	{
	// source is left unchanged; the transformed pixels go into eff, which starts as a copy so it
	// has the same size and channels.
	Canvas eff = source.copy();
	ImageResampler tr = new ImageResampler();
	if ( MainFrame.getAppContext().isFeatureEnabled( SettingKeys.useAdvancedInterpolators ) )
		tr.setKernelName( getPreferences().getProperty( PreferenceDefaults.renderingSelectionKey ) );
	ValidRegionDescriptor r1 = new ValidRegionDescriptor( source.getWidth(), source.getHeight() );
	long t1 = System.currentTimeMillis();
	tr.resampleColor( source, r1, eff, new ValidRegionDescriptor( eff.getWidth(), eff.getHeight() ),
			rp.toAffineTransform( eff.getWidth(), eff.getHeight(), null ) );
	long t2 = System.currentTimeMillis();
	System.out.println( "Time to transform final image = " + ( t2 - t1 ) * 0.001 );

	return eff;
	}

// Multi-level alignment of newImage against canvas, working from the coarsest pyramid level downwards.
RegistrationParameters findAlignment( Canvas canvas, Canvas newImage, RegistrationParameters rPattern )
	{
	// Coarse-to-fine fit: both images are reduced with halfSize until the top level is 64 pixels
	// tall or less, ten seeds are tried at the top, and the best fit is refined level by level.
	// Level 0, the full image, is never fitted, so the result comes from the first reduced level.
	boolean doMaxPrecision = getPreferences().getBoolean( PreferenceDefaults.useMaximumPrecisionRulesKey );

	System.out.println( "doMultiScaleAlignment.useMaximumPrecisionRules = " + doMaxPrecision );

	long t1 = System.currentTimeMillis();

	LogitParameterMapper mapper = new LogitParameterMapper();
	// An empty mapper has no free parameters to fit, so the identity registration is returned
	// without building any pyramid.
	if ( mapper.isEmpty() )
		{
		return new RegistrationParameters();
		}

	// Bounds are computed around the seed before a null seed is replaced by the identity, so
	// computeBounds can receive null.
	mapper.computeBounds( rPattern );

	Vector<Canvas> canvasLevels = new Vector<Canvas>();
	canvasLevels.add( canvas );
	Vector<Canvas> newLevels = new Vector<Canvas>();
	newLevels.add( newImage );

	// Build pyramids for the two images, down to a height of 64 pixels or less.
	while ( canvasLevels.get( canvasLevels.size() - 1 ).getHeight() > 64 )
		{
		// Only the canvas pyramid's height is tested; the newImage pyramid receives the same
		// number of levels, which is why callers pass images of equal size.
		canvasLevels.add( canvasLevels.get( canvasLevels.size() - 1 ).halfSize() );
		newLevels.add( newLevels.get( newLevels.size() - 1 ).halfSize() );
		}

	// A missing seed starts from zero offset, scale 1 and no rotation.
	if ( rPattern == null )
		rPattern = new RegistrationParameters( 0.0, 0.0, 1.0, 0.0 );
	RegistrationParameters fitValue = rPattern;

	int num = canvasLevels.size();
	// Runs from the coarsest level, index num - 1, down to index 1; e.g. with six levels the fit
	// is done at levels 5, 4, 3, 2 and 1.
	for ( int i = num - 1;  i > 0;  i-- )
		{
		// Limit effort at large levels, except on maximum precision setting.
		int maxIter = 150;
		int size = canvasLevels.get( i ).getHeight();
		// Without maximum precision, levels taller than 512 get only 3 iterations, and when level
		// 1 is taller than 512 the loop ends there, so the fit from level 2 is returned.
		if ( ! doMaxPrecision )
			{
			if ( size > 512 )
				maxIter = 3;
			if ( size > 512 && i < 2 )
				break;	// skip the remaining large level
			}

		// Attempt multiple starting points at the top of the pyramid and keep the best fit.
		if ( i == num - 1 )
			{
			// At the top level the unchanged seed and nine perturbed copies are each fitted; the
			// lowest final score wins and is then refined once more by the call after this block.
			double errOut = Double.MAX_VALUE;
			RegistrationParameters bestFit = null;

			int num1 = 10;
			for ( int jj = 0;  jj < num1;  jj++ )
				{
				RegistrationParameters newPoint = fitValue;
				if ( jj > 0 )
					newPoint = mapper.perturb( fitValue, 0.001 );
				AlignmentResult status =
						alignLevel( mapper, canvasLevels.get( i ), newLevels.get( i ), newPoint, maxIter );
				double d = status.getLastScore();
				if ( d < errOut )
					{
					errOut = d;
					bestFit = status.getResult();
					}
				}
			fitValue = bestFit;
			}

		// now iterate to find fit
		fitValue = alignLevel( mapper, canvasLevels.get( i ), newLevels.get( i ), fitValue, maxIter ).getResult();
		}

	// release the pyramid levels; the original canvas and newImage are in use outside of this routine
	for ( int i = 1;  i < canvasLevels.size();  i++ )
		{
		// Only levels 1 and up were created here; index 0 holds the caller's images, which stay in
		// use.
		Canvas.release( canvasLevels.get( i ) );
		Canvas.release( newLevels.get( i ) );
		}

	long t2 = System.currentTimeMillis();
	System.out.println( "Total time for alignment = " + ( t2 - t1 ) * 0.001 );

	return fitValue;
	}

/** Aligns the newImage to the provided canvas, using the provided seed parameters. */
AlignmentResult alignLevel( LogitParameterMapper mapper, Canvas canvas, Canvas newImage, RegistrationParameters rPattern,
						   int maxIter )
	{
	// Fits only the Y channels: both canvases are wrapped as FloatImages and AlignmentResult runs
	// at most maxIter iterations from the seed; callers read getResult and, when choosing a seed,
	// getLastScore.
	FloatImage tip = new FloatImage( canvas.yData, canvas.getWidth(), canvas.getHeight() );
	FloatImage mip = new FloatImage( newImage.yData, newImage.getWidth(), newImage.getHeight() );

	AlignmentResult status = new AlignmentResult( mapper, tip, mip, rPattern, maxIter );
	System.currentTimeMillis();
	status.align();
	System.currentTimeMillis();

	return status;
	}

/**
 * Drops the skew output index left by stackWithMethod, asks the listener to refresh, and resets
 * the shared abort flag so the next operation is not stopped at once.
 */
void abort()
	{
	getPreferences().remove( PreferenceDefaults.skewCurrentOutputImageIndexKey );
	System.out.println( "Aborting the current operation" );
	if ( listener != null )
		listener.refreshAfterEdit();
	setAborting( false );
	}

public void mergeLayers( int first, int second, boolean flag, int mode )
	{
	// Delegates the whole merge, with its arguments unchanged, to the LayerMerger.
	stackingRunner.merge( first, second, flag, mode );
	}

boolean isBrightnessCorrected()
	{
	return getPreferences().getBoolean( PreferenceDefaults.correctBrightnessKey );
	}

// Clears cached registration and/or brightness data if the corresponding settings have changed.
void clearRegistrations()
	{
	// A changed alignment setting clears both registration and brightness, since brightness is
	// fitted on the aligned frame; a changed brightness setting clears brightness only. The flags
	// come from setStackingFlags and clearStackingFlags.
	if ( getPreferences().getBoolean( PreferenceDefaults.alignmentSettingsChangedKey ) )
		{
		for ( Iterator<PreviewCache> it = sourceImages.iterator();  it.hasNext(); )
			{
			PreviewCache sri = it.next();
			sri.setRegistration( (RegistrationParameters) null );
			sri.setBrightness( (BrightnessCorrectionParameters) null );
			}
		}
	if ( getPreferences().getBoolean( PreferenceDefaults.brightnessSettingsChangedKey ) )
		{
		for ( Iterator<PreviewCache> it = sourceImages.iterator();  it.hasNext(); )
			{
			PreviewCache sri = it.next();
			sri.setBrightness( (BrightnessCorrectionParameters) null );
			}
		}
	}

public void clearStackingFlags()
	{
	getPreferences().remove( PreferenceDefaults.alignmentSettingsChangedKey );
	getPreferences().remove( PreferenceDefaults.brightnessSettingsChangedKey );
	}

void setStackingFlags( boolean b )
	{
	// true marks alignment and brightness as stale, so the next clearRegistrations discards them;
	// false records that they match the current settings.
	getPreferences().setBoolean( PreferenceDefaults.alignmentSettingsChangedKey, b );
	getPreferences().setBoolean( PreferenceDefaults.brightnessSettingsChangedKey, b );
	}

void autoAlign()
	{
	// Decides the stack direction before alignment. Returns early during live stacking, when
	// automatic ordering or scaling is off, with fewer than two sources, or when every frame that
	// will be stacked already has a registration.
	if ( liveStacking )
		return;
	// skip this if automatic ordering is not selected
	if ( ! getPreferences().getBoolean( PreferenceDefaults.orderAutomaticKey ) )
		return;

	// ..... or if scaling is not allowed
	if ( ! getPreferences().getBoolean( PreferenceDefaults.allowScaleKey ) )
		return;

	// skip if no sources, or if only 1 source.
	int sourceNum = sourceImages.size();
	if ( sourceNum < 2 )
		return;

	// With frame skipping on, e.g. factor 3 and 10 frames, only indices 0, 3, 6 and 9 are checked.
	int frameStep = 1;
	if ( defaultPreferences.getBoolean( PreferenceDefaults.frameSkipSelectedKey ) )
		frameStep = defaultPreferences.getInt( PreferenceDefaults.frameSkipFactorKey );
	boolean needAlignment = false;
	for ( int i = 0;  i < sourceNum;  i += frameStep )
		if ( sourceImages.get( i ).getRegistration() == null )
			needAlignment = true;

	// nothing to do if we already know alignment of all frames that will be stacked.
	if ( ! needAlignment )
		return;

	// save the scale limit and relax it for this part of the routine
	boolean enforcePrev = false;
	// enforcePrev records whether the key was present, so the temporary 50 percent limit can be
	// removed again instead of being left behind.
	if ( getPreferences().get( PreferenceDefaults.maxRelPctScaleKey ) != null )
		enforcePrev = true;
	float prevRelPctScale = getPreferences().getFloat( PreferenceDefaults.maxRelPctScaleKey );
	getPreferences().setFloat( PreferenceDefaults.maxRelPctScaleKey, 50f );

	// measure alignment of first and last frames of the stack, and reverse the order if needed.
	Canvas first = sourceImages.get( 0 ).getAlignmentData();
	ArrayFactory.setDimensions( first.getWidth(), first.getHeight() );
	Canvas last = sourceImages.get( sourceNum - 1 ).getAlignmentData();

	RegistrationParameters rp = new RegistrationParameters();
	// Frames of different size are not compared; rp stays the identity with scale 1.0, which never
	// reverses the order.
	if ( first.getWidth() == last.getWidth() && first.getHeight() == last.getHeight() )
		rp = findAlignment( first, last, new RegistrationParameters() );

	double scale = rp.getScale();
	boolean firstIsNarrow = getPreferences().getBoolean( PreferenceDefaults.orderNarrowFirstKey );
	// A last-frame scale of 0.97 reverses the order when narrow-first is chosen, and 1.03 reverses
	// it when it is not; exactly 1.0 leaves it alone.
	if ( ( scale < 1.0 && firstIsNarrow ) || ( scale > 1.0 && ! firstIsNarrow ) )
		reverseOrder();

	// The saved value is written back first, then the key is dropped when it was not set before
	// the call.
	getPreferences().setFloat( PreferenceDefaults.maxRelPctScaleKey, prevRelPctScale );
	if ( ! enforcePrev )
		getPreferences().remove( PreferenceDefaults.maxRelPctScaleKey );
	}

public void alignAll()
	{
	int count = sourceImages.size();
	// if no files, nothing can be done
	if ( count == 0 )
		return;

	// alignment disabled and no brightness correction: just zero the parameters and exit.
	if ( new LogitParameterMapper().isEmpty() && ! isBrightnessCorrected() )
		{
		// Alignment disabled and brightness correction off: every frame gets identity parameters
		// and the flags are cleared, so stacking treats all frames as aligned.
		for ( int i = 0;  i < count;  i++ )
			{
			PreviewCache frame = sourceImages.get( i );
			frame.setBrightness( new BrightnessCorrectionParameters() );
			frame.setRegistration( new RegistrationParameters() );
			}
		setStackingFlags( false );
		return;
		}

	// Stale parameters are cleared first so those frames count as unaligned both in autoAlign and
	// in the check below.
	clearRegistrations();
	autoAlign();

	setProgressMax( count - 1 );
	setAborting( false );

	int frameStep = 1;
	if ( defaultPreferences.getBoolean( PreferenceDefaults.frameSkipSelectedKey ) )
		frameStep = defaultPreferences.getInt( PreferenceDefaults.frameSkipFactorKey );

	boolean needWork = false;
	// Nothing is done when every frame on the step already has a registration; the change flags
	// are then left as they are.
	for ( int i = 0;  i < count;  i += frameStep )
		if ( sourceImages.get( i ).getRegistration() == null )
			needWork = true;
	if ( ! needWork )
		return;

	BrightnessCorrector bcm = new BrightnessCorrector( selfRef );

	// establish first image as reference
	if ( listener != null )
		{
		// Only with a listener is frame 0 forced to identity parameters here; without one it keeps
		// whatever registration it had, and a null one becomes the identity inside findAlignment.
		PreviewCache st = sourceImages.get( 0 );
		st.setRegistration( new RegistrationParameters() );
		st.setBrightness( new BrightnessCorrectionParameters() );
		listener.onEngineStateChanged( st );
		st.refresh();
		}

	if ( count > 1 )
		{
		PreviewCache st = sourceImages.get( 0 );
		Canvas topCanvas = st.getAlignmentData();
		int canvasWidth = topCanvas.getWidth();
		int canvasHeight = topCanvas.getHeight();
		decideOverlappedIo( canvasWidth, canvasHeight );
		ArrayFactory.setDimensions( canvasWidth, canvasHeight );

		if ( isBrightnessCorrected() )
			bcm.setReference( topCanvas );
		// rOld seeds each fit with the previous frame's result, keeping the search close for
		// neighbouring frames.
		RegistrationParameters rOld = st.getRegistration();
		BrightnessCorrectionParameters bCurrent = st.getBrightness();
		if ( bCurrent == null )
			bCurrent = new BrightnessCorrectionParameters();
		PreviewCache st2 = null;
		// Starts at frameStep because frame 0 is the reference; skipped frames keep their
		// parameters.
		for ( int i = frameStep;  i < count;  i += frameStep )
			{
			st2 = sourceImages.get( i );
			if ( listener != null )
				listener.onEngineStateChanged( st2 );
			Canvas candidate = st2.getAlignmentData();
			if ( candidate == null )
				{
				System.err.println( "Unable to read file " + st2.getSource().getName() );
				}
			else
				{
				// The next frame is loaded on a separate thread while this one is aligned; the
				// thread is not joined, so it only warms that frame's data.
				if ( isOverlappedIo() )
					{
					final int nextIndex = i + frameStep;
					if ( nextIndex <= count - 1 )
						new Thread() { @Override public void run()
							{
							PreviewCache nextFile = sourceImages.get( nextIndex );
							System.out.println( "Starting preload of " + nextFile.getSourceName() );
							sourceImages.get( nextIndex ).refresh();
							System.out.println( "Finished preload of " + nextFile.getSourceName() );
							} }.start();
					}

				if ( candidate.getWidth() == canvasWidth && candidate.getHeight() == canvasHeight )
					{
					// bCurrent holds the previous aligned frame's brightness, so corrections build
					// up along the chain before the fit.
					if ( isBrightnessCorrected() )
						bCurrent.apply( candidate );
					RegistrationParameters r = st2.getRegistration();
					// Frames that already have a registration are not fitted again, only
					// transformed.
					if ( r == null )
						{
						r = findAlignment( topCanvas, candidate, rOld );
						st2.setRegistration( r );
						markChanged();
						}
					System.out.println( "Aligning, finalFit = " + r );

					// Dropping the reference here and setting it to eff further down makes each
					// frame align against the previous transformed frame; with force-first the
					// reference stays frame 0.
					if ( ! getPreferences().getBoolean( PreferenceDefaults.forceAllAlignAgainstFirstKey ) )
						topCanvas = null;
					Canvas eff = transformImage( candidate, r );
					if ( st2.getBrightness() == null )
						{
						BrightnessCorrectionParameters bNew = new BrightnessCorrectionParameters();
						if ( isBrightnessCorrected() )
							{
							new BrightnessCorrectionParameters();
							// The fit is measured on the transformed frame against the reference
							// given to bcm.setReference, applied to eff, and combined with the
							// previous frame's correction.
							BrightnessCorrectionParameters bFit = bcm.computeCorrection( eff );
							bFit.apply( eff );
							bNew = BrightnessCorrectionParameters.combine( bCurrent, bFit );
							}
						st2.setBrightness( bNew );
						markChanged();
						bCurrent = bNew;
						}
					// align the next image against this one unless everything aligns against the first
					if ( ! getPreferences().getBoolean( PreferenceDefaults.forceAllAlignAgainstFirstKey ) )
						topCanvas = eff;
					rOld = r;	// remember the last fit for next image

					// With aligned-image caching on, the frame's source is replaced by its
					// transformed canvas.
					if ( getPreferences().getBoolean( PreferenceDefaults.alignedInputImagesCacheKey ) )
						st2.setSource( eff );
					}
				else if ( listener != null )
					{
					// A frame of another size is reported; answering yes aborts the whole run, no
					// skips the frame. Without a listener such frames are skipped silently.
					String msg = "Image " + sizeMismatchMessage( st2.getSource().getName(),
							candidate.getWidth(), candidate.getHeight(),
							canvasWidth, canvasHeight
							);
					if ( listener.askSkipImage( msg ) )
						{
						abort();
						return;
						}
					}
				// Abort is checked once per frame, so an abort requested during a long fit takes
				// effect after it.
				if ( isAborting() )
					{
					abort();
					return;
					}
				reportProgress( i );
				}
			}

		if ( listener != null )
			listener.onEngineStateChanged( st2 );
		}

	// Reached only when the loop ends normally; the early returns above leave the change flags
	// set.
	setStackingFlags( false );
	}

/**
 * Builds the prompt text, e.g. a 4000 x 3000 frame against a 6000 x 4000 reference ends "(4000 x
 * 3000) is different from (6000 x 4000).".
 */
String sizeMismatchMessage( String filename,
							int wid, int ht,
							int canvasWidth, int canvasHeight )
	{
	String txt = filename
		+ " is different size from first image, \n"
		+ "size in pixels (" + wid + " x " + ht + ") is different from "
		+ "(" + canvasWidth + " x " + canvasHeight + ").";
	return txt;
	}

/**
 * Method codes accepted by stackWithMethod; any other value makes it throw.
 */
static int METHOD_PMAX = 1;
static int METHOD_DMAP = 2;
static int METHOD_CW = 3;

// true if stacking from inside stackLive
boolean liveStacking = false;

public void finishStacking( )
	{
	// The frame loop in stackWithMethod sees isStopped after this and finishes the live run.
	this.stackingQueue.stop();
	}

public void stackLive()
	{
	// liveStacking makes autoAlign return at once and makes stackWithMethod wait for new files,
	// mark every frame as selected and always compute alignment; the finally block clears it even
	// after an exception.
	liveStacking = true;
	try {
		// Watches the directory last chosen in the watch-directory dialog, then stacks with PMax
		// until the queue is stopped.
		this.stackingQueue.startWatching(
				getPreferences().getProperty( PreferenceDefaults.watchDirectoryChooserLastDirectoryKey ) );
		this.stackWithMethod( METHOD_PMAX );
		}
	catch ( RuntimeException e )
		{
		e.printStackTrace();
		return;
		}
	finally { liveStacking = false; }
	}

public void stackAll()
	{
	// Runs two full, independent passes, so two outputs are written, one per method.
	stackPMax();
	stackDMap();
	}

public void stackPMax() { stackWithMethod( METHOD_PMAX ); }
public void stackDMap() { stackWithMethod( METHOD_DMAP ); }
public void stackCW() { stackWithMethod( METHOD_CW ); }

// source images used in the current stacking run, with their effective registrations
Vector<PreviewCache> selectedImages = null;
// base image name of a skew sequence; _000, _001, ... are appended to it
String baseImageName;

/** Stacks the selected source images with the given method (PMax, DMap or CW), once per skew output. */
public void stackWithMethod( final int stackMethod )
	{
	// For each skew output the first selected frame becomes the reference and starts the stacker,
	// then each later selected frame is read, brightness-corrected, aligned if needed, shifted by
	// its skew, defect-blended and added. DMap repeats the frame loop twice with the depth map
	// computed in between, and the finished stack goes to writeOutput.
	if ( stackMethod != METHOD_PMAX && stackMethod != METHOD_DMAP && stackMethod != METHOD_CW )
		throw new RuntimeException( "Illegal stacking method = " + stackMethod );

	PropertiesWriter pw = new PropertiesWriter( getPreferences() );
	try { pw.write( System.out, "Preferences at start of makeStackedResult(" + stackMethod + ")" ); }
	catch ( IOException ioe ) { ioe.printStackTrace(); }

	// The order matters: stale parameters are cleared, the stack is possibly reversed, and only
	// then are the change flags cleared.
	clearRegistrations();
	autoAlign();
	clearStackingFlags();

	GuiProperties props = defaultPreferences;

	// The skew limits are stored as percentages and turned into fractions here, e.g. 5 becomes
	// 0.05.
	boolean doSkew = props.getBoolean( PreferenceDefaults.skewSequenceSelectedKey );
	int skewCount = props.getInt( PreferenceDefaults.skewSequenceNumberOfOutputImagesKey );
	double startX = props.getDouble( PreferenceDefaults.skewShiftXPctLimit1Key ) / 100.0;
	double stopX = props.getDouble( PreferenceDefaults.skewShiftXPctLimit2Key ) / 100.0;
	double startY = props.getDouble( PreferenceDefaults.skewShiftYPctLimit1Key ) / 100.0;
	double stopY = props.getDouble( PreferenceDefaults.skewShiftYPctLimit2Key ) / 100.0;
	boolean conical = props.getBoolean( PreferenceDefaults.skewUseConicalPathKey );

	int sourceNum = sourceImages.size();

	int frameStep = 1;
	if ( defaultPreferences.getBoolean( PreferenceDefaults.frameSkipSelectedKey ) )
		frameStep = defaultPreferences.getInt( PreferenceDefaults.frameSkipFactorKey );

	// count1 counts the selected frames on the frame step; progress is sized from it.
	int count1 = 0;
	for ( int i = 0;  i < sourceNum;  i += frameStep )
		if ( sourceImages.get( i ).isDirty() )
			count1++;

	long extraTime = 0;
	// progress steps per selected image: 5 for PMax and CW, 10 for DMap (two passes)
	int progressMax;
	// e.g. 12 selected frames give 60 steps for PMax and 120 for DMap; with 4 skew outputs DMap
	// needs 480.
	if ( stackMethod != METHOD_PMAX && stackMethod != METHOD_CW )
		progressMax = 10 * count1;
	else
		progressMax = 5 * count1;
	if ( doSkew )
		progressMax *= skewCount;
	setProgressMax( progressMax );
	// Live stacking cannot know the frame count in advance, so the maximum starts at 5 and is
	// grown as frames arrive.
	if ( this.liveStacking )
		setProgressMax( 5 );
	int progressStep = 0;
	setAborting( false );

	// Loading the mask can set the abort flag when the user chooses to stop over a bad mask.
	loadDefectMask();

	if ( isAborting() )
		{
		return;
		}

	boolean useOldEstimates = getPreferences().getBoolean( PreferenceDefaults.cachePass1InfoKey );

	// With no sources and no live stacking nothing is stacked, but the flags are still reset
	// below.
	if ( sourceNum > 0 || this.liveStacking )
		{
		long t1 = System.currentTimeMillis();
		int numRuns = 1;
		if ( doSkew )
			numRuns = skewCount;
		for ( int runIndex = 0;  runIndex < numRuns;  runIndex++ )
			{
			boolean first = true;
			Canvas current = null;		// alignment reference
			Canvas defectReg = null;	// defect mask registered to the current frame
			Canvas prevImage = null;	// copy of the previous frame, for defect blending
			Canvas prevDefect = null;	// defect mask registered to the previous frame
			PMaxStacker ri = null;
			DepthStacker dm = null;
			// cacheIsValid becomes true when the DMap first pass was loaded from the cache, which
			// also skips saving it again.
			boolean cacheIsValid = false;
			WeightedStacker wm = null;

			RegistrationParameters regParams = null;
			RegistrationParameters prevRegParams = null;
			BrightnessCorrectionParameters bCurrent = null;
			BrightnessCorrectionParameters bNew = null;
			BrightnessCorrector bc = new BrightnessCorrector( selfRef );
			// nw and nh take the reference frame's size; later frames of another size are reported
			// rather than stacked.
			int nw = 0, nh = 0;

			// DMap makes two passes over the images; the other methods make one
			int methodStepNum = 1;
			// selectedImages collects each stacked frame with the registration actually used, skew
			// included, and is passed to writeOutput as the contributing frames.
			this.selectedImages = new Vector<PreviewCache>();
			String prefix = null;
			// The skew output index is kept in preferences only while this run is going and
			// removed after it.
			getPreferences().setInt( PreferenceDefaults.skewCurrentOutputImageIndexKey, runIndex );
			if ( stackMethod == METHOD_DMAP )
				{
				methodStepNum = 2;

				// The signature is computed once per run and names the cache files for both
				// loading and saving.
				if ( useOldEstimates )
					prefix = computeSignature();
				}

			boolean alignmentNeeded = false;
			for ( int i = 0;  i < sourceNum;  i += frameStep )
				if ( sourceImages.get( i ).getRegistration() == null )
					alignmentNeeded = true;
			// Live stacking always keeps the reference alive for aligning frames that arrive
			// later.
			if ( this.liveStacking )
				alignmentNeeded = true;

			// Set once the reference got a fresh identity or a frame was freshly fitted; from then
			// on every later frame in the pass is refitted as well, whatever registration it has
			// stored.
			boolean alignmentComplete = false;
			for ( int currentMethodStep = 1;  currentMethodStep <= methodStepNum;  currentMethodStep++ )
				{
				// The second DMap pass reuses the registrations found in the first and does not
				// keep the reference for alignment.
				if ( currentMethodStep == 2 )
					{
					alignmentNeeded = false;
					alignmentComplete = false;
					}

				if ( stackMethod == METHOD_DMAP && currentMethodStep == 2 )
					{
					// compute the depth map between the two passes
					if ( useOldEstimates && ! cacheIsValid )
						dm.saveCache( getDmapCacheDir(), prefix );
					// The listener's time-remaining display is turned off while the depth map is
					// computed and set back to its earlier state afterwards.
					boolean stopRequested = isStopRequested();
					setStackingActive( false );
					long tp = System.currentTimeMillis();
					if ( listener != null )
						listener.onDepthStackChanged( dm );
					if ( isAborting() )
						{
						abort();
						return;
						}
					// Progress shows as indeterminate while the depth map is computed.
					setRegistrationActive( true );
					dm.computeDepthMap();
					if ( isAborting() )
						{
						abort();
						return;
						}
					reportTime( extraTime + ( System.currentTimeMillis() - tp ) );
					extraTime = 0;
					dm.finishDepthMap();
					// Used-pixel marking is switched on only when used-pixel images are to be
					// saved; the second pass writes them through saveUsedPixels.
					if ( defaultPreferences.getBoolean( PreferenceDefaults.saveUsedPixelImagesKey ) )
						dm.setUsedPixelMarking( true, defaultPreferences.getFloat( PreferenceDefaults.usedPixelFractionThresholdKey ), 1.0f, 0.0f, 0.0f );
					setRegistrationActive( false );
					setStackingActive( stopRequested );
					}

				// Starting at minus one step makes the first increment land on index 0.
				int frameIndex = -frameStep;
				while ( true )
					{
					frameIndex += frameStep;

					// when live stacking, wait for more source images to arrive
					boolean ws = this.liveStacking;
					// During live stacking this waits for files past the end of the list,
					// refreshing sourceNum and progress, until the watcher stops or an abort is
					// requested.
					while ( ws && frameIndex >= sourceNum && ! aborting )
						{
						this.stackingQueue.runWatchLoop();
						if ( this.stackingQueue.isStopped() )
							ws = false;
						sourceNum = sourceImages.size();
						setProgressMax( 5 * sourceNum );
						}

					if ( isAborting() )
						{
						abort();
						return;
						}

					// when you reach the end of all source images, stop loading
					if ( frameIndex >= sourceNum )
						break;

					PreviewCache st = sourceImages.get( frameIndex );

					if ( this.liveStacking )
						st.setDirty( true );
					// Unselected frames are skipped, so the reference is the first selected frame
					// on the step, not necessarily index 0.
					if ( ! st.isDirty() )
						continue;

					double startShiftX = 0;
					double startShiftY = 0;
					// In live stacking the first output, run 0, gets no skew.
					if ( doSkew && ( ! this.liveStacking || runIndex != 0 ) )
						{
						// compute the shift at the end of the stack for this skew output
						double rangeX = stopX - startX;
						double rangeY = stopY - startY;
						double endShiftX, endShiftY;
						// Conical: the end shift moves around an ellipse centred between the
						// limits, one step of 360/skewCount degrees per run, e.g. with 4 outputs
						// at 0, 90, 180 and 270 degrees.
						if ( conical )
							{
							double centerX = ( stopX + startX ) / 2;
							double centerY = ( stopY + startY ) / 2;
							double angle = 2 * Math.PI * runIndex / skewCount;
							endShiftX = centerX + Math.cos( angle ) * ( rangeX / 2 );
							endShiftY = centerY + Math.sin( angle ) * ( rangeY / 2 );
							}
						else
							{
							double incX = 0;
							double incY = 0;
							// Linear: the end shift goes evenly from start to stop, e.g. 3 outputs
							// from -0.02 to 0.02 give -0.02, 0 and 0.02; a single output uses the
							// start value.
							if ( skewCount > 1 )
								{
								incX = rangeX / ( skewCount - 1 );
								incY = rangeY / ( skewCount - 1 );
								}
							endShiftX = startX + runIndex * incX;
							endShiftY = startY + runIndex * incY;
							}

						// Scales the shift by the frame's place about the middle of the stack.
						// With 5 frames, frames 0 to 4 get factors -0.5, -0.25, 0, 0.25 and 0.5;
						// with 4 frames, -0.5 to 0.5 as well. A single frame is not shifted.
						double factor = ( sourceNum > 1 ) ? ( (double) frameIndex - ( sourceNum - 1 ) / 2.0 ) / ( sourceNum - 1 ) : 0;
						// e.g. an end shift of 0.04 on the first of five frames, factor -0.5, adds
						// -0.02 to its x offset.
						startShiftX = factor * endShiftX;
						startShiftY = factor * endShiftY;
						}

					if ( first )
						{
						// The frame's cached data is dropped before reading, so the reference is
						// loaded again from its source.
						st.discardCache();
						current = st.getAlignmentData();
						nw = current.getWidth();
						nh = current.getHeight();

						decideOverlappedIo( nw, nh );
						ArrayFactory.setDimensions( nw, nh );

						++progressStep;
						reportProgress( progressStep );
						if ( listener != null )
							listener.onEngineStateChanged( st );

						// When the cached first pass is valid, the loop is left at once, the first
						// pass is skipped entirely and its 5 steps per frame are taken off the
						// progress maximum.
						if ( stackMethod == METHOD_DMAP && useOldEstimates && currentMethodStep == 1 )
							{
							// try to reuse the first-pass results saved by an earlier run
							dm = new DepthStacker( current );
							dm.setEstimationRadius( defaultPreferences.getInt( PreferenceDefaults.estimationRadiusKey ) );
							dm.setSmoothingRadius( defaultPreferences.getInt( PreferenceDefaults.smoothingRadiusKey ) );
							cacheIsValid = dm.loadCache( getDmapCacheDir(), prefix );
							if ( cacheIsValid )
								{
								progressMax -= 5 * count1;
								setProgressMax( progressMax );
								--progressStep;
								reportProgress( progressStep );
								break;
								}
							// An invalid cache is discarded; the stacker is built again below from
							// the transformed reference.
							dm = null;
							}

						regParams = st.getRegistration();
						BrightnessCorrectionParameters bcp = st.getBrightness();
						if ( bcp == null )
							{
							bcp = new BrightnessCorrectionParameters();
							st.setBrightness( bcp );
							}
						if ( isBrightnessCorrected() )
							bc.setReference( current );
						bCurrent = bcp;

						// Only index 0 may lack a registration here; it gets the identity and
						// marks alignment as freshly computed, so every later frame is refitted
						// against it.
						if ( regParams == null )
							{
							if ( frameIndex != 0 )
								throw new RuntimeException( "Internal programming error, no existing RegistrationParameters on first image!" );
							regParams = new RegistrationParameters();
							st.setRegistration( regParams );
							alignmentComplete = true;
							}

						// add the skew shift to the registration
						RegistrationParameters skewedRegParams = new RegistrationParameters( regParams.getXOffset() + startShiftX,
								regParams.getYOffset() + startShiftY, regParams.getScale(), regParams.getRotate() );
						Canvas eff = transformImage( current, skewedRegParams );

						selectedImages.add( st.copyWithRegistration( skewedRegParams ) );

						// The untransformed reference is released and replaced by its transformed
						// version.
						Canvas.release( current );
						current = eff;

						// A mask of another size than the frame is dropped for this run whichever
						// way the user answers; yes also requests an abort.
						if ( this.defectMask != null )
							{
							if ( this.defectMask.getWidth() != eff.getWidth() || this.defectMask.getHeight() != eff.getHeight() )
								{
								String filePath = getPreferences().getProperty( PreferenceDefaults.currentMapImageFilePathKey );
								String msg = "Defect mask image\n"
											+ sizeMismatchMessage( filePath,
													this.defectMask.getWidth(),
													this.defectMask.getHeight(),
													eff.getWidth(),
													eff.getHeight() );
								if ( listener.askSkipImage( msg ) )
									setAborting( true );
								this.defectMask = null;
								this.defectOverride = false;
								this.defectBlend = false;
								}
							if ( this.defectMask != null )
								{
								// The registered mask and a copy of the in-filled reference seed
								// the blending chain for the next frame.
								prevDefect = transformImage( this.defectMask, skewedRegParams );
								blendDefects( current, prevDefect );
								prevImage = current.copy();
								}
							}

						if ( isBrightnessCorrected() )
							bcp.apply( current );

						if ( getPreferences().getBoolean( PreferenceDefaults.alignedInputImagesCacheKey ) )
							st.setSource( current );

						// The first frame starts every stacker; in the second DMap pass dm already
						// exists, so the frame goes to addSecondPass instead.
						if ( stackMethod == METHOD_DMAP )
							{
							if ( currentMethodStep == 1 && dm == null )
								{
								dm = new DepthStacker( current );
								dm.setEstimationRadius( defaultPreferences.getInt( PreferenceDefaults.estimationRadiusKey ) );
								dm.setSmoothingRadius( defaultPreferences.getInt( PreferenceDefaults.smoothingRadiusKey ) );
								dm.addFirstPass( current );
								}
							else
								{
								dm.addSecondPass( current );
								saveUsedPixels( st, current );
								}
							if ( listener != null )
								listener.onOutputUpdate( (Canvas) dm );
							}
						if ( stackMethod == METHOD_CW )
							{
							wm = new WeightedStacker( current );
							wm.setEstimationRadius( defaultPreferences.getInt( PreferenceDefaults.estimationRadiusKey ) );
							wm.setSmoothingRadius( defaultPreferences.getInt( PreferenceDefaults.smoothingRadiusKey ) );
							wm.add( current );
							if ( listener != null )
								listener.onOutputUpdate( wm );
							}
						if ( stackMethod == METHOD_PMAX )
							{
							ri = new PMaxStacker( current );
							if ( listener != null && stackMethod == METHOD_PMAX )
								listener.onProgressUpdate( ri );
							}

						// The skew is taken out again so the alignment reference stays unshifted;
						// only the stacked pixels carry the skew.
						if ( doSkew )
							{
							// remove the skew shift again from the alignment reference
							Canvas unskewed = transformImage( current, new RegistrationParameters( -startShiftX, -startShiftY, 1.0, 0.0 ) );
							Canvas.release( current );
							current = unskewed;
							}

						prevRegParams = regParams;

						// keep the reference only while alignment still has to be computed
						if ( alignmentNeeded )
							current.retain();
						else
							{
							Canvas.release( current );
							current = null;
							}
						first = false;
						++progressStep;
						reportProgress( progressStep );
						continue;
						}

					// Frames after the reference follow the same steps, with alignment against the
					// current reference when needed.
					Canvas committed = st.getAlignmentData();

					if ( listener != null )
						listener.onEngineStateChanged( st );
					st.discardCache();
					if ( committed == null )
						{
						System.err.println( "Unable to read file " + st.getSource().getName() );
						continue;
						}
					if ( committed.getWidth() == nw && committed.getHeight() == nh )
						{
						++progressStep;
						reportProgress( progressStep );
						if ( isOverlappedIo() )
							{
							final int nextIndex = frameIndex + frameStep;
							if ( nextIndex <= sourceNum - 1 )
								new Thread() { @Override public void run()
									{
									PreviewCache nextFile = sourceImages.get( nextIndex );
									System.out.println( "Starting preload of " + nextFile.getSourceName() );
									sourceImages.get( nextIndex ).refresh();
									System.out.println( "Finished preload of " + nextFile.getSourceName() );
									} }.start();
							}

						// With in-fill for all frames, defects are filled on the unregistered
						// frame before alignment.
						if ( this.defectOverride )
							blendDefects( committed, this.defectMask );

						// A frame without stored brightness inherits the previous frame's
						// correction.
						BrightnessCorrectionParameters frameBrightness = st.getBrightness();
						if ( frameBrightness != null )
							bCurrent = frameBrightness;
						if ( isBrightnessCorrected() )
							bCurrent.apply( committed );

						regParams = st.getRegistration();
						// Fitted when missing, or always once a fresh fit has started in this
						// pass; prevRegParams seeds the search.
						if ( regParams == null || alignmentComplete )
							{
							regParams = findAlignment( current, committed, prevRegParams );
							st.setRegistration( regParams );
							alignmentComplete = true;
							markChanged();
							}

						if ( isAborting() )
							{
							abort();
							return;
							}

						++progressStep;
						reportProgress( progressStep );

						// Without force-first the reference is released now and replaced by this
						// frame after stacking; with it, the reference stays the first frame.
						if ( ! getPreferences().getBoolean( PreferenceDefaults.forceAllAlignAgainstFirstKey ) )
							{
							Canvas.release( current );
							current = null;
							}

						System.out.println( "Merging, finalFit = " + regParams );

						// add the skew shift to the registration
						RegistrationParameters skewedRegParams = new RegistrationParameters( regParams.getXOffset() + startShiftX,
								regParams.getYOffset() + startShiftY, regParams.getScale(), regParams.getRotate() );
						Canvas eff = transformImage( committed, skewedRegParams );
						selectedImages.add( st.copyWithRegistration( skewedRegParams ) );

						// The mask is registered to this frame only when blending or edge filling
						// will use it.
						if ( this.defectMask != null && ( this.defectBlend || this.fillHoles ) )
							defectReg = transformImage( this.defectMask, skewedRegParams );

						ArrayFactory.checkMemoryUsage();
						Canvas.release( committed );
						bNew = bCurrent;

						// A new brightness fit is made only when the frame has none and correction
						// is on; otherwise bNew stays the inherited bCurrent.
						if ( st.getBrightness() == null && isBrightnessCorrected() )
							{
							new BrightnessCorrectionParameters();
							BrightnessCorrectionParameters bFit = bc.computeCorrection( eff );
							bFit.apply( eff );
							bNew = BrightnessCorrectionParameters.combine( bCurrent, bFit );
							st.setBrightness( bNew );
							markChanged();
							}

						// Defects are blended from the previous frame, then this frame and its
						// mask become the previous ones for the next frame.
						if ( this.defectMask != null && ( this.defectBlend || this.fillHoles ) )
							{
							blendDefects( eff, defectReg, prevImage, prevDefect );
							prevImage = eff.copy();
							prevDefect = defectReg;
							}

						if ( getPreferences().getBoolean( PreferenceDefaults.alignedInputImagesCacheKey ) )
							st.setSource( eff );

						++progressStep;
						reportProgress( progressStep );

						// Each method gets the transformed frame; DMap's second pass also saves
						// the used-pixel image.
						if ( stackMethod == METHOD_PMAX )
							ri.addImage( eff, false );
						else if ( stackMethod == METHOD_DMAP )
							{
							if ( currentMethodStep == 1 )
								dm.addFirstPass( eff );
							else
								{
								dm.addSecondPass( eff );
								saveUsedPixels( st, eff );
								}
							}
						else if ( stackMethod == METHOD_CW )
							wm.add( eff );

						if ( isAborting() )
							{
							abort();
							return;
							}

						++progressStep;
						reportProgress( progressStep );

						System.out.println( "Done with frame #" + frameIndex );

						if ( listener != null )
							{
							if ( stackMethod == METHOD_PMAX )
								listener.onProgressUpdate( ri );
							else if ( stackMethod == METHOD_DMAP )
								listener.onOutputUpdate( (Canvas) dm );
							else if ( stackMethod == METHOD_CW )
								listener.onOutputUpdate( wm );
							}

						++progressStep;
						reportProgress( progressStep );

						if ( doSkew )
							{
							// remove the skew shift again before using this frame as alignment reference
							Canvas unskewed = transformImage( eff, new RegistrationParameters( -startShiftX, -startShiftY, 1.0, 0.0 ) );
							Canvas.release( eff );
							eff = unskewed;
							}

						// align the next frame against this one unless everything aligns against the first
						if ( ! getPreferences().getBoolean( PreferenceDefaults.forceAllAlignAgainstFirstKey ) )
							current = eff;
						// Same keep-or-release rule as for the reference frame.
						if ( alignmentNeeded )
							current.retain();
						else
							{
							Canvas.release( current );
							current = null;
							}
						}
					else if ( listener != null )
						{
						// A mismatched frame is skipped, or the whole run aborted when the user
						// says so; without a listener it is skipped without a prompt.
						String msg = "Image "
									+ sizeMismatchMessage( st.getSource().getName(),
											committed.getWidth(),
											committed.getHeight(),
											nw, nh );
						if ( listener.askSkipImage( msg ) )
							{
							abort();
							return;
							}
						continue;
						}
					// Registration and brightness carry over to the next frame; frames skipped
					// above leave both unchanged.
					prevRegParams = regParams;
					bCurrent = bNew;
					}
				}

			Canvas.release( current );

			// -1 tells writeOutput not to append a skew index to the name.
			int optionId = -1;
			if ( doSkew )
				optionId = runIndex;
			if ( stackMethod == METHOD_PMAX )
				{
				// No selected frame means no stacker was ever built, so the run is aborted.
				if ( ri == null )
					{
					abort();
					return;
					}
				long tx1 = System.currentTimeMillis();
				Canvas raw = ri.toCanvas();
				ri.resetLevels();
				long tx2 = System.currentTimeMillis();
				System.out.println( "Time to restore pyramid = " + ( tx2 - tx1 ) * 0.001 );

				// The UDR image is the raw pyramid result, written when asked for or when it is
				// the only output; the normal PMax output first goes through NearestKernel.
				if ( getPreferences().getBoolean( PreferenceDefaults.retainUdrImageKey ) || getPreferences().getBoolean( PreferenceDefaults.retainOnlyUdrImageKey ) )
					{
					writeOutput( raw, "PMax UDR", optionId, selectedImages, getPreferences() );
					System.out.println( "Output image logged in." );
					}

				++progressStep;
				reportProgress( progressStep );

				// With retain-only-UDR the NearestKernel pass and the normal PMax output are
				// skipped.
				if ( ! getPreferences().getBoolean( PreferenceDefaults.retainOnlyUdrImageKey ) )
					{
					NearestKernel limiter = new NearestKernel( raw );
					Canvas fixed = limiter.blend();

					writeOutput( fixed, "PMax", optionId, selectedImages, getPreferences() );
					}
				}
			else if ( stackMethod == METHOD_DMAP )
				{
				writeOutput( dm.getResult(), "DMap", optionId, selectedImages, getPreferences() );
				if ( getPreferences().getBoolean( PreferenceDefaults.saveDepthMapImageKey ) )
					{
					// file name is based on the last output image
					String justName = outputImages.lastElement().getDescription();

					float[] lummap = dm.getDepthValues();
					float[] yChannel = new float[ nw * nh ];
					// Depth values are divided by sourceNum - 1, e.g. with 11 frames a value of 5
					// becomes 0.5; U and V stay zero.
					for ( int i = 0;  i < nw * nh;  i++ )
						yChannel[ i ] = lummap[ i ] / ( sourceNum - 1 );
					float[] uChannel = new float[ nw * nh ];
					float[] vChannel = new float[ nw * nh ];
					Arrays.fill( uChannel, 0 );
					Arrays.fill( vChannel, 0 );
					Canvas depthOut = new Canvas( yChannel, uChannel, vChannel, nw, nh );
					depthOut.setColorSpace( ColorSpace.getInstance( ColorSpace.CS_sRGB ) );
					BufferedImage biDepth = depthOut.toBufferedImage( 1, 0, false );

					try {
						String dirName = getPreferences().getProperty( PreferenceDefaults.saveDepthMapImageDirectoryKey );
						// A "{project}" token in the directory preference is replaced by the
						// project directory path.
						dirName = dirName.replace( "{project}", getProjectDir().getPath() );
						File depthDir = new File( dirName );
						depthDir.mkdirs();
						File depthFile = new File( depthDir, justName + "_depthmap.tif" );
						ImageIO.write( biDepth, "tif", depthFile );
						System.out.println( "Saved depth map image to file: " + depthFile.getPath() );
						}
					catch ( IOException exc ) { exc.printStackTrace(); }
					}
				}
			else if ( stackMethod == METHOD_CW )
				{
				Canvas wout = wm.getResult();
				writeOutput( wout, "CW", optionId, selectedImages, getPreferences() );
				}

			long t2 = System.currentTimeMillis();
			System.out.println( "Time for makeStackedResult(method=" + stackMethod + ") = " + ( t2 - t1 ) * 0.001 );
			// also as minutes:seconds
			float sec = ( t2 - t1 ) * 0.001f;
			int min = (int) ( sec / 60 );
			System.out.println( "as min:sec, " + min + ":" + ( sec - 60 * min ) );
			// Removed at the end of each run and once more below, so the key is gone even when no
			// run took place.
			getPreferences().remove( PreferenceDefaults.skewCurrentOutputImageIndexKey );
			}
		}

	getPreferences().remove( PreferenceDefaults.skewCurrentOutputImageIndexKey );
	setStackingFlags( false );
	}

/** Computes a signature of the settings and source files that influence the depth-map computation.
 *  The components are also written to the depth map cache directory.
 */
String computeSignature()
	{
	// The same selected files with unchanged modification times and the same relevant settings
	// give the same MD5 signature, so a cached first DMap pass can be reused; any change gives a
	// new one.
	StringBuffer signComponents = new StringBuffer();
	GuiProperties p = getPreferences();

	Enumeration propertyNames = p.propertyNames();
	Vector<String> propertyList = new Vector<String>();
	String prefixesToSave[] = new String[] { "AlignmentControl.",
				"ColorManagement.",
				"DefectMap.",
				"DepthMapControl.EstimationRadius",
				"DepthMapControl.SmoothingRadius",
				"FileIO.",
				"Interpolator.",
				"Precrop.",
				"Prerotation.",
				"Presize.",
				"StackingControl.",
				"SkewSequence.",
				};
	for ( Enumeration e = propertyNames;  e.hasMoreElements(); )
		{
		String key = (String) e.nextElement();
		for ( String pstp : prefixesToSave )
			if ( key.startsWith( pstp ) )
				propertyList.add( key );
		}

	// sort list of preferences that matter, then add those to the signature components buffer
	Collections.sort( propertyList );
	for ( Iterator<String> it = propertyList.iterator();  it.hasNext(); )
		{
		String key = it.next();
		String value = p.getProperty( key );
		signComponents.append( key + "=" + value + "\n" );
		}

	// add name and modification time of every selected input file
	for ( int i = 0; i < sourceImages.size(); i++ )
		{
		PreviewCache sri = sourceImages.get( i );
		// Only selected frames count; the index is part of each line, so reordering frames changes
		// the signature.
		if ( sri.isDirty() )
			{
			String filename = sri.getSource().getName();
			long modTime = new File( sri.getSource().getPath() ).lastModified();
			signComponents.append( "ImageIndex" + i + "=" + filename + ", modtime=" + modTime + "\n" );
			}
		}

	String contents = signComponents.toString();
	String signature = TextUtils.md5Hex( contents );

	System.out.println( "----------------- Signature Components -----------------" );
	System.out.println( contents );
	System.out.println( "Signature=" + signature );
	System.out.println( "-------------------------------------" );
	// A failure to write the components file is only logged; the signature is still returned.
	try {
		File dir = getDmapCacheDir();
		dir.mkdir();
		PrintWriter pw = new PrintWriter( new File( dir, signature + "_components.txt" ) );
		pw.println( contents );
		pw.close();
		}
	catch ( FileNotFoundException fnfe ) { fnfe.printStackTrace(); }

	return signature;
	}

/** Fills in the areas of target marked as defective in defect, one thread per channel. */
void blendDefects( final Canvas target, final Canvas defect )
	{
	// The Y, U and V channels are each solved on their own thread with the mask's Y channel and
	// threshold 0.999; all three are joined before returning, so target is complete when the
	// method ends.
	System.out.println( "Fixing image by in-filling" );
	Thread t1 = new Thread( new Runnable() { @Override public void run()
			{
			final DepthRefiner dr = new DepthRefiner( target.getY(), defect.getY(), 0.999f, target.getWidth(), target.getHeight() );
			dr.solve();
			dr.copyResultTo( target.getY() );
			System.out.println( "done with Y channel" );
			} } );
	Thread t2 = new Thread( new Runnable() { @Override public void run()
			{
			final DepthRefiner dr = new DepthRefiner( target.getU(), defect.getY(), 0.999f, target.getWidth(), target.getHeight() );
			dr.solve();
			dr.copyResultTo( target.getU() );
			System.out.println( "done with U channel" );
			} } );
	Thread t3 = new Thread( new Runnable() { @Override public void run()
			{
			final DepthRefiner dr = new DepthRefiner( target.getV(), defect.getY(), 0.999f, target.getWidth(), target.getHeight() );
			dr.solve();
			dr.copyResultTo( target.getV() );
			System.out.println( "done with V channel" );
			} } );
	t1.start();
	t2.start();
	t3.start();
	// If the wait is interrupted it is only logged, and channels may still be in progress.
	try { t1.join();  t2.join();  t3.join(); }
	catch ( InterruptedException ie ) { ie.printStackTrace(); }
	}

/** load the defect mask image, and set up edge-streak avoidance if selected */
void loadDefectMask()
	{
	// The three fields are reset each run so a mask from an earlier run is not reused once the
	// preference is turned off.
	defectMask = null;
	defectOverride = false;
	defectBlend = false;

	// try to load image whose name is currently specified in preferences
	if ( getPreferences().getBoolean( PreferenceDefaults.useDefectMaskKey ) )
		{
		String sourceName = getPreferences().getProperty( PreferenceDefaults.currentMapImageFilePathKey );
		// A blank path means no mask file; edge filling below can still build one.
		if ( sourceName != null && ! "".equals( sourceName.trim() ) )
			{
			if ( ! MainFrame.getAppContext().isFeatureEnabled( SettingKeys.defectMapping ) )
				System.out.println( "Warning: defect mapping ignored due to LicenseManager.featureIsAllowed()" );
			else
				{
				try {
					OpenedImageFile mi = OpenedImageFile.open( selfRef, sourceName );
					// proceed only if file parsed as a valid image
					if ( mi.isOpened() )
						{
						defectMask = mi.getFloatImage();
						defectOverride = getPreferences().getBoolean( PreferenceDefaults.infillAllFramesKey );
						defectBlend = getPreferences().getBoolean( PreferenceDefaults.propagateGoodPixelsKey );
						}
					}
				catch ( Exception e )
					{
					e.printStackTrace( System.out );
					if ( listener.askSkipImage( "Problem with defect mask: \n" + sourceName + "   cannot open file." ) )
						setAborting( true );
					}
				}
			}
		}

	// Edge-streak avoidance needs the mask preference as well; without a mask file, a mask of the
	// first frame's size marking every pixel good is built.
	fillHoles = getPreferences().getBoolean( PreferenceDefaults.useDefectMaskKey ) && getPreferences().getBoolean( PreferenceDefaults.avoidEdgeStreaksKey );
	if ( fillHoles )
		{
		if ( defectMask == null )
			{
			// create a mask that marks no defects
			PreviewCache first = sourceImages.get( 0 );
			Canvas canvas = first.getAlignmentData();
			int nw = canvas.getWidth();
			int nh = canvas.getHeight();
			defectMask = new Canvas( nw, nh );
			float yChannel[] = defectMask.getY();
			float uChannel[] = defectMask.getU();
			float vChannel[] = defectMask.getV();
			for ( int i = 0;  i < ( nw * nh );  i++ )
				{
				yChannel[ i ] = 1;
				uChannel[ i ] = 0;
				vChannel[ i ] = 0;
				}
			}
		// mark the image border as defective
		int w = defectMask.getWidth();
		int h = defectMask.getHeight();
		float yChan[] = defectMask.getY();
		// Marks the top and bottom rows, e.g. with h = 5 y takes 0 and 4; the loop below does the
		// same for the left and right columns. These border pixels get 0 and are in-filled later.
		for ( int y = 0;  y < h;  y += ( h - 1 ) )
			for ( int x = 0;  x < w;  x++ )
				yChan[ y * w + x ] = 0;
		for ( int x = 0;  x < w;  x += ( w - 1 ) )
			for ( int y = 0;  y < h;  y++ )
				yChan[ y * w + x ] = 0;
		}
	}

/** Called for each frame after the first, before it is added to the stack.
 *
 * target is the registered frame, templat the defect mask registered to it,
 * castRef a copy of the previous frame and maskFile the defect mask registered to the previous frame.
 * With defect blending, defective pixels of target are replaced by the previous frame's pixels;
 * with edge-streak avoidance, the remaining defective areas are filled in.
 */
void blendDefects( Canvas target, Canvas templat, Canvas castRef, Canvas maskFile )
	{
	if ( defectBlend )
		{
		float tc1[] = target.getY();
		float tc2[] = target.getU();
		float tc3[] = target.getV();
		float rc1[] = castRef.getY();
		float rc2[] = castRef.getU();
		float rc3[] = castRef.getV();
		float cconf[] = templat.getY();
		float dconf[] = maskFile.getY();
		// 0.999 is the same threshold DepthRefiner receives in the two-argument blendDefects.
		float dv = 0.999f;
		int nPixels = target.getHeight() * target.getWidth();
		for ( int j = 0;  j < nPixels;  j++ )
			{
			// A pixel defective in this frame takes the previous frame's value when that pixel was
			// good there, or always when override is off; the mask entry then takes the previous
			// mask's value, so e.g. cconf 0 with dconf 1 is copied, becomes 1 and is not filled
			// again.
			if ( cconf[ j ] < dv )
				if ( dconf[ j ] >= dv || ! defectOverride )
					{
					tc1[ j ] = rc1[ j ];
					tc2[ j ] = rc2[ j ];
					tc3[ j ] = rc3[ j ];
					cconf[ j ] = dconf[ j ];
					}
			}
		}

	// Whatever is still marked defective, the border included, is filled by the channel solver.
	if ( fillHoles )
		{
		blendDefects( target, templat );
		}
	}

/** returns the given file name with its extension replaced by the selected output file type */
String replaceExtension( String origName )
	{
	// e.g. with type "jpg", "IMG.tif" becomes "IMG.jpg", "a.b.tif" becomes "a.b.jpg", and a name
	// with no dot gets ".jpg" appended.
	String fileType = getPreferences().getProperty( PreferenceDefaults.saveImageFileTypeKey );

	int pos = origName.lastIndexOf( "." );
	String newFileNameValue = null;

	if ( pos < 0 )
		newFileNameValue = origName + "." + fileType;
	else
		newFileNameValue = origName.substring( 0, pos ) + "." + fileType;

	return newFileNameValue;
	}

void saveUsedPixels( PreviewCache st, Canvas eff )
	{
	// Writes the transformed frame into UsedPixelImages under the source name with the output file
	// type, only when that preference is on.
	if ( ! defaultPreferences.getBoolean( PreferenceDefaults.saveUsedPixelImagesKey ) )
		return;

	String filename = st.getSource().getName();
	String newFileNameValue = replaceExtension( filename );

	File dir = new File( getProjectDir(), "UsedPixelImages" );
	dir.mkdirs();
	File out = new File( dir, newFileNameValue );

	saveImage( eff, out );
	}

private String expandFileNamePattern( String filenameField )
	{
	// Expands {mininp}, {maxinp} and their ":N", ":-N" and ":+N" forms, plus {numinp}. The common
	// prefix and suffix are taken over all sources, the min and max names over the selected ones,
	// or all when none are selected.
	if ( filenameField.indexOf( "inp" ) < 0 )
		return filenameField;

	// find the number of selected images, and the prefix and suffix common to all source names
	int numDirty = 0;
	String commonPrefix = null, commonSuffix = null;
	for ( PreviewCache st : sourceImages )
		{
		if ( st.isDirty() )
			++numDirty;
		String name = st.getSource().getName();
		name = name.substring( 0, name.lastIndexOf( "." ) );
		if ( commonPrefix == null )
			commonPrefix = name;
		// The prefix is shortened one character at a time until this name starts with it; the
		// suffix below is shortened from its front the same way.
		while ( ! name.startsWith( commonPrefix ) )
			commonPrefix = commonPrefix.substring( 0, commonPrefix.length() - 1 );
		if ( commonSuffix == null )
			commonSuffix = name;
		while ( ! name.endsWith( commonSuffix ) )
			commonSuffix = commonSuffix.substring( 1 );
		}

	String minInp = null;
	String maxInp = null;

	for ( PreviewCache st : sourceImages )
		{
		// use only selected files, unless none are selected
		if ( st.isDirty() || numDirty == 0 )
			{
			String name = st.getSource().getName();
			name = name.substring( 0, name.lastIndexOf( "." ) );

			// e.g. names IMG_0101 and IMG_0150 have prefix "IMG_01" and an empty suffix, so minInp
			// is "IMG_0101" and maxInp "IMG_0150".
			String strippedInp = name.substring( 0, name.length() - commonSuffix.length() );
			if ( minInp == null || strippedInp.compareTo( minInp ) < 0 )
				minInp = strippedInp;
			if ( maxInp == null || strippedInp.compareTo( maxInp ) > 0 )
				maxInp = strippedInp;
			}
		}
	if ( numDirty == 0 )
		numDirty = sourceImages.size();

	String product = filenameField;
	String token = "\\{m..inp.*?\\}";
	Pattern pattern = Pattern.compile( token );

	boolean stop = false;
	boolean fromEnd = true;
	int amount = 1;
	while ( ! stop )
		{
		Matcher match = pattern.matcher( product );
		if ( ! match.find() )
			stop = true;
		else
			{
			String code = product.substring( match.start(), match.end() );
			// A colon after "{mininp" or "{maxinp" introduces a count: "-" or no sign counts from
			// the start, "+" from the end; unparsable digits fall back to one from the end.
			// fromEnd and amount keep their values for later tokens in the same template.
			if ( code.charAt( 7 ) == ':' )
				{
				int startPos = 8;
				fromEnd = false;
				if ( code.charAt( 8 ) == '-' )
					{
					startPos = 9;
					fromEnd = false;
					}
				else if ( code.charAt( 8 ) == '+' )
					{
					startPos = 9;
					fromEnd = true;
					}
				String digits = code.substring( startPos, code.length() - 1 );
				try { amount = Integer.parseInt( digits ); }
				catch ( NumberFormatException e )
					{
					System.out.println( "determineMininpMaxinp: NumberFormatException parsing digits from [" + code + "]" );
					fromEnd = true;
					amount = 1;
					}
				}
			String nameSuffix = minInp;
			if ( code.substring( 1, 4 ).equals( "max" ) )
				nameSuffix = maxInp;
			if ( nameSuffix == null )
				nameSuffix = "";
			if ( commonPrefix == null )
				commonPrefix = "";
			int len = commonPrefix.length();
			int start;
			// With prefix "IMG_01": {mininp} keeps the part after the prefix, "01"; {maxinp:-2}
			// drops two characters from the start, "G_0150"; {maxinp:+3} keeps the last three,
			// "150".
			if ( fromEnd )
				start = Math.max( 0, Math.min( len, nameSuffix.length() - amount ) );
			else
				start = Math.min( amount, len );
			product = product.replaceFirst( token, nameSuffix.substring( start ) );
			}
		}

	// {numinp} becomes the selected count, or the total when none are selected.
	product = product.replace( "{numinp}", "" + numDirty );

	return product;
	}

/**
 * Saves a stacked image as a new output image of the project.  The output name is built from
 * the name template preference, with its tags replaced.
 */
public void writeOutput( Canvas clipboardCanvas,
						String type,	/* Identifies PMax etc. */
						int subimageIndex,
						Vector<PreviewCache> tsvItems,
						GuiProperties props )
	{
	// The template tags are replaced in a fixed order, skew runs get an index suffix, characters
	// not allowed in file names are removed, and a numeric suffix keeps the description unique.
	// The canvas is then stored as a project image file and recorded as a selected, that is
	// unsaved, output.
	markChanged();

	String filenameField = getPreferences().getProperty( PreferenceDefaults.outputImageNamingTemplateKey ).trim();

	++outputSequence;
	filenameField = filenameField.replace( "{outseq}", Integer.toString( outputSequence) );
	// {outseq:N} pads the sequence number to N digits
	if ( filenameField.indexOf( "{outseq:" ) >= 0 )
		{
		// Widths 0 to 39 are tried; a tag with any other width is not replaced, and its braces and
		// colon are stripped later, e.g. "{outseq:50}" ends up as "outseq50".
		for ( int pt = 0;  pt < 40;  pt++ )
			{
			String ptag = "{outseq:" + pt + "}";
			filenameField = filenameField.replace( ptag, TextUtils.padLeft( outputSequence, pt ) );
			}
		}

	filenameField = expandFileNamePattern( filenameField );

	File sourceFile;
	// The output folder is the first source's parent directory unless the original-sources
	// preference names another; it is used only for {sourcefolder}.
	if ( sourceImages.isEmpty() )
		sourceFile = new File( "NoSources" );
	else
		sourceFile = new File( sourceImages.get( 0 ).getSource().getPath() );
	File outputFolder = sourceFile.getParentFile();

	if ( getPreferences().containsKey( PreferenceDefaults.originalSourceFilesFolderKey ) )
		outputFolder = new File( getPreferences().getProperty( PreferenceDefaults.originalSourceFilesFolderKey ) );

	if ( outputFolder != null )
		filenameField = filenameField.replace( "{sourcefolder}", outputFolder.getName() );

	// {fntodot}: name of the first selected source, up to the first dot
	if ( filenameField.contains( "{fntodot}" ) )
		{
		String dotval = "";
		// Only selected frames count; with none selected the tag becomes empty.
		for ( int i = 0;  i < sourceImages.size();  i++ )
			{
			if ( ! sourceImages.get( i ).isDirty() )
				continue;
			dotval = sourceImages.get( i ).getSource().getName();
			if ( dotval.contains( "." ) )
				dotval = dotval.substring( 0, dotval.indexOf( "." ) );
			break;
			}
		filenameField = filenameField.replace( "{fntodot}", dotval );
		}

	int startIndex;
	// Each {datetime} tag becomes the current time: bare it uses "yyyy-MM-dd-HH.mm.ss", while
	// "{datetime:HHmm}" uses the pattern after its one separator character. A tag with no closing
	// brace gets one appended.
	while ( ( startIndex = filenameField.indexOf( "{datetime" ) ) >= 0 )
		{
		int endIndex = filenameField.indexOf( "}", startIndex + "{datetime".length() );
		if ( endIndex < 0 )
			{
			filenameField = filenameField.concat( "}" );
			endIndex = filenameField.length() - 1;
			}

		String replace = "yyyy-MM-dd-HH.mm.ss";
		if ( endIndex > startIndex + "{datetime".length() )
			replace = filenameField.substring( startIndex + "{datetime".length() + 1, endIndex );
		GregorianCalendar gcr = new GregorianCalendar();

		DateFormat df = new SimpleDateFormat( replace );
		df.setCalendar( gcr );
		String dateStampString = df.format( new Date() );
		filenameField = filenameField.substring( 0, startIndex ) + dateStampString + filenameField.substring( endIndex + 1 );
		}

	filenameField = filenameField.replace( "{method}", type );

	filenameField = filenameField.replace( "{estrad}", getPreferences().getProperty( PreferenceDefaults.estimationRadiusKey ) );
	filenameField = filenameField.replace( "{smoothrad}", getPreferences().getProperty( PreferenceDefaults.smoothingRadiusKey ) );
	filenameField = filenameField.replace( "{rkernel}",
		getPreferences().getProperty( PreferenceDefaults.renderingSelectionKey ).replace("Interpolator.", "" ) );
	filenameField = filenameField.replace( "{CTPCT}", getPreferences().getProperty( PreferenceDefaults.contrastThresholdPercentileKey ) );
	filenameField = filenameField.replace( "{CTLEV}", getPreferences().getProperty( PreferenceDefaults.contrastThresholdLevelKey ) );
	// the DMap labels are only filled in for DMap outputs
	if ( "DMap".equals( type ) )
		{
		filenameField = filenameField.replace( "{ERlab}", ",ER=" + getPreferences().getProperty( PreferenceDefaults.estimationRadiusKey ) );
		filenameField = filenameField.replace( "{SRlab}", ",SR=" + getPreferences().getProperty( PreferenceDefaults.smoothingRadiusKey ) );
		filenameField = filenameField.replace( "{CTPCTlab}", ",CTPCT=" + getPreferences().getProperty( PreferenceDefaults.contrastThresholdPercentileKey ) );
		filenameField = filenameField.replace( "{CTLEVlab}", ",CTLEV=" + getPreferences().getProperty( PreferenceDefaults.contrastThresholdLevelKey ) );
		}
	else
		{
		filenameField = filenameField.replace( "{ERlab}", "" );
		filenameField = filenameField.replace( "{SRlab}", "" );
		filenameField = filenameField.replace( "{CTPCTlab}", "" );
		filenameField = filenameField.replace( "{CTLEVlab}", "" );
		}

	filenameField = filenameField.replace( "{XS}", getPreferences().getProperty( PreferenceDefaults.allowShiftXKey ) );
	filenameField = filenameField.replace( "{XSPCT}", getPreferences().getProperty( PreferenceDefaults.maxRelPctShiftXKey ) );
	if ( getPreferences().getBoolean( PreferenceDefaults.allowShiftXKey ) )
		filenameField = filenameField.replace( "{XSPCTlab}", ",XSPCT=" + getPreferences().getProperty( PreferenceDefaults.maxRelPctShiftXKey ) );
	else
		filenameField = filenameField.replace( "{XSPCTlab}", "" );

	filenameField = filenameField.replace( "{YS}", getPreferences().getProperty( PreferenceDefaults.allowShiftYKey ) );
	filenameField = filenameField.replace( "{YSPCT}", getPreferences().getProperty( PreferenceDefaults.maxRelPctShiftYKey ) );
	if ( getPreferences().getBoolean( PreferenceDefaults.allowShiftYKey ) )
		filenameField = filenameField.replace( "{YSPCTlab}", ",YSPCT=" + getPreferences().getProperty( PreferenceDefaults.maxRelPctShiftYKey ) );
	else
		filenameField = filenameField.replace( "{YSPCTlab}", "" );

	filenameField = filenameField.replace( "{RO}", getPreferences().getProperty( PreferenceDefaults.allowRotationKey ) );
	filenameField = filenameField.replace( "{RODEG}", getPreferences().getProperty( PreferenceDefaults.maxRelDegRotationKey ) );
	if ( getPreferences().getBoolean( PreferenceDefaults.allowRotationKey ) )
		filenameField = filenameField.replace( "{RODEGlab}", ",RODEG=" + getPreferences().getProperty( PreferenceDefaults.maxRelDegRotationKey ) );
	else
		filenameField = filenameField.replace( "{RODEGlab}", "" );

	filenameField = filenameField.replace( "{CB}", getPreferences().getProperty( PreferenceDefaults.correctBrightnessKey ) );
	if ( getPreferences().getBoolean( PreferenceDefaults.correctBrightnessKey ) )
		filenameField = filenameField.replace( "{CBlab}", ",CB=true" );
	else
		filenameField = filenameField.replace( "{CBlab}", "" );

	filenameField = filenameField.replace( "{SC}", getPreferences().getProperty( PreferenceDefaults.allowScaleKey ) );
	if ( getPreferences().getBoolean( PreferenceDefaults.allowScaleKey ) )
		filenameField = filenameField.replace( "{SClab}", ",SC=true" );
	else
		filenameField = filenameField.replace( "{SClab}", "" );

	int fsfMax = 1;
	// {FSF} is 1 when frame skipping is off.
	if ( getPreferences().getBoolean( PreferenceDefaults.frameSkipSelectedKey ) )
		fsfMax = getPreferences().getInt( PreferenceDefaults.frameSkipFactorKey );
	filenameField = filenameField.replace( "{FSF}", "" + fsfMax );
	if ( getPreferences().getBoolean( PreferenceDefaults.frameSkipSelectedKey ) )
		filenameField = filenameField.replace( "{FSFlab}", ",FSF=" + getPreferences().getProperty( PreferenceDefaults.frameSkipFactorKey ) );
	else
		filenameField = filenameField.replace( "{FSFlab}", "" );

	// the kernel name without its "Interpolator." prefix
	filenameField = filenameField.replace( "{INTERP}", getPreferences().getProperty( PreferenceDefaults.renderingSelectionKey ).substring( 13 ) );

	if ( subimageIndex >= 0 )
		{
		// Run 0 sets the base name and later skew runs reuse it, so all outputs of one sequence
		// share it even when their own expanded templates, e.g. with a time stamp, would differ.
		if ( subimageIndex == 0 )
			baseImageName = filenameField;
		filenameField = baseImageName + "_" + TextUtils.padLeft( subimageIndex, 3 );
		}

	// remove characters that are not allowed in file names
	String badChars = "\\/?%*:|\"\'<>{}";
	// Braces are in the list, so an unknown tag such as "{foo}" remains as "foo".
	for ( int i = 0;  i < badChars.length();  i++ )
		filenameField = filenameField.replace( badChars.substring( i, i + 1 ), "" );

	// if an output of that name exists, append -1, -2, ...
	String uniqueSuffix = "";
	// The loop ends by setting i to -1, which the increment turns into 0; e.g. with "Stack" and
	// "Stack-1" taken it tries "", "-1" and "-2" and settles on "Stack-2".
	for ( int i = 1;  i > 0;  i++ )
		{
		boolean bb = true;
		for ( StackResult outputFrame : outputImages )
			if ( outputFrame.getDescription().equals( filenameField + uniqueSuffix ) )
				bb = false;
		if ( bb )
			i = -1;
		else
			uniqueSuffix = "-" + i;
		}
	filenameField += uniqueSuffix;

	final String newFileNameValue = filenameField;
	File out = new File( getGeneratedDir(), newFileNameValue + IMAGE_EXTENSION );

	OpenedImageFile dest = OpenedImageFile.openFromFloatImage( this, out.getAbsolutePath(), clipboardCanvas );
	StackResult stackedImage = new StackResult( dest );
	stackedImage.setDescription( newFileNameValue );

	if ( props != null )
		{
		// The settings are cloned before the creation method is added, so later preference changes
		// do not alter what is recorded for this output.
		props = props.clone();
		props.put( PreferenceDefaults.outputImageCreationMethodKey, type );
		}
	stackedImage.setSettings( props );

	// set the list of source frames
	stackedImage.setContributingFrames( tsvItems );

	System.out.println( "imageName = " + newFileNameValue );

	// Selected marks the output as new and unsaved: writeProjectFile clears the mark, and
	// discardUnsaved deletes files still carrying it.
	stackedImage.setSelected( true );
	outputImages.add( stackedImage );
	// May autosave, which writes the project file and clears the selected mark again.
	updateChangedState();

	if ( listener != null )
		{
		listener.refreshFileLists();
		listener.selectLastStackItem();
		}
	}

public File getGeneratedDir()
	{
	// Created lazily under the project directory; attachDirectory and relocateFiles null the field
	// so it is rebuilt after a move.
	if ( generatedDir == null )
		{
		generatedDir = new File( projectDir, "generatedimages" );
		generatedDir.mkdir();
		}
	return generatedDir;
	}

public File getPreviewDir()
	{
	if ( previewDir == null )
		{
		previewDir = new File( projectDir, "previewimages" );
		previewDir.mkdir();
		}
	return previewDir;
	}

public void clearPreviews()
	{
	// Only a previews directory already used by this instance is deleted; each source's cache is
	// cleared in any case.
	if ( previewDir != null )
		{
		deleteRecursively( previewDir );
		System.out.println( "previewimages directory deleted" );
		}
	for ( PreviewCache sri : sourceImages )
		sri.clearCache();
	}

/* Returns the cached source directory, creating it only if asked to do so; may return null. */
public File getCachedSourceDir( boolean create )
	{
	if ( cachedSourceDir == null && create )
		{
		cachedSourceDir = new File( projectDir, "cachedsourceimages" );
		cachedSourceDir.mkdir();
		}
	return cachedSourceDir;
	}

static double LOCALE_CHECK_VALUE = 1.99609375;

// Save adjustment parameters for later reloading.  Return value is number of bytes in file, or -1 if write failed.
public long saveAdjustmentParameters( File parmFile )
  {
  // Writes one tab-separated line per source in list order after a locale line and a header, and
  // returns the file length or -1. Numbers use the default locale, which loadAdjustmentParameters
  // checks before reading.
  long size = -1;
  PrintStream s = null;
  NumberFormat nf = NumberFormat.getNumberInstance( Locale.getDefault() );
  // Up to 14 fraction digits keep the values close to the stored doubles when read back.
  nf.setMaximumFractionDigits( 14 );
  try
    {
    s = new PrintStream( parmFile );
    String tab = "\t";
    // the first line records how the locale formats a known value
    final double check = LOCALE_CHECK_VALUE;
    s.println( "Locale format indicator:" + tab + nf.format( check ) );
    s.println( "XOffset" + tab + "YOffset" + tab + "Scale" + tab + "Rotate" + tab + "LimitFlags"
    		+ tab + "GammaAdjustment" + tab + "LuminosityScale"
    		+ tab + "Filename" );
    for ( int i = 0;  i < sourceImages.size();  i++ )
      {
      PreviewCache sri = sourceImages.get( i );
      RegistrationParameters rp = sri.getRegistration();
      // A missing registration leaves five empty fields, which the loader detects by the empty
      // first field.
      if ( rp == null )
        s.print( tab + tab + tab + tab + tab );
      else
        {
        s.print( nf.format( rp.getXOffset() ) + tab );
        s.print( nf.format( rp.getYOffset() ) + tab );
        s.print( nf.format( rp.getScale() ) + tab );
        s.print( nf.format( rp.getRotate() ) + tab );
        s.print( nf.format( rp.getLimitFlags() ) + tab );
        }
      BrightnessCorrectionParameters bp = sri.getBrightness();
      if ( bp == null )
        s.print( tab + tab );
      else
        {
        s.print( nf.format( bp.getGamma() ) + tab );
        s.print( nf.format( bp.getScale() ) + tab );
        }
      // The file name is for readers only; the loader matches lines to sources by position.
      s.print( "\"" + sri.getSourceName() + "\"" );
      s.println();
      }
    s.close();
    size = parmFile.length();
    System.out.println( "Adjustment parameters saved to: " + parmFile.getPath() + ", length = " + size );
    }
  catch ( Exception exc )
    {
    // The partial file is deleted after a failure, and size stays -1.
    if ( s != null )
      {
      s.close();
      parmFile.delete();
      System.out.println( "AdjustmentParameters file " + parmFile.getPath() + " was deleted after failure to write it" );
      System.out.println( "Problem was " + exc.getMessage() );
      }
    }

  return size;
  }

public void loadAdjustmentParameters( File parmFile )
  {
  String tab = "\t";
  NumberFormat nf = NumberFormat.getNumberInstance( Locale.getDefault() );
  if ( ! parmFile.exists() )
    {
    System.out.println( "Adjustment parameters file " + parmFile.getPath() + " does not exist, reading skipped" );
    return;
    }

  BufferedReader r = null;
  try
    {
    FileReader fr = new FileReader( parmFile );
    r = new BufferedReader( fr );
    String topLine = r.readLine();
    if ( topLine != null )
      {
      String parts[] = topLine.split( tab );
      // The second field of the first line must parse back to LOCALE_CHECK_VALUE under the current
      // locale; otherwise the exception is caught below before any source is changed.
      double test = nf.parse( parts[ 1 ] ).doubleValue();
      if ( test != LOCALE_CHECK_VALUE )
        {
        r.close();
        throw new NumberFormatException( "Incorrect locale for existing AdjustmentParameters.txt file" );
        }

      // line two contains column labels: ignore it
      r.readLine();

      // Lines are matched to sources by position; a short file leaves later sources unchanged, and
      // extra lines are ignored.
      for ( int i = 0;  i < sourceImages.size();  i++ )
        {
        PreviewCache sri = sourceImages.get( i );
        String line = r.readLine();
        if ( line != null )
          {
          String field[] = line.split( tab );

          // Each part is applied only when its first field is non-empty, so a frame may get
          // brightness without a registration or the other way round.
          if ( ! "".equals( field[ 0 ].trim() ) )
            {
            double xOffset = nf.parse( field[ 0 ] ).doubleValue();
            double yOffset = nf.parse( field[ 1 ] ).doubleValue();
            double scale = nf.parse( field[ 2 ] ).doubleValue();
            double rotate = nf.parse( field[ 3 ] ).doubleValue();
            int limitFlags = nf.parse( field[ 4 ] ).intValue();
            sri.setRegistration( new RegistrationParameters( xOffset, yOffset, scale, rotate, limitFlags ) );
            }
          if ( ! "".equals( field[ 5 ].trim() ) )
            {
            double gammaAdjust = nf.parse( field[ 5 ] ).doubleValue();
            double luminosityScale = nf.parse( field[ 6 ] ).doubleValue();
            BrightnessCorrectionParameters bp = new BrightnessCorrectionParameters();
            bp.setGamma( gammaAdjust );
            bp.setScale( luminosityScale );
            sri.setBrightness( bp );
            }
          }
        }
      }

    r.close();
    System.out.println( "Adjustment parameters read from file " + parmFile.getAbsolutePath() );
    }
  catch ( Exception exc )
    {
    // A failure stops reading at that row; values already applied to earlier sources are kept.
    System.out.println( "AdjustmentParameters file " + parmFile.getPath() + " could not be read" );
    System.out.println( "Problem was: " + exc.getMessage() );
    if ( r != null )
      try { r.close(); }
      catch ( IOException ioe ) { ioe.printStackTrace(); }
    }
  }

/**
 * Converts the canvas to an 8- or 16-bit BufferedImage, writes it with the chosen ImageIO format
 * and compression while reporting progress, and may then copy EXIF data into the file. Returns the
 * file length, or -1 when writing failed or was aborted.
 */
public long saveImage( Canvas srcImage, File outputFile )
	{
	// get save parameters: file type, bits per color, jpeg quality, rescaling
	int presetBitcount = getPreferences().getInt( PreferenceDefaults.saveImageBitsPerColorKey );
	String preset = getPreferences().getProperty( PreferenceDefaults.saveImageFileTypeKey );
	// JPEG is always written with 8 bits per colour, whatever the preference says.
	if ( preset.equals( "jpg" ) )
		presetBitcount = 8;
	float pre_jpegQuality = getPreferences().getFloat( PreferenceDefaults.saveImageCompressionQualityKey );
	boolean presetDoRescale = getPreferences().getBoolean( PreferenceDefaults.saveImageRescaleKey );
	// Cleared on each save; set again below only if a CMMException happens, and a set flag also
	// triggers EXIF propagation.
	getPreferences().remove( PreferenceDefaults.cmmWorkaroundKey );

	// when false, a watermark is drawn into a margin of the image
	boolean fullSize = true;

	setAborting( false );
	setProgressMax( 100 );

	System.out.println( "doSaveImage called" );

	// Rescaling works on a copy, so the caller's canvas keeps its values.
	if ( presetDoRescale )
		{
		srcImage = srcImage.copy();
		srcImage.rescale();
		}

	BufferedImage bi = null;

	int charsPerInch = 0;
	if ( ! fullSize )
		charsPerInch = 300;

	// second try after a CMMException, with the workaround enabled
	int retryCount = 0;
	// At most two attempts: a CMMException sets the workaround preference and the conversion is
	// tried once more.
	while ( retryCount < 2 )
		{
		retryCount++;
		try {
			// The first argument of toBufferedImage selects 8-bit (0) or 16-bit (1) output.
			if ( presetBitcount == 8 )
				bi = srcImage.toBufferedImage( 0, charsPerInch, false );
			else if ( presetBitcount == 16 )
				bi = srcImage.toBufferedImage( 1, charsPerInch, false );
			else
				throw new IllegalArgumentException( "Invalid save nBitsPerColor = " + presetBitcount );
			}
		catch ( CMMException cme )
			{
			System.out.println( "CMMException occurred, workaround started." );
			getPreferences().setBoolean( PreferenceDefaults.cmmWorkaroundKey, true );
			continue;
			}
		break;
		}

	System.out.println( "buffered image = " + bi );
	System.out.println( "fileType = " + preset );

	if ( ! fullSize )
		{
		Graphics2D tbi2 = bi.createGraphics();
		tbi2.setColor( MainFrame.getBackgroundColor() );
		Font f = tbi2.getFont();
		tbi2.setFont( f.deriveFont( f.getSize() * srcImage.getWidth() / 650.0f ) );
		tbi2.drawString( "For confidential use only, not for public release.  Created by Example Focus Suite "
									+ VersionInfo.getVersionString(), 20, 100 );
		tbi2.drawString( "For confidential use only, not for public release.  Created by Example Focus Suite "
									+ VersionInfo.getVersionString(), 20, 100 + srcImage.getHeight() + charsPerInch / 2 );
		}

	try {
		System.out.println( "file name = " + outputFile.getCanonicalPath() );
		}
	catch ( IOException exc ) { exc.printStackTrace(); }

	long fileSize = -1;
	long t7 = System.currentTimeMillis();

	try {
		// An existing file is deleted first; a failed delete is only logged.
		if ( outputFile.exists() )
			if ( outputFile.delete() )
				System.out.println( "Successfully deleted " + outputFile.getPath() );
			else
				System.out.println( "Attempted but failed to delete " + outputFile.getPath() );
		else
			System.out.println( "Did not find existing " + outputFile.getPath() );

		final ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName( preset ).next();

		System.out.println( "writer class = " + writer.getClass() );

		ImageWriteParam iwp = writer.getDefaultWriteParam();
		if ( preset.equals( "jpg" ) )
			{
			iwp.setCompressionMode( ImageWriteParam.MODE_EXPLICIT );
			iwp.setCompressionQuality( pre_jpegQuality );
			}
		if ( preset.equals( "tif" ) )
			{
			System.out.println( "iwp.canWriteCompressed = " + iwp.canWriteCompressed() );

			if ( iwp.canWriteCompressed() )
				{
				String types[] = iwp.getCompressionTypes();
				String aspirant = getPreferences().getProperty( PreferenceDefaults.saveImageCompressionTypeKey );
				System.out.println( "specified compression type = " + aspirant );
				for ( String type : types)
					{
					System.out.println( "  allowed compression type [" + type + "]" );
					// The preferred TIFF compression is matched case-insensitively against the
					// writer's own list; when none matches, the writer's default is kept.
					if ( aspirant.equalsIgnoreCase( type ) )
						{
						iwp.setCompressionMode( ImageWriteParam.MODE_EXPLICIT );
						iwp.setCompressionType( type );
						iwp.setCompressionQuality( 0 );
						System.out.println( "  compression type " + type + " selected" );
						}
					}
				}
			}

		FileImageOutputStream ios = new FileImageOutputStream( outputFile );
		try {
		ios.setByteOrder( ByteOrder.LITTLE_ENDIAN );
		writer.setOutput( ios );

		// Progress is reported each time it passes the next threshold, e.g. with an interval of 10
		// at about 0, 10, 20 and so on; an abort requested meanwhile stops the writer.
		writer.addIIOWriteProgressListener( new IIOWriteProgressListener() {
					  // progress value at which the next report is made, and the step between reports
					  float nextProgress = 0.0f;
					  float progressIncrement = Project.getPreferences().getFloat( PreferenceDefaults.imageSaveShowProgressIntervalKey );

					  @Override
					  public void imageComplete( ImageWriter w )
						{
						reportProgress( 100 );
						System.out.println( "imageComplete" );
						}
					  @Override
					  public void imageProgress( ImageWriter w, float fVal )
						{
						if ( fVal < nextProgress )
							return;
						nextProgress += progressIncrement;
						reportProgress( (int) fVal );
						if ( isAborting() )
							{
							writer.abort();
							}
						}
					  @Override
					  public void imageStarted( ImageWriter w, int j )
						{ System.out.println( "imageStarted" ); }
					  @Override
					  public void thumbnailComplete( ImageWriter w )
						{ System.out.println( "thumbnailComplete" ); }
					  @Override
					  public void thumbnailProgress( ImageWriter w, float fVal )
						{ System.out.println( "thumbnailProgress " + fVal ); }
					  @Override
					  public void thumbnailStarted( ImageWriter w, int j, int k )
						{ System.out.println( "thumbnailStarted" ); }
					  @Override
					  public void writeAborted( ImageWriter w )
						{ System.out.println( "writeAborted" ); }
					} );

		// The image is written without metadata or thumbnails; EXIF is added afterwards by
		// ExifPropagator.
		IIOImage iioi = new IIOImage( bi, null, null );
		writer.write( null, iioi, iwp );

		fileSize = ios.length();
			}
		finally {
			// Stream and writer are released even when writing throws.
			ios.close();
			writer.dispose();
			}

		// An aborted write leaves no file and returns -1.
		if ( isAborting() )
			{
			System.out.println( "File writing aborted -- output file deleted" );
			outputFile.delete();
			fileSize = -1;
			}
		}
	catch ( IOException ioe ) { ioe.printStackTrace(); }

	long t8 = System.currentTimeMillis();
	System.out.println( "Done writing output image, time = " + ( ( t8 - t7 ) * 0.001 ) + " seconds" );

	// EXIF is copied only into a non-empty readable file, when propagation is on and permitted or
	// when the CMM workaround was used; the returned size then reflects the rewritten file.
	if ( outputFile.exists() && outputFile.length() > 0 && outputFile.canRead()
		&& ( ( getPreferences().getBoolean( PreferenceDefaults.saveImagePropagateExifKey ) && MainFrame.getAppContext().isFeatureEnabled( SettingKeys.copyMetadata ) ) || getPreferences().getBoolean( PreferenceDefaults.cmmWorkaroundKey ) ) )
		{
		long fileSize2 = outputFile.length();
		System.out.println( "File length before EXIF propagation = " + fileSize2 );
		new ExifPropagator( selfRef ).propagate( outputFile.getPath() );
		fileSize = outputFile.length();
		System.out.println( "Revised length after EXIF propagation = " + fileSize );
		}

	return fileSize;
	}

/**
 * This and the progress and status methods below do nothing without a listener.
 */
public void reportProgress( int val )
	{
	if ( listener != null )
		listener.setProgressValue( val );
	}

public void setProgressMax( int maxVal )
	{
	if ( listener != null )
		{
		listener.setProgressMax( maxVal );
		listener.setProgressValue( 0 );
		}
	}

public void reportTime( long val )
	{
	if ( listener != null )
		listener.addElapsedTime( val );
	}

public void setRegistrationActive( boolean b )
	{
	if ( listener != null )
		listener.setIndeterminate( b );
	}

/**
 * The listener's time-remaining display doubles as the stop-requested flag, which isStopRequested
 * reads back.
 */
public void setStackingActive( boolean b )
	{
	if ( listener != null )
		listener.setShowTimeRemaining( b );
	}

public boolean isStopRequested()
	{
	boolean b = false;
	if ( listener != null )
		b = listener.isShowTimeRemaining();
	return b;
	}

//======================================================

public boolean isChanged() { return changed; }

/** flag project as having changed */
public void markChanged()
	{
	setChanged( true );
	}

public void setChanged( boolean b )
	{
	changed = b;
	}

/**
 * Autosaves when enabled; for an unnamed project the changed flag is then set back to its value
 * from before saving, since writeProjectFile clears it.
 */
public void updateChangedState()
	{
	boolean bDirty = isChanged();
	boolean autosave = getPreferences().getBoolean( PreferenceDefaults.autoSaveProjectsKey );
	if ( autosave )
		save();
	if ( ! isNamed() )
		setChanged( bDirty );
	}

/**
 * Removes output files still marked as unsaved, optionally the cached sources, and the lock file;
 * an unnamed project's directory is then deleted, but only when its name starts with
 * DEFAULT_PROJECT_NAME. Any exception is logged and ends the cleanup.
 */
public void discardUnsaved()
	{
	try {
		getPreferences().remove( PreferenceDefaults.useExternalMaskFileKey );
		getPreferences().remove( PreferenceDefaults.originalSourceFilesFolderKey );

		// remove output files that were created but never saved
		for ( StackResult sri : outputImages )
			if ( sri.isSelected() )
				{
				File f = new File( sri.getFileName() );
				System.out.println( "Preparing to remove new but un-saved file " + f );
				f.delete();
				}

		if ( getPreferences().getBoolean( PreferenceDefaults.deleteCachedSourcesOnCloseKey ) )
			{
			File cacheDir = getCachedSourceDir( false );
			if ( cacheDir != null )
				deleteRecursively( cacheDir );
			}

		closeLockFile();

		// delete the project directory unless the project is named
		if ( selfRef.isNamed() )
			return;
		// carefully verify project name
		if ( ! projectDir.getName().startsWith( DEFAULT_PROJECT_NAME ) )
			throw new RuntimeException( "What the hey??!!  Not going to delete " + projectDir + " !!" );
		deleteRecursively( projectDir );
		}
	catch ( Exception exc ) { exc.printStackTrace(); }
	}

private void closeLockFile()
	{
	if ( lockStream != null )
		{
		try { lockStream.close(); }
		catch ( IOException exc ) { exc.printStackTrace(); }
		lockStream = null;
		lockFile.delete();
		}
	}

/** delete contents of a directory, then delete directory itself */
public static void deleteRecursively( File dir )
	{
	// For a plain file deleteContents does nothing and only the file itself is deleted.
	deleteContents( dir );
	dir.delete();
	}

/** delete contents of a directory, but leave directory itself intact */
private static void deleteContents( File src )
	{
	// Each entry is removed with deleteRecursively, so nested directories are emptied before they
	// are deleted.
	if ( src.isDirectory() )
		{
		File listing[] = src.listFiles();
		for ( File f : listing )
			deleteRecursively( f );
		}
	}

//===========================
static boolean aborting = false;
/**
 * The flag is static, so an abort set from the UI stops whichever project loop polls it next; most
 * long operations reset it at their start.
 */
public static boolean isAborting() { return aborting; }
public static void setAborting( boolean b ) { aborting = b; }

// whether the next source image may be loaded while the current one is processed
boolean overlappedIo = false;
boolean isOverlappedIo() { return overlappedIo; }
/**
 * Overlap is allowed only when preferred, permitted by the application, and the heap limit exceeds
 * 100 bytes per pixel, e.g. 6000 x 4000 needs more than 2.4 GB.
 */
void decideOverlappedIo( int canvasWidth, int canvasHeight )
	{
	overlappedIo = false;
	if ( getPreferences().getBoolean( PreferenceDefaults.overlapIoIfPossibleKey )
		&& MainFrame.getAppContext().isFeatureEnabled( SettingKeys.allowIoOverlap )
		&& Runtime.getRuntime().maxMemory() > 100L * ( canvasWidth * canvasHeight ) )
		overlappedIo = true;
	System.out.println( "Overlapped I/O Permitted = " + overlappedIo );
	}

//===========================

/** removes every source image flagged as dirty from the list */
public void removeMarked()
	{
	// Iterator.remove drops each selected source during the loop; ExternalTiffReader is asked to
	// delete its converted file, and both change flags are set because the alignment chain
	// changed.
	for ( Iterator<PreviewCache> isi = sourceImages.iterator();  isi.hasNext(); )
		{
		PreviewCache sri = isi.next();
		if ( sri.isDirty() )
			{
			isi.remove();
			setStackingFlags( true );

			new ExternalTiffReader( selfRef, sri.getSource().getPath() ).deleteConvertedFile();
			}
		}

	if ( listener != null )
		listener.refreshFileLists();
	}

/** remove an output image from the project */
public void removeOutput( StackResult ii )
	{
	// Only the record is removed; the image file stays on disk until deleteUnreferenced runs at
	// the next save.
	ii.getFileName();
	outputImages.remove( ii );
	setChanged( true );

	if ( listener != null )
		listener.refreshFileLists();
	}

void deleteUnreferenced()
	{
	// delete .zsy files in the generatedimages folder that no output or source image refers to
	HashSet<String> referenced = new HashSet<String>();

	// Bare file names are compared: outputs' display names and the names of source files, which
	// may also live in this directory.
	for ( StackResult output : outputImages )
		referenced.add( output.getDisplayName() );

	for ( PreviewCache source : sourceImages )
		{
		String filename = new File( source.getSourceName() ).getName();
		referenced.add( filename );
		}

	if ( getGeneratedDir() != null )
		for ( File f : getGeneratedDir().listFiles() )
			{
			// Only files with the image suffix are candidates; other files in the directory are
			// never deleted here.
			if ( f.getName().endsWith( IMAGE_EXTENSION ) && ! referenced.contains( f.getName() ) )
				{
				System.out.println( "Deleting unreferenced .zsy file " + f.getPath() );
				f.delete();
				}
			}
	}

/**
 * Pairs an output file's current path with the name it should get; renamed records whether the
 * move worked.
 */
class RenameRecord
	{
	String originalPath;
	String newName;
	boolean renamed;

	RenameRecord( String _originalPath, String _newName )
		{
		originalPath = _originalPath;
		newName = _newName;
		renamed = false;
		}

	String getOriginalPath() { return originalPath; }
	String getNewName() { return newName; }
	void setRenamed( boolean b ) { renamed = b; }
	boolean isRenamed() { return renamed; }
	}

Vector<RenameRecord> renameRecords;
/** Renames output image files whose description no longer matches their file name,
 *  and updates the paths held by output and source images.
 */
void applyPendingRenames()
	{
	// An output is renamed when its description plus the image suffix differs from its display
	// name, e.g. description "Final" for file "Stack.zsy" moves it to "Final.zsy" in the same
	// directory.
	renameRecords = new Vector<RenameRecord>();

	for ( Iterator<StackResult> it = outputImages.iterator();  it.hasNext(); )
		{
		StackResult output = it.next();
		String originalPath = output.getFileName();
		String finalName = output.getDisplayName();
		String shortName = output.getDescription();

		if ( ! ( shortName + Project.IMAGE_EXTENSION ).equals( finalName ) )
			renameRecords.add( new RenameRecord( originalPath, shortName ) );
		}

	for ( Iterator<RenameRecord> it = renameRecords.iterator();  it.hasNext(); )
		{
		RenameRecord rr = it.next();
		System.out.println( "Rename recorded for " + rr.getOriginalPath() + " to " + rr.getNewName() );
		}

	// now rename and update the records
	for ( Iterator<RenameRecord> it = renameRecords.iterator();  it.hasNext(); )
		{
		RenameRecord rr = it.next();
		String originalPath = rr.getOriginalPath();
		File origFile = new File( originalPath );
		File updatedFile = new File( origFile.getParent(), rr.getNewName() + Project.IMAGE_EXTENSION );
		System.out.println( "Renaming " + origFile + " to " + updatedFile );
		boolean success = origFile.renameTo( updatedFile );
		System.out.println( "success = " + success );
		rr.setRenamed( success );

		// After a successful move every output and source holding the old path is updated; a
		// failed rename leaves all paths as they were.
		if ( success )
			{
			for ( StackResult outputFile : outputImages )
				{
				if ( outputFile.getFileName().equals( originalPath ) )
					{
					outputFile.setFileName( updatedFile.getPath() );
					}
				}
			for ( PreviewCache sourceFile : sourceImages )
				{
				if ( sourceFile.getSource().getPath().equals( originalPath ) )
					{
					sourceFile.getSource().setFile( updatedFile );
					}
				}
			}
		}
	}


//===========================

/** writes the project file into the project directory; existing project files are kept as backups until it succeeds */
boolean writeProjectFile()
	{
	// Old backups are removed and the current project files renamed to backups before writing; on
	// success the backups are deleted, on failure they are renamed back, so a failed write leaves
	// the previous file in place.
	deleteBackups();
	renameToBackup();

	XmlWriter w = new XmlWriter( XML_ROOT );
	boolean success = false;
	try {
		w.writeObject( XML_PROJECT, this );
		FileOutputStream stream = new FileOutputStream( projectFile() );
		try { w.write( stream ); }
		finally { stream.close(); }
		success = true;
		}
	catch ( Exception exc ) { exc.printStackTrace(); }

	if ( success )
		{
		// Outputs lose their unsaved mark once recorded in the file, so discardUnsaved will not
		// delete them.
		setChanged( false );
		for ( StackResult outputImage : outputImages )
			outputImage.setSelected( false );

		// The adjustment text file is rewritten beside the project file when that option is on.
		if ( getPreferences().getBoolean( PreferenceDefaults.autoTsvFileKey ) )
			saveAdjustmentParameters( new File( projectDir, "AdjustmentParameters.txt" ) );
		deleteBackups();
		deleteUnreferenced();
		}
	else
		{
		// failed to write --> restore from backup
		restoreFromBackup();
		}

	return success;
	}

/**
 * These element names define the project file format; changing one stops existing project files
 * from being read.
 */
static String XML_ROOT = "ZereneStacker";

static String XML_PROJECT = "StackerProject";
static String XML_FRAMES = "StackFrames";
static String XML_FRAME = "StackFrame";
static String XML_SEQUENCE = "OutputSequenceNumber";
static String XML_OUTPUTS = "OutputImages";
static String XML_OUTPUT = "OutputImage";

static String XML_CORRECT_BRIGHTNESS = "CorrectBrightness";
static String XML_PREFERENCES = "Preferences";
static String XML_VERSION = "StackerVersion";

@Override
public void write( XmlWriter w )
	{
	// The order must match readState: version, preferences, frames, sequence number, outputs. The
	// version string is written but not read back.
	w.writeString( XML_VERSION, VersionInfo.getVersionString() );
	// save preferences
	w.writeObject( XML_PREFERENCES, new SettingsStore( this ) );
	// save source images
	w.writeLength( XML_FRAMES, sourceImages.size() );
	for ( int i = 0;  i < sourceImages.size();  i++ )
		w.writeObject( XML_FRAME, sourceImages.elementAt( i ) );
	w.endElement();

	w.writeInt( XML_SEQUENCE, outputSequence );

	// save output file records
	w.writeLength( XML_OUTPUTS, outputImages.size() );
	for ( int i = 0;  i < outputImages.size();  i++ )
		w.writeObject( XML_OUTPUT, outputImages.elementAt( i ) );
	w.endElement();
	}

/**
 * Source frames and outputs are cleared and reloaded; any exception is logged and leaves whatever
 * was loaded up to that point.
 */
private void readState( XmlReader r1 )
	{
	try {
		XmlReader pr = r1.readObject( XML_PROJECT );
		SettingsStore sgs1 = new SettingsStore( this );
		sgs1.load( pr, XML_PREFERENCES );

		// load source frames
		PreviewCache.resetFileIndex();
		XmlChildReader cr = pr.readObject( XML_FRAMES );
		sourceImages.clear();
		int num = cr.readLength();
		if ( num >= 0 )
			for ( int i = 0; i < num; i++ )
				{
				PreviewCache sr = PreviewCache.load( cr, XML_FRAME, this );
				sourceImages.add( sr );
				}

		outputSequence = 0;
		outputSequence = pr.readInt( XML_SEQUENCE );

		// load output frames
		XmlChildReader cr2 = pr.readObject( XML_OUTPUTS );
		outputImages.clear();
		num = cr2.readLength();
		if ( num >= 0 )
			for ( int i = 0; i < num; i++ )
				{
				StackResult sii = StackResult.readFrom( cr2, XML_OUTPUT, this );
				// Outputs that come back as null are skipped.
				if ( sii != null )
					outputImages.add( sii );
				}
		}
	catch ( Exception e ) { e.printStackTrace(); }
	}

}
