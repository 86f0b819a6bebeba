/*
 * Gives six interpolation weights for neighbors -2 to +3 of a sample, each a cubic polynomial in
 * the fractional position scale evaluated in Horner form, in float and double versions.
 */
package com.quarebex.stacker.engine.imageops;

public class SixTapKernel extends InterpolationKernel
	{
	@Override
	public float[] computeWeights(float scale, float[] kernel)
		{
		// Reuses the caller's array when given, which needs at least six entries, and allocates
		// only for null.
		if (kernel == null)
			kernel = new float[6];
		// At scale 0 only kernel[2] is nonzero (1), and at scale 1 only kernel[3] is, so sample
		// points are reproduced. Each power's coefficients cancel across the six taps, so the
		// weights sum to 1 for any scale; at 0.5, taps 0 and +1 are both ≈0.599.
		kernel[0] = ((0.09090909f * scale - 0.215311f) * scale + 0.12440191f) * scale; // neighbor -2
		kernel[1] = ((-0.54545456f * scale + 1.2918661f) * scale - 0.7464115f) * scale; // -1
		kernel[2] = ((1.1818181f * scale - 2.167464f) * scale - 0.014354067f) * scale + 1.0f; // 0
		kernel[3] = ((-1.1818181f * scale + 1.3779905f) * scale + 0.80382776f) * scale; // +1
		kernel[4] = ((0.54545456f * scale - 0.34449762f) * scale - 0.20095694f) * scale; // +2
		kernel[5] = ((-0.09090909f * scale + 0.057416268f) * scale + 0.033492822f) * scale; // +3
		return kernel;
		}

	@Override
	public double[] computeWeights(double scale, double[] kernel)
		{
		if (kernel == null)
			kernel = new double[6];
		kernel[0] = ((0.09090909361839294 * scale - 0.21531100571155548) * scale + 0.12440191209316254) * scale; // neighbor -2
		kernel[1] = ((-0.5454545617103577 * scale + 1.2918660640716553) * scale - 0.7464115023612976) * scale; // -1
		kernel[2] = ((1.1818181276321411 * scale - 2.167464017868042) * scale - 0.014354066923260689) * scale + 1.0; // 0
		kernel[3] = ((-1.1818181276321411 * scale + 1.377990484237671) * scale + 0.8038277626037598) * scale; // +1
		kernel[4] = ((0.5454545617103577 * scale - 0.3444976210594177) * scale - 0.20095694065093994) * scale; // +2
		kernel[5] = ((-0.09090909361839294 * scale + 0.057416267693042755) * scale + 0.03349282220005989) * scale; // +3
		return kernel;
		}

	@Override
	public int size()
		{
		// Matches the six entries written by computeWeights.
		return 6;
		}
	}
