package com.quarebex.stacker.gui;
import com.quarebex.stacker.gui.stereocalculator.StereoCalculatorDialog;
import com.quarebex.util.GuiProperties;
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
 * Dialog that holds the controls for the preferences as package-private fields, so other classes
 * in this package can read and set them directly. Fields without an initializer start as null,
 * false or 0 until they are assigned.
 */
public class PreferencesDialog extends JDialog {
    /**
     * Has a single abstract method, so a lambda or method reference can supply it.
     */
    interface Callback {
        void run();
    }

    MainFrame mainFrame;
    PreferencesDialog parentDialog;
    boolean pendingUpdate;
    /**
     * Null until assigned, and calling run on a null reference throws NullPointerException, so it
     * must be set before it is invoked.
     */
    Callback onApply;
    FileChooser fileChooser;
    JPanel contentPanel;
    JPanel leftPanel;
    JPanel alignmentControlPanel;
    JPanel advancedPanel;
    JPanel bottomPanel;
    JPanel depthMapPanel;
    JScrollPane listScroll;
    JPanel depthMapComponentsPanel;
    JPanel buttonPanel2;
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
    JPanel aboutPanel;
    JScrollPane colorScroll;
    JPanel buttonPanel;
    JPanel newProjectsPlacementPanel;
    JPanel projectSettingsPanel;
    JPanel alignPanel;
    JPanel stackPanel;
    JPanel blendPanel;
    JPanel pathPanel;
    int blendSectionIndex;
    JPanel currentPanel;
    JButton browseButton;
    DirectoryChooserPanel newProjectChooser;
    DirectoryChooserPanel badPixelsFilePanel;
    DirectoryChooserPanel blendChooser;
    JPanel dustDefectsPanel;
    ControlWidgets.LicensedCheckBox dustDefectsMaskCheckBox;
    JLabel blendLabel;
    JPanel badPixelsPanel;
    JPanel brightnessPanel;
    JLabel brightnessLabel;
    DirectoryChooserPanel levelSlider;
    JCheckBox acceptNewestAfterDelayCheckBox;
    SpinnerNumberModel acceptDelayModel;
    JSpinner acceptDelaySpinner;
    JScrollPane fileScroll;
    JList fileList;
    DefaultListModel fileListModel;
    JCheckBox autoSaveBox;
    JCheckBox shiftYCheckBox;
    JCheckBox openLastBox;
    JCheckBox rotationCheckBox;
    JCheckBox brightnessCheckBox;
    JCheckBox automaticOrderCheckBox;
    JCheckBox advancedInterpolatorsCheckBox;
    JComboBox formatCombo;
    JCheckBox alignAgainstFirstFrameCheckBox;
    JCheckBox autoExportCheckBox;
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
    JPanel gridPanel;
    JLabel gridLabel;
    JFormattedTextField gridWidthField;
    JLabel gridSizeLabel;
    JFormattedTextField gridHeightField;
    JLabel gridOffsetLabel;
    DirectoryChooserPanel gridSlider;
    JCheckBox previewCheckBox;
    JCheckBox centerGridBox;
    JSpinner gridSpinner;
    SpinnerNumberModel gridSpinnerModel;
    JCheckBox cropBox;
    JComboBox imagePrerotationComboBox;
    JCheckBox imagePrecropCheckBox;
    JTextField imagePrecropField;
    JCheckBox compressCheckBox;
    JSpinner frameSkipSpinner;
    SpinnerNumberModel frameSkipModel;
    JCheckBox autoAlignCheckBox;
    JCheckBox gammaCheckBox;
    JCheckBox blendCheckBox;
    JCheckBox flipBox;
    JCheckBox alignBox;
    JCheckBox addFilesAlreadyAlignedCheckBox;
    JCheckBox bitDepthBox;
    JSpinner leftSpinner;
    JSpinner rightSpinner;
    JSpinner stereoFirstShiftYSpinner;
    JSpinner bottomSpinner;
    JSpinner depthSpinner;
    JCheckBox conicalPathCheckBox;
    JButton stereoButton;
    StereoCalculatorDialog stereoDialog;
    SpinnerNumberModel baselineModel;
    SpinnerNumberModel focalModel;
    SpinnerNumberModel blurModel;
    SpinnerNumberModel contrastModel;
    SpinnerNumberModel angleModel;
    SpinnerNumberModel framesPerSlabModel;
    NumericSpinner framesPerSlabSpinner;
    SpinnerNumberModel framesOverlapModel;
    NumericSpinner framesOverlapSpinner;
    JComboBox pmaxCombo;
    JComboBox bitDepthCombo;
    /**
     * Five labels, so any index into this array must lie in 0 to 4. The trailing comma after the
     * last entry is legal Java and does not add a sixth element. The braces in "{project}" and the
     * "sourcename_..." text are part of the label as written.
     */
    String[] outputDispositionLabels = {
            "Keep only in project",
            "Save in source folder",
            "Save in {project}/SavedImages",
            "Save as sourcename_... in designated folder",
            "Save with no prefix in designated folder",
    };
    /**
     * Null until assigned, so reading its length or an element before then throws
     * NullPointerException.
     */
    int[] bitDepthValues;
    JLabel designatedFolderLabel;
    DirectoryChooserPanel colorProfileField;
    boolean dialogOpen;
    JSpinner shiftXSpinner;
    JSpinner shiftYSpinner;
    JSpinner scaleSpinner;
    JSpinner rotationSpinner;
    SpinnerNumberModel shiftXModel;
    SpinnerNumberModel gainModel;
    SpinnerNumberModel scaleModel;
    SpinnerNumberModel rotationModel;
    JSpinner scaleSpinner2;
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
    ControlWidgets.LicensedPanel alignControl;
    JSlider blendSlider;
    ControlWidgets.LicensedCheckBox blendCallback;
    JRadioButton blendRadioA;
    JRadioButton blendRadioB;
    JSpinner limitSpinner;
    SpinnerNumberModel limitModel;
    ControlWidgets.LicensedCheckBox limitToggle;
    JSlider estimationRadiusSlider;
    JSlider highSlider;
    JPanel cachePanel;
    JPanel fillPanel;
    JPanel curvePanel;
    JCheckBox autoBox;
    JCheckBox flipCheck;
    JFormattedTextField cropField;
    JLabel cropLabel;
    JLabel cropUnitLabel;
    JLabel depthMapFolderLabel;
    DirectoryChooserPanel cropChooser;
    DirectoryChooserPanel depthMapDirectoryPanel;
    ControlWidgets.LicensedCheckBox cacheDMapPass1CheckBox;
    JCheckBox clipBox;
    ContrastPanel clipHolder;
    JCheckBox cropEnableBox;
    JRadioButton cropRadioA;
    JRadioButton cropRadioB;
    JLabel cropValueLabel;
    JFormattedTextField cropSpinField;
    JFormattedTextField mainMemoryField;
    JFormattedTextField absoluteMaxPixelsField;
    JFormattedTextField blueField;
    JFormattedTextField allocatedMemoryField;
    int activeTab;
    JRadioButton javaLookAndFeelButton;
    JRadioButton nativeLafRadio;
    JRadioButton darkLafRadio;
    JCheckBox antialiasCheckBox;
    JCheckBox resetBox;
    ControlWidgets.LicensedPanel resetModel;
    /**
     * Final with no initializer, so every constructor must assign it exactly once or the class
     * does not compile. It cannot be replaced later, only its state changed.
     */
    final ControlWidgets.LicensedCheckBox resetCallback;
    final JFormattedTextField resetField;
    JLabel resetLabel;
    JCheckBox fillBox;
    JCheckBox cropBox2;
    JPanel cropPanel;
    JPanel maskPanel;
    /**
     * The same final rule applies to these four fields: each must be set exactly once in every
     * constructor.
     */
    final JCheckBox maskBoxA;
    final JCheckBox borderCheckBox;
    final JFormattedTextField maskFieldA;
    final JFormattedTextField borderField;
    JLabel maskLabel;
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
    JPanel exportPanel;
    JLabel exportLabel;
    JComboBox exportCombo;
    DirectoryChooserPanel exportSlider;
    ControlWidgets.LicensedCheckBox cachedToggle;
    JComboBox colorCombo;
    GuiProperties guiProperties;
    GuiProperties currentSettings;
    /**
     * All of these flags start false until code sets them.
     */
    boolean busy;
    boolean loaded;
    boolean loadingFlag;
    boolean closed;
    boolean cancelFlag;
    boolean running;
    boolean cancelled;
    boolean enabled;
    boolean memoryUpdating;
    /**
     * Starts at 0.0f until assigned. A size multiplied by it before then comes out as 0, for
     * example 640 * 0.0f = 0.0.
     */
    float scale;
    /**
     * Null until assigned. A Java two-dimensional array may be jagged, so each row can have its
     * own length; check a row's length before indexing into it.
     */
    String[][] choices;
    String title;
}
