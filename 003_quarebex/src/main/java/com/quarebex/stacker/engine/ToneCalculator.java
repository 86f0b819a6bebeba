/*
 * Matches brightness between frames through histogram statistics. fit records the mean and
 * standard deviation of a reference image's plane after the fitter's tone curve, and apply
 * searches for a scale and gamma that give another image's histogram those same statistics,
 * returning them as a ToneAdjustment. HistogramFitter bins pixel values once, recomputes the
 * statistics through model.applyCurve for each trial, and serves as ArraySolverDriver's objective
 * through residual.
 */
package com.quarebex.stacker.engine;

import com.quarebex.debug.ArraySolverDriver;
import com.quarebex.util.ArrayFactory;

import java.util.Arrays;

public class ToneCalculator
   {
   StackProject project;
   /**
    * scale holds the reference mean and gamma the reference standard deviation, both set by
    * fitHistogram; calling apply before fit targets 0 for both.
    */
   double scale, gamma;

// ===========================================================================

   ToneCalculator(StackProject project)
      { this.project = project; }

// ===========================================================================

   public void fit(FloatArrayYUVImage image)
      { fitHistogram(image.asPlane()); }

// ===========================================================================

   public void fitHistogram(FloatImage image)
      {
      HistogramFitter test = new HistogramFitter(image);
      // Statistics of the reference after the curve with the fitter's starting model of scale 1
      // and gamma 1.
      scale = test.getMean();
      gamma = test.getStdDev();
      }

// ===========================================================================

   public ToneAdjustment apply(FloatArrayYUVImage image)
      { return applyToHistogram(image.asPlane()); }

// ===========================================================================

   public ToneAdjustment applyToHistogram(FloatImage image)
      {
      HistogramFitter adjuster = new HistogramFitter(image);
      adjuster.fitTo(scale, gamma);
      return adjuster.getModel();
      }

// ===========================================================================

   class HistogramFitter implements ArraySolverDriver.ObjectiveFunction
      {
      /**
       * Ten thousand bins over [0, 2] give a bin width of 0.0002.
       */
      int bins = 10000;
      ToneAdjustment model;
      float max;
      int [] histogram = ArrayFactory.newIntArray(bins);
      double mean, stddev, targetMean, targetStddev;

      HistogramFitter(FloatImage image)
         {
         Arrays.fill(histogram, 0);

         // histogram covers the range [0, max]
         max = 2.0f;

         float[] data = image.getData();
         for (int i = 0; i < data.length; i++)
            {
            float current = data[i];
            // Negative values clamp to bin 0 and values of 2 or more go into the last bin; for
            // example, 0.5 goes to bin 2500 and 3.0 (index 15000) to bin 9999.
            if (current < 0.0)
               current = 0.0f;

            int ix = (int)(current / max * bins);
            if (ix >= bins)
               ix = bins - 1;
            histogram[ix]++;
            }

         model = new ToneAdjustment();
         // Sets the starting model and computes the initial mean and standard deviation.
         setModel(1.0, 1.0);
         }

      double getMean()
         { return mean; }

      double getStdDev()
         { return stddev; }

      ToneAdjustment getModel()
         { return model; }

      /**
       * Maps any real parameter to [0, 5]. paramFromScale inverts it for scales in [0, 5]: scale 1
       * gives q = -0.6, p ≈ -0.6435, sin p = -0.6, and 2.5 × 0.4 = 1.0. Outside [0, 5], asin
       * returns NaN.
       */
      private double scaleFromParam(double p)
         { return 2.5 * (Math.sin(p) + 1.0); }

      private double paramFromScale(double scale)
         {
         double q = scale / 2.5 - 1.0;
         return Math.asin(q);
         }

      void setModel(double sc, double gm)
         {
         model.setScale(sc);
         model.setGamma(gm);
         computeStats();
         }

      /**
       *  Compute the mean and standard deviation of the histogram after
       *  applying the model's tone curve.
       */
      void computeStats()
         {
         double sum = 0.0;
         int n = 0;
         for (int i = 0; i < histogram.length; i++)
            {
            // Each bin is represented by its left edge, so bin 2500 stands for 0.5.
            double Y = (double) i / (double) bins * max;
            Y = model.applyCurve(Y);
            sum += histogram[i] * Y;
            n += histogram[i];
            }
         // An image with no pixels gives n = 0, so the mean is NaN and the check below throws.
         mean = sum / n;

         if (Double.isNaN(mean) || Double.isInfinite(mean))
            throw new RuntimeException("Internal programming error: please report to "+
                                       "support@vendor.example.  Not-A-Number generated "+
                                       "during brightness correction, scale adjustment = "+
                                       model.getScale()+", gamma adjustment = "+model.getGamma()+".");

         sum = 0.0;   // use it again
         for (int i = 0; i < histogram.length; i++)
            {
            double Y = (double) i / (double) bins * max;
            Y = model.applyCurve(Y);
            Y -= mean;
            sum += histogram[i] * Y * Y;
            }
         // Sample standard deviation with divisor n - 1, weighted by the bin counts.
         stddev = Math.sqrt(sum / (n - 1));
         }

      public void fitTo(double targetMean, double targetStddev)
         {
         this.targetMean = targetMean;
         this.targetStddev = targetStddev;

         // Find something that looks plausible.
         final int convergence = 100;
         // The solver's arrays are indexed from 1, so slot 0 is unused. Scale is carried as its
         // square root so that squaring keeps it non-negative, and gamma is carried through the
         // sine form so that it stays within [0, 5].
         final int n = 2;
         double[] target = new double[n + 1];
         double[] initial = new double[n + 1];
         initial[1] = Math.sqrt(model.getScale());
         initial[2] = paramFromScale(model.getGamma());

         double[] work2 = new double[2];
         double[] work3 = new double[n + 1];
         int[] work4 = new int[2];
         double[][] work5 = new double[n + 1][n + 1];
         double[] work6 = new double[n + 1];
         ArraySolverDriver.solve(n, initial, this, target, work2,
                          work3, work4, work5, work6, convergence);

         model.setScale(target[1] * target[1]);
         model.setGamma(scaleFromParam(target[2]));
         }

      @Override
      public double residual(double [] param)
         {
         // Each trial decodes its parameters the same way as the starting point was encoded, then
         // recomputes the statistics.
         model.setScale(param[1] * param[1]);
         model.setGamma(scaleFromParam(param[2]));
         computeStats();
         double meanError = mean - targetMean;
         double gammaError = stddev - targetStddev;
         // Sum of squared errors in mean and standard deviation; it is zero only when both match
         // the targets.
         return meanError * meanError + gammaError * gammaError;
         }

      @Override
      public void jacobian(double[] param, double[][] partial)
         { }

      @Override
      public void gradient(double[] param, double[] gradient)
         { }
      }
   }
