/*
 * Sends analytics events through a static Firebase Analytics handle and reports exceptions through
 * Firebase Crashlytics. Each event is named as a category and an action joined by an underscore,
 * with an optional label and integer value carried in the event bundle. Initialize has to run
 * before events can be recorded. Until then the handle is null, and the exception raised when
 * logging is caught and discarded, so those events are lost without any sign. The public category
 * and action strings are the values callers pass in to build event names.
 */
package com.garrovik.garrovik.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class GAT
{

  /**
   * Stores the instance that all later sendEvent calls share; calling again replaces it, and
   * passing null makes later events drop again.
   */
  public static void Initialize(FirebaseAnalytics analytics)
  {
    tracker = analytics;
  }


  /**
   * Shared by every sendEvent overload; it stays null until Initialize runs.
   */
  private static FirebaseAnalytics tracker;



  // ----- WRAPPERS -----
  public static void sendEvent(String category, String action)
  {
    // The shorter overloads pass null for a missing label and value, which leaves those keys out
    // of the bundle entirely.
    sendEvent(category, action, null);
  }
  public static void sendEvent(String category, String action, String label)
  {
    sendEvent(category, action, label, null);

  }
  /**
   * The only overload that logs anything; the other two funnel into it, so changes to naming or
   * bundle contents belong here.
   */
  public static void sendEvent(String category, String action, String label, Integer value)
  {

    // A new bundle is built on each call. Keys are added only for non-null arguments, and the
    // Integer is unboxed only after its null check, so a missing value cannot throw here.
    Bundle bundle = new Bundle();
    if (label != null) bundle.putString("label", label);
    if (value != null) bundle.putInt("value", value);
    // The event name is category_action; for example, CAT_Gallery with ACT_Select gives
    // "Gallery_Select". A null category or action becomes the text "null" through String.format
    // rather than failing.
    String event = String.format("%s_%s", category, action);

    try {
      // A NullPointerException from a handle that was never initialized lands in the catch below,
      // like any other logging failure.
      tracker.logEvent(event, bundle);

    }
    catch (Exception e) {
      // Analytics failures are ignored
    }
  }



  public static void SendExceptionEvent(Exception e)
  {
    // Uses the Crashlytics singleton directly, so exception reporting works whether or not
    // Initialize has been called.
    FirebaseCrashlytics.getInstance().recordException(e);
  }
  /**
   * The context argument is not used; this overload only forwards to the one-argument version.
   */
  public static void SendExceptionEvent(Context context, Exception e)
  {
    SendExceptionEvent(e);
  }



  // ----- CATEGORIES -----
  public static String CAT_Intro = "Intro";
  /**
   * Category values form the first half of each event name. The string value, not the field name,
   * is what analytics records, so renaming a field keeps existing event names, while editing a
   * value changes them. These are plain static fields, not constants.
   */
  public static String CAT_1stStart = "1stStart";
  public static String CAT_Gallery = "Gallery";
  public static String CAT_ShortcutCreate = "ShortcutCreate";
  public static String CAT_CameraOS = "CameraOS";
  public static String CAT_DocScanner = "DocScanner";
  public static String CAT_CameraFast = "CameraFast";
  public static String CAT_CameraFastFront = "CameraFastFront";
  /**
   * The recorded value is shorter than the field name, "CameraFastSC", and the four screen-capture
   * categories below follow the same shortening.
   */
  public static String CAT_CameraFastScreenCapture = "CameraFastSC";
  public static String CAT_CameraFastScreenCaptureFront = "CameraFastSCFront";
  public static String CAT_CameraFastSSM = "CameraFastSSM";
  public static String CAT_CameraFastSSMFront = "CameraFastSSMFront";
  public static String CAT_CameraFastScreenCaptureSSM = "CameraFastSCSSM";
  public static String CAT_CameraFastScreenCaptureSSMFront = "CameraFastSCSSMFront";
  /**
   * The categories from here on name screens, dialogs and menus rather than camera variants;
   * several share action names, so the category is what tells their events apart.
   */
  public static String CAT_Media = "Media";
  public static String CAT_Search = "Search";
  public static String CAT_Editor = "Editor";
  public static String CAT_Folder = "Folder";
  public static String CAT_FolderGroup = "FolderGroup";
  public static String CAT_Map = "Map";
  public static String CAT_Shortcut = "Shortcut";
  public static String CAT_Timeline = "Timeline";
  public static String CAT_Image = "Image";
  public static String CAT_Video = "Video";
  public static String CAT_NewFolderOptions = "NewFolderOptions";
  public static String CAT_RearrangeWant = "RearrangeWant";
  public static String CAT_Onboarding = "Onboarding";
  public static String CAT_CtxMenuFolder = "CtxMenuFolder";
  public static String CAT_ShortcutWant = "ShortcutWant";
  public static String CAT_Settings = "Settings";
  public static String CAT_AdvSettings = "AdvSettings";
  public static String CAT_CtxMenuGroup = "CtxMenuGroup";
  public static String CAT_CtxMenuNewFolder = "CtxMenuNewFolder";



  // ----- ACTIONS -----
  public static String ACT_Options = "Options";
  /**
   * Action values form the second half of each event name, after the underscore, and any action
   * may be paired with any category.
   */
  public static String ACT_ShowPurchaseDialog = "ShowPurchaseDialog";
  public static String ACT_SkipPurchaseDialog = "SkipPurchaseDialog";
  public static String ACT_PurchaseDialogContinue = "PurchaseDialogContinue";
  public static String ACT_PurchaseDialogCancel = "PurchaseDialogCancel";
  public static String ACT_TipImportMultiTryIt = "TipImportMultiTryIt";
  public static String ACT_GrantWrong = "GrantWrong";
  public static String ACT_GrantSuccess = "GrantSuccess";
  public static String ACT_TapFlash = "TapFlash";
  public static String ACT_TapSwitchCamera = "TapSwitchCamera";
  public static String ACT_TapOSCamera = "TapOSCamera";
  public static String ACT_ScreenSettings = "ScreenSettings";
  public static String ACT_TapCamSettings = "TapCamSettings";
  public static String ACT_TapCapturePhoto = "TapCapturePhoto";
  public static String ACT_TapCaptureVideo = "TapCaptureVideo";
  public static String ACT_TapCaptureVideoStop = "TapCaptureVideoStop";
  /**
   * Sync-related actions appear in pairs of showing and choosing, so a show event and the tap that
   * follows it can be compared under the same category.
   */
  public static String ACT_ShowSyncInfo = "ShowSyncInfo";
  public static String ACT_ShowDocScannerInfo = "ShowDocScannerInfo";
  public static String ACT_ShowOSCameraInfo = "ShowOSCameraInfo";
  public static String ACT_ShowOSCameraShortcutHint = "ShowOSCameraShortcutHint";
  public static String ACT_TapDocScanner = "TapDocScanner";
  public static String ACT_TapToPhotoMode = "TapToPhotoMode";
  public static String ACT_SwipeToPhotoMode = "SwipeToPhotoMode";
  public static String ACT_TapSkipSync = "TapSkipSync";
  public static String ACT_TapSyncNow = "TapSyncNow";
  public static String ACT_AutoSyncAborted = "AutoSyncAborted";
  public static String ACT_TapToVideoMode = "TapToVideoMode";
  public static String ACT_SwipeToVideoMode = "SwipeToVideoMode";
  public static String ACT_AfterReinstall = "AfterReinstall";
  public static String ACT_SyncHintWhenDirNotFound = "SyncHintWhenDirNotFound";
  public static String ACT_Tap1NewTip = "Tap1NewTip";
  public static String ACT_ExtSDPickFail = "ExtSDPickFail";
  public static String ACT_TapDone = "TapDone";
  /**
   * On and Off actions come in separate pairs rather than one action with a label, so each state
   * change is its own event name.
   */
  public static String ACT_TurnFlashOn = "TurnFlashOn";
  public static String ACT_TurnFlashOff = "TurnFlashOff";
  public static String ACT_StartCameraRequest = "StartCameraRequest";
  public static String ACT_Select = "Select";
  public static String ACT_FilterFavorites = "FilterFavorites";
  public static String ACT_UnfilterFavorites = "UnfilterFavorites";
  public static String ACT_FilterVideos = "FilterVideos";
  public static String ACT_UnfilterVideos = "UnfilterVideos";
  public static String ACT_NewFolderGroup = "NewFolderGroup";
  public static String ACT_Sync = "Sync";
  public static String ACT_Folders = "Folders";
  public static String ACT_ViewDetails = "ViewDetails";
  public static String ACT_Edit = "Edit";
  public static String ACT_FavoriteMark = "FavoriteMark";
  public static String ACT_FavoriteUnmark = "FavoriteUnmark";
  public static String ACT_OnBackButton = "OnBackButton";
  public static String ACT_Open = "Open";
  public static String ACT_OpenFirst = "OpenFirst";
  public static String ACT_DeleteDialog = "DeleteDialog";
  public static String ACT_Delete = "Delete";
  public static String ACT_DetailsDialog = "DetailsDialog";
  public static String ACT_DetailsDialogDirNotFound = "DetailsDialogDirNotFound";
  public static String ACT_DetailsDialogRoot = "DetailsDialogRoot";
  public static String ACT_TapStopSimilarPhotoMode ="TapStopSimilarPhotoMode";
  public static String ACT_TapFolderName ="TapFolderName";
  public static String ACT_EditNameDone ="EditNameDone";
  public static String ACT_TapThumbnail ="TapThumbnail";
  public static String ACT_MapIconShowOnMap = "MapIconShowOnMap";
  public static String ACT_MapOptionShowOnMap = "MapOptionShowOnMap";
  public static String ACT_MapIconNoGeoLoc = "MapIconNoGeoLoc";
  /**
   * The recorded value spells "StorageSaveMode", not the field's "StorageSaverMode"; analytics
   * data is keyed by the value, so search for that spelling.
   */
  public static String ACT_TurnStorageSaverModeOn = "TurnStorageSaveModeOn";
  public static String ACT_TurnStorageSaverModeOff = "TurnStorageSaveModeOff";
  public static String ACT_TurnDateTimeStampOn = "TurnDateTimeStampOn";
  public static String ACT_TurnDateTimeStampOff = "TurnDateTimeStampOff";
  public static String ACT_TurnSoundsOn = "TurnSoundsOn";
  public static String ACT_TurnSoundsOff = "TurnSoundsOff";
  public static String ACT_TurnVideoSoundOn = "TurnVideoSoundOn";
  public static String ACT_TurnVideoSoundOff = "TurnVideoSoundOff";
  public static String ACT_MapItemOpen = "MapItemOpen";
  public static String ACT_MapClusterOpen = "MapClusterOpen";
  public static String ACT_MapItemBackToMap ="MapItemBackToMap";
  public static String ACT_MapIconBackToMap ="MapIconBackToMap";
  public static String ACT_MapOptionBackToMap ="MapOptionBackToMap";
  public static String ACT_AddShortcut ="AddShortcut";
  public static String ACT_AddShortcutOldAndroid ="AddShortcutOldAndroid";
  public static String ACT_FromBarcode ="FromBarcode";
  public static String ACT_AddFromMain ="AddFromMain";
  public static String ACT_AddFromCamera ="AddFromCamera";
  public static String ACT_AddOne ="AddOne";
  public static String ACT_AddOneVideo ="AddOneVideo";
  /**
   * The value says "To" but carries no number; any factor would have to travel in the label or the
   * integer value argument of sendEvent.
   */
  public static String ACT_SetDownscaleFactorTo ="SetDownscaleFactorTo";
  public static String ACT_EditTags ="EditTags";
  public static String ACT_EditCaption ="EditCaption";
  public static String ACT_EmojiNoneActivate ="EmojiNoneActivate";
  public static String ACT_EmojiNoneDeactivate ="EmojiNoneDeactivate";
  public static String ACT_RecognizeTextOn = "RecognizeTextOn";
  public static String ACT_RecognizeTextOff = "RecognizeTextOff";
  public static String ACT_SlashesActivate = "SlashesActivate";
  public static String ACT_SlashesDeactivate = "SlashesDeactivate";
  public static String ACT_SearchPlacesOn = "SearchPlacesOn";
  public static String ACT_SearchPlacesOff = "SearchPlacesOff";
  public static String ACT_TrashBinOn = "TrashBinOn";
  public static String ACT_TrashBinOff = "TrashBinOff";
  /**
   * The ExtSD values are abbreviated, and they are recorded exactly as written, for example
   * "ExtSDDiffCont".
   */
  public static String ACT_ExtSDSelFol = "ExtSDSelFol";
  public static String ACT_ExtSDRequest = "ExtSDRequest";
  public static String ACT_ExtSDCancel = "ExtSDCancel";
  public static String ACT_ExtSDDiffCont = "ExtSDDiffCont";
  public static String ACT_ExtSDDiffShow = "ExtSDDiffShow";
  public static String ACT_ExtSDDiffBack = "ExtSDDiffBack";
  public static String ACT_ExtSDSwitch = "ExtSDSwitch";
  public static String ACT_ExtSDSwitchErr = "ExtSDSwitchErr";
  public static String ACT_ExtSDPickInt = "ExtSDPickInt";
  public static String ACT_MotionIconTap = "MotionIconTap";
  public static String ACT_MotionLongTapPlay = "MotionLongTapPlay";
  public static String ACT_MotionAutoPlayOn = "MotionAutoPlayOn";
  public static String ACT_MotionAutoPlayOff = "MotionAutoPlayOff";
  public static String ACT_Picker = "Picker";
  public static String ACT_FolderSyncDialog = "FolderSyncDialog";
  public static String ACT_FolderSyncStart = "FolderSyncStart";
  /**
   * Adding a new action only needs another field here, because sendEvent accepts any string and
   * nothing else lists the allowed names.
   */
  public static String ACT_ScreenSettingsSave = "ScreenSettingsSave";
}
