/*
 * Saves and loads a YUV canvas with its color profile and source data type in a block format: a
 * 4-byte magic string, then named blocks for dimensions, data type, ICC profile and interleaved
 * pixel floats, closed by a final block. Writing and reading walk the blocks in the same fixed
 * order through ZsyDataWriter and ZsyDataReader, and both keep streamPosition as a running byte
 * count that the writer checks against the stream size after each block. On any failure the open
 * stream is closed and the exception rethrown.
 */
package com.quarebex.stacker.engine;

import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/** Reads and writes Y-U-V images with ICC profile data in the block-structured .zsy format */
public class ZsyFile {

    static String MAGIC = "ZSY1";

    static String ICC_PROFILE_BLOCK = "ICCProfile";
    static String PIXEL_DATA_BLOCK = "PixelData";
    static String IMAGE_DIMENSIONS_BLOCK = "ImageDimensions";
    static String SOURCE_DATA_TYPE_BLOCK = "SourceImageDataType";

    static String LAST_BLOCK = "LastBlock";

    static String BLOCK_START = "BlockStart";
    static String BLOCK_END = "BlockEnd";

    static byte[] MAGIC_BYTES = MAGIC.getBytes();
    static byte[] BLOCK_START_BYTES = BLOCK_START.getBytes();
    static int BLOCK_START_LENGTH = BLOCK_START_BYTES.length;
    static byte[] BLOCK_END_BYTES = BLOCK_END.getBytes();
    static int BLOCK_END_LENGTH = BLOCK_END_BYTES.length;

    ZsyDataWriter writer;
    ZsyDataReader reader;
    String path;

    /**
     * State of the current block; the header methods set it and the matching block-end method uses
     * it, so blocks cannot be nested.
     */
    long blockLength, payloadLength, streamPosition;
    String blockName;

    public ZsyFile(String path) {
        this.path = path;
    }

    public void writeYUVImage( Canvas canvas ) throws FileNotFoundException, IOException {
        System.out.println("ZSY_File:writeYUVImage = " + path);

        long t0 = System.currentTimeMillis();
        writer = null;
        try {
        openForWriting();

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // The payload is two 4-byte ints, width then height.
        writeBlockHeader( IMAGE_DIMENSIONS_BLOCK, 8 );
        writer.writeInt( width );
        writer.writeInt( height );
        writeBlockEnd();

        writeBlockHeader( SOURCE_DATA_TYPE_BLOCK, 4 );
        writer.writeInt( canvas.getDataType() );
        writeBlockEnd();

        // The canvas color space must be an ICC_ColorSpace, otherwise this cast throws.
        byte[] profileBytes = ((ICC_ColorSpace)canvas.getColorSpace()).getProfile().getData();
        int nProfileBytes = profileBytes.length;
        System.out.println("nProfileBytes = " + nProfileBytes);
        writeBlockHeader( ICC_PROFILE_BLOCK, 4+nProfileBytes );
        writer.writeInt( nProfileBytes );
        writer.write( profileBytes, 0, profileBytes.length);
        writeBlockEnd();

        float[] yValues = canvas.getY();
        float[] uValues = canvas.getU();
        float[] vValues = canvas.getV();
        int nPixels = width * height;

        // Pixels are stored interleaved as Y, U, V floats, 12 bytes each; the long casts keep the
        // length from overflowing int for very large images.
        writeBlockHeader( PIXEL_DATA_BLOCK, 4*3*(long)nPixels );  // 3 floats per pixel
        writer.startSequence( 3*(long)nPixels );
        for( int i = 0; i < nPixels; i++ ) {
            writer.writeFloatToSequence( yValues[i] );
            writer.writeFloatToSequence( uValues[i] );
            writer.writeFloatToSequence( vValues[i] );
        }
        // The sequence buffer must reach the stream before writeBlockEnd compares the running
        // count with writer.size().
        writer.flush();
        writeBlockEnd();

        writeEnd();
        } catch (Throwable e) {
            if (writer != null) {
                try { writer.close(); } catch (IOException e2) { e.addSuppressed(e2); }
            }
            throw e;
        }
        long t1 = System.currentTimeMillis();
        System.out.println("Time to write output YUV image = " + 0.001*(t1-t0));
    }

    private void openForWriting() throws IOException {
        writer = new ZsyDataWriter( new BufferedOutputStream( new FileOutputStream( path ) ) );
        writer.write( MAGIC_BYTES, 0, 4 );
        // Counts the magic bytes so streamPosition equals the file offset.
        streamPosition = 4;
    }

    private void writeEnd() throws IOException {
        writeBlockHeader( LAST_BLOCK, 8 );
        // streamPosition already includes this block's header here, so the stored value is the
        // file offset of this long itself.
        writer.writeLong( streamPosition );
        writeBlockEnd();  // updates streamPosition
        writer.close();
    }

    /** Writes the header of a block whose payload has the given length */
    private void writeBlockHeader( String blockName, long payloadLength ) throws IOException {
        byte[] blockNameBytes = blockName.getBytes();
        // The header is an 8-byte length, the start marker, a 4-byte name length and the name; the
        // trailer is the end marker and the length again. With one byte per character,
        // ImageDimensions gives 8+10+4+15+8+8+8 = 61 bytes.
        this.blockLength = 8 + BLOCK_START_LENGTH + 4 + blockNameBytes.length + payloadLength + BLOCK_END_LENGTH + 8;
        this.payloadLength = payloadLength;
        writer.writeLong( this.blockLength );
        writer.write( BLOCK_START_BYTES, 0, BLOCK_START_LENGTH);
        writer.writeInt( blockNameBytes.length );
        writer.write( blockNameBytes, 0, blockNameBytes.length );
        streamPosition += 8 + BLOCK_START_LENGTH + 4 + blockNameBytes.length;
    }

    private void writeBlockEnd() throws IOException {
        streamPosition += payloadLength;
        writer.write( BLOCK_END_BYTES, 0, BLOCK_END_LENGTH );
        writer.writeLong( blockLength );
        streamPosition += BLOCK_END_LENGTH + 8;
        // DataOutputStream.size() stops at Integer.MAX_VALUE, so the check is skipped once the
        // count could exceed an int.
        if (streamPosition < Integer.MAX_VALUE && streamPosition != writer.size())
            throw new RuntimeException("Apparent programming error: stream byte count "+ writer.size() + "!= nominal byte count " + streamPosition );
    }


    /** readYUVImage, creating a Canvas object if necessary */
    public Canvas readYUVImage() throws FileNotFoundException, IOException {
        return readYUVImageInto( null );
    }

    /** readYUVImage, using the provided Canvas if not null */
    public Canvas readYUVImageInto( Canvas reOrNull ) throws FileNotFoundException, IOException {
        System.out.println("ZSYFile.readYUVImage = " + path);
        long t0 = System.currentTimeMillis();
        reader = null;
        Canvas out;
        try {
        openForReading();

        readBlockHeader( IMAGE_DIMENSIONS_BLOCK );
        int width = reader.readInt();
        int height = reader.readInt();
        readBlockEnd();

        readBlockHeader( SOURCE_DATA_TYPE_BLOCK );
        int sourceDataType = reader.readInt();
        readBlockEnd();

        readBlockHeader( ICC_PROFILE_BLOCK );
        int nProfileBytes = reader.readInt();
        System.out.println("read nProfileBytes = " + nProfileBytes);
        byte[] profileBytes = new byte[nProfileBytes];
        reader.readFully( profileBytes, 0, nProfileBytes);
        readBlockEnd();

        ICC_ColorSpace colorSpace = new ICC_ColorSpace(ICC_Profile.getInstance( profileBytes ));

        int nPixels = width * height;
        readBlockHeader( PIXEL_DATA_BLOCK );
        // A supplied canvas is filled in place and must already have the file's dimensions; its
        // color space and data type are replaced.
        if (reOrNull == null) {
            out = new Canvas( width, height );
        }
        else {
            out = reOrNull;
            if ((width != out.getWidth()) || (height != out.getHeight())) {
                throw new RuntimeException("Inconsistent width & height for file "+path+". " + width + "<> " + out.getWidth() + " or " + height + " <> " + out.getHeight());
            }
        }
        out.setColorSpace( colorSpace );
        out.setDataType( sourceDataType );
        float[] yValues = out.getY();
        float[] uValues = out.getU();
        float[] vValues = out.getV();
        // Floats come back in the order they were written, Y, U, V per pixel, and endSequence then
        // confirms the last chunk was fully consumed.
        reader.startSequence(3*(long) nPixels );
        for( int i = 0; i < nPixels; i++ ) {
            yValues[i] = reader.readFloatFromSequence();
            uValues[i] = reader.readFloatFromSequence();
            vValues[i] = reader.readFloatFromSequence();
        }
        reader.endSequence();
        readBlockEnd();

        // Only the last block's header is checked; its payload is not read before the stream
        // closes.
        closeReader();
        } catch (Throwable e) {
            if (reader != null) {
                try { reader.close(); } catch (IOException e2) { e.addSuppressed(e2); }
            }
            throw e;
        }

        long t1 = System.currentTimeMillis();
        System.out.println("Time to read temporary YUV image = " + 0.001*(t1-t0));
        return out;
    }

    private void openForReading() throws IOException {
        try {
            reader = new ZsyDataReader( new BufferedInputStream( new FileInputStream( path ) ) );
        }
        catch( FileNotFoundException ex ) {
            // Prints the folder's file names and sizes before rethrowing; a path without a parent
            // or a folder that cannot be listed prints none.
            File file = new File( path );
            // start debug code:
            File folder = file.getParentFile();
            File[] files = folder == null ? null : folder.listFiles();
            System.out.println("  Failed to read .zsy file ["+path+"], files in folder are:");
            if (files != null) {
                for( File f : files ) {
                    System.out.println("    ["+f.getName()+"]  length "+f.length());
                }
            }
            System.out.println("-- end of list of files in folder --");
            // end debug code
            throw( ex );
        }
        byte[] bytes = new byte[4];
        reader.readFully( bytes );
        streamPosition = 4;
        // Decoded with the platform default charset, the same one getBytes used when writing.
        String magic = new String( bytes );
        if (!magic.equals( MAGIC ))
            throw new RuntimeException("Invalid .zsy file header: " + magic);
    }

    /** Reads and checks the header of a block with the expected name */
    private void readBlockHeader( String name ) throws IOException {
        this.blockName = name;
        // Kept so readBlockEnd can compare it with the copy in the trailer.
        this.blockLength = reader.readLong();
        byte[] bytes = new byte[ BLOCK_START_LENGTH ];
        reader.readFully( bytes );
        String blockStart = new String( bytes );
        if (!BLOCK_START.equals( blockStart ))
            throw new RuntimeException("Did not find expected block header for "+name + " near ZSYFile byte "+ streamPosition);
        int blockNameLength = reader.readInt();
        byte[] blockNameBytes = new byte[ blockNameLength ];
        reader.readFully( blockNameBytes );
        String actualName = new String( blockNameBytes );
        if (!actualName.equals( name ))
            throw new RuntimeException("Found unexpected block name "+actualName+", expected "+name+", near ZSYFile byte "+streamPosition);
        streamPosition += 8 + BLOCK_START_LENGTH + 4 + blockNameLength;
    }

    private void readBlockEnd() throws IOException {
        byte[] bytes = new byte[ BLOCK_END_LENGTH ];
        reader.readFully( bytes, 0, BLOCK_END_LENGTH );
        String blockEnd = new String( bytes );
        // Anything but the end marker here means the payload was not read to exactly its declared
        // length.
        if (!BLOCK_END.equals( blockEnd ))
            throw new RuntimeException("Data not fully read for block name "+blockName);
        long start = reader.readLong();
        if (start != this.blockLength)
            throw new RuntimeException("Mismatching block lengths, expected "+blockLength+", found "+start);
        // Adds the payload and trailer, worked out from the stored length rather than from the
        // bytes read.
        streamPosition += blockLength - (8 + BLOCK_START_LENGTH + 4 + blockName.getBytes().length);
    }

    private void closeReader() throws IOException {
        readBlockHeader( LAST_BLOCK );
        reader.close();
    }


}
