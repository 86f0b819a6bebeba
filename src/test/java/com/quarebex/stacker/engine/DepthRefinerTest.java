package com.quarebex.stacker.engine;

import static org.junit.jupiter.api.Assertions.*;

import com.quarebex.stacker.gui.TrialMainWindow;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The depth map's hole filling: unknown pixels take the depth of the measured pixels around them.
 */
class DepthRefinerTest {

	@BeforeAll
	static void setUp() throws Exception {
		TrialMainWindow.open();	// the array allocator reads the main window's settings
	}

	@Test
	void fillsAHoleWithTheDepthAroundIt() {
		int w = 33, h = 33;
		short[] depth = new short[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				depth[y * w + x] = (short) (x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 100 : -1);
		DepthRefiner refiner = new DepthRefiner(depth, w, h);
		refiner.solve();
		float[] result = refiner.copyResultTo(new float[w * h]);
		double worst = 0;
		for (float d : result)
			worst = Math.max(worst, Math.abs(d - 100));
		assertTrue(worst < 0.5, "worst difference from 100 is " + worst);
	}
}
