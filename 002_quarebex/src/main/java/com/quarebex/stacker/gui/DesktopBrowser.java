/*
 * Reaches java.awt.Desktop only through reflection, so this class names Desktop only as a string.
 * isDesktopSupported must be called first, because it stores the Desktop class in static state.
 * getInstance looks up the Desktop object only on its first call, and only if that class was found
 * by then. browse and mail look up their method on every call and do nothing when no Desktop
 * object was obtained.
 */
package com.quarebex.stacker.gui;

import java.lang.reflect.Method;
import java.net.URI;

/**
   Reflection-based wrapper for java.awt.Desktop, usable where that
   class is not present. Offers "browse" and "mail" functions.
*/
public class DesktopBrowser {
  static Class desktopClass = null;
  static Object desktop = null;
  static DesktopBrowser instance = null;
  /**
   * Limits the found and not-found messages to the first check.
   */
  static boolean checked = false;
  private DesktopBrowser(){}
  public static boolean isDesktopSupported() {
    boolean isSupported = false;
    try {
      desktopClass = Class.forName("java.awt.Desktop");
      if (! checked)
        System.out.println("Desktop class found");
      isSupported = true;
    }
    catch (ClassNotFoundException ex) {
      if (! checked) {
        System.out.println("Desktop class not found");
      }
    }
    checked = true;
    return isSupported;
  }
  public static DesktopBrowser getInstance() {
    if (instance == null) {
      instance = new DesktopBrowser();
      if (desktopClass != null) {
        try {
          // The static getDesktop is called with no arguments; any exception is swallowed, leaving
          // desktop null and every feature unavailable.
          desktop = desktopClass.getMethod("getDesktop", (Class [])null).invoke(null, (Object [])null);
          System.out.println("desktop object = " + desktop);
        }
        catch (Exception ex) {
        }
      }
    }
    return instance;
  }
  /**
   * Codes meant for isAvailable's argument.
   */
  public static int BROWSE = 0;
  public static int MAIL = 1;
  /**
   * The argument is ignored, so the result only says whether a Desktop object was obtained.
   */
  public boolean isAvailable(int x) {
    boolean isAvailable = false;
    if (desktop != null) isAvailable = true;
    return isAvailable;
  }

  public void browse(URI uri) {
    if (desktop != null) {
      try {
        Method method = desktopClass.getMethod("browse", new Class [] {URI.class});
        method.invoke(desktop, new Object [] {uri});
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }
  void mail(URI uri) {
    if (desktop != null) {
      try {
        Method method = desktopClass.getMethod("mail", new Class [] {URI.class});
        method.invoke(desktop, new Object [] {uri});
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }
}
