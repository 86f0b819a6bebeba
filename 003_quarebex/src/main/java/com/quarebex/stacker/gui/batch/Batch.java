/*
 * Describes one batch: a list of source strings, a list of BatchTasks, and a project disposition
 * code with an optional projects folder. write writes the sources, the disposition code and
 * folder, and then the tasks; unmarshalFrom reads them back in that same order and rebuilds each
 * task through BatchTask.getOrCreate. Batches read from XML are cached on their entry by
 * getOrCreate, so the same entry always yields the same Batch. Both lists are created empty in the
 * constructor and are never null.
 */
package com.quarebex.stacker.gui.batch;

import com.quarebex.util.xml.ElementWriter;
import com.quarebex.util.xml.XmlChildReader;
import com.quarebex.util.xml.XmlReader;
import com.quarebex.util.xml.XmlWriter;

import java.util.Vector;

/** Batch definition for batch processing. A batch takes the form a list of sources together with a list
 *	of tasks. 
 */
public class Batch implements ElementWriter {

	/** Fields: */
	Vector <String> sources; 
	Vector <BatchTask> tasks; 
	/**
	 * Codes held in projectDispositionCode and persisted only as numbers.
	 */
	public static int PROJECT_NOT_SAVED = 101; 
	public static int PROJECT_IN_SOURCE = 102; 
	public static int PROJECT_IN_DESIGNATED = 103; 
	int projectDispositionCode; 
	String projectsFolder; 

	/** Constructors */
	public Batch() {
		sources = new Vector <String> (); 
		tasks = new Vector <BatchTask> (); 
	}
	
	/** Accessors: */
	public Vector <String> getSources() {
		return sources; 
	}
	public Vector <BatchTask> getTasks() {
		return tasks; 
	}
	public int getProjectDispositionCode() {
		return projectDispositionCode; 
	}
	public String getProjectsFolder() {
		return projectsFolder; 
	}
	
	/** Mutators: */
	public void setProjectDispositionCode(int pProjectDispositionCode) {
		projectDispositionCode = pProjectDispositionCode; 
	}
	public void setProjectsFolder (String pProjectsFolder) {
		projectsFolder = pProjectsFolder; 
	}

	/** ElementWriter methods */
	static String SOURCES_KEY = "Sources"; 
	static String SOURCE_KEY = "Source"; 
	static String TASKS_KEY = "Tasks"; 
	static String TASK_KEY = "Task"; 
	static String PROJECT_DISPOSITION_KEY = "ProjectDispositionCode"; 
	static String PROJECTS_FOLDER_KEY = "ProjectsDesignatedFolder"; 
    public void write (XmlWriter doc)
    {
    	// Do sources: 
		doc.writeLength(SOURCES_KEY, sources.size()); 
		for (int index = 0; index < sources.size(); index++) {
			doc.writeString(SOURCE_KEY, sources.elementAt(index)); 
		}
		doc.endElement(); 
		
    	// Do project disposition code and project folder: 
		doc.writeInt(PROJECT_DISPOSITION_KEY, projectDispositionCode);
		// The folder is written only when it is set; readStringOrNull on reading gives back the
		// missing case.
		if (projectsFolder != null) {
			doc.writeString(PROJECTS_FOLDER_KEY, projectsFolder);
		} 
    	
    	// Do tasks: 
		doc.writeLength(TASKS_KEY, tasks.size()); 
		for (int index = 0; index < tasks.size(); index++) {
			doc.writeSharedObject(TASK_KEY, tasks.elementAt(index)); 
		}
		doc.endElement(); 
    }
	private void unmarshalFrom(XmlReader entry)
	{
		try {
	    	// Do sources: 
			XmlChildReader sourcesEntry = entry.readObject(SOURCES_KEY); 
			sources.clear();
			int count = sourcesEntry.readLength();
			if (count >= 0) {
				for (int index = 0; index < count; index++) {
					String source = sourcesEntry.readString(SOURCE_KEY); 
					sources.add(source); 
				}
			}
			
	    	// Do project disposition code and project folder: 
	    	projectDispositionCode = entry.readInt(PROJECT_DISPOSITION_KEY); 
	    	projectsFolder = entry.readStringOrNull(PROJECTS_FOLDER_KEY); 

	    	// Do tasks
	    	XmlChildReader taskEntries = entry.readObject(TASKS_KEY); 
			tasks.clear(); 
			count = taskEntries.readLength(); 
	    	if (count >= 0) {
	    		for (int index = 0; index < count; index++) {
	    			// A task that fails to load is added as null, because BatchTask.getOrCreate
	    			// returns null on an exception.
	    			BatchTask task = BatchTask.getOrCreate(taskEntries, TASK_KEY); 
	    			tasks.add(task); 
	    		}
	    	}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	public static Batch getOrCreate(XmlReader entry, String name)
	{
		Batch batch = null; 
		try {
			// The entry caches the Batch through setReference only after unmarshalFrom has filled it;
			// any exception makes this return null.
			XmlChildReader metadataEntry = entry.readObject(name);
			if (metadataEntry.hasReference()) {
				batch = (Batch) metadataEntry.getReference();
			} else {
				batch = new Batch(); 
				batch.unmarshalFrom(metadataEntry);
				metadataEntry.setReference(batch);
			}
		} catch (Exception e) {
			e.printStackTrace();
			batch = null;
		}
		return batch; 
	}
 }
