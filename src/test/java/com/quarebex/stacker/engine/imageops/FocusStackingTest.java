package com.quarebex.stacker.engine.imageops;

import static org.junit.jupiter.api.Assertions.*;

import com.quarebex.stacker.engine.Canvas;
import com.quarebex.stacker.engine.DepthStacker;
import com.quarebex.stacker.engine.PMaxStacker;
import com.quarebex.stacker.engine.Project;
import com.quarebex.stacker.gui.PreferenceDefaults;
import com.quarebex.stacker.gui.TrialMainWindow;
import com.quarebex.util.GuiProperties;

import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The stacking rules: of two frames, each sharp in one half and flat grey in the other, PMax and
 * DMap keep the sharp half of each.
 */
class FocusStackingTest {

	static final int W = 40, H = 32;
	static float[] texture = new float[W * H];

	@BeforeAll
	static void setUp() throws Exception {
		TrialMainWindow.open();	// PMaxStacker reads the GUI properties of the main window
		if (Project.getPreferences() == null) {
			PreferenceDefaults.applyDefaults();
			Project.setDefaultPreferences(new GuiProperties(PreferenceDefaults.getProperties()));
		}
		Random random = new Random(42);
		for (int i = 0; i < texture.length; i++)
			texture[i] = random.nextFloat();
	}

	/** Texture where sharpLeft says, flat grey elsewhere; U and V are 0. */
	static Canvas frame(boolean sharpLeft) {
		Canvas c = new Canvas(W, H);
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++) {
				boolean sharp = (x < W / 2) == sharpLeft;
				c.getY()[y * W + x] = sharp ? texture[y * W + x] : 0.5f;
				c.getU()[y * W + x] = 0f;
				c.getV()[y * W + x] = 0f;
			}
		return c;
	}

	/** Largest difference from the texture over columns [x0, x1), away from the top and bottom. */
	static double maxErrorFromTexture(Canvas c, int x0, int x1) {
		double max = 0;
		for (int y = 3; y < H - 3; y++)
			for (int x = x0; x < x1; x++)
				max = Math.max(max, Math.abs(c.getY()[y * W + x] - texture[y * W + x]));
		return max;
	}

	@Test
	void pmaxKeepsTheSharperPixelOfEachFrame() {
		PMaxStacker stacker = new PMaxStacker(frame(true));
		stacker.addImage(frame(false), false);
		Canvas result = stacker.toCanvas();
		stacker.resetLevels();

		assertEquals(W, result.getWidth());
		assertEquals(H, result.getHeight());
		// the texture's detail survives on both sides; one frame alone is off by up to 0.5 there
		assertTrue(maxErrorFromTexture(result, 3, W / 2 - 4) < 0.1, "left " + maxErrorFromTexture(result, 3, W / 2 - 4));
		assertTrue(maxErrorFromTexture(result, W / 2 + 4, W - 3) < 0.1, "right " + maxErrorFromTexture(result, W / 2 + 4, W - 3));
	}

	@Test
	void dmapTakesEachPixelFromTheFrameWhereItIsSharpest() {
		Canvas near = frame(true), far = frame(false);
		DepthStacker stacker = new DepthStacker(near);
		stacker.setEstimationRadius(2);
		stacker.setSmoothingRadius(1);
		stacker.addFirstPass(near);
		stacker.addFirstPass(far);
		stacker.computeDepthMap();
		float[] depth = stacker.getDepthValues();
		stacker.finishDepthMap();
		stacker.addSecondPass(near);
		stacker.addSecondPass(far);
		Canvas result = stacker.getResult();

		// frame index 0 on the left, 1 on the right
		assertEquals(0f, depth[(H / 2) * W + 4], 0.05f);
		assertEquals(1f, depth[(H / 2) * W + W - 5], 0.05f);
		assertTrue(maxErrorFromTexture(result, 3, W / 2 - 5) < 0.05, "left " + maxErrorFromTexture(result, 3, W / 2 - 5));
		assertTrue(maxErrorFromTexture(result, W / 2 + 5, W - 3) < 0.05, "right " + maxErrorFromTexture(result, W / 2 + 5, W - 3));
	}

	@Test
	void dmapFindsNoContrastInATiltedPlaneUpToTheBorder() {
		int w = 16, h = 12;
		Canvas plane = new Canvas(w, h);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				plane.getY()[y * w + x] = 0.02f * (x - w / 2) + 0.03f * (y - h / 2);
				plane.getU()[y * w + x] = 0f;
				plane.getV()[y * w + x] = 0f;
			}
		DepthStacker stacker = new DepthStacker(plane);
		stacker.addFirstPass(plane);

		// a plane fits the clipped window at the border as well as inside
		float[] contrast = stacker.getMaxContrast();
		for (int i = 0; i < w * h; i++)
			assertEquals(0f, contrast[i], 1e-6f, "at " + i % w + "," + i / w);
	}
}
