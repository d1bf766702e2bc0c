/*
 * Manages the folders and media items stored in the database as one rooted tree, sending every
 * read and write through the MediaDataSource instance obtained from the Context on each call. The
 * root folder and its relative and absolute paths are set once in the constructor. Most lookup
 * methods attach a relative path to each folder or item they return, cut down to be relative to a
 * non-default root. Folder path strings are memoized in an id-keyed map: getRelativePathString
 * fills it and deleteFolder removes entries. Renames, moves, copies and attribute setters write
 * only named columns, and reorders batch their updates in runTransaction.
 */
package com.garrovik.garrovik.ufs.location;

import android.content.Context;

import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.search.BlockOfObjectsToTraverse;
import com.garrovik.garrovik.ufs.api.MediaFolderFilterIF;
import com.garrovik.garrovik.ufs.api.MediaItemFilterIF;
import com.garrovik.garrovik.ufs.file.DBItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DBManager extends RootManager<DBItem> {
    /**
     * Fixed by the constructor. isRoot, getFolder(long), getTrashBinFolder, path lookups and
     * updateFolderInDB all compare against or start from this folder's id.
     */
    private MediaFolder root;
    /**
     * Absolute form of rootRelativePath, kept as the prefix that setFolderRelativePath and
     * setMediaItemRelativePath cut off paths when the root is not the default one.
     */
    private String rootAbsolutePath;
    private RelativePath rootRelativePath;

    public DBManager(Context context) {
        this.setRoot(context);
    }

    private void setRoot(Context context) {
        setRootAndRelativePath(context, MediaFolder.constructAbsoluteRoot(context));
    }

    private void setRootAndRelativePath(Context context, MediaFolder root) {
        // The field is assigned before the path is derived, because isRoot and
        // getRelativePathString compare against this field.
        this.root = root;
        rootRelativePath = getRelativePath(context, this.root);
        rootAbsolutePath = rootRelativePath.getAbsolutePath();
    }

    @Override
    public MediaFolder root() {
        return root;
    }

    @Override
    protected MediaFolder getParentOf(Context context, DBItem item) {
        if(context == null || item == null) return null;

        // A folder has no parent when it is the root or has no valid parent id. A non-folder item
        // always goes on to getFolder with its parent id, whatever that id is.
        if(item instanceof MediaFolder && (isRoot(item) || !DBItem.isValidItemId(item.getParentId()))) {
            return null;
        }
        // getFolder returns the root instance itself when the id matches the root, so no database
        // read is made for the root.
        return getFolder(context, item.getParentId());
    }

    @Override
    protected boolean isRoot(DBItem item) {
        // Compares ids only, so a separately loaded copy of the root folder also counts as the
        // root. A null item, an item with an invalid id, or a non-folder is never the root.
        return item != null && root != null && item.hasValidId() && item.isFolder() && item.getId() == root.getId();
    }

    protected boolean isAbsoluteRoot(MediaFolder folder) {
        // True only when the configured root is the one with id 0.
        return isRoot(folder) && folder.getId() == 0L;
    }

    /**
     * Maps folder id to that folder's relative path string, which ends with '/'. Only ids accepted
     * by DBItem.isValidItemId are stored, read or removed. For any other id a read gives null and
     * a write or remove does nothing.
     */
    private final HashMap<Long, String> CacheMapFolderIdToRelativePath = new HashMap<>();
    private String folderCacheGetRelativePath(long folderId) {
        return DBItem.isValidItemId(folderId) ? CacheMapFolderIdToRelativePath.get(folderId) : null;
    }
    private void folderCachePutRelativePath(long folderId, String path) {
        if(DBItem.isValidItemId(folderId)) CacheMapFolderIdToRelativePath.put(folderId, path);
    }
    private void folderCacheRemoveEntry(long folderId) {
        if(DBItem.isValidItemId(folderId)) CacheMapFolderIdToRelativePath.remove(folderId);
    }

    @Override
    protected String getRelativePathString(Context context, DBItem item) {
        // The root's path is the empty string, so children of the root get no leading prefix.
        if(context == null || isRoot(item)) return "";

        long id = item.getId();
        boolean isFolder = item.isFolder();

        String path = null;
        // Only folder paths are cached. Item paths are rebuilt on every call.
        if(isFolder) {
            path = folderCacheGetRelativePath(id);
            if(path != null) {
                return path;
            }
        }

        StringBuilder sb = new StringBuilder();

        String parentPath = null;
        long pid = item.getParentId();
        // The parent's cached path is tried before its row is loaded. When neither is found, the
        // path is just the item's own name.
        parentPath = folderCacheGetRelativePath(pid);
        if(parentPath == null) {
            DBItem parent = getParentOf(context, item);
            if (parent != null && parent.hasValidId()) {
                // Recurses up the tree until it reaches a cached ancestor or the root. For
                // example, folder "A" under the root gives "A/", folder "B" in A gives "A/B/", and
                // item "x.jpg" in B gives "A/B/x.jpg".
                parentPath = getRelativePathString(context, parent);
            }
        }

        if(parentPath != null) {
            sb.append(parentPath);
        }

        sb.append(item.getName());
        if(isFolder) {
            // The trailing slash marks folder paths, so a child's path is always parentPath + name
            // with no separator added.
            sb.append('/');
        }

        path = sb.toString();

        if(isFolder) {
            folderCachePutRelativePath(id, path);
        }
        return path;
    }

    protected MediaFolder getFolder(Context context, long id) {
        // The root is returned as the same instance kept by this manager, not as a fresh row.
        if(root.getId() == id) return root;
        MediaFolder folder = MediaDataSource.getInstance(context).getFolderById(id);
        if(folder != null && folder.getRelativePath() == null) {
            setFolderRelativePath(context, folder);
        }
        return folder;
    }

    @Override
    protected MediaFolder getFolder(Context context, MediaFolder folder) {
        MediaFolder result = null;
        // The lookup order is: valid id first, then name under parentId, then relative path. A
        // folder with none of these gives null.
        if(folder.hasValidId()) {
            result = getFolder(context, folder.getId());
        } else if(folder.getName() != null) {
            result = findChildFolderByName(context, folder.getName(), folder.getParentId());
        } else if(folder.getRelativePath() != null) {
            result = findFolderByRelativePath(context, folder.getRelativePath());
        }
        setFolderRelativePathIfNotYetDone(context, result);
        return result;
    }

    protected MediaFolder getTrashBinFolder(Context context) {
        if(context == null) return null;
        // The trash bin is found as a deleted child named ".trashbin" directly under the root.
        // This matches createFolder, which stamps dateDeleted on trash-bin folders.
        MediaFolder folder = MediaDataSource.getInstance(context).findDeletedChildFolderByName(".trashbin", root.getId());
        setFolderRelativePathIfNotYetDone(context, folder);
        return folder;
    }

    /**
     * Returns a list of at most one element: the folder's first item with its relative path set.
     * Returns null when the folder is null or holds no item with a valid id.
     */
    protected ArrayList<MediaItem> getFirstMediaItemOfSimpleFolder(Context context, MediaFolder folder) {
        if(folder != null) {
            MediaItem item = MediaDataSource.getInstance(context).getFirstMediaItemInFolder(folder.getId());
            if (item != null && item.hasValidId()) {
                setMediaItemRelativePath(context, item);
                ArrayList<MediaItem> a = new ArrayList<>();
                a.add(item);
                return a;
            }
        }
        return null;
    }
    @Override
    protected ArrayList<MediaItem> getMediaItemList(Context context, MediaFolder folder, ArrayList<MediaItem> list) {
        // When a list is given, the folder argument is ignored. Each element is replaced in place
        // by a fresh database copy loaded by id, which changes the caller's list.
        if(list != null) {
            list.replaceAll(item -> getMediaItem(context, item.getId()));
        } else if(folder != null) {
            list = MediaDataSource.getInstance(context).getAllMediaItemsInSimpleFolder(folder.getId());
        }
        if(list != null) {
            // Covers both branches. Items still missing a relative path get one, and null entries
            // left by failed reloads are skipped.
            for (MediaItem item : list) {
                if (item != null && item.getRelativePath() == null) {
                    setMediaItemRelativePath(context, item);
                }
            }
        }
        return list;
    }

    protected ArrayList<Long> getMediaItemIdList(Context context, MediaFolder folder) {
        if(folder != null) {
            return MediaDataSource.getInstance(context).getIdsOfAllMediaItemsInSimpleFolder(folder.getId());
        }
        return null;
    }
    protected ArrayList<Long> getMediaItemIdList(Context context, long folderId) {
        return MediaDataSource.getInstance(context).getIdsOfAllMediaItemsInSimpleFolder(folderId);
    }

    @Override
    protected MediaItem getSingleMediaItem(Context context, MediaFolder folder, MediaItem item) {
        // The folder argument plays no part: the item is reloaded purely by id.
        if(item != null) {
            return getMediaItem(context, item.getId());
        }
        return null;
    }

    @Override
    protected ArrayList<MediaFolder> getAllDirectSubfoldersOfGroup(Context context, MediaFolder folder, ArrayList<MediaFolder> list) {
        if(list != null) {
            // Like the media-item version, a given list is refreshed in place by id. Here, though,
            // relative paths are then recomputed for every folder, not only those missing one.
            list.replaceAll(f -> getFolder(context, f.getId()));
        } else if(folder != null) {
            list = MediaDataSource.getInstance(context).getDirectChildFolders(folder.getId());
        }
        return setFolderRelativePath(context, list);
    }

    protected ArrayList<MediaFolder> getDirectSubfolderList(Context context, long folderId) {
        if(context == null) {
            return null;
        }
        ArrayList<MediaFolder> list = MediaDataSource.getInstance(context).getDirectChildFolders(folderId);
        list = setFolderRelativePath(context, list);
        return list;
    }

    protected ArrayList<MediaFolder> getDirectSubfoldersOfGroupForGroupPreview(Context context, long folderId) {
        if(context == null) {
            return null;
        }
        // Uses the data source's getFourSubFolders query. Each result gets a relative path; an
        // empty or null result is returned as is.
        ArrayList<MediaFolder> list = MediaDataSource.getInstance(context).getFourSubFolders(folderId);
        if(list != null && !list.isEmpty()) {
            for (MediaFolder folder : list) {
                setFolderRelativePath(context, folder);
            }
        }
        return list;
    }

    @Override
    protected MediaFolder deleteFolder(Context context, MediaFolder relativeToFolder, MediaFolder folder) {
        // The root is never deleted and comes back unchanged.
        if(isRoot(folder)) {
            return folder;
        }
        deleteFolder(context, folder.getId());
        // -1 is the same value findFolderIdByRelativePath uses for "not found", so later code sees
        // this folder as having no database row.
        folder.setId(-1);
        return folder;
    }

    protected void deleteFolder(Context context, long id) {
        MediaDataSource.getInstance(context).deleteFolderById(id);
        // Only this folder's own path entry is removed from the cache.
        removeFolderFromCache(id);
    }

    protected void removeFolderFromCache(long id) {
        folderCacheRemoveEntry(id);
    }

    @Override
    protected ArrayList<MediaItem> getMediaItemList(Context context, Map<MediaFolder, ArrayList<MediaItem>> map) {
        ArrayList<MediaItem> list = new ArrayList<>();
        // The map keys are not used. Each value list is refreshed in place by id, then all lists
        // are joined in the map's iteration order.
        for (Map.Entry<MediaFolder, ArrayList<MediaItem>> entry : map.entrySet()) {
            ArrayList<MediaItem> a = entry.getValue();
            a.replaceAll(item -> getMediaItem(context, item.getId()));
            list.addAll(a);
        }
        return list;
    }

    @Override
    protected MediaItem renameMediaItem(Context context, MediaFolder folder, MediaItem item) {
        if(item == null) return null;
        // Items whose last action failed are handed back without any database write.
        if(!item.isSuccess()) {
            return item;
        }

        // Writes only the name column. The new name must already be set on the item.
        updateMediaItemInDbSelectedColumns(context, item, "name");

        return item;
    }

    @Override
    protected MediaItem preCreateMediaItem(Context context, MediaFolder folder, MediaItem item) {
        // Inserts a new row and returns the created item, whose id the copy logic takes as its new
        // id.
        return MediaDataSource.getInstance(context).createMediaItem(context, item);
    }

    @Override
    protected ArrayList<MediaItem> copyMediaItems(Context context, ArrayList<MediaItem> list, MediaFolder destinationFolder) {
        // Each eligible element is turned in place into its own copy. Nulls, failed items and
        // items already in the destination are left as they are, but all stay in the returned
        // list.
        for (MediaItem item : list) {
            if(item == null) continue;
            long currentFolderId = item.getParentId();
            if(currentFolderId == destinationFolder.getId()) continue;
            if(!item.isSuccess()) continue;
            item.setParentId(destinationFolder.getId());
            // Order id 0 is also copied into the rearrange order id on the next line.
            item.setOrderId(0);
            item.setOrderIdFromRearrangeToOrderId();
            item.setDateAdded(Utils.GetCurrentDateAndTimeExtended());
            // The source id is recorded before the id is replaced on the next line; in the other
            // order, copiedFromId would hold the new row's id.
            item.setCopiedFromId(item.getId());
            item.setId(preCreateMediaItem(context, destinationFolder, item).getId());
        }
        return list;
    }

    @Override
    protected ArrayList<MediaItem> moveMediaItems(Context context, Map<MediaFolder, ArrayList<MediaItem>> map, MediaFolder destinationFolder) {
        // Only items actually moved are collected. Nulls, items already in the destination and
        // failed items are skipped and left out of the result.
        ArrayList<MediaItem> list = new ArrayList<>();
        map.forEach((oldFolder, a) -> a.forEach(item -> {
                if(item != null) {
                    long currentFolderId = item.getParentId();
                    if (currentFolderId != destinationFolder.getId() && item.isSuccess()) {
                        item = moveMediaItem(context, item, destinationFolder);
                        list.add(item);
                    }
                }
            }));
        return list;
    }
    protected MediaItem moveMediaItem(Context context, MediaItem item, MediaFolder destinationFolder) {
        // Null inputs and items already in the destination come back untouched, with nothing
        // written and no event sent.
        if(context == null || item == null || destinationFolder == null || item.getParentId() == destinationFolder.getId()) return item;
        boolean destinationIsTrash = destinationFolder.isTrashBin();
        // A move request for a failed item is reported as an analytics exception event, with its
        // name and path, before the item is handled below.
        if(!item.isSuccess()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Request to move");
            if(destinationIsTrash) sb.append(" to Trashbin");
            sb.append(" mediaItem with isSuccess()=false");
            sb.append(", name=").append(item.getName());
            sb.append(", path=").append(item.getPath());
            GAT.SendExceptionEvent(new Exception(sb.toString()));
        }
        if(!item.isSuccess()) {
            // Outside the trash, a failed item is returned unchanged.
            if(destinationIsTrash) {
                // Remove the item from the DB but keep its id for the caller
                long originalId = item.getId();
                // deleteMediaItem sets the id to -1. The original id is put back so the caller can
                // still tell which item this was, and the action is marked successful so it is
                // treated as moved.
                item = deleteMediaItem(context, null, item);
                item.setId(originalId);
                item.lastAction().result.isSuccess = true;
                return item;
            } else return item;
        }

        if(item.isSuccess()) {
            item.setParentId(destinationFolder.getId());
            item.setOrderId(0);
            item.setOrderIdFromRearrangeToOrderId();
            String dateAdded = Utils.GetCurrentDateAndTimeExtended();
            item.setDateAdded(dateAdded);
            // Moving into the trash stamps dateDeleted with the same timestamp as dateAdded.
            // Moving anywhere else clears it.
            item.setDateDeleted(destinationFolder.isTrashBin() ? dateAdded : null);
            // All changed fields go out in one update. name is written too, carrying whatever name
            // the item holds.
            updateMediaItemInDbSelectedColumns(context, item, String.join(",", "name", "folderID", "orderID", "orderIDFromRearrange", "dateAdded", "dateDeleted"));
            item.lastAction().result.isSuccess = true;
        }
        return item;
    }

    protected MediaFolder finalizeFolderMove(Context context, MediaFolder folder, boolean changeNameOnly) {
        if(context == null || folder == null) return folder;
        if(changeNameOnly) {
            // A pure rename writes just the two name columns and leaves position and parent alone.
            updateFolderInDB(context, folder, String.join(",", "name", "nameReal"));
        } else {
            // The folder is placed after its new siblings. If their highest order id is 7, it gets
            // 8, and the rearrange order id is set to the same value.
            folder.setOrderId(MediaDataSource.getInstance(context).getMaxOrderId(DBItem.DBItemType.Folder, folder.getParentId()) + 1);
            folder.setOrderIdFromRearrangeToOrderId();
            // dateAdded is written as it already stands on the folder; this method does not set
            // it.
            updateFolderInDB(context, folder, String.join(",", "name", "nameReal", "parentFolderID", "orderID", "orderIDFromRearrange", "dateAdded"));
        }
        return folder;
    }

    @Override
    protected MediaItem setMediaItemFavorite(Context context, MediaFolder folder, MediaItem item) {
        if (context != null && item != null && item.hasValidId()) {
            // Writes only the attitudeMark column from the value already on the item. An item
            // without a valid id, or a null context, causes no write. The setters below follow the
            // same pattern, each for its own single column.
            MediaDataSource.getInstance(context).updateMediaItem(context, item, "attitudeMark");
        }
        return item;
    }

    @Override
    protected MediaItem setMediaItemCaption(Context context, MediaFolder folder, MediaItem item) {
        if (context != null && item != null && item.hasValidId()) {
            MediaDataSource.getInstance(context).updateMediaItem(context, item, "caption");
        }
        return item;
    }

    @Override
    protected MediaItem setMediaItemLocaleAddress(Context context, MediaFolder folder, MediaItem item) {
        if (context != null && item != null && item.hasValidId()) {
            MediaDataSource.getInstance(context).updateMediaItem(context, item, "localeAddress");
        }
        return item;
    }

    @Override
    protected MediaItem setMediaItemSize(Context context, MediaFolder folder, MediaItem item) {
        if (context != null && item != null && item.hasValidId()) {
            MediaDataSource.getInstance(context).updateMediaItem(context, item, "size");
        }
        return item;
    }

    @Override
    protected MediaItem setMediaItemRecognizedText(Context context, MediaFolder folder, MediaItem item) {
        if (context != null && item != null && item.hasValidId()) {
            MediaDataSource.getInstance(context).updateMediaItem(context, item, "recognizedText");
        }
        return item;
    }
    /**
     * The bulk queries below return null for a null context and otherwise pass the data source's
     * result straight through, without setting relative paths.
     */
    protected ArrayList<MediaItem> getAllMediaItemsInDBWithoutDateImportedForInitialLoad(Context context) {
        if (context != null) {
            return MediaDataSource.getInstance(context).getAllMediaWithoutDateImported();
        }
        return null;
    }

    protected ArrayList<MediaItem> getAllOwnCameraMediaWithThumbnailNotTakenFromRawForCorrection(Context context) {
        if (context != null) {
            return MediaDataSource.getInstance(context).getAllOwnCameraMediaWithThumbnailNotTakenFromRaw();
        }
        return null;
    }

    protected ArrayList<MediaItem> getAllMediaItemsInDBWithCaptionForInitialLoad(Context context) {
        if (context != null) {
            return MediaDataSource.getInstance(context).getAllMediaWithCaption();
        }
        return null;
    }

    protected ArrayList<MediaItem> getAllMediaItemsInDBForDataMigrationsAndMassCorrections(Context context) {
        if (context != null) {
            return MediaDataSource.getInstance(context).getAllMedia();
        }
        return null;
    }

    protected ArrayList<MediaItem> getAllDeletedMediaItemsInDB(Context context) {
        if (context != null) {
            return MediaDataSource.getInstance(context).getAllDeletedMediaSortedByDateDeletedDesc();
        }
        return null;
    }

    protected ArrayList<Long> getIdsOfAllDeletedMediaItemsInDB(Context context) {
        if (context != null) {
            return MediaDataSource.getInstance(context).getIdsOfAllDeletedMediaItems();
        }
        return null;
    }

    /**
     * A null context yields 0, the same value as an empty folder.
     */
    protected int getCountOfMediaItemsInSimpleFolder(Context context, long id, int mediaType) {
        if (context != null) {
            return MediaDataSource.getInstance(context).countAllMediaItemsInSimpleFolder(id, mediaType);
        }
        return 0;
    }

    protected MediaItemSize getSizeOfMediaItemsInSimpleFolder(Context context, long id) {
        if (context != null) {
            return MediaDataSource.getInstance(context).getSizeOfMediaItemsInSimpleFolder(id);
        }
        return null;
    }

    protected ArrayList<Tag> getAllUniqueTagsInLocation(Context context) {
        if (context != null) {
            return MediaDataSource.getInstance(context).getAllUniqueTags();
        }
        return null;
    }

    protected ArrayList<Tag> getAllUniqueTagsInLocationAndString(Context context, String s) {
        if (context != null) {
            return MediaDataSource.getInstance(context).getAllUniqueTags(s);
        }
        return null;
    }

    protected ArrayList<MediaFolder> getAllFoldersInDBForDataMigrationsAndMassCorrections(Context context) {
        if (context != null) {
            return MediaDataSource.getInstance(context).getAllFolders();
        }
        return null;
    }

    protected ArrayList<MediaFolder> getAllFoldersInDBWithNameLike(Context context, String s, String likeWords) {
        if (context != null) {
            return MediaDataSource.getInstance(context).getAllFoldersWithNameLike(s, likeWords);
        }
        return null;
    }

    protected ArrayList<MediaFolder> getAllFoldersInDBWithNameMismatch(Context context) {
        if (context != null) {
            return MediaDataSource.getInstance(context).getAllFoldersWithNameMismatch();
        }
        return null;
    }

    protected ArrayList<MediaFolder> getAllFoldersWithOldDateAddedFormatForCorrection(Context context) {
        if (context != null) {
            return MediaDataSource.getInstance(context).getAllFoldersWithOldDateFormat();
        }
        return null;
    }

    @Override
    protected MediaItem setMediaItemOrientation(Context context, MediaFolder folder, MediaItem item) {
        if (context != null && item != null && item.hasValidId()) {
            MediaDataSource.getInstance(context).updateMediaItem(context, item, "orientation");
        }
        return item;
    }

    @Override
    protected MediaItem setVideoDuration(Context context, MediaFolder folder, MediaItem item) {
        if (context != null && item != null && item.hasValidId()) {
            MediaDataSource.getInstance(context).updateMediaItem(context, item, "duration");
        }
        return item;
    }

    @Override
    protected MediaItem setMediaItemAsMotionPhoto(Context context, MediaFolder folder, MediaItem item) {
        if (context != null && item != null && item.hasValidId()) {
            // Flagging an item as a motion photo is stored through its mediaType column.
            MediaDataSource.getInstance(context).updateMediaItem(context, item, "mediaType");
        }
        return item;
    }

    @Override
    protected ArrayList<MediaItem> reorderMediaItemsInFolder(Context context, MediaFolder folder, ArrayList<MediaItem> list, boolean isRearrange) {
        // A null context, null list or empty list gives no transaction and no writes.
        if(context != null && list != null && !list.isEmpty()){
            // The per-item updates run in one transaction through runTransaction, so the commit
            // covers the whole batch.
            runTransaction(context, () -> {
                for(MediaItem item : list) {
                    if (item != null) {
                        // When isRearrange is false, the join yields "orderID," with a trailing
                        // empty entry, not the bare column name.
                        MediaDataSource.getInstance(context).updateMediaItem(context, item, String.join(",", "orderID", isRearrange ? "orderIDFromRearrange" : ""));
                    }
                }
            });
        }
        return list;
    }
    @Override
    protected ArrayList<MediaFolder> reorderSubfoldersInGroup(Context context, MediaFolder parentFolder, ArrayList<MediaFolder> list, boolean isRearrange) {
        if(context != null && list != null && !list.isEmpty()){
            runTransaction(context, () -> {
                for(MediaFolder folder : list) {
                    if (folder != null) {
                        // Same column string as for media items. updateFolderInDB skips the root,
                        // so a root in the list is not written.
                        updateFolderInDB(context, folder, String.join(",", "orderID", isRearrange ? "orderIDFromRearrange" : ""));
                    }
                }
            });
        }
        return list;
    }

    @Override
    protected MediaItem finalizeMediaItemCreation(Context context, MediaFolder folder, MediaItem item) {
        // Nothing remains to do here, because preCreateMediaItem already inserted the row.
        return item;
    }

    @Override
    protected MediaItem deleteMediaItem(Context context, MediaFolder relativeToFolder, MediaItem item) {
        if(item != null) {
            // The folder argument is unused. Deletion goes by the item's id, and the id then
            // becomes -1.
            deleteMediaItemFromDB(context, item);
        }
        return item;
    }

    protected boolean isThumbnailFilenameInUse(Context context, String filename) {
        long count = MediaDataSource.getInstance(context).countMediaWithGivenThumbnailFilename(filename);
        // True when at least one media row uses this thumbnail filename.
        return count > 0;
    }

    protected void upgradeToBuild802AndAboveMigrateThumbnailPathOfAllMedia(Context context) {
        MediaDataSource.getInstance(context).upgradeToBuild802AndAboveMigrateThumbnailPathOfAllMedia();
    }

    protected int countAllMediaItems(Context context) {
        return MediaDataSource.getInstance(context).countAllMediaItems();
    }

    protected int countAllFolders(Context context) {
        return MediaDataSource.getInstance(context).countAllFolders();
    }
    /**
     * columns is a comma-separated list of column names. Only those columns are written from the
     * item's current values.
     */
    protected MediaItem updateMediaItemInDbSelectedColumns(Context context, MediaItem item, String columns) {
        MediaDataSource.getInstance(context).updateMediaItem(context, item, columns);
        return item;
    }
    protected void updateMediaItemInDbMetadataColumnsWithChangeTracking(Context context, MediaItem item) {
        // Because the list starts empty, the first join adds a leading comma. For example, size
        // and name changed gives ",size,name".
        String columns = "";
        if(item.UUIDChanged()) {
            columns = String.join(",", columns, "UUID");
        }
        if(item.databaseIdChanged()) {
            columns = String.join(",", columns, "databaseId");
        }
        if(item.parentIdChanged()) {
            columns = String.join(",", columns, "folderID");
        }
        if(item.parentIdChanged()) {
            columns = String.join(",", columns, "folderID");
        }
        if(item.sizeChanged()) {
            columns = String.join(",", columns, "size");
        }
        if(item.attitudeMarkChanged()) {
            columns = String.join(",", columns, "attitudeMark");
        }
        if(item.orientationChanged()) {
            columns = String.join(",", columns, "orientation");
        }
        if(item.durationChanged()) {
            columns = String.join(",", columns, "duration");
        }
        if(item.latitudeChanged()) {
            columns = String.join(",", columns, "latitude");
        }
        if(item.longitudeChanged()) {
            columns = String.join(",", columns, "longitude");
        }
        if(item.dateAddedChanged()) {
            columns = String.join(",", columns, "dateAdded");
        }
        if(item.flagImportedChanged()) {
            columns = String.join(",", columns, "flagImported");
        }
        if(item.dateTakenChanged()) {
            columns = String.join(",", columns, "dateTaken");
        }
        if(item.orderIdChanged()) {
            columns = String.join(",", columns, "orderID");
        }
        if(item.dateImportedChanged()) {
            columns = String.join(",", columns, "dateImported");
        }
        if(item.captionChanged()) {
            columns = String.join(",", columns, "caption");
        }
        if(item.nameChanged()) {
            columns = String.join(",", columns, "name");
        }
        if(item.sizeSavingByStorageSaverModeChanged()) {
            columns = String.join(",", columns, "sizeSavingBySSM");
        }
        if(item.localeAddressChanged()) {
            columns = String.join(",", columns, "localeAddress");
        }
        // When no change flag is set, no update is sent.
        if(!columns.isEmpty()) {
            updateMediaItemInDbSelectedColumns(context, item, columns);
        }
    }
    protected void deleteMediaItemFromDB(Context context, MediaItem item) {
        MediaDataSource.getInstance(context).deleteMediaById(item.getId());
        // -1 marks the item as no longer backed by a row; moveMediaItem relies on this id reset
        // and restores the id.
        item.setId(-1);
    }

    protected MediaItem getMediaItem(Context context, long id) {
        MediaItem item = MediaDataSource.getInstance(context).getMediaItemById(id);
        // Relative paths are filled only when missing, so a path already on the loaded item is
        // kept.
        if(item != null && item.getRelativePath() == null) {
            setMediaItemRelativePath(context, item);
        }
        return item;
    }

    protected MediaItem getMediaItem(Context context, MediaItem item) {
        MediaItem result = null;
        // The lookup order is: valid id, then name under a valid parent id, then relative path. An
        // item with none of these gives null.
        if(item.hasValidId()) {
            result = getMediaItem(context, item.getId());
        } else if(item.getName() != null && DBItem.isValidItemId(item.getParentId())) {
            result = findMediaItemByNameAndParentFolderId(context, item.getName(), item.getParentId());
        } else if(item.getRelativePath() != null) {
            result = findMediaItemByRelativePath(context, item.getRelativePath());
        }
        if(result != null && result.getRelativePath() == null) {
            setMediaItemRelativePath(context, result);
        }
        return result;
    }

    protected long getParentIdOfMediaItem(Context context, long id) {
        return MediaDataSource.getInstance(context).getParentIdOfMediaItemById(id);
    }

    protected ArrayList<MediaFolder> setFolderRelativePath(Context context, ArrayList<MediaFolder> list) {
        // Updates each folder in place and returns the same list, or the null or empty list
        // unchanged.
        if(list != null && !list.isEmpty()) {
            for(MediaFolder folder : list) {
                setFolderRelativePath(context, folder);
            }
        }
        return list;
    }

    private MediaFolder setFolderRelativePathIfNotYetDone(Context context, MediaFolder folder) {
        // Skips the work when there is no context or folder, or when the folder already has a
        // relative path.
        return (context == null ||  folder == null || folder.getRelativePath() != null) ? folder : setFolderRelativePath(context, folder);
    }

    protected MediaFolder setFolderRelativePath(Context context, MediaFolder folder) {
        if(context != null && folder != null) {
            RelativePath relativePath = getRelativePath(context, folder);
            // With the default root, the path is kept as computed. Otherwise the path is changed
            // to absolute form and the root's absolute prefix is cut off. For example, prefix "X/"
            // and absolute "X/Y/" leave "Y/".
            if (relativePath != null && rootRelativePath.isNotDefaultRoot()) {
                final String s = relativePath.getAbsolutePath();
                if (s.startsWith(rootAbsolutePath)) {
                    relativePath = new RelativePath(s.substring(rootAbsolutePath.length()));
                } else {
                    // A folder outside the configured root gets a null relative path.
                    relativePath = null;
                }
            }
            folder.setRelativePath(relativePath);
        }
        return folder;
    }

    protected MediaItem setMediaItemRelativePath(Context context, MediaItem item) {
        if(item == null) return null;
        RelativePath relativePath = getRelativePath(context, item);
        // Same rebasing as for folders: the root prefix is cut off, and items outside the root get
        // a null path.
        if(relativePath != null && rootRelativePath.isNotDefaultRoot()) {
            final String s = relativePath.getAbsolutePath();
            if(s.startsWith(rootAbsolutePath)) {
                relativePath = new RelativePath(s.substring(rootAbsolutePath.length()));
            } else {
                relativePath = null;
            }
        }
        item.setRelativePath(relativePath);
        return item;
    }

    protected MediaItem ensureMediaThumbnailIsUpToDate(Context context, MediaItem item) {
        // Writes the three thumbnail columns from the item's current values.
        updateMediaItemInDbSelectedColumns(context, item, String.join(",", "thumbName", "thumbPath", "importThumbPath"));

        return item;
    }

    @Override
    protected MediaFolder validateDesiredNameOfFolderToBeCreated(Context context, MediaFolder folder) {
        // The id becomes the existing folder's id when the whole path resolves, and -1 when any
        // segment is missing. Callers can use this to tell whether the name is already taken.
        long folderId = findFolderIdByRelativePath(context, folder.getRelativePath());
        folder.setId(folderId);
        return folder;
    }

    @Override
    protected MediaFolder createFolder(Context context, MediaFolder folder) {
        if(context == null || folder == null) return null;
        if(folder.isTrashBin()) {
            // The trash bin is stored with dateDeleted set, which is how getTrashBinFolder finds
            // it as a deleted folder.
            folder.setDateDeleted(Utils.GetCurrentDateAndTimeExtended());
        }
        MediaFolder createdFolder = MediaDataSource.getInstance(context).createFolder(folder);
        // A failed insert is reported as an analytics exception event, and the null or invalid
        // result is still returned.
        if(createdFolder == null || !createdFolder.hasValidId()) {
            GAT.SendExceptionEvent(new Exception("Failed creating folder in DB:"
                    + ", relativePath=" + folder.getRelativePath()
            ));
        }
        return createdFolder;
    }

    @Override
    protected MediaFolder prepareParentFolderForCreationOfChildFolder(Context context, MediaFolder parentFolder, MediaFolder newlyCreatedChildFolder) {
        // The first child turns a simple folder into a group. Only the idStandard column is
        // written for this change.
        if(parentFolder != null && parentFolder.isSimpleFolder()) {
            parentFolder.setIsFolderGroup();
            updateFolderInDB(context, parentFolder, String.join(",", "idStandard"));
        }
        return parentFolder;
    }

    @Override
    protected MediaFolder changeFolderAppearance(Context context, MediaFolder folder, MediaFolder sampleFolderWhoseAppearanceHasToBeCopied) {
        if(context != null && folder != null && sampleFolderWhoseAppearanceHasToBeCopied != null) {
            // Change flags are cleared first, so only the attributes copied below count as
            // changed.
            folder.resetChangedFlags();
            String sourceEmoji = sampleFolderWhoseAppearanceHasToBeCopied.getEmoji();
            String sourceFrameColor = sampleFolderWhoseAppearanceHasToBeCopied.getFrameColor();
            String sourceFillColor = sampleFolderWhoseAppearanceHasToBeCopied.getFillColor();
            String columns = "";

            // A null source emoji is stored as an empty string. A null frame or fill color, by
            // contrast, is always written as null.
            if(sourceEmoji == null) sourceEmoji = "";
            if(!sourceEmoji.equals(folder.getEmoji())) {
                folder.setEmoji(sourceEmoji);
                columns = String.join(",", columns, "emoji");
            }

            if(sourceFrameColor == null || !sourceFrameColor.equals(folder.getFrameColor())) {
                folder.setFrameColor(sourceFrameColor);
                columns = String.join(",", columns, "folderFrameColor");
            }

            if(sourceFillColor == null || !sourceFillColor.equals(folder.getFillColor())) {
                folder.setFillColor(sourceFillColor);
                columns = String.join(",", columns, "folderFillColor");
            }

            // No update is sent when the folder already matched the sample. If any argument is
            // null, nothing changes and null is returned.
            if(!columns.isEmpty()) {
                updateFolderInDB(context, folder, columns);
            }
            return folder;
        }
        return null;
    }
    protected MediaFolder findChildFolderByName(Context context, String name, long parentFolderId) {
        return  MediaDataSource.getInstance(context).findChildFolderByName(name, parentFolderId);
    }
    protected MediaFolder findFolderByRelativePath(Context context, RelativePath relativePath) {
        return findFolderByRelativePath(context, root().getId(), relativePath);
    }
    protected long findFolderIdByRelativePath(Context context, RelativePath relativePath) {
        return findFolderIdByRelativePath(context, root().getId(), relativePath);
    }
    protected MediaFolder findFolderByRelativePath(Context context, long rootFolderId, RelativePath relativePath) {
        if(context == null || relativePath == null) return null;
        long parentFolderId = rootFolderId;
        // The parent is resolved by walking the path from the given root. A path with no parent is
        // looked up directly under rootFolderId.
        if(relativePath.hasParent()) {
            parentFolderId = findFolderIdByRelativePath(context, rootFolderId, relativePath.getParent());
        }
        // If a parent segment is missing, the walk yields -1, and that id is passed on to the
        // child lookup as it is.
        return findChildFolderByName(context, relativePath.getName(), parentFolderId);
    }
    protected MediaItem findMediaItemByRelativePath(Context context, RelativePath relativePath) {
        if(context == null || relativePath == null) return null;
        // The parent folder id from the walk, -1 when not found, is used as it is for the name
        // lookup.
        long parentFolderId = findFolderIdByRelativePath(context, relativePath.getParent());
        return findMediaItemByNameAndParentFolderId(context, relativePath.getName(), parentFolderId);
    }
    protected MediaItem findMediaItemByNameAndParentFolderId(Context context, String name, long parentFolderId) {
    	return MediaDataSource.getInstance(context).findMediaItemByNameAndParentFolderId(name, parentFolderId);
    }
    protected long findFolderIdByRelativePath(Context context, long rootFolderId, RelativePath relativePath) {
        if(context == null || relativePath == null) return -1;
        long id = rootFolderId;
        // Resolves one segment at a time. For example, ["A","B"] first finds child "A" of the
        // root, then child "B" of that folder.
        String[] filenames =  relativePath.array();
        for (int i = 0; i < filenames.length; i++) {
            id = MediaDataSource.getInstance(context).findChildFolderIdByName(filenames[i], id);
            // Stops at the first missing segment and returns -1. An empty segment array returns
            // rootFolderId itself.
            if(id == -1) {
                break;
            }
        }
        return id;
    }

    protected boolean updateFolderInDB(Context context, MediaFolder folder, String columns) {
        if(context == null || folder == null) return false;
        // The root row is never updated through this method, so this returns false.
        if(isRoot(folder)) return false;
        return MediaDataSource.getInstance(context).updateFolder(folder, columns);
    }

    protected void runTransaction(Context context, Runnable runnable) {
        try {
            // Begin, run, mark successful, then end in finally. If the runnable throws, the
            // success mark is skipped but the transaction is still ended.
            startTransaction(context);
            runnable.run();
            commitTransaction(context);
        } finally {
            endTransaction(context);
        }
    }
    private void startTransaction(Context context) {
        MediaDataSource.getInstance(context).doBeginTransaction();
    }
    private void endTransaction(Context context) {
        MediaDataSource.getInstance(context).doEndTransaction();
    }
    private void commitTransaction(Context context) {
        MediaDataSource.getInstance(context).doSetTransactionSuccessful();
    }

    public MediaDataSource.MediaItemFilterCursor getIdOfNextMediaItemFromFilter(Context context, MediaItemFilterIF filter) {
        return MediaDataSource.getInstance(context).getIdOfNextMediaItemFromFilter(filter);
    }
    public MediaDataSource.MediaFolderFilterCursor getIdOfNextMediaFolderFromFilter(Context context, MediaFolderFilterIF filter) {
        return MediaDataSource.getInstance(context).getIdOfNextMediaFolderFromFilter(filter);
    }
    public BlockOfObjectsToTraverse<MediaItem> getAllMediaItemsInLocationBlockWise(final Context context, MediaItemFilterIF filter) {
        // Items are fetched in blocks of 100 matching the filter.
        return MediaDataSource.getInstance(context).getBlockOfLocationMediaItemsWithFilter(filter, 100);
    }
}
