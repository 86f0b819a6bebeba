/*
 * Keeps one image source with its registration and brightness parameters and supplies two previews
 * of it: the unaligned source image and the registered, brightness-corrected one. Each preview is
 * looked for first in a weak in-memory reference, then in a JPEG file in the preview directory,
 * and only then rebuilt from the source. The memory and file steps run only when the static flag
 * for that preview kind is set. New previews are written by writePreviewFileAsync, which reports
 * the file path back through a FileNameCallback. saveState and open persist each entry as XML.
 */
package com.quarebex.stacker.engine;

import com.quarebex.util.xml.CacheEntry;
import com.quarebex.util.xml.XmlDocument;
import com.quarebex.util.xml.XmlElement;
import com.quarebex.util.xml.XmlReader;
import com.quarebex.stacker.gui.PreferenceDefaults;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class PreviewImageCache implements CacheEntry
{

   private ImageSource imageSource;
   String description;
   private RegistrationParameters registrationParameters;
   private BrightnessParameters brightnessParameters;
   private boolean enabled = false;
   private AppContext context;

   String cachedUnregisteredFile;
   /**
    * Weak so the garbage collector may drop the preview under memory pressure; a null from get()
    * sends the getter on to the file or the source.
    */
   private WeakReference<BufferedImage> unregisteredImageRef;
   /**
    * Guards the unaligned fields. Whenever both locks are held, this one is taken first.
    */
   private Object unregisteredLock = new Object();
   String cachedRegisteredFile;
   private WeakReference<BufferedImage> registeredImageRef;
   private Object registeredLock = new Object();

   private static boolean unalignedCacheEnabled = false;
   private static boolean alignedCacheEnabled = false;
   /**
    * Class-wide number appended to preview file names and shared by all entries. setFileName
    * increments it, and loadCachedFiles moves it past the numbers of names read back.
    */
   private static int previewFileCounter = 0;

   public void relocateCache(File oldDir, File newDir)
   { String oldDirPath = oldDir.getPath()+ File.separator;
     String newDirPath = newDir.getPath() + File.separator;
     if ((cachedUnregisteredFile!=null) && (cachedUnregisteredFile.startsWith(oldDirPath)))
     {
       cachedUnregisteredFile = newDirPath + cachedUnregisteredFile.substring(oldDirPath.length());
     }
     if ((cachedRegisteredFile!=null) && (cachedRegisteredFile.startsWith(oldDirPath)))
     {
       cachedRegisteredFile = newDirPath + cachedRegisteredFile.substring(oldDirPath.length());
     }
     
     // The source image is moved as well, but only if it lay inside the old directory.
     String sourcePath = getImageSource().getPath();
     if (sourcePath.startsWith(oldDirPath))
     {
       File newPath = new File(newDirPath + sourcePath.substring(oldDirPath.length()));
       getImageSource().setFile(newPath);
     }
   }
   public ImageSource getImageSource()
    { return imageSource; }

   public PreviewImageCache(AppContext owner, ImageSource imageSource)
   {
      context = owner;
      this.imageSource = imageSource;

      unregisteredImageRef = new WeakReference<BufferedImage>(null);
      registeredImageRef = new WeakReference<BufferedImage>(null);
   }

   public static void resetPreviewCounter()
   {
      previewFileCounter = 0;
   }

   private void loadCachedFiles()
   { // Cached file names that do not resolve to readable files are set to null.
     // The number at the end of each name moves the preview counter past it.
     File testFile;
     for (String fileName : new String[]{cachedUnregisteredFile, cachedRegisteredFile})
     { if (fileName!=null)
       { testFile = new File(fileName);
         if (!(testFile.exists())|| !(testFile.canRead())) 
         { if (fileName==cachedUnregisteredFile)
           { cachedUnregisteredFile = null; }
           if (fileName==cachedRegisteredFile)
            { cachedRegisteredFile = null; }
         }
         // Takes the text between the last '-' and the four-character extension, so
         // -Aligned-12.jpg gives 12 and raises the counter to at least 13. Names dropped just
         // above are still parsed, so their numbers are skipped as well.
         String suffix = fileName.substring(1+fileName.lastIndexOf("-"),fileName.length()-4);
         try 
         { int i = Integer.parseInt(suffix);
           if (i >= previewFileCounter)
           { previewFileCounter = i+1; }
         } 
         catch (NumberFormatException nfe) 
         { System.err.println("Ill-formed name for preview image: " + fileName); }
       }
     }
   }

   public String getSourcePath()
   { return imageSource.getPath(); }

   public void refreshSource()
   { ImageSource source = imageSource;
     // The loaded image is fetched but not kept by this entry.
     ImageLoader loader = ImageLoader.load(context, source.getPath(), true);
     loader.getImage(); 
   }

   /**
    * Snapshot of the preferences the previews were built with; checkSettings compares the live
    * values against it.
    */
   private float brightnessScale;
   private boolean gammaEnabled;
   private int thresholdValue = 0;
   private String settingsKey ="";
   private boolean brightnessEnabled;
   private boolean settingsLoaded = false;

   private void loadSettings()
   { brightnessEnabled = AppContext.getProperties().getBoolean(PreferenceDefaults.manageZsDisplays);
     brightnessScale = AppContext.getProperties().getFloat(PreferenceDefaults.presizeWorkingScale);
     gammaEnabled = AppContext.getProperties().getBoolean(PreferenceDefaults.ignoreExifOrientation);
     thresholdValue = 0;
     if (AppContext.getProperties().getBoolean(PreferenceDefaults.prerotationSelected))
     { thresholdValue = (int)(AppContext.getProperties().getFloat(PreferenceDefaults.prerotationDegrees)); }
     settingsKey = "";
     if (AppContext.getProperties().getBoolean(PreferenceDefaults.precropSelected))
     { settingsKey = AppContext.getProperties().getProperty(PreferenceDefaults.precropLimitsString);}
     settingsLoaded = true;
   }

   /**
    * The first call only records the settings. Later calls delete and forget both cached files
    * when any recorded value changed, and then record the new values. Each getter calls this while
    * holding both locks, taken unaligned first.
    */
   private void checkSettings()
   { if (settingsLoaded==false)
     { loadSettings(); }
     else
     { boolean checkBrightnessEnabled = AppContext.getProperties().getBoolean(PreferenceDefaults.manageZsDisplays);
       float checkBrightnessScale = AppContext.getProperties().getFloat(PreferenceDefaults.presizeWorkingScale);
       boolean checkGammaEnabled = AppContext.getProperties().getBoolean(PreferenceDefaults.ignoreExifOrientation);
       int checkThresholdValue = 0;
       if (AppContext.getProperties().getBoolean(PreferenceDefaults.prerotationSelected))
       { checkThresholdValue = (int)(AppContext.getProperties().getFloat(PreferenceDefaults.prerotationDegrees)); }
       String checkSettingsKey = "";
       if (AppContext.getProperties().getBoolean(PreferenceDefaults.precropSelected))
       { checkSettingsKey = AppContext.getProperties().getProperty(PreferenceDefaults.precropLimitsString);}
       // Floats are compared exactly, and the XOR on the two booleans is true exactly when they
       // differ.
       if (((brightnessScale != checkBrightnessScale)|| (thresholdValue != checkThresholdValue) ||
       (!settingsKey.equals(checkSettingsKey)) || (brightnessEnabled != checkBrightnessEnabled) || (gammaEnabled ^ checkGammaEnabled)))
       {
         //  The current settings differ from the ones previously used:
         //  clear the cache by deleting cached files and making the entries in this null.
         if (cachedUnregisteredFile!=null)
         { new File(cachedUnregisteredFile).delete();
           cachedUnregisteredFile = null;
         }
         unregisteredImageRef = new WeakReference<BufferedImage>(null); 
         if (cachedRegisteredFile != null)
         { new File(cachedRegisteredFile).delete();
           cachedRegisteredFile = null;
         }
         registeredImageRef = new WeakReference<BufferedImage>(null); 
         // Records the new values so the next call compares against them.
         loadSettings();
       }

     }
   }

   public BufferedImage getUnregisteredPreviewImage2()
   { BufferedImage image = null;
     // Using the same lock order as getRegisteredPreviewImage2 keeps the two getters from
     // deadlocking while both check settings.
     synchronized (unregisteredLock)
     { 
       synchronized (registeredLock)
       { checkSettings(); }
       // With the unaligned cache disabled, the memory and file steps are skipped and every call
       // loads the source again.
       if(unalignedCacheEnabled)
        { image = unregisteredImageRef.get(); }
       if (image!=null)
       {
         System.out.println("getUnregisteredPreviewImage("+imageSource.getName()+" finds cached image in memory.");
       }
       if ((image==null)&&(unalignedCacheEnabled) && (cachedUnregisteredFile!=null))
       {
         try
         {
           // ImageIO.read returns null when no reader handles the file, and that falls through to
           // loading the source below. A read error instead forgets the file name.
           image = ImageIO.read(new File(cachedUnregisteredFile));
           unregisteredImageRef = new WeakReference<BufferedImage>(image);
           System.out.println("getUnregisteredPreviewImage("+imageSource.getName()+" successful read from cache file.");
         } 
         catch (IOException ioe)
         { cachedUnregisteredFile = null; }
       }
       if (image == null)
       {
         image = ImageLoader.load(context, getImageSource().getPath()).getImage();
         System.out.println("getUnregisteredPreviewImage("+imageSource.getName()+" successful read from original source.");
         if (unalignedCacheEnabled && image!=null)
         {  writePreviewFileAsync(image, "-Unaligned-", new UnregisteredNameCallback(this));  }
         // The reference is stored even when the cache is disabled, but it is read only while the
         // flag is on.
         unregisteredImageRef = new WeakReference<BufferedImage>(image);
       }
     }
     return image;
   }
   
   public BufferedImage getRegisteredPreviewImage2()
   { BufferedImage image = null;
     // Settings are checked under both locks, then the unaligned lock is released so the rest of
     // the work holds only registeredLock.
     synchronized (unregisteredLock)
     { synchronized (registeredLock)
       { checkSettings(); }
     }
     synchronized (registeredLock)
      {
        if(alignedCacheEnabled)
         { image = registeredImageRef.get(); }
         if(image!=null)
         { System.out.println("getRegisteredPreviewImage("+imageSource.getName()+" finds cached image in memory."); }
       if (image==null)
       {
         if((alignedCacheEnabled) && (cachedRegisteredFile!=null))
         {
           try
           { image = ImageIO.read(new File(cachedRegisteredFile));
             registeredImageRef = new WeakReference<BufferedImage>(image);
             System.out.println("getRegisteredPreviewImage("+imageSource.getName()+" successful read from cache file.");
           }
           catch (IOException ioe)
           {  System.out.println("StackFrameDescription:getRegisteredPreviewImage read failed, mCachedRegisteredImageFileName = " +cachedRegisteredFile);
              cachedRegisteredFile = null;
           }
         }
         if (image==null)
         { ImageLoader loader = ImageLoader.load(context, getImageSource().getPath());
           ImageStack stack = loader.loadStack();
           // The loader is released as soon as its stack is read; only the stack is used
           // afterwards.
           loader.release();
           // register the stack and apply this frame's brightness correction

           ImageStack registered = context.register(stack, registrationParameters);
           // Without brightness parameters the registered stack is rendered uncorrected.
           if (brightnessParameters!=null)
            { brightnessParameters.apply(registered); }
           image = null;
           System.out.println("getRegisteredPreviewImage successful read from source file, calling saveRegisteredPreviewImage");
           // Renders the stack, keeps the result in memory and, if enabled, starts writing the
           // file. The same thread re-enters registeredLock inside that call.
           image = saveRegisteredPreviewImage(registered);
         }
       }

       if (image==null)
       { throw new RuntimeException("Unexpected null result for StackFrameDescription:getRegisteredPreviewImage on "+
         imageSource.getName()); }
       // When a render listener is present, it receives the image and the memory copy is dropped,
       // so the next call goes to the file or renders again.
       if (RenderMonitor.getListener()!=null)
       { RenderMonitor.getListener().imageRendered(image);
         registeredImageRef = new WeakReference<BufferedImage>(null);
       }
     }
    return image;
   }

   public BufferedImage saveRegisteredPreviewImage(ImageStack imageStack)
    { BufferedImage image;
      System.out.println("StackFrameDescription:saveRegisteredPreviewImage called for " + imageSource.getName());
      synchronized (registeredLock)
      {  
         RenderMonitor.setEnabled(false);
         image = imageStack.render(0, 0, true);
         registeredImageRef = new WeakReference<BufferedImage>(image);
         RenderMonitor.reset();
         // A file is written only when none is recorded yet, so re-rendering an entry that already
         // has one keeps the old file and name.
         if ((cachedRegisteredFile==null)&&
           alignedCacheEnabled&&(image!=null))             //this checks the setting
         { writePreviewFileAsync(image, "-Aligned-", new RegisteredNameCallback(this)); }
      }
      return image;
    }
    File setFileName(String namePrefix )
    { String tempName;
      // Reading and bumping the shared counter under the class lock gives concurrent entries
      // distinct numbers. Prefix -Aligned- with counter 7 yields -Aligned-7.jpg and leaves the
      // counter at 8.
      synchronized (PreviewImageCache.class)
      { tempName = namePrefix + previewFileCounter + ".jpg";
        previewFileCounter += 1;
      }
      File previewDir = context.getPreviewDirectory();
      File tempFile =new File(previewDir,tempName);
      return tempFile;
    }

   //inner class and variable for callback
   abstract class FileNameCallback
   { abstract void setFileName(String tempFile); }
   
   /**
    * Count of writes started but not yet finished across all entries; writePreviewFileAsync waits
    * while two are active.
    */
   static AtomicInteger activeWriters = new AtomicInteger(0);

   void writePreviewFileAsync (  final BufferedImage image,
                                 final String namePrefix,
                                 final FileNameCallback callback)
   {  //format a unique filename from counter and record in setting/input arg callback

       // The name is taken before writing, so a failed write still uses up a counter number.
       final File outputFile = setFileName(namePrefix);

     Runnable command = new Runnable()
      { public void run()
      { File fileToWriteTo = null;
        String fileName = null;              
        final int MAX_RETRIES = 5;
        boolean done = false;
        // Creates the preview directory the first time it is needed.
        outputFile.getParentFile().mkdirs();
        // Makes up to five attempts, sleeping 1, 2, 3 and 4 seconds between them; only after the
        // fifth failure is the stack trace printed.
        for (int iter = 0; !done && iter < MAX_RETRIES; iter += 1)
        {  try
           { fileToWriteTo = outputFile;
             BufferedOutputStream fileOut = new BufferedOutputStream(new FileOutputStream(fileToWriteTo));
             try
             { ImageIO.write(image, "JPG", fileOut);
               fileOut.flush();
             }
             finally
             { fileOut.close(); }
             done = true;
             if (iter>0)
                 System.out.println("Successfully wrote preview file " + fileToWriteTo);
           }
           catch (Exception e)
           { if (iter+1<MAX_RETRIES)
             { System.out.println("Unable to write preview file " + fileToWriteTo + ", retrying...");
               try
               { Thread.sleep(1000 * (iter+1)); } catch (Exception e2)   {}
             }
             else
             { e.printStackTrace(); }
           }
        }

        if (done)
        { fileName = outputFile.getAbsolutePath(); }
        // Runs on success and failure alike. The callback gets the absolute path, or null after
        // five failures, which clears the recorded file name.
        callback.setFileName(fileName);
        System.out.println("Done writing preview file " + outputFile);
        activeWriters.addAndGet(-1);
      } };
      // Limits writing to two concurrent writers by polling every 50 ms; each slot is freed at the
      // end of command.run.
      while (activeWriters.get()>=2)
        {  try { Thread.sleep(50); } catch (InterruptedException e) { }  }
      activeWriters.addAndGet(1);
      // When the context is not asynchronous, the write runs on the caller's thread while it still
      // holds whatever lock the getter holds.
      if (context.isAsynchronous())
      { System.out.println("Asynchronously writing preview file " + outputFile);
        new Thread(command).start();
      }
      else
      { System.out.println("Synchronously writing preview file " + outputFile);
        command.run(); 
      }   
  
   }

   public ImageStack loadStack()
   { ImageLoader l = ImageLoader.load(context, imageSource.getPath());
      return l.loadStack();
   }

   public void discardSource()
   { ImageLoader.discard(imageSource.getPath()); }

   public void setDescription(String d)
   { description = d; }

   public String getDescription()
   { String desc = description;
      // Falls back to the source's name when no description was set or restored.
      if (desc == null)
         desc = imageSource.getName();
         return desc;
   }

   public void setRegistrationParameters(RegistrationParameters p)
   { if (cachedRegisteredFile != null)
     { new File(cachedRegisteredFile).delete();
       cachedRegisteredFile = null;
     }
    registeredImageRef = new WeakReference<BufferedImage>(null);
    registrationParameters = p;
   }

   public RegistrationParameters getRegistrationParameters()
   { return registrationParameters; }

   public void setBrightnessParameters(BrightnessParameters p)
   { brightnessParameters = p; }

   public BrightnessParameters getBrightnessParameters()
   { return brightnessParameters; }

    public void setEnabled (boolean enabled)
   { this.enabled = enabled; }

    public boolean isEnabled()
   { return enabled; }

    public static void setAlignedCacheEnabled(boolean enabled)
    {  PreviewImageCache.alignedCacheEnabled = enabled;  }

    public static void setUnalignedCacheEnabled(boolean enabled)
    { PreviewImageCache.unalignedCacheEnabled = enabled; }

   static String
   imageSourceKey= "ImageSource",
   descriptionKey = "Description",
   registrationKey = "RegistrationParameters",
   brightnessKey= "BrightnessCorrectionParameters",
   cachedRegisteredKey = "CachedRegScreenImage",
   cachedUnregisteredKey = "CachedUnregScreenImage";

   public void saveState(XmlDocument element)
   {
      element.put(imageSourceKey, imageSource);
      element.put(descriptionKey, description);
      element.put(registrationKey, registrationParameters);
      element.put(brightnessKey, brightnessParameters);
      putCachedFileName(element, cachedUnregisteredKey, cachedUnregisteredFile);
      putCachedFileName(element, cachedRegisteredKey, cachedRegisteredFile);
   }

   private void putCachedFileName(XmlDocument element, String key, String file)
   {
      // Only the file name is stored, not its directory. open rebuilds the path against the
      // current preview directory, so that directory can move between sessions.
      String name = null;
      if (file != null)                             // new File(null) throws NPE
         name = new File(file).getName();
         element.put(key, name);
   }

   public static PreviewImageCache open(XmlReader reader, String key, AppContext context)
   {
      PreviewImageCache image = null;

      try
      {
         XmlElement element = reader.getElement(key);

         // An element that was read before already carries its object, so every reference to it
         // yields the same entry.
         if (element.hasObject())
            image = (PreviewImageCache) element.getObject();
      else
      {
         ImageSource source = ImageSource.read(element, imageSourceKey);
         image = new PreviewImageCache(context, source);

         try
         {
            image.description = element.getString(descriptionKey);
         }
         catch (XmlReader.MissingValueException e)
         {
            image.description = null;
         }
         // The cached paths are assigned only after this call, because setRegistrationParameters
         // deletes any recorded aligned file.
         image.setRegistrationParameters(
            RegistrationParameters.read(element, registrationKey));
         image.setBrightnessParameters(BrightnessParameters.read
            (element, brightnessKey));
         image.cachedRegisteredFile = readCachedFilePath(element, cachedRegisteredKey, context);
         image.cachedUnregisteredFile = readCachedFilePath(element, cachedUnregisteredKey, context);
         // Drops names whose files are gone and moves the shared counter past the restored
         // numbers.
         image.loadCachedFiles();
         element.setObject(image);
      }
      } 
      catch (Exception e)
      {
         // Any failure is printed, and whatever was built so far, possibly null, is returned.
         e.printStackTrace();
      }

      return image;
   }

   private static String readCachedFilePath(XmlReader element, String key, AppContext context)
   {
      String path = null;

      try
      {
         // A missing key and a null name both give null, meaning there is no cached file.
         String name = element.getString(key);

         if (name != null)
            path = new File(context.getPreviewDirectory(), name).getAbsolutePath();
      }
      catch (XmlReader.MissingValueException e)
      {
         path = null;
      }

      return path;
   }
}
