/*
 * Mutable float holder, with a copy constructor that takes over another instance's value.
 */
package com.quarebex.stacker.gui.tool;

public class BrushSize {
  float value;
  
  public float getValue() { return value; }
  public void setValue(float newValue) { value = newValue; }
  
  public BrushSize() {
  }
  
  public BrushSize(BrushSize that) {
    value = that.value;
  }
}
