/*
 * Builds Lanczos interpolation weights, sinc(x)·sinc(x/lobes), on a grid of 2·support taps around
 * a fractional sample position. The constructor tabulates the window once at 2048 points per unit.
 * lookup interpolates that table for the float 1D and 2D computeWeights, while the double 2D one
 * evaluates the formula directly. The separable flag decides which float path may be called:
 * the 1D computeWeights only when it is set, the float 2D one only when it is clear. setSupport can change the
 * tap count after construction, but the table only covers distances up to lobes.
 */
package com.quarebex.stacker.engine.imageops;

import com.quarebex.debug.MathUtil;

public class LanczosKernel extends InterpolationKernel
{
	int lobes;
	int support;
	boolean separable;
	/**
	 * This is the table spacing. With lobes 3 the table holds 3·2048+2 = 6146 entries, and the two
	 * extra entries let lookup read table[i+1] at the last node.
	 */
	float step = 1/2048f;
	float[] table;
	
	public LanczosKernel(int lobes)
	{
		this.lobes = lobes;
		support = this.lobes;
		
		// Tabulate the Lanczos window so that lookup() can interpolate it linearly.
		int count = (int)(support/step) + 2;
		table = new float[ count ];
		for (int i = 0; i < count; i++)
		{
			double x = i*step;
			table[i] = (float)(MathUtil.normalizedSinc( x )*MathUtil.normalizedSinc( x/this.lobes ));
		}
		
		// Non-separable is the default, so a new kernel serves the float 2D computeWeights until
		// setSeparable(true) is called.
		separable = false;
	}
	
	public void setSeparable(boolean separable)
	{
		this.separable = separable;
	}
	
	public void setSupport(int n)
	{
		support = n;
	}
	
	@Override
	public boolean isSeparable()
	{
		return separable;
	}

	@Override
	public boolean isNormalized()
	{
		return false;
	}

	//-------------------------------------
	// 1D sampling kernel.
	// Produced output is separable: only a horizontal (or only a vertical!) pass is required.

	@Override
	public float[] computeWeights(float x,float[] w)
	{
		if( !separable )
		{
			// Misuse is fatal: the stack trace is printed and the JVM exits with status 1 instead
			// of the exception being thrown.
			new RuntimeException( "Programming error: separable Lanczos" ).printStackTrace();
			System.exit( 1 );
		}
		if( w==null )
			w = new float[2*support];
		else if( w.length!=2*support )
			throw new RuntimeException( "Program error in Lanczos kernel allocation: "+w.length+" <> "+support );
		
		// Tap i sits at integer offset i-support+1 from the sample. With support 4 and x = 0.25
		// the distances run from -3.25 at i=0 to 3.75 at i=7. lookup takes the absolute value
		// because the window is symmetric.
		for( int i=0 ; i<2*support ; i++ )
			w[i] = lookup( -x+i-support+1 );

		return w;
	}

	//-------------------------------------
	// 2D sampling kernel.
	// If separable, the produced output IS NOT usable: feeding it as a 2D convolution will yield garbage!

	@Override
	public double[][] computeWeights(double cx,double cy,double[][] w)
	{
		if( w==null )
		{
			w = new double[2*support][];
			for( int i=0 ; i<2*support ; i++ )
				w[i] = new double[2*support];
		}
		else if( w.length!=2*support )
			throw new RuntimeException( "Program error in Lanczos kernel allocation: "+w.length+" <> "+support );

		for( int i=0 ; i<2*support ; i++ )
		{
			// This version uses exact normalizedSinc values rather than the table and does not
			// check separable. Each entry is the row weight yw times the column weight, so at cy =
			// 0 row support-1 gets yw = 1.
			double y = -cy+i-support+1;
			double yw = MathUtil.normalizedSinc( y )*MathUtil.normalizedSinc( y/lobes );
			double[] ww = w[i];
			for( int j=0 ; j<2*support ; j++ )
			{
				double x = -cx+j-support+1;
				ww[j] = MathUtil.normalizedSinc( x )*MathUtil.normalizedSinc( x/lobes )*yw;
			}
		}
		return w;
	}

	@Override
	public float[][] computeWeights(float cx,float cy,float[][] w)
	{
		if( separable )
		{
			new RuntimeException( "Programming error: separable Lanczos" ).printStackTrace();
			System.exit( 1 );
		}
		if( w==null )
		{
			w = new float[2*support][];
			for( int i=0 ; i<2*support ; i++ )
				w[i] = new float[2*support];
		}
		else if( w.length!=2*support )
			throw new RuntimeException( "Program error in Lanczos kernel allocation: "+w.length+" <> "+support );

		for( int i=0 ; i<2*support ; i++ )
		{
			// This is the same product as the double version, but both factors come from the
			// table, so results differ by the interpolation error that main measures.
			float yw = lookup( -cy+i-support+1 );
			float[] ww = w[i];
			for( int j=0 ; j<2*support ; j++ )
				ww[j] = lookup( -cx+j-support+1 )*yw;
		}
		return w;
	}

	/**
	 * |x| must stay below lobes, or i+1 runs past the table. For example, x = 0.0007 gives i = 1
	 * (0.0007·2048 ≈ 1.43), and the result lies 0.43 of the way from table[1] to table[2].
	 */
	float lookup(float x)
	{
		x = Math.abs( x );
		int i = (int)(x/step);
		x -= i*step;
		return table[i] + (x/step)*(table[i+1]-table[i]);
	}
	
	@Override
	public int size()
	{
		// This is the tap count per axis, which must match the array lengths that the kernel
		// methods accept.
		return 2*support;
	}
	
	public static void main(String[] args)
	{
		double[][] dkernel = null;
		float[][] fkernel = null;
		int lanczosLobes = 8;
		// The table is built for 8 lobes while only 4 taps per side are used, giving 8 taps per
		// axis.
		int lanczosSupport = 4;
		LanczosKernel interpolationKernel = new LanczosKernel( lanczosLobes );
		interpolationKernel.setSupport( lanczosSupport );
		
		// Check if step is accurate enough.
		float maxerr = 0f;
		// Samples midway between table nodes, where linear interpolation strays furthest from the
		// curve, and reports the largest relative error below x = 1.
		for( float x=interpolationKernel.step/2 ; x<1 ; x+=interpolationKernel.step )
		{
			float exact = (float) (MathUtil.normalizedSinc( x )*MathUtil.normalizedSinc( x/lanczosLobes ));
			float approx = interpolationKernel.lookup( x );
			float diff = (exact-approx)/exact;
			System.out.println( x+"\t"+exact+"\t"+Math.abs( diff ) );
			if( Math.abs( diff )>maxerr )
			{
				maxerr = Math.abs( diff );
			}
		}
		System.out.println( "max rel diff = "+maxerr );
		
		final int N = 100;
		for( int n=0 ; n<N ; n++ )
		{
			double dx = (double)n/N;
			dkernel = interpolationKernel.computeWeights( dx,0, dkernel );
			fkernel = interpolationKernel.computeWeights( (float)dx,0, fkernel );
			for( int i=0 ; i<2*lanczosSupport ; i++ )
			{
				// Because cy is 0, row support-1 holds the plain 1D profile in x, and the double
				// and float results must agree within 0.001 there.
				if( Math.abs( dkernel[lanczosSupport-1][i] - fkernel[lanczosSupport-1][i] )>0.001 )
					System.out.println( "*** Problem with approximation: " + dkernel[lanczosSupport-1][i] + " vs " + fkernel[lanczosSupport-1][i] );
			}
			for( int i=0 ; i<2*lanczosSupport ; i++ )
				System.out.println( (i-lanczosSupport+1-dx)+"\t"+dkernel[lanczosSupport-1][i] );
		}

		System.out.println( "-----------------------------------------------------------------------------------------------" );

		// Repeats the sweep with the shift in y, printing column support-1 to show the vertical
		// profile.
		for( int n=0 ; n<N ; n++ )
		{
			double dy = (double)n/N;
			dkernel = interpolationKernel.computeWeights( 0,dy, dkernel );
			for( int i=0 ; i<2*lanczosSupport ; i++ )
				System.out.println( (i-lanczosSupport+1-dy)+"\t"+dkernel[i][lanczosSupport-1] );
		}
	}
}
