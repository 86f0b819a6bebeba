package com.quarebex.stacker.engine;

import static org.junit.jupiter.api.Assertions.*;

import com.quarebex.stacker.gui.TrialMainWindow;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The preview gamma: at the default linear gamma an 8-bit image comes back unchanged.
 */
class GammaLutTest {

	@BeforeAll
	static void setUp() throws Exception {
		TrialMainWindow.open();	// the array allocator reads the main window's settings
	}

	@Test
	void linearGammaKeepsEveryLevel() {
		BufferedImage image = new BufferedImage(256, 1, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 256; x++)
			image.setRGB(x, 0, x * 0x010101);
		GammaLut.pushEnabled(true);
		GammaLut.getInstance().setGamma(1.0);
		GammaLut.getInstance().applyToImage(image);
		GammaLut.popEnabled();
		for (int x = 0; x < 256; x++)
			assertEquals(x * 0x010101, image.getRGB(x, 0) & 0xFFFFFF, "level " + x);
	}
}
