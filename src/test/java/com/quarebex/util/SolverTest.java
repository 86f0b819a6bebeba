/*
 * Minimizes Rosenbrock's function with Solver.solve from the start point (-1.2, 1). All arrays are
 * sized for 1-based indexing, with index 0 unused. The result must lie within 1e-4 of (1, 1) with
 * a value near 0.
 */
package com.quarebex.util;

import static org.junit.jupiter.api.Assertions.*;

import optimization.Uncmin_methods;
import org.junit.jupiter.api.Test;

class SolverTest {

	/** Rosenbrock's valley, minimum 0 at (1, 1); arrays are 1-based. */
	static class Rosenbrock implements Uncmin_methods {
		public double f_to_minimize(double[] x) {
			double a = x[2] - x[1] * x[1];
			double b = 1 - x[1];
			return 100 * a * a + b * b;
		}
		/**
		 * Left empty, so the solver is given no analytic gradient or Hessian.
		 */
		public void gradient(double[] x, double[] g) {
		}
		public void hessian(double[] x, double[][] h) {
		}
	}

	@Test
	void findsTheMinimumOfRosenbrocksFunction() {
		int n = 2;
		// start[0] is padding; the point is x1 = -1.2, x2 = 1.0.
		double[] start = { 0, -1.2, 1.0 };
		double[] x = new double[n + 1];
		// f and code have length 2 because only index 1 is used; f[1] holds the value at the
		// minimum.
		double[] f = new double[2];
		double[] g = new double[n + 1];
		int[] code = new int[2];
		double[][] a = new double[n + 1][n + 1];
		double[] udiag = new double[n + 1];

		Solver.solve(n, start, new Rosenbrock(), x, f, g, code, a, udiag, 500);

		assertEquals(1.0, x[1], 1e-4);
		assertEquals(1.0, x[2], 1e-4);
		assertEquals(0.0, f[1], 1e-8);
	}
}
