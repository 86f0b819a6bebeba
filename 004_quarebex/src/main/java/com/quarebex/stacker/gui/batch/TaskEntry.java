/*
 * Describes one step of a batch: a task code, an option set, optional input and output index
 * lists, a disposition code with an optional folder, and a tri-state flag. marshalTo writes the
 * disposition, the folder (if set), the options through PreferencesXmlAdapter, the task code and
 * then each index list that is non-null. unmarshalFrom reads them in the same order. loadOrCreate
 * is the XML entry point and shares one instance for each resolved element.
 */
package com.quarebex.stacker.gui.batch;

import com.quarebex.util.xml.XmlMarshallable;
import com.quarebex.util.xml.XmlDocument;
import com.quarebex.util.xml.XmlElement;
import com.quarebex.util.xml.XmlReader;
import com.quarebex.util.GuiProperties;
import com.quarebex.stacker.engine.PreferencesXmlAdapter;
import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.PreferenceDefaults;

import java.util.Vector;

public class TaskEntry implements XmlMarshallable
{
	MainFrame frame;
	/**
	 * Codes 1 to 8. toString maps each one to a display name, and any other value shows as
	 * "unrecognized".
	 */
	public static int STACK_ALL_PMAX = 1;
	public static int STACK_ALL_DMAP = 2;
	public static int ALIGN_ALL = 3;
	public static int STACK_SELECTED_PMAX = 4;
	public static int STACK_SELECTED_DMAP = 5;
	public static int MAKE_STEREO_PAIRS = 6;
	public static int MARK_DEMO = 7;
	public static int RESTORE_PREFERENCES = 8;

	public static int DISPOSITION_SAME_FOLDER = 1;
	public static int DISPOSITION_SUBFOLDER = 2;
	public static int DISPOSITION_THIRD = 3;
	public static int DISPOSITION_FOURTH = 4;
	public static int DISPOSITION_FIFTH = 5;
	public static int DISPOSITION_SIXTH = 6;

	int dispositionCode;
	String designatedFolder;

	GuiProperties options;
	Vector<Integer> selectedInputIndices;
	Vector<Integer> selectedOutputIndices;
	int taskCode;
	/**
	 * Starts unset and is neither written nor read with the XML.
	 */
	OptionalBoolean state;

	/**
	 * Used only by loadOrCreate. Options and index lists stay null until unmarshalFrom fills them.
	 */
	private TaskEntry()
	{
		state = new OptionalBoolean();
	}

	/**
	 * optionsIn must not be null. The index vectors go through Vector.clone, a shallow copy, so
	 * later edits to the caller's vectors do not reach this entry, and Integer elements cannot
	 * change. A null list stays null, meaning nothing was selected.
	 */
	public TaskEntry(GuiProperties optionsIn, Vector<Integer> inIndicesIn, Vector<Integer> outIndicesIn, int taskCodeIn)
	{
		options = optionsIn.clone();
		if (inIndicesIn != null)
			selectedInputIndices = (Vector<Integer>) inIndicesIn.clone();
		if (outIndicesIn != null)
			selectedOutputIndices = (Vector<Integer>) outIndicesIn.clone();
		taskCode = taskCodeIn;
		state = new OptionalBoolean();
	}

	public GuiProperties getOptions()
	{
		return options;
	}

	public int getTaskCode()
	{
		return taskCode;
	}

	public OptionalBoolean getState()
	{
		return state;
	}

	public Vector<Integer> getSelectedInputIndices()
	{
		return selectedInputIndices;
	}

	public Vector<Integer> getSelectedOutputIndices()
	{
		return selectedOutputIndices;
	}

	/**
	 * Like the constructor, this stores a clone rather than the caller's object.
	 */
	public void setOptions(GuiProperties optionsIn)
	{
		options = optionsIn.clone();
	}


	public int getDispositionCode()
	{
		return dispositionCode;
	}

	public String getDesignatedFolder()
	{
		return designatedFolder;
	}

	public void setDispositionCode(int dispositionCodeIn)
	{
		dispositionCode = dispositionCodeIn;
	}

	public void setDesignatedFolder(String designatedFolderIn)
	{
		designatedFolder = designatedFolderIn;
	}

	/**
	 * The checks are separate ifs; each code matches at most one because all eight constants
	 * differ.
	 */
	@Override
	public String toString()
	{
		String taskName = "unrecognized";
		if (taskCode == STACK_ALL_PMAX)
			taskName = "Align and Stack All (PMax)";
		if (taskCode == STACK_ALL_DMAP)
			taskName = "Align and Stack All (DMap)";
		if (taskCode == ALIGN_ALL)
			taskName = "Align All";
		if (taskCode == STACK_SELECTED_PMAX)
			taskName = "Stack Selected (PMax)";
		if (taskCode == STACK_SELECTED_DMAP)
			taskName = "Stack Selected (DMap)";
		if (taskCode == MAKE_STEREO_PAIRS)
			taskName = "Make stereo pairs";
		if (taskCode == MARK_DEMO)
			taskName = "Mark as Demo";
		if (taskCode == RESTORE_PREFERENCES)
			taskName = "Restore Preferences";
		return taskName;
	}
	
	static String TASK_CODE_KEY = "TaskIndicatorCode";
	static String PREFERENCES_KEY = "Preferences";
	static String INPUT_INDICES_KEY = "SelectedInputIndices";
	static String INPUT_INDEX_KEY = "SelectedInputIndex";
	static String OUTPUT_INDICES_KEY = "SelectedOutputIndices";
	static String OUTPUT_INDEX_KEY = "SelectedOutputIndex";
	static String DISPOSITION_KEY = "OutputImageDispositionCode";
	static String FOLDER_KEY = "OutputImagesDesignatedFolder";
	public void marshalTo(XmlDocument xmlStream)
	{
		// Prints one line to standard output on every marshal, with the task options'
		// skewSequenceSelected value.
		System.out.println("TaskQueueEntry:marshalTo mTaskProperties.SKEWSEQUENCESELECTED = " + options.getBoolean(PreferenceDefaults.skewSequenceSelected));
		xmlStream.writeInt(DISPOSITION_KEY, dispositionCode);
		if (designatedFolder != null)
			xmlStream.writeString(FOLDER_KEY, designatedFolder);
		// Options are written as a nested object that wraps the option set.
		PreferencesXmlAdapter adapter = new PreferencesXmlAdapter(options);
		xmlStream.writeObject(PREFERENCES_KEY, adapter);
		xmlStream.writeInt(TASK_CODE_KEY, taskCode);
		// A null list writes nothing, while an empty list writes a count of 0. On reading, the
		// first comes back as null and the second as an empty vector.
		if (selectedInputIndices != null)
		{
			xmlStream.beginList(INPUT_INDICES_KEY, selectedInputIndices.size());
			for (int i = 0; i < selectedInputIndices.size(); i++)
				xmlStream.writeInt(INPUT_INDEX_KEY, selectedInputIndices.elementAt(i).intValue());
			xmlStream.endList();
		}
		if (selectedOutputIndices != null)
		{
			xmlStream.beginList(OUTPUT_INDICES_KEY, selectedOutputIndices.size());
			for (int i = 0; i < selectedOutputIndices.size(); i++)
				xmlStream.writeInt(OUTPUT_INDEX_KEY, selectedOutputIndices.elementAt(i).intValue());
			xmlStream.endList();
		}
	}

	private void unmarshalFrom(XmlReader xmlStream)
	{
		try
		{
			dispositionCode = xmlStream.readInt(DISPOSITION_KEY);
			designatedFolder = xmlStream.readString(FOLDER_KEY);
			// Options start from the default settings, and the adapter, with leniency enabled,
			// then reads the stored values into them.
			options = new GuiProperties(PreferenceDefaults.getSettings());
			PreferencesXmlAdapter adapter = new PreferencesXmlAdapter(options);
			adapter.setLenient(true);
			adapter.readFrom(xmlStream, PREFERENCES_KEY);
			taskCode = xmlStream.readInt(TASK_CODE_KEY);
			// A missing index list throws MissingElementException, which is swallowed so the field
			// stays null. Any other exception goes to the outer catch and is rethrown as a
			// RuntimeException.
			try
			{
				XmlElement inputIndices = xmlStream.getListElement(INPUT_INDICES_KEY);
				int numInputs;
				// A negative count leaves selectedInputIndices null rather than empty.
				if ((numInputs = inputIndices.getCount()) >= 0)
				{
					selectedInputIndices = new Vector<Integer>();
					for (int i = 0; i < numInputs; i++)
						selectedInputIndices.add(Integer.valueOf(inputIndices.readItemInt(INPUT_INDEX_KEY)));
				}
			}
			catch (XmlReader.MissingElementException ex)
			{
			}
			try
			{
				XmlElement outputIndices = xmlStream.getListElement(OUTPUT_INDICES_KEY);
				int numOutputs;
				if ((numOutputs = outputIndices.getCount()) >= 0)
				{
					selectedOutputIndices = new Vector<Integer>();
					for (int i = 0; i < numOutputs; i++)
						selectedOutputIndices.add(Integer.valueOf(outputIndices.readItemInt(OUTPUT_INDEX_KEY)));
				}
			}
			catch (XmlReader.MissingElementException ex)
			{
			}
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	/**
	 * If this element was already resolved, the existing entry is returned. Otherwise a new entry
	 * is filled and registered. Any failure, including the RuntimeException from unmarshalFrom,
	 * prints a stack trace and yields null.
	 */
	public static TaskEntry loadOrCreate(XmlReader xmlStream, String key)
	{
		TaskEntry result = null;
		try
		{
			XmlElement readerSon = xmlStream.getObjectElement(key);
			if (readerSon.isResolved())
				result = (TaskEntry) readerSon.getResolved();
			else
			{
				result = new TaskEntry();
				result.unmarshalFrom(readerSon);
				readerSon.setResolved(result);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			result = null;
		}
		return result;
	}
}
