/*
 * Keeps a pyramid of float mask images, full size at level 0 and reduced by ImageOps down to 1x1,
 * and uses it to merge edits from one PMaxStacker pyramid into another. The constructor builds
 * every mask level from the base mask. setEditLayer must supply the source pyramid before
 * clipRegion is called. clipRegion copies each level's masked pixels into originalPyramid, logging
 * changed pixels to the undo buffer, and refreshes the next mask level over the touched region as
 * it descends. reset rebuilds all coarser levels after the base mask changes outside
 * clipRegion.
 */
package com.quarebex.stacker.engine;

import com.quarebex.stacker.engine.imageops.ImageOps;
import com.quarebex.stacker.gui.undo.UndoBuffer;
import com.quarebex.stacker.gui.undo.UndoBuffer2;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Vector;

public class MaskPyramid {
    PMaxStacker editedPyramid;
    PMaxStacker originalPyramid;
    FloatImage baseImage;
    /**
     * Index 0 is the baseImage object itself, so changes made to it are seen here; each later
     * entry is the reduction of the one before it, ending at a 1x1 image.
     */
    Vector<FloatImage> levels;
    int width, height;
    ImageOps reducer;
    UndoBuffer undoBuffer;

    public MaskPyramid(PMaxStacker editedPyramid, PMaxStacker originalPyramid, FloatImage baseImage, BufferedImage displayImage, UndoBuffer undoBuffer) {
        this.originalPyramid = originalPyramid;
        this.baseImage = baseImage;
        width = originalPyramid.getWidth();
        height = originalPyramid.getHeight();
        // All mask levels are derived from baseImage, so it must match the pyramid's full-size
        // dimensions.
        if (baseImage.getWidth() != width || baseImage.getHeight() != height || originalPyramid.getWidth() != width
                || originalPyramid.getHeight() != height)
            throw new IllegalArgumentException("Internal error: mismatching image sizes!");

        reducer = new ImageOps();
        levels = new Vector<FloatImage>();
        levels.add(baseImage);
        FloatImage prevImg = baseImage;
        // reduce until a single pixel remains
        while (prevImg.getWidth() > 1 || prevImg.getHeight() > 1) {
            FloatImage img = reducer.reduce(prevImg);
            levels.add(img);
            prevImg = img;
        }
        this.undoBuffer = undoBuffer;
    }

    /**
     * Drops every reference so the images can be collected; clipRegion and reset
     * then fail with a NullPointerException.
     */
    public void dispose() {
    	editedPyramid = null;
    	originalPyramid = null;
    	baseImage = null;
    	levels = null;
    	reducer = null;
    	undoBuffer = null;
    }
    
    public void setEditLayer(PMaxStacker editedPyramid) {
        this.editedPyramid = editedPyramid;

        // clipRegion addresses the edited and original pyramids with the same per-level offsets,
        // so their sizes must agree.
        if (this.editedPyramid.getWidth() != width || this.editedPyramid.getHeight() != height)
            throw new IllegalArgumentException(
                    "Internal error: mismatching image sizes!  \nExpected width=" + width + "," + "height=" + height
                            + ", got width=" + this.editedPyramid.getWidth() + ",height=" + this.editedPyramid.getHeight());
        System.out.println("reset edit pyramid");
    }

    public void clear() {
        this.editedPyramid = null;
    }

    /**
     * Rewrites levels 1 upward in order, each from the freshly rewritten level before it, so a
     * change to the base mask reaches the 1x1 level. Any failure from reduceInto is printed with
     * both images and rethrown unchecked.
     */
    public void reset() {
        // rebuild each coarser mask level from the level above it
        for (int level = 0;  level <= levels.size() - 2; level++) {
            FloatImage curImg = levels.get(level);
            FloatImage nextImg = levels.get(level + 1);
            try {
                reducer.reduceInto(curImg, nextImg);
            } catch (Exception e) {
                System.err.println("Exception trapped in resetForNewMaskPyramidBase");
                System.err.println("curImg=" + curImg);
                System.err.println("nextImg=" + nextImg);
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
    }

    /** Returns the change rect */
    public Rectangle clipRegion(Rectangle rect) {

        // end coordinates are exclusive:
        int startX = rect.x;
        int startY = rect.y;
        int endX = rect.x + rect.width;
        int endY = rect.y + rect.height;

        // Clamps the rectangle to the image; a rectangle wholly outside gives an empty range and
        // copies nothing at level 0.
        if (startX < 0)
            startX = 0;
        if (endX > width)
            endX = width;
        if (startY < 0)
            startY = 0;
        if (endY > height)
            endY = height;

        // copy masked edits into the original pyramid, level by level:
        boolean hasUndo = undoBuffer.isEnabled();
        // Needs a prior setEditLayer, and the edited and original pyramids must have at least
        // as many levels as the mask.
        UndoBuffer2 undoBlock = undoBuffer.getLastBuffer();

        for (int level = 0; level < levels.size(); level++) {
            Canvas editImg = editedPyramid.levels.get(level);
            Canvas defaultImg = originalPyramid.levels.get(level);
            FloatImage maskImg = levels.get(level);
            int levelWidth = editImg.getWidth();
            float[] maskData = maskImg.data;
            for (int x = startX; x < endX; x++) {
                for (int y = startY; y < endY; y++) {
                    // Mask, edited and original images at one level share a width, so this single
                    // offset addresses all three.
                    int index = y * levelWidth + x;
                    if (maskData[index] > .5f) {
                        // Pixels whose values already match are copied without a record, so the
                        // log holds only real changes.
                        if (hasUndo && (defaultImg.yData[index] != editImg.yData[index]
                                || defaultImg.uData[index] != editImg.uData[index]
                                || defaultImg.vData[index] != editImg.vData[index])) {
                            // When the current block is full, recording continues in a newly
                            // allocated block of 5000.
                            if (undoBlock.filledCount >= undoBlock.capacity) {
                                // out of room
                                undoBlock = undoBuffer.getBuffer(5000);
                            }
                            // record old and new values
                            int undoIndex = undoBlock.filledCount;
                            float[] undoData = undoBlock.data;
                            // Record layout: a 1.0 marker, level, x, y, the three old values, then
                            // the three new ones; position then advances by recordLength.
                            undoData[undoIndex + 0] = 1.0f;
                            undoData[undoIndex + 1] = level;
                            undoData[undoIndex + 2] = x;
                            undoData[undoIndex + 3] = y;
                            undoData[undoIndex + 4] = defaultImg.yData[index];
                            undoData[undoIndex + 5] = defaultImg.uData[index];
                            undoData[undoIndex + 6] = defaultImg.vData[index];
                            undoData[undoIndex + 7] = editImg.yData[index];
                            undoData[undoIndex + 8] = editImg.uData[index];
                            undoData[undoIndex + 9] = editImg.vData[index];
                            undoBlock.filledCount += undoBlock.channels;
                        }
                        defaultImg.yData[index] = editImg.yData[index];
                        defaultImg.uData[index] = editImg.uData[index];
                        defaultImg.vData[index] = editImg.vData[index];
                    }
                }
            }
            // Maps the region to the next coarser level by halving and widening one pixel before
            // and two after, e.g. x 10..20 becomes 4..12. reduceRows refreshes that part of the
            // next mask before the next pass reads it, so the order of these steps matters.
            if (level < levels.size() - 1) {
                startX = startX / 2 - 1;
                endX = endX / 2 + 2;
                startY = startY / 2 - 1;
                endY = endY / 2 + 2;
                FloatImage nextLevel = levels.get(level + 1);
                if (startX < 0)
                    startX = 0;
                if (endX > nextLevel.getWidth())
                    endX = nextLevel.getWidth();
                if (startY < 0)
                    startY = 0;
                if (endY > nextLevel.getHeight())
                    endY = nextLevel.getHeight();
                reducer.reduceRows(maskImg, nextLevel, startX, endX, startY, endY);
            }
        }
        
        // expanded change rectangle, clipped to the top level:
        
        int tempx1 = rect.x - rect.width / 2;
        int tempy1 = rect.y - rect.height / 2;
        int tempx2 = rect.x + 3 * rect.width / 2;
        int tempy2 = rect.y + 3 * rect.height / 2;
        Canvas topImg = editedPyramid.levels.get(0);
        if (tempx1 < 0)
            tempx1 = 0;
        if (tempx2 >= topImg.getWidth())
            tempx2 = topImg.getWidth() - 1;
        if (tempy1 < 0)
            tempy1 = 0;
        if (tempy2 >= topImg.getHeight())
            tempy2 = topImg.getHeight() - 1;

        return new Rectangle(tempx1, tempy1, tempx2 - tempx1, tempy2 - tempy1);

    }

}
