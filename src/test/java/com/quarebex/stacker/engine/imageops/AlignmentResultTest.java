/*
 * Builds two 64x64 images of four soft blobs, the second with every blob moved by (2.5, -1.5)
 * pixels, and runs the AlignmentResult search from default registration parameters whose bounds a
 * LogitParameterMapper has computed. The fitted parameters must undo the shift, with scale 1 and
 * no rotation, at a low final score.
 */
package com.quarebex.stacker.engine.imageops;

import static org.junit.jupiter.api.Assertions.*;

import com.quarebex.stacker.engine.FloatImage;
import com.quarebex.stacker.engine.Project;
import com.quarebex.stacker.engine.RegistrationParameters;
import com.quarebex.stacker.gui.PreferenceDefaults;
import com.quarebex.util.GuiProperties;

import org.junit.jupiter.api.Test;

/** The registration search of the align job finds the shift between two made images. */
class AlignmentResultTest {

	/** A few soft blobs; (dx, dy) moves the whole picture. */
	static float[] blobs(int w, int h, double dx, double dy) {
		double[][] centres = { { 20, 18, 6 }, { 44, 22, 5 }, { 30, 44, 7 }, { 50, 50, 4 } };
		float[] image = new float[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				double v = 0;
				for (double[] c : centres) {
					// Each centre row is {x, y, sigma}; a blob adds exp(-r²/2σ²), so the first
					// blob peaks near 1 at (20, 18) in the fixed image and at (22.5, 16.5) in the
					// moving one.
					double ex = x - dx - c[0], ey = y - dy - c[1];
					v += Math.exp(-(ex * ex + ey * ey) / (2 * c[2] * c[2]));
				}
				image[y * w + x] = (float) v;
			}
		return image;
	}

	@Test
	void findsAKnownShiftBetweenTwoMadeImages() {
		// Defaults are installed only when no preferences are set yet, so preferences left by an
		// earlier test in the same JVM are kept.
		if (Project.getPreferences() == null) {
			PreferenceDefaults.applyDefaults();
			Project.setDefaultPreferences(new GuiProperties(PreferenceDefaults.getProperties()));
		}
		int w = 64, h = 64;
		FloatImage fixed = new FloatImage(blobs(w, h, 0, 0), w, h);
		FloatImage moving = new FloatImage(blobs(w, h, 2.5, -1.5), w, h);

		LogitParameterMapper mapper = new LogitParameterMapper();
		RegistrationParameters start = new RegistrationParameters();
		mapper.computeBounds(start);
		AlignmentResult search = new AlignmentResult(mapper, fixed, moving, start, 150);
		search.align();
		RegistrationParameters fit = search.getResult();

		assertFalse(search.hasFailed());
		// the fit maps the moving image back onto the fixed one
		assertEquals(-2.5, fit.getXOffset() * w, 0.05);
		assertEquals(1.5, fit.getYOffset() * h, 0.05);
		assertEquals(1.0, fit.getScale(), 0.002);
		assertEquals(0.0, fit.getRotate(), 0.002);
		assertTrue(search.getLastScore() < 0.01, "score " + search.getLastScore());
	}
}
