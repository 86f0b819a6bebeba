/*
 * Copies image metadata from one of the project's readable JPEG or TIFF source images into a saved
 * output file, running the bundled ExifTool twice through a blank intermediate file. propagate
 * picks the source and makes a 48x48 blank temp image of the matching kind. It then runs a copy
 * phase, which moves source tags into the temp file, and a write phase, which moves the temp
 * file's tags into the target. Each phase writes an argument file, then calls startExifTool and
 * checkProcessResult in turn; these share process, processFinished, errorOutput and attemptsLeft.
 * A run is retried only when ExifTool's error stream reports a temporary-file rename error.
 */
package com.quarebex.stacker.engine.exif;

import com.quarebex.util.ArrayFactory;
import com.quarebex.util.TextUtils;
import com.quarebex.stacker.engine.PreviewCache;
import com.quarebex.stacker.engine.Project;
import com.quarebex.stacker.gui.ComputerConfiguration;
import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.PreferenceDefaults;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;

import javax.imageio.ImageIO;

public class ExifPropagator {

	Project	engine;
	String	sourcePath;
	String	targetPath;

	Process	process;
	boolean	processStarted;
	/**
	 * Written by the wait thread and polled by both drain threads, so it is volatile to make the
	 * change visible across threads.
	 */
	volatile boolean	processFinished;
	Thread	waitThread;
	Thread	errorThread;
	Thread	outputThread;
	File	argsFile;
	File	tempFile;
	
	String[] toolArgs;
	
	File	thumbnailFile	= null;
	/**
	 * Whole error stream of the latest run, with lines joined without separators;
	 * checkProcessResult searches it for the rename error.
	 */
	String errorOutput;
	/**
	 * Remaining ExifTool runs in the current phase; reset from preferences before each phase and
	 * lowered or zeroed only by checkProcessResult.
	 */
	int		attemptsLeft;
	

	public ExifPropagator(Project e) {
		engine = e;
	}

	public void setThumbnailFile(File f) {
		thumbnailFile	= f;
	}

	/**
	 * Does nothing when no suitable source image is found; failures are printed rather than
	 * thrown, and the finally block deletes the argument and temp files even when a step throws.
	 */
	public void propagate(String p) {
		targetPath	= p;

		this.findSourceImage();
		if (sourcePath != null) 
		try {
            createExifTempFile();
			if (tempFile != null) {
				buildCopyArgs();
				// copy EXIF tags to temp file
				attemptsLeft	= Project.getPreferences().getInt(PreferenceDefaults.saveImagePropagateExifAttemptsLimitKey);
				while (attemptsLeft > 0) {
					processStarted	= startExifTool();
					checkProcessResult(); }
				// The argument file is rebuilt for the next phase, so the copy-phase file is
				// removed here.
				argsFile.delete();
				// write EXIF tags from temp file to output image
                buildWriteArgs();
				// The write phase runs even when the copy phase failed, and it gets its own fresh
				// attempt budget.
				attemptsLeft	= Project.getPreferences().getInt(PreferenceDefaults.saveImagePropagateExifAttemptsLimitKey);
				while (attemptsLeft > 0) {
					processStarted	= startExifTool();
					checkProcessResult(); }
				argsFile.delete();
				tempFile.delete(); }}
		catch (Exception x) { x.printStackTrace(); }
		finally { if (argsFile != null) argsFile.delete(); if (tempFile != null) tempFile.delete(); }
	}

	// Create minimal blank image file
	// that provides a clean basis for writing EXIF
	private void createExifTempFile() {
		final int				tw = 48;
		final int				th = 48;
		BufferedImage	blankImage = ArrayFactory.newBufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
		Graphics2D		g2D	= blankImage.createGraphics();
		g2D.clearRect(0, 0, tw, th);
		g2D.finalize();
		boolean		saveJpg = false;
		// The temp file is JPEG for a .jpg or .jpeg source and TIFF otherwise, so the copied tags
		// land in a container of the same kind; on any write failure tempFile is left null and
		// propagate skips both phases.
		if (sourcePath.toLowerCase().endsWith(".jpg")
		||  sourcePath.toLowerCase().endsWith(".jpeg")) saveJpg = true;
		
		tempFile = null;
		try {
			if (saveJpg) {
				tempFile = createTempFile("ExifTags", ".jpg");
				ImageIO.write(blankImage, "JPG", tempFile); 
			} else {
				tempFile = createTempFile("ExifTags", ".tif");
				ImageIO.write(blankImage, "TIFF", tempFile);
			}
		} catch (Exception include) {
			System.out.println("*** Cannot create ExifTags file, problem caused by:");
			include.printStackTrace(System.out);
			tempFile = null;
		}
	}

	private File createTempFile(String prefix, String suffix) throws IOException {
		File temp = null;
		// On Windows the file goes under ProgramData\ImageStackerApp\tmp, whose directories are
		// created if absent; elsewhere the default temp directory is used and the canonical path
		// kept. The file is not deleted on exit, so callers remove it.
		if (ComputerConfiguration.isWindows()) {
			Path programData = Paths.get(System.getenv("ProgramData"));
			if (programData == null) programData = Paths.get("C:\\ProgramData"); // Default fallback
			Path tempDir = programData.resolve("ImageStackerApp").resolve("tmp");
			Files.createDirectories(tempDir);
			temp = Files.createTempFile(tempDir, prefix, suffix).toFile();
		} else {
			String p = File.createTempFile(prefix, suffix).getCanonicalPath();
			temp = new File(p);
		}
		System.out.println("EXIFPropagator temp file path = "+ temp.getPath());
		return temp;
	}

	/**
	 * Scans the project's source images in order and keeps the first one that exists, is readable
	 * and has a name ending in .jpg, .jpeg, .tif or .tiff, ignoring case; sourcePath stays null if
	 * none qualifies.
	 */
	private void findSourceImage() {
		sourcePath	= null;
		Vector<PreviewCache> pCaches = engine.getSourceImages();
		for (int i = 0; sourcePath == null && i < pCaches.size(); i += 1) {
			String s	= (pCaches.elementAt(i)).getSourceName();
			String sLc	= s.toLowerCase();
			if (sLc.endsWith(".jpg") || sLc.endsWith(".jpeg")
			||	sLc.endsWith(".tif") || sLc.endsWith(".tiff")) {
				File sf = new File(s);
				if (sf.exists() && sf.canRead()) {
					sourcePath	= s; }}}
		if (sourcePath == null) System.out.println("EXIF Propagator finds no TIFF or JPEG source images that can be read");
	}

	private void buildCopyArgs() {
		// Copies every tag plus the ICC profile groups and colour space from the source into the
		// temp file. The double-dash entries exclude ExifTool and File pseudo-tags, embedded
		// preview and thumbnail images and the IFD0 orientation, so those are not copied.
		argsFile = writeArgsFile(new String[] {
				"-overwrite_original", 	// Overwrite the destination file in place,
										// without renaming it to "*.original".
				"-e",
				"-tagsFromFile", this.sourcePath, 
				"-all:all",
				"-all:icc_profile",
				"-icc_profile:all",
				"-icc_header:all",
				"-icc_view:all",
				"-icc_meas:all",
				"-all:colorspace",
				"--ExifTool:all",		// Don't copy any ExifTool tags
				"--File:all",			// Don't copy any File tags
				"--all:previewimage",
				"--all:thumbnailimage",
				"--IFD0:Orientation",
				tempFile.getPath()
		});
	}

	private void buildWriteArgs() {
		// When a preference is off, its option becomes an empty string, and writeArgsFile skips
		// empty entries. With both off, the tool gets only -overwrite_original, -a, -tagsFromFile,
		// the temp path and the target.
		boolean iccProfile	= Project.getPreferences().getBoolean(PreferenceDefaults.copyIccProfileExternallyKey);
		boolean allExif		= Project.getPreferences().getBoolean(PreferenceDefaults.saveImagePropagateExifKey);
		String[] args = new String[] {
				"-overwrite_original", 	// Overwrite the destination file in place,
										// without renaming it to "*.original".
				"-a",					// There are many identical image tags in each of the
										// multiple TIFF directories. By default, ExifTool
										// copies only the first one unless other opions 
										// are specified.
				"-tagsFromFile", tempFile.getPath(),
				allExif ? "-all:all" : "",
				iccProfile ? "-icc_profile" : "",
				targetPath
		};

		// A thumbnail replaces the whole list. It always copies all tags, ignores both preferences
		// and, through the "<" syntax, sets ThumbnailImage from the contents of that file.
		if (thumbnailFile != null) {
			args = new String[] {
					"-overwrite_original", 	// Overwrite the destination file in place,
					// without renaming it to "*.original".
					"-a",					// There are many identical image tags in each of the
					// multiple TIFF directories. By default, ExifTool
					// copies only the first one unless other options
					// are specified.
					"-ThumbnailImage=<" + thumbnailFile.getAbsolutePath(),
					"-tagsFromFile", tempFile.getPath(),
					"-all:all",
					targetPath
			};
		}

		argsFile = writeArgsFile(args);
	}

	private boolean startExifTool() {
		boolean processStarted = false;               // Assume failure
		File ourDir = MainFrame.getApplicationRootDirectory(); // Application main folder
		String[] cmdArgs = null;                      // Full command list for process
		// Picks the bundled Windows executable or, on macOS and Linux, the bundled Perl script run
		// by /usr/bin/perl. The six extra slots hold the UTF-8 charset options for tag values and
		// file names, and the -@ option that makes ExifTool read its remaining arguments from
		// argsFile.
		if (ComputerConfiguration.isWindows()) {
			cmdArgs = new String[] {
					ourDir.getPath() + "\\exiftool\\exiftool.exe"   // exiftool.exe
			};
		}
		if (ComputerConfiguration.isMacOSX()) {
			cmdArgs = new String[] {
					"/usr/bin/perl",                        // Perl interpreter
					ourDir.getPath() + "/exiftool/exiftool" // Bundled exiftool script
			};
		}
		if (ComputerConfiguration.isLinux()) {
			cmdArgs = new String[] {
					"/usr/bin/perl",                        // Perl interpreter
					ourDir.getPath() + "/exiftool/exiftool" // Bundled exiftool script
			};
		}
		String[] args = new String[cmdArgs.length + 6]; // Full arg list with exiftool options added
		int iArg = 0;                                    // Argument index
		for (; iArg < cmdArgs.length; iArg += 1) {       // Iterate over command+args, if any
			args[iArg] = cmdArgs[iArg]; }                // Copy
		args[iArg++] = "-charset";                       // ExifTool character set
		args[iArg++] = "UTF8";
		args[iArg++] = "-charset";                       // File name encoding
		args[iArg++] = "FileName=UTF8";
		args[iArg++] = "-@";                             // Argument file follows
		args[iArg]   = argsFile.getAbsolutePath();       // Argument file
		// Every element, including the program path and the argument file path, passes through
		// TextUtils.urlDecode before launch.
		for (int ii = 0; ii < args.length; ii += 1) {
			args[ii] = TextUtils.urlDecode(args[ii]); }
		try {
			System.out.println("Starting external process for EXIF propagation");
			process = Runtime.getRuntime().exec(args); // We're on our way!
			System.out.println("External process started");
			processFinished	= false;
			// The wait thread calls waitFor again after any interrupt until the process ends, then
			// sets processFinished, which lets the drain threads stop.
			waitThread	= new Thread() {
				public void run() {
					while (processFinished == false) {
						try {
							process.waitFor();
							System.out.println("Saw external process complete");
							processFinished	= true; }
						catch (InterruptedException e) { }}}};
			System.out.println("Starting wait-for thread.");
			waitThread.start();
			// Both output streams are read on their own threads so the child does not stall on a
			// full pipe buffer. Each reader keeps looping while the process runs or lines remain,
			// and stops once readLine returns null and processFinished is set.
			errorThread	= new Thread() {
				public void run() {
					errorOutput	= "";
					InputStream is = process.getErrorStream();
					BufferedReader isr = new BufferedReader(new InputStreamReader(is));
					String line;
					try {
						while (((line = isr.readLine()) != null) || (processFinished == false)) {
							if (line != null) {
								System.out.println("From EXIF propagator error stream: "+ line);
								errorOutput = errorOutput + line; }}}
					catch (IOException e) { System.out.println("Received IOException on EXIF propagator error stream."); }
					System.out.println("Drain-errors thread terminating.");
				}};
			System.out.println("Starting drain-errors thread.");
			errorThread.start();
			outputThread	= new Thread() {
				public void run() {
					InputStream is = process.getInputStream();
					BufferedReader isr = new BufferedReader(new InputStreamReader(is));
					String line;
					try {
						while (((line = isr.readLine()) != null) || (processFinished == false)) {
							if (line != null) System.out.println("From EXIF propagator: "+ line); }}
					catch (IOException e) { System.out.println("Received IOException on EXIF progator output stream."); }
					System.out.println("Drain-output thread terminating.");
				}};
			System.out.println("Starting drain-output thread.");
			outputThread.start();
			// True only once the process and all three threads are launched; an IOException from
			// exec leaves it false and starts no threads.
			processStarted = true;                      // Note successful startup
		} catch (IOException e) {                     // Something went wrong
			System.out.println("EXIFPropagator unable to execute external program."); }
		return processStarted;
	}

	/**
	 * Joins the wait and drain threads so the process has ended and errorOutput is complete before
	 * exitValue and the error text are read.
	 */
	private void checkProcessResult() {
		System.out.println("waitforPropagationComplete sees mExternalProcessSuccessfullyStarted = "+ processStarted);
		if (processStarted) {
			while (waitThread.isAlive()) {
				try { waitThread.join(); }
				catch (InterruptedException e) { }}
			while (errorThread.isAlive()) {
				try { errorThread.join(); }
				catch (InterruptedException e) { }}
			while (outputThread.isAlive()) {
				try { outputThread.join(); }
				catch (InterruptedException e) { }}
			System.out.println("All threads now joined.");
		}
		if (!processStarted) {
			attemptsLeft	= 0;
			return; }
		if (process.exitValue() == 0) {
			attemptsLeft	= 0;
		} else {
			// Example: with a limit of 3 and the rename error on every run, attemptsLeft goes 3,
			// 2, 1, 0 over three runs, and the third run prints the trace below.
			if (errorOutput.contains("Error renaming temporary file to")) {
				attemptsLeft--;
				System.out.println("Retrying exiftool due to 'Error renaming temporary file', attempts remaining = "+ attemptsLeft);
			} else {
				// some other error
				attemptsLeft	= 0;
			}
			if (attemptsLeft == 0) {
				// The exception is only printed, not thrown, when the last attempt fails.
				new RuntimeException("EXIFPropagator result status = " + process.exitValue() + ". ").printStackTrace();
			}
			// The arguments are logged after every failed run, whether it will be retried or not.
			logToolArgs();
		}

	}

	/**
	 * Records the arguments for logging, then writes each non-empty one on its own line of a UTF-8
	 * temp file for ExifTool's -@ option; returns null if the file cannot be created or written.
	 */
	private File writeArgsFile(String[] args) {
		toolArgs	= args;
		logToolArgs();

		File dst = null;
		try {
			// Create the file
			dst = createTempFile("zsexifargs", ".tmp");
			BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dst), "UTF-8"));
			// Write the args
			for (int aa = 0; aa < args.length; aa += 1) {
				String arg = args[aa];
				if (!arg.equals("")) {
					for (int aaa = 0; aaa < arg.length(); aaa += 1) w.write(arg.charAt(aaa));
					w.newLine(); }
			}
			w.close();
		} catch (Exception e) {
			e.printStackTrace();
			dst	= null; }
		return dst;
	}

	/**
	 * Prints the list last passed to writeArgsFile.
	 */
	private void logToolArgs() {
		System.out.println("--- begin ExifTool arguments ---");
		for (String arg : toolArgs) {
			System.out.println("    "+ arg); }
		System.out.println("--- end ExifTool arguments ---");
	}

}
