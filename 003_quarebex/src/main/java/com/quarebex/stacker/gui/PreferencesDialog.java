/*
 * Presents a modal settings window: the left list picks which control page fills the center, and
 * every edit goes into a working copy, preferences. reloadPreferences must run first; it rebuilds
 * that copy from the main frame's GUI properties, and populateControls loads the controls under
 * updatingFromPrefs and suppressListeners, so listeners do not echo values back, then shows the
 * dialog. applyChanges copies the working copy over guiProperties, asks about restarts and runs
 * the apply callback; Cancel only hides. Settings can also be saved to or loaded from XML, and
 * memory allocations are checked with test launches.
 */
package com.quarebex.stacker.gui;

import com.quarebex.debug.ParsedProperties;
import com.quarebex.debug.StringUtil;
import com.quarebex.debug.UiUtilities;
import com.quarebex.debug.xml.XmlDocument;
import com.quarebex.debug.xml.XmlNode;
import com.quarebex.stacker.engine.CoreCounter;
import com.quarebex.stacker.engine.PreferencesSerializer;
import com.quarebex.stacker.gui.chooser.ZipAwareFileSystemView;
import com.quarebex.stacker.gui.licensed.ProFeatureCheckBox;
import com.quarebex.stacker.gui.licensed.ProFeaturePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

/**
 * Modal dialog containing many controls for program and job settings.
 */
public class PreferencesDialog extends JDialog
{
	MainFrame mainFrame;
	/**
	 * Set true at the end of applyChanges and reset to false by populateControls each time the
	 * dialog is loaded, so isSaved reports whether Apply, OK or Accept Current Settings ran during
	 * the current showing.
	 */
	boolean saved;
	/**
	 * Optional hook that applyChanges runs last, after guiProperties has been rewritten, with a
	 * wait cursor shown around the call; while it is null that step is skipped.
	 */
	ApplyCallback applyCallback;
	/**
	 * Created on first use by ensurePreferencesFileChooser and then reused by every later save or
	 * load, so its setup, including the preselected file, is done only once.
	 */
	FileChooserDialog fileChooser;
	JPanel outerPanel;
	JPanel groupListPanel;
	JPanel alignmentPanel;
	JPanel interpolatorPanel;
	JPanel pyramidPanel;
	JPanel depthMapPanel;
	JScrollPane depthMapScroller;
	JPanel depthMapComponentsPanel;
	JPanel preprocessingPanel;
	JPanel preprocessingDisplayPanel;
	JPanel imageSavingPanel;
	/**
	 * List positions of the pages that the show*Page methods open, recorded by addPageGroup while
	 * the list is built. With the current page order they come out as 7 for image saving, 2 for
	 * the depth map page, 11 for memory and 6 for preprocessing.
	 */
	int imageSavingIndex;
	int depthMapIndex;
	int memoryIndex;
	int preprocessingIndex;
	JPanel updatesPanel;
	JPanel cachePanel;
	JPanel memoryPanel;
	JButton setAutoButton;
	JButton acceptMemoryButton;
	JPanel multiprocessingPanel;
	JPanel lookAndFeelPanel;
	JScrollPane lookAndFeelScroller;
	JPanel lookAndFeelContentPanel;
	JPanel newProjectsPanel;
	JPanel colorManagementPanel;
	JPanel stereoRockingPanel;
	JPanel currentGroupPanel;
	JButton okButton;
	FileChooserPanel newProjectsDirectoryChooser;
	FileChooserPanel watchFolderChooser;
	JCheckBox acceptNewestFileCheckBox;
	SpinnerNumberModel acceptDelayModel;
	JSpinner acceptDelaySpinner;
	JScrollPane groupListScroller;
	JList groupList;
	DefaultListModel groupListModel;
	JCheckBox shiftXCheckBox;
	JCheckBox shiftYCheckBox;
	JCheckBox scaleCheckBox;
	JCheckBox rotationCheckBox;
	JCheckBox brightnessCheckBox;
	JCheckBox automaticOrderCheckBox;
	JCheckBox advancedInterpolatorsCheckBox;
	JComboBox renderingInterpolatorComboBox;
	JCheckBox alignFirstFrameCheckBox;
	JCheckBox autoExportCheckBox;
	JCheckBox gritSuppressionCheckBox;
	JCheckBox retainUdrCheckBox;
	JCheckBox retainOnlyUdrCheckBox;
	JCheckBox allColorChannelsCheckBox;
	JCheckBox autoUpdateCheckBox;
	JTextField latestBuildField;
	JCheckBox usageStatsCheckBox;
	JCheckBox cacheUnalignedCheckBox;
	JCheckBox cacheAlignedCheckBox;
	JCheckBox enableUndoCheckBox;
	JCheckBox advancedUndoCheckBox;
	JPanel undoMemoryPanel;
	JLabel undoMemoryLabel;
	JFormattedTextField undoMemoryField;
	JLabel undoDiskLabel;
	JFormattedTextField undoDiskField;
	JLabel undoDirectoryLabel;
	FileChooserPanel undoDirectoryChooser;
	JCheckBox stereoRockingCheckBox;
	JCheckBox presizeCheckBox;
	JSpinner presizeSpinner;
	SpinnerNumberModel presizeModel;
	JCheckBox prerotationCheckBox;
	JComboBox prerotationComboBox;
	JCheckBox precropCheckBox;
	JTextField precropField;
	JCheckBox frameSkipCheckBox;
	JSpinner frameSkipSpinner;
	SpinnerNumberModel frameSkipModel;
	JCheckBox externalTiffCheckBox;
	JCheckBox addAlignedCheckBox;
	JCheckBox ignoreExifCheckBox;
	JSpinner rockingCountSpinner;        // spinners for stereo pair / rocking
	JSpinner rockingFirstXSpinner;
	JSpinner rockingFirstYSpinner;
	JSpinner rockingLastXSpinner;
	JSpinner rockingLastYSpinner;
	JCheckBox conicalPathCheckBox;
	SpinnerNumberModel rockingCountModel;        // models for spinners for stereo pair / rocking
	SpinnerNumberModel rockingFirstXModel;
	SpinnerNumberModel rockingFirstYModel;
	SpinnerNumberModel rockingLastXModel;
	SpinnerNumberModel rockingLastYModel;
	JSpinner shiftXSpinner;
	JSpinner shiftYSpinner;
	JSpinner scaleSpinner;
	JSpinner rotationSpinner;
	SpinnerNumberModel shiftXModel;
	SpinnerNumberModel shiftYModel;
	SpinnerNumberModel scaleModel;
	SpinnerNumberModel rotationModel;
	JSpinner updateIntervalSpinner;
	SpinnerNumberModel updateIntervalModel;
	JLabel lastNotificationLabel;
	JRadioButton newProjectWithSourceButton;
	JRadioButton newProjectAskButton;
	JRadioButton newProjectSpecifiedDirButton;
	JRadioButton newProjectTempDirButton;
	JRadioButton inputExifButton;
	JRadioButton inputAssumedProfileButton;
	JComboBox inputProfileComboBox;
	JRadioButton outputCopyProfileButton;
	JRadioButton outputUnmanagedButton;
	ProFeatureCheckBox useInputProfilesCheckBox;
	ProFeaturePanel retouchingGammaPanel;
	JSlider retouchingGammaSlider;
	ProFeatureCheckBox retouchingGammaCheckBox;
	JRadioButton allCoresButton;
	JRadioButton specificCoresButton;
	JSpinner coresSpinner;
	SpinnerNumberModel coresModel;
	ProFeatureCheckBox overlapIoCheckBox;
	JSlider depthRadiusSlider;
	JSlider depthSmoothingSlider;
	JPanel externalMaskPanel;
	JPanel usedPixelsPanel;
	JPanel depthMapsSavePanel;
	JCheckBox saveUsedPixelsCheckBox;
	JCheckBox saveDepthMapsCheckBox;
	JFormattedTextField usedPixelFractionField;
	JLabel externalMaskLabel;
	JLabel thresholdFractionLabel;
	JLabel depthFolderLabel;
	FileChooserPanel externalMaskChooser;
	FileChooserPanel depthMapDirChooser;
	JCheckBox presetContrastCheckBox;
	ContrastThresholdWidget contrastThresholdWidget;
	JCheckBox externalMaskCheckBox;
	JRadioButton fixedPercentileButton;
	JRadioButton fixedLevelButton;
	JLabel fixedLevelLabel;
	JFormattedTextField fixedLevelField;
	JFormattedTextField physicalMemoryField;
	JFormattedTextField absoluteMaxPixelsField;
	JFormattedTextField recommendedMaxPixelsField;
	JFormattedTextField allocatedMemoryField;
	/**
	 * Last allocation accepted by the allocated-memory listener. When validateMemoryAllocation
	 * refuses a new value, the listener puts this value back into the field and uses it for the
	 * two derived fields.
	 */
	int allocatedMemoryPrevious;
	JRadioButton javaLookAndFeelButton;
	JRadioButton nativeLookAndFeelButton;
	JCheckBox augmentFileChooserCheckBox;
	JCheckBox nativeFileChooserCheckBox;
	ProFeaturePanel intermediateIntervalPanel;
	/**
	 * Final fields assigned exactly once in the constructor; their listeners refer to them through
	 * PreferencesDialog.this.
	 */
	final ProFeatureCheckBox intermediateIntervalCheckBox;
	final JFormattedTextField intermediateIntervalField;
	JLabel intermediateIntervalLabel;
	JCheckBox resetLayoutCheckBox;
	JCheckBox resetScaleCheckBox;
	JPanel hidpiPanel;
	JPanel fontScalePanel;
	final JCheckBox hidpiCheckBox;
	final JCheckBox fontScaleCheckBox;
	final JFormattedTextField hidpiField;
	final JFormattedTextField fontScaleField;
	JLabel spacerLabel;
	JCheckBox soundOnIgnoredCheckBox;
	JCheckBox soundOnSaveCheckBox;
	JCheckBox disableZoomCheckBox;
	JCheckBox saferDrawCheckBox;
	JCheckBox autoMaximizeCheckBox;
	JCheckBox hideUnlicensedCheckBox;
	JCheckBox silentTrialCheckBox;
	JCheckBox hideStackShotCheckBox;
	JCheckBox stackShotConfirmCheckBox;
	JCheckBox modifiedProjectConfirmCheckBox;
	JCheckBox unsavedOutputsConfirmCheckBox;
	JCheckBox suppressSplashCheckBox;
	JCheckBox suppressMemoryHintsCheckBox;
	JCheckBox showMemoryMenuCheckBox;
	ImageFormatPanel imageSavingWidget;
	JCheckBox showPrefsOnSaveCheckBox;
	JComboBox outputFolderComboBox;
	FileChooserPanel outputFolderChooser;
	ProFeatureCheckBox copyMetadataCheckBox;
	JComboBox namingTemplateComboBox;
	ParsedProperties guiProperties; // GUI-specific settings
	ParsedProperties preferences;  // working copy edited by this dialog

	/**
	 * Lets populateControls center the dialog over the main frame on the first showing only; later
	 * showings keep wherever the user left it.
	 */
	boolean firstShow = true;
	/**
	 * True while populateControls pushes stored values into the controls, and briefly while
	 * searchMaxMemory sets each probe value. Many listeners test it to skip writing back, and the
	 * allocated-memory listener skips validation while it is set.
	 */
	boolean updatingFromPrefs = false;
	boolean suppressListeners;    // true to disable listener's main functions, allow only GUI synch
	boolean applied;    // true if changes applied via OK button
	/**
	 * Re-entrancy guards for the three linked memory fields. Each listener sets its own flag
	 * before updating the other fields, and each listener checks the others' flags, so a change
	 * made in one field flows outward once and the nested change events stop instead of looping.
	 */
	boolean updatingMemory = false;
	boolean updatingAbsoluteMax = false;
	boolean updatingRecommended = false;
	boolean memoryChanging;
	float uiScale;  // magnification factor for fonts etc

	/**
	 * Builds every page, wires each control's listener to the working copy, registers the pages in
	 * the group list and sizes the dialog to its largest page. No stored values are loaded here;
	 * preferences stays null until reloadPreferences runs.
	 */
	public PreferencesDialog(MainFrame mainFrame)
	{
		// The third argument makes the dialog modal, so the setVisible(true) at the end of
		// populateControls blocks its caller until the dialog is hidden again.
		super(mainFrame, "Preferences", true); // modal
		setMinimumSize(new Dimension(600, 350));

		this.mainFrame = mainFrame;
		// Font scale factor read once here; later used to scale the maximum size of the undo
		// directory row so its buttons fit at larger text sizes.
		uiScale = this.mainFrame.getGUIProperties().getFloat(PreferenceKeys.FONT_SCALE);
		guiProperties = this.mainFrame.getGUIProperties();

		// Closing from the title bar hides the dialog only when the working copy and guiProperties
		// hold identical keys and values. Both directions are compared so that a key present on
		// just one side also counts as a change; otherwise the user is told to press OK or Cancel.
		this.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent we)
			{
				boolean showNoSavePrompt = false;
				for (Iterator it = preferences.keySet().iterator(); it.hasNext();)
				{
					String key = (String) it.next();
					if (!preferences.getProperty(key).equals(guiProperties.getProperty(key)))
						showNoSavePrompt = true;
				}
				for (Iterator it = guiProperties.keySet().iterator(); it.hasNext();)
				{
					String key = (String) it.next();
					if (!guiProperties.getProperty(key).equals(preferences.getProperty(key)))
						showNoSavePrompt = true;
				}

				if (showNoSavePrompt) // if there are any unsaved changes
				{
					JOptionPane.showMessageDialog(mainFrame.getActiveWindow(),
							"Options have been modified.  You must press the OK or Cancel buttons to close this dialog.",
							"OK or Cancel to close",
							JOptionPane.INFORMATION_MESSAGE);
				}
				else
				{
					hideDialog();
				}
			}
		});
		// Without this Swing's default for a dialog would hide it before the listener above could
		// check for unsaved edits; now the listener alone decides.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		outerPanel = new JPanel(new BorderLayout());
		outerPanel.setName("Preferences Dialog Outer Panel");

		//-----------------------------------
		// Construct left panel
		//-----------------------------------
		groupListPanel = new JPanel(new BorderLayout());
		groupListPanel.setName("Preferences Dialog Left Panel");
		groupListPanel.setBorder(BorderFactory.createLineBorder(Color.GRAY));

		// Entries are PreferenceGroup objects; their toString supplies the text shown in the list,
		// including the heading markup and page indent.
		groupListModel = new DefaultListModel();
		groupList = new JList(groupListModel);
		groupList.setName("Preferences Dialog Group List");

		groupListScroller = new JScrollPane(groupList);
		groupListScroller.setName("Preferences Dialog Group List Scroller");
		groupListScroller.setBorder(new EmptyBorder(3, 3, 3, 3));
		groupListPanel.add(groupListScroller, BorderLayout.CENTER);
		outerPanel.add(groupListPanel, BorderLayout.WEST);

		//-----------------------------------
		// Construct preprocessing display panel
		//-----------------------------------
		preprocessingDisplayPanel = new JPanel();
		preprocessingDisplayPanel.setName("Preferences Dialog Preprocessing Display Panel");
		preprocessingDisplayPanel.setLayout(new BoxLayout(preprocessingDisplayPanel, BoxLayout.PAGE_AXIS));

		//-----------------------------------
		// Construct preprocessing panel
		//-----------------------------------
		preprocessingPanel = new JPanel(new GridBagLayout());
		preprocessingPanel.setName("Preferences Dialog Image Preprocessing Panel");
		preprocessingPanel.setBorder(new EmptyBorder(8, 8, 8, 8));
		// One constraints object is reused for the whole preprocessing grid. Each row resets gridx
		// to 0 and advances gridy, and weightx 1 on a row's last cell lets that cell absorb the
		// spare width so the controls stay packed on the left.
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 0.;
		gbc.gridx = 0;
		gbc.gridy = 0;

		prerotationCheckBox = new JCheckBox("Image Pre-rotation");
		prerotationCheckBox.setName("Preferences Dialog Image Prerotation Checkbox");
		prerotationCheckBox.setToolTipText("<html>If checked, pre-rotate images by specified degrees.<br>0 = none, 90 = 1/4 turn counter-clockwise, 180 = flip, 270 = 1/4 turn clockwise.</html>");
		// Alignment-related listeners share one pattern. canChangeSettings may ask the main frame
		// to confirm a realignment; if that is refused, loadAlignmentControls reloads every
		// alignment and preprocessing control from the unchanged working copy, undoing the click.
		// While suppressListeners is set nothing is written.
		prerotationCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				if (canChangeSettings())
				{
					if (!suppressListeners)
						preferences.setBoolean(PreferenceKeys.PRE_ROTATE_ENABLED, prerotationCheckBox.isSelected());
				}
				else
				{
					loadAlignmentControls();
				}
			}
		});

		prerotationCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		preprocessingPanel.add(prerotationCheckBox, gbc);
		gbc.gridx++;
		// Only the four quarter-turn angles 0, 90, 180 and 270 are offered; the selected Integer
		// is stored as PRE_ROTATE_DEGREES, and loadAlignmentControls selects the stored value by
		// an equal Integer.
		Integer[] prerotationValues = new Integer[]
		                                          {
				new Integer(0), new Integer(90), new Integer(180), new Integer(270)
		                                          };
		prerotationComboBox = new JComboBox(prerotationValues);
		prerotationComboBox.setName("Preferences Dialog Image Prerotation ComboBox");
		prerotationComboBox.setToolTipText(prerotationCheckBox.getToolTipText());
		// Combo boxes fire their action listeners for programmatic setSelectedItem as well as for
		// user picks, which is why this write is guarded by suppressListeners while
		// loadAlignmentControls is loading values.
		prerotationComboBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				if (canChangeSettings())
				{
					if (!suppressListeners)
					{
						int degrees = ((Integer) prerotationComboBox.getSelectedItem()).intValue();
						preferences.setInt(PreferenceKeys.PRE_ROTATE_DEGREES, degrees);
					}
				}
				else
				{
					loadAlignmentControls();
				}
			}
		});
		preprocessingPanel.add(prerotationComboBox, gbc);

		gbc.gridx++;
		gbc.weightx = 1.;
		JLabel degreesLabel = new JLabel(" degrees");
		degreesLabel.setName("Preferences Dialog Degrees Label 1");
		preprocessingPanel.add(degreesLabel, gbc);

		gbc.weightx = 0.;
		gbc.gridx = 0;
		gbc.gridy++;
		precropCheckBox = new JCheckBox("Image Pre-cropping");
		precropCheckBox.setName("Preferences Dialog Image Precropping Checkbox");
		precropCheckBox.setToolTipText("If checked, pre-crop images to specified bounds.");
		precropCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// The field's enabled state follows the box immediately, before any realignment
				// confirmation is asked.
				boolean enabled = precropCheckBox.isSelected();
				precropField.setEnabled(enabled);
				if (canChangeSettings())
				{
					if (!suppressListeners)
						preferences.setBoolean(PreferenceKeys.PRE_CROP_ENABLED, enabled);
				}
				else
				{
					loadAlignmentControls();
				}
			}
		});
		preprocessingPanel.add(precropCheckBox, gbc);
		gbc.gridx++;
		// The long initial text gives the field its preferred width in the grid;
		// loadAlignmentControls replaces it with the stored PRE_CROP_BOUNDS text.
		precropField = new JTextField("xxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
		precropField.setName("Preferences Dialog Image Precropping String");
		precropField.setToolTipText("Cropping bounds, specified in pixels as a comma-separated string:    width,height    or    x,y,width,height");
		precropField.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				if (canChangeSettings())
				{
					if (!suppressListeners)
					{
						String cropStr = precropField.getText().trim();
						// An empty field clears the stored bounds directly instead of going
						// through validation.
						if ("".equals(cropStr))
						{
							preferences.setProperty(PreferenceKeys.PRE_CROP_BOUNDS, "");
						}
						else    // validate before setting
						{
							int[] result = null;
							try
							{
								// The text must split on commas into exactly 2 or 4 parts, each
								// parsing as an int after trimming, and StringUtil.parseIntArray
								// must then succeed; any exception leaves result null. For example
								// 100,200,500,800 and 3000,2000 are stored, while 100,200,500 or
								// 10,a bring up the error dialog and store nothing.
								String[] tv = cropStr.split(",");
								if (tv.length == 4 || tv.length == 2)
								{
									for (int ii = 0; ii < tv.length; ++ii)
									{
										Integer.parseInt(tv[ii].trim());
									}
								}
								else
									throw new NumberFormatException("Wrong number of values");
								result = StringUtil.parseIntArray(cropStr);
							}
							catch (Exception e)
							{
							}
							if (result != null)
								preferences.setProperty(PreferenceKeys.PRE_CROP_BOUNDS, cropStr);
							else
								JOptionPane.showMessageDialog(mainFrame.getActiveWindow(),
										"Invalid cropping specification: \"" + cropStr + "\""
												+ "\nShould be a comma separated string as   x,y,width,height   "
												+ "\nfor example  100,200,500,800"
												+ "\nor as just   width,height        "
												+ "\nfor example  3000,2000",
												"Invalid cropping specification",
												JOptionPane.ERROR_MESSAGE);
						}
					}
				}
				else
				{
					loadAlignmentControls();
				}
			}
		});
		// Losing focus runs the first action listener with a null event, so bounds typed without
		// pressing Enter are still validated and stored; the listener never reads its event
		// argument.
		precropField.addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusLost(FocusEvent e)
			{
				precropField.getActionListeners()[0].actionPerformed(null);
			}

		});
		// The field spans two columns so it covers the area under the combo box and units label of
		// the row above; gridwidth is reset right after so later rows are unaffected.
		gbc.gridwidth = 2;
		preprocessingPanel.add(precropField, gbc);
		gbc.gridwidth = 1;

		gbc.gridx = 0;
		gbc.gridy++;
		presizeCheckBox = new JCheckBox("Image Pre-sizing");
		presizeCheckBox.setName("Preferences Dialog Image Presizing Checkbox");
		presizeCheckBox.setToolTipText("If checked, pre-size images to specified percent before aligning and stacking.");
		presizeCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				if (canChangeSettings())
				{
					if (!suppressListeners)
					{
						// Unchecking sets the active fraction to 1.0 while PRE_SIZE_SAVED_FRACTION
						// keeps the chosen value; checking again copies the saved value back, so
						// the spinner setting survives the box being switched off and on.
						preferences.setBoolean(PreferenceKeys.PRE_SIZE_ENABLED,
								presizeCheckBox.isSelected());
						if (!presizeCheckBox.isSelected())
						{
							preferences.setFloat(PreferenceKeys.PRE_SIZE_FRACTION, 1.f);
						}
						else
						{
							preferences.setFloat(PreferenceKeys.PRE_SIZE_FRACTION,
									preferences.getFloat(PreferenceKeys.PRE_SIZE_SAVED_FRACTION));
						}
					}
				}
				else
				{
					loadAlignmentControls();
				}
			}
		});
		presizeCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		preprocessingPanel.add(presizeCheckBox, gbc);
		gbc.gridx++;
		// Percent scale from 10 to 1000 in steps of 5, starting at 100 until loadAlignmentControls
		// sets the stored saved fraction times 100.
		presizeModel = new SpinnerNumberModel(100., 10., 1000., 5.);
		presizeSpinner = new NumberSpinner(presizeModel);
		presizeSpinner.setName("Preferences Dialog Image Presizing Spinner");
		presizeSpinner.setToolTipText(presizeCheckBox.getToolTipText());
		presizeSpinner.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent ce)
			{
				if (canChangeSettings())
				{
					if (!suppressListeners)
					{
						// Percent is turned into a fraction and written to both the saved and the
						// active key; for example 75 stores 0.75 in both.
						float pV = presizeModel.getNumber().floatValue()/100.f;
						preferences.setFloat(PreferenceKeys.PRE_SIZE_SAVED_FRACTION, pV);
						preferences.setFloat(PreferenceKeys.PRE_SIZE_FRACTION, pV);
					}
				}
				else
				{
					loadAlignmentControls();
				}
			}
		});
		preprocessingPanel.add(presizeSpinner, gbc);
		gbc.gridx++;
		gbc.weightx = 1.;
		JLabel pctLabel = new JLabel(" %");
		pctLabel.setName("Preferences Dialog Pct Label 1");
		preprocessingPanel.add(pctLabel, gbc);

		gbc.gridy++;
		gbc.gridx = 0;
		gbc.weightx = 0.;
		// Adds one blank label row as vertical spacing; the loop bound is the number of blank rows
		// inserted.
		for (int ii = 0; ii < 1; ++ii)
		{
			gbc.gridy++;
			gbc.gridx = 0;
			preprocessingPanel.add(new JLabel(" "), gbc);
		}

		gbc.gridy++;
		gbc.gridx = 0;
		frameSkipCheckBox = new JCheckBox("Stack every N'th frame");
		frameSkipCheckBox.setName("Preferences Dialog Stacking Control Frame Skip Checkbox");
		frameSkipCheckBox.setToolTipText("If checked, then align and stack only every N'th frame (1=all frames, 2=every other frame, etc.");
		frameSkipCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Frame-skip settings are stored directly without canChangeSettings, so changing
				// them never asks for realignment confirmation.
				preferences.setBoolean(PreferenceKeys.FRAME_SKIP_ENABLED, frameSkipCheckBox.isSelected());
			}
		});
		preprocessingPanel.add(frameSkipCheckBox, gbc);
		gbc.gridx++;
		// Skip factor from 1 to 1000; 1 keeps every frame and 2 every other frame, per the tooltip
		// above.
		frameSkipModel = new SpinnerNumberModel(1, 1, 1000, 1);
		frameSkipSpinner = new NumberSpinner(frameSkipModel);
		frameSkipSpinner.setName("Preferences Dialog Stacking Control Frame Skip Factor Spinner");
		frameSkipSpinner.setToolTipText(frameSkipCheckBox.getToolTipText());
		frameSkipSpinner.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent ce)
			{
				preferences.setInt(PreferenceKeys.FRAME_SKIP_FACTOR, frameSkipModel.getNumber().intValue());
			}
		});
		preprocessingPanel.add(frameSkipSpinner, gbc);

		for (int ii = 0; ii < 1; ++ii)
		{
			gbc.weightx = 0.;
			gbc.gridy++;
			gbc.gridx = 0;
			preprocessingPanel.add(new JLabel(" "), gbc);
		}

		ignoreExifCheckBox = new JCheckBox("Ignore EXIF orientation");
		ignoreExifCheckBox.setName("Preferences Dialog Ignore EXIF Orientation Checkbox");
		ignoreExifCheckBox.setToolTipText(
				"<html>If checked, ignore any EXIF orientation tags that are found in the file.<br>"
						+ "Selecting this option re-instates the behavior of earlier versions of FocusMerge,<br>"
						+ "which may be useful in processing troublesome stacks with inconsistent EXIF orientation tags.</html>"
						);
		ignoreExifCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Stored only after canChangeSettings allows the change and while
				// loadAlignmentControls is not running.
				if (canChangeSettings())
				{
					if (!suppressListeners)
					{
						preferences.setBoolean(PreferenceKeys.IGNORE_EXIF, ignoreExifCheckBox.isSelected());
					}
				}
			}
		});
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.weightx = 0.;
		gbc.gridwidth = 2;
		ignoreExifCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		preprocessingPanel.add(ignoreExifCheckBox, gbc);
		gbc.gridwidth = 1;

		for (int ii = 0; ii < 1; ++ii)
		{
			gbc.weightx = 0.;
			gbc.gridy++;
			gbc.gridx = 0;
			preprocessingPanel.add(new JLabel(" "), gbc);
		}

		addAlignedCheckBox = new JCheckBox("Add files to existing project as already aligned");
		addAlignedCheckBox.setName("Preferences Dialog Add New Files As Already Aligned Checkbox");
		addAlignedCheckBox.setToolTipText(
				"<html>If checked, then assume that new files added to an existing project are already aligned.<br>" +
						"This option is especially useful when converting previous outputs to inputs,<br>" +
						"for example when processing slabs.</html>"
				);
		addAlignedCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Stored directly, with no realignment check and no guard flag.
				preferences.setBoolean(PreferenceKeys.ADD_FILES_ALIGNED, addAlignedCheckBox.isSelected());
			}
		});
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.weightx = 0.;
		gbc.gridwidth = 2;
		addAlignedCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		preprocessingPanel.add(addAlignedCheckBox, gbc);
		gbc.gridwidth = 1;

		for (int ii = 0; ii < 1; ++ii)
		{
			gbc.weightx = 0.;
			gbc.gridy++;
			gbc.gridx = 0;
			preprocessingPanel.add(new JLabel(" "), gbc);
		}

		externalTiffCheckBox = new JCheckBox("Use External TIFF Reader");
		externalTiffCheckBox.setName("Preferences Dialog Use External Tiff Reader Checkbox");
		externalTiffCheckBox.setToolTipText(
				"<html>If checked, uses a more robust alternative to the built-in Java image reader."
						+ "<br>This alternative is generally preferred on Macintosh systems"
						+ " because it is often much faster than the Java reader."
						+ "<br>On Windows systems, the external reader is usually slower than the Java reader,"
						+ " but it can handle a few cases"
						+ "<br>that the Java reader cannot."
						);
		externalTiffCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				preferences.setBoolean(PreferenceKeys.USE_EXTERNAL_TIFF, externalTiffCheckBox.isSelected());
			}
		});
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.weightx = 0.;
		gbc.gridwidth = 2;
		externalTiffCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		preprocessingPanel.add(externalTiffCheckBox, gbc);
		gbc.gridwidth = 1;

		// Two blank rows separate the reader option from the watch folder settings below.
		for (int ii = 0; ii < 2; ++ii)
		{
			gbc.weightx = 0.;
			gbc.gridy++;
			gbc.gridx = 0;
			preprocessingPanel.add(new JLabel(" "), gbc);
		}

		gbc.gridy++;
		gbc.gridx = 0;
		JLabel watchFolderLabel = new JLabel("Stack New Images \"watch folder\"");
		watchFolderLabel.setName("Preferences Dialog Watch Folder Label");
		preprocessingPanel.add(watchFolderLabel, gbc);
		gbc.gridx++;
		gbc.gridwidth = 3;
		// No listener stores this path; applyChanges reads it with getPath and writes
		// WATCH_FOLDER.
		watchFolderChooser = new FileChooserPanel(mainFrame);
		watchFolderChooser.setName("Preferences Dialog Watch Folder Panel");
		watchFolderChooser.setDialogTitle("Select folder to be watched for \"Stack New Images\"");
		watchFolderChooser.setToolTipText("Folder (directory) to be watched for \"Stack New Images\"");
		preprocessingPanel.add(watchFolderChooser, gbc);
		gbc.gridwidth = 1;

		gbc.gridy++;
		gbc.gridx = 0;
		acceptNewestFileCheckBox = new JCheckBox("Accept newest file after ");
		acceptNewestFileCheckBox.setName("Preferences Dialog Accept New File After Delay Checkbox");
		acceptNewestFileCheckBox.setToolTipText("Set this to accept the newest file after a fixed delay.");
		acceptNewestFileCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Skips the write while populateControls is loading values.
				if (!updatingFromPrefs)
					preferences.setBoolean(PreferenceKeys.ACCEPT_NEWEST_ENABLED, acceptNewestFileCheckBox.isSelected());
			}
		});
		preprocessingPanel.add(acceptNewestFileCheckBox, gbc);
		gbc.gridx++;
		// Delay in seconds from 0 to 100 in steps of 1, starting at 10 until populateControls
		// loads the stored delay.
		acceptDelayModel = new SpinnerNumberModel(10.0, 0.0, 100.0, 1.0);
		acceptDelaySpinner = new NumberSpinner(acceptDelayModel);
		acceptDelaySpinner.setName("Preferences Dialog Accept New File After Delay Spinner");
		acceptDelaySpinner.setToolTipText(acceptNewestFileCheckBox.getToolTipText());
		acceptDelaySpinner.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent ce)
			{
				// Guarded because setValue on the model during loading fires this change listener;
				// without the check every load would rewrite the delay.
				if (!updatingFromPrefs)
					preferences.setFloat(PreferenceKeys.ACCEPT_NEWEST_DELAY, acceptDelayModel.getNumber().floatValue());
			}
		});
		preprocessingPanel.add(acceptDelaySpinner, gbc);
		gbc.gridx++;
		gbc.weightx = 1.;
		JLabel secondsLabel = new JLabel(" seconds");
		secondsLabel.setName("Preferences Dialog Delay Seconds Label");
		preprocessingPanel.add(secondsLabel, gbc);

		preprocessingPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		preprocessingPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		preprocessingDisplayPanel.add(preprocessingPanel);

		//-----------------------------------
		// Construct alignment panel
		//-----------------------------------
		JPanel alignmentDisplayPanel = new JPanel();
		alignmentDisplayPanel.setName("Preferences Dialog Alignment Display Panel");
		alignmentDisplayPanel.setLayout(new BoxLayout(alignmentDisplayPanel,BoxLayout.PAGE_AXIS));

		alignmentPanel = new JPanel(new GridBagLayout());
		alignmentPanel.setName("Preferences Dialog Alignment Control Panel");
		alignmentPanel.setBorder(new EmptyBorder(8,8,8,8));
		// A separate constraints object lays out the alignment grid: checkbox, spinner and units
		// label per row, with weightx 1 on the units column.
		GridBagConstraints alignmentGbc = new GridBagConstraints();

		alignmentGbc.anchor=GridBagConstraints.LINE_START;
		alignmentGbc.fill=GridBagConstraints.HORIZONTAL;
		alignmentGbc.weightx = 0.0f;
		alignmentGbc.gridx = 0;
		alignmentGbc.gridy = 0;

		shiftXCheckBox = new JCheckBox("Shift X");
		shiftXCheckBox.setName("Preferences Dialog Alignment Shift X Checkbox");
		shiftXCheckBox.setToolTipText("If checked, detect and correct for horizontal shift between frames.");
		shiftXCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				if (canChangeSettings())
				{
					if (!suppressListeners)
						preferences.setBoolean(PreferenceKeys.SHIFT_X_ENABLED, shiftXCheckBox.isSelected());
				}
				else
				{
					loadAlignmentControls();
				}
			}
		});
		shiftXCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		alignmentPanel.add(shiftXCheckBox, alignmentGbc);
		alignmentGbc.gridx++;
		// Search range as a percentage from 0 to 100 in steps of 1; stored as a float under
		// SHIFT_X_AMOUNT by the listener below.
		shiftXModel = new SpinnerNumberModel(5.0,0.0,100.0,1.0);
		shiftXSpinner = new NumberSpinner(shiftXModel);
		shiftXSpinner.setName("Preferences Dialog Alignment Shift X Spinner");
		shiftXSpinner.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent ce)
			{
				if (canChangeSettings())
				{
					if (!suppressListeners)
					{
						preferences.setFloat(PreferenceKeys.SHIFT_X_AMOUNT, shiftXModel.getNumber().floatValue());
					}
				}
				else
				{
					loadAlignmentControls();
				}
			}
		});
		alignmentPanel.add (shiftXSpinner, alignmentGbc);
		alignmentGbc.gridx++;
		alignmentGbc.weightx = 1.f;
		alignmentPanel.add(new JLabel(" %"),alignmentGbc);
		alignmentGbc.weightx = 0.f;
		alignmentGbc.gridx = 0;
		alignmentGbc.gridy++;
		shiftYCheckBox = new JCheckBox("Shift Y");
		shiftYCheckBox.setName("Preferences Dialog Alignment Shift Y Checkbox");
		shiftYCheckBox.setToolTipText("If checked, detect and correct for vertical shift between frames.");
		shiftYCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				if (canChangeSettings())
				{
					if (!suppressListeners)
						preferences.setBoolean(PreferenceKeys.SHIFT_Y_ENABLED, shiftYCheckBox.isSelected());
				}
				else
				{
					loadAlignmentControls();
				}
			}
		});
		shiftYCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		alignmentPanel.add(shiftYCheckBox,alignmentGbc);
		alignmentGbc.gridx++;
		// Same 0 to 100 percent range as the X shift, stored under SHIFT_Y_AMOUNT.
		shiftYModel = new SpinnerNumberModel(5.0,0.0,100.0,1.0);
		shiftYSpinner = new NumberSpinner(shiftYModel);
		shiftYSpinner.setName("Preferences Dialog Alignment Shift Y Spinner");
		shiftYSpinner.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent ce)
			{
				if (canChangeSettings())
				{
					if (!suppressListeners)
					{
						preferences.setFloat(PreferenceKeys.SHIFT_Y_AMOUNT, shiftYModel.getNumber().floatValue());
					}
				}
				else
				{
					loadAlignmentControls();
				}
			}
		});
		alignmentPanel.add(shiftYSpinner,alignmentGbc);
		alignmentGbc.gridx++;
		alignmentGbc.weightx = 1.f;
		alignmentPanel.add(new JLabel(" %"),alignmentGbc);
		alignmentGbc.weightx = 0.f;
		alignmentGbc.gridx = 0;
		alignmentGbc.gridy++;
		scaleCheckBox = new JCheckBox("Scale");
		scaleCheckBox.setName("Preferences Dialog Alignment Scale Checkbox");
		scaleCheckBox.setToolTipText("If checked, detect and correct for scale changes between frames.");
		scaleCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				if (canChangeSettings())
				{
					if (!suppressListeners)
						preferences.setBoolean(PreferenceKeys.SCALE_ENABLED, scaleCheckBox.isSelected());
				}
				else
				{
					loadAlignmentControls();
				}
			}
		});
		scaleCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		alignmentPanel.add(scaleCheckBox,alignmentGbc);
		alignmentGbc.gridx++;
		// Scale range as a percentage from 0 to 100, stored under SCALE_AMOUNT.
		scaleModel = new SpinnerNumberModel(5.0,0.0,100.0,1.0);
		scaleSpinner = new NumberSpinner(scaleModel);
		scaleSpinner.setName("Preferences Dialog Alignment Scale Spinner");
		scaleSpinner.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent ce)
			{
				if (canChangeSettings())
				{
					if (!suppressListeners)
					{
						preferences.setFloat(PreferenceKeys.SCALE_AMOUNT, scaleModel.getNumber().floatValue());
					}
				}
				else
				{
					loadAlignmentControls();
				}
			}
		});
		alignmentPanel.add(scaleSpinner,alignmentGbc);
		alignmentGbc.gridx++;
		alignmentGbc.weightx = 1.f;
		alignmentPanel.add(new JLabel(" %"),alignmentGbc);
		alignmentGbc.weightx = 0.f;
		alignmentGbc.gridx = 0;
		alignmentGbc.gridy++;
		rotationCheckBox = new JCheckBox("Rotation");
		rotationCheckBox.setName("Preferences Dialog Alignment Rotation Checkbox");
		rotationCheckBox.setToolTipText("If checked, detect and correct for image rotation between frames.");
		rotationCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				if (canChangeSettings())
				{
					if (!suppressListeners)
						preferences.setBoolean(PreferenceKeys.ROTATION_ENABLED, rotationCheckBox.isSelected());
				}
				else
				{
					loadAlignmentControls();
				}
			}
		});
		rotationCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		alignmentPanel.add(rotationCheckBox,alignmentGbc);
		alignmentGbc.gridx++;
		// Rotation amount in degrees from 0 to 360, stored under ROTATION_AMOUNT.
		rotationModel = new SpinnerNumberModel(0.0,0.0,360.0,1.0);
		rotationSpinner = new NumberSpinner(rotationModel);
		rotationSpinner.setName("Preferences Dialog Alignment Rotation Spinner");
		rotationSpinner.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent ce)
			{
				if (canChangeSettings())
				{
					if (!suppressListeners)
					{
						preferences.setFloat(PreferenceKeys.ROTATION_AMOUNT, rotationModel.getNumber().floatValue());
					}
				}
				else
				{
					loadAlignmentControls();
				}
			}
		});
		alignmentPanel.add(rotationSpinner,alignmentGbc);
		alignmentGbc.gridx++;
		alignmentGbc.weightx = 1.f;
		JLabel rotationDegreesLabel = new JLabel(" degrees");
		rotationDegreesLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		alignmentPanel.add(rotationDegreesLabel,alignmentGbc);
		alignmentGbc.weightx = 0.f;
		alignmentGbc.gridx = 0;
		alignmentGbc.gridy++;
		brightnessCheckBox = new JCheckBox("Brightness");
		brightnessCheckBox.setName("Preferences Dialog Alignment Brightness Checkbox");
		brightnessCheckBox.setToolTipText("If checked, detect and correct for brightness differences between frames.");
		brightnessCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				if (canChangeSettings())
				{
					if (!suppressListeners)
						preferences.setBoolean(PreferenceKeys.BRIGHTNESS_ENABLED, brightnessCheckBox.isSelected());
				}
				else
				{
					loadAlignmentControls();
				}
			}
		});
		brightnessCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		alignmentPanel.add(brightnessCheckBox,alignmentGbc);
		alignmentGbc.gridx++;
		// Empty labels fill the spinner and units columns so the brightness row keeps the same
		// three-column grid as the rows that have spinners.
		alignmentPanel.add(new JLabel(""),alignmentGbc);
		alignmentGbc.gridx++;
		alignmentGbc.weightx = 1.f;
		alignmentPanel.add(new JLabel(""),alignmentGbc);
		alignmentGbc.weightx = 0.f;
		alignmentGbc.gridx = 0;
		alignmentGbc.gridy++;
		automaticOrderCheckBox = new JCheckBox("Automatic order");
		automaticOrderCheckBox.setName("Preferences Dialog Alignment Automatic Order Checkbox");
		automaticOrderCheckBox.setToolTipText("If checked, automatically reverse order as needed to start with narrowest field of view.");
		automaticOrderCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				if (canChangeSettings())
				{
					if (!suppressListeners)
						preferences.setBoolean(PreferenceKeys.AUTO_ORDER, automaticOrderCheckBox.isSelected());
				}
				else
				{
					loadAlignmentControls();
				}
			}
		});
		automaticOrderCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		alignmentPanel.add(automaticOrderCheckBox,alignmentGbc);
		alignmentGbc.gridx++;
		alignmentPanel.add(new JLabel(""),alignmentGbc);
		alignmentGbc.gridx++;
		alignmentGbc.weightx = 1.f;
		alignmentPanel.add(new JLabel(""),alignmentGbc);
		alignmentGbc.weightx = 0.f;
		alignmentGbc.gridx = 0;
		alignmentGbc.gridy++;
		alignmentPanel.add (new JLabel (" "), alignmentGbc);
		JButton resetAlignmentButton = new JButton("Reset to Default");
		resetAlignmentButton.setName("Preferences Dialog Alignment Defaults Button");
		resetAlignmentButton.setToolTipText("Resets these alignment parameters to their default values");
		// The reset asks for realignment confirmation first, because it changes alignment
		// settings. It removes the alignment keys from the working copy, so the values
		// loadAlignmentControls then reads come from the defaults the working copy was built with
		// in reloadPreferences.
		resetAlignmentButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				if (canChangeSettings())
				{
					preferences.remove(PreferenceKeys.SHIFT_X_ENABLED);
					preferences.remove(PreferenceKeys.SHIFT_X_AMOUNT);
					preferences.remove(PreferenceKeys.SHIFT_Y_ENABLED);
					preferences.remove(PreferenceKeys.SHIFT_Y_AMOUNT);
					preferences.remove(PreferenceKeys.SCALE_ENABLED);
					preferences.remove(PreferenceKeys.SCALE_AMOUNT);
					preferences.remove(PreferenceKeys.ROTATION_ENABLED);
					preferences.remove(PreferenceKeys.ROTATION_AMOUNT);
					preferences.remove(PreferenceKeys.BRIGHTNESS_ENABLED);
					preferences.remove(PreferenceKeys.AUTO_ORDER);
					preferences.remove(PreferenceKeys.ALIGN_FIRST_FRAME);
					loadAlignmentControls();
				}
			}
		});
		alignmentGbc.weightx = 0.f;
		alignmentGbc.gridx = 0;
		alignmentGbc.gridy++;
		alignmentPanel.add(resetAlignmentButton,alignmentGbc);
		alignmentPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		alignmentPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		alignmentDisplayPanel.add(alignmentPanel);

		alignmentDisplayPanel.add(new JSeparator(SwingConstants.HORIZONTAL));
		//-----------------------------------
		// Construct interpolator panel
		JPanel interpolatorsPanel = new JPanel(new GridBagLayout());
		// Holds the advanced-interpolators box on row 0 and, on the next row, the combo panel
		// whose visibility the box controls.
		interpolatorsPanel.setName("Preferences Dialog Interpolators Control Panel");
		GridBagConstraints interpGbc = new GridBagConstraints();
		interpGbc.anchor=GridBagConstraints.LINE_START;
		interpGbc.fill=GridBagConstraints.HORIZONTAL;
		interpGbc.weightx = 0.0f;
		interpGbc.gridx = 0;
		interpGbc.gridy = 0;
		advancedInterpolatorsCheckBox = new ProFeatureCheckBox("Advanced interpolators",ComponentKeys.ADVANCED_INTERPOLATORS);
		advancedInterpolatorsCheckBox.setName("Preferences Dialog Use Advanced Interpolators Checkbox");
		advancedInterpolatorsCheckBox.setToolTipText("If checked, show and allow selection of advanced interpolation methods.");
		// Stores the choice and only hides or shows the combo row; the stored RENDER_INTERPOLATOR
		// is left as it is when the box is unchecked.
		advancedInterpolatorsCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				preferences.setBoolean(PreferenceKeys.ADVANCED_INTERPOLATORS, advancedInterpolatorsCheckBox.isSelected());
				interpolatorPanel.setVisible(advancedInterpolatorsCheckBox.isSelected());
			}
		});
		interpolatorsPanel.add(advancedInterpolatorsCheckBox,interpGbc);
		interpGbc.gridx = 0;
		interpGbc.gridy++;
		interpGbc.weightx=1.f;
		interpolatorsPanel.add (new JLabel(""),interpGbc);
		interpolatorPanel = new JPanel(new GridBagLayout());
		interpolatorPanel.setName("Preferences Dialog Interpolator Combo Boxes Panel");
		GridBagConstraints comboGbc = new GridBagConstraints();
		comboGbc.anchor=GridBagConstraints.LINE_START;
		comboGbc.fill=GridBagConstraints.HORIZONTAL;
		comboGbc.weightx = 0.0f;
		comboGbc.gridx = 0;
		comboGbc.gridy = 0;
		// Internal keys listed in combo order; the loop below converts each one in place to its
		// display name through interpolatorTable, so the combo holds display text and its listener
		// must convert back with toInternalName.
		String[] interpolatorNames =
		{
				PreferenceKeys.INTERP_BICUBIC_4X4,
				PreferenceKeys.INTERP_SPLINE_6X6,
				PreferenceKeys.INTERP_LANCZOS2,
				PreferenceKeys.INTERP_LANCZOS3,
				PreferenceKeys.INTERP_LANCZOS4,
				PreferenceKeys.INTERP_LANCZOS5,
				PreferenceKeys.INTERP_LANCZOS6,
				PreferenceKeys.INTERP_LANCZOS7,
				PreferenceKeys.INTERP_LANCZOS8,
				PreferenceKeys.INTERP_LANCZOS3LA,
				PreferenceKeys.INTERP_LANCZOS8LA,
				PreferenceKeys.INTERP_SPLINE_ALT,
				PreferenceKeys.INTERP_NEAREST
		};
		for (int i=0;i<interpolatorNames.length;i++)
		{
			interpolatorNames[i]=toDisplayName (interpolatorNames[i]);
		}
		interpolatorPanel.add(new JLabel("              Rendering      "),comboGbc);
		comboGbc.gridx++;
		renderingInterpolatorComboBox = new JComboBox(interpolatorNames);
		renderingInterpolatorComboBox.setName("Preferences Dialog Interpolator For Rendering ComboBox");
		// Editable so that a CubicA entry with a typed parameter can be entered as text.
		renderingInterpolatorComboBox.setEditable(true);
		renderingInterpolatorComboBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Index 0 is the default interpolator. Any other index, including -1 for typed
				// text not in the list, is reset to 0 when the main frame's license manager denies
				// PRO_FEATURES access; that reset fires this listener again with index 0, which
				// then stores the default.
				if (!suppressListeners)
				{
					// only allow the default interpolator unless the feature is available
					if (renderingInterpolatorComboBox.getSelectedIndex() != 0 && !MainFrame.getLicenseManager().checkFeatureAccess(ComponentKeys.PRO_FEATURES))
					{
						renderingInterpolatorComboBox.setSelectedIndex(0);
					}
					else
					{
						String displayName = renderingInterpolatorComboBox.getSelectedItem().toString();
						String interpolatorName = toInternalName (displayName);
						System.out.println ("interpolatorName = " + interpolatorName);
						if (interpolatorName == null)
						{
							JOptionPane.showMessageDialog(mainFrame.getActiveWindow(),
									"The interpolator name \""+displayName+"\" is not recognized.",
									"Unrecognized interpolator",
									JOptionPane.ERROR_MESSAGE);
							return;
						}
						// For CubicA names the text after the prefix must parse as a double in the
						// range -3 to 0; for example -0.75 is accepted, while -4 or abc shows the
						// error and stores nothing. On success the first CubicA entry in the model
						// is replaced by the typed display name, so the list keeps a single CubicA
						// choice.
						if (interpolatorName.startsWith(PreferenceKeys.INTERP_CUBIC_A_PREFIX))
						{
							String numberString = interpolatorName.substring(PreferenceKeys.INTERP_CUBIC_A_PREFIX.length());
							double number;
							try
							{
								number = Double.parseDouble(numberString);
								if (number < -3 || number > 0)
									throw new NumberFormatException ("Value out of range");
								MutableComboBoxModel cbm = (MutableComboBoxModel)renderingInterpolatorComboBox.getModel();
								for (int i = 0; i < cbm.getSize(); ++i)
								{
									String oldDisplayName = cbm.getElementAt(i).toString();
									String oldInterpolatorName = toInternalName(oldDisplayName);
									if (oldInterpolatorName.startsWith(PreferenceKeys.INTERP_CUBIC_A_PREFIX))
									{
										cbm.insertElementAt(displayName, i);
										cbm.removeElementAt(i + 1);
										break;
									}
								}
							}
							catch (NumberFormatException nfe)
							{
								JOptionPane.showMessageDialog(mainFrame.getActiveWindow(),
										"Value must be a number, typically around -0.5 to -1.2",
										"Illegal value",
										JOptionPane.ERROR_MESSAGE);
								return;
							}
							preferences.setProperty(PreferenceKeys.RENDER_INTERPOLATOR,interpolatorName);
						}
						preferences.setProperty(PreferenceKeys.RENDER_INTERPOLATOR,interpolatorName);
						// Use of any non-default interpolator is recorded with the license manager
						// after the name has been stored.
						if( renderingInterpolatorComboBox.getSelectedIndex()!=0 )
							MainFrame.getLicenseManager().recordFeatureUse(ComponentKeys.PRO_FEATURES);
					}
				}
			}
		});
		interpolatorPanel.add(renderingInterpolatorComboBox,comboGbc);
		comboGbc.gridx++;
		comboGbc.weightx=1.f;
		interpolatorPanel.add(new JLabel(""),comboGbc);
		interpolatorPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		interpolatorPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		interpolatorsPanel.add(interpolatorPanel,interpGbc);
		interpolatorsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		interpolatorsPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		// Widens the combo 30 pixels past its computed preferred size so longer display names fit;
		// for example 180 wide becomes 210, height unchanged.
		Dimension d = renderingInterpolatorComboBox.getPreferredSize();
		System.out.println ("mInterpolatorComboBoxForRendering preferred size = " + renderingInterpolatorComboBox.getPreferredSize());
		if (d != null)
		{
			Dimension d2 = new Dimension ((int)d.getWidth() + 30, (int)d.getHeight());
			renderingInterpolatorComboBox.setPreferredSize(d2);
			renderingInterpolatorComboBox.setSize(d2);
		}
		alignmentDisplayPanel.add(interpolatorsPanel);

		alignFirstFrameCheckBox = new JCheckBox("Align each frame against first frame separately");
		alignFirstFrameCheckBox.setName("Preferences Dialog Alignment Align Against First Frame Checkbox");
		alignFirstFrameCheckBox.setToolTipText(
				"<html>If checked, align each frame against first frame separately, instead of against prevous frame.<br>" +
						"This will prevent accumulating errors when using alignment to optically " +
						"measure small lateral movements."
						);
		alignFirstFrameCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				if (canChangeSettings())
				{
					if (!suppressListeners)
						preferences.setBoolean(PreferenceKeys.ALIGN_FIRST_FRAME, alignFirstFrameCheckBox.isSelected());
				}
				else
				{
					loadAlignmentControls();
				}
			}
		});
		alignFirstFrameCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		alignmentDisplayPanel.add(alignFirstFrameCheckBox);

		autoExportCheckBox = new ProFeatureCheckBox("Automatically maintain export file inside project folder",ComponentKeys.AUTO_EXPORT);
		autoExportCheckBox.setName("Preferences Dialog Alignment AutoExport Checkbox");
		autoExportCheckBox.setToolTipText(
				"<html>If checked, automatically maintain alignment parameters as RegistrationParameters.txt file inside project folder,<br>" +
						"writing this file when project is saved, and reading it when project is opened.<br>" +
						"File contains tab-separated values in local format, suitable for loading into Excel.</html>");
		autoExportCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Stored directly with no license check in this listener, unlike the other
				// ProFeatureCheckBox listeners on these pages.
				preferences.setBoolean(PreferenceKeys.AUTO_EXPORT, autoExportCheckBox.isSelected());
			}
		});
		autoExportCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		alignmentDisplayPanel.add(autoExportCheckBox);
		alignmentDisplayPanel.add(new JLabel(" "));

		//-----------------------------------
		// Construct pyramid panel
		//-----------------------------------
		pyramidPanel = new JPanel();
		pyramidPanel.setName("Preferences Dialog Pyramid Control Panel");
		pyramidPanel.setLayout(new BoxLayout(pyramidPanel, BoxLayout.PAGE_AXIS));
		pyramidPanel.setBorder(new EmptyBorder(8, 8, 8, 8));
		gritSuppressionCheckBox = new JCheckBox("Grit Suppression");
		gritSuppressionCheckBox.setName("Preferences Dialog Pyramid Grit Suppression Checkbox");
		gritSuppressionCheckBox.setToolTipText("If checked, use grit suppression algorithm to reduce noise and pixellation.");
		gritSuppressionCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Stored as an int, 1 when checked and 0 otherwise; populateControls checks the
				// box only when the stored value is exactly 1.
				boolean isEnabled = gritSuppressionCheckBox.isSelected();
				int value = 0;
				if (isEnabled)
					value = 1;
				preferences.setInt(PreferenceKeys.GRIT_SUPPRESSION, value);
			}
		});
		pyramidPanel.add(gritSuppressionCheckBox);

		retainUdrCheckBox = new JCheckBox("Retain UDR Image");
		retainUdrCheckBox.setName("Preferences Dialog Pyramid Retain UDR Image Checkbox");
		retainUdrCheckBox.setToolTipText("If checked, retain the UDR image (Unrestricted Dynamic Range).");
		retainUdrCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				boolean isEnabled = retainUdrCheckBox.isSelected();
				preferences.setBoolean(PreferenceKeys.RETAIN_UDR, isEnabled);
				if (isEnabled) // retaining UDR excludes retaining only UDR
				{
					// setSelected fires no action event, so clearing the other box here does not
					// re-enter its listener; its preference is therefore written directly on the
					// next line.
					retainOnlyUdrCheckBox.setSelected(false);
					preferences.setBoolean(PreferenceKeys.RETAIN_ONLY_UDR, false);
				}
			}
		});
		pyramidPanel.add(retainUdrCheckBox);

		retainOnlyUdrCheckBox = new JCheckBox("Retain Only UDR Image");
		retainOnlyUdrCheckBox.setName("Preferences Dialog Pyramid Retain UDR Image Checkbox");
		retainOnlyUdrCheckBox.setToolTipText("If checked, retain only the UDR image (Unrestricted Dynamic Range); "
				+ "do not retain the normal PMax image.");
		retainOnlyUdrCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				boolean isEnabled = retainOnlyUdrCheckBox.isSelected();
				preferences.setBoolean(PreferenceKeys.RETAIN_ONLY_UDR, isEnabled);
				if (isEnabled) // retaining only UDR excludes retaining UDR
				{
					retainUdrCheckBox.setSelected(false);
					preferences.setBoolean(PreferenceKeys.RETAIN_UDR, false);
				}
			}
		});
		pyramidPanel.add(retainOnlyUdrCheckBox);

		allColorChannelsCheckBox = new JCheckBox("Use All Color Channels In Decisions");
		allColorChannelsCheckBox.setName("Preferences Dialog Pyramid Use All Color Channels Checkbox");
		allColorChannelsCheckBox.setToolTipText("<html>If checked, use all 3 color channels in visibility decisions, instead of just luminance.<br>This may improve the quality of rendering, in exchange for slower operation and in some cases increased memory usage.</html>");
		allColorChannelsCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				boolean isEnabled = allColorChannelsCheckBox.isSelected();
				preferences.setBoolean(PreferenceKeys.ALL_COLOR_CHANNELS, isEnabled);
			}
		});
		pyramidPanel.add(allColorChannelsCheckBox);

		//-----------------------------------
		// Construct Depth Map Panel
		//-----------------------------------
		depthMapPanel = new JPanel(new BorderLayout());
		depthMapPanel.setName("Preferences Dialog Depth Map Control Panel");

		depthMapComponentsPanel = new JPanel();
		depthMapComponentsPanel.setName("Preferences Dialog Depth Map Control Components Panel");
		depthMapComponentsPanel.setLayout(new BoxLayout(depthMapComponentsPanel, BoxLayout.PAGE_AXIS));

		depthMapScroller = new JScrollPane(depthMapComponentsPanel);
		// The depth map page scrolls. The scroller is capped at 1000 by 350, and the tiny
		// preferred size set on the outer panel keeps this page from enlarging the dialog during
		// the constructor's pack loop.
		depthMapScroller.setMaximumSize(new Dimension(1000,350));
		depthMapPanel.add(depthMapScroller,BorderLayout.CENTER);
		depthMapPanel.setPreferredSize(new Dimension(5,5));
		depthMapComponentsPanel.setBorder(new EmptyBorder(8,8,8,8));

		JPanel depthMapResetRow = new JPanel();
		depthMapResetRow.setLayout (new BoxLayout(depthMapResetRow,BoxLayout.LINE_AXIS));
		depthMapResetRow.setAlignmentX(Component.LEFT_ALIGNMENT);
		JButton resetDepthMapButton = new JButton("Reset to Default");
		resetDepthMapButton.setName("Preferences Dialog Depth Map Defaults Button");
		resetDepthMapButton.setToolTipText("Resets these DMap parameters to their default values");
		depthMapResetRow.add(Box.createHorizontalGlue());
		depthMapResetRow.add(resetDepthMapButton);
		depthMapResetRow.add(Box.createHorizontalGlue());
		depthMapComponentsPanel.add(depthMapResetRow);
		// Clears every depth map key from the working copy, blanks both path choosers, and reloads
		// the page from the values the working copy then reports for those keys.
		resetDepthMapButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				preferences.remove(PreferenceKeys.DMAP_RADIUS);
				preferences.remove(PreferenceKeys.DMAP_SMOOTHING);
				preferences.remove(PreferenceKeys.CONTRAST_THRESHOLD);
				preferences.remove(PreferenceKeys.CONTRAST_LEVEL);
				preferences.remove(PreferenceKeys.CONTRAST_PERCENTILE_MODE);
				preferences.remove(PreferenceKeys.CONTRAST_LEVEL_MODE);
				preferences.remove(PreferenceKeys.SAVE_USED_PIXELS);
				preferences.remove(PreferenceKeys.USED_PIXEL_FRACTION);
				preferences.remove(PreferenceKeys.EXTERNAL_MASK_FILE);
				preferences.remove(PreferenceKeys.EXTERNAL_MASK_ENABLED);
				preferences.remove(PreferenceKeys.SAVE_DEPTH_MAPS);
				preferences.remove(PreferenceKeys.DEPTH_MAP_DIR);
				preferences.remove(PreferenceKeys.DMAP_ADDITIONAL_SETTING);
				externalMaskChooser.setPathText("");
				depthMapDirChooser.setPath("");
				refreshDepthMapControls ();
			}
		});
		depthMapComponentsPanel.add(new JLabel("Estimation Radius"));
		// Estimation radius from 0 to 100 pixels, default 5, with labels every 5 and snapping to
		// whole ticks.
		depthRadiusSlider = new JSlider(0,100,5);
		depthRadiusSlider.setName("Preferences Dialog Depth Map Radius Slider");
		depthRadiusSlider.setPaintTicks(true);
		depthRadiusSlider.setPaintLabels(true);
		depthRadiusSlider.setSnapToTicks(true);
		depthRadiusSlider.setMajorTickSpacing(5);
		depthRadiusSlider.setMinorTickSpacing(1);
		depthRadiusSlider.setAlignmentX(Component.LEFT_ALIGNMENT);
		depthRadiusSlider.setBorder(new EmptyBorder(0,8,15,8));
		depthRadiusSlider.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent ce)
			{
				// Every change is stored. When updatingFromPrefs is false the smoothing slider is
				// also set to half the radius with integer division, for example radius 9 gives
				// smoothing 4, and that setValue fires the smoothing listener, which stores it.
				int value = depthRadiusSlider.getValue();
				preferences.setInt(PreferenceKeys.DMAP_RADIUS,value);
				if( !updatingFromPrefs ) // if new user value,
					depthSmoothingSlider.setValue(value/2); // set smoothing level to half of estimation radius
			}
		});
		depthRadiusSlider.setToolTipText("Sets the radius for depth estimation.  Units are pixels.");
		depthMapComponentsPanel.add(depthRadiusSlider);
		depthMapComponentsPanel.add(new JLabel("Smoothing Radius"));
		// Smoothing radius from 0 to 50 pixels, default 2, with the same tick layout as the
		// estimation radius.
		depthSmoothingSlider = new JSlider(0,50,2);
		depthSmoothingSlider.setName("Preferences Dialog Depth Map Smoothing Slider");
		depthSmoothingSlider.setPaintTicks(true);
		depthSmoothingSlider.setPaintLabels(true);
		depthSmoothingSlider.setSnapToTicks(true);
		depthSmoothingSlider.setMajorTickSpacing(5);
		depthSmoothingSlider.setMinorTickSpacing(1);
		depthSmoothingSlider.setAlignmentX(Component.LEFT_ALIGNMENT);
		depthSmoothingSlider.setBorder(new EmptyBorder(0,8,15,8));
		depthSmoothingSlider.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent ce)
			{
				preferences.setInt(PreferenceKeys.DMAP_SMOOTHING,depthSmoothingSlider.getValue());
			}
		});
		depthSmoothingSlider.setToolTipText("Sets the radius for smoothing of the depth map.  Units are pixels.");
		depthMapComponentsPanel.add(depthSmoothingSlider);
		presetContrastCheckBox = new JCheckBox("Use preset contrast threshold");
		presetContrastCheckBox.setName("Preferences Dialog Use Fixed Contrast Threshold Checkbox");
		presetContrastCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Checking selects fixed-level mode; unchecking turns both modes off.
				// refreshDepthMapControls then recomputes this box from the two mode flags, so it
				// stays checked whenever either mode is on.
				if( presetContrastCheckBox.isSelected() )
				{
					preferences.setBoolean(PreferenceKeys.CONTRAST_PERCENTILE_MODE,false);
					preferences.setBoolean(PreferenceKeys.CONTRAST_LEVEL_MODE,true);
				}
				else
				{
					preferences.setBoolean(PreferenceKeys.CONTRAST_PERCENTILE_MODE,false);
					preferences.setBoolean(PreferenceKeys.CONTRAST_LEVEL_MODE,false);
				}
				refreshDepthMapControls();
			}
		});
		depthMapComponentsPanel.add(presetContrastCheckBox);
		JPanel fixedPercentilePanel = new JPanel();
		fixedPercentilePanel.setName("Preferences Dialog Contrast Fixed Percentile Panel");
		fixedPercentilePanel.setBorder(new EmptyBorder(0,30,0,0));
		fixedPercentilePanel.setLayout(new BoxLayout(fixedPercentilePanel,BoxLayout.LINE_AXIS));
		// The percentile and level radio buttons share no ButtonGroup. Exclusivity comes from each
		// listener setting one mode flag true and the other false, after which
		// refreshDepthMapControls reselects both buttons from those flags.
		fixedPercentileButton = new JRadioButton("");
		fixedPercentileButton.setName("Preferences Dialog Use Fixed Contrast Percentile Button");
		fixedPercentileButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				if( fixedPercentileButton.isSelected() )
				{
					preferences.setBoolean(PreferenceKeys.CONTRAST_PERCENTILE_MODE,true);
					preferences.setBoolean(PreferenceKeys.CONTRAST_LEVEL_MODE,false);
				}
				refreshDepthMapControls();
			}
		});
		fixedPercentilePanel.add(fixedPercentileButton);
		contrastThresholdWidget = new ContrastThresholdWidget(mainFrame);
		contrastThresholdWidget.setName("Preferences Dialog Contrast Threshold Widget");
		// Each slider move stores the widget's threshold as a float and then refreshes the whole
		// page from the working copy.
		contrastThresholdWidget.getSlider().addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent ce)
			{
				preferences.setFloat(PreferenceKeys.CONTRAST_THRESHOLD,contrastThresholdWidget.getThreshold());
				refreshDepthMapControls();
			}
		});
		fixedPercentilePanel.add(contrastThresholdWidget);
		fixedPercentilePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		depthMapComponentsPanel.add(fixedPercentilePanel);
		JPanel fixedLevelPanel = new JPanel();
		fixedLevelPanel.setName("Preferences Dialog Contrast Fixed Lavel Panel");
		fixedLevelPanel.setBorder(new EmptyBorder(0,30,0,0));
		fixedLevelPanel.setLayout(new BoxLayout(fixedLevelPanel,BoxLayout.LINE_AXIS));
		fixedLevelButton = new JRadioButton("");
		fixedLevelButton.setName("Preferences Dialog use Fixed Contrast Level Button");
		fixedLevelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				if( fixedLevelButton.isSelected() )
				{
					preferences.setBoolean(PreferenceKeys.CONTRAST_PERCENTILE_MODE,false);
					preferences.setBoolean(PreferenceKeys.CONTRAST_LEVEL_MODE,true);
				}
				refreshDepthMapControls();
			}
		});
		fixedLevelPanel.add(fixedLevelButton);
		fixedLevelLabel = new JLabel("Level: ");
		fixedLevelPanel.add(fixedLevelLabel);
		NumberFormat fixedLevelNumberFormat = NumberFormat.getInstance();
		// Allowing up to 100 fraction digits keeps small contrast levels from being rounded off
		// when the field formats them.
		fixedLevelNumberFormat.setMaximumFractionDigits(100);
		fixedLevelField = new JFormattedTextField(fixedLevelNumberFormat);
		fixedLevelField.setName("Preferences Dialog Contrast Fixed Level Field");
		fixedLevelField.setValue(new Float(0.f));
		// Fires when the committed value changes, including setValue calls from
		// refreshDepthMapControls when the new value differs; the level is stored and the page
		// refreshed.
		fixedLevelField.addPropertyChangeListener("value", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent e)
			{
				float contrastLevelThreshold = ((Number)(fixedLevelField.getValue())).floatValue();
				preferences.setFloat(PreferenceKeys.CONTRAST_LEVEL,contrastLevelThreshold);
				refreshDepthMapControls();
			}
		});
		fixedLevelPanel.add(fixedLevelField);
		fixedLevelPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		depthMapComponentsPanel.add(fixedLevelPanel);

		depthMapComponentsPanel.add(new JLabel (" "));

		externalMaskPanel = new ProFeaturePanel (ComponentKeys.EXTERNAL_MASK);
		externalMaskPanel.setBorder(new EmptyBorder(0,0,0,0));
		externalMaskPanel.setLayout(new BoxLayout(externalMaskPanel,BoxLayout.LINE_AXIS));
		externalMaskCheckBox = new ProFeatureCheckBox("Use external mask",ComponentKeys.EXTERNAL_MASK);
		externalMaskCheckBox.setEnabled(true);
		externalMaskCheckBox.setToolTipText("If checked, reads the initial black-in-preview mask from an external image file.");
		externalMaskCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Checking without license access undoes the click and returns before anything is
				// stored. Otherwise the state is stored, the page refreshed and the feature use
				// recorded, also on unchecking.
				if (externalMaskCheckBox.isSelected() && !MainFrame.getLicenseManager().checkFeatureAccess(ComponentKeys.EXTERNAL_MASK))
				{
					externalMaskCheckBox.setSelected(false);
					return;
				}
				preferences.setBoolean(PreferenceKeys.EXTERNAL_MASK_ENABLED,externalMaskCheckBox.isSelected());
				refreshDepthMapControls();
				MainFrame.getLicenseManager().recordFeatureUse(ComponentKeys.EXTERNAL_MASK);
			}
		});
		externalMaskPanel.add(externalMaskCheckBox);
		externalMaskLabel = new JLabel(" from file  ");
		externalMaskLabel.setName("Preferences Dialog DMap External Mask Label");
		externalMaskPanel.add(externalMaskLabel);
		externalMaskPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		externalMaskChooser = new FileChooserPanel(mainFrame);
		externalMaskChooser.initialize();
		externalMaskChooser.setName("PD External Mask File Chooser panel");
		externalMaskChooser.setDialogTitle("Select file containing mask image");
		externalMaskChooser.setToolTipText("File from which the mask image is to be read.");
		externalMaskPanel.add(externalMaskChooser);
		depthMapComponentsPanel.add(externalMaskPanel);

		usedPixelsPanel = new ProFeaturePanel (ComponentKeys.PRO_FEATURES);
		usedPixelsPanel.setName("Preferences Dialog Save Used Pixels Panel");
		usedPixelsPanel.setBorder(new EmptyBorder(0,0,0,0));
		usedPixelsPanel.setLayout(new BoxLayout(usedPixelsPanel,BoxLayout.LINE_AXIS));
		saveUsedPixelsCheckBox = new ProFeatureCheckBox("Save used-pixels images",ComponentKeys.PRO_FEATURES);
		saveUsedPixelsCheckBox.setToolTipText("If checked, saves pixels used in DMap output to image files in project/UsedPixelImages.");
		saveUsedPixelsCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				if (saveUsedPixelsCheckBox.isSelected() && !MainFrame.getLicenseManager().checkFeatureAccess(ComponentKeys.PRO_FEATURES))
				{
					saveUsedPixelsCheckBox.setSelected(false);
					return;
				}
				preferences.setBoolean(PreferenceKeys.SAVE_USED_PIXELS,saveUsedPixelsCheckBox.isSelected());
				refreshDepthMapControls();
				MainFrame.getLicenseManager().recordFeatureUse(ComponentKeys.PRO_FEATURES);
			}
		});
		usedPixelsPanel.add(saveUsedPixelsCheckBox);
		thresholdFractionLabel = new JLabel("             Threshold fraction");
		usedPixelsPanel.add(thresholdFractionLabel);
		NumberFormat usedPixelFractionFormat = NumberFormat.getInstance();
		// Shown with up to four decimals; refreshDepthMapControls clamps the stored fraction into
		// 0 to 1 before showing it.
		usedPixelFractionFormat.setMaximumFractionDigits(4);
		usedPixelFractionField = new JFormattedTextField(usedPixelFractionFormat);
		usedPixelFractionField.setName("Preferences Dialog Save Used Pixel Fraction Threshold Field");
		usedPixelFractionField.setToolTipText("Selects pixels for inclusion -- range is 0 to 1.");
		usedPixelFractionField.setValue(new Float(0.f));
		usedPixelFractionField.addPropertyChangeListener("value", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent e)
			{
				float usedPixelFractionThreshold = ((Number)(usedPixelFractionField.getValue())).floatValue();
				preferences.setFloat(PreferenceKeys.USED_PIXEL_FRACTION,usedPixelFractionThreshold);
				refreshDepthMapControls();
			}
		});
		usedPixelFractionField.addPropertyChangeListener("enabled", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent e)
			{
			}
		});
		usedPixelsPanel.add(usedPixelFractionField);
		usedPixelsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		depthMapComponentsPanel.add(usedPixelsPanel);

		depthMapComponentsPanel.add(new JLabel (" "));

		depthMapsSavePanel = new ProFeaturePanel(ComponentKeys.SAVE_DEPTH_MAPS);
		depthMapsSavePanel.setBorder(new EmptyBorder(0,0,0,0));
		depthMapsSavePanel.setLayout(new BoxLayout(depthMapsSavePanel,BoxLayout.LINE_AXIS));
		saveDepthMapsCheckBox = new ProFeatureCheckBox("Save depth maps",ComponentKeys.SAVE_DEPTH_MAPS);
		saveDepthMapsCheckBox.setEnabled(true);
		saveDepthMapsCheckBox.setToolTipText("If checked, saves depth map as a TIFF file in the named folder.");
		saveDepthMapsCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Same license pattern as the external mask box: without access the click is
				// undone and nothing is stored.
				if (saveDepthMapsCheckBox.isSelected() && !MainFrame.getLicenseManager().checkFeatureAccess(ComponentKeys.SAVE_DEPTH_MAPS))
				{
				    saveDepthMapsCheckBox.setSelected(false);
				    return;
				}
				preferences.setBoolean(PreferenceKeys.SAVE_DEPTH_MAPS,saveDepthMapsCheckBox.isSelected());
				refreshDepthMapControls();
				MainFrame.getLicenseManager().recordFeatureUse(ComponentKeys.SAVE_DEPTH_MAPS);
			}
		});
		depthMapsSavePanel.add(saveDepthMapsCheckBox);
		depthFolderLabel = new JLabel(" in folder  ");
		depthFolderLabel.setName("Preferences Dialog Save Depth Map Label");
		depthMapsSavePanel.add(depthFolderLabel);
		depthMapsSavePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		depthMapDirChooser = new FileChooserPanel(mainFrame);
		depthMapDirChooser.setName("PD Save Depth Map Directory Chooser panel");
		depthMapDirChooser.setDialogTitle("Select folder to write depth maps");
		depthMapDirChooser.setToolTipText("<html>Folder in which depth maps are to be written.  <p>"
				+ "Use the  {project}  tag, for example   {project}/DepthMaps   , to make the folder be project-relative.");
		depthMapsSavePanel.add(depthMapDirChooser);
		depthMapComponentsPanel.add(depthMapsSavePanel);

		depthMapComponentsPanel.add(new JLabel (" "));

		// -----------------------------------
		// Construct stereo / rocking panel
		// -----------------------------------
		stereoRockingPanel = new JPanel();
		stereoRockingPanel.setName("Preferences Dialog Stereo Rocking Control Panel");
		stereoRockingPanel.setLayout(new BoxLayout(stereoRockingPanel, BoxLayout.PAGE_AXIS));
		JPanel stereoEnabledPanel = new JPanel();
		stereoEnabledPanel.setName("Preferences Dialog Stereo Rocking Enabled Panel");
		stereoEnabledPanel.setLayout(new BoxLayout(stereoEnabledPanel, BoxLayout.LINE_AXIS));
		stereoRockingCheckBox = new JCheckBox("Generate stereo pair or rocking sequence");
		stereoRockingCheckBox.setName("Preferences Dialog Stereo Rocking Checkbox");
		stereoRockingCheckBox.setToolTipText("If checked, generate multiple output images with a range of viewpoints");
		stereoRockingCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				preferences.setBoolean(PreferenceKeys.STEREO_ENABLED, stereoRockingCheckBox.isSelected());
			}
		});
		GridBagLayout sv = new GridBagLayout();
		JPanel stereoValuesPanel = new JPanel(sv);
		stereoValuesPanel.setName("Preferences Dialog Stereo Rocking Values Panel");
		GridBagConstraints svGbc = new GridBagConstraints();
		svGbc.anchor = GridBagConstraints.LINE_START;
		svGbc.fill = GridBagConstraints.HORIZONTAL;
		// Top inset of half the main frame's top label height spaces every row of the stereo grid;
		// a 24-pixel label height gives 12 pixels.
		int gap = MainFrame.getInstance().getTopLabelHeight() / 2;
		svGbc.insets = new Insets(gap, 0, 0, 0);
		svGbc.weightx = 0.f;
		svGbc.gridx = 0;
		svGbc.gridy = 0;
		svGbc.gridwidth = 4;
		stereoValuesPanel.add(stereoRockingCheckBox, svGbc);
		svGbc.gridwidth = 1;
		svGbc.gridy++;
		svGbc.gridx = 0;
		stereoValuesPanel.add(new JLabel("        Number of output images:   "), svGbc);
		svGbc.gridx++;
		// Number of output images from 1 to 1000, default 2.
		rockingCountModel = new SpinnerNumberModel(2, 1, 1000, 1);
		rockingCountSpinner = new NumberSpinner(rockingCountModel);
		rockingCountSpinner.setName("Preferences Dialog Stereo Rocking Number Output Images Spinner");
		rockingCountSpinner.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent ce)
			{
				preferences.setInt(PreferenceKeys.STEREO_COUNT, rockingCountModel.getNumber().intValue());
			}
		});
		stereoValuesPanel.add(rockingCountSpinner, svGbc);
		svGbc.gridx = 0;
		svGbc.gridy++;
		stereoValuesPanel.add(new JLabel("        Shift X Limits:    "), svGbc);
		svGbc.gridx++;
		// Shift limits are percentages from -50 to 50 in steps of 1; the first and last spinners
		// for each axis sit side by side in one row.
		rockingFirstXModel = new SpinnerNumberModel(0., -50., 50., 1.);
		rockingFirstXSpinner = new NumberSpinner(rockingFirstXModel);
		rockingFirstXSpinner.setName("Preferences Dialog Stereo Rocking First Image Shift X Spinner");
		rockingFirstXSpinner.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent ce)
			{
				preferences.setFloat(PreferenceKeys.STEREO_FIRST_SHIFT_X,
						rockingFirstXModel.getNumber().floatValue());
			}
		});
		stereoValuesPanel.add(rockingFirstXSpinner, svGbc);
		svGbc.gridx++;
		rockingLastXModel = new SpinnerNumberModel(0., -50., 50., 1.);
		rockingLastXSpinner = new NumberSpinner(rockingLastXModel);
		rockingLastXSpinner.setName("Preferences Dialog Stereo Rocking Last Image Shift X Spinner");
		rockingLastXSpinner.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent ce)
			{
				preferences.setFloat(PreferenceKeys.STEREO_LAST_SHIFT_X, rockingLastXModel.getNumber().floatValue());
			}
		});
		stereoValuesPanel.add(rockingLastXSpinner, svGbc);
		svGbc.gridx++;
		svGbc.weightx = 1.f;
		stereoValuesPanel.add(new JLabel(" %         "), svGbc);
		svGbc.weightx = 0.f;
		svGbc.gridx = 0;
		svGbc.gridy++;
		stereoValuesPanel.add(new JLabel("        Shift Y Limits:    "), svGbc);
		svGbc.gridx++;
		rockingFirstYModel = new SpinnerNumberModel(0., -50., 50., 1.);
		rockingFirstYSpinner = new NumberSpinner(rockingFirstYModel);
		rockingFirstYSpinner.setName("Preferences Dialog Stereo Rocking First Image Shift Y Spinner");
		rockingFirstYSpinner.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent ce)
			{
				preferences.setFloat(PreferenceKeys.STEREO_FIRST_SHIFT_Y,
						rockingFirstYModel.getNumber().floatValue());
			}
		});
		stereoValuesPanel.add(rockingFirstYSpinner, svGbc);
		svGbc.gridx++;
		rockingLastYModel = new SpinnerNumberModel(0., -50., 50., 1.);
		rockingLastYSpinner = new NumberSpinner(rockingLastYModel);
		rockingLastYSpinner.setName("Preferences Dialog Stereo Rocking Last Image Shift Y Spinner");
		rockingLastYSpinner.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent ce)
			{
				preferences.setFloat(PreferenceKeys.STEREO_LAST_SHIFT_Y, rockingLastYModel.getNumber().floatValue());
			}
		});
		stereoValuesPanel.add(rockingLastYSpinner, svGbc);
		svGbc.gridx++;
		stereoValuesPanel.add(new JLabel(" %         "), svGbc);
		JPanel conicalPanel = new JPanel();
		conicalPanel.setLayout(new FlowLayout(FlowLayout.LEADING, 0, 0));
		conicalPathCheckBox = new JCheckBox("Use conical path");
		conicalPathCheckBox.setName("Preferences Dialog Stereo Rocking Use Conical Path CheckBox");
		conicalPathCheckBox.setToolTipText("If checked, use sine & cosine to calculate shifts along an elliptical path");
		conicalPathCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				preferences.setBoolean(PreferenceKeys.STEREO_CONICAL, conicalPathCheckBox.isSelected());
			}
		});
		conicalPanel.add(new Label("       "));
		conicalPanel.add(conicalPathCheckBox);
		// A filler with a very large maximum width takes the spare space so the conical-path
		// checkbox stays at the left edge when the row widens.
		conicalPanel.add(new Box.Filler(new Dimension(0,0),new Dimension(0,0),new Dimension(10000,0)));
		svGbc.gridx = 0;
		svGbc.gridy++;
		stereoValuesPanel.add(conicalPanel,svGbc);
		stereoValuesPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		stereoRockingPanel.add(stereoValuesPanel);

		// -----------------------------------
		// Construct image saving panel
		// -----------------------------------
		imageSavingPanel = new JPanel ();
		imageSavingPanel.setName("Preferences Dialog Image Saving Control Panel");
		imageSavingPanel.setLayout(new BoxLayout(imageSavingPanel,BoxLayout.PAGE_AXIS));
		// Built with null; mainFrame.loadImageFormatSettings fills it in populateControls and
		// mainFrame.storeImageFormatSettings reads it back in applyChanges.
		imageSavingWidget = new ImageFormatPanel(null);
		imageSavingWidget.setAlignmentX(Component.LEFT_ALIGNMENT);
		imageSavingPanel.add(imageSavingWidget);
		showPrefsOnSaveCheckBox = new JCheckBox("Show the above preferences during File > Save Output Image(s)");
		showPrefsOnSaveCheckBox.setToolTipText("Shows these preferences in either the filechooser or as a separate dialog during File > Save Output Image(s).");
		showPrefsOnSaveCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Skips the write while populateControls is loading values.
				if (!updatingFromPrefs)
					preferences.setBoolean(PreferenceKeys.SHOW_PREFS_ON_SAVE, showPrefsOnSaveCheckBox.isSelected());
			}
		});
		showPrefsOnSaveCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		imageSavingPanel.add(new JLabel(" "));
		imageSavingPanel.add(showPrefsOnSaveCheckBox);
		copyMetadataCheckBox = new ProFeatureCheckBox("Copy metadata from source images to saved output images",ComponentKeys.COPY_METADATA);
		copyMetadataCheckBox.setToolTipText("Copies all EXIF data from the first source image to any saved output image");
		copyMetadataCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// While loading, the state is neither license-checked nor stored; for a user
				// click, checking without access is undone and nothing is stored.
				if (!updatingFromPrefs)
				{
					if (copyMetadataCheckBox.isSelected() && !MainFrame.getLicenseManager().checkFeatureAccess(ComponentKeys.COPY_METADATA))
					{
						copyMetadataCheckBox.setSelected(false);
						return;
					}
					preferences.setBoolean(PreferenceKeys.COPY_METADATA, copyMetadataCheckBox.isSelected());
				}
			}
		});
		copyMetadataCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		imageSavingPanel.add(new JLabel(" "));
		imageSavingPanel.add(copyMetadataCheckBox);

		imageSavingPanel.add(new JLabel(" ")); // spacer label

		JPanel outputNamingPanel = new JPanel (new GridBagLayout());
		outputNamingPanel.setName("Preferences Dialog Output Naming Panel");
		outputNamingPanel.setBorder (new TitledBorder (new LineBorder (Color.GRAY), "  Output Image Names and Default Location For Saving Files"));

		GridBagConstraints onGbc = new GridBagConstraints();
		onGbc.anchor = GridBagConstraints.LINE_START;
		onGbc.fill = GridBagConstraints.HORIZONTAL;
		onGbc.weightx = 0.f;
		onGbc.gridx = 0;
		onGbc.gridy = 0;
		outputNamingPanel.add(new JLabel ("Template  "), onGbc);
		onGbc.gridx++;
		String[] namingTemplates =
		{
				"  {datetime} ZS {method}",
				"  {datetime} ZS {method}{ERlab}{SRlab}{CTPCTlab}{CTLEVlab}{FSFlab}",
				"  {method} {outseq:2}",
				"  {method} {mininp:4}-{maxinp}",
				"  {method} skip={FSF}{ERlab}{CTPCTlab}",
		};
		namingTemplateComboBox = new JComboBox (namingTemplates);
		namingTemplateComboBox.setName("Preferences Dialog Output Naming Template ComboBox");
		namingTemplateComboBox.setEditable(true);
		// Editable so custom templates can be typed; the selected or typed text is stored
		// verbatim, including the leading spaces of the preset entries.
		namingTemplateComboBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				if ( !updatingFromPrefs )
				{
					String template = namingTemplateComboBox.getSelectedItem().toString();
					preferences.setProperty(PreferenceKeys.NAMING_TEMPLATE, template);
				}
			}
		});
		outputNamingPanel.add (namingTemplateComboBox, onGbc);
		onGbc.gridx++;
		onGbc.weightx = 1.;
		outputNamingPanel.add (new JLabel (" "), onGbc);
		outputNamingPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		imageSavingPanel.add(outputNamingPanel);
		JPanel outputFolderRowPanel = new JPanel ();
		outputFolderRowPanel.setLayout(new BoxLayout (outputFolderRowPanel,BoxLayout.LINE_AXIS));
		String[] outputFolderChoices =
		{
				"with source files",
				"in previous folder",
				"in specified folder",
		};
		outputFolderComboBox = new JComboBox (outputFolderChoices);
		// Works in both directions. During populateControls it maps OUTPUT_SAVE_STRATEGY to an
		// index, with unknown values logged and falling back to 0, and moves the combo there; the
		// nested selection event also arrives with updatingFromPrefs set, computes the same index
		// and stops. Otherwise the selected index is stored as the matching strategy constant.
		outputFolderComboBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				int outputFolderIndex = 0; // default
				if ( updatingFromPrefs )
				{
					// set the combobox based on the preference value
					String outputSaveStrategy =
						preferences.getProperty(PreferenceKeys.OUTPUT_SAVE_STRATEGY);
					if(PreferenceKeys.STRATEGY_WITH_SOURCE.equals(outputSaveStrategy))
						outputFolderIndex = 0;
					else if(PreferenceKeys.STRATEGY_PREVIOUS.equals(outputSaveStrategy))
						outputFolderIndex = 1;
					else if(PreferenceKeys.STRATEGY_SPECIFIED.equals(outputSaveStrategy))
						outputFolderIndex = 2;
					else
						System.err.println("Invalid output saving strategy ="+outputSaveStrategy);
					if( outputFolderComboBox.getSelectedIndex() != outputFolderIndex )
					{
						outputFolderComboBox.setSelectedIndex(outputFolderIndex);
					}
				}
				else
				{
					// set the preference value based on the combobox
					outputFolderIndex = outputFolderComboBox.getSelectedIndex();
					if( outputFolderIndex == 0 )
						preferences.setProperty(PreferenceKeys.OUTPUT_SAVE_STRATEGY,
								PreferenceKeys.STRATEGY_WITH_SOURCE);
					else if( outputFolderIndex == 1 )
						preferences.setProperty(PreferenceKeys.OUTPUT_SAVE_STRATEGY,
								PreferenceKeys.STRATEGY_PREVIOUS);
					else if( outputFolderIndex == 2 )
						preferences.setProperty(PreferenceKeys.OUTPUT_SAVE_STRATEGY,
								PreferenceKeys.STRATEGY_SPECIFIED);
					else
						System.err.println("Invalid index="+outputFolderIndex);
				}
				// The folder chooser is shown only for index 2, the specified-folder choice, and
				// the combo's maximum size is set to the naming template combo's current size.
				outputFolderChooser.setVisible(outputFolderIndex==2);
				outputFolderComboBox.setMaximumSize(namingTemplateComboBox.getSize());
			}
		});
		outputFolderRowPanel.add(new JLabel ("Folder "));
		outputFolderRowPanel.add(outputFolderComboBox);
		outputFolderChooser = new FileChooserPanel(mainFrame);
		outputFolderChooser.setDialogTitle("Select folder for saving output images");
		outputFolderRowPanel.add(outputFolderChooser);
		outputFolderRowPanel.add(Box.createHorizontalGlue());
		outputFolderRowPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		onGbc.gridx = 0;
		onGbc.gridy++;
		onGbc.gridwidth = 2;
		onGbc.ipady = 10;
		outputNamingPanel.add(outputFolderRowPanel, onGbc);

		//-----------------------------------
		// Construct updates panel
		//-----------------------------------
		JPanel updatesDisplayPanel = new JPanel();
		updatesDisplayPanel.setName("Preferences Dialog Updates Display Panel");
		updatesDisplayPanel.setLayout(new BoxLayout(updatesDisplayPanel, BoxLayout.PAGE_AXIS));
		updatesPanel = new JPanel(new GridBagLayout());
		updatesPanel.setName("Preferences Dialog Updates Panel");
		updatesPanel.setBorder(new EmptyBorder(8, 8, 8, 8));
		GridBagConstraints updGbc = new GridBagConstraints();
		updGbc.anchor = GridBagConstraints.LINE_START;
		updGbc.fill = GridBagConstraints.HORIZONTAL;
		updGbc.weightx = 0.f;
		updGbc.gridx = 0;
		updGbc.gridy = 0;
		autoUpdateCheckBox = new JCheckBox("Automatically check for updates");
		autoUpdateCheckBox.setName("Preferences Dialog Updates Enabled Checkbox");
		autoUpdateCheckBox.setToolTipText(
				"<html>If checked, FocusMerge will access the Internet during program initialization " +
						"<br>to check for program updates.</html>");
		autoUpdateCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// The update and statistics settings on this page are stored directly, with no
				// guard flags.
				preferences.setBoolean(PreferenceKeys.AUTO_UPDATE, autoUpdateCheckBox.isSelected());
			}
		});
		updatesPanel.add (autoUpdateCheckBox, updGbc);
		updGbc.gridy++;
		updGbc.gridx = 0;
		updatesPanel.add (new JLabel("Notify me every: "), updGbc);
		updGbc.gridx++;

		// Notification interval in days from 0 to 100 in steps of 1, default 1.
		updateIntervalModel = new SpinnerNumberModel(1.0, 0.0, 100.0, 1.0);
		updateIntervalSpinner = new NumberSpinner(updateIntervalModel);
		updateIntervalSpinner.setName("Preferences Dialog Update Notification Interval Spinner");
		updateIntervalSpinner.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent ce)
			{
				preferences.setFloat(PreferenceKeys.UPDATE_INTERVAL_DAYS,
						updateIntervalModel.getNumber().floatValue());
			}
		});
		updateIntervalSpinner.setMinimumSize(new Dimension( 100, 0));
		updatesPanel.add (updateIntervalSpinner, updGbc);
		updGbc.gridx++;
		updGbc.weightx = 1.;
		updatesPanel.add (new JLabel(" days"), updGbc);
		updGbc.weightx = 0.;
		updGbc.gridy++;
		updGbc.gridx = 0;
		updatesPanel.add (new JLabel(" "), updGbc);
		updGbc.gridy++;
		updatesPanel.add (new JLabel("Last notification was"), updGbc);
		updGbc.gridy++;
		updGbc.gridx = 0;
		// Replaced by populateControls with the last update time or (none).
		lastNotificationLabel= new JLabel ("?");
		updatesPanel.add (lastNotificationLabel, updGbc);
		updGbc.gridx++;
		updGbc.gridy++;
		updGbc.gridx = 0;
		updatesPanel.add (new JLabel("Latest known build: "), updGbc);
		updGbc.gridx++;
		// The initial text only gives the field a width; populateControls shows the stored
		// latest-build value and applyChanges writes whatever text the field holds back into the
		// working copy.
		latestBuildField = new JTextField("9.99 Build T123412122359");
		updatesPanel.add (latestBuildField, updGbc);
		updGbc.gridy++;
		updGbc.weightx = 0.f;
		updGbc.gridx = 0;
		updatesPanel.add (new JLabel(" "), updGbc);
		updGbc.gridy++;
		usageStatsCheckBox = new JCheckBox("Allow reporting of usage statistics");
		usageStatsCheckBox.setToolTipText(
				"<html>If checked, FocusMerge may periodically send usage statistics to Example Software Co. " +
						"<br>to aid in program development.</html>");
		usageStatsCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				preferences.setBoolean(PreferenceKeys.USAGE_STATS, usageStatsCheckBox.isSelected());
			}
		});
		updatesPanel.add(usageStatsCheckBox, updGbc);
		updatesPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		updatesPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		updatesDisplayPanel.add(updatesPanel);

		//-----------------------------------
		// Construct cache panel
		//-----------------------------------
		cachePanel = new JPanel();
		cachePanel.setName("Preferences Dialog Cache Control Panel");
		cachePanel.setLayout(new BoxLayout(cachePanel, BoxLayout.PAGE_AXIS));
		cachePanel.setBorder(new EmptyBorder(8, 8, 8, 8));
		cacheUnalignedCheckBox = new JCheckBox("Cache unaligned screen images");
		cacheUnalignedCheckBox.setName("Preferences Dialog Cache Unaligned Checkbox");
		cacheUnalignedCheckBox.setToolTipText("<html>If checked, redisplay of unaligned tiff images will be faster,<br>but alignment and stacking will be slower.</html>");
		cacheUnalignedCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Both cache boxes store directly; populateControls loads them, and the two undo
				// boxes below, from guiProperties rather than from the working copy.
				preferences.setBoolean(PreferenceKeys.CACHE_UNALIGNED, cacheUnalignedCheckBox.isSelected());
			}
		});
		cachePanel.add(cacheUnalignedCheckBox);
		cacheAlignedCheckBox = new JCheckBox("Cache aligned screen images");
		cacheAlignedCheckBox.setName("Preferences Dialog Cache Aligned Checkbox");
		cacheAlignedCheckBox.setToolTipText("<html>If checked, redisplay of all aligned images will be faster,<br>but alignment and stacking will be slower.</html>");
		cacheAlignedCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				preferences.setBoolean(PreferenceKeys.CACHE_ALIGNED, cacheAlignedCheckBox.isSelected());
			}
		});
		cachePanel.add(cacheAlignedCheckBox);
		cachePanel.add(new JLabel(" "));
		enableUndoCheckBox = new JCheckBox("Enable Undo for retouching");
		enableUndoCheckBox.setName("Preferences Dialog Enable Undo Checkbox");
		enableUndoCheckBox.setToolTipText(
				"<html>Standard undo is single level (one brushstroke)." +
						"  Remove this checkmark to allow no undo's at all." +
						"<br>This can help to avoid problems in very low memory situations." +
				"</html>");
		enableUndoCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				preferences.setBoolean(PreferenceKeys.ENABLE_UNDO, enableUndoCheckBox.isSelected());
			}
		});
		cachePanel.add(enableUndoCheckBox);
		undoMemoryPanel=new JPanel();
		undoMemoryPanel.setName("Preferences Dialog Undo Maximum Memory Space Control Panel");
		undoMemoryPanel.setBorder(new EmptyBorder(0,0,0,0));
		undoMemoryPanel.setLayout(new BoxLayout(undoMemoryPanel,BoxLayout.LINE_AXIS));
		undoMemoryLabel = new JLabel("               Maximum megabytes of memory used for undo: ");
		undoMemoryPanel.add(undoMemoryLabel);
		DecimalFormat undoMemoryFormat = new DecimalFormat ("#0");
		undoMemoryField = new JFormattedTextField(undoMemoryFormat);
		undoMemoryField.setName("Preferences Dialog Undo Maximum Memory Space Field");
		// The initial value is overwritten by populateControls with UNDO_MEMORY_MB from
		// guiProperties.
		undoMemoryField.setValue (new Long (100000));
		undoMemoryField.addPropertyChangeListener("value", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent e)
			{
				// User edits are stored as a long number of megabytes; loads by populateControls
				// are skipped.
				if( !updatingFromPrefs )
				{
					long undoMb = ((Number)(undoMemoryField.getValue())).longValue();
					preferences.setLong(PreferenceKeys.UNDO_MEMORY_MB,undoMb);
				}
			}
		});
		undoMemoryField.setToolTipText("Maximum megabytes of memory space to be used for undo (0 = automatic).");
		limitFieldWidth (undoMemoryField);
		undoMemoryLabel.setToolTipText(undoMemoryField.getToolTipText());
		undoMemoryPanel.add(undoMemoryField);
		undoMemoryPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		undoMemoryPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		cachePanel.add(undoMemoryPanel);
		advancedUndoCheckBox = new ProFeatureCheckBox("Enable advanced undo",ComponentKeys.ADVANCED_UNDO);
		advancedUndoCheckBox.setName("Preferences Dialog Enable Advanced Undo Checkbox");
		advancedUndoCheckBox.setToolTipText("Enables multi-step undo and spilling to disk.  This option cannot be changed while retouching is in progress.");
		advancedUndoCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				if( !updatingFromPrefs )
				{
					if(advancedUndoCheckBox.isSelected() && !MainFrame.getLicenseManager().checkFeatureAccess(ComponentKeys.ADVANCED_UNDO))
					{
						advancedUndoCheckBox.setSelected(false);
						return;
					}
					boolean enabled = advancedUndoCheckBox.isSelected();
					if( enabled )
					{
						// If no disk limit was ever stored, enabling fills in 4096 MB (1024 * 4);
						// that setValue fires the disk field's listener, which stores it as
						// UNDO_DISK_MB because updatingFromPrefs is false here.
						if( preferences.getProperty(PreferenceKeys.UNDO_DISK_MB) == null )
						{
							undoDiskField.setValue(new Integer (1024 * 4));
						}
					}
					preferences.setBoolean(PreferenceKeys.ADVANCED_UNDO,enabled);
					// Passing true keeps the checkbox enabled and re-derives the disk and
					// directory controls from its new state.
					updateUndoControls(true);
					MainFrame.getLicenseManager().recordFeatureUse(ComponentKeys.ADVANCED_UNDO);
				}
			}
		});
		cachePanel.add(advancedUndoCheckBox);
		JPanel undoDiskPanel = new JPanel();
		undoDiskPanel.setName("Preferences Dialog Undo Maximum Disk Space Control Panel");
		undoDiskPanel.setBorder(new EmptyBorder(0,0,0,0));
		undoDiskPanel.setLayout(new BoxLayout(undoDiskPanel,BoxLayout.LINE_AXIS));
		undoDiskLabel = new JLabel("               Maximum megabytes on disk used for undo: ");
		undoDiskPanel.add(undoDiskLabel);
		DecimalFormat undoDiskFormat = new DecimalFormat ("#0");
		undoDiskField = new JFormattedTextField(undoDiskFormat);
		undoDiskField.setName("Preferences Dialog Undo Maximum Disk Space Field");
		undoDiskField.addPropertyChangeListener("value", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent e)
			{
				if( !updatingFromPrefs )
				{
					long undoDiskMb = ((Number)(undoDiskField.getValue())).longValue();
					preferences.setLong(PreferenceKeys.UNDO_DISK_MB,undoDiskMb);
				}
			}
		});
		undoDiskField.setToolTipText("Maximum megabytes of disk space to be used for undo.");
		limitFieldWidth (undoDiskField);
		undoDiskLabel.setToolTipText(undoDiskField.getToolTipText());
		undoDiskPanel.add(undoDiskField);
		undoDiskPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		undoDiskPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		cachePanel.add(undoDiskPanel);
		JPanel undoDirectoryPanel = new JPanel();
		undoDirectoryPanel.setName("Preferences Dialog Undo Directory Control Panel");
		undoDirectoryPanel.setBorder(new EmptyBorder(0,0,0,0));
		undoDirectoryPanel.setLayout(new BoxLayout(undoDirectoryPanel,BoxLayout.LINE_AXIS));
		undoDirectoryLabel = new JLabel("               Undo directory: ");
		undoDirectoryLabel.setAlignmentY(0.5f);
		undoDirectoryPanel.add(undoDirectoryLabel);
		undoDirectoryChooser = new FileChooserPanel(mainFrame);
		undoDirectoryChooser.setName("Preferences Dialog Undo Directory Panel");
		undoDirectoryChooser.setDialogTitle("Select folder for storing undo info");
		undoDirectoryChooser.setToolTipText("Specified folder to be used for storing undo info (blank = automatic).");
		undoDirectoryLabel.setToolTipText(undoDirectoryChooser.getToolTipText());
		undoDirectoryChooser.setAlignmentY(0.5f);
		undoDirectoryPanel.add(undoDirectoryChooser);
		// With uiScale 1.5 the cap is 1500 by 47 pixels: 25 * 1.5 = 37.5, truncated to 37, plus
		// 10.
		undoDirectoryPanel.setMaximumSize (new Dimension ((int)(1000*uiScale),(int)(25*uiScale)+10)); // the +10 keeps buttons from being clipped at larger scales
		undoDirectoryPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		undoDirectoryPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		cachePanel.add(undoDirectoryPanel);

		//-----------------------------------
		// Build the color management panel.
		//-----------------------------------
		colorManagementPanel = new JPanel(new GridBagLayout());
		colorManagementPanel.setName("Preferences Dialog Color Management Control Panel");
		GridBagConstraints cmGbc = new GridBagConstraints();
		cmGbc.gridx = 0;
		// gridy -1 is GridBagConstraints.RELATIVE, so each add in column 0 goes on the next row
		// below the previous one.
		cmGbc.gridy = -1;
		cmGbc.anchor = GridBagConstraints.FIRST_LINE_START;
		cmGbc.weighty = 0.0;
		cmGbc.weighty = 0.0;
		cmGbc.insets = new Insets(10, 10, 10, 10);
		colorManagementPanel.add(new JLabel(), cmGbc);
		JPanel p = new JPanel();
		p.setName("Preferences Dialog Color Management Input Options Subpanel");
		p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
		p.setBorder(BorderFactory.createTitledBorder("If input file does not embed a color profile"));
		inputExifButton = new JRadioButton("Use EXIF/DCF rules");
		inputExifButton.setName("Preferences Dialog Color Management Input Use EXIF Info Button");
		inputExifButton.setToolTipText("Use EXIF tags and DCF filename conventions to identify images using Adobe RGB profile.");
		inputAssumedProfileButton = new JRadioButton("Use this profile:");
		inputAssumedProfileButton.setName("Preferences Dialog Color Management Input Use Assumed Profile Button");
		inputAssumedProfileButton.setToolTipText("Ignore EXIF/DCF tags and use the specified color profile.");
		ButtonGroup g = new ButtonGroup();
		g.add(inputExifButton);
		g.add(inputAssumedProfileButton);
		// The second entry carries trailing spaces for width. updateColorInputOptions maps by
		// index, 0 and 1, not by text, so the padding never reaches the stored value.
		String[] aStrings = new String[]
		                               {
				PreferenceKeys.PROFILE_SRGB,
				PreferenceKeys.PROFILE_ADOBE_RGB+"      "
		                               };
		inputProfileComboBox = new JComboBox(aStrings);
		inputProfileComboBox.setName("Preferences Dialog Color Management Input Assumed Profile Name");
		inputProfileComboBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Also fires when populateControls sets the index; updateColorInputOptions re-derives all
		// keys from the controls, so that call only rewrites the values just loaded.
		inputProfileComboBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				updateColorInputOptions();
			}
		});
		p.add(inputExifButton);
		JPanel p2 = new JPanel(new GridBagLayout());
		p2.setName("Preferences Dialog Input Profile Name Panel");
		p2.setAlignmentX(Component.LEFT_ALIGNMENT);
		GridBagConstraints profileGbc = new GridBagConstraints();
		profileGbc.weightx = 0.;
		p2.add(inputAssumedProfileButton,profileGbc);
		p2.add(inputProfileComboBox,profileGbc);
		profileGbc.weightx = 1.;
		p2.add(new JLabel(""),profileGbc);
		p.add(p2);
		colorManagementPanel.add(p, cmGbc);
		colorManagementPanel.add(new JLabel(), cmGbc);
		p = new JPanel();
		p.setName("Preferences Dialog Color Management Output Options Subpanel");
		p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
		p.setBorder(BorderFactory.createTitledBorder("Output options"));
		outputCopyProfileButton = new JRadioButton("Copy profile from input");
		outputCopyProfileButton.setName("Preferences Dialog Color Management Output Copy From Input Button");
		outputCopyProfileButton.setToolTipText("Copy the embedded or inferred color profile from input files.");
		outputUnmanagedButton = new JRadioButton("Do not manage color");
		outputUnmanagedButton.setName("Preferences Dialog Color Management Output Unmanaged Color Button");
		outputUnmanagedButton.setToolTipText("Produce an output file with no embedded color profile or tags.");
		g = new ButtonGroup();
		g.add(outputCopyProfileButton);
		g.add(outputUnmanagedButton);
		p.add(outputCopyProfileButton);
		p.add(outputUnmanagedButton);
		colorManagementPanel.add(p, cmGbc);
		cmGbc.weightx = 1.;
		cmGbc.weighty = 1.;
		colorManagementPanel.add(new JLabel(), cmGbc);
		cmGbc.gridx = 1;
		colorManagementPanel.add(new JLabel(), cmGbc);
		JRadioButton[] aButtons = new JRadioButton[] {
				inputExifButton,
				inputAssumedProfileButton,
				outputCopyProfileButton,
				outputUnmanagedButton
		};
		// All four radio buttons route to updateColorInputOptions, which rewrites the three color
		// keys from the current button and combo states.
		for (JRadioButton b : aButtons)
		{
			b.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					updateColorInputOptions();
				}
			});
		}
		useInputProfilesCheckBox = new ProFeatureCheckBox("Use input file profiles for ZS screen displays",ComponentKeys.INPUT_PROFILES);
		useInputProfilesCheckBox.setToolTipText("Convert input pixels to sRGB for display, honoring the input file color profile.");
		useInputProfilesCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Without access the box is unchecked but its false state is still stored.
				// USE_INPUT_PROFILES_FORCED is set true on every click, and use is recorded only
				// when the box stays checked.
				if(useInputProfilesCheckBox.isSelected() && !MainFrame.getLicenseManager().checkFeatureAccess(ComponentKeys.INPUT_PROFILES))
					useInputProfilesCheckBox.setSelected(false);
				preferences.setBoolean(PreferenceKeys.USE_INPUT_PROFILES, useInputProfilesCheckBox.isSelected());
				preferences.setBoolean(PreferenceKeys.USE_INPUT_PROFILES_FORCED, true);
				if (useInputProfilesCheckBox.isSelected())
					MainFrame.getLicenseManager().recordFeatureUse(ComponentKeys.INPUT_PROFILES);
			}
		});
		cmGbc.gridx = 0;
		colorManagementPanel.add(useInputProfilesCheckBox, cmGbc);
		// Gamma in hundredths: 30 to 300 means 0.3 to 3.0, starting at 100, which is 1.0.
		retouchingGammaSlider = new JSlider(30,300,100);
		retouchingGammaSlider.setName("Preferences Dialog Retouching Gamma Slider");
		retouchingGammaSlider.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent ce)
			{
				if( !updatingFromPrefs )
					applyGamma();
			}
		});

		retouchingGammaPanel = new ProFeaturePanel (ComponentKeys.RETOUCH_GAMMA);
		retouchingGammaPanel.setBorder(new EmptyBorder(0,0,0,0));
		retouchingGammaPanel.setLayout(new BoxLayout(retouchingGammaPanel,BoxLayout.LINE_AXIS));
		retouchingGammaCheckBox = new ProFeatureCheckBox ("Adjust display brightness while retouching", ComponentKeys.RETOUCH_GAMMA);
		retouchingGammaCheckBox.setName("Preferences Dialog Retouching Gamma Checkbox");
		retouchingGammaCheckBox.setToolTipText("If checked, allows the display brightness to be controlled during retouching.");
		retouchingGammaCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Without access the box is unchecked and the false state stored; the slider's
				// enabled state follows the box either way.
				if(retouchingGammaCheckBox.isSelected() && !MainFrame.getLicenseManager().checkFeatureAccess(ComponentKeys.RETOUCH_GAMMA))
					retouchingGammaCheckBox.setSelected(false);
				preferences.setBoolean(PreferenceKeys.RETOUCH_GAMMA_ENABLED,retouchingGammaCheckBox.isSelected());
				retouchingGammaSlider.setEnabled(retouchingGammaCheckBox.isSelected());
				if (retouchingGammaCheckBox.isSelected())
				{
					if( !updatingFromPrefs )
						applyGamma();
					MainFrame.getLicenseManager().recordFeatureUse(ComponentKeys.RETOUCH_GAMMA);
				}
				else
				{
					// A user uncheck passes 1.0 to the main frame as both retouch strength and
					// retouch size, moves the box into the main frame's busy components and the
					// slider out; the box is disabled while an image selection exists.
					if( !updatingFromPrefs )
					{
						if (mainFrame.hasImageSelection())
							retouchingGammaCheckBox.setEnabled(false);
						mainFrame.addBusyComponent(retouchingGammaCheckBox);
						mainFrame.removeBusyComponent(retouchingGammaSlider);
						mainFrame.setRetouchStrength(1.f);
						mainFrame.setRetouchSize(1.f);
					}
				}
			}
		});
		mainFrame.addBusyComponent(retouchingGammaCheckBox);
		retouchingGammaPanel.add(retouchingGammaCheckBox);
		retouchingGammaPanel.add(retouchingGammaSlider);
		cmGbc.gridx = 0;
		colorManagementPanel.add(retouchingGammaPanel,cmGbc);

		//-----------------------------------
		// Construct "New Projects" panel
		//-----------------------------------
		newProjectsPanel = new JPanel();
		newProjectsPanel.setName("Preferences Dialog Directories Control Panel");
		newProjectsPanel.setLayout(new BoxLayout(newProjectsPanel, BoxLayout.PAGE_AXIS));
		newProjectsPanel.setBorder(new EmptyBorder(8,8,8,8));
		newProjectWithSourceButton = new JRadioButton("With source files if possible");
		newProjectWithSourceButton.setName("Preferences Dialog New Project With Source Button");
		newProjectWithSourceButton.setToolTipText("If possible, create new projects, unnamed, in same directory as first source image.");
		newProjectsPanel.add(newProjectWithSourceButton);
		newProjectAskButton = new JRadioButton("Ask when creating");
		newProjectAskButton.setName("Preferences Dialog New Project Ask Where Button");
		newProjectAskButton.setToolTipText("Open a filechooser dialog to specify the name and location of each new project.");
		newProjectsPanel.add(newProjectAskButton);
		newProjectTempDirButton = new JRadioButton("In default temp directory");
		newProjectTempDirButton.setName("Preferences Dialog New Projects In Default Directory Button");
		newProjectTempDirButton.setToolTipText("<html>Create new projects, unnamed, in the application's default temp directory:<br>&nbsp;&nbsp;&nbsp;"
				+ MainFrame.getApplicationTempDirectory() + "</html>");
		newProjectsPanel.add(newProjectTempDirButton);
		newProjectSpecifiedDirButton = new JRadioButton("In specified directory");
		newProjectSpecifiedDirButton.setName("Preferences Dialog New Projects In Specified Directory Button");
		newProjectSpecifiedDirButton.setToolTipText("Create new projects unnamed, in specified directory.");
		newProjectsPanel.add(newProjectSpecifiedDirButton);
		newProjectsDirectoryChooser = new FileChooserPanel(mainFrame);
		newProjectsDirectoryChooser.setName("Preferences Dialog New Projects Directory Panel");
		newProjectsDirectoryChooser.setDialogTitle("Select folder where new projects will be created");
		newProjectsPanel.add(newProjectsDirectoryChooser);
		ButtonGroup newProjectPlacementGroup = new ButtonGroup();
		// All four placement buttons join one group and share updateNewProjectOptions, which
		// stores the mode and the directory path.
		for (JRadioButton button : new JRadioButton[] {newProjectWithSourceButton, newProjectAskButton,
				newProjectSpecifiedDirButton, newProjectTempDirButton})
		{
			newProjectPlacementGroup.add(button);
			button.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					updateNewProjectOptions();
				}
			});
		}

		//-----------------------------------
		// Construct memory panel
		//-----------------------------------
		memoryPanel = new JPanel();
		memoryPanel.setName("Preferences Dialog Memory Usage Control Panel");
		memoryPanel.setLayout(new BoxLayout(memoryPanel, BoxLayout.PAGE_AXIS));
		memoryPanel.setBorder(BorderFactory.createCompoundBorder(new EmptyBorder(5, 5, 5, 5),
				BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY),
						new EmptyBorder(5, 5, 5, 5))));
		memoryPanel.add(new JLabel("<html>Welcome to FocusMerge memory allocation! <br> <br>Check the numbers below, adjust them if necessary, then press \"Accept Current Settings\".  <br> <br>"));
		acceptMemoryButton = new JButton("Accept Current Settings");
		acceptMemoryButton.setName("Preferences Dialog Accept Current Memory Button");
		acceptMemoryButton.setToolTipText("Accepts current settings and closes the Preferences window.");
		acceptMemoryButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Stores the physical memory and the allocation under the launch heap key from
				// ComputerConfiguration, then applies and closes exactly as the OK button does.
				int physicalMemory = ((Number) physicalMemoryField.getValue()).intValue();
				preferences.setInt(PreferenceKeys.PHYSICAL_MEMORY_MB, physicalMemory);
				int allocatedMemory = ((Number) allocatedMemoryField.getValue()).intValue();
				String heapTag = ComputerConfiguration.getLaunchHeapTag();
				preferences.setInt(heapTag, allocatedMemory);
				acceptAndClose();
			}
		});
		setAutoButton = new JButton("Set Automatically");
		setAutoButton.setName("Preferences Dialog Memory Set Automatically Button");
		setAutoButton.setToolTipText("Automatically finds the maximum memory allocation for this machine.");
		setAutoButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				searchMaxMemory();
			}
		});
		JButton memoryHelpButton = new JButton("Help?");
		memoryHelpButton.setName("Preferences Dialog Memory Help Button");
		memoryHelpButton.setToolTipText("Pops up help text regarding memory allocation");
		memoryHelpButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// The help text derives megapixels as the allocation divided by 100 in integer
				// division; 1800 MB is reported as enough for 18 megapixels.
				JOptionPane.showMessageDialog(mainFrame.getActiveWindow(),
						"<html>The recommended memory allocation is at least <b>100 megabytes per megapixel</b>, <br>for example 1800 megabytes to process images from an 18 megapixel camera. <br> <br>Larger allocations can be helpful in some cases. <br> <br>Smaller allocations can be used if necessary, down to about 75 megabytes <br>per megapixel, but this can be slower and less reliable. <br> <br>The allocation currently shown is "
								+ allocatedMemoryField.getValue() + " megabytes. <br>"
								+ "This meets the recommendation for images up to "
								+ ((Number) allocatedMemoryField.getValue()).intValue() / 100 + " megapixels. <br>"
								+ " <br>" + "It is probably enough to handle images up to "
								+ absoluteMaxPixelsField.getValue() + " megapixels if necessary. <br>"
								+ "But if you really need to process images larger than "
								+ ((Number) allocatedMemoryField.getValue()).intValue() / 100 + " pixels, <br>"
								+ "you should increase the memory allocation if possible. <br>",
						"Memory allocation help",
						JOptionPane.INFORMATION_MESSAGE);
			}
		});
		JPanel memoryButtonsPanel = new JPanel();
		memoryButtonsPanel.setName("Preferences dialog Memory Set Automatically Button Panel");
		memoryButtonsPanel.setBorder(new EmptyBorder(0,0,0,0));
		memoryButtonsPanel.setLayout(new BoxLayout(memoryButtonsPanel,BoxLayout.LINE_AXIS));
		memoryButtonsPanel.add(acceptMemoryButton);
		memoryButtonsPanel.add(Box.createRigidArea(new Dimension(20,0)));
		memoryButtonsPanel.add(setAutoButton);
		memoryButtonsPanel.add(Box.createRigidArea(new Dimension(20,0)));
		memoryButtonsPanel.add(memoryHelpButton);
		memoryButtonsPanel.add(Box.createHorizontalGlue());
		memoryButtonsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		memoryButtonsPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		memoryPanel.add(memoryButtonsPanel);
		memoryPanel.add(new JLabel(" "));
		// A detected amount above zero selects the locked, auto-detected layout built below;
		// otherwise the field stays editable for manual entry.
		boolean memoryDetected = ComputerConfiguration.physicalMemoryAvailableMB() > 0;
		if (memoryDetected)
			memoryPanel.add(new JLabel("The amount of memory in your computer has been detected automatically."));
		else
			memoryPanel.add(new JLabel("Please check the amount of physical memory in your computer and correct it if necessary."));
		JPanel physicalMemoryPanel = new JPanel();
		physicalMemoryPanel.setName("Preferences Dialog Physical Memory Control Panel");
		physicalMemoryPanel.setBorder(new EmptyBorder(0,0,0,0));
		physicalMemoryPanel.setLayout(new BoxLayout(physicalMemoryPanel,BoxLayout.LINE_AXIS));
		JLabel physicalMemoryLabel = new JLabel("Megabytes of physical memory in this computer: ");
		physicalMemoryPanel.add(physicalMemoryLabel);
		DecimalFormat physicalMemoryFormat = new DecimalFormat("#0");
		physicalMemoryField = new JFormattedTextField(physicalMemoryFormat);
		physicalMemoryField.setName("Preferences Dialog Physical Memory Field");
		physicalMemoryField.setBackground(physicalMemoryLabel.getBackground());
		physicalMemoryField.setValue(new Integer(0));
		limitFieldWidth(physicalMemoryField);
		final JButton detectButton = new JButton("Detect");
		// Any value change, including the one made by populateControls, stores PHYSICAL_MEMORY_MB
		// and hides the Detect button.
		physicalMemoryField.addPropertyChangeListener("value", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent e)
			{
				int physicalMemory = ((Number) physicalMemoryField.getValue()).intValue();
				preferences.setInt(PreferenceKeys.PHYSICAL_MEMORY_MB, physicalMemory);
				detectButton.setVisible(false);
			}
		});
		String physicalMemoryTip = "<html>Number of megabytes of physical memory (RAM) installed and accessible on this computer.";
		if (memoryDetected)
			physicalMemoryTip = physicalMemoryTip + "<br>On most computers, this number can be automatically detected.";
		else
			physicalMemoryTip = physicalMemoryTip + "<br>On PowerPC Macintosh computers, the correct value must be entered by hand.</html>";
		physicalMemoryField.setToolTipText(physicalMemoryTip);
		physicalMemoryLabel.setToolTipText(physicalMemoryField.getToolTipText());
		physicalMemoryPanel.add(physicalMemoryField);
		physicalMemoryPanel.add(Box.createRigidArea(new Dimension(8,0)));
		// Disabled and borderless, this one-character button only serves as a hover target for the
		// mouse listener added below when memory was detected.
		JButton revealButton = new JButton(".");
		revealButton.setEnabled(false);
		revealButton.setBorder(BorderFactory.createEmptyBorder());
		physicalMemoryPanel.add(revealButton);
		if (memoryDetected)
		{
			physicalMemoryField.setEnabled(false);
			detectButton.setVisible(false);
			// hovering the small button unlocks manual entry
			revealButton.addMouseListener(new MouseAdapter()
			{
				@Override
				public void mouseEntered(MouseEvent e)
				{
					detectButton.setVisible(true);
					physicalMemoryField.setEnabled(true);
				}

				@Override
				public void mouseExited(MouseEvent e)
				{
				}
			});
		}
		detectButton.setName("Preferences Dialog Physical Memory Detect Button");
		detectButton.setToolTipText("<html>Attempt to detect automatically the amount of physical memory installed. <br>Click here if you have added physical memory to your computer.");
		detectButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// A result of 0 or less means detection failed and only a warning is shown.
				// Otherwise the detected megabytes replace the field value, firing its listener,
				// and the field is locked again.
				int available = ComputerConfiguration.physicalMemoryAvailableMB();
				if (available <= 0)
				{
					JOptionPane.showMessageDialog(mainFrame.getActiveWindow(),
							"<html>Cannot automatically detect amount of physical memory on this computer.<br>You must enter the proper value by hand.</html>",
							"Preparing to find maximum memory",
							JOptionPane.WARNING_MESSAGE);
				}
				else
				{
					detectButton.setVisible(false);
					physicalMemoryField.setValue(new Integer(available));
					physicalMemoryField.setEnabled(false);
				}
			}
		});
		physicalMemoryPanel.add(detectButton);
		physicalMemoryPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		physicalMemoryPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		memoryPanel.add(physicalMemoryPanel);
		memoryPanel.add(new JLabel(" "));
		memoryPanel.add(new JLabel("Memory allocation and maximum image size depend on each other."));
		memoryPanel.add(new JLabel("You can specify either value, and the other will adjust to match."));
		memoryPanel.add(new JLabel("Or press the \"Set Automatically\" button to find a good value for your computer."));
		memoryPanel.add(new JLabel(" "));
		JPanel recommendedPanel = new JPanel();
		recommendedPanel.setName("Preferences Dialog Maximum Pixels Control Panel");
		recommendedPanel.setBorder(new EmptyBorder(0,0,0,0));
		recommendedPanel.setLayout(new BoxLayout(recommendedPanel,BoxLayout.LINE_AXIS));
		JLabel recommendedLabel = new JLabel("Recommended maximum image size, in megapixels per image: ");
		recommendedPanel.add(recommendedLabel);
		DecimalFormat recommendedFormat = new DecimalFormat("#0.0");
		recommendedMaxPixelsField = new JFormattedTextField(recommendedFormat);
		recommendedMaxPixelsField.setName("Preferences Dialog Maximum Pixels Field");
		recommendedMaxPixelsField.setValue(new Float(10.0f));
		limitFieldWidth(recommendedMaxPixelsField);
		recommendedMaxPixelsField.addPropertyChangeListener("value", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent e)
			{
				// Recommended megapixels times 100 gives the allocation, for example 18.5 gives
				// 1850 MB. The flag stops the allocated-memory listener from writing the
				// recommended field back, and nothing is pushed while updatingMemory shows the
				// change started in the allocated field.
				if (!updatingRecommended)
				{
					updatingRecommended = true;
					int allocation = (int) (((Number) recommendedMaxPixelsField.getValue()).floatValue() * 100.f);
					if (!updatingMemory)
						allocatedMemoryField.setValue(allocation);
					updatingRecommended = false;
				}
			}
		});
		recommendedMaxPixelsField.setToolTipText("Recommended maximum size of image that can be processed in the amount of memory currently allocated.");
		recommendedLabel.setToolTipText(recommendedMaxPixelsField.getToolTipText());
		recommendedPanel.add(recommendedMaxPixelsField);
		recommendedPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		recommendedPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		memoryPanel.add(recommendedPanel);
		JPanel absolutePanel = new JPanel();
		absolutePanel.setName("Preferences Dialog Maximum Pixels Control Panel");
		absolutePanel.setBorder(new EmptyBorder(0,0,0,0));
		absolutePanel.setLayout(new BoxLayout(absolutePanel,BoxLayout.LINE_AXIS));
		JLabel absoluteLabel = new JLabel("Absolute maximum image size, in megapixels per image: ");
		absolutePanel.add(absoluteLabel);
		DecimalFormat absoluteFormat = new DecimalFormat("#0.0");
		absoluteMaxPixelsField = new JFormattedTextField(absoluteFormat);
		absoluteMaxPixelsField.setName("Preferences Dialog Maximum Pixels Field");
		absoluteMaxPixelsField.setBackground(absoluteLabel.getBackground());
		absoluteMaxPixelsField.setValue(new Float(10.0f));
		limitFieldWidth(absoluteMaxPixelsField);
		absoluteMaxPixelsField.setBorder(BorderFactory.createEmptyBorder());
		absoluteMaxPixelsField.addPropertyChangeListener("value", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent e)
			{
				if (!updatingAbsoluteMax)
				{
					updatingAbsoluteMax = true;
					// Worked example: 10 megapixels gives 10 * 72 + 4 + 30 = 754, truncated, plus
					// 5 = 759 MB. The allocated listener then leaves this field alone and shows
					// 759 / 100 = 7, as 7.0, in the recommended field.
					int allocation = (int) (((Number) absoluteMaxPixelsField.getValue()).floatValue() * 72.f + 4.f + 30.f) + 5;
					if (!updatingMemory)
						allocatedMemoryField.setValue(allocation);
					updatingAbsoluteMax = false;
				}
			}
		});
		absoluteMaxPixelsField.setToolTipText("Absolute maximum size of image that can be processed in the amount of memory currently allocated.");
		absoluteLabel.setToolTipText(absoluteMaxPixelsField.getToolTipText());
		absolutePanel.add(absoluteMaxPixelsField);
		absolutePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		absolutePanel.setAlignmentY(Component.TOP_ALIGNMENT);
		memoryPanel.add(absolutePanel);
		memoryPanel.add(new JLabel(" "));
		JPanel allocatedPanel = new JPanel();
		allocatedPanel.setName("Preferences Dialog Allocated Memory Control Panel");
		allocatedPanel.setBorder(new EmptyBorder(0,0,0,0));
		allocatedPanel.setLayout(new BoxLayout(allocatedPanel,BoxLayout.LINE_AXIS));
		JLabel allocatedLabel = new JLabel("Megabytes of memory currently allocated for " + ComputerConfiguration.getJavaBits()
				+ "-bit FocusMerge: ");
		allocatedPanel.add(allocatedLabel);
		DecimalFormat allocatedFormat = new DecimalFormat("#0");
		allocatedMemoryField = new JFormattedTextField(allocatedFormat);
		allocatedMemoryField.setName("Preferences Dialog Allocated Memory Field");
		allocatedMemoryField.setValue(new Integer(0));
		limitFieldWidth(allocatedMemoryField);
		allocatedMemoryField.addPropertyChangeListener("value", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent e)
			{
				// Central memory listener. It stores the allocation, validates it unless
				// populateControls or the memory probe is running, and then recomputes the other
				// two fields, skipping whichever one started the change.
				if (!updatingMemory) // protection against recursive calls
				{
					updatingMemory = true;
					int allocation = ((Number) allocatedMemoryField.getValue()).intValue();
					String heapTag = ComputerConfiguration.getLaunchHeapTag();
					preferences.setInt(heapTag, allocation);
					if (!updatingFromPrefs)
					{
						memoryChanging = true;
						if (!validateMemoryAllocation())
						{
							// The nested listener call this setValue triggers is ignored because
							// updatingMemory is still true, so the local allocation is reset here
							// by hand for the derived fields below.
							allocatedMemoryField.setValue(allocatedMemoryPrevious);
							allocation = allocatedMemoryPrevious;
						}
					}
					allocatedMemoryPrevious = allocation;
					if (!updatingAbsoluteMax)
						absoluteMaxPixelsField.setValue((int) ((allocation - 4.f - 30.f) / 72.f * 10.0) / 10.f);
					if (!updatingRecommended)
					{
						// Integer division before widening to float: 1850 MB gives 18, shown as
						// 18.0.
						float recommended = allocation / 100;
						recommendedMaxPixelsField.setValue(recommended);
					}
					updatingMemory = false;
				}
			}
		});
		String allocatedTip = "<html>This is the nominal amount of memory to be allocated for the next normal run of FocusMerge.<br>If this amount cannot be obtained, or if the program is launched in \"safe\" mode,<br>then the next run may actually get less.";
		// The extra tip line about 32-bit limits is added only when the runtime reports 32 bits.
		if (ComputerConfiguration.getJavaBits() == 32)
			allocatedTip = allocatedTip + "<br>The maximum possible allocation for 32-bit FocusMerge varies from one computer to another.<br>It is typically in the range of 1200 to 1600 MB.";
		allocatedTip = allocatedTip + "<br></html>";
		allocatedMemoryField.setToolTipText(allocatedTip);
		allocatedLabel.setToolTipText(allocatedMemoryField.getToolTipText());
		allocatedPanel.add(allocatedMemoryField);
		allocatedPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		allocatedPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		memoryPanel.add(allocatedPanel);
		memoryPanel.add(new JLabel(" "));

		//-----------------------------------
		// Construct multiprocessing panel
		//-----------------------------------
		multiprocessingPanel = new JPanel();
		multiprocessingPanel.setName("Preferences Dialog Multiprocessing Control Panel");
		multiprocessingPanel.setLayout(new BoxLayout(multiprocessingPanel,BoxLayout.PAGE_AXIS));
		multiprocessingPanel.setBorder(new EmptyBorder(8,8,8,8));
		allCoresButton = new JRadioButton("Use all available cores / processors");
		allCoresButton.setName("Preferences Dialog Use All Cores Button");
		allCoresButton.setToolTipText("Use maximum possible computational threads.");
		allCoresButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// The two radio buttons only toggle the spinner; applyChanges reads which one is
				// selected to decide the core count.
				coresSpinner.setEnabled(false);
			}
		});
		multiprocessingPanel.add(allCoresButton);
		specificCoresButton = new JRadioButton("Use specific number of cores / processors");
		specificCoresButton.setName("Preferences Dialog Use Specified Cores Button");
		specificCoresButton.setToolTipText("Use a specified number of computational threads.");
		specificCoresButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				coresSpinner.setEnabled(true);
			}
		});
		multiprocessingPanel.add(specificCoresButton);
		// Spinner range is 1 up to the detected core count, starting at the maximum.
		coresModel = new SpinnerNumberModel(CoreCounter.getAvailableCores(), 1, CoreCounter.getAvailableCores(), 1);
		coresSpinner = new NumberSpinner(coresModel);
		coresSpinner.setName("Preferences Dialog Specified Cores Spinner");
		coresSpinner.setMaximumSize(new Dimension(60,20));
		coresSpinner.setAlignmentX(Component.LEFT_ALIGNMENT);
		multiprocessingPanel.add(coresSpinner);
		ButtonGroup coresGroup = new ButtonGroup();
		coresGroup.add(allCoresButton);
		coresGroup.add(specificCoresButton);
		overlapIoCheckBox = new ProFeatureCheckBox("Overlap I/O with computation if possible", ComponentKeys.OVERLAP_IO);
		overlapIoCheckBox.setName("Preferences Dialog Overlap IO Checkbox");
		overlapIoCheckBox.setToolTipText("Increase processing speed by overlapping I/O with computation if there is sufficient memory.");
		overlapIoCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Same license pattern as the other Pro checkboxes: without access the click is
				// undone and nothing is stored or recorded.
				if (overlapIoCheckBox.isSelected() && !MainFrame.getLicenseManager().checkFeatureAccess(ComponentKeys.OVERLAP_IO))
				{
					overlapIoCheckBox.setSelected(false);
					return;
				}
				preferences.setBoolean(PreferenceKeys.OVERLAP_IO, overlapIoCheckBox.isSelected());
				MainFrame.getLicenseManager().recordFeatureUse(ComponentKeys.OVERLAP_IO);
			}
		});
		multiprocessingPanel.add(new JLabel(" "));
		multiprocessingPanel.add(overlapIoCheckBox);

		//-----------------------------------
		// Construct look and feel panel
		//-----------------------------------
		lookAndFeelPanel = new JPanel(new BorderLayout());
		lookAndFeelPanel.setName("Preferences Dialog Look And Feel Panel");
		lookAndFeelPanel.setBorder(new EmptyBorder(8,8,8,8));
		lookAndFeelContentPanel = new JPanel();
		lookAndFeelContentPanel.setLayout(new BoxLayout(lookAndFeelContentPanel,BoxLayout.PAGE_AXIS));
		lookAndFeelScroller = new JScrollPane(lookAndFeelContentPanel);
		lookAndFeelScroller.setMaximumSize(new Dimension(1000,350));
		lookAndFeelPanel.add(lookAndFeelScroller, BorderLayout.CENTER);
		lookAndFeelPanel.setPreferredSize(new Dimension(5,5));
		lookAndFeelContentPanel.add(new JLabel(" Changing the Look & Feel requires restarting the application"));
		JPanel lookAndFeelButtonsPanel = new JPanel();
		lookAndFeelButtonsPanel.setName("Preferences Dialog Look And Feel Buttons Panel");
		lookAndFeelButtonsPanel.setLayout(new BoxLayout(lookAndFeelButtonsPanel,BoxLayout.PAGE_AXIS));
		lookAndFeelButtonsPanel.setBorder(new EmptyBorder(0,15,8,8));
		javaLookAndFeelButton = new JRadioButton("Java cross-platform Look & Feel");
		javaLookAndFeelButton.setName("Preferences Dialog Use Java Look And Feel Button");
		javaLookAndFeelButton.setToolTipText("Uses the Java default 'Metal' cross-platform look and feel.");
		javaLookAndFeelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Look-and-feel and file chooser choices are only stored here; applyChanges
				// compares them with guiProperties to decide whether to offer a restart.
				preferences.setProperty(PreferenceKeys.LOOK_AND_FEEL, "JavaDefault");
			}
		});
		lookAndFeelButtonsPanel.add(javaLookAndFeelButton);
		nativeLookAndFeelButton = new JRadioButton("Native Look & Feel");
		nativeLookAndFeelButton.setName("Preferences Dialog Use System Native Look And Feel Button");
		nativeLookAndFeelButton.setToolTipText("Use the native Look & Feel of this computer.");
		nativeLookAndFeelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				preferences.setProperty(PreferenceKeys.LOOK_AND_FEEL, "SystemNative");
			}
		});
		lookAndFeelButtonsPanel.add(nativeLookAndFeelButton);
		ButtonGroup lookAndFeelGroup = new ButtonGroup ();
		lookAndFeelGroup.add (javaLookAndFeelButton);
		lookAndFeelGroup.add (nativeLookAndFeelButton);
		nativeFileChooserCheckBox = new JCheckBox("Use system native File Choosers if possible");
		nativeFileChooserCheckBox.setName("Preferences Dialog Use System Native File Chooser Checkbox");
		nativeFileChooserCheckBox.setToolTipText("Use system native File Chooser dialog instead of JFileChooser, where possible.");
		nativeFileChooserCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				preferences.setBoolean(PreferenceKeys.NATIVE_FILE_CHOOSER, nativeFileChooserCheckBox.isSelected());
			}
		});
		lookAndFeelButtonsPanel.add(nativeFileChooserCheckBox);
		augmentFileChooserCheckBox = new JCheckBox("Augment any JFileChooser dialogs that are used");
		augmentFileChooserCheckBox.setName("Preferences Dialog Use Augmented File Chooser Checkbox");
		augmentFileChooserCheckBox.setToolTipText("Display input image or output controls within the dialog box when opening or saving image files.");
		augmentFileChooserCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				preferences.setBoolean(PreferenceKeys.AUGMENT_FILE_CHOOSER,
						augmentFileChooserCheckBox.isSelected());
			}
		});
		lookAndFeelButtonsPanel.add(augmentFileChooserCheckBox);
		lookAndFeelContentPanel.add(lookAndFeelButtonsPanel);
		intermediateIntervalPanel = new ProFeaturePanel(ComponentKeys.INTERMEDIATE_OUTPUT);
		intermediateIntervalPanel.setName("Preferences Dialog Intermediate Output Interval Panel");
		intermediateIntervalPanel.setLayout(new BoxLayout(intermediateIntervalPanel,BoxLayout.LINE_AXIS));
		intermediateIntervalCheckBox = new ProFeatureCheckBox("Set output display interval when stacking                  ", ComponentKeys.INTERMEDIATE_OUTPUT);
		intermediateIntervalCheckBox.setToolTipText("Limits intermediate output to make stacking faster.");
		intermediateIntervalCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Without access the click is undone and returns early; otherwise the state is
				// stored, use recorded, and the field and its label enabled to match.
				if (PreferencesDialog.this.intermediateIntervalCheckBox.isSelected() && !MainFrame.getLicenseManager().checkFeatureAccess(ComponentKeys.INTERMEDIATE_OUTPUT))
				{
					PreferencesDialog.this.intermediateIntervalCheckBox.setSelected(false);
					return;
				}
				preferences.setBoolean(PreferenceKeys.INTERMEDIATE_ENABLED, PreferencesDialog.this.intermediateIntervalCheckBox.isSelected());
				MainFrame.getLicenseManager().recordFeatureUse(ComponentKeys.INTERMEDIATE_OUTPUT);
				PreferencesDialog.this.intermediateIntervalField.setEnabled(PreferencesDialog.this.intermediateIntervalCheckBox.isSelected());
				intermediateIntervalLabel.setEnabled(PreferencesDialog.this.intermediateIntervalCheckBox.isSelected());
			}
		});
		intermediateIntervalPanel.add(intermediateIntervalCheckBox);
		NumberFormat intervalFormat = NumberFormat.getInstance();
		intervalFormat.setMaximumFractionDigits(1);
		intermediateIntervalField = new JFormattedTextField(intervalFormat);
		intermediateIntervalField.setName("Preferences Dialog Intermediate Output Interval Field");
		intermediateIntervalField.setToolTipText("Intermediate output will be shown no more often than this value.");
		// The value present when fitCheckBoxAndField measures the field at the end of this row
		// sets the field's fixed width; populateControls later shows INTERMEDIATE_SECONDS.
		intermediateIntervalField.setValue(new Float(99999.f));
		intermediateIntervalField.addPropertyChangeListener("value", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent e)
			{
				float seconds = ((Number) PreferencesDialog.this.intermediateIntervalField.getValue()).floatValue();
				preferences.setFloat(PreferenceKeys.INTERMEDIATE_SECONDS, seconds);
			}
		});
		intermediateIntervalField.addPropertyChangeListener("enabled", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent e)
			{
			}
		});
		intermediateIntervalPanel.add(intermediateIntervalField);
		intermediateIntervalLabel = new JLabel(" seconds               ");
		intermediateIntervalPanel.add(intermediateIntervalLabel);
		// Pins the checkbox and field widths so this row lines up with the HiDPI and font-scale
		// rows built the same way below.
		fitCheckBoxAndField(intermediateIntervalCheckBox, intermediateIntervalField);
		intermediateIntervalPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		lookAndFeelContentPanel.add(intermediateIntervalPanel);
		resetLayoutCheckBox = new JCheckBox("Reset layout for each project");
		resetLayoutCheckBox.setName("Preferences Dialog Reset Layout For Each Project Checkbox");
		resetLayoutCheckBox.setToolTipText("Automatically sets side-by-side layout with images fit to windows.");
		resetLayoutCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				updateResetOptions();
			}
		});
		lookAndFeelContentPanel.add(resetLayoutCheckBox);
		resetScaleCheckBox = new JCheckBox("Reset display scale for each project");
		resetScaleCheckBox.setName("Preferences Dialog Reset Display Scale For Each Project Checkbox");
		resetScaleCheckBox.setToolTipText("Automatically sets display scale so that images fit to windows.");
		resetScaleCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				updateResetOptions();
			}
		});
		lookAndFeelContentPanel.add(resetScaleCheckBox);
		hidpiPanel = new JPanel();
		hidpiPanel.setName("Preferences Dialog HiDPI Pixel Factor Panel");
		hidpiPanel.setLayout(new BoxLayout(hidpiPanel,BoxLayout.LINE_AXIS));
		hidpiCheckBox = new JCheckBox("Force pixel replication factor for HiDPI display           ");
		hidpiCheckBox.setToolTipText("<html>Enables smoother images on high DPI displays such as Apple Retina,<br>by forcing the use of a specified pixel replication factor.  A typical value is 2.</html>");
		hidpiCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Stores the flag and enables the factor field only while the box is checked.
				preferences.setBoolean(PreferenceKeys.HIDPI_ENABLED, PreferencesDialog.this.hidpiCheckBox.isSelected());
				PreferencesDialog.this.hidpiField.setEnabled(PreferencesDialog.this.hidpiCheckBox.isSelected());
				spacerLabel.setEnabled(PreferencesDialog.this.hidpiCheckBox.isSelected());
			}
		});
		hidpiPanel.add(hidpiCheckBox);
		NumberFormat hidpiFormat = NumberFormat.getInstance();
		hidpiFormat.setMaximumFractionDigits(5);
		hidpiField = new JFormattedTextField(hidpiFormat);
		hidpiField.setName("Preferences Dialog HDPI Pixel Factor Field");
		hidpiField.setToolTipText("HDPI pixel replication factor.");
		// As with the interval field, this initial value is what fitCheckBoxAndField measures for
		// the fixed width; populateControls replaces it with HIDPI_FACTOR.
		hidpiField.setValue(new Float(9.125f));
		hidpiField.addPropertyChangeListener("value", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent e)
			{
				float factor = ((Number) PreferencesDialog.this.hidpiField.getValue()).floatValue();
				preferences.setFloat(PreferenceKeys.HIDPI_FACTOR, factor);
			}
		});
		hidpiField.addPropertyChangeListener("enabled", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent e)
			{
			}
		});
		hidpiPanel.add(hidpiField);
		spacerLabel = new JLabel("                       ");
		hidpiPanel.add(spacerLabel);
		fitCheckBoxAndField(hidpiCheckBox, hidpiField);
		hidpiPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		lookAndFeelContentPanel.add(hidpiPanel);
		fontScalePanel = new JPanel();
		fontScalePanel.setName("Preferences Dialog Font Scale Factor Panel");
		fontScalePanel.setLayout(new BoxLayout(fontScalePanel,BoxLayout.LINE_AXIS));
		fontScaleCheckBox = new JCheckBox("Force scaling of menus and other text by this factor   ");
		fontScaleCheckBox.setToolTipText("<html>Increases the font size of all text elements.  2.0 means twice as big.</html>");
		fontScaleCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				preferences.setBoolean(PreferenceKeys.FONT_SCALE_ENABLED, PreferencesDialog.this.fontScaleCheckBox.isSelected());
				PreferencesDialog.this.fontScaleField.setEnabled(PreferencesDialog.this.fontScaleCheckBox.isSelected());
				spacerLabel.setEnabled(PreferencesDialog.this.fontScaleCheckBox.isSelected());
			}
		});
		fontScalePanel.add(fontScaleCheckBox);
		NumberFormat fontScaleFormat = NumberFormat.getInstance();
		fontScaleFormat.setMaximumFractionDigits(2);
		fontScaleField = new JFormattedTextField(fontScaleFormat);
		fontScaleField.setName("Preferences Dialog Font Scale Factor Field");
		fontScaleField.setToolTipText("Scale value for text fonts.");
		fontScaleField.setValue(new Float(99999.f));
		fontScaleField.addPropertyChangeListener("value", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent e)
			{
				float scale = ((Number) PreferencesDialog.this.fontScaleField.getValue()).floatValue();
				// Scales below 1 are raised to 1 and written back into the field; that setValue
				// fires this listener again with 1, which passes and stores it. For example 0.8
				// ends up stored as 1.0.
				if (scale < 1.f)
				{
					scale = 1.f;
					PreferencesDialog.this.fontScaleField.setValue(scale);
				}
				preferences.setFloat(PreferenceKeys.FONT_SCALE, scale);
			}
		});
		fontScaleField.addPropertyChangeListener("enabled", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent e)
			{
			}
		});
		fontScalePanel.add(fontScaleField);
		spacerLabel = new JLabel("                       ");
		fontScalePanel.add(spacerLabel);
		fitCheckBoxAndField(fontScaleCheckBox, fontScaleField);
		fontScalePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		lookAndFeelContentPanel.add(fontScalePanel);
		autoMaximizeCheckBox = new JCheckBox("Automatically maximize on Stereo > Start Preview");
		autoMaximizeCheckBox.setName("Preferences Dialog Auto Maximize On Stereo Preview Box");
		autoMaximizeCheckBox.setToolTipText("Automatically maximizes the window when Stereo Preview is started.");
		autoMaximizeCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				preferences.setBoolean(PreferenceKeys.AUTO_MAXIMIZE, autoMaximizeCheckBox.isSelected());
			}
		});
		lookAndFeelContentPanel.add(autoMaximizeCheckBox);
		soundOnIgnoredCheckBox = new JCheckBox("Make sound when input is ignored");
		soundOnIgnoredCheckBox.setName("Preferences Dialog Make sound On Input Ignored Box");
		soundOnIgnoredCheckBox.setToolTipText("Notifies user when mouse or keyboard input is ignored because the program is busy.");
		soundOnIgnoredCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				preferences.setBoolean(PreferenceKeys.SOUND_ON_IGNORED, soundOnIgnoredCheckBox.isSelected());
			}
		});
		lookAndFeelContentPanel.add(soundOnIgnoredCheckBox);
		soundOnSaveCheckBox = new JCheckBox("Use sound, not popup, when output image save is completed");
		soundOnSaveCheckBox.setName("Preferences Dialog Make Sound On Save Completion Checkbox");
		soundOnSaveCheckBox.setToolTipText("Notifies user by sound instead of popup window, when saving an output image is completed.");
		soundOnSaveCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				preferences.setBoolean(PreferenceKeys.SOUND_ON_SAVE, soundOnSaveCheckBox.isSelected());
			}
		});
		lookAndFeelContentPanel.add(soundOnSaveCheckBox);
		disableZoomCheckBox = new JCheckBox("Disable image zooming by spacebar + mousewheel");
		disableZoomCheckBox.setName("Preferences Dialog Disable Image Zooming By Spacebar And Mousewheel Checkbox");
		disableZoomCheckBox.setToolTipText("Disables changing image scale factor by mousewheel, when spacebar is held down.");
		disableZoomCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				preferences.setBoolean(PreferenceKeys.DISABLE_ZOOM, disableZoomCheckBox.isSelected());
			}
		});
		lookAndFeelContentPanel.add(disableZoomCheckBox);
		saferDrawCheckBox = new JCheckBox("Use safer method to draw screen images");
		saferDrawCheckBox.setName("Preferences Dialog Set Pixels With Draw Image Checkbox");
		saferDrawCheckBox.setToolTipText("Uses safer but potentially slower method to draw screen images.");
		saferDrawCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				preferences.setBoolean(PreferenceKeys.SAFER_DRAW, saferDrawCheckBox.isSelected());
			}
		});
		lookAndFeelContentPanel.add(saferDrawCheckBox);
		silentTrialCheckBox = new JCheckBox("Silently start trials of Pro-only features.");
		silentTrialCheckBox.setName("Preferences Dialog Silently Start Trial Pro Checkbox");
		silentTrialCheckBox.setToolTipText("Do not ask for confirmation when starting trial of a Pro-only feature.");
		silentTrialCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				preferences.setBoolean(PreferenceKeys.SILENT_TRIAL, silentTrialCheckBox.isSelected());
			}
		});
		lookAndFeelContentPanel.add(silentTrialCheckBox);
		hideUnlicensedCheckBox = new JCheckBox("Hide unlicensed features after trial period has expired.");
		hideUnlicensedCheckBox.setName("Preferences Dialog Hide Unlicensed Features Checkbox");
		hideUnlicensedCheckBox.setToolTipText("Hides features not provided by Personal and Student licenses.");
		hideUnlicensedCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				preferences.setBoolean(PreferenceKeys.HIDE_UNLICENSED, hideUnlicensedCheckBox.isSelected());
			}
		});
		lookAndFeelContentPanel.add(hideUnlicensedCheckBox);
		hideStackShotCheckBox = new JCheckBox("Always hide Tools > StackShot menu item.");
		hideStackShotCheckBox.setName("Preferences Dialog Hide StackShot Menu Item Checkbox");
		hideStackShotCheckBox.setToolTipText("Controls whether Tools > StackShot item is shown in the menus.");
		hideStackShotCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// The box stores the inverse of its state: checked writes false to the show-menu
				// key, and populateControls negates the stored value on load.
				preferences.setBoolean(PreferenceKeys.SHOW_STACKSHOT_MENU, !hideStackShotCheckBox.isSelected());
			}
		});
		lookAndFeelContentPanel.add(hideStackShotCheckBox);
		stackShotConfirmCheckBox = new JCheckBox("Show confirmation dialog when Tools > StackShot is selected.");
		stackShotConfirmCheckBox.setName("Preferences Dialog Show StackShot Confirmation Checkbox");
		stackShotConfirmCheckBox.setToolTipText("Controls whether a confirmation dialog is displayed when Tools > StackShot is selected.");
		stackShotConfirmCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				preferences.setBoolean(PreferenceKeys.STACKSHOT_CONFIRM, stackShotConfirmCheckBox.isSelected());
			}
		});
		lookAndFeelContentPanel.add(stackShotConfirmCheckBox);
		modifiedProjectConfirmCheckBox = new JCheckBox("Show confirmation dialog when modified project is closed.");
		modifiedProjectConfirmCheckBox.setName("Preferences Dialog Show Modified Project Confirmation Checkbox");
		modifiedProjectConfirmCheckBox.setToolTipText("Controls whether a confirmation dialog is displayed when a modified project is closed.");
		modifiedProjectConfirmCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				preferences.setBoolean(PreferenceKeys.MODIFIED_PROJECT_CONFIRM, modifiedProjectConfirmCheckBox.isSelected());
			}
		});
		lookAndFeelContentPanel.add(modifiedProjectConfirmCheckBox);
		unsavedOutputsConfirmCheckBox = new JCheckBox("Show confirmation dialog if output images have not been saved.");
		unsavedOutputsConfirmCheckBox.setName("Preferences Dialog Show Unsaved Outputs Confirmation Checkbox");
		unsavedOutputsConfirmCheckBox.setToolTipText("Controls whether a confirmation dialog is displayed when a project is closed that has unsaved output images.");
		unsavedOutputsConfirmCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				preferences.setBoolean(PreferenceKeys.UNSAVED_OUTPUTS_CONFIRM, unsavedOutputsConfirmCheckBox.isSelected());
			}
		});
		lookAndFeelContentPanel.add(unsavedOutputsConfirmCheckBox);
		suppressSplashCheckBox = new JCheckBox("Suppress splash screen on launch.");
		suppressSplashCheckBox.setName("Preferences Dialog Suppress Splash Screen Checkbox");
		suppressSplashCheckBox.setToolTipText("Controls whether a splash screen is displayed when FocusMerge is launched.");
		suppressSplashCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				preferences.setBoolean(PreferenceKeys.SUPPRESS_SPLASH, suppressSplashCheckBox.isSelected());
			}
		});
		lookAndFeelContentPanel.add(suppressSplashCheckBox);
		suppressMemoryHintsCheckBox = new JCheckBox("Suppress memory allocation hints.");
		suppressMemoryHintsCheckBox.setName("Preferences Dialog Suppress Memory Allocation Hints Checkbox");
		suppressMemoryHintsCheckBox.setToolTipText("Controls whether hints are provided when significantly less than 100 MB per megapixel is available.");
		suppressMemoryHintsCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				preferences.setBoolean(PreferenceKeys.SUPPRESS_MEMORY_HINTS, suppressMemoryHintsCheckBox.isSelected());
			}
		});
		lookAndFeelContentPanel.add(suppressMemoryHintsCheckBox);
		showMemoryMenuCheckBox = new JCheckBox("Include Help > Show Memory Usage in menus.");
		showMemoryMenuCheckBox.setName("Preferences Dialog Include Help Show Memory In Menus Checkbox");
		showMemoryMenuCheckBox.setToolTipText("Controls whether \"Show memory usage...\" is shown in the Help menu");
		showMemoryMenuCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				preferences.setBoolean(PreferenceKeys.SHOW_MEMORY_MENU, showMemoryMenuCheckBox.isSelected());
			}
		});
		lookAndFeelContentPanel.add(showMemoryMenuCheckBox);

		//-----------------------------------
		// Page list
		//-----------------------------------
		addPageGroup("Stacking", null);
		// Entries with a null panel become non-selectable headings; addPageGroup also records the
		// list index of the four pages the show*Page methods open.
		addPageGroup("Alignment", alignmentDisplayPanel);
		addPageGroup("DMap Settings", depthMapPanel);
		addPageGroup("PMax Settings", pyramidPanel);
		addPageGroup("Stereo/Rocking", stereoRockingPanel);
		addPageGroup("Input/Output", null);
		addPageGroup("Preprocessing", preprocessingDisplayPanel);
		addPageGroup("Image Saving", imageSavingPanel);
		addPageGroup("Color Management", colorManagementPanel);
		addPageGroup("Miscellaneous", null);
		addPageGroup("Caching & Undo", cachePanel);
		addPageGroup("Memory Usage", memoryPanel);
		addPageGroup("Multiprocessing", multiprocessingPanel);
		addPageGroup("Look & Feel", lookAndFeelPanel);
		addPageGroup("New Projects", newProjectsPanel);
		addPageGroup("Updates & Stats", updatesDisplayPanel);

		groupList.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent lse)
			{
				// Choosing a heading moves the selection to the entry after it, which fires this
				// listener again for that page. Choosing a page swaps it into the center of
				// outerPanel, and validate then repaint lay out and draw the new contents.
				int selectedIndex = groupList.getSelectedIndex();
				PreferenceGroup group = (PreferenceGroup) groupList.getSelectedValue();
				if (group.panel == null)
				{
					// heading entries pass the selection on to the next entry
					groupList.setSelectedIndex(selectedIndex + 1);
				}
				else
				{
					if (currentGroupPanel != null)
						outerPanel.remove(currentGroupPanel);
					outerPanel.add(group.panel, BorderLayout.CENTER);
					currentGroupPanel = group.panel;
					outerPanel.validate();
					outerPanel.repaint();
				}
			}
		});

		JPanel dialogButtonsPanel = new JPanel();
		// OK applies and then hides with applied set; Cancel only hides and leaves guiProperties
		// untouched; Apply applies and keeps the dialog open.
		okButton = new JButton("OK");
		okButton.setName("Preferences Dialog OK Button");
		okButton.setToolTipText("Accepts changes to preferences, and closes this dialog.");
		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				acceptAndClose();
			}
		});
		dialogButtonsPanel.add(okButton);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.setName("Preferences Dialog Cancel Button");
		cancelButton.setToolTipText("Discards new changes and closes this dialog.");
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				hideDialog();
			}
		});
		dialogButtonsPanel.add(cancelButton);
		JButton applyButton = new JButton("Apply");
		applyButton.setName("Preferences Dialog Apply Button");
		applyButton.setToolTipText("Accepts current changes and leaves this dialog open.");
		applyButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				applyChanges();
			}
		});
		dialogButtonsPanel.add(applyButton);
		dialogButtonsPanel.add(new JLabel("         "));
		JButton saveButton = new JButton("Save preferences...");
		saveButton.setName("Preferences Dialog Save Button");
		saveButton.setToolTipText("Saves preferences to a .xml file.");
		saveButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				savePreferencesFile();
			}
		});
		dialogButtonsPanel.add(saveButton);
		JButton loadButton = new JButton("Load preferences...");
		loadButton.setName("Preferences Dialog Load Button");
		loadButton.setToolTipText("Loads preferences from a saved preferences file (.xml) or from a project file (.zsj).");
		loadButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				loadPreferencesFile();
			}
		});
		dialogButtonsPanel.add(loadButton);
		outerPanel.add(dialogButtonsPanel, BorderLayout.SOUTH);
		getContentPane().add(outerPanel);

		// size the dialog to fit the largest page
		int maxWidth = 0;
		int maxHeight = 0;
		// Selects each entry in turn and packs the dialog around that page, keeping the largest
		// width, at least 650, and the largest height, so no page is cut off when switching later;
		// heading entries resolve to the page after them.
		for (int ii = 0; ii <= groupList.getModel().getSize(); ii++)
		{
			groupList.setSelectedIndex(ii);
			pack();
			int height = getHeight();
			int width = getWidth();
			if (width < 650)
				width = 650;
			if (width > maxWidth)
				maxWidth = width;
			if (height > maxHeight)
				maxHeight = height;
		}
		setSize(new Dimension(maxWidth, maxHeight));
		// Index 0 is a heading, so the list listener moves the selection on and the first page
		// shown is the one after it.
		groupList.setSelectedIndex(0);
	}

	/**
	 * Pins a checkbox and a field to fixed sizes so BoxLayout rows built from them line up: the
	 * checkbox gets its minimum width plus 20 and the field its minimum width plus 80, each at its
	 * minimum height, as minimum, preferred and maximum alike. A checkbox 260 pixels wide at
	 * minimum becomes 280.
	 */
	void fitCheckBoxAndField (JCheckBox checkBox, JFormattedTextField field)
	{
		Dimension d = checkBox.getMinimumSize();
		d = new Dimension ((int)(d.width+20), d.height);
		checkBox.setMaximumSize(d);
		checkBox.setMinimumSize(d);
		checkBox.setPreferredSize(d);
		field.validate();
		d = field.getMinimumSize();
		d =  new Dimension ((int)(d.width+80), d.height);
		field.setMaximumSize (d);
		field.setMinimumSize (d);
		field.setPreferredSize (d);
	}

	/**
	 * Caps a field at four times the main frame's top label height in width and one label height
	 * in height; a 20-pixel label gives a cap of 80 by 20.
	 */
	void limitFieldWidth (JFormattedTextField field)
	{
		int fieldDimension = mainFrame.getTopLabelHeight();
		field.setMaximumSize (new Dimension (4*fieldDimension, fieldDimension));
	}

	/**
	 * Pairs each internal interpolator key with its display name; toDisplayName and toInternalName
	 * search it in opposite directions, and CubicA names are handled separately by prefix.
	 */
	String[][] interpolatorTable =
		{
			{PreferenceKeys.INTERP_BICUBIC_4X4,            "Bicubic spline (4x4, default) "},
			{PreferenceKeys.INTERP_SPLINE_6X6,              "Spline (6x6)"},
			{PreferenceKeys.INTERP_LANCZOS2,                "Lanczos2 (4x4)"},
			{PreferenceKeys.INTERP_LANCZOS3,                "Lanczos3 (6x6)"},
			{PreferenceKeys.INTERP_LANCZOS4,                "Lanczos4 (8x8)"},
			{PreferenceKeys.INTERP_LANCZOS5,                "Lanczos5 (10x10)"},
			{PreferenceKeys.INTERP_LANCZOS6,                "Lanczos6 (12x12)"},
			{PreferenceKeys.INTERP_LANCZOS7,                "Lanczos7 (14x14)"},
			{PreferenceKeys.INTERP_LANCZOS8,                "Lanczos8 (16X16)"},
			{PreferenceKeys.INTERP_LANCZOS8_NONSEP,         "Lanczos8 (16X16) nonseparable"},
			{PreferenceKeys.INTERP_LANCZOS3LA,              "Lanczos3LA (4X4)"},
			{PreferenceKeys.INTERP_LANCZOS8LA,              "Lanczos8LA (4X4)"},
			{PreferenceKeys.INTERP_NEAREST,                 "Nearest Neighbor"}
		};
	/**
	 * Display-side prefix that the two conversion methods swap with
	 * PreferenceKeys.INTERP_CUBIC_A_PREFIX, keeping the parameter text after it unchanged.
	 */
	String cubicAPrefix = "CubicA, param=";
	/**
	 * Returns null when the key is neither a CubicA name nor in the table. A CubicA name keeps its
	 * parameter: the internal prefix followed by -0.5 becomes CubicA, param=-0.5. The table loop
	 * has no break, so if a key appeared twice the last match would win.
	 */
	String toDisplayName(String internalSpec)
	{
		String externalSpec = null;
		if ( internalSpec.startsWith (PreferenceKeys.INTERP_CUBIC_A_PREFIX))
			externalSpec = internalSpec.replace (PreferenceKeys.INTERP_CUBIC_A_PREFIX,cubicAPrefix);
		else
		{
			for(	int i=0;i<interpolatorTable.length;i++)
				if (interpolatorTable[i][0].equals(internalSpec))
					externalSpec = interpolatorTable[i][1];
		}
		return externalSpec;
	}
	/**
	 * Reverse of toDisplayName; returns null for text matching no display name, which the
	 * rendering listener reports as an unrecognized interpolator.
	 */
	String toInternalName(String externalSpec)
	{
		String internalSpec = null;
		if ( externalSpec.startsWith (cubicAPrefix))
			internalSpec = externalSpec.replace (cubicAPrefix,PreferenceKeys.INTERP_CUBIC_A_PREFIX);
		else
		{
			for(	int i=0;i<interpolatorTable.length;i++)
				if (interpolatorTable[i][1].equals(externalSpec))
					internalSpec = interpolatorTable[i][0];
		}
		return internalSpec;
	}

	/**
	 * Stores the slider value divided by 100, for example 150 gives 1.5, and passes it to the main
	 * frame as retouch strength. While the slider is being dragged it is removed from the main
	 * frame's busy components; once released it is added back, disabled if an image selection
	 * exists, and the value also passed as retouch size.
	 */
	void applyGamma()
	{
		float gv = retouchingGammaSlider.getValue()/100.f;
		preferences.setFloat(PreferenceKeys.RETOUCH_GAMMA,gv);
		mainFrame.setRetouchStrength(gv);
		if( retouchingGammaSlider.getValueIsAdjusting() )
			mainFrame.removeBusyComponent(retouchingGammaSlider);
		else
		{
			if (mainFrame.hasImageSelection())
				retouchingGammaSlider.setEnabled(false);
			mainFrame.addBusyComponent(retouchingGammaSlider);
			mainFrame.setRetouchSize(gv);
		}
	}

	//-----------
	// Methods
	//-----------
	void updateResetOptions ()
	{
		// Stores both reset flags, then ties the boxes: resetting layout forces the scale box on
		// and locks it. populateControls calls this after loading both boxes, so the lock matches
		// the loaded layout flag.
		preferences.setBoolean(PreferenceKeys.RESET_LAYOUT_PER_PROJECT,
				resetLayoutCheckBox.isSelected());
		preferences.setBoolean(PreferenceKeys.RESET_SCALE_PER_PROJECT,
				resetScaleCheckBox.isSelected());
		if( resetLayoutCheckBox.isSelected() )
		{
			resetScaleCheckBox.setEnabled(false);
			resetScaleCheckBox.setSelected(true);
		}
		else
			resetScaleCheckBox.setEnabled(true);
	}

	/**
	 * applied marks that the dialog closed through OK or Accept Current Settings rather than
	 * Cancel; isApplied reports it until populateControls clears it.
	 */
	void acceptAndClose ()
	{
		applyChanges();
		applied = true;
		hideDialog();
	}

	/**
	 * Only hides the dialog, which ends the modal setVisible call in populateControls; the working
	 * copy is kept until the next reloadPreferences replaces it.
	 */
	void hideDialog ()
	{
		this.setVisible(false);
	}

	/**
	 * Builds the chooser once, installs the zip-aware file system view on it, and preselects the
	 * last preferences file recorded under PREFS_FILE in the GUI properties, if any.
	 */
	void ensurePreferencesFileChooser()
	{
		if( fileChooser == null )
		{
			fileChooser = new FileChooserDialog ();
			fileChooser.setDialogName("Preferences Dialog Preferences File Chooser");
			ZipAwareFileSystemView.install (fileChooser);
			String cp = mainFrame.getGUIProperties().getProperty(PreferenceKeys.PREFS_FILE);
			if( cp != null )
				fileChooser.setSelectedFile(ZipAwareFileSystemView.getInstance().createFileObject(cp));
		}
	}

	/**
	 * Records the chosen path in both guiProperties and the working copy, so the entry is the same
	 * on both sides and the choice is kept even if the dialog is then cancelled.
	 */
	void rememberPreferencesFile ()
	{
		String selectedFile = fileChooser.getSelectedFile().getAbsolutePath();
		mainFrame.getGUIProperties().setProperty(PreferenceKeys.PREFS_FILE,selectedFile);
		preferences.setProperty(PreferenceKeys.PREFS_FILE,selectedFile);
	}

	/**
	 * Reads an XML file chosen by the user into the working copy and refreshes the controls; the
	 * loaded values reach guiProperties only when applied. Any failure, including the serializer
	 * returning false, ends in one error dialog naming the file.
	 */
	private void loadPreferencesFile ()
	{
		ensurePreferencesFileChooser();
		mainFrame.restoreChooserSize(fileChooser,PreferenceKeys.PREFS_CHOOSER_SIZE);

		int rc = fileChooser.showOpenDialog(mainFrame);
		mainFrame.saveChooserSize (fileChooser,PreferenceKeys.PREFS_CHOOSER_SIZE);
		if( rc == FileChooserDialog.APPROVE_OPTION )
		{
			rememberPreferencesFile ();
			String fileToLoad = fileChooser.getChosenFile().getAbsolutePath();
			try
			{
				File file = ZipAwareFileSystemView.getInstance().createFileObject(fileToLoad);
				InputStream fis = ZipAwareFileSystemView.getInstance().openStream(file);
				XmlNode prefNode;
				try
				{
					prefNode = new XmlNode(fis);
				}
				finally
				{
					fis.close();
				}
				// When the child lookup throws, prefNode stays the file's root node, which the
				// serializer then reads directly.
				try
				{
					// project files hold the preferences below this node
					prefNode = prefNode.getChild("StackerProject");
				}
				catch (Exception ne) { }
				PreferencesSerializer prefSerializer =
					new PreferencesSerializer(preferences);
				if (!prefSerializer.load(prefNode,"Preferences"))
					throw new RuntimeException("Cannot read preferences file");
				populateControls ();
			}
			catch (Exception ex)
			{
				JOptionPane.showMessageDialog(mainFrame.getActiveWindow(),
						"Preferences file "+fileToLoad+" does not exist or cannot be read.",
						"Preferences file cannot be read",
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Writes the whole working copy, including edits not yet applied, as a Preferences child of a
	 * new XML document. An existing file is replaced only after the user picks the first option,
	 * unless the chooser already allowed overwriting; write errors show the exception message.
	 */
	private void savePreferencesFile ()
	{
		ensurePreferencesFileChooser();
		fileChooser.setSuggestedFile(new File ("ZSPreferences.xml"));
		mainFrame.restoreChooserSize(fileChooser,PreferenceKeys.PREFS_CHOOSER_SIZE);
		int rc = fileChooser.showSaveDialog(mainFrame);
		mainFrame.saveChooserSize (fileChooser,PreferenceKeys.PREFS_CHOOSER_SIZE);
		if( rc == FileChooserDialog.APPROVE_OPTION )
		{
			rememberPreferencesFile ();
			File outFile = fileChooser.getChosenFile();
			XmlDocument doc = new XmlDocument("ZereneStackerPreferences");
			PreferencesSerializer prefSerializer =
				new PreferencesSerializer(preferences);
			doc.addChild("Preferences", prefSerializer);
			try
			{
				if (outFile.exists() & !fileChooser.isOverwriteAllowed())
				{
					Object[] options = {"Yes, replace it","No, cancel the save"};
					if (JOptionPane.showOptionDialog(mainFrame.getActiveWindow(),
							outFile.getPath() + " already exists.  Do you want to replace it?",
							"File or directory already exists",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE,
							null,
							options,
							options[1]) != 0)
						return;
				}
				FileOutputStream fos = new FileOutputStream(outFile);
				try
				{
					doc.write(fos);
				}
				finally
				{
					fos.close();
				}
				System.out.println("Preferences file saved to: " + outFile.getPath());
			}
			catch (Exception ex)
			{
				JOptionPane.showMessageDialog(mainFrame.getActiveWindow(),
						"Preferences file " + outFile.getAbsolutePath() + " cannot be written.\n"
								+ "Error was: " + ex.getMessage(),
								"Preferences file cannot be written",
								JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Returns true only when the allocation is confirmed: on Windows by a successful
	 * testLaunchWithMemory, on macOS or Linux once the hard checks pass. Less than 50 MB, or over
	 * 2047 MB on a 32-bit runtime, is rejected outright. Values under 200 MB or close to physical
	 * memory only warn and do not change the result.
	 */
	boolean validateMemoryAllocation ()
	{
		boolean confirmed = false;
		int physicalMemory = ((Number)(physicalMemoryField.getValue())).intValue();
		int allocatedMemory = ((Number)(allocatedMemoryField.getValue())).intValue();
		// Suggested value quoted in warnings: three quarters of physical memory, capped at 1500 on
		// a 32-bit runtime; 8192 MB physical gives 6144.
		int rMax = 3*physicalMemory/4;
		if( ComputerConfiguration.getJavaBits() == 32 )
			rMax = Math.min (rMax,1500);
		boolean ok = true;
		if (allocatedMemory < 50)
		{
			JOptionPane.showMessageDialog(mainFrame.getActiveWindow(),
					"The memory allocation of " + allocatedMemory + " MB is certainly too small.",
					"Invalid memory allocation",
					JOptionPane.ERROR_MESSAGE);
			ok = false;
		}
		if(ComputerConfiguration.getJavaBits() == 32 && allocatedMemory > 2047)
		{
			JOptionPane.showMessageDialog(mainFrame.getActiveWindow(),
					"The memory allocation of " + allocatedMemory + " MB is too large for 32-bit Java.\n"
							+ "The maximum possible allocation for 32-bit Java varies from one computer to another.\n"
							+ "It is typically in the range of 1200 to 1600 MB.",
							"Invalid memory allocation",
							JOptionPane.ERROR_MESSAGE);
			ok = false;
		}
		if ( ok && ComputerConfiguration.isWindows() )
		{
			if( testLaunchWithMemory(allocatedMemory) )
				confirmed = true;
			else
			{
				JOptionPane.showMessageDialog(mainFrame.getActiveWindow(),
						"The memory allocation of " + allocatedMemory + " MB is not valid on this machine.\n"
								+ "The maximum possible allocation for 32-bit Java varies from one computer to another.\n"
								+ "It is typically in the range of 1200 to 1600 MB.",
						"Invalid memory allocation",
						JOptionPane.ERROR_MESSAGE);
				ok = false;
			}
		}
		if( ok )
		{
			if( allocatedMemory < 200 )
				JOptionPane.showMessageDialog(mainFrame.getActiveWindow(),
						"The memory allocation of " + allocatedMemory + " MB is too small to process most stacks.\n"
								+ "We recommend trying a value of  "+rMax,
								"Invalid memory allocation",
								JOptionPane.ERROR_MESSAGE);
			// Both conditions must hold: with 8192 MB physical the warning appears only above 7692
			// (8192 - 500), since any such value also exceeds 6144.
			if( allocatedMemory > 3*physicalMemory/4  &&  allocatedMemory > physicalMemory - 500 )
			{
				JOptionPane.showMessageDialog(mainFrame.getActiveWindow(),
						"The memory allocation of " + allocatedMemory + " MB may cause bad performance on this machine.\n"
								+ "To avoid excessive paging, we recommend a value of no more than "+rMax,
								"Invalid memory allocation",
								JOptionPane.ERROR_MESSAGE);
			}
			if( ComputerConfiguration.isMacOSX() )
			{
				if( ComputerConfiguration.getJavaBits() == 32 && allocatedMemory > 1600 )
				{
					JOptionPane.showMessageDialog(mainFrame.getActiveWindow(),
							"The memory allocation of " + allocatedMemory + " MB may be too large for this machine.\n\n"
									+ "If it is, then FocusMerge will fail to launch.  If that occurs, then to recover\n"
									+ "you will have to either reinstall FocusMerge or edit the Info.plist file\n"
									+ "as described at http://support.example/downloads/KnownIssues.php",
									"Dangerous memory allocation",
									JOptionPane.ERROR_MESSAGE);
				}
				confirmed = true;
			}
			if( ComputerConfiguration.isLinux() )
			{
				if( ComputerConfiguration.getJavaBits() == 32 && allocatedMemory > 1600 )
				{
					JOptionPane.showMessageDialog(mainFrame.getActiveWindow(),
							"The memory allocation of " + allocatedMemory + " MB may be too large for this machine.\n\n"
									+ "If it is, then FocusMerge may fail to launch.  If that occurs, then to recover\n"
									+ "you will have to modify the Linux launch file -Xmx parameter.",
									"Dangerous memory allocation",
									JOptionPane.ERROR_MESSAGE);
				}
				confirmed = true;
			}
		}
		return confirmed;
	}

	/**
	 * Runs the program's launch command with -testlaunch appended and the heap option raised to
	 * memoryMb + 40, for example 1200 becomes -Xmx1240m, and passes only if the child's output
	 * yields the line Test OK. Without a launch command it reports success without testing.
	 */
	boolean testLaunchWithMemory (int memoryMb)
	{
		boolean result = false;
		String launchCommand = ComputerConfiguration.getLaunchCommand();
		if( launchCommand == null )
		{
			System.out.println ("PreferencesDialog:quietValidate could not obtain launch command, returning success by default");
			return true;
		}
		launchCommand += " -testlaunch";
		// replaceFirst rewrites only the first -Xmx followed by digits and m; a command without
		// such a token runs with its heap setting unchanged.
		String launchCommand2 = launchCommand.replaceFirst ("-Xmx[0-9]*m","-Xmx"+(memoryMb+40)+"m");
		Process p = null;
		try
		{
			p = Runtime.getRuntime().exec(launchCommand2);
			InputStream testInput=	p.getInputStream();
			BufferedReader in =	new BufferedReader(new InputStreamReader(testInput));
			String s = in.readLine();
			System.out.println ("s = "+s);
			// A null first read is retried once after a 20-second sleep; anything other than Test
			// OK on the final read means failure.
			if( s == null )
			{
				try
				{
					Thread.sleep(20000);
				}
				catch(InterruptedException  ie )
				{
				}
				s = in.readLine();
			}
			if( "Test OK".equals(s) )
				result = true;
		}
		catch (IOException ie)
		{
			ie.printStackTrace();
		}
		finally
		{
			// The child is destroyed and its three streams closed whatever the outcome, so no test
			// process is left running after the check.
			if (p != null)
			{
				p.destroy();
				try
				{
					p.getInputStream().close();
					p.getOutputStream().close();
					p.getErrorStream().close();
				}
				catch (IOException ioe)
				{
				}
			}
		}
		return result;
	}

	/**
	 * Copies every depth map value from the working copy into the page and derives which labels,
	 * fields and choosers are enabled. Setting a slider or field fires its listener, which writes
	 * the value back; the radius slider's halving of smoothing happens only when updatingFromPrefs
	 * is false.
	 */
	void refreshDepthMapControls ()
	{
		depthRadiusSlider.setValue(preferences.getInt(PreferenceKeys.DMAP_RADIUS));
		depthSmoothingSlider.setValue(preferences.getInt(PreferenceKeys.DMAP_SMOOTHING));
		contrastThresholdWidget.setThreshold(preferences.getFloat(PreferenceKeys.CONTRAST_THRESHOLD));
		fixedLevelField.setValue(new Float(preferences.getFloat(PreferenceKeys.CONTRAST_LEVEL)));
		fixedLevelButton.setSelected(preferences.getBoolean(PreferenceKeys.CONTRAST_LEVEL_MODE));
		fixedPercentileButton.setSelected(preferences.getBoolean(PreferenceKeys.CONTRAST_PERCENTILE_MODE));
		// The preset box is checked whenever either mode button is selected; the percentile widget
		// and the level field are enabled by their own button only.
		presetContrastCheckBox.setSelected(fixedLevelButton.isSelected() || fixedPercentileButton.isSelected());
		contrastThresholdWidget.setEnabled(fixedPercentileButton.isSelected());
		fixedLevelLabel.setEnabled(fixedLevelButton.isSelected());
		fixedLevelField.setEnabled(fixedLevelButton.isSelected());
		externalMaskCheckBox.setSelected(preferences.getBoolean(PreferenceKeys.EXTERNAL_MASK_ENABLED));
		externalMaskCheckBox.setEnabled(true);
		saveUsedPixelsCheckBox.setSelected(preferences.getBoolean(PreferenceKeys.SAVE_USED_PIXELS));
		saveUsedPixelsCheckBox.setEnabled(true);
		saveDepthMapsCheckBox.setSelected(preferences.getBoolean(PreferenceKeys.SAVE_DEPTH_MAPS));
		saveDepthMapsCheckBox.setEnabled(true);
		usedPixelFractionField.setEnabled(saveUsedPixelsCheckBox.isSelected());
		// Clamps the shown fraction into 0 to 1, for example 1.3 shows as 1; setting the field
		// below then fires its listener, which stores the clamped value.
		float usedPixelFraction = preferences.getFloat(PreferenceKeys.USED_PIXEL_FRACTION);
		if( usedPixelFraction < 0.f )
			usedPixelFraction = 0.f;
		if( usedPixelFraction > 1.f )
			usedPixelFraction = 1.f;
		externalMaskLabel.setEnabled(externalMaskCheckBox.isSelected());
		externalMaskChooser.setEnabled(externalMaskCheckBox.isSelected());
		usedPixelFractionField.setValue(new Float(usedPixelFraction));
		thresholdFractionLabel.setEnabled(saveUsedPixelsCheckBox.isSelected());
		depthFolderLabel.setEnabled(saveDepthMapsCheckBox.isSelected());
		depthMapDirChooser.setEnabled(saveDepthMapsCheckBox.isSelected());
		usedPixelsPanel.setEnabled(true);
		externalMaskPanel.setEnabled(true);
		depthMapsSavePanel.setEnabled(true);
	}

	/**
	 * Asks mainFrame.confirmRealignment until it is accepted once: afterwards REALIGN_CONFIRMED is
	 * set in the working copy and later calls return true without asking, as they do when
	 * REALIGN_SUPPRESSED is set or suppressListeners is true. A refusal returns false and leaves
	 * the flag unset, so the next change asks again.
	 */
	boolean canChangeSettings ()
	{
		boolean allowed = true;
		if( !suppressListeners
				&& !preferences.getBoolean(PreferenceKeys.REALIGN_CONFIRMED)
				&& !preferences.getBoolean(PreferenceKeys.REALIGN_SUPPRESSED) )
		{
			allowed = mainFrame.confirmRealignment();
			if( allowed )
				preferences.setBoolean(PreferenceKeys.REALIGN_CONFIRMED, true);
		}
		return allowed;
	}

	/**
	 * Records the list position of four pages by identity before appending, so each index equals
	 * the list size before the add; Alignment, added second, would sit at index 1.
	 */
	void addPageGroup (String title, JPanel panel)
	{
		if( panel == imageSavingPanel )
			imageSavingIndex = groupListModel.size();
		if( panel == depthMapPanel )
			depthMapIndex = groupListModel.size();
		if( panel == memoryPanel )
			memoryIndex = groupListModel.size();
		if( panel == preprocessingDisplayPanel )
			preprocessingIndex = groupListModel.size();
		groupListModel.addElement(new PreferenceGroup(title,panel));
	}

	/**
	 * Enables the directory chooser only for the specified-directory choice, then stores the mode
	 * of whichever button is selected; if none is, the previous mode is kept and a warning is
	 * printed. The chooser's path is stored every time, whatever the mode.
	 */
	void updateNewProjectOptions()
	{
		boolean directoryEnabled = newProjectSpecifiedDirButton.isSelected();
		newProjectsDirectoryChooser.setEnabled(directoryEnabled);
		String newProjectOption = preferences.getProperty(PreferenceKeys.NEW_PROJECT_MODE);
		if( newProjectWithSourceButton.isSelected() )
			newProjectOption = PreferenceKeys.NEW_PROJECT_WITH_SOURCE;
		else
			if( newProjectAskButton.isSelected() )
				newProjectOption = PreferenceKeys.NEW_PROJECT_ASK;
			else
				if( newProjectTempDirButton.isSelected() )
					newProjectOption = PreferenceKeys.NEW_PROJECT_TEMP;
				else
					if( newProjectSpecifiedDirButton.isSelected() )
						newProjectOption = PreferenceKeys.NEW_PROJECT_SPECIFIED;
					else
					{
						// warning -- inconsistent control settings
						System.err.println ("PreferencesDialog: inconsistent setting of New Project buttons");
					}
		preferences.setProperty(PreferenceKeys.NEW_PROJECT_MODE, newProjectOption);
		preferences.setProperty(PreferenceKeys.NEW_PROJECT_DIR, newProjectsDirectoryChooser.getPath());
	}

	/**
	 * Derives the three color keys from the current controls; the combo is read by index, 0 for
	 * PROFILE_SRGB and 1 for PROFILE_ADOBE_RGB, whatever its displayed text. A pair of buttons
	 * with neither selected leaves its key unchanged.
	 */
	void updateColorInputOptions()
	{
		boolean enabled = inputAssumedProfileButton.isSelected();
		inputProfileComboBox.setEnabled(enabled);
		if (inputAssumedProfileButton.isSelected())
			preferences.setProperty(PreferenceKeys.INPUT_PROFILE_MODE,PreferenceKeys.INPUT_PROFILE_ASSUMED);
		if (inputExifButton.isSelected())
			preferences.setProperty(PreferenceKeys.INPUT_PROFILE_MODE,PreferenceKeys.INPUT_PROFILE_EXIF);
		if (inputProfileComboBox.getSelectedIndex()==0)
			preferences.setProperty(PreferenceKeys.INPUT_ASSUMED_PROFILE,PreferenceKeys.PROFILE_SRGB);
		if (inputProfileComboBox.getSelectedIndex()==1)
			preferences.setProperty(PreferenceKeys.INPUT_ASSUMED_PROFILE,PreferenceKeys.PROFILE_ADOBE_RGB);
		if (outputCopyProfileButton.isSelected())
			preferences.setProperty(PreferenceKeys.OUTPUT_PROFILE_MODE,PreferenceKeys.OUTPUT_COPY_PROFILE);
		if (outputUnmanagedButton.isSelected())
			preferences.setProperty(PreferenceKeys.OUTPUT_PROFILE_MODE,PreferenceKeys.OUTPUT_UNMANAGED);
	}

	//************************************************
	// Classes
	//************************************************
	class PreferenceGroup implements Comparable
	{
		String title;
		JPanel panel;

		/**
		 * A null panel marks a heading, shown as HTML with a leading dash; pages are indented with
		 * five spaces, for example Alignment becomes five spaces then Alignment.
		 */
		PreferenceGroup(String title, JPanel panel)
		{
			this.panel = panel;
			if (this.panel == null)
				this.title = "<html> - " + title + "</html>";
			else
				this.title = "     " + title;
		}

		@Override
		public String toString()
		{
			return title;
		}

		/**
		 * Orders by the decorated title, so headings, which begin with the html markup, compare on
		 * that markup rather than on the plain title.
		 */
		public int compareTo(Object o)
		{
			return title.compareTo(((PreferenceGroup) o).title);
		}
	}

	/**
	 * Pushes alignment and preprocessing values into their controls with suppressListeners set, so
	 * spinner models and combo boxes, which fire their listeners on programmatic changes, neither
	 * store values nor ask for realignment. Checkbox setSelected fires no action events, so those
	 * boxes need no guard.
	 */
	void loadAlignmentControls ()
	{
		suppressListeners = true;
		shiftXCheckBox.setSelected(preferences.getBoolean(PreferenceKeys.SHIFT_X_ENABLED));
		shiftYCheckBox.setSelected(preferences.getBoolean(PreferenceKeys.SHIFT_Y_ENABLED));
		scaleCheckBox.setSelected(preferences.getBoolean(PreferenceKeys.SCALE_ENABLED));
		rotationCheckBox.setSelected(preferences.getBoolean(PreferenceKeys.ROTATION_ENABLED));
		brightnessCheckBox.setSelected(preferences.getBoolean(PreferenceKeys.BRIGHTNESS_ENABLED));
		automaticOrderCheckBox.setSelected(preferences.getBoolean(PreferenceKeys.AUTO_ORDER));
		alignFirstFrameCheckBox.setSelected(preferences.getBoolean(PreferenceKeys.ALIGN_FIRST_FRAME));
		autoExportCheckBox.setSelected(preferences.getBoolean(PreferenceKeys.AUTO_EXPORT));
		rotationModel.setValue(preferences.getDouble(PreferenceKeys.ROTATION_AMOUNT));
		scaleModel.setValue(preferences.getDouble(PreferenceKeys.SCALE_AMOUNT));
		shiftXModel.setValue(preferences.getDouble(PreferenceKeys.SHIFT_X_AMOUNT));
		shiftYModel.setValue(preferences.getDouble(PreferenceKeys.SHIFT_Y_AMOUNT));
		presizeCheckBox.setSelected(preferences.getBoolean(PreferenceKeys.PRE_SIZE_ENABLED));
		// The stored fraction times 100 fills the percent spinner; 0.75 shows as 75.
		presizeModel.setValue(preferences.getDouble(PreferenceKeys.PRE_SIZE_SAVED_FRACTION)*100.0);
		prerotationCheckBox.setSelected(preferences.getBoolean(PreferenceKeys.PRE_ROTATE_ENABLED));
		prerotationComboBox.setSelectedItem(new Integer(preferences.getInt(PreferenceKeys.PRE_ROTATE_DEGREES)));
		precropCheckBox.setSelected(preferences.getBoolean(PreferenceKeys.PRE_CROP_ENABLED));
		precropField.setText(preferences.getProperty(PreferenceKeys.PRE_CROP_BOUNDS));
		ignoreExifCheckBox.setSelected(preferences.getBoolean(PreferenceKeys.IGNORE_EXIF));
		acceptNewestFileCheckBox.setSelected(preferences.getBoolean(PreferenceKeys.ACCEPT_NEWEST_ENABLED));
		acceptDelayModel.setValue(preferences.getDouble(PreferenceKeys.ACCEPT_NEWEST_DELAY));

		advancedInterpolatorsCheckBox.setSelected(preferences.getBoolean(PreferenceKeys.ADVANCED_INTERPOLATORS));
		advancedInterpolatorsCheckBox.setEnabled(true);
		interpolatorPanel.setVisible(advancedInterpolatorsCheckBox.isSelected());
		// The stored internal name is converted to its display text before selection; the combo's
		// action listener fires but is skipped because suppressListeners is still set.
		renderingInterpolatorComboBox.setSelectedItem(toDisplayName(preferences.getProperty(PreferenceKeys.RENDER_INTERPOLATOR)));
		suppressListeners = false;
	}

	/**
	 * Starts a fresh working copy: a new ParsedProperties built on guiProperties' defaults and
	 * filled with all its current entries, so earlier unapplied edits are dropped.
	 * populateControls then loads the controls and shows the dialog, which blocks here until it is
	 * hidden.
	 */
	public void reloadPreferences()
	{
		guiProperties = mainFrame.getGUIProperties();
		preferences = new ParsedProperties(guiProperties.getDefaults());
		preferences.putAll(guiProperties);
		populateControls();
	}

	/**
	 * Loads every control from the working copy while updatingFromPrefs is set, clears saved and
	 * applied, and makes the modal dialog visible. Cache and undo boxes read guiProperties
	 * directly, and undo memory controls are locked while the main frame has an active job.
	 */
	private void populateControls()
	{
		updatingFromPrefs = true;

		outputFolderChooser.setPath(preferences.getProperty(PreferenceKeys.OUTPUT_FOLDER));
		// Runs the combo's listener by hand with updatingFromPrefs set, so it selects the index
		// matching the stored strategy and shows or hides the folder chooser.
		outputFolderComboBox.getActionListeners()[0].actionPerformed(null);

		autoUpdateCheckBox.setSelected(preferences.getBoolean(PreferenceKeys.AUTO_UPDATE));
		long lastNotificationTime = preferences.getLong(PreferenceKeys.LAST_UPDATE_TIME);
		String ls = "(none)";
		// A stored time of 0 or less shows (none); otherwise Date reads it as milliseconds since
		// the epoch.
		if( lastNotificationTime > 0 )
		{
			Date date = new Date (lastNotificationTime);
			ls = date.toString();
		}
		lastNotificationLabel.setText(ls);
		usageStatsCheckBox.setSelected(preferences.getBoolean(PreferenceKeys.USAGE_STATS));
		updateIntervalModel.setValue(preferences.getDouble(PreferenceKeys.UPDATE_INTERVAL_DAYS));
		cacheUnalignedCheckBox.setSelected(guiProperties.getBoolean(PreferenceKeys.CACHE_UNALIGNED));
		cacheAlignedCheckBox.setSelected(guiProperties.getBoolean(PreferenceKeys.CACHE_ALIGNED));
		enableUndoCheckBox.setSelected(guiProperties.getBoolean(PreferenceKeys.ENABLE_UNDO));
		advancedUndoCheckBox.setSelected(guiProperties.getBoolean(PreferenceKeys.ADVANCED_UNDO));
		// Advanced undo can be toggled only when the main frame reports no active job.
		updateUndoControls(MainFrame.getInstance().getActiveJob()==null);
		if( guiProperties.getProperty(PreferenceKeys.UNDO_DISK_MB) != null )
			undoDiskField.setValue(new Long (guiProperties.getLong(PreferenceKeys.UNDO_DISK_MB)));
		undoMemoryField.setValue(new Long (guiProperties.getLong(PreferenceKeys.UNDO_MEMORY_MB)));
		undoMemoryField.setEnabled(MainFrame.getInstance().getActiveJob()==null);
		undoMemoryLabel.setEnabled(MainFrame.getInstance().getActiveJob()==null);

		loadAlignmentControls ();
		gritSuppressionCheckBox.setSelected(preferences.getInt(PreferenceKeys.GRIT_SUPPRESSION) == 1);
		retainUdrCheckBox.setSelected(preferences.getBoolean(PreferenceKeys.RETAIN_UDR));
		retainOnlyUdrCheckBox.setSelected(preferences.getBoolean(PreferenceKeys.RETAIN_ONLY_UDR));
		allColorChannelsCheckBox.setSelected(preferences.getBoolean(PreferenceKeys.ALL_COLOR_CHANNELS));
		refreshDepthMapControls ();
		if (preferences.getProperty(PreferenceKeys.LOOK_AND_FEEL).equals("SystemNative"))
			nativeLookAndFeelButton.setSelected(true);
		else
			javaLookAndFeelButton.setSelected(true);
		augmentFileChooserCheckBox.setSelected(preferences.getBoolean(PreferenceKeys.AUGMENT_FILE_CHOOSER));
		nativeFileChooserCheckBox.setSelected(preferences.getBoolean(PreferenceKeys.NATIVE_FILE_CHOOSER));
		showPrefsOnSaveCheckBox.setSelected(preferences.getBoolean(PreferenceKeys.SHOW_PREFS_ON_SAVE));
		copyMetadataCheckBox.setSelected(preferences.getBoolean(PreferenceKeys.COPY_METADATA));
		copyMetadataCheckBox.setEnabled(true);
		intermediateIntervalCheckBox.setSelected(preferences.getBoolean(PreferenceKeys.INTERMEDIATE_ENABLED));
		intermediateIntervalCheckBox.setEnabled(true);
		intermediateIntervalField.setEnabled(intermediateIntervalCheckBox.isSelected());
		intermediateIntervalField.setValue(new Float(preferences.getFloat(PreferenceKeys.INTERMEDIATE_SECONDS)));
		intermediateIntervalLabel.setEnabled(intermediateIntervalCheckBox.isSelected());
		hidpiCheckBox.setSelected(preferences.getBoolean(PreferenceKeys.HIDPI_ENABLED));
		hidpiField.setEnabled(hidpiCheckBox.isSelected());
		hidpiField.setValue (new Float (preferences.getFloat(PreferenceKeys.HIDPI_FACTOR)));
		fontScaleCheckBox.setSelected(preferences.getBoolean(PreferenceKeys.FONT_SCALE_ENABLED));
		fontScaleField.setEnabled(fontScaleCheckBox.isSelected());
		fontScaleField.setValue(new Float(preferences.getFloat(PreferenceKeys.FONT_SCALE)));
		intermediateIntervalLabel.setEnabled(intermediateIntervalCheckBox.isSelected());
		resetScaleCheckBox.setSelected(
				preferences.getBoolean(PreferenceKeys.RESET_SCALE_PER_PROJECT));
		resetLayoutCheckBox.setSelected(
				preferences.getBoolean(PreferenceKeys.RESET_LAYOUT_PER_PROJECT));
		soundOnIgnoredCheckBox.setSelected(
				preferences.getBoolean(PreferenceKeys.SOUND_ON_IGNORED));
		soundOnSaveCheckBox.setSelected(
				preferences.getBoolean(PreferenceKeys.SOUND_ON_SAVE));
		disableZoomCheckBox.setSelected (
				preferences.getBoolean(PreferenceKeys.DISABLE_ZOOM));
		autoMaximizeCheckBox.setSelected(
				preferences.getBoolean(PreferenceKeys.AUTO_MAXIMIZE));
		saferDrawCheckBox.setSelected(
				preferences.getBoolean(PreferenceKeys.SAFER_DRAW));
		silentTrialCheckBox.setSelected(
				preferences.getBoolean(PreferenceKeys.SILENT_TRIAL));
		hideUnlicensedCheckBox.setSelected(
				preferences.getBoolean(PreferenceKeys.HIDE_UNLICENSED));
		hideStackShotCheckBox.setSelected(
				!preferences.getBoolean(PreferenceKeys.SHOW_STACKSHOT_MENU));
		stackShotConfirmCheckBox.setSelected(
				preferences.getBoolean(PreferenceKeys.STACKSHOT_CONFIRM));
		modifiedProjectConfirmCheckBox.setSelected(
				preferences.getBoolean(PreferenceKeys.MODIFIED_PROJECT_CONFIRM));
		unsavedOutputsConfirmCheckBox.setSelected(
				preferences.getBoolean(PreferenceKeys.UNSAVED_OUTPUTS_CONFIRM));
		suppressSplashCheckBox.setSelected(
				preferences.getBoolean(PreferenceKeys.SUPPRESS_SPLASH));
		showMemoryMenuCheckBox.setSelected(
				preferences.getBoolean(PreferenceKeys.SHOW_MEMORY_MENU));
		suppressMemoryHintsCheckBox.setSelected(
				preferences.getBoolean(PreferenceKeys.SUPPRESS_MEMORY_HINTS));
		updateResetOptions ();

		// With 8 cores available and 8 saved, All is selected; with 4 saved, Specific is selected
		// and the spinner shows 4. On a single-core machine All is hidden and Specific is chosen.
		int numAvailable = CoreCounter.getAvailableCores();
		int numSaved = CoreCounter.getSelectedCores();
		allCoresButton.setSelected(false);
		specificCoresButton.setSelected(false);
		allCoresButton.setVisible(numAvailable >= 2);
		if( numAvailable >= 2 && numAvailable == numSaved )
			allCoresButton.setSelected(true);
		else if( numAvailable == 1 || numAvailable > numSaved )
			specificCoresButton.setSelected(true);
		coresModel.setValue(new Integer (numSaved));
		coresSpinner.setEnabled(specificCoresButton.isSelected());
		// Without a license the overlap option is forced off in the working copy before the box is
		// loaded, so applying writes it as false.
		if( !MainFrame.getLicenseManager().isFeatureLicensed(ComponentKeys.OVERLAP_IO) )
			preferences.setBoolean(PreferenceKeys.OVERLAP_IO,false);
		overlapIoCheckBox.setSelected(preferences.getBoolean(PreferenceKeys.OVERLAP_IO));
		overlapIoCheckBox.setEnabled(true);
		String newProjectOption = preferences.getProperty(PreferenceKeys.NEW_PROJECT_MODE);
		newProjectWithSourceButton.setSelected(PreferenceKeys.NEW_PROJECT_WITH_SOURCE.equalsIgnoreCase(newProjectOption));
		newProjectAskButton.setSelected(PreferenceKeys.NEW_PROJECT_ASK.equalsIgnoreCase(newProjectOption));
		newProjectTempDirButton.setSelected(PreferenceKeys.NEW_PROJECT_TEMP.equalsIgnoreCase(newProjectOption));
		newProjectSpecifiedDirButton.setSelected(PreferenceKeys.NEW_PROJECT_SPECIFIED.equalsIgnoreCase(newProjectOption));
		newProjectsDirectoryChooser.setPath(preferences.getProperty(PreferenceKeys.NEW_PROJECT_DIR));
		updateNewProjectOptions();
		watchFolderChooser.setPath(preferences.getProperty(PreferenceKeys.WATCH_FOLDER));
		undoDirectoryChooser.setPath(preferences.getProperty(PreferenceKeys.UNDO_DIRECTORY));
		externalMaskChooser.setPathText(preferences.getProperty(PreferenceKeys.EXTERNAL_MASK_FILE));
		depthMapDirChooser.setPath(preferences.getProperty(PreferenceKeys.DEPTH_MAP_DIR));
		physicalMemoryField.setValue(new Integer(preferences.getInt(PreferenceKeys.PHYSICAL_MEMORY_MB)));
		// The allocation shown is the stored heap-key value when one exists, otherwise what
		// ComputerConfiguration reports as the current allocation; the memory listeners then fill
		// the derived fields without validation because updatingFromPrefs is set.
		int currentSetting = ComputerConfiguration.determineCurrentMemoryAllocation();
		String heapTag = ComputerConfiguration.getLaunchHeapTag();
		if (preferences.getProperty(heapTag)!= null)
			currentSetting = preferences.getInt(heapTag);
		allocatedMemoryField.setValue(new Integer(currentSetting));
		memoryChanging = false;
		String inputProfileMode = preferences.getProperty(PreferenceKeys.INPUT_PROFILE_MODE);
		inputAssumedProfileButton.setSelected(inputProfileMode.equals(PreferenceKeys.INPUT_PROFILE_ASSUMED));
		inputExifButton.setSelected(inputProfileMode.equals(PreferenceKeys.INPUT_PROFILE_EXIF));
		if (preferences.getProperty(PreferenceKeys.INPUT_ASSUMED_PROFILE).equals(PreferenceKeys.PROFILE_SRGB))
			inputProfileComboBox.setSelectedIndex(0);
		else
			inputProfileComboBox.setSelectedIndex(1);
		String outputProfileMode = preferences.getProperty(PreferenceKeys.OUTPUT_PROFILE_MODE);
		outputCopyProfileButton.setSelected(outputProfileMode.equals(PreferenceKeys.OUTPUT_COPY_PROFILE));
		outputUnmanagedButton.setSelected(outputProfileMode.equals(PreferenceKeys.OUTPUT_UNMANAGED));
		updateColorInputOptions();
		boolean useInputProfilesMode = preferences.getBoolean(PreferenceKeys.USE_INPUT_PROFILES);
		// Unlicensed features are shown unchecked here without changing their stored value.
		if (!MainFrame.getLicenseManager().isFeatureLicensed(ComponentKeys.INPUT_PROFILES))
			useInputProfilesMode = false;
		useInputProfilesCheckBox.setEnabled(true);
		useInputProfilesCheckBox.setSelected(useInputProfilesMode);
		boolean retouchingGammaEnabled = preferences.getBoolean(PreferenceKeys.RETOUCH_GAMMA_ENABLED);
		if (!MainFrame.getLicenseManager().isFeatureLicensed(ComponentKeys.RETOUCH_GAMMA))
			retouchingGammaEnabled = false;
		retouchingGammaCheckBox.setEnabled(true);
		retouchingGammaCheckBox.setSelected(retouchingGammaEnabled);
		retouchingGammaSlider.setEnabled(retouchingGammaEnabled);
		retouchingGammaSlider.setValue((int)(100*preferences.getFloat(PreferenceKeys.RETOUCH_GAMMA)));
		retouchingGammaPanel.setEnabled(true);
		mainFrame.loadImageFormatSettings(imageSavingWidget);
		namingTemplateComboBox.setSelectedItem(preferences.getProperty(PreferenceKeys.NAMING_TEMPLATE));
		presizeCheckBox.setEnabled(true);
		presizeSpinner.setEnabled(true);
		prerotationCheckBox.setEnabled(true);
		prerotationComboBox.setEnabled(true);
		precropCheckBox.setEnabled(true);
		precropField.setEnabled(true);
		frameSkipCheckBox.setSelected(preferences.getBoolean(PreferenceKeys.FRAME_SKIP_ENABLED));
		externalTiffCheckBox.setSelected(preferences.getBoolean(PreferenceKeys.USE_EXTERNAL_TIFF));
		addAlignedCheckBox.setSelected(preferences.getBoolean(PreferenceKeys.ADD_FILES_ALIGNED));
		stereoRockingCheckBox.setSelected (preferences.getBoolean (PreferenceKeys.STEREO_ENABLED));
		rockingCountModel.setValue(new Integer (preferences.getInt(PreferenceKeys.STEREO_COUNT)));
		rockingFirstXModel.setValue(new Float(preferences.getFloat(PreferenceKeys.STEREO_FIRST_SHIFT_X)));
		rockingFirstYModel.setValue(new Float(preferences.getFloat(PreferenceKeys.STEREO_FIRST_SHIFT_Y)));
		rockingLastXModel.setValue(new Float(preferences.getFloat(PreferenceKeys.STEREO_LAST_SHIFT_X)));
		rockingLastYModel.setValue(new Float(preferences.getFloat(PreferenceKeys.STEREO_LAST_SHIFT_Y)));
		conicalPathCheckBox.setSelected(preferences.getBoolean(PreferenceKeys.STEREO_CONICAL));
		frameSkipModel.setValue(preferences.getInt(PreferenceKeys.FRAME_SKIP_FACTOR));
		latestBuildField.setText(preferences.getProperty(BuildKeys.getLatestBuildKey()));
		// center the dialog over the main frame the first time it is shown
		if( firstShow )
		{
			// For a 700 by 600 dialog over a frame centered at (800, 500) the dialog goes to (450,
			// 200); negative coordinates are clamped to 0 so the title bar stays on screen.
			Rectangle rect = this.getBounds();
			Rectangle frameRect = mainFrame.getBounds();
			int centerX = (int)(frameRect.getCenterX());
			int centerY = (int)(frameRect.getCenterY());
			int left = (int)(centerX-(rect.getWidth()/2.));
			int up = (int)(centerY-(rect.getHeight()/2.));
			left = left < 0 ? 0 : left;
			up = up < 0 ? 0 : up;
			this.setLocation(new Point(left,up));
			firstShow = false;
		}
		// Flags are cleared and updatingFromPrefs dropped before the dialog appears, so every user
		// edit from here on is stored.
		saved = false;
		applied = false;
		updatingFromPrefs = false;

		okButton.requestFocusInWindow();
		UiUtilities.setDefaultButton (okButton);
		this.validate();
		// Gives the last-X spinner the first one's laid-out size after validate, so the two limit
		// spinners in that row match.
		rockingLastXSpinner.setPreferredSize(rockingFirstXSpinner.getSize());
		// Modal: this call returns only after hideDialog, or the close check, hides the dialog.
		setVisible(true);
	}

	/**
	 * Advanced undo can be toggled only when enabled is true; disk and directory controls are
	 * enabled only when the box is both enabled and selected, and their visibility follows the
	 * box's visibility.
	 */
	private void updateUndoControls(boolean enabled)
	{
		advancedUndoCheckBox.setEnabled(enabled);
		boolean hasAdvancedUndo = advancedUndoCheckBox.isEnabled()
			&& advancedUndoCheckBox.isSelected();
		undoDiskLabel.setEnabled(hasAdvancedUndo);
		undoDiskField.setEnabled(hasAdvancedUndo);
		undoDirectoryLabel.setEnabled(hasAdvancedUndo);
		undoDirectoryChooser.setEnabled(hasAdvancedUndo);
		boolean isAdvancedUndoVisible = advancedUndoCheckBox.isVisible();
		undoDiskLabel.setVisible(isAdvancedUndoVisible);
		undoDiskField.setVisible(isAdvancedUndoVisible);
		undoDirectoryLabel.setVisible(isAdvancedUndoVisible);
		undoDirectoryChooser.setVisible(isAdvancedUndoVisible);
	}

	/**
	 * Selects the page before reloadPreferences, because reloadPreferences blocks in the modal
	 * setVisible until the dialog closes.
	 */
	public void showImageSavingPage()
	{
		groupList.setSelectedIndex(this.imageSavingIndex);
		reloadPreferences();
	}

	public void showPreprocessingPage()
	{
		groupList.setSelectedIndex(this.preprocessingIndex);
		// Requests focus for the watch folder path field before the dialog opens, so it can take
		// focus once the dialog is showing.
		watchFolderChooser.getPathField().requestFocusInWindow();
		reloadPreferences();
	}

	/**
	 * Hides the dialog's content while an option dialog or a long probe is showing; showContent
	 * restores it and paints at once instead of waiting for the event queue.
	 */
	void hideContent()
	{
		outerPanel.setVisible(false);
	}

	void showContent()
	{
		outerPanel.setVisible(true);
		outerPanel.paintImmediately(outerPanel.getVisibleRect());
	}

	/**
	 * Chooses an allocation automatically and returns false only when the user cancels the 32-bit
	 * Windows search. On 32-bit Windows it probes real launches; on 64-bit and on 32-bit macOS or
	 * Linux it sets a capped value directly.
	 */
	boolean searchMaxMemory()
	{
		boolean maxMemorySearchApproved = true;
		int physicalMemory = ((Number)physicalMemoryField.getValue()).intValue();
		// Upper bound for the search: physical minus 1000 MB, or three quarters of physical for
		// 4096 MB or less; 4096 gives 3072 and 16384 gives 15384.
		int rMax = physicalMemory-1000;
		if (physicalMemory <= 4096)
			rMax = 3*physicalMemory/4;
		if (ComputerConfiguration.isWindows() && ComputerConfiguration.getJavaBits() == 32)
		{
			hideContent();
			Object[] options = {"Run the Search","Cancel"};
			int rc = JOptionPane.showOptionDialog(mainFrame.getActiveWindow(),
					"Preparing to search for maximum memory allocation on 32-bit Windows."
							+"\n \nYou may see one popup diagnostic about failure to initialize the Java VM."
							+"\n \nThat diagnostic is normal.  If you receive it, just click the button to get rid of it. "
							+"\n \n",
							"Preparing to search for maximum memory",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.INFORMATION_MESSAGE,
							null,
							options,
							options[0]);
			showContent();
			if (rc != 0) // not accepted
				maxMemorySearchApproved = false;
			else
			{
				// Probes from 200 MB in 20 MB steps while below min(rMax, 1700), stopping at the
				// first failed test launch. The panel is repainted each step so the user sees the
				// value being tried.
				int n = 200;
				while (n < Math.min (rMax,1700))
				{
					System.out.println ("Testing java launch with mb = " + n);
					// Set around setValue so the allocated listener stores and derives the probe
					// value but skips validateMemoryAllocation, which would start a second test
					// launch.
					updatingFromPrefs = true; // skip validation while probing
					allocatedMemoryField.setValue(new Integer(n));
					updatingFromPrefs = false;
					memoryPanel.paintImmediately(memoryPanel.getVisibleRect());
					if (!testLaunchWithMemory(n))
						break;
					n += 20;
				}
				// n - 20 is the last value that passed: a failure at 1400 sets 1380, and with no
				// failure under a 1700 bound the loop ends at 1700 and sets 1680. This setValue
				// runs with validation.
				allocatedMemoryField.setValue(new Integer(n-20));
				JOptionPane.showMessageDialog(mainFrame.getActiveWindow(),
						"Done finding maximum memory allocation.\nThe memory allocation and image size fields have been filled in for you.",
						"Done finding maximum memory",
						JOptionPane.INFORMATION_MESSAGE);
			}
		}
		if( maxMemorySearchApproved )
		{
			// For 64-bit the allocation becomes min(rMax, 4000), and for 32-bit macOS or Linux
			// min(rMax, 1600); each setValue goes through validation in the allocated listener.
			if (ComputerConfiguration.getJavaBits() == 64)
			{
				allocatedMemoryField.setValue(new Integer(Math.min (rMax,4000)));
			}
			if( (ComputerConfiguration.isMacOSX() || ComputerConfiguration.isLinux())
					&& ComputerConfiguration.getJavaBits() == 32 )
			{
				allocatedMemoryField.setValue(new Integer(Math.min (rMax,1600)));
			}
		}
		return maxMemorySearchApproved;
	}

	public void showMemoryPage()
	{
		// Selects the memory page and then blocks in the modal dialog through reloadPreferences.
		groupList.setSelectedIndex(this.memoryIndex);
		reloadPreferences();
	}

	public void setMemoryAutomatically ()
	{
		// Queues the search before opening the memory page: showMemoryPage blocks in the modal
		// dialog, whose event loop then runs the queued task after the controls have been loaded.
		// On success the Accept button is bolded and focused and a note is shown with the content
		// hidden.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run ()
			{
				if (searchMaxMemory())
				{
					acceptMemoryButton.requestFocusInWindow();
					acceptMemoryButton.setText("<html><b>Accept Current Settings</b></html>");
					hideContent();
					JOptionPane.showMessageDialog(mainFrame.getActiveWindow(),
							"Memory allocation for FocusMerge has been automatically set to handle most common cases. \n \n"
									+ "Please check the allocation to make sure it is big enough to handle your images. ",
									"Memory allocation was set automatically",
									JOptionPane.INFORMATION_MESSAGE);
				}
				showContent();
			}
		});
		showMemoryPage ();
	}

	/**
	 * Commits the working copy: stores the chooser paths, offers restarts, drops blank entries,
	 * replaces guiProperties' contents, pushes image format and core settings to the program and
	 * runs the apply callback.
	 */
	void applyChanges ()
	{
		boolean restartApplication = false;
		preferences.setProperty(PreferenceKeys.NEW_PROJECT_DIR, newProjectsDirectoryChooser.getPath());
		preferences.setProperty(PreferenceKeys.WATCH_FOLDER, watchFolderChooser.getPath());
		preferences.setProperty(PreferenceKeys.UNDO_DIRECTORY, undoDirectoryChooser.getPath());
		preferences.setProperty(PreferenceKeys.OUTPUT_FOLDER, outputFolderChooser.getPath());
		// An empty mask path removes the key instead of storing an empty string.
		String maskString = externalMaskChooser.getPathText().trim();
		if (maskString.equals(""))
			preferences.remove(PreferenceKeys.EXTERNAL_MASK_FILE);
		else
			preferences.setProperty(PreferenceKeys.EXTERNAL_MASK_FILE, maskString);
		preferences.setProperty(PreferenceKeys.DEPTH_MAP_DIR, depthMapDirChooser.getPath());
		// Any difference from guiProperties in look and feel, the two file chooser options, zoom,
		// or font scale settings brings one restart offer; option 0 means restart now.
		if (!preferences.getProperty(PreferenceKeys.LOOK_AND_FEEL).equals(guiProperties.getProperty(PreferenceKeys.LOOK_AND_FEEL))
				|| !preferences.getProperty(PreferenceKeys.AUGMENT_FILE_CHOOSER).equals(guiProperties.getProperty(PreferenceKeys.AUGMENT_FILE_CHOOSER))
				|| !preferences.getProperty(PreferenceKeys.NATIVE_FILE_CHOOSER).equals(guiProperties.getProperty(PreferenceKeys.NATIVE_FILE_CHOOSER))
				|| !preferences.getProperty(PreferenceKeys.DISABLE_ZOOM).equals(guiProperties.getProperty(PreferenceKeys.DISABLE_ZOOM))
				|| !preferences.getProperty(PreferenceKeys.FONT_SCALE_ENABLED).equals(guiProperties.getProperty(PreferenceKeys.FONT_SCALE_ENABLED))
				|| !preferences.getProperty(PreferenceKeys.FONT_SCALE).equals(guiProperties.getProperty(PreferenceKeys.FONT_SCALE)))
		{
			Object[] options = {"Restart now","Restart later"};
			int rc = JOptionPane.showOptionDialog(mainFrame.getActiveWindow(),
					"Changes to the Look & Feel will not have full effect until the application is restarted.",
					"Look & Feel requires restart",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.INFORMATION_MESSAGE,
					null,
					options,
					options[0]);
			if (rc==0)
				restartApplication = true;
		}
		String heapTag = ComputerConfiguration.getLaunchHeapTag();
		// A changed heap allocation brings its own restart offer, with the content hidden while it
		// shows, and is then passed to ComputerConfiguration.setMaximumMemory whatever the answer.
		if (preferences.getProperty(heapTag) != null &&
				!preferences.getProperty(heapTag).equals(guiProperties.getProperty(heapTag)))
		{
			hideContent();
			Object[] options = {"Restart now","Restart later"};
			int rc = JOptionPane.showOptionDialog(mainFrame.getActiveWindow(),
					"Changes to memory allocation will not have any effect until the application is restarted.",
					"Change to memory allocation requires restart",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.INFORMATION_MESSAGE,
					null,
					options,
					options[0]);
			if (rc==0)
				restartApplication = true;
			showContent();
			ComputerConfiguration.setMaximumMemory (heapTag,preferences.getInt(heapTag));
		}
		preferences.setProperty (BuildKeys.getLatestBuildKey(),latestBuildField.getText());
		// remove empty preferences that have no default value
		for (Iterator it = preferences.keySet().iterator(); it.hasNext();)
		{
			String key = (String)it.next();
			String value = preferences.getProperty(key);
			String defaultValue = preferences.getDefaults().getProperty(key);
			// A key holding only spaces is removed when its default is missing or empty, but kept
			// when a non-empty default exists.
			if( value.trim().length() == 0 && (defaultValue == null || defaultValue.length()==0) )
				it.remove();
		}
		// guiProperties, the object obtained from mainFrame.getGUIProperties, is cleared and
		// refilled rather than replaced, so anything holding that same object sees the new values.
		guiProperties.clear();
		guiProperties.putAll(preferences);
		mainFrame.storeImageFormatSettings(imageSavingWidget);
		mainFrame.refreshView2();
		// All cores stores the detected core count; otherwise the spinner value is used.
		if (allCoresButton.isSelected())
			setCoreCount (CoreCounter.getAvailableCores());
		else
			setCoreCount (coresModel.getNumber().intValue());
		saved = true;
		if (applyCallback != null) {
			Cursor oldCursor = getCursor();
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			applyCallback.onApply();
			setCursor(oldCursor);
		}
		// Runs when either restart prompt received Restart now.
		if (restartApplication)
			mainFrame.acceptLicenseTerms();
	}

	/**
	 * True once applyChanges has run since populateControls last loaded the dialog.
	 */
	boolean isSaved () { return saved; }

	/**
	 * True when the dialog was closed through acceptAndClose since the last load.
	 */
	boolean isApplied () { return applied; }

	void setCoreCount (int cores)
	{
		// Passes the count straight to CoreCounter, which populateControls later reads back as the
		// saved selection.
		CoreCounter.setSelectedCores (cores);
	}

	/**
	 * Wraps a FileFilter so a list or combo box shows the filter's description as the item text.
	 */
	class FileFilterItem
	{
		FileFilter filter;
		FileFilterItem(FileFilter f)
		{
			filter = f;
		}
		@Override
		public String toString()
		{
			return filter.getDescription();
		}
	}

	/**
	 * Replaces any earlier callback; passing null turns the hook off.
	 */
	public void setApplyCallback(ApplyCallback cb) {
		applyCallback = cb;
	}

	/**
	 * Run by applyChanges after guiProperties has been updated, with a wait cursor shown around
	 * the call.
	 */
	interface ApplyCallback {
		void onApply();
	}
}
