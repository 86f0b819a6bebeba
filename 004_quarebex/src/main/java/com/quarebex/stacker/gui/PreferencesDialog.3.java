/*
 * Settings dialog that keeps a working copy p of the main frame's GUI properties, fills its
 * controls from that copy, and writes control changes back into it. initPreferences has to run
 * before the load, save and apply helpers, because they all read or write p. Preferences can also
 * be read from or written to an XML file through a file chooser that is created on first use and
 * whose last directory is remembered. A memory check warns about doubtful heap sizes and, on
 * Windows, relaunches the program in a test mode to see whether the size can start. While
 * loadSettingsIntoControls fills the controls, the cancelled flag stays set, so confirmChange does
 * not prompt.
 */
package com.quarebex.stacker.gui;

import com.quarebex.common.ApplicationProperties;
import com.quarebex.common.xml.XmlDocument;
import com.quarebex.common.xml.XmlReader;
import com.quarebex.stacker.gui.widgets.BooleanSetting;
import com.quarebex.stacker.gui.filechooser.FileChooserSupport;
import com.quarebex.stacker.engine.PreferencesXmlAdapter;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Most fields are controls whose state is read from or written to p by the load and save methods
 * below.
 */
public class PreferencesDialog extends JDialog {

  MainFrame mainFrame;
  PreferencesDialog dialog;
  Callback callback;
  FileChooserDialog fileChooser;
  JPanel blockPanel;
  JPanel graphicsPanel;
  JPanel stackPanel;
  JPanel alignPanel2;
  JPanel cropPanel;
  JPanel borderPanel;
  JPanel advancedPanel2;
  JPanel cachePanel;
  JPanel filesPanel;
  /**
   * List positions of particular panels, recorded by addPanel as each panel's entry is appended to
   * entryModel.
   */
  int filesIndex;
  int displayIndex;
  int memoryIndex;
  int cacheIndex;
  JPanel memoryPanel;
  JButton actionButton;
  JScrollPane listScrollPane;
  JPanel cardPanel;
  JPanel contentPanel;
  JPanel maskPanel;
  int advancedIndex;
  ChoiceControl folderChooser;
  ChoiceControl badPixelsFilePanel;
  BooleanSetting colorChooser;
  JPanel defectMaskFilePanel;
  JLabel defectMaskLabel;
  JCheckBox acceptNewestFileCheckBox;
  SpinnerNumberModel acceptDelayModel;
  DefaultListModel entryModel;
  JCheckBox alignBox;
  JCheckBox autoOpenCheckBox;
  JCheckBox autoCheckBox;
  JCheckBox backupCheckBox;
  JCheckBox brightnessCheckBox;
  JCheckBox automaticOrderCheckBox;
  JCheckBox advancedInterpolatorsCheckBox;
  JComboBox languageComboBox;
  JCheckBox alignAgainstFirstCheckBox;
  JCheckBox autoExportCheckBox;
  JPanel extraOptionsPanel;
  JCheckBox fastBox;
  SpinnerNumberModel iterationModel;
  JCheckBox compressCheckBox;
  JComboBox countComboBox;
  JCheckBox exportCheckAlt;
  JTextField exportField;
  JCheckBox edgeBox;
  JCheckBox alignCheck;
  JCheckBox avoidEdgeStreaksCheckBox;
  JCheckBox cropCheckBox;
  boolean active;
  SpinnerNumberModel lengthModel;
  SpinnerNumberModel endModel;
  SpinnerNumberModel heightModel2;
  SpinnerNumberModel focusModel;
  JRadioButton fullRadio;
  JRadioButton halfRadio;
  JRadioButton customLayoutRadio;
  JRadioButton classicModeRadio;
  JRadioButton cmykRadio;
  JRadioButton darkRadio;
  JComboBox inputProfileComboBox;
  JRadioButton appendRadio;
  JRadioButton lockOffRadio;
  JSlider factorSlider;
  JSlider contrastSlider;
  JSlider brightnessSlider;
  JPanel alignPanel;
  JPanel blendPanel;
  JPanel depthMapSavePanel;
  JCheckBox lockAspectBox;
  JCheckBox previewBox;
  JFormattedTextField maskField;
  JLabel alignLabel;
  JLabel maskLabel;
  JLabel inFolderLabel;
  ChoiceControl alignOptions;
  ChoiceControl depthMapDirectoryChooser;
  JCheckBox expertBox;
  ContrastThresholdPanel contrastThresholdWidget;
  JCheckBox alignCheckBox;
  JRadioButton allRadio;
  JRadioButton depthRadio;
  JLabel depthLabel;
  JFormattedTextField depthField;
  JFormattedTextField marginField;
  JFormattedTextField allocatedMemoryField;
  JCheckBox autoLoadCheckBox;
  JCheckBox cornerCheck;
  /**
   * The main frame's GUI properties, kept by initPreferences so their defaults and entries could
   * seed p.
   */
  ApplicationProperties engine;
  /**
   * Working set edited by the dialog, built as a separate ApplicationProperties object so that
   * control changes land here rather than directly in engine.
   */
  ApplicationProperties p;
  /**
   * Set to true for the whole of loadSettingsIntoControls. confirmChange skips its prompt while it
   * is true.
   */
  boolean cancelled;
  boolean applyPending;
  boolean approved;
  /**
   * Pairs of stored value (index 0) and display text (index 1), searched in both directions by
   * toDisplayText and toStoredText.
   */
  String[][] labelMap;
  String nativePrefix;

  /**
   * Given a Vector of prefix strings,
   * remove all preferences whose names begin with any of the prefixes in the Vector.
   *
   * @param names
   *
   */
  void removePreferencesWithPrefixes(Vector<String> names) {
    // The keys are copied to an array before any removal, so removing entries from p does not
    // change the collection being walked.
    Object[] keys = p.keySet().toArray();
    for (Object key1 : keys) {
      if (key1 instanceof String) {
        String key = (String) key1;
        for (String prefix : names) {
          // Each key is tested against every prefix, so a key is removed when any one prefix
          // matches. Non-string keys are never removed.
          if (key.startsWith(prefix)) {
            p.remove(key);
            System.out.println("Removing " + key);
          }
        }
      }
    }
  }

  /**
   * Widens the check box by 20 pixels and the field by 80 pixels beyond their minimum sizes.
   *
   * @param check
   * @param field
   *
   */
  void sizeCheckBoxAndField(
      JCheckBox check,
      JFormattedTextField field) {
    Dimension msize = check.getMinimumSize();

    // The width gains 20 pixels and the height stays at the minimum. Setting maximum, minimum and
    // preferred to the same size keeps a layout manager from stretching or shrinking the check
    // box.
    Dimension param = new Dimension(msize.width + 20, msize.height);
    check.setMaximumSize(param);
    check.setMinimumSize(param);
    check.setPreferredSize(param);
    // The field is validated before its minimum size is read, so the width that gains 80 pixels
    // reflects its current layout.
    field.validate();
    msize = field.getMinimumSize();

    param = new Dimension(msize.width + 80, msize.height);
    field.setMaximumSize(param);
    field.setMinimumSize(param);
    field.setPreferredSize(param);
  }

  void setFieldWidth(JFormattedTextField field) {
    // The maximum size is four title heights wide and one title height tall. For example, a title
    // height of 20 gives 80 by 20.
    int height = mainFrame.getTitleHeight();
    field.setMaximumSize(new Dimension(height * 4, height));
  }

  /**
   * Maps a stored value to the text shown in the combo box.
   *
   * @param gatewayName
   *
   * @return the display text, or null if there is no match
   *
   */
  String toDisplayText(String gatewayName) {
    String str = null;
    // String.replace changes every occurrence of the prefix, not only the leading one. For
    // example, if cubicAPrefix were "x" and nativePrefix "y", then "xax" would become "yay".
    if (gatewayName.startsWith(PreferenceDefaults.cubicAPrefix)) {
      str = gatewayName.replace(PreferenceDefaults.cubicAPrefix, nativePrefix);
    } else {
      // The loop does not stop at the first match, so if labelMap holds the same stored value
      // twice, the last pair wins. With no match, the result stays null.
      for (int i = 0; i < labelMap.length; i++) {
        if (labelMap[i][0].equals(gatewayName)) {
          str = labelMap[i][1];
        }
      }
    }
    return str;
  }

  /**
   * Maps the text shown in the combo box back to its stored value.
   *
   * @param s
   *
   * @return the stored value, or null if there is no match
   *
   */
  String toStoredText(String s) {
    String str = null;
    // Mirror of toDisplayText: the native prefix turns back into the cubicA prefix, and other
    // texts are looked up in column 1 of labelMap to return column 0.
    if (s.startsWith(nativePrefix)) {
      str = s.replace(nativePrefix, PreferenceDefaults.cubicAPrefix);
    } else {
      for (int i = 0; i < labelMap.length; i++) {
        if (labelMap[i][1].equals(s)) {
          str = labelMap[i][0];
        }
      }
    }
    return str;
  }

  /**
   * Stores the slider value and passes it on to the main frame.
   */
  void applyMemoryFactor() {
    // The slider works in hundredths, so a slider value of 150 is stored and sent as 1.5.
    float mgv = (factorSlider.getValue()) / 100f;

    p.setFloat(PreferenceDefaults.retouchingGammaValue, mgv);
    mainFrame.updateRetouchingGamma(mgv);

    // While the user drags, the slider is only removed from the main frame's enabled components,
    // and the gamma is applied only once the drag ends.
    if (factorSlider.getValueIsAdjusting()) {
      mainFrame.removeEnabledComponent(factorSlider);
    } //end of if ()
    else {
      // Once the drag ends, the slider is disabled when the main frame has a controller. It is
      // then added back to the enabled components before the gamma is applied.
      if (mainFrame.hasController()) {
        factorSlider.setEnabled(false);
      } //end of if ()
      mainFrame.addEnabledComponent(factorSlider);
      mainFrame.applyRetouchingGamma(mgv);
    } //end of else
  }

  void applyAutoFlags() {
    // Both flags are stored as the boxes will stand after the forcing below, so a forced tick on
    // cornerCheck reaches p at once.
    p.setBoolean(
        PreferenceDefaults.resetLayoutForEachProject,
        autoLoadCheckBox.isSelected());
    p.setBoolean(
        PreferenceDefaults.resetScaleForEachProject,
        autoLoadCheckBox.isSelected() || cornerCheck.isSelected());
    // When autoLoadCheckBox is ticked, cornerCheck is forced on and locked. Unticking
    // autoLoadCheckBox unlocks cornerCheck but leaves its tick as it was.
    if (autoLoadCheckBox.isSelected()) {
      cornerCheck.setEnabled(false);
      cornerCheck.setSelected(true);
    } //end of if ()
    else {
      cornerCheck.setEnabled(true);
    } //end of else
  }

  void onCancel() {
    // Cancelling runs saveSettings and sets applyPending before the dialog is hidden.
    saveSettings();
    applyPending = true;
    closeDialog();
  }

  void onAccept() {
    // Accepting only sets approved and hides the dialog. The caller reads approved after the
    // dialog closes.
    approved = true;
    closeDialog();
  }

  void closeDialog() {
    // active is cleared before the dialog is hidden.
    active = false;
    setVisible(false);
  }

  void ensureFileChooser() {
    // The chooser is built once and reused, so a directory changed by the user stays in place for
    // later loads and saves in this dialog.
    if (fileChooser == null) {
      fileChooser = new FileChooserDialog();
      fileChooser.setChooserName("Preferences Dialog Preferences File Chooser");
      FileChooserSupport.configure(fileChooser);
      String gPath = mainFrame.getGUIProperties().getProperty(
          PreferenceDefaults.preferencesFileChooserLastDirectory);
      // With no remembered directory, the chooser keeps whatever starting directory it was given
      // when built.
      if (gPath != null) {
        fileChooser.setCurrentDirectory(FileChooserSupport.getFileSystem().createFileObject(
            gPath));
      }
    }
  }

  void saveFileChooserPath() {
    // The chosen directory is written both to the main frame's GUI properties and to p, so each of
    // them holds the latest directory.
    File f = fileChooser.getCurrentDirectory();
    String name = f.getAbsolutePath();
    mainFrame.getGUIProperties().setProperty(
        PreferenceDefaults.preferencesFileChooserLastDirectory, name);
    p.setProperty(
        PreferenceDefaults.preferencesFileChooserLastDirectory, name);
  }

  private void loadPreferencesFile() {
    ensureFileChooser();
    // The chooser size is restored before the dialog opens and saved right after it closes,
    // whatever button the user pressed.
    mainFrame.restoreChooserSize(fileChooser, PreferenceDefaults.preferencesFileChooserSize);
    int option = fileChooser.showOpenDialog(mainFrame);
    mainFrame.saveChooserSize(fileChooser, PreferenceDefaults.preferencesFileChooserSize);
    if (option == FileChooserDialog.APPROVE_OPTION) {
      saveFileChooserPath();
      File f = null;
      String filename = fileChooser.getSelectedFile().getAbsolutePath();
      try {
        f = FileChooserSupport.getFileSystem().createFileObject(filename);
        InputStream in =
            FileChooserSupport.getFileSystem().openInputStream(f);
        try {
          XmlReader reader = new XmlReader(in);
          // Preferences may be nested inside a project file
          try {
            reader = reader.getChild("StackerProject");
          } //end of try
          catch (Exception trouble) {
          } //end of catch
          PreferencesXmlAdapter adapter =
              new PreferencesXmlAdapter(p);
          // A failed read is turned into an exception, so it reaches the same error message as a
          // missing or unreadable file. populateFields runs only after a successful read.
          if (!adapter.read(reader, "Preferences")) {
            throw new RuntimeException("Cannot read preferences file");
          } //end of if ()
          populateFields();
        } //end of try
        finally {
          // The stream is closed in finally whether the read succeeds or throws.
          in.close();
        } //end of finally
      } //end of try
      catch (Exception trouble) {
        JOptionPane.showMessageDialog(
            mainFrame.getDialogParent(),
            "Preferences file " + filename + " does not exist or " +
                "cannot be read.",
            "Preferences file cannot be read",
            JOptionPane.ERROR_MESSAGE);
      } //end of catch
    } //end of if ()
  }

  private void savePreferencesFile() {
    ensureFileChooser();
    // The chooser is given a default file name each time the save dialog opens.
    fileChooser.setSelectedFile(new File("ZSPreferences.xml"));
    mainFrame.restoreChooserSize(fileChooser, PreferenceDefaults.preferencesFileChooserSize);
    int option = fileChooser.showSaveDialog(mainFrame);
    mainFrame.saveChooserSize(fileChooser, PreferenceDefaults.preferencesFileChooserSize);
    if (option == FileChooserDialog.APPROVE_OPTION) {
      saveFileChooserPath();
      File outFile = fileChooser.getSelectedFile();
      // The whole of p is written under a Preferences element by PreferencesXmlAdapter.
      XmlDocument doc = new XmlDocument("ZereneStackerPreferences");
      doc.add(
          "Preferences", new PreferencesXmlAdapter(p));
      try {
        // The user is asked about an existing file only if the chooser has not already confirmed
        // the overwrite. The default button is the cancel option.
        if (outFile.exists() & !fileChooser.isOverwriteConfirmed()) {
          Object[] options = {"Yes, replace it", "No, cancel the save"};
          int mrChoice = JOptionPane.showOptionDialog(
              mainFrame.getDialogParent(),
              outFile.getPath() + " already exists.  Do you want to replace it?",
              "File or directory already exists",
              JOptionPane.YES_NO_OPTION,
              JOptionPane.WARNING_MESSAGE,
              null,
              options,
              options[1]);
          // Any answer other than the first option, including closing the dialog, returns without
          // writing.
          if (mrChoice != JOptionPane.YES_OPTION) {
            return;
          } //end of if ()
        } //end of if ()
        FileOutputStream out =
            new FileOutputStream(outFile);
        try {
          doc.write(out);
        } //end of try
        finally {
          // The output stream is closed in finally. A failure while writing or closing reaches the
          // catch below, which shows the exception message.
          out.close();
        } //end of finally
        System.out.println(
            "Preferences file saved to: " + outFile.getPath());
      } //end of try
      catch (Exception trouble) {
        JOptionPane.showMessageDialog(
            mainFrame.getDialogParent(),
            "Preferences file " + outFile.getAbsolutePath() +
                " cannot be written.\n" +
                "Error was: " + trouble.getMessage(),
            "Preferences file cannot be written",
            JOptionPane.ERROR_MESSAGE);
      } //end of catch
    } //end of if ()
  }

  /**
   * Checks the requested memory allocation and warns about doubtful values.
   *
   * @return true only if the allocation was accepted on Windows, Mac OS X or Linux
   *
   */
  boolean validateMemory() {
    boolean isOkay = false;
    int targetMax, targetSuggestion;

    // marginField holds the machine's memory size in MB and allocatedMemoryField the requested
    // heap, both read as whole numbers.
    targetMax = ((Number)marginField.getValue()).intValue();
    int allocated = (
        (Number)allocatedMemoryField.getValue()).intValue();

    // The suggestion is three quarters of the machine's memory, capped at 1500 MB on 32-bit Java.
    // For example, 8000 MB gives 6000 MB, and 4000 MB on 32-bit Java gives 1500 MB.
    targetSuggestion = targetMax * 3 / 4;
    if (ComputerConfiguration.getJavaBits() == 32) {
      targetSuggestion = Math.min(targetSuggestion, 1500);
    } //end of if ()

    boolean isOK = true;
    // Allocations below 50 MB, or above 2047 MB on 32-bit Java, are hard errors: isOK goes false
    // and no later check can set isOkay.
    if (allocated < 50) {
      JOptionPane.showMessageDialog(
          mainFrame.getDialogParent(),
          "The memory allocation of " + allocated + " MB is certainly too " +
              "small.",
          "Invalid memory allocation",
          JOptionPane.ERROR_MESSAGE);
      isOK = false;
    } //end of if ()
    if ((ComputerConfiguration.getJavaBits() == 32) &&
        (allocated > 2047)) {
      JOptionPane.showMessageDialog(
          mainFrame.getDialogParent(),
          "The memory allocation of " + allocated + " MB is too large for 32-bit Java.\n" +
              "The maximum possible allocation for 32-bit Java varies from one " +
              "computer to another.\n" +
              "It is typically in the range of 1200 to 1600 MB.",
          "Invalid memory allocation",
          JOptionPane.ERROR_MESSAGE);
      isOK = false;
    } //end of if ()
    
    // Only on Windows is the size checked by actually launching the program. A failed launch
    // rejects the allocation.
    if (isOK && ComputerConfiguration.isWindows()) {
      if (testLaunchWithMemory(allocated)) {
        isOkay = true;
      } //end of if ()
      else {
        JOptionPane.showMessageDialog(
            mainFrame.getDialogParent(),
            "The memory allocation of " + allocated + " MB is not valid on " +
                "this machine.\n" +
                "The maximum possible allocation for 32-bit Java varies from one " +
                "computer to another.\n" +
                "It is typically in the range of 1200 to 1600 MB.",
            "Invalid memory allocation",
            JOptionPane.ERROR_MESSAGE);
        isOK = false;
      } //end of else
    } //end of if ()

    if (isOK) {
      // The warnings from here on inform but never reject. Below 200 MB, the user is only shown
      // the suggestion.
      if (allocated < 200) {
        JOptionPane.showMessageDialog(
            mainFrame.getDialogParent(),
            "The memory allocation of " + allocated + " MB is too small to " +
                "process most stacks.\n" +
                "We recommend trying a value of  " + targetSuggestion,
            "Invalid memory allocation",
            JOptionPane.ERROR_MESSAGE);
      } //end of if ()
      // Both conditions must hold, so the warning fires only above whichever limit is higher. For
      // 8000 MB, three quarters is 6000 and 8000 minus 500 is 7500, so only allocations above 7500
      // MB are warned.
      if (allocated > ((targetMax * 3) / 4) &&
          allocated > (targetMax - 500)) {
        JOptionPane.showMessageDialog(
            mainFrame.getDialogParent(),
            "The memory allocation of " + allocated + " MB may cause bad " +
                "performance on this machine.\n" +
                "To avoid excessive paging, we recommend a value of no more " +
                "than " + targetSuggestion,
            "Invalid memory allocation",
            JOptionPane.ERROR_MESSAGE);
      } //end of if ()
      // On Mac OS X and Linux, an allocation that passed the hard checks is accepted even when the
      // 32-bit warning is shown. Any other system that is not Windows falls through with false.
      if (ComputerConfiguration.isMacOSX()) {
        if ((ComputerConfiguration.getJavaBits() == 32) && (allocated > 1600)) { //if 32-bit Java and dangerous allocation
          JOptionPane.showMessageDialog(
              mainFrame.getDialogParent(),
              "The memory allocation of " + allocated + " MB may be too large " +
                  "for this machine.\n\n" +
                  "If it is, then FocusMerge will fail to launch.  If that occurs, then to recover\n" +
                  "you will have to either reinstall FocusMerge or edit the Info.plist file\n" +
                  "as described at http://support.example/downloads/KnownIssues.php",
              "Dangerous memory allocation",
              JOptionPane.ERROR_MESSAGE);
        } //end of if ()
        isOkay = true;
      } //end of if ()
      if (ComputerConfiguration.isLinux()) {
        if ((ComputerConfiguration.getJavaBits() == 32) && (allocated > 1600)) { //if 32-bit Java and dangerous allocation
          JOptionPane.showMessageDialog(
              mainFrame.getDialogParent(),
              "The memory allocation of " + allocated + " MB may be too large " +
                  "for this machine.\n\n" +
                  "If it is, then FocusMerge may fail to launch.  If that occurs, then to recover\n" +
                  "you will have to modify the Linux launch file -Xmx parameter.",         
              "Dangerous memory allocation",
              JOptionPane.ERROR_MESSAGE);
        } //end of if ()
        isOkay = true;
      } //end of if ()
    } //end of if ()
    return isOkay;
  }  //-- end of method

  /**
   * Relaunches the program in test mode with the given allocation and checks that it reports success.
   */
  boolean testLaunchWithMemory(int allocated) {
    boolean isOK = false;
    String originalCommand = ComputerConfiguration.getLaunchCommand();
    // When the launch command can't be obtained, the test is skipped and the allocation counts as
    // valid.
    if (originalCommand == null) { // couldn't get command, return success by default
      System.out.println("PreferencesDialog:quietValidate "+
        "could not obtain launch command, returning success by default");
      return true;
    } //-- end of if ()
    String modifiedCommand = originalCommand +
        " -testlaunch";
    // Only the first -Xmx option followed by digits and m is rewritten, with 40 MB added. For
    // example, an allocation of 1200 becomes -Xmx1240m. A command without such an option is
    // launched unchanged apart from the test flag.
    modifiedCommand = modifiedCommand.replaceFirst(
        "-Xmx[0-9]*m", "-Xmx" + (allocated + 40) + "m");
    Process proc = null;
    try {
      proc = Runtime.getRuntime().exec(modifiedCommand);
      InputStream in = proc.getInputStream();
      BufferedReader reader = new BufferedReader(new InputStreamReader(in));
      String s = reader.readLine();
      System.out.println("s = "+s);
      // readLine returns null at end of stream. In that case the method waits 20 seconds and reads
      // once more before judging the result.
      if (s == null) {
        try {Thread.sleep(20000);} catch (InterruptedException e) {}
        s = reader.readLine();
      }
      // Only the exact line Test OK counts as success. Any other first line, or an IOException,
      // leaves the result false.
      if ("Test OK".equals(s)) {
        isOK = true;
      }
    } //-- end of try
    catch (IOException ex) {
      ex.printStackTrace();
    } //-- end of catch
    finally {
      // The child's streams are closed and the process destroyed in every case, so the test launch
      // does not outlive the check.
      if (proc != null) {
        try {
          proc.getOutputStream().close();
          proc.getErrorStream().close();
          proc.getInputStream().close();
        } catch (IOException e) {}
        proc.destroy();
      }
    } //-- end of finally

    return isOK;
  }

  void loadStackingSettings() {
    contrastSlider.setValue(p.getInt(PreferenceDefaults.contrastSliderValue));
    brightnessSlider.setValue(p.getInt(PreferenceDefaults.brightnessSliderValue));
    contrastThresholdWidget.setThreshold(p.getFloat(PreferenceDefaults.contrastThreshold));
    depthField.setValue(new Float(p.getFloat(PreferenceDefaults.depthValue)));
    depthRadio.setSelected(p.getBoolean(PreferenceDefaults.depthOption));
    allRadio.setSelected(p.getBoolean(PreferenceDefaults.allOption));
    // The expert box is ticked when either non-default stacking option is selected, and each
    // option enables only its own dependent controls.
    expertBox.setSelected(depthRadio.isSelected() || allRadio.isSelected());
    contrastThresholdWidget.setEnabled(allRadio.isSelected());
    depthLabel.setEnabled(depthRadio.isSelected());
    depthField.setEnabled(depthRadio.isSelected());
    alignCheckBox.setSelected(p.getBoolean(PreferenceDefaults.alignCheckOption));
    alignCheckBox.setEnabled(true);
    lockAspectBox.setSelected(p.getBoolean(PreferenceDefaults.lockAspectOption));
    lockAspectBox.setEnabled(true);
    previewBox.setSelected(p.getBoolean(PreferenceDefaults.previewOption));
    previewBox.setEnabled(true);
    maskField.setEnabled(lockAspectBox.isSelected());
    // The mask value is clamped into 0 to 1 before it is shown. For example, 1.3 is shown as 1.0
    // and -0.2 as 0.0. The stored value in p is left unchanged.
    float mask = p.getFloat(PreferenceDefaults.maskValue);
    // keep the value within 0..1
    if (mask < 0f) {
      mask = 0f;
    } //end of if ()
    if (mask > 1f) {
      mask = 1f;
    } //end of if ()
    // Each label and chooser is enabled only when the check box it depends on is ticked.
    alignLabel.setEnabled(alignCheckBox.isSelected());
    alignOptions.setEnabled(alignCheckBox.isSelected());
    maskField.setValue(new Float(mask));
    maskLabel.setEnabled(lockAspectBox.isSelected());
    inFolderLabel.setEnabled(previewBox.isSelected());
    depthMapDirectoryChooser.setEnabled(previewBox.isSelected());
    blendPanel.setEnabled(true);
    alignPanel.setEnabled(true);
    depthMapSavePanel.setEnabled(true);
  }  //-- end of method

  void updateDependents() {
    // All six defect and edge controls are enabled or disabled together, following the
    // colorChooser setting.
    boolean flag = colorChooser.isSelected();
    defectMaskFilePanel.setEnabled(flag);
    defectMaskLabel.setEnabled(flag);
    badPixelsFilePanel.setEnabled(flag);
    alignCheck.setEnabled(flag);
    edgeBox.setEnabled(flag);
    avoidEdgeStreaksCheckBox.setEnabled(flag);
  }

  /**
   * Asks the main frame for confirmation once, unless the controls are being filled
   * or the confirmation was already given or switched off.
   *
   * @return true if the change may go ahead
   */
  boolean confirmChange() {
    boolean confirmed = true;
    // No prompt appears while the controls are being filled, once the change has been confirmed,
    // or when confirmation is switched off.
    if (!cancelled &&
        !p.getBoolean(PreferenceDefaults.changeConfirmed) &&
        !p.getBoolean(PreferenceDefaults.changeConfirmationDisabled)) {
      confirmed = mainFrame.showChangeConfirmation();
      // A positive answer is recorded in p, so the prompt is not shown again. A refusal is not
      // recorded, so the next change asks again.
      if (confirmed) {
        p.setBoolean(PreferenceDefaults.changeConfirmed, true);
      } //end of if ()
    } //end of if ()
    return confirmed;
  }  //-- end of method

  /**
   * An entry in the list of settings panels. Entries without a panel are shown as headings.
   */
  class ListEntry implements Comparable {

    String label;
    JPanel panel;

    /**
     * Creates an entry for the given panel.
     *
     * @param text
     * @param newPanel
     */
    ListEntry(String text, JPanel newPanel) {
      panel = newPanel;
      // A heading has no panel and is shown as HTML with a leading dash. A panel entry is indented
      // by five spaces.
      if (panel == null) {
        label = "<html> - " + text + "</html>";
      }
      else {
        label = "     " + text;
      }
    }

    @Override
    public String toString() {
      return label;
    }

    public int compareTo(Object obj) {
      // The argument is cast to ListEntry, so comparing with any other type throws
      // ClassCastException.
      return label.compareTo(((ListEntry) obj).label);
    }

    public void setLabel(String s) {
      label = s;
    }
  }

  /**
   * Adds an entry to the list and remembers the list position of certain panels.
   *
   * @param name
   * @param panel
   *
   */
  void addPanel(
      String name,
      JPanel panel) {

    // Each index is the list size before the entry is appended, which is the new entry's position.
    // For example, with three entries already present, filesPanel is recorded at index 3.
    if (panel == filesPanel) {
      filesIndex = entryModel.size();
    } //end of if ()
    if (panel == cropPanel) {
      displayIndex = entryModel.size();
    } //end of if ()
    if (panel == memoryPanel) {
      memoryIndex = entryModel.size();
    } //end of if ()
    if (panel == cachePanel) {
      cacheIndex = entryModel.size();
    } //end of if ()
    if (panel == maskPanel) {
      advancedIndex = entryModel.size();
    } //end of if ()
    entryModel.addElement(new ListEntry(name, panel));
  }  //-- end of method

  void saveNewProjectSettings() {
    // The folder chooser is usable only when the custom-folder option is selected.
    boolean flag = customLayoutRadio.isSelected();
    folderChooser.setEnabled(flag);
    // The currently stored strategy is the fallback, so when no radio button is selected, the old
    // value is written back unchanged.
    String strategy = p.getProperty(PreferenceDefaults.newProjectPlacementStrategy); //default
    if (fullRadio.isSelected()) {
      strategy = PreferenceDefaults.sameAsSource;
    } //end of if ()
    else if (halfRadio.isSelected()) {
      strategy = PreferenceDefaults.alwaysAsk;
    } //end of if ()
    else if (classicModeRadio.isSelected()) {
      strategy = PreferenceDefaults.inApplicationDefaultDirectory;
    } //end of if ()
    else if (customLayoutRadio.isSelected()) {
      strategy = PreferenceDefaults.inSpecifiedDirectory;
    } //end of if ()
    else {
      System.err.println("PreferencesDialog: inconsistent setting of New Project buttons");
    } //end of else

    p.setProperty(PreferenceDefaults.newProjectPlacementStrategy, strategy);
    // The folder text is stored whichever strategy is chosen.
    p.setProperty(PreferenceDefaults.newProjectSpecifiedDefaultDirectory, folderChooser.getText());
  }  //-- end of method

  void saveDisplaySettings() {
    boolean flag = darkRadio.isSelected();
    inputProfileComboBox.setEnabled(flag);

    // When neither radio button is selected, colorInputOption keeps its stored value. The same
    // holds for the output option below.
    if (darkRadio.isSelected()) {
      p.setProperty(PreferenceDefaults.colorInputOption, PreferenceDefaults.useAssumedProfile);
    } //end of if ()
    if (cmykRadio.isSelected()) {
      p.setProperty(PreferenceDefaults.colorInputOption, PreferenceDefaults.useExifAndDcfRules);
    } //end of if ()
    // Only combo box positions 0 and 1 map to a profile. Any other selection leaves the assumed
    // profile as it was.
    if (inputProfileComboBox.getSelectedIndex() == 0) {
      p.setProperty(PreferenceDefaults.colorInputAssumedProfile, PreferenceDefaults.srgbProfileName);
    } //end of if ()
    if (inputProfileComboBox.getSelectedIndex() == 1) {
      p.setProperty(PreferenceDefaults.colorInputAssumedProfile, PreferenceDefaults.adobeRgbProfileName);
    } //end of if ()
    if (appendRadio.isSelected()) {
      p.setProperty(PreferenceDefaults.colorOutputOption, PreferenceDefaults.copyInput);
    } //end of if ()
    if (lockOffRadio.isSelected()) {
      p.setProperty(PreferenceDefaults.colorOutputOption, PreferenceDefaults.noProfileOrTags);
    } //end of if ()

  }  //-- end of method

  /**
   * Copies the current GUI properties into the working set and fills the controls from it.
   *
   */
  public void initPreferences() {
    this.engine = mainFrame.getGUIProperties();
    // The new set shares the engine's defaults and receives a copy of its entries before the
    // controls are filled.
    p = new ApplicationProperties(engine.getDefaults());
    p.putAll(engine);
    populateFields();
  }

  void loadSettingsIntoControls() {
    // cancelled stays true until the last control is set, so change handlers that use
    // confirmChange do not prompt during loading.
    cancelled = true;
    alignBox.setSelected(
        p.getBoolean(PreferenceDefaults.alignOption));
    autoOpenCheckBox.setSelected(
        p.getBoolean(PreferenceDefaults.autoOpenOption));
    autoCheckBox.setSelected(
        p.getBoolean(PreferenceDefaults.autoCheckOption));
    backupCheckBox.setSelected(
        p.getBoolean(PreferenceDefaults.backupOption));
    brightnessCheckBox.setSelected(
        p.getBoolean(PreferenceDefaults.brightnessOption));
    automaticOrderCheckBox.setSelected(
        p.getBoolean(PreferenceDefaults.automaticOrderOption));
    alignAgainstFirstCheckBox.setSelected(
        p.getBoolean(PreferenceDefaults.alignAgainstFirstOption));
    autoExportCheckBox.setSelected(
        p.getBoolean(PreferenceDefaults.autoExportOption));
    focusModel.setValue(p.getDouble(PreferenceDefaults.focusValue));
    heightModel2.setValue(p.getDouble(PreferenceDefaults.heightValue));
    lengthModel.setValue(p.getDouble(PreferenceDefaults.lengthValue));
    endModel.setValue(p.getDouble(PreferenceDefaults.endValue));
    fastBox.setSelected(
        p.getBoolean(PreferenceDefaults.fastOption));
    // The fraction is stored from 0 to 1 but shown as a percentage, so 0.25 appears as 25.
    iterationModel.setValue(
        p.getDouble(PreferenceDefaults.iterationFraction) * 100d);
    compressCheckBox.setSelected(
        p.getBoolean(PreferenceDefaults.compressOption));
    countComboBox.setSelectedItem(
        new Integer(p.getInt(PreferenceDefaults.countValue)));
    exportCheckAlt.setSelected(
        p.getBoolean(PreferenceDefaults.exportOption));
    exportField.setText(
        p.getProperty(PreferenceDefaults.exportText));
    cropCheckBox.setSelected(
        p.getBoolean(PreferenceDefaults.cropOption));
    acceptNewestFileCheckBox.setSelected(
        p.getBoolean(PreferenceDefaults.acceptNewestFile));
    acceptDelayModel.setValue(
        p.getDouble(PreferenceDefaults.acceptDelay));
    advancedInterpolatorsCheckBox.setSelected(
        p.getBoolean(PreferenceDefaults.advancedInterpolators));
    advancedInterpolatorsCheckBox.setEnabled(true);
    // The stack panel is shown only while advanced interpolators are on.
    stackPanel.setVisible(advancedInterpolatorsCheckBox.isSelected());
    // The stored language value is turned into its display text before selection. With no mapping,
    // the combo box is given null.
    languageComboBox.setSelectedItem(
        toDisplayText(p.getProperty(PreferenceDefaults.language)));
    cancelled = false;
  }  //-- end of method

}
