package com.quarebex.stacker.gui;

import com.quarebex.stacker.imaging.CachedImage;

/**
 * Wraps a CachedImage for display in a list.
 */
public class BatchListItem {
	
	CachedImage batch;
	
	/**
	 * Construct an BatchListItem for the CachedImage.
	 */
	public BatchListItem ( CachedImage c ) {
		batch = c;
	}
	
	@Override
	public String toString () {
		// A list displays this text for the item, which is the name of the batch's image source.
		return batch.getImageSource().getName ();
	}
	
	/**
	 * Get the CachedImage for this BatchListItem.
	 * 
	 * @return the batch.
	 */
	public CachedImage getBatch () {
		return batch;
	}
}
