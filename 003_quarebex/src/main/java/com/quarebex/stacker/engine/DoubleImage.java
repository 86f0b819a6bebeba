/*
 * Holds a single-band image as a flat row-major double array with its width and height. The image
 * is built either from an array checked against the size or by widening a FloatImage.
 */
package com.quarebex.stacker.engine;

public class DoubleImage {

	int width;
	int height;
	double[] data;

	public DoubleImage(double[] data, int width, int height) 
        {
          // Both sizes must be at least 1 and the array must hold exactly width*height values; the
          // array is kept, not copied.
          if((width<1)||(height<1)) throw new IllegalArgumentException("width="+width+", height="+height);
          if(data.length!=(width*height)) throw new IllegalArgumentException(" data.length = "+data.length+" != width*height = "+width+"*"+height);
          
          this.width = width;
          this.height = height;
          this.data = data;
        }

	public DoubleImage(FloatImage fi) {
		this.width = fi.getWidth();
		this.height = fi.getHeight();
		this.data=new double[this.width*this.height];

		float[] fd = fi.getData();
		// Copies fd.length values into an array of width*height, with no check that the two
		// lengths match.
		for (int i=0; i<fd.length; i++) {
			data[i] = fd[i];
		}
	}

	public double[] getData() {
		return data;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
