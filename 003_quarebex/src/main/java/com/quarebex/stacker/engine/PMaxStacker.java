/*
 * Builds a multi-level image pyramid from a base image, merges further images into it level by
 * level, and collapses it back into a full-resolution image. The constructor pads the base to odd
 * dimensions and repeatedly derives a smaller level until a 1×1 image remains; the last level in
 * levels is that coarsest image. addImage decomposes each new image the same way and keeps, per
 * pixel, whichever level value has more energy, or averages the coarsest level. getRegion
 * then rebuilds only a requested rectangle from the top level down, and the merge steps split rows
 * across worker threads through a shared atomic row counter.
 */
package com.quarebex.stacker.engine;

import com.quarebex.debug.ArrayUtils;
import com.quarebex.stacker.engine.imageops.ImageOps;
import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.PreferenceDefaults;

import java.awt.Rectangle;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

public class PMaxStacker
{
  /**
   * Index 0 is the padded full-size level and the last index is the 1×1 level; every other method
   * relies on this ordering.
   */
  Vector<Canvas> levels; // images as primitive arrays of floats
  
  int baseWidth; // the width of the image as added to the collapser
  
  int baseHeight; // the height of the image as added to the collapser
  
  /**
   * Number of images merged so far; mergeAverage uses it as the weight of the existing running
   * average.
   */
  int blendCount; // each time a layer is blended in, increase the count
  
  int topWidth; // the width of the first level (padded to odd dimensions)
  
  int topHeight; // the height of the first level
  
  /**
   * Read from the GUI preferences at construction; when true, chroma energy is added to luminance
   * energy in the merge comparisons.
   */
  boolean useAllChannels; // if true, use Y (luminance) and UV in determining the maximum contrast
  
  /**
   * Releases every level image back to Canvas. The vector still holds them, so call
   * this only when the stacker is finished with.
   */
  public void resetLevels()
  { for ( Canvas fayi : levels )
    { Canvas.release( fayi );
    }
  }
  
  // do not publish this constructor
  
  private PMaxStacker()
  {}
  
  public int getWidth()
  {
    return( topWidth );
  }

  public int getHeight()
  {
    return( topHeight );
  }

  public Vector<Canvas> getCanvases()
  {
    return( levels );
  }
  
  public PMaxStacker( Canvas baseImage )
  { this( baseImage, false );
  }
  
  /**
   * With averageDCE passed on to padToOdd, the constructor builds the full pyramid at once, so its
   * memory cost is roughly that of the padded image plus all smaller levels.
   */
  public PMaxStacker( Canvas baseImage, boolean averageDCE )
  {
    // denoise and construct Laplacian pyramid for this image
    
    levels = new Vector<Canvas>();
    
    baseWidth = baseImage.getWidth();
    
    baseHeight = baseImage.getHeight();
    
    // make base image odd and pad as nec.
    
    Canvas img0 = baseImage.padToOdd( averageDCE );
    
    // padded base image is the first level
    
    topWidth = img0.getWidth();
    
    topHeight = img0.getHeight();
        
    // Each image is added before the next is derived from it, so levels ends up ordered from
    // finest to coarsest.
    levels.add( img0 );
    
    int level = 0;
    
    // keep going until we have reduced base image to single pixel
    
    while ( (img0.getWidth() > 1) || (img0.getHeight() > 1) )
    { 
      // The loop ends only when both dimensions reach 1, so it relies on denoise returning a
      // smaller image each time. getRegion assumes each level is about half the size of the
      // one below.
      Canvas img1 = img0.halfSize();
            
      // combine the denoised image with the original
      
      img1.blend( img0, 
                    img0.getWidth(), img0.getHeight(), 
                    new Rectangle( 0, 0, img0.getWidth(), img0.getHeight() ), 
                    false, 
                    ImageOps.MODE_SUBTRACT );
            
      // The combine call pairs each level with the next coarser one in subtract mode;
      // getRegion later reverses this with MODE_ADD from the top down.
      levels.add( img1 );
      
      // current image becomes base image for next iteration
      
      img0 = img1;
      
      level++;
    }
        
    // The base image counts as the first blended image, so the first mergeAverage weights the
    // existing and new values 1:1.
    blendCount = 1;
    
    useAllChannels = MainFrame.getInstance().getGUIProperties().getBoolean( PreferenceDefaults.pyramidUseAllChannelsKey );
  }
    
  /**
   * Rebuilds the whole original-size image, then clears the image pool, so this should be the last
   * use of pooled images in the run.
   */
  public Canvas toCanvas()
  { 
    // total collapse to get full image
    
    Canvas imgFull = getRegion( new Rectangle(0, 0, baseWidth, baseHeight) );
    
    // clear memory pool; stacking is done
    
    Canvas.clearPool();
    
    return( imgFull );
  }
  
  /**
   * Reconstructs only the rectangle given in base coordinates. For a single-level pyramid both
   * loops are skipped and the level image itself is returned, not a copy.
   */
  public Canvas getRegion( Rectangle whichRegion )
  {
    // collapse pyramid to get a region defined in base level coordinates
    // we do this by collapsing the pyramid in progressively increasing resolution to get only the desired rectangle
    
    Vector<Rectangle> rects = new Vector<Rectangle>(); // indexed arrays with the collapse rectangle defined for each level
    
    // construct collapse rectangles for each level we will save
    
    int nlevels = levels.size();
    
    // rects[i] is the area needed at level i; the top level gets no entry because it is always
    // used whole.
    rects.add( whichRegion ); // this is base level
    
    // move the starting rectangle through the levels; these rectangles define the areas that must be reconstructed to get the full-resolution patch

    for ( int i=1; i<= nlevels-2; i++ )
    { Rectangle lastLevel = rects.get(i-1);
      Canvas ffai = levels.get( i ); // level above base
      
      // Halving maps base coordinates to the next level, with a 2-pixel margin on each side.
      // Example: x=100, width 50 gives x0 = 50-2 = 48 and x1 = 75+2 = 77, so width 29.
      int nextX0 = (int) lastLevel.getX() / 2 - 2; // margin of 2 to ensure we blend
      
      if ( nextX0 < 0 )
        nextX0 = 0;
      
      // The far edge is clamped to the level size, just as the near edge is clamped to 0 above.
      int nextX1 = (int)( lastLevel.getX() + lastLevel.getWidth() ) / 2 + 2;
      
      if ( nextX1 > ffai.getWidth() )
        nextX1 = ffai.getWidth();
      
      int nextY0 = (int) lastLevel.getY() / 2 - 2;
      
      if ( nextY0 < 0 )
        nextY0 = 0;
      
      int nextY1 = (int)( lastLevel.getY() + lastLevel.getHeight() ) / 2 + 2;
      
      if ( nextY1 > ffai.getHeight() )
        nextY1 = ffai.getHeight();
      
      Rectangle r = new Rectangle( nextX0, nextY0, nextX1-nextX0, nextY1-nextY0 );
      
      rects.add( r );
    }

    // start collapse at top level
    
    Canvas imgLast = levels.elementAt( nlevels-1 );
    
    // reconstruct from top level down to base level
    
    for ( int i=nlevels-2; i>=0; i-- )
    { 
      // The collapsed result from the level above is kept so that it can be added into this level
      // and then released.
      Canvas imgLastSave = imgLast;
            
      Rectangle thisLevel = rects.get( i );
        
      Canvas imgThisLevel;
      
      if ( i > 0 )
      { // make a crop of the region of interest at this level for combining
        
        // Upper levels are cropped to just their rectangle, which keeps temporary images small.
        imgThisLevel = levels.elementAt( i ).crop( thisLevel ); 
      }
      else
      { // base frame is dimensioned same as base layer
               
        // At the base, the result is sized to the unpadded base dimensions, so padding added by
        // padToOdd does not appear in the output.
        imgThisLevel = levels.elementAt( i ).copyRegion( baseWidth, baseHeight, thisLevel ); 
      }
      
      // The current level's image becomes the running result; the combine below adds the coarser
      // result into it.
      imgLast = imgThisLevel;
      
      // combine the collapsed level above into this level
      
      imgLastSave.blend( imgThisLevel, 
                           imgThisLevel.getWidth(), 
                           imgThisLevel.getHeight(),
                           thisLevel, 
                           false,
                           ImageOps.MODE_ADD );
      
      if ( i != (nlevels-2) ) // the top level belongs to the pyramid; only temporary crops go back to the pool
        Canvas.recycle( imgLastSave );
    }
    
    // After the loop, the result holds the requested region at base resolution.
    return( imgLast );
  }
  
  /**
   * Deep-copies every level with copy(), so later merges into either stacker do not affect the
   * other.
   */
  public PMaxStacker copy()
  { 
    // return an entirely new object that is an exact copy of this one
    // the new object must have the exact same structure of nested arrays as this one
    
    PMaxStacker pLaplaceCopy = new PMaxStacker();

    pLaplaceCopy.topHeight = topHeight;    
    
    pLaplaceCopy.topWidth = topWidth;
    
    pLaplaceCopy.baseWidth = baseWidth;
    
    pLaplaceCopy.baseHeight = baseHeight;

    pLaplaceCopy.blendCount = blendCount;
    
    pLaplaceCopy.useAllChannels = useAllChannels;
    
    int nLevels = levels.size();
    
    pLaplaceCopy.levels = new Vector<Canvas>( nLevels );
    
    for ( int b=0; b<nLevels; b++ )
    { Canvas fa = levels.get( b );
      Canvas faCopy = fa.copy();
      pLaplaceCopy.levels.add( faCopy );
    }

    return( pLaplaceCopy );
  }
  
  /**
   * Copies pixel values from pMax into this object's existing arrays, level by level. The lengths
   * come from this object, so pMax's arrays must be at least as long.
   */
  public void copyFrom( PMaxStacker pMax )
  { // the target array must have exactly identical size arrays; possibility for bugs if this is not true
    
    int nLevels = levels.size();
    
    for ( int b=0; b<nLevels; b++ )
    { Canvas fa0 = levels.get( b );
      Canvas fa1 = pMax.levels.get( b );
      
      int len = fa0.yData.length;
      
      // copy to target all data from this one
      
      System.arraycopy( fa1.yData, 0, fa0.yData, 0, len );
      
      System.arraycopy( fa1.uData, 0, fa0.uData, 0, len );
      
      System.arraycopy( fa1.vData, 0, fa0.vData, 0, len );
    }
  }
  
  /**
   * The source must give a pyramid with the same level count and sizes as this one, which in
   * practice means the same base dimensions. The source pyramid is released once merging ends.
   */
  public void addImage( Canvas sourceImg, boolean retainDC )
  {
    // gets called next after all levels have already been initialized in the constructor
    
    int method = Project.getPreferences().getInt( PreferenceDefaults.gritSuppressionMethodKey );
    
    PMaxStacker pLaplaceSource = new PMaxStacker( sourceImg ); // source image is always decomposed
 
    int nLevels = levels.size();
    
    int nLast = nLevels-1; // index of the top level
    
    for ( int level=0; level<nLevels; level++ )
    { Canvas imgThis = levels.get( level );
      Canvas imgOther = pLaplaceSource.levels.get( level );
      
      // Detail levels always use a contrast merge. The coarsest level is averaged unless retainDC
      // is true, in which case it is merged by contrast too.
      if ( (level < nLast) || retainDC )
      { 
        // Unless the preference selects oneValue, every level uses the per-pixel merge; with
        // oneValue, only the finest level uses the 3×3 neighbourhood merge.
        if ( method != PreferenceDefaults.oneValue )
        { mergeMaxContrast( imgThis, imgOther );
        }
        else
        { if ( level == 0 )
          { mergeNeighborhood( imgThis, imgOther );
          }
          else
          { mergeMaxContrast( imgThis, imgOther );
          }
        }
      }
      else
      { mergeAverage( imgThis, imgOther );
      }
    }
    
    // The count is raised after every level is merged, so all levels of this image use the same
    // averaging weight.
    blendCount++;
              
    pLaplaceSource.resetLevels();
    
    sourceImg = null;
  }
  
  /**
   * Replaces each pixel of thisImg with the one from otherImg when its energy is strictly greater.
   * Energy is y², plus u²+v² when useAllChannels is set, and ties keep the existing value.
   */
  private void mergeMaxContrast( Canvas thisImg, final Canvas otherImg )
  { 
    final Canvas target = thisImg;
    
    final float[] yLevel = thisImg.getY();
    
    final float[] uLevel = thisImg.getU();
    
    final float[] vLevel = thisImg.getV();
    
    final float[] yOther = otherImg.getY();
    
    final float[] uOther = otherImg.getU();
    
    final float[] vOther = otherImg.getV();
        
    final AtomicInteger counter = new AtomicInteger();
    
    // The chunk is a number of rows. Example: h=10 and chunk=4 give the row ranges 0–3, 4–7 and
    // 8–9, each claimed by one thread through getAndAdd.
    final int chunk = ParallelRunner.defaultThreads;
    
    Runnable r1 = new Runnable()    
    { 
      @Override
      public void run()
      {
        // calculate maximum contrast pixels and store into base image position
        
        int h = target.getHeight();
        
        int w = target.getWidth();
        
        int yStart;
        
        // Each thread keeps claiming row ranges until the counter passes h. Ranges never overlap,
        // so no two threads write the same pixel.
        while ( (yStart = counter.getAndAdd( chunk ) ) < h )
        { int yEnd = Math.min( h, yStart+chunk );
          int limitIndex = yEnd* w;
        
          try
          { 
            for ( int i=yStart*w; i<limitIndex; i++ )
            { 
              float bMax = yLevel[i]*yLevel[i];
              
              float bImg = yOther[i]*yOther[i];
              
              float uMax;
              
              float vMax;
              
              float uImg;
              
              float vImg;
              
              if ( useAllChannels )
              { 
                uMax = uLevel[i] * uLevel[i];

                vMax = vLevel[i] * vLevel[i];
                
                uImg = uOther[i] * uOther[i];

                vImg = vOther[i] * vOther[i];
                
                bMax += uMax + vMax;
                
                bImg += uImg + vImg;
              }
              else
              { uMax = 0;
                
                vMax = 0;
                
                uImg = 0;
                
                vImg = 0;
              }

              if ( bImg > bMax )
              { yLevel[i] = yOther[i];
                uLevel[i] = uOther[i]; 
                vLevel[i] = vOther[i]; 
              }
            }
          }
          catch ( RuntimeException rte )
          { System.err.println( "limitRow = " + yEnd + ", limitIndex = " + limitIndex + ", array dimension = " + yOther.length + "," + yLevel.length );
            rte.printStackTrace();
            int inew = 0;
          }
        }
      }
    };
    
    ParallelRunner.runParallel( r1 );
  }

  /**
   * Like mergeMaxContrast, but each pixel's energy is summed over its 3×3 neighbourhood before the
   * comparison, and the winning pixel's own y,u,v are copied.
   */
  private void mergeNeighborhood( Canvas thisImg, final Canvas otherImg )
  { 
    // compare against copies of the original values, since the level arrays are overwritten as we go
    
    final Canvas target = thisImg;
    
    final float[] yLevel = thisImg.getY();
    
    // Neighbour sums are read from this saved data because the level arrays are overwritten during
    // the pass, possibly by other threads. otherImg is only read, so it needs no saved copy.
    final float[] yLevelOrig = ArrayUtils.resize( yLevel, yLevel.length );
    
    float[] uLevelOrig = null;
    float[] vLevelOrig = null;
    
    if ( useAllChannels )
    { uLevelOrig = ArrayUtils.resize( thisImg.getU(), yLevel.length );
      vLevelOrig = ArrayUtils.resize( thisImg.getV(), yLevel.length );
    }
    
    final float[] uOrig = uLevelOrig; // must be final for use in the inner class
    final float[] vOrig = vLevelOrig;
    
    final float[] uLevel = thisImg.getU();
    
    final float[] vLevel = thisImg.getV();
    
    final float[] yOther = otherImg.getY();
    
    final float[] uOther = otherImg.getU();
    
    final float[] vOther = otherImg.getV();
        
    final AtomicInteger counter = new AtomicInteger();
    
    final int chunk = ParallelRunner.defaultThreads;
    
    Runnable r1 = new Runnable()    
    { 
      @Override
      public void run()
      {
        // sum contrasts over the 3x3 neighborhood and keep the pixel with the larger sum

        int h = target.getHeight();
        
        int w = target.getWidth();
        
        int yStart;
        
        // Rows are claimed in chunks as in mergeMaxContrast. Writes touch only the centre pixel,
        // so the ranges never conflict.
        while ( (yStart = counter.getAndAdd( chunk ) ) < h )
        { int yEnd = Math.min( h, yStart+chunk );
          
          for ( int yc=yStart; yc<yEnd; yc++ )
          { for ( int xc=0; xc<w; xc++ )
            { // get the contrasts and accumulate, including at the margins
              
              float bMax = 0;
              
              float bImg = 0;
              
              for ( int yb=-1; yb<=1; yb++ )
              { for ( int xb=-1; xb<=1; xb++ )
                { // get addresses of neighbor pixels
                
                  int y = yc + yb;
                  
                  int x = xc + xb;
                  
                  // Out-of-range neighbours are skipped, so a corner pixel sums 4 pixels and an
                  // edge pixel sums 6, compared with 9 inside. Both images use the same window, so
                  // the comparison stays fair.
                  if ( (y >= 0) && (y < h) && (x >= 0) && (x < w) )
                  { int i = y*w + x;
                    
                    // accumulate Y values (grayscale)
                    
                    bMax += yLevelOrig[i]*yLevelOrig[i];
                      
                    bImg += yOther[i]*yOther[i];
                    
                    if ( useAllChannels )
                    {
                      bMax += uOrig[i]*uOrig[i] + vOrig[i]*vOrig[i];

                      bImg += uOther[i]*uOther[i] + vOther[i]*vOther[i];
                    }
                  }
                }
              }
                          
              int i = yc*w + xc;
              if ( bImg > bMax )
              { yLevel[i] = yOther[i];
                uLevel[i] = uOther[i]; 
                vLevel[i] = vOther[i]; 
              }
            }
          }
        }
      }
    };
    
    ParallelRunner.runParallel( r1 );
  }
  
  /**
   * Folds otherImg into thisImg as a running mean, weighting the existing value by the number of
   * images already merged.
   */
  private void mergeAverage( Canvas thisImg, final Canvas otherImg )
  { 
    final Canvas target = thisImg;
    
    final float[] yLevel = thisImg.getY();
    
    final float[] uLevel = thisImg.getU();
    
    final float[] vLevel = thisImg.getV();
        
    final float[] yOther = otherImg.getY();
    
    final float[] uOther = otherImg.getU();
    
    final float[] vOther = otherImg.getV();
        
    final AtomicInteger counter = new AtomicInteger();
    
    final int chunk = ParallelRunner.defaultThreads;
    
    Runnable r1 = new Runnable()    
    { 
      @Override
      public void run()
      { // calculate running average of the blended images and store into base image position

        int h = target.getHeight();
        
        int w = target.getWidth();
        
        int yStart;
        
        int yEnd;
                
        while ( (yStart = counter.getAndAdd( chunk ) ) < h )
        { yEnd = Math.min( h, yStart+chunk );
          
          // yEnd is reused as a pixel index limit here, so the loop runs over whole rows.
          yEnd = yEnd*w;
          
          for ( int i=yStart*w; i<yEnd; i++ )
          { yLevel[i] = (blendCount*yLevel[i] + 1*yOther[i]) / (blendCount+1);
            uLevel[i] = (blendCount*uLevel[i] + 1*uOther[i]) / (blendCount+1);
            vLevel[i] = (blendCount*vLevel[i] + 1*vOther[i]) / (blendCount+1);
          }
        }

      }
    };
    
    ParallelRunner.runParallel( r1 );
  }
}
