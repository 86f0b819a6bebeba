/*
 * Fills the holes in a sparse short depth map using a chain of BilinearKernel levels, each about
 * half the size of the one before. The input is first padded to odd dimensions. Only level 0 holds
 * data at the start. Callers must construct the pyramid, then call relaxAll, then solveDepth,
 * which smooths level 0 through a reduce/expand pass and crops it back to the original size.
 * runDemo runs this on a synthetic map and writes the result as a PNG.
 */
package com.quarebex.stacker.engine;

import com.quarebex.util.ArrayFactory;
import com.quarebex.stacker.engine.imageops.ImageOps;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Depth pyramid that fills the holes of a sparse depth map.
 */
public class DepthPyramid {
  int width;
  int height;
  int paddedWidth;
  int paddedHeight;
  Vector<BilinearKernel> levels;
  
  DepthPyramid(short[] depthMap, int width, int height) {
    this.width = width;
    this.height = height;
    // Padded sizes are always odd and grow by at most one: a width of 300 becomes 301, and a width
    // of 301 stays 301.
    this.paddedWidth = (width / 2) * 2 + 1;
    this.paddedHeight = (height / 2) * 2 + 1;
    
    short[] paddedDepthMap = new short[paddedWidth * paddedHeight];
    for (int y = 0; y < paddedHeight; ++y) {
      for (int x = 0; x < paddedWidth; ++x) {
        if (y < this.height) {
          if (x < this.width) {
            paddedDepthMap[y * this.paddedWidth + x] = depthMap[y * this.width + x];
          } else {
            // Only x == width reaches this branch, because at most one column is added, so the
            // index is the last real pixel of the same row.
            paddedDepthMap[y * this.paddedWidth + x] = depthMap[y * this.width + x - 1];
          }
        } else /* we're on a bottom row */ {
          if (x < this.width) {
            // Only y == height reaches here, so y - 1 is the last real row and the padding row
            // copies it.
            paddedDepthMap[y * this.paddedWidth + x] = depthMap[(y - 1) * this.width + x];
          } else {
            paddedDepthMap[y * this.paddedWidth + x] = depthMap[(y - 1) * this.width + x - 1];            
          }
        }
      }
    }
    
    levels = new Vector<BilinearKernel>();
    BilinearKernel current = new BilinearKernel(paddedWidth, paddedHeight, paddedDepthMap);
    levels.add(current);
    // Sizes follow (n + 1) / 2, and building stops once either side is 2 or less: 301x201 gives
    // 151x101, 76x51, 38x26, 19x13, 10x7, 5x4, 3x2.
    while (current.getWidth() > 2 && current.getHeight() > 2) {
      int nextWidth = (current.getWidth() + 1) / 2;
      int nextHeight = (current.getHeight() + 1) / 2;
      BilinearKernel next = new BilinearKernel(nextWidth, nextHeight, null);
      levels.add(next);
      current = next;
    }
  }
  
  void relaxAll() {
    relaxLevel(0);
  }
  
  /**
   * Recursive cycle. Three times: pass this level into the next with halve, relax that level
   * recursively, bring it back with doubleSize, then run three fillHoles passes. The coarsest
   * level returns at once. Checking for abort after each step lets a cancel unwind the whole
   * recursion.
   */
  void relaxLevel(int levelNum) {
    BilinearKernel level = levels.get(levelNum);
    if (levelNum == levels.size() - 1) {
      return;
    }
    BilinearKernel nextLevel = levels.get(levelNum + 1);
    for (int i = 0; i < 3; ++i) {
      level.halve(nextLevel);
      if (StackProject.isAbortRequested()) {
        return;
      }
      relaxLevel(levelNum + 1);
      if (StackProject.isAbortRequested()) {
        return;
      }
      nextLevel.doubleSize(level);
      if (StackProject.isAbortRequested()) {
        return;
      }
      for (int j = 0; j < 3; ++j) {
        level.fillHoles(false);      
        if (StackProject.isAbortRequested()) {
          return;
        }
      }
    }
  }
  
  /**
   * Reduces the level-0 image until scale reaches levelCount, then expands with MODE_SET from the
   * coarsest image back down. With levelCount 20, scale goes 1, 2, 4, 8, 16, 32, so there are five
   * reductions and six images.
   */
  float[] solveDepth(int levelCount) {
    float[] result;
    int scale = 1;
    
    float[] topLevelValues2 = levels.get(0).values;
    FloatImage bottomLevel = new FloatImage(topLevelValues2, paddedWidth, paddedHeight);
    FloatImage currentLevel = bottomLevel;
    // This local list of FloatImage shadows the levels field of BilinearKernel.
    Vector<FloatImage> levels = new Vector<FloatImage>();
    ImageOps ops = new ImageOps();
    levels.add(currentLevel);
    while (scale < levelCount) {
      FloatImage nextLevel = ops.reduce(currentLevel);
      scale *= 2;
      levels.add(nextLevel);
      currentLevel = nextLevel;
    }
    
    for (int i = levels.size() - 1; i >= 1; --i) {
      FloatImage smaller = levels.get(i);
      FloatImage bigger = levels.get(i - 1);
      ops.expand(smaller, bigger, false, ImageOps.MODE_SET);
    }
    
    result = ArrayFactory.newFloatArray(width * height);
    for (int y = 0; y < height; ++y) {
      for (int x = 0; x < width; ++x) {
        // Uses paddedWidth as the row stride so that the padding column and row are left out.
        result[y * width + x] = topLevelValues2[(y * paddedWidth + x)];
      }
    }
      
    return result;
  }
  
  /**
   * In the demo map, -1 marks unknown cells. The corners are 0, except the top-left, which is
   * reset to -1 afterwards. A cross of value 5 covers rows 90 to 110 and columns 135 to 165.
   */
  public static void runDemo(String[] args) {
    int width = 300;
    int height = 200;
    short[] depthMap = new short[width * height];
    for (int y = 0; y < height; ++y) {
      for (int x = 0; x < width; ++x) {
        int cell = y * width + x;
        depthMap[cell] =  -1;
        if ((y == 0 || y == height-1) && (x == 0 || x == width - 1)) {
          depthMap[cell] = 0;
        }
        if ((y >= (int) (0.9 * height / 2) && y <= (int) (1.1 * height / 2)) ||
            (x >= (int) (0.9 * width / 2) && x <= (int) (1.1 * width / 2))) {
          depthMap[cell] = 5;
        }
      }
    }
    depthMap[0] = -1;
    
    DepthPyramid pyramid = new DepthPyramid(depthMap, width, height);
    pyramid.relaxAll();
    float[] result2 = pyramid.solveDepth(20);
    int w = width;
    int h = height;
    float[] result3 = result2;
    float min = result3[0];
    float max = result3[0];
    for (float v : result3) {
      if (v < min) {
        min = v;
      }
      if (v > max) {
        max = v;
      }
    }
    ColorImage colorImage = null;
    GrayscaleImage grayscaleImage = null;
    float[] zValues = null;
    float[] uValues = ArrayFactory.newFloatArray(w * h);
    float[] vValues = ArrayFactory.newFloatArray(w * h);
    float[] yValues;

    zValues = ArrayFactory.newFloatArray(w * h);
    for (int i = 0; i < w * h; i++) {
      // Scales the depths linearly so that min becomes 0 and max becomes 1. The result goes into
      // Y, with U and V set to zero.
      zValues[i] = (result3[i] - min) / (max - min);
    }
    
    yValues = zValues;
    Arrays.fill(uValues, 0.0f);
    Arrays.fill(vValues, 0.0f);
    FloatArrayYUVImage image = new FloatArrayYUVImage(yValues, uValues, vValues, w, h);
    image.setColorSpace(ColorSpace.getInstance(ColorSpace.CS_sRGB));
    BufferedImage bufferedImage = image.toBufferedImage();
    try {
      ImageIO.write(bufferedImage, "png", new File("C:/temp/depthmap.png"));
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Terminates the whole JVM once the image is written.
    System.exit(0);
  }
}
