package com.quarebex.stacker.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Test support: drives the program's Swing windows as a user would (menus, dialogs, file
 * choosers), from the test thread.
 */
public class GuiDriver {

	/** Runs on the event thread and waits for it. */
	public static <T> T onEdt(final Callable<T> task) throws Exception {
		final AtomicReference<T> result = new AtomicReference<T>();
		final AtomicReference<Exception> failure = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					result.set(task.call());
				} catch (Exception e) {
					failure.set(e);
				}
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		return result.get();
	}

	/** The menu item reached by the menu texts, e.g. menuItem(frame, "File", "Save Project"). */
	public static JMenuItem menuItem(final MainFrame frame, final String... path) throws Exception {
		return onEdt(new Callable<JMenuItem>() {
			public JMenuItem call() {
				JMenuBar bar = frame.getJMenuBar();
				Component[] items = bar.getComponents();
				JMenuItem found = null;
				for (String text : path) {
					found = null;
					for (Component c : items) {
						if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
							found = (JMenuItem) c;
						}
					}
					if (found == null) {
						throw new AssertionError("no menu item " + text);
					}
					if (found instanceof JMenu) {
						items = ((JMenu) found).getMenuComponents();
					}
				}
				return found;
			}
		});
	}

	/** Clicks the button later on the event thread, so that a modal dialog it opens doesn't block the test. */
	public static void clickLater(final AbstractButton button) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	/** Waits until the condition holds, failing after the timeout. */
	public static void waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(50);
		}
	}

	/** The first showing dialog whose title or any text contains the given text. */
	public static Dialog waitForDialog(final String text, long millis) throws Exception {
		final AtomicReference<Dialog> found = new AtomicReference<Dialog>();
		waitUntil(new BooleanSupplier() {
			public boolean getAsBoolean() {
				for (Window w : Window.getWindows()) {
					if (w instanceof Dialog && w.isShowing() && (String.valueOf(((Dialog) w).getTitle()).contains(text)
							|| find(w, c -> c instanceof javax.swing.JLabel
									&& String.valueOf(((javax.swing.JLabel) c).getText()).contains(text)) != null
							|| find(w, c -> c instanceof javax.swing.text.JTextComponent
									&& String.valueOf(((javax.swing.text.JTextComponent) c).getText()).contains(text)) != null)) {
						found.set((Dialog) w);
						return true;
					}
				}
				return false;
			}
		}, millis);
		return found.get();
	}

	/** The first component below the container that matches. */
	public static Component find(Component root, Predicate<Component> match) {
		if (match.test(root)) {
			return root;
		}
		if (root instanceof Container) {
			for (Component c : ((Container) root).getComponents()) {
				Component f = find(c, match);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** Presses the button with this text in the window (later, on the event thread). */
	public static void press(Window w, final String text) throws Exception {
		AbstractButton b = (AbstractButton) onEdt(() -> find(w,
				c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())));
		if (b == null) {
			throw new AssertionError("no button " + text);
		}
		clickLater(b);
	}

	/** Selects the files in the file chooser shown in the window and approves them. */
	public static void chooseFiles(Window w, final File... files) throws Exception {
		final JFileChooser chooser = (JFileChooser) onEdt(() -> find(w, c -> c instanceof JFileChooser));
		if (chooser == null) {
			throw new AssertionError("no file chooser");
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (files.length == 1) {
					chooser.setSelectedFile(files[0]);
				} else {
					chooser.setSelectedFiles(files);
				}
				chooser.approveSelection();
			}
		});
	}

	/**
	 * Runs the main class in a new JVM on this class path and display, with the given user.home
	 * (a start and exit of the program, which ends with System.exit); waits for it and returns its
	 * exit status. Its output (standard output and error) goes to the file.
	 */
	public static int runJava(File home, File output, long seconds, String mainClass, String... args) throws Exception {
		java.util.List<String> cmd = new java.util.ArrayList<String>(java.util.Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-Duser.home=" + home.getPath(),
				"-Dbasedir=" + System.getProperty("basedir", System.getProperty("user.dir")),
				"-cp", System.getProperty("java.class.path"), mainClass));
		cmd.addAll(java.util.Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(output).start();
		if (!p.waitFor(seconds, java.util.concurrent.TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new AssertionError(mainClass + " did not end in " + seconds + " s");
		}
		return p.exitValue();
	}

	/**
	 * As menuItem, for items whose text the licence marks: "(Pro) Stack New Images (PMax)" or its
	 * gray html form is found by "Stack New Images (PMax)".
	 */
	public static JMenuItem licensedMenuItem(final MainFrame frame, final String... path) throws Exception {
		return onEdt(new Callable<JMenuItem>() {
			public JMenuItem call() {
				Component[] items = frame.getJMenuBar().getComponents();
				JMenuItem found = null;
				for (String text : path) {
					found = null;
					for (Component c : items) {
						if (c instanceof JMenuItem && text.equals(String.valueOf(((JMenuItem) c).getText())
								.replaceAll("<[^>]*>", "").replace("(Pro) ", ""))) {
							found = (JMenuItem) c;
						}
					}
					if (found == null) {
						throw new AssertionError("no menu item " + text);
					}
					if (found instanceof JMenu) {
						items = ((JMenu) found).getMenuComponents();
					}
				}
				return found;
			}
		});
	}
}
