package com.quarebex.stacker.engine;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.quarebex.stacker.engine.colorspace.ColorProfiles;
import com.quarebex.stacker.engine.imageops.ImageResampler;
import com.quarebex.stacker.gui.ComputerConfiguration;
import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.PreferenceDefaults;
import com.quarebex.stacker.gui.SettingKeys;
import com.quarebex.util.ArrayFactory;
import com.quarebex.util.TaggedImage;
import com.quarebex.util.ThreadUtil;

import java.awt.Dimension;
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

/**
 * This class stores image data (both pixels and such additional info as size)
 * corresponding to a specific image file. JPEG and TIFF files are read with
 * ImageIO or with the external TIFF reader, files in the internal format are
 * read directly, and an image inside a zip file is first extracted to a
 * temporary file.
 */
public class OpenedImageFile {
  // This map ensures that at any one time there is at most one OpenedImageFile for an
  // image on disk.  We implicitly dispose any OpenedImageFile objects in the map not pinned.
  static Map<String,OpenedImageFile> openedImages = Collections.synchronizedMap(new HashMap<String,OpenedImageFile>());

  // true if we need to switch to the external TIFF reader
  static boolean useExternalReader = false;

  /**
   * Key under which this object is stored in openedImages, and the file that readFloatImage and
   * writeFloatImage use. It stays null if getCanonicalPath throws.
   */
  private String         canonicalPath;     // Canonical path of file to open
  private Project project; // Passed on to the external TIFF reader
  private boolean        opened = false;    // Whether the object successfully opened an image
  private String         errorMessage;      // Error message, if not successfully opened
  private BufferedImage  rawImage;          // Image data
  private int            width;             // Image width
  private int            height;            // Image height
  private boolean        hasColorProfile;   // True for ICC color profile
  private boolean        useSrgbProfile;    // DCF standard mentions some rules for setting default color space
  private ColorSpace     colorSpace;        // Color space for image
  private BufferedImage  previewImage;      // For preview
  /**
   * STATE_PINNED objects survive the implicit disposal in openImage and releaseFloatImage.
   * STATE_READ_EXTERNAL makes loadImage read the working image back from the internal-format file
   * at canonicalPath. dispose never resets this field.
   */
  private int loadState = STATE_UNLOADED;
  static int
    STATE_UNLOADED = 0,
    STATE_READ_IMAGEIO = 1,
    STATE_READ_EXTERNAL = 2,
    STATE_PINNED = 3;
  
  // Working image. scale is the presize scale it was loaded at, or -1.0 while
  // nothing has been loaded.
  private Canvas floatImage = null;
  /**
   * loadImage compares this with the presize preference and discards the image when they differ,
   * except for internal-format files.
   */
  private double scale = -1.0;

  class ImageLoadRetryException extends RuntimeException {
  }

  /**
   * Attempt to read but encountered Icc Profile Data Error
   */
  class IccRetryException extends RuntimeException {
  }

  /**
   * Encountered compressed 16-bit data or ran out of memory; retry with the
   * external reader
   */
  class Retry16BitException extends RuntimeException {
  }

  /**
   * Same as openImage with keepOthers false, so opening a file that is not yet in the map disposes
   * every unpinned image already open.
   */
  public static synchronized OpenedImageFile open(Project settings,
    String imageFileName) {
    return (openImage(settings, imageFileName, false));
  }

  /***
   * 
   * @param settings
   *          Project passed on to the external reader
   * @param imageFileName
   *          Name of image file to open
   * @param keepOthers
   *          If true, keep other files in memory. If false, dispose the
   *          others that are not pinned.
   * @return Opened object; can be used for other methods to return, e.g., a
   *         BufferedImage of the image
   */
  public static synchronized OpenedImageFile openImage(Project settings,
    String imageFileName, boolean keepOthers) {
    // A hit needs imageFileName to equal a stored key exactly, and entries are stored under the
    // canonical path.
    OpenedImageFile mfi = openedImages.get(imageFileName);
    if (mfi == null) {
      System.out.println("OpenedImageFile: imageFileName = " + imageFileName);
      // Dispose the others not pinned.
      synchronized (openedImages) {
        if (keepOthers == false) {
          Iterator<String> it = openedImages.keySet().iterator();
          while (it.hasNext()) {
            String iFileName = it.next();
            mfi = openedImages.get(iFileName);
            if (mfi.getLoadState() != STATE_PINNED) {
              System.out.println("Implicitly disposing OpenedImageFile "
                + mfi.canonicalPath);
              mfi.dispose();
              // Removing through the iterator lets the loop keep going without a
              // ConcurrentModificationException.
              it.remove();
            }
          }
        }
      }
      // The constructor loads the preview at once. StackerException is unchecked and can
      // propagate from here, in which case nothing is stored.
      mfi = new OpenedImageFile(settings, imageFileName);
      if (mfi != null) {
        openedImages.put(mfi.getCanonicalPath2(), mfi);
      }
    }
    return (mfi);
  }

  /**
   * The lookup and the removal use the name as given, so it must match the stored canonical-path
   * key.
   */
  public static synchronized void close(String imageFileName) {
    OpenedImageFile mfi = openedImages.get(imageFileName);
    if (mfi != null) {
      mfi.dispose();
      openedImages.remove(imageFileName);
    }
  }

  /**
   * Writes floatImage to the file at imageFileName in the internal format. An entry already stored
   * under the same canonical path is replaced, not disposed.
   */
  public static synchronized OpenedImageFile openFromFloatImage(Project settings,
      String imageFileName, Canvas floatImage) {
    OpenedImageFile mfi = new OpenedImageFile(settings, imageFileName, floatImage);
    openedImages.put(mfi.getCanonicalPath2(), mfi);
    return mfi;
  }

  /**
   * Constructor resolves the canonical path of the file, then loads the
   * preview image.
   * 
   * @param imageFileName
   *          Name of image file to load
   */
  private OpenedImageFile(Project settings, String imageFileName) {
    this.project = settings;
    this.canonicalPath = null;
    try {
      this.canonicalPath = (new File(imageFileName)).getCanonicalPath();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    loadImage(0);
  }

  /**
   * loadState becomes STATE_READ_EXTERNAL even when the write fails. After a dispose, the next
   * load reads the image back from the file.
   */
  private OpenedImageFile(Project settings, String imageFileName, Canvas floatImage) {
    this.project = settings;
    this.canonicalPath = null;
    this.floatImage = floatImage;
    try {
      try {
        this.canonicalPath = (new File(imageFileName)).getCanonicalPath();
        width = floatImage.getWidth();
        height = floatImage.getHeight();
        opened = true;
        errorMessage = null;
        writeFloatImage();
      }
      catch (Exception e) {
        e.printStackTrace();
        opened = false;
        errorMessage = e.getMessage();
      }
      loadState = STATE_READ_EXTERNAL;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    // The canvas is taken as given, not presized, so it counts as scale 1.0.
    scale = 1.0;
  }

  /**
   * Overwrites whatever is at canonicalPath.
   */
  private void writeFloatImage() throws FileNotFoundException,IOException {
    ZsyFile zEntry = new ZsyFile(canonicalPath);
    zEntry.writeYUVImage(floatImage);
    return;
  }
  /**
   * Images in the internal format are used at their stored size. loadImage never presizes them.
   */
  private void readFloatImage() throws FileNotFoundException,IOException {
    ZsyFile zEntry = new ZsyFile(canonicalPath);
    floatImage = zEntry.readYUVImage();
    width = floatImage.getWidth();
    height = floatImage.getHeight();
    scale =1.0; 
    return;
  }

  public synchronized String getCanonicalPath2() {
    return (canonicalPath);
  }

  /**
   * Hands the preview over to the caller and clears it here, so the next call rebuilds it from
   * floatImage.
   */
  public synchronized BufferedImage takePreviewImage() {
    loadImage(0);
    BufferedImage iRet = previewImage;
    previewImage = null; // Will reload on next call
    return (iRet);
  }

  /**
   * Return size of image in pixels.
   * 
   * @return Dimension instance giving size in pixels
   */
  public synchronized Dimension getSize() {
    // Mode 2 stops right after the size is known only on the ImageIO path. Every other path does a
    // full load.
    loadImage(2);
    return (new Dimension(width, height));
  }

  /**
   * Return whether the object successfully opened an image.
   * 
   * @return true if opened correctly
   */
  public synchronized boolean isOpened() {
    return (opened);
  }

  /**
   * Return an error message if could not open; return null if successfully
   * opened.
   * 
   * @return Error message string
   */
  public synchronized String getErrorMessage() {
    return (errorMessage);
  }

  /**
   * Open image from disk. An image inside a zip file is first extracted to
   * the temporary files directory. Files in the internal format are read
   * directly. A TIFF is read with the external reader when that is selected
   * in the preferences or after an earlier failure; everything else is read
   * with ImageIO, and certain ImageIO failures switch to the external reader
   * and retry. The result is kept as a Canvas, presized to the scale set in
   * the preferences, and a preview image is made from it.
   * @param mode 0=preview; 1=float, with preview; 2=size only
   */
  private void
    loadImage(int mode) {

    Iterator<ImageReader> readers;
    Iterator<ImageTypeSpecifier> imageTypes;
    ImageReader reader;
    ImageInputStream iis;
    ImageReadParam param;
    ImageTypeSpecifier imageType, imageType1;
    // Data from ExternalTiffReader, used later to construct the Canvas
    byte[] pixelBytes = null;
    // Defaults that the external reader overwrites. They are used only when pixelBytes is
    // non-null.
    int bytesPerSample = 1;
    int samplesPerPixel = 3;
    boolean isLittleEndian = true;
    ICC_Profile iccProfile = null;
    // Stays as this text when the orientation is ignored, missing or unrecognised.
    String imageOrientationEXIF = "<none specified>";

    // An image loaded at another presize scale than the preferences ask for is
    // discarded, except for files in the internal format.
    if (Project.getEffectivePreferences().getDouble(PreferenceDefaults.presizeWorkingScaleKey) != scale
      && !isInternalFormat(canonicalPath))
      dispose(); // Discard all work on picture

    // A preview that is already there is all that mode 0 needs.
    if (mode == 0 && previewImage != null)
      return;

    long tStart = 0, tEnd = 0;
    boolean timing = ProcessingFlags.isEnabled();
    if (timing)
      tStart = System.currentTimeMillis();

    // Only IOException is caught below, including failures while extracting a zip entry.
    // StackerException and other runtime exceptions reach the caller.
    try {
      boolean usedByteBuffer = false;
      String canonicalName = this.canonicalPath;

      // Determine if image is contained in a zip file. If so, expand it to the
      // temporary files directory.
      int dirPos = canonicalName.toLowerCase().indexOf(".zip" + File.separator);
      // The match is case-insensitive on ".zip" followed by the separator. On Unix,
      // "/d/set.zip/sub/a.tif" gives the zip "/d/set.zip" (dirPos + 4) and the entry "sub/a.tif"
      // (dirPos + 5 skips the separator).
      if (dirPos >= 0) { // Image file is within a zip file.
        String containingZipName = canonicalName.substring(0, dirPos + 4);
        ZipFile containingZipFile = new ZipFile(containingZipName);
        InputStream myis = null;
        OutputStream out = null;
        File absoluteFileName;
        try {
          // Zip entry names use "/". The backslash prefix escapes the separator in the regex, which
          // matters when the separator is "\".
          String imgName = canonicalName.substring(dirPos + 5).replaceAll("\\"
            + File.separator, "/");
          myis = containingZipFile.getInputStream(containingZipFile
            .getEntry(imgName));
          // Discard subdirectory information from imgName and prefix it with
          // the instance identifier.
          int slashPos = imgName.lastIndexOf("/");
          final String instChar = ComputerConfiguration.getInstanceIdentifier();
          // The subdirectory is dropped and the instance identifier is prefixed, so "sub/a.tif"
          // becomes the identifier followed by "a.tif".
          imgName = instChar + imgName.substring(slashPos + 1);
          final String absoluteSubdir = "ExtractedZipFiles";
          // Make the temp directory
          File imgFullPath = new File(MainFrame.getApplicationTempDirectory(), absoluteSubdir);
          imgFullPath.mkdirs();
          absoluteFileName = new File(imgFullPath, imgName);
          out = new FileOutputStream(absoluteFileName);
          byte buf[] = new byte[32 * 1024];
          int len;
          while ((len = myis.read(buf)) > 0) {
            out.write(buf, 0, len);
          }
        } finally {
          try {
            if (myis != null)
              myis.close();
          } finally {
            try {
              if (out != null)
                out.close();
            } finally {
              containingZipFile.close();
            }
          }
        }
        // The extracted copy stays in the temp directory until the JVM exits.
        absoluteFileName.deleteOnExit();
        // Reading continues from the extracted copy, while canonicalPath keeps the path inside the
        // zip for the cache key and for messages.
        canonicalName = absoluteFileName.getPath();
      }
      File f = new File(canonicalName);
      if (floatImage == null) {
        // STATE_READ_EXTERNAL is set by the constructor used by openFromFloatImage.
        if (loadState == STATE_READ_EXTERNAL || isInternalFormat(canonicalName)) {
          try {
              readFloatImage();
          }                    
          catch(Exception e)  {
              e.printStackTrace(System.out);
              String msg = "Tried but failed to read " + canonicalName ;
              throw new StackerException(msg);
          }
          opened = true;
        }
        // Try to read the image, retrying with the external TIFF reader
        // where ImageIO fails in known ways.
        else {
          // Each pass clears retry. Handlers that want another pass set useExternalReader and
          // retry, then throw an exception caught at the bottom of the loop. useExternalReader is
          // static, so it stays set for every later file in this run.
          for (boolean retry = true; retry;) {
            retry = false;
            iis = null;
            reader = null;
            try {
              synchronized (System.out) {
                System.out.println("Trying to read " + canonicalName);
              }

              boolean read = false;
              colorSpace = null;

              // The external reader is only ever used for names ending in .tif or .tiff.
              if (isTiff(canonicalName) && (useExternalReader
                  || Project.getPreferences().getBoolean(PreferenceDefaults.useExternalTiffReaderKey))) {

                ExternalTiffReader tiffReader = new ExternalTiffReader(project, canonicalName);
                tiffReader.startConversion();
                tiffReader.waitAndReadFile();
                if (tiffReader.isReadComplete()) {
                  pixelBytes = tiffReader.getPixelData();

                  // Transfer the parameters from tiffReader that we need later
                  width = tiffReader.getImageWidth();
                  height = tiffReader.getImageHeight();
                  bytesPerSample = tiffReader.getBytesPerSample();
                  samplesPerPixel = tiffReader.getSamplesPerPixel();
                  isLittleEndian = tiffReader.isLittleEndian();
                  iccProfile = tiffReader.getIccProfile();
                  if (iccProfile != null) {
                    hasColorProfile = true;
                    byte[] profile = iccProfile.getData(
                      ICC_Profile.icSigProfileDescriptionTag);
                    System.out.print(" profile description = ");
                    for (byte p : profile) {
                      char c = (char) p;
                      if (p < 32 || p > 127)
                        c = ' ';
                      System.out.print(" " + p + " " + c);
                    }
                    System.out.println();
                    colorSpace = new ICC_ColorSpace(iccProfile);
                  } else {
                    File fname = new File(canonicalName);
                    // An underscore prefix sets useSrgbProfile, which later makes colorSpace the
                    // Adobe RGB profile.
                    if (fname.getName().startsWith("_")) {
                      useSrgbProfile = true;
                    }
                  }
                  read = true;
                  System.out.println("Read " + canonicalName
                    + " using external converter.");
                } else {
                  String msg = "Tried but failed to read " + canonicalName
                    + " using external converter.";
                  // This failure is fatal only once useExternalReader is set. Otherwise ImageIO is
                  // tried next.
                  if (useExternalReader)
                    throw new StackerException(msg);
                  else
                    System.out.println(msg);
                }
              }

              if (!read) {
                // Create an input stream from the file.
                iis = ImageIO.createImageInputStream(f);
                // Find a suitable ImageReader to read in the stream.
                readers = null;
                reader = null;
                // readers is assigned inside the condition and is non-empty past this test.
                if (iis == null
                  || (readers = ImageIO.getImageReaders(iis)) == null
                  || !readers.hasNext()) {
                  errorMessage = "File exists but has unreadable format.";
                  if (!f.exists() || !f.canRead())
                    errorMessage = "File does not exist or does not have read "
                      + "permissions.";
                  throw new StackerException(errorMessage);
                }

                // Use the first of the possibly multiple readers found.
                while (readers.hasNext()) {
                  ImageReader reader2 = readers.next();
                  if (reader == null) {
                    reader = reader2;
                  }
                }

                // Attach the input stream to the reader.
                reader.setInput(iis);

                // An "Invalid ICC Profile Data" error or an IIOException here
                // switches to the external TIFF reader and retries.
                try {
                  imageTypes = reader.getImageTypes(0);
                } catch (IllegalArgumentException e) {
                  if (e.getMessage().contains("Invalid ICC Profile Data")) {
                    useExternalReader = true;
                    retry = true;
                    System.out
                      .println("Took the following exception during an ImageIO "
                        + "reader.getImageTypes() operation.");
                    e.printStackTrace(System.out);
                    System.out.println("Retrying with external TIFF reader.");
                    throw new IccRetryException();
                  } else
                    throw e; // Now, what was it?
                } catch (IIOException e) {
                  useExternalReader = true;
                  retry = true;
                  System.out
                    .println("Took the following exception during an ImageIO "
                      + "reader.getImageTypes() operation.");
                  e.printStackTrace(System.out);
                  System.out.println("Retrying with external TIFF reader.");
                  // Caught by the IIOException handler at the bottom of the retry loop, where
                  // retry is already true.
                  throw new IIOException("rethrown", e);
                }
                imageType = null;
                imageType1 = null;
                hasColorProfile = false;
                // imageType ends up as the RGB ICC type that was chosen, imageType1 as the last
                // single-band type seen.
                while (imageTypes.hasNext()) {
                  ImageTypeSpecifier imageType2 = imageTypes.next();

                  // Remember a single-band imageType, but keep looking for an
                  // RGB image.
                  if (imageType2.getNumBands() == 1) {
                    imageType1 = imageType2;
                  }
                  // If this type is using an ICC profile, and is of COLOR_RGB
                  // type, then remember it but keep looking.
                  if (imageType2.getColorModel().getColorSpace() instanceof ICC_ColorSpace
                    && ((ICC_ColorSpace) imageType2.getColorModel()
                      .getColorSpace()).getType() == ColorSpace.TYPE_RGB) {

                    if (Project.getPreferences().getBoolean(PreferenceDefaults.debugPrintProfileKey)) {
                      byte[] profile = ((ICC_ColorSpace) imageType2
                        .getColorModel().getColorSpace()).getProfile()
                        .getData(ICC_Profile.icSigProfileDescriptionTag);
                      System.out.print(" profile description = ");
                      for (byte p : profile) {
                        char let = p >= 32 & p < 127 ? (char) p : ' ';
                        System.out.print(" " + p + " " + let);
                      }
                      System.out.println();
                      String profileDescription = new String(profile);
                      System.out.println(" profile description = "
                        + profileDescription);
                    }

                    // ColorSpace.getInstance returns a shared instance for CS_sRGB, so identity
                    // comparison works. Any other RGB ICC space counts as the image's own profile.
                    if (imageType2.getColorModel().getColorSpace() != ColorSpace
                      .getInstance(ColorSpace.CS_sRGB))
                      hasColorProfile = true;
                    // Once an RGB type has been found, a later plain sRGB type
                    // does not replace it.
                    if (imageType != null
                      && imageType2.getColorModel().getColorSpace() == ColorSpace
                        .getInstance(ColorSpace.CS_sRGB))
                      continue;
                    imageType = imageType2;
                  }
                }

                // Obtain an instance of the reader's default read parameter.
                param = reader.getDefaultReadParam();
                // With no RGB ICC type, the image is read as grey. usedByteBuffer later selects
                // the CS_GRAY color space.
                if (imageType == null && imageType1 != null) {
                  // This is a grey-scale image. Read it as is.
                  imageType = imageType1;
                  usedByteBuffer = true;
                }
                // A band-count mismatch switches once to the single-band type. With no other type
                // to try, the read fails.
                for (boolean retry2 = true; retry2;) {
                  retry2 = false;
                  try {
                    // The destination is allocated at the full size of image 0, so the whole image
                    // is read into memory. With no RGB or single-band type the reader's own is used.
                    if (imageType != null)
                      param.setDestination(imageType.createBufferedImage(
                        reader.getWidth(0), reader.getHeight(0)));
                    rawImage = reader.read(0, param);
                    System.out.println("mfileImage = " + rawImage);

                  } catch (IIOException e) {
                    // ImageIO cannot read compressed 16-bit data with the
                    // horizontal differencing predictor; the external reader
                    // is used for it instead.
                    if (e
                      .getMessage()
                      .contains(
                        "16-bit samples are not supported for Horizontal differencing Predictor")) {
                      useExternalReader = true;
                      retry = true;
                      System.out
                        .println("Took an exception for compressed 16-bit data.");
                      System.out.println("Retrying with external TIFF reader.");
                      throw new Retry16BitException();
                    } else
                      throw e; // Now, what was it?
                  } catch (OutOfMemoryError e) {
                    // The ImageIO read ran out of memory; retry with the
                    // external TIFF reader.
                    useExternalReader = true;
                    retry = true;
                    System.out
                      .println("Took the following exception during an ImageIO .read"
                        + " operation.");
                    e.printStackTrace(System.out);
                    System.out.println("Retrying with external TIFF reader.");
                    throw new Retry16BitException();
                  } catch (IllegalArgumentException iae) {
                    // The chosen type may not match the number of bands in
                    // the image; then try the single-band type before giving up.
                    if (iae.getMessage().contains("num source & dest bands differ")) {
                      System.out.println("Took IllegalArgumentException 'num source "
                          + "& dest bands differ'");
                      if (imageType1 != null && imageType != imageType1) {
                        imageType = imageType1;
                        usedByteBuffer = true;
                        retry2 = true;
                      } else
                        throw readFailure(canonicalName);
                    } else {
                      throw iae; // Now, what was it?
                    }
                  }
                }// for(retry2)

                reader.dispose();
                reader = null;
                iis.close();
                iis = null;
                System.out.println("Read image file with ImageIO.");

                if (Project.getPreferences().getBoolean(PreferenceDefaults.debugPrintProfileKey)) {
                  byte[] profile = ((ICC_ColorSpace) rawImage.getColorModel()
                    .getColorSpace()).getProfile()
                    .getData(ICC_Profile.icSigProfileDescriptionTag);
                  System.out.print(" profile description = ");
                  for (byte p : profile) {
                    char let = (p >= 32 & p < 127 ? (char) p : ' ');
                    System.out.print(" " + p + " " + let);
                  }
                  System.out.println();
                  String profileDescription = new String(profile);
                  System.out.println(" profile description = "
                    + profileDescription);
                }

                // Set fields as necessary.
                width = rawImage.getWidth();
                height = rawImage.getHeight();

                // Escape at this stage if all the caller wants is the size.
                if (mode == 2)
                  return;

                // If we don't have an image profile and the DCF rules are
                // selected, set useSrgbProfile from the file name or the
                // Interoperability Index.
                if (!hasColorProfile) {
                  useSrgbProfile = false;
                  if ((isJpeg(canonicalName) || isTiff(canonicalName))
                    && Project.getPreferences().getProperty(PreferenceDefaults.inputOptionKey).equals(
                      PreferenceDefaults.useExifAndDcfRulesValue)) {
                    File fname = new File(canonicalName);
                    if (fname.getName().startsWith("_"))
                      useSrgbProfile = true;
                    else {
                      // Look for the Interoperability Index "R03" in the
                      // metadata.
                      Metadata metadata;
                      metadata = null;
                      Iterator<?> i = null;
                      Directory thisExifDirectory;
                      try {
                        metadata = ImageMetadataReader.readMetadata(fname);
                        i = metadata.getDirectories().iterator();
                        while (i.hasNext()) {
                          thisExifDirectory = (Directory) i.next();
                          Iterator<?> i2 = thisExifDirectory.getTags()
                            .iterator();
                          while (i2.hasNext()) {
                            Tag thisTag = (Tag) i2.next();
                            // The match relies on the exact directory name, tag name and
                            // description text from the metadata library.
                            if (thisExifDirectory.getName().equals(
                              "Interoperability")
                              && thisTag.getTagName().equals(
                                "Interoperability Index")
                              && thisTag.getDescription().equals(
                                "Unknown (R03)"))
                              useSrgbProfile = true;
                          }
                        }
                      } catch (Exception e) {
                        e.printStackTrace(System.err);
                      }
                    }
                  }
                }
                loadState = STATE_READ_IMAGEIO;
              } // ImageIO reads from an input stream

              // Reached by both the external-reader path and the ImageIO path.
              opened = true;
              // With the assumed-profile input option, the preference decides
              // the profile for images that don't have one.
              if (!hasColorProfile
                && Project.getPreferences().getProperty(PreferenceDefaults.inputOptionKey).equals(
                  PreferenceDefaults.useAssumedProfileValue)) {
                if (Project.getPreferences().getProperty(PreferenceDefaults.assumedProfileKey).equals(
                  PreferenceDefaults.adobeRgbProfileName)) {
                  useSrgbProfile = true;
                }
                else {
                  useSrgbProfile = false;
                }
              }
              // Define colorSpace: the image's own profile, else the default
              // chosen above, else gray or sRGB.
              if (colorSpace == null)
                if (hasColorProfile)
                  colorSpace = rawImage.getColorModel().getColorSpace();
                else if (useSrgbProfile) {
                  colorSpace = new ICC_ColorSpace(ColorProfiles.adobeRgb());
                } else {
                  if (usedByteBuffer)
                    colorSpace = new ICC_ColorSpace(ICC_Profile
                      .getInstance(ColorSpace.CS_GRAY));
                  else
                    colorSpace = new ICC_ColorSpace(ICC_Profile
                      .getInstance(ColorSpace.CS_sRGB));
                }
            } catch (Retry16BitException e) {
              // retry has already been set; only TIFF names can go to the external reader
              if (!isTiff(canonicalName))
                throw readFailure(canonicalName);
            } catch (IccRetryException e) {
              // retry has already been set; only TIFF names can go to the external reader
              if (!isTiff(canonicalName))
                throw readFailure(canonicalName);
            } catch (IIOException e2) {
              // retry has already been set where a retry is wanted
              if (!retry || !isTiff(canonicalName)) {
                e2.printStackTrace(System.out);
                throw readFailure(canonicalName);
              }
            } finally {
              if (reader != null)
                reader.dispose();
              if (iis != null)
                iis.close();
            } // retry
          } // for loop to permit retry

          // Read the EXIF orientation tag, unless the preferences ignore it.
          if (!Project.getPreferences().getBoolean(PreferenceDefaults.ignoreExifOrientationKey)) {
            try {
              Metadata metadata2;
              ExifIFD0Directory exifDirectory;
              metadata2 = ImageMetadataReader.readMetadata(f);
              exifDirectory = metadata2
                .getFirstDirectoryOfType(ExifIFD0Directory.class);
              Integer exifOrientation = exifDirectory == null ? null
                : exifDirectory.getInteger(ExifIFD0Directory.TAG_ORIENTATION);
              int orientationVal = exifOrientation == null ? 1 : exifOrientation;
              System.out.println("EXIF orientation numeric value = "
                + orientationVal);
              if (orientationVal == 1)
                imageOrientationEXIF = "Top, left side (Horizontal / normal)";
              else if (orientationVal == 3)
                imageOrientationEXIF = "Bottom, right side (Rotate 180)";
              else if (orientationVal == 6)
                imageOrientationEXIF = "Right side, top (Rotate 90 CW)";
              else if (orientationVal == 8)
                imageOrientationEXIF = "Left side, bottom (Rotate 270 CW)";
            } catch (Throwable e) {
              System.out
                .println("Unexpected condition trying to find EXIF "
                  + "orientation tag:");
              e.printStackTrace(System.out);
            }
            System.out.println("EXIF Orientation = " + imageOrientationEXIF);
          } // if user doesn't pay attention to EXIF orientation tags
          // rawImage is set only by the ImageIO path, pixelBytes only by the external reader.
          // Either way the orientation text goes along to the Canvas.
          if (rawImage != null) {
            TaggedImage wrappedImage = TaggedImage.fromImage(rawImage);
            System.out.println("Image file length = " + f.length()+
              ", modification time = " + new Date(f.lastModified()));
            wrappedImage.putProperty("EXIF Orientation", imageOrientationEXIF);
            rawImage = wrappedImage;
            System.out.println("Preferences.PREROTATION_SELECTED="+
              MainFrame.getInstance().getCurrentGUIProperties().
              getBoolean(PreferenceDefaults.prerotationSelectedKey));
            System.out.println("Preferences.PREROTATION_DEGREES="+
              MainFrame.getInstance().getCurrentGUIProperties().
              getInt(PreferenceDefaults.prerotationDegreesKey));
            System.out.println("Preferences.FILEIO_IGNOREEXIFORIENTATION="+
              MainFrame.getInstance().getCurrentGUIProperties().
              getBoolean(PreferenceDefaults.ignoreExifOrientationKey));
            System.out.println("EXIF Orientation from file = "+imageOrientationEXIF);
            System.out.println("Image size as read from file, width=" + 
              rawImage.getWidth()+", height="+ rawImage.getHeight());
            floatImage = new Canvas(rawImage, colorSpace);
            System.out.println("FloatArrayYUVImage constructed from image, width="+ 
              floatImage.getWidth()+", height="+floatImage.getHeight());
            // The Canvas now holds the pixels, so rawImage can be dropped.
            rawImage = null; // we don't need this now, so save the space
          } else if (pixelBytes != null) {
            floatImage = new Canvas(pixelBytes, width, height, bytesPerSample, samplesPerPixel,
              isLittleEndian, colorSpace, imageOrientationEXIF);
            pixelBytes = null; // we don't need this now, so save the space
          }

          // Recorded so the next loadImage can compare it with the preference.
          scale = Project.getEffectivePreferences().getDouble(PreferenceDefaults.presizeWorkingScaleKey);

          // Presize to the scale set in the preferences.
          if (scale != 1.0) {
            // The size is truncated: 4001 x 3001 at scale 0.5 gives 2000 x 1500.
            int width2 = (int) (floatImage.getWidth() * scale), height2 = (int) (floatImage
              .getHeight() * scale);
            Canvas floatImage2 = new Canvas(width2, height2);
            floatImage2.setColorSpace(floatImage.getColorSpace());
            ImageResampler imageScaler = new ImageResampler();
            if(MainFrame.getAppContext().isFeatureEnabled(SettingKeys.useAdvancedInterpolators))
               imageScaler.setKernelName(Project.getEffectivePreferences().getProperty(
                 PreferenceDefaults.renderingSelectionKey));
            ValidRegionDescriptor srcValidPixels = new ValidRegionDescriptor(
                floatImage.getWidth(), floatImage.getHeight());
            long t1 = System.currentTimeMillis();
            // The first two arguments are 0.5 * (scale - 1.0), which is -0.25 each for scale 0.5.
            // The third is scale itself.
            RegistrationParameters rp = new RegistrationParameters(0.5 * (scale - 1.0), 0.5 *
                (scale - 1.0), scale, 0.0);
            imageScaler.resampleColor(floatImage, srcValidPixels, floatImage2,
                new ValidRegionDescriptor(floatImage2.getWidth(), floatImage2.getHeight()),
                rp.toAffineTransform(floatImage2.getWidth(), floatImage2.getHeight(), null));
            long t2 = System.currentTimeMillis();
            System.out.println("Time to pre-size source image = " + ((t2 - t1) * .001));
            floatImage = floatImage2;
            floatImage2 = null;
            // Called once the full-size floatImage has been replaced by the presized one.
            ArrayFactory.checkMemoryUsage();
          }
        } // else not internal format and not STATE_READ_EXTERNAL

      }

      previewImage = floatImage.toBufferedImage(0, 0, true);
    } catch (IOException e) {
      e.printStackTrace();
      errorMessage = e.toString();
    }
    if (timing) {
      tEnd = System.currentTimeMillis();
      System.out.println("Time to load image " + this.canonicalPath + " = "
          + ((tEnd - tStart) * .001));
      tEnd = System.currentTimeMillis();
    }
  }
  
  /**
   * Only shows the message, through ThreadUtil.invokeLater. The object's state is unchanged.
   */
  public synchronized void showOpenError() {
    ThreadUtil.invokeLater(new Runnable() {
      @Override
      public void run() {
          JOptionPane.showMessageDialog(MainFrame.getInstance(),
                  "Trouble opening "+canonicalPath, "Open Error",
                  JOptionPane.ERROR_MESSAGE);
      }
    });
  }

  /**
   * Returns the working image, loading it first if it is not in memory.
   */
  public synchronized Canvas
    getFloatImage() {
    // The rawImage fallback covers a load that left rawImage without building a canvas.
    if (floatImage == null) {
      loadImage(1);
      if (floatImage == null && rawImage != null)
        floatImage = new Canvas(rawImage, colorSpace);
    }
    return (floatImage);
  }

  /**
   * Lower-cases the name first, so this matches only if Project.IMAGE_EXTENSION is lower case.
   */
  private boolean isInternalFormat(String fileName) {
    boolean isFormat = false;
    fileName = fileName.toLowerCase();
    if (fileName.endsWith(Project.IMAGE_EXTENSION))
      isFormat = true;
    return isFormat;
  }
   /**
    * Decided by the extension alone. The file contents are never examined.
    */
   private boolean isJpeg(String fileName) {
    fileName = fileName.toLowerCase();
    boolean isJpeg = false;
    if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg"))
      isJpeg = true;
    return isJpeg;
  }
   private boolean isTiff(String fileName) {
    fileName = fileName.toLowerCase();
    boolean isTiff = false;
    if (fileName.endsWith(".tif") || fileName.endsWith(".tiff"))
      isTiff = true;
    return isTiff;
  }

  private StackerException readFailure(String fileName) {
    errorMessage = "Tried but failed to read " + fileName;
    return new StackerException(errorMessage);
  }

  /**
   * Pinned objects keep their image. Otherwise the next getFloatImage loads it again.
   */
  public synchronized void releaseFloatImage() {
    if (loadState != STATE_PINNED) {
      floatImage = null;
    }
  }

  private int getLoadState() {
    return loadState;
  }

  /**
   * Drops the image data but keeps canonicalPath and loadState, so the object can load again.
   * Removing it from openedImages is up to the caller.
   */
  public synchronized void dispose() {
    System.out.println("OpenedImageFile:dispose "+this.canonicalPath);
    if(Project.getPreferences().getBoolean(PreferenceDefaults.tracebackImageDisposesKey)) {
      System.out.println("Debugging traceback of image dispose:");
      Throwable t = new Throwable();
      t.printStackTrace(System.out);
    }
    rawImage = null;
    previewImage = null;
    floatImage = null;
    colorSpace = null;
    opened = false;
  }

}
