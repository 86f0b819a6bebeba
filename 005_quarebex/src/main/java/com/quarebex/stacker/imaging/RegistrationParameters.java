/*
 * Describes a similarity transform between images: x and y offsets as fractions of the image width
 * and height, a scale factor, a rotation in radians, and a bit mask of LIMIT_ flags. toAffine
 * turns these into an AffineTransform that scales and rotates about the image centre, then shifts
 * by the offsets converted to pixels. save and load write and read the five values through the XML
 * classes, and load resolves a reference entry to the instance already registered. main
 * round-trips shared and null entries through an in-memory XmlWriter and XmlStore and prints what
 * comes back.
 */
package com.quarebex.stacker.imaging;

import com.quarebex.util.xml.XmlStore;
import com.quarebex.util.xml.XmlEntry;
import com.quarebex.util.xml.XmlWritable;
import com.quarebex.util.xml.XmlWriter;

import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class RegistrationParameters implements XmlWritable {
   double xOffset, yOffset, scale, rotate;   // offsets are fractions of the image width and height.
   /**
    * Distinct powers of two, so they can be ORed into limitFlags; for example LIMIT_XOFFSET |
    * LIMIT_SCALE = 5.
    */
   public static int LIMIT_XOFFSET = 1;
   public static int LIMIT_YOFFSET = 2;
   public static int LIMIT_SCALE = 4;
   public static int LIMIT_ROTATE = 8;
   int limitFlags;
   
   /**
    * Zero offsets, scale 1 and no rotation make toAffine return the identity transform.
    */
   public RegistrationParameters() {
       set(0,0,1,0);
   }
   
   public RegistrationParameters(double xOffset, double yOffset, double scale, double rotate) {
       set(xOffset,yOffset,scale,rotate);
   }
   
   public RegistrationParameters(double xOffset, double yOffset, double scale, double rotate, int limitFlags) {
      set(xOffset,yOffset,scale,rotate,limitFlags);
   }
   
   /**
    * Built with the four-argument constructor, so the copy's limitFlags is 0 whatever this object
    * holds.
    */
   public RegistrationParameters copy() {
       return new RegistrationParameters(xOffset,yOffset,scale,rotate);
   }
   
   /**
    * Resets limitFlags to 0.
    */
   public void set(double xOffset, double yOffset, double scale, double rotate) {
       set(xOffset, yOffset, scale, rotate, 0);
   }
   
   public void set(double xOffset, double yOffset, double scale, double rotate, int limitFlags) {
       this.xOffset = xOffset;
       this.yOffset = yOffset;
       this.scale = scale;
       this.rotate = rotate;
       this.limitFlags = limitFlags;
   }

    public int getLimitFlags() {
        return limitFlags;
    }

   /**
    * Reuses at when given, resetting it to identity first, so callers can avoid allocating. On
    * points the steps apply in reverse order: move the centre to the origin, scale, rotate, move
    * back, then shift by the offsets. Example: w=100, h=50, xOffset 0.1, scale 2, rotate 0 maps
    * (50,25) to (60,25) and (0,0) to (-40,-25).
    */
   public AffineTransform toAffine(int w, int h, AffineTransform at) {
       if (at == null) {
          at = new AffineTransform();
       } else {
         at.setToIdentity();
       }
       double cx = w*0.5;
       double cy = h*0.5;
       at.translate(xOffset*w, yOffset*h);
       at.translate(cx, cy);
       if (rotate != 0.) {
           at.rotate(rotate);
       }
       at.scale(scale, scale);
       at.translate(-cx, -cy);
       return at;
   }

   public double getXOffset() {
       return xOffset;
   }

   public double getYOffset() {
       return yOffset;
   }

   public double getScale() {
       return scale;
   }

   public double getRotate() {
       return rotate;
   }

    @Override
   public String toString() {
      return "RegistrationParameters: xoffset = " + xOffset + ", yoffset = " + yOffset + ", scale = " + scale + ", rotate = " + rotate;
   }

   // Methods to support saving and loading to xml files.

   static String xOffsetKey = "XOffset";
   static String yOffsetKey = "YOffset";
   static String scaleKey = "Scale";
   static String rotateKey = "Rotate";
   static String limitFlagsKey = "LimitFlags";

   /**
    * Flags are written as an int and the rest as doubles, under the keys load reads.
    */
   public void save(XmlWriter writer) {
      writer.addDouble(xOffsetKey, xOffset);
      writer.addDouble(yOffsetKey, yOffset);
      writer.addDouble(scaleKey, scale);
      writer.addDouble(rotateKey, rotate);
      writer.addInt(limitFlagsKey, limitFlags);
   }

   /**
    * A reference entry yields the instance already registered. Otherwise the four doubles are
    * read, with LimitFlags optional and defaulting to 0 when missing, and the new object is
    * registered for later references. Any other failure is printed and null is returned, since tp
    * is assigned only after every read succeeds.
    */
   public static RegistrationParameters load(XmlStore store, String referenceName) {
      RegistrationParameters tp = null;
      try {
         XmlEntry entry = store.getEntry(referenceName);
         if (entry.isReference()) {
             tp = (RegistrationParameters) entry.getObject();
         } else {
             double xOffset = entry.readDouble(xOffsetKey);
             double yOffset = entry.readDouble(yOffsetKey);
             double scale = entry.readDouble(scaleKey);
             double rotate = entry.readDouble(rotateKey);
             int limitFlags = 0;
             try {
                limitFlags = entry.readInt(limitFlagsKey);
             } catch (XmlStore.XmlMissingException e) {
             }
             tp = new RegistrationParameters(xOffset, yOffset, scale, rotate, limitFlags);
             entry.register(tp);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      return tp;
   }

   /**
    * Writes one object under two shared names and three null entries, prints the XML, then loads
    * each name and prints the result, so shared and null handling can be checked by eye.
    */
   public static void main(String[] args) {
       RegistrationParameters tp = new RegistrationParameters();
       XmlWriter writer = new XmlWriter("TestXML");
       writer.addShared("TestParameters", tp);
       writer.addShared("TestParametersSecondRef", tp);
       writer.addShared("NullTest", (XmlWritable)null);
       writer.addShared("NullTest2", (XmlWritable)null);
       writer.addNested("NullTest3", (XmlWritable)null);
       byte[] bytes = null;
       try {
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         writer.write(stream);
         System.out.print(stream.toString());
         bytes = stream.toByteArray();
       } catch (Exception e) {
       }
       try {
         ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
         XmlStore store = new XmlStore(stream);
         RegistrationParameters tpNew = load(store, "TestParameters");
         System.out.println("tpNew = " + tpNew);
         RegistrationParameters tpNew2 = load(store, "TestParametersSecondRef");
         System.out.println("tpNew2 = " + tpNew2);
         RegistrationParameters null1 = load(store, "NullTest");
         System.out.println("null1 = " + null1);
         RegistrationParameters null2 = load(store, "NullTest2");
         System.out.println("null2 = " + null2);
         RegistrationParameters null3 = load(store, "NullTest3");
         System.out.println("null3 = " + null3);
         } catch (Exception e) {
           e.printStackTrace();
       }

   }

}
