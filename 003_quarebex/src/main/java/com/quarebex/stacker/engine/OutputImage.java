/*
 * Records a generated image by its file path, along with a description and a checked flag. It is
 * persisted to and restored from project XML. save stores only the file name. openOrCreate
 * rebuilds the absolute path under the project's generated folder and attaches the object to its
 * XML entry, so later opens of that entry return the same instance. Pixel data is read from disk
 * only when loadImage is called.
 */
package com.quarebex.stacker.engine;

import com.quarebex.debug.xml.MetadataEntry;
import com.quarebex.debug.xml.SourceItem;
import com.quarebex.debug.xml.XmlDocument;
import com.quarebex.debug.xml.XmlNode;

import java.io.File;

/**
 * Represents an output image from the engine.
 */
public class OutputImage implements SourceItem {

  String description;
  String filePath;
  boolean checked;
  boolean loaded;
  /**
   * Set only by openOrCreate; the ImageFile constructor leaves it null. It is passed to
   * ImageFile.open.
   */
  StackProject owner;

  private OutputImage() {
  }

  /**
   * Create an OutputImage from a saved file.
   *@param file The file holding the image
   */
  public OutputImage(ImageFile file) {
    this.filePath = file.getPath();
    this.loaded = false;
  }

  /**
   * Get the FloatArrayYUVImage corresponding to this output image.
   * @return The image
   */
  public FloatArrayYUVImage loadImage() {
    // Opens and decodes the file again on every call; nothing is cached here.
    return ImageFile.open(owner, filePath).getYuvImage();
  }
  
  public void updateFilePath(File oldProjectFolder, File newProjectFolder) {
    String oldPath = oldProjectFolder.getPath();
    String newPath = newProjectFolder.getPath();
    // Prefix rewrite: with old "/a/proj" and new "/b/proj", "/a/proj/gen/x.tif" becomes
    // "/b/proj/gen/x.tif".
    if (filePath != null && filePath.startsWith(oldPath)) {
      filePath = newPath + filePath.substring(oldPath.length());
    }
  }

  /**
   * Get the description of this image.
   * @return The description
   */
  public String getDescription() {
    return description;
  }

  public String getFilePath() {
    return filePath;
  }
  

  /**
   * Set the description of this image.
   * @param desc The description
   */
  public void setDescription(String desc) {
    this.description = desc;
  }

  /**
   * Set the "checked" (used) flag.
   * @param f The flag
   */
  public void setChecked(boolean f) {
    this.checked = f;
  }

  /**
   * Was the "checked" flag set?
   * @return Was it set?
   */
  public boolean isChecked() {
    return this.checked;
  }

  /**
   * Has the image data been loaded?
   * @return The flag
   */
  public boolean isLoaded() {
    return loaded;
  }

  /**
   * Set the file loaded flag.
   * @param n The flag
   */
  public void setLoaded(boolean n) {
    loaded = n;
  }

  static String descriptionKey = "Description";
  static String fileNameKey = "FileName";

  /**
   * Save this image to an XML document.
   * @param xml The document
   */
  public void save(XmlDocument xml) {
    xml.putString(descriptionKey, description);
    // Only the bare name is stored, and openOrCreate resolves it against the generated folder.
    xml.putString(fileNameKey, new File(filePath).getName());
  }

  /**
   * Open or create an output image.
   * @param document The document where the image is defined
   * @param tagName The tag in the document that contains the image's attributes
   * @param engine The project that owns the image
   * @return The image
   */
  public static OutputImage openOrCreate(XmlNode document, String tagName,
                                         StackProject engine) {
    OutputImage m = null;
    try {
      MetadataEntry entry = document.getEntry(tagName);
      // Returns the object already attached to this entry, so each entry maps to one instance.
      if (entry.hasObject()) {
        m = (OutputImage) entry.getObject();
      } else {
        m = new OutputImage();
        m.description = entry.getString(descriptionKey);
        String fileName = entry.getString(fileNameKey);
        File folder = engine.getGeneratedFolder();
        m.filePath = new File(folder, fileName).getAbsolutePath();
        m.owner = engine;
        entry.setObject(m);
      }
    } catch (Exception e) {
      e.printStackTrace();
      m = null;
    }
    if (m != null) {
      // Both reused and newly built images are marked as loaded.
      m.loaded = true;
    }
    return m;
  }
}
