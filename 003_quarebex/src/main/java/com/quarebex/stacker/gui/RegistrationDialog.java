/*
 * Modal dialog for entering a license key. Every edit of the text area queues a pass on the event
 * thread that first rewrites the text into LicenseKey.normalize form, which fires another edit and
 * another pass. That pass then verifies the normalized text, warns about bad or incomplete keys
 * and enables Enter only for a verified key. Enter hides the dialog, and installLicense verifies
 * the text again, refuses revoked strings, saves the key file and refreshes the license. Closing
 * by the window frame is refused while the text differs from both its first normalized form and
 * the placeholder.
 */
package com.quarebex.stacker.gui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.quarebex.util.LicenseKey;

public class RegistrationDialog extends JDialog {
    MainFrame owner;
    /**
     * Centering happens only on the first showDialog, so later showings keep where the user left
     * the dialog.
     */
    boolean firstShow = true;
    JPanel outerPanel;
    JPanel buttonPanel;
    JPanel keyPanel;
    JTextArea keyTextArea;
    JScrollPane keyScrollPane;
    JButton enterButton;
    LicenseKey licenseKeyChecker;
    /**
     * Text the last validation pass checked; identical text is not checked or warned about again.
     */
    String lastValidatedText;
    /**
     * Normalized text seen by the first validation pass after showDialog cleared it; windowClosing
     * treats it as the unchanged state.
     */
    String sanitizedText;
    String placeholderText = "(paste license key here)";

    public RegistrationDialog(MainFrame owner) {
        super(owner, "Registration", true);
        this.owner = owner;
        outerPanel = new JPanel(new BorderLayout());
        outerPanel.setName("Registration Panel Outer Panel");

        // The panel with the text area
        keyPanel = new JPanel(new BorderLayout());
        keyPanel.setName("Registration Panel License Key Text Panel");
        JLabel helpText = new JLabel("<html><br>Paste your license key into the area below.<br>Be sure to include the BEGIN and END lines.<br>The \"Enter\" button will become enabled when you have entered a valid license key.<br><br>");
        keyPanel.add(helpText, BorderLayout.NORTH);
        keyTextArea = new JTextArea(18, 60);
        keyTextArea.setName("Registration Panel Key Text Area");
        keyTextArea.setLineWrap(false);

        Font font = keyTextArea.getFont();
        Font newFont = new Font(font.getFamily(), font.getStyle(), owner.getMenuFontSize());
        keyTextArea.setFont(newFont);
        keyScrollPane = new JScrollPane(keyTextArea);
        keyScrollPane.setName("Registration Panel Key Text Scroll Pane");
        // Set and selected before the document listener is attached, so no validation runs at
        // construction and the first typing or paste replaces the placeholder.
        keyTextArea.setText(placeholderText);
        keyTextArea.selectAll();
        keyPanel.add(keyScrollPane);
        outerPanel.add(keyPanel, BorderLayout.CENTER);

        // The buttons panel
        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setName("Registration Panel Buttons Panel");
        JButton pasteButton = new JButton("Paste from clipboard");
        pasteButton.setName("Registration Panel Paste From Clipboard Button");
        pasteButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Clearing first makes the clipboard replace the text instead of inserting at the
                // caret; both edits queue validation passes.
                keyTextArea.setText(null);
                keyTextArea.paste();
            }
        });
        buttonsPanel.add(pasteButton);
        enterButton = new JButton("Enter");
        enterButton.setName("Registration Panel Enter Button");
        enterButton.setToolTipText("Records the license key.");
        enterButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Hidden before installing so the result message appears on its own.
                setVisible(false);
                boolean installed = installLicense();
                if (installed) {
                    JOptionPane.showMessageDialog(RegistrationDialog.this.owner, "Your license key has been installed -- thank you!",
                            "License key accepted", JOptionPane.PLAIN_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(RegistrationDialog.this.owner, "Your license key was not installed due to some unexpected error.", "License key not installed", JOptionPane.PLAIN_MESSAGE);
                }
            }
        });
        // Stays off until a validation pass finds a verified key.
        enterButton.setEnabled(false);
        buttonsPanel.add(enterButton);
        JButton cancelButton = new JButton("Cancel");
        cancelButton.setName("Registration Panel Cancel Button");
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        buttonsPanel.add(cancelButton);
        outerPanel.add(buttonsPanel, BorderLayout.SOUTH);
        this.getContentPane().add(outerPanel);
        this.pack();

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                String currentText = keyTextArea.getText();
                // Before any validation pass sanitizedText is null, so only the untouched
                // placeholder lets the window close.
                if (currentText.equals(sanitizedText) || currentText.equals(placeholderText)) {
                    setVisible(false);
                } else {
                    JOptionPane.showMessageDialog(RegistrationDialog.this.owner,
                            "License key text has been changed.  You must press the Enter or Cancel buttons to close this dialog.",
                            "Enter or Cancel to close", JOptionPane.INFORMATION_MESSAGE);
                }
            }
        });
        // DO_NOTHING leaves the decision to windowClosing above; otherwise the frame's close
        // button would hide the dialog regardless.
        this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        // When the key text is modified, it is normalized and validated.
        keyTextArea.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {
                scheduleKeyValidation();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                scheduleKeyValidation();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                scheduleKeyValidation();
            }
        });

        // The same object is later verified and saved by installLicense and, when valid, supplies
        // the prefill in showDialog.
        licenseKeyChecker = MainFrame.getLicenseManager().getUserLicense();

    }

    private boolean installLicense() {
        boolean success = false;

        // The text must verify and contain none of the revoked strings. The parent folder is
        // created before saving, and only a successful save refreshes the license.
        if (licenseKeyChecker.verify(keyTextArea.getText())) {
            // Refuse keys containing any of the revoked strings
            for (String revoked : StartupHelper.revokedKeyStrings) {
                if (keyTextArea.getText().contains(revoked)) {
                    return false;
                }
            }
            MainFrame.getLicenseKeyFile().getParentFile().mkdirs();
            success = licenseKeyChecker.save(MainFrame.getLicenseKeyFile());
            if (success) {
                MainFrame.updateLicense();
            }
        }
        return success;
    }

    // Normalizes and validates the key text later, on the event dispatch thread.
    private void scheduleKeyValidation() {
        // Deferred with invokeLater because Swing forbids changing a document from inside its own
        // DocumentListener callback, which the setText below would do.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                String currentText = keyTextArea.getText();
                String destination = LicenseKey.normalize(currentText);
                // Only the first pass after showDialog sets the snapshot.
                if (sanitizedText == null) {
                    sanitizedText = destination;
                }
                // When normalizing changes the text, it is replaced and this pass ends; the
                // replacement fires new events whose pass validates the normalized text. The caret
                // is clamped, e.g. caret 120 in text that normalizes to 100 characters ends at
                // 100.
                if (!destination.equals(currentText)) {
                    int offset = Math.min(keyTextArea.getCaretPosition(), destination.length());
                    keyTextArea.setText(destination);
                    keyTextArea.setCaretPosition(offset);
                    return;
                }

                String text = keyTextArea.getText();
                // Several queued passes can see the same text, such as the removal and insertion
                // of a paste; only the first one validates and warns.
                if (text.equals(lastValidatedText)) {
                    return;
                } else {
                    lastValidatedText = text;
                }
                // A fresh LicenseKey checks the edited text, leaving licenseKeyChecker for
                // installLicense.
                LicenseKey checker = new LicenseKey();
                boolean valid = checker.verify(text);
                // The loop does not stop at a match, so each listed hash present shows its own
                // warning and forces the key invalid.
                for (String invalidHash : StartupHelper.invalidKeyHashes) {
                    boolean is = keyTextArea.getText().contains(invalidHash);
                    if (is) {
                        JOptionPane.showMessageDialog(owner, "This license key is no longer valid.", "Invalid key", JOptionPane.WARNING_MESSAGE);
                        valid = false;
                    }
                }
                if(valid) {
                    //  Correctly signed license key.  Check the version validity.
                    checker.setCurrentVersion(ProgramVersion.getVersionWithBuild());
                    if(!MainFrame.getLicenseManager().isLicenseValid(checker)) {
                        JOptionPane.showMessageDialog(owner, "This license has expired or is not applicable.",
                                "License expired or not applicable", JOptionPane.WARNING_MESSAGE);

                    }
                }

                // Independent of valid: a missing BEGIN or END marker always shows the sample key
                // layout. This warning and the next never both fire, since the next needs both
                // markers.
                if(!text.contains("==== BEGIN LICENSE KEY ====") || !text.contains("==== END LICENSE KEY ====")) {
                    JOptionPane.showMessageDialog(owner,
                            "Part of the license key is missing or damaged. \n" +
                            " \n" +
                            "A correct license key must look something like this, \n" +
                            "including all the equal signs (====) \n" +
                            " \n" +
                            "==== BEGIN LICENSE KEY ==== \n" +
                            "Copyright 2015 Example Imaging Ltd, all rights reserved. \n" +
                            "This key is unique -- do not redistribute. \n" +
                            "Licensed To: Your Name  \n" +
                            "Software Name: ExampleStack 1.0 \n" +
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
                            "==== END LICENSE KEY ==== \n",
                            "Not a license key", JOptionPane.WARNING_MESSAGE);
                }

                if(!valid &&
                        text.contains("==== BEGIN LICENSE KEY ====") &&
                        text.contains("==== END LICENSE KEY ====")) {
                    JOptionPane.showMessageDialog(owner, "This appears to contain a license key, but part of it is missing or damaged. \n" +
                                    " \n" +
                                    "Please contact support@vendor.example if you need assistance.",
                            "License key corrupted", JOptionPane.WARNING_MESSAGE);
                }

                // Focus moves to Enter only for a valid key, so the keyboard can confirm it
                // directly.
                enterButton.setEnabled(valid);
                if (valid) {
                    enterButton.requestFocusInWindow();
                }

            }
        });
    }

    public void showDialog() {
        if (firstShow) {
            // Centers on the owner, clamping at zero: an owner center of (300, 200) and an 800x500
            // dialog give (-100, -50), so the dialog is placed at (0, 0).
            Rectangle rect1 = this.getBounds();
            Rectangle rect2 = owner.getBounds();
            int centerX = (int) rect2.getCenterX();
            int centerY = (int) rect2.getCenterY();
            int x = (int) (centerX - rect1.getWidth() / 2.0);
            int y = (int) (centerY - rect1.getHeight() / 2.0);
            if (x < 0) x = 0;
            if (y < 0) y = 0;
            this.setLocation(new Point(x, y));
            firstShow = false;
        }
        // Cleared so the next validation pass records a new unchanged-state snapshot.
        sanitizedText = null;
        // A valid installed key is shown for review; its pass runs while the modal setVisible
        // below is blocking.
        if (licenseKeyChecker.isValid()) {
            keyTextArea.setText(licenseKeyChecker.getFullText());
            scheduleKeyValidation();
        }
        setVisible(true);
    }
}
