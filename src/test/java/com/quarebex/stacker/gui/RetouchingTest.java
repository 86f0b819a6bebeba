package com.quarebex.stacker.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JMenuItem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Retouching through the Edit menu on a stacked project (StackedProject): the output's band 0 is
 * frame 0's checkerboard, while the source frame 1 is flat and reddish there, so a brushed pixel
 * shows whether it came from the source. Strokes are mouse events on the retouched image's panel,
 * which the session's tool manager turns into brush events.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RetouchingTest {

	/** A pixel in band 0, in the middle of the strokes below. */
	static final int X = 45, Y = 15;

	@TempDir
	static File dir;
	static MainFrame f;

	@BeforeAll
	static void stackedProject() throws Exception {
		f = StackedProject.open(dir);
	}

	/** Selects output image 0 and input file `input` and starts retouching through Edit > Start Retouching. */
	static void startRetouching(final int input) throws Exception {
		GuiDriver.onEdt(() -> {
			f.outputList.setSelectedIndex(0);
			f.fileList.setSelectedIndex(input);
			return null;
		});
		StackedProject.settle(f);
		JMenuItem start = GuiDriver.menuItem(f, "Edit", "Start Retouching");
		assertTrue(start.isEnabled());
		GuiDriver.clickLater(start);
		GuiDriver.waitUntil(() -> f.retouchSession != null && f.retouchSession.retouchedImage != null, 30000);
		StackedProject.settle(f);
	}

	static int shown(int x, int y) {
		return f.retouchSession.retouchedImage.getRGB(x, y);
	}

	static int source(int x, int y) {
		return f.firstCalculatorDialog.getImage().getRGB(x, y);
	}

	/** The largest difference of the two colours in one channel. */
	static int dist(int rgb1, int rgb2) {
		int d = 0;
		for (int shift = 0; shift <= 16; shift += 8) {
			d = Math.max(d, Math.abs(((rgb1 >> shift) & 255) - ((rgb2 >> shift) & 255)));
		}
		return d;
	}

	static boolean near(int rgb1, int rgb2) {
		return dist(rgb1, rgb2) <= 6;
	}

	/**
	 * The details brush blends the source's pyramid levels into the output's, so a brushed pixel
	 * comes close to the source rather than equal: here, within a fifth of the way from it back to
	 * what was there.
	 */
	static void assertTakenFrom(int expected, int old, int actual) {
		assertTrue(dist(expected, actual) * 5 < dist(expected, old), Integer.toHexString(actual) + " should be near "
				+ Integer.toHexString(expected) + ", not " + Integer.toHexString(old));
	}

	static void cancelRetouching() throws Exception {
		GuiDriver.clickLater(GuiDriver.menuItem(f, "Edit", "Cancel Retouching"));
		GuiDriver.press(GuiDriver.waitForDialog("Cancel retouching", 10000), "Yes, discard any retouching");
		GuiDriver.waitUntil(() -> f.retouchSession == null, 10000);
		StackedProject.settle(f);
	}

	@AfterEach
	void endSession() throws Exception {
		if (f.retouchSession != null) {
			cancelRetouching();
		}
	}

	@Test
	@Order(1)
	void brushCopiesInputFilePixelsAndCommitKeepsThemInANewOutput() throws Exception {
		int stacked = StackedProject.output(f, 0).getRGB(X, Y);
		startRetouching(1);
		assertEquals(stacked, shown(X, Y));
		int src = source(X, Y);
		assertFalse(near(stacked, src), "the source differs from the output there");

		StackedProject.stroke(f, f.outputFrame, 30, 60, Y);
		int brushed = shown(X, Y);
		assertTakenFrom(src, stacked, brushed);
		assertTrue(near(StackedProject.output(f, 0).getRGB(X, StackedProject.H - 5), shown(X, StackedProject.H - 5)), "away from the stroke");

		GuiDriver.clickLater(GuiDriver.menuItem(f, "Edit", "Commit Retouching"));
		GuiDriver.waitUntil(() -> f.retouchSession == null && f.outputList.getModel().getSize() == 2, 30000);
		StackedProject.settle(f);
		String committed = ((ProjectItem) f.outputList.getModel().getElementAt(1)).getProject().getFileName();
		assertTrue(new File(committed).isFile() && committed.contains("retouched"), committed);
		assertEquals(brushed, StackedProject.output(f, 1).getRGB(X, Y));
		assertEquals(stacked, StackedProject.output(f, 0).getRGB(X, Y), "the stacked output is unchanged");
	}

	@Test
	@Order(2)
	void undoAndRedoStepThroughTheStrokes() throws Exception {
		// several strokes are kept with the advanced undo preference, as Preferences sets it (with
		// the 4096 MB disk limit it proposes)
		f.getGUIProperties().setInt(PreferenceDefaults.retouchingUndoMaxDiskMegabytesKey, 4096);
		f.getGUIProperties().setBoolean(PreferenceDefaults.retouchingUndoAdvancedEnabledKey, true);
		startRetouching(1);
		int a0 = shown(25, Y), b0 = shown(125, 100);
		StackedProject.stroke(f, f.outputFrame, 20, 30, Y);
		StackedProject.stroke(f, f.outputFrame, 120, 130, 100);
		int a1 = shown(25, Y), b1 = shown(125, 100);
		assertNotEquals(a0, a1);
		assertNotEquals(b0, b1);

		JMenuItem undo = GuiDriver.menuItem(f, "Edit", "Undo");
		JMenuItem redo = GuiDriver.menuItem(f, "Edit", "Redo");
		assertTrue(undo.isEnabled());
		GuiDriver.clickLater(undo);
		StackedProject.settle(f);
		assertEquals(a1, shown(25, Y));
		assertEquals(b0, shown(125, 100));
		GuiDriver.clickLater(undo);
		StackedProject.settle(f);
		assertEquals(a0, shown(25, Y));
		assertFalse(undo.isEnabled());
		assertTrue(redo.isEnabled());
		GuiDriver.clickLater(redo);
		StackedProject.settle(f);
		assertEquals(a1, shown(25, Y));
		assertEquals(b0, shown(125, 100));
		GuiDriver.clickLater(redo);
		StackedProject.settle(f);
		assertEquals(b1, shown(125, 100));
		assertFalse(redo.isEnabled());
	}

	@Test
	@Order(3)
	void withoutAdvancedUndoOnlyTheLastStrokeIsKept() throws Exception {
		f.getGUIProperties().setBoolean(PreferenceDefaults.retouchingUndoAdvancedEnabledKey, false);
		startRetouching(1);
		int a0 = shown(25, Y);
		StackedProject.stroke(f, f.outputFrame, 20, 30, Y);
		int a1 = shown(25, Y);
		StackedProject.stroke(f, f.outputFrame, 120, 130, 100);
		GuiDriver.clickLater(GuiDriver.menuItem(f, "Edit", "Undo"));
		StackedProject.settle(f);
		assertNotEquals(a0, a1);
		assertEquals(a1, shown(25, Y));
		assertFalse(GuiDriver.menuItem(f, "Edit", "Undo").isEnabled());
	}

	@Test
	@Order(4)
	void cancelDiscardsTheStrokes() throws Exception {
		int outputs = f.outputList.getModel().getSize();
		File folder = new File(((ProjectItem) f.outputList.getModel().getElementAt(0)).getProject().getFileName()).getParentFile();
		int files = folder.list().length;
		int stacked = StackedProject.output(f, 0).getRGB(X, Y);
		startRetouching(1);
		StackedProject.stroke(f, f.outputFrame, 30, 60, Y);
		assertNotEquals(stacked, shown(X, Y));
		cancelRetouching();
		assertEquals(outputs, f.outputList.getModel().getSize());
		assertEquals(files, folder.list().length);
		assertEquals(stacked, StackedProject.output(f, 0).getRGB(X, Y));
	}

	@Test
	@Order(5)
	void anOutputImageAsSourceBrushesTheStackedPixelsBack() throws Exception {
		startRetouching(1);
		int stacked = shown(X, Y);
		StackedProject.stroke(f, f.outputFrame, 30, 60, Y);
		assertNotEquals(stacked, shown(X, Y));
		GuiDriver.onEdt(() -> {
			f.outputList.setSelectedIndex(0);
			return null;
		});
		StackedProject.settle(f);
		assertEquals(((ProjectItem) f.outputList.getModel().getElementAt(0)).getProject().getFileName(), f.firstCalculatorDialog.getImageName());
		int brushed = shown(X, Y);
		StackedProject.stroke(f, f.outputFrame, 30, 60, Y);
		assertTakenFrom(stacked, brushed, shown(X, Y));
	}

	@Test
	@Order(6)
	void brushControlsSetModeHardnessAndSize() throws Exception {
		startRetouching(1);
		final BrushControlsPanel controls = (BrushControlsPanel) f.bottomPanel;
		assertTrue(controls.isShowing());
		GuiDriver.clickLater(controls.moreBrushesCheckBox);
		StackedProject.settle(f);
		assertTrue(controls.modeCombo.isShowing());
		GuiDriver.onEdt(() -> {
			controls.modeCombo.setSelectedItem(controls.darkenItem);
			controls.hardnessSlider.setValue(100);
			return null;
		});
		assertEquals(PreferenceDefaults.darkenValue, f.getGUIProperties().getProperty(PreferenceDefaults.retouchingBrushTypeKey));
		assertEquals(RetouchSession.MODE_LIGHTEST, f.retouchSession.retouchMode);
		assertEquals(1f, f.getGUIProperties().getFloat(PreferenceDefaults.retouchingBrushHardnessKey));

		// '[' makes the brush one step (2^(1/8)) smaller; the width is stored as the diameter
		final Component panel = StackedProject.imagePanel(f.outputFrame);
		float radius = f.retouchSession.brushTool.getRadius();
		GuiDriver.onEdt(() -> {
			panel.dispatchEvent(new KeyEvent(panel, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_OPEN_BRACKET, '['));
			return null;
		});
		assertEquals(radius / Math.pow(2, 1 / 8.0), f.retouchSession.brushTool.getRadius(), 0.01);
		assertEquals(2 * f.retouchSession.brushTool.getRadius(), f.getGUIProperties().getFloat(PreferenceDefaults.retouchingBrushWidthKey), 0.01);

		// the darken brush takes a source pixel only where it is darker: the white cells become the
		// source's gray, the black cells stay
		int white = shown(44, 12), black = shown(48, 12);
		assertTrue((white & 255) > 200 && (black & 255) < 60, Integer.toHexString(white) + " " + Integer.toHexString(black));
		StackedProject.stroke(f, f.outputFrame, 40, 52, 12);
		assertTrue(near(source(44, 12), shown(44, 12)));
		assertEquals(black, shown(48, 12));

		GuiDriver.clickLater(controls.moreBrushesCheckBox);
		StackedProject.settle(f);
		assertEquals(PreferenceDefaults.detailsValue, f.getGUIProperties().getProperty(PreferenceDefaults.retouchingBrushTypeKey));
	}

	/** With both close confirmations turned off, closing the project ends the retouching session too. */
	@Test
	@Order(7)
	void closingTheProjectWithoutConfirmationEndsRetouching() throws Exception {
		f.getGUIProperties().setBoolean(PreferenceDefaults.confirmCloseOfModifiedProjectKey, false);
		f.getGUIProperties().setBoolean(PreferenceDefaults.confirmCloseIfUnsavedOutputsKey, false);
		startRetouching(1);
		GuiDriver.clickLater(GuiDriver.menuItem(f, "File", "Close Project"));
		GuiDriver.waitUntil(() -> f.getStacker() == null, 10000);
		StackedProject.settle(f);
		assertNull(f.retouchSession);
		assertTrue(GuiDriver.menuItem(f, "File", "Open Project").isEnabled());
	}
}
