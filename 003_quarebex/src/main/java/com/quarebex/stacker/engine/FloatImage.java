/*
 * Holds a one-band float image as a row-major array of width*height values. The constructor
 * rejects sizes below 1 and any array whose length does not match, so a 3x2 image needs exactly 6
 * values.
 */
package com.quarebex.stacker.engine;

public class FloatImage
{
    int width;
    int height;
    float [] data;

    public FloatImage (float [] data, int width, int height)
    {
        if (width < 1 || height < 1)
            throw new IllegalArgumentException ("width=" + width + ", height=" + height);
        if (data.length != width*height)
            throw new IllegalArgumentException (" data.length = " + data.length + " != width*height = " + width + "*" + height);

        this.width = width;
        this.height = height;
        // The array is kept by reference, so writes through getData change this image.
        this.data = data;
    }

    public float [] getData ()
    {
        return data;
    }

    public int getWidth ()
    {
        return width;
    }

    public int getHeight ()
    {
        return height;
    }

    /**
     * Return the value of this object in string form.
     */
    public String toString ()
    {
        // data prints as an array reference, not its contents.
        return "OneBandFloatImage(data=" + data + ",width=" + width + ",height=" + height + ",length=" + data.length + ")";
    }
}
