package com.quarebex.stacker.gui.dofcalculator;

import static org.junit.jupiter.api.Assertions.*;

import com.quarebex.stacker.gui.PreferenceDefaults;
import com.quarebex.util.GuiProperties;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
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
 * The DOF calculator dialog computes magnification, effective aperture, CoC, both depths of field
 * and the step size from values typed into its fields, and marks a field holding a non-number.
 */
class DofCalculatorTest {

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

	static List<JTextField> fields(Container c, List<JTextField> found) {
		for (Component child : c.getComponents()) {
			if (child instanceof JTextField) {
				found.add((JTextField) child);
			}
		}
		return found;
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
	void computesDepthOfFieldAndStepFromEnteredValues() throws Exception {
		GuiProperties settings = new GuiProperties();
		SwingUtilities.invokeAndWait(() -> {
			DOFCalculatorDialog dialog = new DOFCalculatorDialog((JFrame) null);
			dialog.loadSettings(settings);
			dialog.pack();
			dialog.setVisible(true);
			List<JTextField> f = fields(dialog.panel, new ArrayList<>());
			JTextField sensorWidth = f.get(0), subjectWidth = f.get(1), magnification = f.get(2);
			JTextField lensAperture = f.get(3), effectiveAperture = f.get(5), sensorPixels = f.get(6);
			JTextField pixelWidth = f.get(7), cocPixels = f.get(8), cocWidth = f.get(9);
			JTextField dofClassic = f.get(10), dofWave = f.get(11), stepOverlap = f.get(12);
			JTextField stepSize = f.get(13), note = f.get(14);

			enter(sensorWidth, "36");
			enter(subjectWidth, "12");
			assertEquals(3.0, shown(magnification), 1e-9);
			enter(lensAperture, "4");
			// lens F-number mode, pupil ratio 1: N (m + 1)
			assertEquals(16.0, shown(effectiveAperture), 1e-9);
			enter(sensorPixels, "6000");
			assertEquals(0.006, shown(pixelWidth), 1e-9);
			enter(cocPixels, "2");
			assertEquals(0.012, shown(cocWidth), 1e-9);
			// classic 2 c N / m^2, wave 2 lambda / (4 (1 - sqrt(1 - NA^2))) with NA = m / (2 N)
			assertEquals(2 * 0.012 * 16 / 9, shown(dofClassic), 1e-5);
			double na = 3.0 / 32;
			double wave = 2 * 0.00055 / (4 * (1 - Math.sqrt(1 - na * na)));
			assertEquals(wave, shown(dofWave), 1e-5);
			enter(stepOverlap, "0.3");
			assertEquals(shown(dofWave) * 0.7, shown(stepSize), 1e-5);
			assertEquals("Resolution is limited by diffraction, consider a wider aperture.", note.getText());
			assertEquals(36.0, settings.getDouble(PreferenceDefaults.dofSensorWidthKey), 1e-6);

			// a non-number is refused: the field turns red and nothing is recomputed or stored
			Color normal = subjectWidth.getBackground();
			enter(subjectWidth, "12mm");
			assertNotEquals(normal, subjectWidth.getBackground());
			assertEquals(3.0, shown(magnification), 1e-9);
			assertEquals(12.0, settings.getDouble(PreferenceDefaults.dofSubjectWidthKey), 1e-6);
			dialog.dispose();
		});
	}

	@Test
	void typedMagnificationIsKept() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			DOFCalculatorDialog dialog = new DOFCalculatorDialog((JFrame) null);
			dialog.loadSettings(new GuiProperties());
			dialog.pack();
			dialog.setVisible(true);
			List<JTextField> f = fields(dialog.panel, new ArrayList<>());
			JTextField sensorWidth = f.get(0), subjectWidth = f.get(1), magnification = f.get(2);

			enter(sensorWidth, "1");
			enter(magnification, "0.7");
			// the subject width is shown rounded; reading it back must not rewrite the magnification
			assertEquals(1.429, shown(subjectWidth), 1e-9);
			assertEquals(0.7, shown(magnification), 1e-9);
			dialog.dispose();
		});
	}
}
