/*
 * Supplies four interpolation weights per fractional offset a from fixed cubic polynomials, in
 * float and double versions; main prints them for offsets 0 to 0.99.
 */
package com.quarebex.stacker.engine.imageops;

public class Spline4x4Kernel extends InterpolationKernel {

	public Spline4x4Kernel() {
	}

	@Override
	public float[] computeWeights(float a, float[] weights) {
		if (weights == null) weights = new float[4];
//		y1 = ((-1/3)*a + 4/5)*a - 7/15) * a,
//		y2 = (a - 9/5)*a - 1/5) * a + 1,
//		y3 = ((-a + 6/5)*a + 4/5) * a,
//		y4 = ((1/3)*a - 1/5)*a - 2/15) * a.
		weights[0]	= ((-1/3f*a + 4/5f)*a - 7/15f) * a;
		weights[1]	= ((a - 9/5f)*a - 1/5f) * a + 1f;
		weights[2]	= ((-a + 6/5f)*a + 4/5f) * a;
		weights[3]	= ((1/3f*a - 1/5f)*a - 2/15f) * a;
		return weights;
	}

	@Override
	public double[] computeWeights(double a, double[] weights) {
		if (weights == null) weights = new double[4];
		// Uses the same single-precision coefficients as the float version
		weights[0]	= ((-1/3f*a + 4/5f)*a - 7/15f) * a;
		weights[1]	= ((a - 9/5f)*a - 1/5f) * a + 1d;
		weights[2]	= ((-a + 6/5f)*a + 4/5f) * a;
		weights[3]	= ((1/3f*a - 1/5f)*a - 2/15f) * a;
		return weights;
	}

	@Override
	public int size() {
		return 4;
	}

	public static void main(String[] arg) {
		double[]	weights	= null;

		Spline4x4Kernel	bc	= new Spline4x4Kernel();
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
