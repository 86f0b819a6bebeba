/*
 * Keeps the ordered list of Batch objects that MainFrame works with, and reads and writes it as
 * one XML list. Each batch is written as a nested object and read back through Batch.loadOrCreate,
 * which shares instances for elements already resolved.
 */
package com.quarebex.stacker.gui.batch;

import com.quarebex.util.xml.XmlMarshallable;
import com.quarebex.util.xml.XmlDocument;
import com.quarebex.util.xml.XmlElement;
import com.quarebex.util.xml.XmlReader;
import com.quarebex.stacker.gui.MainFrame;

import java.util.Vector;

public class BatchList implements XmlMarshallable
{
	MainFrame frame;
	Vector<Batch> batches;

	public BatchList(MainFrame frameIn)
	{
		frame = frameIn;
		batches = new Vector<Batch>();
	}
	
	public int getCount() { return batches.size(); }

	/**
	 * Vector.remove shifts every later batch down one index.
	 */
	public void removeBatch(int index) { batches.remove(index); }

	public void setBatch(int index, Batch newBatch) { batches.set(index, newBatch); }

	public void addBatch(Batch newBatch) { batches.add(newBatch); }

	/**
	 * An index outside 0..getCount()-1 throws ArrayIndexOutOfBoundsException.
	 */
	public Batch getBatch(int index) { return batches.elementAt(index); }
	
	static String BATCHES_KEY = "Batches";
	static String BATCH_KEY = "Batch";
	public void marshalTo(XmlDocument xmlStream)
	{
		xmlStream.beginList(BATCHES_KEY, batches.size());
		for (int i = 0; i < batches.size(); i++)
			xmlStream.writeObject(BATCH_KEY, batches.elementAt(i));
		xmlStream.endList();
	}

	/**
	 * The list is cleared before reading. Unlike Batch, this method prints exceptions instead of
	 * rethrowing them, so the batches read before a failure stay in the list.
	 */
	public void unmarshalFrom(XmlReader xmlStream, MainFrame frameIn)
	{
		try
		{
			XmlElement batchesElement = xmlStream.getListElement(BATCHES_KEY);
			batches.clear();
			int numBatches;
			if ((numBatches = batchesElement.getCount()) >= 0)
			{
				for (int i = 0; i < numBatches; i++)
				{
					// A batch that fails to load comes back as null and is stored as null.
					Batch batch = Batch.loadOrCreate(batchesElement, BATCH_KEY);
					batches.add(batch);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
