package com.quarebex.stacker.engine;

import com.quarebex.util.xml.ElementWriter;
import com.quarebex.util.xml.XmlChildReader;
import com.quarebex.util.xml.XmlReader;
import com.quarebex.util.xml.XmlWriter;
import com.quarebex.stacker.gui.PreferenceDefaults;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Holds the descriptor, and optionally the registration parameters and cached
 * preview images, for a stack image.
 */
public class PreviewCache implements ElementWriter
{
    
    /** Moves the cache file and source paths that lie in oldDir into newDir. */
    public void relocate(File oldDir, File newDir)
    {
        // The trailing separator makes only paths inside oldDir match. For example, with oldDir
        // "/a/b" the path "/a/bc/x" is left alone.
        String oldPath = oldDir.getPath() + File.separator;
        String newPath = newDir.getPath() + File.separator;
        if ( ( unregisteredCacheFile != null ) && unregisteredCacheFile.startsWith(oldPath) )
            unregisteredCacheFile = newPath + unregisteredCacheFile.substring(oldPath.length());
        if ( ( registeredCacheFile != null ) && registeredCacheFile.startsWith(oldPath) )
            registeredCacheFile = newPath + registeredCacheFile.substring(oldPath.length());
        // The source image path is moved by the same rule as the two cache files.
        String oldStackFrameName = getSource().getPath();
        if (oldStackFrameName.startsWith(oldPath))
            getSource().setFile(new File(newPath + oldStackFrameName.substring(oldPath.length())));
    }

    /** Return the image descriptor for this PreviewCache */
    public SourceFile getSource() { return source; }

    /** The descriptor of the image, in order to find it and read it in. */
    private SourceFile source;

    private String description;
    
    /** Registration parameters for this image. */
    private RegistrationParameters registration;
    
    /** Brightness correction parameters. */
    private BrightnessCorrectionParameters brightness;

    private boolean dirty = false;

    // Where this SourceFile came from
    private Project project;

    public PreviewCache(Project project, SourceFile source)
    {
        this.project = project;
        this.source = source;
        // The references start empty, so get() returns null rather than failing. Cached images may
        // be reclaimed whenever memory is short.
        unregisteredImageRef = new WeakReference<BufferedImage>( null );
        registeredImageRef = new WeakReference<BufferedImage>( null );
    }

    /** 
     * The number used in the name of the next preview file written out.
     */
    private static int nextFileIndex = 0; // Used as an incrementor
    public static void resetFileIndex()
    {
        nextFileIndex = 0;
    }

    /**
     * Checks the two cache file names: forgets those whose files are missing or
     * unreadable, and moves nextFileIndex past the numbers in the names so that
     * new preview files don't get a conflicting name.
     */
    private void scanExistingFiles()
    {
    	for ( String name : new String[] { unregisteredCacheFile, registeredCacheFile } )
    	{
    		if ( name != null )
    		{
    			File file = new File( name );
    			if ( !file.exists() || !file.canRead() )
				{
    				// Identity comparison works because name is the very String taken from the
    				// field.
    				if ( name == unregisteredCacheFile )
	    				unregisteredCacheFile = null;
    				if ( name == registeredCacheFile )
	    				registeredCacheFile = null;
				}

    			// Takes the text between the last "-" and a dot plus three-letter extension. For
    			// example, "-Aligned-12.jpg" gives "12", which raises nextFileIndex to at least
    			// 13. This also runs for missing files, so their numbers are never reused.
    			String digits = name.substring( name.lastIndexOf( "-" ) + 1,
                                                name.length() - 4 );
    			try
				{
    				int v = Integer.parseInt( digits );
    				if ( v >= nextFileIndex )
    					nextFileIndex = v + 1;
				}
    			catch ( NumberFormatException e )
				{
    				// A non-numeric name leaves nextFileIndex unchanged.
    				System.err.println( "Ill-formed name for preview image: " + name );
				}
    		}
    	}
    }
    

    public String getSourceName()
    {
        return source.getPath();
    }

	public void refresh()
	{
        OpenedImageFile.openImage( project, source.getPath(), true )
                .takePreviewImage();
	}
    
    
    /* Absolute file name of the cached preview image for this frame,
     * without registration applied, or null.
     */
    String unregisteredCacheFile;

	/** A WeakReference to the unregistered preview image. */
    private WeakReference<BufferedImage> unregisteredImageRef;
    
    /** Guards unregisteredCacheFile and unregisteredImageRef. */
    private Object unregisteredLock = new Object();
    
    /* Absolute file name of the cached preview image for this frame,
     * with registration applied, or null.
     */
    String registeredCacheFile;
    
	/** A WeakReference to the registered preview image. */
    private WeakReference<BufferedImage> registeredImageRef;

    /** Guards registeredCacheFile and registeredImageRef. */
    private Object registeredLock = new Object();

    /** Whether unregistered preview images are cached in files. */
    private static boolean unalignedCacheEnabled = false;
    /** Whether registered preview images are cached in files. */
    private static boolean registeredCacheEnabled = false;

    /** Set once the settings below have been loaded. */
    private boolean settingsLoaded = false;

    // Preference values that the cached images were made with.
    private int cachedBorder = 0;
    private float cachedBrightness;
    private boolean cachedFlag;
    private String cachedMaskName = "";
    private boolean cachedAutoAlign;
    
    /** Primes the PreviewCache Settings. */
    private void loadSettings()
    {
        // For preview downsizing...
        cachedAutoAlign = Project.getEffectivePreferences().getBoolean(
				PreferenceDefaults.manageZsDisplaysKey );
        // Each stored value must be read exactly as checkSettingsChanged reads it. Otherwise every
        // check would report a change and delete the cache files.
        cachedBrightness = Project.getEffectivePreferences().getFloat(
        		PreferenceDefaults.presizeWorkingScaleKey );
        cachedFlag = Project.getEffectivePreferences().getBoolean(
        		PreferenceDefaults.ignoreExifOrientationKey );
        cachedBorder = 0;
		// The border is 0 when prerotation is off. The degrees are truncated to an int, so 2.2 and
		// 2.7 both give 2.
		if ( Project.getEffectivePreferences().getBoolean( PreferenceDefaults.prerotationSelectedKey ) )
	        cachedBorder = (int) Project.getEffectivePreferences()
					.getFloat( PreferenceDefaults.prerotationDegreesKey );
        // The mask name is empty when precrop is off.
        cachedMaskName = "";
        if ( Project.getEffectivePreferences().getBoolean(
        			PreferenceDefaults.precropSelectedKey ) )
	        cachedMaskName = Project.getEffectivePreferences()
	        			.getProperty( PreferenceDefaults.precropLimitsStringKey );

        this.settingsLoaded = true;
    }
    
    
    /** 
     * Compares the current preference settings vs. the old stored settings.<br>
     * If the settings have changed, older scratch image files are deleted, and the Preview Cache
     * is updated with the new/current settings.  
     */
    private void checkSettingsChanged()
    {
    	// First call: just remember the current settings.
    	if ( !settingsLoaded )
    	{
    		// The first call only records the settings; nothing is deleted.
    		loadSettings();
    	}
    	else
    	{
	    	// If the settings in question did change, delete both preview cached file(s).
	    	boolean changed = false;
	    	float tempFloat = 0f;
	    	int tempInt = 0;
	    	boolean tempBool = false;
	    	String tempString = "";
	    	boolean tempAutoAlign = false;
    	
	        tempFloat = Project.getEffectivePreferences().getFloat(
	        		PreferenceDefaults.presizeWorkingScaleKey );
	        if ( cachedBrightness != tempFloat )
	        	changed = true;
	                
	        // Get auto align setting
	        tempAutoAlign = Project.getEffectivePreferences().getBoolean(
					PreferenceDefaults.manageZsDisplaysKey );
	        if ( cachedAutoAlign != tempAutoAlign )
	        	changed = true;
	        
	        // Get border setting
	        tempInt = 0;
			if ( Project.getEffectivePreferences().getBoolean( PreferenceDefaults.prerotationSelectedKey ) )
		        tempInt = (int) Project.getEffectivePreferences()
						.getFloat( PreferenceDefaults.prerotationDegreesKey );
	        if ( cachedBorder != tempInt )
	        	changed = true;
	        
	        // Get flag setting
	        tempBool = Project.getEffectivePreferences().getBoolean(
	        		PreferenceDefaults.ignoreExifOrientationKey );
	        // For booleans, XOR is true exactly when the two values differ.
	        if ( cachedFlag ^ tempBool )
	        	changed = true;
	        
	        // Get crop setting
	        tempString = "";
	        if ( Project.getEffectivePreferences().getBoolean(
	        			PreferenceDefaults.precropSelectedKey ) )
		        tempString = Project.getEffectivePreferences()
		        			.getProperty( PreferenceDefaults.precropLimitsStringKey );
	        if ( !cachedMaskName.equals( tempString ) )
	        	changed = true;
	                  
	        // On any change, both cache files are deleted and both in-memory images are dropped.
	        // The new settings are then recorded so the next check compares against them.
	        if ( changed )
	        {
			    // Delete the preview files and clear the caches.
			    if ( unregisteredCacheFile != null )
			    {
			    	File file = new File( unregisteredCacheFile );
			    	file.delete();
			    	unregisteredCacheFile = null;
			    }
			    unregisteredImageRef = new WeakReference<BufferedImage>( null );
			    synchronized ( registeredLock )
			    {
				    if ( registeredCacheFile != null )
				    {
				    	File file = new File( registeredCacheFile );
				    	file.delete();
				    	registeredCacheFile = null;
				    }
				    registeredImageRef = new WeakReference<BufferedImage>( null );
			    }
			    // Remember the new settings.
			    loadSettings();
	        }
    	}
    }
    
        
    /** Returns the preview image for this description that does not have
     * registration applied.  The image is returned from memory or a cached
     * file, if available, otherwise it is read from the original source.
     * 
     * If there is a problem reading the cached file, we fall back onto the path of
     * generating a new preview image from the original source.
     */
    public BufferedImage getUnregisteredPreviewImage()
    {
    	BufferedImage output = null;

        // The lock is held for the whole lookup, so a concurrent caller waits instead of
        // generating a second copy.
        synchronized ( unregisteredLock )
        {
        	// Check first, so this always runs,
        	//   no matter whether the output is found in the cache
        	//   or has to be generated.
        	checkSettingsChanged();
        	
	        // Get a preview image from memory, if possible.
	        if ( unalignedCacheEnabled )
	        {
		        // The in-memory copy is used only while unregistered file caching is enabled.
		        output = unregisteredImageRef.get();
		        if ( output != null )
		        {
		            System.out.println( "getUnregisteredPreviewImage(" + source.getName() + ") finds cached image in memory." );
		        }
	        }
	        if ( output == null 
	        		 && unalignedCacheEnabled
		             && unregisteredCacheFile != null )
	        {
		        try
		        {
		        	
		        	long s = System.currentTimeMillis();
		            // ImageIO.read returns null when no reader handles the file; that case also
		            // falls through to reading the source below.
		            output = ImageIO.read( new File( unregisteredCacheFile ) );
		            long e = System.currentTimeMillis();
		            System.out.println( "read time = " + (e-s) * 0.001 + " seconds" );
		            unregisteredImageRef = new WeakReference<BufferedImage>( output );
		            System.out.println( "getUnregisteredPreviewImage(" + source.getName() + ") successful read from cache file." );
		        }
		        catch ( IOException e )
		        {
		        	// Failed to read or find the cached file, ask for a new one to be generated.
		            unregisteredCacheFile = null;
		        }
	        }
	        
	        // Cache version was not available or failed reads
	        if ( output == null )
	        {
		    	// Must read from the original source file.
		    	output = OpenedImageFile.open( project,
		                    getSource().getPath() ).takePreviewImage();
		    	System.out.println( "getUnregisteredPreviewImage(" + source.getName()
		                            + ") successful read from original source." );
		    	// Save a cached copy.
		    	if ( unalignedCacheEnabled
		                 && output != null )
		    	{
		    		// The callback sets unregisteredCacheFile to the written path, or to null if
		    		// the write fails. With overlapped I/O it runs later, on the writer thread.
		    		writePreviewFile( output, "-Unaligned-",
	                        new PathCallback()
		                {
	                            @Override
	                            void setPath( String path )
	                            {
	                                unregisteredCacheFile = path;
	                            }
		                } );
		    	}
		    	// The weak reference is set even when file caching is disabled.
		    	unregisteredImageRef = new WeakReference<BufferedImage>( output );
	        }
        }
        
        return output;
    }

    
    /** Returns the preview image for this description that has
     * registration applied.  The image is returned from memory or a cached
     * file, if available, otherwise it is read from the original source
     * and the registration and brightness correction are applied.
     * 
     * If there is a problem reading the cached file, we fall back onto the path of
     * generating a new preview image from the original source.
     */
    public BufferedImage getRegisteredPreviewImage()
    {
    	BufferedImage output = null;

    	// Check first, so this always runs,
    	//   no matter whether the output is found in the cache
    	//   or has to be generated.
    	synchronized ( unregisteredLock )
    	{
    		checkSettingsChanged();
    	}
    	synchronized ( registeredLock )
        {
	        
	    	// Get a preview image from memory, if possible.
	        if ( registeredCacheEnabled )
	        {
		        output = registeredImageRef.get();
		        if ( output != null )
		        {
		            System.out.println( "getRegisteredPreviewImage(" + source.getName()
		                            + " finds cached image in memory." );
		        }
	        }
	        if ( output == null )
	        {
		        if ( registeredCacheEnabled
		                 && registeredCacheFile != null )
		        {
		            try
		            {
		                output = ImageIO.read( new File( registeredCacheFile ) );
		                registeredImageRef = new WeakReference<BufferedImage>( output );
			            System.out.println( "getRegisteredPreviewImage(" + source.getName()
			                                + " successful read from cache file." );
		            }
		            catch ( IOException e )
		            {
		            	System.out.println( "StackFrameDescription:getRegisteredPreviewImage read failed, mCachedRegisteredImageFileName = " + registeredCacheFile );
		                registeredCacheFile = null;
		            }
		        }
	        }
	    	
	    	// Cache version was not available.
	        if ( output == null )
	        {
	        	// Read the source image and apply registration and brightness correction.
	            OpenedImageFile ifileColor = OpenedImageFile.open( project,
	                            getSource().getPath() );
	
	            Canvas canvasColor = ifileColor.getFloatImage();
	            // The float image is taken before the opened file is disposed.
	            ifileColor.dispose(); //file is no longer needed
	
	            Canvas canvasColorProcessed = project
	                            .transformImage( canvasColor, registration );
	            if ( brightness != null )
	            {
		            brightness.apply( canvasColorProcessed );
	            }
	
		        canvasColor = null;
	            System.out.println( "getRegisteredPreviewImage successful read from source file, calling saveRegisteredPreviewImage" );
	            // This call takes registeredLock again; Java monitors are reentrant, so the thread
	            // does not block on itself.
	            output = setSource( canvasColorProcessed );
	        }
	        
	
	        if ( output == null )
	        	throw new RuntimeException( "Unexpected null result for StackFrameDescription:getRegisteredPreviewImage on " + source.getName() );
	        
	        // applyToImage modifies the image in place. Dropping the reference makes the next call
	        // reload or rebuild the image instead of adjusting it a second time.
	        if ( GammaLut.getInstance() != null )
	        {
	            // The gamma is applied to a copy, so the cached and stored image stays uncorrected.
	            output = new BufferedImage( output.getColorModel(), output.copyData( null ),
	                                        output.isAlphaPremultiplied(), null );
	            GammaLut.getInstance().applyToImage( output );
	            // Force an image reload next time.
	        	registeredImageRef = new WeakReference<BufferedImage >( null );
	        }
        }
        
        return output;
    }
    
    
    /** Converts newly registered data to a preview image and, if the
     * cache file has not yet been created, saves it there.
     * 
     * @param canvas The registered image data.
     * 
     * @return The preview image.
     */
    public BufferedImage setSource( Canvas canvas )
    {
    	BufferedImage output = null;
    	System.out.println( "StackFrameDescription:saveRegisteredPreviewImage called for " + source.getName() );
    	
    	synchronized ( registeredLock )
        {
    		// Convert without the gamma lookup table.
    		GammaLut.pushEnabled( false );
		
    		// The conversion runs with the gamma table disabled, and popEnabled restores the
    		// caller's state; the push and pop must stay paired.
    		output = canvas.toBufferedImage( 0, 0, true );
            registeredImageRef = new WeakReference<BufferedImage>( output );
    		GammaLut.popEnabled(); // Pop original value.
    
    		// Save a cached copy, if appropriate.
            if ( registeredCacheFile == null
                     && registeredCacheEnabled
                     && output != null )
            {
                // A file is written only when none exists yet and registered caching is enabled.
                writePreviewFile( output, "-Aligned-",
                        new PathCallback()
                        {
                            @Override
                            void setPath( String path )
                            {
                                registeredCacheFile = path;
                            }
                        } );
            }
        }
    	
		return output;
    }

    File newCacheFile( String infix )
    {
        String extension = "." + getFormatName();

        // For example, infix "-Aligned-", index 7 and format "jpg" give "-Aligned-7.jpg". The
        // static index makes each name unique among the caches in a run.
        String fileName;
        synchronized ( PreviewCache.class )
        {
            fileName = infix + nextFileIndex + extension;
            nextFileIndex++;
        }

        File dir  = project.getPreviewDir();
        File cacheFile = new File( dir, fileName );

        return cacheFile;
    }

    /** The preferred file type for saving files */
    String getFormatName()
    {
    	return Project.getPreferences().getProperty(
    			PreferenceDefaults.saveImageScreenPreviewFileTypeKey);
    }

    /**
     * An inner class, so setPath can store into this cache's fields.
     */
    abstract class PathCallback
    {
        abstract void setPath( String path );
    }

    /**
     * Counts preview writes that are in progress, across all caches.
     */
    static AtomicInteger activeWriters = new AtomicInteger( 0 );
    
    // Writes the image to a new preview file, retrying on failure, and passes
    // the file's path (or null if it could not be written) to the callback.
    void writePreviewFile( final BufferedImage image, final String infix, 
                           final PathCallback callback )
    {
        final File cacheFile = newCacheFile( infix );
        
        // The runnable that does the writing.
        Runnable writeFile = new Runnable()
        {
            @Override
            public void run()
            {
                String result = null;
                File file = null;
                int maxRetry = 5;
                int tries = 0;
                boolean done = false;
                // Creates the preview directory if it does not exist.
                cacheFile.getParentFile().mkdirs();
                // At most five attempts, with sleeps of 1, 2, 3 and 4 seconds between them. After
                // the fifth failure the trace is printed and done stays false.
                while ( !done && tries < maxRetry )
                {
                    try
                    {
                        file = cacheFile;
                        String readerFormatName = getFormatName();
                        Iterator<ImageWriter> writerIterator = ImageIO.getImageWritersByFormatName( readerFormatName );
                        if ( !writerIterator.hasNext() )
                        {
                            throw new IllegalStateException( "No writers found" );
                        }
                        ImageWriter writer = (ImageWriter) writerIterator.next();
                        ImageOutputStream ios = null;
                        try
                        {
                            ios = ImageIO.createImageOutputStream( file );
                            writer.setOutput( ios );

                            ImageWriteParam param = writer.getDefaultWriteParam();
                            // Compression settings are applied only for the "jpg" format name;
                            // other formats use the writer defaults.
                            if ( readerFormatName.equals( "jpg" ) )
                            {
                                param.setCompressionMode( ImageWriteParam.MODE_EXPLICIT );
                                param.setCompressionType( "JPEG" );
                                param.setCompressionQuality(
                            	    	Project.getPreferences().getFloat( 
										PreferenceDefaults.saveImageScreenPreviewCompressionValueKey ) );
                            }

                            writer.write( null, new IIOImage( image, null, null ), param );
                        }
                        finally
                        {
                            // The writer is disposed whether or not the write succeeded.
                            writer.dispose();
                            if ( ios != null )
                                ios.close();
                        }
                        done = true;
                        if ( tries > 0 )
                        {
                            System.out.println( "Successfully wrote preview file " + file );
                        }
                    }
                    catch ( Exception exc )
                    {
                        tries++;
                        if ( tries < maxRetry )
                        {
                            System.out.println( "Unable to write preview file " + file + ", retrying..." );
                            try
							{
								// The wait grows with each failure.
								Thread.sleep( 1000 * tries );
							}
                            catch ( Exception dontcare )
							{
							}
                        }
                        else
                        {
                        	exc.printStackTrace();
                        }
                    }
                }

                if ( done )
                    result = cacheFile.getAbsolutePath();

                // Always called, with null when the write failed, so the cache field never keeps a
                // path to an unwritten file.
                callback.setPath( result );
                System.out.println( "Done writing preview file " + cacheFile );
                // Releases this writer's slot.
                activeWriters.addAndGet( -1 );
            }
        };

        // Limit the number of concurrent writes.
        while ( activeWriters.get() >= 2 )
        {
            try
			{
				Thread.sleep( 50 );
			}
            catch ( InterruptedException ex )
			{
				;
			}
        }

        // The loop above waits while two writes are in progress; the runnable gives the slot back
        // when it finishes.
        activeWriters.addAndGet( 1 );

        // With overlapped I/O this method returns before the file is written and before the
        // callback sets the path.
        if ( project.isOverlappedIo() )
        {
            System.out.println( "Asynchronously writing preview file " + cacheFile );
            new Thread( writeFile ).start();
        }
        else
        {
            System.out.println( "Synchronously writing preview file " + cacheFile );
            writeFile.run();
        }
    }
    
    /** Forgets the cache files and drops the in-memory images, so they
     * are recomputed when needed.
     */
    public void clearCache()
    {
    	// The files are forgotten but not deleted.
    	registeredCacheFile = null;
    	registeredImageRef.clear();
    	unregisteredCacheFile = null;
    	unregisteredImageRef.clear();
    }

    /** Returns the image, as read from the original file. */
    public Canvas getAlignmentData()
    {
    	OpenedImageFile file = OpenedImageFile.open( project, source.getPath() );
    	Canvas output = file.getFloatImage();
    	return output;
    }
    
    /**
     * Discard cached version we had of image.
     * The image will be reloaded or recomputed when needed.
     */
    public void discardCache()
    {
    	// Closes the opened source image so it is read again on next use.
    	OpenedImageFile.close( source.getPath() );
    }
    
    /** Set a label to be used for the frame.
     * If this label is null, the original source file name is used.
     */
    public void setDescription( String description )
    {
        this.description = description;
    }

    /** Get the label used for the frame.  This is either
     * the custom-set label, or the source's original file label.
     */
    public String getDescription()
    {
    	String output = this.description;
    	if ( output == null )
    		output = source.getName();
    	return output;
    }
    
    /** Sets the registration parameters for this image */
    public void setRegistration( RegistrationParameters registration )
    {
        // Throw away the registered scratch file and image when the registration changes.
        if ( registration == null || !registration.isSameAs( this.registration ) )
            registeredImageRef = new WeakReference<BufferedImage>( null );
        if ( registeredCacheFile != null
              && ( registration == null || !registration.isSameAs( this.registration ) ) )
        {
            File file = new File( registeredCacheFile );
            file.delete();
            registeredCacheFile = null;
        }
        this.registration = registration;
    }
    
    /** Get the registration parameters */
    public RegistrationParameters getRegistration()
    {
        return registration;
    }

    /**
     * Sets the brightness correction parameters for this image
     */
    public void setBrightness( BrightnessCorrectionParameters brightness ) 
    {
        this.brightness = brightness;
    }

    /**
     * Get the brightness correction parameters for this image
     */
    public BrightnessCorrectionParameters getBrightness()
    {
        return brightness;
    }

    public void setDirty( boolean d )
    {
        dirty = d;
    }
    
    public boolean isDirty()
    {
    	return dirty;
    }

    /** Enables caching of registered preview images in files. */
    public static void setRegisteredCacheEnabled( boolean v )
    {
    	registeredCacheEnabled = v;
    }
    
    /** Enables caching of unregistered preview images in files. */
    public static void setUnalignedCacheEnabled( boolean v )
    {
    	unalignedCacheEnabled = v;
    }
    

    /**
     * Construct a new PreviewCache object based on this one, but with a copy
     * of the given registration parameters installed.
     */
    public PreviewCache copyWithRegistration( RegistrationParameters registration )
    {
    	// The new cache starts with no cache file names and empty image references.
    	PreviewCache output = new PreviewCache( project, source );
    	if ( this.brightness != null )
    	{
    		output.setBrightness( this.brightness.copy() );
    	}
        // registration must not be null. Copying keeps the two caches from sharing parameter objects.
        output.setRegistration( registration.copy() );
    	return output;
    }

    ///////////////////// utilities for saving and loading from XML.

    static String sourceKey = "ImageSource";
    static String descriptionKey = "Description";
    static String registrationKey = "RegistrationParameters";
    static String brightnessKey = "BrightnessCorrectionParameters";
    static String cachedRegisteredKey = "CachedRegScreenImage";
    static String cachedUnregisteredKey = "CachedUnregScreenImage";

    /** Writes this object to the XML stream; cache files are saved by name only. */
    @Override
    public void write( XmlWriter stream )
    {
        stream.writeObject( sourceKey, source );
        stream.writeString( descriptionKey, description );
        stream.writeObject( registrationKey, registration );
        stream.writeObject( brightnessKey, brightness );
        // Only the file name is stored; readFilePath resolves it against the project's preview
        // directory on load.
        writeFileName( stream, cachedUnregisteredKey, unregisteredCacheFile );
        writeFileName( stream, cachedRegisteredKey, registeredCacheFile );
    }
    
    private void writeFileName( XmlWriter stream, String key, String fileName )
    {
    	String ref = null;
    	if ( fileName != null )
    	{
    		File image = new File( fileName );
    		ref = image.getName();
    	}
    	stream.writeString( key, ref );
    }

    /** Returns the shared PreviewCache object that previously
        had been saved to a file. */
    public static PreviewCache load( XmlReader stream, String key,
                                        Project project )
    {
        PreviewCache pvc = null;
        try
        {
            XmlChildReader child = stream.readNestedObject( key );
            if ( child.hasReference() )
                pvc = (PreviewCache) child.getReference();
            else
            {
                SourceFile sf = SourceFile.fromStore( child, sourceKey );
                pvc = new PreviewCache( project, sf );
                try
				{
					pvc.description = child.readString( descriptionKey );
				}
                catch ( XmlReader.FormatException exc )
				{
					pvc.description = null;
				}
                // registeredCacheFile is still null here, so setRegistration never deletes a file
                // during load.
                pvc.setRegistration( RegistrationParameters.load( child, registrationKey ) );
                pvc.setBrightness( BrightnessCorrectionParameters.load( child, brightnessKey ) );
                pvc.registeredCacheFile = readFilePath( child, cachedRegisteredKey, project );
                pvc.unregisteredCacheFile = readFilePath( child, cachedUnregisteredKey, project );
                // Runs after both names are set, so missing files are forgotten and nextFileIndex
                // moves past every stored number.
                pvc.scanExistingFiles();
                child.setReference( pvc );
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        return pvc;
    }

    /** Returns an absolute path for the preview image file. */
    private static String readFilePath( XmlReader stream, String key, Project project )
    {
        String filePath = null;
        try
        {
            String ref = stream.readString( key );
            if ( ref != null )
            {
	            File dir  = project.getPreviewDir();
	            File image = new File( dir, ref );
	            // A name that resolves outside the preview directory, such as "../x.jpg" or
	            // "sub/x.jpg", is ignored and the path stays null.
	            if ( isDirectlyInside( dir, image ) )
	                filePath = image.getAbsolutePath();
            }
        }
        catch ( XmlReader.FormatException exc )
        {
        }
        return filePath;
    }

    /** Returns true if the file lies directly in the given directory. */
    private static boolean isDirectlyInside( File dir, File file )
    {
        try
        {
            File parent = file.getCanonicalFile().getParentFile();
            // Canonical forms are compared so that "." or ".." in either path cannot change the
            // result. An IOException gives false.
            return parent != null && parent.equals( dir.getCanonicalFile() );
        }
        catch ( IOException e )
        {
            return false;
        }
    }

}
