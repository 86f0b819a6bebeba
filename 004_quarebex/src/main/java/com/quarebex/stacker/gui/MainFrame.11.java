/*
 * Runs long stacking, alignment, rendering and announcement checks as a fixed sequence: confirm
 * with the user on the calling thread, call beginBusy, run the engine work on a WorkerThread, and
 * end with endBusy, either directly or posted through EventDispatch.runLater. The image list
 * selection chooses which PreviewImageCache entries stay enabled before the engine aligns or
 * renders, and a captured index array restores that selection afterwards. Static helpers show the
 * startup splash with license and trial status, a beta expiry check, text resources and browser
 * pages. A separate progress frame borrows progressPanel from mainPanel while the window is
 * minimized at start. The busy2, retouchSession and minimizedOnStart fields control how window
 * events are handled.
 */
package com.quarebex.stacker.gui;

import com.quarebex.common.EventDispatch;
import com.quarebex.common.GuiProperties;
import com.quarebex.common.LicenseKey;
import com.quarebex.common.WorkerThread;
import com.quarebex.stacker.engine.AppContext;
import com.quarebex.stacker.engine.PreviewImageCache;
import com.quarebex.stacker.events.StackerListener;
import com.quarebex.stacker.gui.panels.PanelController;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

public class MainFrame extends JFrame implements StackerListener {

  /** Make the frame accessible to allow modal dialogs to be children. */
  MainFrame frame = this;

  /**
   * Starts null; the static dialog helpers below get their parent through MainFrame.getInstance()
   * rather than from an argument.
   */
  static MainFrame instance = null;

  /**
   * Unlike stackInBackground, the worker calls endBusy directly on the worker thread instead of
   * posting it with EventDispatch.runLater.
   */
  public void runBackgroundAction(final int mode) {
    // A refusal returns before beginBusy, so the busy state is never entered and nothing needs
    // undoing.
    if (!confirmStackAll()) return;
    Runnable r
        = new Runnable() {
      public void run() {
        runStackMode(mode);
        endBusy();
      }
    };
    // beginBusy runs before the thread starts, so the worker's endBusy cannot run before the
    // matching beginBusy.
    beginBusy(true, false);
    new WorkerThread(r).start();
  }

  /**
   * Every preview is re-enabled first, so the engine reset covers the whole stack even after a
   * selection-only align or render left the unselected previews disabled. Exceptions are printed
   * and not rethrown, so the background caller still reaches endBusy.
   */
  void resetAlignment() {
    Vector previews = engine.getImages();
    for (int i = 0; i < previews.size(); ++i) {
      PreviewImageCache previewImageCache = (PreviewImageCache) previews.get(i);
      previewImageCache.setEnabled(true);
    }
    try {
      engine.resetAlignment();
    } catch (Exception x) {
      x.printStackTrace();
    }
  }

  public void resetAlignmentInBackground() {
    Runnable r
        = new Runnable() {
      public void run() {
        resetAlignment();
        endBusy();
      }
    };
    beginBusy(true, false);
    new WorkerThread(r).start();
  }

  /**
   * Returns null if alignment rejected or user canceled.
   */
  int[] getSelectedIndices() {
    int[] indices = null;
    // An empty selection gives an empty array, not null, so callers still run; only a refused
    // confirmation returns null.
    if (confirmAlignment()) indices = imageList.getSelectedIndices();
    return indices;
  }

  /**
   * Decides whether alignment work is pending and, if so, asks before continuing; the result is
   * true unless the user picks the second option.
   */
  boolean confirmAlignment() {
    Vector previews = engine.getImages();
    boolean redoAlignment = false;

    if (getGUIProperties().getBoolean(PreferenceDefaults.ALWAYS_REALIGN))
      redoAlignment = true;
    // With the gap preference off, the step is 1 and every preview is checked.
    int alignmentGap = 1;
    if (getGUIProperties().getBoolean(PreferenceDefaults.ALIGNMENT_GAP_ENABLED))
      alignmentGap = getGUIProperties().getInt(PreferenceDefaults.ALIGNMENT_GAP);
    int numImages = previews.size();

    // Only every alignmentGap-th preview is sampled. For example, 10 images with a gap of 3 check
    // indices 0, 3, 6 and 9, and one null alignment among them sets redoAlignment.
    for (int p = 0; p < numImages; p += alignmentGap) {
      PreviewImageCache preview = (PreviewImageCache) previews.get(p);
      if (preview.getAlignment() == null)
        redoAlignment = true;
    }

    boolean okay = true;
    if (redoAlignment
        && !getGUIProperties().getBoolean(PreferenceDefaults.SUPPRESS_ALIGNMENT_WARNING)) {
      Object[] options = {"Yes, continue",
                          "No, I'll do something else first"};
      // The returned value is the index of the chosen option, so "No" (index 1) equals NO_OPTION.
      // Closing the dialog returns CLOSED_OPTION, which leaves okay true. The second option is the
      // default button.
      int n = JOptionPane.showOptionDialog(getDialogParent(),
          "The stack is not yet completely aligned." +
              "  It may take a while to align it.  OK?",
          "Alignment Required",
          JOptionPane.YES_NO_OPTION,
          JOptionPane.WARNING_MESSAGE,
          null,
          options,
          options[1]);
      if (n == JOptionPane.NO_OPTION) okay = false;
    }
    return okay;
  }

  /**
   * Failures are printed and swallowed, so the worker always goes on to post endBusy.
   */
  void processStack() {
    try {
      engine.stack();
    } catch (Exception x) {
      x.printStackTrace();
    }
  }

  public void stackInBackground() {

    // A refused trial start returns before any busy state or trial record is written.
    if (!licenseManager.confirmTrialStart(Feature.STACKING))
      return;

    Runnable r
        = new Runnable() {
      public void run() {
        // With no project loaded, the worker creates one first. If engine is still null
        // afterwards, stacking is skipped and only endBusy runs.
        if (engine == null) createProject((File[]) null);
        if (engine != null) processStack();
        EventDispatch.runLater(
            new Runnable() {
              public void run() {
                endBusy();
              }
            });
      }
    };
    // The trial use is recorded once the check passes, before the work starts, whatever the later
    // outcome.
    licenseManager.storeTrialInfo(Feature.STACKING);
    beginBusy(true, false);
    // Of the background operations here, only stacking shows the cancel button.
    cancelButton.setVisible(true);
    new WorkerThread(r).start();
  }

  /**
   * Disables every preview and then re-enables only the selected ImageListItem entries, so the
   * engine works on exactly that subset. With no selection, all previews stay disabled and the
   * engine is not called.
   */
  void alignSelectedImages() {
    Vector previews = engine.getImages();
    for (int i = 0; i < previews.size(); ++i) {
      PreviewImageCache previewImageCache = (PreviewImageCache) previews.get(i);
      previewImageCache.setEnabled(false);
    }
    Object[] selectedFileItems = imageList.getSelectedValues();
    if (selectedFileItems != null && selectedFileItems.length > 0) {
      for (int i = 0; i < selectedFileItems.length; ++i)
        if (selectedFileItems[i] instanceof com.quarebex.stacker.gui.ImageListItem)
          ((com.quarebex.stacker.gui.ImageListItem) selectedFileItems[i]).getImage()
              .setEnabled(true);
      try {
        // updateSelection must precede alignSelected so the engine sees the new enabled flags. The
        // isStopped check lets a stop request made during the update skip the alignment.
        engine.updateSelection();
        if (!AppContext.isStopped())
          engine.alignSelected();
      } catch (Exception x) {
        x.printStackTrace();
      }
    }
  }

  public void alignSelectedInBackground() {
    // The indices are captured on the calling thread before any work, so the same selection can be
    // restored after the run.
    final int[] indices = getSelectedIndices();
    if (indices == null) return;
    Runnable r
        = new Runnable() {
      public void run() {
        alignSelectedImages();
        EventDispatch.runLater(
            new Runnable() {
              public void run() {
                endBusy();
                // Runs on the event thread after endBusy and reselects the rows captured before
                // the run.
                imageList.setSelectedIndices(indices);
              }
            });
      }
    };
    beginBusy(true, false);
    new WorkerThread(r).start();
  }

  /**
   * Same enable-selected-only pattern as alignSelectedImages, ending in renderSelected instead of
   * alignSelected.
   */
  void renderSelectedImages() {
    Vector previews = engine.getImages();
    for (int i = 0; i < previews.size(); ++i) {
      PreviewImageCache previewImageCache = (PreviewImageCache) previews.get(i);
      previewImageCache.setEnabled(false);
    }
    Object[] selectedFileItems = imageList.getSelectedValues();
    if (selectedFileItems != null && selectedFileItems.length > 0) {
      for (int i = 0; i < selectedFileItems.length; ++i)
        if (selectedFileItems[i] instanceof com.quarebex.stacker.gui.ImageListItem)
          ((com.quarebex.stacker.gui.ImageListItem) selectedFileItems[i]).getImage()
              .setEnabled(true);
      try {
        engine.updateSelection();
        if (!AppContext.isStopped())
          engine.renderSelected();
      } catch (Exception x) {
        x.printStackTrace();
      }
    }
  }

  public void renderSelectedInBackground() {
    final int[] indices = getSelectedIndices();
    if (indices == null) return;
    Runnable r
        = new Runnable() {
      public void run() {
        renderSelectedImages();
        EventDispatch.runLater(
            new Runnable() {
              public void run() {
                endBusy();
                imageList.setSelectedIndices(indices);
              }
            });
      }
    };
    beginBusy(true, false);
    new WorkerThread(r).start();
  }

  @Override
  protected void processWindowEvent(WindowEvent e) {
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      boolean ok = true;
      // The exit warning appears only while busy2 is set or a retouch session is open; otherwise
      // closing exits without asking.
      if (busy2 || retouchSession != null) {
        Object[] options =
            {"Yes, discard any unsaved work",
             "No, keep executing "};
        int n = JOptionPane.showOptionDialog(
            getDialogParent(),
            "Some operation is currently running.  Do you want to exit anyway?",
            "Exit while running?",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE,
            (Icon) null,
            options,
            options[1]);
        // YES_OPTION is index 0, the "discard" choice; the other button or closing the dialog
        // keeps the application running.
        if (n != JOptionPane.YES_OPTION)
          ok = false;
      }
      if (ok)
        queueExit();
    }
    if (e.getID() == WindowEvent.WINDOW_ICONIFIED) {
      // When the application started minimized, progress moves to the separate progress frame
      // while the window is iconified, and the main window stops taking focus.
      if (minimizedOnStart)
        showProgressFrame();
      setFocusableWindowState(false);
    }
    if (e.getID() == WindowEvent.WINDOW_DEICONIFIED) {
      if (minimizedOnStart)
        hideProgressFrame();
      setFocusableWindowState(true);
    }
  }

  /**
   * Shows a modal, read-only, word-wrapped dialog holding a text resource loaded relative to
   * MainFrame's package under "resources/". The call blocks until the dialog is closed, and it
   * must be made on the event thread.
   */
  public static void displayTextResource(String title, String resourceName) {
    EventDispatch.assertEventThread();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    JDialog dialog = new JDialog(MainFrame.getInstance(), title, true);
    dialog.setName("MainFrame Display Text Resource Dialog");

    Container contentPane = dialog.getContentPane();
    JPanel outerPanel = new JPanel(new BorderLayout());
    outerPanel.setName("MainFrame Display Text Resource Outer Panel");
    contentPane.add(outerPanel);

    JTextArea textArea = new JTextArea(0, 60);
    textArea.setName("MainFrame Display Text Resource Text Area");
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    // The label is created only to borrow the standard label font, so the text does not use the
    // text area's default font.
    JLabel tempLabel = new JLabel(" ");
    textArea.setFont(tempLabel.getFont());
    {
      // Lines up to and including the first "----" line are a header and are not shown.
      boolean skippingLines = true;
      InputStream is = null;
      try {
        is = MainFrame.class.getResourceAsStream("resources/" + resourceName);
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        String seperator = null;
        String line = null;

        // Everything through the first line starting with "----" is dropped. For example, the
        // lines "Title", "----", "Body" display only "Body". A resource with no such line displays
        // nothing.
        while ((line = br.readLine()) != null) {
          if (!skippingLines) {
            textArea.append(line);
            textArea.append("\n");
          }
          if (line.startsWith("----")) {
            skippingLines = false;
          }
        }
      } catch (Exception x) {
        // A missing resource makes getResourceAsStream return null, so the reader throws. The
        // error text is then appended and the dialog still opens.
        x.printStackTrace();
        textArea.append(resourceName + " not found -- software installation error!");
      } finally {
        if (is != null) {
          try {
            is.close();
          } catch (Exception ignored) {
          }
        }
      }
    }
    // After the appends the caret sits at the end; moving it to 0 makes the scroll pane open at
    // the top.
    textArea.setCaretPosition(0);
    textArea.setEditable(false);
    JScrollPane scrollPane = new JScrollPane(textArea);
    scrollPane.setName("MainFrame Display Text Resource Scroll Pane");
    scrollPane.setPreferredSize(new Dimension(600, 400));
    outerPanel.add(scrollPane, BorderLayout.CENTER);

    dialog.pack();
    // Centres the packed dialog. For example, a 1920x1080 screen and a 620x450 dialog give x = 960
    // - 310 = 650 and y = 540 - 225 = 315.
    dialog.setBounds(
        (int) (screenSize.getWidth() / 2 - dialog.getWidth() / 2),
        (int) (screenSize.getHeight() / 2 - dialog.getHeight() / 2),
        dialog.getWidth(), dialog.getHeight()
    );
    dialog.setVisible(true);
    return;
  }

  public static void showLicenseTerms() {
    displayTextResource("Focal Stacker License Terms", "License.txt");
  }

  /**
   * Static startup sequence: beta hard-expiry check, then license status, then the optional splash
   * loop. The splash stays up 7 seconds, or 2 when enableCache is set.
   */
  public static void showSplashScreen() {
    int splashSeconds = 7;
    if (enableCache) {
      splashSeconds = 2;
    }
    final int splashDelay = splashSeconds;

    // Hard expiration for beta versions.
    boolean expired = false;
    Date now = new Date();
    Date hardExpiration = Version.getHardExpiration();
    System.out.println("hard expiration date = " + hardExpiration);
    // A null hard expiration means no expiry. Once past the date, the user is told, the beta
    // download page is opened and the process exits.
    if (hardExpiration != null && now.after(hardExpiration)) {
      JOptionPane.showMessageDialog(
          MainFrame.getInstance(),
          "This beta version of Focal Stacker " + Version.getVersion() + " expired on " +
              hardExpiration + ".\n\n" +
              "Please visit http://focalworks.example/stacker to obtain a more recent version.",
          "Beta Version Expired",
          JOptionPane.ERROR_MESSAGE);
      openDownloadPage(true);
      exitNow();
    }

    LicenseManager mainModel = getMainModel();
    String instructions = mainModel.describeLicenses();
    LicenseKey key = mainModel.getActiveLicense();
    // When the active license is not relevant, the trial-expired text is added and expired is set.
    // That flag adds the extra buttons, disables auto-closing, and forces the splash even in debug
    // mode.
    if (!mainModel.isLicenseRelevant(key)) {
      instructions += "\n\n" +
          "THE FREE TRIAL PERIOD FOR THIS SOFTWARE HAS EXPIRED." +
          "\n\n" +
          "You will not be able to save images or projects until a valid license key is installed.\n" +
          "A license key can be purchased online through our website.";
      expired = true;
    }

    {
      GuiProperties guiProperties = staticLoadGUIProperties();
      // The splash shows unless suppressed, and then either when expired or when neither debugMode
      // nor SKIP_SPLASH_WHEN_VALID is set. For example, an expired trial with
      // SKIP_SPLASH_WHEN_VALID on still shows it.
      if (!guiProperties.getBoolean(PreferenceDefaults.SUPPRESS_SPLASH)
          && (expired ||
          (!debugMode && !guiProperties.getBoolean(PreferenceDefaults.SKIP_SPLASH_WHEN_VALID)))) {

        String licenseString = "";
        if (mainModel.isLicenseRelevant(key)) {
          String promotion = key.getSpecialTerms();
          if (promotion != null)
            licenseString = "\n\n" +
                "Special Terms: " + promotion;
        }
        // The undecorated frame serves only as owner of the splash dialog, carries the small icon,
        // and is disposed after the loop.
        final JFrame splashFrame
            = new JFrame("Focal Stacker");
        splashFrame.setUndecorated(true);
        splashFrame.setLocationRelativeTo(null);
        splashFrame.setIconImage(Toolkit.getDefaultToolkit().getImage(MainFrame.class.getResource("icons/32x32.gif")));
        splashFrame.setVisible(true);
        int type = JOptionPane.INFORMATION_MESSAGE;
        Object icon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(MainFrame.class.getResource("icons/64x64.gif")));
        Object message = "Welcome to Focal Stacker!\n\n" +
            "This is version " + Version.getVersion() + "\n\n" +
            instructions + "\n\n" +
            "Copyright 2009-" + (new GregorianCalendar()).get(Calendar.YEAR) +
            " by Focal Works LLC, all rights reserved.";
        boolean done = false;

        String install = "Install License Key";
        String visitWebsite = "Visit Website";
        String ok = "OK";
        String exit = "Exit Immediately";
        String cont = "Continue as Expired";

        // A valid license gets just OK. An expired one gets install, continue and exit, plus
        // "Visit Website" only when browsing is supported.
        Object[] options = {ok};
        if (expired) {
          if (GuiPreferences.isBrowseSupported()) {
            options = new Object[]
                {
                    visitWebsite,
                    install,
                    cont,
                    exit
                };
          } else {
            options = new Object[]
                {
                    install,
                    cont,
                    exit
                };
          }
        }
        final JOptionPane splashPane = new JOptionPane
            (message, type, JOptionPane.DEFAULT_OPTION, (Icon) icon, options, options[0]);
        splashPane.setName("MainFrame Splash Pane");

        // The loop rebuilds the dialog from the same pane on each pass and ends once done is set
        // by a choice. The options are compared with ==, which works because getValue returns the
        // very String objects placed in the options array.
        while (!done) {
          aboutDialog = splashPane.createDialog(splashFrame, "Welcome to Focal Stacker");
          aboutDialog.setName("MainFrame Splash Dialog");
          // The auto-close thread runs only for non-expired licenses. Hiding the dialog leaves the
          // value UNINITIALIZED_VALUE, which the check below treats as done.
          if (!expired) {
            // Close the splash dialog automatically after a delay.
            (new Thread(
                new Runnable() {
                  public void run() {
                    try {
                      Thread.sleep(splashDelay * 1000);
                    } catch (InterruptedException ignored) {
                    }
                    EventDispatch.runLater(
                        new Runnable() {
                          public void run() {
                            aboutDialog.setVisible(false);
                          }
                        });
                  }
                })).start();
          }
          // Modal, so this blocks until a button is pressed, the dialog is closed, or the timer
          // hides it.
          aboutDialog.setVisible(true);
          Object selectedOption = splashPane.getValue();
          System.out.println("selectedOption = " + selectedOption);
          if (selectedOption == null || selectedOption == JOptionPane.UNINITIALIZED_VALUE) {
            done = true;
          } else if (selectedOption == ok) {
            done = true;
          } else if (selectedOption == cont) {
            done = true;
          } else if (selectedOption == install) {
            // Only records the request in the static flag; the splash itself installs nothing.
            licenseInstallRequested = true;
            done = true;
          } else if (selectedOption == visitWebsite) {
            openDownloadPage(false);
            System.out.println("Exiting immediately per \"Visit Website\" on splash screen.");
            exitNow();
            done = false;
          } else if (selectedOption == exit) {
            System.out.println("Exiting immediately per \"Exit Immediately\" on splash screen.");
            exitNow();
          } else {
            done = true;
          }
        }
        splashFrame.setVisible(false);
        splashFrame.dispose();
      }
    }
  }

  /**
   * Does nothing when browsing is unsupported. The version is URL-encoded as UTF-8 before going
   * into the query string, and the beta flag picks the beta download page instead.
   */
  private static void openDownloadPage(boolean beta) {
    if (GuiPreferences.isBrowseSupported()) {
      GuiPreferences guiPreferences = GuiPreferences.getInstance();
      try {

        String site = "http://focalworks.example/cms/stacker/docs/purchasing?reason=expired,version=" +
            URLEncoder.encode(Version.getVersion(), "UTF-8");
        if (beta) site =
            "http://focalworks.example/cms/stacker/softwaredownloads/currentbeta";
        guiPreferences.browse(
            new URI(site));
      } catch (final Exception x) {
        // The error dialog is posted with runLater because this static method is also called from
        // the splash flow, not only from event handlers.
        EventDispatch.runLater(
            new Runnable() {
              public void run() {
                JOptionPane.showMessageDialog(
                    MainFrame.getInstance(),
                    "Could not open browser, error is:\n" +
                        "      " +
                        x.getMessage(),
                    "Error opening browser",
                    JOptionPane.ERROR_MESSAGE);
              }
            });
      }
    }
  }

  /**
   * Opens the help page in the browser and shows any failure synchronously, unlike
   * openDownloadPage, which posts its errors.
   */
  private void showOnlineHelp() {

    GuiPreferences guiPreferences = GuiPreferences.getInstance();
    try {

      URI helpURI =
          new URI("http://focalworks.example/stacker/docs/help-showonline.php");
      guiPreferences.browse(helpURI);
    } catch (Exception e) {
      JOptionPane.showMessageDialog(
          getDialogParent(),
          "Could not open browser, error is:\n" +
              "      " +
              e.getMessage(),
          "Error opening browser",
          JOptionPane.ERROR_MESSAGE);
    }
  }

  private void emailSupport() {

    GuiPreferences guiPreferences = GuiPreferences.getInstance();
    try {

      // The three-argument URI constructor quotes illegal characters such as spaces and newlines,
      // so the prefilled subject and body with version, OS name and Java bitness need no manual
      // encoding.
      URI mailURI = new URI(
          "mailto",
          "support@focalworks.example?SUBJECT=Focal Stacker&BODY=" +
              "Dear Focal Works," + "\n" +
              " " + "\n" +
              "I am running Focal Stacker " + Version.getVersion() + " on " +
              ComputerConfiguration.getOsName() + " with " + ComputerConfiguration.getJavaBits() + "-bit Java\n" +
              "and I have the following questions or comments:" + "\n" +
              "  " + "\n" +
              "(Please fill in details here.)" + " " + "\n" +
              "  " + "\n" +
              "  " + "\n" +
              "Thanks!" + "\n" +
              "(Put your name here, if you like.)" + "\n",
          null);

      guiPreferences.mail(mailURI);
    } catch (Exception e) {
      JOptionPane.showMessageDialog(
          getDialogParent(),
          "Could not open email, error is:\n" +
              "      " +
              e.getMessage(),
          "Error opening email",
          JOptionPane.ERROR_MESSAGE);
    }
  }

  public void showHelpWindow() {
    // The DialogHelper is created once, on first use, and reused on every later call.
    if (dialogHelper == null) dialogHelper = new DialogHelper(this);
    dialogHelper.show();
  }

  /**
   * Runs the announcement check off the event thread, then on the event thread reports when
   * nothing new exists, ends the busy state and refreshes the view.
   */
  public void checkAnnouncements() {
    Runnable r
        = new Runnable() {
      public void run() {
        AnnouncementChecker announcements = new AnnouncementChecker(frame);
        final boolean hasAnnouncements = announcements.check(true);
        EventDispatch.runLater(
            new Runnable() {
              public void run() {
                if (!hasAnnouncements) {
                  JOptionPane.showMessageDialog(
                      getDialogParent(),
                      "Currently there are no new announcements."
                  );
                }
                endBusy();
                refreshAll();
              }
            });
      }
    };
    beginBusy(true, false);
    new WorkerThread(r).start();
  }

  public void showHelpAboutBox() {
    EventDispatch.assertEventThread();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    final JDialog dialog = new JDialog(frame, "About Focal Stacker", true);
    dialog.setName("Help About Dialog");

    Container contentPane = dialog.getContentPane();
    JPanel outerPanel = new JPanel();
    outerPanel.setName("Help About Dialog Outer Panel");
    outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.PAGE_AXIS));
    outerPanel.setBorder(new EmptyBorder(8, 8, 8, 8));
    contentPane.add(outerPanel);

    final JLabel blankLabel = new JLabel(" ");
    blankLabel.setName("Help About Dialog Blank Label");

    JTextArea textArea = new JTextArea();
    textArea.setName("Help About Dialog Text Area");
    textArea.setEditable(false);
    // The text area copies a label's background, alignment and font so the block reads like plain
    // label text.
    textArea.setBackground(blankLabel.getBackground());
    textArea.setAlignmentX(blankLabel.getAlignmentX());
    textArea.setFont(blankLabel.getFont());
    textArea.append("Focal Stacker\n");
    textArea.append("\n");
    textArea.append("Version " + Version.getVersion() + "\n");
    textArea.append("\n");
    textArea.append(licenseManager.describeLicenses());
    textArea.append("Copyright 2009-" + (new GregorianCalendar()).get(Calendar.YEAR) +
        " Focal Works, LLC.  All Rights Reserved." + "\n");
    textArea.append("\n");

    outerPanel.add(textArea);

    JButton showTermsButton = new JButton("Show license terms");
    showTermsButton.setName("Help About Dialog Show Terms Button");
    showTermsButton.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            showLicenseTerms();
          }
        }
    );
    outerPanel.add(showTermsButton);

    JLabel blankLabel2 = new JLabel(" ");
    blankLabel2.setName("Help About Dialog Blank Label 2");
    outerPanel.add(blankLabel2);

    JButton okButton = new JButton("OK");
    okButton.setName("Help About Dialog Close Button");
    okButton.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            dialog.dispose();
          }
        }
    );
    outerPanel.add(okButton);

    dialog.pack();
    dialog.setBounds(
        (int) (screenSize.getWidth() / 2 - dialog.getWidth() / 2),
        (int) (screenSize.getHeight() / 2 - dialog.getHeight() / 2),
        dialog.getWidth(), dialog.getHeight()
    );

    dialog.setVisible(true);
    return;
  }

  /**
   * Idempotent: the frame is built only while parentFrame is null. showProgressFrame fills its
   * content later. A 350x100 frame on a 1920x1080 screen lands at (785, 490).
   */
  void createProgressFrame() {
    EventDispatch.assertEventThread();
    if (parentFrame == null) {
      parentFrame = new JFrame("Focal Stacker " + Version.getVersion());
      Container parentFrameCP = parentFrame.getContentPane();
      parentFrameCP.setLayout(new BorderLayout());
      parentFrame.setIconImage(Toolkit.getDefaultToolkit().getImage(MainFrame.class.getResource("icons/32x32.gif")));

      // Create the outer panel with a border.
      panel = new JPanel();
      panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
      panel.setLayout(new BorderLayout());

      // Set the size and position.
      parentFrame.setSize(new Dimension(350, 100));
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      int x = (int) (screenSize.getWidth() / 2 - parentFrame.getWidth() / 2);
      int y = (int) (screenSize.getHeight() / 2 - parentFrame.getHeight() / 2);
      parentFrame.setBounds(x, y, parentFrame.getWidth(), parentFrame.getHeight());
    }
  }

  /**
   * The heading shows lastDirectory when set, otherwise the PROGRESS_TITLE property.
   * percentProgress is turned on when the application started minimized.
   */
  void showProgressFrame() {
    if (minimizedOnStart) percentProgress = true;
    createProgressFrame();

    Container parentFrameCP = parentFrame.getContentPane();
    // Clearing both containers lets repeated calls rebuild the layout without duplicate heading
    // labels.
    parentFrameCP.removeAll();
    panel.removeAll();

    // Create the heading.
    String pad = guiProperties.getProperty(PreferenceDefaults.PROGRESS_TITLE);
    if (lastDirectory != null) pad = lastDirectory;
    JLabel headingLabel = new JLabel(pad);
    headingLabel.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 0));
    parentFrameCP.add(headingLabel, BorderLayout.NORTH);
    headingLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

    // Place the progress bar.
    mainPanel.remove(progressPanel);
    panel.add(progressPanel, BorderLayout.CENTER);

    // Finish the frame layout and make sure it's visible.
    parentFrameCP.add(panel, BorderLayout.CENTER);
    progressPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    progressBar.setVisible(true);
    parentFrameCP.validate();
    if (!parentFrame.isVisible()) {

      // The progress frame is made non-focusable before it appears so that showing it does not
      // take keyboard focus.
      parentFrame.setFocusableWindowState(false);

      parentFrame.setVisible(true);
      System.out.println("Progress frame made visible");

      // One-shot Swing timers fire on the event thread. After one second, toggling always-on-top
      // raises the frame, and the 1.5-second timer makes sure always-on-top ends up off.
      Timer oneShotTimer = new Timer(1000,
          new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              parentFrame.setAlwaysOnTop(true);
              parentFrame.toFront();
              parentFrame.setAlwaysOnTop(false);
              System.out.println("Progress frame to front");
            }
          }
      );
      oneShotTimer.setRepeats(false);
      oneShotTimer.start();

      Timer turnOffTopTimer = new Timer(1500,
          new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              parentFrame.setAlwaysOnTop(false);
              System.out.println("Progress frame not always on top");
            }
          }
      );
      turnOffTopTimer.setRepeats(false);
      turnOffTopTimer.start();
    }
  }

  /**
   * createProgressFrame guarantees parentFrame is non-null even if the frame was never shown.
   * Adding progressPanel to mainPanel takes it out of the progress panel, and clearing parentFrame
   * makes the next show rebuild a fresh frame.
   */
  void hideProgressFrame() {
    createProgressFrame();
    mainPanel.add(progressPanel);
    parentFrame.dispose();
    parentFrame = null;
  }

  JSplitPane splitPane;

  JList imageList;

  JScrollPane imageListScrollPane;

  JLabel statusLabel;

  PanelController panelController;

  JMenuItem renameItem;

  JMenuItem aboutItem4;

  JMenuItem helpItem;

  JMenuItem exitMenuItem;

  public AlignAllFramesAction alignAllFramesAction;

  StartRetouchingAction commandQueue;

  CommitRetouchingAction commitRetouchingAction;

  UndoEditAction fitItem;

  RedoEditAction actualSizeItem;

  public StereoMakePairsAction compareItem;

  StereoPreviewStartAction dialogHost;

  StereoPreviewStopAction cancelItem;

  BatchShowDialogAction batchShowDialogAction;

  BatchAction alignmentChecker;

  SaveScriptAction previewPanel;

  LoadScriptAction loadScriptAction;

  AppendScriptAction appendScriptAction;

  ActionButton actionButton;
  JButton cancelButton;

  /**
   * Text that appears in status bar.
   */
  String statusText = "";

  JProgressBar progressBar;

  JPanel progressPanel;

  JPanel mainPanel;

  DialogHelper dialogHelper;

  long lastSaveResult;

  int operationCount;

  /**
   * Null until a project exists; stackInBackground creates one on demand, while the align, render
   * and reset paths assume it is set.
   */
  AppContext engine = null;

  /**
   * Read by processWindowEvent to decide whether closing needs confirmation.
   */
  boolean busy2 = false;
  static boolean debugMode = false;
  /**
   * Set when the application starts iconified; it routes progress to the separate frame on iconify
   * and deiconify.
   */
  static boolean minimizedOnStart = false;
  /**
   * When non-null, it replaces the PROGRESS_TITLE heading in the progress frame.
   */
  static String lastDirectory = null;
  static boolean percentProgress = false;
  static boolean licenseInstallRequested = false;

  /**
   * A non-null session makes window closing ask for confirmation.
   */
  RetouchSession retouchSession;
  /**
   * When set, the splash auto-closes after 2 seconds instead of 7.
   */
  static boolean enableCache;

  GuiProperties guiProperties;

  static LicenseManager licenseManager;
  /**
   * Static because the auto-close thread started from the static showSplashScreen hides it; each
   * splash loop pass replaces it.
   */
  static JDialog aboutDialog;

  /**
   * Progress frame and its bordered content panel, created by createProgressFrame and cleared by
   * hideProgressFrame.
   */
  JFrame parentFrame;
  JPanel panel;

}
