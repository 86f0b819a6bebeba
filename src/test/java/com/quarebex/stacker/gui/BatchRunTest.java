package com.quarebex.stacker.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.quarebex.stacker.engine.StackingEngineTest;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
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

	@TempDir
	static File dir;
	static File bee, fly, out, script;
	static MainFrame frame;

	@BeforeAll
	static void open() throws Exception {
		bee = folderOfFrames("bee");
		fly = folderOfFrames("fly");
		out = new File(dir, "out");
		out.mkdirs();
		script = new File(dir, "AcmeBatch.xml");
		frame = TrialMainWindow.open();
		// Options > Preferences: Swing file choosers instead of the system's
		frame.getGUIProperties().setBoolean(PreferenceDefaults.useSystemNativeFileChooserKey, false);
	}

	/** The frames of StackingEngineTest: one scene, frame k sharp in band k and shifted a pixel or two. */
	static File folderOfFrames(String name) throws Exception {
		File folder = new File(dir, name);
		folder.mkdirs();
		StackingEngineTest.scene = StackingEngineTest.scene();
		for (int k = 0; k < StackingEngineTest.SHIFT.length; k++) {
			assertTrue(ImageIO.write(StackingEngineTest.frame(k), "png", new File(folder, "frame" + k + ".png")));
		}
		return folder;
	}

	static double[] sharpness(BufferedImage bi) {
		float[] y = new float[bi.getWidth() * bi.getHeight()];
		for (int i = 0; i < y.length; i++) {
			y[i] = (bi.getRGB(i % bi.getWidth(), i / bi.getWidth()) & 0xff) / 255f;
		}
		return StackingEngineTest.sharpness(y, bi.getWidth(), bi.getHeight());
	}

	/** The folder's stacked output is sharper in every band than the frames blurred there. */
	static void assertStackedOutput(File folder) throws Exception {
		File[] outputs = out.listFiles((d, n) -> n.startsWith(folder.getName() + "_") && n.endsWith(".jpg"));
		assertEquals(1, outputs.length, Arrays.toString(out.list()));
		BufferedImage bi = ImageIO.read(outputs[0]);
		assertEquals(StackingEngineTest.W, bi.getWidth());
		assertEquals(StackingEngineTest.H, bi.getHeight());
		double[] result = sharpness(bi);
		for (int k = 0; k < StackingEngineTest.SHIFT.length; k++) {
			double[] frame = sharpness(ImageIO.read(new File(folder, "frame" + k + ".png")));
			for (int b = 0; b < StackingEngineTest.BANDS; b++) {
				if (b != k) {
					assertTrue(result[b] > 3 * frame[b], "band " + b + ": output " + result[b] + ", frame " + k + " " + frame[b]);
				}
			}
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
		assertStackedOutput(bee);
		assertStackedOutput(fly);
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
		assertStackedOutput(bee);
		assertStackedOutput(fly);
	}
}
