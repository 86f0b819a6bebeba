package com.quarebex.util;

import com.quarebex.stacker.engine.Canvas;
import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.PreferenceDefaults;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Utility class to check for high memory usage.
 * Allocations like new byte[] should be replaced with calls
 * to ArrayFactory.newByteArray(), etc.
 */
public class ArrayFactory {

	static Runtime runtime = Runtime.getRuntime();
	/**
	 * Only grows; nothing in this class lowers it, so later images must exceed every earlier peak
	 * to be logged.
	 */
	static long peakMemory = 0;
	static Throwable peakThrowable;
	static int imageWidth;
	static int imageHeight;
	static boolean trackingEnabled = false;
	/**
	 * Cleared only by setDimensions, so once set it stays on for the rest of the current image.
	 */
	static boolean aggressiveGc = false;    // Got OutOfMemory exception?
	/**
	 * Never cleared, so the tight-memory dialog appears at most once per run.
	 */
	static boolean warningShown = false;	// Warned about tight memory?
	/**
	 * The tracking preference is read once, on the first checkMemoryUsage call; later preference
	 * changes are not seen.
	 */
	static boolean propertiesLoaded = false;
	static boolean finalizationTouched = false;
	static Rectangle imageBounds;
	
	/** Get the bounds built from the size most recently passed into setDimensions.
	 */
	public static Rectangle getImageBounds() {
		return imageBounds;
	}

	/** Set up the tracker so it knows the image size for which it should
	 * use aggressive garbage collection.  Clears aggressive garbage collection
	 * flag.
	 * @param width Image width.
	 * @param height Image height.
	 */
	public static void setDimensions (int width, int height) {
		imageWidth = width;
		imageHeight = height;
		// The rectangle sits at the origin, 0,0.
		imageBounds = new Rectangle(imageWidth, imageHeight);
		aggressiveGc = false;
		System.out.println( "ArrayFactory, image size = " + width + "x" + height + ", aggressive GC = " + aggressiveGc );
	}

	/** Enable aggressive garbage collection, and show a warning if this was not suppressed.
	 */
	private static void enableAggressiveGc() {
		aggressiveGc = true;
		new Throwable("Setting aggressive garbage collection due to out-of-memory condition").printStackTrace(System.out);
		checkMemoryUsage();
		forceFinalization();
		if (!warningShown && !MainFrame.getInstance().getGUIProperties().getBoolean(PreferenceDefaults.suppressMemoryAllocationHingsKey)) {
			warningShown = true;
			// Posted to the event thread so the allocating thread does not block on the dialog.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run () {
					JOptionPane.showMessageDialog(
						MainFrame.getInstance(),
						   "Warning: FocusBlend is very low on memory and has started to do aggressive garbage collection. \n"
						 + "This may severely degrade performance, especially during retouching. \n"
						 + " \n"
						 + "Please go to Options > Preferences > Memory Usage and see if you can allocate more memory. \n"
						 + " \n"
						 + "(You can turn off this message by selecting \"Suppress memory allocation hints\" at "
						 + "Options > Preferences > Look & Feel .)",
						"Very tight on memory",
						JOptionPane.WARNING_MESSAGE
					);
				}
			});
		}
	}

	/** Replacement for new byte[].  Does memory usage checking.
	 * @param size Length of array to allocate
	 * @return The newly allocated array, or null on failure.
	 */
	public static byte[] newByteArray (int size) {
		byte[] result = null;
		try {
			result = new byte[size];
		}catch (OutOfMemoryError e) {
			if (aggressiveGc) {
				reportOutOfMemoryError(e);
			}else {
				enableAggressiveGc();
				try {
					result = new byte[size];
				}catch (OutOfMemoryError e2) {
					reportOutOfMemoryError(e2);
				}
			}
		}
		checkMemoryUsage();
		return result;
	}

	/** Replacement for new int[].  Does memory usage checking. 
	 * @param size Length of array to allocate
	 * @return The newly allocated array, or null on failure.
	 */
	public static int[] newIntArray (int size) {
		int[] result = null;
		try {
			result = new int[size];
		}catch (OutOfMemoryError e) {
			if (aggressiveGc) {
				reportOutOfMemoryError(e);
			}else {
				enableAggressiveGc();
				try {
					result = new int[size];
				}catch (OutOfMemoryError e2) {
					reportOutOfMemoryError(e2);
				}
			}
		}
		checkMemoryUsage();
		return result;
	}

	/** Replacement for new double[].  Does memory usage checking. 
	 * @param size Length of array to allocate
	 * @return The newly allocated array, or null on failure.
	 */
	public static double[] newDoubleArray (int size) {
		double[] result = null;
		try {
			result = new double[size];
		}catch (OutOfMemoryError e) {
			if (aggressiveGc) {
				reportOutOfMemoryError(e);
			}else {
				enableAggressiveGc();
				try {
					result = new double[size];
				}catch (OutOfMemoryError e2) {
					reportOutOfMemoryError(e2);
				}
			}
		}
		checkMemoryUsage();
		return result;
	}
	
	/**
	 * The length is stored apart from the weak reference so lookups can skip other sizes without
	 * touching an array that may already be collected.
	 */
	private static class CachedFloatArray {
		int length;
		WeakReference<float[]> reference;
		CachedFloatArray (float[] array) {
			length = array.length;
			reference = new WeakReference<float[]>(array);
		}
	}
	
	/**
	 * An entry leaves this list only when a lookup for its length reaches it.
	 */
	private static Vector<CachedFloatArray> cachedFloatArrays
		= new Vector<CachedFloatArray>(100);
		
	/** Make a best-effort attempt to return a float[] array for later reuse.
	 * @param array The array being released.
	 */
	public static synchronized void releaseFloatArray (float[] array) {
		if (array != null) {
			cachedFloatArrays.add(new CachedFloatArray(array));
		}
	}

	/** Replacement for new float[].  Attempts to reuse a released float[] array,
	 * which need not have been allocated with this method.
	 * Does memory usage checking. 
	 * @param size Length of array to allocate
	 * @return The newly allocated array, or null on failure.
	 */
    public static synchronized float[] newFloatArray (int size) {
        float[] result = null;
        // Try to reuse a released array of the same length
		for (Iterator<CachedFloatArray> iter = cachedFloatArrays.iterator(); iter.hasNext();) {
			CachedFloatArray cached = iter.next();
			if (cached.length != size) continue;
			// Removed before the reference is read, so entries whose array was collected are
			// dropped too.
			iter.remove();
			float[] x = cached.reference.get();
			if (x == null) continue;
			if (x.length == size) {
				result = x;
				break;
			} else {
				System.err.println("Programming error in ArrayFactory.newFloatArray, "+x.length+" != "+size);
				x = null;
			}
		}
        if (result == null) {
			try {
				result = new float[size];
			} catch (OutOfMemoryError e) {
				if (aggressiveGc) {
					reportOutOfMemoryError(e);
				} else {
					enableAggressiveGc();
					try {
						result = new float[size];
					} catch (OutOfMemoryError e2) {
						reportOutOfMemoryError(e2);
					}
				}
			}
		}
        checkMemoryUsage();
        return result;
    }

	/** Replacement for new short[].  Does memory usage checking. 
	 * @param size Length of array to allocate
	 * @return The newly allocated array, or null on failure.
	 */
	public static short[] newShortArray (int size) {
		short[] result = null;
		try {
			result = new short[size];
		}catch (OutOfMemoryError e) {
			if (aggressiveGc) {
				reportOutOfMemoryError(e);
			}else {
				enableAggressiveGc();
				try {
					result = new short[size];
				}catch (OutOfMemoryError e2) {
					reportOutOfMemoryError(e2);
				}
			}
		}
		checkMemoryUsage();
		return result;
	}

	/** Replacement for Raster.createInterleavedRaster().  Does memory usage checking. 
	 * @return The newly allocated Raster, or null on failure.
	 */
	public static WritableRaster newInterleavedRaster (int dataType, int w, int h, int bands, Point location) {
		WritableRaster result = null;
		try {
			result = Raster.createInterleavedRaster(dataType, w, h, bands, location);
		}catch (OutOfMemoryError e) {
			if (aggressiveGc) {
				reportOutOfMemoryError(e);
			}else {
				enableAggressiveGc();
				try {
					result = Raster.createInterleavedRaster(dataType, w, h, bands, location);
				}catch (OutOfMemoryError e2) {
					reportOutOfMemoryError(e2);
				}
			}
		}
		checkMemoryUsage();
		return result;
	}

	/** Replacement for new BufferedImage.  Does memory usage checking. 
	 * @return The newly allocated BufferedImage, or null on failure.
	 */
	public static BufferedImage newBufferedImage (int w, int h, int type) {
		BufferedImage result = null;
		try {
			result = new BufferedImage(w, h, type);
		}catch (OutOfMemoryError e) {
			if (aggressiveGc) {
				reportOutOfMemoryError(e);
			}else {
				enableAggressiveGc();
				try {
					result = new BufferedImage(w, h, type);
				}catch (OutOfMemoryError e2) {
					reportOutOfMemoryError(e2);
				}
			}
		}
		checkMemoryUsage();
		return result;
	}

	/** Replacement for new BufferedImage.  Does memory usage checking. 
	 * @return The newly allocated BufferedImage, or null on failure.
	 */
	public static BufferedImage newBufferedImage (ColorModel cm, WritableRaster raster, boolean isRasterPre, Hashtable properties) {
		BufferedImage result = null;
		try {
			result = new BufferedImage(cm, raster, isRasterPre, properties);
		}catch (OutOfMemoryError e) {
			if (aggressiveGc) {
				reportOutOfMemoryError(e);
			}else {
				enableAggressiveGc();
				try {
					result = new BufferedImage(cm, raster, isRasterPre, properties);
				}catch (OutOfMemoryError e2) {
					reportOutOfMemoryError(e2);
				}
			}
		}
		checkMemoryUsage();
		return result;
	}

	/** Do memory usage checking.  Usually called as a side effect of newByteArray(),
	 * newIntArray, etc.
	 */
	public static void checkMemoryUsage () {
		if (!propertiesLoaded) {
			trackingEnabled = MainFrame.getInstance().getGUIProperties().getProperty(PreferenceDefaults.memoryMonitoringModeKey).equals(PreferenceDefaults.rigorousValue);
			propertiesLoaded = true;
		}
		long totalMemory = 0;
		long maxMemory = 0;
		long usedMemory = 0;
		if (trackingEnabled || aggressiveGc) {
			runtime.gc();
			usedMemory = runtime.totalMemory() - runtime.freeMemory();
		}
		if (!trackingEnabled) return;
		if (usedMemory > peakMemory) {
			peakMemory = usedMemory;
			// The throwable records the stack of the allocation that set the new peak.
			peakThrowable = new Throwable( "--- New maximum memory = " + peakMemory + " for " + (imageWidth * imageHeight) + " pixels" );
			peakThrowable.printStackTrace(System.out);
			forceFinalization();
			Canvas.dumpAllocations();
		}
	}
	
	/**
	 * Fills the heap with blocks so the collector is pushed to run pending finalizers, then drops
	 * them. Each block is at most 1e9 bytes and leaves 1,000,000 bytes spare. For example, with
	 * 2.5e9 free the blocks are 1e9, 1e9 and 4.99e8, and the loop stops at 1e6 free.
	 */
	private static void forceFinalization () {
		long t0 = System.currentTimeMillis();
		// Try to force finalizers to execute now, before we run out of memory
		long freeMemory = runtime.freeMemory();
		System.out.println( "ArrayFactory:forceFinalization, freeMemory = " + freeMemory );
		Vector<byte[]> v = new Vector<byte[]>();
		for(;;) {
			long allocated = freeMemory - 1000000;
			if (allocated > 1000000000) allocated = 1000000000;
			if (allocated <= 0) {
				freeMemory = -1;
				break;
			}
			try {
				// The 1e9 cap keeps the cast within int range.
				byte[] q = new byte[(int) allocated];
				System.out.println( "allocated " + allocated + " bytes to force finalization" );
				v.add(q);
				finalizationTouched = (q[0] == 0);
				freeMemory -= allocated;
			}catch (RuntimeException|OutOfMemoryError e) {
				freeMemory = -1;
				break;
			}
		}
		// Release the allocated blocks
		for (int i=0; i<v.size(); i++) {
			v.set(i, null);
		}
		v = null;
		long t1 = System.currentTimeMillis();
		System.out.println( "ArrayFactory:forceFinalization took " + (0.001 * (t1 - t0)) + " seconds" );
	}

	/** Dump memory-used message without changing peak memory.
	 * (Call checkMemoryUsage for that.)
	 * @param context String to identify where in the code this is being called.
	 */
	public static void logMemoryUsage (String context) {
		long totalMemory = 0;
		long maxMemory = 0;
		long freeMemory = 0;
		if (trackingEnabled || aggressiveGc) {
			runtime.gc();
			totalMemory = runtime.totalMemory();
			freeMemory = runtime.freeMemory();
		}
		if (!trackingEnabled) return;
		System.out.println( "Memory used at " + context + " = " + (totalMemory - freeMemory) );
	}

	/** Report Java OutOfMemoryError for some object allocation method.
	 * @param e The caught Error exception.
	 */
	public static void reportOutOfMemoryError (Error e) {
		long maxMemory = runtime.maxMemory();
		JOptionPane.showMessageDialog(
				MainFrame.getInstance(),
				"Out of memory -- cannot proceed!\n"
				+ "Image size = " + imageWidth + "x" + imageHeight
				+ ", memory allocated = " + (int) (maxMemory / 1024 / 1024) + " megabytes.",
				"Out of Memory Error",
				 JOptionPane.ERROR_MESSAGE,
				 null
		);
		new Throwable("reportOutOfMemoryError").printStackTrace(System.out);
		Canvas.dumpAllocations();
	}

	/** Get aggressive-garbage-collection flag.
	 * Set by ArrayFactory allocation methods when any of them
	 * throws OutOfMemoryError
	 */
	public static boolean isAggressiveGc () {
		return aggressiveGc;
	}

}
