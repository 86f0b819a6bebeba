/*
 * Declares a Swing dialog class whose body holds only package-private fields: references to
 * panels, check boxes, spinners and their number models, combo boxes, lists and other controls,
 * two ApplicationProperties objects, and boolean, int and float state values. The body declares
 * fields only, so by itself it fixes no call order or data path. Every non-final field starts at
 * Java's default (null, false, 0 or 0.0f), except dispositionOptions, which gets five fixed
 * labels.
 */
package com.quarebex.stacker.gui;

import com.quarebex.common.ApplicationProperties;
import com.quarebex.stacker.gui.controls.BooleanSetting;
import com.quarebex.stacker.gui.controls.ColorListener;
import com.quarebex.stacker.gui.stereocalculator.StereoCalculatorDialog;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Extends JDialog, so instances are Swing dialog windows. All fields use default package access,
 * so any class in com.quarebex.stacker.gui can read and write them directly, and no accessor
 * guards their values.
 */
public class PreferencesDialog
    extends JDialog
{
    /**
     * Has a single abstract no-argument void method, so it can be implemented with a lambda or a
     * method reference. Being package-private, it can be used only within this package.
     */
    interface Callback
    {
        void invoke();
    }

    MainFrame mainFrame;
    /**
     * Typed as this same class. Like the other object references here, it holds null until code
     * assigns it, and nothing in the declaration ties it to the enclosing instance.
     */
    PreferencesDialog dialog;
    /**
     * Boolean flags such as this one start out false when an instance is constructed.
     */
    boolean modified;
    Callback callback;
    FileChooserDialog fileChooser;
    JPanel blockPanel;
    JPanel graphicsPanel;
    JPanel alignmentControlPanel;
    JPanel stackPanel;
    JPanel alignPanel2;
    JPanel cropPanel;
    JScrollPane depthMapScroller;
    JPanel borderPanel;
    JPanel advancedPanel2;
    JPanel cachePanel;
    JPanel filesPanel;
    /**
     * These index fields, along with displayIndex, memoryIndex, cacheIndex and advancedIndex,
     * start at 0 until they are assigned.
     */
    int filesIndex;
    int displayIndex;
    int memoryIndex;
    int cacheIndex;
    JPanel displayPanel;
    JPanel cachePanel2;
    JPanel memoryPanel;
    JButton actionButton;
    JButton acceptButton;
    JPanel multiprocessingPanel;
    JPanel advancedPanel;
    JScrollPane listScrollPane;
    JPanel cardPanel;
    JPanel contentPanel;
    JPanel colorManagementPanel;
    JPanel shiftPanel;
    JPanel maskPanel;
    JPanel histogramPanel;
    int advancedIndex;
    JPanel currentPage;
    JButton browseButton;
    ChoiceControl folderChooser;
    ChoiceControl defectMaskChoice;
    BooleanSetting colorChooser;
    JPanel badPixelsPanel;
    JPanel defectMaskFilePanel;
    JLabel defectMaskLabel;
    ChoiceControl defectMaskFileChooser;
    JCheckBox acceptNewestFileCheckBox;
    /**
     * A SpinnerNumberModel holds a numeric value with an optional minimum, maximum and step. This
     * model and acceptDelaySpinner are separate references, linked only if the spinner is given
     * this model.
     */
    SpinnerNumberModel acceptDelayModel;
    JSpinner acceptDelaySpinner;
    JScrollPane groupListScroller;
    /**
     * JList here, and JComboBox below, are used as raw types, so their items are handled as Object
     * and no element type is checked at compile time.
     */
    JList groupList;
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
    JCheckBox gritSuppressionCheckBox;
    JCheckBox rememberPathCheck;
    JCheckBox autoUpdateCheck;
    JCheckBox checkUpdatesCheck;
    JCheckBox autoUpdateCheckBox;
    JTextField lastPathField;
    JCheckBox sortCheck;
    JCheckBox cacheUnalignedCheckBox;
    JCheckBox cacheAlignedCheckBox;
    JCheckBox enableUndoCheckBox;
    JCheckBox enableAdvancedUndoCheckBox;
    JPanel extraOptionsPanel;
    JLabel slabLabelA;
    JFormattedTextField slabValueA;
    JLabel heightLabel;
    JFormattedTextField heightField;
    JLabel dpiLabel;
    ChoiceControl dpiChooser;
    JCheckBox smoothBox;
    JCheckBox fastBox;
    JSpinner iterationSpinner;
    SpinnerNumberModel iterationModel;
    JCheckBox compressCheckBox;
    JComboBox countComboBox;
    JCheckBox exportCheckAlt;
    JTextField exportField;
    JCheckBox frameSkipCheckBox;
    JSpinner frameSkipSpinner;
    SpinnerNumberModel frameSkipModel;
    JCheckBox centerBox;
    JCheckBox edgeBox;
    JCheckBox alignCheck;
    JCheckBox avoidEdgeStreaksCheckBox;
    JCheckBox addAlreadyAlignedCheckBox;
    JCheckBox cropCheckBox;
    JSpinner stereoOutputCountSpinner;
    JSpinner sizeSpinnerA;
    JSpinner stereoFirstShiftYSpinner;
    JSpinner bottomSpinner;
    JSpinner leftSpinner;
    JCheckBox conicalPathCheckBox;
    JButton resetButton;
    StereoCalculatorDialog stereoDialog;
    SpinnerNumberModel baseModel;
    SpinnerNumberModel heightModel;
    SpinnerNumberModel depthModel;
    SpinnerNumberModel minModel;
    SpinnerNumberModel limitModel;
    SpinnerNumberModel framesPerSlabModel;
    PercentSpinner framesPerSlabSpinner;
    SpinnerNumberModel framesOverlapModel;
    PercentSpinner framesOverlapSpinner;
    JComboBox formatCombo;
    JComboBox dispositionComboBox;

    /**
     * Created when each instance is constructed, so every dialog gets its own five-element array.
     * The braces in the third label are literal characters of the string.
     */
    String[] dispositionOptions = new String[]{
            "Keep only in project",
            "Save in source folder",
            "Save in {project}/SavedImages",
            "Save as sourcename_... in designated folder",
            "Save with no prefix in designated folder" };

    /**
     * Has no initializer, so it is null until assigned. Reading its length or an element before
     * then throws NullPointerException.
     */
    int[] dispositionCodes;
    JLabel designatedFolderLabel;
    ChoiceControl designatedFolderChooser;
    boolean active;
    JSpinner frameSpinner;
    JSpinner shiftYSpinner;
    JSpinner endSpinner;
    JSpinner rotationSpinner;
    SpinnerNumberModel lengthModel;
    SpinnerNumberModel endModel;
    SpinnerNumberModel heightModel2;
    SpinnerNumberModel focusModel;
    JSpinner exposureSpinner;
    SpinnerNumberModel exposureModel;
    JLabel cacheSizeLabel;

    JRadioButton fullRadio;
    JRadioButton halfRadio;
    JRadioButton customLayoutRadio;
    JRadioButton classicModeRadio;
    JRadioButton cmykRadio;
    JRadioButton darkRadio;
    JComboBox inputProfileComboBox;
    JRadioButton appendRadio;

    JRadioButton lockOffRadio;
    BooleanSetting colorPicker;
    ColorListener colorListener;
    JSlider factorSlider;
    BooleanSetting brushPicker;
    JRadioButton autoMemoryRadio;
    JRadioButton manualMemoryRadio;
    JSpinner manualMemorySpinner;
    SpinnerNumberModel manualMemoryModel;
    BooleanSetting overlapIoCheckBox;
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
    JFormattedTextField absoluteMaxMegapixelsField;
    JFormattedTextField paddingField;
    JFormattedTextField allocatedMemoryField;
    /**
     * Starts at 0, like the other int fields.
     */
    int lastAllocatedMemory;

    JRadioButton javaLookAndFeelButton;
    JRadioButton lafNativeRadio;
    JRadioButton darkModeButton;
    JCheckBox augmentFileChooserCheckBox;
    JCheckBox metadataBox;
    ColorListener exitListener;
    /**
     * A final field with no initializer. Java requires it to be definitely assigned exactly once
     * during construction, and it can't point at another object afterwards. The same holds for
     * cropField, autoAlignBox, autoBlendBox, gainField and fontScaleField.
     */
    final BooleanSetting cropCheck;

    final JFormattedTextField cropField;
    JLabel cropLabel;
    JCheckBox autoLoadCheckBox;
    JCheckBox cornerCheck;
    JPanel hidpiPanel;
    JPanel channelPanel;
    final JCheckBox autoAlignBox;
    final JCheckBox autoBlendBox;
    final JFormattedTextField gainField;
    final JFormattedTextField fontScaleField;
    JLabel gainLabel;
    JCheckBox flipCheck;
    JCheckBox invertCheck;
    JCheckBox disableZoomSpacebarCheckBox;

    JCheckBox cacheBox;
    JCheckBox logBox;
    JCheckBox backupBox;
    JCheckBox edgeCheck;
    JCheckBox autoSaveBox;
    JCheckBox hdrBox;
    JCheckBox colorCheck;
    JCheckBox gammaFixBox;
    JCheckBox blurCheck;
    JCheckBox lookCheck;
    JCheckBox hueCheck;
    JCheckBox bilinearBox;
    JCheckBox antialiasBox;
    JCheckBox grainCheck;
    JCheckBox featherCheck;

    JCheckBox deghostBox;
    ImageFormatPanel processingSettings;
    JCheckBox enableBox;
    JPanel footerPanel;
    JLabel footerLabel;

    JComboBox formatCombo2;

    ChoiceControl outputFolderField;

    BooleanSetting presetPicker;
    JComboBox profileCombo;

    /**
     * Two separate ApplicationProperties references. Declaring both doesn't make them share an
     * object; that depends only on what gets assigned to each.
     */
    ApplicationProperties engine;
    ApplicationProperties currentSettings;
    boolean centerPending;
    boolean loadingFlag;
    boolean cancelled;
    boolean applyPending;
    boolean approved;
    boolean ready;
    boolean suppressEvents;
    boolean useCache;
    boolean memoryLoaded;
    /**
     * Starts at 0.0f, so scaling any size by it before a value is assigned yields zero.
     */
    float zoomLevel;
    /**
     * A two-dimensional array reference that stays null until assigned. Java allows its rows to
     * have different lengths.
     */
    String[][] labelMap;
    String nativePrefix;

}
