/*
 * Holds one source frame of a stack together with its alignment kernel, its tone correction and
 * two preview caches, one unaligned and one aligned. Each preview getter runs under its own lock.
 * It first discards both previews if the preview-related preferences have changed. It then tries a
 * weakly held image in memory, then a JPEG file in the project's preview folder, and finally
 * rebuilds from the source file, optionally writing a new JPEG through writePreview. Preview files
 * are numbered by a static counter shared by all instances, and load raises that counter past the
 * numbers already used. writeState and load persist the source, the registration, the correction
 * and the bare preview file names.
 */
package com.quarebex.stacker.engine;

import com.quarebex.debug.xml.SourceItem;
import com.quarebex.debug.xml.XmlDocument;
import com.quarebex.debug.xml.XmlNode;
import com.quarebex.debug.xml.MetadataEntry;
import com.quarebex.stacker.gui.PreferenceKeys;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 *
 *  Represents a source file during the stacking pipeline, together with its
 *  registration and brightness correction parameters and its preview images.
 *  <ul>
 *  <li>  {@link #loadStackData()} returns the full image data.
 *  <li>  {@link #getUnregisteredPreviewImage2()} and
 *        {@link #getRegisteredPreviewImage2()} return images for display.
 *        Both may be cached in memory through weak references and on disk
 *        as JPEG preview files.
 *  </ul>
 */
public class InputImage implements SourceItem
{
   // ===========================================================================

   private SourceFile frame;

   /**
    * Used by getRegisteredPreviewImage2 through project.alignImage; replacing it through
    * setRegistration deletes the aligned preview file, whose pixels depend on it.
    */
   private InterpolationKernel registration; // registration parameters for this frame

   /**
    * Applied in place after alignment when non-null; null means the aligned preview gets no
    * correction.
    */
   private ToneAdjustment brightnessCorrection;
   private boolean aligned = false;

   private StackProject project;  // context for this frame

   /**
    * Absolute path of the unaligned JPEG preview, or null when there is none. It is set by the
    * writePreview callback (to null if the write failed) and cleared when the file can't be read
    * or the settings change.
    */
   String unregisteredPreviewFile;
   /**
    * Held weakly so the collector may drop the image; a cleared reference just sends the getter on
    * to the file or the source.
    */
   private WeakReference<BufferedImage> unregisteredImageRef;
   /**
    * Serializes getUnregisteredPreviewImage2 calls on this instance.
    */
   private Object unregisteredLock = new Object();

   // Cache of the aligned preview image, in memory and on disk.
   String registeredPreviewFile;
   /**
    * Held weakly like the unaligned one; getRegisteredPreviewImage2 resets it after the colour
    * converter has modified the returned image.
    */
   private WeakReference<BufferedImage> registeredImageRef;
   /**
    * Serializes getRegisteredPreviewImage2 and saveRegisteredPreviewImage on this instance.
    */
   private Object registeredLock = new Object();
   
   /**
    * Static, so the switch applies to every instance. When off, the getters skip the memory and
    * file caches, always rebuild from the source and never write preview files.
    */
   private static boolean unregisteredCacheEnabled = false;
   private static boolean registeredCacheEnabled = false;
   /**
    * Next number for preview file names, shared by all instances. newPreviewFile post-increments
    * it, and scanExistingPreviews raises it above every number found in loaded names.
    */
   private static int previewFileCounter = 0;

// ===========================================================================


   public void rebasePaths(File oldBase, File newBase)
      {
      // The trailing separator restricts matching to whole folder names; for example, old base
      // /a/b matches /a/b/x.jpg but not /a/bc/x.jpg.
      String oldEnd = oldBase.getPath()+File.separator;
      String newEnd = newBase.getPath()+File.separator;

      // Only paths lying under the old base are rewritten; any other path is left unchanged.
      if (unregisteredPreviewFile != null)
         if (unregisteredPreviewFile.startsWith(oldEnd))
            unregisteredPreviewFile = newEnd + unregisteredPreviewFile.substring(oldEnd.length());
      if (registeredPreviewFile != null)
         if (registeredPreviewFile.startsWith(oldEnd))
            registeredPreviewFile = newEnd + registeredPreviewFile.substring(oldEnd.length());

      // The source file is moved the same way; only a path starting with the old base is replaced.
      String path = getFrame().getPath();
      if (path.startsWith(oldEnd)) getFrame().setFile(
               new File(newEnd + path.substring(oldEnd.length())));
      }

// ===========================================================================

   public SourceFile getFrame() { return frame; }

// ===========================================================================

   public InputImage(StackProject project, SourceFile frame)
      {
      this.project = project;
      this.frame = frame;

      // Start with empty references so that get() simply returns null, and the getters need no
      // null check on the reference itself.
      unregisteredImageRef = new WeakReference<>(null);
      registeredImageRef = new WeakReference<>(null);
      }

// ===========================================================================

   public static void resetPreviewCounter()
      { previewFileCounter = 0; }

// ===========================================================================

   private void scanExistingPreviews()
      {
      // Runs from load after both paths have been rebuilt from saved names. Each non-null path is
      // dropped if its file is missing or unreadable, and its number is still fed into the
      // counter.
      for (String preview: new String[]{unregisteredPreviewFile,
                                        registeredPreviewFile})
         {
         if (preview != null)
            {
            File file = new File(preview);

            if (!file.exists() || !file.canRead())
               {
                  {
                  // Reference comparison works because preview is the very String object held in
                  // the field; if both fields hold the same object, both are cleared.
                  if (preview == unregisteredPreviewFile) unregisteredPreviewFile = null;
                  if (preview == registeredPreviewFile) registeredPreviewFile = null;
                  }
               }

            // Scan for the largest counter we have used so far.
            String name = preview.substring(preview.lastIndexOf("-") + 1, preview.length() - 4);
            // For a name such as ".../-Aligned-12.jpg", the text between the last '-' and the
            // four-character extension is "12", so the counter becomes at least 13. This also
            // happens for a path just dropped, so its number is not reused.
            try
               {
               int curr = Integer.parseInt(name);
               if (curr >= previewFileCounter)
                  previewFileCounter = curr + 1;
               }
            catch (NumberFormatException ex)
               {
               // A non-numeric name is only logged; the path stays set and the counter is
               // unchanged.
               System.err.println("Ill-formed name for preview image: " + preview);
               }
            }
         }
      }

// ===========================================================================

   /**
    *  Get the image name to show in the image list.  For now, just the
    *  path.
    */
   @Override
   public String getName2()
      { return frame.getPath(); }

// ===========================================================================

   /**
    *  Make sure the source image is loaded into the image cache.
    */
   public void refresh()
      {
      ImageFile image = ImageFile.open(project, frame.getPath(), true);

      // the whole purpose of this is just to make sure the image is down in the cache...
      image.takeCachedImage();
      }

// ===========================================================================

   private boolean brightnessCorrectionOn, linearize;
   private int smoothingRadius;
   private float brightnessScale;
   private String profileName = "";
   /**
    * Stays false until the first loadSettings; the first invalidateIfSettingsChanged call
    * therefore only records the snapshot and discards nothing.
    */
   private boolean settingsLoaded = false;

// ===========================================================================

   private void loadSettings()
      {
      // These fields are read only by invalidateIfSettingsChanged, as a snapshot of preferences to
      // compare against later; they do not drive any image processing here.
      brightnessCorrectionOn = StackProject.getPreferences().getBoolean(
               PreferenceKeys.manageZsDisplays);

      brightnessScale = StackProject.getPreferences().getFloat(
               PreferenceKeys.presizeWorkingScale);

      linearize = StackProject.getPreferences().getBoolean(
               PreferenceKeys.ignoreExifOrientation);

      // Zero when prerotationSelected is off; otherwise the float is truncated toward zero, so
      // 12.7 becomes 12 and a change from 12.2 to 12.9 goes unnoticed.
      smoothingRadius = 0;
      if (StackProject.getPreferences().getBoolean(PreferenceKeys.prerotationSelected))
         smoothingRadius = (int)StackProject.getPreferences().getFloat(
                  PreferenceKeys.prerotationDegrees);

      // Empty rather than null when precropSelected is off, so the equals comparison later has a
      // non-null receiver in that case.
      profileName = "";
      if (StackProject.getPreferences().getBoolean(PreferenceKeys.precropSelected))
         profileName = StackProject.getPreferences().getProperty(
                  PreferenceKeys.precropLimitsString);

      settingsLoaded = true;
      }

// ===========================================================================

   /**
    *  Discard the cached preview images and files if the preview-related
    *  preferences have changed since they were last read.
    */
   private synchronized void invalidateIfSettingsChanged()
      {
      if (!settingsLoaded) loadSettings();
      else
         {
         // Must read the same keys in the same way as loadSettings, or unchanged preferences would
         // compare as different and discard the previews on every call.
         boolean newManage = StackProject.getPreferences().getBoolean(
                  PreferenceKeys.manageZsDisplays);
         float newBrightnessScale = StackProject.getPreferences().getFloat(
                  PreferenceKeys.presizeWorkingScale);

         boolean newLinearize = StackProject.getPreferences().getBoolean(
                  PreferenceKeys.ignoreExifOrientation);

         int newRotation = 0;
         if (StackProject.getPreferences().getBoolean(PreferenceKeys.prerotationSelected))
            newRotation = (int)StackProject.getPreferences().getFloat(
                     PreferenceKeys.prerotationDegrees);

         String newProfileName = "";
         if (StackProject.getPreferences().getBoolean(PreferenceKeys.precropSelected))
            newProfileName = StackProject.getPreferences().getProperty(
                     PreferenceKeys.precropLimitsString);

         // Any difference discards both previews, each in file and in memory; the float is
         // compared exactly, and ^ on booleans is true when the two differ.
         if (brightnessScale != newBrightnessScale
                || smoothingRadius != newRotation
                || !profileName.equals(newProfileName)
                || brightnessCorrectionOn != newManage
                || linearize ^ newLinearize)
            {
            // The result of delete is ignored; the path is forgotten even if the file remains on
            // disk.
            if (unregisteredPreviewFile != null)
               {
               File file = new File(unregisteredPreviewFile);
               file.delete();
               unregisteredPreviewFile = null;
               }
            unregisteredImageRef = new WeakReference<>(null);
            if (registeredPreviewFile != null)
               {
               File file = new File(registeredPreviewFile);
               file.delete();
               registeredPreviewFile = null;
               }
            registeredImageRef = new WeakReference<>(null);

            // repopulate the settings variables
            loadSettings();
            }
         }
      }

// ===========================================================================

   /**
    *  {@return  an image per the source image file, taken from the
    *            preview cache if possible}
   */
   public BufferedImage getUnregisteredPreviewImage2()
      {
      BufferedImage image = null;

      synchronized(unregisteredLock)
         {
         // Done before any cache lookup, so a preview built under old settings is never returned.
         invalidateIfSettingsChanged();

         if (unregisteredCacheEnabled)
            {
            image = unregisteredImageRef.get();
            if (image != null)
                System.out.println("getUnregisteredPreviewImage("+frame.getName()+" finds cached image in memory.");
            }

         // Reached only on a memory miss with caching on and a known file.
         if ( image == null
                 && unregisteredCacheEnabled
                 && unregisteredPreviewFile != null)
            // Read from the file if we have one
            try
               {
               // ImageIO.read returns null for an unrecognized format, which leaves image null and
               // falls through to the source read below.
               image = ImageIO.read(new File(unregisteredPreviewFile));
               unregisteredImageRef = new WeakReference<>(image);
               System.out.println("getUnregisteredPreviewImage("+frame.getName()+" successful read from cache file.");
               }
            catch (IOException ex)
               {
               // Forgets an unreadable file so later calls go straight to the source; the file
               // itself is not deleted.
               unregisteredPreviewFile = null;
               }

         // Fallback for a cache miss, a failed read or disabled caching.
         if (image == null)
            {
            // read the file
            image = ImageFile.open(project, getFrame().getPath()).takeCachedImage();
            System.out.println("getUnregisteredPreviewImage("+frame.getName()+" successful read from original source.");

            // Save the file only if so directed
            if (unregisteredCacheEnabled && image != null)
               writePreview(image, "-Unaligned-", new PathCallback()
                  { @Override void setPath(String path) { unregisteredPreviewFile = path; }});

            // The memory reference is kept even with caching off, but the getter only reads it
            // back when caching is enabled. With overlapped I/O, unregisteredPreviewFile is set
            // later by the writer's callback rather than before this method returns.
            unregisteredImageRef = new WeakReference<>(image);
            }
         }

      return image;
      }

// ===========================================================================

   /**
    *  Get the aligned preview image, from the in-memory or on-disk cache
    *  if possible, otherwise by aligning and brightness-correcting the
    *  source image and saving the result as the registered preview.
    *
    *  @return  an image per the aligned source image.
    */
   public BufferedImage getRegisteredPreviewImage2()
      {
      BufferedImage alignedImage = null;

      synchronized(registeredLock)
         {
         // Run first so that neither the weak reference nor the file can return an image built
         // under old settings.
         invalidateIfSettingsChanged();
         
         if (registeredCacheEnabled)
            {
            alignedImage = registeredImageRef.get();

            if (alignedImage != null)
               System.out.println("getRegisteredPreviewImage("+frame.getName()+" finds cached image in memory.");
            }

         if (alignedImage == null)
             {
            // The preview file is read only when caching is enabled and a path is known.
            if ( registeredCacheEnabled && registeredPreviewFile != null)
               // Read from the file if we have one
                try
                   {
                   alignedImage = ImageIO.read(new File(registeredPreviewFile));
                   // Assign weak reference.
                   registeredImageRef = new WeakReference<>(alignedImage);
                   System.out.println("getRegisteredPreviewImage("+frame.getName()+" successful read from cache file.");
                   }
                catch (IOException ex)
                   {
                   System.out.println("StackFrameDescription:getRegisteredPreviewImage read failed, mCachedRegisteredImageFileName = "
                                      + registeredPreviewFile);
                   // Forgets the path so later calls rebuild; the file is left in place.
                   registeredPreviewFile = null;
                   }

            // Builds the preview from the source: the YUV data is read, the ImageFile is disposed,
            // the data is aligned with the current registration, corrected in place if a
            // correction is set, and then converted and cached by saveRegisteredPreviewImage.
            if (alignedImage == null)
               {
               // No cached copy; build it from the source file.
               ImageFile imageFile = ImageFile.open(project, getFrame().getPath());
               FloatArrayYUVImage image = imageFile.getYuvImage();

               imageFile.dispose();

               image = project.alignImage(image, registration);

               if (brightnessCorrection != null)
                  brightnessCorrection.applyToImage(image);
                System.out.println("getRegisteredPreviewImage successful read from source file, calling saveRegisteredPreviewImage");
               alignedImage = saveRegisteredPreviewImage(image);
               }
            }

         // Every route that ends without an image throws here, so callers never receive null.
         if (alignedImage == null)
            throw new RuntimeException("Unexpected null result for StackFrameDescription:getRegisteredPreviewImage on "
                                       + frame.getName());

         // Applied in place to the image about to be returned, whichever route produced it.
         if (ColorConverter.getInstance() != null)
             {
             ColorConverter.getInstance().applyToImage(alignedImage);
              // The cached reference is stale once the converter has been applied.
              registeredImageRef = new WeakReference<>(null);
             }

         }

      return alignedImage;
      }

// ===========================================================================

   /**
    *  Convert the aligned image to a preview image, keep a weak reference
    *  to it, and write it to a preview file if caching is enabled and no
    *  file exists yet.
    *
    *  @param image   the aligned image
    */
   public BufferedImage saveRegisteredPreviewImage(FloatArrayYUVImage image)
      {
      BufferedImage preview;
      // Public, and it takes the same lock as the getter, so a caller outside the getter cannot
      // interleave with a preview build on this instance.
      System.out.println("StackFrameDescription:saveRegisteredPreviewImage called for "+frame.getName());

      synchronized(registeredLock)
         {
         // Conversion is disabled while the preview is made, so the stored and written image is
         // unconverted; the getter applies the converter afterwards. The push and pop calls must
         // stay paired.
         ColorConverter.pushEnabled(false);
         preview = image.toImage(0, 0, true);
         registeredImageRef = new WeakReference<>(preview);
         ColorConverter.popEnabled();

         // Writes only when no file exists yet; an existing file is kept even though a fresh image
         // was just built.
         if ( registeredPreviewFile == null && registeredCacheEnabled && preview != null)
            writePreview(copyImage(preview), "-Aligned-", new PathCallback()
               {@Override void setPath(String path){registeredPreviewFile = path;}});
         }

      return preview;
      }

   private static BufferedImage copyImage(BufferedImage source)
      {
      return new BufferedImage(source.getColorModel(), source.copyData(null),
                               source.isAlphaPremultiplied(), null);
      }

// ===========================================================================

   /**
    *  Get a new file in the preview folder for a cached preview file.
    */
   File newPreviewFile(String type)
      {
      // For type "-Aligned-" and counter 7, the name is "-Aligned-7.jpg" and the counter becomes
      // 8. The number must follow the last '-' and the extension must stay four characters, or
      // scanExistingPreviews cannot parse it.
      String name;
      synchronized (InputImage.class) { name = type + (previewFileCounter++) + ".jpg"; }
      File dir = project.getPreviewFolder();
      return new File(dir, name);
      }

// ===========================================================================

   abstract class PathCallback
      { abstract void setPath(String path); }

   // Count of concurrent threads writing preview files.
   static AtomicInteger activeWriters = new AtomicInteger(0);

   /**
    *  Write the image to a new JPEG preview file, asynchronously if the
    *  project uses overlapped I/O, and report the written path (or null
    *  if writing failed) to the callback.
    */
   void writePreview(final BufferedImage image, final String type,
                             final PathCallback fileNamer)
      {
      // The file name is reserved on the caller's thread before any writing, so numbers follow
      // call order even when the writes run concurrently.
      final File previewFile = newPreviewFile(type);

      Runnable out = new Runnable()
         {
         @Override public void run()
            {
            boolean written = false;
            String path = null;
            File attempted = null;  // for better error messages

            int retry = 0;
            final int MAX_ATTEMPTS = 5;
            previewFile.getParentFile().mkdirs(); // no-op unless folder has been deleted
            // Up to five attempts. After the n-th failure the thread sleeps n seconds (1, 2, 3 and
            // 4 seconds), so it waits about 10 seconds in total before giving up.
            while (!written && retry < MAX_ATTEMPTS)
               {
               try
                  {
                  attempted = previewFile;

                  try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(previewFile)))
                     {
                     ImageIO.write(image, "JPG", out);
                     out.flush();
                     }
                  written = true;
                  if (retry > 0) System.out.println("Successfully wrote preview file "+attempted);
                  }
               catch (Exception ex)
                  {
                  retry++;
                  if (retry < MAX_ATTEMPTS)
                     {
                     System.out.println("Unable to write preview file "+attempted+", retrying...");
                     try
                        { Thread.sleep(1000 * retry); }
                     catch (Exception ex2) {/*ignore*/}
                     }
                  else
                     ex.printStackTrace();
                  }
               }

            // The path stays null on failure, so the callback clears the field instead of pointing
            // at a file that was not fully written.
            if (written)
               path = previewFile.getAbsolutePath();

            fileNamer.setPath(path);

            System.out.println("Done writing preview file "+previewFile);
            // Releases the slot that the caller took before starting this writer; this runs after
            // either outcome.
            activeWriters.addAndGet(-1);
            }
         };

      // Spawn write thread.  First wait to make sure we are under
      // limit for write thread count.
      while (activeWriters.get() >= 2)
         { try { Thread.sleep(50); } catch (InterruptedException ex) {} }
      // Keep track of current number of active write threads:
      activeWriters.addAndGet(1);

      // Before this point the caller polls every 50 ms until fewer than two writes are active,
      // counting inline writes as well. With overlapped I/O the path arrives later on the new
      // thread; otherwise run executes inline and the field is set before this method returns.
      if (project.isOverlappedIo())
        {
         System.out.println("Asynchronously writing preview file "+previewFile);
        // asynchronous
        (new Thread(out)).start();
        }
      else
        {
         System.out.println("Synchronously writing preview file "+previewFile);
        // synchronous
        out.run();
        }
      }

// ===========================================================================

   public FloatArrayYUVImage loadStackData()
      {
      // The full image data is not kept by this object; each call goes through ImageFile.open
      // again.
      FloatArrayYUVImage image = ImageFile.open(project, frame.getPath()).getYuvImage();

      return image;
      }

// ===========================================================================

   public void clearCache()
      {
      // The ImageFile entry is closed by the frame's path.
      ImageFile.close(frame.getPath());
      }

// ===========================================================================

   public void setRegistration(InterpolationKernel registration)
      {
      // The aligned preview file no longer matches the new registration, so it is deleted and the
      // path is cleared.
      if (this.registeredPreviewFile != null)
         {
         File file = new File(this.registeredPreviewFile);
         file.delete();
         registeredPreviewFile = null;
         }
      registeredImageRef = new WeakReference<>(null);
      this.registration = registration;
      }

   public InterpolationKernel getRegistration()
      { return registration; }

// ===========================================================================

   public void setBrightnessCorrection(ToneAdjustment brightnessCorrection)
      { this.brightnessCorrection = brightnessCorrection; }

   public ToneAdjustment getBrightnessCorrection()
      { return brightnessCorrection; }

// ===========================================================================

   /**
    *  Note aligned status.  This is tracked separately from the
    *  registration parameters.
    */
   public void setAligned(boolean b)
      { aligned = b; }

   public boolean getAligned()
      { return aligned; }
   
   /**
    *  Allow caching of aligned images.
    */
   public static void setRegisteredCacheEnabled(boolean b)
      { registeredCacheEnabled = b; }
   
     /**
    *  Allow caching of unregistered images.
    */
   public static void setUnregisteredCacheEnabled(boolean b)
      { unregisteredCacheEnabled = b; }

// ===========================================================================

   // Keys for the persistent state; preview files are stored as just the
   // file name, no path.
   static String SOURCE_KEY = "ImageSource";
   /**
    * Keys under which writeState stores each part and load reads it back.
    */
   static String REGISTRATION_KEY = "RegistrationParameters";
   static String BRIGHTNESS_KEY = "BrightnessCorrectionParameters";
   static String REGISTERED_FILE_KEY = "CachedRegScreenImage";
   static String UNREGISTERED_FILE_KEY = "CachedUnregScreenImage";

   /**
    *  Save all the critical state of this InputImage into the document.
    *
    *  @param document  the document to write to
    */
   public void writeState(XmlDocument document)
      {
      document.put(SOURCE_KEY, frame);
      document.put(REGISTRATION_KEY, registration);
      document.put(BRIGHTNESS_KEY, brightnessCorrection);

      // Preview paths are reduced to bare names by writePath.
      writePath(document, UNREGISTERED_FILE_KEY, unregisteredPreviewFile);
      writePath(document, REGISTERED_FILE_KEY, registeredPreviewFile);
      }

   private void writePath(XmlDocument document, String key, String path)
      {
      // For "/proj/previews/-Aligned-3.jpg" the stored name is "-Aligned-3.jpg"; a null path
      // stores null. readPath joins the name back onto the project's current preview folder.
      String name = null;
      if (path != null)
         name = new File(path).getName();

      document.put(key, name);
      }

// ===========================================================================

   /**
    *  Recreate an InputImage from persistent state.  If the entry already
    *  holds an InputImage object, that object is returned.
    *
    *  @param entry   the node to search for the state entry
    *
    *  @return        the corresponding InputImage object, or null on failure.
    */
   public static InputImage load(XmlNode entry, String key, StackProject project)
      {
      InputImage result = null;

      try
         {
         MetadataEntry sub = entry.findEntry(key);
         // If an object is already attached to the entry, the same instance is returned, so every
         // reference to this entry shares one InputImage.
         if (sub.isPresent())
            // this image has already been made and stored in the entry;
            // if so, return that one.
            result = (InputImage) sub.getValue();
         else
            {
            SourceFile source = SourceFile.fromStore(sub, SOURCE_KEY);
            result = new InputImage(project, source);
            // Called while registeredPreviewFile is still null, so no file is deleted. Assigning
            // the preview paths before this call would make setRegistration delete the saved
            // aligned preview.
            result.setRegistration(InterpolationKernel.load(sub, REGISTRATION_KEY));
            result.setBrightnessCorrection(ToneAdjustment.load(sub, BRIGHTNESS_KEY));

            // prefix each preview file with the preview directory.
            result.registeredPreviewFile = readPath(sub, REGISTERED_FILE_KEY, project);

            result.unregisteredPreviewFile = readPath(sub, UNREGISTERED_FILE_KEY, project);

            // Must follow both path assignments, since it checks and parses exactly those fields.
            result.scanExistingPreviews();

            // Attaches the new object so later loads of this entry return it.
            sub.setValue(result);
            }
         }
      catch (Exception ex)
         { ex.printStackTrace(); }

      // Null when any step threw; the stack trace is printed and nothing else is reported.
      return result;
      }

   private static String readPath(XmlNode entry, String key, StackProject project)
      {
      String result = null;
      try
         {
         // A missing key is caught below and yields null, just as a stored null does.
         String name = entry.getString(key);
         if (name != null)
            result = new File(project.getPreviewFolder(), name).getAbsolutePath();
         }
      catch (XmlNode.XmlMissingValueException ex)
         {}
      return result;
      }
   }
