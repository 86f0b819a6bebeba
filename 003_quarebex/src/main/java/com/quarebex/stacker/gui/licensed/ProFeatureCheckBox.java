/*
 * Keeps a check box's visibility, label, tooltip and enabled state in line with a feature's
 * license and trial status. Each setEnabled call rereads the hide-unavailable preference and the
 * license state, then rebuilds the text and tooltip from the plain label and the tooltip saved by
 * setToolTipText, so setEnabled must run again after either of those changes for the display to
 * follow.
 */
package com.quarebex.stacker.gui.licensed;

import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.PreferenceKeys;
import com.quarebex.stacker.gui.StartupHelper;

import javax.swing.JCheckBox;

/**
 * JCheckBox subclass that handles interplay of some settings with availability of Pro features tied to license or trial period. 
 */
public class ProFeatureCheckBox extends JCheckBox {

	/**
	 * Plain values are kept so every setEnabled rebuild starts from them, not from the decorated
	 * HTML text already shown.
	 */
	String label;
	String tooltip;
	String feature;
	boolean restricted;
	
	public ProFeatureCheckBox (String label, String feature) {
		super(label);
		this.label = label;
		this.feature = feature;
	}
	
	public void setToolTipText (String tooltip) {
		this.tooltip = tooltip;
		super.setToolTipText(tooltip);
	}
	
	public void setEnabled (boolean _enabled) {
		boolean enabled = _enabled;
	    StartupHelper sh = MainFrame.getStartupHelper();
	    restricted = MainFrame.getInstance().getGUIProperties().getBoolean(PreferenceKeys.HIDE_UNAVAILABLE_PRO_FEATURES);
	    boolean inTrialPeriod = sh.isInTrialPeriod(feature);
	    boolean canUse = sh.isFeatureAllowed(feature);
	    if (restricted && !inTrialPeriod && !canUse) {
	    	super.setVisible(false);
	    } else {
	    	super.setVisible(true);
	    	boolean enabledThenSuperEnabled = enabled;
	    	String grayColorTag = "";
	    	if (!enabled || (!inTrialPeriod && !canUse)) {
	    		grayColorTag = "<font color=\"#808080\">";
	    	}
	        if (canUse) {
	        	super.setText(label);
	        	super.setToolTipText(tooltip);
	        } else if (inTrialPeriod) {
	        	super.setText("<html>" + grayColorTag + "(Pro) " + label + "</html>");
	        	super.setToolTipText("<html>" + tooltip + "<br>" + "<i>(Pro-only feature, enabled by trial period.)</i></html>");
	        } else {
	        	super.setText("<html>" + grayColorTag + "(Pro) " + label + "</html>");
	        	super.setToolTipText("<html>" + tooltip + "<br>" + "<i>(Pro-only feature, not allowed by current license and no longer in trial period.)</i></html>");
	        	// Outside both license and trial the box is disabled whatever the caller asked, so
	        	// a later call with true cannot enable it.
	        	enabledThenSuperEnabled = false;
	        }
	        super.setEnabled(enabledThenSuperEnabled);
	    }
	}

}
