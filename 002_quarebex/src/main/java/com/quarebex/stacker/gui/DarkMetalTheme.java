/*
 * Gives Swing's Metal look-and-feel eight colors that are read once from the GUI properties when
 * the theme is built; all fonts come from a DefaultMetalTheme. Each color is stored as a property
 * value that TextUtils.parseIntArray turns into integers, and the first three become red, green
 * and blue. The Metal color getters return these loaded values directly. invert flips each channel
 * within 0 to 255. The constructor prints every loaded color to standard output.
 */
package com.quarebex.stacker.gui;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalTheme;

/**
   Metal theme whose colors are read from the GUI properties.
   Fonts are taken from the DefaultMetalTheme.
*/

public class DarkMetalTheme extends MetalTheme
{
  DefaultMetalTheme defaultTheme = new DefaultMetalTheme();
  com.quarebex.util.GuiProperties properties;

  ColorUIResource invertedWhite;
  ColorUIResource invertedBlack;
  ColorUIResource invertedPrimary1;
  ColorUIResource invertedPrimary2;
  ColorUIResource invertedPrimary3;
  ColorUIResource invertedSecondary1;
  ColorUIResource invertedSecondary2;
  ColorUIResource invertedSecondary3;

  public DarkMetalTheme() {
    // Loaded through a static MainFrame method, so the theme can be built without a frame
    // instance.
    properties = MainFrame.staticLoadGUIProperties();
    invertedWhite = loadColor(PreferenceDefaults.darkThemeInvertedWhiteKey);
    invertedBlack = loadColor(PreferenceDefaults.darkThemeInvertedBlackKey);
    invertedPrimary1 = loadColor(PreferenceDefaults.darkThemeInvertedPrimary1Key);
    invertedPrimary2 = loadColor(PreferenceDefaults.darkThemeInvertedPrimary2Key);
    invertedPrimary3 = loadColor(PreferenceDefaults.darkThemeInvertedPrimary3Key);
    invertedSecondary1 = loadColor(PreferenceDefaults.darkThemeInvertedSecondary1Key);
    invertedSecondary2 = loadColor(PreferenceDefaults.darkThemeInvertedSecondary2Key);
    invertedSecondary3 = loadColor(PreferenceDefaults.darkThemeInvertedSecondary3Key);
    System.out.println("mInvertedwhite=" + invertedWhite);
    System.out.println("mInvertedBlack=" + invertedBlack);
    System.out.println("mInvertedPrimary1=" + invertedPrimary1);
    System.out.println("mInvertedPrimary2=" + invertedPrimary2);
    System.out.println("mInvertedPrimary3=" + invertedPrimary3);
    System.out.println("mInvertedSecondary1=" + invertedSecondary1);
    System.out.println("mInvertedSecondary2=" + invertedSecondary2);
    System.out.println("mInvertedSecondary3=" + invertedSecondary3);
  }

  /** Reads an RGB triple stored under the given key. */
  ColorUIResource loadColor(String key) {
    // Only the first three parsed numbers are used, and each must lie in 0 to 255, or the
    // ColorUIResource constructor throws IllegalArgumentException.
    int[] rgb = com.quarebex.util.TextUtils.parseIntArray(properties.getProperty(key));
    return new ColorUIResource(rgb[0], rgb[1], rgb[2]);
  }

  /** Name identifying this theme. */
  public String getName() { return "DarkMetal"; }

  /**
   * Always false.
   */
  boolean isInverted() { return false; }

  /** Returns the inverse of a color. */
  ColorUIResource invert(ColorUIResource c) {
    // Subtracts each channel from 255, e.g. (30, 40, 50) becomes (225, 215, 205).
    ColorUIResource nic = new ColorUIResource(255 - c.getRed(), 255 - c.getGreen(), 255 - c.getBlue());
    return nic;
  }

  /** Colors loaded from the GUI properties. */
  protected ColorUIResource getWhite() { return invertedWhite; } 
  /**
   * Each getter returns the same object every time, so all components that use a role share one
   * color instance.
   */
  protected ColorUIResource getBlack() { return invertedBlack; } 
  protected ColorUIResource getPrimary1() { return invertedPrimary1; }
  protected ColorUIResource getPrimary2() { return invertedPrimary2; }
  protected ColorUIResource getPrimary3() { return invertedPrimary3; }
  protected ColorUIResource getSecondary1() { return invertedSecondary1; }
  protected ColorUIResource getSecondary2() { return invertedSecondary2; }
  protected ColorUIResource getSecondary3() { return invertedSecondary3; }


  /** The following simply delegate non-color methods to the default theme. */
  public FontUIResource getControlTextFont() { return defaultTheme.getControlTextFont(); }
  /**
   * Delegating keeps the Metal default fonts, so this theme changes only colors.
   */
  public FontUIResource getSystemTextFont() { return defaultTheme.getSystemTextFont(); }
  public FontUIResource getUserTextFont() { return defaultTheme.getUserTextFont(); }
  public FontUIResource getMenuTextFont() { return defaultTheme.getMenuTextFont(); }
  public FontUIResource getWindowTitleFont() { return defaultTheme.getWindowTitleFont(); }
  public FontUIResource getSubTextFont() { return defaultTheme.getSubTextFont(); }


}
