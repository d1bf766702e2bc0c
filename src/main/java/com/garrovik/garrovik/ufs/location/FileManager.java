/*
 * Maps media folders and media items onto directories and files beneath a storage root, passing
 * the parent a relative directory path built from an empty root and "Garrovik". Folder operations
 * resolve or create subdirectories through the parent's root() and its folder-file cache, then
 * link the resulting StoredFile onto the MediaFolder. Item operations find, create, copy, move and
 * delete files inside the folder's linked directory. Lookups of an item's file or URI go through
 * two synchronized in-memory maps keyed by item id and, only while the db cache flag is on,
 * through the item's stored path. A rename or move is a copy into the target folder followed by
 * deleting the previous file, and long loops report to the inherited progressListener.
 */
package com.garrovik.garrovik.ufs.location;

import android.content.Context;
import android.net.Uri;

import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.AppFeature;
import com.garrovik.garrovik.helper.ExifUtils;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.progresstracker.ProgressTracker;
import com.garrovik.garrovik.ufs.file.StoredFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Storage-backed manager rooted at the "Garrovik" directory. Media items are cached by id in two
 * size-limited in-memory maps, one for files and one for URIs, plus an optional db cache.
 */
public class FileManager extends StoredFileManager {
    /**
     * Item id to resolved StoredFile. It is replaced wholesale by resetInMemoryCache rather than
     * cleared, and entries can go stale if the file is deleted outside this class, which is why
     * readers check isNull and exists.
     */
    private Map<Long, StoredFile> inMemoryCacheMediaItemToMediaFile;
    /**
     * Item id to stream URI. putMediaFileToInMemoryCache writes this map together with the file
     * map, but putMediaFileUriToCache writes only this one, so either map may hold an id the other
     * lacks.
     */
    private Map<Long, Uri> inMemoryCacheMediaItemToMediaFileUri;
    /**
     * Starts false from the constructor. It gates the path-based fallback in both cache getters
     * and every write to DbCache in putMediaFileUriToDbCache.
     */
    private boolean useDbCache;

    public FileManager(StoredFile root, String rootDisplayName) {
        super(
                root,
                rootDisplayName,
                new RelativeDirectoryPath(
                        "",
                        "Garrovik"
                )
        );

        // Must run before any lookup, because both map fields start null and every get and put
        // dereferences them.
        resetInMemoryCache();
        disableDbCache();
    }

    protected void disableDbCache() {
        useDbCache = false;
    }

    protected void enableDbCache() {
        useDbCache = true;
    }

    /**
     * Creates fresh maps, which drops every entry. The synchronized wrappers make a single get or
     * put atomic, but a get followed by a put, as the getters do, is not atomic as a whole.
     */
    protected void resetInMemoryCache() {
        inMemoryCacheMediaItemToMediaFile = Collections.synchronizedMap(new LimitedHashMap<Long, StoredFile>(20));
        inMemoryCacheMediaItemToMediaFileUri = Collections.synchronizedMap(new LimitedHashMap<Long, Uri>(20));
    }

    /**
     * Clears URI info for all items through DbCache regardless of useDbCache, and leaves the
     * in-memory maps untouched.
     */
    protected void resetDbCache(Context context) {
        DbCache.resetUriInfoForAllMediaItems(context);
    }

    /**
     * Resolves in order: the file map; then the URI map, whose URI is turned back into a
     * StoredFile and re-cached; then, only with the db cache on, the item's stored path. For
     * example, if id 7 has only a URI cached and that URI resolves, the file is put into both maps
     * and returned. A final check turns a null-object or missing file into null.
     */
    private StoredFile getMediaFileFromCache(Context context, MediaItem forMediaItem) {
        if (context == null || forMediaItem == null) {
            return null;
        }

        StoredFile mediaFile = null;

        long mediaItemId = forMediaItem.getId();

        mediaFile = inMemoryCacheMediaItemToMediaFile.get(mediaItemId);
        // isNull marks a StoredFile that resolved to nothing, so it counts as a cache miss just
        // like a missing entry.
        if (mediaFile == null || mediaFile.isNull()) {
            Uri mediaFileUri = inMemoryCacheMediaItemToMediaFileUri.get(mediaItemId);
            if (mediaFileUri != null) {
                mediaFile = UFS.getStoredFile(context, root().storage(), mediaFileUri.toString());
                if (!mediaFile.isNull()) {
                    putMediaFileToInMemoryCache(forMediaItem, mediaFile);
                } else {
                    // Reset to null so the db step below sees a miss rather than a null-object
                    // file.
                    mediaFile = null;
                }
            }
        }

        // Only acts when the in-memory steps produced nothing; the path comes from the MediaItem
        // itself, not from DbCache.
        if (useDbCache) {
            if (mediaFile == null || mediaFile.isNull()) {
                String path = forMediaItem.getPath();
                if (path != null && !path.isEmpty()) {
                    mediaFile = UFS.getStoredFile(context, root().storage(), path);
                    // Unlike the URI step above, this step also requires the file to exist before
                    // caching it.
                    if (!mediaFile.isNull() && mediaFile.exists()) {
                        putMediaFileToInMemoryCache(forMediaItem, mediaFile);
                    } else {
                        mediaFile = null;
                    }
                } else {
                    mediaFile = null;
                }
            }
        }

        // A file taken from the file map is never checked for existence earlier. A deleted file is
        // therefore rejected here, but its stale map entry stays in place.
        if (mediaFile != null && (mediaFile.isNull() || !mediaFile.exists())) {
            return null;
        }

        return mediaFile;
    }

    /**
     * Resolves in order: the URI map, returned with no existence check; then the file map, from
     * which the stream URI is derived and written to the URI map and, if enabled, to DbCache;
     * then, with the db cache on, the item's stored path.
     */
    private Uri getMediaFileUriFromCache(Context context, MediaItem forMediaItem) {
        if (context == null || forMediaItem == null) {
            return null;
        }

        long mediaItemId = forMediaItem.getId();

        Uri mediaFileUri = inMemoryCacheMediaItemToMediaFileUri.get(mediaItemId);
        if (mediaFileUri != null) {
            return mediaFileUri;
        }

        StoredFile mediaFile = inMemoryCacheMediaItemToMediaFile.get(mediaItemId);
        if (mediaFile != null && !mediaFile.isNull()) {
            mediaFileUri = mediaFile.getUriForStream();
            // Goes through putMediaFileUriToCache, so the derived URI also reaches DbCache when it
            // is enabled.
            putMediaFileUriToCache(context, forMediaItem, mediaFileUri);
            return mediaFileUri;
        }

        if (useDbCache) {
            String path = forMediaItem.getPath();
            if (path != null && !path.isEmpty()) {
                mediaFile = UFS.getStoredFile(context, root().storage(), path);
                if (!mediaFile.isNull() && mediaFile.exists()) {
                    // Only the in-memory maps are filled here; nothing is written back to DbCache
                    // for a path-based hit.
                    putMediaFileToInMemoryCache(forMediaItem, mediaFile);
                    mediaFileUri = mediaFile.getUriForStream();
                    return mediaFileUri;
                }
            }
        }

        return null;
    }

    /**
     * mediaFile must be non-null because getUriForStream is called on it without a check. DbCache
     * is written first (only if enabled), then both in-memory maps.
     */
    private void putMediaFileToCache(Context context, MediaItem forMediaItem, StoredFile mediaFile) {
        if (context == null) {
            return;
        }
        if (forMediaItem == null || !forMediaItem.hasValidId()) {
            return;
        }

        putMediaFileUriToDbCache(context, forMediaItem, mediaFile.getUriForStream());
        putMediaFileToInMemoryCache(forMediaItem, mediaFile);
    }

    /**
     * Without a valid id there is no key to store under, so the write is skipped. With the db flag
     * off this method does nothing.
     */
    private void putMediaFileUriToDbCache(Context context, MediaItem forMediaItem, Uri mediaFileUri) {
        if (context == null) {
            return;
        }
        if (forMediaItem == null || !forMediaItem.hasValidId()) {
            return;
        }

        if (useDbCache) {
            DbCache.putMediaItemUriInfo(context, forMediaItem, mediaFileUri);
        }
    }

    /**
     * Writes the URI to DbCache (when enabled) and to the URI map, but not to the file map.
     */
    private void putMediaFileUriToCache(Context context, MediaItem forMediaItem, Uri mediaFileUri) {
        if (context == null) {
            return;
        }
        if (forMediaItem == null || !forMediaItem.hasValidId()) {
            return;
        }

        putMediaFileUriToDbCache(context, forMediaItem, mediaFileUri);
        putMediaFileUriToInMemoryCache(forMediaItem, mediaFileUri);
    }

    /**
     * Also records the file's stream URI, so a later getMediaFileUriFromCache hits its first map.
     */
    private void putMediaFileToInMemoryCache(MediaItem forMediaItem, StoredFile mediaFile) {
        if (forMediaItem == null || mediaFile == null) {
            return;
        }
        if (!forMediaItem.hasValidId()) {
            return;
        }
        inMemoryCacheMediaItemToMediaFile.put(forMediaItem.getId(), mediaFile);
        putMediaFileUriToInMemoryCache(forMediaItem, mediaFile.getUriForStream());
    }

    /**
     * Removes both in-memory entries for the id; any DbCache entry for the item is left as it is.
     */
    private void removeMediaFileFromInMemoryCache(MediaItem forMediaItem) {
        if (forMediaItem == null) {
            return;
        }
        if (!forMediaItem.hasValidId()) {
            return;
        }
        inMemoryCacheMediaItemToMediaFile.remove(forMediaItem.getId());
        inMemoryCacheMediaItemToMediaFileUri.remove(forMediaItem.getId());
    }

    private void putMediaFileUriToInMemoryCache(MediaItem forMediaItem, Uri mediaFileUri) {
        if (forMediaItem == null || mediaFileUri == null) {
            return;
        }
        if (!forMediaItem.hasValidId()) {
            return;
        }
        inMemoryCacheMediaItemToMediaFileUri.put(forMediaItem.getId(), mediaFileUri);
    }

    /**
     * Tries, in order, the item's linked file, the caches (valid ids only), a URI guessed from the
     * folder URI plus item name, and finally a search of the folder's children. Returns null when
     * the folder is null or unlinked and nothing earlier matched.
     */
    private Uri getMediaFileUri(Context context, MediaFolder inMediaFolder, MediaItem forMediaItem) {
        if (forMediaItem == null) {
            return null;
        }

        // A linked file wins outright and is returned without being cached.
        StoredFile linkedMediaFile = forMediaItem.getLinkedStoredFile(LinkedFileType.Media);
        if (linkedMediaFile != null && !linkedMediaFile.isNull()) {
            return linkedMediaFile.getUriForStream();
        }

        Uri mediaFileUri = null;

        if (forMediaItem.hasValidId()) {
            mediaFileUri = getMediaFileUriFromCache(context, forMediaItem);
        }

        if (mediaFileUri != null) {
            return mediaFileUri;
        }

        if (inMediaFolder != null) {
            StoredFile mediaFolderFile = inMediaFolder.getLinkedStoredFile(LinkedFileType.Folder);
            if (mediaFolderFile != null) {
                // Builds a child URI without listing the directory. findChildFile below is only
                // reached when no URI can be guessed.
                mediaFileUri = UFS.guessChildFileUriForStream(mediaFolderFile.getUri(), forMediaItem.getName());
                if (mediaFileUri != null) {
                    StoredFile mediaFile = UFS.getStoredFile(context, root().storage(), mediaFileUri.toString());
                    if (!mediaFile.isNull() && mediaFile.exists()) {
                        putMediaFileToInMemoryCache(forMediaItem, mediaFile);
                        return mediaFile.getUriForStream();
                    }
                    // The guessed URI is returned even when it does not resolve to an existing
                    // file, so a caller may get a URI for a file not present yet.
                    return mediaFileUri;
                }

                StoredFile mediaFile = mediaFolderFile.findChildFile(forMediaItem.getName());
                if (mediaFile != null && !mediaFile.isNull()) {
                    // A hit from the directory search is cached through putMediaFileToCache, so it
                    // also reaches DbCache when enabled.
                    putMediaFileToCache(context, forMediaItem, mediaFile);
                    return mediaFile.getUriForStream();
                }
            }
        }

        return null;
    }

    /**
     * Edits the folder in place. The trash bin keeps its name, and any other name is replaced by
     * the storage's valid directory name when they differ.
     */
    @Override
    protected MediaFolder validateDesiredNameOfFolderToBeCreated(Context context, MediaFolder forMediaFolder) {
        if (forMediaFolder == null) {
            return forMediaFolder;
        }

        if (forMediaFolder.isTrashBin()) {
            return forMediaFolder;
        }

        String name = forMediaFolder.getName();
        String validName = root().storage().buildValidAllowedDirectoryName(context, name);
        if (!validName.equals(name)) {
            forMediaFolder.setName(validName);
        }

        return forMediaFolder;
    }

    /**
     * Sanitizes the desired name and, when the sanitized name has no extension but the previous
     * name did, appends the old extension. For example, a last name of "IMG_1.jpg" and a new name
     * "holiday" give "holiday.jpg". A null item, or an empty name or sanitized name, returns the
     * item unchanged.
     */
    protected MediaItem ensureDesiredNameOfMediaItemToBeRenamedHasFileExtension(MediaItem forMediaItem) {
        String lastName = null;
        String name = null;

        if (forMediaItem != null) {
            lastName = forMediaItem.getLastName();
            name = forMediaItem.getName();
        }

        if (name == null || name.isEmpty()) {
            return forMediaItem;
        }

        String validName = root().storage().buildValidFileName(name);
        if (validName == null || validName.isEmpty()) {
            return forMediaItem;
        }

        if (lastName != null && !lastName.isEmpty()) {
            String[] lastNameSeparated = UFS.splitFileNameAndExtensionIncludingDot(lastName);
            String[] nameSeparated = UFS.splitFileNameAndExtensionIncludingDot(validName);
            // Index 1 holds the extension including its dot, and is null when the name has none.
            if (lastNameSeparated[1] != null && nameSeparated[1] == null) {
                validName += lastNameSeparated[1];
            }
        }

        // The comparison ignores case, so a result that differs from the current name only in
        // letter case leaves the name untouched. setName is bracketed by lockLastName and
        // unlockLastName, the same pattern copyMediaItem uses.
        if (!validName.equalsIgnoreCase(name)) {
            forMediaItem.lockLastName();
            forMediaItem.setName(validName);
            forMediaItem.unlockLastName();
        }

        return forMediaItem;
    }

    /**
     * Deletes whatever the item's linked media file records as its last file, then resets that
     * record. moveMediaItem calls it after copying.
     */
    private MediaItem deleteMediaItemLastFile(MediaItem mediaItem) {
        if (mediaItem == null) {
            return null;
        }

        LinkedFile mediaFile = mediaItem.getLinkedFile(LinkedFileType.Media);
        if (mediaFile != null) {
            StoredFile lastFile = mediaFile.getLastFile();
            if (lastFile != null) {
                lastFile.delete();
                mediaFile.resetLastFile();
            }
        }

        return mediaItem;
    }

    /**
     * Creates the folder's directory below the root and links it even when creation fails. On
     * success the folder takes the directory's actual name, and its date added comes from the
     * directory's last-modified time.
     */
    @Override
    protected MediaFolder createFolder(Context context, MediaFolder mediaFolder) {
        if (context == null || mediaFolder == null) {
            return null;
        }

        // For example, a folder with id 5 that is not the trash bin is new and needs a fresh
        // directory, while id -1 or the trash bin reuses an existing directory at the same
        // relative path.
        boolean isNewManagedFolder = mediaFolder.getId() > -1 && !mediaFolder.isTrashBin();

        RelativePath relativePath = mediaFolder.getRelativePath();
        if (relativePath == null || !relativePath.isValid()) {
            GAT.SendExceptionEvent(new Exception("Empty relative path for folder name " + mediaFolder.getName()));
            return mediaFolder;
        }

        StoredFile folderFile;
        if (isNewManagedFolder) {
            folderFile = root().createNewSubDirectory(relativePath);
        } else {
            folderFile = root().createNewSubDirectoryOrReuseIfExisting(relativePath);
        }
        // Linked before the success check, so a failed folder file still ends up on the folder.
        mediaFolder.setLinkedFile(LinkedFileType.Folder, folderFile);

        if (!folderFile.isSuccess()) {
            GAT.SendExceptionEvent(new Exception("Failed creating folder directory:"
                    + ", id=" + mediaFolder.getId()
                    + ", name=" + mediaFolder.getName()
                    + ", relativePath=" + relativePath
                    + ", folderUri=" + folderFile.getUri()
                    + ", rootUri=" + root().getUri()));
            return mediaFolder;
        }

        // The directory's actual name takes precedence over the requested one.
        String name = folderFile.getName();
        if (!name.equals(mediaFolder.getName())) {
            mediaFolder.setName(name);
        }

        long lastModified = folderFile.lastModified(context);
        // A value of -1 or lower means no modification time was available, so the date added is
        // left unchanged.
        if (lastModified > -1) {
            mediaFolder.setDateAdded(context,lastModified);
        }

        return mediaFolder;
    }

    /**
     * Resolves the parent through getFolder so its directory is linked before the child is
     * created. The result is null if the parent's directory cannot be found.
     */
    @Override
    protected MediaFolder prepareParentFolderForCreationOfChildFolder(Context context, MediaFolder parentFolder, MediaFolder childFolder) {
        return getFolder(context, parentFolder);
    }

    /**
     * Appearance has no representation in the file system here, so the folder is returned
     * unchanged.
     */
    @Override
    protected MediaFolder changeFolderAppearance(Context context, MediaFolder mediaFolder, MediaFolder config) {
        return mediaFolder;
    }

    /**
     * Finds the folder's directory from its relative path through the root's cached lookup and
     * links it. Returns null when no directory exists, not the folder.
     */
    @Override
    protected MediaFolder getFolder(Context context, MediaFolder mediaFolder) {
        if (context == null || mediaFolder == null) {
            return null;
        }

        StoredFile folderFile = findRootSubDirectoryUsingCache(mediaFolder.getRelativePath());
        if (folderFile == null || folderFile.isNull()) {
            return null;
        }

        setFolderFromFile(context, mediaFolder, folderFile);

        return mediaFolder;
    }

    /**
     * Links the directory. It fills the relative path only when the folder has none, overwriting
     * name and display name only for folders without a valid id, and stamps a deletion date on the
     * trash bin once.
     */
    private void setFolderFromFile(Context context, MediaFolder mediaFolder, StoredFile folderFile) {
        if (mediaFolder == null || folderFile == null || folderFile.isNull()) {
            return;
        }

        mediaFolder.setLinkedFile(LinkedFileType.Folder, folderFile);

        if (mediaFolder.getRelativePath() == null) {
            if (!mediaFolder.hasValidId()) {
                mediaFolder.setName(folderFile.getName());
                mediaFolder.setDisplayName(folderFile.getDisplayName());
            }
            mediaFolder.setRelativePath(getRelativePath(context, folderFile));
        }

        if (mediaFolder.isTrashBin()) {
            if (Utils.nullOrEmpty(mediaFolder.getDateDeleted())) {
                mediaFolder.setDateDeleted(Utils.GetCurrentDateAndTimeExtended());
            }
        }
    }

    /**
     * Asks the folder file to cache its directory listing before the per-item work that follows.
     */
    protected void putFilesOfFolderToCacheToSpeedUpSubsequentOperations(MediaFolder mediaFolder) {
        StoredFile folderFile = mediaFolder.getLinkedStoredFile(LinkedFileType.Folder);
        if (folderFile != null) {
            folderFile.cacheListFiles();
        }
    }

    /**
     * Works in two modes: a given list has each item resolved in place by getSingleMediaItem; a
     * null list is built from the directory listing. Returns null only for a null folder, and
     * returns the list unchanged when the folder has no linked directory.
     */
    @Override
    protected ArrayList<MediaItem> getMediaItemList(Context context, MediaFolder mediaFolder, ArrayList<MediaItem> mediaItemList) {
        if (mediaFolder == null) {
            return null;
        }

        StoredFile mediaFolderFile = mediaFolder.getLinkedStoredFile(LinkedFileType.Folder);
        if (mediaFolderFile == null) {
            return mediaItemList;
        }

        putFilesOfFolderToCacheToSpeedUpSubsequentOperations(mediaFolder);

        // A non-null empty list also takes this branch, does nothing and is returned empty.
        if (mediaItemList != null) {
            // perform getSingleMediaItem()
            ProgressTracker progressTracker = new ProgressTracker(
                    context,
                    progressListener,
                    mediaItemList.size()
            );

            for (MediaItem mediaItem : mediaItemList) {
                progressTracker.increaseProgress(1).onProgressUpdate();
                if (mediaItem != null) {
                    getSingleMediaItem(context, mediaFolder, mediaItem);
                }
            }

            progressTracker.onProgressComplete();
        } else {
            // populate mediaItemList/list files

            ProgressTracker progressTracker = new ProgressTracker(
                    context,
                    progressListener,
                    0
            );
            progressTracker.onProgressUpdate();

            List<StoredFile> mediaFiles = mediaFolderFile.listFilesWithoutDirectories();
            // In this branch mediaItemList is still null, so an empty directory yields null rather
            // than an empty list.
            if (mediaFiles == null || mediaFiles.isEmpty()) {
                return mediaItemList;
            }

            progressTracker.setMax(mediaFiles.size());
            progressTracker.onProgressUpdate();

            mediaItemList = new ArrayList<>();
            for (StoredFile mediaFile : mediaFiles) {
                progressTracker.increaseProgress(1).onProgressUpdate();

                // Skips entries that are not supported media files; for example, a listing of 3
                // JPEGs and 1 text file yields 3 items.
                if (mediaFile == null || mediaFile.isNull() || !UFS.fileIsSupportedMediaFile(mediaFile)) {
                    continue;
                }

                // New items have no id of their own; the parent id is set only when the folder has
                // a valid id.
                MediaItem mediaItem = new MediaItem();
                if (mediaFolder.hasValidId()) {
                    mediaItem.setParentId(mediaFolder.getId());
                }
                mediaItem.setLinkedFile(LinkedFileType.Media, mediaFile);
                mediaItem.setName(mediaFile.getName());
                mediaItemList.add(mediaItem);
            }

            progressTracker.onProgressComplete();
        }

        return mediaItemList;
    }

    /**
     * Returns at once if the item already has a usable linked file. Otherwise it tries the caches
     * (valid ids only), then searches the folder's children by item name, caching a hit only for
     * items with a valid id.
     */
    @Override
    protected MediaItem getSingleMediaItem(Context context, MediaFolder mediaFolder, MediaItem mediaItem) {
        if (context == null || mediaItem == null) {
            return mediaItem;
        }

        StoredFile mediaFile = mediaItem.getLinkedStoredFile(LinkedFileType.Media);
        if (mediaFile != null && !mediaFile.isNull()) {
            return mediaItem;
        }

        if (mediaItem.hasValidId()) {
            mediaFile = getMediaFileFromCache(context, mediaItem);
        }

        if ((mediaFile == null || mediaFile.isNull()) && mediaFolder != null) {
            StoredFile mediaFolderFile = mediaFolder.getLinkedStoredFile(LinkedFileType.Folder);
            if (mediaFolderFile != null && !mediaFolderFile.isNull()) {
                mediaFile = mediaFolderFile.findChildFile(mediaItem.getName());
                if (mediaFile != null && !mediaFile.isNull() && mediaItem.hasValidId()) {
                    putMediaFileToCache(context, mediaItem, mediaFile);
                }
            }
        }

        // Called even when nothing was found, so a null file replaces any previous link.
        mediaItem.setLinkedFile(LinkedFileType.Media, mediaFile);
        return mediaItem;
    }

    /**
     * In two modes: a non-empty given list has each folder linked to its child directory;
     * otherwise the directory is listed and new folders are built. Returns null only for a null
     * group.
     */
    @Override
    protected ArrayList<MediaFolder> getAllDirectSubfoldersOfGroup(Context context, MediaFolder groupMediaFolder, ArrayList<MediaFolder> subfolderList) {
        if (groupMediaFolder == null) {
            return null;
        }

        RelativePath relativePath = groupMediaFolder.getRelativePath();
        StoredFile mediaFolderFile = groupMediaFolder.getLinkedStoredFile(LinkedFileType.Folder);
        if (mediaFolderFile == null || mediaFolderFile.isNull()) {
            return subfolderList;
        }

        if (subfolderList != null && !subfolderList.isEmpty()) {
            // link directories to the given subfolders
            ProgressTracker progressTracker = new ProgressTracker(
                    context,
                    progressListener,
                    subfolderList.size()
            );

            for (MediaFolder mediaFolder : subfolderList) {
                progressTracker.increaseProgress(1).onProgressUpdate();

                if (mediaFolder == null) {
                    continue;
                }

                // Folders that already have a linked directory are left as they are.
                if (mediaFolder.getLinkedStoredFile(LinkedFileType.Folder) != null) {
                    continue;
                }

                RelativePath mediaFolderRelativePath = mediaFolder.getRelativePath();
                if (mediaFolderRelativePath == null && relativePath != null) {
                    // The path is plain string concatenation of the group's path() and the folder
                    // name, so the group path must already end with whatever separator the path
                    // format needs.
                    mediaFolderRelativePath = new RelativeDirectoryPath(
                            relativePath.root(),
                            relativePath.path() + mediaFolder.getName()
                    );
                    mediaFolder.setRelativePath(mediaFolderRelativePath);
                }

                // Checks the folder-file cache by relative path first. On a miss, whatever
                // findChildFile returns, including null, is stored under that path.
                StoredFile mediaFolderSubfolderFile = getFolderFileFromCache(mediaFolderRelativePath, LinkedFileType.Folder);
                if (mediaFolderSubfolderFile == null) {
                    mediaFolderSubfolderFile = mediaFolderFile.findChildFile(mediaFolder.getName());
                    if (mediaFolderRelativePath != null) {
                        putFolderFileToCache(mediaFolderRelativePath, LinkedFileType.Folder, mediaFolderSubfolderFile);
                    }
                }
                // setFolderFromFile ignores a null or null-object file, so a folder with no
                // matching directory stays unlinked.
                setFolderFromFile(context, mediaFolder, mediaFolderSubfolderFile);
            }

            progressTracker.onProgressComplete();
        } else {
            // populate subfolderList

            ProgressTracker progressTracker = new ProgressTracker(
                    context,
                    progressListener,
                    1
            );
            progressTracker.onProgressUpdate();

            // The aggregator is reset before listing so it counts only this pass, and it stays 0
            // when the listing is empty.
            groupMediaFolder.setTempIntAggregator(0);

            List<StoredFile> subfolders = mediaFolderFile.listFiles();
            if (subfolders == null || subfolders.isEmpty()) {
                // subfolderList is null or empty in this branch and is returned as it is.
                return subfolderList;
            }

            progressTracker.setMax(subfolders.size());
            progressTracker.onProgressUpdate();

            for (StoredFile subfolder : subfolders) {
                progressTracker.increaseProgress(1).onProgressUpdate();

                // Directories with allowed names become subfolders and mark the group as a folder
                // group; supported media files are only counted. For example, 2 such directories,
                // 3 JPEGs and 1 text file give 2 subfolders and an aggregator of 3.
                if (UFS.fileIsDirWithAllowedFolderName(subfolder)) {
                    groupMediaFolder.setIsFolderGroup();
                    MediaFolder mediaFolder = new MediaFolder(0);
                    if (groupMediaFolder.hasValidId()) {
                        mediaFolder.setParentId(groupMediaFolder.getId());
                    }
                    setFolderFromFile(context, mediaFolder, subfolder);
                    if (subfolderList == null) {
                        subfolderList = new ArrayList<>();
                    }
                    subfolderList.add(mediaFolder);
                } else if (UFS.fileIsSupportedMediaFile(subfolder)) {
                    groupMediaFolder.addToTempIntAggregator(1);
                }
            }

            progressTracker.onProgressComplete();
        }

        return subfolderList;
    }

    /**
     * Returns null for the default permitted root without touching it. Otherwise it finds the
     * directory from the link or the relative-path cache, drops the cache entry, deletes the
     * directory and clears the link.
     */
    @Override
    protected MediaFolder deleteFolder(Context context, MediaFolder parentFolder, MediaFolder mediaFolder) {
        if (context == null || mediaFolder == null) {
            return null;
        }

        if (mediaFolder.isDefaultPermittedRootOnDevice()) {
            return null;
        }

        RelativePath relativePath = mediaFolder.getRelativePath();
        StoredFile folderFile = mediaFolder.getLinkedStoredFile(LinkedFileType.Folder);
        if (folderFile == null && relativePath != null) {
            folderFile = findRootSubDirectoryUsingCache(relativePath);
        }
        if (folderFile != null && !folderFile.isNull()) {
            if (relativePath != null) {
                // The cache entry is removed by relative path when one is known, and by URI
                // otherwise.
                removeFolderFileFromCache(relativePath);
            } else {
                removeFolderFileFromCache(folderFile.getUri());
            }

            folderFile.delete();
        }
        // Cleared even when no directory was found, so the folder never keeps a link to a deleted
        // directory.
        mediaFolder.setLinkedFile(LinkedFileType.Folder, (LinkedFile) null);

        return mediaFolder;
    }

    /**
     * Each entry's list must be non-null. The per-folder call resolves that list in place and its
     * return value is not used, so the entry's own list is what gets appended.
     */
    @Override
    protected ArrayList<MediaItem> getMediaItemList(Context context, Map<MediaFolder, ArrayList<MediaItem>> mediaFolderToMediaItemList) {
        ArrayList<MediaItem> result = new ArrayList<>();

        for (Map.Entry<MediaFolder, ArrayList<MediaItem>> entry: mediaFolderToMediaItemList.entrySet()) {
            MediaFolder mediaFolder = entry.getKey();
            ArrayList<MediaItem> mediaItemList = entry.getValue();
            getMediaItemList(
                    context,
                    mediaFolder,
                    mediaItemList
            );
            result.addAll(mediaItemList);
        }

        return result;
    }

    /**
     * Creates an empty child file right away and links it. The item adopts the created file's
     * name, which may differ from the requested one, and success or failure is recorded in
     * lastAction.
     */
    @Override
    protected MediaItem preCreateMediaItem(Context context, MediaFolder forMediaFolder, MediaItem mediaItem) {
        StoredFile folderFile = forMediaFolder.getLinkedStoredFile(LinkedFileType.Folder);
        if (folderFile == null || folderFile.isNull()) {
            mediaItem.lastAction().result.isSuccess = false;
            return mediaItem;
        }

        StoredFile mediaFile = folderFile.createNewChildFile(mediaItem.getName(), mediaItem.getMimeType());
        if (mediaFile == null || mediaFile.isNull()) {
            mediaItem.lastAction().result.isSuccess = false;
            return mediaItem;
        }

        mediaItem.setName(mediaFile.getName());
        mediaItem.setLinkedFile(LinkedFileType.Media, mediaFile);
        mediaItem.lastAction().result.isSuccess = true;
        return mediaItem;
    }

    /**
     * The file already exists from preCreateMediaItem, so there is nothing left to do.
     */
    @Override
    protected MediaItem finalizeMediaItemCreation(Context context, MediaFolder inMediaFolder, MediaItem mediaItem) {
        return mediaItem;
    }

    /**
     * A rename is a move into the same folder: the name is sanitized, then moveMediaItems copies
     * the file under the new name and deletes the previous file.
     */
    @Override
    protected MediaItem renameMediaItem(Context context, MediaFolder inMediaFolder, MediaItem mediaItem) {
        ensureDesiredNameOfMediaItemToBeRenamedHasFileExtension(mediaItem);

        ArrayList<MediaItem> mediaItemList = new ArrayList<>();
        mediaItemList.add(mediaItem);

        Map<MediaFolder, ArrayList<MediaItem>> mediaFolderToMediaItemList = Collections.singletonMap(
                inMediaFolder,
                mediaItemList
        );

        moveMediaItems(context, mediaFolderToMediaItemList, inMediaFolder);

        return mediaItem;
    }

    /**
     * Items are copied one by one; each outcome is recorded in the item's lastAction result, and
     * the same list is returned.
     */
    @Override
    protected ArrayList<MediaItem> copyMediaItems(Context context, ArrayList<MediaItem> mediaItemList, MediaFolder outMediaFolder) {
        for (MediaItem mediaItem : mediaItemList) {
            copyMediaItem(context, mediaItem, outMediaFolder);
        }

        return mediaItemList;
    }

    /**
     * Creates a new file in the target folder named after the item and copies the bytes with the
     * source's last-modified date. On success the item takes the new file's name, its stream URI
     * as path, and the new file as its link.
     */
    protected void copyMediaItem(Context context, MediaItem mediaItem, MediaFolder outFolder) {
        if (context == null || mediaItem == null || outFolder == null) {
            return;
        }

        StoredFile folderFile = outFolder.getLinkedStoredFile(LinkedFileType.Folder);
        if (folderFile == null || folderFile.isNull()) {
            mediaItem.lastAction().result.isSuccess = false;
            return;
        }

        StoredFile mediaFile = folderFile.createNewChildFile(mediaItem.getName(), mediaItem.getMimeType());
        boolean isSuccess = false;
        if (mediaFile != null && !mediaFile.isNull()) {
            StoredFile sourceFile = mediaItem.getLinkedStoredFile(LinkedFileType.Media);
            if (sourceFile != null && !sourceFile.isNull()) {
                isSuccess = UFS.copyFileWithLastModifiedDateOfSource(
                        context,
                        sourceFile.getUriForStream(),
                        mediaFile.getUriForStream(),
                        null
                ).isSuccess;

                if (isSuccess) {
                    // The lock is taken only when a last name exists, but unlockLastName runs
                    // either way.
                    if (mediaItem.getLastName() != null) {
                        mediaItem.lockLastName();
                    }

                    mediaItem.setName(mediaFile.getName());

                    mediaItem.unlockLastName();

                    mediaItem.setPath(mediaFile.getUriForStream().toString());

                    mediaItem.setLinkedFile(LinkedFileType.Media, mediaFile);
                }
            } else {
                // Without a source file the new empty file is kept, counted as success, and the
                // item is not relinked to it.
                isSuccess = true;
            }
        }

        // Stays false when the target folder file could not be created or the copy failed.
        mediaItem.lastAction().result.isSuccess = isSuccess;
    }

    /**
     * Deletes the currently linked file, resets the link and drops both in-memory entries; any
     * DbCache entry is left in place.
     */
    @Override
    protected MediaItem deleteMediaItem(Context context, MediaFolder inMediaFolder, MediaItem mediaItem) {
        if (mediaItem != null) {
            LinkedFile mediaFile = mediaItem.getLinkedFile(LinkedFileType.Media);
            if (mediaFile != null) {
                StoredFile actualFile = mediaFile.getFile();
                if (actualFile != null) {
                    actualFile.delete();
                    mediaFile.resetFile();
                }
            }

            removeMediaFileFromInMemoryCache(mediaItem);
        }

        return mediaItem;
    }

    /**
     * This manager does not write the locale address to files, so the item is returned unchanged;
     * the same holds for recognized text.
     */
    @Override
    protected MediaItem setMediaItemLocaleAddress(Context context, MediaFolder inMediaFolder, MediaItem mediaItem) {
        return mediaItem;
    }

    @Override
    protected MediaItem setMediaItemRecognizedText(Context context, MediaFolder inMediaFolder, MediaItem mediaItem) {
        return mediaItem;
    }

    /**
     * Only with the caption feature on, and only for images and motion photos with a linked file.
     * The caption is written into the EXIF user comment, then size and last-modified time are
     * refreshed. Any exception is reported and the item is returned as is.
     */
    @Override
    protected MediaItem setMediaItemCaption(Context context, MediaFolder inMediaFolder, MediaItem mediaItem) {
        if (AppConfig.isEnabled(AppFeature.SaveCaptionToExifOfMediaFile)) {
            try {
                if (mediaItem.isImage() || mediaItem.isMotionPhoto()) {
                    StoredFile mediaFile = mediaItem.getLinkedStoredFile(LinkedFileType.Media);
                    if (mediaFile != null && !mediaFile.isNull()) {
                        Uri mediaFileUri = mediaFile.getUriForStream();

                        // Captured before the EXIF write, because rewriting the file changes its
                        // modification time.
                        long lastModifiedInUTC = UFS.FileDate.getLastModifiedInUTC(context, mediaFileUri);

                        boolean isSuccess = ExifUtils.setExifUserComment(context, mediaFileUri, mediaItem.getCaption());
                        if (isSuccess) {
                            mediaItem.setSize(UFS.getFileSize(context, mediaFileUri));

                            // Restores the earlier time; if it was 0 or negative, for example
                            // unavailable, the item's date taken is used instead.
                            isSuccess = UFS.FileDate.setLastModifiedUsingUTCTimeInput(
                                    context,
                                    mediaFileUri,
                                    lastModifiedInUTC <= 0
                                            ? mediaItem.getDateTakenInMillisecondsInUTCTime()
                                            : lastModifiedInUTC
                            );

                            if (isSuccess) {
                                // Stores the value the file reports after the set, not the value
                                // that was requested.
                                long lastUpdate = UFS.FileDate.getLastModifiedInUTC(context, mediaFileUri);
                                mediaItem.setLastModifiedInUTCTime(lastUpdate);
                            }
                        }
                    }
                }
            } catch (Exception exp) {
                GAT.SendExceptionEvent(exp);
            }
        }

        return mediaItem;
    }

    /**
     * Orientation, size, duration, favorite and motion-photo flags are not written to files here;
     * these setters return the item unchanged.
     */
    @Override
    protected MediaItem setMediaItemOrientation(Context context, MediaFolder inMediaFolder, MediaItem mediaItem) {
        return mediaItem;
    }

    @Override
    protected MediaItem setMediaItemSize(Context context, MediaFolder inMediaFolder, MediaItem mediaItem) {
        return mediaItem;
    }

    @Override
    protected MediaItem setVideoDuration(Context context, MediaFolder inMediaFolder, MediaItem mediaItem) {
        return mediaItem;
    }

    @Override
    protected MediaItem setMediaItemFavorite(Context context, MediaFolder inMediaFolder, MediaItem mediaItem) {
        return mediaItem;
    }

    @Override
    protected MediaItem setMediaItemAsMotionPhoto(Context context, MediaFolder inMediaFolder, MediaItem mediaItem) {
        return mediaItem;
    }

    /**
     * A directory listing keeps no custom order, so the list is returned as given; the same holds
     * for subfolders below.
     */
    @Override
    protected ArrayList<MediaItem> reorderMediaItemsInFolder(Context context, MediaFolder inMediaFolder, ArrayList<MediaItem> mediaItemList, boolean isMediaItemListLoadedFromDb) {
        return mediaItemList;
    }

    @Override
    protected ArrayList<MediaFolder> reorderSubfoldersInGroup(Context context, MediaFolder inGroupMediaFolder, ArrayList<MediaFolder> subfolderList, boolean isSubfolderListLoadedFromDb) {
        return subfolderList;
    }

    /**
     * Copies into the target folder and then removes the old file. If the copy fails and the
     * target is the trash bin, the item's current file is deleted outright instead.
     */
    protected MediaItem moveMediaItem(Context context, MediaItem mediaItem, MediaFolder outMediaFolder) {
        if (context == null || mediaItem == null || outMediaFolder == null) {
            return mediaItem;
        }

        copyMediaItem(context, mediaItem, outMediaFolder);

        if (!mediaItem.isSuccess() && outMediaFolder.isTrashBin()) {
            deleteMediaItem(context, null, mediaItem);
            return mediaItem;
        }

        // Removes the file the link records as its last file. The in-memory entries are then
        // dropped, because the id now points to a new location, and they are refilled only on
        // success.
        deleteMediaItemLastFile(mediaItem);
        removeMediaFileFromInMemoryCache(mediaItem);
        StoredFile movedFile = mediaItem.getLinkedStoredFile(LinkedFileType.Media);
        if (mediaItem.isSuccess() && movedFile != null && !movedFile.isNull()) {
            putMediaFileToCache(context, mediaItem, movedFile);
        }

        return mediaItem;
    }

    /**
     * The source-folder keys are ignored and every item goes to outMediaFolder. For example,
     * {A:[x,y], B:[z]} gives a progress total of 3. Null items advance progress but are left out
     * of the result.
     */
    @Override
    protected ArrayList<MediaItem> moveMediaItems(Context context, Map<MediaFolder, ArrayList<MediaItem>> mediaFolderToMediaItemList, MediaFolder outMediaFolder) {
        if (context == null || mediaFolderToMediaItemList == null || mediaFolderToMediaItemList.isEmpty()) {
            return null;
        }

        int totalMediaItems = mediaFolderToMediaItemList.values()
                .stream()
                .mapToInt(List::size)
                .sum();

        ProgressTracker progressTracker = new ProgressTracker(
                context,
                progressListener,
                totalMediaItems
        );

        ArrayList<MediaItem> result = new ArrayList<>();

        mediaFolderToMediaItemList.forEach((folder, mediaItemList) ->
                mediaItemList.forEach((mediaItem) -> {
                    progressTracker.increaseProgress(1).onProgressUpdate();
                    if (mediaItem != null) {
                        moveMediaItem(
                                context,
                                mediaItem,
                                outMediaFolder
                        );

                        result.add(mediaItem);
                    }
                }));

        progressTracker.onProgressComplete();

        return result;
    }

    /**
     * Read access uses the same lookup chain as getMediaFileUri, including the guessed URI.
     */
    protected Uri fetchReadAccessUriOfMediaPreviewFile(Context context, MediaFolder inMediaFolder, MediaItem mediaItem) {
        return getMediaFileUri(context, inMediaFolder, mediaItem);
    }

    /**
     * Returns an existing URI when one is found; otherwise it creates a new child file and, if
     * creation returns null, falls back to an existing child with the item's name. The result is
     * null when the folder has no linked directory.
     */
    protected Uri fetchWriteAccessUriOfMediaPreviewFile(Context context, MediaFolder inMediaFolder, MediaItem mediaItem) {
        if (context == null | inMediaFolder == null || mediaItem == null) {
            return null;
        }

        Uri uri = getMediaFileUri(context, inMediaFolder, mediaItem);
        if (uri != null) {
            return uri;
        }

        StoredFile folderFile = inMediaFolder.getLinkedStoredFile(LinkedFileType.Folder);
        if (folderFile == null || folderFile.isNull()) {
            return null;
        }

        StoredFile mediaFile = folderFile.createNewChildFile(mediaItem.getName(), mediaItem.getMimeType());
        if (mediaFile == null) {
            mediaFile = folderFile.findChildFile(mediaItem.getName());
        }
        if (mediaFile == null) {
            return null;
        }

        uri = mediaFile.getUriForStream();
        return uri;
    }
}
