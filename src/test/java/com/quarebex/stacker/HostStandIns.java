package com.quarebex.stacker;

import com.quarebex.stacker.gui.MainFrame;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test support: installs the host stand-ins of stubs/ (stubs/setup.sh) in the program's
 * application root, and starts the update-server stand-in on a free port of 127.0.0.1.
 */
public class HostStandIns {

	static File repo() {
		return new File(System.getProperty("basedir", System.getProperty("user.dir"))).getAbsoluteFile();
	}

	/** Runs stubs/setup.sh for MainFrame.getApplicationRootDirectory() and returns that root. */
	public static File install() throws Exception {
		File root = MainFrame.getApplicationRootDirectory();
		Process p = new ProcessBuilder("bash", new File(repo(), "stubs/setup.sh").getPath(), root.getPath())
				.inheritIO().start();
		if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
			throw new IllegalStateException("stubs/setup.sh failed for " + root);
		}
		return root;
	}

	/** The running stand-in server; close() stops it. */
	public static class UpdateServer implements AutoCloseable {
		public final Process process;
		public final String base;

		UpdateServer(Process process, String base) {
			this.process = process;
			this.base = base;
		}

		public void close() throws Exception {
			process.destroy();
			process.waitFor(10, TimeUnit.SECONDS);
		}
	}

	/** Starts stubs/update_server.py with the given options, e.g. "--version", "2.0". */
	public static UpdateServer startUpdateServer(String... options) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList("python3",
				new File(repo(), "stubs/update_server.py").getPath(), "--port", "0"));
		cmd.addAll(Arrays.asList(options));
		Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line = out.readLine(); // "listening on <port>"
		if (line == null || !line.startsWith("listening on ")) {
			p.destroy();
			throw new IllegalStateException("update server did not start: " + line);
		}
		return new UpdateServer(p, "http://127.0.0.1:" + line.substring("listening on ".length()).trim());
	}
}
