/*
 * Defines the SQLite schema for a folders table and a media table, and opens the database file
 * through Android's SQLiteOpenHelper. That class calls onCreate when the file has no schema yet,
 * onUpgrade when the stored version is below DATABASE_VERSION, and onOpen afterwards. The
 * column-name constants are public so other code can build queries against the same names.
 * Upgrading here only publishes the old and new version numbers in static fields and caches the
 * database handle.
 */
package com.garrovik.garrovik.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MediaOpenHelper extends SQLiteOpenHelper {
    /**
     * Both stay at -1, meaning no upgrade was seen, until onUpgrade runs in this process; as
     * static fields they are shared by every instance and reset when the process restarts.
     */
    public static int VERSION_OLD = -1;
    public static int VERSION_NEW = -1;

    /**
     * Raising this number makes the helper call onUpgrade on the next open of an existing file;
     * for a stored version of 9 it reports VERSION_OLD 9 and VERSION_NEW 10.
     */
    private static final int DATABASE_VERSION = 10;
    private static final String DATABASE_NAME = "snapwit.db";

    public final static String TABLE_FOLDERS = "folders";
    public final static String TABLE_FOLDERS_COLUMN_ID = "_id";
    public final static String TABLE_FOLDERS_COLUMN_ID_STANDARD = "idStandard";
    public final static String TABLE_FOLDERS_COLUMN_FLAG_CAN_BE_DELETED = "flagCanBeDeleted";
    public final static String TABLE_FOLDERS_COLUMN_EMOJI = "emoji";
    public final static String TABLE_FOLDERS_COLUMN_NAME = "name";
    public final static String TABLE_FOLDERS_COLUMN_ICON = "icon";
    public final static String TABLE_FOLDERS_COLUMN_PREV_FOLDER_ID = "prevFolderID";
    public final static String TABLE_FOLDERS_COLUMN_NEXT_FOLDER_ID = "nextFolderID";
    public final static String TABLE_FOLDERS_COLUMN_FLAG_TO_BE_DELETED = "flagToBeDeleted";
    public final static String TABLE_FOLDERS_COLUMN_DATE_ADDED = "dateAdded";
    public final static String TABLE_FOLDERS_COLUMN_DATE_DELETED = "dateDeleted";
    public final static String TABLE_FOLDERS_COLUMN_PARENT_FOLDER_ID = "parentFolderID";
    public final static String TABLE_FOLDERS_COLUMN_ORDER_ID = "orderID";
    public final static String TABLE_FOLDERS_COLUMN_NAME_REAL = "nameReal";
    public final static String TABLE_FOLDERS_COLUMN_PATH = "path";
    public final static String TABLE_FOLDERS_COLUMN_FRAME_COLOR = "folderFrameColor";
    public final static String TABLE_FOLDERS_COLUMN_FILL_COLOR = "folderFillColor";
    public final static String TABLE_FOLDERS_COLUMN_ORDER_ID_FROM_REARRANGE = "orderIDFromRearrange";
    public final static String TABLE_FOLDERS_COLUMN_UUID = "UUID";
    /**
     * The folder and media device-id constants both resolve to the column name databaseId.
     */
    public final static String TABLE_FOLDERS_COLUMN_DEVICE_ID = "databaseId";

    public final static String TABLE_MEDIA = "media";
    /**
     * Media column constants have no table prefix; several share names with folder columns (_id,
     * path, name, dateAdded, orderID and others), so the same string serves both tables.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_PATH = "path";
    public static final String COLUMN_THUMB_PATH = "thumbPath";
    public static final String COLUMN_CAPTION = "caption";
    public static final String COLUMN_RECOGNIZED_TEXT = "recognizedText";
    public static final String COLUMN_MEDIA_TYPE = "mediaType";
    public static final String COLUMN_MEDIA_DURATION = "duration";
    public static final String COLUMN_ATTITUDE_MARK = "attitudeMark";
    public static final String COLUMN_SIZE = "size";
    public static final String COLUMN_MIME_TYPE = "mimeType";
    public static final String COLUMN_HEIGHT = "height";
    public static final String COLUMN_WIDTH = "width";
    public static final String COLUMN_ORIENTATION = "orientation";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_LOCALE_ADDRESS = "localeAddress";
    public static final String COLUMN_DATE_ADDED = "dateAdded";
    public static final String COLUMN_DATE_DELETED = "dateDeleted";
    public static final String COLUMN_DATE_TAKEN = "dateTaken";
    public static final String COLUMN_DATE_IMPORTED = "dateImported";
    public static final String COLUMN_FOLDER_ID = "folderID";
    public static final String COLUMN_FLAG_IMPORTED = "flagImported";
    public static final String COLUMN_IMPORT_SOURCE = "importSource";
    public static final String COLUMN_IMPORT_PATH = "importPath";
    public static final String COLUMN_IMPORT_THUMB_PATH = "importThumbPath";
    public static final String COLUMN_ORDER_ID = "orderID";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_THUMB_NAME = "thumbName";
    public static final String COLUMN_ORDER_ID_FROM_REARRANGE = "orderIDFromRearrange";
    public static final String COLUMN_COPIED_FROM_ID = "copiedFromId";
    public static final String COLUMN_SIZE_SAVING_BY_SSM = "sizeSavingBySSM";
    public static final String COLUMN_UUID = "UUID";
    public static final String COLUMN_DEVICE_ID = "databaseId";


    /**
     * Assigned in each of the three callbacks, so it holds the handle from the most recent create,
     * upgrade or open.
     */
    private SQLiteDatabase currentWritableDatabase;

    /**
     * Because of if not exists, running this against a file that already has the table changes
     * nothing, so added columns never reach an existing table through onCreate. dateAdded and
     * emoji are not null with no default, so every insert must supply them; most integer columns
     * default to 0.
     */
    private static final String CREATE_FOLDERS_TABLE = "create table if not exists " + TABLE_FOLDERS
            + "(_id integer primary key autoincrement, "
            + TABLE_FOLDERS_COLUMN_DATE_ADDED + " text not null, "
            + TABLE_FOLDERS_COLUMN_ID_STANDARD + " integer not null default 0, "
            + TABLE_FOLDERS_COLUMN_FLAG_CAN_BE_DELETED + " integer not null default 0, "
            + TABLE_FOLDERS_COLUMN_EMOJI + " text not null, "
            + TABLE_FOLDERS_COLUMN_NAME + " text, "
            + TABLE_FOLDERS_COLUMN_ICON + " text, "
            + TABLE_FOLDERS_COLUMN_PREV_FOLDER_ID + " integer not null default 0, "
            + TABLE_FOLDERS_COLUMN_NEXT_FOLDER_ID + " integer not null default 0, "
            + TABLE_FOLDERS_COLUMN_FLAG_TO_BE_DELETED + " integer not null default 0, "
            + TABLE_FOLDERS_COLUMN_DATE_DELETED + " text, "
            + TABLE_FOLDERS_COLUMN_PARENT_FOLDER_ID + " integer not null default 0, "
            + TABLE_FOLDERS_COLUMN_ORDER_ID + " integer not null default 0, "
            + TABLE_FOLDERS_COLUMN_NAME_REAL + " text, "
            + TABLE_FOLDERS_COLUMN_PATH + " text, "
            + TABLE_FOLDERS_COLUMN_FRAME_COLOR + " text, "
            + TABLE_FOLDERS_COLUMN_FILL_COLOR + " text, "
            + TABLE_FOLDERS_COLUMN_ORDER_ID_FROM_REARRANGE + " integer not null default 0,"
            + TABLE_FOLDERS_COLUMN_UUID + " text,"
            + TABLE_FOLDERS_COLUMN_DEVICE_ID + " text);";


    /**
     * Required without defaults: path, thumbPath, mimeType, dateAdded and dateImported; an insert
     * missing any of them fails the not-null constraint. The 0.0 literals are concatenated as Java
     * doubles, giving text such as latitude real not null default 0.0, and dateDeleted defaults to
     * null.
     */
    private static final String CREATE_MEDIA_TABLE = "create table if not exists " + TABLE_MEDIA
            + " (_id integer primary key autoincrement, "
            + COLUMN_PATH + " text not null, "
            + COLUMN_THUMB_PATH + " text not null, "
            + COLUMN_MEDIA_TYPE + " integer not null default 0, "
            + COLUMN_ATTITUDE_MARK + " integer not null default 0, "
            + COLUMN_SIZE + " integer not null default 0, "
            + COLUMN_MIME_TYPE + " text not null, "
            + COLUMN_HEIGHT + " integer not null default 0, "
            + COLUMN_WIDTH + " integer not null default 0, "
            + COLUMN_ORIENTATION + " integer not null default 0, "
            + COLUMN_LATITUDE + " real not null default " + 0.0 + ", "
            + COLUMN_LONGITUDE + " real not null default " + 0.0 + ", "
            + COLUMN_DATE_ADDED + " text not null, "
            + COLUMN_DATE_DELETED + " text default null, "
            + COLUMN_FOLDER_ID + " integer not null default 0, "
            + COLUMN_FLAG_IMPORTED + " integer not null default 0, "
            + COLUMN_IMPORT_SOURCE + " text, "
            + COLUMN_IMPORT_PATH + " text, "
            + COLUMN_IMPORT_THUMB_PATH + " text, "

            + COLUMN_DATE_TAKEN + " text ,"
            + COLUMN_MEDIA_DURATION + " integer not null default 0 ,"
            + COLUMN_ORDER_ID + " integer not null default 0 ,"
            + COLUMN_DATE_IMPORTED + " text not null,"
            + COLUMN_CAPTION + " text, "
            + COLUMN_ORDER_ID_FROM_REARRANGE + " integer not null default 0,"

            + COLUMN_COPIED_FROM_ID + " integer,"
            + COLUMN_RECOGNIZED_TEXT + " text,"

            + COLUMN_NAME + " text,"
            + COLUMN_THUMB_NAME + " text,"
            + COLUMN_SIZE_SAVING_BY_SSM + " integer,"

            + COLUMN_LOCALE_ADDRESS + " text,"

            + COLUMN_UUID + " text,"
            + COLUMN_DEVICE_ID + " text"
            + ");";

    /**
     * Passing a null cursor factory selects the default cursors; no database file is opened until
     * a readable or writable database is first requested.
     */
    public MediaOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only for a database file with no version set; the folders table is created before
        // the media table, though neither declares a foreign key to the other.
        currentWritableDatabase = db;
        db.execSQL(CREATE_FOLDERS_TABLE);
        db.execSQL(CREATE_MEDIA_TABLE);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Called after onCreate or onUpgrade as well as on plain opens, so the cached handle is
        // refreshed on every open.
        currentWritableDatabase = db;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        currentWritableDatabase = db;
        // Only records the versions; the migration itself happens elsewhere
        if (oldVersion != newVersion) {
            // Only written when the versions differ, so after a normal open both fields keep their
            // earlier values.
            VERSION_OLD = oldVersion;
            VERSION_NEW = newVersion;
        }
    }
}
