/*
 * Reaches java.awt.Desktop only through reflection, so this class still loads where Desktop is
 * absent. isSupported looks the class up into a static field, getInstance builds the one shared
 * instance and asks for the Desktop object once, and browse and mail invoke the matching Desktop
 * methods on it. Any failed lookup leaves desktopObject null, which makes isAvailable false and
 * browse and mail do nothing.
 */
package com.quarebex.stacker.gui;

import java.lang.reflect.Method;
import java.net.URI;

public class DesktopSupport
{
	static Class desktopClass = null;
	static Object desktopObject = null;
	static DesktopSupport instance = null;
	static boolean classLookupDone = false;

	/**
	 * Private constructor; the single instance is obtained through getInstance.
	 */
	private DesktopSupport ()
	{
	}

	/**
	 * Repeats the lookup on every call but prints its result only on the first.
	 */
	public static boolean isSupported ()
	{
		boolean foundClass = false;
		try
		{
			desktopClass = Class.forName("java.awt.Desktop");
			if (! classLookupDone)
				System.out.println("Desktop class found");
			foundClass = true;
		}
		catch (ClassNotFoundException e)
		{
			if (! classLookupDone)
				System.out.println("Desktop class not found");
		}
		classLookupDone = true;
		return foundClass;
	}

	/**
	 * Call isSupported first: desktopClass is read only when the instance is created, and
	 * getDesktop is never retried.
	 */
	public static DesktopSupport getInstance ()
	{
		if (instance == null)
		{
			instance = new DesktopSupport();
			if (desktopClass != null)
			{
				try
				{
					// getDesktop is static, so it is invoked with a null target; any exception
					// leaves desktopObject null.
					desktopObject = desktopClass.getMethod("getDesktop").invoke(null);
					System.out.println("desktop object = " + desktopObject);
				}
				catch (Exception e)
				{
					// nothing to do
				}
			}
		}
		return instance;
	}

	public static int MODE_FIRST = 0;
	public static int MODE_SECOND = 1;

	public boolean isAvailable (int code)
	{
		boolean flag = false;
		if (desktopObject != null)
		{
			flag = true;
		}
		return flag;
	}

	public void browse (URI uri)
	{
		if (desktopObject != null)
		{
			try
			{
				Method method = desktopClass.getMethod("browse", URI.class);
				method.invoke(desktopObject, uri);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public void mail (URI uri)
	{
		if (desktopObject != null)
		{
			try
			{
				Method method = desktopClass.getMethod("mail", URI.class);
				method.invoke(desktopObject, uri);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
