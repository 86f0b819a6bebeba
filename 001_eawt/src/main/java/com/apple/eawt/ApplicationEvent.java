package com.apple.eawt;

/**
 * Stand-in for the macOS application event: it keeps the handled flag that a listener sets.
 */
public class ApplicationEvent {
	boolean handled = false;

	public String getFilename() {
		return "none";
	}

	public boolean isHandled() {
		return handled;
	}

	public void setHandled(boolean b) {
		handled = b;
	}
}
