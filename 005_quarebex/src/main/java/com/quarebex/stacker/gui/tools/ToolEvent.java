package com.quarebex.stacker.gui.tools;

import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * Snapshot of controller state for one notification. Type constants are compared by identity, so
 * events must be built with these constants.
 */
public class ToolEvent {
	public static String selectionChanged = "Tool Selection Changed",
		propertiesChanged = "Tool Properties Changed", moved2D = "Tool 2D Moved", dragged2D = "Tool 2D Dragged",
		moved1D = "Tool 1D Moved", pressed = "Tool Pressed", released = "Tool Released";

	/**
	 * Create an event instance of the given type, one of the constants
	 * defined in this class.
	 * 
	 * @param tool
	 */
	public ToolEvent( String tool ) {
		this.tool = tool;
		consumed = false;
	}

	/**
	 * Call to consume the tool event. This occurs when one of the dispatched
	 * handlers wishes to acknowledge the event as its own, and thus, signal no
	 * further listeners to receive it.
	 */
	public void consume () {
		// ToolController.dispatch checks this after each listener and stops delivery once it is
		// set.
		consumed = true;
	}

	/**
	 * Checks to see if the event has been consumed.
	 * 
	 * @return True if the event has been consumed
	 */
	public boolean isConsumed () {
		return consumed;
	}

	/**
	 * Get the type of this event, one of the constants defined in this class.
	 * 
	 * @return Returns the tool.
	 */
	public String getTool () {
		return tool;
	}

	/**
	 * Set the ToolMode for this instance. This is filled in by the tool
	 * controller.
	 * 
	 * @param toolMode
	 *            The toolMode to set.
	 */
	public void setToolMode ( String toolMode ) {
		this.toolMode = toolMode;
	}

	/**
	 * Return the current tool's mode. This is filled in by the tool controller
	 * at the time of event construction.
	 * 
	 * @return The toolMode.
	 */
	public String getToolMode () {
		return toolMode;
	}

	/**
	 * Set the ViewState associated with this event. This object takes a copy
	 * of the state passed in.
	 * 
	 * @param state
	 *            The currently active ViewState.
	 */
	public void setViewState ( ViewState state ) {
		// Takes a copy, so later zoom changes in the controller do not alter an event already
		// delivered.
		viewState = new ViewState( state );
	}
	
	/**
	 * Return the ViewState for this event. This is filled in by the tool
	 * controller at the time of the event.
	 * 
	 * @return The viewState.
	 */
	public ViewState getViewState () {
		return viewState;
	}

	/**
	 * Set the integer delta value for this event. This field represents some
	 * incremental offset.
	 * 
	 * @param delta
	 */
	public void setDelta ( int delta ) {
		// Holds the wheel rotation or a number of depth steps; positive means down, as arrow down
		// gives 1.
		this.delta = delta;
	}

	/**
	 * Get the integer delta value for this event. This field represents some
	 * incremental offset.
	 * 
	 * @return The delta.
	 */
	public int getDelta () {
		return delta;
	}
	
	/**
	 * Get the Point for this event.
	 * 
	 * @return The point.
	 */
	public Point getPoint () {
		return point;
	}

	/**
	 * @param point
	 *            The point to set.
	 */
	public void setPoint ( Point point ) {
		// Component coordinates; the screen point adds the component's location on screen.
		this.point = point;
	}
	
	public Point getScreenPoint () {
		return screenPoint;
	}

	public void setScreenPoint ( Point screenPoint ) {
		this.screenPoint = screenPoint;
	}

	/**
	 * Set the scaled point for this event, the point divided by the pixel
	 * scale.
	 * 
	 * @param scaledPoint
	 */
	public void setScaledPoint ( Point2D.Float scaledPoint ) {
		this.scaledPoint = scaledPoint;
	}
	
	/**
	 * Get the scaled point for this event.
	 * 
	 * @return The scaled point.
	 */
	public Point2D.Float getScaledPoint () {
		return scaledPoint;
	}
	
	/**
	 * Returns the flags associated with this event.
	 * 
	 * @return Tool flags
	 */
	public int getFlags () {
		return flags;
	}

	/**
	 * Sets the flags associated with this event.
	 * 
	 * @param flags
	 */
	public void setFlags ( int flags ) {
		// Bit set of ToolController.flagModifier and flagAlt.
		this.flags = flags;
	}

	String tool;
	String toolMode;
	Point point;
	Point screenPoint;
	Point2D.Float scaledPoint;
	int delta;
	ViewState viewState;
	int flags;
	boolean consumed;
}
