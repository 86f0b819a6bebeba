/*
 * Panel that pairs a 0..500 slider with a percentile spinner (0..100, step 1) so both show the
 * same contrast threshold, starting from the stored preference. Slider moves go through
 * readPercent, which recomputes percent, and then through setPercent, which moves the slider and
 * updates the spinner when it differs by more than 0.01. Spinner changes call setPercent directly.
 * buildSpinnerPanel must run before any setPercent call, because setPercent reads the spinner
 * model.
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

public class ContrastThresholdPanel
extends JPanel 
{
	MainFrame f;
	/**
	 * Each slider step is 100/500 = 0.2 percent.
	 */
	static int sliderMax=500;
	float percent;
	JSlider s;
	JPanel spinnerThing;
	JLabel headerLabel;
	SpinnerNumberModel spinnerModel;

	SequenceTask spinner;


	public ContrastThresholdPanel(MainFrame f){
		super();

		this.f=f;
		percent=f.getGUIProperties().getFloatProperty(PreferenceDefaults.contrastThresholdPercentile);
		// Truncates: a stored 10.13 percent gives 50.65, so the slider starts at 50.
		int val=(int)(sliderMax*(percent/100));

		buildSpinnerPanel();
		setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		add(spinnerThing);
		s=new JSlider(JSlider.HORIZONTAL,0,sliderMax,val);
		s.setName("Contrast Threshold Slider");
		s.setToolTipText("Sets the threshold level for determining depth from contrast.");
		s.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent e){
				readPercent();
				setPercent(percent);
			}
		});
		setSize(50,400);
		s.setPaintTicks(true);
		s.setMinimumSize(new Dimension(50,20));
		s.setAlignmentX(Component.LEFT_ALIGNMENT);

		add(s);
		setPercent(percent);
	}
	@Override
	public void setName(String name) {
		s.setName(name+" Threshold Slider");
		spinnerThing.setName(name+" Threshold Spinner Panel");
	}
	public JSlider getSlider(){
		return s;
	}

	public int getSliderMax(){
		return sliderMax;
	}

	public float readPercent(){
		// A slider value of 51 gives 51*100/500 = 10.2 percent, which is also kept in the percent
		// field.
		percent=(float)(s.getValue()*100)/(float)sliderMax;
		return percent;
	}

	public void setPercent(float percent){
		// Rounds to the nearest step: 10.1 percent gives 50.5+0.5 = 51.
		int value=(int)((percent/100)*sliderMax+0.5);
		s.setValue(value);
		if(Math.abs(spinnerModel.getNumber().floatValue()-this.percent)>0.01f)//this check prevents a possible infinite loop
			spinner.setValue((double)this.percent);
	}
	void buildSpinnerPanel(){
		if(spinnerThing==null){
			spinnerThing=new JPanel();
			spinnerThing.setLayout(new BoxLayout(spinnerThing,BoxLayout.X_AXIS));
			spinnerThing.setName("Contrast Threshold Label");
			headerLabel=new JLabel("Percentile:  ");
			spinnerThing.add(headerLabel);
			spinnerThing.setAlignmentX(Component.LEFT_ALIGNMENT);
			spinnerModel=new SpinnerNumberModel(0.0,0.0,100.0,1.0);
			spinner=new SequenceTask(spinnerModel);
			spinner.setName("Contrast Threshold Spinner");
			spinner.addChangeListener(new ChangeListener(){
				@Override
				public void stateChanged(ChangeEvent event) {
					setPercent(spinnerModel.getNumber().floatValue());
				}});
			spinnerThing.add(spinner);
			// The trailing glue takes up spare width after the label and the spinner.
			for(int i=0;i<20;i++){
				spinnerThing.add(Box.createHorizontalGlue());
			}
		}
	}

	@Override
	public void setEnabled(boolean on){
		spinnerThing.setEnabled(on);
		spinner.setEnabled(on);
		headerLabel.setEnabled(on);
		s.setEnabled(on);
	}

}
