package com.apple.eawt;

import java.util.Vector;

/**
 * Stand-in for the macOS com.apple.eawt.Application. It stores the listeners added to it, one
 * list for the whole program as on a Mac, and deliverEvent hands an event to each of them the way
 * the system would (a test or a caller stands in for the system).
 */
public class Application {
	public static final int ABOUT = 0;
	public static final int QUIT = 1;
	public static final int PREFERENCES = 2;
	public static final int OPEN_FILE = 3;

	static Vector<ApplicationListener> listeners = new Vector<ApplicationListener>();

	public void addApplicationListener(ApplicationListener listener) {
		listeners.add(listener);
	}

	/**
	 * Calls the handler for the given kind (ABOUT, QUIT, PREFERENCES or OPEN_FILE) on every stored
	 * listener, and returns the event so the caller can read whether it was handled.
	 */
	public static ApplicationEvent deliverEvent(int kind, ApplicationEvent event) {
		for (ApplicationListener listener : new Vector<ApplicationListener>(listeners)) {
			if (kind == ABOUT) {
				listener.handleAbout(event);
			} else if (kind == QUIT) {
				listener.handleQuit(event);
			} else if (kind == PREFERENCES) {
				listener.handlePreferences(event);
			} else if (kind == OPEN_FILE) {
				listener.handleOpenFile(event);
			}
		}
		return event;
	}
}
