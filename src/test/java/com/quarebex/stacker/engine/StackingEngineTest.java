package com.quarebex.stacker.engine;

import static org.junit.jupiter.api.Assertions.*;

import com.quarebex.stacker.gui.GuiDriver;
import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.PreferenceDefaults;
import com.quarebex.stacker.gui.StackedProject;
import com.quarebex.stacker.gui.TrialMainWindow;
import com.quarebex.stacker.listener.ImageListener;
import com.quarebex.util.GuiProperties;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The engine jobs of the main window's project (the window built as main does after the licence
 * check): four frames of one scene, each sharp in its own horizontal band and shifted by a pixel
 * or two, are added through the window (which makes a new project for them), aligned, stacked
 * with PMax and DMap, the output is saved as TIFF and JPEG, and the project is saved and opened
 * again. Needs a display (xvfb-run).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class StackingEngineTest {

	public static final int W = 256, H = 192, M = 10, BANDS = 4;
	/** Frame k shows the scene moved by (dx, dy) pixels. */
	public static final int[][] SHIFT = { { 0, 0 }, { 2, -1 }, { -1, 2 }, { 1, 1 } };

	@TempDir
	static File dir;
	public static float[][] scene;
	static MainFrame window;
	static GuiProperties prefs;
	static Project project;

	@BeforeAll
	static void createProject() throws Exception {
		window = TrialMainWindow.open();
		prefs = window.getGUIProperties();
		scene = scene();
		File[] files = new File[SHIFT.length];
		for (int k = 0; k < SHIFT.length; k++) {
			files[k] = new File(dir, "frame" + k + ".tif");
			assertTrue(ImageIO.write(frame(k), "tif", files[k]));
		}
		window.addFiles(files);
		GuiDriver.waitUntil(() -> window.getStacker() != null && window.getStacker().getSourceImages().size() == SHIFT.length, 30000);
		StackedProject.settle(window);
		project = window.getStacker();
	}

	@Test
	@Order(1)
	void alignAllFindsTheShifts() {
		project.alignAll();
		for (int k = 0; k < SHIFT.length; k++) {
			RegistrationParameters r = project.getSourceImages().get(k).getRegistration();
			assertEquals(-SHIFT[k][0], r.getXOffset() * W, 0.25, "x shift of frame " + k + ": " + r);
			assertEquals(-SHIFT[k][1], r.getYOffset() * H, 0.25, "y shift of frame " + k + ": " + r);
			assertEquals(1.0, r.getScale(), 0.005, "scale of frame " + k);
		}
	}

	@Test
	@Order(2)
	void stackPMaxIsSharpInEveryBand() {
		assertSharperThanEveryFrame(stack(project::stackPMax, "PMax"));
	}

	@Test
	@Order(3)
	void stackDMapIsSharpInEveryBand() {
		// the window asks for the contrast threshold before DMap's last pass: keep the one it offers
		Thread user = new Thread(() -> {
			try {
				GuiDriver.press(GuiDriver.waitForDialog("Set contrast threshold", 30000), "OK");
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		user.setDaemon(true);
		user.start();
		assertSharperThanEveryFrame(stack(project::stackDMap, "DMap"));
	}

	@Test
	@Order(4)
	void savesOutputAsTiffAndJpeg() throws Exception {
		Canvas out = project.getOutputImages().firstElement().getImage();
		String[][] formats = { { "tif", "16", "0.02" }, { "jpg", "8", "0.04" } };
		for (String[] f : formats) {
			prefs.setProperty(PreferenceDefaults.saveImageFileTypeKey, f[0]);
			prefs.setProperty(PreferenceDefaults.saveImageBitsPerColorKey, f[1]);
			File file = new File(dir, "output." + f[0]);
			assertTrue(project.saveImage(out, file) > 0, f[0]);
			BufferedImage back = ImageIO.read(file);
			assertEquals(W, back.getWidth(), f[0]);
			assertEquals(H, back.getHeight(), f[0]);
			// The output is the all-in-focus scene, in the first frame's place.
			double diff = 0;
			int n = 0;
			for (int y = M; y < H - M; y++)
				for (int x = M; x < W - M; x++, n++)
					diff += Math.abs((back.getRGB(x, y) >> 8 & 0xff) / 255.0 - scene[y + M][x + M]);
			assertTrue(diff / n < Double.parseDouble(f[2]), f[0] + " differs from the scene by " + diff / n);
		}
	}

	@Test
	@Order(5)
	void savesAndOpensProject() {
		File named = new File(dir, "Bugs");
		assertTrue(project.saveAs(named));
		assertTrue(project.isNamed());

		Project opened = Project.open(named);
		assertNotNull(opened);
		opened.setListener(new NoWindow());
		opened.saveOrLoad();
		assertEquals(SHIFT.length, opened.getSourceImages().size());
		for (int k = 0; k < SHIFT.length; k++) {
			PreviewCache a = project.getSourceImages().get(k), b = opened.getSourceImages().get(k);
			assertEquals(a.getSourceName(), b.getSourceName());
			assertTrue(a.getRegistration().isSameAs(b.getRegistration()), b.getRegistration().toString());
		}
		assertEquals(project.getOutputImages().size(), opened.getOutputImages().size());
		for (int i = 0; i < opened.getOutputImages().size(); i++) {
			StackResult b = opened.getOutputImages().get(i);
			assertEquals(project.getOutputImages().get(i).getDescription(), b.getDescription());
			assertEquals(W, b.getImage().getWidth());
		}
	}

	@Test
	@Order(6)
	void alignAllWithoutListenerCorrectsBrightness() {
		Project opened = Project.open(new File(dir, "Bugs"));
		opened.setListener(new NoWindow());
		opened.saveOrLoad();
		opened.setListener(null);
		// as after reading adjustment parameters without brightness: the first frame keeps its fit
		for (PreviewCache c : opened.getSourceImages()) {
			if (c != opened.getSourceImages().firstElement())
				c.setRegistration(null);
			c.setBrightness(null);
		}
		boolean corrected = Project.getPreferences().getBoolean(PreferenceDefaults.correctBrightnessKey);
		Project.getPreferences().setBoolean(PreferenceDefaults.correctBrightnessKey, true);
		try {
			opened.alignAll();
		} finally {
			Project.getPreferences().setBoolean(PreferenceDefaults.correctBrightnessKey, corrected);
		}
		for (int k = 1; k < SHIFT.length; k++) {
			RegistrationParameters r = opened.getSourceImages().get(k).getRegistration();
			assertEquals(-SHIFT[k][0], r.getXOffset() * W, 0.25, "x shift of frame " + k + ": " + r);
			assertNotNull(opened.getSourceImages().get(k).getBrightness(), "brightness of frame " + k);
		}
	}

	/** Stacks every frame as "Stack All" does and returns the new output's luminance sharpness. */
	static double[] stack(Runnable run, String name) {
		for (PreviewCache c : project.getSourceImages())
			c.setDirty(true);
		int before = project.getOutputImages().size();
		run.run();
		assertEquals(before + 1, project.getOutputImages().size(), name + " output");
		StackResult r = project.getOutputImages().lastElement();
		assertTrue(r.getDescription().endsWith(name), r.getDescription());
		Canvas c = r.getImage();
		return sharpness(c.getY(), c.getWidth(), c.getHeight());
	}

	static void assertSharperThanEveryFrame(double[] result) {
		for (int k = 0; k < SHIFT.length; k++) {
			Canvas c = project.getSourceImages().get(k).getAlignmentData();
			double[] frame = sharpness(c.getY(), c.getWidth(), c.getHeight());
			for (int b = 0; b < BANDS; b++) {
				// In frame k's sharp band the result is nearly as sharp; in its blurred bands far sharper.
				double factor = b == k ? 0.8 : 3.0;
				assertTrue(result[b] > factor * frame[b], "band " + b + ": result " + result[b] + ", frame " + k + " " + frame[b]);
			}
		}
	}

	/** Laplacian energy of each band, away from the band edges and the image border. */
	public static double[] sharpness(float[] y, int w, int h) {
		double[] s = new double[BANDS];
		int band = h / BANDS;
		for (int b = 0; b < BANDS; b++)
			for (int r = b * band + 6; r < (b + 1) * band - 6; r++)
				for (int x = 6; x < w - 6; x++) {
					double l = 4 * y[r * w + x] - y[r * w + x - 1] - y[r * w + x + 1] - y[(r - 1) * w + x] - y[(r + 1) * w + x];
					s[b] += l * l;
				}
		return s;
	}

	/** Smoothed random texture in [0.1, 0.9], with a margin of M pixels around the frame. */
	public static float[][] scene() {
		Random random = new Random(7);
		float[][] s = new float[H + 2 * M][W + 2 * M];
		for (float[] row : s)
			for (int x = 0; x < row.length; x++)
				row[x] = random.nextFloat();
		for (int pass = 0; pass < 12; pass++) {
			float[][] t = new float[s.length][];
			for (int y = 0; y < s.length; y++)
				t[y] = s[y].clone();
			for (int y = 1; y < s.length - 1; y++)
				for (int x = 1; x < s[y].length - 1; x++)
					s[y][x] = (4 * t[y][x] + t[y - 1][x] + t[y + 1][x] + t[y][x - 1] + t[y][x + 1]) / 8;
		}
		float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
		for (float[] row : s)
			for (float v : row) {
				lo = Math.min(lo, v);
				hi = Math.max(hi, v);
			}
		for (float[] row : s)
			for (int x = 0; x < row.length; x++)
				row[x] = 0.1f + 0.8f * (row[x] - lo) / (hi - lo);
		return s;
	}

	/** The scene moved by SHIFT[k], sharp in band k and blurred (7x7 box) elsewhere. */
	public static BufferedImage frame(int k) {
		BufferedImage bi = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		int band = H / BANDS;
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++) {
				int sy = y + M - SHIFT[k][1], sx = x + M - SHIFT[k][0];
				float v = 0;
				if ((y - SHIFT[k][1]) / band == k)
					v = scene[sy][sx];
				else {
					int n = 0;
					for (int dy = -3; dy <= 3; dy++)
						for (int dx = -3; dx <= 3; dx++)
							if (sy + dy >= 0 && sy + dy < H + 2 * M && sx + dx >= 0 && sx + dx < W + 2 * M) {
								v += scene[sy + dy][sx + dx];
								n++;
							}
					v /= n;
				}
				int g = Math.round(v * 255);
				bi.setRGB(x, y, g << 16 | g << 8 | g);
			}
		return bi;
	}

	/** The listener role of the main window, answering as a user who skips nothing. */
	static class NoWindow implements ImageListener {
		public void refreshFileLists() { }
		public void selectLastStackItem() { }
		public void onEngineStateChanged(PreviewCache pcf) { }
		public void onProgressUpdate(PMaxStacker is) { }
		public void onOutputUpdate(Canvas outputCanvas) { }
		public void setProgressMax(int n) { }
		public void setProgressValue(int i) { }
		public void setShowTimeRemaining(boolean b) { }
		public void addElapsedTime(long ms) { }
		public void setIndeterminate(boolean b) { }
		public boolean isShowTimeRemaining() { return false; }
		public void onDepthStackChanged(DepthStacker d) { }
		public boolean askSkipImage(String imageName) { return false; }
		public boolean checkMemoryFor(Dimension imageSize) { return true; }
		public void refreshAfterEdit() { }
	}
}
