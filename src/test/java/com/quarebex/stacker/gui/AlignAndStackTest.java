package com.quarebex.stacker.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.quarebex.stacker.engine.Canvas;
import com.quarebex.stacker.engine.PreviewCache;
import com.quarebex.stacker.engine.RegistrationParameters;
import com.quarebex.stacker.engine.StackResult;
import com.quarebex.stacker.engine.StackingEngineTest;
import com.quarebex.util.GuiProperties;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JSlider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Stack menu through the main window (built as main does after the licence check): four
 * small frames of one scene, each sharp in its own band and shifted by a pixel or two
 * (StackingEngineTest's frames), added with File > Add File(s); Align All Frames and the
 * alignment settings of Preferences > Alignment; Align & Stack All (PMax, DMap with its contrast
 * threshold dialog, Both, CW); Stack Selected (PMax, DMap); Stack New Images (PMax) on a watch
 * folder; Cancel; and what a project with one input file offers.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AlignAndStackTest {

	static final int W = StackingEngineTest.W, H = StackingEngineTest.H, BANDS = StackingEngineTest.BANDS;
	static final int[][] SHIFT = StackingEngineTest.SHIFT;

	@TempDir
	static File dir;
	static MainFrame frame;
	static File[] files;

	@BeforeAll
	static void addFrames() throws Exception {
		MainFrame.launchArgs = new String[0];
		GuiProperties settings = MainFrame.staticLoadGUIProperties();
		settings.setBoolean(PreferenceDefaults.useSystemNativeFileChooserKey, false);
		settings.setProperty(PreferenceDefaults.newProjectPlacementStrategyKey, PreferenceDefaults.inSpecifiedDirectoryValue);
		settings.setProperty(PreferenceDefaults.newProjectSpecifiedDefaultDirectoryKey, new File(dir, "projects").getPath());
		frame = TrialMainWindow.open();
		StackingEngineTest.scene = StackingEngineTest.scene();
		File folder = new File(dir, "frames");
		folder.mkdirs();
		files = new File[SHIFT.length];
		for (int k = 0; k < SHIFT.length; k++) {
			files[k] = new File(folder, "frame" + k + ".tif");
			assertTrue(ImageIO.write(StackingEngineTest.frame(k), "tif", files[k]));
		}
		GuiDriver.clickLater(GuiDriver.menuItem(frame, "File", "Add File(s)"));
		GuiDriver.chooseFiles(GuiDriver.waitForDialog("Add source files", 10000), files);
		GuiDriver.waitUntil(() -> frame.getStacker() != null && frame.getStacker().getSourceImages().size() == SHIFT.length, 30000);
		StackedProject.settle(frame);
	}

	@Test
	@Order(1)
	@Timeout(60)
	void alignAllFramesFindsTheShifts() throws Exception {
		menu("Stack", "Align All Frames");
		StackedProject.settle(frame);
		for (int k = 0; k < SHIFT.length; k++) {
			PreviewCache c = frame.getStacker().getSourceImages().get(k);
			RegistrationParameters r = c.getRegistration();
			assertEquals(-SHIFT[k][0], r.getXOffset() * W, 0.25, "x shift of frame " + k + ": " + r);
			assertEquals(-SHIFT[k][1], r.getYOffset() * H, 0.25, "y shift of frame " + k + ": " + r);
			assertEquals(1.0, r.getScale(), 0.005, "scale of frame " + k);
			assertEquals(0.0, r.getRotate(), 0.002, "rotation of frame " + k);
			assertNotNull(c.getBrightness(), "brightness of frame " + k);
		}
		// the input list now offers the adjusted view
		assertTrue(GuiDriver.onEdt(() -> frame.showAdjustedCheckBox.isVisible()));
	}

	@Test
	@Order(2)
	@Timeout(60)
	void alignAndStackAllPMaxIsSharpInEveryBand() throws Exception {
		StackResult r = stack(() -> menu("Stack", "Align & Stack All (PMax)"), "PMax");
		assertSharperThanEveryFrame(r);
		// the new output is selected and shown
		assertEquals(r.getDescription(), GuiDriver.onEdt(() -> frame.outputFrame.getImageName()));
	}

	@Test
	@Order(3)
	@Timeout(60)
	void alignAndStackAllDMapAsksForTheContrastThreshold() throws Exception {
		int before = outputs();
		menu("Stack", "Align & Stack All (DMap)");
		Dialog d = GuiDriver.waitForDialog("Set contrast threshold", 30000);
		// the output frame previews the pixels below the threshold
		assertEquals("Contrast Threshold Setting", GuiDriver.onEdt(() -> frame.outputFrame.getImageName()));
		JSlider slider = (JSlider) GuiDriver.onEdt(() -> GuiDriver.find(d, c -> c instanceof JSlider));
		GuiDriver.onEdt(() -> {
			slider.setValue(slider.getMaximum() / 2);
			return null;
		});
		GuiDriver.press(d, "OK");
		StackResult r = newOutput(before, "DMap");
		assertEquals(50f, frame.getGUIProperties().getFloat(PreferenceDefaults.contrastThresholdPercentileKey), 0.01f);
		assertSharperThanEveryFrame(r);
	}

	@Test
	@Order(4)
	@Timeout(60)
	void alignAndStackAllBothMakesPMaxAndDMap() throws Exception {
		int before = outputs();
		menu("Stack", "Align & Stack All (Both)");
		GuiDriver.press(GuiDriver.waitForDialog("Set contrast threshold", 30000), "OK");
		GuiDriver.waitUntil(() -> outputs() == before + 2, 60000);
		StackedProject.settle(frame);
		assertTrue(output(before).getDescription().endsWith("PMax"), output(before).getDescription());
		assertTrue(output(before + 1).getDescription().endsWith("DMap"), output(before + 1).getDescription());
	}

	/**
	 * The CW item is in the Stack menu only in builds of unknown version; its action is the same.
	 * A contrast-weighted mean keeps some of the blurred frames, so in each band it is less sharp
	 * than the frame sharp there, but far sharper than the others.
	 */
	@Test
	@Order(5)
	@Timeout(60)
	void alignAndStackAllCwIsSharpInEveryBand() throws Exception {
		assertEquals("Align & Stack All (CW)", frame.contrastWeightedAction.getValue(javax.swing.Action.NAME));
		StackResult r = stack(() -> GuiDriver.onEdt(() -> {
			frame.contrastWeightedAction.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "CW"));
			return null;
		}), "CW");
		assertSharperThanEveryFrame(r, 0.5);
	}

	@Test
	@Order(6)
	@Timeout(60)
	void stackSelectedPMaxUsesOnlyTheSelectedFrames() throws Exception {
		select(1, 2);
		StackResult r = stack(() -> menu("Stack", "Stack Selected (PMax)"), "PMax");
		assertSharpOnlyIn(r, 1, 2);
		assertArrayEquals(new int[] { 1, 2 }, GuiDriver.onEdt(() -> frame.fileList.getSelectedIndices()));
	}

	@Test
	@Order(7)
	@Timeout(60)
	void stackSelectedDMapUsesOnlyTheSelectedFrames() throws Exception {
		select(0, 3);
		int before = outputs();
		menu("Stack", "Stack Selected (DMap)");
		GuiDriver.press(GuiDriver.waitForDialog("Set contrast threshold", 30000), "OK");
		assertSharpOnlyIn(newOutput(before, "DMap"), 0, 3);
	}

	/** Cancel Current Operation during a DMap run (at its contrast threshold dialog). */
	@Test
	@Order(8)
	@Timeout(60)
	void cancelStopsARunningStack() throws Exception {
		int before = outputs();
		menu("Stack", "Align & Stack All (DMap)");
		// two input files are still selected from Stack Selected: the program asks first
		GuiDriver.press(GuiDriver.waitForDialog("Stack all with multiple selected?", 10000), "Yes");
		GuiDriver.waitForDialog("Set contrast threshold", 30000);
		GuiDriver.press(frame, "Cancel Current Operation");
		GuiDriver.press(GuiDriver.waitForDialog("Cancel current operation?", 10000), "Yes, abort");
		Dialog done = GuiDriver.waitForDialog("Cancel completed", 30000);
		assertNotNull(GuiDriver.find(done, c -> c instanceof javax.swing.JLabel
				&& "Operation stopped by user request.".equals(((javax.swing.JLabel) c).getText())));
		GuiDriver.press(done, "OK");
		StackedProject.settle(frame);
		assertEquals(before, outputs());
		assertNull(StartAndProjectsTest.showingDialog());
	}

	/** Stack New Images (PMax) takes each file that arrives in the watch folder until Finish Stack. */
	@Test
	@Order(9)
	@Timeout(90)
	void stackNewImagesPicksUpFilesAddedToTheWatchFolder() throws Exception {
		File watch = new File(dir, "watch");
		watch.mkdirs();
		// the watch folder is set in Preferences (Preprocessing)
		Dialog prefs = openPreferences("Preprocessing");
		GuiDriver.onEdt(() -> {
			frame.processor.watchFolderChooser.getPathField().setText(watch.getPath());
			return null;
		});
		GuiDriver.press(prefs, "OK");
		GuiDriver.waitUntil(() -> !prefs.isShowing(), 10000);
		StackedProject.settle(frame);
		assertEquals(watch.getPath(), frame.getGUIProperties().getProperty(PreferenceDefaults.watchDirectoryChooserLastDirectoryKey));
		int sources = frame.getStacker().getSourceImages().size();
		int before = outputs();
		GuiDriver.clickLater(GuiDriver.licensedMenuItem(frame, "Stack", "Stack New Images (PMax)"));
		GuiDriver.press(GuiDriver.waitForDialog("Start trial of Pro feature?", 10000), "Yes, start trial");
		GuiDriver.waitUntil(() -> frame.finishStackButton.isShowing(), 10000);
		for (int k = 0; k < files.length; k++) {
			Files.copy(files[k].toPath(), new File(watch, "new" + k + ".tif").toPath());
			Thread.sleep(1200);
		}
		// the newest file is held back while it may still be written; Finish Stack takes it too
		GuiDriver.waitUntil(() -> frame.getStacker().getSourceImages().size() >= sources + files.length - 1, 20000);
		GuiDriver.press(frame, "Finish Stack");
		StackResult r = newOutput(before, "PMax");
		assertEquals(sources + files.length, frame.getStacker().getSourceImages().size());
		assertEquals(new File(watch, "new3.tif").getPath(),
				new File(frame.getStacker().getSourceImages().lastElement().getSourceName()).getPath());
		assertSharperThanEveryFrame(r);
	}

	/** Preferences > Alignment: with Scale, Rotation and Brightness off, Align All finds shifts only. */
	@Test
	@Order(10)
	@Timeout(60)
	void alignAllFramesFollowsTheAlignmentSettings() throws Exception {
		Dialog prefs = openPreferences("Alignment");
		GuiDriver.press(prefs, "Scale");
		// the frames are aligned already: the program asks before it drops their alignment
		GuiDriver.press(GuiDriver.waitForDialog("Re-alignment required", 10000), "Yes, re-align as needed");
		GuiDriver.press(prefs, "Rotation");
		GuiDriver.press(prefs, "Brightness");
		GuiDriver.press(prefs, "OK");
		GuiDriver.waitUntil(() -> !prefs.isShowing(), 10000);
		assertFalse(frame.getGUIProperties().getBoolean(PreferenceDefaults.allowScaleKey));

		menu("Stack", "Align All Frames");
		StackedProject.settle(frame);
		for (int k = 0; k < SHIFT.length; k++) {
			PreviewCache c = frame.getStacker().getSourceImages().get(k);
			RegistrationParameters r = c.getRegistration();
			assertEquals(-SHIFT[k][0], r.getXOffset() * W, 0.25, "x shift of frame " + k + ": " + r);
			assertEquals(-SHIFT[k][1], r.getYOffset() * H, 0.25, "y shift of frame " + k + ": " + r);
			assertEquals(1.0, r.getScale(), 0.0, "scale of frame " + k);
			assertEquals(0.0, r.getRotate(), 0.0, "rotation of frame " + k);
			assertEquals(1.0, c.getBrightness().getGamma(), 0.0, "brightness of frame " + k);
			assertEquals(1.0, c.getBrightness().getScale(), 0.0, "brightness of frame " + k);
		}
	}

	/**
	 * With no input file or with one, Align & Stack and Align All stay disabled, so no such stack
	 * can start. Stack New Images can start with none (the watch folder of the test above): Finish
	 * Stack with no new file ends it without output or error.
	 */
	@Test
	@Order(11)
	@Timeout(60)
	void noStackStartsWithoutTwoInputFiles() throws Exception {
		GuiDriver.clickLater(GuiDriver.menuItem(frame, "File", "Close Project"));
		GuiDriver.press(GuiDriver.waitForDialog("Close modified project?", 10000), "Yes, discard any unsaved work");
		GuiDriver.waitUntil(() -> frame.getStacker() == null, 10000);
		StackedProject.settle(frame);
		assertStackItemsEnabled(false);

		GuiDriver.clickLater(GuiDriver.licensedMenuItem(frame, "Stack", "Stack New Images (PMax)"));
		GuiDriver.waitUntil(() -> frame.finishStackButton.isShowing() && frame.getStacker() != null, 10000);
		GuiDriver.press(frame, "Finish Stack");
		StackedProject.settle(frame);
		assertEquals(0, frame.getStacker().getSourceImages().size());
		assertEquals(0, outputs());
		assertNull(StartAndProjectsTest.showingDialog());
		assertStackItemsEnabled(false);

		addOneFile(files[0]);
		GuiDriver.waitUntil(() -> frame.getStacker() != null && frame.getStacker().getSourceImages().size() == 1, 30000);
		StackedProject.settle(frame);
		assertStackItemsEnabled(false);

		addOneFile(files[1]);
		GuiDriver.waitUntil(() -> frame.getStacker().getSourceImages().size() == 2, 30000);
		StackedProject.settle(frame);
		assertStackItemsEnabled(true);
	}

	/** File > Add File(s) with one file picked in the (multi-selection) chooser. */
	static void addOneFile(File file) throws Exception {
		GuiDriver.clickLater(GuiDriver.menuItem(frame, "File", "Add File(s)"));
		Dialog d = GuiDriver.waitForDialog("Add source files", 10000);
		GuiDriver.onEdt(() -> {
			javax.swing.JFileChooser chooser = (javax.swing.JFileChooser) GuiDriver.find(d, c -> c instanceof javax.swing.JFileChooser);
			chooser.setSelectedFiles(new File[] { file });
			chooser.approveSelection();
			return null;
		});
	}

	static void assertStackItemsEnabled(boolean enabled) throws Exception {
		for (String item : new String[] { "Align & Stack All (PMax)", "Align & Stack All (DMap)", "Align & Stack All (Both)",
				"Align All Frames" }) {
			assertEquals(enabled, GuiDriver.menuItem(frame, "Stack", item).isEnabled(), item);
		}
		assertEquals(enabled, frame.contrastWeightedAction.isEnabled(), "CW");
	}

	/** Options > Preferences... on the page with this label. */
	static Dialog openPreferences(String page) throws Exception {
		GuiDriver.clickLater(GuiDriver.menuItem(frame, "Options", "Preferences..."));
		Dialog prefs = GuiDriver.waitForDialog("Preferences", 20000);
		GuiDriver.onEdt(() -> {
			for (int i = 0; i < frame.processor.mGroupList.getModel().getSize(); i++) {
				if (String.valueOf(frame.processor.mGroupList.getModel().getElementAt(i)).trim().equals(page)) {
					frame.processor.mGroupList.setSelectedIndex(i);
				}
			}
			return null;
		});
		return prefs;
	}

	interface Step {
		void run() throws Exception;
	}

	static Void menu(String... path) throws Exception {
		GuiDriver.clickLater(GuiDriver.menuItem(frame, path));
		return null;
	}

	static void select(int... indices) throws Exception {
		GuiDriver.onEdt(() -> {
			frame.fileList.setSelectedIndices(indices);
			return null;
		});
		StackedProject.settle(frame);
	}

	static int outputs() {
		return frame.getStacker().getOutputImages().size();
	}

	static StackResult output(int i) {
		return frame.getStacker().getOutputImages().get(i);
	}

	static StackResult stack(Step start, String method) throws Exception {
		int before = outputs();
		start.run();
		return newOutput(before, method);
	}

	/** Waits for the run to end with one new output made by this method, shown in the output list. */
	static StackResult newOutput(int before, String method) throws Exception {
		GuiDriver.waitUntil(() -> outputs() == before + 1 && frame.outputList.getModel().getSize() == before + 1, 60000);
		StackedProject.settle(frame);
		StackResult r = output(before);
		assertTrue(r.getDescription().endsWith(method), r.getDescription());
		assertEquals(before, (int) GuiDriver.onEdt(() -> frame.outputList.getSelectedIndex()));
		return r;
	}

	static double[] sharpness(Canvas c) {
		return StackingEngineTest.sharpness(c.getY(), c.getWidth(), c.getHeight());
	}

	static double[] frameSharpness(int k) {
		return sharpness(frame.getStacker().getSourceImages().get(k).getAlignmentData());
	}

	static void assertSharperThanEveryFrame(StackResult r) {
		assertSharperThanEveryFrame(r, 0.8);
	}

	/**
	 * In frame k's sharp band the result is at least sharpFactor as sharp as frame k; in its
	 * blurred bands far sharper.
	 */
	static void assertSharperThanEveryFrame(StackResult r, double sharpFactor) {
		double[] result = sharpness(r.getImage());
		for (int k = 0; k < SHIFT.length; k++) {
			double[] f = frameSharpness(k);
			for (int b = 0; b < BANDS; b++) {
				double factor = b == k ? sharpFactor : 3.0;
				assertTrue(result[b] > factor * f[b], r.getDescription() + ", band " + b + ": " + result[b] + ", frame " + k + ": " + f[b]);
			}
		}
	}

	/** Sharp in the bands of the stacked frames, blurred in the others. */
	static void assertSharpOnlyIn(StackResult r, int... stacked) {
		double[] result = sharpness(r.getImage());
		for (int b = 0; b < BANDS; b++) {
			double sharp = frameSharpness(b)[b];
			if (contains(stacked, b)) {
				assertTrue(result[b] > 0.8 * sharp, r.getDescription() + ", band " + b + ": " + result[b] + " of " + sharp);
			} else {
				assertTrue(result[b] < 0.3 * sharp, r.getDescription() + ", band " + b + ": " + result[b] + " of " + sharp);
			}
		}
	}

	static boolean contains(int[] a, int v) {
		return Arrays.stream(a).anyMatch(x -> x == v);
	}
}
