/*
 * Runs one Uncmin_f77 minimization on an n-variable problem. dfault_f77 first fills the cells with
 * defaults. The code then overrides the iteration limit, the mode and two tolerances. Last,
 * optdrv_f77 receives those cells together with the caller's arrays docd, docm, docn, dscl, idwte,
 * doA and doel and the seven scratch vectors. The overrides must come after dfault_f77, because
 * that call writes every cell that is overridden here.
 */
package com.quarebex.util;

import optimization.Uncmin_f77;
import optimization.Uncmin_methods;

public class Solver {

	public static void solve(
			int n,
			double docd[],
			Uncmin_methods solverSettings, // solver settings
			double docm[],
			double docn[],
			double dscl[],
			int idwte[],
			double doA[][],
			double doel[],
			int iter) {
		// Scalar arguments are passed by reference as two-element arrays; index 1 is used.
		int[] modeCell = new int[2];
		// Each vector has n+1 elements because the Fortran-style routines index from 1, so element
		// 0 is never used, just as with the two-element cells.
		double[] workVector = new double[n + 1];
		double[] scratch1 = new double[n + 1];
		double[] scratch2 = new double[n + 1];
		double[] scratch3 = new double[n + 1];
		double[] scratch4 = new double[n + 1];
		double[] scratch5 = new double[n + 1];
		double[] scratch6 = new double[n + 1];
		double[] scratch7 = new double[n + 1];
		double[] realCell1 = new double[2];
		double[] realCell2 = new double[2];
		double[] realCell3 = new double[2];
		int[] intCell1 = new int[2];
		int[] intCell2 = new int[2];
		int[] intCell3 = new int[2];
		int[] iterationCell = new int[2];
		int[] intCell4 = new int[2];
		int[] intCell5 = new int[2];
		double[] toleranceCell = new double[2];
		double[] sqrtToleranceCell = new double[2];

		Uncmin_f77.dfault_f77(n, docd, workVector, realCell2, intCell2, intCell3, modeCell, intCell1,
				iterationCell, intCell4, intCell5, realCell1, toleranceCell, realCell3, sqrtToleranceCell);

		// Override the defaults.
		iterationCell[1] = iter;
		modeCell[1] = 9;
		double DOdo = 1.0e-12;
		// The second tolerance is the square root of the first, so 1e-12 gives 1e-6.
		toleranceCell[1] = DOdo;
		sqrtToleranceCell[1] = Math.sqrt(DOdo);

		Uncmin_f77.optdrv_f77(n, docd, solverSettings,
			workVector, realCell2, intCell2, intCell3, modeCell, intCell1,
			iterationCell, intCell4, intCell5, realCell1, toleranceCell, realCell3, sqrtToleranceCell,
			docm, docn, dscl, idwte, doA, doel,
			scratch1, scratch2, scratch3, scratch4, scratch5, scratch6, scratch7);
	}
}
