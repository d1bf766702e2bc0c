/*
 * Declares the app's feature switches as constants of a single enum, with no fields, methods or
 * values attached. The banner comments only group the constants for the reader and have no effect
 * on behaviour. The CAMERA heading appears twice, and several constants sit under headings
 * unrelated to their names. Declaration order alone fixes each constant's ordinal and its position
 * in values().
 */
package com.garrovik.garrovik.config;

/**
 * Inserting, removing or reordering constants shifts ordinal() and the values() position of every
 * later constant. That matters to any code that stores or compares those rather than the names.
 */
public enum AppFeature {

    //////////////////// DANGER ZONE ////////////////////

    DANGER_ZONE_AbilityToDisableHidingFromMediaScanner,

    //////////////////// SCOPED STORAGE ////////////////////

    OnScopedStorageAskForAccessToPicturesInsteadToPicturesGarrovik,
    UseCamera2Intent,
    TakeSimilarPicture,

    //////////////////// CAMERA ////////////////////

    CameraDateAndTimeStamp,
    CameraFlash,

    //////////////////// SORT ////////////////////

    NaturalSortOfFolderNames,
    NaturalSortOfMediaNames,
    NaturalSortOfMediaCaptions,

    //////////////////// PHOTO SEARCH ////////////////////

    PhotoSearch,
    PhotoSearchCollapsable,
    PhotoSearchCollapsablePersistState,
    PhotoSearchFromTimeline,
    TextRecognition,
    UseTextRecognitionForSearch,

    //////////////////// MOTION PHOTO ////////////////////

    MotionPhotoRecognition,
    MotionPhotoPreloadVideo,
    MotionPhotoIndicatorOnThumbnails,
    MotionPhotoPlayInLoopOnLongTap, //otherwise play it only once even if user keeps pressing the thumbnail
    ShowVideoDurationOnFastCameraThumbnails,

    //////////////////// PLACES ////////////////////

    ShowOnMap,
    ShowOnMapInMediaDetailsDialog,
    ShowOnMapInMediaItemOptions,

    //////////////////// TAGS ////////////////////

    TagSearch,
    TagHintInEditCaptionField,
    TagPickerInEditCaptionDialog,

    //////////////////// SEARCH ////////////////////

    SearchStandardBooleanOperandBetweenTokensIsAnd, //consider the separator between search tokens in every search query as standard boolean AND which means only photos which match all search tokens are listed
    SearchConsiderNegationModifierAtStartOfSearchTokens,

    //////////////////// CAMERA ////////////////////

    CameraAsyncProcessing,
    CameraShowTemporaryThumbnailForPhotosInsteadOfFinalOne,
    CameraStorageSaverMode,

    //////////////////// UI ////////////////////

    Android11PlusShowToastWhenGrantingAccessToPicturesFolder,
    GettingStartedDialogShowsSuccessMessageInsteadOfJustQuickStartGuide,
    UseEXIFMirroringForFrontCameraInsteadOfBitmapMirroring,
    ConsiderExtendedExifOrientation,
    MediaItemDetailsDialogShowSavingFromStorageSaverMode,
    ShowSavingFromStorageSaverModeOnFolderDetailsDialog,
    ShowIndicationOnBottomInfoActionBarOfMediaFragmentThatPhotoHasStorageSaverMode,
    MediaItemDetailsDialogShowMediaItemSizeAsSeparateBlock,
    ShowGalleryActionCopySelectedItemsToClipboard,
    GalleryScreenSettingsShowLongTapToSelectSwitch,
    CameraUsesScreenCaptureForPhotosIfCameraXisBusy,
    SearchPhotosBlockWiseInsteadOfAllAtOnce,
    MediaItemMultiSelectionCopyToClipboard,
    MediaItemMultiSelectionEditCaption,
    MediaItemMultiSelectionEditTags,
    API35PlusImmersiveMode,
    API35PlusManageInsets,

    //////////////////// SUBSCRIPTIONS ////////////////////

    ShowManageSubscriptionsInSettingsAlsoForNonSubscribers,
    SubscriptionRequiredForRearrange,

    //////////////////// REVERSE GEOCODING ////////////////////

    ReverseGeocoding, //Garrovik would get address of a photo taken in the given GPS location
    SwitchBetweenAddressAndGeolocationInMediaItemDetailsDialog,
    ShowAddressInsteadOfGeolocation,
    LongTapToCopyLocationInMediaItemDetailsDialog,
    UseReverseGeocodedAddressForSearch,

    /**
     * Constants from here up to the hidden-features banner have no heading of their own and fall
     * under the reverse-geocoding banner only by position.
     */
    LongTapToCopyFileNameInMediaItemDetailsDialog,

    ShowDateTakenInsteadMediaLocationOnTopOfMapWhenShowingSingleMediaItemOnMapView,

    LongTapToCopyDateTakenInMediaItemDetailsDialog,
    SaveCaptionToExifOfMediaFile,

    ScanDocsCamera,

    CameraSounds,
    CameraDisablingVideoSoundRecording,
    ReRequestGrantAccessToScopedStorageInternalRootIfNoFilesCanBeCreated,

    //////////////////// HIDDEN FEATURES ////////////////////

    HiddenFeatureSyncFolderFromFolderDetailsDialog,
    HiddenFeatureShowBackgroundProcessQueuesInFolderDetailsDialog,
    HiddenFeatureShowSyncTimeInFolderDetailsDialog,
    HiddenFeatureShowFoldersWithNameMismatchInFolderDetailsDialog,

    //////////////////// DEBUG FEATURES ////////////////////

    DebugFeatureInjectWaitTimesInBackgroundProcessingToTrackProgressEasier,
    /**
     * The last constant has no trailing comma, so appending another one means adding a comma here
     * first.
     */
    DebugFeatureUserIsAlwaysEligibleForTrialOrIntroductoryPrice
}
