/*
 * Enumerates the user-adjustable settings as bare constants without fields or methods, so each
 * constant carries only its name and ordinal.
 */
package com.garrovik.garrovik.config;

public enum UserPreference {
    /**
     * The uppercase prefix is part of the constant's name, so name() and valueOf() use it exactly
     * as written.
     */
    DANGER_ZONE_DisableHidingGarrovikFromAndroidMediaScanner,
    TrashBin,
    ShowDetailsBelowViewedMediaItem,
    SlashBasedFolderCreationToCreateFullPaths,
    LoopVideos,
    ShowUncollapsedMediaResultsPreviewInPhotoSearch,
    UseRecognizedTextInImagesForPhotoSearch,
    UseImagePlacesForPhotoSearch,
    AutoPlayMotionPhotos,
    LongTapToSelectInGallery,
    StampDateAndTimeOnTakenPhotos,
    CameraButtonInGalleryStartsPrecisionCameraInsteadOfFastCamera,
    StorageSaverMode,
    DownscalingFactorOfStorageSaverMode,
    CameraSounds,
    DoNotRecordVideoSound,
    SortingOrderOfFolders,
    SortFoldersInReverseOrder,
    SortingOrderOfMediaItems,
    SortMediaItemsInReverseOrder,
    ShowDateTakenOnThumbnailsInGallery,
    ShowFilenameOnThumbnailsInGallery,
    ShowCaptionHorizontallyCentered,
    ShowCaptionOnTwoLines,
    ShowCaptionWithLargeFont,
    RemoveDarkBackgroundOfCaption,
    CaptionFontColor,
    PasscodeLock,
    GalleryGridSpanInPortraitMode,
    GalleryGridSpanInLandscapeMode,
    DefaultEmojiIconForNewFolders,
    DefaultFolderName,
    DefaultFolderNameDateFormat,
    DefaultFolderNameShowAsHint,
    /**
     * The trailing comma is legal Java; appending new constants here keeps existing ordinals,
     * while inserting or reordering above shifts them.
     */
    CreateFoldersWithIndexedNameIfAlreadyExisting,
};
