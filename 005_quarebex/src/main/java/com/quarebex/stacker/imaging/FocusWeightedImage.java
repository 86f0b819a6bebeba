/*
 * Accumulates a focus-weighted blend of frames: each addFrame measures local sharpness of the new
 * frame's luma at a grid of points, interpolates it to every pixel, and mixes the frame into the
 * inherited luma and chroma planes with a weight set by the squared measure against the weights
 * accumulated so far. accumulatedWeight persists across calls, while focusMeasure is rewritten on
 * each call. The inherited planes therefore hold a per-pixel weighted mean of all frames added.
 * Frames must match the construction size, because indexes are computed from this image's width
 * and height.
 */
package com.quarebex.stacker.imaging;

import com.quarebex.util.ArrayUtil;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * At this level, the focus weighted image is just an accumulating YUVImage,
 * combined with an array of accumulated weights. A blended image can be
 * created at any time from the state up to that time.
 */
public class FocusWeightedImage extends FloatArrayYUVImage {
    float[] accumulatedWeight; // Sum of the weights blended so far
    /**
     * Per-pixel sharpness of the latest frame only.
     */
    float[] focusMeasure;
    short updateCount; // Updates so far
    /**
     * addFrame derives both the neighborhood radius and the sampling step from window.
     */
    int window, halfWindow, step;
    public FocusWeightedImage(FloatArrayYUVImage sample) {
        super(sample.getWidth(), sample.getHeight());
        setColorSpace(sample.getColorSpace());
        setDataType(sample.getDataType());
        window = 5;
        halfWindow = window/2;
        accumulatedWeight = ArrayUtil.allocateFloats(getWidth()*getHeight());
        focusMeasure = ArrayUtil.allocateFloats(getWidth()*getHeight());
        // Zero weights make the first frame replace the buffer contents fully, since w comes out
        // as 1 in both branches of addFrame.
        Arrays.fill(accumulatedWeight, 0);
        // Starts at -1 so the first addFrame counts as update 0.
        updateCount = -1;
    }
    
    /**
     * Sets the focus window size (at least 1).
     * @param maxSample
     */
    public void maxSampleValue(int maxSample) {
        // Clamped to 1; addFrame uses this value as the neighborhood radius, so the default 5
        // gives an 11 by 11 neighborhood and a sampling step of 3.
        this.window = Math.max(1, maxSample);
    }
    
    /**
     * Set sample half-window size for focus determination
     */
    public void setHalfWindow(int window) {
        this.halfWindow = Math.max(1, window);
    }
    
    /**
     * Blends a new image into this one, using focus.
     */
    public void addFrame(FloatArrayYUVImage sample) {
        updateCount++;
        // This local shadows the field, so the radius is window rather than halfWindow; with
        // window 5, offsets run from -5 to 5.
        int halfWindow = window;
        // Focus is computed only where row and column are multiples of step (3 for window 5); all
        // other pixels are interpolated from those points.
        step = window/2+1;
        final int chunk = Parallel.chunkSize;
        final int halfMe = halfWindow;
        // 1. Find the best focus weight for each point
        {
            // Each thread running the task claims blocks of chunk rows from this shared counter,
            // so rows are split without overlap however many threads run it.
            final AtomicInteger counter = new AtomicInteger();
            Runnable calculateMeasures = new Runnable() {
                   public void run() {
                       int startLine;
                       while ((startLine = counter.getAndAdd(chunk)) < height) {
                        int endLine = Math.min(height, startLine+chunk); // Exclusive
                        for (int row = startLine; row < endLine; row++) {
                            if (row % step != 0) continue;
                            for (int col = 0; col < width; col++) {
                                if (col % step != 0) continue;

                                // Mean row offset inside the image
                                int sumx=0, nx=0;
                                // Offsets are clipped at the image border, so their mean need not
                                // be zero near edges: at row 0 with radius 5, dy runs 0..5 and
                                // meanx = 15/6 = 2.5.
                                for (int dy=-halfMe; dy<=halfMe; dy++) {
                                    int y = row+dy;
                                    if (y<0 || y>= height)
                                        continue;
                                    else {
                                        sumx += dy;
                                        nx++;
                                    }
                                }
                                float meanx = (float)sumx/nx;

                                // Mean column offset inside the image
                                int sumy=0, ny=0;
                                for (int dx=-halfMe; dx<=halfMe; dx++) {
                                    int x = col+dx;
                                    if (x<0 || x>= width)
                                        continue;
                                    else {
                                        sumy += dx;
                                        ny++;
                                    }
                                }
                                float meany = (float)sumy/ny;

                                // Least-squares fit of luma as a plane in the centered offsets;
                                // xt2 and yt2 are the denominators of the two slopes.
                                float xt2=0, yt2=0; // Sum (x-meanx)(x-meanx)
                                int n=0;
                                float meanG=0;
                                for (int dy=-halfMe; dy<=halfMe; dy++) {
                                    int y = row+dy;
                                    if (y<0 || y>= height)
                                        continue;
                                    for (int dx=-halfMe; dx<=halfMe; dx++) {
                                        int x = col+dx;
                                        if (x<0 || x>= width)
                                            continue;
                                        else {
                                            xt2 += (dy-meanx)*(dy-meanx);
                                            yt2 += (dx-meany)*(dx-meany);
                                            float g = sample.luma[y*width+x];
                                            meanG += g;
                                            n++;
                                        }
                                    }
                                }
                                meanG = meanG/n;
                                float ax=0, ay=0; // Sum (x-meanx)(G-meanG)
                                for (int dy=-halfMe; dy<=halfMe; dy++) {
                                    int y = row+dy;
                                    if (y<0 || y>= height)
                                        continue;
                                    for (int dx=-halfMe; dx<=halfMe; dx++) {
                                        int x = col+dx;
                                        if (x<0 || x>= width)
                                            continue;
                                        else { 
                                            float g = sample.luma[y*width+x]-meanG;
                                            ax += (dy-meanx)*g;
                                            ay += (dx-meany)*g;
                                        }
                                    }
                                }
                                // Slopes of the fitted plane; subtracting the plane below removes
                                // a smooth brightness ramp, so only detail counts toward focus.
                                float bx = ax/xt2;
                                float by = ay/yt2;
                                // Get variance (gradient-subtracted)
                                float sumHiPassSquared=0, sum=0;
                                for (int dy=-halfMe; dy<=halfMe; dy++) {
                                    int y = row+dy;
                                    if (y<0 || y>= height)
                                        continue;
                                    for (int dx=-halfMe; dx<=halfMe; dx++) {
                                        int x = col+dx;
                                        if (x<0 || x>= width)
                                            continue;
                                        else {
                                            float g = sample.luma[y*width+x];
                                            float hiPass = g - bx*(dy-meanx) - by*(dx-meany);
                                            sum += hiPass;
                                            sumHiPassSquared += hiPass*hiPass;
                                        }
                                    }
                                }
                                // Sample variance of the residuals, (Σh² − (Σh)²/n)/(n − 1); a
                                // flat or purely linear patch gives about 0.
                                float var = (sumHiPassSquared - (sum*sum)/n)/(n-1);
                                focusMeasure[(row)*width+(col)] = var;
                            }
                        }
                       }
                   }
               };
               Parallel.run(calculateMeasures);
               // Reset so the interpolation pass hands out rows from the top again; it reads the
               // values written by the first pass.
               counter.set(0);
               // Bilinear interpolation of the measures between the sampled points
               Runnable interpolation = new Runnable() {
                   public void run() {
                       int startLine;
                       while ((startLine = counter.getAndAdd(chunk)) < height) {
                        int endLine = Math.min(height, startLine+chunk); // Exclusive
                        for (int row = startLine; row < endLine; row++) {
                            // row2 and col2 give the grid point at or above-left of the pixel;
                            // grid pixels themselves are skipped, so their measured values stay as
                            // corners.
                            int row2 = row/step*step;
                            for (int col = 0; col < width; col++) {
                                if (row % step == 0 && col % step == 0) continue;
                                int col2 = col/step*step;
                                float v00 = focusMeasure[row2*width+col2];
                                float v01 = v00, v10 = v00, v11 = v00;
                                // Past the last grid row or column, missing corners copy the
                                // nearest available ones, turning the formula into linear or
                                // constant extension.
                                if (row2+step < height) {
                                    v10 = focusMeasure[(row2+step)*width+col2];
                                    v11 = v10;
                                    if (col2+step < width) {
                                        v01 = focusMeasure[(row2)*width+col2+step];
                                        v11 = focusMeasure[(row2+step)*width+col2+step];
                                    }
                                }
                                else {
                                    if (col2+step < width) {
                                        v01 = focusMeasure[(row2)*width+col2+step];
                                        v11 = v01;
                                    }
                                }
                                // Fractions in [0,1): with step 3, row 4 gives row2 3 and fx 1/3.
                                float fx = (float)(row-row2)/step;
                                float fy = (float)(col-col2)/step;
                                focusMeasure[row*width+col]
                                                            = (1-fx)*((1-fy)*v00+fy*v01) + fx*((1-fy)*v10+fy*v11);
                            }
                        }
                       }
                   }
               };
               Parallel.run(interpolation);
        } // Focus measured
        for(int i=0; i<focusMeasure.length; i++) {
            float s = focusMeasure[i];
            // Squaring the variance makes sharper regions dominate strongly.
            float w0 = s*s; // Weight
            float w;
            // When neither this frame nor earlier ones carry weight, a plain running mean is used:
            // update n gets 1/(n+1), so the third frame gets 1/3.
            if (w0 == 0 && accumulatedWeight[i] == 0)
                w = 1f/(updateCount+1); // Divide by weight so far.
            else
                w = w0 / (w0 + accumulatedWeight[i]);
            float w1 = 1-w;
            accumulatedWeight[i] += w0;
            // Running weighted mean: after frames with weights a and b, w = b/(a+b), so the pixel
            // equals (a·p1 + b·p2)/(a+b). A zero-weight frame after weighted ones gets w 0 and
            // leaves the pixel unchanged.
            luma[i] = w * sample.luma[i] + w1 * luma[i];
            chromaU[i] = w * sample.chromaU[i] + w1 * chromaU[i];
            chromaV[i] = w * sample.chromaV[i] + w1 * chromaV[i];
        }
    }
    
    /**
     * Returns this image itself, with nothing allocated.
     */
    public FloatArrayYUVImage trackAllocation() {
        return this;
    }
}
