/*
 * Maps a luma value p to (scale*p)^gamma and applies that mapping in place to a
 * FloatArrayYUVImage. applyTo fills a 10000-entry lookup table from correct() for luma 0..2.
 * Threads from Parallel.execute then claim 10000-pixel blocks through a shared atomic counter. In
 * each block they replace positive luma with its corrected value and scale both chroma channels by
 * the same ratio. combine folds two corrections applied one after the other into a single pair,
 * and save/load store the two values as XML entries, with load reusing an object already
 * registered for a reference entry.
 */
package com.quarebex.stacker.imaging;

import com.quarebex.util.xml.XmlStore;
import com.quarebex.util.xml.XmlEntry;
import com.quarebex.util.xml.XmlWritable;
import com.quarebex.util.xml.XmlWriter;

import java.util.concurrent.atomic.AtomicInteger;

public class BrightnessCorrectionParameters implements XmlWritable {
    /**
     * Defaults of 1.0 for both fields make correct() return p for positive p, and make applyTo
     * return without touching the image.
     */
    private double gamma = 1.0;
    private double scale = 1.0;

    public BrightnessCorrectionParameters() {
    }
    
    public double getGamma() {
        return gamma;
    }

    public double getScale() {
        return scale;
    }

    public void setGamma(double newGamma) {
        gamma = newGamma;
    }
    
    public void setScale(double newScale) {
        scale = newScale;
    }
    
    /**
     * Zero or negative p yields 0 instead of a power of a non-positive base, so a negative p with
     * a fractional gamma gives 0 rather than NaN. Example: scale 2, gamma 0.5, p 0.5 gives
     * (1.0)^0.5 = 1.0.
     */
    public double correct(double p) {
        double result = 0;
        if (p > 0) {
                result = Math.pow(p*scale, gamma);
        }
        return result;
    }
    
    public static BrightnessCorrectionParameters combine(final BrightnessCorrectionParameters bcp1, final BrightnessCorrectionParameters bcp2) {
        // assumes that bcp2 was applied after bcp1 (i.e. applyTo(applyTo(image, bcp1), bcp2))
        // returns an equivalent BrightnessCorrectionParameters:
        //   applyTo(image, compositeBCP) = applyTo(applyTo(image, bcp1), bcp2).
        // Denote the first BCP as (g,f), so that F(p) = (f*p)^g, and the second as
        // (the primed g' and f'). We would like the composite BCP (g", f") to satisfy:
        //   Z(p) = F'(F(p)) = (f" * p)^g"
        //   F'(F(p)) = (f'(fp)^g)^g' = (f (f')^(1/g) p)^(gg'), so
        //   f" = f (f') ^ (1/g)
        //   g" = gg'
        BrightnessCorrectionParameters result = new BrightnessCorrectionParameters();
        // Example: bcp1 (scale 2, gamma 2) then bcp2 (scale 4, gamma 1) gives scale 2*4^(1/2) = 4
        // and gamma 2; check: bcp2(bcp1(p)) = 4*(2p)^2 = 16p^2 = (4p)^2.
        result.setScale(bcp1.getScale()*Math.pow(bcp2.getScale(), 1/bcp1.getGamma()));
        result.setGamma(bcp1.getGamma()*bcp2.getGamma());
        return result;
    }
    
    public void applyTo(FloatArrayYUVImage image) {
        // Exact comparison, so only the pair (1, 1) skips the work.
        if (scale != 1 || gamma != 1) {
            // Set up a lookup table for brightness correction over luma values 0..2
            final float[] correctionLUT = new float[10000];
            // Entry i holds correct(2*i/9999), so index 0 covers luma 0 and index 9999 covers luma
            // 2.0.
            for (int i = 0; i < 10000; i++) {
                correctionLUT[i] = (float) correct(i * 2.0F / 9999.0F);
            }

            // Make references to image data arrays
            final float[] yChannel = image.getLuma();
            // U and V are indexed with the luma index below, so they must be at least as long as
            // the luma array.
            final float[] uChannel = image.getChromaU();
            final float[] vChannel = image.getChromaV();

            // Parallel-execute the brightness correction
            final AtomicInteger nextIndex = new AtomicInteger();
            Parallel.execute(new Runnable() {
                public void run() {
                    int startIndex;
                    // getAndAdd hands each thread a distinct block start, so blocks never overlap
                    // and the loop ends once the counter passes the luma length.
                    while ((startIndex = nextIndex.getAndAdd(10000)) < yChannel.length) {
                        int limitIndex = Math.min(yChannel.length, startIndex + 10000);
                        for (int i = startIndex; i < limitIndex; i++) {
                            float yByIndex = yChannel[i];
                            float correctedY;
                            // Luma above 2 lies outside the table range and is computed directly.
                            if (yByIndex > 2.0F) {
                                correctedY = (float) correct(yByIndex);
                            } else {
                                // Truncates toward zero: luma 1.0 gives (int)4999.5 = 4999, the
                                // entry for correct(9998/9999). Slightly negative luma truncates
                                // to index 0, whose entry is correct(0) = 0, and lower luma gives
                                // a negative index that is set to 0 directly.
                                int lutIndex = (int) (yByIndex / 2.0F * 9999.0F);
                                if (lutIndex < 0) {
                                    correctedY = 0;
                                } else {
                                    correctedY = correctionLUT[lutIndex];
                                }
                            }
                            // Pixels with zero or negative luma are left unchanged, which also
                            // keeps the division below away from zero. Example: luma 0.5 corrected
                            // to 0.25 gives factor 0.5, halving U and V so their ratio to luma is
                            // kept.
                            if (yByIndex > 0) {
                                float correctionFactor = correctedY / yByIndex;
                                yChannel[i] = correctedY;
                                uChannel[i] *= correctionFactor;
                                vChannel[i] *= correctionFactor;

                            }
                        }
                    }
                }
            });
        }
    }

    // Methods to support saving and loading to xml files.

    static String gammaKey = "GammaAdjustment";
    static String scaleKey = "Scale";

    /**
     * Writes under the keys above; load reads the same keys, so renaming one stops older saved
     * files from loading.
     */
    public void save(XmlWriter writer) {
        writer.addDouble(gammaKey, gamma);
        writer.addDouble(scaleKey, scale);
    }
    
    /**
     * A reference entry yields the object already registered for it, so names pointing at one
     * saved object load as the same instance. Otherwise a new object is filled and registered for
     * later references. Exceptions are printed, not rethrown, and the caller gets null when the
     * failure comes before any assignment.
     */
    public static BrightnessCorrectionParameters load(XmlStore store, String referenceName) {
        BrightnessCorrectionParameters brightParameters = null;
        try {
           XmlEntry entry = store.getEntry(referenceName);
           if (entry.isReference()) {
              brightParameters = (BrightnessCorrectionParameters) entry.getObject();
           } else {
              brightParameters = new BrightnessCorrectionParameters();
              brightParameters.gamma = entry.readDouble(gammaKey);
              brightParameters.scale = entry.readDouble(scaleKey);
              entry.register(brightParameters);
           }
        } catch (Exception e) {
           e.printStackTrace();
        }
        return brightParameters;
    }

    @Override
    public String toString() {
       // Prints scale before gamma, in the order combine's comment writes (f, g).
       return "BrightnessCorrectionParameters(" + scale + "," + gamma + ")";
    }


    /**
     * Prints, for p from 0.1 to 1.9 in steps of 0.1, bcp2 applied after bcp1 next to the combined
     * parameters, so the two columns can be compared to check combine.
     */
    public static void main(String[] args) {
        BrightnessCorrectionParameters bcp1 = new BrightnessCorrectionParameters();
        bcp1.setScale(0.69);
        bcp1.setGamma(1.23);
        BrightnessCorrectionParameters bcp2 = new BrightnessCorrectionParameters();
        bcp2.setScale(0.83);
        bcp2.setGamma(0.97);
        BrightnessCorrectionParameters bcpComp = combine(bcp1, bcp2);
        for (int i = 1; i < 20; i++) {
            double p = i/10.;
            System.out.println("p=" + p + ", bcp2(bcp1(p))=" + bcp2.correct(bcp1.correct(p)));
            System.out.println("     bcpComp(p)=" + bcpComp.correct(p));
        }

    }
}
