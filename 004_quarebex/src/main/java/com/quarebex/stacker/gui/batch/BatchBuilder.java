/*
 * Builds one batch that cuts the current project's frames into overlapping slabs and appends it to
 * the batch list. The batch holds one align-all task, then one stack task for each slab, then a
 * restore-preferences task built from the batch options. Each task gets the same output settings
 * from applyOutputSettings. The slab size, the overlap, the stacking method and the output
 * settings all come from projectOptions.
 */
package com.quarebex.stacker.gui.batch;

import com.quarebex.util.GuiProperties;
import com.quarebex.stacker.engine.Project;
import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.PreferenceDefaults;

import java.util.Vector;

public class BatchBuilder
{
	MainFrame frame;
	Project engine;
	BatchList batchList;
	GuiProperties projectOptions;
	GuiProperties batchOptions;

	public BatchBuilder(MainFrame frameIn, Project engineIn, BatchList batchListIn, GuiProperties projectOptionsIn, GuiProperties batchOptionsIn)
	{
		frame = frameIn;
		engine = engineIn;
		batchList = batchListIn;
		projectOptions = projectOptionsIn;
		batchOptions = batchOptionsIn;
	}

	public boolean build()
	{
		// Sets the alignment-changed flag in the effective preferences. The flag is then cleared
		// in both option sets only after the align entry has been built from projectOptions.
		Project.getEffectivePreferences().setBoolean(PreferenceDefaults.alignmentSettingsChangedKey, true);
		int numFramesTotal = engine.getSourceImages().size();
		int framesPerSlab = projectOptions.getInt(PreferenceDefaults.slabbingFramesPerSlabKey);
		// the overlap must stay below the number of frames per slab
		int framesPerOverlap = Math.min(projectOptions.getInt(PreferenceDefaults.slabbingFramesPerOverlapKey), framesPerSlab - 1);

		Batch newBatch = new Batch();
		Vector<BatchTask> tasks = newBatch.getTasks();
		boolean moreAlignOperations = true;
		int numAlignments = 1;
		int stackTaskCode = BatchTask.STACK_SELECTED_PMAX;
		// Only the exact string "DMap" selects DMap stacking; any other value keeps PMax.
		if (projectOptions.getProperty(PreferenceDefaults.slabbingStackingOperationKey).equals("DMap"))
			stackTaskCode = BatchTask.STACK_SELECTED_DMAP;

		BatchTask alignEntry = new BatchTask(projectOptions, null, null, BatchTask.ALIGN_ALL);
		this.applyOutputSettings(alignEntry);
		tasks.add(alignEntry);
		projectOptions.setBoolean(PreferenceDefaults.alignmentSettingsChangedKey, false);
		batchOptions.setBoolean(PreferenceDefaults.alignmentSettingsChangedKey, false);
		int startIndex = 0;
		// Slabs advance by framesPerSlab - framesPerOverlap, at least 1 with the overlap held below
		// framesPerSlab, so the loop ends. Example: 10 frames, 4 per slab, overlap 1 gives slabs
		// 0-3, 3-6, 6-9. The last slab is cut short at the final frame.
		while (moreAlignOperations)
		{
			// Example: start 6, 4 per slab gives 9. If the project has only 8 frames, the end is
			// clamped to 7.
			int endIndex = startIndex + framesPerSlab - 1;
			// With zero frames, endIndex becomes -1, which equals numFramesTotal - 1. The loop
			// then adds one stack task with an empty selection and stops.
			if (endIndex >= numFramesTotal)
				endIndex = numFramesTotal - 1;
			Vector<Integer> selectedImages = new Vector<Integer>(endIndex - startIndex + 1);
			for (int i = startIndex; i <= endIndex; i++)
				selectedImages.add(Integer.valueOf(i));
			BatchTask taskEntry = new BatchTask(projectOptions, selectedImages, null, stackTaskCode);
			this.applyOutputSettings(taskEntry);
			tasks.add(taskEntry);
			// The loop ends on the slab that reaches the last frame, so no slab is added past the
			// end.
			if (endIndex == numFramesTotal - 1)
				moreAlignOperations = false;
			numAlignments++;
			startIndex += framesPerSlab - framesPerOverlap;
		}
		BatchTask restorePreferencesEntry = new BatchTask(batchOptions, null, null, BatchTask.RESTORE_PREFERENCES);
		this.applyOutputSettings(restorePreferencesEntry);
		tasks.add(restorePreferencesEntry);

		// The batch names the open project through this placeholder instead of a file path.
		newBatch.getSources().add("%CurrentProject%");
		batchList.add(newBatch);
		// There is no failing path here, so the method always reports success.
		return true;
	}

	/**
	 * Every task gets the project's disposal code. The output folder is set only for the two
	 * designated-folder codes, so for other codes it stays at whatever the task already holds.
	 */
	void applyOutputSettings(BatchTask taskEntry)
	{
		int code = projectOptions.getInt(PreferenceDefaults.slabbingDisposalKey);
		taskEntry.setDispositionCode(code);
		if (code == BatchTask.OUTPUT_DESIGNATED || code == BatchTask.OUTPUT_DESIGNATED_NO_PREFIX)
			taskEntry.setOutputFolder(projectOptions.getProperty(PreferenceDefaults.slabbingDesignatedOutputFolderKey));
	}
}
