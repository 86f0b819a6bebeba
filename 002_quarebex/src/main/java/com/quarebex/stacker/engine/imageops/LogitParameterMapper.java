/*
 * Maps the enabled registration parameters to and from an unbounded logit space, so a search can
 * move freely while results stay inside bounds around a reference. useHue, useSaturation,
 * useLightness and useChroma come from the rotation, scale, X-shift and Y-shift preferences. They
 * select rotate, scale, X offset and Y offset in that fixed order, which every method uses to
 * index the bound arrays. computeBounds fills the bounds and so must run first; perturb then
 * converts to logit space, adds random noise, converts back and flags values pushed near a bound.
 */
package com.quarebex.stacker.engine.imageops;

import com.quarebex.util.GuiProperties;
import com.quarebex.stacker.engine.Project;
import com.quarebex.stacker.engine.RegistrationParameters;
import com.quarebex.stacker.gui.PreferenceDefaults;

import java.util.Arrays;
import java.util.Random;

public class LogitParameterMapper {
	
	int			activeCount;
	boolean		useHue;
	boolean		useSaturation;
	boolean		useLightness;
	boolean		useChroma;
	
	double[]	lowerBounds;
	double[]	upperBounds;
	
	double		hueRange;
	double		saturationRange;
	double		lightnessRange;
	double		chromaRange;

	/**
	 * activeCount counts the enabled parameters and sizes both bound arrays; a disabled parameter
	 * takes no slot.
	 */
	public LogitParameterMapper() {
		GuiProperties h1	= Project.getPreferences();
		useHue			= h1.getBoolean(PreferenceDefaults.allowRotationKey);
		useSaturation		= h1.getBoolean(PreferenceDefaults.allowScaleKey);
		useLightness		= h1.getBoolean(PreferenceDefaults.allowShiftXKey);
		useChroma			= h1.getBoolean(PreferenceDefaults.allowShiftYKey);
		activeCount		= 0;
		if (useHue) { hueRange = h1.getDouble(PreferenceDefaults.maxRelDegRotationKey); activeCount += 1; }
		if (useSaturation) { saturationRange = h1.getDouble(PreferenceDefaults.maxRelPctScaleKey); activeCount += 1; }
		if (useLightness) { lightnessRange = h1.getDouble(PreferenceDefaults.maxRelPctShiftXKey); activeCount += 1; }
		if (useChroma) { chromaRange = h1.getDouble(PreferenceDefaults.maxRelPctShiftYKey); activeCount += 1; }
		lowerBounds	= new double[activeCount];
		upperBounds	= new double[activeCount];
	}

	public boolean isEmpty() {
		return !useHue && !useSaturation && !useLightness && !useChroma;
	}

	/**
	 * Fixed seed, so perturbation sequences repeat from run to run.
	 */
	Random	rng	= new Random(1234567890123L);

	/**
	 * Slot 0 of the logit array is unused. Each active slot gets uniform noise in [-f/2, f/2); for
	 * example, f = 2 moves a value by up to 1 either way.
	 */
	public RegistrationParameters perturb(RegistrationParameters p, double f) {
		RegistrationParameters newP = p.copy();
		double[] logitPoint = new double[activeCount+1];
		toLogitSpace(p, logitPoint);
		for (int i = 1; i < activeCount+1; i += 1) {
			double r = rng.nextDouble()-0.5;
			logitPoint[i] += r*f; }
		fromLogitSpace(logitPoint, newP);
		return newP;
	}

	/**
	 * Each bound is the reference value plus or minus the configured range, with percentages
	 * divided by 100; a scale of 1.0 with a 10 percent range gives 0.9 to 1.1.
	 */
	public void computeBounds(RegistrationParameters p) {
		int i = 0;
		// Rotation range is in degrees, converted to radians
		if (useHue) { lowerBounds[i] = p.getRotate() - hueRange*0.017453292519943295; 
			upperBounds[i] = p.getRotate() + hueRange*0.017453292519943295; 
			i += 1;}
		if (useSaturation) { lowerBounds[i] = p.getScale() - saturationRange/100; 
			upperBounds[i] = p.getScale() + saturationRange/100; 
			i += 1;}
		if (useLightness) { lowerBounds[i] = p.getXOffset() - lightnessRange/100; 
			upperBounds[i] = p.getXOffset() + lightnessRange/100; 
			i += 1; }
		if (useChroma) { lowerBounds[i] = p.getYOffset() - chromaRange/100; 
			upperBounds[i] = p.getYOffset() + chromaRange/100; 
			i += 1; }
	}
	
	public int getActiveCount() {
		return activeCount;
	}

	public void toLogitSpace(RegistrationParameters p, double[] source) {
		double[] linear = new double[source.length-1];
		int i = 0;
		if (useHue) { linear[i] = p.getRotate(); i += 1; }
		if (useSaturation) { linear[i] = p.getScale(); i += 1; }
		if (useLightness) { linear[i] = p.getXOffset(); i += 1; }
		if (useChroma) { linear[i] = p.getYOffset(); i+= 1; }
		// Values on or beyond a bound map to -100 or 100; inside, the fraction ff across the range
		// becomes log(ff/(1-ff)). Example: scale 1.05 in 0.9 to 1.1 gives ff 0.75 and about 1.099,
		// and the midpoint gives 0.
		for (i = 0; i < linear.length; i += 1) {
			if (linear[i] <= lowerBounds[i]) {
				source[i+1] = -100;
			} else if (linear[i] >= upperBounds[i]) {
				source[i+1] = 100;
			} else {
				double ff = (linear[i]-lowerBounds[i])/(upperBounds[i]-lowerBounds[i]);
				source[i+1] = Math.log(ff/(1-ff)); } }
	}

	static double	saturationLimit	= 10;

	public void fromLogitSpace(double[] source, RegistrationParameters p) {
		double	rotate	= 0d, scale	= 1d, shiftX = 0d, shiftY = 0d;
		int		rejectReason	= 0;
		double[]	calculated	= new double[source.length-1];
		// Clamps to ±100 and applies the logistic function, the inverse of toLogitSpace, so every
		// result lands within the bounds; disabled parameters keep the defaults rotate 0, scale 1
		// and shifts 0.
		for (int i = 0; i < calculated.length; i += 1) {
			double	value	= source[i+1];
			if (value < -100) value	= -100;
			if (value > 100) value	= 100;
			calculated[i]	= 1/(1 + Math.exp(-value)) * (upperBounds[i] - lowerBounds[i]) + lowerBounds[i];
		}
		// A logit magnitude above saturationLimit (10) means the value lies within about 0.005
		// percent of the range from a bound. Each such parameter adds its limit flag to the reason
		// passed to setWithFlags.
		int	i = 0;
		if (useHue)	{ rotate = calculated[i];
		if (Math.abs(source[i+1]) > saturationLimit) rejectReason += RegistrationParameters.LIMIT_FLAG_4; i += 1; }
		if (useSaturation)	{ scale = calculated[i];
		if (Math.abs(source[i+1]) > saturationLimit) rejectReason += RegistrationParameters.LIMIT_FLAG_8; i += 1; }
		if (useLightness)	{ shiftX = calculated[i];
		if (Math.abs(source[i+1]) > saturationLimit) rejectReason += RegistrationParameters.LIMIT_FLAG_1; i += 1; }
		if (useChroma)	{ shiftY = calculated[i];
		if (Math.abs(source[i+1]) > saturationLimit) rejectReason += RegistrationParameters.LIMIT_FLAG_2; i += 1; }
		p.setWithFlags(shiftX, shiftY, scale, rotate, rejectReason);
	}

	public double getLowerBound(int index) {
		return lowerBounds[index];
	}

	public double getUpperBound(int index) {
		return upperBounds[index];
	}

	/**
	 * Sets default preferences and builds bounds around one parameter set. It then prints the
	 * logit coordinates of that set and of a nearby one, and converts the second back.
	 */
	public static void main(String[] arg) {
		PreferenceDefaults.applyDefaults();
		Project.setDefaultPreferences(new GuiProperties(PreferenceDefaults.getProperties()));
		
		LogitParameterMapper	mapper	= new LogitParameterMapper();
		RegistrationParameters	p		= new RegistrationParameters(1, 2, 3, 4);
		mapper.computeBounds(p);
		
		double[]				fites	= new double[4 + 1];
		Arrays.fill(fites, -999);
		mapper.toLogitSpace(p, fites);
		printArray(fites);
		
		p	= new RegistrationParameters(.99, 2.01, 3.01, 3.99);
		mapper.toLogitSpace(p, fites);
		printArray(fites);
		
		RegistrationParameters	np = new RegistrationParameters();
		mapper.fromLogitSpace(fites, np);
		System.out.println(np);
	}

	static void printArray(double[] array) {
		for (int i = 0; i < array.length; i += 1) {
			if (i > 0) System.out.print(", ");
			System.out.print(array[i]);
		}
		System.out.println();
	}

}
