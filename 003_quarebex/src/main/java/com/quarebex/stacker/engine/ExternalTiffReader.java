/*
 * Converts a TIFF by running an external, platform-specific converter process. The output is
 * cached in a file named from the MD5 of the source path. That file is then parsed: ASCII header
 * lines, holding properties and ICC profile data, up to a startPixelData marker, followed by raw
 * pixel bytes. Callers must call prepareConversion, then waitForConversion, and rely on the
 * getters only when isReadComplete is true. Three background threads share flags with the caller:
 * one waits for the process, and two drain its output streams. The stdout thread is the only place
 * that reports success.
 */
package com.quarebex.stacker.engine;

import com.quarebex.util.GuiProperties;
import com.quarebex.stacker.gui.ComputerConfiguration;
import com.quarebex.stacker.gui.MainFrame;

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

/**
 * An external TIFF reader class.  This class launches the tiffReadZS
 * external converter process and reads the resulting output file from
 * the converter.
 */
public class ExternalTiffReader {
  /**
   * Size in bytes of the reusable header line buffer.
   */
  static int bufferSize = 1000;
  /**
   * 10 and 13 are the ASCII codes for newline and carriage return.
   */
  static int separatorByte = 10;
  static int carriageReturn = 13;
  
  StackProject engine;
  byte[] mLineBuffer = new byte[bufferSize];
  boolean littleEndian;
  byte[] pixelData;
  int width;
  int height;
  int samplesPerPixel;
  int bitsPerSample;
  String sourceName;
  File convertedFile;
  boolean readComplete = false;
  ICC_Profile iccProfile;
  BufferedInputStream convertedStream;
  Process converterProcess;
  /**
   * True only when the process and all three threads were launched; only then does
   * waitForConversion join the threads.
   */
  boolean conversionStarted;
  /**
   * Set by waitThread once the process exits. The drain loops keep reading until this is set and
   * their stream has ended.
   */
  volatile boolean processFinished;
  /**
   * True when a readable cached file already exists, or when the converter's stdout reported
   * success.
   */
  boolean conversionSucceeded;
  Thread waitThread;
  Thread outputThread;
  Thread errorThread;
  

  /**
   * Construct the reader
   * @param engine The project that owns this reader
   * @param path The path to the source TIFF file
   */
  ExternalTiffReader(StackProject engine, String path) {
    this.engine = engine;
    sourceName = path;
  }
  
  /**
   * Start the conversion of the input file, unless a converted file
   * already exists.
   */
  public void prepareConversion() {
    // The same source path always maps to the same cache file. The project's cached-source folder
    // replaces the application temp directory whenever an engine is given.
    String outputName = com.quarebex.debug.StringUtil.md5(sourceName) + ".zsi";
    File parentFile = MainFrame.getApplicationTempDirectory();
    if (engine != null) {
      parentFile = engine.getCachedSourceFolder();
    }
    convertedFile = new File(parentFile, outputName);
    // Marks the cached output for deletion when the JVM exits.
    convertedFile.deleteOnExit();
    
    System.out.println("converted file path = " + convertedFile.getPath());
    // A readable existing file counts as already converted. No process is started and
    // conversionStarted stays false.
    if (convertedFile.exists() && convertedFile.canRead()) {
      conversionSucceeded = true;
    } else {
      // Removes any unreadable leftover before the converter writes to the same path.
      convertedFile.delete();
      conversionStarted = startConverter();
    }
  }
  
  /**
   * Wait for conversion to complete.  If we began execution of the external converter,
   * then we wait for the converter threads to all complete, and then, if the converter
   * was successful, we read it.
   */
  public void waitForConversion() {
    System.out.println("waitforConversionCompleteAndReadFile sees mExternalProcessSuccessfullyStarted = " + conversionStarted);
    if (conversionStarted) {
      // join can end early on an interrupt, so the loop repeats until the thread is dead.
      // waitThread is joined first, and both drains must finish before conversionSucceeded is
      // read, because the stdout thread is what sets it.
      while (waitThread.isAlive()) {
        try {
          waitThread.join();
        } catch (InterruptedException e) {
        }
      }
      while (errorThread.isAlive()) {
        try {
          errorThread.join();
        } catch (InterruptedException e) {
        }
      }
      while (outputThread.isAlive()) {
        try {
          outputThread.join();
        } catch (InterruptedException e) {
        }
      }
      System.out.println("All threads now joined, mExternalProcessNormalCompletion = " + conversionSucceeded + ".");
    }
    if (conversionSucceeded) {
      System.out.println("entering readFile()");
      // readComplete becomes true only when readTiff reports success.
      readComplete = readTiff();
    }
  }
  
  /**
   * Check if the converted file has been read.
   * @return True iff the read is complete.
   */
  boolean isReadComplete() {
    return readComplete;
  }

  /**
   * Get the width of the output TIFF image.
   * @return the width
   */
  public int getWidth() {
    return width;
  }

  /**
   * Get the height of the output TIFF image.
   * @return the height
   */
  public int getHeight() {
    return height;
  }
  
  /**
   * Get the pixel data for the output TIFF image.
   * @return the pixel data
   */
  public byte[] getPixelData() {
    return pixelData;
  }

  /**
   * Get bytes per pixel.
   * @return bpp
   */
  public int getBytesPerPixel() {
    // Integer division: 16 bits gives 2 and 8 bits gives 1.
    return bitsPerSample / 8;
  }

  /**
   * Get samples per pixel
   * @return spp
   */
  public int getSamplesPerPixel() {
    return samplesPerPixel;
  }

  /**
   * Is the output data littleEndian?
   * @return True iff yes
   */
  public boolean isLittleEndian() {
    return littleEndian;
  }
  
  /**
   * Get the ICC Profile for the output image (if there is one)
   * @return the ICC Profile
   */
  public ICC_Profile getIccProfile() {
    return iccProfile;
  }

  /**
   * Read a line as a string from the stream.  Carriage returns are
   * dropped; a newline or the end of the stream ends the line.
   * 
   * @return the string
   */
  private String readHeaderLine() {
    // Reads one byte at a time from the shared stream, which leaves the stream positioned directly
    // after the newline. Returns null on IOException, or at end of stream when nothing was
    // collected. Otherwise at end of stream it returns whatever was collected.
    String result = null;
    int length = 0;
    int c;
    try {
      while ((c = convertedStream.read()) != separatorByte) {
        if (c == -1) {
          if (length == 0) {
            return null;
          }
          break; // treat the end-of-stream as an end-of-line
        }
        if (c != carriageReturn) {
          mLineBuffer[length++] = (byte) c;
        }
      }
      // Each header byte is decoded as one US-ASCII character.
      result = new String(mLineBuffer, 0, length, "US-ASCII");
    } catch (IOException e) {
      e.printStackTrace();
    }
    return result;
  }
  
  /**
   * Start the external converter, which writes its output to the file defined
   * in prepareConversion.
   * @return True iff the conversion started successfully (not that it finished
   * successfully)
   */ 
  private boolean startConverter() {
    boolean success = false;
    
    File directory = MainFrame.getApplicationRootDirectory();
    // The Windows name is the default. macOS and Linux replace it.
    String name = "tiffReadZS.exe";
    if (ComputerConfiguration.isMacOSX()) {
      name = "tiffReadZS.zsmac";
    }
    if (ComputerConfiguration.isLinux()) {
      name = "tiffReadZS.zslinux";
    }
    // The absolute path of the executable is passed through urlDecode before use.
    final String converterPath = com.quarebex.debug.StringUtil.urlDecode(new File(directory, name).getAbsolutePath());
    
    // Temp file to clean up on process completion
    final File tempFile = new File(convertedFile.getParentFile(), convertedFile.getName() + ".tmp.tiff"); 
    
    // Argument order is converter, -d, output path, source path, temp path. exec with an array
    // passes each path as a single argument, even when it contains spaces.
    String[] cat = new String[]{converterPath, "-d", convertedFile.getPath(), sourceName, tempFile.getPath()};
    
    try {
      
      // Start the converter
      System.out.println("Starting external process");
      converterProcess = Runtime.getRuntime().exec(cat);
      System.out.println("External process started");
      
      // Start a thread which will execute waitFor(), so we don't have to call
      // that directly on the primary thread
      processFinished = false;
      // Loops until processFinished so that an interrupt during waitFor does not leave the flag
      // unset. The flag is set before the temp file is deleted.
      waitThread = new Thread() {
        public void run() {
          while (!processFinished) {
            try {
              converterProcess.waitFor();
              System.out.println("Saw external process complete");
              processFinished = true;
              tempFile.delete();
            } catch (InterruptedException e) {
            }          
          }
        }
      };
      
      System.out.println("Starting wait-for thread.");
      waitThread.start();
      
      // Start a thread which will drain the error output stream, in case we
      // encounter an error
      errorThread = new Thread() {
        public void run() {
          InputStream errStr = converterProcess.getErrorStream();
          BufferedReader errIn = new BufferedReader(new InputStreamReader(errStr));
          String errText;
          try {
            while ((((errText = errIn.readLine()) != null) || !processFinished)) {
              if (errText != null) {
                System.out.println("From external converter error stream: " + errText);
              }
            }
          } catch (IOException e) {
            System.out.println("Received IOException on external converter error stream.");
          }
          System.out.println("Drain-errors thread terminating.");
        }
      };

      System.out.println("Starting drain-errors thread.");
      errorThread.start();
      
      // Start a thread which will drain the standard output stream,
      // and monitor the output for a success message
      conversionSucceeded = false;
      outputThread = new Thread() {
        public void run() {
          InputStream inStr = converterProcess.getInputStream();
          BufferedReader in = new BufferedReader(new InputStreamReader(inStr));
          String outText;
          try {
            while ((((outText = in.readLine()) != null) || !processFinished)) {
              if (outText != null) {
                System.out.println("From external converter: " + outText);
                // Success means the text "successful completion" appears anywhere in any one
                // output line.
                if (outText.contains("successful completion")) {
                  conversionSucceeded = true;
                }
              }
            }
          } catch (IOException e) {
            System.out.println("Received IOException on external converter output stream.");
          }
          // Without the success message the output file is deleted, so a later prepareConversion
          // cannot mistake a partial file for a cached conversion.
          if (!conversionSucceeded) {
            convertedFile.delete();
            System.out.println("Deleted " + convertedFile.getPath() + " due to no successful conversion.");
          }
          System.out.println("Drain-output thread terminating.");
        }
      };

      System.out.println("Starting drain-output thread.");
      outputThread.start();
      
      // All three threads successfully started
      success = true;
      
    } catch (IOException e) {
      // Happens when exec fails, for example when the converter is absent. Returns false, so
      // waitForConversion joins nothing.
      System.out.println("ExternalTiffReader unable to execute external converter.");
    }
    return success; 
  }
  
  /**
   * Read the contents of the file that has already been written to by the external converter.
   * @returns True iff the read succeeds
   */
  private boolean readTiff() {
    boolean success = false;
    String nextLine;
    
    Vector<Integer> iccProfileByteVector = new Vector<Integer>();
    
    try {
      // The stream is kept in a field so that readHeaderLine and the pixel read share one
      // position, and the pixel bytes begin directly after the marker line.
      convertedStream = new BufferedInputStream(new FileInputStream(convertedFile));
      StringBuffer properties = new StringBuffer();
      int count = 0;
      while ( ((nextLine = readHeaderLine()) != null)) {
        if (nextLine.contains("startPixelData")) {
          break;
        }
        // Only the first 15 header lines are echoed.
        if (count < 15) {
          System.out.println(nextLine);
          count++;
        }
        // Takes the text between the first two double quotes and parses it as ints. Several such
        // lines are concatenated in order into one profile.
        if (nextLine.startsWith("ICCProfileDataLine")) {
          // parse data into cache
          int firstQuote = nextLine.indexOf("\"") + 1;
          int lastQuote = nextLine.indexOf("\"", firstQuote);
          String dataString = nextLine.substring(firstQuote, lastQuote);
          int[] data = com.quarebex.debug.StringUtil.parseIntArray(dataString);
          for (int i = 0; i < data.length; i++) {
            iccProfileByteVector.add(new Integer(data[i]));
          }
        } else {
          // Every other header line is joined with a trailing comma, so lines A and B become
          // "A,B," for GuiProperties.
          properties.append(nextLine);
          properties.append(",");
        }                
      }
      
      if (nextLine == null) {
        System.out.println("No startPixelData marker in converted file.");
        return success;
      }
      
      byte[] iccProfileData = new byte[iccProfileByteVector.size()];
      for (int i = 0; i < iccProfileData.length; i++) {
        // byteValue keeps the low 8 bits, so 200 becomes the byte -56 with the same bit pattern.
        iccProfileData[i] = iccProfileByteVector.get(i).byteValue();
      }
      iccProfile = null;
      // With no ICC lines, the profile stays null.
      if (iccProfileData.length > 0) {
        try {
          iccProfile = ICC_Profile.getInstance(iccProfileData);
        } catch (IllegalArgumentException e) {
          // If the profile is rejected, retry without its last byte.
          System.out.println("Invalid ICC Profile, retrying with one byte removed.");
          // If the shortened profile is also rejected, its IllegalArgumentException leaves
          // readTiff, because only IO exceptions are caught here.
          byte[] trimmedIccProfileData = new byte[iccProfileData.length - 1];
          for (int i = 0; i < trimmedIccProfileData.length; i++) {
            trimmedIccProfileData[i] = iccProfileData[i];
          }
          iccProfile = ICC_Profile.getInstance(trimmedIccProfileData);
          System.out.println("retry was successful");
        }
      }
      
      GuiProperties props = new GuiProperties(properties.toString());
      props.list(System.out);
      littleEndian = props.getBoolean("LittleEndian");
      width = props.getInt("ImageWidth");
      height = props.getInt("ImageHeight");
      bitsPerSample = props.getInt("BitsPerSample");
      samplesPerPixel = props.getInt("SamplesPerPixel");
      int bytesPerSample = bitsPerSample / 8;
      // bytesPerSample is 0 for any bitsPerSample below 8.
      if (width <= 0 || height <= 0 || samplesPerPixel <= 0 || bytesPerSample <= 0) {
        System.out.println("Invalid image dimensions in converted file.");
        return success;
      }
      // The product is built in a long and stops growing once it passes Integer.MAX_VALUE. For
      // example, 20000 x 20000 x 3 = 1.2e9 is still within range, but x 2 gives 2.4e9, so the
      // image is rejected.
      long totalBytesLong = (long) width * height;
      if (totalBytesLong <= Integer.MAX_VALUE) {
        totalBytesLong *= samplesPerPixel;
      }
      if (totalBytesLong <= Integer.MAX_VALUE) {
        totalBytesLong *= bytesPerSample;
      }
      if (totalBytesLong > Integer.MAX_VALUE) {
        System.out.println("Image in converted file is too large.");
        return success;
      }
      int totalBytes = (int) totalBytesLong;
      pixelData = new byte[totalBytes];
      System.out.println("totalBytes=" + totalBytes);
      int readSoFar = 0;
      // Reads in chunks of at most 1,000,000 bytes, and each read may return fewer. If the file
      // ends early, the loop stops and the remaining bytes stay zero.
      do {
        int chunkSize = totalBytes - readSoFar;
        if (chunkSize > 1000000) {
          chunkSize = 1000000;
        }
        int chunkRead = convertedStream.read(pixelData, readSoFar, chunkSize);
        if (chunkRead == -1) {
          break;
        }
        readSoFar += chunkRead;
      } while (readSoFar != totalBytes);
      System.out.println("readSoFar = " + readSoFar);
      return readSoFar == totalBytes;
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (convertedStream != null) {
        try {
          convertedStream.close();
        } catch (IOException e) {
        }
      }
    }
    return success;
  }
}
