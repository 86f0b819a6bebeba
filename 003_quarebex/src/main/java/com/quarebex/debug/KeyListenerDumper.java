/*
 * Prints to standard output every KeyListener attached to a component and to each of its
 * ancestors, then to all of its descendants. The ancestor walk follows getParent, and the
 * descendant walk recurses through getComponents.
 */
package com.quarebex.debug;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyListener;

public class KeyListenerDumper {

	public static void printKeyListeners (Component c) {
		System.out.println("---- KeyListeners applicable for Component " + c);
		Component p = c;
		// The walk starts at c, so its own listeners print first, and it stops once getParent
		// returns null at the top.
		while (p != null) {
			KeyListener[] list = p.getKeyListeners();
			for (KeyListener listener : list) {
				System.out.println("found KeyListener " + listener + " on Component " + p);
			}
			p = p.getParent();
		}
		if ((c instanceof Container) && (((Container) c).getComponentCount() > 0)) {
			System.out.println("Component also has children, with listeners as follows:");
			printChildKeyListeners(c);
		}
		System.out.println("---- end of KeyListeners");
	}
	
	/**
	 * The walk is depth-first: each child's listeners print before those of that child's own
	 * children.
	 */
	static void printChildKeyListeners (Component c) {
		if (c instanceof Container) {
			Component[] list = ((Container) c).getComponents();
			if (list != null) {
				for (Component child : list) {
					KeyListener[] kls = child.getKeyListeners();
					for (KeyListener listener : kls) {
						System.out.println("found KeyListener " + listener + " on Component " + child);
					}
					if (child instanceof Container) {
						printChildKeyListeners((Container) child);
					}					
				}
			}
		}
	}
}
