/*
 * Each construction builds a DesktopEventsHandler for the given main frame and stores it in the
 * static field, replacing any earlier one.
 */
package com.quarebex.stacker.gui;

import com.quarebex.jdk10hooks.DesktopEventsHandler;

public class DesktopEventsInstaller {
	static DesktopEventsHandler desktopHandler = null;
	
	public DesktopEventsInstaller(MainFrame frame) {
		desktopHandler = new DesktopEventsHandler(frame);
	}
}
