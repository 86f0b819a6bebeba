/*
 * Shows a rail position as a labelled horizontal slider holding two values. Position is what the
 * user drags, drawn as a filled triangle under the bar; target is the position last reported by an
 * attached MotorController, drawn as an outline triangle above it. Drags are converted from pixels
 * to rail units and go through movePosition, which updates the label, notifies the change
 * listeners and repaints. After attachController, the controller's position callbacks refresh
 * target, and while setMoving(true) is in effect they also snap position to it without notifying.
 */
package com.quarebex.stacker.gui.stackshot;

import com.quarebex.stackshotcontroller.MotorController;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.GeneralPath;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RailPositionPanel extends JPanel implements MotorController.PositionListener {
  /**
   * The outer panel, reached by the slider's drag handler.
   */
  RailPositionPanel panel;
  boolean autoAdvance = false;
  class RailSlider extends JPanel {
    RailSlider () {
      addMouseListener( new MouseAdapter() {
        public void mousePressed( MouseEvent e ) {
          lastX = e.getX();
          lastY = e.getY();
          // Tests against the marker shape built on the last paint, so a press only starts a drag
          // on the triangle as last drawn.
          if ( positionMarker.contains( lastX, lastY ) ) {
            dragging = true;
          }
        }
        public void mouseReleased( MouseEvent e ) {
          dragging = false;
        }
      } );
      addMouseMotionListener( new MouseMotionAdapter() {
        public void mouseDragged( MouseEvent e ) {
          int x = e.getX();
          if ( dragging ) {
            if ( x < 0 ) x = 0;
            if ( x >= getWidth() ) x = getWidth() - 1;
            double dX = x - lastX;
            // Scales the pixel step to rail units: with the default -100..100 range and a
            // 300-pixel width, 10 pixels move position by about 6.667.
            dX = ( dX * ( maxValue - minValue ) ) / getWidth();
            panel.movePosition( dX );
          }
          // Updated even when not dragging, so each drag step is measured from the previous event.
          lastX = x;
          lastY = e.getY();
          e.consume();
        }
      } );
      this.setPreferredSize( new Dimension( 300, 20 ) );
    }
    int lastX, lastY;
    boolean dragging;
    float positionMarkerX, positionMarkerY;
    GeneralPath positionMarker = new GeneralPath();
    GeneralPath targetMarker = new GeneralPath();
    public void paintComponent( Graphics g ) {
      Graphics2D g2 = (Graphics2D)g;
      super.paintComponent( g );
      int width = getWidth();
      int height = getHeight();
      g2.setColor( Color.black );
      g2.fillRect( 0, height/2 - 2, width - 1, 5 );
      // Maps the value linearly across the width, so position 0 in the range -100..100 lands at
      // the middle.
      positionMarkerX = (float)( width * ( ( position - minValue ) / ( maxValue - minValue ) ) );
      positionMarkerY = height / 2 + 3;
      positionMarker.reset();
      positionMarker.moveTo( positionMarkerX, positionMarkerY );
      positionMarker.lineTo( positionMarkerX - 5, positionMarkerY + 13 );
      positionMarker.lineTo( positionMarkerX + 5, positionMarkerY + 13 );
      positionMarker.lineTo( positionMarkerX, positionMarkerY );
      g2.draw( positionMarker );
      g2.fill( positionMarker );
      float targetMarkerX = (float)( width * ( ( target - minValue ) / ( maxValue - minValue ) ) );
      float targetMarkerY = height / 2 - 3;
      targetMarker.reset();
      targetMarker.moveTo( targetMarkerX, targetMarkerY );
      targetMarker.lineTo( targetMarkerX - 3, targetMarkerY - 9 );
      targetMarker.lineTo( targetMarkerX + 3, targetMarkerY - 9 );
      targetMarker.lineTo( targetMarkerX, targetMarkerY );
      g2.draw( targetMarker );
    }
  }
  double position = 0;
  double minValue = -100, maxValue = 100;
  JLabel label;
  RailSlider slider;
  NumberFormat format = new DecimalFormat( "000.000" );
  double target;
  MotorController controller;
  RailPositionPanel() {
    super( new GridBagLayout() );
    panel = this;
    label = new JLabel();
    updateLabel();
    slider = new RailSlider();
    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.LINE_START;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets( 4, 4, 4, 4 );
    c.weightx = 0.0;
    c.gridx = 0;
    c.gridy = 0;
    this.add( label, c );
    c.gridx++;
    c.weightx = 1.0;
    c.fill = GridBagConstraints.BOTH;
    this.add( slider, c );
  }
  public void setRange( double minValue, double maxValue ) {
    // For example, setRange(5, 5) becomes the range 4..5.
    if ( minValue == maxValue ) minValue = maxValue - 1.0;  // Prevent divide by zero
    this.minValue = minValue;
    this.maxValue = maxValue;
    repaint();
  }
  public void setMoving( boolean autoAdvance ) {
    this.autoAdvance = autoAdvance;
  }
  /**
   * Every drag and setValue passes through here, so listeners fire. refresh and reset
   * change position without notifying.
   */
  void movePosition( double dX ) {
    position += dX;
    notifyChanged();
  }
  void notifyChanged() {
    updateLabel();
    for ( ChangeListener l : listeners ) {
      l.stateChanged( new ChangeEvent( this ) );
    }
    repaint();
  }
  void updateLabel() {
    // The text is fixed; the numeric position is not shown.
    label.setText( "<html><center>Rail<br>Position<br>(mm)</center></html>" );
  }
  Vector<ChangeListener> listeners = new Vector<ChangeListener>();
  public void addChangeListener( ChangeListener l ) {
    listeners.add( l );
  }
  public double getValue() {
    return position;
  }
  public void setValue( double p ) {
    movePosition( p - position );
  }
  public void refresh() {
    // Snaps the dragged value to the controller's target without notifying listeners.
    position = target;
    repaint();
  }
  public void reset() {
    target = 0;
    position = 0;
    repaint();
  }
  public void attachController( MotorController controller ) {
    this.controller = controller;
    controller.addListener( this );
  }
  @Override
  public void onPositionChanged() {
    // Target always follows the controller, while position follows it only when autoAdvance is
    // set.
    target = controller.getPosition();
    if ( autoAdvance ) refresh();
    repaint();
  }
}
