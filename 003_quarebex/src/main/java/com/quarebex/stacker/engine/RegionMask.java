/*
 * Keeps a row-major boolean mask of valid pixels together with a bounding rectangle. The rectangle
 * can be queried only while no pixel has been marked invalid since the last reset() or
 * markValid().
 */
package com.quarebex.stacker.engine;

import java.awt.Rectangle;
import java.util.Arrays;

//This class allows performance optimization by specifying
//some pixels as filled in and some empty.
public class RegionMask {
	int width;
	int height;
	Rectangle validRectangle;
	boolean dirty; //flag to indicate whether a query of the valid rectangle makes sense

	public RegionMask(int width, int height) {
		this.width=width;
		this.height=height;
		// Index is row*width+column; width*height is int arithmetic, so very large sizes overflow.
		validMask = new boolean[this.width*this.height];
		validRectangle = new Rectangle();
		reset();
	}

	/**
	 * Marks every pixel valid and makes the whole region the valid rectangle.
	 */
	public void reset() {
		Arrays.fill(validMask, true);
		validRectangle.setBounds(0, 0, width,height);
		dirty = false;
	}

	/**
	 * Returns the valid rectangle; throws if pixels were marked invalid since it was set.
	 */
	public Rectangle getValidRectangle() {
		if (dirty) {
			throw new RuntimeException("getValidRectangle query on a dirty ValidRegionDescriptor");
		}
		return validRectangle;
	}

	/* Marks the specified rectangle as valid and makes it the valid rectangle.
	 */
	public void markValid(int x, int y, int w, int h) {
		// Marks the rectangle valid and clears dirty even if pixels outside it were set invalid.
		// Coordinates outside the mask throw ArrayIndexOutOfBoundsException.
		validRectangle.setBounds(x,y,w,h);
		for (int i = y; i < y + h; i++) {
			for (int j = x; j < x + w; j++) {
				validMask[i * width + j] = true;
			}
		}
		dirty = false;
	}

	/**
	 * u is the row and v the column: with width 10, (2,3) reads index 23.
	 */
	public final boolean isValid(int u, int v) {
		int CELLBITS = 1;
		return validMask[u * width + v];
	}

	public final void setValid(int u, int v, boolean state) {
		validMask[u * width + v] = state;
		// Setting a pixel true never clears dirty; only reset() or markValid() does.
		if (!state) {
			dirty = true; //if we need to change some true values to false, we're dirty
		}
	}

	/**
	 * Not implemented; always throws.
	 */
	public void computeValidRectangle() {
		throw new RuntimeException("ValidRegionDescriptor.computeValidRectangle is not implemented!");
	}

	boolean[] validMask;
}
