/*
 * Builds a one-row strip of retouching brush controls: a check box that reveals extra brush types,
 * a mode combo box and a hardness slider, each saving its choice in the main frame's GUI
 * properties. The combo listener turns the selected index into a brush-type property value and
 * then tells the active retouch session to update its mode. Any entry but the first falls back to
 * the first unless the advanced-brush feature is enabled. updateControls is the shared path: it
 * forces the details type when the check box is off, re-syncs the combo from the properties, and
 * shows or hides the mode and hardness controls. The suppressEvents flag guards programmatic
 * changes so listeners do not write back values that are only being loaded.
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

public class BrushControlsPanel extends JPanel
    {
        /**
         * Alias of this panel, set in the constructor and used there and in setVisible to add
         * components and validate.
         */
        BrushControlsPanel brushPanel;
        JCheckBox moreBrushesCheckBox;
        JLabel hardnessLabel;
        JSlider brushSlider;
        JComboBox modeCombo;
        JSlider hardnessSlider;
        MainFrame mainFrame;
        /**
         * True only while code itself changes a control. While it is set, the combo and slider
         * listeners skip their work and updateControls does not store the check box state.
         */
        boolean suppressEvents = false;
        /**
         * The four item strings fix the combo order. Indices 0 to 3 stand for the details, clone,
         * darken and lighten property values, both in the combo listener and in
         * updateModeFromProperties.
         */
        String defaultItem = "Details (default)";
        String pixelsItem = "(Pro) Pixels";
        String darkenItem = "(Pro) Darken";
        String lightenItem = "(Pro) Lighten";

        /**
         * Lays the controls out left to right in one GridBagLayout row, incrementing gridx after
         * each add. It then fixes the panel size, appends a stretching filler and leaves the panel
         * hidden.
         */
        BrushControlsPanel()
            {
                super(new GridBagLayout());
                mainFrame = MainFrame.getInstance();
                brushPanel = this;
                brushPanel.setName("Brush Controls Panel");
                GridBagConstraints brushPanelConstraints = new GridBagConstraints();
                brushPanelConstraints.anchor = GridBagConstraints.LINE_START;
                brushPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
                brushPanelConstraints.weightx = 0.0;
                brushPanelConstraints.gridx = 0;
                brushPanelConstraints.gridy = 0;
                moreBrushesCheckBox = new JCheckBox("More brushes");
                moreBrushesCheckBox.setName("Show Advanced Brush Controls CheckBox");
                moreBrushesCheckBox.setToolTipText("Shows controls for Pro-only brush types");
                moreBrushesCheckBox.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent actionEvent)
                            {
                                // Toggling the check box goes through updateControls, which also
                                // stores the new state and may reset the brush type to details.
                                updateControls();
                            }
                    });
                moreBrushesCheckBox.setAlignmentX(0.0f);
                brushPanel.add(moreBrushesCheckBox,
                               brushPanelConstraints);
                ++brushPanelConstraints.gridx;
                String[] brushItems = { defaultItem, pixelsItem, darkenItem, lightenItem };
                modeCombo = new JComboBox(brushItems);
                modeCombo.setSelectedIndex(0);
                modeCombo.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent actionEvent)
                            {
                                // Skipped when the selection was made by code, such as the reset
                                // to index 0 below.
                                if(!suppressEvents)
                                    {
                                        RetouchSession retouchSession = mainFrame.getRetouchSession();
                                        if(retouchSession==null)
                                            {
                                                // There is no active retouch session. Nothing to do.
                                                }
                                        else
                                            {
                                                int index = modeCombo.getSelectedIndex();
                                                if(index==0)
                                                    {
                                                        // "Details" has been selected in the brush mode menu.
                                                        }
                                                else
                                                    {
                                                        // For any entry past the first, the feature check
                                                        // decides whether the choice stands. Reverting sets
                                                        // suppressEvents, so the setSelectedIndex call does
                                                        // not run this listener's work a second time.
                                                        if(!MainFrame.getAppContext().isFeatureEnabled(SettingKeys.advancedBrushControls))
                                                            {
                                                                // This is not a Pro installation.
                                                                // Reset to Details since this is a Pro-only
                                                                // feature.

                                                                suppressEvents = true;
                                                                index = 0;
                                                                modeCombo.setSelectedIndex(index);
                                                                suppressEvents = false;
                                                                }
                                                        else
                                                            {
                                                                MainFrame.getAppContext().storeTrialInfo(SettingKeys.advancedBrushControls);
                                                                }
                                                        }

                                                // The index has been reset to 0 if the user tried to select a
                                                // Pro-only feature but this is not the Pro program.
                                                if(index==0)
                                                    {
                                                        // Index to property value: 0 details, 1 clone (shown
                                                        // as "(Pro) Pixels"), 2 darken, 3 lighten.
                                                        // updateModeFromProperties applies the reverse
                                                        // mapping.
                                                        mainFrame.getGUIProperties().setProperty(PreferenceDefaults.retouchingBrushTypeKey,
                                                                                                 PreferenceDefaults.detailsValue);
                                                        }
                                                else if(index==1)
                                                    {
                                                        mainFrame.getGUIProperties().setProperty(PreferenceDefaults.retouchingBrushTypeKey,
                                                                                                 PreferenceDefaults.cloneValue);
                                                        }
                                                else if(index==2)
                                                    {
                                                        mainFrame.getGUIProperties().setProperty(PreferenceDefaults.retouchingBrushTypeKey,
                                                                                                 PreferenceDefaults.darkenValue);
                                                        }
                                                else if(index==3)
                                                    {
                                                        mainFrame.getGUIProperties().setProperty(PreferenceDefaults.retouchingBrushTypeKey,
                                                                                                 PreferenceDefaults.lightenValue);
                                                        }
                                                // Called after the property is written, so the
                                                // session sees the new brush type.
                                                retouchSession.updateMode();
                                                }

                                        // Runs for every unsuppressed selection, even with no
                                        // retouch session, so control visibility still follows the
                                        // choice.
                                        updateControls();
                                        }
                                }
                        });
                brushPanel.add(modeCombo,
                               brushPanelConstraints);
                ++brushPanelConstraints.gridx;
                hardnessLabel = new JLabel("   Hardness");
                brushPanel.add(hardnessLabel,
                               brushPanelConstraints);
                ++brushPanelConstraints.gridx;
                // Range 0 to 100 with a start of 5. The listener stores value/100, so the property
                // holds 0.0 to 1.0; slider 40 stores 0.4.
                hardnessSlider = new JSlider(0, 100, 5);
                hardnessSlider.setName("Brush Hardness Slider");
                hardnessSlider.setPaintTicks(true);
                hardnessSlider.setPaintLabels(true);
                hardnessSlider.setSnapToTicks(false);
                hardnessSlider.setMajorTickSpacing(25);
                hardnessSlider.setMinorTickSpacing(5);
                hardnessSlider.addChangeListener(new ChangeListener()
                    {
                        public void stateChanged(ChangeEvent changeEvent)
                            {
                                int value = hardnessSlider.getValue();
                                // Writes are skipped while setVisible loads the stored hardness
                                // into the slider.
                                if(!suppressEvents)
                                    {
                                        mainFrame.getGUIProperties().setFloat(PreferenceDefaults.retouchingBrushHardnessKey,
                                                                              value/100.0f);
                                        }
                                }
                        });
                hardnessSlider.setToolTipText("Sets the brush hardness: 0=soft, 100=hard");
                brushPanel.add(hardnessSlider,
                               brushPanelConstraints);
                ++brushPanelConstraints.gridx;

                // Sizes the panel from the preferred sizes of the four controls added so far: the
                // width is their sum plus 20 and the height is the tallest plus 4. Widths 110,
                // 150, 70 and 200 with a tallest height of 45 give 550 by 49. The filler added
                // below is not counted.
                Component[] components = brushPanel.getComponents();
                int maxHeight = 0;
                int totalWidth = 0;
                for(Component c : components)
                    {
                        Dimension dimension = c.getPreferredSize();
                        if(dimension.height>maxHeight)
                            maxHeight = dimension.height;
                        totalWidth += dimension.width;
                        }
                brushPanel.setPreferredSize(new Dimension(totalWidth+20, maxHeight+4));
                brushPanel.setMinimumSize(new Dimension(totalWidth+20, maxHeight+4));

                // Only the filler gets weightx 1.0, so spare width goes to it and the controls
                // stay packed at the line start.
                brushPanelConstraints.weightx = 1.0;
                JLabel brushPanelSpace = new JLabel("");
                brushPanel.add(brushPanelSpace,
                               brushPanelConstraints);
                // Goes through the override below, which already needs every field set above.
                brushPanel.setVisible(false);
                }

        /**
         * On every visibility change, shown or hidden, reloads hardness and the check box from the
         * GUI properties and reapplies updateControls.
         */
        public void setVisible(boolean visible)
            {
                super.setVisible(visible);
                moreBrushesCheckBox.setEnabled(true);
                brushPanel.validate();
                suppressEvents = true;
                float value = mainFrame.getGUIProperties().getFloat(PreferenceDefaults.retouchingBrushHardnessKey);
                // Rounds the stored fraction to the nearest slider step: 0.456 gives 45.6 + 0.5 =
                // 46.1, cast to 46. Suppression keeps the listener from writing the rounded value
                // back.
                hardnessSlider.setValue((int)(value*100.0f+0.5));
                suppressEvents = false;
                // JCheckBox.setSelected fires no ActionEvent, so updateControls is called
                // explicitly next. With suppressEvents now false, it also writes the check box
                // state back.
                moreBrushesCheckBox.setSelected(mainFrame.getGUIProperties().getBoolean(PreferenceDefaults.retouchingBrushShowBrushesKey));
                updateControls();
                }

        /**
         * Selects the combo entry matching the stored brush type. Any value other than clone,
         * darken or lighten selects index 0.
         */
        void updateModeFromProperties()
            {
                String value = mainFrame.getGUIProperties().getProperty(PreferenceDefaults.retouchingBrushTypeKey);
                if(value.equals(PreferenceDefaults.cloneValue))
                    modeCombo.setSelectedIndex(1);
                else if(value.equals(PreferenceDefaults.darkenValue))
                    modeCombo.setSelectedIndex(2);
                else if(value.equals(PreferenceDefaults.lightenValue))
                    modeCombo.setSelectedIndex(3);
                else
                    modeCombo.setSelectedIndex(0);
                }

        /**
         * With the check box off, the brush type is forced to details before the combo is
         * re-synced, so hiding the extra controls also drops any other brush. The hardness label
         * and slider show only when the box is on and the type is not details. With the box on,
         * darken shows the combo, label and slider, while details shows only the combo.
         */
        private void updateControls()
            {
                boolean moreBrushes = moreBrushesCheckBox.isSelected();

                if(!moreBrushes)
                    {
                        mainFrame.getGUIProperties().setProperty(PreferenceDefaults.retouchingBrushTypeKey,
                                                                 PreferenceDefaults.detailsValue);
                        }

                updateModeFromProperties();

                modeCombo.setVisible(moreBrushes);
                hardnessLabel.setVisible(moreBrushes);
                hardnessSlider.setVisible(moreBrushes);

                String brushType = mainFrame.getGUIProperties().getProperty(PreferenceDefaults.retouchingBrushTypeKey);

                if(brushType.equals(PreferenceDefaults.detailsValue))
                    {
                        hardnessLabel.setVisible(false);
                        hardnessSlider.setVisible(false);
                        }

                // The check box state is stored only outside suppressed sections.
                if(!suppressEvents)
                    {
                        mainFrame.getGUIProperties().setBoolean(PreferenceDefaults.retouchingBrushShowBrushesKey,
                                                                moreBrushes);
                        }
                }
        }
