/*
 * Compares two images of equal width and height. It subtracts each image's own mean from its
 * pixels, sums the squared differences, divides by the pixel count minus one and takes the root.
 * Because each image is centred on its own mean, a uniform brightness offset between the images
 * adds nothing.
 */
package com.quarebex.stacker.a.a;

import com.quarebex.stacker.a.aa;

/***************************************************************************
*
* Root mean squared difference of the images after both
* images are normalized to have mean zero.
*
****************************************************************************/

public class RmsDifference
	{
	public RmsDifference()
		{	
		}

	public double compare(aa image1, aa image2)
		{
		double result = 0.0;
		
		int width = image1.b();
		int height = image1.c();
		if (width != image2.b() || height != image2.c())
			{
			throw new IllegalArgumentException("Mismatching image sizes");
			}

		double mean1 = mean(image1);
		double mean2 = mean(image2);

		double[] values1 = image1.a();
		double[] values2 = image2.a();

		double sumSquares = 0.0;
		for (int i = 0; i < values1.length; i++)
			{	
			double diff1 = values1[i] - mean1;
			double diff2 = values2[i] - mean2;
			sumSquares += (diff1 - diff2) * (diff1 - diff2);
			}
		// Example: four pixels whose centred differences square to a total of 12 give sqrt(12 / 3)
		// = 2. A one-pixel image divides 0 by 0 and gives NaN.
		double rmsDiff = Math.sqrt(sumSquares / (double)(values1.length - 1));
		return rmsDiff;
		}

	private double mean(aa image)
		{
		double [] values = image.a();
		double sum = 0.0;
		for (int i = 0; i < values.length; i++)
			{
			sum += values[i];
			}
		return sum / (double) values.length;
		}
	}
