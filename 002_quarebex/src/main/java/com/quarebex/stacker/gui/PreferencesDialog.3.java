package com.quarebex.stacker.gui;

import com.quarebex.stacker.engine.SettingsStore;
import com.quarebex.stacker.gui.filesystem.ChooserRegistry;
import com.quarebex.stacker.gui.licensing.LicensedCheckBox;
import com.quarebex.util.GuiProperties;
import com.quarebex.util.xml.XmlReader;
import com.quarebex.util.xml.XmlWriter;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;
import javax.swing.DefaultListModel;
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
import javax.swing.filechooser.FileFilter;

public class PreferencesDialog extends JDialog {

    MainFrame mainFrame;
    PreferencesDialog parentDialog;

    FileChooser fileChooser;

    JPanel contentPanel;
    JPanel advancedPanel;
    JPanel buttonPanel;
    JPanel depthMapPanel;
    JScrollPane listScroll;
    JPanel bottomPanel;
    JPanel alignmentPanel;
    JPanel imageSavingPanel;
    int cellHeight;
    int cellWidth;
    int cropWidth;
    int alignmentSectionIndex;
    JPanel memoryTestPanel;
    JPanel stackingPanel;
    JScrollPane colorScroll;
    JPanel renderPanel;
    JPanel blendPanel;
    int blendSectionIndex;

    DirectoryChooserPanel newProjectChooser;
    DirectoryChooserPanel badPixelsFilePanel;
    DirectoryChooserPanel blendChooser;
    JPanel blendOptionsPanel;
    LicensedCheckBox dustDefectsMaskCheckBox;
    JLabel blendLabel;
    JPanel brightnessPanel;
    JLabel brightnessLabel;
    JCheckBox acceptNewestAfterDelayCheckBox;
    SpinnerNumberModel acceptDelayModel;
    
    DefaultListModel fileListModel;
    JCheckBox autoSaveBox;
    JCheckBox openLastBox;
    JCheckBox shiftYCheckBox;
    JCheckBox rotationCheckBox;
    JCheckBox brightnessCheckBox;
    JCheckBox automaticOrderCheckBox;
    JCheckBox advancedInterpolatorsCheckBox;
    JComboBox formatCombo;
    JCheckBox autoExportCheckBox;
    JCheckBox autoBox;
    JCheckBox centerGridBox;
    SpinnerNumberModel gridSpinnerModel;
    JCheckBox imagePrerotationCheckBox;
    JComboBox imagePrerotationComboBox;
    JCheckBox imagePrecropCheckBox;
    JTextField imagePrecropField;
    JCheckBox dustDefectsOptionBox;
    JCheckBox flipBox;
    JCheckBox alignBox;
    JCheckBox bitDepthBox;

    boolean dialogOpen;

    SpinnerNumberModel gainModel;
    SpinnerNumberModel rotationModel;
    SpinnerNumberModel scaleModel;
    SpinnerNumberModel shiftXModel;
    JRadioButton emptyProjectRadio;
    JRadioButton fromImageRadio;
    JRadioButton customProjectRadio;
    JRadioButton modeRadioD;
    JRadioButton autoRadio;
    JRadioButton autoRadio2;
    JComboBox assumedProfileComboBox;
    JRadioButton copyProfileFromInputButton;
    JRadioButton engineRadioB;
    JCheckBox blendCheckBox;
    JSlider blendSlider;
    JSlider smoothSlider;
    JSlider highSlider;
    JPanel cachePanel;
    JPanel fillPanel;
    JPanel curvePanel;
    JCheckBox clipBox;
    JCheckBox saveDepthMapCheckBox;
    JFormattedTextField cropField;
    JLabel cropLabel;
    JLabel cropUnitLabel;
    JLabel depthMapFolderLabel;
    DirectoryChooserPanel cropChooser;
    DirectoryChooserPanel depthMapDirectoryPanel;
    LicensedCheckBox cacheDMapPass1CheckBox;
    JCheckBox contrastThresholdCheckBox;
    ContrastPanel clipHolder;
    JCheckBox cropEnableBox;
    JRadioButton cropRadioA;
    JRadioButton cropRadioB;
    JLabel cropValueLabel;
    JFormattedTextField cropSpinField;
    JFormattedTextField mainMemoryField;
    JFormattedTextField allocatedMemoryField;
    JCheckBox cropBox2;
    JCheckBox cropBox;
    
    ImageSaveParamsPanel exportHolder;
    
    GuiProperties guiProperties;
    GuiProperties currentSettings;
    
    boolean loadingFlag;
    boolean closed;
    boolean cancelFlag;
    
    String[][] choices;
    String title;

    class FileFilterItem {

        FileFilter filter;

        FileFilterItem(FileFilter filter_) {
            filter = filter_;
        }

        public String toString() {
            return filter.getDescription();
        }
    }
    
    void removePrefixedKeys(Vector<String> propertiesPrefixes) {
        Object[] keys;
        int i;
        int j;
        String s1;
        Object iterObject;
        // Keys are copied to an array first, so entries can be removed while looping. Keys that
        // are not strings are left alone.
        keys = currentSettings.keySet().toArray();
        for (i = 0; i < keys.length; i++) {
            iterObject = keys[i];
            if (iterObject instanceof String) {
                s1 = (String)iterObject;
                for (j = 0; j < propertiesPrefixes.size(); j++) {
                    String p = propertiesPrefixes.elementAt(j);
                    if (s1.startsWith(p)) {
                        currentSettings.remove(s1);
                        System.out.println("Removing " + s1);
                    }
                }
            }
        }
    }
    
    /**
     * Width is pinned by setting minimum, preferred and maximum to the same size: the checkbox
     * gets its minimum plus 20 px and the field its minimum plus 80 px. The field is validated
     * first so its minimum size is current.
     */
    void matchSizes(JCheckBox checkBox, JFormattedTextField textField) {
        Dimension d1;
        Dimension d2;
        d1 = checkBox.getMinimumSize();
        d2 = new Dimension(d1.width+20, d1.height);
        checkBox.setMaximumSize(d2);
        checkBox.setMinimumSize(d2);
        checkBox.setPreferredSize(d2);
        textField.validate();
        d1 = textField.getMinimumSize();
        d2 = new Dimension(d1.width+80, d1.height);
        textField.setMaximumSize(d2);
        textField.setMinimumSize(d2);
        textField.setPreferredSize(d2);
    }

    /**
     * Caps the field at four label heights wide and one high; for example, a 20 px label gives 80
     * x 20.
     */
    void limitFieldSize(JFormattedTextField textField) {
        int a, b;
        a = mainFrame.getTopLabelHeight();
        b = 4*a;
        textField.setMaximumSize(new Dimension(b, a));
    }
    
    /**
     * Maps a stored value to its displayed text. Values starting with cubicAPrefixValue have that
     * text replaced by title, and replace swaps every occurrence, not just the prefix. Other
     * values are looked up in column 0 of choices and mapped to column 1. The last match wins, and
     * null means no match.
     */
    String localize(String s) {
        int i;
        String s1;

        s1 = null;
        if (s.startsWith(HeapOptions.cubicAPrefixValue)) {
            s1 = s.replace(HeapOptions.cubicAPrefixValue, title);
        } else {
            for (i = 0; i < choices.length; i++) {
                if (choices[i][0].equals(s)) {
                    s1 = choices[i][1];
                }
            }
        }

        return s1;
    }
    
    /**
     * Inverse of localize: displayed text goes back to the stored value, using title and column 1
     * of choices.
     */
    String delocalize(String s) {
        int i;
        String s1;
        
        s1 = null;
        if (s.startsWith(title)) {
            s1 = s.replace(title, HeapOptions.cubicAPrefixValue);
        } else {
            for (i = 0; i < choices.length; i++) {
                if (choices[i][1].equals(s)) {
                    s1 = choices[i][0];
                }
            }
        }
        
        return s1;
    }
    
    /**
     * The slider value is in hundredths; for example, 150 becomes 1.5.
     */
    void applySliderValue() {
        float v;
        // Save slider setting to currentSettings and pass it to the main frame
        v = blendSlider.getValue()/100f;
        currentSettings.setFloat(HeapOptions.retouchingGammaValueKey, v);
        mainFrame.setAlignScale(v);
        // Apply if not adjusting; disable slider for the duration of recalculation.
        if (blendSlider.getValueIsAdjusting()) {
            mainFrame.removeDisableableComponent(blendSlider);
        } else {
            if (mainFrame.hasActiveProject()) {
                blendSlider.setEnabled(false);
            }
            mainFrame.addDisableableComponent(blendSlider);
            mainFrame.setAlignOffset(v);
        }
    }
    
    void applyCheckboxes() {
        // Both values are stored before cropBox is forced on, so the scale setting records
        // cropBox's state from before this call.
        currentSettings.setBoolean(HeapOptions.resetLayoutForEachProjectKey, cropBox2.isSelected());
        currentSettings.setBoolean(HeapOptions.resetScaleForEachProjectKey, cropBox.isSelected());
        // While cropBox2 is selected, cropBox is kept selected and locked.
        if (cropBox2.isSelected()) {
            cropBox.setEnabled(false);
            cropBox.setSelected(true);
        } else {
            cropBox.setEnabled(true);
        }
    }

    /**
     * Settings are saved before the flag is set and the dialog hidden. Cancel skips the save. Both
     * only hide the dialog and do not dispose it.
     */
    void confirm() {
        saveSettings();
        closed = true;
        closeDialog();
    }

    void cancel() {
        cancelFlag = true;
        closeDialog();
    }

    void closeDialog() {
        dialogOpen = false;
        setVisible(false);
    }
    
    /**
     * The chooser is created and registered once, then reused. It starts in the last-used folder
     * when one is stored.
     */
    void ensureFileChooser() {
        if (fileChooser == null) {
            fileChooser = new FileChooser();
            fileChooser.setChooserId("Preferences Dialog Preferences File Chooser");
            ChooserRegistry.register(fileChooser);
            String lastPath = mainFrame.getGUIProperties().getProperty(HeapOptions.preferencesFileChooserLastDirectoryKey);
            if (lastPath != null) {
                fileChooser.setStartDirectory(ChooserRegistry.getFileSystemView().createFileObject(lastPath));
            }
        }
    }

    /**
     * The folder goes straight into the main frame's properties as well as the working copy, so it
     * is kept whether this dialog is later confirmed or cancelled.
     */
    void saveFilePreference() {
        String folder = fileChooser.getLastDirectory().getAbsolutePath();

        mainFrame.getGUIProperties().setProperty(HeapOptions.preferencesFileChooserLastDirectoryKey, folder);
        currentSettings.setProperty(HeapOptions.preferencesFileChooserLastDirectoryKey, folder);
    }
    
    private void loadPreferences() {
        ensureFileChooser();
        mainFrame.restoreChooserSize(fileChooser, HeapOptions.preferencesFileChooserSizeKey);
        int returnVal = fileChooser.openDialog(mainFrame);
        mainFrame.saveChooserSize(fileChooser, HeapOptions.preferencesFileChooserSizeKey);
        if(returnVal == FileChooser.APPROVED) {
            saveFilePreference();
            String filepath = fileChooser.getChosenFile().getAbsolutePath();

            // Load file
            try {
                File f;
                InputStream stream;
                XmlReader xml;
                
                f = ChooserRegistry.getFileSystemView().createFileObject(filepath);
                stream = ChooserRegistry.getFileSystemView().openInputStream(f);
                xml = new XmlReader(stream);
        	// If the file has no StackerProject wrapper, the exception is ignored and xml keeps
        	// the outer reader, so the Preferences object is looked for there instead.
        	try {
                    xml = xml.readNestedObject("StackerProject");
        	} catch (Exception e) {
        	}
                // A failed load goes through the same error dialog as a missing or unreadable
                // file. The controls are refreshed only after a successful load.
                if (!(new SettingsStore(currentSettings).load(xml, "Preferences"))) {
                    throw new RuntimeException("Cannot read preferences file");
                }
                loadSettings();
            } catch (Exception e) {
                e.printStackTrace(System.out);
                JOptionPane.showMessageDialog(mainFrame.getDialogParent(),
                        "Preferences file " + filepath + " does not exist or cannot be read. \nSee console log for details.",
                        "Preferences file cannot be read", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private void savePreferences() {
	XmlWriter wtr;
	int returnVal;
	File file;
	FileOutputStream fostr;
	Object options[];
	int dialogResult;
	
        // The export panel's current values are copied into the working settings first, so the
        // saved file includes them.
        mainFrame.storeImageSaveParams(currentSettings, exportHolder);
        ensureFileChooser();
        fileChooser.setChosenFile(new File("ZSPreferences.xml"));
        mainFrame.restoreChooserSize(fileChooser, HeapOptions.preferencesFileChooserSizeKey);
        returnVal = fileChooser.saveDialog(mainFrame);
        mainFrame.saveChooserSize(fileChooser, HeapOptions.preferencesFileChooserSizeKey);
        if (returnVal == FileChooser.APPROVED) {
            saveFilePreference();
            file = fileChooser.getChosenFile();
            wtr = new XmlWriter("ZereneStackerPreferences");
            
            // The XML is built in memory before the overwrite prompt, so declining the prompt
            // leaves the existing file untouched.
            wtr.writeObject("Preferences", new SettingsStore(currentSettings));

            // Save file!
            try {
                // Asks only when the file exists and the chooser has not already confirmed the
                // overwrite.
                if (file.exists() & !fileChooser.isOverwriteConfirmed()) {
                    options = new Object[] { "Yes, replace it", "No, cancel the save" };
                    dialogResult = JOptionPane.showOptionDialog(mainFrame.getDialogParent(),
                        file.getPath() + " already exists.  Do you want to replace it?",
                        "File or directory already exists", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
                    if (dialogResult != JOptionPane.YES_OPTION) {
                        return;
                    }
                }
                fostr = new FileOutputStream(file);
                wtr.write(fostr);
                fostr.close();
                System.out.println("Preferences file saved to: " + file.getPath());
            } catch (Exception e) {
            JOptionPane.showMessageDialog(mainFrame.getDialogParent(),
                "Preferences file " + file.getAbsolutePath() + " cannot be written.\nError was: " + e.getMessage(),
                "Preferences file cannot be written",
                JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    boolean validateMemory() {
        boolean memoryOk;
        boolean valid;
        int cropDimension;
        int memoryAllocation;
        int memoryRecommendation;
        int memorySuggestion;
        
        memoryOk = false;

        // Get result of memory calculation
        cropDimension = ((Number) mainMemoryField.getValue()).intValue();
        memoryAllocation = ((Number) allocatedMemoryField.getValue()).intValue();
        memoryRecommendation = (cropDimension*3)/4;
        if (ComputerConfiguration.getJavaBits() == 32) {
            memorySuggestion = Math.min(memoryRecommendation, 1500);
        } else {
            memorySuggestion = memoryRecommendation;
        }
        
        valid = true;
        // Under 50 MB is a hard error. Under 200 MB, further down, is only a warning.
        if (memoryAllocation < 50) {
            JOptionPane.showMessageDialog(mainFrame.getDialogParent(),
                "The memory allocation of " + memoryAllocation + " MB is certainly too small.",
                "Invalid memory allocation",
                JOptionPane.ERROR_MESSAGE);
            valid = false;
        }
        if ((ComputerConfiguration.getJavaBits() == 32) && memoryAllocation > 2047) {
            JOptionPane.showMessageDialog(mainFrame.getDialogParent(),
                "The memory allocation of " + memoryAllocation + " MB is too large for 32-bit Java.\n" + 
                "The maximum possible allocation for 32-bit Java varies from one computer to another.\n" +
                "It is typically in the range of 1200 to 1600 MB.",
                "Invalid memory allocation",
                JOptionPane.ERROR_MESSAGE);
            valid = false;
        }
        
        // On Windows, memoryOk comes only from a real test launch. On macOS and Linux it is set
        // below without one. On any other platform the method returns false even when the value is
        // valid.
        if (valid && ComputerConfiguration.isWindows()) {
            if (testLaunch(memoryAllocation)) {
                memoryOk = true;
            } else {
                JOptionPane.showMessageDialog(mainFrame.getDialogParent(),
                    "The memory allocation of " + memoryAllocation + " MB is not valid on this machine.\n" +
                    "The maximum possible allocation for 32-bit Java varies from one computer to another.\n" +
                    "It is typically in the range of 1200 to 1600 MB.",
                    "Invalid memory allocation",
                    JOptionPane.ERROR_MESSAGE);
                valid = false;
            }
        }
        
        // From here on the dialogs only advise; they never clear valid or memoryOk.
        if (valid) {
            if (memoryAllocation < 200) {
                JOptionPane.showMessageDialog(mainFrame.getDialogParent(),
                    "The memory allocation of " + memoryAllocation + " MB is too small to process most stacks.\n" + 
                    "We recommend trying a value of  " + memorySuggestion,
                    "Invalid memory allocation",
                    JOptionPane.ERROR_MESSAGE);
            }
            // Warns only when the allocation exceeds both three quarters of main memory and main
            // memory minus 500. With 8000 the limits are 6000 and 7500, so warnings start above
            // 7500. With 1600 they are 1200 and 1100, so above 1200.
            if (memoryAllocation > (3*cropDimension)/4 && memoryAllocation > cropDimension - 500) {
                JOptionPane.showMessageDialog(mainFrame.getDialogParent(),
                    "The memory allocation of " + memoryAllocation + " MB may cause bad performance on this machine.\n" + 
                    "To avoid excessive paging, we recommend a value of no more than " + memorySuggestion,
                    "Invalid memory allocation",
                    JOptionPane.ERROR_MESSAGE);
            }
            
            if (ComputerConfiguration.isMacOSX()) {
                if ((ComputerConfiguration.getJavaBits() == 32) && memoryAllocation > 1600) {
                    JOptionPane.showMessageDialog(mainFrame.getDialogParent(),
                        "The memory allocation of " + memoryAllocation + " MB may be too large for this machine.\n\n" +
                        "If it is, then Acme Focus Studio will fail to launch.  If that occurs, then to recover\n" +
                        "you will have to either reinstall Acme Focus Studio or edit the Info.plist file\n" +
                        "as described at http://acme-focus.example/downloads/KnownIssues.php",
                        "Dangerous memory allocation",
                        JOptionPane.ERROR_MESSAGE);
                }
                memoryOk = true;
            }
            
            if (ComputerConfiguration.isLinux()) {
                if ((ComputerConfiguration.getJavaBits() == 32) && memoryAllocation > 1600) {
                    JOptionPane.showMessageDialog(mainFrame.getDialogParent(),
                        "The memory allocation of " + memoryAllocation + " MB may be too large for this machine.\n\n" +
                        "If it is, then Acme Focus Studio may fail to launch.  If that occurs, then to recover\n" +
                        "you will have to modify the Linux launch file -Xmx parameter.",
                        "Dangerous memory allocation",
                        JOptionPane.ERROR_MESSAGE);
                }
                memoryOk = true;
            }
        }
        
        return memoryOk;
    }
    
    // Returns true if the launch command, run with -testlaunch and an -Xmx of
    // memoryAllocation + 40 MB, prints "Test OK" on stdout.
    
    boolean testLaunch(int memoryAllocation) {
        boolean memoryOk;
        String command, command2;
        Process p;
        InputStream i;
        BufferedReader r;
        String s;
        
        memoryOk = false;

        command = ComputerConfiguration.getLaunchCommand();
        // Without a launch command the test cannot run, so the allocation is accepted rather than
        // blocking the user.
        if (command == null) {
            System.out.println("PreferencesDialog:quietValidate could not obtain launch command, returning success by default");
            return true;
        }
        command2 = command + " -testlaunch";
        // Only the first -Xmx token made of digits and "m" is rewritten, to the requested size
        // plus 40 MB; for example, 1200 becomes "-Xmx1240m". If the command has no such token, the
        // test runs with whatever heap the command already sets.
        command2 = command2.replaceFirst("-Xmx[0-9]*m", "-Xmx" + (memoryAllocation + 40) + "m");
        try {
            p = Runtime.getRuntime().exec(command2);
            i = p.getInputStream();
            r = new BufferedReader(new InputStreamReader(i));
            s = r.readLine();
            System.out.println("s = " + s);
            // An empty first read gets one more try after a 20-second wait. Only an exact "Test
            // OK" line counts as success.
            if (s == null) {
                try {
                    Thread.sleep(20000);
                } catch (InterruptedException e1) {
                }
                s = r.readLine();
            }
            if ("Test OK".equals(s)) {
                memoryOk = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return memoryOk;
    }

    void loadPerformanceSettings() {
        smoothSlider.setValue(currentSettings.getInt(HeapOptions.estimationRadiusKey));
        highSlider.setValue(currentSettings.getInt(HeapOptions.smoothingRadiusKey));
        cacheDMapPass1CheckBox.setSelected(currentSettings.getBoolean(HeapOptions.cachePass1InfoKey));
        cacheDMapPass1CheckBox.setEnabled(true);
        clipHolder.setPercentile(currentSettings.getFloat(HeapOptions.contrastThresholdPercentileKey));
        cropSpinField.setValue(new Float(currentSettings.getFloat(HeapOptions.contrastThresholdLevelKey)));
        cropRadioB.setSelected(currentSettings.getBoolean(HeapOptions.useFixedContrastThresholdLevelKey));
        cropRadioA.setSelected(currentSettings.getBoolean(HeapOptions.useFixedContrastThresholdPercentileKey));
        // The checkbox is derived from the two radios and is not stored separately.
        contrastThresholdCheckBox.setSelected(cropRadioB.isSelected() || cropRadioA.isSelected());
        clipHolder.setEnabled(cropRadioA.isSelected());
        cropValueLabel.setEnabled(cropRadioB.isSelected());
        cropSpinField.setEnabled(cropRadioB.isSelected());
        cropEnableBox.setSelected(currentSettings.getBoolean(HeapOptions.useExternalMaskFileKey));
        cropEnableBox.setEnabled(true);
        clipBox.setSelected(currentSettings.getBoolean(HeapOptions.saveUsedPixelImagesKey));
        clipBox.setEnabled(true);
        saveDepthMapCheckBox.setSelected(currentSettings.getBoolean(HeapOptions.saveDepthMapImageKey));
        saveDepthMapCheckBox.setEnabled(true);
        cropField.setEnabled(clipBox.isSelected());
        float f = currentSettings.getFloat(HeapOptions.usedPixelFractionThresholdKey);
        // Clamps the fraction into 0..1; for example, 1.3 becomes 1.
        if (f < 0f) f = 0f;
        if (f > 1f) f = 1f;
        cropLabel.setEnabled(cropEnableBox.isSelected());
        cropChooser.setEnabled(cropEnableBox.isSelected());

        cropField.setValue(new Float(f));
        cropUnitLabel.setEnabled(clipBox.isSelected());
        depthMapFolderLabel.setEnabled(saveDepthMapCheckBox.isSelected());
        depthMapDirectoryPanel.setEnabled(saveDepthMapCheckBox.isSelected());
        fillPanel.setEnabled(true);
        cachePanel.setEnabled(true);
        curvePanel.setEnabled(true);
    }

    void updateStackingControls() {
        boolean b;

        // The dust and defect mask checkbox gates every dependent control in this panel.
        b = dustDefectsMaskCheckBox.isSelected();
        brightnessPanel.setEnabled(b);
        brightnessLabel.setEnabled(b);
        badPixelsFilePanel.setEnabled(b);
        flipBox.setEnabled(b);
        dustDefectsOptionBox.setEnabled(b);
        alignBox.setEnabled(b);
    }
    
    void updateBlendControls() {
        boolean selected = blendCheckBox.isSelected();
        blendOptionsPanel.setEnabled(selected);
        blendLabel.setEnabled(selected);
        blendChooser.setEnabled(selected);
    }

    boolean checkMemoryAllowed() {
    boolean allowed;

        allowed = true;
        // Ask once, unless already confirmed or the prompt is turned off
        if (!loadingFlag) {
            if (!currentSettings.getBoolean(HeapOptions.realignmentConfirmedKey)) {
                if (!currentSettings.getBoolean(HeapOptions.realignmentPromptDisabledKey)) {
                    allowed = mainFrame.confirmRealignment();
                    if (allowed)
                        currentSettings.setBoolean(HeapOptions.realignmentConfirmedKey, true);
                }
            }
        }

        return allowed;
    }

    /**
     * Each index is recorded before the add, so it equals the new item's position in the list.
     * With three items already present, the index is 3.
     */
    void addItem(String label, JPanel panel) {
        if (panel == imageSavingPanel)
            cellHeight = fileListModel.size();
        if (panel == depthMapPanel)
            cellWidth = fileListModel.size();
        if (panel == memoryTestPanel)
            cropWidth = fileListModel.size();
        if (panel == alignmentPanel)
            alignmentSectionIndex = fileListModel.size();
        if (panel == blendPanel)
            blendSectionIndex = fileListModel.size();
        fileListModel.addElement(new PageItem(label, panel));
    }

    void updateNewProjectControls() {
        boolean selected;
        String selection;
        selected = customProjectRadio.isSelected();
        newProjectChooser.setEnabled(selected);
        selection = currentSettings.getProperty(HeapOptions.newProjectPlacementStrategyKey);
        // If no radio is selected, the previously stored strategy is written back unchanged.
        if (emptyProjectRadio.isSelected()) selection = HeapOptions.sameAsSourceValue;
        else if (fromImageRadio.isSelected()) selection = HeapOptions.alwaysAskValue;
        else if (modeRadioD.isSelected()) selection =  HeapOptions.inApplicationDefaultDirectoryValue;
        else if (customProjectRadio.isSelected()) selection = HeapOptions.inSpecifiedDirectoryValue;
        else System.err.println("PreferencesDialog: inconsistent setting of New Project buttons");
        currentSettings.setProperty(HeapOptions.newProjectPlacementStrategyKey, selection);
        // The directory path is stored whatever strategy is chosen.
        currentSettings.setProperty(HeapOptions.newProjectSpecifiedDefaultDirectoryKey, newProjectChooser.getDirectoryPath());
    }

    void saveRenderSettings() {
        boolean b;
        
        // Update enable check
        b = autoRadio2.isSelected();
        assumedProfileComboBox.setEnabled(b);

        // Store the radio button and combo box choices
        if (autoRadio2.isSelected())
            currentSettings.setProperty(HeapOptions.inputOptionKey, HeapOptions.useAssumedProfileValue);
        if (autoRadio.isSelected())
            currentSettings.setProperty(HeapOptions.inputOptionKey, HeapOptions.useExifAndDcfRulesValue);
        // Only indices 0 and 1 are mapped; any other index leaves the stored profile as it was.
        // The same holds for the radio pairs when neither is selected.
        if (assumedProfileComboBox.getSelectedIndex() == 0)
            currentSettings.setProperty(HeapOptions.assumedProfileKey, HeapOptions.srgbProfileName);
        if (assumedProfileComboBox.getSelectedIndex() == 1)
            currentSettings.setProperty(HeapOptions.assumedProfileKey, HeapOptions.adobeRgbProfileName);
        if (copyProfileFromInputButton.isSelected())
            currentSettings.setProperty(HeapOptions.outputOptionKey, HeapOptions.copyInputValue);
        if (engineRadioB.isSelected())
            currentSettings.setProperty(HeapOptions.outputOptionKey, HeapOptions.noProfileOrTagsValue);
    }

    class PageItem implements Comparable {

        String label;
        JPanel panel;

        PageItem(String label_, JPanel panel_) {
            panel = panel_;
            if (panel == null) {
                // A null panel marks a section header, shown in HTML with a dash. Page entries are
                // indented with five spaces.
                label = "<html> - " + label_ + "</html>";
            } else {
                label = "     " + label_;
            }
        }
        
        public String toString() {
            return label;
        }
        
        /**
         * Compares the decorated labels, so indented entries sort before headers: a space orders
         * before '<'. Passing anything but a PageItem throws ClassCastException.
         */
        public int compareTo(Object o) {
            return label.compareTo(((PageItem)o).label);
        }
        
        public void setLabel(String newLabel) {
            label = newLabel;
        }
    }
    
    void loadProperties() {
        // While set, checkMemoryAllowed approves without prompting, so filling controls from
        // stored values does not ask the user anything.
        loadingFlag = true;
        autoSaveBox.setSelected(currentSettings.getBoolean(HeapOptions.autoSaveKey));
        openLastBox.setSelected(currentSettings.getBoolean(HeapOptions.openLastKey));
        shiftYCheckBox.setSelected(currentSettings.getBoolean(HeapOptions.shiftYKey));
        rotationCheckBox.setSelected(currentSettings.getBoolean(HeapOptions.rotationEnabledKey));
        brightnessCheckBox.setSelected(currentSettings.getBoolean(HeapOptions.brightnessKey));
        automaticOrderCheckBox.setSelected(currentSettings.getBoolean(HeapOptions.automaticOrderKey));
        autoExportCheckBox.setSelected(currentSettings.getBoolean(HeapOptions.autoExportKey));
        autoBox.setSelected(currentSettings.getBoolean(HeapOptions.autoOptionKey));
        shiftXModel.setValue(currentSettings.getDouble(HeapOptions.shiftXKey));
        scaleModel.setValue(currentSettings.getDouble(HeapOptions.scaleKey));
        gainModel.setValue(currentSettings.getDouble(HeapOptions.gainKey));
        rotationModel.setValue(currentSettings.getDouble(HeapOptions.rotationKey));
	centerGridBox.setSelected(currentSettings.getBoolean(HeapOptions.presizeUserSettingSelectedKey));
	// The spinner shows the stored scale as a percentage; for example, 0.75 is shown as 75.
	gridSpinnerModel.setValue(currentSettings.getDouble(HeapOptions.presizeUserSettingScaleKey)*100.0);
        imagePrerotationCheckBox.setSelected(currentSettings.getBoolean(HeapOptions.prerotationSelectedKey));
        imagePrerotationComboBox.setSelectedItem(new Integer(currentSettings.getInt(HeapOptions.prerotationDegreesKey)));
        imagePrecropCheckBox.setSelected(currentSettings.getBoolean(HeapOptions.precropSelectedKey));
        imagePrecropField.setText(currentSettings.getProperty(HeapOptions.precropLimitsStringKey));
        bitDepthBox.setSelected(currentSettings.getBoolean(HeapOptions.bitDepthKey));
        acceptNewestAfterDelayCheckBox.setSelected(currentSettings.getBoolean(HeapOptions.watchDirectoryAcceptViaDelayKey));
        acceptDelayModel.setValue(currentSettings.getDouble(HeapOptions.watchDirectoryAcceptViaDelaySecondsKey));
        advancedInterpolatorsCheckBox.setSelected(currentSettings.getBoolean(HeapOptions.interpolatorShowAdvancedKey));
        advancedInterpolatorsCheckBox.setEnabled(true);
        advancedPanel.setVisible(advancedInterpolatorsCheckBox.isSelected());
        // localize returns null for a stored value it cannot map.
        formatCombo.setSelectedItem(localize(currentSettings.getProperty(HeapOptions.renderingSelectionKey)));

        loadingFlag = false;
    }

    /**
     * Edits go into a copy that has the same defaults plus every current value. guiProperties
     * changes only through saveSettings, apart from the chooser folder. mainFrame must be set
     * before this runs.
     */
    public void initPreferences() {
        this.guiProperties = mainFrame.getGUIProperties();
        this.currentSettings = new GuiProperties(guiProperties.getDefaults());
        this.currentSettings.putAll(this.guiProperties);
        this.loadSettings();
    }
}
