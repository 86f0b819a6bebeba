/*
 * Draws a set of concentric ring dials around one center, each with a round handle the user drags
 * around to turn it, and turns that motion into per-dial angle changes. A mouse press picks the
 * dial whose handle is under the pointer. Each drag step then updates that dial's unwrapped angle,
 * notifies every registered ChangeListener with the panel as source, and repaints. Listeners pull
 * the change since their last read through getDeltas, so reading consumes the accumulated motion.
 * The "Fine" caption sits at the shared center.
 */
package com.quarebex.stacker.gui.stackshot;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FocusDials extends JPanel {
  /**
   * Refers to the panel from inside the anonymous mouse listeners, where this would be the
   * adapter.
   */
  FocusDials self;
  
  /**
   * One ring: angleDegrees is where the handle is drawn, within atan2's range, while
   * accumulatedAngle keeps adding wrapped steps so full turns are counted; lastReportedAngle marks
   * what takeDelta has already handed out.
   */
  class Dial {
    int centerX, centerY;
    int innerRadius, outerRadius;
    double handleX, handleY;
    double angleDegrees;
    double accumulatedAngle;
    double lastReportedAngle;
    double handleRadius;
    Dial( int centerX, int centerY, int innerRadius, int outerRadius, int angleDegrees ) {
      handleRadius = 8;
      this.centerX = centerX;
      this.centerY = centerY;
      this.innerRadius = innerRadius;
      this.outerRadius = outerRadius;
      this.angleDegrees = angleDegrees;
      accumulatedAngle = 0;
      lastReportedAngle = 0;
    }
    void draw( Graphics2D g2 ) {
      drawCircle( g2, centerX, centerY, outerRadius, false );
      double s = Math.sin( ( angleDegrees * 2 * Math.PI ) / 360 );
      double c = Math.cos( ( angleDegrees * 2 * Math.PI ) / 360 );
      // Angle 0 puts the handle straight above the center and positive angles move it left, 12
      // pixels in from the outer edge; e.g. at 90 degrees handleX is centerX minus outerRadius
      // plus 12.
      handleX = centerX - s * ( outerRadius - 12 );
      handleY = centerY - c * ( outerRadius - 12 );
      drawCircle( g2, handleX, handleY, handleRadius, true );
      double x1 = centerX - s * ( innerRadius + 1 );
      double y1 = centerY - c * ( innerRadius + 1 );
      double x2 = centerX - s * ( outerRadius - 1 );
      double y2 = centerY - c * ( outerRadius - 1 );
      g2.setStroke( new BasicStroke( 2 ) );
      g2.draw( new Line2D.Double( handleX, handleY, x2, y2 ) );
    }
    boolean hitTest( MouseEvent e ) {
      // Tests the panel's mouseX and mouseY, not the event, so mousePressed must store them first;
      // the hit area is a square reaching handleRadius pixels each way from the handle's last
      // drawn position.
      boolean handleHit = ( Math.abs( handleX - mouseX ) < handleRadius && Math.abs( handleY - mouseY ) < handleRadius );
      return handleHit;
    }
    void drag( MouseEvent e ) {
      // Uses the same convention as draw: a pointer straight above the center gives 0, and one
      // directly to its left gives 90.
      double newAngleDegrees = Math.atan2( centerX - e.getX(), centerY - e.getY() ) * 180 / Math.PI;
      double angleDelta = newAngleDegrees - angleDegrees;
      // Brings the step into -180..180 so that crossing the atan2 seam does not count as a
      // near-full turn: going from 170 to -170 gives -340, corrected to +20.
      if ( angleDelta > 180.0 ) angleDelta = -360.0 + angleDelta;
      if ( angleDelta < -180.0 ) angleDelta = 360.0 + angleDelta;
      accumulatedAngle += angleDelta;
      angleDegrees = newAngleDegrees;
    }
    double takeDelta() {
      // Change since the previous call; the first call returns everything since construction.
      double delta = accumulatedAngle - lastReportedAngle;
      lastReportedAngle = accumulatedAngle;
      return delta;
    }
  }
  JLabel fineLabel = new JLabel( "Fine" );
  Vector<Dial> dials;
  Dial activeDial;
  int mouseX, mouseY;
  int innerRadius;
  int centerX, centerY;
  Vector<ChangeListener> listeners;
  FocusDials( int numDials, int dialWidth ) {
    fineLabel.setName( "Focus Dials Fine Label" );
    self = this;
    dials = new Vector<Dial>();
    listeners = new Vector<ChangeListener>();
    // The center is one dialWidth past the outermost ring's edge; with 3 dials of width 30 it is
    // 120, the rings span 30-60, 60-90 and 90-120, and the preferred size is 245.
    centerX = dialWidth * ( numDials + 1 );
    centerY = dialWidth * ( numDials + 1 );
    innerRadius = (int)( dialWidth * 0.4 );
    for ( int i = 0; i < numDials; i++ ) {
      int outerRadius = ( i + 1 ) * dialWidth;
      Dial dial = new Dial( centerX, centerY, outerRadius, outerRadius + dialWidth, 0 );
      dials.add( dial );
    }
    activeDial = null;
    addMouseListener( new MouseAdapter() {
      public void mousePressed( MouseEvent e ) {
        mouseX = e.getX();
        mouseY = e.getY();
        // Every dial is tested and the last hit wins, so where handles overlap the later, outer
        // dial is taken.
        for ( Dial dial : dials ) {
          if ( dial.hitTest( e ) ) {
            activeDial = dial;
          }
        }
      }
      public void mouseReleased( MouseEvent e ) {
        activeDial = null;
      }
    } );
    addMouseMotionListener( new MouseMotionAdapter() {
      public void mouseDragged( MouseEvent e ) {
        if ( activeDial != null ) {
          activeDial.drag( e );
          // Listeners are told after the dial has moved, so a getDeltas call from one of them
          // already sees this step.
          for ( ChangeListener l : listeners ) {
            l.stateChanged( new ChangeEvent( self ) );
          }
          self.repaint();
        }
        // Kept up to date even when no dial is active.
        mouseX = e.getX();
        mouseY = e.getY();
        e.consume();
      }
    } );
    setPreferredSize( new Dimension( 2 * centerX + 5, 2 * centerY + 5 ) );
    setMinimumSize( new Dimension( 2 * centerX + 5, 2 * centerY + 5 ) );
  }
  void drawCircle( Graphics2D g2, double x, double y, double r, boolean filled ) {
    g2.setStroke( new BasicStroke( 1 ) );
    g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
    g2.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
    Ellipse2D.Double circle = new Ellipse2D.Double( x - r, y - r, 2*r, 2*r );
    if ( filled ) {
      g2.fill( circle );
    } else {
      g2.draw( circle );
    }
  }
  
  public void paintComponent( Graphics g ) {
    Graphics2D g2 = (Graphics2D)g;
    super.paintComponent( g );
    g2.setColor( Color.black );
    for ( Dial dial : dials ) {
      dial.draw( g2 );
    }
    Font f = fineLabel.getFont();
    f = f.deriveFont( AffineTransform.getScaleInstance( 1.0, 1.0 ) );
    g2.setFont( f );
    Rectangle2D r2d = f.getStringBounds( "Fine", g2.getFontRenderContext() );
    // Centers the caption horizontally on the dial center and drops the baseline by half the text
    // height.
    g2.drawString( "Fine", (int)( centerX - r2d.getWidth() / 2.0 ), (int)( centerY + r2d.getHeight() / 2.0 ) );
  }
  public double[] getDeltas() {
    // One entry per dial in construction order, innermost first; each call resets what the next
    // call will see.
    double[] deltas = new double[ dials.size() ];
    for ( int i = 0; i < dials.size(); i++ ) {
      deltas[ i ] = dials.get( i ).takeDelta();
    }
    return deltas;
  }
  public void addChangeListener( ChangeListener listener ) {
    listeners.add( listener );
  }
  /**
   * Shows the dials in a frame and prints the angle deltas as they are dragged.
   */
  public static void main( String[] args ) {
    SwingUtilities.invokeLater( new Runnable() {
      public void run() {
        JFrame frame = new JFrame() {
          // Exits the program when the window is closed.
          protected void processWindowEvent( WindowEvent e ) {
            if ( e.getID() == WindowEvent.WINDOW_CLOSING ) {
              System.exit( 0 );
            }
          }
        };
        Container contentPane = frame.getContentPane();
        contentPane.setLayout( new BorderLayout() );
        
        JPanel contentBox = new JPanel( new BorderLayout() );
        FocusDials dialsPanel = new FocusDials( 3, 30 );
        dialsPanel.addChangeListener( new ChangeListener() {
          @Override
          public void stateChanged( ChangeEvent e ) {
            double[] deltas = ( (FocusDials)e.getSource() ).getDeltas();
            System.out.print( "deltas = " );
            for ( int i = 0; i < deltas.length; i++ ) {
              System.out.print( deltas[ i ] + " " );
            }
            System.out.println();
          }
        } );
        contentBox.add( dialsPanel, BorderLayout.CENTER );
        contentPane.add( contentBox, BorderLayout.CENTER );
        
        frame.pack();
        frame.setVisible( true );
      }
    } );
  }
}
