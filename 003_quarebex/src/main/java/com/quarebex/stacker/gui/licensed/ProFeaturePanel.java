/*
 * Applies the same license gating to a panel: setEnabled may hide it, adds a trial or license note
 * to its tooltip, and forces it disabled when the feature is neither licensed nor in trial. Unlike
 * the check box and menu item, it has no label to rewrite.
 */
package com.quarebex.stacker.gui.licensed;

import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.PreferenceKeys;
import com.quarebex.stacker.gui.StartupHelper;

import javax.swing.JPanel;

/**
 * JPanel subclass that does some special processing with regard to being visible/enabled based on Pro status. 
 *
 */
public class ProFeaturePanel extends JPanel {

	String feature;
	/**
	 * Starts as an empty string, so tooltips built before any setToolTipText call hold only the
	 * note.
	 */
	String tooltip = "";
	boolean restricted;
	
	public ProFeaturePanel (String feature) {
		super();
		this.feature = feature;
	}
	
	public void setToolTipText (String tooltip) {
		this.tooltip = tooltip;
		super.setToolTipText(this.tooltip);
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
	    	if (canUse) {
	    		super.setToolTipText(tooltip);
	    	} else if (inTrialPeriod) {
	    		super.setToolTipText("<html>" + tooltip + "<br>" + "<i>(Pro-only feature, enabled by trial period.)</i></html>");
	    	} else {
	    		// Overrides the caller's value, so a panel outside license and trial stays
	    		// disabled.
	    		enabled = false;
	    		super.setToolTipText("<html>" + tooltip + "<br>" + "<i>(Pro-only feature, not allowed by current license and no longer in trial period.)</i></html>");
	    	}
	    	super.setEnabled(enabled);
	    }
	}

}
