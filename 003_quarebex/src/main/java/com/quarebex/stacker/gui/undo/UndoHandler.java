package com.quarebex.stacker.gui.undo;

/** An interface for the undo action, used by {@link UndoBuffer}.
 * 
 */
public interface UndoHandler
{
	/** Apply the undo operation for one {@link UndoBuffer2}.
	 *
	 *@param samples An array to apply the undo to.
	 *@param currentUndoUnit The undo unit to apply.
	 */
	public void apply(float[] samples, UndoBuffer2 currentUndoUnit);
}
