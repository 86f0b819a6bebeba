/*
 * Builds a grid of labeled numeric fields for a stereo shift calculator and keeps them consistent:
 * editing one field saves it to a GuiProperties object and recomputes the fields that depend on
 * it. Sensor width and magnification give stack width, step size times frame count gives stack
 * depth, and stack width, stack depth and either the angle or the X shift give the other of that
 * pair. Each ParameterField parses its own text and calls its change listener on a valid commit.
 * Recomputed values go through setValue, which commits again, so one edit can cascade along the
 * chain; the updating flag silences the listeners while values are being loaded.
 */
package com.quarebex.stacker.gui.stereocalculator;

import com.quarebex.util.GuiProperties;
import com.quarebex.stacker.engine.AppContext;
import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.PreferenceDefaults;

import java.awt.Color;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.NumberFormat;
import java.text.ParsePosition;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The panel that displays the stereo shift calculator
 *  
 */
public class StereoCalculatorPanel extends JPanel {

  StereoCalculatorPanel panelSelf = this;
  // Default properties, used until setProperties is called.
  GuiProperties properties = new GuiProperties();
  
  /** Set this to 'true' while we are programmatically updating the fields. */
  boolean updating = true;
  
  /**
   * Each field's key is the PreferenceDefaults name it was built with, and loadField and saveField
   * use that key for the property.
   */
  ParameterField sensorWidth;
  ParameterField magnification;
  ParameterField stackWidth;
  ParameterField stepSize;
  ParameterField frameCount;
  JButton fromProjectButton;
  ParameterField stackDepth;
  ParameterField angleOffAxis;
  ParameterField shiftInX;
  
  GridBagConstraints gridConstraints;

  public StereoCalculatorPanel() {
    super(new GridBagLayout());
    initConstraints();
    sensorWidth = addRow("Sensor width","mm", PreferenceDefaults.stereoSensorWidth);
    magnification = addRow("Magnification" ,"" ,PreferenceDefaults.stereoMagnification);
    stackWidth = addRow("Stack width"  ,"mm", PreferenceDefaults.stereoStackWidth);
    stepSize = addRow("Step size"    ,"mm", PreferenceDefaults.stereoStepSize);
    // We add in a button to get the number of frames from the current project.
    gridConstraints.gridx++;
    fromProjectButton = new JButton("P");
    panelSelf.add(fromProjectButton,gridConstraints);
    frameCount = addRow("Number of frames","", PreferenceDefaults.stereoNumberOfFrames);
    stackDepth = addRow("Stack depth","mm", PreferenceDefaults.stereoStackDepth);
    angleOffAxis = addRow("Angle off axis","degrees", PreferenceDefaults.stereoAngleOffAxis);
    shiftInX = addRow("Shift in X"  ,"%", PreferenceDefaults.stereoShiftPercentageInX);
    // Set up the behavior of our "P" button.
    fromProjectButton.addActionListener(new ActionListener() {
      
      @Override
      public void actionPerformed(ActionEvent e) {
        MainFrame mainFrm = MainFrame.getInstance();
        // Find AppContext
        AppContext currAppContext = mainFrm.getStackEngine();
        // If it's null, do nothing.
        if (currAppContext == null) return;
        // Set the frame count from the project's frame count
        frameCount.setValue(currAppContext.getFrames().size());
      }
    });
    fromProjectButton.setToolTipText("Set number of frames from current project.");
    
    sensorWidth.setChangeListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Each listener below follows the same pattern: ignore programmatic loads, store the
        // committed field, then recompute whatever depends on it.
        if (updating) return;
        saveField(sensorWidth);
        // For example, a sensor width of 36 and a magnification of 3 give a stack width of 12, and
        // that new width then fires the stack width listener in turn.
        updateStackWidth();
      }
    });
    magnification.setChangeListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (updating) return;
        saveField(magnification);
        updateStackWidth();
      }
    });
    stackWidth.setChangeListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (updating) return;
        saveField(stackWidth);
        // Since stack width has changed but magnification has not, we update
        // magnification and leave stack width unchanged.
        updateDerived();
        // When this edit came from updateStackWidth, the magnification recomputed here matches the
        // current one within the tolerance, so it is not rewritten and the cascade stops.
        updateMagnification();
      }
    });
    stepSize.setChangeListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (updating) return;
        saveField(stepSize);
        updateStackDepth();
      }
    });
    frameCount.setChangeListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (updating) return;
        saveField(frameCount);
        updateStackDepth();
      }
    });
    stackDepth.setChangeListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (updating) return;
        saveField(stackDepth);
        // Only one of the pair is computed: updateShift needs a valid angle while updateAngle
        // needs an empty one, so a filled angle drives the shift and otherwise the shift drives
        // the angle.
        updateDerived();
      }
    });
    angleOffAxis.setChangeListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (updating) return;
        saveField(angleOffAxis);
        updateShift();
      }
    });
    shiftInX.setChangeListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (updating) return;
        saveField(shiftInX);
        updateAngle();
      }
    });
    updating = false;
  }

  /**
   * Clears the field first, so a key missing from the properties leaves it empty rather than
   * showing the value from the previous properties object.
   */
  private void loadField(ParameterField field) {
    String key = field.getKey();
    field.reset();
    if (properties.containsKey(key)) {
      properties.getProperty(key);
      field.setValue(properties.getFloat(key));
    }
  }

  /**
   * An empty field is valid but not parsed, so isValid is false and the key is removed. Values are
   * stored as float, so some precision may be lost.
   */
  private void saveField(ParameterField field) {
    if (field.isValid()) {
      properties.setFloat(field.getKey(), (float)field.getValue());
    } else {
      properties.remove(field.getKey());
    }
  }
  
  /**
   * The given object is kept and is written to by later edits. The fields are only loaded here and
   * nothing is recomputed, because updating suppresses the listeners that setValue triggers.
   */
  public void setProperties(GuiProperties properties) {
    updating = true;
    this.properties = properties;
    loadField(sensorWidth);
    loadField(magnification);
    loadField(stackWidth);
    loadField(stepSize);
    loadField(frameCount);
    loadField(stackDepth);
    loadField(angleOffAxis);
    loadField(shiftInX);
    updating = false;
  }
  
  private void updateDerived() {
    updateShift();
    updateAngle();
  }

  private void updateMagnification() {
    // Skips a zero or negative stack width, so this division never divides by zero.
    if (sensorWidth.isValid() && stackWidth.isValid() && (stackWidth.getValue()>0)) {
      double newMag = sensorWidth.getValue() / stackWidth.getValue();
      if (magnification.isValid() && (magnification.getValue() != 0)) {
        // Rewrites magnification only when the ratio differs by more than 0.01%. For example, 36 /
        // 12 = 3 against a shown 3 gives a difference of 0 and nothing changes. This keeps the
        // stack width and magnification listeners from re-triggering each other forever.
        if (Math.abs(1 - newMag / magnification.getValue()) > 0.0001) {
          magnification.setValue(newMag);
        }
      } else {
        magnification.setValue(newMag);
      }
    } 
  }
  
  private void updateAngle() {
    // Fills the angle only while the angle field is empty, so an angle the user typed is never
    // overwritten from the shift.
    if (stackWidth.isValid() && stackDepth.isValid() && shiftInX.isValid() && !angleOffAxis.isValid()) {
      double stackWidth = this.stackWidth.getValue();
      double stackDepth = this.stackDepth.getValue();
      // theta in degrees = atan(percent shift / ((stack depth / stack width) * 100)) * 180 / pi
      double theta = (Math.atan(shiftInX.getValue() / ((stackDepth/stackWidth)*100)) * 180 / 3.14159265358979323846);
      angleOffAxis.setValue(theta);
    }
  }

  private void updateShift() {
    if (stackWidth.isValid() && stackDepth.isValid() && angleOffAxis.isValid()) {
      double stackWidth = this.stackWidth.getValue();
      double stackDepth = this.stackDepth.getValue();
      // Inverse of the formula in updateAngle() above.
      double shift = Math.tan(angleOffAxis.getValue()* 3.14159265358979323846 / 180.0) * (stackDepth / stackWidth) * 100;
      shiftInX.setValue(shift);
    }
  }

  private void updateStackWidth() {
    if (sensorWidth.isValid() && magnification.isValid()) {
      double sensorWidth = this.sensorWidth.getValue();
      double magnification = this.magnification.getValue();
      // A zero magnification leaves stack width unchanged, but the shift is still recomputed from
      // the current width.
      if (magnification != 0) {
          stackWidth.setValue(sensorWidth / magnification);
      }
    }
    updateShift();
  }
  
  private void updateStackDepth() {
    if (stepSize.isValid() && frameCount.isValid()) {
      double step = this.stepSize.getValue();
      double frames = this.frameCount.getValue();
      // For example, a step of 0.05 mm times 40 frames gives a stack depth of 2 mm. Setting it
      // fires the stack depth listener, which recomputes the shift or the angle.
      stackDepth.setValue(step * frames);
    }
    updateShift();
  }
  
  private void initConstraints() {
    gridConstraints = new GridBagConstraints();
    gridConstraints.anchor = GridBagConstraints.LINE_START;
    gridConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridConstraints.insets = new Insets(4,4,4,4);
    gridConstraints.weightx = 0;
    
    gridConstraints.gridx = 0;
    gridConstraints.gridy = 0;
    
  }
  
  /**
   * Lays out label, text field and units in columns 0 to 2 of the current row, then moves to the
   * next row. Rows therefore appear in the order the constructor calls this.
   */
  private ParameterField addRow(String label, String units, String key) {
    ParameterField field = new ParameterField(key);
    field.label = label;
    gridConstraints.gridx = 0;
    panelSelf.add(new JLabel(label + "   "), gridConstraints);
    gridConstraints.gridx++;
    panelSelf.add(field.getTextField(), gridConstraints);
    gridConstraints.gridx++;
    panelSelf.add(new JLabel("   " + units), gridConstraints);
    gridConstraints.gridy++;
    return field;
  }
  
  
  /**
   * Wraps one text field together with its last parsed value and its validity. valid means the
   * text is empty or fully numeric, and parsed means it actually holds a number.
   */
  private class ParameterField {

    String title;
    
    JTextField textField;

    String label;

    Color normalBackground;

    Color errorBackground;

    double value;

    boolean parsed = false;

    boolean valid = false;

    ActionListener changeListener;
    
    NumberFormat format;

    ParameterField(String title) {
      textField = new JTextField(10);
      normalBackground = textField.getBackground();
      // For example, a white background of (255,255,255) has red above 127, so the following
      // branch applies and gives (255,191,191). A dark background gets 128 added to its red
      // channel instead, capped at 255.
      errorBackground = new Color(Math.min(255, normalBackground.getRed() + 128), normalBackground.getGreen(), normalBackground.getBlue());
      if (normalBackground.getRed() > 127) {
        errorBackground = new Color(normalBackground.getRed(), (int) (0.75 * normalBackground.getGreen()), (int) (0.75 * normalBackground.getBlue()));
      }
      textField.addActionListener(
        new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            // Enter commits the field, then walks up the parents until one has a focus traversal
            // policy, and moves focus to the next component. The focus loss that follows commits
            // again.
            commit();
            Container parent = textField.getParent();
            FocusTraversalPolicy policy = null;
            while (policy==null) {
              policy = parent.getFocusTraversalPolicy();
              if (policy==null)
                parent = parent.getParent();
            }
            policy.getComponentAfter(parent,textField).requestFocus();
          }
        }
      );
      textField.addFocusListener(
        new FocusAdapter() {
          @Override
          public void focusLost(FocusEvent e) {
            commit();
          }
        }
      );
      this.title = title;
      format = NumberFormat.getInstance();

    }

    void commit() {
      // Invalid text leaves the tinted background in place and skips the listener. Empty text
      // counts as valid, so clearing a field still notifies the listener, which removes the saved
      // key.
      validate();
      if (valid) {
        textField.setBackground(normalBackground);
        changeListener.actionPerformed(null);
      }
    }

    JTextField getTextField() {
      return textField;
    }

    void setChangeListener(ActionListener l) {
      changeListener = l;
    }

    void validate() {
      valid = false;
      String value = textField.getText().trim();
      if ("".equals(value)) {
        valid = true;
        parsed = false;
      } else {
        ParsePosition position = new ParsePosition(0);
        Number number = format.parse(value, position);
        // The parse must consume the whole trimmed text. For example, "12abc" stops at index 2, so
        // it is rejected rather than read as 12.
        if (number != null && position.getIndex() == value.length()) {
          this.value = number.doubleValue();
          valid = true;
          parsed = true;
        } else {
          valid = false;
          textField.setBackground(errorBackground);
        }
      }
    }
    
    boolean isValid() {
      return (valid && parsed);
    }
    
    double getValue() {
      return value;
    }
    
    /**
     * Format the given value and show it.
     * 
     * @param value
     *          The value to be formatted and displayed
     */
    void setValue(double value) {
      this.value = value;
      String formatted = format.format(value);
      // Only the first six characters of the formatted text are kept. Because setText commits,
      // validate reparses that text and replaces the value with the shortened number actually
      // shown.
      setText(formatted.substring(0,Math.min(formatted.length(),6)));
    }  
    
    void setText(String text) {
      textField.setText(text);
      textField.repaint();
      commit();
    }

    /* Set the text field to bland and empty. Used when no value is present. */
    void reset() {
      // Leaves valid true but parsed false, so isValid reports no value and the error tint is not
      // applied.
      textField.setText("");
      validate();
    }

    String getKey() {
      return title;
    }
  }

}
