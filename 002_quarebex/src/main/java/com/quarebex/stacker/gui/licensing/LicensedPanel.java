package com.quarebex.stacker.gui.licensing;

import com.quarebex.stacker.gui.LicenseManager;
import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.PreferenceDefaults;

import javax.swing.JPanel;

/**  Panel holding a set of elements which are enabled only for licensed Pro features.
 *    Its tool tip tells the licensing state, and it is disabled or hidden when the feature
 *    is neither licensed nor in trial.
 */

public class LicensedPanel extends JPanel {
   String featureKey;
   
   /**
    * Starts empty, so the decorated tip of a panel never given a tip does not begin with "null".
    */
   String toolTip = "";
   
   boolean hideUnlicensed;
   
/** Create, with mandatory feature name (match LicenseManager's names) */
   public LicensedPanel(String featureKey) {
      super();
      
      this.featureKey = featureKey;
   }
   
   @Override
   public void setToolTipText(String s) {
      // Records the caller's tip as the base for setEnabled's note. The decorated tips bypass
      // this, so they never overwrite it.
      toolTip = s;
      
      super.setToolTipText(toolTip);
   }
   
   /** Enable or disable the panel, forcing it disabled (or hidden, if so configured) when the feature's
    *  license is not current. */
   
   @Override
   public void setEnabled(boolean b) {
      LicenseManager appContext = MainFrame.getAppContext();
      
      // Read again on every call, so calling setEnabled again picks up license or preference
      // changes.
      hideUnlicensed = MainFrame.getInstance().getGUIProperties().getBoolean(PreferenceDefaults.hideUnlicensedFeaturesKey);
      
      boolean trialAvailable = appContext.canUseFeature(featureKey);
      boolean proLicensed = appContext.isProFeatureLicensed(featureKey);
      
      if (hideUnlicensed) {
         if ((trialAvailable == false) && (proLicensed == false)) {
            // When the panel is hidden, its enabled state is left unchanged.
            super.setVisible(false);
            return;
         }
      }
      
      super.setVisible(true);
      
      if (proLicensed) {
         super.setToolTipText(toolTip);
      }
      else if (trialAvailable) {
         super.setToolTipText("<html>" + toolTip + "<br><i>(Pro-only feature, enabled by trial period.)</i></html>");
      }
      else {
         super.setToolTipText("<html>" + toolTip + "<br><i>(Pro-only feature, not allowed by current license and no longer in trial period.)</i></html>");
         
         b = false;
      }
      
      // JPanel.setEnabled does not pass the state on to child components.
      super.setEnabled(b);
   }
}
