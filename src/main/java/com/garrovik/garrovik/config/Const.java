package com.garrovik.garrovik.config;

import android.os.Environment;

public class Const {

    public final static String AppName = "Garrovik";
    public final static String CacheDataPrefix = "Garrovik";

    public final static String FileSystemReservedChars = "?:\"*|/\\<>";
    public final static char ReplaceCharForReservedChar = '_';
    public final static char UnbreakableSpace = '\u00A0';

    // falls back to the standard name if the system doesn't provide a pictures directory name
    public static String StandardAndroidDirectoryPictures = "Pictures";
    public final static String RootDirectoryName = AppName;
    public final static String SystemSubfolderName = "_system_files";
    public static String ActualAndroidDirectoryPictures = Environment.DIRECTORY_PICTURES;
    public static String AndroidDirectoryPictures = ActualAndroidDirectoryPictures != null &&
            !ActualAndroidDirectoryPictures.isEmpty() ? ActualAndroidDirectoryPictures :
            StandardAndroidDirectoryPictures;
    public final static String[] DefaultMimeTypes = {"image/*", "video/*"};
    public final static String NoMediaMimeType = "text/nomedia";
    public final static String NoMediaFilename = ".nomedia";
    public final static String DeviceMetadataMimeType = "application/json";
    public final static String SyncFilesMetadataMimeType = "text/csv";
    public final static String SyncFolderMetadataMimeType = "text/csv";
    public final static String SyncMediaMetadataMimeType = "text/csv";
    public final static String DeviceMetadataFilenamePrefix = "_device_";
    public final static String SyncFilesMetadataFilenamePrefix = "_files_";
    public final static String SyncFolderMetadataFilenamePrefix = "_folder_";
    public final static String SyncMediaMetadataFilenamePrefix = "_media_";
    public final static String DeviceMetadataFilenameExtension = ".json";
    public final static String SyncFilesMetadataFilenameExtension = ".csv";
    public final static String SyncFolderMetadataFilenameExtension = ".csv";
    public final static String SyncMediaMetadataFilenameExtension = ".csv";
    public final static String LegacyFolderMetadataFilenameBeforeBuild978 = "_meta.json";
    public final static String LegacyFolderMediaMetadataFilenameBeforeBuild978 = "_media.csv";
    public final static String MediaTypeImagePrefix = "IMG_";
    public final static String MediaTypeVideoPrefix = "VIDEO_";
    public final static String[] AllowedMediaFileExtensionsLowerCase = {".jpg", ".jpeg", ".png", ".mp4", ".mov",
            ".gif", ".webp", ".bmp", ".cr2", ".dng", ".nef", ".tif", ".tiff", ".heic", ".heif", ".hevc", ".m4v"};
    // default file extensions for images and videos
    public final static String StandardImageExtensionLowerCase = ".jpg";
    public final static String StandardVideoExtensionLowerCase = ".mp4";
    public final static String GifExtensionLowerCase = ".gif";
    public final static String WebpExtensionLowerCase = ".webp";
    public final static String ExifDateFormat = "yyyy:MM:dd HH:mm:ss";
    public final static String ThumbnailDirectoryName = ".thumbnails";
    public final static String ThumbnailDirectoryNameBeforeBuild802 = "thumbnails";
    public final static String ThumbnailExtension = ".jpg";
    public final static String TrashBinDirectoryName = ".trashbin";

    public final static String androidExternalStorageDocumentsUri = "content://com.android.externalstorage.documents/";
    public final static String androidExternalStorageDocumentsDocumentUri = "content://com.android.externalstorage.documents/document/";
    public final static String picturesDirInternal = "%3A" + Const.AndroidDirectoryPictures;
    public final static String garrovikDirInternal = picturesDirInternal + "%2F" + Const.AppName;
    public final static String picturesUriInternalEncoded = "content://com.android.externalstorage.documents/document/primary%3A" + Const.AndroidDirectoryPictures;
    public final static String garrovikDirInternalScopedStorage = picturesUriInternalEncoded + "%2F" + Const.AppName;

    public final static int ThumbnailWidth = 512;
    public final static int ThumbnailHeight = 512;

    public final static float MaxZoomInFactorForPhotosAndVideos = 32.0f;
    public final static float MinZoomInFactorForPhotosAndVideos = 0.6f;

    public final static long VideoThumbnailPositionInSeconds = 4;
    public final static long VideoThumbnailPositionInMicroseconds = VideoThumbnailPositionInSeconds * 1000 * 1000;
    public final static long VideoThumbnailPositionInMilliseconds = VideoThumbnailPositionInSeconds * 1000;

    public final static String DefaultDateAndTimeExtendedMilliseconds = ".000";
    public final static String DefaultDateAndTimeFormatExtendedMilliseconds = ".SSS";
    public final static String DefaultDateAndTimeExtended = "1990-01-01" + " 00:00:00" + Const.DefaultDateAndTimeExtendedMilliseconds;
    public final static String DefaultDateAndTimeFormatExtended = "yyyy-MM-dd" + " HH:mm:ss" + Const.DefaultDateAndTimeFormatExtendedMilliseconds;

    public final static String DateTimeFormatWithoutSeparators = "yyyyMMddHHmmss";
    public final static String DateTimeFormatForTimestamp = "yyyyMMddHHmmssSSS";
    public final static String MediaMetadataDateFormatFixed = "yyyyMMdd'T'HHmmss";
    public final static String MediaMetadataDateFormatSimple = "yyyy MM dd";

    public final static String ContentProviderSepShort = ":";
    public final static String ContentProviderSepShortEncoded = "%3A";
    public final static String ContentProviderSep = ContentProviderSepShort + "//";
    public final static String ContentProviderDoubleSlash = "//";
    public final static String ContentProviderUriPrefix = "content" + Const.ContentProviderSep;
    public final static String PathBackSlash = "\\";
    public final static String PathSlash = "/";
    public final static String NewLine = "\n";
    public final static String FileExtensionSeparator = ".";
    public final static String UrlEncodedSlash = "%2F";
    public final static String FileProviderSuffix = ".fileprovider";
    public final static String FileContentProviderUriPrefix = "file" + Const.ContentProviderSep;
    public static boolean IsReturningFromGallery = false;
    public static final String CaptureMediaFileUri = "CaptureMediaFileUri";
    public static final String CaptureMediaType = "CaptureMediaType";
    public static final String FOLDER_CREATION_DIALOG_IS_SHOWING = "foCrDiIsSh";
    public static final String FOLDER_CREATION_DIALOG_CURRENTLY_EDITING_ID = "foCrDiCuEdId";
    public static final String FOLDER_CREATION_DIALOG_FOLDER_NAME = "foCrDiFoNa";
    public static final String FOLDER_CREATION_DIALOG_IS_GROUP = "foCrDiIsGr";
    public static final String FOLDER_CREATION_DIALOG_EMOJI_ICON = "foCrDiEmIc";
    public static final String FOLDER_CREATION_DIALOG_CURRENTLY_SELECTION_START = "foCrDiCuEdSeStart";
    public static final String FOLDER_CREATION_DIALOG_CURRENTLY_SELECTION_STOP = "foCrDiCuEdSeStop";
    public static final String FOLDER_CREATION_DIALOG_REQUIRE_SUBSCRIPTION_WITH_THIS_REQUEST_CODE = "foCrDiReSuWiThReCo";
    public static final String FOLDER_CREATION_DIALOG_AFTER_CREATION = "foCrDiAfCr";
    public static final String EDIT_ICON_FOLDER_ID = "EDIT_ICON_FOLDER_ID";
    public static final String MEDIA_INDEX_FOR_MEDIA_FRAGMENT = "MEDIA_INDEX_FOR_MEDIA_FRAGMENT";
    public static final String KEY_IS_COMING_FROM_MAP_ACTIVITY = "IS_COMING_FROM_MAP_ACTIVITY";
    public static final String KEY_SINGLE_MEDIA_ITEM_FOR_MAP = "SINGLE_MEDIA_ITEM_FOR_MAP";
    public static final String KEY_MEDIA_ITEMS_FOR_MAP = "MEDIA_ITEMS_FOR_MAP";
    public static final String KEY_MAP_VIEW_TITLE = "MAP_VIEW_TITLE";
    public static final int MAP_MODE_MAX_CLUSTER_DISTANCE = 10;
    public static final int MAP_MODE_THUMBNAIL_SIZE = 150;

    public static final int GroupBorderColorWidth = 5;
    public static final int GroupBorderColorWidthInGroupIconView = 3;
    public static final int GroupCornerRadius = 16;
    public static final int CAPTION_DEFAULT_COLOR = 0xFFFFFF;
    public static final int CAPTION_COLOR_PICKER_FAKED_WHITE = 0xF5F5F5;
    public static final float CAPTION_SHADOW_RADIUS_DEFAULT = 1.6f;
    public static final float CAPTION_SHADOW_DX_DEFAULT = 1.5f;
    public static final float CAPTION_SHADOW_DY_DEFAULT = 1.3f;
    public static final float CAPTION_TEXT_SIZE_FOR_GRID_ITEM_DEFAULT = 12.0f;
    public static final float CAPTION_TEXT_SIZE_LARGE_FONT_SCALE_FACTOR = 1.5f;
    public static final String OldDefaultDateAddedFormat = "yyyyMMdd_HHmmss";
    public static final String DefaultDateFormatForFilenames = "yyyyMMdd_HHmmss";
    public static final int FOLDER_RENAME_FAILED = -2;
    public static final int FOLDER_APPEARANCE_FAILED = -3;

    public static final int ms_delay_before_showing_spinner_on_folder_creation = 400;
    public static final int ms_delay_before_showing_spinner_on_start_of_handled_activity = 1000;
    public static final int ms_delay_before_showing_substep_progress = 500;
    public static final int ms_delay_before_showing_spinner = 250;
    public static final String ACTIVITY_NR_OF_HANDLED_ACTIVITIES_INCREASED_ALREADY = "acNoHaAcIn";
    public static final String ACTIVITY_NR_OF_HANDLED_ACTIVITIES_DECREASED_ALREADY = "acNoHaAcDe";
    public static final String ACTIVITY_SHORTCUT_WORKFLOW_COMPLETED_IN_THIS_ACTIVITY = "acShWfCoTh";
    public static final String FAST_CAMERA_TAP_ON_FOLDER_NAME = "tapFoNa";

    public static final String DefaultEmojiIconForNewFolders = "\uD83D\uDE0A";

    public final static String UriInternalStorageStartsWith = Const.ContentProviderUriPrefix + "com.android.externalstorage.documents/tree/" + "primary";

    public final static int ms_delay_for_toast_garrovik_access_permissions_pictures_text = 9999;

    public final static int MINUTES_TO_KEEP_MEDIA_ITEMS_MARKED_FOR_DELETION = 60 * 24 * 30; // 30 days in minutes
    public final static long MILLISECONDS_TO_KEEP_MEDIA_ITEMS_MARKED_FOR_DELETION = 60L * 24 * 30 * 60 * Const.MillisecondsInASecond; // 30 days
    public final static int JpegCompressionQualityForImages = 100;
    public final static int JpegCompressionQualityForThumbnails = 100;
    public final static int FileSystemMaxStringLengthOfFileNames = 100;

    public final static int MaximumAllowedTotalWaitTimeForCapturedItemsToBeSaved = 3000;
    public final static int MaximumAllowedTotalWaitTimeForLocationManagersToBeInitialized = 2000;
    public final static int WaitTimeForCapturedItemsToBeSaved = 50;
    public final static int WaitTimeForLocationManagersToBeInitialized = 50;
    public static int DefaultFileBufferSize = 8 * 1024;
    public final static int WaitTimeForUserToReadRelocationMessage = 1500;
    public final static int WaitTimeToSeeWhetherAllowedToResetRelocation = 3000;
    public final static int MaximumAllowedTotalWaitTimeForLockToBeReleased = 3000;
    public final static int WaitTimeForLockToBeReleased = 50;
    public final static int ms_delay_for_toast_msg = 500;
    public final static int ms_delay_for_toast_msg_infinite = 9999;
    public final static int ms_delay_for_toast_msg_precision_camera_in_folder = 1250;
    public final static int ms_delay_after_wallpaper_set = 1000;

    public final static long MillisecondsInASecond = 1000;
    public static final int maxAttemptsToAutoSyncWithFileSystemOnAppStart = 2;
    public static final int minNrOfImportsAfterWhichShowHintOnRearranging = 5;
    public static final int minNrOfImportsAfterWhichShowHintOnSharing = 10;
    public static final int gallery_grid_default_spanCount_phone_portrait = 3;
    public static final int gallery_grid_default_spanCount_phone_landscape = 5;
    public static final int gallery_grid_default_spanCount_tablet_portrait = 5;
    public static final int gallery_grid_default_spanCount_tablet_landscape = 7;
    public static final String SkipOnNewFolder = "SkipOnNewFolder";
    public final static boolean ShowGridTipWhenFolderEmpty = true;
    public static final String FolderDelimiterForSearchResults = "  \u279C  ";
    public static final int SearchPhotosDummyPhotosRowCount = 1;
    public static final int SearchPhotosResultRowsCount = 2;
    public static final int SearchPhotosVisualisationDelay = 1500;

    public static final String SECURITY_EXCEPTION_STRING = "SecurityException";
    public static final long MicrosecondsInAMillisecond = 1000;
    public static final float MIN_SWIPE_DISTANCE = 1.6f;
    public static final int ZoomAnimationDurationInMilliseconds = 200;
    public static long LargeFileSizeThresholdInBytes = 5 * 1024 * 1024;

    public static final float DetailsBelowItemFontSize = 13.0f;
    public static final float DetailsBelowItemFontSizeMultiplier = 0.15f;

    public static final String AUTO_START_ACTION = "AUTO_START_ACTION";
    public static final int AUTO_START_NO_ACTION = 0;
    public static final int AUTO_START_JUST_OPEN = 1;
    public static final int AUTO_START_FAST_CAMERA = 2;
    public static final int AUTO_START_PRECISION_CAMERA = 3;
    public static final int AUTO_START_ADD_PHOTOS = 4;

    public static final String DateFormatDEShortYearNoTime = "dd.MM.yy";
    public static final String DateFormatDE = "dd.MM.yyyy HH:mm:ss";
    public static final String DateFormatENShortYearNoTime = "MM/dd/yy";
    public static final String DateFormatEN = "MM/dd/yyyy hh:mm:ss aa"; // e.g. 12/13/2019 07:55:33 PM
    public static final String DateFormatDEShortYearNoSeconds = "dd.MM.yy HH:mm";
    public static final String DateFormatDENoSeconds = "dd.MM.yyyy HH:mm";
    public static final String DateFormatENShortYearNoSeconds = "MM/dd/yy hh:mm aa";
    public static final String DateFormatENNoSeconds = "MM/dd/yyyy hh:mm aa"; // e.g. 12/13/2019 07:55 PM
    public static final String RightArrowSymbol = "\u279C";
    public static final String UTF8LastCodePoint = "\uDBFF\uDFFF";
    public static final String UTF8FirstCodePoint = "\u0000";
    public static final String PW_CALLED_FROM_USE_CASE = "PwUseCase";
    public static final String PW_CREATE_FOLDER_NAME = "PwCrFoNa";
    public static final String PW_CREATE_FOLDER_IS_GROUP = "PwCrFoIsGr";
    public static final String PW_CREATE_FOLDER_EMOJI = "PwCrFoEm";
    public static final String PW_CREATE_FOLDER_CURRENT_FOLDER_GROUP_ID = "PwCrFoCuFoGrId";
    public static final String SHORTCUT_ID_NEW_FOLDER_PREFIX = "new_folder_";
    public static final String SHORTCUT_ID_OPEN_FOLDER_PREFIX = "open_folder_";
    public static final String SHORTCUT_ID_OPEN_MEDIA_PREFIX = "open_media_";
    public static final String SHORTCUT_INTENT_ACTION_PREFIX = "Garrovik.Intent.Action.SHORTCUT_";
    public static final String SHORTCUT_INTENT_ACTION_NEW_FOLDER = SHORTCUT_INTENT_ACTION_PREFIX + "NEW_FOLDER";
    public static final String SHORTCUT_INTENT_ACTION_OPEN_FOLDER = SHORTCUT_INTENT_ACTION_PREFIX + "OPEN_FOLDER";
    public static final String SHORTCUT_INTENT_ACTION_OPEN_MEDIA = SHORTCUT_INTENT_ACTION_PREFIX + "OPEN_MEDIA";
    public static final String SHORTCUT_INTENT_EXTRA_TYPE = "shortcutType";
    public static final String SHORTCUT_INTENT_EXTRA_AFTER_CREATION = "shortcutAfterCreation";
    public static final String SHORTCUT_INTENT_EXTRA_ACTION = "shortcutAction";
    public static final String SHORTCUT_INTENT_EXTRA_TARGET_OBJECT_ID = "shortcutTargetObjectId";
    public static final String SHORTCUT_INTENT_EXTRA_FOLDER_CREATION = "shortcutFolderCreation";
    public static final String SHORTCUT_INTENT_EXTRA_FOLDER_NAME_FROM = "shortcutFolderNameFrom";
    public static final String SHORTCUT_INTENT_EXTRA_FOLDER_NAME_TO_USE = "shortcutFolderNameToUse";
    public static final String SHORTCUT_INTENT_EXTRA_WORKFLOW_IN_PROGRESS = "shortcutWorkflowInProgress";
    public static final int SHORTCUT_TYPE_NEW_FOLDER = 1;
    public static final int SHORTCUT_TYPE_OPEN_FOLDER = 2;
    public static final int SHORTCUT_TYPE_OPEN_MEDIA = 3;
    public static final int SHORTCUT_AFTER_CREATION_NULL = -1;
    public static final int SHORTCUT_AFTER_CREATION_JUST_OPEN = 1;
    public static final int SHORTCUT_AFTER_CREATION_START_FAST_CAMERA = 2;
    public static final int SHORTCUT_AFTER_CREATION_START_PRECISION_CAMERA = 3;
    public static final int SHORTCUT_AFTER_CREATION_START_ADD_PHOTOS = 4;
    public static final int SHORTCUT_AFTER_CREATION_START_NO_ACTION = 5;
    public static final int SHORTCUT_FOLDER_CREATION_CONFIRM_MANUALLY = 0;
    public static final int SHORTCUT_FOLDER_CREATION_AUTO_CREATE = 1;
    public static final int SHORTCUT_FOLDER_CREATION_AUTO_CREATE_IF_NOT_EXISTING = 2;
    public static final int SHORTCUT_FOLDER_NAME_UNNAMED = 0;
    public static final int SHORTCUT_FOLDER_NAME_SPECIFY = 1;
    public static final int SHORTCUT_FOLDER_NAME_CURRENT_DATE = 2;
    public static final int SHORTCUT_FOLDER_NAME_FROM_SCANNER = 3;
    public static final int DEBUG_PAYMENT_PROFILE_REAL = 0;
    public static final int DEBUG_PAYMENT_PROFILE_NO_PRO_NO_SUBSCRIBER = 1;
    public static final int DEBUG_PAYMENT_PROFILE_PRO_BUT_NO_SUBSCRIBER = 2;
    public static final int DEBUG_PAYMENT_PROFILE_SUBSCRIBER = 3;
    public static final int DEBUG_PAYMENT_PROFILE = DEBUG_PAYMENT_PROFILE_SUBSCRIBER;
}
