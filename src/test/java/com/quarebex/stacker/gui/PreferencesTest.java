package com.quarebex.stacker.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dialog;
import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.plaf.metal.MetalLookAndFeel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Options menu: the Preferences dialog (its pages, a change saved to the settings file at exit and
 * read at the next start, the memory allocation written to the launch script) and the two window
 * layouts. The main window is built as main does after the licence check (TrialMainWindow).
 */
class PreferencesTest {

	static MainFrame frame;

	@BeforeAll
	static void open() throws Exception {
		frame = TrialMainWindow.open();
	}

	/** Opens Options > Preferences... (modal) and returns the dialog. */
	static Dialog openPreferences(MainFrame frame) throws Exception {
		GuiDriver.clickLater(GuiDriver.menuItem(frame, "Options", "Preferences..."));
		return GuiDriver.waitForDialog("Preferences", 20000);
	}

	/** Selects the page with this label in the dialog's page list. */
	static void showPage(final PreferencesDialog prefs, final String label) throws Exception {
		GuiDriver.onEdt(() -> {
			for (int i = 0; i < prefs.mGroupList.getModel().getSize(); i++) {
				if (String.valueOf(prefs.mGroupList.getModel().getElementAt(i)).trim().equals(label)) {
					prefs.mGroupList.setSelectedIndex(i);
					return null;
				}
			}
			throw new AssertionError("no page " + label);
		});
	}

	@Test
	@Timeout(60)
	void everyPageOpens() throws Exception {
		Dialog d = openPreferences(frame);
		final PreferencesDialog prefs = frame.processor;
		int pages = GuiDriver.onEdt(() -> prefs.mGroupList.getModel().getSize());
		int shown = 0;
		for (int i = 0; i < pages; i++) {
			final int k = i;
			JPanel page = GuiDriver.onEdt(() -> {
				prefs.mGroupList.setSelectedIndex(k);
				return prefs.mCurrentPanel;
			});
			assertNotNull(page);
			assertTrue(GuiDriver.onEdt(() -> page.isShowing() && page.getComponentCount() > 0), "page " + k);
			shown++;
		}
		// 18 entries, three of them headings that move on to their first page
		assertEquals(18, pages);
		assertEquals(18, shown);
		GuiDriver.press(d, "Cancel");
		GuiDriver.waitUntil(() -> !d.isShowing(), 10000);
		assertTrue(prefs.isCancelled());
	}

	@Test
	@Timeout(60)
	void memoryAllocationIsWrittenToTheLaunchScript() throws Exception {
		Dialog d = openPreferences(frame);
		final PreferencesDialog prefs = frame.processor;
		showPage(prefs, "Memory Usage");
		final int mb = 1000;
		GuiDriver.onEdt(() -> {
			JFormattedTextField field = prefs.allocatedMemoryField;
			field.setValue(mb);
			return null;
		});
		GuiDriver.press(d, "OK");
		Dialog restart = GuiDriver.waitForDialog("Change to memory allocation requires restart", 10000);
		GuiDriver.press(restart, "Restart later");
		GuiDriver.waitUntil(() -> !d.isShowing(), 10000);

		String heapKey = ComputerConfiguration.getLaunchHeapTag();
		assertEquals(mb, frame.getGUIProperties().getInt(heapKey));
		String script = Files.readString(ComputerConfiguration.getLinuxBshFile().toPath());
		assertTrue(script.contains("-Xmx" + mb + "m "), script);
		// what the next start compares with the setting (checkMemoryAllocation)
		assertEquals(mb, ComputerConfiguration.determineCurrentMemoryAllocation());
	}

	/** Look & Feel: checking the layout reset checks the display scale reset, and OK stores it so. */
	@Test
	@Timeout(60)
	void resetLayoutStoresTheResetScaleItChecks() throws Exception {
		Dialog d = openPreferences(frame);
		final PreferencesDialog prefs = frame.processor;
		showPage(prefs, "Look & Feel");
		GuiDriver.onEdt(() -> {
			if (prefs.resetLayoutCheckBox.isSelected())
				prefs.resetLayoutCheckBox.doClick();
			if (prefs.resetDisplayScaleCheckBox.isSelected())
				prefs.resetDisplayScaleCheckBox.doClick();
			prefs.resetLayoutCheckBox.doClick();
			return null;
		});
		assertTrue(GuiDriver.onEdt(() -> prefs.resetDisplayScaleCheckBox.isSelected()));
		GuiDriver.press(d, "OK");
		GuiDriver.waitUntil(() -> !d.isShowing(), 10000);
		assertTrue(frame.getGUIProperties().getBoolean(PreferenceDefaults.resetScaleForEachProjectKey));
	}

	/** Slabbing: the designated folder is greyed out for the loaded choice that does not use it. */
	@Test
	@Timeout(60)
	void designatedFolderIsDisabledForALoadedChoiceWithoutIt() throws Exception {
		Dialog d = openPreferences(frame);
		final PreferencesDialog prefs = frame.processor;
		showPage(prefs, "Slabbing");
		String shown = GuiDriver.onEdt(() -> (String) prefs.dispositionComboBox.getSelectedItem());
		assertFalse(shown.contains("designated folder"), shown);
		assertFalse(GuiDriver.onEdt(() -> prefs.designatedFolderLabel.isEnabled()));
		GuiDriver.press(d, "Cancel");
		GuiDriver.waitUntil(() -> !d.isShowing(), 10000);
	}

	@Test
	@Timeout(30)
	void restoreDefaultLayoutPutsTheImageFramesSideBySide() throws Exception {
		GuiDriver.onEdt(() -> {
			frame.firstCalculatorDialog.setBounds(10, 20, 100, 100);
			frame.outputFrame.setBounds(30, 40, 100, 100);
			frame.getGUIProperties().setProperty(PreferenceDefaults.outputImageWindowBoundsKey, "30,40,100,100");
			return null;
		});
		final javax.swing.JMenuItem item = GuiDriver.menuItem(frame, "Options", "Restore default layout");
		GuiDriver.onEdt(() -> {
			item.doClick();
			return null;
		});
		Rectangle desk = GuiDriver.onEdt(() -> frame.desktopPane.getBounds());
		int w = desk.width, h = desk.height;
		assertEquals(new Rectangle(0, 0, w / 2, h), GuiDriver.onEdt(() -> frame.firstCalculatorDialog.getBounds()));
		assertEquals(new Rectangle(w / 2, 0, w / 2, h), GuiDriver.onEdt(() -> frame.outputFrame.getBounds()));
		assertNull(frame.getGUIProperties().getProperty(PreferenceDefaults.outputImageWindowBoundsKey));
	}

	@Test
	@Timeout(30)
	void overUnderLayoutStacksTheImageFrames() throws Exception {
		final javax.swing.JMenuItem item = GuiDriver.menuItem(frame, "Options", "Set over/under layout");
		GuiDriver.onEdt(() -> {
			item.doClick();
			return null;
		});
		Rectangle desk = GuiDriver.onEdt(() -> frame.desktopPane.getBounds());
		int w = desk.width, h = desk.height;
		assertEquals(new Rectangle(0, 0, w, h / 2), GuiDriver.onEdt(() -> frame.firstCalculatorDialog.getBounds()));
		assertEquals(new Rectangle(0, h / 2, w, h / 2), GuiDriver.onEdt(() -> frame.outputFrame.getBounds()));
	}

	/**
	 * A first start (no memory allocation in the settings) says so, opens Preferences > Memory
	 * Usage with an allocation set automatically and its fields in view; accepting it writes the
	 * allocation to the settings and to the launch script.
	 */
	@Test
	@Timeout(120)
	void firstStartAsksForTheMemoryAllocation(@TempDir File home) throws Exception {
		File out = new File(home, "run.log");
		int status = GuiDriver.runJava(home, out, 90, AcceptMemoryAtFirstStart.class.getName());
		String log = Files.readString(out.toPath());
		assertEquals(0, status, log);
		assertTrue(log.contains("allocation field in view: true"), log);
		assertTrue(log.contains("launch script has the accepted allocation: true"), log);
	}

	/** First start: OK to the memory notice and to the automatic setting, then Accept Current Settings. */
	public static class AcceptMemoryAtFirstStart {
		public static void main(String[] args) {
			Thread user = new Thread(() -> {
				try {
					GuiDriver.press(GuiDriver.waitForDialog("Memory allocation not specified yet", 30000), "OK");
					GuiDriver.press(GuiDriver.waitForDialog("Memory allocation was set automatically", 30000), "OK");
					GuiDriver.waitUntil(() -> MainFrame.getInstance().processor != null
							&& MainFrame.getInstance().processor.mContentPanel.isShowing(), 10000);
					final MainFrame frame = MainFrame.getInstance();
					final PreferencesDialog prefs = frame.processor;
					int mb = GuiDriver.onEdt(() -> ((Number) prefs.allocatedMemoryField.getValue()).intValue());
					System.out.println("allocation field in view: "
							+ GuiDriver.onEdt(() -> prefs.allocatedMemoryField.isShowing() && prefs.allocatedMemoryField.getHeight() > 0));
					GuiDriver.clickLater(prefs.acceptButton);
					GuiDriver.press(GuiDriver.waitForDialog("Change to memory allocation requires restart", 10000), "Restart later");
					GuiDriver.waitUntil(() -> !prefs.isShowing(), 10000);
					String script = Files.readString(ComputerConfiguration.getLinuxBshFile().toPath());
					System.out.println("launch script has the accepted allocation: " + (script.contains("-Xmx" + mb + "m ")
							&& frame.getGUIProperties().getInt(ComputerConfiguration.getLaunchHeapTag()) == mb));
					System.exit(0);
				} catch (Throwable t) {
					t.printStackTrace();
					System.exit(2);
				}
			});
			user.start();
			try {
				TrialMainWindow.returningUser = false;
				TrialMainWindow.open();
			} catch (Throwable t) {
				t.printStackTrace();
				System.exit(2);
			}
		}
	}

	/**
	 * The dark look and feel chosen in Preferences is written to the settings file when the program
	 * exits, and the next start (the program's own main, up to its licence check) reads it and
	 * puts the dark theme in place.
	 */
	@Test
	@Timeout(180)
	void darkLookAndFeelIsSavedAtExitAndReadAtTheNextStart(@TempDir File home) throws Exception {
		File out1 = new File(home, "first.log");
		assertEquals(0, GuiDriver.runJava(home, out1, 90, ChooseDarkModeAndExit.class.getName()),
				Files.readString(out1.toPath()));
		File settings = new File(new File(home, ComputerConfiguration.getUserConfigDirectory().getName()),
				MainFrame.getGUIPropertiesFile().getName());
		assertTrue(Files.readString(settings.toPath()).contains(PreferenceDefaults.lookAndFeelKey + "=JavaDarkMode"));

		File out2 = new File(home, "second.log");
		int status = GuiDriver.runJava(home, out2, 90, StartUpToLicenceCheck.class.getName());
		String log = Files.readString(out2.toPath());
		assertTrue(log.contains("Look and feel = JavaDarkMode"), log);
		assertTrue(log.contains("theme at the licence check: DarkMetalTheme"), log);
		// the start still ends at its licence message
		assertEquals(1, status, log);
	}

	/** First run: Preferences > Look & Feel > Dark Mode, OK, restart later, then File > Exit. */
	public static class ChooseDarkModeAndExit {
		public static void main(String[] args) {
			try {
				run();
			} catch (Throwable t) {
				t.printStackTrace();
				System.exit(2);
			}
		}

		static void run() throws Exception {
			MainFrame frame = TrialMainWindow.open();
			Dialog d = openPreferences(frame);
			showPage(frame.processor, "Look & Feel");
			JRadioButton dark = frame.processor.darkModeRadio;
			GuiDriver.clickLater(dark);
			GuiDriver.waitUntil(() -> dark.isSelected(), 5000);
			GuiDriver.press(d, "OK");
			GuiDriver.press(GuiDriver.waitForDialog("will not have full effect until the application is restarted", 10000), "Restart later");
			GuiDriver.waitUntil(() -> !d.isShowing(), 10000);
			GuiDriver.clickLater(GuiDriver.menuItem(frame, "File", "Exit"));
			Thread.sleep(60000);
			System.exit(3); // the exit did not happen
		}
	}

	/** Second run: the program's main; its licence check stops the start (no valid key exists). */
	public static class StartUpToLicenceCheck {
		public static void main(String[] args) throws Exception {
			Thread watcher = new Thread(() -> {
				try {
					Dialog d = GuiDriver.waitForDialog("default license key is missing or invalid", 60000);
					System.out.println("theme at the licence check: " + MetalLookAndFeel.getCurrentTheme().getClass().getSimpleName());
					GuiDriver.press(d, "OK");
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			watcher.setDaemon(true);
			watcher.start();
			MainFrame.main(new String[] { "-noSplashScreen" });
			Thread.sleep(60000);
			System.exit(3);
		}
	}
}
