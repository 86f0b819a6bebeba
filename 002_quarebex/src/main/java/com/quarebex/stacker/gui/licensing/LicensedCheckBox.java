/*
 * Shows or hides a check box, and labels it, according to a feature's license state each time
 * setEnabled runs. The hide-unlicensed preference and the license manager's trial and licensed
 * answers pick the state. Licensed features show the plain label and tool tip. Other features get
 * an HTML "(Pro)" prefix and an extra tool tip line. A later setToolTipText call shows the
 * undecorated tip until setEnabled runs again.
 */
package com.quarebex.stacker.gui.licensing;

import com.quarebex.stacker.gui.LicenseManager;
import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.PreferenceDefaults;

import javax.swing.JCheckBox;

/**  CheckBox (checkbutton) used for Pro features */

public class LicensedCheckBox extends JCheckBox {
   String label;
   
   String toolTip;
   
   String featureKey;
   
   boolean hideUnlicensed;

/** Create with a suggested label */
   public LicensedCheckBox(String s, String featureKey) {
      super(s);
      
      // Kept so that each setEnabled rebuilds the text from the plain label instead of stacking
      // prefixes.
      label = s;
      
      this.featureKey = featureKey;
   }
   
   @Override
   public void setToolTipText(String s) {
      toolTip = s;
      
      super.setToolTipText(toolTip);
   }
   
   @Override
   public void setEnabled(boolean b) {
      LicenseManager appContext = MainFrame.getAppContext();
      
      hideUnlicensed = MainFrame.getInstance().getGUIProperties().getBoolean(PreferenceDefaults.hideUnlicensedFeaturesKey);
      
      boolean trialAvailable = appContext.canUseFeature(featureKey);
      boolean proLicensed = appContext.isProFeatureLicensed(featureKey);
      
      if (hideUnlicensed) {
         if ((trialAvailable == false) && (proLicensed == false)) {
            super.setVisible(false);
            // Returning here leaves the enabled state unchanged while hidden.
            return;
         }
      }
      
      super.setVisible(true);
      
      // Gray out the text if we're not enabled now, or if the feature is neither licensed nor in trial.
      
      String grayStyle = "";
      
      // For example, a trial feature with b false is grayed, while a licensed feature ignores
      // grayStyle.
      if (!b || (!trialAvailable && !proLicensed)) {
         grayStyle = "<font color=\"#808080\">";
      }
      
      if (proLicensed) {
         super.setText(label);
         
         super.setToolTipText(toolTip);
      }
      else if (trialAvailable) {
         super.setText("<html>" + grayStyle + "(Pro) " + label + "</html>");
         
         super.setToolTipText("<html>" + toolTip + "<br><i>(Pro-only feature, enabled by trial period.)</i></html>");
      }
      else {
         super.setText("<html>" + grayStyle + "(Pro) " + label + "</html>");
         
         super.setToolTipText("<html>" + toolTip + "<br><i>(Pro-only feature, not allowed by current license and no longer in trial period.)</i></html>");

         // Overrides the caller, so an unavailable feature can never be enabled.
         b = false;
      }
      
      super.setEnabled(b);
   }
}
