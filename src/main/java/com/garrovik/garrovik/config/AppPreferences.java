/*
 * Wraps one private SharedPreferences file as a lazily created, process-wide singleton and defines
 * the string keys stored in it. Callers take the shared object from getInstance, read with typed
 * getters that fall back to a default for absent keys, and write with typed putters. The putters
 * commit synchronously and return the value held before the write. The int and long accessors
 * accept an entry stored as the other numeric type, so a key can move between putInt and putLong
 * without breaking reads. Only the string values of the key constants reach storage; the constant
 * names never do.
 */
package com.garrovik.garrovik.config;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    public static final String STORED_VERSION_CODE = "STORED_VERSION_CODE";
    public static final String STORED_VERSION_NAME = "STORED_VERSION_NAME";

    /**
     * Name of the one preferences file behind every accessor. Changing it points the class at a
     * fresh empty file, so every getter would return its default.
     */
    private static final String GARROVIK_PREFERENCE = "GARROVIK_PREFERENCE";

    /**
     * Protected also grants package access. With the constructor private, no subclass outside this
     * class can exist, so these keys are in effect package-only.
     */
    protected static final String KEY_CREATE_FOLDERS_WITH_INDEXED_NAME_IF_ALREADY_EXISTING = "CREATE_FOLDERS_WITH_INDEXED_NAME_IF_ALREADY_EXISTING";
    protected static final String KEY_DEFAULT_FOLDER_NAME_SHOW_AS_HINT = "DEFAULT_FOLDER_NAME_SHOW_AS_HINT";
    protected static final String KEY_DEFAULT_FOLDER_NAME = "DEFAULT_FOLDER_NAME";
    protected static final String KEY_DEFAULT_FOLDER_NAME_DATE_FORMAT = "DEFAULT_FOLDER_NAME_DATE_FORMAT";
    protected static final String KEY_EMOJI_ICON_FOR_NEW_FOLDERS = "EMOJI_AS_ICON_FOR_NEW_FOLDERS";
    protected static final String KEY_SLASH_BASED_FOLDERS_ENABLED = "SLASH_BASED_FOLDERS_ENABLED";
    protected static final String KEY_SHOW_DETAILS_BELOW_ITEM = "SHOW_DETAILS_BELOW_ITEM";
    protected static final String KEY_LOOP_VIDEO = "LOOP_VIDEO";
    protected static final String KEY_MOTION_PHOTO_AUTO_PLAY = "MOTION_PHOTO_AUTO_PLAY";
    protected static final String KEY_MEDIA_ITEMS_ORDER = "MEDIA_ITEMS_ORDER";
    /**
     * The stored string, not the constant name, is the persisted key. This value carries a KEY_
     * prefix that its neighbours lack, and it must stay exactly as written or settings saved
     * earlier are no longer found.
     */
    protected static final String KEY_MEDIA_ITEMS_ORDER_REVERSE = "KEY_MEDIA_ITEMS_ORDER_REVERSE";
    protected static final String KEY_FOLDERS_ORDER = "FOLDERS_ORDER";
    protected static final String KEY_FOLDERS_ORDER_REVERSE = "FOLDERS_ORDER_REVERSE";
    protected static final String KEY_SEARCH_RECOGNIZE_TEXT = "SEARCH_RECOGNIZE_TEXT";
    protected static final String KEY_SEARCH_PLACES = "SEARCH_PLACES";
    protected static final String KEY_GALLERY_GRID_SPAN_COUNT_PORTRAIT = "GALLERY_GRID_SPAN_COUNT_PORTRAIT";
    protected static final String KEY_GALLERY_GRID_SPAN_COUNT_LANDSCAPE = "GALLERY_GRID_SPAN_COUNT_LANDSCAPE";
    /**
     * Several constants store under a string unlike their name, for example this one, the sync,
     * relocation, rater and photo-search-preview keys. Renaming such a constant is harmless;
     * editing its string orphans existing entries.
     */
    protected static final String KEY_GALLERY_SETTINGS_LONG_TAP_TO_SELECT = "GALLERY_OTHER_LONG_TAP_TO_SELECT";
    protected static final String KEY_GALLERY_GRID_CAPTION_SHOW_CENTERED = "GALLERY_GRID_CAPTION_SHOW_CENTERED";
    protected static final String KEY_GALLERY_GRID_CAPTION_TWO_LINES = "GALLERY_GRID_CAPTION_TWO_LINES";
    protected static final String KEY_GALLERY_GRID_CAPTION_LARGE_FONT = "GALLERY_GRID_CAPTION_LARGE_FONT";
    protected static final String KEY_GALLERY_GRID_CAPTION_REMOVE_DARK_BACKGROUND = "GALLERY_GRID_CAPTION_REMOVE_DARK_BACKGROUND";
    protected static final String KEY_GALLERY_GRID_CAPTION_COLOR = "GALLERY_GRID_CAPTION_COLOR";
    protected static final String KEY_GALLERY_GRID_SHOW_FILENAME = "GALLERY_GRID_SHOW_FILE_NAME";
    protected static final String KEY_GALLERY_GRID_SHOW_DATE_TAKEN = "GALLERY_GRID_SHOW_DATE_TAKEN";
    public static final String KEY_SHORTCUT_LAST_ID = "SHORTCUT_LAST_ID";
    protected static final String KEY_FAST_CAMERA_SOUNDS_ENABLED = "FAST_CAMERA_SOUNDS_ENABLED";
    protected static final String KEY_FAST_CAMERA_RECORD_VIDEO_SOUND_DISABLED = "FAST_CAMERA_RECORD_VIDEO_SOUND_DISABLED";
    public static final String KEY_RUN_SYNC_BEFORE_ENTERING_GARROVIK = "SYNC_NEEDED_BEFORE_ENTERING_GARROVIK";
    protected static final String KEY_RUN_SYNC_BEFORE_ENTERING_GARROVIK_COUNTER = "SYNC_NEEDED_BEFORE_ENTERING_GARROVIK_COUNTER";
    public static final String KEY_SYNC_WORKFLOW_NEEDED_BEFORE_ENTERING_GARROVIK = "SYNC_WORKFLOW_NEEDED_BEFORE_ENTERING_GARROVIK";
    public static final String KEY_INFORM_USER_HOW_TO_SYNC_AFTER_SYNC_ABORTED = "KEY_INFORM_USER_HOW_TO_SYNC_AFTER_SYNC_ABORTED";
    protected static final String KEY_DANGER_ZONE_DISABLE_HIDING_GARROVIK_FROM_MEDIA_SCANNER = "DISABLE_HIDING_GARROVIK_FROM_MEDIA_SCANNER";
    public static final String KEY_GARROVIK_DATABASE_ID = "GARROVIK_DATABASE_ID";
    public static final String KEY_GARROVIK_DEVICE_ID = "GARROVIK_DEVICE_ID";
    public static final String KEY_IMPORT_WHEN_PASSCODE_LOCKED = "importWhenPasscodeLocked";

    protected static final String KEY_PASSCODE_LOCK = "KEY_PASSCODE_LOCK";
    /**
     * Keys are matched case-sensitively, so camelCase values like this one must keep their exact
     * spelling.
     */
    protected static final String KEY_PASSCODE_WRONG_ATTEMPTS = "passcodeWrongAttempts";

    public static final String KEY_CURRENT_FOLDER_GROUP_WHEN_MOVING = "currentFolderGroupWhenMoving";
    public static final String KEY_MEDIA_FOLDER_ID = "mediaFolderId";
    public static final String KEY_MOVE_MEDIA_TO_FOLDER_MESSAGE = "moveMessage";

    public static final String KEY_LEGACY_DOCUMENT_ROOT_URI = "DocumentRootUri";
    public static final String KEY_LEGACY_DOCUMENT_ROOT_URI_SELECTED_BY_USER = "DocumentRootUriSelectedByUser";
    public static final String KEY_DIRS_IN_APP_PREFERENCES_MIGRATED_TO_UFS = "DIRS_IN_APP_PREFERENCES_MIGRATED_TO_UFS";
    public static final String KEY_DEFAULT_GARROVIK_ROOT_URI_PERMITTED = "DEFAULT_GARROVIK_ROOT_URI_PERMITTED";
    public static final String KEY_NON_DEFAULT_GARROVIK_ROOT_URI_PERMITTED = "NON_DEFAULT_GARROVIK_ROOT_URI_PERMITTED";
    public static final String KEY_NON_DEFAULT_GARROVIK_ROOT_URI_STORAGE_TYPE = "NON_DEFAULT_GARROVIK_ROOT_URI_STORAGE";
    public static final String KEY_LAST_NON_DEFAULT_GARROVIK_ROOT_URI_PERMITTED = "LAST_NON_DEFAULT_GARROVIK_ROOT_URI_PERMITTED";
    public static final String KEY_LAST_NON_DEFAULT_GARROVIK_ROOT_URI_STORAGE_TYPE = "LAST_NON_DEFAULT_GARROVIK_ROOT_URI_STORAGE";
    public static final String KEY_LOCATION_PERMISSION_REQUESTED = "LOCATION_PERMISSION_REQUESTED";
    public static final String KEY_MEDIA_LOCATION_PERMISSION_REQUESTED = "MEDIA_LOCATION_PERMISSION_REQUESTED";
    public static final String KEY_SETTINGS_LAST_SHOWN_STATE_OF_STORAGE_SWITCH = "SETTINGS_LAST_SHOWN_STATE_OF_STORAGE_SWITCH";
    public static final String KEY_SETTINGS_LAST_SHOWN_STORAGE_PATH = "SETTINGS_LAST_SHOWN_STORAGE_PATH";
    public static final String KEY_RELOCATION_IN_PROGRESS = "STORAGE_CHANGE_IN_PROGRESS";
    public static final String KEY_PENDING_REQUEST_TO_RESET_AN_ONGOING_RELOCATION = "ALLOWED_TO_RESET_STORAGE_CHANGE";
    public static final String KEY_PASSCODE_SUCCESSFULLY_RESET = "passcodeSuccessfullyReset";
    public static final String KEY_BACKGROUND_PROCESS_QUEUE = "BACKGROUND_PROCESSING_LIST";
    public static final String KEY_ELAPSED_TIME_SINCE_LAST_REBOOT = "timeSinceLastRestart";

    public static final String KEY_CAMERA_REQUEST = "CAMERA_REQUEST";
    public static final String KEY_CAMERA_REQUEST_URI = "CAMERA_REQUEST_URI";

    public static final String KEY_UNLOCKED = "KEY_UNLOCKED";

    protected static final String KEY_CAMERA_BUTTON_STARTS_PRECISION_CAMERA = "CAMERA_BUTTON_STARTS_PRECISION_CAMERA";
    public static final String KEY_USER_HAS_NOT_YET_RATED_THE_APP = "RATER_CAN_SHOW";
    public static final String KEY_RATER_LAST_SHOWN = "RATER_LAST_LAUNCHED";
    protected static final String KEY_RATER_TIMES_SHOWN = "RATER_TIMES_SHOWN";
    protected static final String KEY_RATER_NR_OF_RETURNS_FROM_GALLERY_BEFORE_SHOWING = "RATER_NR_OF_RETURNS_FROM_GALLERY_BEFORE_SHOWING";

    protected static final String KEY_PHOTO_SEARCH_PREVIEW_RESULTS = "PHOTO_SEARCH_COLLAPSABLE_STATE";

    protected static final String KEY_NON_SUBSCRIBER_HAS_ALREADY_TRIED_BARCODE_SCANNER = "NON_SUBSCRIBER_HAS_ALREADY_TRIED_BARCODE_SCANNER";

    public static final String KEY_LAST_BACKUP_WARNING_TIME = "LAST_BACKUP_WARNING_TIME";

    protected static final String KEY_CAMERA_DATE_AND_TIME_STAMP_ENABLED = "CAMERA_DATE_AND_TIME_STAMP_ENABLED";
    protected static final String KEY_PRECISION_CAMERA_HINT_SHORTCUT_COUNTER = "PRECISION_CAMERA_HINT_SHORTCUT_COUNTER";
    protected static final String KEY_PRECISION_CAMERA_HINT_SHORTCUT = "PRECISION_CAMERA_HINT_SHORTCUT";
    protected static final String KEY_FAST_CAMERA_STORAGE_SAVER_MODE_ENABLED = "FAST_CAMERA_STORAGE_SAVER_MODE_ENABLED";
    protected static final String KEY_FAST_CAMERA_STORAGE_SAVER_DOWNSCALE_FACTOR_CODE = "FAST_CAMERA_STORAGE_SAVER_DOWNSCALE_FACTOR_CODE";

    protected static final String KEY_GROUP_FIRST_OPEN = "KEY_FOLDER_GROUP_FIRST_OPEN";
    protected static final String KEY_IMAGE_FIRST_IMPORT = "IMAGE_FIRST_IMPORT";
    protected static final String KEY_IMAGE_FIRST_IMPORT_MULTI = "IMAGE_FIRST_IMPORT_MULTI";
    protected static final String KEY_IMPORT_COUNT_INT = "IMPORT_COUNT_INT";
    protected static final String KEY_IMAGE_SECOND_IMPORT = "IMAGE_SECOND_IMPORT";
    protected static final String KEY_IMAGE_FIRST_SHARE = "IMAGE_FIRST_SHARE";
    protected static final String KEY_INFO_SHOWN_ABOUT_DELETING_APP = "INFO_SHOWN_ABOUT_DELETING_APP";
    protected static final String KEY_HINT_IMPORT_MULTIPLE_IMAGES_SHOWN_OR_NOT_NEEDED_BECAUSE_USER_DID_IT_ANYWAY = "HINT_IMPORT_IMAGES_MULTI";
    protected static final String KEY_HINT_GETTING_STARTED_SHOWN = "DIALOG_GETTING_STARTED";
    protected static final String KEY_HINT_SHARING_SHOWN = "HINT_SHARING";
    protected static final String KEY_HINT_REARRANGE_SHOWN = "HINT_REARRANGE";
    protected static final String KEY_HINT_NEW_GROUP_SHOWN = "HINT_NEW_GROUP";
    protected static final String KEY_FOLDER_FIRST_CREATED = "FOLDER_FIRST_CREATED";
    protected static final String KEY_FOLDER_FIRST_OPEN = "FOLDER_FIRST_OPEN";
    protected static final String KEY_FAST_CAMERA_OPENED = "FAST_CAMERA_OPENED";
    protected static final String KEY_PRECISION_CAMERA_OPENED = "PRECISION_CAMERA_OPENED";
    public static final String KEY_PRECISION_CAMERA_POSSIBLE_CONFIGURATION_CHANGE = "PRECISION_CAMERA_CONF_CHANGE";
    protected static final String KEY_DOC_SCANNER_OPENED = "DOC_SCANNER_OPENED";
    protected static final String KEY_ADVANCED_RECENTLY_DELETED_ENABLED = "KEY_ADVANCED_RECENTLY_DELETED_ENABLED";

    public static final String KEY_VIDEO_IS_ZOOMED = "VIDEO_IS_ZOOMED";

    public static final String KEY_SOURCE_MEDIA_ITEM_ID = "SOURCE_MEDIA_ITEM_ID";
    public static final String KEY_SOURCE_MEDIA_ITEM_PATH_BACKUP = "SOURCE_MEDIA_ITEM_PATH_FOR_UNDO";
    public static final String KEY_SOURCE_MEDIA_ITEM_THUMBNAIL_PATH_BACKUP = "SOURCE_MEDIA_ITEM_THUMBNAIL_PATH_FOR_UNDO";

    public static final String KEY_METADATA_LOG_LEVEL = "_METADATA_LOG_LEVEL";

    /**
     * Kept public although marked deprecated, so callers can still reach entries written under
     * this exact string, for example through remove.
     */
    public static final String DEPRECATED_KEY_LAST_MEDIA_ITEM_ID_PROCESSED_BY_TEXT_RECOGNITION = "LAST_MEDIA_ITEM_ID_PROCESSED_BY_TEXT_RECOGNITION";
    public static final String DEPRECATED_KEY_LAST_MEDIA_ITEM_ID_PROCESSED_BY_MOTION_PHOTO_RECOGNITION = "LAST_MEDIA_ITEM_ID_PROCESSED_BY_MOTION_PHOTO_RECOGNITION";

    /**
     * Created at most once by getInstance, unless code in this package assigns it directly, which
     * package-private access allows.
     */
    static AppPreferences instance;

    /**
     * The constructor leaves this null only for a null context, and its one caller never passes
     * null. Any instance handed out therefore has it set.
     */
    SharedPreferences sharedPreferences;

    private AppPreferences(Context context) {
        if (context != null) {
            // MODE_PRIVATE limits the file to this app. Within the process, the same name yields
            // the same underlying preferences object.
            sharedPreferences = context.getSharedPreferences(GARROVIK_PREFERENCE, Context.MODE_PRIVATE);
        }
    }

    /**
     * The first call with a non-null context creates the instance; later calls return it and
     * ignore their context. A call with null before any instance exists returns null, so the
     * earliest caller must supply a context.
     */
    public static AppPreferences getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new AppPreferences(context);
        }

        return instance;
    }

    public void remove(String key) {
        // commit persists synchronously on the calling thread and its success flag is discarded.
        // Removing an absent key changes nothing.
        sharedPreferences.edit().remove(key).commit();
    }

    /**
     * An entry stored under this key as another type makes SharedPreferences throw
     * ClassCastException, which propagates, unlike the numeric fallbacks below.
     */
    public boolean getBool(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        try {
            return sharedPreferences.getInt(key, defaultValue);
        } catch (ClassCastException e) {
            // Reached only when the entry exists as a long. The cast keeps the low 32 bits, so
            // 4294967297 reads back as 1.
            return (int)sharedPreferences.getLong(key, defaultValue);
        }

    }

    public long getLong(String key, long defaultValue) {
        try {
            return sharedPreferences.getLong(key, defaultValue);
        } catch (ClassCastException e) {
            // An entry written by putInt is widened without loss, so 7 stays 7. The catch runs
            // only for an existing entry of another type, so the narrowed default normally goes
            // unused. A String entry makes this second read throw as well.
            return sharedPreferences.getInt(key, (int)defaultValue);
        }
    }

    /**
     * Returns the default only for an absent key; a non-string entry throws ClassCastException.
     */
    public String getString(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    /**
     * Puts preference with the value and returns previous value to undo action if needed.
     */
    public boolean putBool(String key, boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The new value serves as the default here, so for an absent key the returned previous
        // value equals the new one. putBool(k, true) on an empty file returns true, and restoring
        // that leaves the key set rather than removed. A wrongly typed entry throws here, before
        // anything is written.
        boolean previousValue = sharedPreferences.getBoolean(key, value);
        editor.putBoolean(key, value);
        editor.commit();
        return previousValue;
    }

    public int putInt(String key, int value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int previousValue;
        try {
            previousValue = sharedPreferences.getInt(key, value);
        } catch (ClassCastException e) {
            // An existing long is narrowed for the return value and then overwritten as an int, so
            // the key's stored type changes. For a stored long 10, putInt(k, 5) returns 10 and
            // leaves an int 5.
            previousValue = (int)sharedPreferences.getLong(key, value);

        }
        editor.putInt(key, value);
        editor.commit();
        return previousValue;
    }

    public long putLong(String key, long value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        long previousValue;
        try {
            previousValue = sharedPreferences.getLong(key, value);
        } catch (ClassCastException e) {
            // An existing int is widened for the return value and then replaced by a long, so
            // later getInt calls on this key go through their getLong fallback. An absent key
            // returns the new value itself.
            previousValue = sharedPreferences.getInt(key, (int)value);
        }
        editor.putLong(key, value);
        editor.commit();
        return previousValue;
    }

    public String putString(String key, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The same absent-key rule applies: putString(k, "a") on a missing key returns "a". A
        // non-string entry throws ClassCastException before anything is written.
        String previousValue = sharedPreferences.getString(key, value);
        editor.putString(key, value);
        editor.commit();
        return previousValue;
    }
}
