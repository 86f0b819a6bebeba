/*
 * Writes two blank 64x48 JPEGs, gives the source a camera make by running the exiftool command,
 * builds a project whose only source image is that JPEG, then runs ExifPropagator on the output
 * file and reads the output's IFD0 back with metadata-extractor to find the same make. Preferences
 * are set as the project defaults before Project.create and before propagate is called. The main
 * window is opened first because the image allocator reads its memory settings.
 */
package com.quarebex.stacker.engine.exif;

import static org.junit.jupiter.api.Assertions.*;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.quarebex.stacker.HostStandIns;
import com.quarebex.stacker.engine.PreviewCache;
import com.quarebex.stacker.engine.Project;
import com.quarebex.stacker.engine.SourceFile;
import com.quarebex.stacker.gui.PreferenceDefaults;
import com.quarebex.stacker.gui.TrialMainWindow;
import com.quarebex.util.GuiProperties;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * ExifPropagator runs exiftool from <application root>/exiftool/exiftool (Debian's, linked by
 * stubs/setup.sh) and copies the EXIF tags of the project's first source JPEG into a saved output.
 */
class ExifPropagatorTest {

	@Test
	@Timeout(120)
	void copiesTagFromSourceToOutput(@TempDir File dir) throws Exception {
		HostStandIns.install();
		TrialMainWindow.open(); // the image allocator reads the main window's memory settings
		File source = new File(dir, "source.jpg");
		File output = new File(dir, "output.jpg");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", source);
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", output);
		// the source gets its camera make from exiftool itself
		Process tag = new ProcessBuilder("exiftool", "-overwrite_original", "-Make=StandInCamera", source.getPath())
				.inheritIO().start();
		// waitFor with a timeout returns false if exiftool is still running after 60 seconds;
		// checking it first matters because exitValue throws on a process that has not ended.
		assertTrue(tag.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, tag.exitValue());

		GuiProperties prefs = new GuiProperties();
		prefs.setProperty(PreferenceDefaults.saveImagePropagateExifKey, "true");
		prefs.setProperty(PreferenceDefaults.saveImagePropagateExifAttemptsLimitKey, "3");
		prefs.setProperty(PreferenceDefaults.copyIccProfileExternallyKey, "false");
		// The propagate flag, the limit of 3 attempts and the ICC copy flag are stored as strings,
		// and they are in place before the project exists.
		Project.setDefaultPreferences(prefs);
		Project project = Project.create(new File(dir, "project"));
		project.getSourceImages().add(new PreviewCache(project, new SourceFile(source)));

		new ExifPropagator(project).propagate(output.getPath());

		// getFirstDirectoryOfType gives null when the output has no IFD0 directory, so the null
		// check reports a missing EXIF block before getString is reached.
		ExifIFD0Directory ifd0 = ImageMetadataReader.readMetadata(output).getFirstDirectoryOfType(ExifIFD0Directory.class);
		assertNotNull(ifd0, "no EXIF in the output");
		assertEquals("StandInCamera", ifd0.getString(ExifIFD0Directory.TAG_MAKE));
	}
}
