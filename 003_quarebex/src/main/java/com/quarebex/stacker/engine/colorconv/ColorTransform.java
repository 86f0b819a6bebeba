/*
 * Approximates conversion from an ICC color space to RGB. The space's own toRGB is sampled once on
 * a regular 3-D grid, and later conversions blend the eight grid points around each input.
 * getInstance keeps one instance per profile hash for the life of the process. The constructor
 * first tries a cache file named by that hash; if the file is missing or doesn't match, it
 * computes the tables and writes them back. selfTest times the approximation and prints its error
 * against the exact conversion.
 */
package com.quarebex.stacker.engine.colorconv;

import com.quarebex.stacker.engine.CoreCounter;
import com.quarebex.stacker.gui.MainFrame;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Approximate conversion from an ICC color space to RGB by
 * trilinear interpolation in a precomputed lookup grid, which
 * is cached on disk per profile.
 */

public class ColorTransform {

	/**
	 * Each axis has gridSize+1 points, one more than the gridSize-1 steps of gridStep that span
	 * 0..1. The extra point lets convert read the upper neighbour of an input of exactly 1.0.
	 */
	int gridSize;
	/**
	 * Grid point (r,g,b) is stored at r*sliceStride + g*rowStride + b. With gridSize 64 the stride
	 * is 65, so (1,2,3) lands at 4225 + 130 + 3 = 4358.
	 */
	int sliceStride;
	int rowStride;
	int channelStride;
	/**
	 * There is one table per output channel, each holding (gridSize+1)^3 floats, which is 274625
	 * for the default grid.
	 */
	float[] redTable;
	float[] blueTable;
	float[] greenTable;

	float gridStep;
	static int defaultGridSize = 64;
	/**
	 * Written first in every cache file; a file that starts with another value is ignored and
	 * rebuilt.
	 */
	static int CACHE_MAGIC = 12345;

	/**
	 * Keyed by hashProfile, so color spaces whose profile bytes hash alike share one instance.
	 */
	static HashMap<Long,ColorTransform> instances = new HashMap<Long,ColorTransform>();
	
	public static ColorTransform getInstance(ColorSpace from) {
		ColorTransform instance = null;
		// Only ICC-based spaces are accepted, since the profile bytes are needed both for the hash
		// and for the cache check.
		if(!(from instanceof ICC_ColorSpace)) {
			System.err.println("RapidApproximateColorSpaceConverter, from = "+from);
			throw new IllegalArgumentException("Unsupported type of color space");
		}
		Long hashcode = new Long(hashProfile(from));
		instance = instances.get(hashcode);

		if(instance == null) {
			instance = new ColorTransform(from);
			instances.put(hashcode, instance);
		}
		return instance;
	}
	
	static long hashProfile(ColorSpace from) {
		byte[] profileData = getProfileData(from);
		String profileString = "ZS_hash_salt"+new String(profileData);
		// Adds Arrays.hashCode of the bytes to a string-based hash shifted into the upper 32 bits,
		// then drops the sign so the value reads as a plain number in a file name. A matching hash
		// alone is not trusted: the constructor compares the full profile bytes stored in the
		// file.
		long hash = Arrays.hashCode(profileData) + ((long)profileString.hashCode()<<32);
		if(hash <0)
			hash = -hash;
		return hash;
	}
	
	static byte[] getProfileData(ColorSpace from) {
		ICC_Profile profile = ((ICC_ColorSpace)from).getProfile();
		return profile.getData();
	}
	

	private ColorTransform(ColorSpace from) {
		System.out.println("RapidApproximateColorSpaceConverter, constructing new from "+from);
		
		this.gridSize = defaultGridSize;
		// normalize 0..1:
		this.gridStep = 1f/(gridSize-1);

		this.channelStride = 1;
		this.rowStride = gridSize+1;
		this.sliceStride = (gridSize+1)*(gridSize+1);

		redTable = new float[ sliceStride*(gridSize+1)];
		greenTable = new float[ sliceStride*(gridSize+1)];
		blueTable = new float[ sliceStride*(gridSize+1)];

		// Cache layout is the magic number, the profile length, the profile bytes, gridSize, then
		// all red, green and blue floats in index order. Every header field must match before the
		// tables are used.
		File cacheFile = cacheFile(from);
		boolean loadedCache = false;
		if(cacheFile.exists() && cacheFile.canRead()) {
			loadedCache = true;
			try (DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(cacheFile)))) {
				if(dis.readInt()==CACHE_MAGIC) {
					byte[] profileData = getProfileData(from);
					if(dis.readInt()!=profileData.length)
						loadedCache = false;
					for(int i=0; i<profileData.length; i++) {
						if(dis.readByte()!=profileData[i])
							loadedCache = false;
					}
					if(loadedCache) {
						// A different gridSize would mean tables of another length, so such a file
						// is rejected.
						if(gridSize!= dis.readInt()) {
							loadedCache = false;
						} else {
							for(int i=0; i<redTable.length; i++)
								redTable[i] = dis.readFloat();
							for(int i=0; i<greenTable.length; i++)
								greenTable[i] = dis.readFloat();
							for(int i=0; i<blueTable.length; i++)
								blueTable[i] = dis.readFloat();
						}
					}
				} else {
					loadedCache = false;
				}
				dis.close();
			} catch(Exception e) {
				e.printStackTrace(System.out);
				loadedCache = false;
			}
			System.out.println("RapidApproximateColorSpaceConverter: successfully read profile from cache file.");
		}

		if(!loadedCache) {
			// Red slices are claimed in chunks of workerCount through nextRed. Here run is called
			// once on the current thread, which takes every chunk in turn. With chunks of 4, for
			// example, the last claim starts at 64 and covers only slice 64, because endR is
			// capped at gridSize+1.
			AtomicInteger nextRed = new AtomicInteger();
			final int chunkSize = CoreCounter.workerCount;

			Runnable r = new Runnable() {
				public void run() {

					float[] fromColors = new float[3];
					float[] toColors;
					int startR;
					while((startR = nextRed.getAndAdd(chunkSize)) <= gridSize) {
						int endR = Math.min(gridSize+1, startR + chunkSize);
						for(int r = startR; r < endR; r++) {
							fromColors[0] = r*gridStep;
							// Indices gridSize-1 and gridSize both sample 1.0, so the padding
							// point repeats the top edge and interpolation there stays flat.
							if(r>=gridSize-1)
								// the last grid points sample exactly 1.0
								fromColors[0] = 1f;
							for(int g = 0; g <= gridSize; g++) {
								fromColors[1] = g*gridStep;
								if(g>=gridSize-1)
									fromColors[1] = 1f;
								for(int b = 0; b <= gridSize; b++) {
									fromColors[2] = b*gridStep;
									if(b>=gridSize-1)
										fromColors[2] = 1f;
									toColors = from.toRGB(fromColors);
									int index = r*sliceStride + g*rowStride + b*channelStride;
									redTable[index] = toColors[0];
									greenTable[index] = toColors[1];
									blueTable[index] = toColors[2];
								}
							}
						}
					}
				}
			} ;
			long startTime = System.nanoTime();
			r.run();
			long endTime = System.nanoTime();
			System.out.println("RapidApproximateColorSpaceConverter: time to compute tables = "+(endTime-startTime));

			// now save the results:
			cacheFile.getParentFile().mkdirs();
			// If the write fails, the trace is printed, the partial file is removed and the computed
			// tables are still used; a later construction recomputes them if the file fails its checks.
			try (DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(cacheFile)))) {
				dos.writeInt(CACHE_MAGIC);
				byte[] profileData = getProfileData(from);
				dos.writeInt(profileData.length);
				for(int i=0; i<profileData.length; i++) {
					dos.writeByte(profileData[i]);
				}
				dos.writeInt(gridSize);
				for(int i=0; i<redTable.length; i++) {
					dos.writeFloat(redTable[i]);
				}
				for(int i=0; i<greenTable.length; i++) {
					dos.writeFloat(greenTable[i]);
				}
				for(int i=0; i<blueTable.length; i++) {
					dos.writeFloat(blueTable[i]);
				}
				dos.close();
			} catch (Exception e) {
				e.printStackTrace(System.out);
				cacheFile.delete();
			}

		}
	}


	
	/**
	 * Cache files sit in a profilescache folder under the application data directory, one per
	 * profile hash.
	 */
	static File cacheFile(ColorSpace from) {
		File dataDir = MainFrame.getApplicationDataDirectory();
		File cacheDir = new File(dataDir, "profilescache");
		File cacheFile = new File(cacheDir, "RACSC_cache_"+hashProfile(from));
		return cacheFile;
	}

	/** Convert from-profile to RGB by trilinear interpolation
	 * over the 8 surrounding grid points.
	 * @param in source color components in 0..1
	 * @param out receives the RGB result
	 * @param debug print the grid values and exact conversions
	 */
	public void convert(float[] in, float[] out, boolean debug) {
		float ix = in[0];
		float iy = in[1];
		float iz = in[2];
		// Inputs must lie in 0..1. Each is scaled to 0..63; the integer part picks the lower
		// corner and the remainder is the blend weight. For example, 0.5 gives 31.5, so corner 31
		// with weight 0.5, while 1.0 gives corner 63 with weight 0, whose upper neighbour is
		// padding point 64.
		float fx = ix*(gridSize-1);
		float fy = iy*(gridSize-1);
		float fz = iz*(gridSize-1);
		int xround = (int)fx;
		int yround = (int)fy;
		int zround = (int)fz;
		fx = fx-xround;
		fy = fy-yround;
		fz = fz - zround;

		// The other seven neighbours differ from index000 by the strides; each name marks which of
		// x, y and z took the upper point.
		int index000 = xround*sliceStride + yround*rowStride + zround*channelStride;

		int index001 = index000+channelStride;
		int index010 = index000+rowStride;
		int index011 = index010+channelStride;
		int index100 = index000+sliceStride;
		int index101 = index100+channelStride;
		int index110 = index100+rowStride;
		int index111 = index110+channelStride;

		// The weights are products of per-axis fractions and sum to 1; at an exact grid point only
		// a is nonzero, so the stored value comes back unchanged.
		float a = (1-fx)*(1-fy)*(1-fz);
		float b = (1-fx)*(1-fy)*fz;
		float c = (1-fx)*fy*(1-fz);
		float d = (1-fx)*fy*fz;
		float e = fx*(1-fy)*(1-fz);
		float f = fx*(1-fy)*fz;
		float g = fx*fy*(1-fz);
		float h = fx*fy*fz;

		float rv000 = redTable[index000];
		float rv001 = redTable[index001];
		float rv010 = redTable[index010];
		float rv011 = redTable[index011];
		float rv100 = redTable[index100];
		float rv101 = redTable[index101];
		float rv110 = redTable[index110];
		float rv111 = redTable[index111];
		float finalr = rv000*a + rv001*b + rv010*c + rv011*d + rv100*e +rv101*f + rv110*g + rv111*h;

		float gv000 = greenTable[index000];
		float gv001 = greenTable[index001];
		float gv010 = greenTable[index010];
		float gv011 = greenTable[index011];
		float gv100 = greenTable[index100];
		float gv101 = greenTable[index101];
		float gv110 = greenTable[index110];
		float gv111 = greenTable[index111];
		float finalg = gv000*a + gv001*b + gv010*c + gv011*d + gv100*e +gv101*f + gv110*g + gv111*h;

		float bv000 = blueTable[index000];
		float bv001 = blueTable[index001];
		float bv010 = blueTable[index010];
		float bv011 = blueTable[index011];
		float bv100 = blueTable[index100];
		float bv101 = blueTable[index101];
		float bv110 = blueTable[index110];
		float bv111 = blueTable[index111];
		float finalb = bv000*a + bv001*b + bv010*c + bv011*d + bv100*e +bv101*f + bv110*g + bv111*h;

		out[0] = finalr;
		out[1] = finalg;
		out[2] = finalb;

		// Prints the eight stored corners and, for comparison, exact conversions at the same
		// corners through the profile returned by IccProfileSource.
		if(debug) {
			System.out.println(" stored RGB000 = "+rv000+", "+gv000+", "+bv000);
			System.out.println(" stored RGB001 = "+rv001+", "+gv001+", "+bv001);
			System.out.println(" stored RGB010 = "+rv010+", "+gv010+", "+bv010);
			System.out.println(" stored RGB011 = "+rv011+", "+gv011+", "+bv011);
			System.out.println(" stored RGB100 = "+rv100+", "+gv100+", "+bv100);
			System.out.println(" stored RGB101 = "+rv101+", "+gv101+", "+bv101);
			System.out.println(" stored RGB110 = "+rv110+", "+gv110+", "+bv110);
			System.out.println(" stored RGB111 = "+rv111+", "+gv111+", "+bv111);
			// now for each corner:
			// see what we get
			ICC_Profile myProfile = IccProfileSource.getProfile();
			ICC_ColorSpace profile = new ICC_ColorSpace(myProfile);
			for(int i=0; i<=1; i++) {
				for(int j=0; j<=1; j++) {
					for(int k=0; k<=1; k++) {
						float[] cv = new float[3];
						cv[0] = (xround+i)*gridStep;
						cv[1] = (yround+j)*gridStep;
						cv[2] = (zround+k)*gridStep;
						float[] rgbvalue = profile.toRGB(cv);
						System.out.println("cv = "+cv[0]+", " +cv[1] +", " +cv[2]);
						System.out.println("rgbvalue = "+rgbvalue[0]+", " +rgbvalue[1] +", " +rgbvalue[2]);
					}
				}
			}


		}
	}


	
	/**
	 * Makes selfTest run at most once per process.
	 */
	static boolean tested = false;
	public static void selfTest(ColorSpace from) {
		if(tested)
			return;
		tested = true;
		System.out.println("Testing RapidApproximateColorSpaceConverter");
		ColorTransform racsc = getInstance(from);
		float[] f1 = new float[3];
		float[] f2 = new float[3];
		int iters=0;
		// 128 samples per axis with a step of 1/127, so the timing pass makes 2,097,152
		// approximate conversions.
		int n=128;
		float increment = 1f/(n-1);
		long startTime = System.currentTimeMillis();
		for(int i=0; i<n; i++) {
			for(int j=0; j<n; j++) {
				for(int k=0; k<n; k++) {
					f1[0] = i*increment;
					f1[1] = j*increment;
					f1[2] = k*increment;
					racsc.convert(f1, f2, false);
					iters++;
				}
			}
		}
		long endTime = System.currentTimeMillis();
		System.out.println("Time for "+iters+" approximateConversions = "+(endTime-startTime)*.001);
		// measure error:
		float[] floats = new float[3];

		float maxError = 0;
		int conversions = 0;
		startTime = System.currentTimeMillis();
		// For each red slice, compares every sample against from.toRGB. It prints the slice's
		// largest error with the input and outputs where it occurred, plus the mean error;
		// maxError is reset for each slice.
		for(int i=0; i<n; i++) {
			maxError = 0;
			float sumError = 0;
			int errorIters = 0;
			float maxR = 0;
			float maxG = 0;
			float maxB = 0;
			float maxr = 0;
			float maxg = 0;
			float maxb = 0;
			float foutr = 0;
			float foutg = 0;
			float foutb = 0;

			for(int j=0; j<n; j++) {
				for(int k=0; k<n; k++) {
					floats[0] = Math.min(1, i*increment+0);
					floats[1] = Math.min(1, j*increment+0);
					floats[2] = Math.min(1, k*increment+0);
					float[] expectedOut = from.toRGB(floats);
					racsc.convert(floats, f2, false);
					
					float maxVal = 0;
					for(int l=0; l<=2; l++) {
						if(floats[l]>maxVal)
							maxVal = floats[l];
					}
					if(maxVal == 0)
						maxVal = 1;
					
					for(int l=0; l<=2; l++) {
						// error relative to the largest input component:
						float error = Math.abs(expectedOut[l] - f2[l]) / maxVal;
						sumError += error;
						if(error>maxError) {
							maxError = error;
							maxR = expectedOut[0];
							maxG = expectedOut[1];
							maxB = expectedOut[2];
							foutr = f2[0];
							foutg = f2[1];
							foutb = f2[2];
							
							maxr = floats[0];
							maxg = floats[1];
							maxb = floats[2];
						}
						errorIters++;
					}
					conversions++;
				}
			}
			System.out.println((i) +"\t"+maxError+"\t"+(sumError/errorIters)
					+"\t"+(maxR)+"\t"+(maxG)+"\t"+(maxB)
					+"\t"+(foutr)+"\t"+(foutg)+"\t"+(foutb)
					+"\t"+(maxr)+"\t"+(maxg)+"\t"+(maxb)
					);
		}
		endTime = System.currentTimeMillis();

		System.out.println("Conversion time using ICC_ColorSpace = "+(endTime-startTime)*.001 +" seconds");
		System.out.println("Conversions: "+conversions);

	}
	/**
	 * Runs the self test against Java's built-in sRGB space.
	 */
	public static void main(String[] args) {
		selfTest(ColorSpace.getInstance(ColorSpace.CS_sRGB));
	}
	
}
