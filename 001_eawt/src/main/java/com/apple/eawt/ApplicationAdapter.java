package com.apple.eawt;

/**
 * Stand-in for the macOS adapter: an ApplicationListener whose handlers do
 * nothing, for subclasses to override the events they want.
 */
public class ApplicationAdapter implements ApplicationListener {

	public void handleAbout(ApplicationEvent event) {
	}

	public void handleOpenApplication(ApplicationEvent event) {
	}

	public void handleOpenFile(ApplicationEvent event) {
	}

	public void handlePreferences(ApplicationEvent event) {
	}

	public void handlePrintFile(ApplicationEvent event) {
	}

	public void handleQuit(ApplicationEvent event) {
	}

	public void handleReOpenApplication(ApplicationEvent event) {
	}
}
