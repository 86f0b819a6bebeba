package com.quarebex.stacker.engine;

import java.awt.Rectangle;
import java.util.Arrays;

/**
 * Per-pixel valid flags stored row-major in width*height entries, plus a bounding rectangle that
 * is only reported while no flag has been cleared.
 */
public class ValidRegionDescriptor {

  int width, height;
  Rectangle validRectangle;
  boolean dirty;
  boolean[] valid;

  public ValidRegionDescriptor( int width, int height ) {
    this.width = width;
    this.height = height;
    valid = new boolean[this.width*this.height];
    validRectangle = new Rectangle();
    reset();
  }

  /** Declare entire region valid */
  public void reset() {
    Arrays.fill( valid, true );
    validRectangle.setBounds( 0, 0, width, height );
    dirty = false;
  }

  /** Returns the valid rectangle; fails if the region is dirty */
  public Rectangle getValidRectangle() {
    if (dirty)
      throw new RuntimeException("getValidRectangle query on a dirty ValidRegionDescriptor");
    // This is the internal Rectangle itself, so changes made by the caller alter the descriptor.
    return validRectangle;
  }

  /** Declare the region enclosed by the given rectangle as valid */
  public void markValid( int x0, int y0, int w, int h ) {
    // Replaces the rectangle and sets the flags inside it; flags outside keep their values. The
    // rectangle must lie within width by height.
    validRectangle.setBounds( x0, y0, w, h );
    for( int y = y0; y < y0+h; y++ )
      for( int x = x0; x < x0+w; x++ )
        valid[y*width+x] = true;
    dirty = false;
  }

  /** Test if a single point is marked valid */
  public final boolean isValid( int row, int col ) {
    return valid[row*width+col];
  }

  public final void setValid( int row, int col, boolean b ) {
    valid[row*width+col] = b;
    // Clearing any flag makes getValidRectangle throw until reset or markValid.
    if (!b)
      dirty = true;
  }

  public void computeValidRectangle() {
    throw new RuntimeException("ValidRegionDescriptor.computeValidRectangle is not implemented!");
  }

}
