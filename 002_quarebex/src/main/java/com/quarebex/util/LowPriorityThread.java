/*
 * Thread that runs the given Runnable at two priority steps below the priority it inherits from
 * the thread that creates it.
 */
package com.quarebex.util;

public class LowPriorityThread extends Thread {
	public LowPriorityThread(Runnable r) {
		super(r);
		setPriority(getPriority() - 2);
	}
}
