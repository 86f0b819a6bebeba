/*
 * Blocks the calling thread until the given number of milliseconds has passed on the wall clock,
 * and goes back to sleep after any interrupt.
 */
package com.quarebex.util;

public class Delay {
	public static void sleepFor(long millis) {
		long t = System.currentTimeMillis() + millis;

		while (true) {
			long now = System.currentTimeMillis();
			if (now >= t)
				break;

			try {
				Thread.sleep(t - now);
			} catch (InterruptedException ex) {
				// Ignore.
			}
		}
	}
}
