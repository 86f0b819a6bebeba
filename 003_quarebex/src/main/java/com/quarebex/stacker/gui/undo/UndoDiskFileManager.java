/*
 * Spills undo buffers to a temporary file used as a ring of maxDiskBytes bytes, with a background
 * thread doing the writing. tryAppend records each buffer in bufferOrder (file order) and
 * usedDiskBytes, then queues it. The writer writes the buffer's filledCount floats at
 * writePointer, wrapping to 0 at maxDiskBytes, stores diskOffset and frees the array through
 * owner.onBufferFreed. Other threads control the writer with a handshake: a request string goes
 * into requestQueue, and sentinelBuffer is queued to wake the writer from writeQueue.take(). The
 * caller then blocks until the writer puts an acknowledgement into responseQueue. While paused,
 * the writer waits in requestQueue.take(), so the file position, shared ByteBuffer and bufferOrder
 * change only while it is idle.
 */
package com.quarebex.stacker.gui.undo;

import com.quarebex.util.ArrayFactory;
import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.PreferenceDefaults;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.JOptionPane;

/** Class to handle the overflow of undo storage to disk.
 */
public class UndoDiskFileManager
{
	UndoBuffer owner;
	
	Thread writerThread;  // Thread that manages write to disk
	
	File tempFile;  // File to hold the undo data spill
	RandomAccessFile file;
	FileChannel channel;
	ByteBuffer buffer;  // Space to set up small IO operations to disk
	LinkedList<UndoBuffer2> bufferOrder;  // Ordered list of buffers in the disk file
	/**
	 * Buffers waiting to be written, plus sentinelBuffer entries whose only job is to wake the
	 * writer.
	 */
	LinkedBlockingQueue<UndoBuffer2> writeQueue;
	BlockingQueue<String> requestQueue;
	BlockingQueue<String> responseQueue;

   static int ioBufferSize = 32*1024;  // Byte size of buffer for disk I/O
	long maxDiskBytes = 4000000000L;  // Default maximum bytes in the undo file
	long writePointer;  // File position for next write to disk (bytes)
	/**
	 * Bytes held by buffers in bufferOrder; tryAppend keeps this below maxDiskBytes - 1.
	 */
	long usedDiskBytes;
	
	/**
	 * Requests and acknowledgement are compared by reference, so only these constant instances are
	 * recognized.
	 */
	static String pauseRequest = "Pause";
	static String resumeRequest = "Resume";
	static String shutdownRequest = "Shutdown";
	UndoBuffer2 sentinelBuffer;
	static String acknowledgement = "Acknowledge";

	
	public UndoDiskFileManager( UndoBuffer owner )
	{
		this.owner = owner;
	}

	/** Create a new temp file for this undo stack
	 */
	public void initialize()
	throws RuntimeException
	{
		try
		{
			File directory = null;
			String directoryPath = MainFrame.getInstance().getGUIProperties().getProperty( PreferenceDefaults.retouchingUndoDiskDirectoryKey );
			if ( directoryPath != null )
			{
				directoryPath = directoryPath.trim();
				// A blank preference is treated as unset.
				if ( directoryPath.equals("") )
				{
					directoryPath = null;
				}
			}
			if ( directoryPath != null )
			{
				directory = new File( directoryPath );
				if ( ! directory.isDirectory() || ! directory.canWrite() )
				{
					JOptionPane.showMessageDialog( MainFrame.getInstance(),
							"Undo disk file directory is not writable: " + directory.getPath() + "\n"
							+ "Continuing with default directory.",
							"Could not create undo disk file manager",
							JOptionPane.WARNING_MESSAGE );
					directory = null;
				}
			}
			// With directory null, createTempFile uses the system default temporary directory.
			tempFile = File.createTempFile( "ImageStackUndo", ".tmp", directory );
			System.out.println( "Undo file = " + tempFile.getPath() );
			tempFile.deleteOnExit();
			file = new RandomAccessFile( tempFile, "rw" );
			channel = file.getChannel();
			buffer = ByteBuffer.allocate( ioBufferSize );
			// A one-float buffer that is never appended; it only marks wake-ups in writeQueue.
			sentinelBuffer = new UndoBuffer2( 1, 1 );
			bufferOrder = new LinkedList<UndoBuffer2>();
			writeQueue = new LinkedBlockingQueue<UndoBuffer2>();
			requestQueue = new LinkedBlockingQueue<String>();
			responseQueue = new LinkedBlockingQueue<String>();
			
			if (MainFrame.getInstance().getGUIProperties().getProperty(
					PreferenceDefaults.retouchingUndoMaxDiskMegabytesKey) != null)
			{
				// The preference overrides the 4,000,000,000-byte default; for example 2048 MB
				// gives 2,147,483,648 bytes.
				maxDiskBytes = MainFrame.getInstance().getGUIProperties().getLong(
						PreferenceDefaults.retouchingUndoMaxDiskMegabytesKey) * 1024L*1024L;
			}
			System.out.println( "UndoDiskFileManager using maximum disk bytes = " + maxDiskBytes );
			
			writerThread = new Thread( new Runnable()
			{
				public void run()
				{
					writeLoop();
				}
			});
			writerThread.setName( "UndoDiskWriter" );
			// The writer must be running before reset, because reset's pause request waits for the
			// writer's acknowledgement.
			writerThread.start();
			
			reset();
		} catch ( Exception ex )
		{
			// UndoBuffer.initDiskManager catches this and continues with memory-only undo.
			if ( file != null )
			{
				try
				{
					file.close();
				} catch ( IOException closeEx )
				{
				}
			}
			throw new RuntimeException( "Cannot create undo temp file " + tempFile, ex );
	   }
	}
	
	/** Code that runs inside writer thread */
	private void writeLoop()
	{
		while ( true )
		{
			try
			{
				// Wait for a block
				UndoBuffer2 buf = writeQueue.take();
				// Sentinels are skipped, and so are buffers whose data was already dropped by
				// removeOldestBlock or discardBlock.
				if (( buf != null ) && ( buf != sentinelBuffer ) && ( buf.data != null ))
				{
					// Write the buffer's filled samples to the file, then free its memory
					long originalWritePointer = writePointer;
				   try
				   {
						// Debug
						buf.checksum = 0f;
						// An index-weighted sum of the filled values, recomputed by loadBuffer to
						// compare what comes back from disk.
						for ( int i = 0; i < buf.filledCount; i++ )
						{
							buf.checksum += (i)*buf.data[ i ];
						}
						
						// Write the contents of this undo buffer to temp file
						// Writes in chunks of at most the 32 KB I/O buffer, 8192 floats each.
						for ( int startIndex = 0; startIndex < buf.filledCount; )
						{
							buffer.clear();
							long bytesToDo = buffer.remaining();
							// Limit to buffer size, or buffer end
							if ( bytesToDo > (buf.filledCount-startIndex)*4 )
							{
								bytesToDo = (buf.filledCount-startIndex)*4;
							}
							// Limit to the end of the file
							if ( bytesToDo > maxDiskBytes - writePointer )
							{
								// Clips a chunk at the ring end. Example: maxDiskBytes 1,000,000
								// and writePointer 999,992 with 10 floats writes 2 floats, wraps
								// to 0, then writes the other 8.
								bytesToDo = maxDiskBytes - writePointer;
								System.out.println( "----- wrapping to start of file -----" );
							}
							int numSamples = (int)bytesToDo/4;
							for ( int i = 0; i < numSamples; i++ )
							{
								buffer.putFloat( buf.data[ i + startIndex ] );
							}
							buffer.flip();
							channel.position( writePointer );
							while ( buffer.remaining()>0 ) 
							{
								channel.write( buffer );
							}
							writePointer += bytesToDo;
							if ( writePointer == maxDiskBytes )
							{
								writePointer = 0;
							}
							if ( writePointer > maxDiskBytes )
							{
								System.err.println( "Error in undo file management, "
								+ "InPtr = " + writePointer
								+ ", max = " + maxDiskBytes );
							}
							startIndex += numSamples;
						}
						// Remember which file position had this first value.
						buf.diskOffset = originalWritePointer;
						
						// Delete the originalBuffer memory array
						owner.onBufferFreed( buf );
						buf.data = null;
				   }
				   catch ( NullPointerException ex )
				   {
						System.out.println( "Undo data block not flushed to disk due to null pointer exception." );
						ex.printStackTrace( System.out );
				   }
				   catch ( IOException ex )
				   {
						// The buffer keeps its data and its slot is skipped, so later offsets still
						// follow bufferOrder.
						writePointer = ( originalWritePointer + 4L*buf.filledCount ) % maxDiskBytes;
						throw ex;
				   }
				}
				
				// See if anyone's asking something of us
				String requestMessage = requestQueue.poll();
				if ( requestMessage == pauseRequest )
				{
					responseQueue.put( acknowledgement );
					requestMessage = requestQueue.take();
					if ( requestMessage == shutdownRequest )
					{
						responseQueue.put( acknowledgement );
						System.out.println( "UndoDiskFileManager:helperThreadRunMethod is returning." );
						return;
					}
					else if ( requestMessage == resumeRequest )
					{
						responseQueue.put( acknowledgement );
					}
					else
					{
						System.err.println( "Error in undo file thread comms, expected shutdown or resume, got " + requestMessage );
					}
				}
				else if ( requestMessage != null )
				{
					System.err.println( "Error in undo file thread comms, received unexpected request: " + requestMessage );
				}
			} catch (InterruptedException e)
			{
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}		
	}
	
	/** Shut down the manager and get rid of the
	 * temp disk file.  There is no way to re-
	 * initialize the manager after closing.
	 */
	public void close()
	{
		try
		{
			// Pausing first leaves the writer waiting in requestQueue.take(), where it receives
			// the shutdown and returns, so join can finish.
			pauseWriter();
			sendRequest( shutdownRequest );
			try
			{
				writerThread.join();
			} catch ( InterruptedException e )
			{
				// No worries
			}

			file.close();
			tempFile.delete();
		} catch ( IOException ex )
		{
			ex.printStackTrace();
		}
	}
	
	/** Discard all buffers and reset file position to 0 */
	public void reset()
	{
		// Paused so the writer is not mid-write while the file is truncated and the pointers are
		// reset.
		pauseWriter();
		try
		{
			file.setLength( 0 );
			writePointer = 0;
			bufferOrder.clear();
			// Clearing also removes pending sentinels; the resume below queues a fresh one.
			writeQueue.clear();
			usedDiskBytes = 0;
		} catch ( IOException ex )
		{
			ex.printStackTrace();
		}
		resumeWriter();
	}
	
	/** Remove the given buffer and all after that from disk, and rewind
	 * the file position to the end of the preceding buffer.
	 * 
	 * @param buf First buffer to remove
	 */
	public void truncateAtBuffer( UndoBuffer2 buf )
	{
		pauseWriter();
		
		Vector<UndoBuffer2> bufs = new Vector<UndoBuffer2>();
		// Pending buffers are drained so any that get truncated are never written.
		while ( ! writeQueue.isEmpty() )
		{
			try
			{
				bufs.add( writeQueue.take() );
			} catch ( InterruptedException e )
			{
				e.printStackTrace();
			}
		}
		boolean found = false;
		do
		{
			// Walks back from the newest entry until buf has been removed; buf must be in
			// bufferOrder.
			UndoBuffer2 nextUnwantedBuffer = bufferOrder.removeLast();			
			if ( nextUnwantedBuffer != sentinelBuffer )
			{
				int numToDiscard = nextUnwantedBuffer.filledCount;
				int bytesToDiscard = 4*numToDiscard;
				usedDiskBytes -= bytesToDiscard;
				// Rewinds by each written buffer's bytes. Example: writePointer 100 and 400 bytes with max
				// 1,000,000 gives -300, which wraps to 999,700.
				if ( ! bufs.contains( nextUnwantedBuffer ) )
				{
					writePointer -= bytesToDiscard;
				}
				if ( writePointer < 0 )
				{
					writePointer += maxDiskBytes;
					System.out.println( "UndoDiskFileManager::truncateAtBuffer wrapped InPtr" );
				}
				bufs.remove( nextUnwantedBuffer );
				if ( nextUnwantedBuffer == buf )
				{
					found = true;
				}
			}
		} while ( ! found );
		// Sentinels are dropped from the drained list; the resume request below queues its own.
		while ( bufs.remove( sentinelBuffer ))
		{}
		for ( UndoBuffer2 b : bufs )
		{
			try
			{
				// Surviving buffers are queued again in their original order.
				writeQueue.put( b );
			} catch ( Exception ex )
			{
				ex.printStackTrace();
			}
		}
		
		resumeWriter();
	}
	
	/** Return true if successful */
	public boolean tryAppend( UndoBuffer2 buf )
	{
		boolean ret = false;

		// Example: max 1000 bytes and 900 used rejects 25 floats (100 bytes), because 1000 is not
		// below 999.
		if ( usedDiskBytes + buf.filledCount*4 < maxDiskBytes - 1 )
		{
			bufferOrder.addLast( buf );
			usedDiskBytes += 4 * buf.filledCount;
			// The buffer is recorded in bufferOrder before the writer sees it, so truncation and
			// deletion can find it at once.
			writeQueue.add( buf );
			ret = true;
		}
		
		return ret;
	}

	public void pauseWriter()
	{
		sendRequest( pauseRequest );
	}
	
	public void resumeWriter()
	{
		sendRequest( resumeRequest );
	}
	
	/** Allocate pixel storage and fill it with buffer from disk file */
	public void loadBuffer( UndoBuffer2 buf )
	{
		if ( buf.data == null )
		{
			try
			{
				long nextReadPointer = buf.diskOffset;

				// The array is sized to full capacity and counted against the owner's memory
				// before reading.
				buf.data = ArrayFactory.newFloatArray( buf.capacity );
				owner.onBufferAllocated( buf );
				for ( int bufFilled = 0; bufFilled < buf.filledCount; )
				{
					buffer.clear();
					int bytesToDo = buffer.remaining();
					if ( bytesToDo % 4 != 0 )
					{
						System.err.println( "Ack!! bytesToDo = " + bytesToDo + " not divisible by 4" );
					}
					// Don't read past the end of the buffer
					if ( bytesToDo > ( buf.filledCount-bufFilled )*4 )
					{
						bytesToDo = ( buf.filledCount-bufFilled )*4;
					}
					if ( bytesToDo > maxDiskBytes-nextReadPointer )
					{
						System.out.println( "----- wrapping to start of file -----" );
						bytesToDo = (int)( maxDiskBytes-nextReadPointer );
					}
					// The limit restricts the read to this chunk, which may be cut short at the
					// ring end.
					buffer.limit( bytesToDo );
					channel.position( nextReadPointer );
					int numSamples = bytesToDo/4;
					// Reads until the chunk is complete; reaching end of file is reported and ends
					// the chunk.
					while ( bytesToDo > 0 )
					{
						int nread = channel.read( buffer );
						if ( nread < 0 )
						{
							new RuntimeException( "EOF read on undo file" ).printStackTrace();
							break;
						}
						if ( nread < bytesToDo )
						{
							System.err.println( "Interesting: nread=" + nread + ", bytesToDo=" + bytesToDo );
						}
						bytesToDo -= nread;
					}
					buffer.flip();
					for ( int i = 0; i < numSamples; i++ )
					{
						buf.data[ bufFilled+i ] = buffer.getFloat();
					}
					bufFilled += numSamples;
					// Advances by whole floats and wraps to 0 at maxDiskBytes, matching the
					// writer.
					nextReadPointer += numSamples*4;
					if ( nextReadPointer == maxDiskBytes )
					{
						nextReadPointer = 0L;
					}
					if ( nextReadPointer > maxDiskBytes )
					{
						System.err.println( "Error in undo file management, InPtr = " + nextReadPointer + ", max = " + maxDiskBytes );
					}
				}
				
				// Debug
				float checksum = 0f;
				for ( int i = 0; i < buf.filledCount; i++ )
				{
					checksum += (i)*buf.data[ i ];
				}
				// A mismatch is only logged; the loaded data is kept.
				if ( checksum != buf.checksum )
				{
					System.err.println( "Checksum error!  " );
				}
				
			} catch ( IOException ex )
			{
				ex.printStackTrace();
			}
		}
	}
	
	/** Free the buffer's memory if its data is already on disk */
	public void flushBuffer( UndoBuffer2 buf )
	{
		// Only buffers already written are freed, so queued data is never lost; loadBuffer can
		// restore freed ones.
		if ( buf.diskOffset >= 0 && buf.data != null )
		{
			owner.onBufferFreed( buf );
			buf.data = null;
		}
	}
	
	/** Remove the first buffer from disk, where that buffer
	 * must be first in the disk buffer order.
	 * @param buf Buffer to remove
	 */
	public void deleteFirstBuffer( UndoBuffer2 buf )
	{
		// Taken out of the write queue so a discarded buffer is never written.
		writeQueue.remove( buf );
		UndoBuffer2 firstBufferFound = bufferOrder.removeFirst();
		if ( firstBufferFound != buf )
		{
			boolean found = false;
			for ( int i = 0; i < bufferOrder.size(); i++ )
			{
				if ( buf == bufferOrder.get( i ))
				{
					System.out.println( "deleteBuffer mismatch: found match at " + i + " of " + bufferOrder.size() );
					found = true;
				}
			}
			if ( ! found )
			{
				System.out.println( "did not find match" );
			}
			// bufferOrder's head has already been removed when this is thrown; the prints only
			// show where buf actually sits.
			throw new RuntimeException( "Programming error: deleteBuffer target is not first in the queue" );
		}
		else
		{
			// Only the space count drops; writePointer stays, since the oldest data lies behind it
			// in the ring.
			usedDiskBytes -= 4*firstBufferFound.filledCount;
		}
	}
	
	private void sendRequest( String requestMessage )
	{
		try
		{
			requestQueue.put( requestMessage );
			// Wake the writer thread so it examines the request
			writeQueue.put( sentinelBuffer );
			String responseMessage = responseQueue.take();
			if ( responseMessage != acknowledgement )
			{
				// Any reply other than the acknowledgement constant is treated as a broken
				// handshake.
				throw new RuntimeException( "Unexpected response: " + responseMessage );
			}
		} catch ( InterruptedException ex )
		{
			ex.printStackTrace();
		}
	}
}
