/*
 * Gives every ToolListener method an empty or default body, so a subclass overrides only the
 * callbacks it needs.
 */
package com.quarebex.stacker.gui.tools;

import java.awt.Cursor;
import java.awt.Rectangle;

/**
 * Provides an empty implementation of ToolListener, which should be good for
 * separate descendant classes.
 */
public class ToolAdapter implements ToolListener {
	public void repaint ( Rectangle r ) {}

	public void setCursor ( Cursor c ) {}

	public void onMoved1D ( ToolEvent event ) {}

	public void onDragged ( ToolEvent event ) {}

	public void onMoved ( ToolEvent event ) {}

	public void onPressed ( ToolEvent event ) {}

	public void onPropertiesChanged ( ToolEvent event ) {}

	public void onReleased ( ToolEvent event ) {}

	public void onSelectionChanged ( ToolEvent event ) {}
	
	/**
	 * In depth selector mode, false stops paintOverlay from drawing the cursor image for this
	 * listener.
	 */
	public boolean wantsCursorImage () { return false; }
	
	/**
	 * Returning -1 makes ToolController.updateDepthCursor skip this listener when combining scroll
	 * flags.
	 */
	public int cursorFlags ( ToolEvent event ) {
		return -1;
	}
}
