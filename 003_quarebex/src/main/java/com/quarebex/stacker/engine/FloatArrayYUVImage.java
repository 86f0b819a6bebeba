package com.quarebex.stacker.engine;

import com.quarebex.debug.ArrayUtil;
import com.quarebex.util.ArrayFactory;
import com.quarebex.util.GuiProperties;
import com.quarebex.debug.StringUtil;
import com.quarebex.stacker.engine.imageops.ImageOps;
import com.quarebex.stacker.engine.transform.ColorTransform;
import com.quarebex.stacker.gui.ComponentKeys;
import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.PreferenceKeys;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

/** Represents an image in YUV colorspace, holding each channel separately
 * in <code>float[]</code> arrays.
 *<p>
 * Y is as weighted in the RGB values to produce luminance.
 * U is the "blue difference component".
 * V is the "red difference component".
 */
public class FloatArrayYUVImage
{
		/** Planes used to store the Y, U and V values.
		 */
		float [] yChannel, uChannel, vChannel;
		/**
		 * Image width.
		 */
		int width;
		/**
		 * Image height
		 */
		int height;
		/**
		 * Pixel data type. See {@link java.awt.image.DataBuffer} for list.
		 * Stored so that it is retained through calculations.
		 */
		int dataType;
		/**
		 * Colorspace used for this image.  Stored for the same reason that
		 * the {@linkplain #dataType} is stored here.
		 */
		ColorSpace colorSpace;

		/**
		 * Saves what code path allocated this object.
		 * Set only for images wider than 3000 pixels.
		 */
		Throwable allocationTrace;

		/**
		 * All large allocations.
		 */
		static Vector<Throwable> allocationTraces;

		static
			{
				allocationTraces = new Vector<Throwable>();
			}

		/**
		 * Images returned for later reuse.
		 */
		static Vector<FloatArrayYUVImage> reusablePool;

		static
			{
				reusablePool = new Vector<FloatArrayYUVImage>();
			}

		/**
		 * Keeps at most one trace per object in allocationTraces; the old one is removed before a
		 * new one is added. Objects 3000 pixels wide or less are not traced.
		 */
		private void recordAllocation ()
			{
				// If we're replacing a previous one, stop tracking that one.
				if (allocationTrace != null)
					{
						allocationTraces.remove(allocationTrace);
					}

				if (width > 3000)
					{
						allocationTrace = new Throwable();
						allocationTraces.add(allocationTrace);
					}
			}

		/**
		 * Stop tracking the allocation of this object.
		 */
		@Override
		protected void finalize ()
			{
				if (allocationTrace != null)
					{
						allocationTraces.remove(allocationTrace);
					}
			}

		/**
		 * Try to free up as much memory as possible.
		 */
		private void releaseArrays ()
			{
				ArrayFactory.releaseFloatArray(uChannel);
				ArrayFactory.releaseFloatArray(vChannel);
				ArrayFactory.releaseFloatArray(yChannel);

				uChannel = null;
				vChannel = null;
				yChannel = null;
			}

		/**
		 * Null pointer safe way to call the non-static method.
		 * @param image
		 */
		public static void releaseImage (FloatArrayYUVImage image)
			{
				if (image != null)
					{
						image.releaseArrays();
					}
			}

		/**
		 * Shows what code paths allocated the tracked objects, and what is in the pool.
		 */
		public static void dumpAllocations ()
			{
				System.out.println("=== Begin FloatArrayYUVImage dumpAllocations");

				// Iterating a Vector is not atomic even though its single calls are synchronized.
				// Holding its lock keeps other threads from changing it mid-loop.
				synchronized(allocationTraces)
					{
						for (Throwable trace : allocationTraces)
							{
								trace.printStackTrace(System.out);
							}

					}
				synchronized (reusablePool)
				{
					for (FloatArrayYUVImage pooled : reusablePool)
						{
							System.out.println("Reusable pool: width =" + pooled.getWidth());
						}
				}
				System.out.println("=== End FloatArrayYUVImage dumpAllocations");
			}

		public float[] getYChannel ()
			{
				return yChannel;
			}

		public float[] getUChannel ()
			{
				return uChannel;
			}

		public float[] getVChannel ()
			{
				return vChannel;
			}

		public void releaseChroma ()
			{
				ArrayFactory.releaseFloatArray(uChannel);
				ArrayFactory.releaseFloatArray(vChannel);
				uChannel = null;
				vChannel = null;
			}

		/**
		 * Return an image of the given size.  If no image of the right size is available
		 * in the pool, allocate a new one.
		 * @param width
		 * @param height
		 * @return
		 */
		public static FloatArrayYUVImage acquire (int width, int height)
			{
				FloatArrayYUVImage result = null;

				synchronized (reusablePool)
					{
						// Look for a reusable one.
						for (FloatArrayYUVImage image : reusablePool)
							{
								if (image.getWidth() == width && image.getHeight() == height)
									{
										result = image;
										// The break must follow the remove at once; going on with
										// the for-each after removing from the Vector would throw
										// ConcurrentModificationException.
										reusablePool.remove(image);
										break;
									}
							}
					}
				if (result == null)
					{
						result = new FloatArrayYUVImage (width, height);
					}
				// Pooled images are traced again on reuse; recordAllocation drops any earlier
				// trace first.
				result.recordAllocation();
				return result;
			}

		/**
		 * Clear the pool.
		 */
		public static void clearPool ()
			{
				reusablePool.clear();
			}

		/**
		 * If it isn't needed now, return it here so that it might be reused.
		 * @param image
		 */
		public static void returnToPool (FloatArrayYUVImage image)
			{
				// There is no duplicate check. An image must be returned only once and not used
				// afterwards, or acquire could hand it to two callers.
				reusablePool.add(image);
			}

		/**
		 * Create a new object of the specified size.
		 * @param width	In pixels.
		 * @param height	In pixels.
		 */
		public FloatArrayYUVImage (final int width, final int height)
			{
				this.width = width;
				this.height = height;

				// Dimensions are checked before any tracking or allocation.
				if ((this.width < 1) || (this.height < 1))
					{
						throw new IllegalArgumentException("Invalid width =" + width + " or height = " + height);
					}

				recordAllocation();

				// width * height must fit in an int.
				yChannel = ArrayFactory.newFloatArray(this.width * this.height);
				uChannel = ArrayFactory.newFloatArray(this.width * this.height);
				vChannel = ArrayFactory.newFloatArray(this.width * this.height);
			}

		/**
		 * Create an image using existing arrays.
		 * @param y	Luminosity.
		 * @param u	First color dimension.
		 * @param v	Second color dimension.
		 * @param width
		 * @param height
		 */
		protected FloatArrayYUVImage (final float [] y, final float [] u, final float [] v,
                final int width, final int height)
			{
				// Arrays are used as given, with no size check; each must hold width * height
				// values, or be null where callers allow it.
				yChannel = y;
				uChannel = u;
				vChannel = v;
				this.width = width;
				this.height = height;
				recordAllocation();
			}

		/**
		 * Save the colorspace used for this image.
		 * @param colorSpace
		 */
		public void setColorSpace (final ColorSpace colorSpace)
			{
				this.colorSpace = colorSpace;
			}

		/**
		 * Get the colorspace used for this image.
		 * @return {@linkplain ColorSpace} object
		 */
		public ColorSpace getColorSpace2 ()
			{
				return colorSpace;
			}

		/**
		 * Save the data type used for this image.
		 * @param dataType	Field from {@link java.awt.image.DataBuffer}.
		 */
		public void setDataType (final int dataType)
			{
				this.dataType = dataType;
			}

		/**
		 * Get the data type used for this image.
		 * @return
		 */
		public int getDataType2 ()
			{
				return dataType;
			}

		/**
		 * Get a new object which is a deep copy of the image.
		 * @return
		 */
		public FloatArrayYUVImage copy ()
			{
				return deepCopy();
			}

		/**
		 * Generate a deep copy.
		 * @return FloatArrayYUVImage with same image data as this one.
		 */
		private FloatArrayYUVImage deepCopy ()
			{
				// All three channels must be present; after releaseChroma or releaseArrays the
				// length reads throw NullPointerException.
				FloatArrayYUVImage result = new FloatArrayYUVImage(
								ArrayUtil.copyOf(yChannel, yChannel.length),
								ArrayUtil.copyOf(uChannel, uChannel.length),
								ArrayUtil.copyOf(vChannel, vChannel.length),
								width,
								height);
				result.setDataType(this.getDataType2());
				result.setColorSpace(getColorSpace2());
				return result;
				}

		/**
		 * Get an odd-height and odd-width copy.  If either height or width is
		 * already odd, that dimension is not changed.  Added pixels repeat the
		 * last column and row.
		 * @param destructive	Source object will not be used after the method returns,
		 * so its channels are dropped as they are copied.
		 * @return New object with odd dimensions.
		 */
		public FloatArrayYUVImage padToOdd (boolean destructive)
			{
				FloatArrayYUVImage result = null;

				// Example: 4x3 becomes 5x3, and 5x7 stays 5x7.
				int newWidth = (width % 2 == 1) ? width : width + 1;
				int newHeight = (height % 2 == 1) ? height : height + 1;
				result = new FloatArrayYUVImage(newWidth, newHeight);

				padRows(yChannel, result, result.yChannel);
				// Dropping each source channel once it is copied lets that memory be reclaimed
				// before the next channel is copied.
				if (destructive)
					{
						yChannel = null;
					}
				padRows(uChannel, result, result.uChannel);
				if (destructive)
					{
						uChannel = null;
					}
				padRows(vChannel, result, result.vChannel);
				if (destructive)
					{
						vChannel = null;
					}
				result.setDataType(this.getDataType2());
				result.setColorSpace(this.getColorSpace2());
				ArrayFactory.checkMemoryUsage();
				return result;
				}

		/**
		 * Copy part of the source image into an image of the specified size,
		 * at the same coordinates.
		 * @param targetWidth	How wide the target image should be.
		 * @param targetHeight  How high the target image should be.
		 * @param bounds  Rectangle describing the portion of the source image
		 * to fill the target image.
		 * @return
		 */
		public FloatArrayYUVImage copyRegion (		int targetWidth,
										 								int targetHeight,
										 								final Rectangle bounds)
			{
				final int left = (int)(bounds.getX());
				final int width = (int)(bounds.getWidth());
				final int top = (int)(bounds.getY());
				final int bottom = top + (int)(bounds.getHeight());

				final FloatArrayYUVImage result = FloatArrayYUVImage.acquire(targetWidth, targetHeight);

				int sourceIndex, targetIndex;

				for (int row = top; row < bottom; row++)
					{
						// Source index starts off as the left edge of this row.
						sourceIndex = row * this.width + left;
						// Source and target use the same (row, left) coordinates but different
						// strides. The local width is the copied span, while this.width is the
						// source stride. Example: left 10, row 5, targetWidth 100 gives
						// targetIndex 510. Pixels outside bounds keep whatever the acquired image
						// already held.
						targetIndex = row * targetWidth + left;

						System.arraycopy(yChannel, sourceIndex, result.yChannel, targetIndex, width);
						System.arraycopy(uChannel, sourceIndex, result.uChannel, targetIndex, width);
						System.arraycopy(vChannel, sourceIndex, result.vChannel, targetIndex, width);
					}
				result.setDataType(this.getDataType2());
				result.setColorSpace(this.getColorSpace2());
				ArrayFactory.checkMemoryUsage();

				return result;
				}

		/**
		 * Copy the area inside the rectangle into a new image of the same size.
		 * @param rectangle	Area to copy. Not null.
		 * @return
		 */
		public FloatArrayYUVImage crop (final Rectangle rectangle)
			{
				FloatArrayYUVImage result = copyRegion(width, height, rectangle);
				// copyRegion already traced this image through acquire; recordAllocation replaces
				// that trace rather than adding a second one.
				result.recordAllocation();
				return result;
				}

		/**
		 * Copy data from sourceArray to (larger sized) targetArray, taking
		 * care of padding edges.
		 * @param sourceArray	Source array, has this instance's dimensions.
		 * @param targetImage	Target image, larger.
		 * @param targetArray Target array for storing data.
		 */
		private void padRows (float [] sourceArray, FloatArrayYUVImage targetImage,
			float [] targetArray)
			{
				int targetWidth = targetImage.getWidth();
				int targetHeight = targetImage.getHeight();

				for (int row = 0; row < height; row++)
					{
						System.arraycopy(sourceArray, row * width, targetArray,
							row * targetWidth, width);
						if (targetWidth > width)
							{
								// Repeats the last source pixel into the new last column. Example:
								// width 4 to 5, so target index row*5+4 gets source index row*4+3.
								targetArray[row * targetWidth + targetWidth - 1] =
									sourceArray[row * width + width - 1];
							}
					}

				if (targetHeight > height)
					{
						// Copies the already padded last row, so the new bottom-right corner also
						// gets the source's corner value. Only the final row and column are
						// filled, so the target may be at most one larger in each dimension.
						System.arraycopy(targetArray, (height - 1) * targetWidth,
							targetArray, (targetHeight - 1) * targetWidth, targetWidth);
					}
			}

		/**
		 * Copy all data from this image into a specified starting location in
		 * the target image.
		 * @param targetImage	Destination image.  Can be larger than source image.
		 * @param destLeft	Left edge for copying contents in.
		 * @param destTop	Top edge for copying contents in.
		 */
		public void copyInto (FloatArrayYUVImage targetImage,
												 int destLeft,
												 int destTop)
			{
				int sourceIndex, targetIndex;
				for (int row = 0; row < height; row++)
					{
						sourceIndex = row * width;
						// The target must be at least destLeft + width wide and destTop + height
						// tall; otherwise rows spill into the next row or past the array end.
						targetIndex = (row + destTop) * targetImage.width + destLeft;
						System.arraycopy(yChannel, sourceIndex,
							targetImage.yChannel, targetIndex, width);
						System.arraycopy(uChannel, sourceIndex,
							targetImage.uChannel, targetIndex, width);
						System.arraycopy(vChannel, sourceIndex,
							targetImage.vChannel, targetIndex, width);
					}
			}

		/**
		 * Determine how to interpret float[] image data to produce integer values
		 * for the RGB channels.  Any type other than USHORT and FLOAT is treated as 8 bits.
		 * @param imageDataType Field from {@link java.awt.image.DataBuffer}
		 * @return
		 */
		private float sampleScale (int imageDataType)
			{
				// Maps a data type to the full-scale sample value. BYTE and any unlisted type give
				// 255, USHORT gives 65535, FLOAT gives 1.
				float result = 255;
				if (imageDataType == DataBuffer.TYPE_USHORT)
					{
						result = 65535;
					}
				if (imageDataType == DataBuffer.TYPE_FLOAT)
					{
						result = 1f;
					}
				return result;
			}

		/**
		 * Use the data type that has already been set on the object.
		 */
		private float defaultSampleScale ()
			{
				return sampleScale(dataType);
			}

		/**
		 * Compute the crop rectangles for this image, using the overall crop
		 * chosen in the preferences if it is enabled and valid.
		 * @throws RuntimeException if the rotation is not a multiple of 90 in [0, 270].
		 * @throws IllegalArgumentException if the image is empty.
		 * Invalid crop preferences are treated as if they are not set.
		 * @param rotation	Rotation in increments of 90.
		 * @param w	Image width in pixels.
		 * @param h	Image height in pixels.
		 * @return Rectangle [2].  The crop rectangle in unrotated source pixels arrives in
		 * the first array element and the crop rectangle after rotation arrives
		 * in the second.
		 */
		Rectangle [] computeRotatedRects (final int rotation, final int w, final int h)
			{
				int imageWidth, imageHeight;
				// For 90 and 270 the crop is chosen in rotated coordinates, so width and height
				// swap.
				if (rotation == 0 || rotation == 180)
					{
						imageWidth = w;
						imageHeight = h;
						}
				else if (rotation == 90 || rotation == 270)
					{
						imageWidth = h;
						imageHeight = w;
						}
				else
					{
						throw new RuntimeException("Illegal prerotation value: " + rotation);
				}
				if (imageWidth < 1 || imageHeight < 1)
					{
						throw new IllegalArgumentException("Uninitialized source image.");
					}

				int cropX, cropY, cropWidth, cropHeight;

				GuiProperties preferences = StackProject.getPreferences();
				String chosenCropString = preferences.getProperty(PreferenceKeys.OVERALL_CROP).trim();
				int [] chosenCropValues = null;

				final boolean overallCropChosen = preferences.getBoolean(PreferenceKeys.OVERALL_CROP_ENABLED);

				if (overallCropChosen)
					{
						try
							{
								chosenCropValues = StringUtil.parseIntArray(chosenCropString);
							}
						catch (final Exception e1)
							{
								chosenCropValues = null;
							}
					}

				if (overallCropChosen && (chosenCropValues != null) && ((chosenCropValues.length == 4) || (chosenCropValues.length == 2)))
					{
						// Width and height are the last two entries; accept their absolute values.
						final int translatedCropWidth = Math.max(1, Math.abs(chosenCropValues[chosenCropValues.length - 2]));
						final int translatedCropHeight = Math.max(1, Math.abs(chosenCropValues[chosenCropValues.length - 1]));

						cropWidth = Math.min(imageWidth, translatedCropWidth);
						cropHeight = Math.min(imageHeight, translatedCropHeight);

						// Centers the crop when only width and height are given. Example: a
						// 4000x3000 image with crop "1000,800" gives x=1500, y=1100.
						int defaultCropX = (imageWidth - cropWidth) / 2;
						int defaultCropY = (imageHeight - cropHeight) / 2;

						// If just the width and height were specified, assume centering.
						if (chosenCropValues.length == 4)
							{
								defaultCropX = Math.abs(chosenCropValues[0]);
								defaultCropY = Math.abs(chosenCropValues[1]);
							}

						// In either case, clip to allow room.
						cropX = Math.min(defaultCropX, imageWidth - cropWidth);
						cropY = Math.min(defaultCropY, imageHeight - cropHeight);

					}
				else
					{
						// Invalid user choice or user choice not turned on, use defaults.
						cropX = 0;
						cropY = 0;
						cropWidth = imageWidth;
						cropHeight = imageHeight;
					}

				// Rectangle describing the source pixels being used.
				Rectangle cropRectanglePreRotation = null;

				Rectangle cropRectangleAfterRotation = new Rectangle(
					cropX, cropY,
					cropWidth, cropHeight);

				// Map the crop rectangle back into unrotated source coordinates.
				if (rotation == 0)
					{
						cropRectanglePreRotation = new Rectangle(cropRectangleAfterRotation.x, cropRectangleAfterRotation.y,
							cropRectangleAfterRotation.width, cropRectangleAfterRotation.height);
					}
				else if (rotation == 90)
					{
						// Maps the rotated crop back to the source for a 90 turn. Example: w=4000,
						// h=3000 gives a 3000x4000 rotated image; a rotated crop (0,0,1000,800)
						// becomes source (3200,0,800,1000).
						cropRectanglePreRotation = new Rectangle(
							w - cropRectangleAfterRotation.y - cropRectangleAfterRotation.height,
							cropRectangleAfterRotation.x, cropRectangleAfterRotation.height,
							cropRectangleAfterRotation.width);
					}
				else if (rotation == 180)
					{
						cropRectanglePreRotation = new Rectangle(
							w - cropRectangleAfterRotation.x - cropRectangleAfterRotation.width,
							h - cropRectangleAfterRotation.y - cropRectangleAfterRotation.height,
							cropRectangleAfterRotation.width, cropRectangleAfterRotation.height);
					}
				else if (rotation == 270)
					{
						cropRectanglePreRotation = new Rectangle(cropRectangleAfterRotation.y,
																	h - cropRectangleAfterRotation.x - cropRectangleAfterRotation.width,
																	cropRectangleAfterRotation.height,
																	cropRectangleAfterRotation.width);

					}

				Rectangle [] result = new Rectangle [2];
				result[0] = cropRectanglePreRotation;
				result[1] = cropRectangleAfterRotation;
				return result;
			}

		/**
		 * Translate EXIF orientation string to integer.
		 * @param exifOrientation	EXIF Orientation tag string.
		 * @return	Value in {0, 90, 180, 270}
		 */
		int exifToRotation (final String exifOrientation)
			{
				// Let the user turn off EXIF-based rotation.
				final boolean disabledByUser = MainFrame.getInstance().getGUIProperties()
					.getBoolean(PreferenceKeys.IGNORE_EXIF_ORIENTATION);
				int preRotation = 0;
				if (disabledByUser)
					{
						// No rotation from this source.
						// In particular,
						// don't try to interpret the exif string.
					}
				else if ("<none specified>".equals(exifOrientation))
					{
						// Nothing to do.
					}
				else if ("Top, left side (Horizontal / normal)".equals(exifOrientation))
					{
						// Nothing to do.
					}
				else if ("Left side, bottom (Rotate 270 CW)".equals(exifOrientation))
					{
						// The EXIF tags name clockwise turns, while preRotation counts
						// counterclockwise ones. That is why "Rotate 270 CW" maps to 90 and
						// "Rotate 90 CW" maps to 270.
						preRotation = 90;
					}
				else if ("Right side, top (Rotate 90 CW)".equals(exifOrientation))
					{
						preRotation = 270;
					}
				else if ("Bottom, right side (Rotate 180)".equals(exifOrientation))
					{
						preRotation = 180;
					}
				else
					{
						System.out.println("Unexpected value for exifOrientation: [" + exifOrientation + "]");
					}
				return preRotation;
			}

		/**
		 * Create a YUV image from a BufferedImage.  Note that the alpha channel
		 * is lost.
		 * @param oldImage	Image to be converted to a YUV image.
		 * @param colorSpace	The colorspace that corresponds to this image.
		 * If it is null, the colorspace of the image's color model is used.
		 */
		public FloatArrayYUVImage (BufferedImage oldImage,
			final ColorSpace colorSpace)
			{
				boolean trackTime = DebugFlags.isEnabled();
				// Construction time is always reported.
				trackTime = true;
				long startTime = 0;
				if (trackTime) startTime = System.currentTimeMillis();

				int width0 = oldImage.getWidth();
				int height0 = oldImage.getHeight();

				int preRotation = 0;

				// Optional user-specified rotation, added to the EXIF rotation.
				if (MainFrame.getInstance().getGUIProperties().getBoolean(PreferenceKeys.PRE_ROTATION_ENABLED))
					{
						preRotation += (int) MainFrame.getInstance().getGUIProperties().getFloat(PreferenceKeys.PRE_ROTATION);
					}

				preRotation += exifToRotation((String) oldImage.getProperty("EXIF Orientation"));
				// Only one 360 is taken off, so the sum must be a multiple of 90 from 0 to 630.
				// Example: 270 + 270 = 540 becomes 180. Anything else makes computeRotatedRects
				// throw.
				if (preRotation >= 360)
					{
						preRotation -= 360;
					}
				System.out.println("in FloatArrayYUVImage, final preRot = " + preRotation);

				Rectangle[] rects = computeRotatedRects(preRotation, width0, height0);

				// Chosen region after rotation.
				Rectangle cropRectangleAfterRotation = rects[1];

				// The same region in source pixels.
				final Rectangle cropRectanglePreRotation = rects[0];

				// Now we know how big the output will be.
				width = cropRectangleAfterRotation.width;
				height = cropRectangleAfterRotation.height;

				yChannel = ArrayFactory.newFloatArray(width * height);
				uChannel = ArrayFactory.newFloatArray(width * height);
				vChannel = ArrayFactory.newFloatArray(width * height);

				recordAllocation();

				// The pixel loop reads three samples per pixel, so single-band images are first
				// drawn into TYPE_INT_RGB. That raster's getPixels yields three 0..255 bands, so
				// TYPE_INT is kept as TYPE_BYTE.
				// A grey image with alpha keeps only its grey band, as alpha is skipped for RGBA images.
				if (oldImage.getRaster().getSampleModel().getNumBands() == 2)
					{
						final BufferedImage greyImage =
							ArrayFactory.newBufferedImage(oldImage.getWidth(), oldImage.getHeight(),
								oldImage.getRaster().getSampleModel().getDataType() == DataBuffer.TYPE_USHORT ?
								BufferedImage.TYPE_USHORT_GRAY : BufferedImage.TYPE_BYTE_GRAY);
						greyImage.getRaster().setRect(oldImage.getRaster().createChild(0, 0,
							oldImage.getWidth(), oldImage.getHeight(), 0, 0, new int[] {0}));
						oldImage = greyImage;
					}
				if (oldImage.getRaster().getSampleModel().getNumBands() == 1)
					{
						// Convert single-band images to RGB.
						final BufferedImage newImage =
							ArrayFactory.newBufferedImage(oldImage.getWidth(), oldImage.getHeight(),
								BufferedImage.TYPE_INT_RGB);
						final Graphics2D g2 = newImage.createGraphics();
						g2.drawImage(oldImage, 0, 0, null);
						g2.dispose();
						oldImage = newImage;
					}

				ArrayFactory.checkMemoryUsage();

				final BufferedImage source = oldImage;
				this.colorSpace = colorSpace;
				if (this.colorSpace == null)
					{
						this.colorSpace = source.getColorModel().getColorSpace();
					}
				final Raster raster = source.getRaster();

				dataType = raster.getSampleModel().getDataType();
				if (dataType == DataBuffer.TYPE_INT)
					{
						dataType = DataBuffer.TYPE_BYTE;
					}
				final int bands = raster.getSampleModel().getNumBands();
				final float scale = defaultSampleScale();

				final int width11 = width;
				final int preRotation1 = preRotation;

				final AtomicInteger nextRow = new AtomicInteger(cropRectanglePreRotation.y);
				CoreCounter.runParallel( new Runnable() {
					@Override
					public void run ()
						{
							// One buffer per worker, sized for a single row of the crop with all
							// bands.
							final float [] tempBuffer = ArrayFactory.newFloatArray(
								cropRectanglePreRotation.width * 1 * bands);

							int yy;
							// Workers take one source row at a time from the shared counter, so
							// each row is converted by exactly one thread.
							while ((yy = nextRow.getAndAdd(1)) < cropRectanglePreRotation.y + cropRectanglePreRotation.height)
								{
									int endY = Math.min(cropRectanglePreRotation.y + cropRectanglePreRotation.height, yy + 1);

									try
										{
											raster.getPixels(cropRectanglePreRotation.x, yy,
												cropRectanglePreRotation.width,
												endY - yy, tempBuffer);
										}
									catch (final RuntimeException e1)
										{
											e1.printStackTrace();
										}

									// index within the buffer that we copy from.
									int i = 0;
									for (int y = yy; y < endY; y++)
										{
											int relativeY = y - cropRectanglePreRotation.y;

											// Index within the yuv arrays that we're storing into,
											// accounting for preRotation.

											int imageIndex;
											int indexIncrement;

											if (preRotation1 == 0)
												{
													imageIndex = relativeY * width11;
													indexIncrement = 1;
												}
											else if (preRotation1 == 90)
												{
													// Rotation values here are counterclockwise quarter
													// turns. For 90, source row relativeY becomes output
													// column relativeY, and successive source pixels
													// move one output row up. So the source top-right
													// pixel lands at the output top-left.
													imageIndex = (height - 1) * width11 + relativeY;
													indexIncrement = -width11;
												}
											else if (preRotation1 == 180)
												{
													// Fills the mirrored row from its right end
													// backward. Example: width 4, height 3, relativeY 0
													// starts at index 11.
													imageIndex = (height - relativeY) * width11 - 1;
													indexIncrement = -1;
												}
											else if (preRotation1 == 270)
												{
													// Source row relativeY becomes output column
													// width-1-relativeY, filled downward one row at a
													// time.
													imageIndex = width11 - 1 - relativeY;
													indexIncrement = width11;
												}
											else
												{
													throw new IllegalArgumentException("preRotation = " + preRotation1);
												}

											float r, g, b;
											float uu, vv, yTemp;

											for (int x = 0; x < cropRectanglePreRotation.width; x++)
												{
													// RGB component values normalized to the
													// range 0.0-1.0.
													r = tempBuffer[i] / scale;
													g = tempBuffer[i + 1] / scale;
													b = tempBuffer[i + 2] / scale;

													// Store the Y, U, and V components as indexed.
													yTemp = 0.299f * r + 0.587f * g + 0.114f * b;
													uu = -0.14713f * r - 0.28886f * g + 0.436f * b;
													vv = 0.615f * r - 0.51499f * g - 0.10001f * b;
													yChannel[imageIndex] = yTemp;
													uChannel[imageIndex] = uu;
													vChannel[imageIndex] = vv;

													// Skip to the next pixel; bands after the third (e.g. alpha) are ignored.
													i += bands;

													// Increment the index by the proper delta.
													imageIndex += indexIncrement;
												}

										}
								}
						}
					});
				if (trackTime)
					{
						long endTime = System.currentTimeMillis();
						System.out.println("YUV image construction = " +
							0.001 * (endTime - startTime) + " seconds");
					}
			}

		/**
		 * Initializer from raw interleaved 8-bit or 16-bit sample data, with one
		 * (grayscale) or at least three samples per pixel.
		 * @param byteArrayEtc	Pixel data.
		 * @param width	Image width.
		 * @param height	Image height.
		 * @param bytesPerSample	Number of bytes in each sample (1 or 2).
		 * @param samplesPerPixel	Number of samples per pixel.
		 * @param bigEndian	Byte order flag for 16-bit samples; when true the first
		 * byte of each sample is the low byte.
		 * @param useColorSpace	Colorspace used to interpret this image; sRGB if null.
		 * @param exifOrientation	EXIF Orientation tag string.
		 */
		public FloatArrayYUVImage (final byte [] byteArrayEtc, final int width, final int height,
			final int bytesPerSample, final int samplesPerPixel, final boolean bigEndian,
			final ColorSpace useColorSpace, String exifOrientation)
			{
				boolean trackTime = DebugFlags.isEnabled();
				// Construction time is always reported.
				trackTime = true;
				long startTime = 0;
				if (trackTime) startTime = System.currentTimeMillis();

				// Example: 100x50 RGB at 2 bytes per sample needs 100*50*2*3 = 30000 bytes.
				if (byteArrayEtc.length != width * height * bytesPerSample * samplesPerPixel)
					{
						throw new IllegalArgumentException(
							"Array length of " + byteArrayEtc.length + " not consistent with width=" + width + ", height="
								+ height + ", bytesPerSample=" + bytesPerSample + ", samplesPerPixel=" + samplesPerPixel);
				}

				// Only bytesPerSample 1 gives 255; any other value is read as 16-bit with 65535.
				final float scale = (bytesPerSample == 1) ? 255f : 65535f;
				dataType = (bytesPerSample == 1) ? DataBuffer.TYPE_BYTE : DataBuffer.TYPE_USHORT;

				int width0 = width;
				int height0 = height;

				int preRotation = 0;

				// Optional user-specified rotation, added to the EXIF rotation.
				if (MainFrame.getInstance().getGUIProperties().getBoolean(PreferenceKeys.PRE_ROTATION_ENABLED))
					{
						preRotation += (int) MainFrame.getInstance().getGUIProperties().getFloat(PreferenceKeys.PRE_ROTATION);
					}
				preRotation += exifToRotation(exifOrientation);
				if (preRotation >= 360)
					{
						preRotation -= 360;
					}

				Rectangle[] rects = computeRotatedRects(preRotation, width0, height0);

				// Region in source pixels.
				final Rectangle cropRectanglePreRotation = rects[0];

				final Rectangle cropRectangleAfterRotation = rects[1];

				this.width = cropRectangleAfterRotation.width;
				this.height = cropRectangleAfterRotation.height;

				// Data store. Allocate: Y, U, V components.
				yChannel = ArrayFactory.newFloatArray(this.width * this.height);
				uChannel = ArrayFactory.newFloatArray(this.width * this.height);
				vChannel = ArrayFactory.newFloatArray(this.width * this.height);

				recordAllocation();

				colorSpace = useColorSpace;
				// Default to sRGB.
				if (colorSpace == null)
					{
						colorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
					}

				final int width11 = this.width;
				final int preRotation1 = preRotation;

				final AtomicInteger nextRow = new AtomicInteger(cropRectanglePreRotation.y);
				CoreCounter.runParallel( new Runnable() {
					@Override
					public void run ()
						{
							int yy;
							while ((yy = nextRow.getAndAdd(1)) < cropRectanglePreRotation.y + cropRectanglePreRotation.height)
								{
									final int endY = Math.min(cropRectanglePreRotation.y + cropRectanglePreRotation.height, yy + 1);

									// Inside this Runnable, width is the constructor parameter
									// (the full source width), not the output width. So z starts
									// at the byte offset of the crop's left edge in source row yy.
									// Example: width 100, crop x 10, 3 one-byte samples: row 2
									// starts at (200+10)*3 = 630.
									int z = (yy * width + cropRectanglePreRotation.x) * (bytesPerSample * samplesPerPixel); // Account for cropping in same line.

									for (int y = yy; y < endY; y++)
										{
											int relativeY = y - cropRectanglePreRotation.y;

											// Index within the yuv arrays that we're storing into,
											// accounting for preRotation.

											int imageIndex;
											int indexIncrement;

											if (preRotation1 == 0)
												{
													imageIndex = relativeY * width11;
													indexIncrement = 1;
												}
											else if (preRotation1 == 90)
												{
													// Qualified with this, because the parameter height
													// is the uncropped source height, not the output
													// height.
													imageIndex = (FloatArrayYUVImage.this.height - 1) * width11 + relativeY;
													indexIncrement = -width11;
												}
											else if (preRotation1 == 180)
												{
													imageIndex = (FloatArrayYUVImage.this.height - relativeY) * width11 - 1;
													indexIncrement = -1;
												}
											else if (preRotation1 == 270)
												{
													imageIndex = width11 - 1 - relativeY;
													indexIncrement = width11;
												}
											else
												{
													throw new IllegalArgumentException("preRotation = " + preRotation1);
												}

											float r, g, b;
											float uu, vv, yTemp;
											for (int x = 0; x < cropRectanglePreRotation.width; x++)
												{
													if (bytesPerSample == 1)
														{
															// RGB component values normalized to the
															// range 0.0-1.0.
															r = 0xff & byteArrayEtc[z];
															r /= scale;
															if (samplesPerPixel >= 3)
																{
																	g = 0xff & byteArrayEtc[z + 1];
																	g /= scale;
																	b = 0xff & byteArrayEtc[z + 2];
																	b /= scale;
																	// Samples past the third, such as alpha, are
																	// skipped.
																	z += samplesPerPixel;
																}
															else
																{
																	// Input is grayscale.
																	g = r;
																	b = r;
																	z += samplesPerPixel;
																}
														}
													else
														{
															// 16-bits/channel case.
															if (bigEndian)
																{
																	// Low byte first.
																	r = (0xff & byteArrayEtc[z]) + 256 * (0xff & byteArrayEtc[z + 1]);
																}
															else
																{
																	// High byte first.
																	r = (0xff & byteArrayEtc[z + 1]) + 256 * (0xff & byteArrayEtc[z]);
																}
															// Two bytes give at most 65535, so r lands in 0..1.
															// Example: bytes 52 then 18 with the low byte first
															// give 52 + 256*18 = 4660.
															r /= scale;
															if (samplesPerPixel >= 3)
																{
																	if (bigEndian)
																		{
																			// Low byte first.
																			g = (0xff & byteArrayEtc[z + 2]) + 256 * (0xff & byteArrayEtc[z + 3]);
																			b = (0xff & byteArrayEtc[z + 4]) + 256 * (0xff & byteArrayEtc[z + 5]);
																		}
																	else
																		{
																			// High byte first.
																			g = (0xff & byteArrayEtc[z + 3]) + 256 * (0xff & byteArrayEtc[z + 2]);
																			b = (0xff & byteArrayEtc[z + 5]) + 256 * (0xff & byteArrayEtc[z + 4]);
																		}
																	g /= scale;
																	b /= scale;
																	// Advances two bytes for every sample, so samples
																	// past the third are skipped.
																	z += 2 * samplesPerPixel;
																}
															else
																{
																	// Grayscale
																	g = r;
																	b = r;
																	z += 2 * samplesPerPixel;
																}
														}
													// Store the Y, U, and V components as indexed.
													try
														{
															yTemp = 0.299f * r + 0.587f * g + 0.114f * b;
															uu = -0.14713f * r - 0.28886f * g + 0.436f * b;
															vv = 0.615f * r - 0.51499f * g - 0.10001f * b;

															yChannel[imageIndex] = yTemp;
															uChannel[imageIndex] = uu;
															vChannel[imageIndex] = vv;
														}
													catch (final RuntimeException e)
														{
															e.printStackTrace();
														}
													// Increment the index by the proper delta.
													imageIndex += indexIncrement;
												}

										}
								}
						}
					});

				if (trackTime)
					{
						final long endTime = System.currentTimeMillis();
						System.out.println("YUV image construction from byte array = " +
							0.001 * (endTime - startTime) + " seconds");
					}
			}

		/**
		 * Create a BufferedImage that has the same pixel data as this image,
		 * using this image's data type and managed color.
		 * @return New {@linkplain java.awt.image.BufferedImage}.
		 */
		public BufferedImage toBufferedImage ()
			{
				return toImage(dataType, 0, true);
			}

		/**
		 * Render the whole image into a new image.
		 * @param dataType
		 * @param rowsAdded
		 * @param managedColor
		 * @return
		 */
		public BufferedImage toImage (final int dataType, final int rowsAdded, final boolean managedColor)

			{
				return renderTo(null, dataType, rowsAdded,
					new Rectangle(0, 0, width, height), managedColor);
			}

		/**
		 * Render part or all of this object to the specified image, creating a new one if
		 * {@code nullOrArgb} is null.
		 * @param nullOrArgb	To use a user-specified image, just send it in.  If not,
		 * 				this will be null and {@code dataType} will be respected.
		 * @param dataType  {@code DataBuffer.TYPE_BYTE} (8 bit) or {@code DataBuffer.TYPE_USHORT} (16 bit).
		 * @param rowsAdded		Number of grey rows added, half at the top and half at the bottom.
		 * @param bounds			Rectangle in the image to convert (could be entire
		 * 								object).  Null means the entire object.
		 * @param managedColor		True if we're doing image output which should be
		 * 								color-managed. False if we're, e.g., copying to
		 * 								the clipboard, which isn't color-managed.
		 * @return	Returns object if {@code nullOrArgb} was non-null.  Otherwise, new object.
		 */
		public BufferedImage renderTo (BufferedImage nullOrArgb, final int dataType,
			final int rowsAdded,	Rectangle bounds, final boolean managedColor)
			{
				final boolean trackTime = DebugFlags.isEnabled();
				long startTime = 0;
				if (trackTime)
					{
						startTime = System.currentTimeMillis();
					}

				// Get an object with the right characteristics:
				BufferedImage targetImage = nullOrArgb;

				if (targetImage == null)
					{
						// Managed 8-bit output goes to TYPE_INT_RGB. Other 8-bit and all 16-bit
						// output use an interleaved three-band raster, whose color model carries
						// the chosen colorspace.
						if (dataType == DataBuffer.TYPE_BYTE && managedColor)
							{
								targetImage = ArrayFactory.newBufferedImage(width,height+rowsAdded,
																																	BufferedImage.TYPE_INT_RGB);
							}
						else if (dataType == DataBuffer.TYPE_BYTE || dataType == DataBuffer.TYPE_USHORT)
							{
								final WritableRaster imageRaster =
									ArrayFactory.newInterleavedRaster(
										dataType, width,  height + rowsAdded, 3, new Point(0, 0));

								// -- Decide whether to produce managed or unmanaged color.

								final String outputDevice = StackProject.getPreferences().getProperty(PreferenceKeys.COLOR_OUTPUT_MODE);

								ColorSpace outColorSpace = null;

								// The raster built above always has three bands, so a colorspace
								// with another component count cannot describe it and sRGB is used
								// instead.
								if (this.colorSpace.getNumComponents() != 3)
									{
										// Without three samples/pixel, force unmanaged color.
										outColorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
										System.out.println("Warning: incompatible colorspace, getNumComponents() ="
											+ this.colorSpace.getNumComponents() + " != 3, falling back to unmanaged color.");
									}
								else if (outputDevice.equals(PreferenceKeys.UNMANAGED_COLOR_MODE)
									|| StackProject.getPreferences().getBoolean(PreferenceKeys.FORCE_UNMANAGED_COLOR))
									{
										// Use unmanaged color (sRGB color-space).
										outColorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
										System.out.println("Trying to output unmanaged color");
									}
								else
									{
										// Managed color uses the colorspace for the image.
										outColorSpace = this.colorSpace;
										System.out.println("Trying to output managed color");
									}

								targetImage = ArrayFactory.newBufferedImage(
									new ComponentColorModel(outColorSpace, false, false,
	                                Transparency.OPAQUE,
	                                dataType),
	                    imageRaster, false, new Hashtable());
							}
						else
							{
								throw new IllegalArgumentException("Unrecognized DataBuffer type=" + dataType);
						}
					}
				final BufferedImage target = targetImage;

				// We have ready our storage area.
				final WritableRaster targetRaster = target.getRaster();
				final float scale = sampleScale(dataType);

				final ColorTransform colorTransform;
				// Turn the color transform on only for managed 8-bit output, if the
				// user wants it and it is licensed.
				ColorTransform transform = null;
				// The transform is built only for managed 8-bit output with the display preference
				// set and the component licensed. Otherwise colorTransform stays null and values
				// pass straight through.
				if (dataType == DataBuffer.TYPE_BYTE && managedColor
					&& MainFrame.getInstance().getGUIProperties().getBoolean(PreferenceKeys.DISPLAY_COLOR_MANAGEMENT)
					&& MainFrame.getLicenseManager().isLicensed(ComponentKeys.COLOR_MANAGEMENT))
					{
						transform = ColorTransform.forColorSpace(colorSpace);
					}
				colorTransform = transform;

				if (rowsAdded > 0)
					{
						final int rowsAccounted = rowsAdded / 2;

						// One row of grey, three samples per pixel. A supplied target therefore
						// needs a three-band raster.
						int[] tempBuffer = ArrayFactory.newIntArray(3 * width);

						for (int i = 0; i < 3 * width; i++)
							{
								// Mid grey in the output range. Example: 8-bit gives (int)127.5 =
								// 127; 16-bit gives 32767.
								tempBuffer[i] = (int)(scale * 0.5f);
							}
						// Fill the added rows at the top and bottom with mid grey.
						for (int i = 0; i < rowsAccounted; i++)
							{
								targetRaster.setPixels(0, i, width, 1, tempBuffer);
								targetRaster.setPixels(0, height + rowsAdded - 1 - i, width, 1, tempBuffer);
							}
					}

				if (bounds == null)
					{
						bounds = new Rectangle(0, 0, width, height);
					}

				final int topTrim = (int) bounds.getMinY();
				final int bottomTrim = topTrim + (int) bounds.getHeight();
				final int leftTrim = (int) bounds.getMinX();
				final int rightTrim = leftTrim + (int) bounds.getWidth();

				final Graphics2D g2 = target.createGraphics();

				final boolean useDrawImage = managedColor
					&& StackProject.getPreferences().getBoolean(PreferenceKeys.USE_DRAW_IMAGE);

				final AtomicInteger nextRow = new AtomicInteger(topTrim);
				final BufferedImage target1 = target;
				CoreCounter.runParallel( new Runnable() {
					@Override
					public void run ()
						{
							final ColorConverter colorConverter = ColorConverter.getInstance();

							// One row per worker, three samples per pixel, so a supplied target
							// must have a three-band raster.
							final int [] rowBuffer = ArrayFactory.newIntArray(width * 1 * 3);

							int y;
							final float [] colorIn = new float [3];
							final float [] yuvc = new float [3];
							int bufferIndex;
							WritableRaster channelRaster = null;
							BufferedImage channelImage = null;
							while ((y = nextRow.getAndAdd(1)) < bottomTrim)
								{
									final int endY = Math.min(bottomTrim, y + 1);
									// Each counter step covers a single row, so the buffer
									// restarts at 0 for each row.
									bufferIndex = 0; // store pixels into buffer at index 0.
									for (int relativeY = y; relativeY < endY; relativeY++) // row iterator in our data.
										{
											// Index into our data arrays, at x=leftTrim.
											int index = (relativeY) * width + leftTrim;
											for (int relativeX = leftTrim; relativeX < rightTrim; relativeX++)
												{
													float yTemp = yChannel[index];
													float uu = uChannel[index];
													float vv = vChannel[index];

													// Inverse of the forward YUV matrix used in the
													// constructors. Example: Y=1, U=0, V=0 gives
													// r=g=b=1.
													float r = yTemp + 1.13983f * vv;
													float g = yTemp - 0.39465f * uu - 0.58060f * vv;
													float b = yTemp + 2.03211f * uu;

													// Force to valid range.
													if (r < 0)
														{
															r = 0;
														}
													if (r > 1)
														{
															r = 1;
														}

													if (g < 0)
														{
															g = 0;
														}
													if (g > 1)
														{
															g = 1;
														}

													if (b < 0)
														{
															b = 0;
														}
													if (b > 1)
														{
															b = 1;
														}

													// Applied after clamping, so the transform always
													// gets inputs in 0..1.
													if (colorTransform != null)
														{
															// Apply the color transform.
															colorIn[0] = r;
															colorIn[1] = g;
															colorIn[2] = b;
															colorTransform.transform(colorIn, yuvc, false);
															r = yuvc[0];
															g = yuvc[1];
															b = yuvc[2];
														}
													if (colorConverter == null)
														{
															// Rounds to nearest. Example: 0.5 * 255 + 0.5 =
															// 128.0 gives 128.
															rowBuffer[bufferIndex++] = (int)(r * scale + 0.5);
															rowBuffer[bufferIndex++] = (int)(g * scale + 0.5);
															rowBuffer[bufferIndex++] = (int)(b * scale + 0.5);
														}
													else
														{
															colorConverter.convert(r, g, b, rowBuffer, bufferIndex);
															bufferIndex += 3;
														}

													index++;
												}
										}

									// Shifts image rows down past the grey rows added at the top.
									final int ry = y + rowsAdded / 2;
									final int width = rightTrim - leftTrim;
									final int height = endY - y;
									if (width > 0 && height > 0) // Skip empty regions.
										{
										if (useDrawImage)
											{
												if (channelRaster == null
												||  channelRaster.getWidth() != width
												||  channelRaster.getHeight() != height)
												{
													// Recreated only when the region size changes, so a
													// worker reuses one scratch image for all its rows.
													channelRaster = targetRaster.createCompatibleWritableRaster(width, height);
													channelImage = new BufferedImage(target1.getColorModel(),
																						channelRaster, false, new Hashtable());
													}

												channelRaster.setPixels(0, 0, width, height, rowBuffer);
												// Graphics2D is shared by all workers, so drawImage
												// calls are serialized on it.
												synchronized(g2)
													{
														g2.drawImage(channelImage, leftTrim, ry, null, null);
													}
											}
										else
											{
												// Direct raster write. It skips the color conversion
												// drawImage would apply.
												targetRaster.setPixels(leftTrim, ry, width, height, rowBuffer);
											}
									}
								}

						}
					});

				g2.dispose();
				return target;
			}

		/**
		 * Make the image grey, removing color information, leaving luminosity.
		 */
		public void zeroChroma ()
			{
				// Both chroma channels must be non-null and as long as the Y channel.
				int length = yChannel.length;
				for (int i = 0; i < length; i++)
					{
						uChannel[i] = 0f;
						vChannel[i] = 0f;
					}
			}

		/**
		 * Get the luminance channel, but not as a FloatArrayYUVImage.
		 * @return
		 */
		public FloatImage asPlane ()
			{
				return new FloatImage(yChannel, width, height);
			}

		/**
		 * Map luminance from the range -1..1 to the range 0..1.
		 */

		public void scaleToUnit ()
			{
				int length = yChannel.length;
				for (int i = 0; i < length; i++)
					{
						// Example: -1 becomes 0, 0 becomes 0.5 and 1 stays 1. U and V are left
						// alone.
						yChannel[i] = (yChannel[i] + 1f) * .5f;
					}
			}

		/**
		 * Return a new image with each available channel filtered by {@linkplain ImageOps}.
		 */
		public FloatArrayYUVImage denoise ()
			{
				ImageOps imageOps = new ImageOps();
				FloatImage luminance = imageOps.denoise(new FloatImage(yChannel, width, height));
				float [] uFloats = null;
				float [] vFloats = null;
				// A released chroma channel stays null in the result instead of failing.
				if (uChannel != null)
					{
						uFloats = imageOps.denoise(new FloatImage(uChannel, width, height)).getData();
					}

				if (vChannel != null)
					{
						vFloats = imageOps.denoise(new FloatImage(vChannel, width, height)).getData();
					}

				// Result dimensions come from the denoised luminance, not from this image.
				FloatArrayYUVImage result = new FloatArrayYUVImage(luminance.getData(), uFloats, vFloats,
					luminance.getWidth(), luminance.getHeight());

				result.setDataType(this.getDataType2());
				result.setColorSpace(this.getColorSpace2());
				return result;
			}

		/**
		 * Combine both images channel by channel into the right image, applying
		 * the requested operation.
		 * @param rightImage	FloatArrayYUVImage being used as the right-hand
		 * 			operand and receiving the result.  May be null only for
		 * 			{@code op = ImageOps.MASK}, in which case a new image is created.
		 * @param width	Width of the right image.
		 * @param height	Height of the right image.
		 * @param anchoringRect	Bounding rectangle used to position the images.
		 * @param anchorIsLeft	True if the left operand is the anchor.
		 * @param op	{@linkplain ImageOps} operation constant.
		 */

		public FloatArrayYUVImage combine (FloatArrayYUVImage rightImage, int width, int height,
			Rectangle anchoringRect, boolean anchorIsLeft, int op)
			{
				if (rightImage == null)
					{
						if (op == ImageOps.MASK)
							{
								rightImage = new FloatArrayYUVImage(width, height);
							}
						else
							{
								throw new IllegalArgumentException("null image for expansion with add or subtract");
						}
					}

				ImageOps imageOps = new ImageOps();

				// This image uses its own dimensions, while the right image uses the width and
				// height passed in; the two may differ.
				imageOps.combine(
					new FloatImage(yChannel, this.width, this.height),
					new FloatImage(rightImage.yChannel, width, height),
					anchoringRect, anchorIsLeft, op);

				imageOps.combine(
					new FloatImage(uChannel, this.width, this.height),
					new FloatImage(rightImage.uChannel, width, height),
					anchoringRect, anchorIsLeft, op);

				imageOps.combine(
					new FloatImage(vChannel, this.width, this.height),
					new FloatImage(rightImage.vChannel, width, height),
					anchoringRect, anchorIsLeft, op);

				rightImage.setDataType(this.getDataType2());
				rightImage.setColorSpace(this.getColorSpace2());

				return rightImage;
			}

		/**
		 * Image width.
		 * @return width value.
		 */
		public int getWidth ()
			{
				return width;
			}

		/**
		 * Image height.
		 * @return height value.
		 */
		public int getHeight ()
			{
				return height;
			}

		/**
		 * For each pixel, replace this image's value with the secondary operand's
		 * if that one is closer to the reference.  Alters this image's data as a side-effect!
		 * @param reference	Image with whose value the two operands are compared.
		 * @param secondaryOperand	Image offering alternative value if closer to
		 * 		reference than this image.
		 */
		public void selectNearer (final FloatArrayYUVImage reference, final FloatArrayYUVImage secondaryOperand)
			{
				float yValue;
				float uValue;
				float vValue;
				float yRef;
				float uRef;
				float vRef;
				float primaryDistance2;
				float secondaryDistance2;
				for (int offset = 0; offset < width * height; offset++)
					{

						// Squared distances from reference in YUV space.
						yRef = yChannel[offset] - reference.yChannel[offset];
						uRef = uChannel[offset] - reference.uChannel[offset];
						vRef = vChannel[offset] - reference.vChannel[offset];
						primaryDistance2 = yRef * yRef + uRef * uRef + vRef * vRef;

						yValue = secondaryOperand.yChannel[offset] - reference.yChannel[offset];
						uValue = secondaryOperand.uChannel[offset] - reference.uChannel[offset];
						vValue = secondaryOperand.vChannel[offset] - reference.vChannel[offset];
						secondaryDistance2 = yValue * yValue + uValue * uValue + vValue * vValue;

						// Strict comparison, so on a tie this image keeps its own value.
						if (secondaryDistance2 < primaryDistance2)
							{
								yChannel[offset] = secondaryOperand.yChannel[offset];
								uChannel[offset] = secondaryOperand.uChannel[offset];
								vChannel[offset] = secondaryOperand.vChannel[offset];
								}

					}
			}

		/**
		 * Stretch luminance so that its range covers at least 0 to 1,
		 * scaling the chroma channels by the same factor.
		 */
		public void stretchRange ()
			{

				float objectMin = yChannel[0];
				float objectMax = objectMin;
				float stretchSpread;
				float stretchBase;
				int i;

				for (i = 1; i < yChannel.length; i++)
					{
						if (yChannel[i] < objectMin)
							{
								objectMin = yChannel[i];
								}
						else if (yChannel[i] > objectMax)
							{
								objectMax = yChannel[i];
								}
					}

				// The range is widened to include 0 and 1, so data already inside 0..1 is left
				// unchanged.
				if (objectMin > 0f)
					{
						objectMin = 0f;
						}

				if (objectMax < 1)
					{
						objectMax = 1f;
						}

				stretchSpread = objectMax - objectMin;
				stretchBase = objectMin;

				// Example: Y from -0.2 to 1.3 gives base -0.2 and spread 1.5. Then 1.3 maps to 1
				// and -0.2 maps to 0.
				if (stretchBase < 0 || stretchSpread != 1f)
					{
						for (int y = 0; y < yChannel.length; y++)
							{
								yChannel[y] = (yChannel[y] - stretchBase) / stretchSpread;
								// Chroma is centered on zero, so it is only scaled, not shifted.
								uChannel[y] = uChannel[y] / stretchSpread;
								vChannel[y] = vChannel[y] / stretchSpread;
							}
					}
			}

		/**
		 * Paint a test pattern in the image, overwriting.
		 */
		public void paintTestPattern ()
			{
				for (int y = 0; y < height; y++)
					{
						for (int x = 0; x < width; x++)
							{
								final int index = y * width + x;
								float diagonal = (float) y / height * width;
								float antidiagonal = width - diagonal;
								// Two diagonal bands about 40 pixels wide, Y and chroma zero, so
								// they render black.
								if (Math.abs(diagonal - x) < 20 || Math.abs(antidiagonal - x) < 20)
									{
										yChannel[index] = 0f;
										uChannel[index] = 0f;
										vChannel[index] = 0f;
										}
								else
									{
										yChannel[index] = 0f;
										// Rendered, this gives r about 0.57 with g and b clamped
										// to 0, a red background behind the black bands.
										uChannel[index] = -0.2f;
										vChannel[index] = 0.5f;
										}
							}
					}
			}

		/**
		 * Convert the supplied rgb triplet to yuv.  Alpha is not handled.
		 * @param rgb	Source rgb triplet, normalized to 1 (that is, R, G, and B
		 * 	are supplied in [0..1] as referenced to the max for this colorspace).
		 * @param yuv	Yuv array (maybe pre-allocated) into which the yuv values
		 * 	should be stored.  If null, new one allocated in this routine.
		 * @return	Yuv array containing YUV components.
		 */
		public static float [] rgbToYuv (final float [] rgb, float [] yuv)
			{
				final float r = rgb[0];
				final float g = rgb[1];
				final float b = rgb[2];
				if (yuv == null)
					{
						yuv = new float[3];
					}

				// Store the Y, U, and V components as indexed.
				final float y = 0.299f * r + 0.587f * g + 0.114f * b;
				final float u = -0.14713f * r - 0.28886f * g + 0.436f * b;
				final float v = 0.615f * r - 0.51499f * g - 0.10001f * b;
				yuv[0] = y;
				yuv[1] = u;
				yuv[2] = v;
				return yuv;
			}

		/**
		 * Intended to go with {@linkplain #rgbToYuv (float[], float[])}.
		 * This produces float RGB triplet from integers, e.g., 0..255.
		 * @param rgb	Integer-valued RGB triplet.
		 * @param yuv	Supplied or new YUV triplet.
		 * @return	Supplied or new YUV triplet.
		 */
		public static float [] intRgbToYuv (final int [] rgb, float [] yuv)
			{
				final float [] temp = new float[3];
				for (int i = 0; i < 3; i++)
					{
						// Expects 0..255 inputs. Example: 255 becomes 1.0; larger values give
						// components above 1.
						temp[i] = rgb[i] / 255f;
						}
				return rgbToYuv(temp, yuv);
			}
	}
