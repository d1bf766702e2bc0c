/*
 * Central registry of the app's switches and stored settings, kept in five static maps that are
 * filled once at class initialization and afterwards only looked up by enum key. Feature toggles
 * compiled into the code are held in memory only. User preferences, shown hints, reached
 * milestones and counters are each bound to a key and read or written through AppPreferences on
 * every call. Each public accessor finds the holder for its enum, casts it to the concrete type
 * where the map is typed more loosely, and then delegates. When the enum has no entry, getters
 * return false, -1, an empty string or the caller's fallback, and setters do nothing.
 */
package com.garrovik.garrovik.config;

import androidx.core.content.ContextCompat;

import com.garrovik.garrovik.R;
import com.garrovik.garrovik.application.GarrovikApplication;
import com.garrovik.garrovik.enums.FoldersSortingOrder;
import com.garrovik.garrovik.enums.ItemsSortingOrder;

import java.util.HashMap;
import java.util.Map;

public class AppConfig {
    /**
     * Typed by the BooleanValue interface, but every entry registered below is a
     * BuildLevelBooleanValue. That is the class isEnabled(AppFeature) and set(AppFeature, boolean)
     * cast to, so any other holder put here would make those calls throw ClassCastException.
     */
    private static final Map<AppFeature, BooleanValue> appFeatures = new HashMap<>();
    /**
     * Boolean, string and int holders share this map. Each accessor casts to one concrete type, so
     * a preference must be used with the accessor matching the holder registered for it. For
     * example, getString(UserPreference.LoopVideos) throws ClassCastException because LoopVideos
     * is a PersistedBooleanValue.
     */
    private static final Map<UserPreference, PersistedValue> userPreferences;
    /**
     * Holds only PersistedHintFlag, so its accessors need no cast. Like the two maps below, it is
     * final without an initializer and is assigned exactly once in the static block.
     */
    private static final Map<FunctionalityHint, PersistedHintFlag> functionalityHints;
    /**
     * Holds only PersistedMilestoneFlag.
     */
    private static final Map<BehaviourMilestone, PersistedMilestoneFlag> behaviourMilestones;
    /**
     * Holds only PersistedCounter, which is also a PersistedIntValue.
     */
    private static final Map<AppCounter, PersistedCounter> appCounters;

    static {
        // static config of app features in code
        appFeatures.put(AppFeature.DANGER_ZONE_AbilityToDisableHidingFromMediaScanner, new BuildLevelBooleanValue(false));
        appFeatures.put(AppFeature.OnScopedStorageAskForAccessToPicturesInsteadToPicturesGarrovik, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.UseCamera2Intent, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.TakeSimilarPicture, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.CameraDateAndTimeStamp, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.CameraFlash, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.NaturalSortOfFolderNames, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.NaturalSortOfMediaNames, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.NaturalSortOfMediaCaptions, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.PhotoSearch, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.PhotoSearchCollapsable, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.PhotoSearchCollapsablePersistState, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.PhotoSearchFromTimeline, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.TextRecognition, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.UseTextRecognitionForSearch, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.MotionPhotoRecognition, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.MotionPhotoPreloadVideo, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.MotionPhotoIndicatorOnThumbnails, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.MotionPhotoPlayInLoopOnLongTap, new BuildLevelBooleanValue(false));
        appFeatures.put(AppFeature.ShowVideoDurationOnFastCameraThumbnails, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.ShowOnMap, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.ShowOnMapInMediaDetailsDialog, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.ShowOnMapInMediaItemOptions, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.TagSearch, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.TagHintInEditCaptionField, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.TagPickerInEditCaptionDialog, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.SearchStandardBooleanOperandBetweenTokensIsAnd, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.SearchConsiderNegationModifierAtStartOfSearchTokens, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.CameraAsyncProcessing, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.CameraShowTemporaryThumbnailForPhotosInsteadOfFinalOne, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.CameraStorageSaverMode, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.Android11PlusShowToastWhenGrantingAccessToPicturesFolder, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.GettingStartedDialogShowsSuccessMessageInsteadOfJustQuickStartGuide, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.UseEXIFMirroringForFrontCameraInsteadOfBitmapMirroring, new BuildLevelBooleanValue(false));
        appFeatures.put(AppFeature.ConsiderExtendedExifOrientation, new BuildLevelBooleanValue(false));
        appFeatures.put(AppFeature.MediaItemDetailsDialogShowSavingFromStorageSaverMode, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.ShowSavingFromStorageSaverModeOnFolderDetailsDialog, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.ShowIndicationOnBottomInfoActionBarOfMediaFragmentThatPhotoHasStorageSaverMode, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.MediaItemDetailsDialogShowMediaItemSizeAsSeparateBlock, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.ShowGalleryActionCopySelectedItemsToClipboard, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.GalleryScreenSettingsShowLongTapToSelectSwitch, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.CameraUsesScreenCaptureForPhotosIfCameraXisBusy, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.SearchPhotosBlockWiseInsteadOfAllAtOnce, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.MediaItemMultiSelectionCopyToClipboard, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.MediaItemMultiSelectionEditCaption, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.MediaItemMultiSelectionEditTags, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.API35PlusImmersiveMode, new BuildLevelBooleanValue(false));
        appFeatures.put(AppFeature.API35PlusManageInsets, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.ShowManageSubscriptionsInSettingsAlsoForNonSubscribers, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.SubscriptionRequiredForRearrange, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.ReverseGeocoding, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.SwitchBetweenAddressAndGeolocationInMediaItemDetailsDialog, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.ShowAddressInsteadOfGeolocation, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.LongTapToCopyLocationInMediaItemDetailsDialog, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.UseReverseGeocodedAddressForSearch, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.LongTapToCopyFileNameInMediaItemDetailsDialog, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.ShowDateTakenInsteadMediaLocationOnTopOfMapWhenShowingSingleMediaItemOnMapView, new BuildLevelBooleanValue(false));
        appFeatures.put(AppFeature.LongTapToCopyDateTakenInMediaItemDetailsDialog, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.SaveCaptionToExifOfMediaFile, new BuildLevelBooleanValue(false));
        appFeatures.put(AppFeature.ScanDocsCamera, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.CameraSounds, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.CameraDisablingVideoSoundRecording, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.ReRequestGrantAccessToScopedStorageInternalRootIfNoFilesCanBeCreated, new BuildLevelBooleanValue(true));

        // hidden features
        appFeatures.put(AppFeature.HiddenFeatureSyncFolderFromFolderDetailsDialog, new BuildLevelBooleanValue(true));
        // These are ordinary build-level toggles like the ones above. Being true here only means
        // isEnabled(AppFeature) reports them on.
        appFeatures.put(AppFeature.HiddenFeatureShowBackgroundProcessQueuesInFolderDetailsDialog, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.HiddenFeatureShowSyncTimeInFolderDetailsDialog, new BuildLevelBooleanValue(true));
        appFeatures.put(AppFeature.HiddenFeatureShowFoldersWithNameMismatchInFolderDetailsDialog, new BuildLevelBooleanValue(true));

        // debug features
	    appFeatures.put(AppFeature.DebugFeatureInjectWaitTimesInBackgroundProcessingToTrackProgressEasier, new BuildLevelBooleanValue(false));
        // Debug toggles are registered false. They stay off unless set(AppFeature, true) flips
        // them at runtime, and that change lives in memory only, so it is gone once the process
        // restarts.
        appFeatures.put(AppFeature.DebugFeatureUserIsAlwaysEligibleForTrialOrIntroductoryPrice, new BuildLevelBooleanValue(false));

        // user settings
        userPreferences = new HashMap<>();
        // Each persisted entry pairs a default with the key it is stored under, and the default is
        // passed to AppPreferences when reading. Every holder reads and writes through the same
        // AppPreferences calls, so keys must stay distinct across all four persisted maps.
        // Renaming a key here makes values saved under the old key unreachable, and the default is
        // read instead.
        userPreferences.put(UserPreference.DANGER_ZONE_DisableHidingGarrovikFromAndroidMediaScanner, new PersistedBooleanValue(false, "DISABLE_HIDING_GARROVIK_FROM_MEDIA_SCANNER"));
        userPreferences.put(UserPreference.TrashBin, new PersistedBooleanValue(true, "KEY_ADVANCED_RECENTLY_DELETED_ENABLED"));
        userPreferences.put(UserPreference.ShowDetailsBelowViewedMediaItem, new PersistedBooleanValue(false, "SHOW_DETAILS_BELOW_ITEM"));
        userPreferences.put(UserPreference.SlashBasedFolderCreationToCreateFullPaths, new PersistedBooleanValue(false, "SLASH_BASED_FOLDERS_ENABLED"));
        userPreferences.put(UserPreference.LoopVideos, new PersistedBooleanValue(false, "LOOP_VIDEO"));
        userPreferences.put(UserPreference.ShowUncollapsedMediaResultsPreviewInPhotoSearch, new PersistedBooleanValue(true, "PHOTO_SEARCH_COLLAPSABLE_STATE"));
        userPreferences.put(UserPreference.UseRecognizedTextInImagesForPhotoSearch, new PersistedBooleanValue(true, "SEARCH_RECOGNIZE_TEXT"));
        userPreferences.put(UserPreference.UseImagePlacesForPhotoSearch, new PersistedBooleanValue(true, "SEARCH_PLACES"));
        userPreferences.put(UserPreference.AutoPlayMotionPhotos, new PersistedBooleanValue(true, "MOTION_PHOTO_AUTO_PLAY"));
        userPreferences.put(UserPreference.LongTapToSelectInGallery, new PersistedBooleanValue(true, "GALLERY_OTHER_LONG_TAP_TO_SELECT"));
        userPreferences.put(UserPreference.StampDateAndTimeOnTakenPhotos, new PersistedBooleanValue(false, "CAMERA_DATE_AND_TIME_STAMP_ENABLED"));
        userPreferences.put(UserPreference.CameraButtonInGalleryStartsPrecisionCameraInsteadOfFastCamera, new PersistedBooleanValue(false, "CAMERA_BUTTON_STARTS_PRECISION_CAMERA"));
        userPreferences.put(UserPreference.StorageSaverMode, new PersistedBooleanValue(false, "FAST_CAMERA_STORAGE_SAVER_MODE_ENABLED"));
        userPreferences.put(UserPreference.CameraSounds, new PersistedBooleanValue(false, "FAST_CAMERA_SOUNDS_ENABLED"));
        userPreferences.put(UserPreference.DoNotRecordVideoSound, new PersistedBooleanValue(false, "FAST_CAMERA_RECORD_VIDEO_SOUND_DISABLED"));
        userPreferences.put(UserPreference.SortFoldersInReverseOrder, new PersistedBooleanValue(false, "FOLDERS_ORDER_REVERSE"));
        userPreferences.put(UserPreference.SortMediaItemsInReverseOrder, new PersistedBooleanValue(false, "KEY_MEDIA_ITEMS_ORDER_REVERSE"));
        userPreferences.put(UserPreference.ShowDateTakenOnThumbnailsInGallery, new PersistedBooleanValue(false, "GALLERY_GRID_SHOW_DATE_TAKEN"));
        userPreferences.put(UserPreference.ShowFilenameOnThumbnailsInGallery, new PersistedBooleanValue(false, "GALLERY_GRID_SHOW_FILE_NAME"));
        userPreferences.put(UserPreference.ShowCaptionHorizontallyCentered, new PersistedBooleanValue(false, "GALLERY_GRID_CAPTION_SHOW_CENTERED"));
        userPreferences.put(UserPreference.ShowCaptionOnTwoLines, new PersistedBooleanValue(false, "GALLERY_GRID_CAPTION_TWO_LINES"));
        userPreferences.put(UserPreference.ShowCaptionWithLargeFont, new PersistedBooleanValue(false, "GALLERY_GRID_CAPTION_LARGE_FONT"));
        userPreferences.put(UserPreference.RemoveDarkBackgroundOfCaption, new PersistedBooleanValue(false, "GALLERY_GRID_CAPTION_REMOVE_DARK_BACKGROUND"));
        userPreferences.put(UserPreference.DefaultFolderNameShowAsHint, new PersistedBooleanValue(false, "DEFAULT_FOLDER_NAME_SHOW_AS_HINT"));
        userPreferences.put(UserPreference.CreateFoldersWithIndexedNameIfAlreadyExisting, new PersistedBooleanValue(true, "CREATE_FOLDERS_WITH_INDEXED_NAME_IF_ALREADY_EXISTING"));
        // Sorting orders are stored as enum constant names, so callers get back a string such as
        // "ByCreationDate" and must map it to the enum themselves. Renaming an enum constant would
        // leave names stored earlier matching no constant.
        userPreferences.put(UserPreference.SortingOrderOfFolders, new PersistedStringValue(FoldersSortingOrder.ByCreationDate.name(), "FOLDERS_ORDER"));
        userPreferences.put(UserPreference.SortingOrderOfMediaItems, new PersistedStringValue(ItemsSortingOrder.ByDefaultSorting.name(), "MEDIA_ITEMS_ORDER"));
        userPreferences.put(UserPreference.PasscodeLock, new PersistedStringValue("", "KEY_PASSCODE_LOCK"));
        userPreferences.put(UserPreference.DefaultEmojiIconForNewFolders, new PersistedStringValue("\uD83D\uDE0A", "EMOJI_AS_ICON_FOR_NEW_FOLDERS"));
        // getInt(UserPreference) returns these defaults when nothing is stored.
        // getInt(UserPreference, int) ignores them and uses the caller's fallback instead.
        userPreferences.put(UserPreference.DefaultFolderName, new PersistedIntValue(0, "DEFAULT_FOLDER_NAME"));
        userPreferences.put(UserPreference.DefaultFolderNameDateFormat, new PersistedIntValue(0, "DEFAULT_FOLDER_NAME_DATE_FORMAT"));
        // This reads a color through the application context while the class is being initialized.
        // AppConfig must not be touched before GarrovikApplication can hand out its context.
        userPreferences.put(UserPreference.CaptionFontColor, new PersistedIntValue(ContextCompat.getColor(GarrovikApplication.getAppContext(), R.color.color_picker_faked_white), "GALLERY_GRID_CAPTION_COLOR"));
        // -1 is the registered default for these three entries. It is also what
        // getInt(UserPreference) returns for a preference with no entry, so a caller seeing -1
        // cannot tell which case applied.
        userPreferences.put(UserPreference.DownscalingFactorOfStorageSaverMode, new PersistedIntValue(-1, "FAST_CAMERA_STORAGE_SAVER_DOWNSCALE_FACTOR_CODE"));
        userPreferences.put(UserPreference.GalleryGridSpanInPortraitMode, new PersistedIntValue(-1, "GALLERY_GRID_SPAN_COUNT_PORTRAIT"));
        userPreferences.put(UserPreference.GalleryGridSpanInLandscapeMode, new PersistedIntValue(-1, "GALLERY_GRID_SPAN_COUNT_LANDSCAPE"));

        // functionality hints
        functionalityHints = new HashMap<>();
        // Hint flags start false. setIsShown writes true, and setIsNotShown writes false rather
        // than removing the key.
        functionalityHints.put(FunctionalityHint.HowToGetStarted, new PersistedHintFlag(false, "DIALOG_GETTING_STARTED"));
        functionalityHints.put(FunctionalityHint.HowToImportMultipleImages, new PersistedHintFlag(false, "HINT_IMPORT_IMAGES_MULTI"));
        functionalityHints.put(FunctionalityHint.HowToImportBySharingToGarrovik, new PersistedHintFlag(false, "HINT_SHARING"));
        functionalityHints.put(FunctionalityHint.HowToRearrangeMediaInFolder, new PersistedHintFlag(false, "HINT_REARRANGE"));
        functionalityHints.put(FunctionalityHint.WhatAreGroups, new PersistedHintFlag(false, "HINT_NEW_GROUP"));
        functionalityHints.put(FunctionalityHint.HowToChangeTheCameraButtonInGalleryToStartPrecisionCamera, new PersistedHintFlag(false, "PRECISION_CAMERA_HINT_SHORTCUT"));
        functionalityHints.put(FunctionalityHint.WhatHappensIfAppGetsDeleted, new PersistedHintFlag(false, "INFO_SHOWN_ABOUT_DELETING_APP"));

        // behaviour milestones
        behaviourMilestones = new HashMap<>();
        // Through the public methods of this class, milestones only move forward: setIsReached
        // always writes true, and no public method resets a milestone.
        behaviourMilestones.put(BehaviourMilestone.FirstCreatedFolder, new PersistedMilestoneFlag(false, "FOLDER_FIRST_CREATED"));
        behaviourMilestones.put(BehaviourMilestone.FirstFolderOpen, new PersistedMilestoneFlag(false, "FOLDER_FIRST_OPEN"));
        behaviourMilestones.put(BehaviourMilestone.FirstGroupOpen, new PersistedMilestoneFlag(false, "KEY_FOLDER_GROUP_FIRST_OPEN"));
        behaviourMilestones.put(BehaviourMilestone.FirstMediaImport, new PersistedMilestoneFlag(false, "IMAGE_FIRST_IMPORT"));
        behaviourMilestones.put(BehaviourMilestone.SecondMediaImport, new PersistedMilestoneFlag(false, "IMAGE_SECOND_IMPORT"));
        behaviourMilestones.put(BehaviourMilestone.FirstMultipleMediaImport, new PersistedMilestoneFlag(false, "IMAGE_FIRST_IMPORT_MULTI"));
        behaviourMilestones.put(BehaviourMilestone.FirstMediaImportBySharingThemToTheApp, new PersistedMilestoneFlag(false, "IMAGE_FIRST_SHARE"));
        behaviourMilestones.put(BehaviourMilestone.FirstFastCameraOpen, new PersistedMilestoneFlag(false, "FAST_CAMERA_OPENED"));
        behaviourMilestones.put(BehaviourMilestone.FirstPrecisionCameraOpen, new PersistedMilestoneFlag(false, "PRECISION_CAMERA_OPENED"));
        behaviourMilestones.put(BehaviourMilestone.FirstDocScannerOpen, new PersistedMilestoneFlag(false, "DOC_SCANNER_OPENED"));
        behaviourMilestones.put(BehaviourMilestone.FirstBarcodeScannerUsageByNonSubscriber, new PersistedMilestoneFlag(false, "NON_SUBSCRIBER_HAS_ALREADY_TRIED_BARCODE_SCANNER"));

        // app counters
        appCounters = new HashMap<>();
        // Counters take no default argument because PersistedCounter fixes it at 0, so a counter
        // that was never written reads as 0.
        appCounters.put(AppCounter.NrOfInitiatedImports, new PersistedCounter("IMPORT_COUNT_INT"));
        appCounters.put(AppCounter.NrOfReturnsFromGalleryBeforeShowingRaterForFirstTime, new PersistedCounter("RATER_NR_OF_RETURNS_FROM_GALLERY_BEFORE_SHOWING"));
        appCounters.put(AppCounter.NrOfTimesRaterShown, new PersistedCounter("RATER_TIMES_SHOWN"));
        appCounters.put(AppCounter.NrOfWrongPasscodeEntries, new PersistedCounter("passcodeWrongAttempts"));
        appCounters.put(AppCounter.NrOfSyncAutoRunAttempts, new PersistedCounter("SYNC_NEEDED_BEFORE_ENTERING_GARROVIK_COUNTER"));
        appCounters.put(AppCounter.NrOfTimesPrecisionCameraStarted, new PersistedCounter("PRECISION_CAMERA_HINT_SHORTCUT_COUNTER"));
    }

    /**
     * Reads the in-memory status only and never touches AppPreferences. An AppFeature missing from
     * the map counts as disabled.
     */
    public static boolean isEnabled(final AppFeature feature) {
        final BuildLevelBooleanValue buildLevelBooleanValue = (BuildLevelBooleanValue)appFeatures.get(feature);
        if (buildLevelBooleanValue != null)
            return buildLevelBooleanValue.isEnabled();
        else
            return false;
    }

    /**
     * Reads the stored flag on each call, so a value written by set(UserPreference, boolean) is
     * seen by the next read without any caching here. An unmapped preference reads as false. A
     * preference registered with an int or string holder throws at the cast.
     */
    public static boolean isEnabled(final UserPreference userPreference) {
        final PersistedBooleanValue persistedBooleanValue = (PersistedBooleanValue)userPreferences.get(userPreference);
        if (persistedBooleanValue != null)
            return persistedBooleanValue.isEnabled();
        else
            return false;
    }

    /**
     * Unmapped hints read as false, meaning not yet shown.
     */
    public static boolean isShown(final FunctionalityHint functionalityHint) {
        final PersistedHintFlag persistedHintFlag = functionalityHints.get(functionalityHint);
        if (persistedHintFlag != null)
            return persistedHintFlag.isShown();
        else
            return false;
    }

    /**
     * Unmapped milestones read as false, meaning not yet reached.
     */
    public static boolean isReached(final BehaviourMilestone behaviourMilestone) {
        final PersistedMilestoneFlag persistedMilestoneFlag = behaviourMilestones.get(behaviourMilestone);
        if (persistedMilestoneFlag != null)
            return persistedMilestoneFlag.isReached();
        else
            return false;
    }

    /**
     * Returns the stored value, or the registered default when nothing is stored. For example,
     * GalleryGridSpanInLandscapeMode with nothing stored gives -1 from its default, which is the
     * same -1 an unmapped preference yields.
     */
    public static int getInt(final UserPreference userPreference) {
        final PersistedIntValue persistedIntValue = (PersistedIntValue)userPreferences.get(userPreference);
        if (persistedIntValue != null)
            return persistedIntValue.get();
        else
            return -1;
    }

    /**
     * The fallBack replaces the registered default entirely. For example, CaptionFontColor read
     * with fallBack 0 and nothing stored gives 0, not the color resolved at initialization. It is
     * also returned for an unmapped preference.
     */
    public static int getInt(final UserPreference userPreference, final int fallBack) {
        final PersistedIntValue persistedIntValue = (PersistedIntValue)userPreferences.get(userPreference);
        if (persistedIntValue != null)
            return persistedIntValue.get(fallBack);
        else
            return fallBack;
    }

    /**
     * -1 marks an unmapped counter. A registered counter that was never written reads its default
     * of 0 instead.
     */
    public static int getInt(final AppCounter appCounter) {
        final PersistedCounter persistedCounter = appCounters.get(appCounter);
        if (persistedCounter != null)
            return persistedCounter.get();
        else
            return -1;
    }

    /**
     * Delegates to PersistedCounter.increment. A counter with no entry is ignored without error.
     */
    public static void increment(final AppCounter appCounter) {
        final PersistedCounter persistedCounter = appCounters.get(appCounter);
        if (persistedCounter != null)
            persistedCounter.increment();
    }

    /**
     * For SortingOrderOfFolders with nothing stored, this yields "ByCreationDate" from the
     * registered default.
     */
    public static String getString(final UserPreference userPreference) {
        final PersistedStringValue persistedStringValue = (PersistedStringValue)userPreferences.get(userPreference);
        if (persistedStringValue != null)
            return persistedStringValue.get();
        else
            return "";
    }

    /**
     * As with getInt(UserPreference, int), the fallBack is used in place of the registered
     * default, both when nothing is stored and when the preference has no entry.
     */
    public static String getString(final UserPreference userPreference, final String fallBack) {
        final PersistedStringValue persistedStringValue = (PersistedStringValue)userPreferences.get(userPreference);
        if (persistedStringValue != null)
            return persistedStringValue.get(fallBack);
        else
            return fallBack;
    }

    /**
     * The build toggle gates the user's choice. For example, for CameraSounds the result is false
     * whenever the feature is off, whatever the user stored. Because && short-circuits, the
     * preference is read from AppPreferences only when the feature is on.
     */
    public static boolean isEnabled(final AppFeature appFeature, final UserPreference userPreference)
    // interplay of app feature and preference
    {
        return isEnabled(appFeature) && isEnabled(userPreference);
    }

    /**
     * Changes only the in-memory status and persists nothing. The coded default from the static
     * block applies again whenever the class is loaded in a new process.
     */
    public static void set(final AppFeature appFeature, final boolean isEnabled) {
        final BuildLevelBooleanValue buildLevelBooleanValue = (BuildLevelBooleanValue)appFeatures.get(appFeature);
        if (buildLevelBooleanValue != null)
            buildLevelBooleanValue.set(isEnabled);
    }

    /**
     * Writes through to AppPreferences under the entry's key. The same cast rule as
     * isEnabled(UserPreference) applies, so only boolean-backed preferences may be passed.
     */
    public static void set(final UserPreference userPreference, final boolean isEnabled) {
        final PersistedBooleanValue persistedBooleanValue = (PersistedBooleanValue)userPreferences.get(userPreference);
        if (persistedBooleanValue != null)
            persistedBooleanValue.set(isEnabled);
    }

    /**
     * Unmapped hints are ignored.
     */
    public static void setIsShown(final FunctionalityHint functionalityHint) {
        final PersistedHintFlag persistedHintFlag = functionalityHints.get(functionalityHint);
        if (persistedHintFlag != null)
            persistedHintFlag.setIsShown(true);
    }

    /**
     * Writes an explicit false, so isShown reports false afterwards regardless of the registered
     * default.
     */
    public static void setIsNotShown(final FunctionalityHint functionalityHint) {
        final PersistedHintFlag persistedHintFlag = functionalityHints.get(functionalityHint);
        if (persistedHintFlag != null)
            persistedHintFlag.setIsShown(false);
    }

    /**
     * Always writes true. There is no public path here that writes false for a milestone.
     */
    public static void setIsReached(final BehaviourMilestone behaviourMilestone) {
        final PersistedMilestoneFlag persistedMilestoneFlag = behaviourMilestones.get(behaviourMilestone);
        if (persistedMilestoneFlag != null)
            persistedMilestoneFlag.setIsReached(true);
    }

    /**
     * Only preferences registered with PersistedIntValue may be passed. Other holder types make
     * the cast throw ClassCastException.
     */
    public static void setInt(final UserPreference userPreference, final int value)
    {
        final PersistedIntValue persistedIntValue = (PersistedIntValue)userPreferences.get(userPreference);
        if (persistedIntValue != null)
            persistedIntValue.set(value);
    }

    /**
     * Only preferences registered with PersistedStringValue may be passed. Other holder types make
     * the cast throw ClassCastException.
     */
    public static void setString(final UserPreference userPreference, final String value)
    {
        final PersistedStringValue persistedStringValue = (PersistedStringValue)userPreferences.get(userPreference);
        if (persistedStringValue != null)
            persistedStringValue.set(value);
    }

    /**
     * Deletes the stored key rather than writing 0. The next read therefore goes back to the
     * default passed to AppPreferences, which for every counter is 0.
     */
    public static void reset(final AppCounter appCounter) {
        final PersistedCounter persistedCounter = appCounters.get(appCounter);
        if (persistedCounter != null)
            persistedCounter.reset();
    }

    /**
     * Base for each holder bound to an AppPreferences key. It keeps only the key, while every
     * subclass keeps its own typed default. The store is fetched through
     * AppPreferences.getInstance on each access, so these holders cache no value themselves.
     */
    private static abstract class PersistedValue {
        protected final String appPreferenceKey;

        public PersistedValue(final String appPreferenceKey) {
            this.appPreferenceKey = appPreferenceKey;
        }

        /**
         * Inherited by every persisted holder, but only reset(AppCounter) reaches it from outside
         * this class.
         */
        public void reset() {
            AppPreferences.getInstance(GarrovikApplication.getAppContext()).remove(appPreferenceKey);
        }
    }

    /**
     * Same read and write logic as PersistedBooleanValue, but a separate type. This lets
     * functionalityHints be typed exactly and read without a cast.
     */
    private static class PersistedHintFlag extends PersistedValue {
        private final boolean defaultValue;

        public PersistedHintFlag(final boolean defaultValue, final String appPreferenceKey) {
            super(appPreferenceKey);
            this.defaultValue = defaultValue;
        }

        /**
         * With a null key, the flag is kept nowhere and the default is returned. Otherwise the
         * stored boolean is returned, with the default passed in for when nothing is stored.
         */
        public boolean isShown() {
            if (appPreferenceKey == null)
                return defaultValue;
            else
                return AppPreferences.getInstance(GarrovikApplication.getAppContext()).getBool(appPreferenceKey, defaultValue);
        }

        /**
         * With a null key the write is dropped, so isShown keeps returning the default.
         */
        public void setIsShown(final boolean isShown) {
            if (appPreferenceKey != null)
                AppPreferences.getInstance(GarrovikApplication.getAppContext()).putBool(appPreferenceKey, isShown);
        }
    }

    /**
     * Mirrors PersistedHintFlag for behaviourMilestones, including the same null-key handling.
     */
    private static class PersistedMilestoneFlag extends PersistedValue {
        private final boolean defaultValue;

        public PersistedMilestoneFlag(final boolean defaultValue, final String appPreferenceKey) {
            super(appPreferenceKey);
            this.defaultValue = defaultValue;
        }

        public boolean isReached() {
            if (appPreferenceKey == null)
                return defaultValue;
            else
                return AppPreferences.getInstance(GarrovikApplication.getAppContext()).getBool(appPreferenceKey, defaultValue);
        }

        /**
         * With a null key the write is dropped and isReached keeps returning the default.
         */
        public void setIsReached(final boolean isReached) {
            if (appPreferenceKey != null)
                AppPreferences.getInstance(GarrovikApplication.getAppContext()).putBool(appPreferenceKey, isReached);
        }
    }

    /**
     * Only the setter is shared. Each class declares its own isEnabled, which is why the public
     * accessors cast to the concrete class instead of calling through this interface.
     */
    private interface BooleanValue {
        void set(boolean isEnabled);
    }

    /**
     * Boolean holder for userPreferences, read by isEnabled(UserPreference) and written by
     * set(UserPreference, boolean).
     */
    private static class PersistedBooleanValue extends PersistedValue implements BooleanValue {
        private final boolean defaultValue;

        public PersistedBooleanValue(final boolean defaultValue, final String appPreferenceKey) {
            super(appPreferenceKey);
            this.defaultValue = defaultValue;
        }

        /**
         * Returns the stored boolean, or defaultValue when the key is null or nothing is stored
         * for it.
         */
        public boolean isEnabled() {
            if (appPreferenceKey == null)
                return defaultValue;
            else
                return AppPreferences.getInstance(GarrovikApplication.getAppContext()).getBool(appPreferenceKey, defaultValue);
        }

        /**
         * A null key makes this a no-op, so isEnabled keeps returning defaultValue.
         */
        public void set(final boolean isEnabled) {
            if (appPreferenceKey != null)
                AppPreferences.getInstance(GarrovikApplication.getAppContext()).putBool(appPreferenceKey, isEnabled);
        }
    }

    /**
     * Holds a toggle purely in memory and has no key, so its value lasts only as long as the
     * loaded class.
     */
    private static class BuildLevelBooleanValue implements BooleanValue {
        /**
         * Not final because set(AppFeature, boolean) overwrites it at runtime. It starts as the
         * value given in the static block.
         */
        private boolean status;

        public BuildLevelBooleanValue(final boolean defaultValue) {
            this.status = defaultValue;
        }

        public boolean isEnabled() {
            return status;
        }

        @Override
        public void set(final boolean isEnabled) {
            status = isEnabled;
        }
    }

    /**
     * Shared shape of int holders. PersistedIntValue adds a get(int) overload that is not part of
     * this interface.
     */
    private interface IntValue {
        int get();

        void set(int value);
    }

    /**
     * Int holder used for int preferences and, through PersistedCounter, for counters.
     */
    private static class PersistedIntValue extends PersistedValue implements IntValue {
        private final int defaultValue;

        public PersistedIntValue(final int defaultValue, final String appPreferenceKey) {
            super(appPreferenceKey);
            this.defaultValue = defaultValue;
        }

        /**
         * Returns the stored int, or defaultValue when the key is null or nothing is stored.
         */
        @Override
        public int get() {
            if (appPreferenceKey == null)
                return defaultValue;
            else
                return AppPreferences.getInstance(GarrovikApplication.getAppContext()).getInt(appPreferenceKey, defaultValue);
        }

        /**
         * Passes the caller's fallBack to AppPreferences in place of defaultValue, and also
         * returns it when the key is null. This is what makes getInt(UserPreference, int) ignore
         * the registered default.
         */
        public int get(final int fallBack) {
            if (appPreferenceKey == null)
                return fallBack;
            else
                return AppPreferences.getInstance(GarrovikApplication.getAppContext()).getInt(appPreferenceKey, fallBack);
        }

        /**
         * Dropped when the key is null.
         */
        @Override
        public void set(final int value) {
            if (appPreferenceKey != null)
                AppPreferences.getInstance(GarrovikApplication.getAppContext()).putInt(appPreferenceKey, value);
        }
    }

    /**
     * Int holder whose default is always 0, so a counter with no stored value reads as 0.
     */
    private static class PersistedCounter extends PersistedIntValue {
        public PersistedCounter(final String appPreferenceKey) {
            super(0, appPreferenceKey);
        }

        /**
         * Reads and then writes in two separate AppPreferences calls. For example, a stored 4
         * becomes 5, and with nothing stored get() yields the default 0, so the first increment
         * stores 1.
         */
        public void increment() {
            this.set(get() + 1);
        }
    }

    /**
     * Shared shape of string holders. PersistedStringValue adds a get(String) overload outside
     * this interface.
     */
    private interface StringValue {
        String get();

        void set(String value);
    }

    /**
     * String holder for preferences such as sorting orders, which are stored as enum names.
     */
    private static class PersistedStringValue extends PersistedValue implements StringValue {
        private final String defaultValue;

        public PersistedStringValue(final String defaultValue, final String appPreferenceKey) {
            super(appPreferenceKey);
            this.defaultValue = defaultValue;
        }

        /**
         * Returns the stored string, or defaultValue when the key is null or nothing is stored.
         */
        @Override
        public String get() {
            if (appPreferenceKey == null)
                return defaultValue;
            else
                return AppPreferences.getInstance(GarrovikApplication.getAppContext()).getString(appPreferenceKey, defaultValue);
        }

        /**
         * Uses the caller's fallBack instead of defaultValue, both for a null key and as the
         * default passed to AppPreferences.
         */
        public String get(final String fallBack) {
            if (appPreferenceKey == null)
                return fallBack;
            else
                return AppPreferences.getInstance(GarrovikApplication.getAppContext()).getString(appPreferenceKey, fallBack);
        }

        /**
         * Dropped when the key is null. Otherwise the value is handed to AppPreferences.putString
         * unchanged.
         */
        @Override
        public void set(final String value) {
            if (appPreferenceKey != null)
                AppPreferences.getInstance(GarrovikApplication.getAppContext()).putString(appPreferenceKey, value);
        }
    }
}
