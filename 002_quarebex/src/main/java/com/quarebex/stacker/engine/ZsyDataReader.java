/*
 * Reads big-endian ints, longs, floats and raw bytes from a buffered stream, with a faster path
 * for long runs of floats: startSequence declares how many floats follow, readFloatFromSequence
 * refills a private buffer in chunks and decodes from it, and endSequence checks that the last
 * chunk was consumed.
 */
package com.quarebex.stacker.engine;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class ZsyDataReader {

  DataInputStream input;
  /**
   * Holds 509 four-byte floats, so a refill never splits a float.
   */
  byte[] buffer = new byte[509*4];
  int bufferLength, bufferOffset;
  long remaining;  // remaining bytes in sequence

  public ZsyDataReader( BufferedInputStream bufferedInputStream ) {
    input = new DataInputStream( bufferedInputStream );
  }

  public void startSequence( long length ) {
    this.remaining = length * 4;
    bufferLength = 0;
    bufferOffset = 0;
  }

  public void endSequence() {
    if (bufferOffset != bufferLength)
      throw new RuntimeException("Programming error, sequence length mismatch.");
  }

  public final float readFloatFromSequence() throws IOException {
    if (bufferLength <= bufferOffset) {
      remaining -= bufferOffset;
      // Consumed bytes are subtracted only at refill time; for 1000 floats, 4000 bytes remain, the
      // first refill asks for 2036 and the second for 1964, after which another call finds 0
      // requested and throws.
      int requested = (int) Math.min( remaining, buffer.length);
      if (requested <= 0)
        throw new RuntimeException("Programming error, too many readFloatFromSequence");
      bufferLength = input.read( buffer, 0, requested );
      if (bufferLength < requested)
        throw new EOFException();
      bufferOffset = 0;
    }
    int ch1 = buffer[bufferOffset] & 0xFF;
    int ch2 = buffer[bufferOffset+1] & 0xFF;
    int ch3 = buffer[bufferOffset+2] & 0xFF;
    int ch4 = buffer[bufferOffset+3] & 0xFF;
    bufferOffset += 4;
    return Float.intBitsToFloat(((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0)));
  }

  public final float readFloat() throws IOException {
    // Uses the first four bytes of the sequence buffer, so calling it mid-sequence overwrites
    // unread sequence data.
    if (input.read( buffer, 0, 4 ) < 4 )
      throw new EOFException();
    return Float.intBitsToFloat(((buffer[0]&0xFF) << 24) + ((buffer[1]&0xFF) << 16) + ((buffer[2]&0xFF) << 8) + ((buffer[3]&0xFF) << 0));
  }

  public int readInt() throws IOException { return input.readInt(); }

  public long readLong() throws IOException { return input.readLong(); }

  public void readFully(byte[] bytes, int i, int length) throws IOException {
    input.readFully( bytes, i, length );
  }

  public void readFully( byte[] bytes ) throws IOException {
    input.readFully( bytes );
  }

  public void close() throws IOException {
    input.close();
  }
}
