/*
 * Applies the same license gating as the check box to a menu item. Visibility, text, tooltip and
 * enabled state are recomputed on each setEnabled call from the stored label, the tooltip saved by
 * setToolTipText and the current license, trial and hide-unavailable settings; on macOS plain text
 * replaces the HTML markup.
 */
package com.quarebex.stacker.gui.licensed;

import com.quarebex.stacker.gui.ComputerConfiguration;
import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.PreferenceKeys;
import com.quarebex.stacker.gui.StartupHelper;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;

/**
 * JMenuItem subclass that handles interplay of some settings with availability of Pro features tied to license or trial period. 
 */
public class ProFeatureMenuItem extends JMenuItem {

	String label;
	String tooltip;
	String feature;
	boolean restricted;
	
	public ProFeatureMenuItem (String label, String feature) {
		super(label);
		this.label = label;
		this.feature = feature;
	}
	
	public ProFeatureMenuItem (AbstractAction ac, String feature) {
		super(ac);
		// The action's name becomes the plain label, and setEnabled runs at once so an item built
		// from an action starts out already gated by the license.
		this.label = (String) ac.getValue(AbstractAction.NAME);
		this.feature = feature;
		setEnabled(ac.isEnabled());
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
	    // Hidden only when the user chose to hide unavailable features and the feature is neither
	    // licensed nor in trial.
	    if (restricted && !inTrialPeriod && !canUse) {
	    	super.setVisible(false);
	    } else {
	    	super.setVisible(true);
	    	boolean enabledThenSuperEnabled = enabled;
	    	String grayColorTag = "";
	    	// Gray marks an item either disabled by the caller or barred by the license.
	    	if (!enabled || (!inTrialPeriod && !canUse)) {
	    		grayColorTag = "<font color=\"#808080\">";
	    	}
		    if (canUse) {
		    	super.setText(label);
		    	super.setToolTipText(this.tooltip);
		    } else if (inTrialPeriod) {
		    	// On macOS the text stays plain, with a newline instead of a break tag in the
		    	// tooltip, so neither the gray tag nor italics appear there.
		    	if (ComputerConfiguration.isMacOSX()) {
			    	super.setText("(Pro) " + label);
			    	super.setToolTipText(tooltip + " " + "\n" + "(Pro-only feature, enabled by trial period.)");
		    	} else {
		    		super.setText("<html>" + grayColorTag + "(Pro) " + label + "</html>");
		    		super.setToolTipText("<html>" + tooltip + "<br>" + "<i>(Pro-only feature, enabled by trial period.)</i></html>");
		    	}
		    } else {
		    	if (ComputerConfiguration.isMacOSX()) {
			    	super.setText("(Pro) " + label);
			    	super.setToolTipText(tooltip + " " + "\n" + "(Pro-only feature, not allowed by current license and no longer in trial period.)");
		    	} else {
		    		super.setText("<html>" + grayColorTag + "(Pro) " + label + "</html>");
		    		super.setToolTipText("<html>" + tooltip + "<br>" + "<i>(Pro-only feature, not allowed by current license and no longer in trial period.)</i></html>");
		    	}
		    	enabledThenSuperEnabled = false;
		    }
	    	super.setEnabled(enabledThenSuperEnabled);
	    }
	}

}
