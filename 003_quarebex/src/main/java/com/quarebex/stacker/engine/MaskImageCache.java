/*
 * Loads a mask image once and keeps it in a static field that every caller shares, until
 * clearMaskImage resets it. When the external-mask preference is on, the mask is the Y channel of
 * the configured file. Otherwise the cached value stays null.
 */
package com.quarebex.stacker.engine;

import com.quarebex.util.GuiProperties;
import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.PreferenceKeys;

/**
 * Cached mask image.
 */
public class MaskImageCache {
  static FloatImage maskImage = null;

  public static FloatImage getMaskImage() {
    // A null field also means an earlier load was disabled or failed, so each call repeats the
    // whole check until something is cached.
    if (maskImage == null) {
      GuiProperties props = StackProject.getPreferences();
      boolean useExternalMask = props.getBoolean(PreferenceKeys.useExternalMaskFile);
      if (useExternalMask) {
        String path = props.getProperty(PreferenceKeys.externalMaskFile);
        ImageFile maskFile = ImageFile.open(MainFrame.getInstance().getEngine(), path);
        FloatImage maskImageYUV = null;
        if (maskFile != null) {
          System.out.println("Opened mask file " + path);
          FloatArrayYUVImage maskImageDisk = maskFile.getYuvImage();
          maskFile.dispose();
          if (maskImageDisk != null) {
            maskImageYUV = new FloatImage(maskImageDisk.getYChannel(), maskImageDisk.getWidth(), maskImageDisk.getHeight());
            maskImageDisk = null;
          }
          System.out.println("Got maskImageYUV");
        }

        maskImage = maskImageYUV;

      }
    }
    return maskImage;
  }
  
  public static void clearMaskImage() {
    maskImage = null;
  }
}
