/*
 * Debug helpers that copy a double or float array into a new array of another length, and that
 * print an image's mean Y value with the index of the last NaN found.
 */
package com.quarebex.debug;

import com.quarebex.stacker.engine.Canvas;
import com.quarebex.util.ArrayFactory;

public class ArrayUtils {

	public static double[] resize(double[] oldArray, int newSize) {
		double[] newArray = ArrayFactory.newDoubleArray(newSize);
		// Shrinking keeps the first newSize values, and growing zero-fills the tail; for example,
		// [a,b,c] resized to 5 gives [a,b,c,0,0].
		int numToCopy = Math.min(newSize, oldArray.length);
		for (int i=0; i<numToCopy; i++) {
			newArray[i] = oldArray[i];
		}
		for (int i=numToCopy; i<newSize; i++) {
			newArray[i] = 0;
		}
		return newArray;
	}

	public static float[] resize(float[] oldArray, int newSize) {
		float[] newArray = ArrayFactory.newFloatArray(newSize);
		int numToCopy = Math.min(newSize, oldArray.length);
		for (int i=0; i<numToCopy; i++) {
			newArray[i] = oldArray[i];
		}
		for (int i=numToCopy; i<newSize; i++) {
			newArray[i] = 0;
		}
		return newArray;
	}

	public static void printMeanY(Canvas image, String tag) {
		float meanF = 0;
		float[] pixIData = image.getY();
		int height = image.getHeight();
		int width = image.getWidth();
		int lim = height * width;
		int nanAt = -1;
		// Sums all height*width Y samples. A single NaN makes the mean NaN, and nanAt keeps the
		// last NaN index, or -1 if there is none.
		for (int i=0; i<lim; i++) {
			if (Float.isNaN(pixIData[i])) {
				nanAt = i;
			}
			meanF += pixIData[i];
		}

		System.out.println("ArrayUtils:printMeanY "+tag
				+", h="+height+", w="+width+", mean Y = "+(meanF/lim)
				+", nanAt = "+nanAt);
	}
}
