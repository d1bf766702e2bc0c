/*
 * Gives a RootManager over StoredFile trees whose root is found or created below a permitted root.
 * Relative paths are derived by comparing decoded uris against the root. Folder directories are
 * cached in FolderFilesCache under a key built from the permitted root, this root's uri and the
 * directory path, and each lookup revalidates the cached entry. Every folder and media-item
 * operation defaults to returning its input; the two getMediaItemList variants route through
 * getSingleMediaItem, so a subclass overriding that one method affects both.
 */
package com.garrovik.garrovik.ufs.location;

import android.content.Context;
import android.net.Uri;

import com.garrovik.garrovik.progresstracker.ProgressListener;
import com.garrovik.garrovik.ufs.file.StoredFile;

import java.util.ArrayList;
import java.util.Map;

/**
 * A manager whose root is a directory below the permitted root (the directory the app may write
 * to). The common operations default to passing their input through unchanged; subclasses
 * override those that touch their files.
 */
public abstract class StoredFileManager extends RootManager<StoredFile> {

    /**
     * May be null or a null file; the root then equals it and relative paths and cache lookups
     * return null.
     */
    private final StoredFile permittedRoot;
    private final String permittedRootUriString;
    private final StoredFile root;
    /**
     * Null until withProgressListener is called; available to subclasses during their operations.
     */
    protected ProgressListener progressListener = null;

    /**
     * The root is found or created at rootRelativePath below permittedRoot. When the permitted
     * root already is the first directory of that path (an older grant of "Pictures/Garrovik"),
     * the path continues from it.
     */
    public StoredFileManager(StoredFile permittedRoot, String permittedRootUriString, RelativeDirectoryPath rootRelativePath) {
        this.permittedRoot = permittedRoot;
        this.permittedRootUriString = permittedRootUriString;
        // Without a usable permitted root there is nothing to look up, so root keeps the same null
        // or null-file value.
        if (permittedRoot == null || permittedRoot.isNull()) {
            this.root = permittedRoot;
            return;
        }
        String[] segments = rootRelativePath.array();
        StringBuilder path = new StringBuilder();
        for (int i = 0; i < segments.length; i++) {
            // Only the first segment is compared, e.g. with permitted root "Pictures" the path
            // "Pictures/Garrovik/" reduces to "Garrovik/", whereas "Media/Pictures/" is kept
            // whole.
            if (i > 0 || !segments[i].equals(permittedRoot.getName())) {
                path.append(segments[i]).append(RelativePath.SEPARATOR);
            }
        }
        if (path.length() == 0) {
            // No lookup happens in this branch, so the permitted root's last action is marked
            // successful only if it exists.
            permittedRoot.lastAction().result.isSuccess = permittedRoot.exists();
            this.root = permittedRoot;
        } else {
            // The original path's root string is carried into the shortened path.
            this.root = permittedRoot.findSubDirectoryOrCreateItIfNotExisting(new RelativeDirectoryPath(rootRelativePath.root(), path.toString()));
        }
    }

    @Override
    public StoredFile root() {
        return root;
    }

    public StoredFile permittedRoot() {
        return permittedRoot;
    }

    public String permittedRootUriString() {
        return permittedRootUriString;
    }

    public StoredFileManager withProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    @Override
    protected StoredFile getParentOf(Context context, StoredFile item) {
        // Returns null at this root, so walking upward stops there instead of leaving it.
        return (item == null || isRoot(item)) ? null : item.getParent(context);
    }

    @Override
    protected boolean isRoot(StoredFile item) {
        // Relies on StoredFile.equals; a null root or item is never the root.
        return item != null && root != null && root.equals(item);
    }

    /**
     * Derived from the decoded uris, e.g. root ".../Garrovik" and file ".../Garrovik/A/b.jpg" give
     * "A/b.jpg".
     */
    @Override
    protected String getRelativePathString(Context context, StoredFile item) {
        if (item == null || item.isNull() || root == null || root.isNull() || item.getUri() == null) {
            return null;
        }
        // Both uris are decoded so percent-encoded separators such as "%2F" compare as '/'.
        String rootUri = Uri.decode(root.getUri().toString());
        String itemUri = Uri.decode(item.getUri().toString());
        if (itemUri.equals(rootUri)) {
            return "";
        }
        // Appending '/' keeps a sibling such as ".../Garrovik2/x" from matching root
        // ".../Garrovik".
        if (!itemUri.startsWith(rootUri + RelativePath.SEPARATOR)) {
            return null;
        }
        // Skips the root plus its '/', e.g. ".../Garrovik/A/b.jpg" gives "A/b.jpg".
        String relativePath = itemUri.substring(rootUri.length() + 1);
        // Directories get a trailing '/', as the RootManager contract requires.
        return item.isDirectory() ? relativePath + RelativePath.SEPARATOR : relativePath;
    }

    //////////////////////////////////////////////////////
    // Cache of folder directories, keyed by root and folder path
    //////////////////////////////////////////////////////

    private String folderCacheKey(RelativePath relativePath) {
        // asDirectory makes "A" and "A/" share a key; prefixing both root uris keeps managers with
        // equal relative paths apart.
        return permittedRootUriString + "|" + root.getUri() + "|" + relativePath.asDirectory().getAbsolutePath();
    }

    protected StoredFile getFolderFileFromCache(RelativePath relativePath, LinkedFileType linkedFileType) {
        if (relativePath == null) {
            return null;
        }
        LinkedFile linkedFile = FolderFilesCache.get(folderCacheKey(relativePath), linkedFileType);
        return linkedFile == null ? null : linkedFile.getFile();
    }

    protected void putFolderFileToCache(RelativePath relativePath, LinkedFileType linkedFileType, StoredFile folderFile) {
        // Null or null files are never cached, so a lookup miss never becomes a cached entry.
        if (relativePath != null && folderFile != null && !folderFile.isNull()) {
            FolderFilesCache.put(folderCacheKey(relativePath), linkedFileType, folderFile);
        }
    }

    protected void removeFolderFileFromCache(RelativePath relativePath) {
        if (relativePath != null) {
            FolderFilesCache.remove(folderCacheKey(relativePath));
        }
    }

    protected void removeFolderFileFromCache(Uri folderUri) {
        FolderFilesCache.remove(folderUri);
    }

    /**
     * A cached directory is used while it still exists; otherwise it is looked up again.
     */
    protected StoredFile findRootSubDirectoryUsingCache(RelativePath relativePath) {
        if (relativePath == null || root == null || root.isNull()) {
            return null;
        }
        StoredFile folderFile = getFolderFileFromCache(relativePath, LinkedFileType.Folder);
        // The existence check catches entries left stale, e.g. by a directory removed since it was
        // cached.
        if (folderFile != null && folderFile.exists()) {
            return folderFile;
        }
        folderFile = root.findSubDirectory(relativePath);
        if (folderFile == null || folderFile.isNull()) {
            // A failed lookup also evicts any stale entry for that path.
            removeFolderFileFromCache(relativePath);
            return null;
        }
        putFolderFileToCache(relativePath, LinkedFileType.Folder, folderFile);
        return folderFile;
    }

    //////////////////////////////////////////////////////
    // Common operations, passing their input through
    //////////////////////////////////////////////////////

    @Override
    protected MediaFolder validateDesiredNameOfFolderToBeCreated(Context context, MediaFolder folder) {
        return folder;
    }

    @Override
    protected MediaFolder createFolder(Context context, MediaFolder folder) {
        return folder;
    }

    @Override
    protected MediaFolder prepareParentFolderForCreationOfChildFolder(Context context, MediaFolder parentFolder, MediaFolder childFolder) {
        return parentFolder;
    }

    @Override
    protected MediaFolder changeFolderAppearance(Context context, MediaFolder folder, MediaFolder config) {
        return folder;
    }

    @Override
    protected MediaFolder getFolder(Context context, MediaFolder folder) {
        return folder;
    }

    @Override
    protected ArrayList<MediaItem> getMediaItemList(Context context, MediaFolder folder, ArrayList<MediaItem> list) {
        // The value getSingleMediaItem returns is discarded, so an override only has effect if it
        // changes the item in place. Null items are skipped.
        if (list != null) {
            for (MediaItem item : list) {
                if (item != null) {
                    getSingleMediaItem(context, folder, item);
                }
            }
        }
        return list;
    }

    @Override
    protected ArrayList<MediaItem> getMediaItemList(Context context, Map<MediaFolder, ArrayList<MediaItem>> map) {
        ArrayList<MediaItem> result = new ArrayList<>();
        if (map != null) {
            for (Map.Entry<MediaFolder, ArrayList<MediaItem>> entry : map.entrySet()) {
                if (entry.getValue() != null) {
                    // Lists are appended in the map's iteration order; folders with a null list
                    // contribute nothing.
                    result.addAll(getMediaItemList(context, entry.getKey(), entry.getValue()));
                }
            }
        }
        return result;
    }

    @Override
    protected MediaItem getSingleMediaItem(Context context, MediaFolder folder, MediaItem item) {
        return item;
    }

    @Override
    protected ArrayList<MediaFolder> getAllDirectSubfoldersOfGroup(Context context, MediaFolder folder, ArrayList<MediaFolder> list) {
        return list;
    }

    @Override
    protected MediaFolder deleteFolder(Context context, MediaFolder parentFolder, MediaFolder folder) {
        return folder;
    }

    @Override
    protected MediaItem preCreateMediaItem(Context context, MediaFolder folder, MediaItem item) {
        return item;
    }

    @Override
    protected MediaItem finalizeMediaItemCreation(Context context, MediaFolder folder, MediaItem item) {
        return item;
    }

    @Override
    protected MediaItem renameMediaItem(Context context, MediaFolder folder, MediaItem item) {
        return item;
    }

    @Override
    protected ArrayList<MediaItem> copyMediaItems(Context context, ArrayList<MediaItem> list, MediaFolder destinationFolder) {
        return list;
    }

    @Override
    protected ArrayList<MediaItem> moveMediaItems(Context context, Map<MediaFolder, ArrayList<MediaItem>> map, MediaFolder destinationFolder) {
        // Flattens the grouped items without touching any file.
        ArrayList<MediaItem> result = new ArrayList<>();
        if (map != null) {
            map.values().forEach(result::addAll);
        }
        return result;
    }

    @Override
    protected MediaItem deleteMediaItem(Context context, MediaFolder folder, MediaItem item) {
        return item;
    }

    @Override
    protected MediaItem setMediaItemFavorite(Context context, MediaFolder folder, MediaItem item) {
        return item;
    }

    @Override
    protected MediaItem setMediaItemCaption(Context context, MediaFolder folder, MediaItem item) {
        return item;
    }

    @Override
    protected MediaItem setMediaItemLocaleAddress(Context context, MediaFolder folder, MediaItem item) {
        return item;
    }

    @Override
    protected MediaItem setMediaItemSize(Context context, MediaFolder folder, MediaItem item) {
        return item;
    }

    @Override
    protected MediaItem setMediaItemRecognizedText(Context context, MediaFolder folder, MediaItem item) {
        return item;
    }

    @Override
    protected MediaItem setMediaItemOrientation(Context context, MediaFolder folder, MediaItem item) {
        return item;
    }

    @Override
    protected MediaItem setVideoDuration(Context context, MediaFolder folder, MediaItem item) {
        return item;
    }

    @Override
    protected MediaItem setMediaItemAsMotionPhoto(Context context, MediaFolder folder, MediaItem item) {
        return item;
    }

    @Override
    protected ArrayList<MediaItem> reorderMediaItemsInFolder(Context context, MediaFolder folder, ArrayList<MediaItem> list, boolean isRearrange) {
        return list;
    }

    @Override
    protected ArrayList<MediaFolder> reorderSubfoldersInGroup(Context context, MediaFolder parentFolder, ArrayList<MediaFolder> list, boolean isRearrange) {
        return list;
    }
}
