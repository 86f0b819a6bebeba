/*
 * Holds one chunk of undo samples as a flat float array, of which only the first filledCount
 * values are meaningful. After the disk writer stores it, data becomes null and diskOffset gives
 * its position; loadBuffer then refills data from there.
 */
package com.quarebex.stacker.gui.undo;

import com.quarebex.util.ArrayFactory;

/** One buffer of undo samples, held in memory or spilled to the undo disk file.
 */
public class UndoBuffer2
{
	public float[] data;	// Buffers are linear arrays though conceptually they often have channels
	public long diskOffset;  // Byte offset in the undo file, or -1 if not written
	public int capacity;  // Data length capacity in number of values (not bytes)
	public int filledCount;  // Data length filled in number of values (not bytes)
	public int channels;  // Number of interleaved channels in the data
	float checksum;  // For debugging
	int serialNumber;
	static int nextSerialNumber = 0;

	/** Package-private constructor.
	 * </P>
	 * The buffer is a flat array of floats, large enough for "size" number of
	 * groups, each consisting of "channels" number of float values.
	 *
	 *@param channels Number of channels.
	 *@param size The desired number of groups.
	 */
	UndoBuffer2( int channels, int size )
	{
		this.channels = channels;
		// Example: 3 channels and 1000 groups give a capacity of 3000 floats.
		capacity = size * channels;

		data = ArrayFactory.newFloatArray( capacity );

		filledCount = 0;

		// -1 means not yet written; flushBuffer keeps the array of such buffers.
		diskOffset = -1;

		serialNumber = nextSerialNumber++;
	}
}
