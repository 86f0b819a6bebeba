package com.quarebex.stacker.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.quarebex.stacker.engine.StackingEngineTest;
import com.quarebex.stacker.gui.batch.BatchTask;

import java.awt.Dialog;
import java.io.File;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Batch > Slabbing... on a project of four frames (StackingEngineTest's): the slab page's values
 * queue a batch that aligns the frames and stacks overlapping slabs of them, run from the batch
 * dialog. The main window is built as main does after the licence check (TrialMainWindow).
 */
class SlabbingTest {

	@TempDir
	static File dir;

	@Test
	@Timeout(120)
	void slabsOverlapBelowTheFramesPerSlabWhenThatIsLoweredToTheOverlap() throws Exception {
		final MainFrame frame = TrialMainWindow.open();
		StackingEngineTest.scene = StackingEngineTest.scene();
		File[] frames = new File[StackingEngineTest.SHIFT.length];
		for (int k = 0; k < frames.length; k++) {
			frames[k] = new File(dir, "frame" + k + ".png");
			assertTrue(ImageIO.write(StackingEngineTest.frame(k), "png", frames[k]));
		}
		frame.addFiles(frames);
		GuiDriver.waitUntil(() -> frame.getStacker() != null && frame.getStacker().getSourceImages().size() == 4, 30000);
		StackedProject.settle(frame);
		GuiDriver.clickLater(GuiDriver.licensedMenuItem(frame, "Batch", "Slabbing..."));
		GuiDriver.press(GuiDriver.waitForDialog("Start trial of Pro feature?", 10000), "Yes, start trial");
		final Dialog page = GuiDriver.waitForDialog("Frames per slab", 20000);
		// 2 frames per slab: the default overlap of 3 is not below it
		GuiDriver.onEdt(() -> {
			frame.processor.framesPerSlabModel.setValue(2);
			return null;
		});
		GuiDriver.press(page, "OK");
		GuiDriver.waitUntil(() -> frame.batchModel.getBatchList().size() == 1, 10000);
		Vector<Vector<Integer>> slabs = new Vector<Vector<Integer>>();
		for (BatchTask task : frame.batchModel.getBatchList().get(0).getTasks()) {
			if (task.getType() == BatchTask.STACK_SELECTED_PMAX) {
				slabs.add(task.getSelectedInputIndices());
			}
		}
		assertEquals("[[0, 1], [1, 2], [2, 3]]", slabs.toString());
		GuiDriver.clickLater(GuiDriver.menuItem(frame, "Batch", "Show Batch Dialog..."));
		BatchRunTest.runAll(GuiDriver.waitForDialog("Batch Queue", 10000));
		assertEquals(3, frame.getStacker().getOutputImages().size());
	}
}
