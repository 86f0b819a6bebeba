package com.quarebex.stacker.gui;

import com.quarebex.stacker.engine.StackResult;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

import com.quarebex.stacker.gui.tool.ToolListener;

/**
 * Test support for the retouching and stereo jobs: small frames of one scene, each sharp (a
 * checkerboard) in its own band and flat gray elsewhere, added to a new project through the main
 * window and stacked with the Stack menu's PMax action.
 */
public class StackedProject {

	public static final int W = 160, H = 120, FRAMES = 3;

	/** Frame k: band k (rows k*H/3 .. (k+1)*H/3) a checkerboard of 4-pixel cells, the rest flat; frame 1's flat part is reddish. */
	static BufferedImage frame(int k) {
		BufferedImage b = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				int v = (y * FRAMES / H) == k ? (((x / 4 + y / 4) % 2) == 0 ? 230 : 30) : 128;
				int r = (k == 1 && v == 128) ? 170 : v;
				b.setRGB(x, y, (r << 16) | (v << 8) | v);
			}
		}
		return b;
	}

	/** Writes the frames into dir, adds them through MainFrame.addFiles and stacks them (PMax) once. */
	public static MainFrame open(File dir) throws Exception {
		final MainFrame f = TrialMainWindow.open();
		File[] files = new File[FRAMES];
		for (int k = 0; k < FRAMES; k++) {
			files[k] = new File(dir, "frame" + k + ".tif");
			ImageIO.write(frame(k), "tif", files[k]);
		}
		f.addFiles(files);
		GuiDriver.waitUntil(() -> f.getStacker() != null && f.getStacker().getSourceImages().size() == FRAMES, 30000);
		settle(f);
		stackPMax(f);
		return f;
	}

	/** Stack > Align & Stack All (PMax); waits for its output. */
	public static void stackPMax(final MainFrame f) throws Exception {
		final int before = f.getStacker().getOutputImages().size();
		GuiDriver.clickLater(GuiDriver.menuItem(f, "Stack", "Align & Stack All (PMax)"));
		GuiDriver.waitUntil(() -> f.outputList.getModel().getSize() == before + 1
				&& f.outputList.getModel().getElementAt(before) instanceof ProjectItem, 60000);
		settle(f);
	}

	/** Waits until queued event-thread work has run and the main window is no longer busy. */
	public static void settle(final MainFrame f) throws Exception {
		for (int i = 0; i < 3; i++) {
			Thread.sleep(150);
			GuiDriver.onEdt(() -> null);
			GuiDriver.waitUntil(() -> !f.isBusyFlag2(), 30000);
		}
	}

	/** The output image at index i of the output list, as the program reads it back. */
	public static BufferedImage output(MainFrame f, int i) throws Exception {
		StackResult r = ((ProjectItem) f.outputList.getModel().getElementAt(i)).getProject();
		return r.getImage().toBufferedImage(0, 0, true);
	}

	/** The image panel of a frame, the component its tool manager listens to. */
	public static Component imagePanel(final ScrolledImageFrame frame) throws Exception {
		return GuiDriver.onEdt(() -> GuiDriver.find(frame, c -> c instanceof ToolListener && c instanceof JComponent));
	}

	/** A brush stroke with the left button, in image coordinates, from (x0, y) to (x1, y) in 3-pixel steps. */
	public static void stroke(MainFrame f, ScrolledImageFrame frame, int x0, int x1, int y) throws Exception {
		final Component panel = imagePanel(frame);
		final double z = frame.getZoom();
		mouse(panel, MouseEvent.MOUSE_PRESSED, x0 * z, y * z);
		for (int x = x0 + 3; x <= x1; x += 3) {
			mouse(panel, MouseEvent.MOUSE_DRAGGED, x * z, y * z);
		}
		mouse(panel, MouseEvent.MOUSE_RELEASED, x1 * z, y * z);
		settle(f);
	}

	static void mouse(final Component c, final int id, double x, double y) throws Exception {
		GuiDriver.onEdt(() -> {
			c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
					id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK,
					(int) Math.round(x), (int) Math.round(y), 1, false, MouseEvent.BUTTON1));
			return null;
		});
	}
}
