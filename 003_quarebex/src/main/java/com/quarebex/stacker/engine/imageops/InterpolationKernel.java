/*
 * Base for kernels that return interpolation weight grids around a fractional position. Each
 * kernel method defaults to null, so subclasses override only the variants they provide.
 */
package com.quarebex.stacker.engine.imageops;

public abstract class InterpolationKernel 
{
	public boolean isSeparable()
	{
		return true;
	}

	public boolean isNormalized()
	{
		return true;
	}
	
	public float[] computeWeights(float center,float[] destination)
	{
		return null;
	}
	
	public double[] computeWeights(double center,double[] destination)
	{
		return null;
	}
	
	public double[][] computeWeights(double cx,double cy,double[][] weights)
	{
		return null;
	}

	public float[][] computeWeights(float cx,float cy,float[][] weights)
	{
		return null;
	}

	// Subclasses give the kernel size.
	public abstract int size();

}
