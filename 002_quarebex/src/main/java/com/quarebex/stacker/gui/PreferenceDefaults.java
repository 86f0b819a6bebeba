/*
 * Keeps a single java.util.Properties store for the whole process, together with the string keys
 * under which settings are saved and the value strings that many of them take. Keys carry a dotted
 * group prefix, and several settings draw their text from a small set of value fields declared
 * beside the key. applyDefaults overwrites a fixed list of keys with defaults, some chosen by the
 * license manager from MainFrame.getAppContext, by MainFrame.isLrPlugin or by the operating
 * system, and some written in an order that later writes rely on. getProperties hands the live
 * store to callers, and storeHiDpiPixelFactor rewrites a single display entry.
 */
package com.quarebex.stacker.gui;

import com.quarebex.stacker.engine.ParallelRunner;
import com.quarebex.stacker.gui.batch.BatchTask;

import java.io.File;
import java.util.Properties;

import javax.swing.JFrame;

/** PreferenceDefaults holds the keys of the program's settings and fills in their default values. */

public class PreferenceDefaults
   {
   /**
    * There is a single store for the whole process, created when the class loads. It exists,
    * empty, before applyDefaults runs, and getProperty on any key returns null until something
    * sets that key.
    */
   static Properties properties;
   /**
    * Runs once while the class is initialized, before applyDefaults, getProperties or
    * storeHiDpiPixelFactor can run, so each of them finds a store in the field.
    */
   static
      {
      properties = new Properties();
      }
      
   /**
    * Key strings are the names under which values are stored. Changing the text of a key makes
    * values saved under the old text unreachable. The fields are public and not final, so
    * assigning a new string to one changes the key for every later read and write. Each key begins
    * with a group name that matches a group heading in applyDefaults.
    */
   public static String settlingTimeKey = "AcquisitionSequencer.SettlingTime";
   public static String shutterPulseTimeKey = "AcquisitionSequencer.ShutterPulseTime";
   public static String shutterBetweenTimeKey = "AcquisitionSequencer.ShutterBetweenTime";
   public static String shutterAfterTimeKey = "AcquisitionSequencer.ShutterAfterTime";
   public static String shutterActivationsPerStepKey = "AcquisitionSequencer.ShutterActivationsPerStep";
   
   public static String distancePerStepperRotationKey = "AcquisitionSequencer.DistancePerStepperRotation";
   public static String microstepsPerRotationKey = "AcquisitionSequencer.MicrostepsPerRotation";
   public static String distanceUnitsKey = "AcquisitionSequencer.DistanceUnits";
   /**
    * autoReturnToStartKey is never written by applyDefaults, so it reads as null on a fresh store.
    */
   public static String autoReturnToStartKey = "AcquisitionSequencer.AutoReturnToStart";

   public static String movingTorqueKey = "AcquisitionSequencer.MovingTorque";
   public static String highPrecisionHoldingTorqueKey = "AcquisitionSequencer.HighPrecisionHoldingTorque";
   public static String lowPrecisionHoldingTorqueKey = "AcquisitionSequencer.LowPrecisionHoldingTorque";
   public static String backlashMillimetersKey = "AcquisitionSequencer.BacklashMillimeters";
   public static String prerunMillimetersKey = "AcquisitionSequencer.PrerunMillimeters";
   public static String precisionThresholdKey = "AcquisitionSequencer.PrecisionThreshold";
   public static String startPositionKey = "AcquisitionSequencer.StartPosition";
   public static String endPositionKey = "AcquisitionSequencer.EndPosition";
   public static String stepSizeKey = "AcquisitionSequencer.StepSize";
   public static String numberOfStepsKey = "AcquisitionSequencer.NumberOfSteps";
   public static String maximumMmPerSecondKey = "AcquisitionSequencer.MaximumMmPerSecond";
   public static String movementRampTimeKey = "AcquisitionSequencer.MovementRampTime";
   
   public static String commandLoggingKey = "AcquisitionSequencer.CommandLogging";
   public static String externalTriggerCommandKey = "AcquisitionSequencer.ExternalTriggerCommand";
   public static String shortcutParamsOnStartupKey = "AcquisitionSequencer.ShortcutParamsOnStartup";
   public static String stepSizeAdjustmentFactorKey = "AcquisitionSequencer.StepSizeAdjustmentFactor";
   public static String stepSizesFileKey = "AcquisitionSequencer.StepSizesFile";
   public static String rppIndicatorLeftKey = "AcquisitionSequencer.RPPIndicatorLeft";
   public static String rppIndicatorRightKey = "AcquisitionSequencer.RPPIndicatorRight";
   public static String swapBackAndFwdButtonsKey = "AcquisitionSequencer.SwapBackAndFwdButtons";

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
   public static String alignmentSettingsChangedKey = "AlignmentControl.AlignmentSettingsChanged";
   public static String correctBrightnessKey = "AlignmentControl.CorrectBrightness";
   public static String brightnessSettingsChangedKey = "AlignmentControl.BrightnessSettingsChanged";
   public static String addNewFilesAsAlreadyAlignedKey = "AlignmentControl.AddNewFilesAsAlreadyAligned";
   public static String forceAllAlignAgainstFirstKey = "AlignmentControl.ForceAllAlignAgainstFirst";
   public static String useMaximumPrecisionRulesKey = "AlignmentControl.UseMaximumPrecisionRules";
   public static String autoTsvFileKey = "AlignmentControl.AutoTSVFile";

   public static String usageStatisticsKey = "AllowReporting.UsageStatistics";
   
   public static String autoSaveProjectsKey = "AutoSaveProjects.General";

   public static String autoUpdateCheckEnabledKey = "AutoUpdateCheck.isEnabled";
   public static String lastNotificationTimeKey = "AutoUpdateCheck.LastNotificationTime";
   public static String updateIntervalInDaysKey = "AutoUpdateCheck.IntervalInDays";
   public static String lastKnownBuildKey = "AutoUpdateCheck.LastKnownBuild";
   public static String lastKnownBetaBuildKey = "AutoUpdateCheck.LastKnownBetaBuild";
   public static String knownNotificationsKey = "AutoUpdateCheck.KnownNotifications";

   /**
    * applyDefaults writes doNotSaveValue for batchOutputImageDispositionKey.
    */
   public static String doNotSaveValue = "DoNotSave";
   /**
    * Of the five image disposal values in this group, only doNotSaveValue is written by
    * applyDefaults; the other four are not used anywhere else in this class.
    */
   public static String inSourceFolderValue = "InSourceFolder";
   public static String inProjectFolderValue = "InProjectFolder";
   public static String inDesignatedFolderValue = "InDesignatedFolder";
   public static String inDesignatedFolderNoPrefixValue = "InDesignatedFolderNoPrefix";

   public static String batchOutputImageDispositionKey = "BatchGUI.OutputImageDisposition";
   public static String batchOutputImageDesignatedFolderKey = "BatchGUI.OutputImageDesignatedFolder";
   /**
    * This is the same text as doNotSaveValue, so comparing strings cannot tell a project disposal
    * from an image disposal. Only the key that was read tells which setting the value belongs to.
    */
   public static String doNotSaveProjectValue = "DoNotSave"; // Same value as doNotSaveValue
   /**
    * The other two project values also repeat image values: inSourceFolderProjectValue has the
    * same text as inSourceFolderValue and inDesignatedFolderProjectValue the same as
    * inDesignatedFolderValue, so all three project values collide with image values.
    */
   public static String inSourceFolderProjectValue = "InSourceFolder";
   public static String inDesignatedFolderProjectValue = "InDesignatedFolder";
   public static String newProjectDispositionKey = "BatchGUI.NewProjectDisposition";
   public static String newProjectDesignatedFolderKey = "BatchGUI.NewProjectDesignatedFolder";
   public static String addSourceFoldersLastParentKey = "BatchGUI.AddSourceFoldersLastParent";
   
   public static String alignedInputImagesCacheKey = "CacheControl.AlignedInputImages.enabled";
   public static String unalignedInputImagesCacheKey = "CacheControl.UnAlignedInputImages.enabled";
   public static String deleteCachedSourcesOnCloseKey = "CacheControl.DeleteCachedSourcesOnClose";
   public static String debugPrintProfileKey = "ColorManagement.DebugPrintProfile";
   /**
    * These two are profile names, not keys. adobeRgbProfileName does not match the "AdobeRGB" text
    * that applyDefaults stores for defaultColorSpaceKey, so the two cannot be compared as strings.
    */
   public static String adobeRgbProfileName = "Adobe RGB(1998)";
   public static String srgbProfileName = "sRGB IEC61966-2.1";
   /**
    * applyDefaults writes useExifAndDcfRulesValue for inputOptionKey and copyInputValue for
    * outputOptionKey. assumedProfileKey defaults to srgbProfileName.
    */
   public static String useAssumedProfileValue = "UseAssumedProfile";
   public static String useExifAndDcfRulesValue = "Use_EXIF_and_DCF_rules";
   public static String inputOptionKey = "ColorManagement.InputOption";
   public static String assumedProfileKey = "ColorManagement.InputOption.AssumedProfile";
   /**
    * noProfileOrTagsValue and useAssumedProfileValue are alternatives that applyDefaults never
    * writes.
    */
   public static String copyInputValue = "CopyInput";
   public static String noProfileOrTagsValue = "NoProfileOrTags";
   public static String outputOptionKey = "ColorManagement.OutputOption";
   public static String manageZsDisplaysKey = "ColorManagement.ManageZSDisplays";
   public static String manageZsDisplaysChangedKey = "ColorManagement.ManageZSDisplaysHasChanged";
   public static String copyIccProfileExternallyKey = "ColorManagement.CopyICCProfileExternally";
   
   public static String physicalMemoryKey = "ComputerConfiguration.PhysicalMemory";
   
   public static String currentMapImageFilePathKey = "DefectMap.CurrentMapImageFilePath";
   public static String propagateGoodPixelsKey = "DefectMap.PropagateGoodPixels";
   public static String infillAllFramesKey = "DefectMap.InfillAllFrames";
   public static String useDefectMaskKey = "DefectMap.UseDefectMask";
   public static String avoidEdgeStreaksKey = "DefectMap.AvoidEdgeStreaks";
   
   public static String estimationRadiusKey = "DepthMapControl.EstimationRadius";
   public static String smoothingRadiusKey = "DepthMapControl.SmoothingRadius";
   public static String useFixedContrastThresholdPercentileKey = "DepthMapControl.UseFixedContrastThresholdPercentile";
   public static String contrastThresholdPercentileKey = "DepthMapControl.ContrastThresholdPercentile";
   public static String useFixedContrastThresholdLevelKey = "DepthMapControl.UseFixedContrastThresholdLevel";
   public static String contrastThresholdLevelKey = "DepthMapControl.ContrastThresholdLevel";
   public static String saveUsedPixelImagesKey = "DepthMapControl.SaveUsedPixelImages";
   public static String usedPixelFractionThresholdKey = "DepthMapControl.UsedPixelFractionThreshold";
   public static String saveDepthMapImageKey = "DepthMapControl.SaveDepthMapImage";
   public static String saveDepthMapImageDirectoryKey = "DepthMapControl.SaveDepthMapImageDirectory";
   public static String useExternalMaskFileKey = "DepthMapControl.UseExternalMaskFile";
   public static String externalMaskFileKey = "DepthMapControl.ExternalMaskFile";
   public static String thresholdMaskColorKey = "DepthMapControl.ThresholdMaskColorRGBA";
   public static String externalMaskColorKey = "DepthMapControl.ExternalMaskColorRGBA";
   public static String cachePass1InfoKey = "DepthMapControl.CachePass1Info";
   public static String algorithmIdentifierKey = "DepthMapControl.AlgorithmIdentifier";
   /**
    * Algorithm identifiers are stored as text, so comparisons must use the strings "1" and "2",
    * not numbers. The default is algorithmIdOneValue.
    */
   public static String algorithmIdOneValue = "1";
   public static String algorithmIdTwoValue = "2";
   
   public static String versionUpdateCheckUrlKey = "Developer.VersionUpdateCheckURL";
   public static String invalidLicenseHandlingKey = "Developer.InvalidLicenseHandling";
   public static String enableExtremeLoggingKey = "Developer.EnableExtremeLogging";
   public static String requestFocusOnKeyReleaseMillisKey = "Developer.RequestFocusOnKeyReleaseMillis";
   public static String timestampPaintComponentCallsKey = "Developer.TimestampPaintComponentCalls";
   public static String tracebackImageDisposesKey = "Developer.TracebackImageDisposes";

   /**
    * applyDefaults writes empty text to all twenty keys in this group, from dofSensorWidthKey
    * through dofToleranceForOptimalityKey.
    */
   public static String dofSensorWidthKey = "DOFCalculator.SensorWidth";
   public static String dofSubjectWidthKey = "DOFCalculator.SubjectWidth";
   public static String dofMagnificationKey = "DOFCalculator.Magnification";
   public static String dofLensApertureKey = "DOFCalculator.LensAperture";
   public static String dofLensApertureTypeKey = "DOFCalculator.LensApertureType";
   public static String dofLensPupilRatioKey = "DOFCalculator.LensPupilRatio";
   public static String dofLensPupilRatioDirectionKey = "DOFCalculator.LensPupilRatioDirection";
   public static String dofEffectiveApertureKey = "DOFCalculator.EffectiveAperture";
   public static String dofSensorWidthPixelsKey = "DOFCalculator.SensorWidthPixels";
   public static String dofSensorPixelWidthKey = "DOFCalculator.SensorPixelWidth";
   public static String dofCocWidthPixelsKey = "DOFCalculator.COCWidthPixels";
   public static String dofCocWidthKey = "DOFCalculator.COCWidth";
   public static String dofClassicKey = "DOFCalculator.DOFClassic";
   public static String dofWaveOpticsKey = "DOFCalculator.DOFWaveOptics";
   public static String dofStepOverlapFractionKey = "DOFCalculator.StepOverlapFraction";
   public static String dofStepOverlapPercentageKey = "DOFCalculator.StepOverlapPercentage";
   public static String dofStepSizeSuggestedKey = "DOFCalculator.StepSizeSuggested";
   public static String dofRecommendationTextKey = "DOFCalculator.RecommendationText";
   public static String dofLambdaKey = "DOFCalculator.Lambda";
   public static String dofToleranceForOptimalityKey = "DOFCalculator.ToleranceForOptimality";

   /**
    * useExternalTiffReaderKey is the only FileIO key whose default depends on the platform; the
    * other two are fixed at "false".
    */
   public static String useExternalTiffReaderKey = "FileIO.UseExternalTIFFReader";
   public static String ignoreExifOrientationKey = "FileIO.IgnoreEXIFOrientation";
   public static String sortNewFilesInReverseOrderKey = "FileIO.SortNewFilesInReverseOrder";
   
   public static String hideBatchAddFoldersButtonKey = "HintsProvider.HideBatchAddFoldersButton";
   
   public static String renderingSelectionKey = "Interpolator.RenderingSelection";
   /**
    * These values share the "Interpolator." prefix with the key above, but they are setting
    * values, not keys. renderingSelectionKey holds one of them and defaults to spline4x4Value.
    */
   public static String spline4x4Value = "Interpolator.Spline4x4";
   /**
    * Only spline4x4Value is written by applyDefaults; the other value strings here, including
    * cubicAValue and nearestNeighborValue, are never written in this class.
    */
   public static String spline6x6Value = "Interpolator.Spline6x6";
   public static String lanczos4x4Value = "Interpolator.Lanczos4x4";
   public static String lanczos6x6Value = "Interpolator.Lanczos6x6";
   public static String lanczos3La4x4Value = "Interpolator.Lanczos3LA4x4";
   public static String lanczos8x8Value = "Interpolator.Lanczos8x8";
   public static String lanczos8La4x4Value = "Interpolator.Lanczos8LA4x4";
   public static String lanczos10x10Value = "Interpolator.Lanczos10x10";
   public static String lanczos12x12Value = "Interpolator.Lanczos12x12";
   public static String lanczos14x14Value = "Interpolator.Lanczos14x14";
   public static String lanczos16x16Value = "Interpolator.Lanczos16x16";
   public static String lanczos16x16NonsepValue = "Interpolator.Lanczos16x16nonsep";
   public static String cubicAPrefixValue = "Interpolator.CubicA:";
   /**
    * cubicAValue begins with cubicAPrefixValue, and a number follows the colon inside the setting
    * value. A check that compares only the prefix therefore matches every CubicA variant, whatever
    * number follows.
    */
   public static String cubicAValue = "Interpolator.CubicA:-1.0416";
   public static String nearestNeighborValue = "Interpolator.NearestNeighbor";
   public static String interpolatorShowAdvancedKey = "Interpolator.ShowAdvanced";
   
   public static String overlapIoIfPossibleKey = "IOControl.OverlapIOIfPossible";
   
   /**
    * None of the four LaunchConfiguration keys gets a default from applyDefaults.
    */
   public static String heapSize32BitKey = "LaunchConfiguration.HeapSize.32bitJava";
   public static String heapSize64BitKey = "LaunchConfiguration.HeapSize.64bitJava";
   public static String jvmArgsKey = "LaunchConfiguration.JVM.Args";
   public static String jvmPersistentArgsKey = "LaunchConfiguration.JVM.PersistentArgs";
   
   public static String defaultColorSpaceKey = "LightroomPlugin.DefaultColorSpace";
   public static String currentInstallationFolderKey = "LightroomPlugin.CurrentInstallationFolder";
   public static String temporaryImagesFolderKey = "LightroomPlugin.TemporaryImagesFolder";
   public static String createdByZsVersionKey = "LightroomPlugin.CreatedByZSVersion";
   
   /**
    * applyDefaults writes noneValue for memoryMonitoringModeKey.
    */
   public static String noneValue = "None";
   /**
    * rigorousValue is the only other mode value declared here, and applyDefaults never writes it.
    */
   public static String rigorousValue = "Rigorous";
   public static String memoryMonitoringModeKey = "MemoryUsageMonitoring.Mode";
   
   public static String useAllCoresKey = "Multiprocessing.UseAllCores";
   public static String selectedNumberOfCoresKey = "Multiprocessing.SelectedNumberOfCores";
   
   /**
    * applyDefaults writes inApplicationDefaultDirectoryValue for newProjectPlacementStrategyKey.
    */
   public static String sameAsSourceValue = "SameAsSource";
   /**
    * alwaysAskValue, sameAsSourceValue and inSpecifiedDirectoryValue are never written by
    * applyDefaults.
    */
   public static String alwaysAskValue = "AlwaysAsk";
   public static String inSpecifiedDirectoryValue = "InSpecifiedDirectory";
   public static String inApplicationDefaultDirectoryValue = "InApplicationDefaultDirectory";
   public static String newProjectPlacementStrategyKey = "NewProject.PlacementStrategy";
   public static String newProjectSpecifiedDefaultDirectoryKey = "NewProject.SpecifiedDefaultDirectory";
   public static String originalSourceFilesFolderKey = "OriginalSourceFilesFolder.Path";
   
   /**
    * outputImageCreationMethodKey gets no default, even though the default naming template
    * contains a {method} placeholder as literal text.
    */
   public static String outputImageCreationMethodKey = "OutputImage.CreationMethod";
   public static String outputImageNamingTemplateKey = "OutputImageNaming.Template";
   
   /**
    * These are ints, unlike the String values around them. setProperty only takes text, so they
    * must be converted before they are stored.
    */
   public static int zeroValue = 0;
   public static int oneValue = 1;
   
   public static String gritSuppressionMethodKey = "PyramidControl.GritSuppressionMethod";
   public static String retainUdrImageKey = "PyramidControl.RetainUDRImage";
   public static String retainOnlyUdrImageKey = "PyramidControl.RetainOnlyUDRImage";
   public static String pyramidUseAllChannelsKey = "PyramidControl.UseAllChannels";
   
   public static String resetMultiprocessingKey = "ResetSelected.Multiprocessing";
   public static String resetStackingKey = "ResetSelected.Stacking";
   public static String resetInputOutputKey = "ResetSelected.InputOutput";
   public static String resetStackShotKey = "ResetSelected.StackShot";
   
   public static String retouchingBrushTypeKey = "RetouchingBrush.Type";
   /**
    * applyDefaults writes detailsValue for retouchingBrushTypeKey.
    */
   public static String detailsValue = "Details";
   /**
    * cloneValue, darkenValue and lightenValue are not written by applyDefaults.
    */
   public static String cloneValue = "Clone";
   public static String darkenValue = "Darken";
   public static String lightenValue = "Lighten";
   public static String retouchingBrushWidthKey = "RetouchingBrush.Width";
   public static String retouchingBrushHardnessKey = "RetouchingBrush.Hardness";
   public static String retouchingBrushShowBrushesKey = "RetouchingBrush.ShowBrushes";
   
   public static String retouchingUndoEnabledKey = "RetouchingUndo.Enabled";
   public static String retouchingUndoAdvancedEnabledKey = "RetouchingUndo.AdvancedEnabled";
   public static String retouchingUndoMaxMemoryMegabytesKey = "RetouchingUndo.MaxMemoryMegabytes";
   public static String retouchingUndoMaxDiskMegabytesKey = "RetouchingUndo.MaxDiskMegabytes";
   /**
    * retouchingUndoDiskDirectoryKey gets no default, unlike the other undo keys.
    */
   public static String retouchingUndoDiskDirectoryKey = "RetouchingUndo.DiskDirectory";

   /**
    * None of the four RetouchingManager keys gets a default, so each reads as null on a fresh
    * store.
    */
   public static String retouchingManagerLogEventsKey = "RetouchingManager.LogEvents";
   public static String retouchingManagerFocusPollMillisKey = "RetouchingManager.FocusPollMillis";
   public static String retouchingManagerDisableCoalescingKey = "RetouchingManager.DisableCoalescing";
   public static String retouchingManagerFlashSourceDelayMillisKey = "RetouchingManager.FlashSourceDelayMillis";

   public static String saveImageDefaultFolderStrategyKey = "SaveImage.DefaultFolderStrategy";
   /**
    * applyDefaults writes withSourceValue for saveImageDefaultFolderStrategyKey.
    */
   public static String withSourceValue = "WithSource";
   /**
    * usePreviousValue and useSpecifiedValue are not written by applyDefaults, and neither folder
    * path key below gets a default.
    */
   public static String usePreviousValue = "UsePrevious";
   public static String useSpecifiedValue = "UseSpecified";
   public static String saveImageFolderPathLastUsedKey = "SaveImage.FolderPathLastUsed";
   public static String saveImageFolderPathSpecifiedKey = "SaveImage.FolderPathSpecified";
   public static String saveImageFileTypeKey = "SaveImage.FileType";
   public static String saveImageCompressionQualityKey = "SaveImage.CompressionQuality";
   public static String saveImageCompressionTypeKey = "SaveImage.CompressionType";
   public static String saveImageBitsPerColorKey = "SaveImage.BitsPerColor";
   public static String saveImageRescaleKey = "SaveImage.RescaleImageToAvoidOverflow";
   public static String saveImagePropagateExifKey = "SaveImage.PropagateEXIF";
   public static String saveImagePropagateExifAttemptsLimitKey = "SaveImage.PropagateEXIFAttemptsLimit";
   public static String saveImageScreenPreviewFileTypeKey = "SaveImage.ScreenPreviewFileType";
   public static String saveImageScreenPreviewCompressionValueKey = "SaveImage.ScreenPreviewCompressionValue";
   /**
    * Set by a save that met a colour-management (CMM) failure and cleared at the start of every
    * save.
    */
   public static String cmmWorkaroundKey = "SaveImage.CMMWorkaround";
   
   /**
    * In the ScreenLayout group, none of the file chooser size keys, the window bounds keys, the
    * two divider keys or the image scale keys gets a default from applyDefaults.
    */
   public static String addBatchFoldersFileChooserSizeKey = "ScreenLayout.AddBatchFoldersFileChooser.Size";
   public static String autoMaximizeOnStereoPreviewKey = "ScreenLayout.AutoMaximizeOnStereoPreview";
   public static String batchScriptFileChooserSizeKey = "ScreenLayout.BatchScriptFileChooser.Size";
   public static String layoutBoundsKey = "ScreenLayout.Bounds";
   public static String browseWidgetFileChooserSizeKey = "ScreenLayout.BrowseWidgetFileChooser.Size";
   public static String contrastThresholdDialogSizeKey = "ScreenLayout.ContrastThresholdDialogSize";
   public static String extendedStateKey = "ScreenLayout.ExtendedState";
   public static String fileDialogMinimumDialogTimeKey = "ScreenLayout.FileDialogMinimumDialogTime";
   public static String fileDialogMaximumTriesKey = "ScreenLayout.FileDialogMaximumTries";
   public static String filesDividerLocationKey = "ScreenLayout.FilesDivider.Location";
   public static String forceFontsScaleKey = "ScreenLayout.ForceFontsScale";
   public static String fontsScaleKey = "ScreenLayout.FontsScale";
   public static String lookAndFeelKey = "ScreenLayout.LookAndFeel";
   public static String mainDividerLocationKey = "ScreenLayout.MainDivider.Location";
   public static String openProjectFileChooserSizeKey = "ScreenLayout.OpenProjectFileChooser.Size";
   public static String outputImageWindowBoundsKey = "ScreenLayout.OutputImageWindow.Bounds";
   public static String outputImageWindowMaximizedKey = "ScreenLayout.OutputImageWindow.Maximized";
   public static String outputImageWindowImageScaleKey = "ScreenLayout.OutputImageWindow.ImageScale";
   public static String outputImageWindowImageScaleFitKey = "ScreenLayout.OutputImageWindow.ImageScaleFitToWindow";
   public static String preferencesFileChooserSizeKey = "ScreenLayout.PreferencesFileChooser.Size";
   public static String adjustmentParametersFileChooserSizeKey = "ScreenLayout.AdjustmentParametersFileChooser.Size";
   public static String resetLayoutForEachProjectKey = "ScreenLayout.ResetLayoutForEachProject";
   public static String resetScaleForEachProjectKey = "ScreenLayout.ResetScaleForEachProject";
   public static String retouchingGammaSelectedKey = "ScreenLayout.RetouchingGamma.Selected";
   public static String retouchingGammaValueKey = "ScreenLayout.RetouchingGamma.Value";
   public static String retouchingWindowMaximizedKey = "ScreenLayout.RetouchingWindow.Maximized";
   public static String saveImageFileChooserSizeKey = "ScreenLayout.SaveImageFileChooser.Size";
   public static String saveProjectFileChooserSizeKey = "ScreenLayout.SaveProjectFileChooser.Size";
   public static String sourceFileChooserSizeKey = "ScreenLayout.SourceFileChooser.Size";
   public static String sourceImageWindowBoundsKey = "ScreenLayout.SourceImageWindow.Bounds";
   public static String sourceImageWindowMaximizedKey = "ScreenLayout.SourceImageWindow.Maximized";
   public static String sourceImageWindowImageScaleKey = "ScreenLayout.SourceImageWindow.ImageScale";
   public static String sourceImageWindowImageScaleFitKey = "ScreenLayout.SourceImageWindow.ImageScaleFitToWindow";
   public static String stackShotWindowBoundsKey = "ScreenLayout.StackShotWindow.Bounds";
   public static String dofCalculatorWindowBoundsKey = "ScreenLayout.DOFCalculatorWindow.Bounds";
   public static String stereoCalculatorWindowBoundsKey = "ScreenLayout.StereoCalculatorWindow.Bounds";
   public static String augmentJFileChoosersKey = "ScreenLayout.AugmentJFileChoosersIfAny";
   public static String useSystemNativeFileChooserKey = "ScreenLayout.UseSystemNativeFileChooserIfPossible";
   public static String showPrefsPanelDuringImageSaveKey = "ScreenLayout.ShowPrefsPanelDuringImageSave";
   /**
    * forceHiDpiPixelFactorKey gets a fixed "false", while hiDpiPixelFactorKey gets its text only
    * through storeHiDpiPixelFactor, never as a fixed string.
    */
   public static String forceHiDpiPixelFactorKey = "ScreenLayout.ForceHiDPIDisplayPixelFactor";
   public static String hiDpiPixelFactorKey = "ScreenLayout.HiDPIDisplayPixelFactor";
   public static String displayMonitorProfilePathKey = "ScreenLayout.DisplayMonitorProfilePath";
   
   public static String slabbingFramesPerSlabKey = "Slabbing.FramesPerSlab";
   public static String slabbingFramesPerOverlapKey = "Slabbing.FramesPerOverlap";
   public static String slabbingDesignatedOutputFolderKey = "Slabbing.DesignatedOutputFolder";
   public static String slabbingDisposalKey = "Slabbing.DisposalOfOutputImages";
   public static String slabbingStackingOperationKey = "Slabbing.StackingOperation";
   public static String slabbingOutputImageNamingTemplateKey = "Slabbing.OutputImageNaming.Template";
   public static String slabbingSaveImageFileTypeKey = "Slabbing.SaveImage.FileType";
   public static String slabbingSaveImageCompressionQualityKey = "Slabbing.SaveImage.CompressionQuality";
   public static String slabbingSaveImageCompressionTypeKey = "Slabbing.SaveImage.CompressionType";
   public static String slabbingSaveImageBitsPerColorKey = "Slabbing.SaveImage.BitsPerColor";
   public static String slabbingSaveImageRescaleKey = "Slabbing.SaveImage.RescaleImageToAvoidOverflow";
   public static String slabbingSaveImagePropagateExifKey = "Slabbing.SaveImage.PropagateEXIF";

   public static String stereoSensorWidthKey = "StereoCalculator.SensorWidth";
   public static String stereoMagnificationKey = "StereoCalculator.Magnification";
   public static String stereoStackWidthKey = "StereoCalculator.StackWidth";
   public static String stereoStepSizeKey = "StereoCalculator.StepSize";
   public static String stereoNumberOfFramesKey = "StereoCalculator.NumberOfFrames";
   public static String stereoStackDepthKey = "StereoCalculator.StackDepth";
   public static String stereoAngleOffAxisKey = "StereoCalculator.AngleOffAxis";
   public static String stereoShiftPercentageInXKey = "StereoCalculator.ShiftPercentageInX";

   public static String darkThemeInvertedWhiteKey = "UIStyle.DarkThemeInvertedWhite";
   public static String darkThemeInvertedBlackKey = "UIStyle.DarkThemeInvertedBlack";
   public static String darkThemeInvertedPrimary1Key = "UIStyle.DarkThemeInvertedPrimary1";
   public static String darkThemeInvertedPrimary2Key = "UIStyle.DarkThemeInvertedPrimary2";
   public static String darkThemeInvertedPrimary3Key = "UIStyle.DarkThemeInvertedPrimary3";
   public static String darkThemeInvertedSecondary1Key = "UIStyle.DarkThemeInvertedSecondary1";
   public static String darkThemeInvertedSecondary2Key = "UIStyle.DarkThemeInvertedSecondary2";
   public static String darkThemeInvertedSecondary3Key = "UIStyle.DarkThemeInvertedSecondary3";

   /**
    * hideUnlicensedFeaturesKey and proFeaturesSilentlyBeginTrialKey get plain "false" defaults
    * with no license test, unlike the options that applyDefaults switches on when a feature is
    * licensed.
    */
   public static String hideUnlicensedFeaturesKey = "UIStyle.HideUnlicensedFeatures";
   public static String makeSoundOnIgnoredInputEventKey = "UIStyle.MakeSoundOnIgnoredInputEvent";
   public static String setPixelsWithDrawImageKey = "UIStyle.SetPixelsWithDrawImage";
   public static String beepOnSaveCompletionKey = "UIStyle.BeepOnSaveCompletion";
   public static String showStackShotMenuItemKey = "UIStyle.ShowStackShotMenuItem";
   public static String showStackShotMenuConfirmationKey = "UIStyle.ShowStackShotMenuConfirmation";
   public static String confirmCloseOfModifiedProjectKey = "UIStyle.ConfirmCloseOfModifiedProject";
   public static String confirmCloseIfUnsavedOutputsKey = "UIStyle.ConfirmCloseIfUnsavedOutputs";
   public static String suppressDoubleBufferingKey = "UIStyle.SuppressDoubleBuffering";
   public static String progressWindowTextKey = "UIStyle.ProgressWindowText";
   public static String progressWindowShowEstimatedTimeKey = "UIStyle.ProgressWindowShowEstimatedTime";
   public static String proFeaturesSilentlyBeginTrialKey = "UIStyle.ProFeaturesSilentlyBeginTrial";
   public static String imageSaveShowProgressIntervalKey = "UIStyle.ImageSaveShowProgressInterval";
   public static String showIntermediateOutputIntervalKey = "UIStyle.ShowIntermediateOutputInterval";
   public static String selectIntermediateOutputRestrictionKey = "UIStyle.SelectIntermediateOutputRestriction";
   public static String includeThreadNumbersInConsoleLogKey = "UIStyle.IncludeThreadNumbersInConsoleLog";
   public static String includeHelpShowMemoryInMenusKey = "UIStyle.IncludeHelpShowMemoryInMenus";
   public static String suppressMemoryAllocationHingsKey = "UIStyle.SuppressMemoryAllocationHings";
   public static String suppressSplashScreenKey = "UIStyle.SuppressSplashScreen";
   public static String wasRestartedKey = "UIStyle.WasRestarted";
   public static String useOriginalImagePaintingKey = "UIStyle.UseOriginalImagePainting";
   public static String disableZoomBySpaceAndMousewheelKey = "UIStyle.DisableZoomBySpaceAndMousewheel";
   public static String suppressNotCompletelyAlignedWarningKey = "UIStyle.SuppressNotCompletelyAlignedWarning";
   public static String defaultToPanToolWhenStereoPreviewingKey = "UIStyle.DefaultToPanToolWhenStereoPreviewing";
   public static String useOsDisplayAccelerationsKey = "UIStyle.UseOSDisplayAccelerations";

   public static String batchFileChooserLastDirectoryKey = "BatchFileChooser.LastDirectory";
   public static String sourceFileChooserLastDirectoryKey = "SourceFileChooser.LastDirectory";
   public static String preferencesFileChooserLastDirectoryKey = "PreferencesFileChooser.LastDirectory";
   public static String projectFileChooserLastDirectoryKey = "ProjectFileChooser.LastDirectory";
   public static String adjustmentParametersFileChooserLastDirectoryKey = "AdjustmentParametersFileChooser.LastDirectory";
   public static String watchDirectoryChooserLastDirectoryKey = "WatchDirectoryChooser.LastDirectory";
   
   public static String watchDirectoryAcceptViaDelayKey = "WatchDirectoryOptions.AcceptViaDelay";
   public static String watchDirectoryAcceptViaDelaySecondsKey = "WatchDirectoryOptions.AcceptViaDelaySeconds";
   public static String precropSelectedKey = "Precrop.Selected";
   public static String precropLimitsStringKey = "Precrop.LimitsString";
   public static String prerotationDegreesKey = "Prerotation.Degrees";
   public static String prerotationSelectedKey = "Prerotation.Selected";
   public static String prerotationSuppressedKey = "Prerotation.Suppressed";
   public static String prerotationExifTagIgnoreKey = "Prerotation.EXIFtag.ignore";
   public static String presizeWorkingScaleKey = "Presize.Working.Scale";
   public static String presizeUserSettingScaleKey = "Presize.UserSetting.Scale";
   public static String presizeUserSettingSelectedKey = "Presize.UserSetting.Selected";
   public static String frameSkipSelectedKey = "StackingControl.FrameSkipSelected";
   public static String frameSkipFactorKey = "StackingControl.FrameSkipFactor";
   public static String stereoLeftRightIndexSeparationKey = "StereoOrdering.LeftRightIndexSeparation";
   public static String skewSequenceSelectedKey = "SkewSequence.Selected";
   public static String skewSequenceNumberOfOutputImagesKey = "SkewSequence.NumberOfOutputImages";
   public static String skewShiftXPctLimit1Key = "SkewSequence.ShiftXPct.Limit1";
   public static String skewShiftYPctLimit1Key = "SkewSequence.ShiftYPct.Limit1";
   public static String skewShiftXPctLimit2Key = "SkewSequence.ShiftXPct.Limit2";
   public static String skewShiftYPctLimit2Key = "SkewSequence.ShiftYPct.Limit2";
   public static String skewUseConicalPathKey = "SkewSequence.UseConicalPath";
   public static String skewCurrentOutputImageIndexKey = "SkewSequence.CurrentOutputImageIndex";
   public static String skewFirstImageMaxShiftXPctKey = "SkewSequence.FirstImage.MaximumShiftXPct";
   public static String skewFirstImageMaxShiftYPctKey = "SkewSequence.FirstImage.MaximumShiftYPct";
   public static String skewLastImageMaxShiftXPctKey = "SkewSequence.LastImage.MaximumShiftXPct";
   public static String skewLastImageMaxShiftYPctKey = "SkewSequence.LastImage.MaximumShiftYPct";

   // Fills the properties with the default settings.
   public static void applyDefaults()
      {
      // Only the keys listed below are overwritten; the store is never cleared first. Keys not
      // mentioned here keep any value already present, or read as null on a fresh store. Examples
      // are distanceUnitsKey, jvmArgsKey, layoutBoundsKey and most of the chooser last-directory
      // keys. The license manager may be null. Every license test below checks that before asking
      // about a feature.
      LicenseManager licenseManager = MainFrame.getAppContext();
      
      // Stacker settings
      
      properties.setProperty(settlingTimeKey, "3.0");
      // The timings are decimal text; the activations count "1" is whole-number text, so
      // Integer.parseInt accepts it as well as Double.parseDouble.
      properties.setProperty(shutterPulseTimeKey, "0.3");
      properties.setProperty(shutterActivationsPerStepKey, "1");
      properties.setProperty(shutterBetweenTimeKey, "1.0");
      properties.setProperty(shutterAfterTimeKey, "2.0");
      // Start and end positions share the default "0", and the step size and step count defaults
      // are "0.1" and "5".
      properties.setProperty(startPositionKey, "0");
      properties.setProperty(endPositionKey, "0");
      properties.setProperty(stepSizeKey, "0.1");
      properties.setProperty(numberOfStepsKey, "5");
      // The rotation distance "1.5875" needs a decimal parse, while the microstep count "3200" is
      // whole-number text.
      properties.setProperty(distancePerStepperRotationKey,"1.5875");
      properties.setProperty(microstepsPerRotationKey,"3200");
      // The holding torques are whole-number text, "10" for high precision and "0" for low;
      // movingTorqueKey is not written anywhere in this method.
      properties.setProperty(highPrecisionHoldingTorqueKey,"10");
      properties.setProperty(lowPrecisionHoldingTorqueKey,"0");
      // Backlash, prerun and precision threshold are all decimal text, with prerun written as
      // "0.0" rather than "0".
      properties.setProperty(backlashMillimetersKey, "0.22");
      properties.setProperty(prerunMillimetersKey, "0.0");
      properties.setProperty(precisionThresholdKey, "0.05");
      // Speed and ramp time share the default "2.0".
      properties.setProperty(maximumMmPerSecondKey, "2.0");
      properties.setProperty(movementRampTimeKey, "2.0");
      // Command logging starts off and startup shortcut parameters on; externalTriggerCommandKey
      // is left unwritten, so it reads as null on a fresh store.
      properties.setProperty(commandLoggingKey, "false");
      properties.setProperty(shortcutParamsOnStartupKey, "true");
      properties.setProperty(stepSizeAdjustmentFactorKey, "1.0");
      // Empty text, not null, so getProperty returns "" for the step sizes file after this method
      // has run.
      properties.setProperty(stepSizesFileKey, "");
      // Double.parseDouble accepts a leading plus sign, so "+100.0" reads back as 100.0. Together
      // with the left indicator the defaults are symmetric around zero.
      properties.setProperty(rppIndicatorLeftKey,"-100.0");
      properties.setProperty(rppIndicatorRightKey,"+100.0");
      properties.setProperty(swapBackAndFwdButtonsKey, "false");
      
      // AlignmentControl settings
      
      properties.setProperty(allowRotationKey, "true");
      // Each limit is written after its allow flag; all four allow flags are "true" and all four
      // limits are the whole-number text "20".
      properties.setProperty(maxRelDegRotationKey, "20");
      properties.setProperty(allowScaleKey, "true");
      properties.setProperty(maxRelPctScaleKey, "20");
      properties.setProperty(allowShiftXKey, "true");
      properties.setProperty(maxRelPctShiftXKey, "20");
      properties.setProperty(allowShiftYKey, "true");
      properties.setProperty(maxRelPctShiftYKey, "20");
      // The changed flags go back to "false" on each run, since this method writes them without
      // reading them first.
      properties.setProperty(alignmentSettingsChangedKey, "false");
      properties.setProperty(correctBrightnessKey, "true");
      properties.setProperty(brightnessSettingsChangedKey, "false");
      properties.setProperty(orderAutomaticKey, "true");
      properties.setProperty(orderNarrowFirstKey, "true");
      // The two ordering flags above start as "true", while this and the three options after it
      // start as "false".
      properties.setProperty(addNewFilesAsAlreadyAlignedKey, "false");
      properties.setProperty(forceAllAlignAgainstFirstKey, "false");
      properties.setProperty(useMaximumPrecisionRulesKey, "false");
      properties.setProperty(autoTsvFileKey, "false");

      // AllowReporting settings
      
      properties.setProperty(usageStatisticsKey, "false");
      
      // AutoSaveProjects settings
      
      properties.setProperty(autoSaveProjectsKey, "true");

      // AutoUpdateCheck settings
      
      properties.setProperty(autoUpdateCheckEnabledKey, "true");
      properties.setProperty(lastNotificationTimeKey, "0");
      // "0.0" parses as a double. lastNotificationTimeKey above uses integer text, "0".
      properties.setProperty(updateIntervalInDaysKey, "0.0");
      // These defaults are a single space, not empty text. A check for an empty string does not
      // treat them as blank.
      properties.setProperty(lastKnownBuildKey, " ");
      properties.setProperty(lastKnownBetaBuildKey, " ");
      // The default is a lone comma, not empty text; String.split(",") on it returns zero
      // elements, while a test for empty text sees it as non-empty.
      properties.setProperty(knownNotificationsKey, ",");
      
      // BatchGUI settings
      
      properties.setProperty(batchOutputImageDispositionKey, doNotSaveValue);
      // Designated folders for images and for new projects both default to empty text, as does the
      // last parent folder for added sources.
      properties.setProperty(batchOutputImageDesignatedFolderKey, "");
      properties.setProperty(newProjectDispositionKey, doNotSaveProjectValue);
      properties.setProperty(newProjectDesignatedFolderKey, "");
      properties.setProperty(addSourceFoldersLastParentKey, "");
      
      // CacheControl settings
      
      properties.setProperty(alignedInputImagesCacheKey, "true");
      properties.setProperty(unalignedInputImagesCacheKey, "true");
      properties.setProperty(deleteCachedSourcesOnCloseKey, "true");
      
      // ColorManagement settings
   
      properties.setProperty(debugPrintProfileKey, "false");
      properties.setProperty(inputOptionKey, useExifAndDcfRulesValue);
      properties.setProperty(assumedProfileKey, srgbProfileName);
      properties.setProperty(outputOptionKey, copyInputValue);
      // Display management starts on, its changed flag off, and external ICC profile copying off.
      properties.setProperty(manageZsDisplaysKey, "true");
      properties.setProperty(manageZsDisplaysChangedKey, "false");
      properties.setProperty(copyIccProfileExternallyKey, "false");
      
      // ComputerConfiguration settings
      
      properties.setProperty(physicalMemoryKey, "-1");
      
      // DefectMap settings
      
      properties.setProperty(currentMapImageFilePathKey, "");
      // Of the four flags here only infillAllFramesKey starts as "true"; the map image path above
      // is empty text.
      properties.setProperty(propagateGoodPixelsKey, "false");
      properties.setProperty(infillAllFramesKey, "true");
      properties.setProperty(useDefectMaskKey, "false");
      properties.setProperty(avoidEdgeStreaksKey, "false");
      
      // DepthMapControl settings
      
      properties.setProperty(estimationRadiusKey, "10");
      // The radii are whole-number text, estimation "10" and smoothing "5".
      properties.setProperty(smoothingRadiusKey, "5");
      properties.setProperty(useFixedContrastThresholdPercentileKey, "false");
      // Each fixed-threshold switch is written just before its value: percentile "30" and level
      // "0", with both switches off.
      properties.setProperty(contrastThresholdPercentileKey, "30");
      properties.setProperty(useFixedContrastThresholdLevelKey, "false");
      properties.setProperty(contrastThresholdLevelKey, "0");
      properties.setProperty(saveUsedPixelImagesKey, "false");
      // The used-pixel fraction "0.5" is decimal text; saving used-pixel images starts off.
      properties.setProperty(usedPixelFractionThresholdKey, "0.5");
      properties.setProperty(saveDepthMapImageKey, "false");
      // File.separator makes this "{project}/DepthMaps" on Linux and macOS and
      // "{project}\DepthMaps" on Windows. The braces stay in the stored value as literal text.
      properties.setProperty(saveDepthMapImageDirectoryKey, "{project}"+File.separator+"DepthMaps");
      // The external mask starts unused, with an empty path written below.
      properties.setProperty(useExternalMaskFileKey, "false");
      properties.setProperty(externalMaskFileKey, "");
      // Colors are stored as comma-separated text, one number per component. "80,0,0,128" has four
      // parts, matching the RGBA in the key name.
      properties.setProperty(thresholdMaskColorKey, "0,0,0,255");
      properties.setProperty(externalMaskColorKey, "80,0,0,128");
      properties.setProperty(cachePass1InfoKey, "false");
      // Java binds && tighter than ||, so this reads (licenseManager != null && licensed) ||
      // isLrPlugin(). Inside the Lightroom plugin the value becomes "true" even when
      // licenseManager is null or the feature is unlicensed. The null test only guards the license
      // call.
      if(licenseManager!=null && licenseManager.isProFeatureLicensed(SettingKeys.dmapCachePass1Info) || MainFrame.isLrPlugin())
         {
         // This overwrites the "false" set just above, so the key is defined whichever way the
         // test goes.
         properties.setProperty(cachePass1InfoKey, "true");
         }
      properties.setProperty(algorithmIdentifierKey, algorithmIdOneValue);
      
      // Developer settings
      
      properties.setProperty(tracebackImageDisposesKey, "false");
      // Only these two Developer keys are written; the other four keys of that group read as null
      // on a fresh store.
      properties.setProperty(timestampPaintComponentCallsKey, "false");
      
      // DOFCalculator settings
      
      properties.setProperty(dofSensorWidthKey, "");
      // The calculator fields default to empty text rather than to numbers, so getProperty returns
      // "" for them instead of null. Readers need to handle a blank value before parsing.
      properties.setProperty(dofSubjectWidthKey, "");
      properties.setProperty(dofMagnificationKey, "");
      properties.setProperty(dofLensApertureKey, "");
      properties.setProperty(dofLensApertureTypeKey, "");
      properties.setProperty(dofLensPupilRatioKey, "");
      properties.setProperty(dofLensPupilRatioDirectionKey, "");
      properties.setProperty(dofEffectiveApertureKey, "");
      properties.setProperty(dofSensorWidthPixelsKey, "");
      properties.setProperty(dofSensorPixelWidthKey, "");
      properties.setProperty(dofCocWidthPixelsKey, "");
      properties.setProperty(dofCocWidthKey, "");
      properties.setProperty(dofClassicKey, "");
      properties.setProperty(dofWaveOpticsKey, "");
      properties.setProperty(dofStepOverlapFractionKey, "");
      properties.setProperty(dofStepOverlapPercentageKey, "");
      properties.setProperty(dofStepSizeSuggestedKey, "");
      properties.setProperty(dofRecommendationTextKey, "");
      properties.setProperty(dofLambdaKey, "");
      properties.setProperty(dofToleranceForOptimalityKey, "");
      
      // FileIO settings
      
      properties.setProperty(ignoreExifOrientationKey, "false");
      properties.setProperty(sortNewFilesInReverseOrderKey, "false");
      properties.setProperty(useExternalTiffReaderKey, "false");
      // The external TIFF reader is on by default only on macOS when not running as the Lightroom
      // plugin. The "false" written first keeps the key defined everywhere else.
      if(ComputerConfiguration.isMacOSX()&&!MainFrame.isLrPlugin())
         {
         properties.setProperty(useExternalTiffReaderKey, "true");
         }
   
      // HintsProvider settings
      
      properties.setProperty(hideBatchAddFoldersButtonKey, "false");
      
      // Interpolator settings
      
      properties.setProperty(renderingSelectionKey, spline4x4Value);
      properties.setProperty(interpolatorShowAdvancedKey, "false");
      
      // IOControl
      
      properties.setProperty(overlapIoIfPossibleKey, "false");
      // This is turned on only when a license manager exists and reports the feature as licensed.
      // Unlike the depth-map and EXIF checks, running as the Lightroom plugin does not turn it on.
      if(licenseManager!=null && licenseManager.isProFeatureLicensed(SettingKeys.allowIoOverlap))
         {
         properties.setProperty(overlapIoIfPossibleKey, "true");
         }
      
      // LightroomPlugin settings
      
      properties.setProperty(defaultColorSpaceKey, "AdobeRGB");
      // The installation and temporary folders start as empty text; createdByZsVersionKey is not
      // written.
      properties.setProperty(currentInstallationFolderKey, "");
      properties.setProperty(temporaryImagesFolderKey, "");
      
      // MemoryUsageMonitoring settings
      
      properties.setProperty(memoryMonitoringModeKey, noneValue);
      
      // Multiprocessing settings
   
      properties.setProperty(useAllCoresKey, "true");
      // The processor count is read each time this runs, so the default follows the machine. On an
      // 8-processor machine the stored text is "8".
      properties.setProperty(selectedNumberOfCoresKey, ""+ParallelRunner.getCpuCount());
      
      // NewProject settings
      
      properties.setProperty(newProjectPlacementStrategyKey, inApplicationDefaultDirectoryValue);
      // The specified directory is written as empty text even though the default strategy is
      // inApplicationDefaultDirectoryValue, not inSpecifiedDirectoryValue.
      properties.setProperty(newProjectSpecifiedDefaultDirectoryKey, "");
      
      // OriginalSourceFilesFolder
      
      properties.setProperty(originalSourceFilesFolderKey, "");
      
      // OutputImage
      
      properties.setProperty(outputImageNamingTemplateKey, "{datetime:YYYY-MM-dd-HH.mm.ss} ZS {method}");

      // PyramidControl settings
      
      properties.setProperty(gritSuppressionMethodKey, "1");
      // Grit suppression defaults to whole-number text "1"; the three UDR and channel flags all
      // start as "false".
      properties.setProperty(retainUdrImageKey, "false");
      properties.setProperty(retainOnlyUdrImageKey, "false");
      properties.setProperty(pyramidUseAllChannelsKey, "false");
      
      // ResetSelected
      
      properties.setProperty(resetStackingKey, "false");
      // All four reset flags start as "false".
      properties.setProperty(resetInputOutputKey, "false");
      properties.setProperty(resetMultiprocessingKey, "false");
      properties.setProperty(resetStackShotKey, "false");
      
      // RetouchingBrush
      
      properties.setProperty(retouchingBrushTypeKey, detailsValue);
      // Brush width is whole-number text "100" and hardness decimal text "0.5"; showing brushes
      // starts off.
      properties.setProperty(retouchingBrushWidthKey, "100");
      properties.setProperty(retouchingBrushHardnessKey, "0.5");
      properties.setProperty(retouchingBrushShowBrushesKey, "false");
      
      // RetouchingUndo
      
      properties.setProperty(retouchingUndoEnabledKey, "true");
      // Undo itself is enabled for everyone, with a memory limit of "0". Only the advanced mode
      // and the disk limit depend on the license.
      properties.setProperty(retouchingUndoMaxMemoryMegabytesKey, ""+0);
      // Written as "false" before the license test, so the key is defined either way; this flag
      // and the disk limit are the only undo settings that test can change.
      properties.setProperty(retouchingUndoAdvancedEnabledKey, "false");
      // Unlike the other licensed options, this branch also writes a second key. Without the
      // license, retouchingUndoMaxDiskMegabytesKey is not written here at all. It then keeps any
      // earlier value, or reads as null on a fresh store.
      if(licenseManager!=null && licenseManager.isProFeatureLicensed(SettingKeys.proRetouchingUndo))
         {
         properties.setProperty(retouchingUndoAdvancedEnabledKey, "true");
         // 1024 * 4 = 4096, stored as the text "4096".
         properties.setProperty(retouchingUndoMaxDiskMegabytesKey, ""+(1024*4)); // 4 GiB
         }
         
      // SaveImage settings
      
      properties.setProperty(saveImageDefaultFolderStrategyKey, withSourceValue);
      // Image saves default to "jpg" at quality "0.75" with compression "none".
      properties.setProperty(saveImageFileTypeKey, "jpg");
      properties.setProperty(saveImageCompressionQualityKey, "0.75");
      properties.setProperty(saveImageCompressionTypeKey, "none");
   
      // The main save uses 8 bits per color and no rescale; the slabbing defaults further down use
      // 16 bits.
      properties.setProperty(saveImageBitsPerColorKey, "8");
      properties.setProperty(saveImageRescaleKey, "false");
      
      properties.setProperty(saveImagePropagateExifKey, "false");
      // Propagation is "false" until the test below, and the attempts limit is the whole-number
      // text "3".
      properties.setProperty(saveImagePropagateExifAttemptsLimitKey, "3");
   
      // This uses the same grouping as the depth-map cache check. Running as the plugin is enough
      // on its own to turn EXIF propagation on, with or without a license manager.
      if(licenseManager!=null && licenseManager.isProFeatureLicensed(SettingKeys.copyMetadata) || MainFrame.isLrPlugin())
         {
         properties.setProperty(saveImagePropagateExifKey, "true");
         }
      // The screen preview repeats the save defaults, "jpg" and "0.75", as separate entries, so
      // changing one does not change the other.
      properties.setProperty(saveImageScreenPreviewFileTypeKey, "jpg");
      properties.setProperty(saveImageScreenPreviewCompressionValueKey, "0.75");
      // cmmWorkaroundKey is reset to "false" on every applyDefaults run.
      properties.setProperty(cmmWorkaroundKey, "false");
      
      // ScreenLayout settings
      
      properties.setProperty(autoMaximizeOnStereoPreviewKey, "false");
      // These UIStyle keys are written under the ScreenLayout heading. Each holds three
      // comma-separated components, one fewer than the RGBA mask colors, for example "18,18,18".
      properties.setProperty(darkThemeInvertedWhiteKey, "18,18,18"); // For very dark charcoal
      properties.setProperty(darkThemeInvertedBlackKey, "204,204,204"); // For off white  
      properties.setProperty(darkThemeInvertedPrimary1Key, "135,135,135");
      properties.setProperty(darkThemeInvertedPrimary2Key, "95,95,95");
      properties.setProperty(darkThemeInvertedPrimary3Key, "80,80,80");
      properties.setProperty(darkThemeInvertedSecondary1Key, "130,130,130");
      properties.setProperty(darkThemeInvertedSecondary2Key, "90,90,90");
      properties.setProperty(darkThemeInvertedSecondary3Key, "30,30,30");
      properties.setProperty(displayMonitorProfilePathKey, "");
      // fontsScaleKey is written "1.0" here and again after the HiDPI step; the later write is the
      // one that stands, so a new default has to go in both places.
      properties.setProperty(fontsScaleKey, "1.0");
      // The Swing frame state constant is stored as decimal text, so it parses back with
      // Integer.parseInt.
      properties.setProperty(extendedStateKey, Integer.toString(JFrame.NORMAL)); // 0
      
      // Written first so the key holds "SystemNative" on every platform the test below does not
      // match.
      properties.setProperty(lookAndFeelKey, "SystemNative");
      // Linux and macOS default to "Java"; any other platform keeps "SystemNative".
      if(ComputerConfiguration.isLinux() || ComputerConfiguration.isMacOSX())
         {
         properties.setProperty(lookAndFeelKey, "Java");
         }
      
      // Resetting the layout and the scale for each project both default to "true".
      properties.setProperty(resetLayoutForEachProjectKey, "true");
      properties.setProperty(resetScaleForEachProjectKey, "true");
      
      // All three image windows start not maximized.
      properties.setProperty(retouchingWindowMaximizedKey, "false");
      properties.setProperty(outputImageWindowMaximizedKey, "false");
      properties.setProperty(sourceImageWindowMaximizedKey, "false");
      
      // Retouching gamma starts unselected at "1.0".
      properties.setProperty(retouchingGammaSelectedKey, "false");
      properties.setProperty(retouchingGammaValueKey, "1.0");
      
      // The native chooser is preferred by default, with augmenting off and the preferences panel
      // shown during image save.
      properties.setProperty(augmentJFileChoosersKey, "false");
      properties.setProperty(useSystemNativeFileChooserKey, "true");
      properties.setProperty(showPrefsPanelDuringImageSaveKey, "true");
      
      // forceHiDpiPixelFactorKey is reset to "false" on each run, before the detected factor is
      // stored.
      properties.setProperty(forceHiDpiPixelFactorKey, "false");
      // The factor is detected and written here even though forceHiDpiPixelFactorKey has just been
      // set to "false". A detected scale of 1.5 is stored as "1.5".
      storeHiDpiPixelFactor();
      
      // Forced font scaling starts off.
      properties.setProperty(forceFontsScaleKey, "false");
      properties.setProperty(fontsScaleKey, "1.0");
      // Both file dialog values are whole-number text, "750" and "5".
      properties.setProperty(fileDialogMinimumDialogTimeKey, "750");
      properties.setProperty(fileDialogMaximumTriesKey, "5");
      
      // Slabbing settings
      
      properties.setProperty(slabbingFramesPerSlabKey, "10");
      // The overlap "3" is smaller than the "10" frames per slab, and both are whole-number text;
      // slabbingDesignatedOutputFolderKey is not written.
      properties.setProperty(slabbingFramesPerOverlapKey, "3");
      // The int disposal code is stored as decimal text, so readers have to parse it back into an
      // int.
      properties.setProperty(slabbingDisposalKey, Integer.toString(BatchTask.OUTPUT_PROJECT));
      // The stacking operation is stored as the plain text "PMax".
      properties.setProperty(slabbingStackingOperationKey, "PMax");
      // The slab naming template keeps {outseq} and {method} as literal text in the stored value.
      properties.setProperty(slabbingOutputImageNamingTemplateKey, "Slab {outseq} {method}");
      // Slab saves default to "tif", quality "9", compression "none" and 16 bits; unlike the main
      // save's "0.75", the quality here is whole-number text.
      properties.setProperty(slabbingSaveImageFileTypeKey, "tif");
      properties.setProperty(slabbingSaveImageCompressionQualityKey, "9");
      properties.setProperty(slabbingSaveImageCompressionTypeKey, "none");
      properties.setProperty(slabbingSaveImageBitsPerColorKey, "16");
      // Rescaling is off for slabs, as it is for the main save.
      properties.setProperty(slabbingSaveImageRescaleKey, "false");
      // This copies whatever saveImagePropagateExifKey holds at this moment, so it must stay after
      // the license and plugin check above. If it ran earlier it would always copy "false". A
      // later change to the main setting is not carried over to the slabbing one.
      properties.setProperty(slabbingSaveImagePropagateExifKey, properties.getProperty(saveImagePropagateExifKey));
      
      // StereoCalculator settings
      
      properties.setProperty(stereoSensorWidthKey, "");
      // The stereo calculator fields follow the same rule as the depth-of-field ones: empty text,
      // never null, after applyDefaults.
      properties.setProperty(stereoMagnificationKey, "");
      // All eight stereo calculator keys get empty text.
      properties.setProperty(stereoStackWidthKey, "");
      properties.setProperty(stereoStepSizeKey, "");
      properties.setProperty(stereoNumberOfFramesKey, "");
      properties.setProperty(stereoStackDepthKey, "");
      properties.setProperty(stereoAngleOffAxisKey, "");
      properties.setProperty(stereoShiftPercentageInXKey, "");
      
      // UIStyle settings
      
      properties.setProperty(hideUnlicensedFeaturesKey, "false");
      // Sound on ignored input starts on, as do pixel setting with drawImage and both menu options
      // below.
      properties.setProperty(makeSoundOnIgnoredInputEventKey, "true");
      properties.setProperty(setPixelsWithDrawImageKey, "true");
      properties.setProperty(beepOnSaveCompletionKey, "false");
      properties.setProperty(showStackShotMenuItemKey, "true");
      properties.setProperty(showStackShotMenuConfirmationKey, "true");
      // confirmCloseOfModifiedProjectKey is "false" while confirmCloseIfUnsavedOutputsKey is
      // "true", so the two close confirmations start in opposite states.
      properties.setProperty(confirmCloseOfModifiedProjectKey, "false");
      properties.setProperty(confirmCloseIfUnsavedOutputsKey, "true");
      properties.setProperty(suppressDoubleBufferingKey, "false");
      // The progress text is display text, not a flag, and can hold spaces and punctuation.
      properties.setProperty(progressWindowTextKey, "Please wait, processing.");
      properties.setProperty(progressWindowShowEstimatedTimeKey, "true");
      // proFeaturesSilentlyBeginTrialKey is a plain "false", not tied to the license manager.
      properties.setProperty(proFeaturesSilentlyBeginTrialKey, "false");
      properties.setProperty(selectIntermediateOutputRestrictionKey, "false");
      // Both intervals are decimal text, "10.0" and "0.0".
      properties.setProperty(imageSaveShowProgressIntervalKey, "10.0");
      properties.setProperty(showIntermediateOutputIntervalKey, "0.0");
      properties.setProperty(includeThreadNumbersInConsoleLogKey, "false");
      properties.setProperty(includeHelpShowMemoryInMenusKey, "false");
      properties.setProperty(suppressMemoryAllocationHingsKey, "false");
      properties.setProperty(suppressSplashScreenKey, "false");
      // wasRestartedKey goes back to "false" on every run.
      properties.setProperty(wasRestartedKey, "false");
      properties.setProperty(useOriginalImagePaintingKey, "false");
      properties.setProperty(disableZoomBySpaceAndMousewheelKey, "false");
      properties.setProperty(suppressNotCompletelyAlignedWarningKey, "false");
      // The pan tool default is "true", while the OS display accelerations flag after it starts
      // off.
      properties.setProperty(defaultToPanToolWhenStereoPreviewingKey, "true");
      properties.setProperty(useOsDisplayAccelerationsKey, "false");
      
      // Precrop
      
      properties.setProperty(precropSelectedKey, "false");
      // The precrop limits string starts empty, with precrop off.
      properties.setProperty(precropLimitsStringKey, "");
      
      // Prerotation
      
      properties.setProperty(prerotationDegreesKey, "0");
      // Prerotation starts at "0" degrees, unselected, with the EXIF tag not ignored;
      // prerotationSuppressedKey is not written.
      properties.setProperty(prerotationSelectedKey, "false");
      properties.setProperty(prerotationExifTagIgnoreKey, "false");
      
      // Presize
      
      properties.setProperty(presizeWorkingScaleKey, "1.0");
      // Both presize scales are "1.0", with the user setting unselected.
      properties.setProperty(presizeUserSettingScaleKey, "1.0");
      properties.setProperty(presizeUserSettingSelectedKey, "false");
      
      // Frame Skip Selection
      
      properties.setProperty(frameSkipSelectedKey, "false");
      // The skip factor is whole-number text "1" with skipping off; the stereo separation default
      // below is also "1".
      properties.setProperty(frameSkipFactorKey, "1");
   
      // Stereo ordering
      
      properties.setProperty(stereoLeftRightIndexSeparationKey, "1");
      
      // Skew Sequence
      
      properties.setProperty(skewSequenceSelectedKey, "false");
      // Three output images, X limits "-3.0" and "3.0" symmetric about zero, both Y limits "0.0".
      // skewCurrentOutputImageIndexKey and the four first- and last-image maximum shift keys are
      // not written.
      properties.setProperty(skewSequenceNumberOfOutputImagesKey, "3");
      properties.setProperty(skewShiftXPctLimit1Key, "-3.0");
      properties.setProperty(skewShiftYPctLimit1Key, "0.0");
      properties.setProperty(skewShiftXPctLimit2Key, "3.0");
      properties.setProperty(skewShiftYPctLimit2Key, "0.0");
      properties.setProperty(skewUseConicalPathKey, "false");
      
      // Watch Directory delay settings
      
      properties.setProperty(watchDirectoryChooserLastDirectoryKey, "");
      // This is the only chooser last-directory key given a default, and that default is empty
      // text.
      properties.setProperty(watchDirectoryAcceptViaDelayKey, "false");
      // The delay is "2.0" seconds as decimal text, with delayed acceptance off.
      properties.setProperty(watchDirectoryAcceptViaDelaySecondsKey, "2.0");
      
      }

   /**
    * This returns the one shared store itself, not a copy. Any setProperty by a caller is seen by
    * every other reader. The next applyDefaults overwrites it for the listed keys.
    */
   public static Properties getProperties()      
      {
      // Properties extends Hashtable, so single getProperty and setProperty calls are
      // synchronized, but a whole applyDefaults run is not atomic to other threads reading the
      // store.
      return properties;
      }
   
   /**
    * Each call overwrites hiDpiPixelFactorKey with the current detection, without looking at
    * forceHiDpiPixelFactorKey. Calling it after a factor has been entered replaces that value.
    * Double.toString always gives a decimal point, so a scale of 2 is stored as "2.0".
    */
   public static void storeHiDpiPixelFactor()
      {
      double scale = DisplayScale.detectScale();
      // No other key changes here; forceHiDpiPixelFactorKey and fontsScaleKey keep their values.
      properties.setProperty(hiDpiPixelFactorKey, Double.toString(scale));
      }
   }
