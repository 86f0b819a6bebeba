/*
 * Builds one level of an image pyramid: reduce halves a float image with a weighted 5x5 kernel,
 * and expand/expandRegion enlarge an image to twice its size and set, subtract or add the result
 * into a target. Both operations load the sizes and arrays into instance fields, then pass one
 * Runnable to ParallelRunner.runParallel, and each run claims batches of rows from a shared
 * AtomicInteger. Interior pixels use unrolled loops. Border rows and columns go through
 * reducePixel or expandPixel, which drop kernel positions outside the image and renormalize. Every
 * call overwrites the fields the workers read, so calls on one instance must not overlap.
 */
package com.quarebex.stacker.engine.imageops;

import com.quarebex.util.ArrayFactory;
import com.quarebex.stacker.engine.ParallelRunner;
import com.quarebex.stacker.engine.FloatImage;

import java.awt.Rectangle;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageOps
	{
	//--------------------------------------------------------------------------
	// MEMBERS
	//--------------------------------------------------------------------------
	// General
	// reducePixel and expandPixel use a symmetric 5x5 kernel built from the products
	// of the one-dimensional weights A (center), B (next to center) and C (outer).

	float weightA = 0.33f;
	float weightB = 0.25f;
	/**
	 * C is chosen so the one-dimensional weights A + 2B + 2C sum to 1: 0.33 + 0.5 + 2×0.085 = 1.0,
	 * which makes C 0.085.
	 */
	float weightC = 0.25f - weightA/2.0f;

	/**
	 * These products are the 2D weights: AA 0.1089, AB 0.0825, AC 0.02805, BB 0.0625, BC 0.02125,
	 * CC 0.007225.
	 */
	float weightAA = weightA * weightA;
	float weightAB = weightA * weightB;
	float weightAC = weightA * weightC;
	float weightBB = weightB * weightB;
	float weightBC = weightB * weightC;
	float weightCC = weightC * weightC;

	/**
	 * Row-major, indexed kernelY*5+kernelX, with the center at index 12; because the 1D weights
	 * sum to 1, the 25 entries also sum to 1.
	 */
	float weights5x5[] =
		{
		weightCC, weightBC, weightAC, weightBC, weightCC,
		weightBC, weightBB, weightAB, weightBB, weightBC,
		weightAC, weightAB, weightAA, weightAB, weightAC,
		weightBC, weightBB, weightAB, weightBB, weightBC,
		weightCC, weightBC, weightAC, weightBC, weightCC
		};

	// Reduction
	int srcWidth;
	/**
	 * These six fields describe the current call's source and destination; reduceRows and
	 * expandRegion overwrite them on entry, and the worker threads and reducePixel/expandPixel
	 * read them from there.
	 */
	int srcHeight;
	float[] srcData;
	int dstWidth;
	int dstHeight;
	float[] dstData;

	// Expansion
	public static int MODE_SET = 0;
	/**
	 * expandRegion and expandPixel compare mode against these three values; any other value leaves
	 * the destination untouched.
	 */
	public static int MODE_SUBTRACT = 1;
	public static int MODE_ADD = 2;
	int mode;

	// Other
	volatile boolean cancelRequested;

	//--------------------------------------------------------------------------
	// METHODS
	//--------------------------------------------------------------------------
	// Allocates a new array to store the results.

	public FloatImage reduce(final FloatImage src)
		{
		// Get image parameters
		srcWidth = src.getWidth();
		srcHeight = src.getHeight();
		// Rounding up keeps a destination pixel for the last row or column of an odd-sized source:
		// width 7 gives 4, and width 8 also gives 4.
		dstWidth = (srcWidth+1)/2;
		dstHeight = (srcHeight+1)/2;

		// The new array is kept in dstData as well as wrapped in the returned FloatImage.
		dstData = ArrayFactory.newFloatArray(dstWidth*dstHeight);
		return this.reduceInto(src, new FloatImage(dstData,dstWidth,dstHeight));
		}

	//--------------------------------------------------------------------------
	public FloatImage reduceInto(final FloatImage src, final FloatImage dst)
		{
		// Covers the whole destination: columns 0 to width and rows 0 to height, both ends
		// exclusive.
		return this.reduceRows(src, dst, 0, dst.getWidth(), 0, dst.getHeight());
		}

	//--------------------------------------------------------------------------
	public void cancel()
		{
		// The worker threads check this once per row and then skip past
		// the remaining rows of their current batch.
		this.cancelRequested = true;
		}

	//--------------------------------------------------------------------------
	// Reduces src by a factor of two into rows startRow..endRow-1 and columns
	// xstart..xEnd-1 of dst, spreading batches of rows over the worker threads.

	public FloatImage reduceRows(final FloatImage src, final FloatImage dst, final int xstart, final int xEnd, final int startRow, final int endRow)
		{
		// Get image parameters
		dstWidth = dst.getWidth();
		dstHeight = dst.getHeight();
		dstData = dst.getData();

		srcWidth = src.getWidth();
		srcHeight = src.getHeight();
		srcData = src.getData();

		// Rows are handed out in batches of stride rows. With 4 workers and startRow 0, the
		// successive claims return 0, 4, 8, …, and each covers minRow up to minRow+3, clamped to
		// endRow.
		final AtomicInteger next = new AtomicInteger(startRow);
		final int stride = ParallelRunner.defaultThreads;

		Runnable r = new Runnable()
			{
			public void run()
				{
				int minRow, maxRow;
				// A worker stops claiming once the claimed start reaches dstHeight; endRow only
				// clamps maxRow.
				while ((minRow = next.getAndAdd(stride)) < dstHeight)
					{
					maxRow = Math.min(endRow, minRow+stride);
					for (int row=minRow; row < maxRow; row++)
						{
						if (cancelRequested)
							{
							break;
							}

						// Iterate over cols in the row. Interior pixels are done in a tight loop.
						// Corner cases are done the slow way with a reducePixel call for each pixel.
						int startCol = xstart;
						int endCol = xEnd;
						// Row 0 and the last row of each batch are computed entirely with
						// reducePixel, which trims the kernel at the top and bottom edges of the
						// image.
						if (row == 0 || row == maxRow-1)
							{
							for (int col=xstart; col < xEnd; col++)
								{
								reducePixel(row, col);
								}
							continue;
							}
						// The tight loop reads two source columns left of the center, and for
						// column 0 those fall outside the row.
						if (xstart == 0)
							{
							// Do the leftmost pixel via slow code, then go on to the rest
							reducePixel(row, 0);
							startCol = 1;
							}
						// Column dstWidth-1 is kept out of the tight loop because its kernel can
						// reach past the right edge: with source width 7, column 3 centers on
						// source column 6, and +2 would be column 8.
						if (xEnd == dstWidth)
							{
							// Do the rightmost pixel via slow code, then handle just the pixels to the left
							reducePixel(row, dstWidth-1);
							endCol = dstWidth-1;
							}

						// The tight loop is executed within the bounds passed in, including margins if applicable.
						int srcRow0 = 2*row * srcWidth + 2*startCol;
						int srcRow1 = srcRow0-2*srcWidth;
						int srcRow2 = srcRow0-srcWidth;
						int srcRow3 = srcRow0+srcWidth;
						int srcRow4 = srcRow0+2*srcWidth;
						int dstI = row * dstWidth + startCol;
						// This is the full 5x5 sum, equal to (A+2B+2C)² = 1 apart from float
						// rounding, so the division leaves an already normalized average.
						float totalWeight = weightAA + 4*(weightAB + weightAC + weightBB + weightCC) + 8*weightBC;
						for (int col=startCol; col < endCol; col++)
							{
							float sum = 0f;

							// Weight is weightCC (same for all 4 corners)
							sum += (weightCC * (srcData[srcRow1-2] + srcData[srcRow1+2] + srcData[srcRow4-2] + srcData[srcRow4+2]));

							// 8 weights of weightBC (same for all the weightBC locations)
							sum += (weightBC * (srcData[srcRow1-1] + srcData[srcRow1+1] + srcData[srcRow2-2] + srcData[srcRow2+2] +
												srcData[srcRow3-2] + srcData[srcRow3+2] + srcData[srcRow4-1] + srcData[srcRow4+1]));

							// 4 weights of weightAC (one above, one below, two to the side)
							sum += (weightAC * (srcData[srcRow1] + srcData[srcRow0-2] + srcData[srcRow0+2] + srcData[srcRow4]));

							// 4 weights of weightBB, one diagonally left above, diagonally right above, diagonally left below, diagonally right below
							sum += (weightBB * (srcData[srcRow2-1] + srcData[srcRow2+1] + srcData[srcRow3-1] + srcData[srcRow3+1]));

							// weightAB on each of the 4 side locations
							sum += (weightAB * (srcData[srcRow2] + srcData[srcRow0-1] + srcData[srcRow0+1] + srcData[srcRow3]));

							// weightAA, only the center location
							sum += weightAA * srcData[srcRow0];

							dstData[dstI++] = sum / totalWeight;
							// Moving one destination column moves the kernel center two source
							// columns.
							srcRow1 += 2;
							srcRow2 += 2;
							srcRow0 += 2;
							srcRow3 += 2;
							srcRow4 += 2;
							}
						}
					}
				}
			};
		// Every execution of r shares next, and getAndAdd is atomic, so each batch of rows is
		// claimed by exactly one run.
		ParallelRunner.runParallel(r);
		cancelRequested = false;
		return dst;
		}

	//--------------------------------------------------------------------------
	// Reduces one pixel the slow way: only kernel positions inside the source
	// image are used, and the sum is normalized by their total weight.

	private void reducePixel(
		int row,
		int col)
		{
		// Decide what rows and cols to use for this pixel
		int kernelYStart = 0;
		// Only row 0 needs trimming at the top: row 1 centers on source row 2, so kernel row 0
		// still lands on source row 0.
		if (row == 0)
			{
			// Skip the kernel rows above the image
			kernelYStart = 2;
			}
		// Detect near edges
		int kernelYLimit = 4;
		// Example: with srcHeight 8 (dstHeight 4), row 3 centers on source row 6 = srcHeight-2, so
		// only one row below is used. With srcHeight 7, row 3 centers on row 6 = srcHeight-1, so
		// no row below is used.
		if (row*2 == srcHeight-2)
			{
			// Center is one row above the bottom of the image
			kernelYLimit = 3;
			}
		if (row*2 == srcHeight-1)
			{
			// Center is on the bottom row of the image
			kernelYLimit = 2;
			}

		int kernelXStart = 0;
		if (col == 0)
			{
			// Skip the kernel columns left of the image
			kernelXStart = 2;
			}
		// Detect near edges
		int kernelXLimit = 4;
		if (col*2 == srcWidth-2)
			{
			// Center is one column left of the right edge of the image
			kernelXLimit = 3;
			}
		if (col*2 == srcWidth-1)
			{
			// Center is on the rightmost column of the image
			kernelXLimit = 2;
			}
		// Dividing by the weight of the positions actually used rescales a partial kernel to unit
		// weight. At (0,0) only the lower-right 3x3 block is summed, with total weight (A+B+C)² =
		// 0.665² ≈ 0.442.
		float sum = 0.0f, totalWeight = 0.0f;
		try
			{
			int kernelX;
			int kernelY;
			for (kernelY = kernelYStart; kernelY <= kernelYLimit; kernelY++ )
				{
				for (kernelX=kernelXStart; kernelX <= kernelXLimit; kernelX++ )
					{
					float weight = weights5x5[kernelY * 5 + kernelX];
					totalWeight += weight;
					// Source position is the center (2*row, 2*col) shifted by kernelY-2 rows and
					// kernelX-2 columns.
					sum += weight * srcData[(row*2 + kernelY - 2) * srcWidth + col*2 + kernelX - 2];
					}
				}

			dstData[row * dstWidth + col] = sum / totalWeight;
			}
		catch (RuntimeException e)
			{
			// Locking System.err keeps the two lines from concurrent workers together; the
			// exception is rethrown afterwards, so the failure still propagates.
			synchronized (System.err)
				{
				System.err.println("Exception trapped in PyramidOperator.makeOneReducePixel");
				System.err.println("sData length=" + srcData.length + ", rData length=" + dstData.length +
									  ", rWidth=" + dstWidth + ", rHeight=" + dstHeight + ", sWidth=" + srcWidth + ", sHeight=" + srcHeight +
									  ", rrow=" + row + ", rcol=" + col + ", krmin=" + kernelYStart + ", krmax=" + kernelYLimit +
									  ", kcmin=" + kernelXStart + ", kcmax=" + kernelXLimit);
				}
			throw e;
			}
		}

	//--------------------------------------------------------------------------
	// Expands src into dst, which is twice its size, using the 5x5 kernel.
	// Cases for mode are MODE_SET, MODE_SUBTRACT, MODE_ADD

	public FloatImage expand(final FloatImage src, final FloatImage dst, boolean slow, int mode)
		{
		// The region is the whole destination, so every destination pixel is written.
		Rectangle fullImage = new Rectangle(0, 0, dst.getWidth(), dst.getHeight());
		return this.expandRegion(src, dst, fullImage, slow, mode);
		}

	//--------------------------------------------------------------------------

	public FloatImage expandRegion(final FloatImage src, final FloatImage dst, final Rectangle roi, final boolean slowPath, int opMode)
	{
		// Stored in a field because expandPixel reads mode instead of taking it as an argument.
		mode = opMode;

		srcWidth = src.getWidth();
		srcHeight = src.getHeight();
		srcData = src.getData();

		dstWidth = dst.getWidth();
		dstHeight = dst.getHeight();
		dstData = dst.getData();

		// roi is in destination coordinates, and both end values are exclusive.
		final int expandStartX = (int) roi.getX();
		final int expandEndX = expandStartX + (int) roi.getWidth();
		final int expandStartY = (int) roi.getY();
		final int expandEndY = expandStartY + (int) roi.getHeight();

		// Uses the same batch scheme as reduceRows, starting at the ROI's top row and stopping at
		// its bottom.
		final AtomicInteger next = new AtomicInteger(expandStartY);
		final int stride = ParallelRunner.defaultThreads;

		Runnable r = new Runnable()
			{
			public void run()
				{
				int minRow, maxRow;
				while ((minRow = next.getAndAdd(stride)) < expandEndY)
					{
					maxRow = Math.min(expandEndY, minRow+stride);
					for (int row = minRow; row < maxRow; row++)
						{
						// The fast formulas for an even row read one source row above (row 0 would
						// index row -1), and the last two rows need trimmed kernels. These rows,
						// and every row when slowPath is set, use expandPixel for each ROI column.
						if (slowPath || row == 0 || row >= dstHeight - 2)
							{
							// Do the slow exactly-correct code
							for (int col = expandStartX; col < expandEndX; col++)
								{
								expandPixel(row, col);
								}
							continue;
							}
						// Do the leftmost pixel via the slow code
						if (expandStartX == 0)
							{
							expandPixel(row, expandStartX);
							}
						// The two rightmost pixels are also non-generic
						if (expandEndX - 2 > 0)
							{
							// The fast loops below stop at expandEndX-2, so the last two ROI
							// columns are always computed here; the guards skip them when the ROI
							// ends at column 0 or 1.
							expandPixel(row, expandEndX - 2);
							}
						if (expandEndX - 1 > 0)
							{
							expandPixel(row, expandEndX - 1);
							}
	
						// Each parity class sees a different subset of the 5x5 kernel. Even row
						// with even column uses the A/C taps, odd with odd uses the BB taps, and
						// mixed cases use the BC/AB taps. Every subset's weights sum to 0.25,
						// which is what each totalWeight below equals.
						if (row / 2 * 2 != row)
							{
							// Odd row

							// First do odd columns that get a bilinear expansion, range from 1 to width-3
							int xStart = expandStartX / 2 * 2 + 1;
							int xEnd = expandEndX - 2;
							// An odd destination row lies between source rows row/2 and row/2+1,
							// and an odd column lies between source columns xs/2 and xs/2+1.
							// Example: row 5, xs 7 uses source rows 2 and 3, columns 3 and 4.
							int sRow0 = row / 2 * srcWidth + xStart / 2;
							int sRow1 = sRow0 + srcWidth;
							int dstI = row * dstWidth + xStart;

							// Calculate quickly up to just before the last column; do it the slow way for the very last column
							float totalWeight = 4 * weightBB;
							for (int xs = xStart; xs < xEnd; xs += 2)
								{
								// Simple bilinear expansion
								float value = weightBB * (srcData[sRow0] + srcData[sRow0 + 1] + srcData[sRow1] + srcData[sRow1 + 1]) /
											  totalWeight;
								if (mode == MODE_SET)
									{
									dstData[dstI] = value;
									}
								else if (mode == MODE_SUBTRACT)
									{
									dstData[dstI] -= value;
									}
								else if (mode == MODE_ADD)
									{
									dstData[dstI] += value;
									}
								// Bump ahead every column
								sRow0++;
								sRow1++;
								// The destination index steps two columns because each pass writes
								// only one column parity.
								dstI += 2;
								}

							// Next round up to the next even column, and do even columns that get a 1D linear expansion
							xStart = (expandStartX + 1) / 2 * 2;
							if (xStart == 0)
								{
								xStart = 2;
								}
							// Even column xs sits over source column xs/2, with xs/2-1 and xs/2+1
							// weighted by C, and between source rows row/2 and row/2+1, weighted
							// by B.
							sRow0 = row / 2 * srcWidth + xStart / 2;
							sRow1 = sRow0 + srcWidth;
							dstI = row * dstWidth + xStart;

							// 4BC + 2AB = 0.085 + 0.165 = 0.25.
							totalWeight = 4 * weightBC + 2 * weightAB;
							for (int xs = xStart; xs < xEnd; xs += 2)
								{
								// Linear expansion
								float value = (weightBC * (srcData[sRow0 - 1] + srcData[sRow0 + 1] + srcData[sRow1 - 1] +
														   srcData[sRow1 + 1]) + weightAB * (srcData[sRow0] + srcData[sRow1])) / totalWeight;
								if (mode == MODE_SET)
									{
									dstData[dstI] = value;
									}
								else if (mode == MODE_SUBTRACT)
									{
									dstData[dstI] -= value;
									}
								else if (mode == MODE_ADD)
									{
									dstData[dstI] += value;
									}
								// Bump ahead every column
								sRow0++;
								sRow1++;
								dstI += 2;
								}
							}
						else
							{
							// Even row
	
							// First, left to right, add to the odd columns a linear expansion
							int dstCol = expandStartX / 2 * 2 + 1;
							int dstColLimit = expandEndX - 2;
							// For an even row, sRow1 is source row row/2, and sRow0 and sRow2 are
							// the rows above and below it; odd columns again sit between source
							// columns dstCol/2 and dstCol/2+1.
							int sRow1 = row / 2 * srcWidth + dstCol / 2;
							int sRow0 = sRow1 - srcWidth;
							int sRow2 = sRow1 + srcWidth;
							int dstI = row * dstWidth + dstCol;

							// The center row gets AB and the rows above and below get BC, for a
							// total of 0.25.
							float totalWeight = 4 * weightBC + 2 * weightAB;
							for (int xs = dstCol; xs < dstColLimit; xs += 2)
								{
								float value = (weightBC * (srcData[sRow0] + srcData[sRow0 + 1] + srcData[sRow2] +
														   srcData[sRow2 + 1]) + weightAB * (srcData[sRow1] + srcData[sRow1 + 1])) / totalWeight;
								// Apply to dst depending on mode
								if (mode == MODE_SET)
									{
									dstData[dstI] = value;
									}
								else if (mode == MODE_SUBTRACT)
									{
									dstData[dstI] -= value;
									}
								else if (mode == MODE_ADD)
									{
									dstData[dstI] += value;
									}
								sRow1++;
								sRow0++;
								sRow2++;
								dstI += 2;
								}
							// Then, still even row, do even columns from the source pixel and its neighbors
							dstCol = (expandStartX + 1) / 2 * 2;
							// Column 0 is excluded here for the same reason as in odd rows.
							if (dstCol == 0)
								{
								dstCol = 2;
								}
							sRow1 = row / 2 * srcWidth + dstCol / 2;
							sRow0 = sRow1 - srcWidth;
							sRow2 = sRow1 + srcWidth;
							dstI = row * dstWidth + dstCol;
							// 4CC + 4AC + AA = 0.0289 + 0.1122 + 0.1089 = 0.25.
							totalWeight = 4 * weightCC + 4 * weightAC + weightAA;

							for (int xs = dstCol; xs < dstColLimit; xs += 2)
								{
								// Weighted average of the source pixel and its neighbors
								float value = (weightCC * (srcData[sRow0 - 1] + srcData[sRow0 + 1] + srcData[sRow2 - 1] +
														   srcData[sRow2 + 1]) + weightAC * (srcData[sRow0] + srcData[sRow1 - 1] + srcData[sRow1 + 1] +
																											 srcData[sRow2]) + weightAA * srcData[sRow1]) / totalWeight;
								// Apply to dst depending on mode
								if (mode == MODE_SET)
									{
									dstData[dstI] = value;
									}
								else if (mode == MODE_SUBTRACT)
									{
									dstData[dstI] -= value;
									}
								else if (mode == MODE_ADD)
									{
									dstData[dstI] += value;
									}
								sRow1++;
								sRow0++;
								sRow2++;
								dstI += 2;
								}
							}
						}
					}
				}
			};
		ParallelRunner.runParallel(r);

		return dst;
		}

	//--------------------------------------------------------------------------
	// col and row are coords in result array
	// mode MODE_SET means change result array values;
	// MODE_SUBTRACT means subtract expanded parent from existing result array values;
	// MODE_ADD means add it to them

	private void expandPixel(
		int row,
		int col)
		{
		// Decide what rows and cols to use for this pixel
		int kernelYStart = 0;
		// The kernel is centered on destination pixel (row, col) and covers destination positions
		// row+kernelY-2 and col+kernelX-2. Only positions with both coordinates even hold a source
		// pixel, found at half those coordinates.
		if (row == 0)
			{
			// Skip the kernel rows above the image
			kernelYStart = 2;
			}
		// For row 1, kernel row 0 would be destination row -1.
		if (row == 1)
			{
			// There is one row above the center
			kernelYStart = 1;
			}

		// Detect near edges
		int kernelYLimit = 4;
		// The last row uses no kernel rows below the center, and the second-to-last row uses one.
		if (row == dstHeight - 1)
			{
			kernelYLimit = 2;
			}
		if (row == dstHeight - 2)
			{
			kernelYLimit = 3;
			}

		int kernelXStart = 0;
		if (col == 0)
			{
			// Skip the kernel columns left of the image
			kernelXStart = 2;
			}
		if (col == 1)
			{
			// There is one column to the left of the center
			kernelXStart = 1;
			}

		// Detect near edges
		int kernelXLimit = 4;
		if (col == dstWidth - 1)
			{
			kernelXLimit = 2;
			}
		if (col == dstWidth - 2)
			{
			kernelXLimit = 3;
			}
		float sum = 0.0f, totalWeight = 0.0f;
		int kernelX;
		int kernelY;
		for (kernelY = kernelYStart; kernelY <= kernelYLimit; kernelY++ )
			{
			for (kernelX = kernelXStart; kernelX <= kernelXLimit; kernelX++ )
				{
				// row+kernelY-2 is even exactly when row+kernelY is even, so this test keeps only
				// positions on source pixels.
				if (((row + kernelY) & 0x01) != 0 || ((col + kernelX) & 0x01) != 0)
					{
					// One of the row, col offsets is odd. Skip it.
					continue;
					}
				// Neither row nor col is odd, must be an original value, use it.
				float weight = weights5x5[kernelY * 5 + kernelX];
				totalWeight += weight;
				// The start trimming keeps row+kernelY-2 and col+kernelX-2 non-negative, so
				// integer halving maps straight to source coordinates. Example: row 3, col 4 at
				// kernel (1,2) is destination (2,4), which is source (1,2).
				sum += weight * srcData[(row + kernelY - 2) / 2 * srcWidth + (col + kernelX - 2) / 2];
				}
			}
		// For interior pixels totalWeight is 0.25 in every parity class, while edges use less. At
		// (0,0) only AA, two AC and CC remain, (A+C)² = 0.415² ≈ 0.172.
		float value = sum / totalWeight;
		// Apply to dst depending on mode
		if (mode == MODE_SET)
			{
			dstData[row * dstWidth + col] = value;
			}
		else if (mode == MODE_SUBTRACT)
			{
			dstData[row * dstWidth + col] -= value;
			}
		else if (mode == MODE_ADD)
			{
			dstData[row * dstWidth + col] += value;
			}
		}
	}
