package com.quarebex.stacker.engine;

import static org.junit.jupiter.api.Assertions.*;

import com.quarebex.stacker.gui.TrialMainWindow;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * OpenedImageFile reads an input file with ImageIO behind the main window (built as main does
 * after the licence check): a grey image with alpha.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OpenedImageFileTest {

	@TempDir
	static File dir;

	@BeforeAll
	static void openWindow() throws Exception {
		TrialMainWindow.open();
	}

	/** An opaque grey image with an alpha band reads as the same grey without it. */
	@Test
	@Order(1)
	void readsGreyImageWithAlpha() throws Exception {
		int w = 40, h = 30;
		ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), true, false,
				Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
		WritableRaster raster = cm.createCompatibleWritableRaster(w, h);
		BufferedImage grey = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				raster.setSample(x, y, 0, 100);
				raster.setSample(x, y, 1, 255);
				grey.getRaster().setSample(x, y, 0, 100);
			}
		File withAlpha = new File(dir, "greyalpha.png");
		File plain = new File(dir, "grey.png");
		assertTrue(ImageIO.write(new BufferedImage(cm, raster, false, null), "png", withAlpha));
		assertTrue(ImageIO.write(grey, "png", plain));

		float expected = OpenedImageFile.open(null, plain.getPath()).getFloatImage().getY()[0];
		Canvas canvas = OpenedImageFile.open(null, withAlpha.getPath()).getFloatImage();
		assertEquals(w, canvas.getWidth());
		assertEquals(h, canvas.getHeight());
		assertEquals(expected, canvas.getY()[(h / 2) * w + w / 2], 0.01);
		assertEquals(0, canvas.getU()[(h / 2) * w + w / 2], 0.01);
	}
}
