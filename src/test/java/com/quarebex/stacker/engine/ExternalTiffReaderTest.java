/*
 * Writes a 41x17 16-bit sRGB TIFF into a temporary directory, then drives ExternalTiffReader
 * through startConversion, waitAndReadFile and the getters, in that order. It checks the size, the
 * sample layout and every sample value against the source raster, and then deletes the converted
 * file.
 */
package com.quarebex.stacker.engine;

import static org.junit.jupiter.api.Assertions.*;

import com.quarebex.stacker.HostStandIns;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * ExternalTiffReader runs tiffReadZS.zslinux (the stand-in of stubs/tiff_read.py) on a 16-bit RGB
 * TIFF and reads back the converted pixels.
 */
class ExternalTiffReaderTest {

	@Test
	@Timeout(60)
	void reads16BitTiffThroughHelper(@TempDir File dir) throws Exception {
		// The install has to happen before the reader starts, so the helper program is already in
		// the application root.
		HostStandIns.install();
		int w = 41, h = 17;
		ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false,
				Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
		WritableRaster raster = cm.createCompatibleWritableRaster(w, h);
		// Each sample is masked to 16 bits; for example x=1, y=0, b=1 gives 1531+20011=21542.
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				for (int b = 0; b < 3; b++)
					raster.setSample(x, y, b, (x * 1531 + y * 347 + b * 20011) & 0xffff);
		File tif = new File(dir, "frame16.tif");
		assertTrue(ImageIO.write(new BufferedImage(cm, raster, false, null), "TIFF", tif));

		ExternalTiffReader reader = new ExternalTiffReader(null, tif.getPath());
		reader.startConversion();
		reader.waitAndReadFile();
		assertTrue(reader.isReadComplete());
		assertEquals(w, reader.getImageWidth());
		assertEquals(h, reader.getImageHeight());
		assertEquals(3, reader.getSamplesPerPixel());
		assertEquals(2, reader.getBytesPerSample());

		byte[] px = reader.getPixelData();
		assertEquals(w * h * 3 * 2, px.length);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				for (int b = 0; b < 3; b++) {
					// Pixels are row-major with 3 samples of 2 bytes each; for example x=1, y=0,
					// b=2 gives ((0*41+1)*3+2)*2=10.
					int i = ((y * w + x) * 3 + b) * 2;
					// When isLittleEndian is true the low byte comes first; otherwise the high
					// byte does.
					int lo = px[reader.isLittleEndian() ? i : i + 1] & 0xff;
					int hi = px[reader.isLittleEndian() ? i + 1 : i] & 0xff;
					assertEquals(raster.getSample(x, y, b), (hi << 8) | lo, "sample " + x + "," + y + "," + b);
				}
		reader.deleteConvertedFile();
	}
}
