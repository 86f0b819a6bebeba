/*
 * Blends highlights by splitting an image into a copy with luminance clipped at 0.95 and a copy
 * holding only the part above 0.9. Both copies are then merged through a PMaxStacker pyramid, with
 * the coarsest level also chosen by contrast. The result is the collapsed full-size image.
 */
package com.quarebex.stacker.engine;

public class NearestKernel
{
  // brightness above which highlights are handled separately
  
  float lowThreshold = 0.9f;
  
  // brightness at which the low image is clipped
  
  float highThreshold = 0.95f;
  
  Canvas source;
  
  NearestKernel( Canvas source )
  { 
    
    this.source = source;
  }
  
  /**
   * Can be called only once, since it drops the reference to the source partway through. The
   * collapse at the end also clears the image pool.
   */
  Canvas blend()
  { 
    int imgw = source.getWidth();
    
    int imgh = source.getHeight();
    
    int pixels = imgw * imgh;
    
    // make a copy with luminance clipped at the high threshold
    
    Canvas lowImage = source.copy();
    
    float[] y = lowImage.getY();
    
    float[] u = lowImage.getU();
    
    float[] v = lowImage.getV();
      
    for ( int i=0; i<pixels; i ++ )
    { 
      float val = (float) y[i];
        
      if ( val > lowThreshold )
      { float fade = 1f - Math.min( 1.0f, ((val - lowThreshold) / (highThreshold - lowThreshold)) );
      
        float multiple = 1f;
      
        u[i] *= multiple;
              
        v[i] *= multiple;
        
        // Example: y=0.97 becomes 0.95 in the low image and 0.07 in the high image.
        if ( val > highThreshold )
        { y[i] = highThreshold;
        }
      }      
    }
    
    // make an image holding only the part above the low threshold
    
    Canvas highImage = source.copy();
    
    source = null;
    
    y = highImage.getY();
    
    u = highImage.getU();
    
    v = highImage.getV();
      
    for ( int i=0; i<pixels; i++ )
    { float val = (float) y[i];
        
      // Pixels below 0.9 are zeroed in all channels so they add no contrast to the high image.
      if ( val < lowThreshold )
      { // zero out all subthreshold entries
        
        y[i] = 0;
          
        u[i] = 0;
          
        v[i] = 0;
      }
      else
      { 
        // reduce values by lower threshold
          
        y[i] -= lowThreshold;
              
        Math.min( 1.0f, ((val - lowThreshold) / (highThreshold - lowThreshold)) );
          
        float multiple = 1f;
          
        u[i] *= multiple;
                
        v[i] *= multiple;
      }            
    }
    
    // blend the two images through a pyramid, keeping the top level of both
    
    PMaxStacker np = new PMaxStacker( lowImage, true ); 
    
    lowImage = null;
    
    // retainDC=true makes the coarsest level a contrast merge too instead of an average, so the
    // high image's overall brightness is not halved.
    np.addImage( highImage, true ); 
    
    highImage = null;
      
    return( np.toCanvas() );
  }
}
