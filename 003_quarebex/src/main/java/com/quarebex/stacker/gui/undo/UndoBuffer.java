/*
 * Keeps a stack of undo blocks for pixel edits and replays them through each block's undo or redo
 * handler against the block's sample array. Each block holds float buffers that record what one
 * operation changed. A caller opens a block with pushBlock, asks getBuffer for each buffer to
 * fill, and ends with commitLastBuffer; each getBuffer first spills the previous buffer. Memory is
 * counted in float values in bytesInUse against memoryLimit. With a disk manager, finished buffers
 * are queued to its file and their arrays are released from the writer thread through
 * onBufferFreed; without one, the oldest blocks are dropped. currentIndex and currentBlock mark
 * the block the next undo reverses, and blocks above it are redo blocks, discarded when a new
 * block is pushed.
 */
package com.quarebex.stacker.gui.undo;

import com.quarebex.stacker.gui.SettingKeys;
import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.MemoryStatusDialog;
import com.quarebex.stacker.gui.PreferenceDefaults;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.JOptionPane;

public class UndoBuffer
{
	UndoBuffer self;
	boolean enabled, closed;
	UndoDiskFileManager diskManager;	// If undo files enabled

	Vector<UndoBlock> undoBlocks;  // The main stack of undo operations
	UndoHandler undoAction;  // The update handler for undo
	RedoHandler redoAction;  // The update handler for redo

	// These are the parameters passed during the creation of an UndoUnit.
	int channelCount;  // The number of interleaved channels
	/**
	 * Block that undo reverses next and that getBuffer adds buffers to; null when the stack is
	 * empty or fully undone.
	 */
	UndoBlock currentBlock;
	UndoBuffer2 lastBuffer;  // The most recently handed-out buffer, not yet spilled
	int currentIndex;  // The index of the current undo/redo, or -1 if none

	AtomicLong bytesInUse;  // Number of float values held in memory by undo buffers
	long memoryLimit;
	
	/**
	 * Starts far from any real count, so the first logMemoryUsage call always prints.
	 */
	long lastReportedBytes = -99999999999999999L;
	/**
	 * Granularity in float values, 13,107,200. logMemoryUsage prints only when the integer
	 * quotient exceeds 1, that is after a change of at least 26,214,400 floats (about 100 MB).
	 */
	long reportInterval = 10*5*256*1024;

	public UndoBuffer()
	{
		self = this;
		undoBlocks = new Vector<UndoBlock>();
		currentBlock = null;

		// Read before determineUndoMemory, because setMemoryLimit may switch undo off, and before
		// initDiskManager, which only builds a disk manager when this is true.
		enabled = MainFrame.getInstance().getGUIProperties().getBoolean(PreferenceDefaults.retouchingUndoEnabledKey);
		determineUndoMemory( 0, 0 );
		bytesInUse = new AtomicLong();

		initDiskManager();
		
		// Runs last because clear touches bytesInUse and diskManager, both of which must already
		// be set.
		clear();
	}

	void logMemoryUsage()
	{
		long bytes = bytesInUse.get();
		if ( Math.abs( bytes - lastReportedBytes ) / reportInterval > 1 )
		{
			// The counter holds floats, so it is multiplied by 4 to print bytes.
			System.out.println( "undo bytes = " + formatBytes( bytes*4 ));
			lastReportedBytes = bytes;
		}
	}

	/** Call when the affected image is established.  Since this class has no access to image data,
	 * it infers the requested size from the affected image size.
	 * @param width Image width in pixels
	 * @param height Image height in pixels
	 */
	public void determineUndoMemory( int width, int height )
	{
		// Estimate bytes available for pixel ops undo storage

		final Runtime runtime = Runtime.getRuntime();

		// A collection is requested first so freeMemory counts less garbage and the estimate is
		// less pessimistic.
		runtime.gc();
		long totalMemory = runtime.totalMemory();
		long freeMemory = runtime.freeMemory();
		long maxMemory = runtime.maxMemory();
		long usedMemory = totalMemory - freeMemory;
		// Headroom the heap can still grow into: maximum heap minus what is live now.
		long totalAvailableMemory = maxMemory - usedMemory;

		// Subtract pixel op's expected memory alloc, based on current size
		long pixels = width*height;
		// Reserves 50 bytes per pixel for the pixel operation itself; for 1000 x 1000 pixels that
		// is 50,000,000 bytes.
		long moreBytesNeeded =
			 (16*pixels)
			+(16*pixels)
			+(2*3*pixels)
			+(12*pixels);
		// Half of what remains goes to undo, floored at 250000 bytes. Example: 1,000,000,000
		// available minus 50,000,000 gives 475,000,000 for undo.
		long initialBytesAvailableEstimate = totalAvailableMemory - moreBytesNeeded;

		// Give half of the estimate to undo storage
		long availableBytesForUndoBuffers = initialBytesAvailableEstimate/2;
		final long minimumBytes = 250000;  // Minimum number of bytes for undo storage
		if ( availableBytesForUndoBuffers < minimumBytes )
		{
			availableBytesForUndoBuffers = minimumBytes;
		}

		// A positive preference, in megabytes, can only lower the amount; zero or a negative value
		// leaves the computed figure.
		long preferencesLimit = MainFrame.getInstance().getGUIProperties().getLong( PreferenceDefaults.retouchingUndoMaxMemoryMegabytesKey )*1024L*1024L;  // MB ==> bytes
		if ( preferencesLimit > 0  &&  preferencesLimit < availableBytesForUndoBuffers )
		{
			availableBytesForUndoBuffers = preferencesLimit;
		}

		setMemoryLimit( availableBytesForUndoBuffers );

		System.out.println( "PixelOpUndoManager:determineUndoMemory sees \n"
				+ " totalMemory = " + formatBytes( totalMemory )
				+ ",\n freeMemory = " + formatBytes( freeMemory )
				+ ", maxMemory = " + formatBytes( maxMemory )
				+ ",\n usedMemory = " + formatBytes( usedMemory )
				+ ", totalAvailableMemory = " + formatBytes( totalAvailableMemory )
				+ ",\n pixels = " + pixels
				+ ", moreBytesNeeded = " + formatBytes( moreBytesNeeded )
				+ ",\n initialBytesAvailableEstimate = " + formatBytes( initialBytesAvailableEstimate )
				+ ",\n preferencesLimit = " + formatBytes( preferencesLimit )
				+ ",\n availableBytesForUndoBuffers = " + formatBytes( availableBytesForUndoBuffers ) );
	}

	String formatBytes( long bytes )
	{
		return MemoryStatusDialog.formatMegabytes( bytes );
	}

	/** Initialize undo disk file manager
	 */
	void initDiskManager()
	{
		// Stays -1, which fails the limit > 0 test below, unless the advanced preference is on.
		long limit = -1;

		boolean advancedEnabled = MainFrame.getInstance().getGUIProperties().getBoolean( PreferenceDefaults.retouchingUndoAdvancedEnabledKey );
		if ( advancedEnabled )
		{
			limit = MainFrame.getInstance().getGUIProperties().getLong( PreferenceDefaults.retouchingUndoMaxDiskMegabytesKey );
		}

		diskManager = null;
		// Disk spill needs undo enabled, the advanced preference, a positive disk limit and the
		// licensed feature; otherwise diskManager stays null and undo is memory-only.
		if ( enabled && advancedEnabled && (limit > 0) &&
				MainFrame.getAppContext().isFeatureEnabled( SettingKeys.proRetouchingUndo ) )
		{
			diskManager =
				new UndoDiskFileManager( this );
			try
			{
				// initialize wraps any file or thread setup error in a RuntimeException; it is
				// caught here and undo continues with diskManager null.
				diskManager.initialize();
			} catch (Exception ex)
			{
				JOptionPane.showMessageDialog( MainFrame.getInstance(),
						"Could not create undo disk file manager:\n"
						+ "  " + ex.getMessage() + "\n"
						+ "Continuing with memory-resident undo only.",
						"Could not create undo disk file manager",
						JOptionPane.WARNING_MESSAGE );
				diskManager = null;
			}
		}
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled( boolean enabled )
	{
		this.enabled = enabled;
	}

	/** Decide what portion of free memory is allocated to the undo storage.
	 * Called by {@link #determineUndoMemory(int, int)}.
	 */
	public void setMemoryLimit( long limit )
	{
		// Example: 475,000,000 bytes gives 118,750,000 floats. This method only ever clears
		// enabled, it never sets it back.
		memoryLimit = limit / 4;   // Limit is kept in float values, 4 bytes each
		// Too little memory for useful undo: disable it.
		if ( memoryLimit <= 50000 )
		{
			setEnabled( false );
		}
	}

	/** Called when buffer decreases the number of bytes allocated to this object.
	 * Called by UndoDiskFileManager.
	 */
	void onBufferFreed( UndoBuffer2 buf )
	{
		// Also called on the disk writer thread, which is why the counter is an AtomicLong. It
		// must run before data is set to null, since it reads data.length.
		bytesInUse.addAndGet( -buf.data.length );
		logMemoryUsage();
		traceEvent( "noteFreed" );
	}

	/** Called when buffer increases the number of bytes allocated to this object.
	 * Called by UndoDiskFileManager.
	 */
	void onBufferAllocated( UndoBuffer2 buf )
	{
		bytesInUse.addAndGet( buf.data.length );
		logMemoryUsage();
		traceEvent( "noteAllocated" );
	}

	/** Debug hook; does nothing */
	void traceEvent( String eventName )
	{
	}

	/** Queue the last buffer for writing to disk */
	void spillLastBuffer()
	{
		// Nothing is queued for an overflowed block, since that block cannot be undone anyway.
		if (( lastBuffer != null )
				&& ( diskManager != null )
				&& ( ! currentBlock.isOverflowed()))
		{
			// tryAppend fails when the disk ring has no room; dropping the oldest block releases
			// its disk bytes through deleteFirstBuffer, and the append is retried.
			while ( ! diskManager.tryAppend( lastBuffer ))
			{
				// Disk full, discard oldest undo if possible
				if ( undoBlocks.size() > 1 )
				{
					// Remove the oldest undo block
					removeOldestBlock();
				}
				else
				{
					// Only one block left: mark it overflowed
					currentBlock.setOverflowed( true );
					break;
				}
			}
		}
		
		// Cleared even when nothing was queued, so the same buffer is never appended twice.
		lastBuffer = null;
	}

	
	/** Start processing a new undo block.
	 *@param undoAction Undo handler.
	 *@param redoAction Redo handler.
	 *@param samples Sample array the handlers work on.
	 *@param channels Number of channels.
	 */
	public void pushBlock( UndoHandler undoAction, RedoHandler redoAction,
			float[] samples, int channels ) 
	{
		// Must run before the new block is added, so truncation starts at the first redo buffer
		// rather than inside the new block.
		discardRedoBlocks();

		channelCount = channels;
		this.currentBlock = new UndoBlock( undoAction, redoAction, samples );
		undoBlocks.add( currentBlock );
		currentIndex = undoBlocks.size()-1;

		// Runs after the add, so the new block counts as the one block that must always be kept.
		trimToLimit();
	}

	/** Wait for disk writes or discard old blocks until memory use is within the limit */
	void trimToLimit()
	{
		// Trim to limit
		while (
				( bytesInUse.get() > memoryLimit ))
		{
			// If we're not using disk, we HAVE to have at least one block
			if (diskManager == null) 
			{
				// Without disk, the oldest blocks are dropped until memory fits, but the current
				// block always survives.
				if ( undoBlocks.size() > 1 )
				{
					// Discard the oldest undo block
					removeOldestBlock();
				}
				else // Exactly one block left: keep it
				{
					break;
				}
			}
			// If that block is already overflowed, we don't need any storage at all.
			else if ( currentBlock != null
					&& currentBlock.isOverflowed() )
			{
				// An overflowed block only reuses its last buffer, so memory no longer grows and
				// there is nothing to wait for.
				break;
			} 
			else // Block not overflowed, but we've got too many undo bytes flying around
				  //  waiting for disk IO
			{
				// Polls every 50 ms while the writer thread writes queued buffers and lowers
				// bytesInUse through onBufferFreed. An interrupt is printed and the wait
				// continues.
				try
				{
					// Wait for transfer to disk
					Thread.sleep(50);
				} catch ( InterruptedException ex )
				{
					ex.printStackTrace();
				}
				// And try again
			}
		}
	}

	/** Flush the last buffer, without making a new one */
	public void commitLastBuffer()
	{
		spillLastBuffer();

		// If current undo block is overflowed, clear everything
		if (( currentBlock != null )
				&& ( currentBlock.isOverflowed()))
		{
			// The overflowed block's reused buffer was overwritten, so it cannot be undone and the
			// whole stack is dropped.
			clear();
		}
	}

	/** Return a buffer for minSize sample groups in the current block.  When over
	 * the memory limit, the block's last buffer is reused and the block is marked
	 * overflowed. */
	public UndoBuffer2 getBuffer( int minSize )
	{
		// The previous buffer is spilled first, so its memory can leave the count before the limit
		// is checked.
		spillLastBuffer();
		trimToLimit();

		// If we're over the max, reuse the last UndoBuffer
		UndoBuffer2 buf;
		if ( bytesInUse.get() > memoryLimit )
		{
			// Over the limit, the block's last buffer is handed out again and filledCount is
			// reset, so the caller overwrites it. Marking the block overflowed means undo will
			// refuse it.
			buf = currentBlock.getBuffer( currentBlock.bufferCount() -1 );
			buf.filledCount = 0;
			if ( ! currentBlock.isOverflowed() )
			{
				currentBlock.setOverflowed( true );
			}
		}
		else // We're below the max, so create a new space
		{
			// Sized for minSize groups; with 3 channels and 1000 groups that is 3000 floats, added
			// to the count below.
			buf = new UndoBuffer2( channelCount, minSize );
			currentBlock.addBuffer( buf );

			bytesInUse.addAndGet( buf.capacity );
			logMemoryUsage();
			traceEvent( "getBuffer" );
		}

		lastBuffer = buf;
		return buf;
	}

	public UndoBuffer2 getLastBuffer()
	{
		return lastBuffer;
	}

	/** Perform undo */
	public void undo()
	{
		// Pause write loop
		if ( diskManager != null )
		{
			// The writer is paused so loadBuffer can use the shared channel and ByteBuffer without
			// the writer running.
			diskManager.pauseWriter();
		}
		
		if (( currentIndex >= 0 ) && ( ! currentBlock.isOverflowed()))
		{
			UndoHandler undoAction = currentBlock.getUndoAction();
			// Apply undo to samples
			float[] samples = currentBlock.getSamples();
			// Buffers are replayed newest first, so the earliest recorded state is the one left at
			// the end.
			for ( int i = currentBlock.bufferCount()-1; i >= 0; i-- )
			{
				UndoBuffer2 buf = currentBlock.getBuffer( i );
				ensureLoaded( buf );
				undoAction.apply( samples, buf );
				// Free memory of buffers already on disk
				if ( diskManager != null )
				{
					// Only buffers already written (diskOffset >= 0) lose their array; buffers
					// still queued keep theirs.
					diskManager.flushBuffer( buf );
				}
			}

			// Moves to the previous block, or to null once the stack bottom (-1) is passed.
			currentIndex--;
			if ( currentIndex >= 0 )
			{
				currentBlock = undoBlocks.elementAt( currentIndex );
			}
			else
			{
				currentBlock = null;
			}
		}
		
		// Resume write loop
		if ( diskManager != null )
		{
			diskManager.resumeWriter();
		}
	}

	/** Perform redo */
	public void redo()
	{
		// Pause write loop
		if ( diskManager != null )
		{
			diskManager.pauseWriter();
		}
		
		if ( currentIndex < undoBlocks.size()-1 )
		{
			currentIndex++;
			currentBlock = undoBlocks.elementAt( currentIndex );
			RedoHandler redoAction = currentBlock.getRedoAction();
			// Apply redo to samples
			float[] samples = currentBlock.getSamples();
			// Redo replays the block's buffers in recording order, the reverse of undo.
			for ( int i = 0, count = currentBlock.bufferCount(); i < count; i ++ )
			{
				UndoBuffer2 buf = currentBlock.getBuffer( i );
				ensureLoaded( buf );
				redoAction.apply( samples, buf );
				// Free memory of buffers already on disk
				if ( diskManager != null )
				{
					diskManager.flushBuffer( buf );
				}
			}
		}
		
		// Resume write loop
		if ( diskManager != null )
		{
			diskManager.resumeWriter();
		}
	}

	/** Remove all blocks and rewind index to nothingness */
	public void clear()
	{
		undoBlocks.clear();
		currentBlock = null;
		currentIndex = -1;
		// Only the counter is set to zero; buffer arrays are not touched here.
		bytesInUse.set(  0 );
		logMemoryUsage();
		if ( diskManager != null )
		{
			// Truncates the undo file and empties the disk manager's queues.
			diskManager.reset();
		}
	}

	/** Remove redo blocks and buffers that are no longer needed */
	void discardRedoBlocks()
	{
		// Discard redo blocks if necessary
		if (( diskManager != null )
				&& ( undoBlocks.size() > 1 + currentIndex ))
		{
			// On disk, the first buffer of the first redo block and every buffer after it are
			// removed, and the write position is rewound.
			UndoBlock nextBlock = undoBlocks.get( currentIndex+1 );
			UndoBuffer2 firstBufferOfNextBlock = nextBlock.getBuffer( 0 );
			diskManager.truncateAtBuffer( firstBufferOfNextBlock );
		}

		// Drops blocks from the top down. Example: 5 blocks with currentIndex 2 removes indices 4
		// then 3.
		while ( undoBlocks.size() > 1 + currentIndex )
		{
			discardBlock( undoBlocks.size()-1 );
		}
	}
	
	/** Discard the oldest undo block to free memory
	 */
	void removeOldestBlock()
	{
		UndoBlock block = undoBlocks.get( 0 );
		for ( int i = 0, n = block.bufferCount(); i < n; i++ )
		{
			UndoBuffer2 buf = block.getBuffer( i );
			if ( diskManager != null )
			{
				// Block 0's buffers are the oldest appended, so each one must be at the head of
				// the disk order; deleteFirstBuffer throws otherwise.
				diskManager.deleteFirstBuffer( buf );
			}
			if ( buf.data != null )
			{
				bytesInUse.addAndGet( -buf.data.length );
				logMemoryUsage();
			}
			buf.data = null;
		}
		undoBlocks.remove( 0 ); // remove oldest block
		// Decrements so currentIndex still refers to the same block after the shift down.
		currentIndex--; // rewind to compensate for the removed block
		System.out.println( "First undo block removed" );
	}
	
	/** Return true if undo can be performed */
	public boolean canUndo()
	{
		boolean ret = false;
		
		if (( currentIndex >= 0 )
				&& ( currentBlock != null )
				&& ( ! currentBlock.isOverflowed() ))
		{
			ret = true;
		}
		
		return ret;
	}

	/** Discard one undo block's buffers from memory.
	 */
	private void discardBlock(int blockIndex)
	{
		UndoBlock block = undoBlocks.get( blockIndex );
		for ( int i = 0, n = block.bufferCount(); i < n; i++)
		{
			UndoBuffer2 buf = block.getBuffer( i );
			// if data in memory, discard it
			if ( buf.data != null )
			{
				bytesInUse.addAndGet( -buf.data.length );
				logMemoryUsage();
			}
			buf.data = null;
		}
		undoBlocks.remove( blockIndex );
		// Don't leave unusable undo units lying about.
		if ( undoBlocks.size() == 0 )
		{
			// Removing the last block resets the whole state, including the index and the disk
			// file.
			clear();
		}
	}

	/** Returns true if redo can be performed */
	public boolean canRedo()
	{
		boolean ret = false;
		if ( currentIndex < undoBlocks.size()-1 )
		{
			ret = true;
		}
		return ret;
	}

	/** Clear memory and destroy disk files */
	public void dispose()
	{
		clear();

		if ( diskManager != null )
		{
			diskManager.close();
		}
	}

	/** Reload buffer data from disk if it was spilled.
	 *@param newUndoUnit
	 */
	void ensureLoaded( UndoBuffer2 newUndoUnit )
	{
		// Only spilled buffers, whose data is null, are read back; without a disk manager the call
		// does nothing.
		if (( newUndoUnit.data == null ) && ( diskManager != null ))
		{
			diskManager.loadBuffer( newUndoUnit );
		}
	}
}
