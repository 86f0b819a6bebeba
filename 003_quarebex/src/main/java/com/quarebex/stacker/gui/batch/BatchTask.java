/*
 * Represents one queued batch task: a type code, its own copy of a preference set, optional lists
 * of selected input and output image indices, and an output disposition code and folder. Instances
 * are created directly from the GUI, or rebuilt from XML through getOrCreate, which calls the
 * private constructor and then unmarshalFrom. write writes the same fields under the same keys
 * that unmarshalFrom reads back. The status object is created fresh every time and is never
 * written to XML, so a reloaded task always starts with an unset, false status.
 */
package com.quarebex.stacker.gui.batch;

import com.quarebex.util.GuiProperties;
import com.quarebex.util.xml.ElementWriter;
import com.quarebex.util.xml.XmlChildReader;
import com.quarebex.util.xml.XmlReader;
import com.quarebex.util.xml.XmlWriter;
import com.quarebex.stacker.engine.SettingsStore;
import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.PreferenceDefaults;

import java.util.Vector;

/** Task to be performed for batch processing. A task takes the form of a set of preferences, a task type and
 *	optional lists of selected input and output image indices. 
 */
public class BatchTask implements ElementWriter {

	MainFrame frame; 
	/* Types of task definitions: */
	public static int STACK_ALL_PMAX = 1; 
	public static int STACK_ALL_DMAP = 2; 
	public static int ALIGN_ALL = 3;
	public static int STACK_SELECTED_PMAX = 4; 
	public static int STACK_SELECTED_DMAP = 5; 
	public static int MAKE_STEREO_PAIRS = 6;
	public static int MARK_DEMO = 7; 
	public static int RESTORE_PREFERENCES = 8;
	/* Fields: */
	int taskType; 
	GuiProperties preferences; 
	Vector <Integer> selectedInputIndices; 
	Vector <Integer> selectedOutputIndices; 
	int dispositionCode; 
	/**
	 * Codes held in dispositionCode, which is persisted as a plain number under DISPOSITION_KEY.
	 */
	public static int OUTPUT_NONE = 1; 
	public static int OUTPUT_SOURCE = 2; 
	public static int OUTPUT_PROJECT = 3; 
	public static int OUTPUT_DESIGNATED = 4; 
	public static int OUTPUT_DESIGNATED_NO_PREFIX = 5; 
	String outputFolder; 

	/** Task data */
	TaskStatus status; 
	
	/** Constructors */
	private BatchTask () {
		// Only getOrCreate uses this constructor, and it fills the other fields through
		// unmarshalFrom; until then taskType is 0, so toString returns "unrecognized".
		status = new TaskStatus(); 
	}
	public BatchTask(GuiProperties pPreferences, Vector <Integer> pSelectedInputIndices, Vector <Integer> pSelectedOutputIndices, int pTaskType) {
		// The preferences and index lists are copied so that later edits by the caller don't
		// change a queued task; Vector.clone is shallow, which is enough for immutable Integers. A
		// null pPreferences throws here, while null index lists stay null and mean that there is
		// no selection.
		preferences = pPreferences.clone(); 
		if (pSelectedInputIndices != null) {
			selectedInputIndices = (Vector <Integer>) pSelectedInputIndices.clone(); 
		}
		if (pSelectedOutputIndices != null) {
			selectedOutputIndices = (Vector <Integer>) pSelectedOutputIndices.clone(); 
		}
		taskType = pTaskType; 
		status = new TaskStatus(); 
	}
	
	/** Accessors: */
	public GuiProperties getProperties() {
		// These getters return the task's own objects rather than copies, so any change made
		// through them alters the task.
		return preferences; 
	}
	public int getType() {
		return taskType; 
	}
	public TaskStatus getStatus() {
		return status; 
	}
	public Vector <Integer> getSelectedInputIndices() {
		return selectedInputIndices; 
	}
	public Vector <Integer> getSelectedOutputIndices() {
		return selectedOutputIndices; 
	}

	/** Mutators: */
	public void setPreferences(GuiProperties pPreferences) {
		// Copies the preferences, as the constructor does, so that the caller's set and the task's
		// set stay independent.
		preferences = pPreferences.clone(); 
	}
	public int getDisposition() {
		return dispositionCode; 
	}
	public String getOutputFolder() {
		return outputFolder;
	}
	public void setDispositionCode (int pDispositionCode) {
		dispositionCode = pDispositionCode;
	}
	public void setOutputFolder (String pOutputFolder) {
		outputFolder = pOutputFolder; 
	}

	@Override public String toString() {
		String name = "unrecognized"; 
		// Each check is independent; any code not listed, such as 0, leaves the name as
		// "unrecognized".
		if (taskType == STACK_ALL_PMAX) {
			name = "Align and Stack All (PMax)";
		}
		if (taskType == STACK_ALL_DMAP) {
			name = "Align and Stack All (DMap)";
		}
		if (taskType == ALIGN_ALL) {
			name = "Align All"; 
		}
		if (taskType == STACK_SELECTED_PMAX) {
			name = "Stack Selected (PMax)";
		}
		if (taskType == STACK_SELECTED_DMAP) {
			name = "Stack Selected (DMap)";
		}
		if (taskType == MAKE_STEREO_PAIRS) {
			name = "Make stereo pairs"; 
		}
		if (taskType == MARK_DEMO) {
			name = "Mark as Demo"; 
		}
		if (taskType == RESTORE_PREFERENCES) {
			name = "Restore Preferences";
		}
		return name; 
	}

	/** ElementWriter methods */
	static String TASK_TYPE_KEY = "TaskIndicatorCode"; 
	/**
	 * Element names shared by write and unmarshalFrom; renaming one breaks the reading of
	 * documents that were already saved.
	 */
	static String PREFERENCES_KEY = "Preferences"; 
	static String SELECTED_INPUT_INDICES_KEY = "SelectedInputIndices"; 
	static String SELECTED_INPUT_INDEX_KEY = "SelectedInputIndex"; 
	static String SELECTED_OUTPUT_INDICES_KEY = "SelectedOutputIndices"; 
	static String SELECTED_OUTPUT_INDEX_KEY = "SelectedOutputIndex"; 
	static String DISPOSITION_KEY = "OutputImageDispositionCode"; 
	static String OUTPUT_FOLDER_KEY = "OutputImagesDesignatedFolder"; 
	public void write(XmlWriter doc) 
	{
		System.out.println("TaskQueueEntry:marshalTo mTaskProperties.SKEWSEQUENCESELECTED = " + preferences.getBoolean(PreferenceDefaults.skewSequenceSelectedKey)); 
		// The disposition code is always written; it defaults to 0 when setDispositionCode was
		// never called.
		doc.writeInt(DISPOSITION_KEY, dispositionCode); 
		if (outputFolder != null) {
			doc.writeString(OUTPUT_FOLDER_KEY, outputFolder);
		} 
		SettingsStore serializer = new SettingsStore(preferences); 
		doc.writeObject(PREFERENCES_KEY, serializer); 
		
		doc.writeInt(TASK_TYPE_KEY, taskType); 
		
		// A list is written only for a non-null selection, which keeps null and empty apart: an
		// empty vector writes a list with count 0 and reads back as an empty vector, while null
		// writes nothing and reads back as null.
		if (selectedInputIndices != null) {
			doc.writeLength(SELECTED_INPUT_INDICES_KEY, selectedInputIndices.size()); 
			for (int index = 0; index < selectedInputIndices.size(); index++) {
				doc.writeInt(SELECTED_INPUT_INDEX_KEY, selectedInputIndices.elementAt(index)); 
			}
			doc.endElement(); 
		}
		if (selectedOutputIndices != null) {
			doc.writeLength(SELECTED_OUTPUT_INDICES_KEY, selectedOutputIndices.size()); 
			for (int index = 0; index < selectedOutputIndices.size(); index++) {
				doc.writeInt(SELECTED_OUTPUT_INDEX_KEY, selectedOutputIndices.elementAt(index)); 
			}
			doc.endElement(); 
		}
	}
	private void unmarshalFrom(XmlReader entry)
	{
		try {
			// Reads the keys in the order that write writes them; any failure other than a
			// missing index list skips the remaining steps and only prints the trace, leaving
			// those fields at their defaults.
			dispositionCode = entry.readInt(DISPOSITION_KEY);
			outputFolder = entry.readStringOrNull(OUTPUT_FOLDER_KEY); 
			
			// Loads the saved values into a fresh copy of the defaults, with overwrite enabled.
			preferences = new GuiProperties(PreferenceDefaults.getProperties()); 
			SettingsStore serializer = new SettingsStore(preferences); 
			serializer.setForceSave(true); 
			serializer.load(entry, PREFERENCES_KEY);
			
			taskType = entry.readInt(TASK_TYPE_KEY); 
			// When this list is missing, selectedInputIndices stays null, which matches what
			// write writes for a null selection.
			try {
				XmlChildReader indices = entry.readObject(SELECTED_INPUT_INDICES_KEY); 
				int count = indices.readLength(); 
				if (count >= 0) {
					selectedInputIndices = new Vector <Integer> (); 
					for (int index = 0; index < count; index++) {
						selectedInputIndices.add(indices.readInt(SELECTED_INPUT_INDEX_KEY)); 
					}
				}
			} catch (XmlReader.FormatException e) {
				// thrown when the list is absent; not an error
			}
			try {
				XmlChildReader indices = entry.readObject(SELECTED_OUTPUT_INDICES_KEY); 
				int count = indices.readLength(); 
				if (count >= 0) {
					selectedOutputIndices = new Vector <Integer> (); 
					for (int index = 0; index < count; index++) {
						selectedOutputIndices.add(indices.readInt(SELECTED_OUTPUT_INDEX_KEY)); 
					}
				}
			} catch (XmlReader.FormatException e) {
				// thrown when the list is absent; not an error
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	public static BatchTask getOrCreate(XmlReader entry, String key)
	{
		BatchTask task = null; 
		try {
			// The entry caches the built task through setReference, so a later lookup of the same entry
			// returns the same instance instead of parsing it again; any exception makes this
			// return null.
			XmlChildReader metadataEntry = entry.readObject(key);
			if (metadataEntry.hasReference()) {
				task = (BatchTask) metadataEntry.getReference();
			} else {
				task = new BatchTask();
				task.unmarshalFrom(metadataEntry);
				metadataEntry.setReference(task);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return task; 
	}
	
}
