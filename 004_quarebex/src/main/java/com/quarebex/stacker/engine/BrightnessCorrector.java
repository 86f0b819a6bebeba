/*
 * Matches the brightness distribution of one image to a reference image. fitPixels histograms the
 * reference into 10000 bins, evaluates the model with scale and gamma both 1, and keeps the
 * resulting mean and standard deviation as targets. correctPixels histograms another image and
 * lets the optimizer choose a scale and gamma whose modelled values reach moments close to those
 * targets, then returns that model as BrightnessParameters. The targets live in this object's
 * fields, so a fit must come before any correction; until then both targets are zero.
 */
package com.quarebex.stacker.engine;

import com.quarebex.util.Histograms;
import com.quarebex.util.Optimizer;

import java.util.Arrays;

public class BrightnessCorrector
{
   AppContext owner;
   /**
    * Target mean, written by fitPixels and handed to the optimizer by correctPixels; stays 0.0
    * until a fit has run.
    */
   double scale;
   /**
    * Target standard deviation, filled and read the same way as scale.
    */
   double gamma;

   BrightnessCorrector(AppContext owner) { this.owner = owner; }

   public void fitStack(ImageStack stack)
   {
      fitPixels(stack.getPixelData());
   }

   public void fitPixels(PixelData pixelData)
   {
      // The fitter's constructor already sets scale 1 and gamma 1 and computes the moments, so
      // they can be read here without calling fit.
      ScaleGammaFitter fitParameters = new ScaleGammaFitter(pixelData);
      scale = fitParameters.getMean();
      gamma = fitParameters.getStdDev();
   }

   public BrightnessParameters correctStack(ImageStack stack)
   {
      return correctPixels(stack.getPixelData());
   }

   public BrightnessParameters correctPixels(PixelData pixels)
   {
      ScaleGammaFitter model = new ScaleGammaFitter(pixels);
      // The search starts from the fitter's initial model, with scale 1 and gamma 1, and aims at
      // the stored targets.
      model.fit(scale, gamma);
      return model.getModel();
   }

   class ScaleGammaFitter implements Optimizer.Objective
   {
      int binCount = 10000;
      BrightnessParameters model;
      float histogramRange;
      int[] histogram;
      double mean;
      double stdDev;
      double targetScale;
      double targetGamma;

      ScaleGammaFitter(PixelData pixels)
      {
         histogram = Histograms.create(binCount);
     Arrays.fill(histogram, 0);
     histogramRange = 2.0f;
     float[] vOut = pixels.getValues();
     for (int i = 0;i<vOut.length;i++)
     {
         float v = vOut[i];
         if (v < 0)
            v = 0;

         // Values are binned over [0, 2). For v = 0.5, index = (0.5 / 2) * 10000 = 2500. Negative
         // values were clamped to bin 0, and anything at or above 2 lands in the last bin, 9999.
         int index = (int)((v / histogramRange) * binCount);
         if (index >= binCount)
            index = binCount - 1;
      histogram[index]++;
     }

         model = new BrightnessParameters();
         // Starts every fitter at scale 1 and gamma 1 with its moments already computed.
         this.setModel(1.0, 1.0);
      }


      double getMean() { return mean; }

      double getStdDev() { return stdDev; }

      BrightnessParameters getModel() { return model; }

      // maps an unbounded optimizer variable into the range [0, 5]
      private double toScale(double x)
      {
         return 2.5 * (Math.sin(x) + 1);
      }

      // inverse of toScale
      private double toGamma(double x)
      {
         return Math.asin(x / 2.5 - 1);
      }

      void setModel(double scale, double gamma)
      {
         model.setScale(scale);
         model.setGamma(gamma);
         computeMoments();
      }

      void computeMoments()
      {
         double m = 0;
         int n = 0;
         for (int i = 0; i < histogram.length; i++)
         {
            // Each bin is represented by its lower edge, so bin 2500 stands for x = 0.5.
            double x = ((double) i / binCount) * histogramRange;
            double y = model.valueAt(x);
            m += histogram[i] * y;
            n += histogram[i];
         }
         // An empty image gives n = 0 and 0/0 here, so the check below throws instead of returning
         // NaN moments.
         mean = m / n;

         if (Double.isNaN(mean) || Double.isInfinite(mean))
            throw new RuntimeException("Internal programming error: please report "
            + "to support@vendor.example.  Not-A-Number generated "
            + "during brightness correction, scale adjustment = "
            + model.getScale() + ", gamma adjustment = " +
            model.getGamma() + ".");

         double m2 = 0;
         for (int i = 0; i < histogram.length; i++)
         {
            double x = ((double) i / binCount) * histogramRange;
            double y = model.valueAt(x);
            double dy = y - mean;
            m2 += histogram[i] * dy * dy;
         }
         // Sample deviation, dividing by n - 1.
         stdDev = Math.sqrt(m2 / (n - 1));
      }

      public void fit(double scale, double gamma)
      {
         targetScale = scale;
         targetGamma = gamma;

         int maxIterations = 100;
         int dimension = 2;
         double[] xmin = new double[dimension + 1];
         // Optimizer vectors are used from index 1 and index 0 is left unused. Scale enters as its
         // square root because evaluate squares it back, which keeps scale non-negative. Gamma
         // enters through toGamma and comes back through toScale.
         xmin[1] = Math.sqrt(model.getScale());
         xmin[2] = toGamma(model.getGamma());
         double[] minf = new double[dimension + 1];
         double[] g = new double[2];
         double[] h = new double[dimension + 1];
         int[] ibnd = new int[2];
         double[][] gi = new double[dimension + 1][dimension + 1];
         double[] xi = new double[dimension + 1];

         Optimizer.minimize(dimension, xmin, this, minf, g, h, ibnd, gi, xi, maxIterations);

         // Decodes the best point the same way evaluate does and leaves it in the model that
         // getModel returns.
         model.setScale(minf[1] * minf[1]);
         model.setGamma(toScale(minf[2]));
      }

      public double evaluate(double[] x)
      {
         model.setScale(x[1] * x[1]);
         model.setGamma(toScale(x[2]));
         computeMoments();
         // The cost is the squared distance to the targets. For example, mean 0.6 against target
         // 0.5 and deviation 0.2 against 0.2 gives 0.01.
         return (mean - targetScale) * (mean - targetScale)
            + (stdDev - targetGamma) * (stdDev - targetGamma);
      }

      public void computeGradient(double[] x, double[] g)
      {
      }

      public void computeHessian(double[] x, double[][] h)
      {
      }
   }
}
