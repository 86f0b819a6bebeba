/*
 * Lays out a single row of retouching brush controls (a "More brushes" checkbox, a brush-type
 * combo and a hardness slider) that read and write brush settings in the main frame's GUI
 * properties. The combo stores the brush type and tells the active RetouchController to reread it,
 * falling back to Details when the advanced feature is not licensed. refreshControls shows or
 * hides the combo and slider according to the checkbox and the brush type. The updatingControls
 * flag keeps listeners from recording values that code, not the user, sets. Every setVisible call
 * reloads the controls from the properties.
 */
package com.quarebex.stacker.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Container panel for the paint brush controls.
 */
@SuppressWarnings("serial")
public class BrushControlsPanel extends JPanel
	{
	/**
	 * Self-reference
	 */
	BrushControlsPanel self;
	/**
	 * Select-to-show checkbox for increased menu 
	 */
	JCheckBox moreBrushesBox;
	/**
	 * Label for the hardness slider. Hidden when modeCombo is set to "details brush" mode.
	 */
	JLabel hardnessLabel;
	/**
	 * Slider that is declared but never used
	 */
	JSlider unusedSlider;
	/**
	 * Combobox for selecting the current brush property
	 */
	JComboBox modeCombo;
	/**
	 * Brush hardness slider
	 */
	JSlider hardnessSlider;
	/**
	 * Parent frame, used to communicate state between here and the paint controller
	 */
	MainFrame frame;
	/**
	 * Flag used to to let us run through the brush mode selection code
	 * (as opposed to the callback code). Only changes are made from 
	 * the callback (i.e., by the user) should be recorded. 
	 */
	boolean updatingControls = false;
	
	/**
	 * menu text used to refer to the details brush option
	 */
	String detailsOption="Details (default)";
	/**
	 * menu text used to refer to the pixels brush option
	 */
	String pixelsOption="(Pro) Pixels";
	/**
	 * menu text used to refer to the darken brush option
	 */
	String darkenOption="(Pro) Darken";
	/**
	 * menu text used to refer to the lighten brush option
	 */
	String lightenOption="(Pro) Lighten";

	
	/**
	 * Standard constructor
	 */
	BrushControlsPanel()
		{
		// Controls are placed left to right on a single GridBag row by incrementing gridx.
		super(new GridBagLayout());
		frame=MainFrame.getInstance();
		self=this;

		self.setName("Brush Controls Panel");
		GridBagConstraints gridBagConstraints=new GridBagConstraints();
		gridBagConstraints.anchor=GridBagConstraints.LINE_START;
		gridBagConstraints.fill=GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx=0;
		gridBagConstraints.gridx=0;
		gridBagConstraints.gridy=0;
	
		// more brushes check box
		moreBrushesBox=new JCheckBox("More brushes");
		moreBrushesBox.setName("Show Advanced Brush Controls CheckBox");
		moreBrushesBox.setToolTipText("Shows controls for Pro-only brush types");
		moreBrushesBox.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent ev)
				{
				refreshControls();
				}
			});
		moreBrushesBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		self.add(moreBrushesBox,gridBagConstraints);

		// mode combo box
		gridBagConstraints.gridx++;
		// The order here fixes the index-to-type mapping used by the combo listener and
		// syncModeCombo: 0 Details, 1 Clone, 2 Darken, 3 Lighten.
		String brushTypes[]=new String[]{detailsOption,pixelsOption,darkenOption,lightenOption};
		modeCombo=new JComboBox(brushTypes);
		modeCombo.setSelectedIndex(0);
		modeCombo.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent ev)
				{
				if(updatingControls) return;  // prohibit recursive updates
				RetouchController rc=frame.getActiveJob();
				if(rc!=null)
					{
					int selected=modeCombo.getSelectedIndex();
					if(selected!=0)
						{
						// Without the license, the combo is reset to 0 while updatingControls is
						// set, so the reset event is ignored and Details is stored instead. With
						// the license, consumeFeature is called each time an advanced type is
						// picked.
						if(!MainFrame.getLicenseManager().isLicensed(ComponentKeys.advancedBrushControls))
							{
							updatingControls=true;  // prohibit recursive updates
							selected=0;
							modeCombo.setSelectedIndex(selected);
							updatingControls=false;  // allow updates
							}
						else
							{
							MainFrame.getLicenseManager().consumeFeature(ComponentKeys.advancedBrushControls);
							}
						}
					// Converts the combo index into the stored brush-type value.
					if(selected==0)      frame.getGUIProperties().setProperty(PreferenceKeys.retouchingBrushType,PreferenceKeys.valueDetails);
					else if(selected==1) frame.getGUIProperties().setProperty(PreferenceKeys.retouchingBrushType,PreferenceKeys.valueClone);
					else if(selected==2) frame.getGUIProperties().setProperty(PreferenceKeys.retouchingBrushType,PreferenceKeys.valueDarken);
					else if(selected==3) frame.getGUIProperties().setProperty(PreferenceKeys.retouchingBrushType,PreferenceKeys.valueLighten);
					// The controller rereads the brush type only after the property has been
					// written.
					rc.readModeFromPrefs();
					}
				// Runs even when no job is active, so visibility always follows the current
				// checkbox and brush type.
				refreshControls();
				}
			});
		self.add(modeCombo,gridBagConstraints);


		// hardness label
		gridBagConstraints.gridx++;
		self.add((hardnessLabel=new JLabel("   Hardness")),gridBagConstraints);
		// hardness slider
		gridBagConstraints.gridx++;
		// Range 0 to 100 with an initial value of 5, stored as hardness in 0..1.
		hardnessSlider=new JSlider(0,100,5); //param: min, max, initial.  range is 0 to 100
		hardnessSlider.setName("Brush Hardness Slider");
		hardnessSlider.setPaintTicks(true);
		hardnessSlider.setPaintLabels(true);
		hardnessSlider.setSnapToTicks(false);
		hardnessSlider.setMajorTickSpacing(25);
		hardnessSlider.setMinorTickSpacing(5);
		hardnessSlider.addChangeListener(new ChangeListener()
			{
			public void stateChanged(ChangeEvent ce)
				{
				// the incoming slider is 0-100, map to 0.0-1.0
				float chunkyValue=hardnessSlider.getValue();
				
				// now simply store the allowed value, from 0 to 1.
				if(!updatingControls)  // prohibit recursive updates
					{
					// For example, slider position 35 is stored as 0.35.
					frame.getGUIProperties().setFloat(PreferenceKeys.retouchingBrushHardness, chunkyValue/100.0f);
					}
				}
			});
		hardnessSlider.setToolTipText("Sets the brush hardness: 0=soft, 100=hard");
		self.add(hardnessSlider,gridBagConstraints);

		// initial size computation
		gridBagConstraints.gridx++;  // now we manually increment gridx
		// Sizes the panel from the controls added so far: the widths are summed and the tallest
		// height is taken, plus fixed margins of 20 and 4.
		Component components[]=self.getComponents();
		int maxHeight=0;
		int totalWidth=0;
		for(Component component : components)
			{
			Dimension prefSize=component.getPreferredSize();
			if(prefSize.height>maxHeight)maxHeight=prefSize.height;
			totalWidth+=prefSize.width;
			}
		// set preferred and minimum sizes
		self.setPreferredSize(new Dimension(totalWidth+20,maxHeight+4));
		self.setMinimumSize(  new Dimension(totalWidth+20,maxHeight+4));
	
		// try to buffer any resize by adding one last component
		gridBagConstraints.weightx=1.0f;  // stretchy component
		JLabel glue=new JLabel("");		
		// Added after the size computation and given weightx 1, so it absorbs any extra width
		// without changing the preferred size.
		self.add(glue,gridBagConstraints);

		// This call goes through the override below, so the controls are already loaded from the
		// preferences during construction.
		self.setVisible(false);  // hidden until needed
		}

	/**
	 * Standard override, to run a {@link #refreshControls() refresh} on visible.
	 * @param visible
	 */
	@Override public void setVisible(boolean visible)
		{
		super.setVisible(visible); // actually set visibility
		moreBrushesBox.setEnabled(true);
		validate(); // ensure all the component sizes are initialized 
		
		updatingControls=true;
		float hardness=frame.getGUIProperties().getFloat(PreferenceKeys.retouchingBrushHardness);
		// remap hardness to slider scale
		hardnessSlider.setValue((int)(100.0f*hardness+0.5));
		updatingControls=false;
		
		// setSelected does not fire the checkbox's ActionListener, so refreshControls is called
		// explicitly afterwards.
		moreBrushesBox.setSelected(frame.getGUIProperties().getBoolean(PreferenceKeys.retouchingBrushShowBrushes));
		refreshControls();  // does the rest of the activation on visibility
		}
		
	/**
	 * Selects the combo entry matching the stored brush type; any unrecognized value selects
	 * Details.
	 */
	void syncModeCombo()
		{
		String chosen=frame.getGUIProperties().getProperty(PreferenceKeys.retouchingBrushType);
		if(chosen.equals(PreferenceKeys.valueClone)) modeCombo.setSelectedIndex(1);
		else if(chosen.equals(PreferenceKeys.valueDarken)) modeCombo.setSelectedIndex(2);
		else if(chosen.equals(PreferenceKeys.valueLighten)) modeCombo.setSelectedIndex(3);
		else modeCombo.setSelectedIndex(0); // by default
		}

	/**
	 * Refresh the visibility of controls based on the "More brushes" checkbox.
	 * (Includes explicitly setting Details mode when not showing advanced controls.) 
	 */
	private void refreshControls()
		{
		boolean showAll=moreBrushesBox.isSelected();
		// With the checkbox cleared, the stored type is forced to Details, so advanced brushes are
		// used only while they are shown.
		if(!showAll) frame.getGUIProperties().setProperty(PreferenceKeys.retouchingBrushType,PreferenceKeys.valueDetails);
		syncModeCombo();
		modeCombo.setVisible(showAll);
		hardnessLabel.setVisible(showAll);
		hardnessSlider.setVisible(showAll);
		// if it is "details brush", hide it all again!
		if(frame.getGUIProperties().getProperty(PreferenceKeys.retouchingBrushType).equals(PreferenceKeys.valueDetails))
			{
			hardnessLabel.setVisible(false);
			hardnessSlider.setVisible(false);
			}

		// if the "updatingControls" flag is set, do nothing.
		if(!updatingControls) frame.getGUIProperties().setBoolean(PreferenceKeys.retouchingBrushShowBrushes,showAll);
		}

	}
