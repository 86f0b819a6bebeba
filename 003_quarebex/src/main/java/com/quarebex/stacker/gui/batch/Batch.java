/*
 * Describes one batch: a list of source strings, a list of BatchTasks, and a project disposition
 * code with an optional projects folder. marshalTo writes the sources, the disposition code and
 * folder, and then the tasks; unmarshalFrom reads them back in that same order and rebuilds each
 * task through BatchTask.getOrCreate. Batches read from XML are cached on their entry by
 * getOrCreate, so the same entry always yields the same Batch. Both lists are created empty in the
 * constructor and are never null.
 */
package com.quarebex.stacker.gui.batch;

import com.quarebex.debug.xml.MetadataEntry;
import com.quarebex.debug.xml.SourceItem;
import com.quarebex.debug.xml.XmlDocument;
import com.quarebex.debug.xml.XmlNode;

import java.util.Vector;

/** Batch definition for batch processing. A batch takes the form a list of sources together with a list
 *	of tasks. 
 */
public class Batch implements SourceItem {

	/** Fields: */
	Vector <String> sources; 
	Vector <BatchTask> tasks; 
	/**
	 * Codes held in projectDispositionCode and persisted only as numbers.
	 */
	public static int PROJECT_DISPOSITION_101 = 101; 
	public static int PROJECT_DISPOSITION_102 = 102; 
	public static int PROJECT_DISPOSITION_103 = 103; 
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

	/** SourceItem methods */
	static String SOURCES_KEY = "Sources"; 
	static String SOURCE_KEY = "Source"; 
	static String TASKS_KEY = "Tasks"; 
	static String TASK_KEY = "Task"; 
	static String PROJECT_DISPOSITION_KEY = "ProjectDispositionCode"; 
	static String PROJECTS_FOLDER_KEY = "ProjectsDesignatedFolder"; 
    public void marshalTo (XmlDocument doc)
    {
    	// Do sources: 
		doc.beginList(SOURCES_KEY, sources.size()); 
		for (int index = 0; index < sources.size(); index++) {
			doc.put(SOURCE_KEY, sources.elementAt(index)); 
		}
		doc.endList(); 
		
    	// Do project disposition code and project folder: 
		doc.put(PROJECT_DISPOSITION_KEY, projectDispositionCode);
		// The folder is written only when it is set; getOptionalString on reading gives back the
		// missing case.
		if (projectsFolder != null) {
			doc.put(PROJECTS_FOLDER_KEY, projectsFolder);
		} 
    	
    	// Do tasks: 
		doc.beginList(TASKS_KEY, tasks.size()); 
		for (int index = 0; index < tasks.size(); index++) {
			doc.put(TASK_KEY, tasks.elementAt(index)); 
		}
		doc.endList(); 
    }
	private void unmarshalFrom(XmlNode entry)
	{
		try {
	    	// Do sources: 
			MetadataEntry sourcesEntry = entry.getList(SOURCES_KEY); 
			sources.clear();
			int count = sourcesEntry.getCount();
			if (count >= 0) {
				for (int index = 0; index < count; index++) {
					String source = sourcesEntry.getString(SOURCE_KEY); 
					sources.add(source); 
				}
			}
			
	    	// Do project disposition code and project folder: 
	    	projectDispositionCode = entry.getInt(PROJECT_DISPOSITION_KEY); 
	    	projectsFolder = entry.getOptionalString(PROJECTS_FOLDER_KEY); 

	    	// Do tasks
	    	MetadataEntry taskEntries = entry.getList(TASKS_KEY); 
			tasks.clear(); 
			count = taskEntries.getCount(); 
	    	if (count >= 0) {
	    		for (int index = 0; index < count; index++) {
	    			// A task that fails to load is added as null, because BatchTask.getOrCreate
	    			// returns null on an exception.
	    			BatchTask task = BatchTask.getOrCreate(taskEntries, TASK_KEY); 
	    			tasks.add(task); 
	    		}
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static Batch getOrCreate(XmlNode entry, String name)
	{
		Batch batch = null; 
		try {
			// The entry caches the Batch through setItem only after unmarshalFrom has filled it;
			// any exception makes this return null.
			MetadataEntry metadataEntry = entry.getEntry(name);
			if (metadataEntry.hasItem()) {
				batch = (Batch) metadataEntry.getItem();
			} else {
				batch = new Batch(); 
				batch.unmarshalFrom(metadataEntry);
				metadataEntry.setItem(batch);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return batch; 
	}
 }
