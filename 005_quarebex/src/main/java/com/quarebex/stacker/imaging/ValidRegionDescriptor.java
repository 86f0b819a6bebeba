package com.quarebex.stacker.imaging;

import java.awt.Rectangle;
import java.util.Arrays;

/**
 * Tracks which pixels of an image are valid, together with a valid rectangle.
 */
public class ValidRegionDescriptor
{
int width, height;
Rectangle validRect;
/** true if any invalid pixels exist. */
boolean dirty;
/**
 * One flag per pixel, and true means valid.
 */
boolean[] validMask;

public ValidRegionDescriptor (int width, int height)
	{
	this.width = width;
	this.height = height;
	
	validMask = new boolean[this.width * this.height];
	validRect = new Rectangle ();
	reset ();
	}

/**
 * Set all pixels as being valid.
 */
public void reset ()
	{
	Arrays.fill (validMask, true);
	validRect.setBounds (0, 0, width, height);
	dirty = false;
	}


/**
 * @return the valid rectangle
 */
public Rectangle getValidRectangle ()
	{
	// Any pixel marked invalid since the last reset or markValid blocks this query.
	if (dirty)
		throw new RuntimeException ("getValidRectangle query on a dirty ValidRegionDescriptor");
	// Returns the internal Rectangle itself, so changes by the caller alter this descriptor.
	return validRect;
	}


/**
 * Mark a rectangle as being valid and make it the valid rectangle.
 * @param x0
 * @param y0
 * @param vWidth
 * @param vHeight
 */
public void markValid (int x0, int y0, int vWidth, int vHeight)
	{
	// The rectangle must lie inside width x height, or the mask index goes out of range.
	validRect.setBounds (x0, y0, vWidth, vHeight);
	for (int y = y0; y < y0 + vHeight; y++)
		{
		for (int x = x0; x < x0 + vWidth; x++)
			validMask[y * width + x] = true;
		}
	// Pixels outside the rectangle keep their flags, yet dirty is cleared anyway.
	dirty = false;
	}


/**
 * @param x
 * @param y
 * @return true if the pixel is valid
 */
public final boolean isValid (int x, int y)
	{ return validMask[x * width + y]; }


/**
 * Mark the given point as being valid or invalid.
 * @param x
 * @param y
 * @param value
 */
public final void setValid (int x, int y, boolean value)
	{
	validMask[x * width + y] = value;
	if (value == false)
		dirty = true;
	}


/**
 * Recompute the valid rectangle. Not implemented; always throws.
 */
public void computeValidRectangle ()
	{
	throw new RuntimeException ("ValidRegionDescriptor.computeValidRectangle is not implemented!");
	}


}
