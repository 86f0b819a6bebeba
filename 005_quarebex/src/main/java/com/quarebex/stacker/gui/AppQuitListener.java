/*
 * Registers itself with a new Apple eawt Application object when constructed, and turns each quit
 * request from that object into a MainFrame.quit call.
 */
package com.quarebex.stacker.gui;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

public class AppQuitListener extends ApplicationAdapter
{
	MainFrame mainFrame;
	Application application;

	AppQuitListener (MainFrame mainFrame)
	{
		this.mainFrame = mainFrame;
		application = new Application();
		application.addApplicationListener(this);
	}

	@Override
	public void handleQuit(ApplicationEvent ae)
	{
		mainFrame.quit();
	}

}
