/*
 * Tests run in @Order on one shared window and project, and later tests depend on earlier ones.
 * The @BeforeAll step stacks inputs 0 and 1 into a second output, so outputs 0 and 1 differ at
 * pixel X,Y and a check can tell which output a frame shows. Each test selects outputs in the list
 * on the event thread, picks a Tools > Stereo... item, then compares image names, sizes and that
 * pixel across firstCalculatorDialog (left) and outputFrame (right). The @AfterEach step ends any
 * stereo view still on, which compareMode being non-null marks, so each test starts without one.
 */
package com.quarebex.stacker.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.quarebex.stacker.gui.tools.ToolManager;

/**
 * The stereo jobs of Tools > Stereo... on a stacked project (StackedProject) with two outputs: 0
 * stacked from all frames, 1 from frames 0 and 1 only, so band 2 is a checkerboard in 0 and flat
 * in 1. Previews show two images in the source and output frames with the stereo controls (Stop
 * Stereo View, Swap Sides) in the tool bar; the output frame, on the right, shows the right image.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StereoTest {

	/** A pixel in band 2. */
	static final int X = 45, Y = 100;

	/**
	 * Shared by every test; the project and the pair file of the input-file test are written here.
	 */
	@TempDir
	static File dir;
	/**
	 * The one window all tests drive; its compareMode is non-null only while a stereo view is on.
	 */
	static MainFrame f;

	@BeforeAll
	static void twoOutputs() throws Exception {
		f = StackedProject.open(dir);
		GuiDriver.onEdt(() -> {
			// Inputs 0 and 1 are selected so that Stack Selected makes the second output from them
			// alone.
			f.fileList.setSelectedIndices(new int[] { 0, 1 });
			return null;
		});
		StackedProject.settle(f);
		GuiDriver.clickLater(GuiDriver.menuItem(f, "Stack", "Stack Selected (PMax)"));
		// Stacking runs in the background, so this polls for up to 30 s until the output count
		// reaches 2.
		GuiDriver.waitUntil(() -> f.getStacker().getOutputImages().size() == 2, 30000);
		StackedProject.settle(f);
		// Everything later rests on this: without a difference at X,Y no check could tell output 0
		// from output 1.
		assertNotEquals(StackedProject.output(f, 0).getRGB(X, Y), StackedProject.output(f, 1).getRGB(X, Y));
	}

	/**
	 * Prefixes the path with Tools and Stereo..., so stereoItem("View Existing Stereo Pair...",
	 * "From Output Image") looks up a four-step menu path.
	 */
	static JMenuItem stereoItem(String... path) throws Exception {
		String[] full = new String[path.length + 2];
		full[0] = "Tools";
		full[1] = "Stereo...";
		System.arraycopy(path, 0, full, 2, path.length);
		return GuiDriver.menuItem(f, full);
	}

	static void choose(JMenuItem item) throws Exception {
		// A disabled item fails here, with its text as the message, instead of surfacing later as
		// a timeout or a wrong image.
		assertTrue(item.isEnabled(), item.getText());
		GuiDriver.clickLater(item);
		StackedProject.settle(f);
	}

	static void selectOutputs(final int... indices) throws Exception {
		GuiDriver.onEdt(() -> {
			f.outputList.setSelectedIndices(indices);
			return null;
		});
		StackedProject.settle(f);
	}

	static String outputFile(int i) {
		// The cast assumes every element of the output list's model is a ProjectItem.
		return ((ProjectItem) f.outputList.getModel().getElementAt(i)).getProject().getFileName();
	}

	static AbstractButton button(final String text) throws Exception {
		// Only showing buttons match, so once the stereo tool bar controls are hidden this gives
		// null, which the stop test checks.
		return (AbstractButton) GuiDriver.onEdt(() -> GuiDriver.find(f,
				c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()) && c.isShowing()));
	}

	@AfterEach
	void stopStereoView() throws Exception {
		// Runs after every test, including one that already stopped the view; a null compareMode
		// means there is nothing to stop.
		if (f.compareMode != null) {
			choose(stereoItem("Stop Stereo View"));
			GuiDriver.waitUntil(() -> f.compareMode == null, 10000);
			StackedProject.settle(f);
		}
	}

	@Test
	@Order(1)
	void makeStereoPairPutsTheSelectedOutputsSideBySide() throws Exception {
		selectOutputs(0, 1);
		choose(stereoItem("Make Stereo Pair(s)"));
		GuiDriver.waitUntil(() -> f.getStacker().getOutputImages().size() == 3, 30000);
		StackedProject.settle(f);
		// Stays -1 if no output name contains "stereo"; if several do, the last one scanned wins.
		int pair = -1;
		for (int i = 0; i < 3; i++) {
			if (new File(outputFile(i)).getName().contains("stereo")) {
				pair = i;
			}
		}
		// Indexes 0 and 1 are the source outputs, so the new pair has to come after them.
		assertTrue(pair >= 2, "a new output named stereo");
		assertTrue(new File(outputFile(pair)).isFile());
		BufferedImage image = StackedProject.output(f, pair);
		// The pair is the two outputs side by side: twice the width W, the same height H.
		assertEquals(2 * StackedProject.W, image.getWidth());
		assertEquals(StackedProject.H, image.getHeight());
		assertEquals(StackedProject.output(f, 0).getRGB(X, Y), image.getRGB(X, Y));
		// The right half starts at W, so output 1's pixel at X appears at W + X, e.g. column 45 of
		// output 1 at column W + 45.
		assertEquals(StackedProject.output(f, 1).getRGB(X, Y), image.getRGB(StackedProject.W + X, Y));
	}

	@Test
	@Order(2)
	void startPreviewShowsTheSelectedOutputsAndSwapSidesExchangesThem() throws Exception {
		selectOutputs(0, 1);
		choose(stereoItem("Start Preview"));
		assertNotNull(f.compareMode);
		// The first selected output goes to the left frame and the second to the right one.
		assertEquals(outputFile(0), f.firstCalculatorDialog.getImageName());
		assertEquals(outputFile(1), f.outputFrame.getImageName());
		assertTrue(f.firstCalculatorDialog.getX() < f.outputFrame.getX(), "left image on the left");
		// Checks a pixel as well as the name, so the right frame really holds output 1's image.
		assertEquals(StackedProject.output(f, 1).getRGB(X, Y), f.outputFrame.getImage().getRGB(X, Y));

		// Swap Sides is a tool bar button, found only while the preview shows it.
		GuiDriver.clickLater(button("Swap Sides"));
		StackedProject.settle(f);
		assertEquals(outputFile(1), f.firstCalculatorDialog.getImageName());
		assertEquals(outputFile(0), f.outputFrame.getImageName());
	}

	@Test
	@Order(3)
	void stopStereoViewRestoresTheWindows() throws Exception {
		// Taken before the preview starts, so the bounds afterwards can be compared with the
		// layout before it.
		Rectangle left = f.firstCalculatorDialog.getBounds(), right = f.outputFrame.getBounds();
		selectOutputs(0, 1);
		choose(stereoItem("Start Preview"));
		assertTrue(stereoItem("Stop Stereo View").isEnabled());
		GuiDriver.clickLater(button("Stop Stereo View"));
		GuiDriver.waitUntil(() -> f.compareMode == null, 10000);
		StackedProject.settle(f);
		assertFalse(stereoItem("Stop Stereo View").isEnabled());
		assertTrue(stereoItem("Start Preview").isEnabled());
		assertEquals(left, f.firstCalculatorDialog.getBounds());
		assertEquals(right, f.outputFrame.getBounds());
		// The selection survives stopping; outputs 0 and 1 lie one index apart, matching the
		// stored separation of 1.
		assertArrayEquals(new int[] { 0, 1 }, f.outputList.getSelectedIndices());
		assertEquals(1, f.getGUIProperties().getInt(PreferenceDefaults.stereoLeftRightIndexSeparationKey));
		assertNull(button("Swap Sides"), "the stereo controls are hidden again");
	}

	@Test
	@Order(4)
	void viewAnExistingPairFromAnOutputImageSplitsItInHalves() throws Exception {
		// The last output is the pair made by the first test; the preview tests in between add no
		// outputs.
		int pair = f.outputList.getModel().getSize() - 1;
		selectOutputs(pair);
		choose(stereoItem("View Existing Stereo Pair...", "From Output Image"));
		assertNotNull(f.compareMode);
		// Splitting the 2W-wide pair gives two halves of width W, matching outputs 0 and 1 at X,Y.
		assertEquals(StackedProject.W, f.firstCalculatorDialog.getImage().getWidth());
		assertEquals(StackedProject.W, f.outputFrame.getImage().getWidth());
		assertEquals(StackedProject.output(f, 0).getRGB(X, Y), f.firstCalculatorDialog.getImage().getRGB(X, Y));
		assertEquals(StackedProject.output(f, 1).getRGB(X, Y), f.outputFrame.getImage().getRGB(X, Y));
	}

	@Test
	@Order(5)
	void viewAnExistingPairFromAnInputFile() throws Exception {
		BufferedImage pair = new BufferedImage(2 * StackedProject.W, StackedProject.H, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < StackedProject.H; y++) {
			for (int x = 0; x < 2 * StackedProject.W; x++) {
				// Columns below W are red and the rest blue, so each half of the split has one
				// known colour.
				pair.setRGB(x, y, x < StackedProject.W ? 0xc00000 : 0x0000c0);
			}
		}
		File file = new File(dir, "pair/pair.tif");
		file.getParentFile().mkdirs();
		ImageIO.write(pair, "tif", file);
		f.addFiles(new File[] { file });
		// Waits until the file becomes input number FRAMES + 1.
		GuiDriver.waitUntil(() -> f.getStacker().getSourceImages().size() == StackedProject.FRAMES + 1, 30000);
		StackedProject.settle(f);
		GuiDriver.onEdt(() -> {
			// The added file is appended after the FRAMES frames, so its index is FRAMES.
			f.fileList.setSelectedIndex(StackedProject.FRAMES);
			return null;
		});
		StackedProject.settle(f);
		choose(stereoItem("View Existing Stereo Pair...", "From Input File"));
		assertEquals(file.getPath(), f.outputFrame.getImageName());
		// getRGB returns ARGB; masking with 0xffffff drops the alpha byte, and pixel (10,10) lies
		// well inside each half.
		assertEquals(0xc00000, f.firstCalculatorDialog.getImage().getRGB(10, 10) & 0xffffff);
		assertEquals(0x0000c0, f.outputFrame.getImage().getRGB(10, 10) & 0xffffff);
	}

	@Test
	@Order(6)
	void makeStereoPairAfterViewingAnExistingPairStillPairsTheSelectedOutputs() throws Exception {
		selectOutputs(0);
		choose(stereoItem("View Existing Stereo Pair...", "From Output Image"));
		// Called directly to end the view before the next selection; the @AfterEach run then finds
		// compareMode null.
		stopStereoView();
		// Recorded so the new pair is known to land at index before.
		final int before = f.getStacker().getOutputImages().size();
		selectOutputs(0, 1);
		choose(stereoItem("Make Stereo Pair(s)"));
		GuiDriver.waitUntil(() -> f.getStacker().getOutputImages().size() > before, 30000);
		StackedProject.settle(f);
		assertEquals(before + 1, f.getStacker().getOutputImages().size(), "one pair, 0|1");
		// Right half matching output 1 shows the pair came from the selection 0,1 and not from the
		// pair viewed first.
		assertEquals(StackedProject.output(f, 1).getRGB(X, Y), StackedProject.output(f, before).getRGB(StackedProject.W + X, Y));
	}

	/** Shift pressed and let go in a preview, whose tool is the hand (the default), goes back to panning. */
	@Test
	@Order(7)
	void shiftPressedAndReleasedInAPreviewGoesBackToPanning() throws Exception {
		selectOutputs(0, 1);
		choose(stereoItem("Start Preview"));
		// syncState is the preview's tool manager, which starts on the hand (PAN_TOOL).
		final ToolManager tools = f.compareMode.syncState;
		assertEquals(ToolManager.PAN_TOOL, tools.getTool());
		GuiDriver.onEdt(() -> {
			long now = System.currentTimeMillis();
			// Events are built by hand and given straight to the tool manager on the event thread:
			// press with SHIFT_DOWN_MASK, release with no modifiers.
			tools.keyPressed(new KeyEvent(f.outputFrame, KeyEvent.KEY_PRESSED, now, InputEvent.SHIFT_DOWN_MASK,
					KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED));
			tools.keyReleased(new KeyEvent(f.outputFrame, KeyEvent.KEY_RELEASED, now, 0,
					KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED));
			return null;
		});
		StackedProject.settle(f);
		// After the release the right frame must still show output 1.
		assertEquals(outputFile(1), f.outputFrame.getImageName());
	}
}
