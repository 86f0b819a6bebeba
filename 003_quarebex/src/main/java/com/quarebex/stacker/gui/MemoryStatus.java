/*
 * Shows a non-modal dialog reporting JVM heap usage, with a manual refresh, a one-second auto
 * refresh and a garbage collection button. All state is static: createDialog builds the dialog and
 * its option pane once, and later calls to show reuse them. buildReport formats the Runtime
 * figures, tracks the highest usage seen and estimates bytes per pixel from the current image
 * size. refreshReport updates the pane, and prints the report, only when the text has changed.
 */
package com.quarebex.stacker.gui;

import com.quarebex.util.ArrayFactory;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

public class MemoryStatus {
	static Runtime runtime = Runtime.getRuntime();
	static JDialog dialog = null;
	static JOptionPane pane = null;
	static JButton autoRefreshButton = null;
	static boolean autoRefreshing = false;
	static Timer refreshTimer = null;
	/**
	 * Peak of total minus free over every report built so far; it is never reset.
	 */
	static long maxUsed = 0;
	static String lastReport = null;

	public static void show () {
		createDialog();
		dialog.setVisible(true);
	}
	/**
	 * Rounds up to whole megabytes: 0 bytes gives 0 MB, 1 byte gives 1 MB and 1,048,577 bytes
	 * gives (1,048,577+1,048,575)/1,048,576 = 2 MB.
	 */
	public static String formatMegabytes(long l) {
		return Long.toString((l+1024*1024-1)/1024/1024)+" MB";		
	}
	static String buildReport () {
		Runtime rt = runtime;
		long total = rt.totalMemory(), free=rt.freeMemory(), max=rt.maxMemory();
		long used = total - free;
		long remaining = max - used;
		if (maxUsed < used) {
			maxUsed = used;
		}
		String s = ("  Runtime report:\n"+
				"      .totalMemory() = "+formatMegabytes(total)+" (currently held by the Java virtual machine)\n"+
				"      .freeMemory() = "+formatMegabytes(free)+" (currently held and known free for use)\n"+
				"      .maxMemory() = "+formatMegabytes(max)+" (maximum that the Java virtual machine will attempt to use)\n"+
				"       currently used = "+formatMegabytes(used)+" (total - free)\n"+
				"       total available = "+formatMegabytes(remaining)+" (max - used)\n"+
				"       maximum used = "+formatMegabytes(maxUsed));
		int pixels = 0;
		// Image size comes from ArrayFactory's bounds when set, otherwise from the left frame's
		// image; with neither, pixels stays 0 and no per-pixel note is added.
		Rectangle b = ArrayFactory.getImageBounds();
		if (b == null) {
			ScrolledImageFrame leftFrame = MainFrame.getInstance().leftFrame;
			if (leftFrame != null) {
				BufferedImage biq = leftFrame.getImage();
				if (biq != null) {
					pixels = biq.getWidth() * biq.getHeight();
				}
			}
		} else {
			pixels = b.width * b.height;
		}
		if (pixels > 1) {
			// Integer division truncates to 0.1-megapixel steps, e.g. 12,345,678 pixels gives
			// 123/10.0 = 12.3; bytes per pixel divides the peak usage by the pixel count and
			// rounds up.
			float megas = Math.round(pixels/100000)/10.0f;
			float bytesPerPixel = (float) maxUsed / pixels;
			s += "  ("+((int)(bytesPerPixel+0.9999))+" bytes per pixel for "+megas+" megapixels)";
		}
		return s;
	}

	static void createDialog() {
		// Only the first call builds anything, so the timer and the auto-refresh state carry over
		// between showings.
		if (dialog == null) {
			JButton refreshButton = new JButton("Refresh");
			refreshButton.setToolTipText("Triggers a single collection of memory usage statistics.");
			refreshButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					System.out.println("Refresh button pressed");
					refreshReport();
				}
			});
			JButton gcButton = new JButton("Runtime.gc()");
			gcButton.setToolTipText("Makes a Runtime.gc() call to run the garbage collector.");
			gcButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					System.out.println("gc button pressed");
					runtime.gc();
					refreshReport();
				}
			});
			// The Swing timer fires on the event thread once a second while started; only the auto
			// refresh button starts or stops it.
			refreshTimer = new Timer (1000, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					refreshReport();
				}
			});
			autoRefreshButton = new JButton("Start Auto Refresh");
			autoRefreshButton.setToolTipText("Starts automatic collection at 1 sample per second.");
			autoRefreshButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					System.out.println("auto refresh button pressed");
					if (autoRefreshing) {
						refreshTimer.stop();
						autoRefreshing = false;
						autoRefreshButton.setText("Start Auto Refresh");
					} else {
						refreshTimer.start();
						autoRefreshing = true;
						autoRefreshButton.setText("Stop Auto Refresh");
					}
				}
			});
			Object[] buttons = new Object[] { refreshButton, autoRefreshButton, gcButton };
			String message = buildReport();
			pane = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, buttons, buttons[0]);
			// Sets lastReport right away, so later refreshes touch the pane only when the figures
			// change.
			refreshReport();
			dialog = new JDialog(MainFrame.getInstance(), "Memory Status", false);
			dialog.setContentPane(pane);
			dialog.pack();
			Rectangle b = MainFrame.getInstance().getBounds();
			Dimension d = dialog.getSize();
			// Centres the dialog on the main window's bounds.
			int left = b.x+b.width/2-d.width/2;
			int top = b.y+b.height/2-d.height/2;
			dialog.setLocation(left, top);
		}
	}
	static void refreshReport() {
		String message = buildReport();
		// Unchanged text is skipped, so the auto refresh does not print the same report every
		// second.
		if (!message.equals(lastReport)) {
			lastReport = message;
			System.out.println(message);
			pane.setMessage(message);
		}
	}
}
