/*
 * Matches an image's luminance distribution to a reference: the reference's luminance mean and
 * standard deviation are stored, and for each later image a minimizer searches scale and gamma
 * until the corrected histogram reaches those two statistics. Each CorrectionFitter bins luminance
 * once into 10000 bins over 0 to 2 and recomputes the statistics from the bins for every trial
 * curve.
 */
package com.quarebex.stacker.engine;

import com.quarebex.util.ArrayFactory;
import com.quarebex.util.Solver;
import optimization.Uncmin_methods;

import java.util.Arrays;

class BrightnessCorrector {

  Project   project;
  /**
   * After setReference or fitFromMask, gamma holds the reference mean and scale its standard
   * deviation; correctedParametersFor passes them in that order as fit targets.
   */
  double    gamma, scale;

  BrightnessCorrector( Project project ) {
    this.project = project;
  }

  public void setReference( Canvas input ) {
    fitFromMask( input.getLuminanceImage() );
  }

  public void fitFromMask( FloatImage maskYUV ) {
    CorrectionFitter fitter = new CorrectionFitter( maskYUV );
    gamma = fitter.getMean();
    scale = fitter.getStdDev();
  }

  public BrightnessCorrectionParameters computeCorrection( Canvas yuv ) {
    return correctedParametersFor( yuv.getLuminanceImage() );
  }
 
  public BrightnessCorrectionParameters correctedParametersFor( FloatImage maskYUV ) {
    CorrectionFitter fitter = new CorrectionFitter( maskYUV );
    fitter.fit( gamma, scale );
    return fitter.getParams();
  }

  class CorrectionFitter implements Uncmin_methods {

    int                               binCount = 10000;
    BrightnessCorrectionParameters    params;
    float                             maxValue;
    int[]                             histogram = ArrayFactory.newIntArray( binCount );
    double                            mean, stdDev;
    double                            targetMean, targetStdDev;

    CorrectionFitter( FloatImage maskYUV ) {

      Arrays.fill( histogram, 0 );
      // initialize
      maxValue = 2.f;

      // compute histogram
      float[] lData = maskYUV.getData();
      for( int i = 0; i < lData.length; i++ ) {
        float l = lData[i];
        if (l < 0) l = 0f;
        // Negative values count in bin 0 and values of 2 or more in the last bin; for example l =
        // 0.5 goes to bin 0.5/2*10000 = 2500.
        int ix = (int) (l / maxValue * binCount);
        if (ix >= binCount) ix = binCount-1;
        histogram[ix]++;
     }

     // initialize parameters
     params = new BrightnessCorrectionParameters();
     // Statistics under the identity curve are the image's own mean and standard deviation, which
     // getMean and getStdDev return.
     applyParameters( 1., 1. );

    }

    double getMean() { return mean; }

    double getStdDev() { return stdDev; }

    BrightnessCorrectionParameters getParams() { return params; }

    private double sineModel( double x ) { return 2.5*(Math.sin(x)+1); }

    private double inverseSineModel( double y ) { return Math.asin(y/2.5-1); } // inverse of sineModel

    void applyParameters( double scale, double gamma ) {
      params.setScale( scale );
      params.setGamma( gamma );
      computeStatistics();
    }

    void computeStatistics() {
      double luminanceSum = 0;
      int nValues = 0;

      // estimate mean
      for( int i = 0; i < histogram.length; i++ ) {
        // Each bin stands for its lower edge, so bin 2500 contributes as luminance 0.5.
        double x = (double)i/binCount*maxValue;
        double y = params.apply( x );
        luminanceSum += histogram[i] * y;
        nValues += histogram[i];
      }
      // compute mean
      mean = luminanceSum/nValues;
      // An empty histogram makes the mean 0/0, which this check turns into an exception.
      if (Double.isNaN( mean ) || Double.isInfinite( mean ))
          throw new RuntimeException("Internal programming error: please report to support@vendor.example.  Not-A-Number generated during brightness correction, scale adjustment = "+params.getScale()+", gamma adjustment = "+params.getGamma()+".");

      // estimate standard deviation
      double sum2 = 0;
      for( int i = 0; i < histogram.length; i++ ) {
        double x = (double)i/binCount*maxValue;
        double diff = ( params.apply( x ) - mean );
        sum2 += histogram[i] * diff*diff;
      }
      stdDev = Math.sqrt(sum2/(nValues-1));
    }

    public void fit( double mean, double stdDev ) {
      targetMean = mean;
      targetStdDev = stdDev;

      // solve
      int maxIterations = 100;
      int nParameters = 2;

      double[] inititalParameters = new double[nParameters+1];
      // Inverts the mappings used in f_to_minimize so the search starts at the current curve; from
      // scale 1 and gamma 1 this gives p1 = 1 and p2 = asin(-0.6). Index 0 stays unused.
      inititalParameters[1] = Math.sqrt(params.getScale());
      inititalParameters[2] = inverseSineModel( params.getGamma() );

      double[] origin = new double[nParameters+1];
      double[] stepSize = new double[nParameters+1];
      int[] swaps = new int[2];
      double[][] work = new double[nParameters+1][nParameters+1];
      double[] newGrad = new double[nParameters+1];

      Solver.solve( nParameters, inititalParameters, this,
                    origin, new double[2], stepSize, swaps, work, newGrad, maxIterations );

      // The solution is read from origin and mapped back the same way; mean and stdDev keep the
      // values of the last trial the solver evaluated.
      params.setScale( origin[1] * origin[1] );
      params.setGamma( sineModel( origin[2] ) );
    }
    
    @Override
    public double f_to_minimize( double[] p ) {
      // Squaring keeps scale non-negative and the sine model keeps gamma within 0 to 5, so the
      // search needs no bounds.
      double scale = p[1] * p [1];
      double gamma = sineModel( p[2] );

      params.setScale( scale );
      params.setGamma( gamma );

      computeStatistics();

      // Zero only when the corrected mean and standard deviation both equal the targets.
      double objective = (mean - targetMean)*(mean - targetMean) + 
                         (stdDev - targetStdDev)*(stdDev - targetStdDev);
    
      return objective;
    }

    @Override
    public void gradient( double[] p, double[] g ) {
      // not implemented
    }

    @Override
    public void hessian( double[] p, double[][] h ) {
      // not implemented
    }

  }

}
