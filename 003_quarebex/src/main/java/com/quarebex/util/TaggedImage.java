package com.quarebex.util;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

/** This class extends BufferedImage to add back the ability to set and
 * get properties on an image object.
 */
public class TaggedImage extends BufferedImage {
    
    /**
     * This is the same table handed to the superclass, kept so putProperty can add entries after
     * construction.
     */
    Hashtable properties = null;
    
    private TaggedImage (ColorModel cm, WritableRaster raster, boolean x, Hashtable properties) {
        super(cm, raster, x, properties);
        this.properties = properties;
    }
    
    public Object putProperty (String name, Object o) {
        // properties is non-null for every image built by fromImage.
        return properties.put(name, o);
    }
    
    @Override
    public Object getProperty (String name) {
        Object result = null;
        if (properties != null) {
            result = properties.get(name);
        }
        return (result != null) ? result : UndefinedProperty;
    }
    
    @Override
    public String[] getPropertyNames () {
        // Every key must be a String, or the cast below throws ClassCastException.
        Object[] names = properties.keySet().toArray( );
        System.out.println("length of names = " + names.length);
        for (Object o : names) {
            System.out.println("o = " + o);
        }
        String[] result = new String[names.length];
        for (int i=0; i<names.length; i++) {
            result[i] = (String) names[i];
        }
        return result;
    }
    
    /**
     * An image that is already a TaggedImage is returned as is. Otherwise the new image
     * shares bi's raster and color model, so pixel writes show in both. Properties are copied by
     * name into a new table.
     */
    public static TaggedImage fromImage (BufferedImage bi) {
        Hashtable properties = null;
        TaggedImage result = null;
        if (bi instanceof TaggedImage) {
            result = (TaggedImage) bi;
        }else {
            properties = new Hashtable();
            String[] propNames = bi.getPropertyNames();
            System.out.println("bi propNames = " + propNames);
            if (propNames != null) {
                for (String name : propNames) {
                    properties.put(name, bi.getProperty(name));
                }
            }
            ColorModel cm = bi.getColorModel();
            WritableRaster r = bi.getRaster();
            boolean x = bi.isAlphaPremultiplied();
            result = new TaggedImage(cm, r, x, properties);
        }
        return result;
    }
    
}
