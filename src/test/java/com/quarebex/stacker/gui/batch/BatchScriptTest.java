/*
 * Builds a batch queue in memory, saves it through XmlWriter to a temporary file, loads it into a
 * fresh BatchList through XmlReader, and compares the loaded batch field by field. The queue has
 * one batch with two sources, a designated projects folder and two tasks that differ in type,
 * selections and disposition. PreferenceDefaults.applyDefaults must run before the task options
 * are copied from the defaults. The name "BatchQueue" links the write step to the read step.
 */
package com.quarebex.stacker.gui.batch;

import static org.junit.jupiter.api.Assertions.*;

import com.quarebex.stacker.gui.PreferenceDefaults;
import com.quarebex.util.GuiProperties;
import com.quarebex.util.xml.XmlReader;
import com.quarebex.util.xml.XmlWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A batch queue written to a batch script file and read back, the way the main window's Save /
 * Load Batch Script do it, keeps its batches with their targets, tasks, selections, output
 * dispositions and task options.
 */
class BatchScriptTest {

	@Test
	void scriptSavedAndLoadedBackKeepsItsTasks(@TempDir File dir) throws Exception {
		// Fills the defaults before GuiProperties copies them; the one key changed after that is
		// checked on the loaded task to show that task options survive the round trip.
		PreferenceDefaults.applyDefaults();
		GuiProperties options = new GuiProperties(PreferenceDefaults.getProperties());
		options.setProperty(PreferenceDefaults.alignmentSettingsChangedKey, "true");

		Batch batch = new Batch();
		batch.getSources().add("/data/bee");
		// The current-project token is kept as an ordinary source string; the check after loading
		// pins its text to "%CurrentProject%".
		batch.getSources().add(BatchModel.currentProjectToken);
		batch.setProjectDispositionCode(Batch.PROJECT_IN_DESIGNATED);
		batch.setProjectsFolder("/data/projects");
		// Both selection arguments are null here, and the loaded task must report a null input
		// selection rather than an empty one.
		BatchTask align = new BatchTask(options, null, null, BatchTask.ALIGN_ALL);
		align.setDispositionCode(BatchTask.OUTPUT_NONE);
		// Only input indices are given (0, 2, 5); the output selection stays null and is checked
		// to read back as null.
		BatchTask stack = new BatchTask(options, new Vector<Integer>(Arrays.asList(0, 2, 5)), null,
				BatchTask.STACK_SELECTED_DMAP);
		stack.setDispositionCode(BatchTask.OUTPUT_DESIGNATED);
		stack.setOutputFolder("/data/out");
		batch.getTasks().add(align);
		batch.getTasks().add(stack);
		BatchList queue = new BatchList(null);
		queue.add(batch);

		File script = new File(dir, "AcmeBatch.xml");
		// XmlReader takes any root element; the program's own root name is written by Save Batch
		// Script (BatchRunTest)
		XmlWriter writer = new XmlWriter("BatchScript");
		writer.writeString("WrittenBy", "test");
		// The element name given here must match the one passed to readNestedObject when loading,
		// or the reader cannot find the queue.
		writer.writeObject("BatchQueue", queue);
		try (OutputStream out = new FileOutputStream(script)) {
			writer.write(out);
		}

		BatchList loaded = new BatchList(null);
		try (InputStream in = new FileInputStream(script)) {
			XmlReader reader = new XmlReader(in);
			// The queue is loaded into a new list, so every value checked below came from the file
			// and not from the objects built above.
			loaded.load(reader.readNestedObject("BatchQueue"), null);
		}

		assertEquals(1, loaded.size());
		Batch b = loaded.get(0);
		assertEquals(Arrays.asList("/data/bee", "%CurrentProject%"), b.getSources());
		assertEquals(Batch.PROJECT_IN_DESIGNATED, b.getProjectDispositionCode());
		assertEquals("/data/projects", b.getProjectsFolder());
		assertEquals(2, b.getTasks().size());

		BatchTask t1 = b.getTasks().get(0);
		assertEquals(BatchTask.ALIGN_ALL, t1.getType());
		// Also fixes the display text of an ALIGN_ALL task as "Align All".
		assertEquals("Align All", t1.toString());
		assertEquals(BatchTask.OUTPUT_NONE, t1.getDisposition());
		assertNull(t1.getSelectedInputIndices());
		assertEquals("true", t1.getProperties().getProperty(PreferenceDefaults.alignmentSettingsChangedKey));

		BatchTask t2 = b.getTasks().get(1);
		assertEquals(BatchTask.STACK_SELECTED_DMAP, t2.getType());
		assertEquals(Arrays.asList(0, 2, 5), t2.getSelectedInputIndices());
		assertNull(t2.getSelectedOutputIndices());
		assertEquals(BatchTask.OUTPUT_DESIGNATED, t2.getDisposition());
		assertEquals("/data/out", t2.getOutputFolder());
	}
}
