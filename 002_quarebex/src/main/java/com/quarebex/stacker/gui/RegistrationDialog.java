/*
 * Modal dialog where the user pastes or types a license key, sees it checked on every edit, and
 * records it with Enter. Each change to the text area queues validateKeyText, which normalizes the
 * text, verifies it as a fresh LicenseKey, shows warnings, resizes the key area and enables Enter
 * only for a verified key. Enter hides the dialog and calls installLicenseKey, which verifies the
 * text into the user license from the app context and saves it to the license key file. display
 * must be called to show the dialog, because it resets the baseline text used by the close check
 * and loads any existing key.
 */
package com.quarebex.stacker.gui;

import com.quarebex.util.LicenseKey;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

//
// RegistrationDialog.java -- presents UI to examine, change, or enter the
// user's registration and the associated license key, if any.

@SuppressWarnings("serial")
public class RegistrationDialog extends JDialog
{
	MainFrame		frame;
	/**
	 * Cleared after the first display, so the dialog is centered over the frame once and later
	 * keeps wherever the user moved it.
	 */
	boolean			needsPositioning		= true;

	JPanel			contentPanel;
	JPanel			buttonPanel;
	JLabel			instructionLabel;
	JTextArea		keyTextArea;
	JScrollPane		keyScrollPane;
	JButton			enterButton;

	LicenseKey		currentLicense;
	/**
	 * Text of the last validation that got past normalization; repeated document events with
	 * identical text are skipped, so the same warning dialogs are not shown again.
	 */
	String			lastCheckedText;
	/**
	 * Baseline for the window-close check, set to null by display and filled by the first
	 * validation run afterward with the normalized text.
	 */
	String			initialText;

	String		placeholderText		= "(paste license key here)";

	public RegistrationDialog (MainFrame frame)
	{
		super (frame, "Registration", true);

		this.frame = frame;

		contentPanel = new JPanel (new BorderLayout ());
		contentPanel.setName ("Registration Panel Outer Panel");

		instructionLabel = new JLabel
			("<html><br>" +
			"Paste your license key into the area below." +
			"<br>Be sure to include the BEGIN and END lines." +
			"<br>The \"Enter\" button will become enabled " +
				"when you have entered a valid license key." +
			"<br><br>");
		instructionLabel.setBorder
			(BorderFactory.createEmptyBorder (0, 10, 0, 10));
		contentPanel.add (instructionLabel, BorderLayout.NORTH);

		keyTextArea = new JTextArea ();
		keyTextArea.setName ("Registration Panel Key Text Area");
		keyTextArea.setLineWrap (false);
		{
			Font f = keyTextArea.getFont ();
			Font f2 = new Font (f.getFamily (), f.getStyle (),
				frame.getMenuFontSize ());
			keyTextArea.setFont (f2);
		}

		keyScrollPane = new JScrollPane (keyTextArea);
		keyScrollPane.setName ("Registration Panel Key Text Scroll Pane");
		{
			LicenseManager context = MainFrame.getAppContext ();
			// Reference comparison: the app-licensee message is shown only when the active license
			// is the very same object as the app license.
			if ((context.getActiveLicense () == context.getAppLicense ()))
			{
				LicenseKey appLicense = context.getAppLicense ();
				keyTextArea.setText ("Application licensed to: \n   " +
					appLicense.getLicensee () + "\nNo other license key is needed.");
			}
			else
			{
				keyTextArea.setText (placeholderText);
				// Selecting the placeholder means the first keystroke or paste replaces it instead
				// of adding to it.
				keyTextArea.selectAll ();
			}
		}

		keyScrollPane.setAlignmentX (Component.LEFT_ALIGNMENT);
		contentPanel.add (keyScrollPane, BorderLayout.CENTER);

		JPanel bPanel = new JPanel ();
		bPanel.setName ("Registration Panel Buttons Panel");

		JButton pasteButton = new JButton ("Paste from clipboard");
		pasteButton.setName ("Registration Panel Paste From Clipboard Button");
		pasteButton.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent ae)
			{
				// Clearing first makes the clipboard contents replace the whole text rather than
				// being inserted at the caret.
				keyTextArea.setText (null);
				keyTextArea.paste ();
			}
		});
		bPanel.add (pasteButton);

		enterButton = new JButton ("Enter");
		enterButton.setName ("Registration Panel Enter Button");
		enterButton.setToolTipText ("Records the license key.");
		enterButton.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent ae)
			{
				// Hiding before installing means the result message appears over the main frame,
				// not over this dialog.
				setVisible (false);
				if (installLicenseKey ())
				{
					JOptionPane.showMessageDialog (frame,
						"Your license key has been installed -- thank you!",
						"License key accepted", JOptionPane.PLAIN_MESSAGE);
				}
				else
				{
					JOptionPane.showMessageDialog (frame,
						"Your license key was not installed " +
							"due to some unexpected error.",
						"License key not installed",
						JOptionPane.PLAIN_MESSAGE);
				}
			}
		});
		// Starts disabled; only validateKeyText turns it on, after the text verifies.
		enterButton.setEnabled (false);
		bPanel.add (enterButton);

		JButton cancelButton = new JButton ("Cancel");
		cancelButton.setName ("Registration Panel Cancel Button");
		cancelButton.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent ae)
			{
				setVisible (false);
			}
		});
		bPanel.add (cancelButton);

		bPanel.setAlignmentX (Component.LEFT_ALIGNMENT);
		contentPanel.add (bPanel, BorderLayout.SOUTH);

		setContentPane (contentPanel);
		pack ();
        this.addWindowListener (new WindowAdapter ()
        {
            @Override
            public void windowClosing (WindowEvent we)
            {
				String newText = keyTextArea.getText ();
				// Unchanged or placeholder text lets the close box hide the dialog; any other edit
				// must go through Enter or Cancel. If no validation has run since display,
				// initialText is null and only the placeholder test can match.
				if (newText.equals (initialText) ||
					newText.equals (placeholderText))
				{
					setVisible (false);
				}
				else
				{
					JOptionPane.showMessageDialog (frame,
						"License key text has been changed." +
						"  You must press the Enter or Cancel buttons" +
						" to close this dialog.",
						"Enter or Cancel to close",
						JOptionPane.INFORMATION_MESSAGE);
				}
            }
        });
        // Needed so the listener above decides whether the window may close; otherwise Swing would
        // hide it before the check.
        setDefaultCloseOperation (DO_NOTHING_ON_CLOSE);

		// All three kinds of document change revalidate, so typing, deleting and pasting each
		// refresh the Enter button and warnings.
		keyTextArea.getDocument().addDocumentListener (new DocumentListener ()
		{
			public void changedUpdate (DocumentEvent e)
				{ validateKeyText (); }
			public void insertUpdate (DocumentEvent e)
				{ validateKeyText (); }
			public void removeUpdate (DocumentEvent e)
				{ validateKeyText (); }
		});

		// Read last; installLicenseKey and display both work on this object.
		currentLicense = MainFrame.getAppContext ().getUserLicense ();
	}

	/**
	 * Returns true only when the text verifies, contains none of the strings in
	 * LicenseManager.licenseHashes, and saving succeeds; MainFrame.updateLicense runs only after a
	 * successful save. Saving uses the same object verify ran on.
	 */
	private boolean installLicenseKey ()
	{
		boolean rslt = false;
		if (currentLicense.verify (keyTextArea.getText ()))
		{
			for (String hash: LicenseManager.licenseHashes)
			{
				if (keyTextArea.getText ().contains (hash))
					return rslt;
			}

			// Creates the parent directory chain so a first-time save does not fail for a missing
			// folder.
			MainFrame.getLicenseKeyFile ().getParentFile ().mkdirs ();
			rslt = currentLicense.save
				(MainFrame.getLicenseKeyFile ());
			if (rslt)
				MainFrame.updateLicense ();
		}
		return rslt;
	}

	private void validateKeyText ()
	{
		// Deferred because a document listener may not change the document while it is being
		// notified, and normalizing below calls setText.
		SwingUtilities.invokeLater (new Runnable ()
		{
			public void run ()
			{
				String newText = keyTextArea.getText ();
				String cleanedText = LicenseKey.normalize (newText);
				if (initialText == null)
					initialText = cleanedText;

				// When normalization changes the text, the new text is put back and this run ends;
				// that setText fires document events, which queue another run that then finds the
				// text already normalized. The caret is clamped to the new length: caret 50 with
				// cleaned text of 40 characters ends at 40.
				if (!cleanedText.equals (newText))
				{
					int oldCaretPosition = keyTextArea.getCaretPosition ();
					int newCaretPosition =
						Math.min (oldCaretPosition, cleanedText.length ());
					keyTextArea.setText (cleanedText);
					keyTextArea.setCaretPosition (newCaretPosition);
					return;
				}

				newText = keyTextArea.getText ();
				if (newText.equals (lastCheckedText))
					return;
				lastCheckedText = newText;

				LicenseKey candidate = new LicenseKey ();
				boolean isValid = candidate.verify (newText);

				// Every blacklisted substring found shows its own warning and forces the key
				// invalid even if its signature verified.
				for (String blacklisted: LicenseManager.blacklistedKeys)
				{
					if (keyTextArea.getText ().contains (blacklisted))
					{
						JOptionPane.showMessageDialog (frame,
							"This license key is no longer valid.",
							"Invalid key", JOptionPane.WARNING_MESSAGE);
						isValid = false;
					}
				}

				if (isValid)
				{
					candidate.setCurrentVersion (VersionInfo.getVersionString ());
					LicenseManager context = MainFrame.getAppContext ();

					// The expiry and unknown-type warnings only inform; they leave isValid
					// unchanged, so Enter is still enabled for such a key.
					if (!context.isLicenseActive (candidate))
					{
						JOptionPane.showMessageDialog (frame,
							"This license has expired or is not applicable.",
							"License expired or not applicable",
							JOptionPane.WARNING_MESSAGE);
					}

					LicenseManager.LicenseCategory category =
						context.classifyLicense (candidate);
					if (category == LicenseManager.LicenseCategory.UNKNOWN)
					{
						JOptionPane.showMessageDialog (frame,
							"This license type is not recognized.  \n" +
								"You need to install the latest version " +
								"of Zerene Stacker.",
							"License type not recognized",
							JOptionPane.WARNING_MESSAGE);
					}
				}

				// Shown whenever either marker line is absent, whether or not the text verified,
				// with a sample of the expected layout.
				if (!newText.contains ("==== BEGIN LICENSE KEY ====")
				 || !newText.contains ("==== END LICENSE KEY ===="))
				{
					final String MISSING_LINES =
"Part of the license key is missing or damaged. \n \n" +
"A correct license key must look something like this, \n" +
"including all the equal signs (====) \n " +
"\n==== BEGIN LICENSE KEY ==== \n" +
"Copyright 2015 Sample Optics LLC, all rights reserved. \n" +
"This key is unique -- do not redistribute. \n" +
"Licensed To: Your Name  \n" +
"Software Name: Zerene Stacker 1.0 \n" +
"Licensed Versions: through 1.99 \n" +
"License Type: Prosumer \n" +
"Issue Date: Fri, 31 Jul 2015 10:58:52 -0700 \n" +
"License Signature: \n" +
"  5f905567908750f20e0575a939251d43a1e62d532af478 \n" +
"  cbfcf16bdaa0318a89cc80157eaa0da4fd9708705a439a \n" +
"  d1cc31a0e19243cca3da43ed00c91b647a328d03bb0e43 \n" +
"  2232082cb096e654807e866dbfef08becedc2b3596ac56 \n" +
"  a80288223fb57ffe8091e23e9837749d39bd6566f3aa7f \n" +
"  e9dfb5d7aba8959eb1e8edc1f0 \n" +
"==== END LICENSE KEY ==== \n";
					JOptionPane.showMessageDialog (frame, MISSING_LINES,
						"Not a license key", JOptionPane.WARNING_MESSAGE);
				}

				// Covers text that has both marker lines but failed verification or was
				// blacklisted.
				if (!isValid
				 && newText.contains ("==== BEGIN LICENSE KEY ====")
				 && newText.contains ("==== END LICENSE KEY ===="))
				{
					JOptionPane.showMessageDialog (frame,
"This appears to contain a license key, but part of it is missing or damaged. \n \n" +
"Please contact support@sample-optics.example if you need assistance.",
						"License key corrupted", JOptionPane.WARNING_MESSAGE);
				}

				// Resized on each checked edit so a pasted key with longer or more lines fits
				// without scrolling where possible.
				resizeKeyArea ();

				enterButton.setEnabled (isValid);
				if (isValid)
					enterButton.requestFocusInWindow ();
			}
		});
	}

	public void display ()
	{
		// Centers the dialog on the frame, clamped to zero so its top-left corner stays on screen:
		// frame center (400, 300) with a 600 by 500 dialog gives (100, 50); a frame center at x
		// 200 would give -100, which becomes 0.
		if (needsPositioning)
		{
			Rectangle prefsBox = getBounds ();
			Rectangle mainFrameBox = frame.getBounds ();
			int centerX = (int) mainFrameBox.getCenterX ();
			int centerY = (int) mainFrameBox.getCenterY ();
			int x = (int) (centerX - prefsBox.getWidth () / 2.0);
			int y = (int) (centerY - prefsBox.getHeight () / 2.0);
			if (x < 0)
				x = 0;
			if (y < 0)
				y = 0;
			Point where = new Point (x, y);
			setLocation (where);
			needsPositioning = false;
		}

		initialText = null;
		// An already loaded user license is shown in full and validated, so Enter can be used
		// again for it; otherwise the area keeps its current text.
		if (currentLicense.isLoaded ())
		{
			keyTextArea.setText (currentLicense.getFullText ());
			validateKeyText ();
		}

		resizeKeyArea ();

		// For this modal dialog the call blocks until it is hidden by Enter, Cancel or an allowed
		// close.
		setVisible (true);
	}

	/**
	 * Sizes the scroll pane to the text: width is the larger of a 50-character reference string
	 * and the widest line, each line cut to 100 characters before measuring; height is the font
	 * line height times at least 17 rows, so 10 lines still get 17 rows and 30 lines get 30.
	 * Insets are added, and a vertical scroll bar's preferred width is added to both dimensions to
	 * leave room for scroll bars.
	 */
	void resizeKeyArea ()
	{
		Font myFont = keyTextArea.getFont ();
		FontMetrics myFontMetrics = keyTextArea.getFontMetrics (myFont);

		String[] lines = keyTextArea.getText ().split ("\n");
		int maxWidth = myFontMetrics.stringWidth ("XXXXXXXXX-XXXXXXXXX-" +
			"XXXXXXXXX-XXXXXXXXX-XXXXXXXXX-");
		for (int i = 0; i < lines.length; i++)
		{
			String line = lines[i];
			if (line.length () > 100)
				line = line.substring (0, 100);
			int lineWidth = myFontMetrics.stringWidth (line);
			if (lineWidth > maxWidth)
				maxWidth = lineWidth;
		}
		int numLines = Math.max (17, lines.length);
		int maxHeight = myFontMetrics.getHeight () * numLines;

		Insets myInsets = keyTextArea.getInsets ();
		int prefWidth = maxWidth + myInsets.left + myInsets.right;
		int prefHeight = maxHeight + myInsets.top + myInsets.bottom;

		JScrollBar specimen = new JScrollBar (JScrollBar.VERTICAL);
		int scrollBarWidth = specimen.getPreferredSize ().width;
		Dimension keyDims = new Dimension
			(prefWidth + scrollBarWidth, prefHeight + scrollBarWidth);
		keyScrollPane.setPreferredSize (keyDims);
		pack ();
	}
}
