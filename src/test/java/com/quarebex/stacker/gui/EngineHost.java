package com.quarebex.stacker.gui;

import com.quarebex.stacker.engine.Project;
import com.quarebex.util.GuiProperties;

import java.lang.reflect.Field;

/**
 * Test support for engine tests without a window: what the engine reads from MainFrame (the
 * instance with its settings and its project, and the licence manager in its trial state, set from
 * this package as TrialMainWindow does). When no main window exists, the MainFrame instance is
 * allocated without running its constructor, so no window is built. PreferenceDefaults reads the
 * screen scale, so a display is needed (xvfb-run).
 */
public class EngineHost {

	/** Returns the settings the engine works with (the program's defaults, or the open window's). */
	public static synchronized GuiProperties install() throws Exception {
		if (MainFrame.getAppContext() == null) {
			LicenseManager trial = new LicenseManager();
			trial.trialActive = true;
			trial.licenseCategory = LicenseManager.LicenseCategory.TRIAL;
			MainFrame.licenseManager = trial;
		}
		MainFrame frame = MainFrame.getInstance();
		if (frame == null) {
			Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			frame = (MainFrame) ((sun.misc.Unsafe) f.get(null)).allocateInstance(MainFrame.class);
			PreferenceDefaults.applyDefaults();
			frame.guiProperties = new GuiProperties(PreferenceDefaults.getProperties());
			MainFrame.instance = frame;
		}
		Project.setDefaultPreferences(frame.guiProperties);
		return frame.guiProperties;
	}

	/** Makes p the main window's project, as opening or creating one in the GUI does. */
	public static void setProject(Project p) {
		MainFrame.getInstance().engine = p;
	}
}
