package com.quarebex.stacker.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.quarebex.stacker.HostStandIns;

import java.awt.Dialog;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The update check asks the stand-in server (stubs/update_server.py, reached through the system
 * property updateServer) and reports the newer version it serves in the "Update Available" dialog.
 * The main window is built as main does after the licence check (TrialMainWindow).
 */
class UpdateCheckerTest {

	@Test
	@Timeout(120)
	void reportsNewerVersionFromServer(@TempDir File dir) throws Exception {
		MainFrame frame = TrialMainWindow.open();
		String current = VersionInfo.getVersionString();
		String newer = current + ".1";
		File requests = new File(dir, "requests.log");
		try (HostStandIns.UpdateServer server = HostStandIns.startUpdateServer("--version", newer,
				"--text", "Version " + newer + " is out.", "--request-log", requests.getPath())) {
			System.setProperty("updateServer", server.base);
			frame.getGUIProperties().setLong(PreferenceDefaults.lastNotificationTimeKey, 0);

			UpdateChecker checker = new UpdateChecker(frame);
			assertTrue(checker.checkForUpdates(false));
			assertEquals(newer, checker.latestVersion);
			assertTrue(Files.readString(requests.toPath()).contains(
					"/downloads/PeekLatestUpdate.php?oldID=" + URLEncoder.encode(current, "UTF-8")));

			// the dialog offering the download appears, then the test closes it
			long end = System.currentTimeMillis() + 30000;
			while ((checker.dialog == null || !checker.dialog.isShowing()) && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			final JDialog dialog = checker.dialog;
			assertNotNull(dialog);
			assertEquals("Update Available", dialog.getTitle());
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					dialog.dispose();
				}
			});
		} finally {
			System.clearProperty("updateServer");
		}
	}

	/**
	 * Help > Check For Update when the server has nothing newer than the running version: the
	 * program says so (the other branch of MainFrame.checkAnnouncements).
	 */
	@Test
	@Timeout(120)
	void sameVersionFromTheHelpMenuReportsNoAnnouncements() throws Exception {
		MainFrame frame = TrialMainWindow.open();
		try (HostStandIns.UpdateServer server = HostStandIns.startUpdateServer("--version", VersionInfo.getVersionString(),
				"--text", "Nothing new.")) {
			System.setProperty("updateServer", server.base);
			frame.getGUIProperties().setLong(PreferenceDefaults.lastNotificationTimeKey, 0);
			GuiDriver.clickLater(GuiDriver.menuItem(frame, "Help", "Check For Update"));
			Dialog answer = GuiDriver.waitForDialog("Currently there are no new announcements.", 30000);
			GuiDriver.press(answer, "OK");
			GuiDriver.waitUntil(() -> !answer.isShowing(), 5000);
		} finally {
			System.clearProperty("updateServer");
		}
	}

	/**
	 * Help > Check For Update when the server's answer cannot be read (a download URL without its
	 * scheme): the program says that the check failed.
	 */
	@Test
	@Timeout(120)
	void unreadableAnswerFromTheHelpMenuReportsTheProblem() throws Exception {
		MainFrame frame = TrialMainWindow.open();
		try (HostStandIns.UpdateServer server = HostStandIns.startUpdateServer("--version", VersionInfo.getVersionString(),
				"--download-url", "downloads/update.zip")) {
			System.setProperty("updateServer", server.base);
			frame.getGUIProperties().setLong(PreferenceDefaults.lastNotificationTimeKey, 0);
			GuiDriver.clickLater(GuiDriver.menuItem(frame, "Help", "Check For Update"));
			Dialog answer = GuiDriver.waitForDialog("Unable to check for updates", 30000);
			GuiDriver.press(answer, "OK");
			GuiDriver.waitUntil(() -> !answer.isShowing(), 5000);
		} finally {
			System.clearProperty("updateServer");
		}
	}
}
