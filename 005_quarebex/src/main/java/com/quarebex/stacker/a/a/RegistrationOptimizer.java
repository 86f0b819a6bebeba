/*
 * Searches for registration parameters that make a warped target image match a fixed reference
 * image as closely as possible. The constructor wraps both images, sizes the warp buffers from the
 * reference and copies the starting parameters. a() turns those parameters into a 1-based vector
 * through the parameter mapper and passes this object to an external minimizer as the function to
 * minimize. Each call of a(double[]) maps a trial vector into currentParams, warps the target and
 * returns its RMS difference from the reference. After a(), b() gives the result and c() tells
 * whether a non-finite value ended the search.
 */
package com.quarebex.stacker.a.a;

import com.quarebex.stacker.a.aa;
import com.quarebex.stacker.a.l;
import com.quarebex.stacker.a.z;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;

/***************************************************************************
*
* Find a registration that minimizes the difference between a
* fixed reference image and a transform of a target image.
*
****************************************************************************/

public class RegistrationOptimizer implements a.b, a.d
	{
	aa referenceImage;
	aa targetImage;
	z warpBuffer;
	z warpScratch;
	int width;
	int height;
	aa warped;
	com.quarebex.stacker.a.g initialParams;
	com.quarebex.stacker.a.g currentParams;
	com.quarebex.stacker.a.g result;
	AffineTransform transform = new AffineTransform();
	RmsDifference metric = new RmsDifference();
	int iterations;
	c parameterMapper;
	double lastValue;

	public RegistrationOptimizer(
		 c parameterMapper, 
		 l reference,
		 l target,
		 com.quarebex.stacker.a.g initialParams,
		 int iterations
		 )
		{
		this.parameterMapper = parameterMapper;
		this.referenceImage = new aa(reference);
		this.targetImage = new aa(target);
		// Width and height come from the reference only, and the target is warped into buffers of
		// that size, so the compared images have matching dimensions.
		this.width = referenceImage.b();
		this.height = referenceImage.c();
		warpBuffer = new z(width, height);
		warpBuffer.a();
		warpScratch = new z(width, height);
		this.initialParams = initialParams.a();
		warped = new aa(new double[width * height], width, height);
		currentParams = new com.quarebex.stacker.a.g();
		this.iterations = iterations;
		}

	double[] lineParams;

	public void a()
		{
		// n is the number of free parameters; with none there is nothing to search, so the result
		// is a copy of the initial parameters.
		int n = parameterMapper.a();

		if (n == 0)
			{
			result = initialParams.a();
			return;
			}
		// Vectors have n + 1 entries because index 0 is unused: the objective reads entries 1 to
		// n.
		double []p = new double[n + 1];
		if (n > 0)
			{
			// Get initial parameters and call the minimizer.

			double[] params = new double[n + 1];
			double[] deflection = new double[2];
			double[] search = new double[n + 1];
			int[] status = new int[2];
			double[][] sd = new double[n + 1][n + 1];
			double[] tempdir = new double[n + 1];

			parameterMapper.a(initialParams, params);
			parameterMapper.a(params, currentParams);
			failed = false;
			try
				{
				com.quarebex.a.a_2.a(n, params, this, p, deflection, 
					 search, status, sd, tempdir, iterations);
				}
			catch (NaNException e)
				{
				// The objective throws before touching currentParams, so currentParams still holds
				// the last finite trial; it is copied into p so that the result reports that
				// point.
				parameterMapper.a(currentParams, p);
				System.err.println("Alignment failed due to NaNEncountered");
				failed = true;
				}
			}
		else
			{
			if (n == 1)			
				{
				System.out.println(" using fmin");
				lineParams = new double[2];
				p[1] = a.c.a(-100.0, 100.0, this, 1e-6);
				}
			}
		// result is built fresh from p, separate from currentParams, which later evaluations
		// overwrite.
		result = new com.quarebex.stacker.a.g();
		parameterMapper.a(p, result);
		}

	class NaNException extends RuntimeException
		{
		NaNException(String message)
			{
			super(message);
			}
		}

	/**
	 * Set by a() when n > 0: false after a normal search, true if a NaNException ended it.
	 */
	boolean failed;

	public com.quarebex.stacker.a.g b()
		{
		return result;
		}

	public boolean c()
		{
		return failed;
		}

	public double a(double x)
		{
		lineParams[1] = x;
		return a(lineParams);
		}

	public double a(double[] p)
		{
		int choose = 0;

		if (choose != 0)
			{
			System.out.print("f_to_minimize: x = ");
			for (int j = 1; j < p.length; j++)
				{
				System.out.print(p[j]);
				if (j == p.length - 1)
					{
					System.out.println();
					}
				else
					{
					System.out.print(", ");
					}
				}
			}

		// A NaN or infinite entry is rejected before any warping; the exception unwinds through
		// the minimizer to a().
		for (int j = 1; j < p.length; j++)
			{
			if (Double.isNaN(p[j]) || Double.isInfinite(p[j]))
				{
				throw new NaNException("Internal programming error: please report to support@vendor.example.  NaN encountered during optimization!");
				}
			}

		parameterMapper.a(p, currentParams);

		if (choose != 0)
			{
			System.out.println("registration parameters = " 
					 + currentParams);
			}

		a_2 w = new a_2();
		try
			{
			// The transform comes from currentParams and the image size; a non-invertible one is
			// printed and the metric is still computed.
			w.a(targetImage, warpBuffer, warped, warpScratch,
					 currentParams.a(width, height, transform));
			}
		catch (NoninvertibleTransformException condition)
			{
			condition.printStackTrace();
			}

		double result = metric.compare(referenceImage, warped);

		if (choose != 0)
			{
			System.out.println("f_to_minimize: result = "
					 + result);
			}

		lastValue = result;
		return result;
		}

	public void a(double[] p, double[][] gradient)
		{
		}

	public void a(double[] x, double[] gradient)
		{
		}
	}
