/*
 * Loads a mask image at most once into a static field and returns the same luminance image to
 * every caller until clearMask drops it, so the next call loads again.
 */
package com.quarebex.stacker.engine;

import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.PreferenceDefaults;
import com.quarebex.util.GuiProperties;

public class MaskCache {

  static FloatImage     mask;

  public static FloatImage getMaskYUV() {
    if (mask == null) {
      GuiProperties props = Project.getPreferences();
      // With the external-mask preference off, or when opening or decoding fails, null is returned
      // and the next call tries again; only the Y plane is kept.
      if (props.getBoolean( PreferenceDefaults.useExternalMaskFileKey)) {
        String path = props.getProperty(PreferenceDefaults.externalMaskFileKey);
        OpenedImageFile oif = OpenedImageFile.open( MainFrame.getInstance().getStacker(), path);
        if (oif != null) {
          System.out.println("Opened mask file "+path);
          Canvas maskImageRGB = oif.getFloatImage();
          oif.dispose();
          if (maskImageRGB != null) {
            mask = new FloatImage( maskImageRGB.getY(), maskImageRGB.getWidth(), maskImageRGB.getHeight() );
            maskImageRGB = null;
          }
          System.out.println("Got maskImageYUV");
        }
      }
    }
    return mask;
  }

  public static void clearMask() {
    mask = null;
  }
}
