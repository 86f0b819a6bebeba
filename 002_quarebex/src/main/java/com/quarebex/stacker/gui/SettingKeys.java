/*
 * Defines the string names used as setting keys. Each value is the field name with its first
 * letter capitalized, with abbreviations such as DMap and IO written out in that form.
 */
package com.quarebex.stacker.gui;

/** Setting key names. */
public class SettingKeys {
  /**
   * These fields are static but not final, so they are not compile-time constants. Any code can
   * reassign one, and every later reader sees the new name.
   */
  public static String stackShotController = "StackShotController";
  public static String stackNewImages = "StackNewImages";
  public static String saveUsedDmapPixels = "SaveUsedDMapPixels";
  public static String retouchingGammaAdjustment = "RetouchingGammaAdjustment";
  public static String saveAdjustedInputImages = "SaveAdjustedInputImages";
  public static String saveDepthMap = "SaveDepthMap";
  public static String useAdvancedInterpolators = "UseAdvancedInterpolators";
  public static String advancedBrushControls = "AdvancedBrushControls";
  public static String proRetouchingUndo = "ProRetouchingUndo";
  public static String adobeLightroomPlugin = "AdobeLightroomPlugin";
  public static String allowIoOverlap = "AllowIOOverlap";
  public static String intermediateOutputInterval = "IntermediateOutputInterval";
  public static String externalDmapMask = "ExternalDMapMask";
  public static String copyMetadata = "CopyMetadata";
  public static String exportAdjustmentParameters = "ExportAdjustmentParameters";
  public static String batchSlabbing = "BatchSlabbing";
  public static String defectMapping = "DefectMapping";
  public static String dmapCachePass1Info = "DMapCachePass1Info";
}
