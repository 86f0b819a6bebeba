/*
 * Panel for editing one contrast threshold percentile, 0 to 100, through a spinner row stacked
 * above a horizontal slider. The slider runs over 0..sliderMax, so each step is 0.2 percent. The
 * starting value comes from the GUI preferences. Both controls' listeners route through
 * setThreshold, and the spinner is only rewritten when it differs from threshold by more than
 * 0.01. This stops the two listeners from echoing each other: a spinner value of 33.3 moves the
 * slider to 167, the slider reads back 33.4, and the spinner is set once to 33.4 and then stays.
 */
package com.quarebex.stacker.gui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ContrastThresholdWidget extends JPanel
{
	
	MainFrame mainFrame;
	/**
	 * Also the divisor in readThreshold; changing it changes the percentile resolution.
	 */
	static int sliderMax = 500;
	float threshold;
	
	JSlider slider;
	JPanel spinnerPanel;
	JLabel percentileLabel;
	SpinnerNumberModel spinnerModel;
	NumberSpinner spinner;
	
	public ContrastThresholdWidget(MainFrame mainFrame)
	{
		this.mainFrame = mainFrame;
		threshold = mainFrame.getGUIProperties().getFloat(PreferenceKeys.contrastThresholdPercentile);
		// Truncates, e.g. 50 percent gives 250; the setThreshold call at the end rounds the
		// position again.
		int sliderValue = (int)(sliderMax * (threshold/100f));

		buildSpinnerPanel();
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(spinnerPanel);
		
		slider = new JSlider(JSlider.HORIZONTAL, 0, sliderMax, sliderValue);
		slider.setName("Contrast Threshold Slider");
		slider.setToolTipText("Sets the threshold level for determining depth from contrast.");
		slider.addChangeListener(new ChangeListener()
			{
				public void stateChanged(ChangeEvent e) 
				{
					readThreshold();
					setThreshold(threshold);
				}
			});
		setSize(50, 400);
		
		slider.setPaintTicks(true);
		slider.setMinimumSize(new Dimension(50, 20));

		slider.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		 add(slider);
		 
		 // The spinner starts at 0, so this call is what copies the stored threshold into it.
		 setThreshold(threshold);
			}

	/**
	 * Renames the inner slider and spinner panel using the given prefix instead of naming this
	 * panel.
	 */
	public void setName(String name)
	{
		slider.setName(name + " Threshold Slider");
		spinnerPanel.setName( name + " Threshold Spinner Panel");
	}

	public JSlider getSlider()
	{
		return slider;
	}


	public int getSliderMax()
	{
		return sliderMax;
	}

	// tells class that user value is now slider value
	public float readThreshold()
	{
		// E.g. slider position 167 gives 100 × 167 / 500 = 33.4.
		threshold = (100f * (float)slider.getValue()) / sliderMax;
		return threshold;
	}

	// moves the slider to the given percentile and updates the spinner if it differs from the threshold
	public void setThreshold(float percentile)
	{
		// Adding 0.5 before truncating rounds to the nearest step, e.g. 33.3 percent becomes 167.
		// The spinner is compared with the threshold field, not with the argument, and only
		// readThreshold and the constructor change that field.
		int sliderValue = (int)(0.5 + (((float)percentile / 100f) * (float)sliderMax));
		slider.setValue(sliderValue);
		if (Math.abs(spinnerModel.getNumber().floatValue() - threshold ) > 0.01f)
		{
			spinner.setValue((double) threshold);
		}
	}

	void  buildSpinnerPanel()
	{
		if (spinnerPanel==null)
		{
			spinnerPanel = new JPanel();
			spinnerPanel.setLayout(new BoxLayout(spinnerPanel, BoxLayout.LINE_AXIS));
			spinnerPanel.setName("Contrast Threshold Label");
			percentileLabel = new JLabel("Percentile:  ");
			spinnerPanel.add(percentileLabel);
			spinnerPanel.setAlignmentX(LEFT_ALIGNMENT);
			// Starts at 0 with range 0 to 100 and step 1; the real value arrives through the
			// constructor's setThreshold call.
			spinnerModel = new SpinnerNumberModel(0.0, 0.0,100.0,1.0);
			spinner = new NumberSpinner(spinnerModel);
			spinner.setName("Contrast Threshold Spinner");
			spinner.addChangeListener(new ChangeListener()
				{
					public void stateChanged(ChangeEvent e)
					{
						setThreshold(spinnerModel.getNumber().floatValue());
					}
				});
			spinnerPanel.add(spinner);
			// The repeated glue takes up the spare width so the label and spinner stay at the
			// left.
			for (int ii=0; ii<20; ++ii)
			{
				spinnerPanel.add(	Box.createHorizontalGlue());
			}
		}
	}

	/**
	 * Enables or disables each child control; the panel's own enabled state is left unchanged.
	 */
	public void setEnabled(boolean e)
	{
		spinnerPanel.setEnabled(e); 	
		spinner.setEnabled(e);
		percentileLabel.setEnabled(e);
		slider.setEnabled(e);
	}
}
