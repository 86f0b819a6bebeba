/*
 * Holds a boolean that starts false and records whether setValue has ever been called, so a
 * default false can be told apart from one set on purpose.
 */
package com.quarebex.stacker.gui.batch;

/** Boolean status of a batch task that also remembers whether it has been set explicitly. 
 */
public class TaskStatus {

	/** Task data */
	boolean value; 
	boolean explicitlySet; 
	
	/** Constructors */
	public TaskStatus() {
		value = false; 
		explicitlySet = false; 
	}
	
	/** Accessors: */
	public void setValue (boolean pValue) {
		value = pValue; 
		explicitlySet = true; 
	}
	
	public boolean getValue() {
		return value; 
	}
	
	public boolean isExplicitlySet() {
		return explicitlySet;
	}
	
}
