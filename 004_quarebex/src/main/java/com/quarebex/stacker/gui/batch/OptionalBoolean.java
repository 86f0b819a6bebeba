/*
 * A boolean that also records whether it was ever assigned, so "never set" can be told apart from
 * an explicit false.
 */
package com.quarebex.stacker.gui.batch;

public class OptionalBoolean
{
	boolean value;
	boolean set;

	public OptionalBoolean()
	{
		value = false;
		set = false;
	}

	public void setValue(boolean valueIn)
	{
		value = valueIn;
		set = true;
	}

	public boolean getValue() { return value; }

	public boolean isSet() { return set; }
}
