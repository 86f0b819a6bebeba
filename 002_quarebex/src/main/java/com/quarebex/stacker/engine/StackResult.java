/*
 * StackResult records one stacked output image: its file path, description, selection and loaded
 * flags, the settings it was generated with, and the frames that contributed to it. write
 * serializes it as XML, storing only the file's base name. readFrom rebuilds it by resolving that
 * name against the project's generated directory, or returns the instance the reader already holds
 * as a reference. getImage opens the file through OpenedImageFile and returns its working Canvas.
 */
package com.quarebex.stacker.engine;

import com.quarebex.stacker.gui.PreferenceDefaults;
import com.quarebex.util.GuiProperties;
import com.quarebex.util.xml.ElementWriter;
import com.quarebex.util.xml.XmlChildReader;
import com.quarebex.util.xml.XmlReader;
import com.quarebex.util.xml.XmlWriter;

import java.io.File;
import java.util.Vector;

public class StackResult implements ElementWriter {
  String fileName, description;
  GuiProperties settings;
  Vector<PreviewCache> contributingFrames = null;
  boolean selected, loaded;
  Project appSettings;

  /**
   * Used only by readFrom, which fills the fields directly.
   */
  private StackResult() {
  }

  /**
   * Only the canonical path is kept, and loaded starts false, unlike instances built by readFrom.
   */
  public StackResult(OpenedImageFile stack) {
    fileName = stack.getCanonicalPath2();
    loaded = false;
  }
  public Canvas getImage() {
      // open reuses the cached OpenedImageFile for this path and otherwise disposes the other
      // unpinned ones; appSettings is set only by readFrom.
      OpenedImageFile imageFile = OpenedImageFile.open(appSettings, fileName);
      return imageFile.getFloatImage();
  }
  public void relocatePath(File oldRoot, File newRoot) {
    String oldDir = oldRoot.getPath();
    String newDir = newRoot.getPath();
    // Example: with oldRoot /a/b and newRoot /c, /a/b/x.tif becomes /c/x.tif, while /a/bc/x.tif is
    // left alone because a prefix must end at a separator.
    if (fileName!=null && (fileName.equals(oldDir) || fileName.startsWith(oldDir+File.separator)))
      fileName = newDir+fileName.substring(oldDir.length());
  }
  public String getFileName() { return fileName; }
  public void setFileName(String name) { fileName = name; }
  public String getDisplayName() { return new File(fileName).getName(); }
  public String getDescription() { return description; }
  public void setDescription(String desc) { description = desc; }
  public void setSelected(boolean s) { selected = s; }
  public boolean isSelected() { return selected; }
  public boolean isLoaded() { return loaded; }
  public void setLoaded(boolean loaded) { this.loaded = loaded; }
  public void setSettings(GuiProperties cp) {
    settings = null;
    if (cp != null) settings = cp.clone();
  }
  public GuiProperties getSettings() { return settings; }
  public void setContributingFrames(Vector<PreviewCache> slaves) {
    contributingFrames = null;
    if (slaves != null) {
      contributingFrames = new Vector<>();
      // The new Vector holds the same PreviewCache objects as slaves, so later changes to slaves
      // itself don't reach this list.
      contributingFrames.addAll(slaves);
    }
  }
  public Vector<PreviewCache> getContributingFrames() {
    return contributingFrames;
  }

  static String DESCRIPTION_KEY = "Description",
      FILE_NAME_KEY = "FileName",
      CONTRIBUTING_FRAMES_KEY = "ContributingFrames",
      SETTINGS_KEY = "SettingsWhenGenerated",
      STACK_FRAME_KEY = "StackFrame";

  @Override
  public void write(XmlWriter out) {
    out.writeString(DESCRIPTION_KEY, description);
    // Only the base name is written; readFrom joins it to the generated directory, so the file is
    // expected to be there.
    out.writeString(FILE_NAME_KEY, (new File(fileName)).getName());

    if (contributingFrames != null) {
      // The count comes first and is followed by one StackFrame object per frame, which is the
      // order readFrom reads them in.
      out.writeLength(CONTRIBUTING_FRAMES_KEY, contributingFrames.size());
      PreviewCache thisStack;
      for(int i=0; i<contributingFrames.size(); i++) {
        thisStack = contributingFrames.elementAt(i);
        out.writeObject(STACK_FRAME_KEY, thisStack);
      }
      out.endElement(); // close contributingFrames
    }
    if (settings != null)
      out.writeObject(SETTINGS_KEY, new SettingsStore(settings));
  }

  public static StackResult readFrom(XmlReader in, String tag,
                                     Project appSettings) {
    StackResult stack = null;
    try {
      XmlChildReader cin = in.readNestedObject(tag);
      if (cin.hasReference()) stack = (StackResult)cin.getReference();
      else {
        stack = new StackResult();
        stack.description = cin.readString(DESCRIPTION_KEY);
        String storedName = (new File(cin.readString(FILE_NAME_KEY))).getName();
        stack.fileName = (new File(appSettings.getGeneratedDir(),storedName).getAbsolutePath());
        try {
          // A FormatException means no frames were stored, since write omits them when the list is
          // null, so the field stays null. A negative count leaves an empty vector.
          XmlChildReader cin2 = cin.readObject(CONTRIBUTING_FRAMES_KEY);
          int n;
          stack.contributingFrames = new Vector<>();
          if ((n=cin2.readLength())>=0)
            for(int i=0; i<n; i++) {
              stack.contributingFrames.add(PreviewCache.load(cin2,STACK_FRAME_KEY,appSettings));
            }
        } catch (XmlReader.FormatException e) {
          stack.contributingFrames = null;
        }

        // The settings start from the defaults and become null when nothing was stored under
        // SETTINGS_KEY.
        stack.settings = new GuiProperties(PreferenceDefaults.getProperties());
        if (!(new SettingsStore(stack.settings)).load(cin, SETTINGS_KEY))
          stack.settings = null;

        stack.appSettings = appSettings;
        // Registering the reference lets later references in the XML to this object resolve to the
        // same instance.
        cin.setReference(stack);
      }
    } catch (Exception e) {
      e.printStackTrace();
      stack = null;
    }
    // Any exception above yields null; both new and referenced instances are marked loaded.
    if (stack != null) stack.loaded = true;
    return stack;
  }

}
