/*
 * Measures how different two equally sized images are once each has its own mean removed. The
 * result is the square root of the summed squared difference of deviations, divided by pixel count
 * minus one. Two parallel passes share an atomic row counter and the per-row arrays held by the
 * instance. The first pass sums rows to get both means, the second sums squared deviation
 * differences, and each pass is totalled sequentially. Because the arrays belong to the instance,
 * one calculator must not serve two calls at once.
 */
package com.quarebex.stacker.engine.imageops;

import com.quarebex.stacker.engine.CoreCounter;
import com.quarebex.stacker.engine.DoubleImage;

import java.util.concurrent.atomic.AtomicInteger;

public class CorrelationCalculator
{
	/**
	 * These per-row results are reallocated only when the height changes. Each row slot is written
	 * by exactly one worker, so no locking is needed.
	 */
	double rowSumsA[] = null;
	double rowSumsB[] = null;
	double rowSqDevs[] = null;
	/**
	 * Pixels skipped at each end of a row in the mean pass; 0 includes every pixel.
	 */
	static int border = 0;

	public double rmsDifference(DoubleImage input1, DoubleImage input2)
	{
		final int width = input1.getWidth();
		final int height = input1.getHeight();
		if (width != input2.getWidth() || height != input2.getHeight())
		{
			throw new IllegalArgumentException("Mismatching image sizes");
		}

		final double[] data1 = input1.getData();
		final double[] data2 = input2.getData();

		if( rowSumsA==null || rowSumsA.length!=height )
		{
			rowSumsA = new double[height];
			rowSumsB = new double[height];
			rowSqDevs = new double[height];
		}

		// We use an atomic shared counter to divvy up the work of the image into smallish chunks
		// which get doled out to each worker processor on a first-come, first-served basis.

		final AtomicInteger counter = new AtomicInteger();
		
		// Each grab takes this many rows. With 4 workers and 10 rows the grabs are rows 0-3, 4-7,
		// then 8-9, where limit clips the last chunk.
		final int chunk = CoreCounter.workerCount;
		
		// Note how we use final on variables to make them available to the Runnable
		// closure, and chunk and counter are multi-use.

		counter.set( border );
		CoreCounter.runParallel(new Runnable()
		{
			public void run()
			{
				// The loop here is similar to the usual sequential one, but instead of dealing with
				// all rows, for 'row', we deal with a chunk of 'chunk' rows, calling the AtomicInteger
				// 'counter' to tell us what rows they actually are. We have to bracket this loop with an
				// outer loop so each processor gets another chunk if it finishes the first.
				
				for(int start=0; (start = counter.getAndAdd(chunk)) < (height-border);)
				{
					// Since 'height' might not be an integral multiple of 'chunk', we need to
					// deal with possibly just a partial chunk at the end: 'limit' gives us the end
					// of the rows we do get to process in this chunk.
					
					int limit = Math.min(height, start + chunk);
					for (int row=start;row < limit;row++)
					{
						int index = row * width;
						double sum1 = 0;
						double sum2 = 0;
						for (int col = index+border;col < index + width-border;col++)
						{
							sum1 += data1[col];
							sum2 += data2[col];
						}
						rowSumsA[row] = sum1;
						rowSumsB[row] = sum2;
					}
				}
			}
		});

		// These totals are only complete once runParallel has returned with every worker finished.
		double sum1 = 0;
		double sum2 = 0;
		for( int i=0 ; i<height ; i++ )
		{
			sum1 += rowSumsA[i];
			sum2 += rowSumsB[i];
		}
		
		final double mean1 = sum1 / (width * height);
		final double mean2 = sum2 / (width * height);

		// Resets the counter so the second pass hands out rows from zero again.
		counter.set( 0 );
		CoreCounter.runParallel(new Runnable()
		{
			public void run()
			{
				for (int start; (start = counter.getAndAdd(chunk)) < height;)
				{
					int limit = Math.min(height, start + chunk);
					for (int row = start;row < limit;row++)
					{
						double rowSqDev = 0;
						int index = row * width;
						for (int col = index;col < index + width;col++)
						{
							double deviation1 = data1[col] - mean1;
							double deviation2 = data2[col] - mean2;
							// Subtracting each mean first cancels a uniform brightness offset. For
							// a = [1,3] and b = [2,2] both means are 2, the deviation differences
							// are -1 and 1, and the result is sqrt(2/(2-1)) ≈ 1.41; b = a + 5
							// would give 0.
							rowSqDev += (deviation1-deviation2)*(deviation1-deviation2);
						}
						rowSqDevs[row] = rowSqDev;
					}
				}
			}
		});

		double sqDev = 0;
		for( int i=0 ; i<height ; i++ )
			sqDev += rowSqDevs[i];

		return Math.sqrt(sqDev / (width * height - 1));
	}
}
