/*
 * Launches the main window once with save and naming preferences set, writes four frames tagged by
 * exiftool into a folder named bee, adds them through File > Add File(s) and stacks them into two
 * outputs; every test then works on that shared project through the static frame. Each test clicks
 * a menu item off the event thread, waits for the dialog it opens, sets its controls on the event
 * thread and reads back the files written. saveOutputImages hands back the Save chooser, choose or
 * approve confirms it, and confirmSaved waits for the closing message, which must be dismissed
 * before the next job starts. Preferences and selections a test changes stay in place for the
 * tests after it.
 */
package com.quarebex.stacker.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.quarebex.stacker.HostStandIns;
import com.quarebex.stacker.engine.StackResult;
import com.quarebex.stacker.engine.StackingEngineTest;
import com.quarebex.util.GuiProperties;

import java.awt.Dialog;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The File menu's output jobs through the main window: Save Output Image(s) as TIFF (8 and 16
 * bits) and JPEG into the folder the preferences name, under the output's name from the naming
 * template, with the source's EXIF copied (exiftool through ExifPropagator); Save Other... >
 * Save Adjusted Input Images and Save Adjustment Parameters; Select Output Image. The project
 * holds StackingEngineTest's four frames (tagged with a camera make and model) and their PMax and
 * DMap outputs.
 */
class SaveOutputTest {

	/**
	 * Taken from StackingEngineTest so that the size checks and the row ranges match the frames it
	 * generates.
	 */
	static final int W = StackingEngineTest.W, H = StackingEngineTest.H;

	@TempDir
	static File dir;
	static MainFrame frame;
	static File saved;

	@BeforeAll
	static void stackFrames() throws Exception {
		File exiftool = new File(HostStandIns.install(), "exiftool/exiftool");
		MainFrame.launchArgs = new String[0];
		GuiProperties settings = MainFrame.staticLoadGUIProperties();
		// The Swing chooser is used so that chooser() can find a JFileChooser inside the dialog
		// and set its file directly.
		settings.setBoolean(PreferenceDefaults.useSystemNativeFileChooserKey, false);
		settings.setProperty(PreferenceDefaults.newProjectPlacementStrategyKey, PreferenceDefaults.inSpecifiedDirectoryValue);
		settings.setProperty(PreferenceDefaults.newProjectSpecifiedDefaultDirectoryKey, new File(dir, "projects").getPath());
		// Preferences: outputs named "<source folder>-<method>-<sequence>", saved into a folder of one's own
		settings.setProperty(PreferenceDefaults.outputImageNamingTemplateKey, "{sourcefolder}-{method}-{outseq:3}");
		saved = new File(dir, "saved");
		saved.mkdirs();
		// With the specified-folder strategy, saves start in saved, which the first test checks.
		settings.setProperty(PreferenceDefaults.saveImageDefaultFolderStrategyKey, PreferenceDefaults.useSpecifiedValue);
		settings.setProperty(PreferenceDefaults.saveImageFolderPathSpecifiedKey, saved.getPath());
		frame = TrialMainWindow.open();

		// Assigned before frame(k) is called below.
		StackingEngineTest.scene = StackingEngineTest.scene();
		File folder = new File(dir, "bee");
		folder.mkdirs();
		File[] files = new File[StackingEngineTest.SHIFT.length];
		for (int k = 0; k < files.length; k++) {
			files[k] = new File(folder, "frame" + k + ".tif");
			assertTrue(ImageIO.write(StackingEngineTest.frame(k), "tif", files[k]));
		}
		// -overwrite_original leaves no backup copies beside the frames, so the adjusted-images
		// test gets only its two files; the command names files[0] to files[3] one by one.
		Process p = new ProcessBuilder(exiftool.getPath(), "-q", "-overwrite_original", "-Make=TestCam", "-Model=Bench-1",
				files[0].getPath(), files[1].getPath(), files[2].getPath(), files[3].getPath()).inheritIO().start();
		assertEquals(0, p.waitFor());

		GuiDriver.clickLater(GuiDriver.menuItem(frame, "File", "Add File(s)"));
		GuiDriver.chooseFiles(GuiDriver.waitForDialog("Add source files", 10000), files);
		GuiDriver.waitUntil(() -> frame.getStacker() != null && frame.getStacker().getSourceImages().size() == files.length, 30000);
		StackedProject.settle(frame);
		GuiDriver.clickLater(GuiDriver.menuItem(frame, "Stack", "Align & Stack All (Both)"));
		// Both-methods stacking first asks for a contrast threshold; OK keeps the value offered.
		GuiDriver.press(GuiDriver.waitForDialog("Set contrast threshold", 30000), "OK");
		GuiDriver.waitUntil(() -> frame.outputList.getModel().getSize() == 2 && frame.getStacker().getOutputImages().size() == 2, 60000);
		StackedProject.settle(frame);
		// The template traced: source folder bee, method PMax, sequence 1 padded to three digits
		// gives bee-PMax-001.
		assertEquals("bee-PMax-001", output(0).getDescription());
		assertEquals("bee-DMap-002", output(1).getDescription());
	}

	@Test
	@Timeout(60)
	void savesBothOutputsAs8BitTiffIntoThePreferenceFolder() throws Exception {
		selectOutputs(0, 1);
		JFileChooser chooser = saveOutputImages("TIFF image", "8 bits RGB");
		// the chooser opens in the folder the preferences name, with the first output's name
		assertEquals(saved.getCanonicalFile(), GuiDriver.onEdt(() -> chooser.getCurrentDirectory().getCanonicalFile()));
		assertEquals("bee-PMax-001.tif", GuiDriver.onEdt(() -> chooser.getSelectedFile().getName()));
		approve(chooser);
		confirmSaved("Saved 2 image files.");
		for (int i = 0; i < 2; i++) {
			// Each file is named after its output's description, for example bee-PMax-001.tif.
			File f = new File(saved, output(i).getDescription() + ".tif");
			assertTrue(f.isFile(), f.getPath());
			BufferedImage back = ImageIO.read(f);
			// The bit size of band 0 tells which depth the writer used.
			assertEquals(8, back.getSampleModel().getSampleSize(0), f.getName());
			assertSameImage(StackedProject.output(frame, i), back, f.getName());
		}
	}

	@Test
	@Timeout(60)
	void savesAs16BitTiff() throws Exception {
		selectOutputs(0);
		JFileChooser chooser = saveOutputImages("TIFF image", "16 bits RGB");
		// An explicit name replaces the one proposed, so the file can be read back by it.
		File f = new File(saved, "sixteen.tif");
		choose(chooser, f);
		// A single file ends with a message starting "Wrote" instead of the count.
		confirmSaved("Wrote");
		BufferedImage back = ImageIO.read(f);
		assertEquals(16, back.getSampleModel().getSampleSize(0));
		assertSameImage(StackedProject.output(frame, 0), back, f.getName());
	}

	/** With "Copy metadata from source images" (Preferences > Image Saving) the JPEG gets the first source's EXIF. */
	@Test
	@Timeout(60)
	void savesAsJpegWithTheSourceExif() throws Exception {
		// Set on the window's live properties, so the JPEG save reads it without a restart.
		frame.getGUIProperties().setBoolean(PreferenceDefaults.saveImagePropagateExifKey, true);
		selectOutputs(1);
		JFileChooser chooser = saveOutputImages("JPEG image", null);
		assertEquals("bee-DMap-002.jpg", GuiDriver.onEdt(() -> chooser.getSelectedFile().getName()));
		approve(chooser);
		confirmSaved("Wrote");
		File f = new File(saved, "bee-DMap-002.jpg");
		assertSameImage(StackedProject.output(frame, 1), ImageIO.read(f), f.getName());
		// Make and Model are read from IFD0, where exiftool wrote them into the sources.
		Metadata m = ImageMetadataReader.readMetadata(f);
		ExifIFD0Directory exif = m.getFirstDirectoryOfType(ExifIFD0Directory.class);
		assertNotNull(exif, "no EXIF in " + f);
		assertEquals("TestCam", exif.getString(ExifIFD0Directory.TAG_MAKE));
		assertEquals("Bench-1", exif.getString(ExifIFD0Directory.TAG_MODEL));
	}

	/** The adjusted frames sit where the first frame is: where both are blurred they match it. */
	@Test
	@Timeout(60)
	void savesAdjustedInputImages() throws Exception {
		GuiDriver.onEdt(() -> {
			// Only the selected frames 1 and 2 are saved, so the folder must end up with two
			// files.
			frame.fileList.setSelectedIndices(new int[] { 1, 2 });
			return null;
		});
		StackedProject.settle(frame);
		GuiDriver.clickLater(GuiDriver.licensedMenuItem(frame, "File", "Save Other...", "Save Adjusted Input Images"));
		GuiDriver.press(GuiDriver.waitForDialog("Start trial of Pro feature?", 10000), "Yes, start trial");
		JFileChooser chooser = chooser("Save Adjusted Source Images in...");
		// The filter is found by its description prefix; if several match, the last one stays
		// chosen.
		GuiDriver.onEdt(() -> {
			for (FileFilter filter : chooser.getChoosableFileFilters()) {
				if (filter.getDescription().startsWith("TIFF")) {
					chooser.setFileFilter(filter);
				}
			}
			return null;
		});
		File adjusted = new File(dir, "adjusted");
		adjusted.mkdirs();
		choose(chooser, adjusted);
		confirmSaved("Saved 2 image files.");
		assertEquals(2, adjusted.list().length);
		BufferedImage first = StackingEngineTest.frame(0);
		// Height of one band in rows.
		int band = H / StackingEngineTest.BANDS;
		for (int k = 1; k <= 2; k++) {
			BufferedImage moved = ImageIO.read(new File(adjusted, "frame" + k + ".tif"));
			BufferedImage original = StackingEngineTest.frame(k);
			int b = 3; // blurred in frames 0, 1 and 2
			// Six rows are left out at each band edge, away from the sharp neighbouring bands;
			// alignment must cut the gap to frame 0 to under a third.
			double before = difference(original, first, b * band + 6, (b + 1) * band - 6);
			double after = difference(moved, first, b * band + 6, (b + 1) * band - 6);
			assertTrue(after < before / 3, "frame " + k + ": " + after + " against " + before + " unadjusted");
		}
	}

	@Test
	@Timeout(60)
	void savesAdjustmentParameters() throws Exception {
		GuiDriver.clickLater(GuiDriver.licensedMenuItem(frame, "File", "Save Other...", "Save Adjustment Parameters"));
		GuiDriver.press(GuiDriver.waitForDialog("Start trial of Pro feature?", 10000), "Yes, start trial");
		File f = new File(dir, "parameters.txt");
		choose(chooser("Save"), f);
		// This job shows no closing message, so the test waits for the file to have content.
		GuiDriver.waitUntil(() -> f.length() > 0, 10000);
		StackedProject.settle(frame);
		List<String> lines = Files.readAllLines(f.toPath());
		// One title line, one line of column names and one line per frame.
		assertEquals(2 + StackingEngineTest.SHIFT.length, lines.size(), String.join("\n", lines));
		assertTrue(lines.get(1).startsWith("XOffset\tYOffset\tScale\tRotate"), lines.get(1));
		for (int k = 0; k < StackingEngineTest.SHIFT.length; k++) {
			String[] cols = lines.get(2 + k).split("\t");
			assertTrue(cols[cols.length - 1].endsWith("frame" + k + ".tif\""), lines.get(2 + k));
			// Offsets are stored as fractions of the width and height, so times W gives pixels;
			// the value must be the negated shift within a quarter pixel.
			assertEquals(-StackingEngineTest.SHIFT[k][0], Double.parseDouble(cols[0]) * W, 0.25, lines.get(2 + k));
			assertEquals(-StackingEngineTest.SHIFT[k][1], Double.parseDouble(cols[1]) * H, 0.25, lines.get(2 + k));
		}
	}

	@Test
	@Timeout(60)
	void selectOutputImageShowsIt() throws Exception {
		for (int n = 1; n <= 2; n++) {
			// Submenu entries count from 1, list indices from 0.
			GuiDriver.clickLater(GuiDriver.menuItem(frame, "File", "Select Output Image...", "Output Image " + n));
			final int index = n - 1;
			GuiDriver.waitUntil(() -> frame.outputList.getSelectedIndex() == index, 10000);
			StackedProject.settle(frame);
			assertArrayEquals(new int[] { index }, GuiDriver.onEdt(() -> frame.outputList.getSelectedIndices()));
			assertEquals(output(index).getDescription(), GuiDriver.onEdt(() -> frame.outputFrame.getImageName()));
		}
	}

	/** An output whose file cannot be read shows an error; the next output selected is shown all the same. */
	@Test
	@Timeout(60)
	void anUnreadableOutputDoesNotStopTheNextOneShowing() throws Exception {
		// Clearing the selection first makes selecting output 0 a real change, so output 0 is what
		// the window shows before output 1 is selected.
		selectOutputs();
		selectOutputs(0);
		File file = new File(output(1).getFileName());
		// The bytes are kept so that the finally block restores the file even when the error
		// dialog never appears.
		byte[] kept = Files.readAllBytes(file.toPath());
		try {
			Files.delete(file.toPath());
			GuiDriver.onEdt(() -> {
				frame.outputList.setSelectedIndex(1);
				return null;
			});
			GuiDriver.press(GuiDriver.waitForDialog("Cannot open image file", 10000), "OK");
		} finally {
			Files.write(file.toPath(), kept);
		}
		StackedProject.settle(frame);
		// Clearing and selecting output 1 again makes the window read the restored file.
		selectOutputs();
		selectOutputs(1);
		assertEquals(output(1).getDescription(), GuiDriver.onEdt(() -> frame.outputFrame.getImageName()));
	}

	static StackResult output(int i) {
		return frame.getStacker().getOutputImages().get(i);
	}

	/**
	 * With no arguments the selection is cleared.
	 */
	static void selectOutputs(int... indices) throws Exception {
		GuiDriver.onEdt(() -> {
			frame.outputList.setSelectedIndices(indices);
			return null;
		});
		StackedProject.settle(frame);
	}

	/** File > Save Output Image(s): picks the format (and bit depth) in the format dialog and returns the file chooser. */
	static JFileChooser saveOutputImages(String format, String bits) throws Exception {
		GuiDriver.clickLater(GuiDriver.menuItem(frame, "File", "Save Output Image(s)"));
		Dialog d = GuiDriver.waitForDialog("Set image file format", 10000);
		GuiDriver.onEdt(() -> {
			// The first combo box in the dialog is taken as the format list; items are matched by
			// their text.
			JComboBox<?> types = (JComboBox<?>) GuiDriver.find(d, c -> c instanceof JComboBox);
			for (int i = 0; i < types.getItemCount(); i++) {
				if (format.equals(String.valueOf(types.getItemAt(i)))) {
					types.setSelectedIndex(i);
				}
			}
			return null;
		});
		// A null bits is for JPEG, where no bit depth button is pressed.
		if (bits != null) {
			GuiDriver.press(d, bits);
		}
		GuiDriver.press(d, "Save image");
		return chooser("Save");
	}

	static JFileChooser chooser(String title) throws Exception {
		Dialog d = GuiDriver.waitForDialog(title, 10000);
		return (JFileChooser) GuiDriver.onEdt(() -> GuiDriver.find(d, c -> c instanceof JFileChooser));
	}

	static void approve(JFileChooser chooser) throws Exception {
		GuiDriver.onEdt(() -> {
			// Acts as Save with the file name the chooser already holds.
			chooser.approveSelection();
			return null;
		});
	}

	static void choose(JFileChooser chooser, File f) throws Exception {
		GuiDriver.onEdt(() -> {
			chooser.setSelectedFile(f);
			chooser.approveSelection();
			return null;
		});
	}

	/** The program's message at the end of a save (its first label starts with the text); OK closes it. */
	static void confirmSaved(String text) throws Exception {
		// Up to 30 seconds, since writing and the EXIF copy come before this message.
		Dialog d = GuiDriver.waitForDialog("Image file size", 30000);
		assertNotNull(GuiDriver.onEdt(() -> GuiDriver.find(d, c -> c instanceof javax.swing.JLabel
				&& String.valueOf(((javax.swing.JLabel) c).getText()).startsWith(text))), text);
		GuiDriver.press(d, "OK");
		// Waits for the dialog to close so a later wait for the same title cannot find this one.
		GuiDriver.waitUntil(() -> !d.isShowing(), 10000);
		StackedProject.settle(frame);
	}

	/** The saved image shows the output (green channel, 0..255, away from the border). */
	static void assertSameImage(BufferedImage expected, BufferedImage back, String name) {
		assertEquals(W, back.getWidth(), name);
		assertEquals(H, back.getHeight(), name);
		// Four rows are skipped at top and bottom, where filtering near the border can differ.
		double diff = difference(expected, back, 4, H - 4);
		assertTrue(diff < 3, name + " differs from the output by " + diff);
	}

	/** Mean absolute difference of the green channel over rows y0..y1 (away from the sides). */
	static double difference(BufferedImage a, BufferedImage b, int y0, int y1) {
		double sum = 0;
		int n = 0;
		for (int y = y0; y < y1; y++) {
			// Eight columns are skipped on each side; n counts the pixels compared, and bits 8 to
			// 15 hold the green value.
			for (int x = 8; x < W - 8; x++, n++) {
				sum += Math.abs((a.getRGB(x, y) >> 8 & 0xff) - (b.getRGB(x, y) >> 8 & 0xff));
			}
		}
		// If y1 is not above y0, n stays 0 and the result is NaN, which fails every comparison
		// made with it.
		return sum / n;
	}
}
