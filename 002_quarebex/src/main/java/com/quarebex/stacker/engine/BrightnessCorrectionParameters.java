/*
 * Holds a brightness curve (y * scale) ^ gamma and applies it to single values or to every pixel
 * of a YUV canvas, composes two curves into one, and saves or loads its two numbers through the
 * XML writer and reader. The canvas pass samples the curve into a lookup table and lets worker
 * threads claim blocks of pixels from a shared counter.
 */
package com.quarebex.stacker.engine;

import com.quarebex.util.xml.ElementWriter;
import com.quarebex.util.xml.XmlChildReader;
import com.quarebex.util.xml.XmlReader;
import com.quarebex.util.xml.XmlWriter;

import java.util.concurrent.atomic.AtomicInteger;

public class BrightnessCorrectionParameters 
implements ElementWriter {

  private double gamma = 1, scale = 1;  // (Y * scale) ^ gamma

  public double getGamma() { return gamma; }

  public double getScale() { return scale; }

  public void setGamma( double g ) { gamma = g; }

  public void setScale( double s ) { scale = s; }

  public double apply( double y ) {
    // Zero and negative inputs map to 0 instead of being raised to a possibly fractional power.
    return y > 0 ? Math.pow( y * scale, gamma ) : 0;
  }

  // The result applies command first, then base: base.apply( command.apply( v ) )
  public static
  BrightnessCorrectionParameters combine( BrightnessCorrectionParameters command, BrightnessCorrectionParameters base) {
    BrightnessCorrectionParameters out = new BrightnessCorrectionParameters();
    // From base((v*cs)^cg) = (v * cs * bs^(1/cg))^(cg*bg). Example: command scale 2, gamma 2 and
    // base scale 4, gamma 1 give scale 2*4^(1/2) = 4 and gamma 2; for v = 1 both paths give 16.
    out.setScale( command.getScale() * Math.pow( base.getScale(), 1/command.getGamma() ) );
    out.setGamma( command.getGamma() * base.getGamma() );
    return out;
  }

  public void apply( final Canvas canvasYUV ) {

    final int nLUT = 10000;
    if (scale != 1 || gamma != 1) {

      float maxYLUT = 2;
      final float[] lut = new float[nLUT];
      for (int i = 0; i < lut.length; i++) {
        // Entry i holds the curve at y = 2*i/9999, covering inputs 0 to 2 in 10000 evenly spaced
        // steps.
        final float y = maxYLUT * i / (nLUT-1);
        lut[i] = (float) apply( y );
      }

      final float[] yValues = canvasYUV.getY();
      final float[] uValues = canvasYUV.getU();
      final float[] vValues = canvasYUV.getV();

      final AtomicInteger ai = new AtomicInteger();
      ParallelRunner.runParallel( new Runnable() {
        @Override
        public void run() {
          int startIx;
          // Every thread runs this same loop; getAndAdd hands each the next block of nLUT indices,
          // so no pixel is processed twice, and a thread stops once its block starts past the end.
          while ((startIx = ai.getAndAdd( nLUT )) < yValues.length) {
            int endIx = Math.min( yValues.length, startIx+nLUT);
            for (int i = startIx; i < endIx; i++) {
              float y0 = yValues[i];
              float y = y0;
              if (y0 > 2) {
                y = (float) apply( y0 );
              }
              else {
                // Truncation maps y0 = 1 to index 4999, sampled at about 0.9999, and y0 = 2 to the
                // last index, 9999; inputs above 2 were computed exactly instead.
                int ix = (int) (y0 / 2 * (nLUT-1));
                if (ix < 0)
                  y = 0;
                else
                  y = lut[ix];
              }
              // scale U and V by the same factor as Y
              if (y0 > 0) {
                // Pixels with zero or negative luminance keep all three values, which also avoids
                // dividing by y0 = 0.
                final float yScale = y/y0;
                yValues[i] = y;
                uValues[i] *= yScale;
                vValues[i] *= yScale;
              }
            }
          }
        }
      });
    }

  }

  public BrightnessCorrectionParameters copy() {
    BrightnessCorrectionParameters copy = new BrightnessCorrectionParameters();
    copy.setGamma( getGamma() );
    copy.setScale( getScale() );
    return copy;
  }

  static String GAMMA_KEY = "GammaAdjustment";
  static String SCALE_KEY = "Scale";

  @Override
  public void write( XmlWriter writer ) {
    writer.writeDouble( GAMMA_KEY, gamma );
    writer.writeDouble( SCALE_KEY, scale );
  }

  public static
  BrightnessCorrectionParameters load( XmlReader reader, String type ) {
    BrightnessCorrectionParameters params = null;
    try {
      XmlChildReader child = reader.readNestedObject( type );
      if (child.hasReference()) {
        // An object already registered for this nested entry is reused, so all references share
        // one instance; otherwise a new one is read and registered.
        params = (BrightnessCorrectionParameters) child.getReference();
      } else {
        params = new BrightnessCorrectionParameters();
        params.gamma = child.readDouble( GAMMA_KEY );
        params.scale = child.readDouble( SCALE_KEY );
        child.setReference( params );
      }
    } catch (Exception ex ) {
      // Failures are only printed: the result is null if the nested object was not opened, or an
      // instance keeping the default 1 for any field not yet read.
      ex.printStackTrace();
    }
    return params;
  }

  @Override
  public String toString() {
    return "BrightnessCorrectionParameters(" + scale + "," + gamma +")";
  }

  public static void main( String[] argv ) {
    BrightnessCorrectionParameters param1 = new BrightnessCorrectionParameters();
    param1.setScale( 0.69 );
    param1.setGamma( 1.23 );

    BrightnessCorrectionParameters param2 = new BrightnessCorrectionParameters();
    param2.setScale( 0.83 );
    param2.setGamma( 0.97 );

    BrightnessCorrectionParameters paramComp = combine( param1, param2 );

    for (int i = 1; i < 20; i++) {
      double v0 = i/10.;
      System.out.println("p=" + v0 + ", bcp2(bcp1(p))=" + param2.apply(param1.apply(v0) ) );
      System.out.println("     bcpComp(p)=" + paramComp.apply( v0) );
    }
  }


}
