/*
 * Builds and runs a modal preferences window. A list of page names on the left picks which
 * settings panel fills the centre, and OK, Cancel, Apply, Save and Load buttons sit below. Every
 * control writes into currentSettings, a working copy made by initPreferences from the main
 * frame's GUI properties; nothing reaches the live properties until saveSettings clears them and
 * copies the working set back, and then it notifies the Callback. loadSettings and loadProperties
 * fill the controls from the working copy, and the flags updatingFromSettings and loadingFlag tell
 * listeners that a change comes from that fill and not from the user. Callers open the dialog
 * through initPreferences or a show...Page method, and each of these ends in loadSettings making
 * the modal dialog visible.
 */
package com.quarebex.stacker.gui;

import com.quarebex.stacker.engine.ParallelRunner;
import com.quarebex.stacker.engine.Project;
import com.quarebex.stacker.engine.SettingsStore;
import com.quarebex.stacker.gui.batch.BatchTask;
import com.quarebex.stacker.gui.chooser.ZipAwareFileSystemView;
import com.quarebex.stacker.gui.licensing.LicensedCheckBox;
import com.quarebex.stacker.gui.licensing.LicensedPanel;
import com.quarebex.stacker.gui.stereocalculator.StereoCalculatorDialog;
import com.quarebex.util.ButtonHelper;
import com.quarebex.util.GuiProperties;
import com.quarebex.util.TextUtils;
import com.quarebex.util.xml.XmlReader;
import com.quarebex.util.xml.XmlWriter;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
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
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.MutableComboBoxModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

/**
 * The constructor builds every page once and keeps its controls in the fields below, so
 * loadSettings can refill them each time the dialog is opened again. The dialog is modal to its
 * MainFrame, and busy, pendingUpdate, closed and cancelFlag carry state from one opening to the
 * next.
 */
public class PreferencesDialog extends JDialog {

    /**
     * saveSettings notifies this after the working settings have been copied into the main frame's
     * GUI properties, so the receiver already sees the new values. The call runs on the caller's
     * thread with the dialog showing the wait cursor. Apply, OK, Accept Current Settings and Reset
     * selected all lead to it.
     */
    interface Callback {

        public void settingsSaved();
    }

    /**
     * Owner window. It supplies the GUI properties, the parent for message boxes and the saved
     * chooser sizes. It is set once, in the constructor.
     */
    MainFrame mainFrame;
    PreferencesDialog parentDialog;
    /**
     * saveSettings sets this and loadSettings clears it, so isSaved tells whether Apply, OK or a
     * reset wrote settings during the current opening.
     */
    boolean pendingUpdate;
    /**
     * Optional listener installed by setSaveCallback. While it is null, saveSettings notifies
     * nobody.
     */
    Callback onApply;
    /**
     * ensureFileChooser creates this on first use. Save preferences and Load preferences then
     * share it, so the last folder used carries over between the two.
     */
    FileChooserDialog fileChooser;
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
    /**
     * List index of the image-saving page, captured by addItem. loadSettings replaces the entry at
     * this index to retitle it, and showImagePage selects it.
     */
    int cellHeight;
    /**
     * List index of the DMap page, captured by addItem.
     */
    int cellWidth;
    /**
     * List index of the memory page, captured by addItem and selected by showStartPage.
     */
    int cropWidth;
    /**
     * List index of the preprocessing page, captured by addItem and selected by showFocusPage.
     */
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
    /**
     * List index of the slabbing page, captured by addItem and selected by showSlabPage.
     */
    int blendSectionIndex;
    JPanel currentPanel;
    JButton browseButton;
    DirectoryChooserPanel newProjectChooser;
    DirectoryChooserPanel badPixelsFilePanel;
    DirectoryChooserPanel blendChooser;
    JPanel dustDefectsPanel;
  LicensedCheckBox dustDefectsMaskCheckBox;
    JLabel blendLabel;
    JPanel badPixelsPanel;
    JPanel brightnessPanel;
    JLabel brightnessLabel;
    JCheckBox acceptNewestAfterDelayCheckBox;
    SpinnerNumberModel acceptDelayModel;
    JSpinner acceptDelaySpinner;
    JScrollPane fileScroll;
    JList fileList;
    DefaultListModel fileListModel;
    JCheckBox shiftYCheckBox;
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
    JTextField keyPathField;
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
    JCheckBox centerGridBox;
    JSpinner gridSpinner;
    SpinnerNumberModel gridSpinnerModel;
    JCheckBox cropBox;
    JComboBox imagePrerotationComboBox;
    JCheckBox imagePrecropCheckBox;
    JTextField imagePrecropField;
    JSpinner frameSkipSpinner;
    SpinnerNumberModel frameSkipModel;
  LicensedCheckBox gammaCheckBox;
    JCheckBox blendCheckBox;
    JCheckBox flipBox;
    JCheckBox alignBox;
    JSpinner leftSpinner;
    JSpinner rightSpinner;
    JSpinner stereoFirstShiftYSpinner;
    JSpinner bottomSpinner;
    JSpinner depthSpinner;
    JCheckBox conicalPathCheckBox;
    JButton stereoButton;
    StereoCalculatorDialog stereoDialog;
    SpinnerNumberModel framesPerSlabModel;
    JSpinner framesPerSlabSpinner;
    SpinnerNumberModel framesOverlapModel;
    JSpinner framesOverlapSpinner;
    JComboBox pmaxCombo;
    JComboBox bitDepthCombo;
    /**
     * Labels of the slabbing output combo. Entry i goes with outputDispositionValues[i], so the
     * two arrays must keep the same length and order.
     */
    String[] outputDispositionLabels = {
            "Keep only in project",
            "Save in source folder",
            "Save in {project}/SavedImages",
            "Save as sourcename_... in designated folder",
            "Save with no prefix in designated folder",
    };
    int[] bitDepthValues;
    JLabel designatedFolderLabel;
    DirectoryChooserPanel colorProfileField;
    /**
     * True from showSlabPage until closeDialog. While it is set, loadSettings titles the saving
     * page "Slab Saving" and hides the folder strategy and show-preferences controls.
     */
    boolean dialogOpen;
    JSpinner shiftXSpinner;
    JSpinner shiftYSpinner;
    JSpinner scaleSpinner;
    JSpinner rotationSpinner;
    SpinnerNumberModel shiftXModel;
    SpinnerNumberModel scaleModel;
    SpinnerNumberModel rotationModel;
    JSpinner scaleSpinner2;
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
    JSlider estimationRadiusSlider;
    JPanel cachePanel;
    JPanel fillPanel;
    JPanel curvePanel;
    JCheckBox flipCheck;
    JFormattedTextField cropField;
    JLabel cropLabel;
    JLabel cropUnitLabel;
    JLabel depthMapFolderLabel;
    DirectoryChooserPanel cropChooser;
    DirectoryChooserPanel depthMapDirectoryPanel;
  LicensedCheckBox cacheDMapPass1CheckBox;
    ContrastPanel clipHolder;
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
    JCheckBox augmentFileChoosersCheckBox;
    JCheckBox nativeFileChoosersCheckBox;
    LicensedPanel outputIntervalPanel;
    final com.quarebex.stacker.gui.licensing.LicensedCheckBox outputIntervalCheckBox;
    final JFormattedTextField outputIntervalField;
    JLabel outputIntervalLabel;
    JCheckBox resetLayoutCheckBox;
    JCheckBox resetDisplayScaleCheckBox;
    JPanel hiDpiPanel;
    JPanel fontScalePanel;
    final JCheckBox hiDpiCheckBox;
    final JCheckBox fontScaleCheckBox;
    final JFormattedTextField hiDpiFactorField;
    final JFormattedTextField fontScaleField;
    JLabel factorLabel;
    JLabel fontScaleLabel;
    JCheckBox soundOnIgnoredInputCheckBox;
    JCheckBox soundOnSaveCheckBox;
    JCheckBox disableSpacebarZoomCheckBox;
    JCheckBox handCursorCheckBox;
    JCheckBox saferDrawingCheckBox;
    JCheckBox osAccelerationsCheckBox;
    JCheckBox autoMaximizeCheckBox;
    JCheckBox hideUnlicensedCheckBox;
    JCheckBox silentTrialCheckBox;
    JCheckBox hideStackShotCheckBox;
    JCheckBox stackShotConfirmationCheckBox;
    JCheckBox modifiedProjectConfirmationCheckBox;
    JCheckBox unsavedOutputsConfirmationCheckBox;
    JCheckBox suppressSplashCheckBox;
    JCheckBox suppressMemoryHintsCheckBox;
    JCheckBox showMemoryUsageMenuCheckBox;
    JCheckBox resetStackingCheckBox;
    JCheckBox resetStackShotCheckBox;
    JCheckBox resetInputOutputCheckBox;
    JCheckBox resetMultiprocessingCheckBox;
    ImageSaveParamsPanel exportHolder;
    JCheckBox showSavePreferencesCheckBox;
    JPanel saveFolderPanel;
    JLabel saveFolderLabel;
    JComboBox saveFolderComboBox;
    DirectoryChooserPanel saveFolderChooser;
    com.quarebex.stacker.gui.licensing.LicensedCheckBox copyMetadataCheckBox;
    JComboBox namingTemplateComboBox;
    /**
     * The main frame's live properties. Only saveSettings writes them, by clearing them and
     * copying currentSettings in; loadSettings reads the cache and undo boxes from here.
     */
    GuiProperties guiProperties;
    /**
     * Working copy that every listener edits. initPreferences rebuilds it on the same defaults as
     * guiProperties, so a key removed here falls back to its default when read.
     */
    GuiProperties currentSettings;
    /**
     * True until the first loadSettings call has centred the dialog on the main frame. Later
     * openings leave the dialog where it was.
     */
    boolean busy;
    /**
     * True only while loadSettings fills the controls. Listeners that check it skip writing back
     * the values they are being given.
     */
    boolean updatingFromSettings;
    /**
     * True only inside loadProperties. It stops the alignment and preprocessing listeners from
     * storing, and it makes confirmSettingsChange approve without asking.
     */
    boolean loadingFlag;
    /**
     * confirm sets this and loadSettings clears it; isClosed reads it.
     */
    boolean closed;
    /**
     * cancel sets this and loadSettings clears it; isCancelled reads it.
     */
    boolean cancelFlag;
    /**
     * True while the allocated-memory listener runs. The two megapixel listeners check it and then
     * skip writing a new allocation back.
     */
    boolean updatingAllocation;
    /**
     * True while the absolute-maximum listener runs, so the allocation listener does not overwrite
     * that field in return.
     */
    boolean updatingAbsoluteMax;
    /**
     * True while the recommended-maximum listener runs, so the allocation listener does not
     * overwrite that field in return.
     */
    boolean updatingRecommendedMax;
    /**
     * searchMemoryAllocation sets this around each trial value, so the allocation listener skips
     * validateMemory, with its dialogs and test launch, for the intermediate steps. loadSettings
     * clears it.
     */
    boolean memoryUpdating;
    /**
     * Font scale read from the GUI properties at construction. It sizes the undo-directory row.
     */
    float scale;
    /**
     * Pairs of stored interpolator value and shown label. localize maps column 0 to column 1, and
     * delocalize maps back.
     */
    String[][] choices;
    /**
     * Shown text that takes the place of the cubic-A prefix. localize and delocalize swap one for
     * the other and keep the number that follows.
     */
    String title;

  /**
   * This dialog, kept so anonymous listeners can use it as a message parent or read its bounds.
   */
  PreferencesDialog pw;
  FileChooserDialog mChooser;
  JPanel mContentPanel;
  JPanel mLeftPanel;
  JPanel mAlignmentDialogPanel;
  JPanel pyramidPanel;
  JScrollPane mDMapScroller;
  JPanel mPreProDialogPanel;
  JPanel preprocessingDisplayPanel;
  JPanel updatesPanel;
  JPanel cacheQualityPanel;
  JButton setAutomaticallyButton;
  JPanel multiprocessingPanel;
  JPanel lookAndFeelPanel;
  JScrollPane lookAndFeelScroller;
  JPanel lookAndFeelComponentsPanel;
  JPanel colorManagementPanel;
  JPanel stereoRockingPanel;
  JPanel slabbingDisplayPanel;
  JPanel slabbingPanel;
  int panelCount;
  /**
   * The page now in the centre of mContentPanel. The list listener removes it before it adds the
   * next page.
   */
  JPanel mCurrentPanel;
  DirectoryChooserPanel displayProfileChooser;
  JPanel displayProfilePanel;
  JLabel displayProfileLabel;
  JPanel defectMaskFilePanel;
  JLabel defectMaskLabel;
  DirectoryChooserPanel watchFolderChooser;
  JScrollPane mLeftScroller;
  JList mGroupList;
  DefaultListModel mListModel;
  JCheckBox shiftXCheckBox;
  JCheckBox scaleCheckBox;
  JComboBox renderingInterpolatorComboBox;
  JCheckBox gritSuppressionCheckBox;
  JCheckBox retainOnlyUdrCheckBox;
  JCheckBox useAllChannelsCheckBox;
  JCheckBox autoUpdateCheckBox;
  JTextField latestBuildField;
  JCheckBox usageStatisticsCheckBox;
  JCheckBox advancedUndoCheckBox;
  JPanel undoMemoryPanel;
  JLabel undoMemoryLabel;
  JFormattedTextField undoMemoryField;
  JLabel undoDiskLabel;
  JFormattedTextField undoDiskField;
  JLabel undoDirectoryLabel;
  DirectoryChooserPanel undoDirectoryChooser;
  JCheckBox stereoRockingCheckBox;
  JCheckBox presizeCheckBox;
  JSpinner presizeSpinner;
  SpinnerNumberModel presizeModel;
  JCheckBox prerotationCheckBox;
  JComboBox prerotationComboBox;
  JCheckBox precropCheckBox;
  JTextField precropField;
  JCheckBox frameSkipCheckBox;
  JCheckBox externalTiffReaderCheckBox;
  JCheckBox reverseSortCheckBox;
  JCheckBox propagateGoodPixelsCheckBox;
  JCheckBox infillAllFramesCheckBox;
  JCheckBox avoidEdgeStreaksCheckBox;
  JCheckBox addAlreadyAlignedCheckBox;
  JCheckBox ignoreExifOrientationCheckBox;
  JSpinner outputImageCountSpinner;
  JSpinner firstShiftXSpinner;
  JSpinner firstShiftYSpinner;
  JSpinner lastShiftXSpinner;
  JSpinner lastShiftYSpinner;
  SpinnerNumberModel outputImageCountModel;
  SpinnerNumberModel firstShiftXModel;
  SpinnerNumberModel firstShiftYModel;
  SpinnerNumberModel lastShiftXModel;
  SpinnerNumberModel lastShiftYModel;
  JComboBox stackingOperationComboBox;
  JComboBox dispositionComboBox;
  /**
   * BatchTask output code for each entry of outputDispositionLabels, filled in the constructor.
   */
  int[] outputDispositionValues;
  DirectoryChooserPanel designatedFolderChooser;
  boolean sizeInitialized;
  SpinnerNumberModel shiftYModel;
  JSpinner updateIntervalSpinner;
  SpinnerNumberModel updateIntervalModel;
  JLabel lastNotificationLabel;
  JRadioButton withSourceRadio;
  JRadioButton askWhenCreatingRadio;
  JRadioButton specifiedDirectoryRadio;
  JRadioButton defaultTempDirectoryRadio;
  JRadioButton useExifRulesRadio;
  JRadioButton useAssumedProfileRadio;
  JRadioButton doNotManageColorRadio;
  JCheckBox manageZsDisplaysCheckBox;
  LicensedPanel gammaPanel;
  JSlider gammaSlider;
  JRadioButton useAllCoresRadio;
  JRadioButton useSpecificCoresRadio;
  JSpinner coresSpinner;
  SpinnerNumberModel coresModel;
  LicensedCheckBox overlapIoCheckBox;
  JSlider smoothingRadiusSlider;
  JPanel externalMaskPanel;
  JPanel usedPixelsPanel;
  JPanel depthMapSavePanel;
  JCheckBox saveUsedPixelsCheckBox;
  JCheckBox saveDepthMapsCheckBox;
  JFormattedTextField usedPixelFractionField;
  JLabel externalMaskLabel;
  JLabel usedPixelFractionLabel;
  DirectoryChooserPanel externalMaskChooser;
  DirectoryChooserPanel depthMapFolderChooser;
  JCheckBox useFixedContrastCheckBox;
  ContrastPanel contrastPanel;
  JCheckBox useExternalMaskCheckBox;
  JRadioButton fixedPercentileRadio;
  JRadioButton fixedLevelRadio;
  JLabel contrastLevelLabel;
  JFormattedTextField contrastLevelField;
  JFormattedTextField physicalMemoryField;
  JFormattedTextField recommendedMaxPixelsField;
  /**
   * Last allocation the allocated-memory field accepted. A typed value that fails validateMemory
   * is put back to this one.
   */
  int lastAllocatedMemory;
  JRadioButton javaLookAndFeelRadio;
  JRadioButton nativeLookAndFeelRadio;
  JRadioButton darkModeRadio;
  ImageSaveParamsPanel saveOptionsPanel;

  /**
   * Builds every page, the page list, the buttons and the window listener, then sizes the dialog
   * to fit its largest page. It loads no settings; initPreferences or a show...Page method must
   * run before the controls show stored values.
   */
  public PreferencesDialog(MainFrame par)
    {
      super(par, "Preferences", true);
      // Output codes for the five slabbing choices, in the order of outputDispositionLabels. The
      // BatchTask output constants for the last four choices are set here to 2 through 5, and the
      // same numbers go into the array, so the codes stored by the combo equal the constants the
      // disposition listener compares against.
      int[] values = new int[5];
      values[0] = BatchTask.OUTPUT_NONE;
      BatchTask.OUTPUT_SOURCE = 2;
      values[1] = 2;
      BatchTask.OUTPUT_PROJECT = 3;
      values[2] = 3;
      BatchTask.OUTPUT_DESIGNATED = 4;
      values[3] = 4;
      BatchTask.OUTPUT_DESIGNATED_NO_PREFIX = 5;
      values[4] = 5;
      outputDispositionValues = values;
      sizeInitialized = false;
      busy = true;
      updatingFromSettings = false;
      updatingAllocation = false;
      updatingAbsoluteMax = false;
      updatingRecommendedMax = false;
      // Lookup is by exact string. A stored value that is not in this table localizes to null
      // unless it starts with the cubic-A prefix.
      choices = new String[][]{{PreferenceDefaults.spline4x4Value, "Bicubic spline (4x4, default) "},
          {PreferenceDefaults.spline6x6Value, "Spline (6x6)"},
          {PreferenceDefaults.lanczos4x4Value, "Lanczos2 (4x4)"},
          {PreferenceDefaults.lanczos6x6Value, "Lanczos3 (6x6)"},
          {PreferenceDefaults.lanczos8x8Value, "Lanczos4 (8x8)"},
          {PreferenceDefaults.lanczos10x10Value, "Lanczos5 (10x10)"},
          {PreferenceDefaults.lanczos12x12Value, "Lanczos6 (12x12)"},
          {PreferenceDefaults.lanczos14x14Value, "Lanczos7 (14x14)"},
          {PreferenceDefaults.lanczos16x16Value, "Lanczos8 (16X16)"},
          {PreferenceDefaults.lanczos16x16NonsepValue, "Lanczos8 (16X16) nonseparable"},
          {PreferenceDefaults.lanczos3La4x4Value, "Lanczos3LA (4X4)"},
          {PreferenceDefaults.lanczos8La4x4Value, "Lanczos8LA (4X4)"},
          {PreferenceDefaults.nearestNeighborValue, "Nearest Neighbor"}};
      // Shown text for the cubic-A prefix. For example, the shown "CubicA, param=-0.5" corresponds
      // to the prefix followed by "-0.5".
      title = "CubicA, param=";
      pw = this;
      // Lower bound only. The sizing loop at the end of the constructor makes the width at least
      // 650 and grows the dialog to fit its largest page.
      setMinimumSize(new Dimension(600, 350));
      this.mainFrame = par;
      scale = mainFrame.getGUIProperties().getFloat(PreferenceDefaults.fontsScaleKey);
      guiProperties = mainFrame.getGUIProperties();

      // Closing by the window decoration is refused while there are unsaved changes.
      addWindowListener(new WindowAdapter()
        {
          // Unsaved means a key, other than those starting with "StereoCalculator.", whose value
          // differs between the working copy and the live properties. Both maps are scanned, so a
          // key present in only one of them also counts as a change.
          public void windowClosing(WindowEvent e)
            {
              int flag = 0;
              for (Iterator i = currentSettings.keySet().iterator(); i.hasNext();)
                {
                  String k = (String) i.next();
                  if (k.startsWith("StereoCalculator.")
                      || currentSettings.getProperty(k).equals(guiProperties.getProperty(k)))
                    {
                      continue;
                    }
                  flag = 1;
                }
              for (Iterator i = guiProperties.keySet().iterator(); i.hasNext();)
                {
                  String k = (String) i.next();
                  if (k.startsWith("StereoCalculator.")
                      || guiProperties.getProperty(k).equals(currentSettings.getProperty(k)))
                    {
                      continue;
                    }
                  flag = 1;
                }
              // With no differences the dialog just hides, the same as Cancel with nothing to
              // discard.
              if (flag != 0)
                {
                  JOptionPane.showMessageDialog(mainFrame.getDialogParent(),
                      "Options have been modified.  You must press the OK or Cancel buttons to close this dialog.",
                      "OK or Cancel to close", JOptionPane.INFORMATION_MESSAGE);
                }
              else
                {
                  closeDialog();
                }
            }
        });
      // The window listener decides whether to close, so the default close action is turned off.
      // Without this, the title-bar button would hide the dialog even with edits pending.
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

      // The outer panel holds the page list in the west, the current page in the centre and the
      // buttons in the south.
      mContentPanel = new JPanel(new BorderLayout());
      mContentPanel.setName("Preferences Dialog Outer Panel");
      mLeftPanel = new JPanel(new BorderLayout());
      mLeftPanel.setName("Preferences Dialog Left Panel");
      mLeftPanel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
      mListModel = new DefaultListModel<>();
      mGroupList = new JList<>(mListModel);
      mGroupList.setName("Preferences Dialog Group List");
      mLeftScroller = new JScrollPane(mGroupList);
      mLeftScroller.setName("Preferences Dialog Group List Scroller");
      mLeftScroller.setBorder(new EmptyBorder(3, 3, 3, 3));
      mLeftPanel.add(mLeftScroller, BorderLayout.CENTER);
      mContentPanel.add(mLeftPanel, BorderLayout.WEST);

      // Preprocessing
      preprocessingDisplayPanel = new JPanel();
      preprocessingDisplayPanel.setName("Preferences Dialog Preprocessing Display Panel");
      preprocessingDisplayPanel.setLayout(new BoxLayout(preprocessingDisplayPanel, BoxLayout.PAGE_AXIS));
      mPreProDialogPanel = new JPanel(new GridBagLayout());
      mPreProDialogPanel.setName("Preferences Dialog Image Preprocessing Panel");
      mPreProDialogPanel.setBorder(new EmptyBorder(8, 8, 8, 8));
      GridBagConstraints preProcessingConstraints = new GridBagConstraints();
      preProcessingConstraints.anchor = GridBagConstraints.LINE_START;
      preProcessingConstraints.fill = GridBagConstraints.HORIZONTAL;
      preProcessingConstraints.weightx = 0.0;
      preProcessingConstraints.gridx = 0;
      preProcessingConstraints.gridy = 0;

      prerotationCheckBox = new JCheckBox("Image Pre-rotation");
      prerotationCheckBox.setName("Preferences Dialog Image Prerotation Checkbox");
      prerotationCheckBox.setToolTipText(
          "<html>If checked, pre-rotate images by specified degrees.<br>0 = none, 90 = 1/4 turn counter-clockwise, 180 = flip, 270 = 1/4 turn clockwise.</html>");
      // Pattern used by the alignment and preprocessing controls. confirmSettingsChange may ask
      // once about realignment; if the user refuses, loadProperties puts every control back to the
      // stored values. While loadProperties sets this box itself, loadingFlag is true and nothing
      // is stored.
      prerotationCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              if (confirmSettingsChange())
                {
                  if (!loadingFlag)
                    {
                      currentSettings.setBoolean(PreferenceDefaults.prerotationSelectedKey,
                          prerotationCheckBox.isSelected());
                    }
                }
              else
                {
                  loadProperties();
                }
            }
        });
      prerotationCheckBox.setAlignmentX(LEFT_ALIGNMENT);
      mPreProDialogPanel.add(prerotationCheckBox, preProcessingConstraints);
      preProcessingConstraints.gridx++;

      // Only the four quarter-turn values can be chosen. loadProperties selects an equal Integer,
      // and for this non-editable combo a stored value outside these leaves the earlier selection
      // in place.
      Integer[] preRotationValues = {new Integer(0), new Integer(90), new Integer(180), new Integer(270)};
      prerotationComboBox = new JComboBox<>(preRotationValues);
      prerotationComboBox.setName("Preferences Dialog Image Prerotation ComboBox");
      prerotationComboBox.setToolTipText(prerotationCheckBox.getToolTipText());
      prerotationComboBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              if (confirmSettingsChange())
                {
                  if (!loadingFlag)
                    {
                      // The combo holds Integer items, so the cast unboxes the chosen degrees
                      // directly.
                      int thetaChangeDeg = (Integer) prerotationComboBox.getSelectedItem();
                      currentSettings.setInt(PreferenceDefaults.prerotationDegreesKey, thetaChangeDeg);
                    }
                }
              else
                {
                  loadProperties();
                }
            }
        });
      mPreProDialogPanel.add(prerotationComboBox, preProcessingConstraints);
      preProcessingConstraints.gridx++;
      preProcessingConstraints.weightx = 1.0;
      JLabel degreesLabel = new JLabel(" degrees");
      degreesLabel.setName("Preferences Dialog Degrees Label 1");
      mPreProDialogPanel.add(degreesLabel, preProcessingConstraints);

      preProcessingConstraints.weightx = 0.0;
      preProcessingConstraints.gridx = 0;
      preProcessingConstraints.gridy++;

      precropCheckBox = new JCheckBox("Image Pre-cropping");
      precropCheckBox.setName("Preferences Dialog Image Precropping Checkbox");
      precropCheckBox.setToolTipText("If checked, pre-crop images to specified bounds.");
      precropCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              // The text field is enabled or disabled before the confirmation, so it follows the
              // box's state at the moment of the click.
              boolean precrop = precropCheckBox.isSelected();
              precropField.setEnabled(precrop);
              if (confirmSettingsChange())
                {
                  if (!loadingFlag)
                    {
                      currentSettings.setBoolean(PreferenceDefaults.precropSelectedKey, precrop);
                    }
                }
              else
                {
                  loadProperties();
                }
            }
        });
      mPreProDialogPanel.add(precropCheckBox, preProcessingConstraints);
      preProcessingConstraints.gridx++;

      // This placeholder text sets the field's preferred width when the dialog is packed.
      // loadProperties replaces it with the stored bounds.
      precropField = new JTextField("xxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
      precropField.setName("Preferences Dialog Image Precropping String");
      precropField.setToolTipText(
          "Cropping bounds, specified in pixels as a comma-separated string:    width,height    or    x,y,width,height");
      precropField.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              if (confirmSettingsChange())
                {
                  if (!loadingFlag)
                    {
                      // Worked cases: an empty text stores an empty string without any check.
                      // "100,200,500,800" and "3000,2000" are stored as typed. "1,2,3" or "10,x"
                      // show the error and leave the stored bounds unchanged.
                      String s = precropField.getText().trim();
                      if ("".equals(s))
                        {
                          currentSettings.setProperty(PreferenceDefaults.precropLimitsStringKey, "");
                        }
                      else
                        {
                          int[] croppingLimits = null;
                          try
                            {
                              String[] paramStrings = s.split(",");
                              // With 2 or 4 parts, every part must parse as an integer; otherwise
                              // the exception leaves croppingLimits null and the error dialog is
                              // shown. Only 2 or 4 numbers in all are accepted, the counts the
                              // pre-crop uses.
                              if (paramStrings.length == 4 || paramStrings.length == 2)
                                {
                                  for (int i = 0; i < paramStrings.length; i++)
                                    {
                                      Integer.parseInt(paramStrings[i].trim());
                                    }
                                }
                              croppingLimits = TextUtils.parseIntArray(s);
                              if (croppingLimits.length != 4 && croppingLimits.length != 2)
                                {
                                  croppingLimits = null;
                                }
                            }
                          catch (Exception ex)
                            {
                            }
                          if (croppingLimits != null)
                            {
                              currentSettings.setProperty(PreferenceDefaults.precropLimitsStringKey, s);
                            }
                          else
                            {
                              JOptionPane.showMessageDialog(mainFrame.getDialogParent(),
                                  "Invalid cropping specification: \"" + s
                                      + "\"\nShould be a comma separated string as   x,y,width,height   \nfor example  100,200,500,800\nor as just   width,height        \nfor example  3000,2000",
                                  "Invalid cropping specification", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    }
                }
              else
                {
                  loadProperties();
                }
            }
        });
      // Leaving the field also validates and stores it, by calling the first action listener with
      // a null event. That listener never reads its event, so the null is not used.
      precropField.addFocusListener(new FocusAdapter()
        {
          public void focusLost(FocusEvent e)
            {
              precropField.getActionListeners()[0].actionPerformed(null);
            }
        });
      // Only the text field spans two columns; the width is reset so later cells take one column
      // each.
      preProcessingConstraints.gridwidth = 2;
      mPreProDialogPanel.add(precropField, preProcessingConstraints);
      preProcessingConstraints.gridwidth = 1;

      preProcessingConstraints.gridx = 0;
      preProcessingConstraints.gridy++;

      presizeCheckBox = new JCheckBox("Image Pre-sizing");
      presizeCheckBox.setName("Preferences Dialog Image Presizing Checkbox");
      presizeCheckBox.setToolTipText(
          "If checked, pre-size images to specified percent before aligning and stacking.");
      // Two keys are kept. The user scale remembers the spinner setting, and the working scale is
      // 1.0 whenever the box is off. Unchecking keeps the user scale, so checking again copies it
      // back, for example 1.5 from a spinner at 150 %.
      presizeCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              if (confirmSettingsChange())
                {
                  if (!loadingFlag)
                    {
                      currentSettings.setBoolean(PreferenceDefaults.presizeUserSettingSelectedKey,
                          presizeCheckBox.isSelected());
                      if (!presizeCheckBox.isSelected())
                        {
                          currentSettings.setFloat(PreferenceDefaults.presizeWorkingScaleKey, 1.0f);
                        }
                      else
                        {
                          currentSettings.setFloat(PreferenceDefaults.presizeWorkingScaleKey,
                              currentSettings.getFloat(PreferenceDefaults.presizeUserSettingScaleKey));
                        }
                    }
                }
              else
                {
                  loadProperties();
                }
            }
        });
      presizeCheckBox.setAlignmentX(LEFT_ALIGNMENT);
      mPreProDialogPanel.add(presizeCheckBox, preProcessingConstraints);
      preProcessingConstraints.gridx++;

      // Percent from 10 to 1000 in steps of 5. The listener divides by 100, so 150 becomes 1.5,
      // and loadProperties multiplies the stored scale by 100 to show it.
      presizeModel = new SpinnerNumberModel(100.0, 10.0, 1000.0, 5.0);
      presizeSpinner = new JSpinner(presizeModel);
      presizeSpinner.setName("Preferences Dialog Image Presizing Spinner");
      presizeSpinner.setToolTipText(presizeCheckBox.getToolTipText());
      presizeSpinner.addChangeListener(new ChangeListener()
        {
          public void stateChanged(ChangeEvent e)
            {
              if (confirmSettingsChange())
                {
                  if (!loadingFlag)
                    {
                      // The spinner writes both scales. A spinner change therefore becomes the
                      // working scale straight away, for example 250 % gives 2.5.
                      float upSizeMag = presizeModel.getNumber().floatValue() / 100.0f;
                      currentSettings.setFloat(PreferenceDefaults.presizeUserSettingScaleKey, upSizeMag);
                      currentSettings.setFloat(PreferenceDefaults.presizeWorkingScaleKey, upSizeMag);
                    }
                }
              else
                {
                  loadProperties();
                }
            }
        });
      mPreProDialogPanel.add(presizeSpinner, preProcessingConstraints);
      preProcessingConstraints.gridx++;
      preProcessingConstraints.weightx = 1.0;
      JLabel percentLabel = new JLabel(" %");
      percentLabel.setName("Preferences Dialog Pct Label 1");
      mPreProDialogPanel.add(percentLabel, preProcessingConstraints);

      preProcessingConstraints.gridy++;
      preProcessingConstraints.gridx = 0;
      preProcessingConstraints.weightx = 0.0;
      preProcessingConstraints.gridy++;
      preProcessingConstraints.gridx = 0;

      frameSkipCheckBox = new JCheckBox("Stack every N'th frame");
      frameSkipCheckBox.setName("Preferences Dialog Stacking Control Frame Skip Checkbox");
      frameSkipCheckBox.setToolTipText(
          "If checked, then align and stack only every N'th frame (1=all frames, 2=every other frame, etc.");
      // Unlike the alignment controls, this listener neither asks for confirmation nor checks a
      // loading flag. loadSettings sets the box with setSelected, which fires no action events, so
      // loading does not write back.
      frameSkipCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setBoolean(PreferenceDefaults.frameSkipSelectedKey, frameSkipCheckBox.isSelected());
            }
        });
      mPreProDialogPanel.add(frameSkipCheckBox, preProcessingConstraints);
      preProcessingConstraints.gridx++;

      frameSkipModel = new SpinnerNumberModel(1, 1, 1000, 1);
      frameSkipSpinner = new JSpinner(frameSkipModel);
      frameSkipSpinner.setName("Preferences Dialog Stacking Control Frame Skip Factor Spinner");
      frameSkipSpinner.setToolTipText(frameSkipCheckBox.getToolTipText());
      // A spinner fires change events when setValue changes its value, so the load in loadSettings
      // runs this listener and rewrites the key with the value just read.
      frameSkipSpinner.addChangeListener(new ChangeListener()
        {
          public void stateChanged(ChangeEvent e)
            {
              currentSettings.setInt(PreferenceDefaults.frameSkipFactorKey, frameSkipModel.getNumber().intValue());
            }
        });
      mPreProDialogPanel.add(frameSkipSpinner, preProcessingConstraints);

      ignoreExifOrientationCheckBox = new JCheckBox("Ignore EXIF orientation");
      ignoreExifOrientationCheckBox.setName("Preferences Dialog Ignore EXIF Orientation Checkbox");
      ignoreExifOrientationCheckBox.setToolTipText(
          "<html>If checked, ignore any EXIF orientation tags that are found in the file.<br>Selecting this option re-instates the behavior of earlier versions of ExampleStack,<br>which may be useful in processing troublesome stacks with inconsistent EXIF orientation tags.</html>");
      // Same confirmation pattern as the alignment boxes: a refused change sends every control
      // back to its stored value through loadProperties.
      ignoreExifOrientationCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              if (confirmSettingsChange())
                {
                  if (!loadingFlag)
                    {
                      currentSettings.setBoolean(PreferenceDefaults.ignoreExifOrientationKey,
                          ignoreExifOrientationCheckBox.isSelected());
                    }
                }
              else
                {
                  loadProperties();
                }
            }
        });
      preProcessingConstraints.gridy++;
      preProcessingConstraints.gridx = 0;
      preProcessingConstraints.weightx = 0.0;
      preProcessingConstraints.gridwidth = 2;
      ignoreExifOrientationCheckBox.setAlignmentX(LEFT_ALIGNMENT);
      mPreProDialogPanel.add(ignoreExifOrientationCheckBox, preProcessingConstraints);
      preProcessingConstraints.gridwidth = 1;

      addAlreadyAlignedCheckBox = new JCheckBox("Add files to existing project as already aligned");
      addAlreadyAlignedCheckBox.setName("Preferences Dialog Add New Files As Already Aligned Checkbox");
      addAlreadyAlignedCheckBox.setToolTipText(
          "<html>If checked, then assume that new files added to an existing project are already aligned.<br>This option is especially useful when converting previous outputs to inputs,<br>for example when processing slabs.</html>");
      addAlreadyAlignedCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setBoolean(PreferenceDefaults.addNewFilesAsAlreadyAlignedKey,
                  addAlreadyAlignedCheckBox.isSelected());
            }
        });
      preProcessingConstraints.gridy++;
      preProcessingConstraints.gridx = 0;
      preProcessingConstraints.weightx = 0.0;
      preProcessingConstraints.gridwidth = 2;
      addAlreadyAlignedCheckBox.setAlignmentX(LEFT_ALIGNMENT);
      mPreProDialogPanel.add(addAlreadyAlignedCheckBox, preProcessingConstraints);
      preProcessingConstraints.gridwidth = 1;

      externalTiffReaderCheckBox = new JCheckBox("Use External TIFF Reader");
      externalTiffReaderCheckBox.setName("Preferences Dialog Use External Tiff Reader Checkbox");
      externalTiffReaderCheckBox.setToolTipText(
          "<html>If checked, uses a more robust alternative to the built-in Java image reader.<br>This alternative is generally preferred on Macintosh systems because it is often much faster than the Java reader.<br>On Windows systems, the external reader is usually slower than the Java reader, but it can handle a few cases<br>that the Java reader cannot.");
      externalTiffReaderCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setBoolean(PreferenceDefaults.useExternalTiffReaderKey,
                  externalTiffReaderCheckBox.isSelected());
            }
        });
      preProcessingConstraints.gridy++;
      preProcessingConstraints.gridx = 0;
      preProcessingConstraints.weightx = 0.0;
      preProcessingConstraints.gridwidth = 2;
      externalTiffReaderCheckBox.setAlignmentX(LEFT_ALIGNMENT);
      mPreProDialogPanel.add(externalTiffReaderCheckBox, preProcessingConstraints);
      preProcessingConstraints.gridwidth = 1;

      reverseSortCheckBox = new JCheckBox("Sort new files in reverse order");
      reverseSortCheckBox.setName("Preferences Dialog Sort Reverse Order Checkbox");
      reverseSortCheckBox.setToolTipText("Sorts files in reverse order when added to project.");
      reverseSortCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setBoolean(PreferenceDefaults.sortNewFilesInReverseOrderKey,
                  reverseSortCheckBox.isSelected());
            }
        });
      preProcessingConstraints.gridy++;
      preProcessingConstraints.gridx = 0;
      preProcessingConstraints.weightx = 0.0;
      preProcessingConstraints.gridwidth = 2;
      reverseSortCheckBox.setAlignmentX(LEFT_ALIGNMENT);
      mPreProDialogPanel.add(reverseSortCheckBox, preProcessingConstraints);
      preProcessingConstraints.gridwidth = 1;
      preProcessingConstraints.gridy++;
      preProcessingConstraints.gridx = 0;

      // Dust & defects mask checkbox with its file chooser on one line
      badPixelsPanel = new LicensedPanel(SettingKeys.defectMapping);
      badPixelsPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
      badPixelsPanel.setLayout(new BoxLayout(badPixelsPanel, BoxLayout.LINE_AXIS));
      dustDefectsMaskCheckBox = new LicensedCheckBox("Use dust & defects mask", SettingKeys.defectMapping);
      dustDefectsMaskCheckBox.setName("Preferences Dialog BadPixels File Label");
      dustDefectsMaskCheckBox.setEnabled(true);
      dustDefectsMaskCheckBox.setToolTipText(
          "If checked, enables replacement of bad pixels as indicated by mask file.");
      // Selecting an unlicensed feature is undone at once, and nothing is stored; storeTrialInfo
      // is reached only by an allowed change. The other licensed boxes below use the same guard.
      dustDefectsMaskCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              if (dustDefectsMaskCheckBox.isSelected()
                  && !MainFrame.getAppContext().isFeatureEnabled(SettingKeys.defectMapping))
                {
                  dustDefectsMaskCheckBox.setSelected(false);
                  return;
                }
              boolean infillSelected = dustDefectsMaskCheckBox.isSelected();
              currentSettings.setBoolean(PreferenceDefaults.useDefectMaskKey, infillSelected);
              // With no in-fill method chosen yet, default to in-filling before aligning
              if (infillSelected && !infillAllFramesCheckBox.isSelected()
                  && !propagateGoodPixelsCheckBox.isSelected() && !avoidEdgeStreaksCheckBox.isSelected())
                {
                  infillAllFramesCheckBox.setSelected(true);
                }
              // Enables or disables the file chooser and the three in-fill options to match the
              // box.
              updateStackingControls();
              MainFrame.getAppContext().storeTrialInfo(SettingKeys.defectMapping);
            }
        });
      badPixelsPanel.add(dustDefectsMaskCheckBox);

      defectMaskFilePanel = new JPanel();
      defectMaskFilePanel.setLayout(new BoxLayout(defectMaskFilePanel, BoxLayout.LINE_AXIS));
      defectMaskLabel = new JLabel(" from file  ");
      defectMaskLabel.setName("Preferences Dialog Defect Mask Label");
      defectMaskFilePanel.add(defectMaskLabel);
      badPixelsPanel.setAlignmentX(LEFT_ALIGNMENT);
      // No listener stores this path. saveSettings reads it with getDirectory, and loadSettings
      // and Reset selected set it from the stored key.
      badPixelsFilePanel = new DirectoryChooserPanel(this.mainFrame);
      badPixelsFilePanel.setName("Preferences Dialog BadPixels File Panel");
      badPixelsFilePanel.setChooserTitle("Select image file for dust & defects mask");
      badPixelsFilePanel.setToolTipText("Image file containing pure white except black for bad pixel positions");
      badPixelsFilePanel.setFileMode();
      defectMaskFilePanel.add(badPixelsFilePanel);
      badPixelsPanel.add(defectMaskFilePanel);
      badPixelsPanel.setAlignmentX(LEFT_ALIGNMENT);
      preProcessingConstraints.gridwidth = 3;
      mPreProDialogPanel.add(badPixelsPanel, preProcessingConstraints);

      preProcessingConstraints.gridy++;
      preProcessingConstraints.gridx = 0;
      // Indented row with the three in-fill options. updateStackingControls enables them only
      // while the mask box is checked.
      JPanel badPixelOptionsPanel = new JPanel();
      badPixelOptionsPanel.setLayout(new BoxLayout(badPixelOptionsPanel, BoxLayout.LINE_AXIS));
      badPixelOptionsPanel.add(new JLabel("          "));

      infillAllFramesCheckBox = new JCheckBox("In-fill before aligning  ");
      infillAllFramesCheckBox.setName("Preferences Dialog Infill All Frames Checkbox");
      infillAllFramesCheckBox.setToolTipText(
          "<html>If checked, fix bad pixels by in-filling each source image separately.<br>If not checked, in-fill first frame and rely on propagation for all others.");
      infillAllFramesCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setBoolean(PreferenceDefaults.infillAllFramesKey, infillAllFramesCheckBox.isSelected());
            }
        });
      infillAllFramesCheckBox.setAlignmentX(LEFT_ALIGNMENT);
      badPixelOptionsPanel.add(infillAllFramesCheckBox);

      propagateGoodPixelsCheckBox = new JCheckBox("Explicitly propagate good pixels  ");
      propagateGoodPixelsCheckBox.setName("Preferences Dialog Propagate Good Pixels Checkbox");
      propagateGoodPixelsCheckBox.setToolTipText(
          "<html>If checked, propagate good pixels from one frame to the next.<br>If not checked, rely on in-filling every frame separately.</html>");
      propagateGoodPixelsCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setBoolean(PreferenceDefaults.propagateGoodPixelsKey,
                  propagateGoodPixelsCheckBox.isSelected());
            }
        });
      propagateGoodPixelsCheckBox.setAlignmentX(LEFT_ALIGNMENT);
      badPixelOptionsPanel.add(propagateGoodPixelsCheckBox);

      avoidEdgeStreaksCheckBox = new JCheckBox("Avoid edge streaks  ");
      avoidEdgeStreaksCheckBox.setName("Preferences Dialog Infill After Aligning Checkbox");
      avoidEdgeStreaksCheckBox.setToolTipText(
          "<html>If checked, avoid edge streaks by adding black border to mask and in-filling each frame separately after aligning.");
      avoidEdgeStreaksCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setBoolean(PreferenceDefaults.avoidEdgeStreaksKey, avoidEdgeStreaksCheckBox.isSelected());
            }
        });
      avoidEdgeStreaksCheckBox.setAlignmentX(LEFT_ALIGNMENT);
      badPixelOptionsPanel.add(avoidEdgeStreaksCheckBox);

      preProcessingConstraints.gridwidth = 3;
      mPreProDialogPanel.add(badPixelOptionsPanel, preProcessingConstraints);
      preProcessingConstraints.gridwidth = 1;

      // Adds one blank spacer row. A larger bound would add more spacer rows.
      for (int blanks = 0; blanks < 1; blanks++)
        {
          preProcessingConstraints.weightx = 0.0;
          preProcessingConstraints.gridy++;
          preProcessingConstraints.gridx = 0;
          mPreProDialogPanel.add(new JLabel(" "), preProcessingConstraints);
        }
      preProcessingConstraints.gridy++;
      preProcessingConstraints.gridx = 0;
      JLabel watchFolderLabel = new JLabel("Stack New Images \"watch folder\"");
      watchFolderLabel.setName("Preferences Dialog Watch Folder Label");
      mPreProDialogPanel.add(watchFolderLabel, preProcessingConstraints);
      preProcessingConstraints.gridx++;
      preProcessingConstraints.gridwidth = 3;
      // saveSettings copies this path into the settings, and loadSettings and Reset selected set
      // it back from the stored directory key.
      watchFolderChooser = new DirectoryChooserPanel(this.mainFrame);
      watchFolderChooser.setName("Preferences Dialog Watch Folder Panel");
      watchFolderChooser.setChooserTitle("Select folder to be watched for \"Stack New Images\"");
      watchFolderChooser.setToolTipText("Folder (directory) to be watched for \"Stack New Images\"");
      mPreProDialogPanel.add(watchFolderChooser, preProcessingConstraints);
      preProcessingConstraints.gridwidth = 1;
      preProcessingConstraints.gridy++;
      preProcessingConstraints.gridx = 0;

      acceptNewestAfterDelayCheckBox = new JCheckBox("Accept newest file after ");
      acceptNewestAfterDelayCheckBox.setName("Preferences Dialog Accept New File After Delay Checkbox");
      acceptNewestAfterDelayCheckBox.setToolTipText("Set this to accept the newest file after a fixed delay.");
      acceptNewestAfterDelayCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              // setSelected fires no action events, so this guard matters only for a click during
              // a load. The delay spinner needs the guard more, because its setValue does fire
              // change events.
              if (!updatingFromSettings)
                {
                  currentSettings.setBoolean(PreferenceDefaults.watchDirectoryAcceptViaDelayKey,
                      acceptNewestAfterDelayCheckBox.isSelected());
                }
            }
        });
      mPreProDialogPanel.add(acceptNewestAfterDelayCheckBox, preProcessingConstraints);
      preProcessingConstraints.gridx++;
      // Delay from 0 to 100 seconds, stored as a float.
      acceptDelayModel = new SpinnerNumberModel(10.0, 0.0, 100.0, 1.0);
      acceptDelaySpinner = new JSpinner(acceptDelayModel);
      acceptDelaySpinner.setName("Preferences Dialog Accept New File After Delay Spinner");
      acceptDelaySpinner.setToolTipText(acceptNewestAfterDelayCheckBox.getToolTipText());
      acceptDelaySpinner.addChangeListener(new ChangeListener()
        {
          public void stateChanged(ChangeEvent e)
            {
              if (!updatingFromSettings)
                {
                  currentSettings.setFloat(PreferenceDefaults.watchDirectoryAcceptViaDelaySecondsKey,
                      acceptDelayModel.getNumber().floatValue());
                }
            }
        });
      mPreProDialogPanel.add(acceptDelaySpinner, preProcessingConstraints);
      preProcessingConstraints.gridx++;
      preProcessingConstraints.weightx = 1.0;
      JLabel secondsLabel = new JLabel(" seconds");
      secondsLabel.setName("Preferences Dialog Delay Seconds Label");
      mPreProDialogPanel.add(secondsLabel, preProcessingConstraints);
      mPreProDialogPanel.setAlignmentX(LEFT_ALIGNMENT);
      mPreProDialogPanel.setAlignmentY(TOP_ALIGNMENT);
      preprocessingDisplayPanel.add(mPreProDialogPanel);

      // Alignment
      JPanel alignDisplayPanel = new JPanel();
      alignDisplayPanel.setName("Preferences Dialog Alignment Display Panel");
      alignDisplayPanel.setLayout(new BoxLayout(alignDisplayPanel, BoxLayout.PAGE_AXIS));
      mAlignmentDialogPanel = new JPanel(new GridBagLayout());
      mAlignmentDialogPanel.setName("Preferences Dialog Alignment Control Panel");
      mAlignmentDialogPanel.setBorder(new EmptyBorder(8, 8, 8, 8));
      GridBagConstraints alignmentConstraints = new GridBagConstraints();
      alignmentConstraints.anchor = GridBagConstraints.LINE_START;
      alignmentConstraints.fill = GridBagConstraints.HORIZONTAL;
      alignmentConstraints.weightx = 0.0;
      alignmentConstraints.gridx = 0;
      alignmentConstraints.gridy = 0;

      shiftXCheckBox = new JCheckBox("Shift X");
      shiftXCheckBox.setName("Preferences Dialog Alignment Shift X Checkbox");
      shiftXCheckBox.setToolTipText("If checked, detect and correct for horizontal shift between frames.");
      shiftXCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              if (confirmSettingsChange())
                {
                  if (!loadingFlag)
                    {
                      currentSettings.setBoolean(PreferenceDefaults.allowShiftXKey, shiftXCheckBox.isSelected());
                    }
                }
              else
                {
                  loadProperties();
                }
            }
        });
      shiftXCheckBox.setAlignmentX(LEFT_ALIGNMENT);
      mAlignmentDialogPanel.add(shiftXCheckBox, alignmentConstraints);
      alignmentConstraints.gridx++;
      // Largest allowed shift, 0 to 100 percent, stored as a float under the shift-X key.
      // loadProperties shows it again through getDouble.
      shiftXModel = new SpinnerNumberModel(5.0, 0.0, 100.0, 1.0);
      shiftXSpinner = new JSpinner(shiftXModel);
      shiftXSpinner.setName("Preferences Dialog Alignment Shift X Spinner");
      shiftXSpinner.addChangeListener(new ChangeListener()
        {
          public void stateChanged(ChangeEvent e)
            {
              if (confirmSettingsChange())
                {
                  if (!loadingFlag)
                    {
                      currentSettings.setFloat(PreferenceDefaults.maxRelPctShiftXKey,
                          shiftXModel.getNumber().floatValue());
                    }
                }
              else
                {
                  loadProperties();
                }
            }
        });
      mAlignmentDialogPanel.add(shiftXSpinner, alignmentConstraints);
      alignmentConstraints.gridx++;
      alignmentConstraints.weightx = 1.0;
      mAlignmentDialogPanel.add(new JLabel(" %"), alignmentConstraints);
      alignmentConstraints.weightx = 0.0;
      alignmentConstraints.gridx = 0;
      alignmentConstraints.gridy++;

      shiftYCheckBox = new JCheckBox("Shift Y");
      shiftYCheckBox.setName("Preferences Dialog Alignment Shift Y Checkbox");
      shiftYCheckBox.setToolTipText("If checked, detect and correct for vertical shift between frames.");
      shiftYCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              if (confirmSettingsChange())
                {
                  if (!loadingFlag)
                    {
                      currentSettings.setBoolean(PreferenceDefaults.allowShiftYKey, shiftYCheckBox.isSelected());
                    }
                }
              else
                {
                  loadProperties();
                }
            }
        });
      shiftYCheckBox.setAlignmentX(LEFT_ALIGNMENT);
      mAlignmentDialogPanel.add(shiftYCheckBox, alignmentConstraints);
      alignmentConstraints.gridx++;
      shiftYModel = new SpinnerNumberModel(5.0, 0.0, 100.0, 1.0);
      shiftYSpinner = new JSpinner(shiftYModel);
      shiftYSpinner.setName("Preferences Dialog Alignment Shift Y Spinner");
      shiftYSpinner.addChangeListener(new ChangeListener()
        {
          public void stateChanged(ChangeEvent e)
            {
              if (confirmSettingsChange())
                {
                  if (!loadingFlag)
                    {
                      currentSettings.setFloat(PreferenceDefaults.maxRelPctShiftYKey,
                          shiftYModel.getNumber().floatValue());
                    }
                }
              else
                {
                  loadProperties();
                }
            }
        });
      mAlignmentDialogPanel.add(shiftYSpinner, alignmentConstraints);
      alignmentConstraints.gridx++;
      alignmentConstraints.weightx = 1.0;
      mAlignmentDialogPanel.add(new JLabel(" %"), alignmentConstraints);
      alignmentConstraints.weightx = 0.0;
      alignmentConstraints.gridx = 0;
      alignmentConstraints.gridy++;

      scaleCheckBox = new JCheckBox("Scale");
      scaleCheckBox.setName("Preferences Dialog Alignment Scale Checkbox");
      scaleCheckBox.setToolTipText("If checked, detect and correct for scale changes between frames.");
      scaleCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              if (confirmSettingsChange())
                {
                  if (!loadingFlag)
                    {
                      currentSettings.setBoolean(PreferenceDefaults.allowScaleKey, scaleCheckBox.isSelected());
                    }
                }
              else
                {
                  loadProperties();
                }
            }
        });
      scaleCheckBox.setAlignmentX(LEFT_ALIGNMENT);
      mAlignmentDialogPanel.add(scaleCheckBox, alignmentConstraints);
      alignmentConstraints.gridx++;
      // Largest scale change allowed, 0 to 100 percent, stored the same way as the shift limits.
      scaleModel = new SpinnerNumberModel(5.0, 0.0, 100.0, 1.0);
      scaleSpinner = new JSpinner(scaleModel);
      scaleSpinner.setName("Preferences Dialog Alignment Scale Spinner");
      scaleSpinner.addChangeListener(new ChangeListener()
        {
          public void stateChanged(ChangeEvent e)
            {
              if (confirmSettingsChange())
                {
                  if (!loadingFlag)
                    {
                      currentSettings.setFloat(PreferenceDefaults.maxRelPctScaleKey,
                          scaleModel.getNumber().floatValue());
                    }
                }
              else
                {
                  loadProperties();
                }
            }
        });
      mAlignmentDialogPanel.add(scaleSpinner, alignmentConstraints);
      alignmentConstraints.gridx++;
      alignmentConstraints.weightx = 1.0;
      mAlignmentDialogPanel.add(new JLabel(" %"), alignmentConstraints);
      alignmentConstraints.weightx = 0.0;
      alignmentConstraints.gridx = 0;
      alignmentConstraints.gridy++;

      rotationCheckBox = new JCheckBox("Rotation");
      rotationCheckBox.setName("Preferences Dialog Alignment Rotation Checkbox");
      rotationCheckBox.setToolTipText("If checked, detect and correct for image rotation between frames.");
      rotationCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              if (confirmSettingsChange())
                {
                  if (!loadingFlag)
                    {
                      currentSettings.setBoolean(PreferenceDefaults.allowRotationKey, rotationCheckBox.isSelected());
                    }
                }
              else
                {
                  loadProperties();
                }
            }
        });
      rotationCheckBox.setAlignmentX(LEFT_ALIGNMENT);
      mAlignmentDialogPanel.add(rotationCheckBox, alignmentConstraints);
      alignmentConstraints.gridx++;
      // Rotation limit from 0 to 360 degrees in steps of 1.
      rotationModel = new SpinnerNumberModel(0.0, 0.0, 360.0, 1.0);
      rotationSpinner = new JSpinner(rotationModel);
      rotationSpinner.setName("Preferences Dialog Alignment Rotation Spinner");
      rotationSpinner.addChangeListener(new ChangeListener()
        {
          public void stateChanged(ChangeEvent e)
            {
              if (confirmSettingsChange())
                {
                  if (!loadingFlag)
                    {
                      currentSettings.setFloat(PreferenceDefaults.maxRelDegRotationKey,
                          rotationModel.getNumber().floatValue());
                    }
                }
              else
                {
                  loadProperties();
                }
            }
        });
      mAlignmentDialogPanel.add(rotationSpinner, alignmentConstraints);
      alignmentConstraints.gridx++;
      alignmentConstraints.weightx = 1.0;
      JLabel rotationDegreesLabel = new JLabel(" degrees");
      rotationDegreesLabel.setAlignmentX(LEFT_ALIGNMENT);
      mAlignmentDialogPanel.add(rotationDegreesLabel, alignmentConstraints);
      alignmentConstraints.weightx = 0.0;
      alignmentConstraints.gridx = 0;
      alignmentConstraints.gridy++;

      brightnessCheckBox = new JCheckBox("Brightness");
      brightnessCheckBox.setName("Preferences Dialog Alignment Brightness Checkbox");
      brightnessCheckBox.setToolTipText("If checked, detect and correct for brightness differences between frames.");
      brightnessCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              if (confirmSettingsChange())
                {
                  if (!loadingFlag)
                    {
                      currentSettings.setBoolean(PreferenceDefaults.correctBrightnessKey,
                          brightnessCheckBox.isSelected());
                    }
                }
              else
                {
                  loadProperties();
                }
            }
        });
      brightnessCheckBox.setAlignmentX(LEFT_ALIGNMENT);
      mAlignmentDialogPanel.add(brightnessCheckBox, alignmentConstraints);
      alignmentConstraints.gridx++;
      // Empty labels fill the spinner and unit columns, so this row keeps the three-column grid of
      // the rows above.
      mAlignmentDialogPanel.add(new JLabel(""), alignmentConstraints);
      alignmentConstraints.gridx++;
      alignmentConstraints.weightx = 1.0;
      mAlignmentDialogPanel.add(new JLabel(""), alignmentConstraints);
      alignmentConstraints.weightx = 0.0;
      alignmentConstraints.gridx = 0;
      alignmentConstraints.gridy++;

      automaticOrderCheckBox = new JCheckBox("Automatic order");
      automaticOrderCheckBox.setName("Preferences Dialog Alignment Automatic Order Checkbox");
      automaticOrderCheckBox.setToolTipText(
          "If checked, automatically reverse order as needed to start with narrowest field of view.");
      automaticOrderCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              if (confirmSettingsChange())
                {
                  if (!loadingFlag)
                    {
                      currentSettings.setBoolean(PreferenceDefaults.orderAutomaticKey,
                          automaticOrderCheckBox.isSelected());
                    }
                }
              else
                {
                  loadProperties();
                }
            }
        });
      automaticOrderCheckBox.setAlignmentX(LEFT_ALIGNMENT);
      mAlignmentDialogPanel.add(automaticOrderCheckBox, alignmentConstraints);
      alignmentConstraints.gridx++;
      mAlignmentDialogPanel.add(new JLabel(""), alignmentConstraints);
      alignmentConstraints.gridx++;
      alignmentConstraints.weightx = 1.0;
      mAlignmentDialogPanel.add(new JLabel(""), alignmentConstraints);
      alignmentConstraints.weightx = 0.0;
      alignmentConstraints.gridx = 0;
      alignmentConstraints.gridy++;
      mAlignmentDialogPanel.add(new JLabel(" "), alignmentConstraints);

      JButton defaultsButton = new JButton("Reset to Default");
      defaultsButton.setName("Preferences Dialog Alignment Defaults Button");
      defaultsButton.setToolTipText("Resets these alignment parameters to their default values");
      // Removing the keys makes currentSettings fall back to its defaults, and loadProperties then
      // shows those defaults. This list must cover every key the alignment controls write; a key
      // missing here would keep its edited value.
      defaultsButton.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              if (confirmSettingsChange())
                {
                  currentSettings.remove(PreferenceDefaults.allowShiftXKey);
                  currentSettings.remove(PreferenceDefaults.maxRelPctShiftXKey);
                  currentSettings.remove(PreferenceDefaults.allowShiftYKey);
                  currentSettings.remove(PreferenceDefaults.maxRelPctShiftYKey);
                  currentSettings.remove(PreferenceDefaults.allowScaleKey);
                  currentSettings.remove(PreferenceDefaults.maxRelPctScaleKey);
                  currentSettings.remove(PreferenceDefaults.allowRotationKey);
                  currentSettings.remove(PreferenceDefaults.maxRelDegRotationKey);
                  currentSettings.remove(PreferenceDefaults.correctBrightnessKey);
                  currentSettings.remove(PreferenceDefaults.orderAutomaticKey);
                  currentSettings.remove(PreferenceDefaults.forceAllAlignAgainstFirstKey);
                  loadProperties();
                }
            }
        });
      alignmentConstraints.weightx = 0.0;
      alignmentConstraints.gridx = 0;
      alignmentConstraints.gridy++;
      mAlignmentDialogPanel.add(defaultsButton, alignmentConstraints);
      mAlignmentDialogPanel.setAlignmentX(LEFT_ALIGNMENT);
      mAlignmentDialogPanel.setAlignmentY(TOP_ALIGNMENT);
      alignDisplayPanel.add(mAlignmentDialogPanel);
      alignDisplayPanel.add(new JSeparator(JSeparator.HORIZONTAL));

      // Interpolators
      JPanel interpolatorsWrapPanel = new JPanel(new GridBagLayout());
      interpolatorsWrapPanel.setName("Preferences Dialog Interpolators Control Panel");
      GridBagConstraints interpolatorsConstraints = new GridBagConstraints();
      interpolatorsConstraints.anchor = GridBagConstraints.LINE_START;
      interpolatorsConstraints.fill = GridBagConstraints.HORIZONTAL;
      interpolatorsConstraints.weightx = 0.0;
      interpolatorsConstraints.gridx = 0;
      interpolatorsConstraints.gridy = 0;

      advancedInterpolatorsCheckBox = new LicensedCheckBox("Advanced interpolators", SettingKeys.useAdvancedInterpolators);
      advancedInterpolatorsCheckBox.setName("Preferences Dialog Use Advanced Interpolators Checkbox");
      advancedInterpolatorsCheckBox.setToolTipText(
          "If checked, show and allow selection of advanced interpolation methods.");
      // This only stores the choice and shows or hides the combo row. The license check happens in
      // the combo's own listener.
      advancedInterpolatorsCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setBoolean(PreferenceDefaults.interpolatorShowAdvancedKey,
                  advancedInterpolatorsCheckBox.isSelected());
              advancedPanel.setVisible(advancedInterpolatorsCheckBox.isSelected());
            }
        });
      interpolatorsWrapPanel.add(advancedInterpolatorsCheckBox, interpolatorsConstraints);
      interpolatorsConstraints.gridx = 0;
      interpolatorsConstraints.gridy++;
      interpolatorsConstraints.weightx = 1.0;
      interpolatorsWrapPanel.add(new JLabel(""), interpolatorsConstraints);

      this.advancedPanel = new JPanel(new GridBagLayout());
      this.advancedPanel.setName("Preferences Dialog Interpolator Combo Boxes Panel");
      GridBagConstraints comboConstraints = new GridBagConstraints();
      comboConstraints.anchor = GridBagConstraints.LINE_START;
      comboConstraints.fill = GridBagConstraints.HORIZONTAL;
      comboConstraints.weightx = 0.0;
      comboConstraints.gridx = 0;
      comboConstraints.gridy = 0;

      // Stored names for the rendering combo, turned into shown labels by localize. Each chosen
      // label is turned back into a stored name with delocalize before it is saved.
      String[] interpolatorNames = {PreferenceDefaults.spline4x4Value, PreferenceDefaults.spline6x6Value,
          PreferenceDefaults.lanczos4x4Value, PreferenceDefaults.lanczos6x6Value,
          PreferenceDefaults.lanczos8x8Value, PreferenceDefaults.lanczos10x10Value,
          PreferenceDefaults.lanczos12x12Value, PreferenceDefaults.lanczos14x14Value,
          PreferenceDefaults.lanczos16x16Value, PreferenceDefaults.lanczos3La4x4Value,
          PreferenceDefaults.lanczos8La4x4Value, PreferenceDefaults.cubicAValue,
          PreferenceDefaults.nearestNeighborValue};
      for (int i = 0; i < interpolatorNames.length; i++)
        {
          interpolatorNames[i] = localize(interpolatorNames[i]);
        }
      this.advancedPanel.add(new JLabel("              Rendering      "), comboConstraints);
      comboConstraints.gridx++;
      renderingInterpolatorComboBox = new JComboBox<>(interpolatorNames);
      renderingInterpolatorComboBox.setName("Preferences Dialog Interpolator For Rendering ComboBox");
      // editable so that an arbitrary cubic A factor can be entered
      renderingInterpolatorComboBox.setEditable(true);
      // Index 0 is the only choice allowed without the advanced-interpolator feature; any other
      // choice snaps back to it. delocalize gives null when the shown text matches no label and
      // does not start with the cubic-A title.
      renderingInterpolatorComboBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              if (!loadingFlag)
                {
                  if (renderingInterpolatorComboBox.getSelectedIndex() != 0
                      && !MainFrame.getAppContext().isFeatureEnabled(SettingKeys.useAdvancedInterpolators))
                    {
                      renderingInterpolatorComboBox.setSelectedIndex(0);
                      return;
                    }
                  String item = renderingInterpolatorComboBox.getSelectedItem().toString();
                  String interpolatorName = delocalize(item);
                  System.out.println("interpolatorName = " + interpolatorName);
                  if (interpolatorName == null)
                    {
                      JOptionPane.showMessageDialog(mainFrame.getDialogParent(),
                          "The interpolator name \"" + item + "\" is not recognized.", "Unrecognized interpolator",
                          JOptionPane.ERROR_MESSAGE);
                      return;
                    }
                  // Example: typing "CubicA, param=-0.75" delocalizes to the prefix followed by
                  // "-0.75", which parses and lies within -3 to 0. "-4" or "abc" after the title
                  // raise NumberFormatException, which shows the error and stores nothing.
                  if (interpolatorName.startsWith(PreferenceDefaults.cubicAPrefixValue))
                    {
                      String valueAfterPrefix = interpolatorName.substring(PreferenceDefaults.cubicAPrefixValue.length());
                      try
                        {
                          double a = Double.parseDouble(valueAfterPrefix);
                          if (a < -3.0 || a > 0.0)
                            {
                              throw new NumberFormatException("Value out of range");
                            }
                          // replace the existing cubic A entry by the newly entered one
                          MutableComboBoxModel cbm = (MutableComboBoxModel) renderingInterpolatorComboBox.getModel();
                          // The typed text replaces the old cubic entry. Inserting at i pushes the
                          // old entry to i + 1, which is then removed, so the list keeps one cubic
                          // entry at the same position.
                          for (int i = 0; i < cbm.getSize(); i++)
                            {
                              if (delocalize(cbm.getElementAt(i).toString())
                                  .startsWith(PreferenceDefaults.cubicAPrefixValue))
                                {
                                  cbm.insertElementAt(item, i);
                                  cbm.removeElementAt(i + 1);
                                  break;
                                }
                            }
                        }
                      catch (NumberFormatException ex)
                        {
                          JOptionPane.showMessageDialog(mainFrame.getDialogParent(),
                              "Value must be a number, typically around -0.5 to -1.2", "Illegal value",
                              JOptionPane.ERROR_MESSAGE);
                          return;
                        }
                      currentSettings.setProperty(PreferenceDefaults.renderingSelectionKey, interpolatorName);
                    }
                  currentSettings.setProperty(PreferenceDefaults.renderingSelectionKey, interpolatorName);
                  // Only a non-default choice records a trial of the feature.
                  if (renderingInterpolatorComboBox.getSelectedIndex() != 0)
                    {
                      MainFrame.getAppContext().storeTrialInfo(SettingKeys.useAdvancedInterpolators);
                    }
                }
            }
        });
      this.advancedPanel.add(renderingInterpolatorComboBox, comboConstraints);
      comboConstraints.gridx++;
      comboConstraints.weightx = 1.0;
      this.advancedPanel.add(new JLabel(""), comboConstraints);
      this.advancedPanel.setAlignmentX(LEFT_ALIGNMENT);
      this.advancedPanel.setAlignmentY(TOP_ALIGNMENT);
      interpolatorsWrapPanel.add(this.advancedPanel, interpolatorsConstraints);
      interpolatorsWrapPanel.setAlignmentX(LEFT_ALIGNMENT);
      interpolatorsWrapPanel.setAlignmentY(TOP_ALIGNMENT);

      // Sets the combo 30 pixels wider than the preferred size it computed from its longest label.
      Dimension mSize = renderingInterpolatorComboBox.getPreferredSize();
      System.out.println("mInterpolatorComboBoxForRendering preferred size = "
          + renderingInterpolatorComboBox.getPreferredSize());
      if (mSize != null)
        {
          Dimension newSize = new Dimension((int) mSize.getWidth() + 30, (int) mSize.getHeight());
          renderingInterpolatorComboBox.setPreferredSize(newSize);
          renderingInterpolatorComboBox.setSize(newSize);
        }
      alignDisplayPanel.add(interpolatorsWrapPanel);

      alignAgainstFirstFrameCheckBox = new JCheckBox("Align each frame against first frame separately");
      alignAgainstFirstFrameCheckBox.setName("Preferences Dialog Alignment Align Against First Frame Checkbox");
      alignAgainstFirstFrameCheckBox.setToolTipText(
          "<html>If checked, align each frame against first frame separately, instead of against previous frame.<br>This will prevent accumulating errors when using alignment to optically measure small lateral movements.");
      alignAgainstFirstFrameCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              if (confirmSettingsChange())
                {
                  if (!loadingFlag)
                    {
                      currentSettings.setBoolean(PreferenceDefaults.forceAllAlignAgainstFirstKey,
                          alignAgainstFirstFrameCheckBox.isSelected());
                    }
                }
              else
                {
                  loadProperties();
                }
            }
        });
      alignAgainstFirstFrameCheckBox.setAlignmentX(LEFT_ALIGNMENT);
      alignDisplayPanel.add(alignAgainstFirstFrameCheckBox);

      // Turns on the adjustment-parameters file kept in the project folder; the box stores its
      // state directly.
      autoExportCheckBox = new LicensedCheckBox("Automatically maintain export file inside project folder",
          SettingKeys.exportAdjustmentParameters);
      autoExportCheckBox.setName("Preferences Dialog Alignment AutoExport Checkbox");
      autoExportCheckBox.setToolTipText(
          "<html>If checked, automatically maintain adjustment parameters as AdjustmentParameters.txt file inside project folder,<br>writing this file when project is saved, and reading it when project is opened.<br>File contains tab-separated values in local format, suitable for loading into Excel.</html>");
      autoExportCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setBoolean(PreferenceDefaults.autoTsvFileKey, autoExportCheckBox.isSelected());
            }
        });
      autoExportCheckBox.setAlignmentX(LEFT_ALIGNMENT);
      alignDisplayPanel.add(autoExportCheckBox);
      alignDisplayPanel.add(new JLabel(" "));

      // PMax
      pyramidPanel = new JPanel();
      pyramidPanel.setName("Preferences Dialog Pyramid Control Panel");
      pyramidPanel.setLayout(new BoxLayout(pyramidPanel, BoxLayout.PAGE_AXIS));
      pyramidPanel.setBorder(new EmptyBorder(8, 8, 8, 8));

      gritSuppressionCheckBox = new JCheckBox("Grit Suppression");
      gritSuppressionCheckBox.setName("Preferences Dialog Pyramid Grit Suppression Checkbox");
      gritSuppressionCheckBox.setToolTipText(
          "If checked, use grit suppression algorithm to reduce noise and pixellation.");
      // Stored as a method number: 1 when checked and 0 otherwise. loadSettings checks for exactly
      // 1, so any other stored number shows unchecked.
      gritSuppressionCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              boolean suppressGrit = gritSuppressionCheckBox.isSelected();
              int suppressionMethod = 0;
              if (suppressGrit)
                {
                  suppressionMethod = 1;
                }
              currentSettings.setInt(PreferenceDefaults.gritSuppressionMethodKey, suppressionMethod);
            }
        });
      pyramidPanel.add(gritSuppressionCheckBox);

      retainUdrCheckBox = new JCheckBox("Retain UDR Image");
      retainUdrCheckBox.setName("Preferences Dialog Pyramid Retain UDR Image Checkbox");
      retainUdrCheckBox.setToolTipText("If checked, retain the UDR image (Unrestricted Dynamic Range).");
      // The two UDR boxes exclude each other. Checking one clears the other, both on screen and in
      // the settings; unchecking one leaves the other alone.
      retainUdrCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              boolean retainUdr = retainUdrCheckBox.isSelected();
              currentSettings.setBoolean(PreferenceDefaults.retainUdrImageKey, retainUdr);
              if (retainUdr)
                {
                  retainOnlyUdrCheckBox.setSelected(false);
                  currentSettings.setBoolean(PreferenceDefaults.retainOnlyUdrImageKey, false);
                }
            }
        });
      pyramidPanel.add(retainUdrCheckBox);

      retainOnlyUdrCheckBox = new JCheckBox("Retain Only UDR Image");
      retainOnlyUdrCheckBox.setName("Preferences Dialog Pyramid Retain UDR Image Checkbox");
      retainOnlyUdrCheckBox.setToolTipText(
          "If checked, retain only the UDR image (Unrestricted Dynamic Range); do not retain the normal PMax image.");
      retainOnlyUdrCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              boolean retainOnlyUdr = retainOnlyUdrCheckBox.isSelected();
              currentSettings.setBoolean(PreferenceDefaults.retainOnlyUdrImageKey, retainOnlyUdr);
              if (retainOnlyUdr)
                {
                  retainUdrCheckBox.setSelected(false);
                  currentSettings.setBoolean(PreferenceDefaults.retainUdrImageKey, false);
                }
            }
        });
      pyramidPanel.add(retainOnlyUdrCheckBox);

      useAllChannelsCheckBox = new JCheckBox("Use All Color Channels In Decisions");
      useAllChannelsCheckBox.setName("Preferences Dialog Pyramid Use All Color Channels Checkbox");
      useAllChannelsCheckBox.setToolTipText(
          "<html>If checked, use all 3 color channels in visibility decisions, instead of just luminance.<br>This may improve the quality of rendering, in exchange for slower operation and in some cases increased memory usage.</html>");
      useAllChannelsCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              boolean useAllChannels = useAllChannelsCheckBox.isSelected();
              currentSettings.setBoolean(PreferenceDefaults.pyramidUseAllChannelsKey, useAllChannels);
            }
        });
      pyramidPanel.add(useAllChannelsCheckBox);

      // DMap
      depthMapPanel = new JPanel(new BorderLayout());
      depthMapPanel.setName("Preferences Dialog Depth Map Control Panel");
      depthMapComponentsPanel = new JPanel();
      depthMapComponentsPanel.setName("Preferences Dialog Depth Map Control Components Panel");
      depthMapComponentsPanel.setLayout(new BoxLayout(depthMapComponentsPanel, BoxLayout.PAGE_AXIS));
      mDMapScroller = new JScrollPane(depthMapComponentsPanel);
      mDMapScroller.setMaximumSize(new Dimension(1000, 350));
      depthMapPanel.add(mDMapScroller, BorderLayout.CENTER);
      depthMapPanel.setPreferredSize(new Dimension(5, 5));
      depthMapComponentsPanel.setBorder(new EmptyBorder(8, 8, 8, 8));

      JPanel resetDMapButtonHolder = new JPanel();
      resetDMapButtonHolder.setLayout(new BoxLayout(resetDMapButtonHolder, BoxLayout.LINE_AXIS));
      resetDMapButtonHolder.setAlignmentX(LEFT_ALIGNMENT);
      JButton resetDMapButton = new JButton("Reset to Default");
      resetDMapButton.setName("Preferences Dialog Depth Map Defaults Button");
      resetDMapButton.setToolTipText("Resets these DMap parameters to their default values");
      resetDMapButtonHolder.add(Box.createHorizontalGlue());
      resetDMapButtonHolder.add(resetDMapButton);
      resetDMapButtonHolder.add(Box.createHorizontalGlue());
      depthMapComponentsPanel.add(resetDMapButtonHolder);
      // Removes the DMap keys so they fall back to defaults. It blanks both path fields, since
      // saveSettings would otherwise copy their old text back, then refreshes the page with
      // loadPerformanceSettings.
      resetDMapButton.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.remove(PreferenceDefaults.estimationRadiusKey);
              currentSettings.remove(PreferenceDefaults.smoothingRadiusKey);
              currentSettings.remove(PreferenceDefaults.contrastThresholdPercentileKey);
              currentSettings.remove(PreferenceDefaults.contrastThresholdLevelKey);
              currentSettings.remove(PreferenceDefaults.useFixedContrastThresholdPercentileKey);
              currentSettings.remove(PreferenceDefaults.useFixedContrastThresholdLevelKey);
              currentSettings.remove(PreferenceDefaults.saveUsedPixelImagesKey);
              currentSettings.remove(PreferenceDefaults.usedPixelFractionThresholdKey);
              currentSettings.remove(PreferenceDefaults.externalMaskFileKey);
              currentSettings.remove(PreferenceDefaults.useExternalMaskFileKey);
              currentSettings.remove(PreferenceDefaults.saveDepthMapImageKey);
              currentSettings.remove(PreferenceDefaults.saveDepthMapImageDirectoryKey);
              currentSettings.remove(PreferenceDefaults.thresholdMaskColorKey);
              externalMaskChooser.setPathText("");
              depthMapFolderChooser.setPathText("");
              loadPerformanceSettings();
            }
        });

      depthMapComponentsPanel.add(new JLabel("Estimation Radius"));
      // Radius from 0 to 100 pixels, snapped to whole ticks, with 5 as the initial value.
      estimationRadiusSlider = new JSlider(0, 100, 5);
      estimationRadiusSlider.setName("Preferences Dialog Depth Map Radius Slider");
      estimationRadiusSlider.setPaintTicks(true);
      estimationRadiusSlider.setPaintLabels(true);
      estimationRadiusSlider.setSnapToTicks(true);
      estimationRadiusSlider.setMajorTickSpacing(5);
      estimationRadiusSlider.setMinorTickSpacing(1);
      estimationRadiusSlider.setAlignmentX(LEFT_ALIGNMENT);
      estimationRadiusSlider.setBorder(new EmptyBorder(0, 8, 15, 8));
      // Moving the estimation radius sets the smoothing radius to half of it, rounded down; for
      // example 15 gives 7. loadPerformanceSettings sets the smoothing slider after this one, so a
      // stored smoothing radius still wins when the page is refreshed.
      estimationRadiusSlider.addChangeListener(new ChangeListener()
        {
          public void stateChanged(ChangeEvent e)
            {
              int radius = estimationRadiusSlider.getValue();
              currentSettings.setInt(PreferenceDefaults.estimationRadiusKey, radius);
              if (!updatingFromSettings)
                {
                  smoothingRadiusSlider.setValue(radius / 2);
                }
            }
        });
      estimationRadiusSlider.setToolTipText("Sets the radius for depth estimation.  Units are pixels.");
      depthMapComponentsPanel.add(estimationRadiusSlider);

      depthMapComponentsPanel.add(new JLabel("Smoothing Radius"));
      smoothingRadiusSlider = new JSlider(0, 50, 2);
      smoothingRadiusSlider.setName("Preferences Dialog Depth Map Smoothing Slider");
      smoothingRadiusSlider.setPaintTicks(true);
      smoothingRadiusSlider.setPaintLabels(true);
      smoothingRadiusSlider.setSnapToTicks(true);
      smoothingRadiusSlider.setMajorTickSpacing(5);
      smoothingRadiusSlider.setMinorTickSpacing(1);
      smoothingRadiusSlider.setAlignmentX(LEFT_ALIGNMENT);
      smoothingRadiusSlider.setBorder(new EmptyBorder(0, 8, 15, 8));
      smoothingRadiusSlider.addChangeListener(new ChangeListener()
        {
          public void stateChanged(ChangeEvent e)
            {
              currentSettings.setInt(PreferenceDefaults.smoothingRadiusKey, smoothingRadiusSlider.getValue());
            }
        });
      smoothingRadiusSlider.setToolTipText("Sets the radius for smoothing of the depth map.  Units are pixels.");
      depthMapComponentsPanel.add(smoothingRadiusSlider);

      cacheDMapPass1CheckBox = new LicensedCheckBox("Cache DMap pass 1 info for faster work with multiple thresholds",
          SettingKeys.dmapCachePass1Info);
      cacheDMapPass1CheckBox.setEnabled(true);
      cacheDMapPass1CheckBox.setToolTipText(
          "Saves results from pass 1 of DMap, so that another DMap with same selections can skip pass 1.");
      // After the license check, the choice is stored and a trial is recorded.
      cacheDMapPass1CheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              if (cacheDMapPass1CheckBox.isSelected()
                  && !MainFrame.getAppContext().isFeatureEnabled(SettingKeys.dmapCachePass1Info))
                {
                  cacheDMapPass1CheckBox.setSelected(false);
                  return;
                }
              currentSettings.setBoolean(PreferenceDefaults.cachePass1InfoKey, cacheDMapPass1CheckBox.isSelected());
              MainFrame.getAppContext().storeTrialInfo(SettingKeys.dmapCachePass1Info);
            }
        });
      depthMapComponentsPanel.add(cacheDMapPass1CheckBox);

      useFixedContrastCheckBox = new JCheckBox("Use preset contrast threshold");
      useFixedContrastCheckBox.setName("Preferences Dialog Use Fixed Contrast Threshold Checkbox");
      // Checking the box picks the fixed-level mode, not the percentile mode, and unchecking
      // clears both. loadPerformanceSettings then sets the radios and enables the matching input
      // from these two keys.
      useFixedContrastCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              if (useFixedContrastCheckBox.isSelected())
                {
                  currentSettings.setBoolean(PreferenceDefaults.useFixedContrastThresholdPercentileKey, false);
                  currentSettings.setBoolean(PreferenceDefaults.useFixedContrastThresholdLevelKey, true);
                }
              else
                {
                  currentSettings.setBoolean(PreferenceDefaults.useFixedContrastThresholdPercentileKey, false);
                  currentSettings.setBoolean(PreferenceDefaults.useFixedContrastThresholdLevelKey, false);
                }
              loadPerformanceSettings();
            }
        });
      depthMapComponentsPanel.add(useFixedContrastCheckBox);

      JPanel percentileHolder = new JPanel();
      percentileHolder.setName("Preferences Dialog Contrast Fixed Percentile Panel");
      percentileHolder.setBorder(new EmptyBorder(0, 30, 0, 0));
      percentileHolder.setLayout(new BoxLayout(percentileHolder, BoxLayout.LINE_AXIS));
      fixedPercentileRadio = new JRadioButton("");
      fixedPercentileRadio.setName("Preferences Dialog Use Fixed Contrast Percentile Button");
      // The two mode radios are in no ButtonGroup. They stay exclusive because each listener
      // writes both keys and loadPerformanceSettings then reselects the radios from them.
      fixedPercentileRadio.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              if (fixedPercentileRadio.isSelected())
                {
                  currentSettings.setBoolean(PreferenceDefaults.useFixedContrastThresholdPercentileKey, true);
                  currentSettings.setBoolean(PreferenceDefaults.useFixedContrastThresholdLevelKey, false);
                }
              loadPerformanceSettings();
            }
        });
      percentileHolder.add(fixedPercentileRadio);
      contrastPanel = new ContrastPanel(this.mainFrame);
      contrastPanel.setName("Preferences Dialog Contrast Threshold Widget");
      // The percentile is read back through the panel and stored on every slider move, then the
      // page is refreshed.
      contrastPanel.getSlider().addChangeListener(new ChangeListener()
        {
          public void stateChanged(ChangeEvent e)
            {
              currentSettings.setFloat(PreferenceDefaults.contrastThresholdPercentileKey,
                  contrastPanel.readPercentile());
              loadPerformanceSettings();
            }
        });
      percentileHolder.add(contrastPanel);
      percentileHolder.setAlignmentX(LEFT_ALIGNMENT);
      depthMapComponentsPanel.add(percentileHolder);

      JPanel levelHolder = new JPanel();
      levelHolder.setName("Preferences Dialog Contrast Fixed Lavel Panel");
      levelHolder.setBorder(new EmptyBorder(0, 30, 0, 0));
      levelHolder.setLayout(new BoxLayout(levelHolder, BoxLayout.LINE_AXIS));
      fixedLevelRadio = new JRadioButton("");
      fixedLevelRadio.setName("Preferences Dialog use Fixed Contrast Level Button");
      fixedLevelRadio.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              if (fixedLevelRadio.isSelected())
                {
                  currentSettings.setBoolean(PreferenceDefaults.useFixedContrastThresholdPercentileKey, false);
                  currentSettings.setBoolean(PreferenceDefaults.useFixedContrastThresholdLevelKey, true);
                }
              loadPerformanceSettings();
            }
        });
      levelHolder.add(fixedLevelRadio);
      contrastLevelLabel = new JLabel("Level: ");
      levelHolder.add(contrastLevelLabel);
      // Up to 100 fraction digits, so a typed level is not rounded when it is shown.
      NumberFormat levelFormat = NumberFormat.getInstance();
      levelFormat.setMaximumFractionDigits(100);
      contrastLevelField = new JFormattedTextField(levelFormat);
      contrastLevelField.setName("Preferences Dialog Contrast Fixed Level Field");
      contrastLevelField.setValue(new Float(0.0F));
      // setValue fires this listener too, including the call inside loadPerformanceSettings. The
      // repeat stores the same level and refreshes once more; setting a value equal to the one
      // shown fires no further event, so the chain ends.
      contrastLevelField.addPropertyChangeListener("value", new PropertyChangeListener()
        {
          public void propertyChange(PropertyChangeEvent e)
            {
              float level = ((Number) contrastLevelField.getValue()).floatValue();
              currentSettings.setFloat(PreferenceDefaults.contrastThresholdLevelKey, level);
              loadPerformanceSettings();
            }
        });
      levelHolder.add(contrastLevelField);
      levelHolder.setAlignmentX(LEFT_ALIGNMENT);
      depthMapComponentsPanel.add(levelHolder);
      depthMapComponentsPanel.add(new JLabel(" "));

      JButton maskColorButton = new JButton("Set contrast threshold mask color");
      maskColorButton.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              // Opens the colour chooser only if none is open. The colour string is stored when
              // the chooser reports it, and the main frame's apply button is clicked right after
              // the chooser is asked to show.
              if (!MaskColorChooser.isDialogOpen())
                {
                  MaskColorChooser.showFor(new PropertyChangeListener()
                    {
                      public void propertyChange(PropertyChangeEvent pce)
                        {
                          currentSettings.setProperty(PreferenceDefaults.thresholdMaskColorKey,
                              (String) pce.getNewValue());
                        }
                    }, maskColorButton);
                  mainFrame.applyButton.doClick();
                }
            }
        });
      depthMapComponentsPanel.add(maskColorButton);

      externalMaskPanel = new LicensedPanel(SettingKeys.externalDmapMask);
      externalMaskPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
      externalMaskPanel.setLayout(new BoxLayout(externalMaskPanel, BoxLayout.LINE_AXIS));
      useExternalMaskCheckBox = new LicensedCheckBox("Use external mask", SettingKeys.externalDmapMask);
      useExternalMaskCheckBox.setEnabled(true);
      useExternalMaskCheckBox.setToolTipText(
          "If checked, reads the initial black-in-preview mask from an external image file.");
      useExternalMaskCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              if (useExternalMaskCheckBox.isSelected()
                  && !MainFrame.getAppContext().isFeatureEnabled(SettingKeys.externalDmapMask))
                {
                  useExternalMaskCheckBox.setSelected(false);
                  return;
                }
              currentSettings.setBoolean(PreferenceDefaults.useExternalMaskFileKey, useExternalMaskCheckBox.isSelected());
              loadPerformanceSettings();
              MainFrame.getAppContext().storeTrialInfo(SettingKeys.externalDmapMask);
            }
        });
      externalMaskPanel.add(useExternalMaskCheckBox);
      externalMaskLabel = new JLabel(" from file  ");
      externalMaskLabel.setName("Preferences Dialog DMap External Mask Label");
      externalMaskPanel.add(externalMaskLabel);
      externalMaskPanel.setAlignmentX(LEFT_ALIGNMENT);
      externalMaskChooser = new DirectoryChooserPanel(this.mainFrame);
      externalMaskChooser.setFileMode();
      externalMaskChooser.setName("PD External Mask File Chooser panel");
      externalMaskChooser.setChooserTitle("Select file containing mask image");
      externalMaskChooser.setToolTipText("File from which the mask image is to be read.");
      externalMaskPanel.add(externalMaskChooser);
      depthMapComponentsPanel.add(externalMaskPanel);

      usedPixelsPanel = new LicensedPanel(SettingKeys.saveUsedDmapPixels);
      usedPixelsPanel.setName("Preferences Dialog Save Used Pixels Panel");
      usedPixelsPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
      usedPixelsPanel.setLayout(new BoxLayout(usedPixelsPanel, BoxLayout.LINE_AXIS));
      saveUsedPixelsCheckBox = new LicensedCheckBox("Save used-pixels images", SettingKeys.saveUsedDmapPixels);
      saveUsedPixelsCheckBox.setToolTipText(
          "If checked, saves pixels used in DMap output to image files in project/UsedPixelImages.");
      saveUsedPixelsCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              if (saveUsedPixelsCheckBox.isSelected()
                  && !MainFrame.getAppContext().isFeatureEnabled(SettingKeys.saveUsedDmapPixels))
                {
                  saveUsedPixelsCheckBox.setSelected(false);
                  return;
                }
              currentSettings.setBoolean(PreferenceDefaults.saveUsedPixelImagesKey, saveUsedPixelsCheckBox.isSelected());
              loadPerformanceSettings();
              MainFrame.getAppContext().storeTrialInfo(SettingKeys.saveUsedDmapPixels);
            }
        });
      usedPixelsPanel.add(saveUsedPixelsCheckBox);
      usedPixelFractionLabel = new JLabel("             Threshold fraction");
      usedPixelsPanel.add(usedPixelFractionLabel);
      NumberFormat fractionFormat = NumberFormat.getInstance();
      fractionFormat.setMaximumFractionDigits(4);
      usedPixelFractionField = new JFormattedTextField(fractionFormat);
      usedPixelFractionField.setName("Preferences Dialog Save Used Pixel Fraction Threshold Field");
      usedPixelFractionField.setToolTipText("Selects pixels for inclusion -- range is 0 to 1.");
      usedPixelFractionField.setValue(new Float(0.0F));
      // loadPerformanceSettings clamps the stored fraction into 0 to 1 before showing it, so 1.5
      // shows as 1 and -0.2 as 0. This listener stores the number as it is committed.
      usedPixelFractionField.addPropertyChangeListener("value", new PropertyChangeListener()
        {
          public void propertyChange(PropertyChangeEvent e)
            {
              float fraction = ((Number) usedPixelFractionField.getValue()).floatValue();
              currentSettings.setFloat(PreferenceDefaults.usedPixelFractionThresholdKey, fraction);
              loadPerformanceSettings();
            }
        });
      usedPixelFractionField.addPropertyChangeListener("enabled", new PropertyChangeListener()
        {
          public void propertyChange(PropertyChangeEvent e)
            {
            }
        });
      usedPixelsPanel.add(usedPixelFractionField);
      usedPixelsPanel.setAlignmentX(LEFT_ALIGNMENT);
      depthMapComponentsPanel.add(usedPixelsPanel);
      depthMapComponentsPanel.add(new JLabel(" "));

      depthMapSavePanel = new LicensedPanel(SettingKeys.saveDepthMap);
      depthMapSavePanel.setBorder(new EmptyBorder(0, 0, 0, 0));
      depthMapSavePanel.setLayout(new BoxLayout(depthMapSavePanel, BoxLayout.LINE_AXIS));
      saveDepthMapsCheckBox = new LicensedCheckBox("Save depth maps", SettingKeys.saveDepthMap);
      saveDepthMapsCheckBox.setEnabled(true);
      saveDepthMapsCheckBox.setToolTipText("If checked, saves depth map as a TIFF file in the named folder.");
      // After the license check, the choice is stored and the page refreshed, which enables the
      // folder row only while the box is checked.
      saveDepthMapsCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              if (saveDepthMapsCheckBox.isSelected()
                  && !MainFrame.getAppContext().isFeatureEnabled(SettingKeys.saveDepthMap))
                {
                  saveDepthMapsCheckBox.setSelected(false);
                  return;
                }
              currentSettings.setBoolean(PreferenceDefaults.saveDepthMapImageKey, saveDepthMapsCheckBox.isSelected());
              loadPerformanceSettings();
              MainFrame.getAppContext().storeTrialInfo(SettingKeys.saveDepthMap);
            }
        });
      depthMapSavePanel.add(saveDepthMapsCheckBox);
      depthMapFolderLabel = new JLabel(" in folder  ");
      depthMapFolderLabel.setName("Preferences Dialog Save Depth Map Label");
      depthMapSavePanel.add(depthMapFolderLabel);
      depthMapSavePanel.setAlignmentX(LEFT_ALIGNMENT);
      depthMapFolderChooser = new DirectoryChooserPanel(this.mainFrame);
      depthMapFolderChooser.setName("PD Save Depth Map Directory Chooser panel");
      depthMapFolderChooser.setChooserTitle("Select folder to write depth maps");
      depthMapFolderChooser.setToolTipText(
          "<html>Folder in which depth maps are to be written.  <p>Use the  {project}  tag, for example   {project}/DepthMaps   , to make the folder be project-relative.");
      depthMapSavePanel.add(depthMapFolderChooser);
      depthMapComponentsPanel.add(depthMapSavePanel);
      depthMapComponentsPanel.add(new JLabel(" "));

      // Stereo / rocking
      stereoRockingPanel = new JPanel();
      stereoRockingPanel.setName("Preferences Dialog Stereo Rocking Control Panel");
      stereoRockingPanel.setLayout(new BoxLayout(stereoRockingPanel, BoxLayout.PAGE_AXIS));
      JPanel stereoRockCheckHolder = new JPanel();
      stereoRockCheckHolder.setName("Preferences Dialog Stereo Rocking Enabled Panel");
      stereoRockCheckHolder.setLayout(new BoxLayout(stereoRockCheckHolder, BoxLayout.LINE_AXIS));
      stereoRockingCheckBox = new JCheckBox("Generate stereo pair or rocking sequence");
      stereoRockingCheckBox.setName("Preferences Dialog Stereo Rocking Checkbox");
      stereoRockingCheckBox.setToolTipText("If checked, generate multiple output images with a range of viewpoints");
      stereoRockingCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              // The rocking choice is stored directly, with no confirmation and no loading guard.
              currentSettings.setBoolean(PreferenceDefaults.skewSequenceSelectedKey, stereoRockingCheckBox.isSelected());
            }
        });
      GridBagLayout stereoHolderLayout = new GridBagLayout();
      JPanel stereoValuesPanel = new JPanel(stereoHolderLayout);
      stereoValuesPanel.setName("Preferences Dialog Stereo Rocking Values Panel");
      GridBagConstraints stereoConstraints = new GridBagConstraints();
      stereoConstraints.anchor = GridBagConstraints.LINE_START;
      stereoConstraints.fill = GridBagConstraints.HORIZONTAL;
      // Each cell gets top spacing equal to half the main frame's top label height.
      int spacing = MainFrame.getInstance().getTopLabelHeight();
      stereoConstraints.insets = new Insets(spacing / 2, 0, 0, 0);
      stereoConstraints.weightx = 0.0;
      stereoConstraints.gridx = 0;
      stereoConstraints.gridy = 0;
      stereoConstraints.gridwidth = 4;
      stereoValuesPanel.add(stereoRockingCheckBox, stereoConstraints);
      stereoConstraints.gridwidth = 1;
      stereoConstraints.gridy++;
      stereoConstraints.gridx = 0;
      stereoValuesPanel.add(new JLabel("        Number of output images:   "), stereoConstraints);
      stereoConstraints.gridx++;
      // Number of output images, from 1 to 1000. loadSettings sets it through the model, which
      // runs the listener and rewrites the same count.
      outputImageCountModel = new SpinnerNumberModel(2, 1, 1000, 1);
      outputImageCountSpinner = new JSpinner(outputImageCountModel);
      outputImageCountSpinner.setName("Preferences Dialog Stereo Rocking Number Output Images Spinner");
      outputImageCountSpinner.addChangeListener(new ChangeListener()
        {
          public void stateChanged(ChangeEvent e)
            {
              currentSettings.setInt(PreferenceDefaults.skewSequenceNumberOfOutputImagesKey,
                  outputImageCountModel.getNumber().intValue());
            }
        });
      stereoValuesPanel.add(outputImageCountSpinner, stereoConstraints);
      stereoConstraints.gridx = 0;
      stereoConstraints.gridy++;
      stereoValuesPanel.add(new JLabel("        Shift X Limits:    "), stereoConstraints);
      stereoConstraints.gridx++;
      // Shift limits run from -50 to 50 percent. The first spinner in each row is limit 1 and the
      // second is limit 2 under the stored keys.
      firstShiftXModel = new SpinnerNumberModel(0.0, -50.0, 50.0, 1.0);
      firstShiftXSpinner = new JSpinner(firstShiftXModel);
      firstShiftXSpinner.setName("Preferences Dialog Stereo Rocking First Image Shift X Spinner");
      firstShiftXSpinner.addChangeListener(new ChangeListener()
        {
          public void stateChanged(ChangeEvent e)
            {
              currentSettings.setFloat(PreferenceDefaults.skewShiftXPctLimit1Key,
                  firstShiftXModel.getNumber().floatValue());
            }
        });
      stereoValuesPanel.add(firstShiftXSpinner, stereoConstraints);
      stereoConstraints.gridx++;
      lastShiftXModel = new SpinnerNumberModel(0.0, -50.0, 50.0, 1.0);
      lastShiftXSpinner = new JSpinner(lastShiftXModel);
      lastShiftXSpinner.setName("Preferences Dialog Stereo Rocking Last Image Shift X Spinner");
      lastShiftXSpinner.addChangeListener(new ChangeListener()
        {
          public void stateChanged(ChangeEvent e)
            {
              currentSettings.setFloat(PreferenceDefaults.skewShiftXPctLimit2Key,
                  lastShiftXModel.getNumber().floatValue());
            }
        });
      stereoValuesPanel.add(lastShiftXSpinner, stereoConstraints);
      stereoConstraints.gridx++;
      stereoConstraints.weightx = 1.0;
      stereoValuesPanel.add(new JLabel(" %         "), stereoConstraints);
      stereoConstraints.weightx = 0.0;
      stereoConstraints.gridx = 0;
      stereoConstraints.gridy++;
      stereoValuesPanel.add(new JLabel("        Shift Y Limits:    "), stereoConstraints);
      stereoConstraints.gridx++;
      firstShiftYModel = new SpinnerNumberModel(0.0, -50.0, 50.0, 1.0);
      firstShiftYSpinner = new JSpinner(firstShiftYModel);
      firstShiftYSpinner.setName("Preferences Dialog Stereo Rocking First Image Shift Y Spinner");
      firstShiftYSpinner.addChangeListener(new ChangeListener()
        {
          public void stateChanged(ChangeEvent e)
            {
              currentSettings.setFloat(PreferenceDefaults.skewShiftYPctLimit1Key,
                  firstShiftYModel.getNumber().floatValue());
            }
        });
      stereoValuesPanel.add(firstShiftYSpinner, stereoConstraints);
      stereoConstraints.gridx++;
      lastShiftYModel = new SpinnerNumberModel(0.0, -50.0, 50.0, 1.0);
      lastShiftYSpinner = new JSpinner(lastShiftYModel);
      lastShiftYSpinner.setName("Preferences Dialog Stereo Rocking Last Image Shift Y Spinner");
      lastShiftYSpinner.addChangeListener(new ChangeListener()
        {
          public void stateChanged(ChangeEvent e)
            {
              currentSettings.setFloat(PreferenceDefaults.skewShiftYPctLimit2Key,
                  lastShiftYModel.getNumber().floatValue());
            }
        });
      stereoValuesPanel.add(lastShiftYSpinner, stereoConstraints);
      stereoConstraints.gridx++;
      stereoValuesPanel.add(new JLabel(" %         "), stereoConstraints);

      JPanel conicalPathHolder = new JPanel();
      conicalPathHolder.setLayout(new FlowLayout(FlowLayout.LEADING, 0, 0));
      conicalPathCheckBox = new JCheckBox("Use conical path");
      conicalPathCheckBox.setName("Preferences Dialog Stereo Rocking Use Conical Path CheckBox");
      conicalPathCheckBox.setToolTipText(
          "If checked, use sine & cosine to calculate shifts along an elliptical path");
      conicalPathCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setBoolean(PreferenceDefaults.skewUseConicalPathKey, conicalPathCheckBox.isSelected());
            }
        });
      conicalPathHolder.add(new Label("       "));
      conicalPathHolder.add(conicalPathCheckBox);
      // The filler may grow to 10000 pixels wide, so the holder can stretch while the check box
      // keeps its own width.
      conicalPathHolder.add(new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(10000, 0)));
      stereoConstraints.gridx = 0;
      stereoConstraints.gridy++;
      stereoValuesPanel.add(conicalPathHolder, stereoConstraints);

      // Built once and kept hidden. The button below only positions and shows it, and loadSettings
      // hands it the working settings each time the dialog opens.
      stereoDialog = new StereoCalculatorDialog(this);
      stereoDialog.pack();
      stereoDialog.setVisible(false);
      JButton showCalculatorButton = new JButton("Show calculator");
      showCalculatorButton.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              // place the calculator so that it overlaps the right edge of this dialog
              Rectangle parentBounds = pw.getBounds();
              Dimension mySize = stereoDialog.getSize();
              double y = parentBounds.getY() + parentBounds.getHeight() / 2.0 - mySize.getHeight() / 2.0;
              // Example: dialog at x 100 with width 800 and a calculator 400 wide gives x = 900 -
              // 300 = 600, so the calculator overlaps the dialog by 300 pixels. With dialog y 50,
              // height 600 and calculator height 200, y = 50 + 300 - 100 = 250, which centres it
              // vertically.
              double x = parentBounds.getX() + parentBounds.getWidth() - 0.75 * mySize.getWidth();
              stereoDialog.setLocation((int) x, (int) y);
              stereoDialog.setVisible(true);
            }
        });
      stereoConstraints.gridx = 0;
      stereoConstraints.gridy++;
      stereoValuesPanel.add(showCalculatorButton, stereoConstraints);
      stereoValuesPanel.setAlignmentX(LEFT_ALIGNMENT);
      stereoRockingPanel.add(stereoValuesPanel);

      // Slabbing
      slabbingDisplayPanel = new JPanel();
      slabbingDisplayPanel.setName("Preferences Dialog Slabbing Display Panel");
      slabbingDisplayPanel.setLayout(new BoxLayout(slabbingDisplayPanel, BoxLayout.PAGE_AXIS));
      slabbingPanel = new JPanel(new GridBagLayout());
      slabbingPanel.setName("Preferences Dialog Slabbing Panel");
      slabbingPanel.setBorder(new EmptyBorder(8, 8, 8, 8));
      GridBagConstraints slabbingConstraints = new GridBagConstraints();
      slabbingConstraints.fill = GridBagConstraints.HORIZONTAL;
      slabbingConstraints.weightx = 0.0;
      slabbingConstraints.gridx = 0;
      slabbingConstraints.gridy = 0;
      slabbingPanel.add(new JLabel(" "), slabbingConstraints);
      slabbingConstraints.gridy++;
      slabbingConstraints.gridwidth = 2;
      JLabel infoLabel = new JLabel("These settings control the batch tasks created by the Batch > Slabbing menu entry.");
      slabbingPanel.add(infoLabel, slabbingConstraints);
      slabbingConstraints.gridy++;
      slabbingConstraints.gridwidth = 1;
      slabbingPanel.add(new JLabel(" "), slabbingConstraints);
      slabbingConstraints.gridy++;
      slabbingConstraints.gridx = 0;
      JLabel framesPerSlabLabel = new JLabel("Frames per slab");
      slabbingPanel.add(framesPerSlabLabel, slabbingConstraints);
      slabbingConstraints.gridx++;
      // At least 2 frames per slab, with no practical upper limit.
      framesPerSlabModel = new SpinnerNumberModel(10, 2, Integer.MAX_VALUE, 1);
      framesPerSlabSpinner = new JSpinner(framesPerSlabModel);
      framesPerSlabSpinner.setName("Preferences Dialog Slabbing FramesPerSlab Spinner");
      framesPerSlabSpinner.setToolTipText("Number of frames per slab     ");
      framesPerSlabSpinner.addChangeListener(new ChangeListener()
        {
          public void stateChanged(ChangeEvent e)
            {
              currentSettings.setInt(PreferenceDefaults.slabbingFramesPerSlabKey,
                  framesPerSlabModel.getNumber().intValue());
            }
        });
      slabbingPanel.add(framesPerSlabSpinner, slabbingConstraints);
      slabbingConstraints.gridx++;
      slabbingConstraints.weightx = 1.0;
      slabbingPanel.add(new JLabel(" "), slabbingConstraints);
      slabbingConstraints.weightx = 0.0;
      slabbingConstraints.gridy++;
      slabbingPanel.add(new JLabel(" "), slabbingConstraints);
      slabbingConstraints.gridy++;
      slabbingConstraints.gridx = 0;
      JLabel framesOverlapLabel = new JLabel("Frames overlap between slabs     ");
      slabbingPanel.add(framesOverlapLabel, slabbingConstraints);
      slabbingConstraints.gridx++;
      framesOverlapModel = new SpinnerNumberModel(10, 0, Integer.MAX_VALUE, 1);
      framesOverlapSpinner = new JSpinner(framesOverlapModel);
      framesOverlapSpinner.setName("Preferences Dialog Slabbing FramesOverlap Spinner");
      framesOverlapSpinner.setToolTipText("Number of frames overlap between slabs");
      // With 10 frames per slab, overlaps from 0 to 9 are stored. An overlap of 10 or more stays
      // on screen, but the key keeps its earlier value.
      framesOverlapSpinner.addChangeListener(new ChangeListener()
        {
          public void stateChanged(ChangeEvent e)
            {
              // the overlap must stay below the number of frames per slab
              if (framesOverlapModel.getNumber().intValue() < framesPerSlabModel.getNumber().intValue())
                {
                  currentSettings.setInt(PreferenceDefaults.slabbingFramesPerOverlapKey,
                      framesOverlapModel.getNumber().intValue());
                }
            }
        });
      slabbingPanel.add(framesOverlapSpinner, slabbingConstraints);
      slabbingConstraints.weightx = 0.0;
      slabbingConstraints.gridy++;
      slabbingPanel.add(new JLabel(" "), slabbingConstraints);
      slabbingConstraints.gridy++;
      slabbingConstraints.gridx = 0;
      JLabel stackingOperationLabel = new JLabel("Stacking operation     ");
      slabbingPanel.add(stackingOperationLabel, slabbingConstraints);
      slabbingConstraints.gridx++;
      String[] stackOpStrings = {"PMax", "DMap"};
      stackingOperationComboBox = new JComboBox<>(stackOpStrings);
      stackingOperationComboBox.setSelectedIndex(0);
      stackingOperationComboBox.setName("Preferences Dialog Slabbing StackOps ComboBox");
      stackingOperationComboBox.setToolTipText("Stacking operation to perform within each slab");
      // Selecting an item in a combo box fires its action listeners, so the guard stops
      // loadSettings from writing back. The stored value is the item text, "PMax" or "DMap".
      stackingOperationComboBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              if (!updatingFromSettings)
                {
                  currentSettings.setProperty(PreferenceDefaults.slabbingStackingOperationKey,
                      (String) stackingOperationComboBox.getSelectedItem());
                }
            }
        });
      slabbingPanel.add(stackingOperationComboBox, slabbingConstraints);
      slabbingConstraints.weightx = 0.0;
      slabbingConstraints.gridy++;
      slabbingPanel.add(new JLabel(" "), slabbingConstraints);
      slabbingConstraints.gridy++;
      slabbingConstraints.gridx = 0;
      JLabel dispositionLabel = new JLabel("How to save output images  ");
      slabbingPanel.add(dispositionLabel, slabbingConstraints);
      slabbingConstraints.gridx++;
      dispositionComboBox = new JComboBox<>(outputDispositionLabels);
      dispositionComboBox.setName("Preferences Dialog Slabbing Disposition ComboBox");
      dispositionComboBox.setToolTipText("Options to save output images from slabbing");
      // Maps the shown label back to its code by position. The enabling of the designated-folder
      // row runs even during loading, so after loadSettings it matches the stored choice. Example:
      // "Save with no prefix in designated folder" is index 4, code 5, which enables the folder
      // chooser.
      dispositionComboBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              String choice = (String) dispositionComboBox.getSelectedItem();
              for (int i = 0; i < outputDispositionLabels.length; i++)
                {
                  if (outputDispositionLabels[i].equals(choice))
                    {
                      int disposal = outputDispositionValues[i];
                      if (!updatingFromSettings)
                        {
                          currentSettings.setInt(PreferenceDefaults.slabbingDisposalKey, disposal);
                        }
                      // the designated folder only applies to the two "designated folder" choices
                      boolean usesDesignatedFolder = disposal == BatchTask.OUTPUT_DESIGNATED
                          || disposal == BatchTask.OUTPUT_DESIGNATED_NO_PREFIX;
                      designatedFolderLabel.setEnabled(usesDesignatedFolder);
                      designatedFolderChooser.setEnabled(usesDesignatedFolder);
                    }
                }
            }
        });
      slabbingPanel.add(dispositionComboBox, slabbingConstraints);
      slabbingConstraints.weightx = 0.0;
      slabbingConstraints.gridy++;
      slabbingPanel.add(new JLabel(" "), slabbingConstraints);
      slabbingConstraints.gridy++;
      slabbingConstraints.gridx = 0;
      designatedFolderLabel = new JLabel("Designated folder for output images  ");
      slabbingPanel.add(designatedFolderLabel, slabbingConstraints);
      slabbingConstraints.gridx++;
      designatedFolderChooser = new DirectoryChooserPanel(this.mainFrame);
      designatedFolderChooser.setName("Preferences Dialog Slabbing Designated Folder Panel");
      designatedFolderChooser.setToolTipText("Designated folder to save output images in");
      // Unlike most folder choosers on these pages, this one stores its path from a listener and
      // not at save time.
      designatedFolderChooser.setListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              if (!updatingFromSettings)
                {
                  String choice = designatedFolderChooser.getPath();
                  currentSettings.setProperty(PreferenceDefaults.slabbingDesignatedOutputFolderKey, choice);
                }
            }
        });
      slabbingPanel.add(designatedFolderChooser, slabbingConstraints);
      slabbingConstraints.gridy++;
      slabbingConstraints.gridx = 0;
      slabbingConstraints.weighty = 1.0;
      slabbingPanel.add(new JLabel(" "), slabbingConstraints);
      slabbingPanel.setAlignmentX(LEFT_ALIGNMENT);
      slabbingPanel.setAlignmentY(TOP_ALIGNMENT);
      slabbingDisplayPanel.add(slabbingPanel);

      // Image saving
      imageSavingPanel = new JPanel();
      imageSavingPanel.setName("Preferences Dialog Image Saving Control Panel");
      imageSavingPanel.setLayout(new BoxLayout(imageSavingPanel, BoxLayout.PAGE_AXIS));
      // No listener writes the format options on this panel. They pass between the panel and the
      // settings through MainFrame's format methods, called in loadSettings, savePreferences,
      // saveSettings and Reset selected.
      saveOptionsPanel = new ImageSaveParamsPanel(null);
      saveOptionsPanel.setAlignmentX(LEFT_ALIGNMENT);
      imageSavingPanel.add(saveOptionsPanel);
      showSavePreferencesCheckBox = new JCheckBox("Show the above preferences during File > Save Output Image(s)");
      showSavePreferencesCheckBox.setToolTipText(
          "Shows these preferences in either the filechooser or as a separate dialog during File > Save Output Image(s).");
      showSavePreferencesCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              if (!updatingFromSettings)
                {
                  currentSettings.setBoolean(PreferenceDefaults.showPrefsPanelDuringImageSaveKey,
                      showSavePreferencesCheckBox.isSelected());
                }
            }
        });
      showSavePreferencesCheckBox.setAlignmentX(LEFT_ALIGNMENT);
      imageSavingPanel.add(new JLabel(" "));
      imageSavingPanel.add(showSavePreferencesCheckBox);
      copyMetadataCheckBox = new LicensedCheckBox("Copy metadata from source images to saved output images",
          SettingKeys.copyMetadata);
      copyMetadataCheckBox.setToolTipText("Copies all EXIF data from the first source image to any saved output image");
      copyMetadataCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              if (!updatingFromSettings)
                {
                  // Unlicensed selection is undone without storing; an allowed change stores the
                  // choice. Unlike the other licensed boxes, no trial is recorded here.
                  if (copyMetadataCheckBox.isSelected()
                      && !MainFrame.getAppContext().isFeatureEnabled(SettingKeys.copyMetadata))
                    {
                      copyMetadataCheckBox.setSelected(false);
                      return;
                    }
                  currentSettings.setBoolean(PreferenceDefaults.saveImagePropagateExifKey, copyMetadataCheckBox.isSelected());
                }
            }
        });
      copyMetadataCheckBox.setAlignmentX(LEFT_ALIGNMENT);
      imageSavingPanel.add(new JLabel(" "));
      imageSavingPanel.add(copyMetadataCheckBox);
      imageSavingPanel.add(new JLabel(" "));

      JPanel namingPanel = new JPanel(new GridBagLayout());
      namingPanel.setName("Preferences Dialog Output Naming Panel");
      namingPanel.setBorder(new TitledBorder(new LineBorder(Color.GRAY),
          "  Output Image Names and Default Location For Saving Files"));
      GridBagConstraints namingConstraints = new GridBagConstraints();
      namingConstraints.anchor = GridBagConstraints.LINE_START;
      namingConstraints.fill = GridBagConstraints.HORIZONTAL;
      namingConstraints.weightx = 0.0;
      namingConstraints.gridx = 0;
      namingConstraints.gridy = 0;
      JLabel templateLabel = new JLabel("Template  ");
      String templateTooltip = "See list of tags at https://docs.example/options/preferences/imagesaving";
      templateLabel.setToolTipText(templateTooltip);
      namingPanel.add(templateLabel, namingConstraints);
      namingConstraints.gridx++;
      // Editable list of naming templates. Whatever text is in the editor is stored, leading
      // spaces included, and loadSettings shows the stored text even when it is none of these.
      String[] templates = {"  {datetime:YYYY-MM-dd-HH.mm.ss} ZS {method}",
          "  {datetime} ZS {method}{ERlab}{SRlab}{CTPCTlab}{CTLEVlab}{FSFlab}", "  {method} {outseq:2}",
          "  {method} {mininp:4}-{maxinp}", "  {method} skip={FSF}{ERlab}{CTPCTlab}"};
      namingTemplateComboBox = new JComboBox<>(templates);
      namingTemplateComboBox.setName("Preferences Dialog Output Naming Template ComboBox");
      namingTemplateComboBox.setEditable(true);
      namingTemplateComboBox.setToolTipText(templateTooltip);
      namingTemplateComboBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              if (!updatingFromSettings)
                {
                  String template = namingTemplateComboBox.getSelectedItem().toString();
                  currentSettings.setProperty(PreferenceDefaults.outputImageNamingTemplateKey, template);
                }
            }
        });
      namingPanel.add(namingTemplateComboBox, namingConstraints);
      namingConstraints.gridx++;
      namingConstraints.weightx = 1.0;
      namingPanel.add(new JLabel(" "), namingConstraints);
      namingPanel.setAlignmentX(LEFT_ALIGNMENT);
      imageSavingPanel.add(namingPanel);

      saveFolderPanel = new JPanel();
      saveFolderPanel.setLayout(new BoxLayout(saveFolderPanel, BoxLayout.LINE_AXIS));
      String[] folderStrategies = {"with source files", "in previous folder", "in specified folder"};
      saveFolderComboBox = new JComboBox<>(folderStrategies);
      // Works in both directions. During loading it reads the stored strategy and selects the
      // matching index (with-source 0, previous 1, specified 2), logging an unknown value and
      // falling back to 0; otherwise it stores the strategy for the chosen index. Either way the
      // folder chooser shows only for index 2.
      saveFolderComboBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              int sel = 0;
              if (updatingFromSettings)
                {
                  String p = currentSettings.getProperty(PreferenceDefaults.saveImageDefaultFolderStrategyKey);
                  if (PreferenceDefaults.withSourceValue.equals(p))
                    {
                      sel = 0;
                    }
                  else if (PreferenceDefaults.usePreviousValue.equals(p))
                    {
                      sel = 1;
                    }
                  else if (PreferenceDefaults.useSpecifiedValue.equals(p))
                    {
                      sel = 2;
                    }
                  else
                    {
                      System.err.println("Invalid output saving strategy =" + p);
                    }
                  // The listener reselects only when needed. setSelectedIndex runs it again, and
                  // that second pass finds the index already right and stops.
                  if (saveFolderComboBox.getSelectedIndex() != sel)
                    {
                      saveFolderComboBox.setSelectedIndex(sel);
                    }
                }
              else
                {
                  sel = saveFolderComboBox.getSelectedIndex();
                  if (sel == 0)
                    {
                      currentSettings.setProperty(PreferenceDefaults.saveImageDefaultFolderStrategyKey,
                          PreferenceDefaults.withSourceValue);
                    }
                  else if (sel == 1)
                    {
                      currentSettings.setProperty(PreferenceDefaults.saveImageDefaultFolderStrategyKey,
                          PreferenceDefaults.usePreviousValue);
                    }
                  else if (sel == 2)
                    {
                      currentSettings.setProperty(PreferenceDefaults.saveImageDefaultFolderStrategyKey,
                          PreferenceDefaults.useSpecifiedValue);
                    }
                  else
                    {
                      System.err.println("Invalid index=" + sel);
                    }
                }
              saveFolderChooser.setVisible(sel == 2);
              // The strategy combo gets no wider than the template combo's current size.
              saveFolderComboBox.setMaximumSize(namingTemplateComboBox.getSize());
            }
        });
      String saveFolderTooltip = "Default location for saving output images";
      saveFolderLabel = new JLabel("Folder ");
      saveFolderLabel.setToolTipText(saveFolderTooltip);
      saveFolderPanel.add(saveFolderLabel);
      saveFolderPanel.add(saveFolderComboBox);
      saveFolderComboBox.setToolTipText(saveFolderTooltip);
      saveFolderChooser = new DirectoryChooserPanel(this.mainFrame);
      saveFolderChooser.setChooserTitle("Select folder for saving output images");
      saveFolderPanel.add(saveFolderChooser);
      saveFolderPanel.add(Box.createHorizontalGlue());
      saveFolderPanel.setAlignmentX(LEFT_ALIGNMENT);
      namingConstraints.gridx = 0;
      namingConstraints.gridy++;
      namingConstraints.gridwidth = 2;
      namingConstraints.ipady = 10;
      namingPanel.add(saveFolderPanel, namingConstraints);

      // Updates & statistics
      JPanel uDialogDialogPanel = new JPanel();
      uDialogDialogPanel.setName("Preferences Dialog Updates Display Panel");
      uDialogDialogPanel.setLayout(new BoxLayout(uDialogDialogPanel, BoxLayout.PAGE_AXIS));
      updatesPanel = new JPanel(new GridBagLayout());
      updatesPanel.setName("Preferences Dialog Updates Panel");
      updatesPanel.setBorder(new EmptyBorder(8, 8, 8, 8));
      GridBagConstraints uConstraints = new GridBagConstraints();
      uConstraints.anchor = GridBagConstraints.LINE_START;
      uConstraints.fill = GridBagConstraints.HORIZONTAL;
      uConstraints.weightx = 0.0;
      uConstraints.gridx = 0;
      uConstraints.gridy = 0;
      autoUpdateCheckBox = new JCheckBox("Automatically check for updates");
      autoUpdateCheckBox.setName("Preferences Dialog Updates Enabled Checkbox");
      autoUpdateCheckBox.setToolTipText(
          "<html>If checked, ExampleStack will access the Internet during program initialization <br>to check for program updates.</html>");
      autoUpdateCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setBoolean(PreferenceDefaults.autoUpdateCheckEnabledKey, autoUpdateCheckBox.isSelected());
            }
        });
      updatesPanel.add(autoUpdateCheckBox, uConstraints);
      uConstraints.gridy++;
      uConstraints.gridx = 0;
      updatesPanel.add(new JLabel("Notify me every: "), uConstraints);
      uConstraints.gridx++;
      // Notification interval from 0 to 100 days, stored as a float.
      updateIntervalModel = new SpinnerNumberModel(1.0, 0.0, 100.0, 1.0);
      updateIntervalSpinner = new JSpinner(updateIntervalModel);
      updateIntervalSpinner.setName("Preferences Dialog Update Notification Interval Spinner");
      updateIntervalSpinner.addChangeListener(new ChangeListener()
        {
          public void stateChanged(ChangeEvent e)
            {
              currentSettings.setFloat(PreferenceDefaults.updateIntervalInDaysKey,
                  updateIntervalModel.getNumber().floatValue());
            }
        });
      updateIntervalSpinner.setMinimumSize(new Dimension(100, 0));
      updatesPanel.add(updateIntervalSpinner, uConstraints);
      uConstraints.gridx++;
      uConstraints.weightx = 1.0;
      updatesPanel.add(new JLabel(" days"), uConstraints);
      uConstraints.weightx = 0.0;
      uConstraints.gridy++;
      uConstraints.gridx = 0;
      updatesPanel.add(new JLabel(" "), uConstraints);
      uConstraints.gridy++;
      updatesPanel.add(new JLabel("Last notification was"), uConstraints);
      uConstraints.gridy++;
      uConstraints.gridx = 0;
      lastNotificationLabel = new JLabel("?");
      updatesPanel.add(lastNotificationLabel, uConstraints);
      uConstraints.gridx++;
      uConstraints.gridy++;
      uConstraints.gridx = 0;
      updatesPanel.add(new JLabel("Latest known build: "), uConstraints);
      uConstraints.gridx++;
      // The placeholder text only sizes the field. loadSettings shows the stored build under
      // UpdateChecker's key, and saveSettings writes the field's text back under the same key.
      latestBuildField = new JTextField("9.99 Build T123412122359");
      updatesPanel.add(latestBuildField, uConstraints);
      uConstraints.gridy++;
      uConstraints.weightx = 0.0;
      uConstraints.gridx = 0;
      updatesPanel.add(new JLabel(" "), uConstraints);
      uConstraints.gridy++;
      usageStatisticsCheckBox = new JCheckBox("Allow reporting of usage statistics");
      usageStatisticsCheckBox.setToolTipText(
          "<html>If checked, ExampleStack may periodically send usage statistics to Example Software Co. <br>to aid in program development.</html>");
      usageStatisticsCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setBoolean(PreferenceDefaults.usageStatisticsKey, usageStatisticsCheckBox.isSelected());
            }
        });
      updatesPanel.add(usageStatisticsCheckBox, uConstraints);
      updatesPanel.setAlignmentX(LEFT_ALIGNMENT);
      updatesPanel.setAlignmentY(TOP_ALIGNMENT);
      uDialogDialogPanel.add(updatesPanel);

      // Resets
      JPanel resets = new JPanel();
      resets.setName("Preferences Dialog Resets Display Panel");
      resets.setLayout(new BoxLayout(resets, BoxLayout.PAGE_AXIS));
      resets.setBorder(new EmptyBorder(8, 8, 8, 8));
      // These boxes only choose which groups Reset selected clears. Their states are stored like
      // any other option, so the choice is remembered.
      resetInputOutputCheckBox = new JCheckBox("Input/Output");
      resetInputOutputCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setBoolean(PreferenceDefaults.resetInputOutputKey, resetInputOutputCheckBox.isSelected());
            }
        });
      resetStackingCheckBox = new JCheckBox("Stacking");
      resetStackingCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setBoolean(PreferenceDefaults.resetStackingKey, resetStackingCheckBox.isSelected());
            }
        });
      resetStackShotCheckBox = new JCheckBox("StackShot");
      resetStackShotCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setBoolean(PreferenceDefaults.resetStackShotKey, resetStackShotCheckBox.isSelected());
            }
        });
      resetMultiprocessingCheckBox = new JCheckBox("Multiprocessing");
      resetMultiprocessingCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setBoolean(PreferenceDefaults.resetMultiprocessingKey,
                  resetMultiprocessingCheckBox.isSelected());
            }
        });

      JButton resetAll = new JButton("Master reset: to factory settings");
      // Needs both the confirmation and mainFrame.confirmCloseProject. Deleting the properties
      // file is the whole reset. On success the application is queued to exit; on failure only the
      // error is shown.
      resetAll.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              Object[] options = {"Yes, reset to factory settings", "No, keep current settings"};
              if (JOptionPane.showOptionDialog(mainFrame.getDialogParent(),
                  "Do you really want to reset all preferences to factory settings? \n\nThis action is immediate and will close the application. \nYou will have to reinitialize memory allocation on the next launch.\n ",
                  "Confirm reset to factory settings", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null,
                  options, options[1]) == JOptionPane.YES_OPTION && mainFrame.confirmCloseProject())
                {
                  MainFrame.setQuietMode(true);
                  if (!MainFrame.getGUIPropertiesFile().delete())
                    {
                      JOptionPane.showMessageDialog(mainFrame.getDialogParent(),
                          "Error: the application configuration file could not be removed.",
                          "Could not remove configuration file.", JOptionPane.ERROR_MESSAGE);
                    }
                  else
                    {
                      JOptionPane.showMessageDialog(mainFrame.getDialogParent(),
                          "Configuration file successfully removed.\n\nYou must manually restart the application.",
                          "", JOptionPane.INFORMATION_MESSAGE);
                      mainFrame.queueExit();
                    }
                }
            }
        });

      JButton resetSelected = new JButton("Reset selected preferences");
      resetSelected.addActionListener(new ActionListener()
        {
          // Each checked group adds key prefixes, and removePrefixedKeys drops every working key
          // that starts with one, so those keys read as defaults again. With a project open, the
          // user must agree before anything is removed.
          public void actionPerformed(ActionEvent e)
            {
              Vector v = new Vector<>();
              if (mainFrame.getStacker() != null)
                {
                  Object[] options = {"Yes, proceed with resets", "No, keep current settings"};
                  if (JOptionPane.showOptionDialog(mainFrame.getDialogParent(),
                      "You have a project open, so these resets may not work properly. \nDo you want to continue with the resets?",
                      "Project is open, resets may not work properly", JOptionPane.YES_NO_OPTION,
                      JOptionPane.WARNING_MESSAGE, null, options, options[1]) != JOptionPane.YES_OPTION)
                    {
                      return;
                    }
                }
              if (resetStackingCheckBox.isSelected())
                {
                  v.add("AlignmentControl.");
                  v.add("DepthMapControl.");
                  v.add("Interpolator.");
                  v.add("PyramidControl.");
                  v.add("StackingControl.");
                  v.add("SkewSequence.");
                }
              if (resetInputOutputCheckBox.isSelected())
                {
                  v.add("FileIO.");
                  v.add("ColorManagement.");
                  v.add("DefectMap.");
                  v.add("SaveImage.");
                  v.add("Precrop.");
                  v.add("Prerotation.");
                  v.add("Presize.");
                }
              if (resetStackShotCheckBox.isSelected())
                {
                  v.add("AcquisitionSequencer.");
                }
              if (resetMultiprocessingCheckBox.isSelected())
                {
                  v.add("Multiprocessing.");
                }
              removePrefixedKeys(v);
              // loadProperties does not refill the path choosers, and saveSettings copies their
              // text into the settings. So their text is set here from the keys just reset;
              // otherwise the old paths would be written straight back.
              newProjectChooser.setPathText(
                  currentSettings.getProperty(PreferenceDefaults.newProjectSpecifiedDefaultDirectoryKey));
              badPixelsFilePanel.setPathText(currentSettings.getProperty(PreferenceDefaults.currentMapImageFilePathKey));
              displayProfileChooser.setPathText(
                  currentSettings.getProperty(PreferenceDefaults.displayMonitorProfilePathKey));
              watchFolderChooser.setPathText(
                  currentSettings.getProperty(PreferenceDefaults.watchDirectoryChooserLastDirectoryKey));
              undoDirectoryChooser.setPathText(
                  currentSettings.getProperty(PreferenceDefaults.retouchingUndoDiskDirectoryKey));
              saveFolderChooser.setPathText(
                  currentSettings.getProperty(PreferenceDefaults.saveImageFolderPathSpecifiedKey));
              mainFrame.readFormatProperties(currentSettings, saveOptionsPanel);
              // The reset takes effect at once. saveSettings commits the working set to the live
              // properties, and initPreferences builds a fresh working copy and refreshes every
              // control.
              saveSettings();
              initPreferences();
              JOptionPane.showMessageDialog(mainFrame.getDialogParent(), "Selected preferences reset.", "",
                  JOptionPane.INFORMATION_MESSAGE);
            }
        });
      resets.add(resetSelected);
      resets.add(resetStackingCheckBox);
      resets.add(resetInputOutputCheckBox);
      resets.add(resetMultiprocessingCheckBox);
      resets.add(resetStackShotCheckBox);
      resets.add(new JLabel(" "));
      resets.add(resetAll);

      // Caching & undo
      cachePanel = new JPanel();
      cachePanel.setName("Preferences Dialog Cache Control Panel");
      cachePanel.setLayout(new BoxLayout(cachePanel, BoxLayout.PAGE_AXIS));
      cachePanel.setBorder(new EmptyBorder(8, 8, 8, 8));
      cacheUnalignedCheckBox = new JCheckBox("Cache unaligned screen images");
      cacheUnalignedCheckBox.setName("Preferences Dialog Cache Unaligned Checkbox");
      cacheUnalignedCheckBox.setToolTipText(
          "<html>If checked, redisplay of unaligned tiff images will be faster,<br>but alignment and stacking will be slower.</html>");
      cacheUnalignedCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setBoolean(PreferenceDefaults.unalignedInputImagesCacheKey,
                  cacheUnalignedCheckBox.isSelected());
            }
        });
      cachePanel.add(cacheUnalignedCheckBox);
      cacheAlignedCheckBox = new JCheckBox("Cache aligned screen images");
      cacheAlignedCheckBox.setName("Preferences Dialog Cache Aligned Checkbox");
      cacheAlignedCheckBox.setToolTipText(
          "<html>If checked, redisplay of all aligned images will be faster,<br>but alignment and stacking will be slower.</html>");
      cacheAlignedCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setBoolean(PreferenceDefaults.alignedInputImagesCacheKey,
                  cacheAlignedCheckBox.isSelected());
            }
        });
      cachePanel.add(cacheAlignedCheckBox);

      cacheFileTypePanel = new JPanel();
      cacheFileTypePanel.setName("Preferences Dialog Cache FileSpecs Panel");
      cacheFileTypePanel.setBorder(new EmptyBorder(0, 0, 0, 0));
      cacheFileTypePanel.setLayout(new BoxLayout(cacheFileTypePanel, BoxLayout.LINE_AXIS));
      cacheFileTypePanel.add(new JLabel("               File format for cached screen images:  "));
      String[] fileTypeStrings = {"jpg", "tif"};
      cacheFileTypeComboBox = new JComboBox<>(fileTypeStrings);
      cacheFileTypeComboBox.setSelectedIndex(0);
      cacheFileTypeComboBox.setName("Preferences Dialog Cache FileTypes ComboBox");
      cacheFileTypeComboBox.setToolTipText("File type to use for storing cached screen images.");
      // Compression quality applies only to jpg. The quality row is shown for "jpg" and hidden for
      // "tif", during loading as well.
      cacheFileTypeComboBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              if (!updatingFromSettings)
                {
                  currentSettings.setProperty(PreferenceDefaults.saveImageScreenPreviewFileTypeKey,
                      (String) cacheFileTypeComboBox.getSelectedItem());
                }
              String s = (String) cacheFileTypeComboBox.getSelectedItem();
              cacheQualityPanel.setVisible(s.equalsIgnoreCase("jpg"));
            }
        });
      cacheFileTypeComboBox.setMaximumSize(cacheFileTypeComboBox.getPreferredSize());
      cacheFileTypePanel.add(cacheFileTypeComboBox);
      cacheFileTypePanel.setAlignmentX(LEFT_ALIGNMENT);
      cachePanel.add(cacheFileTypePanel);

      cacheQualityPanel = new JPanel();
      cacheQualityPanel.setName("Preferences Dialog Cache FileQuality Panel");
      cacheQualityPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
      cacheQualityPanel.setLayout(new BoxLayout(cacheQualityPanel, BoxLayout.LINE_AXIS));
      cacheQualityPanel.add(new JLabel("               Compression quality for cached screen images (0.0-1.0):  "));
      // Quality from 0.0 to 1.0 in steps of 0.05.
      cacheQualityModel = new SpinnerNumberModel(0.75, 0.0, 1.0, 0.05);
      JSpinner cacheQualitySpinner = new JSpinner(cacheQualityModel);
      cacheQualitySpinner.setName("Preferences Dialog Cache FileQualitySpinner");
      cacheQualitySpinner.addChangeListener(new ChangeListener()
        {
          public void stateChanged(ChangeEvent e)
            {
              if (!updatingFromSettings)
                {
                  float quality = cacheQualityModel.getNumber().floatValue();
                  System.out.println("set preview compression quality = " + quality);
                  // A value outside 0..1 is pulled back in; for example 1.2 becomes 1.0. Setting
                  // the spinner fires this listener again with the clamped value, which is then
                  // stored.
                  if (quality >= 0.0 && quality <= 1.0)
                    {
                      currentSettings.setFloat(PreferenceDefaults.saveImageScreenPreviewCompressionValueKey, quality);
                    }
                  else
                    {
                      cacheQualitySpinner.setValue(Math.min(Math.max(quality, 0.0), 1.0));
                    }
                }
            }
        });
      cacheQualitySpinner.setMaximumSize(cacheFileTypeComboBox.getPreferredSize());
      cacheQualityPanel.add(cacheQualitySpinner);
      cacheQualityPanel.setAlignmentX(LEFT_ALIGNMENT);
      cachePanel.add(cacheQualityPanel);

      JPanel cacheClearPanel = new JPanel();
      cacheClearPanel.setName("Preferences Dialog Cache Delete Panel");
      cacheClearPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
      cacheClearPanel.setLayout(new BoxLayout(cacheClearPanel, BoxLayout.LINE_AXIS));
      cacheClearPanel.add(new JLabel("               Clear cache:  "));
      JButton cacheClearButton = new JButton("-");
      cacheClearButton.setName("Preferences Dialog Cache Delete Button");
      cacheClearButton.setToolTipText(
          "Click to immediately delete all existing cached preview images (cannot be canceled).");
      cacheClearButton.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              // Deletes the previews of the open project only. With no project open the same
              // message is still shown.
              Project project = mainFrame.getStacker();
              if (project != null)
                {
                  project.clearPreviews();
                }
              JOptionPane.showMessageDialog(pw, "Cache files deleted.");
            }
        });
      cacheClearPanel.add(cacheClearButton);
      cacheClearPanel.setAlignmentX(LEFT_ALIGNMENT);
      cachePanel.add(cacheClearPanel);
      cachePanel.add(new JLabel(" "));

      enableUndoCheckBox = new JCheckBox("Enable Undo for retouching");
      enableUndoCheckBox.setName("Preferences Dialog Enable Undo Checkbox");
      enableUndoCheckBox.setToolTipText(
          "<html>Standard undo is single level (one brushstroke).  Remove this checkmark to allow no undo's at all.<br>This can help to avoid problems in very low memory situations.</html>");
      enableUndoCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setBoolean(PreferenceDefaults.retouchingUndoEnabledKey, enableUndoCheckBox.isSelected());
            }
        });
      cachePanel.add(enableUndoCheckBox);

      undoMemoryPanel = new JPanel();
      undoMemoryPanel.setName("Preferences Dialog Undo Maximum Memory Space Control Panel");
      undoMemoryPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
      undoMemoryPanel.setLayout(new BoxLayout(undoMemoryPanel, BoxLayout.LINE_AXIS));
      undoMemoryLabel = new JLabel("               Maximum megabytes of memory used for undo: ");
      undoMemoryPanel.add(undoMemoryLabel);
      DecimalFormat undoMemoryFormat = new DecimalFormat("#0");
      undoMemoryField = new JFormattedTextField(undoMemoryFormat);
      undoMemoryField.setName("Preferences Dialog Undo Maximum Memory Space Field");
      undoMemoryField.setValue(new Long(100000L));
      undoMemoryField.addPropertyChangeListener("value", new PropertyChangeListener()
        {
          public void propertyChange(PropertyChangeEvent e)
            {
              if (!updatingFromSettings)
                {
                  long memoryLimitMegabytes = ((Number) undoMemoryField.getValue()).longValue();
                  // The limit is stored in megabytes as a long; the tooltip gives 0 as automatic.
                  currentSettings.setLong(PreferenceDefaults.retouchingUndoMaxMemoryMegabytesKey, memoryLimitMegabytes);
                }
            }
        });
      undoMemoryField.setToolTipText("Maximum megabytes of memory space to be used for undo (0 = automatic).");
      limitFieldSize(undoMemoryField);
      undoMemoryLabel.setToolTipText(undoMemoryField.getToolTipText());
      undoMemoryPanel.add(undoMemoryField);
      undoMemoryPanel.setAlignmentX(LEFT_ALIGNMENT);
      undoMemoryPanel.setAlignmentY(TOP_ALIGNMENT);
      cachePanel.add(undoMemoryPanel);

      advancedUndoCheckBox = new LicensedCheckBox("Enable advanced undo", SettingKeys.proRetouchingUndo);
      advancedUndoCheckBox.setName("Preferences Dialog Enable Advanced Undo Checkbox");
      advancedUndoCheckBox.setToolTipText(
          "Enables multi-step undo and spilling to disk.  This option cannot be changed while retouching is in progress.");
      // Unlicensed selection is undone without storing. When advanced undo is turned on and no
      // disk limit is stored, the disk field is set to 4096; that setValue runs the field's
      // listener, which stores 4096 because no load is running. updateSizeFields(true) then
      // enables the disk and directory rows.
      advancedUndoCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              if (!updatingFromSettings)
                {
                  if (advancedUndoCheckBox.isSelected()
                      && !MainFrame.getAppContext().isFeatureEnabled(SettingKeys.proRetouchingUndo))
                    {
                      advancedUndoCheckBox.setSelected(false);
                    }
                  else
                    {
                      boolean advanced = advancedUndoCheckBox.isSelected();
                      // propose a disk limit if none has been chosen yet
                      if (advanced && currentSettings.getProperty(PreferenceDefaults.retouchingUndoMaxDiskMegabytesKey) == null)
                        {
                          undoDiskField.setValue(4096);
                        }
                      currentSettings.setBoolean(PreferenceDefaults.retouchingUndoAdvancedEnabledKey, advanced);
                      updateSizeFields(true);
                      MainFrame.getAppContext().storeTrialInfo(SettingKeys.proRetouchingUndo);
                    }
                }
            }
        });
      cachePanel.add(advancedUndoCheckBox);

      JPanel undoDiskPanel = new JPanel();
      undoDiskPanel.setName("Preferences Dialog Undo Maximum Disk Space Control Panel");
      undoDiskPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
      undoDiskPanel.setLayout(new BoxLayout(undoDiskPanel, BoxLayout.LINE_AXIS));
      undoDiskLabel = new JLabel("               Maximum megabytes on disk used for undo: ");
      undoDiskPanel.add(undoDiskLabel);
      DecimalFormat diskFormat = new DecimalFormat("#0");
      undoDiskField = new JFormattedTextField(diskFormat);
      undoDiskField.setName("Preferences Dialog Undo Maximum Disk Space Field");
      undoDiskField.addPropertyChangeListener("value", new PropertyChangeListener()
        {
          public void propertyChange(PropertyChangeEvent e)
            {
              if (!updatingFromSettings)
                {
                  long diskLimitMegabytes = ((Number) undoDiskField.getValue()).longValue();
                  currentSettings.setLong(PreferenceDefaults.retouchingUndoMaxDiskMegabytesKey, diskLimitMegabytes);
                }
            }
        });
      undoDiskField.setToolTipText("Maximum megabytes of disk space to be used for undo.");
      limitFieldSize(undoDiskField);
      undoDiskLabel.setToolTipText(undoDiskField.getToolTipText());
      undoDiskPanel.add(undoDiskField);
      undoDiskPanel.setAlignmentX(LEFT_ALIGNMENT);
      undoDiskPanel.setAlignmentY(TOP_ALIGNMENT);
      cachePanel.add(undoDiskPanel);

      JPanel undoDirectoryPanel = new JPanel();
      undoDirectoryPanel.setName("Preferences Dialog Undo Directory Control Panel");
      undoDirectoryPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
      undoDirectoryPanel.setLayout(new BoxLayout(undoDirectoryPanel, BoxLayout.LINE_AXIS));
      undoDirectoryLabel = new JLabel("               Undo directory: ");
      undoDirectoryLabel.setAlignmentY(CENTER_ALIGNMENT);
      undoDirectoryPanel.add(undoDirectoryLabel);
      undoDirectoryChooser = new DirectoryChooserPanel(this.mainFrame);
      undoDirectoryChooser.setName("Preferences Dialog Undo Directory Panel");
      undoDirectoryChooser.setChooserTitle("Select folder for storing undo info");
      undoDirectoryChooser.setToolTipText("Specified folder to be used for storing undo info (blank = automatic).");
      undoDirectoryLabel.setToolTipText(undoDirectoryChooser.getToolTipText());
      undoDirectoryChooser.setAlignmentY(CENTER_ALIGNMENT);
      undoDirectoryPanel.add(undoDirectoryChooser);
      // The row's maximum size follows the font scale; for example, scale 1.5 gives at most 1500
      // by 47 pixels.
      undoDirectoryPanel.setMaximumSize(new Dimension((int) (1000.0F * scale), (int) (25.0F * scale) + 10));
      undoDirectoryPanel.setAlignmentX(LEFT_ALIGNMENT);
      undoDirectoryPanel.setAlignmentY(TOP_ALIGNMENT);
      cachePanel.add(undoDirectoryPanel);

      // Color management
      colorManagementPanel = new JPanel(new GridBagLayout());
      colorManagementPanel.setName("Preferences Dialog Color Management Control Panel");
      GridBagConstraints colorConstraints = new GridBagConstraints();
      colorConstraints.gridx = 0;
      // RELATIVE places each added component in the row below the previous one, in column 0.
      colorConstraints.gridy = GridBagConstraints.RELATIVE;
      colorConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
      colorConstraints.weighty = 0.0;
      colorConstraints.weighty = 0.0;
      colorConstraints.insets = new Insets(10, 10, 10, 10);
      colorManagementPanel.add(new JLabel(), colorConstraints);

      JPanel inputOptionsPanel = new JPanel();
      inputOptionsPanel.setName("Preferences Dialog Color Management Input Options Subpanel");
      inputOptionsPanel.setLayout(new BoxLayout(inputOptionsPanel, BoxLayout.PAGE_AXIS));
      inputOptionsPanel.setBorder(BorderFactory.createTitledBorder("If input file does not embed a color profile"));
      useExifRulesRadio = new JRadioButton("Use EXIF/DCF rules");
      useExifRulesRadio.setName("Preferences Dialog Color Management Input Use EXIF Info Button");
      useExifRulesRadio.setToolTipText(
          "Use EXIF tags and DCF filename conventions to identify images using Adobe RGB profile.");
      useAssumedProfileRadio = new JRadioButton("Use this profile:");
      useAssumedProfileRadio.setName("Preferences Dialog Color Management Input Use Assumed Profile Button");
      useAssumedProfileRadio.setToolTipText("Ignore EXIF/DCF tags and use the specified color profile.");
      ButtonGroup inputGroup = new ButtonGroup();
      inputGroup.add(useExifRulesRadio);
      inputGroup.add(useAssumedProfileRadio);
      // The Adobe RGB label is padded with spaces. saveRenderSettings stores by index, so the
      // padding never reaches the settings.
      String[] profileChoices = {PreferenceDefaults.srgbProfileName, PreferenceDefaults.adobeRgbProfileName + "      "};
      assumedProfileComboBox = new JComboBox<>(profileChoices);
      assumedProfileComboBox.setName("Preferences Dialog Color Management Input Assumed Profile Name");
      assumedProfileComboBox.setAlignmentX(LEFT_ALIGNMENT);
      assumedProfileComboBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              saveRenderSettings();
            }
        });
      inputOptionsPanel.add(useExifRulesRadio);
      JPanel profileNamePanel = new JPanel(new GridBagLayout());
      profileNamePanel.setName("Preferences Dialog Input Profile Name Panel");
      profileNamePanel.setAlignmentX(LEFT_ALIGNMENT);
      GridBagConstraints profileNameConstraints = new GridBagConstraints();
      profileNameConstraints.weightx = 0.0;
      profileNamePanel.add(useAssumedProfileRadio, profileNameConstraints);
      profileNamePanel.add(assumedProfileComboBox, profileNameConstraints);
      profileNameConstraints.weightx = 1.0;
      profileNamePanel.add(new JLabel(""), profileNameConstraints);
      inputOptionsPanel.add(profileNamePanel);
      colorManagementPanel.add(inputOptionsPanel, colorConstraints);
      colorManagementPanel.add(new JLabel(), colorConstraints);

      JPanel outputOptionsPanel = new JPanel();
      outputOptionsPanel.setName("Preferences Dialog Color Management Output Options Subpanel");
      outputOptionsPanel.setLayout(new BoxLayout(outputOptionsPanel, BoxLayout.PAGE_AXIS));
      outputOptionsPanel.setBorder(BorderFactory.createTitledBorder("Output options"));
      copyProfileFromInputButton = new JRadioButton("Copy profile from input");
      copyProfileFromInputButton.setName("Preferences Dialog Color Management Output Copy From Input Button");
      copyProfileFromInputButton.setToolTipText("Copy the embedded or inferred color profile from input files.");
      doNotManageColorRadio = new JRadioButton("Do not manage color");
      doNotManageColorRadio.setName("Preferences Dialog Color Management Output Unmanaged Color Button");
      doNotManageColorRadio.setToolTipText("Produce an output file with no embedded color profile or tags.");
      ButtonGroup outputGroup = new ButtonGroup();
      outputGroup.add(copyProfileFromInputButton);
      outputGroup.add(doNotManageColorRadio);
      outputOptionsPanel.add(copyProfileFromInputButton);
      outputOptionsPanel.add(doNotManageColorRadio);
      colorManagementPanel.add(outputOptionsPanel, colorConstraints);
      colorConstraints.weightx = 1.0;
      colorConstraints.weighty = 1.0;
      colorManagementPanel.add(new JLabel(), colorConstraints);
      colorConstraints.gridx = 1;
      colorManagementPanel.add(new JLabel(), colorConstraints);

      JRadioButton[] colorButtons = {useExifRulesRadio, useAssumedProfileRadio, copyProfileFromInputButton,
          doNotManageColorRadio};
      // Each of the four radios calls saveRenderSettings, which rewrites every colour key from the
      // current button states.
      for (JRadioButton colorButton : colorButtons)
        {
          colorButton.addActionListener(new ActionListener()
            {
              public void actionPerformed(ActionEvent e)
                {
                  saveRenderSettings();
                }
            });
        }

      manageZsDisplaysCheckBox = new JCheckBox("Use input file profiles for ZS screen displays");
      manageZsDisplaysCheckBox.setToolTipText(
          "Convert input pixels to sRGB for display, honoring the input file color profile.");
      // Also sets the display-management changed flag. saveSettings sets the same flag when the
      // display profile path differs from the live one.
      manageZsDisplaysCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setBoolean(PreferenceDefaults.manageZsDisplaysKey, manageZsDisplaysCheckBox.isSelected());
              currentSettings.setBoolean(PreferenceDefaults.manageZsDisplaysChangedKey, true);
              updateBlendControls();
            }
        });
      colorConstraints.gridx = 0;
      colorManagementPanel.add(manageZsDisplaysCheckBox, colorConstraints);

      displayProfilePanel = new JPanel();
      displayProfilePanel.setBorder(new EmptyBorder(0, 0, 0, 0));
      displayProfilePanel.setLayout(new BoxLayout(displayProfilePanel, BoxLayout.LINE_AXIS));
      displayProfileLabel = new JLabel("   Display profile ICC/ICM file:  ");
      displayProfileLabel.setName("Preferences Dialog Display Profile Label");
      displayProfilePanel.add(displayProfileLabel);
      displayProfilePanel.setAlignmentX(LEFT_ALIGNMENT);
      displayProfileChooser = new DirectoryChooserPanel(this.mainFrame);
      displayProfileChooser.setName("Preferences Dialog Display Profile File Panel");
      displayProfileChooser.setChooserTitle("Select display profile ICC/ICM");
      displayProfileChooser.setToolTipText("ICC/ICM file containing active monitor profile");
      displayProfileChooser.setFileMode();
      displayProfilePanel.add(displayProfileChooser);
      displayProfilePanel.setAlignmentX(LEFT_ALIGNMENT);
      colorConstraints.gridx = 0;
      colorManagementPanel.add(displayProfilePanel, colorConstraints);

      // Slider from 30 to 300, read as gamma by dividing by 100 (0.3 to 3.0), with 100 meaning
      // 1.0.
      gammaSlider = new JSlider(30, 300, 100);
      gammaSlider.setPaintTicks(true);
      gammaSlider.setName("Preferences Dialog Retouching Gamma Slider");
      gammaSlider.addChangeListener(new ChangeListener()
        {
          public void stateChanged(ChangeEvent e)
            {
              if (!updatingFromSettings)
                {
                  applySliderValue();
                }
            }
        });
      gammaPanel = new LicensedPanel(SettingKeys.retouchingGammaAdjustment);
      gammaPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
      gammaPanel.setLayout(new BoxLayout(gammaPanel, BoxLayout.LINE_AXIS));
      gammaCheckBox = new LicensedCheckBox("Adjust display brightness while retouching",
          SettingKeys.retouchingGammaAdjustment);
      gammaCheckBox.setName("Preferences Dialog Retouching Gamma Checkbox");
      gammaCheckBox.setToolTipText("If checked, allows the display brightness to be controlled during retouching.");
      // Unlicensed selection is undone, but unlike the other licensed boxes the unchecked state is
      // then stored and handled below. Turning the box off outside a load resets both gammas to
      // 1.0. With a project active, the box is disabled and put in the main frame's list of
      // disableable components.
      gammaCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              if (gammaCheckBox.isSelected()
                  && !MainFrame.getAppContext().isFeatureEnabled(SettingKeys.retouchingGammaAdjustment))
                {
                  gammaCheckBox.setSelected(false);
                }
              currentSettings.setBoolean(PreferenceDefaults.retouchingGammaSelectedKey, gammaCheckBox.isSelected());
              // The slider is usable only while the box is checked.
              gammaSlider.setEnabled(gammaCheckBox.isSelected());
              if (gammaCheckBox.isSelected())
                {
                  if (!updatingFromSettings)
                    {
                      applySliderValue();
                    }
                  MainFrame.getAppContext().storeTrialInfo(SettingKeys.retouchingGammaAdjustment);
                }
              else if (!updatingFromSettings)
                {
                  if (mainFrame.hasActiveProject())
                    {
                      gammaCheckBox.setEnabled(false);
                    }
                  mainFrame.addDisableableComponent(gammaCheckBox);
                  mainFrame.removeDisableableComponent(gammaSlider);
                  mainFrame.setRetouchingGamma(1.0f);
                  mainFrame.setRetouchingSourceGamma(1.0f);
                }
            }
        });
      this.mainFrame.addDisableableComponent(gammaCheckBox);
      gammaPanel.add(gammaCheckBox);
      gammaPanel.add(gammaSlider);
      colorConstraints.gridx = 0;
      colorManagementPanel.add(gammaPanel, colorConstraints);

      // Project settings
      projectSettingsPanel = new JPanel();
      projectSettingsPanel.setLayout(new BoxLayout(projectSettingsPanel, BoxLayout.PAGE_AXIS));
      pathPanel = new JPanel();
      pathPanel.setName("Preferences Dialog New Projects Placement Panel");
      pathPanel.setLayout(new BoxLayout(pathPanel, BoxLayout.PAGE_AXIS));
      pathPanel.setBorder(BorderFactory.createTitledBorder("Placement of new projects"));
      withSourceRadio = new JRadioButton("With source files if possible");
      withSourceRadio.setName("Preferences Dialog New Project With Source Button");
      withSourceRadio.setToolTipText(
          "If possible, create new projects, unnamed, in same directory as first source image.");
      pathPanel.add(withSourceRadio);
      askWhenCreatingRadio = new JRadioButton("Ask when creating");
      askWhenCreatingRadio.setName("Preferences Dialog New Project Ask Where Button");
      askWhenCreatingRadio.setToolTipText(
          "Open a filechooser dialog to specify the name and location of each new project.");
      pathPanel.add(askWhenCreatingRadio);
      defaultTempDirectoryRadio = new JRadioButton("In default temp directory");
      defaultTempDirectoryRadio.setName("Preferences Dialog New Projects In Default Directory Button");
      defaultTempDirectoryRadio.setToolTipText(
          "<html>Create new projects, unnamed, in the application's default temp directory:<br>&nbsp;&nbsp;&nbsp;"
              + MainFrame.getApplicationTempDirectory() + "</html>");
      pathPanel.add(defaultTempDirectoryRadio);
      specifiedDirectoryRadio = new JRadioButton("In specified directory");
      specifiedDirectoryRadio.setName("Preferences Dialog New Projects In Specified Directory Button");
      specifiedDirectoryRadio.setToolTipText("Create new projects unnamed, in specified directory.");
      pathPanel.add(specifiedDirectoryRadio);
      newProjectChooser = new DirectoryChooserPanel(this.mainFrame);
      newProjectChooser.setName("Preferences Dialog New Projects Directory Panel");
      newProjectChooser.setChooserTitle("Select folder where new projects will be created");
      pathPanel.add(newProjectChooser);
      ButtonGroup placementGroup = new ButtonGroup();
      // The four placement radios form one group. Each calls updateNewProjectControls, which
      // stores the strategy and enables the folder chooser only for "In specified directory".
      for (JRadioButton placementButton : new JRadioButton[]{withSourceRadio, askWhenCreatingRadio,
          specifiedDirectoryRadio, defaultTempDirectoryRadio})
        {
          placementGroup.add(placementButton);
          placementButton.addActionListener(new ActionListener()
            {
              public void actionPerformed(ActionEvent e)
                {
                  updateNewProjectControls();
                }
            });
        }
      projectSettingsPanel.add(pathPanel);

      JPanel autosaveProjectPanel = new JPanel();
      autosaveProjectPanel.setName("Preferences Dialog Autosave Projects Panel");
      autosaveProjectPanel.setLayout(new BoxLayout(autosaveProjectPanel, BoxLayout.PAGE_AXIS));
      autosaveProjectPanel.setBorder(BorderFactory.createTitledBorder("Automatic project saving"));
      autoSaveProjectsCheckBox = new JCheckBox("Automatically save projects on each modification");
      autoSaveProjectsCheckBox.setName("Preferences Dialog Automatically Save Projects Checkbox");
      autoSaveProjectsCheckBox.setToolTipText(
          "Automatically save projects on all output image creations and renamings.");
      autoSaveProjectsCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setBoolean(PreferenceDefaults.autoSaveProjectsKey, autoSaveProjectsCheckBox.isSelected());
            }
        });
      autosaveProjectPanel.add(autoSaveProjectsCheckBox);
      projectSettingsPanel.add(autosaveProjectPanel);
      // The vertical glue takes the spare height, so the two titled panels keep their preferred
      // heights at the top of the page.
      for (int i = 0; i < 5; i++)
        {
          projectSettingsPanel.add(Box.createVerticalGlue());
        }

      // Memory usage
      memoryTestPanel = new JPanel();
      memoryTestPanel.setName("Preferences Dialog Memory Usage Control Panel");
      memoryTestPanel.setLayout(new BoxLayout(memoryTestPanel, BoxLayout.PAGE_AXIS));
      memoryTestPanel.setBorder(BorderFactory.createCompoundBorder(new EmptyBorder(5, 5, 5, 5),
          BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY), new EmptyBorder(5, 5, 5, 5))));
      memoryTestPanel.add(new JLabel(
          "<html>Welcome to ExampleStack memory allocation! <br> <br>Check the numbers below, adjust them if necessary, then press \"Accept Current Settings\".  <br> <br>"));

      acceptButton = new JButton("Accept Current Settings");
      acceptButton.setName("Preferences Dialog Accept Current Memory Button");
      acceptButton.setToolTipText("Accepts current settings and closes the Preferences window.");
      // Stores the physical memory and the allocation under the launch-heap key before confirm.
      // When the allocation differs from the live value, saveSettings offers a restart and hands
      // the value to ComputerConfiguration.
      acceptButton.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              int physMemMB = ((Number) physicalMemoryField.getValue()).intValue();
              currentSettings.setInt(PreferenceDefaults.physicalMemoryKey, physMemMB);
              int allocated = ((Number) allocatedMemoryField.getValue()).intValue();
              String launchHeapTag = ComputerConfiguration.getLaunchHeapTag();
              currentSettings.setInt(launchHeapTag, allocated);
              confirm();
            }
        });

      setAutomaticallyButton = new JButton("Set Automatically");
      setAutomaticallyButton.setName("Preferences Dialog Memory Set Automatically Button");
      setAutomaticallyButton.setToolTipText("Automatically finds the maximum memory allocation for this machine.");
      setAutomaticallyButton.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              searchMemoryAllocation();
            }
        });

      JButton helpButton = new JButton("Help?");
      helpButton.setName("Preferences Dialog Memory Help Button");
      helpButton.setToolTipText("Pops up help text regarding memory allocation");
      helpButton.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              // Example: an allocation of 1800 MB gives 1800 / 100 = 18 megapixels in the text.
              // The absolute maximum is whatever that field shows now.
              JOptionPane.showMessageDialog(mainFrame.getDialogParent(),
                  "<html>The recommended memory allocation is at least <b>100 megabytes per megapixel</b>, <br>for example 1800 megabytes to process images from an 18 megapixel camera. <br> <br>Larger allocations can be helpful in some cases. <br> <br>Smaller allocations can be used if necessary, down to about 75 megabytes <br>per megapixel, but this can be slower and less reliable. <br> <br>The allocation currently shown is "
                      + allocatedMemoryField.getValue() + " megabytes. <br>This meets the recommendation for images up to "
                      + ((Number) allocatedMemoryField.getValue()).intValue() / 100
                      + " megapixels. <br> <br>It is probably enough to handle images up to "
                      + absoluteMaxPixelsField.getValue()
                      + " megapixels if necessary. <br>But if you really need to process images larger than "
                      + ((Number) allocatedMemoryField.getValue()).intValue() / 100
                      + " megapixels, <br>you should increase the memory allocation if possible. <br>",
                  "Memory allocation help", JOptionPane.INFORMATION_MESSAGE);
            }
        });

      JPanel memoryButtonPanel = new JPanel();
      memoryButtonPanel.setName("Preferences dialog Memory Set Automatically Button Panel");
      memoryButtonPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
      memoryButtonPanel.setLayout(new BoxLayout(memoryButtonPanel, BoxLayout.LINE_AXIS));
      memoryButtonPanel.add(acceptButton);
      memoryButtonPanel.add(Box.createRigidArea(new Dimension(20, 0)));
      memoryButtonPanel.add(setAutomaticallyButton);
      memoryButtonPanel.add(Box.createRigidArea(new Dimension(20, 0)));
      memoryButtonPanel.add(helpButton);
      memoryButtonPanel.add(Box.createHorizontalGlue());
      memoryButtonPanel.setAlignmentX(LEFT_ALIGNMENT);
      memoryButtonPanel.setAlignmentY(TOP_ALIGNMENT);
      memoryTestPanel.add(memoryButtonPanel);
      memoryTestPanel.add(new JLabel(" "));

      // Only a positive detected amount counts as detected. Zero or less means the user has to
      // type the amount.
      boolean memoryDetected = ComputerConfiguration.physicalMemoryAvailableMB() > 0;
      if (memoryDetected)
        {
          memoryTestPanel.add(new JLabel("The amount of memory in your computer has been detected automatically."));
        }
      else
        {
          memoryTestPanel.add(
              new JLabel("Please check the amount of physical memory in your computer and correct it if necessary."));
        }

      JPanel physicalMemoryPanel = new JPanel();
      physicalMemoryPanel.setName("Preferences Dialog Physical Memory Control Panel");
      physicalMemoryPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
      physicalMemoryPanel.setLayout(new BoxLayout(physicalMemoryPanel, BoxLayout.LINE_AXIS));
      JLabel physicalMemoryLabel = new JLabel("Megabytes of physical memory in this computer: ");
      physicalMemoryPanel.add(physicalMemoryLabel);
      DecimalFormat physicalMemoryFormat = new DecimalFormat("#0");
      physicalMemoryField = new JFormattedTextField(physicalMemoryFormat);
      physicalMemoryField.setName("Preferences Dialog Physical Memory Field");
      physicalMemoryField.setBackground(physicalMemoryLabel.getBackground());
      physicalMemoryField.setValue(new Integer(0));
      limitFieldSize(physicalMemoryField);
      JButton detectButton = new JButton("Detect");
      // Any value change, typed or from Detect, is stored and hides the Detect button again.
      physicalMemoryField.addPropertyChangeListener("value", new PropertyChangeListener()
        {
          public void propertyChange(PropertyChangeEvent e)
            {
              int physMemMB = ((Number) physicalMemoryField.getValue()).intValue();
              currentSettings.setInt(PreferenceDefaults.physicalMemoryKey, physMemMB);
              detectButton.setVisible(false);
            }
        });
      String physicalMemoryTip =
          "<html>Number of megabytes of physical memory (RAM) installed and accessible on this computer.";
      String physicalMemoryFullTip;
      if (memoryDetected)
        {
          physicalMemoryFullTip = physicalMemoryTip + "<br>On most computers, this number can be automatically detected.";
        }
      else
        {
          physicalMemoryFullTip = physicalMemoryTip
              + "<br>On PowerPC Macintosh computers, the correct value must be entered by hand.</html>";
        }
      physicalMemoryField.setToolTipText(physicalMemoryFullTip);
      physicalMemoryLabel.setToolTipText(physicalMemoryField.getToolTipText());
      physicalMemoryPanel.add(physicalMemoryField);
      physicalMemoryPanel.add(Box.createRigidArea(new Dimension(8, 0)));
      // A disabled, borderless button used only as a hover target.
      JButton dotButton = new JButton(".");
      dotButton.setEnabled(false);
      dotButton.setBorder(BorderFactory.createEmptyBorder());
      physicalMemoryPanel.add(dotButton);
      if (memoryDetected)
        {
          // a detected value is locked; hovering over the dot unlocks it
          physicalMemoryField.setEnabled(false);
          detectButton.setVisible(false);
          // Hovering over the dot shows Detect and unlocks the field. Moving the pointer away does
          // nothing, so the field stays unlocked.
          dotButton.addMouseListener(new MouseAdapter()
            {
              public void mouseEntered(MouseEvent e)
                {
                  detectButton.setVisible(true);
                  physicalMemoryField.setEnabled(true);
                }

              public void mouseExited(MouseEvent e)
                {
                }
            });
        }
      detectButton.setName("Preferences Dialog Physical Memory Detect Button");
      detectButton.setToolTipText(
          "<html>Attempt to detect automatically the amount of physical memory installed. <br>Click here if you have added physical memory to your computer.");
      // A failed detection leaves the field as it is and only warns. A success fills in the value,
      // which the field's listener stores, and locks the field again.
      detectButton.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              int detectedMegabytes = ComputerConfiguration.physicalMemoryAvailableMB();
              if (detectedMegabytes <= 0)
                {
                  JOptionPane.showMessageDialog(mainFrame.getDialogParent(),
                      "<html>Cannot automatically detect amount of physical memory on this computer.<br>You must enter the proper value by hand.</html>",
                      "Preparing to find maximum memory", JOptionPane.WARNING_MESSAGE);
                }
              else
                {
                  detectButton.setVisible(false);
                  physicalMemoryField.setValue(new Integer(detectedMegabytes));
                  physicalMemoryField.setEnabled(false);
                }
            }
        });
      physicalMemoryPanel.add(detectButton);
      physicalMemoryPanel.setAlignmentX(LEFT_ALIGNMENT);
      physicalMemoryPanel.setAlignmentY(TOP_ALIGNMENT);
      memoryTestPanel.add(physicalMemoryPanel);
      memoryTestPanel.add(new JLabel(" "));
      memoryTestPanel.add(new JLabel("Memory allocation and maximum image size depend on each other."));
      memoryTestPanel.add(new JLabel("You can specify either value, and the other will adjust to match."));
      memoryTestPanel.add(new JLabel("Or press the \"Set Automatically\" button to find a good value for your computer."));
      memoryTestPanel.add(new JLabel(" "));

      JPanel recommendedMaxPixelsPanel = new JPanel();
      recommendedMaxPixelsPanel.setName("Preferences Dialog Maximum Pixels Control Panel");
      recommendedMaxPixelsPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
      recommendedMaxPixelsPanel.setLayout(new BoxLayout(recommendedMaxPixelsPanel, BoxLayout.LINE_AXIS));
      JLabel recommendedMaxPixelsLabel = new JLabel("Recommended maximum image size, in megapixels per image: ");
      recommendedMaxPixelsPanel.add(recommendedMaxPixelsLabel);
      // One decimal place, so megapixel values show as, for example, 18.5.
      DecimalFormat recommendedFormat = new DecimalFormat("#0.0");
      recommendedMaxPixelsField = new JFormattedTextField(recommendedFormat);
      recommendedMaxPixelsField.setName("Preferences Dialog Maximum Pixels Field");
      recommendedMaxPixelsField.setValue(new Float(10.0F));
      limitFieldSize(recommendedMaxPixelsField);
      // the three memory fields update each other; the flags stop the updates from looping
      recommendedMaxPixelsField.addPropertyChangeListener("value", new PropertyChangeListener()
        {
          public void propertyChange(PropertyChangeEvent e)
            {
              if (!updatingRecommendedMax)
                {
                  updatingRecommendedMax = true;
                  // Example: 18.5 megapixels becomes (int) 1850.0 = 1850 MB. The allocation
                  // listener then sets the absolute maximum to (1850 - 34) / 72 = 25.22, cut to
                  // 25.2, and leaves this field as typed.
                  int megabytes = (int) (((Number) recommendedMaxPixelsField.getValue()).floatValue() * 100.0F);
                  if (!updatingAllocation)
                    {
                      allocatedMemoryField.setValue(megabytes);
                    }
                  updatingRecommendedMax = false;
                }
            }
        });
      recommendedMaxPixelsField.setToolTipText(
          "Recommended maximum size of image that can be processed in the amount of memory currently allocated.");
      recommendedMaxPixelsLabel.setToolTipText(recommendedMaxPixelsField.getToolTipText());
      recommendedMaxPixelsPanel.add(recommendedMaxPixelsField);
      recommendedMaxPixelsPanel.setAlignmentX(LEFT_ALIGNMENT);
      recommendedMaxPixelsPanel.setAlignmentY(TOP_ALIGNMENT);
      memoryTestPanel.add(recommendedMaxPixelsPanel);
      memoryTestPanel.add(new JLabel(
          "Note that the limit is determined by image size in megapixels, not by file size in megabytes."));

      JPanel absoluteMaxPixelsPanel = new JPanel();
      absoluteMaxPixelsPanel.setName("Preferences Dialog Maximum Pixels Control Panel");
      absoluteMaxPixelsPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
      absoluteMaxPixelsPanel.setLayout(new BoxLayout(absoluteMaxPixelsPanel, BoxLayout.LINE_AXIS));
      JLabel absoluteMaxPixelsLabel = new JLabel("Absolute maximum image size, in megapixels per image: ");
      absoluteMaxPixelsPanel.add(absoluteMaxPixelsLabel);
      DecimalFormat absoluteFormat = new DecimalFormat("#0.0");
      absoluteMaxPixelsField = new JFormattedTextField(absoluteFormat);
      absoluteMaxPixelsField.setName("Preferences Dialog Maximum Pixels Field");
      absoluteMaxPixelsField.setBackground(absoluteMaxPixelsLabel.getBackground());
      absoluteMaxPixelsField.setValue(new Float(10.0F));
      limitFieldSize(absoluteMaxPixelsField);
      absoluteMaxPixelsField.setBorder(BorderFactory.createEmptyBorder());
      absoluteMaxPixelsField.addPropertyChangeListener("value", new PropertyChangeListener()
        {
          public void propertyChange(PropertyChangeEvent e)
            {
              if (!updatingAbsoluteMax)
                {
                  updatingAbsoluteMax = true;
                  // Example: 10.0 megapixels gives (int)(720 + 4 + 30) + 5 = 759 MB. Going back,
                  // the allocation listener shows (759 - 34) / 72 = 10.07, cut to 10.0, and a
                  // recommended maximum of 759 / 100 = 7.
                  int megabytes = (int) (((Number) absoluteMaxPixelsField.getValue()).floatValue() * 72.0F + 4.0F + 30.0F) + 5;
                  if (!updatingAllocation)
                    {
                      allocatedMemoryField.setValue(megabytes);
                    }
                  updatingAbsoluteMax = false;
                }
            }
        });
      absoluteMaxPixelsField.setToolTipText(
          "Absolute maximum size of image that can be processed in the amount of memory currently allocated.");
      absoluteMaxPixelsLabel.setToolTipText(absoluteMaxPixelsField.getToolTipText());
      absoluteMaxPixelsPanel.add(absoluteMaxPixelsField);
      absoluteMaxPixelsPanel.setAlignmentX(LEFT_ALIGNMENT);
      absoluteMaxPixelsPanel.setAlignmentY(TOP_ALIGNMENT);
      memoryTestPanel.add(absoluteMaxPixelsPanel);
      memoryTestPanel.add(new JLabel(" "));

      JPanel memoryPanel = new JPanel();
      memoryPanel.setName("Preferences Dialog Allocated Memory Control Panel");
      memoryPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
      memoryPanel.setLayout(new BoxLayout(memoryPanel, BoxLayout.LINE_AXIS));
      JLabel allocatedMemoryLabel = new JLabel("Megabytes of memory currently allocated for "
          + ComputerConfiguration.getJavaBits() + "-bit ExampleStack: ");
      memoryPanel.add(allocatedMemoryLabel);
      DecimalFormat allocatedFormat = new DecimalFormat("#0");
      allocatedMemoryField = new JFormattedTextField(allocatedFormat);
      allocatedMemoryField.setName("Preferences Dialog Allocated Memory Field");
      allocatedMemoryField.setValue(new Integer(0));
      limitFieldSize(allocatedMemoryField);
      allocatedMemoryField.addPropertyChangeListener("value", new PropertyChangeListener()
        {
          public void propertyChange(PropertyChangeEvent e)
            {
              if (!updatingAllocation)
                {
                  updatingAllocation = true;
                  int allocated = ((Number) allocatedMemoryField.getValue()).intValue();
                  String launchHeapTag = ComputerConfiguration.getLaunchHeapTag();
                  currentSettings.setInt(launchHeapTag, allocated);
                  // Values filled in while updatingFromSettings or memoryUpdating is set are taken
                  // as they are. Only edits go through validateMemory().
                  if (!updatingFromSettings && !memoryUpdating)
                    {
                      // A rejected entry is put back to lastAllocatedMemory on screen. That
                      // happens while updatingAllocation is still set, so the nested change
                      // returns without running this body again.
                      if (!validateMemory())
                        {
                          allocatedMemoryField.setValue(lastAllocatedMemory);
                          allocated = lastAllocatedMemory;
                        }
                    }
                  lastAllocatedMemory = allocated;
                  if (!updatingAbsoluteMax)
                    {
                      // Example: an allocation of 4000 MB gives (4000 - 34) / 72 = 55.08; times 10
                      // is 550.8, cut to 550, so 55.0 megapixels. The recommended field gets the
                      // integer division 4000 / 100 = 40.
                      absoluteMaxPixelsField.setValue((int) ((allocated - 4.0F - 30.0F) / 72.0F * 10.0) / 10.0F);
                    }
                  if (!updatingRecommendedMax)
                    {
                      float megapixelsMax = (int) (float) allocated / 100;
                      recommendedMaxPixelsField.setValue(megapixelsMax);
                    }
                  updatingAllocation = false;
                }
            }
        });
      String allocatedTip =
          "<html>This is the nominal amount of memory to be allocated for the next normal run of ExampleStack.<br>If this amount cannot be obtained, or if the program is launched in \"safe\" mode,<br>then the next run may actually get less.";
      if (ComputerConfiguration.getJavaBits() == 32)
        {
          allocatedTip = allocatedTip
              + "<br>The maximum possible allocation for 32-bit ExampleStack varies from one computer to another.<br>It is typically in the range of 1200 to 1600 MB.";
        }
      String allocatedFullTip = allocatedTip + "<br></html>";
      allocatedMemoryField.setToolTipText(allocatedFullTip);
      allocatedMemoryLabel.setToolTipText(allocatedMemoryField.getToolTipText());
      memoryPanel.add(allocatedMemoryField);
      memoryPanel.setAlignmentX(LEFT_ALIGNMENT);
      memoryPanel.setAlignmentY(TOP_ALIGNMENT);
      memoryTestPanel.add(memoryPanel);
      memoryTestPanel.add(new JLabel(" "));

      // Multiprocessing
      multiprocessingPanel = new JPanel();
      multiprocessingPanel.setName("Preferences Dialog Multiprocessing Control Panel");
      multiprocessingPanel.setLayout(new BoxLayout(multiprocessingPanel, BoxLayout.PAGE_AXIS));
      multiprocessingPanel.setBorder(new EmptyBorder(8, 8, 8, 8));
      useAllCoresRadio = new JRadioButton("Use all available cores / processors");
      useAllCoresRadio.setName("Preferences Dialog Use All Cores Button");
      useAllCoresRadio.setToolTipText("Use maximum possible computational threads.");
      useAllCoresRadio.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              // The spinner is usable only when a specific core count is chosen.
              coresSpinner.setEnabled(false);
              currentSettings.setBoolean(PreferenceDefaults.useAllCoresKey, true);
            }
        });
      multiprocessingPanel.add(useAllCoresRadio);
      useSpecificCoresRadio = new JRadioButton("Use specific number of cores / processors");
      useSpecificCoresRadio.setName("Preferences Dialog Use Specified Cores Button");
      useSpecificCoresRadio.setToolTipText("Use a specified number of computational threads.");
      useSpecificCoresRadio.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              coresSpinner.setEnabled(true);
              currentSettings.setBoolean(PreferenceDefaults.useAllCoresKey, false);
            }
        });
      multiprocessingPanel.add(useSpecificCoresRadio);
      // The spinner starts at the processor count and cannot go above it. loadSettings clamps a
      // larger stored count the same way.
      coresModel = new SpinnerNumberModel(ParallelRunner.getCpuCount(), 1, ParallelRunner.getCpuCount(), 1);
      coresSpinner = new JSpinner(coresModel);
      coresSpinner.setName("Preferences Dialog Specified Cores Spinner");
      coresSpinner.setMaximumSize(new Dimension(60, 20));
      coresSpinner.setAlignmentX(LEFT_ALIGNMENT);
      coresSpinner.addChangeListener(new ChangeListener()
        {
          public void stateChanged(ChangeEvent e)
            {
              if (!updatingFromSettings)
                {
                  currentSettings.setInt(PreferenceDefaults.selectedNumberOfCoresKey, coresModel.getNumber().intValue());
                }
            }
        });
      multiprocessingPanel.add(coresSpinner);
      ButtonGroup coresGroup = new ButtonGroup();
      coresGroup.add(useAllCoresRadio);
      coresGroup.add(useSpecificCoresRadio);
      overlapIoCheckBox = new LicensedCheckBox("Overlap I/O with computation if possible", SettingKeys.allowIoOverlap);
      overlapIoCheckBox.setName("Preferences Dialog Overlap IO Checkbox");
      overlapIoCheckBox.setToolTipText(
          "Increase processing speed by overlapping I/O with computation if there is sufficient memory.");
      overlapIoCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              // After the license check, the choice is stored and a trial is recorded.
              if (overlapIoCheckBox.isSelected()
                  && !MainFrame.getAppContext().isFeatureEnabled(SettingKeys.allowIoOverlap))
                {
                  overlapIoCheckBox.setSelected(false);
                  return;
                }
              currentSettings.setBoolean(PreferenceDefaults.overlapIoIfPossibleKey, overlapIoCheckBox.isSelected());
              MainFrame.getAppContext().storeTrialInfo(SettingKeys.allowIoOverlap);
            }
        });
      multiprocessingPanel.add(new JLabel(" "));
      multiprocessingPanel.add(overlapIoCheckBox);

      // Look & feel and miscellaneous options
      lookAndFeelPanel = new JPanel(new BorderLayout());
      lookAndFeelPanel.setName("Preferences Dialog Look And Feel Panel");
      lookAndFeelPanel.setBorder(new EmptyBorder(8, 8, 8, 8));
      lookAndFeelComponentsPanel = new JPanel();
      lookAndFeelComponentsPanel.setLayout(new BoxLayout(lookAndFeelComponentsPanel, BoxLayout.PAGE_AXIS));
      lookAndFeelScroller = new JScrollPane(lookAndFeelComponentsPanel);
      lookAndFeelScroller.setMaximumSize(new Dimension(1000, 350));
      lookAndFeelPanel.add(lookAndFeelScroller, BorderLayout.CENTER);
      lookAndFeelPanel.setPreferredSize(new Dimension(5, 5));
      lookAndFeelComponentsPanel.add(new JLabel(" Changing the Look & Feel requires restarting the application"));
      JPanel lookAndFeelButtonsPanel = new JPanel();
      lookAndFeelButtonsPanel.setName("Preferences Dialog Look And Feel Buttons Panel");
      lookAndFeelButtonsPanel.setLayout(new BoxLayout(lookAndFeelButtonsPanel, BoxLayout.PAGE_AXIS));
      lookAndFeelButtonsPanel.setBorder(new EmptyBorder(0, 15, 8, 8));
      javaLookAndFeelRadio = new JRadioButton("Java cross-platform Look & Feel");
      javaLookAndFeelRadio.setName("Preferences Dialog Use Java Look And Feel Button");
      javaLookAndFeelRadio.setToolTipText("Uses the Java default 'Metal' cross-platform look and feel.");
      javaLookAndFeelRadio.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              // Stored as "JavaDefault", "JavaDarkMode" or "SystemNative". loadSettings treats any
              // other stored string as the Java default.
              currentSettings.setProperty(PreferenceDefaults.lookAndFeelKey, "JavaDefault");
            }
        });
      lookAndFeelButtonsPanel.add(javaLookAndFeelRadio);
      darkModeRadio = new JRadioButton("Java cross-platform Dark Mode");
      darkModeRadio.setName("Preferences Dialog Use Java Look And Feel Dark Mode Button");
      darkModeRadio.setToolTipText("Uses the Java 'Metal' cross-platform look and feel with dark mode theme.");
      darkModeRadio.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setProperty(PreferenceDefaults.lookAndFeelKey, "JavaDarkMode");
            }
        });
      lookAndFeelButtonsPanel.add(darkModeRadio);
      nativeLookAndFeelRadio = new JRadioButton("Native Look & Feel");
      nativeLookAndFeelRadio.setName("Preferences Dialog Use System Native Look And Feel Button");
      nativeLookAndFeelRadio.setToolTipText("Use the native Look & Feel of this computer.");
      nativeLookAndFeelRadio.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setProperty(PreferenceDefaults.lookAndFeelKey, "SystemNative");
            }
        });
      lookAndFeelButtonsPanel.add(nativeLookAndFeelRadio);
      ButtonGroup lookAndFeelGroup = new ButtonGroup();
      lookAndFeelGroup.add(javaLookAndFeelRadio);
      lookAndFeelGroup.add(darkModeRadio);
      lookAndFeelGroup.add(nativeLookAndFeelRadio);

      nativeFileChoosersCheckBox = new JCheckBox("Use system native File Choosers if possible");
      nativeFileChoosersCheckBox.setName("Preferences Dialog Use System Native File Chooser Checkbox");
      nativeFileChoosersCheckBox.setToolTipText(
          "Use system native File Chooser dialog instead of JFileChooser, where possible.");
      nativeFileChoosersCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setBoolean(PreferenceDefaults.useSystemNativeFileChooserKey,
                  nativeFileChoosersCheckBox.isSelected());
            }
        });
      lookAndFeelButtonsPanel.add(nativeFileChoosersCheckBox);
      augmentFileChoosersCheckBox = new JCheckBox("Augment any JFileChooser dialogs that are used");
      augmentFileChoosersCheckBox.setName("Preferences Dialog Use Augmented File Chooser Checkbox");
      augmentFileChoosersCheckBox.setToolTipText(
          "Display input image or output controls within the dialog box when opening or saving image files.");
      augmentFileChoosersCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setBoolean(PreferenceDefaults.augmentJFileChoosersKey,
                  augmentFileChoosersCheckBox.isSelected());
            }
        });
      lookAndFeelButtonsPanel.add(augmentFileChoosersCheckBox);
      lookAndFeelComponentsPanel.add(lookAndFeelButtonsPanel);

      outputIntervalPanel = new LicensedPanel(SettingKeys.intermediateOutputInterval);
      outputIntervalPanel.setName("Preferences Dialog Intermediate Output Interval Panel");
      outputIntervalPanel.setLayout(new BoxLayout(outputIntervalPanel, BoxLayout.LINE_AXIS));
      outputIntervalCheckBox = new LicensedCheckBox("Set output display interval when stacking                  ",
          SettingKeys.intermediateOutputInterval);
      outputIntervalCheckBox.setToolTipText("Limits intermediate output to make stacking faster.");
      outputIntervalCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              // After the license check, the choice is stored and the interval field and its label
              // follow the box's state.
              if (outputIntervalCheckBox.isSelected()
                  && !MainFrame.getAppContext().isFeatureEnabled(SettingKeys.intermediateOutputInterval))
                {
                  outputIntervalCheckBox.setSelected(false);
                  return;
                }
              currentSettings.setBoolean(PreferenceDefaults.selectIntermediateOutputRestrictionKey,
                  outputIntervalCheckBox.isSelected());
              MainFrame.getAppContext().storeTrialInfo(SettingKeys.intermediateOutputInterval);
              outputIntervalField.setEnabled(outputIntervalCheckBox.isSelected());
              outputIntervalLabel.setEnabled(outputIntervalCheckBox.isSelected());
            }
        });
      outputIntervalPanel.add(outputIntervalCheckBox);
      NumberFormat intervalFormat = NumberFormat.getInstance();
      intervalFormat.setMaximumFractionDigits(1);
      outputIntervalField = new JFormattedTextField(intervalFormat);
      outputIntervalField.setName("Preferences Dialog Intermediate Output Interval Field");
      outputIntervalField.setToolTipText("Intermediate output will be shown no more often than this value.");
      outputIntervalField.setValue(new Float(99999.0F));
      outputIntervalField.addPropertyChangeListener("value", new PropertyChangeListener()
        {
          public void propertyChange(PropertyChangeEvent e)
            {
              // The interval is stored in seconds as a float, with at most one decimal shown.
              float refreshInterval = ((Number) outputIntervalField.getValue()).floatValue();
              currentSettings.setFloat(PreferenceDefaults.showIntermediateOutputIntervalKey, refreshInterval);
            }
        });
      outputIntervalField.addPropertyChangeListener("enabled", new PropertyChangeListener()
        {
          public void propertyChange(PropertyChangeEvent e)
            {
            }
        });
      outputIntervalPanel.add(outputIntervalField);
      outputIntervalLabel = new JLabel(" seconds               ");
      outputIntervalPanel.add(outputIntervalLabel);
      matchSizes(outputIntervalCheckBox, outputIntervalField);
      outputIntervalPanel.setAlignmentX(LEFT_ALIGNMENT);
      lookAndFeelComponentsPanel.add(outputIntervalPanel);

      resetLayoutCheckBox = new JCheckBox("Reset layout for each project");
      resetLayoutCheckBox.setName("Preferences Dialog Reset Layout For Each Project Checkbox");
      resetLayoutCheckBox.setToolTipText("Automatically sets side-by-side layout with images fit to windows.");
      resetLayoutCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              applyCheckboxes();
            }
        });
      lookAndFeelComponentsPanel.add(resetLayoutCheckBox);
      resetDisplayScaleCheckBox = new JCheckBox("Reset display scale for each project");
      resetDisplayScaleCheckBox.setName("Preferences Dialog Reset Display Scale For Each Project Checkbox");
      resetDisplayScaleCheckBox.setToolTipText("Automatically sets display scale so that images fit to windows.");
      resetDisplayScaleCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              applyCheckboxes();
            }
        });
      lookAndFeelComponentsPanel.add(resetDisplayScaleCheckBox);

      hiDpiPanel = new JPanel();
      hiDpiPanel.setName("Preferences Dialog HiDPI Pixel Factor Panel");
      hiDpiPanel.setLayout(new BoxLayout(hiDpiPanel, BoxLayout.LINE_AXIS));
      hiDpiCheckBox = new JCheckBox("Force pixel replication factor for HiDPI display           ");
      hiDpiCheckBox.setToolTipText(
          "<html>Enables smoother images on high DPI displays such as Apple Retina,<br>by forcing the use of a specified pixel replication factor.  A typical value is 2.</html>");
      hiDpiCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              // The factor field and its label are usable only while the box is checked.
              currentSettings.setBoolean(PreferenceDefaults.forceHiDpiPixelFactorKey, hiDpiCheckBox.isSelected());
              hiDpiFactorField.setEnabled(hiDpiCheckBox.isSelected());
              factorLabel.setEnabled(hiDpiCheckBox.isSelected());
            }
        });
      hiDpiPanel.add(hiDpiCheckBox);
      NumberFormat hiDpiFormat = NumberFormat.getInstance();
      hiDpiFormat.setMaximumFractionDigits(5);
      hiDpiFactorField = new JFormattedTextField(hiDpiFormat);
      hiDpiFactorField.setName("Preferences Dialog HDPI Pixel Factor Field");
      hiDpiFactorField.setToolTipText("HDPI pixel replication factor.");
      hiDpiFactorField.setValue(new Float(9.125F));
      hiDpiFactorField.addPropertyChangeListener("value", new PropertyChangeListener()
        {
          public void propertyChange(PropertyChangeEvent e)
            {
              float factor = ((Number) hiDpiFactorField.getValue()).floatValue();
              // values above 10 are taken as percentages
              if (factor > 10.0F)
                {
                  factor /= 100.0F;
                  // For example, 200 becomes 2.0. Setting the field runs this listener again with
                  // 2.0, so both the nested pass and this one store 2.0.
                  hiDpiFactorField.setValue(factor);
                }
              currentSettings.setFloat(PreferenceDefaults.hiDpiPixelFactorKey, factor);
            }
        });
      hiDpiFactorField.addPropertyChangeListener("enabled", new PropertyChangeListener()
        {
          public void propertyChange(PropertyChangeEvent e)
            {
            }
        });
      hiDpiPanel.add(hiDpiFactorField);
      factorLabel = new JLabel("                       ");
      hiDpiPanel.add(factorLabel);
      matchSizes(hiDpiCheckBox, hiDpiFactorField);
      hiDpiPanel.setAlignmentX(LEFT_ALIGNMENT);
      lookAndFeelComponentsPanel.add(hiDpiPanel);

      fontScalePanel = new JPanel();
      fontScalePanel.setName("Preferences Dialog Font Scale Factor Panel");
      fontScalePanel.setLayout(new BoxLayout(fontScalePanel, BoxLayout.LINE_AXIS));
      fontScaleCheckBox = new JCheckBox("Force scaling of menus and other text by this factor   ");
      fontScaleCheckBox.setToolTipText(
          "<html>Increases the font size of all text elements.  2.0 means twice as big.</html>");
      fontScaleCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setBoolean(PreferenceDefaults.forceFontsScaleKey, fontScaleCheckBox.isSelected());
              fontScaleField.setEnabled(fontScaleCheckBox.isSelected());
              fontScaleLabel.setEnabled(fontScaleCheckBox.isSelected());
            }
        });
      fontScalePanel.add(fontScaleCheckBox);
      NumberFormat fontScaleFormat = NumberFormat.getInstance();
      fontScaleFormat.setMaximumFractionDigits(2);
      fontScaleField = new JFormattedTextField(fontScaleFormat);
      fontScaleField.setName("Preferences Dialog Font Scale Factor Field");
      fontScaleField.setToolTipText("Scale value for text fonts.");
      fontScaleField.setValue(new Float(99999.0F));
      fontScaleField.addPropertyChangeListener("value", new PropertyChangeListener()
        {
          public void propertyChange(PropertyChangeEvent e)
            {
              float factor = ((Number) fontScaleField.getValue()).floatValue();
              // values above 10 are taken as percentages; fonts are never shrunk
              if (factor > 10.0F)
                {
                  factor /= 100.0F;
                  fontScaleField.setValue(factor);
                }
              if (factor < 1.0F)
                {
                  // For example, 150 becomes 1.5 and 0.8 becomes 1.0. Each correction runs the
                  // listener again with a value that needs no change.
                  factor = 1.0F;
                  fontScaleField.setValue(factor);
                }
              currentSettings.setFloat(PreferenceDefaults.fontsScaleKey, factor);
            }
        });
      fontScaleField.addPropertyChangeListener("enabled", new PropertyChangeListener()
        {
          public void propertyChange(PropertyChangeEvent e)
            {
            }
        });
      fontScalePanel.add(fontScaleField);
      fontScaleLabel = new JLabel("                       ");
      fontScalePanel.add(fontScaleLabel);
      matchSizes(fontScaleCheckBox, fontScaleField);
      fontScalePanel.setAlignmentX(LEFT_ALIGNMENT);
      lookAndFeelComponentsPanel.add(fontScalePanel);

      autoMaximizeCheckBox = new JCheckBox("Automatically maximize on Stereo > Start Preview");
      autoMaximizeCheckBox.setName("Preferences Dialog Auto Maximize On Stereo Preview Box");
      autoMaximizeCheckBox.setToolTipText("Automatically maximizes the window when Stereo Preview is started.");
      autoMaximizeCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setBoolean(PreferenceDefaults.autoMaximizeOnStereoPreviewKey,
                  autoMaximizeCheckBox.isSelected());
            }
        });
      lookAndFeelComponentsPanel.add(autoMaximizeCheckBox);

      soundOnIgnoredInputCheckBox = new JCheckBox("Make sound when input is ignored");
      soundOnIgnoredInputCheckBox.setName("Preferences Dialog Make sound On Input Ignored Box");
      soundOnIgnoredInputCheckBox.setToolTipText(
          "Notifies user when mouse or keyboard input is ignored because the program is busy.");
      soundOnIgnoredInputCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setBoolean(PreferenceDefaults.makeSoundOnIgnoredInputEventKey,
                  soundOnIgnoredInputCheckBox.isSelected());
            }
        });
      lookAndFeelComponentsPanel.add(soundOnIgnoredInputCheckBox);

      soundOnSaveCheckBox = new JCheckBox("Use sound, not popup, when output image save is completed");
      soundOnSaveCheckBox.setName("Preferences Dialog Make Sound On Save Completion Checkbox");
      soundOnSaveCheckBox.setToolTipText(
          "Notifies user by sound instead of popup window, when saving an output image is completed.");
      soundOnSaveCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setBoolean(PreferenceDefaults.beepOnSaveCompletionKey, soundOnSaveCheckBox.isSelected());
            }
        });
      lookAndFeelComponentsPanel.add(soundOnSaveCheckBox);

      disableSpacebarZoomCheckBox = new JCheckBox("Disable image zooming by spacebar + mousewheel");
      disableSpacebarZoomCheckBox.setName(
          "Preferences Dialog Disable Image Zooming By Spacebar And Mousewheel Checkbox");
      disableSpacebarZoomCheckBox.setToolTipText(
          "Disables changing image scale factor by mousewheel, when spacebar is held down.");
      disableSpacebarZoomCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setBoolean(PreferenceDefaults.disableZoomBySpaceAndMousewheelKey,
                  disableSpacebarZoomCheckBox.isSelected());
            }
        });
      lookAndFeelComponentsPanel.add(disableSpacebarZoomCheckBox);

      handCursorCheckBox = new JCheckBox("Default to hand cursor (pan/zoom tool) when stereo previewing");
      handCursorCheckBox.setName("Preferences Dialog Default Hand Cursor When Stereo Previewing Checkbox");
      handCursorCheckBox.setToolTipText(
          "Allows pan and zoom with mouse, no spacebar needed, when stereo previewing.");
      handCursorCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setBoolean(PreferenceDefaults.defaultToPanToolWhenStereoPreviewingKey,
                  handCursorCheckBox.isSelected());
            }
        });
      lookAndFeelComponentsPanel.add(handCursorCheckBox);

      saferDrawingCheckBox = new JCheckBox("Use safer method to draw screen images");
      saferDrawingCheckBox.setName("Preferences Dialog Set Pixels With Draw Image Checkbox");
      saferDrawingCheckBox.setToolTipText("Uses safer but potentially slower method to draw screen images.");
      saferDrawingCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setBoolean(PreferenceDefaults.setPixelsWithDrawImageKey, saferDrawingCheckBox.isSelected());
            }
        });
      lookAndFeelComponentsPanel.add(saferDrawingCheckBox);

      osAccelerationsCheckBox = new JCheckBox("Use operating system display accelerations");
      osAccelerationsCheckBox.setName("Preferences Dialog Use OS Display Accelerations Checkbox");
      osAccelerationsCheckBox.setToolTipText("If checked, allows JRE to use standard display acceleration options.");
      osAccelerationsCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setBoolean(PreferenceDefaults.useOsDisplayAccelerationsKey,
                  osAccelerationsCheckBox.isSelected());
            }
        });
      lookAndFeelComponentsPanel.add(osAccelerationsCheckBox);

      silentTrialCheckBox = new JCheckBox("Silently start trials of Pro-only features.");
      silentTrialCheckBox.setName("Preferences Dialog Silently Start Trial Pro Checkbox");
      silentTrialCheckBox.setToolTipText("Do not ask for confirmation when starting trial of a Pro-only feature.");
      silentTrialCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setBoolean(PreferenceDefaults.proFeaturesSilentlyBeginTrialKey,
                  silentTrialCheckBox.isSelected());
            }
        });
      lookAndFeelComponentsPanel.add(silentTrialCheckBox);

      hideUnlicensedCheckBox = new JCheckBox("Hide unlicensed features after trial period has expired.");
      hideUnlicensedCheckBox.setName("Preferences Dialog Hide Unlicensed Features Checkbox");
      hideUnlicensedCheckBox.setToolTipText("Hides features not provided by Personal and Student licenses.");
      hideUnlicensedCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setBoolean(PreferenceDefaults.hideUnlicensedFeaturesKey,
                  hideUnlicensedCheckBox.isSelected());
            }
        });
      lookAndFeelComponentsPanel.add(hideUnlicensedCheckBox);

      hideStackShotCheckBox = new JCheckBox("Always hide Tools > StackShot menu item.");
      hideStackShotCheckBox.setName("Preferences Dialog Hide StackShot Menu Item Checkbox");
      hideStackShotCheckBox.setToolTipText("Controls whether Tools > StackShot item is shown in the menus.");
      hideStackShotCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              // Stored inverted: a checked box stores false for showing the menu item, and
              // loadSettings inverts it back.
              currentSettings.setBoolean(PreferenceDefaults.showStackShotMenuItemKey, !hideStackShotCheckBox.isSelected());
            }
        });
      lookAndFeelComponentsPanel.add(hideStackShotCheckBox);

      stackShotConfirmationCheckBox = new JCheckBox("Show confirmation dialog when Tools > StackShot is selected.");
      stackShotConfirmationCheckBox.setName("Preferences Dialog Show StackShot Confirmation Checkbox");
      stackShotConfirmationCheckBox.setToolTipText(
          "Controls whether a confirmation dialog is displayed when Tools > StackShot is selected.");
      stackShotConfirmationCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setBoolean(PreferenceDefaults.showStackShotMenuConfirmationKey,
                  stackShotConfirmationCheckBox.isSelected());
            }
        });
      lookAndFeelComponentsPanel.add(stackShotConfirmationCheckBox);

      modifiedProjectConfirmationCheckBox = new JCheckBox("Show confirmation dialog when modified project is closed.");
      modifiedProjectConfirmationCheckBox.setName("Preferences Dialog Show Modified Project Confirmation Checkbox");
      modifiedProjectConfirmationCheckBox.setToolTipText(
          "Controls whether a confirmation dialog is displayed when a modified project is closed.");
      modifiedProjectConfirmationCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setBoolean(PreferenceDefaults.confirmCloseOfModifiedProjectKey,
                  modifiedProjectConfirmationCheckBox.isSelected());
            }
        });
      lookAndFeelComponentsPanel.add(modifiedProjectConfirmationCheckBox);

      unsavedOutputsConfirmationCheckBox = new JCheckBox("Show confirmation dialog if output images have not been saved.");
      unsavedOutputsConfirmationCheckBox.setName("Preferences Dialog Show Unsaved Outputs Confirmation Checkbox");
      unsavedOutputsConfirmationCheckBox.setToolTipText(
          "Controls whether a confirmation dialog is displayed when a project is closed that has unsaved output images.");
      unsavedOutputsConfirmationCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setBoolean(PreferenceDefaults.confirmCloseIfUnsavedOutputsKey,
                  unsavedOutputsConfirmationCheckBox.isSelected());
            }
        });
      lookAndFeelComponentsPanel.add(unsavedOutputsConfirmationCheckBox);

      suppressSplashCheckBox = new JCheckBox("Suppress splash screen on launch.");
      suppressSplashCheckBox.setName("Preferences Dialog Suppress Splash Screen Checkbox");
      suppressSplashCheckBox.setToolTipText("Controls whether a splash screen is displayed when ExampleStack is launched.");
      suppressSplashCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setBoolean(PreferenceDefaults.suppressSplashScreenKey, suppressSplashCheckBox.isSelected());
            }
        });
      lookAndFeelComponentsPanel.add(suppressSplashCheckBox);

      suppressMemoryHintsCheckBox = new JCheckBox("Suppress memory allocation hints.");
      suppressMemoryHintsCheckBox.setName("Preferences Dialog Suppress Memory Allocation Hints Checkbox");
      suppressMemoryHintsCheckBox.setToolTipText(
          "Controls whether hints are provided when significantly less than 100 MB per megapixel is available.");
      suppressMemoryHintsCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setBoolean(PreferenceDefaults.suppressMemoryAllocationHingsKey,
                  suppressMemoryHintsCheckBox.isSelected());
            }
        });
      lookAndFeelComponentsPanel.add(suppressMemoryHintsCheckBox);

      showMemoryUsageMenuCheckBox = new JCheckBox("Include Help > Show Memory Usage in menus.");
      showMemoryUsageMenuCheckBox.setName("Preferences Dialog Include Help Show Memory In Menus Checkbox");
      showMemoryUsageMenuCheckBox.setToolTipText("Controls whether \"Show memory usage...\" is shown in the Help menu");
      showMemoryUsageMenuCheckBox.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              currentSettings.setBoolean(PreferenceDefaults.includeHelpShowMemoryInMenusKey,
                  showMemoryUsageMenuCheckBox.isSelected());
            }
        });
      lookAndFeelComponentsPanel.add(showMemoryUsageMenuCheckBox);

      // Page list; entries without a panel are group headings
      addItem("Stacking", null);
      // The order matters, because addItem records the list index of the pages the show...Page
      // methods jump to. In this order the DMap page is 2, slabbing 5, preprocessing 7, image
      // saving 8 and memory 12.
      addItem("Alignment", alignDisplayPanel);
      addItem("DMap Settings", depthMapPanel);
      addItem("PMax Settings", pyramidPanel);
      addItem("Stereo/Rocking", stereoRockingPanel);
      addItem("Slabbing", slabbingDisplayPanel);
      addItem("Input/Output", null);
      addItem("Preprocessing", preprocessingDisplayPanel);
      addItem("[Image Saving]", imageSavingPanel);
      addItem("Color Management", colorManagementPanel);
      addItem("Miscellaneous", null);
      addItem("Caching & Undo", cachePanel);
      addItem("Memory Usage", memoryTestPanel);
      addItem("Multiprocessing", multiprocessingPanel);
      addItem("Look & Feel", lookAndFeelPanel);
      addItem("Project Settings", projectSettingsPanel);
      addItem("Updates & Stats", uDialogDialogPanel);
      addItem("Resets", resets);

      mGroupList.addListSelectionListener(new ListSelectionListener()
        {
          public void valueChanged(ListSelectionEvent e)
            {
              // The page swap removes the previous panel and validates, so the new page is laid
              // out and painted at once.
              int index = mGroupList.getSelectedIndex();
              PageItem sub = (PageItem) mGroupList.getSelectedValue();
              if (sub.panel == null)
                {
                  // a heading cannot be shown; move on to its first page
                  mGroupList.setSelectedIndex(index + 1);
                }
              else
                {
                  if (mCurrentPanel != null)
                    {
                      mContentPanel.remove(mCurrentPanel);
                    }
                  mContentPanel.add(sub.panel, BorderLayout.CENTER);
                  mCurrentPanel = sub.panel;
                  mContentPanel.validate();
                  mContentPanel.repaint();
                }
            }
        });

      JPanel buttonPanel = new JPanel();
      okButton = new JButton("OK");
      okButton.setName("Preferences Dialog OK Button");
      okButton.setToolTipText("Accepts changes to preferences, and closes this dialog.");
      okButton.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              // OK saves, marks the dialog closed and hides it.
              confirm();
            }
        });
      buttonPanel.add(okButton);
      JButton cancelButton = new JButton("Cancel");
      cancelButton.setName("Preferences Dialog Cancel Button");
      cancelButton.setToolTipText("Discards new changes and closes this dialog.");
      cancelButton.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              // Cancel only hides the dialog. The live properties were never touched, and the
              // working copy is replaced the next time initPreferences runs.
              cancel();
            }
        });
      buttonPanel.add(cancelButton);
      JButton applyButton = new JButton("Apply");
      applyButton.setName("Preferences Dialog Apply Button");
      applyButton.setToolTipText("Accepts current changes and leaves this dialog open.");
      applyButton.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              // Commits the working copy like OK, but leaves the dialog open.
              saveSettings();
            }
        });
      buttonPanel.add(applyButton);
      buttonPanel.add(new JLabel("         "));
      JButton saveButton = new JButton("Save preferences...");
      saveButton.setName("Preferences Dialog Save Button");
      saveButton.setToolTipText("Saves preferences to a .xml file.");
      saveButton.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              savePreferences();
            }
        });
      buttonPanel.add(saveButton);
      JButton loadButton = new JButton("Load preferences...");
      loadButton.setName("Preferences Dialog Load Button");
      loadButton.setToolTipText("Loads preferences from a saved preferences file (.xml) or from a project file (.zsj).");
      loadButton.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              loadPreferences();
            }
        });
      buttonPanel.add(loadButton);
      mContentPanel.add(buttonPanel, BorderLayout.SOUTH);
      getContentPane().add(mContentPanel);

      // Show every page once so that the dialog is sized to fit the largest one
      int w = 0;
      int h = 0;
      // Selecting each entry makes the list listener install that page, so pack measures every
      // page in turn. Selecting a heading moves the selection on to its first page.
      for (int i = 0; i <= mGroupList.getModel().getSize(); i++)
        {
          mGroupList.setSelectedIndex(i);
          pack();
          int ht = getHeight();
          int wd = getWidth();
          // The width never goes below 650. The final size is the largest width and height found
          // over all pages, so switching pages does not resize the dialog.
          if (wd < 650)
            {
              wd = 650;
            }
          if (wd > w)
            {
              w = wd;
            }
          if (ht > h)
            {
              h = ht;
            }
        }
      setSize(new Dimension(w, h));
      // Index 0 is a heading, so the list listener moves on and shows the first real page.
      mGroupList.setSelectedIndex(0);
    }

    JPanel stackingPanel;
    JPanel renderPanel;

    /**
     * Wraps a FileFilter so that a list or combo shows the filter's description.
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
    
    /**
     * Removes from the working copy each key that starts with any of the given prefixes. The keys
     * are copied to an array first, so removing entries does not disturb the loop, and keys that
     * are not strings are skipped. Example: the prefix "FileIO." removes "FileIO.a" but not
     * "MyFileIO.a".
     */
    void removePrefixedKeys(Vector<String> propertiesPrefixes) {
        Object[] keys;
        int i;
        int j;
        String s1;
        Object iterObject;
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
     * Fixes both components at one size. The check box gets its minimum width plus 20 and the
     * field its minimum width plus 80, each at its minimum height, so the row's box layout neither
     * stretches nor squeezes them.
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
     * Caps a field at four times the main frame's top label height in width and one label height
     * in height; for example, a height of 20 gives at most 80 by 20. Only the maximum is set, so
     * the field may still be smaller.
     */
    void limitFieldSize(JFormattedTextField textField) {
        int a, b;
        a = mainFrame.getTopLabelHeight();
        b = 4*a;
        textField.setMaximumSize(new Dimension(b, a));
    }
    
    /**
     * Turns a stored interpolator name into its shown label. A name starting with the cubic-A
     * prefix keeps its number and gets the title in place of the prefix; other names are looked up
     * in column 0 of choices. No match returns null, and if several rows match, the last one wins
     * because the loop does not stop.
     */
    String localize(String s) {
        int i;
        String s1;

        s1 = null;
        if (s.startsWith(PreferenceDefaults.cubicAPrefixValue)) {
            s1 = s.replace(PreferenceDefaults.cubicAPrefixValue, title);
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
     * Reverse of localize. Text starting with the title gets the prefix back, so "CubicA,
     * param=-0.5" becomes the prefix followed by "-0.5". Other text must equal a shown label in
     * choices exactly; otherwise the result is null.
     */
    String delocalize(String s) {
        int i;
        String s1;
        
        s1 = null;
        if (s.startsWith(title)) {
            s1 = s.replace(title, PreferenceDefaults.cubicAPrefixValue);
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
     * Stores the gamma as slider / 100, so 150 gives 1.5, and sets the display gamma at once.
     * While the slider is being dragged, it only takes the slider out of the main frame's
     * disableable list. On release it also applies the source gamma, first disabling the slider if
     * a project is active and putting it back in that list.
     */
    void applySliderValue() {
        float v;
        // Save slider setting to currentSettings and pass it to the main frame
        v = gammaSlider.getValue()/100f;
        currentSettings.setFloat(PreferenceDefaults.retouchingGammaValueKey, v);
        mainFrame.setRetouchingGamma(v);
        // Apply if not adjusting; disable slider for the duration of recalculation.
        if (gammaSlider.getValueIsAdjusting()) {
            mainFrame.removeDisableableComponent(gammaSlider);
        } else {
            if (mainFrame.hasActiveProject()) {
                gammaSlider.setEnabled(false);
            }
            mainFrame.addDisableableComponent(gammaSlider);
            mainFrame.setRetouchingSourceGamma(v);
        }
    }
    
    /**
     * Stores both reset options. Resetting the layout forces the display-scale reset on and locks
     * that box; otherwise the box is unlocked without changing its state. Example: checking the
     * layout box stores true for both keys, and unchecking it later stores false for layout but
     * keeps scale true until the user clears it.
     */
    void applyCheckboxes() {
        // The scale setting is stored after cropBox is forced on, so it records the state shown.
        currentSettings.setBoolean(PreferenceDefaults.resetLayoutForEachProjectKey, resetLayoutCheckBox.isSelected());
        if (resetLayoutCheckBox.isSelected()) {
            resetDisplayScaleCheckBox.setEnabled(false);
            resetDisplayScaleCheckBox.setSelected(true);
        } else {
            resetDisplayScaleCheckBox.setEnabled(true);
        }
        currentSettings.setBoolean(PreferenceDefaults.resetScaleForEachProjectKey, resetDisplayScaleCheckBox.isSelected());
    }

    /**
     * Used by OK and Accept Current Settings. closed is set only after saveSettings returns, so
     * isClosed implies the save ran.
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

    /**
     * Hiding the modal dialog returns control to the setVisible(true) call in loadSettings.
     * dialogOpen is cleared so the next opening shows the normal image-saving page.
     */
    void closeDialog() {
        dialogOpen = false;
        setVisible(false);
    }
    
    /**
     * Builds the chooser the first time, registers zip-aware browsing and starts in the last
     * preferences folder stored in the live properties. Later calls reuse it unchanged.
     */
    void ensureFileChooser() {
        if (fileChooser == null) {
            fileChooser = new FileChooserDialog();
            fileChooser.setName("Preferences Dialog Preferences File Chooser");
            ZipAwareFileSystemView.register(fileChooser);
            String lastPath = mainFrame.getGUIProperties().getProperty(PreferenceDefaults.preferencesFileChooserLastDirectoryKey);
            if (lastPath != null) {
                fileChooser.setCurrentDirectory(ZipAwareFileSystemView.getInstance().createFileObject(lastPath));
            }
        }
    }

    /**
     * Records the chooser's folder in both maps. The live properties keep it even if the dialog is
     * later cancelled, and the working copy keeps it so that saveSettings, which replaces the live
     * map with the working copy, does not lose it.
     */
    void saveFilePreference() {
        String folder = fileChooser.getCurrentDirectory().getAbsolutePath();

        mainFrame.getGUIProperties().setProperty(PreferenceDefaults.preferencesFileChooserLastDirectoryKey, folder);
        currentSettings.setProperty(PreferenceDefaults.preferencesFileChooserLastDirectoryKey, folder);
    }
    
    /**
     * Reads a saved preferences file, or a project file, into the working copy and refreshes the
     * controls. Nothing reaches the live properties until Apply or OK. Any error, including a file
     * with no readable "Preferences" object, is printed to the console and reported.
     */
    private void loadPreferences() {
        ensureFileChooser();
        mainFrame.restoreChooserSize(fileChooser, PreferenceDefaults.preferencesFileChooserSizeKey);
        int returnVal = fileChooser.showOpenDialog(mainFrame);
        mainFrame.saveChooserSize(fileChooser, PreferenceDefaults.preferencesFileChooserSizeKey);
        if(returnVal == FileChooserDialog.APPROVE_OPTION) {
            saveFilePreference();
            String filepath = fileChooser.getSelectedFile().getAbsolutePath();

            // Load file
            try {
                File f;
                InputStream stream;
                XmlReader xml;
                
                // The zip-aware view opens the stream, so a file inside an archive can be read as
                // well as a plain file.
                f = ZipAwareFileSystemView.getInstance().createFileObject(filepath);
                stream = ZipAwareFileSystemView.getInstance().openStream(f);
                try {
                    xml = new XmlReader(stream);
                } finally {
                    stream.close();
                }
        	try {
                    // A project file wraps the settings in a "StackerProject" object, so that
                    // level is entered when present. For a plain preferences file the failure is
                    // ignored and the top level is used.
                    xml = xml.readNestedObject("StackerProject");
        	} catch (Exception e) {
        	}
                if (!(new SettingsStore(currentSettings).load(xml, "Preferences"))) {
                    throw new RuntimeException("Cannot read preferences file");
                }
                // Refreshes every control from the loaded values; the cache and undo boxes still
                // show the live properties.
                loadSettings();
            } catch (Exception e) {
                e.printStackTrace(System.out);
                JOptionPane.showMessageDialog(mainFrame.getDialogParent(),
                        "Preferences file " + filepath + " does not exist or cannot be read. \nSee console log for details.",
                        "Preferences file cannot be read", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Writes the working copy, not the live properties, so edits not yet applied are saved too.
     * writeFormatProperties runs first to copy the image-format panel into currentSettings. The
     * chooser proposes a default file name; an existing file is replaced only after the user
     * agrees, unless the chooser already allowed the overwrite.
     */
    private void savePreferences() {
	XmlWriter wtr;
	int returnVal;
	File file;
	FileOutputStream fostr;
	Object options[];
	int dialogResult;
	
        mainFrame.writeFormatProperties(currentSettings, saveOptionsPanel);
        ensureFileChooser();
        fileChooser.setSelectedFile(new File("ZSPreferences.xml"));
        mainFrame.restoreChooserSize(fileChooser, PreferenceDefaults.preferencesFileChooserSizeKey);
        returnVal = fileChooser.showSaveDialog(mainFrame);
        mainFrame.saveChooserSize(fileChooser, PreferenceDefaults.preferencesFileChooserSizeKey);
        if (returnVal == FileChooserDialog.APPROVE_OPTION) {
            saveFilePreference();
            file = fileChooser.getSelectedFile();
            wtr = new XmlWriter("ZereneStackerPreferences");
            
            wtr.writeObject("Preferences", new SettingsStore(currentSettings));

            // Save file!
            try {
                // When the user declines, the method returns before any stream is opened, so the
                // existing file is left untouched.
                if (file.exists() & !fileChooser.isOverwriteAllowed()) {
                    options = new Object[] { "Yes, replace it", "No, cancel the save" };
                    dialogResult = JOptionPane.showOptionDialog(mainFrame.getDialogParent(),
                        file.getPath() + " already exists.  Do you want to replace it?",
                        "File or directory already exists", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
                    if (dialogResult != JOptionPane.YES_OPTION) {
                        return;
                    }
                }
                // The stream is closed even when writing fails; the exception then goes to the
                // error dialog below.
                fostr = new FileOutputStream(file);
                try {
                    wtr.write(fostr);
                } finally {
                    fostr.close();
                }
                System.out.println("Preferences file saved to: " + file.getPath());
            } catch (Exception e) {
            JOptionPane.showMessageDialog(mainFrame.getDialogParent(),
                "Preferences file " + file.getAbsolutePath() + " cannot be written.\nError was: " + e.getMessage(),
                "Preferences file cannot be written",
                JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    /**
     * Checks the allocation against physical memory and the platform. It returns true only when,
     * on Windows, a test launch succeeds, or on macOS or Linux the hard checks pass; on any other
     * platform it returns false. Below 50 MB, or above 2047 MB under 32-bit Java, is rejected
     * outright, and the later checks only warn.
     */
    boolean validateMemory() {
        boolean memoryOk;
        boolean valid;
        int cropDimension;
        int memoryAllocation;
        int memoryRecommendation;
        int memorySuggestion;
        
        memoryOk = false;

        // Get result of memory calculation
        cropDimension = ((Number) physicalMemoryField.getValue()).intValue();
        memoryAllocation = ((Number) allocatedMemoryField.getValue()).intValue();
        // cropDimension holds physical memory in MB, and the suggestion is three quarters of it,
        // capped at 1500 under 32-bit Java. Example: 16000 MB gives 12000, or 1500 on 32-bit.
        memoryRecommendation = (cropDimension*3)/4;
        if (ComputerConfiguration.getJavaBits() == 32) {
            memorySuggestion = Math.min(memoryRecommendation, 1500);
        } else {
            memorySuggestion = memoryRecommendation;
        }
        
        valid = true;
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
        
        // The Windows test launch runs only when the hard checks have passed, so an impossible
        // value starts no process.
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
        
        if (valid) {
            // The checks from here on only warn; valid is not changed by them.
            if (memoryAllocation < 200) {
                JOptionPane.showMessageDialog(mainFrame.getDialogParent(),
                    "The memory allocation of " + memoryAllocation + " MB is too small to process most stacks.\n" + 
                    "We recommend trying a value of  " + memorySuggestion,
                    "Invalid memory allocation",
                    JOptionPane.ERROR_MESSAGE);
            }
            // Both conditions must hold. With 8000 MB physical memory, 7600 MB warns (above 6000
            // and above 7500), but 7000 MB does not (not above 7500).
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
        // Without a launch command the test counts as passed, so validateMemory accepts the
        // allocation on that path.
        boolean memoryOk;
        String command, command2;
        Process p;
        InputStream i;
        BufferedReader r;
        String s;
        
        memoryOk = false;

        command = ComputerConfiguration.getLaunchCommand();
        if (command == null) {
            System.out.println("PreferencesDialog:quietValidate could not obtain launch command, returning success by default");
            return true;
        }
        command2 = command + " -testlaunch";
        // Example: a command with -Xmx1024m tested at 1200 MB becomes the command with -Xmx1240m
        // and a trailing -testlaunch. Only the first -Xmx option is replaced; a command without
        // one runs with just the added flag.
        command2 = command2.replaceFirst("-Xmx[0-9]*m", "-Xmx" + (memoryAllocation + 40) + "m");
        p = null;
        try {
            p = Runtime.getRuntime().exec(command2);
            i = p.getInputStream();
            r = new BufferedReader(new InputStreamReader(i));
            s = r.readLine();
            System.out.println("s = " + s);
            // A null first line means the stream has ended. The code then waits 20 seconds and
            // reads once more, so a failed launch can take that long to report.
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
        } finally {
            // The child process is always destroyed and its three streams closed, whatever the
            // outcome.
            if (p != null) {
                p.destroy();
                try {
                    p.getInputStream().close();
                    p.getOutputStream().close();
                    p.getErrorStream().close();
                } catch (IOException e) {
                }
            }
        }
        
        return memoryOk;
    }

    /**
     * Refreshes the DMap page from currentSettings and sets which inputs are usable: the
     * percentile widget in percentile mode, the level field in level mode, and the mask chooser,
     * fraction field and folder chooser while their boxes are checked. It runs after each DMap
     * edit as well as on load, so the page always reflects the stored keys.
     */
    void loadPerformanceSettings() {
        estimationRadiusSlider.setValue(currentSettings.getInt(PreferenceDefaults.estimationRadiusKey));
        smoothingRadiusSlider.setValue(currentSettings.getInt(PreferenceDefaults.smoothingRadiusKey));
        cacheDMapPass1CheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.cachePass1InfoKey));
        cacheDMapPass1CheckBox.setEnabled(true);
        contrastPanel.setPercentile(currentSettings.getFloat(PreferenceDefaults.contrastThresholdPercentileKey));
        contrastLevelField.setValue(new Float(currentSettings.getFloat(PreferenceDefaults.contrastThresholdLevelKey)));
        fixedLevelRadio.setSelected(currentSettings.getBoolean(PreferenceDefaults.useFixedContrastThresholdLevelKey));
        fixedPercentileRadio.setSelected(currentSettings.getBoolean(PreferenceDefaults.useFixedContrastThresholdPercentileKey));
        // The preset box is derived: it is checked when either mode key is true.
        useFixedContrastCheckBox.setSelected(fixedLevelRadio.isSelected() || fixedPercentileRadio.isSelected());
        contrastPanel.setEnabled(fixedPercentileRadio.isSelected());
        contrastLevelLabel.setEnabled(fixedLevelRadio.isSelected());
        contrastLevelField.setEnabled(fixedLevelRadio.isSelected());
        useExternalMaskCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.useExternalMaskFileKey));
        useExternalMaskCheckBox.setEnabled(true);
        saveUsedPixelsCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.saveUsedPixelImagesKey));
        saveUsedPixelsCheckBox.setEnabled(true);
        saveDepthMapsCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.saveDepthMapImageKey));
        saveDepthMapsCheckBox.setEnabled(true);
        usedPixelFractionField.setEnabled(saveUsedPixelsCheckBox.isSelected());
        float f = currentSettings.getFloat(PreferenceDefaults.usedPixelFractionThresholdKey);
        if (f < 0f) f = 0f;
        if (f > 1f) f = 1f;
        externalMaskLabel.setEnabled(useExternalMaskCheckBox.isSelected());
        externalMaskChooser.setEnabled(useExternalMaskCheckBox.isSelected());

        // The clamped fraction is shown. Its listener then stores the clamped number, so an
        // out-of-range stored value is corrected here.
        usedPixelFractionField.setValue(new Float(f));
        usedPixelFractionLabel.setEnabled(saveUsedPixelsCheckBox.isSelected());
        depthMapFolderLabel.setEnabled(saveDepthMapsCheckBox.isSelected());
        depthMapFolderChooser.setEnabled(saveDepthMapsCheckBox.isSelected());
        externalMaskPanel.setEnabled(true);
        usedPixelsPanel.setEnabled(true);
        depthMapSavePanel.setEnabled(true);
    }

    /**
     * Enables the mask file row and the three in-fill options only while the dust and defects mask
     * is checked.
     */
    void updateStackingControls() {
        boolean b;

        b = dustDefectsMaskCheckBox.isSelected();
        defectMaskFilePanel.setEnabled(b);
        defectMaskLabel.setEnabled(b);
        badPixelsFilePanel.setEnabled(b);
        infillAllFramesCheckBox.setEnabled(b);
        propagateGoodPixelsCheckBox.setEnabled(b);
        avoidEdgeStreaksCheckBox.setEnabled(b);
    }
    
    /**
     * Enables the display profile row only while input profiles are used for screen displays.
     */
    void updateBlendControls() {
        boolean selected = manageZsDisplaysCheckBox.isSelected();
        displayProfilePanel.setEnabled(selected);
        displayProfileLabel.setEnabled(selected);
        displayProfileChooser.setEnabled(selected);
    }

    /**
     * Returns whether an alignment-related edit may proceed. Inside loadProperties it returns true
     * without asking. Otherwise the main frame asks only while the alignment-changed key is false
     * and the warning is not suppressed; a yes sets that key, so later edits pass without asking
     * while it stays true.
     */
    boolean confirmSettingsChange() {
    boolean allowed;

        allowed = true;
        // Ask once, unless already confirmed or the prompt is turned off
        if (!loadingFlag) {
            if (!currentSettings.getBoolean(PreferenceDefaults.alignmentSettingsChangedKey)) {
                if (!currentSettings.getBoolean(PreferenceDefaults.suppressNotCompletelyAlignedWarningKey)) {
                    allowed = mainFrame.confirmRealignment();
                    if (allowed)
                        currentSettings.setBoolean(PreferenceDefaults.alignmentSettingsChangedKey, true);
                }
            }
        }

        return allowed;
    }

    /**
     * Appends a page or heading to the list. For five particular pages it records the index the
     * entry gets, which is the list size just before the append.
     */
    void addItem(String label, JPanel panel) {
        if (panel == imageSavingPanel)
            cellHeight = mListModel.size();
        if (panel == depthMapPanel)
            cellWidth = mListModel.size();
        if (panel == memoryTestPanel)
            cropWidth = mListModel.size();
        if (panel == preprocessingDisplayPanel)
            alignmentSectionIndex = mListModel.size();
        if (panel == slabbingDisplayPanel)
            blendSectionIndex = mListModel.size();
        mListModel.addElement(new PageItem(label, panel));
    }

    /**
     * Stores the placement strategy of the selected radio and the chooser's path, and enables the
     * folder chooser only for the specified directory. With no radio selected, the stored strategy
     * is kept and a message is logged.
     */
    void updateNewProjectControls() {
        boolean selected;
        String selection;
        selected = specifiedDirectoryRadio.isSelected();
        newProjectChooser.setEnabled(selected);
        selection = currentSettings.getProperty(PreferenceDefaults.newProjectPlacementStrategyKey);
        if (withSourceRadio.isSelected()) selection = PreferenceDefaults.sameAsSourceValue;
        else if (askWhenCreatingRadio.isSelected()) selection = PreferenceDefaults.alwaysAskValue;
        else if (defaultTempDirectoryRadio.isSelected()) selection =  PreferenceDefaults.inApplicationDefaultDirectoryValue;
        else if (specifiedDirectoryRadio.isSelected()) selection = PreferenceDefaults.inSpecifiedDirectoryValue;
        else System.err.println("PreferencesDialog: inconsistent setting of New Project buttons");
        currentSettings.setProperty(PreferenceDefaults.newProjectPlacementStrategyKey, selection);
        currentSettings.setProperty(PreferenceDefaults.newProjectSpecifiedDefaultDirectoryKey, newProjectChooser.getPath());
    }

    /**
     * Writes the colour choices from the current button states; a key whose buttons are all
     * unselected keeps its old value. The profile combo is usable only with "Use this profile".
     */
    void saveRenderSettings() {
        boolean b;
        
        // Update enable check
        b = useAssumedProfileRadio.isSelected();
        assumedProfileComboBox.setEnabled(b);

        // Store the radio button and combo box choices
        if (useAssumedProfileRadio.isSelected())
            currentSettings.setProperty(PreferenceDefaults.inputOptionKey, PreferenceDefaults.useAssumedProfileValue);
        if (useExifRulesRadio.isSelected())
            currentSettings.setProperty(PreferenceDefaults.inputOptionKey, PreferenceDefaults.useExifAndDcfRulesValue);
        if (assumedProfileComboBox.getSelectedIndex() == 0)
            currentSettings.setProperty(PreferenceDefaults.assumedProfileKey, PreferenceDefaults.srgbProfileName);
        if (assumedProfileComboBox.getSelectedIndex() == 1)
            currentSettings.setProperty(PreferenceDefaults.assumedProfileKey, PreferenceDefaults.adobeRgbProfileName);
        if (copyProfileFromInputButton.isSelected())
            currentSettings.setProperty(PreferenceDefaults.outputOptionKey, PreferenceDefaults.copyInputValue);
        if (doNotManageColorRadio.isSelected())
            currentSettings.setProperty(PreferenceDefaults.outputOptionKey, PreferenceDefaults.noProfileOrTagsValue);
    }

    /**
     * List entry pairing a label with its page. Headings have no panel and are drawn through HTML
     * with a leading dash; pages are indented by five spaces. Comparison uses these decorated
     * labels.
     */
    class PageItem implements Comparable {

        String label;
        JPanel panel;

        PageItem(String label_, JPanel panel_) {
            panel = panel_;
            if (panel == null) {
                label = "<html> - " + label_ + "</html>";
            } else {
                label = "     " + label_;
            }
        }
        
        public String toString() {
            return label;
        }
        
        public int compareTo(Object o) {
            return label.compareTo(((PageItem)o).label);
        }
        
        public void setLabel(String newLabel) {
            label = newLabel;
        }
    }
    
    /**
     * Fills the alignment, preprocessing, watch-folder and interpolator controls from
     * currentSettings. loadSettings calls it, and so does any alignment or preprocessing listener
     * whose change was refused, to put the controls back.
     */
    void loadProperties() {
        // While set, confirmSettingsChange approves without prompting, so filling controls from
        // stored values does not ask the user anything.
        loadingFlag = true;
        shiftXCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.allowShiftXKey));
        scaleCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.allowScaleKey));
        shiftYCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.allowShiftYKey));
        rotationCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.allowRotationKey));
        brightnessCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.correctBrightnessKey));
        automaticOrderCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.orderAutomaticKey));
        autoExportCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.autoTsvFileKey));
        alignAgainstFirstFrameCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.forceAllAlignAgainstFirstKey));
        shiftXModel.setValue(currentSettings.getDouble(PreferenceDefaults.maxRelPctShiftXKey));
        scaleModel.setValue(currentSettings.getDouble(PreferenceDefaults.maxRelPctScaleKey));
        shiftYModel.setValue(currentSettings.getDouble(PreferenceDefaults.maxRelPctShiftYKey));
        rotationModel.setValue(currentSettings.getDouble(PreferenceDefaults.maxRelDegRotationKey));
	presizeCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.presizeUserSettingSelectedKey));
	// The stored scale is a factor and is shown as a percent, so 1.5 shows as 150.
	presizeModel.setValue(currentSettings.getDouble(PreferenceDefaults.presizeUserSettingScaleKey)*100.0);
        prerotationCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.prerotationSelectedKey));
        prerotationComboBox.setSelectedItem(new Integer(currentSettings.getInt(PreferenceDefaults.prerotationDegreesKey)));
        precropCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.precropSelectedKey));
        precropField.setText(currentSettings.getProperty(PreferenceDefaults.precropLimitsStringKey));
        ignoreExifOrientationCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.ignoreExifOrientationKey));
        acceptNewestAfterDelayCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.watchDirectoryAcceptViaDelayKey));
        acceptDelayModel.setValue(currentSettings.getDouble(PreferenceDefaults.watchDirectoryAcceptViaDelaySecondsKey));
        advancedInterpolatorsCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.interpolatorShowAdvancedKey));
        advancedInterpolatorsCheckBox.setEnabled(true);
        advancedPanel.setVisible(advancedInterpolatorsCheckBox.isSelected());
        // Setting the editable combo fires its listener, which returns at once because loadingFlag
        // is still set.
        renderingInterpolatorComboBox.setSelectedItem(localize(currentSettings.getProperty(PreferenceDefaults.renderingSelectionKey)));

        loadingFlag = false;
    }

    /**
     * Starts an editing session. A fresh working copy shares the live properties' defaults and
     * receives all their explicit values, then loadSettings fills the controls and shows the
     * dialog. Because the dialog is modal, this returns only after the dialog is hidden.
     */
    public void initPreferences() {
        this.guiProperties = mainFrame.getGUIProperties();
        this.currentSettings = new GuiProperties(guiProperties.getDefaults());
        this.currentSettings.putAll(this.guiProperties);
        this.loadSettings();
    }


    /**
     * Fills every control from currentSettings, and the cache and undo boxes from guiProperties,
     * then shows the dialog. updatingFromSettings is true only while this fill runs. pendingUpdate, closed and
     * cancelFlag are reset here, so isSaved, isClosed and isCancelled describe only the session
     * that starts now.
     */
    private void loadSettings() {
        // The flag stays set until just before the dialog is shown, so listeners fired by the
        // setters below do not write back.
        updatingFromSettings = true;

        String image = "Image Saving";
        if (dialogOpen) {
            image = "Slab Saving";
        }
        // The entry at cellHeight is replaced in place, titled "Slab Saving" after showSlabPage
        // and "Image Saving" otherwise.
        mListModel.setElementAt(new PageItem(image, imageSavingPanel), cellHeight);

        saveFolderChooser.setPathText(currentSettings.getProperty(PreferenceDefaults.saveImageFolderPathSpecifiedKey));
        // Runs the folder combo's listener by hand with a null event, so its loading branch
        // selects the stored strategy and shows or hides the folder chooser.
        saveFolderComboBox.getActionListeners()[0].actionPerformed(null);
        saveFolderLabel.setVisible(!dialogOpen);
        saveFolderComboBox.setVisible(!dialogOpen);
        autoUpdateCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.autoUpdateCheckEnabledKey));
        // A time of zero or less means no notification has been recorded, shown as "(none)".
        long time = currentSettings.getLong(PreferenceDefaults.lastNotificationTimeKey);
        String timeString = "(none)";
        if (time > 0) {
            timeString = new Date(time).toString();
        }
        lastNotificationLabel.setText(timeString);

        usageStatisticsCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.usageStatisticsKey));
        updateIntervalModel.setValue(currentSettings.getDouble(PreferenceDefaults.updateIntervalInDaysKey));

        // The cache boxes read the live properties, not the working copy. After Load preferences
        // they therefore keep their live values until the settings are applied.
        cacheUnalignedCheckBox.setSelected(guiProperties.getBoolean(PreferenceDefaults.unalignedInputImagesCacheKey));
        cacheAlignedCheckBox.setSelected(guiProperties.getBoolean(PreferenceDefaults.alignedInputImagesCacheKey));
        cacheFileTypeComboBox.setSelectedItem(currentSettings.getProperty(PreferenceDefaults.saveImageScreenPreviewFileTypeKey));
        cacheQualityModel.setValue(currentSettings.getDouble(PreferenceDefaults.saveImageScreenPreviewCompressionValueKey));

        enableUndoCheckBox.setSelected(guiProperties.getBoolean(PreferenceDefaults.retouchingUndoEnabledKey));
        advancedUndoCheckBox.setSelected(guiProperties.getBoolean(PreferenceDefaults.retouchingUndoAdvancedEnabledKey));
        boolean enabled;
        // The undo limits and the advanced undo box can be changed only while no project is open.
        enabled = (MainFrame.getInstance().getStacker() == null);
        updateSizeFields(enabled);
        // The disk field is set only when a limit is stored; otherwise it keeps what it showed
        // before.
        if (guiProperties.getProperty(PreferenceDefaults.retouchingUndoMaxDiskMegabytesKey) != null) {
            undoDiskField.setValue(guiProperties.getLong(PreferenceDefaults.retouchingUndoMaxDiskMegabytesKey));
        }
        undoMemoryField.setValue(guiProperties.getLong(PreferenceDefaults.retouchingUndoMaxMemoryMegabytesKey));
        boolean hasId = MainFrame.getInstance().getStacker() == null;
        undoMemoryField.setEnabled(hasId);
        undoMemoryLabel.setEnabled(hasId);

        loadProperties();

        framesPerSlabModel.setValue(currentSettings.getInt(PreferenceDefaults.slabbingFramesPerSlabKey));
        framesOverlapModel.setValue(currentSettings.getInt(PreferenceDefaults.slabbingFramesPerOverlapKey));
        // Any stored operation other than "PMax" selects DMap.
        if (currentSettings.getProperty(PreferenceDefaults.slabbingStackingOperationKey).equals("PMax")) {
            stackingOperationComboBox.setSelectedIndex(0);
        } else {
            stackingOperationComboBox.setSelectedIndex(1);
        }
        // Selects the combo entry whose code equals the stored disposition. An unknown code leaves
        // the selection unchanged.
        int value = currentSettings.getInt(PreferenceDefaults.slabbingDisposalKey);
        for (int ii = 0; ii < outputDispositionValues.length; ii++) {
            if (value == outputDispositionValues[ii]) {
                dispositionComboBox.setSelectedIndex(ii);
            }
        }
        designatedFolderChooser.setPathText(currentSettings.getProperty(PreferenceDefaults.slabbingDesignatedOutputFolderKey));

        // Only method 1 counts as grit suppression on.
        gritSuppressionCheckBox.setSelected(currentSettings.getInt(PreferenceDefaults.gritSuppressionMethodKey) == 1);

        retainUdrCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.retainUdrImageKey));
        retainOnlyUdrCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.retainOnlyUdrImageKey));
        useAllChannelsCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.pyramidUseAllChannelsKey));

        loadPerformanceSettings();
        // "SystemNative" and "JavaDarkMode" select their radios; anything else selects the Java
        // default.
        String lafString = currentSettings.getProperty(PreferenceDefaults.lookAndFeelKey);
        if (lafString.equals("SystemNative")) {
            nativeLookAndFeelRadio.setSelected(true);
        } else if (lafString.equals("JavaDarkMode")) {
            darkModeRadio.setSelected(true);
        } else {
            javaLookAndFeelRadio.setSelected(true);
        }

        augmentFileChoosersCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.augmentJFileChoosersKey));
        nativeFileChoosersCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.useSystemNativeFileChooserKey));
        showSavePreferencesCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.showPrefsPanelDuringImageSaveKey));
        // Hidden for slab saving, where it does not apply.
        showSavePreferencesCheckBox.setVisible(!dialogOpen);
        copyMetadataCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.saveImagePropagateExifKey));
        copyMetadataCheckBox.setEnabled(true);
        outputIntervalCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.selectIntermediateOutputRestrictionKey));
        outputIntervalCheckBox.setEnabled(true);
        outputIntervalField.setEnabled(outputIntervalCheckBox.isSelected());
        outputIntervalField.setValue(currentSettings.getFloat(PreferenceDefaults.showIntermediateOutputIntervalKey));
        outputIntervalLabel.setEnabled(outputIntervalCheckBox.isSelected());
        hiDpiCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.forceHiDpiPixelFactorKey));
        hiDpiFactorField.setEnabled(hiDpiCheckBox.isSelected());
        hiDpiFactorField.setValue(currentSettings.getFloat(PreferenceDefaults.hiDpiPixelFactorKey));
        fontScaleCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.forceFontsScaleKey));
        fontScaleField.setEnabled(fontScaleCheckBox.isSelected());
        fontScaleField.setValue(currentSettings.getFloat(PreferenceDefaults.fontsScaleKey));
        outputIntervalLabel.setEnabled(outputIntervalCheckBox.isSelected());
        resetDisplayScaleCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.resetScaleForEachProjectKey));
        resetLayoutCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.resetLayoutForEachProjectKey));
        soundOnIgnoredInputCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.makeSoundOnIgnoredInputEventKey));
        soundOnSaveCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.beepOnSaveCompletionKey));
        disableSpacebarZoomCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.disableZoomBySpaceAndMousewheelKey));
        handCursorCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.defaultToPanToolWhenStereoPreviewingKey));
        autoMaximizeCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.autoMaximizeOnStereoPreviewKey));
        saferDrawingCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.setPixelsWithDrawImageKey));
        osAccelerationsCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.useOsDisplayAccelerationsKey));
        silentTrialCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.proFeaturesSilentlyBeginTrialKey));
        hideUnlicensedCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.hideUnlicensedFeaturesKey));
        hideStackShotCheckBox.setSelected(!currentSettings.getBoolean(PreferenceDefaults.showStackShotMenuItemKey));
        stackShotConfirmationCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.showStackShotMenuConfirmationKey));
        modifiedProjectConfirmationCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.confirmCloseOfModifiedProjectKey));
        unsavedOutputsConfirmationCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.confirmCloseIfUnsavedOutputsKey));
        suppressSplashCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.suppressSplashScreenKey));
        showMemoryUsageMenuCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.includeHelpShowMemoryInMenusKey));
        suppressMemoryHintsCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.suppressMemoryAllocationHingsKey));
        // Runs after both reset boxes are set, so a stored layout reset locks the scale box on.
        applyCheckboxes();

        // Engine settings:
        int maxCores = com.quarebex.stacker.engine.ParallelRunner.getCpuCount();
        int cores = currentSettings.getInt(PreferenceDefaults.selectedNumberOfCoresKey);
        // Example: 16 stored cores on an 8-core machine shows 8.
        if (cores > maxCores) {
            cores = maxCores;
        }
        boolean useAllCores = currentSettings.getBoolean(PreferenceDefaults.useAllCoresKey);
        useAllCoresRadio.setSelected(useAllCores);
        useSpecificCoresRadio.setSelected(!useAllCores);
        coresModel.setValue(cores);
        coresSpinner.setEnabled(useSpecificCoresRadio.isSelected());
        if (MainFrame.getAppContext().isFeatureEnabled(SettingKeys.allowIoOverlap) == false) {
            // Feature not available: keep I/O overlap off
            currentSettings.setBoolean(PreferenceDefaults.overlapIoIfPossibleKey, false);
        }
        overlapIoCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.overlapIoIfPossibleKey));
        overlapIoCheckBox.setEnabled(true);

        String newMode = currentSettings.getProperty(PreferenceDefaults.newProjectPlacementStrategyKey);
        // Case is ignored when matching the stored strategy. A value matching none of the four
        // leaves all radios unselected, and updateNewProjectControls then keeps the stored value.
        withSourceRadio.setSelected(PreferenceDefaults.sameAsSourceValue.equalsIgnoreCase(newMode));
        askWhenCreatingRadio.setSelected(PreferenceDefaults.alwaysAskValue.equalsIgnoreCase(newMode));
        defaultTempDirectoryRadio.setSelected(PreferenceDefaults.inApplicationDefaultDirectoryValue.equalsIgnoreCase(newMode));
        specifiedDirectoryRadio.setSelected(PreferenceDefaults.inSpecifiedDirectoryValue.equalsIgnoreCase(newMode));
        newProjectChooser.setPathText(currentSettings.getProperty(PreferenceDefaults.newProjectSpecifiedDefaultDirectoryKey));
        updateNewProjectControls();

        autoSaveProjectsCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.autoSaveProjectsKey));

        badPixelsFilePanel.setPath(currentSettings.getProperty(PreferenceDefaults.currentMapImageFilePathKey));
        watchFolderChooser.setPathText(currentSettings.getProperty(PreferenceDefaults.watchDirectoryChooserLastDirectoryKey));
        undoDirectoryChooser.setPathText(currentSettings.getProperty(PreferenceDefaults.retouchingUndoDiskDirectoryKey));
        externalMaskChooser.setPath(currentSettings.getProperty(PreferenceDefaults.externalMaskFileKey));
        depthMapFolderChooser.setPathText(currentSettings.getProperty(PreferenceDefaults.saveDepthMapImageDirectoryKey));
        displayProfileChooser.setPathText(currentSettings.getProperty(PreferenceDefaults.displayMonitorProfilePathKey));

        // The default allocation is what the running process has; a value stored under the
        // launch-heap key overrides it.
        physicalMemoryField.setValue(new Integer(currentSettings.getInt(PreferenceDefaults.physicalMemoryKey)));
        int searchDefault = ComputerConfiguration.determineCurrentMemoryAllocation();
        String key = ComputerConfiguration.getLaunchHeapTag();
        if (currentSettings.getProperty(key) != null) {
            searchDefault = currentSettings.getInt(key);
        }
        // This setValue runs the allocation listener while updatingFromSettings is set. The value
        // is stored and the two megapixel fields follow it, without validation.
        allocatedMemoryField.setValue(new Integer(searchDefault));
        memoryUpdating = false;

        String projectOption = currentSettings.getProperty(PreferenceDefaults.inputOptionKey);
        useAssumedProfileRadio.setSelected(projectOption.equals(PreferenceDefaults.useAssumedProfileValue));
        useExifRulesRadio.setSelected(projectOption.equals(PreferenceDefaults.useExifAndDcfRulesValue));
        // Any stored profile other than the sRGB name selects the second entry.
        if (currentSettings.getProperty(PreferenceDefaults.assumedProfileKey).equals(PreferenceDefaults.srgbProfileName)) {
            assumedProfileComboBox.setSelectedIndex(0);
        } else {
            assumedProfileComboBox.setSelectedIndex(1);
        }
        String profileOption = currentSettings.getProperty(PreferenceDefaults.outputOptionKey);
        copyProfileFromInputButton.setSelected(profileOption.equals(PreferenceDefaults.copyInputValue));
        doNotManageColorRadio.setSelected(profileOption.equals(PreferenceDefaults.noProfileOrTagsValue));

        // Writes the colour keys back and enables the profile combo to match the radios just
        // selected.
        saveRenderSettings();

        boolean depthMap = currentSettings.getBoolean(PreferenceDefaults.manageZsDisplaysKey);
        manageZsDisplaysCheckBox.setEnabled(true);
        manageZsDisplaysCheckBox.setSelected(depthMap);

        boolean control = currentSettings.getBoolean(PreferenceDefaults.retouchingGammaSelectedKey);
        if (MainFrame.getAppContext().isFeatureEnabled(SettingKeys.retouchingGammaAdjustment) == false) {
            // Feature not available
            control = false;
        }
        gammaCheckBox.setEnabled(true);
        gammaCheckBox.setSelected(control);
        gammaSlider.setEnabled(control);
        // A stored gamma of 1.5 shows as 150 on the slider; the slider's listener is skipped
        // during loading.
        gammaSlider.setValue((int) (100 * currentSettings.getFloat(PreferenceDefaults.retouchingGammaValueKey)));

        gammaPanel.setEnabled(true);

        // The format panel is filled before the template, and readFormatProperties runs again near
        // the end, after the other controls are set.
        mainFrame.loadFormatPanel(saveOptionsPanel);
        namingTemplateComboBox.setSelectedItem(currentSettings.getProperty(PreferenceDefaults.outputImageNamingTemplateKey));
        presizeCheckBox.setEnabled(true);
        presizeSpinner.setEnabled(true);
        prerotationCheckBox.setEnabled(true);
        prerotationComboBox.setEnabled(true);
        precropCheckBox.setEnabled(true);
        precropField.setEnabled(true);
        frameSkipCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.frameSkipSelectedKey));
        externalTiffReaderCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.useExternalTiffReaderKey));
        reverseSortCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.sortNewFilesInReverseOrderKey));

        dustDefectsMaskCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.useDefectMaskKey));

        infillAllFramesCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.infillAllFramesKey));
        propagateGoodPixelsCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.propagateGoodPixelsKey));
        avoidEdgeStreaksCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.avoidEdgeStreaksKey));
        addAlreadyAlignedCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.addNewFilesAsAlreadyAlignedKey));
        // Both enable helpers run after their boxes are set, so the dependent rows match the
        // loaded state.
        updateStackingControls();
        updateBlendControls();

        stereoRockingCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.skewSequenceSelectedKey));
        outputImageCountModel.setValue(currentSettings.getInt(PreferenceDefaults.skewSequenceNumberOfOutputImagesKey));
        firstShiftXModel.setValue(currentSettings.getFloat(PreferenceDefaults.skewShiftXPctLimit1Key));
        firstShiftYModel.setValue(currentSettings.getFloat(PreferenceDefaults.skewShiftYPctLimit1Key));
        lastShiftXModel.setValue(currentSettings.getFloat(PreferenceDefaults.skewShiftXPctLimit2Key));
        lastShiftYModel.setValue(currentSettings.getFloat(PreferenceDefaults.skewShiftYPctLimit2Key));
        conicalPathCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.skewUseConicalPathKey));

        frameSkipModel.setValue(currentSettings.getInt(PreferenceDefaults.frameSkipFactorKey));
        latestBuildField.setText(currentSettings.getProperty(UpdateChecker.getVersionKey()));
        resetInputOutputCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.resetInputOutputKey));
        resetMultiprocessingCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.resetMultiprocessingKey));
        resetStackingCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.resetStackingKey));
        resetStackShotCheckBox.setSelected(currentSettings.getBoolean(PreferenceDefaults.resetStackShotKey));

        // Center it on the main frame:
        if (busy) {
            Rectangle bounds = getBounds();
            Rectangle mainBounds = mainFrame.getBounds();
            int cx = (int) (mainBounds.getCenterX());
            int cy = (int) (mainBounds.getCenterY());
            // Example: main frame centred at (800, 500) and a dialog of 700 by 600 gives (450,
            // 200). A negative result is pinned to 0.
            int xpos = (int) (cx - (bounds.getWidth() / 2));
            int ypos = (int) (cy - (bounds.getHeight() / 2));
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
        updatingFromSettings = false;
        okButton.requestFocusInWindow();
        ButtonHelper.setDefaultButton(okButton);
        validate();
        // The last-shift spinner takes the first one's laid-out size, which is why validate runs
        // just before.
        lastShiftXSpinner.setPreferredSize(firstShiftXSpinner.getSize());
        mainFrame.readFormatProperties(currentSettings, saveOptionsPanel);
        stereoDialog.setSettings(currentSettings);
        // The dialog is modal, so this call blocks until confirm, cancel or the window listener
        // hides it.
        setVisible(true);
    }

    /**
     * The argument enables the advanced undo box. The disk limit and directory rows are enabled
     * only when that box is both enabled and checked, and shown only when the box is visible.
     */
    private void updateSizeFields(boolean b) {
        advancedUndoCheckBox.setEnabled(b);
        b = advancedUndoCheckBox.isEnabled() && advancedUndoCheckBox.isSelected();
        undoDiskLabel.setEnabled(b);
        undoDiskField.setEnabled(b);
        undoDirectoryLabel.setEnabled(b);
        undoDirectoryChooser.setEnabled(b);

        b = advancedUndoCheckBox.isVisible();
        undoDiskLabel.setVisible(b);
        undoDiskField.setVisible(b);
        undoDirectoryLabel.setVisible(b);
        undoDirectoryChooser.setVisible(b);
    }

    /**
     * The page is selected first, so the list listener has swapped it in before loadSettings shows
     * the dialog.
     */
    public void showImagePage() {
        mGroupList.setSelectedIndex(cellHeight);
        initPreferences();
    }

    public void showFocusPage() {
        mGroupList.setSelectedIndex(alignmentSectionIndex);
        watchFolderChooser.getPathField().requestFocusInWindow();
        initPreferences();
    }

    /**
     * dialogOpen turns the saving page into "Slab Saving" and hides its folder strategy controls
     * for this opening.
     */
    public void showSlabPage() {
        mGroupList.setSelectedIndex(blendSectionIndex);
        dialogOpen = true;
        initPreferences();
    }

    /**
     * Hides the page while a message box is up; showContent makes it visible and paints it at
     * once.
     */
    void hideContent() {
        mContentPanel.setVisible(false);
    }

    void showContent() {
        mContentPanel.setVisible(true);
        mContentPanel.paintImmediately(mContentPanel.getVisibleRect());
    }

    /**
     * Suggests an allocation from physical memory and returns false only when the user cancels the
     * 32-bit Windows search. The ceiling is physical memory minus 1000 MB, or three quarters of it
     * at 4096 MB or less. On 64-bit, 16384 MB gives min(15384, 8192) = 8192, and 4096 MB gives
     * min(3072, 4000) = 3072.
     */
    boolean searchMemoryAllocation() {
        boolean goOn = true;
        int phys = ((Number) physicalMemoryField.getValue()).intValue();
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

            if (result == 0) {
                int mb;
                // Tries 200 MB upward in 20 MB steps until a test launch fails or the limit is
                // reached, then keeps the last good step. A failure at 1420 leaves 1400, and
                // passing every step below a limit of 1700 leaves 1680. memoryUpdating keeps each
                // trial out of validateMemory.
                for (mb = 200; mb < Math.min(maxAllowed, 1700); mb += 20) {
                    System.out.println("Testing java launch with mb = " + mb);
                    memoryUpdating = true;
                    allocatedMemoryField.setValue(mb);
                    memoryUpdating = false;
                    memoryTestPanel.paintImmediately(memoryTestPanel.getVisibleRect());
                    if (testLaunch(mb) == false) {
                        break;
                    }
                }
                // This final setValue runs with memoryUpdating false, so it goes through
                // validateMemory and may test-launch the result again.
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
        if (goOn) {
            if (ComputerConfiguration.getJavaBits() == 64) {
                // 64-bit gets half of physical memory but at least 4000 MB, never above the
                // ceiling.
                allocatedMemoryField.setValue(Math.min(maxAllowed, Math.max(phys / 2, 4000)));
            }

            if ((ComputerConfiguration.isMacOSX() || ComputerConfiguration.isLinux())
                    && ComputerConfiguration.getJavaBits() == 32) {
                // 32-bit macOS or Linux gets 1600 MB, or the ceiling if that is lower.
                allocatedMemoryField.setValue(Math.min(maxAllowed, 1600));
            }
        }
        return goOn;
    }

    public void showStartPage() {
        mGroupList.setSelectedIndex(cropWidth);
        initPreferences();
    }

    /**
     * Queues the automatic search on the event thread, then opens the dialog on the memory page.
     * showStartPage blocks inside the modal dialog, whose event loop keeps dispatching events, so
     * the queued search runs while the dialog is visible.
     */
    public void autoSetMemoryAndShow() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (searchMemoryAllocation()) {
                    acceptButton.requestFocusInWindow();
                    // Bold text on the accept button marks it as the next step after the automatic
                    // setting.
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
     * Commits the working copy to the live properties. The chooser paths, which have no listeners,
     * are copied in first. Changes to look-and-feel keys or to the memory allocation then offer a
     * restart, blank values are dropped, and the live map is cleared and refilled. Last, the
     * format panel is stored, the callback runs, and a restart is requested if the user chose one.
     */
    void saveSettings() {
        /**
         * Merge everything back into properties
         *
         */
        boolean restart = false;
        currentSettings.setProperty(PreferenceDefaults.newProjectSpecifiedDefaultDirectoryKey, newProjectChooser.getPath());
        currentSettings.setProperty(PreferenceDefaults.currentMapImageFilePathKey, badPixelsFilePanel.getDirectory());
        currentSettings.setProperty(PreferenceDefaults.displayMonitorProfilePathKey, displayProfileChooser.getDirectory());
        // A different display profile path marks display management as changed.
        if (!currentSettings.getProperty(PreferenceDefaults.displayMonitorProfilePathKey).equals(guiProperties.getProperty(PreferenceDefaults.displayMonitorProfilePathKey))) {
            currentSettings.setBoolean(PreferenceDefaults.manageZsDisplaysChangedKey, true);
        }
        currentSettings.setProperty(PreferenceDefaults.watchDirectoryChooserLastDirectoryKey, watchFolderChooser.getPath());
        currentSettings.setProperty(PreferenceDefaults.retouchingUndoDiskDirectoryKey, undoDirectoryChooser.getPath());
        currentSettings.setProperty(PreferenceDefaults.saveImageFolderPathSpecifiedKey, saveFolderChooser.getPath());
        // An empty mask path removes the key instead of storing an empty string.
        String path = externalMaskChooser.getDirectory();
        path = path.trim();
        if (path.equals("")) {
            currentSettings.remove(PreferenceDefaults.externalMaskFileKey);
        } else {
            currentSettings.setProperty(PreferenceDefaults.externalMaskFileKey, path);
        }
        currentSettings.setProperty(PreferenceDefaults.saveDepthMapImageDirectoryKey, depthMapFolderChooser.getPath());

        // A change to any of these six keys asks about restarting; "Restart later" just lets the
        // save continue.
        if (!currentSettings.getProperty(PreferenceDefaults.lookAndFeelKey).equals(guiProperties.getProperty(PreferenceDefaults.lookAndFeelKey))
                || !currentSettings.getProperty(PreferenceDefaults.augmentJFileChoosersKey).equals(guiProperties.getProperty(PreferenceDefaults.augmentJFileChoosersKey))
                || !currentSettings.getProperty(PreferenceDefaults.useSystemNativeFileChooserKey).equals(guiProperties.getProperty(PreferenceDefaults.useSystemNativeFileChooserKey))
                || !currentSettings.getProperty(PreferenceDefaults.disableZoomBySpaceAndMousewheelKey).equals(guiProperties.getProperty(PreferenceDefaults.disableZoomBySpaceAndMousewheelKey))
                || !currentSettings.getProperty(PreferenceDefaults.forceFontsScaleKey).equals(guiProperties.getProperty(PreferenceDefaults.forceFontsScaleKey))
                || !currentSettings.getProperty(PreferenceDefaults.fontsScaleKey).equals(guiProperties.getProperty(PreferenceDefaults.fontsScaleKey))) {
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
            if (result == JOptionPane.YES_OPTION) {
                // Restart now
                restart = true;
            }
        }

        /**
         * SETTING MEMORY ALLOCATION **************************
         */
        String properKey = ComputerConfiguration.getLaunchHeapTag();
        // Only a stored allocation that differs from the live one reaches ComputerConfiguration,
        // and it is passed on whether the user restarts now or later.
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

            ComputerConfiguration.setMemoryAllocation(properKey, currentSettings.getInt(properKey));
        }

        // The build text is written back as shown in the field.
        currentSettings.setProperty(UpdateChecker.getVersionKey(), latestBuildField.getText());
        // Drop blank settings that have no non-blank default
        Iterator it = currentSettings.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            String value = currentSettings.getProperty(key);
            String defaultValue = currentSettings.getDefaults().getProperty(key);
            // Example: a blank watch folder with no default is removed, while a blank value over a
            // non-empty default stays and so still overrides that default. Removing through the
            // iterator keeps the key-set scan valid.
            if (value.trim().length() == 0 && (defaultValue == null || defaultValue.length() == 0)) {
                it.remove();
            }
        }
        // Clearing before copying means that keys removed from the working copy, as the reset
        // buttons do, also disappear from the live properties.
        guiProperties.clear();
        guiProperties.putAll(currentSettings);
        mainFrame.storeFormatPanel(saveOptionsPanel);
        mainFrame.releaseResources();
        pendingUpdate = true;
        if (onApply != null) {
            Cursor cursor = getCursor();
            // The wait cursor is shown only while the callback runs, then the previous cursor
            // comes back.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            onApply.settingsSaved();
            setCursor(cursor);
        }

        // The restart is requested only after everything above has been saved.
        if (restart) {
            mainFrame.acknowledgeStartup();
        }
    }

    /**
     * True once settings have been saved during the current opening.
     */
    boolean isSaved() {
        return pendingUpdate;
    }

    /**
     * True when the dialog was closed through confirm during the current opening.
     */
    boolean isClosed() {
        return closed;
    }

    /**
     * True when the dialog was closed through Cancel during the current opening.
     */
    boolean isCancelled() {
        return cancelFlag;
    }

    /**
     * Passes the thread count straight to ParallelRunner.
     */
    void setEngineThreads(int plan) {
        com.quarebex.stacker.engine.ParallelRunner.setThreadCount(plan);
    }

    /**
     * Replaces any earlier callback; null turns notification off.
     */
    public void setSaveCallback(Callback callback) {
        onApply = callback;
    }

}
