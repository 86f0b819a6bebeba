/*
 * Keeps a process-wide cache of opened image files keyed by canonical path, and turns each file
 * into a FloatArrayYUVImage that can be presized by the working-scale preference. open() returns a
 * cached entry if there is one. Otherwise, unless the open is permanent, it first disposes every
 * non-permanent entry, then builds a new ImageFile whose constructor calls load() at once. load()
 * takes its pixels from one of four sources: a supplied YUV image, a stored YUV file, the external
 * TIFF converter or ImageIO. It then resolves a color space, reads the EXIF orientation, builds
 * and resamples the YUV image and caches a BufferedImage rendition. Instance accessors lock the
 * instance, and the static map is guarded by class-level locking plus a synchronized map.
 */
package com.quarebex.stacker.engine;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.MetadataException;
import com.drew.metadata.Tag;
import com.quarebex.util.ArrayFactory;
import com.quarebex.util.TaggedImage;
import com.quarebex.util.ThreadUtil;
import com.quarebex.stacker.engine.colorconv.IccProfileSource;
import com.quarebex.stacker.engine.imageops.ImageResampler;
import com.quarebex.stacker.gui.ComponentKeys;
import com.quarebex.stacker.gui.ComputerConfiguration;
import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.PreferenceKeys;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JOptionPane;

/** thread-safe */
public class ImageFile 
    {
      /**
       * Entries are stored under getPath(), the canonical path, but open() and close() look up the
       * caller's name as given. So only a name already in canonical form finds an existing entry.
       */
      static Map<String,ImageFile> openedFiles=Collections.synchronizedMap(new HashMap<String,ImageFile>());
      /**
       * Set to true by any load that hits a reader failure and never cleared in this class. After
       * that, every later .tif/.tiff load in the process tries the external converter first.
       */
      static boolean useExternalReader = false;

      /**
       * Passes isPermanent=false, so this open evicts all other non-permanent entries.
       */
      public static synchronized ImageFile open(StackProject context,String fileName)
        {return ImageFile.open(context,fileName,false);}
        
      /**
       * isPermanent only decides whether eviction runs. It does not change the state of the new
       * entry, which its constructor sets.
       */
      public static synchronized ImageFile open(StackProject context,String fileName,boolean isPermanent)
        {
          ImageFile result=openedFiles.get(fileName);
          if(result==null)
            {
              System.out.println("OpenedImageFile: imageFileName = "+fileName);
              // Iterating the key set of a synchronizedMap needs the map's own monitor, so the
              // class lock alone is not enough here.
              synchronized(openedFiles)
                {
                  if(!isPermanent)
                    {
                      // Removal goes through the iterator so the loop does not hit a
                      // ConcurrentModificationException while it evicts entries.
                      for(Iterator I=openedFiles.keySet().iterator();I.hasNext();)
                        {
                          String key=(String)I.next();
                          ImageFile of=openedFiles.get(key);
                          // Entries in STATE_PERMANENT survive eviction; every other state is
                          // disposed and dropped.
                          if(of.getState()!=STATE_PERMANENT)
                            {
                              System.out.println("Implicitly disposing OpenedImageFile "+of.filePath);
                              of.dispose();
                              I.remove();
                            }
                        }
                    }
                }
              // The constructor loads the file at once, so this call can block on file I/O or the
              // external converter while it holds the class lock.
              result=new ImageFile(context,fileName);
              
              if (result!=null) {
                  // If canonicalization failed, getPath() is null, and the HashMap stores the
                  // entry under a null key.
                  openedFiles.put(result.getPath(), result);
              }
            }
          return result;
        }
        
      /**
       * Uses the caller's name as the key; an unknown name does nothing.
       */
      public static synchronized void close(String fileName)
        {
          ImageFile of=openedFiles.get(fileName);
          if(of!=null)
            {
              of.dispose();
              openedFiles.remove(fileName);
            }
        }
        
      /**
       * Registers without evicting other entries. An existing entry for the same canonical path is
       * replaced in the map without being disposed.
       */
      public static synchronized ImageFile wrap(StackProject context,String fileName,FloatArrayYUVImage image)
        {
          ImageFile result=new ImageFile(context,fileName,image);
          openedFiles.put(result.getPath(),result);
          return result;
        }

      private              String                filePath;
      private              StackProject          context;
      private              boolean               loaded=false;
      private              String                errorMessage;
      /**
       * The BufferedImage decoded by ImageIO. It is cleared once it has been converted to the YUV
       * image.
       */
      private              BufferedImage         mfileImage;
      private              int                   imageWidth;
      private              int                   imageHeight;
      /**
       * True when the file carries a color profile other than plain sRGB, either embedded or
       * reported by the external converter.
       */
      private              boolean               hasIccProfile;
      /**
       * Selects the profile from IccProfileSource for untagged files. It is set by a "_" file name
       * prefix, the metadata check or the fixed-profile preference.
       */
      private              boolean               darkMode;
      private              ColorSpace            colorSpace;     //valid only between load() and dispose()
      /**
       * The rendition made at the end of a successful load. takeCachedImage() hands it out once
       * and then clears it.
       */
      private              BufferedImage         cachedImage;
      
      /** states */
        static int STATE_NEW       =0;
        /**
         * These state values are static but not final; only the values in use are compared
         * against.
         */
        static int STATE_READ      =1;
        static int STATE_WRAPPED   =2;
        static int STATE_PERMANENT =3;
      /**
       * STATE_READ is set after an ImageIO read and STATE_WRAPPED by the wrapping constructor.
       * Eviction in open() keeps only STATE_PERMANENT.
       */
      private              int                   state=STATE_NEW;
      private              FloatArrayYUVImage    image=null;
      /**
       * load() compares this with the presize preference and disposes everything on a mismatch, so
       * the image is rebuilt at the new scale.
       */
      private              double                scale=-1;   //working scale the YUV image was pre-sized for; -1 until loaded.
      
      
      /**
       * Loads the full color image at once; if canonicalization fails, filePath stays null.
       */
      private ImageFile(StackProject context,String fileName) 
        {
          this.context=context;
          filePath=null;
          try {filePath=new File(fileName).getCanonicalPath();}catch(Exception E) {E.printStackTrace();}
          load(LOAD_COLOR_FINAL);
        }
      /**
       * Wraps a YUV image that already exists in memory and writes it to filePath so it can be
       * read back after a dispose. If the write fails, loaded becomes false and the message is
       * kept, but the state is still STATE_WRAPPED.
       */
      private ImageFile(StackProject context,String fileName,FloatArrayYUVImage image) 
        {
          this.context=context;
          filePath=null;
          this.image=image;
          try
            {
              filePath=new File(fileName).getCanonicalPath();
              loaded=true; errorMessage=null;
              try {loadYuv();}
              catch(Exception E) {E.printStackTrace(); loaded=false; errorMessage=E.getMessage();}
              state=STATE_WRAPPED;
            }
          catch(Exception E) {E.printStackTrace();}
          // scale is set outside the try, so it is 1 even on failure. If the presize preference is
          // not 1, the next load() disposes and reloads from the stored file.
          scale=1;
        }

        /**
         * Writes the in-memory image to filePath through a BSplineKernel bound to that path.
         */
        private void loadYuv() throws FileNotFoundException,IOException
          {new BSplineKernel(filePath).writeYuvImage(image);}
        /**
         * Reads the stored image back with scale fixed at 1. This path never presizes, so with a
         * preference other than 1 every later load() disposes and reads the file again.
         */
        private void reloadYuv() throws FileNotFoundException,IOException
          {image=new BSplineKernel(filePath).readYuvImage(); scale=1;}
        
      public synchronized String getPath() {return filePath;}
      /**
       * The first call returns the rendition made during construction. After that cachedImage is
       * null, so each later call reruns the whole load and returns a fresh rendition.
       */
      public synchronized BufferedImage takeCachedImage()
        {
          load(LOAD_COLOR_FINAL);
          BufferedImage result=cachedImage;
          cachedImage=null;
          return result;
        }
      /**
       * On the ImageIO path, load() returns as soon as the width and height are known. The other
       * paths run a full load.
       */
      public synchronized java.awt.Dimension getDimension()
        {
          load(LOAD_DIMENSIONS);
          return new java.awt.Dimension(imageWidth,imageHeight);
        }
      public synchronized boolean  isLoaded()       {return loaded;}
      public synchronized String   getErrorMessage(){return errorMessage;}
      
      /**
       * Thrown inside load() to abandon an ImageIO read. The retry loop catches it and runs again
       * with useExternalReader set.
       */
      class RetryWithExternalReader extends RuntimeException
        {
        }
      /**
       * Signals an "Invalid ICC Profile Data" failure from getImageTypes; it is handled by the
       * same retry loop.
       */
      class IccRetryException extends RuntimeException
        {
        }

      class ReadFailureException extends RuntimeException
        {
        }
      
      //load() processes
      private static final int LOAD_COLOR_FINAL     =0;
      /**
       * Only LOAD_COLOR_FINAL (which returns early when a rendition is cached) and LOAD_DIMENSIONS
       * (which returns after reading the size) change load()'s path. LOAD_MONO_PREVIEW runs the
       * same steps as a full load.
       */
      private static final int LOAD_MONO_PREVIEW    =1;
      private static final int LOAD_DIMENSIONS      =2;
              /**
               * load() is not synchronized itself: it is called only from the constructors and
               * from synchronized methods.
               */
              private void load(int loadCode) 
        {
          // These defaults describe the pixel layout. Only the external TIFF converter overwrites
          // them, and pixelData stays null on every other path.
          byte[] pixelData=null;
          int bytesPerPixel=1;
          int samplesPerPixel=3;
          boolean isLittleEndian=true;
          String exifOrientation="<none specified>";
          // The initial scale of -1 makes the first load() dispose as well, unless the preference
          // is -1. For a wrapped image this clears the supplied image, so it is then read back
          // from disk.
          if (StackProject.getPreferences().getDouble(PreferenceKeys.presizeWorkingScale)!=scale) {
              dispose();
          }
          // A full color load is skipped while a rendition is still cached; other load codes
          // always run.
          if (loadCode==LOAD_COLOR_FINAL && cachedImage!=null)
            {
              return;
            }
          long t0=0, t1=0;
          boolean timingFlag=DebugFlags.isEnabled();
          if (timingFlag) 
              t0=System.currentTimeMillis();
          try
            {                                                          
              int extraBands=0;                                   //track whether we dropped a band to read it as monochrome.
              // This local shadows the field so zip extraction can point reads at a temporary copy
              // while this.filePath stays the cache key.
              String filePath=this.filePath;
              //special case: if it is a file in a zip, extract it.
              int zipIx=this.filePath.toLowerCase().indexOf(".zip"+File.separator);
              // For "/a/b.zip/x/y.tif", zipIx is the index of ".zip". The archive is "/a/b.zip"
              // and the entry, starting at zipIx+5, is "x/y.tif", with the platform separator
              // turned into the "/" used by zip entry names.
              if(zipIx>=0)
                {
                  String zipFileName=this.filePath.substring(0,zipIx+4);
                  ZipFile zipFile=new ZipFile(zipFileName);
                  OutputStream zipOut=null;
                  try
                    {
                  String zipItemName=this.filePath.substring(zipIx+5).replaceAll("\\"+File.separator,"/");
                  InputStream zipIn=zipFile.getInputStream(zipFile.getEntry(zipItemName));
                  int sl=zipItemName.lastIndexOf("/");
                  // Keeps only the last path component, with the instance identifier in front.
                  // Same-named entries from different folders of the archive therefore share one
                  // temp file.
                  String itemName=ComputerConfiguration.getInstanceIdentifier()+zipItemName.substring(sl+1);
                  File tempdir=new File(MainFrame.getApplicationTempDirectory(),"ExtractedZipFiles");
                  tempdir.mkdirs();
                  File unzippedFile=new File(tempdir,itemName);
                  zipOut=new FileOutputStream(unzippedFile);
                  byte[] buff=new byte[32*1024];
                  // Copies until read() returns 0 or -1.
                  for(int ct;(ct=zipIn.read(buff))>0;)
                    {zipOut.write(buff,0,ct);}
                  zipIn.close();
                  // The extracted copy is removed when the JVM exits. Until then it is overwritten
                  // on each load of an entry with the same name.
                  unzippedFile.deleteOnExit();
                  filePath=unzippedFile.getPath();
                    }
                  finally
                    {
                      try {if(zipOut!=null) zipOut.close();}
                      finally {zipFile.close();}
                    }
                }
              // For zip entries this is the extracted copy; metadata and EXIF orientation are also
              // read from it.
              File inputFile=new File(filePath);

              //When a FloatArrayYUVImage for this ImageFile was supplied at creation, use it.
              if(this.image!=null) {}
              else
                {
                  //Wrapped images and files with the stacker's own extension are read back as stored YUV images.
                  if(state==STATE_WRAPPED||hasSpecialExtension(filePath))
                    {reloadYuv(); loaded=true;}
                  else
                    {
                      // The do-while reruns the whole read whenever a handler below sets raising.
                      // The flag is set together with useExternalReader, so on the second pass a
                      // .tif/.tiff file goes to the external converter. Any other exception caught
                      // by the loop leaves raising false and ends it.
                      boolean raising;
                      do
                        {
                          raising=false;
                          try
                            {
                              synchronized(System.out)
                                {System.out.println("Trying to read "+filePath);}
                              boolean readViaImageIO=false; colorSpace=null;
            
                              boolean shouldTryExternalTiff=isTiff(filePath) && (useExternalReader || StackProject.getPreferences().getBoolean(PreferenceKeys.useExternalTiffReader));
                              if(shouldTryExternalTiff)
                                {
                                  //Read the TIFF with the external converter into a byte array of pixels.
                                  ExternalTiffReader reader=new ExternalTiffReader(context,filePath);
                                  // prepareConversion must come before waitForConversion, which
                                  // blocks until the converter has finished.
                                  reader.prepareConversion();
                                  reader.waitForConversion();
                                  // When conversion fails, the load throws if useExternalReader is
                                  // set; otherwise it logs and falls through to ImageIO.
                                  if(reader.isReadComplete())
                                    {
                                      pixelData=reader.getPixelData();
                                      this.imageWidth=reader.getWidth();
                                      this.imageHeight=reader.getHeight();
                                      bytesPerPixel=reader.getBytesPerPixel();
                                      samplesPerPixel=reader.getSamplesPerPixel();
                                      isLittleEndian=reader.isLittleEndian();
                                      ICC_Profile iccProfile=reader.getIccProfile();
                                      if(iccProfile!=null)
                                        {
                                          ImageFile.this.hasIccProfile=true;
                                          // Prints the raw bytes of the profile description,
                                          // showing non-printable bytes as spaces.
                                          byte profileDataAsByte[]=iccProfile.getData(ICC_Profile.icSigProfileDescriptionTag);
                                          System.out.print(" profile description = ");
                                          for(byte b:profileDataAsByte)
                                            {
                                              char c=(char)b;
                                              if((b<32)||(b>127)) c=' ';
                                              System.out.print(" "+b+" "+c);
                                            }
                                          System.out.println();
                                          colorSpace=new ICC_ColorSpace(iccProfile);
                                        }
                                      else
                                        {if(new File(filePath).getName().startsWith("_")) {darkMode=true;}}
                                      // This flag means the pixels are already in hand, so the
                                      // ImageIO block below is skipped even though ImageIO did not
                                      // read them.
                                      readViaImageIO=true; 
                                      System.out.println("Read "+filePath+" using external converter.");
                                    }
                                  else
                                    {
                                      String message="Tried but failed to read "+filePath+" using external converter.";
                                      if(useExternalReader) throw new StackerException(message);
                                      System.out.println(message);
                                    }
                                }
                              if(!readViaImageIO)
                                {
                                  // createImageInputStream returns null when no stream provider
                                  // fits. The file's existence and read permission then decide
                                  // which error message is thrown.
                                  ImageInputStream iis=ImageIO.createImageInputStream(inputFile);
                                  ImageReader imageReader=null;
                                  try {
                                  Iterator<ImageReader> readers=null;
                                  if((iis==null)||((readers=ImageIO.getImageReaders(iis))==null)||!readers.hasNext())
                                    {
                                      errorMessage="File exists but has unreadable format.";
                                      if(!inputFile.exists()||!inputFile.canRead()) errorMessage="File does not exist or does not have read permissions.";
                                      throw new StackerException(errorMessage);
                                    }
                                  // Keeps the first reader that ImageIO offers and drains the rest
                                  // of the iterator.
                                  while(readers.hasNext())
                                    {
                                      ImageReader testReader=readers.next();
                                      if(imageReader==null) imageReader=testReader;
                                    }
                                  imageReader.setInput(iis);
                                  Iterator<ImageTypeSpecifier> typesIterator=null;
                                  // The image types are probed before any pixels are read, so an
                                  // unreadable ICC profile or an IIOException here switches to the
                                  // external reader before a large read.
                                  try {typesIterator=imageReader.getImageTypes(0);}
                                  catch (java.lang.IllegalArgumentException E)
                                    {
                                      String m=E.getMessage();
                                      // Any other IllegalArgumentException from getImageTypes
                                      // propagates out of load().
                                      if (m.contains("Invalid ICC Profile Data")) {
                                          raising=true; useExternalReader=true;
                                          System.out.println("Took the following exception during an ImageIO reader.getImageTypes() operation.");
                                          E.printStackTrace(System.out);
                                          System.out.println("Retrying with external TIFF reader.");
                                          throw new IccRetryException();
                                      } else {
                                          throw E;
                                      }
                                    }
                                  catch (IIOException E) {
                                      raising=true; useExternalReader=true;
                                      System.out.println("Took the following exception during an ImageIO reader.getImageTypes() operation.");
                                      E.printStackTrace(System.out);
                                      System.out.println("Retrying with external TIFF reader.");
                                      // The IIOException is caught by the loop's own IIOException
                                      // handler, and because raising is already true the loop runs
                                      // again.
                                      throw new IIOException("rethrown",E);
                                  }

                                  ImageTypeSpecifier chosenColor=null;

                                  ImageTypeSpecifier chosenGray=null;

                                  // Reset before the scan so a previous load's profile flag does
                                  // not carry over.
                                  ImageFile.this.hasIccProfile=false;
                                  while(typesIterator.hasNext())
                                    {
                                      ImageTypeSpecifier spec=typesIterator.next();
                                      // The last single-band type seen is kept as the grayscale
                                      // fallback.
                                      if(spec.getNumBands()==1) chosenGray=spec;
                                      // Only RGB types backed by an ICC color space are candidates
                                      // for chosenColor.
                                      if(!(spec.getColorModel().getColorSpace() instanceof ICC_ColorSpace)) continue;
                                      ICC_ColorSpace spaceType=(ICC_ColorSpace)spec.getColorModel().getColorSpace();
                                      if(spaceType.getType()!=java.awt.color.ColorSpace.TYPE_RGB) continue;
                                      if(StackProject.getPreferences().getBoolean(PreferenceKeys.debugPrintProfile))
                                        {
                                          ICC_ColorSpace colorSpace=(ICC_ColorSpace)spec.getColorModel().getColorSpace();
                                          ICC_Profile profile=colorSpace.getProfile();
                                      
                                          byte profileDataAsByte[]=profile.getData(ICC_Profile.icSigProfileDescriptionTag);
                                          System.out.print(" profile description = ");
                                          for(byte b:profileDataAsByte) System.out.print(" "+b+" "+((((b>=32)&(b<127))?(char)b:' ')));
                                          System.out.println();
                                      
                                          String profileDescription="*UNKNOWN*";
                                          profileDescription=new String(profileDataAsByte);
                                          System.out.println(" profile description = "+profileDescription);
                                        }
                                      // Any RGB type whose color space is not plain sRGB marks the
                                      // file as profiled.
                                      if(!spec.getColorModel().getColorSpace().equals(ColorSpace.getInstance(ColorSpace.CS_sRGB)))
                                        {ImageFile.this.hasIccProfile=true;}
                                      // For types [embedded-profile RGB, sRGB], the embedded type
                                      // is kept. For [sRGB, embedded-profile RGB], the embedded
                                      // type replaces sRGB, because only sRGB is barred from
                                      // replacing a choice.
                                      if((chosenColor!=null)&&(spec.getColorModel().getColorSpace().equals(ColorSpace.getInstance(ColorSpace.CS_sRGB)))) continue; //never "downgrade" specific profile to fallback.
                                      chosenColor=spec;
                                    }
                                  ImageReadParam readParams=imageReader.getDefaultReadParam();
            
                                  ImageTypeSpecifier chosenType=chosenColor;
                                  // extraBands=1 later selects the gray color space when no
                                  // profile or dark mode applies.
                                  if((chosenType==null)&&(chosenGray!=null))
                                    {
                                      //no RGB type is available; fall back to the single-band type.
                                      chosenType=chosenGray;
                                      extraBands=1;
                                    }
                                  // Loops at most twice: a "num source & dest bands differ"
                                  // failure retries once with the gray type. If gray is missing or
                                  // already in use, the read fails.
                                  boolean firstLevel=true;
                                  while(firstLevel)
                                    {
                                      try
                                        {
                                          // When a type was chosen, the destination is preallocated
                                          // with it and the reader's size, so the decoded image has
                                          // that type's color model.
                                          BufferedImage testMe=(chosenType==null)?null:chosenType.createBufferedImage(imageReader.getWidth(0),imageReader.getHeight(0));
                                          readParams.setDestination(testMe);
                                          mfileImage=imageReader.read(0,readParams);
                                          System.out.println("mfileImage = "+mfileImage);
                                          firstLevel=false;
                                        }
                                      catch(java.lang.IllegalArgumentException E)
                                        {
                                          String m=E.getMessage();
                                          if(m.contains("num source & dest bands differ"))
                                            {
                                              System.out.println("Took IllegalArgumentException 'num source & dest bands differ'");
                                              // The non-short-circuit "|" evaluates both tests,
                                              // which is harmless here since neither has side
                                              // effects.
                                              if((chosenGray==null)|(chosenType==chosenGray)) throw new IIOException(m,E);
                                              else
                                                {
                                                  extraBands=1;
                                                  chosenType=chosenGray;
                                                }
                                            }
                                          else throw E;
                                        }
                                      catch(OutOfMemoryError E)
                                        {
                                          // Running out of memory during the read also switches to
                                          // the external reader for the retry.
                                          raising=true; useExternalReader=true;
                                          System.out.println("Took the following exception during an ImageIO .read operation.");
                                          E.printStackTrace(System.out);
                                          System.out.println("Retrying with external TIFF reader.");
                                          throw new RetryWithExternalReader();
                                        }
                                      catch(javax.imageio.IIOException E)
                                        {
                                          String m=E.getMessage();
                                          // Only this compressed 16-bit TIFF message triggers a
                                          // retry; any other IIOException is rethrown and ends the
                                          // retry loop.
                                          if(m.contains("16-bit samples are not supported for Horizontal differencing Predictor"))
                                            {
                                              raising=true; useExternalReader=true;
                                              System.out.println("Took an exception for compressed 16-bit data.");
                                              System.out.println("Retrying with external TIFF reader.");
                                              throw new RetryWithExternalReader();
                                            }
                                          else throw E;
                                        }
                                    }
                                  // The reader and stream are released whether or not the read
                                  // succeeds.
                                  } finally {
                                  if(imageReader!=null) imageReader.dispose();
                                  if(iis!=null) iis.close();
                                  }
                                  System.out.println("Read image file with ImageIO.");
                                  if(StackProject.getPreferences().getBoolean(PreferenceKeys.debugPrintProfile))
                                    {
                                      byte profileDataAsByte[]=((ICC_ColorSpace)mfileImage.getColorModel().getColorSpace()).getProfile().getData(ICC_Profile.icSigProfileDescriptionTag);
                                      System.out.print(" profile description = ");
                                      for(byte b:profileDataAsByte) System.out.print(" "+b+" "+((((b>=32)&(b<127))?(char)b:' ')));
                                      System.out.println();
                                      String profileDescription=new String(profileDataAsByte);
                                      System.out.println(" profile description = "+profileDescription);
                                    }
                                  this.imageWidth=mfileImage.getWidth();
                                  this.imageHeight=mfileImage.getHeight();
                                  // A size-only load returns here. It leaves mfileImage set and
                                  // skips the state change, the loaded flag, the color space and
                                  // caching.
                                  if(loadCode==LOAD_DIMENSIONS) return;
                                  if(!hasIccProfile)
                                    {
                                      darkMode=false;
                                      //untagged JPEG/TIFF: look for the "_" file name prefix or the R03 interoperability index
                                      if((isJpeg(filePath)||isTiff(filePath))&&StackProject.getPreferences().getProperty(PreferenceKeys.untaggedProfileMode).equals(PreferenceKeys.untaggedProfileModeMetadata))
                                        {
                                          // An untagged JPEG or TIFF in metadata mode is treated
                                          // as dark mode when its name starts with "_", or when
                                          // its Interoperability Index tag is described as
                                          // "Unknown (R03)".
                                          if(inputFile.getName().startsWith("_")) {darkMode=true;}
                                          else
                                            {
                                              try
                                                {
                                                  // Reads the metadata with the metadata library; any
                                                  // failure is printed and leaves darkMode false.
                                                  Iterator<Directory> I=ImageMetadataReader.readMetadata(inputFile).getDirectoryIterator();
                                                  while(I.hasNext())
                                                    {
                                                      Directory directory=I.next();
                                                      for(Iterator<Tag> J=directory.getTagIterator();J.hasNext();)
                                                        {
                                                          Tag tag=J.next();
                                                          try
                                                            {
                                                              // The check runs for every tag, so one matching tag
                                                              // anywhere in the Interoperability directory is
                                                              // enough.
                                                              if(directory.getName().equals("Interoperability")
                                                                  &&tag.getTagName().equals("Interoperability Index")
                                                                  &&tag.getDescription().equals("Unknown (R03)"))
                                                                {darkMode=true;}
                                                            }
                                                          catch(MetadataException E)
                                                            {
                                                              E.printStackTrace();
                                                              System.err.println(tag.getDirectoryName()+" "+tag.getTagName()+" (error)");
                                                            }
                                                        }
                                                    }
                                                }
                                              catch(Exception E) {E.printStackTrace(System.err);}
                                            }
                                        }
                                    }
                                  // STATE_READ marks the entry as evictable by a later
                                  // non-permanent open().
                                  state=STATE_READ;
                                }
                              // Reached by the external, ImageIO and zip paths once pixels are in
                              // hand.
                              loaded=true;
                              // In fixed mode the preference decides darkMode for untagged files,
                              // overriding the file name and metadata checks above.
                              if(!hasIccProfile&&StackProject.getPreferences().getProperty(PreferenceKeys.untaggedProfileMode).equals(PreferenceKeys.untaggedProfileModeFixed))
                                {
                                  if(StackProject.getPreferences().getProperty(PreferenceKeys.untaggedFixedProfile).equals(PreferenceKeys.untaggedFixedProfileAlternate))
                                    {darkMode=true;}
                                  else
                                    {darkMode=false;}
                                }
                              // A profile from the external converter wins. Otherwise the order
                              // is: the embedded profile, then the IccProfileSource profile for
                              // dark mode, then gray for a single-band fallback, then sRGB.
                              if(colorSpace==null)
                                {
                                  if(hasIccProfile) colorSpace=mfileImage.getColorModel().getColorSpace();
                                  else if(darkMode) colorSpace=new ICC_ColorSpace(IccProfileSource.getProfile());
                                  else if(extraBands!=0) colorSpace=new ICC_ColorSpace(ICC_Profile.getInstance(ColorSpace.CS_GRAY));
                                  else colorSpace=new ICC_ColorSpace(ICC_Profile.getInstance(ColorSpace.CS_sRGB));
                                }
                            }
                          catch(RetryWithExternalReader E) {}
                          catch (IccRetryException E) {}
                          catch (IIOException E) {if(!raising) {errorMessage=E.getMessage(); throw E;}}
                        }
                      while(raising&&isTiff(filePath));
                      if(raising)
                        {
                          errorMessage="Could not read "+filePath+" with ImageIO.";
                          throw new IOException(errorMessage);
                        }
                      if(!StackProject.getPreferences().getBoolean(PreferenceKeys.ignoreExifOrientation)) {
                          try {
                              Iterator<Directory> I=ImageMetadataReader.readMetadata(inputFile).getDirectoryIterator();
                              while(I.hasNext())
                                {
                                  Directory directory=I.next();
                                  if("Exif".equals(directory.getName()))
                                    {
                                      for(Iterator<Tag> J=directory.getTagIterator();J.hasNext();)
                                        {
                                          Tag tag=J.next();
                                          if("Orientation".equals(tag.getTagName()))
                                            {exifOrientation=tag.getDescription();}
                                        }
                                    }
                                }
                          }
                          catch(Exception E) {System.out.println("Unexpected condition trying to find EXIF orientation tag:"); E.printStackTrace(System.out);}
                          System.out.println("EXIF Orientation = "+exifOrientation);
                      }
                      
                      // The decoded image is wrapped so the orientation travels with it as a
                      // property. It is dropped after conversion so only the YUV copy stays in
                      // memory.
                      if(mfileImage!=null)
                        {
                          TaggedImage pbi=TaggedImage.fromImage(mfileImage); 
                          System.out.println("Image file length = "+inputFile.length()+", modification time = "+new Date(inputFile.lastModified()));
                          pbi.putProperty("EXIF Orientation",exifOrientation);
                          mfileImage=pbi;
                          System.out.println("Preferences.PREROTATION_SELECTED="+MainFrame.getInstance().getGUIProperties().getBoolean(PreferenceKeys.prerotationSelected));
                          System.out.println("Preferences.PREROTATION_DEGREES="+MainFrame.getInstance().getGUIProperties().getInt(PreferenceKeys.prerotationDegrees));
                          System.out.println("Preferences.FILEIO_IGNOREEXIFORIENTATION="+MainFrame.getInstance().getGUIProperties().getBoolean(PreferenceKeys.ignoreExifOrientation));
                          System.out.println("EXIF Orientation from file = "+exifOrientation);
                          System.out.println("Image size as read from file, width="+mfileImage.getWidth()+", height="+mfileImage.getHeight());
                          image=new FloatArrayYUVImage(mfileImage,colorSpace);
                          System.out.println("FloatArrayYUVImage constructed from image, width="+image.getWidth()+", height="+image.getHeight());
                          mfileImage=null;
                        }
                      else if (pixelData!=null)
                        {
                                // The external converter's raw bytes are converted directly, and
                                // the orientation is passed in.
                                image=new FloatArrayYUVImage(pixelData,imageWidth,imageHeight,bytesPerPixel,samplesPerPixel,isLittleEndian,colorSpace,exifOrientation);
                        }
                      //presize the source image by the working scale.
                      scale=StackProject.getPreferences().getDouble(PreferenceKeys.presizeWorkingScale);
                      if(scale!=1)
                        {
                          // For scale 0.5 and a 4000x3000 source, the target is 2000x1500; the
                          // cast truncates fractional sizes.
                          int w=(int)(image.getWidth()*scale);
                          int h=(int)(image.getHeight()*scale);
                          FloatArrayYUVImage tn=new FloatArrayYUVImage(w,h);
                          tn.setColorSpace(image.getColorSpace2());
                          ImageResampler rs=new ImageResampler();
                          // The configured interpolator is used only when the
                          // advanced-interpolator component is enabled; otherwise the resampler
                          // keeps its own kernel.
                          if(MainFrame.getLicenseManager().isEnabled(ComponentKeys.useAdvancedInterpolators))
                            {rs.setKernelName(StackProject.getPreferences().getProperty(PreferenceKeys.interpolatorRenderingSelection));}
                          RegionMask fromRegion=new RegionMask(image.getWidth(),image.getHeight());
                          long t0Presize=System.currentTimeMillis();
                          // Both offsets are 0.5*(scale-1); for scale 0.5 each is -0.25.
                          InterpolationKernel kernel=new InterpolationKernel(0.5*(scale-1),0.5*(scale-1),scale,0);
                          rs.resampleColor(image,fromRegion,tn,new RegionMask(tn.getWidth(),tn.getHeight()),kernel.toAffineTransform(tn.getWidth(),tn.getHeight(),null));
                          long t1Presize=System.currentTimeMillis();
                          System.out.println("Time to pre-size source image = "+(t1Presize-t0Presize)*.001);
                  
                          // The full-size image is replaced by the presized one, so every later
                          // getYuvImage() returns the presized version.
                          image=tn;
                          ArrayFactory.checkMemoryUsage();
                        }
                    }
                }
              // Built on every path that reaches here, including supplied and stored YUV images,
              // so a LOAD_COLOR_FINAL call can return early next time.
              cachedImage=image.toImage(0,0,true);
            }
          catch(IOException E) {E.printStackTrace();}
            
          // The elapsed time covers the whole load, including any retries and presizing.
          if(timingFlag)
            {
              t1=System.currentTimeMillis();
              System.out.println("Time to load image "+this.filePath+" = "+(t1-t0)*.001);
              long t2=System.currentTimeMillis();
            }
        }

      /**
       * The dialog is shown through ThreadUtil so it can be requested from any thread.
       */
      public synchronized void showOpenError()
        {
          ThreadUtil.invoke(new Runnable() {public void run()
            {
              JOptionPane.showMessageDialog(MainFrame.getInstance(),
                 "Trouble opening "+ImageFile.this.filePath,"Open Error", JOptionPane.ERROR_MESSAGE);}});
        }
      /**
       * Loads only when the YUV image is missing, for example after releaseImage() or dispose().
       * If load() left a decoded BufferedImage without building the YUV image, it is converted
       * here with the current color space.
       */
      public synchronized FloatArrayYUVImage getYuvImage() 
        {
          if(image==null) 
            {
              load(LOAD_MONO_PREVIEW);
              if((image==null)&&(mfileImage!=null)) image=new FloatArrayYUVImage(mfileImage,colorSpace);
            }
          return image;
        }

      /**
       * Lowercases only the path, so StackProject.ImageExtension must be lowercase to match.
       */
      private boolean hasSpecialExtension(String filePath) {
          boolean result=false;
          String ext=StackProject.ImageExtension;
          filePath=filePath.toLowerCase();
          result=filePath.endsWith(ext);
          return result;
      }

      /**
       * Case-insensitive check on the extension only; the file content is not examined.
       */
      private boolean isJpeg(String filePath) {
          filePath=filePath.toLowerCase();
          boolean result=false;
          if (filePath.endsWith(".jpg") || filePath.endsWith(".jpeg")) {
              result=true;
          }
          return result;
      }

      /**
       * Case-insensitive. Besides choosing the external converter, this check also gates the
       * untagged-metadata check.
       */
      private boolean isTiff(String filePath) {
          filePath=filePath.toLowerCase();
          boolean result=false;
          if (filePath.endsWith(".tif") || filePath.endsWith(".tiff")) {
              result=true;
          }
          return result;
      }

          
  /** Releases the YUV image unless this file is permanent. */
  public synchronized void releaseImage()
    {
      // Drops only the YUV image: cachedImage and loaded are kept, and the next getYuvImage()
      // reloads the file.
      if(state!=STATE_PERMANENT) {image=null;}
    }
  /**
   * Not synchronized; open() calls it while holding the class lock and the map lock.
   */
  private int getState() {return state;}

  /**
   * Frees all decoded data but keeps filePath, state and scale. A wrapped entry therefore reloads
   * from its stored file, and the map entry stays until removed.
   */
  public synchronized void dispose()
    {
      System.out.println("OpenedImageFile:dispose "+filePath);
      mfileImage=null;
      cachedImage=null;
      image=null;
      colorSpace=null;
      loaded=false;
    }
    }
