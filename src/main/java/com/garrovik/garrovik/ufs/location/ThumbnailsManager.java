/*
 * Keeps one thumbnail file per media item in the thumbnail directory below the permitted root, and
 * ties it to the item's life cycle. An item finds its thumbnail first through its linked stored
 * file and then by its stored thumbnail name. A new thumbnail is created empty under a random name
 * and linked to the item right away. Content is written later through the write-access URI, and a
 * missing or empty file is regenerated. The get, pre-create, copy and delete overrides keep the
 * thumbnail files in step with the items they belong to.
 */
package com.garrovik.garrovik.ufs.location;

import android.content.Context;
import android.net.Uri;

import com.garrovik.garrovik.config.Const;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.imageprocessing.CreateThumbnailIF;
import com.garrovik.garrovik.imageprocessing.ThumbnailCreatorHelper;
import com.garrovik.garrovik.imageprocessing.ThumbnailResult;
import com.garrovik.garrovik.ufs.file.StoredFile;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps one 512px JPEG thumbnail per media item, all in the flat directory Garrovik/.thumbnails.
 * A thumbnail is named by a random UUID, so it survives renaming and moving of its media item.
 */
public class ThumbnailsManager extends StoredFileManager {

    /**
     * MIME type passed to the storage each time a new thumbnail file is created.
     */
    private static final String THUMBNAIL_MIME_TYPE = "image/jpeg";

    public ThumbnailsManager(StoredFile permittedRoot, String permittedRootUriString) {
        // The managed directory is RootDirectoryName and ThumbnailDirectoryName joined with
        // RelativePath.SEPARATOR, relative to the permitted root.
        super(permittedRoot, permittedRootUriString,
                new RelativeDirectoryPath("", Const.RootDirectoryName + RelativePath.SEPARATOR + Const.ThumbnailDirectoryName));
    }

    protected void resetDbCache(Context context) {
        DbCache.resetThumbnailInfoForAllMediaItems(context);
    }

    /**
     * The linked file wins; the stored thumbnail name is searched in the directory only when no
     * usable link exists.
     */
    private StoredFile findThumbnailFile(MediaItem mediaItem) {
        StoredFile thumbnailFile = mediaItem.getLinkedStoredFile(LinkedFileType.MediaThumbnail);
        // A linked file that reports isNull counts as absent, so the lookup falls through to the
        // search by name.
        if (thumbnailFile != null && !thumbnailFile.isNull()) {
            return thumbnailFile;
        }
        // Without a stored name or a usable root there is nothing to search by.
        if (Utils.nullOrEmpty(mediaItem.getThumbName()) || root() == null || root().isNull()) {
            return null;
        }
        thumbnailFile = root().findChildFile(mediaItem.getThumbName());
        // A null-object result becomes plain null, so callers only have to test for null.
        return thumbnailFile == null || thumbnailFile.isNull() ? null : thumbnailFile;
    }

    /**
     * Creates an empty thumbnail file under a new name and links it to the item.
     */
    private StoredFile createThumbnailFile(MediaItem mediaItem) {
        if (root() == null || root().isNull()) {
            return null;
        }
        // The random UUID name needs no check for an existing file of the same name.
        StoredFile thumbnailFile = root().createNewChildFile(UUID.randomUUID() + Const.ThumbnailExtension, THUMBNAIL_MIME_TYPE);
        if (thumbnailFile == null || thumbnailFile.isNull()) {
            return null;
        }
        linkThumbnailFile(mediaItem, thumbnailFile);
        return thumbnailFile;
    }

    /**
     * The name set here is what findThumbnailFile searches by, and the stream URI set as thumb
     * path is the read fallback when the file itself cannot be found.
     */
    private void linkThumbnailFile(MediaItem mediaItem, StoredFile thumbnailFile) {
        mediaItem.setLinkedFile(LinkedFileType.MediaThumbnail, thumbnailFile);
        mediaItem.setThumbName(thumbnailFile.getName());
        mediaItem.setThumbPath(thumbnailFile.getUriForStream().toString());
    }

    /**
     * Never creates a file: it gives the found file's stream URI, else the stored thumb path
     * parsed, else null.
     */
    protected Uri fetchReadAccessUriOfMediaThumbnailFile(Context context, MediaItem mediaItem) {
        if (mediaItem == null) {
            return null;
        }
        StoredFile thumbnailFile = findThumbnailFile(mediaItem);
        if (thumbnailFile != null) {
            return thumbnailFile.getUriForStream();
        }
        return Utils.nullOrEmpty(mediaItem.getThumbPath()) ? null : Uri.parse(mediaItem.getThumbPath());
    }

    /**
     * Unlike the read variant, this creates and links an empty thumbnail file when none is found.
     */
    protected Uri fetchWriteAccessUriOfMediaThumbnailFile(MediaItem mediaItem) {
        if (mediaItem == null) {
            return null;
        }
        StoredFile thumbnailFile = findThumbnailFile(mediaItem);
        if (thumbnailFile == null) {
            thumbnailFile = createThumbnailFile(mediaItem);
        }
        return thumbnailFile == null ? null : thumbnailFile.getUriForStream();
    }

    /**
     * Builds the thumbnail from the item's linked media file and writes it to the item's
     * thumbnail file. importThumbPath records which source the thumbnail came from.
     */
    protected void generateMediaThumbnail(Context context, MediaItem mediaItem) {
        if (context == null || mediaItem == null) {
            return;
        }
        StoredFile mediaFile = mediaItem.getLinkedStoredFile(LinkedFileType.Media);
        if (mediaFile == null || mediaFile.isNull()) {
            return;
        }
        // The write URI is obtained before generation, so an empty thumbnail file may already
        // exist when generation fails.
        Uri thumbnailUri = fetchWriteAccessUriOfMediaThumbnailFile(mediaItem);
        if (thumbnailUri == null) {
            return;
        }
        ThumbnailResult thumbnailResult = ThumbnailCreatorHelper.createThumbnail(context, new CreateThumbnailIF(
                mediaFile.getUriForStream(), mediaItem.getMediaType(), 0, false, CreateThumbnailIF.THUMBNAIL_ALLOWED_SOURCE_ALL, false));
        // The thumbnail is saved and its source recorded only on success; a save error is reported
        // but the source is still recorded.
        if (thumbnailResult.success) {
            thumbnailResult.saveTo(context, thumbnailUri);
            if (thumbnailResult.saveToException != null) {
                GAT.SendExceptionEvent(thumbnailResult.saveToException);
            }
            mediaItem.setImportThumbPath(thumbnailResult.source);
        }
        // The result is recycled on both paths.
        thumbnailResult.recycle();
    }

    /**
     * Generates the thumbnail only when its file is missing or empty.
     */
    protected void ensureMediaThumbnailIsUpToDate(Context context, MediaItem mediaItem) {
        if (context == null || mediaItem == null) {
            return;
        }
        StoredFile thumbnailFile = findThumbnailFile(mediaItem);
        // A size of zero or less catches a file that was created empty by createThumbnailFile but
        // never filled, for example after preCreateMediaItem.
        if (thumbnailFile == null || !thumbnailFile.exists() || thumbnailFile.getFileSize(context) <= 0) {
            generateMediaThumbnail(context, mediaItem);
        } else {
            // An existing non-empty file is relinked so the item's name and path match the file
            // that was found.
            linkThumbnailFile(mediaItem, thumbnailFile);
        }
    }

    @Override
    protected MediaItem getSingleMediaItem(Context context, MediaFolder folder, MediaItem item) {
        // Only attaches a thumbnail that already exists; nothing is created here.
        if (item != null) {
            StoredFile thumbnailFile = findThumbnailFile(item);
            if (thumbnailFile != null) {
                item.setLinkedFile(LinkedFileType.MediaThumbnail, thumbnailFile);
            }
        }
        return item;
    }

    @Override
    protected MediaItem preCreateMediaItem(Context context, MediaFolder folder, MediaItem item) {
        // An empty thumbnail file is reserved before the item exists, unless one is already found.
        if (item != null && findThumbnailFile(item) == null) {
            createThumbnailFile(item);
        }
        return item;
    }

    /**
     * Each copy gets its own thumbnail file, with the content of the original's.
     */
    @Override
    protected ArrayList<MediaItem> copyMediaItems(Context context, ArrayList<MediaItem> list, MediaFolder destinationFolder) {
        for (MediaItem item : list) {
            if (item == null) {
                continue;
            }
            // The original is looked up before the link is cleared; createThumbnailFile then links
            // the copy to a fresh file of its own.
            StoredFile original = findThumbnailFile(item);
            item.setLinkedFile(LinkedFileType.MediaThumbnail, (LinkedFile) null);
            StoredFile copy = createThumbnailFile(item);
            // When either file is missing nothing is copied, and the copy keeps an empty thumbnail
            // or none, which ensureMediaThumbnailIsUpToDate later regenerates.
            if (original != null && copy != null) {
                UFS.copyFileAndLetOSSetLastModifiedDate(context, original.getUriForStream(), copy.getUriForStream(), null);
            }
        }
        return list;
    }

    @Override
    protected MediaItem deleteMediaItem(Context context, MediaFolder folder, MediaItem item) {
        if (item != null) {
            StoredFile thumbnailFile = findThumbnailFile(item);
            if (thumbnailFile != null) {
                thumbnailFile.delete();
            }
            // The link is cleared even when no thumbnail file was found to delete.
            item.setLinkedFile(LinkedFileType.MediaThumbnail, (LinkedFile) null);
        }
        return item;
    }

    protected void deleteMediaItems(Context context, Map<MediaFolder, ArrayList<MediaItem>> mediaItemsByFolder) {
        if (mediaItemsByFolder == null) {
            return;
        }
        // Folders with a null list are skipped; every other item goes through deleteMediaItem.
        for (Map.Entry<MediaFolder, ArrayList<MediaItem>> entry : mediaItemsByFolder.entrySet()) {
            if (entry.getValue() != null) {
                for (MediaItem item : entry.getValue()) {
                    deleteMediaItem(context, entry.getKey(), item);
                }
            }
        }
    }
}
