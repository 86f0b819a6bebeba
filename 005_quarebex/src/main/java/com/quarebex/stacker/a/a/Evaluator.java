package com.quarebex.stacker.a.a;

/***************************************************************************
*
* Function evaluated at a point, filling a result array.
*
****************************************************************************/

public interface Evaluator
	{
	public int size();
	/**
	 * Double and float overloads of the same evaluation. Both are given a result array and return
	 * an array.
	 */
	public double[] evaluate(double x, double[] result);
	public float[] evaluate(float x, float[] result);
	}
