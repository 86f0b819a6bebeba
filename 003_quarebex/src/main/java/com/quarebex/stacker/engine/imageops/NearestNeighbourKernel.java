/*
 * Nearest-neighbour interpolation on a 2x2 grid: every weight is cleared, then the single cell
 * nearest the fractional position gets weight 1.
 */
package com.quarebex.stacker.engine.imageops;

public class NearestNeighbourKernel extends InterpolationKernel
{
	@Override
	public int size()
	{
		return 2;
	}

	@Override
	public boolean isSeparable()
	{
		return false;
	}

	//-------------------------------------
	// 2D sampling kernel.

	@Override
	public double[][] computeWeights(double cx,double cy,double[][] w)
	{
		if( w==null )
		{
			w = new double[2][];
			w[0] = new double[2];
			w[1] = new double[2];
		}
		// All four cells are cleared because a reused array may still hold the 1 from an earlier
		// position.
		w[1][0] = w[1][1] = w[0][0] = w[0][1] = 0;
		// (int)(2·cx) picks column 0 below 0.5 and column 1 from 0.5 up. For example, cx = 0.7 and
		// cy = 0.2 set w[0][1]. Positions must lie in [0,1).
		w[(int)(2.0*cy)][(int)(2.0*cx)] = 1;
		return w;
	}

	@Override
	public float[][] computeWeights(float cx,float cy,float[][] w)
	{
		if( w==null )
		{
			w = new float[2][];
			w[0] = new float[2];
			w[1] = new float[2];
		}
		w[1][0] = w[1][1] = w[0][0] = w[0][1] = 0;
		w[(int)(2f*cy)][(int)(2f*cx)] = 1;
		return w;
	}

}
