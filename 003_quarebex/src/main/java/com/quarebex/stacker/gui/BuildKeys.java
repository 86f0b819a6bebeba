/*
 * Checks a remote server for a newer program version or a news notice, and shows a modal dialog
 * offering the download or the news. checkForUpdates builds a query URL from the license, OS and
 * remembered version, then reads the server's line-based reply into the fields. It optionally
 * downloads and runs an update plugin jar. If the notification interval has passed, it hands the
 * collected lines to showNoticeDialog. The dialog buttons record the user's choice in the GUI
 * properties, a skipped version through rememberVersion and a dismissed notice through
 * dismissNotification, and they act on the same shared fields the check filled in.
 */
package com.quarebex.stacker.gui;

import com.quarebex.util.GuiProperties;
import com.quarebex.util.ThreadUtil;
import com.quarebex.stacker.updater.UpdatePlugin;

import java.awt.BorderLayout;
import java.awt.Component;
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
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.ParsePosition;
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
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTMLDocument;

public class BuildKeys {
	/**
	 * Reply lines that match no known header and come before any Notification ID line; they form
	 * the update dialog's text. Neither vector is cleared by checkForUpdates, so lines from each
	 * check on the same object are appended.
	 */
	Vector<String> updateLines = new Vector<String>();
	/**
	 * Reply lines that follow the Notification ID header; they form the news dialog's text.
	 */
	Vector<String> noticeLines = new Vector<String>();
	/**
	 * latestVersion is compared as a string against the running and remembered versions;
	 * notificationId is looked up in, and added to, the comma-separated dismissed list.
	 */
	String latestVersion, notificationId;
	String saveAsName, visitUrl;
	/**
	 * Parsed from the "Update Length:" header with a default-locale DecimalFormat.
	 */
	int updateLength;
	URL downloadUrl, pluginJarUrl;
	String pluginClassName;
	MainFrame frame;
	JDialog dialog;
	boolean checking = false;
	File tempFile;
	File savedFile;
	/**
	 * Query URL of the last check; runUpdatePlugin requires it to be https, and the HTML news
	 * dialog resolves relative links against its directory.
	 */
	URL checkUrl;
	BuildKeys (MainFrame f) {
		frame = f;
	}
	
	/**
	 * Runs a check on a new thread with notifyFailure false, so failures are only printed and no
	 * error dialog appears.
	 */
	void checkInBackground() {
		new Thread(new Runnable() {
			public void run() {
				checkForUpdates(false);
			}
		}).start();
	}
	/**
	 * Returns true when it decided to show the update or news dialog or, with notifyFailure set, a
	 * failure message; otherwise false. Dialogs are posted to the event thread, so this can run on
	 * a background thread.
	 */
	boolean checkForUpdates(boolean notifyFailure) {
		boolean happy = false;
		try {
			Pesto d = MainFrame.getLicenseManager().getLicense();
			String licenseSignature = d.getSignature();
			GuiProperties props = frame.getGUIProperties();
			String peekUrl = props.getProperty(PreferenceKeys.versionUpdateCheckUrl, 
				"https://updates.example/downloads/PeekLatestUpdate.php");
			// Only the first 40 characters of the license signature are sent; the free-text values
			// are URL-encoded so they fit in the query string.
			checkUrl = new URL(peekUrl+"?"+
					             "oldID="+URLEncoder.encode(ProgramVersion.getVersionWithBuild(), "UTF-8")+
					             "&licsig="+licenseSignature.substring(0,40)+
					             "&OSName="+URLEncoder.encode(ComputerConfiguration.getOsDescription(), "UTF-8")+
					             "&JavaBits="+ComputerConfiguration.getJavaBits()+
					             "&LastKnownVersion="+URLEncoder.encode(rememberedVersion(), "UTF-8")+
					             "&KnownNotifications="+URLEncoder.encode(props.getProperty(PreferenceKeys.knownNotifications), "UTF-8")+
					             "&LicType="+URLEncoder.encode(MainFrame.getLicenseManager().getLicense().getLicenseType(), "UTF-8"));
			BufferedReader r;
			try {
				r = new BufferedReader(new InputStreamReader(checkUrl.openStream()));
			} catch (Exception ee) {
				// With notifyFailure the error is shown to the user and true is returned because a
				// message appeared; otherwise it is printed and false is returned.
				if (notifyFailure) {
					final Exception f = ee;
					ThreadUtil.runOnEventThread(new Runnable() {
						public void run() {
							JOptionPane.showMessageDialog(frame, "Unable to check for updates, problem was:\n"+"      "+f,
									"Unable to check for updates", JOptionPane.INFORMATION_MESSAGE);
						}
					});
					return true;
				}
				ee.printStackTrace(System.out);
				return happy;
			}
			// Clears the version so a reply without a Version ID line cannot reuse one from an
			// earlier check; visitUrl falls back to the downloads page unless the reply has a
			// Visit URL line. Other fields such as downloadUrl keep earlier values when absent.
			latestVersion = null;
			visitUrl = "https://updates.example/downloads/downloads.php";
			// lines after the notification header belong to the news text
			boolean inNotice = false;
			String line;
			try {
			// Each line is matched by header prefix and its value is the rest after the prefix,
			// trimmed; e.g. "Version ID: 1.5 (200)" gives "1.5 (200)". Other lines go to the
			// update or news text depending on whether a Notification ID header came before them.
			while ((line=r.readLine()) != null) {
				if (line.startsWith("Version ID:")) {
					latestVersion = line.substring(11).trim();
				} else if (line.startsWith("URL:")) {
					downloadUrl = new URL(line.substring(4).trim());
				} else if (line.startsWith("Save As:")) {
					saveAsName = line.substring(8).trim();
				} else if (line.startsWith("Visit URL:")) {
					visitUrl = line.substring(10).trim();
				} else if (line.startsWith("Update Length:")) {
					String s2 = line.substring(14).trim();
					// The default-locale DecimalFormat reads the leading number, e.g. "1,024"
					// gives 1024 where comma is the grouping sign; if no number is found parse
					// returns null and the resulting exception reaches the outer catch.
					updateLength = new DecimalFormat().parse(s2, new ParsePosition(0)).intValue();
				} else if (line.startsWith("UpdatePlugin jar URL:")) {
					pluginJarUrl = new URL(line.substring(21).trim());
				} else if (line.startsWith("UpdatePlugin classname:")) {
					pluginClassName = line.substring(23).trim();
				} else if (line.startsWith("Notification ID:")) {
					notificationId = line.substring(16).trim();
					inNotice = true;
				} else {
					if (inNotice) {
						noticeLines.add(line);
					} else {
						updateLines.add(line);
					}
				}
			}
			} finally {
				r.close();
			}
			// The plugin step runs after every successful read, before and regardless of the
			// notification interval check.
			runUpdatePlugin();
			long lastNotice = frame.getGUIProperties().getLong(PreferenceKeys.lastNotificationTime);
			float interval = frame.getGUIProperties().getFloat(PreferenceKeys.updateIntervalInDays);
			long nowTime = System.currentTimeMillis();
			// The interval is in days, converted to milliseconds; e.g. an interval of 7 gives
			// 7*24*60*60*1000 = 604,800,000 ms after the last notification time. Only the update
			// dialog updates that time; showing news does not.
			if (nowTime > lastNotice + (long)(interval * 24.0 * 60.0 * 60.0 * 1000.0)) {
				// Versions are compared as plain strings; the update must sort after both the
				// running build and the version the user chose to skip.
				if (latestVersion != null &&
						latestVersion.compareTo(ProgramVersion.getVersionWithBuild()) > 0 && 
						latestVersion.compareTo(rememberedVersion()) > 0) {
					showUpdateDialog();
					happy = true;
					frame.getGUIProperties().setLong(PreferenceKeys.lastNotificationTime, nowTime);
				} else if (notificationId != null && 
						!dismissedNotifications().contains(","+notificationId+",")) {
					showNewsDialog();
					happy = true;
				}
			}
		} catch (Exception e) {
			if (notifyFailure) {
				e.printStackTrace();
				final Exception f = e;
				ThreadUtil.runOnEventThread(new Runnable() {
					public void run() {
						JOptionPane.showMessageDialog(frame, "Unable to check for updates, problem was:\n"+"      "+f,
								"Unable to check for updates", JOptionPane.INFORMATION_MESSAGE);
					}
				});
				happy = true;
			} else {
				e.printStackTrace(System.out);
			}
		}
		return happy;
	}
	/**
	 * Downloads the plugin jar named in the reply into the application temp directory, loads the
	 * named class through a new class loader whose parent is this class's loader, and calls run on
	 * it. It acts only when both plugin headers were present and both the check URL and the jar
	 * URL use https; any failure is printed and otherwise ignored.
	 */
	void runUpdatePlugin() {
		if (pluginJarUrl != null && pluginClassName != null
				&& "https".equals(checkUrl.getProtocol()) && "https".equals(pluginJarUrl.getProtocol())) {
			File jarFile = new File(MainFrame.getApplicationTempDirectory(), "UpdatePlugins.jar");
			try {
				BufferedInputStream in = new BufferedInputStream(pluginJarUrl.openStream());
				try {
				// A jar left from an earlier check is removed before the new one is written.
				if (jarFile.exists()) {
					jarFile.delete();
				}
				FileOutputStream out = new FileOutputStream(jarFile);
				try {
				int total = 0;
				byte[] buffer = new byte[16384];
				int did;
				while ((did=in.read(buffer)) >= 0) {
					out.write(buffer, 0, did);
					total += did;
				}
				} finally {
					out.close();
				}
				} finally {
					in.close();
				}
				String urlStr = "file:"+jarFile.getPath();
				URL[] urls = new URL[] { new URL(urlStr) };
				System.out.println("url = "+urls[0]);
				URLClassLoader cl = new URLClassLoader(urls, getClass().getClassLoader());
				Class<?> c = cl.loadClass(pluginClassName);
				// The class must implement UpdatePlugin and have an accessible no-argument
				// constructor, otherwise newInstance or the cast throws into the catch below.
				UpdatePlugin lo = (UpdatePlugin)c.newInstance();
				lo.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Dialog kinds passed to showNoticeDialog; they choose the title and which buttons appear.
	 */
	static int UPDATE_TYPE = 1, NEWS_TYPE = 2;
	int dialogState;
	void showUpdateDialog() {
		showNoticeDialog(UPDATE_TYPE, updateLines);
	}
	void showNewsDialog() {
		showNoticeDialog(NEWS_TYPE, noticeLines);
	}
	/**
	 * Builds and shows the modal dialog on the event thread, returning at once when there are no
	 * lines to show.
	 */
	void showNoticeDialog(final int type, final Vector<String> lines) {
		if (lines.isEmpty()) {
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Dimension monitorSize = Toolkit.getDefaultToolkit().getScreenSize();
				String title;
				if (type == UPDATE_TYPE) { title = "Update Available"; }
				else { title = "News from Acme Imaging..."; }
				dialog = new JDialog(frame, title, true);
				Container c = dialog.getContentPane();
				JPanel mainPanel = new JPanel();
				mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS));
				mainPanel.setBorder(new EmptyBorder(8,8,8,8));
				c.add(mainPanel);
				JTextComponent noticeComponent = null;
				// Only the first line decides the format: if it starts with '<' all lines are
				// joined with spaces into one HTML string, otherwise they are shown as wrapped
				// plain text.
				if (lines.elementAt(0).startsWith("<")) {
					StringBuffer sb = new StringBuffer();
					for (String line: lines) {
						sb.append(line);
						sb.append(" ");
					}
					String htmlText = sb.toString();
					// The font step grows with the menu font and is capped at 4; e.g. a 24-point
					// menu font gives (int)(24/12.0+0.5) = 2, so the text is wrapped in font size
					// +2. Only literal lowercase html tags are rewritten.
					int offset = Math.min(4, (int)(frame.getMenuFontSize() / 12.0+0.5));
					htmlText = htmlText.replace("<html>", "<html><font size=\"+"+offset+"\">");
					htmlText = htmlText.replace("</html>", "</font></html>");
					System.out.println(htmlText);
					JEditorPane htmlPane = new JEditorPane("text/html", htmlText);
					HTMLDocument doc = (HTMLDocument)htmlPane.getDocument();
					// Relative links and images resolve against the check URL up to and including
					// its last '/'.
					String baseUrl = checkUrl.toString().substring(0, checkUrl.toString().lastIndexOf("/")+1);
					try {
						doc.setBase(new URL(baseUrl));
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
					htmlPane.setEditable(false);
					htmlPane.setCaretPosition(0);
					// Activated links open in the desktop browser when one is available; otherwise
					// the URL is copied to the clipboard and shown in a message dialog.
					htmlPane.addHyperlinkListener(new HyperlinkListener() {
						public void hyperlinkUpdate(HyperlinkEvent e) {
						    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
						    	String url = e.getURL().toExternalForm();
						    	System.out.println("Clicked on link:"+url);
								DesktopHelper h = DesktopHelper.getInstance();
								boolean visited = false;
								if (h.hasDesktopObject(DesktopHelper.STATE_OFF)) {
							    	try {
										h.openUri(new URI(url));
										visited = true;
									} catch (URISyntaxException e1) {
										e1.printStackTrace();
									}
								}
								if (!visited) {
									showMessageWithCopy("Cannot launch browser",
										"<html> <br>"+
										"Cannot launch browser to visit this URL: "+url+"<br><br>"+
										"The URL has been copied to your clipboard. "+
										"Please paste it into a browser window to visit the page.<br><br></html>",
										url);
								}
						    }
						}
					});
					noticeComponent = htmlPane;
				} else {
					// Plain text uses a 60-column word-wrapped area in the label font family at
					// the menu font size.
					JTextArea plainArea = new JTextArea(0, 60);
					plainArea.setEditable(false);
					plainArea.setLineWrap(true);
					plainArea.setWrapStyleWord(true);
					Font f0 = new JLabel(" ").getFont();
					plainArea.setFont(new Font(f0.getFamily(), f0.getStyle(), frame.getMenuFontSize()));
					for (String line: lines) {
						plainArea.append(line+"\n");
					}
					plainArea.setCaretPosition(0);
					noticeComponent = plainArea;
				}
				JScrollPane spane = new JScrollPane(noticeComponent);
				spane.setAlignmentX(Component.LEFT_ALIGNMENT);
				mainPanel.add(spane);
				JPanel buttonPanel = new JPanel();
				// The update dialog offers download, skipping this version (stored with
				// rememberVersion) or later; the news dialog offers dismissing (stored with
				// dismissNotification) or later. "Later" only disposes the dialog, so the same
				// item can appear on the next qualifying check.
				if (type == UPDATE_TYPE) {
					buttonPanel.add(new JLabel("Do you want to download the update?"));
					JButton notthis = new JButton("No, not this version");
					notthis.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							dialog.dispose();
							rememberVersion(latestVersion);
						}
					});
					notthis.setToolTipText("Skips downloading and will not tell you again about this version.");
					JButton therenow = new JButton("No, but remind me later");
					therenow.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							dialog.dispose();
						}
					});
					therenow.setToolTipText("Skips downloading this time, but will remind you later.");
					JButton yes = new JButton("Yes");
					yes.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							openDownloadPage();
							dialog.dispose();
						}
					});
					yes.setToolTipText("Opens a browser to download the update.");
					buttonPanel.add(yes);
					buttonPanel.add(notthis);
					buttonPanel.add(therenow);
				} else if (type == NEWS_TYPE) {
					JButton completed = new JButton("OK, thanks");
					completed.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							dialog.dispose();
							dismissNotification();
						}
					});
					completed.setToolTipText("Closes this panel and does not show you this notification again.");
					JButton therenow = new JButton("Remind me later");
					therenow.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							dialog.dispose();
						}
					});
					therenow.setToolTipText("Closes this panel and shows you the same notification later.");
					buttonPanel.add(completed);
					buttonPanel.add(therenow);
				}
				buttonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
				mainPanel.add(buttonPanel);
				dialog.pack();
				// After packing, the size is limited to the screen size minus 200 pixels in each
				// direction and the dialog is centred on the screen; e.g. on a 1920x1080 screen a
				// 2000-pixel-wide dialog becomes 1720 wide with its left edge at 960 - 860 = 100.
				int dWidth = dialog.getWidth(), dHeight = dialog.getHeight();
				if (dWidth > (int)monitorSize.getWidth() - 200) {
					dWidth = (int)monitorSize.getWidth() - 200;
				}
				if (dHeight > (int)monitorSize.getHeight() - 200) {
					dHeight = (int)monitorSize.getHeight() - 200;
				}
				dialog.setSize(new Dimension(dWidth, dHeight));
				int dLeft = (int)(monitorSize.getWidth()/2 - dialog.getWidth()/2);
				int dTop = (int)(monitorSize.getHeight()/2 - dialog.getHeight()/2);
				dialog.setLocation(dLeft, dTop);
				// Because the dialog is modal, this call blocks until a button disposes it.
				dialog.setVisible(true);
			}
		});
	}
	/**
	 * Shows a modal message with the given text in a read-only field, first copying that text to
	 * the system clipboard so the user can paste it. The dialog is centred on the main frame, with
	 * negative coordinates clamped to 0.
	 */
	void showMessageWithCopy(final String title, final String message, final String copyStuff) {
		ThreadUtil.runOnEventThread(new Runnable() {
			public void run() {
				final JDialog nagDialog = new JDialog(frame, title, true);
				JPanel contentPane = new JPanel(new BorderLayout());
				contentPane.add(new JLabel(message), BorderLayout.NORTH);
				JTextField copyField = new JTextField(copyStuff);
				copyField.setBackground(new JLabel(" ").getBackground());
				copyField.setEditable(false);
				// selectAll then copy puts the text on the clipboard; select clamps its end to the
				// text length, so 10000 re-selects the whole text.
				copyField.selectAll();
				copyField.copy();
				copyField.select(0,10000);
				contentPane.add(copyField, BorderLayout.CENTER);
				JPanel buttonPanel = new JPanel();
				buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
				JButton okButton = new JButton("OK");
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// OK only hides the dialog; closing it through the window disposes it.
						nagDialog.setVisible(false);
					}
				});
				buttonPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
				buttonPanel.add(Box.createHorizontalGlue());
				buttonPanel.add(okButton);
				buttonPanel.add(Box.createHorizontalGlue());
				contentPane.add(buttonPanel, BorderLayout.SOUTH);
				nagDialog.setContentPane(contentPane);
				nagDialog.pack();
			    nagDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		    	Rectangle dialogBounds = nagDialog.getBounds();
		    	Rectangle mainBounds = frame.getBounds();
		    	int dX = (int)mainBounds.getCenterX();
		    	int dY = (int)mainBounds.getCenterY();
		    	dX -= dialogBounds.getWidth()/2;
		    	dY -= dialogBounds.getHeight()/2;
		    	if (dX < 0) dX = 0;
		    	if (dY < 0) dY = 0;
		    	nagDialog.setLocation(new Point(dX, dY));
				nagDialog.setVisible(true);
			}
		});
	}
	/**
	 * Opens visitUrl in the desktop browser, hides the update dialog and asks whether to exit;
	 * without desktop support the URL is copied to the clipboard and shown instead. Browser errors
	 * are reported in a dialog, and anything else thrown here is ignored.
	 */
	void openDownloadPage() {
		DesktopHelper h = DesktopHelper.getInstance();
		if (!h.hasDesktopObject(DesktopHelper.STATE_OFF)) {
			showMessageWithCopy("Download manually",
					"<html><br>"+
					"A browser window cannot be opened automatically to start your download.<br><br>"+
					"The following URL has been copied to your clipboard. "+
					" <br><br>"+
					"Please start your download manually by pasting it into the address bar of your browser.<br><br></html>",
					visitUrl);
				return;
		}
		try {
			String url = visitUrl;
			try {
				h.openUri(new URI(url));
				dialog.setVisible(false);
				ThreadUtil.runOnEventThread(new Runnable() {
					public void run() {
						Object[] options = { "OK, exit later", "Exit immediately" };
						// showOptionDialog returns the index of the chosen option, so 1 means the
						// second option, "Exit immediately", which queues an exit; closing the box
						// returns -1 and does nothing.
						if (JOptionPane.showOptionDialog(frame,
							"A browser window has been opened to show the Acme Focus downloads page.\n"+
							"Please complete the download using your browser.\n"+
							"You must exit Acme Focus and run the update installer separately.",
							"Download through browser",
							JOptionPane.OK_OPTION, JOptionPane.INFORMATION_MESSAGE, null,
							options, options[0]) == 1) {
							frame.queueExit();
						}
					}
				});
			} catch (final Exception ee) {
				ThreadUtil.runOnEventThread(new Runnable() {
					public void run() {
						JOptionPane.showMessageDialog(frame, "Could not open browser, error is:\n      "+ee.getMessage(),
								"Error opening browser", JOptionPane.ERROR_MESSAGE);
					}
				});
			}
		} catch (Throwable t) {
			// errors here are ignored
		}
	}
	/**
	 * Stores the version the user chose to skip, under the key for beta or regular builds; the
	 * check ignores updates that do not sort after it. Static, so it reaches the properties
	 * through MainFrame.getInstance rather than a field.
	 */
	static void rememberVersion(String versionWithBuild) {
		MainFrame f = MainFrame.getInstance();
		f.getGUIProperties().setProperty(versionKey(), versionWithBuild);
	}
	/**
	 * Records the running build as the remembered version only when it sorts after the stored one,
	 * so the remembered value is never lowered.
	 */
	static void rememberCurrentVersion() {
		String current = ProgramVersion.getVersionWithBuild();
		if (current.compareTo(rememberedVersion()) > 0) {
			rememberVersion(current);
		}
	}
	/**
	 * A running build whose version contains "beta" in any case uses a separate key, so versions
	 * remembered for beta and regular builds are kept apart.
	 */
	static String versionKey() {
		String result = PreferenceKeys.lastKnownBuild;
		if (ProgramVersion.getVersionWithBuild().toLowerCase().contains("beta")) {
			result = PreferenceKeys.lastKnownBetaBuild ;
		}
		return result;
	}
	static String rememberedVersion() {
		MainFrame f = MainFrame.getInstance();
		return f.getGUIProperties().getProperty(versionKey());
	}
	/**
	 * Appends the current notification id to the dismissed list unless the list already holds it;
	 * e.g. ",3," with id 7 becomes ",3,7,". The property is written back even when unchanged.
	 */
	void dismissNotification() {
		String s = dismissedNotifications();
		if (!s.contains(","+notificationId+",")) {
			s += notificationId+",";
		}
		frame.getGUIProperties().setProperty(PreferenceKeys.knownNotifications, s);
	}
	/**
	 * Returns the raw stored list; callers search it for ","+id+",".
	 */
	String dismissedNotifications() {
		return frame.getGUIProperties().getProperty(PreferenceKeys.knownNotifications);
	}
}
