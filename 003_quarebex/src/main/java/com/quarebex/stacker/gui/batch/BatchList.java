/*
 * Holds the ordered list of Batch objects, and writes or reads them as an XML list of "Batch"
 * entries, each one rebuilt through Batch.getOrCreate. The index methods pass straight to the
 * Vector, so an index out of range throws ArrayIndexOutOfBoundsException.
 */
package com.quarebex.stacker.gui.batch;

import com.quarebex.util.xml.ElementWriter;
import com.quarebex.util.xml.XmlChildReader;
import com.quarebex.util.xml.XmlReader;
import com.quarebex.util.xml.XmlWriter;
import com.quarebex.stacker.gui.MainFrame;

import java.util.Vector;

/** Queue of batches for batch processing. */
public class BatchList implements ElementWriter {

	MainFrame frame; // delegate window to synch with
	Vector <Batch> batches; 

	/** Initializer */

	/** Initializes the class by specifying the frame to be synchronized with.
	 * @param pFrame frame to be delegated to
	 */
	public BatchList (MainFrame pFrame) {
		frame = pFrame;
		batches = new Vector <Batch> (); 
	}
	
	/** Accessors */
	
	/** Returns number of batches in queue. */
	public int size() {
		return batches.size(); 
	}
	/** Removes the batch at the supplied index from the queue. */
	public void remove (int index) {
		batches.remove(index); 
	}
	/** Sets a batch at a specific index. */
	public void set (int index, Batch batch) {
		batches.set(index, batch); 
	}
	/** Adds a batch at the end of the queue. */
	public void add (Batch batch) {
		batches.add(batch); 
	}
	/** Retrives the batch at the supplied index within the queue. */
	public Batch get (int index) {
		return batches.elementAt(index);
	}
	
    /** ElementWriter methods: */
	static String BATCHES_KEY = "Batches"; 
	static String BATCH_KEY = "Batch"; 
    public void write (XmlWriter doc)
    {
		doc.writeLength(BATCHES_KEY, batches.size()); 
		for (int index = 0; index < batches.size(); index++) {
			doc.writeSharedObject(BATCH_KEY, batches.elementAt(index)); 
		}
		doc.endElement(); 
    }
    public void load (XmlReader entry, MainFrame pFrame)
    {
		try {
			// The list is looked up before the queue is cleared, so a document that lacks it
			// leaves the current batches in place; a failure later in the loop leaves a partly
			// filled queue.
			XmlChildReader batchesEntry = entry.readObject(BATCHES_KEY); 
			batches.clear(); 
			int count = batchesEntry.readLength(); 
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
