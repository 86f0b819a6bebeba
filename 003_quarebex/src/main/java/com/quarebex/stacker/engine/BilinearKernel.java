/*
 * Keeps a masked grid of single-channel values used to fill missing points across a resolution
 * pyramid. The constructor marks negative inputs as holes with mask 0. halve averages 2x2 blocks
 * into a smaller grid with mask-weighted intensity, doubleSize blends coarse values into a
 * twice-sized grid according to that grid's mask, and fillHoles replaces each hole with its 3x3
 * neighbourhood mean. Every pass hands out blocks of rows through an AtomicInteger and runs them
 * in parallel when the grid is large enough.
 */
package com.quarebex.stacker.engine;

import com.quarebex.util.ArrayFactory;

import java.util.concurrent.atomic.AtomicInteger;

public class BilinearKernel
   {
   /**
    * values is the current estimate, mask the per-point weight in [0, 1] with 1 meaning fully
    * known, intensity the measured data, and blended a scratch buffer for fillHoles; all are
    * row-major with index y * width + x.
    */
   float[] values;
   float[] mask;
   float[] intensity;
   float[] blended;
   int width, height;

   /**
    * When there are fewer than this many points per thread, passes run on the calling thread.
    */
   static int PARALLEL_THRESHOLD = 400;

   BilinearKernel(int width, int height, short [] mask)
      {
      this.width = width;
      this.height = height;
      this.values = ArrayFactory.newFloatArray(this.width * this.height);
      this.mask = ArrayFactory.newFloatArray(this.width * this.height);

      intensity = ArrayFactory.newFloatArray(this.width * this.height);
      blended = ArrayFactory.newFloatArray(this.width * this.height);

      // negative entries mark missing data
      if (mask != null)
         for (int ix = 0; ix < this.width * this.height; ix++)
            if (mask[ix] >= 0)
               {
               // Zero counts as valid data; only negative entries become holes with mask 0,
               // intensity 0 and value 0.
               this.intensity[ix] = mask[ix];
               this.mask[ix] = 1.0f;
               values[ix] = this.intensity[ix];
               }
            else
               {
               this.intensity[ix] = 0;
               this.mask[ix] = 0;
               values[ix] = 0;
               }
      }

   int getWidth()
      { return width; }

   int getHeight()
      { return height; }

   // 2x2 pixel average in source, signal weighted in halved image
   BilinearKernel halve(final BilinearKernel half)
      {
      // The output size comes from the target grid, so the caller sizes it. With an odd source
      // width of 5 and a target width of 3, x = 2 maps to source column 4, the last one, and takes
      // the single-column branch.
      final int width = half.width;
      final int height = half.height;

      final int myWidth = this.width;
      final int myHeight = this.height;

      final AtomicInteger i = new AtomicInteger(0);
      // Each claim on the counter takes vol rows; with vol = 4, threads take rows 0-3, 4-7 and so
      // on until the height is reached.
      final int vol = CoreCounter.workerCount;
      runParallel(new Runnable() {
         @Override
         public void run()
            {
            for (int cell; (cell = i.getAndAdd(vol)) < height; )
               for (int u = cell, u_to = Math.min(height, u + vol); u < u_to; u++)
                  for (int x = 0; x < width; x++)
                     {
                     int v = u * width + x;
                     int w = 2 * u * myWidth + 2 * x;
                     // On the last row of an odd-height source only the horizontal pair exists, on
                     // the last column of an odd-width source only the vertical pair, and at the
                     // corner where both hold a single pixel is copied.
                     if (2 * u == myHeight - 1)
                        if (2 * x == myWidth - 1)
                           {
                           half.values[v] = values[w];
                           half.mask[v] = mask[w];
                           half.intensity[v] = intensity[w];
                           }
                        else
                           {
                           half.values[v] = (values[w] + values[w + 1]) / 2.0f;
                           half.mask[v] = (mask[w] + mask[w + 1]) / 2.0f;
                           half.intensity[v] = 0.0f;
                           // Dividing the mask-weighted sum by the averaged mask and the count
                           // gives a mask-weighted mean. With masks 1 and 0 and intensities 10 and
                           // anything, the mask is 0.5 and the intensity is 10 / 0.5 / 2 = 10, so
                           // a hole does not pull the result down.
                           if (half.mask[v] > 0)
                              half.intensity[v] = (mask[w] * intensity[w] + mask[w + 1] * intensity[w + 1])
                                                       / half.mask[v] / 2.0f;
                           }
                     else if (2 * x == myWidth - 1)
                        {
                        half.values[v] = (values[w] + values[w + myWidth]) / 2.0f;
                        half.mask[v] = (mask[w] + mask[w + myWidth]) / 2.0f;
                        half.intensity[v] = 0.0f;
                        if (half.mask[v] > 0)
                           half.intensity[v] = (mask[w] * intensity[w] + mask[w + myWidth] * intensity[w + myWidth])
                                                    / half.mask[v] / 2.0f;
                        }
                     else
                        {
                        half.values[v] = (values[w] + values[w + 1]
                                                + values[w + myWidth] + values[w + myWidth + 1]) / 4.0f;
                        half.mask[v] = (mask[w] + mask[w + 1]
                                + mask[w + myWidth] + mask[w + myWidth + 1]) / 4.0f;
                        half.intensity[v] = 0.0f;
                        // The same mask-weighted mean over all four source points.
                        if (half.mask[v] > 0)
                           half.intensity[v] = (mask[w] * intensity[w] + mask[w + 1] * intensity[w + 1]
                                    + mask[w + myWidth] * intensity[w + myWidth]
                                        + mask[w + myWidth + 1] * intensity[w + myWidth + 1])
                                                    / half.mask[v] / 4.0f;
                        }
                     }
                }
         });

      return half;
      }

   // Inserts new pixels with the old, averaging in any case,
   // but weighting data in accord with mask.

   BilinearKernel doubleSize(final BilinearKernel dbl)
      {
      final int myW = width;
      final int myH = height;
      int isoW = dbl.width;
      int isoH = dbl.height;

      final AtomicInteger i = new AtomicInteger(0);
      final int vol = CoreCounter.workerCount;

      runParallel(new Runnable() {
         @Override
         public void run()
            {
            for (int cell; (cell = i.getAndAdd(vol)) < myH; )
               for (int y = cell, y_to = Math.min(myH, y + vol); y < y_to; y++)
                  for (int x = 0; x < myW; x++)
                     {
                     int ix = y * myW + x;
                     // Coarse point (x, y) maps to fine point (2x, 2y). Each fine point written
                     // gets fineMask × fineIntensity + (1 − fineMask) × cv; for mask 0.25,
                     // intensity 8 and cv 4, that gives 2 + 3 = 5.
                     int dbIx = 2 * y * isoW + 2 * x;

                     // Coarse points with mask exactly 1 write nothing, so their fine values keep
                     // what they held.
                     if (mask[ix] != 1)
                        {
                        float cv = values[ix];
                        dbl.values[dbIx] = dbl.mask[dbIx] * dbl.intensity[dbIx] + (1 - dbl.mask[dbIx]) * cv;
                        if (2 * x < isoW - 1)
                           {
                           // At the last coarse column there is no right neighbour, so cv keeps
                           // the point's own value.
                           if (x < myW - 1)
                              cv = (values[ix] + values[ix + 1]) / 2.0f;
                           dbl.values[dbIx + 1] = dbl.mask[dbIx + 1] * dbl.intensity[dbIx + 1]
                                   + (1 - dbl.mask[dbIx + 1]) * cv;
                           if (2 * y < isoH - 1)
                              {
                              if (x < myW - 1 && y < myH - 1)
                                 cv = (values[ix] + values[ix + 1] + values[ix + myW] + values[ix + myW + 1]) / 4.0f;
                              dbl.values[dbIx + isoW + 1] = dbl.mask[dbIx + isoW + 1]
                                       * dbl.intensity[dbIx + isoW + 1] + (1 - dbl.mask[dbIx + isoW + 1]) * cv;
                              }
                           }
                        if (2 * y < isoH - 1)
                           {
                           cv = values[ix];
                           if (y < myH - 1)
                              cv = (values[ix] + values[ix + myW]) / 2.0f;
                           dbl.values[dbIx + isoW] = dbl.mask[dbIx + isoW] * dbl.intensity[dbIx + isoW]
                                   + (1 - dbl.mask[dbIx + isoW]) * cv;
                           }
                        }
                     }
            }
         });

      return dbl;
      }

   /** Fill in points whose mask is zero with the mean of the values in
    *  their 3x3 neighbourhood, and blend each point's intensity with that
    *  fill value according to its mask weight.
    */
   void fillHoles(boolean applyCorrections)
      {
      final AtomicInteger i = new AtomicInteger(0);
      final int vol = CoreCounter.workerCount;

      runParallel(new Runnable() {
         @Override
         public void run()
            {
            for (int cell; (cell = i.getAndAdd(vol)) < height; )
               for (int u = cell, u_to = Math.min(height, u + vol); u < u_to; u++)
                  for (int x = 0; x < width; x++)
                     {
                     int ix = u * width + x;

                     float cv;
                     // Any point with a positive mask blends its intensity with itself, so its
                     // value becomes exactly its intensity; only holes take the neighbourhood
                     // mean, which includes the hole's own value.
                     if (mask[ix] > 0)
                        cv = intensity[ix];
                     else
                        {
                        cv = 0;
                        int ng = 0;
                        for (int v = -1; v <= 1; v++)
                           for (int q = -1; q <= 1; q++)
                              {
                              int z = u + v;
                              int y = x + q;
                              if (z >= 0 && z < height && y >= 0 && y < width)
                                 {
                                 cv += values[z * width + y];
                                 ng++;
                                 }
                              }

                        // For example, a corner hole averages 4 points, an edge hole 6 and an
                        // interior hole 9.
                        cv /= ng; // only in-bounds neighbours are counted, so this works near edges
                        }

                     // Weight the pixel's own intensity against the fill
                     // value by its mask.
                     blended[ix] = mask[ix] * intensity[ix] + (1 - mask[ix]) * cv;
                     }
            }
         });

      // Results go through blended because the parallel pass reads values in the 3x3
      // neighbourhoods; writing values directly there would mix old and new values between rows.
      for (int u = 0; u < height; u++)
         for (int x = 0; x < width; x++)
            {
            int ix = u * width + x;
            this.values[ix] = blended[ix];
            }
      }

   private void runParallel(Runnable job)
      {
      // For example, a 100x100 grid on 8 threads gives 1250 points each and runs in parallel,
      // while a 40x40 grid gives 200 and runs inline.
      if ((height * width) / CoreCounter.getThreadCount() < PARALLEL_THRESHOLD)
         job.run();
      else
         CoreCounter.runParallel(job);
      }
   }
