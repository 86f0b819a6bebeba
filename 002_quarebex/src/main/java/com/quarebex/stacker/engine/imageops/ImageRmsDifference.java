/*
 * Measures how far two equal-sized images differ after each is shifted to zero mean. rmsDifference
 * runs two parallel passes over rows. The first sums each row of both images to get their means;
 * the second sums the squared differences of the mean-centred pixels per row. Both passes write
 * into row arrays kept on the instance.
 */
package com.quarebex.stacker.engine.imageops;

import com.quarebex.stacker.engine.DoubleImage;
import com.quarebex.stacker.engine.ParallelRunner;

import java.util.concurrent.atomic.AtomicInteger;

/** Computes RMS difference between a pair of DoubleImage objects.
 *   Reuses its row buffers between calls and processes rows in parallel.
 */
public class ImageRmsDifference {

	/**
	 * Per-row results, reused across calls and reallocated only when the height changes, so one
	 * instance should not serve two calls at once.
	 */
	double rowSums1[] = null;
	double rowSums2[] = null;
	double rowSquaredDiffs[] = null;
	static int borderWidth = 0;

	/** Computes RMS difference between two DoubleImage objects.
	 */
	public double rmsDifference(DoubleImage buf1, DoubleImage buf2) {
		final int width = buf1.getWidth();
		final int height = buf1.getHeight();
		if ((width!=buf2.getWidth())||(height!=buf2.getHeight())) throw new IllegalArgumentException("Mismatching image sizes");
		final double[] pix1 = buf1.getData();
		final double[] pix2 = buf2.getData();
		if ((rowSums1==null)||(rowSums1.length!=height)) {
			rowSums1 = new double[height];
			rowSums2 = new double[height];
			rowSquaredDiffs = new double[height];
		}
		// Each worker claims a block of chunk rows with getAndAdd, so rows are split without locks
		// and each row slot is written by one thread.
		AtomicInteger ai = new AtomicInteger();
		final int chunk = ParallelRunner.defaultThreads;
		ai.set(borderWidth);
		ParallelRunner.runParallel(new Runnable () {
			public void run() {
				int row;
				while ((row = ai.getAndAdd(chunk)) < height-borderWidth) {
					for (int r = row; (r < height) && (r < row+chunk); r++) {
						int k = r*width;
						double s1 = 0;
						double s2 = 0;
						for (int pixel = k+borderWidth; pixel < k+width-borderWidth; pixel++) {
							s1 += pix1[pixel];
							s2 += pix2[pixel];
						}
						rowSums1[r] = s1;
						rowSums2[r] = s2;
					}
				}
			}});
		double sumSums1 = 0;
		double sumSums2 = 0;
		for (int i = 0; i < height; i++) {
			sumSums1 += rowSums1[i];
			sumSums2 += rowSums2[i];
		}
		// With borderWidth at 0 the first pass covers every pixel, matching the width*height
		// divisor.
		final double mean1 = sumSums1/(width*height);
		final double mean2 = sumSums2/(width*height);
		ai.set(0);
		ParallelRunner.runParallel(new Runnable () {
			public void run() {
				int row;
				while ((row = ai.getAndAdd(chunk)) < height) {
					for (int r = row; (r < height) && (r < row+chunk); r++) {
						double sumOfSquares = 0;
						int k = r*width;
						for (int pixel = k; pixel < k+width; pixel++) {
							double p1diff = pix1[pixel] - mean1;
							double p2diff = pix2[pixel] - mean2;
							sumOfSquares += ((p1diff - p2diff) * (p1diff - p2diff));
						}
						rowSquaredDiffs[r] = sumOfSquares;
					}
				}
			}
		});
		double ss = 0;
		for (int i = 0; i < height; i++) ss+=rowSquaredDiffs[i];
		// Divides by the pixel count minus one. Example: a 2x1 pair with values 1,3 and 2,2 has
		// means 2 and 2 and squared differences 1 and 1, giving sqrt(2/1), about 1.414; images
		// that differ only by a constant offset give 0.
		return Math.sqrt(ss/((width*height) - 1));
	}

}
