/*
 * Keeps one image-stacking project: an ordered list of source frames, a list of output images and
 * a directory on disk that holds a project XML file, cached and generated images. Frames are
 * aligned in a chain, each against the previous aligned frame, using coarse-to-fine pyramid
 * registration plus optional brightness correction, then merged by one of three stacking methods
 * into an output image named from a preference template. Project state is saved by writing XML
 * with backup and restore of the old file, and saveAs either renames or copies the whole
 * directory. The static preferences object and the static aborted flag are shared by every
 * instance, so setPreferences must be called before most methods. Progress, frames and results
 * reach the UI only through the optional listener.
 */
package com.quarebex.stacker.imaging;

import com.sun.media.imageioimpl.plugins.tiff.TIFFImageWriter;
import com.sun.media.imageioimpl.plugins.tiff.TIFFStreamMetadata;
import com.quarebex.stacker.events.StackListener;
import com.quarebex.stacker.gui.InstallId;
import com.quarebex.stacker.gui.PreferenceDefaults;
import com.quarebex.stacker.imaging.transform.Aligner;
import com.quarebex.stacker.imaging.transform.Resampler;
import com.quarebex.util.ArrayUtil;
import com.quarebex.util.PathUtils;
import com.quarebex.util.GuiProperties;
import com.quarebex.util.PropertiesWriter;
import com.quarebex.util.xml.XmlEntry;
import com.quarebex.util.xml.XmlStore;
import com.quarebex.util.xml.XmlWritable;
import com.quarebex.util.xml.XmlWriter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.event.IIOWriteProgressListener;
import javax.imageio.stream.FileImageOutputStream;

/**
 * Implements XmlWritable so writeProject can nest the project under the root element, with
 * writeXml supplying the body.
 */
public class StackProject implements XmlWritable
{
	/**
	 * Compared against lower-cased file names in the filters below, so the value must stay lower
	 * case for any file to match.
	 */
	public static String projectExtension = ".zsj"; // Zerene stacker project
	/**
	 * Used as the suffix of every generated output file and as the filter in
	 * deleteUnreferencedFiles.
	 */
	public static String stackExtension = ".zsy";   // Zerene stacker image
	
	/**
	 * Alias of this, handed to BrightnessFitter and used in discardUnsaved; it is always the same
	 * object as this.
	 */
	private StackProject self = this;
	private StackListener listener = null;
	
	/**
	 * Set through markChanged whenever frames, outputs or cached parameters change, and cleared by
	 * a successful writeProject.
	 */
	private boolean changed = false; // Indicates unsaved changes to the project file
	
	/**
	 * The order here is the stack order: index 0 is the reference frame for alignment, and
	 * reverseFrameOrder and autoRegister may flip it.
	 */
	private Vector<CachedImage> frames = new Vector();
	private Vector<StackOutput> outputs = new Vector();
	/**
	 * Incremented before each output name is built, so the first output of a fresh project uses 1;
	 * the value is persisted in the XML.
	 */
	private int outputSequence = 0;
	
	/**
	 * Static, so all projects share one preferences object; getPreferences returns null until
	 * setPreferences has been called.
	 */
	private static Preferences preferences;
	
	private File directory;
	/**
	 * These three subdirectory fields are filled lazily by their getters and reset to null by
	 * moveFilesTo so they are rebuilt under a new directory.
	 */
	private File generatedDirectory;
	private File previewDirectory;
	private File sourceCacheDirectory;
	
	/**
	 * False for a fresh temporary project from open(); it decides whether saveAs moves or copies
	 * and whether discardUnsaved deletes the whole directory.
	 */
	private boolean named = false;

	private StackScheduler scheduler = new StackScheduler(this);
	
	/**
	 * Paths of discarded outputs, deleted from disk only after the next successful writeProject,
	 * so an unsaved discard can still be undone on disk.
	 */
	private Vector<String> deletedFiles = new Vector();
	
	/**
	 * Private, so instances come only from open or openExisting; the DirectoryWatcher is given
	 * this project.
	 */
	private StackProject()
	{
		backupHandler = new DirectoryWatcher(this);
	}
	
	private void setDirectory(File newDirectory)
	{
		directory = newDirectory;
	}
	
	/**
	 * Creates the directory when it is missing, then empties it when it is writable, and returns
	 * an unnamed project there. Returns null when the directory can neither be found nor made, or
	 * is not writable. Any files already in the directory are deleted, but the directory itself is
	 * kept.
	 */
	public static StackProject open(File file)
	{
		StackProject sp = null;
		if (file.exists() || file.mkdirs())
		{
			if (file.canWrite())
			{
				StackProject.deleteContents(file);
				sp = new StackProject();
				sp.setDirectory(file);
			}
		}
		if (sp != null)
			sp.setNamed(false);
		return sp;
	}
	
	/**
	 * Needs a readable project file in the directory and returns null otherwise. Nothing is read
	 * here; a later reload() loads the XML because the project is marked named.
	 */
	public static StackProject openExisting(File file)
	{
		File f = findProjectFile(file);
		if (f == null)
			return null;

		StackProject sp = new StackProject();
		sp.setDirectory(file);
		sp.setNamed(true);
		return sp;
	}
	
	public boolean save()
	{
		// Saving to the current directory reaches the same-path case in saveAs, which only
		// rewrites the project file.
		return saveAs(directory);
	}
	
	/**
	 * Tries three routes in turn: overwrite the project file when the target is the current
	 * directory, rename the whole directory for an unnamed project, or copy it recursively. The
	 * aborted flag is cleared first because copyRecursive stops as soon as it is set. Returns true
	 * only when the project file was written at the final location.
	 */
	public boolean saveAs(File newFile)
	{
		boolean okay = false;
		boolean done = false;
		setAborted(false);
		
		// Kept so a failed write can point the project back, and so file references can be
		// relocated from it afterwards.
		File oldDirectory = directory;

		// Special case - "Save As" when destination is the current directory.
		// Then just overwrite the .zsj
		if(directory.getAbsolutePath().equals(newFile.getAbsolutePath()))
		{
			okay = writeProject();
			done = true;
		}
		
		// If this is not named, try to rename it to the new location.
		// Otherwise the files are copied to the new location.
		System.out.println("done = " + done + " and isNamed() = " + isNamed());
		
		// Only an unnamed project is moved. File.renameTo is platform dependent and can fail, for
		// example across file systems; then the copy route below runs instead.
		if (!done && !isNamed())
		{
			// The target is emptied and removed first, since a rename onto an existing path
			// generally fails.
			deleteRecursively(newFile);
			if (directory.renameTo(newFile))
			{
				directory = newFile;
				// Have moved files, write changes.
				if (writeProject())
				{
					okay = true;
					// Nothing more to do.
				}
				// Writing failed, move the directory back.
				else 
				{
					directory = oldDirectory;
					// Moves the files back so the project stays intact in its old place.
					newFile.renameTo(directory);
				}
				done = true;
			}
		}
		
		// Reached for named projects, or when the rename failed. The source is left in place
		// unless the project was unnamed.
		if (!done)
		{
			boolean rc = false;
			try
			{
				deleteRecursively(newFile);
				rc = copyRecursive(directory, newFile);
			}
			catch (IOException ioe) {} // In which case rc remains false.
			
			if (rc)
			{				
				directory = newFile;
				// The directory field must already point at the copy, because projectFile()
				// derives the file name from it.
				if (writeProject())
				{
					// Only delete old directory if success.
					if (!isNamed())
						deleteRecursively(oldDirectory);
					okay = true;
				}
				else // Undo, else all images will be in new locn.
					directory = oldDirectory;
			}		
		}
		
		// moveFilesTo also runs in the same-directory case, where old and new locations are equal.
		if (okay)
		{
			// Update the file locations
			moveFilesTo(oldDirectory);
			
			// Delete any formerly-written .zsy files that are
			// no longer referred to by finished output images.
			deleteUnreferencedFiles();

			// Set named flag true now that we've saved it
			setNamed(true);
			
			// Set changed flag false now that we've saved it
			setChanged(false);
		}
		return okay;
	}

	/**
	 * Each frame and output is told to relocate from the old directory to the current one. The
	 * cached subdirectory fields are cleared so their getters rebuild them under the new
	 * directory.
	 */
	void moveFilesTo(File oldLocation)
	{
		for (CachedImage image : frames)
		{
			image.relocate(oldLocation, this.directory);
		}
		
		for (StackOutput output : outputs)
		{
			output.relocate(oldLocation, this.directory);
		}
		
		// Set these uncertain
		generatedDirectory = null;
		previewDirectory = null;
		sourceCacheDirectory = null;
	}
	
	public void setNamed(boolean f)
	{
		named = f;
	}
	
	public boolean isNamed()
	{
		return named;
	}
	
	/**
	 * Depth-first copy that keeps each file's modification time, using a 32 KiB buffer. It returns
	 * false as soon as the aborted flag is seen or a child copy fails. It throws IOException when
	 * a plain file stands where a directory must be made. Entries that are neither file nor
	 * directory are reported and skipped, and the copy still counts as successful.
	 */
	private boolean copyRecursive(File source, File target) throws IOException
	{
		boolean rc = true;
		
		if (isAborted())
			return false;

		if (source.isDirectory())
		{
			if (target.exists() && !target.isDirectory())
			{
				throw new IOException("File exists and is not a directory: " + target.getAbsolutePath());
			}
			else
			{
				target.mkdirs();
			}
			for (File child : source.listFiles())
			{
				rc = copyRecursive(child, new File(target, child.getName()));
				if (!rc)
					return rc;
				if (isAborted())
					return false;
			}
			
		}
		else
		{
			if (source.isFile())
			{
				InputStream copyFrom = new FileInputStream(source);
				OutputStream copyTo = null;
				try
				{
					copyTo = new FileOutputStream(target);
					byte[] buf = new byte[32*1024];
					int alen;
					// read returns -1 at end of stream, so the loop stops there.
					while ((alen = copyFrom.read(buf)) > 0)
					{
						copyTo.write(buf, 0, alen);
						if (isAborted())
							return false;
					}
				}
				finally
				{
					copyFrom.close();
					if (copyTo != null)
						copyTo.close();
				}
				// Runs after both streams are closed, so closing does not update the time again.
				target.setLastModified(source.lastModified());
			}
			else
				System.err.println("Error: unrecognizable entity in recursiveCopy: " + source.getAbsolutePath());
		}
		return rc;
	}
	
	/**
	 * Removes every file whose lower-cased name ends with the project extension plus the backup
	 * suffix.
	 */
	private void deleteBackups()
	{
		File[] files = this.directory.listFiles(
				new FilenameFilter() {
					public boolean accept(File file, String name) {
						return name.toLowerCase().endsWith(projectExtension+".backup");
					}
				});
		if (files != null)
		{
			for (File file : files)
				file.delete();
		}
	}

	/**
	 * Renames each project file to the same name plus the backup suffix; returns false if any
	 * rename fails, though the other renames still take place.
	 */
	private boolean renameToBackups()
	{
		boolean rc = true;

		File[] files = this.directory.listFiles(
				new FilenameFilter() {
					public boolean accept(File file, String name) {
						return name.toLowerCase().endsWith(projectExtension);
					}
				});
		
		if (files != null)
		for (File file : files)
		{
			String oldName = file.getAbsolutePath();
			String newName = oldName + ".backup";			
			if (!file.renameTo(new File(newName)))
				rc = false;
		}
		
		return rc;
	}
	
	/**
	 * Renames each backup back to its original name and returns false if any rename fails.
	 */
	private boolean restoreBackups()
	{
		boolean rc = true;
		
		File[] files = this.directory.listFiles(
				new FilenameFilter()
				{
					public boolean accept(File file, String name)
					{
						return name.toLowerCase().endsWith(projectExtension+".backup");
					}
				});
		if (files != null)
		{
			for (File file : files)
			{
				String backupName = file.getAbsolutePath();
				// Seven is the length of the backup suffix that is stripped, so a name ending
				// "x.zsj.backup" becomes "x.zsj".
				String trimmedName = backupName.substring(0, backupName.length()-7);
				if (!file.renameTo(new File(trimmedName)))
					rc = false;
			}
		}
		return rc;
	}
	
	/**
	 * The project file is named after its directory: a directory "Bugs" gives "Bugs/Bugs" plus the
	 * project extension.
	 */
	private File projectFile()
	{
		String dirName = directory.getName();
		return new File(directory, dirName + projectExtension);
	}
	
	/**
	 * A named project is read back from disk. An unnamed one has its current state written, so the
	 * directory gets a project file. The listener is told in both cases.
	 */
	public void reload()
	{
		if (isNamed())
			loadProject();
		else writeProject();
		
		if (listener != null)
			listener.onFramesChanged();
	}
	
	/**
	 * Returns false when no project file is found or reading throws; the exception is printed, not
	 * passed on.
	 */
	private boolean loadProject()
	{
		boolean rc = false;
		File projectFilePath = findProjectFile(this.directory);
		
		if (projectFilePath != null)
		{
			try
			{
				FileInputStream fis = new FileInputStream(projectFilePath);
				readXml(new XmlStore(fis));	
	
				// The skew-sequence selection is removed after the file's preferences have been
				// loaded, so it does not carry over from the file into later stacking.
				StackProject.getPreferences().remove(PreferenceDefaults.skewSequenceSelectedKey);
				rc = true;
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		return rc;
	}
	
	/**
	 * Picks the first file that listFiles returns with the project extension, in any letter case;
	 * that order is not defined by File. Returns null when none exists, the first match is
	 * unreadable, or the directory cannot be listed.
	 */
	public static File findProjectFile(File dir)
	{
		File ret = null;
		File[] files = dir.listFiles(
				new FilenameFilter() {
					public boolean accept(File file, String name) {
						return name.toLowerCase().endsWith(projectExtension);
					}
				});
		if (files != null && files.length > 0)
		{
			ret = files[0];
			if (!ret.exists() || !ret.canRead())
				ret = null;
		}
		return ret;
	}

	public static void setPreferences(Preferences prefs)
	{
		preferences = prefs;
	}
	
	public static Preferences getPreferences()
	{
		return preferences;
	}
	
	public void flush()
	{
		// No action.
	}
	
	//-----------------------------------------------------------------------
	public File getDirectory()
	{
		return directory;
	}
	
	public void setListener(StackListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Returns the live vector, not a copy, so callers change the project's frames directly.
	 */
	public Vector<CachedImage> getFrames()
	{
		return frames;
	}	
	
	public Vector<StackOutput> getOutputs()
	{
		return outputs;
	}
	
	//-----------------------------------------------------------------------
	
	public void addFiles(File[] files)
	{
		boolean initial = frames.isEmpty();
		// Add here
		for (File f : files)
		{
			boolean exists = false;
			String path = ImageSource.keyOf(f);
			for (CachedImage sfi : frames)
			{				
				if (path.equals(sfi.getImageSource().getKey()))
					exists = true;
			}
			
			// Only the very first file of an empty project gets this check; after it is added the
			// list is no longer empty. frameSize stays null when opening the file threw.
			if (frames.isEmpty())
			{
				Dimension frameSize = null;
				try
				{
					OpenedImageFile openedFile = OpenedImageFile.open(this, path);
					frameSize = openedFile.getSize();					
				}
				catch (RuntimeException rte) {rte.printStackTrace();}
				
				if (listener != null && !listener.acceptSize(frameSize))
					return;
			}
			
			if(exists == false)
			{
				ImageSource source = new ImageSource(f);
				CachedImage newEntry = new CachedImage(this, source);
				frames.add(newEntry);
				markChanged();
			}
		}

		if (listener != null)
		{
			listener.onFramesChanged();
			if (initial)
				listener.onFrame(frames.firstElement());
		}
	}

	
	
	
	public void reverseFrameOrder()
	{
		// Frames are copied to an array and added back in reverse order.
		CachedImage[] temp = new CachedImage[frames.size()];
		for (int i = 0; i < frames.size(); i++) temp[i] = frames.get(i);
		frames.clear();
		for (int i = temp.length-1; i >= 0; i--) frames.add(temp[i]);
		if (listener != null)
			listener.onFramesChanged();
		// Setting both flags makes the next clearCachedData drop every cached registration and
		// brightness, since they were computed for the old order.
		setRegisteredFlags(true);
	}
	
	//-----------------------------------------------------------------------
	

	public void testCorrelation()
	{
		FloatArrayYUVImage i1 = frames.get(0).getRawImage();
		
		i1.forwardTransform();
		
		FloatArrayYUVImage f = i1;
		DoubleRaster a = new DoubleRaster(new FloatImage(f.luma, f.getWidth(), f.getHeight()));	
		ValidRegionDescriptor validA = new ValidRegionDescriptor(a.getWidth(), a.getHeight());
		validA.reset();
		
		FloatArrayYUVImage i2 = frames.get(1).getRawImage();
		
		i2.forwardTransform();
		
		DoubleRaster b = new DoubleRaster(new FloatImage(i2.luma, i2.getWidth(), i2.getHeight()));	
			
		for (int i = -30; i <= 30; i++)
		{
			DoubleRaster c = new DoubleRaster(new double[a.getWidth()*a.getHeight()], a.getWidth(), a.getHeight());
			ValidRegionDescriptor validC = new ValidRegionDescriptor(c.getWidth(), c.getHeight());
			AffineTransform shift = new AffineTransform();
			// Step i of -30..30 gives a shift of i/16 pixel, so the range runs from -1.875 to
			// +1.875 pixels.
			double offset = i * 0.0625f;
			shift.translate(offset, 0.0f);
			Resampler r = new Resampler();
			
			try	{
			System.out.println("beginning transform");
			long start = System.currentTimeMillis();
			
			r.resampleDouble(a, validA, c, validC, shift);
			
			long end = System.currentTimeMillis();
			System.out.println("ended transform, time = " + (end - start) * 0.001 );
			}
			catch (NoninvertibleTransformException exc){exc.printStackTrace(); }			
			
			com.quarebex.stacker.imaging.transform.Correlator corr = new com.quarebex.stacker.imaging.transform.Correlator();
			
			double correlation = corr.correlate(c, b);
			
			System.out.println("Correlation at offset " + i + " = " + "\t" + correlation);
		}
	}
	
	/**
	 * Registers the second frame against the first with no initial guess, prints the fit and
	 * timing, and writes the transformed second frame as a PNG.
	 */
	public void testFit()
	{
		FloatArrayYUVImage i1 = frames.get(0).getRawImage();
		FloatArrayYUVImage i2 = frames.get(1).getRawImage();
		
		long start = System.currentTimeMillis();
		RegistrationParameters fit = registerImages(i1, i2, null);
		long end = System.currentTimeMillis();
		
		System.out.println("Final fit: xoffset, yoffset, scale, rotate =");
		System.out.println( fit.getXOffset() + " \t " + fit.getXOffset() * 3072.0);
		System.out.println( fit.getYOffset() + " \t " + fit.getYOffset() * 2048.0);
		System.out.println( fit.getScale() + " \t " + 1.0 / fit.getScale());
		System.out.println( fit.getRotate() + " \t " +  fit.getRotate() * 180 / Math.PI);
		
		System.out.println("Total time for multi-level registration = " +
				(end - start) * 0.001);
		
		FloatArrayYUVImage transformedI2 = transformImage(i2, fit);
		try
		{
		BufferedImage bi = transformedI2.toBufferedImage();
		System.out.println("tbi = " + bi);
		ImageIO.write(bi, "PNG", new File("c:/temp/RegisteredImage.png"));
		}
		catch (Exception ex) { ex.printStackTrace(); }
		
		System.out.println("Done writing registered image.");
	}
	
	//----------------------------------------------------------------
	/*
	 * Return transformed copy of source image, that will line up with
	 * first arg of registerImages().  Don't modify original image.
	 */
	public FloatArrayYUVImage transformImage(FloatArrayYUVImage i2, RegistrationParameters regParms)
	{
		// The copy serves as the output buffer, so its size matches the source and the input image
		// is left unchanged.
		FloatArrayYUVImage transformedI2 = i2.copy();		
		
		com.quarebex.stacker.imaging.transform.Resampler resampler = new com.quarebex.stacker.imaging.transform.Resampler();
		ValidRegionDescriptor validI2 = new ValidRegionDescriptor(i2.getWidth(), i2.getHeight());		
		
		long start = System.currentTimeMillis();
		// Both valid regions span the whole image, and the affine transform is built from the
		// parameters for this image size.
		resampler.resampleColor(i2, validI2, transformedI2, 
				new ValidRegionDescriptor(transformedI2.getWidth(), transformedI2.getHeight()),
				regParms.toAffine(transformedI2.getWidth(),
				transformedI2.getHeight(), null));	
		long end = System.currentTimeMillis();
				
		System.out.println("Time to transform final image = " + 
				(end - start) * 0.001);
		
		return transformedI2;
	}
		
		
	
	//---------------------------------------------------------------
	
	RegistrationParameters registerImages(FloatArrayYUVImage i1, FloatArrayYUVImage i2,
			RegistrationParameters initialFit)
	{		
		long start = System.currentTimeMillis();
		
		Aligner aligner = new com.quarebex.stacker.imaging.transform.Aligner();
		aligner.setInitial(initialFit);
		
		Vector pyramidImagesI1 = new Vector();
		pyramidImagesI1.add(i1);
		
		Vector pyramidImagesI2 = new Vector();
		pyramidImagesI2.add(i2);
		
		while (((FloatArrayYUVImage) pyramidImagesI1.get(pyramidImagesI1.size() - 1)).
				getHeight() > 64)
		{
			// Compute the next level of the pyramid.
			pyramidImagesI1.add(((FloatArrayYUVImage) pyramidImagesI1.get(pyramidImagesI1.size() - 1)).forwardTransform());
			pyramidImagesI2.add(((FloatArrayYUVImage) pyramidImagesI2.get(pyramidImagesI2.size() - 1)).forwardTransform());
		}
		
		// With no initial guess, the search starts from zero offsets, scale 1 and no rotation; the
		// aligner was given the original argument before this line.
		if (initialFit == null) initialFit = new RegistrationParameters(0.0, 0.0, 1.0, 0.0);		
		
		for (int i = pyramidImagesI1.size() - 1; i > 0 ; i--)
		{
			// Coarse levels search widely. For example a level 300 pixels high uses radius 3,
			// while one 200 high uses 150.
			int searchRadius = 150;
			
			int sz = ((FloatArrayYUVImage)pyramidImagesI1.get(i)).getHeight();
			
			if (sz > 256) 
				searchRadius = 3;
		
			// Skip the largest levels
			if (sz > 512 && i < 2)
				break;

			initialFit = registerLevel(aligner, ((FloatArrayYUVImage) pyramidImagesI1.get(i)),
				((FloatArrayYUVImage) pyramidImagesI2.get(i)), initialFit, searchRadius);
		}
		
		long end = System.currentTimeMillis();
		System.out.println("Total time for alignment = " + (end - start) * 0.001);
		
		return initialFit;
	}
	
	//------------------------------------------------------------------------
	
	RegistrationParameters registerLevel(com.quarebex.stacker.imaging.transform.Aligner aligner, FloatArrayYUVImage c1, FloatArrayYUVImage c2, 
				RegistrationParameters initialFit, int searchRadius)
	{
		FloatImage f1 = new FloatImage(c1.luma, c1.getWidth(), c1.getHeight());
		FloatImage f2 = new FloatImage(c2.luma, c2.getWidth(), c2.getHeight());
		
		com.quarebex.stacker.imaging.transform.FitSolver solver = new com.quarebex.stacker.imaging.transform.FitSolver(aligner,
				f1, f2, initialFit, searchRadius);
		
		System.currentTimeMillis();
		solver.run();
		System.currentTimeMillis();
		
		return solver.getResult();
	}
	
	//-----------------------------------------------------------------------
	void abort()
	{
		System.out.println("Aborting the current operation");

		if (listener != null)
			listener.onAbort();

		setAborted(false);
	}
	
	//-----------------------------------------------------------------------
	
	public void startStacking(int method, int outputScale, boolean fillCorners, int retainPartialOverlaps)
	{
		scheduler.schedule(method, outputScale, fillCorners, retainPartialOverlaps);
	}
	
	//-----------------------------------------------------------------------
	boolean usesRegistrationCache()
	{
		return getPreferences().getBoolean(PreferenceDefaults.correctBrightnessKey);
	}
	


	//-----------------------------------------------------------------------
	
	/** Stored registration/brightness parms are not used if flag is set. */
	void clearCachedData()
	{
		// Is an alignment-changed flag turned on?
		if (getPreferences().getBoolean(PreferenceDefaults.alignmentSettingsChangedKey))
		{
			// If so, clear both registration and brightness.
			for (CachedImage cachedImage : frames)
			{
				cachedImage.setRegistration(null);
				cachedImage.setBrightness(null);
			}
		}
		
		// If brightness-changed flag turned on, clear brightness.
		if (getPreferences().getBoolean(PreferenceDefaults.brightnessSettingsChangedKey))
		{
			for (CachedImage cachedImage : frames)
			{
				cachedImage.setBrightness(null);
			}
		}
	}
	
	//-----------------------------------------------------------------------
	
	void setRegisteredFlags(boolean changed)
	{
		getPreferences().setBoolean(PreferenceDefaults.alignmentSettingsChangedKey, changed);
		getPreferences().setBoolean(PreferenceDefaults.brightnessSettingsChangedKey, changed);
	}
	
	//-----------------------------------------------------------------------
	
	/**
	 * Register the last frame against the first one and reverse the frame
	 * order if the scale shows the stack runs the other way.
	 */
	void autoRegister()
	{
		// Skipped in watch mode, where frames keep arriving.
		if (rebuilding)
			return;
		if (!getPreferences().getBoolean(PreferenceDefaults.autoOrderFramesKey))
			return;
		if (!getPreferences().getBoolean(PreferenceDefaults.alignmentScaleAdjustKey))
			return;
		
		int nFrames = frames.size();
		if (nFrames < 2)
			return;
		
		boolean needsRegistration = false;
		for (CachedImage frame : frames)
		{
			if (frame.getRegistration() == null || frame.getBrightness() == null)
				needsRegistration = true;
		}
		if (!needsRegistration)
			return;
		
		// Use a fixed value while registering, restore it afterwards
		boolean hadQuality = getPreferences().get(PreferenceDefaults.alignmentQualityKey) != null;
		float savedQuality = getPreferences().getFloat(PreferenceDefaults.alignmentQualityKey);
		getPreferences().setFloat(PreferenceDefaults.alignmentQualityKey, 50.0f);
		
		FloatArrayYUVImage first = frames.get(0).getRawImage();
		ArrayUtil.reserve(first.getWidth(), first.getHeight());
		FloatArrayYUVImage last = frames.get(nFrames - 1).getRawImage();
		
		RegistrationParameters fit = new RegistrationParameters();
		// Frames of different size are not registered, and the default-constructed parameters are
		// used as they are.
		if (first.getWidth() == last.getWidth() && first.getHeight() == last.getHeight())
			fit = registerImages(first, last, new RegistrationParameters());
		
		double scale = fit.getScale();
		boolean nearFirst = getPreferences().getBoolean(PreferenceDefaults.stackOrderNearFirstKey);
		// Since && binds tighter than ||, this means (scale < 1 and nearFirst) or (scale > 1 and
		// not nearFirst). For example scale 0.97 with nearFirst set reverses the frames; a scale
		// of exactly 1.0 never does.
		if (scale < 1.0 && nearFirst || scale > 1.0 && !nearFirst)
			reverseFrameOrder();
		
		getPreferences().setFloat(PreferenceDefaults.alignmentQualityKey, savedQuality);
		if (!hadQuality)
			getPreferences().remove(PreferenceDefaults.alignmentQualityKey);
	}
	
	//-----------------------------------------------------------------------
	
	/** Align all frames one after another without stacking them. */
	public void alignFrames()
	{
		int nFrames = frames.size();
		if (nFrames == 0)
			return;
		
		clearCachedData();
		autoRegister();
		setProgressMax(nFrames - 1);
		setAborted(false);
		
		boolean needsRegistration = false;
		for (CachedImage frame : frames)
		{
			if (frame.getRegistration() == null || frame.getBrightness() == null)
				needsRegistration = true;
		}
		if (!needsRegistration)
			return;
		
		BrightnessFitter fitter = new BrightnessFitter(self);
		
		if (listener != null)
		{
			CachedImage first = frames.get(0);
			// The first frame is the reference, so it gets identity registration and neutral
			// brightness.
			first.setRegistration(new RegistrationParameters());
			first.setBrightness(new BrightnessCorrectionParameters());
			listener.onFrame(first);
			first.releaseImage();
		}
		
		if (nFrames > 1)
		{
			int step = 1;
			CachedImage first = frames.get(0);
			FloatArrayYUVImage reference = first.getRawImage();
			int width = reference.getWidth();
			int height = reference.getHeight();
			ArrayUtil.reserve(width, height);
			// The brightness fitter is primed from the first frame, so later frames are corrected
			// toward it.
			if (usesRegistrationCache())
				fitter.fit(reference);
			
			RegistrationParameters prevRp = first.getRegistration();
			BrightnessCorrectionParameters prevBcp = first.getBrightness();
			CachedImage cachedImage = null;
			for (int cur = 1; cur < nFrames; cur += step)
			{
				cachedImage = frames.get(cur);
				if (listener != null)
					listener.onFrame(cachedImage);
				
				FloatArrayYUVImage image = cachedImage.getRawImage();
				if (image == null)
					System.err.println("Unable to read file " + cachedImage.getImageSource().getPath());
				else
				{
					if (image.getWidth() == width && image.getHeight() == height)
					{
						// The previous frame's correction is applied before registration, so the
						// two images being compared have similar brightness.
						if (usesRegistrationCache())
							prevBcp.applyTo(image);
						
						RegistrationParameters rp = cachedImage.getRegistration();
						if (rp == null)
						{
							// The previous frame's fit is the starting guess, since neighboring
							// frames in a stack usually differ little.
							rp = registerImages(reference, image, prevRp);
							cachedImage.setRegistration(rp);
							markChanged();
						}
						System.out.println("Aligning, finalFit = " + rp);
						
						FloatArrayYUVImage transformedImage = transformImage(image, rp);
						BrightnessCorrectionParameters bcp = new BrightnessCorrectionParameters();
						if (usesRegistrationCache())
						{
							new BrightnessCorrectionParameters();
							BrightnessCorrectionParameters frameBcp = fitter.correct(transformedImage);
							frameBcp.applyTo(transformedImage);
							// Combining with the previous correction makes each stored correction
							// relative to the first frame.
							bcp = BrightnessCorrectionParameters.combine(prevBcp, frameBcp);
						}
						cachedImage.setBrightness(bcp);
						markChanged();
						
						// The next frame is registered against this aligned image, not against the
						// first frame.
						reference = transformedImage;
						prevRp = rp;
						prevBcp = bcp;
						cachedImage.alignImage(transformedImage);
					}
					else if (listener != null && listener.confirmMismatch(cachedImage.getImageSource().getPath()))
					{
						abort();
						return;
					}
					
					if (isAborted())
					{
						abort();
						return;
					}
					setProgress(cur);
				}
			}
			if (listener != null)
				listener.onFrame(cachedImage);
		}
		// Marks the cached parameters as valid, so the next stack reuses them instead of clearing
		// them.
		setRegisteredFlags(false);
	}
	
	//-----------------------------------------------------------------------
	
	static int METHOD_PMAX = 1;
	static int METHOD_DMAP = 2;
	static int METHOD_CW = 3;
	
	/** Set while building a stack during watchDirectory */
	boolean rebuilding = false;
	private DirectoryWatcher backupHandler;
	
	public void stopWatching()
	{
		backupHandler.stopWatching();
	}
	
	/**
	 * Starts watching the directory named in the preferences and runs a PMax stack that keeps
	 * taking new frames. A runtime exception is printed and not rethrown, and the finally block
	 * always clears the rebuild mode.
	 */
	public void rebuildFrames()
	{
		rebuilding = true;
		
		try
		{
			String watchDirectoryPath = getPreferences().getProperty(PreferenceDefaults.watchDirectoryChooserLastDirectoryKey);
			backupHandler.startWatching(watchDirectoryPath);
			
			// Stack with PMax
			makeStackedResult2(METHOD_PMAX);
		}
		catch (RuntimeException rte)
		{
			rte.printStackTrace();
		}		
		finally
		{
			rebuilding = false;
		}
	}
	
	/**
	 * The second stack reuses the registrations cached by the first, since a finished stack sets
	 * both changed flags to false.
	 */
	public void makeBothStacks()
	{
		makePMax();
		makeDMap();
	}
	
	public void makePMax()
	{
		makeStackedResult2(METHOD_PMAX);
	}
	
	public void makeDMap()
	{
		makeStackedResult2(METHOD_DMAP);
	}
	
	public void makeCW()
	{
		makeStackedResult2(METHOD_CW);
	}
	
	//-----------------------------------------------------------------------
	
	/**
	 * Stack the ready frames.
	 * 
	 * @param method METHOD_PMAX, METHOD_DMAP or METHOD_CW
	 */
	public void makeStackedResult2(int method)
	{
		if (method != METHOD_PMAX && method != METHOD_DMAP && method != METHOD_CW)
			throw new RuntimeException("Illegal stacking method = " + method);
		
		PropertiesWriter dumper = new PropertiesWriter(getPreferences());
		try
		{
			dumper.dump(System.out, "Preferences at start of makeStackedResult(" + method + ")");
		}
		catch (IOException ioe) 
		{
			ioe.printStackTrace();
		}
		
		clearCachedData();
		autoRegister();
		
		// Skew shifts are stored as percentages and turned into fractions here, so 10 becomes
		// 0.10.
		boolean skewSequence = preferences.getBoolean(PreferenceDefaults.skewSequenceSelectedKey);
		int nSkewImages = preferences.getInt(PreferenceDefaults.skewSequenceNumberOfOutputImagesKey);
		double xSkewFirst = preferences.getDouble(PreferenceDefaults.skewSequenceFirstImageMaxShiftXPctKey) / 100;
		double ySkewFirst = preferences.getDouble(PreferenceDefaults.skewSequenceFirstImageMaxShiftYPctKey) / 100;
		double xSkewLast = preferences.getDouble(PreferenceDefaults.skewSequenceLastImageMaxShiftXPctKey) / 100;
		double ySkewLast = preferences.getDouble(PreferenceDefaults.skewSequenceLastImageMaxShiftYPctKey) / 100;
		double xSkewDelta = 0.0f;
		double ySkewDelta = 0.0f;
		// Spreads the shift evenly over the outputs. For example first 0, last 0.10 and three
		// images give a delta of 0.05, so iterations use 0, 0.05 and 0.10.
		if (skewSequence && nSkewImages > 1)
		{
			xSkewDelta = (xSkewLast - xSkewFirst) / (nSkewImages-1);
			ySkewDelta = (ySkewLast - ySkewFirst) / (nSkewImages-1);
		}
		
		// Prepare for updating progress bar
		int nReady = 0;
		for (CachedImage frame : frames)
		{
	       	if (frame.isReady())
	       		nReady ++; 
		}
		
		// The progress budget is five units per ready frame, or ten for DMap because of its two
		// passes, times the number of skew outputs. For example 20 ready DMap frames give 200.
		int extra;
		if (method == METHOD_PMAX || method == METHOD_CW)
		{
			extra = 5;
		}
		else // Case METHOD_DMAP
		{
			extra = 10;
		}
		
    	extra *= nReady;
    	if (skewSequence)
    		extra *= nSkewImages;
    	
		setProgressMax(extra);
		// In rebuild mode the frame count is still unknown; the maximum grows to 5 per frame each
		// time the watcher returns.
		if (rebuilding)
			setProgressMax(5);
		
		int prog = 0;
		
		setAborted(false);

		int nItems = frames.size();
		// With no frames and no rebuild there is nothing to stack, so the flags are reset and the
		// method returns.
		if (!(nItems > 0 || rebuilding))
		{
			setRegisteredFlags(false);
			return;
		}
		
    	long start = System.currentTimeMillis();

    	// With a skew sequence, one output image per skew step.
    	int startIdx2 = 1;
    	if (skewSequence)
    		startIdx2 = nSkewImages;
		
		for (int iter = 0; iter < startIdx2; iter++)
		{
    		int direction = 1;
    		
    		int downsample = 0;
    		boolean executedOnce = false;
    		FloatArrayYUVImage referenceImage = null; // Previous aligned frame
    		PMaxStack pmaxStack = null;
    		DepthMap depthMap = null;
    		FocusWeightedImage focusWeightedImage = null;
    		RegistrationParameters oldRp = null;
    		RegistrationParameters rp = null;
    		BrightnessFitter fitter = new BrightnessFitter(self);
    		
    		int imageWidth = 0;
    		int imageHeight = 0;
    		int xImages = 1;
    		// DMap runs pass 1 then pass 2; PMax and CW run only pass 1.
    		int pass1, pass2;
    		
    		if (method == METHOD_DMAP)
    		{
    			pass1 = 1;
    			pass2 = 2;
    		}
    		else
    			pass2 = pass1 = 1;
    		
    		// When every frame already has registration and brightness, no reference image needs
    		// to be kept, which saves memory; watch mode always keeps one.
    		boolean needImg = false;
        	for (int j = 0; j < nItems; j += direction)
        	{ 
        		CachedImage f = frames.get(j);
        		if (f.getRegistration() == null || f.getBrightness() == null)
        			needImg = true;
        	}
        	if (rebuilding)
        		needImg = true;
        	
        	for (int following = pass1; following <= pass2; following += xImages)
        	{
        		if (method == METHOD_DMAP)
        		{
        			// Before pass 2 the depth map from pass 1 is finished through begin/end
        			// accumulation, with an abort check between the two steps and a busy progress
        			// indicator meanwhile.
        			boolean trailing = following == 2;

        			if (trailing)
        			{
        				if (listener != null) 
        					listener.onDepthMap(depthMap);

        				if (isAborted())
        				{
        					abort();
        					return;
        				}
        				
        				setProgressBusy(true);
        	            depthMap.beginAccumulation();

        	            if (isAborted())
        				{
        					abort();
        					return;
        				}
        	            depthMap.endAccumulation();

        	            if(preferences.getBoolean(PreferenceDefaults.saveUsedPixelImagesKey) == true)
        	            	depthMap.configure(true, preferences.getFloat(PreferenceDefaults.usedPixelFractionThresholdKey), 
        	            			1.0f, 0.0f, 0.0f);
        	            setProgressBusy(false);
        			}
        		}

	        	// Starts one step before the first index, because the loop increments before use.
	        	int cur = 0 - direction;
	        	boolean donePMax = false;

	        	while (!donePMax)
	        	{
	        		cur += direction;

	        		// At the end of the list in rebuild mode, the loop waits in the watcher and
	        		// then rereads the frame count, so newly added frames continue the same pass.
	        		if (cur == nItems && rebuilding)
	        		{
	        			backupHandler.watchLoop();

	        			nItems = frames.size();
	        			
	        			setProgressMax(5 * nItems);
	        		}
	        		
	        		if (isAborted())
	        		{
	        			abort();
	        			return;
	        		}

	        		if (cur == nItems)
	        		{
	        			donePMax = true;
	        			continue;
	        		}
	        		
	        		CachedImage cachedImage = frames.get(cur);
	        		
	        		if (rebuilding)
	        			cachedImage.setReady(true);
	        		
	        		// Unready frames are skipped completely, so the previous fit stays as the
	        		// starting guess for the next frame.
	        		if (!cachedImage.isReady())
	        			continue;
	        		
        			double xskew = 0.0;
        			double yskew = 0.0;
        			// Skew is zero without a skew sequence, and also in the first iteration of a
        			// rebuild.
        			if (!skewSequence || (rebuilding && iter == 0))
        			{
        				// No action.  Leave xskew and yskew zero
        			}
        			else
        			{
        				// The shift grows with distance from the middle index, which uses integer
        				// division. For 5 frames and a factor of 0.1, frame 0 gets (0-2)/4*0.1 =
        				// -0.05 and frame 4 gets +0.05; for 4 frames the middle is 2, so frame 0
        				// gets -2/3 of the factor.
        				xskew = ((double)cur - nItems / 2) / (double)(nItems-1) * (xSkewFirst + iter * xSkewDelta); 
        				yskew = ((double)cur - nItems / 2) / (double)(nItems-1) * (ySkewFirst + iter * ySkewDelta); 
        			}
        				
        			// executedOnce is declared outside the pass loop. So only the first ready
        			// frame of pass 1 takes this branch; in DMap pass 2 every frame, the first
        			// included, takes the general path below with registrations cached in pass 1.
        			if (!executedOnce)
        			{        			
        				CachedImage prevEntry = cachedImage;
        				//  Erase previous cached image (if any) to reduce peak usage of heap.
        				cachedImage.clearSource();
        				FloatArrayYUVImage image1 = prevEntry.getRawImage();
        				ArrayUtil.reserve(image1.getWidth(), image1.getHeight());
        				
        				imageWidth = image1.getWidth();
        				imageHeight = image1.getHeight();

						prog++;
        				setProgress(prog);
        				if (listener != null) 
							listener.onFrame(prevEntry);
        				if (downsample > 0)
        				{
        					image1 = image1.forwardTransform();
        				}
        				
    					//////////////////////////////////  Brightness correction

        				rp = prevEntry.getRegistration();
        				BrightnessCorrectionParameters bcp = prevEntry.getBrightness();

        				if (bcp == null)
        				{
        					bcp = new BrightnessCorrectionParameters();
        					prevEntry.setBrightness(bcp);
        				}
        				
        				if (usesRegistrationCache())
    						fitter.fit(image1);
        				
        				// Only index 0 may get identity parameters here; a first ready frame at a
        				// later index must already carry a registration, or the method throws.
        				if (rp == null)
        				{
        					if (cur == 0)
        					{
        						rp = new RegistrationParameters();
        						prevEntry.setRegistration(rp);
        					}
        					else
        						throw new RuntimeException("Internal programming error, no existing RegistrationParameters on first image!");
        				}

						// The skew is added on top of the stored offsets, so the cached
						// registration itself stays unskewed.
						RegistrationParameters newRegistered = new RegistrationParameters(
								rp.getXOffset() + xskew, rp.getYOffset() + yskew, 
								rp.getScale(), rp.getRotate());

						FloatArrayYUVImage transformedImage = transformImage(image1, newRegistered);
        				
    					///////////  Brightness correction
        				if (usesRegistrationCache())
    						bcp.applyTo(transformedImage);
        				
    					prevEntry.alignImage(transformedImage);
        					        					
        				// The depth map is created from the first aligned frame, which is also
        				// added as its primary frame.
        				if (method == METHOD_DMAP)
        				{
        					if (following == 1)
        					{
	        					depthMap = new DepthMap(transformedImage);
	        		 			depthMap.setEstimationRadius(preferences.getInt(PreferenceDefaults.estimationRadiusKey));
	        		 			depthMap.setSmoothingRadius(preferences.getInt(PreferenceDefaults.smoothingRadiusKey));

        						depthMap.addPrimaryFrame(transformedImage);
        					}
        					else
        					{
        						depthMap.addFrame(transformedImage);
        						
        						saveUsedPixelImage(prevEntry, transformedImage);
        					}
        					if (listener != null)
        						listener.onImage(depthMap);
        				}
        				
        				// The focus-weighted accumulator is set up from the estimation- and
        				// smoothing-radius preferences and then fed the first frame.
        				if (method == METHOD_CW)
        				{
        					focusWeightedImage = new FocusWeightedImage(transformedImage);
        					focusWeightedImage.maxSampleValue(preferences.getInt(PreferenceDefaults.estimationRadiusKey));
        					focusWeightedImage.setHalfWindow(preferences.getInt(PreferenceDefaults.smoothingRadiusKey));
        					focusWeightedImage.addFrame(transformedImage);
        					if (listener != null)
        						listener.onCW(focusWeightedImage);
        				}
        				
        				if (method == METHOD_PMAX)
        				{
        					pmaxStack = new PMaxStack(transformedImage);

        					if (listener != null)
        						listener.onPMax(pmaxStack);
        				}
        				
        				// Reverse the skew so we can use it to align the next image
						if (skewSequence)
						{
							RegistrationParameters antiRegistered = new RegistrationParameters(
									-xskew, -yskew, 
									1.0, 0.0);
							transformedImage = transformImage(transformedImage, antiRegistered);
						}
						
        				// The first frame's fit becomes the starting guess for registering the
        				// next frame.
        				oldRp = rp;
        				referenceImage = transformedImage;
        				
        				// Registration reads only luma, so chroma is dropped from the kept
        				// reference to save memory.
        				if (needImg == false)
        					referenceImage = null;
        				else
        					referenceImage.dropChroma();
        				
        				executedOnce = true;
						prog++;
        				setProgress(prog);
        				continue;
        			}
        	
    				// The image is read before the source is cleared, and the frame is shown to
    				// the listener in between.
    				FloatArrayYUVImage image2 = cachedImage.getRawImage();
    				
    				if (listener != null) 
						listener.onFrame(cachedImage);
    				cachedImage.clearSource();
    				
					if (image2 == null)
					{
						System.err.println("Unable to read file " + cachedImage.getImageSource().getPath());
						continue;
					}
					
					// A frame must match the size of the first frame to be merged; otherwise the
					// mismatch branch below runs.
					if (image2.getWidth() == imageWidth && image2.getHeight() == imageHeight)
					{
						prog++;
        				setProgress(prog);
        				if (downsample > 0)
        					image2 = image2.forwardTransform();
        				
        				rp = cachedImage.getRegistration();
        				
        				if (rp == null)
        				{
	        				// Registered against the previous aligned frame from the previous fit,
	        				// then stored in the frame and marked for saving.
	        				rp = registerImages(referenceImage, image2, oldRp);
	        				
    						cachedImage.setRegistration(rp);
            				markChanged();
        				}
        				
						if (isAborted())
						{
							abort();
							return;
						}
						prog++;
						setProgress(prog);		        		    
				
						System.out.println("Merging, finalFit = " + rp);
						FloatArrayYUVImage transformedImage = transformImage(image2, 
								new RegistrationParameters(rp.getXOffset() + xskew, rp.getYOffset() + yskew, rp.getScale(), rp.getRotate()));
						ArrayUtil.release();
	        							
						// The brightness fit runs only when no correction is cached; with
						// correction off, a neutral correction is stored instead.
						BrightnessCorrectionParameters bcp = cachedImage.getBrightness();
						if (bcp == null)
						{
							bcp = new BrightnessCorrectionParameters();
							if (usesRegistrationCache())
								bcp = fitter.correct(transformedImage);
							
							cachedImage.setBrightness(bcp);
							markChanged();
						}
						
						///////////  Brightness correction
						if (usesRegistrationCache())
							bcp.applyTo(transformedImage);
						
						cachedImage.alignImage(transformedImage);

						prog++;
						setProgress(prog);
						// Adds the aligned frame to the accumulator of the chosen method; DMap
						// pass 1 adds primary frames, pass 2 adds frames and may save used-pixel
						// images.
						if (method == METHOD_PMAX)
						{
        					pmaxStack.addFrame(transformedImage, false);
						}
						else if (method == METHOD_DMAP)
						{
							if (following == 1)
								depthMap.addPrimaryFrame(transformedImage);
							else
							{
								depthMap.addFrame(transformedImage);
								
								saveUsedPixelImage(cachedImage, transformedImage);
							}
						}
						else if (method == METHOD_CW)
							focusWeightedImage.addFrame(transformedImage);

	        			if (isAborted())
						{
							abort();
							return;
						}
						prog++;
	    				setProgress(prog);
						System.out.println("Done with frame #" + cur);
					
						if (listener != null)
		        		{
							if (method == METHOD_PMAX)
								listener.onPMax(pmaxStack);
							else if (method == METHOD_DMAP)
								listener.onImage(depthMap);
							else if (method == METHOD_CW)
								listener.onCW(focusWeightedImage);
		        		}
						
						prog++;
	    				setProgress(prog);

	    				// Reverse the skew so we can use it to align the next image
						if (skewSequence)
						{
							transformedImage = transformImage(transformedImage, new RegistrationParameters(
									-xskew, -yskew, 1.0, 0.0));
						}

		        		referenceImage = transformedImage;
		        		
        				if (needImg == false)
	        				referenceImage = null;
	        			else
	        				referenceImage.dropChroma();
					}
					else if (listener != null && listener.confirmMismatch(cachedImage.getImageSource().getPath()))
					{
						abort();
						return;
					}
					
					// Carries this frame's fit forward as the starting guess for the next frame.
					oldRp = rp;
	        	}
        	}
        	
        	// -1 means a single output with no index suffix; a skew sequence passes its iteration
        	// number.
        	int imgIdx = -1;
        	if (skewSequence)
        		imgIdx = iter;
        	
    		if (method == METHOD_PMAX)
			{
    			// No PMax stack means no ready frame was stacked, so the run aborts without
    			// storing an output.
    			if (pmaxStack == null)
    			{
					abort();
					return;
    			}
	        	long start0 = System.currentTimeMillis();
				FloatArrayYUVImage img = pmaxStack.getResult();
	        	
    			long end0 = System.currentTimeMillis();
            	System.out.println("Time to restore pyramid = " + (end0 - start0) * 0.001);
  			
    			// The unblended PMax result is stored first, under its own method name, when the
    			// preference asks for it.
    			if (getPreferences().getBoolean(PreferenceDefaults.retainUdrImageKey))
				{
    				saveOutputImage(img, "PMax UDR", imgIdx);
    				
        			System.out.println("Output image logged in.");
				}
					
    			prog++;
        		setProgress(prog);
    			
    			// The PMax result is passed through ExposureBlender before being stored as the
    			// main output.
    			ExposureBlender eb = new ExposureBlender(img);
    			img = eb.blend();

    			saveOutputImage(img, "PMax", imgIdx);
			}
			else if (method == METHOD_DMAP)
			{
				FloatArrayYUVImage img = depthMap.getResult();
				
				saveOutputImage(img, "DMap", imgIdx);																					
			}
			
			else if (method == METHOD_CW)
			{
				FloatArrayYUVImage img = focusWeightedImage.trackAllocation();
				saveOutputImage(img, "CW", imgIdx);
			}
		
        	long end = System.currentTimeMillis();
        	System.out.println("Time for makeStackedResult(method=" + method + ") = " + (end-start) * .001);
        	
        	// Splits elapsed time for the log; 125.5 seconds prints as "2:5.5".
        	float secs = (end - start) * 0.001f;
        	int mins = (int)(secs / 60);
        	System.out.println("as min:sec, " + mins + ":"+ (secs - 60*mins));
		}
		
		setRegisteredFlags(false);
	}
	
	
	//-----------------------------------------------------------------------
	
	/**
	 * Create an output file name using the base name of inFile
	 * and the file type specified by preferences.  The output file is
	 * typically an image file in jpg or tiff format, not a .zsy file.
	 */
	String makeFileName(String path)
	{
		String suffix = getPreferences().getProperty(PreferenceDefaults.saveImageFileTypeKey);
		int idx = path.lastIndexOf(".");
		String fileName;
		if (idx < 0)
			fileName = path + "." + suffix;
		else
			fileName = path.substring(0, idx) + "." + suffix;
		
		return fileName;
	}
	
	//-----------------------------------------------------------------------
	
	/**
	 * Save an image derived from frame into the UsedPixelImages folder,
	 * if user asked for it in the preferences.
	 * 
	 * @param frame
	 * @param usedPixelImage
	 */
	void saveUsedPixelImage(CachedImage frame, FloatArrayYUVImage usedPixelImage)
	{
		if(preferences.getBoolean(PreferenceDefaults.saveUsedPixelImagesKey) == false)
			return;
		
		String fileName = makeFileName(new File(frame.getImageSource().getPath()).getName());
    
		File folder = new File(getDirectory(), "UsedPixelImages");
    	folder.mkdirs();
    	File fName = new File(folder, fileName);
    	writeImage(usedPixelImage, fName);
	}
		
	//-----------------------------------------------------------------------
	private String expandFileNameTokens(String path)
	{
	    if (path.indexOf("inp") < 0)
	        return path;

	    int prefLen = 999;
	    // A {mininp:N} token caps the common prefix at N characters; when several appear, the
	    // largest N found wins.
	    for (int i = 0; i < 100; i++)
	    {
	        String dblBrack = "{mininp:" + i + "}";
	        if (path.indexOf(dblBrack) >= 0)
	            prefLen = i;
	    }
	    
	    String expandedFileName = path;

	    // Find the length of the prefix common to all input paths.
	    int commonPreLen = 1;
	    boolean foundCommon = true;
	    // Grows the prefix while every path shares it and stops one past the first mismatch. For
	    // "a/x1.tif" and "a/x2.tif", 4 fails and the counter ends at 5, so subtracting 2 gives 3,
	    // the length of "a/x".
	    while (foundCommon && commonPreLen <= frames.get(0).getImageSource().getPath().length())
	    {
	        String prefix = frames.get(0).getImageSource().getPath().substring(0, commonPreLen);
	        for (int i = 0; i < frames.size(); i++)
	        {
	            if (!frames.get(i).getImageSource().getPath().startsWith(prefix))
	                foundCommon = false;
	        }
	        commonPreLen++;
	    }
	    
	    // Back up because the loop above goes two too far.
	    commonPreLen -= 2; 
	    // Set the substitution for prefix tokens
	    if (prefLen < commonPreLen) commonPreLen = prefLen;
	    
	    /////////////////////////////
	    // Now find out suffix length
	    int commonSuffixLen = 1;
	    boolean foundCommonSuffix = true;
	    // Suffix search works the same way, bounded so that prefix and suffix never overlap; for
	    // the paths above it gives 4, the length of ".tif".
	    while (foundCommonSuffix && commonPreLen + commonSuffixLen <= frames.get(0).getImageSource().getPath().length())
	    {
	        String prefS = frames.get(0).getImageSource().getPath();
	        String prefS2 = prefS.substring(prefS.length() - commonSuffixLen);
	        for (int i = 0; i < frames.size(); i++)
	        {
	            if (!frames.get(i).getImageSource().getPath().endsWith(prefS2)
	             || frames.get(i).getImageSource().getPath().length() < commonPreLen + commonSuffixLen)
	                foundCommonSuffix = false;
	        }
	        commonSuffixLen++;
	    }
	    
	    commonSuffixLen -= 2;
	    String minInp = null;
	    String maxInp = null;
	    
       	int imgCount = 0;
	    for (CachedImage frame : frames)
	    {
	      	if (frame.isReady()) 
	      		imgCount++;
	    }
	    
	    for (CachedImage frame : frames)
	    {
	      	// Only ready frames count, unless no frame is ready; then all frames count.
	      	if (!(imgCount == 0 || frame.isReady())
	      			)
	   			continue;
	      	
	       	String imgPath = frame.getImageSource().getPath();
            // Keeps only the middle part. For the paths above this gives "1" and "2", so min is
            // "1" and max is "2".
            String imgPath2 =
                imgPath.substring(commonPreLen, commonPreLen + imgPath.length() - commonPreLen - commonSuffixLen);
            if (minInp == null)
            {
                minInp = imgPath2;
                maxInp = imgPath2;
            }
            if (imgPath2.compareTo(minInp) < 0)
            {
                minInp = imgPath2;
            }
            if (imgPath2.compareTo(maxInp) > 0)
            {
                maxInp = imgPath2;
            }
        }
       
        /* Here we must handle escape sequences embedded in output file name */
        expandedFileName = expandedFileName.replaceAll("\\{mininp.*?\\}", minInp);
        expandedFileName = expandedFileName.replace("{maxinp}", maxInp);
	    
	    return expandedFileName;
	}

	//-----------------------------------------------------------------------
	
	String lastBaseName; // set by saveOutputImage() for the first skew image
	
	/**
	 * Builds the output name from the naming-template preference by replacing tokens in order:
	 * sequence number, padded sequence, input range, date-time, method and radii. It strips
	 * characters that are not allowed in file names, adds "-N" until the name is unique among the
	 * outputs, and stores the image as a file in the generated directory. The new output is marked
	 * unsaved and listeners are notified.
	 */
	public void saveOutputImage(FloatArrayYUVImage img, String operationDescription, int imgIdx)
	{
		markChanged();

		String imageNamingTemplate = getPreferences().getProperty(PreferenceDefaults.outputImageNamingTemplateKey);
		String imageName = imageNamingTemplate.trim();

		outputSequence++;
        imageName = imageName.replace("{outseq}", Integer.toString(outputSequence));
        
        // Expand {outseq:N} tokens
    	if (imageName.indexOf("{outseq:") >= 0)
    	{
	        // {outseq:N} is handled for N from 0 to 39, each replaced by PathUtils.formatNumber of
	        // the sequence with N.
	        for (int i = 0; i < 40; i++)
	        {
	        	String toReplace = "{outseq:" + i + "}";
	        	String replacement = PathUtils.formatNumber(outputSequence, i);
	            imageName = imageName.replace(toReplace, replacement);
	        }
    	}
	
    	imageName = expandFileNameTokens(imageName);
    	
    	GregorianCalendar now = new GregorianCalendar();
    	// The pattern gives year-month-day-hour.minute.second; colons are avoided, since those
    	// would be stripped from the name below.
    	DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
    	fmt.setCalendar(now);
    	imageName = imageName.replace("{datetime}", fmt.format(new Date()));

        imageName = imageName.replace("{method}", operationDescription);
        imageName = imageName.replace("{estrad}", getPreferences().getProperty(PreferenceDefaults.estimationRadiusKey));
        imageName = imageName.replace("{smoothrad}", getPreferences().getProperty(PreferenceDefaults.smoothingRadiusKey));
    		
        // Use the first image's name to guide naming
        if (imgIdx >= 0)
        {
        	// Later skew images ignore their own expansion and take image 0's base name, followed
        	// by "_" and the index formatted with width 3.
        	if (imgIdx == 0)
        		lastBaseName = imageName;
        	else
        		imageName = lastBaseName;
        	imageName += "_" + PathUtils.formatNumber(imgIdx, 3);
        }

        /* Characters that may not appear in a directory or file name.
         * Skip them if present to minimize possible grief.
         * \ / ? % * : | " ' < > { }
         */
        String illegalChars = "\\/?%*:|\"'<>{}";
        // Braces are stripped too, so an unknown token stays in the name as its bare text.
        for (int i = 0; i < illegalChars.length(); i++)
        	imageName = imageName.replace(illegalChars.substring(i, i+1), "");

        String tag = "";
        boolean foundWritable = true;
        int tagIdx = 1;
        // Tries the plain name, then "-1", "-2" and so on. If "PMax" and "PMax-1" already exist,
        // the result is "PMax-2".
        while (foundWritable)
        {
	        foundWritable = true;
	        
			for (StackOutput outputInfo : outputs)
			{
			       if(outputInfo.getName().equals(imageName + tag))
					{
						foundWritable = false;
					}
			}
				
			if (foundWritable) 
				foundWritable = false;
			else
			{
				tag = "-" + tagIdx;
				tagIdx ++;
				foundWritable = true;
			}
        }

		imageName = imageName + tag;

        OpenedImageFile openedImageFile = OpenedImageFile.openFromData(this, new File(getGeneratedDirectory(), imageName + stackExtension).getAbsolutePath(), img);

		StackOutput outputInfo = new StackOutput(openedImageFile);
		outputInfo.setName(imageName);

		System.out.println("imageName = " + imageName);
			
		// Set unsaved flag so we'll know to delete it in case user cancels
		outputInfo.setUnsaved(true);
		outputs.add(outputInfo);
													
		if (listener != null)
		{
			listener.onFramesChanged();
			listener.onOutputsChanged();
		}
	}
	
	/**
	 * Created with mkdir on first use; this works because the project directory already exists.
	 */
	public File getGeneratedDirectory()
	{
		if (generatedDirectory == null)
		{
			generatedDirectory = new File(directory, "generatedimages");
			generatedDirectory.mkdir();
		}
			
		return generatedDirectory;
	}
	
	public File getPreviewDirectory()
	{
		if (previewDirectory == null)
		{
			previewDirectory = new File(directory, "previewimages");
			previewDirectory.mkdir();
		}
			
		return previewDirectory;
	}
	
	public File getSourceCacheDirectory()
	{
		if (sourceCacheDirectory == null)
		{
			sourceCacheDirectory = new File(directory, "cachedsourceimages");
			sourceCacheDirectory.mkdir();
		}
			
		return sourceCacheDirectory;
	}
	
	/**
	 * Writes the image with the preferred bit depth, file type and, for jpg, compression quality.
	 * It reports progress from 0 to 100 and can be aborted. Returns the number of bytes written,
	 * or -1 when the write aborted or threw IOException. Only 8 or 16 bits per sample are
	 * accepted; any other value throws IllegalArgumentException.
	 */
	public long writeImage(FloatArrayYUVImage img, File outFile)
	{
		int nBitsPerSample = getPreferences().getInt(PreferenceDefaults.saveImageBitsPerColorKey);
		String formatName = getPreferences().getProperty(PreferenceDefaults.saveImageFileTypeKey);
		
		// Only apply to .jpg
		float compressionQuality = getPreferences().getFloat(PreferenceDefaults.saveImageCompressionQualityKey);
		
		boolean applyRescale = preferences.getBoolean(PreferenceDefaults.rescaleImageToAvoidOverflowKey);

		boolean isMaxPublication = true;
		
		setAborted(false);
		
		setProgressMax(100);
		
		System.out.println("doSaveImage called");

		// Rescaling works on a copy, so the caller's image keeps its range.
		if (applyRescale)
		{
			img = img.copy();
			img.normalizeRange();
		}
		
		BufferedImage bi;
		
		int nNotices = 0;
		if (!isMaxPublication)
			nNotices += 300;
		
		if (nBitsPerSample == 8)
			bi = img.toImage(0, nNotices, false);
		else if (nBitsPerSample == 16)
			bi = img.toImage(1, nNotices, false);
		else
			throw new IllegalArgumentException("Invalid save nBitsPerColor = " + nBitsPerSample);
		
		System.out.println("buffered image = " + bi);
		System.out.println("fileType = " + formatName);
		if (!isMaxPublication)
		{
			Graphics2D graphics = bi.createGraphics(); 
			graphics.setColor(Color.BLACK);
			
			Font font = graphics.getFont();
			
			graphics.setFont(font.deriveFont(font.getSize() * img.getWidth() / 650.0f));
			graphics.drawString("For confidential use only, not for public release.  Created by Zerene Stacker " + InstallId.getVersion(), 20, 100);
			graphics.drawString("For confidential use only, not for public release.  Created by Zerene Stacker " + InstallId.getVersion(), 20, 100 + img.getHeight() + nNotices/2);
		}
		
		try {
			System.out.println("file name = " + outFile.getCanonicalPath());
		} catch (IOException ioe) {ioe.printStackTrace();}
		
		long outputBytes = -1; 
		
		long startTime = System.currentTimeMillis();
		try {
			// The first writer that ImageIO registers for the format name is used.
			ImageWriter iw = (ImageWriter) ImageIO.getImageWritersByFormatName(formatName).next();
			System.out.println("writer class = " + iw.getClass());
			
		    ImageWriteParam iwp = iw.getDefaultWriteParam();
			
		    // Explicit compression quality is set only when the type is exactly "jpg".
		    if (formatName.equals("jpg"))
			{
				iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				iwp.setCompressionQuality(compressionQuality);
			}

			FileImageOutputStream outputStream = new FileImageOutputStream(outFile);
			try
			{
			outputStream.setByteOrder(ByteOrder.LITTLE_ENDIAN);
		    iw.setOutput(outputStream);
		    
		    iw.addIIOWriteProgressListener(
		    		new IIOWriteProgressListener() 
		    		{
						public void imageComplete(ImageWriter source)
						{
							System.out.println("imageComplete");
						}

						// The writer's percentage matches the maximum of 100 set above, and the
						// aborted flag is polled here so a long write can be stopped.
						public void imageProgress(ImageWriter source, float percentageDone)
						{
							setProgress((int) percentageDone);
							if (isAborted())
								iw.abort();
						}

						public void imageStarted(ImageWriter source, int imageIndex)
						{
							System.out.println("imageStarted");
						}

						public void thumbnailComplete(ImageWriter source)
						{
							System.out.println("thumbnailComplete");
						}

						public void thumbnailProgress(ImageWriter source, float percentageDone)
						{
							System.out.println("thumbnailProgress " + percentageDone);
						}

						public void thumbnailStarted(ImageWriter source, int imageIndex, int thumbnailIndex)
						{
							System.out.println("thumbnailStarted");
						}

						public void writeAborted(ImageWriter source)
						{
							System.out.println("writeAborted");
						}
		    });
		    
		    IIOImage iioImage = new IIOImage(bi, null, null);
			
		    TIFFStreamMetadata tsmd = null;
		    // TIFF writers get little-endian stream metadata to match the stream; other writers
		    // get null stream metadata.
		    if (iw instanceof TIFFImageWriter)
		    {
		    	tsmd = (TIFFStreamMetadata) iw.getDefaultStreamMetadata(null);
		    	tsmd.byteOrder = ByteOrder.LITTLE_ENDIAN;
		    }
		    iw.write(tsmd, iioImage, iwp);

		    // Read before the stream is closed in the finally block.
		    outputBytes = outputStream.length();
			}
			finally
			{
		    
		    outputStream.close();
		    
		    iw.dispose();
			}

		    // An aborted write may leave a partial file, so the file is deleted and -1 returned.
		    if (isAborted())
		    {
		    	System.out.println("File writing aborted -- output file deleted");
		    	outFile.delete();
		    	outputBytes = -1;
		    }
		} 
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		long endTime = System.currentTimeMillis();
		System.out.println("Done writing output image, time = " + (endTime - startTime) * 0.001 + " seconds");
		return outputBytes;
	}
	
	//-----------------------------------------------------------------------
	
	public void setProgress(int cur)
	{
		if (listener != null)
			listener.setProgress(cur);
	}
	
	/**
	 * Every new maximum also resets the displayed progress to 0.
	 */
	public void setProgressMax(int maxIn)
	{
		if (listener != null)
		{
			listener.setProgressMax(maxIn);
			listener.setProgress(0);
		}
	}
	
	public void setProgressBusy(boolean busy)
	{
		if (listener != null)
			listener.setProgressBusy(busy);
	}
		
	
	//-----------------------------------------------------------------------

	/**
	 * Tell whether .zsj file needs saving.
	 */
	public boolean isChanged()
	{
		return changed;
	}
	
	/**
	 * Marks .zsj file as unsaved without issuing notifications.
	 */
	public void markChanged()
	{
		setChanged(true);
	}
	
	/**
	 * Set whether the .zsj file needs saving.
	 */
	public void setChanged(boolean f)
	{
		changed = f;
	}
	
	/**
	 * Delete any .zsy file written since last save.
	 */
	public void discardUnsaved()
	{
		try {
			// delete new but un-saved output images
			for (StackOutput oi : outputs)
			{
				if (oi.isUnsaved())
				{
					File f = new File(oi.getPath());
					System.out.println("Preparing to remove new but un-saved file " + f);
					f.delete();
				}
			}
			
			if (getPreferences().getBoolean(PreferenceDefaults.deleteCachedSourcesOnCloseKey))
			{
				deleteRecursively(getSourceCacheDirectory());
			}
			
			if (self.isNamed())
			{
				return;
			}
			// Deletion is refused, by throwing, unless the directory name starts with the fixed
			// unnamed-project prefix, so a user folder is never removed this way.
			if (!directory.getName().startsWith("unnamedZSproj"))
				throw new RuntimeException("What the hey??!!  Not going to delete " + directory + " !!");

			// If project is not named, delete project directory recursively.
			deleteRecursively(directory);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Delete a directory or file recursively.
	 */
	private static void deleteRecursively(File file)
	{
		deleteContents(file);
		file.delete();
	}

	private static void deleteContents(File dir)
	{
		if (dir.isDirectory())
		{
			File[] children = dir.listFiles();
			for (File child : children)
				deleteRecursively(child);
		}
	}

	/**
	 * Static, so one flag covers all projects. Long operations clear it at start and poll it in
	 * their loops.
	 */
	static boolean isAborted = false;
	public static boolean isAborted()
	{
		return isAborted;
	}
	
	public static void setAborted(boolean aborted)
	{
		StackProject.isAborted = aborted;
	}
	
	//-----------------------------------------------------------------------
	
	/**
	 * Remove the frames marked ready and notify the listener.
	 */
	public void removeRejectedFrames()
	{
		// Removes through the iterator, since removing from the vector while iterating over it
		// would throw ConcurrentModificationException.
		Iterator<CachedImage> fit = frames.iterator();
		
		while (fit.hasNext())
		{
			CachedImage f = fit.next();
			
			if (f.isReady())
	       	{
				fit.remove();
				// Cached parameters are invalidated only when at least one frame was removed.
				setRegisteredFlags(true);
	       	}
		}
		
		if (listener != null)
			listener.onFramesChanged();
	}
	//-----------------------------------------------------------------------
	
	public void discardOutput(StackOutput outputInfo)
	{
		// The output leaves the list at once; its file stays on disk until the next successful
		// write.
		String discardName = outputInfo.getPath();
		// File is deleted when the project is next written
		deletedFiles.add(discardName);
		outputs.remove(outputInfo);
		setChanged(true);
		
		if (listener != null)
			listener.onFramesChanged();
	}
	
	
	/**
	 * Paths are compared in canonical form, so different spellings of the same file still match.
	 */
	void deleteUnreferencedFiles()
	{
		// Collect the paths still referenced by output images,
		// delete the .zsy files that are not among them.
		HashSet<String> ht = new HashSet();
		for (StackOutput outp : getOutputs())
		{
			try {
			ht.add(new File(outp.getPath()).getCanonicalPath());
			} catch (IOException ioe) {ioe.printStackTrace();}
		}

		// The getter creates the directory and sets the field, so it can be listed directly below.
		if (getGeneratedDirectory() != null)
		{
			File[] zsyFiles = generatedDirectory.listFiles();
			for (File zsyFile: zsyFiles)
			{
				if (zsyFile.getName().endsWith(stackExtension))
				{
					try {
			        String zsyFileName = zsyFile.getCanonicalPath();
			        if (!ht.contains(zsyFileName))
			        {
			            System.out.println("Deleting unreferenced .zsy file " + zsyFileName);
			            zsyFile.delete();
			        }
					} catch (IOException ioe) {ioe.printStackTrace();}
			    }
			}
		}
	}
	
	//-----------------------------------------------------------------------
	/*
	 * write .zsj and renames old one to .backup
	 */
	boolean writeProject()
	{
		boolean rc;
		
		///////////////
		// Delete old backups if present
		deleteBackups();
		
		/////////////
		// Rename 
		if (!renameToBackups())
			return false;
		
		// writeXml fills the nested project element under the root.
		XmlWriter xmlWriter = new XmlWriter(ROOT_NAME);
		xmlWriter.addNested(PROJECT_NAME, this);
		
		rc = false;
		try
		{
			FileOutputStream fos = new FileOutputStream(projectFile());
			try
			{
				xmlWriter.write(fos);
			}
			finally
			{
				fos.close();
			}
			rc = true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		
		///////////////////////////
		// If .zsj write failed, move backup back to name.
		if (!rc)
		{
			restoreBackups();
		}
		
		////////////////////////////
		// If .zsj write succeeded, remove backup.
		// Set changed false, marking all output images as saved.
		else
		{
	    	setChanged(false);
	    	
	    	for (StackOutput oi : outputs)
	    		oi.setUnsaved(false);
			deleteBackups();
			
			for (String deleteName : deletedFiles)
				new File(deleteName).delete();
			deletedFiles.clear();
		}
		
		return rc;
	}
	
	/**
	 * readXml looks up elements by these same names, so renaming one makes existing project files
	 * load without that section.
	 */
	static String ROOT_NAME = "ZereneStacker";
	static String PROJECT_NAME = "StackerProject";
	static String FRAMES_TAG = "StackFrames";
	static String FRAME_TAG = "StackFrame";
	static String SEQUENCE_TAG = "OutputSequenceNumber";
	static String OUTPUTS_TAG = "OutputImages";
	static String OUTPUT_TAG = "OutputImage";
	static String CORRECT_BRIGHTNESS_TAG = "CorrectBrightness";
	static String PREFERENCES_TAG = "Preferences";
	static String VERSION_TAG = "StackerVersion";
	

	/**
	 * Writes the version, preferences, frames with their count, the output sequence, then outputs
	 * with their count.
	 */
	public void writeXml(XmlWriter xmlWriter)
	{		
		xmlWriter.addString(VERSION_TAG, InstallId.getVersion());
		xmlWriter.addNested(PREFERENCES_TAG, new PropertiesStore(this));
		
		xmlWriter.startWithLength(FRAMES_TAG, frames.size());

		for (int i = 0; i < frames.size(); i++)
		{
			CachedImage frame = frames.elementAt(i);
			xmlWriter.addNested(FRAME_TAG, frame);
		}
		xmlWriter.end();

		xmlWriter.addInt(SEQUENCE_TAG, outputSequence);

		xmlWriter.startWithLength(OUTPUTS_TAG, outputs.size());
		for (int i = 0; i < outputs.size(); i++)
		{
			StackOutput outputInfo = outputs.elementAt(i);
			xmlWriter.addNested(OUTPUT_TAG, outputInfo);
		}
		xmlWriter.end();
	}

	/**
	 * Preferences are loaded first into the shared preferences object, and the frame file counter
	 * is reset before frames load. Any exception stops loading at that point and is only printed.
	 */
	private void readXml(XmlStore xmlStore)
	{
		try
		{
			XmlStore child2 = xmlStore.getChildStore(PROJECT_NAME);
			
			(new PropertiesStore(this)).loadProperties(child2, PREFERENCES_TAG);

			CachedImage.resetFileCounter();
			
			XmlEntry framesTag = child2.getEntry(FRAMES_TAG);
			frames.clear();
			int lengths;
			// Frames are rebuilt in file order, so the saved stack order is kept.
			if ((lengths = framesTag.size()) >= 0)
			{
				for (int i = 0; i < lengths; i++)
					frames.add(CachedImage.load(framesTag, FRAME_TAG, this));
			}
			
			outputSequence = 0; // In case old file lacks SEQUENCE_TAG
			outputSequence = child2.getInt(SEQUENCE_TAG);
			
			XmlEntry outputsTag = child2.getEntry(OUTPUTS_TAG);
			outputs.clear();
			if ((lengths = outputsTag.size()) >= 0)
			{
				for (int i = 0; i < lengths; i++)
					outputs.add(StackOutput.load(outputsTag, OUTPUT_TAG, this));
			}

			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
