/*
 * Builds every option array and work vector that ArraySolver.Engine needs, lets setDefaults fill
 * them, overrides a few settings, then hands everything to run. Each option array has length 2 and
 * holds its value at index 1. Each vector has length c + 1, so indices 1..c carry entries and
 * index 0 is unused.
 */
package com.quarebex.debug;

public class ArraySolverDriver {

	/** Runs the solver starting from its default settings, with the given
	 * mode value and tightened tolerances.  Arrays are 1-based.
	 */
	public static void solve (int c, double[] a, ArraySolver.Function function, double[] b, double[] f, double[] v, int[] k, double[][] l, double[] m, int superMode) {
		int[] messageOption = new int[2];
		// Length c + 1 gives 1-based slots 1..c, which match the arrays passed in by the caller.
		double[] scaleVector = new double[c + 1];
		double[] workVector1 = new double[c + 1];
		double[] workVector2 = new double[c + 1];
		double[] workVector3 = new double[c + 1];
		double[] workVector4 = new double[c + 1];
		double[] workVector5 = new double[c + 1];
		double[] workVector6 = new double[c + 1];
		double[] workVector7 = new double[c + 1];
		double[] radius = new double[2];
		double[] scaleFactor = new double[2];
		double[] maxStep = new double[2];
		int[] digitsOption = new int[2];
		int[] methodOption = new int[2];
		int[] costOption = new int[2];
		int[] modeOption = new int[2];
		int[] gradientOption = new int[2];
		int[] hessianOption = new int[2];
		double[] tolerance = new double[2];
		double[] stepTolerance = new double[2];
		// This must come before the overrides below, or the defaults would overwrite them.
		ArraySolver.Engine.setDefaults(c, a, scaleVector, scaleFactor, methodOption, costOption, messageOption, digitsOption,
				modeOption, gradientOption, hessianOption, radius, tolerance, maxStep, stepTolerance);
		// Override selected defaults before running
		modeOption[1] = superMode;
		messageOption[1] = 9;
		double tol = 1e-12;
		tolerance[1] = tol;
		// The step tolerance is the square root of the tolerance: with tol = 1e-12 it becomes
		// 1e-6.
		stepTolerance[1] = Math.sqrt(tol);
		// The seven work vectors are passed as scratch space that this method never reads
		// afterward.
		ArraySolver.Engine.run(c, a, function, scaleVector, scaleFactor, methodOption, costOption, messageOption, digitsOption,
				modeOption, gradientOption, hessianOption, radius, tolerance, maxStep, stepTolerance, b, f, v, k, l,
				m, workVector1, workVector2, workVector3, workVector4, workVector5, workVector6, workVector7);
	}

}
