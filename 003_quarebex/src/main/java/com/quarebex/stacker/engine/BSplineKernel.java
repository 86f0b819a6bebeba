/*
 * Serialises a YUV float image to a binary file and reads it back, checking the layout strictly on
 * the way in. The file is a 4-byte header followed by framed blocks in a fixed order: dimensions,
 * source data type, ICC profile, pixel data and a closing block. Each block is a long total
 * length, a start marker, an int name length, the name bytes, the payload, an end marker, and the
 * same long again. The write helpers share blockLength, blockPayloadSize and byteCount between a
 * header call and its matching end call. The read helpers share blockName and blockLength the same
 * way, so each block must be opened and closed in turn.
 */
package com.quarebex.stacker.engine;

import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BSplineKernel
{
  // identifying text present on the front of the file
  
  static String ZSY_HEADER = "ZSY1";
  
  // block names for all known block types

  static String ICC_PROFILE_BLOCK = "ICCProfile";

  static String PIXEL_DATA_BLOCK = "PixelData";
  
  static String IMAGE_DIMENSIONS_BLOCK = "ImageDimensions";
  
  static String SOURCE_DATA_TYPE_BLOCK = "SourceImageDataType";
  
  static String LAST_BLOCK = "LastBlock";

  /**
   * The start and end markers frame every block; on read, a marker that does not match shows that
   * the stream is out of step with the expected layout.
   */
  static String BLOCK_START = "BlockStart";
  
  static String BLOCK_END = "BlockEnd";

  /**
   * These strings are plain ASCII, so getBytes yields one byte per character: the header is 4
   * bytes, the start marker 10 and the end marker 8.
   */
  static byte[] headerBytes = ZSY_HEADER.getBytes();

  static byte[] blockStartBytes = BLOCK_START.getBytes();
  /**
   * This length is used both when writing the marker and in the block-length arithmetic, so the
   * two always agree.
   */
  static int blockStartLength = blockStartBytes.length;

  static byte[] blockEndBytes = BLOCK_END.getBytes();
  static int blockEndLength = blockEndBytes.length;
  
  // private data for this instance
    
  DataOutputStream out;
  
  DataInputStream input;
  
  String path;
  
  /**
   * Total size of the current block including all framing. It is set when a block header is
   * written or read and is repeated or checked when that block ends.
   */
  long blockLength;
  
  /**
   * Payload size of the block being written. endWriteBlock trusts that exactly this many bytes
   * were written between the header and the end call.
   */
  long blockPayloadSize;
  
  /**
   * Running count of bytes written or consumed, used for the write-side consistency check and for
   * byte offsets in read error messages.
   */
  long byteCount;
  
  /**
   * Name of the block being read, kept only so that endReadBlock can report which block was short
   * or long.
   */
  String blockName;
  
  public BSplineKernel(String path)
  {
    this.path = path;
  }

  /***
   * 
   * Write a YUV image to the ZSY file.
   * 
   * @param fayi The image to save
   */
  
  public void writeYuvImage( FloatArrayYUVImage fayi )
    throws FileNotFoundException, IOException
  {
    System.out.println( "ZSY_File:writeYUVImage = " + path );    
    long start = System.currentTimeMillis();
    // Creates or truncates the file at path and writes the header. The blocks below must stay in
    // the same order that readYuvImage reads them.
    out = null;
    try
    {
    openForWriting();
    
    // get image dimensions
    
    int w = fayi.getWidth();
    
    int h = fayi.getHeight();

    // Example: the name is 15 bytes, so the block length is 8+10+4+15+8+8+8 = 61 bytes, of which 8
    // are the two ints.
    writeBlockHeader( IMAGE_DIMENSIONS_BLOCK, 8 );
    
    out.writeInt( w );
    
    out.writeInt( h );

    endWriteBlock();

    // get source data type

    writeBlockHeader( SOURCE_DATA_TYPE_BLOCK, 4 );

    out.writeInt( fayi.getDataType2() );
    
    endWriteBlock();
    
    // write the ICC profile
    
    ICC_ColorSpace ics = (ICC_ColorSpace) fayi.getColorSpace2();

    // The cast above requires the image's colour space to be an ICC_ColorSpace; any other kind
    // throws ClassCastException before any profile data is written.
    ICC_Profile ip = ics.getProfile();
    
    byte[] profileBytes = ip.getData();
    
    int nProfileBytes = profileBytes.length;
    
    System.out.println( "nProfileBytes = " + nProfileBytes );
    
    // The payload is the 4-byte count plus the profile bytes, so the declared size matches exactly
    // what the next two writes emit.
    writeBlockHeader( ICC_PROFILE_BLOCK, 4 + nProfileBytes );

    out.writeInt( nProfileBytes );
    
    out.write( profileBytes, 0, profileBytes.length );
    
    endWriteBlock();

    // Bulk copy arrays to output stream
    
    float[] yd = fayi.getYChannel();
    
    float[] ud = fayi.getUChannel();
    
    float[] vd = fayi.getVChannel();
    
    // The pixel count is an int product, and every channel array must hold at least this many
    // entries.
    int npixels = w*h;
    
    // write all pixel y,u,v values as triples of floats

    writeBlockHeader( PIXEL_DATA_BLOCK, 12L*npixels );

    // Pixels are interleaved as y,u,v floats of 4 bytes each, which is why the payload above is 12
    // bytes per pixel, computed in long arithmetic so large images do not overflow.
    for ( int p=0; p<npixels; p++)
    { out.writeFloat( yd[p] );
      out.writeFloat( ud[p] );
      out.writeFloat( vd[p] );
    }
    
    endWriteBlock();
    
    // finish file
    
    finishWriting();
    }
    catch ( IOException | RuntimeException e )
    { if ( out != null ) out.close();
      throw e;
    }
    long end = System.currentTimeMillis();
    System.out.println( "Time to write output YUV image = " + (end-start)*.001 );     

  }
  
  private void openForWriting()
    throws IOException
  {
    // open the file and output the file header bytes
    // note that we read/write from buffered streams; even so we try to do 
    // the least possible amount of I/O by using byte arrays

    out = new DataOutputStream( new BufferedOutputStream( new FileOutputStream( path ) ) );
    out.write( headerBytes, 0, 4 );
    // Counting starts at 4 so that byteCount matches the header bytes already written.
    byteCount = 4;
  }
  
  private void finishWriting()
    throws IOException
  {
    // write file length as last block
    
    writeBlockHeader( LAST_BLOCK, 8 );
    
    // At this point byteCount covers everything up to and including this block's header, so the
    // stored value is the offset at which this long sits.
    out.writeLong( byteCount );
    
    endWriteBlock();
    
    // finally close the file
    
    out.close();
  }
  
  /**
   * Writes the length, start marker, name length and name, then leaves the stream positioned for
   * the payload. The caller must write exactly nBlockPayloadBytes and then call endWriteBlock.
   */
  private void writeBlockHeader( String name, long nBlockPayloadBytes )
    throws IOException
  {
    byte[] nameBytes = name.getBytes();
    
    blockLength = 8 /* for the initial long specifying length */ + 
                  blockStartLength + 
                  4 /* for the int encoding name length */ + 
                  nameBytes.length + 
                  nBlockPayloadBytes +
                  blockEndLength +
                  8 /* for the trailing long repeating the length */;      
    
    // The length and payload size are kept in fields because endWriteBlock needs both to write the
    // trailer and advance byteCount.
    blockPayloadSize = nBlockPayloadBytes;
    
    out.writeLong( blockLength );
       
    out.write( blockStartBytes, 0, blockStartLength );
          
    out.writeInt( nameBytes.length );
    
    out.write( nameBytes, 0, nameBytes.length );
    
    // count the header bytes written so far
    byteCount += 8 /* for the initial long specifying length */ + 
                  blockStartLength + 
                  4 /* for the int encoding name length */ + 
                  nameBytes.length;
  }
 
  private void endWriteBlock()
    throws IOException
  {
    // The payload is counted here rather than as it is written, so a payload of the wrong size
    // shows up as a mismatch in the check below.
    byteCount += blockPayloadSize;
    
    out.write( blockEndBytes, 0, blockEndLength );
    
    out.writeLong( blockLength );
    
    // DataOutputStream.size counts in an int that stops at Integer.MAX_VALUE, so the comparison is
    // only meaningful while byteCount is below that limit.
    byteCount += blockEndLength + 8 /* for the trailing long repeating the length */;
    
    // sanity check, only possible while the stream's int byte count is valid
    if ( byteCount < Integer.MAX_VALUE )
    { if ( byteCount != out.size() )
      throw new RuntimeException( "Apparent programming error: stream byte count "+ out.size() + "!= nominal byte count " + byteCount );           
    }
  }
  
  /***
   * 
   * Read a YUV image from the ZSY file.
   * 
   * @return A YUV image
   */
  
  public FloatArrayYUVImage readYuvImage() 
    throws FileNotFoundException, IOException
  {
    System.out.println( "ZSYFile.readYUVImage = " + path );    
    long start = System.currentTimeMillis();
    // Opens the file and rejects it unless the first 4 bytes equal the header string.
    input = null;
    FloatArrayYUVImage fayi;
    try
    {
    openForReading();
    
    // read img dimensions    
    
    readBlockHeader( IMAGE_DIMENSIONS_BLOCK );
    
    int w = input.readInt();
    
    int h = input.readInt();
    
    endReadBlock();

    // read data type
    
    readBlockHeader( SOURCE_DATA_TYPE_BLOCK );
    
    int sourceDataType = input.readInt();
    
    endReadBlock();
    
    // read ICC profile
    
    readBlockHeader( ICC_PROFILE_BLOCK );
    
    int nProfileBytes = input.readInt();
    
    System.out.println( "read nProfileBytes = " + nProfileBytes );
    
    // The array is sized from the stored count, so a corrupt negative count fails here with
    // NegativeArraySizeException.
    byte[] profileBytes = new byte[nProfileBytes];        
    
    input.readFully( profileBytes, 0, nProfileBytes );
    
    endReadBlock();
    
    // pixel count
    
    int npixels = w*h;
    
    // reconstruct the color space with saved profile data
    
    ICC_Profile profile = ICC_Profile.getInstance( profileBytes );    
    
    // The colour space is rebuilt from the stored profile bytes, so the image read back carries
    // the same profile that was saved.
    ICC_ColorSpace colorSpace = new ICC_ColorSpace( profile );
    
    // read in bulk all y,u,v values into arrays

    readBlockHeader( PIXEL_DATA_BLOCK );
    
    // The image is allocated only after the dimensions are known; its channel arrays are filled in
    // place by the loop below.
    fayi = new FloatArrayYUVImage( w, h );
    
    fayi.setColorSpace( colorSpace );
    
    fayi.setDataType( sourceDataType );

    float[] yd = fayi.getYChannel();
    
    float[] ud = fayi.getUChannel();
    
    float[] vd = fayi.getVChannel();
    

    // This loop reads the y,u,v triples in the same interleaved order in which writeYuvImage wrote
    // them.
    for ( int p=0; p<npixels; p++)
    { yd[p] = input.readFloat();
      ud[p] = input.readFloat();
      vd[p] = input.readFloat();
    }
    
    // The payload size is never checked directly; reading too few or too many floats leaves the
    // stream off the end marker, and endReadBlock throws.
    endReadBlock();
    
    // Only the closing block's header is read; its stored byte count is not read or compared
    // before the file is closed.
    finishReading();
    }
    catch ( IOException | RuntimeException e )
    { if ( input != null ) input.close();
      throw e;
    }
    long end = System.currentTimeMillis();
    System.out.println( "Time to read temporary YUV image = " + (end-start)*.001 );     

    return( fayi );
  }

  private void openForReading()
    throws IOException
  {
    // open the file and check the file header bytes

    input = new DataInputStream( new BufferedInputStream( new FileInputStream( path ) ) );
    
    byte[] fh = new byte[4];
    
    input.readFully( fh );
    
    byteCount = 4;
    
    String fileStart = new String( fh );

    if ( !fileStart.equals( ZSY_HEADER ) )
    { throw new RuntimeException( "Invalid .zsy file header: " + fileStart );
    }
  }

  /**
   * Reads and checks the framing in front of a payload and fails if the marker or the name
   * differs. Blocks therefore must appear in exactly the order the caller asks for them.
   */
  private void readBlockHeader( String nameExpected )
    throws IOException
  {
    blockName = nameExpected;
    
    // The leading length is kept so that endReadBlock can compare it with the trailing copy.
    blockLength = input.readLong();
    
    byte[] bs = new byte[blockStartLength];
    
    input.readFully( bs );
    
    String blockType = new String( bs );
    
    if ( !BLOCK_START.equals( blockType ) )
    { throw new RuntimeException( "Did not find expected block header for " + nameExpected + " near ZSYFile byte " + byteCount );
    }
          
    // get the name of this block
    
    int nNameBytes = input.readInt();
    
    byte[] nameBytes = new byte[nNameBytes];
    
    input.readFully( nameBytes );
    
    String nameRead = new String( nameBytes );
    
    if ( !nameRead.equals( nameExpected ) )
    { throw new RuntimeException( "Found unexpected block name " + nameRead + ", expected " + nameExpected + ", near ZSYFile byte " + byteCount );      
    }
    
    // Only the header bytes are counted here, which keeps the offsets in later error messages near
    // the true position.
    byteCount += 8 /* for the length long */ + blockStartLength + 4 /* for the name length int */ + nNameBytes;
  }

  /**
   * Checks that the end marker follows the payload and that the trailing length equals the leading
   * one, which catches a payload read with the wrong size.
   */
  private void endReadBlock()
    throws IOException
  {
    byte[] bs = new byte[blockEndLength];
    
    input.readFully( bs, 0, blockEndLength );

    String readBlockEnd = new String( bs );
    
    if ( !BLOCK_END.equals( readBlockEnd ) )            
    { throw new RuntimeException( "Data not fully read for block name " + blockName );
    }
    
    long lastBlockLength = input.readLong();
    
    if ( lastBlockLength != blockLength )
    { throw new RuntimeException( "Mismatching block lengths, expected " + blockLength + ", found " + lastBlockLength );
    }
    
    // we consumed the rest of the block beyond the header already counted
    
    byteCount += blockLength - ( 8 /* for the length long */ + blockStartLength + 4 /* for the name length int */ + blockName.getBytes().length );
  }

  /**
   * The closing block is matched by name only, which confirms that nothing else follows the pixel
   * data.
   */
  private void finishReading()
    throws IOException
  {
    // read the header of the last block, then close the file

    readBlockHeader( LAST_BLOCK );
    
    input.close();
  }

}
