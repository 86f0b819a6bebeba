/*
 * Copies metadata from one of the stack's readable JPEG or TIFF input frames into an output image
 * by running ExifTool twice as an external process. propagate picks the first such frame, writes a
 * blank 48x48 placeholder in the source's format and has ExifTool copy the source's tags into it;
 * a second run then copies tags from the placeholder into the target. Each run reads its options
 * from a temporary argument file passed with -@, while helper threads wait for the process and
 * echo its output. argsFile, args and process are overwritten by each run, so the steps must stay
 * in this order.
 */
package com.quarebex.stacker.engine.exif;

import com.quarebex.util.ArrayFactory;
import com.quarebex.debug.StringUtil;
import com.quarebex.stacker.engine.InputImage;
import com.quarebex.stacker.engine.StackProject;
import com.quarebex.stacker.gui.ComputerConfiguration;
import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.PreferenceKeys;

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
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Launches ExifTool as an external process in order to copy ICC profile and other metadata
 * from a readable JPEG or TIFF source frame to a target image.
 */
public class ExifPropagator 
	{
	StackProject stack;
	
	String sourcePath;    // path to the image from which we will pick up metadata
	String targetPath;    // path to output image
	Process process;

	/** True once the external process has been successfully launched. */
	boolean externalStarted;

	/** True once the external ExifTool process has exited. */
	volatile boolean processFinished;

	Thread waitThread, errorThread, outputThread;

	/** File into which we write the arguments for ExifTool. */
	File argsFile;

	/** Small 48x48 image we create ourselves as a placeholder target for the metadata. */
	File placeholderFile;
	
	/**
	 * Arguments last handed to writeArgFile, kept so logArguments can print them again after a
	 * nonzero exit.
	 */
	String[] args;

	File thumbnailFile = null;
	
	public ExifPropagator(StackProject stack)
		{
		super();
		this.stack = stack;
		}

	/**
	 * Must be called before propagate for writeTargetTags to embed the thumbnail.
	 */
	public void setThumbnail(File thumbnailFile)
		{ this.thumbnailFile = thumbnailFile; }


	/**
	 * Run external processes that will:
	 * - create a placeholderFile,
	 * - copy the metadata from the source image into it,
	 * - copy that metadata from the placeholder into targetPath.
	 */
	public void propagate(String thisTargetPath)
		{
		targetPath = thisTargetPath;
		findSourceImage(); // sets sourcePath
		if (sourcePath != null)
			{
			try
				{
				createPlaceholderImage();
				copyTags();
				if (placeholderFile != null)
					{
					// Each run is fully awaited before its argument file is deleted, since
					// ExifTool reads that file; the second run also needs the placeholder the
					// first run filled, so the placeholder is removed last.
					externalStarted = startExifTool();
					waitForExifTool()	;
					argsFile.delete();
					writeTargetTags();
					externalStarted = startExifTool();
					waitForExifTool()	;
					argsFile.delete();
					placeholderFile.delete();
					}
				}
			catch (Exception e)
				{ e.printStackTrace(); }
			}
		}

	
	private void createPlaceholderImage()
		{
		int xSize = 48;
		int ySize = 48;
		BufferedImage image = ArrayFactory.newBufferedImage(xSize, ySize,
				BufferedImage.TYPE_INT_RGB);

		Graphics2D g = image.createGraphics();
		g.clearRect(0, 0, xSize, ySize);
		g.finalize();

		// The placeholder takes the source's format, JPEG for .jpg/.jpeg and TIFF otherwise
		// (findSourceImage only accepts .tif/.tiff besides those), so the copied tags land in the
		// same kind of container.
		boolean tagsIntoJPG = false;
		if (sourcePath.toLowerCase().endsWith(".jpg")
				|| sourcePath.toLowerCase().endsWith(".jpeg"))
			tagsIntoJPG = true;
		placeholderFile = null;
		try
			{
			if (tagsIntoJPG)
				{
				placeholderFile = File.createTempFile("ExifTags", ".jpg");
				ImageIO.write(image, "JPG", placeholderFile);
				}
			else
				{
				placeholderFile = File.createTempFile("ExifTags", ".tif");
				ImageIO.write(image, "TIFF", placeholderFile);
				}
			}
		catch (Exception e)
			{
			System.out.println("*** Cannot create ExifTags file, problem caused by:");
			e.printStackTrace(System.out);
			placeholderFile = null;
			}

		}

	private void findSourceImage()
		{
		sourcePath = null;
		Vector frames = stack.getFrames();

		// Stops at the first frame in getFrames order whose extension matches case-insensitively
		// and which exists and is readable; frames a.png, b.JPG, c.tif yield b.JPG.
		for (int i = 0; sourcePath == null && i < frames.size(); ++i)
			{
			String s = ((InputImage) frames.elementAt(i)).getPath();
			String p = s.toLowerCase();
			if (p.endsWith(".jpg") || p.endsWith(".jpeg") || p.endsWith(".tif")
					|| p.endsWith(".tiff"))
				{
				File f = new File(s);
				if (f.exists() && f.canRead())
					sourcePath = s;
				}
			}
		if (sourcePath == null)
			System.out
					.println("EXIF Propagator finds no TIFF or JPEG source images that can be read");

		}

	private void copyTags()
		{
		// First run: in ExifTool, -all:all plus the ICC and colorspace entries copy every group
		// including the profile, while each "--" entry excludes ExifTool and File pseudo-tags,
		// embedded preview and thumbnail images, and IFD0 Orientation. -e skips composite tags;
		// -overwrite_original keeps no backup copy.
		String[] argv =
			{	"-overwrite_original",
				"-e",
				"-tagsFromFile",
				sourcePath,
				"-all:all",
				"-all:icc_profile",
				"-icc_profile:all",
				"-icc_header:all",
				"-icc_view:all",
				"-icc_meas:all",
				"-all:colorspace",
				"--ExifTool:all",
				"--File:all",
				"--all:previewimage",
				"--all:thumbnailimage", 
				"--IFD0:Orientation",

				placeholderFile.getPath()};
		argsFile = writeArgFile(argv);
		}
	
	private void writeTargetTags()
		{
		// Preference outputImageFrame adds -all:all and menuItemAB adds -icc_profile; an unset
		// preference leaves an empty string that writeArgFile drops, so with neither set only
		// options and paths remain.
		boolean copyAllMetaData = StackProject.getPreferences().isPreferenceSet(PreferenceKeys.outputImageFrame);
		
		boolean copyICCProfile = StackProject.getPreferences().isPreferenceSet(PreferenceKeys.menuItemAB);
		
		String[] argv =
			{	"-overwrite_original",
				"-a",
				"-tagsFromFile",  
				placeholderFile.getPath(),
				copyAllMetaData ? "-all:all" : "",
				copyICCProfile ? "-icc_profile" : "",
				targetPath};
		// With a thumbnail the list is replaced outright: both preferences are ignored, all tags
		// are copied, and the "<" form makes ExifTool read the ThumbnailImage value from that
		// file.
		if (thumbnailFile != null)
			argv = new String[] 
			       {"-overwrite_original", 
			                          "-a", 
			        "-ThumbnailImage=<" + thumbnailFile.getAbsolutePath(), 
			        "-tagsFromFile", 
			        placeholderFile.getPath(), 
			        "-all:all", 
			        targetPath};
		
		argsFile = writeArgFile(argv);
		}
	

	/**
	 * Start the external ExifTool process together with threads that wait for it and drain its output.
	 */	 
	private boolean startExifTool()
		{
		boolean success = false;
		File dir = MainFrame.getApplicationRootDirectory();
		String[] progv = null;

		if (ComputerConfiguration.isWindows())
			/* ExifTool for Windows is an EXE and so needs no interpreter (e.g. perl.exe) */
			progv = new String[]	{dir.getPath() + "\\exiftool\\exiftool.exe"};
		if (ComputerConfiguration.isMacOSX())
			progv = new String[] {	"/usr/bin/perl", dir.getPath() + "/exiftool/exiftool"};
		if (ComputerConfiguration.isLinux())
			progv = new String[] {	"/usr/bin/perl", dir.getPath() + "/exiftool/exiftool"};

		// The tag arguments themselves are passed through the argument file.
		final int n = progv.length + (1 + 1) + (1 + 1) + (1 + 1);
		String[] argv = new String[n];

		int j = 0;
		for (int i = 0; i < progv.length; ++i)
			argv[j++] = progv[i];
		
		// Tells ExifTool to treat values and file names as UTF-8, the encoding writeArgFile uses.
		argv[j++] = "-charset";
		argv[j++] = "UTF8";
		argv[j++] = "-charset";
		argv[j++] = "FileName=UTF8";
		argv[j++] = "-@"; // read further arguments, one per line, from the following file
		argv[j++] = argsFile.getAbsolutePath();

		for (int i = 0; i < argv.length; ++i)
			argv[i] = StringUtil.urlDecode(argv[i]);

		try
			{
				System.out.println("Starting external process for EXIF propagation");
				process = Runtime.getRuntime().exec(argv);
				System.out.println("External process started");
			processFinished = false;
				
			waitThread = new Thread()
				{
				@Override
				public void run()
					{
					// Retries waitFor after an interrupt until exit, then sets the flag both drain
					// threads poll.
					while(!processFinished)
						try
							{
							process.waitFor();
                                System.out.println("Saw external process complete");
							processFinished = true;
							}
						catch (java.lang.InterruptedException e)
							{}
					}
				};
			System.out.println("Starting wait-for thread.");
			waitThread.start();

			errorThread = new Thread()
				{
				@Override
				public void run()
					{
					InputStream is = process.getErrorStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(is));
					try
						{
						String line;
						// A null read before processFinished is set just loops again; the loop
						// ends on the first null after the process has exited.
						while ((line = br.readLine()) != null || !processFinished)
							{
							if(line != null)
								System.out.println("From EXIF propagator error stream: " + line);
							}
						}
					catch (IOException e)
						{ System.out.println("Received IOException on EXIF propagator error stream."); }
					
					System.out.println("Drain-errors thread terminating.");
					}
				};
			System.out.println("Starting drain-errors thread.");
			errorThread.start();

			outputThread = new Thread()
				{
				@Override
				public void run()
					{
					InputStream is = process.getInputStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(is));

					try
						{
						String line;
						while ((line = br.readLine()) != null || !processFinished)
							{
							if(line != null)
								System.out.println("From EXIF propagator: " + line);
							}
						}
					catch (IOException e)
						{ System.out.println("Received IOException on EXIF progator output stream."); }
						
					System.out.println("Drain-output thread terminating.");
					}
				};
			System.out.println("Starting drain-output thread.");
			outputThread.start();

			success = true;
			} // end try
		
		catch (java.io.IOException e)
			{ System.out.println("EXIFPropagator unable to execute external program."); }
		
		return success;
		}

	
	/**
	 * Wait for the completion of the external process and its helper threads.
	 */
	private void waitForExifTool()
		{
		System.out.println("waitforPropagationComplete sees mExternalProcessSuccessfullyStarted = " + externalStarted);

		if(externalStarted)
			{
			// Each join is retried after an interrupt, so this returns only once all three helper
			// threads have ended.
			while(waitThread.isAlive())
				{
				try
					{ waitThread.join(); }
				catch (InterruptedException e)
					{}
				}
			while(errorThread.isAlive())
				{
				try
					{ errorThread.join(); }
				catch (InterruptedException e)
					{}
				}
			while(outputThread.isAlive())
				{
				try
					{ outputThread.join(); }
				catch (InterruptedException e)
					{}
				}

			System.out.println("All threads now joined.");
			}
		// A nonzero exit is reported with a printed, not thrown, exception plus the argument list,
		// and propagate carries on.
		if (externalStarted && process.exitValue() != 0)
			{
			new RuntimeException("EXIFPropagator result status = " + process.exitValue()).printStackTrace();
			logArguments();
			}
		}
	
	/**
	 * Write an array of command-line arguments to a file in "-@ argfile" format,
	 * one argument per line, skipping empty arguments.
	 */
	private File writeArgFile(String[] args)
		{
		this.args = args;
		logArguments();
			
		File file = null;
		BufferedWriter w;
		try
			{
			// A new temporary file per call; propagate deletes it once ExifTool has exited.
			file = File.createTempFile("zsexifargs", ".tmp");
			w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
			for(int i = 0; i < args.length; ++i)
				{
				String arg = args[i];
				// Empty entries come from unset preferences in writeTargetTags and are left out
				// instead of becoming blank lines.
				if(arg.equals(""))
					continue;
				for(int j = 0; j < arg.length(); ++j)
					w.write(arg.charAt(j));
				w.newLine();
				}
			w.close();
			}
			catch (Exception e)
				{
				e.printStackTrace();
				file = null;
				}
		
		return file;
		}

	private void logArguments()
		{
		System.out.println("--- begin ExifTool arguments ---");
		for(String arg : args)
			System.out.println("    " + arg);
		System.out.println("--- end ExifTool arguments ---");		
		}
	}
