/*
 * Builds a grid of linked numeric fields that estimate depth of field and focus-step size for
 * macro and micro work, recomputing dependent fields whenever one is committed. A ParamField
 * parses its text, stores the number under its preference key in the shared settings, then calls
 * its listener; that listener runs update methods which write other fields through setValue, and
 * those writes commit in turn. One edit therefore ripples from sensor and subject width through
 * magnification and effective aperture to both DOF results and the step size. The loading flag
 * turns storage and propagation off while saved values are restored.
 */
package com.quarebex.stacker.gui.dofcalculator;

import com.quarebex.util.GuiProperties;
import com.quarebex.stacker.gui.PreferenceDefaults;
import com.quarebex.stacker.gui.DesktopSupport;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;

public class DofPanel extends JPanel {

  DofPanel self = this;

  /**
   * applySettings replaces this with the caller's object by reference, so every later commit
   * writes straight into that object; until then writes go to this private empty instance.
   */
  GuiProperties settings = new GuiProperties();
  /**
   * Starts true so that fields built in the constructor neither store nor fire listeners; the
   * constructor sets it false at its end, and applySettings sets it true again while restoring.
   */
  boolean loading = true; // as opposed to user interaction

  ParamField sensorWidth;
  ParamField subjectWidth;
  ParamField magnification;
  ParamField lensAperture;
  JComboBox apertureMode;
  ParamField pupilRatio;
  JComboBox pupilMode;
  ParamField effectiveAperture;
  ParamField sensorPixels;
  ParamField pixelWidth;
  ParamField cocPixels;
  ParamField cocWidth;
  ParamField dofClassic;
  ParamField dofWave;
  ParamField stepOverlap;
  ParamField stepSize;
  JTextField noteField;
  
  /**
   * A single layout cursor shared by every add: addField and the combo-box placement move gridx
   * and gridy, so components must be added in display order.
   */
  GridBagConstraints constraints;
  Vector<ParamField> fieldList;
  
  public DofPanel() {
    super(new GridBagLayout());
    initConstraints();
    sensorWidth = addField("Sensor width (mm)", "mm", PreferenceDefaults.dofSensorWidthKey);
    subjectWidth = addField("Subject width (mm)", "mm", PreferenceDefaults.dofSubjectWidthKey);
    magnification = addField("Magnification", "", PreferenceDefaults.dofMagnificationKey);
    lensAperture = addField("Lens aperture", "", PreferenceDefaults.dofLensApertureKey);
    // Index 0 is the default and is never stored; index 1 passes the entry straight through as
    // effective F-number, and index 2 is the NA branch in updateAperture and updateWaveDof.
    String[] apertureModes = {"lens F-number", "Effective F-number", "NA"};
    apertureMode = new JComboBox<>(apertureModes);
    apertureMode.setSelectedIndex(0);
    apertureMode.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        // Needed because setSelectedIndex in applySettings fires this listener too; without the
        // guard a restore would rewrite the setting and recompute.
        if (!loading) {
          storeChoice(apertureMode, PreferenceDefaults.dofLensApertureTypeKey);
          updateAperture();
        }
      }
    });
    // After addField, gridx is 2 and gridy is already past the aperture row, so stepping back one
    // row puts the combo box in that row's unit column, whose unit text is empty.
    constraints.gridy--;
    self.add(apertureMode, constraints);
    constraints.gridy++;

    pupilRatio = addField("Pupil ratio", "", PreferenceDefaults.dofLensPupilRatioKey);
    // Blank and rear/front use the ratio as entered; only front/rear inverts it, see pupilFactor.
    String[] pupilModes = {"", "rear/front", "front/rear"};
    pupilMode = new JComboBox<>(pupilModes);
    pupilMode.setSelectedIndex(0);
    pupilMode.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        if (!loading) {
          storeChoice(pupilMode, PreferenceDefaults.dofLensPupilRatioDirectionKey);
          updateAperture();
        }
      }
    });
    constraints.gridy--;
    self.add(pupilMode, constraints);
    constraints.gridy++;

    
    effectiveAperture = addField("Effective aperture", "F-number at sensor",
        PreferenceDefaults.dofEffectiveApertureKey);
    sensorPixels = addField("Sensor width (pixels)", "pixels",
        PreferenceDefaults.dofSensorWidthPixelsKey);
    pixelWidth = addField("Pixel width", "mm", PreferenceDefaults.dofSensorPixelWidthKey);

    cocPixels = addField("CoC width (pixels)", "pixels", PreferenceDefaults.dofCocWidthPixelsKey);
    cocWidth = addField("CoC width (mm)", "mm", PreferenceDefaults.dofCocWidthKey);
    dofClassic = addField("DOF (classic)", "mm", PreferenceDefaults.dofClassicKey);
    dofWave = addField("DOF (wave optics)", "mm", PreferenceDefaults.dofWaveOpticsKey);
    stepOverlap = addField("Step overlap", "fraction of DOF", PreferenceDefaults.dofStepOverlapFractionKey);
    stepOverlap.setToolTip("Overlap between in-focus regions, for example value 0.3 gives 30% overlap, 1 mm DOF suggests 0.7 mm step size");

    stepSize = addField("Step size (suggested)", "mm", PreferenceDefaults.dofStepSizeSuggestedKey);
    // Shows the aperture advice built by updateStepSize; it spans all three columns, and gridwidth
    // stays 3 for anything added afterwards.
    noteField = new JTextField("");
    constraints.gridx = 0;
    constraints.gridwidth = 3;
    self.add(noteField, constraints);
    constraints.gridy++;

    // Each listener runs after its field has committed, whether from typing or from setValue; the
    // update methods it calls write other fields, whose own listeners continue the chain.
    sensorWidth.setListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        updateMagnification();
        updateSubjectWidth(); // non-linear (reciprocal) transform
        updatePixelWidth();
      }
    });
    subjectWidth.setListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        updateMagnification();
      }
    });
    magnification.setListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        updateSubjectWidth(); // non-linear (reciprocal) transform
        updateAperture();
      }
    });
    lensAperture.setListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        updateAperture();
        updateWaveDof();
      }
    });
    pupilRatio.setListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        updateAperture();
      }
    });
    effectiveAperture.setListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        updateDepthOfField();
      }
    });
    sensorPixels.setListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        updatePixelWidth();
      }
    });
    pixelWidth.setListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        updateCocWidth();
      }
    });
    cocPixels.setListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        updateCocWidth();
      }
    });
    cocWidth.setListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        updateDepthOfField();

      }
    });
    dofClassic.setListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        updateStepSize();
      }
    });
    dofWave.setListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        updateStepSize();
      }
    });
    stepOverlap.setListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        updateStepSize();
      }
    });
    stepSize.setListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
      }
    });
    // Only from here on do commits store values and call listeners.
    loading = false;
  }
  
  /**
   * Adds a read-only HTML pane with a documentation link at the current grid cell, but only when
   * the desktop browser helper reports it can open pages; activating the link hands its URL to
   * that helper.
   */
  void showDocs () {
    final DesktopSupport browser = DesktopSupport.getInstance();
    if (browser.isAvailable(DesktopSupport.MODE_FIRST)) {
      String html = "<html>Online documentation: <a "
              + "href=\"http://vendor.example/cms/stacker/docs/macromicrodofcalculator\">" + "HERE" + "</a></html>";
      JEditorPane epane = new JEditorPane("text/html", html);
      HTMLDocument document = (HTMLDocument) epane.getDocument();
      String base = "http://vendor.example";
      try {
        // The base lets relative links in the document resolve; a malformed base is only logged.
        document.setBase(new URL(base));
      } catch (MalformedURLException e2) {
        e2.printStackTrace();
      }
      epane.setEditable(false);
      epane.setCaretPosition(0);
      epane.addHyperlinkListener(new HyperlinkListener() {
        public void hyperlinkUpdate(HyperlinkEvent hle) {
          if (hle.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            String link = hle.getURL().toExternalForm();
            System.out.println("Clicked on link:" + link);
            try {
              browser.browse(new URI(link));
            } catch (URISyntaxException e) {
              e.printStackTrace(System.out);
            }
          }
        }
      });
      self.add(epane, constraints);
    }
  }
  
  /**
   * Clears the field first, so a missing or blank setting leaves it empty instead of showing an
   * old value. Because loading is true during a restore, setValue here neither stores nor
   * propagates.
   */
  private void restoreField (ParamField pf) {
    String key = pf.getKey();
    pf.reset();
    if (settings.containsKey(key) && !settings.getProperty(key).trim().isEmpty()) {
      pf.setValue(settings.getDouble(key));
    }
  }
  
  /**
   * Index 0 is the default, so its key is removed rather than stored; applySettings reads a
   * missing key back as 0.
   */
  private void storeChoice (JComboBox cc, String key) {
    int i = cc.getSelectedIndex();
    if (i == 0) {
      settings.remove(key);
    } else {
      settings.setInt(key, i);
    }
  }
  
  /**
   * Restores every field and choice from props without recomputing: loading stays true throughout,
   * so setValue and combo changes skip storage and listeners, and the fields show exactly the
   * saved numbers. The note is restored as stored, not rebuilt.
   */
  public void applySettings(GuiProperties props) {
    loading = true;
    settings = props;
    restoreField(sensorWidth);
    restoreField(subjectWidth);
    restoreField(magnification);
    restoreField(lensAperture);
    int i = 0;
    if (settings.containsKey(PreferenceDefaults.dofLensApertureTypeKey)) {
      i = settings.getInt(PreferenceDefaults.dofLensApertureTypeKey);
    }
    apertureMode.setSelectedIndex(i);
    restoreField(pupilRatio);
    i = 0;
    if (settings.containsKey(PreferenceDefaults.dofLensPupilRatioDirectionKey)) {
      i = settings.getInt(PreferenceDefaults.dofLensPupilRatioDirectionKey);
    }
    pupilMode.setSelectedIndex(i);
    restoreField(effectiveAperture);
    restoreField(sensorPixels);
    restoreField(pixelWidth);
    restoreField(cocPixels);
    restoreField(cocWidth);
    restoreField(dofClassic);
    restoreField(dofWave);
    restoreField(stepOverlap);
    restoreField(stepSize);
    if (settings.containsKey(PreferenceDefaults.dofRecommendationTextKey)) {
      noteField.setText(settings.getProperty(PreferenceDefaults.dofRecommendationTextKey));
    } else {
      noteField.setText("");
    }
    loading = false;
  }


  /**
   * Magnification is sensor width over subject width; for example, 36 mm over 12 mm gives 3. The
   * value is written only when none is shown, when the shown value is zero, or when it differs by
   * more than 1 part in 1,000; this stops the magnification and subject-width listeners from
   * rewriting each other forever.
   */
  private void updateMagnification () {
    if (sensorWidth.isValueSet()
        && (subjectWidth.isValueSet())
        && (subjectWidth.getValue() > 0)) {
      double m = sensorWidth.getValue() / subjectWidth.getValue();
      if (magnification.isValueSet() && magnification.getValue() != 0.0) {
        if (Math.abs(1 - m / magnification.getValue()) > 1e-3) {
          magnification.setValue(m);
        }
      } else {
        magnification.setValue(m);
      }
    }
  }

  /**
   * Derives the effective F-number at the sensor from the lens aperture, using the selected
   * aperture mode.
   */
  private void updateAperture () {
      int mode = apertureMode.getSelectedIndex();
      // NA mode: the effective F-number is m / (2 NA); for example, m 10 and NA 0.25 give 20.
      if (mode == 2) {
        if (lensAperture.isValueSet() && (lensAperture.getValue() > 0) && magnification.isValueSet()) {
          double m = magnification.getValue();
          double f = lensAperture.getValue();
          effectiveAperture.setValue(m / (f + f));
        }
      } else if (mode == 1) {
        if (lensAperture.isValueSet()) {
          effectiveAperture.setValue(lensAperture.getValue());
        }
      } else {
        // Lens F-number mode: N (m / P + 1), where P defaults to 1 and m defaults to 0 when unset.
        // For example, N 4, m 2 and P 1 give 12, while P 0.5 gives 20.
        double pupilRatioValue = 1;
        if (pupilRatio.isValueSet() && pupilRatio.getValue() > 0) {
          pupilRatioValue = pupilFactor();
        }
        if (lensAperture.isValueSet()) {
          double m = 0;
          if (magnification.isValueSet()) {
            m = magnification.getValue();
          }
          double a = lensAperture.getValue() * (m / pupilRatioValue + 1);
          effectiveAperture.setValue(a);
        }
      }
  }
  
  /**
   * Returns the pupil ratio that m is divided by: the entered value, or its reciprocal when
   * front/rear is chosen, so 2 entered as front/rear acts as 0.5. Unset or non-positive input
   * gives 1.
   */
  private double pupilFactor() {
    double pupilRatioValue = 1;
    if (pupilRatio.isValueSet() && pupilRatio.getValue() > 0) {
      pupilRatioValue = pupilRatio.getValue();
      if (pupilMode.getSelectedIndex() == 2) {
        pupilRatioValue = 1 / pupilRatioValue;
      }
    }
    return pupilRatioValue;
  }
  
  /**
   * Step size comes last because it depends on both DOF results.
   */
  private void updateDepthOfField() {
    updateClassicDof();
    updateWaveDof();
    updateStepSize();
  }
  
  private void updateClassicDof() {
    if (effectiveAperture.isValueSet() && magnification.isValueSet() && cocWidth.isValueSet()) {
      double m = magnification.getValue();
      if (m > 0) {
        double a = effectiveAperture.getValue();
        // Classic DOF is 2 c N_eff / m^2; for example, CoC 0.01 mm with effective F-number 5 gives
        // 0.1 mm at m 1 and 0.025 mm at m 2.
        double dof = 2 * cocWidth.getValue() * a / (m * m);
        dofClassic.setValue(dof);
      }
    } else {
      dofClassic.reset();
      settings.remove(dofClassic.getKey());
    }
  }

  /**
   * Pixel width is sensor width over pixel count; for example, 36 mm / 6000 gives 0.006 mm. A zero
   * or negative count leaves it unchanged.
   */
  private void updatePixelWidth() {
    if (sensorWidth.isValueSet() && sensorPixels.isValueSet() && sensorPixels.getValue() > 0) {
      pixelWidth.setValue(sensorWidth.getValue() / sensorPixels.getValue());
    }
  }

  /**
   * CoC width in mm is pixel width times the CoC size in pixels; for example, 0.006 mm times 2
   * gives 0.012 mm.
   */
  private void updateCocWidth() {
    if (pixelWidth.isValueSet() && cocPixels.isValueSet()) {
      cocWidth.setValue(pixelWidth.getValue() * cocPixels.getValue());
    }
  }
  
  /**
   * Takes the larger of the two DOF results and shrinks it by the overlap fraction; for example,
   * DOF 0.1 mm with overlap 0.3 gives a 0.07 mm step. With no overlap set, the full DOF is used.
   */
  private void updateStepSize() {
    double dof = 0;
    if (dofClassic.isValueSet()) {
      dof = dofClassic.getValue();
    }
    if (dofWave.isValueSet()) {
      if (dofWave.getValue() > dof) {
        dof = dofWave.getValue();
      }
    }
    double overlap = 1;
    if (stepOverlap.isValueSet()) {
      overlap = 1 - stepOverlap.getValue();
    }
    if (dof > 0) {
      stepSize.setValue(dof * overlap);
      String recommendation = "";
      // Advice needs both DOFs, and within a factor of 1.2 either way the aperture counts as near
      // optimum. For example, classic 0.1 mm against wave 0.05 mm exceeds 0.06, so the
      // sensor-limited advice is shown.
      if (dofClassic.isValueSet() && dofWave.isValueSet()) {
        recommendation = "Aperture is near optimum";
        if (dofClassic.getValue() > 1.2 * dofWave.getValue()) {
          recommendation = "Resolution is limited by sensor, consider a narrower aperture.";
        }
        if (dofClassic.getValue() < dofWave.getValue() / 1.2) {
          recommendation = "Resolution is limited by diffraction, consider a wider aperture.";
        }
      }
      noteField.setText(recommendation);
      // The note is mirrored into settings so that applySettings can show it again without
      // recomputing.
      if (recommendation.equals("")) {
        settings.remove(PreferenceDefaults.dofRecommendationTextKey);
      } else {
        settings.setProperty(PreferenceDefaults.dofRecommendationTextKey, recommendation);
      }
    } else {
      // With no positive DOF, the step size, the shown note and the stored note are all cleared.
      stepSize.reset();
      settings.remove(stepSize.getKey());
      noteField.setText("");
      settings.remove(PreferenceDefaults.dofRecommendationTextKey);
    }
  }

  /**
   * Tolerance within which the aperture is considered optimal; defaults to
   * sqrt(sqrt(2)) unless set in the settings.
   */
  double waveFactor () {
    double coc = Math.sqrt(Math.sqrt(2));
    if (settings.containsKey(PreferenceDefaults.dofToleranceForOptimalityKey)) {
      coc = settings.getDouble(PreferenceDefaults.dofToleranceForOptimalityKey);
    }
    return coc;
  }
  
  /**
   * Light wavelength in mm; defaults to 550 nm unless set in the settings.
   */
  double cocLimit () {
    double lambda = 0.00055;
    if (settings.containsKey(PreferenceDefaults.dofLambdaKey)) {
      lambda = settings.getDouble(PreferenceDefaults.dofLambdaKey);
    }
    return lambda;
  }
  
  /**
   * Wave-optics DOF needs a numerical aperture: in NA mode the lens entry is used directly,
   * otherwise NA = m / (2 N_eff) is derived from the effective F-number.
   */
  private void updateWaveDof() {
    int mode = apertureMode.getSelectedIndex();
    if (lensAperture.isValueSet() && mode == 2) { // NA
      double na = lensAperture.getValue(); 
      if (na > 0 && na <= 1) {
        dofWave.setValue(waveDof(na));
      } else {
        dofWave.reset();
        settings.remove(dofWave.getKey());
      }
    } else if (effectiveAperture.isValueSet() && magnification.isValueSet()) {
      double m = magnification.getValue();
      if (m > 0) {
        double fnumeff = effectiveAperture.getValue();
        // For example, effective F-number 5 at m 1 gives NA 0.1.
        double na = 1 / (2 * (fnumeff / m));
        dofWave.setValue(waveDof( na));
      }
    } else {
      dofWave.reset();
      settings.remove(dofWave.getKey());
    }
  }
  
  /**
   * Evaluates 2 lambda / (4 n (1 - sqrt(1 - (NA/n)^2))) with n fixed at 1. For example, NA 0.1
   * with the default wavelength gives about 0.0549 mm. NA 0 makes the divisor zero, so the result
   * is infinite, and NA above 1 gives NaN.
   */
  private double waveDof (double na) {
    double lambda = cocLimit();
    double n = 1;
    return 2 * lambda / (4 * n * (1 - Math.sqrt(1 - na/n * (na/n))));
  }
  
  /**
   * Subject width is sensor width over magnification. It is rewritten only when missing or off by
   * more than 0.1%, which, together with the check in updateMagnification, ends the back-and-forth
   * between the two fields.
   */
  private void updateSubjectWidth() {
    if (sensorWidth.isValueSet() && magnification.isValueSet()) {
      double sw = sensorWidth.getValue();
      double m = magnification.getValue();
      if (m != 0.0) {
        double value = sw / m;
        if (!subjectWidth.isValueSet() || 0.001 < Math.abs(1.0 - subjectWidth.getValue() / value)) {
          subjectWidth.setValue(value);
        }
      }
    }
  }
  
  /**
   * Every later add reuses this one object; only gridx, gridy and gridwidth change afterwards.
   */
  private void initConstraints() {
    constraints = new GridBagConstraints();
    constraints.anchor = GridBagConstraints.LINE_START;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.insets = new Insets(4, 4, 4, 4);
    constraints.weightx = 0.0;
    // prepare to add first row
    constraints.gridx = 0;
    constraints.gridy = 0;
  }

  /**
   * Places label, input and unit label in columns 0 to 2 of the current row, then moves to the
   * next row, leaving gridx at 2.
   */
  private ParamField addField(String label, String unit, String fieldKey) {
    ParamField pf = new ParamField(label, fieldKey, unit);
    constraints.gridx = 0;
    self.add(pf.getLabel(), constraints);
    constraints.gridx++;
    self.add(pf.getInput(), constraints);
    constraints.gridx++;
    self.add(pf.getUnitLabel(), constraints);
    constraints.gridy++;
    return pf;
  }

  /**
   * Display and manage a value with label and units
   */
  private class ParamField {
    JLabel label;
    JTextField input;
    JLabel unitLabel;
    String name;
    String key;
    Color normalBg;
    Color errorBg;
    /**
     * Keeps the last parsed number even after a failed parse, so readers must check isValueSet,
     * which requires both flags.
     */
    double value;
    boolean hasValue = false;
    boolean valid = false;
    ActionListener listener;
    NumberFormat format;
    
    ParamField(String fieldName, String prefsKey, String units) {
      label = new JLabel(fieldName + "   ");
      input = new JTextField(10);
      unitLabel = new JLabel("   " + units);
      normalBg = input.getBackground();
      // The error colour tints the normal background red: red is raised by 128, capped at 255, or,
      // when red is already above 127, green and blue are cut to 75%. White therefore becomes
      // (255, 191, 191).
      errorBg = new Color(Math.min(255, 128 + normalBg.getRed()), normalBg.getGreen(), normalBg
          .getBlue());
      if (normalBg.getRed() > 127) {
        errorBg = new Color(normalBg.getRed(), (int) (0.75 * normalBg.getGreen()),
            (int) (0.75 * normalBg.getBlue()));
      }
      // Enter commits, then walks up the parents to the first container that has a focus traversal
      // policy and moves focus to the component after this input.
      input.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          commit();
          Container cont = input.getParent();
          FocusTraversalPolicy policy = null;
          while (policy == null) {
            policy = cont.getFocusTraversalPolicy();
            if (policy == null) {
              cont = cont.getParent();
            }
          }
          Component target = policy.getComponentAfter(cont, input);
          target.requestFocus();
        }
      });
      input.addFocusListener(new FocusAdapter() {
        public void focusLost(FocusEvent event) {
          commit();
        }
      });
      name = fieldName;
      key = prefsKey;
      // The locale-dependent format serves both parsing and display, so decimal and grouping
      // separators follow the user's locale.
      format = NumberFormat.getInstance();
    }
    
    /**
     * Invalid text changes only the background, leaving settings and other fields as they were.
     * Valid text, empty included, is stored as a float or removed from settings, and then the
     * listener runs with a null event; so setListener must be called before any commit made while
     * loading is false.
     */
    void commit() {
      parseInput();
      if (valid) {
        input.setBackground(normalBg);
        System.out.println(name + "=" + input.getText());
        if (!loading) {
          if (isValueSet()) {
            settings.setFloat(getKey(), (float) getValue());
          } else {
            settings.remove(getKey());
          }
          listener.actionPerformed(null);
        }
      }
    }
    
    JTextField getInput() {
      return input;
    }
    
    void setListener(ActionListener listener) {
      this.listener = listener;
    }
    
    /**
     * The whole trimmed text must parse, so "1.5mm" is rejected rather than read as 1.5. Empty
     * text is valid but holds no value.
     */
    void parseInput() {
      valid = false;
      String s = input.getText().trim();
      if ("".equals(s)) {
        valid = true;
        hasValue = false;
      } else {
        ParsePosition pos = new ParsePosition(0);
        Number vo = format.parse(s, pos);
        if (vo != null && pos.getIndex() == s.length()) {
          value = vo.doubleValue();
          valid = true;
          hasValue = true;
        } else {
          valid = false;
          input.setBackground(errorBg);
        }
      }
    }
    
    boolean isValueSet() {
      return valid && hasValue;
    }
    
    double getValue() {
      return value;
    }
    
    /**
     * The number of decimals shown scales with magnitude: up to 7 below 0.01, up to 5 below 1,
     * otherwise 3, so 12.34567 shows as 12.346. Because setText commits, value is then replaced by
     * the re-parsed displayed number.
     */
    void setValue(double value) {
      this.value = value;
      if (Math.abs(value) < 0.01) {
        format.setMaximumFractionDigits(7);
      } else if (Math.abs(value) < 1) {
        format.setMaximumFractionDigits(5);
      } else {
        format.setMaximumFractionDigits(3);
      }
      String s = format.format(value);
      setText(s);
    }
    
    void setText(String s) {
      input.setText(s);
      input.repaint();
      commit();
    }
    
    /**
     * Clears the field without committing, so neither settings nor listeners are touched; the
     * field ends valid but unset.
     */
    void reset() {
      input.setText("");
      input.setBackground(normalBg);
      parseInput();
    }

    String getKey() {
      return key;
    }

    JLabel getLabel() {
      return label;
    }

    JLabel getUnitLabel() {
      return unitLabel;
    }
    
    void setToolTip(String text) {
      input.setToolTipText(text);
      label.setToolTipText(text);
      unitLabel.setToolTipText(text);
    }
  }
}
