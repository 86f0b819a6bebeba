/*
 * Holds a message as a sequence of bytes, each kept in an int as 0..255, with a write end (size)
 * and a separate read cursor (readPos). The put methods append values low byte first, and the get
 * methods consume from readPos in the same order, so values must be read back in the order and
 * widths they were written. loadHex and loadArray replace the whole content and rewind the cursor,
 * and toHexString with loadHex gives a text round trip.
 */
package com.quarebex.stackshotcontroller;

public class MessageBuffer
	{
    /**
     * Not final. putByte compares against CAPACITY, but the array is sized when the constructor
     * runs, so the two agree only while this stays at 100.
     */
    static int CAPACITY = 100 ;
    int[] buffer ;
    /**
     * Count of bytes written and the next write index. A read never moves readPos past it.
     */
    int size ;
    int readPos ;
    
    public MessageBuffer ()
        {
        buffer = new int[ CAPACITY ];
        size = 0 ;
        readPos = 0 ;
        }
    public void putByte( int b )
        {
        if ( size < CAPACITY )
            {
            // The mask keeps the low 8 bits, so putByte(0x1ff) and putByte(-1) both store 0xff.
            buffer[ size++ ]  = ( b & 0xff );
            }
        else
            throw new RuntimeException( "buffer overflow!" );
        }
    /**
     * Low byte first: 459 (0x01CB) is stored as cb then 01.
     */
    public void putShort( int us )
        {
        putByte( us & 0xff );
        putByte( (us >> 8) & 0xff );
        }
    public void putFloat( float f )
        {
        // Takes the IEEE 754 bit pattern and stores it low byte first, like putShort.
        int n = Float.floatToIntBits( f );
        int n0 = ( n       ) & 0xff ;
        int n1 = ( n >>  8 ) & 0xff ;
        int n2 = ( n >> 16 ) & 0xff ;
        int n3 = ( n >> 24 ) & 0xff ;

        putByte( n0 );
        putByte( n1 );
        putByte( n2 );
        putByte( n3 );
        }
    public int getByte()
        {
        if ( readPos < size )
            return( buffer[ readPos++ ] );
        // Reading past the written bytes throws with the same message that a write to a full
        // buffer uses.
        throw new RuntimeException( "buffer overflow!" );
        }
    public int getShort()
        {
        int n0 = getByte();
        int n1 = getByte();
        // For bytes in 0..255 the result is 0..65535 with no sign extension, so ff ff returns
        // 65535.
        return( n0 | (n1<<8) );
        }
    public float getFloat()
        {
        int n0 = getByte();
        int n1 = getByte();
        int n2 = getByte();
        int n3 = getByte();
        int n = n0 | (n1<<8) | (n2<<16) | (n3<<24);
        return( Float.intBitsToFloat( n ) );
        }

    public int getInt()
        {
        int n0 = getByte();
        int n1 = getByte();
        int n2 = getByte();
        int n3 = getByte();
        // A top byte of 0x80 or more lands in the sign bit and gives a negative int.
        return( n0 | (n1<<8) | (n2<<16) | (n3<<24) );
        }

    public void reset()
        {
        // Only the counters are cleared. Old values stay in the array but the get methods cannot
        // reach them.
        size = 0 ;
        readPos = 0 ;
        }

    public boolean isExhausted()
        {
        return( readPos >= size );
        }
        
    public String toHexString()
        {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < size; i++)
            {
            if ( i > 0 )
                sb.append( " " );
            int n = buffer[ i ];
            // Pads values below 16 to two digits, so 15 prints as 0f.
            if ( n < 16 )
                sb.append( '0' );
            sb.append( Integer.toHexString( n ) );
            }
        return( sb.toString() );
        }
 
    public void loadHex( String sHex )
        {
        reset();
        // Splitting on single whitespace leaves empty tokens where separators repeat, and those
        // are skipped below. A token that isn't hex makes parseInt throw NumberFormatException.
        String[] sTokens = sHex.split( "\\s" );
        for (int i = 0; i < sTokens.length; i++)
            {
            if ( sTokens[ i ].length() > 0 )
                putByte( Integer.parseInt( sTokens[ i ], 16 ) );
            }
        }
    
    public void loadArray( int nArray[] , int nCount )
        {
        reset();
        for (int i = 0; i < nCount; i++)
            {
            // Values are copied as given, without the 0..255 mask. An nCount past the array length
            // throws ArrayIndexOutOfBoundsException before size is set.
            buffer[ i ] = nArray[ i ];
            }
        size = nCount ;
        }
    
    public int getLength()
        {
        return( size );
        }
    
    public static void main( String[] args )
        {
        MessageBuffer mb = new MessageBuffer();
        float f0 = 4.96f;
        int b0 = 15 ;
        int us0 = 459 ;
        
        // Writes 7 bytes (4 + 1 + 2), so the printed length is 7 and the hex line ends with 0f cb
        // 01.
        mb.putFloat( f0 );
        mb.putByte(  b0 );
        mb.putShort( us0 );
        
        System.out.println( "mb.length() = " +mb.getLength() );
        
        float f1 = mb.getFloat();
        int b1 = mb.getByte();
        int us1 = mb.getShort();
        System.out.println( "f = " +f1+ ", b = " +b1+ ", us = " +us1 );
        
        String s = mb.toHexString();
        System.out.println( "message buffer = [" +s+ "]" );
        
        MessageBuffer mb2 = new MessageBuffer();
        mb2.loadHex( s );
        float f2 = mb2.getFloat();
        int b2 = mb2.getByte();
        int us2 = mb2.getShort();
        System.out.println( "f = " +f2+ ", b = " +b2+ ", us = " +us2 );
        }
    }
