package com.garrovik.garrovik.ufs.location;

import android.content.Context;

import com.garrovik.garrovik.sync.time.MonotonicSyncTime;
import com.garrovik.garrovik.sync.time.SyncTime;
import com.garrovik.garrovik.ufs.api.DeviceMetadataIF;
import com.garrovik.garrovik.ufs.file.DBItem;

/**
 * Provides common functionality and definitions shared between other <code>ActionLogRecord*</code> implementations
 * that are responsible for the <code>create</code>/<code>delete</code>/... of the actual records.
 * 
 * NOTE 1: the records use the sync_msg_version=1050 format.
 * 
 * NOTE 2: all ENTITY, FOLDER and MEDIA terms/names refer to <code>MediaFolder</code> and <code>MediaItem</code> data structure
 * and information specialization.
 *
 */

public abstract class ActionLogRecord {

    /**
     * Each ActionLogRecord* subclass maps these actions to its own numeric record type codes for
     * the payload's first column.
     */
    public enum DDLAction { Create, Delete, Rename, MoveTo, MoveFrom, Update };

    protected static final String PLATFORM_IDENTIFIER_ANDROID = "A";
    protected static final String ENTITY_CODE_MEDIA = "M";
    protected static final String ENTITY_CODE_FOLDER = "F";
    protected static final String FILE_TYPE_MEDIA_FILE = "M", FILE_TYPE_FOLDER_FILE = "F";

    protected static final String ENTITY_CODE_FILE = "I";

    /**
     * Rendered once so the record builders can simply concatenate them as ready-made columns.
     */
    protected static final String RECORD_START_MARKER = "@",
            RECORD_START_MARKER_KEY = CSVRecordBuilder.key(RECORD_START_MARKER),
            ENTITY_CODE_FILE_KEY = CSVRecordBuilder.key(ENTITY_CODE_FILE),
            ENTITY_CODE_FOLDER_KEY = CSVRecordBuilder.key(ENTITY_CODE_FOLDER),
            ENTITY_CODE_MEDIA_KEY = CSVRecordBuilder.key(ENTITY_CODE_MEDIA),
            FILE_TYPE_FOLDER_FILE_KEY = CSVRecordBuilder.key(FILE_TYPE_FOLDER_FILE),
            FILE_TYPE_MEDIA_FILE_KEY = CSVRecordBuilder.key(FILE_TYPE_MEDIA_FILE);

    /**
     * The time key count must match the six columns built by timeAndVersionForActionLog; readers
     * add it to find where the payload starts.
     */
    protected static final int NUMBER_OF_TECHNICAL_KEY_COLUMNS = 2,
            NUMBER_OF_TIME_KEY_COLUMNS = 6;

    protected static final String LEGACY_PLATFORM_IDENTIFIER_ANDROID = "A", LEGACY_ENTITY_CODE_MEDIA = "M";

    /**
     * @return The next 6 elements as follows: time, platform id, sync_msg_version, sync time version, server sync time ms, is system time less reliable (0 or 1).
     *
     * @see SyncTime for detailed explanation of the fields
     */
    protected static String timeAndVersionForActionLog(Context context) {

        // One snapshot, so all six time columns describe the same moment.
        final SyncTime syncTime = MonotonicSyncTime.get(context);

        // Column order is part of the 1050 record format; reordering or adding a column shifts
        // every payload index computed with NUMBER_OF_TIME_KEY_COLUMNS.
        return CSVRecordBuilder.key(
                String.valueOf(syncTime.getLocalSyncTimeMs()),
                PLATFORM_IDENTIFIER_ANDROID,
                String.valueOf(1050),
                syncTime.getVersion(),
                String.valueOf(syncTime.getServerSyncTimeMs()),
                String.valueOf(syncTime.isLocalSyncTimeUnderestimatedDueToReboot() ? 1 : 0));
    }

    /**
     * Determines if the record (as split into columns) captures the same technically-unique entity (having the same UUID and databaseID)
     * as a <code>DBItem</code> representing one entity. It's used to locate corresponding records (typically, the newest ones) within the action logs.
     *
     * @param columns Record as split into columns
     * @param item RDBMS-record-like representation of a technically-unique entity
     * @param deviceMetadata needed for correct interpretation of the generic `DBItem` semantics
     * @param linkedFileType needed to understand which kind of columns are supposed to keep UUID and databaseID
     * @return `true`<b>iff</b> the UUID is the same among the record and entity and so is the databaseID (if the record has that column),
     * Note: `false` if UUID is missing from any of the inputs (including when the `columns` are legacy type)
     */
    public static boolean matchTechnicalKey(
            final String[] columns,
            final DBItem item,
            final DeviceMetadataIF deviceMetadata,
            final LinkedFileType linkedFileType) {

        // Without a device databaseId no databaseId comparison is meaningful, so no record
        // matches.
        if (columns == null || item == null || deviceMetadata == null || deviceMetadata.getDatabaseId() == null) {
            return false;
        }

        // the column with UUID/databaseId in case of different kinds of records
        int columnUUID = 9999;
        // 9999 exceeds any record length, so an unhandled linkedFileType finds no UUID column and
        // the method returns false.
        int columnDatabaseId = 9999;

        // linkedFileType must not be null: switching on a null enum throws NullPointerException.
        switch (linkedFileType) {
            case FilesMetadata:
                columnUUID = ActionLogRecordDBItemFile.getIndexUUID();
                columnDatabaseId = ActionLogRecordDBItemFile.getIndexDatabaseId();
                break;
            case FolderMediaMetadata:
                columnUUID = ActionLogRecordMediaItem.getIndexUUID();
                columnDatabaseId = ActionLogRecordMediaItem.getIndexDatabaseId();
                break;
            default:
                //NOP
                break;
        }

        final String uuid = columns.length > columnUUID ? columns[columnUUID] : null;
        if (uuid == null || !uuid.equals(item.getUUID())) {
            return false;
        } else if (columns.length <= columnDatabaseId) {
            return true;
        } else if (deviceMetadata.isSameDatabaseId(columns[columnDatabaseId]) && deviceMetadata.isSameDatabaseId(item.getDatabaseId())) {
            return true;
        } else {
            final String databaseId = columns[columnDatabaseId];
            // Otherwise an exact string match is required; a null column never matches.
            return databaseId != null && databaseId.equals(item.getDatabaseId());
        }
    }

}
