/*
 * Builds a gamma lookup table that maps inputs in [0, 1] to integers from 0 to maxValue. It
 * applies the table in place to the first three bands of a BufferedImage, one row at a time, on
 * the shared thread pool. A global enabled flag, with a push/pop stack for temporary changes,
 * decides whether getInstance returns the shared instance with a range of 255, or null.
 */
package com.quarebex.stacker.engine;

import com.quarebex.util.ArrayFactory;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Color lookup-table converter.
 * <br/>
 * Holds a gamma lookup table and provides a function
 * for applying the conversion to an image.
 */
public class ColorConverter {

  /** Gamma table size. */
  static int tableSize = 100000;
  
  /**
   * Largest output value of the table; the shared instance uses 255.
   */
  int maxValue;

  static ColorConverter instance;

  /** Gamma (forward mapping) */
  double gamma;

  /** Enable gamma adjustment effect. */
  static boolean enabled = false;

  static Vector<Boolean> savedStates = new Vector<Boolean>();

  /** Gamma conversion table. */
  int[] lookup;

  ColorConverter(int maxValue) {
    this.maxValue = maxValue;
    lookup = new int[tableSize + 1];
    // Placeholder value, so that setGamma(1.0) does not match and the table gets filled.
    gamma = -999.9;
    setGamma(1.0);
  }

  /**
   * Is this class enabled?
   * @param f The status
   */
  public static void setEnabled(boolean f) {
    enabled = f;
  }

  /**
   * Set the enabled flag saving previous state.
   * @param f The status
   */
  public static void pushEnabled(boolean f) {
    savedStates.add(new Boolean(enabled));
    enabled = f;
  }

  /**
   * Restore saved enabled flag.
   */
  public static void popEnabled() {
    // Restores the most recent pushed state. Vector.remove throws when the stack is empty.
    enabled = savedStates.remove(savedStates.size() - 1);
  }

  /**
   * Set the gamma factor.
   * @param d The gamma factor (1.0 = no effect)
   */
  public void setGamma(double d) {
    // Repeating the same gamma skips the rebuild of the table.
    if (d == gamma) {
      return;
    }
    gamma = d;
    long ts1 = System.currentTimeMillis();
    for (int i = 0; i <= tableSize; i++) {
      // Example: for gamma 2.2 and i = 50000, 0.5^(1/2.2) ≈ 0.7297. Times 255 plus 0.5 gives
      // 186.57, which is stored as 186.
      double v2 = Math.pow((double) i / tableSize, 1.0 / gamma);
      lookup[i] = (int) (v2 * maxValue + 0.5);
    }
    long ts2 = System.currentTimeMillis();
  }

  /**
   * Get the current instance, if the class is enabled.
   * @return The instance (or <code>null</code>)
   */
  public static synchronized ColorConverter getInstance() {
    ColorConverter cca = null;
    if (enabled) {
      if (instance == null) {
        instance = new ColorConverter(255);
      }
      cca = instance;
    }
    return cca;
  }

  /**
   * Each channel must lie in [0, 1]. The index is the value times 100000, truncated, so 1.0
   * selects the last entry. Results overwrite the same int array at outIndex.
   */
  void mapPixel(float r, float g, float b, int[] pixelsOutput, int outIndex) {
    pixelsOutput[outIndex] = lookup[(int)(r * tableSize)];
    pixelsOutput[outIndex + 1] = lookup[(int)(g * tableSize)];
    pixelsOutput[outIndex + 2] = lookup[(int)(b * tableSize)];
  }

  /**
   * Convert an image using the current table.
   * @param image The image to convert
   */
  void applyToImage(BufferedImage image) {
    final int width = image.getWidth();
    final int height = image.getHeight();
    BufferedImage buffImageFinal = image;
    final WritableRaster rasterFinal = buffImageFinal.getRaster();
    // Shared row counter: each worker claims the next unprocessed row until all height rows are
    // taken.
    AtomicInteger nextRow = new AtomicInteger(0);
    final Graphics2D graphicsTarget = buffImageFinal.createGraphics();
    CoreCounter.runParallel(new Runnable() {
      public void run() {
        // Each worker has its own buffer of three ints per pixel for one row.
        int[] pixelsInput = ArrayFactory.newIntArray(width * 1 * 3);
        GrayscaleImage gray = null;
        ColorImage color = null;
        int next;
        while ((next = nextRow.getAndAdd(1)) < height) {
          // y2 is always next + 1, so every claim covers exactly one row.
          int y2 = Math.min(height, next + 1);
          try {
            rasterFinal.getPixels(0, next, width, y2 - next, pixelsInput);
          } catch (RuntimeException e) {
            e.printStackTrace();
            continue;
          }
          int outIndex = 0;
          for (int y = next; y < y2; y++) {
            int yPos = y * width;
            int xPos = 1;
            for (int x = 0; x < width; x++) {
              // Dividing by 255 maps 255 to 1.0, which selects the last table entry.
              float r = pixelsInput[outIndex] / 255f;
              float g = pixelsInput[outIndex + 1] / 255f;
              float b = pixelsInput[outIndex + 2] / 255f;             
              mapPixel(r, g, b, pixelsInput, outIndex);
              outIndex += 3;
              yPos += xPos;
            }
          }
          int l2 = y2 - next;
          
          // Create new raster with replacement data
          int rx = width;
          int ry = l2;
          // The converted row goes into a new one-row raster with the image's color model, which
          // is then drawn back at row next.
          WritableRaster raster1 = rasterFinal.createCompatibleWritableRaster(rx, ry);
          Hashtable<String, BufferedImage> map = new Hashtable<String, BufferedImage>();
          BufferedImage buffImage = new BufferedImage(buffImageFinal.getColorModel(), raster1, false, map);
          raster1.setPixels(0, 0, rx, ry, pixelsInput);
          
          // Draw it into the final image
          synchronized (graphicsTarget) {
            graphicsTarget.drawImage(buffImage, 0, next, null, null);
          }
        }
      }
    });
    graphicsTarget.dispose();
  }
}
