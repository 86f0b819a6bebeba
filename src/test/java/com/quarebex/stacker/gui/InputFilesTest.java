package com.quarebex.stacker.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.quarebex.stacker.engine.PreviewCache;
import com.quarebex.util.GuiProperties;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.TransferHandler;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The input-file jobs through the main window: Add File(s) in the file chooser, drag and drop,
 * paste, re-order (reverse, sort by scale), remove, rename, the refusal of a file that is not an
 * image, and the display of a selected input or output image (zoom, scroll, the side-by-side and
 * over/under layouts).
 */
class InputFilesTest {

	@TempDir
	static File dir;

	static MainFrame frame;

	@BeforeAll
	static void openWindow() throws Exception {
		MainFrame.launchArgs = new String[0];
		GuiProperties settings = MainFrame.staticLoadGUIProperties();
		settings.setBoolean(PreferenceDefaults.useSystemNativeFileChooserKey, false);
		settings.setProperty(PreferenceDefaults.newProjectPlacementStrategyKey, PreferenceDefaults.inSpecifiedDirectoryValue);
		settings.setProperty(PreferenceDefaults.newProjectSpecifiedDefaultDirectoryKey, new File(dir, "projects").getPath());
		frame = TrialMainWindow.open();
	}

	/** Each test starts with no project open (unsaved work discarded when the program asks). */
	@BeforeEach
	void closeProject() throws Exception {
		StackedProject.settle(frame);
		if (frame.getStacker() != null) {
			GuiDriver.clickLater(GuiDriver.menuItem(frame, "File", "Close Project"));
			GuiDriver.waitUntil(() -> {
				try {
					return frame.getStacker() == null || StartAndProjectsTest.showingDialog() != null;
				} catch (Exception e) {
					return false;
				}
			}, 10000);
			if (frame.getStacker() != null) {
				GuiDriver.press(GuiDriver.waitForDialog("Close modified project?", 5000), "Yes, discard any unsaved work");
				GuiDriver.waitUntil(() -> frame.getStacker() == null, 10000);
			}
			StackedProject.settle(frame);
		}
	}

	static List<String> inputs() throws Exception {
		return StartAndProjectsTest.items(frame.getFileList());
	}

	/** Waits until the input list shows these names and the window is idle. */
	static void waitForInputs(String... names) throws Exception {
		final List<String> expected = Arrays.asList(names);
		GuiDriver.waitUntil(() -> {
			try {
				return expected.equals(inputs()) && !frame.isBusyFlag2();
			} catch (Exception e) {
				return false;
			}
		}, 30000);
		StackedProject.settle(frame);
	}

	/** Frames of one textured scene, frame k magnified by 1 + 0.06 k about the centre. */
	static File[] scaledFrames(File folder, String prefix, int n) throws Exception {
		folder.mkdirs();
		File[] files = new File[n];
		for (int k = 0; k < n; k++) {
			BufferedImage b = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = b.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(Color.GRAY);
			g.fillRect(0, 0, 160, 120);
			double s = 1 + 0.06 * k;
			g.translate(80, 60);
			g.scale(s, s);
			g.translate(-80, -60);
			Random r = new Random(7);
			for (int i = 0; i < 60; i++) {
				g.setColor(new Color(r.nextInt(256), r.nextInt(256), r.nextInt(256)));
				g.fillOval(r.nextInt(160) - 10, r.nextInt(120) - 10, 8 + r.nextInt(24), 8 + r.nextInt(24));
			}
			g.dispose();
			files[k] = new File(folder, prefix + k + ".jpg");
			ImageIO.write(b, "jpeg", files[k]);
		}
		return files;
	}

	/** Mean absolute difference of the colour channels of two images of one size. */
	static double difference(BufferedImage a, BufferedImage b) {
		assertEquals(b.getWidth(), a.getWidth());
		assertEquals(b.getHeight(), a.getHeight());
		long sum = 0;
		for (int y = 0; y < a.getHeight(); y++) {
			for (int x = 0; x < a.getWidth(); x++) {
				int p = a.getRGB(x, y), q = b.getRGB(x, y);
				for (int shift = 0; shift < 24; shift += 8) {
					sum += Math.abs(((p >> shift) & 255) - ((q >> shift) & 255));
				}
			}
		}
		return sum / (3.0 * a.getWidth() * a.getHeight());
	}

	static Transferable fileList(final List<File> files) {
		return new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) {
				return files;
			}
		};
	}

	@Test
	@Timeout(60)
	void addFilesChoosesSeveralJpegAndTiffFilesAtOnce() throws Exception {
		File folder = new File(dir, "add");
		folder.mkdirs();
		File tiff = new File(folder, "b.tif");
		File jpeg = new File(folder, "a.jpg");
		ImageIO.write(StackedProject.frame(1), "tif", tiff);
		ImageIO.write(StackedProject.frame(0), "jpeg", jpeg);

		GuiDriver.clickLater(GuiDriver.menuItem(frame, "File", "Add File(s)"));
		GuiDriver.chooseFiles(GuiDriver.waitForDialog("Add source files", 10000), tiff, jpeg);
		waitForInputs("a.jpg", "b.tif");
		assertEquals(tiff.getCanonicalPath(), frame.getStacker().getSourceImages().get(1).getSourceName());
	}

	/**
	 * A drop of files onto the input list adds the images and refuses the raw file with the
	 * program's message; a paste (the list's Ctrl+V) adds the files on the clipboard.
	 */
	@Test
	@Timeout(60)
	void dropAndPasteAddFilesAndRefuseANonImage() throws Exception {
		File[] shots = scaledFrames(new File(dir, "drop"), "shot", 3);
		File raw = new File(dir, "drop/IMG_0001.CR2");
		Files.write(raw.toPath(), new byte[] { 1, 2, 3 });

		assertTrue(GuiDriver.onEdt(() -> frame.getFileList().getTransferHandler().importData(
				new TransferHandler.TransferSupport(frame.getFileList(), fileList(Arrays.asList(shots[1], shots[0], raw))))));
		Dialog refused = GuiDriver.waitForDialog("File ignored, incorrect type", 20000);
		assertNotNull(GuiDriver.find(refused, c -> c instanceof javax.swing.JLabel
				&& ((javax.swing.JLabel) c).getText().contains(raw.getPath())));
		GuiDriver.press(refused, "OK");
		waitForInputs("shot0.jpg", "shot1.jpg");

		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(fileList(Arrays.asList(shots[2])), null);
		GuiDriver.onEdt(() -> {
			frame.getFileList().getActionMap().get("paste").actionPerformed(new ActionEvent(frame.getFileList(), 0, "paste"));
			return null;
		});
		waitForInputs("shot0.jpg", "shot1.jpg", "shot2.jpg");
	}

	/** A drop of a zip whose frames lie in a folder with no entry of its own adds those frames. */
	@Test
	@Timeout(60)
	void dropOfAZipAddsTheFramesInItsFolder() throws Exception {
		File[] shots = scaledFrames(new File(dir, "zipped"), "shot", 2);
		File zip = new File(dir, "zipped.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (File shot : shots) {
				out.putNextEntry(new ZipEntry("frames/" + shot.getName()));
				Files.copy(shot.toPath(), out);
				out.closeEntry();
			}
		}
		assertTrue(GuiDriver.onEdt(() -> frame.getFileList().getTransferHandler().importData(
				new TransferHandler.TransferSupport(frame.getFileList(), fileList(Arrays.asList(zip))))));
		waitForInputs("shot0.jpg", "shot1.jpg");
	}

	/**
	 * Sort by Scale (after the alignment it asks for) puts the most magnified frame first; Reverse
	 * order (confirming the re-alignment) turns the list round; Remove from list drops the
	 * selected input; Rename (the list's pop-up) changes the shown name.
	 */
	@Test
	@Timeout(90)
	void sortReverseRemoveAndRenameInputs() throws Exception {
		File[] shots = scaledFrames(new File(dir, "order"), "shot", 3);
		frame.addFiles(shots);
		waitForInputs("shot0.jpg", "shot1.jpg", "shot2.jpg");

		GuiDriver.clickLater(GuiDriver.menuItem(frame, "File", "Re-order input files", "Sort by Scale"));
		GuiDriver.press(GuiDriver.waitForDialog("Alignment Required", 10000), "Yes, continue");
		waitForInputs("shot2.jpg", "shot1.jpg", "shot0.jpg");
		double last = 0;
		for (PreviewCache c : frame.getStacker().getSourceImages()) {
			assertTrue(c.getRegistration().getScale() > last);
			last = c.getRegistration().getScale();
		}

		GuiDriver.clickLater(GuiDriver.menuItem(frame, "File", "Re-order input files", "Reverse order"));
		GuiDriver.press(GuiDriver.waitForDialog("Re-alignment required", 10000), "Yes, re-align as needed");
		waitForInputs("shot0.jpg", "shot1.jpg", "shot2.jpg");

		GuiDriver.onEdt(() -> {
			frame.getFileList().setSelectedIndex(1);
			return null;
		});
		GuiDriver.clickLater(GuiDriver.menuItem(frame, "File", "Remove from list...", "Input File(s)"));
		GuiDriver.press(GuiDriver.waitForDialog("Re-alignment required", 10000), "Yes, re-align as needed");
		waitForInputs("shot0.jpg", "shot2.jpg");

		GuiDriver.onEdt(() -> {
			frame.getFileList().setSelectedIndex(0);
			return null;
		});
		GuiDriver.clickLater(GuiDriver.onEdt(() -> (JMenuItem) frame.popupMenu.getComponent(0)));
		final Dialog rename = GuiDriver.waitForDialog("Rename image", 10000);
		GuiDriver.onEdt(() -> {
			((JTextComponent) GuiDriver.find(rename, c -> c instanceof JTextField)).setText("first frame");
			return null;
		});
		GuiDriver.press(rename, "OK");
		waitForInputs("first frame", "shot2.jpg");
		assertTrue(frame.getStacker().isChanged());
	}

	/**
	 * A selected input shows in the input frame and the selected output in the output frame,
	 * each titled by its file or name; the Scale box zooms, the scroll bars move the view; the
	 * Options menu's over/under and default (side-by-side) layouts place the two frames.
	 */
	@Test
	@Timeout(90)
	void selectedImagesShownZoomedScrolledAndLaidOut() throws Exception {
		File[] shots = scaledFrames(new File(dir, "view"), "view", 3);
		frame.addFiles(shots);
		waitForInputs("view0.jpg", "view1.jpg", "view2.jpg");
		StackedProject.stackPMax(frame);

		final int index = inputs().indexOf("view1.jpg");
		GuiDriver.onEdt(() -> {
			frame.getFileList().setSelectedIndex(index);
			return null;
		});
		StackedProject.settle(frame);
		final ScrolledImageFrame input = frame.firstCalculatorDialog;
		final ScrolledImageFrame output = frame.outputFrame;
		assertEquals(shots[1].getCanonicalPath(), GuiDriver.onEdt(() -> input.getTitle()));
		BufferedImage shown = GuiDriver.onEdt(() -> input.getImage());
		// the frame shows that file's pixels (colour managed for the display): nearest to it of the three
		double own = difference(shown, ImageIO.read(shots[1]));
		assertTrue(own < 8, "mean difference " + own);
		assertTrue(own < difference(shown, ImageIO.read(shots[0])) && own < difference(shown, ImageIO.read(shots[2])));
		String outputName = StartAndProjectsTest.items(frame.getOutputList()).get(0);
		assertEquals(outputName, GuiDriver.onEdt(() -> output.isVisible() ? output.getTitle() : null));
		assertEquals(160, GuiDriver.onEdt(() -> output.getImage().getWidth()));

		final JComboBox<?> scale = GuiDriver.onEdt(() -> (JComboBox<?>) GuiDriver.find(input, c -> c instanceof JComboBox));
		GuiDriver.onEdt(() -> {
			scale.setSelectedItem("800%");
			return null;
		});
		assertEquals(8.0, GuiDriver.onEdt(() -> input.getZoom()), 1e-9);
		Point moved = GuiDriver.onEdt(() -> {
			JScrollPane pane = (JScrollPane) GuiDriver.find(input, c -> c instanceof JScrollPane);
			pane.getHorizontalScrollBar().setValue(300);
			pane.getVerticalScrollBar().setValue(200);
			return input.getViewPosition();
		});
		assertEquals(new Point(300, 200), moved);

		GuiDriver.clickLater(GuiDriver.menuItem(frame, "Options", "Set over/under layout"));
		StackedProject.settle(frame);
		Rectangle[] overUnder = GuiDriver.onEdt(() -> new Rectangle[] { input.getBounds(), output.getBounds(),
				new Rectangle(frame.desktopPane.getSize()) });
		assertEquals(new Rectangle(0, 0, overUnder[2].width, overUnder[2].height / 2), overUnder[0]);
		assertEquals(overUnder[2].height / 2, overUnder[1].y);
		assertEquals(1.0, GuiDriver.onEdt(() -> input.getZoom()), 1e-9);

		GuiDriver.clickLater(GuiDriver.menuItem(frame, "Options", "Restore default layout"));
		StackedProject.settle(frame);
		Rectangle[] sideBySide = GuiDriver.onEdt(() -> new Rectangle[] { input.getBounds(), output.getBounds(),
				new Rectangle(frame.desktopPane.getSize()) });
		assertEquals(new Rectangle(0, 0, sideBySide[2].width / 2, sideBySide[2].height), sideBySide[0]);
		assertEquals(new Rectangle(sideBySide[2].width / 2, 0, sideBySide[2].width / 2, sideBySide[2].height), sideBySide[1]);
	}
}
