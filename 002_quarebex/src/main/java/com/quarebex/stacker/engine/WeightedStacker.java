/*
 * Blends a series of frames into this canvas as a running weighted mean, each pixel weighted by
 * the square of its local contrast. For every call to add, contrast is the residual variance of a
 * least-squares plane over a square window. It is computed only on a grid of pixels stepSize
 * apart, and bilinear interpolation fills in the rest. The per-pixel weight total and the frame
 * count persist between calls. Frames are indexed with this canvas's width and height.
 */
package com.quarebex.stacker.engine;

import com.quarebex.util.ArrayFactory;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class WeightedStacker extends Canvas
{
	public WeightedStacker(Canvas f)
	{
		super(f.getWidth(), f.getHeight());
		setColorSpace(f.getColorSpace());
		setDataType(f.getDataType());
		
		windowSize = 5;
		radius = windowSize / 2;

		this.weightSum          = ArrayFactory.newFloatArray(getWidth() * getHeight());
		this.localVariance      = ArrayFactory.newFloatArray(getWidth() * getHeight());
		
      	Arrays.fill(weightSum, 0f);

      	this.frameIndex = -1;                  // start with -1 because it gets incremented to 0 when loading the first frame
	}

	
	
	/**
	 * Per-pixel sum of squared contrast over all frames added so far.
	 */
	float[] weightSum;         // sum of already-processed weights
	short frameIndex;	       // tracks frame number
	
	float[] localVariance;

	int windowSize;
	int radius;
	int stepSize;
	
	
	/**
	 * Half-width of the contrast window; add derives the sampling step from it, so the default 5
	 * gives an 11-pixel window and a step of 3.
	 */
	public void setEstimationRadius(int size)
	{
		this.windowSize = Math.max(1, size);
	}

	
	
	public void setSmoothingRadius(int size)
	{
		this.radius = Math.max(1, size);
	}

	
	
	public void add(final Canvas f)
	{
		this.frameIndex++;
		final int h = this.windowSize;

		// compute local contrast
		// contrast is the variance of the residuals of a plane fitted to the local window.
		// this is a pretty good expression of "local sharpness", because a flat surface has low contrast
		// even if it is very sharp within its planar orientation

		stepSize = windowSize / 2 + 1;        // distance between two sampled pixels

		final AtomicInteger counter1 = new AtomicInteger();
		final int chunk = ParallelRunner.defaultThreads;
		
		// adaptive variance
		ParallelRunner.runParallel(new Runnable() {
			public void run() {
				int start;
				while ( (start = counter1.getAndAdd(chunk)) < height) {
					int end = Math.min(height, start + chunk);
					for (int y=start; y<end; y++) if ((y % stepSize)==0) {
						for (int x=0; x<width; x++) if ((x % stepSize)==0) {

							// adaptive window, stay inside boundaries
							int Sy=0, cy=0;
							for (int s=-h; s<=h; s++) {
								int tmpY = y+s;
								if (tmpY >= 0 && tmpY < height)    { Sy += s; cy++; }
							}
							// Mean offset of the clipped window, so the fit stays centred on the
							// pixels actually used; at y=0 with h=5 it is 2.5.
							float my = (float) Sy / cy;

							int Sx=0, cx=0;
							for (int s=-h; s<=h; s++) {
								int tmpX = x+s;
								if (tmpX >= 0 && tmpX < width) { Sx += s; cx++; }
							}
							float mx = (float) Sx / cx;

							float Yxx = 0, Yyy = 0;
							float Yy = 0;
							int Yc = 0;
							for (int s=-h; s<=h; s++) {
								int Y = y+s;
								if (Y >= 0 && Y < height)				
									for (int t=-h; t<=h; t++) {
										int X = x+t;
										if (X >= 0 && X < width) {
											Yxx += (s-my)*(s-my);
											Yyy += (t-mx)*(t-mx);
											Yy += f.yData[Y*width + X]; Yc++;
										}
									}
							}

							float m = Yy / Yc;
							float ay = 0, ax=0;
							for (int s=-h; s<=h; s++) {
								int Y = y+s;
								if (Y >= 0 && Y < height)				
									for (int t=-h; t<=h; t++) {
										int X = x+t;
										if (X >= 0 && X < width) {
											float Ydiff = f.yData[Y*width + X] - m;
											ay += (s - my) * Ydiff;
											ax += (t - mx) * Ydiff;
										}
									}
							}
							// Because the clipped window is a full rectangle, the two slopes
							// decouple into plain per-axis least-squares slopes.
							ay = ay / Yxx;
							ax = ax / Yyy;

							float se = 0, mse = 0;

							for (int s=-h; s<=h; s++) {
								int Y = y+s;
								if (Y >= 0 && Y < height)
									for (int t=-h; t<=h; t++) {
										int X = x+t;
										if (X >= 0 && X < width) {
											float r = f.yData[Y*width + X] - ay*(s-my) - ax * (t-mx);
											se  += r;
											mse += r * r;
										}
									}
							}

							// The se term removes the residuals' mean, which stands in for the
							// plane's intercept.
							float stdev = mse - (se*se) / Yc;
							stdev /= Yc - 1;
							localVariance[y*width + x] = stdev;
						}
					}
				}
			}
		});


		// interpolate the missing variance values
		counter1.set(0);

		ParallelRunner.runParallel(new Runnable() {
			public void run() {
				int start;

				while ( (start = counter1.getAndAdd(chunk)) < height) {
					int end = Math.min(height, start + chunk);

					for (int y = start; y < end; y++) {
						// Nearest grid row at or above y; with step 3, y=4 gives 3 and s1 = 1/3
						// towards row 6.
						int yf = (y / stepSize)*stepSize;

						for (int x = 0; x < width; x++) 
							if ((y % stepSize)!=0 || (x % stepSize)!=0) {
								int xf = (x / stepSize)*stepSize;

								float u, l1     = localVariance[yf*width+xf];
								float l2 = u    = l1;
								float r1        = l1;

								// Past the right or bottom edge, missing corners fall back to
								// available grid values, so the blend runs along one axis only.
								if (yf + stepSize < height) {
									l2 = u = localVariance[(yf+stepSize)*width+xf];
									if (xf + stepSize < width) {
										r1 = localVariance[yf*width+xf+stepSize];
										u = localVariance[(yf+stepSize)*width+xf+stepSize];
									}
								} else if (xf + stepSize < width) {
									u = r1 = localVariance[yf*width+xf+stepSize];
								}

								float s1 = (y - (float) yf) / stepSize;
								float a1 = (x - (float) xf) / stepSize;
								localVariance[y*width + x] = (s1 * (a1 * u + (1-a1) * l2) + (1-s1) * (a1 * r1 + (1-a1) * l1));
							}
					}
				}
			}
		});

		
		for (int v = 0; v < localVariance.length; v++) {
			float c = localVariance[v] * localVariance[v];
			float inc;
			// With no weight yet and zero contrast, the frame gets 1/(n+1), a plain running mean:
			// 1, then 0.5.
			if (c == 0 && weightSum[v] == 0) {
				inc = 1f / (1f + (float) frameIndex);
			} else {
				// Gives (c·frame + W·old)/(c + W); W=3, c=1 gives the frame 0.25. A positive c on
				// W=0 replaces the image, while c=0 on positive W leaves it unchanged.
				inc = c / (c + this.weightSum[v]);			// relative increment, depends on support
			}
			float relsum = 1f - inc;
			
			this.weightSum[v] += c;
			yData[v] = inc * f.yData[v] + relsum * yData[v];
			uData[v] = inc * f.uData[v] + relsum * uData[v];
			vData[v] = inc * f.vData[v] + relsum * vData[v];
		}
	}


	public Canvas getResult() {
		return this;
	}

}
