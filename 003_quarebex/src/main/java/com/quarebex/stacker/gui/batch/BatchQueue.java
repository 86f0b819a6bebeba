/*
 * Holds the ordered list of Batch objects, and writes or reads them as an XML list of "Batch"
 * entries, each one rebuilt through Batch.getOrCreate. The index methods pass straight to the
 * Vector, so an index out of range throws ArrayIndexOutOfBoundsException.
 */
package com.quarebex.stacker.gui.batch;

import com.quarebex.debug.xml.MetadataEntry;
import com.quarebex.debug.xml.SourceItem;
import com.quarebex.debug.xml.XmlDocument;
import com.quarebex.debug.xml.XmlNode;
import com.quarebex.stacker.gui.MainFrame;

import java.util.Vector;

/** Queue of batches for batch processing. */
public class BatchQueue implements SourceItem {

	MainFrame frame; // delegate window to synch with
	Vector <Batch> batches; 

	/** Initializer */

	/** Initializes the class by specifying the frame to be synchronized with.
	 * @param pFrame frame to be delegated to
	 */
	public BatchQueue (MainFrame pFrame) {
		frame = pFrame;
		batches = new Vector <Batch> (); 
	}
	
	/** Accessors */
	
	/** Returns number of batches in queue. */
	public int getCount() {
		return batches.size(); 
	}
	/** Removes the batch at the supplied index from the queue. */
	public void removeAt (int index) {
		batches.remove(index); 
	}
	/** Sets a batch at a specific index. */
	public void setBatch (int index, Batch batch) {
		batches.set(index, batch); 
	}
	/** Adds a batch at the end of the queue. */
	public void addBatch (Batch batch) {
		batches.add(batch); 
	}
	/** Retrives the batch at the supplied index within the queue. */
	public Batch getBatch (int index) {
		return batches.elementAt(index);
	}
	
    /** SourceItem methods: */
	static String BATCHES_KEY = "Batches"; 
	static String BATCH_KEY = "Batch"; 
    public void marshalTo (XmlDocument doc)
    {
		doc.beginList(BATCHES_KEY, batches.size()); 
		for (int index = 0; index < batches.size(); index++) {
			doc.put(BATCH_KEY, batches.elementAt(index)); 
		}
		doc.endList(); 
    }
    public void unmarshalFrom (XmlNode entry, MainFrame pFrame)
    {
		try {
			// The list is looked up before the queue is cleared, so a document that lacks it
			// leaves the current batches in place; a failure later in the loop leaves a partly
			// filled queue.
			MetadataEntry batchesEntry = entry.getList(BATCHES_KEY); 
			batches.clear(); 
			int count = batchesEntry.getCount(); 
			if (count >= 0) {
				for (int index = 0; index < count; index++) {
					// Batch.getOrCreate returns null when it fails, and that null is added to the
					// queue as it is.
					batches.add(Batch.getOrCreate(batchesEntry, BATCH_KEY)); 
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
}
