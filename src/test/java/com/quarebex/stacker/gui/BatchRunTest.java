package com.quarebex.stacker.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Batch menu of the main window (built as main does after the licence check): the batch dialog
 * queues a batch (two folders of frames, Align &amp; Stack All (PMax), outputs saved in a folder as
 * sourcename_...), the queue is saved as a batch script, appended and loaded back, and run, giving
 * one stacked output per folder; `-batchScript FILE` runs the same script (the path MainFrame takes
 * for that argument after the licence check). Save/load of the queue contents: batch/BatchScriptTest.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BatchRunTest {

	static final int W = 96, H = 64, FRAMES = 3;

	@TempDir
	static File dir;
	static File bee, fly, out, script;
	static MainFrame frame;

	@BeforeAll
	static void open() throws Exception {
		bee = folderOfFrames("bee", 1);
		fly = folderOfFrames("fly", 2);
		out = new File(dir, "out");
		out.mkdirs();
		script = new File(dir, "AcmeBatch.xml");
		frame = TrialMainWindow.open();
		// Options > Preferences: Swing file choosers instead of the system's
		frame.getGUIProperties().setBoolean(PreferenceDefaults.useSystemNativeFileChooserKey, false);
	}

	/** Frame k is textured (sharp) in band k of the height and flat grey elsewhere. */
	static File folderOfFrames(String name, int seed) throws Exception {
		File folder = new File(dir, name);
		folder.mkdirs();
		Random random = new Random(seed);
		for (int k = 0; k < FRAMES; k++) {
			BufferedImage bi = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < H; y++)
				for (int x = 0; x < W; x++) {
					int g = y * FRAMES / H == k ? random.nextInt(256) : 128;
					bi.setRGB(x, y, g << 16 | g << 8 | g);
				}
			assertTrue(ImageIO.write(bi, "png", new File(folder, "frame" + k + ".png")));
		}
		return folder;
	}

	/** The stacked output of the folder is textured in every band, as only one frame was in each. */
	static void assertStackedOutput(String folder) throws Exception {
		File[] outputs = out.listFiles((d, n) -> n.startsWith(folder + "_") && n.endsWith(".jpg"));
		assertEquals(1, outputs.length, Arrays.toString(out.list()));
		BufferedImage bi = ImageIO.read(outputs[0]);
		assertEquals(W, bi.getWidth());
		assertEquals(H, bi.getHeight());
		for (int band = 0; band < FRAMES; band++) {
			double sum = 0, sum2 = 0;
			int n = 0;
			for (int y = band * H / FRAMES + 2; y < (band + 1) * H / FRAMES - 2; y++)
				for (int x = 2; x < W - 2; x++) {
					int g = bi.getRGB(x, y) & 0xff;
					sum += g;
					sum2 += g * g;
					n++;
				}
			double sd = Math.sqrt(sum2 / n - (sum / n) * (sum / n));
			assertTrue(sd > 40, "band " + band + " of " + outputs[0].getName() + ": sd " + sd);
		}
	}

	/** Waits for the file chooser the program opens, chooses the file and approves it. */
	static void choose(File file) throws Exception {
		final AtomicReference<Window> found = new AtomicReference<Window>();
		GuiDriver.waitUntil(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && GuiDriver.find(w, c -> c instanceof JFileChooser) != null) {
					found.set(w);
				}
			}
			return found.get() != null;
		}, 10000);
		GuiDriver.chooseFiles(found.get(), file);
		GuiDriver.waitUntil(() -> !found.get().isShowing(), 10000);
	}

	static int queued() throws Exception {
		return GuiDriver.onEdt(() -> frame.batchModel.getBatchList().size());
	}

	static void waitForQueue(int size) throws Exception {
		GuiDriver.waitUntil(() -> {
			try {
				return queued() == size;
			} catch (Exception e) {
				return false;
			}
		}, 10000);
	}

	/** Runs the queue from the dialog and closes the "done" message. */
	static void runAll(Dialog batchDialog) throws Exception {
		GuiDriver.press(batchDialog, "Run All Batches");
		GuiDriver.press(GuiDriver.waitForDialog("Batch execution is done", 60000), "OK");
	}

	@Test
	@Order(1)
	@Timeout(120)
	void dialogQueueSavedAppendedLoadedAndRun() throws Exception {
		GuiDriver.clickLater(GuiDriver.menuItem(frame, "Batch", "Show Batch Dialog..."));
		final Dialog d = GuiDriver.waitForDialog("Batch Queue", 10000);
		GuiDriver.press(d, "Add Projects or Folders");
		GuiDriver.chooseFiles(GuiDriver.waitForDialog("Add Source Folders", 10000), bee, fly);
		GuiDriver.onEdt(() -> {
			((AbstractButton) GuiDriver.find(d, c -> c instanceof JRadioButton
					&& "Save in designated folder (as sourcename_...)".equals(((JRadioButton) c).getText()))).doClick();
			((JTextField) GuiDriver.find(d, c -> c instanceof JTextField
					&& "Batch dialog Output Images Directory Panel".equals(c.getParent().getName()))).setText(out.getPath());
			return null;
		});
		GuiDriver.press(d, "Add");
		final Dialog tasks = GuiDriver.waitForDialog("Add Tasks", 10000);
		GuiDriver.onEdt(() -> {
			((AbstractButton) GuiDriver.find(tasks, c -> c instanceof JCheckBox
					&& "Align & Stack All (PMax)".equals(((JCheckBox) c).getText()))).doClick();
			return null;
		});
		GuiDriver.press(tasks, "OK");
		GuiDriver.waitUntil(() -> !tasks.isShowing(), 10000);
		GuiDriver.press(d, "Save Batch To Queue");
		waitForQueue(1);
		GuiDriver.press(d, "Close Dialog");
		GuiDriver.waitUntil(() -> !d.isShowing(), 10000);

		GuiDriver.clickLater(GuiDriver.menuItem(frame, "Batch", "Save Batch Script..."));
		choose(script);
		GuiDriver.waitUntil(() -> script.length() > 0, 10000);
		GuiDriver.clickLater(GuiDriver.menuItem(frame, "Batch", "Append Batch Script..."));
		choose(script);
		waitForQueue(2);
		GuiDriver.clickLater(GuiDriver.menuItem(frame, "Batch", "Load Batch Script..."));
		choose(script);
		waitForQueue(1);
		final Dialog loaded = GuiDriver.waitForDialog("Batch Queue", 10000);

		runAll(loaded);
		assertStackedOutput("bee");
		assertStackedOutput("fly");
		GuiDriver.press(loaded, "Close Dialog");
		GuiDriver.waitUntil(() -> !loaded.isShowing(), 10000);
	}

	@Test
	@Order(2)
	@Timeout(120)
	void batchScriptOnCommandLineRunsIt() throws Exception {
		assertTrue(script.length() > 0, "the script saved by the dialog test");
		for (File f : out.listFiles()) {
			f.delete();
		}
		GuiDriver.onEdt(() -> {
			frame.batchModel.setBatchList(new com.quarebex.stacker.gui.batch.BatchList(frame)); // the queue at start
			// MainFrame's start, after the licence check, with "-batchScript FILE"
			frame.commandLineArgs = new String[] { "-batchScript", script.getPath() };
			frame.processCommandLineArgs();
			if (MainFrame.batchScriptRunning) {
				frame.startAfterDelay();
			}
			return null;
		});
		assertEquals(1, queued());
		GuiDriver.press(GuiDriver.waitForDialog("Batch execution is done", 60000), "OK");
		assertStackedOutput("bee");
		assertStackedOutput("fly");
	}
}
