package com.garrovik.garrovik.ufs.location;

import android.content.Context;

import com.garrovik.garrovik.helper.GAT;

import java.util.Arrays;

/**
 * ActionLogRecord from the version 1050 for a `MediaFolder`
 */

public class ActionLogRecordFolder extends ActionLogRecord {

    private static final String ENTITY_FOLDER_VERSION = "1", ENTITY_FOLDER_VERSION_KEY = CSVRecordBuilder.key(ENTITY_FOLDER_VERSION);
    /**
     * These codes are persisted and decoded by updateFromActionLogRecord, so writer and reader
     * must use the same values; 3 is not used for folders.
     */
    private static final int FOLDER_RECORD_TYPE_CREATE = 0, FOLDER_RECORD_TYPE_DELETE = 1,
            FOLDER_RECORD_TYPE_RENAME = 2,
            FOLDER_RECORD_TYPE_MOVE_FROM = 4, FOLDER_RECORD_TYPE_UPDATE = 5,
            FOLDER_RECORD_TYPE_UPDATE_ORDER = 6, FOLDER_RECORD_TYPE_UPDATE_APPEARANCE = 7;

    /**
     * Single-attribute updates whose payload holds only that attribute.
     */
    private static final int FOLDER_RECORD_TYPE_UPDATE_EMOJI = 8, FOLDER_RECORD_TYPE_UPDATE_FILL_COLOR = 9,
            FOLDER_RECORD_TYPE_UPDATE_FRAME_COLOR = 10;

    /**
     * Only the name, unlike file records, which also carry a file type column.
     */
    private static final int NUMBER_OF_NATURAL_KEY_COLUMNS = 1;

    private static String logBlockNumber() {
        return CSVRecordBuilder.key(String.valueOf(1));
    }

    /**
     * No item-kind column here, so the UUID lands at column 4 instead of 5.
     */
    private static String technicalKey(final MediaFolder folder) {
        return CSVRecordBuilder.key(folder.getUUID(), folder.getDatabaseId());
    }

    private static String naturalKey(final MediaFolder folder) {
        return CSVRecordBuilder.key(folder.getName());
    }

    /**
     * Returns column where <code>databaseId</code> goes within the action log record
     *
     * @return Column index where <code>databaseId</code> goes.
     * CAUTION: <code>databaseId</code>, if present, goes right after <code>UUID</code> and before the <code>NaturalKey</code>.
     */
    protected static int getIndexDatabaseId() {
        // UUID 4 + 1 = column 5.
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
        // Evaluates to 4 + 1 + 1 = 6; because NUMBER_OF_NATURAL_KEY_COLUMNS appears in the
        // formula, changing it also moves this index.
        return getIndexUUID() + NUMBER_OF_NATURAL_KEY_COLUMNS + 1;
    }

    /**
     * @return Column index where time key within the action log record begins
     */
    private static int getIndexTimeKey() {
        // 6 + 1 = column 7.
        return getIndexNaturalKey() + NUMBER_OF_NATURAL_KEY_COLUMNS;
    }

    /**
     * @return Column index where payload with change details within the action log record begins
     */
    protected static int getIndexPayload() {
        // 7 + 6 = column 13, where the record type code sits.
        return getIndexTimeKey() + NUMBER_OF_TIME_KEY_COLUMNS;
    }

    /**
     * @return The next `NUMBER_OF_TECHNICAL_KEY_COLUMNS + NUMBER_OF_NATURAL_KEY_COLUMNS + NUMBER_OF_TIME_KEY_COLUMNS` columns
     * as follows: technical key (UUID, databaseId), natural key (name), timeKey.
     *
     * @see ActionLogRecord#timeAndVersionForActionLog(Context)
     */
    public static String keys(final Context context, final MediaFolder folder) {
        // Layout: marker 0, block 1, F 2, entity version 3, UUID 4, databaseId 5, name 6, time
        // 7–12, payload from 13.
        return RECORD_START_MARKER_KEY + logBlockNumber()
                + ENTITY_CODE_FOLDER_KEY + ENTITY_FOLDER_VERSION_KEY
                + technicalKey(folder) + naturalKey(folder) + timeAndVersionForActionLog(context);
    }

    /**
     * @return A record starting from technical key (UUID, databaseId), natural key (name),
     * time key, and payload with details for actually performed action
     *
     * @see #keys(Context, MediaFolder)
     */
    public static String construct(final Context context, final MediaFolder folder, final DDLAction action) {

        // MoveTo and MoveFrom have no case here, so the payload stays empty and the record ends
        // after the time key.
        String payload = "";

        switch (action) {
            case Create:
                payload = payload(folder, FOLDER_RECORD_TYPE_CREATE);
                break;
            case Delete:
                payload = payload(folder, FOLDER_RECORD_TYPE_DELETE);
                break;
            case Update:
                    // Update is narrowed to the most specific code, so the record carries only the
                    // changed attributes.
                    payload = payload(folder, recordTypeUpdate(folder));
                break;
            case Rename:
                    payload = payload(folder, FOLDER_RECORD_TYPE_RENAME);
                    break;
        }

        return keys(context, folder) + payload;
    }

    private static int recordTypeUpdate(final MediaFolder folder) {

        // Checks run in this order and the first match wins.
        if (folder.onlyOrderIdChanged()) {
            return FOLDER_RECORD_TYPE_UPDATE_ORDER;
        } else if (folder.onlyAppearanceChanged()) {
            return FOLDER_RECORD_TYPE_UPDATE_APPEARANCE;
        } else if (folder.onlyEmojiChanged()) {
            return FOLDER_RECORD_TYPE_UPDATE_EMOJI;
        } else if (folder.onlyFolderFillColorChanged()) {
            return FOLDER_RECORD_TYPE_UPDATE_FILL_COLOR;
        } else if (folder.onlyFolderFrameColorChanged()) {
            return FOLDER_RECORD_TYPE_UPDATE_FRAME_COLOR;
        } else if (folder.onlyNameChanged()) {
            // A name-only update is logged as Rename, which carries the full order and appearance
            // payload.
            return FOLDER_RECORD_TYPE_RENAME;
        } else {
            return FOLDER_RECORD_TYPE_UPDATE;
        }
    }

    /**
     * Returns allowed payloads for item with defined action
     * @return string with CSV-formatted data for payload
     */
    private static String payload(final MediaFolder folder, int recordTypeNumber) {

        String payload = "";
        switch (recordTypeNumber) {
            case FOLDER_RECORD_TYPE_RENAME:
            case FOLDER_RECORD_TYPE_CREATE:
                // The field order (orderId, emoji, fill color, frame color) must match the order
                // updateFromActionLogRecord reads them in.
                payload = CSVRecordBuilder.payload(String.valueOf(folder.getOrderId()), folder.getEmoji(), folder.getFillColor(), folder.getFrameColor());
                break;
            case FOLDER_RECORD_TYPE_UPDATE:
                payload = CSVRecordBuilder.payload(String.valueOf(folder.getOrderId()), folder.getEmoji(), folder.getFillColor(), folder.getFrameColor());
                break;
            case FOLDER_RECORD_TYPE_UPDATE_ORDER:
                payload = CSVRecordBuilder.payload(String.valueOf(folder.getOrderId()));
                break;
            case FOLDER_RECORD_TYPE_UPDATE_APPEARANCE:
                payload = CSVRecordBuilder.payload(folder.getEmoji(), folder.getFillColor(), folder.getFrameColor());
                break;
            case FOLDER_RECORD_TYPE_UPDATE_EMOJI:
                payload = CSVRecordBuilder.payload(folder.getEmoji());
                break;
            case FOLDER_RECORD_TYPE_UPDATE_FILL_COLOR:
                payload = CSVRecordBuilder.payload(folder.getFillColor());
                break;
            case FOLDER_RECORD_TYPE_UPDATE_FRAME_COLOR:
                payload = CSVRecordBuilder.payload(folder.getFrameColor());
                break;
            case FOLDER_RECORD_TYPE_MOVE_FROM:
            case FOLDER_RECORD_TYPE_DELETE:
            // These codes write no columns after the type code.
            default:
        }

        // The type code always comes first, so readers find it at getIndexPayload() whatever
        // follows.
        payload = CSVRecordBuilder.key(String.valueOf(recordTypeNumber)) + payload;

        // RULES
        // 1. Payload must have fixed-length number field in the beginning.
        // 2. Only value of the field in the beginning is responsible for style/length of rest of the payload.

        return payload;
    }

    /**
     * Copies the record's keys and payload fields into folder; null arguments do nothing. Fields
     * set before a failure stay set.
     */
    public static void updateFromActionLogRecord(MediaFolder folder, final String[] columns) {

        if (folder != null && columns != null) {
            try {
                // technical key
                folder.setUUID(columns[getIndexUUID()]);
                // Columns 4 and 5 with the current layout.
                folder.setDatabaseId(columns[getIndexDatabaseId()]);

                // natural key
                folder.setName(columns[getIndexNaturalKey()]);

                // payload
                int pos = getIndexPayload();
                // Column 13; a non-numeric code throws NumberFormatException, which is reported
                // below.
                int movePayloadColumnTypeNumber = Integer.parseInt(columns[pos]);

                switch (movePayloadColumnTypeNumber) {
                    case FOLDER_RECORD_TYPE_CREATE:
                    case FOLDER_RECORD_TYPE_RENAME:
                        // Steps past the type code, then reads columns 14–17 with post-increment;
                        // the pre-increment cases read the same columns.
                        pos++;
                        // orderId must parse as an int, otherwise the record is reported and the
                        // remaining fields are left unchanged.
                        folder.setOrderId(Integer.parseInt(columns[pos++]));
                        folder.setEmoji(columns[pos++]);
                        folder.setFillColor(columns[pos++]);
                        folder.setFrameColor(columns[pos]);
                        break;
                    case FOLDER_RECORD_TYPE_MOVE_FROM:
                        // skip the UUID and databaseId of the other folder
                        pos += 2;
                    // MOVE_FROM falls through to here, so its four fields come from columns 16–19
                    // instead of 14–17.
                    case FOLDER_RECORD_TYPE_UPDATE:
                        folder.setOrderId(Integer.parseInt(columns[++pos]));
                        folder.setEmoji(columns[++pos]);
                        folder.setFillColor(columns[++pos]);
                        folder.setFrameColor(columns[++pos]);
                        break;
                    case FOLDER_RECORD_TYPE_UPDATE_ORDER:
                        folder.setOrderId(Integer.parseInt(columns[++pos]));
                        break;
                    case FOLDER_RECORD_TYPE_UPDATE_APPEARANCE:
                        folder.setEmoji(columns[++pos]);
                        folder.setFillColor(columns[++pos]);
                        folder.setFrameColor(columns[++pos]);
                        break;
                    case FOLDER_RECORD_TYPE_UPDATE_EMOJI:
                        folder.setEmoji(columns[++pos]);
                        break;
                    case FOLDER_RECORD_TYPE_UPDATE_FILL_COLOR:
                        folder.setFillColor(columns[++pos]);
                        break;
                    case FOLDER_RECORD_TYPE_UPDATE_FRAME_COLOR:
                        folder.setFrameColor(columns[++pos]);
                        break;
                    case FOLDER_RECORD_TYPE_DELETE:
                    // A delete record updates only the keys and name set above.
                    default:
                        break;
                }

            } catch (IndexOutOfBoundsException e) {
                // records with too few columns are silently ignored
            }
            catch (Exception e) {
                // Two events are sent: the exception itself and the raw columns that caused it.
                GAT.SendExceptionEvent(e);
                GAT.SendExceptionEvent(new Exception("Error while processing MediaFolder record: " + Arrays.toString(columns)));
            }
        }
    }

    /**
     * After marker, block number, entity code F and entity version.
     */
    protected static int getIndexUUID() {
        return 4;
    }
}
