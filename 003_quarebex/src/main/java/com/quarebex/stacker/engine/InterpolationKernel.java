/*
 * Holds an alignment made of an offset, a uniform scale and a rotation. It turns them into an
 * AffineTransform for a given image size, and saves or restores them through the XML metadata
 * interfaces. Offsets are fractions of the image width and height, so one set of parameters
 * applies to any image size. load attaches the built object to its metadata entry, so several
 * references to one entry yield the same instance.
 */
package com.quarebex.stacker.engine;

import com.quarebex.debug.xml.SourceItem;
import com.quarebex.debug.xml.MetadataEntry;
import com.quarebex.debug.xml.XmlDocument;
import com.quarebex.debug.xml.XmlNode;

import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class InterpolationKernel implements SourceItem
{
  // offsets are stored as fractions of the image size and converted to pixels in toAffineTransform
  
  double xOffset;
  
  double yOffset;
  
  double scale;
  
  /**
   * The angle is passed straight to AffineTransform.rotate, so it is in radians.
   */
  double rotate;
  
  // limit flag bits
  
  public static int LIMIT_FLAG_1 = 0x00000001;

  public static int LIMIT_FLAG_2 = 0x00000002;

  public static int LIMIT_FLAG_4 = 0x00000004;

  public static int LIMIT_FLAG_8 = 0x00000008;
  
  /**
   * Bit set made from the LIMIT_FLAG constants; it defaults to 0 and is saved alongside the other
   * parameters.
   */
  int limitFlags;
  
  public InterpolationKernel()
  { 
    // Zero offset, scale 1 and no rotation make the identity transform.
    setParameters( 0, 0, 1, 0 );
  }

  public InterpolationKernel( double xOffset, double yOffset, double scale, double rotate )
  {
    setParameters( xOffset, yOffset, scale, rotate );
  }
  
  public InterpolationKernel( double xOffset, double yOffset, double scale, double rotate, int limitFlags )
  {
    setParameters( xOffset, yOffset, scale, rotate, limitFlags );
  }
  
  public InterpolationKernel copy()
  {
    return( new InterpolationKernel( xOffset, yOffset, scale, rotate, limitFlags ) );
  }
  
  public void setParameters( double xOffset, double yOffset, double scale, double rotate )
  { setParameters( xOffset, yOffset, scale, rotate, 0 );    
  }
  
  public void setParameters( double xOffset, double yOffset, double scale, double rotate, int limitFlags )
  {
    this.xOffset = xOffset;

    this.yOffset = yOffset;

    this.scale = scale;

    this.rotate = rotate;
    
    this.limitFlags = limitFlags;
  }

  public int getLimitFlags()
  {
    return( limitFlags );
  }
  
  /**
   * Passing an existing transform resets and reuses it, which avoids an allocation per call; the
   * returned object is that same instance.
   */
  public AffineTransform toAffineTransform( int w, int h, AffineTransform at )
  {
    // transform the parameters into an affine transform matrix given these dimensions
    // if a previous affine transform is specified, reuse that one and mutate it instead of creating a new object
    
    if ( at == null )
    { at = new AffineTransform();    
    }
    else
    { at.setToIdentity();
    }
    
    double cx = w * 0.5;
    
    double cy = h * 0.5;
    
    // Because the transforms are composed right to left, a point is first moved so the centre is
    // at the origin, then scaled, rotated and moved back, and finally offset. Example: w=200,
    // h=100 and xOffset=0.1 send the centre (100,50) to (120,50) for any scale or rotation.
    at.translate( xOffset*w, yOffset*h ); // apply the translation
    
    at.translate( cx, cy ); // rotate and scale about the image center
    
    if ( rotate != 0 )
    { at.rotate( rotate );
    }
    
    at.scale( scale, scale );
    
    at.translate( -cx, -cy );
        
    return( at );
  }
    
  public double getXOffset()
  {
    return( xOffset );
  }

  public double getYOffset()
  {
    return( yOffset );
  }

  public double getScale()
  {
    return( scale );
  }
  
  public double getRotate()
  {
    return( rotate );
  }
  
  @Override
  public String toString()
  {
    return( "RegistrationParameters: xoffset = " + xOffset + ", yoffset = " + yOffset + ", scale = " + scale + ", rotate = " + rotate );
  }

  static String X_OFFSET_KEY = "XOffset";
  
  static String Y_OFFSET_KEY = "YOffset";
  
  static String SCALE_KEY = "Scale";
  
  static String ROTATE_KEY = "Rotate";
  
  static String LIMIT_FLAGS_KEY = "LimitFlags";
  
  public void save( XmlDocument xml )
  {
    xml.addDouble( X_OFFSET_KEY, xOffset );
    xml.addDouble( Y_OFFSET_KEY, yOffset );
    xml.addDouble( SCALE_KEY, scale );
    xml.addDouble( ROTATE_KEY, rotate );
    xml.addInt( LIMIT_FLAGS_KEY, limitFlags );
  }

  /**
   * Limit flags are optional in the stored record, so data without them loads with 0. Any other
   * failure, including an entry that is missing, is printed and returns null.
   */
  public static InterpolationKernel load( XmlNode xml, String nodeId )
  {
    InterpolationKernel ip = null;
    try
    {
      MetadataEntry me = xml.getEntry( nodeId );
      if ( me.hasObject() )
      { ip = (InterpolationKernel) me.getObject();        
      }
      else
      { double xOffset = me.getDouble( X_OFFSET_KEY );
        double yOffset = me.getDouble( Y_OFFSET_KEY );
        double scale = me.getDouble( SCALE_KEY );
        double rotate = me.getDouble( ROTATE_KEY );
        int limitFlags = 0;
        try
        { 
          limitFlags = me.getInt( LIMIT_FLAGS_KEY );
        }
        catch ( XmlNode.XmlMissingValueException mve )
        { // limit flags are optional; keep the default
        }
        ip = new InterpolationKernel( xOffset, yOffset, scale, rotate, limitFlags ); 
        // Attaching the object means a second load of the same entry returns this instance instead
        // of building another.
        me.setObject( ip );
      }
    }
    catch ( Exception ex )
    { ex.printStackTrace();
    }
    return( ip );
  }
  
  /**
   * Stores one object under two names plus several null references, writes the document to bytes,
   * parses them back and prints what each load returns.
   */
  public static void runTest( String[] args )
  {
    InterpolationKernel tp = new InterpolationKernel();
    XmlDocument xml = new XmlDocument( "TestXML" );
    xml.addReference( "TestParameters", tp );
    xml.addReference( "TestParametersSecondRef", tp );
    
    xml.addReference( "NullTest", null );
    xml.addReference( "NullTest2", null );
    xml.addObject( "NullTest3", (SourceItem) null );
    
    byte[] payload = null;
    try
    { 
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      xml.write( baos );
      System.out.print( baos.toString() );
      payload = baos.toByteArray();
    }    
    catch ( Exception ex )
    {}
    
    try
    { 
      ByteArrayInputStream bais = new ByteArrayInputStream( payload );
      XmlNode record = new XmlNode( bais );
      InterpolationKernel tpNew = load( record, "TestParameters" );
      System.out.println( "tpNew = " + tpNew );
      InterpolationKernel tpNew2 = load( record, "TestParametersSecondRef" );
      System.out.println( "tpNew2 = " + tpNew2 );
      InterpolationKernel tpNull = load( record, "NullTest" );
      System.out.println( "null1 = " + tpNull );
      InterpolationKernel tpNull2 = load( record, "NullTest2" );
      System.out.println( "null2 = " + tpNull2 );
      InterpolationKernel tpNull3 = load( record, "NullTest3" );
      System.out.println( "null3 = " + tpNull3 );
    }    
    catch ( Exception ex )
    { ex.printStackTrace();
    }    
  }
  
}
