/*
 * Callback contract that receives an output view, its viewport container and a tile scale.
 */
package com.quarebex.stacker.gui;

import javax.swing.JViewport;

public interface ViewportListener {
	public void onViewportChanged(OutputView source, JViewport viewportContainer, double tileScale);
}
