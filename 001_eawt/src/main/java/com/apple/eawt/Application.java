package com.apple.eawt;

public class Application {
	/**
	 * Does nothing, so the given listener is never stored or called.
	 */
	public void addApplicationListener(ApplicationListener listener) {
	}
}
