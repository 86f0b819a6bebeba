/*
 * Two tests share one main window opened with the US locale. One opens each calculator from Tools
 * > Calculators..., types values into the dialog's first two text fields, reads the result from
 * the third and checks the settings kept a typed value. The other writes a config giving the rail
 * helper's log file, shortens the timings, answers the confirmation and trial prompts, steps the
 * rail, sets start and end, shoots a stack and then reads the logged requests to check their order
 * and step counts. Event-thread access goes through GuiDriver.onEdt or dialogs driven by
 * GuiDriver.
 */
package com.quarebex.stacker.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.quarebex.stacker.HostStandIns;
import com.quarebex.stackshotcontroller.StackShotConstants;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tools menu of the main window (built as main does after the licence check): the two calculators
 * open from Tools > Calculators... and compute from the values typed, keeping them in the
 * program's settings (their rules are tested in DofCalculatorTest / StereoCalculatorTest); the
 * StackShot item opens the rail panel on the stand-in rail (stubs/stackshot_helper.py), which is
 * moved, given a start and an end, and shoots a stack: one shutter firing per position, a step
 * between firings.
 */
class ToolsMenuTest {

	static MainFrame frame;

	@BeforeAll
	static void open() throws Exception {
		// Set before the window exists so numbers show with "." decimals and "," grouping, which
		// shown() expects.
		Locale.setDefault(Locale.US);
		frame = TrialMainWindow.open();
	}

	/** The text fields laid out directly in the dialog's content pane, in order. */
	static List<JTextField> fields(Dialog d) {
		// Only direct children of the content pane are found; a field nested in a panel is
		// skipped, and the cast assumes a JDialog.
		List<JTextField> found = new ArrayList<JTextField>();
		for (Component c : ((JDialog) d).getContentPane().getComponents()) {
			if (c instanceof JTextField) {
				found.add((JTextField) c);
			}
		}
		return found;
	}

	static void enter(JTextField field, String text) {
		field.setText(text);
		// Fires the field's action listeners as Enter would, so the calculator recomputes from the
		// new text.
		field.postActionEvent();
	}

	static double shown(JTextField field) {
		// Grouping commas are removed so, for example, "1,234.5" parses as 1234.5.
		return Double.parseDouble(field.getText().replace(",", ""));
	}

	static AbstractButton button(Container w, String text) {
		return (AbstractButton) GuiDriver.find(w, c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()));
	}

	@Test
	@Timeout(60)
	void calculatorsOpenFromToolsMenu() throws Exception {
		GuiDriver.clickLater(GuiDriver.menuItem(frame, "Tools", "Calculators...", "DOF Calculator"));
		final Dialog dof = GuiDriver.waitForDialog("DOF Calculator", 10000);
		GuiDriver.onEdt(() -> {
			List<JTextField> f = fields(dof);
			enter(f.get(0), "36");
			enter(f.get(1), "12");
			assertEquals(3.0, shown(f.get(2)), 1e-9);
			dof.setVisible(false);
			return null;
		});
		// Read after the dialog is hidden, showing the typed sensor width was stored in the
		// settings.
		assertEquals(36.0, frame.getGUIProperties().getDouble(PreferenceDefaults.dofSensorWidthKey), 1e-6);

		GuiDriver.clickLater(GuiDriver.menuItem(frame, "Tools", "Calculators...", "Stereo Calculator"));
		final Dialog stereo = GuiDriver.waitForDialog("Stereo Shift Calculator", 10000);
		GuiDriver.onEdt(() -> {
			List<JTextField> f = fields(stereo);
			enter(f.get(0), "23.6");
			enter(f.get(1), "2.36");
			assertEquals(10.0, shown(f.get(2)), 1e-6);
			stereo.setVisible(false);
			return null;
		});
		// The second typed value was stored as the stereo magnification.
		assertEquals(2.36, frame.getGUIProperties().getDouble(PreferenceDefaults.stereoMagnificationKey), 1e-6);
	}

	@Test
	@Timeout(90)
	void stackShotPanelShootsStackOnStandInRail(@TempDir File dir) throws Exception {
		File root = HostStandIns.install();
		// The helper reads this config from the root that install returns; pointing its log into
		// the temporary folder lets the test read the rail's requests.
		File conf = new File(root, "StackShotHelper.conf");
		File log = new File(dir, "rail.log");
		Files.writeString(conf.toPath(), "log = " + log + "\n");
		try {
			// short timings, as typed on the Configuration tab
			frame.getGUIProperties().setProperty(PreferenceDefaults.settlingTimeKey, "0.05");
			frame.getGUIProperties().setProperty(PreferenceDefaults.shutterPulseTimeKey, "0.05");
			frame.getGUIProperties().setProperty(PreferenceDefaults.shutterAfterTimeKey, "0.05");

			final JMenu tools = (JMenu) GuiDriver.menuItem(frame, "Tools");
			JMenuItem item = GuiDriver.onEdt(() -> {
				for (Component c : tools.getMenuComponents()) {
					// Matched by contains, so any extra text around "StackShot..." in the item
					// still matches.
					if (c instanceof JMenuItem && ((JMenuItem) c).getText().contains("StackShot...")) {
						return (JMenuItem) c;
					}
				}
				return null;
			});
			GuiDriver.clickLater(item);
			final Dialog ask = GuiDriver.waitForDialog("StackShot Confirmation", 10000);
			GuiDriver.onEdt(() -> {
				((JComboBox<?>) GuiDriver.find(ask, c -> c instanceof JComboBox)).setSelectedIndex(1); // "I have a StackShot connected, thanks for asking."
				button(ask, "OK").doClick();
				return null;
			});
			GuiDriver.press(GuiDriver.waitForDialog("Start trial of Pro feature?", 10000), "Yes, start trial");
			final Dialog rail = GuiDriver.waitForDialog("StackShot Controller", 20000);

			// The start is set at the rail's current position, before any step.
			GuiDriver.onEdt(() -> button(rail, "Set Start")).doClick();
			for (int i = 0; i < 3; i++) {
				GuiDriver.onEdt(() -> button(rail, "Fwd Step")).doClick(); // 0.1 mm each (the default step size)
				Thread.sleep(500);
			}
			GuiDriver.onEdt(() -> {
				// Set End and Shoot Stack are clicked in one event-thread task, in that order.
				button(rail, "Set End").doClick();
				button(rail, "Shoot Stack").doClick();
				return null;
			});
			// Polls for up to 60 s until the rail dialog shows a Shoot Stack button again; a
			// failed lookup counts as not yet.
			GuiDriver.waitUntil(() -> {
				try {
					return GuiDriver.onEdt(() -> button(rail, "Shoot Stack") != null);
				} catch (Exception e) {
					return false;
				}
			}, 60000);

			// the rail's requests: the three steps forward, back to the start, then fire, step, ..., fire
			List<String> requests = new ArrayList<String>();
			// forward sums forward moves before the first firing; back sums every backward move.
			float forward = 0, back = 0;
			// The command code follows "> REQUEST " in hex with a trailing space, so the prefix
			// tells moves from firings.
			String move = String.format("> REQUEST %x ", StackShotConstants.CMD_MOVE);
			String fire = String.format("> REQUEST %x ", StackShotConstants.CMD_FIRE);
			for (String line : Files.readAllLines(log.toPath())) {
				if (line.startsWith(move)) {
					String[] b = line.split(" ");
					boolean forwards = Integer.parseInt(b[6], 16) == StackShotConstants.DIR_FORWARD;
					requests.add(forwards ? "fwd" : "back");
					// Bytes 9 to 12 are least significant first; joining them in reverse gives the
					// float's bits, e.g. "00 00 80 3f" becomes 3f800000, which is 1.0.
					float steps = Float.intBitsToFloat(Integer.parseInt(b[12] + b[11] + b[10] + b[9], 16));
					// Forward moves after the first firing are steps of the shoot, not the setup,
					// so they are left out.
					if (forwards && !requests.contains("fire")) {
						forward += steps;
					} else if (!forwards) {
						back += steps;
					}
				} else if (line.startsWith(fire)) {
					requests.add("fire");
				}
			}
			// From the move before the first firing: back to the start, then three steps between
			// four firings.
			assertEquals(List.of("back", "fire", "fwd", "fire", "fwd", "fire", "fwd", "fire"),
					requests.subList(requests.indexOf("fire") - 1, requests.size()));
			// The three forward steps come first, so the return to the start is request 3.
			assertEquals(3, requests.indexOf("back"));
			// Microsteps per mm; three 0.1 mm steps make 0.3 mm, allowed to be off by 2
			// microsteps.
			double stepsPerMm = frame.getGUIProperties().getDouble(PreferenceDefaults.microstepsPerRotationKey)
					/ frame.getGUIProperties().getDouble(PreferenceDefaults.distancePerStepperRotationKey);
			assertEquals(0.3 * stepsPerMm, forward, 2);
			// The return to the start covers the same distance as the three steps forward.
			assertEquals(forward, back, 0.5);

			GuiDriver.onEdt(() -> {
				// Sent as the window's close button would send it.
				rail.dispatchEvent(new WindowEvent(rail, WindowEvent.WINDOW_CLOSING));
				return null;
			});
			GuiDriver.waitUntil(() -> {
				try {
					List<String> lines = Files.readAllLines(log.toPath());
					// Done once the second-to-last log line is "> END"; reading a too-short log
					// throws and counts as not yet.
					return lines.get(lines.size() - 2).equals("> END");
				} catch (Exception e) {
					return false;
				}
			}, 10000);
			assertFalse(rail.isShowing());
		} finally {
			// Removed even when an assertion fails, so this config does not outlive the test.
			conf.delete();
		}
	}
}
