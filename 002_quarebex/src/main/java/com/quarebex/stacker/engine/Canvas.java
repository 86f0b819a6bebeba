/*
 * Holds an image as three planar float arrays in YUV form and converts it to and from AWT images.
 * Pixels come in through the BufferedImage or interleaved-byte constructors. These combine gallery
 * and EXIF rotation, get source and output rectangles from computeRotatedBounds, and convert rows
 * in parallel. renderToImage runs the inverse transform with clamping, optional colour conversion
 * and gamma mapping. A static pool keyed on exact width and height lets acquire hand back canvases
 * passed to recycle, and copyRegion and subImage draw from it. Canvases wider than 3000 pixels
 * record a stack trace in a shared list that dumpAllocations prints.
 */
package com.quarebex.stacker.engine;

import com.quarebex.stacker.engine.colorspace.RapidApproximateColorSpaceConverter;
import com.quarebex.stacker.engine.imageops.ImageOps;
import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.PreferenceDefaults;
import com.quarebex.util.ArrayFactory;
import com.quarebex.util.GuiProperties;
import com.quarebex.util.TextUtils;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *  A float array YUV image.
 */
public class Canvas
{
    /**
     * Each plane is row-major, indexed y * width + x, and holds width * height floats. After
     * conversion from RGB in [0, 1], Y lies in [0, 1], U within about ±0.436 and V within about
     * ±0.615, and both are near 0 for neutral greys.
     */
    float[] yData;
    float[] uData;
    float[] vData;
    int width;
    int height;
    /**
     * DataBuffer type constant of the source raster. maxValueForType turns it into the sample
     * scale, and toBufferedImage renders back to it.
     */
    int dataType;
    /**
     * Colour space used when rendering managed output and when building a colour converter for
     * display.
     */
    ColorSpace colorSpace;

    /**
     * Stack snapshot taken when this canvas was last allocated or acquired. It is kept only for
     * wide canvases so that dumpAllocations can show where they came from.
     */
    Throwable allocationTrace;
    /**
     * Shared by all canvases. Vector's own methods are synchronized, but iteration must lock the
     * vector explicitly, as dumpAllocations does.
     */
    static Vector<Throwable> allocationTraces = new Vector<>();

    // Pool of images reused by exact width and height
    static Vector<Canvas> reusablePool = new Vector<Canvas>();

    /**
     * Replaces this canvas's entry in allocationTraces. A pooled canvas acquired many times
     * therefore contributes at most one trace, taken at its latest use.
     */
    private void recordAllocation()
    {
        if (allocationTrace != null)
            allocationTraces.remove(allocationTrace);
        // Only canvases wider than 3000 pixels are tracked, so the list stays short and holds the
        // memory-heavy images.
        if (width > 3000)
        {
            allocationTrace = new Throwable();
            allocationTraces.add(allocationTrace);
        }
    }

    /**
     * Drops the trace from the shared list when the collector finalizes the canvas, so the list
     * does not keep growing with dead images.
     */
    @Override
    protected void finalize()
    {
        if (allocationTrace != null)
            allocationTraces.remove(allocationTrace);
    }

    /**
     * Hands all three planes back to ArrayFactory and clears the references, so a later use of
     * this canvas fails at once instead of touching arrays that may have been reissued.
     */
    private void releaseArrays()
    {
        ArrayFactory.releaseFloatArray(uData);
        ArrayFactory.releaseFloatArray(vData);
        ArrayFactory.releaseFloatArray(yData);

        uData = null;
        vData = null;
        yData = null;
    }

    /**
     * A null image is accepted and ignored.
     */
    public static void release(Canvas image)
    {
        if (image != null)
        {
            image.releaseArrays();
        }
    }

    public static void dumpAllocations()
    {
        System.out.println("=== Begin FloatArrayYUVImage dumpAllocations");

        // Locks while iterating, because another thread adding or removing a trace mid-loop would
        // break the for-each iteration.
        synchronized (allocationTraces)
        {
            for (Throwable t : allocationTraces)
                t.printStackTrace(System.out);
        }
        synchronized (reusablePool)
        {
            for (Canvas image: reusablePool)
                System.out.println("Reusable pool: width =" + image.getWidth());
        }
        System.out.println("=== End FloatArrayYUVImage dumpAllocations");
    }

    public float[] getY() { return yData; }
    public float[] getU() { return uData; }
    public float[] getV() { return vData; }

    /**
     * After this only Y is valid. deepCopy, copyRegion, clearChroma and renderToImage read U and
     * V, while halfSize tolerates null chroma planes.
     */
    public void retain()
    {
        ArrayFactory.releaseFloatArray(uData);
        ArrayFactory.releaseFloatArray(vData);
        uData = null;
        vData = null;
    }

    /**
     * Returns a pooled canvas whose width and height both match exactly, or a new one. A pooled
     * canvas keeps whatever pixel data it last held, so callers must overwrite every pixel they
     * later read.
     */
    public static Canvas acquire(int width, int height)
    {
        Canvas it = null;
        // Check for available pool item
        synchronized (reusablePool)
        {
            // Removing inside the for-each is only workable because the loop breaks at once,
            // before the iterator advances again.
            for (Canvas i: reusablePool)
            {
                if (i.getWidth() == width && i.getHeight() == height)
                {
                    it = i;
                    reusablePool.remove(i);
                    break;
                }
            }
        }
        if (it == null)
        {
            it = new Canvas(width, height);
        }
        // A new canvas already recorded itself in its constructor. Calling again replaces that
        // entry, so each canvas ends up with one trace either way.
        it.recordAllocation();
        return it;
    }

    /** Clear the reusable pool */
    public static void clearPool()
    {
        // Only drops the pool's references. The planes are not passed to ArrayFactory.release
        // here.
        reusablePool.clear();
    }

    /** Returns the image to the reusable pool. */
    public static void recycle(Canvas image)
    {
        // Neither the size nor the data is checked or cleared. The canvas is later matched only by
        // its width and height.
        reusablePool.add(image);
    }

    /**
     * Allocates three fresh planes of width * height floats; this constructor never takes a canvas
     * from the pool.
     */
    public Canvas(int width, int height)
    {
        this.width = width;
        this.height = height;
        // Width and height are assigned before the check so the exception message and
        // recordAllocation see the requested values.
        if (this.width < 1 || this.height < 1)
        {
            throw new IllegalArgumentException("Invalid width =" + width + " or height = " + height);
        }
        // recordAllocation reads width, so it must follow the assignment above.
        recordAllocation();
        yData = ArrayFactory.newFloatArray(this.width * this.height);
        uData = ArrayFactory.newFloatArray(this.width * this.height);
        vData = ArrayFactory.newFloatArray(this.width * this.height);
    }

    /**
     * Adopts the given arrays as they are, with no length check. Each is expected to hold width *
     * height values, and U or V may be null, as halfSize passes them.
     */
    protected Canvas(float[] yData, float[] uData, float[] vData, int width, int height)
    {
        this.yData = yData;
        this.uData = uData;
        this.vData = vData;
        this.width = width;
        this.height = height;
        recordAllocation();
    }

    /** Sets the color space of this image */
    public void setColorSpace(ColorSpace cs)
    {
        colorSpace = cs;
    }

    /** Returns the color space of this image, if any */
    public ColorSpace getColorSpace()
    {
        return colorSpace;
    }

    /**
     * Expects a DataBuffer type constant, for example DataBuffer.TYPE_USHORT, which makes
     * maxValueForType return 65535.
     */
    public void setDataType(int gralloc)
    {
        dataType = gralloc;
    }

    public int getDataType()
    {
        return dataType;
    }

    /** Copies the given region into a pooled image of the same size. */
    public Canvas crop(Rectangle cropRect)
    {
        // Passing this canvas's own dimensions keeps the region at its original coordinates.
        // Pixels outside cropRect keep whatever the acquired canvas already held.
        Canvas cropped = copyRegion(width, height, cropRect);
        cropped.recordAllocation();
        return cropped;
    }

    public Canvas copy()
    {
        return deepCopy();
    }

    /**
     * Copies each plane at its full length into a new, unpooled canvas, so all three planes must
     * be present. Data type and colour space are carried over.
     */
    private Canvas deepCopy()
    {
        Canvas copy = new Canvas(Arrays.copyOf(this.yData, this.yData.length),
                                                      Arrays.copyOf(this.uData, this.uData.length),
                                                      Arrays.copyOf(this.vData, this.vData.length),
                                                      this.width, this.height);
        copy.setDataType(this.getDataType());
        copy.setColorSpace(this.getColorSpace());
        return copy;
    }

    /**
     * Pads one pixel to right and/or bottom as needed for odd width and height
     * @param discardOldData frees old array to prevent copy of entire image
     * @return the derived {@code Canvas}
     */
    public Canvas padToOdd(boolean discardOldData)
    {
        // Even sizes grow by one. For example, 4000 x 3000 becomes 4001 x 3001, while 4001 x 3001
        // is copied unchanged.
        int newWidth = (this.width % 2 == 1) ? this.width : this.width + 1;
        int newHeight = (this.height % 2 == 1) ? this.height : this.height + 1;

        // Always a new canvas, not one from the pool, because the padded size rarely matches a
        // pooled entry.
        Canvas copy = new Canvas(newWidth, newHeight);
        copyPlaneTo(this.yData, copy, copy.yData);
        // Each source plane is dropped right after it is copied, so it can be collected before the
        // next plane is handled. With discardOldData this canvas has no usable planes afterwards.
        if (discardOldData)
            this.yData = null;
        copyPlaneTo(this.uData, copy, copy.uData);
        if (discardOldData)
            this.uData = null;
        copyPlaneTo(this.vData, copy, copy.vData);
        if (discardOldData)
            this.vData = null;
        copy.setDataType(this.getDataType());
        copy.setColorSpace(this.getColorSpace());

        ArrayFactory.checkMemoryUsage();
        return copy;
    }

    /**
     * Copies the given region into a pooled image of the given size, at the same coordinates.
     * The new image should be recycled into the pool when no longer needed.
     */
    public Canvas copyRegion(int newWidth, int newHeight, Rectangle cropRect)
    {
        // The rectangle is given in this canvas's coordinates and is written at the same x and y
        // in the destination. newWidth must therefore be at least cropStartX + cropWidth, and
        // newHeight at least cropEndY.
        int cropStartX = (int)cropRect.getX();
        int cropWidth = (int)cropRect.getWidth();
        int cropStartY = (int)cropRect.getY();
        int cropEndY = cropStartY + (int)cropRect.getHeight();

        Canvas it = acquire(newWidth, newHeight);

        // Intentionally not zeroing old data leftover from previous Work areas
        for (int y = cropStartY; y < cropEndY; y++)
        {
            // The source and destination rows use different pitches. For cropRect (10, 20, 100,
            // 50) with this.width 4000 and newWidth 5000, row 20 copies from 80010 to 100010.
            System.arraycopy(this.yData , y * this.width + cropStartX, it.yData, y * newWidth + cropStartX, cropWidth);
            System.arraycopy(this.uData , y * this.width + cropStartX, it.uData, y * newWidth + cropStartX, cropWidth);
            System.arraycopy(this.vData , y * this.width + cropStartX, it.vData, y * newWidth + cropStartX, cropWidth);
        }
        it.setDataType(getDataType());
        it.setColorSpace(getColorSpace());
        ArrayFactory.checkMemoryUsage();
        return it;
    }

    /**
     * Copies one plane into a destination that is at most one column wider and one row taller. The
     * extra column and row repeat the nearest edge pixels instead of being left as they were.
     */
    private void copyPlaneTo(float[] plane, Canvas dest, float[] destPlane)
    {
        int newWidth = dest.getWidth();
        int newHeight = dest.getHeight();
        for (int y = 0; y < this.height; y++)
        {
            System.arraycopy(plane, y * this.width, destPlane, y * newWidth, this.width);
            if (newWidth > this.width)
            {
                // Replicates the last source pixel of the row into the new last column. For a
                // 4-wide source padded to 5, dest[y*5+4] gets src[y*4+3].
                destPlane[y * newWidth + newWidth - 1] = plane[y * this.width + this.width - 1];
            }
        }
        // Runs after every source row is placed, so the copied last row already includes its
        // replicated corner pixel.
        if (newHeight > this.height)
            System.arraycopy(destPlane, (this.height - 1) * newWidth, destPlane, (newHeight - 1) * newWidth, newWidth);
    }

    /** Generates a new, smaller sub image. */
    public Canvas subImage(Rectangle rec)
    {
        // These locals shadow the fields. The source pitch below therefore uses this.width
        // explicitly, while the destination pitch is the sub-image width.
        int width = (int)rec.getWidth();
        int height = (int)rec.getHeight();
        int startX = (int)rec.getX();
        int startY = (int)rec.getY();
        int endY = startY + height;

        Canvas it = acquire(width, height);

        // Intentionally not zeroing old data in a reusable Work area
        for (int y = startY; y < endY; y++)
        {
            // The destination row index is shifted to start at 0. Source row startY lands in row 0
            // of the new canvas, beginning at index 0.
            System.arraycopy(this.yData , y * this.width + startX, it.yData, (y - startY) * width, width);
            System.arraycopy(this.uData , y * this.width + startX, it.uData, (y - startY) * width, width);
            System.arraycopy(this.vData , y * this.width + startX, it.vData, (y - startY) * width, width);
        }
        it.setDataType(getDataType());
        it.setColorSpace(getColorSpace());
        ArrayFactory.checkMemoryUsage();
        return it;
    }

    /**
     * Places this image into the destination image, at the given X, Y offset.
     * @param destImg
     * @param startX
     * @param startY
     */
    public void copyTo(Canvas destImg, int startX, int startY)
    {
        // The destination must be at least startX + width wide and startY + height tall. Data type
        // and colour space of the destination are left unchanged.
        for (int y = 0; y < this.height; y++)
        {
            int srcPos = y * this.width;
            int destPos = (y + startY) * destImg.width + startX;
            System.arraycopy(this.yData , srcPos, destImg.yData, destPos, this.width);
            System.arraycopy(this.uData , srcPos, destImg.uData, destPos, this.width);
            System.arraycopy(this.vData , srcPos, destImg.vData, destPos, this.width);
        }
    }

    /**
     * Returns the maximum sample value for the given DataBuffer type:
     * 65535.0 for USHORT, 1.0 for FLOAT, else 255.0
     */
    private float maxValueForType(int type)
    {
        float maxSampleValue = 255.0f;
        if (type == DataBuffer.TYPE_USHORT)
            maxSampleValue = 65535.0f;
        if (type == DataBuffer.TYPE_FLOAT)
            maxSampleValue = 1.0f;
        return maxSampleValue;
    }

    private float getMaxSampleValue()
    {
        return maxValueForType(dataType);
    }

    /**
     * Applies the pre-crop preference and the pre-rotation.
     * @return the crop rectangle in source image coordinates, followed by the crop rectangle in rotated coordinates
     */
    Rectangle[] computeRotatedBounds(int preRotation, int imageWidth, int imageHeight)
    {
        // Width and height of the image as it will look after the pre-rotation, in which the
        // pre-crop preference is expressed.
        int rotatedImageWidth, rotatedImageHeight;

        // Quarter turns swap the axes. A 4000 x 3000 source rotated by 90 gives a 3000 x 4000
        // output.
        if (preRotation == 0 || preRotation == 180)
        {
            rotatedImageWidth  = imageWidth;
            rotatedImageHeight = imageHeight;
        }
        else if (preRotation == 90 || preRotation == 270)
        {
            rotatedImageWidth  = imageHeight;
            rotatedImageHeight = imageWidth;
        }
        else
            throw new RuntimeException("Illegal prerotation value: " + preRotation);
        if (rotatedImageWidth < 1 || rotatedImageHeight < 1)
            throw new IllegalArgumentException("Uninitialized source image.");

        int cropLeft;
        int cropTop;
        int cropWidth;
        int cropHeight;

        // Pre-crop settings come from the effective project preferences, so they affect every
        // image converted while they stay in force.
        GuiProperties guiProps = Project.getEffectivePreferences();
        String  precropLimitsString = guiProps.getProperty(PreferenceDefaults.precropLimitsStringKey).trim(); // Format is either length 2 or 4 array.
        int[]   precropLimits  = null;
        boolean doPrecrop = guiProps.getBoolean(PreferenceDefaults.precropSelectedKey);
        if (doPrecrop)
        {
            // A string that does not parse leaves precropLimits null, which falls through to the
            // uncropped branch below.
            try { precropLimits = TextUtils.parseIntArray(precropLimitsString); }
            catch (Exception e) {}
        }

        if ( doPrecrop && precropLimits != null && (precropLimits.length == 4 || precropLimits.length == 2) )
        {
            // The last two entries are always width and height, whether the array has two entries
            // or four.
            int pcw = precropLimits[precropLimits.length -2];
            int pch = precropLimits[precropLimits.length -1];
            // Signs are dropped and zero becomes 1, so the crop is always at least one pixel each
            // way.
            pcw = Math.max(1, Math.abs(pcw));
            pch = Math.max(1, Math.abs(pch));

            cropWidth  = Math.min(rotatedImageWidth, pcw);
            cropHeight = Math.min(rotatedImageHeight, pch);
            // A two-entry setting centres the crop. In a 3000 x 4000 rotated image, a 1000 x 2000
            // crop gets left 1000 and top 1000.
            int pcl = (rotatedImageWidth - cropWidth)  / 2;
            int pct = (rotatedImageHeight - cropHeight) / 2;
            // A four-entry setting gives an explicit left and top as its first two values, again
            // with their signs dropped.
            if (precropLimits.length == 4)
            {
                pcl = Math.abs(precropLimits[0]);
                pct = Math.abs(precropLimits[1]);
            }
            // Clamps the origin so the crop stays inside the rotated image. A left of 2500 with
            // width 1000 in a 3000-wide image becomes 2000.
            pcl = Math.min(pcl, rotatedImageWidth  - cropWidth);
            pct = Math.min(pct, rotatedImageHeight - cropHeight);

            cropLeft   = pcl;
            cropTop    = pct;
        }
        else
        {
            cropLeft   = 0;
            cropTop    = 0;
            cropWidth  = rotatedImageWidth;
            cropHeight = rotatedImageHeight;
        }

        // This rectangle is in rotated output coordinates, and its size becomes the canvas size.
        Rectangle origRect = new Rectangle(cropLeft, cropTop, cropWidth, cropHeight);
        Rectangle rotatedRect = null;
        // Maps the crop back into unrotated source coordinates, which the constructors use to read
        // the source.
        if (preRotation == 0)
        {
            rotatedRect = new Rectangle(origRect.x, origRect.y, origRect.width, origRect.height);

        }
        else if (preRotation == 90)
        {
            // For a 4000 x 3000 source and a crop of (1000, 1000, 1000, 2000) in rotated space,
            // this gives (4000 - 1000 - 2000, 1000, 2000, 1000) = (1000, 1000, 2000, 1000).
            rotatedRect = new Rectangle((imageWidth - origRect.y - origRect.height), origRect.x , origRect.height, origRect.width);
        }
        else if (preRotation == 180)
        {
            rotatedRect = new Rectangle( (imageWidth - origRect.x - origRect.width), (imageHeight - origRect.y - origRect.height), origRect.width, origRect.height);
        }
        else if (preRotation == 270)
        {
            rotatedRect = new Rectangle(origRect.y, (imageHeight - origRect.x - origRect.width), origRect.height, origRect.width);
        }

        // Element 0 is the source-space rectangle and element 1 the output-space rectangle,
        // matching how both constructors unpack the array.
        return new Rectangle[]{rotatedRect, origRect};
    }


    /**
     * Returns the amount of auto rotation required by an EXIF "orientation" value.
     * Returns an int in degrees, and is 0 if none is needed.
     */
    int exifRotation(String exifOrientation)
    {
        int rv = 0;
        // A null orientation passes these checks, matches none of the cases below, is logged as
        // unexpected and yields 0.
        if (
            !MainFrame.getInstance().getCurrentGUIProperties().getBoolean (PreferenceDefaults.ignoreExifOrientationKey) &&
            !"<none specified>".equals(exifOrientation) &&
            !"Top, left side (Horizontal / normal)".equals(exifOrientation)
            )
        {
            // Only three orientation strings cause rotation: the 270 CW label gives 90, the 90 CW
            // label gives 270, and the 180 label gives 180. Any other text, including mirrored
            // orientations, gives 0.
            if ("Left side, bottom (Rotate 270 CW)".equals(exifOrientation))
                rv = 90;
            else if ("Right side, top (Rotate 90 CW)".equals(exifOrientation))
                rv = 270;
            else if ("Bottom, right side (Rotate 180)".equals(exifOrientation))
                rv = 180;
            else
                System.out.println("Unexpected value for exifOrientation: [" + exifOrientation + "]");
        }
        return rv;
    }


    /*
     * Converts a BufferedImage to YUV, applying gallery and EXIF pre-rotation and the pre-crop.
     */
    public Canvas(BufferedImage bufImage, ColorSpace colorSpace)
    {
        ProcessingFlags.isEnabled();
        boolean profiling = true;
        long start = 0;
        if (profiling)
            start = System.currentTimeMillis();

        int imageWidth =  bufImage.getWidth();
        int imageHeight = bufImage.getHeight();

        // Gallery rotation applies only when it is selected and the blocking key is absent from
        // the current GUI properties.
        int galleryRotationAmount = 0;
        if (MainFrame.getInstance().getCurrentGUIProperties().getBoolean (PreferenceDefaults.prerotationSelectedKey) &&
            !MainFrame.getInstance().getCurrentGUIProperties().containsKey(PreferenceDefaults.prerotationSuppressedKey)
           )
            galleryRotationAmount = (int)MainFrame.getInstance().getCurrentGUIProperties().getFloat(PreferenceDefaults.prerotationDegreesKey);

        int  exifRotationAmount = exifRotation( (String)bufImage.getProperty("EXIF Orientation") );
        // The two rotations add and wrap once. For example, gallery 270 plus EXIF 180 gives 450,
        // which becomes 90. A sum that is not 0, 90, 180 or 270 makes computeRotatedBounds throw.
        int finalPreRotation = (galleryRotationAmount + exifRotationAmount);
        if (finalPreRotation >= 360)
            finalPreRotation -= 360;
        System.out.println("in FloatArrayYUVImage, final preRot = " + finalPreRotation);
        final int preRotation  = finalPreRotation;


        Rectangle[] bounds = computeRotatedBounds(preRotation, imageWidth, imageHeight);
        Rectangle origRect    = bounds[1];
        final Rectangle rotatedRect = bounds[0];
        // The canvas takes the output-space crop size, which for 90 and 270 is the source crop
        // with its axes swapped.
        this.width  = origRect.width;
        this.height = origRect.height;
        this.yData  = ArrayFactory.newFloatArray(this.width * this.height);
        this.uData  = ArrayFactory.newFloatArray(this.width * this.height);
        this.vData  = ArrayFactory.newFloatArray(this.width * this.height);
        recordAllocation();


        // The full source size, used for the RGB conversion below. The crop is applied later, when
        // rows are read.
        int  WIDTH  = imageWidth;
        int  HEIGHT = imageHeight;

        // A grey image with alpha keeps only its grey band, as alpha is skipped for RGBA images.
        if (bufImage.getRaster().getSampleModel().getNumBands() == 2)
        {
            BufferedImage greyImage = ArrayFactory.newBufferedImage(WIDTH, HEIGHT,
                bufImage.getRaster().getSampleModel().getDataType() == DataBuffer.TYPE_USHORT ?
                BufferedImage.TYPE_USHORT_GRAY : BufferedImage.TYPE_BYTE_GRAY);
            greyImage.getRaster().setRect(bufImage.getRaster().createChild(0, 0, WIDTH, HEIGHT, 0, 0, new int[] {0}));
            bufImage = greyImage;
        }
        // Single-band images are drawn into an RGB image first
        if (bufImage.getRaster().getSampleModel().getNumBands() == 1)
        {
            // Drawing into an INT_RGB image gives three bands, so the reads of r, g and b below
            // are in range. The raster type is then TYPE_INT, whose 0 to 255 samples are kept as TYPE_BYTE.
            BufferedImage rgbImage = ArrayFactory.newBufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2d = rgbImage.createGraphics();
            g2d.drawImage(bufImage, 0, 0, null);
            g2d.dispose();
            bufImage = rgbImage;
        }
        // A final reference is needed so the anonymous worker class can use the possibly replaced
        // image.
        final BufferedImage fBufImage = bufImage;
        ArrayFactory.checkMemoryUsage();

        // An explicit colour space wins. Otherwise the image's own is used, which for a converted
        // single-band image is that of the RGB image.
        this.colorSpace = colorSpace;
        if (this.colorSpace == null)
            this.colorSpace = fBufImage.getColorModel().getColorSpace();

        final Raster  raster      = fBufImage.getRaster();
        // Taken from the raster actually read, after any RGB conversion, so it matches the scale
        // of the samples returned by getPixels.
        dataType                  = raster.getSampleModel().getDataType();
        if (dataType == DataBuffer.TYPE_INT)
            dataType = DataBuffer.TYPE_BYTE;
        final int      numBands   = raster.getSampleModel().getNumBands();

        // Must follow the dataType assignment above, since it reads that field. For example,
        // 16-bit samples give 65535.
        float maxSampleValue = getMaxSampleValue();

        // Shared row counter. Each worker claims the next source row with getAndAdd, so no row is
        // converted twice, and the rows map to disjoint output pixels.
        AtomicInteger nextRow = new AtomicInteger( rotatedRect.y );
        ParallelRunner.runParallel
            (
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        float r, g, b;

                        int maxBatch = 1;
                        // Each worker has its own buffer holding one row of all bands across the
                        // source-space crop width.
                        float[] inBatchEl = ArrayFactory.newFloatArray(maxBatch * rotatedRect.width * numBands);

                        int startY;
                        while ( (startY = nextRow.getAndAdd(maxBatch)) < rotatedRect.y + rotatedRect.height)
                        {
                            // Caps the claimed batch at the bottom edge of the source-space
                            // rectangle.
                            int nextRowY = Math.min(rotatedRect.y + rotatedRect.height, startY + maxBatch) ;

                            // Reads in source coordinates. The x offset and width come from the
                            // source-space rectangle, so the crop is applied at read time.
                            try
                                {raster.getPixels(rotatedRect.x, startY, rotatedRect.width, (nextRowY - startY), inBatchEl ); }
                            catch (RuntimeException re)
                               { re.printStackTrace(); }
                            int inIndex = 0;
                            for (int y = startY; y < nextRowY; y++)
                            {
                                int myOutIndex;
                                int yyStep;
                                // Row index within the crop. It selects an output row for 0 and
                                // 180, and an output column for 90 and 270.
                                int yy = y - rotatedRect.y;
                                if (preRotation == 0)
                                {
                                    myOutIndex = yy * Canvas.this.width;
                                    yyStep = 1;
                                }
                                else if (preRotation == 90)
                                {
                                    //  0,  0,  0,  0,    // 0   3
                                    // 10, 11, 12, 13,    // 1   2
                                    // 20, 21, 22, 23,    // 2   1
                                    // 30, 31, 32, 33     // 3   0
                                    //         0   1   2    x <=== 90 CW transform changes x and y and thus pitch
                                    myOutIndex = (Canvas.this.height - 1) * Canvas.this.width + yy;
                                    // Source pixel (x, yy) goes to output column yy, row height -
                                    // 1 - x. Stepping by -width walks up that column as x grows.
                                    yyStep = -Canvas.this.width;
                                }
                                else if (preRotation == 180)
                                {
                                    // Source pixel (x, yy) goes to output (width - 1 - x, height -
                                    // 1 - yy). This starts at the last pixel of the mirrored row
                                    // and steps backwards.
                                    myOutIndex = (Canvas.this.height - yy) * Canvas.this.width - 1;
                                    yyStep = -1;
                                }
                                else if (preRotation == 270)
                                {
                                    //  0,  0,  0,  0,    // 0   0
                                    // 10, 11, 12, 13,    // 1   1
                                    // 20, 21, 22, 23,    // 2   2
                                    // 30, 31, 32, 33     // 3   3
                                    //         0   1   2    x <=== 270 CW transform changes x and y and thus pitch
                                    myOutIndex = Canvas.this.width - 1 - yy;
                                    // Source pixel (x, yy) goes to output column width - 1 - yy,
                                    // row x. Stepping by +width walks down that column.
                                    yyStep = Canvas.this.width;
                                }
                                else
                                    throw new IllegalArgumentException("preRotation = " + preRotation);
                                for (int x = 0; x < rotatedRect.width; x++)
                                {
                                    // Scales samples to [0, 1]. An 8-bit 255 becomes 1.0 and a
                                    // 16-bit 32768 becomes about 0.5.
                                    r = (float)inBatchEl[inIndex + 0] / maxSampleValue;
                                    g = (float)inBatchEl[inIndex + 1] / maxSampleValue;
                                    b = (float)inBatchEl[inIndex + 2] / maxSampleValue;
                                    // Forward YUV transform. White (1, 1, 1) gives Y 1.0 with U
                                    // and V near 0, and pure red gives Y 0.299, U -0.147 and V
                                    // 0.615.
                                    Canvas.this.yData[myOutIndex] =  0.299000f * r + 0.587000f * g + 0.114000f * b;
                                    Canvas.this.uData[myOutIndex] = -0.147130f * r - 0.288860f * g + 0.436000f * b;
                                    Canvas.this.vData[myOutIndex] =  0.615000f * r - 0.514990f * g - 0.100010f * b;
                                    // Advances by the full band count, so any bands after the
                                    // third, such as alpha, are skipped.
                                    inIndex += numBands;
                                    myOutIndex += yyStep;
                                }
                            } // for y
                        }

                    } // run()
                } // instance class
            );

        if (profiling)
        {
            long end = System.currentTimeMillis();
            System.out.println("YUV image construction = " + (end - start) * 0.001 + " seconds");
        }
    }

    /*
     * Converts interleaved 8 or 16 bit samples to YUV, applying gallery and EXIF pre-rotation and the pre-crop.
     * No color conversion is done.
     */
    public Canvas(byte[] intensities, int imageWidth, int imageHeight, int BytesPerSample, int numComponents, boolean isLittleEndian, ColorSpace colorSpace, String exifOrientation)
    {
        ProcessingFlags.isEnabled();
        boolean profiling = true;
        long start = 0;
        if (profiling)
            start = System.currentTimeMillis();

        // Each pixel has numComponents samples of BytesPerSample bytes. A 100 x 50 image with 3
        // components at 2 bytes needs exactly 30000 bytes.
        if ( intensities.length  != imageWidth * imageHeight * BytesPerSample * numComponents )
            throw new IllegalArgumentException("Array length of " + intensities.length + " not consistent with width=" + imageWidth + ", height=" + imageHeight +
                                                ", bytesPerSample=" + BytesPerSample + ", samplesPerPixel=" + numComponents );

        // Any BytesPerSample other than 1 is read as two-byte samples below.
        float maxSampleValue = ( BytesPerSample == 1 )? 255.0f : 65535.0f;
        dataType = ( BytesPerSample == 1 )? DataBuffer.TYPE_BYTE : DataBuffer.TYPE_USHORT;

        int galleryRotationAmount = 0;
        if (MainFrame.getInstance().getCurrentGUIProperties().getBoolean (PreferenceDefaults.prerotationSelectedKey) &&
            !MainFrame.getInstance().getCurrentGUIProperties().containsKey(PreferenceDefaults.prerotationSuppressedKey)
           )
            galleryRotationAmount = (int)MainFrame.getInstance().getCurrentGUIProperties().getFloat(PreferenceDefaults.prerotationDegreesKey);

        // The orientation string is given by the caller, since there is no image property to read
        // it from.
        int  exifRotationAmount = exifRotation(exifOrientation);
        int finalPreRotation = (galleryRotationAmount + exifRotationAmount);
        if (finalPreRotation >= 360)
            finalPreRotation -= 360;
        final int preRotation  = finalPreRotation;


        // As in the BufferedImage constructor, element 0 is read from the source and element 1
        // sets the canvas size.
        Rectangle[] bounds = computeRotatedBounds(preRotation, imageWidth, imageHeight);
        Rectangle origRect    = bounds[1];
        final Rectangle rotatedRect = bounds[0];
        this.width  = origRect.width;
        this.height = origRect.height;
        this.yData  = ArrayFactory.newFloatArray(this.width * this.height);
        this.uData  = ArrayFactory.newFloatArray(this.width * this.height);
        this.vData  = ArrayFactory.newFloatArray(this.width * this.height);
        recordAllocation();

        // With no colour space given, the samples are taken as sRGB, since no colour conversion is
        // done here.
        this.colorSpace = colorSpace;
        if (this.colorSpace == null)
            this.colorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);

        AtomicInteger nextRow = new AtomicInteger( rotatedRect.y );
        ParallelRunner.runParallel
            (
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        float r, g, b;

                        int maxBatch = 1;

                        int startY;
                        while ( (startY = nextRow.getAndAdd(maxBatch)) < rotatedRect.y + rotatedRect.height)
                        {
                            int nextRowY = Math.min(rotatedRect.y + rotatedRect.height, startY + maxBatch) ;

                            // Byte offset of the first pixel of the claimed row inside the crop.
                            // For imageWidth 100, x 10, row 5, 3 components of 2 bytes, it is (500
                            // + 10) * 6 = 3060.
                            int inputElementRowIndex = (startY * imageWidth + rotatedRect.x) * (BytesPerSample * numComponents);     // Start point in input element array
                            int index = inputElementRowIndex;

                            // The offset is set only once per claimed batch, which is correct for
                            // the one-row batches used here.
                            for (int y = startY; y < nextRowY; y++)
                            {
                                int myOutIndex;
                                int yyStep;
                                int yy = y - rotatedRect.y;
                                if (preRotation == 0)
                                {
                                    myOutIndex = yy * Canvas.this.width;
                                    yyStep = 1;
                                }
                                else if (preRotation == 90)
                                {
                                    //  0,  0,  0,  0,    // 0   3
                                    // 10, 11, 12, 13,    // 1   2
                                    // 20, 21, 22, 23,    // 2   1
                                    // 30, 31, 32, 33     // 3   0
                                    //         0   1   2    x <=== 90 CW transform changes x and y and thus pitch
                                    myOutIndex = (Canvas.this.height - 1) * Canvas.this.width + yy;
                                    yyStep = -Canvas.this.width;
                                }
                                else if (preRotation == 180)
                                {
                                    myOutIndex = (Canvas.this.height - yy) * Canvas.this.width - 1;
                                    yyStep = -1;
                                }
                                else if (preRotation == 270)
                                {
                                    //  0,  0,  0,  0,    // 0   0
                                    // 10, 11, 12, 13,    // 1   1
                                    // 20, 21, 22, 23,    // 2   2
                                    // 30, 31, 32, 33     // 3   3
                                    //         0   1   2    x <=== 270 CW transform changes x and y and thus pitch
                                    myOutIndex = Canvas.this.width - 1 - yy;
                                    yyStep = Canvas.this.width;
                                }
                                else
                                    throw new IllegalArgumentException("preRotation = " + preRotation);
                                for (int x = 0; x < rotatedRect.width; x++)
                                {
                                    // One byte per sample is masked to 0 to 255, because Java
                                    // bytes are signed.
                                    if ( BytesPerSample == 1 )
                                    {
                                        r = (float)( 0xff & (intensities[index]  )) / maxSampleValue;
                                        // With fewer than three components only the first sample
                                        // is read and copied to g and b, so Y equals that grey
                                        // level and U and V are 0.
                                        if (numComponents >= 3)
                                        {
                                            g = (float)( 0xff & (intensities[index + 1])) / maxSampleValue;
                                            b = (float)( 0xff & (intensities[index + 2])) / maxSampleValue;
                                        }
                                        else
                                            g = b = r;
                                        index += numComponents;
                                    }
                                    else // two bytes per sample
                                    {
                                        // When isLittleEndian is true the byte at index + 1 is the
                                        // high byte, and otherwise the byte at index is. For bytes
                                        // 0x12, 0x34 with isLittleEndian false this gives 0x1234 =
                                        // 4660.
                                        if (isLittleEndian)
                                            r = (float) ( (0xff &  intensities[index + 0]) + (0xff & intensities[index + 1]) * 256 ) / maxSampleValue;
                                        else
                                            r = (float) ( (0xff &  intensities[index + 1]) + (0xff & intensities[index + 0]) * 256 ) / maxSampleValue;

                                        if (numComponents >= 3)
                                        {
                                            if (isLittleEndian)
                                            {
                                               g = (float) ( (0xff &  intensities[index + 2]) + (0xff & intensities[index + 3]) * 256 ) / maxSampleValue;
                                               b = (float) ( (0xff &  intensities[index + 4]) + (0xff & intensities[index + 5]) * 256 ) / maxSampleValue;
                                            }
                                            else
                                            {
                                                g = (float) ( (0xff & intensities[index + 3]) + (0xff &  intensities[index + 2]) * 256 ) / maxSampleValue;
                                                b = (float) ( (0xff & intensities[index + 5]) + (0xff &  intensities[index + 4]) * 256 ) / maxSampleValue;
                                            }
                                        }
                                        else
                                            g = b = r;
                                        // Steps over every component's two bytes, including any
                                        // beyond the third.
                                        index += (numComponents * 2);
                                    }

                                    try
                                    {
                                        Canvas.this.yData[myOutIndex] =  0.299000f * r + 0.587000f * g + 0.114000f * b;
                                        Canvas.this.uData[myOutIndex] = -0.147130f * r - 0.288860f * g + 0.436000f * b;
                                        Canvas.this.vData[myOutIndex] =  0.615000f * r - 0.514990f * g - 0.100010f * b;
                                    }
                                    catch (RuntimeException re)
                                    { re.printStackTrace(); }

                                    // Moves to the next output position along the row or column
                                    // that the rotation chose.
                                    myOutIndex += yyStep;
                                }
                            } // for y
                        }

                    } // run()
                } // instance class
            );

        if (profiling)
        {
            long end = System.currentTimeMillis();
            System.out.println("YUV image construction from byte array = " + (end - start) * 0.001 + " seconds");
        }
    }

    /** Converts the whole image to a BufferedImage of this image's data type, with color handling. */
    public BufferedImage toBufferedImage()
    {
        // Uses the stored data type, which must be TYPE_BYTE or TYPE_USHORT, because renderToImage
        // allocates only those when given no destination.
        return toBufferedImage(dataType, 0, true);
    }

    /**
     * <p>Converts the full image to a BufferedImage of the specified DataBuffer type.</p>
     * <p>If {@code careAboutColor} is FALSE, the color management preferences are not applied.</p>
     *
     * @param dataBuffType
     * @param extraBlackRowHeight rows of grey padding, split between top and bottom
     */
    public BufferedImage toBufferedImage(int dataBuffType, int extraBlackRowHeight, boolean careAboutColor)
    {
        // A null destination makes renderToImage allocate an image extraBlackRowHeight rows taller
        // than this canvas.
        return renderToImage(null, dataBuffType, extraBlackRowHeight, new Rectangle(0, 0, this.width, this.height), careAboutColor);
    }

    // Renders the given region of this image into destImage, allocating one if it is null.
    public BufferedImage renderToImage(BufferedImage destImage, int dataBuffType, int extraBlackRowHeight, Rectangle limitRect, boolean careAboutColor)
    {
        boolean profiling = ProcessingFlags.isEnabled();
        long start = 0;
        if (profiling)
            start = System.currentTimeMillis();

        // An allocated image always spans this canvas's full width and height plus the padding
        // rows, even when limitRect covers less.
        if (destImage == null)
        {
            // Colour-managed 8-bit output uses a packed INT_RGB image, whose raster still takes
            // three 0 to 255 samples per pixel.
            if ( dataBuffType == DataBuffer.TYPE_BYTE && careAboutColor )
                destImage = ArrayFactory.newBufferedImage(this.width, this.height + extraBlackRowHeight, BufferedImage.TYPE_INT_RGB);
            else if ( dataBuffType == DataBuffer.TYPE_BYTE || dataBuffType == DataBuffer.TYPE_USHORT )
            {
                 // 3 bands
                WritableRaster raster = ArrayFactory.newInterleavedRaster(dataBuffType, this.width, this.height + extraBlackRowHeight, 3, new Point(0, 0));
                // The output option and the external profile flag decide whether the stored colour
                // space is attached to the image or replaced by sRGB.
                String outputStyle = Project.getPreferences().getProperty( PreferenceDefaults.outputOptionKey );
                ColorSpace colorSpace;
                // Only a three-component colour space can describe the three-band raster built
                // here. Anything else falls back to sRGB.
                if (this.colorSpace.getNumComponents() == 3 )
                {
                    if (outputStyle.equals( PreferenceDefaults.noProfileOrTagsValue   ) || Project.getPreferences().getBoolean (PreferenceDefaults.copyIccProfileExternallyKey) )
                    {
                        colorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
                        System.out.println("Trying to output unmanaged color");
                    }
                    else
                    {
                        colorSpace = this.colorSpace;
                        System.out.println("Trying to output managed color");
                    }
                }
                else
                {
                    colorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
                    System.out.println("Warning: incompatible colorspace, getNumComponents() =" + this.colorSpace.getNumComponents() + " != 3, falling back to unmanaged color.");
                }
                // No alpha and an opaque model, so each pixel is exactly the three bands filled
                // below.
                ColorModel colorModel = new ComponentColorModel(colorSpace, false, false, Transparency.OPAQUE, dataBuffType);
                destImage = ArrayFactory.newBufferedImage(colorModel,
                                                              raster,
                                                              false,
                                                              new Hashtable<Object,Object>());
            }
            else
                throw new IllegalArgumentException("Unrecognized DataBuffer type=" + dataBuffType);
        }
        BufferedImage toImg = destImage;
        WritableRaster raster = toImg.getRaster();

        // The scale follows the requested output type, not the stored dataType. TYPE_BYTE gives
        // 255 and TYPE_USHORT gives 65535.
        float maxSampleValue = maxValueForType(dataBuffType);

        RapidApproximateColorSpaceConverter colorConverter = null;
        // colorSpace here is the field, because the local declared in the allocation block is out
        // of scope. The converter is used only for managed 8-bit display output.
        if (dataBuffType == DataBuffer.TYPE_BYTE && careAboutColor && MainFrame.getInstance().getCurrentGUIProperties().getBoolean (PreferenceDefaults.manageZsDisplaysKey) )
            colorConverter = RapidApproximateColorSpaceConverter.forColorSpace(colorSpace);

        // If we have an extra pane at top and bottom, prepopulate with leading and trailing grey rows.
        if (extraBlackRowHeight > 0)
        {
            int[] greyRow = ArrayFactory.newIntArray( this.width * 3 );
            // Mid grey at half scale, 127 for bytes and 32767 for shorts.
            int grayVal = (int) (0.50f * maxSampleValue);
            {
                for (int x = 0; x < 3 * this.width; x++)
                    greyRow[x] = (int)(grayVal);
            }
            // Fills extraBlackRowHeight / 2 rows at the top and as many at the bottom. With 4
            // extra rows, rows 0, 1, h+2 and h+3 are grey and the image starts at row 2.
            for (int i = 0; i < extraBlackRowHeight / 2; i++)
            {
                raster.setPixels(0, i, this.width, 1, greyRow);
                raster.setPixels(0, this.height + extraBlackRowHeight - 1 - i, this.width, 1, greyRow);
            }
        }

        // A null limit means the whole canvas.
        if (limitRect == null)
            limitRect = new Rectangle(0, 0, this.width, this.height);
        int  startY    = (int)(limitRect.getMinY());
        int  endY      =  startY + (int)(limitRect.getHeight());
        int  startX    = (int)(limitRect.getMinX());
        final int  endX      =  startX + (int)(limitRect.getWidth());

        // A final copy for the worker class. It is also the source pitch, since limitRect may be
        // narrower.
        final int width = this.width;

        // A single Graphics2D shared by all workers. Drawing through it is serialized below.
        final Graphics2D gGraphics2D = toImg.createGraphics();
        // Chooses between drawing each row through Graphics2D, which lets AWT convert into the
        // destination's model, and writing samples straight into the raster.
        final boolean gSetPixelsWiDrawImage = careAboutColor && Project.getPreferences().getBoolean (PreferenceDefaults.setPixelsWithDrawImageKey);

        // Workers claim rows one at a time from this counter. Each row is written exactly once and
        // lands on its own output row.
        AtomicInteger nextRow = new AtomicInteger( startY );

        final RapidApproximateColorSpaceConverter finalColorConverter = colorConverter;

        ParallelRunner.runParallel
            (
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        GammaLut gammaConverter = GammaLut.getInstance();

                        int maxStartY = 1;  // one row per batch
                        // Sized for a full row of three samples. A narrower limitRect uses only
                        // its first (endX - startX) * 3 entries.
                        int[] outBatch = ArrayFactory.newIntArray(width * maxStartY * 3);
                        float[] rgb = new float[3];
                        float[] converted = new float[3];

                        // For use when setting image in a batch method
                        WritableRaster outRaster = null;
                        BufferedImage  outImage  = null;

                        int imgIndex = 0;
                        int startY;
                        while ( (startY = nextRow.getAndAdd(maxStartY)) < endY)
                        {
                            int nextStartY = Math.min(endY, startY + maxStartY);
                            imgIndex = 0;

                            for (int y = startY; y < nextStartY; y++)
                            {
                                // Starts at the limit's left edge inside this canvas's row.
                                int srcIndex = y * width + startX;
                                for (int x = startX; x < endX; x++)
                                {
                                    // Inverse of the forward transform. Y 0.299, U -0.147, V 0.615
                                    // gives back r ≈ 1.0, g ≈ 0 and b ≈ 0.
                                    float r = Canvas.this.yData[srcIndex] +  1.139830f * Canvas.this.vData[srcIndex];
                                    float g = Canvas.this.yData[srcIndex] -  0.394650f * Canvas.this.uData[srcIndex] - 0.580600f * Canvas.this.vData[srcIndex];
                                    float b = Canvas.this.yData[srcIndex] +  2.032110f * Canvas.this.uData[srcIndex];

                                    // Clamp to [0, 1]
                                    if (r < 0.0f)
                                        r = 0.0f;
                                    if (r > 1.0f)
                                        r = 1.0f;
                                    if (g < 0.0f)
                                        g = 0.0f;
                                    if (g > 1.0f)
                                        g = 1.0f;
                                    if (b < 0.0f)
                                        b = 0.0f;
                                    if (b > 1.0f)
                                        b = 1.0f;

                                    // The converter maps the clamped RGB triple into the display
                                    // colour space through the two scratch arrays, so no array is
                                    // allocated per pixel.
                                    if (finalColorConverter != null)
                                    {
                                        rgb[0] = r;
                                        rgb[1] = g;
                                        rgb[2] = b;

                                        finalColorConverter.interpolate(rgb, converted, false);

                                        r = converted[0];
                                        g = converted[1];
                                        b = converted[2];
                                    }
                                    // Without a gamma table, values are scaled and rounded. For
                                    // byte output, r = 0.5 gives (int)(127.5 + 0.5) = 128.
                                    if ( gammaConverter == null )
                                    {
                                        outBatch[imgIndex] = (int)(maxSampleValue * r + 0.5);
                                        outBatch[imgIndex + 1] = (int)(maxSampleValue * g + 0.5);
                                        outBatch[imgIndex + 2] = (int)(maxSampleValue * b + 0.5);
                                    }
                                    else
                                        gammaConverter.mapPixel(r, g, b, outBatch, imgIndex);
                                    srcIndex++;
                                    imgIndex += 3;
                                }
                            }
                            // Shifts output rows below the top padding. With 4 padding rows,
                            // canvas row 0 goes to image row 2.
                            int outY = startY + extraBlackRowHeight / 2;
                            int outWidth = endX - startX;
                            int outHeight = nextStartY - startY;
                            // Skips an empty limit, which would otherwise give a zero-size raster
                            // below.
                            if (outWidth > 0 && outHeight > 0)
                            {
                                if (gSetPixelsWiDrawImage)
                                {
                                    // The one-row raster and its image are reused while the row
                                    // size stays the same, so a new one is built only when the
                                    // size changes.
                                    if (outRaster == null || (outRaster.getWidth() != outWidth) || (outRaster.getHeight() != outHeight ) )
                                    {
                                        outRaster = raster.createCompatibleWritableRaster(outWidth, outHeight);
                                        outImage  = new BufferedImage( toImg.getColorModel(),
                                                                    outRaster,
                                                                    false,
                                                                    new Hashtable<Object,Object>() );
                                    }
                                    outRaster.setPixels(0, 0, outWidth, outHeight , outBatch);
                                    // Graphics2D is not safe to share across threads without
                                    // locking, so every draw holds its monitor.
                                    synchronized(gGraphics2D)
                                    {
                                        gGraphics2D.drawImage(outImage, startX, outY, null /* background color to be ignored */, null );
                                    }
                                }
                                else
                                    raster.setPixels(startX, outY, outWidth, outHeight , outBatch);
                            }
                        } // while y
                    } // end method run()
                } // end instance class
            );
        gGraphics2D.dispose();
        return toImg;
    }

    /**
     * Set neutral the U and V channels in the source image
     */
    public void clearChroma()
    {
        // Zero chroma makes each pixel grey on output, since the inverse transform then gives r =
        // g = b = Y.
        int len = this.yData.length;
        for (int i = 0; i < len; i++)
        {
            this.uData[i] = 0.0f;
            this.vData[i] = 0.0f;
        }
    }

    /**
     * @return the Y channel as a FloatImage sharing this image's array.
     */
    public FloatImage getLuminanceImage()
    {
        return new FloatImage(this.yData, this.width, this.height);
    }

    /**
     * Maps the Y channel from [-1, 1] to [0, 1]
     */
    public void normalizeLuma()
    {
        // An affine map: -1 goes to 0, 0 to 0.5 and 1 to 1.
        int len = this.yData.length;
        for (int i = 0; i < len; i++)
        {
            this.yData[i] = 0.5f * (1f + yData[i]);
        }
    }

    /** Returns a reduced copy of this image, made with ImageOps.  */
    public Canvas halfSize()
    {
        // One ImageOps reduces all three planes, and the result takes its size from the
        // reduced Y plane.
        ImageOps gReduce = new ImageOps();
        FloatImage yImage = gReduce.reduce( new FloatImage(yData, this.width, this.height) );

        float[] uData = null;
        // A missing chroma plane, as after retain, stays null in the result instead of
        // failing.
        if (this.uData != null)
            uData = gReduce.reduce( new FloatImage(this.uData, this.width, this.height) ).getData();

        float[] vData = null;
        if (this.vData != null)
            vData = gReduce.reduce( new FloatImage(this.vData, this.width, this.height) ).getData();

        Canvas filteredImage = new Canvas(yImage.getData(), uData, vData, yImage.getWidth(), yImage.getHeight());
        filteredImage.setDataType(this.getDataType());
        filteredImage.setColorSpace(this.getColorSpace());
        return filteredImage;
    }

    /** Modifies the destination image in place; a null destination is only allowed for MODE_SET, and is then allocated. */
    public Canvas blend(Canvas toImage, int toWidth, int toHeight, Rectangle rec, boolean useTricubicWhenZooming, int blendMode)
    {
        // A given destination must have planes of at least toWidth * toHeight, since it is wrapped
        // at that size below.
        Canvas destImage = toImage;
        if (destImage == null)
        {
            if ( blendMode != ImageOps.MODE_SET )
                throw new IllegalArgumentException("null image for expansion with add or subtract");
            // The allocated replacement target is a new canvas, not one from the pool.
            destImage = new Canvas(toWidth, toHeight);
        }
        ImageOps gReduce = new ImageOps();
        // All three planes use the same rectangle, interpolation choice and blend mode, so the
        // chroma stays aligned with luma.
        gReduce.expandRegion( new FloatImage(this.yData, this.width, this.height), new FloatImage(destImage.yData, toWidth, toHeight), rec, useTricubicWhenZooming, blendMode);
        gReduce.expandRegion( new FloatImage(this.uData, this.width, this.height), new FloatImage(destImage.uData, toWidth, toHeight), rec, useTricubicWhenZooming, blendMode);
        gReduce.expandRegion( new FloatImage(this.vData, this.width, this.height), new FloatImage(destImage.vData, toWidth, toHeight), rec, useTricubicWhenZooming, blendMode);
        destImage.setDataType(this.getDataType());
        destImage.setColorSpace(this.getColorSpace());
        return destImage;
    }

    public int getWidth() { return this.width; }
    public int getHeight() { return this.height; }

    /**
     * For each pixel, replaces this image's pixel with the candidate's pixel if the candidate is closer to the reference in YUV space.
     */
    public void selectCloserPixels(Canvas reference, Canvas candidate)
    {
        float currentPixelDist;
        // All three canvases must have at least width * height pixels in every plane. The distance
        // is squared Euclidean distance over Y, U and V.
        int   len = this.width * this.height;

        for (int i = 0; i < len; i++)
        {
            // Distance computed in YUV space
            float dY = this.yData[i] - reference.yData[i];
            float dU = this.uData[i] - reference.uData[i];
            float dV = this.vData[i] - reference.vData[i];

            currentPixelDist = dY * dY + dU * dU + dV * dV;

            float aY = candidate.yData[i] - reference.yData[i];
            float aU = candidate.uData[i] - reference.uData[i];
            float aV = candidate.vData[i] - reference.vData[i];

            // The comparison is strict, so on a tie the current pixel stays. With reference Y 0.5,
            // current 0.6 (0.01) and candidate 0.45 (0.0025), the candidate wins.
            if (aY * aY + aU * aU + aV * aV < currentPixelDist)
            {
                this.yData[i] = candidate.yData[i];
                this.uData[i] = candidate.uData[i];
                this.vData[i] = candidate.vData[i];
            }
        }
    }

    /** Rescales so that Y covers at least [0, 1], scaling U and V alike. */
    public void rescale()
    {
        // Assumes at least one pixel, since yData[0] seeds both the minimum and the maximum.
        float newMin = yData[0];
        float newMax = yData[0];
        for (int i = 1; i < yData.length; i++)
        {
            if (yData[i] < newMin)
                newMin = yData[i];
            else if (yData[i] > newMax)
                newMax = yData[i];
        }
        // Widens the measured range to include [0, 1], so an image already within [0, 1] is left
        // as it is.
        if (newMin > 0) newMin = 0;
        if (newMax < 1) newMax = 1;
        float range = newMax - newMin;

        // For Y in [-0.2, 1.3] the range is 1.5 and Y becomes (Y + 0.2) / 1.5, mapping -0.2 to 0
        // and 1.3 to 1.
        if (newMin < 0 || range != 1 )
        {
            for (int i = 0; i < yData.length; i++)
            {
                // Y is shifted and scaled, but U and V are only scaled, because they are centred
                // on 0 and must stay so for neutral pixels to stay grey.
                yData[i] -= newMin;
                yData[i] /= range;
                uData[i] /= range;
                vData[i] /= range;
            }
        }
    }


    public void fillPattern()
    {
        // Fills a test pattern in sRGB. Two diagonal bands crossing at the centre get zero YUV,
        // and the rest gets a fixed chroma.
        this.setColorSpace(ColorSpace.getInstance( ColorSpace.CS_sRGB ) );
        for (int y = 0; y < this.height; y++)
        {
            for (int x = 0; x < this.width; x++)
            {
                int index = y * this.width + x;
                // The left slant runs from column 0 on the top row to the full width at the
                // bottom, and the right slant mirrors it. Pixels closer than 20 to either line
                // form a band about 39 pixels wide.
                float fLeftSlant = (float ) y / (float )this.height * (float)this.width;
                float fRightSlant = this.width - fLeftSlant;
                if (Math.abs(fLeftSlant - x) < 20 || Math.abs(fRightSlant - x) < 20)
                 {
                  yData[index] = 0.000f;
                  uData[index] = 0.000f;
                  vData[index] = 0.000f;
                }
                else
                {
                    // On output this background gives r ≈ 0.57, while g and b come out negative
                    // and are clamped to 0.
                    yData[index] = 0.000f;
                    uData[index] = -0.200f;
                    vData[index] = 0.5000f;
                }
            }
        }
    }

    /**
     * Converts an RGB value to YUV
     * @param rgb the RGB value
     * @param yuv the array to receive the YUV value, or null to allocate one.
Y = 0.299R + 0.587G + 0.114B
U = -0.14713R - 0.28886G + 0.436B
V = 0.615R - 0.51499G - 0.10001B
     * @return the YUV value
     */
    public static float[] rgbToYuv(float[] rgb, float[] yuv)
    {
        // Only the first three entries of rgb are read. Values in [0, 1] give the Y, U and V
        // ranges stored in the planes.
        float r = rgb[0];
        float g = rgb[1];
        float b = rgb[2];
        // A null target gets a new three-element array. Otherwise the caller's array is filled and
        // returned.
        if (yuv == null)
            yuv = new float[3];
        /*
        For reference, this transform is inverted during rendering by:

         yData[i] + 1.13983 * vData[i],
         yData[i] - 0.39465 * uData[i] - 0.58060 * vData[i],
         yData[i] + 2.03211 * uData[i]
         */
        yuv[0] =  0.299000f * r + 0.587000f * g + 0.114000f * b;
        // Same coefficients as the constructors, so values made here match those stored in the
        // planes.
        yuv[1] = -0.147130f * r - 0.288860f * g + 0.436000f * b;
        yuv[2] =  0.615000f * r - 0.514990f * g - 0.100010f * b;
        return yuv;
    }

    /**
     * Converts an RGB value to YUV
     * <br>BEFORE converting, divides by 255, so that an unscaled byte array can be the input.
     * @param rgb the RGB value
     * @param yuv the array to receive the YUV value, or null to allocate one.
Y = 0.299R + 0.587G + 0.114B
U = -0.14713R - 0.28886G + 0.436B
V = 0.615R - 0.51499G - 0.10001B
     * @return the YUV value
     */
    public static float[] toFloats(int[] rgb, float[] yuv)
    {
        // Scales by 255 before converting, so {255, 255, 255} becomes {1, 1, 1} and yields Y ≈ 1
        // with near-zero chroma.
        float[] aValues =  new float[3];
        for (int i = 0; i < 3; i ++)
            aValues[i] = ((float)rgb[i]) / 255.0f;

        // Delegates to rgbToYuv, so a null yuv is allocated the same way.
        return rgbToYuv(aValues, yuv );
    }


}
