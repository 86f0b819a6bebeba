/*
 * Builds a per-pixel depth map from a focus stack, then renders an image from it. First,
 * addFrameMaxContrast is called once per frame. It computes the same plane-fitted local variance
 * as ContrastWeightedStacker and, for each pixel, keeps the frame with the highest contrast,
 * recording its index and copying its YUV values. defaultSampleScale then clears low-contrast and
 * masked pixels and has DepthPyramid solve a fractional depth map. After reset, accumulateAtDepth
 * is called once per frame, in the same order. It blends each pixel from the frames nearest its
 * depth.
 */
package com.quarebex.stacker.engine;

import com.quarebex.util.ArrayFactory;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class DepthMapStacker extends FloatArrayYUVImage
{
    /**
     * maxContrast starts at -1, so any contrast of 0 or more wins on the first frame. bestFrame
     * uses -1 for pixels with no frame.
     */
    float [] maxContrast;
    short [] bestFrame;
    /**
     * Counts calls from -1, so the first frame of each phase gets index 0; reset restarts it for
     * the second phase.
     */
    short frameIndex;

    /**
     * Fractional frame index per pixel, set by defaultSampleScale and null until then.
     */
    float [] depthMap;

    float [] contrast; // used for evaluating contrast if looking for max contrast
    float threshold;   // threshold used to ignore low-contrast pixels

    /**
     * kernelSize is the contrast window's half-width and sets the grid step. kernelRadius is
     * passed only to solveDepth.
     */
    int kernelSize, kernelRadius, step;

    boolean hasFillValues;
    /**
     * A pixel of an accumulated frame is overwritten with these values when it gets less than
     * fillThreshold weight and filling is enabled.
     */
    float fillThreshold, fillValue1, fillValue2, fillValue3;

    public DepthMapStacker (FloatArrayYUVImage example)
    {
        super (example.getWidth (), example.getHeight ());
        setColorSpace (example.getColorSpace2 ());
        setDataType (example.getDataType2 ());
        kernelSize = 5;// default, can be changed
        kernelRadius = kernelSize/2;
        maxContrast = ArrayFactory.newFloatArray (getWidth ()*getHeight ());
        bestFrame = ArrayFactory.newShortArray (getWidth ()*getHeight ());
        contrast = ArrayFactory.newFloatArray (getWidth ()*getHeight ());
        Arrays.fill (maxContrast, -1.0f);
        Arrays.fill (bestFrame, (short) -1);
        frameIndex = -1;
        hasFillValues = false;
    }

    public void setFillOptions (boolean enabled, float threshold, float value1, float value2, float value3)
    {
        hasFillValues = enabled;
        fillThreshold = threshold;
        fillValue1 = value1;  fillValue2 = value2;  fillValue3 = value3;
    }

    /**
     * Sets the window half-width and grid step used by later frames, with a floor of 1.
     */
    public void sampleScale (int scale)
    {
        kernelSize = Math.max (1, scale);
    }

    public void setKernelRadius (int radius)
    {
        kernelRadius = Math.max (1, radius);
    }

    public void addFrameMaxContrast (final FloatArrayYUVImage frame)
    {
        frameIndex++;
        // kernelSize 5 gives an 11x11 window, clipped at the edges, with contrast computed every 3
        // pixels.
        final int radius = kernelSize;
        step = kernelSize/2 + 1;

        final AtomicInteger counter = new AtomicInteger ();
        final int chunk = CoreCounter.workerCount;
        // Rows are shared out in blocks of chunk through the atomic counter.
        CoreCounter.runParallel (new Runnable ()
        {
            @Override
            public void run ()
            {
                int base;
                while ((base = counter.getAndAdd (chunk)) < height) {
                    int iMax = Math.min (height, base + chunk);
                    for (int y = base;  y < iMax;  y++) {
                        if (y % step != 0)
                            continue;

                        for (int x = 0;  x < width;  x++) {
                            if (x % step != 0)
                                continue;

                            // compute gradient
                            int sum = 0;
                            int count = 0;
                            for (int gridY = -radius;  gridY <= radius;  gridY++) {
                                int sampleY = y+gridY;
                                if (0 <= sampleY && sampleY < height) {
                                    sum += gridY;
                                    count++;
                                }
                            }
                            // Mean offset of the clipped window, so it is 0 in the interior. At
                            // y=0 with radius 5 the offsets are 0..5, and 15/6 gives 2.5.
                            float expectValueY = (float) sum / count;

                            sum = 0;
                            count = 0;
                            for (int gridX = -radius;  gridX <= radius;  gridX++) {
                                int sampleX = x+gridX;
                                if (0 <= sampleX && sampleX < width) {
                                    sum += gridX;
                                    count++;
                                }
                            }
                            float expectValueX = (float) sum / count;

                            float covarianceY = 0;
                            float covarianceX = 0;
                            float sumR = 0;
                            count = 0;
                            for (int gridY = -radius;  gridY <= radius;  gridY++) {
                                int sampleY = y+gridY;
                                if (0 <= sampleY && sampleY < height) {
                                    for (int gridX = -radius;  gridX <= radius;  gridX++) {
                                        int sampleX = x+gridX;
                                        if (0 <= sampleX && sampleX < width) {
                                            covarianceY += (gridY - expectValueY) * (gridY - expectValueY);
                                            covarianceX += (gridX - expectValueX) * (gridX - expectValueX);
                                            sumR += frame.yChannel[sampleY*width + sampleX];

                                            count++;
                                        }
                                    }
                                }
                            }
                            float expectValueR = sumR / count;

                            float sumXZ = 0;
                            float sumYZ = 0;
                            for (int gridY = -radius;  gridY <= radius;  gridY++) {
                                int sampleY = y+gridY;
                                if (0 <= sampleY && sampleY < height) {
                                    for (int gridX = -radius;  gridX <= radius;  gridX++) {
                                        int sampleX = x+gridX;
                                        if (0 <= sampleX && sampleX < width) {
                                            float zc = frame.yChannel[sampleY*width + sampleX] - expectValueR;  // centered value
                                            sumXZ += (gridY - expectValueY) * zc;
                                            sumYZ += (gridX - expectValueX) * zc;
                                        }
                                    }
                                }
                            }

                            // Turns the covariance sums into least-squares slopes; sumXZ is the
                            // slope along y and sumYZ the slope along x.
                            sumXZ /= covarianceY;
                            sumYZ /= covarianceX;

                            float sum2 = 0;
                            float sumD2 = 0;
                            for (int gridY = -radius;  gridY <= radius;  gridY++) {
                                int sampleY = y+gridY;
                                if (0 <= sampleY && sampleY < height) {
                                    for (int gridX = -radius;  gridX <= radius;  gridX++) {
                                        int sampleX = x+gridX;
                                        if (0 <= sampleX && sampleX < width) {
                                            float z = frame.yChannel[sampleY*width + sampleX] - sumXZ*(gridY-expectValueY) - sumYZ*(gridX-expectValueX);
                                            sum2 += z;
                                            sumD2 += z*z;
                                        }
                                    }
                                }
                            }

                            // Variance of the Y values after the fitted slopes are removed; higher
                            // means more local detail.
                            float variance = (sumD2 - sum2*sum2/count) / (count-1);

                            contrast[y*width + x] = variance;
                        }
                    }
                }
            }
        });

        // The counter is reset so the interpolation pass covers every row again.
        counter.set (0);
        CoreCounter.runParallel (new Runnable ()
        {
            @Override
            public void run ()
            {
                int base;
                while ((base = counter.getAndAdd (chunk)) < height) {
                    int iMax = Math.min (height, base + chunk);
                    for (int y = base;  y < iMax;  y++) {
                        int y0 = y/step*step;
                        for (int x = 0;  x < width;  x++) {
                            // This pass writes only non-grid pixels and reads only grid values, so
                            // the threads do not interfere.
                            if (y % step == 0 && x % step == 0)
                                continue;

                            int x0 = x/step*step;
                            float v00 = contrast[y0*width + x0];
                            float v01 = v00, v10 = v00, v11 = v00;
                            // Past the last grid row or column, the missing corners reuse the
                            // nearest existing ones.
                            if (y0+step < height) {
                                v01 = contrast[(y0+step)*width + x0];
                                v11 = v01;
                                if (x0+step < width) {
                                    v10 = contrast[y0*width + x0+step];
                                    v11 = contrast[(y0+step)*width + x0+step];
                                }
                            } else
                                if (x0+step < width)
                                    v10 = v11 = contrast[y0*width + x0+step];

                            float fy = (y-y0) / (float) step;
                            float fx = (x-x0) / (float) step;
                            contrast[y*width + x] = fy * (fx*v11 + (1-fx)*v01) + (1-fy) * (fx*v10 + (1-fx)*v00);
                        }
                    }
                }
            }
        });

        int count = 0;
        for (int i = 0;  i < contrast.length;  i++) {
            float value = contrast[i];
            // Because > is strict, a tie keeps the earlier frame.
            if (value > maxContrast[i]) {
                maxContrast[i] = value;
                bestFrame[i] = frameIndex;
                yChannel[i] = frame.yChannel[i];
                uChannel[i] = frame.uChannel[i];
                vChannel[i] = frame.vChannel[i];
                count++;
            }
        }
    }

    /**
     * Actually allocate the data arrays that are normally allocated on demand.
     * In this case the array has already been allocated by the constructor, so we just return the object.
     */
    public FloatArrayYUVImage recordAllocation ()
    {
        return this;
    }

    public float [] releaseArrays ()
    {
        // Returns the maxContrast array, which is null once defaultSampleScale has run.
        return maxContrast;
    }

    public void setThreshold (float value)
    {
        threshold = value;
    }

    public float [] deepCopy ()
    {
        // Returns the depthMap field itself, so changes to it affect later accumulateAtDepth
        // calls.
        return depthMap;
    }

    /**
     * Must run after the last addFrameMaxContrast and before accumulateAtDepth. Pixels whose best
     * contrast is below threshold become -1, meaning no frame.
     */
    public void defaultSampleScale ()
    {
        for (int i = 0;  i < bestFrame.length;  i++)
            if (maxContrast[i] < threshold)
                bestFrame[i] = -1;
        // maxContrast is released here, so addFrameMaxContrast cannot run again after this.
        maxContrast = null;

        FloatImage maskImageYUV = MaskImageCache.getMaskImage ();
        if (maskImageYUV != null) {
            System.out.println ("Got maskImageYUV");
            if (maskImageYUV.getWidth () == getWidth () && maskImageYUV.getHeight () == getHeight ()) {
                float [] mask = maskImageYUV.getData ();
                int count = 0;
                for (int i = 0;  i < bestFrame.length;  i++)
                    if (mask [i] < 0.5f) {
                        bestFrame[i] = -1;
                        count++;
                    }
                System.out.println ("Mask image has a total of " + count + " cleared pixels");
            } else
                System.err.println ("Mask dimensions do not match image dimensions, "
                        + maskImageYUV.getWidth () + " <> " + getWidth () + " or "
                        + maskImageYUV.getHeight () + " <> " + getHeight ());
            // The cached mask is cleared even when its size did not match, so each mask is
            // consulted at most once.
            MaskImageCache.clearMaskImage ();
        }

        DepthPyramid pyr = new DepthPyramid (bestFrame, width, height);
        pyr.relaxAll ();
        // kernelRadius, not kernelSize, is what reaches the depth solver.
        depthMap = pyr.solveDepth (kernelRadius);
    }

    private void medianFilter (int radius)
    {
        // Replaces each bestFrame entry with the median of its window, clipped at the edges;
        // radius 0 changes nothing.
        if (radius == 0)
            return;

        // Results go into a new array, so every median is taken from the original values.
        short [] newBestFrame = new short [bestFrame.length];
        short [] values = new short [(2*radius+1) * (2*radius+1)];
        for (int y = 0;  y < height;  y++) {
            for (int x = 0;  x < width;  x++) {
                int index = 0;
                for (int yy = y-radius;  yy <= y+radius;  yy++) {
                    for (int xx = x-radius;  xx <= x+radius;  xx++) {
                        if (0 <= yy && yy < height && 0 <= xx && xx < width) {
                            values [index] = bestFrame[yy*width + xx];
                            index++;
                        }
                    }
                }
                Arrays.sort (values, 0, index);
                // (index-1)/2 picks the lower middle when the count is even. For example, a corner
                // with radius 1 has 4 values and takes the second smallest.
                newBestFrame [y*width + x] = values [(index-1)/2];
            }
        }
        for (int i = 0;  i < newBestFrame.length;  i++)
            bestFrame [i] = newBestFrame [i];
    }

    public void reset ()
    {
        // Restarts frame numbering and clears the output so the second phase starts from zero;
        // depthMap is kept.
        frameIndex = -1;
        Arrays.fill (yChannel, 0.0f);
        Arrays.fill (uChannel, 0.0f);
        Arrays.fill (vChannel, 0.0f);
    }

    public void accumulateAtDepth (FloatArrayYUVImage frame)
    {
        frameIndex++;
        int count = 0;
        for (int index = 0;  index < width*height;  index++) {
            float depth = depthMap [index];
            boolean fillThisPixel = false;
            // Only the two frames within 1 of the depth contribute, with weight
            // 1-|depth-frameIndex|. For depth 2.3, frame 2 adds 0.7 and frame 3 adds 0.3, which
            // sum to 1. An integer depth 2.0 takes frame 2 alone, because the bounds are strict.
            if (frameIndex > depth - 1 && frameIndex < depth + 1) {
                float weight;
                if (frameIndex <= depth)
                    weight = 1.0f - (depth-frameIndex);
                else
                    weight = 1.0f - (frameIndex-depth);

                yChannel[index] += weight * frame.yChannel[index];
                uChannel[index] += weight * frame.uChannel[index];
                vChannel[index] += weight * frame.vChannel[index];
                count++;

                if (weight >= fillThreshold)
                    fillThisPixel = true;
            }
            // This writes into the caller's frame, not this image: any pixel that got less than
            // fillThreshold weight, or none, is replaced by the fill values.
            if (hasFillValues && !fillThisPixel) {
                frame.yChannel[index] = fillValue1;
                frame.uChannel[index] = fillValue2;
                frame.vChannel[index] = fillValue3;
            }
        }
    }
}
