/*
 * Gives four interpolation weights for samples at offsets -1, 0, 1, 2 around a fractional position
 * t in [0, 1], as fixed cubic polynomials in nested form; main prints them for t from 0 to 0.99.
 */
package com.quarebex.stacker.engine.imageops;

public class Spline4x4Kernel  extends InterpolationKernel
    {
    @Override
    public float[] computeWeights(float t, float[] weights)
        {
        if (weights == null)
            weights = new float[4];

        // At t = 0 the weights are 0, 1, 0, 0 and at t = 1 they are 0, 0, 1, 0, so the middle
        // samples are reproduced exactly; the coefficients of each power of t cancel across the
        // four weights, so they sum to 1 for any t, up to rounding.
        weights[0] = ((((-0.33333333f) * t + 0.8f) * t - 0.46666666f) * t);
        weights[1] = (((t - 1.8f) * t - 0.2f) * t + 1.0f);
        weights[2] = (((-t + 1.2f) * t + 0.8f) * t);
        weights[3] = (((0.33333333f) * t - 0.2f) * t - 0.13333334f) * t;

        return weights;
        }

    @Override
    public double[] computeWeights(double t, double[] weights)
        {
        if (weights == null)
            weights = new double[4];

        weights[0] = ((((-0.33333333333333333333333333333333333333f) * t + 0.8f) * t - 0.46666666666666666666666666666666666666f) * t);
        weights[1] = (((t - 1.8f) * t - 0.2f) * t + 1.0f);
        weights[2] = (((-t + 1.2f) * t + 0.8f) * t);
        weights[3] = (((0.33333333333333333333333333333333333333f) * t - 0.2f) * t - 0.13333333333333333333333333333333333333f) * t;

        return weights;
        }
    @Override
    public int getSupport()
        {
        return 4;
        }

    //Test code
    public static void main(String[] args)
        {
        double[] weights = null;

        Spline4x4Kernel kernel = new Spline4x4Kernel();

        int n = 100;
        for (int i = 0; i < n; ++i)
            {
            double u = i / (double) n;
            weights = kernel.computeWeights(u, weights);
            for (int j = 0; j < 4; ++j)
                {
                System.out.println((j - 1 - u) + "\t" + weights[j]);
                }
            }
        }

    }
