/*
 * Links eight numeric fields of a stereo shift calculation, so that editing one recomputes the
 * others and stores each committed value in a GuiProperties under its preference key. A committed
 * field fires its change listener, which saves the field and calls the update methods. Those
 * methods call setValue on dependent fields, which commits them and fires their listeners in turn.
 * One edit therefore cascades through stack width = sensor width / magnification, stack depth =
 * step size × frames, and shift in X against angle off axis. The loading flag mutes every listener
 * while the fields are being built or reloaded.
 */
package com.quarebex.stacker.gui.stereocalculator;

import com.quarebex.stacker.engine.Project;
import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.PreferenceDefaults;
import com.quarebex.util.GuiProperties;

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
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class StereoCalculatorPanel
    extends JPanel 
{
    StereoCalculatorPanel panel = this;
    GuiProperties settings = new GuiProperties();

    /**
     * True during construction and setSettings. Every listener checks it, so values set while
     * loading are neither saved nor used to recompute other fields.
     */
    boolean loading = true;

    ParameterField sensorWidth;
    ParameterField magnification;
    ParameterField stackWidth;
    ParameterField stepSize;
    ParameterField frameCount;
    JButton fromProjectButton;
    ParameterField stackDepth;
    ParameterField angleOffAxis;
    ParameterField shiftX;

    public StereoCalculatorPanel()
    {
        super(new GridBagLayout());
        initConstraints();

        // The fields may be created at any time, but when added to the panel they should
        // be added in the order they appear on-panel, top to bottom, left to right.
        sensorWidth = addField("Sensor width",
            "mm",
            PreferenceDefaults.stereoSensorWidthKey);
        magnification = addField("Magnification",
            "",
            PreferenceDefaults.stereoMagnificationKey);
        stackWidth = addField("Stack width",
            "mm",
            PreferenceDefaults.stereoStackWidthKey);
        stepSize = addField("Step size",
            "mm",
            PreferenceDefaults.stereoStepSizeKey);
        // addField has already moved gridy to the next row and left gridx at 2, so the button
        // lands in column 3 of the Number of frames row.
        constraints.gridx++;
        fromProjectButton = new JButton("P");
        panel.add(fromProjectButton, constraints);
        frameCount = addField("Number of frames",
            "",
            PreferenceDefaults.stereoNumberOfFramesKey);
        stackDepth = addField("Stack depth",
            "mm",
            PreferenceDefaults.stereoStackDepthKey);
        angleOffAxis = addField("Angle off axis",
            "degrees",
            PreferenceDefaults.stereoAngleOffAxisKey);
        shiftX = addField("Shift in X",
            "%",
            PreferenceDefaults.stereoShiftPercentageInXKey);
        fromProjectButton.addActionListener(new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
                // Takes the frame count from the current project's source images, and setting it
                // fires the frame listener, which recomputes stack depth. With no project, nothing
                // changes.
                Project stacker = MainFrame.getInstance().getStacker();
                if(stacker != null)
                {
                    frameCount.setValue(stacker.getSourceImages().size());
                }
            }
        });
        fromProjectButton.setToolTipText("Set number of frames from current project.");


        // Once all fields have been created and added to the panel, all intra-field
        // references are available.
        sensorWidth.setChangeListener(new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
                if(!loading)
                {
                    saveField(sensorWidth);
                    updateStackWidth();
                }
            }
        });
        magnification.setChangeListener(new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
                if(!loading)
                {
                    saveField(magnification);
                    updateStackWidth();
                }
            }
        });
        stackWidth.setChangeListener(new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
                if(!loading)
                {
                    saveField(stackWidth);
                    // Stack width feeds both the shift/angle pair and, through sensor width, the
                    // magnification.
                    updateDerived();
                    updateMagnification();
                }
            }
        });
        stepSize.setChangeListener(new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
                if(!loading)
                {
                    saveField(stepSize);
                    updateStackDepth();
                }
            }
        });
        frameCount.setChangeListener(new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
                if(!loading)
                {
                    saveField(frameCount);
                    updateStackDepth();
                }
            }
        });
        stackDepth.setChangeListener(new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
                if(!loading)
                {
                    saveField(stackDepth);
                    updateDerived();
                }
            }
        });
        angleOffAxis.setChangeListener(new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
                if(!loading)
                {
                    saveField(angleOffAxis);
                    updateShiftX();
                }
            }
        });
        shiftX.setChangeListener(new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
                if(!loading)
                {
                    saveField(shiftX);
                    updateAngle();
                }
            }
        });
        loading = false;
    }


    /**
     * Clears the field and leaves it empty when the key is missing or blank. Otherwise it shows
     * the stored float through setValue, whose listener loading keeps muted.
     */
    private void loadField( ParameterField f )
    {
        final String key = f.getLabel();
        f.clear();
        if(!settings.containsKey(key) || "".equals(settings.getProperty(key).trim()))
            return;
        f.setValue(settings.getFloat(key));
    }

    /**
     * Stores the value as a float, or removes the key when the field has no valid value, so
     * clearing a field also clears its saved setting.
     */
    private void saveField( ParameterField f )
    {
        if(f.hasValidValue())
            settings.setFloat(f.getLabel(), (float)f.getValue());
        else
            settings.remove(f.getLabel());
    }


    /**
     * Reloads all eight fields without recomputing anything, so they show exactly what was saved
     * even if the values disagree with each other.
     */
    public void setSettings( GuiProperties settings )
    {
        loading = true;
        this.settings = settings;
        loadField(sensorWidth);
        loadField(magnification);
        loadField(stackWidth);
        loadField(stepSize);
        loadField(frameCount);
        loadField(stackDepth);
        loadField(angleOffAxis);
        loadField(shiftX);
        loading = false;
    }


    //========================================================================
    //  Update behaviors
    //========================================================================
    private void updateDerived()
    {
        // When no angle is set, updateShiftX does nothing, and updateAngle derives the angle from
        // an existing shift instead.
        updateShiftX();
        updateAngle();
    }

    /**
     * Magnification is sensor width / stack width, e.g. 36 mm / 18 mm gives 2. A stack width that
     * is not positive is skipped.
     */
    private void updateMagnification()
    {
        if(sensorWidth.hasValidValue() && stackWidth.hasValidValue())
        {
            if(stackWidth.getValue() > 0)
            {
                double newMag = sensorWidth.getValue() / stackWidth.getValue();
                if(magnification.hasValidValue() && magnification.getValue() != 0)
                {
                    // Only a relative change above 1e-4 rewrites magnification. Shown values are
                    // cut to nine characters, so a recomputed value rarely matches exactly, and
                    // rewriting it every time would fire the magnification listener and recompute
                    // stack width again.
                    if(Math.abs(1 - (newMag / magnification.getValue())) > 1e-4)
                        magnification.setValue(newMag);
                }
                else
                    magnification.setValue(newMag);
            }
        }
    }

    /**
     * Static, so it is shared by all panel instances. It stops the cascade angle → shift listener
     * → updateAngle from recursing.
     */
    static boolean computing = false;

    private void updateAngle()
    {
        if(!computing && stackWidth.hasValidValue() &&
            stackDepth.hasValidValue() &&
            shiftX.hasValidValue())
        {
            computing = true;
            double sw = stackWidth.getValue();
            double sd = stackDepth.getValue();
            double x = shiftX.getValue();
            // Depth as a percentage of width, e.g. 5 mm / 18 mm gives 27.78. A shift of 4.898 then
            // gives atan(0.1763) ≈ 10 degrees.
            double hrat = (sd / sw * 100);
            double angle = Math.atan(x / hrat);
            angle = angle * 180 / Math.PI;
            angleOffAxis.setValue(angle);
        }
        computing = false;
    }

    private void updateShiftX()
    {
        if( stackWidth.hasValidValue() && 
            stackDepth.hasValidValue() &&
            angleOffAxis.hasValidValue() )
        {
            double sw = stackWidth.getValue();
            double sd = stackDepth.getValue();
            double a = angleOffAxis.getValue();
            a = a * Math.PI / 180;                // degrees to radians
            // Inverse of updateAngle, e.g. tan(10°) ≈ 0.1763 × (5 / 18) × 100 ≈ 4.90 %.
            double sx = Math.tan(a) * (sd / sw) * 100.0;
            shiftX.setValue(sx);
        }
    }

    /**
     * Stack width is sensor width / magnification, e.g. 36 mm at 2 gives 18 mm. A zero
     * magnification leaves the width unchanged, and the shift is recomputed either way.
     */
    private void updateStackWidth()
    {
        if( sensorWidth.hasValidValue() &&
            magnification.hasValidValue() )
        {
            double sensorWidthmm = sensorWidth.getValue();
            double magnification_ = magnification.getValue();
            if(magnification_ != 0.0)
            {
                double val = sensorWidthmm / magnification_;
                stackWidth.setValue(val);
            }
        }
        updateShiftX();
    }
    
    /**
     * Stack depth is step size × frames, e.g. 0.05 mm × 100 = 5 mm. Setting it fires the depth
     * listener, which recomputes the shift and the angle.
     */
    private void updateStackDepth()
    {
        if( stepSize.hasValidValue() &&
            frameCount.hasValidValue() )
        {
            double s = stepSize.getValue();
            double n = frameCount.getValue();
            double d = s * n;
            stackDepth.setValue(d);
        }
        updateShiftX();
    }


    //========================================================================
    //  Field layout code
    //========================================================================
    GridBagConstraints constraints;

    private void initConstraints()
    {
        constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.LINE_START;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.weightx = 0.0;
        constraints.gridx = 0;
        constraints.gridy = 0;
    }

    /**
     * Adds one row with the label in column 0, the text field in column 1 and the units in column
     * 2, then moves down a row. The label text goes into key, while getLabel still returns the
     * preference key given to the constructor.
     */
    private ParameterField addField( String labelText, String units, String key )
    {
        ParameterField field = new ParameterField(key);
        field.key = labelText;
        constraints.gridx = 0;
        JLabel label;
        label = new JLabel(labelText + "   ");
        panel.add(label, constraints);
        constraints.gridx++;
        panel.add(field.getTextField(), constraints);
        label = new JLabel("   " + units);
        constraints.gridx++;
        panel.add(label, constraints);
        constraints.gridy++;
        return field;
    }


    /**
     * valid means the text parsed or was blank, and hasValue means it held a number. Only both
     * together count as a usable value.
     */
    private class ParameterField
    {
        String label;
        JTextField textField;
        String key;
        Color normalColor;
        Color errorColor;
        double value;
        boolean hasValue = false;
        boolean valid = false;
        ActionListener changeListener;
        NumberFormat format;

        ParameterField( String label )
        {
            textField = new JTextField( 10 );
            normalColor = textField.getBackground();
            // Red is raised by 128, capped at 255. If red is already above 127, red is kept and
            // green and blue drop to 75 %, e.g. white becomes 255,191,191.
            errorColor =  
                new Color(Math.min(255, normalColor.getRed() + 128),
                    normalColor.getGreen(),
                    normalColor.getBlue());
            if(normalColor.getRed() > 127)
            {
                errorColor = new Color(
                    normalColor.getRed(),
                    (int)(0.75 * normalColor.getGreen()),
                    (int)(0.75 * normalColor.getBlue()));
            }
            textField.addActionListener( new ActionListener(){
                    public void actionPerformed( ActionEvent e )
                    {
                        commit();
                        // Advance focus
                        Container c = textField.getParent();
                        // Climbs the parents until one has a focus traversal policy, then moves
                        // focus on. Losing focus commits a second time.
                        FocusTraversalPolicy ftp = null;
                        while ( ftp == null )
                        {
                            ftp = c.getFocusTraversalPolicy();
                            if ( ftp == null )
                                c = c.getParent();
                        }
                        Component next = ftp.getComponentAfter( c, textField );
                        next.requestFocus();
                    }
                });
            textField.addFocusListener(new FocusAdapter(){
                    public void focusLost( FocusEvent e )
                    {
                        commit();
                    }
                });

            this.label = label;
            // Parsing and display follow the default locale's decimal and grouping symbols, with
            // up to six fraction digits.
            format = NumberFormat.getInstance();
            if(format instanceof DecimalFormat)
                ((DecimalFormat)format).setMaximumFractionDigits( 6 );
        }

        /**
         * Only a valid parse resets the color and calls the listener, which must already be set.
         * Invalid text stays tinted and recomputes nothing.
         */
        void commit()
        {
            parseText();
            if( valid )
            {
                textField.setBackground(normalColor);
                changeListener.actionPerformed(null);
            }
        }


        JTextField getTextField(){ return textField; }


        void setChangeListener(ActionListener listener)
        {
            changeListener = listener;
        }

        void parseText()
        {
            valid = false;
            String t = textField.getText();
            t = t.trim();
            if("".equals(t))
            {
                valid = true;
                hasValue = false;
                return;
            }
            ParsePosition parsePos = new ParsePosition( 0 );
            Number n = format.parse( t, parsePos );
            // The whole string must parse. For example, "12abc" stops at index 2 and is rejected;
            // value keeps its old number, but hasValidValue reports false.
            if(n != null && parsePos.getIndex() == t.length())
            {
                value = n.doubleValue();
                valid = true;
                hasValue = true;
            }
            else
            {
                valid = false;
                textField.setBackground(errorColor);
            }
        }

        boolean hasValidValue() { return valid && hasValue; }

        double getValue() { return value; }

        void setValue(double v)
        {
            value = v;
            String s = format.format(v);
            // At most nine characters are shown. For example, 12345.678901 formats as
            // 12,345.678901 in an English locale, shows as 12,345.67, and that shortened text is
            // what the commit parses back.
            setText(s.substring(0, Math.min(s.length(), 9)));
        }

        void setText(String s)
        {
            textField.setText(s);
            textField.repaint();
            commit();
        }

        /**
         * Uses parseText rather than commit, so no listener fires, and any error tint is reset.
         */
        void clear()
        {
            textField.setText("");
            parseText();
            textField.setBackground(normalColor);
        }

        String getLabel(){ return label; }
    }
}
