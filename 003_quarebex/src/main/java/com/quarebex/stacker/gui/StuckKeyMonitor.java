/*
 * Watches every key event in the application through a Toolkit-wide AWT listener that the
 * constructor installs, and keeps the set of key codes currently held down. A release for a key
 * that was never seen pressed counts as a lost keypress. For each one, the listener posts a
 * synthetic press, then a typed event when the key has a character, then a release, so components
 * receive a complete sequence. Lost presses of S during retouching bring up a warning dialog, and
 * the fifth lost keypress overall is logged to the server.
 */
package com.quarebex.stacker.gui;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JOptionPane;

public class StuckKeyMonitor {
	MainFrame frame;
	AWTEventListener listener;
	/**
	 * Key codes currently held down; each code appears at most once.
	 */
	Vector<Integer> pressedKeys = new Vector<Integer>();
	int sKeyCount = 0;
	int lostKeyCount = 0;
	static int lostKeyLimit = 5;

	public StuckKeyMonitor(MainFrame frame) {
		this.frame = frame;

		listener = new AWTEventListener() {
			public void eventDispatched(AWTEvent origEvent) {
				if (!(origEvent instanceof KeyEvent)) 
					return;

				KeyEvent e = (KeyEvent) origEvent;
				Integer k = new Integer(e.getKeyCode());
				if (e.getID() == KeyEvent.KEY_PRESSED) {
					// add to our list if not already
					if (!pressedKeys.contains(k))
						pressedKeys.add(k);
				}
				if (e.getID() == KeyEvent.KEY_RELEASED) {
					// remove if already pressed
					if (pressedKeys.contains(k)) {
						// k is an Integer, so this removes the element equal to it, not the
						// element at that index.
						pressedKeys.remove(k);
					} else {
						// if it wasn't pressed, repair the state by posting
						// a press, typed and release sequence
						
						KeyEvent pressEvent = new KeyEvent(
								e.getComponent(),
								KeyEvent.KEY_PRESSED,
								e.getWhen()+1,
								e.getModifiersEx(),
								e.getKeyCode(),
								e.getKeyChar(),
								e.getKeyLocation()
								);
						// The typed event has no key code or location and is built only when the
						// release carries a defined character. Timestamps of +1, +2 and +3 keep
						// the three events in order after the original.
						KeyEvent typeEvent = null;
						if (e.getKeyChar()!=KeyEvent.CHAR_UNDEFINED) 
							typeEvent = new KeyEvent(
								e.getComponent(),
								KeyEvent.KEY_TYPED,
								e.getWhen()+2,
								e.getModifiersEx(),
								0,
								e.getKeyChar(),
								0
								);
						KeyEvent releaseEvent = new KeyEvent(
								e.getComponent(),
								KeyEvent.KEY_RELEASED,
								e.getWhen()+3,
								e.getModifiersEx(),
								e.getKeyCode(),
								e.getKeyChar(),
								e.getKeyLocation()
								);

						// When dispatched, the synthetic press adds the code to pressedKeys and
						// the synthetic release removes it, so the repair itself is not counted as
						// another lost key.
						Toolkit.getDefaultToolkit().
							getSystemEventQueue().
							postEvent(pressEvent);
						if (e.getKeyChar()!=KeyEvent.CHAR_UNDEFINED)
							Toolkit.getDefaultToolkit().
								getSystemEventQueue().
								postEvent(typeEvent);
						Toolkit.getDefaultToolkit().
							getSystemEventQueue().
							postEvent(releaseEvent);
						
						if (e.getKeyCode()==KeyEvent.VK_S && frame.isRetouching()) {
							sKeyCount++;
							// From the second lost S onward, every further lost S shows the dialog
							// again.
							if (sKeyCount>1) {
								frame.logEventToServer("user notified about s-to-flash not working");
								JOptionPane.showMessageDialog(frame,
										"Oops!  On this computer the \"S\" key is not working for flash-to-source. \n\n"+
										"Try using the Alt key instead. (On some keyboards, this key is labeled Option.)\n\n"+
										"If problems persist, send email to  support@vendor.example  for help.",
										"S key not working for flash-to-source",
										JOptionPane.ERROR_MESSAGE);
							}
						}
						lostKeyCount++;
						// The test is for equality, so the count is logged only once, when it
						// reaches 5.
						if (lostKeyCount==lostKeyLimit) {
							frame.logEventToServer(""+lostKeyCount+" lost keypresses seen");
						}
					}
				}
			}
		};
		
		Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.KEY_EVENT_MASK);
	}
}
