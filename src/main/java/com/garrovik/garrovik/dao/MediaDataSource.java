/*
 * Stores and reads media items and folders in a local SQLite database through one shared, lazily
 * opened instance, and mirrors media metadata changes to per-folder CSV files. Every read and
 * write goes through the do* helpers, which reopen the database when it has been closed, so
 * callers never need to call open themselves. Rows are turned into model objects by CursorToMedia
 * and cursorToFolder, which read columns by position, so the column arrays and those index lists
 * must stay in the same order. Two static flags, shared across the process, decide whether
 * metadata is written to CSV after single inserts and updates or deferred to a later bulk write.
 */
package com.garrovik.garrovik.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.garrovik.garrovik.helper.CSVUtils;
import com.garrovik.garrovik.helper.Const;
import com.garrovik.garrovik.helper.MediaOpenHelper;
import com.garrovik.garrovik.helper.TagUtils;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.models.MediaFolder;
import com.garrovik.garrovik.models.MediaItem;
import com.garrovik.garrovik.models.Tag;
import com.garrovik.garrovik.utils.GAT;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Process-wide singleton: getInstance creates it on the first call that has a non-null context,
 * and the same object with its single SQLiteDatabase handle is then shared by every caller.
 */
public class MediaDataSource {
    /**
     * Stays null until getInstance is called with a non-null context; later calls can pass null
     * and still receive the existing instance.
     */
    private static MediaDataSource instance;
    // Database fields
    private SQLiteDatabase db;
    /**
     * Owns the database file; close() closes it, and the next do* call reopens it through open().
     */
    private final MediaOpenHelper dbHelper;
    /**
     * The positions in this array are the indices CursorToMedia reads: _id is 0 and recognizedText
     * is 26. Insert a new column only at the end, or shift every index there to match.
     */
    private final String[] allColumnsForMedia = { "_id",
            "path", "thumbPath", "mediaType",
            "attitudeMark", "size",
            "mimeType", "height", "width",
            "orientation", "latitude", "longitude",
            "dateAdded", "dateDeleted",
            "folderID", "flagImported",
            "importSource", "importPath",
            "importThumbPath", "dateTaken",
            "duration", "orderID",
            "dateImported", "caption",
            "orderIDFromRearrange", "copiedFromId",
            "recognizedText"
    };
    /**
     * Projection used when only ids are needed, so getIdsOfAllMediaItemsInFolder does not load
     * whole rows.
     */
    private final String[] columnsIdOnlyForMedia = { "_id" };
    /**
     * The positions in this array are the indices cursorToFolder reads: _id is 0 and
     * orderIDFromRearrange is 17. Keep the two in step.
     */
    private final String[] allColumnsForFolders = { "_id",
            "dateAdded", "idStandard",
            "flagCanBeDeleted", "emoji",
            "name", "icon",
            "prevFolderID", "nextFolderID",
            "flagToBeDeleted", "dateDeleted",
            "parentFolderID", "orderID",
            "nameReal", "path",
            "folderFrameColor", "folderFillColor",
            "orderIDFromRearrange"
    };

    /**
     * Newest rows come first; _id breaks ties between rows with the same dateAdded, so the order
     * of equal dates stays stable from one query to the next.
     */
    private static final String DEFAULT_SORT_ORDER = "dateAdded DESC, _id DESC";

    public static final String IMPORT_SOURCE_GARROVIK_OS_CAMERA = "Garrovik OS Camera";
    public static final String IMPORT_SOURCE_GARROVIK_FAST_CAMERA = "Garrovik Fast Camera";
    public static final String IMPORT_SOURCE_GARROVIK_OS_CAMERA_ON_DESTROY = "Garrovik OS Camera OnDestroy";
    public static final int FLAG_IMPORTED_MEDIA_SOURCE_IS_OWN_APP = 1;
    public static final int FLAG_IMPORTED_MEDIA_EDITED_IN_OWN_APP = 16;

    /**
     * When false, createMedia and trackMediaMetadataChanges skip the CSV write.
     * trackMediaMetadataChanges then leaves the item's changed flags set, so a later write can
     * still see them.
     */
    private static boolean writingMediaMetaAllowedForCSV = true;

    /**
     * Set true while many items are changed in a row. Per-item CSV writes are skipped until
     * NotifyAboutEndOfMassUpdateOfMediaItems resets it, and the bulk writer also checks it.
     */
    private static boolean massUpdateOfMediaItemsIsInProgress = false;

    public static void SuppressWritingMediaMetaForCSV() {
        writingMediaMetaAllowedForCSV = false;
    }
    public static void EnableWritingMediaMetaForCSV() {writingMediaMetaAllowedForCSV = true;}
    public static boolean IsWritingMediaMetaAllowedForCSV() {return writingMediaMetaAllowedForCSV;}

    /**
     * Call the end method before trackMediaListMetadataChangesAfterMassUpdateOfMediaItems, because
     * that method writes nothing while this flag is still set.
     */
    public static void NotifyAboutStartOfMassUpdateOfMediaItems() {massUpdateOfMediaItemsIsInProgress = true;}
    public static void NotifyAboutEndOfMassUpdateOfMediaItems() {massUpdateOfMediaItemsIsInProgress = false;}
    public static boolean NoMassUpdateOfMediaItemsIsInProgress() {return !massUpdateOfMediaItemsIsInProgress;}

    /**
     * Private so that getInstance is the only way to get an object; the helper only opens the
     * database in open().
     */
    private MediaDataSource(Context context) {
        dbHelper = new MediaOpenHelper(context);
    }

    /**
     * Returns null only when no instance exists yet and context is null. Otherwise it returns the
     * single instance, reopening its database if close() or anything else closed it.
     */
    public static MediaDataSource getInstance(Context context) {
        if((instance == null) && (context != null)) {
            instance = new MediaDataSource(context);
            instance.open();
        }
        if(instance != null && !instance.isOpen()){
            instance.open();
        }
        return instance;
    }

    /**
     * SQLiteOpenHelper returns its cached writable database, creating or upgrading the file on
     * first use; the result replaces the db field that every do* helper uses.
     */
    public void open() throws SQLException {
        db = dbHelper.getWritableDatabase();
    }

    /**
     * Returns whatever handle is current, which may be closed; callers that use it directly bypass
     * the reopen check in the do* helpers.
     */
    public SQLiteDatabase GetDataBase() { return db; }

    /**
     * False both before the first open() and after the handle is closed; every do* helper checks
     * this first.
     */
    public boolean isOpen(){
        return db == null ? false : db.isOpen();
    }

    /**
     * Closes through the helper rather than the db field; isOpen() then reports false, and the
     * next do* call reopens the database.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Inserts the item and returns a separate object read back from the new row, so it carries
     * whatever the database stored. The caller's object also gets the new id and has its changed
     * flags cleared. Returns null on null input or a failed insert.
     */
    public MediaItem createMedia(Context context, MediaItem mediaItem) {
        MediaItem mediaItem1=null;
        if (context == null || mediaItem == null) {
            GAT.SendExceptionEvent(new Exception("Got null values: context=" + context + ", mediaItem=" + mediaItem));
            return mediaItem1;
        }
        String mimeType = mediaItem.getMimeType();
        // mimeType is always stored with a value; a missing type is written as this literal.
        if (mimeType==null) {
            mimeType = "unknown/mime";
        }

        ContentValues values = new ContentValues();
        values.put("path", mediaItem.getPath());
        values.put("thumbPath", mediaItem.getThumbPath());
        values.put("mediaType", mediaItem.getMediaType());
        values.put("attitudeMark", mediaItem.getAttitudeMark());

        values.put("size", mediaItem.getSize());
        values.put("mimeType", mimeType);
        // -1 in height, width or orientation means unknown; such columns are left out of the
        // insert and keep the table's default. Width and height are only stored as a pair.
        if( (mediaItem.getHeight() != -1) && (mediaItem.getWidth() != -1) ) {
            values.put("height", mediaItem.getHeight());
            values.put("width", mediaItem.getWidth());
        }
        if(mediaItem.getOrientation() != -1){
            values.put("orientation", mediaItem.getOrientation());
        }
        // Coordinates are stored only when both are non-zero. For example, latitude 0 with
        // longitude 12.5 stores neither value, which matches getAllMediaForMap leaving out zero
        // coordinates.
        if( (mediaItem.getLatitude() != 0) && (mediaItem.getLongitude() != 0) ) {
            values.put("latitude", mediaItem.getLatitude());
            values.put("longitude", mediaItem.getLongitude());
        }
        values.put("dateAdded", mediaItem.getDateAdded());

        values.put("folderID", mediaItem.getFolderID());
        values.put("flagImported", mediaItem.getFlagImported());
        values.put("importSource", mediaItem.getImportSource());
        values.put("importPath", mediaItem.getImportPath());
        values.put("importThumbPath", mediaItem.getImportThumbPath());
        values.put("dateTaken", mediaItem.getDateTaken());
        values.put("duration", mediaItem.getDuration());

        values.put("orderID", mediaItem.getOrderID());
        values.put("dateImported", mediaItem.getDateImported());
        values.put("caption", mediaItem.getCaption());
        values.put("orderIDFromRearrange", mediaItem.getOrderIDFromRearrange());
        // A copiedFromId of 0 is stored as SQL NULL rather than 0.
        values.put("copiedFromId", mediaItem.getCopiedFromId() == 0 ? null : mediaItem.getCopiedFromId());
        values.put("recognizedText", mediaItem.getRecognizedText());

        // doInsert reports SQL errors and returns -1 instead of throwing, so -1 is the only
        // failure signal here.
        long insertId = doInsert("media", null, values);
        if(insertId == -1)
            GAT.SendExceptionEvent(new Exception("Failed to create MediaItem"));
        else {
            mediaItem.setId(insertId);
            // The row is read back by the new id so the returned item holds the stored values,
            // including column defaults for the fields left out above.
            Cursor cursor = doQuery("media",
                    allColumnsForMedia, "_id = " + insertId, null,
                    null, null, null);
            cursor.moveToFirst();
            mediaItem1 = CursorToMedia(cursor);

            try {
                cursor.close();
            } catch (Exception ignored) {
            }

            // Flags are cleared before the CSV write, so the saved item counts as unchanged from
            // here on.
            mediaItem.ResetChangedFlags();
            if (IsWritingMediaMetaAllowedForCSV() && NoMassUpdateOfMediaItemsIsInProgress()) {
                // Items with flagImported equal to 1 have their CSV write started through
                // Utils.StartRunnable; all others are written in this call before the method
                // returns.
                if (mediaItem.getFlagImported() == 1) {
                    Utils.StartRunnable(() ->
                            CSVUtils.SaveSingleMediaItemMetaToFolderMediaCSVFile(context, null, mediaItem, true));
                } else {
                    CSVUtils.SaveSingleMediaItemMetaToFolderMediaCSVFile(context, null, mediaItem, true);
                }
            }
        }

        return mediaItem1;
    }

    /**
     * Exact match on the folder's stored path. Returns null when nothing matches or reading the
     * row fails; if several folders share the path, only the first row returned is used.
     */
    public MediaFolder GetMediaFolderByPath(String path) {
        MediaFolder mediaFolder = null;
        Cursor cursor = doQuery("folders", allColumnsForFolders,
                "path = ?", new String[]{path},
                null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    mediaFolder = cursorToFolder(cursor);
                }
            } catch (Exception ignored) {
            }
            try {
                cursor.close();
            } catch (Exception ignored) {
            }
        }

        return mediaFolder;
    }

    /**
     * The new folder is placed after all others: MAX(orderID) 7 gives 8, and an empty table gives
     * 1. The rearrange order starts equal to it. The folder gets id -1 if the insert fails.
     */
    public MediaFolder createFolder(MediaFolder mediaFolder) {
        if(mediaFolder == null) return null;

        mediaFolder.setOrderId(getMaxOrderId() + 1);
        mediaFolder.setOrderIdFromRearrangeToOrderId();

        ContentValues values = new ContentValues();
        setContentValuesForFolder(values, mediaFolder);

        long id = doInsert("folders", null, values);
        mediaFolder.setId(id);
        return mediaFolder;

    }

    /**
     * Overwrites the columns written by setContentValuesForFolder for the row with the folder's
     * id; returns true only when at least one row was changed.
     */
    public boolean updateFolder( MediaFolder mediaFolder) {
        boolean recordChanged=false;
        if(mediaFolder == null) return recordChanged;

        ContentValues values = new ContentValues();
        setContentValuesForFolder(values, mediaFolder);
        int changedRecordsCount = doUpdate("folders", values,
                "_id = "+ mediaFolder.getId(), null);
        if(changedRecordsCount > 0) {
            recordChanged=true;
        }
        return recordChanged;
    }

    /**
     * Shared by createFolder and updateFolder. prevFolderID, nextFolderID and dateDeleted are not
     * included, so an update never changes them and an insert leaves them at the table default.
     */
    private void setContentValuesForFolder(ContentValues values, MediaFolder mediaFolder) {
        if( (values == null) || (mediaFolder == null) )
            return;

        values.put("dateAdded", mediaFolder.getDateAdded());
        values.put("idStandard", mediaFolder.getIdStandard());
        values.put("flagCanBeDeleted", mediaFolder.getFlagCanBeDeleted());
        values.put("flagToBeDeleted", mediaFolder.getFlagToBeDeleted());
        values.put("emoji", mediaFolder.getEmoji());
        values.put("path", mediaFolder.getPath());
        values.put("orderID", mediaFolder.getOrderId());
        values.put("icon", mediaFolder.getIcon());
        values.put("folderFrameColor", mediaFolder.getFrameColor());
        values.put("folderFillColor", mediaFolder.getFillColor());
        values.put("parentFolderID", mediaFolder.getParentId());
        values.put("name", mediaFolder.getName());
        values.put("nameReal", mediaFolder.getRealName());
        values.put("orderIDFromRearrange", mediaFolder.getOrderIdFromRearrange());
    }

    /**
     * Removes only the database row; it does not touch the file, the thumbnail or the CSV
     * metadata. Returns false when no row had that id.
     */
    public boolean deleteMediaById(long id) {
        int recordsDeleted = doDelete("media",
                "_id = " + id, null);
        return recordsDeleted > 0;
    }

    public boolean deleteFolderById(long id) {
        int recordsDeleted = doDelete("folders",
                "_id = " + id, null);
        return recordsDeleted > 0;
    }

    /**
     * Returns null when no row has that id; read errors are reported through
     * GAT.SendExceptionEvent and also give null.
     */
    public MediaItem getMediaById(long mediaId) {
        MediaItem mediaItem = null;
        Cursor cursor = doQuery("media",
                allColumnsForMedia, "_id = " + mediaId, null,
                null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    mediaItem = CursorToMedia(cursor);
                }
            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
            }
            try {
                cursor.close();
            } catch (Exception ignored) {
            }
        }
        return mediaItem;
    }


    /**
     * Finds the first media row whose stored path equals any of up to ten spellings of each
     * non-null argument: with and without a file content provider, with special characters encoded
     * or decoded, URI-encoded, and as a storage tree URI. This matches rows whose paths were saved
     * in a different form. Returns null when nothing matches.
     */
    public MediaItem getMediaByPath(Context context, String...arrayOfPathStrings) {

        if(arrayOfPathStrings == null) return null;

        String pathWithFileContentProvider;
        String pathNoFileContentProvider;
        String pathWithEncodedSpecialChars;
        String pathNoFileContentProviderEncodedSpecialChars;
        String pathWithEncodedSpacesAndSpecialChars;
        String pathNoFileContentProviderEncodedSpacesAndSpecialChars;
        String pathWithUriEncoded;
        String pathWithUriEncodedMinusSlashes;
        String picturesRootLocationPathEncodedMinusSlashes = null;
        String pathWithoutProviderWithEncodedFromUri;
        String uriComponentFromAndroid11Path = null;
        // Works out the pictures root in documents form plus the tree part of its URI, so that
        // paths under the root can also be tried in tree form; on failure the tree spelling is
        // simply not tried.
        try {
            picturesRootLocationPathEncodedMinusSlashes = Utils.getContentUriOfPicturesRoot(context).toString();
            uriComponentFromAndroid11Path = Const.picturesRootUriInternalTreeEncoded;
            // tree URIs are converted into the documents form and the tree part is kept separately
            if (picturesRootLocationPathEncodedMinusSlashes.startsWith("content://com.android.externalstorage.documents/tree/")) {
                String fileScheme = picturesRootLocationPathEncodedMinusSlashes.substring("content://com.android.externalstorage.documents/tree/".length());
                int indexOfDocument = fileScheme.indexOf("/document/");
                if (indexOfDocument >= 0) {
                    uriComponentFromAndroid11Path = picturesRootLocationPathEncodedMinusSlashes.substring(0, "content://com.android.externalstorage.documents/tree/".length() + indexOfDocument + 1);
                    picturesRootLocationPathEncodedMinusSlashes = "content://com.android.externalstorage.documents/" + fileScheme.substring(indexOfDocument + 1);
                }
            }
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
        StringBuilder selectionSB = new StringBuilder();

        // Null arguments are skipped, both here and below; the count sizes the argument array, and
        // a call with only nulls returns before any query.
        int size = 0;
        for (String currentPath:
                arrayOfPathStrings) {
            if(currentPath != null){
                size++;
            }
        }
        if(size == 0){
            return null;
        }

        selectionSB.append("(");
        // Ten arguments per non-null path, in the same order as the ten placeholders appended for
        // it. Two paths give twenty "(path = ?)" terms joined by OR and twenty arguments.
        String[] selectionArgs = new String[size * 10];
        int i=0;
        for (String currentPath:
                arrayOfPathStrings) {

            if(currentPath != null){
                pathNoFileContentProvider = Utils.RemoveContentProvider( currentPath );
                pathWithFileContentProvider = Utils.PathWithFileContentProviderIfNone( currentPath );

                // A path with raw special characters or spaces is the plain form, and its encoded
                // forms are computed. Otherwise the path is taken as already encoded: its original
                // spellings become the encoded values and the plain values are replaced by decoded
                // copies.
                if( Utils.ContainsUnEncodedSpecialCharactersOrSpaces(currentPath) ){
                    pathWithEncodedSpecialChars = Utils.EncodeSpecialCharactersIfPresent(pathWithFileContentProvider);
                    pathNoFileContentProviderEncodedSpecialChars = Utils.EncodeSpecialCharactersIfPresent(pathNoFileContentProvider);
                } else {
                    String pathWithFileContentProviderTmp = Utils.DecodeSpecialCharactersIfPresent( pathWithFileContentProvider );
                    String pathNoFileContentProviderTmp = Utils.DecodeSpecialCharactersIfPresent( pathNoFileContentProvider );
                    pathNoFileContentProviderEncodedSpecialChars = pathNoFileContentProvider;
                    pathWithEncodedSpecialChars=pathWithFileContentProvider;
                    pathWithFileContentProvider=pathWithFileContentProviderTmp;
                    pathNoFileContentProvider=pathNoFileContentProviderTmp;
                }

                // The remaining spellings are always built from the plain form chosen above,
                // whichever branch was taken.
                pathWithEncodedSpacesAndSpecialChars = Utils.EncodeSpecialCharactersAndSpacesIfPresent( pathWithFileContentProvider );
                pathNoFileContentProviderEncodedSpacesAndSpecialChars = Utils.EncodeSpecialCharactersAndSpacesIfPresent( pathNoFileContentProvider );
                pathWithUriEncoded = Utils.WrapperForUriEncode( pathWithFileContentProvider );
                // Undoes the encoding of slashes and colons only, keeping other escapes, so URIs
                // stored with readable separators also match.
                pathWithUriEncodedMinusSlashes = pathWithUriEncoded.replace("%2F", "/");
                pathWithUriEncodedMinusSlashes = pathWithUriEncodedMinusSlashes.replace("%3A", ":");
                pathWithoutProviderWithEncodedFromUri = Utils.DecodeSpecialCharactersIfPresent( pathWithUriEncodedMinusSlashes );

                String pathWithInternalTreeUri = null;
                if( picturesRootLocationPathEncodedMinusSlashes != null ) {
                    try {
                        if (currentPath.startsWith(picturesRootLocationPathEncodedMinusSlashes)) {
                            String documentsPathBase = "content://com.android.externalstorage.documents/";
                            String treeUriReplacement;
                            if (documentsPathBase.charAt(documentsPathBase.length() - 1) != '/' && uriComponentFromAndroid11Path.charAt(uriComponentFromAndroid11Path.length() - 1) == '/') {
                                treeUriReplacement = uriComponentFromAndroid11Path.substring(0, uriComponentFromAndroid11Path.length() - 1);
                            } else if (documentsPathBase.charAt(documentsPathBase.length() - 1) == '/' && uriComponentFromAndroid11Path.charAt(uriComponentFromAndroid11Path.length() - 1) != '/') {
                                treeUriReplacement = uriComponentFromAndroid11Path + "/";
                            } else {
                                treeUriReplacement = uriComponentFromAndroid11Path;
                            }
                            pathWithInternalTreeUri = currentPath.replace(documentsPathBase, treeUriReplacement);
                        }
                    } catch (Exception e) {
                        GAT.SendExceptionEvent(e);
                    }
                }

                for(int ii=0; ii<10; ii++) {
                    // " OR " goes before every term except the very first, so the group reads (t1
                    // OR t2 ... OR tn) with no leading or trailing OR.
                    if( (i > 0 || ii > 0) ){
                        selectionSB.append(" OR ");
                    }
                    selectionSB.append("(path = ?)");
                }
                selectionArgs[i++] = pathWithFileContentProvider;
                selectionArgs[i++] = pathNoFileContentProvider;
                selectionArgs[i++] = pathWithEncodedSpecialChars;
                selectionArgs[i++] = pathNoFileContentProviderEncodedSpecialChars;
                selectionArgs[i++] = pathWithEncodedSpacesAndSpecialChars;
                selectionArgs[i++] = pathNoFileContentProviderEncodedSpacesAndSpecialChars;
                selectionArgs[i++] = pathWithUriEncoded;
                selectionArgs[i++] = pathWithUriEncodedMinusSlashes;
                selectionArgs[i++] = pathWithoutProviderWithEncodedFromUri;
                if(pathWithInternalTreeUri != null){
                    selectionArgs[i++] = pathWithInternalTreeUri;
                } else {
                    // When no tree spelling exists, the tenth slot still gets a fixed literal, so
                    // each path always supplies exactly ten arguments for its ten placeholders.
                    selectionArgs[i++] = "$-dummy-$";
                }


            }

        }
        selectionSB.append(")");

        MediaItem mediaItem = null;
        // There is no ORDER BY, so if several rows match, which one is returned depends on
        // SQLite's scan order.
        Cursor mediaCursor = doQuery("media", allColumnsForMedia, selectionSB.toString(), selectionArgs, null, null, null);
        boolean operationResult = false;
        if(mediaCursor != null){
            try{
                operationResult = mediaCursor.moveToFirst();
            }catch (Exception ignored){
            }
        }
        if(mediaCursor==null || !operationResult){
            if (mediaCursor!=null){
                try {
                    mediaCursor.close();
                }catch (Exception ignored) {

                }
            }
            return mediaItem;
        } else {
            mediaItem = CursorToMedia(mediaCursor);
            try {
                mediaCursor.close();
            }catch (Exception ignored) {

            }
        }

        return mediaItem;
    }

    /**
     * Counts rows whose thumbPath ends with the given name, through LIKE with a leading %. In
     * LIKE, any % or _ inside the name also acts as a wildcard. Null or empty input returns 0
     * without querying.
     */
    public int countMediaWithGivenThumbnailFilename(String thumbFileName) {
        if (Utils.nullOrEmpty(thumbFileName)) {
            return 0;
        }
        String sqlQuery = "SELECT COUNT(*) FROM media WHERE thumbPath LIKE ?";
        Cursor cursor = doRawQuery(sqlQuery, new String[]{"%" + thumbFileName});
        int mediaItemsWithGivenThumbnailFilenameCount = 0;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    mediaItemsWithGivenThumbnailFilenameCount = cursor.getInt(0);
                }
            } catch (Exception ignored) {
            }
            try {
                cursor.close();
            } catch (Exception ignored) {
            }
        }
        return mediaItemsWithGivenThumbnailFilenameCount;
    }

    /**
     * Reads only the first row and always closes the cursor. With returnNullInCaseOfProblem false,
     * a missing row, a read error or a null cursor gives an empty MediaFolder, because
     * cursorToFolder(null) builds a blank object instead of returning null.
     */
    public MediaFolder GetFolderFromCursorAndCloseCursor(Cursor cursor, boolean returnNullInCaseOfProblem) {
        MediaFolder mediaFolder = null;
        boolean cursorCanBeUsed = false;
        if(cursor != null){
            try {
                cursorCanBeUsed = cursor.moveToFirst();
            }catch (Exception e) {
                GAT.SendExceptionEvent(e);
            }

            if(cursorCanBeUsed) {
                try {
                    mediaFolder = cursorToFolder(cursor);
                } catch (Exception eRead) {
                    GAT.SendExceptionEvent(eRead);
                }
            }
            try {
                cursor.close();
            } catch (Exception eClose) {
            }
        }

        if(mediaFolder == null && !returnNullInCaseOfProblem) {
            mediaFolder = cursorToFolder(null);
        }

        return mediaFolder;
    }

    /**
     * Never returns null: an unknown id gives an empty MediaFolder, because the lenient mode of
     * GetFolderFromCursorAndCloseCursor is used.
     */
    public MediaFolder getFolderById(long folderId) {
        Cursor cursor = doQuery("folders",
                allColumnsForFolders, "_id = " + folderId, null,
                null, null, null);

        return GetFolderFromCursorAndCloseCursor(cursor, false);
    }

    /**
     * Finds a folder by nameReal under the given parent. With ignoreCase the argument is
     * lowercased and compared to LOWER(nameReal). Unlike getFolderById it returns null when
     * nothing matches. nameReal must not be null.
     */
    public MediaFolder GetFolderReal(
            String nameReal, boolean nameRealIgnoreCase, long parentId
    ) {
        if(nameRealIgnoreCase){
            nameReal = nameReal.toLowerCase();
        }

        String selection = (nameRealIgnoreCase ?
                "LOWER(nameReal) = ? " : "nameReal = ? ")
                + " AND parentFolderID = " + parentId;

        String[] selectionArgs = new String[]{nameReal};

        Cursor cursor = doQuery("folders", allColumnsForFolders,
                selection, selectionArgs,
                null, null, null);

        return this.GetFolderFromCursorAndCloseCursor(cursor, true);
    }

    public List<MediaItem> getAllMediaItemsFromCursorAndCloseCursor(Cursor cursor) {
        return getAllMediaItemsFromCursorAndCloseCursor(cursor, 0);
    }

    // topLimitOfItems less than 1 means there is no limit
    public List<MediaItem> getAllMediaItemsFromCursorAndCloseCursor(Cursor cursor, int topLimitOfItems) {
        List<MediaItem> mediaItems = new ArrayList<>();

        if(cursor != null){

            boolean cursorCanBeUsed = false;
            int i=0;
            try {
                cursorCanBeUsed = cursor.moveToFirst();
            }catch (Exception e) {
                GAT.SendExceptionEvent(e);
            }

            // A failed moveToNext ends the loop and keeps the items read so far instead of
            // throwing.
            while (cursorCanBeUsed && !cursor.isAfterLast()) {
                if(topLimitOfItems >= 1 ) {
                    i++;
                    if (i > topLimitOfItems) break;
                }
                MediaItem mediaItem = CursorToMedia(cursor);
                if(mediaItem!=null) {
                    mediaItems.add(mediaItem);
                }
                try {
                    cursorCanBeUsed = cursor.moveToNext();
                }catch (Exception e) {
                    cursorCanBeUsed = false;
                    GAT.SendExceptionEvent(e);
                }
            }

            try {
                cursor.close();
            } catch (Exception ignored) {
            }
        }

        return mediaItems;
    }


    /**
     * Rows with a larger _id, in ascending id order, so the list can be read as rows added after
     * the given one.
     */
    public List<MediaItem> getAllMediaAfterGivenId(long givenMediaId){

        return getAllMediaItemsFromCursorAndCloseCursor(doQuery("media",
                allColumnsForMedia, "_id > "+givenMediaId, null,
                null, null, "_id"));
    }

    public List<MediaItem> getAllMedia() {
        return getAllMediaItemsFromCursorAndCloseCursor(doQuery("media",
                allColumnsForMedia, null, null, null, null, null));
    }

    /**
     * attitudeMark 1 selects favorites; getFavoriteVideos adds mediaType 2, the same value
     * getAllVideos filters on.
     */
    public List<MediaItem> getFavoriteMedia() {
        return getAllMediaItemsFromCursorAndCloseCursor(doQuery("media",
                allColumnsForMedia, "attitudeMark = 1", null,
                null, null, null));
    }

    public List<MediaItem> getFavoriteVideos() {
        return getAllMediaItemsFromCursorAndCloseCursor(doQuery("media",
                allColumnsForMedia, "attitudeMark = 1 AND mediaType = 2", null,
                null, null, null));
    }

    public List<MediaItem> getAllVideos() {
        return getAllMediaItemsFromCursorAndCloseCursor(doQuery("media",
                allColumnsForMedia, "mediaType = 2", null,
                null, null, null));
    }

    /**
     * Both conditions are needed: NULL fails the inequality test anyway, and the second removes
     * empty captions. getAllUniqueHashtags relies on this list.
     */
    public List<MediaItem> getAllMediaWithCaption() {

        return getAllMediaItemsFromCursorAndCloseCursor(doQuery("media",
                allColumnsForMedia
                , "caption IS NOT NULL "
                        +" AND caption <> ''"
                , null, null, null
                , null));
    }

    public List<Tag> getAllUniqueHashtags() {
            return getAllUniqueHashtags(null);
    }

    // hashtags found in extraText are added to the hashtags from the captions
    public List<Tag> getAllUniqueHashtags(String extraText) {
        Set<String> uniqueHashtagsAsStrings = new HashSet<>();
        List<Tag> uniqueTags = new ArrayList<>();

        List<MediaItem> mediaItems = getAllMediaWithCaption();
        if(mediaItems != null) {
            for (MediaItem currentMediaItem : mediaItems) {
                if (currentMediaItem != null) {
                    TagUtils.extractTagsFromStringIntoSet( currentMediaItem.getCaption() , uniqueHashtagsAsStrings );
                }
            }
        }

        TagUtils.extractTagsFromStringIntoSet(extraText, uniqueHashtagsAsStrings);

        for (String hashTag:
                uniqueHashtagsAsStrings) {
            uniqueTags.add(new Tag(hashTag));
        }

        return uniqueTags;
    }

    public List<MediaItem> getAllMediaWithoutDateImported() {

        return getAllMediaItemsFromCursorAndCloseCursor(doQuery("media",
                allColumnsForMedia
                , "dateImported IS NULL "
                        +" OR dateImported = ''"
                , null, null, null
                , null));
    }

    /**
     * Selects items with flagImported 1 whose importThumbPath does not start with either literal
     * prefix. A NULL importThumbPath makes NOT LIKE yield NULL, so such rows are left out too.
     */
    public List<MediaItem> getAllOwnCameraMediaWithThumbnailNotTakenFromRaw() {

        return getAllMediaItemsFromCursorAndCloseCursor(doQuery("media",
                allColumnsForMedia, "flagImported = 1 AND "
                        + "importThumbPath NOT LIKE 'BitmapFactory.decodeFile%' AND "
                        + "importThumbPath NOT LIKE 'MediaStore.Images.Media.getBitmap%'", null,
                null, null, null));
    }

    /**
     * Loads with a SQL limit of 1 before any orderID sorting, so the item returned is the first by
     * dateAdded DESC, _id DESC.
     */
    public MediaItem getFirstMediaItemInFolder(long folderId){

        MediaItem mediaItem = null;

        List<MediaItem> mediaItems = getAllMediaItemsInFolder(folderId, 1);

        if(mediaItems != null){
            if(mediaItems.size() > 0){
                mediaItem = mediaItems.get(0);
            }
        }

        return mediaItem;
    }

    public List<MediaItem> getAllMediaItemsInFolder(long folderId){
        return getAllMediaItemsInFolder(folderId, -1);
    }

    // limitCount = -1 shows that there is no limit for items to load
    public List<MediaItem> getAllMediaItemsInFolder(long folderId, int limitCount){
        List<MediaItem> mediaItems = new ArrayList<>();

        Cursor cursor = doQuery("media", allColumnsForMedia,
                "folderID = " + folderId , null,
                null, null, DEFAULT_SORT_ORDER, (limitCount == -1 ? null : String.valueOf(limitCount))  );
        if(cursor != null){
            try {
                if (cursor.getCount() > 0) {
                    boolean orderIdIsMissing = true;
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        MediaItem mediaItem = CursorToMedia(cursor);
                        if (mediaItem != null) {
                            mediaItems.add(mediaItem);
                            if (orderIdIsMissing && mediaItem.getOrderID() > 0) {
                                orderIdIsMissing = false;
                            }
                        }
                        cursor.moveToNext();
                    }
                    // items are sorted by order id only when at least one of them has it set
                    if (!orderIdIsMissing) {
                        mediaItems.sort(Comparator.comparingInt(MediaItem::getOrderID));
                    }
                }
            } catch (Exception ex){
                GAT.SendExceptionEvent(ex);
            }
            try {
                cursor.close();
            } catch (Exception ignored) {

            }
        }
        return mediaItems;
    }

    public List<Long> getIdsOfAllMediaItems(){

        return getIdsOfAllMediaItemsInFolder(-1);
    }

    // folderId = -1 means ids of the media items in all folders
    public List<Long> getIdsOfAllMediaItemsInFolder(long folderId) {

        List<Long> mediaIds = new ArrayList<>();

        Cursor cursor = doQuery("media",
                columnsIdOnlyForMedia, folderId > -1 ?
                        "folderID = " + folderId : null
                , null, null, null,
                "_id ASC ", null
        );
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        mediaIds.add( cursor.isNull(0) ? 0 : cursor.getLong(0) );
                        cursor.moveToNext();
                    }
                }
            } catch (Exception ex) {
                GAT.SendExceptionEvent(ex);
            }
            try {
                cursor.close();
            } catch (Exception ignored) {

            }
        }
        return mediaIds;
    }

    /**
     * Same query as getMediaById, but read errors are ignored without a report, and the conversion
     * runs on the static instance rather than this.
     */
    public MediaItem GetMediaItemById(long mediaItemId) {
        MediaItem mediaItem = null;
        Cursor cursor = doQuery("media",
                allColumnsForMedia, "_id = " + mediaItemId, null,
                null, null, null);
        if(cursor != null){
            try {
                if (cursor.moveToFirst()) {
                    mediaItem = instance.CursorToMedia(cursor);
                }
            } catch (Exception ignored) { }
            try {
                cursor.close();
            }catch (Exception ignored){ }
        }
        return mediaItem;
    }

    /**
     * Leaves out rows where either coordinate is NULL or 0.0, the same rule createMedia uses when
     * deciding whether to store coordinates.
     */
    public List<MediaItem> getAllMediaForMap() {
        return getAllMediaItemsFromCursorAndCloseCursor(doQuery("media",
                allColumnsForMedia,
                "latitude IS NOT NULL " +
                        "AND longitude IS NOT NULL " +
                        "AND latitude <> 0.0 " +
                        "AND longitude <> 0.0 ", null,
                null, null, null));
    }

    /**
     * The ids are joined into an IN list, for example [3, 7] gives "_id IN (3,7)". Only those rows
     * with both coordinates present and non-zero are returned, newest dateTaken first. Read errors
     * end the loop quietly, and the finally block always closes the cursor.
     */
    public List<MediaItem> GetMediaItemsForMapByIds(List<Long> listIds){
        List<MediaItem> result = new ArrayList<>();
        StringBuilder idsSB = new StringBuilder();
        for (Long id:
             listIds) {
            if(idsSB.length() > 0) idsSB.append(",");
            idsSB.append(id);
        }
        Cursor cursor = doQuery("media",
                allColumnsForMedia,
                "_id IN (" + idsSB + ") "
                        + " AND latitude IS NOT NULL"
                        + " AND longitude IS NOT NULL"
                        + " AND latitude <> 0.0"
                        + " AND longitude <> 0.0 "
                , null,
                null, null, "dateTaken DESC");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        MediaItem mediaItem = instance.CursorToMedia(cursor);
                        if (mediaItem != null) {
                            result.add(mediaItem);
                        }
                    }
                    while (cursor.moveToNext());

                }
            } catch (Exception ignored) { } finally {
                cursor.close();
            }
        }
        return result;
    }

    public List<MediaFolder> GetAllFoldersFromCursorAndCloseCursor(Cursor cursor) {
        return GetAllFoldersFromCursorAndCloseCursor(cursor, 0);
    }

    // topLimitOfItems less than 1 means there is no limit
    public List<MediaFolder> GetAllFoldersFromCursorAndCloseCursor(Cursor cursor, int topLimitOfItems) {
        List<MediaFolder> mediaFolders = new ArrayList<>();
        if(cursor != null){
            boolean cursorCanBeUsed = false;
            int i=0;
            try {
                cursorCanBeUsed = cursor.moveToFirst();
            }catch (Exception e) {
                GAT.SendExceptionEvent(e);
            }
            while (cursorCanBeUsed && !cursor.isAfterLast()) {
                if(topLimitOfItems >= 1 ) {
                    i++;
                    if (i > topLimitOfItems) break;
                }
                MediaFolder mediaFolder = cursorToFolder(cursor);
                mediaFolders.add(mediaFolder);
                try {
                    cursorCanBeUsed = cursor.moveToNext();
                }catch (Exception e) {
                    cursorCanBeUsed = false;
                    GAT.SendExceptionEvent(e);
                }
            }

            try {
                cursor.close();
            } catch (Exception ignored) {
            }
        }

        return mediaFolders;
    }

    public List<MediaFolder> GetAllFolders() {
        return GetAllFoldersFromCursorAndCloseCursor(doQuery("folders", allColumnsForFolders,
                null, null,
                null, null, "orderID ASC"));
    }
    public List<MediaFolder> getDirectChildFolders(long parentFolderId) {
        return GetAllFoldersFromCursorAndCloseCursor(doQuery("folders", allColumnsForFolders,
                "parentFolderID=" + parentFolderId, null,
                null, null, "orderID ASC"));
    }
    /**
     * Returns at most the first four children by orderID, through the row limit of the cursor walk
     * rather than a SQL LIMIT.
     */
    public List<MediaFolder> GetFourSubFolders(long parentId) {
        return GetAllFoldersFromCursorAndCloseCursor(doQuery("folders", allColumnsForFolders,
                        "parentFolderID=" + parentId, null,
                        null, null, "orderID ASC"),
                4);
    }

    /**
     * Top-level folders are those whose parentFolderID is 0 or NULL; both forms have to be
     * matched.
     */
    public List<MediaFolder> GetAllParentFolders() {

        return GetAllFoldersFromCursorAndCloseCursor(doQuery("folders", allColumnsForFolders,
                "parentFolderID= 0 OR parentFolderID IS NULL", null,
                null, null, "orderID ASC"));

    }

    /**
     * Each _ in LIKE matches exactly one character, so this selects dateAdded values of one fixed
     * length with a literal '!' at the position shown, in orderID order.
     */
    public List<MediaFolder> GetAllFoldersWithOldDateFormat() {

        return GetAllFoldersFromCursorAndCloseCursor(doQuery("folders", allColumnsForFolders,
                "dateAdded LIKE '________!_______'", null,
                null, null, "orderID ASC"));

    }

    // columnNamesList == null means that all columns will be changed
    public boolean updateMedia(Context context , MediaItem mediaItem, String
            columnNamesList){
        boolean recordChanged=false;
        if(context==null || mediaItem == null) return recordChanged;

        // The caption is written into the file's EXIF data before the database update, so it
        // happens even when the update later changes no row.
        updateMediaFileMetadataIfNeeded(context, mediaItem);

        long id = mediaItem.getId();
        ContentValues values = new ContentValues();
        if(columnNamesList == null || columnNamesList.contains("path")) {
            values.put("path", mediaItem.getPath());
        }
        if(columnNamesList == null || columnNamesList.contains("thumbPath")) {
            values.put("thumbPath", mediaItem.getThumbPath());
        }
        if(columnNamesList == null || columnNamesList.contains("mediaType")) {
            values.put("mediaType", mediaItem.getMediaType());
        }
        if(columnNamesList == null || columnNamesList.contains("attitudeMark")) {
            values.put("attitudeMark", mediaItem.getAttitudeMark());
        }

        if(columnNamesList == null || columnNamesList.contains("size")) {
            values.put("size", mediaItem.getSize());
        }
        if(columnNamesList == null || columnNamesList.contains("mimeType")) {
            values.put("mimeType", mediaItem.getMimeType());
        }
        // As in createMedia, -1 sizes or orientation and zero coordinates are never written, even
        // when named in the list; the stored values stay as they were.
        if( (mediaItem.getHeight() != -1) && (mediaItem.getWidth() != -1) ) {
            if(columnNamesList == null || columnNamesList.contains("height")) {
                values.put("height", mediaItem.getHeight());
            }
            if(columnNamesList == null || columnNamesList.contains("width")) {
                values.put("width", mediaItem.getWidth());
            }
        }
        if(mediaItem.getOrientation() != -1){
            if(columnNamesList == null || columnNamesList.contains("orientation")) {
                values.put("orientation", mediaItem.getOrientation());
            }
        }
        if( (mediaItem.getLatitude() != 0) && (mediaItem.getLongitude() != 0) ) {
            if(columnNamesList == null || columnNamesList.contains("latitude")) {
                values.put("latitude", mediaItem.getLatitude());
            }
            if(columnNamesList == null || columnNamesList.contains("longitude")) {
                values.put("longitude", mediaItem.getLongitude());
            }
        }
        if(columnNamesList == null || columnNamesList.contains("dateAdded")) {
            values.put("dateAdded", mediaItem.getDateAdded());
        }

        if(columnNamesList == null || columnNamesList.contains("folderID")) {
            values.put("folderID", mediaItem.getFolderID());
        }
        if(columnNamesList == null || columnNamesList.contains("flagImported")) {
            values.put("flagImported", mediaItem.getFlagImported());
        }
        if(columnNamesList == null || columnNamesList.contains("importSource")) {
            values.put("importSource", mediaItem.getImportSource());
        }
        if(columnNamesList == null || columnNamesList.contains("importPath")) {
            values.put("importPath", mediaItem.getImportPath());
        }
        if(columnNamesList == null || columnNamesList.contains("importThumbPath")) {
            values.put("importThumbPath", mediaItem.getImportThumbPath());
        }
        if(columnNamesList == null || columnNamesList.contains("dateTaken")) {
            values.put("dateTaken", mediaItem.getDateTaken());
        }
        if(columnNamesList == null || columnNamesList.contains("duration")) {
            values.put("duration", mediaItem.getDuration());
        }
        if(columnNamesList == null || columnNamesList.contains("orderID")) {
            values.put("orderID", mediaItem.getOrderID());
        }
        if(columnNamesList == null || columnNamesList.contains("dateImported")) {
            values.put("dateImported", mediaItem.getDateImported());
        }
        if(columnNamesList == null || columnNamesList.contains("caption")) {
            values.put("caption", mediaItem.getCaption());
        }
        if(columnNamesList == null || columnNamesList.contains("orderIDFromRearrange")) {
            values.put("orderIDFromRearrange", mediaItem.getOrderIDFromRearrange());
        }
        if(columnNamesList == null || columnNamesList.contains("copiedFromId")) {
            values.put("copiedFromId", mediaItem.getCopiedFromId() == 0 ? null : mediaItem.getCopiedFromId());
        }
        if(columnNamesList == null || columnNamesList.contains("recognizedText")) {
            values.put("recognizedText", mediaItem.getRecognizedText());
        }

        // Happens when the list names no known column, or only columns whose values are skipped
        // above, for example "height" on an item whose height is -1.
        if(values.size() == 0){
            GAT.SendExceptionEvent(new Exception("No columns selected for update: columnNamesList = " + columnNamesList));
            return recordChanged;
        }

        int changedRecordsCount = doUpdate("media", values,
                "_id = "+ id, null);
        if(changedRecordsCount > 0) {
            recordChanged=true;
        }

        // CSV tracking runs only after a row really changed, so an update on a missing id leaves
        // the changed flags set.
        if(recordChanged) trackMediaMetadataChanges(context, mediaItem);

        return recordChanged;
    }

    /**
     * Writes the caption into the file through MediaItem.saveCaptionToExif only when the caption
     * is marked changed; other fields are not written to the file here.
     */
    public void updateMediaFileMetadataIfNeeded(Context context, MediaItem mediaItem) {
        if (context == null || mediaItem == null) {
            return;
        }

        if (mediaItem.captionChanged()) {
            mediaItem.saveCaptionToExif(context);
        }
    }

    /**
     * Writes one item's CSV line in this call and then clears its flags, but only when CSV writing
     * is allowed, no mass update is running, and the item reports changed metadata. Otherwise the
     * flags are left set for a later write.
     */
    public void trackMediaMetadataChanges(Context context, MediaItem mediaItem) {
        if (context == null || mediaItem == null) {
            return;
        }

        if (IsWritingMediaMetaAllowedForCSV() && NoMassUpdateOfMediaItemsIsInProgress()) {
            if (mediaItem.metadataChanged()) {
                CSVUtils.SaveSingleMediaItemMetaToFolderMediaCSVFile(context, null, mediaItem, false);
                mediaItem.ResetChangedFlags();
            }
        }
    }

    /**
     * Bulk counterpart for use after a mass update has ended. The whole list is written to the
     * folder's CSV through Utils.StartRunnable with the application context, so this returns
     * before the write finishes. Nothing is written while a mass update is still flagged or
     * writing is suppressed.
     */
    public static void trackMediaListMetadataChangesAfterMassUpdateOfMediaItems(
            Context context, MediaFolder mediaFolder
            , List<MediaItem> mediaItemsToUpdate
            , boolean forceWriteAllMetaDataEvenIfMediaHasNotChanged
    ) {
        if (context == null) {
            return;
        }

        if (IsWritingMediaMetaAllowedForCSV() && NoMassUpdateOfMediaItemsIsInProgress()) {

            Utils.StartRunnable(() -> {
                CSVUtils.SaveListOfMediaItemsMetaToFolderMediaCSVFile(
                        context.getApplicationContext(), mediaFolder
                        , mediaItemsToUpdate
                        , forceWriteAllMetaDataEvenIfMediaHasNotChanged
                );

                // this code should run after the CSV file is written
                if (mediaItemsToUpdate != null) {
                    for (MediaItem currentMediaItem :
                            mediaItemsToUpdate) {
                        if (currentMediaItem == null) {
                            continue;
                        }
                        // Flags are cleared only after the bulk write, inside the same runnable,
                        // so a forced write still sees which items changed.
                        currentMediaItem.ResetChangedFlags();
                    }
                }

            });

        }
    }

    /**
     * Reads the current row by column position in allColumnsForFolders order; numeric NULLs become
     * 0. A null cursor gives a blank folder, while an empty, closed or finished cursor, or a read
     * error, gives null.
     */
    public MediaFolder cursorToFolder(Cursor cursor) {
        MediaFolder mediaFolder = new MediaFolder();
        if( cursor != null ){
            try {
                if( cursor.getCount() > 0 && !cursor.isClosed() && !cursor.isAfterLast() ) {
                    mediaFolder.setId( cursor.isNull(0) ? 0 : cursor.getLong(0) );
                    mediaFolder.setDateAdded( cursor.getString(1) );
                    mediaFolder.setIdStandard( cursor.isNull(2) ? 0 : cursor.getInt(2) );
                    mediaFolder.setFlagCanBeDeleted( cursor.isNull(3) ? 0 : cursor.getInt(3) );
                    mediaFolder.setEmoji( cursor.getString(4) );
                    mediaFolder.setName( cursor.getString(5) );
                    mediaFolder.setIcon( cursor.getString(6) );
                    mediaFolder.setPrevFolderId( cursor.isNull(7) ? 0 : cursor.getInt(7) );
                    mediaFolder.setNextFolderId( cursor.isNull(8) ? 0 : cursor.getInt(8) );
                    mediaFolder.setFlagToBeDeleted( cursor.isNull(9) ? 0 : cursor.getInt(9) );
                    mediaFolder.setDateDeleted( cursor.getString(10) );
                    mediaFolder.setParentId( cursor.isNull(11) ? 0 : cursor.getLong(11) );
                    mediaFolder.setOrderId( cursor.isNull(12) ? 0 : cursor.getInt(12) );
                    mediaFolder.setRealName( cursor.getString(13) );
                    mediaFolder.setPath( cursor.getString(14));
                    mediaFolder.setFrameColor( cursor.getString(15));
                    mediaFolder.setFillColor( cursor.getString(16));
                    mediaFolder.setOrderIdFromRearrange( cursor.isNull(17) ? 0 : cursor.getInt(17) );
                } else {
                    mediaFolder = null;
                }

            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
                mediaFolder = null;
            }
        }
        return mediaFolder;
    }

    /**
     * Reads the current row by position in allColumnsForMedia order; numeric NULLs become 0, so
     * stored NULL orientation or size read back as 0, not -1. Changed flags are cleared so a
     * freshly loaded item counts as unchanged. Unlike cursorToFolder, a null cursor gives null.
     */
    public MediaItem CursorToMedia(Cursor cursor) {
        MediaItem mediaItem = new MediaItem();

        if( cursor != null ){
            try {
                if( cursor.getCount() > 0 && !cursor.isClosed() && !cursor.isAfterLast() ) {
                    mediaItem.setId(cursor.isNull(0) ? 0 : cursor.getLong(0));
                    mediaItem.setPath(cursor.getString(1));
                    mediaItem.setThumbPath(cursor.getString(2));
                    mediaItem.setMediaType(cursor.isNull(3) ? 0 : cursor.getInt(3));
                    mediaItem.setAttitudeMark(cursor.isNull(4) ? 0 : cursor.getInt(4));
                    mediaItem.setSize(cursor.isNull(5) ? 0 : cursor.getLong(5));
                    mediaItem.setMimeType(cursor.getString(6));
                    mediaItem.setHeight(cursor.isNull(7) ? 0 : cursor.getInt(7));
                    mediaItem.setWidth(cursor.isNull(8) ? 0 : cursor.getInt(8));
                    mediaItem.setOrientation(cursor.isNull(9) ? 0 : cursor.getInt(9));
                    mediaItem.setLatitude(cursor.isNull(10) ? 0 : cursor.getFloat(10));
                    mediaItem.setLongitude(cursor.isNull(11) ? 0 : cursor.getFloat(11));
                    mediaItem.setDateAdded(cursor.getString(12));
                    mediaItem.setDateDeleted(cursor.getString(13));
                    mediaItem.setFolderID(cursor.isNull(14) ? 0 : cursor.getLong(14));
                    mediaItem.setFlagImported(cursor.isNull(15) ? 0 : cursor.getInt(15));
                    mediaItem.setImportSource(cursor.getString(16));
                    mediaItem.setImportPath(cursor.getString(17));
                    mediaItem.setImportThumbPath(cursor.getString(18));
                    mediaItem.setDateTaken(cursor.getString(19));
                    mediaItem.setDuration(cursor.isNull(20) ? 0 : cursor.getInt(20));
                    mediaItem.setOrderID(cursor.isNull(21) ? 0 : cursor.getInt(21));
                    mediaItem.setDateImported(cursor.getString(22));
                    mediaItem.setCaption(cursor.getString(23));
                    mediaItem.setOrderIDFromRearrange(cursor.isNull(24) ? 0 : cursor.getInt(24));
                    mediaItem.setCopiedFromId(cursor.isNull(25) ? 0 : cursor.getLong(25));
                    mediaItem.setRecognizedText(cursor.getString(26));
                    mediaItem.ResetChangedFlags();
                } else {
                    GAT.SendExceptionEvent(new Exception("Cursor problem detected: (cursor.getCount() > 0)=" + (cursor.getCount() > 0)+", !cursor.isClosed()="+ !cursor.isClosed()+", !cursor.isAfterLast()="+ !cursor.isAfterLast()));
                    mediaItem = null;
                }

            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
                mediaItem = null;
            }
        } else {
            GAT.SendExceptionEvent(new Exception("Got null values: cursor=null"));
            mediaItem = null;
        }
        return mediaItem;
    }

    /**
     * MAX over an empty folders table is NULL, which is read as 0, so createFolder then assigns
     * orderID 1.
     */
    public int getMaxOrderId(){
        String sqlQuery = "SELECT MAX(orderID) FROM folders;";
        Cursor cursor = doRawQuery(sqlQuery, null);
        int maxOrderIdR = 0;
        if(cursor != null){
            try {
                if( cursor.moveToFirst() && !cursor.isNull( 0 ) ){
                    maxOrderIdR = cursor.getInt( 0 );
                }
            } catch (Exception e) {}
            try {
                cursor.close();
            } catch (Exception ignored) {

            }
        }
        return maxOrderIdR;
    }

    public int countAllMediaItemsInFolder(long folderId) {
        return countAllMediaItemsInFolder(folderId, -1);
    }

    // folderId <= 0 shows that we want to count all media items independently of the folder that contains them
    // mediaType = -1 shows that we want to count all media items independently of their types
    public int countAllMediaItemsInFolder(long folderId, int mediaType) {
        StringBuilder sqlQuerySB = new StringBuilder();
        sqlQuerySB.append("SELECT COUNT(*) FROM ");
        sqlQuerySB.append("media");

        if(folderId > 0 || mediaType > -1){

            sqlQuerySB.append(" WHERE ");

        }

        if(folderId > 0){

            sqlQuerySB.append("folderID");
            sqlQuerySB.append(" = ?");

        }

        if(mediaType > -1){
            if(folderId > 0){

                sqlQuerySB.append(" AND ");
            }

            sqlQuerySB.append("mediaType");
            sqlQuerySB.append(" = ?");

        }

        // The arguments must match the placeholders in number and order, so these branches repeat
        // the tests used to build the query text.
        String parameters[] = null;

        if(folderId > 0 && mediaType > -1){
            parameters = new String[]{String.valueOf(folderId), String.valueOf(mediaType)};
        } else if(folderId > 0){
            parameters = new String[]{String.valueOf(folderId)};
        } else if(mediaType > -1){
            parameters = new String[]{String.valueOf(mediaType)};
        }

        Cursor cursor = doRawQuery(sqlQuerySB.toString(), parameters);
        int mediaItemsInFolderCount = 0;
        if(cursor != null){

            try {
                if( cursor.moveToFirst() && !cursor.isNull( 0 ) ){
                    mediaItemsInFolderCount = cursor.getInt( 0 );
                }
            } catch (Exception e) {}
            try {
                cursor.close();
            } catch (Exception ignored) {

            }
        }
        return mediaItemsInFolderCount;
    }

    /**
     * Passes folder 0, which the count method treats as no folder filter, together with no type
     * filter.
     */
    public int countAllMediaItems() {
        return countAllMediaItemsInFolder(0);
    }

    // folderId <= 0 means get sum of the all media items size
    public long sumSizeOfAllMediaItemsInFolder(long folderId){
        StringBuilder sqlQuerySB = new StringBuilder();
        sqlQuerySB.append("SELECT SUM(");
        sqlQuerySB.append("size");
        sqlQuerySB.append(") FROM ");
        sqlQuerySB.append("media");

        if(folderId > 0){

            sqlQuerySB.append(" WHERE ");

            sqlQuerySB.append("folderID");
            sqlQuerySB.append(" = ?");

        }

        String parameters[] = null;

        if(folderId > 0){
            parameters = new String[]{String.valueOf(folderId)};
        }

        Cursor cursor = doRawQuery(sqlQuerySB.toString(), parameters);
        long totalSumOfSizes = 0;
        if(cursor != null){

            try {
                if( cursor.moveToFirst() && !cursor.isNull( 0 ) ){
                    totalSumOfSizes = cursor.getLong( 0 );
                }
            } catch (Exception e) {}
            try {
                cursor.close();
            } catch (Exception ignored) {

            }
        }
        return totalSumOfSizes;
    }

    /**
     * Unlike the media count, parentFolderId 0 is a real filter here; only -1 or less drops it.
     * Example: (-1, 1) gives "SELECT COUNT(*) FROM folders WHERE idStandard = ?" with argument
     * "1".
     */
    public int countAllSubFoldersOfType(long parentFolderId, int idStandard) {

        StringBuilder sqlQuerySB = new StringBuilder();
        sqlQuerySB.append("SELECT COUNT(*) FROM ");
        sqlQuerySB.append("folders");
        boolean atLeastOneConditionAdded=false;
        if( parentFolderId > -1 ) {
            sqlQuerySB.append(" WHERE ");
            atLeastOneConditionAdded=true;
            sqlQuerySB.append("parentFolderID");
            sqlQuerySB.append(" = ?");
        }

        if(idStandard > -1){

            if( !atLeastOneConditionAdded ) {
                sqlQuerySB.append(" WHERE ");
            } else {
                sqlQuerySB.append(" AND ");
            }

            sqlQuerySB.append("idStandard");
            sqlQuerySB.append(" = ?");

        }

        String parameters[] = null;

        if( parentFolderId > -1 && idStandard > -1 ){
            parameters = new String[]{String.valueOf(parentFolderId), String.valueOf(idStandard)};
        } else if( parentFolderId > -1 ){
            parameters = new String[]{String.valueOf(parentFolderId)};
        } else if( idStandard > -1 ) {
            parameters = new String[]{String.valueOf(idStandard)};
        }

        Cursor cursor = doRawQuery(sqlQuerySB.toString(), parameters);
        int foldersOfTypeCount = 0;
        if(cursor != null){

            try {
                if( cursor.moveToFirst() && !cursor.isNull( 0 ) ){
                    foldersOfTypeCount = cursor.getInt( 0 );
                }
            } catch (Exception e) {}
            try {
                cursor.close();
            } catch (Exception ignored) {

            }
        }
        return foldersOfTypeCount;
    }

    public int countAllFolders() {
        return countAllSubFoldersOfType(-1, -1);
    }

    /**
     * Groups are folders whose idStandard is 1, with no parent filter.
     */
    public int countAllGroups() {
        return countAllSubFoldersOfType(-1, 1);
    }

    // reopens the database if it has been closed before running the query
    public Cursor doRawQuery(String sql, String[] selectionArgs){

        if(!isOpen()){
            open();
        }

        // The SQL and its arguments go to SQLite unchanged, so every ? in sql needs a matching
        // argument.
        return db.rawQuery(sql, selectionArgs);
    }

    // reopens the database if it has been closed before running the query
    public Cursor doQuery(String table, String[] columns, String selection,
                          String[] selectionArgs, String groupBy, String having,
                          String orderBy, String limit){

        if(!isOpen()){
            open();
        }

        // The limit is passed as text, or null for no limit, as getAllMediaItemsInFolder does.
        Cursor cursor = db.query(table, columns, selection,
                selectionArgs, groupBy, having, orderBy, limit);
        return cursor;
    }

    // reopens the database if it has been closed before running the query
    public Cursor doQuery(String table, String[] columns, String selection,
                          String[] selectionArgs, String groupBy, String having,
                          String orderBy){

        if(!isOpen()){
            open();
        }

        return db.query(table, columns, selection,
                selectionArgs, groupBy, having, orderBy);
    }

    // reopens the database if it has been closed before running the update
    public int doUpdate(String tableName, ContentValues values, String whereClause, String[] whereArgs){
        if(!isOpen()){
            open();
        }

        return db.update(tableName, values, whereClause, whereArgs);
    }

    /**
     * Reopens the database if it has been closed; SQL errors are thrown to the caller, unlike
     * doInsert.
     */
    public int doDelete(String tableName, String whereClause, String[] whereArgs){
        if(!isOpen()){
            open();
        }

        return db.delete(tableName, whereClause, whereArgs);
    }

    // reopens the database if it has been closed before running the insert
    public long doInsert(String tableName, String nullColumnHack, ContentValues values){
        if(!isOpen()){
            open();
        }

        long insertId=-1;
        try {
            // insertOrThrow is used so that the failure can be reported together with the values
            // that caused it; the caller only sees -1.
            insertId = db.insertOrThrow(tableName, nullColumnHack, values);
        } catch (SQLException se){
            GAT.SendExceptionEvent(se);
            try {
                GAT.SendExceptionEvent(new Exception("Insert exception record values: " + values.toString()));
            } catch (Exception e1) {
                GAT.SendExceptionEvent(e1);
            }
        }

        return insertId;
    }

    // reopens the database if it has been closed before starting the transaction
    public void doBeginTransaction(){
        if(!isOpen()){
            open();
        }

        db.beginTransaction();
    }

    // reopens the database if it has been closed before marking the transaction
    public void doSetTransactionSuccessful(){
        if(!isOpen()){
            open();
        }

        db.setTransactionSuccessful();
    }

    // reopens the database if it has been closed before ending the transaction
    public void doEndTransaction(){
        if(!isOpen()){
            open();
        }

        db.endTransaction();
    }

}
