/*
 * Fills unmeasured pixels of a depth map by multigrid relaxation and returns the result at the
 * caller's original size. Either constructor turns the input into a finest PyramidLevel, where
 * measured pixels get confidence 1, and then adds ever coarser empty levels until a side is 2 or
 * less. solve runs recursive cycles of down-sampling, relaxing, up-sampling and smoothing over
 * those levels. reconstruct or copyResultTo must come after solve, and each crops the finest
 * level back to width by height.
 */
package com.quarebex.stacker.engine;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;

import com.quarebex.stacker.engine.imageops.ImageOps;
import com.quarebex.util.ArrayFactory;

public class DepthRefiner
{
  int width;
  int height;
  /**
   * Size of the finest level: the same as width and height for the float constructor, and
   * otherwise the next odd size, so 300 becomes 301 while 301 stays 301.
   */
  int paddedWidth;
  int paddedHeight;
  /**
   * Index 0 is the finest level, and each later level is about half the size of the one before.
   */
  Vector<PyramidLevel> levels;

  /**
   * Negative entries in depth mark unknown pixels; depth must hold width*height values in row
   * order.
   */
  DepthRefiner(short[] depth, int width, int height)
  {
    this.width = width;
    this.height = height;
    // Pad to odd dimensions by replicating the last row and column.
    this.paddedWidth = 2*(width/2)+1;
    this.paddedHeight = 2*(height/2)+1;
    short[] paddedDepth = new short[paddedWidth*paddedHeight];
    for (int v = 0; v < paddedHeight; v++) {
      for (int u = 0; u < paddedWidth; u++) {
        if (v < this.height) {
          if (u < this.width) {
            paddedDepth[v*paddedWidth+u] = depth[v*this.width+u];
          } else {
            paddedDepth[v*paddedWidth+u] = depth[v*this.width+u-1];
          }
        } else {
          // The extra row copies the row above it, and the extra corner copies the last real
          // pixel.
          if (u < this.width) {
            paddedDepth[v*paddedWidth+u] = depth[(v-1)*this.width+u];
          } else {
            paddedDepth[v*paddedWidth+u] = depth[(v-1)*this.width+u-1];
          }
        }
      }
    }
    levels = new Vector<PyramidLevel>();
    PyramidLevel current = new PyramidLevel(paddedWidth, paddedHeight, paddedDepth);
    levels.add(current);
    // Each new level is (w+1)/2 by (h+1)/2. For 301 by 201 this gives 151x101, 76x51, 38x26,
    // 19x13, 10x7, 5x4 and 3x2, where the loop stops because the height is no longer above 2, for
    // 8 levels in all.
    while (current.getWidth() > 2 && current.getHeight() > 2) {
      PyramidLevel next = new PyramidLevel((current.getWidth()+1)/2, (current.getHeight()+1)/2, null);
      levels.add(next);
      current = next;
    }
  }

  /**
   * A pixel counts as measured when its confidence reaches confidenceThreshold. No padding is
   * added, so the finest level keeps the given size.
   */
  DepthRefiner(float[] depth, float[] confidence, float confidenceThreshold, int width, int height)
  {
    this.width = width;
    this.height = height;
    this.paddedWidth = width;
    this.paddedHeight = height;
    levels = new Vector<PyramidLevel>();
    PyramidLevel current = new PyramidLevel(paddedWidth, paddedHeight, depth, confidence, confidenceThreshold);
    levels.add(current);
    while (current.getWidth() > 2 && current.getHeight() > 2) {
      PyramidLevel next = new PyramidLevel((current.getWidth()+1)/2, (current.getHeight()+1)/2, null);
      levels.add(next);
      current = next;
    }
  }

  void solve()
  {
    // Results are left in the depth array of level 0.
    relaxLevel(0);
  }

  /**
   * Runs three cycles per level: average this level into the next coarser one, relax that one
   * recursively, blend it back in, then smooth holes three times. The coarsest level does nothing,
   * so with 8 levels it is entered 3^7 = 2187 times per relax call. Returns early whenever
   * Project.isAborting is true, which leaves depth only partly relaxed.
   */
  void relaxLevel(int level)
  {
    PyramidLevel levelData = levels.get(level);
    if (level < levels.size()-1) {
      PyramidLevel coarserLevelData = levels.get(level+1);
      for (int i = 0; i < 3; i++) {
        // Overwrites the coarser level's depth, confidence and measured on every pass, so each
        // cycle starts from the current fine estimate.
        levelData.downsampleInto(coarserLevelData);
        if (Project.isAborting()) {
          return;
        }
        relaxLevel(level+1);
        if (Project.isAborting()) {
          return;
        }
        coarserLevelData.upsampleInto(levelData);
        if (Project.isAborting()) {
          return;
        }
        for (int j = 0; j < 3; j++) {
          levelData.smoothHoles(false);
          if (Project.isAborting()) {
            return;
          }
        }
      }
    }
  }

  /**
   * Builds a FloatImage pyramid from the finest depth, halving until the product of halvings
   * reaches scale, and upscales from the coarsest image back to the finest. It then crops the
   * padded finest depth into a new width*height array. For scale 20, currentScale runs 1, 2, 4, 8,
   * 16, 32, so five downscales give six images.
   */
  float[] reconstruct(int scale)
  {
    float[] levelZeroDepth = levels.get(0).depth;
    FloatImage levelZeroImage = new FloatImage(levelZeroDepth, paddedWidth, paddedHeight);
    int currentScale = 1;
    Vector<FloatImage> pyramid = new Vector<FloatImage>();
    FloatImage currentLevelImage = levelZeroImage;
    ImageOps downscaler = new ImageOps();
    pyramid.add(currentLevelImage);
    while (currentScale < scale) {
      FloatImage nextLevelImage = downscaler.reduce(currentLevelImage);
      currentScale *= 2;
      pyramid.add(nextLevelImage);
      currentLevelImage = nextLevelImage;
    }
    for (int level = pyramid.size()-1; level >= 1; level--) {
      downscaler.expand(pyramid.get(level), pyramid.get(level-1), false, ImageOps.MODE_SET);
    }
    float[] result = ArrayFactory.newFloatArray(width*height);
    // Rows are read with stride paddedWidth, which drops the padding column and row.
    for (int v = 0; v < height; v++) {
      for (int u = 0; u < width; u++) {
        result[v*width+u] = levelZeroDepth[v*paddedWidth+u];
      }
    }
    return result;
  }

  /**
   * dest must hold at least width*height values; it is filled with the cropped finest depth and
   * returned.
   */
  float[] copyResultTo(float[] dest)
  {
    float[] levelZeroDepth = levels.get(0).depth;
    for (int v = 0; v < height; v++) {
      for (int u = 0; u < width; u++) {
        dest[v*width+u] = levelZeroDepth[v*paddedWidth+u];
      }
    }
    return dest;
  }

  /**
   * Builds a 300 by 200 test map, relaxes it, scales it to the range 0 to 1, writes it as a PNG
   * and ends the process.
   */
  public static void writeTestDepthMap(String[] args)
  {
    int width = 300;
    int height = 200;
    short[] measuredDepth = new short[width*height];
    for (int v = 0; v < height; v++) {
      for (int u = 0; u < width; u++) {
        // Every pixel starts unknown, and only the four corners get depth 0.
        measuredDepth[v*width+u] = -1;
        if (v == 0 || v == height-1) {
          if (u == 0 || u == width-1) {
            measuredDepth[v*width+u] = 0;
          }
        }
        // Rows 90 to 110 and columns 135 to 165 get depth 5, which forms a cross.
        if ((int)(0.90*height/2) <= v && v <= (int)(1.10*height/2)) {
          measuredDepth[v*width+u] = 5;
        }
        if ((int)(0.90*width/2) <= u && u <= (int)(1.10*width/2)) {
          measuredDepth[v*width+u] = 5;
        }
      }
    }
    // Marks the top-left corner unknown again, so three measured corners are left.
    measuredDepth[0] = -1;
    DepthRefiner refiner = new DepthRefiner(measuredDepth, width, height);
    refiner.solve();
    float[] depth = refiner.reconstruct(20);
    int visualizedWidth = width;
    int visualizedHeight = height;
    float min = depth[0];
    float max = depth[0];
    for (float element : depth) {
      if (element < min) {
        min = element;
      }
      if (element > max) {
        max = element;
      }
    }
    Object quadTree = null;
    float[] canvasValues = null;
    float[] canvasTransmission = null;
    canvasValues = ArrayFactory.newFloatArray(visualizedWidth*visualizedHeight);
    float[] canvasU = ArrayFactory.newFloatArray(visualizedWidth*visualizedHeight);
    float[] canvasV = ArrayFactory.newFloatArray(visualizedWidth*visualizedHeight);
    for (int i = 0; i < visualizedWidth*visualizedHeight; i++) {
      // Linear scaling that maps min to 0 and max to 1.
      canvasValues[i] = (depth[i]-min)/(max-min);
    }
    Arrays.fill(canvasU, 0);
    Arrays.fill(canvasV, 0);
    Canvas canvas = new Canvas(canvasValues, canvasU, canvasV, visualizedWidth, visualizedHeight);
    canvas.setColorSpace(ColorSpace.getInstance(ColorSpace.CS_sRGB));
    BufferedImage image = canvas.toBufferedImage();
    try {
      ImageIO.write(image, "png", new File("C:/temp/depthmap.png"));
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    System.exit(0);
  }
}
