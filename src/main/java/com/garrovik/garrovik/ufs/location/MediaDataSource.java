/*
 * Stores media items and folders in two SQLite tables, media and folders, and maps their rows to
 * MediaItem and MediaFolder objects. A single process-wide instance holds the database handle.
 * Every read and write goes through the do* helpers, which reopen the handle when it is closed.
 * The doQuery overloads add a dateDeleted condition that, unless a filter is given, keeps only
 * rows that are not soft-deleted; doRawQuery, doUpdate and doDelete add no such condition. The
 * column-name arrays and the position-based row readers must stay in the same order. The two
 * nested cursor classes carry the state of an id-ordered, step-by-step filter search.
 */
package com.garrovik.garrovik.ufs.location;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.MediaOpenHelper;
import com.garrovik.garrovik.helper.TagUtils;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.search.BlockOfObjectsToTraverse;
import com.garrovik.garrovik.ufs.api.MediaFolderFilterIF;
import com.garrovik.garrovik.ufs.api.MediaItemFilterIF;
import com.garrovik.garrovik.ufs.file.DBItem;

import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

/**
 * MediaDataSource
 * Database implementation to store, update, delete, retrieve, and compute statistics of media items and folders.
 * Uses SQLite.
 */
public class MediaDataSource {
    /**
     * Filled with a table name. For each column of that table SQLite returns one row, with the
     * column's name in a field called "name"; addColumnToTableIfNotYetExisting scans that field.
     */
    private static final String SQLITE_PRAGMA_TABLE_INFO_x = "PRAGMA table_info(%s)";
    /**
     * Filled in the order table, column, type. For example ("media", "caption", "text") gives
     * "ALTER TABLE media ADD COLUMN caption text;".
     */
    private static final String SQLITE_ALTER_TABLE_x_ADD_COLUMN_y_WITH_TYPE_z = "ALTER TABLE %s ADD COLUMN %s %s;";
    /**
     * Values for withDateDeletedFilter. NONE leaves the where clause unchanged, POPULATED keeps
     * only rows with a non-empty dateDeleted, and NOT_POPULATED keeps rows where dateDeleted is
     * null or empty. The doQuery overloads without an explicit filter use NOT_POPULATED.
     */
    public static final int DATE_DELETED_FILTER_NONE = 0;
    public static final int DATE_DELETED_FILTER_POPULATED = 1;
    public static final int DATE_DELETED_FILTER_NOT_POPULATED = 2;

    /**
     * Replaced on each open(). Each do* method reopens it when isOpen() is false, so callers can
     * keep using the singleton after close().
     */
    private SQLiteDatabase db;
    private final MediaOpenHelper dbHelper;
    /**
     * Column order for media queries. getMediaItemFromCurrentCursorPosition reads by position
     * (index 0 is _id, index 32 is databaseId), so adding or moving a name here needs the same
     * change to the index reads there.
     */
    private final String[] allColumnsForMedia = {
            "_id",
            "path",
            "thumbPath",
            "mediaType",
            "attitudeMark",
            "size",
            "mimeType",
            "height",
            "width",
            "orientation",
            "latitude",
            "longitude",
            "dateAdded",
            "dateDeleted",
            "folderID",
            "flagImported",
            "importSource",
            "importPath",
            "importThumbPath",
            "dateTaken",
            "duration",
            "orderID",
            "dateImported",
            "caption",
            "orderIDFromRearrange",
            "copiedFromId",
            "recognizedText",
            "name",
            "thumbName",
            "sizeSavingBySSM",
            "localeAddress",
            "UUID",
            "databaseId"
    };
    /**
     * Column order for folder queries. getFolderFromCurrentCursorPosition reads positions 0 to 19
     * in exactly this order, so both lists must change together.
     */
    private final String[] allColumnsForFolders = {
            "_id",
            "dateAdded",
            "idStandard",
            "flagCanBeDeleted",
            "emoji",
            "name",
            "icon",
            "prevFolderID",
            "nextFolderID",
            "flagToBeDeleted",
            "dateDeleted",
            "parentFolderID",
            "orderID",
            "nameReal",
            "path",
            "folderFrameColor",
            "folderFillColor",
            "orderIDFromRearrange",
            "UUID",
            "databaseId"
    };
    /**
     * Created lazily by getInstance and shared by every caller in the process.
     */
    private static MediaDataSource instance = null;
    /**
     * Static, so the column check runs to completion at most once per process, even across close
     * and reopen. If one of the ALTER statements throws, the flag stays false and the next call
     * checks again.
     */
    private static boolean hasCheckedDatabaseStructureInThisUserSessionAlready = false;

    /**
     * Only getInstance constructs. The helper is built here, but the database is not opened until
     * open() is called.
     */
    private MediaDataSource(Context context) {
        dbHelper = new MediaOpenHelper(context);
    }

    /**
     * Returns the shared instance, creating and opening it on the first call that has a context.
     * With no instance yet and a null context, nothing is created and null is returned. Once the
     * instance exists, later context arguments are ignored. A closed handle is reopened before the
     * instance is returned.
     */
    public static MediaDataSource getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new MediaDataSource(context);
            instance.open();
        }

        if (instance != null && !instance.isOpen()) {
            // Try to reopen when it has already been closed
            instance.open();
        }

        return instance;
    }

    /**
     * Takes the writable database from the helper and stores it in db. Errors raised while the
     * helper opens the file propagate to the caller.
     */
    public void open() throws SQLException {
        db = dbHelper.getWritableDatabase();
    }

    /**
     * Returns the current handle as it is, which may be null or closed. Unlike the do* methods, it
     * does not reopen.
     */
    public SQLiteDatabase GetDataBase() {
        return db;
    }

    public boolean isOpen() {
        return db != null && db.isOpen();
    }

    /**
     * Closes through the helper, so the handle in db becomes closed. isOpen() then reports false,
     * and the next do* call opens it again.
     */
    public void close() {
        dbHelper.close();
    }

    private void addColumnToTableIfNotYetExisting(String dbName, String clmnName, String dataType) {
        String isdbTransAvaluationQuery = String.format(SQLITE_PRAGMA_TABLE_INFO_x, dbName);

        final SQLiteDatabase mDatabase = GetDataBase();
        boolean isColumnExists = false;
        // The table name is formatted into the SQL and no arguments are bound, because identifiers
        // in SQLite cannot be passed as bound parameters.
        final Cursor cursor = mDatabase.rawQuery(isdbTransAvaluationQuery, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        int columnIndex = cursor.getColumnIndex("name");
                        // A columnIndex of -1 means the result has no "name" field. The loop keeps
                        // running after a match, which leaves the result unchanged.
                        if (columnIndex != -1 && cursor.getString(columnIndex).equals(clmnName)) {
                            isColumnExists = true;
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception ignored) {
            }

            try {
                cursor.close();
            } catch (Exception ignored) {
            }
        }

        if (!isColumnExists) {
            // For example ("folders", "UUID", "text") with no UUID column found produces "ALTER
            // TABLE folders ADD COLUMN UUID text;".
            final String alterTableQuery = String.format(SQLITE_ALTER_TABLE_x_ADD_COLUMN_y_WITH_TYPE_z, dbName, clmnName, dataType);
            mDatabase.execSQL(alterTableQuery);
        }
    }

    /**
     * Brings an older database up to the column set listed in allColumnsForMedia and
     * allColumnsForFolders. Each step is skipped when the column already exists. The NOT NULL
     * columns carry a default because SQLite will not add a NOT NULL column to a table without
     * one. Queries that select the full column arrays fail with "no such column" if this has not
     * run on such a database.
     */
    protected void upgradeDatabaseStructureIfNotYetDone() {
        if (!hasCheckedDatabaseStructureInThisUserSessionAlready) {
            addColumnToTableIfNotYetExisting("media", "duration", "integer not null default 0");
            addColumnToTableIfNotYetExisting("media", "orderID", "integer not null default 0");
            addColumnToTableIfNotYetExisting("folders", "folderFrameColor", "text");
            addColumnToTableIfNotYetExisting("folders", "folderFillColor", "text");
            addColumnToTableIfNotYetExisting("media", "dateImported", "text");
            addColumnToTableIfNotYetExisting("media", "caption", "text");
            addColumnToTableIfNotYetExisting("media", "orderIDFromRearrange", "integer not null default 0");
            addColumnToTableIfNotYetExisting("folders", "orderIDFromRearrange", "integer not null default 0");
            addColumnToTableIfNotYetExisting("media", "copiedFromId", "integer");
            addColumnToTableIfNotYetExisting("media", "recognizedText", "text");
            addColumnToTableIfNotYetExisting("media", "name", "text");
            addColumnToTableIfNotYetExisting("media", "thumbName", "text");
            addColumnToTableIfNotYetExisting("media", "sizeSavingBySSM", "integer");
            addColumnToTableIfNotYetExisting("media", "localeAddress", "text");
            addColumnToTableIfNotYetExisting("media", "UUID", "text");
            addColumnToTableIfNotYetExisting("media", "databaseId", "text");
            addColumnToTableIfNotYetExisting("folders", "UUID", "text");
            addColumnToTableIfNotYetExisting("folders", "databaseId", "text");

            // Reached only when every ALTER above succeeded or was skipped.
            hasCheckedDatabaseStructureInThisUserSessionAlready = true;
        }
    }

    /**
     * Inserts a media row built from newMediaItem and returns a new MediaItem read back from the
     * database, not the object passed in. The passed object still receives the new id, a UUID if
     * it had none, and cleared change flags. Null arguments and failed inserts send an exception
     * event and return null.
     */
    public MediaItem createMediaItem(Context ctx, MediaItem newMediaItem) {
        if (ctx == null || newMediaItem == null) {
            GAT.SendExceptionEvent(new Exception("Got null values: context=" + ctx + ", mediaItem=" + newMediaItem));
            return null;
        }

        // New items without an order id are put at the first position of the folder.
        if (newMediaItem.getOrderId() == -1) {
            newMediaItem.setOrderId(0);
            newMediaItem.setOrderIdFromRearrangeToOrderId();
        }
        String mimeTypeToBeSaved = newMediaItem.getMimeType();
        if (mimeTypeToBeSaved == null) {
            // Insert dummy mime type into database.
            mimeTypeToBeSaved = "unknown/mime";
        }

        ContentValues values = new ContentValues();
        // Null paths are stored as empty strings, so reads return "" rather than null for these
        // two columns.
        values.put("path", ((newMediaItem.getPath() == null) ? "" : newMediaItem.getPath()));
        values.put("thumbPath", ((newMediaItem.getThumbPath() == null) ? "" : newMediaItem.getThumbPath()));
        values.put("mediaType", newMediaItem.getMediaType());
        values.put("attitudeMark", newMediaItem.getAttitudeMark());
        values.put("size", newMediaItem.getSize());
        values.put("mimeType", mimeTypeToBeSaved);
        // Height and width are written only as a pair, and only when neither is -1. Otherwise both
        // are left out of the insert, the columns get the table's default, and a NULL read back
        // later becomes 0, not -1.
        if ((newMediaItem.getHeight() != -1) &&
                (newMediaItem.getWidth() != -1)) {
            values.put("height", newMediaItem.getHeight());
            values.put("width", newMediaItem.getWidth());
        }
        if (newMediaItem.getOrientation() != -1) {
            values.put("orientation", newMediaItem.getOrientation());
        }
        // Coordinates are written as a pair only when the item reports them as valid. Left-out
        // values read back as 0.0.
        if (newMediaItem.hasValidGeoCoordinates()) {
            values.put("latitude", newMediaItem.getLatitude());
            values.put("longitude", newMediaItem.getLongitude());
        }
        values.put("dateAdded", newMediaItem.getDateAdded());
        values.put("dateDeleted", newMediaItem.getDateDeleted());
        values.put("folderID", newMediaItem.getParentId());
        values.put("flagImported", newMediaItem.getFlagImported());
        values.put("importSource", newMediaItem.getImportSource());
        values.put("importPath", newMediaItem.getImportPath());
        values.put("importThumbPath", newMediaItem.getImportThumbPath());
        values.put("dateTaken", newMediaItem.getDateTaken());
        values.put("duration", newMediaItem.getDuration());
        values.put("orderID", newMediaItem.getOrderId());
        values.put("dateImported", newMediaItem.getDateImported());
        values.put("caption", newMediaItem.getCaption());
        values.put("orderIDFromRearrange", newMediaItem.getOrderIdFromRearrange());
        // A copiedFromId of 0 means no source and is stored as SQL NULL.
        // getMediaItemFromCurrentCursorPosition maps NULL back to 0L.
        values.put("copiedFromId", ((newMediaItem.getCopiedFromId() == 0L) ? null : newMediaItem.getCopiedFromId()));
        values.put("recognizedText", newMediaItem.getRecognizedText());
        values.put("name", newMediaItem.getName());
        values.put("thumbName", newMediaItem.getThumbName());
        values.put("sizeSavingBySSM", newMediaItem.getSizeSavingByStorageSaverMode());
        values.put("localeAddress", newMediaItem.getLocaleAddress());
        if (newMediaItem.getUUID() == null || newMediaItem.getUUID().isEmpty()) {
            // Generate a new UUID
            newMediaItem.setUUID(UUID.randomUUID().toString());
        }
        // The UUID is set on the caller's object before the insert, so that object holds the same
        // value that is stored.
        values.put("UUID", newMediaItem.getUUID());
        values.put("databaseId", newMediaItem.getDatabaseId());

        // doInsert returns -1 when insertOrThrow raised an SQLException; the failing values have
        // already been reported.
        long newId = doInsert("media", null, values);
        if (newId == -1) {
            GAT.SendExceptionEvent(new Exception("Failed to create MediaItem"));
            return null;
        }

        newMediaItem.setId(newId);

        // newId is a long, so concatenation gives a plain numeric clause such as "_id = 42".
        String whereClause = "_id = " + newId;
        // The read-back uses no dateDeleted filter, so an item inserted with a non-empty
        // dateDeleted is found here as well.
        final Cursor cursor = doQuery("media", allColumnsForMedia, whereClause, null, null, null, null, DATE_DELETED_FILTER_NONE);
        // If the row cannot be found or read, this returns null even though the insert succeeded.
        final MediaItem freshlyCreatedMedia = getMediaItemFromFirstCursorPositionAndCloseCursor(cursor);
        // Reset on the caller's object so it counts as matching the stored row. The returned
        // object already had its flags reset by the reader.
        newMediaItem.resetChangedFlags();
        return freshlyCreatedMedia;
    }


    /**
     * Inserts a folder row and returns the same object with its id set. A missing UUID is
     * generated inside setContentValuesForFolder. The id is whatever doInsert returned, so it is
     * -1 when the insert failed. Null input returns null.
     */
    public MediaFolder createFolder(MediaFolder newFolder) {
        // A new folder without an order id is placed after the highest orderID of all folders.
        if (newFolder == null) {
            return null;
        }

        if (newFolder.getOrderId() == -1) {
            // A parentId of -1 gives getMaxOrderId no where condition, so the maximum covers all
            // folder rows, deleted ones included. With a maximum of 7 the new folder gets 8. With
            // an empty table the maximum reads as 0, so the folder gets 1.
            final int maxOrderId = getMaxOrderId(DBItem.DBItemType.Folder, -1L);
            newFolder.setOrderId(maxOrderId + 1);
            newFolder.setOrderIdFromRearrangeToOrderId();
        }

        ContentValues values = new ContentValues();
        // A null list selects every folder column for the insert.
        setContentValuesForFolder(values, newFolder, null);
        final long insertID = doInsert("folders", null, values);

        newFolder.setId(insertID);

        return newFolder;
    }

    /**
     * Writes the selected columns of the folder to the row with its id, and returns true when at
     * least one row changed. The list is a free-form string checked with contains, for example
     * "name,icon", so a null list writes every column.
     */
    public boolean updateFolder(MediaFolder folderToUpdate, String optionalListOfColumnNamesToUpdate) {
        if (folderToUpdate == null) {
            return false;
        }

        ContentValues values = new ContentValues();
        setContentValuesForFolder(values, folderToUpdate, optionalListOfColumnNamesToUpdate);
        if (values.size() == 0) {
            // None of the requested column names matched a folder column.
            GAT.SendExceptionEvent(new Exception("No columns selected for update: optionalListOfColumnNamesToUpdate = " + optionalListOfColumnNamesToUpdate));
            return false;
        }

        long itemId = folderToUpdate.getId();
        String whereClause = "_id = " + itemId;
        // An id with no matching row, such as -1 after a failed insert, changes 0 rows and returns
        // false.
        final int rowsAffected = doUpdate("folders", values, whereClause, null);
        return (rowsAffected > 0);
    }

    /**
     * Fills values from the folder. A null list selects every column; otherwise a column is
     * included when its name occurs anywhere in the list as a substring. Because of this, asking
     * for nameReal also writes name, and asking for orderIDFromRearrange also writes orderID. The
     * name column holds getDisplayName() and nameReal holds getName().
     */
    private void setContentValuesForFolder(ContentValues values, MediaFolder folder, String optionalListOfColumnNamesToUpdate) {
        if (values == null || folder == null) {
            return;
        }

        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("dateAdded"))) {
            values.put("dateAdded", folder.getDateAdded());
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("idStandard"))) {
            values.put("idStandard", folder.getIdStandard());
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("flagCanBeDeleted")))
            values.put("flagCanBeDeleted", folder.getFlagCanBeDeleted());
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("emoji"))) {
            // A null emoji is stored as an empty string.
            values.put("emoji", Objects.requireNonNullElse(folder.getEmoji(), ""));
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("name"))) {
            values.put("name", folder.getDisplayName());
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("icon"))) {
            values.put("icon", folder.getIcon());
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("prevFolderID"))) {
            values.put("prevFolderID", folder.getPrevFolderId());
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("nextFolderID"))) {
            values.put("nextFolderID", folder.getNextFolderId());
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("flagToBeDeleted"))) {
            values.put("flagToBeDeleted", folder.getFlagToBeDeleted());
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("dateDeleted"))) {
            values.put("dateDeleted", folder.getDateDeleted());
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("parentFolderID"))) {
            values.put("parentFolderID", folder.getParentId());
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("orderID"))) {
            values.put("orderID", folder.getOrderId());
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("nameReal"))) {
            values.put("nameReal", folder.getName());
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("path"))) {
            // Paths are not stored.
            values.put("path", "");
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("folderFrameColor"))) {
            values.put("folderFrameColor", folder.getFrameColor());
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("folderFillColor"))) {
            values.put("folderFillColor", folder.getFillColor());
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("orderIDFromRearrange"))) {
            values.put("orderIDFromRearrange", folder.getOrderIdFromRearrange());
        }
        // This runs whether or not UUID is requested, so even a partial update gives the in-memory
        // folder a UUID. The UUID is only written when the list selects it.
        if (folder.getUUID() == null || folder.getUUID().isEmpty()) {
            // Generate a new UUID
            folder.setUUID(UUID.randomUUID().toString());
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("UUID"))) {
            values.put("UUID", folder.getUUID());
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("databaseId"))) {
            values.put("databaseId", folder.getDatabaseId());
        }
    }

    /**
     * Removes the row outright, whatever its dateDeleted value. Returns true when a row with that
     * id existed.
     */
    public boolean deleteMediaById(long id) {
        String whereClause = "_id = " + id;
        final int rowsAffected = doDelete("media", whereClause, null);
        return (rowsAffected > 0);
    }

    /**
     * Removes every media row in that folder, soft-deleted ones included. Returns false when the
     * folder held none.
     */
    public boolean deleteMediaByFolderId(long id) {
        String whereClause = "folderID = " + id;
        final int rowsAffected = doDelete("media", whereClause, null);
        return (rowsAffected > 0);
    }

    /**
     * Removes the contained media first, then the folder row. The result reflects only the folder
     * delete, so an empty folder that exists still gives true. Folder rows whose parentFolderID
     * points here are not touched.
     */
    public boolean deleteFolderById(long id) {
        // First delete everything in this folder.
        deleteMediaByFolderId(id);

        // Then delete the folder itself.
        String whereClause = "_id = " + id;
        final int rowsAffected = doDelete("folders", whereClause, null);
        return (rowsAffected > 0);
    }

    /**
     * Filter 0 is DATE_DELETED_FILTER_NONE, so soft-deleted items are found too. Returns null when
     * no row exists or the row cannot be read.
     */
    public MediaItem getMediaItemById(long id) {
        String whereClause = "_id = " + id;
        Cursor cursor =
                doQuery("media", allColumnsForMedia, whereClause, null, null, null, null, 0);

        return getMediaItemFromFirstCursorPositionAndCloseCursor(cursor);
    }

    /**
     * Counts over all rows, soft-deleted ones included, because doRawQuery adds no dateDeleted
     * condition. A null or empty name returns 0 without running a query. The name is bound as an
     * argument, not concatenated.
     */
    public int countMediaWithGivenThumbnailFilename(String thumbNameToSearch) {
        int nrOfMediaItemsHavingTheGivenThumbnailFilename = 0;

        if (Utils.nullOrEmpty(thumbNameToSearch)) {
            return nrOfMediaItemsHavingTheGivenThumbnailFilename;
        }

        String query = "SELECT COUNT(*) FROM media WHERE thumbName = ?";
        String[] arguments = new String[]{thumbNameToSearch};
        // try-with-resources closes the cursor. COUNT(*) always yields one row, so the count check
        // only guards the read.
        try (Cursor cursor = doRawQuery(query, arguments)) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                if (!cursor.isNull(0)) {
                    // Retrieve number of objects
                    nrOfMediaItemsHavingTheGivenThumbnailFilename = cursor.getInt(0);
                }
            }
        }

        return nrOfMediaItemsHavingTheGivenThumbnailFilename;
    }

    public MediaFolder getFolderById(long id) {
        String whereClause = "_id = " + id;
        // No date filter applies here. When no row matches, the caller gets null.
        final Cursor cursor =
                doQuery("folders", allColumnsForFolders, whereClause, null, null, null, null, 0);

        return getFolderFromFirstCursorPositionAndCloseCursor(cursor, true);
    }

    /**
     * Uses the default lookup that sees only folders which are not soft-deleted.
     */
    public MediaFolder findChildFolderByName(String name, long moveToHere) {
        return findChildFolderByName(name, moveToHere, DATE_DELETED_FILTER_NOT_POPULATED);
    }

    /**
     * The same lookup, restricted to soft-deleted folders.
     */
    public MediaFolder findDeletedChildFolderByName(String name, long moveToHere) {
        return findChildFolderByName(name, moveToHere, DATE_DELETED_FILTER_POPULATED);
    }

    /**
     * Matches case-insensitively: the name is lowercased in Java and compared with
     * LOWER(nameReal). The parent id is concatenated and the name is bound. name must not be null.
     * Without ORDER BY, which row comes first when several match is up to SQLite. Returns null on
     * a miss.
     */
    public MediaFolder findChildFolderByName(String name, long moveToHere, int dateDeletedFilter) {
        String whereClause = "LOWER(nameReal) = ? " +
                " AND parentFolderID = " + moveToHere;

        String[] whereArgs = new String[]{
                name.toLowerCase(),
        };

        final Cursor cursor =
                doQuery("folders", allColumnsForFolders, whereClause, whereArgs, null, null, null, dateDeletedFilter);

        return getFolderFromFirstCursorPositionAndCloseCursor(cursor, true);
    }

    /**
     * A null name is searched as an empty string. Filter 0 means soft-deleted items match too.
     */
    public MediaItem findMediaItemByNameAndParentFolderId(String name, long parentFolderId) {
        final String nameLowerCase = ((name == null) ? "" : name).toLowerCase();

        final String whereClause = "LOWER(name)=?"
                + " AND folderID=" + parentFolderId;

        String[] whereArgs = new String[]{
                nameLowerCase,
        };

        final Cursor cursor =
                doQuery("media", allColumnsForMedia, whereClause, whereArgs, null, null, null, 0);

        return getMediaItemFromFirstCursorPositionAndCloseCursor(cursor);
    }

    /**
     * Same where clause as findChildFolderByName, but with filter 0, so soft-deleted folders also
     * match, and only _id is fetched. Returns -1 when no row matches.
     */
    public long findChildFolderIdByName(String name, long moveToHere) {
        // Retrieve ID only.
        String whereClause = "LOWER(nameReal) = ? " +
                " AND parentFolderID = " + moveToHere;

        String[] whereArgs = new String[]{
                name.toLowerCase(),
        };

        long id = -1;
        try (final Cursor cursor =
                     doQuery("folders", new String[]{"_id"}, whereClause, whereArgs, null, null, null, 0)) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                if (!cursor.isNull(0)) {
                    id = cursor.getLong(0);
                }
            }
        }

        return id;
    }

    /**
     * Converts each row in cursor order and skips rows the reader returned as null. The cursor is
     * closed in finally whatever happens. The cursor must not be null, because getCount is called
     * before the null check.
     */
    public ArrayList<MediaItem> getAllMediaItemsFromCursorAndCloseCursor(final Cursor cursor) {
        ArrayList<MediaItem> mediaList = new ArrayList<>();
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // End condition: end of list
                while (!cursor.isAfterLast()) {
                    MediaItem mediaItem = getMediaItemFromCurrentCursorPosition(cursor);
                    if (mediaItem != null) {
                        mediaList.add(mediaItem);
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            // Make sure to close the cursor
            if (cursor != null) {
                cursor.close();
            }
        }

        return mediaList;
    }

    /**
     * The seven-argument doQuery defaults to NOT_POPULATED, so although no where clause is given,
     * soft-deleted items are left out. No ORDER BY is applied.
     */
    public ArrayList<MediaItem> getAllMedia() {
        final Cursor cursor =
                doQuery("media", allColumnsForMedia, null, null, null, null, null);

        return getAllMediaItemsFromCursorAndCloseCursor(cursor);
    }

    /**
     * Retrieves all not deleted media items with a non-empty caption.
     *
     * @return An ArrayList of MediaItems with a non-empty caption.
     */
    public ArrayList<MediaItem> getAllMediaWithCaption() {
        // Both NULL and empty captions are excluded, and so are soft-deleted items through the
        // default filter.
        String whereClause = "caption IS NOT NULL  AND caption <> ''";
        final Cursor cursor =
                doQuery("media", allColumnsForMedia, whereClause, null, null, null, null);
        return getAllMediaItemsFromCursorAndCloseCursor(cursor);
    }

    /**
     * Retrieves all deleted pictures / items sorted by the date they were deleted desc, so that
     * the most recently deleted element is at the top.
     *
     * @return An ArrayList of MediaItems with the deleted pictures / items sorted by the date they
     * were deleted desc.
     */
    public ArrayList<MediaItem> getAllDeletedMediaSortedByDateDeletedDesc() {
        // Items deleted at the same dateDeleted value are ordered by _id descending, so the later
        // insert comes first. The null limit selects the nine-argument overload with an explicit
        // filter.
        final Cursor cursor =
                doQuery("media", allColumnsForMedia, null, null, null, null, "dateDeleted DESC, _id DESC", null, DATE_DELETED_FILTER_POPULATED);

        return getAllMediaItemsFromCursorAndCloseCursor(cursor);
    }

    /**
     * Retrieves the ids of all deleted pictures / items sorted by id ascending.
     *
     * @return An ArrayList of MediaItem ids with the deleted pictures / items
     */
    public ArrayList<Long> getIdsOfAllDeletedMediaItems() {
        // Rows whose _id reads as NULL are skipped. The list is in ascending id order, as the
        // ORDER BY sets.
        ArrayList<Long> listOfMediaItemIds = new ArrayList<>();
        try (final Cursor cursor =
                     doQuery("media", new String[]{"_id"}, null, null, null, null, "_id ASC ", null, DATE_DELETED_FILTER_POPULATED)) {

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // End condition: end of list
                while (!cursor.isAfterLast()) {
                    if (!cursor.isNull(0)) {
                        long currentId = cursor.getLong(0);
                        listOfMediaItemIds.add(currentId);
                    }

                    cursor.moveToNext();
                }
            }
        }

        return listOfMediaItemIds;
    }

    /**
     * Retrieves all media items that can carry tags, i.e. those with a non-empty caption.
     *
     * @return An ArrayList of MediaItems with a non-empty caption.
     */
    public ArrayList<MediaItem> getAllMediaWithTags() {
        // Delegates, so the items that supply tags are exactly the captioned items that are not
        // soft-deleted.
        return getAllMediaWithCaption();
    }


    /**
     * Retrieves all unique tags used in the captions of media items.
     *
     * @param filterSubString Filter passed on to the tag extraction; null for no filter.
     * @return An ArrayList of tags.
     */
    public ArrayList<Tag> getAllUniqueTags(String filterSubString) {
        ArrayList<Tag> listOfTagsWithUsages;
        // TagUtils does the extraction; this passes the item list and the filter on unchanged.
        listOfTagsWithUsages = TagUtils.tagListFromMediaItems(getAllMediaWithTags(), filterSubString);
        return listOfTagsWithUsages;
    }


    /**
     * Retrieves all unique tags used in the captions of media items, without a filter.
     *
     * @return An ArrayList of tags.
     */
    public ArrayList<Tag> getAllUniqueTags() {
        return getAllUniqueTags(null);
    }

    /**
     * Retrieves all pictures / items with empty or null dateImported in the DB.
     *
     * @return An ArrayList of MediaItems with all the pictures / items with empty or null dateImported
     */
    public ArrayList<MediaItem> getAllMediaWithoutDateImported() {
        // withDateDeletedFilter wraps this OR in parentheses, giving "(dateImported IS NULL  OR
        // dateImported = '') AND (dateDeleted IS NULL OR dateDeleted = '')".
        String whereClause = "dateImported IS NULL  OR dateImported = ''";
        final Cursor cursor =
                doQuery("media", allColumnsForMedia, whereClause, null, null, null, null);

        return getAllMediaItemsFromCursorAndCloseCursor(cursor);
    }

    /**
     * Retrieves all media items from the user's own camera whose importThumbPath starts with
     * neither "BitmapFactory.decodeFile" nor "MediaStore.Images.Media.getBitmap".
     *
     * @return An ArrayList of the matching media items.
     */
    public ArrayList<MediaItem> getAllOwnCameraMediaWithThumbnailNotTakenFromRaw() {
        // In SQLite, & binds tighter than =, so the first term tests bit 1: flagImported 3 matches
        // and 2 does not. A NULL importThumbPath makes NOT LIKE yield NULL, so such rows are not
        // returned. SQLite's LIKE ignores ASCII case by default.
        String whereClause =
                "flagImported & 1 = 1 AND importThumbPath NOT LIKE 'BitmapFactory.decodeFile%' AND importThumbPath NOT LIKE 'MediaStore.Images.Media.getBitmap%'";

        final Cursor cursor =
                doQuery("media", allColumnsForMedia, whereClause, null, null, null, null);

        return getAllMediaItemsFromCursorAndCloseCursor(cursor);
    }

    /**
     * Uses a limit of 1 with the same ordering as the full folder listing. Returns null when the
     * folder has no item that is not soft-deleted.
     */
    public MediaItem getFirstMediaItemInFolder(long folderId) {
        ArrayList<MediaItem> items = getAllMediaItemsInSimpleFolder(folderId, 1);
        MediaItem firstItem = null;
        if (items != null && !items.isEmpty()) {
            firstItem = items.get(0);
        }
        return firstItem;
    }

    public ArrayList<MediaItem> getAllMediaItemsInSimpleFolder(long folderId) {
        return getAllMediaItemsInSimpleFolder(folderId, -1);
    }

    // limit: maximum number of items, -1 for no limit.
    public ArrayList<MediaItem> getAllMediaItemsInSimpleFolder(long folderId, int limit) {
        String whereClause = "folderID = " + folderId;
        // Ordered by orderID first, then by dateAdded descending as stored values compare, then by
        // _id descending. For example, two items with orderID 0 and equal dateAdded and ids 5 and
        // 9 come out as 9, then 5.
        String order = "orderID ASC, dateAdded DESC, _id DESC";
        // -1 becomes a null limit, meaning no LIMIT. Passing a String here selects the overload
        // that applies NOT_POPULATED.
        final Cursor cursor = doQuery("media", allColumnsForMedia, whereClause, null, null, null, order, (limit == -1) ? null : String.valueOf(limit));

        return getAllMediaItemsFromCursorAndCloseCursor(cursor);
    }


    public ArrayList<Long> getIdsOfAllMediaItemsInSimpleFolder(long folderId) {
        String whereClause = "folderID = " + folderId;
        ArrayList<Long> listOfMediaItemIds = new ArrayList<>();
        // A null eighth argument resolves to the String-limit overload, so soft-deleted items are
        // excluded.
        try (final Cursor cursor =
                     doQuery("media", new String[]{"_id"}, whereClause, null, null, null, "_id ASC ", null)) {

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // End condition: end of list
                while (!cursor.isAfterLast()) {
                    if (!cursor.isNull(0)) {
                        long currentId = cursor.getLong(0);
                        listOfMediaItemIds.add(currentId);
                    }

                    cursor.moveToNext();
                }
            }
        }

        return listOfMediaItemIds;
    }

    /**
     * The folder counterpart of getAllMediaItemsFromCursorAndCloseCursor: it skips rows that read
     * as null and closes the cursor in finally. The cursor must not be null.
     */
    public ArrayList<MediaFolder> getAllFoldersFromCursorAndCloseCursor(final Cursor cursor) {
        ArrayList<MediaFolder> foldersList = new ArrayList<>();

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // End condition: end of list
                while (!cursor.isAfterLast()) {
                    MediaFolder folder = getFolderFromCurrentCursorPosition(cursor);
                    if (folder != null) {
                        foldersList.add(folder);
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            // Make sure to close the cursor
            if (cursor != null) {
                cursor.close();
            }
        }

        return foldersList;
    }

    /**
     * Sorted by orderID only. Soft-deleted folders are excluded by the default filter.
     */
    public ArrayList<MediaFolder> getAllFolders() {
        String order = "orderID ASC";
        final Cursor cursor =
                doQuery("folders", allColumnsForFolders, null, null, null, null, order);

        return getAllFoldersFromCursorAndCloseCursor(cursor);
    }

    /**
     * Retrieves all folders whose real name matches the given LIKE pattern (ignoring case).
     *
     * @param query           LIKE pattern.
     * @param escapeCharacter Escape character for the pattern, or null for none.
     * @return An ArrayList of MediaFolders whose real name matches the pattern.
     */
    public ArrayList<MediaFolder> getAllFoldersWithNameLike(String query, String escapeCharacter) {
        // A null query is treated as "", which matches only an empty nameReal. Any % or _
        // wildcards must come from the caller.
        final String queryLowerCase = ((query == null) ? "" : query).toLowerCase();

        // For example, the query "Trip%" with escape "\" becomes "LOWER(nameReal) LIKE ? ESCAPE
        // '\'" with the argument "trip%", matching "Trips" and "trip".
        String whereClause = "LOWER(nameReal) LIKE ?" +
                ((escapeCharacter != null) ? " ESCAPE '" + escapeCharacter + "'" : "");

        String[] whereArgs = new String[]{
                queryLowerCase,
        };

        final Cursor cursor =
                doQuery("folders", allColumnsForFolders, whereClause, whereArgs, null, null, "orderID ASC");

        return getAllFoldersFromCursorAndCloseCursor(cursor);
    }

    /**
     * Retrieves all folders with NameReal and Name not matching (ignoring case).
     *
     * @return An ArrayList of folders with NameReal and Name not matching (ignoring case).
     */
    public ArrayList<MediaFolder> getAllFoldersWithNameMismatch() {
        // Rows where either name is NULL compare as NULL and are not returned.
        String whereClause = "LOWER(nameReal) != LOWER(name)";
        String orderBy = "orderID ASC";
        final Cursor cursor =
                doQuery("folders", allColumnsForFolders, whereClause, null, null, null, orderBy);

        return getAllFoldersFromCursorAndCloseCursor(cursor);
    }

    /**
     * Retrieves all folders (without recursion) having parentId as parent.
     *
     * @param parentId Db id of the parent folder; for 0, folders without a parent are included too.
     * @return An ArrayList of all folders (without recursion) having parentId folder as parent folder.
     */
    public ArrayList<MediaFolder> getDirectChildFolders(long parentId) {
        // For parent 0, withDateDeletedFilter wraps the OR in parentheses, so the deleted check
        // covers both alternatives: "(parentFolderID = 0 OR parentFolderID IS NULL ) AND
        // (dateDeleted IS NULL OR dateDeleted = '')".
        String whereClause = "parentFolderID = " + parentId +
                ((parentId == 0L) ? " OR parentFolderID IS NULL " : "");
        String orderBy = "orderID ASC";
        final Cursor cursor =
                doQuery("folders", allColumnsForFolders, whereClause, null, null, null, orderBy);

        return getAllFoldersFromCursorAndCloseCursor(cursor);
    }

    /**
     * Returns at most four children, sorted by orderID, with soft-deleted folders excluded. Unlike
     * getDirectChildFolders, a parent of 0 does not pick up rows whose parentFolderID is NULL.
     */
    public ArrayList<MediaFolder> getFourSubFolders(long parentId) {
        String order = "orderID ASC";
        String whereClause = "parentFolderID=" + parentId;
        Cursor cursor =
                doQuery("folders", allColumnsForFolders, whereClause, null, null, null, order, "4");

        return getAllFoldersFromCursorAndCloseCursor(cursor);
    }

    public ArrayList<MediaFolder> getAllFoldersWithOldDateFormat() {
        String order = "orderID ASC";

        // In LIKE, each '_' matches exactly one character, and '!' is literal because there is no
        // ESCAPE clause. This therefore matches dateAdded values of exactly 16 characters with '!'
        // in the ninth position.
        String whereClause = "dateAdded" +
                " LIKE " + "'" +
                "________" +
                "!" +
                "_______" +
                "'";
        final Cursor cursor =
                doQuery("folders", allColumnsForFolders, whereClause, null, null, null, order);

        return getAllFoldersFromCursorAndCloseCursor(cursor);
    }

    /**
     * Blanks path in every media row, soft-deleted ones included, because doUpdate adds no filter.
     * The context is only null-checked. Returns true when at least one row changed and false for
     * an empty table.
     */
    protected boolean resetPathOfAllMedia(Context context) {
        if (context == null) {
            return false;
        }

        final ContentValues values = new ContentValues();
        values.put("path", "");
        return doUpdate("media", values, null, null) > 0;
    }

    /**
     * The same whole-table update as resetPathOfAllMedia, applied to thumbPath.
     */
    protected boolean resetPathOfAllThumbnails(Context context) {
        if (context == null) {
            return false;
        }

        final ContentValues values = new ContentValues();
        values.put("thumbPath", "");
        return doUpdate("media", values, null, null) > 0;
    }

    // Renames the thumbnails subfolder to .thumbnails in all stored thumbnail paths.
    protected void upgradeToBuild802AndAboveMigrateThumbnailPathOfAllMedia() {
        // The inner REPLACE runs first. For example ".../thumbnails/a.jpg" becomes
        // ".../.thumbnails/a.jpg", and the outer REPLACE applies the same rename to the
        // %2F-encoded form of the path. Rows with a NULL thumbPath stay NULL.
        final String query = "UPDATE media SET " +
                "thumbPath = " +
                "REPLACE(REPLACE(thumbPath, '/thumbnails/', '/.thumbnails/')," +
                "'%2Fthumbnails%2F', '%2F.thumbnails%2F')";

        // Runs on db directly, with no isOpen check or reopen.
        db.execSQL(query);
    }

    /**
     * Writes the selected columns to the row with the item's id. Columns are picked by substring,
     * as for folders, so asking for sizeSavingBySSM also writes size, and asking for
     * orderIDFromRearrange also writes orderID. Returns false for a null context or item, when
     * nothing was selected, or when no row has that id.
     */
    public boolean updateMediaItem(Context context, MediaItem mediaItemToUpdate, String optionalListOfColumnNamesToUpdate) {
        if (context == null) {
            return false;
        }
        if (mediaItemToUpdate == null) {
            return false;
        }

        final long itemId = mediaItemToUpdate.getId();

        ContentValues values = new ContentValues();
        // Only the requested columns are written; all columns if no list is given.
        // Some columns are skipped when the item holds no valid value for them.
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("path"))) {
            values.put("path", ((mediaItemToUpdate.getPath() == null) ? "" : mediaItemToUpdate.getPath()));
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("thumbPath"))) {
            values.put("thumbPath", ((mediaItemToUpdate.getThumbPath() == null) ? "" : mediaItemToUpdate.getThumbPath()));
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("mediaType"))) {
            values.put("mediaType", mediaItemToUpdate.getMediaType());
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("attitudeMark"))) {
            values.put("attitudeMark", mediaItemToUpdate.getAttitudeMark());
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("size"))) {
            values.put("size", mediaItemToUpdate.getSize());
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("mimeType"))) {
            // Unlike createMediaItem, a null mime type is written here as NULL, with no
            // placeholder.
            values.put("mimeType", mediaItemToUpdate.getMimeType());
        }
        // Even when height or width is named in the list, both are skipped while either is -1. A
        // list that names only those columns then ends with empty values and returns false.
        if ((mediaItemToUpdate.getHeight() != -1) &&
                (mediaItemToUpdate.getWidth() != -1)) {
            if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("height"))) {
                values.put("height", mediaItemToUpdate.getHeight());
            }
            if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("width"))) {
                values.put("width", mediaItemToUpdate.getWidth());
            }
        }
        if (mediaItemToUpdate.getOrientation() != -1) {
            if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("orientation"))) {
                values.put("orientation", mediaItemToUpdate.getOrientation());
            }
        }
        if (mediaItemToUpdate.hasValidGeoCoordinates()) {
            if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("latitude"))) {
                values.put("latitude", mediaItemToUpdate.getLatitude());
            }
            if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("longitude"))) {
                values.put("longitude", mediaItemToUpdate.getLongitude());
            }
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("dateAdded"))) {
            values.put("dateAdded", mediaItemToUpdate.getDateAdded());
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("dateDeleted"))) {
            values.put("dateDeleted", mediaItemToUpdate.getDateDeleted());
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("folderID"))) {
            values.put("folderID", mediaItemToUpdate.getParentId());
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("flagImported"))) {
            values.put("flagImported", mediaItemToUpdate.getFlagImported());
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("importSource"))) {
            values.put("importSource", mediaItemToUpdate.getImportSource());
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("importPath"))) {
            values.put("importPath", mediaItemToUpdate.getImportPath());
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("importThumbPath"))) {
            values.put("importThumbPath", mediaItemToUpdate.getImportThumbPath());
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("dateTaken"))) {
            values.put("dateTaken", mediaItemToUpdate.getDateTaken());
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("duration"))) {
            values.put("duration", mediaItemToUpdate.getDuration());
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("orderID"))) {
            values.put("orderID", mediaItemToUpdate.getOrderId());
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("dateImported"))) {
            values.put("dateImported", mediaItemToUpdate.getDateImported());
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("caption"))) {
            values.put("caption", mediaItemToUpdate.getCaption());
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("orderIDFromRearrange"))) {
            values.put("orderIDFromRearrange", mediaItemToUpdate.getOrderIdFromRearrange());
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("copiedFromId"))) {
            // A copiedFromId of 0 is stored as NULL, the same mapping the insert uses.
            values.put("copiedFromId", ((mediaItemToUpdate.getCopiedFromId() == 0L) ? null : mediaItemToUpdate.getCopiedFromId()));
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("recognizedText"))) {
            values.put("recognizedText", mediaItemToUpdate.getRecognizedText());
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("name"))) {
            values.put("name", mediaItemToUpdate.getName());
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("thumbName"))) {
            values.put("thumbName", mediaItemToUpdate.getThumbName());
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("sizeSavingBySSM"))) {
            values.put("sizeSavingBySSM", mediaItemToUpdate.getSizeSavingByStorageSaverMode());
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("localeAddress"))) {
            values.put("localeAddress", mediaItemToUpdate.getLocaleAddress());
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("UUID"))) {
            // No UUID is generated here, unlike for folders, so a null UUID is written as NULL.
            values.put("UUID", mediaItemToUpdate.getUUID());
        }
        if ((optionalListOfColumnNamesToUpdate == null) || (optionalListOfColumnNamesToUpdate.contains("databaseId"))) {
            values.put("databaseId", mediaItemToUpdate.getDatabaseId());
        }

        if (values.size() == 0) {
            // None of the requested column names led to a value being set.
            GAT.SendExceptionEvent(new Exception("No columns selected for update: columnNamesList = " + optionalListOfColumnNamesToUpdate));
            return false;
        }

        String whereClause = "_id = " + itemId;
        final int rowsAffected = doUpdate("media", values, whereClause, null);
        return (rowsAffected > 0);
    }

    /**
     * With true, a miss gives null; with false, a new MediaFolder(0). A row that fails to read
     * also counts as a miss, because the reader returns null for it.
     */
    public MediaFolder getFolderFromFirstCursorPositionAndCloseCursor(final Cursor cursor, boolean returnNullIfNotFoundOtherwiseReturnRoot) {
        MediaFolder folder = getFolderFromFirstCursorPositionAndCloseCursor(cursor);
        if (folder == null && !returnNullIfNotFoundOtherwiseReturnRoot) {
            folder = new MediaFolder(0);
        }
        return folder;
    }

    /**
     * Reads only the first row. Returns null for an empty cursor and closes the cursor on every
     * path.
     */
    public MediaFolder getFolderFromFirstCursorPositionAndCloseCursor(final Cursor cursor) {
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                return getFolderFromCurrentCursorPosition(cursor);
            }
        } finally {
            // Make sure to close the cursor
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Reads the current row by position in allColumnsForFolders order. Numeric NULLs become 0 and
     * text NULLs stay null. Any exception, such as one from a cursor that fetched only _id, is
     * sent with a second event describing the cursor's state, and null is returned. The cursor
     * must be positioned on a row.
     */
    public MediaFolder getFolderFromCurrentCursorPosition(Cursor cursor) {
        MediaFolder mediaFolder = new MediaFolder(0);
        try {
            mediaFolder.setId((cursor.isNull(0) ? 0 : cursor.getLong(0)));
            mediaFolder.setDateAdded(cursor.getString(1));
            mediaFolder.setIdStandard((cursor.isNull(2) ? 0 : cursor.getInt(2)));
            mediaFolder.setFlagCanBeDeleted((cursor.isNull(3) ? 0 : cursor.getInt(3)));
            mediaFolder.setEmoji(cursor.getString(4));
            mediaFolder.setDisplayName(cursor.getString(5));
            mediaFolder.setIcon(cursor.getString(6));
            mediaFolder.setPrevFolderId((cursor.isNull(7) ? 0 : cursor.getInt(7)));
            mediaFolder.setNextFolderId((cursor.isNull(8) ? 0 : cursor.getInt(8)));
            mediaFolder.setFlagToBeDeleted((cursor.isNull(9) ? 0 : cursor.getInt(9)));
            mediaFolder.setDateDeleted(cursor.getString(10));
            mediaFolder.setParentId((cursor.isNull(11) ? 0L : cursor.getLong(11)));
            mediaFolder.setOrderId((cursor.isNull(12) ? 0 : cursor.getInt(12)));
            mediaFolder.setName(cursor.getString(13));
            mediaFolder.setPath(cursor.getString(14));
            mediaFolder.setFrameColor(cursor.getString(15));
            mediaFolder.setFillColor(cursor.getString(16));
            mediaFolder.setOrderIdFromRearrange((cursor.isNull(17) ? 0 : cursor.getInt(17)));
            mediaFolder.setUUID(cursor.getString(18));
            mediaFolder.setDatabaseId(cursor.getString(19));
        } catch (Exception ex) {
            GAT.SendExceptionEvent(ex);
            GAT.SendExceptionEvent(new Exception("Cursor status: (cursor.getCount() > 0)=" + (cursor.getCount() > 0) + ", !cursor.isClosed()=" + (!cursor.isClosed()) + ", !cursor.isAfterLast()=" + (!cursor.isAfterLast())));
            // The row cannot be read; callers skip null results.
            return null;
        }

        return mediaFolder;
    }

    /**
     * Reads only the first row. Returns null for an empty cursor and closes the cursor on every
     * path.
     */
    public MediaItem getMediaItemFromFirstCursorPositionAndCloseCursor(final Cursor cursor) {
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                return getMediaItemFromCurrentCursorPosition(cursor);
            }
        } finally {
            // Make sure to close the cursor
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Reads the current row by position in allColumnsForMedia order. Numeric NULLs become 0,
     * except flagImported, which becomes -1. Latitude and longitude are read with getFloat, so
     * they come back at float precision. Any exception is reported with the cursor's state, and
     * null is returned.
     */
    public MediaItem getMediaItemFromCurrentCursorPosition(Cursor cursor) {
        final MediaItem mediaItem = new MediaItem();
        try {
            mediaItem.setId((cursor.isNull(0) ? 0 : cursor.getLong(0)));
            mediaItem.setPath(cursor.getString(1));
            mediaItem.setThumbPath(cursor.getString(2));
            mediaItem.setMediaType((cursor.isNull(3) ? 0 : cursor.getInt(3)));
            mediaItem.setAttitudeMark((cursor.isNull(4) ? 0 : cursor.getInt(4)));
            mediaItem.setSize((cursor.isNull(5) ? 0 : cursor.getLong(5)));
            mediaItem.setMimeType(cursor.getString(6));
            mediaItem.setHeight((cursor.isNull(7) ? 0 : cursor.getInt(7)));
            mediaItem.setWidth((cursor.isNull(8) ? 0 : cursor.getInt(8)));
            mediaItem.setOrientation((cursor.isNull(9) ? 0 : cursor.getInt(9)));
            mediaItem.setLatitude((cursor.isNull(10) ? 0.0F : cursor.getFloat(10)));
            mediaItem.setLongitude((cursor.isNull(11) ? 0.0F : cursor.getFloat(11)));
            mediaItem.setDateAdded(cursor.getString(12));
            mediaItem.setDateDeleted(cursor.getString(13));
            mediaItem.setParentId((cursor.isNull(14) ? 0L : cursor.getLong(14)));
            mediaItem.setFlagImported((cursor.isNull(15) ? -1 : cursor.getInt(15)));
            mediaItem.setImportSource(cursor.getString(16));
            mediaItem.setImportPath(cursor.getString(17));
            mediaItem.setImportThumbPath(cursor.getString(18));
            mediaItem.setDateTaken(cursor.getString(19));
            mediaItem.setDuration(cursor.isNull(20) ? 0 : cursor.getInt(20));
            mediaItem.setOrderId((cursor.isNull(21) ? 0 : cursor.getInt(21)));
            mediaItem.setDateImported(cursor.getString(22));
            mediaItem.setCaption(cursor.getString(23));
            mediaItem.setOrderIdFromRearrange((cursor.isNull(24) ? 0 : cursor.getInt(24)));
            mediaItem.setCopiedFromId((cursor.isNull(25) ? 0L : cursor.getLong(25)));
            mediaItem.setRecognizedText(cursor.getString(26));
            mediaItem.setName(cursor.getString(27));
            mediaItem.setThumbName(cursor.getString(28));
            mediaItem.setSizeSavingByStorageSaverMode(cursor.isNull(29) ? 0 : cursor.getLong(29));
            mediaItem.setLocaleAddress(cursor.getString(30));
            mediaItem.setUUID(cursor.getString(31));
            mediaItem.setDatabaseId(cursor.getString(32));
            // Clears the change marks left by the setters above, so a freshly read item counts as
            // unchanged.
            mediaItem.resetChangedFlags();
        } catch (Exception ex) {
            GAT.SendExceptionEvent(ex);
            GAT.SendExceptionEvent(new Exception("Cursor status: (cursor.getCount() > 0)=" + (cursor.getCount() > 0) + ", !cursor.isClosed()=" + (!cursor.isClosed()) + ", !cursor.isAfterLast()=" + (!cursor.isAfterLast())));

            // The row cannot be read; callers skip null results.
            return null;
        }

        return mediaItem;
    }

    /**
     * Returns MAX(orderID) for media in one folder or for child folders of one parent. A parentId
     * of 0 or less drops the where clause, so the whole table counts. Filter 0 means soft-deleted
     * rows count too. Returns 0 when the table or parent has no rows, since MAX then reads as
     * NULL, and also on any exception.
     */
    public int getMaxOrderId(DBItem.DBItemType type, long parentId) {
        String table = "media";
        DBItem.DBItemType thisIsForFolders = DBItem.DBItemType.Folder;
        String columnNameOfParentIdOfTmpDBItem = "folderID";

        if (type == thisIsForFolders) {
            table = "folders";
            columnNameOfParentIdOfTmpDBItem = "parentFolderID";
        }

        int maxOrderId = 0;
        try {
            String orderID = "orderID";
            String maxOrderIdString = "MAX(" + orderID + ")";
            String whereClause = null;
            String[] whereValues = null;
            // The parent id is bound as a string argument rather than concatenated.
            if (parentId > 0L) {
                whereValues = new String[]{String.valueOf(parentId)};
                whereClause = columnNameOfParentIdOfTmpDBItem + " = ?";
            }
            try (final Cursor cursor = doQuery(table, new String[]{maxOrderIdString}, whereClause, whereValues, null, null, null, 0)) {
                if (cursor.getCount() > 0) {
                    //Jump to the first object of the result set.
                    cursor.moveToFirst();

                    if (!cursor.isNull(0)) {
                        maxOrderId = cursor.getInt(0);
                    }
                }
            }
        } catch (Exception ex) {
            GAT.SendExceptionEvent(ex);
        }

        return maxOrderId;
    }

    /**
     * With no folder or type condition, this counts every media row, soft-deleted ones included.
     */
    public int countAllMediaItems() {
        return countAllMediaItemsInSimpleFolder(-1L, -1);
    }

    /**
     * Builds a COUNT with optional conditions: a folder above 0 adds folderID, and a specificType
     * above -1 adds mediaType. For example, (5, 2) gives "SELECT COUNT(*) FROM media WHERE
     * folderID = ? AND mediaType = ?" with ["5","2"], and (0, -1) counts the whole table. No
     * dateDeleted condition applies.
     */
    public int countAllMediaItemsInSimpleFolder(long folder, int specificType) {
        StringBuilder query = new StringBuilder("SELECT COUNT(*) FROM ").append("media");

        if (folder > 0 || specificType != -1) {
            query.append(" WHERE ");
        }

        if (folder > 0) {
            query.append("folderID")
                    .append(" = ")
                    .append("?");
        }

        if (specificType > -1) {
            if (folder > 0) {
                query.append(" AND ");
            }

            query.append("mediaType")
                    .append(" = ")
                    .append("?");
        }

        int nrOfMediaItemsInFolder = 0;
        // The argument array must match the placeholders in both number and order, so it follows
        // the same folder-then-type tests as the query.
        String[] arguments = (folder > 0 && specificType != -1) ? new String[]{String.valueOf(folder), String.valueOf(specificType)} : (folder > 0) ? new String[]{String.valueOf(folder)} : (specificType > -1) ? new String[]{String.valueOf(specificType)} : null;
        try (Cursor cursor = doRawQuery(query.toString(), arguments)) {
            //Verify that cursor has objects in it.
            if (cursor.getCount() > 0) {
                //Jump to the first object of the result set.
                cursor.moveToFirst();

                if (!cursor.isNull(0)) {
                    // Retrieve number of objects
                    nrOfMediaItemsInFolder = cursor.getInt(0);
                }
            }
        }

        return nrOfMediaItemsInFolder;
    }

    /**
     * Returns -1 when no row has that id and 0 when the row's folderID is NULL. The dateDeleted
     * value is not considered.
     */
    public long getParentIdOfMediaItemById(long mediaItemId) {
        long parentId = -1;

        String query = "SELECT folderID FROM media WHERE _id = ?";
        String[] arguments = new String[]{String.valueOf(mediaItemId)};
        try (Cursor cursor = doRawQuery(query, arguments)) {
            //Verify that cursor has objects in it.
            if (cursor.getCount() > 0) {
                //Jump to the first object of the result set.
                cursor.moveToFirst();

                parentId = cursor.isNull(0) ? 0 : cursor.getLong(0);
            }
        }

        return parentId;
    }

    /**
     * Runs one aggregate query over a folder, or over the whole table when folder is 0 or less,
     * with soft-deleted rows included. For example, rows (size 100, flag 2, saving 40), (50, 1,
     * 10) and (30, -1, 5) give 3 items, 180 bytes, 1 storage-saver item, 40 bytes saved, and
     * storageSaverMode true.
     */
    public MediaItemSize getSizeOfMediaItemsInSimpleFolder(long folder) {
        final MediaItemSize retval = new MediaItemSize();

        StringBuilder query = new StringBuilder("SELECT COUNT(*),")
                .append("SUM(size),")
                .append("SUM(CASE WHEN flagImported <> -1 AND flagImported & 2 = 2 THEN 1 ELSE 0 END),")
                .append("SUM(CASE WHEN flagImported <> -1 AND flagImported & 2 = 2 THEN sizeSavingBySSM ELSE 0 END)")
                .append(" FROM media");

        if (folder > 0) {
            query.append(" WHERE ");
        }

        if (folder > 0) {
            query.append("folderID")
                    .append(" = ")
                    .append("?");
        }

        String[] arguments = (folder > 0) ? new String[]{String.valueOf(folder)} : null;
        try (Cursor cursor = doRawQuery(query.toString(), arguments)) {
            //Verify that cursor has objects in it.
            if (cursor.getCount() > 0) {
                //Jump to the first object of the result set.
                cursor.moveToFirst();

                // SUM returns NULL when no row matches; these reads map that to 0.
                retval.numberOfMediaItems = cursor.isNull(0) ? 0 : cursor.getInt(0);
                retval.sizeInBytes = cursor.isNull(1) ? 0 : cursor.getLong(1);
                retval.numberOfMediaItemsWithStorageSaverMode = cursor.isNull(2) ? 0 : cursor.getInt(2);

                // The bytes saved are read only when at least one item qualifies, and
                // storageSaverMode is set only when that sum is positive.
                if (retval.numberOfMediaItemsWithStorageSaverMode > 0) {
                    retval.bytesSavedByStorageSaverMode = cursor.isNull(3) ? 0 : cursor.getLong(3);
                    if (retval.bytesSavedByStorageSaverMode > 0) {
                        retval.storageSaverMode = true;
                    }
                }
            }
        }

        return retval;
    }


    /**
     * Unlike the media count, a parentFolder of 0 is a real condition (parentFolderID = 0), and
     * only -1 removes it, so rows with a NULL parent are not counted for 0. A specificType above
     * -1 filters on idStandard. For example, (3, -1) gives "SELECT COUNT(*) FROM folders WHERE
     * parentFolderID = ?" with ["3"]. Soft-deleted folders count.
     */
    public int countAllSubFoldersOfType(long parentFolder, int specificType) {
        StringBuilder query = new StringBuilder("SELECT COUNT(*) FROM ").append("folders");

        boolean criterionAdded = false;
        if (parentFolder != -1) {
            query.append(" WHERE ")
                    .append("parentFolderID")
                    .append(" = ")
                    .append("?");
            criterionAdded = true;
        }


        if (specificType > -1) {
            if (!criterionAdded) {
                query.append(" WHERE ");
            } else {
                query.append(" AND ");
            }
            query.append("idStandard")
                    .append(" = ")
                    .append("?");
        }

        int nrOfSubFolders = 0;
        String[] arguments = (parentFolder != -1 && specificType > -1) ? new String[]{String.valueOf(parentFolder), String.valueOf(specificType)} : (parentFolder != -1) ? new String[]{String.valueOf(parentFolder)} : (specificType > -1) ? new String[]{String.valueOf(specificType)} : null;
        try (Cursor cursor = doRawQuery(query.toString(), arguments)) {
            //Verify that cursor has objects in it.
            if (cursor.getCount() > 0) {
                //Jump to the first object of the result set.
                cursor.moveToFirst();

                if (!cursor.isNull(0)) {
                    // Retrieve number of objects
                    nrOfSubFolders = cursor.getInt(0);
                }
            }
        }

        return nrOfSubFolders;
    }

    /**
     * Both arguments are -1, so this counts every folder row.
     */
    public int countAllFolders() {
        return countAllSubFoldersOfType(-1, -1);
    }

    /**
     * Combines the given where clause with a condition on the <b>dateDeleted</b> column.
     * <p>
     * Possible values are:
     * <ul>
     *   <li>0 No condition on dateDeleted</li>
     *   <li>1 Only rows where dateDeleted is set</li>
     *   <li>2 Only rows where dateDeleted is not set</li>
     * </ul>
     *
     * @param oDateDeletedFilter Current possible values: 0, 1, and 2.
     */
    private String withDateDeletedFilter(final String oWhereClause, final int oDateDeletedFilter) {
        if (oDateDeletedFilter == DATE_DELETED_FILTER_NONE) {
            return oWhereClause;
        }

        // Any value other than 0 or 1 falls to the else branch and acts as NOT_POPULATED.
        final String dateDeletedDbWhereClause;
        if (oDateDeletedFilter == DATE_DELETED_FILTER_POPULATED) {
            final String parenthesesIsForSafety =
                    "("
                            + "dateDeleted IS NOT NULL"
                            + " AND "
                            + "dateDeleted <> ''"
                            + ")";
            dateDeletedDbWhereClause = parenthesesIsForSafety;
        } else {
            final String parenthesesIsForSafety = "("
                    + "dateDeleted IS NULL"
                    + " OR "
                    + "dateDeleted = ''"
                    + ")";
            dateDeletedDbWhereClause = parenthesesIsForSafety;
        }

        // A null or empty clause gives the date condition alone. For example, getAllMedia ends up
        // with "(dateDeleted IS NULL OR dateDeleted = '')".
        if (Utils.nullOrEmpty(oWhereClause)) {
            return dateDeletedDbWhereClause;
        }

        // The wrap is needed because AND binds tighter than OR. Without it, "parentFolderID = 0 OR
        // parentFolderID IS NULL AND ..." would apply the date condition only to the second
        // alternative.
        final String oWhereClauseParenthesesIsForSafety =
                "(" + oWhereClause + ")";
        return oWhereClauseParenthesesIsForSafety + " AND " + dateDeletedDbWhereClause;
    }

    /**
     * Adds no dateDeleted condition. The caller owns the returned cursor and must close it.
     */
    public Cursor doRawQuery(String query, String[] arguments) {
        // Make sure the database is open.
        if (!isOpen()) {
            open();
        }

        return db.rawQuery(query, arguments);
    }

    /**
     * Overload with a limit and the default NOT_POPULATED filter. Passing an int as the eighth
     * argument selects the filter overload instead; a null resolves here, because an int cannot be
     * null.
     */
    public Cursor doQuery(String table, String[] columns, String whereClause, String[] whereArgs, String groupBy, String having,
                          String orderBy, String limit) {
        return doQuery(table, columns, whereClause, whereArgs, groupBy, having, orderBy, limit, DATE_DELETED_FILTER_NOT_POPULATED);
    }

    /**
     * The path every filtered query with a limit takes: reopen if needed, merge the date condition
     * into the where clause, then call SQLiteDatabase.query. whereArgs bind only the placeholders
     * in the caller's clause, because the date condition has none.
     */
    public Cursor doQuery(String table, String[] columns, String whereClause, String[] whereArgs, String groupBy, String having,
                          String orderBy, String limit, int dateDeletedFilter) {
        // Make sure the database is open.
        if (!isOpen()) {
            open();
        }

        final String newWhereClause = withDateDeletedFilter(whereClause, dateDeletedFilter);
        return db.query(table, columns, newWhereClause, whereArgs, groupBy, having, orderBy, limit);
    }

    /**
     * No limit, with the default NOT_POPULATED filter.
     */
    public Cursor doQuery(String table, String[] columns, String whereClause, String[] whereArgs, String groupBy, String having,
                          String orderBy) {
        return doQuery(table, columns, whereClause, whereArgs, groupBy, having, orderBy, DATE_DELETED_FILTER_NOT_POPULATED);
    }

    /**
     * No limit, with the caller's filter. For example, passing 0 searches soft-deleted and live
     * rows alike.
     */
    public Cursor doQuery(String table, String[] columns, String whereClause, String[] whereArgs, String groupBy, String having,
                          String orderBy, int dateDeletedFilter) {
        // Make sure the database is open.
        if (!isOpen()) {
            open();
        }

        final String newWhereClause = withDateDeletedFilter(whereClause, dateDeletedFilter);
        return db.query(table, columns, newWhereClause, whereArgs, groupBy, having, orderBy);
    }

    /**
     * Adds no dateDeleted condition. A null where clause updates every row. Returns the number of
     * rows changed.
     */
    public int doUpdate(String table, ContentValues values, String whereClause, String[] whereArgs) {
        // Make sure the database is open.
        if (!isOpen()) {
            open();
        }

        return db.update(table, values, whereClause, whereArgs);
    }

    /**
     * Adds no dateDeleted condition, so it removes soft-deleted rows as well. Returns the number
     * of rows removed.
     */
    public int doDelete(String table, String whereClause, String[] whereArgs) {
        // Make sure the database is open.
        if (!isOpen()) {
            open();
        }

        return db.delete(table, whereClause, whereArgs);
    }

    /**
     * insertOrThrow raises SQLException on failures such as constraint violations. Here it is
     * caught, reported together with the values, and turned into -1, so callers check a single
     * sentinel. Other exception types propagate.
     */
    public long doInsert(String table, String nullColumnHack, ContentValues values) {
        // Make sure the database is open.
        if (!isOpen()) {
            open();
        }

        try {
            return db.insertOrThrow(table, nullColumnHack, values);
        } catch (SQLException ex) {
            GAT.SendExceptionEvent(ex);
            try {
                GAT.SendExceptionEvent(new Exception("Insert exception record values: " + values.toString()));
            } catch (Exception ex2) {
                GAT.SendExceptionEvent(ex2);
            }
        }

        return -1;
    }

    /**
     * Call in this order: begin, do the work, mark successful, then end, usually in a finally
     * block. Under Android's SQLiteDatabase, ending without marking successful rolls the work
     * back.
     */
    public void doBeginTransaction() {
        // Make sure the database is open.
        if (!isOpen()) {
            open();
        }

        db.beginTransaction();
    }

    public void doSetTransactionSuccessful() {
        // Make sure the database is open.
        if (!isOpen()) {
            open();
        }

        db.setTransactionSuccessful();
    }

    public void doEndTransaction() {
        // Make sure the database is open.
        if (!isOpen()) {
            open();
        }

        db.endTransaction();
    }

    /**
     * Holds one step of an incremental media search. cursorCount is the number of candidate rows
     * after afterId, nextId is the id of the first match or -1, and progressCount is the number of
     * rows examined. getIdOfNextMediaItemFromFilter fills it.
     */
    public static class MediaItemFilterCursor {
        private MediaItemFilterIF filter;
        private int cursorCount;
        private long nextId;
        private int progressCount;

        public MediaItemFilterCursor(MediaItemFilterIF filter) {
            setFilter(filter);
            setCursorCount(0);
            setNextId(-1L);
            setProgressCount(0);
        }

        public MediaItemFilterCursor() {
            this(new MediaItemFilterIF());
        }

        /**
         * Builds a new MediaItemFilterIF from the source's value() and getAfterId(), so the copy
         * does not share the filter object. copyMe and its filter must be non-null.
         */
        public MediaItemFilterCursor(MediaItemFilterCursor copyMe) {
            setFilter(new MediaItemFilterIF(copyMe.getFilter().value(), copyMe.getFilter().getAfterId()));
            setCursorCount(copyMe.getCursorCount());
            setNextId(copyMe.getNextId());
            setProgressCount(copyMe.getProgressCount());
        }

        public MediaItemFilterIF getFilter() {
            return filter;
        }

        public int getCursorCount() {
            return cursorCount;
        }

        public long getNextId() {
            return nextId;
        }

        public int getProgressCount() {
            return progressCount;
        }

        public void setFilter(MediaItemFilterIF filter) {
            this.filter = filter;
        }

        public void setCursorCount(int cursorCount) {
            this.cursorCount = cursorCount;
        }

        public void setNextId(long nextId) {
            this.nextId = nextId;
        }

        public void setProgressCount(int progressCount) {
            this.progressCount = progressCount;
        }

        public void incrementProgressCount() {
            incrementProgressCount(1);
        }

        /**
         * Accepts any delta with no bounds check, so a negative value lowers the count.
         */
        public void incrementProgressCount(int delta) {
            progressCount += delta;
        }
    }

    /**
     * The folder counterpart of MediaItemFilterCursor; getIdOfNextMediaFolderFromFilter fills it.
     */
    public static class MediaFolderFilterCursor {
        private MediaFolderFilterIF filter;
        private int cursorCount;
        private long nextId;
        private int progressCount;

        public MediaFolderFilterCursor(MediaFolderFilterIF filter) {
            setFilter(filter);
            setCursorCount(0);
            setNextId(-1L);
            setProgressCount(0);
        }

        public MediaFolderFilterCursor() {
            this(new MediaFolderFilterIF());
        }

        /**
         * Like the media copy, it builds a fresh MediaFolderFilterIF from the source's value() and
         * getAfterId().
         */
        public MediaFolderFilterCursor(MediaFolderFilterCursor copyMe) {
            setFilter(new MediaFolderFilterIF(copyMe.getFilter().value(), copyMe.getFilter().getAfterId()));
            setCursorCount(copyMe.getCursorCount());
            setNextId(copyMe.getNextId());
            setProgressCount(copyMe.getProgressCount());
        }

        public MediaFolderFilterIF getFilter() {
            return filter;
        }

        public int getCursorCount() {
            return cursorCount;
        }

        public long getNextId() {
            return nextId;
        }

        public int getProgressCount() {
            return progressCount;
        }

        public void setFilter(MediaFolderFilterIF filter) {
            this.filter = filter;
        }

        public void setCursorCount(int cursorCount) {
            this.cursorCount = cursorCount;
        }

        public void setNextId(long nextId) {
            this.nextId = nextId;
        }

        public void setProgressCount(int progressCount) {
            this.progressCount = progressCount;
        }

        public void incrementProgressCount() {
            incrementProgressCount(1);
        }

        public void incrementProgressCount(int delta) {
            progressCount += delta;
        }
    }

    /**
     * Scans media rows with an id above the filter's afterId in ascending id order and stops at
     * the first row that matches. For example, with afterId 10 and rows 11, 12 and 13, where only
     * 12 matches, the result has count 3, progress 2 and nextId 12. If afterId() is false, nothing
     * is queried and the result keeps count 0 and nextId -1. The result holds oFilter itself,
     * which must be non-null.
     */
    public MediaItemFilterCursor getIdOfNextMediaItemFromFilter(MediaItemFilterIF oFilter) {
        final MediaItemFilterCursor retval = new MediaItemFilterCursor(oFilter);

        // Choose between deleted and not deleted items.
        final int dateDeletedFilter;
        if (oFilter.deletedTooLongAgo()) {
            dateDeletedFilter = DATE_DELETED_FILTER_POPULATED;
        } else {
            dateDeletedFilter = DATE_DELETED_FILTER_NOT_POPULATED;
        }

        if (oFilter.afterId()) {
            // Only items with an id greater than afterId are considered.
            String whereClause = "_id > " + oFilter.getAfterId();

            // Every remaining row is loaded with all columns and no limit; the break only stops
            // the conversion loop.
            try (final Cursor cursor =
                         doQuery("media", allColumnsForMedia, whereClause, null, null,
                                 null, "_id ASC", dateDeletedFilter)) {

                if (cursor.getCount() > 0) {
                    // Total number of candidate rows.
                    retval.setCursorCount(cursor.getCount());

                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        MediaItem mediaItem = getMediaItemFromCurrentCursorPosition(cursor);
                        if (mediaItem != null) {
                            // Found another dbItem to be tested: Count it.
                            retval.incrementProgressCount();

                            if (mediaItem.matches(oFilter)) {
                                // Return id of next hit.
                                retval.setNextId(mediaItem.getId());
                                break;
                            }
                        }
                        cursor.moveToNext();
                    }
                }
            }
        }

        return retval;
    }

    /**
     * Collects the matching items among the rows after afterId, in ascending id order. The limit
     * caps the rows fetched, not the hits. For example, with 10 needed and 10 rows fetched of
     * which 3 match, the block holds 3 items and nextId is the last of those ids. A
     * numberOfNeededHits of -1 means no limit. nextId is -1 when nothing matched. Returns null
     * when afterId() is false.
     */
    public BlockOfObjectsToTraverse<MediaItem> getBlockOfLocationMediaItemsWithFilter(MediaItemFilterIF oFilter, int numberOfNeededHits) {
        if (oFilter.afterId()) {
            final ArrayList<MediaItem> oHits = new ArrayList<>();

            // Choose between deleted and not deleted items.
            final int dateDeletedFilter;
            if (oFilter.deletedTooLongAgo()) {
                dateDeletedFilter = DATE_DELETED_FILTER_POPULATED;
            } else {
                dateDeletedFilter = DATE_DELETED_FILTER_NOT_POPULATED;
            }

            // Only items with an id greater than afterId are considered.
            String whereClause = "_id > " + oFilter.getAfterId();
            long nextId = -1L;
            try (final Cursor cursor =
                         doQuery("media", allColumnsForMedia, whereClause, null, null, null, "_id ASC", ((numberOfNeededHits != -1) ? String.valueOf(numberOfNeededHits) : null), dateDeletedFilter)) {

                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        MediaItem mediaItemFromCurrentCursorPosition = getMediaItemFromCurrentCursorPosition(cursor);
                        if (mediaItemFromCurrentCursorPosition != null) {
                            if (mediaItemFromCurrentCursorPosition.matches(oFilter)) {
                                // Keep track of the current dbItem
                                oHits.add(mediaItemFromCurrentCursorPosition);

                                // Remember id of the last hit.
                                nextId = mediaItemFromCurrentCursorPosition.getId();
                            }
                        }

                        cursor.moveToNext();
                    }
                }
            }

            return new BlockOfObjectsToTraverse<>(nextId, oHits);
        }
        return null;
    }

    /**
     * Mirrors getIdOfNextMediaItemFromFilter for folders. The filter's softDeleted() decides
     * whether only soft-deleted or only live folders are scanned. The cursor is returned with
     * nextId -1 when afterId() is false or no folder matches.
     */
    public MediaFolderFilterCursor getIdOfNextMediaFolderFromFilter(MediaFolderFilterIF oFilter) {
        final MediaFolderFilterCursor retval = new MediaFolderFilterCursor(oFilter);

        // Choose between deleted and not deleted folders.
        final int dateDeletedFilter;
        if (oFilter.softDeleted()) {
            dateDeletedFilter = DATE_DELETED_FILTER_POPULATED;
        } else {
            dateDeletedFilter = DATE_DELETED_FILTER_NOT_POPULATED;
        }

        if (oFilter.afterId()) {
            // Only folders with an id greater than afterId are considered.
            String whereClause = "_id > " + oFilter.getAfterId();

            try (final Cursor cursor =
                         doQuery("folders", allColumnsForFolders, whereClause, null, null, null, "_id ASC", dateDeletedFilter)) {

                if (cursor.getCount() > 0) {
                    // Total number of candidate rows.
                    retval.setCursorCount(cursor.getCount());

                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        MediaFolder mediaFolder = getFolderFromCurrentCursorPosition(cursor);
                        if (mediaFolder != null) {
                            // Found another dbItem to be tested: Count it.
                            retval.incrementProgressCount();

                            if (mediaFolder.matches(oFilter)) {
                                // Return id of next hit.
                                retval.setNextId(mediaFolder.getId());
                                break;
                            }
                        }
                        cursor.moveToNext();
                    }
                }
            }
        }

        return retval;
    }
}
