/*
 * Drives a motorized camera rail through a separate helper executable, talking to it over the
 * child process's stdin and stdout in a line-based text protocol. connect starts the helper, waits
 * for READY, sends OPEN, probes the rail, checks the firmware version, then calibrates scales and
 * sets the rail mode. Each command is sent by sendRequest as one hex-encoded REQUEST line, and
 * readResponse parses the matching RESPONSE line into lastStatus, lastFlags and responseBuffer,
 * which the caller reads immediately afterwards. Most command methods are synchronized on the
 * controller so that request/response pairs from different threads never interleave on the shared
 * pipe and buffers. The aborted flag makes motion and fire requests refuse and makes status polls
 * report "not moving" until resetAbort or connect clears it.
 */
package com.quarebex.stackshotcontroller;

import com.quarebex.util.ProcessRunner;
import com.quarebex.util.TextUtils;
import com.quarebex.util.ThreadUtil;
import com.quarebex.stacker.gui.ComputerConfiguration;
import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.SudoManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

public class StackShotRailController {

	/**
	 * Absolute path of the helper executable, built in connect. hasDriverConflict and
	 * fixDriverConflict also use it to run a second, standalone copy of the helper.
	 */
	String helperPath;

	/**
	 * Running helper child process; null when no session is open.
	 */
	Process helperProcess;

	Exception lastException;

	/**
	 * Writes command lines to the helper's stdin. A null value marks "no session", and sendRequest
	 * and reopen then return false without sending.
	 */
	PrintStream commandWriter;

	/**
	 * Reads the helper's stdout one line at a time; the helper's stderr is never read.
	 */
	BufferedReader responseReader;

	/**
	 * Status and low four flag bits of the most recent RESPONSE line, parsed as hex by
	 * readResponse.
	 */
	int lastStatus;
	int lastFlags;
	
	/**
	 * Shared encode/decode buffers. Callers fill requestBuffer before sendRequest, and sendRequest
	 * empties it after encoding. readResponse refills responseBuffer, which the caller reads right
	 * after sendRequest returns.
	 */
	MessageBuffer responseBuffer, requestBuffer;

	/**
	 * Every line the helper printed during the latest readResponse call, up to and including the
	 * RESPONSE line. connect scans it for device descriptions before the next request clears it.
	 */
	Vector<String> responseLog = new Vector<String>();

	SudoManager commandRunner;

	/**
	 * When true, each line sent to or received from the helper is echoed to System.out.
	 */
	boolean verbose = true;

	boolean keepParams = true;

	/**
	 * is3xFirmware is set in connect from the helper's device description and changes how fireAt
	 * sends its request. advancedFirmware is required by connect and gates setRailMode and
	 * blocking in moveBy.
	 */
	boolean is3xFirmware;
	boolean advancedFirmware;

	/**
	 * Set by halt and cleared by resetAbort or connect. While set, moveBy and fireAt send nothing,
	 * and isMoving and isLimitReached report false.
	 */
	boolean aborted;

	/**
	 * Notified from readStatusBits when the status word has bit value 4 set, after the rail has
	 * been halted.
	 */
	FaultListener faultListener;
	
	public static interface FaultListener {
		public void onFault();
	}
	
	public void setFaultListener(FaultListener listener) {
		faultListener = listener;
	}

	/**
	 * Last scale values passed to setDistanceScale and setStepScale; distanceToSteps and
	 * stepsToDistance use their ratio. They are stored even if the rail rejects the request.
	 */
	double distanceScale;
	double stepScale;

	// number of times to try a request before bailing out
	int retryCount = 2;

	public StackShotRailController() {
		responseBuffer = new MessageBuffer();
		requestBuffer = new MessageBuffer();
	}

	public void setLogging(boolean v) {
		verbose = v;
	}

	/**
	 * When false, setMaxSpeed and setRampTime always send their value, even one the rail already
	 * holds.
	 */
	public void setKeepParams(boolean keep) {
		keepParams = keep;
	}

	/**
	 * Launches the helper with no arguments and wraps its stdin and stdout. A launch failure
	 * becomes an unchecked RuntimeException, which connect's generic catch handles.
	 */
	private void startHelper() {
		String [] command = new String[1];
		command[0] = helperPath;

		try {
			helperProcess = Runtime.getRuntime().exec(command);
		} catch (IOException iox) {
			throw new RuntimeException("Unable to open StackShot communication process for " + helperPath + "\n" + iox.getMessage(), iox);
		}
		System.out.println("return from Runtime.getRuntime().exec");

		OutputStream stdin = helperProcess.getOutputStream();
		commandWriter = new PrintStream(stdin);

		InputStream stdout = helperProcess.getInputStream();
		responseReader = new BufferedReader(new InputStreamReader(stdout));
	}

	/**
	 * Closes both pipes, kills the helper and waits for it to exit; interruptions and close errors
	 * are ignored so teardown always finishes.
	 */
	private void stopHelper() {
		if (helperProcess != null) {
			commandWriter.close();
			try {
				responseReader.close();
			} catch (IOException iox) {
				// ignore and continue
			}
			helperProcess.destroy();
			try {
				helperProcess.waitFor();
			} catch (InterruptedException ix) {
				// ignore and continue
			}
		}
		// Nulling commandWriter makes later sendRequest, reopen and endSession calls return false
		// instead of writing to a dead process.
		helperProcess = null;
		commandWriter = null;
	}
	
	/**
	 * Returns true only when every step succeeds: helper started, rail opened and answering,
	 * firmware accepted, and calibration plus rail mode sent. Any exception is stored for
	 * getLastException, and the helper is stopped. The abort flag is cleared in every case.
	 */
	public boolean connect() {
		boolean didConnect = false;

		// Path of helper, in the application root directory.
		File rootDir = MainFrame.getApplicationRootDirectory();
		String helperName = "StackShotHelper.exe";
		if (ComputerConfiguration.isMacOSX()) {
			helperName = "StackShotHelper.zsmac";
		}
		if (ComputerConfiguration.isLinux()) {
			helperName = "StackShotHelper.zslinux";
		}
		// The helper name is chosen per OS, and the path is URL-decoded because the application
		// root may come back with escaped characters such as %20.
		helperPath =  new File(rootDir, helperName).getAbsolutePath();
		helperPath = TextUtils.urlDecode(helperPath);

		try {
			startHelper();
			// The helper prints one line on launch. End of stream here means it exited at once, so
			// the user is shown a dialog on the Swing thread.
			String line = responseReader.readLine();

			if (line == null) {
				System.err.println("Unexpected null response -- StackShotHelper crashed?!");
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						JOptionPane.showMessageDialog(MainFrame.getInstance(), 
								"Trouble executing StackShot helper.  Drivers may not be loaded properly.", "Trouble executing StackShot helper", 
								JOptionPane.ERROR_MESSAGE);
					}
				});
				throw new IOException("Did not receive expected reply from StackShotHelper.");
			}
			System.out.println("From rail controller on launch: [" + line + "]");
			
			// A first line that does not start with READY skips OPEN and the probe entirely and
			// goes straight to the firmware ID request.
			if (line.startsWith("READY")) {
				commandWriter.println("OPEN");
				// The result is true only for a successful, OK-flagged reply. The helper's
				// diagnostic lines printed before it are now in responseLog.
				boolean open  = readResponse(false);
				boolean hasDriverConflict = false;
				for(String r : responseLog) {
					if (r.contains("device 0 description = []")) {
						hasDriverConflict = true;
					}
				}
				// An empty device-0 description is taken as a driver conflict. The helper is
				// stopped before the fix because fixDriverConflict runs its own helper instances,
				// then a fresh helper is started and OPEN is retried once.
				if (hasDriverConflict) {
					stopHelper();
					fixDriverConflict();
					startHelper();
					commandWriter.println("OPEN");
					open = readResponse(false);
				}
				if (open) {

					is3xFirmware = false;
					for(String r : responseLog) {
						if (r.contains("description = [StackShot3x]")) {
							is3xFirmware = true;
						}
					}
					// Probe the rail; anything but a success status means no connection.
					commandWriter.println("REQUEST 1102 0 0 64");
					readResponse(false);
					// lastStatus still holds the probe's status here because readResponse sets it
					// on every call.
					if (lastStatus != StackShotConstants.COMM_STATUS_SUCCESS) {
						throw new IOException("StackShot found, but could not connect.  (Powered off?)");
					}
				} else {
					throw new IOException("StackShot not found.  (USB unplugged?)");
				}
			}

			// Older firmware may answer the software ID request with 'Could not read all data'.
			if (verbose) System.out.println("Getting StackShot firmware ID (expect short reply -- 'Could not read all data').");

			String fwId = readFirmwareId();
			System.out.println("StackShot rail software ID = " + fwId);

			if (fwId == null) {
				throw new IOException("Null firmware version string from StackShot controller.");
			}

			advancedFirmware = false;
			// Everything after the first ':' is the version. If there is no ':', indexOf gives -1
			// and the whole ID is used.
			String version = fwId.substring(fwId.indexOf(':') + 1);
			System.out.println("firmwareVersion = " + version);
			// This is a plain lexicographic string comparison. For example, "1.0.10" passes
			// because at index 4 '1' > '0', and "1.0.04" fails for the same reason in reverse.
			if ("1.0.05".compareTo(version) <= 0) {
				advancedFirmware = true;
			}
			if (is3xFirmware) {
				System.out.println("StackShot3x found.");
				advancedFirmware = true;
			}

			System.out.println("StackShot advanced firmware = " + advancedFirmware);
			String message = "StackShot firmware must be 1.0.05 or above.  Current firmware is " + version;

			if (!advancedFirmware) {
				throw new IOException(message);
			} else {
				// calibrate and setRailMode results are ignored. Connection counts as made once
				// the firmware check passes.
				calibrate();
				setRailMode(1);
				didConnect = true;
			}

		} catch (IOException iox) {
			lastException = iox;
			lastException.printStackTrace(System.out);
			stopHelper();
		} catch (Exception ex) {
			lastException = ex;
			lastException.printStackTrace(System.out);
			stopHelper();
		}

		aborted = false;
		return didConnect;
	}

	public Throwable getLastException() {
		return lastException;
	}

	/**
	 * flush sends the stop command first, and only then is aborted set, so the stop request itself
	 * is not blocked by the flag.
	 */
	public synchronized void halt() {
		flush();
		aborted = true;
	}

	public boolean isAborted() {
		return aborted;
	}

	public synchronized void resetAbort() {
		aborted = false;
	}

	/**
	 * Same as readResponse(true): failures are logged to System.err and trigger hardStop.
	 */
	synchronized boolean readResponseToStderr() {
		return readResponse(true);
	}

	/**
	 * Reads helper lines until one starts with RESPONSE, and returns true only if its status
	 * equals COMM_STATUS_SUCCESS and its masked flags equal RESPONSE_FLAGS_OK. It throws
	 * RuntimeException if the stream ends or fails first. With debug true, a failed status is
	 * reported on stderr and the rail is hard-stopped.
	 */
	synchronized boolean readResponse(boolean debug) {
		boolean sawBusy = false;
		PrintStream out = System.out;
		if (debug) {
			out = System.err;
		}

		lastStatus = StackShotConstants.COMM_STATUS_NO_REPLY_FROM_HELPER; // Default to comm error if no answer received.
		boolean finished = false;
		String line = null;
		int i;

		// clear the response log
		responseLog.clear();

		// Non-RESPONSE lines are helper chatter; they are logged and the loop keeps reading.
		while (!finished) {
			try {
				// Flushing before each read makes sure the request just written has reached the
				// helper, otherwise both sides could wait on each other.
				commandWriter.flush();
				line = responseReader.readLine();
				if (line != null) {
					responseLog.add(line);
					if (line.startsWith("RESPONSE")) {
						if (verbose) {
							System.out.println("From rail: [" + line + "]");
						}
						// Fields are hex: status, flags, body length, then that many body bytes.
						// For example, "RESPONSE 1 2 4 0 0 0 5" gives status 1, flags 2, length 4
						// and bytes 0,0,0,5.
						String [] fields = line.split("\\s+");
						
						lastStatus = Integer.parseInt(fields[1], 16);

						lastFlags = 0;
						try {
							// A malformed flags field leaves lastFlags at 0 rather than aborting
							// the parse; only the low four bits are kept.
							lastFlags  = Integer.parseInt(fields[2], 16) & 0x0F;
						} catch (NumberFormatException nex) {
							// ignore and continue
						}
						
						int length = Integer.parseInt(fields[3], 16);

						responseBuffer.reset();
						for (i=0 ; i< length ; i++) {
							int b = Integer.parseInt(fields[4 + i], 16);
							responseBuffer.putByte(b);
						}

						if (lastStatus == StackShotConstants.COMM_STATUS_SUCCESS && lastFlags == StackShotConstants.RESPONSE_FLAGS_OK) {
							sawBusy = true;
						}

						finished = true;
					} else {
						if (verbose) {
							System.out.println("From helper: [" + line + "]");
						}
					}
				} else {
					finished = true; // end of stream reached.
				}
			} catch (IOException iox) {
				// An I/O error is treated like the end of the stream and ends the loop.
				iox.printStackTrace(out);
				line = null;
				finished = true;
			}
		}

		// line is null only after end of stream or an I/O error, never after a RESPONSE line.
		if (line == null) {
			throw new RuntimeException("Unexpected null response from StackShotHelper");
		}

		
		
		// Injects a synthetic error when a nonzero error rate is configured.
		if (StackShotConstants.SYNTHETIC_ERROR_RATE > 0) {
			// With a rate of 0.1, Math.random() in [0,1) exceeds 0.9 about one call in ten, and
			// the real status is then overwritten.
			if (Math.random() > (1.0 - StackShotConstants.SYNTHETIC_ERROR_RATE)) {
				lastStatus = StackShotConstants.COMM_STATUS_SYNTHETIC_ERROR;
			}
		}
		
		
		// The numeric status is translated to a readable name only for the log; the returned value
		// does not depend on it.
		if (lastStatus != StackShotConstants.COMM_STATUS_SUCCESS) {
			String lastStatusName = "(not recognized)";
			
			if (lastStatus == StackShotConstants.COMM_STATUS_SYNTHETIC_ERROR) {
				lastStatusName = "COMM_STATUS_SYNTHETIC_ERROR";
			}			
			if (lastStatus == StackShotConstants.COMM_STATUS_NO_REPLY_FROM_HELPER) {
				lastStatusName = "COMM_STATUS_NO_REPLY_FROM_HELPER";
			}
			if (lastStatus == 0) {
				lastStatusName = "COMM_STATUS_FAILED";
			}
			if (lastStatus == 1) {
				lastStatusName = "COMM_STATUS_SUCCESS";
			}
			if (lastStatus == 2) {
				lastStatusName = "COMM_STATUS_BUSY";
			}
			if (lastStatus == 3) {
				lastStatusName = "COMM_STATUS_DATA_MISSING";
			}
			if (lastStatus == 4) {
				lastStatusName = "COMM_STATUS_BAD_SYNC";
			}
			if (lastStatus == 5) {
				lastStatusName = "COMM_STATUS_BUFFER_OVERRUN";
			}
			if (lastStatus == 6) {
				lastStatusName = "COMM_STATUS_NOT_EMPTY";
			}
			if (lastStatus == 7) {
				lastStatusName = "COMM_STATUS_IO_ERROR";
			}
			if (lastStatus == 8) {
				lastStatusName = "COMM_STATUS_BAD_PARAM";
			}
			if (lastStatus == 9) {
				lastStatusName = "COMM_STATUS_NOT_FOUND";
			}

			out.println("StackShot communications error: mLastStatus = " + lastStatus);
			out.println("   translation: " + lastStatusName);
			out.println("due to response log from helper:");
			for(String resp : responseLog) {
				out.println("   [" + resp + "]");
			}
			out.println("--- end of response log ---");
			
			// Only debug reads hard-stop the rail. sendRequest passes debug true on its last
			// retry, so earlier attempts fail quietly.
			if (out != System.out) {
				hardStop();
			}
		}

		return sawBusy;
	}

	/**
	 * Sends a hard-stop request (1006) up to ten times, stopping early once
	 * the rail replies "RESPONSE 1 2 0".
	 */
	void hardStop() {
		System.out.println("StackShotRail::hardStop called.");
		
		String command = "REQUEST 1006 1 0 0";
		boolean finished;
		
		// Each pass sends the request and reads until a RESPONSE line. Setting looper huge ends
		// the loop after the first reply starting "RESPONSE 1 2 0", so at most ten requests are
		// sent.
		for(int looper = 0; looper < 10; looper++) {
			if (verbose) {
				System.out.println("To rail: " + command);
			}
			commandWriter.println(command);
			commandWriter.flush();
	
			String line = null;
			finished = false;
	
			while (!finished) {
				try {
					line = responseReader.readLine();
				} catch (IOException iox) {
					iox.printStackTrace();
					line = null;
				}
				if (line == null) {
					System.err.println("Cannot finish hard-stopping the rail.");
					// End of stream leaves the rail unconfirmed; the method gives up rather than
					// block.
					return;
				}
				if (line.startsWith("RESPONSE")) {
					finished = true;
					if (verbose) {
						System.out.println("From rail: [" + line + "]");
					}
					if (line.startsWith("RESPONSE 1 2 0")) {
						looper = 999999999;
					}
				} else {
					if (verbose) {
						System.out.println("From helper: [" + line + "]");
					}
				}
			}
		}
	}

	// ----------------------------------------------------------------------
	// Here follow the commands for controlling the rail.
	// ============================================================

	/**
	 * Firmware ID string, with the firmware version after the ':'.
	 */
	public String readFirmwareId() {
		// Returns null if the request is not accepted.
		String ret = null;

		requestBuffer.reset();
		if (sendRequest(StackShotConstants.CMD_GET_FIRMWARE_ID, StackShotConstants.FLAGS_GET, 100)) {
			int len = responseBuffer.getLength();
			// Copies every body byte except the last into the string.
			byte[] str = new byte[len-1];
			for (int i=0 ; i< responseBuffer.getLength()-1 ; i++) {
				str[i] = (byte) responseBuffer.getByte();
			}
			ret = new String(str);
		}

		return ret;
	}

	public boolean isAdvancedFirmware() {
		return advancedFirmware;
	}

	/**
	 * Waits for any current move to finish before sending the home command, so a move in progress
	 * is not interrupted.
	 */
	public synchronized void homeRail() {
		waitWhileMoving();
		requestBuffer.reset();
		sendRequest(StackShotConstants.CMD_HOME, StackShotConstants.FLAGS_SET, 0);
	}

	 /**
	  * Returns -999999 if no attempt is accepted.
	  */
	 public synchronized float readAxisValue(int axis) {
		float ret = -999999.f;
		// Retry pattern used throughout: retryCount + 1 attempts (three with the default 2), with
		// only the last passing displayOnFailure true. Setting i huge exits once an attempt is
		// accepted.
		for (int i=0 ; i<= retryCount ; i++) {
			requestBuffer.reset();
			requestBuffer.putByte(axis);
			if (sendRequest(StackShotConstants.CMD_READ_AXIS_VALUE, StackShotConstants.FLAGS_GET, 5, i >= retryCount)) {
				i = 999999999;
				// The reply starts with the axis code byte; it is skipped before the float value.
				responseBuffer.getByte(); // skip the axis code
				ret = responseBuffer.getFloat();
			}
		}
		return ret;
	}

	/**
	 * A failed status read yields 0, which reads as not moving.
	 */
	public synchronized boolean isMoving() {
		int status = readStatusBits();
		boolean ret = (status & StackShotConstants.STATUS_MOVING) != 0;
		if (aborted) {
			ret = false;
		}
		return ret;
	}

	public synchronized boolean isLimitReached() {
		int status = readStatusBits();
		boolean ret = (status & StackShotConstants.STATUS_AT_LIMIT) != 0;
		if (aborted) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Sends the stop command, retrying up to retryCount + 1 times and logging each rejection.
	 */
	public synchronized void flush() {
		for (int i=0 ; i<= retryCount ; i++) {
			requestBuffer.reset();
			if (sendRequest(StackShotConstants.CMD_STOP, StackShotConstants.FLAGS_SET, 0, i >= retryCount)) {
				i=999999999;
			} else {
				System.err.println("stopRail command was not accepted");
			}
		}
	}

	/**
	 * Not synchronized, so between 10 ms polls other threads can take the lock, for example to
	 * call halt. The loop ends when movement stops, the abort flag is set, or a status read fails.
	 */
	public void waitWhileMoving() {
		while (isMoving() && !aborted) {
			try {
				Thread.sleep(10);
			} catch (Exception ex) {
				// ignore and continue
			}
		}
	}

	/**
	 * Same polling as waitWhileMoving, but on the limit bit.
	 */
	void waitWhileLimit() {
		while (isLimitReached() && !aborted) {
			try {
				Thread.sleep(10);
			} catch (Exception ex) {
				// ignore and continue
			}
		}
	}

	/**
	 * Returns the status word, or 0 if no attempt succeeds.
	 */
	synchronized int readStatusBits() {
		int ret = 0;
		// No reset is done here; the request body is empty because sendRequest resets
		// requestBuffer after encoding each request.
		for (int i=0 ; i<= retryCount ; i++) {
			if (sendRequest(StackShotConstants.CMD_GET_STATUS, StackShotConstants.FLAGS_GET, 4, i >= retryCount)) {
				i = 999999999;
				ret = responseBuffer.getInt();
				// halt is re-entered safely because synchronized locks are reentrant. The listener
				// runs while this controller's lock is still held.
				if ((ret & 4) != 0 && faultListener != null) {
					halt();
					faultListener.onFault();
				}
			}
		}
		return ret;
	}

	// Sends CLOSE to the controller, then END to the helper.
	public boolean endSession() {
		// Returns false when no session is open; sendClose then also sends nothing.
		sendClose();
		boolean ret = false;

		if (commandWriter != null) {
			commandWriter.println("END");
			try {
				// If the helper exits without a RESPONSE line this throws, but finally still tears
				// the process down.
				readResponseToStderr();
			} finally {
				stopHelper();
			}
			ret = true;
		}

		return ret;
	}

	/**
	 * Send a request to the rail, and report whether it was accepted.
	 */
	synchronized boolean sendRequest(int mCommand, int mFlags, int mReplySink) {
		return sendRequest(mCommand, mFlags, mReplySink, true);
	}

	/**
	 * Returns the readResponse result: true only for a successful, OK-flagged reply. It returns
	 * false at once when no session is open.
	 */
	synchronized boolean sendRequest(int mCommand, int mFlags, int mReplySink, boolean displayOnFailure) {
		boolean didAccept = false;
		if (commandWriter == null) {
			return didAccept;
		}

		// hex fields separated by spaces:
		//  mCommand mFlags <body length> mReplySink <body values>...
		StringBuffer sb = new StringBuffer();
		// All numbers are hex. A command with an empty body and the fourth field 4 becomes
		// "REQUEST <cmd> <flags> 0 4 " plus the body's hex text.
		sb.append("REQUEST " +
				Integer.toHexString(mCommand) + " " +
				Integer.toHexString(mFlags) + " " +
				Integer.toHexString(requestBuffer.getLength()) + " " +
				Integer.toHexString(mReplySink) + " ");
		sb.append(requestBuffer.toHexString());
		// Clearing here keeps each request's body from leaking into the next one, which
		// readStatusBits and getRampTime rely on.
		requestBuffer.reset();

		if (verbose) {
			System.out.println("To rail: [" + sb + "]");
		}

		commandWriter.println(sb);
		boolean sawBusy = readResponse(displayOnFailure);

		return sawBusy;
	}

	/**
	 * Sends CLOSE, waits 500 ms, then OPEN, returning whether the OPEN reply was accepted. Both
	 * replies go through the debug path, so a failed reply hard-stops the rail.
	 */
	synchronized boolean reopen() {
		boolean originalVerbose = verbose;
		// Logging is forced on for the reopen and restored on both return paths.
		verbose = true;
		boolean didOpen = false;

		if (commandWriter == null) {
			verbose = originalVerbose;
			return didOpen;
		}

		StringBuffer sb = new StringBuffer();
		sb.append("CLOSE");
		if (verbose) {
			System.out.println("To rail: [" + sb + "]");
		}
		commandWriter.println(sb);
		readResponseToStderr();
		try {
			Thread.sleep(500);
		} catch (InterruptedException iex) {
			iex.printStackTrace();
		}

		sb.setLength(0);
		sb.append("OPEN");
		if (verbose) {
			System.out.println("To rail: [" + sb + "]");
		}
		commandWriter.println(sb);
		didOpen = readResponseToStderr();
		verbose = originalVerbose;
		return didOpen;
	}

	 /**
	  * Body: rail byte, units byte, 1 or 0 for byMove, then the float amount. It returns false
	  * without sending while aborted.
	  */
	 public synchronized boolean moveBy(int rail, int units, float value, boolean byMove) {
		boolean didAccept = false;

		if (aborted) {
			return didAccept;
		}

		requestBuffer.reset();
		requestBuffer.putByte(rail);
		requestBuffer.putByte(units);
		int moving = byMove ? 1 : 0;
		requestBuffer.putByte(moving);
		if (verbose) {
			System.out.println("StackShot move by " + value);
		}
		requestBuffer.putFloat(value);
		didAccept = sendRequest(StackShotConstants.CMD_MOVE, StackShotConstants.FLAGS_SET, 0);

		// Without the advanced firmware, block until the move has finished.
		if (!advancedFirmware) {
			// Without advanced firmware the call blocks until the status shows the move finished.
			waitWhileMoving();
		}

		return didAccept;
	}

	/**
	 * Set a mode for the rail.
	 * @param mode  the mode value sent to the rail
	 * @return true if it was accepted.
	 */
	public synchronized boolean setRailMode(int mode) {
		// Sends nothing and returns false unless advanced firmware was detected.
		boolean ret = false;
		if (advancedFirmware) {
			for (int i=0 ; i<= retryCount ; i++) {
				requestBuffer.reset();
				requestBuffer.putByte(mode);
				ret = sendRequest(StackShotConstants.CMD_SET_MODE, StackShotConstants.FLAGS_SET, 0, i >= retryCount);
				if (ret) {
					i=999999999;
				}
			}
		}
		return ret;
	}

	/**
	 *
	 * @param steps  number of steps of backlash to compensate.
	 * @return whether it was accepted.
	 */
	public synchronized boolean setBacklashSteps(float steps) {
		// A requested zero is replaced by one step before sending. The body is a units byte
		// followed by the float.
		boolean ret = false;

		// zero is sent as one step
		if (steps == 0) {
			steps = 1.f;
		}
		for (int i=0 ; i<= retryCount ; i++) {
			requestBuffer.reset();
			requestBuffer.putByte(StackShotConstants.UNITS_STEPS);
			requestBuffer.putFloat(steps);
			ret = sendRequest(StackShotConstants.CMD_SET_BACKLASH, StackShotConstants.FLAGS_SET, 0, i >= retryCount);
			if (ret) {
				i=999999999;
			}
			System.out.println("setBackLashSteps (" + steps + ") returns " + ret);
		}

		return ret;
	}

	/**
	 * displayOnFailure is false so a failed close never triggers hardStop. The local is passed as
	 * the flags argument.
	 */
	public synchronized boolean sendClose() {
		int mReplySink = StackShotConstants.FLAGS_SET;
		requestBuffer.reset();
		boolean ret = sendRequest(StackShotConstants.CMD_CLOSE, mReplySink, 0, false);
		System.out.println("sendCloseToController() returns " + ret);
		return ret;
	}

	/**
	 * Body: dotSize as a short, then x and y floats. It returns false without sending while
	 * aborted. The result reflects only the last pass sent.
	 */
	public synchronized boolean fireAt(int dotSize, float x, float y) {

		boolean ret = false;

		if (aborted) {
			return ret;
		}

		int burst = 0;
		if (is3xFirmware) {
			burst ++;
		}
		// The StackShot3x gets the request twice, first with the flags offset by 16.
		for (int b = burst; b>= 0; b--) {

			// For is3xFirmware the outer loop runs b = 1 then b = 0, so the flags are FLAGS_SET +
			// 16 and then FLAGS_SET. Otherwise it runs once with b = 0.
			for (int i = 0; i <= retryCount; i++) {
				requestBuffer.reset();
				requestBuffer.putShort(dotSize);
				requestBuffer.putFloat(x);
				requestBuffer.putFloat(y);
				ret = sendRequest(StackShotConstants.CMD_FIRE, StackShotConstants.FLAGS_SET + (b * 16), 0, i >= retryCount);
				if (ret) {
					i = 999999999;
				}
			}
		}
		return ret;
	}

	/**
	 * The distance scale is only sent if the step scale was accepted. With 3200 and 1.5875,
	 * distanceToSteps maps 1.5875 distance units to 3200 steps.
	 */
	private synchronized boolean calibrate() {
		boolean ret = setStepScale(3200);
		if (ret) {
			ret = setDistanceScale(1.5875f);
		}
		return ret;
	}

	/**
	 * Stores d before sending, then sends a distance-units byte plus d as a float.
	 */
	public synchronized boolean setDistanceScale(double d) {
		boolean ret = false;
		distanceScale = d;

		for (int i=0 ; i<= retryCount ; i++) {
			requestBuffer.reset();
			requestBuffer.putByte(StackShotConstants.UNITS_DISTANCE);
			requestBuffer.putFloat((float) distanceScale);
			ret = sendRequest(StackShotConstants.CMD_SET_SCALE, StackShotConstants.FLAGS_SET, 0, i >= retryCount);
			if (ret) {
				i=999999999;
			}
		}
		return ret;
	}

	/**
	 * Stores d before sending, then sends a steps-units byte plus d as a float.
	 */
	public synchronized boolean setStepScale(double d) {
		boolean ret = false;
		stepScale = d;

		for (int i=0 ; i<= retryCount ; i++) {
			requestBuffer.reset();
			requestBuffer.putByte(StackShotConstants.UNITS_STEPS);
			requestBuffer.putFloat((float) stepScale);
			ret = sendRequest(StackShotConstants.CMD_SET_SCALE, StackShotConstants.FLAGS_SET, 0, i >= retryCount);
			if (ret) {
				i=999999999;
			}
		}
		return ret;
	}

	/**
	 * Positive values truncate and negative ones round down. With scales 1.5875/3200, 0.1 gives
	 * 201.57, which becomes 201, and -0.1 gives -201.57, which becomes -202.
	 */
	public int distanceToSteps(double distance) {
		double stepsDouble = distance  / distanceScale * stepScale;
		int steps;
		if (stepsDouble >= 0) {
			steps =  (int) stepsDouble;
		} else {
			// Subtracting just under 1 before the truncating cast moves negatives down. An exact
			// -2.0 becomes -2.999999999, which truncates back to -2.
			steps =  (int) (stepsDouble - 0.999999999);
		}
		return steps;
	}

	/**
	 * Inverse ratio without rounding. With scales 1.5875/3200, 3200 steps gives 1.5875.
	 */
	public double stepsToDistance(int steps) {
		return (double) steps / stepScale * distanceScale;
	}

	/**
	 *
	 * @param steps  ramp steps value sent to the rail
	 * @return whether it was accepted
	 */
	synchronized boolean setRampSteps(int steps) {
		// steps is sent as a single byte.
		boolean ret = false;
		for (int i=0 ; i<= retryCount ; i++) {
			requestBuffer.reset();
			requestBuffer.putByte(steps);
			ret = sendRequest(StackShotConstants.CMD_SET_RAMP_STEPS, StackShotConstants.FLAGS_SET, 0, i >= retryCount);
			if (ret) {
				i=999999999;
			}
		}
		return ret;
	}

	/**
	 * Report rail speed in steps per second.
	 */
	public synchronized float getMaxSpeedSteps() {
		// Returns -999999 if no attempt is accepted.
		float steps = -999999;

		for (int i=0; i<= retryCount; i++) {
			requestBuffer.reset();
			requestBuffer.putByte(StackShotConstants.UNITS_STEPS);
			if (sendRequest(StackShotConstants.CMD_MAX_SPEED, StackShotConstants.FLAGS_GET, 5, i >= retryCount)) {
				i = 999999999;
				// The reply's leading units byte is skipped before the float.
				responseBuffer.getByte();
				steps = responseBuffer.getFloat();
				System.out.println("setMaximumRailSpeedStepsPerSecond, psteps = " + steps);
			}
		}
		return steps;
	}

	/**
	 * Set rail speed in steps.
	 */
	public synchronized boolean setMaxSpeed(double psteps) {
		// When keepParams is on and the rail already reports exactly this value, nothing is sent
		// and true is returned. Otherwise the speed is sent, then ramp steps are zeroed and the
		// session is reopened.
		boolean ret = false;

		float priorSpeed = getMaxSpeedSteps();

		if (keepParams && priorSpeed == psteps) {
			System.out.println("shortcutting set rail speed");
			ret = true;
		} else {
			for (int i = 0; i <= retryCount; i++) {
				requestBuffer.reset();
				requestBuffer.putByte(StackShotConstants.UNITS_STEPS);
				requestBuffer.putFloat((float) psteps);

				ret = sendRequest(StackShotConstants.CMD_MAX_SPEED, StackShotConstants.FLAGS_SET, 0, i >= retryCount);

				if (ret) {
					i = 999999999;
				}
			}
			// These follow-up results are ignored; ret reflects only the speed request.
			setRampSteps(0);

			reopen();
		}

		return ret;
	}

	/**
	 * Sends an empty body and reads a float; returns -999999 if no attempt is accepted.
	 */
	public synchronized float getRampTime() {
		float seconds = -999999.f;
		for (int i=0; i<= retryCount; i++) {
			requestBuffer.reset();
			if (sendRequest(StackShotConstants.CMD_RAMP_TIME, StackShotConstants.FLAGS_GET, 4, i >= retryCount)) {
				i = 999999999;
				seconds = responseBuffer.getFloat();
				System.out.println("getRamptime, seconds = " + seconds);
			}
		}
		return seconds;
	}

	/**
	 * Only macOS and Linux are checked; on any other OS this returns false.
	 */
	private boolean hasDriverConflict() {
		boolean ret = false;
		if (ComputerConfiguration.isMacOSX()) {
			ProcessRunner pr = new ProcessRunner();
			// On macOS, the presence of any /dev entry containing "tty.usbserial-" counts as a
			// conflict.
			pr.run(new String [] {"/bin/ls", "/dev"});
			String sout = pr.getStdout();
			if (sout.contains("tty.usbserial-")) {
				ret = true;
			}
		}
		if (ComputerConfiguration.isLinux()) {

			System.out.println("Checking for StackShot conflicts");
			// On Linux a standalone helper is fed OPEN on stdin. A libusb open failure on stderr
			// or an empty device description on stdout counts as a conflict.
			ProcessRunner pr = new ProcessRunner();
			pr.setInputEnabled(true);
			pr.setStdin("OPEN\n");
			pr.run(new String [] {helperPath});
			String sout = pr.getStdout();
			System.out.println("helper stdout = " + sout);
			String serr = pr.getErrorOutput();
			System.out.println("helper stderr = " + serr);

			if (serr.contains("libusb couldn't open USB") || sout.contains("description = []")) {
				ret = true;
			}
			System.out.println("Conflicts found: " + ret);
		}
		return ret;
	}

	/**
	 * If no conflict is found, this only warns. Otherwise, on macOS or Linux, it keeps asking for
	 * the account password until it is accepted or the user cancels, then runs privileged commands
	 * through SudoManager. It returns nothing; connect retries OPEN afterwards regardless.
	 */
	private void fixDriverConflict() {
		if (!hasDriverConflict()) {
			ThreadUtil.runOnEventThread(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(MainFrame.getInstance(), 
							"There seems to be a driver conflict, but Depth Composer cannot tell what's wrong.\n \n" +
							"This error can be caused by two programs trying to access the StackShot at the same time.\n \n" +
							"If that is not the cause, then please contact support@vendor.example for help resolving this problem."
							, "Unrecognized driver conflict", 
						JOptionPane.WARNING_MESSAGE);
				}
			});
		} else {
			if (ComputerConfiguration.isMacOSX() || ComputerConfiguration.isLinux()) {
				boolean continueLooping = true;
				while (continueLooping) {
					StringBuffer choice = new StringBuffer();
					// The dialog fills choice, which is read right after this call, so this relies
					// on runOnEventThread having run the dialog by then.
					ThreadUtil.runOnEventThread(new Runnable() {
						public void run() {
							JPanel riff = new JPanel();
							riff.setLayout(new BoxLayout(riff, BoxLayout.PAGE_AXIS));

							JLabel msg = new JLabel("<html>We need to fix a driver conflict that is blocking access to your Stackshot.  <br>" +
									"Please enter your account password now, or press Cancel.  <br> <br> </html>");
							JLabel msg2 = new JLabel("Enter password to access StackShot: ");

							JPasswordField field = new JPasswordField(20);

							riff.add(msg);
							riff.add(msg2);
							riff.add(field);

							String[] options = {"OK", "Cancel"};
							int answer = JOptionPane.showOptionDialog(MainFrame.getInstance(), riff, "Password to adjust drivers",
									JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
							choice.setLength(0);
							if (answer != 0) {
								choice.append("<canceled>");
							} else {
								choice.append(field.getPassword());
							}
						}
					});

					// The "<canceled>" marker, set when any button other than OK is chosen, ends
					// the loop without changes.
					if (choice.toString().equals("<canceled>")) {
						ThreadUtil.runOnEventThread(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(MainFrame.getInstance(), 
										"Driver fix was canceled.  You will not be able to use the StackShot at this time.", "Drivers fix canceled", 
										JOptionPane.WARNING_MESSAGE);
							}
						});
						continueLooping = false;
					} else {
						// A rejected password shows a warning and the loop asks again.
						commandRunner = new SudoManager();
						boolean accepted = commandRunner.validatePassword(choice.toString());
						if (!accepted) {
							String message = "That password was not accepted.  Please try again.";
							ThreadUtil.runOnEventThread(new Runnable() {
								public void run() {
									JOptionPane.showMessageDialog(MainFrame.getInstance(), 
											message, "Password not accepted", JOptionPane.WARNING_MESSAGE);
								}
							});
						} else {
							// On macOS two serial driver kernel extensions are unloaded. The
							// success message is shown only if a fresh check finds no conflict.
							if (ComputerConfiguration.isMacOSX()) {
								String [] args = new String [] {"kextunload", "-b", "com.apple.driver.AppleUSBFTDI"};
								commandRunner.runWithSudo(args);

								args = new String [] {"kextunload", "-b", "com.FTDI.driver.FTDIUSBSerialDriver"};
								commandRunner.runWithSudo(args);
								if (!hasDriverConflict()) {
									final String finalMessage = " The driver fix appears to be completed.  \n\n " +
											"This fix is temporary.  It will only last until Mac OS X is restarted. \n\n " +
											"Click \"OK\", and in several seconds a StackShot controller panel should open up.";
									ThreadUtil.runOnEventThread(new Runnable() {
										public void run() {
											JOptionPane.showMessageDialog(MainFrame.getInstance(), 
													finalMessage, "Driver fix completed", JOptionPane.INFORMATION_MESSAGE);
										}
									});
								}
							}
							if (ComputerConfiguration.isLinux()) {
								int howDidItFail = 0;

								// check for modules
								String [] args = new String [] {"lsmod"};
								// Module removal is attempted only when lsmod lists ftdi_sio.
								commandRunner.runWithSudo(args);
								String ret = commandRunner.getStdout();
								if (ret.contains("ftdi_sio")) {
									int status1 = 0;
									int status2 = 0;
									String failMessage = "";
									// try unloading up to three times
									for (int retry = 0; retry < 3; retry ++) {
										failMessage = "";
										
										// Both modules are removed in one pass. A nonzero exit
										// from either triggers a 2 s sleep and another pass, for
										// up to three passes.
										args = new String [] {"rmmod", "ftdi_sio"};
										commandRunner.runWithSudo(args);
										status1 = commandRunner.getTerminationStatus();
										failMessage += (commandRunner.getStdout() + commandRunner.getStderr());
	
										args = new String [] {"rmmod", "usbserial"};
										commandRunner.runWithSudo(args);
										status2 = commandRunner.getTerminationStatus();
										failMessage += (commandRunner.getStdout() + commandRunner.getStderr());
										System.out.println("status for rmmod's = " + status1 + ", " + status2);
										if (status1 != 0 || status2 != 0) {
											// Not good.  Retry.
											try {
												Thread.sleep(2000);
											} catch (InterruptedException iex) {
												// ignore and continue
											}
										} else {
											// All is good.
											break;
										}
									}
									// After three failed passes the combined output of the last
									// pass is shown, and the final success message is suppressed.
									if (status1 != 0 || status2 != 0) {
										final String finalFailMessage = failMessage;
										ThreadUtil.runOnEventThread(new Runnable() {
											public void run() {
												JOptionPane.showMessageDialog(MainFrame.getInstance(), 
														"Problem adjusting drivers via rmmod: \n" + finalFailMessage, "Problem adjusting StackShot drivers", 
														JOptionPane.WARNING_MESSAGE);
											}
										});
										howDidItFail = 1;
									}
								}
								// check device permissions
								ProcessRunner pr = new ProcessRunner();
								// Device permissions are checked even if module removal failed, by
								// running the helper again with OPEN.
								pr.setInputEnabled(true);
								pr.setStdin("OPEN\n");
								pr.run(new String [] {helperPath});
								String sout = pr.getStdout();
								System.out.println("helper stdout = " + sout);
								String serr = pr.getErrorOutput();
								System.out.println("helper stderr = " + pr.getErrorOutput());

								// look for: libusb couldn't open USB device <device path>: Permission denied
								String errmsg = "libusb couldn't open USB";
								int erri = serr.indexOf(errmsg);
								if (erri >= 0) {
									int errj = serr.indexOf(": Permission denied", erri);
									if (errj >= 0) {
										// The device path runs from the first "/dev" after the
										// libusb message up to ": Permission denied". For example,
										// "...open USB device /dev/bus/usb/001/004: Permission
										// denied" gives "/dev/bus/usb/001/004".
										String devname = serr.substring(serr.indexOf("/dev", erri), errj);
										System.out.println("devname = " + devname);
										args = new String [] {"chmod", "666", devname};
										commandRunner.runWithSudo(args);
										int status = commandRunner.getTerminationStatus();
										if (status != 0) {
											System.out.println("sudo chmod 666 " + devname + " failed with status " + status);
											System.out.println("stderr = " + commandRunner.getStderr());
										}

									}
								}
								// A failed chmod is only logged, so it does not stop the success
								// message.
								if (howDidItFail == 0) {
									ThreadUtil.runOnEventThread(new Runnable() {
										public void run() {
											JOptionPane.showMessageDialog(MainFrame.getInstance(), 
													" The driver fix appears to be completed.  \n\n " +
													"This fix is temporary.  It will only last until Linux is restarted. \n\n " +
													"Click \"OK\", and in several seconds a StackShot controller panel should open up." , 
													"Driver fix completed", JOptionPane.INFORMATION_MESSAGE);
										}
									});
								}
							}
							// Reached after any accepted password, whatever the outcome of the
							// fix.
							continueLooping = false;
						}
					}
				}
			}
		}
	}

	/**
	 * Mirrors setMaxSpeed: when keepParams is on and the current time equals seconds, nothing is
	 * sent. Otherwise it sends the float, zeroes ramp steps and reopens, returning only the
	 * ramp-time request's result.
	 */
	public synchronized boolean setRampTime(double seconds) {
		boolean ret = false;

		double priorTime = getRampTime();

		if (keepParams && priorTime == seconds) {
			System.out.println("shortcutting set ramp time");
			ret = true;
		} else {
			for (int i=0 ; i<= retryCount ; i++) {
				requestBuffer.reset();
				requestBuffer.putFloat((float) seconds);
				ret = sendRequest(StackShotConstants.CMD_RAMP_TIME, StackShotConstants.FLAGS_SET, 0, i >= retryCount);
				if (ret) {
					i=999999999;
				}
			}
			setRampSteps(0);

			reopen();
		}
		return ret;
	}

	// ----------------------------------------------------------------------
	// Misc.
	// ============================================================

	public static void main(String[] args) {
		// Console test loop: "f" makes ten forward moves of 0.05, "b" one backward move of 10, "s"
		// prints status, and "fire" fires and then waits on the limit bit.
		StackShotRailController src = new StackShotRailController();
		src.connect();
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		try {
			boolean done = false;
			while (!done) {
				String line = br.readLine();
				// The exit check runs before lowercasing, so only a lowercase "e" (or end of
				// input) ends the loop.
				if (line == null || line.equals("e")) {
					done = true;
				} else {
					System.out.println("You typed " + line);
					line = line.toLowerCase();
					if (line.equals("f")) {
						for (int i=0 ; i<10 ; i++) {
							src.moveBy(StackShotConstants.DIRECTION_FORWARD, StackShotConstants.UNITS_DISTANCE, 0.05f, true);
							src.waitWhileMoving();
						}
					}
					if (line.equals("b")) {
						src.moveBy(StackShotConstants.DIRECTION_BACKWARD, StackShotConstants.UNITS_DISTANCE, 10f, true);
						src.waitWhileMoving();
					}
					if (line.equals("s")) {
						System.out.println("status = " + src.readStatusBits());
					}
					if (line.equals("fire")) {
						System.out.println("firing...");
						src.fireAt(5, 1.f, 3.0f);
						src.waitWhileLimit();
						System.out.println("firing done.");
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		src.endSession();
		System.out.println("Done!");
	}
}
