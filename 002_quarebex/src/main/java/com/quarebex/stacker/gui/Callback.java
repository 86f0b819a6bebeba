package com.quarebex.stacker.gui;

/**
 * A simple callback interface that can be implemented for generic purposes.  The interface
 * defines one void method, execute, with no parameters.
 *
 */
public interface Callback
{
	/**
	 * Runs the callback.
	 */
	public void execute ();
}
