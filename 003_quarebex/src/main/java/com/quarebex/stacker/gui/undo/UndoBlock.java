/*
 * Groups the buffers recorded for one undoable operation with the handlers that replay them and
 * the sample array they apply to. UndoBuffer adds buffers in order; undo walks them backwards and
 * redo walks them forwards. Once overflowed is set, UndoBuffer treats the block as not undoable.
 */
package com.quarebex.stacker.gui.undo;

import java.util.Vector;

public class UndoBlock
{
	Vector<UndoBuffer2> buffers;  // The individual buffers of the update
	UndoHandler undoAction;  // The update handler for undo
	RedoHandler redoAction;  // The update handler for redo
	float[] samples;  // Sample array the handlers apply to
	boolean overflowed;  // True if discarded due to overflow policy
	
	/** Create an undo block for writing */
	UndoBlock(
			UndoHandler undoAction,
			RedoHandler redoAction,
			float[] data )
	{
		this.undoAction = undoAction;
		this.redoAction = redoAction;
		this.samples = data;
		buffers = new Vector<UndoBuffer2>();
		overflowed = false;
	}
	
	void addBuffer( UndoBuffer2 buf )
	{
		buffers.add( buf );
	}
	
	int bufferCount()
	{
		return buffers.size();
	}
	
	void setOverflowed( boolean b )
	{
		// The message prints whenever the flag was false before the call, even when b is false.
		if ( ! overflowed )
		{
			System.out.println( "Trashing undo block due to buffer overflow." );
		}
		overflowed = b;
	}
	
	boolean isOverflowed()
	{
		return overflowed;
	}
	
	UndoHandler getUndoAction()
	{
		return undoAction;
	}
	
	RedoHandler getRedoAction()
	{
		return redoAction;
	}
	
	float[] getSamples()
	{
		return samples;
	}
	
	UndoBuffer2 getBuffer( int bufferNumber )
	{
		return buffers.get( bufferNumber );
	}
}
