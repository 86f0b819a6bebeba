package com.quarebex.stacker.imaging;

import com.quarebex.util.ArrayUtil;
import com.quarebex.util.FloatArrays;
import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.PreferenceDefaults;
import com.quarebex.stacker.imaging.transform.WaveletTransform;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.ImageObserver;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An image stored as separate float[] Y, U and V planes. Can be built from an RGB
 * BufferedImage or from raw byte[] samples, and can be rendered back to an RGB image.
 * Allowable configurations for byte[] data are:
 * Using 1 byte per sample:<br>
 *  1. one gray sample per pixel<br>
 *  2. packed RGB samples: RGBRGBRGB...<br>
 * Using 2 bytes per sample:<br>
 *  3. one gray sample per pixel, lsb first<br>
 *  4. one gray sample per pixel, msb first<br>
 *  5. packed color RGBRGB 16-bit samples, each sample with the LSB first<br>
 *  6. packed color RGBRGB 16-bit samples, each sample with the MSB first<br>
 */
public class FloatArrayYUVImage
{
/**
 * All three planes are row-major with index y*width+x and hold width*height values each.
 */
float[] luma;
float[] chromaU;
float[] chromaV;
int width;
int height;
int dataType; // TYPE_BYTE by default or TYPE_USHORT
	ColorSpace colorSpace;
	/**
	 * Stack trace recorded when this image was allocated or last acquired. It is kept only for
	 * images wider than 3000 pixels, for dumpAllocations.
	 */
	Throwable allocationSite;


	/**
	 * Vector methods are synchronized, so add and remove are atomic. Iterating still needs the
	 * vector's own lock, which acquire takes for the pool.
	 */
	static Vector<Throwable> allocationSites = new Vector<Throwable>();
	static Vector<FloatArrayYUVImage> pool = new Vector<FloatArrayYUVImage>();
	
	/**
	 * Drop any earlier entry first so that each image has at most one recorded allocation site.
	 */
	private void trackAllocation ()
		{
		if (allocationSite!=null)
			allocationSites.remove(allocationSite);
		if (width>3000)
			{
			allocationSite = new Throwable ();
			allocationSites.add(allocationSite);
			}
		}
		
	/**
	 * Removes this image's recorded site once the object is collected, so dumpAllocations lists
	 * only live images.
	 */
	@Override
	protected void finalize ()
		{
		if (this.allocationSite != null)
			allocationSites.remove(allocationSite);
		}

	public static void dumpAllocations ()
		{
		System.out.println("=== Begin FloatArrayYUVImage dumpAllocations");
		synchronized (allocationSites)
			{
			for (Throwable t : allocationSites)
				{
				t.printStackTrace(System.out);
				}
			}
		synchronized (pool)
			{
			for (FloatArrayYUVImage f : pool)
				System.out.println("Reusable pool: width =" + f.getWidth());
			}
		System.out.println("=== End FloatArrayYUVImage dumpAllocations");
		}

	/**
	 * @return the YUV Y channel.
	 */
	public float[] getLuma() {
		return luma;
    	}

	/**
	 * @return the YUV U channel.
	 */
	public float[] getChromaU() {
		return chromaU;
    	}

	/**
	 * @return the YUV V channel.
	 */
	public float[] getChromaV() {
			return chromaV;
		}

	/**
	 * Make the chromaU and chromaV arrays available for garbage collection.
	 */
	public void dropChroma ()
		{
		chromaU = null;
		chromaV = null;
		}
	
	/**
	 * Acquire a FloatArrayYUVImage of the requested width and height for temporary use,
	 * taking it from the pool if one of that size is available.
	 * @param width
	 * @param height
	 */
	public static FloatArrayYUVImage acquire (final int width, final int height)
		{
		// The search and removal happen under one lock, so two threads can never take the same
		// pooled image.
		FloatArrayYUVImage available = null;
		synchronized (pool)
			{
			for (FloatArrayYUVImage i : pool)
				{
				if (i.getWidth()!=width || i.getHeight()!=height)
					continue;
				available = i;
				pool.remove(i);
				break;
				}
			}
		// Only an exact width and height match is reused. Otherwise fresh planes are allocated.
		if (available == null)
			available = new FloatArrayYUVImage (width,height);
		// A reused image is registered again, with the stack of this acquire call.
		available.trackAllocation();
		return available;
		}
	
	/**
	 * Drop the FloatArrayYUVImage pool, potentially enabling garbage collection.
	 */
	public static void clearPool ()
		{
		// Pooled images stay reachable until cleared, because the pool holds strong references.
		pool.clear();
		}
	
	/**
	 * Release a FloatArrayYUVImage for reuse by the pool.
	 * DO NOT USE an image after releasing it!
	 */
	public static void release (FloatArrayYUVImage image)
		{
		// The caller gives up the image here. A later acquire of the same size may hand it to
		// another thread.
		pool.add(image);
		}
	
	/**
	 * Create a FloatArrayYUVImage of the specified width and height, allocating space for the data
	 */
	public FloatArrayYUVImage (final int width, final int height)
		{
		this.width = width;
		this.height = height;
		// Rejects zero or negative sizes before any plane is allocated.
		if (this.width < 1 || this.height < 1)
			throw new IllegalArgumentException ("Invalid width =" + width + " or height = " + height);
		trackAllocation ();
		this.luma = ArrayUtil.newFloatArray (this.width * this.height);
		this.chromaU = ArrayUtil.newFloatArray (this.width * this.height);
		this.chromaV = ArrayUtil.newFloatArray (this.width * this.height);
		}
	
	/**
	 * Create a FloatArrayYUVImage around the supplied channel arrays.
	 */
	protected FloatArrayYUVImage (float[] luma, float[] chromaU, float[] chromaV, int width, int height) 
			{
			// The arrays are adopted without copying or size checks. The chroma arrays may be
			// null, as forwardTransform passes them.
			this.luma = luma;
			this.chromaU = chromaU;
			this.chromaV = chromaV;
			this.width = width;
			this.height = height;
			trackAllocation ();
			}
	
	/**
	 * Set a preferred color space.
	 */
	public void setColorSpace (ColorSpace colorSpaceIn)
		{
    		this.colorSpace = colorSpaceIn;
		}

	public ColorSpace getColorSpace2 ()
		{
    		return colorSpace;
		}

	/**
	 * Set the preferred DataBuffer data type.
	 */
	public void setDataType (int t)
		{
		dataType = t;
		}

	/**
	 * @return the preferred DataBuffer data type.
	 */
	public int getDataType2 () { return dataType; }

/**
 * Copy the part of this image inside the crop rectangle into a pooled image of
 * the same size, at the same location.
 * @param cropRect the crop rectangle. Must be a subset of this image.
 * @return the new image.
 */
public FloatArrayYUVImage crop (Rectangle cropRect)
	{
	// The result has this image's full size, and only pixels inside cropRect are written. The rest
	// keep whatever the acquired image held.
	FloatArrayYUVImage newImage = copyRegion(width, height, cropRect);
	newImage.trackAllocation ();
	return newImage;
	}

/**
 * Make a new image with all of the data copied.
 * @return copy
 */
public FloatArrayYUVImage copy ()
	{
	return duplicate ();
	}

/**
 * Export the entire image to a new FloatArrayYUVImage, same size.
 * Copies all data.
 */
private FloatArrayYUVImage duplicate ()
	{
	FloatArrayYUVImage newImage = new FloatArrayYUVImage(
	    FloatArrays.copyOf(luma, luma.length),
	    FloatArrays.copyOf(chromaU, chromaU.length),
	    FloatArrays.copyOf(chromaV, chromaV.length),
				width, height);
	newImage.setDataType(getDataType2());
	newImage.setColorSpace(getColorSpace2());
	return newImage;
	}

/**
 * Returns a new image with one column and/or one row added at the right and/or
 * bottom where needed to make both dimensions odd. The extra column and row are
 * copies of the last column and row of this image.
 *
 * @param deallocateSource if true, drop this image's channel arrays once copied
 * @return a padded copy of this image.
 */
public FloatArrayYUVImage padToOdd (boolean deallocateSource)
	{
	// For example, 4x5 becomes 5x5 and 6x8 becomes 7x9. Odd sizes, including 1x1, are kept.
	int newWidth = width, newHeight = height;
	if (newWidth%2==1) // Odd-size (including 1x1)
		;
	else
		newWidth += 1;

	if (newHeight%2==1)
		;
	else
		newHeight += 1;

	FloatArrayYUVImage newImage = new FloatArrayYUVImage (newWidth, newHeight);
    // Each source plane is released right after it is copied, so at most four large planes are
    // live instead of six. With deallocateSource true, this image has no planes afterwards.
    copyPadded (luma, newImage, newImage.luma);
    if (deallocateSource)
    	luma = null;
    copyPadded (chromaU, newImage, newImage.chromaU);
    if (deallocateSource)
    	chromaU = null;
    copyPadded (chromaV, newImage, newImage.chromaV);
    if (deallocateSource)
    	chromaV = null;

 	newImage.setDataType(getDataType2());
 	newImage.setColorSpace(getColorSpace2());

    ArrayUtil.releaseTemporary();
	return newImage;
	}

/**
 * Will make a new FloatArrayYUVImage with dimensions newWidth and newHeight and 
 * return it, filled in with the specified rectangle from this image, at 
 * the same location.
 */
public FloatArrayYUVImage copyRegion (int newWidth, int newHeight, 
		Rectangle cropRect)
	{
	// The rectangle must lie inside both this image and a newWidth x newHeight image. Pixels keep
	// their x,y position, so only the row strides differ.
	final int rectX = (int) cropRect.getX();
	final int rectWidth = (int) cropRect.getWidth();
	final int rectY = (int) cropRect.getY();
	final int rectHeight = (int) cropRect.getHeight();
	final int yLimit = rectY + rectHeight;
	FloatArrayYUVImage newImage = acquire(newWidth, newHeight);
	
	// Rows are read with stride width and written with stride newWidth.
	for (int y = rectY; y < yLimit; y++)
		{
    		System.arraycopy(luma,	y * width + rectX, 
    	    		newImage.luma,  y * newWidth + rectX,
    	    		rectWidth);
    		System.arraycopy(chromaU,	y * width + rectX, 
    	    		newImage.chromaU,  y * newWidth + rectX,
    	    		rectWidth);
    		System.arraycopy(chromaV,	y * width + rectX, 
    	    		newImage.chromaV,  y * newWidth + rectX,
    	    		rectWidth);
		}
 	newImage.setDataType(getDataType2());
 	newImage.setColorSpace(getColorSpace2());
	ArrayUtil.releaseTemporary ();
	return newImage;
	}

/**
 * Copy src into the top-left corner of dst, a channel of padded. If padded is
 * wider, the last column is replicated into its last column; if it is taller,
 * the last copied row is replicated into its last row.
 */
private void copyPadded (float[] src, FloatArrayYUVImage padded, float[] dst)
	{
	final int newWidth = padded.getWidth(),
	    		newHeight = padded.getHeight();

	// Requires padded to be at least as large as this image, exceeding it by at most one column
	// and one row.
	for (int y = 0; y < height; y++) // For all rows in the original image
		{
		System.arraycopy(src, y * width, 
                     dst, y * newWidth,
                     width); // Copy rows of original image to pad rows
		if (newWidth > width)
			dst[(y + 0) * newWidth + newWidth - 1] = src[(y + 0) * width + width - 1];
		}
	// This runs after every row is copied, so the duplicated last row already carries its padded
	// last column. That fills the corner too.
	if (newHeight > height) // Padding bottom
		System.arraycopy(dst, (height - 1) * newWidth, 
                 dst, (newHeight - 1) * newWidth,
                 newWidth);
	}



/**
 * Paste this image into image out, which is an image that must be big enough to hold it.
 */
public void pasteInto (FloatArrayYUVImage out, int atX, int atY)
	{
	// Requires atX+width <= out.width and atY+height <= out.height. Only rows are range-checked by
	// arraycopy, so too wide a paste spills into the next row.
	for (int y = 0; y < height; y++)
		{
		int inRowStart  = y * width;
		int outRowStart = (y + atY) * out.width + atX;
		System.arraycopy(luma, inRowStart, out.luma, outRowStart, width);
		System.arraycopy(chromaU, inRowStart, out.chromaU, outRowStart, width);
		System.arraycopy(chromaV, inRowStart, out.chromaV, outRowStart, width);
		}
	}


/**
 * Determine the maximum sample value for a DataBuffer type.
 *
 * @param dataType1 the DataBuffer type
 * @return 65535 for unsigned short, else 255.
 */
private int maxSampleValue (int dataType1)
	{
	// Every type except TYPE_USHORT maps to 255. That includes TYPE_INT, whose packed RGB rasters
	// yield 8-bit samples.
	int rVal = 255;
	if (dataType1==DataBuffer.TYPE_USHORT)
		rVal=65535;
	return rVal;
	}

/**
 * @return the maximum sample value for the current data type.
 */
private int currentMaxValue ()
	{
	return maxSampleValue (dataType);
	}

/**
 * Build an FloatArrayYUVImage from a BufferedImage.
 *
 * @param in the image to convert to YUV float representation
 * @param colorSpaceIn the color space to be associated with the converted FloatArrayYUVImage
 */
public FloatArrayYUVImage (BufferedImage in, ColorSpace colorSpaceIn)
	{
	final boolean debug = Profiler.isEnabled();
	if (debug)
		System.currentTimeMillis();

	final int inWidth  = in.getWidth(),
			  inHeight = in.getHeight();
	
	int selectedRotation=0;
	// Prerotation is read from the GUI settings, so this constructor needs MainFrame to exist.
	if (MainFrame.getInstance().getGUIProperties().getBoolean
			(PreferenceDefaults.prerotationSelectedKey))
		selectedRotation=(int)MainFrame.getInstance().getGUIProperties().getDouble
				(PreferenceDefaults.prerotationDegreesKey);
	final int preRotation = selectedRotation;
	// Any angle other than 0, 90, 180 or 270 leaves width and height at 0, which the check below
	// rejects.
	if (preRotation==0 || preRotation==180)
		{
		width = inWidth;
		height = inHeight;
		}
	else if (preRotation==90 || preRotation==270)
		{
		width = inHeight;
		height = inWidth;
		}
    
	if (width < 1 || height < 1)
		throw new IllegalArgumentException ("Uninitialized source image.");
	luma = ArrayUtil.newFloatArray (width * height);
	chromaU = ArrayUtil.newFloatArray (width * height);
	chromaV = ArrayUtil.newFloatArray (width * height);
	trackAllocation();

	// A grey image with alpha keeps only its grey band, as alpha is skipped for RGBA images.
	if (in.getRaster().getSampleModel().getNumBands()==2)
		{
		BufferedImage grey = ArrayUtil.newImage (inWidth, inHeight,
			in.getRaster().getSampleModel().getDataType()==DataBuffer.TYPE_USHORT ?
			BufferedImage.TYPE_USHORT_GRAY : BufferedImage.TYPE_BYTE_GRAY);
		grey.getRaster().setRect (in.getRaster().createChild (0, 0, inWidth, inHeight, 0, 0, new int[] {0}));
		in = grey;
		}
	// Single-band images are redrawn into an RGB image so that every pixel has three samples
	if (in.getRaster().getSampleModel().getNumBands()==1)
		{
		BufferedImage out=null;
		out = ArrayUtil.newImage (inWidth, inHeight, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g2d = (Graphics2D)out.createGraphics();
		g2d.drawImage (in, 0, 0, null);
		g2d.dispose();
		in = out;
		}
	ArrayUtil.releaseTemporary ();
	
// Attributes common to entire image
	colorSpace = colorSpaceIn;
	// With no color space given, the source image's own color space is used.
	if (colorSpace==null)
		{
		colorSpace = in.getColorModel().getColorSpace();
		}
	
// Pull out the data buffer
    final Raster raster   = in.getRaster ();
    // This image keeps the source sample type, so toBufferedImage renders back at the same bit
    // depth. Packed int samples are 8-bit, so they are kept as bytes.
    dataType = raster.getSampleModel().getDataType();
    if (dataType == DataBuffer.TYPE_INT)
    	dataType = DataBuffer.TYPE_BYTE;
    // Used as the per-pixel stride, so the three samples read are the first three bands and any
    // further band, such as alpha, is skipped.
    final int bands= raster.getSampleModel().getNumBands();
    // Scale factor that maps samples to the range 0..1
    final float maxValue = currentMaxValue ();
    
  // Workers claim one source row at a time from a shared counter. Each row writes a disjoint set
  // of output pixels, so the planes need no locking.
  final AtomicInteger y_ = new AtomicInteger (0);
  Parallel.execute (new Runnable() { @Override public void run ()
    {
	    final int bandsLocal = bands;
	    int scanLen = inWidth * 1;
	    // Each worker has its own row buffer, of inWidth*bands samples.
	    final int[] bmpPixels = ArrayUtil.newIntArray (scanLen * bandsLocal);
	    final int incr = 1;
	    int y;
	    while ((y = y_.getAndAdd(1)) < inHeight) 
	    	{
			int yLimit = Math.min(inHeight, y + incr), pixelOffset = 0;
		    try
		        {
			    raster.getPixels(0, y, inWidth, yLimit - y, bmpPixels);
		        }
		    catch (RuntimeException rte) { rte.printStackTrace(); }
		    for (int yy = y; yy < yLimit; yy++)
		    	{
		    	int outY;
		    	int indexIncr;
		    	// outY is where source pixel 0 of row yy lands, and indexIncr is the step per
		    	// source pixel.
		    	if (preRotation==0)
		    		{
		    		outY = yy * width;
		    		indexIncr = 1;
		    		}
		    	else if (preRotation==90)
		    		{
		    		// At 90 degrees, source (x, yy) goes to output row height-1-x, column yy. With
		    		// a 4x3 source, the output is 3 wide and 4 high, and source (0,0) lands at
		    		// index 9 (row 3, column 0).
		    		outY = (height-1)*width+yy;
		    		indexIncr = -width;
		    		}
		    	else if (preRotation==180)
		    		{
		    		// At 180 degrees, source (x, yy) goes to output row height-1-yy, column
		    		// width-1-x.
		    		outY = (height-yy)*width-1;
		    		indexIncr = -1;
		    		}
		    	else if (preRotation==270)
		    		{
		    		// At 270 degrees, source (x, yy) goes to output row x, column width-1-yy.
		    		outY = width - 1 - yy;
		    		indexIncr = width;
		    		}
		    	else
		    		throw new IllegalArgumentException("preRotation = "+preRotation);
				
				for (int x = 0; x < scanLen; x++, pixelOffset += bandsLocal, outY+=indexIncr)
					{
					// The three bands are taken in raster order, as red, green and blue, each
					// scaled to 0..1.
					float yVal = bmpPixels[pixelOffset] / maxValue;
					float uVal = bmpPixels[pixelOffset+1] / maxValue;
					float vVal = bmpPixels[pixelOffset+2] / maxValue;
					// RGB to YUV with the BT.601 weights. The U and V weights each sum to about
					// zero, so any gray gives U=V=0, and white gives Y=1.
					luma[outY] 		= (0.299F	*yVal)+(0.587F		*uVal)+(0.114F	 	*vVal);
					chromaU[outY] 	= (-0.14713F*yVal)-(0.28886F	*uVal)+(0.436F	 	*vVal);
					chromaV[outY] 	= (0.615F	*yVal)-(0.51499F	*uVal)-(0.10001F	*vVal);
					}
				}
			}
		}
	    });
	if (debug)
		System.currentTimeMillis();
	}

/**
 * Build a YUV image from raw byte data.
 * @param data the image byte array with no compression.
 * @param width image in pixels
 * @param height image in pixels
 * @param bytesPerSample number of bytes per sample, 1 or 2
 * @param samplesPerPixel number of samples per pixel. 1 for just a gray value
 *  or 3 for a packed RGB value
 * @param bigEndianSource selects the byte order of 2-byte samples
 * @param colorSpace the image color space, or null for sRGB
 */
public FloatArrayYUVImage (byte[] data, int width, int height, 
		int bytesPerSample,int samplesPerPixel, boolean bigEndianSource, ColorSpace colorSpace)
	{
	final boolean debug = Profiler.isEnabled();
	if (debug)
		System.currentTimeMillis();
	
	// For example, 100x50 pixels with 2-byte RGB samples needs 100*50*2*3 = 30000 bytes.
	if (data.length != width * height * bytesPerSample*samplesPerPixel)
		throw new IllegalArgumentException (
			"Array length of " + data.length +
			" not consistent with width=" + width + ", height=" + height 
				 + ", bytesPerSample=" + bytesPerSample + ", samplesPerPixel=" + samplesPerPixel);
	final boolean bigEndian = bigEndianSource;
	// Samples are scaled to 0..1 by the largest value their byte count can hold.
	final float maxValue;
	if (bytesPerSample == 1)
		maxValue = 255.0f;
	else
		maxValue = 65535.0f;
	dataType = (bytesPerSample == 1) ? DataBuffer.TYPE_BYTE : DataBuffer.TYPE_USHORT;
	final int preRotation;
	if (MainFrame.getInstance().getGUIProperties().getBoolean(PreferenceDefaults.prerotationSelectedKey))
		preRotation = (int) MainFrame.getInstance().getGUIProperties().getDouble(PreferenceDefaults.prerotationDegreesKey);
	else
		preRotation = 0;
	
	// Any angle other than 0, 90, 180 or 270 leaves the fields at 0, which the check below
	// rejects.
	if (preRotation==0 || preRotation==180)
		{
		this.width=width;
		this.height=height;
		}
	else if (preRotation==90 || preRotation==270)
		{
		this.width=height;
		this.height=width;
		}
	if (this.width < 1 || this.height < 1)
		throw new IllegalArgumentException ("Uninitialized source image.");
	luma = ArrayUtil.newFloatArray (this.width * this.height);
	chromaU = ArrayUtil.newFloatArray (this.width * this.height);
	chromaV = ArrayUtil.newFloatArray (this.width * this.height);
	trackAllocation();
	
	this.colorSpace = colorSpace;
	// A null color space defaults to sRGB.
	if (this.colorSpace == null)
		this.colorSpace = ColorSpace.getInstance (ColorSpace.CS_sRGB);

    // outputWidth and outputHeight are the rotated size, while myWidth and myHeight are the source
    // size. The rotation arithmetic needs both.
    final int outputWidth=this.width,outputHeight=this.height;
    final int myHeight = height;
    final int myWidth = width;
    
    final AtomicInteger y_ = new AtomicInteger (0);
    Parallel.execute (new Runnable() { @Override public void run ()
      {
      final int incr = 1;
		int dataIndex = 0;
	    int y;
	    while ((y = y_.getAndAdd(1)) < myHeight) 
	    	{
			int yLimit = Math.min(myHeight, y + incr);
		    // Each row's byte offset is computed from y alone, so rows can be handled in any order
		    // by any worker. For example, with width 100, 2 bytes and 3 samples, row 5 starts at
		    // byte 3000.
		    dataIndex = y * myWidth * bytesPerSample * samplesPerPixel;
		    for (int y_row = y; y_row < yLimit; y_row++)
		    	{
		    	int yOut;
		    	int indexIncr;
		    	if (preRotation==0)
		    		{
		    		yOut = y_row*outputWidth;
		    		indexIncr=1;
		    		}
		    	else if (preRotation==90)
		    		{
		    		yOut = (outputHeight-1)*outputWidth + y_row;
		    		indexIncr=-outputWidth;
		    		}
		    	else if (preRotation==180)
		    		{
		    		yOut = (outputHeight-y_row)*outputWidth - 1;
		    		indexIncr=-1;
		    		}
		    	else if (preRotation==270)
		    		{
		    		yOut = outputWidth - 1 - y_row;
		    		indexIncr = outputWidth;
		    		}
		    	else
		    		throw new IllegalArgumentException ("preRotation = "+preRotation);
				for (int x = 0; x < myWidth; )
					{
					float red, green, blue;
					// With one sample per pixel, the gray value is copied to all three channels,
					// which yields zero chroma.
					if (bytesPerSample==1)
						{
						red   = (data[dataIndex] & 0xff) / maxValue;
						if (samplesPerPixel==3)
							{ // color
							green = (data[dataIndex+1] & 0xff) / maxValue;
							blue  = (data[dataIndex+2] & 0xff) / maxValue;
							}
						else
							green = blue = red; // grayscale
						dataIndex += samplesPerPixel;
						}
					else // 2 bytes per sample
						{
						if (bigEndian)
							red = ((data[dataIndex] & 0xff)
								   + (data[dataIndex + 1] & 0xff) * 256) / maxValue;
						else
							red = ((data[dataIndex + 1] & 0xff)
								   + (data[dataIndex] & 0xff) * 256) / maxValue;
						if (samplesPerPixel == 3)
							{ // color
							if (bigEndian)
								{
								green = ((data[dataIndex + 2] & 0xff)
								   + (data[dataIndex + 3] & 0xff) * 256) / maxValue;
								blue = ((data[dataIndex + 4] & 0xff)
								   + (data[dataIndex + 5] & 0xff) * 256) / maxValue;
								}
							else
								{
								green = ((data[dataIndex + 3] & 0xff)
								   + (data[dataIndex + 2] & 0xff) * 256) / maxValue;
								blue = ((data[dataIndex + 5] & 0xff)
								   + (data[dataIndex + 4] & 0xff) * 256) / maxValue;
								}
							}
						else
							green = blue = red; // grayscale
						dataIndex += samplesPerPixel*2;
						}
					
				// An out-of-range output index is printed and that pixel is skipped. The rest of
				// the row continues.
				try {
					luma[yOut] 		= (0.299F	*red)+(0.587F		*green)+(0.114F	 	*blue);
					chromaU[yOut] 	= (-0.14713F*red)-(0.28886F	*green)+(0.436F	 	*blue);
					chromaV[yOut] 	= (0.615F	*red)-(0.51499F	*green)-(0.10001F	*blue);
					}
				catch (RuntimeException rte) { rte.printStackTrace(); }
					x++; yOut+=indexIncr;
					}
				}
			}
      	}
      });
	if (debug)
		System.currentTimeMillis();
	}

public BufferedImage toBufferedImage ()
	{
	// Renders the whole image at its stored sample type.
	return toImage (dataType, 0 /* padRows */, true /* allowDrawImage */);
	}

public BufferedImage toImage (final int dataBufferType, final int padRows, final boolean allowDrawImage)
	{
	return renderInto (null, dataBufferType, padRows, new Rectangle (0, 0, width, height), allowDrawImage);
	}

public BufferedImage renderInto (BufferedImage reuse, final int dataBufferType, final int padRows, 
		final Rectangle pRect, final boolean allowDrawImage)
	{
	final boolean debug = Profiler.isEnabled();
	if (debug)
		System.currentTimeMillis();
	
	// A reused image must be at least width wide and height+padRows high, and its samples must fit
	// dataBufferType.
	BufferedImage bf = reuse;
	if (bf == null)
		{
		// This 8-bit case uses a plain TYPE_INT_RGB image. Other cases build a 3-band component
		// raster in the chosen color space.
		if (dataBufferType == DataBuffer.TYPE_BYTE && allowDrawImage)
			{
			bf = ArrayUtil.newImage (width, height + padRows,
										 BufferedImage.TYPE_INT_RGB);
			}
		else if (dataBufferType == DataBuffer.TYPE_BYTE ||
				  dataBufferType == DataBuffer.TYPE_USHORT)
			{
			final WritableRaster raster2 = 
				ArrayUtil.createRaster(dataBufferType,
					width, height + padRows, 3, new Point (0, 0));
			// With the no-profile output option, samples are tagged as sRGB. Otherwise this
			// image's own color space is used.
			String outputOption = StackProject.getPreferences().getProperty(PreferenceDefaults.outputOptionKey);
			ColorSpace useColorSpace = null;
			if (outputOption.equals(PreferenceDefaults.noProfileOrTagsValue))
				{
				useColorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
				System.out.println("Trying to output unmanaged color");
				}
			else
				{
				useColorSpace = this.colorSpace;
				System.out.println("Trying to output managed color");
				}
			// ColorModel(ColorSpace cspace, boolean hasAlpha, boolean isAlphaPremultiplied, 
			// 			int transparency, int transferType)
			bf = ArrayUtil.createImage(new ComponentColorModel (useColorSpace, false, false/*alpha*/, 
							Transparency.OPAQUE, dataBufferType), raster2, false/*rasterPremultiplied*/,
							new Hashtable<Object,Object>());
			}
		else
			throw new IllegalArgumentException (
				"Unrecognized DataBuffer type=" + dataBufferType);
		}
	final BufferedImage b = bf;
	
	final WritableRaster raster = b.getRaster();
	// This must match the target raster's sample range, or the values are scaled wrongly.
	final float maxValue = maxSampleValue (dataBufferType);
	// padRows/2 gray rows go at the top and at the bottom, each across the full width, whatever
	// pRect is.
	if (padRows > 0)
		{
		final int[] data = ArrayUtil.newIntArray (3 * width);
		for (int i = 0; i < 3 * width; i++)
			data[i] = (int) (maxValue * 0.5f); // 50% gray
		for (int y = 0; y < padRows / 2; y++)
			{
			raster.setPixels (0, y, width, 1, data);
			raster.setPixels (0, height + padRows - 1 - y, width, 1, data);
			}
		}
	
	// A null pRect renders the whole image. The rectangle must lie inside the image, because the
	// row buffer holds only width pixels.
	final Rectangle pRect1 = (pRect != null)? pRect : new Rectangle(0, 0, width, height);
	final int y0  = (int) pRect1.getMinY();
	final int y1 = y0 + (int) pRect1.getHeight();
	final int x0 = (int) pRect1.getMinX();
	final int x1  = x0 + (int) pRect1.getWidth();

    final Graphics2D g = b.createGraphics();
    // The drawImage path also needs the matching preference to be enabled.
    final boolean drawImageLocal = allowDrawImage 
    			&& StackProject.getPreferences().getBoolean
    			(PreferenceDefaults.setPixelsWithDrawImageKey);
	// Rows are claimed one at a time, starting at the top of the rectangle.
	final AtomicInteger y_ = new AtomicInteger (y0);
	Parallel.execute (new Runnable() {
        @Override public void run()
          {
      		int yy;
    		ColorConverter cc = ColorConverter.getInstance();
    		int scanLen = width * 1;
    		final int[] bmpPixels = ArrayUtil.newIntArray (scanLen * 3);
    		WritableRaster wraster = null;
    		BufferedImage bimg = null;
    		while ((yy = y_.getAndAdd(1)) < y1) 
    	    	{
    			int yLimit = Math.min(y1, yy + 1), pixelOffset = 0;
    		    for (int y = yy; y < yLimit; y++)
	    			{
	    			int mIn = y * width + x0;
	    		    for (int x = x0; x < x1; x++, mIn++, pixelOffset += 3)
		    			{
	    				float Ya = luma[mIn],
	    					  Ua = chromaU[mIn],
	    					  Va = chromaV[mIn];
	    				float red, green, blue;
	    				// Inverse of the BT.601 conversion used when the image was built.
	    				red   = Ya + 1.13983F*Va;
		    			green = Ya - 0.39465F*Ua - 0.58060F*Va; 
		    			blue  = Ya + 2.03211F*Ua;
		    			
						// Each channel is clamped to 0..1 so that scaled samples never exceed
						// maxValue.
						if (red < 0)
							red = 0;
						if (red > 1)
							red = 1;
						if (green < 0)
							green = 0;
						if (green > 1)
							green = 1;
						if (blue < 0)
							blue = 0;
						if (blue > 1)
							blue = 1;

						if (cc == null)
							{
							// Rounds to nearest. For example, 0.5 at 255 gives (int)128.0 = 128.
							bmpPixels[pixelOffset  ] = (int)((red * maxValue)+0.5);
							bmpPixels[pixelOffset+1] = (int)((green * maxValue)+0.5);
							bmpPixels[pixelOffset+2] = (int)((blue * maxValue)+0.5);
							}
						else
							cc.convert(red,green,blue,bmpPixels,pixelOffset);
		    			}
		    		}

       	    	// Image rows are shifted down past the top padding.
       	    	int yPad = yy + padRows/2;
       			int rasterWidth = x1 - x0;
       			int rasterHeight = yLimit - yy;
       			if (rasterWidth > 0 && rasterHeight > 0)
       				{
    				if (drawImageLocal)
    					{
						// Each worker keeps one scratch raster and rebuilds it only when the strip
						// size changes.
						if (wraster == null || wraster.getWidth() != rasterWidth || wraster.getHeight() != rasterHeight)
							{
							wraster = raster.createCompatibleWritableRaster(rasterWidth, rasterHeight);
							bimg = new BufferedImage (b.getColorModel(), wraster, false, new Hashtable<Object,Object>());
							}
						wraster.setPixels(0, 0, rasterWidth, rasterHeight, bmpPixels);
						// All workers share one Graphics2D, so the drawImage calls are serialized.
						synchronized (g)
							{
							g.drawImage (bimg, x0, yPad, null, (ImageObserver)null);
							}
    					}
    				else
						raster.setPixels (x0, yPad, rasterWidth, rasterHeight, bmpPixels);
       				}
		    	}
			}
		});
	g.dispose();
	return b;
	}

/**
 * Zero the U and V channels. U and V are meaningless for grayscale images.
 */
public void zeroChroma ()
	{
	// Needs both chroma planes present, so it cannot follow dropChroma.
	int 	numpix = luma.length;
	for (int i = 0; i < numpix; i++)
		{ // Make it grayscale
		chromaU[i] = 0;
		chromaV[i] = 0;
		}
	}


/**
 * @return the luma channel as a FloatImage that shares this image's array.
 */
public FloatImage asPlane ()
	{
	// Writes through the returned plane change this image's luma.
	return new FloatImage (luma, width, height);
	}

/**
 * Operate on luma values assuming they are signed and adjust them so that
 * the range becomes 0 to 1.
 */
public void rescaleLuma ()
	{
	// Maps -1..1 onto 0..1. For example, -1 becomes 0, 0 becomes 0.5 and 1 becomes 1.
	int numpix = luma.length;
	for (int i = 0; i < numpix; i++)
		luma[i] = (luma[i] + 1.0f) * 0.5f;
	}


/**
 * Apply the forward wavelet transform to each component plane.
 * Also copies the DataType and colorSpace.
 */
public FloatArrayYUVImage forwardTransform ()
	{
	// Each plane is transformed separately. The result's size comes from the transform output, not
	// from this image.
	WaveletTransform wt = new WaveletTransform();
	
	FloatImage planeIn = new FloatImage (luma, width, height);
	FloatImage planeY = wt.forward (planeIn);
	
	float chromaU[] = null;
	// A dropped chroma plane stays null in the result.
	if (this.chromaU != null)
		{
		planeIn = new FloatImage (this.chromaU, width, height);
		chromaU = wt.forward (planeIn).getData();
		}

	float chromaV[] = null;
	if (this.chromaV != null)
		{
		planeIn = new FloatImage (this.chromaV, width, height);
		chromaV = wt.forward (planeIn).getData();
		}

	FloatArrayYUVImage fi = new FloatArrayYUVImage (
					planeY.getData(), chromaU, chromaV, planeY.getWidth(), planeY.getHeight());
    
	fi.setDataType(getDataType2());
	fi.setColorSpace(getColorSpace2());
	
	return fi;
	}


/**
 * Combine each channel of this image with the matching channel of other, which
 * has the given width and height, using the wavelet transform's combine operation.
 * If other is null, the operation must be WaveletTransform.OP_ADD and a new image
 * of the given size is created.
 * @return the combined image
 */
public FloatArrayYUVImage combine (FloatArrayYUVImage other, final int width,
		final int height, final Rectangle oRect, 
		final boolean eraseOther, final int operation)
	{
   	// Make space for the stuff being added, if needed
    FloatArrayYUVImage dest = other;
	// Only addition may start from an empty destination.
	if (dest == null)
		{
		if (operation == WaveletTransform.OP_ADD)
	    	dest = new FloatArrayYUVImage (width, height);
		else
			throw new IllegalArgumentException (
				"null image for expansion with add or subtract");
		}

	WaveletTransform wt = new WaveletTransform();
	// The source uses this image's size, and the destination uses the width and height parameters.
	FloatImage src = new FloatImage (luma, this.width, this.height);
	FloatImage dst = new FloatImage (dest.luma, width, height);
	wt.combine(src, dst, oRect, eraseOther, operation);

	src = new FloatImage (chromaU, this.width, this.height);
	dst = new FloatImage (dest.chromaU, width, height);
	wt.combine(src, dst, oRect, eraseOther, operation);

	src = new FloatImage (chromaV, this.width, this.height);
	dst = new FloatImage (dest.chromaV, width, height);
	wt.combine(src, dst, oRect, eraseOther, operation);
	
    dest.setDataType(getDataType2());
    dest.setColorSpace(getColorSpace2());
	
	return dest;
	}


    /**
    * @return the width of this image
    */
    public int getWidth ()
    	{ return width; }

    /**
    * @return the height of this image
    */
    public int getHeight ()
    	{ return height; }

/**
 * Where source is closer to dst than this image is, copy source's pixel into this image.
 */
public void mergeClosest (FloatArrayYUVImage dst, FloatArrayYUVImage source)
	{
	// All three images must have width*height pixels and all chroma planes present.
	final int dim = width * height;
	for (int i = 0; i < dim; i++)
		{
		// Distance squared of this image from dst
		float current =   (luma   [i] - dst.luma   [i])* (luma   [i] - dst.luma   [i]) +
							 (chromaU[i] - dst.chromaU[i])* (chromaU[i] - dst.chromaU[i]) +
							 (chromaV[i] - dst.chromaV[i])* (chromaV[i] - dst.chromaV[i]);
		// Distance squared of source from dst
		float newVal      =   (source.luma   [i] - dst.luma   [i])* (source.luma   [i] - dst.luma   [i]) +
							 (source.chromaU[i] - dst.chromaU[i])* (source.chromaU[i] - dst.chromaU[i]) +
							 (source.chromaV[i] - dst.chromaV[i])* (source.chromaV[i] - dst.chromaV[i]);

		// A strict comparison, so on a tie this image keeps its own pixel.
		if (newVal < current)
			{
		   	luma   [i] = source.luma   [i];
		   	chromaU[i] = source.chromaU[i];
		   	chromaV[i] = source.chromaV[i];
			}
		}
	}


    /**
     * Compute the range of luma values, extended to include 0..1, and scale the
     * image so that luma lies in [0..1]. The chroma channels are divided by the
     * same range.
     */
    public void normalizeRange()
    	{
    	// Starts from luma[0], so the planes must hold at least one pixel.
    	float lo = luma[0], hi = luma[0];
    	for (int i = 1; i < luma.length; i++)
    		{
    		if (luma[i] < lo)
    			lo = luma[i];
    		else if (luma[i] > hi)
    			hi = luma[i];
    		}
    	// Make sure the range is at least 0-->1
    	if (lo > 0)
    		lo = 0;
     	if (hi < 1)
    		hi = 1;
     	
     // Normalize the map
    	float range = (hi-lo);
    	// Only when the luma range is exactly 0..1 is the image left unchanged.
    	if (lo >= 0 && range == 1)
    		return; // already normalized
    	// For example, luma spanning -0.5..1.5 gives lo=-0.5 and range=2, so -0.5 maps to 0 and
    	// 1.5 to 1.
    	for (int i = 0; i < luma.length; i++)
    		{
    		luma   [i] = (luma   [i]-lo)/range;
    		// Chroma is centered on zero, so it is only scaled, not shifted.
    		chromaU[i] = (chromaU[i]  )/range;
    		chromaV[i] = (chromaV[i]  )/range;
    		}
    	}


/**
 * Test image with a blue-ish color plus two black diagonal lines.
 */
public void drawTestPattern ()
	{
	for (int y = 0; y < height; y++)
		for (int x = 0; x < width; x++)
			{
			int offset = y * width + x;
			// slope is the column the first diagonal crosses at row y, and invSlope the column of
			// the mirrored diagonal. With width 1000 and height 500, both are 500 at row 250.
			float slope = (float) y / height * width;
			float invSlope = width - slope;
			
			// Line half-width is 20
			if (java.lang.Math.abs(slope - x) < 20 || java.lang.Math.abs(invSlope - x) < 20)
				{
				luma   [offset] = 0;
				chromaU[offset] = 0;
				chromaV[offset] = 0;
				}
			else
				{ // blue-ish
				luma   [offset] =  0;
				chromaU[offset] = -0.2f;
				chromaV[offset] =  0.5f;
				}
			}
	}
}
