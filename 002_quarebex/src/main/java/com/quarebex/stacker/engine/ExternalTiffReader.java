/*
 * Reads a TIFF by running a helper program for the platform, which converts it into a cached file,
 * and then parses that file. startConversion reuses a readable cached file named from the MD5 hex
 * of sourcePath plus .zsi. If there is none, it launches the helper and three threads: one waits
 * for the process, and two drain its error and output streams. The output thread sets
 * conversionSucceeded when it sees "successful completion". waitAndReadFile must be called next;
 * it joins the threads and, on success, reads an ASCII header, an optional ICC profile and the raw
 * pixel bytes that the getters return.
 */
package com.quarebex.stacker.engine;

import com.quarebex.stacker.gui.ComputerConfiguration;
import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.util.GuiProperties;
import com.quarebex.util.TextUtils;

import java.awt.color.ICC_Profile;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public class ExternalTiffReader
{
  /**
   * Number of bytes in one header line that lineBuffer can hold.
   */
  static int bufferSize = 1000;
  /**
   * Byte values that readHeaderLine compares with the results of stream.read.
   */
  static int newline = (byte)'\n';
  static int carriageReturn = (byte)'\r';
  Project owner;
  byte[] lineBuffer = new byte[bufferSize];
  boolean littleEndian;
  byte[] pixelData;
  int imageWidth;
  int imageHeight;
  int samplesPerPixel;
  int bitsPerSample;
  String sourcePath;
  File convertedFile;
  /**
   * Set by waitAndReadFile to the result of readTiffData.
   */
  boolean readComplete = false;
  ICC_Profile iccProfile;
  BufferedInputStream tiffStream;
  Process converterProcess;
  /**
   * True once the helper process was launched; waitAndReadFile joins the threads only in that
   * case.
   */
  boolean conversionStarted;
  /**
   * Set by waitThread when the process exits. The drain threads keep reading until this is set and
   * their stream has ended.
   */
  volatile boolean processCompleted;
  /**
   * True for a reused cached file, or when the helper printed the success line.
   */
  boolean conversionSucceeded;
  Thread waitThread;
  Thread outputThread;
  Thread errorThread;

  ExternalTiffReader(Project owner, String sourcePath)
  {
    super();
    this.owner = owner;
    this.sourcePath = sourcePath;
  }

  /**
   * Uses the same name rule as startConversion. The directory comes from the project when there is
   * one, and from the application temp directory otherwise.
   */
  public void deleteConvertedFile()
  {
    String md5PathedFileName = TextUtils.md5Hex(sourcePath)+".zsi";
    File cachedSourceDir = MainFrame.getApplicationTempDirectory();
    if (owner != null) {
      cachedSourceDir = owner.getCachedSourceDir(false);
    }
    if (cachedSourceDir != null) {
      convertedFile = new File(cachedSourceDir, md5PathedFileName);
      convertedFile.delete();
    }
  }

  /**
   * Executes the external converter; since this is a time consuming task,
   * this method does not wait for the conversion to successfully complete
   * before returning.  To cause the caller to wait, see method
   * {@link #waitAndReadFile()}.
   */
  public void startConversion()
  {
    String md5PathedFileName = TextUtils.md5Hex(sourcePath)+".zsi";
    File cachedSourceDir = MainFrame.getApplicationTempDirectory();
    if (owner != null) {
      cachedSourceDir = owner.getCachedSourceDir(true);
    }
    // The same sourcePath always maps to the same cache name, so a later call can reuse an earlier
    // conversion.
    convertedFile = new File(cachedSourceDir, md5PathedFileName);
    // The cache file is removed when the JVM exits.
    convertedFile.deleteOnExit();
    System.out.println("converted file path = "+convertedFile.getPath());
    // A readable cached file counts as success without starting the helper. conversionStarted
    // stays false, so waitAndReadFile reads the file at once.
    if (convertedFile.exists() && convertedFile.canRead()) {
      conversionSucceeded = true;
    } else {
      // Any unreadable leftover is removed before the helper writes a new file.
      convertedFile.delete();
      conversionStarted = startExternalConverter();
    }
  }

  /**
   * Waits for the external converter to complete its work, then
   * reads the converted file if the conversion succeeded and records
   * whether the read was successful.
   */
  public void waitAndReadFile()
  {
    System.out.println("waitforConversionCompleteAndReadFile sees mExternalProcessSuccessfullyStarted = "+conversionStarted);
    // Threads exist only when the helper was started, so for a cached file this block is skipped.
    if (conversionStarted) {
      while (waitThread.isAlive()) {
        try {
          waitThread.join();
        } catch (InterruptedException ex) {
        }
      }
      while (errorThread.isAlive()) {
        try {
          errorThread.join();
        } catch (InterruptedException ex) {
        }
      }
      // Joining the output thread ensures that conversionSucceeded holds its final value before it
      // is tested below, and that a failed run's file has already been deleted.
      while (outputThread.isAlive()) {
        try {
          outputThread.join();
        } catch (InterruptedException ex) {
        }
      }
      System.out.println("All threads now joined, mExternalProcessNormalCompletion = "+this.conversionSucceeded+".");
    }
    if (this.conversionSucceeded) {
      System.out.println("entering readFile()");
      readComplete = readTiffData();
    }
  }

  boolean isReadComplete() {
    return readComplete;
  }

  public int getImageWidth()
  {
    return imageWidth;
  }

  public int getImageHeight()
  {
    return imageHeight;
  }

  public byte[] getPixelData()
  {
    return pixelData;
  }

  /**
   * Counts whole bytes, so 16 bits gives 2; a bit count that is not a multiple of 8 rounds down.
   */
  public int getBytesPerSample()
  {
    return bitsPerSample/8;
  }

  public int getSamplesPerPixel()
  {
    return samplesPerPixel;
  }

  public boolean isLittleEndian()
  {
    return littleEndian;
  }

  public ICC_Profile getIccProfile()
  {
    return iccProfile;
  }

  /** Reads a line from the header.  Ends at newline, not including
   * the newline in the string that is returned.  The header is
   * presumed ASCII.  Returns null if an IOException occurred or
   * the end of the stream was reached before any byte of the line.
   */
  private String readHeaderLine()
  {
    String result = null;
    int inputByte;
    int k = 0;
    try {
      // Carriage returns are dropped, so CRLF and LF lines give the same text. The loop ends at a
      // newline or at the end of the stream.
      while ((inputByte = tiffStream.read()) != newline && inputByte != -1) {
        if (inputByte != carriageReturn) {
          lineBuffer[k++] = (byte) inputByte;
        }
      }
      // End of stream with nothing read means there are no more lines; a last line without a
      // newline is still returned.
      if (inputByte == -1 && k == 0) {
        return null;
      }
      result = new String(lineBuffer, 0, k, "US-ASCII");
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    return result;
  }

  /**
   * Invokes an external process to read the source TIFF in a different native process
   * and thread from the main Java VM.
   * @return true if external converter started successfully.
   */
  private boolean startExternalConverter()
  {
    boolean success = false;
    File rootDir = MainFrame.getApplicationRootDirectory();
    // Uses the Windows name by default; the Mac and Linux checks replace it.
    String tiffReadFileName = "tiffReadZS.exe";
    if (ComputerConfiguration.isMacOSX()) {
      tiffReadFileName = "tiffReadZS.zsmac";
    }
    if (ComputerConfiguration.isLinux()) {
      tiffReadFileName = "tiffReadZS.zslinux";
    }
    File tiffReadFile = new File(rootDir, tiffReadFileName);
    String tiffReadFilePath = TextUtils.urlDecode(tiffReadFile.getAbsolutePath());
    // Scratch file next to the cache file; it is passed to the helper and deleted by waitThread
    // when the process ends.
    final File tmpFile = new File(convertedFile.getParentFile(), convertedFile.getName()+".tmp.tiff");
    // Arguments in order: helper path, -d, destination cache file, source TIFF, scratch file.
    final String[] command = new String[] { tiffReadFilePath, "-d", convertedFile.getPath(),
        sourcePath, tmpFile.getPath() };
    try {
      System.out.println("Starting external process");
      converterProcess = Runtime.getRuntime().exec(command);
      System.out.println("External process started");
      processCompleted = false;
      waitThread = new Thread() {public void run()
        {
          // waitFor is retried after an interrupt until the process has really ended.
          while (!processCompleted) {
            try {
              converterProcess.waitFor();
              System.out.println("Saw external process complete");
              processCompleted = true;
              tmpFile.delete();
            } catch (InterruptedException ex) {
            }
          }
        }
      };
      System.out.println("Starting wait-for thread.");
      waitThread.start();
      errorThread = new Thread() {public void run() {
        InputStream errStream = converterProcess.getErrorStream();
        BufferedReader errReader = new BufferedReader(new InputStreamReader(errStream));
        String inLine;
        try {
          // Keeps looping while the process runs, even after readLine returns null at the end of
          // the stream, and stops only when both hold.
          while ((inLine = errReader.readLine()) != null || !processCompleted) {
            if (inLine != null) {
              System.out.println("From external converter error stream: "+inLine);
            }
          }
        } catch (IOException ex) {
          System.out.println("Received IOException on external converter error stream.");
        }
        System.out.println("Drain-errors thread terminating.");
      }};
      System.out.println("Starting drain-errors thread.");
      errorThread.start();
      // Cleared before the output thread starts, so that only a success line from this run can set
      // it.
      conversionSucceeded = false;
      outputThread = new Thread() {public void run() {
        InputStream outStream = converterProcess.getInputStream();
        BufferedReader outReader = new BufferedReader(new InputStreamReader(outStream));
        String inLine;
        try {
          while ((inLine = outReader.readLine()) != null || !processCompleted) {
            if (inLine != null) {
              System.out.println("From external converter: "+inLine);
              // The helper reports success only through this text on its standard output.
              if (inLine.contains("successful completion")) {
                conversionSucceeded = true;
              }
            }
          }
        } catch (IOException ex) {
          System.out.println("Received IOException on external converter output stream.");
        }
        // A run without the success line leaves no cache file, so a later startConversion launches
        // the helper again.
        if (!conversionSucceeded) {
          convertedFile.delete();
          System.out.println("Deleted "+convertedFile.getPath()+" due to no successful conversion.");
        }
        System.out.println("Drain-output thread terminating.");
      }};
      System.out.println("Starting drain-output thread.");
      outputThread.start();
      // True means the process and the threads started, not that the conversion succeeded.
      success = true;
    } catch (IOException ex) {
      System.out.println("ExternalTiffReader unable to execute external converter.");
    }
    return success;
  }

  /**
   * After the external conversion program has completed the conversion
   * successfully, reads the converted TIFF file (saved in its own format)
   * from a temporary directory.
   * @return true if everything succeeded.
   */
  private boolean readTiffData()
  {
    boolean success = false;
    Vector iccBytes = new Vector();
    try {
      tiffStream = new BufferedInputStream(new FileInputStream(convertedFile));
      // Header layout: ASCII lines up to one that contains startPixelData. Lines starting with
      // ICCProfileDataLine carry a quoted list of integers, which are joined into the profile
      // bytes. All other lines are joined with commas and parsed by GuiProperties. The pixel bytes
      // follow right after the marker line.
      StringBuffer lines = new StringBuffer();
      String lastLine;
      int debugLinesRead = 0;
      while ((lastLine = readHeaderLine()) != null) {
        if (lastLine.contains("startPixelData")) {
          break;
        }
        // Only the first 15 header lines are echoed.
        if (debugLinesRead < 15) {
          System.out.println(lastLine);
          debugLinesRead++;
        }
        if (lastLine.startsWith("ICCProfileDataLine")) {
          // Takes the text between the first pair of double quotes.
          int quote1 = lastLine.indexOf("\"")+1;
          int quote2 = lastLine.indexOf("\"", quote1);
          String numbersForLine = lastLine.substring(quote1, quote2);
          int newBytes[] = TextUtils.parseIntArray(numbersForLine);
          for (int k = 0; k < newBytes.length; k++) {
            Integer element = new Integer(newBytes[k]);
            iccBytes.add(element);
          }
        } else {
          lines.append(lastLine);
          lines.append(",");
        }
      }
      byte[] iccProfileBytes = new byte[iccBytes.size()];
      for (int k = 0; k < iccProfileBytes.length; k++) {
        // byteValue keeps the low 8 bits, so 255 is stored as -1.
        iccProfileBytes[k] = ((Integer)iccBytes.get(k)).byteValue();
      }
      iccProfile = null;
      if (iccProfileBytes.length > 0) {
        try {
          iccProfile = ICC_Profile.getInstance(iccProfileBytes);
        } catch (IllegalArgumentException ex) {
          System.out.println("Invalid ICC Profile, retrying with one byte removed.");
          byte[] shrunkenProfileBytes = new byte[iccProfileBytes.length-1];
          for (int k = 0; k < shrunkenProfileBytes.length; k++) {
            shrunkenProfileBytes[k] = iccProfileBytes[k];
          }
          try {
            iccProfile = ICC_Profile.getInstance(shrunkenProfileBytes);
            System.out.println("retry was successful");
          } catch (IllegalArgumentException ex2) {
            System.out.println("Invalid ICC Profile, continuing without it.");
          }
        }
      }
      GuiProperties properties = new GuiProperties(lines.toString());
      properties.list(System.out);
      littleEndian = properties.getBoolean("LittleEndian");
      imageWidth = properties.getInt("ImageWidth");
      imageHeight = properties.getInt("ImageHeight");
      bitsPerSample = properties.getInt("BitsPerSample");
      samplesPerPixel = properties.getInt("SamplesPerPixel");
      // Total sample bytes. For example, 4000 by 3000 pixels with 3 samples of 16 bits gives
      // 4000*3000*3*2 = 72,000,000.
      int totalBytes = imageWidth*imageHeight*samplesPerPixel*(bitsPerSample/8);
      pixelData = new byte[totalBytes];
      System.out.println("totalBytes="+totalBytes);
      int readSoFar = 0;
      // Reads at most 1,000,000 bytes per call and repeats, since read may return fewer bytes than
      // asked. The loop stops at the end of the stream.
      do {
        int toRead = totalBytes-readSoFar;
        if (toRead > 1000000) {
          toRead = 1000000;
        }
        int readNow = tiffStream.read(pixelData, readSoFar, toRead);
        if (readNow == -1) {
          break;
        }
        readSoFar += readNow;
      } while (readSoFar != totalBytes);
      System.out.println("readSoFar = "+readSoFar);
      success = (readSoFar == totalBytes);
    } catch (FileNotFoundException ex) {
      ex.printStackTrace();
    } catch (IOException ex) {
      ex.printStackTrace();
    } finally {
      if (tiffStream != null) {
        try {
          tiffStream.close();
        } catch (IOException ex) {
        }
      }
    }
    return success;
  }
}
