/*
 * Warps an image onto a destination grid through an affine transform: each destination pixel is
 * mapped back through the inverse transform, and the source is sampled there with a separable
 * kernel whose weights come from the fractional part of the mapped point. The three resample
 * methods share one structure for float, double and three-plane YUV images. Each calls
 * selectKernel first, so the quality set beforehand picks the kernel. Rows are handed out in
 * chunks by an atomic counter inside the Runnable given to Parallel.execute, and the destination
 * valid-region descriptor is reset and then cleared for pixels whose source point falls outside
 * the source image.
 */
package com.quarebex.stacker.imaging.transform;

import com.quarebex.stacker.imaging.DoubleRaster;
import com.quarebex.stacker.imaging.FloatArrayYUVImage;
import com.quarebex.stacker.imaging.FloatImage;
import com.quarebex.stacker.imaging.Parallel;
import com.quarebex.stacker.imaging.ValidRegionDescriptor;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Resampler resamples images through an affine transform, using a kernel
 * chosen by the quality setting.
 * To use Resampler, the setQuality() method is called, and then the 
 * appropriate method for the type of images to be sampled. Each destination
 * pixel pulls its value from the source image through the inverse transform.
 */
public class Resampler
{
	
	/**
	 * Quality codes accepted by setQuality; selectKernel maps LOW_QUALITY to LinearKernel and
	 * HIGH_QUALITY to CubicKernel.
	 */
	public static int LOW_QUALITY = 1;
	public static int HIGH_QUALITY = 2;
	

	/**
	 * Replaced by selectKernel at the start of every resample call and then read by each row
	 * runner of that call.
	 */
	Kernel kernel;
	/**
	 * Defaults to LOW_QUALITY, so resampling works without any setQuality call.
	 */
	int quality = LOW_QUALITY;


/** Sets the quality of the resampler */
	public void setQuality(int newQuality)
	{
		// Any other code throws, leaving the previous quality in place.
		if (newQuality != LOW_QUALITY && newQuality != HIGH_QUALITY)
			throw new IllegalArgumentException("Illegal quality = "+newQuality);
		this.quality = newQuality;
	}


/** 
 * Sets the kernel according to the currently set quality.
 */
	private void selectKernel()
	{
		if (quality == LOW_QUALITY)
			kernel = new LinearKernel();
		else if (quality == HIGH_QUALITY)
			kernel = new CubicKernel();
	}
	
	
	/**
	 * Fills every pixel of dst from src; weights and accumulation are in float, and coordinates
	 * are cast from the double results of the inverse transform.
	 */
	private void resampleFloat(final FloatImage src, final 
			ValidRegionDescriptor srcValid, final FloatImage dst, final 
			ValidRegionDescriptor dstValid, final AffineTransform transform)
			throws NoninvertibleTransformException
	{
		selectKernel();
		final int srcWidth = src.getWidth();
		final int srcHeight = src.getHeight();
		final int dstWidth = dst.getWidth();
		final int dstHeight = dst.getHeight();
		// The inverse is computed before dstValid is reset, so a non-invertible transform throws
		// with dst and dstValid untouched.
		final AffineTransform inverse = transform.createInverse();
		final float[] srcData = src.getData();
		final float[] dstData = dst.getData();
		final Rectangle validRect = srcValid.getValidRectangle();
		// Reset comes first because the runners only ever mark pixels invalid, never valid.
		dstValid.reset();
		final AtomicInteger next = new AtomicInteger();
		final int chunk = Parallel.CHUNK_SIZE;
		Parallel.execute(new Runnable() {public void run() {
			// Point buffers and weight arrays are allocated inside run, so each concurrent run has
			// its own scratch space while sharing only read-only inputs and the counter.
			double[] outPoint = new double[2];
			double[] inPoint = new double[2];
			int taps = kernel.size();
			// Number of taps to the left of the sample; for 4 taps half is 1, so taps cover ix-1
			// to ix+2.
			int half = (taps-1)/2;
			// Bounds for the fast path keep every tap inside the source valid rectangle; with x 0,
			// width 100 and 4 taps, ix must lie in 1..96, reading columns up to 98.
			int minX = validRect.x+half;
			int maxX = validRect.x+validRect.width-taps+half;
			int minY = validRect.y+half;
			int maxY = validRect.y+validRect.height-taps+half;
			float[] weightsX = new float[taps];
			float[] weightsY = new float[taps];
			// Each claim takes the next chunk of rows from the shared counter, so concurrent runs
			// write disjoint destination rows and stop once the counter passes dstHeight.
			for (int j; (j = next.getAndAdd(chunk)) < dstHeight; )
			{
				int end = Math.min(dstHeight, j+chunk);
				for (int y=j; y<end; y++)
				{
					for (int x=0; x<dstWidth; x++)
					{
						inPoint[0] = x;
						inPoint[1] = y;
						inverse.transform(inPoint, 0, outPoint, 0, 1);
						float srcX = (float)outPoint[0];
						float srcY = (float)outPoint[1];
						// The cast truncates toward zero: srcX 12.75 gives ix 12 and fx 0.75.
						int ix = (int)srcX;
						int iy = (int)srcY;
						float fx = srcX-ix;
						float fy = srcY-iy;
						// Fast path: the whole kernel footprint lies in the valid rectangle, so no
						// clamping is needed.
						if (ix >= minX && ix < maxX && iy >= minY && iy < maxY)
						{
							kernel.computeWeights(fx, weightsX);
							kernel.computeWeights(fy, weightsY);
							float sum = 0;
							// Separable filtering: each source row is weighted in x first, then
							// the row sum is weighted in y; rowOffset starts at the top tap row.
							int rowOffset = (iy-half)*srcWidth;
							for (int ty = 0; ty < taps; ty++)
							{
								float s = 0;
								int px = ix-half;
								for (int tx = 0; tx < taps; tx++, px++)
									s += weightsX[tx]*srcData[rowOffset+px];
								sum += weightsY[ty]*s;
								rowOffset += srcWidth;
							}
							// The weighted sum is stored as is, with no division by the weight
							// total as in the edge path.
							dstData[y*dstWidth+x] = sum;
						}
						else
						{
							// Points that map outside the source are marked invalid
							boolean able = true;
							// A coordinate outside the image is pinned and its fraction zeroed, so
							// weights are computed as at a whole-pixel position; srcX -3.2 gives
							// ix -3 and fx 0.
							if (srcX < 0)
							{
								srcX = fx = 0;
								able = false;
							}
							else if (srcX >= srcWidth)
							{
								srcX = srcWidth-1;
								fx = 0;
								able = false;
							}
							if (srcY < 0)
							{
								srcY = fy = 0;
								able = false;
							}
							else if (srcY >= srcHeight)
							{
								srcY = srcHeight-1;
								fy = 0;
								able = false;
							}
							// Only points outside the image itself are invalidated; points inside
							// it whose footprint leaves the valid rectangle take this path but
							// stay valid.
							if (!able)
								dstValid.setValid(y, x, false);
							kernel.computeWeights(fx, weightsX);
							kernel.computeWeights(fy, weightsY);
							float sum = 0;
							float v = 0;
							for (int ty = 0; ty < taps; ty++)
							{
								// Tap rows are clamped to the image, replicating edge pixels; with
								// 4 taps and iy -3, rows -4..-1 all read row 0.
								int sy = iy+ty-half;
								if (sy < 0)
									sy = 0;
								if (sy >= srcHeight)
									sy = srcHeight-1;
								for (int tx = 0; tx < taps; tx++)
								{
									int sx = ix+tx-half;
									if (sx < 0)
										sx = 0;
									if (sx >= srcWidth)
										sx = srcWidth-1;
									float w = weightsX[tx]*weightsY[ty];
									sum += w;
									v += w*srcData[sy*srcWidth+sx];
								}
							}
							// Dividing by the accumulated weight rescales the result by the total
							// of the weights used.
							dstData[y*dstWidth+x] = v/sum;
						}
					}
				}
			}
		}});
	}


	/**
	 * Same algorithm as resampleFloat, but coordinates, weights and sums stay in double precision
	 * with no cast to float.
	 */
	public void resampleDouble(final DoubleRaster src, final 
			ValidRegionDescriptor srcValid, final DoubleRaster dst, final 
			ValidRegionDescriptor dstValid, final AffineTransform transform)
			throws NoninvertibleTransformException
	{
		selectKernel();
		final int srcWidth = src.getWidth();
		final int srcHeight = src.getHeight();
		final int dstWidth = dst.getWidth();
		final int dstHeight = dst.getHeight();
		final AffineTransform inverse = transform.createInverse();
		final double[] srcData = src.getData();
		final double[] dstData = dst.getData();
		final Rectangle validRect = srcValid.getValidRectangle();
		dstValid.reset();
		final AtomicInteger next = new AtomicInteger();
		final int chunk = Parallel.CHUNK_SIZE;
		Parallel.execute(new Runnable() {public void run() {
			double[] outPoint = new double[2];
			double[] inPoint = new double[2];
			int taps = kernel.size();
			int half = (taps-1)/2;
			int minX = validRect.x+half;
			int maxX = validRect.x+validRect.width-taps+half;
			int minY = validRect.y+half;
			int maxY = validRect.y+validRect.height-taps+half;
			double[] weightsX = new double[taps];
			double[] weightsY = new double[taps];
			for (int j; (j = next.getAndAdd(chunk)) < dstHeight; )
			{
				int end = Math.min(dstHeight, j+chunk);
				for (int y=j; y<end; y++)
				{
					for (int x=0; x<dstWidth; x++)
					{
						inPoint[0] = x;
						inPoint[1] = y;
						inverse.transform(inPoint, 0, outPoint, 0, 1);
						// Coordinates are kept as double here, unlike the float and color methods.
						double srcX = outPoint[0];
						double srcY = outPoint[1];
						int ix = (int)srcX;
						int iy = (int)srcY;
						double fx = srcX-ix;
						double fy = srcY-iy;
						if (ix >= minX && ix < maxX && iy >= minY && iy < maxY)
						{
							kernel.computeWeights(fx, weightsX);
							kernel.computeWeights(fy, weightsY);
							double sum = 0;
							int rowOffset = (iy-half)*srcWidth;
							for (int ty = 0; ty < taps; ty++)
							{
								double s = 0;
								int px = ix-half;
								for (int tx = 0; tx < taps; tx++, px++)
									s += weightsX[tx]*srcData[rowOffset+px];
								sum += weightsY[ty]*s;
								rowOffset += srcWidth;
							}
							dstData[y*dstWidth+x] = sum;
						}
						else
						{
							// Points that map outside the source are marked invalid
							boolean able = true;
							if (srcX < 0)
							{
								srcX = fx = 0;
								able = false;
							}
							else if (srcX >= srcWidth)
							{
								srcX = srcWidth-1;
								fx = 0;
								able = false;
							}
							if (srcY < 0)
							{
								srcY = fy = 0;
								able = false;
							}
							else if (srcY >= srcHeight)
							{
								srcY = srcHeight-1;
								fy = 0;
								able = false;
							}
							if (!able)
								dstValid.setValid(y, x, false);
							kernel.computeWeights(fx, weightsX);
							kernel.computeWeights(fy, weightsY);
							double sum = 0;
							double v = 0;
							for (int ty = 0; ty < taps; ty++)
							{
								int sy = iy+ty-half;
								if (sy < 0)
									sy = 0;
								if (sy >= srcHeight)
									sy = srcHeight-1;
								for (int tx = 0; tx < taps; tx++)
								{
									int sx = ix+tx-half;
									if (sx < 0)
										sx = 0;
									if (sx >= srcWidth)
										sx = srcWidth-1;
									double w = weightsX[tx]*weightsY[ty];
									sum += w;
									v += w*srcData[sy*srcWidth+sx];
								}
							}
							dstData[y*dstWidth+x] = v/sum;
						}
					}
				}
			}
		}});
	}


	/**
	 * Resamples luma and both chroma planes with one set of weights per pixel, so all three planes
	 * move together.
	 */
	public void resampleColor(final FloatArrayYUVImage src, final 
			ValidRegionDescriptor srcValid, final FloatArrayYUVImage dst, final 
			ValidRegionDescriptor dstValid, final AffineTransform transform)
	{
		selectKernel();
		final int srcWidth = src.getWidth();
		final int srcHeight = src.getHeight();
		final int dstWidth = dst.getWidth();
		final int dstHeight = dst.getHeight();
		final AffineTransform inverse;
		// A non-invertible transform is rethrown unchecked, so this method declares no checked
		// exception.
		try {
			inverse = transform.createInverse();
		} catch (NoninvertibleTransformException e1) {
			e1.printStackTrace();
			throw new RuntimeException("Programming error, non-invertible transform", e1);
		}
		// Chroma planes are indexed with the luma index and srcWidth, so each must have the same
		// dimensions as the luma plane.
		final float[] srcLuma = src.getLuma();
		final float[] srcU = src.getChromaU();
		final float[] srcV = src.getChromaV();
		final float[] dstLuma = dst.getLuma();
		final float[] dstU = dst.getChromaU();
		final float[] dstV = dst.getChromaV();
		final Rectangle validRect = srcValid.getValidRectangle();
		dstValid.reset();
		final AtomicInteger next = new AtomicInteger();
		final int chunk = Parallel.CHUNK_SIZE;
		Parallel.execute(new Runnable() {public void run() {
			double[] outPoint = new double[2];
			double[] inPoint = new double[2];
			int taps = kernel.size();
			int half = (taps-1)/2;
			int minX = validRect.x+half;
			int maxX = validRect.x+validRect.width-taps+half;
			int minY = validRect.y+half;
			int maxY = validRect.y+validRect.height-taps+half;
			float[] weightsX = new float[taps];
			float[] weightsY = new float[taps];
			for (int j; (j = next.getAndAdd(chunk)) < dstHeight; )
			{
				int end = Math.min(dstHeight, j+chunk);
				for (int y=j; y<end; y++)
				{
					for (int x=0; x<dstWidth; x++)
					{
						inPoint[0] = x;
						inPoint[1] = y;
						inverse.transform(inPoint, 0, outPoint, 0, 1);
						float srcX = (float)outPoint[0];
						float srcY = (float)outPoint[1];
						int ix = (int)srcX;
						int iy = (int)srcY;
						float fx = srcX-ix;
						float fy = srcY-iy;
						if (ix >= minX && ix < maxX && iy >= minY && iy < maxY)
						{
							kernel.computeWeights(fx, weightsX);
							kernel.computeWeights(fy, weightsY);
							float vLuma = 0;
							float vU = 0;
							float vV = 0;
							int rowOffset = (iy-half)*srcWidth;
							for (int ty = 0; ty < taps; ty++)
							{
								float sLuma = 0;
								float sU = 0;
								float sV = 0;
								int px = ix-half;
								for (int tx = 0; tx < taps; tx++, px++)
								{
									// One index serves all three planes, because they share layout
									// and weights.
									int index = rowOffset+px;
									sLuma += weightsX[tx]*srcLuma[index];
									sU += weightsX[tx]*srcU[index];
									sV += weightsX[tx]*srcV[index];
								}
								vLuma += weightsY[ty]*sLuma;
								vU += weightsY[ty]*sU;
								vV += weightsY[ty]*sV;
								rowOffset += srcWidth;
							}
							int index = y*dstWidth+x;
							dstLuma[index] = vLuma;
							dstU[index] = vU;
							dstV[index] = vV;
						}
						else
						{
							// Points that map outside the source are marked invalid
							boolean able = true;
							if (srcX < 0)
							{
								srcX = fx = 0;
								able = false;
							}
							else if (srcX >= srcWidth)
							{
								srcX = srcWidth-1;
								fx = 0;
								able = false;
							}
							if (srcY < 0)
							{
								srcY = fy = 0;
								able = false;
							}
							else if (srcY >= srcHeight)
							{
								srcY = srcHeight-1;
								fy = 0;
								able = false;
							}
							if (!able)
								dstValid.setValid(y, x, false);
							kernel.computeWeights(fx, weightsX);
							kernel.computeWeights(fy, weightsY);
							float sum = 0;
							float vLuma = 0;
							float vU = 0;
							float vV = 0;
							for (int ty = 0; ty < taps; ty++)
							{
								int sy = iy+ty-half;
								if (sy < 0)
									sy = 0;
								if (sy >= srcHeight)
									sy = srcHeight-1;
								for (int tx = 0; tx < taps; tx++)
								{
									int sx = ix+tx-half;
									if (sx < 0)
										sx = 0;
									if (sx >= srcWidth)
										sx = srcWidth-1;
									float w = weightsX[tx]*weightsY[ty];
									sum += w;
									int index = sy*srcWidth+sx;
									vLuma += w*srcLuma[index];
									vU += w*srcU[index];
									vV += w*srcV[index];
								}
							}
							// Each plane is divided by the same weight total, keeping luma and
							// chroma scaled alike.
							int index = y*dstWidth+x;
							dstLuma[index] = vLuma/sum;
							dstU[index] = vU/sum;
							dstV[index] = vV/sum;
						}
					}
				}
			}
		}});
	}
}
