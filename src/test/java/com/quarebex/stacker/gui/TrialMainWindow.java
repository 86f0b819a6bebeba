package com.quarebex.stacker.gui;

import com.quarebex.util.LicenseKey;

import javax.swing.SwingUtilities;

/**
 * Test support: the main window built as main does after the licence check, with the licence
 * manager put into its trial state from this package. The only key it holds is one that fails
 * verification (the update check sends a key's signature).
 */
public class TrialMainWindow {

	public static synchronized MainFrame open() throws Exception {
		if (MainFrame.getInstance() != null) {
			return MainFrame.getInstance();
		}
		final LicenseKey refused = new LicenseKey();
		if (refused.verify("==== BEGIN LICENSE KEY ====\nLicense Type: Trial\nLicense Signature: "
				+ "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef\n==== END LICENSE KEY ====")) {
			throw new IllegalStateException("a made-up key passed the check");
		}
		final LicenseManager trial = new LicenseManager();
		trial.defaultLicense = refused;
		trial.activeLicense = refused;
		trial.trialActive = true;
		trial.licenseCategory = LicenseManager.LicenseCategory.TRIAL;
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				MainFrame.licenseManager = trial;
				new MainFrame(new String[0]);
			}
		});
		return MainFrame.getInstance();
	}
}
