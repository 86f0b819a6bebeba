/*
 * Combines two of the project's output images into one side-by-side image and saves it under a
 * given index.
 */
package com.quarebex.stacker.engine;

public class ProgressTracker
{
    StackProject stacker;

    public ProgressTracker (StackProject stacker)
    {
        this.stacker = stacker;
    }

    /**
     * Produce a stereo output image by placing two output images next to each other.
     *
     * @param image1 Index of the first output image.
     * @param image2 Index of the second output image.
     * @param leftEyeFirst Whether the first image should be placed on the left.
     * @param outputIndex Index under which the combined image is saved.
     */
    void combineStereo (int image1, int image2, boolean leftEyeFirst, int outputIndex)
    {
        OutputImage out1 = (OutputImage) stacker.getOutputImages ().get (image1);
        OutputImage out2 = (OutputImage) stacker.getOutputImages ().get (image2);

        FloatArrayYUVImage in1 = out1.loadImage ();
        FloatArrayYUVImage in2 = out2.loadImage ();
        // The canvas width is the sum of both widths and its height the larger height. Both images
        // are placed at the top.
        FloatArrayYUVImage out = new FloatArrayYUVImage (in1.getWidth () + in2.getWidth (), Math.max (in1.getHeight (), in2.getHeight ()));
        // Data type and color space come from the first image only.
        out.setDataType (in1.getDataType2 ());
        out.setColorSpace (in1.getColorSpace2 ());
        int x1 = 0, x2 = in1.getWidth ();
        // With leftEyeFirst false the images swap sides. For example, with widths 100 and 120, in2
        // goes at x=0 and in1 at x=120.
        if (!leftEyeFirst) {
            x1 = in2.getWidth ();
            x2 = 0;
        }

        in1.copyInto (out, x1, 0);
        in2.copyInto (out, x2, 0);

        stacker.saveResultImage (out, "stereo", outputIndex);
    }

}
