/*
 * Redirects System.out and System.err into a read-only, line-wrapping Swing text area inside a
 * panel, while still echoing every write to the original streams and, if one is set, to a byte log
 * stream. Each output line gets an elapsed-seconds prefix, and optionally a small per-thread
 * index. Text written to the error stream is highlighted, marks that an error was seen, and starts
 * a Swing timer that periodically rewrites the text area to a log file. Listeners are notified
 * when output switches into the error colour. Scrolling to the bottom is coalesced through a
 * volatile flag, and the shared instance is created lazily by getInstance.
 */
package com.quarebex.stacker.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;

public class LoggingDialog
{

   /**
    * When true, every print and println on both streams returns at once, so nothing reaches the
    * original stream, the log stream or the text area.
    */
   public void setMuted(boolean m)
   {
      muted = m;
   }

   /**
    * The new size is truncated to an int, so a 12-point font scaled by 0.9 becomes 10 rather than
    * 10.8, and repeated calls compound the loss.
    */
   public void scaleFont(float factor)
   {
      Font f = textArea.getFont();
      textArea.setFont(new Font(f.getFamily(), f.getStyle(),
            (int) (f.getSize() * factor)));


   }

   public void setFontSize(int size)
   {
      Font f = textArea.getFont();
      textArea.setFont(new Font(f.getFamily(), f.getStyle(), size));

   }

   /**
    * The byte values are printed after the stream is stored, so when output is redirected these
    * lines pass through the logging stream and are written to the new log stream too.
    */
   public void setLogStream(FileOutputStream f)
   {
      logStream = f;
      byte[] sep = lineSeparator.getBytes();
      for (byte b : sep)
      {
         System.out.println("line separator byte = " + b);
      }

   }

   /**
    * Filled by getInstance; main calls the private constructor directly and leaves this field
    * untouched.
    */
   static LoggingDialog instance = null;

   /**
    * Captured in the constructor before redirection; they are the echo targets and receive
    * internal stack traces, so those traces do not loop back into the logging streams.
    */
   private PrintStream originalOut = null;
   private PrintStream originalErr = null;
   private JTextArea textArea;
   private JPanel panel;
   private JScrollPane scrollPane;
   private String pendingText;
   private Color normalColor = Color.WHITE;
   private Color errorColor = new Color(1.0f, 0.7f, 0.7f);
   /**
    * Holds the colour of the most recent coloured append; print compares it by reference with ==,
    * so only the very same Color object counts as unchanged.
    */
   private Color lastColor;
   /**
    * The single open error highlight and its start offset; when the colour next changes, it is cut
    * off at the start of the previous line.
    */
   private Object highlightTag = null;
   private int highlightStart;
   private LoggingStream outStream;
   private LoggingStream errStream;
   private Vector<ActionListener> listeners = new Vector<ActionListener>();
   /**
    * Set by a writer before it requests a scroll and cleared by the scroll runnable, so output
    * that arrives while a scroll is pending queues no further scroll.
    */
   private volatile boolean scrollQueued = false;

   /**
    * Shared by the out and err streams, so a partial line on one stream followed by a write on the
    * other gets no fresh prefix.
    */
   private boolean atLineStart = true;


   /**
    * Encodes with the platform default charset; a failed write is reported to the original error
    * stream and the text is dropped, not rethrown.
    */
   void logBytes(String s)
   {
      if (logStream != null)
      {
         byte[] bytes = s.getBytes();
         try
         {
            logStream.write(bytes);
         }
         catch (IOException e)
         {
            e.printStackTrace(originalErr);
         }
      }
   }

   public void addActionListener(ActionListener l)
   {
      listeners.add(l);

   }

   public void setThreadTagging(boolean b)
   {
      threadTagging = b;
   }

   public void setLogFile(File f)
   {
      logFile = f;
   }


   /**
    * Only print and println are overridden, funnelling into print(String) and println(String); the
    * byte-level write methods are inherited from PrintStream and go straight to the target.
    */
   private class LoggingStream extends PrintStream
   {
      PrintStream target;
      boolean error;

      LoggingStream(PrintStream target, boolean error)
      {
         super(target);
         this.target = target;
         this.error = error;
      }


      /**
       * Runs only at a line start and sends the same prefix to all three sinks; 12.5 seconds after
       * startTime it yields "12.500: ", and with tagging on, for the second distinct thread,
       * "12.500 (1): ".
       */
      private void writePrefix()
      {
         if (atLineStart)
         {
            atLineStart = false;
            long now = System.currentTimeMillis();
            String num = timeFormat.format((now - startTime) * 0.001);
            if (threadTagging)
            {
               // The thread is identified by the hash code of its Thread object, and its index is
               // its position in threadIds, so indices follow the order in which threads first
               // print.
               int threadId = Thread.currentThread().hashCode();
               int i;

               for (i = 0; i < threadIds.size(); ++i)
               {
                  if (threadIds.get(i).intValue() == threadId) break;
               }
               if (i >= threadIds.size())
               {
                  threadIds.add(new Integer(threadId));
               }
               num += " (" + i + ")";
            }
            num += ": ";
            target.print(num);
            logBytes(num);
            textArea.append(num);
         }
      }

      /**
       * Each typed overload converts to a String, so muting, prefixing and colouring are handled
       * in println(String) alone.
       */
      public synchronized void println(boolean x)
      {
         println(Boolean.toString(x));
      }

      public synchronized void println(char x)
      {
         println(Character.toString(x));
      }

      public synchronized void println(char x[])
      {
         println(new String(x));
      }

      public synchronized void println(double x)
      {
         println(Double.toString(x));
      }

      public synchronized void println(float x)
      {
         println(Float.toString(x));
      }

      public synchronized void println(int x)
      {
         println(Integer.toString(x));
      }

      public synchronized void println(long x)
      {
         println(Long.toString(x));
      }

      public synchronized void println(Object x)
      {
         println(String.valueOf(x));
      }

      /**
       * The body goes through print(x) for colouring and error handling, then each sink gets its
       * own newline: the target's, the platform separator bytes in the log, and "\n" in the text
       * area, which writeFile later splits on.
       */
      public synchronized void println(String x)
      {
         if (muted) return;
         writePrefix();
         print(x);
         target.println();
         logBytes(lineSeparator);
         textArea.append("\n");
         // Cleared only after the newline is written, so the next print on either stream starts
         // with a prefix.
         atLineStart = true;
      }

      public synchronized void println()
      {
         println("");
      }

      /**
       * Like the println overloads, these convert to a String and delegate to print(String).
       */
      public synchronized void print(boolean x)
      {
         print(Boolean.toString(x));
      }

      public synchronized void print(char x)
      {
         print(Character.toString(x));
      }

      public synchronized void print(char x[])
      {
         print(new String(x));
      }

      public synchronized void print(double x)
      {
         print(Double.toString(x));
      }

      public synchronized void print(float x)
      {
         print(Float.toString(x));
      }

      public synchronized void print(int x)
      {
         print(Integer.toString(x));
      }

      public synchronized void print(long x)
      {
         print(Long.toString(x));
      }

      public synchronized void print(Object x)
      {
         print(String.valueOf(x));
      }

      public synchronized void print(final String x)
      {
         if (muted) return;
         writePrefix();
         target.print(x);
         logBytes(x);
         // Any print on the error stream, even the empty string from println(), sets errorSeen;
         // startAutolog does nothing after the first start or while no log file is set.
         if (error)
         {
            errorSeen = true;
            startAutolog();
         }
         final Color requested = (error ? errorColor : normalColor);
         if (requested == lastColor)
         {
            // Same color as before; just append the new text in this color
            textArea.append(x);
         } else
         {
            // Different color...  some JTextArea fanciness is called for
            pendingText = x;
            try
            {
               // The Runnable is invoked directly, so the text area and highlighter are changed on
               // whichever thread is printing.
               new Runnable()
               {
                  public void run()
                  {
                     try
                     {
                        Color reqColor = (error ? errorColor : normalColor);
                        // previousLineStart is the end offset of the second-to-last line, i.e.
                        // where the last line begins; after "a\n" the area has 2 lines and
                        // getLineEndOffset(0) is 2, exactly where x is appended.
                        int lineCount = textArea.getLineCount();
                        int previousLineStart = textArea.getLineEndOffset(lineCount < 2 ? 0
                              : lineCount - 2);
                        textArea.append(x);
                        DefaultHighlighter h = (DefaultHighlighter) textArea.getHighlighter();
                        if (highlightTag != null)
                        {
                           // The open error highlight is resized to end where the current line
                           // starts, closing it before any new one is added.
                           h.changeHighlight(highlightTag, highlightStart, previousLineStart);
                        }
                        highlightTag = null;
                        if (error)
                        {
                           // The new highlight starts at the line start, so a prefix written just
                           // before is covered, and spans x.length() characters.
                           highlightTag = h.addHighlight(previousLineStart,
                                 previousLineStart + x.length(),
                                 new DefaultHighlighter.DefaultHighlightPainter(reqColor));
                           highlightStart = previousLineStart;
                        }
                        lastColor = reqColor;
                        // Listeners run only on a switch into the error colour, not on every error
                        // write, and receive a null event.
                        if (error)
                        {
                           for (int i = 0; i < listeners.size(); i++)
                           {
                              ActionListener l = (ActionListener) listeners.elementAt(i);
                              l.actionPerformed(null);
                           }
                        }
                     }
                     catch (BadLocationException exc)
                     {
                        exc.printStackTrace(originalErr);
                     }
                  }
               }.run(); // Runs directly on the calling thread
            }
            catch (Exception exc)
            {
               exc.printStackTrace(originalErr);
            }
         }
         // Only one scroll is requested until the pending one clears the flag.
         if (!scrollQueued)
         {
            scrollQueued = true;
            scrollToBottom();
         }
      }

   }

   /**
    * Runs the scroll at once on the event dispatch thread, otherwise queues it with invokeLater;
    * it skips scrolling while the user drags the thumb but always clears scrollQueued.
    */
   public void scrollToBottom()
   {
      try
      {
         Runnable repaint = new Runnable()
         {
            public void run()
            {
               JScrollBar bar = scrollPane.getVerticalScrollBar();
               if (bar == null || !bar.getValueIsAdjusting())
               { // Default, but we don't enforce it if the user moves the scroll thumb.
                  int h = textArea.getHeight();
                  textArea.scrollRectToVisible(new Rectangle(0, h - 1, 1, h));
               }
               scrollQueued = false;
            }
         };
         if (SwingUtilities.isEventDispatchThread())
         {
            repaint.run();
         } else
         {
            SwingUtilities.invokeLater(repaint);
         }

      }
      catch (Exception e)
      {
         e.printStackTrace(originalErr);
      }
   }

   /**
    * Field initializers declared below, such as startTime, timeFormat and lineSeparator, run
    * before this body, so they are ready for the first write.
    */
   private LoggingDialog()
   {
      textArea = new JTextArea();
      textArea.setName("Logging Dialog Text Area");
      textArea.setWrapStyleWord(true);
      textArea.setLineWrap(true);
      textArea.setEditable(false);
      lastColor = textArea.getBackground();
      panel = new JPanel(new BorderLayout());
      panel.setName("Logging Dialog Main Panel");
      scrollPane = new JScrollPane(textArea);
      scrollPane.setName("Logging Dialog Scroll Pane");
      panel.add(scrollPane);
      originalOut = System.out;
      originalErr = System.err;
      outStream = new LoggingStream(originalOut, false);
      errStream = new LoggingStream(originalErr, true);
      String prop = System.getProperty("logging");
      // Printed before redirection, so this line reaches only the original standard output.
      System.out.println("-Dlogging=" + prop);
      // Redirection is skipped only when the property is exactly "false"; the streams are still
      // built, but nothing writes to them.
      if (!"false".equals(prop))
      {
         System.setOut(outStream);
         System.setErr(errStream);
      }

   }

   long startTime = System.currentTimeMillis();
   private boolean errorSeen = false;
   private File logFile = null;
   Timer autologTimer = null;
   /**
    * Set by the timer callback while it rewrites the log file; writeFile polls it before deleting
    * that file.
    */
   volatile boolean renaming = false;


   /**
    * The timer is created only once and only if a log file is set; each tick writes to "temp_"
    * plus the file name in the same directory, deletes the log file and renames the temporary file
    * over it.
    */
   private void startAutolog()
   {
      if (autologTimer == null && logFile != null)
      {
         ActionListener l = new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               renaming = true;
               String tempName = "temp_" + logFile.getName();
               File tempFile = new File(logFile.getParentFile(), tempName);
               tempFile.delete();
               writeFile(tempFile, false);
               logFile.delete();
               tempFile.renameTo(logFile);
               renaming = false;
               // The delay doubles after each tick while under 10000 ms: 500, 1000, 2000, 4000,
               // 8000, then 16000, where it stays.
               if (autologTimer.getDelay() < 10000)
               {
                  autologTimer.setDelay(autologTimer.getDelay() * 2);
                  System.out.println("Autolog timer delay doubled");
               }
            }
         };
         autologTimer = new Timer(500, l);
         autologTimer.start();
      }
   }


   public boolean writeLog(File f)
   {
      return writeFile(f, true);
   }

   /**
    * Returns false only if creating or writing the file throws; lines split on "\n" are rewritten
    * with the platform separator, and split drops trailing empty lines.
    */
   private boolean writeFile(File f, boolean useAutolog)
   {
      boolean result = true; // We got this far.
      try
      {
         PrintStream ps = new PrintStream(f);

         String[] lines = textArea.getText().split("\n");
         for (String line : lines)
         {
            ps.println(line);
         }
         ps.close();
      }
      catch (Exception exc)
      {
         result = false;
      }
      // The timer is stopped but not cleared, so startAutolog never restarts it; the loop waits in
      // one-second steps for a running rewrite before the autolog file is deleted.
      if (useAutolog && autologTimer != null)
      {
         autologTimer.stop();
         while (renaming)
         {
            // Wait until it's done
            try
            {
               Thread.sleep(1000);
            }
            catch (Exception exc2)
            {
               // Keep trying
            }
            // Else it's in the middle of a rename.  Don't interrupt it.
         }
         // Now we have suspended autolog, nothing now happening, and we can blow logFile away
         logFile.delete();
      }

      return result;
   }

   public boolean isErrorSeen()
   {
      return errorSeen;
   }

   /**
    * Seconds with three decimals and at least one integer digit, e.g. 0.25 becomes "0.250".
    */
   NumberFormat timeFormat = new DecimalFormat("#0.000");

   Vector<Integer> threadIds = new Vector<Integer>();

   boolean threadTagging = false;

   FileOutputStream logStream = null;

   String lineSeparator = System.getProperty("line.separator");
   private boolean muted = false;

   /**
    * Creates the instance, and with it the stream redirection, on the first call and returns that
    * object afterwards.
    */
   public static LoggingDialog getInstance()
   {
      if (instance == null)
      {
         instance = new LoggingDialog();
      }
      return instance;
   }


   public JPanel getPanel()
   {
      return panel;
   }

   public static void main(String args[])
   {
      JFrame frame = new JFrame("LoggingDialog Test");
      frame.addWindowListener(new WindowAdapter()
      {
         public void windowClosing(WindowEvent event)
         {
            System.exit(0);
         }
      });
      Container content = frame.getContentPane();

      // Building this instance redirects the system streams, so the prints below land in the
      // panel; no log file is set, so autolog never starts.
      LoggingDialog dlg = new LoggingDialog();
      dlg.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // A moderately useless callback
            JOptionPane.showMessageDialog(null,
                  "System.err output was seen.",
                  "Oops!",
                  JOptionPane.ERROR_MESSAGE);
         }
      });
      JPanel panel = dlg.getPanel();
      content.add(panel);
      panel.setPreferredSize(new Dimension(400, 200));
      frame.pack();
      frame.setVisible(true);
      System.out.println("Line 1");
      System.out.print("foo ");
      System.out.print("bar");
      System.out.println();
      // The first error write switches colours and fires the listener, whose modal dialog holds
      // main until it is closed; later error lines keep the colour and fire nothing.
      System.err.println("This goes to err");
      try
      {
         triggerTestError();
      }
      catch (Exception exc)
      {
         exc.printStackTrace();  // sends stack trace to System.err
      }
      for (int i = 0; i < 20; ++i)
      {
         System.out.println("And closing out the program with i = " + i);
      }
   }

   /**
    * Always throws, giving printStackTrace a real trace to send through the redirected System.err.
    */
   private static void triggerTestError()
   {
      throw new RuntimeException("This is a test");
   }

}
