/*
 * Computes four interpolation weights from a piecewise cubic with a tunable alpha (default
 * -1.0416, set through setAlpha). Both computeWeights overloads evaluate cubicWeight at the
 * distances from position u to the four neighbouring samples.
 */
package com.quarebex.stacker.engine.imageops;

/**
 * Bicubic interpolation kernel with adjustable parameter alpha.
 */
public class BicubicAKernel  extends InterpolationKernel
    {
    double alpha = -1.0416;

    public void setAlpha(double alpha)
        {
        this.alpha = alpha;
        }

    /**
     * Zero for |t| of 2 or more; both pieces reach 0 at |t| = 1 and at |t| = 2.
     */
    static double cubicWeight(double t, double a)
        {
        double w = 0;

        double absT = Math.abs(t);
        if (absT < 1)
            w = ((a + 2.0) * absT - (a + 3.0)) * absT * absT + 1.0;
        else if (absT < 2)
            w = ((a * absT - 5.0 * a) * absT + 8.0 * a) * absT - 4.0 * a;

        return w;
        }

    @Override
    public float[] computeWeights(float u, float[] weights)
        {
        if (weights == null)
            weights = new float[4];

        // Arguments are the signed distances to samples at offsets -1, 0, 1, 2. At u = 0 this
        // gives 0, 1, 0, 0; at u = 0.5 with the default alpha about -0.130, 0.630, 0.630, -0.130,
        // summing to 1.
        weights[0] = (float) cubicWeight(-u - 1.0f, alpha);
        weights[1] = (float) cubicWeight(-u, alpha);
        weights[2] = (float) cubicWeight(-u + 1.0f, alpha);
        weights[3] = (float) cubicWeight(-u + 2.0f, alpha);

        return weights;
        }
    
    @Override
    public double[] computeWeights(double u, double[] weights)
        {
        if (weights == null)
            weights = new double[4];

        weights[0] = (double) cubicWeight(-u - 1.0, alpha);
        weights[1] = (double) cubicWeight(-u, alpha);
        weights[2] = (double) cubicWeight(-u + 1.0, alpha);
        weights[3] = (double) cubicWeight(-u + 2.0, alpha);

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

        BicubicAKernel kernel = new BicubicAKernel();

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
