/*
 * Converts colors from an ICC color space to the display space by lookup in three precomputed
 * float tables sampled on a regular RGB grid, read by trilinear interpolation. The display space
 * is sRGB, or the monitor profile named in preferences. forColorSpace keeps one converter per key
 * in a static map; the key is built from the source profile bytes and the monitor profile path.
 * The constructor fills the tables from a cache file under the application data directory when
 * that file matches, or else converts every grid node through CIEXYZ and writes the file.
 * testConversion and main time interpolate and print per-slice errors against the source space's
 * own toRGB.
 */
package com.quarebex.stacker.engine.colorspace;

import com.quarebex.stacker.engine.ParallelRunner;
import com.quarebex.stacker.engine.Project;
import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.PreferenceDefaults;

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
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * To convert profiles is relatively slow.
 * <p/>
 * So instead we make an approximate profile and then use interpolation.
 */
public class RapidApproximateColorSpaceConverter {

	int gridSize;
	/**
	 * Strides into the flat tables: in both the fill loop and interpolate, the red input index is
	 * multiplied by blueStride and the blue input index by redStride, so the blue input varies
	 * fastest in memory.
	 */
	int redStride;
	int greenStride;
	int blueStride;
	
	/**
	 * One float per grid node per output channel, (gridSize + 1)^3 entries each; for a grid size
	 * of 64 that is 65 * 65 * 65 = 274625 entries.
	 */
	float[] tableR;
	float[] tableB;
	float[] tableG;

	float step;

	
	/**
	 * Stored in the cache file; a file written with a different grid size is rejected and the
	 * tables are recomputed.
	 */
	static int defaultGridSize = 64;
	/**
	 * First int of every cache file; a file starting with any other int is not used.
	 */
	static int cacheMagic = 12345;
	
	

	/**
	 * With no preferences loaded the path stays blank, and forColorSpace then converts to sRGB.
	 */
	static String getProfilePath() {
		String profilePath = "";
		if (Project.getPreferences() != null) {
			profilePath = Project.getPreferences().getProperty(PreferenceDefaults.displayMonitorProfilePathKey);
		}
		return profilePath;
	}

	/**
	 * Only ICC color spaces are accepted, because the key and the cache file both need the raw
	 * profile bytes; any other space throws IllegalArgumentException. Repeated calls with the same
	 * profile and monitor path return the same converter object.
	 */
	public static RapidApproximateColorSpaceConverter forColorSpace(ColorSpace from) {
		String profilePath = getProfilePath();

		if (!(from instanceof ICC_ColorSpace)) {
			System.err.println("RapidApproximateColorSpaceConverter, from = " + from);
			throw (new IllegalArgumentException("Unsupported type of color space"));
		}

		RapidApproximateColorSpaceConverter converter = null;
		
		Long key = cacheKey(from, profilePath);
		
		converter = converterCache.get(key);
		if (converter == null) {
			// If the monitor profile cannot be read, the IOException is only printed and sRGB
			// stays the target. That sRGB converter is still cached under the key for that path.
			ColorSpace to = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			if (!profilePath.trim().equals("")) {
				try {
					ICC_Profile iccProfile = ICC_Profile.getInstance(profilePath);
					to = new ICC_ColorSpace(iccProfile);
				} catch (IOException e) {					
					e.printStackTrace();
				}
			}
			converter = new RapidApproximateColorSpaceConverter(from, to);
			converterCache.put(key, converter);
		}
		return converter;
	}

	
	static HashMap<Long, RapidApproximateColorSpaceConverter> converterCache = new HashMap<Long, RapidApproximateColorSpaceConverter>();

	/**
	 * Adds the int hash of the profile bytes to a string hash shifted into the upper 32 bits; that
	 * string joins a fixed prefix, the bytes read as text and the monitor path. A negative sum is
	 * negated so the key prints as a plain number in the cache file name.
	 */
	static long cacheKey(ColorSpace from, String profilePath) {
		byte[] profileData = getProfileData(from);
		String hashedData = "ZS_hash_salt" + (new String(profileData)) + profilePath;
		long key = Arrays.hashCode(profileData) + (((long) hashedData.hashCode()) << 32);
		if (key < 0) {
			key = -key;
		}
		return key;
	}

	static byte[] getProfileData(ColorSpace from) {
		// The cast relies on forColorSpace having checked for ICC_ColorSpace first.
		byte[] profileData = ((ICC_ColorSpace) from).getProfile().getData();
		return profileData;
	}
	


	/**
	 * Sizes the tables first, then tries the cache file, and only if that fails computes the
	 * tables and writes them out, so the object is complete when forColorSpace stores it.
	 */
	private RapidApproximateColorSpaceConverter(ColorSpace from, ColorSpace to) {

		System.out.println("RapidApproximateColorSpaceConverter, constructing new from " + from);

		gridSize = defaultGridSize;

		// Nodes run from index 0 to gridSize, so each axis has gridSize + 1 nodes, and node i
		// stands for i * step. For 64, step is 1/63, so index 63 is already 1.0; index 64 is
		// forced to 1.0 in the fill loop, giving interpolate an upper neighbor when an input is
		// exactly 1.
		step = 1f / ((float) (gridSize - 1));
		redStride = 1;
		greenStride = gridSize + 1;
		blueStride = (gridSize + 1) * (gridSize + 1);
		tableR = new float[blueStride * (gridSize + 1)];
		tableG = new float[blueStride * (gridSize + 1)];
		tableB = new float[blueStride * (gridSize + 1)];
		
		// first see if the cache file has the information we need
		File cacheFile = cacheFile(from);
		boolean foundProfile = false;
		if (cacheFile.exists() && cacheFile.canRead()) {
			foundProfile = true;
			// File layout: int magic, int profile length, the profile bytes, int grid size, then
			// every float of tableR, tableG and tableB in that order, matching the writer below.
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(cacheFile)))) {
				int loadedMagic = in.readInt();
				// A mismatch only clears the flag; reading goes on, and every profile byte is
				// still compared before the tables could be read.
				if (loadedMagic != cacheMagic) {
					// not a cache file in this format
					foundProfile = false;
				}
				byte[] profileData = getProfileData(from);
				int totalBytes = in.readInt();
				if (totalBytes != profileData.length) {
					foundProfile = false;
				}
				for (int i = 0; i < profileData.length; i++) {
					int profileByte = in.readByte();
					if (profileByte != profileData[i]) {
						foundProfile = false;
					}
				}
				// Tables are read only when the magic, the length and every profile byte matched.
				if (foundProfile) {
					int loadedGridSize = in.readInt();
					if (gridSize != loadedGridSize) {
						foundProfile = false;
					} else {
						for (int i = 0; i < tableR.length; i++) {
							tableR[i] = in.readFloat();
						}
						for (int i = 0; i < tableG.length; i++) {
							tableG[i] = in.readFloat();
						}
						for (int i = 0; i < tableB.length; i++) {
							tableB[i] = in.readFloat();
						}					
					}
				}
				in.close();
			} catch (Exception e) {
				e.printStackTrace(System.out);
				foundProfile = false;
			}
			System.out.println("RapidApproximateColorSpaceConverter: successfully read profile from cache file.");
		}

		if (!foundProfile) {

			// Shared counter handing out blocks of red indices; chunk is how many indices one
			// claim covers. With a chunk of 8, claims cover 0..7, 8..15 and so on up to 64..64,
			// since i1 is capped at gridSize + 1.
			AtomicInteger next = new AtomicInteger();
			int chunk = ParallelRunner.defaultThreads;

			Runnable runnable =
					new Runnable() {
						@Override
						public void run() {

							float[] fromRGB = new float[3];
							float[] toRGB;
							float[] CIEXYZ;

							int i0, i1;
							while ((i0 = next.getAndAdd(chunk)) <= gridSize) {
								i1 = Math.min(gridSize + 1, i0 + chunk);
								for (int i = i0; i < i1; i++) {
									fromRGB[0] = ((float) i) * step;
									// Indices gridSize - 1 and gridSize both get exactly 1, so
									// rounding in i * step cannot land slightly off the top of the
									// range.
									if (i >= (gridSize - 1)) {
										fromRGB[0] = 1f;
									}
									for (int j = 0; j <= gridSize; j++) {
										fromRGB[1] = ((float) j) * step;
										if (j >= (gridSize - 1)) {
											fromRGB[1] = 1f;
										}
										for (int k = 0; k <= gridSize; k++) {
											fromRGB[2] = ((float) k) * step;
											if (k >= (gridSize - 1)) {
												fromRGB[2] = 1f;
											}
											// Exact conversion: source color to CIEXYZ through the
											// source profile, then CIEXYZ to the target space.
											CIEXYZ = from.toCIEXYZ(fromRGB);
											toRGB = to.fromCIEXYZ(CIEXYZ);
											int offset = i * blueStride + j * greenStride + k * redStride;
											tableR[offset] = toRGB[0];
											tableG[offset] = toRGB[1];
											tableB[offset] = toRGB[2];
										}
									}
								}
							}
						}
					};


			long start = System.nanoTime();
			// Runs on the calling thread, so the tables are complete before they are written to
			// the cache file below.
			runnable.run();
			long end = System.nanoTime();
			System.out.println("RapidApproximateColorSpaceConverter: time to compute tables = " + (end - start));
			
			// now we cache this information
			cacheFile.getParentFile().mkdirs();
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(cacheFile)))) {
				out.writeInt(cacheMagic);
				byte[] profileData = getProfileData(from);
				out.writeInt(profileData.length);
				for (int i = 0; i < profileData.length; i++) {
					out.writeByte(profileData[i]);
				}
				out.writeInt(gridSize);
				for (int i = 0; i < tableR.length; i++) {
					out.writeFloat(tableR[i]);
				}
				for (int i = 0; i < tableG.length; i++) {
					out.writeFloat(tableG[i]);
				}
				for (int i = 0; i < tableB.length; i++) {
					out.writeFloat(tableB[i]);
				}
				out.close();
			} catch (Exception e) {
				e.printStackTrace(System.out);
				// no worries, we can just compute when needed
			}
		}
	}
	
	/**
	 * The file name carries the same key as the converter map, so a change of monitor profile in
	 * preferences selects a different file.
	 */
	static File cacheFile(ColorSpace from) {
		File applicationDataDir = MainFrame.getApplicationDataDirectory();
		File cacheIndexDir = new File(applicationDataDir, "profilescache");
		String fileName = "RACSC_cache_" + cacheKey(from, getProfilePath());
		File cacheFile = new File(cacheIndexDir, fileName);
		return cacheFile;
	}
	



	/**
	 * Converts a color by trilinear interpolation in the precomputed tables.
	 */
	public void interpolate(float[] fromRGB, float[] toRGB, boolean debug) {
		float r_match, g_match, b_match;

		float r = fromRGB[0];
		float g = fromRGB[1];
		float b = fromRGB[2];

		// Inputs are taken to lie in 0..1 and are scaled to grid units. For example, r = 0.5 gives
		// 31.5, so the lower node is index 31 and the fraction toward index 32 is 0.5. For r = 1
		// the index is 63, the fraction is 0, and neighbor 64 exists.
		r_match = r * (gridSize - 1);
		g_match = g * (gridSize - 1);
		b_match = b * (gridSize - 1);

		int first_r_index = (int) r_match;
		int first_g_index = (int) g_match;
		int first_b_index = (int) b_match;

		float first_r_amt = r_match - ((float) first_r_index);
		float last_r_amt = 1 - first_r_amt;

		float first_g_amt = g_match - ((float) first_g_index);
		float last_g_amt = 1 - first_g_amt;

		float first_b_amt = b_match - ((float) first_b_index);
		float last_b_amt = 1 - first_b_amt;


		// Base corner of the cell; each of the other seven corners adds one stride. Offsets 20 to
		// 31 step the red index, 10, 11, 30 and 31 step green, and the x1 offsets step blue.
		int offset00 = first_r_index * blueStride + first_g_index * greenStride + first_b_index * redStride;
		int offset01 = offset00 + redStride;
		int offset10 = offset00 + greenStride;
		int offset11 = offset10 + redStride;
		int offset20 = offset00 + blueStride;
		int offset21 = offset20 + redStride;
		int offset30 = offset20 + greenStride;
		int offset31 = offset30 + redStride;

		// Each weight multiplies one per-axis fraction, the upper one for a stepped axis and the
		// lower one otherwise, so the eight weights sum to 1. At grid position 31.5 on every axis,
		// each weight is 0.125.
		float w00 = last_r_amt * last_g_amt * last_b_amt;
		float w01 = last_r_amt * last_g_amt * first_b_amt;

		float w10 = last_r_amt * first_g_amt * last_b_amt;
		float w11 = last_r_amt * first_g_amt * first_b_amt;

		float w20 = first_r_amt * last_g_amt * last_b_amt;
		float w21 = first_r_amt * last_g_amt * first_b_amt;

		float w30 = first_r_amt * first_g_amt * last_b_amt;
		float w31 = first_r_amt * first_g_amt * first_b_amt;

		float val;

		float r0 = tableR[offset00];
		float r1 = tableR[offset01];
		float r2 = tableR[offset10];
		float r3 = tableR[offset11];
		float r4 = tableR[offset20];
		float r5 = tableR[offset21];
		float r6 = tableR[offset30];
		float r7 = tableR[offset31];

		val = w00 * r0;
		val += w01 * r1;
		val += w10 * r2;
		val += w11 * r3;
		val += w20 * r4;
		val += w21 * r5;
		val += w30 * r6;
		val += w31 * r7;
		toRGB[0] = val;

		// The same eight offsets and weights are applied to the green table, and then to the blue
		// table.
		float g0 = tableG[offset00];
		float g1 = tableG[offset01];
		float g2 = tableG[offset10];
		float g3 = tableG[offset11];
		float g4 = tableG[offset20];
		float g5 = tableG[offset21];
		float g6 = tableG[offset30];
		float g7 = tableG[offset31];

		val = w00 * g0;
		val += w01 * g1;
		val += w10 * g2;
		val += w11 * g3;
		val += w20 * g4;
		val += w21 * g5;
		val += w30 * g6;
		val += w31 * g7;
		toRGB[1] = val;

		float b0 = tableB[offset00];
		float b1 = tableB[offset01];
		float b2 = tableB[offset10];
		float b3 = tableB[offset11];
		float b4 = tableB[offset20];
		float b5 = tableB[offset21];
		float b6 = tableB[offset30];
		float b7 = tableB[offset31];

		val = w00 * b0;
		val += w01 * b1;
		val += w10 * b2;
		val += w11 * b3;
		val += w20 * b4;
		val += w21 * b5;
		val += w30 * b6;
		val += w31 * b7;
		toRGB[2] = val;

		if (debug) {
			System.out.println(" stored RGB000 = " + tableR[offset00] + ", " + tableG[offset00] + ", " + tableB[offset00]);
			System.out.println(" stored RGB001 = " + tableR[offset01] + ", " + tableG[offset01] + ", " + tableB[offset01]);
			System.out.println(" stored RGB010 = " + tableR[offset10] + ", " + tableG[offset10] + ", " + tableB[offset10]);
			System.out.println(" stored RGB011 = " + tableR[offset11] + ", " + tableG[offset11] + ", " + tableB[offset11]);
			System.out.println(" stored RGB100 = " + tableR[offset20] + ", " + tableG[offset20] + ", " + tableB[offset20]);
			System.out.println(" stored RGB101 = " + tableR[offset21] + ", " + tableG[offset21] + ", " + tableB[offset21]);
			System.out.println(" stored RGB110 = " + tableR[offset30] + ", " + tableG[offset30] + ", " + tableB[offset30]);
			System.out.println(" stored RGB111 = " + tableR[offset31] + ", " + tableG[offset31] + ", " + tableB[offset31]);
			// Debug only: prints exact conversions at the same eight nodes through ColorProfiles.adobeRgb's
			// profile, for comparison with the stored values.
			ICC_Profile iccProfile = ColorProfiles.adobeRgb();
			ICC_ColorSpace iccCS = new ICC_ColorSpace(iccProfile);
			float[] cv = new float[3];
			for (int i = 0; i <= 1; i++) {
				for (int j = 0; j <= 1; j++) {
					for (int k = 0; k <= 1; k++) {
						cv[0] = ((float) (first_r_index + i)) * step;
						cv[1] = ((float) (first_g_index + j)) * step;
						cv[2] = ((float) (first_b_index + k)) * step;
						float[] rgbvalue = iccCS.toRGB(cv);
						System.out.println("cv = " + cv[0] + ", " + cv[1] + ", " + cv[2]);
						System.out.println("rgbvalue = " + rgbvalue[0] + ", " + rgbvalue[1] + ", " + rgbvalue[2]);
					}
				}
			}

		}

	}

	/**
	 * Makes testConversion run its work only once per process.
	 */
	static boolean tested = false;

	/**
	 * First pass times 128^3 = 2097152 interpolations. Second pass, per red slice, compares each
	 * result with from.toRGB, which gives sRGB values, and prints the maximum and mean error.
	 */
	public static void testConversion(ColorSpace from) {
		if (tested) {
			return;
		}
		tested = true;

		System.out.println("Testing RapidApproximateColorSpaceConverter");
		RapidApproximateColorSpaceConverter converter = RapidApproximateColorSpaceConverter.forColorSpace(from);

		float[] rgbExact;
		float[] rgbApprox = new float[3];
		float[] fromRGB = new float[3];

		int numSamples = 128;

		// 1/127, so the samples hit both 0 and 1 on each axis.
		float sampleStep = 1f / ((float) (numSamples - 1));

		int compares = 0;
		float maxError = 0f;
		float cumError = 0f;

		long t0 = System.currentTimeMillis();
		for (int i = 0; i < numSamples; i++) {
			for (int j = 0; j < numSamples; j++) {
				for (int k = 0; k < numSamples; k++) {
					fromRGB[0] = (float) i * sampleStep;
					fromRGB[1] = (float) j * sampleStep;
					fromRGB[2] = (float) k * sampleStep;

					converter.interpolate(fromRGB, rgbApprox, false);
					compares++;
				}
			}

		}
		long t1 = System.currentTimeMillis();
		System.out.println("Time for " + compares + " approximateConversions = " + ((t1 - t0) * 0.001));

		int samples = 0;
		int conversions = 0;
		long t2 = System.currentTimeMillis();

		for (int i = 0; i < numSamples; i++) {

			// Error figures are reset per red slice, so each printed row covers one value of i.
			maxError = 0f;
			cumError = 0f;
			samples = 0;

			float rStart = 0f;
			float gStart = 0f;
			float bStart = 0f;

			float maxR = 0f;
			float maxG = 0f;
			float maxB = 0f;

			float interpR = 0f;
			float interpG = 0f;
			float interpB = 0f;

			float maxColorsR = 0;
			float maxColorsG = 0;
			float maxColorsB = 0;

			for (int j = 0; j < numSamples; j++) {
				for (int k = 0; k < numSamples; k++) {
					// The start offsets are zero, so Math.min only clamps rounding just above 1.
					fromRGB[0] = Math.min(1f, (float) i * sampleStep + rStart);
					fromRGB[1] = Math.min(1f, (float) j * sampleStep + gStart);
					fromRGB[2] = Math.min(1f, (float) k * sampleStep + bStart);
					rgbExact = from.toRGB(fromRGB);
					converter.interpolate(fromRGB, rgbApprox, false);

					// Example: input (0.2, 0.1, 0) divides by 0.2, so an absolute difference of
					// 0.01 counts as 0.05.
					float internalNorm = 0f;
					for (int n = 0; n <= 2; n++) {
						if (fromRGB[n] > internalNorm) {
							internalNorm = fromRGB[n];
						}
					}
					if (internalNorm == 0f) {
						internalNorm = 1f;
					}

					for (int m = 0; m <= 2; m++) {
						// The error is relative to the largest input component, or absolute for black.
						float err = Math.abs(rgbExact[m] - rgbApprox[m]) / internalNorm;
						cumError += err;

						if (err > maxError) {
							maxColorsR = rgbExact[0];
							maxColorsG = rgbExact[1];
							maxColorsB = rgbExact[2];

							maxR = rgbApprox[0];
							maxG = rgbApprox[1];
							maxB = rgbApprox[2];

							interpR = fromRGB[0];
							interpG = fromRGB[1];
							interpB = fromRGB[2];
							maxError = err;
						}
						samples++;
					}
					conversions++;
				}
			}
			// samples counts channels, three per input color, so the second column is the mean
			// error per channel. The columns after it give the exact RGB, the approximate RGB and
			// the input at the largest error.
			System.out.println("" + i + "\t" + maxError + "\t" + (cumError / samples) + "\t" + maxColorsR + "\t" + maxColorsG + "\t" + maxColorsB + "\t" + maxR + "\t" + maxG
					+ "\t" + maxB + "\t" + interpR + "\t" + interpG + "\t" + interpB);
		}
		long t21 = System.currentTimeMillis();
		System.out.println("Conversion time using ICC_ColorSpace = " + ((t21 - t2) * 0.001) + " seconds");
		System.out.println("Conversions: " + conversions);
	}

	public static void main(String[] args) {
		// The built-in sRGB space is an ICC_ColorSpace in the standard library, so it passes the
		// check in forColorSpace.
		testConversion(ColorSpace.getInstance(ColorSpace.CS_sRGB));
	}

}
