/*
 * Keeps a slider and a numeric spinner showing the same contrast threshold percentile, which
 * starts from the GUI properties. Slider positions run from 0 to sliderMax (500), so one slider
 * step is 0.2 percent. readPercentile turns a position into a percentile, and setPercentile turns
 * a percentile back into the nearest position. The listeners on both widgets go through
 * setPercentile, which also refreshes the spinner from the stored percentile field.
 */
package com.quarebex.stacker.gui;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
   Slider and spinner for choosing the contrast threshold percentile.
*/
public class ContrastPanel extends JPanel 
{
  MainFrame frame;
  static int sliderMax = 500;
  float percentile;
  JSlider slider;
  JPanel spinnerPanel;
  JLabel label;
  SpinnerNumberModel spinnerModel;
  JSpinner spinner;

  /**
     @param frame the MainFrame
  */
  public ContrastPanel(MainFrame frame) {
    this.frame = frame;

    percentile = this.frame.getGUIProperties().getFloat(PreferenceDefaults.contrastThresholdPercentileKey); 
    // Truncates toward zero, e.g. a stored percentile of 10.3 gives 500 * 0.103 = 51.5, so the
    // slider starts at 51.
    int sliderCenter = (int)(sliderMax * (percentile / 100));

    // Built before the slider exists because setPercentile, called below, reads spinnerModel and
    // spinner.
    buildSpinnerPanel();
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    add(spinnerPanel);

    slider = new JSlider(0, 0, sliderMax, sliderCenter);
    slider.setName("Contrast Threshold Slider");
    slider.setToolTipText("Sets the threshold level for determining depth from contrast.");

    slider.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          readPercentile();
          setPercentile(percentile);
        }});

    setSize(50, 400);
    slider.setPaintTicks(true);
    slider.setMinimumSize(new Dimension(50, 20));
    slider.setAlignmentX(JComponent.LEFT_ALIGNMENT);
    add(slider);
    // Positions the slider and pushes the stored value into the spinner, whose model starts at
    // 0.0.
    setPercentile(this.percentile);
  }

  /**
   * Names only the child widgets, so the panel's own component name is left unchanged.
   */
  public void setName(String name) { 
    slider.setName(name + " Threshold Slider");
    spinnerPanel.setName(name + " Threshold Spinner Panel");
  }

  public JSlider getSlider() { return slider; }
  public int getSliderMax() { return sliderMax; }

  /** 
      @return percentile
   */
  public float readPercentile() {
    // e.g. a slider value of 53 gives 5300 / 500 = 10.6.
    percentile = (float)(slider.getValue() * 100) / sliderMax;
    return percentile;
  }

  /**
     @param percentile between 0 and 100
  */
  public void setPercentile(float percentile) {
    // Adding 0.5 rounds to the nearest step instead of truncating, e.g. 10.6 gives 53.0 + 0.5,
    // which becomes 53.
    int sliderPosition = (int)(percentile / 100.0f * sliderMax + 0.5);
    slider.setValue(sliderPosition);
    // Compares with the field, not the argument; e.g. spinner set to 12 moves the slider to 60,
    // whose listener sets the field to 12.0, so the spinner is not rewritten.
    if (Math.abs(spinnerModel.getNumber().floatValue() - this.percentile) > 0.01f)
      spinner.setValue(this.percentile);
  }

  void buildSpinnerPanel() {
    // Repeated calls return early, so the widgets are created only once.
    if (spinnerPanel != null) return;
    spinnerPanel = new JPanel();
    spinnerPanel.setLayout(new BoxLayout(spinnerPanel, BoxLayout.LINE_AXIS));
    spinnerPanel.setName("Contrast Threshold Label");

    label = new JLabel("Percentile:  ");
    spinnerPanel.add(label);
    spinnerPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
      
    spinnerModel = new SpinnerNumberModel(0.0, 0.0, 100.0, 1.0);
    spinner = new JSpinner(spinnerModel);
    spinner.setName("Contrast Threshold Spinner");
    spinner.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          setPercentile(spinnerModel.getNumber().floatValue());
        }});
    spinnerPanel.add(spinner);

    // The glue takes up spare horizontal space, which keeps the label and spinner packed at the
    // left.
    for (int i = 0; i < 20; i++)
      spinnerPanel.add(Box.createHorizontalGlue()); 
  }

  public void setEnabled(boolean v)
  {
    spinnerPanel.setEnabled(v);
    spinner.setEnabled(v);
    label.setEnabled(v);
    slider.setEnabled(v);
  }
}
