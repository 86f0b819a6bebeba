package com.quarebex.stacker.gui.licensing;

import com.quarebex.stacker.gui.ComputerConfiguration;
import com.quarebex.stacker.gui.LicenseManager;
import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.PreferenceDefaults;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;

/**  Menu item used for Pro features.
 *  
 *    If the feature is fully licensed, the item shows its plain label and tool tip. Otherwise it is
 *    marked "(Pro)" and the tool tip tells whether it is enabled by the trial period or not allowed
 *    at all; in the latter case the item is disabled, or hidden if so configured.
 */

public class LicensedMenuItem extends JMenuItem {
   /**
    * Plain label, kept so setEnabled can rebuild the text. Text set later through setText is
    * replaced on the next setEnabled call.
    */
   String label;
   
   /**
    * Undecorated tip that setEnabled adds the licensing note to, so notes never pile up.
    */
   String toolTip;
   
   String featureKey;
   
   boolean hideUnlicensed;

/** Create with a suggested label */
   public LicensedMenuItem(String s, String featureKey) {
      super(s);
      
      label = s;
      
      this.featureKey = featureKey;
   }

/** Create with an action, supplying a label */
   public LicensedMenuItem(AbstractAction a, String featureKey) {
      super(a);
      
      label = (String) a.getValue(AbstractAction.NAME);
      
      this.featureKey = featureKey;
      
      // Must come after featureKey is set, because setEnabled looks up the license for it. This
      // applies the "(Pro)" mark straight away.
      setEnabled(a.isEnabled());
   }
   
   /**
    * Records the caller's tip as the base. The decorated tips go through super directly, so they
    * never overwrite it.
    */
   @Override
   public void setToolTipText(String s) {
      toolTip = s;
      
      super.setToolTipText(toolTip);
   }
   
   @Override
   public void setEnabled(boolean b) {
      // License state and the hide preference are read again on every call. When the item is
      // hidden, its enabled state is left as it was.
      LicenseManager appContext = MainFrame.getAppContext();
      
      hideUnlicensed = MainFrame.getInstance().getGUIProperties().getBoolean(PreferenceDefaults.hideUnlicensedFeaturesKey);
      
      boolean trialAvailable = appContext.canUseFeature(featureKey);
      boolean proLicensed = appContext.isProFeatureLicensed(featureKey);
      
      if (hideUnlicensed) {
         if ((trialAvailable == false) && (proLicensed == false)) {
            super.setVisible(false);
            return;
         }
      }
      
      super.setVisible(true);
      
      // Gray out the text if we're not enabled now, or if the feature is neither licensed nor in trial.
      
      String grayStyle = "";
      
      if (!b || (!trialAvailable && !proLicensed)) {
         grayStyle = "<font color=\"#808080\">";
      }
      
      if (proLicensed) {
         super.setText(label);
         
         super.setToolTipText(toolTip);
      }
      else if (trialAvailable) {
      
         // On macOS the label and tip are plain text, not HTML. No gray style is applied, and the
         // note follows a newline instead of markup.
         if (ComputerConfiguration.isMacOSX()) {
            super.setText("(Pro) " + label);

            super.setToolTipText(toolTip + " \n(Pro-only feature, enabled by trial period.)");
         }
         else {
            super.setText("<html>" + grayStyle + "(Pro) " + label + "</html>");

            super.setToolTipText("<html>" + toolTip + "  <i>(Pro-only feature, enabled by trial period.)</i></html>");
         }
      }
      else {
         if (ComputerConfiguration.isMacOSX()) {
            super.setText("(Pro) " + label);

            super.setToolTipText(toolTip + " \n(Pro-only feature, not allowed by current license and no longer in trial period.)");
         }
         else {
            super.setText("<html>" + grayStyle + "(Pro) " + label + "</html>");
      
            super.setToolTipText("<html>" + toolTip + "   <i>(Pro-only feature, not allowed by current license and no longer in trial period.)</i></html>");
         }
         
         // Forces the item disabled, whatever the caller asked for.
         b = false;
      }
      
      super.setEnabled(b);
   }
}
