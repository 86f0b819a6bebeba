/*
 * Holds one shared Properties table of default preferences, plus the key strings and value strings
 * that other code uses to read and write them. Keys are dotted names that start with a section
 * word such as "ScreenLayout." or "SaveImage.". Some constants are not keys but allowed values for
 * particular keys, such as the disposition, placement and brush-type strings. setDefaults writes a
 * text value for most keys into the static table, choosing some from the platform, the Lightroom
 * plugin mode, license features, processor count and display scaling. getSettings hands out that
 * same table, and within this class only setDefaults and storeHiDpiPixelFactor write to it.
 */
package com.quarebex.stacker.gui;

import com.quarebex.stacker.engine.ParallelExecutor;
import com.quarebex.stacker.gui.batch.TaskEntry;

import java.awt.Frame;
import java.io.File;
import java.util.Properties;

/**
 * This class gathers up the default settings for the Preferences File, together with
 * the keys that identify each preference.
 */
public class PreferenceDefaults
{

	/**
	 * The properties object which holds the default settings 
	 */
	static Properties settings = new Properties();

	
	/*
	 * The following constant strings identify various preferences and modes.  
	 * Putting them here once so they don't get accidentally misspelled in multiple places.
	 */
	
	
	//--------------
	// SteppingControl:
	
	public static String settlingTime = "AcquisitionSequencer.SettlingTime"; 
	/**
	 * Like every value in the table, its default ("0.3") is stored as text, so it has to be parsed
	 * before it can be used as a number.
	 */
	public static String shutterPulseTime = "AcquisitionSequencer.ShutterPulseTime";
	public static String shutterBetweenTime = "AcquisitionSequencer.ShutterBetweenTime";
	public static String shutterAfterTime = "AcquisitionSequencer.ShutterAfterTime";
	
	/**
	 * Defaults to "1" in setDefaults.
	 */
	public static String shutterActivationsPerStep = "AcquisitionSequencer.ShutterActivationsPerStep";
	
	/**
	 * Its default "1.5875" and the "3200" for microstepsPerRotation are written separately, and
	 * nothing in this class ties the two together.
	 */
	public static String distancePerStepperRotation = "AcquisitionSequencer.DistancePerStepperRotation";
	public static String microstepsPerRotation = "AcquisitionSequencer.MicrostepsPerRotation";
	
	/**
	 * setDefaults never writes this key, so getProperty on the table returns null for it unless
	 * something else stores a value.
	 */
	public static String runupDistance = "AcquisitionSequencer.RunupDistance";
	
	/**
	 * No default is written for this key, so reading it before anything stores it yields null.
	 */
	public static String distanceUnits = "AcquisitionSequencer.DistanceUnits";
	
	/**
	 * setDefaults leaves this key unset, so a read returns null until a value is stored.
	 */
	public static String autoReturnToStart = "AcquisitionSequencer.AutoReturnToStart";
	
	/**
	 * Because setDefaults skips this key, getProperty returns null for it, and anything reading it
	 * has to handle the missing value.
	 */
	public static String movingTorque = "AcquisitionSequencer.MovingTorque";
	/**
	 * Defaults to "10", while the low-precision holding torque below defaults to "0".
	 */
	public static String highPrecisionHoldingTorque = "AcquisitionSequencer.HighPrecisionHoldingTorque";
	public static String lowPrecisionHoldingTorque = "AcquisitionSequencer.LowPrecisionHoldingTorque";
	public static String backlashMillimeters = "AcquisitionSequencer.BacklashMillimeters";
	public static String prerunMillimeters = "AcquisitionSequencer.PrerunMillimeters";
	/**
	 * Defaults to "0.05", with backlash at "0.22" and prerun at "0.0", all as decimal text.
	 */
	public static String precisionThreshold = "AcquisitionSequencer.PrecisionThreshold";
	
	/**
	 * Start and end both default to "0", step size to "0.1" and step count to "5", each set on its
	 * own; nothing here keeps the four values consistent with one another.
	 */
	public static String startPosition = "AcquisitionSequencer.StartPosition";
	public static String endPosition = "AcquisitionSequencer.EndPosition";
	public static String stepSize = "AcquisitionSequencer.StepSize";
	public static String numberOfSteps = "AcquisitionSequencer.NumberOfSteps";
	
	/**
	 * Defaults to "2.0", as does movementRampTime.
	 */
	public static String maximumMmPerSecond = "AcquisitionSequencer.MaximumMmPerSecond";
	public static String movementRampTime = "AcquisitionSequencer.MovementRampTime"; 
	
	/**
	 * Defaults to "false".
	 */
	public static String commandLogging = "AcquisitionSequencer.CommandLogging";
	
	/**
	 * No default is written for this key.
	 */
	public static String externalTriggerCommand = "AcquisitionSequencer.ExternalTriggerCommand";
	
	/**
	 * Defaults to "true".
	 */
	public static String shortcutParamsOnStartup = "AcquisitionSequencer.ShortcutParamsOnStartup";
	
	/**
	 * Defaults to "1.0", and stepSizesFile defaults to "".
	 */
	public static String stepSizeAdjustmentFactor = "AcquisitionSequencer.StepSizeAdjustmentFactor";
	public static String stepSizesFile = "AcquisitionSequencer.StepSizesFile";
	
	/**
	 * The defaults are "-100.0" and "+100.0"; the right-hand value keeps an explicit plus sign in
	 * its text, which Double.parseDouble accepts.
	 */
	public static String rppIndicatorLeft = "AcquisitionSequencer.RPPIndicatorLeft";
	public static String rppIndicatorRight = "AcquisitionSequencer.RPPIndicatorRight";

	
	//----------------------
	// AlignmentControl
	//
	// Alignment restrictions:  rotation, shift, scale
	
	public static String allowRotation = "AlignmentControl.AllowRotation";
	/**
	 * Each allow flag is written next to its limit in setDefaults, every flag as "true" and every
	 * limit as "20".
	 */
	public static String allowShiftX = "AlignmentControl.AllowShiftX";
	public static String allowShiftY = "AlignmentControl.AllowShiftY";
	/**
	 * Paired with maxRelPctScale below.
	 */
	public static String allowScale = "AlignmentControl.AllowScale";

	/*
	 * Order in which the alignment settings are applied
	 */
	public static String orderAutomatic = "AlignmentControl.Order.Automatic";
	/**
	 * Both order flags default to "true", and setDefaults sets them independently.
	 */
	public static String orderNarrowFirst = "AlignmentControl.Order.NarrowFirst";
	
	/**
	 * Limits on relative rotation (degrees), shift and scale (percent)
	 */
	public static String maxRelDegRotation = "AlignmentControl.MaxRelDegRotation";
	/**
	 * With the units in the comment above, the "20" defaults mean 20 degrees of rotation and 20
	 * percent of shift or scale.
	 */
	public static String maxRelPctShiftX = "AlignmentControl.MaxRelPctShiftX";
	public static String maxRelPctShiftY = "AlignmentControl.MaxRelPctShiftY";
	/**
	 * Its default "20" is written just after allowScale.
	 */
	public static String maxRelPctScale = "AlignmentControl.MaxRelPctScale";
	

	/**
	 * Starts as "false", as do brightnessSettingsChanged and manageZsDisplaysHasChanged, so a
	 * fresh set of defaults reports no change.
	 */
	public static String alignmentSettingsChanged = "AlignmentControl.AlignmentSettingsChanged";
	

	/*
	 * Brightness-correction settings
	 */
	public static String correctBrightness = "AlignmentControl.CorrectBrightness";
	/**
	 * Defaults to "false", while correctBrightness defaults to "true".
	 */
	public static String brightnessSettingsChanged = "AlignmentControl.BrightnessSettingsChanged";

		
	/**
	 * Defaults to "false".
	 */
	public static String addNewFilesAsAlreadyAligned = "AlignmentControl.AddNewFilesAsAlreadyAligned";

	// Setting: force all alignments to be against the first frame
	public static String forceAllAlignAgainstFirst = "AlignmentControl.ForceAllAlignAgainstFirst";
	
	/**
	 * Defaults to "false", as does forceAllAlignAgainstFirst.
	 */
	public static String useMaximumPrecisionRules = "AlignmentControl.UseMaximumPrecisionRules";
	
	
	/**
	 * Defaults to "false".
	 */
	public static String autoTsvFile = "AlignmentControl.AutoTSVFile";
	
	//----------------------
	// AllowReporting:
	public static String usageStatistics = "AllowReporting.UsageStatistics";
	
	//----------------------
	// AutoUpdateCheck:
	public static String updateCheckEnabled = "AutoUpdateCheck.isEnabled";
	/**
	 * Defaults to "0".
	 */
	public static String lastNotificationTime = "AutoUpdateCheck.LastNotificationTime";
	/**
	 * Stored as decimal text, "0.0" by default.
	 */
	public static String updateIntervalInDays = "AutoUpdateCheck.IntervalInDays";
	/**
	 * This and lastKnownBetaBuild default to a single space rather than an empty string.
	 */
	public static String lastKnownBuild = "AutoUpdateCheck.LastKnownBuild";
	/**
	 * Defaults to one space character, like lastKnownBuild.
	 */
	public static String lastKnownBetaBuild = "AutoUpdateCheck.LastKnownBetaBuild";
	/**
	 * The default text is a single comma.
	 */
	public static String knownNotifications = "AutoUpdateCheck.KnownNotifications";

	//------------------
	// BatchGui:
	// Disposition values for output images
	
	public static String doNotSave = "DoNotSave";
	/**
	 * These disposition strings are values, not keys; they are stored under
	 * batchOutputImageDisposition, whose default is doNotSave.
	 */
	public static String inSourceFolder = "InSourceFolder";
	/**
	 * A possible value for batchOutputImageDisposition.
	 */
	public static String inProjectFolder = "InProjectFolder";
	/**
	 * A possible value; the folder itself is kept under batchOutputImageDesignatedFolder, which
	 * defaults to "".
	 */
	public static String inDesignatedFolder = "InDesignatedFolder";
	/**
	 * A possible value for batchOutputImageDisposition.
	 */
	public static String inDesignatedFolderNoPrefix = "InDesignatedFolderNoPrefix";
	
	/**
	 * Its value is one of the disposition strings above, so comparisons should use equals against
	 * those constants.
	 */
	public static String batchOutputImageDisposition = "BatchGUI.OutputImageDisposition";
	/**
	 * Defaults to "".
	 */
	public static String batchOutputImageDesignatedFolder = "BatchGUI.OutputImageDesignatedFolder";
	
	// Disposition values for new projects
	public static String batchDoNotSave = "DoNotSave";
	/**
	 * batchDoNotSave, batchInSourceFolder and batchInDesignatedFolder hold the same text as
	 * doNotSave, inSourceFolder and inDesignatedFolder, so a value written with one constant
	 * equals the other.
	 */
	public static String batchInSourceFolder = "InSourceFolder";
	/**
	 * The same text as inDesignatedFolder.
	 */
	public static String batchInDesignatedFolder = "InDesignatedFolder";
	
	/**
	 * Defaults to batchDoNotSave, whose text is "DoNotSave".
	 */
	public static String newProjectDisposition = "BatchGUI.NewProjectDisposition";
	
	/**
	 * Defaults to "".
	 */
	public static String newProjectDesignatedFolder = "BatchGUI.NewProjectDesignatedFolder";
	/**
	 * Defaults to "".
	 */
	public static String addSourceFoldersLastParent = "BatchGUI.AddSourceFoldersLastParent";
	
	//-----------------------
	// CacheControl
	public static String alignedInputImagesEnabled = "CacheControl.AlignedInputImages.enabled";
	/**
	 * Both cache flags and deleteCachedSourcesOnClose default to "true".
	 */
	public static String unAlignedInputImagesEnabled = "CacheControl.UnAlignedInputImages.enabled";
	/**
	 * Defaults to "true".
	 */
	public static String deleteCachedSourcesOnClose = "CacheControl.DeleteCachedSourcesOnClose";
	
	//-----------------------
	// ColorManagement:
	public static String colorDebugPrintProfile = "ColorManagement.DebugPrintProfile";
	
	/**
	 * Profile names used as values; the sRGB one is the default for colorInputAssumedProfile.
	 */
	public static String adobeRgbProfileName = "Adobe RGB(1998)";
	/**
	 * Written by setDefaults under colorInputAssumedProfile.
	 */
	public static String srgbProfileName = "sRGB IEC61966-2.1";

	/**
	 * This and useExifAndDcfRules are values for colorInputOption; setDefaults picks
	 * useExifAndDcfRules.
	 */
	public static String useAssumedProfile = "UseAssumedProfile";
	/**
	 * The default value of colorInputOption.
	 */
	public static String useExifAndDcfRules = "Use_EXIF_and_DCF_rules";
	
	/**
	 * Holds useAssumedProfile or useExifAndDcfRules.
	 */
	public static String colorInputOption = "ColorManagement.InputOption";
	/**
	 * Holds a profile name; the default is srgbProfileName.
	 */
	public static String colorInputAssumedProfile = "ColorManagement.InputOption.AssumedProfile";
	
	/**
	 * copyInput and noProfileOrTags are values for colorOutputOption, and copyInput is the
	 * default.
	 */
	public static String copyInput = "CopyInput";
	/**
	 * A possible value for colorOutputOption.
	 */
	public static String noProfileOrTags = "NoProfileOrTags";
	
	/**
	 * Defaults to copyInput.
	 */
	public static String colorOutputOption = "ColorManagement.OutputOption";
	
	/**
	 * Its default depends on the license and on Lightroom plugin mode; see setDefaults.
	 */
	public static String manageZsDisplays = "ColorManagement.ManageZSDisplays";
	/**
	 * Defaults to "false".
	 */
	public static String manageZsDisplaysHasChanged = "ColorManagement.ManageZSDisplaysHasChanged";
	
	/**
	 * Defaults to "false".
	 */
	public static String copyIccProfileExternally = "ColorManagement.CopyICCProfileExternally";
	
	//------------------------
	// ComputerConfiguration:
	public static String physicalMemory = "ComputerConfiguration.PhysicalMemory";
	
	//-----------------------
	// DefectMap:
	public static String currentDefectMapImageFilePath = "DefectMap.CurrentMapImageFilePath";
	/**
	 * Defaults to "false", while infillAllFrames defaults to "true".
	 */
	public static String propagateGoodPixels = "DefectMap.PropagateGoodPixels";
	public static String infillAllFrames = "DefectMap.InfillAllFrames";
	/**
	 * This and avoidEdgeStreaks default to "false".
	 */
	public static String useDefectMask = "DefectMap.UseDefectMask";
	public static String avoidEdgeStreaks = "DefectMap.AvoidEdgeStreaks";
	
	//-------------------------
	// DepthMapControl:
	public static String estimationRadius = "DepthMapControl.EstimationRadius";
	/**
	 * Defaults to "5", against "10" for estimationRadius.
	 */
	public static String smoothingRadius = "DepthMapControl.SmoothingRadius";
	
	/**
	 * Each fixed-threshold switch defaults to "false" and has its own value key: the percentile
	 * defaults to "30" and the level to "0".
	 */
	public static String useFixedContrastThresholdPercentile = "DepthMapControl.UseFixedContrastThresholdPercentile";
	public static String contrastThresholdPercentile = "DepthMapControl.ContrastThresholdPercentile";
	
	/**
	 * Defaults to "false".
	 */
	public static String useFixedContrastThresholdLevel = "DepthMapControl.UseFixedContrastThresholdLevel";
	public static String contrastThresholdLevel = "DepthMapControl.ContrastThresholdLevel";
	
	/**
	 * Defaults to "false".
	 */
	public static String saveUsedPixelImages = "DepthMapControl.SaveUsedPixelImages";

	/**
	 * Defaults to "0.5".
	 */
	public static String usedPixelFractionThreshold = "DepthMapControl.UsedPixelFractionThreshold"; 

	/**
	 * Defaults to "false".
	 */
	public static String saveDepthMapImage = "DepthMapControl.SaveDepthMapImage";
	/**
	 * The default keeps "{project}" as literal text and joins it with File.separator, giving
	 * "{project}\DepthMaps" on Windows and "{project}/DepthMaps" on other platforms.
	 */
	public static String saveDepthMapImageDirectory = "DepthMapControl.SaveDepthMapImageDirectory";
	
	/**
	 * Defaults to "false", and externalMaskFile defaults to "".
	 */
	public static String useExternalMaskFile = "DepthMapControl.UseExternalMaskFile";
	public static String externalMaskFile = "DepthMapControl.ExternalMaskFile";
	
	/**
	 * Both colours are four comma-separated numbers: the defaults are "0,0,0,255" here and
	 * "80,0,0,128" for the external mask.
	 */
	public static String thresholdMaskColorRgba = "DepthMapControl.ThresholdMaskColorRGBA";
	public static String externalMaskColorRgba = "DepthMapControl.ExternalMaskColorRGBA";
	
	// The algorithmIdentifier is either "1" or "2"
	public static String algorithmIdentifier = "DepthMapControl.AlgorithmIdentifier";
	/**
	 * algorithmOne is the value setDefaults stores under algorithmIdentifier.
	 */
	public static String algorithmOne = "1";
	public static String algorithmTwo = "2";
	
	//---------------------
	// Developer
	public static String versionUpdateCheckUrl ="Developer.VersionUpdateCheckURL";
	
	/**
	 * setDefaults writes no value for this key.
	 */
	public static String invalidLicenseHandling = "Developer.InvalidLicenseHandling";
	
	/**
	 * No default is written, so reads return null until something stores a value.
	 */
	public static String enableExtremeLogging = "Developer.EnableExtremeLogging";
	
	/**
	 * No default is written for this key.
	 */
	public static String requestFocusOnKeyReleaseMillis = "Developer.RequestFocusOnKeyReleaseMillis";
	
	/**
	 * Defaults to "false".
	 */
	public static String timestampPaintComponentCalls = "Developer.TimestampPaintComponentCalls";

	//-----------------------
	// DOFCalculator:
	public static String dofSensorWidth = "DOFCalculator.SensorWidth";
	/**
	 * Every DOFCalculator key, this one included, is written as "" by setDefaults, so a read
	 * returns a non-null string even before the calculator stores anything.
	 */
	public static String dofSubjectWidth = "DOFCalculator.SubjectWidth";
	
	public static String dofMagnification = "DOFCalculator.Magnification";
	public static String dofLensAperture = "DOFCalculator.LensAperture";
	
	public static String dofLensApertureType = "DOFCalculator.LensApertureType";
	/**
	 * Like the other calculator keys, this and the direction key below default to "".
	 */
	public static String dofLensPupilRatio = "DOFCalculator.LensPupilRatio";
	public static String dofLensPupilRatioDirection = "DOFCalculator.LensPupilRatioDirection";
	/**
	 * Defaults to "".
	 */
	public static String dofEffectiveAperture = "DOFCalculator.EffectiveAperture";
	
	public static String dofSensorWidthPixels = "DOFCalculator.SensorWidthPixels";
	/**
	 * Defaults to "".
	 */
	public static String dofSensorPixelWidth = "DOFCalculator.SensorPixelWidth";
	
	public static String dofCocWidthPixels = "DOFCalculator.COCWidthPixels";
	/**
	 * Both COC keys default to "".
	 */
	public static String dofCocWidth = "DOFCalculator.COCWidth";
	
	public static String dofClassic = "DOFCalculator.DOFClassic";
	/**
	 * Both this and dofClassic default to "".
	 */
	public static String dofWaveOptics = "DOFCalculator.DOFWaveOptics";

	/**
	 * The fraction and the percentage are separate keys with separate "" defaults; nothing in this
	 * class keeps them consistent.
	 */
	public static String stepOverlapFraction = "DOFCalculator.StepOverlapFraction";
	
	public static String stepOverlapPercentage = "DOFCalculator.StepOverlapPercentage";
	
	/**
	 * Defaults to "", as do the recommendation text, lambda and tolerance keys.
	 */
	public static String stepSizeSuggested = "DOFCalculator.StepSizeSuggested";
	public static String dofRecommendationText = "DOFCalculator.RecommendationText";
	public static String dofLambda = "DOFCalculator.Lambda";
	public static String dofToleranceForOptimality = "DOFCalculator.ToleranceForOptimality";

	
	//-----------------------
	// FileIO:
	public static String useExternalTiffReader = "FileIO.UseExternalTIFFReader";
	/**
	 * Defaults to "false".
	 */
	public static String ignoreExifOrientation = "FileIO.IgnoreEXIFOrientation";

	
	//-----------------------
	// HintsProvider:
	public static String hideBatchAddFoldersButton = "HintsProvider.HideBatchAddFoldersButton";
	
	//-----------------------
	// Interpolator:
	public static String interpolatorRenderingSelection = "Interpolator.RenderingSelection";
	/**
	 * These interpolator names are values stored under interpolatorRenderingSelection, even though
	 * they share the "Interpolator." prefix used by keys; spline4x4 is the default.
	 */
	public static String spline4x4 = "Interpolator.Spline4x4";
	public static String spline6x6 = "Interpolator.Spline6x6";
	public static String lanczos4x4 = "Interpolator.Lanczos4x4";
	/**
	 * A possible value for interpolatorRenderingSelection.
	 */
	public static String lanczos6x6 = "Interpolator.Lanczos6x6";
	
	public static String lanczos3La4x4 = "Interpolator.Lanczos3LA4x4";
	/**
	 * Another rendering-selection value.
	 */
	public static String lanczos8x8 = "Interpolator.Lanczos8x8";
	public static String lanczos8La4x4 = "Interpolator.Lanczos8LA4x4";
	public static String lanczos10x10 = "Interpolator.Lanczos10x10";
	public static String lanczos12x12 = "Interpolator.Lanczos12x12";
	public static String lanczos14x14 = "Interpolator.Lanczos14x14";
	/**
	 * Another rendering-selection value.
	 */
	public static String lanczos16x16 = "Interpolator.Lanczos16x16";
	
	/**
	 * Another rendering-selection value; the name ends in lower case "nonsep".
	 */
	public static String lanczos16x16NonSep = "Interpolator.Lanczos16x16nonsep";
	
	// Cubic interpolation with an explicit "A" parameter following the prefix
	public static String cubicAPrefix = "Interpolator.CubicA:";

	/**
	 * cubicADefault is cubicAPrefix followed by the parameter text. Removing the 20-character
	 * prefix "Interpolator.CubicA:" leaves "-1.0416", and any other value that starts with the
	 * prefix carries its own parameter in the same place.
	 */
	public static String cubicADefault = "Interpolator.CubicA:-1.0416";

	/**
	 * A rendering-selection value with no parameter.
	 */
	public static String nearestNeighbor = "Interpolator.NearestNeighbor";
	
	/**
	 * Defaults to "false".
	 */
	public static String interpolatorShowAdvanced = "Interpolator.ShowAdvanced";
	
	//
	//-----------------------
	// IOControl:
	public static String overlapIoIfPossible = "IOControl.OverlapIOIfPossible";
	
	//-----------------------
	// LaunchConfiguration:
	public static String heapSize32bitJava = "LaunchConfiguration.HeapSize.32bitJava";
	/**
	 * Neither heap-size key is given a default here.
	 */
	public static String heapSize64bitJava = "LaunchConfiguration.HeapSize.64bitJava";
	
	//-----------------------
	// LightroomPlugin:
	public static String lightroomDefaultColorSpace = "LightroomPlugin.DefaultColorSpace";
	/**
	 * The installation and temporary folders default to "", and the colour space to "AdobeRGB".
	 */
	public static String lightroomInstallationFolder = "LightroomPlugin.CurrentInstallationFolder";
	public static String lightroomTemporaryImagesFolder = "LightroomPlugin.TemporaryImagesFolder";
	/**
	 * No default is written for this key.
	 */
	public static String lightroomCreatedByZsVersion = "LightroomPlugin.CreatedByZSVersion";
	
	//------------------------
	// MemoryUsageMonitoring:
	
	public static String noneValue = "None";
	/**
	 * noneValue and rigorousValue are the values for memoryUsageMonitoringMode; the default is
	 * noneValue.
	 */
	public static String rigorousValue = "Rigorous";

	/**
	 * Defaults to noneValue.
	 */
	public static String memoryUsageMonitoringMode = "MemoryUsageMonitoring.Mode";
	
	//-----------------------
	// Multiprocessing:
	
	public static String useAllCores = "Multiprocessing.UseAllCores";
	/**
	 * Its default is the processor count converted to text; see setDefaults.
	 */
	public static String selectedNumberOfCores = "Multiprocessing.SelectedNumberOfCores";

	//-----------------------
	// NewProject:
	
	public static String sameAsSource = "SameAsSource";
	/**
	 * These four strings are the values for newProjectPlacementStrategy; the default is
	 * inApplicationDefaultDirectory.
	 */
	public static String alwaysAsk = "AlwaysAsk";
	public static String inSpecifiedDirectory = "InSpecifiedDirectory";
	/**
	 * The default placement strategy.
	 */
	public static String inApplicationDefaultDirectory = "InApplicationDefaultDirectory";
	
	/**
	 * Holds one of the four placement values above.
	 */
	public static String newProjectPlacementStrategy = "NewProject.PlacementStrategy";
	 /**
	  * Defaults to "".
	  */
	 public static String newProjectSpecifiedDefaultDirectory = "NewProject.SpecifiedDefaultDirectory";

	/**
	 * Defaults to "".
	 */
	public static String originalSourceFilesFolderPath = "OriginalSourceFilesFolder.Path";

	/**
	 * The default "{datetime} ZS {method}" keeps the brace placeholders as literal text in the
	 * stored value.
	 */
	public static String outputImageNamingTemplate = "OutputImageNaming.Template";

	//----------------------------
	// PyramidControl: 
	public static int zeroValue = 0;
	/**
	 * These two are ints, while every table value is text, so they must be converted before
	 * comparing with a stored value (Integer.toString(oneValue) is "1").
	 */
	public static int oneValue = 1;
	/**
	 * Defaults to the text "1".
	 */
	public static String gritSuppressionMethod = "PyramidControl.GritSuppressionMethod";
	/**
	 * This and retainOnlyUdrImage default to "false".
	 */
	public static String retainUdrImage = "PyramidControl.RetainUDRImage";
	public static String retainOnlyUdrImage = "PyramidControl.RetainOnlyUDRImage";
	/**
	 * Defaults to "false".
	 */
	public static String pyramidUseAllChannels = "PyramidControl.UseAllChannels";
	
	//----------------------------
	// Reset selected groups of preferences to defaults
	public static String resetSelectedStacking = "ResetSelected.Stacking";
	/**
	 * Every reset-group flag defaults to "false".
	 */
	public static String resetSelectedInputOutput = "ResetSelected.InputOutput";
	public static String resetSelectedMultiprocessing = "ResetSelected.Multiprocessing";
	/**
	 * Defaults to "false".
	 */
	public static String resetSelectedStackShot= "ResetSelected.StackShot";

	//----------------------------
	// RetouchingBrush:
	public static String retouchingBrushType = "RetouchingBrush.Type";
	/**
	 * These four are values for retouchingBrushType; detailsValue is the default.
	 */
	public static String detailsValue = "Details";
	public static String cloneValue = "Clone";
	public static String darkenValue = "Darken";
	/**
	 * A possible brush-type value.
	 */
	public static String lightenValue = "Lighten";

	public static String retouchingBrushWidth = "RetouchingBrush.Width";
	/**
	 * Defaults to "0.5", and the width defaults to "10".
	 */
	public static String retouchingBrushHardness = "RetouchingBrush.Hardness";
	
	/**
	 * Defaults to "false".
	 */
	public static String retouchingBrushShowBrushes = "RetouchingBrush.ShowBrushes";
	
	//
	//-----------------------
	// RetouchingUndo
	public static String retouchingUndoEnabled = "RetouchingUndo.Enabled";	
	/**
	 * Defaults to "0", while retouchingUndoEnabled defaults to "true".
	 */
	public static String retouchingUndoMaxMemoryMegabytes = "RetouchingUndo.MaxMemoryMegabytes";
	
	/**
	 * Defaults to "false", and only a license with the advanced-undo feature turns it to "true".
	 */
	public static String retouchingUndoAdvancedEnabled = "RetouchingUndo.AdvancedEnabled";
	/**
	 * Written only when the advanced-undo feature is licensed, and then as "4096"; setDefaults
	 * never removes it, so a value from an earlier licensed call remains.
	 */
	public static String retouchingUndoMaxDiskMegabytes = "RetouchingUndo.MaxDiskMegabytes";
	/**
	 * setDefaults never writes this key.
	 */
	public static String retouchingUndoDiskDirectory = "RetouchingUndo.DiskDirectory";
	
	//
	//-----------------------
	// RetouchingManager
	public static String retouchingManagerLogEvents = "RetouchingManager.LogEvents";
	/**
	 * None of the RetouchingManager keys, this one included, is given a default by setDefaults.
	 */
	public static String retouchingManagerFocusPollMillis = "RetouchingManager.FocusPollMillis";
	public static String retouchingManagerDisableCoalescing = "RetouchingManager.DisableCoalescing";
	/**
	 * No default is written for this key.
	 */
	public static String retouchingManagerFlashSourceDelayMillis = "RetouchingManager.FlashSourceDelayMillis";
	
	//----------------------------
	// SaveImage:
	
	public static String saveImageDefaultFolderStrategy = "SaveImage.DefaultFolderStrategy";
	
	/**
	 * These three are values for saveImageDefaultFolderStrategy; withSourceValue is the default.
	 */
	public static String withSourceValue = "WithSource";
	public static String usePreviousValue = "UsePrevious";
	/**
	 * A possible folder-strategy value.
	 */
	public static String useSpecifiedValue = "UseSpecified";

	/**
	 * No default is written, so reads return null until a folder is stored.
	 */
	public static String saveImageFolderPathLastUsed = "SaveImage.FolderPathLastUsed";
	
	/**
	 * No default is written for this key.
	 */
	public static String saveImageFolderPathSpecified = "SaveImage.FolderPathSpecified";
	public static String saveImageFileType = "SaveImage.FileType";
	/**
	 * Defaults to "0.75", with file type "jpg", compression type "none" and "8" bits per colour.
	 */
	public static String saveImageCompressionQuality = "SaveImage.CompressionQuality";
	public static String saveImageCompressionType = "SaveImage.CompressionType";
	public static String saveImageBitsPerColor = "SaveImage.BitsPerColor";
	/**
	 * Defaults to "false".
	 */
	public static String saveImageRescaleToAvoidOverflow = "SaveImage.RescaleImageToAvoidOverflow";
	
	/**
	 * Its default depends on the license and on Lightroom plugin mode; see setDefaults.
	 */
	public static String saveImagePropagateExif = "SaveImage.PropagateEXIF";

	//-----------------------
	// ScreenLayout:
	
	public static String addBatchFoldersFileChooserSize = "ScreenLayout.AddBatchFoldersFileChooser.Size";
	/**
	 * File-chooser sizes, window bounds, divider locations and image scales in this section get no
	 * default from setDefaults, so they read as null until stored; this autoMaximize key does get
	 * "false".
	 */
	public static String autoMaximizeOnStereoPreview = "ScreenLayout.AutoMaximizeOnStereoPreview";

	public static String batchScriptFileChooserSize = "ScreenLayout.BatchScriptFileChooser.Size";
	
	/**
	 * No default is written for this key.
	 */
	public static String screenBounds = "ScreenLayout.Bounds";
	
	public static String browseWidgetFileChooserSize = "ScreenLayout.BrowseWidgetFileChooser.Size";

	public static String contrastThresholdDialogSize = "ScreenLayout.ContrastThresholdDialogSize";
	
	/**
	 * Defaults to the text of Frame.NORMAL, which is "0".
	 */
	public static String extendedState = "ScreenLayout.ExtendedState";

	/**
	 * Defaults to "750", with fileDialogMaximumTries at "5".
	 */
	public static String fileDialogMinimumDialogTime = "ScreenLayout.FileDialogMinimumDialogTime";
	public static String fileDialogMaximumTries = "ScreenLayout.FileDialogMaximumTries";
	

	public static String filesDividerLocation = "ScreenLayout.FilesDivider.Location";
	
	// Force the scale of all fonts to a preferred value
	public static String forceFontsScale = "ScreenLayout.ForceFontsScale";
	/**
	 * Defaults to "1.0", and forceFontsScale defaults to "false".
	 */
	public static String fontsScale = "ScreenLayout.FontsScale";
	
	/**
	 * Defaults to "SystemNative", or to "Java" on Linux and macOS.
	 */
	public static String lookAndFeel = "ScreenLayout.LookAndFeel";
	
	/**
	 * No default is written for this key.
	 */
	public static String mainDividerLocation = "ScreenLayout.MainDivider.Location";
	
	public static String openProjectFileChooserSize = "ScreenLayout.OpenProjectFileChooser.Size";
	
	public static String outputImageWindowBounds = "ScreenLayout.OutputImageWindow.Bounds";
	/**
	 * Both window-maximized flags default to "false"; the bounds and image-scale keys next to them
	 * get no default.
	 */
	public static String outputImageWindowMaximized = "ScreenLayout.OutputImageWindow.Maximized";
	public static String outputImageWindowImageScale = "ScreenLayout.OutputImageWindow.ImageScale";
	public static String outputImageWindowImageScaleFitToWindow = "ScreenLayout.OutputImageWindow.ImageScaleFitToWindow";
	
	/**
	 * No default is written for this key.
	 */
	public static String preferencesFileChooserSize = "ScreenLayout.PreferencesFileChooser.Size";
	
	public static String registrationParametersFileChooserSize = "ScreenLayout.RegistrationParametersFileChooser.Size";

	/**
	 * Both reset flags default to "true".
	 */
	public static String resetLayoutForEachProject = "ScreenLayout.ResetLayoutForEachProject";
	public static String resetScaleForEachProject = "ScreenLayout.ResetScaleForEachProject";

	/**
	 * The gamma switch defaults to "false" and its value to "1.0".
	 */
	public static String retouchingGammaSelected = "ScreenLayout.RetouchingGamma.Selected";
	public static String retouchingGammaValue = "ScreenLayout.RetouchingGamma.Value";
	/**
	 * Defaults to "false".
	 */
	public static String retouchingWindowMaximized = "ScreenLayout.RetouchingWindow.Maximized";
	
	public static String saveImageFileChooserSize = "ScreenLayout.SaveImageFileChooser.Size";
	
	public static String saveProjectFileChooserSize = "ScreenLayout.SaveProjectFileChooser.Size";

	public static String sourceFileChooserSize = "ScreenLayout.SourceFileChooser.Size";
	
	/**
	 * No default is written for this key.
	 */
	public static String sourceImageWindowBounds = "ScreenLayout.SourceImageWindow.Bounds";
	public static String sourceImageWindowMaximized = "ScreenLayout.SourceImageWindow.Maximized";
	
	public static String sourceImageWindowImageScale = "ScreenLayout.SourceImageWindow.ImageScale";
	public static String sourceImageWindowImageScaleFitToWindow = "ScreenLayout.SourceImageWindow.ImageScaleFitToWindow";
	
	/**
	 * None of these window-bounds keys is given a default.
	 */
	public static String stackShotWindowBounds = "ScreenLayout.StackShotWindow.Bounds";
	public static String dofCalculatorWindowBounds = "ScreenLayout.DOFCalculatorWindow.Bounds";
	public static String stereoCalculatorWindowBounds = "ScreenLayout.StereoCalculatorWindow.Bounds";

	/**
	 * Defaults to "false".
	 */
	public static String augmentJFileChoosersIfAny = "ScreenLayout.AugmentJFileChoosersIfAny";

	/**
	 * Defaults to "true", as does showPrefsPanelDuringImageSave.
	 */
	public static String useSystemNativeFileChooserIfPossible = "ScreenLayout.UseSystemNativeFileChooserIfPossible";
	
	public static String showPrefsPanelDuringImageSave = "ScreenLayout.ShowPrefsPanelDuringImageSave";
	
	/**
	 * Preference value enabling a manual override of the HiDPI display pixel factor.
	 */
	public static String forceHiDpiDisplayPixelFactor = "ScreenLayout.ForceHiDPIDisplayPixelFactor";
	
	/**
	 * The HiDPI display pixel factor.
	 */
	public static String hiDpiDisplayPixelFactor = "ScreenLayout.HiDPIDisplayPixelFactor";
	
	//-----------------------
	// Slabbing
	public static String slabbingFramesPerSlab = "Slabbing.FramesPerSlab";
	/**
	 * Defaults to "3", with slabbingFramesPerSlab at "10".
	 */
	public static String slabbingFramesPerOverlap = "Slabbing.FramesPerOverlap";
	
	/**
	 * setDefaults writes no value for this key.
	 */
	public static String  slabbingDesignatedOutputFolder = "Slabbing.DesignatedOutputFolder";
	
	/**
	 * This field holds one of the TaskEntry disposition values.
	 */
	public static String slabbingDisposalOfOutputImages = "Slabbing.DisposalOfOutputImages";
	
	/**
	 * Defaults to "PMax".
	 */
	public static String slabbingStackingOperation = "Slabbing.StackingOperation";
	
	/**
	 * The default "Slab {outseq} {method}" keeps its brace placeholders as literal text.
	 */
	public static String  slabbingOutputImageNamingTemplate = "Slabbing.OutputImageNaming.Template";
	
	/**
	 * Slab output has its own save settings: "tif", quality "9", compression "none" and "16" bits,
	 * separate from the general SaveImage keys.
	 */
	public static String slabSaveImageFileType = "Slabbing.SaveImage.FileType";
	public static String slabSaveImageCompressionQuality = "Slabbing.SaveImage.CompressionQuality";
	public static String slabSaveImageCompressionType = "Slabbing.SaveImage.CompressionType";
	public static String slabSaveImageBitsPerColor = "Slabbing.SaveImage.BitsPerColor";	
	/**
	 * Defaults to "false".
	 */
	public static String slabSaveImageRescaleToAvoidOverflow = "Slabbing.SaveImage.RescaleImageToAvoidOverflow";
	
	/**
	 * Defaults to a copy of saveImagePropagateExif; see setDefaults.
	 */
	public static String slabSaveImagePropagateExif = "Slabbing.SaveImage.PropagateEXIF";
	
	//-------------------
	// StereoCalculator
	public static String stereoSensorWidth = "StereoCalculator.SensorWidth";
	/**
	 * Every StereoCalculator key defaults to "".
	 */
	public static String stereoMagnification = "StereoCalculator.Magnification";
	public static String stereoStackWidth = "StereoCalculator.StackWidth";
	public static String stereoStepSize = "StereoCalculator.StepSize";
	public static String stereoNumberOfFrames = "StereoCalculator.NumberOfFrames";
	public static String stereoStackDepth = "StereoCalculator.StackDepth";
	public static String stereoAngleOffAxis = "StereoCalculator.AngleOffAxis";
	/**
	 * Defaults to "".
	 */
	public static String stereoShiftPercentageInX = "StereoCalculator.ShiftPercentageInX";
	
	//------------------
	// UIStyle:
	public static String darkThemeInvertedWhite = "UIStyle.DarkThemeInvertedWhite";
	/**
	 * Each dark-theme colour is three comma-separated numbers; the "white" key defaults to the
	 * dark "18,18,18" and the "black" key to the light "204,204,204".
	 */
	public static String darkThemeInvertedBlack = "UIStyle.DarkThemeInvertedBlack";
	public static String darkThemeInvertedPrimary1 = "UIStyle.DarkThemeInvertedPrimary1";
	public static String darkThemeInvertedPrimary2 = "UIStyle.DarkThemeInvertedPrimary2";
	public static String darkThemeInvertedPrimary3 = "UIStyle.DarkThemeInvertedPrimary3";
	public static String darkThemeInvertedSecondary1 = "UIStyle.DarkThemeInvertedSecondary1";
	public static String darkThemeInvertedSecondary2 = "UIStyle.DarkThemeInvertedSecondary2";
	/**
	 * Defaults to "30,30,30".
	 */
	public static String darkThemeInvertedSecondary3 = "UIStyle.DarkThemeInvertedSecondary3";

	/**
	 * Defaults to "false".
	 */
	public static String hideUnlicensedFeatures = "UIStyle.HideUnlicensedFeatures";
	
	/**
	 * Defaults to "true", as does setPixelsWithDrawImage.
	 */
	public static String makeSoundOnIgnoredInputEvent = "UIStyle.MakeSoundOnIgnoredInputEvent";
	
	public static String setPixelsWithDrawImage = "UIStyle.SetPixelsWithDrawImage";
	
	/**
	 * Defaults to "false".
	 */
	public static String beepOnSaveCompletion = "UIStyle.BeepOnSaveCompletion";
	
	/**
	 * This and showStackShotMenuConfirmation default to "true".
	 */
	public static String showStackShotMenuItem = "UIStyle.ShowStackShotMenuItem";
	
	public static String showStackShotMenuConfirmation = "UIStyle.ShowStackShotMenuConfirmation";
	
	/**
	 * Defaults to "false", while confirmCloseIfUnsavedOutputs defaults to "true".
	 */
	public static String confirmCloseOfModifiedProject = "UIStyle.ConfirmCloseOfModifiedProject";
	
	public static String confirmCloseIfUnsavedOutputs = "UIStyle.ConfirmCloseIfUnsavedOutputs";
	
	/**
	 * Defaults to "false".
	 */
	public static String suppressDoubleBuffering = "UIStyle.SuppressDoubleBuffering";
	
	
	/**
	 * Text shown in the progress window.
	 */
	public static String progressWindowText = "UIStyle.ProgressWindowText";
	
	
	/**
	 * Whether to have the progress window show estimated time remaining to completion.
	 */
	public static String progressWindowShowEstimatedTime = "UIStyle.ProgressWindowShowEstimatedTime";
	
	/**
	 * Defaults to "false", as does selectIntermediateOutputRestriction.
	 */
	public static String proFeaturesSilentlyBeginTrial = "UIStyle.ProFeaturesSilentlyBeginTrial";
	
	public static String selectIntermediateOutputRestriction = "UIStyle.SelectIntermediateOutputRestriction";
	
	/**
	 * Seconds interval for image-save rendering with progress window
	 */
	public static String imageSaveShowProgressInterval = "UIStyle.ImageSaveShowProgressInterval";
	
	/**
	 * Seconds interval for intermediate-output rendering with progress window
	 */
	public static String showIntermediateOutputInterval = "UIStyle.ShowIntermediateOutputInterval";

	/**
	 * Whether to include thread-numbers in the console-log messages
	 */
	public static String includeThreadNumbersInConsoleLog = "UIStyle.IncludeThreadNumbersInConsoleLog";

	
	/**
	 * Whether to include a "Help > Show Memory" menu item
	 */
	public static String includeHelpShowMemoryInMenus = "UIStyle.IncludeHelpShowMemoryInMenus";
	
	
	/**
	 * Whether to suppress memory-allocation hints
	 */
	public static String suppressMemoryAllocationHints = "UIStyle.SuppressMemoryAllocationHings";
	
	/**
	 * Defaults to "false".
	 */
	public static String suppressSplashScreen = "UIStyle.SuppressSplashScreen";
	
	
	/**
	 * Tells when the application has been restarted
	 */
	public static String wasRestarted= "UIStyle.WasRestarted";
	
	/**
	 * Defaults to "false", as does disableZoomBySpaceAndMousewheel.
	 */
	public static String useOriginalImagePainting = "UIStyle.UseOriginalImagePainting";
	
	public static String disableZoomBySpaceAndMousewheel = "UIStyle.DisableZoomBySpaceAndMousewheel";
	
	/**
	 * If true, warnings about imperfectly aligned images will be suppressed.
	 */
	public static String suppressNotCompletelyAlignedWarning = "UIStyle.SuppressNotCompletelyAlignedWarning";
	
	/**
	 * If true, use the Pan tool when doing a stereo preview.
	 */
	public static String defaultToPanToolWhenStereoPreviewing = "UIStyle.DefaultToPanToolWhenStereoPreviewing";
	
	//------------------------
	// File chooser last directories
	public static String batchFileChooserLastDirectory = "BatchFileChooser.LastDirectory";
	/**
	 * None of these last-directory keys is given a default, unlike
	 * watchDirectoryChooserLastDirectory, which setDefaults writes as "".
	 */
	public static String sourceFileChooserLastDirectory = "SourceFileChooser.LastDirectory";
	public static String preferencesFileChooserLastDirectory = "PreferencesFileChooser.LastDirectory";
	public static String projectFileChooserLastDirectory = "ProjectFileChooser.LastDirectory";
	/**
	 * No default is written for this key.
	 */
	public static String registrationParametersFileChooserLastDirectory = "RegistrationParametersFileChooser.LastDirectory";
	
	//------------------------
	// Watch-Directory options
	
	/**
	 * Last directory chosen by the watch-directory browser
	 */
	public static String watchDirectoryChooserLastDirectory = "WatchDirectoryChooser.LastDirectory";
	
	/**
	 * Whether files arriving in the watch directory are accepted only after a delay.
	 */
	public static String watchDirectoryAcceptViaDelay = "WatchDirectoryOptions.AcceptViaDelay";
	
	/**
	 * If AcceptViaDelay is true, this is how many seconds must elapse before a waiting
	 * stack is accepted.
	 */
	public static String watchDirectoryAcceptViaDelaySeconds = "WatchDirectoryOptions.AcceptViaDelaySeconds";
	
	//---------------------
	// Precrop
	
	public static String precropSelected = "Precrop.Selected";
	/**
	 * Defaults to "", and precropSelected defaults to "false".
	 */
	public static String precropLimitsString = "Precrop.LimitsString";
	//-----------------------------
	// Prerotation
	/**
	 * In preferences:  Degrees of prerotation to apply
	 */
	public static String prerotationDegrees = "Prerotation.Degrees";
	/**
	 * Defaults to "false", and prerotationDegrees defaults to "0".
	 */
	public static String prerotationSelected = "Prerotation.Selected";
	/**
	 * Defaults to "false".
	 */
	public static String prerotationExifTagIgnore = "Prerotation.EXIFtag.ignore";
	
	//------------------
	// Presize
	public static String presizeWorkingScale = "Presize.Working.Scale";
	/**
	 * Both scale keys default to "1.0", and the user-setting switch defaults to "false".
	 */
	public static String presizeUserSettingScale = "Presize.UserSetting.Scale";
	public static String presizeUserSettingSelected = "Presize.UserSetting.Selected";
	
	//------------------
	// StackingControl
	public static String stackingFrameSkipSelected = "StackingControl.FrameSkipSelected";
	/**
	 * Defaults to "1", with the frame-skip switch at "false".
	 */
	public static String stackingFrameSkipFactor = "StackingControl.FrameSkipFactor";
	
	// StereoOrdering
	public static String stereoLeftRightIndexSeparation = "StereoOrdering.LeftRightIndexSeparation";
	
	// Skew Sequence preferences
	public static String skewSequenceSelected = "SkewSequence.Selected";
	/**
	 * Defaults to "3".
	 */
	public static String skewSequenceNumberOfOutputImages = "SkewSequence.NumberOfOutputImages";
	/**
	 * The default X limits are "-3.0" and "3.0" and both Y limits are "0.0".
	 */
	public static String skewShiftXPctLimit1 = "SkewSequence.ShiftXPct.Limit1";
	public static String skewShiftYPctLimit1 = "SkewSequence.ShiftYPct.Limit1";
	public static String skewShiftXPctLimit2 = "SkewSequence.ShiftXPct.Limit2";
	public static String skewShiftYPctLimit2 = "SkewSequence.ShiftYPct.Limit2";
	
	/**
	 * Defaults to "false".
	 */
	public static String skewUseConicalPath = "SkewSequence.UseConicalPath";
	
	/**
	 * The first- and last-image maximum shifts get no default from setDefaults.
	 */
	public static String skewFirstImageMaximumShiftXPct = "SkewSequence.FirstImage.MaximumShiftXPct";
	public static String skewFirstImageMaximumShiftYPct = "SkewSequence.FirstImage.MaximumShiftYPct";

	public static String skewLastImageMaximumShiftXPct = "SkewSequence.LastImage.MaximumShiftXPct";
	/**
	 * No default is written for this key.
	 */
	public static String skewLastImageMaximumShiftYPct = "SkewSequence.LastImage.MaximumShiftYPct";
	
	
	/**
	 * Fills the settings with the default values.  Some defaults depend on
	 * the license features available and on the platform.
	 */
	public static void setDefaults()
	{
		// May be null, so every license-dependent default below tests it first; without a model
		// the unlicensed value stays in place.
		LicenseManager licenseManager = MainFrame.getMainModel();
		
		//--------- Stepping control ------------
		settings.setProperty(settlingTime, "3.0");
		// setProperty replaces any value already stored under a key, and keys this method never
		// writes keep whatever they held, because the table is not cleared first.
		settings.setProperty(shutterPulseTime, "0.3");
		
		settings.setProperty(shutterActivationsPerStep, "1");
		
		settings.setProperty(shutterBetweenTime, "1.0");
		settings.setProperty(shutterAfterTime, "2.0");
		settings.setProperty(startPosition, "0");
		settings.setProperty(endPosition, "0");
		settings.setProperty(stepSize, "0.1");
		settings.setProperty(numberOfSteps, "5");
		settings.setProperty(distancePerStepperRotation, "1.5875");
		// Stored as integer text.
		settings.setProperty(microstepsPerRotation, "3200");
		
		// movingTorque is not included by default
		
		settings.setProperty(highPrecisionHoldingTorque, "10");
		// movingTorque is skipped here, so only the holding torques have defaults.
		settings.setProperty(lowPrecisionHoldingTorque, "0");

		settings.setProperty(backlashMillimeters, "0.22");
		settings.setProperty(prerunMillimeters, "0.0");
		settings.setProperty(precisionThreshold, "0.05");
		settings.setProperty(maximumMmPerSecond, "2.0");
		settings.setProperty(movementRampTime, "2.0");
		// runupDistance is not included by default

		settings.setProperty(commandLogging, "false");
		
		settings.setProperty(shortcutParamsOnStartup, "true");
		
		settings.setProperty(stepSizeAdjustmentFactor, "1.0");
		settings.setProperty(stepSizesFile, "");
		// Stored with sign characters in the text.
		settings.setProperty(rppIndicatorLeft, "-100.0");
		settings.setProperty(rppIndicatorRight, "+100.0");
		
		// Alignment settings
		settings.setProperty(allowRotation, "true");
		settings.setProperty(maxRelDegRotation, "20");
		
		settings.setProperty(allowScale, "true");
		settings.setProperty(maxRelPctScale, "20");
		
		settings.setProperty(allowShiftX, "true");
		settings.setProperty(maxRelPctShiftX, "20");
		
		settings.setProperty(allowShiftY, "true");
		settings.setProperty(maxRelPctShiftY, "20");
		
		// The change flags start at "false" each time defaults are applied.
		settings.setProperty(alignmentSettingsChanged, "false");

		settings.setProperty(correctBrightness, "true");
		settings.setProperty(brightnessSettingsChanged, "false");

		settings.setProperty(orderAutomatic, "true");
		// Both ordering flags are set "true" together.
		settings.setProperty(orderNarrowFirst, "true");
				
		settings.setProperty(addNewFilesAsAlreadyAligned, "false");
		settings.setProperty(forceAllAlignAgainstFirst, "false");
		settings.setProperty(useMaximumPrecisionRules, "false");

		settings.setProperty(autoTsvFile, "false");
		
		settings.setProperty(usageStatistics, "false");

		settings.setProperty(updateCheckEnabled, "true");
		// Starts at "0".
		settings.setProperty(lastNotificationTime, "0");
		
		// Number of days between version checks
		settings.setProperty(updateIntervalInDays, "0.0"); 
		// A single space, not an empty string.
		settings.setProperty(lastKnownBuild, " ");
		settings.setProperty(lastKnownBetaBuild, " ");
		// A single comma.
		settings.setProperty(knownNotifications, ",");
		
		//
		// Batch disposals:
		
		settings.setProperty(batchOutputImageDisposition, doNotSave);
		// Defaults to "".
		settings.setProperty(batchOutputImageDesignatedFolder, "");
		// batchDoNotSave has the same text as doNotSave, so both disposition keys start at
		// "DoNotSave".
		settings.setProperty(newProjectDisposition, batchDoNotSave);
		settings.setProperty(newProjectDesignatedFolder, "");
		settings.setProperty(addSourceFoldersLastParent, "");
		
		settings.setProperty(alignedInputImagesEnabled, "true");
		settings.setProperty(unAlignedInputImagesEnabled, "true");
		settings.setProperty(deleteCachedSourcesOnClose, "true");
		
		// Color management preferences
		
		settings.setProperty(colorDebugPrintProfile, "false");
		
		// Defaults to useExifAndDcfRules, with srgbProfileName as the assumed profile.
		settings.setProperty(colorInputOption, useExifAndDcfRules);
		settings.setProperty(colorInputAssumedProfile, srgbProfileName);
		
		settings.setProperty(colorOutputOption, copyInput);
		
		// "false" is written first so that the value is defined when the condition below fails;
		// the setProperty inside the if then replaces it.
		settings.setProperty(manageZsDisplays, "false");
		// && binds tighter than ||, so this is (licensed for managed displays) or (Lightroom
		// plugin); for example, in plugin mode with a null licenseManager the result is still
		// "true".
		if(licenseManager != null && licenseManager.isProfessionalFeature(AppConstants.FEATURE_MANAGED_DISPLAYS)
				|| MainFrame.isLrPlugin() )
		{
			settings.setProperty(manageZsDisplays, "true");
		}
		// Defaults to "false".
		settings.setProperty(manageZsDisplaysHasChanged, "false");
				
		settings.setProperty(copyIccProfileExternally, "false");
		
		// Defaults to "-1".
		settings.setProperty(physicalMemory, "-1");
		
		// DefectMap controls
		settings.setProperty(currentDefectMapImageFilePath, "");
		settings.setProperty(propagateGoodPixels, "false");
		settings.setProperty(infillAllFrames, "true");
		
		settings.setProperty(useDefectMask, "false");
		settings.setProperty(avoidEdgeStreaks, "false");
		
		// DepthMap Control preferences
		settings.setProperty(estimationRadius, "10");
		settings.setProperty(smoothingRadius, "5");
		
		settings.setProperty(useFixedContrastThresholdPercentile, "false");
		settings.setProperty(contrastThresholdPercentile, "30");
		
		settings.setProperty(useFixedContrastThresholdLevel, "false");
		settings.setProperty(contrastThresholdLevel, "0");
		
		settings.setProperty(saveUsedPixelImages, "false");
		
		settings.setProperty(usedPixelFractionThreshold, "0.5");
			
		settings.setProperty(saveDepthMapImage, "false");
		// For example, on Linux this stores "{project}/DepthMaps".
		settings.setProperty(saveDepthMapImageDirectory, "{project}" + File.separator + "DepthMaps");
		
		settings.setProperty(useExternalMaskFile, "false");
		settings.setProperty(externalMaskFile, "");
		
		// Two RGBA strings: "0,0,0,255" for the threshold mask and "80,0,0,128" for the external
		// mask.
		settings.setProperty(thresholdMaskColorRgba, "0,0,0,255");;
		settings.setProperty(externalMaskColorRgba, "80,0,0,128");
		
		// Defaults to algorithmOne.
		settings.setProperty(algorithmIdentifier, algorithmOne);
		
		settings.setProperty(timestampPaintComponentCalls, "false");
		
		// DOF calculator parameters
		settings.setProperty(dofSensorWidth, "");
		// Each calculator key gets "" instead of being left out, so reading any of them returns a
		// non-null string.
		settings.setProperty(dofSubjectWidth, "");
		settings.setProperty(dofMagnification, "");
		settings.setProperty(dofLensAperture, "");
		settings.setProperty(dofLensApertureType, "");
		settings.setProperty(dofLensPupilRatio, "");
		settings.setProperty(dofLensPupilRatioDirection, "");
		settings.setProperty(dofEffectiveAperture, "");
		
		settings.setProperty(dofSensorWidthPixels, "");
		settings.setProperty(dofSensorPixelWidth, "");
		settings.setProperty(dofCocWidthPixels, "");
		settings.setProperty(dofCocWidth, "");
		
		settings.setProperty(dofClassic, "");
		settings.setProperty(dofWaveOptics, "");
		
		settings.setProperty(stepOverlapFraction, "");
		settings.setProperty(stepOverlapPercentage, "");
		settings.setProperty(stepSizeSuggested, "");
		settings.setProperty(dofRecommendationText, "");
		settings.setProperty(dofLambda, "");
		settings.setProperty(dofToleranceForOptimality, "");			
		
		settings.setProperty(ignoreExifOrientation, "false");
		
		// "false" is the value on every platform except macOS outside plugin mode, where the block
		// below replaces it with "true".
		settings.setProperty(useExternalTiffReader, "false");
		
		// On the Mac, use the external TIFF reader, except for the Lightroom plugin
		if(ComputerConfiguration.isMacOSX() && !MainFrame.isLrPlugin() )
		{
			// Reached only on macOS when not running as the Lightroom plugin.
			settings.setProperty(useExternalTiffReader, "true");
		}
		
		settings.setProperty(hideBatchAddFoldersButton, "false");
		
		// Interpolator preferences
		settings.setProperty(interpolatorRenderingSelection, spline4x4);
		
		// Defaults to "false".
		settings.setProperty(interpolatorShowAdvanced, "false");

		// IOControl
		settings.setProperty(overlapIoIfPossible, "false");
		// Only the overlapped-I/O license feature turns the "false" default to "true"; a null
		// licenseManager keeps "false".
		if( licenseManager != null && licenseManager.isProfessionalFeature(AppConstants.FEATURE_OVERLAPPED_IO) )
		{
			settings.setProperty(overlapIoIfPossible, "true");
		}
		
		// Lightroom defaults
		settings.setProperty(lightroomDefaultColorSpace, "AdobeRGB");
		
		settings.setProperty(lightroomInstallationFolder, "");
		settings.setProperty(lightroomTemporaryImagesFolder, "");
		
		
		settings.setProperty(memoryUsageMonitoringMode, noneValue);
		
		
		settings.setProperty(useAllCores, "true");
		// Concatenating with "" turns the int into text; for example, a processor count of 8
		// stores "8".
		settings.setProperty(selectedNumberOfCores, "" + ParallelExecutor.getProcessorCount());
		
		// The default placement strategy.
		settings.setProperty(newProjectPlacementStrategy, inApplicationDefaultDirectory);
		settings.setProperty(newProjectSpecifiedDefaultDirectory, "");
		
		settings.setProperty(originalSourceFilesFolderPath, "");
		
		// The template keeps its brace placeholders as literal text.
		settings.setProperty(outputImageNamingTemplate, "{datetime} ZS {method}");
		
		// Stored as the text "1".
		settings.setProperty(gritSuppressionMethod, "1");
		settings.setProperty(retainUdrImage, "false");
		settings.setProperty(retainOnlyUdrImage, "false");
		settings.setProperty(pyramidUseAllChannels, "false");
		
		// Reset groups
		settings.setProperty(resetSelectedStacking, "false");
		settings.setProperty(resetSelectedInputOutput, "false");
		settings.setProperty(resetSelectedMultiprocessing, "false");
		settings.setProperty(resetSelectedStackShot, "false");
		
		// Retouching brush type
		settings.setProperty(retouchingBrushType, detailsValue);
		
		// Retouching brush defaults
		settings.setProperty(retouchingBrushWidth, "10");
		settings.setProperty(retouchingBrushHardness, "0.5");
		
		settings.setProperty(retouchingBrushShowBrushes, "false");
		
		settings.setProperty(retouchingUndoEnabled, "true");
		// Undo defaults to enabled, with "0" stored for the memory limit.
		settings.setProperty(retouchingUndoMaxMemoryMegabytes, "0");
		
		// Advanced undo defaults depend on the license
		settings.setProperty(retouchingUndoAdvancedEnabled, "false");
		
		// No default for the disk directory
		if(licenseManager != null && licenseManager.isProfessionalFeature(AppConstants.FEATURE_ADVANCED_UNDO))
		{
			// Both advanced-undo values are written only with the license feature; otherwise
			// retouchingUndoMaxDiskMegabytes is not touched at all.
			settings.setProperty(retouchingUndoAdvancedEnabled, "true");
			settings.setProperty(retouchingUndoMaxDiskMegabytes, "4096");
		}
		 
		// Default is to save with the source
		settings.setProperty(saveImageDefaultFolderStrategy, withSourceValue);
		 
		// The general save defaults are "jpg", "0.75", "none" and "8" bits per colour.
		settings.setProperty(saveImageFileType, "jpg");
		settings.setProperty(saveImageCompressionQuality, "0.75");
		settings.setProperty(saveImageCompressionType, "none");
		settings.setProperty(saveImageBitsPerColor, "8");
		 
		// By default, the image output is not rescaled based on the highest value present.
		settings.setProperty(saveImageRescaleToAvoidOverflow, "false");
		 
		settings.setProperty(saveImagePropagateExif, "false");
		// The parentheses give (licensed for EXIF propagation) or (Lightroom plugin), so plugin
		// mode turns propagation on even without a license.
		if( (licenseManager != null 
				&& licenseManager.isProfessionalFeature(AppConstants.FEATURE_EXIF_PROPAGATION) )
				|| MainFrame.isLrPlugin() )
		{
			settings.setProperty(saveImagePropagateExif, "true");
		}
			
		// ScreenLayout
		settings.setProperty(autoMaximizeOnStereoPreview, "false");
		 
		// Dark theme colors
		settings.setProperty(darkThemeInvertedWhite, "18,18,18");
		// The remaining dark-theme colours are three-number RGB strings.
		settings.setProperty(darkThemeInvertedBlack, "204,204,204");
		settings.setProperty(darkThemeInvertedPrimary1, "135,135,135");
		settings.setProperty(darkThemeInvertedPrimary2, "95,95,95");
		settings.setProperty(darkThemeInvertedPrimary3, "80,80,80");
		settings.setProperty(darkThemeInvertedSecondary1, "130,130,130");
		settings.setProperty(darkThemeInvertedSecondary2, "90,90,90");
		settings.setProperty(darkThemeInvertedSecondary3, "30,30,30");

		settings.setProperty(fontsScale, "1.0");
		 
		// Frame.NORMAL is 0, so the stored text is "0".
		settings.setProperty(extendedState, Integer.toString(Frame.NORMAL));		

		// Use the Java look and feel on Mac and Linux
		settings.setProperty(lookAndFeel, "SystemNative");
		// Replaces the "SystemNative" default with "Java" on either of these platforms.
		if(ComputerConfiguration.isLinux() || ComputerConfiguration.isMacOSX())
		{
			settings.setProperty(lookAndFeel, "Java");
		}
		 
		settings.setProperty(resetLayoutForEachProject, "true");
		settings.setProperty(resetScaleForEachProject, "true");
		 
		settings.setProperty(retouchingWindowMaximized, "false");
		 
		settings.setProperty(outputImageWindowMaximized, "false");
		settings.setProperty(sourceImageWindowMaximized, "false");
		 
		settings.setProperty(retouchingGammaSelected, "false");
		settings.setProperty(retouchingGammaValue, "1.0");
		 
		settings.setProperty(augmentJFileChoosersIfAny, "false");
		 
		settings.setProperty(useSystemNativeFileChooserIfPossible, "true");
		 
		settings.setProperty(showPrefsPanelDuringImageSave, "true");
		 
		// The display pixel factor is by default the one reported, not overridden
		settings.setProperty(forceHiDpiDisplayPixelFactor, "false");
		 
		// Writes hiDpiDisplayPixelFactor from the current display, so this default is measured at
		// the time of the call rather than fixed.
		storeHiDpiPixelFactor();

		settings.setProperty(forceFontsScale, "false");
		// Writes "1.0" under fontsScale, the same value written earlier in this method.
		settings.setProperty(fontsScale, "1.0");
		 
		// Minimum file dialog time in milliseconds
		settings.setProperty(fileDialogMinimumDialogTime, "750");
		// File-dialog limits are "750" and "5".
		settings.setProperty(fileDialogMaximumTries, "5");
		 
		// Slabbing
		settings.setProperty(slabbingFramesPerSlab, "10");
		settings.setProperty(slabbingFramesPerOverlap, "3");
		// Stores the integer constant TaskEntry.DISPOSITION_THIRD as decimal text, unlike the
		// batch dispositions, which use the string values above.
		settings.setProperty(slabbingDisposalOfOutputImages, Integer.toString(TaskEntry.DISPOSITION_THIRD) ); 
		 
		// Defaults to "PMax".
		settings.setProperty(slabbingStackingOperation, "PMax");
		settings.setProperty(slabbingOutputImageNamingTemplate, "Slab {outseq} {method}");
		 
		// Slab save defaults are "tif", "9", "none" and "16" bits per colour.
		settings.setProperty(slabSaveImageFileType, "tif");
		settings.setProperty(slabSaveImageCompressionQuality, "9");
		settings.setProperty(slabSaveImageCompressionType, "none");
		settings.setProperty(slabSaveImageBitsPerColor, "16");
		 
		settings.setProperty(slabSaveImageRescaleToAvoidOverflow, "false");
		 
		// Must stay after the saveImagePropagateExif block: it copies that key's final value
		// ("true" or "false"), and getProperty would return null on a table where the key was
		// never written, which setProperty rejects with a NullPointerException.
		settings.setProperty(slabSaveImagePropagateExif, settings.getProperty(saveImagePropagateExif));

		//
		// StereoCalculator preferences:
		//
		settings.setProperty(stereoSensorWidth, "");
		// All stereo calculator keys are stored as "".
		settings.setProperty(stereoMagnification, "");
		settings.setProperty(stereoStackWidth, "");
		settings.setProperty(stereoStepSize, "");
		settings.setProperty(stereoNumberOfFrames, "");
		settings.setProperty(stereoStackDepth, "");
		settings.setProperty(stereoAngleOffAxis, "");
		settings.setProperty(stereoShiftPercentageInX, "");
	
		settings.setProperty(hideUnlicensedFeatures, "false");
		 
		// Defaults to "true".
		settings.setProperty(makeSoundOnIgnoredInputEvent, "true");
		 
		settings.setProperty(setPixelsWithDrawImage, "true");
		 
		settings.setProperty(beepOnSaveCompletion, "false");
		 
		settings.setProperty(showStackShotMenuItem, "true");
		 
		settings.setProperty(showStackShotMenuConfirmation, "true");
		 		
		// Defaults to "false".
		settings.setProperty(confirmCloseOfModifiedProject, "false");
		 
		settings.setProperty(confirmCloseIfUnsavedOutputs, "true");
		 
		settings.setProperty(suppressDoubleBuffering, "false");

		// Defaults to a fixed progress message.
		settings.setProperty(progressWindowText, "Please wait, processing.");
		 
		// Defaults to "true".
		settings.setProperty(progressWindowShowEstimatedTime, "true");

		settings.setProperty(proFeaturesSilentlyBeginTrial, "false");
		 
		settings.setProperty(selectIntermediateOutputRestriction, "false");
		 
		// Seconds before a progress window shows during rendering for image save
		settings.setProperty(imageSaveShowProgressInterval, "10.0");
		 
		// Seconds before a progress window shows during rendering for intermediate output
		settings.setProperty(showIntermediateOutputInterval, "0.0");
		 
		settings.setProperty(includeThreadNumbersInConsoleLog, "false");

		settings.setProperty(includeHelpShowMemoryInMenus, "false");
		 
		settings.setProperty(suppressMemoryAllocationHints, "false");
		 
		// Show the splash screen by default
		settings.setProperty(suppressSplashScreen, "false");
		 
		// Defaults to "false".
		settings.setProperty(wasRestarted, "false");
		 
		settings.setProperty(useOriginalImagePainting, "false");
		    
		settings.setProperty(disableZoomBySpaceAndMousewheel, "false");
		    
		settings.setProperty(suppressNotCompletelyAlignedWarning, "false");
		    
		settings.setProperty(defaultToPanToolWhenStereoPreviewing, "false");
			
		// Precrop
		settings.setProperty(precropSelected, "false"); 
		settings.setProperty(precropLimitsString, "");
			
		// Defaults to "0", and both prerotation flags default to "false".
		settings.setProperty(prerotationDegrees,	"0"); 

		settings.setProperty(prerotationSelected, "false"); 
		    
		settings.setProperty(prerotationExifTagIgnore, "false"); 
			
		// All presize scales start at "1.0".
		settings.setProperty(presizeWorkingScale, "1.0");
		settings.setProperty(presizeUserSettingScale, "1.0");
		settings.setProperty(presizeUserSettingSelected, "false");
			
			
		settings.setProperty(stackingFrameSkipSelected, "false");
		settings.setProperty(stackingFrameSkipFactor, "1");
			
		// Defaults to "1".
		settings.setProperty(stereoLeftRightIndexSeparation, "1");
			
		// Skew sequence
		settings.setProperty(skewSequenceSelected, "false");
			
		// Three output images by default, with symmetric X limits of minus and plus 3 percent and
		// no Y shift.
		settings.setProperty(skewSequenceNumberOfOutputImages, "3");

		settings.setProperty(skewShiftXPctLimit1, "-3.0");
		settings.setProperty(skewShiftYPctLimit1, "0.0");
		settings.setProperty(skewShiftXPctLimit2, "3.0");
		settings.setProperty(skewShiftYPctLimit2, "0.0");
			
		settings.setProperty(skewUseConicalPath, "false");
			
		/** Watch-directory items */
		settings.setProperty(watchDirectoryChooserLastDirectory, "");
		settings.setProperty(watchDirectoryAcceptViaDelay, "false");
		// Defaults to "2.0" seconds, with the accept-via-delay switch at "false" and the last
		// directory at "".
		settings.setProperty(watchDirectoryAcceptViaDelaySeconds, "2.0");
	}


	/**
	 * Returns the shared static table itself, not a copy, so a change made through the result is
	 * seen by every other reader, and values are present only after setDefaults or other writers
	 * have run.
	 */
	public static Properties getSettings() {
		return settings;
	}

	/**
	 * Stores the current HiDPI display pixel factor as the default setting.
	 */
	public static void storeHiDpiPixelFactor() 
	{
		 // Asks the display for its current pixel factor each call, so calling this again after
		 // the display changes writes a new value.
		 double hiDpiPixelFactor = DisplayScaling.getPixelFactor();
		 // Double.toString always includes a decimal point; for example, a factor of 2 is stored
		 // as "2.0".
		 settings.setProperty(hiDpiDisplayPixelFactor, Double.toString(hiDpiPixelFactor) ); 		
	}
	
	
}
