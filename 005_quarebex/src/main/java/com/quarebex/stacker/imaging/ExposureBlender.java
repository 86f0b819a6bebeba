/*
 * Splits a luma/chroma image into two copies around two luma thresholds and merges them with a
 * pyramid blend: one copy has luma capped at 0.95, the other holds only luma above 0.90, shifted
 * down by 0.90, with darker pixels set to black.
 */
package com.quarebex.stacker.imaging;

public class ExposureBlender {
    float lowThreshold=0.90f;
    float highThreshold=0.95f;
    FloatArrayYUVImage source;
    ExposureBlender(FloatArrayYUVImage source) {
        this.source = source;
    }
    /**
     * Splits the source into a highlight-clamped copy and a highlight-only copy
     * and combines them with a pyramid blend.
     */
    FloatArrayYUVImage blend() {
        FloatArrayYUVImage hiExposure = null;
        int imageDim = source.getWidth()*source.getHeight();
        hiExposure = source.copy();
        float[] luma2 = hiExposure.getLuma();
        float[] u2 = hiExposure.getChromaU();
        float[] v2 = hiExposure.getChromaV();
        for(int i=0; i<imageDim; i++) {
            float y = luma2[i];
            if (y > lowThreshold) {
                float weight = 1.0f - Math.min(1, (y - lowThreshold)/(highThreshold-lowThreshold));
                float chromaFactor = 1;
                u2[i] *= chromaFactor;
                v2[i] *= chromaFactor;

                // Luma above highThreshold is capped; chroma is multiplied by 1 and so stays
                // unchanged.
                if (y > highThreshold)
                    luma2[i] = highThreshold;
            }
        }
        FloatArrayYUVImage lowExposure = source.copy();
        // source is dropped once both copies exist, so a second call to blend finds it null.
        source = null;
        luma2 = lowExposure.getLuma();
        u2 = lowExposure.getChromaU();
        v2 = lowExposure.getChromaV();
        for(int i=0; i<imageDim; i++) {
            float y = luma2[i];
            // Pixels darker than lowThreshold become black; brighter ones keep their chroma and
            // lose 0.90 of luma, so y 0.97 becomes 0.07 here and 0.95 in the other copy.
            if (y < lowThreshold) {
                luma2[i]=0;
                u2[i]=0;
                v2[i]=0;
            }
            else {
                // Weight should be 0 at lowThreshold and 1 at highThreshold
                luma2[i]= luma2[i] - lowThreshold;
                float weight = Math.min(1, (y - lowThreshold)/(highThreshold-lowThreshold));
                float chromaFactor = 1;
                u2[i] *= chromaFactor;
                v2[i] *= chromaFactor;
            }
        }
        PyramidBlender blender = new PyramidBlender(hiExposure, true);
        hiExposure = null;
        blender.addLayer(lowExposure, true);
        lowExposure = null;
        return blender.result();
    }
}
