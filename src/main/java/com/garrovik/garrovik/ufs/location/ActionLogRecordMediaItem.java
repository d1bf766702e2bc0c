/*
 * Builds and parses comma-separated action-log records for media items. construct and
 * constructMove join a key section with a payload. The key section holds the start marker, block
 * number, entity code, entity version, UUID and database id, name, size and date taken, then time
 * and version. The payload starts with a numeric record type and carries only the fields that type
 * needs. updateFromActionLogRecord reads a split record back into a MediaItem, keeping its
 * searchRecordTimestamp, searchRecordExactMatch and searchRecordMatchedKeyValues fields as state
 * across calls. A record is applied only if it matches at least as many natural keys as the last
 * one applied and is no older. The legacy methods read an older fixed-position layout with its own
 * type numbers.
 */
package com.garrovik.garrovik.ufs.location;

import android.content.Context;

import com.garrovik.garrovik.helper.GAT;

import java.util.Arrays;

/*
    Building blocks of ActionLog records for Media items.
*/
public class ActionLogRecordMediaItem extends ActionLogRecord {
    /**
     * Name, size and date taken occupy consecutive fields starting at getIndexNaturalKey, and the
     * time key index is computed past them. Changing this count moves the time key and the payload
     * index, and with them every position the readers below use.
     */
    private static final int NUMBER_OF_NATURAL_KEY_COLUMNS = 3; //Name, Size, dateTaken
    /**
     * Record type codes written as the first payload field and switched on when reading; writers
     * and readers in this class must agree on them. These numbers are separate from the LEGACY_
     * codes: 1 means delete here but an order update in a legacy record.
     */
    private static final int MEDIA_RECORD_TYPE_CREATE = 0;
    private static final int MEDIA_RECORD_TYPE_DELETE = 1;
    private static final int MEDIA_RECORD_TYPE_RENAME = 2;
    private static final int MEDIA_RECORD_TYPE_MOVE_TO = 3;
    private static final int MEDIA_RECORD_TYPE_MOVE_FROM = 4;
    private static final int MEDIA_RECORD_TYPE_UPDATE = 5;
    private static final int MEDIA_RECORD_TYPE_UPDATE_ORDER = 6;
    private static final int MEDIA_RECORD_TYPE_UPDATE_ATTITUDE = 7;
    private static final int MEDIA_RECORD_TYPE_UPDATE_ORIENTATION = 8;
    private static final int MEDIA_RECORD_TYPE_UPDATE_CAPTION = 9;
    private static final int MEDIA_RECORD_TYPE_UPDATE_IMPORTED = 10;
    private static final int MEDIA_RECORD_TYPE_UPDATE_GEOLOCATION = 11;

    /**
     * Type codes read from field 7 of a legacy record by legacyUpdateFromActionLogRecord only;
     * construct never writes them.
     */
    private static final int LEGACY_MEDIA_RECORD_TYPE_CREATE = 0;
    private static final int LEGACY_MEDIA_RECORD_TYPE_UPDATE_ORDER = 1;
    private static final int LEGACY_MEDIA_RECORD_TYPE_UPDATE_ATTITUDE = 2;
    private static final int LEGACY_MEDIA_RECORD_TYPE_UPDATE_ORIENTATION = 3;
    private static final int LEGACY_MEDIA_RECORD_TYPE_UPDATE_IMPORTED = 4;
    private static final int LEGACY_MEDIA_RECORD_TYPE_UPDATE_GEOLOCATION = 5;
    private static final int LEGACY_MEDIA_RECORD_TYPE_UPDATE_CAPTION = 6;


    /**
     * Written as a one-field key right after the entity code; updateFromActionLogRecord does not
     * read it back.
     */
    private static final String ENTITY_MEDIA_VERSION = "1";
    private static final String ENTITY_MEDIA_VERSION_KEY =  CSVRecordBuilder.key(ENTITY_MEDIA_VERSION);

    /**
     * Always the one-field key "1," because key appends a separator after its values.
     */
    private static String logBlockNumber() {
        return CSVRecordBuilder.key(String.valueOf(1));
    }

    /**
     * Two fields, UUID then database id; updateFromActionLogRecord reads them back at getIndexUUID
     * and the index after it.
     */
    private static String technicalKey(MediaItem mediaItem) {
        return  CSVRecordBuilder.key(mediaItem.getUUID(), mediaItem.getDatabaseId());
    }

    /**
     * Three fields in the order name, size, date taken. matchedNaturalKeyValues and
     * updateFromActionLogRecord read them in this same order, so reordering here breaks both. Size
     * goes through String.valueOf, so an item size of -1 is written as "-1".
     */
    private static String naturalKey(MediaItem mediaItem) {
    return   CSVRecordBuilder.key( mediaItem.getName(), String.valueOf(mediaItem.getSize()), mediaItem.getDateTakenNonNull() );
    }

    /// Indexes of the key fields in a record
    protected static int getIndexDatabaseId() { return getIndexUUID() + 1; }
    /**
     * With getIndexUUID returning 4, the database id sits at 5 and the natural key at 6, 7 and 8.
     */
    protected static int getIndexNaturalKey() { return getIndexUUID() + 2; }
    /**
     * 6 plus the three natural key columns gives 9.
     */
    private static int getIndexTimeKey()      { return getIndexNaturalKey() + NUMBER_OF_NATURAL_KEY_COLUMNS; }

    /**
     * The time key at 9 plus six time-and-version fields puts the record type at 15, with payload
     * values from 16 on.
     */
    protected static int getIndexPayload()    { return getIndexTimeKey() + 6; }


    /// Key of all fields that identify the record
    public static String keys(Context context, MediaItem mediaItem) {
        //Start marker, block number, entity code, entity version, technical key, natural key, time and version.
        return RECORD_START_MARKER_KEY + logBlockNumber() + ENTITY_CODE_MEDIA_KEY + ENTITY_MEDIA_VERSION_KEY + technicalKey(mediaItem) + naturalKey(mediaItem) + timeAndVersionForActionLog(context);
    }

    /**
     * Joins the key section with a payload chosen by action, and Update is narrowed to a record
     * type by recordTypeUpdate. MoveTo and MoveFrom are handled by constructMove. Any action
     * reaching the default branch gets an empty payload, so the result is the key section alone:
     * it ends in a separator and has no record type or end marker.
     */
    public static String construct(Context context, MediaItem mediaItem, DDLAction action) {
        String keys = keys(context, mediaItem);

        String payload;
        switch (action) {
            case Create:
                payload = payload(mediaItem, MEDIA_RECORD_TYPE_CREATE);
                break;
            case Delete:
                payload = payload(mediaItem, MEDIA_RECORD_TYPE_DELETE);
                break;
            case Rename:
                payload = payload(mediaItem, MEDIA_RECORD_TYPE_RENAME);
                break;
            case Update:
                // An update where only the name changed comes back as RENAME, which writes the
                // same full field list as Create.
                payload = payload(mediaItem, recordTypeUpdate(mediaItem));
                break;

            default:
                payload = "";
                break;
        }

        return keys + payload ;
    }

    /**
     * Both move types write the folder's UUID and database id, so destinationMediaFolder must be
     * non-null for them. MoveFrom also writes every field of a full update, which
     * updateFromActionLogRecord reads back at fixed offsets. The key section is built before the
     * payload, as in construct.
     */
    public static String constructMove(Context context, MediaItem mediaItem, DDLAction myDDLAction, MediaFolder destinationMediaFolder) {
        int myRecordType = recordTypeMove(myDDLAction);
        String keys = keys(context, mediaItem);

        String payload = payloadMove(mediaItem, myRecordType, destinationMediaFolder);
        return keys + payload;
    }

    /**
     * The checks run in this fixed order and the first one that returns true decides the type, so
     * the narrow type written is the first matching one. If no check holds, the record type is the
     * full UPDATE.
     */
    private static int recordTypeUpdate(MediaItem mediaItem) {
        if(mediaItem.onlyOrderIDChanged()) {
            return MEDIA_RECORD_TYPE_UPDATE_ORDER;
        }
        else if(mediaItem.onlyAttitudeChanged()){
            return MEDIA_RECORD_TYPE_UPDATE_ATTITUDE;
        }
        else if(mediaItem.onlyOrientationChanged()){
            return MEDIA_RECORD_TYPE_UPDATE_ORIENTATION;
        }
        else if(mediaItem.onlyFlagImportedChanged()){
            return MEDIA_RECORD_TYPE_UPDATE_IMPORTED;
        }
        else if(mediaItem.onlyGeolocationChanged()){
            return MEDIA_RECORD_TYPE_UPDATE_GEOLOCATION;
        }
        else if(mediaItem.onlyCaptionChanged()){
            return MEDIA_RECORD_TYPE_UPDATE_CAPTION;
        }
        else if(mediaItem.onlyNameChanged()){
            return MEDIA_RECORD_TYPE_RENAME;
        }
        else {
            //We will be writing the Media record in its entirety if we cannot determine precisely which fields have been changed.
            return MEDIA_RECORD_TYPE_UPDATE;
        }
    }

    /**
     * Maps the move action to its record type. The fallback type 0 has no case in payloadMove, so
     * only the type field and the end marker are written.
     */
    private static int recordTypeMove(DDLAction myAction) {
        switch (myAction) {
            case MoveTo:
                return MEDIA_RECORD_TYPE_MOVE_TO;
            case MoveFrom:
                return MEDIA_RECORD_TYPE_MOVE_FROM;
            default:
                return MEDIA_RECORD_TYPE_CREATE; //Not relevant, but cannot leave uninitialized.
        }
    }

    /**
     * Example: MoveTo into a folder with UUID u and id 7 yields key("3") + payload("u", "7"),
     * which is "3,u,7,]" and a newline. The reader finds 3 at index 15 and reads no folder fields
     * for it.
     */
    private static String payloadMove(MediaItem mediaItem, int recordType, MediaFolder destinationMediaFolder) {
        String value;
        if (recordType == MEDIA_RECORD_TYPE_MOVE_TO) {
            value = CSVRecordBuilder.payload( destinationMediaFolder.getUUID(), destinationMediaFolder.getDatabaseId());
        }
        else if (recordType == MEDIA_RECORD_TYPE_MOVE_FROM) {
            // After the two folder fields the order matches the full CREATE/UPDATE payload, so the
            // reader takes these values at offsets i + 3 to i + 12 from the type index.
            value = CSVRecordBuilder.payload(destinationMediaFolder.getUUID(), destinationMediaFolder.getDatabaseId(), mediaItem.getDateImported(), mediaItem.getDateAdded(), String.valueOf(mediaItem.getOrderId()), String.valueOf(mediaItem.getAttitudeMark()), String.valueOf(mediaItem.getOrientation()), mediaItem.getLatitudeString(), mediaItem.getLongitudeString(), String.valueOf(mediaItem.getFlagImported()), mediaItem.getCaption(), String.valueOf(mediaItem.getSizeSavingByStorageSaverMode()));
        }
        else {
            value = "";
        }

        // Only the fallback type leaves value empty. The type is then written as a payload on its
        // own so the record still ends with the end marker, e.g. "0,]" and a newline.
        if (value.isEmpty()) {
            return CSVRecordBuilder.payload(String.valueOf(recordType));
        } else {
            // The type is written as a key so it gets a trailing separator, and value supplies the
            // remaining fields plus the end marker. The result equals payload(type, fields...).
            return CSVRecordBuilder.key(String.valueOf(recordType)) + value;
        }
    }

    /**
     * Writes the record type followed by only the fields that type needs. Each layout here must
     * stay in step with the matching case in updateFromActionLogRecord, which reads fields by
     * position from index 15.
     */
    private static String payload(MediaItem mediaItem, int recordType) {
        String value; //May be an empty string if the record is for a deleted Media item
        switch (recordType) {
            case MEDIA_RECORD_TYPE_CREATE:
                // Ten fields: date imported, date added, order id, attitude mark, orientation,
                // latitude, longitude, imported flag, caption and storage-saver size saving. The
                // result is never empty, because separators are written even when values are null.
                value = CSVRecordBuilder.payload(mediaItem.getDateImported(), mediaItem.getDateAdded(), String.valueOf(mediaItem.getOrderId()), String.valueOf(mediaItem.getAttitudeMark()), String.valueOf(mediaItem.getOrientation()), mediaItem.getLatitudeString(), mediaItem.getLongitudeString(), String.valueOf(mediaItem.getFlagImported()), mediaItem.getCaption(), String.valueOf(mediaItem.getSizeSavingByStorageSaverMode()));
                break;
            case MEDIA_RECORD_TYPE_UPDATE_ORDER:
                value = CSVRecordBuilder.payload(String.valueOf(mediaItem.getOrderId()));
                break;
            case MEDIA_RECORD_TYPE_UPDATE_ATTITUDE:
                value = CSVRecordBuilder.payload(String.valueOf(mediaItem.getAttitudeMark()));
                break;
            case MEDIA_RECORD_TYPE_UPDATE_ORIENTATION:
                value = CSVRecordBuilder.payload(String.valueOf(mediaItem.getOrientation()));
                break;
            case MEDIA_RECORD_TYPE_UPDATE_IMPORTED:
                value = CSVRecordBuilder.payload(String.valueOf(mediaItem.getFlagImported()));
                break;
            case MEDIA_RECORD_TYPE_UPDATE_GEOLOCATION:
                // Two fields, latitude then longitude, read back from indexes 16 and 17.
                value = CSVRecordBuilder.payload(mediaItem.getLatitudeString(), mediaItem.getLongitudeString());
                break;
            case MEDIA_RECORD_TYPE_UPDATE_CAPTION:
                value = CSVRecordBuilder.payload(mediaItem.getCaption());
                break;
            case MEDIA_RECORD_TYPE_RENAME:
            // RENAME shares the full layout. The new name itself travels in the natural key at
            // index 6, not in the payload.
            case MEDIA_RECORD_TYPE_UPDATE:
                value = CSVRecordBuilder.payload(mediaItem.getDateImported(), mediaItem.getDateAdded(), String.valueOf(mediaItem.getOrderId()), String.valueOf(mediaItem.getAttitudeMark()), String.valueOf(mediaItem.getOrientation()), mediaItem.getLatitudeString(), mediaItem.getLongitudeString(), String.valueOf(mediaItem.getFlagImported()), mediaItem.getCaption(), String.valueOf(mediaItem.getSizeSavingByStorageSaverMode()));
                break;
            case MEDIA_RECORD_TYPE_DELETE:
            default:
                // Delete has no payload fields. A type with no case here also lands in this
                // branch.
                value = "";
                break;
        }
        // Example: Delete gives payload("1"), which is "1,]" and a newline. The type still sits at
        // index 15 and the record is closed.
        if (value.isEmpty()) {
            return CSVRecordBuilder.payload(String.valueOf(recordType));
        } else {
            return CSVRecordBuilder.key(String.valueOf(recordType)) + value;
        }
    }

    ///Updates the MediaItem to its latest version and updates the matching key values
    public static boolean updateFromActionLogRecord(MediaItem mediaItem, String[] record, boolean searchRecordExactMatch, int countNaturalKeys, long searchRecordParentId) {
        // The method returns true for a null record, an unmatched record, an applied record and a
        // record cut short. It returns false only when something other than an index error is
        // thrown while reading; fields set before that failure stay on the item.
        int int_media_record_type;

        // A null record has nothing to apply and counts as success.
        if(record == null) return true;

        // Passes unless the item already holds an exact match and this record is not exact. The
        // inner test then applies records only while the item has no exact match yet. An item that
        // already has one returns true unchanged, whichever record arrives.
        if (!mediaItem.searchRecordExactMatch || searchRecordExactMatch) {
            if (!mediaItem.searchRecordExactMatch) {
                // A record must match at least as many natural key values as the one applied
                // before it. For example, after a match on all three keys, a record matching only
                // the name, a count of 1, is skipped.
                if (mediaItem.searchRecordMatchedKeyValues <= countNaturalKeys) {
                    try {
                        // Starts one below the stored timestamp. If the time field cannot be read,
                        // the >= test below fails and the record's fields are not applied.
                        long timestampLong = mediaItem.searchRecordTimestamp - 1;

                        try {
                            // The time key sits at index 9. An empty value becomes -1, which
                            // passes the test below only when the stored timestamp is -1 or lower.
                            String timestamp = record[getIndexTimeKey()];
                            timestampLong = (timestamp == null || timestamp.isEmpty() ? -1 : Long.parseLong(timestamp));
                        } catch (Exception e) {
                            GAT.SendExceptionEvent(e);
                            GAT.SendExceptionEvent(new Exception("Error while processing MediaItem record: " + Arrays.toString(record)));
                            //Do not exit.  There may be no Time key though, and we'll process the Name, Size, etc.
                        }

                        // With >=, a record carrying the same timestamp as the last applied one
                        // still replaces it, so among equal times the one processed last wins.
                        if (timestampLong >= mediaItem.searchRecordTimestamp) {
                            //We've found a later version of our object.
                            mediaItem.searchRecordTimestamp = timestampLong;
                            // These search fields, together with the timestamp above, are the
                            // state shared between calls for the same item. Updating them here is
                            // what makes later, older or weaker records lose the tests above.
                            mediaItem.searchRecordExactMatch = searchRecordExactMatch;
                            mediaItem.searchRecordMatchedKeyValues = countNaturalKeys;
                            mediaItem.setParentId(searchRecordParentId);

                            // Reads UUID (4), database id (5), name (6), size (7) and date taken
                            // (8) in the order technicalKey and naturalKey wrote them.
                            int i = getIndexUUID();
                            mediaItem.setUUID(record[i++]);
                            mediaItem.setDatabaseId(record[i++]);
                            mediaItem.setName(record[i++]);

                            String sizeStr = record[i++];
                            // An empty size is stored as -1, the same value
                            // matchedNaturalKeyValues compares an empty size field against.
                            if (sizeStr == null || sizeStr.isEmpty()) {
                                mediaItem.setSize(-1);
                            } else {
                                mediaItem.setSize(Long.parseLong(sizeStr));
                            }

                            mediaItem.setDateTaken(record[i]);

                            //The record type is the first field of the payload.
                            i = getIndexPayload();
                            // An empty type becomes -1, which matches no case, so only the key
                            // fields and parent id set above are applied.
                            String recTypeStr = record[i];
                            if (recTypeStr == null || recTypeStr.isEmpty()) {
                                int_media_record_type = -1;
                            } else {
                                int_media_record_type = Integer.parseInt(recTypeStr);
                            }

                            switch (int_media_record_type) {
                                // RENAME and the full UPDATE carry the same ten fields, each read
                                // with a pre-increment from the type index 15. So date imported is
                                // at 16, caption at 24 and the size saving at 25.
                                case MEDIA_RECORD_TYPE_RENAME:
                                    mediaItem.setDateImported(record[++i]);
                                    mediaItem.setDateAdded(record[++i]);

                                    String orderIdStr = record[++i];
                                    if (orderIdStr == null || orderIdStr.isEmpty()) {
                                        mediaItem.setOrderId(-1);
                                    } else {
                                        mediaItem.setOrderId(Integer.parseInt(orderIdStr));
                                    }
                                    // Runs right after the order id is set, here and in each
                                    // branch that sets it, so it sees the value just read.
                                    mediaItem.setOrderIdFromRearrangeToOrderId();

                                    String attitudeMarkStr = record[++i];
                                    if (attitudeMarkStr == null || attitudeMarkStr.isEmpty()) {
                                        mediaItem.setAttitudeMark(-1);
                                    } else {
                                        mediaItem.setAttitudeMark(Integer.parseInt(attitudeMarkStr));
                                    }

                                    String orientationStr = record[++i];
                                    if (orientationStr == null || orientationStr.isEmpty()) {
                                        mediaItem.setOrientation(-1);
                                    } else {
                                        mediaItem.setOrientation(Integer.parseInt(orientationStr));
                                    }

                                    String latitudeStr = record[++i];
                                    if (latitudeStr == null || latitudeStr.isEmpty()) {
                                        // In full-field records an empty latitude or longitude is
                                        // stored as -1.
                                        mediaItem.setLatitude(-1);
                                    } else {
                                        mediaItem.setLatitude(Float.parseFloat(latitudeStr));
                                    }

                                    String longitudeStr = record[++i];
                                    if (longitudeStr == null || longitudeStr.isEmpty()) {
                                        mediaItem.setLongitude(-1);
                                    } else {
                                        mediaItem.setLongitude(Float.parseFloat(longitudeStr));
                                    }

                                    String flagImportedStr = record[++i];
                                    if (flagImportedStr == null || flagImportedStr.isEmpty()) {
                                        mediaItem.setFlagImported(-1);
                                    } else {
                                        mediaItem.setFlagImported(Integer.parseInt(flagImportedStr));
                                    }

                                    // The caption is taken as read, so an empty field sets an
                                    // empty caption rather than leaving the old one.
                                    mediaItem.setCaption(record[++i]);

                                    String sizeSavingByStorageSaverModeStr = record[++i];
                                    if (sizeSavingByStorageSaverModeStr == null || sizeSavingByStorageSaverModeStr.isEmpty()) {
                                        mediaItem.setSizeSavingByStorageSaverMode(-1);
                                    } else {
                                        mediaItem.setSizeSavingByStorageSaverMode(Long.parseLong(sizeSavingByStorageSaverModeStr));
                                    }
                                    break;
                                // Single-field update: the order id is the only payload value, at
                                // index 16.
                                case MEDIA_RECORD_TYPE_UPDATE_ORDER:
                                    //Note: MEDIA_RECORD_TYPE_DELETE will not process the Order field
                                    String orderIdStr2 = record[++i];

                                    if (orderIdStr2 == null || orderIdStr2.isEmpty()) {
                                        mediaItem.setOrderId(-1);
                                    } else {
                                        mediaItem.setOrderId(Integer.parseInt(orderIdStr2));
                                    }
                                    mediaItem.setOrderIdFromRearrangeToOrderId();
                                    break;
                                // Single-field update: the attitude mark is at index 16, and an
                                // empty value becomes -1.
                                case MEDIA_RECORD_TYPE_UPDATE_ATTITUDE:
                                    //Note: MEDIA_RECORD_TYPE_DELETE will not process the Attitude field
                                    String attitudeStr = record[++i];

                                    if (attitudeStr == null || attitudeStr.isEmpty()) {
                                        mediaItem.setAttitudeMark(-1);
                                    } else {
                                        mediaItem.setAttitudeMark(Integer.parseInt(attitudeStr));
                                    }
                                    break;
                                // Single-field update: the orientation is at index 16.
                                case MEDIA_RECORD_TYPE_UPDATE_ORIENTATION:
                                    String orientationStr2 = record[++i];

                                    if (orientationStr2 == null || orientationStr2.isEmpty()) {
                                        mediaItem.setOrientation(-1);
                                    } else {
                                        mediaItem.setOrientation(Integer.parseInt(orientationStr2));
                                    }
                                    break;
                                // Single-field update: the imported flag is at index 16.
                                case MEDIA_RECORD_TYPE_UPDATE_IMPORTED:
                                    String flagImportedStr2 = record[++i];

                                    if (flagImportedStr2 == null || flagImportedStr2.isEmpty()) {
                                        mediaItem.setFlagImported(-1);
                                    } else {
                                        mediaItem.setFlagImported(Integer.parseInt(flagImportedStr2));
                                    }
                                    break;
                                case MEDIA_RECORD_TYPE_UPDATE_GEOLOCATION:
                                    String latitudeStr2 = record[++i];

                                    if (latitudeStr2 == null || latitudeStr2.isEmpty()) {
                                        // In a geolocation-only record an empty coordinate becomes
                                        // 0. The full-record branches store -1 for the same case.
                                        mediaItem.setLatitude(0f);
                                    } else {
                                        mediaItem.setLatitude(Float.parseFloat(latitudeStr2));
                                    }

                                    String longitudeStr2 = record[++i];

                                    if (longitudeStr2 == null || longitudeStr2.isEmpty()) {
                                        mediaItem.setLongitude(0f);
                                    } else {
                                        mediaItem.setLongitude(Float.parseFloat(longitudeStr2));
                                    }
                                    break;
                                // The caption is at index 16 and is set even when empty.
                                case MEDIA_RECORD_TYPE_UPDATE_CAPTION:
                                    mediaItem.setCaption(record[++i]);
                                    break;
                                case MEDIA_RECORD_TYPE_CREATE:
                                    //Field transmission is the same as for UPDATE.
                                case MEDIA_RECORD_TYPE_UPDATE:
                                    mediaItem.setDateImported(record[++i]);
                                    mediaItem.setDateAdded(record[++i]);
                                    String orderIdStr3 = record[++i];

                                    if (orderIdStr3 == null || orderIdStr3.isEmpty()) {
                                        mediaItem.setOrderId(-1);
                                    } else {
                                        mediaItem.setOrderId(Integer.parseInt(orderIdStr3));
                                    }
                                    mediaItem.setOrderIdFromRearrangeToOrderId();

                                    String attitudeMarkStr2 = record[++i];
                                    if (attitudeMarkStr2 == null || attitudeMarkStr2.isEmpty()) {
                                        mediaItem.setAttitudeMark(-1);
                                    } else {
                                        mediaItem.setAttitudeMark(Integer.parseInt(attitudeMarkStr2));
                                    }

                                    String orientationStr3 = record[++i];
                                    if (orientationStr3 == null || orientationStr3.isEmpty()) {
                                        mediaItem.setOrientation(-1);
                                    } else {
                                        mediaItem.setOrientation(Integer.parseInt(orientationStr3));
                                    }

                                    String latitudeStr3 = record[++i];
                                    if (latitudeStr3 == null || latitudeStr3.isEmpty()) {
                                        mediaItem.setLatitude(-1);
                                    } else {
                                        mediaItem.setLatitude(Float.parseFloat(latitudeStr3));
                                    }

                                    String longitudeStr3 = record[++i];
                                    if (longitudeStr3 == null || longitudeStr3.isEmpty()) {
                                        mediaItem.setLongitude(-1);
                                    } else {
                                        mediaItem.setLongitude(Float.parseFloat(longitudeStr3));
                                    }

                                    String flagImportedStr3 = record[++i];
                                    if (flagImportedStr3 == null || flagImportedStr3.isEmpty()) {
                                        mediaItem.setFlagImported(-1);
                                    } else {
                                        mediaItem.setFlagImported(Integer.parseInt(flagImportedStr3));
                                    }

                                    mediaItem.setCaption(record[++i]);

                                    String sizeSavingByStorageSaverModeStr2 = record[++i];
                                    if (sizeSavingByStorageSaverModeStr2 == null || sizeSavingByStorageSaverModeStr2.isEmpty()) {
                                        mediaItem.setSizeSavingByStorageSaverMode(-1);
                                    } else {
                                        mediaItem.setSizeSavingByStorageSaverMode(Long.parseLong(sizeSavingByStorageSaverModeStr2));
                                    }
                                    break;
                                // A MoveTo record carries only the folder, which this method does
                                // not read. Only the key fields and the parent id set above
                                // change.
                                case MEDIA_RECORD_TYPE_MOVE_TO:
                                    //Nothing to do.
                                    break;
                                case MEDIA_RECORD_TYPE_MOVE_FROM:
                                    //Skip past the destination folder UUID and DatabaseID, the rest is laid out as for UPDATE.
                                    mediaItem.setDateImported(record[i + 3]);
                                    mediaItem.setDateAdded(record[i + 4]);

                                    String orderIdStr4 = record[i + 5];
                                    if (orderIdStr4 == null || orderIdStr4.isEmpty()) {
                                        mediaItem.setOrderId(-1);
                                    } else {
                                        mediaItem.setOrderId(Integer.parseInt(orderIdStr4));
                                    }
                                    mediaItem.setOrderIdFromRearrangeToOrderId();

                                    String attitudeMarkStr3 = record[i + 6];
                                    if (attitudeMarkStr3 == null || attitudeMarkStr3.isEmpty()) {
                                        mediaItem.setAttitudeMark(-1);
                                    } else {
                                        mediaItem.setAttitudeMark(Integer.parseInt(attitudeMarkStr3));
                                    }

                                    String orientationStr4 = record[i + 7];
                                    if (orientationStr4 == null || orientationStr4.isEmpty()) {
                                        mediaItem.setOrientation(-1);
                                    } else {
                                        mediaItem.setOrientation(Integer.parseInt(orientationStr4));
                                    }

                                    String latitudeStr4 = record[i + 8];
                                    if (latitudeStr4 == null || latitudeStr4.isEmpty()) {
                                        mediaItem.setLatitude(-1);
                                    } else {
                                        mediaItem.setLatitude(Float.parseFloat(latitudeStr4));
                                    }

                                    String longitudeStr4 = record[i + 9];
                                    if (longitudeStr4 == null || longitudeStr4.isEmpty()) {
                                        mediaItem.setLongitude(-1);
                                    } else {
                                        mediaItem.setLongitude(Float.parseFloat(longitudeStr4));
                                    }

                                    String flagImportedStr4 = record[i + 10];
                                    if (flagImportedStr4 == null || flagImportedStr4.isEmpty()) {
                                        mediaItem.setFlagImported(-1);
                                    } else {
                                        mediaItem.setFlagImported(Integer.parseInt(flagImportedStr4));
                                    }

                                    mediaItem.setCaption(record[i + 11]);

                                    String sizeSavingByStorageSaverModeStr3 = record[i + 12];
                                    if (sizeSavingByStorageSaverModeStr3 == null || sizeSavingByStorageSaverModeStr3.isEmpty()) {
                                        mediaItem.setSizeSavingByStorageSaverMode(-1);
                                    } else {
                                        mediaItem.setSizeSavingByStorageSaverMode(Long.parseLong(sizeSavingByStorageSaverModeStr3));
                                    }
                                    break;
                                case MEDIA_RECORD_TYPE_DELETE:
                                    //Only the key fields, already processed.
                                    break;
                            }
                        }
                    } catch (IndexOutOfBoundsException e) {
                        // Records may have fewer fields than expected; the fields present have been processed.
                    } catch (Exception e1) {
                        // Any other failure, such as a number that will not parse, is reported
                        // together with the whole record and returns false. The fields set before
                        // the failure are kept.
                        GAT.SendExceptionEvent(e1);
                        GAT.SendExceptionEvent(new Exception("Error while processing MediaItem record: " + Arrays.toString(record)));
                        return false;
                    }
                } else {
                    // The record matches fewer natural keys than the one already applied.
                    return true; //Not a match.
                }
            }
        } else {
            return true; //Not a match.
        }
        return true;
    }

    /**
     * Counts how many of name, size and date taken, at indexes 6 to 8, equal the item's values,
     * and returns 0 to 3. Example: the name and date are equal, but the size field "2048" is
     * compared against an item size of 1024, which gives 2.
     */
    protected static int matchedNaturalKeyValues(String[] matchedKeyValuesList, MediaItem mediaItem) {
        int countOfKeys = 0;
        try {
            if (matchedKeyValuesList == null) {
                //Not assigned - return 0 as the count;
                countOfKeys = 0;
            } else if (matchedKeyValuesList.length <= getIndexNaturalKey() || mediaItem == null) {
                countOfKeys = 0;
            } else {
                int i = getIndexNaturalKey();

                if (matchedKeyValuesList[i] != null && matchedKeyValuesList[i].equals(mediaItem.getName())) {
                    countOfKeys++;
                }

                i++;
                //An empty Size is compared as -1.
                long size = (matchedKeyValuesList[i] == null || matchedKeyValuesList[i].isEmpty() ? -1 : Long.parseLong(matchedKeyValuesList[i]));
                if (size == mediaItem.getSize()) {
                    countOfKeys++;
                }

                i++;
                // A null date field never counts as a match.
                if (matchedKeyValuesList[i] != null && matchedKeyValuesList[i].equals(mediaItem.getDateTaken())) {
                    countOfKeys++;
                }
            }
        } catch (Exception e) {
            // Index and number errors are reported, and the count reached so far is returned. For
            // example, a record ending right after a matching name still returns 1.
            GAT.SendExceptionEvent(e);
        }
        return countOfKeys;
    }

    /**
     * Returns false for MoveTo and MoveFrom records and true for every other type, including an
     * empty one. Nothing is caught here, so the record must be non-null, reach index 15 and hold a
     * numeric or empty type there, or the exception reaches the caller.
     */
    public static boolean considerRecordWhenMoving(String[] record) {
        //Move records are not considered.
        int int_media_record_type;
        boolean considerRecord = true;

        String recTypeStr = record[getIndexPayload()];
        if (recTypeStr == null || recTypeStr.isEmpty()) {
            int_media_record_type = -1;
        } else {
            int_media_record_type = Integer.parseInt(recTypeStr);
        }

        switch (int_media_record_type) {
            case MEDIA_RECORD_TYPE_MOVE_TO:
            case MEDIA_RECORD_TYPE_MOVE_FROM:
                considerRecord = false;
                break;
            default:
                break;
        }
        return considerRecord;
    }

    /**
     * The record needs at least six fields so that index 5 exists. Only the two marker fields are
     * checked; the version and type fields are not.
     */
    public static boolean isLegacyMediaRecord(String[] record) {
        //Legacy records start with "M" and hold "A" at position 5.
        return record != null && record.length > 5 && "M".equals(record[0]) && "A".equals(record[5]);
    }

    ///Legacy methods for MediaItem records processing
    protected static int getLegacyIndexNaturalKey() {
        // In a legacy record the name is at index 1, date taken at 2 and size at 3. This order
        // differs from the name, size, date order of the current natural key.
        return 1;
    }

    protected static int getIndexUUID() {
        // The current layout derives every other index from this value, so changing it shifts the
        // database id, natural key, time key and payload positions.
        return 4;
    }

    ///Key of all the fields that identify the MediaItem
    public static String legacyShortNaturalKey(MediaItem mediaItem) {
        // Entity code plus the name only, without size or date taken.
        return  ENTITY_CODE_MEDIA_KEY + CSVRecordBuilder.key(mediaItem.getName());
    }

    public static String legacyNaturalKey(MediaItem mediaItem) {
        // Same fields and order as naturalKey.
        return CSVRecordBuilder.key(mediaItem.getName(), String.valueOf(mediaItem.getSize()), mediaItem.getDateTakenNonNull());
    }

    /**
     * Applies a legacy record behind the same gate as updateFromActionLogRecord, but at fixed
     * positions: name 1, date taken 2, size 3, time 4, version 6, type 7, payload from 8. UUID and
     * database id are not touched. Unlike the current method it has no separate not-a-match
     * returns; every path except a failed parse ends in true.
     */
    public static boolean legacyUpdateFromActionLogRecord(MediaItem mediaItem, String[] record, boolean searchRecordExactMatch, int countNaturalKeys, long searchRecordParentId) {
        int int_media_record_type;

        if (record == null) return true;

        if ((!mediaItem.searchRecordExactMatch || searchRecordExactMatch)) {
            if (!mediaItem.searchRecordExactMatch) {
                if (mediaItem.searchRecordMatchedKeyValues <= countNaturalKeys) {
                    try {
                        int versionId;

                        // A non-numeric version throws before any field is set, so the record is
                        // reported and false is returned. A record shorter than seven fields
                        // returns true with nothing changed.
                        String versionIdStr = record[6];
                        versionId = (versionIdStr == null || versionIdStr.isEmpty() ? -1 : Integer.parseInt(versionIdStr));

                        // Same fallback as in updateFromActionLogRecord: if the time at index 4
                        // cannot be read, the record is not applied.
                        long timestampLong = mediaItem.searchRecordTimestamp - 1;

                        try {
                            String timestamp = record[4];
                            timestampLong = (timestamp == null || timestamp.isEmpty() ? -1 : Long.parseLong(timestamp));
                        } catch (Exception e) {
                            GAT.SendExceptionEvent(e);
                            GAT.SendExceptionEvent(new Exception("Error while processing Legacy MediaItem record: " + Arrays.toString(record)));
                            //Do not exit.  There may be no Time key though, and we'll process the Name, Size, etc.
                        }

                        if (timestampLong >= mediaItem.searchRecordTimestamp) {
                            //We've found a later version of our object.
                            mediaItem.searchRecordTimestamp = timestampLong;
                            mediaItem.searchRecordExactMatch = searchRecordExactMatch;
                            mediaItem.searchRecordMatchedKeyValues = countNaturalKeys;
                            mediaItem.setParentId(searchRecordParentId);

                            // Name and date taken are set before size, so they stay set even when
                            // the size fails to parse.
                            mediaItem.setName(record[1]);
                            mediaItem.setDateTaken(record[2]);

                            String sizeStr = record[3];
                            if (sizeStr == null || sizeStr.isEmpty()) {
                                mediaItem.setSize(-1);
                            } else {
                                mediaItem.setSize(Long.parseLong(sizeStr));
                            }

                            String recTypeStr = record[7];
                            if (recTypeStr == null || recTypeStr.isEmpty()) {
                                int_media_record_type = -1;
                            } else {
                                int_media_record_type = Integer.parseInt(recTypeStr);
                            }

                            // Types without a case here, including -1 for an empty field, leave
                            // only the name, date taken, size and parent applied.
                            switch (int_media_record_type) {
                                // Create carries fields 8 to 16, and also field 17 when the
                                // version field is 889 or more.
                                case LEGACY_MEDIA_RECORD_TYPE_CREATE:
                                    mediaItem.setDateImported(record[8]);
                                    mediaItem.setDateAdded(record[9]);

                                    String orderIdStr = record[10];
                                    if (orderIdStr == null || orderIdStr.isEmpty()) {
                                        mediaItem.setOrderId(-1);
                                    } else {
                                        mediaItem.setOrderId(Integer.parseInt(orderIdStr));
                                    }
                                    mediaItem.setOrderIdFromRearrangeToOrderId();

                                    String attitudeStr = record[11];
                                    if (attitudeStr == null || attitudeStr.isEmpty()) {
                                        mediaItem.setAttitudeMark(-1);
                                    } else {
                                        mediaItem.setAttitudeMark(Integer.parseInt(attitudeStr));
                                    }

                                    String orientationStr = record[12];
                                    if (orientationStr == null || orientationStr.isEmpty()) {
                                        mediaItem.setOrientation(-1);
                                    } else {
                                        mediaItem.setOrientation(Integer.parseInt(orientationStr));
                                    }

                                    String latitudeStr = record[13];
                                    if (latitudeStr == null || latitudeStr.isEmpty()) {
                                        mediaItem.setLatitude(-1);
                                    } else {
                                        mediaItem.setLatitude(Float.parseFloat(latitudeStr));
                                    }

                                    String longitudeStr = record[14];
                                    if (longitudeStr == null || longitudeStr.isEmpty()) {
                                        mediaItem.setLongitude(-1);
                                    } else {
                                        mediaItem.setLongitude(Float.parseFloat(longitudeStr));
                                    }

                                    String flagImportedStr = record[15];
                                    if (flagImportedStr == null || flagImportedStr.isEmpty()) {
                                        mediaItem.setFlagImported(-1);
                                    } else {
                                        mediaItem.setFlagImported(Integer.parseInt(flagImportedStr));
                                    }

                                    mediaItem.setCaption(record[16]);

                                    //Records of older versions do not hold this field.
                                    if (versionId >= 889) {
                                        String sizeSavingByStorageSaverModeStr = record[17];
                                        if (sizeSavingByStorageSaverModeStr == null || sizeSavingByStorageSaverModeStr.isEmpty()) {
                                            mediaItem.setSizeSavingByStorageSaverMode(-1);
                                        } else {
                                            mediaItem.setSizeSavingByStorageSaverMode(Long.parseLong(sizeSavingByStorageSaverModeStr));
                                        }
                                    }
                                    break;
                                // Every single-field legacy update reads its value from index 8,
                                // and the geolocation update reads longitude from 9.
                                case LEGACY_MEDIA_RECORD_TYPE_UPDATE_ORDER:
                                    String orderIdStr2 = record[8];
                                    if (orderIdStr2 == null || orderIdStr2.isEmpty()) {
                                        mediaItem.setOrderId(-1);
                                    } else {
                                        mediaItem.setOrderId(Integer.parseInt(orderIdStr2));
                                    }
                                    mediaItem.setOrderIdFromRearrangeToOrderId();
                                    break;
                                case LEGACY_MEDIA_RECORD_TYPE_UPDATE_ATTITUDE:
                                    String attitudeStr2 = record[8];
                                    if (attitudeStr2 == null || attitudeStr2.isEmpty()) {
                                        mediaItem.setAttitudeMark(-1);
                                    } else {
                                        mediaItem.setAttitudeMark(Integer.parseInt(attitudeStr2));
                                    }
                                    break;
                                case LEGACY_MEDIA_RECORD_TYPE_UPDATE_ORIENTATION:
                                    String orientationStr2 = record[8];
                                    if (orientationStr2 == null || orientationStr2.isEmpty()) {
                                        mediaItem.setOrientation(-1);
                                    } else {
                                        mediaItem.setOrientation(Integer.parseInt(orientationStr2));
                                    }
                                    break;
                                case LEGACY_MEDIA_RECORD_TYPE_UPDATE_IMPORTED:
                                    String flagImportedStr2 = record[8];
                                    if (flagImportedStr2 == null || flagImportedStr2.isEmpty()) {
                                        mediaItem.setFlagImported(-1);
                                    } else {
                                        mediaItem.setFlagImported(Integer.parseInt(flagImportedStr2));
                                    }
                                    break;
                                case LEGACY_MEDIA_RECORD_TYPE_UPDATE_GEOLOCATION:
                                    String latitudeStr2 = record[8];
                                    if (latitudeStr2 == null || latitudeStr2.isEmpty()) {
                                        // As in the current format, an empty coordinate in a
                                        // geolocation-only update becomes 0.
                                        mediaItem.setLatitude(0f);
                                    } else {
                                        mediaItem.setLatitude(Float.parseFloat(latitudeStr2));
                                    }

                                    String longitudeStr2 = record[9];
                                    if (longitudeStr2 == null || longitudeStr2.isEmpty()) {
                                        mediaItem.setLongitude(0f);
                                    } else {
                                        mediaItem.setLongitude(Float.parseFloat(longitudeStr2));
                                    }
                                    break;
                                case LEGACY_MEDIA_RECORD_TYPE_UPDATE_CAPTION:
                                    mediaItem.setCaption(record[8]);
                                    break;
                            }
                        }
                    } catch (IndexOutOfBoundsException e) {
                        // Records may have fewer fields than expected; the fields present have been processed.
                    } catch (Exception e1) {
                        GAT.SendExceptionEvent(e1);
                        GAT.SendExceptionEvent(new Exception("Error while processing Legacy MediaItem record: " + Arrays.toString(record)));
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
