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
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * OpenedImageFile reads an input file with ImageIO behind the main window (built as main does
 * after the licence check): a grey image with alpha, and a JPEG cut short (last, as a read that
 * never ends would hold the class's lock).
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

	/** A JPEG cut short fails with the program's message instead of being retried for ever. */
	@Test
	@Order(2)
	void jpegCutShortFailsWithItsMessage() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpeg", bytes);
		File jpeg = new File(dir, "cut.jpg");
		Files.write(jpeg.toPath(), Arrays.copyOf(bytes.toByteArray(), 200));

		StackerException e = assertTimeoutPreemptively(Duration.ofSeconds(30),
				() -> assertThrows(StackerException.class, () -> OpenedImageFile.open(null, jpeg.getPath())));
		assertEquals("Tried but failed to read " + jpeg.getCanonicalPath(), e.getMessage());
	}
}
