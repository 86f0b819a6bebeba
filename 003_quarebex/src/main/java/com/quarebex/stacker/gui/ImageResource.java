/*
 * Declares a single refresh operation for objects that can be asked to refresh.
 */
package com.quarebex.stacker.gui;

public interface ImageResource {

	public void refresh();
}
