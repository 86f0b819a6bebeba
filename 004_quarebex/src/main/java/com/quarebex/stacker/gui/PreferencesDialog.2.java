/*
 * Builds the modal preferences window: a list of group names on the left, the chosen page in the
 * centre, and OK, Cancel, Apply, Save and Load buttons along the bottom. Nearly every control
 * writes its new value straight into the working settings object currentSettings through its own
 * listener. engine holds the main frame's GUI properties, and closing from the window frame
 * compares the two objects. Many listeners pass through isFirstUseConfirmed and the cancelled
 * flag; others skip storing while loadingFlag is set. Controls are created before the pages are
 * registered with addPanel, and the dialog is sized last by showing every page once.
 */
package com.quarebex.stacker.gui;

import com.quarebex.stacker.engine.ParallelExecutor;
import com.quarebex.stacker.gui.batch.TaskEntry;
import com.quarebex.stacker.gui.feature.BooleanSetting;
import com.quarebex.stacker.gui.feature.ColorListener;
import com.quarebex.stacker.gui.stereocalculator.StereoCalculatorDialog;
import com.quarebex.util.Hashing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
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
import java.text.DecimalFormat;
import java.text.NumberFormat;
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
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog for handling user preferences
 */
public class PreferencesDialog extends JDialog
	{
	/**
	 * Owning frame. It supplies the GUI properties, the parent for message boxes, feature checks
	 * through its model, the exit hook, and the retouch brightness and contrast setters used by
	 * the gamma control.
	 */
	MainFrame mainFrame;

	/**
	 * Reference to the dialog itself, for use inside anonymous listener classes.
	 */
	PreferencesDialog dialog;

	Listener callback;
	JPanel blockPanel;
	JPanel graphicsPanel;
	JPanel alignmentControlPanel;
	JPanel interpolatorComboPanel;
	JPanel alignPanel2;
	JPanel depthMapPanel;
	JScrollPane depthMapScroller;
	JPanel depthMapControlsPanel;
	JPanel advancedPanel2;
	JPanel stackPanel;
	JPanel imageSavingPanel;
	JPanel displayPanel;
	JPanel cachePanel2;
	JPanel memoryPanel;
	JButton actionButton;
	JButton acceptButton;
	JPanel multiprocessingPanel;
	JPanel lookAndFeelOuter;
	JScrollPane lookAndFeelScroller;
	JPanel lookAndFeelInner;
	JPanel directoriesPanel;
	JPanel colorManagementPanel;
	JPanel stereoRockingPanel;
	JPanel slabbingPanel;
	JPanel slabbingInner;
	int pageIndex;
	/**
	 * Page now shown in the centre of blockPanel. The list selection listener removes it before
	 * adding the next page, and it is null until the first real page has been selected.
	 */
	JPanel currentPage;
	JButton browseButton;
	ChoiceControl folderChooser;
	ChoiceControl defectMaskChooser;
	BooleanSetting defectMaskCheckBox;
	JPanel badPixelsPanel;
	JPanel defectMaskFilePanel;
	JLabel defectMaskLabel;
	ChoiceControl watchFolderPanel;
	JCheckBox acceptNewestFileCheckBox;
	SpinnerNumberModel acceptDelayModel;
	JSpinner acceptDelaySpinner;
	JScrollPane groupListScroller;
	JList groupList;
	DefaultListModel entryModel;
	JCheckBox shiftXCheckBox;
	JCheckBox shiftYCheckBox;
	JCheckBox scaleCheckBox;
	JCheckBox rotationCheckBox;
	JCheckBox brightnessCheckBox;
	JCheckBox automaticOrderCheckBox;
	JCheckBox advancedInterpolatorsCheckBox;
	JComboBox interpolatorComboBox;
	JCheckBox alignAgainstFirstCheckBox;
	JCheckBox autoExportCheckBox;
	JCheckBox gritSuppressionCheckBox;
	JCheckBox retainUdrCheckBox;
	JCheckBox retainOnlyUdrCheckBox;
	JCheckBox useAllChannelsCheckBox;
	JCheckBox autoUpdateCheckBox;
	JTextField exportField;
	JCheckBox usageStatisticsCheckBox;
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
	ChoiceControl undoDirectoryChooser;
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
	JCheckBox externalTiffReaderCheckBox;
	JCheckBox propagateGoodPixelsCheckBox;
	JCheckBox infillAllFramesCheckBox;
	JCheckBox avoidEdgeStreaksCheckBox;
	JCheckBox addAlreadyAlignedCheckBox;
	JCheckBox ignoreExifOrientationCheckBox;
	JSpinner outputImagesSpinner;
	JSpinner firstShiftXSpinner;
	JSpinner firstShiftYSpinner;
	JSpinner lastShiftXSpinner;
	JSpinner lastShiftYSpinner;
	JCheckBox conicalPathCheckBox;
	JButton calculatorButton;
	StereoCalculatorDialog stereoDialog;
	SpinnerNumberModel outputImagesModel;
	SpinnerNumberModel baseModel;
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
	 * Labels for the slabbing output choices. Their order must match dispositionCodes entry by
	 * entry, because the combo listener finds a label's position and reads the code at that same
	 * position.
	 */
	String[] dispositionOptions=
		{
		"Keep only in project","Save in source folder","Save in {project}/SavedImages",
		"Save as sourcename_... in designated folder","Save with no prefix in designated folder"
		};
	/**
	 * Codes that are stored for each slabbing output choice; filled in the constructor, index by
	 * index with dispositionOptions.
	 */
	int[] dispositionCodes;
	JLabel designatedFolderLabel;
	ChoiceControl designatedFolderChooser;
	boolean modified;
	JSpinner frameSpinner;
	JSpinner shiftYSpinner;
	JSpinner endSpinner;
	JSpinner rotationSpinner;
	SpinnerNumberModel lengthModel;
	SpinnerNumberModel endModel;
	SpinnerNumberModel rotationModel;
	SpinnerNumberModel focusModel;
	JSpinner exposureSpinner;
	SpinnerNumberModel exposureModel;
	JLabel cacheSizeLabel;
	JRadioButton newProjectWithSourceButton;
	JRadioButton newProjectAskButton;
	JRadioButton newProjectSpecifiedButton;
	JRadioButton newProjectTempButton;
	JRadioButton useExifRulesButton;
	JRadioButton useAssumedProfileButton;
	JComboBox inputProfileComboBox;
	JRadioButton copyProfileButton;
	JRadioButton unmanagedColorButton;
	BooleanSetting inputProfilesCheckBox;
	ColorListener gammaPanel;
	JSlider factorSlider;
	BooleanSetting brushPicker;
	JRadioButton useAllCoresButton;
	JRadioButton useSpecifiedCoresButton;
	JSpinner manualMemorySpinner;
	SpinnerNumberModel manualMemoryModel;
	BooleanSetting overlapIoCheckBox;
	JSlider contrastSlider;
	JSlider brightnessSlider;
	JPanel externalMaskPanel;
	JPanel usedPixelsPanel;
	JPanel depthMapSavePanel;
	JCheckBox saveUsedPixelsCheckBox;
	JCheckBox saveDepthMapsCheckBox;
	JFormattedTextField usedPixelThresholdField;
	JLabel externalMaskLabel;
	JLabel thresholdFractionLabel;
	JLabel depthMapFolderLabel;
	ChoiceControl externalMaskChooser;
	ChoiceControl depthMapDirectoryChooser;
	JCheckBox presetContrastCheckBox;
	ContrastThresholdPanel contrastThresholdWidget;
	JCheckBox externalMaskCheckBox;
	JRadioButton fixedPercentileButton;
	JRadioButton fixedLevelButton;
	JLabel levelLabel;
	JFormattedTextField levelField;
	JFormattedTextField marginField;
	JFormattedTextField absoluteMaxMegapixelsField;
	JFormattedTextField paddingField;
	JFormattedTextField allocatedMemoryField;
	/**
	 * Last allocation accepted by the allocated-memory listener. When validateMemory rejects a
	 * newly entered amount, the field is set back to this number.
	 */
	int lastAllocatedMemory;
	JRadioButton javaLookAndFeelButton;
	JRadioButton nativeLookAndFeelButton;
	JRadioButton darkModeButton;
	JCheckBox augmentFileChooserCheckBox;
	JCheckBox nativeFileChooserCheckBox;
	ColorListener intervalPanel;
	/**
	 * Declared final, so the constructor must assign it exactly once before it returns; the same
	 * holds for cropField, hidpiCheck, fontScaleCheck, gainField and fontScaleField.
	 */
	final BooleanSetting intervalCheck;
	final JFormattedTextField cropField;
	JLabel cropLabel;
	JCheckBox resetLayoutCheck;
	JCheckBox resetScaleCheck;
	JPanel hidpiPanel;
	JPanel fontScalePanel;
	final JCheckBox hidpiCheck;
	final JCheckBox fontScaleCheck;
	final JFormattedTextField gainField;
	final JFormattedTextField fontScaleField;
	JLabel gainLabel;
	JLabel fontScaleLabel;
	JCheckBox soundOnIgnoreCheck;
	JCheckBox soundOnSaveCheck;
	JCheckBox disableZoomSpacebarCheckBox;

	/**
	 * PreferencesDialog constructor.
	 */
	public PreferencesDialog(MainFrame newMainFrame)
		{
		// The third argument makes the dialog modal, so while it is shown the owner frame receives
		// no input.
		super(newMainFrame,"Preferences",true);
		// Builds the slabbing code table. The first code is read from TaskEntry.DISPOSITION_FIRST.
		// The other four are written into the static TaskEntry fields and copied into the table,
		// so codes[1] to codes[4] hold 2 to 5, and the designated-folder test in the disposition
		// combo compares against those same static fields.
		int[] codes=new int[5];
		codes[0]=TaskEntry.DISPOSITION_FIRST;
		TaskEntry.DISPOSITION_SECOND=2;
		codes[1]=2;
		TaskEntry.DISPOSITION_THIRD=3;
		codes[2]=3;
		TaskEntry.DISPOSITION_FOURTH=4;
		codes[3]=4;
		TaskEntry.DISPOSITION_FIFTH=5;
		codes[4]=5;
		dispositionCodes=codes;
		modified=false;
		firstUse=true;
		// loadingFlag, ready, suppressEvents and useCache all start false. The last three are the
		// re-entry guards of the three linked memory fields; if any started true, those fields
		// would never update one another.
		loadingFlag=false;
		ready=false;
		suppressEvents=false;
		useCache=false;
		// Each row pairs a stored interpolator key with the text shown in the rendering combo box.
		// The CubicA interpolator has no row here; its display text is built from
		// cubicADisplayPrefix, which is set next.
		interpolatorDisplayNames=new String[][]
			{
			{PreferenceDefaults.spline4x4,"Bicubic spline (4x4, default) "},
			{PreferenceDefaults.spline6x6,"Spline (6x6)"},
			{PreferenceDefaults.lanczos4x4,"Lanczos2 (4x4)"},
			{PreferenceDefaults.lanczos6x6,"Lanczos3 (6x6)"},
			{PreferenceDefaults.lanczos8x8,"Lanczos4 (8x8)"},
			{PreferenceDefaults.lanczos10x10,"Lanczos5 (10x10)"},
			{PreferenceDefaults.lanczos12x12,"Lanczos6 (12x12)"},
			{PreferenceDefaults.lanczos14x14,"Lanczos7 (14x14)"},
			{PreferenceDefaults.lanczos16x16,"Lanczos8 (16X16)"},
			{PreferenceDefaults.lanczos16x16Nonseparable,"Lanczos8 (16X16) nonseparable"},
			{PreferenceDefaults.lanczos3La4x4,"Lanczos3LA (4X4)"},
			{PreferenceDefaults.lanczos8La4x4,"Lanczos8LA (4X4)"},
			{PreferenceDefaults.nearestNeighbor,"Nearest Neighbor"}
			};
		cubicADisplayPrefix="CubicA, param=";
		dialog=this;
		// Lower bound for user resizing; the page-by-page sizing at the end of the constructor
		// normally chooses a larger size.
		setMinimumSize(new Dimension(600,350));

		mainFrame=newMainFrame;

		// Text scale factor from the GUI properties, used later to scale the maximum size of the
		// undo directory row.
		zoomLevel=mainFrame.getGUIProperties().getFloat(PreferenceDefaults.fontsScale);

		// engine refers to the main frame's GUI properties themselves. The window-closing check
		// compares them with currentSettings to spot edits that were neither applied nor
		// cancelled.
		engine=mainFrame.getGUIProperties();

		addWindowListener(
			new WindowAdapter()
				{
				@Override
				public void windowClosing(WindowEvent event)
					{
					// The check runs in both directions so a key present on only one side counts
					// as a change. A key that is in currentSettings but absent from engine makes
					// equals compare against null, which is false, so the flag is set.
					boolean isUnsavedChange=false;
					// Consider differences in keys starting with "StereoCalculator." to be ignorable.
					Iterator iter=currentSettings.keySet().iterator();
					while(iter.hasNext())
						{
						String key=(String)iter.next();
						if(key.startsWith("StereoCalculator.")) continue;
						if(!currentSettings.getProperty(key).equals(engine.getProperty(key)))
							isUnsavedChange=true;
						}
					// This second pass catches keys that exist only in engine, for example one
					// that a Reset to Default button has removed from currentSettings.
					Iterator iter2=engine.keySet().iterator();
					while(iter2.hasNext())
						{
						String key=(String)iter2.next();
						if(key.startsWith("StereoCalculator.")) continue;
						if(!engine.getProperty(key).equals(currentSettings.getProperty(key)))
							isUnsavedChange=true;
						}
					// With unsaved differences the dialog only shows a message and stays open.
					// Without them closeDialog runs. The frame's own close action is set to do
					// nothing, so this listener is the only way the window button closes the
					// dialog.
					if(isUnsavedChange)
						{
						String titleAndMessage="OK or Cancel to close";
						String message="Options have been modified.  You must press the OK or Cancel buttons to close this dialog.";
						JOptionPane.showMessageDialog
							(
							mainFrame.getDialogParent(),message,titleAndMessage,
							JOptionPane.INFORMATION_MESSAGE
							);
						}
					else
						closeDialog();
					}
				}
			);
		// Window closing is hairy.  Control it directly.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);


		// Create the tray widget on the left side, and the pages on the right side
		blockPanel=new JPanel(new BorderLayout());
		// blockPanel uses BorderLayout: the group list goes WEST, the chosen page CENTER, and the
		// button row SOUTH.
		blockPanel.setName("Preferences Dialog Outer Panel");
		{
		graphicsPanel=new JPanel(new BorderLayout());
		graphicsPanel.setName("Preferences Dialog Left Panel");
		graphicsPanel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		{
		// entryModel receives the entries that addPanel adds. The list's selection listener,
		// registered near the end of the constructor, turns the selection into the page shown.
		entryModel=new DefaultListModel<>();
		groupList=new JList<>(entryModel);
		groupList.setName("Preferences Dialog Group List");
		groupListScroller=new JScrollPane(groupList);
		groupListScroller.setName("Preferences Dialog Group List Scroller");
		groupListScroller.setBorder(new EmptyBorder(3,3,3,3));
		graphicsPanel.add(groupListScroller,BorderLayout.CENTER);
		}
		blockPanel.add(graphicsPanel,BorderLayout.WEST);
		}

		// Panel for preprocessing

		{
		stackPanel=new JPanel();			// Large panel for tabbed display
		stackPanel.setName("Preferences Dialog Preprocessing Display Panel");
		stackPanel.setLayout(new BoxLayout(stackPanel,BoxLayout.PAGE_AXIS));
		}

		{
		// Preprocessing grid: column 0 holds checkboxes, column 1 the value controls, and column 2
		// the unit labels. The unit labels get weightx 1, so extra width goes to that column and
		// the controls keep their preferred width.
		advancedPanel2=new JPanel(new GridBagLayout());
		advancedPanel2.setName("Preferences Dialog Image Preprocessing Panel");
		advancedPanel2.setBorder(new EmptyBorder(8,8,8,8));

		GridBagConstraints constraints=new GridBagConstraints();
		constraints.anchor=GridBagConstraints.LINE_START;
		constraints.fill=GridBagConstraints.HORIZONTAL;
		constraints.weightx=0;
		constraints.gridx=0;
		constraints.gridy=0;

		prerotationCheckBox=new JCheckBox("Image Pre-rotation");
		prerotationCheckBox.setName("Preferences Dialog Image Prerotation Checkbox");
		prerotationCheckBox.setToolTipText("<html>If checked, pre-rotate images by specified degrees.<br>"+
			"0 = none, 90 = 1/4 turn counter-clockwise, 180 = flip, 270 = 1/4 turn clockwise.</html>");
		// Pattern shared by many controls below. If isFirstUseConfirmed returns true, the new
		// state is stored unless cancelled is set. If it returns false, loadSettingsIntoControls
		// puts the controls back to the stored values, which undoes the click.
		prerotationCheckBox.addActionListener
			(
			new ActionListener()
				{
				public void actionPerformed(ActionEvent event)
					{
					if(isFirstUseConfirmed()==true)
						{
						if(cancelled==false)
							currentSettings.setBoolean(PreferenceDefaults.prerotationSelected,prerotationCheckBox.isSelected());
						}
					else
						loadSettingsIntoControls();
					}
				}
			);
		prerotationCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		advancedPanel2.add(prerotationCheckBox,constraints);
		constraints.gridx++;
		// The combo holds Integer objects and is not editable, so the listener can cast the
		// selected item straight to Integer.
		Integer[] prerotationDegrees=
			{
			new Integer(0),new Integer(90),new Integer(180),new Integer(270)
			};
		prerotationComboBox=new JComboBox<Integer>(prerotationDegrees);
		prerotationComboBox.setName("Preferences Dialog Image Prerotation ComboBox");
		prerotationComboBox.setToolTipText(prerotationCheckBox.getToolTipText());
		prerotationComboBox.addActionListener
			(
			new ActionListener()
				{
				public void actionPerformed(ActionEvent event)
					{
					if(isFirstUseConfirmed()==true)
						{
						if(cancelled==false)
							{
							// Stores the degree value itself, for example 90 or 270, not the combo
							// index.
							int degrees=((Integer)prerotationComboBox.getSelectedItem()).intValue();
							currentSettings.setInt(PreferenceDefaults.prerotationDegrees,degrees);
							}
						}
					else
						loadSettingsIntoControls();
					}
				}
			);
		advancedPanel2.add(prerotationComboBox,constraints);
		constraints.gridx++;
		constraints.weightx=1.0;
			{
			JLabel label=new JLabel(" degrees");
			label.setName("Preferences Dialog Degrees Label 1");
			advancedPanel2.add(label,constraints);
			constraints.weightx=0;
			}

		constraints.gridx=0;
		constraints.gridy++;
		precropCheckBox=new JCheckBox("Image Pre-cropping");
		precropCheckBox.setName("Preferences Dialog Image Precropping Checkbox");
		precropCheckBox.setToolTipText("If checked, pre-crop images to specified bounds.");
		precropCheckBox.addActionListener
			(
			new ActionListener()
				{
				public void actionPerformed(ActionEvent event)
					{
					// Field enablement follows the checkbox at once, before the confirmation
					// check, so the bounds text can be edited only while pre-cropping is on.
					boolean selected=precropCheckBox.isSelected();
					precropField.setEnabled(selected);
					if(isFirstUseConfirmed()==true)
						{
						if(cancelled==false)
							currentSettings.setBoolean(PreferenceDefaults.precropSelected,selected);
						}
					else
						loadSettingsIntoControls();
					}
				}
			);
		advancedPanel2.add(precropCheckBox,constraints);
		constraints.gridx++;
		// The long initial text gives the field a wide preferred size when the page is first laid
		// out.
		precropField=new JTextField("xxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
		precropField.setName("Preferences Dialog Image Precropping String");
		precropField.setToolTipText("Cropping bounds, specified in pixels as a comma-separated string:    width,height    or    x,y,width,height");
		precropField.addActionListener
			(
			new ActionListener()
				{
				public void actionPerformed(ActionEvent event)
					{
					if(isFirstUseConfirmed()==true)
						{
						if(cancelled==false)
							{
							// Surrounding spaces are trimmed first. An empty result clears the
							// stored limits instead of being treated as an error.
							String string=precropField.getText().trim();
							if("".equals(string))
								currentSettings.setProperty(PreferenceDefaults.precropLimitsString,"");
							else
								{
								int[] newBounds=null;
								try
									{
									// Quick format test. With two or four parts each part must
									// parse as an integer: "100,200,500,800" passes, while
									// "100,abc" throws NumberFormatException, which is caught,
									// leaving newBounds null. Other part counts skip this loop and
									// are judged by Hashing.parseBounds alone.
									String[] bits=string.split(",");
									if( (bits.length==4) || (bits.length==2) )
										{
										for(int bitIndex=0; bitIndex<bits.length; bitIndex++)
											Integer.parseInt(bits[bitIndex].trim());
										}
									// Parse the bounds to test the format; a null result means it is invalid.
									newBounds=Hashing.parseBounds(string);
									}
								catch (Exception oops) { newBounds=null; }
								// The text is stored exactly as typed, after trimming, only when
								// parsing produced bounds. Otherwise the stored value is left
								// unchanged and an error box shows the two accepted forms.
								if(newBounds!=null)
									currentSettings.setProperty(PreferenceDefaults.precropLimitsString,string);
								else
									{
									String message;
									String title;
									title="Invalid cropping specification";
									message="Invalid cropping specification: \""+string+"\"";
									message+=
										"\nShould be a comma separated string as"+
										"   x,y,width,height   "+
										"\nfor example  100,200,500,800";
									message+=
										"\nor as just "+
										"  width,height        "+
										"\nfor example  3000,2000";
									JOptionPane.showMessageDialog
										(
										mainFrame.getDialogParent(),
										message,title,
										JOptionPane.ERROR_MESSAGE
										);
									}
								}
							}
						}
					else
						loadSettingsIntoControls();
					}
				}
			);
		// Leaving the field commits the text without Enter being pressed. The handler above is the
		// only action listener this code adds to precropField, so it sits at index 0. Passing null
		// works because that handler never reads its event.
		precropField.addFocusListener
			(
			new FocusAdapter()
				{
				@Override
				public void focusLost(FocusEvent event)
					{
					ActionListener[] actionlisteners=precropField.getActionListeners();
					actionlisteners[0].actionPerformed(null);
					}
				}
			);
		// gridwidth 2 lets the text field span the value and unit columns. It is put back to 1
		// right after the add, so later rows keep one cell per component.
		constraints.gridwidth=2;
		advancedPanel2.add(precropField,constraints);
		constraints.gridwidth=1;
		constraints.gridx=0;
		constraints.gridy++;
		presizeCheckBox=new JCheckBox("Image Pre-sizing");
		presizeCheckBox.setName("Preferences Dialog Image Presizing Checkbox");
		presizeCheckBox.setToolTipText("If checked, pre-size images to specified percent before aligning and stacking.");
		presizeCheckBox.addActionListener
			(
			new ActionListener()
				{
				public void actionPerformed(ActionEvent event)
					{
					if(isFirstUseConfirmed()==true)
						{
						if(cancelled==false)
							{
							// Two scales are kept. The user scale remembers the chosen percentage,
							// and the working scale is the one in effect. Unchecking sets the
							// working scale to 1.0, while the user scale is kept. Checking again
							// copies the user scale back, so 75 percent returns as 0.75.
							currentSettings.setBoolean(PreferenceDefaults.presizeUserSettingSelected,presizeCheckBox.isSelected());
							if(presizeCheckBox.isSelected()==false)
								currentSettings.setFloat(PreferenceDefaults.presizeWorkingScale,1.0f);
							else
								{
								currentSettings.setFloat
									(
									PreferenceDefaults.presizeWorkingScale,
									currentSettings.getFloat(PreferenceDefaults.presizeUserSettingScale)
									);
								}
							}
						}
					else
						loadSettingsIntoControls();
					}
				}
			);
		presizeCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		advancedPanel2.add(presizeCheckBox,constraints);
		constraints.gridx++;
		// Percent value from 10 to 1000 in steps of 5, starting at 100, meaning no resizing.
		presizeModel=new SpinnerNumberModel(100.0,10.0,1000.0,5.0);
		presizeSpinner=new PercentSpinner(presizeModel);
		presizeSpinner.setName("Preferences Dialog Image Presizing Spinner");
		presizeSpinner.setToolTipText(presizeCheckBox.getToolTipText());
		presizeSpinner.addChangeListener
			(
			new ChangeListener()
				{
				public void stateChanged(ChangeEvent event)
					{
					if(isFirstUseConfirmed()==true)
						{
						if(cancelled==false)
							{
							// Percent is turned into a factor: 150 becomes 1.5 and 50 becomes 0.5.
							// Both scales get the factor, so a spinner change takes effect even if
							// the checkbox was just turned on.
							float percent=presizeModel.getNumber().floatValue();
							float factor=percent/100f;
							currentSettings.setFloat(PreferenceDefaults.presizeUserSettingScale,factor);
							currentSettings.setFloat(PreferenceDefaults.presizeWorkingScale,factor);
							}
						}
					else
						loadSettingsIntoControls();
					}
				}
			);
		advancedPanel2.add(presizeSpinner,constraints);
		constraints.gridx++;
		constraints.weightx=1.0;
			{
			JLabel label=new JLabel(" %");
			label.setName("Preferences Dialog Pct Label 1");
			advancedPanel2.add(label,constraints);
			}

		constraints.gridy++;
		constraints.gridx=0;
		constraints.weightx=0;
		constraints.gridy++;
		constraints.gridx=0;
		frameSkipCheckBox=new JCheckBox("Stack every N'th frame");
		frameSkipCheckBox.setName("Preferences Dialog Stacking Control Frame Skip Checkbox");
		frameSkipCheckBox.setToolTipText("If checked, then align and stack only every N'th frame (1=all frames, 2=every other frame, etc.");
		// Unlike the controls above, this listener and several later ones store the value
		// directly, with no confirmation or cancelled check.
		frameSkipCheckBox.addActionListener
			(
			new ActionListener()
				{
				public void actionPerformed(ActionEvent event)
					{
					currentSettings.setBoolean(PreferenceDefaults.stackingFrameSkipSelected,frameSkipCheckBox.isSelected());
					}
				}
			);
		advancedPanel2.add(frameSkipCheckBox,constraints);
		constraints.gridx++;
		// Whole numbers from 1 to 1000: 1 keeps every frame, 2 keeps every other frame, and so on.
		frameSkipModel=new SpinnerNumberModel(1,1,1000,1);
		frameSkipSpinner=new PercentSpinner(frameSkipModel);
		frameSkipSpinner.setName("Preferences Dialog Stacking Control Frame Skip Factor Spinner");
		frameSkipSpinner.setToolTipText(frameSkipCheckBox.getToolTipText());
		frameSkipSpinner.addChangeListener
			(
			new ChangeListener()
				{
				public void stateChanged(ChangeEvent event)
					{
					int skipBy=frameSkipModel.getNumber().intValue();
					currentSettings.setInt(PreferenceDefaults.stackingFrameSkipFactor,skipBy);
					}
				}
			);
		advancedPanel2.add(frameSkipSpinner,constraints);

		ignoreExifOrientationCheckBox=new JCheckBox("Ignore EXIF orientation");
		ignoreExifOrientationCheckBox.setName("Preferences Dialog Ignore EXIF Orientation Checkbox");
		ignoreExifOrientationCheckBox.setToolTipText
			(
			"<html>If checked, ignore any EXIF orientation tags that are found in the file.<br>"+
			"Selecting this option re-instates the behavior of earlier versions of Zerene Stacker,<br>"+
			"which may be useful in processing troublesome stacks with inconsistent EXIF orientation tags.</html>"
			);
		// Uses the same confirm-or-reload pattern as the pre-rotation controls.
		ignoreExifOrientationCheckBox.addActionListener
			(
			new ActionListener()
				{
				public void actionPerformed(ActionEvent event)
					{
					if(isFirstUseConfirmed()==true)
						{
						if(cancelled==false)
							currentSettings.setBoolean(PreferenceDefaults.ignoreExifOrientation,ignoreExifOrientationCheckBox.isSelected());
						}
					else
						loadSettingsIntoControls();
					}
				}
			);
		// The checkbox spans two columns, so its long label does not widen column 0 for the rows
		// above.
		constraints.gridy++;
		constraints.gridx=0;
		constraints.weightx=0;
		constraints.gridwidth=2;
		ignoreExifOrientationCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		advancedPanel2.add(ignoreExifOrientationCheckBox,constraints);
		constraints.gridwidth=1;
		addAlreadyAlignedCheckBox=new JCheckBox("Add files to existing project as already aligned");
		addAlreadyAlignedCheckBox.setName("Preferences Dialog Add New Files As Already Aligned Checkbox");
		addAlreadyAlignedCheckBox.setToolTipText
			(
			"<html>If checked, then assume that new files added to an existing"+
			" project are already aligned.<br>"+
			"This option is especially useful when converting previous outputs to"+
			" inputs,<br>for example when processing slabs.</html>"
			);
		// Stored without confirmation; it only affects how files added later are treated.
		addAlreadyAlignedCheckBox.addActionListener
			(
			new ActionListener()
				{
				public void actionPerformed(ActionEvent event)
					{
					currentSettings.setBoolean(PreferenceDefaults.addAlreadyAligned,addAlreadyAlignedCheckBox.isSelected());
					}
				}
			);
		constraints.gridy++;
		constraints.gridx=0;
		constraints.weightx=0;
		constraints.gridwidth=2;
		addAlreadyAlignedCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		advancedPanel2.add(addAlreadyAlignedCheckBox,constraints);
		constraints.gridwidth=1;
		externalTiffReaderCheckBox=new JCheckBox("Use External TIFF Reader");
		externalTiffReaderCheckBox.setName("Preferences Dialog Use External Tiff Reader Checkbox");
		externalTiffReaderCheckBox.setToolTipText
			(
			"<html>If checked, uses a more robust alternative to the built-in Java image reader.<br>"+
			"This alternative is generally preferred on Macintosh systems because it is often much faster than the Java reader.<br>"+
			"On Windows systems, the external reader is usually slower than the Java reader,"+
			" but it can handle a few cases<br>"+
			"that the Java reader cannot.");
		// Stored directly on every click.
		externalTiffReaderCheckBox.addActionListener
			(
			new ActionListener()
				{
				public void actionPerformed(ActionEvent event)
					{
					currentSettings.setBoolean(PreferenceDefaults.useExternalTiffReader,externalTiffReaderCheckBox.isSelected());
					}
				}
			);
		constraints.gridy++;
		constraints.gridx=0;
		constraints.weightx=0;
		constraints.gridwidth=2;
		externalTiffReaderCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		advancedPanel2.add(externalTiffReaderCheckBox,constraints);
		constraints.gridwidth=1;

		{
		constraints.gridy++;
		constraints.gridx=0;
		// badPixelsPanel is built as a ColorListener tied to the DUST_MASK feature. It lays out
		// the mask checkbox, the " from file " label and the file chooser in one horizontal row.
		badPixelsPanel=new ColorListener(AppConstants.DUST_MASK);
		badPixelsPanel.setBorder(new EmptyBorder(0,0,0,0));
			{
			badPixelsPanel.setLayout(new BoxLayout(badPixelsPanel,BoxLayout.LINE_AXIS));
			defectMaskCheckBox=new BooleanSetting("Use dust & defects mask",AppConstants.DUST_MASK);
			defectMaskCheckBox.setName("Preferences Dialog BadPixels File Label");
			defectMaskCheckBox.setEnabled(true);
			defectMaskCheckBox.setToolTipText
				(
				"If checked, enables replacement of bad pixels"+
				" as indicated by mask file."
				);
			// Gate used by several feature checkboxes. Ticking the box while the model reports the
			// feature unavailable unticks it and returns, so nothing is stored or recorded.
			// Unticking is always allowed.
			defectMaskCheckBox.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						if
							(
							(defectMaskCheckBox.isSelected()==true) &&
							(MainFrame.getMainModel().isFeatureAvailable(AppConstants.DUST_MASK)==false)
							)
							{
							defectMaskCheckBox.setSelected(false);
							return;
							}

						boolean useBadPixelsFile=defectMaskCheckBox.isSelected();
						currentSettings.setBoolean(PreferenceDefaults.useDefectMask,useBadPixelsFile);
						// When the mask is turned on and none of the three in-fill choices is
						// ticked, in-fill before aligning is ticked so some bad-pixel method is
						// active. If any of the three is already ticked, they are left as they
						// are.
						if
							(
							(useBadPixelsFile==true) &&
							(infillAllFramesCheckBox.isSelected()==false) &&
							(propagateGoodPixelsCheckBox.isSelected()==false) &&
							(avoidEdgeStreaksCheckBox.isSelected()==false)
							)
							{
							infillAllFramesCheckBox.setSelected(true);
							}

						// updateDependents runs after the flag is stored. Feature use is recorded
						// on every accepted click, including unticking.
						updateDependents();
						MainFrame.getMainModel().recordFeatureUse(AppConstants.DUST_MASK);
						}
					}
				);
			badPixelsPanel.add(defectMaskCheckBox);
				{
				defectMaskFilePanel=new JPanel();
				defectMaskFilePanel.setLayout(new BoxLayout(defectMaskFilePanel,BoxLayout.LINE_AXIS));
				defectMaskLabel=new JLabel(" from file  ");
				defectMaskLabel.setName("Preferences Dialog Defect Mask Label");
				defectMaskFilePanel.add(defectMaskLabel);
				badPixelsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
				defectMaskChooser=new ChoiceControl(mainFrame);
				defectMaskChooser.setName("Preferences Dialog BadPixels File Panel");
				defectMaskChooser.setDialogTitle("Select image file for dust & defects mask");
				defectMaskChooser.setToolTipText
					(
					"Image file containing pure white except black for bad pixel positions"
					);
				// The chooser is configured after its title and tooltip have been set.
				defectMaskChooser.configure();
				defectMaskFilePanel.add(defectMaskChooser);
				badPixelsPanel.add(defectMaskFilePanel);
				}
			badPixelsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			} constraints.gridwidth=3;
		advancedPanel2.add(badPixelsPanel,constraints);
		}
		{
		constraints.gridy++;
		constraints.gridx=0;
		}
		{
		// The leading blank label indents the three in-fill checkboxes under the mask checkbox.
		JPanel panel=new JPanel();		// for holding infill- and propagate- checkboxes in a box layout
		panel.setLayout(new BoxLayout(panel,BoxLayout.LINE_AXIS));
		panel.add(new JLabel("          "));
		infillAllFramesCheckBox=new JCheckBox("In-fill before aligning  ");
		infillAllFramesCheckBox.setName("Preferences Dialog Infill All Frames Checkbox");
		infillAllFramesCheckBox.setToolTipText
			(
			"<html>If checked, fix bad pixels by in-filling each source"+
			" image separately.<br>"+
			"If not checked, in-fill first frame and rely on propagation for"+
			" all others.");
		// The three in-fill choices are independent checkboxes, not a button group. Each stores
		// only its own flag, so any combination can be saved.
		infillAllFramesCheckBox.addActionListener
			(
			new ActionListener()
				{
				public void actionPerformed(ActionEvent event)
					{
					currentSettings.setBoolean(PreferenceDefaults.infillAllFrames,infillAllFramesCheckBox.isSelected());
					}
				}
			);
		infillAllFramesCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(infillAllFramesCheckBox);
		propagateGoodPixelsCheckBox=new JCheckBox("Explicitly propagate good pixels  ");
		propagateGoodPixelsCheckBox.setName("Preferences Dialog Propagate Good Pixels Checkbox");
		propagateGoodPixelsCheckBox.setToolTipText
			(
			"<html>If checked, propagate good pixels from one frame to the next.<br>"+
			"If not checked, rely on in-filling every frame separately.</html>"
			);
		propagateGoodPixelsCheckBox.addActionListener
			(
			new ActionListener()
				{
				public void actionPerformed(ActionEvent event)
					{
					currentSettings.setBoolean(PreferenceDefaults.propagateGoodPixels,propagateGoodPixelsCheckBox.isSelected());
					}
				}
			);
		propagateGoodPixelsCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(propagateGoodPixelsCheckBox);
		avoidEdgeStreaksCheckBox=new JCheckBox("Avoid edge streaks  ");
		avoidEdgeStreaksCheckBox.setName("Preferences Dialog Infill After Aligning Checkbox");
		avoidEdgeStreaksCheckBox.setToolTipText
			(
			"<html>If checked, avoid edge streaks by adding black border"+
			" to mask and in-filling each frame separately after aligning."
			);
		avoidEdgeStreaksCheckBox.addActionListener
			(
			new ActionListener()
				{
				public void actionPerformed(ActionEvent event)
					{
					currentSettings.setBoolean(PreferenceDefaults.avoidEdgeStreaks,avoidEdgeStreaksCheckBox.isSelected());
					}
				}
			);
		avoidEdgeStreaksCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(avoidEdgeStreaksCheckBox);
		constraints.gridwidth=3;
		advancedPanel2.add(panel,constraints);
		} constraints.gridwidth=1;

		// Runs once and adds a single blank spacer row between the bad-pixel controls and the
		// watch-folder rows.
		for(int index=0; index<1; index++)	// leave some extra rows for stretching horiz instead of vert
			{
			constraints.weightx=0;
			constraints.gridy++;
			constraints.gridx=0;
			advancedPanel2.add(new JLabel(" "),constraints);
			}
		{
		// The watch-folder chooser spans three columns after its label. No listener is added to it
		// in this constructor.
		constraints.gridy++;
		constraints.gridx=0;
		JLabel label=new JLabel("Stack New Images \"watch folder\"");
		label.setName("Preferences Dialog Watch Folder Label");
		advancedPanel2.add(label,constraints);
		constraints.gridx++;
		constraints.gridwidth=3;
		watchFolderPanel=new ChoiceControl(mainFrame);
		watchFolderPanel.setName("Preferences Dialog Watch Folder Panel");
		watchFolderPanel.setDialogTitle("Select folder to be watched for \"Stack New Images\"");
		watchFolderPanel.setToolTipText("Folder (directory) to be watched for \"Stack New Images\"");
		advancedPanel2.add(watchFolderPanel,constraints);
		constraints.gridwidth=1;
		constraints.gridy++;
		constraints.gridx=0;
		}
		acceptNewestFileCheckBox=new JCheckBox("Accept newest file after ");
		acceptNewestFileCheckBox.setName("Preferences Dialog Accept New File After Delay Checkbox");
		acceptNewestFileCheckBox.setToolTipText("Set this to accept the newest file after a fixed delay.");
		acceptNewestFileCheckBox.addActionListener
			(
			new ActionListener()
				{
				public void actionPerformed(ActionEvent event)
					{
					// Stores only while loadingFlag is clear, so the checkbox state set while
					// loading is not written back.
					if(loadingFlag==false)
						currentSettings.setBoolean
							(PreferenceDefaults.watchDirectoryAcceptViaDelay,acceptNewestFileCheckBox.isSelected());
					}
				}
			);
		advancedPanel2.add(acceptNewestFileCheckBox,constraints);
		constraints.gridx++;
		// Delay in seconds from 0 to 100 in whole steps, starting at 10; it is stored as a float.
		acceptDelayModel=new SpinnerNumberModel(10.0,0.0,100.0,1.0);
		acceptDelaySpinner=new PercentSpinner(acceptDelayModel);
		acceptDelaySpinner.setName("Preferences Dialog Accept New File After Delay Spinner");
		acceptDelaySpinner.setToolTipText(acceptNewestFileCheckBox.getToolTipText());
		acceptDelaySpinner.addChangeListener
			(
			new ChangeListener()
				{
				public void stateChanged(ChangeEvent event)
					{
					if(loadingFlag==false)
						{
						Number numberObj=acceptDelayModel.getNumber();
						float number=numberObj.floatValue();
						currentSettings.setFloat(PreferenceDefaults.watchDirectoryAcceptViaDelaySeconds,number);
						}
					}
				}
			);
		advancedPanel2.add(acceptDelaySpinner,constraints);
		constraints.gridx++;
		constraints.weightx=1.0;
			{
			JLabel delayLabel=new JLabel(" seconds");
			delayLabel.setName("Preferences Dialog Delay Seconds Label");
			advancedPanel2.add(delayLabel,constraints);
			}

		advancedPanel2.setAlignmentX(Component.LEFT_ALIGNMENT);
		advancedPanel2.setAlignmentY(Component.TOP_ALIGNMENT);
		stackPanel.add(advancedPanel2);
		}

		//////////////////////////////////////////////////////////////////////////
		////////// Alignment Panel
		//////////////////////////////////////////////////////////////////////////

		JPanel alignmentDisplayPanel=new JPanel();
		alignmentDisplayPanel.setName("Preferences Dialog Alignment Display Panel");
		alignmentDisplayPanel.setLayout(new BoxLayout(alignmentDisplayPanel,BoxLayout.PAGE_AXIS));
		{
		// Alignment grid: a checkbox in column 0, its limit spinner in column 1, and a unit label
		// in column 2 that takes the extra width.
		alignmentControlPanel=new JPanel(new GridBagLayout());
		alignmentControlPanel.setName("Preferences Dialog Alignment Control Panel");
		alignmentControlPanel.setBorder(new EmptyBorder(8,8,8,8));
		GridBagConstraints constraints=new GridBagConstraints();
		constraints.anchor=GridBagConstraints.LINE_START;
		constraints.fill=GridBagConstraints.HORIZONTAL;
		constraints.weightx=0;
		constraints.gridx=0;
		constraints.gridy=0;
		shiftXCheckBox=new JCheckBox("Shift X");
		shiftXCheckBox.setName("Preferences Dialog Alignment Shift X Checkbox");
		shiftXCheckBox.setToolTipText("If checked, detect and correct for horizontal shift between frames.");
		shiftXCheckBox.addActionListener
			(
			new ActionListener()
				{
				public void actionPerformed(ActionEvent event)
					{
					if(isFirstUseConfirmed()==true)
						{
						if(cancelled==false)
							currentSettings.setBoolean(PreferenceDefaults.allowShiftX,shiftXCheckBox.isSelected());
						}
					else
						loadSettingsIntoControls();
					}
				}
			);
		shiftXCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		alignmentControlPanel.add(shiftXCheckBox,constraints);
		constraints.gridx++;
		// lengthModel holds the shift X limit as a percentage from 0 to 100, default 5; its
		// spinner stores it under maxRelPctShiftX.
		lengthModel=new SpinnerNumberModel(5.0,0.0,100.0,1.0);
		{
		frameSpinner=new PercentSpinner(lengthModel);
		frameSpinner.setName("Preferences Dialog Alignment Shift X Spinner");
		frameSpinner.addChangeListener
			(
			new ChangeListener()
				{
				public void stateChanged(ChangeEvent event)
					{
					if(isFirstUseConfirmed()==true)
						{
						if(cancelled==false)
							{
							// The percentage is stored as entered, not as a fraction: 5 stays 5.0.
							float percent=lengthModel.getNumber().floatValue();
							currentSettings.setFloat(PreferenceDefaults.maxRelPctShiftX,percent);
							}
						}
					else
						loadSettingsIntoControls();
					}
				}
			);
		}
		alignmentControlPanel.add(frameSpinner,constraints);
		constraints.gridx++;
		constraints.weightx=1.0;
			{
			JLabel label=new JLabel(" %");
			alignmentControlPanel.add(label,constraints);
			}
		constraints.weightx=0;
		constraints.gridx=0;
		constraints.gridy++;
		shiftYCheckBox=new JCheckBox("Shift Y");
		shiftYCheckBox.setName("Preferences Dialog Alignment Shift Y Checkbox");
		shiftYCheckBox.setToolTipText("If checked, detect and correct for vertical shift between frames.");
		shiftYCheckBox.addActionListener
			(
			new ActionListener()
				{
				public void actionPerformed(ActionEvent event)
					{
					if(isFirstUseConfirmed()==true)
						{
						if(cancelled==false)
							currentSettings.setBoolean(PreferenceDefaults.allowShiftY,shiftYCheckBox.isSelected());
						}
					else
						loadSettingsIntoControls();
					}
				}
			);
		shiftYCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		alignmentControlPanel.add(shiftYCheckBox,constraints);
		constraints.gridx++;
		// endModel holds the shift Y limit as a percentage from 0 to 100, default 5; it is stored
		// under maxRelPctShiftY.
		endModel=new SpinnerNumberModel(5.0,0.0,100.0,1.0);
		{
		shiftYSpinner=new PercentSpinner(endModel);
		shiftYSpinner.setName("Preferences Dialog Alignment Shift Y Spinner");
		shiftYSpinner.addChangeListener
			(
			new ChangeListener()
				{
				public void stateChanged(ChangeEvent event)
					{
					if(isFirstUseConfirmed()==true)
						{
						if(cancelled==false)
							{
							float percent=endModel.getNumber().floatValue();
							currentSettings.setFloat(PreferenceDefaults.maxRelPctShiftY,percent);
							}
						}
					else
						loadSettingsIntoControls();
					}
				}
			);
		}
		alignmentControlPanel.add(shiftYSpinner,constraints);
		constraints.gridx++;
		constraints.weightx=1.0;
			{
			JLabel label=new JLabel(" %");
			alignmentControlPanel.add(label,constraints);
			}

		constraints.weightx=0;
		constraints.gridx=0;
		constraints.gridy++;
		scaleCheckBox=new JCheckBox("Scale");
		scaleCheckBox.setName("Preferences Dialog Alignment Scale Checkbox");
		scaleCheckBox.setToolTipText("If checked, detect and correct for scale changes between frames.");
		scaleCheckBox.addActionListener
			(
			new ActionListener()
				{
				public void actionPerformed(ActionEvent event)
					{
					if(isFirstUseConfirmed()==true)
						{
						if(cancelled==false)
							currentSettings.setBoolean(PreferenceDefaults.allowScale,scaleCheckBox.isSelected());
						}
					else
						loadSettingsIntoControls();
					}
				}
			);
		scaleCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		alignmentControlPanel.add(scaleCheckBox,constraints);
		constraints.gridx++;
		// rotationModel holds the scale limit as a percentage from 0 to 100, default 5; its
		// spinner, kept in endSpinner, stores it under maxRelPctScale.
		rotationModel=new SpinnerNumberModel(5.0,0.0,100.0,1.0);
		{
		endSpinner=new PercentSpinner(rotationModel);
		endSpinner.setName("Preferences Dialog Alignment Scale Spinner");
		endSpinner.addChangeListener
			(
			new ChangeListener()
				{
				public void stateChanged(ChangeEvent event)
					{
					if(isFirstUseConfirmed()==true)
						{
						if(cancelled==false)
							{
							float percent=rotationModel.getNumber().floatValue();
							currentSettings.setFloat(PreferenceDefaults.maxRelPctScale,percent);
							}
						}
					else
						loadSettingsIntoControls();
					}
				}
			);
		}
		alignmentControlPanel.add(endSpinner,constraints);
		constraints.gridx++;
		constraints.weightx=1.0;
			{
			JLabel label=new JLabel(" %");
			alignmentControlPanel.add(label,constraints);
			}

		constraints.weightx=0;
		constraints.gridx=0;
		constraints.gridy++;
		rotationCheckBox=new JCheckBox("Rotation");
		rotationCheckBox.setName("Preferences Dialog Alignment Rotation Checkbox");
		rotationCheckBox.setToolTipText("If checked, detect and correct for image rotation between frames.");
		rotationCheckBox.addActionListener
			(
			new ActionListener()
				{
				public void actionPerformed(ActionEvent event)
					{
					if(isFirstUseConfirmed()==true)
						{
						if(cancelled==false)
							currentSettings.setBoolean(PreferenceDefaults.allowRotation,rotationCheckBox.isSelected());
						}
					else
						loadSettingsIntoControls();
					}
				}
			);
		rotationCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		alignmentControlPanel.add(rotationCheckBox,constraints);
		constraints.gridx++;
		// focusModel holds the rotation limit in degrees from 0 to 360, default 0; the spinner
		// kept in rotationSpinner stores it under maxRelDegRotation.
		focusModel=new SpinnerNumberModel(0.0,0.0,360.0,1.0);
		{
		rotationSpinner=new PercentSpinner(focusModel);
		rotationSpinner.setName("Preferences Dialog Alignment Rotation Spinner");
		rotationSpinner.addChangeListener
			(
			new ChangeListener()
				{
				public void stateChanged(ChangeEvent event)
					{
					if(isFirstUseConfirmed()==true)
						{
						if(cancelled==false)
							{
							float degrees=focusModel.getNumber().floatValue();
							currentSettings.setFloat(PreferenceDefaults.maxRelDegRotation,degrees);
							}
						}
					else
						loadSettingsIntoControls();
					}
				}
			);
		}
		alignmentControlPanel.add(rotationSpinner,constraints);
		constraints.gridx++;
		constraints.weightx=1.0;
			{
			JLabel label=new JLabel(" degrees");
			label.setAlignmentX(Component.LEFT_ALIGNMENT);
			alignmentControlPanel.add(label,constraints);
			}

		constraints.weightx=0;
		constraints.gridx=0;
		constraints.gridy++;
		brightnessCheckBox=new JCheckBox("Brightness");
		brightnessCheckBox.setName("Preferences Dialog Alignment Brightness Checkbox");
		brightnessCheckBox.setToolTipText("If checked, detect and correct for brightness differences between frames.");
		brightnessCheckBox.addActionListener
			(
			new ActionListener()
				{
				public void actionPerformed(ActionEvent event)
					{
					if(isFirstUseConfirmed()==true)
						{
						if(cancelled==false)
							currentSettings.setBoolean(PreferenceDefaults.correctBrightness,brightnessCheckBox.isSelected());
						}
					else
						loadSettingsIntoControls();
					}
				}
			);
		brightnessCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		alignmentControlPanel.add(brightnessCheckBox,constraints);
		constraints.gridx++;
		// Empty labels fill the value and unit cells, so rows without a spinner keep the same
		// three-column grid.
		alignmentControlPanel.add(new JLabel(""),constraints);
		constraints.gridx++;
		constraints.weightx=1.0;
			{
			JLabel label=new JLabel("");
			alignmentControlPanel.add(label,constraints);
			}

		constraints.weightx=0;
		constraints.gridx=0;
		constraints.gridy++;
		automaticOrderCheckBox=new JCheckBox("Automatic order");
		automaticOrderCheckBox.setName("Preferences Dialog Alignment Automatic Order Checkbox");
		automaticOrderCheckBox.setToolTipText("If checked, automatically reverse order as needed to start with narrowest field of view.");
		automaticOrderCheckBox.addActionListener
			(
			new ActionListener()
				{
				public void actionPerformed(ActionEvent event)
					{
					if(isFirstUseConfirmed()==true)
						{
						if(cancelled==false)
							currentSettings.setBoolean(PreferenceDefaults.orderAutomatic,automaticOrderCheckBox.isSelected());
						}
					else
						loadSettingsIntoControls();
					}
				}
			);
		automaticOrderCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		alignmentControlPanel.add(automaticOrderCheckBox,constraints);
		constraints.gridx++;
		alignmentControlPanel.add(new JLabel(""),constraints);
		constraints.gridx++;
		constraints.weightx=1.0;
			{
			JLabel label=new JLabel("");
			alignmentControlPanel.add(label,constraints);
			}

		constraints.weightx=0;
		constraints.gridx=0;
		constraints.gridy++;
		alignmentControlPanel.add(new JLabel(" "),constraints);
		JButton defaultsButton=new JButton("Reset to Default");
		defaultsButton.setName("Preferences Dialog Alignment Defaults Button");
		defaultsButton.setToolTipText("Resets these alignment parameters to their default values");
		// Each listed key is removed from currentSettings, then the controls are reloaded, so they
		// show whatever the settings object yields for an absent key. The eleven keys cover the
		// four transform limits and flags, brightness, automatic order and align-against-first.
		// The reset runs only when isFirstUseConfirmed returns true.
		defaultsButton.addActionListener
			(
			new ActionListener()
				{
				public void actionPerformed(ActionEvent event)
					{
					if(isFirstUseConfirmed()==true)
						{
						currentSettings.remove(PreferenceDefaults.allowShiftX);
						currentSettings.remove(PreferenceDefaults.maxRelPctShiftX);
						currentSettings.remove(PreferenceDefaults.allowShiftY);
						currentSettings.remove(PreferenceDefaults.maxRelPctShiftY);
						currentSettings.remove(PreferenceDefaults.allowScale);
						currentSettings.remove(PreferenceDefaults.maxRelPctScale);
						currentSettings.remove(PreferenceDefaults.allowRotation);
						currentSettings.remove(PreferenceDefaults.maxRelDegRotation);
						currentSettings.remove(PreferenceDefaults.correctBrightness);
						currentSettings.remove(PreferenceDefaults.orderAutomatic);
						currentSettings.remove(PreferenceDefaults.forceAllAlignAgainstFirst);
						loadSettingsIntoControls();
						}
					}
				}
			);
		constraints.weightx=0;
		constraints.gridx=0;
		constraints.gridy++;
		alignmentControlPanel.add(defaultsButton,constraints);
		alignmentControlPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		alignmentControlPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		}
		alignmentDisplayPanel.add(alignmentControlPanel);

		alignmentDisplayPanel.add(new JSeparator(SwingConstants.HORIZONTAL));

		{
		JPanel subpanel=new JPanel(new GridBagLayout());
		subpanel.setName("Preferences Dialog Interpolators Control Panel");
		GridBagConstraints constraints=new GridBagConstraints();
		constraints.anchor=GridBagConstraints.LINE_START;
		constraints.fill=GridBagConstraints.HORIZONTAL;
		constraints.weightx=0;
		constraints.gridx=0;
		constraints.gridy=0;
		{
		advancedInterpolatorsCheckBox=new BooleanSetting("Advanced interpolators",AppConstants.ADVANCED_INTERPOLATORS);
		advancedInterpolatorsCheckBox.setName("Preferences Dialog Use Advanced Interpolators Checkbox");
		advancedInterpolatorsCheckBox.setToolTipText("If checked, show and allow selection of advanced interpolation methods.");
		advancedInterpolatorsCheckBox.addActionListener
			(
			new ActionListener()
				{
				public void actionPerformed(ActionEvent event)
					{
					// Stored without confirmation. The same click shows or hides the rendering
					// combo panel, so the combo is visible exactly while the box is ticked.
					currentSettings.setBoolean(PreferenceDefaults.interpolatorShowAdvanced,advancedInterpolatorsCheckBox.isSelected());
					interpolatorComboPanel.setVisible(advancedInterpolatorsCheckBox.isSelected());
					}
				}
			);
		}
		subpanel.add(advancedInterpolatorsCheckBox,constraints);
		constraints.gridx=0;
		constraints.gridy++;
		constraints.weightx=1.0;
			{
			JLabel label=new JLabel("");
			subpanel.add(label,constraints);
			}

		interpolatorComboPanel=new JPanel(new GridBagLayout());
		interpolatorComboPanel.setName("Preferences Dialog Interpolator Combo Boxes Panel");
		GridBagConstraints panelConstraints=new GridBagConstraints();
		panelConstraints.anchor=GridBagConstraints.LINE_START;
		panelConstraints.fill=GridBagConstraints.HORIZONTAL;
		panelConstraints.weightx=0;
		panelConstraints.gridx=0;
		panelConstraints.gridy=0;
		// Order of the rendering choices. Index 0 is the 4x4 spline, the only entry the feature
		// gate in the combo listener allows without advanced processing. Each key is replaced by
		// its display text before the combo is built.
		String[] interpolators=
			{
			PreferenceDefaults.spline4x4,
			PreferenceDefaults.spline6x6,
			PreferenceDefaults.lanczos4x4,
			PreferenceDefaults.lanczos6x6,
			PreferenceDefaults.lanczos8x8,
			PreferenceDefaults.lanczos10x10,
			PreferenceDefaults.lanczos12x12,
			PreferenceDefaults.lanczos14x14,
			PreferenceDefaults.lanczos16x16,
			PreferenceDefaults.lanczos3La4x4,
			PreferenceDefaults.lanczos8La4x4,
			PreferenceDefaults.cubicADefault,
			PreferenceDefaults.nearestNeighbor,
			};
		for(int index=0; index<interpolators.length; index++)
			interpolators[index]=toDisplayText(interpolators[index]);
			{
			JLabel label=new JLabel("              Rendering      ");
			interpolatorComboPanel.add(label,panelConstraints);
			panelConstraints.gridx++;
			interpolatorComboBox=new JComboBox<String>(interpolators);
			interpolatorComboBox.setName("Preferences Dialog Interpolator For Rendering ComboBox");
			// Editable so a CubicA entry can be typed with a new parameter value; the listener
			// checks whatever text is entered.
			interpolatorComboBox.setEditable(true);
			interpolatorComboBox.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						if(cancelled==false)
							{
							// Any choice except index 0 needs the advanced-processing feature.
							// Without it the combo is set back to 0, which fires this listener
							// again, and that run stores the default interpolator.
							if
								(
								(interpolatorComboBox.getSelectedIndex()!=0) &&
								!MainFrame.getMainModel().isFeatureAvailable(AppConstants.ADVANCED_PROCESSING)
								)
								{
								interpolatorComboBox.setSelectedIndex(0);
								return;
								}
							// Display text is turned back into a stored key. A null result means
							// the text matches no known interpolator, so an error is shown and
							// nothing is stored.
							String selectedItem=interpolatorComboBox.getSelectedItem().toString();
							String interpolatorName=toStoredText(selectedItem);
							System.out.println("interpolatorName = "+interpolatorName);
							if(interpolatorName==null)
								{
								String message="The interpolator name \""+selectedItem+"\" is not recognized.";
								JOptionPane.showMessageDialog
									(
									mainFrame.getDialogParent(),
									message,
									"Unrecognized interpolator",
									JOptionPane.ERROR_MESSAGE
									);
								return;
								}
							// CubicA carries a numeric parameter after the stored prefix. The
							// value must lie from -3.0 to 0.0 inclusive: -1.2 is accepted, while
							// -3.5, 0.2 and text such as "abc" all reach the catch block and leave
							// the setting unchanged.
							if(interpolatorName.startsWith(PreferenceDefaults.cubicAPrefix))
								{
								String value=interpolatorName.substring(PreferenceDefaults.cubicAPrefix.length());
								try
									{
									double dValue=Double.parseDouble(value);
									if( (dValue<(-3.0)) || (0.0<dValue) )
										throw new NumberFormatException("Value out of range");

									// Replace the existing CubicA entry in the list with the newly entered one
									MutableComboBoxModel model=(MutableComboBoxModel)interpolatorComboBox.getModel();
									for(int index=0; index<model.getSize(); index++)
										{
										String storedText=model.getElementAt(index).toString();
										String modelInterpolatorName=toStoredText(storedText);
										if(modelInterpolatorName.startsWith(PreferenceDefaults.cubicAPrefix))
											{
											model.insertElementAt(selectedItem,index);
											model.removeElementAt(index+1);
											break;
											}
										}
									}
								catch (NumberFormatException nfe)
									{
									JOptionPane.showMessageDialog
										(
										mainFrame.getDialogParent(),
										"Value must be a number, typically around -0.5 to -1.2",
										"Illegal value",
										JOptionPane.ERROR_MESSAGE
										);
									return;
									}
								currentSettings.setProperty
									(
									PreferenceDefaults.interpolatorRenderingSelection,interpolatorName
									);
								}

							// For all interpolators the chosen key is stored here; a valid CubicA
							// key reaches this line after the block above has already stored it
							// once.
							currentSettings.setProperty
								(
								PreferenceDefaults.interpolatorRenderingSelection,interpolatorName
								);
							// Feature use is recorded only for choices other than index 0,
							// matching the gate above.
							if(interpolatorComboBox.getSelectedIndex()!=0)
								MainFrame.getMainModel().recordFeatureUse(AppConstants.ADVANCED_PROCESSING);
							}
						}
					}
				);
			interpolatorComboPanel.add(interpolatorComboBox,panelConstraints);
			panelConstraints.gridx++;
			panelConstraints.weightx=1.0;
				{
				JLabel label2=new JLabel("");
				interpolatorComboPanel.add(label2,panelConstraints);
				interpolatorComboPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
				interpolatorComboPanel.setAlignmentY(Component.TOP_ALIGNMENT);
				}
			subpanel.add(interpolatorComboPanel,constraints);
			}
		subpanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		subpanel.setAlignmentY(Component.TOP_ALIGNMENT);
		// Widens the combo by 30 pixels beyond its preferred width so longer typed CubicA values
		// are not cut off.
		Dimension size=interpolatorComboBox.getPreferredSize();
		System.out.println("mInterpolatorComboBoxForRendering preferred size = "+interpolatorComboBox.getPreferredSize());
		if(size!=null)
			{
			size=new Dimension((int)size.getWidth()+30,(int)size.getHeight());
			interpolatorComboBox.setPreferredSize(size);
			interpolatorComboBox.setSize(size);
			}
		alignmentDisplayPanel.add(subpanel);
		}

		alignAgainstFirstCheckBox=new JCheckBox("Align each frame against first frame separately");
		alignAgainstFirstCheckBox.setName("Preferences Dialog Alignment Align Against First Frame Checkbox");
		alignAgainstFirstCheckBox.setToolTipText
			(
			"<html>If checked, align each frame against first frame separately,"+
			" instead of against previous frame.<br>"+
			"This will prevent accumulating errors when using alignment"+
			" to optically measure small lateral movements.");
		// Uses the confirm-or-reload pattern; its key is also one of those cleared by the
		// alignment Reset to Default button.
		alignAgainstFirstCheckBox.addActionListener
			(
			new ActionListener()
				{
				public void actionPerformed(ActionEvent event)
					{
					if(isFirstUseConfirmed()==true)
						{
						if(cancelled==false)
							{
							currentSettings.setBoolean
								(PreferenceDefaults.forceAllAlignAgainstFirst,alignAgainstFirstCheckBox.isSelected());
							}
						}
					else
						loadSettingsIntoControls();
					}
				}
			);
		alignAgainstFirstCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		alignmentDisplayPanel.add(alignAgainstFirstCheckBox);

		autoExportCheckBox=new BooleanSetting("Automatically maintain export file inside project folder",AppConstants.AUTO_EXPORT);
		autoExportCheckBox.setName("Preferences Dialog Alignment AutoExport Checkbox");
		autoExportCheckBox.setToolTipText
			(
			"<html>If checked, automatically maintain alignment parameters"+
			" as RegistrationParameters.txt file inside project folder,"+
			"<br>writing this file when project is saved,"+
			" and reading it when project is opened."+
			"<br>File contains tab-separated values in local format,"+
			" suitable for loading into Excel.</html>"
			);
		// Stored directly on every click.
		autoExportCheckBox.addActionListener
			(
			new ActionListener()
				{
				public void actionPerformed(ActionEvent event)
					{
					currentSettings.setBoolean
						(PreferenceDefaults.autoTsvFile,autoExportCheckBox.isSelected());
					}
				}
			);
		autoExportCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		alignmentDisplayPanel.add(autoExportCheckBox);

		alignmentDisplayPanel.add(new JLabel(" "));

		//////////////////////////////////////////////////////////////////////////
		////////// PMax (Pyramid) Panel
		//////////////////////////////////////////////////////////////////////////

		this.alignPanel2=new JPanel();			// Large panel for tabbed display
		this.alignPanel2.setName("Preferences Dialog Pyramid Control Panel");
		this.alignPanel2.setLayout(new BoxLayout(this.alignPanel2,BoxLayout.PAGE_AXIS));
		this.alignPanel2.setBorder(new EmptyBorder(8,8,8,8));
		gritSuppressionCheckBox=new JCheckBox("Grit Suppression");
		gritSuppressionCheckBox.setName("Preferences Dialog Pyramid Grit Suppression Checkbox");
		gritSuppressionCheckBox.setToolTipText("If checked, use grit suppression algorithm to reduce noise and pixellation.");
		gritSuppressionCheckBox.addActionListener
			(
			new ActionListener()
				{
				public void actionPerformed(ActionEvent event)
					{
					// Stored as an integer method code: 1 when ticked and 0 when not.
					boolean doThis=gritSuppressionCheckBox.isSelected();
					int code=0;
					if(doThis) code=1;
					currentSettings.setInt(PreferenceDefaults.gritSuppressionMethod,code);
					}
				}
			);
		this.alignPanel2.add(gritSuppressionCheckBox);
		retainUdrCheckBox=new JCheckBox("Retain UDR Image");
		retainUdrCheckBox.setName("Preferences Dialog Pyramid Retain UDR Image Checkbox");
		retainUdrCheckBox.setToolTipText("If checked, retain the UDR image (Unrestricted Dynamic Range).");
		retainUdrCheckBox.addActionListener
			(
			new ActionListener()
				{
				public void actionPerformed(ActionEvent event)
					{
					// Retain UDR and Retain Only UDR are kept mutually exclusive. Ticking either
					// one unticks the other both in the control and in currentSettings. Unticking
					// leaves the other alone, so both may end up off.
					boolean selected=retainUdrCheckBox.isSelected();
					currentSettings.setBoolean(PreferenceDefaults.retainUdrImage,selected);
					if(selected)
						{
						retainOnlyUdrCheckBox.setSelected(false);
						currentSettings.setBoolean(PreferenceDefaults.retainOnlyUdrImage,false);
						}
					}
				}
			);
		this.alignPanel2.add(retainUdrCheckBox);
		retainOnlyUdrCheckBox=new JCheckBox("Retain Only UDR Image");
		retainOnlyUdrCheckBox.setName("Preferences Dialog Pyramid Retain UDR Image Checkbox");
		retainOnlyUdrCheckBox.setToolTipText("If checked, retain only the UDR image (Unrestricted Dynamic Range); do not retain the normal PMax image.");
		retainOnlyUdrCheckBox.addActionListener
			(
			new ActionListener()
				{
				public void actionPerformed(ActionEvent event)
					{
					boolean selected=retainOnlyUdrCheckBox.isSelected();
					currentSettings.setBoolean(PreferenceDefaults.retainOnlyUdrImage,selected);
					if(selected)
						{
						retainUdrCheckBox.setSelected(false);
						currentSettings.setBoolean(PreferenceDefaults.retainUdrImage,false);
						}
					}
				}
			);
		this.alignPanel2.add(retainOnlyUdrCheckBox);
		useAllChannelsCheckBox=new JCheckBox("Use All Color Channels In Decisions");
		useAllChannelsCheckBox.setName("Preferences Dialog Pyramid Use All Color Channels Checkbox");
		useAllChannelsCheckBox.setToolTipText
			(
			"<html>If checked, use all 3 color channels in visibility decisions,"+
			" instead of just luminance.<br>"+
			"This may improve the quality of rendering, in exchange for slower operation"+
			" and in some cases increased memory usage.</html>"
			);
		useAllChannelsCheckBox.addActionListener
			(
			new ActionListener()
				{
				public void actionPerformed(ActionEvent event)
					{
					// Stored directly on every click.
					boolean doThis=useAllChannelsCheckBox.isSelected();
					currentSettings.setBoolean(PreferenceDefaults.pyramidUseAllChannels,doThis);
					}
				}
			);
		this.alignPanel2.add(useAllChannelsCheckBox);

		//////////////////////////////////////////////////////////////////////////
		////////// Depth Map Panel
		//////////////////////////////////////////////////////////////////////////

			{
			// depthMapPanel gets a 5 by 5 preferred size. Packing the dialog on this page
			// therefore does not stretch it to fit every depth-map control; the scroll pane shows
			// whatever does not fit.
			depthMapPanel=new JPanel(new BorderLayout());
			depthMapPanel.setName("Preferences Dialog Depth Map Control Panel");
			depthMapControlsPanel=new JPanel();			// Large panel for tabbed display
			depthMapControlsPanel.setName("Preferences Dialog Depth Map Control Components Panel");
			depthMapControlsPanel.setLayout(new BoxLayout(depthMapControlsPanel,BoxLayout.PAGE_AXIS));
			depthMapScroller=new JScrollPane(depthMapControlsPanel);
			depthMapScroller.setMaximumSize(new Dimension(1000,350));
			depthMapPanel.add(depthMapScroller,BorderLayout.CENTER);
			depthMapPanel.setPreferredSize(new Dimension(5,5));
			depthMapControlsPanel.setBorder(new EmptyBorder(8,8,8,8));
				{
				JPanel tp=new JPanel();
				tp.setLayout(new BoxLayout(tp,BoxLayout.LINE_AXIS));
				tp.setAlignmentX(Component.LEFT_ALIGNMENT);
				JButton defaultsButton=new JButton("Reset to Default");
				defaultsButton.setName("Preferences Dialog Depth Map Defaults Button");
				defaultsButton.setToolTipText("Resets these DMap parameters to their default values");

				tp.add(Box.createHorizontalGlue());
				tp.add(defaultsButton);
				tp.add(Box.createHorizontalGlue());
				depthMapControlsPanel.add(tp);
				defaultsButton.addActionListener
					(
					new ActionListener()
						{
						public void actionPerformed(ActionEvent event)
							{
							// Removes the thirteen depth-map keys, clears both choosers, then
							// calls updateAll to refresh the controls. The choosers are cleared
							// directly here instead of being left to updateAll.
							currentSettings.remove(PreferenceDefaults.estimationRadius);
							currentSettings.remove(PreferenceDefaults.smoothingRadius);
							currentSettings.remove(PreferenceDefaults.contrastThresholdPercentile);
							currentSettings.remove(PreferenceDefaults.contrastThresholdLevel);
							currentSettings.remove(PreferenceDefaults.useFixedContrastThresholdPercentile);
							currentSettings.remove(PreferenceDefaults.useFixedContrastThresholdLevel);
							currentSettings.remove(PreferenceDefaults.saveUsedPixelImages);
							currentSettings.remove(PreferenceDefaults.usedPixelFractionThreshold);
							currentSettings.remove(PreferenceDefaults.externalMaskFile);
							currentSettings.remove(PreferenceDefaults.useExternalMaskFile);
							currentSettings.remove(PreferenceDefaults.saveDepthMapImage);
							currentSettings.remove(PreferenceDefaults.saveDepthMapImageDirectory);
							currentSettings.remove(PreferenceDefaults.thresholdMaskColorRgba);
							externalMaskChooser.setPathText("");
							depthMapDirectoryChooser.setPath("");
							updateAll();
							}
						}
					);
				}
			depthMapControlsPanel.add(new JLabel("Estimation Radius"));
			// The slider held in contrastSlider sets the estimation radius in pixels from 0 to
			// 100, starting at 5, and snaps to whole-pixel ticks.
			contrastSlider=new JSlider(0,100,5);
			contrastSlider.setName("Preferences Dialog Depth Map Radius Slider");
				contrastSlider.setPaintTicks(true);
				contrastSlider.setPaintLabels(true);
				contrastSlider.setSnapToTicks(true);
				contrastSlider.setMajorTickSpacing(5);
				contrastSlider.setMinorTickSpacing(1);
			contrastSlider.setAlignmentX(Component.LEFT_ALIGNMENT);
			contrastSlider.setBorder(new EmptyBorder(0,8,15,8));
			contrastSlider.addChangeListener
				(
				new ChangeListener()
					{
					public void stateChanged(ChangeEvent event)
						{
						// The radius is always stored. Outside loading it also sets the smoothing
						// radius to half its value using integer division: 10 gives 5, and 5 gives
						// 2. That in turn fires the smoothing slider's own listener, which stores
						// that value.
						int contrast=contrastSlider.getValue();
						currentSettings.setInt(PreferenceDefaults.estimationRadius,contrast);
						if(loadingFlag==false)
							brightnessSlider.setValue(contrast/2);
						}
					}
				);
			contrastSlider.setToolTipText("Sets the radius for depth estimation.  Units are pixels.");
			depthMapControlsPanel.add(contrastSlider);
			depthMapControlsPanel.add(new JLabel("Smoothing Radius"));
			// The slider held in brightnessSlider sets the smoothing radius in pixels from 0 to
			// 50, starting at 2.
			brightnessSlider=new JSlider(0,50,2);
			brightnessSlider.setName("Preferences Dialog Depth Map Smoothing Slider");
				brightnessSlider.setPaintTicks(true);
				brightnessSlider.setPaintLabels(true);
				brightnessSlider.setSnapToTicks(true);
				brightnessSlider.setMajorTickSpacing(5);
				brightnessSlider.setMinorTickSpacing(1);
			brightnessSlider.setAlignmentX(Component.LEFT_ALIGNMENT);
			brightnessSlider.setBorder(new EmptyBorder(0,8,15,8));
			brightnessSlider.addChangeListener
				(
				new ChangeListener()
					{
					public void stateChanged(ChangeEvent event)
						{
						int contrast=brightnessSlider.getValue();
						currentSettings.setInt(PreferenceDefaults.smoothingRadius,contrast);
						}
					}
				);
			brightnessSlider.setToolTipText("Sets the radius for smoothing of the depth map.  Units are pixels.");
			depthMapControlsPanel.add(brightnessSlider);
			presetContrastCheckBox=new JCheckBox("Use preset contrast threshold");
			presetContrastCheckBox.setName("Preferences Dialog Use Fixed Contrast Threshold Checkbox");
			presetContrastCheckBox.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						// Ticking selects the fixed-level mode and clears percentile mode.
						// Unticking clears both, so neither fixed threshold is used. updateAll
						// then refreshes the controls from the new flags.
						if(presetContrastCheckBox.isSelected())
							{
							currentSettings.setBoolean
								(PreferenceDefaults.useFixedContrastThresholdPercentile,false);
							currentSettings.setBoolean
								(PreferenceDefaults.useFixedContrastThresholdLevel,true);
							}
						else
							{
							currentSettings.setBoolean
								(PreferenceDefaults.useFixedContrastThresholdPercentile,false);
							currentSettings.setBoolean
								(PreferenceDefaults.useFixedContrastThresholdLevel,false);
							}
						updateAll();
						}
					}
				);
			depthMapControlsPanel.add(presetContrastCheckBox);
				{
				JPanel p2=new JPanel();
				p2.setName("Preferences Dialog Contrast Fixed Percentile Panel");
				p2.setBorder(new EmptyBorder(0,30,0,0));
				p2.setLayout(new BoxLayout(p2,BoxLayout.LINE_AXIS));
				fixedPercentileButton=new JRadioButton("");
				fixedPercentileButton.setName("Preferences Dialog Use Fixed Contrast Percentile Button");
				fixedPercentileButton.addActionListener
					(
					new ActionListener()
						{
						public void actionPerformed(ActionEvent event)
							{
							// Each radio button sets its own mode true and the other false, but
							// only when it ends up selected. updateAll runs either way.
							if(fixedPercentileButton.isSelected())
								{
								currentSettings.setBoolean
									(PreferenceDefaults.useFixedContrastThresholdPercentile,true);
								currentSettings.setBoolean
									(PreferenceDefaults.useFixedContrastThresholdLevel,false);
								}
							updateAll();
							}
						}
					);
				p2.add(fixedPercentileButton);
				contrastThresholdWidget=new ContrastThresholdPanel(mainFrame);
				contrastThresholdWidget.setName("Preferences Dialog Contrast Threshold Widget");
				// Every change of the widget's slider stores the percentile read from the widget
				// and refreshes the controls, so dragging writes many intermediate values.
				contrastThresholdWidget.getSlider().addChangeListener
					(
					new ChangeListener()
						{
						public void stateChanged(ChangeEvent event)
							{
							currentSettings.setFloat(PreferenceDefaults.contrastThresholdPercentile,contrastThresholdWidget.readPercent());
							updateAll();
							}
						}
					);
				p2.add(contrastThresholdWidget);
				p2.setAlignmentX(Component.LEFT_ALIGNMENT);
				depthMapControlsPanel.add(p2);
				}

				{
				JPanel p3=new JPanel();
				p3.setName("Preferences Dialog Contrast Fixed Lavel Panel");
				p3.setBorder(new EmptyBorder(0,30,0,0));
				p3.setLayout(new BoxLayout(p3,BoxLayout.LINE_AXIS));
				fixedLevelButton=new JRadioButton("");
				fixedLevelButton.setName("Preferences Dialog use Fixed Contrast Level Button");
				fixedLevelButton.addActionListener
					(
					new ActionListener()
						{
						public void actionPerformed(ActionEvent event)
							{
							if(fixedLevelButton.isSelected())
								{
								currentSettings.setBoolean
									(PreferenceDefaults.useFixedContrastThresholdPercentile,false);
								currentSettings.setBoolean
									(PreferenceDefaults.useFixedContrastThresholdLevel,true);
								}
							updateAll();
							}
						}
					);
				p3.add(fixedLevelButton);
				levelLabel=new JLabel("Level: ");
				p3.add(levelLabel);
				// Up to 100 fraction digits, so a typed level is not visibly rounded when it is
				// shown again. Parsing and display follow the default locale.
				NumberFormat nf2=NumberFormat.getInstance();
				nf2.setMaximumFractionDigits(100);
				levelField=new JFormattedTextField(nf2);
				levelField.setName("Preferences Dialog Contrast Fixed Level Field");
				levelField.setValue(new Float(0.0f));
				levelField.addPropertyChangeListener
					(
					"value",
					new PropertyChangeListener()
						{
						public void propertyChange(PropertyChangeEvent event)
							{
							// The "value" property changes only when an edit is committed, so the
							// level is stored on Enter or focus loss, not on each keystroke.
							float threshold=((Number)levelField.getValue()).floatValue();
							currentSettings.setFloat(PreferenceDefaults.contrastThresholdLevel,threshold);
							updateAll();
							}
						}
					);
				p3.add(levelField);
				p3.setAlignmentX(Component.LEFT_ALIGNMENT);
				depthMapControlsPanel.add(p3);
				}


			// Input Mask Label and Buttons, and Panel
			{
			JLabel label=new JLabel(" ");
			depthMapControlsPanel.add(label);
			}
			externalMaskPanel=new ColorListener(AppConstants.EXTERNAL_MASK);
			externalMaskPanel.setBorder(new EmptyBorder(0,0,0,0));
				{
				externalMaskPanel.setLayout(new BoxLayout(externalMaskPanel,BoxLayout.LINE_AXIS));
				// Uses the feature gate described for the dust mask: ticking without EXTERNAL_MASK
				// available unticks the box and stores nothing.
				externalMaskCheckBox=new BooleanSetting("Use external mask",AppConstants.EXTERNAL_MASK);
				externalMaskCheckBox.setEnabled(true);
				externalMaskCheckBox.setToolTipText
					(
					"If checked, reads the initial black-in-preview mask from an external image file."
					);
				externalMaskCheckBox.addActionListener
					(
					new ActionListener()
						{
						public void actionPerformed(ActionEvent event)
							{
							if
								(
								(externalMaskCheckBox.isSelected()==true) &&
								(MainFrame.getMainModel().isFeatureAvailable(AppConstants.EXTERNAL_MASK)==false)
								)
								{
								externalMaskCheckBox.setSelected(false);
								return;
								}
							boolean useExternalMask=externalMaskCheckBox.isSelected();
							currentSettings.setBoolean
								(PreferenceDefaults.useExternalMaskFile,useExternalMask);

							updateAll();
							MainFrame.getMainModel().recordFeatureUse(AppConstants.EXTERNAL_MASK);
							}
						}
					);
				externalMaskPanel.add(externalMaskCheckBox);
					{
					externalMaskLabel=new JLabel(" from file  ");
					externalMaskLabel.setName("Preferences Dialog DMap External Mask Label");
					externalMaskPanel.add(externalMaskLabel);
					}
				externalMaskPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
				externalMaskChooser=new ChoiceControl(mainFrame);
					{
					externalMaskChooser.configure();
					externalMaskChooser.setName("PD External Mask File Chooser panel");
					externalMaskChooser.setDialogTitle("Select file containing mask image");
					externalMaskChooser.setToolTipText
						(
						"File from which the mask image is to be read."
						);
					externalMaskPanel.add(externalMaskChooser);
					}
				depthMapControlsPanel.add(externalMaskPanel);
				}

			// Save Used Pixel Images Label and Buttons, and Panel
			usedPixelsPanel=new ColorListener(AppConstants.ADVANCED_PROCESSING);
			usedPixelsPanel.setName("Preferences Dialog Save Used Pixels Panel");
			usedPixelsPanel.setBorder(new EmptyBorder(0,0,0,0));
				{
				usedPixelsPanel.setLayout(new BoxLayout(usedPixelsPanel,BoxLayout.LINE_AXIS));
				saveUsedPixelsCheckBox=new BooleanSetting("Save used-pixels images",AppConstants.ADVANCED_PROCESSING);
				saveUsedPixelsCheckBox.setToolTipText
					(
					"If checked, saves pixels used in DMap output"+
					" to image files in project/UsedPixelImages."
					);
				saveUsedPixelsCheckBox.addActionListener
					(
					new ActionListener()
						{
						public void actionPerformed(ActionEvent event)
							{
							if
								(
								(saveUsedPixelsCheckBox.isSelected()==true) &&
								(MainFrame.getMainModel().isFeatureAvailable(AppConstants.ADVANCED_PROCESSING)==false)
								)
								{
								saveUsedPixelsCheckBox.setSelected(false);
								return;
								}
							boolean saveUsedPixels=saveUsedPixelsCheckBox.isSelected();
							currentSettings.setBoolean
								(PreferenceDefaults.saveUsedPixelImages,saveUsedPixels);

							updateAll();
							MainFrame.getMainModel().recordFeatureUse(AppConstants.ADVANCED_PROCESSING);
							}
						}
					);
				usedPixelsPanel.add(saveUsedPixelsCheckBox);
					{
					thresholdFractionLabel=new JLabel("             Threshold fraction");
					usedPixelsPanel.add(thresholdFractionLabel);
					}
					{
					// The threshold is shown with at most four decimal places. The tooltip gives a
					// range of 0 to 1; the committed value is stored as a float.
					NumberFormat nf=NumberFormat.getInstance();
					nf.setMaximumFractionDigits(4);
					usedPixelThresholdField=new JFormattedTextField(nf);
					usedPixelThresholdField.setName("Preferences Dialog Save Used Pixel Fraction Threshold Field");
					usedPixelThresholdField.setToolTipText("Selects pixels for inclusion -- range is 0 to 1.");
					usedPixelThresholdField.setValue(new Float(0.000f));
					usedPixelThresholdField.addPropertyChangeListener
						(
						"value",
						new PropertyChangeListener()
							{
							public void propertyChange(PropertyChangeEvent event)
								{
								float threshold=((Number)usedPixelThresholdField.getValue()).floatValue();

									{
									currentSettings.setFloat
										(PreferenceDefaults.usedPixelFractionThreshold,threshold);
									updateAll();
									}
								}
							}
						);
						{
						usedPixelThresholdField.addPropertyChangeListener
							(
							"enabled",
							new PropertyChangeListener()
								{
								public void propertyChange(PropertyChangeEvent event)
									{
									}
								}
							);
						}
					usedPixelsPanel.add(usedPixelThresholdField);
					}
				usedPixelsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
				depthMapControlsPanel.add(usedPixelsPanel);
				}

			// Save Depth Maps Label and Buttons, and Directory Chooser Panel
			{
			JLabel label=new JLabel(" ");
			depthMapControlsPanel.add(label);
			}
			// This row is tied to the DEPTH_MAP feature, which gates the save checkbox below.
			depthMapSavePanel=new ColorListener(AppConstants.DEPTH_MAP);
			depthMapSavePanel.setBorder(new EmptyBorder(0,0,0,0));
				{
				depthMapSavePanel.setLayout(new BoxLayout(depthMapSavePanel,BoxLayout.LINE_AXIS));
				saveDepthMapsCheckBox=new BooleanSetting("Save depth maps",AppConstants.DEPTH_MAP);
				saveDepthMapsCheckBox.setEnabled(true);
				saveDepthMapsCheckBox.setToolTipText
					(
					"If checked, saves depth map as a TIFF file in the named folder."
					);
				saveDepthMapsCheckBox.addActionListener
					(
					new ActionListener()
						{
						public void actionPerformed(ActionEvent event)
							{
							if
								(
								(saveDepthMapsCheckBox.isSelected()==true) &&
								(MainFrame.getMainModel().isFeatureAvailable(AppConstants.DEPTH_MAP)==false)
								)
								{
								saveDepthMapsCheckBox.setSelected(false);
								return;
								}
							boolean saveDepthImage=saveDepthMapsCheckBox.isSelected();
							currentSettings.setBoolean
								(PreferenceDefaults.saveDepthMapImage,saveDepthImage);

							updateAll();
							MainFrame.getMainModel().recordFeatureUse(AppConstants.DEPTH_MAP);
							}
						}
					);
				depthMapSavePanel.add(saveDepthMapsCheckBox);
					{
					depthMapFolderLabel=new JLabel(" in folder  ");
					depthMapFolderLabel.setName("Preferences Dialog Save Depth Map Label");
					depthMapSavePanel.add(depthMapFolderLabel);
					}
				depthMapSavePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
				// Per its tooltip, a path beginning with the {project} tag makes the output folder
				// relative to the project.
				depthMapDirectoryChooser=new ChoiceControl(mainFrame);
					{
					depthMapDirectoryChooser.setName("PD Save Depth Map Directory Chooser panel");
					depthMapDirectoryChooser.setDialogTitle("Select folder to write depth maps");
					depthMapDirectoryChooser.setToolTipText
						(
						"<html>Folder in which depth maps are to be written.  "+
						"<p>Use the  {project}  tag, for example   {project}/DepthMaps   , to make the folder be project-relative."
						);
					depthMapSavePanel.add(depthMapDirectoryChooser);
					}
				depthMapControlsPanel.add(depthMapSavePanel);
				depthMapControlsPanel.add(new JLabel(" "));
				}
			}

		//////////////////////////////////////////////////////////////////////////
		////////// Stereo/Rocking Panel
		//////////////////////////////////////////////////////////////////////////

		{
		// Stereo/Rocking page. The enable checkbox is created in the first block but added to the
		// grid in the second, where it spans four columns.
		stereoRockingPanel=new JPanel();
		stereoRockingPanel.setName("Preferences Dialog Stereo Rocking Control Panel");
		stereoRockingPanel.setLayout(new BoxLayout(stereoRockingPanel,BoxLayout.PAGE_AXIS));
			{
			JPanel rockingPanel=new JPanel();
			rockingPanel.setName("Preferences Dialog Stereo Rocking Enabled Panel");
			rockingPanel.setLayout(new BoxLayout(rockingPanel,BoxLayout.LINE_AXIS));
			stereoRockingCheckBox=new JCheckBox("Generate stereo pair or rocking sequence");
			stereoRockingCheckBox.setName("Preferences Dialog Stereo Rocking Checkbox");
			stereoRockingCheckBox.setToolTipText("If checked, generate multiple output images with a range of viewpoints");
			stereoRockingCheckBox.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						currentSettings.setBoolean
							(PreferenceDefaults.skewSequenceSelected,stereoRockingCheckBox.isSelected());
						}
					}
				);
			}

			{
			GridBagLayout layout=new GridBagLayout();
			JPanel rockingPanel=new JPanel(layout);
			rockingPanel.setName("Preferences Dialog Stereo Rocking Values Panel");
			GridBagConstraints constraints=new GridBagConstraints();
			constraints.anchor=GridBagConstraints.LINE_START;
			constraints.fill=GridBagConstraints.HORIZONTAL;
			// Each grid cell gets a top inset of half the main frame's title height; a title
			// height of 24 gives 12 pixels between rows.
			int titleHeight=MainFrame.getInstance().getTitleHeight();
			constraints.insets=new Insets(titleHeight/2,0,0,0);
			constraints.weightx=0;
			constraints.gridx=0;
			constraints.gridy=0;
			constraints.gridwidth=4;
			rockingPanel.add(stereoRockingCheckBox,constraints);
			constraints.gridwidth=1;
			constraints.gridy++;
			constraints.gridx=0;
			rockingPanel.add(new JLabel("        Number of output images:   "),constraints);
			constraints.gridx++;
			// Whole numbers from 1 to 1000, starting at 2.
			outputImagesModel=new SpinnerNumberModel(2,1,1000,1);
			outputImagesSpinner=new PercentSpinner(outputImagesModel);
			outputImagesSpinner.setName("Preferences Dialog Stereo Rocking Number Output Images Spinner");
			outputImagesSpinner.addChangeListener
				(
				new ChangeListener()
					{
					public void stateChanged(ChangeEvent event)
						{
						currentSettings.setInt
							(PreferenceDefaults.skewSequenceNumberOfOutputImages,outputImagesModel.getNumber().intValue());
						}
					}
				);
			rockingPanel.add(outputImagesSpinner,constraints);
			constraints.gridx=0;
			constraints.gridy++;
			rockingPanel.add(new JLabel("        Shift X Limits:    "),constraints);
			constraints.gridx++;
			// The four shift limits are percentages from -50 to 50. baseModel and minModel hold
			// the first and last X limits and are stored as limit1 and limit2; depthModel and
			// limitModel do the same for Y.
			baseModel=new SpinnerNumberModel(0.0,-50.0,50.0,1.0);
			firstShiftXSpinner=new PercentSpinner(baseModel);
			firstShiftXSpinner.setName("Preferences Dialog Stereo Rocking First Image Shift X Spinner");
			firstShiftXSpinner.addChangeListener
				(
				new ChangeListener()
					{
					public void stateChanged(ChangeEvent event)
						{
						float percent=baseModel.getNumber().floatValue();
						currentSettings.setFloat(PreferenceDefaults.skewShiftXPctLimit1,percent);
						}
					}
				);
			rockingPanel.add(firstShiftXSpinner,constraints);
			constraints.gridx++;
			minModel=new SpinnerNumberModel(0.0,-50.0,50.0,1.0);
			lastShiftXSpinner=new PercentSpinner(minModel);
			lastShiftXSpinner.setName("Preferences Dialog Stereo Rocking Last Image Shift X Spinner");
			lastShiftXSpinner.addChangeListener
				(
				new ChangeListener()
					{
					public void stateChanged(ChangeEvent event)
						{
						float percent=minModel.getNumber().floatValue();
						currentSettings.setFloat(PreferenceDefaults.skewShiftXPctLimit2,percent);
						}
					}
				);
			rockingPanel.add(lastShiftXSpinner,constraints);
			constraints.gridx++;
			constraints.weightx=1.0;
				{
				JLabel label=new JLabel(" %         ");
				rockingPanel.add(label,constraints);
				}
			constraints.weightx=0;
			constraints.gridx=0;
			constraints.gridy++;
			rockingPanel.add(new JLabel("        Shift Y Limits:    "),constraints);
			constraints.gridx++;
			depthModel=new SpinnerNumberModel(0.0,-50.0,50.0,1.0);
			firstShiftYSpinner=new PercentSpinner(depthModel);
			firstShiftYSpinner.setName("Preferences Dialog Stereo Rocking First Image Shift Y Spinner");
			firstShiftYSpinner.addChangeListener
				(
				new ChangeListener()
					{
					public void stateChanged(ChangeEvent event)
						{
						float percent=depthModel.getNumber().floatValue();
						currentSettings.setFloat(PreferenceDefaults.skewShiftYPctLimit1,percent);
						}
					}
				);
			rockingPanel.add(firstShiftYSpinner,constraints);
			constraints.gridx++;
			limitModel=new SpinnerNumberModel(0.0,-50.0,50.0,1.0);
			lastShiftYSpinner=new PercentSpinner(limitModel);
			lastShiftYSpinner.setName("Preferences Dialog Stereo Rocking Last Image Shift Y Spinner");
			lastShiftYSpinner.addChangeListener
				(
				new ChangeListener()
					{
					public void stateChanged(ChangeEvent event)
						{
						float percent=limitModel.getNumber().floatValue();
						currentSettings.setFloat(PreferenceDefaults.skewShiftYPctLimit2,percent);
						}
					}
				);
			rockingPanel.add(lastShiftYSpinner,constraints);
			constraints.gridx++;
			rockingPanel.add(new JLabel(" %         "),constraints);

			// Add checkbox for conical-path option
			JPanel conicalPanel=new JPanel();
			// A zero-gap leading flow layout with a filler that can grow to 10000 pixels wide
			// absorbs spare width, so the checkbox stays at the left after its indent label.
			conicalPanel.setLayout(new FlowLayout(FlowLayout.LEADING,0,0));
			conicalPathCheckBox=new JCheckBox("Use conical path");
			conicalPathCheckBox.setName("Preferences Dialog Stereo Rocking Use Conical Path CheckBox");
			conicalPathCheckBox.setToolTipText("If checked, use sine & cosine to calculate shifts along an elliptical path");
			conicalPathCheckBox.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						currentSettings.setBoolean(PreferenceDefaults.skewUseConicalPath,conicalPathCheckBox.isSelected());
						}
					}
				);
			conicalPanel.add(new Label("       "));
			conicalPanel.add(conicalPathCheckBox);
			conicalPanel.add(new Box.Filler(new Dimension(0,0),new Dimension(0,0),new Dimension(10000,0)));
			constraints.gridx=0;
			constraints.gridy++;
			rockingPanel.add(conicalPanel,constraints);

			// The calculator dialog is created and packed once, with this dialog as its owner, and
			// kept hidden; the button only moves it and makes it visible.
			stereoDialog=new StereoCalculatorDialog(this);
			stereoDialog.pack();
			stereoDialog.setVisible(false);
			JButton stereoCalculatorButton=new JButton("Show calculator");
			stereoCalculatorButton.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						// Centres the calculator vertically on this dialog and places its left
						// edge three quarters of its own width left of this dialog's right edge.
						// With this dialog at x 100, y 50, 800 by 600, and a 400 by 300
						// calculator, it lands at x 600, y 200.
						Rectangle rp=dialog.getBounds();
						Dimension ds=stereoDialog.getSize();
						double alfa=rp.getY()+rp.getHeight()/2-ds.getHeight()/2;
						double bravo=rp.getX()+rp.getWidth()-0.75*ds.getWidth();
						stereoDialog.setLocation((int)bravo,(int)alfa);
						stereoDialog.setVisible(true);
						}
					}
				);
			constraints.gridx=0;
			constraints.gridy++;
			rockingPanel.add(stereoCalculatorButton,constraints);

			rockingPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			stereoRockingPanel.add(rockingPanel);
			}
		}

		//////////////////////////////////////////////////////////////////////////
		////////// Slabbing Display Panel
		//////////////////////////////////////////////////////////////////////////

			{
			// Slabbing page: a two-column grid of labelled controls with blank rows in between.
			slabbingPanel=new JPanel();			// Large panel for tabbed display
			slabbingPanel.setName("Preferences Dialog Slabbing Display Panel");
			slabbingPanel.setLayout(new BoxLayout(slabbingPanel,BoxLayout.PAGE_AXIS));
			{
			slabbingInner=new JPanel(new GridBagLayout());
			slabbingInner.setName("Preferences Dialog Slabbing Panel");
			slabbingInner.setBorder(new EmptyBorder(8,8,8,8));
			GridBagConstraints constraints=new GridBagConstraints();
			constraints.fill=GridBagConstraints.HORIZONTAL;
			constraints.weightx=0;
			constraints.gridx=0;
			constraints.gridy=0;


			// Empty line
			slabbingInner.add(new JLabel(" "),constraints);
			constraints.gridy++;

			// Explanatory text
			constraints.gridwidth=2;
				{
				JLabel label=new JLabel("These settings control the batch tasks created by the "+"Batch > Slabbing menu entry.");
				slabbingInner.add(label,constraints);
				constraints.gridy++;
				}
			constraints.gridwidth=1;

			// Frames per slab
			slabbingInner.add(new JLabel(" "),constraints);
			constraints.gridy++;
			constraints.gridx=0;
			JLabel label1=new JLabel("Frames per slab");
			slabbingInner.add(label1,constraints);
			constraints.gridx++;
			// At least 2 frames per slab, starting at 10, with no practical upper limit.
			framesPerSlabModel=new SpinnerNumberModel(10,2,Integer.MAX_VALUE,1);
			framesPerSlabSpinner=new PercentSpinner(framesPerSlabModel);
			framesPerSlabSpinner.setName("Preferences Dialog Slabbing FramesPerSlab Spinner");
			framesPerSlabSpinner.setToolTipText("Number of frames per slab     ");
			framesPerSlabSpinner.addChangeListener
				(
				new ChangeListener()
					{
					public void stateChanged(ChangeEvent event)
						{
						currentSettings.setInt
							(PreferenceDefaults.slabbingFramesPerSlab,framesPerSlabModel.getNumber().intValue());
						}
					}
				);
			slabbingInner.add(framesPerSlabSpinner,constraints);
			constraints.gridx++;
			constraints.weightx=1.0;
			slabbingInner.add(new JLabel(" "),constraints);
			constraints.weightx=0;

			// Frames overlap
			constraints.gridy++;
			slabbingInner.add(new JLabel(" "),constraints);
			constraints.gridy++;
			constraints.gridx=0;
			JLabel label2=new JLabel("Frames overlap between slabs     ");
			slabbingInner.add(label2,constraints);
			constraints.gridx++;
			framesOverlapModel=new SpinnerNumberModel(10,0,Integer.MAX_VALUE,1);
			framesOverlapSpinner=new PercentSpinner(framesOverlapModel);
			framesOverlapSpinner.setName("Preferences Dialog Slabbing FramesOverlap Spinner");
			framesOverlapSpinner.setToolTipText("Number of frames overlap between slabs");
			framesOverlapSpinner.addChangeListener
				(
				new ChangeListener()
					{
					public void stateChanged(ChangeEvent event)
						{
						// The overlap is stored only while it is smaller than the frames per slab.
						// With 10 frames per slab, an overlap of 9 is stored, but 10 is not, and
						// the previous overlap stays in currentSettings.
						if(framesOverlapModel.getNumber().intValue()<framesPerSlabModel.getNumber().intValue())
							currentSettings.setInt
								(PreferenceDefaults.slabbingFramesPerOverlap,
								framesOverlapModel.getNumber().intValue()
								);
						}
					}
				);
			slabbingInner.add(framesOverlapSpinner,constraints);
			constraints.weightx=0;

			// Stacking operation
			constraints.gridy++;
			slabbingInner.add(new JLabel(" "),constraints);
			constraints.gridy++;
			constraints.gridx=0;
			JLabel label3=new JLabel("Stacking operation     ");
			slabbingInner.add(label3,constraints);
			constraints.gridx++;
			String[] stackingOperations=
				{
				"PMax","DMap"
				};
			formatCombo=new JComboBox<String>(stackingOperations);
			formatCombo.setSelectedIndex(0);
			formatCombo.setName("Preferences Dialog Slabbing StackOps ComboBox");
			formatCombo.setToolTipText("Stacking operation to perform within each slab");
			formatCombo.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						// Stores the operation name itself, "PMax" or "DMap", and only while
						// loadingFlag is clear.
						if(loadingFlag==false)
							{
							String value=(String)formatCombo.getSelectedItem();
							currentSettings.setProperty(PreferenceDefaults.slabbingStackingOperation,value);
							}
						}
					}
				);
			slabbingInner.add(formatCombo,constraints);
			constraints.weightx=0;

			// How to save
			constraints.gridy++;
			slabbingInner.add(new JLabel(" "),constraints);
			constraints.gridy++;
			constraints.gridx=0;
			JLabel label4=new JLabel("How to save output images  ");
			slabbingInner.add(label4,constraints);
			constraints.gridx++;
			dispositionComboBox=new JComboBox<String>(dispositionOptions);
			dispositionComboBox.setName("Preferences Dialog Slabbing Disposition ComboBox");
			dispositionComboBox.setToolTipText("Options to save output images from slabbing");
			dispositionComboBox.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						if(loadingFlag==false)
							{
							// Finds the chosen label's index and stores the code at that index.
							// The designated-folder label and chooser are enabled only for the
							// fourth or fifth code: choosing "Save with no prefix in designated
							// folder" gives code 5 and enables them.
							String choice=(String)dispositionComboBox.getSelectedItem();
							for(int optionIndex=0; optionIndex<dispositionOptions.length; optionIndex++)
								{
								if(dispositionOptions[optionIndex].equals(choice))
									{
									int code=dispositionCodes[optionIndex];
									currentSettings.setInt
										(PreferenceDefaults.slabbingDisposalOfOutputImages,code);
									boolean enabled=
										(code==TaskEntry.DISPOSITION_FOURTH) ||
										(code==TaskEntry.DISPOSITION_FIFTH);
									designatedFolderLabel.setEnabled(enabled);
									designatedFolderChooser.setEnabled(enabled);
									}
								}
							}
						}
					}
				);
			slabbingInner.add(dispositionComboBox,constraints);
			constraints.weightx=0;

			// Designated folder
			constraints.gridy++;
			slabbingInner.add(new JLabel(" "),constraints);
			constraints.gridy++;
			constraints.gridx=0;
			designatedFolderLabel=new JLabel("Designated folder for output images  ");
			slabbingInner.add(designatedFolderLabel,constraints);
			constraints.gridx++;
			designatedFolderChooser=new ChoiceControl(mainFrame);
			designatedFolderChooser.setName("Preferences Dialog Slabbing Designated Folder Panel");
			designatedFolderChooser.setToolTipText("Designated folder to save output images in");
			designatedFolderChooser.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						// Stores the chooser's path when it fires an action, except while loading.
						if(loadingFlag==false)
							{
							String path=designatedFolderChooser.getPath();
							currentSettings.setProperty(PreferenceDefaults.slabbingDesignatedOutputFolder,path);
							}
						}
					}
				);
			slabbingInner.add(designatedFolderChooser,constraints);

			// Final spring
			constraints.gridy++;
			constraints.gridx=0;
			// The last blank row takes all extra vertical space, so the slabbing rows stay packed
			// at the top.
			constraints.weighty=1.0;
			slabbingInner.add(new JLabel(" "),constraints);

			slabbingInner.setAlignmentX(Component.LEFT_ALIGNMENT);
			slabbingInner.setAlignmentY(Component.TOP_ALIGNMENT);
			slabbingPanel.add(slabbingInner);
			}
			}

		//////////////////////////////////////////////////////////////////////////
		////////// Image Saving Panel
		//////////////////////////////////////////////////////////////////////////

			{
			imageSavingPanel=new JPanel();			// Large panel for tabbed display
			imageSavingPanel.setName("Preferences Dialog Image Saving Control Panel");
			imageSavingPanel.setLayout(new BoxLayout(imageSavingPanel,BoxLayout.PAGE_AXIS));

			// processingSettings is the image-format panel shown at the top of this page; the
			// selective reset later refills it through mainFrame.readImageFormatProperties.
			processingSettings=new ImageFormatPanel(null);
			processingSettings.setAlignmentX(Component.LEFT_ALIGNMENT);
			imageSavingPanel.add(processingSettings);
			showPrefsCheck=new JCheckBox("Show the above preferences "+"during File > Save Output Image(s)");
			showPrefsCheck.setToolTipText
				(
				"Shows these preferences in either the filechooser "+
				"or as a separate dialog during File > Save Output Image(s)."
				);
			showPrefsCheck.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						// Stored only while loadingFlag is clear.
						if(loadingFlag==false)
							currentSettings.setBoolean
								(PreferenceDefaults.showPrefsPanelDuringImageSave,showPrefsCheck.isSelected());
						}
					}
				);
			showPrefsCheck.setAlignmentX(Component.LEFT_ALIGNMENT);
			imageSavingPanel.add(new JLabel(" "));
			imageSavingPanel.add(showPrefsCheck);
			metadataCheck=new BooleanSetting("Copy metadata from source images to saved output images",AppConstants.METADATA);
			metadataCheck.setToolTipText
				(
				"Copies all EXIF data from the first source image"+
				" to any saved output image"
				);
			metadataCheck.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						// Combines the loading guard with the METADATA feature gate: outside
						// loading, ticking without the feature unticks the box and stores nothing.
						if(loadingFlag==false)
							{
							if
								(
								(metadataCheck.isSelected()==true) &&
								(MainFrame.getMainModel().isFeatureAvailable(AppConstants.METADATA)==false)
								)
								{
								metadataCheck.setSelected(false);
								return;
								}

							currentSettings.setBoolean
								(
								PreferenceDefaults.saveImagePropagateExif,metadataCheck.isSelected()
								);
							}
						}
					}
				);
			metadataCheck.setAlignmentX(Component.LEFT_ALIGNMENT);
			imageSavingPanel.add(new JLabel(" "));
			imageSavingPanel.add(metadataCheck);
			imageSavingPanel.add(new JLabel(" "));

			{
			JPanel subPanel4=new JPanel(new GridBagLayout());
			subPanel4.setName("Preferences Dialog Output Naming Panel");
			subPanel4.setBorder
				(new TitledBorder(new LineBorder(Color.GRAY),"  Output Image Names and Default Location For Saving Files"));
			GridBagConstraints subConstraints4=new GridBagConstraints();
			subConstraints4.anchor=GridBagConstraints.LINE_START;
			subConstraints4.fill=GridBagConstraints.HORIZONTAL;
			subConstraints4.weightx=0;
			subConstraints4.gridx=0;
			subConstraints4.gridy=0;

			// Template
			JLabel templatePromptLabel=new JLabel("Template  ");
			subPanel4.add(templatePromptLabel,subConstraints4);
			subConstraints4.gridx++;
			// Preset naming templates. The combo is editable, so any typed template is stored
			// exactly as entered; the presets' two leading spaces are part of the stored text.
			String[] shortProfiles=
				{
				"  {datetime} ZS {method}",
				"  {datetime} ZS {method}{ERlab}{SRlab}{CTPCTlab}{CTLEVlab}{FSFlab}",
				"  {method} {outseq:2}",
				"  {method} {mininp:4}-{maxinp}",
				"  {method} skip={FSF}{ERlab}{CTPCTlab}"
				};
			profileCombo=new JComboBox<String>(shortProfiles);
			profileCombo.setName("Preferences Dialog Output Naming Template ComboBox");
			profileCombo.setEditable(true);
			profileCombo.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						if(loadingFlag==false)
							{
							String selectedItem=profileCombo.getSelectedItem().toString();
							currentSettings.setProperty
								(PreferenceDefaults.outputImageNamingTemplate,selectedItem);
							}
						}
					}
				);
			subPanel4.add(profileCombo,subConstraints4);
			subConstraints4.gridx++;
			subConstraints4.weightx=1.0;
				{
				JLabel label2=new JLabel(" ");
				subPanel4.add(label2,subConstraints4);
				}
			subPanel4.setAlignmentX(Component.LEFT_ALIGNMENT);
			imageSavingPanel.add(subPanel4);

			// Default folder for saving
			folderStrategyPanel=new JPanel();
			folderStrategyPanel.setLayout(new BoxLayout(folderStrategyPanel,BoxLayout.LINE_AXIS));
			String[] optionNames=
				{
				"with source files","in previous folder","in specified folder"
				};
			formatCombo2=new JComboBox<String>(optionNames);
			// This listener has two roles. While loadingFlag is set it selects the combo index
			// that matches the stored strategy; otherwise it stores the strategy for the chosen
			// index. An unknown stored strategy prints an error and leaves the index at 0.
			formatCombo2.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						int bit=0;
						if(loadingFlag==true)
							{
							// Set the combo box from the stored strategy
							String strategy=currentSettings.getProperty
								(PreferenceDefaults.saveImageDefaultFolderStrategy);
							if(PreferenceDefaults.withSourceValue.equals(strategy))
								bit=0;
							else if(PreferenceDefaults.usePreviousValue.equals(strategy))
								bit=1;
							else if(PreferenceDefaults.useSpecifiedValue.equals(strategy))
								bit=2;
							else
								System.err.println("Invalid output saving strategy ="+strategy);
							// The index is changed only when it differs, so the listener run that
							// setSelectedIndex triggers during loading finds nothing to change.
							if(formatCombo2.getSelectedIndex()!=bit)
								formatCombo2.setSelectedIndex(bit);
							}
						else
							{
							// Store the strategy selected in the combo box
							bit=formatCombo2.getSelectedIndex();
							if(bit==0)
								currentSettings.setProperty
									(PreferenceDefaults.saveImageDefaultFolderStrategy,PreferenceDefaults.withSourceValue);
							else if(bit==1)
								currentSettings.setProperty
									(PreferenceDefaults.saveImageDefaultFolderStrategy,PreferenceDefaults.usePreviousValue);
							else if(bit==2)
								currentSettings.setProperty
									(PreferenceDefaults.saveImageDefaultFolderStrategy,PreferenceDefaults.useSpecifiedValue);
							else
								System.err.println("Invalid index="+bit);
							}
						// Display control values that are specific to this selection.
						outputFolderField.setVisible(bit==2);

						// On every change the combo's maximum size is set to the template combo's
						// current size, so the two stay the same width in the box layout.
						formatCombo2.setMaximumSize(profileCombo.getSize());
						}
					}
				);
			footerLabel=new JLabel("Folder ");
			folderStrategyPanel.add(footerLabel);
			folderStrategyPanel.add(formatCombo2);
			outputFolderField=new ChoiceControl(mainFrame);
			outputFolderField.setDialogTitle("Select folder for saving output images");
			folderStrategyPanel.add(outputFolderField);
			folderStrategyPanel.add(Box.createHorizontalGlue());
			folderStrategyPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			subConstraints4.gridx=0;
			subConstraints4.gridy++;
			subConstraints4.gridwidth=2;
			subConstraints4.ipady=10;
			subPanel4.add(folderStrategyPanel,subConstraints4);
			}

			}
		//////////////////////////////////////////////////////////////////////////
		////////// Updates and Stats Panel
		//////////////////////////////////////////////////////////////////////////

		JPanel updatesDisplayPanel=new JPanel();			// Large panel for tabbed display
		updatesDisplayPanel.setName("Preferences Dialog Updates Display Panel");
		updatesDisplayPanel.setLayout(new BoxLayout(updatesDisplayPanel,BoxLayout.PAGE_AXIS));
			{
			displayPanel=new JPanel(new GridBagLayout());
			displayPanel.setName("Preferences Dialog Updates Panel");
			displayPanel.setBorder(new EmptyBorder(8,8,8,8));
			{
			GridBagConstraints constraints=new GridBagConstraints();
			constraints.anchor=GridBagConstraints.LINE_START;
			constraints.fill=GridBagConstraints.HORIZONTAL;
			constraints.weightx=0;
			constraints.gridx=0;
			constraints.gridy=0;

			autoUpdateCheckBox=new JCheckBox("Automatically check for updates");
			autoUpdateCheckBox.setName("Preferences Dialog Updates Enabled Checkbox");
			autoUpdateCheckBox.setToolTipText
				(
				"<html>If checked, Zerene Stacker will access the Internet during program initialization"+
				" <br>to check for program updates.</html>"
				);
			autoUpdateCheckBox.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						currentSettings.setBoolean
							(PreferenceDefaults.updateCheckEnabled,autoUpdateCheckBox.isSelected());
						}
					}
				);
			displayPanel.add(autoUpdateCheckBox,constraints);
			constraints.gridy++;
			constraints.gridx=0;
			displayPanel.add(new JLabel("Notify me every: "),constraints);
			constraints.gridx++;
			// The update interval in days, from 0 to 100 in whole steps, starting at 1; it is
			// stored as a float.
			exposureModel=new SpinnerNumberModel(1.0,0.0,100.0,1.0);
			exposureSpinner=new PercentSpinner(exposureModel);
			exposureSpinner.setName("Preferences Dialog Update Notification Interval Spinner");
			exposureSpinner.addChangeListener
				(
				new ChangeListener()
					{
					public void stateChanged(ChangeEvent event)
						{
						float days=exposureModel.getNumber().floatValue();
						currentSettings.setFloat(PreferenceDefaults.updateIntervalInDays,days);
						}
					}
				);
			// A 100-pixel minimum width keeps the days spinner readable when the grid shrinks.
			exposureSpinner.setMinimumSize(new Dimension(100,0));
			displayPanel.add(exposureSpinner,constraints);
			constraints.gridx++;
			constraints.weightx=1.0;
				{
				JLabel label=new JLabel(" days");
				displayPanel.add(label,constraints);
				}
			constraints.weightx=0;
			constraints.gridy++;
			constraints.gridx=0;
			displayPanel.add(new JLabel(" "),constraints);
			constraints.gridy++;
			displayPanel.add(new JLabel("Last notification was"),constraints);
			constraints.gridy++;
			constraints.gridx=0;
			// Holds the last-notification text; it starts as a question mark.
			cacheSizeLabel=new JLabel("?");
			displayPanel.add(cacheSizeLabel,constraints);
			constraints.gridx++;
			constraints.gridy++;
			constraints.gridx=0;
			displayPanel.add(new JLabel("Latest known build: "),constraints);
			constraints.gridx++;
			exportField=new JTextField("9.99 Build T123412122359");
			displayPanel.add(exportField,constraints);
			constraints.gridy++;
			constraints.weightx=0;
			constraints.gridx=0;
			displayPanel.add(new JLabel(" "),constraints);
			constraints.gridy++;
			usageStatisticsCheckBox=new JCheckBox("Allow reporting of usage statistics");
			usageStatisticsCheckBox.setToolTipText
				(
				"<html>If checked, Zerene Stacker may periodically send usage statistics to Zerene Systems "+
				"<br>to aid in program development.</html>"
				);
			usageStatisticsCheckBox.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						currentSettings.setBoolean
							(PreferenceDefaults.usageStatistics,usageStatisticsCheckBox.isSelected());
						}
					}
				);
			displayPanel.add(usageStatisticsCheckBox,constraints);
			}
			displayPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			displayPanel.setAlignmentY(Component.TOP_ALIGNMENT);
			updatesDisplayPanel.add(displayPanel);
			}

		//////////////////////////////////////////////////////////////////////////
		////////// Resets Panel
		//////////////////////////////////////////////////////////////////////////

		JPanel resetsPanel=new JPanel();			// Large panel for tabbed display
		// Resets page: one button, four checkboxes, then the master reset button.
		resetsPanel.setName("Preferences Dialog Resets Display Panel");
		resetsPanel.setLayout(new BoxLayout(resetsPanel,BoxLayout.PAGE_AXIS));
		resetsPanel.setBorder(new EmptyBorder(8,8,8,8));
			{
			// The four checkboxes only store their selection as reset flags. Nothing is removed
			// until Reset selected preferences is pressed.
			resetInputOutputCheckBox=new JCheckBox("Input/Output");
			resetInputOutputCheckBox.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						currentSettings.setBoolean
							(PreferenceDefaults.resetSelectedInputOutput,resetInputOutputCheckBox.isSelected());
						}
					}
				);
			resetStackingCheckBox=new JCheckBox("Stacking");
			resetStackingCheckBox.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						currentSettings.setBoolean
							(PreferenceDefaults.resetSelectedStacking,resetStackingCheckBox.isSelected());
						}
					}
				);
			resetStackShotCheckBox=new JCheckBox("StackShot");
			resetStackShotCheckBox.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						currentSettings.setBoolean
							(PreferenceDefaults.resetSelectedStackShot,resetStackShotCheckBox.isSelected());
						}
					}
				);
			resetMultiprocessingCheckBox=new JCheckBox("Multiprocessing");
			resetMultiprocessingCheckBox.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						currentSettings.setBoolean
							(PreferenceDefaults.resetSelectedMultiprocessing,resetMultiprocessingCheckBox.isSelected());
						}
					}
				);
			JButton masterResetButton=new JButton("Master reset: to factory settings");
			masterResetButton.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						Object[] choices={"Yes, reset to factory settings","No, keep current settings"};
						// A first confirmation, with No as the default. Any answer except the
						// first choice stops here, and mainFrame.confirmReset can still stop the
						// reset afterwards.
						int response=JOptionPane.showOptionDialog
							(
							mainFrame.getDialogParent(),
							"Do you really want to reset all preferences to factory settings? "+
							"\n\nThis action is immediate and will close the application. "+
							"\nYou will have to reinitialize memory allocation on the next launch.\n ",
							"Confirm reset to factory settings",JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE,null,choices,choices[1]
							);
						if(response!=0) return;
						if(mainFrame.confirmReset()==false)
							return;

						// Saving of properties is suppressed first, then the properties file is
						// deleted. Only a successful delete goes on to the message and queueExit;
						// a failed delete shows an error and returns.
						MainFrame.setSuppressSaveProperties(true);
						if(MainFrame.getGUIPropertiesFile().delete()==false)
							{
							String errorTitle="Could not remove configuration file.";
							String error="Error: the application configuration file could not be removed.";
							JOptionPane.showMessageDialog
								(mainFrame.getDialogParent(),error,errorTitle,JOptionPane.ERROR_MESSAGE);
							return;
							}
						String errorTitle="";
						String error=
							"Configuration file successfully removed."+
							"\n\nYou must manually restart the application.";
						JOptionPane.showMessageDialog
							(mainFrame.getDialogParent(),error,errorTitle,JOptionPane.INFORMATION_MESSAGE);
						mainFrame.queueExit();
						}
					}
				);
			JButton resetSelectedButton=new JButton("Reset selected preferences");
			resetSelectedButton.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						// gather the request

						Vector<String> removePrefixes=new Vector<>();
							{
							// A project is open when the stack engine is not null. The user is
							// then warned, and any answer except the first choice cancels the
							// whole reset.
							if(mainFrame.getStackEngine()!=null)
								{
								Object[] choices={"Yes, proceed with resets","No, keep current settings"};
								int response=JOptionPane.showOptionDialog
									(
									mainFrame.getDialogParent(),
									"You have a project open, so these resets may not work properly. "+
									"\nDo you want to continue with the resets?",
									"Project is open, resets may not work properly",
									JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE,
									null,choices,choices[1]
									);
								if(response!=0) return;
								}
							}

						// Each ticked checkbox adds key prefixes to remove. With only
						// Multiprocessing ticked, just keys beginning "Multiprocessing." are
						// removed; with nothing ticked the list is empty.
						if(resetStackingCheckBox.isSelected()==true)
							{
							removePrefixes.add("AlignmentControl.");
							removePrefixes.add("DepthMapControl.");
							removePrefixes.add("Interpolator.");
							removePrefixes.add("PyramidControl.");
							removePrefixes.add("StackingControl.");
							removePrefixes.add("SkewSequence.");
							}
						if(resetInputOutputCheckBox.isSelected()==true)
							{
							removePrefixes.add("FileIO.");
							removePrefixes.add("ColorManagement.");
							removePrefixes.add("DefectMap.");
							removePrefixes.add("SaveImage.");
							removePrefixes.add("Precrop.");
							removePrefixes.add("Prerotation.");
							removePrefixes.add("Presize.");
							}
						if(resetStackShotCheckBox.isSelected()==true)
							{
							removePrefixes.add("AcquisitionSequencer.");
							}
						if(resetMultiprocessingCheckBox.isSelected()==true)
							{
							removePrefixes.add("Multiprocessing.");
							}
						// Once the prefixed keys are gone, the choosers and the image-format panel
						// are refilled from currentSettings, the result is saved, and
						// initPreferences runs, before the confirmation message appears.
						removePreferencesWithPrefixes(removePrefixes);
						// Reload controls that might be affected
						folderChooser.setPath(currentSettings.getProperty(PreferenceDefaults.newProjectSpecifiedDefaultDirectory));
						defectMaskChooser.setPathText(currentSettings.getProperty(PreferenceDefaults.currentDefectMapImageFilePath));
						watchFolderPanel.setPath(currentSettings.getProperty(PreferenceDefaults.watchDirectoryChooserLastDirectory));
						undoDirectoryChooser.setPath(currentSettings.getProperty(PreferenceDefaults.retouchingUndoDiskDirectory));
						outputFolderField.setPath(currentSettings.getProperty(PreferenceDefaults.saveImageFolderPathSpecified));
						mainFrame.readImageFormatProperties(currentSettings,processingSettings);
						saveSettings();
						initPreferences();

						JOptionPane.showMessageDialog
							(mainFrame.getDialogParent(),"Selected preferences reset.","",JOptionPane.INFORMATION_MESSAGE);
						}
					}
				);
			resetsPanel.add(resetSelectedButton);
			resetsPanel.add(resetStackingCheckBox);
			resetsPanel.add(resetInputOutputCheckBox);
			resetsPanel.add(resetMultiprocessingCheckBox);
			resetsPanel.add(resetStackShotCheckBox);
			resetsPanel.add(new JLabel(" "));
			resetsPanel.add(masterResetButton);
			}

		//////////////////////////////////////////////////////////////////////////
		////////// Cache Display Panel
		//////////////////////////////////////////////////////////////////////////

			{
			// Caching and undo page: two cache checkboxes, then the undo controls.
			this.cachePanel2=new JPanel();
			this.cachePanel2.setName("Preferences Dialog Cache Control Panel");
			this.cachePanel2.setLayout(new BoxLayout(this.cachePanel2,BoxLayout.PAGE_AXIS));
			this.cachePanel2.setBorder(new EmptyBorder(8,8,8,8));
			cacheUnalignedCheckBox=new JCheckBox("Cache unaligned screen images");
			cacheUnalignedCheckBox.setName("Preferences Dialog Cache Unaligned Checkbox");
			cacheUnalignedCheckBox.setToolTipText
				(
				"<html>If checked, redisplay of unaligned tiff images will be faster,<br>"+
				"but alignment and stacking will be slower.</html>"
				);
			cacheUnalignedCheckBox.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						currentSettings.setBoolean
							(PreferenceDefaults.unAlignedInputImagesEnabled,cacheUnalignedCheckBox.isSelected());
						}
					}
				);
			this.cachePanel2.add(cacheUnalignedCheckBox);
			cacheAlignedCheckBox=new JCheckBox("Cache aligned screen images");
			cacheAlignedCheckBox.setName("Preferences Dialog Cache Aligned Checkbox");
			cacheAlignedCheckBox.setToolTipText
				(
				"<html>If checked, redisplay of all aligned images will be faster,<br>"+
				"but alignment and stacking will be slower.</html>"
				);
			cacheAlignedCheckBox.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						currentSettings.setBoolean
							(PreferenceDefaults.alignedInputImagesEnabled,cacheAlignedCheckBox.isSelected());
						}
					}
				);
			this.cachePanel2.add(cacheAlignedCheckBox);

			this.cachePanel2.add(new JLabel(" "));
			enableUndoCheckBox=new JCheckBox("Enable Undo for retouching");
			enableUndoCheckBox.setName("Preferences Dialog Enable Undo Checkbox");
			enableUndoCheckBox.setToolTipText
				(
				"<html>Standard undo is single level (one brushstroke).  "+
				"Remove this checkmark to allow no undo's at all.<br>"+
				"This can help to avoid problems in very low memory situations.</html>"
				);
			enableUndoCheckBox.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						currentSettings.setBoolean
							(PreferenceDefaults.retouchingUndoEnabled,enableUndoCheckBox.isSelected());
						}
					}
				);

			this.cachePanel2.add(enableUndoCheckBox);
				{
				undoMemoryPanel=new JPanel();
				undoMemoryPanel.setName("Preferences Dialog Undo Maximum Memory Space Control Panel");
				undoMemoryPanel.setBorder(new EmptyBorder(0,0,0,0));
				undoMemoryPanel.setLayout(new BoxLayout(undoMemoryPanel,BoxLayout.LINE_AXIS));
				undoMemoryLabel=new JLabel("               Maximum megabytes of memory used for undo: ");
				undoMemoryPanel.add(undoMemoryLabel);
				// "#0" shows and parses whole numbers only. The tooltip says 0 means automatic.
				// Committed values are stored as long megabytes outside loading.
				DecimalFormat undoMemoryFormat=new DecimalFormat("#0");
				undoMemoryField=new JFormattedTextField(undoMemoryFormat);
				undoMemoryField.setName("Preferences Dialog Undo Maximum Memory Space Field");
				undoMemoryField.setValue(new Long(100000L));
				undoMemoryField.addPropertyChangeListener
					(
					"value",
					new PropertyChangeListener()
						{
						public void propertyChange(PropertyChangeEvent event)
							{
							if(loadingFlag==false)
								{
								long value=((Number)undoMemoryField.getValue()).longValue();
								currentSettings.setLong
									(PreferenceDefaults.retouchingUndoMaxMemoryMegabytes,value);
								}
							}
						}
					);
				undoMemoryField.setToolTipText("Maximum megabytes of memory space to be used for undo (0 = automatic).");
				setFieldWidth(undoMemoryField);
				undoMemoryLabel.setToolTipText(undoMemoryField.getToolTipText());
				undoMemoryPanel.add(undoMemoryField);
				undoMemoryPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
				undoMemoryPanel.setAlignmentY(Component.TOP_ALIGNMENT);
				this.cachePanel2.add(undoMemoryPanel);
				}
				{
				advancedUndoCheckBox=new BooleanSetting("Enable advanced undo",AppConstants.ADVANCED_UNDO);
				advancedUndoCheckBox.setName("Preferences Dialog Enable Advanced Undo Checkbox");
				advancedUndoCheckBox.setToolTipText
					(
					"Enables multi-step undo and spilling to disk."+
					"  This option cannot be changed while retouching is in progress."
					);
				// Uses the ADVANCED_UNDO feature gate without returning. Outside loading, when
				// advanced undo is turned on and no disk limit is stored yet, the disk field is
				// set to 4096, which fires its own listener and stores 4096 megabytes.
				advancedUndoCheckBox.addActionListener
					(
					new ActionListener()
						{
						public void actionPerformed(ActionEvent event)
							{
							if(loadingFlag==false)
								{
								if
									(
									(advancedUndoCheckBox.isSelected()==true) &&
									(MainFrame.getMainModel().isFeatureAvailable(AppConstants.ADVANCED_UNDO)==false)
									)
									{
									advancedUndoCheckBox.setSelected(false);
									}
								else
									{
									boolean isEnabled=advancedUndoCheckBox.isSelected();
									if
										(
										(isEnabled==true) &&
										(currentSettings.getProperty(PreferenceDefaults.retouchingUndoMaxDiskMegabytes)==null)
										)
										{
										undoDiskField.setValue(4096);
										}
									currentSettings.setBoolean
										(PreferenceDefaults.retouchingUndoAdvancedEnabled,isEnabled);
									setSlabFieldsEnabled(true);
									MainFrame.getMainModel().recordFeatureUse(AppConstants.ADVANCED_UNDO);
									}
								}
							}
						}
					);
				this.cachePanel2.add(advancedUndoCheckBox);
				}
				{
				JPanel undoDiskSpacePanel=new JPanel();
				undoDiskSpacePanel.setName("Preferences Dialog Undo Maximum Disk Space Control Panel");
				undoDiskSpacePanel.setBorder(new EmptyBorder(0,0,0,0));
				undoDiskSpacePanel.setLayout(new BoxLayout(undoDiskSpacePanel,BoxLayout.LINE_AXIS));
				undoDiskLabel=new JLabel("               Maximum megabytes on disk used for undo: ");
				undoDiskSpacePanel.add(undoDiskLabel);
				DecimalFormat undoDiskSpaceFormat=new DecimalFormat("#0");
				undoDiskField=new JFormattedTextField(undoDiskSpaceFormat);
				undoDiskField.setName("Preferences Dialog Undo Maximum Disk Space Field");
				undoDiskField.addPropertyChangeListener
					(
					"value",
					new PropertyChangeListener()
						{
						public void propertyChange(PropertyChangeEvent event)
							{
							if(loadingFlag==false)
								{
								// Stored on commit while loadingFlag is clear, including the 4096
								// seed above.
								long value=((Number)undoDiskField.getValue()).longValue();
								currentSettings.setLong
									(PreferenceDefaults.retouchingUndoMaxDiskMegabytes,value);
								}
							}
						}
					);
				undoDiskField.setToolTipText
					(
					"Maximum megabytes of disk space to be used for undo."
					);
				setFieldWidth(undoDiskField);
				undoDiskLabel.setToolTipText(undoDiskField.getToolTipText());
				undoDiskSpacePanel.add(undoDiskField);
				undoDiskSpacePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
				undoDiskSpacePanel.setAlignmentY(Component.TOP_ALIGNMENT);
				this.cachePanel2.add(undoDiskSpacePanel);
				}
				{
				JPanel undoDirectoryPanel=new JPanel();
				undoDirectoryPanel.setName("Preferences Dialog Undo Directory Control Panel");
				undoDirectoryPanel.setBorder(new EmptyBorder(0,0,0,0));
				undoDirectoryPanel.setLayout(new BoxLayout(undoDirectoryPanel,BoxLayout.LINE_AXIS));
				undoDirectoryLabel=new JLabel("               Undo directory: ");
				undoDirectoryLabel.setAlignmentY(0.5f);
				undoDirectoryPanel.add(undoDirectoryLabel);
				undoDirectoryChooser=new ChoiceControl(mainFrame);
				undoDirectoryChooser.setName("Preferences Dialog Undo Directory Panel");
				undoDirectoryChooser.setDialogTitle("Select folder for storing undo info");
				undoDirectoryChooser.setToolTipText("Specified folder to be used for storing undo info (blank = automatic).");
				undoDirectoryLabel.setToolTipText(undoDirectoryChooser.getToolTipText());
				undoDirectoryChooser.setAlignmentY(0.5f);
				undoDirectoryPanel.add(undoDirectoryChooser);
				// Caps the undo directory row by the text scale. At a zoom of 1.5 the maximum is
				// 1500 by 47 pixels: 25 times 1.5 truncates to 37, and 10 is added.
				undoDirectoryPanel.setMaximumSize
					(
					new Dimension((int)(1000f*zoomLevel),
					(int)(25f*zoomLevel)+10)
					);
				undoDirectoryPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
				undoDirectoryPanel.setAlignmentY(Component.TOP_ALIGNMENT);
				this.cachePanel2.add(undoDirectoryPanel);
				}
			}

		//////////////////////////////////////////////////////////////////////////
		////////// Color Management Panel
		//////////////////////////////////////////////////////////////////////////

			this.colorManagementPanel=new JPanel(new GridBagLayout());
			this.colorManagementPanel.setName("Preferences Dialog Color Management Control Panel");

			GridBagConstraints cmpConstraints=new GridBagConstraints();
				{
				cmpConstraints.gridx=0;
				cmpConstraints.gridy=-1;
				}
				{
				cmpConstraints.anchor=GridBagConstraints.FIRST_LINE_START;
				cmpConstraints.weighty=0.0;
				}
				cmpConstraints.weighty=0.0;
				cmpConstraints.insets=new Insets(10,10,10,10);

		this.colorManagementPanel.add(new JLabel(),cmpConstraints);
				{
				JPanel subPanel=new JPanel();
				subPanel.setName("Preferences Dialog Color Management Input Options Subpanel");
				subPanel.setLayout(new BoxLayout(subPanel,BoxLayout.PAGE_AXIS));
				subPanel.setBorder(BorderFactory.createTitledBorder("If input file does not embed a color profile"));
					{
					useExifRulesButton=new JRadioButton("Use EXIF/DCF rules");
					useExifRulesButton.setName("Preferences Dialog Color Management Input Use EXIF Info Button");
					useExifRulesButton.setToolTipText("Use EXIF tags and DCF filename conventions to identify"+
						" images using Adobe RGB profile.");
					useAssumedProfileButton=new JRadioButton("Use this profile:");
					useAssumedProfileButton.setName("Preferences Dialog Color Management Input Use Assumed Profile Button");
					useAssumedProfileButton.setToolTipText("Ignore EXIF/DCF tags and use the specified color profile.");
					ButtonGroup subgroup=new ButtonGroup();
					subgroup.add(useExifRulesButton);
					subgroup.add(useAssumedProfileButton);
					// The trailing spaces become part of the second item's text.
					String profileList[]={PreferenceDefaults.srgbProfileName,PreferenceDefaults.adobeRgbProfileName+"      "};
					this.inputProfileComboBox=new JComboBox<String>(profileList);
					this.inputProfileComboBox.setName("Preferences Dialog Color Management Input Assumed Profile Name");
					this.inputProfileComboBox.setAlignmentX(Component.LEFT_ALIGNMENT);
					// Any profile choice calls saveDisplaySettings, the same method the four radio
					// buttons below call.
					this.inputProfileComboBox.addActionListener
						(
						new ActionListener()
							{
							public void actionPerformed(ActionEvent event)
								{
								saveDisplaySettings();
								}
							}
						);

					subPanel.add(useExifRulesButton);

						{
						JPanel subPanel2=new JPanel(new GridBagLayout());
						subPanel2.setName("Preferences Dialog Input Profile Name Panel");
						subPanel2.setAlignmentX(Component.LEFT_ALIGNMENT);
						GridBagConstraints cmpConstraints2=new GridBagConstraints();
						cmpConstraints2.weightx=0.0;
						subPanel2.add(useAssumedProfileButton,cmpConstraints2);
						subPanel2.add(inputProfileComboBox,cmpConstraints2);
						cmpConstraints2.weightx=1.0;
						subPanel2.add(new JLabel(""),cmpConstraints2);
						subPanel.add(subPanel2);
						}

					this.colorManagementPanel.add(subPanel,cmpConstraints);
					}
				}
				this.colorManagementPanel.add(new JLabel(),cmpConstraints);
				JPanel subPanel=new JPanel();
				subPanel.setName("Preferences Dialog Color Management Output Options Subpanel");
				subPanel.setLayout(new BoxLayout(subPanel,BoxLayout.PAGE_AXIS));
				subPanel.setBorder(BorderFactory.createTitledBorder("Output options"));
					{
					copyProfileButton=new JRadioButton("Copy profile from input");
					copyProfileButton.setName("Preferences Dialog Color Management Output Copy From Input Button");
					copyProfileButton.setToolTipText("Copy the embedded or inferred color profile from input files.");
					unmanagedColorButton=new JRadioButton("Do not manage color");
					unmanagedColorButton.setName("Preferences Dialog Color Management Output Unmanaged Color Button");
					unmanagedColorButton.setToolTipText("Produce an output file with no embedded color profile or tags.");
					ButtonGroup subgroup=new ButtonGroup();
					subgroup.add(copyProfileButton);
					subgroup.add(unmanagedColorButton);
					subPanel.add(copyProfileButton);
					subPanel.add(unmanagedColorButton);
					this.colorManagementPanel.add(subPanel,cmpConstraints);
					// Non-zero weights make the trailing empty label take the remaining width and
					// height, so the option boxes stay at the top left.
					cmpConstraints.weightx=1.0;
					cmpConstraints.weighty=1.0;
					this.colorManagementPanel.add(new JLabel(),cmpConstraints);
					}
				cmpConstraints.gridx=1;
				this.colorManagementPanel.add(new JLabel(),cmpConstraints);
					{
					// All four colour radio buttons share one handler, and each button is in its
					// own two-button group. Every click therefore calls saveDisplaySettings.
					JRadioButton[] buttons={useExifRulesButton,useAssumedProfileButton,copyProfileButton,unmanagedColorButton};
					for(int index=0; index<buttons.length; index++)
						{
						buttons[index].addActionListener
							(
							new ActionListener()
								{
								public void actionPerformed(ActionEvent event)
									{
									saveDisplaySettings();
									}
								}
							);
						}
					}

			// Control for input-file color profiles
				{
				inputProfilesCheckBox=new BooleanSetting("Use input file profiles for ZS screen displays",AppConstants.INPUT_PROFILES);
				inputProfilesCheckBox.setToolTipText
					("Convert input pixels to sRGB for display,"+
					" honoring the input file color profile.");
				inputProfilesCheckBox.addActionListener
					(
					new ActionListener()
						{
						public void actionPerformed(ActionEvent event)
							{
							// This gate unticks the box without returning. The unticked state is
							// then stored, and useExifAndDcfRules is set true on every click.
							if
								(
								(inputProfilesCheckBox.isSelected()==true) &&
								(MainFrame.getMainModel().isFeatureAvailable(AppConstants.INPUT_PROFILES)==false)
								)
								{
								inputProfilesCheckBox.setSelected(false);
								}
							currentSettings.setBoolean
								(PreferenceDefaults.useAssumedProfile,inputProfilesCheckBox.isSelected());
							currentSettings.setBoolean
								(PreferenceDefaults.useExifAndDcfRules,true);
							if(inputProfilesCheckBox.isSelected()==true)
								MainFrame.getMainModel().recordFeatureUse(AppConstants.INPUT_PROFILES);
							}
						}
					);
				}
			cmpConstraints.gridx=0;
			this.colorManagementPanel.add(inputProfilesCheckBox,cmpConstraints);

			// Range 30 to 300, starting at 100. Outside loading every change calls
			// applyMemoryFactor.
			factorSlider=new JSlider(30,300,100);
			factorSlider.setName("Preferences Dialog Retouching Gamma Slider");
			factorSlider.addChangeListener
				(
				new ChangeListener()
					{
					public void stateChanged(ChangeEvent event)
						{
						if(loadingFlag==false)
							applyMemoryFactor();
						}
					}
				);

		gammaPanel=new ColorListener(AppConstants.ADJUSTABLE_GAMMA);
		gammaPanel.setBorder(new EmptyBorder(0,0,0,0));
			{
			gammaPanel.setLayout(new BoxLayout(gammaPanel,BoxLayout.LINE_AXIS));
			brushPicker=new BooleanSetting("Adjust display brightness while retouching",AppConstants.ADJUSTABLE_GAMMA);
			brushPicker.setName("Preferences Dialog Retouching Gamma Checkbox");
			brushPicker.setToolTipText
				("If checked, allows the display brightness to be controlled during retouching.");
			brushPicker.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						// The gate unticks without returning, so the false state is stored and the
						// slider is disabled to match.
						if
							(
							(brushPicker.isSelected()==true) &&
							(MainFrame.getMainModel().isFeatureAvailable(AppConstants.ADJUSTABLE_GAMMA)==false)
							)
							{
							brushPicker.setSelected(false);
							}
						currentSettings.setBoolean
							(PreferenceDefaults.retouchingGammaSelected,brushPicker.isSelected());
						factorSlider.setEnabled(brushPicker.isSelected());
						// Ticking applies the slider's factor at once, outside loading. Unticking
						// outside loading disables the checkbox when the main frame has a
						// controller, swaps the frame listeners, and sets retouch brightness and
						// contrast back to 1.0.
						if(brushPicker.isSelected()==true)
							{
							if(loadingFlag==false)
								applyMemoryFactor();
							MainFrame.getMainModel().recordFeatureUse(AppConstants.ADJUSTABLE_GAMMA);
							}
						else
							{
							if(loadingFlag==false)
								{
								if(mainFrame.hasController()==true)
									brushPicker.setEnabled(false);
								mainFrame.addListener(brushPicker);
								mainFrame.removeListener(factorSlider);
								mainFrame.setRetouchBrightness(1.0f);
								mainFrame.setRetouchContrast(1.0f);
								}
							}
						}
					}
				);
			// The checkbox is registered as a main frame listener at construction, before any
			// click; unticking registers it again.
			mainFrame.addListener(brushPicker);

			gammaPanel.add(brushPicker);
			gammaPanel.add(factorSlider);
			}
			cmpConstraints.gridx=0;
			this.colorManagementPanel.add(gammaPanel,cmpConstraints);

		//////////////////////////////////////////////////////////////////////////
		////////// Directories Panel
		//////////////////////////////////////////////////////////////////////////

		this.directoriesPanel=new JPanel();
		this.directoriesPanel.setName("Preferences Dialog Directories Control Panel");
		this.directoriesPanel.setLayout(new BoxLayout(this.directoriesPanel,BoxLayout.PAGE_AXIS));
		this.directoriesPanel.setBorder(new EmptyBorder(8,8,8,8));
			{
			// The four new-project choices form one button group, so exactly one can be selected;
			// each one calls saveNewProjectSettings.
			this.newProjectWithSourceButton=new JRadioButton("With source files if possible");
			this.newProjectWithSourceButton.setName("Preferences Dialog New Project With Source Button");
			this.newProjectWithSourceButton.setToolTipText("If possible, create new projects, unnamed, in same directory as first source image.");
			this.directoriesPanel.add(this.newProjectWithSourceButton);
			this.newProjectAskButton=new JRadioButton("Ask when creating");
			this.newProjectAskButton.setName("Preferences Dialog New Project Ask Where Button");
			this.newProjectAskButton.setToolTipText("Open a filechooser dialog to specify the name and location of each new project.");
			this.directoriesPanel.add(this.newProjectAskButton);
			this.newProjectTempButton=new JRadioButton("In default temp directory");
			this.newProjectTempButton.setName("Preferences Dialog New Projects In Default Directory Button");
			this.newProjectTempButton.setToolTipText("<html>Create new projects, unnamed, in the application's default temp directory:<br>&nbsp;&nbsp;&nbsp;"+ MainFrame.getApplicationTempDirectory() +"</html>");
			this.directoriesPanel.add(this.newProjectTempButton);
			this.newProjectSpecifiedButton=new JRadioButton("In specified directory");
			this.newProjectSpecifiedButton.setName("Preferences Dialog New Projects In Specified Directory Button");
			this.newProjectSpecifiedButton.setToolTipText("Create new projects unnamed, in specified directory.");
			this.directoriesPanel.add(this.newProjectSpecifiedButton);
			this.folderChooser=new ChoiceControl(mainFrame);
			this.folderChooser.setName("Preferences Dialog New Projects Directory Panel");
			this.folderChooser.setDialogTitle("Select folder where new projects will be created");
			this.directoriesPanel.add(this.folderChooser);
			ButtonGroup group=new ButtonGroup();
			JRadioButton[] buttons=
				{
				this.newProjectWithSourceButton,this.newProjectAskButton,
				this.newProjectSpecifiedButton,this.newProjectTempButton
				};
			for(int index=0; index<buttons.length; index++)
				{
				JRadioButton button=buttons[index];
				group.add(button);
				button.addActionListener
					(
					new ActionListener()
						{
						public void actionPerformed(ActionEvent event)
							{
							saveNewProjectSettings();
							}
						}
					);
				}
			}

		//////////////////////////////////////////////////////////////////////////
		////////// Memory Usage Panel
		//////////////////////////////////////////////////////////////////////////

			{
			// Memory page: intro text, buttons, physical memory, then three linked fields, where
			// editing any one recomputes the others.
			memoryPanel=new JPanel();
			memoryPanel.setName("Preferences Dialog Memory Usage Control Panel");
			memoryPanel.setLayout(new BoxLayout(memoryPanel,BoxLayout.PAGE_AXIS));
				{
				memoryPanel.setBorder
					(
					BorderFactory.createCompoundBorder
						(
						new EmptyBorder(5,5,5,5),
						BorderFactory.createCompoundBorder
							(
							BorderFactory.createLineBorder(Color.GRAY),
							new EmptyBorder(5,5,5,5)
							)
						)
					);
				}
			String introText="<html>Welcome to Zerene Stacker memory allocation! <br>"+
				" <br>"+
				"Check the numbers below, adjust them if necessary, "+
				"then press \"Accept Current Settings\".  <br>"+
				" <br>";
			JLabel introLabel=new JLabel(introText);
			memoryPanel.add(introLabel);

				{
				acceptButton=new JButton("Accept Current Settings");
				acceptButton.setName("Preferences Dialog Accept Current Memory Button");
				acceptButton.setToolTipText("Accepts current settings and closes the Preferences window.");
				acceptButton.addActionListener
					(
					new ActionListener()
						{
						public void actionPerformed(ActionEvent actionEvent)
							{
							// Reads the physical memory and allocation fields, stores them under
							// physicalMemory and the launch heap key, then runs onAccept.
							int physicalMemory=((Number)marginField.getValue()).intValue();
							currentSettings.setInt(PreferenceDefaults.physicalMemory,physicalMemory);
							int maxHeap=((Number)allocatedMemoryField.getValue()).intValue();
							String key=ComputerConfiguration.getLaunchHeapTag();
							currentSettings.setInt(key,maxHeap);
							onAccept();
							}
						}
					);
				}
				{
				actionButton=new JButton("Set Automatically");
				actionButton.setName("Preferences Dialog Memory Set Automatically Button");
				actionButton.setToolTipText("Automatically finds the maximum memory allocation for this machine.");
				actionButton.addActionListener
					(
					new ActionListener()
						{
						public void actionPerformed(ActionEvent actionEvent)
							{
							chooseMemoryAllocation();
							}
						}
					);
				}
				{
				JButton helpButton=new JButton("Help?");
				helpButton.setName("Preferences Dialog Memory Help Button");
				helpButton.setToolTipText("Pops up help text regarding memory allocation");
				helpButton.addActionListener
					(
					new ActionListener()
						{
						public void actionPerformed(ActionEvent actionEvent)
							{
							// Advice uses 100 megabytes per megapixel with integer division: an
							// allocation of 1800 reads as meeting the advice for 18 megapixels,
							// and 1479 as meeting it for 14.
							String message="<html>"+
								"The recommended memory allocation is at least <b>100 megabytes per megapixel</b>, <br>"+
								"for example 1800 megabytes to process images from an 18 megapixel camera. <br>"+
								" <br>"+
								"Larger allocations can be helpful in some cases. <br>"+
								" <br>"+
								"Smaller allocations can be used if necessary, "+
								"down to about 75 megabytes <br>per megapixel, "+
								"but this can be slower and less reliable. <br>"+
								" <br>"+
								"The allocation currently shown is "+allocatedMemoryField.getValue()+
								" megabytes. <br>"+
								"This meets the recommendation for images up to "+
								((Number)allocatedMemoryField.getValue()).intValue()/100+" megapixels. <br>"+
								" <br>"+
								"It is probably enough to handle images up to "+absoluteMaxMegapixelsField.getValue()+
								" megapixels if necessary. <br>"+
								"But if you really need to process images larger than "+
								(((Number)allocatedMemoryField.getValue()).intValue()/100)+
								" pixels, <br>"+
								"you should increase the memory allocation if possible. <br>";
							JOptionPane.showMessageDialog
								(mainFrame.getDialogParent(),message,"Memory allocation help",JOptionPane.INFORMATION_MESSAGE);
							}
						}
					);
				JPanel buttonPanel=new JPanel();
				buttonPanel.setName("Preferences dialog Memory Set Automatically Button Panel");
				buttonPanel.setBorder(new EmptyBorder(0,0,0,0));
				buttonPanel.setLayout(new BoxLayout(buttonPanel,BoxLayout.LINE_AXIS));
				buttonPanel.add(acceptButton);
				buttonPanel.add(Box.createRigidArea(new Dimension(20,0)));
				buttonPanel.add(actionButton);
				buttonPanel.add(Box.createRigidArea(new Dimension(20,0)));
				buttonPanel.add(helpButton);
				buttonPanel.add(Box.createHorizontalGlue());
				buttonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
				buttonPanel.setAlignmentY(Component.TOP_ALIGNMENT);
				memoryPanel.add(buttonPanel);
				memoryPanel.add(new JLabel(" "));
				}
			// Any value above 0 counts as detected; the same test decides the field's lock and
			// tooltip below.
			boolean physicalMemoryCanBeDetermined=(ComputerConfiguration.physicalMemoryAvailableMB()>0);
			if(physicalMemoryCanBeDetermined==true)
				memoryPanel.add(new JLabel("The amount of memory in your computer has been detected automatically."));
			else
				memoryPanel.add(new JLabel("Please check the amount of physical memory in your computer and correct it if necessary."));
			{
			JPanel panel=new JPanel();
			panel.setName("Preferences Dialog Physical Memory Control Panel");
			panel.setBorder(new EmptyBorder(0,0,0,0));
			panel.setLayout(new BoxLayout(panel,BoxLayout.LINE_AXIS));
			JLabel label=new JLabel("Megabytes of physical memory in this computer: ");
			panel.add(label);
			DecimalFormat memoryFormat=new DecimalFormat("#0");
			marginField=new JFormattedTextField(memoryFormat);
			marginField.setName("Preferences Dialog Physical Memory Field");
			marginField.setBackground(label.getBackground());
			marginField.setValue(new Integer(0));
			setFieldWidth(marginField);
			final JButton detectButton=new JButton("Detect");
			marginField.addPropertyChangeListener
				(
				"value",
				new PropertyChangeListener()
					{
					public void propertyChange(PropertyChangeEvent event)
						{
						// Any committed value is stored and hides the Detect button.
						int physicalMemory=((Number)marginField.getValue()).intValue();
						currentSettings.setInt(PreferenceDefaults.physicalMemory,physicalMemory);
						detectButton.setVisible(false);
						}
					}
				);
			String toolTip="<html>Number of megabytes of physical memory (RAM) "+
				"installed and accessible on this computer.";
			if(physicalMemoryCanBeDetermined==true)
				toolTip+="<br>On most computers, this number can be "+
				"automatically detected.";
			else
				toolTip+="<br>On PowerPC Macintosh computers, "+
					"the correct value must be entered by hand.</html>";
			marginField.setToolTipText(toolTip);
			label.setToolTipText(marginField.getToolTipText());
			panel.add(marginField);
			panel.add(Box.createRigidArea(new Dimension(8,0)));
			JButton dotButton=new JButton(".");
			dotButton.setEnabled(false);
			dotButton.setBorder(BorderFactory.createEmptyBorder());
			panel.add(dotButton);
				{
				// When memory can be detected, the field starts locked and Detect starts hidden.
				// Moving the mouse over the dot shows Detect and unlocks the field.
				if(physicalMemoryCanBeDetermined==true)
					{
					marginField.setEnabled(false);
					detectButton.setVisible(false);
					// Hovering over the dot reveals the detect button and unlocks the field
					dotButton.addMouseListener
						(
						new MouseAdapter()
							{
							@Override
							public void mouseEntered(MouseEvent arg0)
								{
								detectButton.setVisible(true);
								marginField.setEnabled(true);
								}
							@Override
							public void mouseExited(MouseEvent arg0)
								{
								}
							}
						);
					}
				}
			detectButton.setName("Preferences Dialog Physical Memory Detect Button");
			detectButton.setToolTipText
				("<html>Attempt to detect automatically the amount of "+
				"physical memory installed. <br>"+
				"Click here if you have added physical memory to your computer.");
			detectButton.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						// A result of 0 or less means detection failed and only a warning is
						// shown. Otherwise the field is set, which fires its listener to store the
						// value, then it is locked again.
						int mbInstalled=ComputerConfiguration.physicalMemoryAvailableMB();
						if(mbInstalled<=0)
							{
							JOptionPane.showMessageDialog
								(
								mainFrame.getDialogParent(),
								"<html>Cannot automatically detect amount of physical memory on this computer.<br>You must enter the proper value by hand.</html>",
								"Preparing to find maximum memory",
								JOptionPane.WARNING_MESSAGE
								);
							}
						else
							{
							detectButton.setVisible(false);
							marginField.setValue(new Integer(mbInstalled));
							marginField.setEnabled(false);
							}
						}
					}
				);
			panel.add(detectButton);
			panel.setAlignmentX(Component.LEFT_ALIGNMENT);
			panel.setAlignmentY(Component.TOP_ALIGNMENT);
			memoryPanel.add(panel);
			}
			memoryPanel.add(new JLabel(" "));
			memoryPanel.add(new JLabel("Memory allocation and maximum image size depend on each other."));
			memoryPanel.add(new JLabel("You can specify either value, and the other will adjust to match."));
			memoryPanel.add(new JLabel("Or press the \"Set Automatically\" button to find a good value for your computer."));
			memoryPanel.add(new JLabel(" "));
			{
			JPanel panel=new JPanel();
			panel.setName("Preferences Dialog Maximum Pixels Control Panel");
			panel.setBorder(new EmptyBorder(0,0,0,0));
			panel.setLayout(new BoxLayout(panel,BoxLayout.LINE_AXIS));
			JLabel label=new JLabel("Recommended maximum image size, in megapixels per image: ");
			panel.add(label);
			// One decimal place. Committed megapixels are multiplied by 100 to give megabytes:
			// 18.0 gives 1800.
			DecimalFormat pixelsFormat=new DecimalFormat("#0.0");
			paddingField=new JFormattedTextField(pixelsFormat);
			paddingField.setName("Preferences Dialog Maximum Pixels Field");
			paddingField.setValue(new Float(10f));
			setFieldWidth(paddingField);
			paddingField.addPropertyChangeListener
				(
				"value",
				new PropertyChangeListener()
					{
					public void propertyChange(PropertyChangeEvent event)
						{
						// useCache blocks re-entry. The allocation is set only when the allocation
						// listener is not already running; when it is, ready is true and this
						// listener leaves the allocation alone.
						if(!useCache)
							{
							useCache=true;
							float megapixels=((Number)paddingField.getValue()).floatValue();
							int roughMegabytes=(int)(megapixels*100f);
							if(!ready)
								allocatedMemoryField.setValue(roughMegabytes);
							useCache=false;
							}
						}
					}
				);
			paddingField.setToolTipText("Recommended maximum size of image that can be processed in the amount of memory currently allocated.");
			label.setToolTipText(paddingField.getToolTipText());
			panel.add(paddingField);
			panel.setAlignmentX(Component.LEFT_ALIGNMENT);
			panel.setAlignmentY(Component.TOP_ALIGNMENT);
			memoryPanel.add(panel);
			}
			memoryPanel.add(new JLabel("Note that the limit is determined by image size in megapixels, not by file size in megabytes."));
			{
			JPanel panel=new JPanel();
			panel.setName("Preferences Dialog Maximum Pixels Control Panel");
			panel.setBorder(new EmptyBorder(0,0,0,0));
			panel.setLayout(new BoxLayout(panel,BoxLayout.LINE_AXIS));
			JLabel label=new JLabel("Absolute maximum image size, in megapixels per image: ");
			panel.add(label);
			DecimalFormat pixelsFormat=new DecimalFormat("#0.0");
			absoluteMaxMegapixelsField=new JFormattedTextField(pixelsFormat);
			absoluteMaxMegapixelsField.setName("Preferences Dialog Maximum Pixels Field");
				absoluteMaxMegapixelsField.setBackground(label.getBackground());
			absoluteMaxMegapixelsField.setValue(new Float(10f));
			setFieldWidth(absoluteMaxMegapixelsField);
				absoluteMaxMegapixelsField.setBorder(BorderFactory.createEmptyBorder());
			absoluteMaxMegapixelsField.addPropertyChangeListener
				(
				"value",
				new PropertyChangeListener()
					{
					public void propertyChange(PropertyChangeEvent event)
						{
						// suppressEvents blocks re-entry and stops the allocation listener from
						// writing back into this field. The allocation is roughly 72 megabytes per
						// megapixel plus 39: 20.0 gives (int)(1440+34)+5, which is 1479.
						if(!suppressEvents)
							{
							suppressEvents=true;
							float megapixels=((Number)absoluteMaxMegapixelsField.getValue()).floatValue();
							int roughMegabytes=(int)(megapixels*72f+4f+30f)+5;
							if(!ready)
								allocatedMemoryField.setValue(roughMegabytes);
							suppressEvents=false;
							}
						}
					}
				);
			absoluteMaxMegapixelsField.setToolTipText("Absolute maximum size of image that can be processed in the amount of memory currently allocated.");
			label.setToolTipText(absoluteMaxMegapixelsField.getToolTipText());
			panel.add(absoluteMaxMegapixelsField);
			panel.setAlignmentX(Component.LEFT_ALIGNMENT);
			panel.setAlignmentY(Component.TOP_ALIGNMENT);
			memoryPanel.add(panel);
			}
			memoryPanel.add(new JLabel(" "));
			{
			JPanel panel=new JPanel();
			panel.setName("Preferences Dialog Allocated Memory Control Panel");
			panel.setBorder(new EmptyBorder(0,0,0,0));
			panel.setLayout(new BoxLayout(panel,BoxLayout.LINE_AXIS));
			JLabel label=new JLabel("Megabytes of memory currently allocated for "+
					ComputerConfiguration.getJavaBits()+"-bit Zerene Stacker: ");
			panel.add(label);
			DecimalFormat memoryFormat=new DecimalFormat("#0");
			allocatedMemoryField=new JFormattedTextField(memoryFormat);
			allocatedMemoryField.setName("Preferences Dialog Allocated Memory Field");
			allocatedMemoryField.setValue(new Integer(0));
			setFieldWidth(allocatedMemoryField);
			allocatedMemoryField.addPropertyChangeListener
				(
				"value",
				new PropertyChangeListener()
					{
					public void propertyChange(PropertyChangeEvent event)
						{
						// ready marks this listener as running, so the revert setValue below and
						// updates coming back from the other fields are ignored. Outside loading
						// memoryLoaded is set, and validateMemory can send the field back to
						// lastAllocatedMemory.
						if(!ready)
							{
							ready=true;
							int memory=((Number)allocatedMemoryField.getValue()).intValue();
							String key=ComputerConfiguration.getLaunchHeapTag();
							currentSettings.setInt(key,memory);
							if(!loadingFlag)
								{
								memoryLoaded=true;
								if(!validateMemory())
									{
									allocatedMemoryField.setValue(lastAllocatedMemory);
									memory=lastAllocatedMemory;
									}
								}
							lastAllocatedMemory=memory;
							// The absolute maximum is the inverse formula cut to one decimal: 1479
							// gives (1479-34)/72 = 20.06, which becomes 200 tenths and shows 20.0.
							// It is skipped when the change came from that field.
							if(!suppressEvents)
								absoluteMaxMegapixelsField.setValue
									((int)((memory-4f-30f)/72f*10.0)/10f);
							// The recommended size is the allocation divided by 100 with integer
							// division, so 1479 gives 14.0. It is skipped when the change came
							// from that field.
							if(!useCache)
								{
								int roughMegabytes=(int)memory;
								float megapixels=(float)(roughMegabytes/100);
								paddingField.setValue(megapixels);
								}
							ready=false;
							}
						}
					}
				);
			String toolTip="<html>This is the nominal amount of memory "+
				"to be allocated for the next normal run of Zerene Stacker.<br>"+
				"If this amount cannot be obtained, or if the program is launched "+
				"in \"safe\" mode,<br>then the next run may actually get less.";
			// The 32-bit range note is added only when ComputerConfiguration reports 32 bits.
			if(ComputerConfiguration.getJavaBits()==32)
				toolTip+="<br>The maximum possible allocation for 32-bit Zerene Stacker "+
					"varies from one computer to another.<br>It is typically "+
					"in the range of 1200 to 1600 MB.";
			toolTip+="<br></html>";
			allocatedMemoryField.setToolTipText(toolTip);
			label.setToolTipText(allocatedMemoryField.getToolTipText());
			panel.add(allocatedMemoryField);
			panel.setAlignmentX(Component.LEFT_ALIGNMENT);
			panel.setAlignmentY(Component.TOP_ALIGNMENT);
			memoryPanel.add(panel);
			}
			memoryPanel.add(new JLabel(" "));
			}

		//////////////////////////////////////////////////////////////////////////
		////////// Multiprocessing Panel
		//////////////////////////////////////////////////////////////////////////

			multiprocessingPanel=new JPanel();
			// Multiprocessing page: two radio buttons in one group, the core count spinner, and
			// the overlap I/O checkbox.
			multiprocessingPanel.setName("Preferences Dialog Multiprocessing Control Panel");
			multiprocessingPanel.setLayout(new BoxLayout(multiprocessingPanel,BoxLayout.PAGE_AXIS));
			multiprocessingPanel.setBorder(new EmptyBorder(8,8,8,8));
				{
				useAllCoresButton=new JRadioButton("Use all available cores / processors");
				useAllCoresButton.setName("Preferences Dialog Use All Cores Button");
				useAllCoresButton.setToolTipText("Use maximum possible computational threads.");
				useAllCoresButton.addActionListener
					(
					new ActionListener()
						{
						public void actionPerformed(ActionEvent event)
							{
							// All cores disables the count spinner; a specific count enables it.
							// Each button stores the matching useAllCores flag.
							manualMemorySpinner.setEnabled(false);
							currentSettings.setBoolean(PreferenceDefaults.useAllCores,true);
							}
						}
					);
				multiprocessingPanel.add(useAllCoresButton);
				useSpecifiedCoresButton=new JRadioButton("Use specific number of cores / processors");
				useSpecifiedCoresButton.setName("Preferences Dialog Use Specified Cores Button");
				useSpecifiedCoresButton.setToolTipText("Use a specified number of computational threads.");
				useSpecifiedCoresButton.addActionListener
					(
					new ActionListener()
						{
						public void actionPerformed(ActionEvent event)
							{
							manualMemorySpinner.setEnabled(true);
							currentSettings.setBoolean(PreferenceDefaults.useAllCores,false);
							}
						}
					);
				multiprocessingPanel.add(useSpecifiedCoresButton);
				// manualMemoryModel holds the core count, from 1 up to the processor count,
				// starting at the processor count; it is stored only while loadingFlag is clear.
				manualMemoryModel=new SpinnerNumberModel(ParallelExecutor.getProcessorCount(),1,ParallelExecutor.getProcessorCount(),1);
				manualMemorySpinner=new PercentSpinner(manualMemoryModel);
				manualMemorySpinner.setName("Preferences Dialog Specified Cores Spinner");
				manualMemorySpinner.setMaximumSize(new Dimension(60,20));
				manualMemorySpinner.setAlignmentX(Component.LEFT_ALIGNMENT);
				manualMemorySpinner.addChangeListener
					(
					new ChangeListener()
						{
						public void stateChanged(ChangeEvent event)
							{
							if(loadingFlag==false)
								{
								int memory=manualMemoryModel.getNumber().intValue();
								currentSettings.setInt(PreferenceDefaults.selectedNumberOfCores,memory);
								}
							}
						}
					);
				multiprocessingPanel.add(manualMemorySpinner);
					{
					ButtonGroup group=new ButtonGroup();
					group.add(useAllCoresButton);
					group.add(useSpecifiedCoresButton);
					}

			// Overlap I/O
			{
			overlapIoCheckBox=new BooleanSetting("Overlap I/O with computation if possible",AppConstants.OVERLAP_IO);
			overlapIoCheckBox.setName("Preferences Dialog Overlap IO Checkbox");
			overlapIoCheckBox.setToolTipText("Increase processing speed by overlapping I/O with computation if there is sufficient memory.");
			overlapIoCheckBox.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						// Feature gate for OVERLAP_IO: ticking without the feature unticks and
						// returns, and every accepted click is recorded.
						if
							(
							(overlapIoCheckBox.isSelected()==true) &&
							(MainFrame.getMainModel().isFeatureAvailable(AppConstants.OVERLAP_IO)==false)
							)
							{
							overlapIoCheckBox.setSelected(false);
							return;
							}
						currentSettings.setBoolean(PreferenceDefaults.overlapIoIfPossible,overlapIoCheckBox.isSelected());
						MainFrame.getMainModel().recordFeatureUse(AppConstants.OVERLAP_IO);
						}
					}
				);
			}
			multiprocessingPanel.add(new JLabel(" "));
			multiprocessingPanel.add(overlapIoCheckBox);

			}

		//////////////////////////////////////////////////////////////////////////
		////////// Look and Feel Panel
		//////////////////////////////////////////////////////////////////////////

			this.lookAndFeelOuter=new JPanel(new BorderLayout());
			this.lookAndFeelOuter.setName("Preferences Dialog Look And Feel Panel");
			this.lookAndFeelOuter.setBorder(new EmptyBorder(8,8,8,8));

			this.lookAndFeelInner=new JPanel();
			this.lookAndFeelInner.setLayout(new BoxLayout(this.lookAndFeelInner,BoxLayout.PAGE_AXIS));
			this.lookAndFeelScroller=new JScrollPane(this.lookAndFeelInner);
			this.lookAndFeelScroller.setMaximumSize(new Dimension(1000,350));
			this.lookAndFeelOuter.add(this.lookAndFeelScroller,BorderLayout.CENTER);
			this.lookAndFeelOuter.setPreferredSize(new Dimension(5,5));

			// Change of look and feel does not happen instantly.
			this.lookAndFeelInner.add(new JLabel(" Changing the Look & Feel requires restarting the application"));

			JPanel buttonsPanel=new JPanel();
			buttonsPanel.setName("Preferences Dialog Look And Feel Buttons Panel");
			buttonsPanel.setLayout(new BoxLayout(buttonsPanel,BoxLayout.PAGE_AXIS));
			buttonsPanel.setBorder(new EmptyBorder(0,15,8,8));
			this.javaLookAndFeelButton=new JRadioButton("Java cross-platform Look & Feel");
			this.javaLookAndFeelButton.setName("Preferences Dialog Use Java Look And Feel Button");
			this.javaLookAndFeelButton.setToolTipText("Uses the Java default 'Metal' cross-platform look and feel.");
			this.javaLookAndFeelButton.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						// The three look-and-feel buttons share one group and store the names
						// "JavaDefault", "JavaDarkMode" and "SystemNative".
						currentSettings.setProperty(PreferenceDefaults.lookAndFeel,"JavaDefault");
						}
					}
				);
			buttonsPanel.add(javaLookAndFeelButton);
			this.darkModeButton=new JRadioButton("Java cross-platform Dark Mode");
			this.darkModeButton.setName("Preferences Dialog Use Java Look And Feel Dark Mode Button");
			this.darkModeButton.setToolTipText("Uses the Java 'Metal' cross-platform look and feel with dark mode theme.");
			this.darkModeButton.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						currentSettings.setProperty(PreferenceDefaults.lookAndFeel,"JavaDarkMode");
						}
					}
				);
			buttonsPanel.add(darkModeButton);
				{
				this.nativeLookAndFeelButton=new JRadioButton("Native Look & Feel");
				this.nativeLookAndFeelButton.setName("Preferences Dialog Use System Native Look And Feel Button");
				this.nativeLookAndFeelButton.setToolTipText("Use the native Look & Feel of this computer.");
				this.nativeLookAndFeelButton.addActionListener
					(
					new ActionListener()
						{
						public void actionPerformed(ActionEvent event)
							{
							currentSettings.setProperty(PreferenceDefaults.lookAndFeel,"SystemNative");
							}
						}
					);
				buttonsPanel.add(this.nativeLookAndFeelButton);
				}
			{
			ButtonGroup group=new ButtonGroup();
			group.add(this.javaLookAndFeelButton);
			group.add(this.darkModeButton);
			group.add(this.nativeLookAndFeelButton);
			}
			this.nativeFileChooserCheckBox=new JCheckBox("Use system native File Choosers if possible");
			this.nativeFileChooserCheckBox.setName("Preferences Dialog Use System Native File Chooser Checkbox");
			this.nativeFileChooserCheckBox.setToolTipText("Use system native File Chooser dialog instead of JFileChooser, where possible.");
			this.nativeFileChooserCheckBox.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						currentSettings.setBoolean
							(PreferenceDefaults.useSystemNativeFileChooserIfPossible,nativeFileChooserCheckBox.isSelected());
						}
					}
				);
			buttonsPanel.add(nativeFileChooserCheckBox);
			this.augmentFileChooserCheckBox=new JCheckBox("Augment any JFileChooser dialogs that are used");
			this.augmentFileChooserCheckBox.setName("Preferences Dialog Use Augmented File Chooser Checkbox");
			this.augmentFileChooserCheckBox.setToolTipText("Display input image or output controls within the dialog box when opening or saving image files.");
			this.augmentFileChooserCheckBox.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						currentSettings.setBoolean
							(PreferenceDefaults.augmentJFileChoosersIfAny,augmentFileChooserCheckBox.isSelected());
						}
					}
				);
			buttonsPanel.add(augmentFileChooserCheckBox);
			this.lookAndFeelInner.add(buttonsPanel);

			// Intermediate output
			this.intervalPanel=new ColorListener(AppConstants.INTERMEDIATE_OUTPUT);
			this.intervalPanel.setName("Preferences Dialog Intermediate Output Interval Panel");
			{
			this.intervalPanel.setLayout(new BoxLayout(this.intervalPanel,BoxLayout.LINE_AXIS));
			intervalCheck=new BooleanSetting("Set output display interval when stacking                  ",AppConstants.INTERMEDIATE_OUTPUT);
			intervalCheck.setToolTipText("Limits intermediate output to make stacking faster.");
			intervalCheck.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						// Feature gate for INTERMEDIATE_OUTPUT. An accepted click stores the flag
						// and enables or disables the interval field and its seconds label to
						// match.
						if
							(
							(intervalCheck.isSelected()==true) &&
							(MainFrame.getMainModel().isFeatureAvailable(AppConstants.INTERMEDIATE_OUTPUT)==false)
							)
							{
							intervalCheck.setSelected(false);
							return;
							}
						currentSettings.setBoolean
							(PreferenceDefaults.selectIntermediateOutputRestriction,intervalCheck.isSelected());
						MainFrame.getMainModel().recordFeatureUse(AppConstants.INTERMEDIATE_OUTPUT);
						PreferencesDialog.this.cropField.setEnabled(intervalCheck.isSelected());
						cropLabel.setEnabled(intervalCheck.isSelected());
						}
					}
				);
			this.intervalPanel.add(intervalCheck);
			}

				{
				NumberFormat nf=NumberFormat.getInstance();
					{
					nf.setMaximumFractionDigits(1);
					}
				// One decimal place. Committed values are stored as floats under
				// showIntermediateOutputInterval.
				cropField=new JFormattedTextField(nf);
				cropField.setName("Preferences Dialog Intermediate Output Interval Field");
				cropField.setToolTipText("Intermediate output will be shown no more often than this value.");
				cropField.setValue(new Float(99999f));
				cropField.addPropertyChangeListener
					(
					"value",
					new PropertyChangeListener()
						{
						public void propertyChange(PropertyChangeEvent event)
							{
							float value=((Number)cropField.getValue()).floatValue();
							currentSettings.setFloat
								(PreferenceDefaults.showIntermediateOutputInterval,value);
							}
						}
					);
				cropField.addPropertyChangeListener
					(
					"enabled",
					new PropertyChangeListener()
						{
						public void propertyChange(PropertyChangeEvent event)
							{
							}
						}
					);
				intervalPanel.add(cropField);
				}

				{
				cropLabel=new JLabel(" seconds               ");
				this.intervalPanel.add(cropLabel);
				}
			sizeCheckBoxAndField(intervalCheck,cropField);
			this.intervalPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			this.lookAndFeelInner.add(this.intervalPanel);

			// Reset screen layout for each project
			resetLayoutCheck=new JCheckBox("Reset layout for each project");
			resetLayoutCheck.setName("Preferences Dialog Reset Layout For Each Project Checkbox");
			resetLayoutCheck.setToolTipText("Automatically sets side-by-side layout with images fit to windows.");
			resetLayoutCheck.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent e)
						{
						// Both reset checkboxes call applyAutoFlags and do not store anything in
						// their own listeners.
						applyAutoFlags();
						}
					}
				);
			lookAndFeelInner.add(resetLayoutCheck);

			// Reset display scale for each project
			resetScaleCheck=new JCheckBox("Reset display scale for each project");
			resetScaleCheck.setName("Preferences Dialog Reset Display Scale For Each Project Checkbox");
			resetScaleCheck.setToolTipText("Automatically sets display scale so that images fit to windows.");
			resetScaleCheck.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent e)
						{
						applyAutoFlags();
						}
					}
				);
			lookAndFeelInner.add(resetScaleCheck);

			this.hidpiPanel=new JPanel();
			this.hidpiPanel.setName("Preferences Dialog HiDPI Pixel Factor Panel");
			this.hidpiPanel.setLayout(new BoxLayout(this.hidpiPanel,BoxLayout.LINE_AXIS));
			hidpiCheck=new JCheckBox("Force pixel replication factor for HiDPI display           ");
			hidpiCheck.setToolTipText
				(
				"<html>Enables smoother images on high DPI displays such as"+
				" Apple Retina,<br>"+
				"by forcing the use of a specified pixel replication factor."+
				"  A typical value is 2.</html>"
				);
			this.hidpiCheck.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						// The flag is stored, and the factor field and its label are enabled to
						// match.
						currentSettings.setBoolean
							(PreferenceDefaults.forceHiDpiDisplayPixelFactor,hidpiCheck.isSelected());
						PreferencesDialog.this.gainField.setEnabled(hidpiCheck.isSelected());
						gainLabel.setEnabled(hidpiCheck.isSelected());
						}
					}
				);
			this.hidpiPanel.add(hidpiCheck);
				{
				NumberFormat nf=NumberFormat.getInstance();
					{
					nf.setMaximumFractionDigits(5);
					}
				gainField=new JFormattedTextField(nf);
				gainField.setName("Preferences Dialog HDPI Pixel Factor Field");
				gainField.setToolTipText("HDPI pixel replication factor.");
					{
					gainField.setValue(new Float(9.125f));
					}
				gainField.addPropertyChangeListener
					(
					"value",
					new PropertyChangeListener()
						{
						public void propertyChange(PropertyChangeEvent event)
							{
							// Committed factors are stored as floats with up to five decimal
							// places.
							float value=((Number)gainField.getValue()).floatValue();
							currentSettings.setFloat
								(PreferenceDefaults.hiDpiDisplayPixelFactor,value);
							}
						}
					);
				gainField.addPropertyChangeListener
					(
					"enabled",
					new PropertyChangeListener()
						{
						public void propertyChange(PropertyChangeEvent event)
							{
							}
						}
					);
				this.hidpiPanel.add(gainField);
				}

				{
				this.gainLabel=new JLabel("                       ");
				this.hidpiPanel.add(gainLabel);
				}
			sizeCheckBoxAndField(hidpiCheck,gainField);
			this.hidpiPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			this.lookAndFeelInner.add(this.hidpiPanel);

			this.fontScalePanel=new JPanel();
			this.fontScalePanel.setName("Preferences Dialog Font Scale Factor Panel");
			this.fontScalePanel.setLayout(new BoxLayout(this.fontScalePanel,BoxLayout.LINE_AXIS));
			fontScaleCheck=new JCheckBox("Force scaling of menus and other text by this factor   ");
			fontScaleCheck.setToolTipText("<html>Increases the font size of all text elements.  2.0 means twice"+
				" as big.</html>");
			this.fontScaleCheck.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						// Font scaling uses the same enable pattern: the flag is stored, and the
						// field and its label follow the checkbox.
						currentSettings.setBoolean
							(PreferenceDefaults.forceFontsScale,fontScaleCheck.isSelected());
						PreferencesDialog.this.fontScaleField.setEnabled(fontScaleCheck.isSelected());
						fontScaleLabel.setEnabled(fontScaleCheck.isSelected());
						}
					}
				);
			this.fontScalePanel.add(fontScaleCheck);
				{
				NumberFormat nf=NumberFormat.getInstance();
					{
					nf.setMaximumFractionDigits(2);
					}
				fontScaleField=new JFormattedTextField(nf);
				fontScaleField.setName("Preferences Dialog Font Scale Factor Field");
				fontScaleField.setToolTipText("Scale value for text fonts.");
					{
					fontScaleField.setValue(new Float(99999f));
					}
				fontScaleField.addPropertyChangeListener
					(
					"value",
					new PropertyChangeListener()
						{
						public void propertyChange(PropertyChangeEvent event)
							{
							// Values below 1 are raised to 1. Entering 0.5 sets the field to 1,
							// which fires this listener again; that run stores 1 and makes no
							// further change.
							float value=((Number)fontScaleField.getValue()).floatValue();
							if(value<1f)
								{
								value=1f;
								fontScaleField.setValue(value);
								}
							currentSettings.setFloat
								(PreferenceDefaults.fontsScale,value);
							}
						}
					);
				fontScaleField.addPropertyChangeListener
					(
					"enabled",
					new PropertyChangeListener()
						{
						public void propertyChange(PropertyChangeEvent event)
							{
							}
						}
					);
				this.fontScalePanel.add(fontScaleField);
				}

				{
				this.fontScaleLabel=new JLabel("                       ");
				this.fontScalePanel.add(this.fontScaleLabel);
				}
			sizeCheckBoxAndField(fontScaleCheck,fontScaleField);
			this.fontScalePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			this.lookAndFeelInner.add(this.fontScalePanel);

			// Auto maximize
			autoMaximizeCheck=new JCheckBox("Automatically maximize on Stereo > Start Preview");
			this.autoMaximizeCheck.setName("Preferences Dialog Auto Maximize On Stereo Preview Box");
			this.autoMaximizeCheck.setToolTipText("Automatically maximizes the window when Stereo Preview is started.");
			this.autoMaximizeCheck.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						// This and the following checkboxes each store their selection directly
						// under one key, with no confirmation or loading check.
						currentSettings.setBoolean
							(PreferenceDefaults.autoMaximizeOnStereoPreview,autoMaximizeCheck.isSelected());
						}
					}
				);
			this.lookAndFeelInner.add(this.autoMaximizeCheck);

			// Sound on Ignore
			this.soundOnIgnoreCheck=new JCheckBox("Make sound when input is ignored");
			this.soundOnIgnoreCheck.setName("Preferences Dialog Make sound On Input Ignored Box");
			this.soundOnIgnoreCheck.setToolTipText
				("Notifies user when mouse or keyboard input is ignored because the program is busy.");
			soundOnIgnoreCheck.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						currentSettings.setBoolean
							(
							PreferenceDefaults.makeSoundOnIgnoredInputEvent,soundOnIgnoreCheck.isSelected()
							);
						}
					}
				);
			this.lookAndFeelInner.add(this.soundOnIgnoreCheck);

			// Sound on Save Complete
			this.soundOnSaveCheck=new JCheckBox("Use sound, not popup, when output image save is completed");
			this.soundOnSaveCheck.setName("Preferences Dialog Make Sound On Save Completion Checkbox");
			this.soundOnSaveCheck.setToolTipText
				("Notifies user by sound instead of popup window, "+
				"when saving an output image is completed.");
			this.soundOnSaveCheck.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						currentSettings.setBoolean
							(PreferenceDefaults.beepOnSaveCompletion,soundOnSaveCheck.isSelected());
						}
					}
				);
			this.lookAndFeelInner.add(this.soundOnSaveCheck);

			// Disable zoom with spacebar+
			this.disableZoomSpacebarCheckBox=new JCheckBox("Disable image zooming by spacebar + mousewheel");
			this.disableZoomSpacebarCheckBox.setName("Preferences Dialog Disable Image Zooming By Spacebar And Mousewheel Checkbox");
			this.disableZoomSpacebarCheckBox.setToolTipText
				("Disables changing image scale factor by mousewheel, when spacebar is held down.");
			this.disableZoomSpacebarCheckBox.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						currentSettings.setBoolean
							(
							PreferenceDefaults.disableZoomBySpaceAndMousewheel,
							disableZoomSpacebarCheckBox.isSelected()
							);
						}
					}
				);
			this.lookAndFeelInner.add(this.disableZoomSpacebarCheckBox);

			// Default to pan tool for stereo previewing
			this.handCursorCheck=new JCheckBox("Default to hand cursor (pan/zoom tool) when stereo previewing");
			this.handCursorCheck.setName
				("Preferences Dialog Default Hand Cursor When Stereo Previewing Checkbox");
			this.handCursorCheck.setToolTipText
				("Allows pan and zoom with mouse, no spacebar needed, when stereo previewing.");
			this.handCursorCheck.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						currentSettings.setBoolean
							(
							PreferenceDefaults.defaultToPanToolWhenStereoPreviewing,
							handCursorCheck.isSelected()
							);
						}
					}
				);
			this.lookAndFeelInner.add(this.handCursorCheck);

			// Safer screen draw
			this.safeDrawCheck=new JCheckBox("Use safer method to draw screen images");
			this.safeDrawCheck.setName("Preferences Dialog Set Pixels With Draw Image Checkbox");
			this.safeDrawCheck.setToolTipText
				("Uses safer but potentially slower method to draw screen images.");
			this.safeDrawCheck.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						currentSettings.setBoolean
							(PreferenceDefaults.setPixelsWithDrawImage,safeDrawCheck.isSelected());
						}
					}
				);
			this.lookAndFeelInner.add(this.safeDrawCheck);

			// Trialling strategy
			this.silentTrialCheck=new JCheckBox("Silently start trials of Pro-only features.");
			this.silentTrialCheck.setName("Preferences Dialog Silently Start Trial Pro Checkbox");
			this.silentTrialCheck.setToolTipText
				("Do not ask for confirmation when starting trial of a Pro-only feature.");
			this.silentTrialCheck.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						currentSettings.setBoolean
							(
							PreferenceDefaults.proFeaturesSilentlyBeginTrial,
							silentTrialCheck.isSelected()
							);
						}
					}
				);
			this.lookAndFeelInner.add(this.silentTrialCheck);

			// Unlicensed features hiding strategy
			this.hideUnlicensedCheck=new JCheckBox("Hide unlicensed features after trial period has expired.");
			this.hideUnlicensedCheck.setName("Preferences Dialog Hide Unlicensed Features Checkbox");
			this.hideUnlicensedCheck.setToolTipText("Hides features not provided by Personal and Student licenses.");
			this.hideUnlicensedCheck.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						currentSettings.setBoolean
							(PreferenceDefaults.hideUnlicensedFeatures,hideUnlicensedCheck.isSelected());
						}
					}
				);
			this.lookAndFeelInner.add(this.hideUnlicensedCheck);

			// Hide StackShot item
			this.hideStackShotCheck=new JCheckBox("Always hide Tools > StackShot menu item.");
			this.hideStackShotCheck.setName("Preferences Dialog Hide StackShot Menu Item Checkbox");
			this.hideStackShotCheck.setToolTipText("Controls whether Tools > StackShot item is shown in the menus.");
			this.hideStackShotCheck.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						// Stored inverted: ticking hide stores false under showStackShotMenuItem.
						currentSettings.setBoolean
							(PreferenceDefaults.showStackShotMenuItem,!hideStackShotCheck.isSelected());
						}
					}
				);
			this.lookAndFeelInner.add(this.hideStackShotCheck);

			// Confirm for StackShot
			this.stackShotConfirmCheck=new JCheckBox("Show confirmation dialog when Tools > StackShot is selected.");
			this.stackShotConfirmCheck.setName("Preferences Dialog Show StackShot Confirmation Checkbox");
			this.stackShotConfirmCheck.setToolTipText
				(
				"Controls whether a confirmation dialog is displayed when Tools > StackShot is selected."
				);
			this.stackShotConfirmCheck.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						currentSettings.setBoolean
							(PreferenceDefaults.showStackShotMenuConfirmation,stackShotConfirmCheck.isSelected());
						}
					}
				);
			this.lookAndFeelInner.add(this.stackShotConfirmCheck);

			// Confirm close of modified project
			this.modifiedConfirmCheck=new JCheckBox("Show confirmation dialog when modified project is closed.");
			this.modifiedConfirmCheck.setName("Preferences Dialog Show Modified Project Confirmation Checkbox");
			this.modifiedConfirmCheck.setToolTipText
				(
				"Controls whether a confirmation dialog is displayed when a modified project is closed."
				);
			this.modifiedConfirmCheck.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						currentSettings.setBoolean
							(PreferenceDefaults.confirmCloseOfModifiedProject,modifiedConfirmCheck.isSelected());
						}
					}
				);
			this.lookAndFeelInner.add(this.modifiedConfirmCheck);

			// Confirm close if unsaved output
			this.unsavedConfirmCheck=new JCheckBox("Show confirmation dialog if output images have not been saved.");
			this.unsavedConfirmCheck.setName("Preferences Dialog Show Unsaved Outputs Confirmation Checkbox");
			this.unsavedConfirmCheck.setToolTipText
				(
				"Controls whether a confirmation dialog is displayed when a project is closed "+
				"that has unsaved output images."
				);
			this.unsavedConfirmCheck.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						currentSettings.setBoolean
							(PreferenceDefaults.confirmCloseIfUnsavedOutputs,unsavedConfirmCheck.isSelected());
						}
					}
				);
			this.lookAndFeelInner.add(this.unsavedConfirmCheck);

			// Splash screen control
			this.splashCheck=new JCheckBox("Suppress splash screen on launch.");
			this.splashCheck.setName("Preferences Dialog Suppress Splash Screen Checkbox");
			this.splashCheck.setToolTipText
				(
				"Controls whether a splash screen is displayed when Zerene Stacker is launched."
				);
			this.splashCheck.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						currentSettings.setBoolean
							(
							PreferenceDefaults.suppressSplashScreen,
							splashCheck.isSelected()
							);
						}
					}
				);
			this.lookAndFeelInner.add(this.splashCheck);

			// Memory hinting control
			this.memoryHintCheck=new JCheckBox("Suppress memory allocation hints.");
			this.memoryHintCheck.setName("Preferences Dialog Suppress Memory Allocation Hints Checkbox");
			this.memoryHintCheck.setToolTipText
				(
				"Controls whether hints are provided when significantly "+
				"less than 100 MB per megapixel is available."
				);
			this.memoryHintCheck.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						currentSettings.setBoolean
							(
							PreferenceDefaults.suppressMemoryAllocationHints,
							memoryHintCheck.isSelected()
							);
						}
					}
				);
			this.lookAndFeelInner.add(this.memoryHintCheck);

			// Include show memory in menus
			this.includeMemoryCheck=new JCheckBox("Include Help > Show Memory Usage in menus.");
			this.includeMemoryCheck.setName("Preferences Dialog Include Help Show Memory In Menus Checkbox");
			this.includeMemoryCheck.setToolTipText
				(
				"Controls whether \"Show memory usage...\" is shown in the Help menu"
				);
			this.includeMemoryCheck.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent event)
						{
						currentSettings.setBoolean
							(
							PreferenceDefaults.includeHelpShowMemoryInMenus,
							includeMemoryCheck.isSelected()
							);
						}
					}
				);
			this.lookAndFeelInner.add(this.includeMemoryCheck);

		//////////////////////////////////////////////////////////////////////////
		////////// Finish
		//////////////////////////////////////////////////////////////////////////

		addPanel("Stacking",null);
		addPanel("Alignment",alignmentDisplayPanel);
		addPanel("DMap Settings",depthMapPanel);
		addPanel("PMax Settings",alignPanel2);
		addPanel("Stereo/Rocking",stereoRockingPanel);
		addPanel("Slabbing",slabbingPanel);
		addPanel("Input/Output",null);
		addPanel("Preprocessing",stackPanel);
		addPanel("[Image Saving]",imageSavingPanel);
		addPanel("Color Management",this.colorManagementPanel);
		addPanel("Miscellaneous",null);
		addPanel("Caching & Undo",cachePanel2);
		addPanel("Memory Usage",memoryPanel);
		addPanel("Multiprocessing",multiprocessingPanel);
		addPanel("Look & Feel",this.lookAndFeelOuter);
		addPanel("New Projects",this.directoriesPanel);
		addPanel("Updates & Stats",updatesDisplayPanel);
		addPanel("Resets",resetsPanel);

		groupList.addListSelectionListener
			(
			new ListSelectionListener()
				{
				public void valueChanged(ListSelectionEvent event)
					{
					int index=groupList.getSelectedIndex();
					ListEntry entry=(ListEntry)groupList.getSelectedValue();
					// Choosing a heading selects the entry after it, which runs this listener
					// again for that page.
					if(entry.panel==null)
						{
						// Group headings have no page; move on to the next entry
						groupList.setSelectedIndex(index+1);
						}
					else
						{
						// The old page is removed before the new one is added, because
						// BorderLayout.CENTER holds only one component; validate and repaint then
						// show the change.
						if(currentPage!=null)
							blockPanel.remove(currentPage);
						blockPanel.add(entry.panel,BorderLayout.CENTER);
						currentPage=entry.panel;
						blockPanel.validate();
						blockPanel.repaint();
						}
					}
				}
			);

			// Add the buttons at the bottom of the dialog
			{
			JPanel controlsPanel=new JPanel();
			browseButton=new JButton("OK");
			browseButton.setName("Preferences Dialog OK Button");
			browseButton.setToolTipText("Accepts changes to preferences, and closes this dialog.");
			browseButton.addActionListener
				(
				new ActionListener()
					{
					public void actionPerformed(ActionEvent actionEvent)
						{
						// OK runs onAccept, the same method the memory page's Accept button calls
						// after storing its values.
						onAccept();
						}
					}
				);
			controlsPanel.add(browseButton);
				{
				JButton cancelButton=new JButton("Cancel");
				cancelButton.setName("Preferences Dialog Cancel Button");
				cancelButton.setToolTipText("Discards new changes and closes this dialog.");
				cancelButton.addActionListener
					(
					new ActionListener()
						{
						public void actionPerformed(ActionEvent actionEvent)
							{
							onCancel();
							}
						}
					);
				controlsPanel.add(cancelButton);
				}
				{
				JButton applyButton=new JButton("Apply");
				applyButton.setName("Preferences Dialog Apply Button");
				applyButton.setToolTipText("Accepts current changes and leaves this dialog open.");
				applyButton.addActionListener
					(
					new ActionListener()
						{
						public void actionPerformed(ActionEvent actionEvent)
							{
							// Apply runs saveSettings and leaves the dialog open.
							saveSettings();
							}
						}
					);
				controlsPanel.add(applyButton);
				}
			controlsPanel.add(new JLabel("         "));
				{
				JButton submitButton=new JButton("Save preferences...");
				submitButton.setName("Preferences Dialog Save Button");
				submitButton.setToolTipText("Saves preferences to a .xml file.");
				submitButton.addActionListener
					(
					new ActionListener()
						{
						public void actionPerformed(ActionEvent actionEvent)
							{
							savePreferencesFile();
							}
						}
					);
				controlsPanel.add(submitButton);
				}
				{
				JButton submitButton=new JButton("Load preferences...");
				submitButton.setName("Preferences Dialog Load Button");
				submitButton.setToolTipText("Loads preferences from a saved preferences file (.xml) or from a project file (.zsj).");
				submitButton.addActionListener
					(
					new ActionListener()
						{
						public void actionPerformed(ActionEvent actionEvent)
							{
							loadPreferencesFile();
							}
						}
					);
				controlsPanel.add(submitButton);
				}
			blockPanel.add(controlsPanel,BorderLayout.SOUTH);
			getContentPane().add(blockPanel);

			// Size the dialog to fit the largest page
			{
			// Each entry is selected and the dialog packed, so every page is measured, and the
			// widest and tallest results are kept. Width is at least 650: pages packing to 600 by
			// 400 and 720 by 520 give 720 by 520. Headings move to their following page before the
			// pack.
			int maxWidth=0;
			int maxHeight=0;
			for(int index=0; index<=groupList.getModel().getSize(); index++)
				{
				groupList.setSelectedIndex(index);
				pack();
				int height=getHeight();
				int width=getWidth();
				if(width<650) width=650;
				if(width>maxWidth) maxWidth=width;
				if(height>maxHeight) maxHeight=height;
				}
			setSize(new Dimension(maxWidth,maxHeight));
			}

			// Index 0 is the "Stacking" heading, so the listener moves the selection to
			// "Alignment", the first page shown.
			groupList.setSelectedIndex(0);
			}
		}

	}
