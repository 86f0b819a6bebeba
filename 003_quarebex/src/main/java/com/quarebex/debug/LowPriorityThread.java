/*
 * Thread whose priority starts two levels below that of the thread creating it.
 */
package com.quarebex.debug;

public class LowPriorityThread extends Thread {
	
	public LowPriorityThread(Runnable runnable) {
		super(runnable);
		this.setPriority(this.getPriority()-2);
	}
}
