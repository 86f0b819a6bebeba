/*
 * Queries an update server with the running version, a license signature prefix, the OS, Java
 * bitness, license type and what the user has already seen, then parses the line-based reply into
 * fields. checkForUpdates fills those fields and runs an optional plugin jar. Once the configured
 * interval has passed, it shows either an update dialog or a news dialog built by showDialog. The
 * dialogs' buttons feed preferences: the last declined version, kept per release or beta channel,
 * and a comma-delimited list of dismissed news IDs, both sent with the next query. showDialog,
 * downloadInBrowser and addKnownNotification read checkUrl, visitUrl, latestVersion and
 * notificationId, so they only make sense after a check has run.
 */
package com.quarebex.stacker.gui;

import com.quarebex.stacker.updater.UpdatePlugin;
import com.quarebex.util.GuiProperties;
import com.quarebex.util.ThreadUtil;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTMLDocument;

/**
 * Checks for updates via the vendor website. The system property updateServer replaces its
 * address (https://updates.example), e.g. with the stand-in server of stubs/update_server.py. An
 * update plugin is run only when both the check and the plugin jar came over https.
 */

/*
Two mechanisms track whether updates and news have been shown to the user.

For updates, a single last known version is stored. Updates up to and including
that version are not shown again.

For news, each notification has an ID. The ID is stored when the user dismisses
the notification, and notifications with a stored ID are not shown again.
*/
public class UpdateChecker {


    /**
     * Reply lines that match no key and come before any Notification ID line; they form the body
     * of the update dialog.
     */
    Vector<String> infoLines = new Vector<String>();
    /**
     * Every unmatched line after the Notification ID line, forming the body of the news dialog.
     */
    Vector<String> notificationLines = new Vector<String>();
    /**
     * Stays null when the reply has no Version ID line, which suppresses the update dialog.
     */
    String latestVersion;
    String notificationId;
    String saveAsName;
    /**
     * Page opened by the Yes button. It is reset to the server's downloads page at the start of
     * each check and replaced by a Visit URL line.
     */
    String visitUrl;
    int updateLength;

    URL downloadUrl;
    /**
     * Plugin jar location and class name. Both must be present, and both the jar and the check
     * must use https, before loadUpdatePlugin does anything.
     */
    URL pluginJarUrl;
    String pluginClassName;

    MainFrame mainFrame;
    /**
     * Dialog most recently built by showDialog; downloadInBrowser hides it after opening the
     * browser.
     */
    JDialog dialog;

    boolean checkInProgress = false;

    File downloadFile;
    File saveFile;
    /**
     * Full query URL of the last check. It is reused for the https test on plugins and as the base
     * for relative links in HTML news.
     */
    URL checkUrl;

    UpdateChecker(final MainFrame mainFrame)
    {
        this.mainFrame = mainFrame;
    }


    /**
     * Runs the check on a new thread with error dialogs off, so any failure is only printed to
     * standard output and the caller never waits on the network.
     */
    void checkInBackground()
    {
        new Thread(new Runnable() {
            public void run()
            {
                checkForUpdates(false);
            }
        }).start();
    }

    /**
     * Returns true when something was shown to the user: an error dialog (only when
     * errorMessageEnabled), the update dialog, or the news dialog. Returns false when nothing
     * needed showing or a failure was only logged.
     */
    boolean checkForUpdates(boolean errorMessageEnabled)
    {
        boolean result = false;
        try {
            String licSig = MainFrame.getAppContext().getActiveLicense().getSignature();
            GuiProperties props = mainFrame.getGUIProperties();
            // A URL stored in the GUI properties takes precedence; otherwise the base is the
            // updateServer system property, or its default, plus the fixed script path.
            String baseUrl = props.getProperty(PreferenceDefaults.versionUpdateCheckUrlKey, System.getProperty("updateServer", "https://updates.example") + "/downloads/PeekLatestUpdate.php");
            // Only the first 40 characters of the license signature are sent; a shorter signature
            // makes substring throw, which the outer catch reports like any other failure.
            checkUrl = new URL(baseUrl
                    + "?oldID=" + URLEncoder.encode(VersionInfo.getVersionString(), "UTF-8")
                    + "&licsig=" + licSig.substring(0, 40)
                    + "&OSName=" + URLEncoder.encode(ComputerConfiguration.getOsDescription(), "UTF-8")
                    + "&JavaBits=" + ComputerConfiguration.getJavaBits()
                    + "&LastKnownVersion=" + URLEncoder.encode(getLastKnownVersion(), "UTF-8")
                    + "&KnownNotifications=" + URLEncoder.encode(props.getProperty(PreferenceDefaults.knownNotificationsKey), "UTF-8")
                    + "&LicType=" + URLEncoder.encode(MainFrame.getAppContext().getActiveLicense().getLicenseType(), "UTF-8")
            );
            BufferedReader in;
            try {
                in = new BufferedReader(new InputStreamReader(checkUrl.openStream()));
            } catch (final Exception ex1) {
                // Connection failures are handled here, before any parsing, so the fields keep
                // whatever an earlier check left. With messages on, an error dialog is shown
                // through ThreadUtil on the event thread and true is returned.
                if (errorMessageEnabled) {
                    ThreadUtil.runOnEventThread(
                            new Runnable()
                            {
                                public void run()
                                {
                                    JOptionPane.showMessageDialog(mainFrame, "Unable to check for updates, problem was:\n      "
                                            + ex1, "Unable to check for updates",
                                            JOptionPane.INFORMATION_MESSAGE);
                                }
                            }
                    );
                    result = true;
                } else {
                    ex1.printStackTrace(System.out);
                }
                return result;
            }
            String line;
            latestVersion = null;
            // Reset before parsing so that a reply without a Visit URL line falls back to the
            // default downloads page rather than to an earlier reply's value.
            visitUrl = System.getProperty("updateServer", "https://updates.example") + "/downloads/downloads.php";  // a default value
            boolean inNotification = false;
            try {
            // Each key is matched by prefix and its value is taken from the index equal to the
            // prefix length. For example, "Version ID:" has 11 characters, so "Version ID: 1.05"
            // yields "1.05". Keys are still recognised after a Notification ID line; only
            // unmatched lines are routed by inNotification.
            while ((line = in.readLine()) != null) {
                if (line.startsWith("Version ID:")) {
                    latestVersion = line.substring(11).trim();
                } else if (line.startsWith("URL:")) {
                    downloadUrl = new URL(line.substring(4).trim());
                } else if (line.startsWith("Save As:")) {
                    saveAsName = line.substring(8).trim();
                } else if (line.startsWith("Visit URL:")) {
                    visitUrl = line.substring(10).trim();
                } else if (line.startsWith("Update Length:")) {
                    String s = line.substring(14).trim();
                    DecimalFormat format = new DecimalFormat();
                    ParsePosition position = new ParsePosition(0);
                    // DecimalFormat uses the default locale's grouping, so "12,345" parses to
                    // 12345 in an English locale. Text without a leading number makes parse return
                    // null, and the resulting exception ends the whole check through the outer
                    // catch.
                    updateLength = format.parse(s, position).intValue();
                } else if (line.startsWith("UpdatePlugin jar URL:")) {
                    pluginJarUrl = new URL(line.substring(21).trim());
                } else if (line.startsWith("UpdatePlugin classname:")) {
                    pluginClassName = line.substring(23).trim();
                } else if (line.startsWith("Notification ID:")) {
                    notificationId = line.substring(16).trim();
                    inNotification = true;
                } else if (inNotification) {
                    notificationLines.add(line);
                } else {
                    infoLines.add(line);
                }
            }
            } finally {
                // Closes the reader even when a malformed URL line aborts parsing partway.
                in.close();
            }

            // The plugin step runs on the checking thread before the notification interval is
            // consulted, so a listed plugin runs on every check that gets this far.
            loadUpdatePlugin();

            long lastNotificationTime = mainFrame.getGUIProperties().getLong(PreferenceDefaults.lastNotificationTimeKey);
            float updateIntervalDays = mainFrame.getGUIProperties().getFloat(PreferenceDefaults.updateIntervalInDaysKey);
            long nowMs = System.currentTimeMillis();
            // The interval in days is converted to milliseconds; for example, 7 days gives
            // 604,800,000 ms. Until that much time has passed since the last update dialog,
            // neither dialog is shown.
            if (nowMs > lastNotificationTime + (long) (updateIntervalDays * 24.0 * 60.0 * 60.0 * 1000.0)) {
                // Versions are compared with String.compareTo, character by character, and the
                // offered one must exceed both the running version and the last one the user
                // declined. Updates take precedence: news appears only when no newer version
                // qualifies. Each ID is wrapped in commas before matching, so ID 1 does not match
                // a stored 12.
                if (latestVersion != null
                        && latestVersion.compareTo(VersionInfo.getVersionString()) > 0
                        && latestVersion.compareTo(getLastKnownVersion()) > 0) {
                    showUpdateAvailable();
                    result = true;
                    // The time is stored when the dialog is requested, whichever button the user
                    // later presses. Showing news leaves this clock untouched.
                    mainFrame.getGUIProperties().setLong(PreferenceDefaults.lastNotificationTimeKey, nowMs);
                } else if (notificationId != null
                        && !getKnownNotifications().contains("," + notificationId + ",")) {
                    // Show notification
                    showNews();
                    result = true;
                }
            }

        } catch (final Exception ex3) {
            // Reached by any other failure, including a malformed URL line or a short signature.
            // With messages on, the trace goes to standard error and a dialog is shown; otherwise
            // the trace goes to standard output.
            if (errorMessageEnabled) {
                ex3.printStackTrace();
                ThreadUtil.runOnEventThread(
                        new Runnable()
                        {
                            public void run()
                            {
                                JOptionPane.showMessageDialog(mainFrame, "Unable to check for updates, problem was:\n      "
                                        + ex3, "Unable to check for updates",
                                        JOptionPane.INFORMATION_MESSAGE);
                            }
                        }
                );
                result = true;
            } else {
                ex3.printStackTrace(System.out);
            }
        }
        return result;
    }

    /**
     * Downloads the jar to a fixed name in the application temp directory, replacing any earlier
     * copy. It then loads the named class through a new URLClassLoader whose parent is this
     * class's loader, creates an instance with the no-argument constructor and runs it on the
     * calling thread. Every failure is printed and swallowed, so the check continues.
     */
    void loadUpdatePlugin()
    {
        if (pluginJarUrl == null || pluginClassName == null
                || !"https".equals(checkUrl.getProtocol()) || !"https".equals(pluginJarUrl.getProtocol())) {
            return;
        }
        File outFile = new File(MainFrame.getApplicationTempDirectory(), "UpdatePlugins.jar");
        BufferedInputStream is = null;
        FileOutputStream os = null;
        try {
            is = new BufferedInputStream(pluginJarUrl.openStream());
            if (outFile.exists()) {
                outFile.delete();
            }
            os = new FileOutputStream(outFile);
            int updatePluginLength = 0;
            int bytesRead;
            byte[] bytes = new byte[16384];
            while ((bytesRead = is.read(bytes)) >= 0) {
                os.write(bytes, 0, bytesRead);
                updatePluginLength += bytesRead;
            }
            // Closed before loading so every byte reaches disk; the second close in the finally
            // block has no further effect on a FileOutputStream.
            os.close();
            String urlString = "file:" + outFile.getPath();
            URL url = new URL(urlString);
            URL[] urls = {url};
            System.out.println("url = " + urls[0]);
            ClassLoader loader = new URLClassLoader(urls, getClass().getClassLoader());
            Class pluginClass = loader.loadClass(pluginClassName);
            // A class that does not implement UpdatePlugin fails this cast and is reported by the
            // catch below.
            UpdatePlugin plugin = (UpdatePlugin) pluginClass.newInstance();
            plugin.run();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(is);
            closeQuietly(os);
        }
    }

    /**
     * Accepts null so the finally block can close streams that were never opened; close errors are
     * printed rather than thrown.
     */
    private static void closeQuietly(Closeable c)
    {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Codes passed to showDialog to choose the title and buttons. Any value other than TYPE_UPDATE
     * gets the news title, and a value matching neither code gets no buttons.
     */
    static int TYPE_UPDATE = 1;
    static int TYPE_NEWS = 2;
    int retryCount;

    void showUpdateAvailable()
    {
        showDialog(TYPE_UPDATE, infoLines);
    }

    void showNews()
    {
        showDialog(TYPE_NEWS, notificationLines);
    }

    /**
     * Does nothing for an empty body. Otherwise it builds a modal dialog on the event thread,
     * where setVisible blocks until a button disposes the dialog.
     */
    void showDialog(final int type, final Vector<String> lines)
    {
        if (lines.isEmpty()) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                String title;
                if (type == UpdateChecker.TYPE_UPDATE) {
                    title = "Update Available";
                } else {
                    title = "News from Acme Imaging...";
                }
                dialog = new JDialog(mainFrame, title, true);
                Container contentPane = dialog.getContentPane();
                JPanel panel = new JPanel();
                panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
                panel.setBorder(new EmptyBorder(8, 8, 8, 8));
                contentPane.add(panel);

                JTextComponent textComponent = null;
                // A first line starting with "<" switches to HTML: all lines are joined with
                // spaces and shown in a read-only editor pane. Otherwise the lines go one by one
                // into a wrapped text area.
                if (lines.elementAt(0).startsWith("<")) {
                    StringBuffer html = new StringBuffer();
                    for (String line : lines) {
                        html.append(line).append(" ");
                    }
                    String string = html.toString();
                    // Scales the HTML text with the menu font: the size divided by 12, rounded to
                    // nearest and capped at 4, so 12 gives 1, 18 gives 2 and 60 gives 4. The bump
                    // is inserted only when the reply contains literal <html> and </html> tags.
                    int sizeBump = Math.min(4, (int) ((double) mainFrame.getMenuFontSize() / 12.0 + 0.5));
                    String sizedString = string
                            .replace("<html>", "<html><font size=\"+" + sizeBump + "\">")
                            .replace("</html>", "</font></html>");
                    System.out.println(sizedString);
                    JEditorPane editorPane = new JEditorPane("text/html", sizedString);
                    HTMLDocument doc = (HTMLDocument) editorPane.getDocument();
                    // Everything up to the last slash of the check URL becomes the document base,
                    // so relative image and link paths resolve against the server directory that
                    // answered.
                    String baseUrlString = checkUrl.toString().substring(0, checkUrl.toString().lastIndexOf("/") + 1);
                    try {
                        doc.setBase(new URL(baseUrlString));
                    } catch (MalformedURLException ex) {
                        ex.printStackTrace();
                    }
                    editorPane.setEditable(false);
                    editorPane.setCaretPosition(0);
                    editorPane.addHyperlinkListener(new HyperlinkListener() {
                        public void hyperlinkUpdate(HyperlinkEvent e)
                        {
                            // Only link clicks are acted on; hover enter and exit events also
                            // reach this listener and fall through.
                            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                                String url = e.getURL().toExternalForm();
                                System.out.println("Clicked on link:" + url);
                                DesktopSupport browser = DesktopSupport.getInstance();
                                boolean success = false;
                                if (browser.isAvailable(DesktopSupport.MODE_FIRST)) {

                                    try {
                                        browser.browse(new URI(url));
                                        success = true;
                                    } catch (URISyntaxException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                                // When no desktop browser is available or the link is not a valid
                                // URI, the link is shown in a copyable message instead.
                                if (!success) {
                                    String message = "<html> <br>"
                                            + "Cannot launch browser to visit this URL: " + url + "<br><br>"
                                            + "The URL has been copied to your clipboard. Please paste it into a browser window to visit the page.<br><br></html>";
                                    UpdateChecker.this.showCopyableMessage("Cannot launch browser", message, url);
                                }
                            }
                        }
                    });
                    textComponent = editorPane;
                } else {
                    // Plain-text body: 60 columns wide, wrapped at word boundaries, and drawn in
                    // the label font family at the menu font size, with a newline after each line.
                    JTextArea textArea = new JTextArea(0, 60);
                    textArea.setEditable(false);
                    textArea.setLineWrap(true);
                    textArea.setWrapStyleWord(true);
                    Font oldFont = new JLabel(" ").getFont();
                    textArea.setFont(new Font(oldFont.getFamily(), oldFont.getStyle(), mainFrame.getMenuFontSize()));
                    Iterator iter = lines.iterator();
                    while (iter.hasNext()) {
                        String line = (String) iter.next();
                        textArea.append(line + "\n");
                    }
                    // Placing the caret at the start keeps the scroll pane at the top rather than
                    // at the end of the appended text; the HTML branch does the same.
                    textArea.setCaretPosition(0);
                    textComponent = textArea;
                }

                JScrollPane scrollPane = new JScrollPane(textComponent);
                scrollPane.setAlignmentX(0.0F);
                panel.add(scrollPane);
                JPanel buttonPanel = new JPanel();

                if (type == TYPE_UPDATE) {
                    buttonPanel.add(new JLabel("Do you want to download the update?"));
                    JButton noRemindMeButton = new JButton("No, not this version");
                    noRemindMeButton.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e)
                        {
                            dialog.dispose();
                            // Storing latestVersion makes later checks skip this version and any
                            // that sorts at or below it on the same channel. "Remind me later"
                            // stores nothing, but lastNotificationTime was already set, so the
                            // interval still applies.
                            storeKnownVersion(latestVersion);
                        }
                    });
                    noRemindMeButton.setToolTipText("Skips downloading and will not tell you again about this version.");

                    JButton noButton = new JButton("No, but remind me later");
                    noButton.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e)
                        {
                            dialog.dispose();
                        }
                    });
                    noButton.setToolTipText("Skips downloading this time, but will remind you later.");

                    JButton yesButton = new JButton("Yes");
                    yesButton.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e)
                        {
                            // Runs before dispose because downloadInBrowser hides this same dialog
                            // through the dialog field.
                            downloadInBrowser();
                            dialog.dispose();
                        }
                    });
                    yesButton.setToolTipText("Opens a browser to download the update.");
                    buttonPanel.add(yesButton);
                    buttonPanel.add(noRemindMeButton);
                    buttonPanel.add(noButton);

                } else if (type == TYPE_NEWS) {
                    JButton okButton = new JButton("OK, thanks");
                    okButton.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e)
                        {
                            dialog.dispose();
                            // Records notificationId so that future queries and the contains test
                            // skip this news item.
                            addKnownNotification();
                        }
                    });
                    okButton.setToolTipText("Closes this panel and does not show you this notification again.");

                    JButton noButton = new JButton("Remind me later");
                    noButton.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e)
                        {
                            dialog.dispose();
                        }
                    });
                    noButton.setToolTipText("Closes this panel and shows you the same notification later.");
                    buttonPanel.add(okButton);
                    buttonPanel.add(noButton);
                }
                buttonPanel.setAlignmentX(0.0F);
                panel.add(buttonPanel);
                dialog.pack();
                int dw = dialog.getWidth();
                int dh = dialog.getHeight();
                // Caps the packed size at the screen size minus 200 pixels each way, so a
                // 1920x1080 screen allows at most 1720x880. The dialog is then centred on the
                // screen.
                if (dw > (int) screenSize.getWidth() - 200) {
                    dw = (int) screenSize.getWidth() - 200;
                }
                if (dh > (int) screenSize.getHeight() - 200) {
                    dh = (int) screenSize.getHeight() - 200;
                }
                dialog.setSize(new Dimension(dw, dh));
                int x = (int) (screenSize.getWidth() / 2.0 - dialog.getWidth() / 2);
                int y = (int) (screenSize.getHeight() / 2.0 - dialog.getHeight() / 2);
                dialog.setLocation(x, y);
                dialog.setVisible(true);

            }
        });
    }

    /**
     * Modal message with a read-only field holding text. The field's contents are copied to the
     * system clipboard before the dialog appears, so the user can paste them without retyping.
     */
    void showCopyableMessage(final String title, final String message, final String text)
    {
        ThreadUtil.runOnEventThread(new Runnable() {
            public void run()
            {
                final JDialog dialog = new JDialog(mainFrame, title, true);
                JPanel pane = new JPanel(new BorderLayout());
                JLabel label = new JLabel(message);
                pane.add(label, BorderLayout.NORTH);
                JTextField textField = new JTextField(text);
                textField.setBackground(new JLabel(" ").getBackground());
                textField.setEditable(false);
                textField.selectAll();
                textField.copy();
                // Selects the text so it is plain to the user what is stored in the clipboard
                textField.select(0, 10000);

                pane.add(textField, BorderLayout.CENTER);

                // Add buttons to press at South
                JPanel southPanel = new JPanel();
                southPanel.setLayout(new BoxLayout(southPanel, BoxLayout.X_AXIS));
                JButton button0 = new JButton("OK");
                button0.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e)
                    {
                        dialog.setVisible(false);
                    }
                });
                southPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                southPanel.add(Box.createHorizontalGlue());
                southPanel.add(button0);
                southPanel.add(Box.createHorizontalGlue());
                pane.add(southPanel, BorderLayout.SOUTH);

                dialog.setContentPane(pane);
                dialog.pack();
                dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                Rectangle dbounds = dialog.getBounds();
                Rectangle bounds = mainFrame.getBounds();
                int cx = (int) bounds.getCenterX();
                int cy = (int) bounds.getCenterY();
                int x = (int) (cx - dbounds.getWidth() / 2.0);
                int y = (int) (cy - dbounds.getHeight() / 2.0);
                // The dialog is centred on the main frame, then clamped so its top-left corner
                // stays on screen when the frame sits near the left or top edge.
                if (x < 0) {
                    x = 0;
                }
                if (y < 0) {
                    y = 0;
                }
                dialog.setLocation(new Point(x, y));
                dialog.setVisible(true);
            }
        });
    }

    /**
     * Without desktop browse support, visitUrl is put on the clipboard through showCopyableMessage
     * and nothing else happens. Otherwise the browser opens visitUrl, the update dialog is hidden,
     * and a follow-up asks whether to exit.
     */
    void downloadInBrowser()
    {
        DesktopSupport browser = DesktopSupport.getInstance();

        if (!browser.isAvailable(DesktopSupport.MODE_FIRST)) {
            String message = "<html><br>A browser window cannot be opened automatically to start your download."
                    + "<br><br>The following URL has been copied to your clipboard.  "
                    + "<br><br>Please start your download manually by pasting it into the address bar of your browser."
                    + "<br><br></html>";
            showCopyableMessage("Download manually", message, visitUrl);
            return;
        }

        try {
            try {
                browser.browse(new URI(visitUrl));

                dialog.setVisible(false);

                ThreadUtil.runOnEventThread(new Runnable()
                {
                    public void run()
                    {
                        Object[] options = {"OK, exit later", "Exit immediately"};
                        int n = JOptionPane.showOptionDialog(mainFrame,
                                "A browser window has been opened to show the Acme Focus downloads page.\n"
                                        + "Please complete the download using your browser.\n"
                                        + "You must exit Acme Focus and run the update installer separately.",
                                "Download through browser",
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.INFORMATION_MESSAGE,
                                null,
                                options,
                                options[0]);
                        // Index 1 is "Exit immediately". The default choice 0, and -1 from closing
                        // the dialog, both keep the application running.
                        if (n == 1) {
                            mainFrame.queueExit();
                        }
                    }
                });
            } catch (final Exception e) {
                // Reports URI parsing and browse failures; in that case the line hiding the update
                // dialog was never reached.
                ThreadUtil.runOnEventThread(
                        new Runnable()
                        {
                            public void run()
                            {
                                JOptionPane.showMessageDialog(mainFrame, "Could not open browser, error is:\n      "
                                        + e.getMessage(), "Error opening browser",
                                        JOptionPane.ERROR_MESSAGE);
                            }
                        }
                );
            }
        } catch (Throwable t) {
        }
    }


    /**
     * Writes under the release or beta key chosen by getVersionKey, so the two channels keep
     * separate last-known versions.
     */
    static void storeKnownVersion(String version)
    {
        MainFrame.getInstance().getGUIProperties().setProperty(getVersionKey(), version);
    }

    /**
     * On first run with this version of the software, remembers in the preferences file
     * that this version has been seen.
     */
    static void markCurrentVersionKnown()
    {
        String currentVersion = VersionInfo.getVersionString();
        String latestKnownVersion = getLastKnownVersion();

        // After an upgrade the running version sorts above the stored one, so it is recorded and
        // later checks will not offer the version just installed.
        if (currentVersion.compareTo(latestKnownVersion) > 0) {
            // We have recently upgraded!  So there must have been an update.
            // Let's remember that we knew about it (we did, we just upgraded, won't see it again).
            storeKnownVersion(currentVersion);
        }
    }


    static String getVersionKey()
    {
        String key;
        key = PreferenceDefaults.lastKnownBuildKey;
        // Any occurrence of "beta" in the version string, in any letter case, selects the beta
        // key.
        String upper = VersionInfo.getVersionString().toLowerCase();
        if (upper.contains("beta")) {
            key = PreferenceDefaults.lastKnownBetaBuildKey;
        }
        return key;
    }


    /**
     * Static, so it reaches preferences through MainFrame.getInstance rather than through this
     * checker's mainFrame.
     */
    static String getLastKnownVersion()
    {
        return MainFrame.getInstance().getGUIProperties().getProperty(getVersionKey());
    }

    void addKnownNotification()
    {
        // Appends notificationId and a trailing comma; for example, a stored ",7," with ID 9
        // becomes ",7,9,". An ID that is already present is not added twice, and the list is
        // written back either way.
        String knownNotifications = getKnownNotifications();
        if (!knownNotifications.contains("," + notificationId + ",")) {
            knownNotifications += notificationId + ",";
        }
        mainFrame.getGUIProperties().setProperty(PreferenceDefaults.knownNotificationsKey, knownNotifications);
    }

    String getKnownNotifications()
    {
        return mainFrame.getGUIProperties().getProperty(PreferenceDefaults.knownNotificationsKey);
    }

}
