/*
 * Loads an image file into a FloatArrayYUVImage plus a BufferedImage view of it, and keeps loaded
 * files in a static cache keyed by canonical path. When open() is given a name that is not cached,
 * it first disposes and removes every cached entry not in STATE_KEEP, then builds one whose
 * constructor calls ensureLoaded. ensureLoaded copies zip members to a temp file. It reads files
 * with StackProject.stackExtension through ImageFileIO, reads TIFFs through an external converter
 * when a preference asks for it, and reads the rest through ImageIO. It then picks a color space
 * from an embedded profile, the assumed profile, gray or sRGB, and resamples to the working-scale
 * preference. openFromData instead wraps in-memory data, writes it to the path and marks it
 * STATE_MEMORY so later reloads read that file back.
 */
package com.quarebex.stacker.imaging;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.MetadataException;
import com.drew.metadata.Tag;
import com.quarebex.util.ArrayUtil;
import com.quarebex.stacker.gui.ComputerConfiguration;
import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.PreferenceDefaults;
import com.quarebex.stacker.imaging.color.AssumedProfile;
import com.quarebex.stacker.imaging.transform.Resampler;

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
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JOptionPane;

/** This represents an open file.  It abstracts access to image data
    and allows image files to be closed to save memory.
 */
public class OpenedImageFile {

    /**
     * Keyed by the canonical path from getPath(), while open() and close() look up the name as
     * given, so a hit needs callers to pass the same canonical form.
     */
    static HashMap<String, OpenedImageFile> cache = new HashMap<String, OpenedImageFile>();

    private String path;
    private StackProject settings;
    private boolean loaded = false;
    private String error;
    private BufferedImage image;
    private int width, height;
    private boolean embeddedProfile;       // True if an embedded ICC profile was found.
    private boolean flagged;               // True if this image is to use the assumed profile rather than sRGB.
    private ColorSpace colorSpace;
    private BufferedImage cachedImage;

    /**
     * STATE_FILE is set after an ImageIO read, and STATE_MEMORY by openFromData, which makes
     * ensureLoaded reload through ImageFileIO. An entry in STATE_KEEP is exempt from eviction in
     * open() and from release().
     */
    static int STATE_NONE = 0;
    static int STATE_FILE = 1;
    static int STATE_MEMORY = 2;
    static int STATE_KEEP = 3;
    private int state = STATE_NONE;
    
    private FloatArrayYUVImage imageData = null;
    /**
     * Working scale the current data was built at; -1 differs from any positive preference, so the
     * first ensureLoaded calls dispose, which clears nothing on a new object.
     */
    private double scale = -1;
    
    /**
     * Synchronized on the class, so lookup, eviction and insertion happen as one step. Entries are
     * removed through the iterator, because removing from the map directly while iterating would
     * throw ConcurrentModificationException.
     */
    public static synchronized OpenedImageFile open(StackProject settings, String imageFileName) {
        OpenedImageFile file = cache.get(imageFileName);
        if (file == null) {
            System.out.println("OpenedImageFile: imageFileName = " + imageFileName);
            // When we open a new file, free file or memory resources from old files.
            for (Iterator it = cache.keySet().iterator(); it.hasNext();) {
                final String key = (String) it.next();
                OpenedImageFile cachedFile = cache.get(key);
                if (cachedFile.getState() != STATE_KEEP) {
                    cachedFile.dispose();
                    it.remove();
                }
            }
            file = new OpenedImageFile(settings, imageFileName);
            if (file != null)
                cache.put(file.getPath(), file);
        }
        return file;
    }

    /**
     * Frees the decoded data but leaves the entry in the cache, so a later call on that object
     * reloads it through ensureLoaded.
     */
    public static void close(String imageFileName) {
        OpenedImageFile file = cache.get(imageFileName);
        if (file != null) {
            file.dispose();
        }        
    }


    /**
     * Replaces any cached entry with the same canonical path without disposing it.
     */
    public static synchronized OpenedImageFile openFromData(StackProject settings, String imageFileName, FloatArrayYUVImage data) {
        OpenedImageFile fileFromData = new OpenedImageFile(settings, imageFileName, data);
        cache.put(fileFromData.getPath(), fileFromData);
        return fileFromData;
    }

    /**
     * The canonical path becomes the cache key; level 0 decodes fully so takeImage has a
     * BufferedImage ready.
     */
    private OpenedImageFile(StackProject settings, String imageFileName) {
        this.settings = settings;
        this.path = null;
        try {
            this.path = new File(imageFileName).getCanonicalPath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ensureLoaded(0);
    }

    /**
     * Writing the data to path lets ensureLoaded reload it through loadData after dispose or
     * release, since state is STATE_MEMORY. A failed write leaves loaded false with the exception
     * message in error, and scale 1 marks the data as full size.
     */
    private OpenedImageFile(StackProject settings, String imageFileName, FloatArrayYUVImage data) {
        this.settings = settings;
        this.path = null;
        imageData = data;
        if (data != null) {
            width = data.getWidth();
            height = data.getHeight();
        }
        try {
            this.path = new File(imageFileName).getCanonicalPath();
            this.loaded = true;
            this.error = null;
            try {
                saveData();
            } catch (Exception e) {
               e.printStackTrace();
               loaded = false;
               error = e.getMessage();
            }
            state = STATE_MEMORY;
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        scale = 1;
    }
    
    private void saveData() throws FileNotFoundException, IOException {
        new ImageFileIO(path).write(imageData);
    }

    /**
     * Reads back what saveData wrote and records scale 1, since this path skips presizing.
     */
    private void loadData() throws FileNotFoundException, IOException {
        imageData = new ImageFileIO(path).read();
        width = imageData.getWidth();
        height = imageData.getHeight();
        scale = 1;
    }

    public String getPath() {
        return path;
    }

    /**
     * Hands over the cached BufferedImage and clears the field, so the caller owns it and the next
     * call rebuilds the view from imageData through ensureLoaded(0).
     */
    public BufferedImage takeImage() {
        BufferedImage returnImg;
        ensureLoaded(0);
        returnImg = cachedImage;
        cachedImage = null;
        return returnImg;
    }

    /**
     * Level 2 lets an ImageIO read return as soon as width and height are known, skipping profile
     * detection and conversion.
     */
    public Dimension getSize() {
        ensureLoaded(2);
        return new Dimension(width, height);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public String getError() {
        return error;
    }

    /**
     * Level 0 returns early when a BufferedImage view already exists. Level 2 stops an ImageIO
     * read right after the size is set, leaving image decoded but imageData, cachedImage and
     * loaded unset. Other levels, such as 1 from getImageData, do the full conversion. The band
     * and sample defaults matter only for converter output, which overwrites them.
     */
    private void ensureLoaded(int level) {
        byte[] imageBytes = null;
        int numBands = 1;
        int bitsPerSample = 3;
        boolean isInterleaved = true;
        // If scale preference changed, dispose the old image data.
        if (StackProject.getPreferences().getDouble(PreferenceDefaults.presizeWorkingScaleKey) != scale) {
            dispose();
        }
        if (level == 0 && cachedImage != null) {
            return;
        }
        long start = 0, end;
        boolean profile = Profiler.isEnabled();
        if (profile)
            start = System.currentTimeMillis();
        String tempFile;
        try {
            // True when the image was read with the one-band (gray) image type.
            boolean oneBandChosen = false;
            tempFile = path;
            // This next line is true when we are trying to use a file from the .zip file.
            // To do this, we have to extract it from the .zip file.
            int indexZip = path.toLowerCase().indexOf(".zip" + File.separator);
            if (indexZip >= 0) {
                String zipFilePath = tempFile.substring(0, indexZip+4);
                ZipFile zf = new ZipFile(zipFilePath);
                String targetFileName = tempFile.substring(indexZip + 5).replaceAll("\\" + File.separator, "/");
                InputStream in = zf.getInputStream(zf.getEntry(targetFileName));
                int indexLastSlash = targetFileName.lastIndexOf("/");
                // Prefixing the instance identifier keeps copies from separate running instances
                // from overwriting each other.
                String tempFileName = ComputerConfiguration.getInstanceIdentifier() +
                    targetFileName.substring(indexLastSlash + 1);
                File f = new File(MainFrame.getApplicationTempDirectory(), "ExtractedZipFiles");
                f.mkdirs();
                File tempFileObj = new File(f, tempFileName);
                OutputStream out = new FileOutputStream(tempFileObj);
                byte[] buffer = new byte[32768];
                int len;
                while ((len = in.read(buffer)) > 0) { 
                    out.write( buffer, 0, len ); 
                }
                in.close();
                out.close();
                zf.close();
                // The extracted copy is deleted when the JVM exits, and tempFile now points at it
                // for every reader below.
                tempFileObj.deleteOnExit();
                tempFile = tempFileObj.getPath();
            }

            if (imageData == null) {
                // Memory-backed entries and stack-extension files skip ImageIO, color-space
                // selection and presizing.
                if (state == STATE_MEMORY || isRaw(tempFile)) {
                    loadData();
                    loaded = true;
                } else {
                    synchronized (java.lang.System.out) {
                        System.out.println("Trying to read " + tempFile);
                    }

                    boolean succeeded = false;
                    this.colorSpace = null;

                    if (isTiff(tempFile) && StackProject.getPreferences().getBoolean(PreferenceDefaults.useExternalTiffReaderKey)) {
     
                       // read using an external converter
                       ExternalConverter externalConverter = new ExternalConverter(settings, tempFile);
                       externalConverter.convert();
                       externalConverter.waitFor();
                       // A failed conversion throws StackerException instead of falling back to
                       // ImageIO.
                       if (externalConverter.succeeded()) {
                          imageBytes = externalConverter.getPixelData();
                          width = externalConverter.getWidth();
                          height = externalConverter.getHeight();
                          numBands = externalConverter.getNumBands();
                          bitsPerSample = externalConverter.getBitsPerSample();
                          isInterleaved = externalConverter.isInterleaved();
                          ICC_Profile profile2 =  externalConverter.getIccProfile();
                          if (profile2 != null) {
                             embeddedProfile = true;
                             byte data[] = profile2.getData(0x64657363);  // 'desc' tag
                             System.out.print(" profile description = ");
                             for (int i=0; i<data.length; i++) {
                                char c = (char)data[i];
                                if (data[i] < 32 || data[i] > 127) c=' ';
                                System.out.print(" "  +  data[i] + " " +  c);
                             }
                             System.out.println();
                             // Setting colorSpace here makes the later null check keep the
                             // converter's profile.
                             colorSpace = new ICC_ColorSpace(profile2);
                          } else {
                             // Without a profile, a name starting with "_" flags the file for the
                             // assumed profile, the same convention the ImageIO path uses for JPEG
                             // and TIFF.
                             if (new File(tempFile).getName().startsWith("_")) {
                                flagged = true;
                             }
                          }
                          succeeded = true;
                          System.out.println("Read " + tempFile + " using external converter.");
                       } else {
                          String errString = "Tried but failed to read " + tempFile + " using external converter.";
                          throw new StackerException(errString);
                       }
                    }

                    if (!succeeded) {

                        File tempFileFile = new File(tempFile);
                        ImageInputStream imageInputStream = ImageIO.createImageInputStream(tempFileFile);

                        ImageReader reader = null;
                        Iterator readerList = null;
                        // error tells a missing or unreadable file apart from an unknown format,
                        // and the stream is closed before throwing.
                        if (imageInputStream == null ||
                            (readerList = ImageIO.getImageReaders(imageInputStream)) == null ||
                                !readerList.hasNext()) {
                            error = "File exists but has unreadable format.";
                            if (!tempFileFile.exists() || !tempFileFile.canRead()) {
                                error = "File does not exist or does not have read permissions.";
                            }
                            if (imageInputStream != null) imageInputStream.close();
                            throw new StackerException(error);
                        }
                        // Drains the iterator, keeping the first reader it returned.
                        while (readerList.hasNext()) {
                            ImageReader candidate = (ImageReader) readerList.next();
                            if (reader == null) {
                                reader = candidate;
                            }
                        }
                        reader.setInput(imageInputStream);

                        Iterator imageTypes = reader.getImageTypes(0);

                        ImageTypeSpecifier type = null;
                        ImageTypeSpecifier oneBand = null;
                        embeddedProfile = false;
                        
                        // Among RGB types with an ICC color space, the first is taken and any
                        // later non-sRGB one replaces it, so the last non-sRGB type wins and sRGB
                        // is used only when nothing else exists. The != test compares identity
                        // with the instance from ColorSpace.getInstance, and a non-sRGB match also
                        // sets embeddedProfile. oneBand keeps the last one-band type seen.
                        while (imageTypes.hasNext()) {
                            ImageTypeSpecifier t = (ImageTypeSpecifier) imageTypes.next();
                            // Remember a one-band type, and pick an RGB type,
                            // preferring one that is not plain sRGB.
                            if (t.getNumBands() == 1) {
                                oneBand = t;
                            }
                            if ((t.getColorModel().getColorSpace() instanceof ICC_ColorSpace) &&
                                (t.getColorModel().getColorSpace().getType() == ColorSpace.TYPE_RGB)) {
                                if (StackProject.getPreferences().getBoolean(PreferenceDefaults.debugPrintProfileKey)) {
                                   byte data[] = ((ICC_ColorSpace)t.getColorModel().getColorSpace()).getProfile().getData(0x64657363);  // 'desc' tag
                                   System.out.print(" profile description = ");
                                   for (int i=0; i<data.length; i++) {
                                      System.out.print(" "  +  data[i] + " " +  (data[i] < 32 || data[i] >= 127 ? ' ' : (char)data[i]));
                                   }
                                   System.out.println();
                                   String desc = new String(data);
                                   System.out.println(" profile description = " + desc);
                                }
                                if (t.getColorModel().getColorSpace() != ColorSpace.getInstance(ColorSpace.CS_sRGB)) {
                                   embeddedProfile = true;
                                }

                                if (type == null || t.getColorModel().getColorSpace() != ColorSpace.getInstance(ColorSpace.CS_sRGB)) {
                                   type = t;
                                }
                            }
                        }

                        // We do not want to let ImageIO decide where to decode the
                        // image – we want to enforce the best possible match,
                        // as determined in the preceding code.
                        ImageReadParam p = reader.getDefaultReadParam();
                        // A one-band destination is used up front only when no ICC RGB type was
                        // found.
                        if (type == null &&  oneBand != null) {
                            type = oneBand;
                            oneBandChosen = true;
                        }

                        boolean done = false;
                        // If the reader rejects the destination because band counts differ, the
                        // read is retried with the one-band type; any other
                        // IllegalArgumentException is rethrown. With no retry possible the loop
                        // ends with image unset, which the check below reports.
                        while (!done) {
                           try {
                              // With no RGB or one-band type the reader's own type is used.
                              if (type != null)
                                  p.setDestination(type.createBufferedImage(reader.getWidth(0), reader.getHeight(0)));

                              image = reader.read(0, p);
                              done = true;
                           } catch (IllegalArgumentException e) {
                              if (!e.getMessage().contains("num source & dest bands differ")) {
                                  throw e;
                              }
                              // See if it is a one band image, in which case, try the one-band image type.
                              if (oneBand != null && type != oneBand) {
                                  type = oneBand;
                                  oneBandChosen = true;
                              } else {
                                  done = true;
                              }
                           }
                        }
                        // ImageReader.read doesn't close the file by itself, so dispose the reader and close the stream.
                        reader.dispose();
                        imageInputStream.close();
                        if (image == null) {
                            error = "Image bands do not match any available image type.";
                            throw new StackerException(error);
                        }
                        System.out.println("Read image file with ImageIO.");
                        if (StackProject.getPreferences().getBoolean(PreferenceDefaults.debugPrintProfileKey)) {
                           byte data[] = ((ICC_ColorSpace)image.getColorModel().getColorSpace()).getProfile().getData(0x64657363);  // 'desc' tag
                           System.out.print(" profile description = ");
                           for (int i=0; i<data.length; i++) {
                              System.out.print(" "  +  data[i] + " " +  (data[i] < 32 || data[i] >= 127 ? ' ' : (char)data[i]));
                           }
                           System.out.println();
                           String desc = new String(data);
                           System.out.println(" profile description = " + desc);
                        }

                        width = image.getWidth();
                        height = image.getHeight();
                        // Returns with the decoded image held in the field; loaded, imageData and
                        // cachedImage stay unset.
                        if (level == 2) 
                            return;

                        // Applies only for the EXIF and DCF rule option. The file is flagged when
                        // its name starts with "_", or when its Interoperability directory has an
                        // Interoperability Index tag described as "Unknown (R03)". Metadata errors
                        // are printed and leave flagged as it was.
                        if (!embeddedProfile) {
                           flagged = false;
                           if (isJpeg(tempFile) || isTiff(tempFile)) {
                              if (StackProject.getPreferences().getProperty(PreferenceDefaults.inputOptionKey).equals(PreferenceDefaults.useExifAndDcfRulesValue)) {
                                 // if this file starts with an underscore, we interpret it as having Interoperability Flag set to R03.
                                 if (tempFileFile.getName().startsWith("_")) {
                                    flagged = true;
                                 } else {
                                    try {
                                       com.drew.metadata.Metadata metadata = ImageMetadataReader.readMetadata(tempFileFile);
                                       for (Iterator<Directory> directories = metadata.getDirectoryIterator(); directories.hasNext(); ) {
                                           Directory directory = directories.next();
                                           for (Iterator<Tag> tags = directory.getTagIterator(); tags.hasNext(); ) {
                                               Tag tag = tags.next();
                                               try {
                                                  if (directory.getName().equals("Interoperability") && tag.getTagName().equals("Interoperability Index") && tag.getDescription().equals("Unknown (R03)"))  {
                                                      flagged = true;
                                                  }
                                               } catch (MetadataException ex) {
                                                   ex.printStackTrace();
                                                   System.err.println(tag.getDirectoryName() + " " + tag.getTagName() + " (error)");
                                               }
                                           }
                                       }
                                   } catch (Exception ex) {
                                       ex.printStackTrace(System.err);
                                   }
                                 }
                              }
                           }
                        }

                        state = STATE_FILE;
                    
                    }

                    // Reached after both the converter and ImageIO reads.
                    loaded = true;

                    // Without an embedded profile, when the input option says to use an
                    // assumed profile, flag the file if that profile is Adobe RGB.
                    if (!embeddedProfile) {
                        // When this option is active, it replaces any flag set above by a
                        // file-name or metadata rule.
                        if (StackProject.getPreferences().getProperty(PreferenceDefaults.inputOptionKey).equals(PreferenceDefaults.useAssumedProfileValue)) {
                            if (StackProject.getPreferences().getProperty(PreferenceDefaults.assumedProfileInputOptionKey).equals(PreferenceDefaults.adobeRgbProfileName)) {
                                flagged = true;
                            } else {
                                flagged = false;
                            }
                        }
                    }
                    
                    // Priority order: a space already set by the converter, then the read image's
                    // own space when a profile was embedded, the assumed profile when flagged,
                    // gray for a one-band read, and sRGB otherwise.
                    if (colorSpace == null) {
                        if (embeddedProfile) {
                            colorSpace = image.getColorModel().getColorSpace();
                        } else if (flagged) {
                            colorSpace = new ICC_ColorSpace(AssumedProfile.get());
                        } else if (oneBandChosen) {
                            colorSpace = new ICC_ColorSpace(ICC_Profile.getInstance(ColorSpace.CS_GRAY));
                        } else {
                            colorSpace = new ICC_ColorSpace(ICC_Profile.getInstance(ColorSpace.CS_sRGB));
                        }
                    }

                    // ImageIO output takes precedence over converter bytes, and each source is
                    // cleared after conversion so only the YUV data stays in memory.
                    if (image != null) {
                        imageData = new FloatArrayYUVImage(image, colorSpace);
                        image = null;
                    } else if (imageBytes != null) {
                        imageData = new FloatArrayYUVImage(imageBytes, width, height, numBands, bitsPerSample, isInterleaved, colorSpace);
                        imageBytes = null;
                    }
                    
                    // If presizing, reduce the size of the working image.
                    scale= StackProject.getPreferences().getDouble(PreferenceDefaults.presizeWorkingScaleKey);
                    if (scale != 1) {
                        int newWidth = (int)(imageData.getWidth() * scale);
                        int newHeight = (int)(imageData.getHeight() * scale);
                        FloatArrayYUVImage scaledImage = new FloatArrayYUVImage(newWidth, newHeight);
                        scaledImage.setColorSpace(imageData.getColorSpace2());
                        Resampler rt = new Resampler();
                        ValidRegionDescriptor srcValidRegion =  new ValidRegionDescriptor(imageData.getWidth(), imageData.getHeight());
                        long time1 = System.currentTimeMillis();
                        // With toAffine's centring, offsets of 0.5*(scale-1) reduce the transform
                        // to a plain scale about the origin: for width 2000 and scale 0.5, x maps
                        // to (x-1000)*0.5 + 1000 - 500 = 0.5x.
                        RegistrationParameters scaleRP =  new RegistrationParameters(0.5*(scale-1), 0.5*(scale-1), scale, 0);
                        rt.resampleColor(imageData, srcValidRegion,scaledImage, new ValidRegionDescriptor(scaledImage.getWidth(), scaledImage.getHeight()), scaleRP.toAffine(scaledImage.getWidth(), scaledImage.getHeight(), null));
                        long time2 = System.currentTimeMillis();
                        System.out.println("Time to pre-size source image = " + ((time2-time1)*0.001));
                        imageData = scaledImage;
                        scaledImage = null;
                        ArrayUtil.clearPool();
                    }
                }
            }
            // Rebuilt on each call that gets this far, which is how takeImage gets a fresh view
            // after handing out the last one.
            cachedImage = imageData.toImage(0, 0, true);
                       
        } catch (IOException e) {
           e.printStackTrace();
           error = e.toString();
        }
        if (profile) {
            end = System.currentTimeMillis();
            System.out.println("Time to load image " + path + " = " + ((end-start)*0.001));
            end = System.currentTimeMillis();
        }

    }

    public void showOpenError() {
        JOptionPane.showMessageDialog(MainFrame.getInstance(), "Trouble opening " + path, "Open Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * The fallback converts an image left in the field when the load produced no imageData.
     */
    public FloatArrayYUVImage getImageData() {
        if (imageData == null) {
            ensureLoaded(1);
            if (imageData == null && image != null) {
                imageData = new FloatArrayYUVImage(image, colorSpace);
            }
        }
        return imageData;
    }

    private boolean isRaw(String path) {
       boolean isRaw = false;
        // Case-insensitive match on the extension alone; the file content is not checked.
        if (path.toLowerCase().endsWith(StackProject.stackExtension))
           isRaw = true;
        return isRaw;
    }

  private boolean isJpeg(String path) {
     String lcPath = path.toLowerCase();
        boolean isJpeg = lcPath.endsWith(".jpg") || 
                         lcPath.endsWith(".jpeg");
        return isJpeg;
    }

  private boolean isTiff(String path) {
     String lcPath = path.toLowerCase();
        boolean isTiff = lcPath.endsWith(".tif") || 
                         lcPath.endsWith(".tiff");
        return isTiff;
    }

    // Elective approach to freeing up memory when more is generally needed
    public void release() {
        // Drops only the YUV data; cachedImage, colorSpace and loaded are kept, and getImageData
        // reloads on demand.
        if (state != STATE_KEEP) {
            imageData = null;
        }
    }

    private int getState() {
        return state;
    }

    /**
     * Keeps path, state, size and scale so ensureLoaded can reload; for STATE_MEMORY entries that
     * reload reads the file written by saveData.
     */
    public void dispose() {
        System.out.println("OpenedImageFile:dispose " + path);
        image = null;
        cachedImage = null;
        imageData = null;
        colorSpace = null;
        loaded = false;
    }
}
