package com.quarebex.debug;

/** Miscellaneous math functions. */
public class MathUtil {
	
	/** Normalized form of sinc function, for convenience.
	 * @param x Variable.
	 * @return <code>sinc(pi * x)</code>
	 */
	public static double normalizedSinc (double x) {
		return sinc(Math.PI * x);
	}
	
	/** The sinc function; a series expansion is used near zero.
	 */
	public static double sinc (double x) {
		double result;
		// The series avoids 0/0 at x = 0, where it returns exactly 1.
		if (Math.abs(x) < 0.0001) {
			double x2 = x * x;
			result = 1 - x2 * (
				  (1.0/6)  // x^^2/3!
				+ x2 * ((1.0/120)  // x^^4/5!
				- x2 / 5040  // x^^6/7!
			));
		}else {
			result = Math.sin(x) / x;
		}
		return result;
	}
	
	/** Modulo-style remainder. */
	public static double remainderTruncated (double x, double y) {
		// The quotient is truncated toward zero, so the result takes the sign of x: (-7, 3) gives
		// -2.33, which becomes -2, so the result is -1.
		int quotient = (int) (x / y);
		return x - y * quotient;
	}

}
