package com.quarebex.stacker.gui.tools;

import java.awt.Cursor;
import java.awt.Rectangle;

/**
 * Implemented for objects which wish to receive events from a ToolController.
 */
public interface ToolListener {
	/**
	 * Called when the selected tool changes.
	 * 
	 * @param event
	 */
	public void onSelectionChanged ( ToolEvent event );

	/**
	 * Called when the tool properties change. (e.g., the state of a shortcut
	 * key)
	 * 
	 * @param event
	 */
	public void onPropertiesChanged ( ToolEvent event );

	/**
	 * Called when the mouse moves within the component being controlled.
	 * 
	 * @param event
	 */
	public void onMoved ( ToolEvent event );

	/**
	 * Called when the mouse is pressed within the component being controlled
	 * 
	 * @param event
	 */
	public void onPressed ( ToolEvent event );

	/**
	 * Called when the mouse is released within the component being controlled
	 * 
	 * @param event
	 */
	public void onReleased ( ToolEvent event );

	/**
	 * Called when the mouse is dragged within the component being controlled
	 * 
	 * @param event
	 */
	public void onDragged ( ToolEvent event );

	/**
	 * Called when the mouse wheel is rotated, the arrow keys are pressed or
	 * the mouse is dragged vertically in depth selector mode
	 * 
	 * @param event
	 */
	public void onMoved1D ( ToolEvent event );

	/**
	 * Request for the scroll directions available to the tool within the
	 * component being controlled
	 * 
	 * @return State flags OR'ed, or -1 if none apply
	 */
	public int cursorFlags ( ToolEvent event );

	/**
	 * Request that a region of the component be repainted.
	 * 
	 * @param r
	 */
	public void repaint ( Rectangle r );

	/**
	 * Request that the mouse cursor be changed within the component.
	 * 
	 * @param c
	 */
	public void setCursor ( Cursor c );

	/**
	 * Whether the tool cursor image should be drawn for this listener while
	 * the depth selector tool is active.
	 * 
	 * @return True if the cursor icon should be drawn
	 */
	public boolean wantsCursorImage ();
}
