/*
 * Sets a boolean, an int, a long, a float and a string on settings built over the defaults. It
 * writes them with PropertiesWriter to a file with the program's settings file name and reads the
 * file into new defaults-backed settings. Each typed getter must return the value that was set. A
 * key left unchanged must be absent from the file yet still read its default.
 */
package com.quarebex.util;

import static org.junit.jupiter.api.Assertions.*;

import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.PreferenceDefaults;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsFileTest {

	@Test
	void savedSettingsReadBackWithTheirTypesOverTheDefaults(@TempDir Path dir) throws Exception {
		PreferenceDefaults.applyDefaults();
		GuiProperties saved = new GuiProperties(PreferenceDefaults.getProperties());
		saved.setBoolean(PreferenceDefaults.correctBrightnessKey, false);
		saved.setInt(PreferenceDefaults.estimationRadiusKey, 17);
		saved.setLong(PreferenceDefaults.lastNotificationTimeKey, 1234567890123L);
		saved.setFloat(PreferenceDefaults.saveImageCompressionQualityKey, 0.9f);
		// Backslashes and '=' are special in the properties format, so this value shows that the
		// writer escapes them and the reader restores them exactly.
		saved.setProperty(PreferenceDefaults.saveDepthMapImageDirectoryKey, "C:\\stacks\\depth maps=1");

		// Only the file name comes from MainFrame; the file itself goes into the temporary
		// directory.
		File file = dir.resolve(MainFrame.getGUIPropertiesFile().getName()).toFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			new PropertiesWriter(saved).write(out, "settings");
		}

		// The read side is also built over the defaults, so keys missing from the file fall back
		// to their default values.
		GuiProperties read = new GuiProperties(PreferenceDefaults.getProperties());
		try (FileInputStream in = new FileInputStream(file)) {
			read.load(in);
		}
		assertFalse(read.getBoolean(PreferenceDefaults.correctBrightnessKey));
		assertEquals(17, read.getInt(PreferenceDefaults.estimationRadiusKey));
		assertEquals(1234567890123L, read.getLong(PreferenceDefaults.lastNotificationTimeKey));
		assertEquals(0.9f, read.getFloat(PreferenceDefaults.saveImageCompressionQualityKey));
		assertEquals("C:\\stacks\\depth maps=1", read.getProperty(PreferenceDefaults.saveDepthMapImageDirectoryKey));
		// A setting that was not changed is not in the file and reads as its default.
		assertFalse(read.containsKey(PreferenceDefaults.smoothingRadiusKey));
		assertEquals(5, read.getInt(PreferenceDefaults.smoothingRadiusKey));
	}
}
