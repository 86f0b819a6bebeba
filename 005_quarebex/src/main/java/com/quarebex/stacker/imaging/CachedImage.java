package com.quarebex.stacker.imaging;

import com.quarebex.util.xml.XmlEntry;
import com.quarebex.util.xml.XmlStore;
import com.quarebex.util.xml.XmlWritable;
import com.quarebex.util.xml.XmlWriter;
import com.quarebex.stacker.gui.PreferenceDefaults;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Cached preview image data for screen display, together with the registration
 * and brightness parameters of one source image. Preview images may be written
 * to the project's preview directory and are reloaded from there on demand.
 */
public class CachedImage implements XmlWritable {
    private ImageSource imageSource; // Source image
    private RegistrationParameters registration; // Registration parameters
    private BrightnessCorrectionParameters brightness; // Brightness correction parameters
    private boolean ready = false; // Ready flag
    private StackProject project; // Originating project, for callbacks
    private String unalignedPath; // Cache pathname for unaligned image
    private String alignedPath;   // Cache pathname for aligned image
    
    /**
     * Changes absolute pathnames when project has moved
     */
    public void relocate(File oldDirectory, File newDirectory) {
        // Only pathnames that begin with the old directory's path are rewritten, keeping the rest
        // of the path. For example, with old "/a/p" and new "/b/p", "/a/p/prev/-Aligned-3.jpg"
        // becomes "/b/p/prev/-Aligned-3.jpg".
        String oldName = oldDirectory.getPath();
        String newName = newDirectory.getPath();
        if (unalignedPath != null && unalignedPath.startsWith(oldName)) {
            unalignedPath = newName + unalignedPath.substring(oldName.length());
        }
        if (alignedPath != null && alignedPath.startsWith(oldName)) {
            alignedPath = newName + alignedPath.substring(oldName.length());
        }
    }

    /**
     * 
     * @return ImageSource from which the CachedImage was created
     */
    public ImageSource getImageSource() {
        return this.imageSource;
    }
    
    public CachedImage(StackProject project, ImageSource imageSource) {
        this.project = project;
        this.imageSource = imageSource;
    }

    /**
     * Shared by every instance, so each new preview file gets its own number within one counter
     * run. restoreCache raises it past the indexes already used by loaded names.
     */
    private static int fileCounter = 0; // For use in generating names for preview image files

    public static void resetFileCounter() {
    	fileCounter = 0;
    }
    
    /**
     * Drops cache pathnames whose files are missing or unreadable and determines
     * the greatest file index that has already been used, so as not to overwrite anything.
     */
    private void restoreCache() {   	
    	// The array holds the same String objects as the fields, so the identity tests below tell
    	// which field an entry came from.
    	for (String pathname: new String[] {unalignedPath, alignedPath})
    		if (pathname != null) {		
    			File f = new File(pathname);
    			if (!f.exists() || !f.canRead()) {
    				if (pathname == unalignedPath)
    					unalignedPath = null;
    				if (pathname == alignedPath)
    					alignedPath = null;
    			}
    			// Takes the index between the last hyphen and the four-character extension:
    			// "-Aligned-12.jpg" gives 12 and lifts the counter to at least 13. This runs even
    			// for a name just dropped as missing, so its number is not reused.
    			int hyphen = pathname.lastIndexOf("-");
    			String counterAsString = pathname.substring(hyphen+1, pathname.length()-4);
    			try {
    				int counterAsInt = Integer.parseInt(counterAsString);
    				if (counterAsInt >= fileCounter)
    					fileCounter = counterAsInt+1;
    			}
    			catch (NumberFormatException e) {
    				// A name without a numeric index is only reported; the counter stays as it is.
    				System.err.println("Ill-formed name for preview image: "+pathname);
    			}
    		}
    }
    
    public String getSourceName() {
        return imageSource.getPath();
    }

    public void prefetch() {
        OpenedImageFile.open(project, imageSource.getPath()).takeImage();
    }

    // Settings that affect the preview images, as captured the last time they were checked.
    // If any of these change, cached images are obsolete.
    private float capturedExposure;
    private int capturedShift;
    private boolean parametersCaptured=false;

    /** Retrieve parameters which affect the computed image. If none of these have changed,
     *  we can reuse saved images. */
    private void captureParameters() {
        // The captured value comes from the working-scale preference. The shift is the prerotation
        // angle truncated to an int, and 0 when prerotation is off, so 12.7 degrees is recorded as
        // 12.
        capturedExposure = StackProject.getPreferences().getFloat(PreferenceDefaults.presizeWorkingScaleKey);
        capturedShift = 0;
        if (StackProject.getPreferences().getBoolean(PreferenceDefaults.prerotationSelectedKey))
        	capturedShift = (int)StackProject.getPreferences().getFloat(PreferenceDefaults.prerotationDegreesKey);
        parametersCaptured=true;
    }
    private void invalidateIfChanged() {
        // The first call only records the settings. Later calls delete both cache files and forget
        // their paths when either value differs exactly from the recorded one.
        if (parametersCaptured) {
            // Check parameters. If any changed, reset cache.
            float exp = StackProject.getPreferences().getFloat(PreferenceDefaults.presizeWorkingScaleKey);
            int shift = 0;
            if (StackProject.getPreferences().getBoolean(PreferenceDefaults.prerotationSelectedKey))
            	shift = (int)StackProject.getPreferences().getFloat(PreferenceDefaults.prerotationDegreesKey);
            if (capturedExposure != exp || capturedShift != shift) {
                if (unalignedPath != null) {
                    new File(unalignedPath).delete();
                    unalignedPath = null;
                }
                if (alignedPath != null) {
                    new File(alignedPath).delete();
                    alignedPath = null;
                }
                captureParameters();
            }
        }
        else
            captureParameters();
    }

    /**
     * Static, so caching is switched on or off for all instances at once. While it is off, cache
     * files are neither read nor written.
     */
    private static boolean writeUnaligned = false; // Whether preview images are written to cache files
    private static boolean writeAligned = false;

    /** 
     * Screen display image, unaligned.
     * @return preview image.
     */
    public BufferedImage getUnalignedImage() {
        BufferedImage cache = null;
        
        invalidateIfChanged(); // Clear cache if settings changed
        if (writeUnaligned && unalignedPath != null) {
            try {
                // An unreadable file drops the path, and the image is rebuilt from the source. A
                // null result from ImageIO also leads to a rebuild.
                cache = ImageIO.read(new File(unalignedPath));
            } catch (IOException e) {
                unalignedPath = null;
            }
        }        
        if (cache == null) {
            cache = OpenedImageFile.open(project, imageSource.getPath()).takeImage();            
            if (writeUnaligned && cache != null) {
                // Taking a name advances the shared counter. The directory is created first
                // because the preview directory may not exist yet. Write errors are only printed.
                File cacheFile = newCacheFile("-Unaligned-");
                File cacheDir = cacheFile.getParentFile();
                if (cacheDir != null)
                    cacheDir.mkdirs();
                unalignedPath = cacheFile.getAbsolutePath();
                try {
                    ImageIO.write(cache, "JPG", cacheFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return cache;
    }

    /** 
     * Aligned image data for screen display.
     * @return aligned preview image
     */
    public BufferedImage getRegisteredImage() {
        // The steps run in this order: take the full image data, release the opened file, apply
        // the registration transform, apply brightness correction if set, and then convert.
        BufferedImage cache = null;

        invalidateIfChanged(); // Clear cache if settings changed
        if (writeAligned && alignedPath != null) {
            try {
                cache = ImageIO.read(new File(alignedPath));
            } catch (IOException e) {
                alignedPath = null;
            }
        }
        if (cache == null) {
        		BufferedImage aligned=null;
        		alignedPath = null; // no usable cached image, so convert again
        		OpenedImageFile f = OpenedImageFile.open(project, imageSource.getPath());
        		FloatArrayYUVImage fimg = f.getImageData();
        		f.dispose();
        		fimg = project.transformImage(fimg, registration); // aligned
        		if (brightness != null)
        			brightness.applyTo(fimg); // brightness correction
        		aligned = alignImage(fimg);
        		cache=aligned;
        }
        
        if (ColorConverter.getListener() != null)
        	ColorConverter.getListener().show(cache);
        
        return cache;
    }

    /**
     * Converts only while no aligned path is recorded and returns null otherwise. When writing is
     * enabled, the new path is recorded before the file is written.
     */
    public BufferedImage alignImage(FloatArrayYUVImage result0) {
        BufferedImage cache = null;
        if (alignedPath == null) {
            ColorConverter.setEnabled(false);
            cache = result0.toImage(0,0,true);
            ColorConverter.reset();
            if (writeAligned) {
                File cacheFile = newCacheFile("-Aligned-");
                alignedPath = cacheFile.getAbsolutePath();
                try {
                    File cacheDir = cacheFile.getParentFile();
                    if (cacheDir != null)
                        cacheDir.mkdirs();
                    ImageIO.write(cache, "JPG", cacheFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return cache;
    }
    
    /**
     * Names are "<infix><n>.jpg" in the preview directory. For example, infix "-Aligned-" with
     * counter 7 gives "-Aligned-7.jpg" and leaves the counter at 8. restoreCache reads the number
     * after the last hyphen, which matches this pattern.
     */
    File newCacheFile(String infix) {
        String tail = infix + fileCounter + ".jpg";
        fileCounter++;
        File previewDir = project.getPreviewDirectory();
        return new File(previewDir, tail);
    }

    /**
     * @return image data read from the source image file
     */
    public FloatArrayYUVImage getRawImage() {
        return OpenedImageFile.open(project, imageSource.getPath()).getImageData();
    }

    /**
     * Releases storage connected to the original input files
     */
    public void clearSource() {
        OpenedImageFile.close(imageSource.getPath());
    }
	public void setRegistration(RegistrationParameters registration) {
        // The aligned preview depends on the registration, so its file is deleted and it is
        // rebuilt on the next request.
        if (alignedPath != null) {
            new File(alignedPath).delete();
            alignedPath = null;
        }
		this.registration = registration;
	}

	public RegistrationParameters getRegistration() {
		return registration;
	}

	public void setBrightness(BrightnessCorrectionParameters brightness) {
		this.brightness = brightness;
	}

	public BrightnessCorrectionParameters getBrightness() {
		return brightness;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public boolean isReady() {
		return ready;
	}

	public static void setWriteAligned(boolean writeAligned) {
		CachedImage.writeAligned = writeAligned;
	}
	
	public static void setWriteUnaligned(boolean writeUnaligned) {
		CachedImage.writeUnaligned = writeUnaligned;
	}
	
	static String imageSourceKey = "ImageSource";
	static String registrationKey = "RegistrationParameters";
	static String brightnessKey = "BrightnessCorrectionParameters";
	static String cachedRegImageKey = "CachedRegScreenImage";
	static String cachedUnregImageKey = "CachedUnregScreenImage";

	/**
	 * Cache paths are saved as bare file names. readPath joins them to the preview directory
	 * again, so they follow the project to a new location.
	 */
	public void saveState(XmlWriter parent) {
    	parent.addNested(imageSourceKey, imageSource);
    	parent.addNested(registrationKey, registration);
    	parent.addNested(brightnessKey, brightness);
    	writePath (parent, cachedUnregImageKey, unalignedPath);
    	writePath (parent, cachedRegImageKey, alignedPath);
    }
    private void writePath(XmlWriter parent, String key, String pathname) {
        String nameWithoutPath = null;
    	if (pathname != null)
    		nameWithoutPath = new File (pathname).getName(); 
    	parent.addString(key, nameWithoutPath);
    }

	public static CachedImage load(XmlStore parent, String key, StackProject project) {
	    CachedImage ci = null;
		try {
			// A referenced entry yields the CachedImage already built for it, so repeated
			// references share one object. On any exception the trace is printed and ci is
			// returned as far as it was built, possibly null.
			XmlEntry kid = parent.getEntry(key);
			if (kid.isReference())
				ci = (CachedImage)kid.getReference();
		    else {
			    ImageSource source = ImageSource.load(kid, imageSourceKey);
			    ci = new CachedImage(project, source);
			    // Registration is set while alignedPath is still null, so setRegistration deletes
			    // no cached file. Both paths are assigned only afterwards.
			    ci.setRegistration(RegistrationParameters.load(kid, registrationKey));
			    ci.setBrightness(BrightnessCorrectionParameters.load(kid, brightnessKey));
			    ci.alignedPath = readPath(kid, cachedRegImageKey, project);
			    ci.unalignedPath = readPath(kid, cachedUnregImageKey, project);
			    // Runs after both paths are set, so the counter covers both saved names.
			    ci.restoreCache();
			    kid.setReference(ci);
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
	    return ci;
	}
    private static String readPath(XmlStore src, String key, StackProject project) {
        // A missing key or a null name gives null.
        String pathname = null;
        try {
            String nameWithoutPath = src.getString(key);
            if (nameWithoutPath != null)
                pathname = new File(project.getPreviewDirectory(), nameWithoutPath).getAbsolutePath();
        } catch (XmlStore.NotFoundException e) {
        }
        return pathname;
    }
    
}
