package com.quarebex.stacker.gui.stereocalculator;

import static org.junit.jupiter.api.Assertions.*;

import com.quarebex.stacker.gui.PreferenceDefaults;
import com.quarebex.util.GuiProperties;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The stereo calculator dialog computes stack width, stack depth and the X shift for an angle off
 * axis from values typed into its fields, and marks a field holding a non-number.
 */
class StereoCalculatorTest {

	static Locale saved;

	@BeforeAll
	static void usLocale() {
		saved = Locale.getDefault();
		Locale.setDefault(Locale.US);
	}

	@AfterAll
	static void restoreLocale() {
		Locale.setDefault(saved);
	}

	/** Types the text and presses Enter, as a user does. */
	static void enter(JTextField field, String text) {
		field.setText(text);
		field.postActionEvent();
	}

	static double shown(JTextField field) {
		return Double.parseDouble(field.getText().replace(",", ""));
	}

	@Test
	void computesDepthAndShiftFromEnteredValues() throws Exception {
		GuiProperties settings = new GuiProperties();
		SwingUtilities.invokeAndWait(() -> {
			StereoCalculatorDialog dialog = new StereoCalculatorDialog((JFrame) null);
			dialog.setSettings(settings);
			dialog.pack();
			dialog.setVisible(true);
			List<JTextField> f = new ArrayList<>();
			for (Component c : dialog.panel.getComponents()) {
				if (c instanceof JTextField) {
					f.add((JTextField) c);
				}
			}
			JTextField sensorWidth = f.get(0), magnification = f.get(1), stackWidth = f.get(2);
			JTextField stepSize = f.get(3), frames = f.get(4), stackDepth = f.get(5);
			JTextField angle = f.get(6), shiftX = f.get(7);

			enter(sensorWidth, "23.6");
			enter(magnification, "2.36");
			assertEquals(10.0, shown(stackWidth), 1e-6);
			enter(stepSize, "0.05");
			enter(frames, "40");
			assertEquals(2.0, shown(stackDepth), 1e-6);
			enter(angle, "14");
			// shift = tan(angle) * depth / width * 100
			assertEquals(Math.tan(Math.toRadians(14)) * 2.0 / 10.0 * 100, shown(shiftX), 1e-4);
			enter(shiftX, "5");
			assertEquals(Math.toDegrees(Math.atan(5.0 / 20.0)), shown(angle), 1e-4);
			assertEquals(40.0, settings.getDouble(PreferenceDefaults.stereoNumberOfFramesKey), 1e-6);

			// a non-number is refused: the field turns red and nothing is recomputed or stored
			Color normal = frames.getBackground();
			enter(frames, "forty");
			assertNotEquals(normal, frames.getBackground());
			assertEquals(2.0, shown(stackDepth), 1e-6);
			assertEquals(40.0, settings.getDouble(PreferenceDefaults.stereoNumberOfFramesKey), 1e-6);
			dialog.dispose();
		});
	}
}
