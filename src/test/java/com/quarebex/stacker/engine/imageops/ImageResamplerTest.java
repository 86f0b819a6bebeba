/*
 * Checks ImageResampler against made data: a sine pattern moved by whole pixels with the spline
 * kernel, a linear ramp moved by half a pixel with the default kernel, a three-plane Canvas moved
 * through the affine transform of RegistrationParameters with Lanczos, and a flat Canvas under a
 * subpixel Lanczos shift. Most checks cover only inner pixels, where source and kernel support lie
 * inside the image. The Canvas tests open the main window first because Canvas planes come from an
 * allocator that reads its GUI properties.
 */
package com.quarebex.stacker.engine.imageops;

import static org.junit.jupiter.api.Assertions.*;

import com.quarebex.stacker.engine.Canvas;
import com.quarebex.stacker.engine.DoubleImage;
import com.quarebex.stacker.engine.RegistrationParameters;
import com.quarebex.stacker.engine.ValidRegionDescriptor;
import com.quarebex.stacker.gui.PreferenceDefaults;
import com.quarebex.stacker.gui.TrialMainWindow;

import java.awt.geom.AffineTransform;

import org.junit.jupiter.api.Test;

/** The resampler moves image content by the transform it is given (align and stack jobs). */
class ImageResamplerTest {

	/**
	 * sin(0.3x) repeats about every 21 columns, so over 40 columns the small 0.01x ramp keeps a
	 * shift from matching the pattern by chance.
	 */
	static double pattern(double x, double y) {
		return Math.sin(0.3 * x) * Math.cos(0.2 * y) + 0.01 * x;
	}

	@Test
	void shiftsAnImageByAKnownWholePixelOffset() throws Exception {
		int w = 40, h = 30;
		double[] src = new double[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				src[y * w + x] = pattern(x, y);
		DoubleImage out = new DoubleImage(new double[w * h], w, h);
		ValidRegionDescriptor outRegion = new ValidRegionDescriptor(w, h);
		ImageResampler resampler = new ImageResampler();
		resampler.setKernelName(PreferenceDefaults.spline4x4Value);
		resampler.resampleDouble(new DoubleImage(src, w, h), new ValidRegionDescriptor(w, h), out, outRegion,
				AffineTransform.getTranslateInstance(3, -2));

		// Translate (3, -2) puts source (x, y) at (x+3, y-2), so target (x, y) reads source (x-3,
		// y+2); these ranges keep that source point at least two pixels from every edge, for
		// example x = 5 reads column 2.
		for (int y = 2; y < h - 4; y++)
			for (int x = 5; x < w - 2; x++)
				assertEquals(pattern(x - 3, y + 2), out.getData()[y * w + x], 1e-9, "at " + x + "," + y);
		// a target pixel whose source lies left of the image is marked invalid (row, column)
		assertFalse(outRegion.isValid(10, 1));
		// Row 10, column 10 reads source column 7, row 12, well inside.
		assertTrue(outRegion.isValid(10, 10));
	}

	@Test
	void shiftsByHalfAPixelOnARamp() throws Exception {
		int w = 24, h = 20;
		double[] src = new double[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				src[y * w + x] = 0.1 * x + 0.05 * y;
		DoubleImage out = new DoubleImage(new double[w * h], w, h);
		ImageResampler resampler = new ImageResampler();
		resampler.resampleDouble(new DoubleImage(src, w, h), new ValidRegionDescriptor(w, h), out,
				new ValidRegionDescriptor(w, h), AffineTransform.getTranslateInstance(0.5, 0));

		// Target x reads source x - 0.5, so at x = 3, y = 2 the expected value is 0.1 * 2.5 + 0.05
		// * 2 = 0.35.
		for (int y = 2; y < h - 2; y++)
			for (int x = 3; x < w - 3; x++)
				assertEquals(0.1 * (x - 0.5) + 0.05 * y, out.getData()[y * w + x], 1e-6, "at " + x + "," + y);
	}

	@Test
	void movesAllThreePlanesOfACanvasByRegistrationOffsets() throws Exception {
		TrialMainWindow.open();	// Canvas planes come from ArrayFactory, which reads the GUI properties
		int w = 36, h = 28;
		Canvas source = new Canvas(w, h);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				source.getY()[y * w + x] = (float) pattern(x, y);
				source.getU()[y * w + x] = (float) (0.1 * pattern(y, x));
				source.getV()[y * w + x] = (float) (-0.05 * x);
			}
		Canvas target = new Canvas(w, h);
		// 2 pixels right and 1 pixel up, in the units of RegistrationParameters (image width, height)
		RegistrationParameters rp = new RegistrationParameters(2.0 / w, -1.0 / h, 1.0, 0.0);
		ImageResampler resampler = new ImageResampler();
		resampler.setKernelName(PreferenceDefaults.lanczos6x6Value);
		resampler.resampleColor(source, new ValidRegionDescriptor(w, h), target, new ValidRegionDescriptor(w, h),
				rp.toAffineTransform(w, h, null));

		for (int y = 3; y < h - 4; y++)
			for (int x = 5; x < w - 3; x++) {
				int from = (y + 1) * w + (x - 2);
				assertEquals(source.getY()[from], target.getY()[y * w + x], 1e-4, "Y at " + x + "," + y);
				assertEquals(source.getU()[from], target.getU()[y * w + x], 1e-4, "U at " + x + "," + y);
				assertEquals(source.getV()[from], target.getV()[y * w + x], 1e-4, "V at " + x + "," + y);
			}
	}

	@Test
	void keepsTheLevelOfAFlatCanvasUnderASubPixelLanczosShift() throws Exception {
		TrialMainWindow.open();
		int w = 30, h = 24;
		Canvas source = new Canvas(w, h);
		// With every plane flat, a weighted mean whose weights are divided by their sum returns
		// the same level at every pixel, so all pixels are checked, border included.
		java.util.Arrays.fill(source.getY(), 0.7f);
		java.util.Arrays.fill(source.getU(), 0.1f);
		java.util.Arrays.fill(source.getV(), -0.1f);
		Canvas target = new Canvas(w, h);
		ImageResampler resampler = new ImageResampler();
		resampler.setKernelName(PreferenceDefaults.lanczos6x6Value);
		resampler.resampleColor(source, new ValidRegionDescriptor(w, h), target, new ValidRegionDescriptor(w, h),
				AffineTransform.getTranslateInstance(0.5, 0.3));

		// Lanczos weights do not sum to 1 (about 0.994 at half a pixel); the resampler divides by their sum
		for (int i = 0; i < w * h; i++) {
			assertEquals(0.7f, target.getY()[i], 1e-5);
			assertEquals(0.1f, target.getU()[i], 1e-5);
			assertEquals(-0.1f, target.getV()[i], 1e-5);
		}
	}
}
