package com.apple.eawt;

public class ApplicationEvent {

	public String getFilename() {
		return "none";
	}

	/**
	 * Always true; setHandled has no effect on this result.
	 */
	public boolean isHandled() {
		return true;
	}

	public void setHandled(boolean b) {
	}
}
