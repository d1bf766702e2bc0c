package com.garrovik.garrovik.ufs.location;

import android.content.Context;

import com.garrovik.garrovik.ufs.file.DBItem;

/**
 * ActionLogRecord from the version 1050 for a `DBItem` conforming to `File`/`FolderFile`/`MediaFile` semantics
 */

public class ActionLogRecordDBItemFile extends ActionLogRecord {

    private static final String ENTITY_FILE_VERSION = "1", ENTITY_FILE_VERSION_KEY = CSVRecordBuilder.key(ENTITY_FILE_VERSION);
    /**
     * These codes are written into records and compared on read, so their values must stay stable.
     */
    private static final int FILE_RECORD_TYPE_CREATE = 0, FILE_RECORD_TYPE_DELETE = 1, FILE_RECORD_TYPE_RENAME = 2,
            FILE_RECORD_TYPE_MOVE_TO = 3, FILE_RECORD_TYPE_MOVE_FROM = 4, FILE_RECORD_TYPE_UPDATE = 5;

    /**
     * File type column plus name column.
     */
    private static final int NUMBER_OF_NATURAL_KEY_COLUMNS = 2;

    private static String logBlockNumber() {
        return CSVRecordBuilder.key(String.valueOf(1));
    }

    /**
     * Three columns (entity code, UUID, databaseId), one more than
     * NUMBER_OF_TECHNICAL_KEY_COLUMNS, which is why the UUID index is 5 rather than 4.
     */
    private static String technicalKey(final DBItem item) {
        return new StringBuilder()
                .append(item.isFolder() ? ENTITY_CODE_FOLDER_KEY : ENTITY_CODE_MEDIA_KEY)
                .append(CSVRecordBuilder.key(item.getUUID(), item.getDatabaseId()))
                .toString();
    }

    private static String naturalKey(final DBItem item) {
        return new StringBuilder()
                .append(item.isFolder() ? FILE_TYPE_FOLDER_FILE_KEY : FILE_TYPE_MEDIA_FILE_KEY)
                .append(CSVRecordBuilder.key(item.getName()))
                .toString();
    }

    /**
     * Returns column where <code>databaseId</code> goes within the action log record
     *
     * @return Column index where <code>databaseId</code> goes.
     * CAUTION: <code>databaseId</code>, if present, goes right after <code>UUID</code> and before the <code>NaturalKey</code>.
     */
    protected static int getIndexDatabaseId() {
        // UUID 5 + 1 = column 6.
        return getIndexUUID() + 1;
    }

    /**
     * Returns column where <code>NaturalKey</code> goes within the action log record
     * Basically, <code>NaturalKey</code> uniquely identifies an item while the item still exists. It can match between different items 
     * if they were created, located and then deleted at different times.
     * 
     * @return Column index where <code>NaturalKey</code> begins; CAUTION: count on <code>NUMBER_OF_NATURAL_KEY_COLUMNS</code> columns
     *
     *
     * @see <code>NUMBER_OF_NATURAL_KEY_COLUMNS</code>
     */
    protected static int getIndexNaturalKey() {
        // Column 7 holds the file type; the name follows in column 8.
        return getIndexUUID() + 2;
    }

    /**
     * @return Column index where time key within the action log record begins
     */
    private static int getIndexTimeKey() {
        // 7 + 2 = column 9.
        return getIndexNaturalKey() + NUMBER_OF_NATURAL_KEY_COLUMNS;
    }

    /**
     * @return Column index where payload with change details within the action log record begins
     */
    protected static int getIndexPayload() {
        // 9 + 6 = column 15, where the record type code sits.
        return getIndexTimeKey() + NUMBER_OF_TIME_KEY_COLUMNS;
    }

    /**
     * @return The next `NUMBER_OF_TECHNICAL_KEY_COLUMNS + NUMBER_OF_NATURAL_KEY_COLUMNS + NUMBER_OF_TIME_KEY_COLUMNS` columns
     * as follows: technical key (kind of item, UUID, databaseId), natural key (kind of item, name),
     * time key (time, platform id, sync_msg_version, sync time version, serverSyncTime, flag for local sync time underestimated due to reboot).
     *
     * @see SyncTime for detailed explanation of the fields
     *
     * @see ActionLogRecord#timeAndVersionForActionLog(Context)
     */
    public static String keys(final Context context, final DBItem item) {
        // Layout: marker 0, block 1, I 2, entity version 3, F/M 4, UUID 5, databaseId 6, file type
        // 7, name 8, time 9–14, payload from 15.
        return RECORD_START_MARKER_KEY  + logBlockNumber()
                + ENTITY_CODE_FILE_KEY + ENTITY_FILE_VERSION_KEY
                + technicalKey(item) + naturalKey(item) + timeAndVersionForActionLog(context);
    }

    /**
     * @return A record starting from technical key (kind of item, UUID, databaseId), natural key (kind of item, name),
     * time key, and payload with details for actually performed action
     *
     * @see #keys(Context, DBItem)
     */
    public static String construct(final Context context, final DBItem item, final DDLAction action) {

        // Via construct, MoveTo and MoveFrom get only the type code; use constructMove to add the
        // folder columns.
        final int recordTypeNumber = recordType(action);
        return keys(context, item) + payload(item, recordTypeNumber);
    }

    /**
     * @return A record (for DDL type related to move) starting from technical key (kind of item, UUID, databaseId), natural key (kind of item, name),
     * time key, and payload with the record type followed by UUID and databaseId of the folder for move actions
     *
     * @see #keys(Context, DBItem)
     * @see #construct(Context, DBItem, DDLAction) for overall contract
     */
    public static String constructMove(final Context context, final DBItem item, final DDLAction action, final MediaFolder folder) {

        final int recordTypeNumber = recordType(action);
        // folder must be non-null for MoveTo/MoveFrom because payloadMove reads its UUID and
        // databaseId.
        return keys(context, item) + payloadMove(item, recordTypeNumber, folder);
    }

    /**
     * Update and any action not listed map to the update code; a null action throws
     * NullPointerException.
     */
    private static int recordType(final DDLAction action) {

        switch (action) {
            case Create:
                return FILE_RECORD_TYPE_CREATE;
            case Delete:
                return FILE_RECORD_TYPE_DELETE;
            case Rename:
                return FILE_RECORD_TYPE_RENAME;
            case MoveTo:
                return FILE_RECORD_TYPE_MOVE_TO;
            case MoveFrom:
                return FILE_RECORD_TYPE_MOVE_FROM;
            default:
                return FILE_RECORD_TYPE_UPDATE;
        }
    }

    /**
     * Returns allowed payloads for item with defined action
     * @return string with CSV-formatted data for payload
     */
    private static String payload(final DBItem item, int recordTypeNumber) {

        String payload = "";

        if (payload.isEmpty()) {
            return CSVRecordBuilder.payload(String.valueOf(recordTypeNumber));
        }

        // RULES
        // 1. Payload must have fixed-length number field in the beginning.
        // 2. Only value of the field in the beginning is responsible for style/length of rest of the payload.

        return payload + CSVRecordBuilder.key(String.valueOf(recordTypeNumber));
    }

    private static String payloadMove(final DBItem item, int recordTypeNumber, MediaFolder toFolder) {

        String payload = "";

        // Only move types carry the folder columns; any other type gets a type-only payload and
        // toFolder is never read.
        if (recordTypeNumber == FILE_RECORD_TYPE_MOVE_TO || recordTypeNumber == FILE_RECORD_TYPE_MOVE_FROM) {
            String folderPayload = CSVRecordBuilder.payload(toFolder.getUUID(), toFolder.getDatabaseId());
            payload = payload + folderPayload;
        }

        if (payload.isEmpty()) {
            return CSVRecordBuilder.payload(String.valueOf(recordTypeNumber));
        }

        // RULES
        // 1. Payload must have fixed-length number field in the beginning.
        // 2. Only value of the field in the beginning is responsible for style/length of rest of the payload.
        // 3. The folder of a move action goes right after the record type field.
        payload = CSVRecordBuilder.key(String.valueOf(recordTypeNumber)) + payload;

        return payload;
    }

    /**
     * Determine if the record is not a move record (`FILE_RECORD_TYPE_MOVE_TO`/`FILE_RECORD_TYPE_MOVE_FROM`).
     *
     * @param columns Record split into columns.
     * @return true<b>iff</b> the record is not a move record
     */
    public static boolean considerRecordWhenMoving(String[] columns) {

        // Column 15 with the current layout; a record shorter than that throws
        // ArrayIndexOutOfBoundsException.
        int indexOfMoveTypeColumn = getIndexPayload();

        String actionCodeString = columns[indexOfMoveTypeColumn];
        // A null or empty code becomes -1 and counts as a non-move record; a non-numeric code
        // throws NumberFormatException.
        int actionCode = (actionCodeString != null && !actionCodeString.isEmpty()) ? Integer.parseInt(actionCodeString) : -1;

        return (actionCode != FILE_RECORD_TYPE_MOVE_TO && actionCode != FILE_RECORD_TYPE_MOVE_FROM);
    }

    /**
     * After marker, block number, entity code I, entity version and the F/M item kind.
     */
    protected static int getIndexUUID() {
        return 5;
    }
}
