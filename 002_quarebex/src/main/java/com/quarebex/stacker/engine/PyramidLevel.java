/*
 * Holds one level of the depth pyramid and moves values between neighbouring levels. Each level
 * keeps a per-pixel depth estimate, a confidence weight from 0 to 1, the measured value that
 * confidence belongs to, and a scratch array. downsampleInto averages a fine level into a coarser
 * one. upsampleInto blends a coarse estimate back into the finer level and keeps measured pixels.
 * smoothHoles replaces each zero-confidence pixel with the mean of its 3x3 neighbourhood. All
 * three share out rows to workers through an AtomicInteger, or run inline on small levels.
 */
package com.quarebex.stacker.engine;

import java.util.concurrent.atomic.AtomicInteger;

import com.quarebex.util.ArrayFactory;

public class PyramidLevel
{
  /**
   * Current estimate. On the finest level, only depth and filled change after construction;
   * downsampleInto overwrites depth, confidence and measured on coarser levels.
   */
  float[] depth;
  /**
   * Weight of measured: 1 or 0 at the finest level, and fractional averages on coarser ones.
   */
  float[] confidence;
  float[] measured;
  /**
   * Scratch output of smoothHoles, so that every pixel reads its neighbours' depth from before the
   * pass.
   */
  float[] filled;
  int width;
  int height;
  /**
   * Levels with fewer than this many pixels per thread run on the calling thread.
   */
  static int parallelThreshold = 400;

  /**
   * When depth is null, as for coarse levels, every array stays zero. Otherwise depth must hold
   * width*height values, and negative entries become unmeasured pixels with confidence 0.
   */
  PyramidLevel(int width, int height, short[] depth)
  {
    super();
    this.width = width;
    this.height = height;
    this.depth = ArrayFactory.newFloatArray(this.width*this.height);
    this.confidence = ArrayFactory.newFloatArray(this.width*this.height);
    this.measured = ArrayFactory.newFloatArray(this.width*this.height);
    this.filled = ArrayFactory.newFloatArray(this.width*this.height);
    if (depth != null) {
      for (int i = 0; i < this.width*this.height; i++) {
        if (depth[i] >= 0) {
          this.measured[i] = (float)depth[i];
          this.confidence[i] = 1;
          this.depth[i] = measured[i];
        } else {
          this.measured[i] = 0;
          this.confidence[i] = 0;
          this.depth[i] = 0;
        }
      }
    }
  }

  /**
   * Works like the short version, except that a pixel is measured when its confidence is at least
   * confidenceThreshold; the stored confidence is still only 1 or 0. When depth is not null,
   * confidence must not be null either.
   */
  PyramidLevel(int width, int height, float[] depth, float[] confidence, float confidenceThreshold)
  {
    super();
    this.width = width;
    this.height = height;
    this.depth = ArrayFactory.newFloatArray(this.width*this.height);
    this.confidence = ArrayFactory.newFloatArray(this.width*this.height);
    this.measured = ArrayFactory.newFloatArray(this.width*this.height);
    this.filled = ArrayFactory.newFloatArray(this.width*this.height);
    if (depth != null) {
      for (int i = 0; i < this.width*this.height; i++) {
        if (confidence[i] >= confidenceThreshold) {
          this.measured[i] = depth[i];
          this.confidence[i] = 1;
          this.depth[i] = measured[i];
        } else {
          this.measured[i] = 0;
          this.confidence[i] = 0;
          this.depth[i] = 0;
        }
      }
    }
  }

  int getWidth()
  {
    return width;
  }

  int getHeight()
  {
    return height;
  }

  /**
   * Writes each coarse pixel (u1, v1) from the fine pixels starting at (2*u1, 2*v1). Depth and
   * confidence are plain means, and measured is the confidence-weighted mean of measured. For
   * example, confidences 1, 1, 0, 0 with measured 4, 6, 0, 0 give confidence 0.5 and measured
   * (4+6)/0.5/4 = 5.
   */
  PyramidLevel downsampleInto(PyramidLevel coarserLevel)
  {
    final int w1 = coarserLevel.width;
    final int h1 = coarserLevel.height;
    final int w0 = width;
    final int h0 = height;
    final AtomicInteger next = new AtomicInteger(0);
    // Number of rows a worker takes per grab; the thread count is reused as this chunk size.
    final int chunk = ParallelRunner.defaultThreads;
    Runnable run = new Runnable() {
      public void run()
      {
        int nextV1;
        // getAndAdd gives each worker its own block of coarse rows until all h1 rows are taken.
        while ((nextV1 = next.getAndAdd(chunk)) < h1) {
          int endV1 = Math.min(h1, nextV1+chunk);
          for (int v1 = nextV1; v1 < endV1; v1++) {
            for (int u1 = 0; u1 < w1; u1++) {
              int i1 = v1*w1+u1;
              int v0 = 2*v1;
              int u0 = 2*u1;
              int i0 = v0*w0+u0;
              // The fine pixel lies on the last row, so there is no row below to average in.
              if (2*v1 == h0-1) {
                // On both the last row and the last column, the single pixel is copied as it is.
                if (2*u1 == w0-1) {
                  coarserLevel.depth[i1] = depth[i0];
                  coarserLevel.confidence[i1] = confidence[i0];
                  coarserLevel.measured[i1] = measured[i0];
                } else {
                  coarserLevel.depth[i1] = (depth[i0]+depth[i0+1])/2.0f;
                  coarserLevel.confidence[i1] = (confidence[i0]+confidence[i0+1])/2.0f;
                  coarserLevel.measured[i1] = 0;
                  // With zero confidence nothing was measured, so measured stays 0 and no division
                  // by zero happens.
                  if (coarserLevel.confidence[i1] > 0) {
                    coarserLevel.measured[i1] = (confidence[i0]*measured[i0]+confidence[i0+1]*measured[i0+1])/(coarserLevel.confidence[i1])/2.0f;
                  }
                }
              } else {
                // On the last column only, the pixel is averaged with the one below it.
                if (2*u1 == w0-1) {
                  coarserLevel.depth[i1] = (depth[i0]+depth[i0+w0])/2.0f;
                  coarserLevel.confidence[i1] = (confidence[i0]+confidence[i0+w0])/2.0f;
                  coarserLevel.measured[i1] = 0;
                  if (coarserLevel.confidence[i1] > 0) {
                    coarserLevel.measured[i1] = (confidence[i0]*measured[i0]+confidence[i0+w0]*measured[i0+w0])/(coarserLevel.confidence[i1])/2.0f;
                  }
                } else {
                  coarserLevel.depth[i1] = (depth[i0]+depth[i0+1]+depth[i0+w0]+depth[i0+w0+1])/4.0f;
                  coarserLevel.confidence[i1] = (confidence[i0]+confidence[i0+1]+confidence[i0+w0]+confidence[i0+w0+1])/4.0f;
                  coarserLevel.measured[i1] = 0;
                  if (coarserLevel.confidence[i1] > 0) {
                    coarserLevel.measured[i1] = (confidence[i0]*measured[i0]+confidence[i0+1]*measured[i0+1]+confidence[i0+w0]*measured[i0+w0]+confidence[i0+w0+1]*measured[i0+w0+1])/(coarserLevel.confidence[i1])/4.0f;
                  }
                }
              }
            }
          }
        }
      }
    };
    runParallel(run);
    return coarserLevel;
  }

  /**
   * Spreads this coarse level's depth into the finer level. Coarse pixel (u0, v0) supplies fine
   * pixel (2*u0, 2*v0), the pixel below it and, except in the last fine column, the pixel to its
   * right and the one diagonally below-right. Each target becomes confidence*measured +
   * (1-confidence)*value, so a fine pixel with confidence 1 keeps its measured value. For
   * confidence 0.25, measured 8 and value 4, the result is 2+3 = 5.
   */
  PyramidLevel upsampleInto(PyramidLevel finerLevel)
  {
    final int w0 = width;
    final int h0 = height;
    final int w1 = finerLevel.width;
    final int h1 = finerLevel.height;
    final AtomicInteger next = new AtomicInteger(0);
    final int chunk = ParallelRunner.defaultThreads;
    Runnable run = new Runnable() {
      public void run()
      {
        int nextV1;
        float value;
        while ((nextV1 = next.getAndAdd(chunk)) < h0) {
          int endV1 = Math.min(h0, nextV1+chunk);
          for (int v0 = nextV1; v0 < endV1; v0++) {
            for (int u0 = 0; u0 < w0; u0++) {
              int i0 = v0*w0+u0;
              int v1 = 2*v0;
              int u1 = 2*u0;
              int i1 = v1*w1+u1;
              // Coarse pixels whose confidence is exactly 1 are skipped, which leaves their fine
              // pixels unchanged.
              if (confidence[i0] != 1) {
                value = depth[i0];
                finerLevel.depth[i1] = finerLevel.confidence[i1]*finerLevel.measured[i1]+(1-finerLevel.confidence[i1])*value;
                if (2*u0 < w1-1) {
                  // When there is no coarse neighbour to the right, value keeps its previous value
                  // in place of an average.
                  if (u0 < w0-1) {
                    value = (depth[i0]+depth[i0+1])/2.0f;
                  }
                  finerLevel.depth[i1+1] = finerLevel.confidence[i1+1]*finerLevel.measured[i1+1]+(1-finerLevel.confidence[i1+1])*value;
                  if (2*v0 < h1-1) {
                    // The diagonal case works the same way: without both a right and a lower
                    // neighbour, the earlier value is reused.
                    if (u0 < w0-1 && v0 < h0-1) {
                      value = (depth[i0]+depth[i0+1]+depth[i0+w0]+depth[i0+w0+1])/4.0f;
                    }
                    finerLevel.depth[i1+w1+1] = finerLevel.confidence[i1+w1+1]*finerLevel.measured[i1+w1+1]+(1-finerLevel.confidence[i1+w1+1])*value;
                  }
                }
                if (2*v0 < h1-1) {
                  value = depth[i0];
                  if (v0 < h0-1) {
                    value = (depth[i0]+depth[i0+w0])/2.0f;
                  }
                  finerLevel.depth[i1+w1] = finerLevel.confidence[i1+w1]*finerLevel.measured[i1+w1]+(1-finerLevel.confidence[i1+w1])*value;
                }
              }
            }
          }
        }
      }
    };
    // Runs inline when each thread would get fewer than parallelThreshold coarse pixels.
    if (h0*w0/ParallelRunner.getThreadCount() < PyramidLevel.parallelThreshold) {
      run.run();
    } else {
      ParallelRunner.runParallel(run);
    }
    return finerLevel;
  }

  /**
   * One pass in the Jacobi style. A pixel with confidence above 0 takes its measured value, since
   * both weighted terms use measured. Any other pixel takes the mean depth of its 3x3
   * neighbourhood, itself included, clipped at the borders, so a corner pixel averages 4 values.
   */
  void smoothHoles(boolean includeMeasuredData)
  {
    final AtomicInteger next = new AtomicInteger(0);
    final int chunk = ParallelRunner.defaultThreads;
    Runnable run = new Runnable() {
      public void run()
      {
        int nextV1;
        while ((nextV1 = next.getAndAdd(chunk)) < height) {
          int endV1 = Math.min(height, nextV1+chunk);
          for (int v = nextV1; v < endV1; v++) {
            for (int u = 0; u < width; u++) {
              int i0 = v*width+u;
              if (confidence[i0] > 0) {
                filled[i0] = confidence[i0]*measured[i0]+(1-confidence[i0])*measured[i0];
              } else {
                float neighborhoodSum = 0;
                int neighborhoodCount = 0;
                for (int v1 = -1; v1 <= 1; v1++) {
                  for (int u1 = -1; u1 <= 1; u1++) {
                    if ((v+v1) >= 0 && (v+v1) < height) {
                      if ((u+u1) >= 0 && (u+u1) < width) {
                        int s1 = (v+v1)*width+(u+u1);
                        neighborhoodSum += depth[s1];
                        neighborhoodCount++;
                      }
                    }
                  }
                }
                // neighborhoodCount is always at least 1, because the centre pixel is always
                // inside the grid.
                neighborhoodSum /= neighborhoodCount;
                filled[i0] = confidence[i0]*measured[i0]+(1-confidence[i0])*neighborhoodSum;
              }
            }
          }
        }
      }
    };
    if (height*width/ParallelRunner.getThreadCount() < PyramidLevel.parallelThreshold) {
      run.run();
    } else {
      ParallelRunner.runParallel(run);
    }
    // The copy back happens only after every worker has finished, so no pixel saw a neighbour
    // already updated in this pass.
    for (int v = 0; v < height; v++) {
      for (int u = 0; u < width; u++) {
        int i0 = v*width+u;
        depth[i0] = filled[i0];
      }
    }
  }

  /**
   * Shared inline-or-parallel choice for downsampleInto, based on this fine level's pixel count.
   */
  private void runParallel(Runnable run)
  {
    if (height*width/ParallelRunner.getThreadCount() < PyramidLevel.parallelThreshold) {
      run.run();
    } else {
      ParallelRunner.runParallel(run);
    }
  }
}
