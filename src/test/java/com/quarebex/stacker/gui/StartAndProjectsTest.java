package com.quarebex.stacker.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.quarebex.util.GuiProperties;

import java.awt.Dialog;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.ListModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program's start (main window, menus, command line) and its project jobs (New, Open, Save,
 * Save As, Close, the unsaved-changes prompt), driven through the main window's menus as a user
 * would. The Swing file chooser is used (the native one is a preference a user can turn off).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartAndProjectsTest {

	@TempDir
	static File dir;

	static MainFrame frame;

	/** The project folder saved by the round trip, opened again from the command line. */
	static File savedProject;

	@BeforeAll
	static void openWindow() throws Exception {
		MainFrame.launchArgs = new String[0];
		GuiProperties settings = MainFrame.staticLoadGUIProperties();
		settings.setBoolean(PreferenceDefaults.useSystemNativeFileChooserKey, false);
		settings.setProperty(PreferenceDefaults.newProjectPlacementStrategyKey, PreferenceDefaults.inSpecifiedDirectoryValue);
		settings.setProperty(PreferenceDefaults.newProjectSpecifiedDefaultDirectoryKey, new File(dir, "new").getPath());
		frame = TrialMainWindow.open();
		StackedProject.settle(frame);
	}

	static List<String> items(final JList<?> list) throws Exception {
		return GuiDriver.onEdt(() -> {
			List<String> r = new ArrayList<String>();
			ListModel<?> m = list.getModel();
			for (int i = 0; i < m.getSize(); i++) {
				r.add(String.valueOf(m.getElementAt(i)));
			}
			return r;
		});
	}

	static File[] frames(File folder) throws Exception {
		folder.mkdirs();
		File[] files = new File[StackedProject.FRAMES];
		for (int k = 0; k < files.length; k++) {
			files[k] = new File(folder, "frame" + k + ".jpg");
			ImageIO.write(StackedProject.frame(k), "jpeg", files[k]);
		}
		return files;
	}

	@Test
	@Order(1)
	@Timeout(60)
	void mainWindowHasItsMenusWithTheProgramsActions() throws Exception {
		List<String> menus = GuiDriver.onEdt(() -> {
			List<String> r = new ArrayList<String>();
			JMenuBar bar = frame.getJMenuBar();
			for (int i = 0; i < bar.getMenuCount(); i++) {
				JMenu m = bar.getMenu(i);
				int actions = 0;
				for (int k = 0; k < m.getItemCount(); k++) {
					JMenuItem item = m.getItem(k);
					if (item != null && (item instanceof JMenu || item.getActionListeners().length > 0)) {
						actions++;
					}
				}
				r.add(m.getText() + ":" + (actions > 0 && actions == m.getItemCount() - separators(m)));
			}
			return r;
		});
		assertEquals(List.of("File:true", "Stack:true", "Edit:true", "Tools:true", "Batch:true", "Options:true", "Help:true"), menus);
		assertTrue(GuiDriver.menuItem(frame, "File", "New Project").getAction() instanceof NewProjectAction);
		assertTrue(GuiDriver.menuItem(frame, "Stack", "Align & Stack All (PMax)").getAction() instanceof AlignStackAllPMaxAction);
		assertTrue(GuiDriver.menuItem(frame, "Batch", "Show Batch Dialog...").isEnabled());
		// the start leaves the window idle: no project yet, so New Project and Open Project are offered
		assertFalse(frame.isBusyFlag2());
		assertTrue(GuiDriver.menuItem(frame, "File", "New Project").isEnabled());
		assertTrue(GuiDriver.menuItem(frame, "File", "Open Project").isEnabled());
		assertFalse(GuiDriver.menuItem(frame, "File", "Save Project").isEnabled());
		assertEquals(List.of("<html><i>(Drop files or folders here to begin)</i></html>"), items(frame.getFileList()));
	}

	/** The title of a dialog that is showing, or null. */
	static String showingDialog() throws Exception {
		return GuiDriver.onEdt(() -> {
			for (java.awt.Window w : java.awt.Window.getWindows()) {
				if (w instanceof Dialog && w.isShowing()) {
					return ((Dialog) w).getTitle();
				}
			}
			return null;
		});
	}

	static int separators(JMenu m) {
		int n = 0;
		for (int k = 0; k < m.getItemCount(); k++) {
			if (m.getItem(k) == null) {
				n++;
			}
		}
		return n;
	}

	@Test
	@Order(2)
	@Timeout(60)
	void testLaunchPrintsTestOk() throws Exception {
		File home = new File(dir, "home");
		home.mkdirs();
		File out = new File(dir, "testlaunch.txt");
		assertEquals(0, GuiDriver.runJava(home, out, 30, MainFrame.class.getName(), "-testlaunch"));
		assertEquals("Test OK", Files.readString(out.toPath()).trim());
	}

	/**
	 * New Project, Add File(s) (three at once), Align & Stack All (PMax); closing asks about the
	 * unsaved work ("No" keeps the project); Save Project asks for a location (the project is
	 * unnamed) and writes the folder; Close; Open Project by its .zsj and by its folder gives the
	 * same input files in the same order and the same output image.
	 */
	@Test
	@Order(3)
	@Timeout(120)
	void projectSavedAndOpenedAgainKeepsInputsOrderAndOutputs() throws Exception {
		File[] inputs = frames(new File(dir, "in"));
		GuiDriver.clickLater(GuiDriver.menuItem(frame, "File", "New Project"));
		GuiDriver.waitUntil(() -> frame.getStacker() != null, 10000);
		assertTrue(frame.getStacker().getProjectDir().getPath().startsWith(new File(dir, "new").getPath()));

		GuiDriver.clickLater(GuiDriver.menuItem(frame, "File", "Add File(s)"));
		GuiDriver.chooseFiles(GuiDriver.waitForDialog("Add source files", 10000), inputs[2], inputs[0], inputs[1]);
		GuiDriver.waitUntil(() -> frame.getStacker().getSourceImages().size() == 3, 20000);
		StackedProject.settle(frame);
		StackedProject.stackPMax(frame);
		List<String> inputOrder = items(frame.getFileList());
		List<String> outputs = items(frame.getOutputList());
		assertEquals(3, inputOrder.size());
		assertEquals(1, outputs.size());

		GuiDriver.clickLater(GuiDriver.menuItem(frame, "File", "Close Project"));
		Dialog prompt = GuiDriver.waitForDialog("Close modified project?", 10000);
		GuiDriver.press(prompt, "No, leave project open ");
		GuiDriver.waitUntil(() -> !prompt.isShowing(), 5000);
		assertNotNull(frame.getStacker());

		savedProject = new File(dir, "Flowers");
		GuiDriver.clickLater(GuiDriver.menuItem(frame, "File", "Save Project"));
		GuiDriver.chooseFiles(GuiDriver.waitForDialog("Set project name and location", 10000), savedProject);
		Dialog saved = GuiDriver.waitForDialog("Project successfully saved", 30000);
		GuiDriver.press(saved, "OK");
		assertTrue(new File(savedProject, "Flowers.zsj").isFile());
		assertEquals(savedProject.getCanonicalFile(), frame.getStacker().getProjectDir().getCanonicalFile());

		for (File chosen : new File[] { new File(savedProject, "Flowers.zsj"), savedProject }) {
			StackedProject.settle(frame);
			GuiDriver.clickLater(GuiDriver.menuItem(frame, "File", "Close Project"));
			GuiDriver.waitUntil(() -> frame.getStacker() == null, 10000);
			StackedProject.settle(frame);
			assertEquals(0, items(frame.getOutputList()).size());

			GuiDriver.clickLater(GuiDriver.menuItem(frame, "File", "Open Project"));
			GuiDriver.chooseFiles(GuiDriver.waitForDialog("Open project", 10000), chosen);
			GuiDriver.waitUntil(() -> frame.getStacker() != null, 20000);
			StackedProject.settle(frame);
			assertEquals(inputOrder, items(frame.getFileList()));
			assertEquals(outputs, items(frame.getOutputList()));
			assertEquals(inputs[0].getCanonicalPath(), frame.getStacker().getSourceImages().get(0).getSourceName());
			// the first input, selected while the project was loading, is shown in its frame; no error came up
			String shown = GuiDriver.onEdt(() -> frame.firstCalculatorDialog.isVisible() ? frame.firstCalculatorDialog.getImageName() : null);
			assertEquals(frame.getStacker().getSourceImages().get(0).getSourceName(), shown);
			assertNull(showingDialog());
		}
	}

	/**
	 * Image files named on the command line are opened (those after -stopArgs are ignored); a
	 * project folder named there is opened as the project.
	 */
	@Test
	@Order(4)
	@Timeout(120)
	void commandLineOpensFilesAndProjectFolder() throws Exception {
		File[] inputs = frames(new File(dir, "cmd"));
		StackedProject.settle(frame);
		if (frame.getStacker() != null) {
			GuiDriver.clickLater(GuiDriver.menuItem(frame, "File", "Close Project"));
			GuiDriver.waitUntil(() -> frame.getStacker() == null, 10000);
		}
		GuiDriver.onEdt(() -> {
			frame.commandLineArgs = new String[] { inputs[0].getPath(), "-noSplashScreen", inputs[1].getPath(), "-stopArgs",
					inputs[2].getPath() };
			frame.processCommandLineArgs();
			return null;
		});
		GuiDriver.waitUntil(() -> frame.getStacker() != null && frame.getStacker().getSourceImages().size() == 2, 20000);
		StackedProject.settle(frame);
		assertEquals(List.of("frame0.jpg", "frame1.jpg"), items(frame.getFileList()));

		GuiDriver.clickLater(GuiDriver.menuItem(frame, "File", "Close Project"));
		GuiDriver.waitUntil(() -> frame.getStacker() == null, 10000);
		assertNotNull(savedProject, "the round trip saved a project");
		GuiDriver.onEdt(() -> {
			frame.commandLineArgs = new String[] { savedProject.getPath() };
			frame.processCommandLineArgs();
			return null;
		});
		GuiDriver.waitUntil(() -> frame.getStacker() != null, 20000);
		StackedProject.settle(frame);
		assertEquals(savedProject.getCanonicalFile(), frame.getStacker().getProjectDir().getCanonicalFile());
		assertEquals(3, items(frame.getFileList()).size());
		assertEquals(1, items(frame.getOutputList()).size());
	}
}
