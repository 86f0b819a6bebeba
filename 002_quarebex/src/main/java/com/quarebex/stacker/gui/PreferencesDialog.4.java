package com.quarebex.stacker.gui;

import com.quarebex.stacker.gui.stereocalculator.StereoCalculatorDialog;
import com.quarebex.util.ButtonHelper;
import com.quarebex.util.GuiProperties;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Date;
import java.util.Iterator;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public class PreferencesDialog extends JDialog {

    MainFrame mainFrame;
    PreferencesDialog parentDialog;
    boolean pendingUpdate;
    Callback onApply;

    JPanel contentPanel;
    JPanel advancedPanel;
    JPanel bottomPanel;
    JPanel depthMapComponentsPanel;
    JPanel alignmentPanel;
    JPanel imageSavingPanel;
    int cellHeight;
    int cellWidth;
    int cropWidth;
    int alignmentSectionIndex;
    JPanel framePanel;
    JPanel cachePanel2;
    JPanel cacheFileTypePanel;
    JPanel advancedPanel2;
    JPanel memoryTestPanel;
    JButton okButton;
    JButton acceptButton;
    JPanel filterPanel;
    JPanel buttonPanel;
    int blendSectionIndex;
    JButton browseButton;
    DirectoryChooserPanel newProjectChooser;
    DirectoryChooserPanel badPixelsFilePanel;
    DirectoryChooserPanel blendChooser;
    com.quarebex.stacker.gui.licensing.LicensedCheckBox dustDefectsMaskCheckBox;
    DirectoryChooserPanel levelSlider;
    JList fileList;
    DefaultListModel fileListModel;
    JCheckBox fullSizeCheckBox;
    JCheckBox retainUdrCheckBox;
    JCheckBox embedMetaBox;
    JCheckBox openAfterBox;
    JCheckBox autoCheckUpdatesCheckBox;
    JTextField keyPathField;
    JCheckBox appendSuffixBox;
    JCheckBox cacheUnalignedCheckBox;
    JCheckBox cacheAlignedCheckBox;
    JComboBox cacheFileTypeComboBox;
    SpinnerNumberModel cacheQualityModel;
    JCheckBox enableUndoCheckBox;
    JCheckBox customSizeCheckBox;
    JLabel gridLabel;
    JFormattedTextField gridWidthField;
    JLabel gridSizeLabel;
    JFormattedTextField gridHeightField;
    JLabel gridOffsetLabel;
    DirectoryChooserPanel gridSlider;
    JCheckBox previewCheckBox;
    JCheckBox centerGridBox;
    JSpinner gridSpinner;
    JCheckBox cropBox;
    JComboBox imagePrerotationComboBox;
    JCheckBox imagePrecropCheckBox;
    JTextField imagePrecropField;
    JCheckBox compressCheckBox;
    SpinnerNumberModel frameSkipModel;
    JCheckBox autoAlignCheckBox;
    JCheckBox gammaCheckBox;
    JCheckBox blendCheckBox;
    JCheckBox flipBox;
    JCheckBox alignBox;
    JCheckBox addFilesAlreadyAlignedCheckBox;
    JSpinner rightSpinner;
    JSpinner bottomSpinner;
    JCheckBox conicalPathCheckBox;
    StereoCalculatorDialog stereoDialog;
    SpinnerNumberModel baselineModel;
    SpinnerNumberModel focalModel;
    SpinnerNumberModel blurModel;
    SpinnerNumberModel contrastModel;
    SpinnerNumberModel angleModel;
    SpinnerNumberModel framesPerSlabModel;
    SpinnerNumberModel framesOverlapModel;
    JComboBox pmaxCombo;
    JComboBox bitDepthCombo;
    int[] bitDepthValues;
    DirectoryChooserPanel colorProfileField;
    boolean dialogOpen;
    SpinnerNumberModel cacheModel;

    JLabel dateLabel;
    JRadioButton emptyProjectRadio;
    JRadioButton fromImageRadio;
    JRadioButton customProjectRadio;
    JRadioButton modeRadioD;
    JCheckBox autoSaveProjectsCheckBox;
    JRadioButton autoRadio;
    JRadioButton autoRadio2;
    JComboBox assumedProfileComboBox;
    JRadioButton copyProfileFromInputButton;
    JRadioButton engineRadioB;
    JCheckBox autoSaveCheckBox;
    com.quarebex.stacker.gui.licensing.LicensedPanel alignControl;
    JSlider blendSlider;
    com.quarebex.stacker.gui.licensing.LicensedCheckBox blendCallback;
    JRadioButton blendRadioA;
    JRadioButton blendRadioB;
    JSpinner limitSpinner;
    SpinnerNumberModel limitModel;
    com.quarebex.stacker.gui.licensing.LicensedCheckBox limitToggle;
    DirectoryChooserPanel cropChooser;
    DirectoryChooserPanel depthMapDirectoryPanel;
    JFormattedTextField mainMemoryField;
    JFormattedTextField allocatedMemoryField;
    JRadioButton javaLookAndFeelButton;
    JRadioButton nativeLafRadio;
    JRadioButton darkLafRadio;
    JCheckBox antialiasCheckBox;
    JCheckBox resetBox;
    final com.quarebex.stacker.gui.licensing.LicensedCheckBox resetCallback;
    final JFormattedTextField resetField;
    JLabel resetLabel;
    JCheckBox fillBox;
    JCheckBox cropBox2;
    final JCheckBox maskBoxA;
    final JCheckBox borderCheckBox;
    final JFormattedTextField maskFieldA;
    final JFormattedTextField borderField;
    JCheckBox edgeBoxA;
    JCheckBox edgeBoxB;
    JCheckBox edgeBoxC;
    JCheckBox edgeBoxD;
    JCheckBox animateCheckBox;
    JCheckBox cleanBoxB;
    JCheckBox cleanBoxC;
    JCheckBox cleanBoxD;
    JCheckBox debugBoxA;
    JCheckBox confirmCheckBox;
    JCheckBox beepCheckBox;
    JCheckBox debugBoxD;
    JCheckBox previewBoxA;
    JCheckBox previewBoxB;
    JCheckBox fontCheckBox;
    JCheckBox panelCheckBox;
    JCheckBox exportBoxA;
    JCheckBox cacheCheckBox;
    JCheckBox exportBoxC;
    JCheckBox exportBoxD;
    ImageSaveParamsPanel exportHolder;
    JCheckBox exportEnabledBox;
    JLabel exportLabel;
    JComboBox exportCombo;
    DirectoryChooserPanel exportSlider;
    com.quarebex.stacker.gui.licensing.LicensedCheckBox cachedToggle;
    JComboBox colorCombo;
    GuiProperties guiProperties;
    GuiProperties currentSettings;
    boolean busy;
    boolean loaded;
    boolean closed;
    boolean cancelFlag;
    boolean memoryUpdating;

    class PageItem implements Comparable {

        String label;
        JPanel panel;

        /**
         * A null panel marks a section header that cannot be clicked. Headers are wrapped in HTML
         * with a leading dash. Pages are indented five spaces so they read as nested under their
         * header.
         */
        PageItem(String label, JPanel panel) {
            this.panel = panel;
            if (this.panel == null) {
                // Section header:
                this.label = "<html> - " + label + "</html>";
            } else {
                // Clickable input page:
                this.label = "     " + label;
            }
        }

        @Override
        public String toString() {
            return label;
        }

        @Override
        public int compareTo(Object rhsStr) {
            return label.compareTo(((PageItem) rhsStr).label);
        }

        public void setLabel(String s) {
            label = s;
        }
    }

    /**
     * Fills every control from currentSettings, and the cache and undo boxes from guiProperties,
     * then shows the dialog. loaded is true only while this fill runs. pendingUpdate, closed and
     * cancelFlag are reset here, so isSaved, isClosed and isCancelled describe only the session
     * that starts now.
     */
    private void loadSettings() {
        loaded = true;

        String image = "Image Saving";
        if (dialogOpen) {
            image = "Slab Saving";
        }
        // Retitles the image page entry at index cellHeight. On the slab path it reads "Slab
        // Saving", and the saving-folder controls below are hidden.
        fileListModel.setElementAt(new PageItem(image, imageSavingPanel), cellHeight);

        exportSlider.setPathText(currentSettings.getProperty(HeapOptions.saveImageFolderPathSpecifiedKey));
        // Runs the combo's first listener directly with a null event so the dependent controls
        // match the loaded path. That listener must accept a null event.
        exportCombo.getActionListeners()[0].actionPerformed(null);
        exportLabel.setVisible(!dialogOpen);
        exportCombo.setVisible(!dialogOpen);
        autoCheckUpdatesCheckBox.setSelected(currentSettings.getBoolean(HeapOptions.autoUpdateCheckEnabledKey));
        long time = currentSettings.getLong(HeapOptions.lastNotificationTimeKey);
        String timeString = "(none)";
        // Zero or a negative value means no notification has been recorded.
        if (time > 0) {
            timeString = new Date(time).toString();
        }
        dateLabel.setText(timeString);

        appendSuffixBox.setSelected(currentSettings.getBoolean(HeapOptions.usageStatisticsKey));
        cacheModel.setValue(currentSettings.getIntValue(HeapOptions.updateIntervalInDaysKey));

        cacheUnalignedCheckBox.setSelected(guiProperties.getBoolean(HeapOptions.unalignedInputImagesCacheKey));
        cacheAlignedCheckBox.setSelected(guiProperties.getBoolean(HeapOptions.alignedInputImagesCacheKey));
        cacheFileTypeComboBox.setSelectedItem(currentSettings.getProperty(HeapOptions.saveImageScreenPreviewFileTypeKey));
        cacheQualityModel.setValue(currentSettings.getIntValue(HeapOptions.saveImageScreenPreviewCompressionValueKey));

        enableUndoCheckBox.setSelected(guiProperties.getBoolean(HeapOptions.retouchingUndoEnabledKey));
        customSizeCheckBox.setSelected(guiProperties.getBoolean(HeapOptions.retouchingUndoAdvancedEnabledKey));
        boolean enabled;
        // The undo size settings can be edited only when no project is open.
        enabled = (MainFrame.getInstance().getCurrentProject() == null);
        updateSizeFields(enabled);
        if (guiProperties.getProperty(HeapOptions.retouchingUndoMaxDiskMegabytesKey) != null) {
            gridHeightField.setValue(guiProperties.getLong(HeapOptions.retouchingUndoMaxDiskMegabytesKey));
        }
        gridWidthField.setValue(guiProperties.getLong(HeapOptions.retouchingUndoMaxMemoryMegabytesKey));
        boolean hasId = MainFrame.getInstance().getCurrentProject() == null;
        gridWidthField.setEnabled(hasId);
        gridLabel.setEnabled(hasId);

        loadProperties();

        framesPerSlabModel.setValue(currentSettings.getInt(HeapOptions.slabbingFramesPerSlabKey));
        framesOverlapModel.setValue(currentSettings.getInt(HeapOptions.slabbingFramesPerOverlapKey));
        // The comparison is case-sensitive. Any value other than exactly "PMax" selects the second
        // entry.
        if (currentSettings.getProperty(HeapOptions.slabbingStackingOperationKey).equals("PMax")) {
            pmaxCombo.setSelectedIndex(0);
        } else {
            pmaxCombo.setSelectedIndex(1);
        }
        int value = currentSettings.getInt(HeapOptions.slabbingDisposalKey);
        // A value not found in bitDepthValues leaves the combo's previous selection unchanged.
        for (int ii = 0; ii < bitDepthValues.length; ii++) {
            if (value == bitDepthValues[ii]) {
                bitDepthCombo.setSelectedIndex(ii);
            }
        }
        colorProfileField.setPathText(currentSettings.getProperty(HeapOptions.slabbingDesignatedOutputFolderKey));

        // Only method 1 checks the box. Any other value unchecks it.
        fullSizeCheckBox.setSelected(currentSettings.getInt(HeapOptions.gritSuppressionMethodKey) == 1);

        retainUdrCheckBox.setSelected(currentSettings.getBoolean(HeapOptions.retainUdrImageKey));
        embedMetaBox.setSelected(currentSettings.getBoolean(HeapOptions.retainOnlyUdrImageKey));
        openAfterBox.setSelected(currentSettings.getBoolean(HeapOptions.pyramidUseAllChannelsKey));

        loadPerformanceSettings();
        String lafString = currentSettings.getProperty(HeapOptions.lookAndFeelKey);
        // Look-and-feel names that are not recognized fall back to the Java look and feel.
        if (lafString.equals("SystemNative")) {
            nativeLafRadio.setSelected(true);
        } else if (lafString.equals("JavaDarkMode")) {
            darkLafRadio.setSelected(true);
        } else {
            javaLookAndFeelButton.setSelected(true);
        }

        antialiasCheckBox.setSelected(currentSettings.getBoolean(HeapOptions.augmentJFileChoosersKey));
        resetBox.setSelected(currentSettings.getBoolean(HeapOptions.useSystemNativeFileChooserKey));
        exportEnabledBox.setSelected(currentSettings.getBoolean(HeapOptions.showPrefsPanelDuringImageSaveKey));
        exportEnabledBox.setVisible(!dialogOpen);
        cachedToggle.setSelected(currentSettings.getBoolean(HeapOptions.saveImagePropagateExifKey));
        cachedToggle.setEnabled(true);
        resetCallback.setSelected(currentSettings.getBoolean(HeapOptions.selectIntermediateOutputRestrictionKey));
        resetCallback.setEnabled(true);
        resetField.setEnabled(resetCallback.isSelected());
        resetField.setValue(currentSettings.getFloat(HeapOptions.showIntermediateOutputIntervalKey));
        resetLabel.setEnabled(resetCallback.isSelected());
        maskBoxA.setSelected(currentSettings.getBoolean(HeapOptions.forceHiDpiPixelFactorKey));
        maskFieldA.setEnabled(maskBoxA.isSelected());
        maskFieldA.setValue(currentSettings.getFloat(HeapOptions.hiDpiPixelFactorKey));
        borderCheckBox.setSelected(currentSettings.getBoolean(HeapOptions.forceFontsScaleKey));
        borderField.setEnabled(borderCheckBox.isSelected());
        borderField.setValue(currentSettings.getFloat(HeapOptions.fontsScaleKey));
        resetLabel.setEnabled(resetCallback.isSelected());
        cropBox2.setSelected(currentSettings.getBoolean(HeapOptions.resetScaleForEachProjectKey));
        fillBox.setSelected(currentSettings.getBoolean(HeapOptions.resetLayoutForEachProjectKey));
        edgeBoxA.setSelected(currentSettings.getBoolean(HeapOptions.makeSoundOnIgnoredInputEventKey));
        edgeBoxB.setSelected(currentSettings.getBoolean(HeapOptions.beepOnSaveCompletionKey));
        edgeBoxC.setSelected(currentSettings.getBoolean(HeapOptions.disableZoomBySpaceAndMousewheelKey));
        edgeBoxD.setSelected(currentSettings.getBoolean(HeapOptions.defaultToPanToolWhenStereoPreviewingKey));
        cleanBoxC.setSelected(currentSettings.getBoolean(HeapOptions.autoMaximizeOnStereoPreviewKey));
        animateCheckBox.setSelected(currentSettings.getBoolean(HeapOptions.setPixelsWithDrawImageKey));
        cleanBoxB.setSelected(currentSettings.getBoolean(HeapOptions.useOsDisplayAccelerationsKey));
        debugBoxA.setSelected(currentSettings.getBoolean(HeapOptions.proFeaturesSilentlyBeginTrialKey));
        cleanBoxD.setSelected(currentSettings.getBoolean(HeapOptions.hideUnlicensedFeaturesKey));
        // The box is the inverse of the stored setting: checked means the menu item is not shown.
        confirmCheckBox.setSelected(!currentSettings.getBoolean(HeapOptions.showStackShotMenuItemKey));
        beepCheckBox.setSelected(currentSettings.getBoolean(HeapOptions.showStackShotMenuConfirmationKey));
        debugBoxD.setSelected(currentSettings.getBoolean(HeapOptions.confirmCloseOfModifiedProjectKey));
        previewBoxA.setSelected(currentSettings.getBoolean(HeapOptions.confirmCloseIfUnsavedOutputsKey));
        previewBoxB.setSelected(currentSettings.getBoolean(HeapOptions.suppressSplashScreenKey));
        panelCheckBox.setSelected(currentSettings.getBoolean(HeapOptions.includeHelpShowMemoryInMenusKey));
        fontCheckBox.setSelected(currentSettings.getBoolean(HeapOptions.suppressMemoryAllocationHingsKey));
        applyCheckboxes();

        // Engine settings:
        int maxCores = com.quarebex.stacker.engine.ParallelRunner.getCpuCount();
        int cores = currentSettings.getInt(HeapOptions.selectedNumberOfCoresKey);
        // Caps a core count saved on a machine with more CPUs: 16 saved on an 8-core machine shows
        // as 8.
        if (cores > maxCores) {
            cores = maxCores;
        }
        boolean useAllCores = currentSettings.getBoolean(HeapOptions.useAllCoresKey);
        blendRadioA.setSelected(useAllCores);
        blendRadioB.setSelected(!useAllCores);
        limitModel.setValue(cores);
        // The core count can be edited only when the "not all cores" choice is selected.
        limitSpinner.setEnabled(blendRadioB.isSelected());
        // This writes false into currentSettings itself, so the forced value is saved on apply and
        // not just displayed.
        if (MainFrame.getAppContext().hasFeature(SettingKeys.allowIoOverlap) == false) {
            // Feature not available: keep I/O overlap off
            currentSettings.setBoolean(HeapOptions.overlapIoIfPossibleKey, false);
        }
        limitToggle.setSelected(currentSettings.getBoolean(HeapOptions.overlapIoIfPossibleKey));
        limitToggle.setEnabled(true);

        String newMode = currentSettings.getProperty(HeapOptions.newProjectPlacementStrategyKey);
        emptyProjectRadio.setSelected(HeapOptions.sameAsSourceValue.equalsIgnoreCase(newMode));
        fromImageRadio.setSelected(HeapOptions.alwaysAskValue.equalsIgnoreCase(newMode));
        modeRadioD.setSelected(HeapOptions.inApplicationDefaultDirectoryValue.equalsIgnoreCase(newMode));
        customProjectRadio.setSelected(HeapOptions.inSpecifiedDirectoryValue.equalsIgnoreCase(newMode));
        newProjectChooser.setPathText(currentSettings.getProperty(HeapOptions.newProjectSpecifiedDefaultDirectoryKey));
        updateNewProjectControls();

        autoSaveProjectsCheckBox.setSelected(currentSettings.getBoolean(HeapOptions.autoSaveProjectsKey));

        badPixelsFilePanel.setPath(currentSettings.getProperty(HeapOptions.currentMapImageFilePathKey));
        levelSlider.setPathText(currentSettings.getProperty(HeapOptions.watchDirectoryChooserLastDirectoryKey));
        gridSlider.setPathText(currentSettings.getProperty(HeapOptions.retouchingUndoDiskDirectoryKey));
        cropChooser.setPath(currentSettings.getProperty(HeapOptions.externalMaskFileKey));
        depthMapDirectoryPanel.setPathText(currentSettings.getProperty(HeapOptions.saveDepthMapImageDirectoryKey));
        blendChooser.setPathText(currentSettings.getProperty(HeapOptions.displayMonitorProfilePathKey));

        mainMemoryField.setValue(new Integer(currentSettings.getInt(HeapOptions.physicalMemoryKey)));
        int searchDefault = ComputerConfiguration.determineCurrentMemoryAllocation();
        String key = ComputerConfiguration.getLaunchHeapTag();
        // A stored launch heap value takes precedence over the allocation currently in use.
        if (currentSettings.getProperty(key) != null) {
            searchDefault = currentSettings.getInt(key);
        }
        allocatedMemoryField.setValue(new Integer(searchDefault));
        memoryUpdating = false;

        String projectOption = currentSettings.getProperty(HeapOptions.inputOptionKey);
        autoRadio2.setSelected(projectOption.equals(HeapOptions.useAssumedProfileValue));
        autoRadio.setSelected(projectOption.equals(HeapOptions.useExifAndDcfRulesValue));
        // Any name other than the sRGB name selects the second profile.
        if (currentSettings.getProperty(HeapOptions.assumedProfileKey).equals(HeapOptions.srgbProfileName)) {
            assumedProfileComboBox.setSelectedIndex(0);
        } else {
            assumedProfileComboBox.setSelectedIndex(1);
        }
        String profileOption = currentSettings.getProperty(HeapOptions.outputOptionKey);
        copyProfileFromInputButton.setSelected(profileOption.equals(HeapOptions.copyInputValue));
        engineRadioB.setSelected(profileOption.equals(HeapOptions.noProfileOrTagsValue));

        saveRenderSettings();

        boolean depthMap = currentSettings.getBoolean(HeapOptions.manageZsDisplaysKey);
        autoSaveCheckBox.setEnabled(true);
        autoSaveCheckBox.setSelected(depthMap);

        boolean control = currentSettings.getBoolean(HeapOptions.retouchingGammaSelectedKey);
        if (MainFrame.getAppContext().hasFeature(SettingKeys.retouchingGammaAdjustment) == false) {
            // Feature not available
            control = false;
        }
        blendCallback.setEnabled(true);
        blendCallback.setSelected(control);
        blendSlider.setEnabled(control);
        // The slider holds the gamma value times 100. For example, 1.25 shows as 125, and anything
        // finer than 0.01 is truncated.
        blendSlider.setValue((int) (100 * currentSettings.getFloat(HeapOptions.retouchingGammaValueKey)));

        alignControl.setEnabled(true);

        mainFrame.loadFormatPanel(exportHolder);
        colorCombo.setSelectedItem(currentSettings.getProperty(HeapOptions.outputImageNamingTemplateKey));
        centerGridBox.setEnabled(true);
        gridSpinner.setEnabled(true);
        cropBox.setEnabled(true);
        imagePrerotationComboBox.setEnabled(true);
        imagePrecropCheckBox.setEnabled(true);
        imagePrecropField.setEnabled(true);
        compressCheckBox.setSelected(currentSettings.getBoolean(HeapOptions.frameSkipSelectedKey));
        autoAlignCheckBox.setSelected(currentSettings.getBoolean(HeapOptions.useExternalTiffReaderKey));
        gammaCheckBox.setSelected(currentSettings.getBoolean(HeapOptions.sortNewFilesInReverseOrderKey));

        dustDefectsMaskCheckBox.setSelected(currentSettings.getBoolean(HeapOptions.useDefectMaskKey));

        flipBox.setSelected(currentSettings.getBoolean(HeapOptions.infillAllFramesKey));
        blendCheckBox.setSelected(currentSettings.getBoolean(HeapOptions.propagateGoodPixelsKey));
        alignBox.setSelected(currentSettings.getBoolean(HeapOptions.avoidEdgeStreaksKey));
        addFilesAlreadyAlignedCheckBox.setSelected(currentSettings.getBoolean(HeapOptions.addFilesAlreadyAlignedKey));
        updateStackingControls();
        updateBlendControls();

        previewCheckBox.setSelected(currentSettings.getBoolean(HeapOptions.skewSequenceSelectedKey));
        baselineModel.setValue(currentSettings.getInt(HeapOptions.skewSequenceNumberOfOutputImagesKey));
        focalModel.setValue(currentSettings.getFloat(HeapOptions.skewShiftXPctLimit1Key));
        blurModel.setValue(currentSettings.getFloat(HeapOptions.skewShiftYPctLimit1Key));
        contrastModel.setValue(currentSettings.getFloat(HeapOptions.skewShiftXPctLimit2Key));
        angleModel.setValue(currentSettings.getFloat(HeapOptions.skewShiftYPctLimit2Key));
        conicalPathCheckBox.setSelected(currentSettings.getBoolean(HeapOptions.skewUseConicalPathKey));

        frameSkipModel.setValue(currentSettings.getInt(HeapOptions.frameSkipFactorKey));
        keyPathField.setText(currentSettings.getProperty(UpdateChecker.getVersionKey()));
        exportBoxC.setSelected(currentSettings.getBoolean(HeapOptions.resetInputOutputKey));
        exportBoxD.setSelected(currentSettings.getBoolean(HeapOptions.resetMultiprocessingKey));
        exportBoxA.setSelected(currentSettings.getBoolean(HeapOptions.resetStackingKey));
        cacheCheckBox.setSelected(currentSettings.getBoolean(HeapOptions.resetStackShotKey));

        // Center it on the main frame:
        if (busy) {
            Rectangle bounds = getBounds();
            Rectangle mainBounds = mainFrame.getBounds();
            int cx = (int) (mainBounds.getCenterX());
            int cy = (int) (mainBounds.getCenterY());
            int xpos = (int) (cx - (bounds.getWidth() / 2));
            int ypos = (int) (cy - (bounds.getHeight() / 2));
            // Clamping keeps the dialog's top-left corner on screen when the dialog is larger than
            // the main frame.
            if (xpos < 0) {
                xpos = 0;
            }
            if (ypos < 0) {
                ypos = 0;
            }
            setLocation(new Point(xpos, ypos));
            busy = false;
        }
        pendingUpdate = false;
        closed = false;
        cancelFlag = false;
        loaded = false;
        browseButton.requestFocusInWindow();
        ButtonHelper.markAsDefault(browseButton);
        validate();
        // Runs after validate so that rightSpinner already has its laid-out size.
        bottomSpinner.setPreferredSize(rightSpinner.getSize());
        mainFrame.readFormatProperties(currentSettings, exportHolder);
        stereoDialog.setSettings(currentSettings);
        setVisible(true);
    }

    /**
     * The size controls are enabled only when the custom-size box is both enabled and checked.
     * They are shown whenever that box is visible.
     */
    private void updateSizeFields(boolean b) {
        customSizeCheckBox.setEnabled(b);
        b = customSizeCheckBox.isEnabled() && customSizeCheckBox.isSelected();
        gridSizeLabel.setEnabled(b);
        gridHeightField.setEnabled(b);
        gridOffsetLabel.setEnabled(b);
        gridSlider.setEnabled(b);

        b = customSizeCheckBox.isVisible();
        gridSizeLabel.setVisible(b);
        gridHeightField.setVisible(b);
        gridOffsetLabel.setVisible(b);
        gridSlider.setVisible(b);
    }

    public void showImagePage() {
        fileList.setSelectedIndex(cellHeight);
        initPreferences();
    }

    public void showFocusPage() {
        fileList.setSelectedIndex(alignmentSectionIndex);
        levelSlider.getPathField().requestFocusInWindow();
        initPreferences();
    }

    public void showSlabPage() {
        fileList.setSelectedIndex(blendSectionIndex);
        // Must be set before initPreferences so the load labels the page "Slab Saving" and hides
        // the image-saving controls.
        dialogOpen = true;
        initPreferences();
    }

    void hideContent() {
        // Hides the settings while a message dialog is shown over this one.
        contentPanel.setVisible(false);
    }

    void showContent() {
        contentPanel.setVisible(true);
        // Paints at once so the panel reappears even while the event thread is still busy, for
        // example during the memory search.
        contentPanel.paintImmediately(contentPanel.getVisibleRect());
    }

    /**
     * Picks a memory allocation in megabytes from the physical memory field and the platform. The
     * ceiling leaves 1000 MB for the system, or a quarter of memory when there is 4096 MB or less:
     * 8192 gives 7192 and 4096 gives 3072. Returns false only when the user cancels the 32-bit
     * Windows search, and in that case no field is changed.
     */
    boolean searchMemoryAllocation() {
        boolean goOn = true;
        int phys = ((Number) mainMemoryField.getValue()).intValue();
        int maxAllowed = phys - 1000;
        if (phys <= 4096) {
            maxAllowed = 3 * phys / 4;
        }
        if (ComputerConfiguration.isWindows()
                && ComputerConfiguration.getJavaBits() == 32) {
            hideContent();
            Object[] options = {"Run the Search", "Cancel"};
            int result = JOptionPane.showOptionDialog(mainFrame.getDialogParent(),
                    "Preparing to search for maximum memory allocation on 32-bit Windows.\n"
                    + " \n"
                    + "You may see one popup diagnostic about failure to initialize the Java VM.\n"
                    + " \n"
                    + "That diagnostic is normal.  If you receive it, just click the button to get rid of it. \n"
                    + " \n",
                    "Preparing to search for maximum memory",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.INFORMATION_MESSAGE,
                    null,
                    options,
                    options[0]);
            showContent();

            // Result 0 is the "Run the Search" button. Cancel or closing the dialog ends the
            // method with false.
            if (result == 0) {
                int mb;
                // Probes from 200 MB upward in 20 MB steps while mb stays below both the ceiling
                // and 1700 MB, and stops at the first launch that fails.
                for (mb = 200; mb < Math.min(maxAllowed, 1700); mb += 20) {
                    System.out.println("Testing java launch with mb = " + mb);
                    // memoryUpdating is true only while the search itself writes the field, so it
                    // marks changes made by code rather than by typing.
                    memoryUpdating = true;
                    allocatedMemoryField.setValue(mb);
                    memoryUpdating = false;
                    // The loop runs on the event thread, so an ordinary repaint would wait until
                    // the search ends. Painting now shows each value as it is tried.
                    memoryTestPanel.paintImmediately(memoryTestPanel.getVisibleRect());
                    if (testLaunch(mb) == false) {
                        break;
                    }
                }
                // Steps back one increment from where the loop stopped. A failure at 1000 stores
                // 980. A full run with a 1700 limit ends with mb at 1700 and stores 1680.
                allocatedMemoryField.setValue(mb - 20);
                JOptionPane.showMessageDialog(mainFrame.getDialogParent(),
                        "Done finding maximum memory allocation.\n"
                        + "The memory allocation and image size fields have been filled in for you.",
                        "Done finding maximum memory",
                        JOptionPane.INFORMATION_MESSAGE);
            } else {
                goOn = false;
            }
        }
        // These platform defaults also apply when no search ran. On 32-bit Windows neither branch
        // matches, so the searched value stands.
        if (goOn) {
            if (ComputerConfiguration.getJavaBits() == 64) {
                // Uses half of physical memory but at least 4000 MB, and never more than the
                // ceiling: 16384 gives 8192, while 4096 gives min(3072, 4000) = 3072.
                allocatedMemoryField.setValue(Math.min(maxAllowed, Math.max(phys / 2, 4000)));
            }

            if ((ComputerConfiguration.isMacOSX() || ComputerConfiguration.isLinux())
                    && ComputerConfiguration.getJavaBits() == 32) {
                // 32-bit macOS and Linux use a fixed 1600 MB, lowered to the ceiling on small
                // machines: 2000 MB physical gives 1500.
                allocatedMemoryField.setValue(Math.min(maxAllowed, 1600));
            }
        }
        return goOn;
    }

    public void showStartPage() {
        fileList.setSelectedIndex(cropWidth);
        initPreferences();
    }

    /**
     * The search runs later on the event thread, after showStartPage below has already selected
     * the start page. showContent runs whether or not the search went ahead.
     */
    public void autoSetMemoryAndShow() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (searchMemoryAllocation()) {
                    acceptButton.requestFocusInWindow();
                    acceptButton.setText("<html><b>Accept Current Settings</b></html>");
                    hideContent();
                    JOptionPane.showMessageDialog(mainFrame.getDialogParent(),
                            "Memory allocation for FocusMerge has been automatically set to handle most common cases. \n"
                            + " \n"
                            + "Please check the allocation to make sure it is big enough to handle your images. ",
                            "Memory allocation was set automatically",
                            JOptionPane.INFORMATION_MESSAGE);
                }
                showContent();
            }
        });
        showStartPage();
    }

    /**
     * Copies the controls into currentSettings and compares them with guiProperties, which still
     * holds the previous values. Only after that is guiProperties overwritten. If the copy at the
     * end ran earlier, every comparison would be equal and the restart prompts and the change flag
     * would never fire.
     */
    void saveSettings() {
        /**
         * Merge everything back into properties
         *
         */
        boolean restart = false;
        currentSettings.setProperty(HeapOptions.newProjectSpecifiedDefaultDirectoryKey, newProjectChooser.getPath());
        currentSettings.setProperty(HeapOptions.currentMapImageFilePathKey, badPixelsFilePanel.getDirectory());
        currentSettings.setProperty(HeapOptions.displayMonitorProfilePathKey, blendChooser.getDirectory());
        // A change to the monitor profile path raises a flag that is saved along with the new
        // path.
        if (!currentSettings.getProperty(HeapOptions.displayMonitorProfilePathKey).equals(guiProperties.getProperty(HeapOptions.displayMonitorProfilePathKey))) {
            currentSettings.setBoolean(HeapOptions.manageZsDisplaysChangedKey, true);
        }
        currentSettings.setProperty(HeapOptions.watchDirectoryChooserLastDirectoryKey, levelSlider.getPath());
        currentSettings.setProperty(HeapOptions.retouchingUndoDiskDirectoryKey, gridSlider.getPath());
        currentSettings.setProperty(HeapOptions.saveImageFolderPathSpecifiedKey, exportSlider.getPath());
        String path = cropChooser.getDirectory();
        path = path.trim();
        // A blank mask path removes the key instead of storing an empty value.
        if (path.equals("")) {
            currentSettings.remove(HeapOptions.externalMaskFileKey);
        } else {
            currentSettings.setProperty(HeapOptions.externalMaskFileKey, path);
        }
        currentSettings.setProperty(HeapOptions.saveDepthMapImageDirectoryKey, depthMapDirectoryPanel.getPath());

        // Each of these settings takes full effect only after a restart, so any difference from
        // the stored value brings up one prompt that covers all of them.
        if (!currentSettings.getProperty(HeapOptions.lookAndFeelKey).equals(guiProperties.getProperty(HeapOptions.lookAndFeelKey))
                || !currentSettings.getProperty(HeapOptions.augmentJFileChoosersKey).equals(guiProperties.getProperty(HeapOptions.augmentJFileChoosersKey))
                || !currentSettings.getProperty(HeapOptions.useSystemNativeFileChooserKey).equals(guiProperties.getProperty(HeapOptions.useSystemNativeFileChooserKey))
                || !currentSettings.getProperty(HeapOptions.disableZoomBySpaceAndMousewheelKey).equals(guiProperties.getProperty(HeapOptions.disableZoomBySpaceAndMousewheelKey))
                || !currentSettings.getProperty(HeapOptions.forceFontsScaleKey).equals(guiProperties.getProperty(HeapOptions.forceFontsScaleKey))
                || !currentSettings.getProperty(HeapOptions.fontsScaleKey).equals(guiProperties.getProperty(HeapOptions.fontsScaleKey))) {
            //Custom button text
            Object[] options = {"Restart now",
                "Restart later"};
            int result = JOptionPane.showOptionDialog(mainFrame.getDialogParent(),
                    "Changes to the Look & Feel will not have full effect until the application is restarted.",
                    "Look & Feel requires restart",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.INFORMATION_MESSAGE,
                    null,
                    options,
                    options[0]);
            // Only "Restart now" sets restart. The new values are stored either way.
            if (result == JOptionPane.YES_OPTION) {
                // Restart now
                restart = true;
            }
        }

        /**
         * SETTING MEMORY ALLOCATION **************************
         */
        String properKey = ComputerConfiguration.getLaunchHeapTag();
        // The launch heap key depends on the platform. It is compared only when a value is
        // present.
        if (currentSettings.getProperty(properKey) != null && !currentSettings.getProperty(properKey).equals(guiProperties.getProperty(properKey))) {
            hideContent();
            //Custom button text
            Object[] options = {"Restart now",
                "Restart later"};
            int result = JOptionPane.showOptionDialog(mainFrame.getDialogParent(),
                    "Changes to memory allocation will not have any effect until the application is restarted.",
                    "Change to memory allocation requires restart",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.INFORMATION_MESSAGE,
                    null,
                    options,
                    options[0]);
            showContent();
            if (result == JOptionPane.YES_OPTION) {
                // Restart now
                restart = true;
            }

            // The allocation is written whether the user restarts now or later.
            ComputerConfiguration.setMemoryAllocation(properKey, currentSettings.getInt(properKey));
        }

        currentSettings.setProperty(UpdateChecker.getVersionKey(), keyPathField.getText());
        // Drop blank settings that have no non-blank default
        Iterator it = currentSettings.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            String value = currentSettings.getProperty(key);
            String defaultValue = currentSettings.getDefaults().getProperty(key);
            if (value.trim().length() == 0 && (defaultValue == null || defaultValue.length() == 0)) {
                it.remove();
            }
        }
        // Clearing first makes the keys removed above disappear from guiProperties as well,
        // instead of surviving from the old contents.
        guiProperties.clear();
        guiProperties.putAll(currentSettings);
        mainFrame.storeFormatPanel(exportHolder);
        mainFrame.releaseResources();
        // isSaved reports true from here until the next load, and is already true while the
        // callback runs.
        pendingUpdate = true;
        if (onApply != null) {
            Cursor cursor = getCursor();
            // The wait cursor covers the callback. The previous cursor is restored once the
            // callback returns normally.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            onApply.settingsSaved();
            setCursor(cursor);
        }

        // Restart is requested only after the settings are stored and the callback has run.
        if (restart) {
            mainFrame.acknowledgeStartup();
        }
    }

    boolean isSaved() {
        return pendingUpdate;
    }

    boolean isClosed() {
        return closed;
    }

    boolean isCancelled() {
        return cancelFlag;
    }

    /**
     * Passes the count straight to the engine. No limit is applied here.
     */
    void setEngineThreads(int plan) {
        com.quarebex.stacker.engine.ParallelRunner.setThreadCount(plan);
    }

    /**
     * Wraps a FileFilter so that a list or combo displays its description.
     */
    class FileFilterItem {

        FileFilter filter;

        FileFilterItem(FileFilter item) {
            filter = item;
        }

        @Override
        public String toString() {
            return filter.getDescription();
        }
    }

    public void setSaveCallback(Callback callback) {
        onApply = callback;
    }

    /**
     * Notified after saveSettings has copied the new values into guiProperties.
     */
    interface Callback {

        public void settingsSaved();
    }

}
