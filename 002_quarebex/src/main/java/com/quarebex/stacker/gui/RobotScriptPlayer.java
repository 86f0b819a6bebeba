/*
 * Replays mouse, keyboard and delay actions through java.awt.Robot from a script string. play
 * reads the string with a StreamTokenizer held in a field, and each command word, case-insensitive
 * in long or two-letter form, reads its numeric arguments through skipToken from that same
 * tokenizer. The robot waits for the event queue to go idle after each generated event; main runs
 * a fixed sample script.
 */
package com.quarebex.stacker.gui;

import java.awt.AWTException;
import java.awt.Robot;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;

// RobotScriptPlayer.java -- replays java.awt.Robot actions described
//   by a script string, passed to the play method.

public class RobotScriptPlayer
{
	Robot robot = null;
	StreamTokenizer tokenizer;

	public RobotScriptPlayer () throws AWTException
	{
		robot = new Robot ();
		System.out.println ("new java.awt.Robot created");
		// Makes each generated event wait until the event queue is idle, so later steps see the
		// effect of earlier ones.
		robot.setAutoWaitForIdle (true);
	}

	/**
	 * Text of the tokenizer's current token: whole numbers lose the decimal part (3.0 gives "3",
	 * 2.5 gives "2.5"), words give their text and any other token gives an empty string.
	 */
	public String readToken ()
	{
		String token = "";
		if (tokenizer.ttype == StreamTokenizer.TT_NUMBER)
		{
			if (tokenizer.nval == (int)tokenizer.nval)
				token = Integer.toString ((int) tokenizer.nval);
			else
				token = Double.toString (tokenizer.nval);
		}

		if (tokenizer.ttype == StreamTokenizer.TT_WORD)
			token = tokenizer.sval;

		return token;
	}

	public void play (String script)
	{
		if (robot == null)
			return;

		StringReader reader = new StringReader (script);
		// A new tokenizer per call; with default settings it splits on whitespace and parses
		// numbers, including negatives, so "mw -3" yields a word and the number -3.
		tokenizer = new StreamTokenizer (reader);

		try
		{
			while (tokenizer.nextToken () != StreamTokenizer.TT_EOF)
			{
				switch (tokenizer.ttype)
				{
					case StreamTokenizer.TT_WORD:
					{
						// mm x y        // mouse move
						// mp bbbb       // mouse press
						// mr bbbb       // mouse release
						// mw n          // mouse wheel notches
						// kp ccc        // key press
						// kr ccc        // key release
						// dl millis     // delay

						if (tokenizer.sval.equalsIgnoreCase ("KeyPress")
						 || tokenizer.sval.equalsIgnoreCase ("KP"))
						{
							// skipToken consumes the next token even when it is not a number; the
							// command is then dropped silently. In "kp mm 1 2" no key is pressed,
							// mm is consumed as the argument, and 1 and 2 are skipped by the
							// default case.
							skipToken ();
							if (tokenizer.ttype == StreamTokenizer.TT_NUMBER)
							{
								int keyCode = (int) tokenizer.nval;
								robot.keyPress (keyCode);
							}
						}
						else
						if (tokenizer.sval.equalsIgnoreCase ("KeyRelease")
						 || tokenizer.sval.equalsIgnoreCase ("KR"))
						{
							skipToken ();
							if (tokenizer.ttype == StreamTokenizer.TT_NUMBER)
							{
								int keyCode = (int) tokenizer.nval;
								robot.keyRelease (keyCode);
							}
						}
						else
						if (tokenizer.sval.equalsIgnoreCase ("MouseMove")
						 || tokenizer.sval.equalsIgnoreCase ("MM"))
						{
							skipToken ();
							if (tokenizer.ttype == StreamTokenizer.TT_NUMBER)
							{
								int x = (int) tokenizer.nval;
								skipToken ();
								if (tokenizer.ttype ==
									StreamTokenizer.TT_NUMBER)
								{
									int y = (int) tokenizer.nval;
									robot.mouseMove (x, y);
								}
							}
						}
						else
						if (tokenizer.sval.equalsIgnoreCase ("MousePress")
						 || tokenizer.sval.equalsIgnoreCase ("MP"))
						{
							skipToken ();
							if (tokenizer.ttype == StreamTokenizer.TT_NUMBER)
							{
								int buttons = (int) tokenizer.nval;
								robot.mousePress (buttons);
							}
						}
						else
						if (tokenizer.sval.equalsIgnoreCase ("MouseRelease")
						 || tokenizer.sval.equalsIgnoreCase ("MR"))
						{
							skipToken ();
							if (tokenizer.ttype == StreamTokenizer.TT_NUMBER)
							{
								int buttons = (int) tokenizer.nval;
								robot.mouseRelease (buttons);
							}
						}
						else
						if (tokenizer.sval.equalsIgnoreCase ("MouseWheel")
						 || tokenizer.sval.equalsIgnoreCase ("MW"))
						{
							skipToken ();
							if (tokenizer.ttype == StreamTokenizer.TT_NUMBER)
							{
								int wheelAmt = (int) tokenizer.nval;
								robot.mouseWheel (wheelAmt);
							}
						}
						else
						if (tokenizer.sval.equalsIgnoreCase ("Delay")
						 || tokenizer.sval.equalsIgnoreCase ("DL"))
						{
							skipToken ();
							if (tokenizer.ttype == StreamTokenizer.TT_NUMBER)
							{
								int millis = (int) tokenizer.nval;
								robot.delay (millis);
							}
						}
						else
							throw new IllegalArgumentException
								("Unrecognized token: " + tokenizer.sval);
						break;
					}

					// Numbers and other tokens outside a command argument are ignored.
					default:
					{
						break;
					}
				}
			}
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace ();
		}
	}

	/**
	 * Advances the shared tokenizer so the caller can inspect ttype, nval and sval of the
	 * following token.
	 */
	void skipToken () throws IOException
	{
		tokenizer.nextToken ();
	}

	public static void main (String[] arg)
	{
		try
		{
			RobotScriptPlayer playback = new RobotScriptPlayer ();
			// Sample script: a mouse move, one press and release, then repeated key press and
			// release pairs separated by one-second delays.
			playback.play ("mm 2500 600 mp 16 mr 16 kp 65 kr 65 " +
				"dl 1000 kp 65 kr 65 dl 1000 kp 65 kr 65 " +
				"dl 1000 kp 65 kr 65 dl 1000 kp 65 kr 65 dl 1000 " +
				"kp 66 kr 66 dl 1000");
		}
		catch (Exception ex)
		{
			ex.printStackTrace ();
		}
	}
}
