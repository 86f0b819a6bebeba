package com.quarebex.stacker.engine;

import com.quarebex.util.ArrayFactory;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Focus stacker that keeps, per pixel, the frame with the strongest local contrast. It turns those
 * frame numbers into a smoothed depth map, then rebuilds the image by blending the frames nearest
 * that depth.
 */
public class DepthStacker extends Canvas
{
	float[] maxContrast;       // stores the strongest contrast seen so far. used to compute initial depthmap
	short[] bestFrame;         // which frames contained strongest contrast. used to compute initial depthmap
	short frameIndex;	       // tracks frame number
	float[] smoothedDepth;     // smoothed depth map, used for final rendering
	
	float[] localVariance;

	float threshold;
	int windowSize;
	int radius;
	int stepSize;
	
	boolean fillMissing;
	float minWeight;
	float fillA, fillB, fillC;


	
	public DepthStacker(Canvas f)
	{
		super(f.getWidth(), f.getHeight());
		setColorSpace(f.getColorSpace());
		setDataType(f.getDataType());
		
		windowSize = 5;
		// With the default window of 5 this gives 2. setEstimationRadius does not change it afterwards.
		radius = windowSize / 2;

		this.maxContrast        = ArrayFactory.newFloatArray(getWidth() * getHeight());
		this.bestFrame          = ArrayFactory.newShortArray(getWidth() * getHeight());
		this.localVariance      = ArrayFactory.newFloatArray(getWidth() * getHeight());
		
      	// Contrast is a variance and normally non-negative, so the first frame wins at every
      	// pixel.
      	Arrays.fill(maxContrast, -1f);         // set all contrast to (-1) to denote "not yet initialized"
      	Arrays.fill(bestFrame, (short) -1);    // set all frames to (-1) to denote "not yet initialized"

      	this.frameIndex = -1;                  // start with -1 because it gets incremented to 0 when loading the first frame
		this.fillMissing = false;
	}

	
	
	public void setUsedPixelMarking(boolean enable, float minWeight, float valueA, float valueB, float valueC)
	{
		this.fillMissing = enable;
		this.minWeight = minWeight;
		this.fillA = valueA;
		this.fillB = valueB;
		this.fillC = valueC;
	}
	
	
	public void setEstimationRadius(int size)
	{
		this.windowSize = Math.max(1, size);
	}

	
	
	public void setSmoothingRadius(int size)
	{
		this.radius = Math.max(1, size);
	}

	
	
	public void addFirstPass(final Canvas f)
	{
		this.frameIndex++;
		// h is a half-width: the window spans 2h+1 pixels per side, so the default 5 gives 11 by
		// 11, clipped at the borders.
		final int h = this.windowSize;

		// compute local contrast
		// contrast is the variance of the residuals of a plane fitted to the local window.
		// this is a pretty good expression of "local sharpness", because a flat surface has low contrast
		// even if it is very sharp within its planar orientation

		stepSize = windowSize / 2 + 1;        // distance between two sampled pixels

		// Workers claim blocks of rows through this shared counter, so each row is computed once.
		// Only rows and columns that are multiples of stepSize are computed here; with window 5,
		// stepSize is 3.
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
							// Mean offset of the clipped window. In the interior it is 0; at y=0
							// with h=5, the offsets 0..5 give 15/6, stored as 2.5.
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
							// Least-squares slopes of luminance along each axis. The plane's
							// height stays in the residuals and is removed at the end through
							// their mean.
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

							// Sample variance of the residuals, (Σr² − (Σr)²/n) / (n − 1). The
							// name says stdev but it holds a variance.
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

		// This pass writes only off-grid pixels and reads only grid pixels, so rows can be filled
		// in any order, but it needs the first pass complete.
		ParallelRunner.runParallel(new Runnable() {
			public void run() {
				int start;

				while ( (start = counter1.getAndAdd(chunk)) < height) {
					int end = Math.min(height, start + chunk);

					for (int y = start; y < end; y++) {
						int yf = (y / stepSize)*stepSize;

						for (int x = 0; x < width; x++) 
							if ((y % stepSize)!=0 || (x % stepSize)!=0) {
								int xf = (x / stepSize)*stepSize;

								// Corners of the enclosing grid cell: l1 top-left, r1 right, l2
								// below, u diagonal. A corner outside the image copies one inside,
								// so the last partial cell is extended flat.
								float u, l1     = localVariance[yf*width+xf];
								float l2 = u    = l1;
								float r1        = l1;

								if (yf + stepSize < height) {
									l2 = u = localVariance[(yf+stepSize)*width+xf];
									if (xf + stepSize < width) {
										r1 = localVariance[yf*width+xf+stepSize];
										u = localVariance[(yf+stepSize)*width+xf+stepSize];
									}
								} else if (xf + stepSize < width) {
									u = r1 = localVariance[yf*width+xf+stepSize];
								}

								// Bilinear weights. With stepSize 3, y=4 lies in the cell starting
								// at 3, so s1 = 1/3.
								float s1 = (y - (float) yf) / stepSize;
								float a1 = (x - (float) xf) / stepSize;
								localVariance[y*width + x] = (s1 * (a1 * u + (1-a1) * l2) + (1-s1) * (a1 * r1 + (1-a1) * l1));
							}
					}
				}
			}
		});

		
		int counter=0;
		for (int v = 0; v < localVariance.length; v++) {
			float c = localVariance[v];

			// Strict comparison keeps the earlier frame on ties. The winning frame's colour is
			// copied, so this image becomes a per-pixel pick of the sharpest frame.
			if (c > maxContrast[v]) {		// if current frame beats the previous frame ...
				counter++;
				maxContrast[v] = c;			// remember current max contrast
				bestFrame[v] = frameIndex;	// remember that the new strongest value belongs to the current frame
				yData[v] = f.yData[v];		// remember the actual intensity value for this pixel
				uData[v] = f.uData[v];
				vData[v] = f.vData[v];
			}
		}
	}


	public Canvas getResult() {
		return this;
	}


	/**
	 * Returns the live array, which is null after computeDepthMap.
	 */
	public float[] getMaxContrast() {
		return maxContrast;
	}



	/**
	* set threshold for low-contrast calculation
	* pixels with contrast below <i>threshold</i> are treated as empty and get no depth
	**/
	public void setThreshold(float threshold)
	{
		this.threshold = threshold;
	}

	
	
	/** return actually smoothed depth map data */
	public float[] getDepthValues()
	{
		return this.smoothedDepth;
	}

	

	/**
	*  Compute the smoothed depth map from the frames with the strongest contrast
	*/
	public void computeDepthMap()
	{
		// remove weak depths
		for (int i=0; i < this.bestFrame.length; i++) {
			// A frame of -1 marks a pixel with no depth.
			if (this.maxContrast[i] < this.threshold)		// if there is not enough support in this pixel
				this.bestFrame[i] = -1;
		}
		// saveCache writes this array, so saveCache must be called before this method.
		this.maxContrast = null;
		
		// remove background
		FloatImage maskImage = MaskCache.getMaskYUV();
		if (maskImage != null) {
			System.out.println("Got maskImageYUV");
			if  (maskImage.getWidth() == getWidth() && maskImage.getHeight() == getHeight()) {
				float[] maskYUV = maskImage.getData();
				int co = 0;
				for (int i=0; i < this.bestFrame.length; i++) {
					if (maskYUV[i] < .5f) {
						this.bestFrame[i] = -1;
						co++;
					}
				}
				System.out.println("Mask image has a total of " + co + " cleared pixels");
			} else {
				System.err.println("Mask dimensions do not match image dimensions, " + maskImage.getWidth() + " <> " + getWidth() + " or " + maskImage.getHeight() + " <> " + getHeight());
			}
			
			// The mask is dropped even when its size did not match, so it applies to at most one
			// depth map.
			MaskCache.clearMask();
		}

		// now continue with calculating a smoothed depth

		DepthRefiner refiner = new DepthRefiner(bestFrame, width, height);

		refiner.solve();

		this.smoothedDepth = refiner.reconstruct(this.radius);
	}


	
	/**
		* replace each depth by the median of its neighbourhood of <i>radius</i> pixels; radius 0 means do nothing
		*/
	private void medianFilterDepth(int radius)
	{
		if (radius==0) return;

		short[] nDepthMap = new short[bestFrame.length];
		// Sized for a full window; border windows fill only the first counter entries.
		short[] pvals     = new short[(2 * radius + 1) * (2 * radius + 1)];

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int counter = 0;
				for (int s = y - radius; s <= y + radius; s++) {
					for (int t = x - radius; t <= x + radius; t++) {
						if (s >= 0 && s < height && t >= 0 && t < width) {
							int index = s * width + t;
							pvals[counter++] = (short) (bestFrame[index]);
						}
					}
				}

				Arrays.sort(pvals, 0, counter);                                // only sort values between 0 and counter
				// Lower median for even counts: a corner with radius 1 has 4 values and takes
				// index 1. Entries of -1 sort first.
				nDepthMap[y*width + x] = pvals[(counter-1) / 2];     // take a central one
			}
		}

		for (int i=0; i<nDepthMap.length; i++)
			bestFrame[i] = nDepthMap[i];
	}



	/**
	* reset internal arrays to allow for a new image
	*/
	public void finishDepthMap()
	{
		// Depth and contrast are kept; only the image is cleared so addSecondPass can accumulate
		// from zero.
		this.frameIndex = -1;
		Arrays.fill(yData, 0f);
		Arrays.fill(uData, 0f);
		Arrays.fill(vData, 0f);
	}



	/**
	* add a frame to the final image, weighted by its distance to the smoothed depth
	*/
	public void addSecondPass(final Canvas f)
	{
		this.frameIndex++;
		int counter = 0;

		for (int v = 0; v < width * height; v++) {		// FINAL ASSEMBLY: use the calculated smoothedDepth
			// smoothed depth of the current pixel
			float support = smoothedDepth[v];
			boolean isKept = false;
			// Tent weight 1 − |frameIndex − support|: with support 2.3, frame 2 gets 0.7 and frame
			// 3 gets 0.3, summing to 1. An integer support takes one frame at full weight.
			if (frameIndex > support - 1 && frameIndex < support + 1) {	    // if this closest value comes from current frame ...
				float weight;
				if (frameIndex <= support)
					weight = 1 - (support - frameIndex);
				else
					weight = 1 - (frameIndex - support);

				yData[v] += weight * f.yData[v];
				uData[v] += weight * f.uData[v];
				vData[v] += weight * f.vData[v];
				counter++;
				if (weight >= minWeight)
					isKept = true;
			}
			// This overwrites the input frame after its values were added above; the stacked image
			// is unchanged.
			if (this.fillMissing && !isKept) {
				f.yData[v] = fillA;
				f.uData[v] = fillB;
				f.vData[v] = fillC;
			}
		}
	}



	static String imageSuffix    = "_p1image.zsy";
	static String contrastSuffix = "_p1contrast.fbin";
	static String depthSuffix    = "_p1depth.sbin";

	/**
	 * Writes the image, then per pixel in row order the contrast as big-endian floats and the
	 * frame index as big-endian shorts. I/O errors are rethrown unchecked.
	 */
	public void saveCache(File folder, String base)
	{
		if (!folder.exists() && !folder.mkdir()) {
			throw new RuntimeException("Could not create folder " + folder.getPath());
		}
		if (!folder.canWrite()) {
			throw new RuntimeException("Cannot write into folder " + folder.getPath());
		}

		try {
			String fn = new File(folder, base + DepthStacker.imageSuffix).getPath();
			ZsyFile zsy = new ZsyFile(fn);
			zsy.writeYUVImage(this);

			fn = new File(folder, base + DepthStacker.contrastSuffix).getPath();
			DataOutputStream ds = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fn)));
			try {
				for (int i=0; i<this.maxContrast.length; i++)
					ds.writeFloat(this.maxContrast[i]);
			} finally {
				ds.close();
			}

			fn = new File(folder, base + DepthStacker.depthSuffix).getPath();
			ds = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fn)));
			try {
				for (int i=0; i<this.bestFrame.length; i++)
					ds.writeShort(this.bestFrame[i]);
			} finally {
				ds.close();
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}



	/**
	 * Returns false only when the depth file is missing or unreadable; any other failure throws.
	 * Each file must hold at least width × height values.
	 */
	public boolean loadCache(File folder, String base)
	{
		boolean isSuccess = false;

		File fileDepth  = new File(folder, base + DepthStacker.depthSuffix);
		if (fileDepth.exists() && fileDepth.canRead()) {
			try {
				String fn = new File(folder, base + DepthStacker.imageSuffix).getPath();
				ZsyFile zsy = new ZsyFile(fn);
				zsy.readYUVImageInto(this);

				fn = new File(folder, base + DepthStacker.contrastSuffix).getPath();
				DataInputStream ds = new DataInputStream(new BufferedInputStream(new FileInputStream(fn)));
				try {
					for (int i=0; i<this.maxContrast.length; i++)
						this.maxContrast[i] = ds.readFloat();
				} finally {
					ds.close();
				}

				fn = new File(folder, base + DepthStacker.depthSuffix).getPath();
				ds = new DataInputStream(new BufferedInputStream(new FileInputStream(fn)));
				try {
					for (int i=0; i<this.bestFrame.length; i++)
						this.bestFrame[i] = ds.readShort();
				} finally {
					ds.close();
				}

				isSuccess = true;

			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		return isSuccess;
	}


}
