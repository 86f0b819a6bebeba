package com.quarebex.util;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/** Helpers for running work on the Swing event thread. */
public class ThreadUtil {

	/**
	 * Runs r on the event thread and returns when it has finished. On the event thread it runs at
	 * once. An exception thrown by r is printed.
	 */
	public static void runOnEventThread(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(r);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.getCause().printStackTrace();
			}
		}
	}

	/** Queues r on the event thread and returns at once. */
	public static void invokeLater(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	/** Prints a stack trace when called from a thread other than the event thread. */
	public static void assertEdt() {
		if (!SwingUtilities.isEventDispatchThread()) {
			new Throwable("Not on the event dispatch thread: " + Thread.currentThread().getName()).printStackTrace(System.out);
		}
	}
}
