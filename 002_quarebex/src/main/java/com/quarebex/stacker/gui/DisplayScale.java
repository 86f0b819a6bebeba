package com.quarebex.stacker.gui;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

////////////////////////////////////////////////////////////////////////////////////////////////////
// DisplayScale
//
// This class encapsulates the concept of displays with different dpi settings, in which case the 
// physical and logical pixel sizes are different.  It provides methods to calculate and convert 
// between the two forms of pixel measurements used by different classes.
//
////////////////////////////////////////////////////////////////////////////////////////////////////

public class DisplayScale
  {
  /**
   * -99.0 marks "not yet detected"; detectScale computes the value once and caches it.
   */
  static double detectedScale = -99.0;
  static double uiScale = 1.0;
  
  // static initializer
  static
    {
    // uiScale stays 1.0 on JRE 8 or older and on macOS. Elsewhere it takes the detected scale,
    // fixed once at class load.
    if ( ComputerConfiguration.isJRE8orBelow() || ComputerConfiguration.isMacOSX() )
      uiScale = 1.0;
    else
      uiScale = detectScale();
    }
  
  
  // attempts to detect and return the physical scaling of the display screen
  public static double detectScale()
    {
    if ( detectedScale==-99.0 )
      {
      // This default remains if there are no screen devices or if detection throws.
      detectedScale = 1.0;
      try
        {
        GraphicsDevice[] gds = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        for ( int i=0; i<gds.length;i++ )
          {
          GraphicsDevice gd = gds[i];
          System.out.println( "gd = " + gd );
          GraphicsConfiguration[] gc = gd.getConfigurations();
          for ( int j=0; j< gc.length; j++ )
            {
            System.out.println( "gc[i] = " + gc[j] );
            AffineTransform t = gc[j].getDefaultTransform();
            System.out.println( "defaultTransform = " + t );
            // Each configuration overwrites the previous one, so the last configuration of the
            // last device decides, e.g. 1.5 at 150%.
            detectedScale = t.getScaleX();
            System.out.println( "getBounds = " + gc[j].getBounds() );
            Rectangle bounds = gc[j].getBounds();
            AffineTransform defaultTx = gc[j].getDefaultTransform();
            AffineTransform normTx = gc[j].getNormalizingTransform();
            System.out.printf( "  bounds=%s  defaultTx=[%.3f %.3f %.3f %.3f]  normTx=[%.3f %.3f %.3f %.3f]%n",
                bounds, 
                defaultTx.getScaleX(), defaultTx.getShearX(), defaultTx.getShearY(), defaultTx.getScaleY(),                    
                normTx.getScaleX(), normTx.getShearX(), normTx.getShearY(), normTx.getScaleY() 
                );
            }
          }
        }
      catch ( Exception ex )
        {
        ex.printStackTrace( System.out );
        }
      }
    return detectedScale;
    }
  
  
  // overrides the autodetected value to force a specific scale factor instead
  public static void setDetectedScale( double newScale)
    {
    // This affects only later detectScale results. uiScale, and so every conversion, keeps its
    // value from class load.
    detectedScale = newScale;
    }
  
  
  // converts the physical size to the logical size
  public static int toLogical( int physical )
    {
    // Example at scale 1.5: 100 physical gives 66.67 + 0.5, truncated to 67.
    return (int) Math.floor( (double) physical / uiScale + 0.5 );
    }
  
  
  // converts the logical size to the physical size
  public static int toPhysical( int logical )
    {
    // Example at scale 1.5: 67 logical gives 100.5 + 0.5 = 101, so a round trip can drift by a
    // pixel.
    return (int) Math.floor( ((double) logical) * uiScale + 0.5 );
    }

  
  // converts a rectangle from physical coordinates to logical coordinates
  public static Rectangle toLogicalRect( Rectangle rect )
    {
    // Each field is converted separately, so the converted right edge can differ by one from
    // converting x + width.
    int x = toLogical( rect.x );
    int y = toLogical( rect.y );
    int width = toLogical( rect.width );
    int height = toLogical( rect.height );
    return new Rectangle( x, y, width, height );
    }

  
  // converts a rectangle from logical coordinates to physical coordinates
  public static Rectangle toPhysicalRect( Rectangle rect )
    {
    int x = toPhysical( rect.x );
    int y = toPhysical( rect.y );
    int width = toPhysical( rect.width );
    int height = toPhysical( rect.height );
    return new Rectangle( x, y, width, height );
    }
  
  }
