/*
 * Holds a two-parameter tone curve, out = (p·scale)^gamma for p>0, and applies it to images
 * through a lookup table. It combines two curves into one, and stores and restores the parameters
 * through the XML metadata interfaces. load caches the object on the metadata entry, so repeated
 * loads of the same entry return one instance.
 */
package com.quarebex.stacker.engine;

import com.quarebex.debug.xml.MetadataEntry;
import com.quarebex.debug.xml.SourceItem;
import com.quarebex.debug.xml.XmlDocument;
import com.quarebex.debug.xml.XmlNode;

import java.util.concurrent.atomic.AtomicInteger;

/***
 *
 * Contains a tone adjustment of prescale and gamma.
 *
 */

public class ToneAdjustment implements SourceItem
{
  /**
   * Both parameters default to 1, which makes the curve the identity for positive input.
   */
  private double gamma;
  private double scale;
  
  public double getGamma()
  {
    return gamma;
  }

  public double getScale()
  {
    return scale;
  }

  public void setGamma( double gamma )
  {
    this.gamma = gamma;
  }

  public void setScale( double scale )
  {
    this.scale = scale;
  }
  
  public ToneAdjustment()
  { gamma = 1;
    scale = 1;
  }
  
  /*** 
   * 
   * Apply the brightness correction parameters to the specified input value.
   * 
   * @param p An input pixel value, prescaled before gamma correction.
   * @return Gamma applied to (scaled) pixel value, or 0 for non-positive input.
   */
  public double applyCurve( double p )
  { double pr = 0;
    // Zero and negative inputs give 0, which also keeps Math.pow away from negative bases.
    if ( p > 0 )
    { pr = Math.pow( p*scale, gamma );
    }
    return( pr );
  }
  
  /***
   * 
   * Combine two independent brightness control parameters a and b to get a single parameter that
   * gives equivalent control.
   * 
   * @param a Brightness control parameter a.
   * @param b Brightness control parameter b.
   * @return Parameter c such that bc(p) equals bb(ba(p)).
   */
  
  public static ToneAdjustment combine( ToneAdjustment a, ToneAdjustment b )
  { ToneAdjustment c = new ToneAdjustment();
    // Composing the curves gives b.scale^b.gamma·(a.scale·p)^(a.gamma·b.gamma), so c's scale is
    // a.scale·b.scale^(1/a.gamma). Example: a=(0.5, 2) and b=(4, 1) give c=(1, 2), and p=1 yields
    // 1 either way.
    c.setScale( a.getScale() * Math.pow( b.getScale(), 1./a.getGamma() ) );
    c.setGamma( a.getGamma()*b.getGamma() );
    return( c );
  }
  
  /**
   * Changes the image in place. Luminance goes through the curve, and chroma is scaled by the same
   * ratio.
   */
  public void applyToImage( FloatArrayYUVImage img )
  { if ( (scale != 1) || (gamma != 1) )
    { // nothing to do for the identity curve
      
      final int bucketCount = 10000;
      
      final float[] lut = new float[bucketCount];
      
      // Entry i holds the curve at p = 2i/9999, so the table spans 0 to 2 in steps of about
      // 0.0002.
      for ( int i=0; i<bucketCount; i++ )
      { float p = 2*(float) i / (bucketCount-1);
        float pc = (float) applyCurve( p );
        lut[i] = pc;
      }

      // set up parallel process
      
      final float[] yValues = img.getYChannel();
      
      final float[] uValues = img.getUChannel();
      
      final float[] vValues = img.getVChannel();
      
      final AtomicInteger counter = new AtomicInteger();
      
      // Work is split into runs of 10000 pixels, reusing the table size; each run is claimed once
      // through the atomic counter.
      final int chunk = bucketCount;
      
      Runnable r = new Runnable()
      { 
        @Override
        public void run()
        { 
          // use the lookup table for values up to 2, and the exact curve above that
          
          int start;
          
          while ( (start = counter.getAndAdd( chunk ) ) < yValues.length )
          { int end = Math.min( yValues.length, start + chunk );
                    
            for ( int i=start; i<end; i++ )
            { float v = yValues[i];
              
              float vm;
              
              // Values above the table range are computed exactly. Lookups truncate rather than
              // interpolate: v=1.0 gives index 4999, the entry for p≈0.9999.
              if ( v > 2 )
              { vm = (float) applyCurve( v );
              }
              else
              { int li = (int)( v / 2.0f * (bucketCount-1) );
                // Small negative values truncate to index 0, and larger negative ones map to 0
                // here. Either way, the v>0 test below leaves non-positive pixels unchanged.
                if ( li < 0 )
                { vm = 0;
                }
                else
                { vm = lut[li];
                }
              }
              
              // scale the chroma by the same factor as the luminance
              
              if ( v > 0 )
              { float mulBy = vm/v;
                // Scaling u and v by vm/v keeps the chroma-to-luminance ratio, so the hue and
                // saturation balance are kept.
                yValues[i] = vm;
                uValues[i] = mulBy * uValues[i];
                vValues[i] = mulBy * vValues[i];
              }
            }
          }
        }
      };
      
      CoreCounter.runParallel( r );
    }
  }
  
  static String GAMMA_KEY = "GammaAdjustment";
  static String SCALE_KEY = "Scale";
  
  public void save( XmlDocument xml )
  {
    xml.addDouble( GAMMA_KEY, gamma );
    xml.addDouble( SCALE_KEY,  scale );
  }
  
  /**
   * Returns the object already attached to the entry when there is one, or else builds it from the
   * two stored doubles and attaches it. Any failure is printed and gives null.
   */
  public static ToneAdjustment load( XmlNode xml, String nodeId )
  {
    ToneAdjustment bcp = null;
    try
    {
      MetadataEntry me = xml.getEntry( nodeId );
      if ( me.hasObject() )
      { bcp = (ToneAdjustment) me.getObject();        
      }
      else
      { bcp = new ToneAdjustment();
        bcp.gamma = me.getDouble( GAMMA_KEY );
        bcp.scale = me.getDouble( SCALE_KEY );
        me.setObject( bcp );
      }
    }
    catch ( Exception ex )
    { ex.printStackTrace();
    }
    return( bcp );
  }
  
  @Override
  public String toString()
  {
    return( "BrightnessCorrectionParameters(" + scale + "," + gamma + ")" );
  }
  
  /**
   * Prints b applied after a alongside the combined curve for p from 0.1 to 1.9, so the two
   * columns should match.
   */
  public static void runTest( String[] args )
  {
    ToneAdjustment bcp1 = new ToneAdjustment();
    bcp1.setScale( .69 );
    bcp1.setGamma( 1.23 );
    ToneAdjustment bcp2 = new ToneAdjustment();
    bcp2.setScale( .83 );
    bcp2.setGamma( .97 );
    ToneAdjustment bcpComp = combine( bcp1, bcp2 );
    
    for ( int i=1; i<20; i++ )
    { double p = i / 10.0;
      System.out.println( "p=" + p + ", bcp2(bcp1(p))=" +  bcp2.applyCurve( bcp1.applyCurve( p ) ) );
      System.out.println( "     bcpComp(p)=" +  bcpComp.applyCurve( p ) );
    }  
  }
}
