/*
 * Builds a depth-of-field calculator panel of labeled numeric rows whose edits set off a chain of
 * recomputations and are mirrored into a GuiProperties object. Each row is a ValueField that
 * parses its text and tints itself when the text is unparsable. On a valid commit it stores its
 * number under its key and calls the listener wired in the constructor. That listener calls update
 * methods whose setValue commits again, so one edit ripples from sensor and subject widths through
 * magnification and aperture to both DOF estimates and the suggested step size. The shared
 * updating flag stops both settings writes and the ripple while the constructor or loadSettings
 * fills fields. Mutual links such as magnification and subject width stop because each side is
 * rewritten only when it differs by more than 0.1%.
 */
package com.quarebex.stacker.gui.dofcalculator;

import com.quarebex.util.GuiProperties;
import com.quarebex.stacker.gui.GuiPreferences;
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

public class DofCalculatorPanel extends JPanel
{
    DofCalculatorPanel self=this;
    // Settings
    GuiProperties settings=new GuiProperties();
    /**
     * Starts true so rows built before their listeners exist cannot reach a listener. loadSettings
     * sets it again while filling fields. While it is true, commits neither write settings nor
     * call listeners, and both combo listeners return at once.
     */
    boolean updating=true;
    ValueField sensorWidthMm;
    ValueField subjectWidthMm;
    ValueField magnification;
    ValueField lensAperture;
    /**
     * Index 0 is lens F-number, 1 is effective F-number and 2 is numerical aperture.
     * updateEffectiveAperture and updateDofWave branch on these indices, so the order of the
     * choices must stay as built.
     */
    JComboBox apertureTypeBox;
    ValueField pupilRatio;
    /**
     * Index 2 (front/rear) makes getPupilRatio invert the entered ratio; indices 0 and 1 use the
     * ratio unchanged.
     */
    JComboBox pupilRatioBox;
    ValueField effectiveAperture;
    ValueField sensorWidthPixels;
    ValueField pixelWidth;
    ValueField cocWidthPixels;
    ValueField cocWidthMm;
    ValueField dofClassic;
    ValueField dofWave;
    ValueField stepOverlap;
    ValueField stepSize;
    JTextField messageField;
    GridBagConstraints layoutConstraints;
    /**
     * One labeled input row: label, text field, unit label, the last parsed number and its
     * settings key. hasValue is false both for empty text and for text that failed to parse.
     */
    private class ValueField
    {
        String key;
        JLabel label;
        JTextField field;
        JLabel unitLabel;
        String title;
        Color normalBackground;
        Color errorBackground;
        /**
         * Last parsed or set number. It is kept after a failed parse, so read it only when
         * hasValue is true.
         */
        double value;
        boolean hasParsedValue=false;
        boolean inputValid=false;
        ActionListener listener;
        /**
         * Default-locale format, so decimal and grouping separators follow the platform locale;
         * setValue also changes its fraction digits.
         */
        NumberFormat numberFormat;
        ValueField(String title,String key,String unitText)
        {
            label=new JLabel(title+"   ");
            field=new JTextField(10);
            unitLabel=new JLabel("   "+unitText);
            
            normalBackground = field.getBackground();
            // Error tint: on a dark background, red is raised by 128, capped at 255. On a light
            // one (red above 127), green and blue are cut to 75% instead, so white 255,255,255
            // becomes 255,191,191.
            errorBackground = new Color(Math.min(255,
                    normalBackground.getRed() + 128), normalBackground
                    .getGreen(), normalBackground.getBlue());
            if (normalBackground.getRed() > 127)
                errorBackground = new Color(
                        normalBackground.getRed(),
                        (int) (0.75 * normalBackground.getGreen()),
                        (int) (0.75 * normalBackground.getBlue()));
            // Enter commits the value and then moves focus to the next component, as Tab would.
            field.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    commitInput();
                    Container parent = field.getParent();
                    FocusTraversalPolicy policy = null;
                    // Walks up the ancestors until one supplies a focus traversal policy, then
                    // asks it for the component after this field.
                    while (policy == null)
                    {
                        policy = parent.getFocusTraversalPolicy();
                        if (policy == null)
                            parent = parent.getParent();
                    }
                    policy.getComponentAfter(parent,field).requestFocus();
                }
            });
            // Leaving the field also commits, so typed values take effect without pressing Enter.
            field.addFocusListener( new FocusAdapter()
            {
                @Override
                public void focusLost(FocusEvent e)
                {
                    commitInput();
                }
            });
            this.title=title;
            this.key=key;
            numberFormat=NumberFormat.getInstance();
        }
        /**
         * Parses the text. On success it restores the normal background and, outside loading,
         * stores the number, or removes the key for empty text, then fires the row's listener. On
         * failure the tint set by parseInput stays and nothing is stored or propagated.
         */
        void commitInput()
        {
            parseInput();
            if(inputValid)
            {
                field.setBackground(normalBackground);
                System.out.println(title+"="+field.getText());
                if(!updating)
                {
                    if(hasValue())
                        settings.setFloat(getKey(),(float)getValue());
                    else
                        settings.remove(getKey());
                    // Passes null as the event; none of the listeners wired in the constructor
                    // read it.
                    listener.actionPerformed(null);
                }

            }            
        }
        JTextField getField()
        {
            return field;
        }
        void setListener(ActionListener l)
        {
            this.listener=l;
        }
        /** See if the field 1) has any input, and 2) is valid. */
        void parseInput()
        {
            inputValid=false;
            String input=field.getText();
            input=input.trim();
            if("".equals(input))
            {
                // Empty text counts as valid but without a value, which lets a user clear a row.
                inputValid=true;
                hasParsedValue=false;
                return;
            }
            // The whole trimmed text must be consumed. For "12abc" parsing stops at index 2, short
            // of length 5, so the input is rejected rather than read as 12.
            ParsePosition pp=new ParsePosition(0);
            Number n=numberFormat.parse(input,pp);
            
            if( (n!=null)&&(pp.getIndex()==input.length()))
            {
                value = n.doubleValue();
                inputValid=true;
                hasParsedValue=true;
                return;
            }
            inputValid = false;
            field.setBackground(errorBackground);
        }
        boolean hasValue()
        {
            return inputValid&&hasParsedValue;
        }
        double getValue()
        {
            return value;
        }
        
        /**
         * Chooses precision by magnitude: below 0.01 up to seven fraction digits, below 1 five,
         * otherwise three (5.142857 shows as 5.143). Because setText reparses the formatted text,
         * value ends up as the rounded number that is displayed.
         */
        void setValue(double x)
        {
            value=x;
            if(Math.abs(x)<0.01)
                numberFormat.setMaximumFractionDigits(7);
            else if(Math.abs(x)<1)
                numberFormat.setMaximumFractionDigits(5);
            else
                numberFormat.setMaximumFractionDigits(3);
            setText(numberFormat.format(x));
        }
        /**
         * Commits right after setting the text, so a programmatic change ripples through listeners
         * just like typing, unless updating is set.
         */
        void setText(String s)
        {
            field.setText(s);
            field.repaint();
            commitInput();
        }
        /**
         * Only parses, without committing, so dependent rows are left untouched. Outside loading,
         * the stored key is removed.
         */
        void clearField()
        {
            field.setText("");
            parseInput();
            if(!updating)
                settings.remove(getKey());
        }
        String getKey()
        {
            return key;
        }
        JLabel getLabel()
        {
            return label;
        }
        JLabel getUnitLabel()
        {
            return unitLabel;
        }
        void setTooltip(String s)
        {
            field.setToolTipText(s);
            label.setToolTipText(s);
            unitLabel.setToolTipText(s);
        }
        
    }
    Vector<ValueField> rows; 
    
    /**
     * Builds rows top to bottom in a three-column grid and slots the two combo boxes beside their
     * rows. It then wires each row's listener to the update methods that row feeds. updating turns
     * false only at the end, once every row has a listener.
     */
    public DofCalculatorPanel()
    {
        super(new GridBagLayout());    
        
        initConstraints();
        
        sensorWidthMm= addRow("Sensor width (mm)","mm",PreferenceDefaults.dofSensorWidth);
        subjectWidthMm= addRow("Subject width (mm)","mm",PreferenceDefaults.dofSubjectWidth);
        magnification= addRow("Magnification","",PreferenceDefaults.dofMagnification);
        lensAperture=addRow("Lens aperture","",PreferenceDefaults.dofLensAperture);
        
        String[] apertureChoices={
                "lens F-number",
                "Effective F-number",
                "NA"};
        apertureTypeBox=new JComboBox<String>(apertureChoices);
        
        apertureTypeBox.setSelectedIndex(0);
        apertureTypeBox.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent e)
            {
                if(updating)
                    return;
                saveComboSelection(apertureTypeBox, PreferenceDefaults.dofLensApertureType);
                updateEffectiveAperture();
            }
        });
        // addRow has already moved to the next row and left gridx at 2, so stepping back one row
        // puts the box in the unit column of the lens aperture row.
        layoutConstraints.gridy--;
        self.add(apertureTypeBox,layoutConstraints);
        layoutConstraints.gridy++;
        pupilRatio=addRow("Pupil ratio","",PreferenceDefaults.dofLensPupilRatio);
        String[] pupilRatioChoices={
                "",
                "rear/front",
                "front/rear",        
        };
        pupilRatioBox=new JComboBox<String>(pupilRatioChoices);
        pupilRatioBox.setSelectedIndex(0);
        pupilRatioBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if(updating)
                    return;                
                saveComboSelection(pupilRatioBox, PreferenceDefaults.dofLensPupilRatioDirection);
                updateEffectiveAperture();
            }            
        });
        // Same placement: the direction box goes into the unit column of the pupil ratio row.
        layoutConstraints.gridy--;
        self.add(pupilRatioBox,layoutConstraints);
        layoutConstraints.gridy++;
        effectiveAperture=addRow("Effective aperture","F-number at sensor",PreferenceDefaults.dofEffectiveAperture);
        
        sensorWidthPixels=addRow("Sensor width (pixels)","pixels",PreferenceDefaults.dofSensorWidthPixels);
        pixelWidth=addRow("Pixel width","mm",PreferenceDefaults.dofSensorPixelWidth);
        cocWidthPixels=addRow("CoC width (pixels)","pixels",PreferenceDefaults.dofCocWidthPixels);
        cocWidthMm=addRow("CoC width (mm)","mm",PreferenceDefaults.dofCocWidth);
        dofClassic=addRow("DOF (classic)","mm",PreferenceDefaults.dofClassic);
        dofWave=addRow("DOF (wave optics)","mm",PreferenceDefaults.dofWaveOptics);
        stepOverlap=addRow("Step overlap","fraction of DOF",PreferenceDefaults.stepOverlapFraction);
        
        stepOverlap.setTooltip("Overlap between in-focus regions, for example value 0.3 gives 30% overlap, 1 mm DOF suggests 0.7 mm step size");
        
        stepSize=addRow("Step size (suggested)","mm",PreferenceDefaults.stepSizeSuggested);
        messageField=new JTextField("");
        // The message spans all three columns on its own row.
        layoutConstraints.gridx=0;
        layoutConstraints.gridwidth=3;
        
        self.add(messageField,layoutConstraints);
        layoutConstraints.gridy++;
        
        // Link any fields that need to synchronize.
        sensorWidthMm.setListener(
                new ActionListener()
                {
                    // A new sensor width first rederives magnification from the subject width,
                    // then subject width from magnification, a no-op when they already agree
                    // within 0.1%. Pixel width is then rederived from the pixel count.
                    public void actionPerformed( ActionEvent e)
                    {
                        //magnification,subject width
                        updateMagnification();
                        updateSubjectWidth();
                        updatePixelWidth();
                    }
                });
        subjectWidthMm.setListener(
                new ActionListener()
                {
                    public void actionPerformed( ActionEvent e)
                    {
                        //magnification from subject width
                        updateMagnification();
                    }
                });
        magnification.setListener(
                new ActionListener()
                {
                    public void actionPerformed( ActionEvent e)
                    {                    
                        // Subject width's own listener then rederives magnification, which stops
                        // because the value already matches within 0.1%.
                        updateSubjectWidth();
                        updateEffectiveAperture();                        
                    }
                });
        lensAperture.setListener(
                new ActionListener()
                {
                    public void actionPerformed( ActionEvent e)
                    {
                        updateEffectiveAperture();
                        // updateDofWave is also called directly. This covers NA mode when the
                        // effective aperture cannot be computed, for example without a
                        // magnification, since the NA branch of updateDofWave needs only the lens
                        // aperture.
                        updateDofWave();
                    }
                });
        pupilRatio.setListener(
                new ActionListener()
                {
                    public void actionPerformed( ActionEvent e)
                    {                    
                        updateEffectiveAperture();
                    }
                });
        effectiveAperture.setListener(
                new ActionListener()
                {
                    public void actionPerformed( ActionEvent e)
                    {
                        // Dof,Dofwave
                        
                        updateDof();
                    }
                });
        sensorWidthPixels.setListener(
                new ActionListener()
                {
                    public void actionPerformed( ActionEvent e)
                    {
                        updatePixelWidth();
                    }
                });
        pixelWidth.setListener(
                new ActionListener()
                {
                    public void actionPerformed( ActionEvent e)
                    {
                        updateCocWidthMm();
                    }
                });
        cocWidthPixels.setListener(
                new ActionListener()
                {
                    public void actionPerformed( ActionEvent e)
                    {
                        updateCocWidthMm();
                    }
                });
        cocWidthMm.setListener(
                new ActionListener()
                {
                    public void actionPerformed( ActionEvent e)
                    {
                        // CoC width feeds only the classic estimate, but updateDof refreshes both
                        // estimates and the step size.
                        updateDof();
                    }
                });
        dofClassic.setListener(
                new ActionListener()
                {
                    public void actionPerformed( ActionEvent e)
                    {
                        // Either DOF estimate changing recomputes the suggested step, which uses
                        // the larger of the two.
                        updateStepSize();
                    }
                });
        dofWave.setListener(
                new ActionListener()
                {
                    public void actionPerformed( ActionEvent e)
                    {
                        updateStepSize();
                    }
                });
        stepOverlap.setListener(
                new ActionListener()
                {
                    public void actionPerformed( ActionEvent e)
                    {
                        updateStepSize();
                    }
                });
        stepSize.setListener(
                new ActionListener()
                {
                    // Nothing depends on the suggested step, but a listener must still be set
                    // because commitInput calls it whenever updating is false.
                    public void actionPerformed( ActionEvent e)
                    {
                        
                    }
                });
        // From here on, commits store to settings and propagate.
        updating=false;
    }
    /*
     * Add the link to the online documentation for this dialog  
     */
    void showDocumentation()
    {
        // Adds a read-only HTML pane with a documentation link, but only when the OPEN_LINKS
        // preference is enabled; otherwise nothing is added.
        GuiPreferences prefs=GuiPreferences.getInstance();
        if(prefs.isEnabled(GuiPreferences.OPEN_LINKS))
        {
            
            JEditorPane htmlPane = new JEditorPane("text/html","<html>Online documentation: <a href=\"http://vendor.example/cms/stacker/docs/macromicrodofcalculator\">HERE</a></html>");
            HTMLDocument doc = (HTMLDocument)htmlPane.getDocument();
            String base="http://vendor.example";
            try
            {
                // The base lets relative links in the HTML resolve against the site. A malformed
                // base is only printed, and the pane is still added.
                doc.setBase(new URL(base));
            }
            catch (MalformedURLException e1)
            {
                e1.printStackTrace();
            }
            htmlPane.setEditable(false);
            htmlPane.setCaretPosition(0);

            htmlPane.addHyperlinkListener(new HyperlinkListener() {
                public void hyperlinkUpdate(HyperlinkEvent hle) {
                    // Only activation (a click) opens the link, through GuiPreferences.browse;
                    // other hyperlink events are ignored.
                    if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType())) {
                       String url=hle.getURL().toExternalForm();
                       System.out.println("Clicked on link:"+url);
                       try
                       {
                           prefs.browse(new URI(url));
                       }
                       catch (URISyntaxException e)
                       {
                           e.printStackTrace(System.out);
                       }
                    }
                }
            });
            // Placed at the current layout position, which after the constructor is the row below
            // the message field, spanning three columns.
            self.add(htmlPane,layoutConstraints);
        }
        
    }
    /** Load the setting based on it's key, and make it unset if there's no value. */
    private void loadField(ValueField f)
    {
        // Callers set updating first, so neither the clear nor setValue writes back to settings or
        // triggers recomputation. Stored values are shown as saved, not rederived.
        String key=f.getKey();
        f.clearField();
        if(settings.containsKey(key))
            f.setValue(settings.getFloat(key));
    }

    /** Save the combo box selection for key. */
    private void saveComboSelection(JComboBox b,String key)
    {
        // Index 0 is the default choice and is stored as an absent key, so loadSettings falls back
        // to 0 when the key is missing.
        int i=b.getSelectedIndex();
        if(i==0)
            settings.remove(key);
        else
            settings.setInt(key,i);
    }
    
    /**
     * Swaps in a new settings object and fills every row and both combo boxes from it. updating
     * stays true throughout, so setSelectedIndex does not run the combo logic and no row
     * recomputes or writes. Later edits write into this same object.
     */
    public void loadSettings(GuiProperties s)
    {
        updating=true;
        this.settings=s;
        
        loadField(sensorWidthMm);
        loadField(subjectWidthMm);
        loadField(magnification);
        loadField(lensAperture);
        // combo
        int apertureType=0;
        if(settings.containsKey(PreferenceDefaults.dofLensApertureType))
            apertureType=settings.getInt(PreferenceDefaults.dofLensApertureType);
        // The stored index must lie within the three choices, because JComboBox.setSelectedIndex
        // throws for an index beyond its items.
        apertureTypeBox.setSelectedIndex(apertureType);
        
        loadField(pupilRatio);
        int pupilRatioDirection=0;
        if(settings.containsKey(PreferenceDefaults.dofLensPupilRatioDirection))
            pupilRatioDirection=settings.getInt(PreferenceDefaults.dofLensPupilRatioDirection);
        
        pupilRatioBox.setSelectedIndex(pupilRatioDirection);
        
        loadField(effectiveAperture);
        
        loadField(sensorWidthPixels);
        loadField(pixelWidth);
        loadField(cocWidthPixels);
        loadField(cocWidthMm);
        loadField(dofClassic);
        loadField(dofWave);
        loadField(stepOverlap);
        loadField(stepSize);
        // The recommendation text is restored as saved rather than recomputed, since no update
        // method runs during loading.
        if(settings.containsKey(PreferenceDefaults.dofRecommendationText))
            messageField.setText(settings.getProperty(PreferenceDefaults.dofRecommendationText));
        else
            messageField.setText("");
        updating=false;
    }

	/**
	 * Example: 36 mm sensor over 12 mm subject gives 3. Nothing happens unless the subject width
	 * is positive. Magnification is rewritten only when it differs by more than 0.1% relative, so
	 * display rounding does not retrigger.
	 */
	private void updateMagnification()
	{
	    // magnification=sensor width/subject width
	    if(sensorWidthMm.hasValue()&&subjectWidthMm.hasValue()&&(subjectWidthMm.getValue()>0))
	    {
	        double x=sensorWidthMm.getValue()/subjectWidthMm.getValue();
	        // A missing or zero current magnification is simply replaced, which avoids dividing by
	        // zero in the relative check.
	        if(magnification.hasValue()&&(magnification.getValue()!=0.0))
	        {
	            if(Math.abs(1-x/magnification.getValue())>0.001)
	                magnification.setValue(x);
	        }
	        else
	            magnification.setValue(x);
	    }
    }

	/**
	 * Derives the F-number at the sensor from the aperture type. NA mode gives m/(2·NA), so m=2
	 * and NA 0.25 give 4. Effective mode copies the lens value. Lens mode gives N·(m/p+1) with
	 * pupil ratio p, so f/4 at m=1 and p=1 gives 8. With inputs missing, the row is left as it is.
	 */
	private void updateEffectiveAperture()
	{
	    int apertureType=apertureTypeBox.getSelectedIndex();
	    if(apertureType==2)//NA
        {
            if(lensAperture.hasValue()&& (lensAperture.getValue()>0)&&magnification.hasValue())
            {
                double m=magnification.getValue();
                double na=lensAperture.getValue();
                effectiveAperture.setValue(m/(2*na));
            }
        }
        else if(apertureType==1)//Effective F-number
        {
            
            if(lensAperture.hasValue())
                effectiveAperture.setValue(lensAperture.getValue());
            
        }
        else
        {
            // Without a positive pupil ratio the lens is treated as symmetric, p=1.
            double pr=1;
            // Lens aperture -- f# or finite conjugate numerical aperture
            if(pupilRatio.hasValue()&&(pupilRatio.getValue()>0))
            {
                pr=getPupilRatio();
            }
            if(lensAperture.hasValue())
            {
                // Without a magnification m stays 0, so the effective F-number equals the lens
                // F-number.
                double m=0.0;
                if(magnification.hasValue())
                    m=magnification.getValue();
                double fnum=lensAperture.getValue()*(m/pr+1);
                effectiveAperture.setValue(fnum);
            }
        }
    }

    /**
     * Returns the entered pupil ratio, inverted when the direction box is front/rear, or 1 when
     * none is entered. For example 0.5 with front/rear gives 2, so f/4 at m=1 becomes 4·(1/2+1)=6.
     */
    private double getPupilRatio()
    {
        double ret=1.0;
        if(pupilRatio.hasValue()&&(pupilRatio.getValue()>0))
        {
            ret=pupilRatio.getValue();
            if(pupilRatioBox.getSelectedIndex()==2)
                ret=1.0/ret;
        }
        return ret;
    }

    /**
     * Both estimates must be current before updateStepSize takes their maximum. The step is
     * computed here as well because clearField fires no listener, so clearing a DOF row would not
     * otherwise update it.
     */
    private void updateDof()
    {
        updateDofClassic();
        updateDofWave();
        updateStepSize();
    }

    /**
     * Classic DOF is 2·c·N/m². A CoC of 0.01 mm at effective f/8 and m=1 gives 0.16 mm. A missing
     * input clears the row, while a non-positive magnification leaves the old value shown.
     */
    private void updateDofClassic()
    {
        // Dof=2*Coc*fnumber/(magnification^2)
        if(effectiveAperture.hasValue() && magnification.hasValue()&& cocWidthMm.hasValue())
        {
            double m = magnification.getValue();
            if (m > 0)
            {
                double efnumber = effectiveAperture.getValue();
                double dof = 2 * cocWidthMm.getValue() * efnumber / (m * m);
                dofClassic.setValue(dof);
            }
        }
        else
        {
            dofClassic.clearField();
        }
    }

    /**
     * For example 36 mm over 6000 pixels gives 0.006 mm. A pixel count of zero or less leaves the
     * pixel width unchanged.
     */
    private void updatePixelWidth()
    {
        // sensorWidthMm (mm)/sensorWidthPixels
        if(sensorWidthMm.hasValue() && sensorWidthPixels.hasValue())
        {
            if (sensorWidthPixels.getValue() > 0)
            {
                pixelWidth.setValue(sensorWidthMm.getValue() / sensorWidthPixels.getValue());
            }
        }
    }

    /**
     * For example 0.006 mm pixels with a 2-pixel CoC gives 0.012 mm. That result then drives
     * updateDof through the CoC row's listener.
     */
    private void updateCocWidthMm()
    {
        // pixelWidth (mm)*cocWidthPixels 
        if(pixelWidth.hasValue()&& cocWidthPixels.hasValue())
        {
            cocWidthMm.setValue(pixelWidth.getValue() * cocWidthPixels.getValue());
        }
    }

    /**
     * Takes the larger DOF estimate and shrinks it by the overlap: classic 0.16 and wave 0.2 with
     * overlap 0.3 give 0.2·0.7 = 0.14 mm. Without an overlap the step equals the DOF. With no
     * positive DOF, the step, the message and its stored key are cleared.
     */
    private void updateStepSize()
    {
        double d=0;
        if(dofClassic.hasValue())
            d=dofClassic.getValue();
        if(dofWave.hasValue()&& (dofWave.getValue()>d))
            d=dofWave.getValue();
        double k=1;
        if(stepOverlap.hasValue())
            k=1-stepOverlap.getValue();
        if(d>0)
        {
            stepSize.setValue(d*k);
            String msg="";
            // Estimates within a factor of 1.2 of each other count as balanced. Classic 0.16
            // against wave 0.2 falls below 0.2/1.2 ≈ 0.167, so the diffraction message is chosen.
            if(dofClassic.hasValue()&& dofWave.hasValue())
            {
                msg="Aperture is near optimum";
                if(dofClassic.getValue()>dofWave.getValue()*1.2)
                    msg="Resolution is limited by sensor, consider a narrower aperture.";
                if(dofClassic.getValue()<dofWave.getValue()/1.2)
                    msg="Resolution is limited by diffraction, consider a wider aperture.";
            }
            messageField.setText(msg);
            // The message is stored directly under its own key, not through a row. An empty
            // message removes the key, so loading then shows a blank field.
            if(msg.equals(""))
            {
                settings.remove(PreferenceDefaults.dofRecommendationText);
            }
            else
            {
                settings.setProperty(PreferenceDefaults.dofRecommendationText,msg);
            }
        }
        else
        {
            stepSize.clearField();
            messageField.setText("");
            settings.remove(PreferenceDefaults.dofRecommendationText);
        }
    }
    
    /**
     * Tolerance factor, by default the fourth root of 2 (about 1.189), replaced by the stored
     * float when the key is present.
     */
    double getCocFactor()
    {
        double ret=Math.sqrt(Math.sqrt(2));        
        if(settings.containsKey(PreferenceDefaults.dofToleranceForOptimality))
        {
            ret=settings.getFloat(PreferenceDefaults.dofToleranceForOptimality);
        }
        return ret;
    }
   
    /**
     * Base length in millimetres used by computeWaveDof, replaced by the stored float when the
     * dofLambda key is present.
     */
    double getBaseCoc()
    {
        double ret=0.00055;// millimeters
        if(settings.containsKey(PreferenceDefaults.dofLambda))
        {
            ret=settings.getFloat(PreferenceDefaults.dofLambda);
        }
        return ret;
    }
    
    /**
     * In NA mode the lens aperture is used directly and must lie in (0,1], otherwise the row is
     * cleared. In other modes NA is derived as m/(2N), the inverse of the NA branch of
     * updateEffectiveAperture, so N=4 at m=2 gives 0.25. A non-positive magnification leaves the
     * old value.
     */
    private void updateDofWave()
    {        
        int apertureType=apertureTypeBox.getSelectedIndex();
        if((lensAperture.hasValue()&&(apertureType==2)))
        {
            double na=lensAperture.getValue();
            if((na>0)&&(na<=1))
                dofWave.setValue(computeWaveDof(na));
            else
                dofWave.clearField();
        }
        else if(effectiveAperture.hasValue() && magnification.hasValue())
        {
            double m = magnification.getValue();
            if (m > 0)
            {
                double na=1/(2*(effectiveAperture.getValue()/m));
                dofWave.setValue(computeWaveDof(na));
            }
        }
        else
            dofWave.clearField();        
    }

    /**
     * Computes 2·λ/(4·n·(1−√(1−NA²))) with n and the NA limit both fixed at 1. For NA 0.25,
     * √0.9375 ≈ 0.9682, the denominator is about 0.1270, and 0.0011/0.1270 ≈ 0.00866 mm. Smaller
     * NA gives a larger DOF, growing without bound as NA nears 0.
     */
    private double computeWaveDof(double na)
    {
        double coc=getBaseCoc();
        double maxna=1;
        double nm=1;
        double ret=2*coc/(4*nm*(1-Math.sqrt(1-(na/maxna)*(na/maxna))));
        return ret;
    }
    
    /**
     * Subject width is sw/m, so 36 mm at m=3 gives 12 mm. It is rewritten only when missing or off
     * by more than 0.1%. With subject 7 and sensor 36, m shows as 5.143 and 36/5.143 ≈ 6.9998 is
     * within tolerance, so the typed 7 stays.
     */
    private void updateSubjectWidth()
    {
        
        // subjectWidth=sensorWidthMm/magnification
        if(sensorWidthMm.hasValue()&&magnification.hasValue())
        {
            double sw=sensorWidthMm.getValue();
            double m=magnification.getValue();
            if(m!=0)
            {
                double subject=sw/m;
                if(!subjectWidthMm.hasValue()||(Math.abs((subjectWidthMm.getValue()/subject)-1)>0.001))
                    subjectWidthMm.setValue(subject);
            }
        }
    }
    /**
     * One shared, mutable constraints object; addRow and the constructor move gridx and gridy on
     * it, so rows appear in call order.
     */
    private void initConstraints()
    {
        layoutConstraints=new GridBagConstraints();
        layoutConstraints.anchor=GridBagConstraints.LINE_START;
        layoutConstraints.fill=GridBagConstraints.HORIZONTAL;
        layoutConstraints.insets=new Insets(4,4,4,4);
        layoutConstraints.weightx=0.0;
        layoutConstraints.gridx=0;
        layoutConstraints.gridy=0;
    }  
    /** Add a row to the GUI and make it recalculate to the settings object on changing. 
     */
    private ValueField addRow(String title, String units,String key)
    {
        ValueField ret= new ValueField(title, key, units);
        layoutConstraints.gridx=0;
        self.add(ret.getLabel(),layoutConstraints);
        layoutConstraints.gridx++;
        self.add(ret.getField(),layoutConstraints);
        layoutConstraints.gridx++;
        
        self.add(ret.getUnitLabel(),layoutConstraints);
        layoutConstraints.gridy++;
        return ret;
    }
}
