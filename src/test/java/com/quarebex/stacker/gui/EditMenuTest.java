package com.quarebex.stacker.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The program's edit menu (ContextMenuListener, which main installs for the whole program): Cut,
 * Copy, Paste, Delete, Select All and Copy All on the text field it is opened on, and Copy of a
 * label's text. The main window is built as main does after the licence check (TrialMainWindow).
 */
class EditMenuTest {

	static MainFrame frame;

	@BeforeAll
	static void open() throws Exception {
		frame = TrialMainWindow.open();
	}

	/** The popup trigger (right button) on the component, as the toolkit delivers it; returns the menu shown. */
	static JPopupMenu popupOn(final Component c) throws Exception {
		GuiDriver.onEdt(() -> {
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
			return null;
		});
		GuiDriver.waitUntil(() -> MenuSelectionManager.defaultManager().getSelectedPath().length > 0, 5000);
		return GuiDriver.onEdt(() -> {
			MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
			return (JPopupMenu) path[0];
		});
	}

	static List<String> labels(JPopupMenu menu) throws Exception {
		return GuiDriver.onEdt(() -> {
			List<String> all = new ArrayList<String>();
			for (Component c : menu.getComponents()) {
				if (c instanceof JMenuItem) {
					all.add(((JMenuItem) c).getText());
				}
			}
			return all;
		});
	}

	/** Opens the menu on the component and chooses the item, which must be enabled; the menu then closes. */
	static void choose(Component c, final String label) throws Exception {
		final JPopupMenu menu = popupOn(c);
		GuiDriver.onEdt(() -> {
			for (Component item : menu.getComponents()) {
				if (item instanceof JMenuItem && label.equals(((JMenuItem) item).getText())) {
					assertTrue(item.isEnabled(), label);
					((JMenuItem) item).doClick();
					MenuSelectionManager.defaultManager().clearSelectedPath();
					return null;
				}
			}
			throw new AssertionError("no item " + label);
		});
	}

	static String clipboard() throws Exception {
		return GuiDriver.onEdt(() -> (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
	}

	static void setClipboard(final String s) throws Exception {
		GuiDriver.onEdt(() -> {
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(s), null);
			return null;
		});
	}

	@Test
	@Timeout(60)
	void editItemsActOnTheTextField() throws Exception {
		// a text field of the program: Preferences > Preprocessing, the "watch folder" path
		Dialog prefs = PreferencesTest.openPreferences(frame);
		PreferencesTest.showPage(frame.processor, "Preprocessing");
		final JTextField field = frame.processor.watchFolderChooser.getPathField();
		GuiDriver.onEdt(() -> {
			field.setText("alpha beta");
			field.requestFocusInWindow();
			field.select(6, 10);
			return null;
		});
		assertEquals(List.of("Cut", "Copy", "Paste", "Delete", "Select All", "Copy All"), labels(popupOn(field)));
		GuiDriver.onEdt(() -> {
			MenuSelectionManager.defaultManager().clearSelectedPath();
			return null;
		});

		choose(field, "Copy");
		assertEquals("beta", clipboard());
		assertEquals("alpha beta", field.getText());

		choose(field, "Cut");
		assertEquals("alpha ", field.getText());
		assertEquals("beta", clipboard());

		GuiDriver.onEdt(() -> {
			field.setCaretPosition(field.getText().length());
			return null;
		});
		choose(field, "Paste");
		assertEquals("alpha beta", field.getText());

		choose(field, "Select All");
		assertEquals("alpha beta", GuiDriver.onEdt(() -> field.getSelectedText()));

		GuiDriver.onEdt(() -> {
			field.select(0, 6);
			return null;
		});
		choose(field, "Delete");
		assertEquals("beta", field.getText());

		setClipboard("something else");
		choose(field, "Copy All");
		assertEquals("beta", clipboard());

		GuiDriver.press(prefs, "Cancel");
		GuiDriver.waitUntil(() -> !prefs.isShowing(), 10000);
	}

	@Test
	@Timeout(30)
	void aLabelOffersCopyOfItsText() throws Exception {
		final Component label = frame.inputFilesLabel;
		JPopupMenu menu = popupOn(label);
		assertEquals(List.of("Copy"), labels(menu));
		GuiDriver.onEdt(() -> {
			MenuSelectionManager.defaultManager().clearSelectedPath();
			return null;
		});
		setClipboard("");
		choose(label, "Copy");
		assertEquals(GuiDriver.onEdt(() -> frame.inputFilesLabel.getText()), clipboard());
	}
}
