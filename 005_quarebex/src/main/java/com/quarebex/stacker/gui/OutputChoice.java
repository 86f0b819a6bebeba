package com.quarebex.stacker.gui;

/***************************************************************************
*
* Wraps an output so that it is shown by its label.
*
****************************************************************************/

public class OutputChoice
	{
	com.quarebex.stacker.a.u output;

	public OutputChoice(com.quarebex.stacker.a.u output)
		{
		this.output = output;
		}

	/**
	 * Swing lists and combo boxes display toString() by default, so this sets the text shown for
	 * the choice.
	 */
	public String toString()
		{
		return output.c();
		}

	public com.quarebex.stacker.a.u getOutput()
		{
		return output;
		}
	}
