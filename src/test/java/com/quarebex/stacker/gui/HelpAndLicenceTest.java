/*
 * Drives the Help and Options items of one main window that is shared by every test and opened
 * once for the class. Each test clicks an item through GuiDriver, then waits for a dialog by its
 * title, for text in the console log or for a component's state. closeWindows runs after each
 * test: it closes the console log, disposes leftover dialogs and clears the frame's error flag, so
 * later tests find the window idle. The Desktop tests run only where the desktop lacks the action.
 * The quit test runs QuitByMacEvent in a separate JVM, because quitting ends the process.
 */
package com.quarebex.stacker.gui;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationEvent;

import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Help menu (console log, memory usage, about, online documentation, release notes, e-mail),
 * Registration, the Lightroom plug-in item and the Mac application events, on the main window
 * built as main does after the licence check (TrialMainWindow). Check For Update is in
 * UpdateCheckerTest.
 */
class HelpAndLicenceTest {

	/**
	 * Every test reads and drives this same instance, so a test must leave it usable for the next
	 * one.
	 */
	static MainFrame frame;

	@BeforeAll
	static void open() throws Exception {
		frame = TrialMainWindow.open();
	}

	/** Closes the console log and any dialog a test left showing. */
	@AfterEach
	void closeWindows() throws Exception {
		// The close and dispose calls run on the EDT; the lambda returns null only because onEdt
		// expects a value.
		GuiDriver.onEdt(() -> {
			if (frame.mConsoleLogsFrame != null) {
				frame.mConsoleLogsFrame.doDefaultCloseAction();
			}
			for (Window w : Window.getWindows()) {
				if (w instanceof Dialog && w.isShowing()) {
					w.dispose();
				}
			}
			// Cleared after the dialogs are disposed, so the flag a failed test left set does not
			// carry over into the next test.
			frame.errorDialogShowing = false;
			return null;
		});
	}

	static String consoleText() throws Exception {
		return GuiDriver.onEdt(() -> {
			JInternalFrame log = frame.mConsoleLogsFrame;
			// Takes the first JTextArea in the log frame and gives "" when the log was never
			// opened, so a caller polling with contains keeps waiting instead of failing.
			JTextArea area = log == null ? null : (JTextArea) GuiDriver.find(log, c -> c instanceof JTextArea);
			return area == null ? "" : area.getText();
		});
	}

	static String text(Window w) throws Exception {
		return GuiDriver.onEdt(() -> {
			StringBuilder all = new StringBuilder();
			// The predicate returns false for every component and serves only to collect text:
			// each text component and label appends its text followed by a newline.
			GuiDriver.find(w, c -> {
				if (c instanceof JTextComponent) {
					all.append(((JTextComponent) c).getText()).append('\n');
				} else if (c instanceof javax.swing.JLabel) {
					all.append(((javax.swing.JLabel) c).getText()).append('\n');
				}
				return false;
			});
			return all.toString();
		});
	}

	@Test
	@Timeout(30)
	void consoleLogShowsTheProgramOutput() throws Exception {
		// The marker is printed before the log window exists, so the second wait checks that the
		// console also shows output written before it opened.
		System.out.println("console log marker 4711");
		GuiDriver.clickLater(GuiDriver.menuItem(frame, "Options", "View Console Log"));
		GuiDriver.waitUntil(() -> frame.mConsoleLogsFrame != null && frame.mConsoleLogsFrame.isShowing(), 10000);
		// An exception from the read counts as not yet, so polling goes on until the 10-second
		// limit.
		GuiDriver.waitUntil(() -> {
			try {
				return consoleText().contains("console log marker 4711");
			} catch (Exception e) {
				return false;
			}
		}, 10000);
	}

	@Test
	@Timeout(60)
	void memoryUsageItemFollowsItsPreferenceAndShowsTheRuntimeReport() throws Exception {
		JMenuItem item = GuiDriver.menuItem(frame, "Help", "Show memory usage...");
		// The item starts hidden and should appear only once the Look & Feel checkbox is ticked
		// and the dialog is accepted with OK.
		assertFalse(item.isVisible());
		// Preferences > Look & Feel > "Include Help > Show Memory Usage in menus"
		Dialog prefs = PreferencesTest.openPreferences(frame);
		PreferencesTest.showPage(frame.processor, "Look & Feel");
		GuiDriver.clickLater(frame.processor.showMemoryUsageMenuCheckBox);
		GuiDriver.waitUntil(() -> frame.processor.showMemoryUsageMenuCheckBox.isSelected(), 5000);
		GuiDriver.press(prefs, "OK");
		GuiDriver.waitUntil(() -> item.isVisible(), 10000);

		GuiDriver.clickLater(item);
		Dialog status = GuiDriver.waitForDialog("Memory Status", 10000);
		String report = text(status);
		// The expected value uses the dialog's own formatMegabytes, so the check holds whatever
		// maximum heap this JVM has.
		assertTrue(report.contains(".maxMemory() = "
				+ MemoryStatusDialog.formatMegabytes(Runtime.getRuntime().maxMemory())), report);
	}

	@Test
	@Timeout(30)
	void aboutShowsTheVersionAndTheLicence() throws Exception {
		GuiDriver.clickLater(GuiDriver.menuItem(frame, "Help", "About Acme Stacker..."));
		Dialog about = GuiDriver.waitForDialog("About Example Stacker", 10000);
		String text = text(about);
		assertTrue(text.contains("Version " + VersionInfo.getVersionString()), text);
		assertTrue(text.contains("License type: Trial"), text);
		GuiDriver.press(about, "OK");
		GuiDriver.waitUntil(() -> !about.isShowing(), 5000);
	}

	/** Where the desktop has no browser or mailer, the program's internal-error message and log tell so. */
	void withoutDesktopSupport(String item, Desktop.Action action) throws Exception {
		// Skipped where the action is supported, because the click would launch a real browser or
		// mailer; only the unsupported path is exercised.
		assumeFalse(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action),
				"the desktop would open a real " + action + " window");
		JMenuItem menuItem = GuiDriver.menuItem(frame, "Help", item);
		assertTrue(menuItem.isEnabled());
		GuiDriver.clickLater(menuItem);
		// The click should produce both the internal-error dialog and a console line naming the
		// Desktop.Action.
		Dialog error = GuiDriver.waitForDialog("Internal Error Detected", 10000);
		GuiDriver.waitUntil(() -> {
			try {
				return consoleText().contains("The " + action + " action is not supported");
			} catch (Exception e) {
				return false;
			}
		}, 10000);
		GuiDriver.press(error, "OK");
	}

	@Test
	@Timeout(30)
	void onlineDocumentationGoesToTheDesktopBrowser() throws Exception {
		withoutDesktopSupport("Show online documentation", Desktop.Action.BROWSE);
	}

	@Test
	@Timeout(30)
	void emailGoesToTheDesktopMailer() throws Exception {
		withoutDesktopSupport("Email Acme Imaging...", Desktop.Action.MAIL);
	}

	@Test
	@Timeout(30)
	void releaseNotesOpenInTheirOwnWindow() throws Exception {
		GuiDriver.clickLater(GuiDriver.menuItem(frame, "Help", "Show release notes..."));
		Dialog notes = GuiDriver.waitForDialog("Acme Stacker Release Notes", 10000);
		String text = text(notes);
		assertTrue(text.contains("Version " + VersionInfo.getVersionString()), text);
	}

	@Test
	@Timeout(60)
	void registrationRefusesAKeyThatFailsTheSignatureCheck() throws Exception {
		GuiDriver.clickLater(GuiDriver.menuItem(frame, "Options", "Registration..."));
		Dialog reg = GuiDriver.waitForDialog("Registration", 10000);
		final RegistrationDialog dialog = frame.frameStore;
		StringBuilder sig = new StringBuilder();
		// Repeats the sixteen hex digits sixteen times to give 256 characters, so the key is
		// complete in form while its signature check fails, as the test expects.
		for (int i = 0; i < 256; i++) {
			sig.append("0123456789abcdef".charAt(i % 16));
		}
		final String key = "==== BEGIN LICENSE KEY ====\nLicensed To: Test User\nSoftware Name: Example Stacker 1.0\n"
				+ "License Type: Prosumer\nLicense Signature:\n" + sig + "\n==== END LICENSE KEY ====\n";
		// Setting the text is all it takes: the refusal dialog appears without any button being
		// pressed.
		GuiDriver.onEdt(() -> {
			dialog.keyTextArea.setText(key);
			return null;
		});
		Dialog refused = GuiDriver.waitForDialog("License key corrupted", 10000);
		assertTrue(text(refused).contains("part of it is missing or damaged"));
		GuiDriver.press(refused, "OK");
		GuiDriver.waitUntil(() -> !refused.isShowing(), 5000);
		// After the refusal the Enter button stays disabled, and after Cancel no key file exists
		// and no licence is loaded.
		assertFalse(GuiDriver.onEdt(() -> dialog.enterButton.isEnabled()));
		GuiDriver.press(reg, "Cancel");
		GuiDriver.waitUntil(() -> !reg.isShowing(), 5000);
		assertFalse(MainFrame.getLicenseKeyFile().exists());
		assertFalse(MainFrame.getAppContext().getUserLicense().isLoaded());
	}

	@Test
	@Timeout(30)
	void lightroomPluginIsOfferedOnWindowsAndMacOnly() throws Exception {
		// Refreshed first so the item's enabled state reflects the platform this test runs on.
		frame.refreshMenuState();
		assertEquals(!ComputerConfiguration.isLinux(), GuiDriver.onEdt(() -> frame.lightroomItem.isEnabled()));
	}

	@Test
	@Timeout(30)
	void macAboutEventShowsTheAboutBox() throws Exception {
		// The handler is built on the EDT, and the event is posted with invokeLater, so this
		// thread is free to wait for the About dialog the event opens.
		GuiDriver.onEdt(() -> new MacAppHandler(frame));
		final ApplicationEvent event = new ApplicationEvent();
		SwingUtilities.invokeLater(() -> Application.deliverEvent(Application.ABOUT, event));
		Dialog about = GuiDriver.waitForDialog("About Example Stacker", 10000);
		GuiDriver.press(about, "OK");
		GuiDriver.waitUntil(() -> !about.isShowing(), 5000);
		// marked handled once the About box is closed, so the system shows no About box of its own
		GuiDriver.waitUntil(() -> event.isHandled(), 5000);
	}

	/** The quit event ends the program through the frame's own exit: settings and log written, status 0. */
	@Test
	@Timeout(120)
	void macQuitEventExitsThroughTheFrame(@TempDir File home) throws Exception {
		File out = new File(home, "run.log");
		// Run in a child JVM with the temporary directory as its home, because a successful quit
		// ends the process. The exit status is the result, and the child's log serves as the
		// failure message.
		assertEquals(0, GuiDriver.runJava(home, out, 90, QuitByMacEvent.class.getName()), Files.readString(out.toPath()));
		String log = Files.readString(out.toPath());
		// The child prints the event's handled flag, and false is expected for quit, unlike the
		// About event.
		assertTrue(log.contains("quit event handled = false"), log);
		// The settings directory is looked up by name under the temporary home, showing that the
		// child wrote both its settings and its log there.
		File settingsDir = new File(home, ComputerConfiguration.getUserConfigDirectory().getName());
		assertTrue(new File(settingsDir, MainFrame.getGUIPropertiesFile().getName()).exists());
		assertTrue(new File(settingsDir, "LastNormalLog.txt").exists());
	}

	public static class QuitByMacEvent {
		public static void main(String[] args) {
			try {
				MainFrame frame = TrialMainWindow.open();
				// invokeAndWait delivers the event on the EDT, and the print runs only after
				// delivery returns.
				SwingUtilities.invokeAndWait(() -> {
					new MacAppHandler(frame);
					ApplicationEvent event = Application.deliverEvent(Application.QUIT, new ApplicationEvent());
					System.out.println("quit event handled = " + event.isHandled());
				});
				// If the quit worked, the process ends during this sleep; exit 3 means it did not
				// and exit 2 means an exception, and neither matches the 0 the test expects.
				Thread.sleep(60000);
				System.exit(3); // the program did not exit
			} catch (Throwable t) {
				t.printStackTrace();
				System.exit(2);
			}
		}
	}
}
