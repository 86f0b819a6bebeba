/*
 * Holds the application's preference key names, the text values some keys accept, and one shared
 * Properties table that setDefaults fills with starting values for many of those keys. Apart from
 * the two int fields, every key and value here is a public static String, and every stored default
 * is text such as "3.0" or "true". getProperties hands out the same table that setDefaults writes,
 * so anything a caller stores later lives alongside the defaults. Three defaults depend on the
 * operating system as reported by ComputerConfiguration.
 */
package com.quarebex.stacker.gui;

import java.util.Properties;

public class PreferenceDefaults
{
	/**
	 * The single table for the whole process; it starts empty and holds no defaults until
	 * setDefaults runs.
	 */
	static Properties settings = new Properties();

	/**
	 * setDefaults gives no value to the run-up distance, distance units, auto-return, motor torque
	 * or external trigger keys in this group, so Properties.getProperty returns null for them
	 * until some caller stores one.
	 */
	public static String settlingTimeKey = "AcquisitionSequencer.SettlingTime";
	public static String shutterPulseTimeKey = "AcquisitionSequencer.ShutterPulseTime";
	public static String shutterBetweenTimeKey = "AcquisitionSequencer.ShutterBetweenTime";
	public static String shutterAfterTimeKey = "AcquisitionSequencer.ShutterAfterTime";
	public static String shutterActivationsPerStepKey = "AcquisitionSequencer.ShutterActivationsPerStep";
	public static String distancePerStepperRotationKey = "AcquisitionSequencer.DistancePerStepperRotation";
	public static String microstepsPerRotationKey = "AcquisitionSequencer.MicrostepsPerRotation";
	public static String runupDistanceKey = "AcquisitionSequencer.RunupDistance";
	public static String distanceUnitsKey = "AcquisitionSequencer.DistanceUnits";
	public static String autoReturnToStartKey = "AcquisitionSequencer.AutoReturnToStart";
	public static String motorTorqueKey = "AcquisitionSequencer.MotorTorque";
	public static String backlashMillimetersKey = "AcquisitionSequencer.BacklashMillimeters";
	public static String precisionThresholdKey = "AcquisitionSequencer.PrecisionThreshold";
	public static String stepSizeKey = "AcquisitionSequencer.StepSize";
	public static String numberOfStepsKey = "AcquisitionSequencer.NumberOfSteps";
	public static String maximumMmPerSecondKey = "AcquisitionSequencer.MaximumMmPerSecond";
	public static String movementRampTimeKey = "AcquisitionSequencer.MovementRampTime";
	public static String commandLoggingKey = "AcquisitionSequencer.CommandLogging";
	public static String externalTriggerCommandKey = "AcquisitionSequencer.ExternalTriggerCommand";

	// Alignment control keys
	public static String allowRotationKey = "AlignmentControl.AllowRotation";
	public static String allowShiftXKey = "AlignmentControl.AllowShiftX";
	public static String allowShiftYKey = "AlignmentControl.AllowShiftY";
	public static String allowScaleKey = "AlignmentControl.AllowScale";
	public static String orderAutomaticKey = "AlignmentControl.Order.Automatic";
	public static String orderNarrowFirstKey = "AlignmentControl.Order.NarrowFirst";
	public static String maxRelDegRotationKey = "AlignmentControl.MaxRelDegRotation";
	public static String maxRelPctShiftXKey = "AlignmentControl.MaxRelPctShiftX";
	public static String maxRelPctShiftYKey = "AlignmentControl.MaxRelPctShiftY";
	public static String maxRelPctScaleKey = "AlignmentControl.MaxRelPctScale";
	/**
	 * Both SettingsChanged keys start as "false" in setDefaults.
	 */
	public static String alignmentSettingsChangedKey = "AlignmentControl.AlignmentSettingsChanged";
	public static String correctBrightnessKey = "AlignmentControl.CorrectBrightness";
	public static String brightnessSettingsChangedKey = "AlignmentControl.BrightnessSettingsChanged";
	
	// Usage statistics reporting and update checking
	public static String usageStatisticsKey = "AllowReporting.UsageStatistics";
	/**
	 * Update checking starts enabled, with last notification time "0" and an interval of "0.0";
	 * usage reporting also starts as "true".
	 */
	public static String autoUpdateCheckEnabledKey = "AutoUpdateCheck.isEnabled";
	public static String lastNotificationTimeKey = "AutoUpdateCheck.LastNotificationTime";
	public static String updateIntervalInDaysKey = "AutoUpdateCheck.IntervalInDays";

	// BatchGUI variables
	public static String doNotSaveValue = "DoNotSave";
	public static String inSourceFolderValue = "InSourceFolder";
	public static String inProjectFolderValue = "InProjectFolder";
	public static String inDesignatedFolderValue = "InDesignatedFolder";
	public static String inDesignatedFolderNoPrefixValue = "InDesignatedFolderNoPrefix";
	/**
	 * Holds one of the Value strings above; the default is doNotSaveValue, with an empty
	 * designated folder.
	 */
	public static String outputImageDispositionKey = "BatchGUI.OutputImageDisposition";
	public static String outputImageDesignatedFolderKey = "BatchGUI.OutputImageDesignatedFolder";
	/**
	 * The three newProject Value strings repeat the text of doNotSaveValue, inSourceFolderValue
	 * and inDesignatedFolderValue exactly, so a stored value alone does not show which set it came
	 * from; only its key does.
	 */
	public static String newProjectDoNotSaveValue = "DoNotSave";
	public static String newProjectInSourceFolderValue = "InSourceFolder";
	public static String newProjectInDesignatedFolderValue = "InDesignatedFolder";
	public static String newProjectDispositionKey = "BatchGUI.NewProjectDisposition";
	public static String newProjectDesignatedFolderKey = "BatchGUI.NewProjectDesignatedFolder";
	public static String addSourceFoldersLastParentKey = "BatchGUI.AddSourceFoldersLastParent";

	// CacheControl keys
	public static String alignedInputImagesCacheKey = "CacheControl.AlignedInputImages.enabled";
	public static String unAlignedInputImagesCacheKey = "CacheControl.UnAlignedInputImages.enabled";
	public static String deleteCachedSourcesOnCloseKey = "CacheControl.DeleteCachedSourcesOnClose";

	// Preference keys and values for color management
	public static String debugPrintProfileKey = "ColorManagement.DebugPrintProfile";
	public static String adobeRgbProfileName = "Adobe RGB(1998)";
	public static String srgbProfileName = "sRGB IEC61966-2.1";
	public static String useAssumedProfileValue = "UseAssumedProfile";
	public static String useExifAndDcfRulesValue = "Use_EXIF_and_DCF_rules";
	/**
	 * setDefaults writes useExifAndDcfRulesValue for input and copyInputValue for output;
	 * useAssumedProfileValue and noProfileOrTagsValue are declared but not written there.
	 */
	public static String inputOptionKey = "ColorManagement.InputOption";
	public static String assumedProfileInputOptionKey = "ColorManagement.InputOption.AssumedProfile";
	public static String copyInputValue = "CopyInput";
	public static String noProfileOrTagsValue = "NoProfileOrTags";
	public static String outputOptionKey = "ColorManagement.OutputOption";

	// Computer configuration
	public static String physicalMemoryKey = "ComputerConfiguration.PhysicalMemory";

	// Depth map control keys
	public static String estimationRadiusKey = "DepthMapControl.EstimationRadius";
	public static String smoothingRadiusKey = "DepthMapControl.SmoothingRadius";
	/**
	 * Each useFixed flag defaults to "false" and pairs by name with a threshold default, "30" for
	 * the percentile and "0" for the level.
	 */
	public static String useFixedContrastThresholdPercentileKey = "DepthMapControl.UseFixedContrastThresholdPercentile";
	public static String contrastThresholdPercentileKey = "DepthMapControl.ContrastThresholdPercentile";
	public static String useFixedContrastThresholdLevelKey = "DepthMapControl.UseFixedContrastThresholdLevel";
	public static String contrastThresholdLevelKey = "DepthMapControl.ContrastThresholdLevel";
	public static String saveUsedPixelImagesKey = "DepthMapControl.SaveUsedPixelImages";
	public static String usedPixelFractionThresholdKey = "DepthMapControl.UsedPixelFractionThreshold";
	public static String algorithmIdentifierKey = "DepthMapControl.AlgorithmIdentifier";
	/**
	 * valueOne is the default written for algorithmIdentifierKey; valueTwo is the other text
	 * declared beside it and setDefaults does not write it.
	 */
	public static String valueOne = "1";
	public static String valueTwo = "2";

	// Version and license checking
	public static String versionUpdateCheckUrlKey = "Developer.VersionUpdateCheckURL";
	/**
	 * setDefaults writes no value for either Developer key, so both read as null until stored.
	 */
	public static String invalidLicenseHandlingKey = "Developer.InvalidLicenseHandling";

	// File I/O control keys
	public static String useExternalTiffReaderKey = "FileIO.UseExternalTIFFReader";

	// Launch configuration
	public static String heapSize32BitJavaKey = "LaunchConfiguration.HeapSize.32bitJava";
	/**
	 * Neither heap-size key gets a default from setDefaults.
	 */
	public static String heapSize64BitJavaKey = "LaunchConfiguration.HeapSize.64bitJava";

	// Options for memory usage monitoring
	public static String noneValue = "None";
	/**
	 * memoryUsageMonitoringModeKey defaults to noneValue; rigorousValue is the only other value
	 * declared here.
	 */
	public static String rigorousValue = "Rigorous";
	public static String memoryUsageMonitoringModeKey = "MemoryUsageMonitoring.Mode";

	// Options for new project placement
	public static String sameAsSourceValue = "SameAsSource";
	/**
	 * The default placement strategy is inApplicationDefaultDirectoryValue, with the specified
	 * directory stored as an empty string.
	 */
	public static String alwaysAskValue = "AlwaysAsk";
	public static String inSpecifiedDirectoryValue = "InSpecifiedDirectory";
	public static String inApplicationDefaultDirectoryValue = "InApplicationDefaultDirectory";

	// New projects
	public static String newProjectPlacementStrategyKey = "NewProject.PlacementStrategy";
	public static String newProjectSpecifiedDefaultDirectoryKey = "NewProject.SpecifiedDefaultDirectory";

	/**
	 * The default template mixes literal text with brace-enclosed names, "{datetime} ZS {method}";
	 * setDefaults only stores it.
	 */
	public static String outputImageNamingTemplateKey = "OutputImageNaming.Template";

	// Pyramid control
	public static int intZero = 0;
	/**
	 * intZero and intOne are plain ints that setDefaults never uses; it writes the grit
	 * suppression default as the literal text "1".
	 */
	public static int intOne = 1;
	public static String gritSuppressionMethodKey = "PyramidControl.GritSuppressionMethod";
	public static String retainUdrImageKey = "PyramidControl.RetainUDRImage";

	// RetouchingManager keys
	public static String logRetouchingEventsKey = "RetouchingManager.LogEvents";

	// Save options for output image
	public static String saveImageFileTypeKey = "SaveImage.FileType";
	public static String saveImageCompressionQualityKey = "SaveImage.CompressionQuality";
	public static String saveImageBitsPerColorKey = "SaveImage.BitsPerColor";
	public static String rescaleImageToAvoidOverflowKey = "SaveImage.RescaleImageToAvoidOverflow";

	// Screen layout
	public static String autoMaximizeOnStereoPreviewKey = "ScreenLayout.AutoMaximizeOnStereoPreview";
	/**
	 * The bounds, divider-location and image-scale keys in this group get no default, so reads
	 * return null until a caller stores a value; only the flags below are preset.
	 */
	public static String screenLayoutBoundsKey = "ScreenLayout.Bounds";
	public static String filesDividerLocationKey = "ScreenLayout.FilesDivider.Location";
	public static String mainDividerLocationKey = "ScreenLayout.MainDivider.Location";
	public static String lookAndFeelKey = "ScreenLayout.LookAndFeel";
	public static String outputImageWindowBoundsKey = "ScreenLayout.OutputImageWindow.Bounds";
	public static String outputImageWindowMaximizedKey = "ScreenLayout.OutputImageWindow.Maximized";
	public static String outputImageWindowImageScaleKey = "ScreenLayout.OutputImageWindow.ImageScale";
	public static String resetLayoutForEachProjectKey = "ScreenLayout.ResetLayoutForEachProject";
	public static String resetScaleForEachProjectKey = "ScreenLayout.ResetScaleForEachProject";
	// Retouching gamma
	public static String retouchingGammaSelectedKey = "ScreenLayout.RetouchingGamma.Selected";
	public static String retouchingGammaValueKey = "ScreenLayout.RetouchingGamma.Value";
	// Retouching window
	public static String retouchingWindowMaximizedKey = "ScreenLayout.RetouchingWindow.Maximized";
	// Source image window
	public static String sourceImageWindowBoundsKey = "ScreenLayout.SourceImageWindow.Bounds";
	public static String sourceImageWindowMaximizedKey = "ScreenLayout.SourceImageWindow.Maximized";
	public static String sourceImageWindowImageScaleKey = "ScreenLayout.SourceImageWindow.ImageScale";
	// Use of standard file choosers
	public static String useStandardFileChooserKey = "ScreenLayout.UseStandardFileChooser";

	// UI Style variables
	public static String hideUnlicensedFeaturesKey = "UIStyle.HideUnlicensedFeatures";
	public static String makeSoundOnIgnoredInputEventKey = "UIStyle.MakeSoundOnIgnoredInputEvent";
	public static String setPixelsWithDrawImageKey = "UIStyle.SetPixelsWithDrawImage";
	public static String beepOnSaveCompletionKey = "UIStyle.BeepOnSaveCompletion";
	public static String showStackShotMenuItemKey = "UIStyle.ShowStackShotMenuItem";
	public static String showStackShotMenuConfirmationKey = "UIStyle.ShowStackShotMenuConfirmation";

	// File chooser last directory options
	public static String batchFileChooserLastDirectoryKey = "BatchFileChooser.LastDirectory";
	/**
	 * None of the five LastDirectory keys gets a default, so each reads as null until a caller
	 * records one.
	 */
	public static String sourceFileChooserLastDirectoryKey = "SourceFileChooser.LastDirectory";
	public static String preferencesFileChooserLastDirectoryKey = "PreferencesFileChooser.LastDirectory";
	public static String projectFileChooserLastDirectoryKey = "ProjectFileChooser.LastDirectory";
	public static String watchDirectoryChooserLastDirectoryKey = "WatchDirectoryChooser.LastDirectory";

	// Input options
	public static String prerotationDegreesKey = "Prerotation.Degrees";
	public static String prerotationSelectedKey = "Prerotation.Selected";
	public static String presizeWorkingScaleKey = "Presize.Working.Scale";
	public static String presizeUserSettingScaleKey = "Presize.UserSetting.Scale";
	public static String presizeUserSettingSelectedKey = "Presize.UserSetting.Selected";
	/**
	 * Left-right index separation defaults to "1".
	 */
	public static String stereoOrderingLeftRightIndexSeparationKey = "StereoOrdering.LeftRightIndexSeparation";
	public static String skewSequenceSelectedKey = "SkewSequence.Selected";
	public static String skewSequenceNumberOfOutputImagesKey = "SkewSequence.NumberOfOutputImages";
	/**
	 * setDefaults makes the X shifts symmetric, "-3.0" for the first image and "3.0" for the last,
	 * with "0.0" in Y for both; the sequence starts off with three output images.
	 */
	public static String skewSequenceFirstImageMaxShiftXPctKey = "SkewSequence.FirstImage.MaximumShiftXPct";
	public static String skewSequenceFirstImageMaxShiftYPctKey = "SkewSequence.FirstImage.MaximumShiftYPct";
	public static String skewSequenceLastImageMaxShiftXPctKey = "SkewSequence.LastImage.MaximumShiftXPct";
	public static String skewSequenceLastImageMaxShiftYPctKey = "SkewSequence.LastImage.MaximumShiftYPct";

	/**
	 * Writes each default with Properties.setProperty, which replaces any value already stored
	 * under that key; it never clears the table, so keys it skips keep whatever they held. Calling
	 * it after loading saved settings into the same table would therefore overwrite those settings
	 * for every key it covers, so defaults go in first.
	 */
	public static void setDefaults ()
	{
		// Acquisition timing defaults as decimal text: settling 3.0, pulse 0.3, between 1.0 and
		// after 2.0, with one shutter activation per step and 5 steps of 0.1.
		settings.setProperty(settlingTimeKey, "3.0");
		settings.setProperty(shutterPulseTimeKey, "0.3");
		settings.setProperty(shutterActivationsPerStepKey, "1");
		settings.setProperty(shutterBetweenTimeKey, "1.0");
		settings.setProperty(shutterAfterTimeKey, "2.0");
		settings.setProperty(stepSizeKey, "0.1");
		settings.setProperty(numberOfStepsKey, "5");

		// Read as distance per rotation and microsteps per rotation, as the key names put it,
		// these two give 1.5875 / 3200 = 0.00049609375 distance units per microstep.
		settings.setProperty(distancePerStepperRotationKey, "1.5875");
		settings.setProperty(microstepsPerRotationKey, "3200");
		settings.setProperty(backlashMillimetersKey, "0.22");
		settings.setProperty(precisionThresholdKey, "0.05");
		settings.setProperty(maximumMmPerSecondKey, "2.0");
		settings.setProperty(movementRampTimeKey, "2.0");

		settings.setProperty(commandLoggingKey, "false");

		// Alignment options
		settings.setProperty(allowRotationKey, "true");
		// All four Allow flags start "true", and each matching MaxRel limit gets the same text,
		// "20".
		settings.setProperty(maxRelDegRotationKey, "20");

		settings.setProperty(allowScaleKey, "true");
		settings.setProperty(maxRelPctScaleKey, "20");

		settings.setProperty(allowShiftXKey, "true");
		settings.setProperty(maxRelPctShiftXKey, "20");

		settings.setProperty(allowShiftYKey, "true");
		settings.setProperty(maxRelPctShiftYKey, "20");

		settings.setProperty(alignmentSettingsChangedKey, "false");
		settings.setProperty(correctBrightnessKey, "true");
		settings.setProperty(brightnessSettingsChangedKey, "false");
		// Both ordering flags start "true", and so does brightness correction.
		settings.setProperty(orderAutomaticKey, "true");
		settings.setProperty(orderNarrowFirstKey, "true");

		settings.setProperty(usageStatisticsKey, "true");
		settings.setProperty(autoUpdateCheckEnabledKey, "true");
		settings.setProperty(lastNotificationTimeKey, "0");
		settings.setProperty(updateIntervalInDaysKey, "0.0");

		// Both dispositions start at the "DoNotSave" text with designated folders stored as "", so
		// reads of these folder keys return an empty string rather than null.
		settings.setProperty(outputImageDispositionKey, doNotSaveValue);
		settings.setProperty(outputImageDesignatedFolderKey, "");

		settings.setProperty(newProjectDispositionKey, newProjectDoNotSaveValue);
		settings.setProperty(newProjectDesignatedFolderKey, "");

		settings.setProperty(addSourceFoldersLastParentKey, "");

		// All three cache flags default to "true", so cached sources are deleted on close unless
		// changed.
		settings.setProperty(alignedInputImagesCacheKey, "true");
		settings.setProperty(unAlignedInputImagesCacheKey, "true");
		settings.setProperty(deleteCachedSourcesOnCloseKey, "true");

		settings.setProperty(debugPrintProfileKey, "false");

		settings.setProperty(inputOptionKey, useExifAndDcfRulesValue);
		// Written as a literal identical to srgbProfileName rather than through that field, so
		// editing the field alone leaves this default unchanged.
		settings.setProperty(assumedProfileInputOptionKey, "sRGB IEC61966-2.1");
		settings.setProperty(outputOptionKey, copyInputValue);

		settings.setProperty(physicalMemoryKey, "-1");

		// Depth map defaults include estimation radius 5, smoothing radius 2 and a used-pixel
		// fraction threshold of 0.5.
		settings.setProperty(estimationRadiusKey, "5");
		settings.setProperty(smoothingRadiusKey, "2");
		settings.setProperty(useFixedContrastThresholdPercentileKey, "false");
		settings.setProperty(contrastThresholdPercentileKey, "30");
		settings.setProperty(useFixedContrastThresholdLevelKey, "false");
		settings.setProperty(contrastThresholdLevelKey, "0");
		settings.setProperty(saveUsedPixelImagesKey, "false");
		settings.setProperty(usedPixelFractionThresholdKey, "0.5");
		settings.setProperty(algorithmIdentifierKey, valueOne);

		// Written as "false" first and overwritten with "true" on Mac OS X, so the later call wins
		// there and every other platform keeps "false".
		settings.setProperty(useExternalTiffReaderKey, "false");
		if (ComputerConfiguration.isMacOSX())
			settings.setProperty(useExternalTiffReaderKey, "true");

		settings.setProperty(memoryUsageMonitoringModeKey, noneValue);

		settings.setProperty(newProjectPlacementStrategyKey, inApplicationDefaultDirectoryValue);
		settings.setProperty(newProjectSpecifiedDefaultDirectoryKey, "");
		
		settings.setProperty(outputImageNamingTemplateKey, "{datetime} ZS {method}");

		settings.setProperty(gritSuppressionMethodKey, "1");
		settings.setProperty(retainUdrImageKey, "false");

		settings.setProperty(saveImageFileTypeKey, "jpg");
		settings.setProperty(saveImageCompressionQualityKey, "0.75");
		settings.setProperty(saveImageBitsPerColorKey, "8");
		settings.setProperty(rescaleImageToAvoidOverflowKey, "false");

		settings.setProperty(autoMaximizeOnStereoPreviewKey, "false");

		// "SystemNative" stays everywhere except Linux, where the next call replaces it with
		// "Java".
		settings.setProperty(lookAndFeelKey, "SystemNative");
		if (ComputerConfiguration.isLinux())
			settings.setProperty(lookAndFeelKey, "Java");
		// Layout and scale both reset per project by default.
		settings.setProperty(resetLayoutForEachProjectKey, "true");
		settings.setProperty(resetScaleForEachProjectKey, "true");

		// Retouching window
		settings.setProperty(retouchingWindowMaximizedKey, "false");

		// Output image window
		settings.setProperty(outputImageWindowMaximizedKey, "false");

		// Source image window
		settings.setProperty(sourceImageWindowMaximizedKey, "false");

		// Retouching gamma
		settings.setProperty(retouchingGammaSelectedKey, "false");
		// Gamma starts unselected, with value "1.0"; all three window Maximized flags above start
		// "false".
		settings.setProperty(retouchingGammaValueKey, "1.0");

		// Set useStandardFileChoosers to true or false, depending on platform.
		settings.setProperty(useStandardFileChooserKey, "true");
		// Overrides the "true" just written, so Mac OS X gets "false" and every other platform
		// keeps "true".
		if (ComputerConfiguration.isMacOSX())
			settings.setProperty(useStandardFileChooserKey, "false");

		// Of the six UIStyle flags, only hideUnlicensedFeatures and beepOnSaveCompletion start
		// "false"; the other four start "true".
		settings.setProperty(hideUnlicensedFeaturesKey, "false");
		settings.setProperty(makeSoundOnIgnoredInputEventKey, "true");
		settings.setProperty(setPixelsWithDrawImageKey, "true");
		settings.setProperty(beepOnSaveCompletionKey, "false");
		settings.setProperty(showStackShotMenuItemKey, "true");
		settings.setProperty(showStackShotMenuConfirmationKey, "true");
			
		// Initial prerotation values
		settings.setProperty(prerotationDegreesKey, "0");
		// Prerotation starts off, at "0" degrees.
		settings.setProperty(prerotationSelectedKey, "false");

		// Initial presize scale values
		settings.setProperty(presizeWorkingScaleKey, "1.0");
		// Both presize scales start at "1.0", with the user setting off.
		settings.setProperty(presizeUserSettingScaleKey, "1.0");
		settings.setProperty(presizeUserSettingSelectedKey, "false");

		settings.setProperty(stereoOrderingLeftRightIndexSeparationKey, "1");

		// Default values for skew sequence options
		settings.setProperty(skewSequenceSelectedKey, "false");
		settings.setProperty(skewSequenceNumberOfOutputImagesKey, "3");
		settings.setProperty(skewSequenceFirstImageMaxShiftXPctKey, "-3.0");
		settings.setProperty(skewSequenceFirstImageMaxShiftYPctKey, "0.0");
		settings.setProperty(skewSequenceLastImageMaxShiftXPctKey, "3.0");
		settings.setProperty(skewSequenceLastImageMaxShiftYPctKey, "0.0");
	}

	/**
	 * Returns the shared table itself, so values a caller stores through it are seen by every
	 * later reader, and a call before setDefaults returns a table with none of the defaults.
	 */
	public static Properties getProperties ()
	{
		return settings;
	}
}
