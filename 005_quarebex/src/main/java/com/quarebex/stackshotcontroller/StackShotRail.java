/*
 * Controls a motorized rail through a native helper process, exchanging text lines over the
 * helper's standard input and output. Callers fill mRequestBuffer with payload bytes,
 * sendRequestAwaitingReply turns them into a hex "REQUEST" line, and awaitResponse reads helper
 * output until a "RESPONSE" line, decoding its status, response value and data bytes into
 * mResponseBuffer for the caller to read. open must run first: it starts the helper, opens the
 * device, reads the firmware ID, sets defaults and homes the rail, and endSession later sends END.
 * Most operations lock the instance and retry, and the halted flag set by stop blocks later moves
 * and masks the status-bit queries.
 */
package com.quarebex.stackshotcontroller;

import com.quarebex.util.ThreadUtil;
import com.quarebex.util.PathUtils;
import com.quarebex.stacker.gui.AdminCommandRunner;
import com.quarebex.stacker.gui.ComputerConfiguration;
import com.quarebex.stacker.gui.MainFrame;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Java side of protocol to the native helper
 * StackShotHelper.exe (Windows) or StackShotHelper.zsmac (Mac OSX)
 */

public class StackShotRail
{
	Process mProcess;
	/**
	 * Set only when open fails, wrapping the IOException together with the helper path.
	 */
	Exception mException;
	/**
	 * Null until open succeeds, and set back to null when open fails; while null,
	 * sendRequestAwaitingReply and reopen return false without sending and endSession skips END.
	 */
	PrintStream mCommands;
	BufferedReader mReplies;
	/**
	 * Hex status field of the last RESPONSE line, or a synthetic-error code injected by
	 * awaitResponse.
	 */
	int mLastStatus;
	int mLastResponseValue;

	MessageBuffer mResponseBuffer;	// what the last request sent back
	MessageBuffer mRequestBuffer;	// helps construct requests we send

	Vector<String> mLog=new Vector<String>();	// lines received from the helper;
									// reset and filled by awaitResponse

	boolean mVerbose=true;
	
	/**
	 * Chosen by open from the firmware ID; it enables setAccelerationSteps and lets
	 * sendValueRequest return without waiting for motion to finish.
	 */
	boolean mAdvancedFirmware;

	/**
	 * Set by stop and cleared by open and clearHalt; while true, sendValueRequest and
	 * setParameterPair send nothing, both status-bit queries report false, and the wait loops
	 * exit.
	 */
	boolean halted;

	public StackShotRail()
	{
		mResponseBuffer=new MessageBuffer();
		mRequestBuffer=new MessageBuffer();
	}
	
	/**
	 * Called from readStatus when status bit 4 is reported, after stop has already run.
	 */
	RailListener mRailListener;
	public void setListener(RailListener l) {mRailListener=l;}

	/**
	 * Turning this off silences the protocol echo only; error reports from awaitResponse still
	 * print.
	 */
	public void setVerbose(boolean value) { mVerbose=value; }

	// returns false if the helper process or the controller could not be opened
	public boolean open()
	{
		boolean ret=false;

		File devRoot=MainFrame.getApplicationRootDirectory();

		// On Mac this can block, prompting for an admin password, before the helper is started.
		ensureMacDriverInstalled();

		String relPath="StackShotHelper.exe";
		if (ComputerConfiguration.isMacOSX())
			relPath="StackShotHelper.zsmac";
		String path=PathUtils.quotePath(new File(devRoot, relPath).getAbsolutePath());

		try
		{
			// Passing an array to exec means the path is not split on spaces by a shell.
			mProcess=Runtime.getRuntime().exec(new String[]{path});

			{
				OutputStream out=mProcess.getOutputStream();
				mCommands=new PrintStream(out);
			}

			{
				InputStream in=mProcess.getInputStream();
				mReplies=new BufferedReader(new InputStreamReader(in));
			}

			// Wait for READY
			String s=mReplies.readLine();
			if (s==null)
			{
				System.err.println("Unexpected null response -- StackShotHelper crashed?!");
				// The dialog is only queued on the Swing thread; the IOException below is thrown
				// at once and handled by the catch at the end of this method.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						JOptionPane.showMessageDialog(
							MainFrame.getInstance(),
							"Trouble executing StackShot helper.  Drivers may not be loaded properly.",
							"Trouble executing StackShot helper",
							JOptionPane.ERROR_MESSAGE);
					}
				});
				throw new IOException("Did not receive expected reply from StackShotHelper.");
			}

			System.out.println("From rail controller on launch: ["+s+"]");
			// If the first line does not start with READY, OPEN and the test request are skipped
			// and the firmware ID is read directly.
			if (s.startsWith("READY"))
			{
				// Open the device
				mCommands.println("OPEN");
				// Passing false logs failures to standard output and skips hardStop, which open
				// does not want while still connecting.
				boolean open=awaitResponse(false);

				{
					// Test the open command
					boolean good=false;
					if (open)
					{
						// This raw line bypasses mRequestBuffer, and only mLastStatus is checked,
						// so the response value does not have to be OK.
						mCommands.println("REQUEST 1102 0 0 64");
						awaitResponse(false);
						if (mLastStatus==StackShotCodes.COMM_STATUS_SUCCESS)
							good=true;
					}

					if (!open || !good)
						throw new IOException("Could not connect to StackShot controller");
				}
			}

			{
				if (mVerbose)
					System.out.println("Getting StackShot firmware ID (expect short reply -- 'Could not read all data').");
				String softwareID=readSoftwareId();

				System.out.println("StackShot rail software ID = "+softwareID);

				if (softwareID==null)
					throw new IOException("Null Software String from StackShot controller");

				mAdvancedFirmware=false;
				// The comparison is character by character: "SW Rev:1.0.10" counts as advanced
				// because '1' > '0' at the twelfth character, and an ID equal to the constant also
				// counts.
				if ("SW Rev:1.0.05".compareTo(softwareID)<=0)
					mAdvancedFirmware=true;

				System.out.println("StackShot advanced firmware = "+mAdvancedFirmware);
				
				// The steps and distance per revolution must be set before distanceToSteps or
				// stepsToDistance give real values; home then waits for status bit one to clear
				// before sending CMD_HOME.
				configureDefaults();
				setAccelerationSteps(1);
				home();
			}

			ret=true;
		}
		catch(IOException ioe)
		{
			// Only IOException is caught here; a RuntimeException from awaitResponse, such as a
			// null reply or a malformed RESPONSE line, propagates out of open.
			mException=new RuntimeException("Unable to open StackShot communication process for "+path,ioe);
			mException.printStackTrace(System.out);
			// Closing the streams and nulling mCommands makes later requests return false without
			// touching the dead process.
			if (mProcess!=null)
			{
				mProcess.destroy();
				mCommands.close();
				try { mReplies.close(); } catch(IOException e) {}
				mCommands=null;
			}
		}

		// The halt flag is cleared whether or not opening succeeded.
		halted=false;

		return ret;
	}

	// stop the rail now.
	public synchronized void stop()
	{
		// STOP goes through the normal retry path first; polling loops in other threads see halted
		// on their next check and end.
		stopRail();
		halted=true;
	}

	public boolean isHalted() { return halted; }
	public synchronized void clearHalt() { halted=false; }
			
	/**
	 * Passing true sends failures to standard error and triggers hardStop.
	 */
	synchronized boolean awaitReply()
	{
		return awaitResponse(true);
	}

	// returns true only if the reply reports success status
	// together with the expected response value
	synchronized boolean awaitResponse(boolean emitErrorToConsole)
	{
		boolean ret=false;
		// The choice of stream also decides, at the end of this method, whether hardStop runs.
		PrintStream err=System.out;
		if (emitErrorToConsole)
			err=System.err;

		mLastStatus=StackShotCodes.COMM_STATUS_NO_REPLY_FROM_HELPER;
		{
			boolean done=false;
			String s=null;
			// The log holds only this exchange's lines, so the error dump shows what led to the
			// current failure.
			mLog.clear();
			while(!done)
			{
				try
				{
					// The request was written with println on a stream without autoflush, so it
					// must be flushed before blocking on the reply.
					mCommands.flush();
					s=mReplies.readLine();
					if (s!=null)
					{
						mLog.add(s);

						if (s.startsWith("RESPONSE"))
						{
							if (mVerbose)
								System.out.println("From rail: ["+s+"]");

							// All fields are hex; for example "RESPONSE 1 a 2 3f 0" gives status
							// 1, value 10, and two data bytes 0x3f and 0x00; a line with fewer
							// than 4+n fields throws ArrayIndexOutOfBoundsException.
							String[] parts=s.split("\\s+");
							mLastStatus=Integer.parseInt(parts[1], 16);
							mLastResponseValue=Integer.parseInt(parts[2], 16);
							int n=Integer.parseInt(parts[3], 16);

							// Collect the data
							mResponseBuffer.clear();
							for(int i=0;i<n;i++)
							{
								int b=Integer.parseInt(parts[4+i], 16);
								mResponseBuffer.appendByte(b);
							}

							if (mLastStatus==StackShotCodes.COMM_STATUS_SUCCESS
								&& mLastResponseValue==StackShotCodes.RESPONSE_VALUE_OK)
								ret=true;

							done=true;
						}
						else
						{
							if (mVerbose)
								System.out.println("From helper: ["+s+"]");
						}
					}
					else
					{
						// A null line means the helper's output has closed; the loop ends and the
						// check below throws.
						done=true;
					}
				}
				catch(IOException ioe)
				{
					// Try again
					ioe.printStackTrace(err);
				}
			}

			if (s==null)
				throw new RuntimeException("Unexpected null response from StackShotHelper");
		}

		// Inject synthetic errors at the configured rate
		if (StackShotCodes.SYNTHETIC_ERROR_RATE>0)
		{
			if (Math.random() > 1.0-StackShotCodes.SYNTHETIC_ERROR_RATE)
				mLastStatus=StackShotCodes.COMM_STATUS_SYNTHETIC_ERROR;
		}

		if (mLastStatus!=StackShotCodes.COMM_STATUS_SUCCESS)
		{
			String translation="(not recognized)";
			if (mLastStatus==StackShotCodes.COMM_STATUS_SYNTHETIC_ERROR)
				translation="COMM_STATUS_SYNTHETIC_ERROR";
			if (mLastStatus==StackShotCodes.COMM_STATUS_NO_REPLY_FROM_HELPER)
				translation="COMM_STATUS_NO_REPLY_FROM_HELPER";
			if (mLastStatus==0)
				translation="COMM_STATUS_FAILED";
			if (mLastStatus==1)
				translation="COMM_STATUS_SUCCESS";
			if (mLastStatus==2)
				translation="COMM_STATUS_BUSY";
			if (mLastStatus==3)
				translation="COMM_STATUS_DATA_MISSING";
			if (mLastStatus==4)
				translation="COMM_STATUS_BAD_SYNC";
			if (mLastStatus==5)
				translation="COMM_STATUS_BUFFER_OVERRUN";
			if (mLastStatus==6)
				translation="COMM_STATUS_NOT_EMPTY";
			if (mLastStatus==7)
				translation="COMM_STATUS_IO_ERROR";
			if (mLastStatus==8)
				translation="COMM_STATUS_BAD_PARAM";
			if (mLastStatus==9)
				translation="COMM_STATUS_NOT_FOUND";

			err.println("StackShot communications error: mLastStatus = "+mLastStatus);
			err.println("   translation: "+translation);
			err.println("due to response log from helper:");
			for(String i : mLog)
				err.println("   ["+i+"]");
			err.println("--- end of response log ---");

			// On errors reported to the console, send STOP requests directly
			if (err!=System.out)
				hardStop();
		}

		return ret;
	}
	
	// stop using raw requests only
	void hardStop()
	{
		System.out.println("StackShotRail::hardStop called.");
		// Written directly instead of through sendRequestAwaitingReply, so a failure here cannot
		// re-enter awaitResponse's error handling, and mLastStatus and mResponseBuffer keep the
		// failed reply.
		String s="REQUEST 1006 1 0 0";// stop

		// Each attempt waits for one RESPONSE line; setting j past 10 ends the retries early.
		for (int j=0; j < 10; j++)
		// Send up to 10 STOP requests
		{
			if (mVerbose)
				System.out.println("To rail: "+s);
			mCommands.println(s);
			mCommands.flush();

			boolean done=false;
			String reading=null;
			while(!done)
			{
				try
				{
					reading=mReplies.readLine();
				}
				catch(IOException ioe)
				{
					ioe.printStackTrace();
					System.err.println("Cannot finish hard-stopping the rail.");
					return;
				}
				// If the helper's output has closed, the stop sequence is abandoned without error.
				if (reading==null)
					return;
				if (reading.startsWith("RESPONSE"))
				{
					done=true;

					if (mVerbose)
						System.out.println("From rail: ["+reading+"]");

					// Stop retrying once the rail answers "RESPONSE 1 2 0"
					if (reading.startsWith("RESPONSE 1 2 0"))
						j=999999999;
				}
				else
				{
					if (mVerbose)
						System.out.println("From helper: ["+reading+"]");
				}
			}
		}
	}

	public String readSoftwareId()
	{
		String ret=null;

		mRequestBuffer.clear();
		// The flag value 100 goes out as hex "64".
		if (sendRequest(StackShotCodes.CMD_GET_SOFTWARE_ID, StackShotCodes.FUNCTION_READ, 100))
		{
			// The final response byte is dropped, so a 14-byte reply becomes a 13-character string
			// in the platform charset; the reply must hold at least one byte or the array size is
			// negative.
			byte[] bytes=new byte[mResponseBuffer.size()-1];
			for(int i=0;i<mResponseBuffer.size()-1;i++)
				bytes[i]=(byte)mResponseBuffer.readByte();
			ret=new String(bytes);
		}

		return ret;
	}
	
	public boolean isAdvancedFirmware() { return mAdvancedFirmware; }

	synchronized void home()
	{
		// Wait until status bit one is 0
		waitWhileStatusBitOne();

		// CMD_HOME carries no payload, and its send result is discarded; a failure is still
		// printed to standard error and triggers hardStop because sendRequest expects success.
		mRequestBuffer.clear();

		int flags=0;
		sendRequest(
			StackShotCodes.CMD_HOME,
			StackShotCodes.FUNCTION_WRITE,
			flags);
	}

	public synchronized float queryValue(int parameterId)
	{
		float f=-999999;

		// Retry pattern used throughout: mRetries 2 gives three attempts, only the last passes
		// expectSuccess true, so earlier failures are logged quietly to standard output, and a
		// success sets j huge to leave the loop.
		for (int j=0; j <= mRetries; j++)
		{
			mRequestBuffer.clear();
			mRequestBuffer.appendByte(parameterId);

			if (sendRequestAwaitingReply(
				StackShotCodes.CMD_QUERY_VALUE,
				StackShotCodes.FUNCTION_READ,
				5,
				j >= mRetries))
			{
				j=999999999;

				// The reply's first byte is skipped and the float follows it; -999999 is returned
				// if every attempt fails.
				mResponseBuffer.readByte();
				f=mResponseBuffer.readFloat();
			}
		}

		return f;
	}

	public synchronized boolean isStatusBitOne()
	{
		// The rail is queried even when halted, and readStatus may itself call stop, in which case
		// the result is masked to false.
		boolean ret=0 != (readStatus() & StackShotCodes.STATUS_BIT_ONE);
		if (halted)
			ret=false;
		return ret;
	}

	public synchronized boolean isStatusBitTwo()
	{
		boolean ret=0 != (readStatus() & StackShotCodes.STATUS_BIT_TWO);
		if (halted)
			ret=false;
		return ret;
	}

	public synchronized void stopRail()
	{
		for (int j=0; j <= mRetries; j++)
		{
			mRequestBuffer.clear();

			if (sendRequestAwaitingReply(
				StackShotCodes.CMD_STOP,
				StackShotCodes.FUNCTION_WRITE,
				0,
				j >= mRetries))
			{
				j=999999999;
			}
			else
			{
				// Printed after every rejected attempt, including the quiet early ones.
				System.err.println("stopRail command was not accepted");
			}
		}
	}

	/**
	 * Not synchronized, so the lock is released between 10 ms polls and another thread can call
	 * stop; each poll is a full status exchange with the helper.
	 */
	void waitWhileStatusBitOne()
	{
		while(isStatusBitOne() && !halted)
		{
			try{Thread.sleep(10);}catch(Exception e){}
		}
	}
	
	void waitWhileStatusBitTwo()
	{
		while(isStatusBitTwo() && !halted)
		{
			try{Thread.sleep(10);}catch(Exception e){}
		}
	}

	synchronized int readStatus()
	{
		int ret=0;
		// No payload is added: each send clears mRequestBuffer after formatting it, so the buffer
		// is empty here. The method returns 0 if all attempts fail.
		for (int j=0; j <= mRetries; j++)
		{
			if (sendRequestAwaitingReply(
				StackShotCodes.CMD_STATUS,
				StackShotCodes.FUNCTION_READ,
				4,
				j >= mRetries))
			{
				j=999999999;

				int status=mResponseBuffer.readInt();
				ret=status;

				// stop re-enters this object's lock, which Java allows, then the listener runs
				// while the lock is still held.
				if ((status & 4) != 0 && mRailListener!=null)
				{
					stop();
					mRailListener.onRailStop();
				}
			}
		}
		return ret;
	}

	public boolean endSession()
	{
		boolean ret=false;
		if (mCommands!=null)
		{
			mCommands.println("END");
			awaitReply();
		}
		return ret;
	}

	synchronized boolean sendRequest(int commandId, int functionId, int protoFlags)
	{
		return sendRequestAwaitingReply(commandId, functionId, protoFlags, true);
	}

	/**
	 * Header fields are lowercase hex without padding: command 26, function 1, two payload bytes
	 * and flags 5 give "REQUEST 1a 1 2 5 " followed by the payload hex.
	 */
	synchronized boolean sendRequestAwaitingReply(int commandId, int functionId, int protoFlags, boolean expectSuccess)
	{
		boolean ret=false;
		if (mCommands==null)
			return ret;

		StringBuffer sb=new StringBuffer();
		sb.append(
			"REQUEST "
			+Integer.toHexString(commandId)+" "
			+Integer.toHexString(functionId)+" "
			+Integer.toHexString(mRequestBuffer.size())+" "
			+Integer.toHexString(protoFlags)+" ");

		sb.append(mRequestBuffer.toHexString());

		// Clearing after formatting leaves the buffer empty for the next request.
		mRequestBuffer.clear();

		if (mVerbose)
			System.out.println("To rail: ["+sb+"]");
		mCommands.println(sb);
		return awaitResponse(expectSuccess);
	}
	
	synchronized boolean reopen()
	{
		// Verbose output is forced on during the reconnect and restored at the end.
		boolean oldVerbose=mVerbose;
		mVerbose=true;
		
		boolean ret=false;
		if (mCommands==null)
			return ret;

		StringBuffer sb=new StringBuffer();
		sb.append("CLOSE");

		if (mVerbose)
			System.out.println("To rail: ["+sb+"]");
		mCommands.println(sb);
		// The CLOSE reply's result is ignored; the 500 ms pause comes before OPEN, and only the
		// OPEN reply decides the return value.
		awaitReply();

		try
		{
			Thread.sleep(500);
		}
		catch(InterruptedException ie)
		{
			ie.printStackTrace();
		}
		sb.setLength(0);
		sb.append("OPEN");

		if (mVerbose)
			System.out.println("To rail: ["+sb+"]");
		mCommands.println(sb);
		ret = awaitReply();

		mVerbose=oldVerbose;
		
		return ret;
	}


	public boolean sendValueRequest(int parameterId, int unit, float f, boolean replyOrNoReply)
	{
		boolean sent;
		// The lock covers only the send; waiting for motion below happens outside it, so stop can
		// run from another thread during the move.
		synchronized(this)
		{
		boolean ret=false;
		if (halted)
			return ret;

		mRequestBuffer.clear();
		// Payload order: parameter byte, unit byte, reply flag byte (1 or 0), then the float.
		mRequestBuffer.appendByte(parameterId);
		mRequestBuffer.appendByte(unit);
		int reply=0;
		if (replyOrNoReply)
			reply=1;
		mRequestBuffer.appendByte(reply);

		mRequestBuffer.appendFloat(f);

		sent=sendRequest(
			StackShotCodes.CMD_MOVE,
			StackShotCodes.FUNCTION_WRITE,
			0);
		}

		if (!mAdvancedFirmware)
			waitWhileStatusBitOne();

		return sent;
	}

	// for new firmware
	public synchronized boolean setAccelerationSteps(int steps)
	{
		boolean ret=false;
		// With older firmware nothing is sent and false is returned.
		if (mAdvancedFirmware)
		{
			for (int j=0; j <= mRetries; j++)
			{
				mRequestBuffer.clear();
				mRequestBuffer.appendByte(steps);

				ret=sendRequestAwaitingReply(
					StackShotCodes.CMD_ACCELERATION,
					StackShotCodes.FUNCTION_WRITE,
					0,
					j >= mRetries);

				if (ret)
					j=999999999;
			}
		}

		return ret;
	}

	public synchronized boolean setBacklashSteps(float steps)
	{
		boolean ret=false;

		// A zero backlash is sent as 1 step.
		if (steps==0)
		{
			steps=1;
		}

		for (int j=0; j <= mRetries; j++)
		{
			mRequestBuffer.clear();
			mRequestBuffer.appendByte(StackShotCodes.UNIT_STEPS);
			mRequestBuffer.appendFloat(steps);

			ret=sendRequestAwaitingReply(
				StackShotCodes.CMD_BACKLASH,
				StackShotCodes.FUNCTION_WRITE,
				0,
				j >= mRetries);

			if (ret)
				j=999999999;

			System.out.println("setBackLashSteps ("+steps+") returns "+ret);
		}

		return ret;
	}
	
	// valuePairId 5 fires the camera shutter
	public synchronized boolean setParameterPair(int valuePairId, float first, float second)
	{
		boolean ret=false;
		if (halted)
			return ret;

		for (int j=0; j <= mRetries; j++)
		{
			mRequestBuffer.clear();

			// Payload is the pair ID as an int followed by the two floats.
			mRequestBuffer.appendInt(valuePairId);
			mRequestBuffer.appendFloat(first);
			mRequestBuffer.appendFloat(second);

			ret=sendRequestAwaitingReply(
				StackShotCodes.CMD_PARAMETER_PAIR,
				StackShotCodes.FUNCTION_WRITE,
				0,
				j >= mRetries);
			if (ret)
				j=999999999;
		}

		return ret;
	}
	
	/**
	 * Cached before being sent, so the conversions use them even if the rail rejects the value;
	 * both are 0 until configureDefaults runs.
	 */
	double stepsPerRevolution;
	double distancePerRevolution;
	
	private boolean configureDefaults()
	{
		// Distance per revolution is sent only if steps per revolution was accepted; open ignores
		// the result.
		boolean ret=setStepsPerRevolution(3200);
		if (ret)
			ret=setDistancePerRevolution(1.587499976158142);
		return ret;
	}

	public synchronized boolean setDistancePerRevolution(double dist)
	{
		boolean ret=false;

		distancePerRevolution=dist;

		for (int j=0; j <= mRetries; j++)
		{
			mRequestBuffer.clear();
			mRequestBuffer.appendByte(StackShotCodes.UNIT_DISTANCE);
			mRequestBuffer.appendFloat((float)distancePerRevolution);

			ret=sendRequestAwaitingReply(
				StackShotCodes.CMD_REVOLUTION,
				StackShotCodes.FUNCTION_WRITE,
				0,
				j >= mRetries);
			if (ret)
				j=999999999;
		}

		return ret;
	}

	public synchronized boolean setStepsPerRevolution(double steps)
	{
		boolean ret=false;
		stepsPerRevolution=steps;

		for (int j=0; j <= mRetries; j++)
		{
			mRequestBuffer.clear();
			mRequestBuffer.appendByte(StackShotCodes.UNIT_STEPS);
			mRequestBuffer.appendFloat((float)stepsPerRevolution);

			ret=sendRequestAwaitingReply(
				StackShotCodes.CMD_REVOLUTION,
				StackShotCodes.FUNCTION_WRITE,
				0,
				j >= mRetries);
			if (ret)
				j=999999999;
		}

		return ret;
	}

	public int distanceToSteps(double distance)
	{
		// With the defaults, 0.05 / 1.5875 × 3200 = 100.79, giving 100; for -0.05 the value
		// -100.79 becomes -101.79 and truncates to -101, so negatives round down. Before
		// configuration the ratio is NaN and the result is 0.
		double steps = distance / distancePerRevolution;
		steps *= stepsPerRevolution;

		int isteps;
		if (steps >= 0)
			isteps = (int)(steps);
		else
			isteps = (int)(steps - 0.999999999);

		return  isteps;
	}

	/**
	 * Two retries means three attempts per command.
	 */
	int mRetries=2; 

	/**
	 * With the defaults, 100 steps gives 100 / 3200 × 1.5875 ≈ 0.0496.
	 */
	public double stepsToDistance(int steps) { return steps / stepsPerRevolution * distancePerRevolution; }


	synchronized boolean setMode(int mode)
	{
		boolean ret=false;

		for (int j=0; j <= mRetries; j++)
		{
			mRequestBuffer.clear();
			mRequestBuffer.appendByte(mode);

			ret=sendRequestAwaitingReply(
				StackShotCodes.CMD_MODE,
				StackShotCodes.FUNCTION_WRITE,
				0,
				j >= mRetries);

			if (ret)
				j=999999999;
		}

		return ret;
	}

	// Return value is in steps per second
	public synchronized float getMaximumRailSpeed()
	{
		float psteps = -999999;

		for (int j=0; j <= mRetries; j++)
		{
			mRequestBuffer.clear();
			// The unit byte selects steps; the 5-byte reply is a leading byte, skipped, followed
			// by the float.
			mRequestBuffer.appendByte(StackShotCodes.UNIT_STEPS);

			if (sendRequestAwaitingReply(
				StackShotCodes.CMD_SPEED,
				StackShotCodes.FUNCTION_READ,
				5,
				j >= mRetries))
			{
				j=999999999;

				mResponseBuffer.readByte();
				psteps=mResponseBuffer.readFloat();
				System.out.println("setMaximumRailSpeedStepsPerSecond, psteps = "+psteps);
			}
		}
		return psteps;
	}

	public synchronized boolean setMaximumRailSpeed(double spsec)
	{
		boolean ret=false;

		// Skip the update when the rail already reports this speed
		if (getMaximumRailSpeed()==spsec)
		{
			System.out.println("shortcutting set rail speed");
			ret=true;
		}
		else
		{
			for (int j=0; j <= mRetries; j++)
			{
				mRequestBuffer.clear();
				mRequestBuffer.appendByte(StackShotCodes.UNIT_STEPS);
				mRequestBuffer.appendFloat((float)spsec);

				ret=sendRequestAwaitingReply(
					StackShotCodes.CMD_SPEED,
					StackShotCodes.FUNCTION_WRITE,
					0,
					j >= mRetries);
				if (ret)
					j=999999999;
			}

			// After a write attempt, mode 0 is set and the device is closed and reopened, whether
			// or not the write succeeded.
			setMode(0);
			reopen();
		}
		
		return ret;
	}

	public synchronized float getRampTime()
	{
		float seconds = -999999;

		for (int j=0; j <= mRetries; j++)
		{
			mRequestBuffer.clear();

			// No payload is sent, and the 4-byte reply is the float itself, with no leading byte.
			if (sendRequestAwaitingReply(
				StackShotCodes.CMD_RAMP_TIME,
				StackShotCodes.FUNCTION_READ,
				4,
				j >= mRetries))
			{
				j=999999999;

				seconds=mResponseBuffer.readFloat();
				System.out.println("getRamptime, seconds = "+seconds);
			}
		}

		return seconds;
	}

	// Copy StackShot driver to /usr/local/lib/libftd2xx.1.0.4.dylib if
	// necessary
	private void ensureMacDriverInstalled()
	{
		if (ComputerConfiguration.isMacOSX())
		{
			String os=System.getProperty("os.version");
			String zap="10.4";
			// OS versions starting with 10.5 or 10.6 use the "10.5-10.6" library folder; all
			// others use "10.4".
			if (os.startsWith("10.5")
				|| os.startsWith("10.6"))
			{
				zap="10.5-10.6";
			}

			String zapDylib=MainFrame.getApplicationRootDirectory().getPath()+"/MacOSX-D2XX-lib.1.0.4/"+zap+"/libftd2xx.1.0.4.dylib";
			// File.length returns 0 for a missing file; the installed copy is judged only by
			// having the same length.
			long zapLength=new File(zapDylib).length();

			String zapDyliBackup="/usr/local/lib/libftd2xx.1.0.4.dylib";
			File zapDylibBackup=new File(zapDyliBackup);

			boolean done=false;
			while(!done)
			{
				if (!zapDylibBackup.exists()
					|| zapDylibBackup.length()!=zapLength)
				{
					System.out.println("Need to install StackShot driver "+zapDylib+", length="+zapLength);
					System.out.println("Existing driver exists: "+zapDyliBackup+", "+zapDylibBackup.exists());
					if (zapDylibBackup.exists())
						System.out.println("   length="+zapDylibBackup.length());

					// Final so the dialog callback can fill it; the "<canceled>" marker tells
					// Cancel apart from an empty entry.
					final StringBuffer password=new StringBuffer();
					ThreadUtil.invokeLater(new Runnable()
					{
						public void run()
						{
							String s=(String)JOptionPane.showInputDialog(
								MainFrame.getInstance(),
								"We need to install a driver for the StackShot.  \n"
								+"To do this we need to know this computer's admin password.  \n"
								+"  Please enter it now, or press Cancel",
									"Enter admin password to install StackShot driver",
									JOptionPane.PLAIN_MESSAGE,
									null,
									null,
									"");

							password.setLength(0);
							if (s==null)
								password.append("<canceled>");
							else
								password.append(s);
						}
					});

					if (password.toString().equals("<canceled>"))
					{
						ThreadUtil.invokeLater(new Runnable()
							{
								public void run()
								{
									JOptionPane.showMessageDialog(
										MainFrame.getInstance(),
										"Installation canceled, probably there will be some errors next.",
										"Drivers installation canceled",
										JOptionPane.WARNING_MESSAGE);
								}
							});
						done=true;
					}
					else
					{
						// Success is judged by re-checking the file length rather than by the
						// commands' results; on failure the loop prompts again until the copy
						// matches or the user cancels.
						AdminCommandRunner installer=new AdminCommandRunner();
						installer.setPassword(password.toString());
						// Install new driver
						installer.run(new String[]{"/bin/mkdir", "-p", "/usr/local/lib"});
						installer.run(new String[]{"/bin/cp", zapDylib, zapDyliBackup});
						if (zapDylibBackup.exists() && zapDylibBackup.length()==zapLength)
						{
							ThreadUtil.invokeLater(new Runnable()
								{
									public void run()
									{
										JOptionPane.showMessageDialog(
											MainFrame.getInstance(),
											"Installation succeeded.",
											"Drivers installation OK",
											JOptionPane.PLAIN_MESSAGE);
									}
								});
							done=true;
						}
						else
						{
							ThreadUtil.invokeLater(new Runnable()
								{
									public void run()
									{
										JOptionPane.showMessageDialog(
											MainFrame.getInstance(),
											"Installation failed.  "
											+"\nBe sure you have the correct admin password,"
											+"\nthen try again or Cancel when asked.",
											"Drivers installation failed",
											JOptionPane.WARNING_MESSAGE);
									}
								});
						}
					}
				}
				else
					done=true;
			}
		}
	}

	public synchronized boolean setRampTime(double seconds)
	{
		boolean ret=false;

		// Skip the update when the rail already reports this ramp time
		if (getRampTime()==seconds)
		{
			System.out.println("shortcutting set ramp time");
			ret=true;
		}
		else
		{
			for (int j=0; j <= mRetries; j++)
			{
				mRequestBuffer.clear();
				// Unlike the speed setting, the ramp time is sent as a bare float with no unit
				// byte.
				mRequestBuffer.appendFloat((float)seconds);

				ret=sendRequestAwaitingReply(
					StackShotCodes.CMD_RAMP_TIME,
					StackShotCodes.FUNCTION_WRITE,
					0,
					j >= mRetries);
				if (ret)
					j=999999999;
			}

			setMode(0);
			reopen();
		}

		return ret;
	}

	public static void main(String[] args)
	{
		StackShotRail zap=new StackShotRail();

		// Console test driver: "f" makes ten 0.05 forward moves, "b" one 10 backward move, "s"
		// prints status, and "fire" sends pair 5; the result of open is ignored.
		zap.open();

		BufferedReader in=new BufferedReader(new InputStreamReader(System.in));
		try
		{
			boolean done=false;
			while(!done)
			{
				String s=in.readLine();
				// The exit check runs before lowercasing, so only a lowercase "e" or end of input
				// ends the loop.
				if (s==null || s.equals("e"))
					done=true;
				else
				{
					System.out.println("You typed "+s);
					String t=s.toLowerCase();
					if (t.equals("f"))
					{
						for(int i=0;i<10;i++)
						{
							zap.sendValueRequest(StackShotCodes.DIRECTION_FORWARD, StackShotCodes.UNIT_DISTANCE, 0.05f, true);
							zap.waitWhileStatusBitOne();
						}
					}
					if (t.equals("b"))
					{
						zap.sendValueRequest(StackShotCodes.DIRECTION_BACKWARD, StackShotCodes.UNIT_DISTANCE, 10f, true);
						zap.waitWhileStatusBitOne();
					}
					if (t.equals("s"))
					{
						System.out.println("status = "+zap.readStatus());
					}
					if (t.equals("fire"))
					{
						System.out.println("firing...");
						zap.setParameterPair(5, 1, 3);
						zap.waitWhileStatusBitTwo();
						System.out.println("firing done.");
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		zap.endSession();

		System.out.println("Done!");
	}
	/**
	 * onRailStop runs on the thread that was reading status, while that thread holds the rail's
	 * lock.
	 */
	public interface RailListener
	{
		void onRailStop();
	}
}
