package com.quarebex.stacker.engine;

import com.quarebex.util.xml.ElementWriter;
import com.quarebex.util.xml.XmlChildReader;
import com.quarebex.util.xml.XmlReader;
import com.quarebex.util.xml.XmlWriter;

import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Translation, scaling and rotation parameters which describe how to align one image
 * with a reference image.
 * These parameters represent the values of a AffineTransform created by
 * the method <code>toAffineTransform()</code>.
 */
public class RegistrationParameters
	implements ElementWriter
{
	double xOffset;		// Offset, in units of width.
	double yOffset;		// Offset, in units of height.
	double scale;
	double rotate;		// Rotation angle, in radians

	// Bit flags for limitFlags.
	public static int LIMIT_FLAG_1 = 0x01;
	public static int LIMIT_FLAG_2 = 0x02;
	public static int LIMIT_FLAG_4 = 0x04;
	public static int LIMIT_FLAG_8 = 0x08;
	/**
	 * Holds a bitwise OR of LIMIT_FLAG_* values; 0 means no flag is set.
	 */
	int limitFlags;
	
	/**
	 * Creates a new RegistrationParameters object.
	 */
	public RegistrationParameters()
	{
		set( 0.0, 0.0, 1.0, 0.0 );	// Null transform
	}

	/**
	 * Creates a new RegistrationParameters object with the specified values.
	 * Translation values (Xoffset, Yoffset) are in units of image width and
	 * height.
	 */
	public RegistrationParameters( double Xoffset, double Yoffset,
	                              double scale, double rotate )
	{
		set( Xoffset, Yoffset, scale, rotate );
	}

	/**
	 * Creates a new RegistrationParameters object with the specified values.
	 * Translation values (Xoffset, Yoffset) are in units of image width and
	 * height.
	 * @param limitFlags bitwise OR of LIMIT_FLAG_* declarations.
	 */
	public RegistrationParameters( double Xoffset, double Yoffset,
	                              double scale, double rotate, int limitFlags )
	{
		setWithFlags( Xoffset, Yoffset, scale, rotate, limitFlags );
	}

	/**
	 * Returns a duplicate RegistrationParameters object, with the limit flags.
	 */
	public RegistrationParameters copy()
	{
		return new RegistrationParameters( xOffset, yOffset, scale, rotate, limitFlags );
	}

	/**
	 * Sets a new translation and scaling parameters.
	 * Translation values (Xoffset, Yoffset) are in units of image width and
	 * height.
	 */
	public void set( double Xoffset, double Yoffset,
	                 double scale, double rotate )
	{
		// Setting through this method always clears the limit flags to 0.
		setWithFlags( Xoffset, Yoffset, scale, rotate, 0 );
	}
	
	/**
	 * Sets a new translation and scaling parameters.
	 * Translation values (Xoffset, Yoffset) are in units of image width and
	 * height.
	 * @param limitFlags bitwise OR of LIMIT_FLAG_* declarations.
	 */
	public void setWithFlags( double Xoffset, double Yoffset,
	                          double scale, double rotate, int limitFlags )
	{
		this.xOffset = Xoffset;
		this.yOffset = Yoffset;
		this.scale = scale;
		this.rotate = rotate;
		this.limitFlags = limitFlags;
	}
	
	/** Get the limit flags. */
	public int getLimitFlags()
	{
		return limitFlags;
	}
	
	/**
	 * Returns the AffineTransform object which corresponds to the
	 * defined parameters.
	 * If the optional "transform" parameter is not null, it specifies
	 * the existing transform object into which the new parameters will be
	 * set.
	 */
	public AffineTransform toAffineTransform( int width, int height,
	                                         AffineTransform transform )
	{
		if ( transform == null )
		{
			transform = new AffineTransform();
		}
		else
		{
			// A transform passed in is reset first, so none of its earlier contents remain in the
			// result.
			transform.setToIdentity();
		}

		double centerX = width * 0.5;
		double centerY = height * 0.5;

		// Points go through these calls in reverse order: move the centre to the origin, scale,
		// rotate, move back, then apply the offset. Scaling and rotation therefore act about the
		// image centre. Example with width 1000, height 800, scale 2, xOffset 0.01: the corner
		// (0,0) goes to (-500,-400), then (-1000,-800), then (-500,-400), then (-490,-400).
		transform.translate( xOffset * width, yOffset * height );
		transform.translate( centerX, centerY );
		if ( rotate != 0.0 ) transform.rotate( rotate );
		transform.scale( scale, scale );
		transform.translate( -centerX, -centerY );

		return transform;
	}

	public double getXOffset() { return xOffset; }
	public double getYOffset() { return yOffset; }
	public double getScale() { return scale; }
	public double getRotate() { return rotate; }

	/** Compares this RegistrationParameters against another,
	    noting whether the transformation parameters are the same. */
	public boolean isSameAs( RegistrationParameters other )
	{
		boolean output = false;
		if ( other != null )
		{
			// Exact double comparison of the four transform values; limitFlags is not compared.
			if ( other.rotate == rotate && other.scale == scale
		   && other.xOffset == xOffset && other.yOffset == yOffset )
				output = true;
		}
		return output;
	}

	@Override
	public String toString()
	{
		return ( "RegistrationParameters: xoffset = " + xOffset
		 		+ ", yoffset = " + yOffset + ", scale = " + scale
		 		+ ", rotate = " + rotate 
		 		);
	}
	
	///////////////////// utilities for saving and loading from XML.

	static String xOffsetKey = "XOffset";
	static String yOffsetKey = "YOffset";
	static String scaleKey = "Scale";
	static String rotateKey = "Rotate";
	static String limitFlagsKey = "LimitFlags";

	/** Writes these parameters to the XML stream. */
	@Override
	public void write( XmlWriter stream )
	{
		// These keys must match the ones load reads, or saved values will not be read back.
		stream.writeDouble( xOffsetKey, xOffset );
		stream.writeDouble( yOffsetKey, yOffset );
		stream.writeDouble( scaleKey, scale );
		stream.writeDouble( rotateKey, rotate );
		stream.writeInt( limitFlagsKey, limitFlags );
	}
	
	/** Returns the shared RegistrationParameters object that previously
	    had been saved to a file. */
	public static RegistrationParameters load( XmlReader stream, String key )
	{
		RegistrationParameters sfd = null;
		try
		{
			XmlChildReader child = stream.readNestedObject( key );
			// A later reference to an object that has already been loaded returns that same
			// instance.
			if ( child.hasReference() )
				sfd = (RegistrationParameters) child.getReference();
			else
			{
				double xoffset = child.readDouble( xOffsetKey );
				double yoffset = child.readDouble( yOffsetKey );
				double scale = child.readDouble( scaleKey );
				double rotate = child.readDouble( rotateKey );
				// Stays 0 when the file has no LimitFlags entry.
				int flags = 0;
				try
				{
					flags = child.readInt( limitFlagsKey );
				}
				catch ( XmlReader.FormatException e )
				{
					; // Older files may lack the limit flags
				}
				sfd = new RegistrationParameters(
						xoffset, yoffset, scale, rotate, flags );
				// Recorded so that later references to this object resolve to this instance.
				child.setReference( sfd );
			}
		}
		catch ( Exception e )
		{
			// Any failure is printed and load returns null.
			e.printStackTrace();
		}
		return sfd;
	}
	
	/**
	 * Round-trip check: writes one object under two keys plus three null entries, prints the XML,
	 * then loads every key back.
	 */
	public static void main( String[] args )
	{
		// Create an instance
		RegistrationParameters tp = new RegistrationParameters( );

		// Save it a few different ways
		XmlWriter stream = new XmlWriter( "TestXML" );
		stream.writeSharedObject( "TestParameters", tp );
		stream.writeSharedObject( "TestParametersSecondRef", tp );
		stream.writeSharedObject( "NullTest", null );
		stream.writeSharedObject( "NullTest2", null );
		stream.writeObject( "NullTest3", (ElementWriter) null );

		// Dump the bytes from above.
		byte[] bytes = null;
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			stream.write( bos );
			System.out.print( bos.toString() );
			bytes = bos.toByteArray();
		}
		catch ( Exception e )
		{
			;
		}

		// Read the bytes back into new objects
		try
		{
			ByteArrayInputStream dataStream = new ByteArrayInputStream( bytes );
			XmlReader stream2 = new XmlReader( dataStream );
			RegistrationParameters tpNew = load( stream2, "TestParameters" );
			System.out.println( "tpNew = " + tpNew );
			RegistrationParameters tpNew2 = load( stream2, "TestParametersSecondRef" );
			System.out.println( "tpNew2 = " + tpNew2 );
			RegistrationParameters null1 = load( stream2, "NullTest" );
			System.out.println( "null1 = " + null1 );
			RegistrationParameters null2 = load( stream2, "NullTest2" );
			System.out.println( "null2 = " + null2 );
			RegistrationParameters null3 = load( stream2, "NullTest3" );
			System.out.println( "null3 = " + null3 );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

}
