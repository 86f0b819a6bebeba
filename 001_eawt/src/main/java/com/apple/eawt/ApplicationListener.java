package com.apple.eawt;

/**
 * Stand-in for the macOS application-event listener: the events that
 * Application hands to a registered listener.
 */
public interface ApplicationListener {

	void handleAbout(ApplicationEvent event);

	void handleOpenApplication(ApplicationEvent event);

	void handleOpenFile(ApplicationEvent event);

	void handlePreferences(ApplicationEvent event);

	void handlePrintFile(ApplicationEvent event);

	void handleQuit(ApplicationEvent event);

	void handleReOpenApplication(ApplicationEvent event);
}
