package com.quarebex.stacker.gui;

import com.quarebex.util.ProcessRunner;

/**
 * Runs commands via sudo, passing the stored password on standard input.
 */
public class SudoManager
{
	/**
	 * Only validatePassword uses this field; runWithSudo writes the same path directly.
	 */
	String sudoPath = "/usr/bin/sudo";
	/**
	 * Holds the last runWithSudo call. The getters below need runWithSudo to have run first;
	 * validatePassword does not update this field.
	 */
	ProcessRunner process = null;
	String password = "";

	// ====================================================================
	/**
	 * Stores the password and checks it by listing /bin/ls through sudo.
	 * Returns true if that command succeeds.
	 */
	public boolean validatePassword(String p)
	{
		boolean result = false;
		// The password is stored before the check, so it stays in place even when the check fails.
		password = p;
		ProcessRunner foo = new ProcessRunner();
		foo.setQuiet(true);
		// -S makes sudo read the password from standard input. -k drops any cached credentials, so
		// the password is always checked.
		foo.setStdin(password + "\n");
		foo.run(
				new String[]
						{sudoPath, "-k", "-S",
								"/bin/ls", "/bin/ls"});
		int resultCode = foo.getTerminationStatus();
		System.out.println("in setPassword, getStdout = ["+ foo.getStdout()+ "]");
		// Success needs exit status 0 and output containing "/bin/ls", which is what listing that
		// file prints.
		if ((resultCode == 0) &&
			foo.getStdout().contains("/bin/ls"))
		{
			result = true;
		}
		return result;
	} // validatePassword

	// ====================================================================
	/** Return the most recently returned stdout from the OS */
	public String getStdout()
	{
		return process.getStdout();
	} // getStdout

	// ====================================================================
	/** Return the most recently returned stderr from the OS */
	public String getStderr()
	{
		return process.getErrorOutput();
	} // getStderr

	// ====================================================================
	/** Return the most recently returned termination status from the OS */
	public int getTerminationStatus()
	{
		return process.getTerminationStatus();
	} // getTerminationStatus

	// ====================================================================
	/** Run the given array of strings as a command issued via Sudo */
	public boolean runWithSudo(String command[])
	{
		boolean result = false;
		// Three leading slots hold sudo and its options, so {"/usr/bin/touch", "/x"} becomes five
		// elements.
		String realCommandArray[] = new String[command.length + 3];
		int arrayIndex = 0;
		realCommandArray[arrayIndex++] = "/usr/bin/sudo";
		realCommandArray[arrayIndex++] = "-k";
		realCommandArray[arrayIndex++] = "-S";
		for (int loopIndex = 0; loopIndex < command.length; loopIndex++)
		{
			realCommandArray[loopIndex + 3] = command[loopIndex];
		}
		System.out.println("SudoManager trying this operation: ");
		for (int i2 = 0; i2 < realCommandArray.length; i2++)
			System.out.println("   " + realCommandArray[i2]);

		process = new ProcessRunner();
		process.setQuiet(true);
		// The stored password is sent on every call, because -k forces sudo to ask again.
		process.setStdin(password + "\n");
		process.run(realCommandArray);
		
		int errorCode = getTerminationStatus();

		System.out.println("SudoManager:sudo results:");
		System.out.println("   terminationStatus = "+ errorCode);
		System.out.println("   stderr = [" + getStderr() + "]");
		System.out.println("   stdout = [" + getStdout() + "]");
		
		// Only exit status 0 counts as success; stderr is just printed.
		if (errorCode == 0)
		{
			result = true;
		}
		return result;
	} // runWithSudo
	
	// ====================================================================
	public static void runSudoTest(String args[])
	{
		SudoManager sm = new SudoManager();
		String testCommand[] =
			new String[]{"/usr/bin/touch", "/usr/local/lib/foo"};
		boolean result = sm.runWithSudo(testCommand);
		System.out.println("without password, result = "+ result);
		System.out.println("termination status = "+
				sm.getTerminationStatus());
		System.out.println("stdout = ["+ sm.getStdout()+ "]");
		System.out.println("stderr = ["+ sm.getStderr()+ "]");
		System.out.println("specifying junk password gives "+
				sm.validatePassword("XXXX"));
		boolean result2 = sm.runWithSudo(testCommand);
		System.out.println("with password, result = "+ result2);
		System.out.println("termination status = "+
				sm.getTerminationStatus());
		System.out.println("stdout = ["+ sm.getStdout()+ "]");
		System.out.println("stderr = ["+ sm.getStderr()+ "]");
	} // runSudoTest
} // class SudoManager
