/*
 * Declares, for a root of any type T, how to navigate it (root, parent, root test, relative path)
 * and the full set of folder and media-item operations a subclass must supply. Nearly every
 * operation takes the folder or item it works on and returns a folder, item or list of the same
 * kind. That uniform shape lets one manager's output be handed to the next.
 */
package com.garrovik.garrovik.ufs.location;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;

/**
 * One of the managers a Location coordinates (DB, files, thumbnails, metadata). Each keeps its own
 * view of folders and media items below its root of type T, and Location calls them in turn, each
 * receiving what the previous one returned.
 */
public abstract class RootManager<T> {

    public abstract T root();

    /**
     * Takes a Context so implementations can resolve the parent through the platform.
     */
    protected abstract T getParentOf(Context context, T item);

    protected abstract boolean isRoot(T item);

    /**
     * Path of item below root(): "" for the root, folders end with '/'. Null when item is not
     * below root().
     */
    protected abstract String getRelativePathString(Context context, T item);

    /**
     * A null string, for items outside root(), stays null. The one-argument constructor gives the
     * resulting path an empty root.
     */
    protected RelativePath getRelativePath(Context context, T item) {
        String relativePathString = getRelativePathString(context, item);
        return relativePathString == null ? null : new RelativePath(relativePathString);
    }

    protected abstract MediaFolder validateDesiredNameOfFolderToBeCreated(Context context, MediaFolder folder);

    protected abstract MediaFolder createFolder(Context context, MediaFolder folder);

    /**
     * Returns the parent folder, not the child, so a chain of managers keeps passing the parent
     * along.
     */
    protected abstract MediaFolder prepareParentFolderForCreationOfChildFolder(Context context, MediaFolder parentFolder, MediaFolder childFolder);

    protected abstract MediaFolder changeFolderAppearance(Context context, MediaFolder folder, MediaFolder config);

    protected abstract MediaFolder getFolder(Context context, MediaFolder folder);

    protected abstract ArrayList<MediaItem> getMediaItemList(Context context, MediaFolder folder, ArrayList<MediaItem> list);

    /**
     * Items arrive grouped by their folder, and the result is one flat list.
     */
    protected abstract ArrayList<MediaItem> getMediaItemList(Context context, Map<MediaFolder, ArrayList<MediaItem>> map);

    protected abstract MediaItem getSingleMediaItem(Context context, MediaFolder folder, MediaItem item);

    protected abstract ArrayList<MediaFolder> getAllDirectSubfoldersOfGroup(Context context, MediaFolder folder, ArrayList<MediaFolder> list);

    /**
     * Gets the parent as well as the folder to delete.
     */
    protected abstract MediaFolder deleteFolder(Context context, MediaFolder parentFolder, MediaFolder folder);

    protected abstract MediaItem preCreateMediaItem(Context context, MediaFolder folder, MediaItem item);

    protected abstract MediaItem finalizeMediaItemCreation(Context context, MediaFolder folder, MediaItem item);

    protected abstract MediaItem renameMediaItem(Context context, MediaFolder folder, MediaItem item);

    /**
     * Copy takes a flat list of items, while moveMediaItems takes them grouped by source folder;
     * both name one destination folder.
     */
    protected abstract ArrayList<MediaItem> copyMediaItems(Context context, ArrayList<MediaItem> list, MediaFolder destinationFolder);

    protected abstract ArrayList<MediaItem> moveMediaItems(Context context, Map<MediaFolder, ArrayList<MediaItem>> map, MediaFolder destinationFolder);

    protected abstract MediaItem deleteMediaItem(Context context, MediaFolder folder, MediaItem item);

    protected abstract MediaItem setMediaItemFavorite(Context context, MediaFolder folder, MediaItem item);

    protected abstract MediaItem setMediaItemCaption(Context context, MediaFolder folder, MediaItem item);

    protected abstract MediaItem setMediaItemLocaleAddress(Context context, MediaFolder folder, MediaItem item);

    protected abstract MediaItem setMediaItemSize(Context context, MediaFolder folder, MediaItem item);

    protected abstract MediaItem setMediaItemRecognizedText(Context context, MediaFolder folder, MediaItem item);

    protected abstract MediaItem setMediaItemOrientation(Context context, MediaFolder folder, MediaItem item);

    protected abstract MediaItem setVideoDuration(Context context, MediaFolder folder, MediaItem item);

    protected abstract MediaItem setMediaItemAsMotionPhoto(Context context, MediaFolder folder, MediaItem item);

    /**
     * Both reorder operations take the list in its new order along with the same isRearrange flag.
     */
    protected abstract ArrayList<MediaItem> reorderMediaItemsInFolder(Context context, MediaFolder folder, ArrayList<MediaItem> list, boolean isRearrange);

    protected abstract ArrayList<MediaFolder> reorderSubfoldersInGroup(Context context, MediaFolder parentFolder, ArrayList<MediaFolder> list, boolean isRearrange);
}
