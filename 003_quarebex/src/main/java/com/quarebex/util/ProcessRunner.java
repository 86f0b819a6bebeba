/*
 * Runs an external command once per run call and captures its standard output and error as text,
 * optionally feeding a preset string to its standard input. Two reader threads drain the child's
 * output and error into the instance's buffers. Meanwhile the calling thread writes stdin, waits
 * with time limits and then reads the exit status. Results stay readable through the getters until
 * the next run call clears them, and setStdin, setInputEnabled and setQuiet take effect only if
 * called before run.
 */
package com.quarebex.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class ProcessRunner {
	/**
	 * Text written to the child's stdin by run; when null, nothing is written and stdin is left
	 * open.
	 */
	String stdinText;
	StringBuffer stdoutBuffer;
	StringBuffer stderrBuffer;
	/**
	 * Status from the last run; it is -999 when the command could not be started, or when the
	 * child was still running after the timed waits and was destroyed.
	 */
	int exitCode;
	boolean verbose;
	boolean inputEnabled;

	public ProcessRunner() {
		stdinText = null;
		stdoutBuffer = new StringBuffer();
		stderrBuffer = new StringBuffer();
		exitCode = 0;
		verbose = true;
		inputEnabled = true;
	}
	
	public String getStdout() {
		return stdoutBuffer.toString();
	}
	
	public String getErrorOutput() {
		return stderrBuffer.toString();
	}
	
	public int getTerminationStatus() {
		return exitCode;
	}
	
	public void setStdin(String stdin) {
		stdinText = stdin;
	}

	/** While disabled, run leaves the child's stdin unwritten even when text is set. */
	public void setInputEnabled(boolean enabled) {
		inputEnabled = enabled;
	}
	
	/**
	 * Run a command-line operation, pushing stdinText to the process if it is
	 * set and collecting stdout and stderr on two separate threads.
	 *  
	 * @param args the command and its arguments.
	 * @return whether the process exited with status 0.
	 * 
	 * If things went wrong, examine stdoutBuffer, stderrBuffer, and exitCode.
	 */
	public boolean run(String[] args) {
		boolean operationSucceeded = false;
		// Clearing the shared buffers first keeps output from an earlier call out of this call's
		// results.
		stdoutBuffer.setLength(0);
		stderrBuffer.setLength(0);
		exitCode = -999;
		
		if (verbose) {
			System.out.println("ProcessUtilities.exec trying this operation: ");
			for (String s : args) {
				System.out.println("   "+s);
			}
		}

		try {
			Process process = Runtime.getRuntime().exec(args);
			OutputStream processInput = process.getOutputStream();
			final BufferedWriter stdin = new BufferedWriter(
					new OutputStreamWriter(processInput));
			InputStream processOutput = process.getInputStream();
			final BufferedReader stdout = new BufferedReader(
					new InputStreamReader(processOutput));
			InputStream processError = process.getErrorStream();
			final BufferedReader stderr = new BufferedReader(
					new InputStreamReader(processError));
			// Each stream has its own draining thread, so a child that fills one pipe cannot stall
			// while the other is read. Characters are read one at a time, and the loop ends when
			// read returns -1 at end of stream.
			Thread t1 = new Thread(new Runnable() {
				public void run() {
					char[] ca = new char[1];
					int read = 0;
					while (read >= 0) {

						try {
							read = stdout.read(ca);
						} catch (IOException e) {
							e.printStackTrace();
							System.out.println("t1 terminating because of exception");
							return;
						}

						if (read > 0) {
							stdoutBuffer.append(ca, 0, read);
						}
					}
				}
			});

			Thread t2 = new Thread(new Runnable() {
				public void run() {
					char[] ca = new char[1];
					int read = 0;
					while (read >= 0) {

						try {
							read = stderr.read(ca);
						} catch (IOException e) {
							e.printStackTrace();
							System.out.println("t2 terminating because of exception");
							return;
						}

						if (read > 0) {
							stderrBuffer.append(ca, 0, read);
						}
					}
				}
			});

			t1.start();
			t2.start();

			// The readers start before input is pushed, so the child can produce output while it
			// is fed. Closing stdin tells the child that input has ended.
			if (inputEnabled && stdinText != null) {
				if (verbose) {
					System.out.println("pushing ["+stdinText+"]");
				}
				try {
					stdin.write(stdinText);
					stdin.flush();
					stdin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			try {
				// A child that never ends delays the call by at most about 6.1 s here: 5 s for
				// stdout, 1 s for stderr and 100 ms more.
				t1.join(5000);
				t2.join(1000);
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			int terminationStatus = -999;
			try {
				// exitValue throws IllegalThreadStateException while the child is alive, and that
				// is the cue to destroy it and keep -999.
				terminationStatus = process.exitValue();
			} catch (IllegalThreadStateException n) {
				// still running: kill it
				process.destroy();
				process = null;
			}

			try {
				// Untimed joins let both readers finish appending before the buffers are reported
				// or returned.
				t1.join();
				t2.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			exitCode = terminationStatus;
			if (terminationStatus == 0) {
				operationSucceeded = true;
			}
			if (process != null) {
				process.destroy();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		if (verbose) {
			System.out.println("ProcessUtilities.exec results:");
			System.out.println("   terminationStatus = "+exitCode);
			System.out.println("   stdout = ["+stdoutBuffer.toString()+"]");
			System.out.println("   stderr = ["+stderrBuffer.toString()+"]");
		}

		return operationSucceeded;
	}

	public void setQuiet(boolean quiet) {
		verbose = !quiet;
	}
}
