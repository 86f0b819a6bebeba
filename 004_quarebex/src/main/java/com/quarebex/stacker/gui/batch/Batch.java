/*
 * Holds one batch: a list of source strings, an ordered list of task entries, a disposition code
 * and an optional designated folder. marshalTo writes the sources list, the disposition code, the
 * folder (only when it is set) and then the tasks list. unmarshalFrom reads these back in the same
 * order. loadOrCreate is the only way in from XML, and it returns the same instance for an element
 * that was already resolved.
 */
package com.quarebex.stacker.gui.batch;

import com.quarebex.util.xml.XmlMarshallable;
import com.quarebex.util.xml.XmlDocument;
import com.quarebex.util.xml.XmlElement;
import com.quarebex.util.xml.XmlReader;

import java.util.Vector;

public class Batch implements XmlMarshallable
// A list of sources and the series of tasks to be applied to them
{
	/**
	 * Source strings are read and written as plain text; BatchBuilder adds the placeholder
	 * "%CurrentProject%" here.
	 */
	Vector<String> sources;
	Vector<TaskEntry> tasks;// The series of operations to be applied
	public static int BATCH_CODE_A = 101;
	public static int BATCH_CODE_B = 102;
	public static int BATCH_CODE_C = 103;

	/**
	 * Always written to XML, while designatedFolder is written only when it is non-null.
	 */
	int dispositionCode;
	String designatedFolder;

	public Batch()
	{
		sources = new Vector<String>();
		tasks = new Vector<TaskEntry>();
	}

	public Vector<String> getSources() { return sources; }

	public Vector<TaskEntry> getTasks() { return tasks; }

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

	static String SOURCES_KEY = "Sources";
	static String SOURCE_KEY = "Source";
	static String TASKS_KEY = "Tasks";
	static String TASK_KEY = "Task";
	static String DISPOSITION_KEY = "ProjectDispositionCode";
	static String FOLDER_KEY = "ProjectsDesignatedFolder";
	public void marshalTo(XmlDocument xmlStream)
	{
		// The list header carries the count, and then one string item follows for each source.
		xmlStream.beginList(SOURCES_KEY, sources.size());
		for (int i = 0; i < sources.size(); i++)
			xmlStream.writeString(SOURCE_KEY, sources.elementAt(i));
		xmlStream.endList();
		xmlStream.writeInt(DISPOSITION_KEY, dispositionCode);
		if (designatedFolder != null)
			xmlStream.writeString(FOLDER_KEY, designatedFolder);
		xmlStream.beginList(TASKS_KEY, tasks.size());
		for (int i = 0; i < tasks.size(); i++)
			xmlStream.writeObject(TASK_KEY, tasks.elementAt(i));
		xmlStream.endList();
	}

	/**
	 * Reached only through loadOrCreate. Both vectors are cleared first, so the loaded data
	 * replaces any earlier contents. Any failure is wrapped in a RuntimeException, which
	 * loadOrCreate then catches.
	 */
	private void unmarshalFrom(XmlReader xmlStream)
	{
		try
		{
			XmlElement sourcesElement = xmlStream.getListElement(SOURCES_KEY);
			sources.clear();
			int numSources;
			// A negative count skips the loop and leaves sources empty.
			if ((numSources = sourcesElement.getCount()) >= 0)
				for (int i = 0; i < numSources; i++)
					sources.add(sourcesElement.readItemString(SOURCE_KEY));
			dispositionCode = xmlStream.readInt(DISPOSITION_KEY);
			designatedFolder = xmlStream.readString(FOLDER_KEY);
			XmlElement tasksElement = xmlStream.getListElement(TASKS_KEY);
			tasks.clear();
			int numTasks;
			if ((numTasks = tasksElement.getCount()) >= 0)
				for (int i = 0; i < numTasks; i++)
				{
					// TaskEntry.loadOrCreate returns null for a task it fails to read, and that
					// null is added as it stands.
					TaskEntry task = TaskEntry.loadOrCreate(tasksElement, TASK_KEY);
					tasks.add(task);
				}
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	/**
	 * If this element was already resolved, the stored Batch is returned, so repeated references
	 * share one object. Otherwise a new Batch is filled and registered before it is returned. On
	 * any exception the stack trace is printed and null is returned.
	 */
	public static Batch loadOrCreate(XmlReader xmlStream, String key)
	{
		Batch result = null;
		try
		{
			XmlElement readerSon = xmlStream.getObjectElement(key);
			if (readerSon.isResolved())
				result = (Batch) readerSon.getResolved();
			else
				{
				result = new Batch();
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
