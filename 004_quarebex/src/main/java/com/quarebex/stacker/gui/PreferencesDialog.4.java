/*
 * Provides the application's Preferences dialog. It copies settings from two ApplicationProperties
 * sets into its controls and shows itself. On save it copies chooser values back, may ask to
 * restart, drops blank entries and replaces the in-effect settings with the edited copy. The
 * public show methods select one entry of the group list before calling initPreferences. The
 * active flag and loadingFlag are state that several methods share. chooseMemoryAllocation works
 * out a heap size from the physical-memory field, and on 32-bit Windows it can search for the
 * largest size by repeated test launches.
 */
package com.quarebex.stacker.gui;

import com.quarebex.common.ApplicationProperties;
import com.quarebex.common.SwingUtils;
import com.quarebex.stacker.engine.ParallelExecutor;
import com.quarebex.stacker.gui.controls.BooleanSetting;
import com.quarebex.stacker.gui.controls.ColorListener;
import com.quarebex.stacker.gui.stereocalculator.StereoCalculatorDialog;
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

/**
 * Preferences dialog of the application.
 */
public class PreferencesDialog extends JDialog
{
    //============================================================================
    //=================================  Fields  =================================
    //============================================================================

    /** The application's main frame, i.e. the main user interface */
    MainFrame mainFrame;

    PreferencesDialog dialog;

    /** Set true once the settings have been saved */
    boolean modified;
    
    /**
     * Hook run by saveSettings after the in-effect settings have been replaced. The wait cursor is
     * shown while it runs.
     */
    interface Callback {
        void invoke();
    }

    /** Set this to cause a callback to be invoked when user presses save */
    Callback callback;
    
    /** Main panel of the dialog, hidden while popups are shown */
    JPanel blockPanel;

    JPanel borderPanel;
    JPanel alignPanel;
    JPanel stackPanel;
    JPanel advancedPanel;
    JPanel cachePanel;
    
    /** Panel for image saving settings */
    JPanel filesPanel;

    /** Index of the {@link #filesPanel} in the group list */
    int filesIndex;

    /** Index of the memory panel in the group list */
    int memoryIndex;

    /** Index of the panel with the watch directory chooser in the group list */
    int cacheIndex;

    JPanel systemPanel;
    JPanel algorithmsPanel;

    /** Panel holding the memory allocation fields */
    JPanel memoryPanel;

    JButton actionButton;
    JButton acceptButton;
    JPanel controlPanel;
    JPanel contentPanel;
    JPanel aboutPanel;

    /** Index of the slab panel in the group list */
    int advancedIndex;

    JButton browseButton;
    
    /**
     * Holds the newProjectSpecifiedDefaultDirectory setting.
     */
    ChoiceControl folderChooser;
    /**
     * Holds the currentDefectMapImageFilePath file, read with setFile and getFile rather than as a
     * directory.
     */
    ChoiceControl badPixelsFilePanel;
    /**
     * Holds the useDefectMask boolean.
     */
    BooleanSetting colorChooser;
    /**
     * Holds watchDirectoryChooserLastDirectory. showImagePanel gives its text field the focus.
     */
    ChoiceControl watchDirectoryChooser;
    
    /** List of property groups, used to select a panel */
    JList groupList;

    /**
     * Model behind groupList. populateFields replaces the entry at filesIndex to switch its title
     * between image and slab saving.
     */
    DefaultListModel entryModel;
    
    /**
     * Checked only when gritSuppressionMethod equals 1. Any other method number shows it
     * unchecked.
     */
    JCheckBox gritSuppressionCheckBox;

    /**
     * Bound to retainUdrImage, whatever the control name suggests.
     */
    JCheckBox rememberPathCheck;
    /**
     * Bound to retainOnlyUdrImage.
     */
    JCheckBox autoUpdateCheck;
    /**
     * Bound to pyramidUseAllChannels.
     */
    JCheckBox checkUpdatesCheck;
    /**
     * Bound to updateCheckEnabled.
     */
    JCheckBox autoUpdateCheckBox;
    /**
     * Text of the key returned by ExtraKeys.getLastPathKey. saveSettings writes it back verbatim.
     */
    JTextField lastPathField;
    
    /**
     * Bound to usageStatistics.
     */
    JCheckBox sortCheck;
    /**
     * This and the next three checkboxes are filled from engine, the in-effect settings, not from
     * the edited copy.
     */
    JCheckBox cacheUnalignedCheckBox;
    JCheckBox cacheAlignedCheckBox;
    JCheckBox enableUndoCheckBox;
    JCheckBox enableAdvancedUndoCheckBox;

    JPanel extraOptionsPanel;

    /**
     * slabValueA holds retouchingUndoMaxMemoryMegabytes. It is enabled only while no stack is
     * open.
     */
    JLabel slabLabelA;
    JFormattedTextField slabValueA;
    /**
     * heightField holds retouchingUndoMaxDiskMegabytes. dpiChooser holds
     * retouchingUndoDiskDirectory.
     */
    JLabel heightLabel;
    JFormattedTextField heightField;
    JLabel dpiLabel;
    ChoiceControl dpiChooser;
    
    JCheckBox smoothBox;

    /**
     * Enabled unconditionally by populateFields, with no setting of its own loaded here.
     */
    JCheckBox fastBox;
    JSpinner iterationSpinner;

    JCheckBox compressCheckBox;
    JComboBox countComboBox;
    JCheckBox exportCheckAlt;
    JTextField exportField;

    JCheckBox frameSkipCheckBox;
    SpinnerNumberModel frameSkipModel;
    
    /**
     * centerBox is bound to useExternalTiffReader, edgeBox to propagateGoodPixels and alignCheck
     * to infillAllFrames.
     */
    JCheckBox centerBox;
    JCheckBox edgeBox;
    JCheckBox alignCheck;
    JCheckBox avoidEdgeStreaksCheckBox;
    JCheckBox addAlreadyAlignedCheckBox;
    
    /**
     * After layout, bottomSpinner takes the current size of sizeSpinnerA as its preferred size so
     * the two line up.
     */
    JSpinner sizeSpinnerA;
    JSpinner bottomSpinner;

    JCheckBox conicalPathCheckBox;
    
    StereoCalculatorDialog stereoDialog;
    
    /**
     * Skew settings: base holds the number of output images; height and depth hold the first X and
     * Y percent limits; min and limit hold the second X and Y limits.
     */
    SpinnerNumberModel baseModel;
    SpinnerNumberModel heightModel;
    SpinnerNumberModel depthModel;
    SpinnerNumberModel minModel;
    SpinnerNumberModel limitModel;
    
    /**
     * Slabbing frame counts per slab and per overlap.
     */
    SpinnerNumberModel framesPerSlabModel;
    SpinnerNumberModel framesOverlapModel;
    /**
     * Index 0 stands for the "PMax" stacking operation. Any other stored value selects index 1.
     */
    JComboBox formatCombo;
    JComboBox dispositionComboBox;
    /**
     * Parallel to the entries of dispositionComboBox. Entry i of the combo stands for code
     * dispositionCodes[i].
     */
    int[] dispositionCodes;
    ChoiceControl designatedFolderChooser;

    /** Whether the dialog is shown for slab saving rather than image saving */
    boolean active;
    
    /**
     * Bound to updateIntervalInDays as a double.
     */
    SpinnerNumberModel exposureModel;
    /**
     * Shows lastNotificationTime as a date, or "(none)" when the stored time is zero or negative.
     */
    JLabel cacheSizeLabel;
    /**
     * Placement-strategy radios: full for sameAsSource, half for alwaysAsk, classic for
     * inApplicationDefaultDirectory, custom for inSpecifiedDirectory.
     */
    JRadioButton fullRadio;
    JRadioButton halfRadio;
    JRadioButton customLayoutRadio;
    JRadioButton classicModeRadio;

    /**
     * cmyk stands for useExifAndDcfRules and dark for useAssumedProfile, the two colorInputOption
     * values.
     */
    JRadioButton cmykRadio;
    JRadioButton darkRadio;
    
    JComboBox inputProfileComboBox;
    /**
     * append stands for copyInput and lockOff for noProfileOrTags, the colorOutputOption values.
     */
    JRadioButton appendRadio;
    JRadioButton lockOffRadio;

    /**
     * Bound to manageZsDisplays. It is forced unchecked when that feature is not enabled.
     */
    BooleanSetting colorPicker;
    ColorListener colorListener;
    /**
     * Retouching gamma as a whole percent of the stored float.
     */
    JSlider factorSlider;
    BooleanSetting brushPicker;
    
    /**
     * Despite the names, these select between useAllCores and a manual thread count held in
     * manualMemoryModel.
     */
    JRadioButton autoMemoryRadio;
    JRadioButton manualMemoryRadio;
    JSpinner manualMemorySpinner;
    SpinnerNumberModel manualMemoryModel;
    BooleanSetting overlapIoCheckBox;
    /**
     * Holds the externalMaskFile path. When it is blank, saveSettings deletes that key.
     */
    ChoiceControl alignOptions;
    ChoiceControl depthMapDirectoryChooser;

    /**
     * Both fields hold megabyte counts as Integer values. chooseMemoryAllocation reads the
     * physical one and writes the allocated one.
     */
    JFormattedTextField physicalMemoryField;
    JFormattedTextField allocatedMemoryField;
    
    JRadioButton javaLookAndFeelButton, lafNativeRadio, darkModeButton;

    /**
     * metadataBox is bound to useSystemNativeFileChooserIfPossible.
     */
    JCheckBox augmentFileChooserCheckBox, metadataBox;

    /**
     * Bound to selectIntermediateOutputRestriction. cropField and cropLabel are enabled only while
     * it is selected.
     */
    final BooleanSetting cropCheck;
    final JFormattedTextField cropField;
    JLabel cropLabel;
    JCheckBox autoLoadCheckBox, cornerCheck;
    /**
     * Bound to forceHiDpiDisplayPixelFactor. It gates gainField, which holds
     * hiDpiDisplayPixelFactor.
     */
    final JCheckBox autoAlignBox;
    /**
     * Bound to forceFontsScale. It gates fontScaleField, which holds fontsScale. saveSettings asks
     * for a restart when either of these two keys changes.
     */
    final JCheckBox autoBlendBox;
    final JFormattedTextField gainField;
    final JFormattedTextField fontScaleField;
    /**
     * hdrBox is shown inverted: it is checked when showStackShotMenuItem is false.
     */
    JCheckBox flipCheck, invertCheck, disableZoomSpacebarCheckBox, cacheBox, logBox, backupBox, edgeCheck, autoSaveBox, hdrBox, colorCheck, gammaFixBox, blurCheck, lookCheck, hueCheck, bilinearBox, antialiasBox, grainCheck, featherCheck, deghostBox;
    
    /**
     * Filled by mainFrame.loadImageFormatPanel and handed back to mainFrame.storeImageFormatPanel
     * on save.
     */
    ImageFormatPanel processingSettings;
    /**
     * Bound to showPrefsPanelDuringImageSave. It is hidden while active is set.
     */
    JCheckBox enableBox;
    JLabel footerLabel;
    JComboBox formatCombo2;
    /**
     * Holds saveImageFolderPathSpecified.
     */
    ChoiceControl outputFolderField;
    /**
     * Bound to saveImagePropagateExif.
     */
    BooleanSetting presetPicker;
    /**
     * Selected by the outputImageNamingTemplate string.
     */
    JComboBox profileCombo;

    /** Settings currently in effect */
    ApplicationProperties engine;
    
    /** Settings being edited in this dialog */
    ApplicationProperties currentSettings;

    /** If true, then center the dialog in the main frame */
    boolean centerPending;

    /** Set while the fields are being filled in */
    boolean loadingFlag;
    
    /**
     * populateFields resets it to false. isApplyPending exposes it.
     */
    boolean applyPending;

    /**
     * populateFields resets it to false. isApproved exposes it.
     */
    boolean approved;
    
    /**
     * populateFields clears it each time the memory fields are reloaded.
     */
    boolean memoryLoaded;


    /**
     * Item of the group list. A null panel marks a label drawn as an HTML line starting with " -
     * ". A real panel gets a label indented by five spaces.
     */
    class ListEntry implements Comparable
    {
        String label;
        JPanel panel;

        ListEntry(String label, JPanel panel)
        {
            this.panel = panel;
            if (this.panel == null)
                this.label = "<html> - " + label + "</html>";
            else
                this.label = "     " + label;
        }

        @Override
        public String toString()
        {
            return label;
        }

        public int compareTo(Object o)
        {
            // Compares the decorated labels, so the prefix affects the order. Comparing with
            // anything other than a ListEntry throws ClassCastException.
            return label.compareTo(((ListEntry) o).label);
        }

        public void setLabel(String label) { this.label = label; }
    }

    /**
     * Wraps a FileFilter so that a list or combo shows the filter's description as its text.
     */
    class FileFilterItem
    {
        FileFilter filter;

        FileFilterItem(FileFilter filter)
        {
            this.filter = filter;
        }

        @Override
        public String toString()
        {
            return filter.getDescription();
        }
    }

    //============================================================================
    //===================================  Code  =================================
    //============================================================================

    /**
     * Fills the controls from the current settings and shows the dialog.
     */
    private void populateFields()
    {
        // Stays true until the end of this method. Every value set in between counts as loading
        // rather than user editing.
        loadingFlag = true;
        String title = "Image Saving";
        if(active)
            title = "Slab Saving";
        entryModel.setElementAt(new ListEntry(title, filesPanel), filesIndex);
        outputFolderField.setDirectory(currentSettings.getProperty(PreferenceDefaults.saveImageFolderPathSpecified));
        // Fires the format combo's first action listener directly, with a null event. The
        // dependent controls then match the restored choice before the visibility changes below.
        formatCombo2.getActionListeners()[0].actionPerformed(null);
        footerLabel.setVisible(!active);
        formatCombo2.setVisible(!active);
        autoUpdateCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.updateCheckEnabled));
        {
            // A stored time of 0 shows "(none)". A positive time is shown as a java.util.Date
            // string.
            long time = currentSettings.getLong(PreferenceDefaults.lastNotificationTime);
            String info = "(none)";
            if (time > 0)
                info = new Date(time).toString();
            cacheSizeLabel.setText(info);
        }

        sortCheck.setSelected(currentSettings.getBoolean(PreferenceDefaults.usageStatistics));

        exposureModel.setValue(currentSettings.getDouble(PreferenceDefaults.updateIntervalInDays));

        cacheUnalignedCheckBox.setSelected(engine.getBoolean(PreferenceDefaults.unAlignedInputImagesEnabled));
        cacheAlignedCheckBox.setSelected(engine.getBoolean(PreferenceDefaults.alignedInputImagesEnabled));

        enableUndoCheckBox.setSelected(engine.getBoolean(PreferenceDefaults.retouchingUndoEnabled));
        enableAdvancedUndoCheckBox.setSelected(engine.getBoolean(PreferenceDefaults.retouchingUndoAdvancedEnabled));

        // The undo limits can be changed only while no stack is open in the main frame.
        setSlabFieldsEnabled(MainFrame.getInstance().getCurrentStack() == null);
        // When the disk limit key is absent, heightField keeps whatever value it already had.
        if(engine.getProperty(PreferenceDefaults.retouchingUndoMaxDiskMegabytes) != null)
            heightField.setValue(engine.getLong(PreferenceDefaults.retouchingUndoMaxDiskMegabytes));
        slabValueA.setValue(engine.getLong(PreferenceDefaults.retouchingUndoMaxMemoryMegabytes));
        slabValueA.setEnabled(MainFrame.getInstance().getCurrentStack() == null);
        slabLabelA.setEnabled(MainFrame.getInstance().getCurrentStack() == null);

        loadSettingsIntoControls();

        framesPerSlabModel.setValue(currentSettings.getInt(PreferenceDefaults.slabbingFramesPerSlab));
        framesOverlapModel.setValue(currentSettings.getInt(PreferenceDefaults.slabbingFramesPerOverlap));
        if(currentSettings.getProperty(PreferenceDefaults.slabbingStackingOperation).equals("PMax"))
            formatCombo.setSelectedIndex(0);
        else
            formatCombo.setSelectedIndex(1);
        
        int disposition = currentSettings.getInt(PreferenceDefaults.slabbingDisposalOfOutputImages);
        // The loop scans all codes. If a code matches none of them, the combo keeps its previous
        // selection.
        for(int i = 0; i < dispositionCodes.length; i++)
            if(disposition == dispositionCodes[i])
                dispositionComboBox.setSelectedIndex(i);
        
        designatedFolderChooser.setDirectory(currentSettings.getProperty(PreferenceDefaults.slabbingDesignatedOutputFolder));
        
        gritSuppressionCheckBox.setSelected(currentSettings.getInt(PreferenceDefaults.gritSuppressionMethod) == 1);

        rememberPathCheck.setSelected(currentSettings.getBoolean(PreferenceDefaults.retainUdrImage));
        autoUpdateCheck.setSelected(currentSettings.getBoolean(PreferenceDefaults.retainOnlyUdrImage));
        checkUpdatesCheck.setSelected(currentSettings.getBoolean(PreferenceDefaults.pyramidUseAllChannels));

        loadStackingSettings();

        String lafSetting = currentSettings.getProperty(PreferenceDefaults.lookAndFeel);
        // Any value other than the two known names selects the Java look and feel.
        if(lafSetting.equals("SystemNative"))
            lafNativeRadio.setSelected(true);
        else if(lafSetting.equals("JavaDarkMode"))
            darkModeButton.setSelected(true);
        else
            javaLookAndFeelButton.setSelected(true);
        augmentFileChooserCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.augmentJFileChoosersIfAny));
        metadataBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.useSystemNativeFileChooserIfPossible));

        enableBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.showPrefsPanelDuringImageSave));
        enableBox.setVisible(!active);
        presetPicker.setSelected(currentSettings.getBoolean(PreferenceDefaults.saveImagePropagateExif));
        presetPicker.setEnabled(true);

        cropCheck.setSelected(currentSettings.getBoolean(PreferenceDefaults.selectIntermediateOutputRestriction));
        cropCheck.setEnabled(true);
        cropField.setEnabled(cropCheck.isSelected());
        cropField.setValue(currentSettings.getFloat(PreferenceDefaults.showIntermediateOutputInterval));
        cropLabel.setEnabled(cropCheck.isSelected());

        autoAlignBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.forceHiDpiDisplayPixelFactor));
        gainField.setEnabled(autoAlignBox.isSelected());
        gainField.setValue(currentSettings.getFloat(PreferenceDefaults.hiDpiDisplayPixelFactor));

        autoBlendBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.forceFontsScale));
        fontScaleField.setEnabled(autoBlendBox.isSelected());
        fontScaleField.setValue(currentSettings.getFloat(PreferenceDefaults.fontsScale));

        cropLabel.setEnabled(cropCheck.isSelected());

        cornerCheck.setSelected(currentSettings.getBoolean(PreferenceDefaults.resetLayoutForEachProject));
        autoLoadCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.resetScaleForEachProject));
        flipCheck.setSelected(currentSettings.getBoolean(PreferenceDefaults.makeSoundOnIgnoredInputEvent));
        invertCheck.setSelected(currentSettings.getBoolean(PreferenceDefaults.beepOnSaveCompletion));
        disableZoomSpacebarCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.disableZoomBySpaceAndMousewheel));
        cacheBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.defaultToPanToolWhenStereoPreviewing));
        backupBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.autoMaximizeOnStereoPreview));
        logBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.setPixelsWithDrawImage));
        autoSaveBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.proFeaturesSilentlyBeginTrial));
        edgeCheck.setSelected(currentSettings.getBoolean(PreferenceDefaults.hideUnlicensedFeatures));
        hdrBox.setSelected(!currentSettings.getBoolean(PreferenceDefaults.showStackShotMenuItem));
        colorCheck.setSelected(currentSettings.getBoolean(PreferenceDefaults.showStackShotMenuConfirmation));
        gammaFixBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.confirmCloseOfModifiedProject));
        blurCheck.setSelected(currentSettings.getBoolean(PreferenceDefaults.confirmCloseIfUnsavedOutputs));
        lookCheck.setSelected(currentSettings.getBoolean(PreferenceDefaults.suppressSplashScreen));
        bilinearBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.includeHelpShowMemoryInMenus));
        hueCheck.setSelected(currentSettings.getBoolean(PreferenceDefaults.suppressMemoryAllocationHints));
        applyAutoFlags();

        // Number of processing threads
        int memoryThreads = ParallelExecutor.getProcessorCount();
        int selectedThreads = currentSettings.getInt(PreferenceDefaults.selectedNumberOfCores);
        if(selectedThreads > memoryThreads)
            selectedThreads = memoryThreads; // Don't show more than available
        boolean checked = currentSettings.getBoolean(PreferenceDefaults.useAllCores);
        autoMemoryRadio.setSelected(checked);
        manualMemoryRadio.setSelected(!checked);
        manualMemoryModel.setValue(selectedThreads);
        manualMemorySpinner.setEnabled(manualMemoryRadio.isSelected());
        
        // Set the overlapIoCheckBox to false if not licensed.
        if(!MainFrame.getMainModel().isFeatureEnabled(Feature.overlapIo))
            currentSettings.setBoolean(PreferenceDefaults.overlapIoIfPossible, false);
        
        overlapIoCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.overlapIoIfPossible));
        overlapIoCheckBox.setEnabled(true);

        String strategy = currentSettings.getProperty(PreferenceDefaults.newProjectPlacementStrategy);
        // Compared ignoring case. A strategy that matches none of the four names leaves every
        // radio unselected.
        fullRadio.setSelected(PreferenceDefaults.sameAsSource.equalsIgnoreCase(strategy));
        halfRadio.setSelected(PreferenceDefaults.alwaysAsk.equalsIgnoreCase(strategy));
        classicModeRadio.setSelected(PreferenceDefaults.inApplicationDefaultDirectory.equalsIgnoreCase(strategy));
        customLayoutRadio.setSelected(PreferenceDefaults.inSpecifiedDirectory.equalsIgnoreCase(strategy));
        folderChooser.setDirectory(currentSettings.getProperty(PreferenceDefaults.newProjectSpecifiedDefaultDirectory));
        saveNewProjectSettings();
        badPixelsFilePanel.setFile(currentSettings.getProperty(PreferenceDefaults.currentDefectMapImageFilePath));
        watchDirectoryChooser.setDirectory(currentSettings.getProperty(PreferenceDefaults.watchDirectoryChooserLastDirectory));
        dpiChooser.setDirectory(currentSettings.getProperty(PreferenceDefaults.retouchingUndoDiskDirectory));
        alignOptions.setFile(currentSettings.getProperty(PreferenceDefaults.externalMaskFile));
        depthMapDirectoryChooser.setDirectory(currentSettings.getProperty(PreferenceDefaults.saveDepthMapImageDirectory));

        // Load memory settings
        physicalMemoryField.setValue(new Integer(currentSettings.getInt(PreferenceDefaults.physicalMemory)));
        // Starts from the allocation currently in effect. The launch heap value stored in the
        // settings, when present, replaces it.
        int units = ComputerConfiguration.determineCurrentMemoryAllocation();
        String key = ComputerConfiguration.getLaunchHeapTag();
        if(currentSettings.getProperty(key) != null)
            units = currentSettings.getInt(key);
        allocatedMemoryField.setValue(new Integer(units));
        memoryLoaded = false;
        
        String option = currentSettings.getProperty(PreferenceDefaults.colorInputOption);
        darkRadio.setSelected(option.equals(PreferenceDefaults.useAssumedProfile));
        cmykRadio.setSelected(option.equals(PreferenceDefaults.useExifAndDcfRules));

        String profile = currentSettings.getProperty(PreferenceDefaults.colorInputAssumedProfile);
        // The sRGB profile name selects index 0. Every other profile name selects index 1.
        if(profile.equals(PreferenceDefaults.srgbProfileName))
            inputProfileComboBox.setSelectedIndex(0);
        else
            inputProfileComboBox.setSelectedIndex(1);
        
        option = currentSettings.getProperty(PreferenceDefaults.colorOutputOption);
        appendRadio.setSelected(option.equals(PreferenceDefaults.copyInput));
        lockOffRadio.setSelected(option.equals(PreferenceDefaults.noProfileOrTags));

        saveDisplaySettings();

        boolean newValue = currentSettings.getBoolean(PreferenceDefaults.manageZsDisplays);
        // Unlike overlapIo, an unlicensed feature only unchecks the control here. The stored value
        // is left unchanged.
        if(!MainFrame.getMainModel().isFeatureEnabled(Feature.manageDisplays))
            newValue = false;
        colorPicker.setEnabled(true);
        colorPicker.setSelected(newValue);

        newValue = currentSettings.getBoolean(PreferenceDefaults.retouchingGammaSelected);
        if(!MainFrame.getMainModel().isFeatureEnabled(Feature.retouchingGamma))
            newValue = false;
        brushPicker.setEnabled(true);
        brushPicker.setSelected(newValue);
        factorSlider.setEnabled(newValue);
        // Converts the gamma float to a truncated percent. For example, 2.2 becomes 220 and 0.455
        // becomes 45.
        int percent1 = (int)( 100.0F * currentSettings.getFloat(PreferenceDefaults.retouchingGammaValue) );
        factorSlider.setValue(percent1);

        colorListener.setEnabled(true);


        mainFrame.loadImageFormatPanel(processingSettings);
        profileCombo.setSelectedItem(currentSettings.getProperty(PreferenceDefaults.outputImageNamingTemplate));

        fastBox.setEnabled(true);
        iterationSpinner.setEnabled(true);

        compressCheckBox.setEnabled(true);
        countComboBox.setEnabled(true);
        exportCheckAlt.setEnabled(true);
        exportField.setEnabled(true);

        frameSkipCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.stackingFrameSkipSelected));

        centerBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.useExternalTiffReader));
        colorChooser.setSelected(currentSettings.getBoolean(PreferenceDefaults.useDefectMask));
        alignCheck.setSelected(currentSettings.getBoolean(PreferenceDefaults.infillAllFrames));
        edgeBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.propagateGoodPixels));

        avoidEdgeStreaksCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.avoidEdgeStreaks));
        addAlreadyAlignedCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.addAlreadyAligned));
        // Runs after the dependent checkboxes have been set, so it sees the restored values.
        updateDependents();

        smoothBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.skewSequenceSelected));

        baseModel.setValue(currentSettings.getInt(PreferenceDefaults.skewSequenceNumberOfOutputImages));
        heightModel.setValue(currentSettings.getFloat(PreferenceDefaults.skewShiftXPctLimit1));
        depthModel.setValue(currentSettings.getFloat(PreferenceDefaults.skewShiftYPctLimit1));
        minModel.setValue(currentSettings.getFloat(PreferenceDefaults.skewShiftXPctLimit2));
        limitModel.setValue(currentSettings.getFloat(PreferenceDefaults.skewShiftYPctLimit2));
        conicalPathCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.skewUseConicalPath));
        frameSkipModel.setValue(currentSettings.getInt(PreferenceDefaults.stackingFrameSkipFactor));

        lastPathField.setText(currentSettings.getProperty(ExtraKeys.getLastPathKey()));
        
        featherCheck.setSelected(currentSettings.getBoolean(PreferenceDefaults.resetSelectedInputOutput));
        deghostBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.resetSelectedMultiprocessing));
        antialiasBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.resetSelectedStacking));
        grainCheck.setSelected(currentSettings.getBoolean(PreferenceDefaults.resetSelectedStackShot));
        
        
        // If requested, center this dialog box
        if (centerPending)
        {
            // Centers on the main frame, clamped to the screen origin. With a frame 1200 wide at x
            // = 0 and a dialog 800 wide, cx = 600 and x = 200. With a frame only 400 wide, x = 200
            // - 400 = -200, which is clamped to 0.
            Rectangle r1 = getBounds();
            Rectangle r2 = mainFrame.getBounds();
            int cx = (int) r2.getCenterX();
            int cy = (int) r2.getCenterY();
            int x = (int) (cx - r1.getWidth() / 2.0);
            int y = (int) (cy - r1.getHeight() / 2.0);
            if (x < 0)
                x = 0;
            if (y < 0)
                y = 0;
            setLocation(new Point(x, y));
            centerPending = false;
        }
        // Clears the outcome flags for this showing. After this, isSaved reports true only if
        // saveSettings runs.
        modified = false;
        applyPending = false;
        approved = false;
        loadingFlag = false;
        
        browseButton.requestFocusInWindow();
        SwingUtils.focusComponent(browseButton);
        validate();
        // Placed after validate so sizeSpinnerA has its laid-out size.
        bottomSpinner.setPreferredSize(sizeSpinnerA.getSize());
        
        stereoDialog.setProperties(currentSettings);
        // Made visible last, after every control and the stereo dialog's properties are set.
        setVisible(true);
    }
    
    private void setSlabFieldsEnabled(boolean b)
    {
        enableAdvancedUndoCheckBox.setEnabled(b);
        // The dependent fields are enabled only when the checkbox is both enabled and selected.
        // Passing false therefore disables all of them.
        b = enableAdvancedUndoCheckBox.isEnabled() && enableAdvancedUndoCheckBox.isSelected();
        heightLabel.setEnabled(b);
        heightField.setEnabled(b);
        dpiLabel.setEnabled(b);
        dpiChooser.setEnabled(b);
        // The dependent fields are shown only when the advanced checkbox is
        b = enableAdvancedUndoCheckBox.isVisible();
        heightLabel.setVisible(b);
        heightField.setVisible(b);
        dpiLabel.setVisible(b);
        dpiChooser.setVisible(b);
    }
    
    /**
     * Shows the Save panel in the Preferences dialog box.
     */
    public void showSavePanel()
    {
        // Selects the files panel and then hands over to initPreferences.
        groupList.setSelectedIndex(filesIndex);
        initPreferences();
    }
    
    /**
     * Shows the panel with the watch directory chooser in the Preferences dialog box.
     */
    public void showImagePanel()
    {
        groupList.setSelectedIndex(cacheIndex);
        // Asks for focus before initPreferences, so the path field is the one that gets the
        // cursor.
        watchDirectoryChooser.getTextField().requestFocusInWindow();
        initPreferences();
    }
    
    /**
     * Shows the slab panel in the Preferences dialog box.
     */
    public void showSlabPanel()
    {
        groupList.setSelectedIndex(advancedIndex);
        // Set only for the length of initPreferences, so the image-versus-slab checks inside it
        // see slab mode. Clearing it afterwards returns the next showing to image saving.
        active = true;
        initPreferences();
        active = false;
    }
    
    /**
     * Hide the main block panel temporarily, so a popup can be displayed.
     */
    void hideBlock()
    {
        // Used in pairs with showBlock around JOptionPane popups in chooseMemoryAllocation and
        // saveSettings.
        blockPanel.setVisible(false);
    }
    
    /**
     * Show the main block panel again and paint it immediately.
     */
    void showBlock()
    {
        blockPanel.setVisible(true);
        // Repaints at once instead of waiting for the event queue, because this runs on the
        // dispatch thread in the middle of a longer task.
        blockPanel.paintImmediately(blockPanel.getVisibleRect());
    }
    
    /**
     * Sets the memory allocation for the Java launch, searching for the maximum
     * on 32-bit Windows if the user agrees.
     *
     * @return False if the user cancelled the search on 32-bit Windows.
     */
    boolean chooseMemoryAllocation()
    {
        boolean proceed = true;
        
        // Calculate upper bound
        int testLimit = 1700;
        // Leaves 1000 MB for the system, or a quarter of memory on machines with 4096 MB or less.
        // For example, 16384 gives 15384, 4096 gives 3072 and 2048 gives 1536.
        int physicalMegabytes = ((Number)physicalMemoryField.getValue()).intValue();
        int maxMegabytes = physicalMegabytes - 1000;
        if (physicalMegabytes <= 4096)
            maxMegabytes = physicalMegabytes * 3 / 4;
        
        // Only 32-bit Windows runs the stepwise search.
        if (ComputerConfiguration.isWindows() && ComputerConfiguration.getJavaBits() == 32)
        {
            hideBlock();
            
            Object[] options = { "Run the Search", "Cancel" };
            int n = JOptionPane.showOptionDialog(mainFrame.getDialogParent(),
                    "Preparing to search for maximum memory allocation on 32-bit Windows.\n \n"
                    +"You may see one popup diagnostic about failure to initialize the Java VM.\n \n"
                    +"That diagnostic is normal.  If you receive it, just click the button to get rid of it. \n \n",
                    "Preparing to search for maximum memory",
                    JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
            showBlock();            

            // Only the first button starts the search. Cancel, or closing the popup, returns a
            // different index, so proceed becomes false.
            if (n == 0) // Run the Search
            {
                // Step up until a test launch fails
                int mb = 200;
                // Tries 200, 220, 240 and so on in 20 MB steps, stopping below min(maxMegabytes,
                // 1700) or at the first failed test launch.
                while (mb < Math.min(maxMegabytes, testLimit))
                {
                    System.out.println("Testing java launch with mb = "+mb);
                    // The flag is set around each programmatic update, as during loading.
                    loadingFlag = true;
                    allocatedMemoryField.setValue(mb);
                    loadingFlag = false;
                    // Repaints so the tested size is visible while the blocking launch runs.
                    memoryPanel.paintImmediately(memoryPanel.getVisibleRect());
                    
                    if (! testLaunchWithMemory(mb))
                        break;
                    mb += 20;
                }
                // Steps back one increment to the last size tried before stopping. With a bound of
                // 1536, 1520 is the last tested value and the loop stops at 1540, so 1520 is
                // stored. If the launch at 200 fails, 180 is stored.
                allocatedMemoryField.setValue(mb - 20);
                JOptionPane.showMessageDialog(mainFrame.getDialogParent(),
                        "Done finding maximum memory allocation.\nThe memory allocation and image size fields have been filled in for you.",
                        "Done finding maximum memory",
                        JOptionPane.INFORMATION_MESSAGE);            
            }
            else // Cancel
                proceed = false;
        }
        
        if (proceed)
        {
            // For 64-bit, uses half of physical memory but at least 4000, and never more than
            // maxMegabytes. For example, 16384 gives 8192, 8192 gives 4096 and 4096 gives 3072. On
            // 32-bit Windows neither branch applies, so the search result stays.
            if (ComputerConfiguration.getJavaBits() == 64)
                allocatedMemoryField.setValue(Math.min(maxMegabytes, Math.max(physicalMegabytes / 2, 4000)));
            if ((ComputerConfiguration.isMacOSX() || ComputerConfiguration.isLinux()) && ComputerConfiguration.getJavaBits() == 32)
                allocatedMemoryField.setValue(Math.min(maxMegabytes, 1600));
        }
        
        return proceed;
    }
      
    /**
     * Shows the Memory panel in the Preferences dialog box.
     */
    public void showMemoryPanel()
    {
        groupList.setSelectedIndex(memoryIndex);
        initPreferences();
    }

    
    /**
     * Sets the memory allocation automatically and shows the Memory panel.
     */
    public void autoSetMemory()
    {
        // Run on the AWT dispatch thread, so popups can be seen
        SwingUtilities.invokeLater(
                new Runnable() 
                {
                    public void run()
                    {
                        // Queued with invokeLater, so this runs after showMemoryPanel below has
                        // already been called.
                        if (PreferencesDialog.this.chooseMemoryAllocation())
                        {
                            PreferencesDialog.this.acceptButton.requestFocusInWindow();
                            // Draws attention to the accept button so the user confirms the new
                            // allocation.
                            PreferencesDialog.this.acceptButton.setText("<html><b>Accept Current Settings</b></html>");
                            PreferencesDialog.this.hideBlock();
                            JOptionPane.showMessageDialog(PreferencesDialog.this.mainFrame.getDialogParent(),
                                    "Memory allocation for Focus Merge Studio has been automatically set to handle most common cases. \n \n"
                                    +"Please check the allocation to make sure it is big enough to handle your images. ",
                                    "Memory allocation was set automatically",
                                    JOptionPane.INFORMATION_MESSAGE);
                        }
                        // Runs on both outcomes, so the block panel is always visible again,
                        // including after a cancel.
                        PreferencesDialog.this.showBlock();
                    }
                }
                );
        showMemoryPanel();
    }
    
    
    
    /**
     * Transfers the user-selected settings back into the settings in effect.
     */
    void saveSettings()
    {
        boolean restartPending = false;
        
        // Only the chooser values are copied here. The comparisons below read every other key
        // directly from currentSettings.
        currentSettings.setProperty(PreferenceDefaults.newProjectSpecifiedDefaultDirectory, folderChooser.getDirectory());
        currentSettings.setProperty(PreferenceDefaults.currentDefectMapImageFilePath, badPixelsFilePanel.getFile());
        currentSettings.setProperty(PreferenceDefaults.watchDirectoryChooserLastDirectory, watchDirectoryChooser.getDirectory());
        currentSettings.setProperty(PreferenceDefaults.retouchingUndoDiskDirectory, dpiChooser.getDirectory());
        currentSettings.setProperty(PreferenceDefaults.saveImageFolderPathSpecified, outputFolderField.getDirectory());

        // A blank mask path deletes the key instead of storing an empty string.
        String externalMask = alignOptions.getFile().trim();
        if (externalMask.equals(""))
            currentSettings.remove(PreferenceDefaults.externalMaskFile);
        else
            currentSettings.setProperty(PreferenceDefaults.externalMaskFile, externalMask);
        currentSettings.setProperty(PreferenceDefaults.saveDepthMapImageDirectory, depthMapDirectoryChooser.getDirectory());
        
        // Look & Feel related changes need a restart
        if (!currentSettings.getProperty(PreferenceDefaults.lookAndFeel).equals(engine.getProperty(PreferenceDefaults.lookAndFeel))
            || !currentSettings.getProperty(PreferenceDefaults.augmentJFileChoosersIfAny).equals(engine.getProperty(PreferenceDefaults.augmentJFileChoosersIfAny))
            || !currentSettings.getProperty(PreferenceDefaults.useSystemNativeFileChooserIfPossible).equals(engine.getProperty(PreferenceDefaults.useSystemNativeFileChooserIfPossible))
            || !currentSettings.getProperty(PreferenceDefaults.disableZoomBySpaceAndMousewheel).equals(engine.getProperty(PreferenceDefaults.disableZoomBySpaceAndMousewheel))
            || !currentSettings.getProperty(PreferenceDefaults.forceFontsScale).equals(engine.getProperty(PreferenceDefaults.forceFontsScale))
            || !currentSettings.getProperty(PreferenceDefaults.fontsScale).equals(engine.getProperty(PreferenceDefaults.fontsScale))
            )
        {
            Object[] options = { "Restart now", "Restart later" };
            int n = JOptionPane.showOptionDialog(mainFrame.getDialogParent(),
                    "Changes to the Look & Feel will not have full effect until the application is restarted.",
                    "Look & Feel requires restart",
                    JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
            if (n == 0)
                restartPending = true;
        }
        
        // Memory allocation changes need a restart
        String key = ComputerConfiguration.getLaunchHeapTag();
        // Only when the heap key exists and differs from the in-effect value. The new heap is
        // passed to setLaunchHeap whichever restart answer is given.
        if ((currentSettings.getProperty(key) != null)
                && !currentSettings.getProperty(key).equals(engine.getProperty(key)))
        {
            hideBlock();
            Object[] options = { "Restart now", "Restart later" };
            int n = JOptionPane.showOptionDialog(mainFrame.getDialogParent(),
                    "Changes to memory allocation will not have any effect until the application is restarted.",
                    "Change to memory allocation requires restart",
                    JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
            if (n == 0)
                restartPending = true;
            showBlock();
            ComputerConfiguration.setLaunchHeap(key, currentSettings.getInt(key));
        }
        
        currentSettings.setProperty(ExtraKeys.getLastPathKey(), lastPathField.getText());

        // Remove blank values that have no non-blank default
        Iterator iter = currentSettings.keySet().iterator();
        while (iter.hasNext())
        {
            String key1 = (String) iter.next();
            String value1 = currentSettings.getProperty(key1);
            String defaultValue1 = currentSettings.getDefaults().getProperty(key1);
            if ((value1.trim().length() == 0) && ((defaultValue1 == null) || (defaultValue1.length() == 0)))
            {
                iter.remove();
            }
        }
        
        // Clearing before putAll makes keys removed from the edited copy disappear from the
        // in-effect settings too.
        engine.clear();
        engine.putAll(currentSettings);
        mainFrame.storeImageFormatPanel(processingSettings);
        
        mainFrame.close2();
        modified = true;
        // Runs after the in-effect settings and format panel have been updated, so the callback
        // sees the saved values.
        if (callback != null)
        {
            Cursor oldCursor = getCursor();
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            callback.invoke();
            setCursor(oldCursor);
        }
        // Applied last, only when the user chose to restart now in one of the prompts above.
        if (restartPending)
            mainFrame.applyStartupSettings();
    }

    /**
     * Indicates whether the settings were saved.
     *
     @return true if settings saved
     */
    boolean isSaved()
    {
        // True once saveSettings has run since populateFields last reset it.
        return modified;
    }

    boolean isApplyPending()
    {
        return this.applyPending;
    }
    
    boolean isApproved()
    {
        return approved;
    }
    
    /** Set the number of processor cores to use in making parallel computations. */
    void setMaxMemory(int newAmount)
    {
        // The count goes straight to ParallelExecutor.setThreadCount with no clamping.
        // populateFields, by contrast, caps the displayed value at the processor count.
        ParallelExecutor.setThreadCount(newAmount);
    }

    public void setCallback(Callback callback)
    {
        // Replaces any earlier callback. Passing null means saveSettings skips the callback and
        // the wait cursor.
        this.callback = callback;
    }
}
