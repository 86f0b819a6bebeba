/*
 * Finds the transform that best maps a moving image onto a fixed one by minimizing a score. align
 * converts the initial transform into a parameter vector through the LogitParameterMapper and hands
 * it to Solver. The solver calls back f_to_minimize, which turns each vector into
 * currentTransform, resamples the moving image into warped and returns its RMS difference from the
 * fixed image. The solver's result is converted into resultTransform, which getResult reads after
 * align. Parameter vectors are 1-based, and index 0 is never read.
 */
package com.quarebex.stacker.engine.imageops;

import com.quarebex.stacker.engine.RegistrationParameters;
import com.quarebex.stacker.engine.DoubleImage;
import com.quarebex.stacker.engine.FloatImage;
import com.quarebex.stacker.engine.ValidRegionDescriptor;
import com.quarebex.stacker.gui.PreferenceDefaults;
import com.quarebex.util.Solver;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;

import optimization.DoubleFmin;
import optimization.DoubleFmin_methods;
import optimization.Uncmin_methods;

public class AlignmentResult implements Uncmin_methods, DoubleFmin_methods
{
	//
	// The fixed image

	DoubleImage fixedImage;

	//
	// The image to be registered

	DoubleImage movingImage;

	//
	// Mask for the fixed image

	ValidRegionDescriptor fixedBuffer;

	//
	// Mask for the image to be registered

	ValidRegionDescriptor movingBuffer;

	//
	// The width of the images

	int width;

	//
	// The height of the images

	int height;

	//
	// The warped image, must be preallocated

	DoubleImage warped;

	RegistrationParameters initialTransform;

	//
	// The last transformation inspected

	RegistrationParameters currentTransform;

	/**
	 * This stays null until align runs, so getResult returns null before then.
	 */
	RegistrationParameters resultTransform;

	AffineTransform affine = new AffineTransform();

	ImageRmsDifference comparator = new ImageRmsDifference();

	int maxIterations;

	LogitParameterMapper parameterModel;

	/**
	 * Holds the score of the most recent evaluation, which is not necessarily the score of the
	 * returned parameters.
	 */
	double lastScore;

	double[] paramVector;

	boolean failed;

	public AlignmentResult(LogitParameterMapper model, FloatImage fixedImage, FloatImage movingImage, RegistrationParameters initial, int maxIterations)
	{
		this.parameterModel = model;

		// Work on double precision copies of both images.

		this.fixedImage = new DoubleImage(fixedImage);
		this.movingImage = new DoubleImage(movingImage);

		this.width = this.fixedImage.getWidth();
		this.height = this.fixedImage.getHeight();

		this.fixedBuffer = new ValidRegionDescriptor(this.width, this.height);
		this.fixedBuffer.reset();

		this.movingBuffer = new ValidRegionDescriptor(this.width, this.height);

		this.initialTransform = initial.copy();
		// warped is sized from the fixed image, so rmsDifference always compares images of equal
		// size.
		this.warped = new DoubleImage(new double[this.width * this.height], this.width, this.height);
		this.currentTransform = new RegistrationParameters();

		this.maxIterations = maxIterations;
	}

	public void align()
	{
		// The number of working parameters

		int numparams = parameterModel.getActiveCount();

		// If no working parameters, just keep the initial transform

		if (numparams == 0)
		{
			// With no free parameters the solver is skipped and failed stays false.
			resultTransform = initialTransform.copy();
			return;
		}

		// The remaining numparams elements of y hold the solver's result.

		double[] y = new double[numparams + 1];

		if (numparams > 0)
		{
			// The starting point of the optimization

			double[] x = new double[numparams + 1];

			//-----------------------------------------------------------------
			// Work arrays for the solver.

			double[] trial_y = new double[2];          double[] case1 = new double[numparams + 1];           int trial_params[] = new int[2]; double dy[][] = new double[numparams + 1][numparams + 1]; double dpy[] = new double[numparams + 1];

			//-----------------------------------------------------------------
			// Starting point

			parameterModel.toLogitSpace(initialTransform, x);

			// Setting currentTransform before solving gives a failure on the very first evaluation
			// a transform to fall back on.
			parameterModel.fromLogitSpace(x, currentTransform);

			failed = false;
			try
			{
				// Let's go for the minimization.

				Solver.solve(numparams, x, this, y, trial_y, case1, trial_params, dy, dpy, maxIterations);
			}
			catch (AlignmentException exception)
			{
				// Fall back to the last transform that was evaluated.

				parameterModel.toLogitSpace(currentTransform, y);

				// The solver's partial y is replaced with currentTransform, the last point that
				// passed the finite check, so getResult still yields a usable transform.
				System.err.println("Alignment failed due to NaNEncountered");

				failed = true;
			}
		}
		else if (numparams == 1)
		{
			System.out.println(" using fmin");
			paramVector = new double[2];
			y[1] = DoubleFmin.fmin(-100, 100, this, 1e-6);
		}

		// The outcome of this minimization - used by getResult()

		resultTransform = new RegistrationParameters();
		// Runs after both a normal and a failed search.
		parameterModel.fromLogitSpace(y,resultTransform);
	}

	/**
	 * Retrieves the output of the minimization
	 *
	 * @return the final transformation
	 */
	public RegistrationParameters getResult()
	{
		return resultTransform;
	}

	public boolean hasFailed()
	{
		return failed;
	}

	@Override
	public double f_to_minimize(double x)
	{
		// paramVector must already be a length-2 array, and only slot 1 is used, following the
		// 1-based convention.
		paramVector[1] = x;
		return f_to_minimize(paramVector);
	}

	@Override
	public double f_to_minimize(double[] params)
	{
		final boolean debug = false;
		if( debug )
		{
			System.out.print( "f_to_minimize: x = " );
			for( int k=1 ; k<params.length ; k++ )
			{
				System.out.print( params[k] );
				if( k==params.length-1 )
					System.out.println();
				else
					System.out.print( ", " );
			}
		}

		// Rejects NaN or infinite values before they reach the transform. The exception unwinds
		// through the solver back to the catch in align.
		for (int k = 1;k < params.length;k++)
		{
			if (Double.isNaN(params[k]) || Double.isInfinite(params[k]))
				throw new AlignmentException("Internal programming error: please report to support@vendor.example.  NaN encountered during optimization!");
		}

		parameterModel.fromLogitSpace(params,currentTransform);

		if( debug )
			System.out.println("registration parameters = " + currentTransform);

		ImageResampler resampler = new ImageResampler();
		// Every evaluation builds a new resampler with the spline 4x4 interpolator.
		resampler.setKernelName( PreferenceDefaults.spline4x4Value );
		try
		{
			resampler.resampleDouble( movingImage, fixedBuffer, warped, movingBuffer, currentTransform.toAffineTransform( width, height, affine ) );
		}
		catch (NoninvertibleTransformException exception)
		{
			// A non-invertible transform is only printed, and scoring continues with whatever
			// warped then holds.
			exception.printStackTrace();
		}

		double result = comparator.rmsDifference(fixedImage, warped);

		if( debug )
			System.out.println( "f_to_minimize: result = " + result );

		lastScore = result;

		return result;
	}

	public double getLastScore()
	{
		return lastScore;
	}

	/**
	 * Gradient and Hessian notifications are ignored, so only function values feed the search.
	 */
	@Override
	public void hessian(double[] p,double[][] h)
	{
	}

	@Override
	public void gradient(double[] p,double[] gradient)
	{
	}

	/**
	 * Being unchecked, it can pass from f_to_minimize through the solver without declarations.
	 */
	class AlignmentException extends RuntimeException
	{
		AlignmentException(String message)
		{
			super( message );
		}
	}
}
