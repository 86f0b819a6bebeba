package com.quarebex.stacker.gui.batch;

import com.quarebex.util.GuiProperties;
import com.quarebex.stacker.engine.AppContext;
import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.PreferenceDefaults;

import java.util.Vector;

/**
 * Turns the current project into one queued batch. The batch aligns all frames, stacks overlapping
 * slabs of frames, then restores the batch options.
 */
public class BatchBuilder
{
	MainFrame frame;
	AppContext engine;
	BatchList batchList;
	GuiProperties projectOptions;
	GuiProperties batchOptions;

	public BatchBuilder(MainFrame frameIn, AppContext engineIn, BatchList batchListIn, GuiProperties projectOptionsIn, GuiProperties batchOptionsIn)
	{
		frame = frameIn;
		engine = engineIn;
		batchList = batchListIn;
		projectOptions = projectOptionsIn;
		batchOptions = batchOptionsIn;
	}

	public boolean build()
	{
		AppContext.getGlobalOptions().setBoolean(PreferenceDefaults.batchQueued, true);
		int numFramesTotal = engine.getInputFiles().size();
		int framesPerSlab = projectOptions.getInt(PreferenceDefaults.slabbingFramesPerSlab);
		int framesPerOverlap = projectOptions.getInt(PreferenceDefaults.slabbingFramesPerOverlap);

		Batch newBatch = new Batch();
		Vector<TaskEntry> tasks = newBatch.getTasks();
		boolean moreAlignOperations = true;
		int numAlignments = 1;
		int stackTaskCode = TaskEntry.STACK_SELECTED_PMAX;
		if (projectOptions.getProperty(PreferenceDefaults.slabbingStackingOperation).equals("DMap"))
			stackTaskCode = TaskEntry.STACK_SELECTED_DMAP;

		TaskEntry alignEntry = new TaskEntry(projectOptions, null, null, TaskEntry.ALIGN_ALL);
		this.applyOutputSettings(alignEntry);
		tasks.add(alignEntry);
		// The flag is cleared after the align entry has taken its options and before the stack
		// entries are built.
		projectOptions.setBoolean(PreferenceDefaults.alignmentSettingsChanged, false);
		batchOptions.setBoolean(PreferenceDefaults.alignmentSettingsChanged, false);
		int startIndex = 0;
		// Slabs advance by framesPerSlab - framesPerOverlap, which must be positive for the loop
		// to end. Example: 10 frames, 4 per slab, overlap 1 gives slabs 0-3, 3-6, 6-9. The last
		// slab is cut short at the final frame.
		while (moreAlignOperations)
		{
			int endIndex = startIndex + framesPerSlab - 1;
			if (endIndex >= numFramesTotal)
				endIndex = numFramesTotal - 1;
			Vector<Integer> selectedImages = new Vector<Integer>(endIndex - startIndex + 1);
			for (int i = startIndex; i <= endIndex; i++)
				selectedImages.add(Integer.valueOf(i));
			TaskEntry taskEntry = new TaskEntry(projectOptions, selectedImages, null, stackTaskCode);
			this.applyOutputSettings(taskEntry);
			tasks.add(taskEntry);
			// With zero input frames, endIndex is -1, so the loop stops after one stack task with
			// an empty selection.
			if (endIndex == numFramesTotal - 1)
				moreAlignOperations = false;
			numAlignments++;
			startIndex += framesPerSlab - framesPerOverlap;
		}
		TaskEntry restorePreferencesEntry = new TaskEntry(batchOptions, null, null, TaskEntry.RESTORE_PREFERENCES);
		this.applyOutputSettings(restorePreferencesEntry);
		tasks.add(restorePreferencesEntry);

		// The batch's only source is this placeholder.
		newBatch.getSources().add("%CurrentProject%");
		batchList.addBatch(newBatch);
		return true;
	}

	void applyOutputSettings(TaskEntry taskEntry)
	{
		int code = projectOptions.getInt(PreferenceDefaults.slabbingDisposalOfOutputImages);
		taskEntry.setDispositionCode(code);
		// A designated folder is recorded only for disposition codes 4 and 5.
		if (code == TaskEntry.DISPOSITION_FOURTH || code == TaskEntry.DISPOSITION_FIFTH)
			taskEntry.setDesignatedFolder(projectOptions.getProperty(PreferenceDefaults.slabbingDesignatedOutputFolder));
	}
}
