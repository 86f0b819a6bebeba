package com.quarebex.util;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JButton;
import javax.swing.JRootPane;

/** Helpers for dialog buttons. */
public class ButtonHelper {

	/**
	 * Makes b the default button of its root pane, so Enter presses it. A button that is not yet
	 * in a window becomes the default when it is added to one.
	 */
	public static void setDefaultButton(final JButton b) {
		JRootPane root = b.getRootPane();
		if (root != null) {
			root.setDefaultButton(b);
			return;
		}
		b.addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e) {
				JRootPane r = b.getRootPane();
				if (r != null) {
					r.setDefaultButton(b);
					b.removeHierarchyListener(this);
				}
			}
		});
	}
}
