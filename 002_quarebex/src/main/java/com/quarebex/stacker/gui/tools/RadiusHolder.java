package com.quarebex.stacker.gui.tools;

/**  Holder for a brush radius, passed along with tool events.
 */
public class RadiusHolder {
   float radius;

/** Set, get **/
   public float getRadius() {
      return radius;
   }
   
   public void setRadius(float r) {
      radius = r;
   }
   
/** Create an empty holder */
   public RadiusHolder() {      
   }
   
/** Create a holder holding the same value as that supplied */
   public RadiusHolder(RadiusHolder other) {
      // Copying keeps a value that later changes to a shared holder will not touch.
      radius = other.radius;
   }
}
