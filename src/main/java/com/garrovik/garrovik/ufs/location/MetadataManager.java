/*
 * Keeps the on-disk action logs in step with database changes. The overridden StoredFileManager
 * hooks turn each folder or media change into CSV records and append them to the matching log of
 * the affected folder. getMetadataFile finds a log through the folder's linked file, or else
 * through the folder's directory and its system subdirectory, and stores the file back on the
 * MediaFolder so later appends skip the lookup. File names carry ids from deviceMetadata, falling
 * back to UFS.thisDevice(); changing those ids only affects logs not yet linked to a folder. The
 * sync methods read the logs of every database in a folder and apply matching records to media
 * items, keyed either by UUID and database id or by name, size and date taken.
 */
package com.garrovik.garrovik.ufs.location;

import android.content.Context;

import com.garrovik.garrovik.config.Const;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.ufs.api.DeviceMetadataIF;
import com.garrovik.garrovik.ufs.file.DBItem;
import com.garrovik.garrovik.ufs.file.StoredFile;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Writes the action logs kept next to the media: each folder directory has a "_system_files"
 * directory with "_files_<databaseId>.csv" (its direct children), "_folder_<databaseId>.csv"
 * (the folder itself) and "_media_<databaseId>.csv" (its media items), in the record format of
 * the ActionLogRecord* classes. The root's also holds "_device_<deviceId>.json". A sync reads
 * the logs back to restore captions, favourites and the like.
 */
public class MetadataManager extends StoredFileManager {

    /**
     * getPersistedDeviceMetadata reads the same keys, so renaming one makes existing device files
     * lose that value.
     */
    private static final String JSON_DEVICE_ID = "deviceId", JSON_DATABASE_ID = "databaseId",
            JSON_LAST_NON_DEFAULT_ROOT_URI = "lastNonDefaultRootUri", JSON_LAST_NON_DEFAULT_ROOT_STORAGE_TYPE = "lastNonDefaultRootStorageType";

    /**
     * Written by setDeviceMetadata and read by appends on any thread; volatile makes a new value
     * visible to them. Null means falling back to UFS.thisDevice().
     */
    private volatile DeviceMetadataIF deviceMetadata = null;

    public MetadataManager(StoredFile permittedRoot, String permittedRootUriString) {
        super(permittedRoot, permittedRootUriString, new RelativeDirectoryPath("", Const.RootDirectoryName));
    }

    //////////////////////////////////////////////////////
    // Files
    //////////////////////////////////////////////////////

    private static String prefixOf(LinkedFileType type) {
        // Every type other than the three named ones, including FolderMediaMetadata, maps to the
        // media prefix. extensionOf and mimeTypeOf follow the same pattern, so a new log type
        // needs a case in all three.
        switch (type) {
            case DeviceMetadata: return Const.DeviceMetadataFilenamePrefix;
            case FilesMetadata: return Const.SyncFilesMetadataFilenamePrefix;
            case FolderMetadata: return Const.SyncFolderMetadataFilenamePrefix;
            default: return Const.SyncMediaMetadataFilenamePrefix;
        }
    }

    private static String extensionOf(LinkedFileType type) {
        switch (type) {
            case DeviceMetadata: return Const.DeviceMetadataFilenameExtension;
            case FilesMetadata: return Const.SyncFilesMetadataFilenameExtension;
            case FolderMetadata: return Const.SyncFolderMetadataFilenameExtension;
            default: return Const.SyncMediaMetadataFilenameExtension;
        }
    }

    private static String mimeTypeOf(LinkedFileType type) {
        switch (type) {
            case DeviceMetadata: return Const.DeviceMetadataMimeType;
            case FilesMetadata: return Const.SyncFilesMetadataMimeType;
            case FolderMetadata: return Const.SyncFolderMetadataMimeType;
            default: return Const.SyncMediaMetadataMimeType;
        }
    }

    /**
     * Only the prefix and extension are compared, so a name with any id between them matches. This
     * is how readAllRecords, getPersistedDeviceMetadata and deleteFolderMetadataFile pick up files
     * of other databases or devices. Null files and null wrappers never match.
     */
    private static boolean isMetadataFileOfType(StoredFile file, LinkedFileType type) {
        String name = file == null || file.isNull() ? null : file.getName();
        return name != null && name.startsWith(prefixOf(type)) && name.endsWith(extensionOf(type));
    }

    /**
     * The volatile field is read once into a local, so the null check and the returned value see
     * the same object even if setDeviceMetadata runs in between.
     */
    private DeviceMetadataIF currentDeviceMetadata() {
        DeviceMetadataIF metadata = deviceMetadata;
        return metadata != null ? metadata : UFS.thisDevice().getDeviceMetadata();
    }

    private String fileNameOf(LinkedFileType type) {
        DeviceMetadataIF metadata = currentDeviceMetadata();
        // The device file is named by the device id and every other log by the database id. String
        // concatenation turns a null id into the text null.
        String id = type == LinkedFileType.DeviceMetadata ? metadata.getDeviceId() : metadata.getDatabaseId();
        return prefixOf(type) + id + extensionOf(type);
    }

    private StoredFile getFolderDirectory(MediaFolder folder) {
        // A linked directory is used as is, without checking that it still exists. Otherwise the
        // root folder maps to root(), and any other folder is looked up by its relative path.
        StoredFile folderFile = folder.getLinkedStoredFile(LinkedFileType.Folder);
        if (folderFile != null && !folderFile.isNull()) {
            return folderFile;
        }
        if (folder.isRoot() || (folder.getRelativePath() != null && folder.getRelativePath().isRoot())) {
            return root();
        }
        return findRootSubDirectoryUsingCache(folder.getRelativePath());
    }

    private StoredFile getSystemDirectory(StoredFile folderDirectory, boolean create) {
        if (folderDirectory == null || folderDirectory.isNull()) {
            return null;
        }
        RelativePath systemDirectory = new RelativePath(Const.SystemSubfolderName).asDirectory();
        // With create, a missing system directory is made and an existing one reused. Without it,
        // a missing directory gives null, which callers treat as having no logs.
        StoredFile directory = create ? folderDirectory.findSubDirectoryOrCreateItIfNotExisting(systemDirectory)
                : folderDirectory.findSubDirectory(systemDirectory);
        return directory == null || directory.isNull() ? null : directory;
    }

    /**
     * This database's metadata file of the given type for the folder, linked to the folder. Null
     * when it does not exist and create is false.
     */
    private StoredFile getMetadataFile(MediaFolder folder, LinkedFileType type, boolean create) {
        if (folder == null) {
            return null;
        }
        // A linked file is reused only while it still exists; a stale or missing link falls
        // through to a fresh lookup, which then replaces the link.
        StoredFile file = folder.getLinkedStoredFile(type);
        if (file != null && !file.isNull() && file.exists()) {
            return file;
        }
        StoredFile systemDirectory = getSystemDirectory(getFolderDirectory(folder), create);
        if (systemDirectory == null) {
            return null;
        }
        // Creation uses the find-or-create policy, so an existing log is reused and never
        // duplicated under an indexed name.
        file = create ? systemDirectory.findChildFileAndCreateItIfNotExisting(fileNameOf(type), mimeTypeOf(type))
                : systemDirectory.findChildFile(fileNameOf(type));
        if (file == null || file.isNull()) {
            return null;
        }
        // The link lets later calls for this folder and type skip the directory lookups.
        folder.setLinkedFile(type, file);
        return file;
    }

    /**
     * Appends one record as a line. Appends of all threads are serialized.
     */
    private synchronized void append(Context context, MediaFolder folder, LinkedFileType type, String record) {
        if (context == null || folder == null || record == null) {
            return;
        }
        // The log is created on first use, so any folder that receives a record gets its system
        // directory and file.
        StoredFile file = getMetadataFile(folder, type, true);
        if (file == null) {
            return;
        }
        // The mode wa requests appending, so earlier records stay and the new line is added at the
        // end. On an exception the record is reported and dropped.
        try (OutputStream outputStream = file.getOutputStream(context, "wa")) {
            if (outputStream != null) {
                // lineWithEOL ends the record with a line break, so each record takes exactly one
                // line, which readRecords relies on when it splits the file.
                outputStream.write(CSVRecordBuilder.lineWithEOL(record).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
    }

    /**
     * Never returns null: a missing file gives an empty list, and a read error keeps the records
     * parsed so far. Empty lines are skipped, and each other line is parsed into its field array.
     */
    private static List<String[]> readRecords(Context context, StoredFile file) {
        List<String[]> records = new ArrayList<>();
        if (file == null || file.isNull() || !file.exists()) {
            return records;
        }
        try (InputStream inputStream = file.getInputStream(context)) {
            if (inputStream != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.isEmpty()) {
                        records.add(CSVRecordBuilder.readRecord(line));
                    }
                }
            }
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
        return records;
    }

    /**
     * The records of all databases' files of the type in the folder, file after file.
     */
    private List<String[]> readAllRecords(Context context, MediaFolder folder, LinkedFileType type) {
        // Files are read in listing order and their records concatenated, so records of different
        // databases are neither interleaved nor sorted by time. A missing system directory gives
        // an empty list.
        List<String[]> records = new ArrayList<>();
        StoredFile systemDirectory = getSystemDirectory(getFolderDirectory(folder), false);
        List<StoredFile> files = systemDirectory == null ? null : systemDirectory.listFilesWithoutDirectories();
        if (files != null) {
            for (StoredFile file : files) {
                if (isMetadataFileOfType(file, type)) {
                    records.addAll(readRecords(context, file));
                }
            }
        }
        return records;
    }

    //////////////////////////////////////////////////////
    // Device metadata
    //////////////////////////////////////////////////////

    public void setDeviceMetadata(DeviceMetadataIF deviceMetadata) {
        // Only the in-memory value changes; file names resolved after this call use it.
        this.deviceMetadata = deviceMetadata;
    }

    /**
     * The in-memory value is set first, even when it is null or the write later fails; passing
     * null clears it and writes nothing.
     */
    public void setAndPersistDeviceMetadata(Context context, DeviceMetadataIF deviceMetadata) {
        setDeviceMetadata(deviceMetadata);
        StoredFile systemDirectory = getSystemDirectory(root(), true);
        if (systemDirectory == null || deviceMetadata == null) {
            return;
        }
        // fileNameOf reads the metadata just set, so the file is named by the new device id; an
        // existing file with that name is reused.
        StoredFile file = systemDirectory.findChildFileAndCreateItIfNotExisting(fileNameOf(LinkedFileType.DeviceMetadata), Const.DeviceMetadataMimeType);
        if (file == null || file.isNull()) {
            return;
        }
        // Mode wt truncates, so the file holds exactly one JSON object. org.json's put drops a key
        // whose value is null, and the reader then gets null for that key.
        try (OutputStream outputStream = file.getOutputStream(context, "wt")) {
            JSONObject json = new JSONObject();
            json.put(JSON_DEVICE_ID, deviceMetadata.getDeviceId());
            json.put(JSON_DATABASE_ID, deviceMetadata.getDatabaseId());
            json.put(JSON_LAST_NON_DEFAULT_ROOT_URI, deviceMetadata.getLastNonDefaultRootUri());
            json.put(JSON_LAST_NON_DEFAULT_ROOT_STORAGE_TYPE, deviceMetadata.getLastNonDefaultRootStorageType());
            if (outputStream != null) {
                outputStream.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
    }

    /**
     * The most recently written device file in the root, or null when there is none.
     */
    public DeviceMetadataIF getPersistedDeviceMetadata(Context context) {
        // Every device file is a candidate, whatever device id it names. The strictly newest by
        // lastModified wins, so when times are equal the first file listed is kept.
        StoredFile systemDirectory = getSystemDirectory(root(), false);
        List<StoredFile> files = systemDirectory == null ? null : systemDirectory.listFilesWithoutDirectories();
        StoredFile newest = null;
        if (files != null) {
            for (StoredFile file : files) {
                if (isMetadataFileOfType(file, LinkedFileType.DeviceMetadata)
                        && (newest == null || file.lastModified(context) > newest.lastModified(context))) {
                    newest = file;
                }
            }
        }
        if (newest == null) {
            return null;
        }
        try (InputStream inputStream = newest.getInputStream(context)) {
            if (inputStream == null) {
                return null;
            }
            // Lines are joined without separators before parsing.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
            JSONObject json = new JSONObject(text.toString());
            // optString with a null fallback yields null for each absent key.
            return new DeviceMetadataIF(json.optString(JSON_DEVICE_ID, null), json.optString(JSON_DATABASE_ID, null),
                    json.optString(JSON_LAST_NON_DEFAULT_ROOT_URI, null), json.optString(JSON_LAST_NON_DEFAULT_ROOT_STORAGE_TYPE, null));
        } catch (Exception e) {
            // An unreadable or malformed file gives null, the same result as having no file.
            GAT.SendExceptionEvent(e);
            return null;
        }
    }

    //////////////////////////////////////////////////////
    // Logging
    //////////////////////////////////////////////////////

    public void logFileAction(Context context, MediaFolder parentFolder, DBItem item, ActionLogRecord.DDLAction action) {
        // The record goes into the files log of parentFolder, the folder that contains item.
        if (item != null) {
            append(context, parentFolder, LinkedFileType.FilesMetadata, ActionLogRecordDBItemFile.construct(context, item, action));
        }
    }

    /**
     * A full record describes the whole folder; otherwise only its changed attributes are logged.
     */
    public void logFolderAction(Context context, MediaFolder folder, boolean fullRecord) {
        if (folder != null) {
            // A full record is logged as Create and a partial one as Update, both in the folder's
            // own folder log.
            append(context, folder, LinkedFileType.FolderMetadata,
                    ActionLogRecordFolder.construct(context, folder, fullRecord ? ActionLogRecord.DDLAction.Create : ActionLogRecord.DDLAction.Update));
        }
    }

    public void logFolderMoveAction(Context context, MediaFolder folder, MediaFolder fromParentFolder, MediaFolder toParentFolder) {
        if (folder == null || fromParentFolder == null || toParentFolder == null) {
            return;
        }
        // The move is written twice: the old parent's files log gets MoveTo naming the new parent,
        // and the new parent's log gets MoveFrom naming the old one.
        append(context, fromParentFolder, LinkedFileType.FilesMetadata,
                ActionLogRecordDBItemFile.constructMove(context, folder, ActionLogRecord.DDLAction.MoveTo, toParentFolder));
        append(context, toParentFolder, LinkedFileType.FilesMetadata,
                ActionLogRecordDBItemFile.constructMove(context, folder, ActionLogRecord.DDLAction.MoveFrom, fromParentFolder));
    }

    public void logMediaAction(Context context, MediaFolder folder, MediaItem mediaItem, boolean fullRecord) {
        if (mediaItem != null) {
            // Media records go into the folder's media log; when folder is null, append ignores
            // the record.
            append(context, folder, LinkedFileType.FolderMediaMetadata,
                    ActionLogRecordMediaItem.construct(context, mediaItem, fullRecord ? ActionLogRecord.DDLAction.Create : ActionLogRecord.DDLAction.Update));
        }
    }

    public void logMediaActions(Context context, MediaFolder folder, ArrayList<MediaItem> mediaItems, boolean fullRecord) {
        if (mediaItems != null) {
            for (MediaItem mediaItem : mediaItems) {
                logMediaAction(context, folder, mediaItem, fullRecord);
            }
        }
    }

    /**
     * Creates or links all three folder logs in advance, without writing a record.
     */
    public void setAllMetadataFilesOfFolder(Context context, MediaFolder folder) {
        setFolderMetadataFiles(context, folder, LinkedFileType.FilesMetadata);
        setFolderMetadataFiles(context, folder, LinkedFileType.FolderMetadata);
        setFolderMetadataFiles(context, folder, LinkedFileType.FolderMediaMetadata);
    }

    public void setFolderMetadataFiles(Context context, MediaFolder folder, LinkedFileType type) {
        getMetadataFile(folder, type, true);
    }

    /**
     * Deletes the metadata files of the type (of every database) directly inside directory.
     */
    public void deleteFolderMetadataFile(StoredFile directory, LinkedFileType type) {
        // Only files directly inside directory are considered, and their delete results are
        // ignored.
        List<StoredFile> files = directory == null || directory.isNull() ? null : directory.listFilesWithoutDirectories();
        if (files != null) {
            for (StoredFile file : files) {
                if (isMetadataFileOfType(file, type)) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Copies this database's folder logs of sourceFolder into destinationFolder's directory.
     */
    public MediaFolder copyLinkedFolderFiles(Context context, MediaFolder sourceFolder, MediaFolder destinationFolder) {
        // Only this database's logs are copied, because getMetadataFile names files by the current
        // database id. A type with no log in the source folder is skipped.
        for (LinkedFileType type : new LinkedFileType[]{LinkedFileType.FilesMetadata, LinkedFileType.FolderMetadata, LinkedFileType.FolderMediaMetadata}) {
            StoredFile source = getMetadataFile(sourceFolder, type, false);
            if (source == null) {
                continue;
            }
            // Clearing the link makes the next lookup resolve the file in the destination folder's
            // own directory, instead of reusing a link the folder already holds.
            destinationFolder.setLinkedFile(type, (LinkedFile) null);
            StoredFile destination = getMetadataFile(destinationFolder, type, true);
            if (destination != null) {
                // The destination log was just found or created, so an existing destination log is
                // the target of the copy.
                UFS.copyFileAndLetOSSetLastModifiedDate(context, source.getUriForStream(), destination.getUriForStream(), null);
            }
        }
        return destinationFolder;
    }

    //////////////////////////////////////////////////////
    // Reading the logs back (sync)
    //////////////////////////////////////////////////////

    /**
     * Applies to each item of mediaItems that is in folder the newest media record with its UUID
     * and database id. Returns the items that got a record.
     */
    public List<MediaItem> updateMediaFromActionLogByPrimaryKey(Context context, MediaFolder folder, ArrayList<MediaItem> mediaItems,
                                                              ArrayList<MediaItem> mediaItemsInFolder, StoredFile legacyMediaMetadataFile) {
        List<MediaItem> updated = new ArrayList<>();
        if (folder == null || mediaItems == null || mediaItemsInFolder == null) {
            return updated;
        }
        // The media logs of every database are read once and then tested against each item.
        List<String[]> records = readAllRecords(context, folder, LinkedFileType.FolderMediaMetadata);
        DeviceMetadataIF metadata = currentDeviceMetadata();
        for (MediaItem mediaItem : mediaItems) {
            if (mediaItem == null || !mediaItemsInFolder.contains(mediaItem)) {
                continue;
            }
            boolean matched = false;
            for (String[] record : records) {
                // Skips legacy records, records whose technical key does not match this item under
                // the current metadata, and records that considerRecordWhenMoving rejects.
                if (ActionLogRecordMediaItem.isLegacyMediaRecord(record) || !ActionLogRecord.matchTechnicalKey(record, mediaItem, metadata, LinkedFileType.FolderMediaMetadata)
                        || !ActionLogRecordMediaItem.considerRecordWhenMoving(record)) {
                    continue;
                }
                // The update call comes before || matched, so it runs for every qualifying record
                // in read order; swapping the operands would short-circuit after the first match.
                // true and 3 are what the natural-key path passes when all three key values match.
                matched = ActionLogRecordMediaItem.updateFromActionLogRecord(mediaItem, record, true, 3, folder.getId()) || matched;
            }
            if (matched) {
                updated.add(mediaItem);
            }
        }
        return updated;
    }

    /**
     * Like updateMediaFromActionLogByPrimaryKey, but matches records on name, size and date taken
     * (at least two of them), also reading the legacy "_media.csv" file of the folder.
     */
    public List<MediaItem> updateMediaFromActionLogByNaturalKey(Context context, MediaFolder folder, ArrayList<MediaItem> mediaItems,
                                                              ArrayList<MediaItem> mediaItemsInFolder, StoredFile legacyMediaMetadataFile) {
        List<MediaItem> updated = new ArrayList<>();
        if (folder == null || mediaItems == null || mediaItemsInFolder == null) {
            return updated;
        }
        // Legacy records come first, then the current logs. readRecords always returns a new list,
        // so addAll can extend it, and a null legacy file adds nothing.
        List<String[]> records = readRecords(context, legacyMediaMetadataFile);
        records.addAll(readAllRecords(context, folder, LinkedFileType.FolderMediaMetadata));
        for (MediaItem mediaItem : mediaItems) {
            if (mediaItem == null || !mediaItemsInFolder.contains(mediaItem)) {
                continue;
            }
            boolean matched = false;
            for (String[] record : records) {
                try {
                    if (ActionLogRecordMediaItem.isLegacyMediaRecord(record)) {
                        // Example: if name and size are equal but date taken differs, the count is
                        // 2, so the record is applied with the full-match flag false. A count of 3
                        // sets the flag true, and 0 or 1 skips the record.
                        int count = countLegacyNaturalKeyMatches(record, mediaItem);
                        if (count >= 2) {
                            matched = ActionLogRecordMediaItem.legacyUpdateFromActionLogRecord(mediaItem, record, count == 3, count, folder.getId()) || matched;
                        }
                    } else if (ActionLogRecordMediaItem.considerRecordWhenMoving(record)) {
                        int count = ActionLogRecordMediaItem.matchedNaturalKeyValues(record, mediaItem);
                        if (count >= 2) {
                            matched = ActionLogRecordMediaItem.updateFromActionLogRecord(mediaItem, record, count == 3, count, folder.getId()) || matched;
                        }
                    }
                } catch (Exception e) {
                    GAT.SendExceptionEvent(e);
                }
            }
            if (matched) {
                updated.add(mediaItem);
            }
        }
        return updated;
    }

    /**
     * Legacy layout: 1 name, 2 date taken, 3 size.
     */
    private static int countLegacyNaturalKeyMatches(String[] record, MediaItem mediaItem) {
        int count = 0;
        // Records with three or fewer fields cannot reach index 3, so they score 0 and never
        // match. The size is compared as its decimal text.
        if (record.length > 3) {
            if (record[1] != null && record[1].equals(mediaItem.getName())) count++;
            if (record[2] != null && record[2].equals(mediaItem.getDateTakenNonNull())) count++;
            if (record[3] != null && record[3].equals(String.valueOf(mediaItem.getSize()))) count++;
        }
        return count;
    }

    //////////////////////////////////////////////////////
    // Common operations: each change is logged
    //////////////////////////////////////////////////////

    /**
     * Links the device metadata file to the root folder.
     */
    @Override
    protected MediaFolder getFolder(Context context, MediaFolder folder) {
        // Only the root folder is linked to the device file, and only when that file already
        // exists; nothing is created here.
        if (folder != null && folder.isRoot()) {
            StoredFile systemDirectory = getSystemDirectory(root(), false);
            StoredFile file = systemDirectory == null ? null : systemDirectory.findChildFile(fileNameOf(LinkedFileType.DeviceMetadata));
            if (file != null && !file.isNull()) {
                folder.setLinkedFile(LinkedFileType.DeviceMetadata, file);
            }
        }
        return folder;
    }

    @Override
    protected MediaFolder createFolder(Context context, MediaFolder folder) {
        if (folder != null) {
            // The three logs are created before the Create record is appended, so a new folder's
            // system directory holds all of them even though only the folder log gets a record
            // here.
            setAllMetadataFilesOfFolder(context, folder);
            logFolderAction(context, folder, true);
        }
        return folder;
    }

    @Override
    protected MediaFolder changeFolderAppearance(Context context, MediaFolder folder, MediaFolder config) {
        // Logged as a partial Update record in the folder's own log.
        logFolderAction(context, folder, false);
        return folder;
    }

    @Override
    protected MediaFolder deleteFolder(Context context, MediaFolder parentFolder, MediaFolder folder) {
        if (parentFolder != null) {
            // The deletion is recorded only in the parent's files log; this method does not touch
            // the deleted folder's own logs.
            logFileAction(context, parentFolder, folder, ActionLogRecord.DDLAction.Delete);
        }
        return folder;
    }

    @Override
    protected MediaItem finalizeMediaItemCreation(Context context, MediaFolder folder, MediaItem item) {
        // The full media record is written first, then the Create entry in the files log.
        logMediaAction(context, folder, item, true);
        logFileAction(context, folder, item, ActionLogRecord.DDLAction.Create);
        return item;
    }

    @Override
    protected MediaItem renameMediaItem(Context context, MediaFolder folder, MediaItem item) {
        // Only successful renames are logged, in both the media log and the files log.
        if (item != null && item.isSuccess()) {
            append(context, folder, LinkedFileType.FolderMediaMetadata, ActionLogRecordMediaItem.construct(context, item, ActionLogRecord.DDLAction.Rename));
            logFileAction(context, folder, item, ActionLogRecord.DDLAction.Rename);
        }
        return item;
    }

    @Override
    protected ArrayList<MediaItem> copyMediaItems(Context context, ArrayList<MediaItem> list, MediaFolder destinationFolder) {
        // Each successful copy is logged in the destination folder as a new item, with a full
        // media record and a Create entry in the files log.
        for (MediaItem item : list) {
            if (item != null && item.isSuccess()) {
                logMediaAction(context, destinationFolder, item, true);
                logFileAction(context, destinationFolder, item, ActionLogRecord.DDLAction.Create);
            }
        }
        return list;
    }

    /**
     * The source folder logs a move to, the destination a move from and the full record.
     */
    @Override
    protected ArrayList<MediaItem> moveMediaItems(Context context, Map<MediaFolder, ArrayList<MediaItem>> map, MediaFolder destinationFolder) {
        // Each successful item yields five records: MoveTo in both logs of its source folder,
        // MoveFrom in both logs of the destination, then a full media record in the destination.
        // Only those items are returned; failed ones are left out.
        ArrayList<MediaItem> result = new ArrayList<>();
        if (map == null || destinationFolder == null) {
            return result;
        }
        for (Map.Entry<MediaFolder, ArrayList<MediaItem>> entry : map.entrySet()) {
            MediaFolder sourceFolder = entry.getKey();
            for (MediaItem item : entry.getValue()) {
                if (item == null || !item.isSuccess()) {
                    continue;
                }
                append(context, sourceFolder, LinkedFileType.FolderMediaMetadata,
                        ActionLogRecordMediaItem.constructMove(context, item, ActionLogRecord.DDLAction.MoveTo, destinationFolder));
                append(context, sourceFolder, LinkedFileType.FilesMetadata,
                        ActionLogRecordDBItemFile.constructMove(context, item, ActionLogRecord.DDLAction.MoveTo, destinationFolder));
                append(context, destinationFolder, LinkedFileType.FolderMediaMetadata,
                        ActionLogRecordMediaItem.constructMove(context, item, ActionLogRecord.DDLAction.MoveFrom, sourceFolder));
                append(context, destinationFolder, LinkedFileType.FilesMetadata,
                        ActionLogRecordDBItemFile.constructMove(context, item, ActionLogRecord.DDLAction.MoveFrom, sourceFolder));
                logMediaAction(context, destinationFolder, item, true);
                result.add(item);
            }
        }
        return result;
    }

    @Override
    protected MediaItem deleteMediaItem(Context context, MediaFolder folder, MediaItem item) {
        if (item != null) {
            append(context, folder, LinkedFileType.FolderMediaMetadata, ActionLogRecordMediaItem.construct(context, item, ActionLogRecord.DDLAction.Delete));
            logFileAction(context, folder, item, ActionLogRecord.DDLAction.Delete);
        }
        return item;
    }

    /**
     * Each folder's items are logged one by one through deleteMediaItem; a null item list is
     * skipped.
     */
    protected void deleteMediaItems(Context context, Map<MediaFolder, ArrayList<MediaItem>> mediaItemsByFolder) {
        if (mediaItemsByFolder == null) {
            return;
        }
        for (Map.Entry<MediaFolder, ArrayList<MediaItem>> entry : mediaItemsByFolder.entrySet()) {
            if (entry.getValue() != null) {
                for (MediaItem item : entry.getValue()) {
                    deleteMediaItem(context, entry.getKey(), item);
                }
            }
        }
    }

    /**
     * The property setters below all route here, logging the item as a partial Update record in
     * its folder's media log.
     */
    private MediaItem logMediaUpdate(Context context, MediaFolder folder, MediaItem item) {
        logMediaAction(context, folder, item, false);
        return item;
    }

    @Override
    protected MediaItem setMediaItemFavorite(Context context, MediaFolder folder, MediaItem item) {
        return logMediaUpdate(context, folder, item);
    }

    @Override
    protected MediaItem setMediaItemCaption(Context context, MediaFolder folder, MediaItem item) {
        return logMediaUpdate(context, folder, item);
    }

    @Override
    protected MediaItem setMediaItemLocaleAddress(Context context, MediaFolder folder, MediaItem item) {
        return logMediaUpdate(context, folder, item);
    }

    @Override
    protected MediaItem setMediaItemRecognizedText(Context context, MediaFolder folder, MediaItem item) {
        return logMediaUpdate(context, folder, item);
    }

    @Override
    protected MediaItem setMediaItemOrientation(Context context, MediaFolder folder, MediaItem item) {
        return logMediaUpdate(context, folder, item);
    }

    @Override
    protected MediaItem setVideoDuration(Context context, MediaFolder folder, MediaItem item) {
        return logMediaUpdate(context, folder, item);
    }

    @Override
    protected MediaItem setMediaItemAsMotionPhoto(Context context, MediaFolder folder, MediaItem item) {
        return logMediaUpdate(context, folder, item);
    }

    @Override
    protected ArrayList<MediaItem> reorderMediaItemsInFolder(Context context, MediaFolder folder, ArrayList<MediaItem> list, boolean isRearrange) {
        // Each item of the reordered list gets a partial record in the folder's media log.
        logMediaActions(context, folder, list, false);
        return list;
    }

    @Override
    protected ArrayList<MediaFolder> reorderSubfoldersInGroup(Context context, MediaFolder parentFolder, ArrayList<MediaFolder> list, boolean isRearrange) {
        // Each reordered subfolder logs an Update record in its own folder log.
        if (list != null) {
            for (MediaFolder folder : list) {
                logFolderAction(context, folder, false);
            }
        }
        return list;
    }
}
