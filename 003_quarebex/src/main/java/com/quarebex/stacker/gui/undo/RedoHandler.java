package com.quarebex.stacker.gui.undo;

/** An interface for the redo action, used by {@link UndoBuffer}.
 * 
 */
public interface RedoHandler
{
	/** Apply the redo operation for one {@link UndoBuffer2}.
	 *
	 *@param samples An array to apply the redo to.
	 *@param nextUndoUnit The undo unit to apply.
	 */
	public void apply(float[] samples, UndoBuffer2 nextUndoUnit);
}
