package com.quarebex.stacker.engine.imageops;

import com.quarebex.stacker.engine.Canvas;
import com.quarebex.stacker.engine.DoubleImage;
import com.quarebex.stacker.engine.FloatImage;
import com.quarebex.stacker.engine.ValidRegionDescriptor;
import com.quarebex.stacker.engine.ParallelRunner;
import com.quarebex.stacker.gui.PreferenceDefaults;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JOptionPane;

/*
 * Routines for general resampling of images.
 */
public class ImageResampler {

	/**
	 * Kernel used by every resample method. selectKernel replaces it at the start of each call,
	 * and all worker threads of that call read the same instance.
	 */
	InterpolationKernel kernel;
	
	/**
	 * Name compared against the PreferenceDefaults values in selectKernel. It starts as the 4x4
	 * spline choice and is overwritten with that choice when an unrecognised name is seen.
	 */
	String kernelName = PreferenceDefaults.spline4x4Value;
	
	/**
	 * Static, so the unknown-kernel warning is printed at most once across all instances in the
	 * process.
	 */
	static boolean substitutionReported = false;

	/**
	 * Stores the name without checking it. The name is only resolved, and an unknown one replaced,
	 * when the next resample call runs selectKernel.
	 */
	public void setKernelName(String name) {
		kernelName = name;
	}
	
	/**
	 * Tests kernelName against the PreferenceDefaults values in order; the cubic choice is matched
	 * by prefix with startsWith rather than equals. Each call builds a fresh kernel object, so no
	 * kernel state from an earlier resample carries into the next one.
	 */
	private void selectKernel() {
		if (kernelName.equals(PreferenceDefaults.spline4x4Value))
			kernel = new Spline4x4Kernel();
		else if (kernelName.equals(PreferenceDefaults.nearestNeighborValue))
			kernel = new NearestNeighbourKernel();
		else if (kernelName.equals(PreferenceDefaults.lanczos4x4Value)) {
			// The Lanczos branches differ only in the constructor argument and, for the last 16x16
			// pair, in the separable flag.
			LanczosKernel sk = new LanczosKernel(2);
			sk.setSeparable(true);
			kernel = sk;
		}
		else if (kernelName.equals(PreferenceDefaults.lanczos6x6Value)) {
			LanczosKernel sk = new LanczosKernel(3);
			sk.setSeparable(true);
			kernel = sk;
		}
		else if (kernelName.equals(PreferenceDefaults.lanczos8x8Value)) {
			LanczosKernel sk = new LanczosKernel(4);
			sk.setSeparable(true);
			kernel = sk;
		}
		else if (kernelName.equals(PreferenceDefaults.lanczos10x10Value)) {
			LanczosKernel sk = new LanczosKernel(5);
			sk.setSeparable(true);
			kernel = sk;
		}
		else if (kernelName.equals(PreferenceDefaults.lanczos12x12Value)) {
			LanczosKernel sk = new LanczosKernel(6);
			sk.setSeparable(true);
			kernel = sk;
		}
		else if (kernelName.equals(PreferenceDefaults.lanczos14x14Value)) {
			LanczosKernel sk = new LanczosKernel(7);
			sk.setSeparable(true);
			kernel = sk;
		}
		else if (kernelName.equals(PreferenceDefaults.lanczos3La4x4Value)) {
			// These two named choices use the same cubic kernel with a fixed alpha set directly
			// rather than parsed from the name.
			BicubicAKernel bk = new BicubicAKernel();
			bk.setAlpha(-0.7952);
			kernel = bk;
		}
		else if (kernelName.equals(PreferenceDefaults.lanczos8La4x4Value)) {
			BicubicAKernel bk = new BicubicAKernel();
			bk.setAlpha(-0.92857);
			kernel = bk;
		}
		else if (kernelName.startsWith(PreferenceDefaults.cubicAPrefixValue)) {
			BicubicAKernel bk = new BicubicAKernel();
			// Default alpha, kept when the text after the prefix does not parse. Example: prefix +
			// "-0.75" gives alphaStr "-0.75" and alpha -0.75; prefix + "abc" shows the dialog and
			// leaves -0.5.
			bk.setAlpha(-0.5);
			String alphaStr = kernelName.substring(PreferenceDefaults.cubicAPrefixValue.length());
			try {
				double alpha = Double.parseDouble(alphaStr);
				bk.setAlpha(alpha);
				System.out.println("Using interpolating parameter " + alpha);
			} catch (NumberFormatException ne) {
				// Reported through a modal dialog with a null parent. The kernel is still assigned
				// below with the default alpha.
				JOptionPane.showMessageDialog(null,
					"Ignored illegal bicubic interpolator description \""
					+ alphaStr + "\"", "Illegal value", JOptionPane.ERROR_MESSAGE);
			}
			kernel = bk;
		}
		else if (kernelName.equals(PreferenceDefaults.lanczos16x16Value)) {
			LanczosKernel sk = new LanczosKernel(8);
			sk.setSeparable(true);
			kernel = sk;
		}
		else if (kernelName.equals(PreferenceDefaults.lanczos16x16NonsepValue)) {
			LanczosKernel sk = new LanczosKernel(8);
			// Same size as the separable 16x16 entry, but resampleColor will then ask it for a
			// full 2D weight table instead of two 1D weight arrays.
			sk.setSeparable(false);
			kernel = sk;
		}
		
		else if (kernelName.equals(PreferenceDefaults.spline6x6Value)) {
		    kernel = new SixTapKernel();
		}
		else {
			if (!substitutionReported) {
				System.err.println("Unknown interpolation kernel type: "+kernelName);
				System.err.println("Substituted bicubic");
				substitutionReported = true;
			}
			// Writing the fallback name back means later calls match the first branch, and the
			// stored name matches the kernel actually in use.
			kernelName = PreferenceDefaults.spline4x4Value;// give back the value we are actually using
			kernel = new Spline4x4Kernel();
		}
	}
	
	/**
	 * Single-channel float resampling. Unlike resampleColor, it always treats the kernel as
	 * separable, fills weight arrays it allocates itself, and does not divide interior results by
	 * weight totals.
	 */
	@SuppressWarnings("unused")
	private void resampleFloat(final FloatImage source, final ValidRegionDescriptor sourceMask, 
			final FloatImage target, final ValidRegionDescriptor targetMask, final AffineTransform tform)
	throws NoninvertibleTransformException {
		
		selectKernel();
		
		final int sourceWidth = source.getWidth(), sourceHeight = source.getHeight();
		final int targetWidth = target.getWidth(), targetHeight = target.getHeight();
		// Each target pixel is mapped back into the source, so tform maps source to target and
		// must be invertible; otherwise NoninvertibleTransformException propagates to the caller
		// before any work starts.
		final AffineTransform inverse = tform.createInverse();
		
		final float [] sourceArray = source.getData();
		final float [] targetArray = target.getData();
		
		// Only this rectangle decides which pixels take the fast interior path. Pixels outside it
		// but inside the image still go through the clamped edge path.
		final Rectangle sourceMaskBounds = sourceMask.getValidRectangle();
		
		// Reset before the parallel pass. The pass itself only ever calls setValid with false, so
		// unmarked pixels keep whatever state reset gave them.
		targetMask.reset();
		
		// Shared row counter: each thread claims the next jobSize rows with getAndAdd until the
		// counter passes the height. Example: jobSize 4 and height 10 give chunks 0-3, 4-7 and
		// 8-9; later claims of 12 and up end the loop.
		final AtomicInteger firstRow = new AtomicInteger();
		final int jobSize = ParallelRunner.defaultThreads;
		final int finalTargetHeight = targetHeight;
		ParallelRunner.runParallel( new Runnable() {
			public void run() {

				// Point buffers and weight arrays are per thread, so threads share only the
				// images, masks and kernel.
				double [] srcPt = new double[2], dstPt = new double[2]; 

				int k = kernel.size();
				// Number of taps before the centre. Example: k=4 gives k2=1, so taps cover columns
				// sourceColInt-1 to sourceColInt+2.
				int k2 = (k-1)/2;

				// These four bounds give the range of integer positions whose full k by k
				// footprint lies inside the mask rectangle. Example: x=0, width=100, k=4 gives
				// left=1 and right=97, and position 97 reads columns 96 to 99.
				int left = sourceMaskBounds.x + k2;
				int right = sourceMaskBounds.x + sourceMaskBounds.width - k + k2;
				int top = sourceMaskBounds.y + k2;
				int bottom = sourceMaskBounds.y + sourceMaskBounds.height - k + k2;
				float [] xWeights = new float[k];
				float [] yWeights = new float[k];

				int startTargetRow;
				while ((startTargetRow = firstRow.getAndAdd(jobSize)) < finalTargetHeight) {
					int stopTargetRow = Math.min(finalTargetHeight, startTargetRow+jobSize);
					for (int targetRow=startTargetRow; targetRow<stopTargetRow; ++targetRow)
						for (int targetCol=0; targetCol<targetWidth; ++targetCol) {
			    		 
							dstPt[0] = targetCol;
							dstPt[1] = targetRow;
							inverse.transform(dstPt, 0, srcPt, 0, 1);
			    
							float sourceColEst = (float) srcPt[0];
							float sourceRowEst = (float) srcPt[1];
			    
							// The cast truncates toward zero, so -0.5 gives 0 and xFrac -0.5. Such
							// points fall below left and go to the edge path.
							int sourceColInt = (int) sourceColEst;
							int sourceRowInt = (int) sourceRowEst;
			    
							float xFrac = sourceColEst - sourceColInt;
							float yFrac = sourceRowEst - sourceRowInt;
			    
							// See if we can use the interior paths
							if (sourceColInt >= left && sourceColInt <= right
									&& sourceRowInt >= top && sourceRowInt <= bottom) {

								// Separable weights for this position are written into the
								// thread's own xWeights and yWeights.
								kernel.computeWeights(xFrac, xWeights);
								kernel.computeWeights(yFrac, yWeights);
								float y = 0;
								// Index of the first tap row in the row-major source. It is
								// advanced by one row per pass, while gr walks across the k
								// columns.
								int gr0 = (sourceRowInt - k2) * sourceWidth;
								for (int kRow=0; kRow<k; ++kRow) {
									float x = 0;
									int gr = gr0 + (sourceColInt - k2);
									for (int kCol=0; kCol<k; ++kCol) {
										x += xWeights[kCol] * sourceArray[gr];
										++gr;
									}
									y += yWeights[kRow] * x;
									gr0 += sourceWidth;
								}
		        
								targetArray[targetRow*targetWidth + targetCol] = y;
							}
							else {
								//////////////////////////////////////////////////////////
								// We need to use the substitute path to deal with edges
								//////////////////////////////////////////////////////////
		        
								// Set (xFrac,yFrac) to something over which the kernel
								// is well behaved
								boolean insideX = true, insideY = true;
								// Only estimates outside the whole image count as invalid. Points
								// inside the image but near the mask edge stay valid and are
								// sampled with clamping.
								if (sourceColEst < 0) {
									insideX = false;
									sourceColEst = 0;
									// A zero fraction gives the weights for a sample exactly on an
									// integer position.
									xFrac = 0;
								}
								else if (sourceColEst >= sourceWidth) {
									insideX = false;
									sourceColEst = sourceWidth - 1;
									xFrac = 0;
								}
								if (sourceRowEst < 0) {
									insideY = false;
									sourceRowEst = 0;
									yFrac = 0;
								}
								else if (sourceRowEst >= sourceHeight) {
									insideY = false;
									sourceRowEst = sourceHeight - 1;
									yFrac = 0;
								}
								if (!insideX || !insideY)
									targetMask.setValid(targetRow, targetCol, false);

								kernel.computeWeights(xFrac, xWeights);
								kernel.computeWeights(yFrac, yWeights);
								float weight = 0;
								float x = 0;
								for (int kRow=0; kRow<k; ++kRow) {
									int sourceRow = sourceRowInt + kRow - k2;
									// Clamping repeats the border row or column for taps that fall
									// outside the image.
									if (sourceRow < 0)
										sourceRow = 0;
									if (sourceRow >= sourceHeight)
										sourceRow = sourceHeight - 1;
									for (int kCol=0; kCol<k; ++kCol) {
										int sourceCol = sourceColInt + kCol - k2;
										if (sourceCol < 0)
											sourceCol = 0;
										if (sourceCol >= sourceWidth)
											sourceCol = sourceWidth - 1;
										float w = xWeights[kCol] * yWeights[kRow];
										weight += w;
										x += w * sourceArray[sourceRow*sourceWidth + sourceCol];
									}
								}
		        
								// Dividing by the summed weights keeps the result on the scale of
								// the source values, whatever total the clamped taps have.
								targetArray[targetRow*targetWidth + targetCol] = x / weight;
							}
				}
			}
		}});
		
	}

	
	/**
	 * Multi-threaded version for double images
	 */
	public void resampleDouble(final DoubleImage source, final ValidRegionDescriptor sourceMask, 
			final DoubleImage target, final ValidRegionDescriptor targetMask, final AffineTransform tform)
	throws NoninvertibleTransformException {
		
		// Same steps as the float routine, but public and in double precision throughout, with the
		// kernel filling double weight arrays.
		selectKernel();
		
		final int sourceWidth = source.getWidth(), sourceHeight = source.getHeight();
		final int targetWidth = target.getWidth(), targetHeight = target.getHeight();
		final AffineTransform inverse = tform.createInverse();
		
		final double [] sourceArray = source.getData();
		final double [] targetArray = target.getData();
		
		final Rectangle sourceMaskBounds = sourceMask.getValidRectangle();
		
		// As in the float routine, the pass only clears validity, so reset must come first.
		targetMask.reset();
		
		final AtomicInteger firstRow = new AtomicInteger();
		final int jobSize = ParallelRunner.defaultThreads;
		final int finalTargetHeight = targetHeight;
		ParallelRunner.runParallel( new Runnable() {
			public void run() {

				double [] srcPt = new double[2], dstPt = new double[2]; 

				int k = kernel.size();
				int k2 = (k-1)/2;

				int left = sourceMaskBounds.x + k2;
				int right = sourceMaskBounds.x + sourceMaskBounds.width - k + k2;
				int top = sourceMaskBounds.y + k2;
				int bottom = sourceMaskBounds.y + sourceMaskBounds.height - k + k2;
				double [] xWeights = new double[k];
				double [] yWeights = new double[k];

				int startTargetRow;
				// Rows are handed out in chunks from the shared counter, exactly as in the float
				// routine.
				while ((startTargetRow = firstRow.getAndAdd(jobSize)) < finalTargetHeight) {
					int stopTargetRow = Math.min(finalTargetHeight, startTargetRow+jobSize);
					for (int targetRow=startTargetRow; targetRow<stopTargetRow; ++targetRow)
						for (int targetCol=0; targetCol<targetWidth; ++targetCol) {
			    		 
				dstPt[0] = targetCol;
				dstPt[1] = targetRow;
				inverse.transform(dstPt, 0, srcPt, 0, 1);
			    
				// Kept as double, so the fraction uses the full precision of the inverse
				// transform.
				double sourceColEst = srcPt[0];
				double sourceRowEst = srcPt[1];
			    
				int sourceColInt = (int) sourceColEst;
				int sourceRowInt = (int) sourceRowEst;
			    
				double xFrac = sourceColEst - sourceColInt;
				double yFrac = sourceRowEst - sourceRowInt;
			    
				// See if we can use the interior paths
				if (sourceColInt >= left && sourceColInt <= right
						&& sourceRowInt >= top && sourceRowInt <= bottom) {

					kernel.computeWeights(xFrac, xWeights);
					kernel.computeWeights(yFrac, yWeights);
					double y = 0;
					int gr0 = (sourceRowInt - k2) * sourceWidth;
					for (int kRow=0; kRow<k; ++kRow) {
						double x = 0;
						int gr = gr0 + (sourceColInt - k2);
						for (int kCol=0; kCol<k; ++kCol) {
							x += xWeights[kCol] * sourceArray[gr];
							++gr;
						}
						y += yWeights[kRow] * x;
						gr0 += sourceWidth;
					}
		        
					targetArray[targetRow*targetWidth + targetCol] = y;
				}
				else {
					//////////////////////////////////////////////////////////
					// We need to use the substitute path to deal with edges
					//////////////////////////////////////////////////////////
		        
					// Set (xFrac,yFrac) to something over which the kernel
					// is well behaved
					boolean insideX = true, insideY = true;
					// Points outside the image are marked invalid in targetMask, while points near
					// the mask edge are only clamped.
					if (sourceColEst < 0) {
						insideX = false;
						sourceColEst = 0;
						xFrac = 0;
					}
					else if (sourceColEst >= sourceWidth) {
						insideX = false;
						sourceColEst = sourceWidth - 1;
						xFrac = 0;
					}
					if (sourceRowEst < 0) {
						insideY = false;
						sourceRowEst = 0;
						yFrac = 0;
					}
					else if (sourceRowEst >= sourceHeight) {
						insideY = false;
						sourceRowEst = sourceHeight - 1;
						yFrac = 0;
					}
					if (!insideX || !insideY)
						targetMask.setValid(targetRow, targetCol, false);

					kernel.computeWeights(xFrac, xWeights);
					kernel.computeWeights(yFrac, yWeights);
					double weight = 0;
					double x = 0;
					for (int kRow=0; kRow<k; ++kRow) {
						int sourceRow = sourceRowInt + kRow - k2;
						if (sourceRow < 0)
							sourceRow = 0;
						if (sourceRow >= sourceHeight)
							sourceRow = sourceHeight - 1;
						for (int kCol=0; kCol<k; ++kCol) {
							int sourceCol = sourceColInt + kCol - k2;
							if (sourceCol < 0)
								sourceCol = 0;
							if (sourceCol >= sourceWidth)
								sourceCol = sourceWidth - 1;
							double w = xWeights[kCol] * yWeights[kRow];
							weight += w;
							x += w * sourceArray[sourceRow*sourceWidth + sourceCol];
						}
					}
		        
					// Normalised by the weight total, as on the float edge path.
					targetArray[targetRow*targetWidth + targetCol] = x / weight;
				}
			}
		}}});
		
	}
	
	/**
	 * Variant for color images using generic transform; 
	 * REPEATS LOGIC MANY TIMES!
	 */
	public void resampleColor(final Canvas source, final ValidRegionDescriptor sourceMask, final Canvas target, 
			final ValidRegionDescriptor mask, final AffineTransform tform) {
		
		// Resamples the three colour planes in one pass, using the same position for each plane.
		// Interior sums are normalised according to the kernel's flags.
		selectKernel();
		
		final int sourceWidth = source.getWidth(), sourceHeight = source.getHeight();
		final int targetWidth = target.getWidth(), targetHeight = target.getHeight();
		AffineTransform tform2;
		try {
			// The checked exception is rethrown as a RuntimeException, so callers of this method
			// need not declare it.
			tform2 = tform.createInverse();
		} catch (NoninvertibleTransformException e1) {
			e1.printStackTrace();
			throw new RuntimeException("Programming error, non-invertible transform", e1);
		}
		final AffineTransform inverse = tform2;
		
		// The three planes share width and row-major indexing, so one offset reads all three.
		final float [] sourceY = source.getY();
		final float [] sourceCb = source.getU();
		final float [] sourceCr = source.getV();
		
		final float [] targetY = target.getY();
		final float [] targetCb = target.getU();
		final float [] targetCr = target.getV();
		
		final Rectangle sourceMaskBounds = sourceMask.getValidRectangle();

		// The pass below only marks pixels invalid, so the reset must happen before it starts.
		mask.reset();
		
		final AtomicInteger firstRow = new AtomicInteger();
		final int jobSize = ParallelRunner.defaultThreads;
		final int finalTargetHeight = targetHeight;
		ParallelRunner.runParallel( new Runnable() {
			public void run() {

				double [] srcPt = new double[2], dstPt = new double[2]; 

				int k = kernel.size();
				int k2 = (k-1)/2;

				int left = sourceMaskBounds.x + k2;
				int right = sourceMaskBounds.x + sourceMaskBounds.width - k + k2;
				int top = sourceMaskBounds.y + k2;
				int bottom = sourceMaskBounds.y + sourceMaskBounds.height - k + k2;

				// Read once per thread. It decides between two 1D weight arrays and one k by k
				// table.
				boolean separable = kernel.isSeparable();
				// Holds kernel.isNormalized(). When it is true, the separable interior path uses
				// weights as computed; otherwise it divides by their totals.
				boolean unnormalized = kernel.isNormalized();
		 				
				// Null until the first computeWeights call. The returned array is kept and passed
				// back for reuse on later pixels of this thread.
				float [] xWeights = null;
				float [] yWeights = null;
				float [][] weights = null;

				int startTargetRow;
				while ((startTargetRow = firstRow.getAndAdd(jobSize)) < finalTargetHeight) {
					int stopTargetRow = Math.min(finalTargetHeight, startTargetRow+jobSize);
					for (int targetRow=startTargetRow; targetRow<stopTargetRow; ++targetRow)
						for (int targetCol=0; targetCol<targetWidth; ++targetCol) { 

							dstPt[0] = targetCol;
							dstPt[1] = targetRow;
							inverse.transform(dstPt, 0, srcPt, 0, 1);

							float sourceColEst = (float) srcPt[0];
							float sourceRowEst = (float) srcPt[1];

							// Negative coordinates are floored instead of truncated toward zero.
							int sourceColInt, sourceRowInt;
							// Example: -0.5 floors to -1, giving xFrac 0.5, so fractions stay in
							// [0,1) for negative positions too.
							if (sourceColEst < 0.0f)
								sourceColInt = (int) Math.floor(sourceColEst);
							else
								sourceColInt = (int) sourceColEst;
							if (sourceRowEst < 0.0f)
								sourceRowInt = (int) Math.floor(sourceRowEst);
							else
								sourceRowInt = (int) sourceRowEst;

							float xFrac = sourceColEst - sourceColInt;
							float yFrac = sourceRowEst - sourceRowInt;

							if (targetRow == 1100 && targetCol == 3886) {
								boolean youreBroken = (targetRow == 1100 && targetCol == 3886);
							}

							// See if we can use the interior paths
							if (sourceColInt >= left && sourceColInt <= right
									&& sourceRowInt >= top && sourceRowInt <= bottom) {

								if (separable) {
									xWeights = kernel.computeWeights(xFrac, xWeights);
									yWeights = kernel.computeWeights(yFrac, yWeights);
									float xTotal, yTotal;
									// Kernels whose weights already sum to 1 are used as-is. Totals of 1
									// keep the variables defined for the branches below.
									if (unnormalized) {
										xTotal = 1.0f;
										yTotal = 1.0f;
									}
									else {
										xTotal = 0;
										yTotal = 0;
										// One loop sums both arrays using xWeights.length, relying
										// on the two arrays having equal length.
										for (int i=0; i<xWeights.length; ++i) {
											xTotal += xWeights[i];
											yTotal += yWeights[i];
										}
									}
									float y = 0, cb = 0, cr = 0;
									int gr0 = (sourceRowInt - k2) * sourceWidth;
									for (int kRow=0; kRow<k; ++kRow) {
										float x = 0, xcb = 0, xcr = 0;
										int gr = gr0 + (sourceColInt - k2);
										for (int kCol=0; kCol<k; ++kCol) {
											x += xWeights[kCol] * sourceY[gr];
											xcb += xWeights[kCol] * sourceCb[gr];
											xcr += xWeights[kCol] * sourceCr[gr];
											++gr;
										}
										if (unnormalized) {
											y += yWeights[kRow] * x;
											cb += yWeights[kRow] * xcb;
											cr += yWeights[kRow] * xcr;
										}
										else {
											// Dividing each row sum by xTotal and the final sum by
											// yTotal normalises both directions. Example: totals
											// 0.98 and 1.02 scale the raw result by 1/(0.98*1.02).
											y += yWeights[kRow] * x / xTotal;
											cb += yWeights[kRow] * xcb / xTotal;
											cr += yWeights[kRow] * xcr / xTotal;
										}
										gr0 += sourceWidth;
									}

									int offset = targetRow*targetWidth + targetCol;
									if (unnormalized) {
										targetY[offset] = y;
										targetCb[offset] = cb;
										targetCr[offset] = cr;
									}
									else {
										targetY[offset] = y / yTotal;
										targetCb[offset] = cb / yTotal;
										targetCr[offset] = cr / yTotal;
									}
								}
								else {
									// A non-separable kernel returns a full table indexed
									// [row][column]. The result is divided by the table's summed
									// weight.
									weights = kernel.computeWeights(xFrac, yFrac, weights);

									float weight = 0;
									float y = 0, cb = 0, cr = 0;
									int gr0 = (sourceRowInt - k2) * sourceWidth;
									for (int kRow=0; kRow<k; ++kRow) {
										int gr = gr0 + (sourceColInt - k2);
										for (int kCol=0; kCol<k; ++kCol) {
											float w = weights[kRow][kCol];
											weight += w;
											y += w * sourceY[gr];
											cb += w * sourceCb[gr];
											cr += w * sourceCr[gr];
											++gr;
										}
										gr0 += sourceWidth;
									}

									int offset = targetRow*targetWidth + targetCol;
									targetY[offset] = y / weight;
									targetCb[offset] = cb / weight;
									targetCr[offset] = cr / weight;
								}
							}

							else {
								//////////////////////////////////////////////////////////
								// We need to use the substitute path to deal with edges
								//////////////////////////////////////////////////////////

								// Set (xFrac,yFrac) to something over which the kernel
								// is well behaved
								boolean insideX = true, insideY = true;
								if (sourceColEst < 0) {
									insideX = false;
									sourceColEst = 0;
									xFrac = 0;
								}
								else if (sourceColEst >= sourceWidth) {
									insideX = false;
									sourceColEst = sourceWidth - 1;
									xFrac = 0;
								}
								if (sourceRowEst < 0) {
									insideY = false;
									sourceRowEst = 0;
									yFrac = 0;
								}
								else if (sourceRowEst >= sourceHeight) {
									insideY = false;
									sourceRowEst = sourceHeight - 1;
									yFrac = 0;
								}
								// As in the single-channel routines, only positions outside the
								// whole image are marked invalid.
								if (!insideX || !insideY)
									mask.setValid(targetRow, targetCol, false);

								// Weights for the clamped fractions come in whichever form the
								// kernel provides. The edge path divides by the total regardless
								// of the normalisation flag.
								if (separable) {
									xWeights = kernel.computeWeights(xFrac, xWeights);
									yWeights = kernel.computeWeights(yFrac, yWeights);
								}
								else
									weights = kernel.computeWeights(xFrac, yFrac, weights);

								float weight = 0, y = 0, cr = 0, cb = 0, w;
								for (int kRow=0; kRow<k; ++kRow) {
									int sourceRow = sourceRowInt + kRow - k2;
									if (sourceRow < 0)
										sourceRow = 0;
									if (sourceRow >= sourceHeight)
										sourceRow = sourceHeight - 1;
									for (int kCol=0; kCol<k; ++kCol) {
										int sourceCol = sourceColInt + kCol - k2;
										if (sourceCol < 0)
											sourceCol = 0;
										if (sourceCol >= sourceWidth)
											sourceCol = sourceWidth - 1;
										if (separable)
											w = xWeights[kCol] * yWeights[kRow];
										else
											w = weights[kRow][kCol];
										weight += w;
										// Clamped taps can repeat the same source index, and each
										// repeat adds its own weight.
										int offset = sourceRow * sourceWidth + sourceCol;
										y += w * sourceY[offset];
										cb += w * sourceCb[offset];
										cr += w * sourceCr[offset];
									}
								}

								int offset = targetRow*targetWidth + targetCol;
								targetY[offset] = y / weight;
								targetCb[offset] = cb / weight;
								targetCr[offset] = cr / weight;
							}
						}
				}
			}
		});

	}
}
