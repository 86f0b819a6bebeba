package com.quarebex.stacker.engine;

import com.quarebex.util.ArrayFactory;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

/****************************************************************************
 * Performs gamma adjustments on images through a lookup table.
 ****************************************************************************/
public class GammaLut
{
    // parameters for this instance
    static int lutSize = 100000;
    int maxValue;

    // The shared instance, created on first use.
    static GammaLut instance;

    // The currently selected gamma
    double gamma; 

    // If not enabled, always return null as the instance.
    // This defaults to disabled
    static boolean enabled = false;

    // keep a stack of enabled states
    static Vector<Boolean> enabledStack = new Vector<Boolean>();

    // the actual lookup table
    int[] lut;
    
    /** Creates the gamma adjustments */
    GammaLut( int maxValue )
    {
        this.maxValue = maxValue;
        lut = new int[lutSize+1]; // includes an entry for an input of 1.0
        // The sentinel differs from 1.0, so the setGamma call below does not return early and the
        // table is built.
        gamma = -999.9;
        setGamma( 1.0 ); // default of linear gamma
    } 

    /** Use instances only if this is true.  Default is false. */
    public static void setEnabled( boolean enabled )
    {
        GammaLut.enabled = enabled;
    }

    /** Push the enabled state. */
    public static void pushEnabled( boolean enabled )
    {
        // Saves the current state so popEnabled can restore it; every push must be matched by
        // exactly one pop.
        enabledStack.add( new Boolean( GammaLut.enabled ) );
        GammaLut.enabled = enabled;
    }

    /** Pop the enabled state. */
    public static void popEnabled()
    {
        // Restores the most recently pushed state; popping an empty stack throws.
        enabled = enabledStack.remove( enabledStack.size() - 1 ).booleanValue();
    }

    /** Sets the gamma and rebuilds the lookup table if it changed. */
    public void setGamma( double gamma )
    {
        // Exact double comparison; setting the same gamma again keeps the existing table.
        if ( gamma == this.gamma )
            return;

        this.gamma = gamma;

        // Build the lookup table
        long startTime = System.currentTimeMillis();
        for ( int i = 0; i <= lutSize; i++ )
        {
            // Entry i holds the output for input i/lutSize raised to 1/gamma. For example, with
            // gamma 2.0 and i = 25000: 0.25^0.5 = 0.5, and 0.5 * 255 + 0.5 = 128.0, so the entry
            // is 128.
            double value = Math.pow( (double) i / lutSize, 1.0 / this.gamma );
            lut[i] = (int) ( value * maxValue + 0.5 );
        }
        long stopTime = System.currentTimeMillis();
    }

    /** 
     * Retrieve the shared instance of this.
     * @return null if not enabled, otherwise an instance
     */
    public static synchronized GammaLut getInstance()
    {
        // Returns null while disabled, so every caller must check before use. Synchronized so the
        // shared instance is created at most once.
        GammaLut output = null;
        if ( enabled )
        {
            if ( instance == null )
                instance = new GammaLut( 255 );
            output = instance;
        }
        return output;
    }

    /**
     * Maps a single color value.
     * The out array is an RGB triplet, not an RGBA quartet.
     */
    void mapPixel( float redIn, float greenIn, float blueIn,
                   int[] out, int index )
    {
        // Inputs must lie in 0..1. The product is truncated, so 0.5 reads entry 50000 and 1.0
        // reads the last entry, lutSize.
        int inR = (int) ( redIn * lutSize );
        int inG = (int) ( greenIn * lutSize );
        int inB = (int) ( blueIn * lutSize );
        out[index] = lut[inR];
        out[index + 1] = lut[inG];
        out[index + 2] = lut[inB];
    }
    
    /**
     * Maps the entire image in place, so each pixel achieves the requested
     * gamma level.
     *
     * @param image   The image to be adjusted.
     */
    void applyToImage( BufferedImage image )
    {
    	final int width = image.getWidth();
    	final int height = image.getHeight();

    	final WritableRaster targetRaster = image.getRaster();
    	// Shared by all workers, so each row is claimed and mapped by exactly one of them.
    	final AtomicInteger nextRow = new AtomicInteger( 0 );
    	final Graphics2D graphics = image.createGraphics();
        {
        	class ImageMapper implements Runnable
        	{
        		@Override
        		public void run()
        		{
        			int chunkSize = 1;
        			int chunkStart;

        			// Holds chunkSize rows at three samples per pixel, matching the RGB triplet
        			// layout that mapPixel reads and writes.
        			int[] rawData = ArrayFactory.newIntArray( width * chunkSize * 3 );
        			int y = 0; // source pixel offset (in the source image)
        			int i = 0; // data index (in the array "rawData")

        			// getAndAdd hands out the next unclaimed rows; a worker stops once the counter
        			// reaches height.
        			while ( ( chunkStart = nextRow.getAndAdd( chunkSize ) ) < height )
        			{
        				int chunkEnd = Math.min( height, chunkStart + chunkSize );
        				try
						{
		        			targetRaster.getPixels( 0, chunkStart, width,
		        				chunkEnd - chunkStart, rawData );
						}
        				catch ( RuntimeException e )
						{
        					e.printStackTrace();
        					continue;
						}

        				// Iterate over our chunk of image pixels
    	        		y = 0;
    	        		i = 0;
    	        		int y1 = chunkStart;
    	        		int y2 = chunkEnd;
    	        		for ( int y1i = y1; y1i < y2; y1i++ )
    	        		{
    	        			y = y1i * width;
    	        			int x1 = 1;
    	        			for ( int x = 0; x < width; x++ )
    	        			{
    	        				// Dividing by 255 maps the top 8-bit value to 1.0. For
    	        				// example, 255/255 = 1.0 reads the last entry, 100000.
    	        				float redIn = ( rawData[i] / 255f );
    	        				float greenIn = ( rawData[i + 1] / 255f );
    	        				float blueIn = ( rawData[i + 2] / 255f );
    	        				// Writes the mapped triplet back over the same three samples in
    	        				// rawData.
    	        				mapPixel( redIn, greenIn, blueIn, rawData, i );
    	        				i += 3;
    	        				y += x1;
    	        			}
    	        		}

    	        		// Copy the data to the image, in a synchronized manner.
    	        		WritableRaster chunkRaster = targetRaster.createCompatibleWritableRaster( width,
    	                    chunkEnd - chunkStart );
    	        		// Wraps the mapped rows with the image's own colour model, so drawImage
    	        		// copies the samples without a conversion.
    	        		BufferedImage chunkImage = new BufferedImage( image.getColorModel(),
    	                    chunkRaster, false, new Hashtable<Object, Object>() );
    	        		chunkRaster.setPixels( 0, 0, width, chunkEnd - chunkStart, rawData );

    	        		// All workers share one Graphics2D, so their draws into the target image
    	        		// are serialized.
    	        		synchronized ( graphics )
    					{
    	        			{
		    	        		graphics.drawImage( chunkImage, 0, chunkStart,
		    	                	null, null );
    	        			}
					}
        			}
        		}
        	}
        	ParallelRunner.runParallel( new ImageMapper() );
        	graphics.dispose();
        }
    }

}
