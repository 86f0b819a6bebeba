package com.quarebex.stacker.gui;

import com.quarebex.util.LicenseKey;

import javax.swing.SwingUtilities;

/**
 * Test support: the main window built as main does after the licence check, with the licence
 * manager put into its trial state from this package. The only key it holds is one that fails
 * verification (the update check sends a key's signature).
 */
public class TrialMainWindow {

	static {
		// Each test class's JVM (the build sets freshHome) starts as a new user of this machine: a
		// fresh home folder of its own, so that no settings or trial records carry over from
		// another test class. A child JVM that a test starts keeps the home it is given.
		if (Boolean.getBoolean("freshHome")) try {
			java.io.File parent = new java.io.File(System.getProperty("user.home"));
			parent.mkdirs();
			System.setProperty("user.home", java.nio.file.Files.createTempDirectory(parent.toPath(), "home").toString());
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** false: a first start, whose settings hold no memory allocation yet (the program then asks for one). */
	public static boolean returningUser = true;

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
		// as initLicensing leaves them when no key file is installed (the Registration dialog reads the user key)
		trial.userLicense = new LicenseKey();
		trial.userLicense.setCurrentVersion(VersionInfo.getVersionString());
		trial.userLicense.loadFile(MainFrame.getLicenseKeyFile());
		trial.appLicense = new LicenseKey();
		trial.appLicense.setCurrentVersion(VersionInfo.getVersionString());
		trial.appLicense.loadFile(MainFrame.getApplicationLicenseKeyFile());
		// a returning user's start: the memory allocation was chosen before, so the settings and the
		// root's Linux launch script (read and written by ComputerConfiguration) agree
		MainFrame.launchArgs = new String[0];
		int heapMb = (int) (Runtime.getRuntime().maxMemory() / (1024 * 1024));
		java.nio.file.Files.writeString(ComputerConfiguration.getLinuxBshFile().toPath(),
				"java -Xmx" + heapMb + "m -cp bin com.quarebex.stacker.gui.MainFrame \"$@\"\n");
		if (returningUser) {
			MainFrame.staticLoadGUIProperties().setInt(ComputerConfiguration.getLaunchHeapTag(), heapMb);
		}
		// the refused key makes the start show its "trial has expired" splash (modal): go on as expired
		Thread splash = new Thread(new Runnable() {
			public void run() {
				try {
					GuiDriver.press(GuiDriver.waitForDialog("Welcome to Example Stacker", 60000), "Continue as Expired");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		splash.setDaemon(true);
		splash.start();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				MainFrame.licenseManager = trial;
				// what main does between the licence check and the frame
				com.quarebex.stacker.gui.tools.ToolManager.loadCursors();
				AppInitializer.fixLookAndFeel();
				java.awt.Toolkit.getDefaultToolkit().addAWTEventListener(new ContextMenuListener(), java.awt.AWTEvent.MOUSE_EVENT_MASK);
				new MainFrame(new String[0]);
			}
		});
		return MainFrame.getInstance();
	}
}
