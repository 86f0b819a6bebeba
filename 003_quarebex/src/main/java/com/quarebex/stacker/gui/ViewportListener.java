/*
 * Callback taking an image frame, its viewport and a display scale.
 */
package com.quarebex.stacker.gui;

import javax.swing.JViewport;

public interface ViewportListener
{
	public void viewportChanged(ScrolledImageFrame imageFrame, JViewport viewport, double scale);
}
