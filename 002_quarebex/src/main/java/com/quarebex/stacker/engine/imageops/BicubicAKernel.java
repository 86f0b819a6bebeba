/*
 * Supplies four-tap interpolation weights from the standard cubic convolution kernel, with the
 * shape set by the tension parameter a. computeWeights evaluates the kernel at the distances from
 * a fractional position to its four neighbouring samples. main prints those weights for offsets 0
 * to 0.99.
 */
package com.quarebex.stacker.engine.imageops;

public class BicubicAKernel extends InterpolationKernel {

	double tension	= -1.0416;

	public BicubicAKernel() {
	}

	public void setAlpha(double a) {
		tension = a;
	}

	/**
	 * Piecewise cubic in |x| that is 1 at 0 and 0 at |x| = 1, and 0 from |x| = 2 onward.
	 */
	static double	cubicWeight(double x, double a) {
		double	w	= 0.0;
		double	absX	= Math.abs(x);
		if (absX < 1.0) w	= ((a + 2.0) * absX - (a + 3.0))*absX*absX + 1.0;
		else if (absX < 2.0) w	= (((a*absX - 5.0*a)*absX + 8.0*a) * absX) - 4.0*a;
		return w;
	}

	@Override
	public float[] computeWeights(float a, float[] weights) {
		if (weights == null) weights = new float[4];
		// For offset a, the taps sit at -1, 0, 1 and 2 relative to the sample before the position;
		// at a = 0 the weights are 0, 1, 0, 0.
		weights[0]	= (float) cubicWeight(-a - 1, tension);
		weights[1]	= (float) cubicWeight(-a, tension);
		weights[2]	= (float) cubicWeight(-a + 1, tension);
		weights[3]	= (float) cubicWeight(-a + 2, tension);
		return weights;
	}

	@Override
	public double[] computeWeights(double a, double[] weights) {
		if (weights == null) weights = new double[4];
		weights[0]	= cubicWeight(-a - 1, tension);
		weights[1]	= cubicWeight(-a, tension);
		weights[2]	= cubicWeight(-a + 1, tension);
		weights[3]	= cubicWeight(-a + 2, tension);
		return weights;
	}

	@Override
	public int size() {
		return 4;
	}

	public static void main(String[] arg) {

		BicubicAKernel	bc	= new BicubicAKernel();
		
		double[]	weights	= null;
		
		int nx1 = 100;
		for (int i = 0; i < nx1; i += 1) {
			double a1 = (double) i / nx1;
			weights	= bc.computeWeights(a1, weights);
			for (int j = 0; j < 4; j += 1) {
				System.out.println((j - 1 - a1) + "\t" + weights[j]);
			}
		}

	}

}
