/*
 * Maps the active alignment parameters between an AlignmentTransform and an unbounded logit space,
 * so a search can move freely while every decoded value stays inside a window around a reference
 * transform. Preferences decide which of rotation, scale, x offset and y offset are active and how
 * wide each window is. updateBounds centers the windows, toLogit packs active values into
 * lParams[1..], fromLogit maps them back and sets limit flags, and perturb jitters a transform in
 * logit space. The bound arrays stay zero until updateBounds runs, so it must come first.
 */
package com.quarebex.stacker.engine.imageops;

import com.quarebex.util.GuiProperties;
import com.quarebex.stacker.engine.AlignmentTransform;
import com.quarebex.stacker.engine.StackProject;
import com.quarebex.stacker.gui.PreferenceKeys;

import java.util.Arrays;
import java.util.Random;

public class AlignmentOptimizer
	{
	//-------------------------------
	// MEMBERS
	//-------------------------------
	// General
	int paramCount;
	// Flags for the optimized parameters, in order: rotation, scale, x shift, y shift
	boolean useRotation;
	boolean useShiftX;
	boolean useShiftY;
	boolean useScale;

	// Upper and lower bounds
	double[] lowerBounds;
	double[] upperBounds;

	// Search ranges, in order: relative rotation (degrees), relative scale (%), relative shift x (%), relative shift y (%)
	double rotationRange;
	double shiftXRange;
	double shiftYRange;
	double scaleRange;

	//-------------------------------
	// METHODS
	//-------------------------------

	public AlignmentOptimizer()
		{
		GuiProperties pp = StackProject.getPreferences();
		useRotation = pp.getBoolean(PreferenceKeys.allowRotation);
		// The flags are read from the keys in this order: the flag named useShiftX gates the slot
		// that holds scale, useShiftY gates the x offset and useScale gates the y offset.
		useShiftX = pp.getBoolean(PreferenceKeys.allowScale);
		useShiftY = pp.getBoolean(PreferenceKeys.allowShiftX);
		useScale = pp.getBoolean(PreferenceKeys.allowShiftY);
		paramCount = 0;
		if (useRotation)
			{
			rotationRange = pp.getDouble(PreferenceKeys.maxRelDegRotation);
			paramCount++;
			}
		if (useShiftX)
			{
			shiftXRange = pp.getDouble(PreferenceKeys.maxRelPctScale);
			paramCount++;
			}
		if (useShiftY)
			{
			shiftYRange = pp.getDouble(PreferenceKeys.maxRelPctShiftX);
			paramCount++;
			}
		if (useScale)
			{
			scaleRange = pp.getDouble(PreferenceKeys.maxRelPctShiftY);
			paramCount++;
			}
		lowerBounds = new double[paramCount];
		upperBounds = new double[paramCount];
		}

	//-------------------------------
	public boolean isEmpty()
		{
		return (!useRotation && !useShiftX && !useShiftY && !useScale);
		}

	//-------------------------------
	Random random = new Random(1234567890123L);

	/**
	 * Each active logit moves by a uniform amount in [-perturbation/2, perturbation/2), and
	 * fromLogit maps the result back, so it stays within the bounds however large the step. The
	 * fixed-seed random makes the sequence repeatable for every instance. Example: +1 logit from
	 * the window midpoint moves it to ≈73% of the window.
	 */
	public AlignmentTransform perturb(AlignmentTransform iKernel, double perturbation)
		{
		AlignmentTransform newKernel = iKernel.copy();
		double[] lParams = new double[paramCount+1];
		toLogit(iKernel, lParams);
		for (int i=1; i < paramCount+1; i++)
			{
			lParams[i] += (random.nextDouble()-0.5)*perturbation;
			}
		fromLogit(lParams, newKernel);
		return newKernel;
		}

	//-------------------------------
	public void updateBounds(AlignmentTransform kernel)
		{
		// Calculate base on current values, then min and max variants depending on range settings
		int i=0;
		// The rotation range is in degrees and is converted to radians (2° gives ±0.0349). The
		// percent ranges become absolute amounts around the current value (5 gives ±0.05), not
		// amounts scaled by that value.
		if (useRotation)
			{
			lowerBounds[i] = kernel.getRotate() - rotationRange * (Math.PI/180.0);
			upperBounds[i] = kernel.getRotate() + rotationRange * (Math.PI/180.0);
			i++;
			}
		if (useShiftX)
			{
			lowerBounds[i] = kernel.getScale() - shiftXRange/100.0;
			upperBounds[i] = kernel.getScale() + shiftXRange/100.0;
			i++;
			}
		if (useShiftY)
			{
			lowerBounds[i] = kernel.getXOffset() - shiftYRange/100.0;
			upperBounds[i] = kernel.getXOffset() + shiftYRange/100.0;
			i++;
			}
		if (useScale)
			{
			lowerBounds[i] = kernel.getYOffset() - scaleRange/100.0;
			upperBounds[i] = kernel.getYOffset() + scaleRange/100.0;
			i++;
			}
		}

	//-------------------------------
	public int getParamCount()
		{
		return paramCount;
		}

	/**
	 * |logit| > 10 means the value lies beyond 1/(1+e^-10) ≈ 0.99995 of its window toward a bound,
	 * which fromLogit reports through the limit flags.
	 */
	static double LOGIT_LIMIT = 10.;
	//--------------------------------------------------------------------------
	// Active parameters are packed in the order rotation, scale, x shift, y shift,
	// starting at lParams[1].

	public void toLogit(AlignmentTransform kernel, double[] lParams)
		{
		// lParams must hold paramCount+1 entries, since params and the bound arrays are indexed
		// together.
		double[] params = new double[lParams.length-1];
		int i=0;
		if (useRotation)
			{
			params[i++] = kernel.getRotate();
			}
		if (useShiftX)
			{
			params[i++] = kernel.getScale();
			}
		if (useShiftY)
			{
			params[i++] = kernel.getXOffset();
			}
		if (useScale)
			{
			params[i++] = kernel.getYOffset();
			}
		// Now params[] is correctly packed with the actual active parameters
		for (i = 0; i < params.length; i++)
			{
    		// Values at or beyond a bound are pinned to ±100 rather than infinity, matching the
    		// clamp in fromLogit.
    		if (params[i] <= lowerBounds[i])
    			{
    			lParams[i+1] = -100.;
    			}
    		else if (params[i] >= upperBounds[i])
    			{
    			lParams[i+1] = 100.;
    			}
    		else
				{
				// Example: bounds 0.9 to 1.1 and value 1.05 give frac 0.75 and logit ln 3 ≈ 1.099;
				// the midpoint gives 0.
				double frac = (params[i]-lowerBounds[i]) / (upperBounds[i] - lowerBounds[i]);
				lParams[i+1] = Math.log(frac/(1-frac));
				}
			}
		}

	//--------------------------------------------------------------------------
	// Inputs to, used from toLogit: lowerBounds, upperBounds.
	// The resulting parameters are stored into the given kernel.

	public void fromLogit(double[] lParams, AlignmentTransform kernel)
		{
		// Do limit check on all parameters
		int limitFlag = 0;

		double[] params = new double[lParams.length-1];
		for (int i=0; i < params.length; i++)
			{
			double lp = lParams[1+i];
			if (lp < -100.)
				{
				lp = -100.;
				}
			if (lp > 100.)
				{
				lp = 100.;
				}
			// The logistic function inverts toLogit: lp 0 decodes to the midpoint, and ±100
			// decodes to the bound itself.
			params[i] = lowerBounds[i] + (upperBounds[i] - lowerBounds[i]) * (1./(1. + Math.exp(-lp)));
			}

		// Now params[] is correctly packed with the actual active parameters
		double rotation = 0., xOffset = 0., yOffset = 0., scale = 1.;
		int i=0;
		if (useRotation)
			{
			rotation = params[i++];
			// After i++, i points one past the value in params, which is exactly its slot in
			// lParams; the check uses the logit before clamping.
			if (Math.abs(lParams[i]) > LOGIT_LIMIT)
				{
				limitFlag += AlignmentTransform.LIMIT_FLAG_4;
				}
			}
		if (useShiftX)
			{
			scale = params[i++];
			if (Math.abs(lParams[i]) > LOGIT_LIMIT)
				{
				limitFlag += AlignmentTransform.LIMIT_FLAG_8;
				}
			}
		if (useShiftY)
			{
			xOffset = params[i++];
			if (Math.abs(lParams[i]) > LOGIT_LIMIT)
				{
				limitFlag += AlignmentTransform.LIMIT_FLAG_1;
				}
			}
		if (useScale)
			{
			yOffset = params[i++];
			if (Math.abs(lParams[i]) > LOGIT_LIMIT)
				{
				limitFlag += AlignmentTransform.LIMIT_FLAG_2;
				}
			}
		// setParameters takes the offsets first, then scale, rotation and the flag sum.
		kernel.setParameters(xOffset, yOffset, scale, rotation, limitFlag);
		}

	//-------------------------------
	public double getLowerBound(int i)
		{
		return lowerBounds[i];
		}

	//-------------------------------
	public double getUpperBound(int i)
		{
		return upperBounds[i];
		}

	//-------------------------------
	public static void main(String[] args)
		{
		// Round-trip check under default preferences: it converts one transform to logits, then
		// converts a nearby one and decodes that into a fresh transform. lParams[0] is never
		// written, so it prints as -999.
		PreferenceKeys.applyDefaults();
		StackProject.setPreferences(new GuiProperties(PreferenceKeys.getDefaults()));
		AlignmentOptimizer ao = new AlignmentOptimizer();
		AlignmentTransform kernel = new AlignmentTransform(1.0, 2.0, 3.0, 4.0);
		ao.updateBounds(kernel);
		double[] lParams = new double[5];
		Arrays.fill(lParams, -999.);
		ao.toLogit(kernel, lParams);
		AlignmentOptimizer.printArray(lParams);
		ao.toLogit(new AlignmentTransform(0.99, 2.01, 3.01, 3.99), lParams);
		AlignmentOptimizer.printArray(lParams);
		kernel = new AlignmentTransform();
		ao.fromLogit(lParams, kernel);
		System.out.println(kernel);
		}

	//-------------------------------
	static void printArray(double[] d)
		{
		for (int i=0; i < d.length; i++)
			{
			if (i > 0)
				{
				System.out.print(", ");
				}
			System.out.print(d[i]);
			}
		System.out.println();
		}
	}
