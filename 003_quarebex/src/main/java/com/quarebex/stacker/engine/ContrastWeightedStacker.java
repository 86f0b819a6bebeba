/*
 * Blends a series of same-size YUV frames into this image pixel by pixel, weighting each frame by
 * its local contrast. For each added frame, a first parallel pass computes contrast only at grid
 * points step pixels apart. It fits a plane by least squares to the Y values in a square window
 * around each point and takes the variance of what remains. A second parallel pass fills the other
 * pixels by bilinear interpolation between the four grid points around them. Finally, each pixel's
 * squared contrast feeds a running weighted mean across frames.
 */
package com.quarebex.stacker.engine;

import com.quarebex.util.ArrayFactory;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class ContrastWeightedStacker extends FloatArrayYUVImage
{
    /**
     * weightSum accumulates each pixel's squared contrast over all frames added so far;
     * localVariance is scratch space rewritten on every add.
     */
    float [] weightSum, localVariance;

    /**
     * Starts at -1, so the first add makes it 0, and the fallback weight 1/(frameCount+1) is then
     * 1.
     */
    short frameCount;

    /**
     * step is recomputed from kernelSize on every add; kernelSize 5 gives step 3. The contrast
     * window's half-width is kernelSize, not kernelRadius.
     */
    int kernelSize, kernelRadius, step;

    /**
     * Takes only the size, color space and data type from example, not its pixels. The first
     * frame's weight always works out to 1, so whatever this image holds at first is replaced.
     */
    public ContrastWeightedStacker (FloatArrayYUVImage example)
    {
        super (example.getWidth (), example.getHeight ());
        setColorSpace (example.getColorSpace2 ());
        setDataType (example.getDataType2 ());
        kernelSize = 5;// default, can be changed
        kernelRadius = kernelSize/2;
        weightSum = ArrayFactory.newFloatArray (getWidth ()*getHeight ());
        localVariance = ArrayFactory.newFloatArray (getWidth ()*getHeight ());
        Arrays.fill (weightSum, 0.0f);
        frameCount = -1;
    }

    /**
     * Sets the window half-width and grid spacing used by later adds, with a floor of 1.
     */
    public void sampleScale (int scale)
    {
        kernelSize = Math.max (1, scale);
    }

    public void setKernelRadius (int radius)
    {
        kernelRadius = Math.max (1, radius);
    }

    public void addFrameWeighted (final FloatArrayYUVImage frame)
    {
        frameCount++;
        final int radius = kernelSize;
        step = kernelSize/2 + 1;

        // Workers share one counter and each claims blocks of chunk rows through getAndAdd until
        // the rows run out. chunk equals CoreCounter.workerCount.
        final AtomicInteger counter = new AtomicInteger ();
        final int chunk = CoreCounter.workerCount;
        CoreCounter.runParallel (new Runnable ()
        {
            @Override
            public void run ()
            {
                int base;
                while ((base = counter.getAndAdd (chunk)) < height) {
                    int iMax = Math.min (height, base + chunk);
                    for (int y = base;  y < iMax;  y++) {
                        // Only pixels on the step grid get a direct contrast value here; the
                        // second pass fills in the rest.
                        if (y % step != 0)
                            continue;

                        for (int x = 0;  x < width;  x++) {
                            if (x % step != 0)
                                continue;

                            // compute gradient
                            int sum = 0;
                            // This sum and the next are the mean window offset after clipping to
                            // the image. It is 0 in the interior but shifts near edges. The
                            // division is done in float, so y=0 with radius 5 covers offsets 0..5,
                            // and 15/6 gives 2.5.
                            int count = 0;
                            for (int gridY = -radius;  gridY <= radius;  gridY++) {
                                int sampleY = y+gridY;
                                if (0 <= sampleY && sampleY < height) {
                                    sum += gridY;
                                    count++;
                                }
                            }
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

                            // Over the clipped window, this collects the sums of squared offset
                            // deviations (the fit denominators) and the Y sum used for its mean.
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

                            // Sums each offset deviation times the centered Y value. sumXZ pairs
                            // with the y offsets and sumYZ with the x offsets.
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

                            // Dividing by the squared-deviation sums turns the two sums into
                            // least-squares slopes along y and x.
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
                                            // z is the sample minus the fitted slope terms; the
                                            // constant term drops out of the variance below.
                                            float z = frame.yChannel[sampleY*width + sampleX] - sumXZ*(gridY-expectValueY) - sumYZ*(gridX-expectValueX);
                                            sum2 += z;
                                            sumD2 += z*z;
                                        }
                                    }
                                }
                            }

                            // Unbiased variance of the residuals, with count-1 in the denominator.
                            // The result is the contrast measure for this grid point.
                            float variance = (sumD2 - sum2*sum2/count) / (count-1);

                            localVariance[y*width + x] = variance;
                        }
                    }
                }
            }
        });

        // The shared counter is reset so the interpolation pass starts again from row 0.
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
                        // y0 and x0 are the grid point at or above and left of the pixel. With
                        // step 3, x=4 gives x0=3 and fx=1/3.
                        int y0 = y/step*step;
                        for (int x = 0;  x < width;  x++) {
                            // Grid points keep their computed value. This pass writes only
                            // non-grid pixels and reads only grid pixels, so the threads never
                            // write a value another thread reads.
                            if (y % step == 0 && x % step == 0)
                                continue;

                            int x0 = x/step*step;
                            float v00 = localVariance[y0*width + x0];
                            float v01 = v00, v10 = v00, v11 = v00;
                            // Where the next grid row or column lies past the image edge, the
                            // missing corners repeat the nearest available ones. The blend then
                            // becomes linear or constant.
                            if (y0+step < height) {
                                v01 = localVariance[(y0+step)*width + x0];
                                v11 = v01;
                                if (x0+step < width) {
                                    v10 = localVariance[y0*width + x0+step];
                                    v11 = localVariance[(y0+step)*width + x0+step];
                                }
                            } else
                                if (x0+step < width)
                                    v10 = v11 = localVariance[y0*width + x0+step];

                            float fy = (y-y0) / (float) step;
                            float fx = (x-x0) / (float) step;
                            // Bilinear blend: v01 and v11 lie on the lower grid row, and v10 and
                            // v11 on the right grid column.
                            localVariance[y*width + x] = fy * (fx*v11 + (1-fx)*v01) + (1-fy) * (fx*v10 + (1-fx)*v00);
                        }
                    }
                }
            }
        });

        for (int i = 0;  i < localVariance.length;  i++) {
            // The contrast is squared to form this frame's weight contribution.
            float value = localVariance[i] * localVariance[i];
            float weight;
            // When this frame and all earlier ones have zero contrast, each frame gets 1/(n+1).
            // For example, the third frame gets 1/3, which gives a plain average.
            if (value == 0.0f && weightSum[i] == 0.0f)
                weight = 1.0f / (frameCount+1);
            else
                weight = value / (value + weightSum[i]);
            float keep = 1 - weight;
            // weightSum is updated only after the weight is computed, since the formula needs the
            // earlier total.
            weightSum[i] += value;

            yChannel[i] = weight*frame.yChannel[i] + keep*yChannel[i];
            uChannel[i] = weight*frame.uChannel[i] + keep*uChannel[i];
            vChannel[i] = weight*frame.vChannel[i] + keep*vChannel[i];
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
}
