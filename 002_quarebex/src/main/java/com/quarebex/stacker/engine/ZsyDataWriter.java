/*
 * Writes big-endian ints, longs, floats and raw bytes, batching runs of floats in a 2036-byte
 * buffer that writeFloatToSequence fills and flush empties into the data stream, whose byte count
 * size reports.
 */
package com.quarebex.stacker.engine;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ZsyDataWriter {

    DataOutputStream out;
    byte[] buffer = new byte[509*4];
    int bufferUsed = 0;

    public ZsyDataWriter(BufferedOutputStream out) {
        this.out = new DataOutputStream( out );
    }

    /** Big endian write 32-bit int */
    public void writeInt( int i ) throws IOException {
        out.writeInt( i );
    }

    /** Write the bytes buffer[offset:offset+length] */
    public void write( byte[] buffer, int offset, int length ) throws IOException {
        out.write( buffer, offset, length );
    }

    public void startSequence( long length ) {
        bufferUsed = 0;
    }

    public void flush() throws IOException {
        // Leaves bufferUsed as it is and does not flush the underlying stream; startSequence
        // resets the buffer and close pushes everything to the file.
        if (bufferUsed > 0)
            out.write( buffer, 0, bufferUsed );
    }

    public void writeFloatToSequence( float f ) throws IOException {
        // bufferUsed grows in steps of 4, so this fires only when the buffer is completely full at
        // 2036 bytes.
        if (bufferUsed + 3 >= buffer.length) {  // flush buffer
            out.write( buffer, 0, bufferUsed );
            bufferUsed = 0;
        }
        int i = Float.floatToIntBits( f );
        buffer[bufferUsed+0] = (byte)((i>>>24) & 0xFF);
        buffer[bufferUsed+1] = (byte)((i>>>16) & 0xFF);
        buffer[bufferUsed+2] = (byte)((i>>>8) & 0xFF);
        buffer[bufferUsed+3] = (byte)((i>>>0) & 0xFF);
        bufferUsed += 4;
    }

    public void writeFloat( float f ) throws IOException {
        int i = Float.floatToIntBits( f );
        // Shares the first four buffer bytes with sequence writes, so it must not be called
        // between startSequence and flush.
        buffer[0] = (byte)((i>>>24) & 0xFF);
        buffer[1] = (byte)((i>>>16) & 0xFF);
        buffer[2] = (byte)((i>>>8) & 0xFF);
        buffer[3] = (byte)((i>>>0) & 0xFF);
        out.write( buffer, 0, 4 );
    }

    public void writeLong( long l ) throws IOException {
        out.writeLong( l );
    }

    public int size() {
        return out.size();
    }

    public void close() throws IOException {
        out.close();
    }

}
