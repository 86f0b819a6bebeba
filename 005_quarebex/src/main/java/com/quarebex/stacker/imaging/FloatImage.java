/*
 * Holds one band of floats with its dimensions; the constructor rejects a width or height below 1
 * and an array whose length is not width times height, and stores the given array itself, so
 * changes through getData are shared with the caller.
 */
package com.quarebex.stacker.imaging;

public class FloatImage {
    int width, height;
    float[] data;
    public FloatImage(float[] data, int width, int height) {
        if (width < 1 || height < 1)
            throw new IllegalArgumentException("width="+width+", height="+height);
        if (data.length != width*height)
            throw new IllegalArgumentException(" data.length = "+data.length+" != width*height = "+width+"*"+height);
        this.width = width;
        this.height = height;
        this.data = data;
    }
    public float[] getData() {
        return data;
    }
    public int getWidth() {
        return width;
    }
    public int getHeight() {
        return height;
    }
    @Override
    public String toString() {
        return "OneBandFloatImage(data="+data
        +",width="+width
        +",height="+height
        +",length="+data.length
        +")";
    }
}
