package com.garrovik.garrovik.ufs.location;

import static com.garrovik.garrovik.helper.Utils.runAsync;
import static com.garrovik.garrovik.ufs.location.LinkedFileType.DeviceMetadata;
import static com.garrovik.garrovik.ufs.location.LinkedFileType.FilesMetadata;
import static com.garrovik.garrovik.ufs.location.LinkedFileType.Folder;
import static com.garrovik.garrovik.ufs.location.LinkedFileType.FolderMediaMetadata;
import static com.garrovik.garrovik.ufs.location.LinkedFileType.FolderMetadata;
import static com.garrovik.garrovik.ufs.location.LinkedFileType.Media;
import static com.garrovik.garrovik.ufs.location.LinkedFileType.MediaThumbnail;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;

import com.drew.imaging.ImageMetadataReader;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.GpsDirectory;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.AppFeature;
import com.garrovik.garrovik.config.UserPreference;
import com.garrovik.garrovik.filesystem.Path;
import com.garrovik.garrovik.helper.ExifUtils;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.TagUtils;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.imageprocessing.MotionPhotoRecognizerHelper;
import com.garrovik.garrovik.imageprocessing.ReverseGeocoderHelper;
import com.garrovik.garrovik.imageprocessing.TextRecognizerHelper;
import com.garrovik.garrovik.imageprocessing.ThumbnailCreatorHelper;
import com.garrovik.garrovik.importer.MediaImportData;
import com.garrovik.garrovik.progresstracker.ProgressListener;
import com.garrovik.garrovik.progresstracker.ProgressListenerRetrievingDataDelayed;
import com.garrovik.garrovik.progresstracker.ProgressTracker;
import com.garrovik.garrovik.progresstracker.ProgressTrackerDialog;
import com.garrovik.garrovik.search.BlockOfObjectsToTraverse;
import com.garrovik.garrovik.ufs.api.CopyMoveDBItemsIF;
import com.garrovik.garrovik.ufs.api.CreateFolderIF;
import com.garrovik.garrovik.ufs.api.CreateGroupIF;
import com.garrovik.garrovik.ufs.api.DBItemsList;
import com.garrovik.garrovik.ufs.api.DeleteFolderIF;
import com.garrovik.garrovik.ufs.api.DeleteMediaItemsIF;
import com.garrovik.garrovik.ufs.api.EditFolderIF;
import com.garrovik.garrovik.ufs.api.EditGroupIF;
import com.garrovik.garrovik.ufs.api.ExistingDBItemIF;
import com.garrovik.garrovik.ufs.api.LocationAPI;
import com.garrovik.garrovik.ufs.api.MediaFolderFilterIF;
import com.garrovik.garrovik.ufs.api.MediaItemFilterIF;
import com.garrovik.garrovik.ufs.api.MoveFolderIF;
import com.garrovik.garrovik.ufs.api.RenameMediaItemIF;
import com.garrovik.garrovik.ufs.api.ReorderMediaItemsInSimpleFolderIF;
import com.garrovik.garrovik.ufs.api.ReorderSubfoldersInGroupIF;
import com.garrovik.garrovik.ufs.api.ReplaceEditedMediaItemIF;
import com.garrovik.garrovik.ufs.api.SetMediaItemAsMotionPhotoIF;
import com.garrovik.garrovik.ufs.api.SetMediaItemCaptionIF;
import com.garrovik.garrovik.ufs.api.SetMediaItemFavoriteIF;
import com.garrovik.garrovik.ufs.api.SetMediaItemLocaleAddressIF;
import com.garrovik.garrovik.ufs.api.SetMediaItemOrientationIF;
import com.garrovik.garrovik.ufs.api.SetMediaItemRecognizedTextIF;
import com.garrovik.garrovik.ufs.api.SetMediaItemTagsIF;
import com.garrovik.garrovik.ufs.api.SetVideoDurationIF;
import com.garrovik.garrovik.ufs.api.SyncFolderWithFileSystemIF;
import com.garrovik.garrovik.ufs.api.SyncResultIF;
import com.garrovik.garrovik.ufs.file.AbstractFile;
import com.garrovik.garrovik.ufs.file.DBItem;
import com.garrovik.garrovik.ufs.file.FileActionType;
import com.garrovik.garrovik.ufs.file.PathForDisplay;
import com.garrovik.garrovik.ufs.file.StoredFile;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Instances hold no state besides the four manager references and the progress listener, so each
 * narrowed view is a cheap new object. A null manager means that layer is skipped by the methods
 * that check it.
 */
public class Location implements LocationAPI {
    /**
     * Modes for the private createFolder. NORMAL creates the folder in every layer.
     * FOR_MOVE_OR_RENAME and RECREATE_ON_FILE_SYSTEM_LEVEL both skip the database insert.
     * FOR_MOVE_OR_RENAME also skips the metadata creation and its log entry.
     * RECREATE_ON_FILE_SYSTEM_LEVEL also skips the lookup that would reuse an already existing
     * folder.
     */
    private final int CREATE_FOLDER_MODE_NORMAL = 0, CREATE_FOLDER_MODE_FOR_MOVE_OR_RENAME = 1, CREATE_FOLDER_MODE_RECREATE_ON_FILE_SYSTEM_LEVEL = 2;
    /**
     * allManagersInitialized reads these references repeatedly in a sleep loop, and volatile makes
     * a write from another thread visible to that loop. Each may be null, and the setters below
     * are the only writers shown.
     */
    private volatile DBManager dbManager = null;
    private volatile FileManager fileManager = null;
    private volatile ThumbnailsManager thumbnailsManager = null;
    private volatile MetadataManager metadataManager = null;
    /**
     * Handed to every ProgressTracker the bulk methods create and to the file manager's progress
     * view. A null listener, as set by withoutProgressListener, is passed on unchanged.
     */
    private ProgressListener progressListener = null;

    /**
     * A new Location has every manager null, so until the setters run most methods return null,
     * zero or an empty result.
     */
    public Location() { }

    /**
     * Builds a view that keeps only the managers whose bit is set; the bit meanings are listed in
     * from(). For example, on(0b0000_0011) keeps the database and file managers and drops the
     * thumbnails and metadata managers. That is the view the URI fetchers use to resolve a folder
     * together with its linked folder file. The progress listener is carried over, and this
     * instance is not changed.
     */
    protected Location on(int includeLocations) {
        Location location = new Location();
        location.setDBManager ((includeLocations & 0b0000_0001) == 0b0000_0001 ? dbManager : null );
        location.setFileManager ((includeLocations & 0b0000_0010) == 0b0000_0010 ? fileManager : null );
        location.setThumbnailsManager ((includeLocations & 0b0000_0100) == 0b0000_0100 ? thumbnailsManager : null );
        location.setMetadataManager ((includeLocations & 0b0000_1000) == 0b0000_1000 ? metadataManager : null );
        location.setProgressListener(progressListener);
        return location;
    }

    /**
     * The inverse of on(): a set bit drops that manager and a clear bit keeps it. deleteFolder
     * uses except(0b0000_1000) so that item deletes skip the metadata layer. except(0b0000_0001)
     * is used to act on files, thumbnails and metadata while leaving database rows untouched.
     */
    protected Location except(int excludeLocations) {
        Location location = new Location();
        location.setDBManager ((excludeLocations & 0b0000_0001) == 0b0000_0001 ? null : dbManager );
        location.setFileManager ((excludeLocations & 0b0000_0010) == 0b0000_0010 ? null : fileManager );
        location.setThumbnailsManager ((excludeLocations & 0b0000_0100) == 0b0000_0100 ? null : thumbnailsManager );
        location.setMetadataManager ((excludeLocations & 0b0000_1000) == 0b0000_1000 ? null : metadataManager );
        location.setProgressListener(progressListener);
        return location;
    }

    protected Location from(int includeLocations) {
        // 0b0000_0001 => DBManager
        // 0b0000_0010 => FileManager
        // 0b0000_0100 => ThumbnailsManager
        // 0b0000_1000 => MetadataManager
        return on(includeLocations);
    }

    /**
     * A database-only view. The apiGet methods read through it, so their lookups do not touch the
     * file system, thumbnails or metadata.
     */
    protected Location onDB() {
        return on(0b0000_0001);
    }

    protected Location fromDB() {
        return onDB();
    }

    /**
     * Returns a view with the same four managers and a different listener. Nested calls such as
     * getAllSubfoldersOfGroup use it to report into a wrapping tracker without replacing this
     * instance's listener.
     */
    public Location withProgressListener(ProgressListener progressListener) {
        Location location = new Location();
        location.setDBManager (dbManager);
        location.setFileManager (fileManager);
        location.setThumbnailsManager (thumbnailsManager);
        location.setMetadataManager (metadataManager);
        location.setProgressListener(progressListener);
        return location;
    }

    /**
     * Used where a nested read should not report progress; deleteFolder and moveFolder, for
     * example, list items and subfolders through this view.
     */
    public Location withoutProgressListener() {
        return withProgressListener(null);
    }

    /**
     * All Locations share one pool of MAX_PARALLEL threads, and that includes each view made
     * by on(), except() or withProgressListener(). The per-item tasks of deleteMediaItems and
     * moveMediaItems run on it.
     */
    private static final ExecutorService executorThreadPool = Executors.newFixedThreadPool(Location.MAX_PARALLEL);
    /**
     * A constant, so it is set before the shared pool is built, although it is declared below the
     * pool.
     */
    private static final int MAX_PARALLEL = 5;

    /**
     * Shared by all Locations. allManagersInitialized sets it once its polling has reached two
     * seconds. Nothing shown resets it, so after that first timeout any later call makes a single
     * check and does not wait.
     */
    private static volatile boolean timeout = false;

    /**
     * Creates a new simple folder from the request in NORMAL mode. A name that contains a path
     * makes createFolder first ensure the parent groups, and it may then return the first group
     * instead of the folder itself.
     */
    @Override public MediaFolder apiActionCreateFolder(Context context, CreateFolderIF cfif, ProgressListener progressListener) {
        return createFolder(context, MediaFolder.constructNewFolder(cfif));
    }

    /**
     * Same as apiActionCreateFolder, but the request becomes a folder group, and createFolder
     * applies the same path handling to it.
     */
    @Override public MediaFolder apiActionCreateGroup(Context context, CreateGroupIF cgif, ProgressListener progressListener) {
        return createFolder(context, MediaFolder.constructNewGroup(cgif));
    }

    /**
     * The request is converted into a MediaFolder that carries only the requested values.
     * applyEditFolderAndRenameFolder looks up the stored folder with it, applies the appearance
     * change and then renames.
     */
    @Override public MediaFolder apiActionApplyEditFolderAndRenameFolder(Context context, EditFolderIF efif) {
        return applyEditFolderAndRenameFolder(context, MediaFolder.constructNewFolder(efif));
    }

    @Override public MediaFolder apiActionApplyEditGroupAndRenameGroup(Context context, EditGroupIF egif) {
        return applyEditFolderAndRenameFolder(context, MediaFolder.constructNewGroup(egif));
    }

    /**
     * Resolves the folder through every manager, then deletes it in every layer. force is false,
     * so when the trash bin preference is on, the items of its simple folders go to the trash bin.
     */
    @Override public MediaFolder apiActionDeleteFolder(Context context, DeleteFolderIF dfif) {
        MediaFolder folder = getFolder(context, dfif.getId());
        return deleteFolder(context, folder, false);
    }

    /**
     * Both ids are resolved before the move. If either lookup yields null, moveFolder returns its
     * source argument without changing anything.
     */
    @Override public MediaFolder apiActionMoveFolder(Context context, MoveFolderIF mfif) {
        MediaFolder folder = getFolder(context, mfif.getId());
        MediaFolder toFolder = getFolder(context, mfif.getToParentId());
        return moveFolder(context, folder, toFolder);
    }

    /**
     * First half of a two-step import: it creates the database row and empty files.
     * apiActionCreateMediaItemStep2FinalizeCreation later completes the same item by its id.
     */
    @Override public MediaItem apiActionCreateMediaItemStep1PreCreateDBItemAndEmptyFiles(Context context, MediaImportData mediaImportData) {
        return preCreateMediaItem(context, mediaImportData);
    }

    /**
     * Groups a single id by its parent folder and unwraps the result. With one non-null id,
     * getMediaItemListByFolder builds one entry whose list holds one item, so the first entry's
     * first element is that item. The empty map arises for a null context, and then both fields of
     * the returned pair are null.
     */
    private MediaItemInFolder resolveMediaItemIdToFolderAndMediaItem(Context context, ExistingDBItemIF id) {
        final ArrayList<ExistingDBItemIF> idList = new ArrayList<>();
        idList.add(id);

        final Map<MediaFolder, ArrayList<MediaItem>> mediaItemListByFolder = getMediaItemListByFolder(context, idList);

        if (mediaItemListByFolder.isEmpty()) {
            return new MediaItemInFolder(null, null);
        }

        Iterator<Map.Entry<MediaFolder, ArrayList<MediaItem>>> entriesIterator = mediaItemListByFolder.entrySet().iterator();
        MediaFolder parentFolder = null;
        MediaItem mediaItem = null;
        if (entriesIterator.hasNext()) {
            Map.Entry<MediaFolder, ArrayList<MediaItem>> entry = entriesIterator.next();
            parentFolder = entry.getKey();
            mediaItem = entry.getValue().get(0);
        }
        return new MediaItemInFolder(parentFolder, mediaItem);
    }

    /**
     * Returns null when the id resolves to no item; otherwise each manager finalizes the item in
     * turn.
     */
    @Override public MediaItem apiActionCreateMediaItemStep2FinalizeCreation(Context context, ExistingDBItemIF id) {
        final MediaItemInFolder itemInFolder = resolveMediaItemIdToFolderAndMediaItem(context, id);
        return itemInFolder.mediaItem == null ? null : finalizeMediaItemCreation(context, itemInFolder.parentFolder, itemInFolder.mediaItem);
    }

    /**
     * Uses the same single-id lookup as resolveMediaItemIdToFolderAndMediaItem. The recognized
     * text is written through every manager without a changed-check first.
     */
    @Override public MediaItem apiActionSetMediaItemRecognizedText(Context context, SetMediaItemRecognizedTextIF setMediaItemRecognizedTextIF) {
        final ArrayList<ExistingDBItemIF> idList = new ArrayList<>();
        idList.add(setMediaItemRecognizedTextIF);

        final Map<MediaFolder, ArrayList<MediaItem>> mediaItemListByFolder = getMediaItemListByFolder(context, idList);

        if (mediaItemListByFolder.isEmpty()) {
            return null;
        }

        Iterator<Map.Entry<MediaFolder, ArrayList<MediaItem>>> entriesIterator = mediaItemListByFolder.entrySet().iterator();
        MediaFolder folder = null;
        MediaItem mediaItem = null;
        if (entriesIterator.hasNext()) {
            Map.Entry<MediaFolder, ArrayList<MediaItem>> entry = entriesIterator.next();
            folder = entry.getKey();
            mediaItem = entry.getValue().get(0);
        }

        if (mediaItem == null) {
            return null;
        }

        mediaItem.setRecognizedText(setMediaItemRecognizedTextIF.getRecognizedText());
        return setMediaItemRecognizedText(context, folder, mediaItem);
    }

    /**
     * Loads the item and applies the media type. It writes through the managers only when
     * mediaTypeChanged reports a difference; an item already of that type is returned as loaded.
     */
    @Override public MediaItem apiActionSetMediaItemAsMotionPhoto(Context context, SetMediaItemAsMotionPhotoIF setMediaItemAsMotionPhotoIF) {
        final ArrayList<ExistingDBItemIF> idList = new ArrayList<>();
        idList.add(setMediaItemAsMotionPhotoIF);

        final Map<MediaFolder, ArrayList<MediaItem>> mediaItemListByFolder = getMediaItemListByFolder(context, idList);

        if (mediaItemListByFolder.isEmpty()) {
            return null;
        }

        Iterator<Map.Entry<MediaFolder, ArrayList<MediaItem>>> entriesIterator = mediaItemListByFolder.entrySet().iterator();
        MediaFolder folder = null;
        MediaItem mediaItem = null;
        if (entriesIterator.hasNext()) {
            Map.Entry<MediaFolder, ArrayList<MediaItem>> entry = entriesIterator.next();
            folder = entry.getKey();
            mediaItem = entry.getValue().get(0);
        }

        if (folder == null || mediaItem == null) {
            return null;
        }

        // 3 = motion photo media type
        mediaItem.setMediaType(3);
        if (mediaItem.mediaTypeChanged()) {
            return setMediaItemAsMotionPhoto(context, folder, mediaItem);
        } else {
            return mediaItem;
        }
    }

    /**
     * Same pattern as the motion-photo setter: the favorite flag is written through the managers
     * only when favoriteChanged reports a difference.
     */
    @Override public MediaItem apiActionChangeMediaItemFavorite(Context context, SetMediaItemFavoriteIF setMediaItemFavoriteIF) {
        final ArrayList<ExistingDBItemIF> idList = new ArrayList<>();
        idList.add(setMediaItemFavoriteIF);

        final Map<MediaFolder, ArrayList<MediaItem>> mediaItemListByFolder = getMediaItemListByFolder(context, idList);

        if (mediaItemListByFolder.isEmpty()) {
            return null;
        }

        Iterator<Map.Entry<MediaFolder, ArrayList<MediaItem>>> entriesIterator = mediaItemListByFolder.entrySet().iterator();
        MediaFolder folder = null;
        MediaItem mediaItem = null;
        if (entriesIterator.hasNext()) {
            Map.Entry<MediaFolder, ArrayList<MediaItem>> entry = entriesIterator.next();
            folder = entry.getKey();
            mediaItem = entry.getValue().get(0);
        }

        if (folder == null || mediaItem == null) {
            return null;
        }

        mediaItem.setFavorite(setMediaItemFavoriteIF.getFavorite());
        if (mediaItem.favoriteChanged()) {
            return setMediaItemFavorite(context, folder, mediaItem);
        } else {
            return mediaItem;
        }
    }

    @Override public MediaItem apiActionChangeMediaItemCaption(Context context, SetMediaItemCaptionIF setMediaItemCaptionIF) {
        final ArrayList<ExistingDBItemIF> idList = new ArrayList<>();
        idList.add(setMediaItemCaptionIF);

        final Map<MediaFolder, ArrayList<MediaItem>> mediaItemListByFolder = getMediaItemListByFolder(context, idList);

        if (mediaItemListByFolder.isEmpty()) {
            return null;
        }

        Iterator<Map.Entry<MediaFolder, ArrayList<MediaItem>>> entriesIterator = mediaItemListByFolder.entrySet().iterator();
        MediaFolder folder = null;
        MediaItem mediaItem = null;
        if (entriesIterator.hasNext()) {
            Map.Entry<MediaFolder, ArrayList<MediaItem>> entry = entriesIterator.next();
            folder = entry.getKey();
            mediaItem = entry.getValue().get(0);
        }

        if (folder == null || mediaItem == null) {
            return null;
        }

        String preExistingValue = mediaItem.getCaption();
        // The caption is replaced when the request asks for it or when there is no caption yet;
        // otherwise the new text is appended. For example, an existing "Beach" and a new value V
        // give "Beach V" when TagUtils.startsWithTag(V) is true, and "BeachV" when it is false.
        if (setMediaItemCaptionIF.replaceCaption() || preExistingValue == null || preExistingValue.isEmpty()) {
            mediaItem.setCaption(setMediaItemCaptionIF.getCaption());
        } else {
            String newValue = setMediaItemCaptionIF.getCaption();
            preExistingValue += TagUtils.startsWithTag(newValue) ? " " + newValue : newValue;
            mediaItem.setCaption(preExistingValue);
        }

        // The write through the managers happens only if captionChanged reports a difference, so a
        // request that ends with the same text writes nothing.
        if (mediaItem.captionChanged()) {
            return setMediaItemCaption(context, folder, mediaItem);
        } else {
            return mediaItem;
        }
    }

    @Override public MediaItem apiActionChangeMediaItemLocaleAddress(Context context, SetMediaItemLocaleAddressIF setMediaItemLocaleAddressIF) {
        final ArrayList<ExistingDBItemIF> idList = new ArrayList<>();
        idList.add(setMediaItemLocaleAddressIF);

        final Map<MediaFolder, ArrayList<MediaItem>> mediaItemListByFolder = getMediaItemListByFolder(context, idList);

        if (mediaItemListByFolder.isEmpty()) {
            return null;
        }

        Iterator<Map.Entry<MediaFolder, ArrayList<MediaItem>>> entriesIterator = mediaItemListByFolder.entrySet().iterator();
        MediaFolder folder = null;
        MediaItem mediaItem = null;
        if (entriesIterator.hasNext()) {
            Map.Entry<MediaFolder, ArrayList<MediaItem>> entry = entriesIterator.next();
            folder = entry.getKey();
            mediaItem = entry.getValue().get(0);
        }

        if (folder == null || mediaItem == null) {
            return null;
        }

        // Locale and address are stored together as "locale,address"; for example, locale "en" and
        // address "A" give "en,A". When either part is missing and the item still has an address,
        // the address is cleared and written at once. When a part is missing and there is no
        // address, nothing is set and localeAddressChanged decides.
        if (setMediaItemLocaleAddressIF.getLocale() != null && setMediaItemLocaleAddressIF.getLocaleAddress() != null) {
            mediaItem.setLocaleAddress(setMediaItemLocaleAddressIF.getLocale() + "," + setMediaItemLocaleAddressIF.getLocaleAddress());
        } else if (mediaItem.getLocaleAddress() != null) {
            mediaItem.setLocaleAddress(null);
            return setMediaItemLocaleAddress(context, folder, mediaItem);
        }

        if (mediaItem.localeAddressChanged()) {
            return setMediaItemLocaleAddress(context, folder, mediaItem);
        } else {
            return mediaItem;
        }
    }

    @Override public MediaItem apiActionChangeMediaItemTags(Context context, SetMediaItemTagsIF setMediaItemTagsIF) {
        final ArrayList<ExistingDBItemIF> idList = new ArrayList<>();
        idList.add(setMediaItemTagsIF);

        final Map<MediaFolder, ArrayList<MediaItem>> mediaItemListByFolder = getMediaItemListByFolder(context, idList);

        if (mediaItemListByFolder.isEmpty()) {
            return null;
        }

        Iterator<Map.Entry<MediaFolder, ArrayList<MediaItem>>> entriesIterator = mediaItemListByFolder.entrySet().iterator();
        MediaFolder folder = null;
        MediaItem mediaItem = null;
        if (entriesIterator.hasNext()) {
            Map.Entry<MediaFolder, ArrayList<MediaItem>> entry = entriesIterator.next();
            folder = entry.getKey();
            mediaItem = entry.getValue().get(0);
        }

        if (folder == null || mediaItem == null) {
            return null;
        }

        // Tags are edited inside the caption text. tagsToRemove is applied only when there is an
        // existing caption; with no caption, non-empty new tags simply become the caption. If
        // removal empties the caption, the new tags replace it, or the empty string is stored when
        // there are none.
        String newTags = setMediaItemTagsIF.getNewTags();
        String preExistingValue = mediaItem.getCaption();
        if (preExistingValue != null && !preExistingValue.isEmpty()) {
            if (setMediaItemTagsIF.tagsToRemove() != null && !setMediaItemTagsIF.tagsToRemove().isEmpty()) {
                for (String tag : setMediaItemTagsIF.tagsToRemove()) {
                    // Each tag is cut with its leading space, then with its trailing space, then
                    // on its own. For example, in "sunny #a day", removing "#a" first matches "
                    // #a" and yields "sunny day".
                    preExistingValue = preExistingValue.replace(" " + tag, "").replace(tag + " ", "").replace(tag, "");
                }
            }
            if (preExistingValue.isEmpty()) {
                if (newTags != null && !newTags.isEmpty()) {
                    mediaItem.setCaption(newTags);
                } else {
                    mediaItem.setCaption(preExistingValue);
                }
            } else if (newTags != null && !newTags.isEmpty()) {
                // Appending follows the caption rule: a space is inserted only when
                // startsWithTag(newTags) is true.
                preExistingValue += TagUtils.startsWithTag(newTags) ? " " + newTags : newTags;
                mediaItem.setCaption(preExistingValue);
            } else {
                mediaItem.setCaption(preExistingValue);
            }
        } else if (newTags != null && !newTags.isEmpty()) {
            mediaItem.setCaption(newTags);
        }

        if (mediaItem.captionChanged()) {
            return setMediaItemCaption(context, folder, mediaItem);
        } else {
            return mediaItem;
        }
    }

    /**
     * The orientation is written only when orientationChanged reports a difference.
     */
    @Override public MediaItem apiActionChangeMediaItemOrientation(Context context, SetMediaItemOrientationIF setMediaItemOrientationIF) {
        final ArrayList<ExistingDBItemIF> idList = new ArrayList<>();
        idList.add(setMediaItemOrientationIF);

        final Map<MediaFolder, ArrayList<MediaItem>> mediaItemListByFolder = getMediaItemListByFolder(context, idList);

        if (mediaItemListByFolder.isEmpty()) {
            return null;
        }

        Iterator<Map.Entry<MediaFolder, ArrayList<MediaItem>>> entriesIterator = mediaItemListByFolder.entrySet().iterator();
        MediaFolder folder = null;
        MediaItem mediaItem = null;
        if (entriesIterator.hasNext()) {
            Map.Entry<MediaFolder, ArrayList<MediaItem>> entry = entriesIterator.next();
            folder = entry.getKey();
            mediaItem = entry.getValue().get(0);
        }

        if (folder == null || mediaItem == null) {
            return null;
        }

        mediaItem.setOrientation(setMediaItemOrientationIF.getOrientation());
        if (mediaItem.orientationChanged()) {
            return setMediaItemOrientation(context, folder, mediaItem);
        } else {
            return mediaItem;
        }
    }

    /**
     * The duration is written through every manager even when it equals the stored value.
     */
    @Override public MediaItem apiActionChangeVideoDuration(Context context, SetVideoDurationIF setVideoDurationIF) {
        final ArrayList<ExistingDBItemIF> idList = new ArrayList<>();
        idList.add(setVideoDurationIF);

        final Map<MediaFolder, ArrayList<MediaItem>> mediaItemListByFolder = getMediaItemListByFolder(context, idList);

        if (mediaItemListByFolder.isEmpty()) {
            return null;
        }

        Iterator<Map.Entry<MediaFolder, ArrayList<MediaItem>>> entriesIterator = mediaItemListByFolder.entrySet().iterator();
        MediaFolder folder = null;
        MediaItem mediaItem = null;
        if (entriesIterator.hasNext()) {
            Map.Entry<MediaFolder, ArrayList<MediaItem>> entry = entriesIterator.next();
            folder = entry.getKey();
            mediaItem = entry.getValue().get(0);
        }

        if (folder == null || mediaItem == null) {
            return null;
        }

        mediaItem.setDuration(setVideoDurationIF.getDuration());
        return setVideoDuration(context, folder, mediaItem);
    }

    @Override public List<MediaItem> apiActionReorderMediaItemsInSimpleFolder(Context context, ReorderMediaItemsInSimpleFolderIF reorderMediaItemsInSimpleFolderIF) {
        // Returns null without a database manager or when nothing resolves.
        if (dbManager == null) {
            return null;
        }
        long parentId = reorderMediaItemsInSimpleFolderIF.getFolderId();
        final boolean foldersReorderedManually = reorderMediaItemsInSimpleFolderIF.isListReorderedManually();
        // Every id is paired with the request's folder id as parent, so the lookup skips the
        // database parent query and builds one group. That lookup sorts with List.sort, which is
        // stable, so the items keep the order of getMediaItemIdsInFolder, and that order becomes
        // the new order ids.
        final ArrayList<ExistingDBItemIF> idList = new ArrayList<>();
        for (long id : reorderMediaItemsInSimpleFolderIF.getMediaItemIdsInFolder()) {
            idList.add(new ExistingDBItemIF(id, parentId));
        }

        // The items are looked up through the database view only. The folder key is then resolved
        // again through all managers, so the reorder below receives a fully populated folder.
        final Map<MediaFolder, ArrayList<MediaItem>> mediaItemListByFolder = fromDB().getMediaItemListByFolder(context, idList);

        if (mediaItemListByFolder.isEmpty()) {
            return null;
        }

        Iterator<Map.Entry<MediaFolder, ArrayList<MediaItem>>> entriesIterator = mediaItemListByFolder.entrySet().iterator();
        MediaFolder folder = null;
        ArrayList<MediaItem> mediaItems = null;
        if (entriesIterator.hasNext()) {
            Map.Entry<MediaFolder, ArrayList<MediaItem>> entry = entriesIterator.next();
            folder = getFolder(context, entry.getKey());
            mediaItems = entry.getValue();
        }

        if (mediaItems != null) {
            // Order ids are handed out as 0, 1, 2 … in list order; for example, ids [12, 7, 9]
            // become 12→0, 7→1, 9→2. Null entries are skipped without using up a number.
            int orderId = 0;
            for (final MediaItem mediaItem : mediaItems) {
                if (mediaItem != null) {
                    mediaItem.setOrderId(orderId++);
                    // Only a manual reorder also sets the rearrange order; other reorders leave it
                    // as stored.
                    if (foldersReorderedManually) {
                        mediaItem.setOrderIdFromRearrangeToOrderId();
                    }
                }
            }

            // reorderMediaItemsInSimpleFolder writes only items whose order id actually changed;
            // the whole list is returned either way.
            reorderMediaItemsInSimpleFolder(context, folder, mediaItems, reorderMediaItemsInSimpleFolderIF.isListReorderedManually());
        }

        return mediaItems;

    }

    @Override public MediaItem apiActionRenameMediaItem(Context context, RenameMediaItemIF renameMediaItemIF) {
        // Wraps the single request in a one-element list. Null is returned when the item is not
        // found or no rename was applied.
        List<MediaItem> result = renameMediaItems(context, new ArrayList<>(Collections.singletonList(renameMediaItemIF)));
        return result != null && !result.isEmpty() ? result.get(0) : null;
    }

    @Override public void apiActionReplaceOriginalMediaItemAfterEditing(Context context, ReplaceEditedMediaItemIF replaceEditedMediaItemIF) {
        // Order matters here. First the edited copy inherits the original's dates, order and
        // location. Then its files overwrite the original's. Only if that copy succeeded are the
        // edited attributes written back to the original and the edited item deleted. On failure
        // the edited item is kept and the original's attributes stay as they were.
        MediaFolder folder = null;

        if (replaceEditedMediaItemIF.originalMediaItem != null) {
            folder = getFolder(context, replaceEditedMediaItemIF.originalMediaItem.getParentId());
        }

        afterEditingSetAttributesOfMediaItemFromEditor(context, replaceEditedMediaItemIF);

        afterEditingReplaceFilesOfOriginalMediaItemWithEditedOnes(context, folder, replaceEditedMediaItemIF);

        // after files have been replaced with the edited ones, attributes in database can be updated:
        if (replaceEditedMediaItemIF.replaceSuccess) {
            // now update attributes and the database entry
            afterEditingReplaceAttributesOfOriginalMediaItemWithEditedOnes(context, replaceEditedMediaItemIF);

            if (AppConfig.isEnabled(AppFeature.TextRecognition)) {
                // Passing false makes the runAsync task recognize the text right away, and it
                // queues an ad-hoc job only if that attempt fails.
                runAsync(() -> processImageForTextRecognition(context, replaceEditedMediaItemIF.originalMediaItem, false));
            }

            // Deletes the edited item in every layer, synchronously except for its thumbnail, once
            // its content has been copied over the original.
            deleteMediaItem(context, folder, replaceEditedMediaItemIF.editedMediaItem);
        }
    }

    @Override public MediaItem apiActionRestoreAttributesOfEditedMediaItemFromBackup(Context context, MediaItem editedMediaItem, MediaItem mediaItemBackup) {
        editedMediaItem.setSize(mediaItemBackup.getSize());
        editedMediaItem.setWidth(mediaItemBackup.getWidth());
        editedMediaItem.setHeight(mediaItemBackup.getHeight());
        editedMediaItem.setOrientation(mediaItemBackup.getOrientation());
        editedMediaItem.setFlagImported(mediaItemBackup.getFlagImported());
        editedMediaItem.setImportSource(mediaItemBackup.getImportSource());
        editedMediaItem.setMediaType(mediaItemBackup.getMediaType());
        editedMediaItem.setRecognizedText(mediaItemBackup.getRecognizedText());
        editedMediaItem.setSizeSavingByStorageSaverMode(mediaItemBackup.getSizeSavingByStorageSaverMode());
        editedMediaItem.setLocaleAddress(mediaItemBackup.getLocaleAddress());
        editedMediaItem.setCaption(mediaItemBackup.getCaption());

        MediaFolder folder = getFolder(context, editedMediaItem.getParentId());

        if (dbManager != null) {
            // The column list must name exactly the eleven fields set above, because only these
            // columns are updated; a setter added without its column leaves the database on the
            // old value.
            String columnName = "size"
                + "," + "width"
                + "," + "height"
                + "," + "orientation"
                + "," + "flagImported"
                + "," + "importSource"
                + "," + "mediaType"
                + "," + "recognizedText"
                + "," + "sizeSavingBySSM"
                + "," + "localeAddress"
                + "," + "caption";
            dbManager.updateMediaItemInDbSelectedColumns(context, editedMediaItem, columnName);
        }

        if (metadataManager != null) {
            final MediaFolder fFolder = folder;
            // The metadata log runs asynchronously, so the method can return before it is written.
            runAsync(() -> metadataManager.logMediaAction(context, fFolder, editedMediaItem, true));
        }

        return editedMediaItem;
    }

    @Override public ArrayList<MediaItem> apiActionCopyMediaItems(Context context, CopyMoveDBItemsIF copyMoveDBItemsIF) {
        // The target folder must resolve and have a valid id; otherwise null is returned and
        // nothing is copied. The items are flattened out of their per-folder grouping because
        // copyMediaItems takes one list.
        final MediaFolder toFolderCandidate = getFolder(context, copyMoveDBItemsIF.getToParentId());
        return toFolderCandidate == null || !toFolderCandidate.hasValidId() ?
            null : copyMediaItems(context, getMediaItemList(context, copyMoveDBItemsIF.getDBItems()), toFolderCandidate);
    }

    @Override public ArrayList<MediaItem> apiActionDeleteMediaItems(Context context, DeleteMediaItemsIF reference) {
        // Items stay grouped by source folder because deleteMediaItems needs each item's folder
        // and checks whether the first key is the trash bin.
        return deleteMediaItems(context, getMediaItemListByFolder(context, reference.getDBItems()));
    }

    @Override public ArrayList<MediaItem> apiActionMoveMediaItems(Context context, CopyMoveDBItemsIF copyMoveDBItemsIF) {
        // Same validation as copying. The grouping by source folder is kept because moveMediaItems
        // hands the map on to the metadata and thumbnails managers.
        final MediaFolder toFolderCandidate = getFolder(context, copyMoveDBItemsIF.getToParentId());
        return toFolderCandidate == null || !toFolderCandidate.hasValidId() ?
                null : moveMediaItems(context, getMediaItemListByFolder(context, copyMoveDBItemsIF.getDBItems()), toFolderCandidate);
    }

    @Override public List<MediaFolder> apiActionReorderSubfoldersInGroup(Context context, ReorderSubfoldersInGroupIF reorderSubfoldersInGroupIF) {
        if (dbManager == null || reorderSubfoldersInGroupIF.getSubfoldersIdsInGroup() == null) {
            return null;
        }
        final MediaFolder parentFolder = getFolder(context, reorderSubfoldersInGroupIF.getParentId());
        if (parentFolder == null) { return null; }
        // The order of getSubfoldersIdsInGroup defines the new order ids 0, 1, 2 …. Ids that do
        // not resolve are reported and skipped without using a number, so ids [4, 99, 6] with 99
        // missing give 4→0 and 6→1.
        final ArrayList<Long> subfoldersIds = new ArrayList<>(reorderSubfoldersInGroupIF.getSubfoldersIdsInGroup());
        final boolean foldersReorderedManually = reorderSubfoldersInGroupIF.isListReorderedManually();

        final ArrayList<MediaFolder> folders = new ArrayList<>();
        if (!subfoldersIds.isEmpty()) {
            int orderId = 0;
            for (final long subfolderId : subfoldersIds) {
                MediaFolder mediaFolder = getFolder(context, subfolderId);
                if (mediaFolder == null) {
                    GAT.SendExceptionEvent(new Exception("Detected null folder for folderId=" + subfolderId));
                    continue;
                }
                // Flags are reset before setting the order, so orderIdChanged afterwards reflects
                // only this reorder. reorderSubfoldersInGroup uses that flag to pick the folders
                // it writes.
                mediaFolder.resetChangedFlags();
                mediaFolder.setOrderId(orderId++);
                if (foldersReorderedManually) {
                    mediaFolder.setOrderIdFromRearrangeToOrderId();
                }
                folders.add(mediaFolder);
            }
        }

        return reorderSubfoldersInGroup(context, parentFolder, folders, foldersReorderedManually);
    }

    @Override public Uri apiActionGenerateMediaThumbnailAndFetchItsUri(Context context, MediaItem mediaItem) {
        // Regenerates the thumbnail and returns its read URI, or null without a thumbnails
        // manager.
        return generateMediaThumbnail(context, mediaItem);
    }

    @Override public SyncResultIF apiActionSyncFolderWithFileSystem(Context context, SyncFolderWithFileSystemIF syncFolderWithFileSystemIF, ProgressTracker progressTracker) {
        // An invalid id, or a folder that cannot be resolved, gives a failed SyncResultIF without
        // touching the file system.
        if (!DBItem.isValidItemId(syncFolderWithFileSystemIF.getId())) {
            return new SyncResultIF(false);
        }
        final AbstractFile abstractFile = getFolder(context, syncFolderWithFileSystemIF.getId());
        if (abstractFile == null) {
            return new SyncResultIF(false);
        }

        return syncFolderWithFileSystem(context, (MediaFolder)abstractFile, progressTracker);
    }

    @Override public SyncResultIF apiActionSyncLocationWithFileSystem(Context context, ProgressTracker progressTracker) {
        if (dbManager == null) {
            return new SyncResultIF(false);
        }

        // Syncs the whole location, starting at the database root.
        return syncFolderWithFileSystem(context, dbManager.root(), progressTracker);
    }

    @Override public void apiActionPutFolderToCacheToSpeedUpSubsequentOperations(Context context, long folderId) {
        // The result is discarded; only the lookup's effect on the managers matters.
        getFolder(context, folderId);
    }

    @Override public void apiActionPutFilesOfFolderToCacheToSpeedUpSubsequentOperations(Context context, long folderId) {
        if (fileManager() == null) {
            return;
        }
        final MediaFolder folder = getFolder(context, folderId);
        if (folder != null) {
            fileManager().putFilesOfFolderToCacheToSpeedUpSubsequentOperations(folder);
        }
    }

    @Override public void apiActionProcessImageForTextRecognition(Context context, long mediaItemId, boolean immediateOrBackground) {
        // The item is read through the database-only view, and a missing id does nothing. With
        // immediateOrBackground true, the work is only queued.
        MediaItem mediaItem = apiGetSingleMediaItem(context, new ExistingDBItemIF(mediaItemId));
        if (mediaItem != null) {
            processImageForTextRecognition(context, mediaItem, immediateOrBackground);
        }
    }

    @Override public void apiActionProcessImageForTextRecognitionWithLowPriority(Context context, long mediaItemId) {
        processImageForTextRecognitionWithLowPriority(context, mediaItemId);
    }

    @Override public void apiActionProcessImageForMotionPhotoRecognition(Context context, long mediaItemId, MotionPhotoRecognizerHelper.MotionPhotoNotifier notifier, boolean immediateOrBackground) {
        MediaItem mediaItem = apiGetSingleMediaItem(context, new ExistingDBItemIF(mediaItemId));
        if (mediaItem != null) {
            processImageForMotionPhotoRecognition(context, mediaItem, immediateOrBackground, notifier);
        }
    }

    @Override public void apiActionProcessImageForReverseGeocoding(Context context, long mediaItemId, boolean immediateOrBackground) {
        MediaItem mediaItem = apiGetSingleMediaItem(context, new ExistingDBItemIF(mediaItemId));
        if (mediaItem != null) {
            processImageForReverseGeoCoding(context, mediaItem, immediateOrBackground);
        }
    }

    @Override public List<MediaFolder> apiGetAllDirectSubfoldersOfRoot(Context context) {
        if (dbManager == null) {
            return null;
        }
        // Reads through the database-only view, so the subfolders carry no file, thumbnail or
        // metadata details. Null means there is no database manager or no root.
        Location location = onDB();
        MediaFolder root = dbManager.root();
        if (root == null) {
            return null;
        }
        return location.getAllDirectSubfoldersOfGroup(context, root);
    }

    @Override public List<MediaFolder> apiGetAllDirectSubfoldersOfGroup(Context context, long groupId) {
        if (dbManager != null) {
            Location location = onDB();
            MediaFolder group = location.getFolder(context, groupId);
            if (group == null) {
                return null;
            }
            return location.getAllDirectSubfoldersOfGroup(context, group);
        }
        return null;
    }

    @Override public List<MediaFolder> apiGetDirectSubfoldersOfGroupForGroupPreview(Context context, long folderId) {
        return dbManager == null ? null : onDB().getDirectSubfoldersOfGroupForGroupPreview(context, folderId);
    }

    @Override public ArrayList<MediaFolder> apiGetAllSubGroupsOfGroup(Context context, long groupId) {
        if (dbManager != null) {
            Location location = onDB();
            MediaFolder group = location.getFolder(context, groupId);
            if (group == null) {
                return null;
            }
            return location.getAllSubGroupsOfGroup(context, group);
        }
        return null;
    }

    @Override public List<MediaItem> apiGetMediaItemList(Context context, DBItemsList dbItemsList) {
        return dbManager == null ? null : onDB().getMediaItemList(context, dbItemsList.getDBItems());
    }

    @Override public MediaItem apiGetSingleMediaItem(Context context, ExistingDBItemIF id) {
        return dbManager == null ? null : onDB().getSingleMediaItem(context, id);
    }

    @Override public MediaItem apiGetSingleMediaItemByUri(Context context, Uri uriOfMedia) {
        return null;
    }

    @Override public BlockOfObjectsToTraverse<MediaItem> apiGetAllMediaItemsInLocationBlockWise(Context context, long mediaItemId) {
        return dbManager == null ? null : onDB().getAllMediaItemsInLocationBlockWise(context, mediaItemId);
    }

    @Override public List<MediaItem> apiGetAllMediaItemsInLocation(Context context) {
        return dbManager == null ? null : onDB().getAllMediaItemsInLocation(context);
    }

    @Override public List<MediaItem> apiGetAllMediaItemsInLocationWithFilter(Context context, MediaItemFilterIF mediaItemFilterIF) {
        return dbManager == null ? null : onDB().getAllMediaItemsInLocationWithFilter(context, mediaItemFilterIF);
    }

    @Override public List<MediaItem> apiGetAllDeletedMediaItemsInLocationWithFilter(Context context, MediaItemFilterIF mediaItemFilterIF) {
        return dbManager == null ? null : onDB().getAllDeletedMediaItemsInLocationWithFilter(context, mediaItemFilterIF);
    }

    @Override public List<MediaFolder> apiGetAllFoldersInLocation(Context context) {
        return dbManager == null ? null : onDB().getAllFoldersInLocation(context);
    }

    @Override public List<Tag> apiGetAllUniqueTagsInLocation(Context context) {
        return dbManager == null ? null : onDB().getAllUniqueTagsInLocation(context);
    }

    @Override public List<Tag> apiGetAllUniqueTagsInLocationAndString(Context context, String search) {
        return dbManager == null ? null : onDB().getAllUniqueTagsInLocationAndString(context, search);
    }

    @Override public int apiGetCountOfMediaItemsInFolder(Context context, long folderId) {
        // filterState -1 is the same value getFolderStats uses for the total item count.
        return dbManager == null ? 0 : onDB().getCountOfMediaItemsInFolder(context, folderId, -1);
    }

    @Override public MediaFolderStats apiGetFolderStats(Context context, long folderId) {
        return dbManager == null ? null : onDB().getFolderStats(context, folderId);
    }

    @Override public MediaItemSize apiGetSizeOfLocation(Context context) {
        return getSizeOfLocation(context);
    }

    @Override public MediaItem apiGetFirstMediaItemOfSimpleFolder(Context context, long folderId) {
        return dbManager == null ? null : onDB().getFirstMediaItemOfSimpleFolder(context, apiGetFolder(context, folderId));
    }

    @Override public List<MediaItem> apiGetAllMediaItemsOfSimpleFolder(Context context, long folderId) {
        return apiGetAllMediaItemsOfSimpleFolder(context, apiGetFolder(context, folderId));
    }

    @Override public List<MediaItem> apiGetAllMediaItemsOfSimpleFolder(Context context, MediaFolder folder) {
        return dbManager == null ? null : onDB().getAllMediaItemsInFolder(context, folder);
    }

    @Override public MediaFolder apiGetFolder(Context context, long folderId) {
        // An invalid id returns null without a lookup; a valid id that resolves to nothing is
        // reported before null is returned.
        if (dbManager == null || !MediaFolder.isValidItemId(folderId)) {
            return null;
        }

        MediaFolder result = onDB().getFolder(context, folderId);
        if (result == null) {
            GAT.SendExceptionEvent(new Exception("Detected null result from getFolder() for id " + folderId));
        }

        return result;
    }

    @Override public MediaFolder apiGetFolder(Context context, String name, long parentId) {
        return dbManager == null ? null : onDB().getFolder(context, name, parentId);
    }

    @Override public MediaDataSource.MediaItemFilterCursor apiGetIdOfNextMediaItemFromFilter(Context context, MediaItemFilterIF mediaItemFilterIF) {
        // Without a database manager an empty cursor is returned instead of null.
        return dbManager == null ? new MediaDataSource.MediaItemFilterCursor() : dbManager.getIdOfNextMediaItemFromFilter(context, mediaItemFilterIF);
    }

    @Override public MediaDataSource.MediaFolderFilterCursor apiGetIdOfNextMediaFolderFromFilter(Context context, MediaFolderFilterIF mediaFolderFilterIF) {
        return dbManager == null ? new MediaDataSource.MediaFolderFilterCursor() : dbManager.getIdOfNextMediaFolderFromFilter(context, mediaFolderFilterIF);
    }

    @Override public PathForDisplay apiFetchRootFolderPathForDisplay(Context context) {
        return fileManager == null ? null : fileManager.root().getPathForDisplay(context);
    }

    @Override public PathForDisplay apiFetchFolderPathForDisplay(Context context, long folderId) {
        // The folder is resolved through the database and file managers only, which supplies its
        // linked folder file for the display path.
        return dbManager == null || fileManager == null || context == null ?
                null : getFolderPathForDisplay(context, on(0b0000_0011).getFolder(context, folderId));
    }

    @Override public Uri apiFetchReadAccessUriOfMediaThumbnailFile(Context context, MediaItem mediaItem) {
        return thumbnailsManager == null ? null : thumbnailsManager.fetchReadAccessUriOfMediaThumbnailFile(context, mediaItem);
    }

    @Override public Uri apiFetchWriteAccessUriOfMediaThumbnailFile(Context context, MediaItem mediaItem) {
        return thumbnailsManager == null ? null : thumbnailsManager.fetchWriteAccessUriOfMediaThumbnailFile(mediaItem);
    }

    @Override public Uri apiFetchReadAccessUriOfMediaFileForViewingOnScreen(Context context, MediaItem mediaItem) {
        // Viewing on screen uses the same read URI as analysing, editing, sharing and exporting.
        return apiFetchReadAccessUriOfMediaFileForAnalyzingEditingSharingExporting(context, mediaItem);
    }

    @Override public Uri apiFetchWriteAccessUriOfMediaFileForViewingOnScreen(Context context, MediaItem mediaItem) {
        return apiFetchWriteAccessUriOfMediaFileForEditingSharingExporting(context, mediaItem);
    }

    @Override public Uri apiFetchReadAccessUriOfMediaFileForAnalyzingEditingSharingExporting(Context context, MediaItem mediaItem) {
        if (dbManager == null || fileManager == null || context == null || mediaItem == null) {
            return null;
        }
        // The parent folder is resolved through the database and file managers only, so the file
        // manager receives a folder with its linked stored file. A missing context, item or
        // manager returns null.
        MediaFolder folder = on(0b0000_0011).getFolder(context, mediaItem.getParentId());

        return fileManager.fetchReadAccessUriOfMediaPreviewFile(context, folder, mediaItem);
    }

    @Override public Uri apiFetchWriteAccessUriOfMediaFileForEditingSharingExporting(Context context, MediaItem mediaItem) {
        if (dbManager == null || fileManager == null || context == null || mediaItem == null) {
            return null;
        }
        MediaFolder folder = on(0b0000_0011).getFolder(context, mediaItem.getParentId());

        return fileManager.fetchWriteAccessUriOfMediaPreviewFile(context, folder, mediaItem);
    }

    /**
     * Returns null for a null context; otherwise the first item of the single group built for the
     * id.
     */
    protected MediaItem getSingleMediaItem(Context context, ExistingDBItemIF id) {
        final ArrayList<ExistingDBItemIF> idList = new ArrayList<>();
        idList.add(id);

        final Map<MediaFolder, ArrayList<MediaItem>> mediaItemListByFolder = getMediaItemListByFolder(context, idList);
        if (mediaItemListByFolder.isEmpty()) {
            return null;
        }

        Iterator<Map.Entry<MediaFolder, ArrayList<MediaItem>>> entriesIterator = mediaItemListByFolder.entrySet().iterator();
        return entriesIterator.hasNext() ? entriesIterator.next().getValue().get(0) : null;
    }

    protected MediaFolderStats getFolderStats(Context context, long folderId) {
        MediaFolderStats stats = new MediaFolderStats();
        // For an invalid id every count stays at its default. The item count uses filterState -1
        // and the video count uses 2, and setPhotosInFolderCount is called after both are stored.
        // The folder count covers all descendants found by getAllSubfoldersOfGroup; it keeps its
        // default for a simple folder, because that call returns null.
        if (DBItem.isValidItemId(folderId)) {
            stats.setItemsInFolderCount(getCountOfMediaItemsInFolder(context, folderId, -1));
            stats.setVideosInFolderCount(getCountOfMediaItemsInFolder(context, folderId, 2));
            stats.setPhotosInFolderCount();
            stats.setMediaItemSize(getSizeOfMediaItemsInFolder(context, folderId));
            MediaFolder folder = getFolder(context, folderId);
            if (folder != null) {
                List<MediaFolder> subfolderList = getAllSubfoldersOfGroup(context, folder);
                if (subfolderList != null) {
                    stats.setFoldersInFolderCount(subfolderList.size());
                }
            }
        }

        return stats;
    }

    protected int getCountOfMediaItemsInFolder(Context context, long folderId, int filterState) {
        if (dbManager != null) {
            // The folder is read from the database only and then counted recursively; a missing
            // database manager or folder gives 0.
            MediaFolder folder = fromDB().getFolder(context, folderId);
            if (folder != null) {
                return getCountOfMediaItemsInFolder(context, folder, filterState);
            }
        }
        return 0;
    }

    protected int getCountOfMediaItemsInFolder(Context context, MediaFolder folder, int filterState) {
        if (dbManager == null || folder == null) {
            return 0;
        }

        // A simple folder is counted by the database. A group is the sum over its direct
        // subfolders, recursing into nested groups; for example, a group holding simple folders of
        // 3 and 4 items plus an empty group gives 7. Subfolders are listed through this instance's
        // managers.
        if (folder.isSimpleFolder()) {
            return dbManager.getCountOfMediaItemsInSimpleFolder(context, folder.getId(), filterState);
        }

        final List<MediaFolder> subfolderList = getAllDirectSubfoldersOfGroup(context, folder);
        if ((subfolderList != null) && !subfolderList.isEmpty()) {
            int count = 0;
            for (MediaFolder subfolder : subfolderList) {
                count += getCountOfMediaItemsInFolder(context, subfolder, filterState);
            }
            return count;
        }
        return 0;
    }

    protected MediaItemSize getSizeOfLocation(Context context) {
        MediaItemSize result = new MediaItemSize();
        if (dbManager != null) {
            // The size is summed over the whole tree from the database root, then
            // result.divideByInt(10) of that sum is added on top. Without a database manager an
            // empty MediaItemSize is returned.
            result.add(getSizeOfMediaItemsInFolder(context, dbManager.root()));
            result.add(result.divideByInt(10));
        }
        return result;
    }

    protected MediaItemSize getSizeOfMediaItemsInFolder(Context context, long folderId) {
        if (dbManager != null) {
            MediaFolder folder = fromDB().getFolder(context, folderId);
            if (folder != null) {
                return getSizeOfMediaItemsInFolder(context, folder);
            }
        }
        return new MediaItemSize();
    }

    protected MediaItemSize getSizeOfMediaItemsInFolder(Context context, MediaFolder folder) {
        MediaItemSize result = new MediaItemSize();
        if (dbManager == null || folder == null) {
            return result;
        }

        // Recurses like getCountOfMediaItemsInFolder: simple folders take their size from the
        // database, and groups add up their direct subfolders.
        if (folder.isSimpleFolder()) {
            return dbManager.getSizeOfMediaItemsInSimpleFolder(context, folder.getId());
        }

        final List<MediaFolder> subfolderList = getAllDirectSubfoldersOfGroup(context, folder);
        if ((subfolderList != null) && !subfolderList.isEmpty()) {
            for (MediaFolder subfolder : subfolderList) {
                result.add(getSizeOfMediaItemsInFolder(context, subfolder));
            }
        }
        return result;
    }

    protected List<Tag> getAllUniqueTagsInLocation(Context context) {
        return dbManager == null ? null : dbManager.getAllUniqueTagsInLocation(context);
    }

    protected List<Tag> getAllUniqueTagsInLocationAndString(Context context, String filter) {
        return dbManager == null ? null : dbManager.getAllUniqueTagsInLocationAndString(context, filter);
    }

    protected List<MediaFolder> getAllFoldersInLocation(Context context) {
        if (dbManager == null) {
            return null;
        }
        // Lists every descendant of the root in pre-order; the root itself is not included.
        return getAllSubfoldersOfGroup(context, dbManager.root());
    }

    protected BlockOfObjectsToTraverse<MediaItem> getAllMediaItemsInLocationBlockWise(Context context, long pivotId) {
        return getAllMediaItemsInLocationBlockWise(context, new MediaItemFilterIF(0, pivotId));
    }

    protected BlockOfObjectsToTraverse<MediaItem> getAllMediaItemsInLocationBlockWise(Context context, MediaItemFilterIF mediaItemFilterIF) {
        return ((context == null) || (dbManager == null)) ? null : dbManager.getAllMediaItemsInLocationBlockWise(context, mediaItemFilterIF);
    }

    protected List<MediaItem> getAllMediaItemsInLocation(Context context) {
        return getAllMediaItemsInLocationWithFilter(context, new MediaItemFilterIF(0));
    }

    protected List<MediaItem> getAllMediaItemsInLocationWithFilter(Context context, MediaItemFilterIF mediaItemFilterIF) {
        if ((context == null) || (dbManager == null)) {
            return null;
        }
        // Walks every folder under the root and reads items only from simple folders; groups are
        // skipped because their items sit in their simple subfolders. An empty filter takes each
        // folder's list as is; otherwise each item is checked with matches.
        List<MediaFolder> folderList = getAllSubfoldersOfGroup(context, dbManager.root());
        if (folderList == null) {
            return null;
        }
        List<MediaItem> result = new ArrayList<>();
        if (!folderList.isEmpty()) {
            for (MediaFolder folderCandidate : folderList) {
                if (folderCandidate == null) { continue; }
                if (folderCandidate.isSimpleFolder()) {
                    List<MediaItem> mediaItems = dbManager.getMediaItemList(context, folderCandidate, null);
                    if ((mediaItems != null) && !mediaItems.isEmpty()) {
                        if (mediaItemFilterIF.isEmpty()) {
                            result.addAll(mediaItems);
                        } else {
                            for (MediaItem item : mediaItems) {
                                if (item == null) { continue; }
                                if (item.matches(mediaItemFilterIF)) {
                                    result.add(item);
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    protected List<MediaItem> getAllDeletedMediaItemsInLocationWithFilter(Context context, MediaItemFilterIF mediaItemFilterIF) {
        if ((context == null) || (dbManager == null)) {
            return null;
        }
        List<MediaItem> result = dbManager.getAllDeletedMediaItemsInDB(context);
        // With a null or empty filter, the database list is returned as is, and it may be null.
        if ((result == null) || mediaItemFilterIF == null || mediaItemFilterIF.isEmpty()) {
            return result;
        }
        List<MediaItem> result2 = new ArrayList<>();
        for (MediaItem item : result) {
            if (item == null) { continue; }
            if (item.matches(mediaItemFilterIF)) {
                result2.add(item);
            }
        }
        return result2;
    }

    protected List<Long> getIdsOfAllDeletedMediaItemsInLocation(Context context) {
        if ((context == null) || (dbManager == null)) {
            return null;
        }
        return dbManager.getIdsOfAllDeletedMediaItemsInDB(context);
    }

    public MediaItem setMediaItemFavorite(Context context, MediaFolder folder, MediaItem mediaItem) {
        // A null context or item skips all writes. The database, file and thumbnails writes finish
        // before the item is returned, while the metadata write runs asynchronously.
        if ((context != null) && (mediaItem != null)) {
            if (dbManager != null) {
                dbManager.setMediaItemFavorite(context, folder, mediaItem);
            }
            if (fileManager != null) {
                fileManager.setMediaItemFavorite(context, folder, mediaItem);
            }
            if (thumbnailsManager != null) {
                thumbnailsManager.setMediaItemFavorite(context, folder, mediaItem);
            }
            if (metadataManager != null) {
                runAsync(() -> metadataManager.setMediaItemFavorite(context, folder, mediaItem));
            }
        }
        return mediaItem;
    }

    protected MediaItem setMediaItemCaption(Context context, MediaFolder folder, MediaItem mediaItem) {
        if ((context != null) && (mediaItem != null)) {
            if (dbManager != null) {
                dbManager.setMediaItemCaption(context, folder, mediaItem);
            }
            if (fileManager != null) {
                fileManager.setMediaItemCaption(context, folder, mediaItem);
                // Writing the caption through the file manager can change the item's size. The
                // database size is updated only when sizeChanged reports it and a database manager
                // exists.
                if (mediaItem.sizeChanged() && (dbManager != null)) {
                    dbManager.setMediaItemSize(context, folder, mediaItem);
                }
            }
            if (thumbnailsManager != null) {
                thumbnailsManager.setMediaItemCaption(context, folder, mediaItem);
            }
            if (metadataManager != null) {
                runAsync(() -> metadataManager.setMediaItemCaption(context, folder, mediaItem));
            }
        }
        return mediaItem;
    }

    protected MediaItem setMediaItemLocaleAddress(Context context, MediaFolder folder, MediaItem mediaItem) {
        if ((context != null) && (mediaItem != null)) {
            if (dbManager != null) {
                dbManager.setMediaItemLocaleAddress(context, folder, mediaItem);
            }
            if (fileManager != null) {
                fileManager.setMediaItemLocaleAddress(context, folder, mediaItem);
            }
            if (thumbnailsManager != null) {
                thumbnailsManager.setMediaItemLocaleAddress(context, folder, mediaItem);
            }
            if (metadataManager != null) {
                runAsync(() -> metadataManager.setMediaItemLocaleAddress(context, folder, mediaItem));
            }
        }
        return mediaItem;
    }

    protected MediaItem setMediaItemRecognizedText(Context context, MediaFolder folder, MediaItem mediaItem) {
        if ((context != null) && (mediaItem != null)) {
            if (dbManager != null) {
                dbManager.setMediaItemRecognizedText(context, folder, mediaItem);
            }
            if (fileManager != null) {
                fileManager.setMediaItemRecognizedText(context, folder, mediaItem);
            }
            if (thumbnailsManager != null) {
                thumbnailsManager.setMediaItemRecognizedText(context, folder, mediaItem);
            }
            if (metadataManager != null) {
                runAsync(() -> metadataManager.setMediaItemRecognizedText(context, folder, mediaItem));
            }
        }
        return mediaItem;
    }

    protected MediaItem setMediaItemOrientation(Context context, MediaFolder folder, MediaItem mediaItem) {
        if ((context != null) && (mediaItem != null)) {
            if (dbManager != null) {
                dbManager.setMediaItemOrientation(context, folder, mediaItem);
            }
            if (fileManager != null) {
                fileManager.setMediaItemOrientation(context, folder, mediaItem);
            }
            if (thumbnailsManager != null) {
                thumbnailsManager.setMediaItemOrientation(context, folder, mediaItem);
            }
            if (metadataManager != null) {
                runAsync(() -> metadataManager.setMediaItemOrientation(context, folder, mediaItem));
            }
        }
        return mediaItem;
    }

    protected MediaItem setVideoDuration(Context context, MediaFolder folder, MediaItem mediaItem) {
        if ((context != null) && (mediaItem != null)) {
            if (dbManager != null) {
                dbManager.setVideoDuration(context, folder, mediaItem);
            }
            if (fileManager != null) {
                fileManager.setVideoDuration(context, folder, mediaItem);
            }
            if (thumbnailsManager != null) {
                thumbnailsManager.setVideoDuration(context, folder, mediaItem);
            }
            if (metadataManager != null) {
                runAsync(() -> metadataManager.setVideoDuration(context, folder, mediaItem));
            }
        }
        return mediaItem;
    }

    protected MediaItem setMediaItemAsMotionPhoto(Context context, MediaFolder folder, MediaItem mediaItem) {
        // Same layering as the other setters: database, file and thumbnails in turn, then metadata
        // asynchronously.
        if ((context != null) && (mediaItem != null)) {
            if (dbManager != null) {
                dbManager.setMediaItemAsMotionPhoto(context, folder, mediaItem);
            }
            if (fileManager != null) {
                fileManager.setMediaItemAsMotionPhoto(context, folder, mediaItem);
            }
            if (thumbnailsManager != null) {
                thumbnailsManager.setMediaItemAsMotionPhoto(context, folder, mediaItem);
            }
            if (metadataManager != null) {
                runAsync(() -> metadataManager.setMediaItemAsMotionPhoto(context, folder, mediaItem));
            }
        }
        return mediaItem;
    }

    protected List<MediaItem> reorderMediaItemsInSimpleFolder(Context context, MediaFolder folder, List<MediaItem> mediaItems, boolean listReorderedManually) {
        if ((context == null) || (folder == null) || (mediaItems == null) || mediaItems.isEmpty()) {
            return mediaItems;
        }

        // Only items with a valid id whose order id changed are handed to the managers. The list
        // may be empty and the managers are still called; the full input list is returned.
        final ArrayList<MediaItem> changedItems = new ArrayList<>();
        for (final MediaItem mediaItem : mediaItems) {
            if ((mediaItem != null) && mediaItem.hasValidId() && mediaItem.orderIdChanged()) {
                changedItems.add(mediaItem);
            }
        }

        if (dbManager != null) {
            dbManager.reorderMediaItemsInFolder(context, folder, changedItems, listReorderedManually);
        }
        if (fileManager != null) {
            fileManager.reorderMediaItemsInFolder(context, folder, changedItems, listReorderedManually);
        }
        if (thumbnailsManager != null) {
            thumbnailsManager.reorderMediaItemsInFolder(context, folder, changedItems, listReorderedManually);
        }
        if (metadataManager != null) {
            runAsync(() -> metadataManager.reorderMediaItemsInFolder(context, folder, changedItems, listReorderedManually));
        }

        return mediaItems;
    }

    protected List<MediaFolder> reorderSubfoldersInGroup(Context context, MediaFolder group, List<MediaFolder> subfolders, boolean listReorderedManually) {
        if ((context == null) || (group == null) || (subfolders == null) || subfolders.isEmpty()) {
            return subfolders;
        }

        // Same filtering as reorderMediaItemsInSimpleFolder, applied to subfolders.
        final ArrayList<MediaFolder> changedSubfolders = new ArrayList<>();
        for (final MediaFolder subfolder : subfolders) {
            if ((subfolder != null) && subfolder.hasValidId() && subfolder.orderIdChanged()) {
                changedSubfolders.add(subfolder);
            }
        }

        if (dbManager != null) {
            dbManager.reorderSubfoldersInGroup(context, group, changedSubfolders, listReorderedManually);
        }
        if (fileManager != null) {
            fileManager.reorderSubfoldersInGroup(context, group, changedSubfolders, listReorderedManually);
        }
        if (thumbnailsManager != null) {
            thumbnailsManager.reorderSubfoldersInGroup(context, group, changedSubfolders, listReorderedManually);
        }
        if (metadataManager != null) {
            runAsync(() -> metadataManager.reorderSubfoldersInGroup(context, group, changedSubfolders, listReorderedManually));
        }

        return subfolders;
    }

    protected boolean isThumbnailFilenameInUse(Context context, String thumbName) {
        // False for a null context, name or database manager; only the database decides.
        return (context != null) && (thumbName != null) && (dbManager != null) && dbManager.isThumbnailFilenameInUse(context, thumbName);
    }

    protected MediaFolder syncSubTreeNamesInDBWithFileSystem(Context context, MediaFolder folder) {
        if ((dbManager == null) || (fileManager == null) || (folder == null) || !folder.hasValidId()) {
            return null;
        }

        // Only simple folders get their name synced. A group is not renamed itself; its direct
        // subfolders from the database are recursed into. Returns null for a missing manager or an
        // invalid id.
        if (folder.isSimpleFolder()) {
            return syncFolderNameInDBWithFileSystem(context, folder);
        }

        List<MediaFolder> folderList = dbManager.getDirectSubfolderList(context, folder.getId());
        if ((folderList == null) || folderList.isEmpty()) {
            return folder;
        }
        for (MediaFolder mediaFolder : folderList) {
            if (mediaFolder != null) {
                syncSubTreeNamesInDBWithFileSystem(context, mediaFolder);
            }
        }

        return folder;
    }

    protected MediaFolder syncFolderNameInDBWithFileSystem(Context context, MediaFolder folderInDB) {
        if ((dbManager == null) || (fileManager == null) || (folderInDB == null) || !folderInDB.hasValidId()) {
            return null;
        }
        StoredFile folderFile = folderInDB.getLinkedStoredFile(Folder);
        // When the folder has no linked folder file, it is read again through every manager to
        // obtain one; a folder that still has none returns null.
        if (folderFile == null) {
            folderInDB = getFolder(context, folderInDB);
            folderFile = folderInDB.getLinkedStoredFile(Folder);
        }
        if ((folderFile == null) || folderFile.isNull()) {
            return null;
        }

        String oldName = folderInDB.getName();
        String newName = folderFile.getName();
        // The stored name follows the file system name, and both name columns are updated
        // together.
        if ((oldName == null) || !oldName.equals(newName)) {
            folderInDB.setName(newName);
            String columnName = "nameReal" + "," + "name";
            dbManager.updateFolderInDB(context, folderInDB, columnName);
        }

        // A name that is percent-encoded UTF-8 without stray percent signs is renamed to its
        // decoded form, for example "Caf%C3%A9" to "Café", and the renamed folder is returned.
        if (Utils.StringMatchesUTF8PercentageHexPattern(newName) && (!Utils.ContainsUnEncodedPercentageCharacter(newName))) {
            // we have to rename the folder with the decoded name
            MediaFolder request = new MediaFolder(0);
            String decoded = Utils.WrapperForUriDecode(newName);
            request.setName(decoded);
            return renameFolder(context, folderInDB, request);
        }

        return folderInDB;
    }

    private PathForDisplay getFolderPathForDisplay(Context context, MediaFolder folder) {
        if ((context == null) || (folder == null)) {
            return null;
        }
        StoredFile folderFile = folder.getLinkedStoredFile(Folder);
        // Returns null when the folder has no linked folder file.
        return ((folderFile == null) || folderFile.isNull()) ? null : folderFile.getPathForDisplay(context);
    }

    protected MediaFolder deleteFolder(Context context, MediaFolder folder, boolean onlyInFileManager) {
        return deleteFolder(context, folder, onlyInFileManager, false);
    }

    protected MediaFolder deleteFolder(Context context, MediaFolder folder, boolean onlyInFileManager, boolean force) {
        if ((context == null) || (folder == null)) {
            return null;
        }

        // Post-order walk with an explicit stack. A group is pushed back with childrenProcessed
        // true before its children, so the children are removed first and the group last. For a
        // group G holding A and B, the pops are G, A, B, then G again, which calls
        // deleteFolderItself(G). Items are deleted through loc2, which lacks the metadata manager;
        // lists are read through loc1, which reports no progress.
        final Location loc1 = withoutProgressListener();
        final Location loc2 = except(0b0000_1000);

        final Deque<FolderVisit> stack = new ArrayDeque<>();
        final Set<Long> visitedIds = new HashSet<>();
        stack.push(new FolderVisit(folder, false));

        while (!stack.isEmpty()) {
            final FolderVisit visit = stack.pop();
            final MediaFolder currentFolder = visit.folder();
            if (currentFolder == null) {
                continue;
            }

            if (visit.childrenProcessed()) {
                deleteFolderItself(context, currentFolder, onlyInFileManager);
                continue;
            }

            // A valid id is processed once even if it shows up twice; folders without a valid id
            // are not tracked.
            if (currentFolder.hasValidId() && !visitedIds.add(currentFolder.getId())) {
                continue;
            }

            // The action type is set before any manager runs, so every manager sees a Delete.
            currentFolder.lastAction().type = FileActionType.Delete;
            if (currentFolder.isSimpleFolder()) {
                // force is passed on. Unless it is true, the items of this simple folder are moved
                // to the trash bin when that preference is on; the folder itself is removed right
                // after.
                loc2.deleteMediaItems(context,
                        Collections.singletonMap(currentFolder, loc1.getAllMediaItemsInFolder(context, currentFolder)),
                        onlyInFileManager, force);
                deleteFolderItself(context, currentFolder, onlyInFileManager);
                continue;
            }

            stack.push(new FolderVisit(currentFolder, true));
            final List<MediaFolder> subfolderList = loc1.getAllDirectSubfoldersOfGroup(context, currentFolder);
            if ((subfolderList != null) && !subfolderList.isEmpty()) {
                // Children are pushed in reverse so that they pop in list order.
                for (int i = subfolderList.size() - 1; i >= 0; i--) {
                    final MediaFolder subfolder = subfolderList.get(i);
                    if (subfolder != null) {
                        stack.push(new FolderVisit(subfolder, false));
                    }
                }
            }
        }

        return folder;
    }

    private void deleteFolderItself(Context context, MediaFolder folder, boolean onlyInFileManager) {
        // Layers are removed in the order metadata, thumbnails, file, with the database last. With
        // onlyInFileManager the database row is kept.
        final MediaFolder parentFolder = getFolder(context, folder.getParentId());
        if (metadataManager != null) {
            metadataManager.deleteFolder(context, parentFolder, folder);
        }
        if (thumbnailsManager != null) {
            thumbnailsManager.deleteFolder(context, parentFolder, folder);
        }
        if (fileManager != null) {
            fileManager.deleteFolder(context, parentFolder, folder);
        }
        if (!onlyInFileManager && (dbManager != null)) {
            dbManager.deleteFolder(context, parentFolder, folder);
        }
    }

    protected MediaFolder copyLinkedFolderFiles(Context context, MediaFolder sourceFolder, RelativePath destinationRelativePath, StoredFile destinationFolderFile) {
        // Needs a metadata manager and a usable destination folder file; otherwise it returns
        // null. A copy of the source gets the destination path and folder file, and the metadata
        // manager copies the linked files from the source to that copy.
        if ((context == null) || (sourceFolder == null) || (destinationFolderFile == null) || destinationFolderFile.isNull()) {
            return null;
        }
        if (metadataManager == null) {
            return null;
        }

        MediaFolder destinationFolder = sourceFolder.copy();
        destinationFolder.setRelativePath(destinationRelativePath);
        destinationFolder.setLinkedFile(Folder, destinationFolderFile);

        return metadataManager.copyLinkedFolderFiles(context, sourceFolder, destinationFolder);
    }

    protected MediaFolder createEmptyCopyOfExistingFolder(Context context, MediaFolder folder, long folderParentId) {
        if ((context == null) || (folder == null)) {
            return null;
        }

        // With a database manager, the root and an invalid parent id are refused. A copy into the
        // same parent first shifts the later siblings, so the copy sits right after the original.
        if ((dbManager != null) && (dbManager.isRoot(folder) || !DBItem.isValidItemId(folderParentId))) {
            return null;
        }

        MediaFolder copiedFolder = folder.copy();
        copiedFolder.setParentId(folderParentId);
        if (dbManager != null && folder.getParentId() == folderParentId) {
            reorderFoldersAfterFolderDuplication(context, folder, copiedFolder);
        }
        return createFolder(context, copiedFolder);
    }

    private void reorderFoldersAfterFolderDuplication(Context context, MediaFolder folder, MediaFolder copiedFolder) {
        if ((context == null) || (folder == null) || (copiedFolder == null) || (dbManager == null)) {
            return;
        }
        List<MediaFolder> subfolderList = dbManager.getDirectSubfolderList(context, folder.getParentId());
        List<MediaFolder> changedFolders = new ArrayList<>();
        if ((subfolderList != null) && !subfolderList.isEmpty()) {
            // Siblings after the original move up by two and the copy takes the original's order +
            // 1. With siblings at 0 … 5 and the original at 3, order 4 becomes 6 and 5 becomes 7;
            // the copy gets 4 and 5 stays free. The descending sort makes the higher order ids get
            // written first.
            subfolderList.sort(Comparator.comparingInt(MediaFolder::getOrderId).reversed());
            for (MediaFolder mediaFolder : subfolderList) {
                if ((mediaFolder != null) && (mediaFolder.getOrderId() > folder.getOrderId())) {
                    mediaFolder.setOrderId(mediaFolder.getOrderId() + 2);
                    changedFolders.add(mediaFolder);
                    dbManager.updateFolderInDB(context, mediaFolder, "orderID");
                }
            }
        }
        copiedFolder.setOrderId(folder.getOrderId() + 1);
        if (metadataManager != null && !changedFolders.isEmpty()) {
            runAsync(() -> {
                for (MediaFolder mediaFolder : changedFolders) {
                    // The folder is re-read without the database manager, so the lookup starts
                    // from the in-memory folder with its new order id, and only the other layers
                    // add to it.
                    MediaFolder folderToLog = except(0b0000_0001).getFolder(context, mediaFolder);
                    metadataManager.logFolderAction(context, folderToLog, false);
                }
            });
        }
    }

    private MediaFolder moveFolder(Context context, MediaFolder sourceFolder, MediaFolder destinationParentFolder) {
        if ((context == null) || (sourceFolder == null) || (destinationParentFolder == null)) {
            return sourceFolder;
        }

        // Iterative move with an explicit stack. For each folder, a new folder is created under
        // the target parent in FOR_MOVE_OR_RENAME mode, so no database row is inserted, and its
        // linked metadata files are copied. A simple folder's items are moved through loc2, which
        // has only the file manager, and the folder is finalized at once. A group is finalized
        // only after its children, via a second entry with childrenProcessed true. The first
        // folder created is returned, which is the one for sourceFolder when that creation
        // succeeds.
        Location loc1 = withoutProgressListener();
        Location loc2 = on(0b0000_0010);
        Deque<MoveFolderVisit> stack = new ArrayDeque<>();
        MediaFolder resultFolder = null;
        stack.push(new MoveFolderVisit(sourceFolder, destinationParentFolder, false, null, false));

        while (!stack.isEmpty()) {
            MoveFolderVisit visit = stack.pop();
            MediaFolder currentSourceFolder = visit.sourceFolder();
            MediaFolder currentDestinationParent = visit.toParentFolder();
            if ((currentSourceFolder == null) || (currentDestinationParent == null)) {
                continue;
            }

            if (visit.childrenProcessed()) {
                finalizeMovedFolder(context, currentSourceFolder, visit.newFolder(), visit.isRename());
                continue;
            }

            MediaFolder copiedFolder = currentSourceFolder.copyWithNewParentId(currentDestinationParent.getId());
            MediaFolder newFolder = createFolder(context, copiedFolder, CREATE_FOLDER_MODE_FOR_MOVE_OR_RENAME, currentDestinationParent);
            // The copy above already carries the new name. The source takes getLastName() again,
            // and finalizeMovedFolder later deletes that source folder on the file level.
            boolean folderRenameFlag = currentSourceFolder.wasRenamed();
            if (folderRenameFlag) {
                currentSourceFolder.setName(currentSourceFolder.getLastName());
            }

            // If creation fails, this folder and its subtree are skipped and nothing is finalized
            // for them, so the source stays in place.
            if (newFolder == null) {
                continue;
            }
            if (resultFolder == null) {
                resultFolder = newFolder;
            }

            copyLinkedFolderFiles(context, currentSourceFolder, newFolder.getRelativePath(), newFolder.getLinkedStoredFile(Folder));
            if (newFolder.isSimpleFolder()) {
                loc2.moveMediaItems(context,
                        Collections.singletonMap(currentSourceFolder, loc1.getAllMediaItemsInFolder(context, currentSourceFolder)),
                        newFolder);
                finalizeMovedFolder(context, currentSourceFolder, newFolder, folderRenameFlag);
                continue;
            }

            // Children are pushed after this entry, in reverse, so they are handled in list order
            // and this entry pops last.
            stack.push(new MoveFolderVisit(currentSourceFolder, currentDestinationParent, true, newFolder, folderRenameFlag));
            final List<MediaFolder> subfolderList = getAllDirectSubfoldersOfGroup(context, currentSourceFolder);
            if ((subfolderList != null) && !subfolderList.isEmpty()) {
                for (int i = subfolderList.size() - 1; i >= 0; i--) {
                    final MediaFolder subfolder = subfolderList.get(i);
                    if (subfolder != null) {
                        stack.push(new MoveFolderVisit(subfolder, newFolder, false, null, false));
                    }
                }
            }
        }

        return resultFolder;
    }

    private void finalizeMovedFolder(Context context, MediaFolder sourceFolder, MediaFolder newFolder, boolean folderRenameFlag) {
        // Marks success and lets the database manager finalize the move with the rename flag. It
        // then logs the move asynchronously with the old and new parents, deletes the old folder
        // on the file level and drops the new folder from the database cache.
        if (newFolder != null) {
            newFolder.lastAction().result.isSuccess = true;

            if (dbManager != null) {
                dbManager.finalizeFolderMove(context, newFolder, folderRenameFlag);
            }
            if (metadataManager != null) {
                runAsync(() -> {
                    MediaFolder parent = getFolder(context, sourceFolder.getParentId());
                    MediaFolder newParent = getFolder(context, newFolder.getParentId());
                    metadataManager.logFolderMoveAction(context, newFolder, parent, newParent);
                });
            }
            if (fileManager != null) {
                fileManager.deleteFolder(context, null, sourceFolder);
            }
            if (dbManager != null) {
                dbManager.removeFolderFromCache(newFolder.getId());
            }
        }
    }

    private ArrayList<MediaItem> copyMediaItems(Context context, ArrayList<MediaItem> mediaItems, MediaFolder folder) {
        // The Copy action type is set before the managers run. Files are copied before thumbnails
        // and database rows, and the metadata copy runs asynchronously.
        for (MediaItem mediaItem : mediaItems) {
            if (mediaItem != null) {
                mediaItem.lastAction().type = FileActionType.Copy;
            }
        }

        if (fileManager != null) {
            fileManager.copyMediaItems(context, mediaItems, folder);
        }
        if (thumbnailsManager != null) {
            thumbnailsManager.copyMediaItems(context, mediaItems, folder);
        }
        if (dbManager != null) {
            dbManager.copyMediaItems(context, mediaItems, folder);
        }
        if (metadataManager != null) {
            runAsync(() -> metadataManager.copyMediaItems(context, mediaItems, folder));
        }

        return mediaItems;
    }

    protected MediaFolder getTrashBinFolder(Context context) {
        // Without a database manager, null is returned. A missing trash bin row leads to a new
        // ".trashbin" folder under the root, created in NORMAL mode. When an existing row's folder
        // file cannot be found or does not exist, the folder is rebuilt in
        // RECREATE_ON_FILE_SYSTEM_LEVEL mode and the row is kept.
        if (dbManager == null) {
            return null;
        }
        MediaFolder trashBin = dbManager.getTrashBinFolder(context);

        boolean recreated = false;
        if ((trashBin == null) || !trashBin.hasValidId()) {
            // trashbin folder does not exist:
            // it has to be created, with both DBItem and StoredFile
            recreated = true;
            String trashBinFolderName = ".trashbin";
            MediaFolder mediaFolder = MediaFolder.constructNewFolder(new CreateFolderIF(trashBinFolderName, dbManager.root().getId(), ""));
            trashBin = createFolder(context, mediaFolder);
        } else {
            // trashbin folder does exist
            if (fileManager != null) {
                MediaFolder trashBinFile = fileManager.getFolder(context, trashBin);
                StoredFile trashBinStoredFile;
                if ((trashBinFile == null) ||
                        (((trashBinStoredFile = trashBinFile.getLinkedStoredFile(Folder)) == null) || trashBinStoredFile.isNull() || !trashBinStoredFile.exists())) {
                    // the StoredFile of the trashbin folder does not exist: re-create the physical folder
                    recreated = true;
                    trashBin = createFolder(context, trashBin, CREATE_FOLDER_MODE_RECREATE_ON_FILE_SYSTEM_LEVEL, null);
                } else {
                    trashBin = trashBinFile;
                }
            }
        }
        // A freshly created trash bin with an invalid id or another name is reported and deleted,
        // and null is returned, so deleteMediaItems then deletes permanently. An existing trash
        // bin with an odd name is only reported and is still used.
        if ((trashBin != null) && (!trashBin.hasValidId() || !trashBin.getName().equals(".trashbin"))) {
            if (recreated) {
                GAT.SendExceptionEvent(new Exception("Detected creation of trashbin duplicate with id " + trashBin.getId() + " and name '" + trashBin.getName() + "'."));
                deleteFolder(context, trashBin, false);
                return null;
            } else {
                GAT.SendExceptionEvent(new Exception("Detected existence of non-standard named trashbin folder with id " + trashBin.getId() + " and name '" + trashBin.getName() + "'."));
            }
        }
        return trashBin;
    }

    protected ArrayList<MediaItem> deleteMediaItems(Context context, Map<MediaFolder, ArrayList<MediaItem>> mediaItemListFolderMap) {
        return deleteMediaItems(context, mediaItemListFolderMap, false, false);
    }

    protected ArrayList<MediaItem> forceDeleteMediaItems(Context context, Map<MediaFolder, ArrayList<MediaItem>> mediaItemListFolderMap) {
        return deleteMediaItems(context, mediaItemListFolderMap, false, true);
    }

    protected ArrayList<MediaItem> deleteMediaItems(Context context, Map<MediaFolder, ArrayList<MediaItem>> mediaItemListFolderMap, boolean onlyInFileManager, boolean force) {
        if ((context == null) || (mediaItemListFolderMap == null) || mediaItemListFolderMap.isEmpty()) {
            return null;
        }

        Set<MediaFolder> keySet = mediaItemListFolderMap.keySet();
        // Only the first key in the map's iteration order is checked to see whether the items
        // already sit in the trash bin.
        MediaFolder folder = keySet.iterator().next();

        // When the preference is on, force is false and the trash bin is usable, the items are
        // moved there instead of deleted; with onlyInFileManager the move leaves database rows
        // untouched.
        boolean shouldBeMovedToTrashBinFolder = AppConfig.isEnabled(UserPreference.TrashBin) && !(folder != null && folder.isTrashBin()) && !force;
        MediaFolder trashBinFolder = null;
        boolean trashBinFolderExistsAndValid = false;
        boolean trashBinStoredFileExistsAndValid = false;
        if (shouldBeMovedToTrashBinFolder) {
            trashBinFolder = getTrashBinFolder(context);
            trashBinFolderExistsAndValid = (trashBinFolder != null) && trashBinFolder.hasValidId();
            if (trashBinFolderExistsAndValid) {
                StoredFile trashBinFolderFile = trashBinFolder.getLinkedStoredFile(Folder);
                trashBinStoredFileExistsAndValid = (trashBinFolderFile != null) && !trashBinFolderFile.isNull();
            }
        }

        if (shouldBeMovedToTrashBinFolder && trashBinFolderExistsAndValid && trashBinStoredFileExistsAndValid) {
            // items should be deleted and moved to trash bin
            return onlyInFileManager ?
                    except(0b0000_0001).moveMediaItems(context, mediaItemListFolderMap, trashBinFolder) :
                    moveMediaItems(context, mediaItemListFolderMap, trashBinFolder);
        }

        // items should be deleted but NOT moved to trash bin
        final ArrayList<MediaItem> mediaItemList = new ArrayList<>();
        // Every non-null item is marked Delete and collected for the result before any task
        // starts. The result therefore lists the requested items, not the completed deletes.
        mediaItemListFolderMap.forEach((subAbstractFolder, mediaItemArrayList) ->
                mediaItemArrayList.forEach(mediaItem -> {
                    if (mediaItem != null) {
                        mediaItem.lastAction().type = FileActionType.Delete;
                        mediaItemList.add(mediaItem);
                    }
                }));

        // max counts null entries too, and the loop advances progress for each null so the tracker
        // can still reach max; for example, lists of 3 and 2 entries give max 5.
        int max = (int) mediaItemListFolderMap.values().stream().mapToInt(List::size).sum();
        ProgressTracker progressTracker = new ProgressTracker(context, progressListener, max);

        final List<Future<?>> futureList = new ArrayList<>();

        MediaFolder destinationFolder = folder;
        // Per-item tasks are created only when some layer would do work: a file manager, or a
        // database manager not excluded by onlyInFileManager.
        if ((fileManager != null) || (!onlyInFileManager && dbManager != null)) {
            for (Map.Entry<MediaFolder, ArrayList<MediaItem>> mapEntry : mediaItemListFolderMap.entrySet()) {
                if (mapEntry == null) {
                    continue;
                }

                ArrayList<MediaItem> mediaItemArrayList = mapEntry.getValue();
                if ((mediaItemArrayList == null) || mediaItemArrayList.isEmpty()) {
                    continue;
                }

                // A null folder key is replaced by the folder of the first item's parent id.
                destinationFolder = mapEntry.getKey();
                if (destinationFolder == null) {
                    destinationFolder = getFolder(context, mediaItemArrayList.get(0).getParentId());
                }

                for (MediaItem mediaItem : mediaItemArrayList) {
                    if (mediaItem == null) {
                        progressTracker.increaseProgress(1).onProgressUpdate();
                        continue;
                    }
                    final MediaFolder finalDestinationFolder = destinationFolder;
                    // Each item is deleted in its own task on the shared pool, so at most
                    // MAX_PARALLEL run at once. The tasks share progressTracker and set isSuccess
                    // only when the manager calls return.
                    futureList.add(runAsync(() -> {
                        if (fileManager != null) {
                            fileManager.deleteMediaItem(context, finalDestinationFolder, mediaItem);
                        }
                        if (!onlyInFileManager && dbManager != null) {
                            dbManager.deleteMediaItem(context, finalDestinationFolder, mediaItem);
                        }
                        mediaItem.lastAction().result.isSuccess = true;
                        progressTracker.increaseProgress(1).onProgressUpdate();
                    }, executorThreadPool));
                }
            }
        }

        // The metadata manager gets one batch call, which is awaited along with the item tasks.
        // The thumbnails deletion is started with runAsync on its own and is not awaited, so it
        // may still run after the method returns.
        if (metadataManager != null) {
            futureList.add(runAsync(() -> metadataManager.deleteMediaItems(context, mediaItemListFolderMap), executorThreadPool));
        }
        if (thumbnailsManager != null) {
            runAsync(() -> thumbnailsManager.deleteMediaItems(context, mediaItemListFolderMap));
        }

        // Each failure is reported and the wait continues; no exception reaches the caller.
        for (final Future<?> future : futureList) {
            if (future != null) {
                try {
                    future.get();
                } catch (Exception e) {
                    GAT.SendExceptionEvent(e);
                }
            }
        }

        progressTracker.onProgressComplete();
        return mediaItemList;
    }

    private MediaItem deleteMediaItem(Context context, MediaFolder folder, MediaItem mediaItem) {
        // Deletes one item in each layer synchronously, except the thumbnail, which is removed
        // asynchronously. Null inputs return the item unchanged.
        if ((context == null) || (mediaItem == null)) {
            return mediaItem;
        }

        if (mediaItem.lastAction() != null) {
            mediaItem.lastAction().type = FileActionType.Delete;
        }

        if (fileManager != null) {
            fileManager.deleteMediaItem(context, folder, mediaItem);
        }
        if (dbManager != null) {
            dbManager.deleteMediaItem(context, folder, mediaItem);
        }
        if (metadataManager != null) {
            metadataManager.deleteMediaItem(context, folder, mediaItem);
        }
        if (thumbnailsManager != null) {
            runAsync(() -> thumbnailsManager.deleteMediaItem(context, folder, mediaItem));
        }

        return mediaItem;
    }

    protected List<MediaItem> renameMediaItems(Context context, List<RenameMediaItemIF> renameMediaItems) {
        if ((context == null) || (renameMediaItems == null)) {
            return null;
        }

        // Items are loaded grouped by folder, and for each loaded item the first request with the
        // same id supplies the new name. Items that do not load, or whose folder is null, are left
        // out of the result.
        Map<MediaFolder, ArrayList<MediaItem>> mediaItemListByFolder = getMediaItemListByFolder(context, new ArrayList<>(renameMediaItems));

        if (mediaItemListByFolder.isEmpty()) {
            return null;
        }

        final List<MediaItem> renamedMediaItems = new ArrayList<>();
        for (Map.Entry<MediaFolder, ArrayList<MediaItem>> mediaFolderArrayListEntry : mediaItemListByFolder.entrySet()) {
            MediaFolder folder = mediaFolderArrayListEntry.getKey();
            ArrayList<MediaItem> mediaItemArrayList = mediaFolderArrayListEntry.getValue();
            if ((folder == null) || (mediaItemArrayList == null)) {
                continue;
            }
            for (final MediaItem mediaItem : mediaItemArrayList) {
                if (mediaItem != null) {
                    renameMediaItems.stream()
                            .filter(rename -> rename.getId() == mediaItem.getId())
                            .findFirst()
                            .ifPresent(rename -> {
                                mediaItem.setName(rename.getName());
                                renamedMediaItems.add(renameMediaItem(context, folder, mediaItem));
                            });
                }
            }
        }

        return renamedMediaItems;
    }

    protected MediaItem renameMediaItem(Context context, MediaFolder folder, MediaItem mediaItem) {
        // Files are renamed first, then thumbnails and the database row; the metadata update runs
        // asynchronously.
        if (mediaItem != null) {
            mediaItem.lastAction().type = FileActionType.Rename;
        }

        if (fileManager != null) {
            fileManager.renameMediaItem(context, folder, mediaItem);
        }
        if (thumbnailsManager != null) {
            thumbnailsManager.renameMediaItem(context, folder, mediaItem);
        }
        if (dbManager != null) {
            dbManager.renameMediaItem(context, folder, mediaItem);
        }
        if (metadataManager != null) {
            runAsync(() -> metadataManager.renameMediaItem(context, folder, mediaItem));
        }

        return mediaItem;
    }

    private ArrayList<MediaItem> moveMediaItems(Context context, Map<MediaFolder, ArrayList<MediaItem>> mediaItemListFolderMap, MediaFolder folder) {
        // Moves every item of the map into one destination folder, one task per item on the shared
        // pool. Progress, null entries and waiting work as in deleteMediaItems.
        final ArrayList<MediaItem> mediaItemList = new ArrayList<>();
        mediaItemListFolderMap.forEach((subAbstractFolder, mediaItemArrayList) ->
                mediaItemArrayList.forEach(mediaItem -> {
                    if (mediaItem != null) {
                        mediaItem.lastAction().type = FileActionType.Move;
                        mediaItemList.add(mediaItem);
                    }
                }));

        int max = (int) mediaItemListFolderMap.values().stream().mapToInt(List::size).sum();
        ProgressTracker progressTracker = new ProgressTracker(context, progressListener, max);

        final List<Future<?>> futureList = new ArrayList<>();

        if ((fileManager != null) || (dbManager != null)) {
            for (Map.Entry<MediaFolder, ArrayList<MediaItem>> mapEntry : mediaItemListFolderMap.entrySet()) {
                if (mapEntry == null) {
                    continue;
                }

                ArrayList<MediaItem> mediaItemArrayList = mapEntry.getValue();
                if ((mediaItemArrayList == null) || mediaItemArrayList.isEmpty()) {
                    continue;
                }

                for (final MediaItem mediaItem : mediaItemArrayList) {
                    if (mediaItem == null) {
                        progressTracker.increaseProgress(1).onProgressUpdate();
                        continue;
                    }
                    futureList.add(runAsync(() -> {
                        if (fileManager != null) {
                            fileManager.moveMediaItem(context, mediaItem, folder);
                        }
                        if (dbManager != null) {
                            dbManager.moveMediaItem(context, mediaItem, folder);
                        }
                        progressTracker.increaseProgress(1).onProgressUpdate();
                    }, executorThreadPool));
                }
            }
        }

        if (metadataManager != null) {
            // A move into the trash bin is recorded in metadata as a deletion; that is how the
            // trash-bin route of deleteMediaItems shows up in metadata.
            if (folder.isTrashBin()) {
                futureList.add(runAsync(() -> metadataManager.deleteMediaItems(context, mediaItemListFolderMap), executorThreadPool));
            } else {
                futureList.add(runAsync(() -> metadataManager.moveMediaItems(context, mediaItemListFolderMap, folder), executorThreadPool));
            }
        }
        // Unlike in deleteMediaItems, the thumbnails move runs synchronously on the calling thread
        // before the waits.
        if (thumbnailsManager != null) {
            thumbnailsManager.moveMediaItems(context, mediaItemListFolderMap, folder);
        }

        for (final Future<?> future : futureList) {
            if (future != null) {
                try {
                    future.get();
                } catch (Exception e) {
                    GAT.SendExceptionEvent(e);
                }
            }
        }

        progressTracker.onProgressComplete();
        return mediaItemList;
    }

    private Map<MediaFolder, ArrayList<MediaItem>> getFolderMediaMapFromMediaItemList(Context context, ArrayList<MediaItem> mediaItems) {
        if ((mediaItems == null) || mediaItems.isEmpty()) {
            return null;
        }

        final Map<MediaFolder, ArrayList<MediaItem>> mediaItemListByFolder = new HashMap<>();

        // Sorts the caller's list in place by parent id and starts a new group each time the
        // parent changes. For example, items a, b, c with parents 5, 3, 5 become [b, a, c] and
        // give {folder 3: [b], folder 5: [a, c]}. Returns null for a null or empty list.
        mediaItems.sort(Comparator.comparingLong(MediaItem::getParentId));
        long parentId = mediaItems.get(0).getParentId();
        MediaFolder lastMediaFolder = getFolder(context, parentId);
        ArrayList<MediaItem> lastMediaItemArrayList = new ArrayList<>();
        mediaItemListByFolder.put(lastMediaFolder, lastMediaItemArrayList);

        for (final MediaItem mediaItem : mediaItems) {
            if (mediaItem != null) {
                if (mediaItem.getParentId() != parentId) {
                    parentId = mediaItem.getParentId();
                    lastMediaFolder = getFolder(context, parentId);
                    lastMediaItemArrayList = new ArrayList<>();
                    mediaItemListByFolder.put(lastMediaFolder, lastMediaItemArrayList);
                }

                lastMediaItemArrayList.add(mediaItem);
            }
        }

        return mediaItemListByFolder;
    }

    protected ArrayList<MediaItem> ensureDateImportedIsPopulatedForAllMediaItems(Context context) {
        if (dbManager == null) {
            return null;
        }

        // Items without a date imported get their date added copied in, one column update per
        // item, and the metadata manager then logs each folder's batch.
        ArrayList<MediaItem> mediaItems = dbManager.getAllMediaItemsInDBWithoutDateImportedForInitialLoad(context);
        if ((mediaItems != null) && !mediaItems.isEmpty()) {

            for (MediaItem mediaItem : mediaItems) {
                if (mediaItem != null) {
                    mediaItem.setDateImported(mediaItem.getDateAdded());
                    dbManager.updateMediaItemInDbSelectedColumns(context, mediaItem, "dateImported");
                }
            }

            if (metadataManager != null) {
                Map<MediaFolder, ArrayList<MediaItem>> mediaItemListByFolder = getFolderMediaMapFromMediaItemList(context, mediaItems);
                for (Map.Entry<MediaFolder, ArrayList<MediaItem>> mediaFolderArrayListEntry : mediaItemListByFolder.entrySet()) {
                    metadataManager.logMediaActions(context, mediaFolderArrayListEntry.getKey(), mediaFolderArrayListEntry.getValue(), false);
                }
            }
        }

        return mediaItems;
    }

    protected List<MediaItem> ensureThumbnailsOfPhotosTakenWithOwnCameraAreTakenFromRawInsteadFromExif(Context context) {
        if (dbManager == null) {
            return null;
        }

        // Every item advances progress, including skipped ones. Videos are skipped. An image is
        // regenerated only when its read URI resolves and the device check reports that this
        // camera stores wrong EXIF thumbnails.
        List<MediaItem> mediaItems = dbManager.getAllOwnCameraMediaWithThumbnailNotTakenFromRawForCorrection(context);
        if ((mediaItems != null) && !mediaItems.isEmpty()) {

            int max = mediaItems.size();
            ProgressTracker progressTracker = new ProgressTracker(context, progressListener, max);
            for (MediaItem mediaItem : mediaItems) {
                progressTracker.increaseProgress(1).onProgressUpdate();
                if (mediaItem == null) { continue; }
                if (mediaItem.isVideo()) { continue; }
                Uri mediaUri = apiFetchReadAccessUriOfMediaFileForAnalyzingEditingSharingExporting(context, mediaItem);
                if ((mediaUri == null) || !ThumbnailCreatorHelper.cameraOfThisDeviceSavesWrongThumbnailsInExif(context, mediaUri)) { continue; }
                generateMediaThumbnail(context, mediaItem);
            }
            progressTracker.onProgressComplete();
        }

        return mediaItems;
    }

    protected ArrayList<MediaItem> ensureCaptionIsSavedToExifForAllMediaItems(Context context) {
        if (dbManager == null || fileManager == null) {
            return null;
        }

        // Writes each stored caption through the file manager and follows up with the database
        // size when the file size changed, then logs each folder's items.
        ArrayList<MediaItem> mediaItems = dbManager.getAllMediaItemsInDBWithCaptionForInitialLoad(context);
        if ((mediaItems != null) && !mediaItems.isEmpty()) {

            Map<MediaFolder, ArrayList<MediaItem>> mediaItemListByFolder = getFolderMediaMapFromMediaItemList(context, mediaItems);
            for (Map.Entry<MediaFolder, ArrayList<MediaItem>> mediaFolderArrayListEntry : mediaItemListByFolder.entrySet()) {
                MediaFolder parentFolder = mediaFolderArrayListEntry.getKey();
                ArrayList<MediaItem> mediaItemList = mediaFolderArrayListEntry.getValue();
                if ((mediaItemList == null) || mediaItemList.isEmpty()) {
                    continue;
                }
                for (MediaItem mediaItem : mediaItemList) {
                    fileManager.setMediaItemCaption(context, parentFolder, mediaItem);
                    if (mediaItem.sizeChanged() && dbManager != null) {
                        dbManager.setMediaItemSize(context, parentFolder, mediaItem);
                    }
                }
                if (metadataManager != null) {
                    metadataManager.logMediaActions(context, parentFolder, mediaItemList, false);
                }
            }
        }

        return mediaItems;
    }

    protected ArrayList<MediaItem> ensureDateTakenIsSetCorrectlyForAllMediaItems(Context context) {
        if (dbManager == null || fileManager == null) {
            return null;
        }

        // The date taken is recomputed from the media file for every item with a linked media file
        // and written to the database; items without one keep their value.
        ArrayList<MediaItem> mediaItems = dbManager.getAllMediaItemsInDBForDataMigrationsAndMassCorrections(context);
        if ((mediaItems != null) && !mediaItems.isEmpty()) {
            int max = mediaItems.size();
            ProgressTracker progressTracker = new ProgressTracker(context, progressListener, max);

            Map<MediaFolder, ArrayList<MediaItem>> mediaItemListByFolder = getFolderMediaMapFromMediaItemList(context, mediaItems);
            for (Map.Entry<MediaFolder, ArrayList<MediaItem>> mediaFolderArrayListEntry : mediaItemListByFolder.entrySet()) {
                MediaFolder parentFolder = mediaFolderArrayListEntry.getKey();
                ArrayList<MediaItem> mediaItemList = mediaFolderArrayListEntry.getValue();
                if ((mediaItemList == null) || mediaItemList.isEmpty()) {
                    continue;
                }
                for (MediaItem mediaItem : mediaItemList) {
                    progressTracker.increaseProgress(1).onProgressUpdate();
                    if (mediaItem == null) { continue; }
                    StoredFile mediaStoredFile = mediaItem.getLinkedStoredFile(Media);
                    if ((mediaStoredFile != null) && !mediaStoredFile.isNull()) {
                        mediaItem.setDateTakenFromUTCTimeInMilliseconds(UFS.FileDate.getMediaDateTakenOrLastModified(context, mediaStoredFile.getUriForStream()));
                        dbManager.updateMediaItemInDbSelectedColumns(context, mediaItem, "dateTaken");
                    }
                }
                if (metadataManager != null) {
                    metadataManager.logMediaActions(context, parentFolder, mediaItemList, false);
                }
            }
            progressTracker.onProgressComplete();
        }

        return mediaItems;
    }

    protected List<MediaItem> ensureNameAndThumbnailNameAreSetForAllMediaItems(Context context) {
        if (dbManager == null) {
            return null;
        }

        // Empty names and thumbnail names are rebuilt from the file name in the decoded path.
        List<MediaItem> mediaItems = dbManager.getAllMediaItemsInDBForDataMigrationsAndMassCorrections(context);
        if ((mediaItems != null) && !mediaItems.isEmpty()) {
            int max = mediaItems.size();
            ProgressTracker progressTracker = new ProgressTracker(context, progressListener, max);
            for (MediaItem mediaItem : mediaItems) {
                progressTracker.increaseProgress(1).onProgressUpdate();
                if (mediaItem == null) { continue; }
                // changedColumns starts empty, so String.join yields ",name", ",thumbName" or
                // ",name,thumbName". A value that stays empty means nothing was missing, and no
                // update is sent.
                String changedColumns = "";
                if ((mediaItem.getName() == null) || mediaItem.getName().isEmpty()) {
                    mediaItem.setName(Path.GetFilenameFromPath(Utils.WrapperForUriDecode(mediaItem.getPath())));
                    changedColumns = String.join(",", changedColumns, "name");
                }
                if ((mediaItem.getThumbName() == null) || mediaItem.getThumbName().isEmpty()) {
                    mediaItem.setThumbName(Path.GetFilenameFromPath(Utils.WrapperForUriDecode(mediaItem.getThumbPath())));
                    changedColumns = String.join(",", changedColumns, "thumbName");
                }
                if (!changedColumns.isEmpty()) {
                    dbManager.updateMediaItemInDbSelectedColumns(context, mediaItem, changedColumns);
                }
            }
            progressTracker.onProgressComplete();
        }

        return mediaItems;
    }

    protected List<MediaItem> ensureOrderIDForRearrangeIsSetForAllMediaItems(Context context) {
        if (dbManager == null) {
            return null;
        }

        // Applies setOrderIdFromRearrangeToOrderId to every item and writes only the
        // orderIDFromRearrange column.
        List<MediaItem> mediaItems = dbManager.getAllMediaItemsInDBForDataMigrationsAndMassCorrections(context);
        if ((mediaItems != null) && !mediaItems.isEmpty()) {
            int max = mediaItems.size();
            ProgressTracker progressTracker = new ProgressTracker(context, progressListener, max);
            for (MediaItem mediaItem : mediaItems) {
                progressTracker.increaseProgress(1).onProgressUpdate();
                if (mediaItem == null) { continue; }
                mediaItem.setOrderIdFromRearrangeToOrderId();
                dbManager.updateMediaItemInDbSelectedColumns(context, mediaItem, "orderIDFromRearrange");
            }
            progressTracker.onProgressComplete();
        }

        return mediaItems;
    }

    protected List<MediaFolder> ensureOrderIDForRearrangeIsSetForAllFolders(Context context) {
        if (dbManager == null) {
            return null;
        }

        // Same pass as for media items, applied to every folder row.
        List<MediaFolder> folders = dbManager.getAllFoldersInDBForDataMigrationsAndMassCorrections(context);
        if ((folders != null) && !folders.isEmpty()) {
            int max = folders.size();
            ProgressTracker progressTracker = new ProgressTracker(context, progressListener, max);
            for (MediaFolder folder : folders) {
                progressTracker.increaseProgress(1).onProgressUpdate();
                if (folder == null) { continue; }
                folder.setOrderIdFromRearrangeToOrderId();
                dbManager.updateFolderInDB(context, folder, "orderIDFromRearrange");
            }
            progressTracker.onProgressComplete();
        }

        return folders;
    }

    protected List<MediaFolder> ensureThereAreNoFoldersWithOldDateAddedFormat(Context context) {
        if (dbManager == null) {
            return null;
        }

        List<MediaFolder> folders = dbManager.getAllFoldersWithOldDateAddedFormatForCorrection(context);
        if ((folders != null) && !folders.isEmpty()) {
            int max = folders.size();
            ProgressTracker progressTracker = new ProgressTracker(context, progressListener, max);
            for (MediaFolder folder : folders) {
                progressTracker.increaseProgress(1).onProgressUpdate();
                if (folder == null) { continue; }
                String newValue = null;
                String oldValue = folder.getDateAdded();
                if (oldValue != null && !oldValue.isEmpty()) {
                    try {
                        // Values in the yyyyMMdd_HHmmss pattern are recognised by their underscore
                        // at index 8 and converted to the dashed pattern with milliseconds; other
                        // values go through fixMillisecondsInStringIfNeeded. A value that fails to
                        // convert leaves the folder unchanged.
                        if (oldValue.indexOf('_') == 8) {
                            newValue = Utils.ConvertDateFormats(oldValue, "yyyyMMdd_HHmmss", "yyyy-MM-dd HH:mm:ss.SSS");
                        } else {
                            newValue = Utils.fixMillisecondsInStringIfNeeded(oldValue);
                        }
                    } catch (Exception e) {
                        // unparsable date: leave the folder unchanged
                    }
                }
                if (newValue != null && !newValue.isEmpty()) {
                    folder.setDateAdded(newValue);
                    dbManager.updateFolderInDB(context, folder, "dateAdded");
                }
            }
            progressTracker.onProgressComplete();
        }

        return folders;
    }

    public ArrayList<MediaFolder> getAllFoldersWithNameMismatch(Context context) {
        return dbManager == null ? null : dbManager.getAllFoldersInDBWithNameMismatch(context);
    }

    public static ArrayList<MediaItem> getMediaItemListFromFolderMediaMap(Map<MediaFolder, ArrayList<MediaItem>> mediaItemListByFolder) {
        // Concatenates the lists in the map's iteration order.
        ArrayList<MediaItem> mediaItems = new ArrayList<>();
        for (Map.Entry<MediaFolder, ArrayList<MediaItem>> mediaFolderArrayListEntry : mediaItemListByFolder.entrySet()) {
            mediaItems.addAll(mediaFolderArrayListEntry.getValue());
        }
        return mediaItems;
    }

    protected ArrayList<MediaItem> getMediaItemList(Context context, ArrayList<ExistingDBItemIF> ids) {
        return getMediaItemListFromFolderMediaMap(getMediaItemListByFolder(context, ids));
    }

    protected Map<MediaFolder, ArrayList<MediaItem>> getMediaItemListByFolder(Context context, ArrayList<ExistingDBItemIF> ids) {
        // Returns an empty map for a null context or an empty id list. Ids with parent -1 get
        // their parent from the database, which changes the caller's objects, and the caller's
        // list is sorted in place. The stable sort keeps ids with the same parent in their given
        // order: (7, parent 2), (9, parent 1), (8, parent 2) give {folder 1: [9], folder 2: [7,
        // 8]}. The map holds shell items with only the id and parent id, and the managers then
        // fill them in the order database, file, thumbnails, metadata.
        final Map<MediaFolder, ArrayList<MediaItem>> mediaItemListByFolder = new HashMap<>();
        if ((context == null) || (ids == null) || ids.isEmpty()) {
            return mediaItemListByFolder;
        }

        if (dbManager != null) {
            for (ExistingDBItemIF existingDBItemIF : ids) {
                if (existingDBItemIF.getParentId() == -1 && dbManager != null) {
                    existingDBItemIF.setParentId(dbManager.getParentIdOfMediaItem(context, existingDBItemIF.getId()));
                }
            }
        }

        ids.sort(Comparator.comparingLong(ExistingDBItemIF::getParentId));
        long parentId = ids.get(0).getParentId();
        MediaFolder lastMediaFolder = getFolder(context, parentId);
        ArrayList<MediaItem> lastMediaItemArrayList = new ArrayList<>();
        mediaItemListByFolder.put(lastMediaFolder, lastMediaItemArrayList);

        for (final ExistingDBItemIF id : ids) {
            if (id != null) {
                if (id.getParentId() != parentId) {
                    parentId = id.getParentId();
                    lastMediaFolder = getFolder(context, parentId);
                    lastMediaItemArrayList = new ArrayList<>();
                    mediaItemListByFolder.put(lastMediaFolder, lastMediaItemArrayList);
                }
                MediaItem mediaItem = new MediaItem();
                mediaItem.setId(id.getId());
                mediaItem.setParentId(id.getParentId());
                lastMediaItemArrayList.add(mediaItem);
            }
        }

        if (dbManager != null) {
            dbManager.getMediaItemList(context, mediaItemListByFolder);
        }
        if (fileManager != null) {
            fileManager.getMediaItemList(context, mediaItemListByFolder);
        }
        if (thumbnailsManager != null) {
            thumbnailsManager.getMediaItemList(context, mediaItemListByFolder);
        }
        if (metadataManager != null) {
            metadataManager.getMediaItemList(context, mediaItemListByFolder);
        }

        return mediaItemListByFolder;
    }

    private MediaFolder applyEditFolderAndRenameFolder(Context context, MediaFolder newFolderFromApi) {
        if ((context == null) || (newFolderFromApi == null)) {
            return null;
        }
        // Returns null when the stored folder cannot be found or the lookup returns the request
        // object itself. Otherwise the appearance change is applied to the stored folder before it
        // is renamed to the requested name.
        MediaFolder oldFolderFromDb = getFolder(context, newFolderFromApi);
        return ((oldFolderFromDb == null) || (oldFolderFromDb == newFolderFromApi)) ?
                null :
                renameFolder(context, changeFolderAppearance(context, oldFolderFromDb, newFolderFromApi), newFolderFromApi);
    }

    private MediaFolder changeFolderAppearance(Context context, MediaFolder folder, MediaFolder newFolderFromApi) {
        if (folder != null) {
            // The database is updated only for a folder with a valid id; the metadata update runs
            // asynchronously.
            if ((dbManager != null) && folder.hasValidId()) {
                dbManager.changeFolderAppearance(context, folder, newFolderFromApi);
            }
            if (fileManager != null) {
                fileManager.changeFolderAppearance(context, folder, newFolderFromApi);
            }
            if (thumbnailsManager != null) {
                thumbnailsManager.changeFolderAppearance(context, folder, newFolderFromApi);
            }
            if (metadataManager != null) {
                runAsync(() -> metadataManager.changeFolderAppearance(context, folder, newFolderFromApi));
            }
        }
        return folder;
    }

    private MediaFolder renameFolderToTempName(Context context, MediaFolder folder) {
        // The temporary name is the current name plus " (copy)"; for example, "trips" becomes
        // "trips (copy)". It is built as a group or a simple folder to match, and simple folders
        // keep their emoji.
        return renameFolder(
                context,
            folder,
            folder.isFolderGroup()
                ? MediaFolder.constructNewGroup(folder.getName() + " (copy)", folder.getParentId())
                : MediaFolder.constructNewFolder(folder.getName() + " (copy)", folder.getParentId(), folder.getEmoji())
        );
    }

    /**
     * Renames a folder and adjusts paths in DB-, File- and ThumbnailsManagers.
     * @param context Android context
     * @param folder presumably existing folder item
     * @param renameTo newFolder representing a folder item to be renamed to
     * @return the unchanged folder item or the renamed (moved) folder item
     */
    protected MediaFolder renameFolder(Context context, MediaFolder folder, MediaFolder renameTo) {
        if ((context == null) || (folder == null) || (renameTo == null)) {
            return folder;
        }

        folder.lastAction().type = FileActionType.Rename;
        folder.lastAction().result.isSuccess = false;
        folder.renameSuccess = false;

        // A null new name returns the folder with the failure flags set above.
        if (renameTo.getName() == null) {
            return folder;
        }

        String oldName = folder.getName();
        if (renameTo.getName().equals(oldName)) {
            folder.lastAction().result.isSuccess = true;
            folder.renameSuccess = true;
            return folder;
        }

        // Validation may change the requested name, so the comparisons are repeated on the result.
        renameTo = validateDesiredNameOfFolderToBeCreated(context, renameTo);
        String newName = renameTo.getName();
        if (newName.equals(oldName)) {
            folder.lastAction().result.isSuccess = true;
            folder.renameSuccess = true;
            return folder;
        }
        // A change only in letter case, such as "trips" to "Trips", takes two steps: first to
        // "trips (copy)", then from there to "Trips", which no longer differs only in case.
        if (newName.equalsIgnoreCase(oldName)) {
            // names differ only in case: rename via a temporary name first
            folder = renameFolderToTempName(context, folder);
            if (folder == null) {
                return null;
            }
            return renameFolder(context, folder, renameTo);
        }

        // The rename is a move into the same parent under the new name: moveFolder creates the
        // renamed folder and removes the old one on the file level.
        folder.setName(newName);
        MediaFolder parentFolder = getFolder(context, folder.getParentId());

        // perform the rename by moving the folder within its parent
        MediaFolder movedFolder = moveFolder(context, folder, parentFolder);
        if (movedFolder == null) {
            return folder;
        }

        // All three success flags take the moved folder's result, and the log entries are written
        // asynchronously.
        folder.lastAction().result.isSuccess = movedFolder.isSuccess();
        movedFolder.renameSuccess = movedFolder.isSuccess();
        folder.renameSuccess = movedFolder.isSuccess();

        if (metadataManager != null) {
            runAsync(() -> {
                metadataManager.logFileAction(context, parentFolder, movedFolder, ActionLogRecord.DDLAction.Rename);
                metadataManager.logFolderAction(context, movedFolder, false);
            });
        }

        return movedFolder;
    }

    protected List<MediaItem> getAllMediaItemsInFolderSubtree(Context context, MediaFolder folder) {
        // A simple folder yields its own items. A group yields the items of all simple folders
        // below it, in subfolder order, or an empty list.
        if (folder.isSimpleFolder()) {
            return getAllMediaItemsInFolder(context, folder);
        }

        List<MediaItem> mediaItems = new ArrayList<>();
        List<MediaFolder> folders = getAllDirectSubfoldersOfGroup(context, folder);
        if ((folders == null) || folders.isEmpty()) { return mediaItems; }
        for (MediaFolder mediaFolder : folders) {
            if (mediaFolder == null) { continue; }
            List<MediaItem> items = getAllMediaItemsInFolderSubtree(context, mediaFolder);
            if ((items != null) && !items.isEmpty()) {
                mediaItems.addAll(items);
            }
        }

        return mediaItems;
    }

    protected List<Long> getAllMediaItemIdsInFolderSubtree(Context context, MediaFolder folder) {
        // Same walk as getAllMediaItemsInFolderSubtree, but collecting ids from the database only.
        if (folder.isSimpleFolder()) {
            return getAllMediaItemIdsInSimpleFolder(context, folder);
        }

        List<Long> mediaItemIds = new ArrayList<>();
        List<MediaFolder> folders = getAllDirectSubfoldersOfGroup(context, folder);
        if ((folders == null) || folders.isEmpty()) { return mediaItemIds; }
        for (MediaFolder mediaFolder : folders) {
            if (mediaFolder == null) { continue; }
            List<Long> ids = getAllMediaItemIdsInFolderSubtree(context, mediaFolder);
            if ((ids != null) && !ids.isEmpty()) {
                mediaItemIds.addAll(ids);
            }
        }

        return mediaItemIds;
    }

    private MediaItem getFirstMediaItemOfSimpleFolder(Context context, MediaFolder folder) {
        // The database supplies the first item and each further manager enriches that list; the
        // result is null when nothing remains.
        ArrayList<MediaItem> mediaItems = dbManager == null ? null : dbManager.getFirstMediaItemOfSimpleFolder(context, folder);
        if (fileManager != null) {
            mediaItems = fileManager.getMediaItemList(context, folder, mediaItems);
        }
        if (thumbnailsManager != null) {
            mediaItems = thumbnailsManager.getMediaItemList(context, folder, mediaItems);
        }
        if (metadataManager != null) {
            mediaItems = metadataManager.getMediaItemList(context, folder, mediaItems);
        }
        return (mediaItems == null) || mediaItems.isEmpty() ? null : mediaItems.get(0);
    }

    protected ArrayList<MediaItem> getAllMediaItemsInFolder(Context context, MediaFolder folder) {
        ArrayList<MediaItem> mediaItems = null;

        // The database list is passed through the file, thumbnails and metadata managers in that
        // order, each returning the list the next one receives; only the file manager reports
        // progress.
        if (dbManager != null) {
            mediaItems = dbManager.getMediaItemList(context, folder, null);
        }
        if (fileManager != null) {
            mediaItems = fileManager.withProgressListener(progressListener).getMediaItemList(context, folder, mediaItems);
        }
        if (thumbnailsManager != null) {
            mediaItems = thumbnailsManager.getMediaItemList(context, folder, mediaItems);
        }
        if (metadataManager != null) {
            mediaItems = metadataManager.getMediaItemList(context, folder, mediaItems);
        }

        return mediaItems;
    }

    protected List<Long> getAllMediaItemIdsInSimpleFolder(Context context, MediaFolder folder) {
        return dbManager == null ? null : dbManager.getMediaItemIdList(context, folder);
    }

    protected List<Long> getAllMediaItemIdsInSimpleFolder(Context context, long parentId) {
        return dbManager == null ? null : dbManager.getMediaItemIdList(context, parentId);
    }

    protected List<MediaFolder> getFolderSubtree(Context context, MediaFolder folder) {
        if (folder == null) { return null; }

        List<MediaFolder> folders = new ArrayList<>();
        // The folder itself is included unless the database manager reports it as the absolute
        // root, followed by all its descendants in pre-order; a simple folder yields only itself.
        if (dbManager != null && !dbManager.isAbsoluteRoot(folder)) {
            folders.add(folder);
        }

        List<MediaFolder> subfolderList = getAllSubfoldersOfGroup(context, folder);
        if ((subfolderList != null) && !subfolderList.isEmpty()) {
            folders.addAll(subfolderList);
        }

        return folders;
    }

    protected ArrayList<MediaFolder> getAllSubfoldersOfGroup(Context context, MediaFolder group) {
        return getAllSubfoldersOfGroup(context, group, false);
    }

    protected ArrayList<MediaFolder> getAllSubGroupsOfGroup(Context context, MediaFolder group) {
        return getAllSubfoldersOfGroup(context, group, true);
    }

    private ArrayList<MediaFolder> getAllSubfoldersOfGroup(Context context, MediaFolder group, boolean subGroupsOnly) {
        // Returns null for a simple folder. Otherwise the direct subfolders are expanded in place
        // into a pre-order list: after a folder is visited, its children are inserted behind it
        // and the cursor steps back over them, so they are visited next. For subfolders [A, B]
        // where A holds [A1, A2], the list grows to [A, A1, A2, B] and is visited in that order.
        if (group.isSimpleFolder()) { return null; }

        ProgressTracker progressTracker = new ProgressTracker(context, progressListener, 0);
        Location locationCopy = withProgressListener(new ProgressListenerRetrievingDataDelayed(context, progressTracker));

        ArrayList<MediaFolder> subfoldersOfGroup = locationCopy.getAllDirectSubfoldersOfGroup(context, group);

        if (subfoldersOfGroup != null) {
            // The tracker's maximum grows as folders are discovered and each visit adds one step,
            // so progress keeps pace with a tree whose size is not known up front.
            progressTracker.increaseMax(subfoldersOfGroup.size()).onProgressUpdate();
            ListIterator<MediaFolder> iterator = subfoldersOfGroup.listIterator();
            while (iterator.hasNext()) {
                progressTracker.increaseProgress(1).onProgressUpdate();
                MediaFolder mediaFolder = iterator.next();
                // With subGroupsOnly, a simple folder is removed as soon as it is reached, before
                // its children would be fetched.
                if ((mediaFolder == null) || (subGroupsOnly && !mediaFolder.isFolderGroup())) {
                    iterator.remove();
                    continue;
                }
                List<MediaFolder> subSubfolders = locationCopy.getAllDirectSubfoldersOfGroup(context, mediaFolder);
                if ((subSubfolders != null) && !subSubfolders.isEmpty()) {
                    int cntAdded = 0;
                    for (MediaFolder subSubfolder : subSubfolders) {
                        // non-group entries are filtered out when the iterator reaches them
                        if (subSubfolder == null) {
                            continue;
                        }
                        iterator.add(subSubfolder);
                        cntAdded++;
                    }
                    for (int i = 0; i < cntAdded; i++) {
                        iterator.previous();
                    }
                    progressTracker.increaseMax(cntAdded).onProgressUpdate();
                }
            }

            progressTracker.onProgressComplete();
        }

        return subfoldersOfGroup;
    }

    protected ArrayList<MediaFolder> getAllDirectSubfoldersOfGroup(Context context, MediaFolder group) {
        ArrayList<MediaFolder> subfolders = null;
        // The database list seeds the chain. The file manager (with this view's progress
        // listener), then the thumbnails and metadata managers, each return the list the next one
        // receives.
        if (dbManager != null) {
            subfolders = dbManager.getAllDirectSubfoldersOfGroup(context, group, null);
        }
        if (fileManager != null) {
            subfolders = fileManager.withProgressListener(progressListener).getAllDirectSubfoldersOfGroup(context, group, subfolders);
        }
        if (thumbnailsManager != null) {
            subfolders = thumbnailsManager.getAllDirectSubfoldersOfGroup(context, group, subfolders);
        }
        if (metadataManager != null) {
            subfolders = metadataManager.getAllDirectSubfoldersOfGroup(context, group, subfolders);
        }
        return subfolders;
    }

    private List<MediaFolder> getDirectSubfoldersOfGroupForGroupPreview(Context context, long groupId) {
        return dbManager == null ? null : dbManager.getDirectSubfoldersOfGroupForGroupPreview(context, groupId);
    }

    protected MediaItem ensureMediaThumbnailIsUpToDate(Context context, MediaItem mediaItem) {
        // The thumbnail is brought up to date before the database record of it.
        if (thumbnailsManager != null) {
            thumbnailsManager.ensureMediaThumbnailIsUpToDate(context, mediaItem);
        }
        if (dbManager != null) {
            dbManager.ensureMediaThumbnailIsUpToDate(context, mediaItem);
        }
        return mediaItem;
    }

    protected Uri generateMediaThumbnail(Context context, MediaItem mediaItem) {
        // The file manager first refreshes the item from its folder, then the thumbnail is
        // generated and the database record updated. The read URI is returned, or null without a
        // thumbnails manager.
        if (fileManager != null) {
            MediaFolder folder = getFolder(context, mediaItem.getParentId());
            mediaItem = fileManager.getSingleMediaItem(context, folder, mediaItem);
        }
        if (thumbnailsManager != null) {
            thumbnailsManager.generateMediaThumbnail(context, mediaItem);
        }
        if (dbManager != null) {
            dbManager.ensureMediaThumbnailIsUpToDate(context, mediaItem);
        }

        return thumbnailsManager == null ? null : thumbnailsManager.fetchReadAccessUriOfMediaThumbnailFile(context, mediaItem);
    }

    protected MediaFolder getRootFolder(Context context) {
        MediaFolder rootFolder;

        // Without a database manager, a placeholder with id -1 and an empty relative path is
        // resolved by the other managers.
        if (dbManager != null) {
            rootFolder = dbManager.root();
        } else {
            rootFolder = new MediaFolder(1);
            rootFolder.setId(-1L);
            rootFolder.setRelativePath(new RelativePath(""));
        }

        return getFolder(context, rootFolder);
    }

    protected MediaFolder getFolder(Context context, long id) {
        // The probe carries only the id; getFolder(context, MediaFolder) fills in the rest.
        MediaFolder folderToFind = new MediaFolder(0);
        folderToFind.setId(id);
        return getFolder(context, folderToFind);
    }

    protected MediaFolder getFolder(Context context, String folderName, long parentId) {
        MediaFolder folderToFind = new MediaFolder(0);
        folderToFind.setParentId(parentId);
        folderToFind.setName(folderName);
        return getFolder(context, folderToFind);
    }

    protected MediaFolder getFolder(Context context, MediaFolder folderToFind) {
        if ((context == null) || (folderToFind == null)) {
            return null;
        }

        MediaFolder folderRead = null;

        // The database result, or the probe when the database has no match, is handed to the file,
        // thumbnails and metadata managers in turn, each returning the folder the next one
        // receives. A database miss sets the probe's id to -1 before it is handed on.
        if (dbManager != null) {
            folderRead = dbManager.getFolder(context, folderToFind);
            if (folderRead == null) {
                folderToFind.setId(-1);
            }
        }

        if (fileManager != null) {
            folderRead = fileManager.getFolder(context, folderRead == null ? folderToFind : folderRead);
        }
        if (thumbnailsManager != null) {
            folderRead = thumbnailsManager.getFolder(context, folderRead == null ? folderToFind : folderRead);
        }
        if (metadataManager != null) {
            folderRead = metadataManager.getFolder(context, folderRead == null ? folderToFind : folderRead);
        }

        return folderRead;
    }

    protected MediaFolder ensureFolderWithThisNameExistsInParent(Context context, String folderName, long parentId) {
        if ((context == null) || (folderName == null)) { return null; }

        if (!DBItem.isValidItemId(parentId)) {
            return null;
        }

        MediaFolder mediaFolder = null;
        boolean wasFound;
        int i = 1;
        String nameIndexed = null;

        // Tries the plain name, then indexed names with 2, 3 … for as long as the match found is a
        // group; the first name that is free or belongs to a simple folder ends the loop. A free
        // name leads to a new folder, and the result gets its relative path from the database
        // manager.
        do {
            if (nameIndexed == null) {
                nameIndexed = folderName;
            } else {
                i++;
                nameIndexed = AbstractFile.buildIndexedName(folderName, i);
            }
            if (dbManager != null && DBItem.isValidItemId(parentId)) {
                mediaFolder = dbManager.findChildFolderByName(context, nameIndexed, parentId);
            }
            wasFound = mediaFolder != null && mediaFolder.isFolderGroup();
        } while (wasFound);

        if (mediaFolder == null) {
            // we had no DBItem match, therefore we can safely create a FS folder
            MediaFolder folderToCreate = MediaFolder.constructNewFolder(nameIndexed, parentId, "");
            mediaFolder = createFolder(context, folderToCreate);
        }

        if (mediaFolder != null) {
            dbManager.setFolderRelativePath(context, mediaFolder);
        }

        return mediaFolder;
    }

    protected FileManager fileManager() {
        return fileManager;
    }

    protected DBManager dbManager() {
        return dbManager;
    }

    protected ThumbnailsManager thumbnailsManager() {
        return thumbnailsManager;
    }

    protected MetadataManager metadataManager() {
        return metadataManager;
    }

    protected void setFileManager(FileManager fileManager) {
        this.fileManager = fileManager;
    }

    protected void setDBManager(DBManager dbManager) {
        this.dbManager = dbManager;
    }

    protected void setThumbnailsManager(ThumbnailsManager thumbnailsManager) {
        this.thumbnailsManager = thumbnailsManager;
    }

    protected void setMetadataManager(MetadataManager metadataManager) {
        this.metadataManager = metadataManager;
    }

    protected void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public boolean isOnRemovableStorage() {
        // False when any link in the chain from the file manager to its storage is missing.
        if (fileManager == null || fileManager.root() == null || fileManager.root().storage() == null) {
            return false;
        } else {
            return fileManager.root().storage().isRemovableLocalStorage();
        }
    }

    private MediaFolder validateDesiredNameOfFolderToBeCreated(Context context, MediaFolder folderToCreate) {
        if ((context == null) || (folderToCreate == null)) {
            return null;
        }

        // Each manager can adjust the request in place, and the database manager sets the relative
        // path before validating. The same object is returned, or null for a null context or
        // request.
        if (fileManager != null) {
            fileManager.validateDesiredNameOfFolderToBeCreated(context, folderToCreate);
        }

        if (dbManager != null) {
            dbManager.setFolderRelativePath(context, folderToCreate);
            dbManager.validateDesiredNameOfFolderToBeCreated(context, folderToCreate);
        }

        if (thumbnailsManager != null) {
            thumbnailsManager.validateDesiredNameOfFolderToBeCreated(context, folderToCreate);
        }

        if (metadataManager != null) {
            metadataManager.validateDesiredNameOfFolderToBeCreated(context, folderToCreate);
        }
        return folderToCreate;
    }

    private MediaFolder ensureGroupsFromRelativePathExist(Context context, MediaFolder folder, RelativePath relativePath) {
        long parentFolderId = folder.getParentId();
        MediaFolder lastCreatedFolder = null;
        boolean success = true;
        MediaFolder firstCreatedFolder = null;
        // Walks the path segments, finding or creating a group for each under the previous one;
        // groups that already exist are flagged as such. The folder's parent id moves to the
        // deepest group, so for the parent part "Nature" of a path Nature\Trees, the folder ends
        // up under the group Nature. Returns the first group, or null when a creation fails, in
        // which case the parent id is left unchanged.
        for (int i = 0; i < relativePath.array().length; i++) {
            MediaFolder group = MediaFolder.constructNewGroup(relativePath.array()[i], parentFolderId);
            validateDesiredNameOfFolderToBeCreated(context, group);
            if (dbManager != null) {
                lastCreatedFolder = dbManager.findChildFolderByName(context, group.getName(), parentFolderId);
            }
            if (lastCreatedFolder == null) {
                lastCreatedFolder = createFolder(context, group);
                if (lastCreatedFolder == null) {
                    success = false;
                    break;
                }
            } else {
                lastCreatedFolder.askedToBeCreatedButItWasAlreadyExisting = true;
            }
            if (i == 0) {
                firstCreatedFolder = lastCreatedFolder;
            }
            parentFolderId = lastCreatedFolder.getId();
        }
        if (lastCreatedFolder != null) {
            folder.setParentId(parentFolderId);
        }
        return success ? firstCreatedFolder : null;
    }

    protected MediaFolder prepareParentFolderForCreationOfChildFolder(Context context, MediaFolder parentFolder, MediaFolder folderToCreate) {
        MediaFolder result = parentFolder;

        // Each manager may replace the parent, and the next one receives that result.
        if (dbManager != null) {
            result = dbManager.prepareParentFolderForCreationOfChildFolder(context, result, folderToCreate);
        }
        if (fileManager != null) {
            result = fileManager.prepareParentFolderForCreationOfChildFolder(context, result, folderToCreate);
        }
        if (thumbnailsManager != null) {
            result = thumbnailsManager.prepareParentFolderForCreationOfChildFolder(context, result, folderToCreate);
        }
        if (metadataManager != null) {
            result = metadataManager.prepareParentFolderForCreationOfChildFolder(context, result, folderToCreate);
        }

        return result;
    }

    protected MediaFolder createFolder(Context context, MediaFolder folderToCreate) {
        return createFolder(context, folderToCreate, CREATE_FOLDER_MODE_NORMAL, null);
    }

    private MediaFolder createFolder(Context context, MediaFolder folderToCreate, int mode, MediaFolder alreadyPreparedParentFolder) {
        if ((context == null) || (folderToCreate == null)) {
            return null;
        }

        // The preference decides whether a name clash produces an indexed name or reuses the
        // existing folder; the reuse check below depends on this choice.
        if (AppConfig.isEnabled(UserPreference.CreateFoldersWithIndexedNameIfAlreadyExisting)) {
            folderToCreate.lastAction().type = FileActionType.CreateWithIndexedNameIfAlreadyExisting;
        } else {
            folderToCreate.lastAction().type = FileActionType.CreateButReuseIfAlreadyExisting;
        }

        MediaFolder parentFolder = alreadyPreparedParentFolder;
        if ((parentFolder == null) && (dbManager != null)) {
            parentFolder = dbManager.getFolder(context, folderToCreate.getParentId());
        }

        parentFolder = prepareParentFolderForCreationOfChildFolder(context, parentFolder, folderToCreate);

        String originalFolderName = folderToCreate.getName();
        RelativePath relativePath = new RelativePath(originalFolderName);

        MediaFolder firstCreatedFolder = null;
        // A name with a parent part creates the groups first. A name that is itself a directory
        // path creates only groups and returns the first of them.
        if (relativePath.hasParent()) {
            if (relativePath.isDirectory()) {
                // i.e. AbsoluteRoot\Nature
                // --> we should create the group "Nature" as parent of current folder
                firstCreatedFolder = ensureGroupsFromRelativePathExist(context, folderToCreate, relativePath);
                folderToCreate = null;
            } else {
                // i.e. AbsoluteRoot\Nature\Trees
                // --> we should create the group "Nature" as parent of current folder
                // and create the current folder "Trees" inside group "Nature"
                firstCreatedFolder = ensureGroupsFromRelativePathExist(context, folderToCreate, relativePath.getParent());
                folderToCreate.setName(relativePath.getName());
            }
        }

        if (folderToCreate == null) {
            return firstCreatedFolder;
        }

        validateDesiredNameOfFolderToBeCreated(context, folderToCreate);

        if (parentFolder != null) {
            folderToCreate.setRelativePath(new RelativePath(parentFolder.getRelativePath(), folderToCreate.getName()));
        }

        MediaFolder folder = null;
        // Reuse is tried only outside RECREATE mode, for a request with a valid id and reuse
        // semantics; a folder found this way is marked as not newly created.
        boolean folderMightAlreadyExist = (mode != CREATE_FOLDER_MODE_RECREATE_ON_FILE_SYSTEM_LEVEL) && folderToCreate.hasValidId() && folderToCreate.lastAction().type == FileActionType.CreateButReuseIfAlreadyExisting;
        if (folderMightAlreadyExist) {
            folder = getFolder(context, folderToCreate);
            if (folder != null) {
                folder.lastAction().result.isCreated = false;
                folder.askedToBeCreatedButItWasAlreadyExisting = true;
            }
        }
        if (folder == null) {
            if (fileManager != null) {
                // The file manager creates the folder first; a folder without a valid linked
                // folder file aborts with null before any database row is written.
                folder = fileManager.createFolder(context, folderToCreate);
                if (!folder.hasValidLinkedFile(Folder)) {
                    return null;
                }
            }

            // Only NORMAL mode inserts a database row; the row then takes the request's relative
            // path and linked folder file.
            boolean onlyInFileManager = mode != CREATE_FOLDER_MODE_NORMAL;
            if (dbManager != null && !onlyInFileManager) {
                folder = dbManager.createFolder(context, folderToCreate);
                if ((folder == null) || !folder.hasValidId()) {
                    return null;
                }
                folder.setRelativePath(folderToCreate.getRelativePath());
                folder.setLinkedFile(Folder, folderToCreate.getLinkedFile(Folder));
            }

            final MediaFolder finalFolder = folder;
            final MediaFolder finalParentFolder = parentFolder;
            if (thumbnailsManager != null) {
                thumbnailsManager.createFolder(context, finalFolder);
            }
            if (metadataManager != null) {
                runAsync(() -> {
                    // The mode check runs inside the async task, so for a move or rename nothing
                    // is created or logged in metadata.
                    if (mode != CREATE_FOLDER_MODE_FOR_MOVE_OR_RENAME) {
                        metadataManager.createFolder(context, finalFolder);
                        metadataManager.logFileAction(context, finalParentFolder, finalFolder, ActionLogRecord.DDLAction.Create);
                    }
                });
            }

            if (finalFolder != null) {
                finalFolder.lastAction().result.isCreated = true;
            }
        }

        // When groups were created from the path, the first group is returned with a link to the
        // folder created inside it.
        if (firstCreatedFolder != null) {
            firstCreatedFolder.mediaFolderCreatedFromPathStartingWithThisGroup = folder;
            return firstCreatedFolder;
        } else if (folder != null) {
            folder.lastAction().type = folderToCreate.lastAction().type;
            folder.lastAction().result.isSuccess = true;
            return folder;
        } else {
            return null;
        }
    }

    protected MediaFolder changeSimpleFolderToFolderGroup(Context context, MediaFolder simpleFolder) {
        if ((context == null) || (simpleFolder == null)) {
            return simpleFolder;
        }
        // The flag is flipped in the database first. If the folder held items, a simple-folder
        // copy is created inside it at order 0, all items move there, and that subfolder is
        // returned. Otherwise the folder itself, now a group, is returned.
        simpleFolder.setIsFolderGroup();
        if (dbManager != null) {
            dbManager.updateFolderInDB(context, simpleFolder, "idStandard");      // set folder as folder group
            int cntOfMediaItemsInSimpleFolder = dbManager.getCountOfMediaItemsInSimpleFolder(context, simpleFolder.getId(), -1);
            if (cntOfMediaItemsInSimpleFolder > 0) {
                MediaFolder subfolder = simpleFolder.copy();
                subfolder.setParentId(simpleFolder.getId());
                subfolder.setIsSimpleFolder();
                subfolder.setOrderId(0);
                subfolder.setOrderIdFromRearrangeToOrderId();
                subfolder = createFolder(context, subfolder);
                if (subfolder != null) {
                    ArrayList<MediaItem> mediaItems = getAllMediaItemsInFolder(context, simpleFolder);
                    Map<MediaFolder, ArrayList<MediaItem>> mediaItemListFolderMap = new HashMap<>();
                    mediaItemListFolderMap.put(simpleFolder, mediaItems);
                    moveMediaItems(context, mediaItemListFolderMap, subfolder);
                    return subfolder;
                }
            }
        }

        return simpleFolder;
    }

    protected MediaItem preCreateMediaItem(Context context, MediaImportData mediaImportData) {
        if ((context == null) || (mediaImportData == null)) {
            return null;
        }

        // Returns null when the destination folder or the item data cannot be built. When
        // createNewFile is true, the file manager creates an empty file; otherwise it reads the
        // existing one. Thumbnails follow, then the database row, and metadata runs
        // asynchronously.
        MediaFolder parentFolder = getFolder(context, mediaImportData.getDestinationFolderId());
        if (parentFolder == null) {
            return null;
        }

        MediaItem mediaItem = populateMediaItemFromMediaImportData(context, mediaImportData);
        if (mediaItem == null) {
            return null;
        }

        if (fileManager != null) {
            if (mediaImportData.createNewFile()) {
                mediaItem = fileManager.preCreateMediaItem(context, parentFolder, mediaItem);
            } else {
                mediaItem = fileManager.getSingleMediaItem(context, parentFolder, mediaItem);
            }
        }

        if (thumbnailsManager != null) {
            mediaItem = thumbnailsManager.preCreateMediaItem(context, parentFolder, mediaItem);
        }

        if (dbManager != null) {
            // The database result is carried forward, taking the three linked files from the item
            // built by the file and thumbnails managers.
            MediaItem dbMediaItem = dbManager.preCreateMediaItem(context, parentFolder, mediaItem);
            dbMediaItem.setLinkedFile(Folder, mediaItem.getLinkedFile(Folder));
            dbMediaItem.setLinkedFile(Media, mediaItem.getLinkedFile(Media));
            dbMediaItem.setLinkedFile(MediaThumbnail, mediaItem.getLinkedFile(MediaThumbnail));
            mediaItem = dbMediaItem;
        }

        if (metadataManager != null) {
            final MediaItem fMediaItem = mediaItem;
            runAsync(() -> metadataManager.preCreateMediaItem(context, parentFolder, fMediaItem));
        }

        return mediaItem;
    }

    private MediaItem finalizeMediaItemCreation(Context context, MediaFolder parentFolder, MediaItem mediaItem) {
        if ((context == null) || (mediaItem == null)) {
            return mediaItem;
        }

        if (dbManager != null) {
            dbManager.finalizeMediaItemCreation(context, parentFolder, mediaItem);
        }
        if (fileManager != null) {
            fileManager.finalizeMediaItemCreation(context, parentFolder, mediaItem);
        }
        if (thumbnailsManager != null) {
            thumbnailsManager.finalizeMediaItemCreation(context, parentFolder, mediaItem);
        }
        // Unlike pre-creation, the metadata manager runs synchronously here.
        if (metadataManager != null) {
            metadataManager.finalizeMediaItemCreation(context, parentFolder, mediaItem);
        }

        return mediaItem;
    }

    private MediaItem populateMediaItemFromMediaImportData(Context context, MediaImportData mediaImportData) {
        // Builds an unsaved item from the import data; returns null when the media type is neither
        // image nor video.
        MediaItem mediaItem = new MediaItem();

        // DateTaken & DateImported & DateAdded
        try {
            long dateTakenMS = mediaImportData.getDateTaken();
            // A non-positive date from the import data is replaced by the file's date taken or
            // last-modified date. An exception is reported and leaves the date unset.
            if (dateTakenMS <= 0) {
                dateTakenMS = UFS.FileDate.getMediaDateTakenOrLastModified(context, mediaImportData.getRawMediaFileUri());
            }
            mediaItem.setDateTakenFromUTCTimeInMilliseconds(dateTakenMS);
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
        String dateImportedStr = Utils.GetCurrentDateAndTimeExtended();
        mediaItem.setDateImported(dateImportedStr);
        // The date added equals the import time.
        String dateAddedStr = dateImportedStr;
        mediaItem.setDateAdded(dateAddedStr);

        // parentID & import attributes
        mediaItem.setParentId(mediaImportData.getDestinationFolderId());
        mediaItem.setFlagImported(mediaImportData.getFlagImported());
        mediaItem.setImportPath(mediaImportData.getRawMediaFileUri().toString());
        mediaItem.setImportSource(mediaImportData.getImportSource());
        mediaItem.setOrientation(mediaImportData.getOrientation());
        mediaItem.setImportThumbPath(mediaImportData.getThumbnailSource());

        // MimeType & MediaType
        if ((mediaImportData.getMimeType() == null) || mediaImportData.getMimeType().equals("unknown/mime")) {
            GAT.SendExceptionEvent(new Exception("Detected mediaImportData.getMimeType() == " + mediaImportData.getMimeType()));
            mediaImportData.setMimeType(UFS.getMimeTypeOfUri(context, mediaImportData.getMediaFileUri()));
            if ((mediaImportData.getMimeType() == null) || mediaImportData.getMimeType().equals("unknown/mime")) {
                GAT.SendExceptionEvent(new Exception("Failed determining mediaImportData.mimeType"));
            }
        }
        // Media type 0 is treated as missing and derived from the mime type.
        if (mediaImportData.getMediaType() == 0) {
            GAT.SendExceptionEvent(new Exception("Detected mediaImportData.getMediaType() == " + mediaImportData.getMediaType()));
            mediaImportData.setMediaType(UFS.getMediaTypeFromMimeType(mediaImportData.getMimeType()));
            if (mediaImportData.getMediaType() == 0) {
                GAT.SendExceptionEvent(new Exception("Failed determining mediaImportData.mediaType"));
            }
        }
        mediaItem.setMimeType(mediaImportData.getMimeType());
        mediaItem.setMediaType(mediaImportData.getMediaType());

        // Name
        if (mediaItem.isCreatedInOwnApp()) {
            mediaItem.setDefaultName();
        } else {
            String fileName = Path.GetFilenameFromUri(context, mediaImportData.getRawMediaFileUri());
            if ((fileName == null) || fileName.isEmpty()) {
                fileName = Path.GetFilenameFromUri(context, mediaImportData.getRealSourcePathUri());
            }
            if ((fileName == null) || fileName.isEmpty()) {
                mediaItem.setDefaultName();
            } else {
                mediaItem.setName(fileName);
            }
        }

        // Size
        populateMediaItemSize(context, mediaImportData, mediaItem);

        // Size Saved
        if (mediaImportData.isDownscaled()) {
            long savedSize = 0;
            long originalFileSize = mediaImportData.getOriginalFileSize();
            long mediaFileSize = mediaImportData.getMediaFileSize();
            // The saving is the real difference when both sizes are known and the file shrank,
            // e.g. 5,000,000 − 2,000,000 = 3,000,000. Otherwise it is estimated from the
            // percentage, e.g. 5,000,000 × 40 / 100 = 2,000,000.
            if ((mediaFileSize > 0) && (originalFileSize > mediaFileSize)) {
                savedSize = originalFileSize - mediaFileSize;
            } else {
                savedSize = originalFileSize * (mediaImportData.getPercentsSavedByDownscaling()) / 100;
            }
            mediaItem.setSizeSavingByStorageSaverMode(savedSize);
        }

        // Caption
        mediaItem.setCaption(mediaImportData.getCaption());

        // This branch ends population: an unknown type is reported and the item is discarded.
        if (mediaItem.isImage()) {
            populateImageSpecificInfoInMediaItem(context, mediaImportData, mediaItem);
        } else if (mediaItem.isVideo()) {
            populateVideoSpecificInfoInMediaItem(context, mediaImportData, mediaItem);
        } else {
            GAT.SendExceptionEvent(new Exception("Unknown media type " + mediaImportData.getMediaType() + " (mime type " + mediaImportData.getMimeType() + ") of Uri " + mediaImportData.getMediaFileUri() + " (original raw file Uri " + mediaImportData.getRawMediaFileUri() + ")"));
            return null;
        }

        return mediaItem;
    }

    private void populateMediaItemSize(Context context, MediaImportData mediaImportData, MediaItem mediaItem) {
        if ((context == null) || (mediaImportData == null) || (mediaItem == null)) {
            return;
        }

        // A size of -1 in the import data is read from the media URI instead.
        if (mediaImportData.getMediaFileSize() == -1) {
            long size = UFS.getFileSize(context, mediaImportData.getMediaFileUri());
            mediaItem.setSize(size);
        } else {
            mediaItem.setSize(mediaImportData.getMediaFileSize());
        }
    }

    private void populateImageSpecificInfoInMediaItem(Context context, MediaImportData mediaImportData, MediaItem mediaItem) {
        // Width and height fall back to 1280 × 720 only when reading the bounds throws
        // IOException. Coordinates come from the file's EXIF GPS directory, or from the import
        // data when the file has none or reading fails.
        int width = 1280;
        int height = 720;
        Uri imageUri = mediaImportData.getMediaFileUri();
        try {
            BitmapFactory.Options options = Utils.GetDecodeBounds(context, imageUri);
            width = options.outWidth;
            height = options.outHeight;
        } catch (IOException e) {
            GAT.SendExceptionEvent(e);
        }
        mediaItem.setWidth(width);
        mediaItem.setHeight(height);

        try {
            InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
            GpsDirectory gpsDirectory = null;
            if (inputStream != null) {
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                try {
                    // Reading metadata from file
                    Metadata metaData = ImageMetadataReader.readMetadata(bufferedInputStream, -1);
                    gpsDirectory = metaData.getFirstDirectoryOfType(GpsDirectory.class);
                } catch (Exception e) {
                    // Exceptions whose text contains one of these messages are not reported, so
                    // files that are not JPEG or are cut short produce no reports.
                    if (!e.toString().contains(": not a jpeg file") &&
                        !e.toString().contains(": File format is not supported") &&
                        !e.toString().contains(": expected jpeg segment start identifier") &&
                        !e.toString().contains(": segment size would extend beyond file stream length") &&
                        !e.toString().contains(": Attempt to invoke virtual method 'long java.lang.Long.longValue()'"))
                    {
                        GAT.SendExceptionEvent(e);
                        GAT.SendExceptionEvent(new Exception("ImageMetadataReader exception with file " + imageUri.toString()));
                    }
                }
                // Both streams are closed separately and each failure is reported, so a close
                // error does not stop the GPS handling below.
                try {
                    bufferedInputStream.close();
                } catch (Exception e) {
                    GAT.SendExceptionEvent(e);
                }
                try {
                    inputStream.close();
                } catch (Exception e) {
                    GAT.SendExceptionEvent(e);
                }
            }

            if (gpsDirectory != null) {
                GeoLocation geoLocation = gpsDirectory.getGeoLocation();
                if (geoLocation != null) {
                    mediaItem.setLatitude((float) geoLocation.getLatitude());
                    mediaItem.setLongitude((float) geoLocation.getLongitude());
                } else if (mediaImportData.getGeolocation() != null) {
                    mediaItem.setLatitude((float) mediaImportData.getGeolocation().getLatitude());
                    mediaItem.setLongitude((float) mediaImportData.getGeolocation().getLongitude());
                }
            } else if (mediaImportData.getGeolocation() != null) {
                mediaItem.setLatitude((float) mediaImportData.getGeolocation().getLatitude());
                mediaItem.setLongitude((float) mediaImportData.getGeolocation().getLongitude());
            }
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
            if (mediaImportData.getGeolocation() != null) {
                mediaItem.setLatitude((float) mediaImportData.getGeolocation().getLatitude());
                mediaItem.setLongitude((float) mediaImportData.getGeolocation().getLongitude());
            }
        }

        // With this feature on, the caption from the EXIF user comment replaces the caption taken
        // from the import data.
        if (AppConfig.isEnabled(AppFeature.SaveCaptionToExifOfMediaFile)) {
            String exifUserCommentCaption = ExifUtils.getExifUserComment(context, imageUri, true);
            mediaItem.setCaption(exifUserCommentCaption);
        }
    }

    private void populateVideoSpecificInfoInMediaItem(Context context, MediaImportData mediaImportData, MediaItem mediaItem) {
        // The defaults are -1 × -1 with duration 0. Any failure, including a missing duration,
        // resets all three to these values. Height is parsed after the retriever is released.
        int width = -1, height = -1, duration = 0;
        Uri videoUri = mediaImportData.getMediaFileUri();
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(context, videoUri);
            String sDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = Integer.parseInt(sDuration);
            String sWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            if (sWidth != null) {
                width = Integer.parseInt(sWidth);
            } else {
                width = 1280;
            }
            String sHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            try {
                String latitudeLongitudeAsString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
                float[] latitudeLongitude = parseVideoGeolocationFromMediaMetadataRetriever(latitudeLongitudeAsString);
                if ((latitudeLongitude != null) && (latitudeLongitude.length == 2)) {
                    mediaItem.setLatitude(latitudeLongitude[0]);
                    mediaItem.setLongitude(latitudeLongitude[1]);
                }
            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
            }
            // Import data coordinates, when present, override those read from the file.
            if (mediaImportData.getGeolocation() != null) {
                mediaItem.setLatitude((float) mediaImportData.getGeolocation().getLatitude());
                mediaItem.setLongitude((float) mediaImportData.getGeolocation().getLongitude());
            }
            // From API level Q on, a failing release is caught and reported here; on earlier
            // versions it falls through to the outer handler.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                try {
                    retriever.release();
                } catch (Exception e) {
                    GAT.SendExceptionEvent(e);
                }
            } else {
                retriever.release();
            }
            retriever = null;
            if (sHeight != null) {
                height = Integer.parseInt(sHeight);
            } else { //work with default value
                height = 720;
            }
        } catch (Exception e) {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception releaseException) {
                    GAT.SendExceptionEvent(releaseException);
                }
            }
            // setDataSource failures and IllegalArgumentException are not reported.
            if (!e.toString().contains("setDataSource failed") &&
                !(e instanceof IllegalArgumentException))
            {
                GAT.SendExceptionEvent(e);
            }
            width = -1;
            height = -1;
            duration = 0;
        }
        mediaItem.setWidth(width);
        mediaItem.setHeight(height);
        mediaItem.setDuration(duration);
    }

    protected float[] parseVideoGeolocationFromMediaMetadataRetriever(String latitudeLongitudeAsString) {
        // Two formats are tried: "lat,lon", and an ISO 6709-style string such as
        // "+37.5090-122.2620/". For the latter the trailing slash is dropped and the string is
        // split at the first sign after position 0, preferring a '+' over a '-'. In the example
        // there is no later '+', and '-' sits at index 8, giving "+37.5090" and "-122.2620".
        if ((latitudeLongitudeAsString == null) || latitudeLongitudeAsString.isEmpty()) {
            return null;
        }

        // The flag is set only when the comma attempt throws; it then suppresses the second "parse
        // error" report and the final "could not be parsed" report.
        boolean firstTrySuccessful = false;
        try {
            String[] latitidueLongitudeAsStringArray = latitudeLongitudeAsString.split(",");
            if (latitidueLongitudeAsStringArray.length == 2) {
                return new float[] {
                        Float.parseFloat(latitidueLongitudeAsStringArray[0]),
                        Float.parseFloat(latitidueLongitudeAsStringArray[1])
                };
            } else {
                firstTrySuccessful = false;
            }
        } catch (Exception e) {
            firstTrySuccessful = true;
            GAT.SendExceptionEvent(new Exception("Video metadata location parse error: " + latitudeLongitudeAsString));
            GAT.SendExceptionEvent(e);
        }

        try {
            if (latitudeLongitudeAsString.endsWith("/")) {
                latitudeLongitudeAsString = latitudeLongitudeAsString.substring(0, latitudeLongitudeAsString.length() - 1);
            }

            int indexOfPlusSign = latitudeLongitudeAsString.indexOf('+', 1);
            int indexOfMinusSign = latitudeLongitudeAsString.indexOf('-', 1);
            int indexOfFirstSignAfterFirstChar = indexOfPlusSign > 0 ? indexOfPlusSign : indexOfMinusSign;
            if (indexOfFirstSignAfterFirstChar > 0) {
                String latitudeSubstring = latitudeLongitudeAsString.substring(0, indexOfFirstSignAfterFirstChar);
                String longitudeSubstring = latitudeLongitudeAsString.substring(indexOfFirstSignAfterFirstChar);
                return new float[]{
                        Float.parseFloat(latitudeSubstring),
                        Float.parseFloat(longitudeSubstring)
                };
            }
        } catch (Exception e) {
            if (!firstTrySuccessful) {
                GAT.SendExceptionEvent(new Exception("Video metadata location parse error: " + latitudeLongitudeAsString));
            }
            GAT.SendExceptionEvent(e);
        }

        if (!firstTrySuccessful) {
            GAT.SendExceptionEvent(new Exception("Video metadata location could not be parsed: " + latitudeLongitudeAsString));
        }
        return null;
    }

    protected SyncResultIF syncFolderWithFileSystem(Context context, MediaFolder startFolder, ProgressTracker progressTracker) {
        if ((context == null) || (startFolder == null)) { return new SyncResultIF(false); }

        MediaFolder syncableFolder = startFolder;
        try {
            // walk up until a folder with a linked stored file or the root is reached
            while ((syncableFolder != null) && !syncableFolder.isRoot()) {
                StoredFile folderFile = syncableFolder.getLinkedStoredFile(Folder);
                if ((folderFile != null) && !folderFile.isNull()) {
                    break;
                }
                syncableFolder = UFS.currentLocation().getFolder(context, syncableFolder.getParentId());
            }
        } catch (Exception e) {
            syncableFolder = null;
            GAT.SendExceptionEvent(e);
        }

        if (syncableFolder == null) {
            return new SyncResultIF(false);
        }

        // The sync receives this instance and runs synchronously on the calling thread. The
        // context is cast to Activity to dismiss the spinner, and a failed cast is only reported.
        SyncWithFileSystem syncWithFileSystem = new SyncWithFileSystem(context, this, syncableFolder, progressTracker);
        try {
            ((Activity) context).runOnUiThread(ProgressTrackerDialog::dismissSpinner);
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
        syncWithFileSystem.run();
        return syncWithFileSystem.result;
    }

    private void afterEditingSetAttributesOfMediaItemFromEditor(Context context, ReplaceEditedMediaItemIF replaceEditedMediaItemIF) {
        // take dateAdded, dateTaken, order and location for the edited photo/video from the original mediaItem
        replaceEditedMediaItemIF.editedMediaItem.setDateAdded(replaceEditedMediaItemIF.originalMediaItem.getDateAdded());
        replaceEditedMediaItemIF.editedMediaItem.setDateTaken(replaceEditedMediaItemIF.originalMediaItem.getDateTaken());
        replaceEditedMediaItemIF.editedMediaItem.setOrderId(replaceEditedMediaItemIF.originalMediaItem.getOrderId());
        replaceEditedMediaItemIF.editedMediaItem.setOrderIdFromRearrange(replaceEditedMediaItemIF.originalMediaItem.getOrderIdFromRearrange());
        replaceEditedMediaItemIF.editedMediaItem.setLatitude(replaceEditedMediaItemIF.originalMediaItem.getLatitude());
        replaceEditedMediaItemIF.editedMediaItem.setLongitude(replaceEditedMediaItemIF.originalMediaItem.getLongitude());
        replaceEditedMediaItemIF.editedMediaItem.setIsEditedInOwnApp();
        MediaFolder folder = getFolder(context, replaceEditedMediaItemIF.editedMediaItem.getParentId());

        if (dbManager != null) {
            String columnName = "dateAdded" + "," + "dateTaken" + "," + "orderID" + "," + "orderIDFromRearrange" + "," + "latitude" + "," + "longitude" + "," + "flagImported";
            dbManager.updateMediaItemInDbSelectedColumns(context, replaceEditedMediaItemIF.editedMediaItem, columnName);
        }
        if (metadataManager != null) {
            runAsync(() -> metadataManager.logMediaAction(context, folder, replaceEditedMediaItemIF.editedMediaItem, true));
        }
    }

    private void afterEditingReplaceFilesOfOriginalMediaItemWithEditedOnes(Context context, MediaFolder folder, ReplaceEditedMediaItemIF replaceEditedMediaItemIF) {
        // now replace files of original photo file with the edited ones
        replaceEditedMediaItemIF.sourceThumbUri = apiFetchWriteAccessUriOfMediaThumbnailFile(context, replaceEditedMediaItemIF.originalMediaItem);
        replaceEditedMediaItemIF.outputThumbUri = apiFetchReadAccessUriOfMediaThumbnailFile(context, replaceEditedMediaItemIF.editedMediaItem);
        replaceEditedMediaItemIF.sourceUri = apiFetchWriteAccessUriOfMediaFileForEditingSharingExporting(context, replaceEditedMediaItemIF.originalMediaItem);
        replaceEditedMediaItemIF.outputUri = apiFetchWriteAccessUriOfMediaFileForEditingSharingExporting(context, replaceEditedMediaItemIF.editedMediaItem);

        try {
            if (ExifUtils.hasEXIF(context, replaceEditedMediaItemIF.sourceUri)) {
                ExifUtils.copyExifDataToAnotherUriWithoutOrientation(context, replaceEditedMediaItemIF.sourceUri, replaceEditedMediaItemIF.outputUri);
                long newMediaSize = UFS.getFileSize(context, replaceEditedMediaItemIF.outputUri);
                replaceEditedMediaItemIF.editedMediaItem.setSize(newMediaSize);
                if (dbManager != null) {
                    String columnName = "size";
                    dbManager.updateMediaItemInDbSelectedColumns(context, replaceEditedMediaItemIF.editedMediaItem, columnName);
                }
            }
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }

        try {
            replaceEditedMediaItemIF.replaceSuccess = UFS.copyFileAndLetOSSetLastModifiedDate(context, replaceEditedMediaItemIF.outputUri, replaceEditedMediaItemIF.sourceUri, null).isSuccess;

            if (replaceEditedMediaItemIF.replaceSuccess) {
                if (metadataManager != null) {
                    runAsync(() -> metadataManager.logFileAction(context, folder, replaceEditedMediaItemIF.originalMediaItem, ActionLogRecord.DDLAction.Update));
                }

                // only replace Thumbnail if photo has been successfully replaced
                UFS.copyFileAndLetOSSetLastModifiedDate(context, replaceEditedMediaItemIF.outputThumbUri, replaceEditedMediaItemIF.sourceThumbUri, null);
            }
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
    }

    private void afterEditingReplaceAttributesOfOriginalMediaItemWithEditedOnes(Context context, ReplaceEditedMediaItemIF replaceEditedMediaItemIF) {
        // The original takes over the edited item's size, dimensions, orientation, flag, media
        // type and caption, and those seven columns are written.
        replaceEditedMediaItemIF.originalMediaItem.setSize(replaceEditedMediaItemIF.editedMediaItem.getSize());
        replaceEditedMediaItemIF.originalMediaItem.setWidth(replaceEditedMediaItemIF.editedMediaItem.getWidth());
        replaceEditedMediaItemIF.originalMediaItem.setHeight(replaceEditedMediaItemIF.editedMediaItem.getHeight());
        replaceEditedMediaItemIF.originalMediaItem.setOrientation(replaceEditedMediaItemIF.editedMediaItem.getOrientation());
        replaceEditedMediaItemIF.originalMediaItem.setFlagImported(replaceEditedMediaItemIF.editedMediaItem.getFlagImported());
        replaceEditedMediaItemIF.originalMediaItem.setMediaType(replaceEditedMediaItemIF.editedMediaItem.getMediaType());
        replaceEditedMediaItemIF.originalMediaItem.setCaption(replaceEditedMediaItemIF.editedMediaItem.getCaption());
        MediaFolder folder = getFolder(context, replaceEditedMediaItemIF.originalMediaItem.getParentId());
        if (dbManager != null) {
            String columnName = "size" + "," + "width" + "," + "height" + "," + "orientation" + "," + "flagImported" + "," + "mediaType" + "," + "caption";
            dbManager.updateMediaItemInDbSelectedColumns(context, replaceEditedMediaItemIF.originalMediaItem, columnName);
        }
        if (metadataManager != null) {
            runAsync(() -> metadataManager.logMediaAction(context, folder, replaceEditedMediaItemIF.originalMediaItem, true));
        }
    }

    private void processImageForTextRecognition(Context context, MediaItem mediaItem, boolean immediateOrBackground) {
        // True only queues the item for default background recognition; false recognizes now and
        // queues an ad-hoc job if that fails.
        if (immediateOrBackground) {
            BackgroundProcessor.enqueueSingleMediaItemToDefaultBackgroundTextRecognition(context, mediaItem.getId());
            return;
        }

        if (!TextRecognizerHelper.recognizeAndSetTextInMediaItem(context, mediaItem).success) {
            BackgroundProcessor.enqueueSingleMediaItemForAdHocTextRecognition(context, mediaItem.getId());
        }
    }

    private void processImageForTextRecognitionWithLowPriority(Context context, long mediaItemId) {
        // Only queues the item; there is no inline attempt.
        BackgroundProcessor.enqueueSingleMediaItemToDefaultBackgroundTextRecognition(context, mediaItemId);
    }

    private void processImageForMotionPhotoRecognition(Context context, MediaItem mediaItem, boolean immediateOrBackground, MotionPhotoRecognizerHelper.MotionPhotoNotifier motionPhotoNotifier) {
        // Same split as processImageForTextRecognition: true queues, false tries now and queues an
        // ad-hoc job on failure.
        if (immediateOrBackground) {
            BackgroundProcessor.enqueueSingleMediaItemToDefaultBackgroundMotionPhotoRecognition(context, mediaItem.getId());
            return;
        }

        if (!MotionPhotoRecognizerHelper.recognizeAndSetMotionPhotoInMediaItem(context, mediaItem, motionPhotoNotifier).success) {
            BackgroundProcessor.enqueueSingleMediaItemForAdHocMotionPhotoRecognition(context, mediaItem.getId());
        }
    }

    private void processImageForReverseGeoCoding(Context context, MediaItem mediaItem, boolean immediateOrBackground) {
        // Same split as processImageForTextRecognition, applied to reverse geocoding.
        if (immediateOrBackground) {
            BackgroundProcessor.enqueueSingleMediaItemToDefaultBackgroundReverseGeoCoding(context, mediaItem.getId());
            return;
        }

        if (!ReverseGeocoderHelper.determineAndSetLocaleAddressInMediaItem(context, mediaItem).success) {
            BackgroundProcessor.enqueueSingleMediaItemForAdHocReverseGeoCoding(context, mediaItem.getId());
        }
    }

    protected void throwExceptionIfNotAllManagersInitialized() throws Exception {
        // The message lists which managers and roots are missing.
        if (!allManagersInitialized()) {
            throw new Exception(getStatusOfAllManagers());
        }
    }

    public boolean allManagersInitialized() {
        // Polls every 50 ms for up to 2000 ms, that is at most 40 sleeps, until all four managers
        // and their roots exist. Returns false and reports when the time runs out.
        boolean status = getAllManagersInitialized();
        if (status) {
            return true;
        }
        int waited = 0;
        final int interval = 50;
        while (!status && !timeout) {
            try {
                Thread.sleep(interval);
            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
            }
            status = getAllManagersInitialized();
            waited += interval;
            final int timeoutLimit = 2000; // 2 seconds
            timeout = waited >= timeoutLimit;
        }
        if (!status) {
            GAT.SendExceptionEvent(new Exception("Timeout detected while waiting for all managers to get initialized!"));
        }
        return status;
    }

    private boolean getAllManagersInitialized() {
        // True only when all four managers and each manager's root are non-null.
        return dbManager != null && fileManager != null && thumbnailsManager != null && metadataManager != null &&
                dbManager.root() != null && fileManager.root() != null && thumbnailsManager.root() != null && metadataManager.root() != null;
    }

    protected String getStatusOfAllManagers() {
        return "dbManager " + (dbManager == null ? "null" : "OK") + ", root=" + (dbManager == null || dbManager.root() == null ? "null" : dbManager.root().getName()) +
                ", fileManager " + (fileManager == null ? "null" : "OK") + ", root=" + (fileManager == null || fileManager.root() == null ? "null" : fileManager.root().getUri()) +
                ", thumbnailsManager " + (thumbnailsManager == null ? "null" : "OK") + ", root=" + (thumbnailsManager == null || thumbnailsManager.root() == null ? "null" : thumbnailsManager.root().getUri()) +
                ", metadataManager " + (metadataManager == null ? "null" : "OK") + ", root=" + (metadataManager == null || metadataManager.root() == null ? "null" : metadataManager.root().getUri());
    }

    protected void migrateLegacyFolderMetadata(Context context) {
        if (dbManager == null) {
            return;
        }
        final long cntFolders = dbManager.countAllFolders(context);
        final long cntMediaItems = dbManager.countAllMediaItems(context);
        // The maximum counts each folder twice, each item once, plus one step for the start; for
        // example, 10 folders and 200 items give 221. That first step is taken before the walk.
        final int max = (int)(cntFolders * 2) + 1 + (int)cntMediaItems;
        ProgressTracker progressTracker = new ProgressTracker(context, progressListener, max);
        progressTracker.increaseProgress(1).onProgressUpdate();
        migrateLegacyFolderMetadata(context, dbManager.root(), progressTracker);
        progressTracker.onProgressComplete();
    }

    protected void migrateLegacyFolderMetadata(Context context, MediaFolder folder, ProgressTracker progressTracker) {
        // A folder counts as having legacy metadata if it is the root or holds a "_meta.json"
        // file; only then is its metadata set and logged and its subfolders logged and recursed
        // into. Items of a simple folder advance progress either way. The legacy files are then
        // deleted whether or not migration ran.
        if ((metadataManager != null) && (context != null) && (folder != null)) {
            if (folder.getRelativePath() == null) {
                folder = getFolder(context, folder);
            }
            if ((folder != null) && (folder.getRelativePath() != null)) {
                try {
                    boolean lastMetadataExistsForThisFolder = folder.isRoot();
                    if (!lastMetadataExistsForThisFolder) {
                        StoredFile folderFile = folder.getLinkedStoredFile(Folder);
                        if ((folderFile != null) && !folderFile.isNull()) {
                            StoredFile jsonFile = folderFile.findChildFile("_meta.json");
                            lastMetadataExistsForThisFolder = (jsonFile != null) && !jsonFile.isNull() && jsonFile.exists();
                        }
                    }
                    if (lastMetadataExistsForThisFolder) {
                        metadataManager.setAllMetadataFilesOfFolder(context, folder);
                        metadataManager.logFolderAction(context, folder, true);
                    }
                    if (folder.isSimpleFolder()) {
                        ArrayList<MediaItem> mediaItems = onDB().withoutProgressListener().getAllMediaItemsInFolder(context, folder);
                        if ((mediaItems != null) && !mediaItems.isEmpty()) {
                            for (MediaItem mediaItem : mediaItems) {
                                progressTracker.increaseProgress(1).onProgressUpdate();
                                if (lastMetadataExistsForThisFolder) {
                                    metadataManager.logMediaAction(context, folder, mediaItem, true);
                                    metadataManager.logFileAction(context, folder, mediaItem, ActionLogRecord.DDLAction.Create);
                                }
                            }
                        }
                    } else {
                        // The nested listener turns each progress update from the subfolder
                        // listing into one step on the outer tracker.
                        ArrayList<MediaFolder> subFolders = withProgressListener(new ProgressListener() {
                            @Override
                            public void onProgressUpdate(ProgressTracker nested) {
                                progressTracker.increaseProgress(1).onProgressUpdate();
                            }
                        }).getAllDirectSubfoldersOfGroup(context, folder);
                        if ((subFolders != null) && !subFolders.isEmpty()) {
                            for (MediaFolder subFolder : subFolders) {
                                progressTracker.increaseProgress(1).onProgressUpdate();
                                if (lastMetadataExistsForThisFolder) {
                                    metadataManager.logFileAction(context, folder, subFolder, ActionLogRecord.DDLAction.Create);
                                    migrateLegacyFolderMetadata(context, subFolder, progressTracker);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    GAT.SendExceptionEvent(e);
                }
            }
        }

        deleteLegacyFolderMetadata(context, folder);
    }

    private void deleteLegacyFolderMetadata(Context context, MediaFolder folder) {
        // Finds the folder file, through the file manager when the folder has none, then deletes
        // "_meta.json", "_media.csv" and the replicas of the latter.
        if ((context == null) || (folder == null) || (fileManager == null)) {
            return;
        }
        StoredFile folderFile = folder.getLinkedStoredFile(Folder);
        if ((folderFile == null) || folderFile.isNull()) {
            MediaFolder folderFromFilesMetadata = fileManager.getFolder(context, folder);
            folderFile = folderFromFilesMetadata == null ? null : folderFromFilesMetadata.getLinkedStoredFile(Folder);
        }
        if ((folderFile == null) || folderFile.isNull()) {
            return;
        }
        // delete the legacy metadata files and their replicas
        folderFile.deleteChildFile("_meta.json");
        folderFile.deleteChildFile("_media.csv");
        deleteLegacyFolderMediaMetadataReplica(context, folderFile);
    }

    protected void deleteLegacyFolderMediaMetadataReplica(Context context, StoredFile folderFile) {
        deleteFolderMediaMetadataReplica(context, folderFile, "_media.csv");
    }

    protected void deleteFolderMediaMetadataReplica(Context context, StoredFile folderFile, String fileName) {
        if ((context == null) || (folderFile == null) || folderFile.isNull() || (fileName == null)) {
            return;
        }

        // Replicas are named after the file with " (1)" up to " (100)" appended, e.g. "_media.csv
        // (3)". A replica that is a directory first has its four metadata files deleted, and every
        // delete attempt is reported, whether it succeeded or not.
        Set<String> fileNamesOfReplicas = new HashSet<>();
        for (int i = 1; i <= 100; i++) {
            fileNamesOfReplicas.add(fileName + " (" + i + ")");
        }

        List<StoredFile> storedFiles = folderFile.listFiles();

        if (storedFiles == null) {
            return;
        }

        for (StoredFile storedFile : storedFiles) {
            if ((storedFile == null) || storedFile.isNull()) {
                continue;
            }
            String name = storedFile.getName();
            if (!fileNamesOfReplicas.contains(name)) {
                continue;
            }
            if (storedFile.isDirectory() && (metadataManager != null)) {
                // Device Metadata
                metadataManager.deleteFolderMetadataFile(storedFile, DeviceMetadata);
                // Files Metadata
                metadataManager.deleteFolderMetadataFile(storedFile, FilesMetadata);
                // Folder Metadata
                metadataManager.deleteFolderMetadataFile(storedFile, FolderMetadata);
                // Folder Media Metadata
                metadataManager.deleteFolderMetadataFile(storedFile, FolderMediaMetadata);
            }
            boolean deleted = storedFile.delete();
            if (deleted) {
                GAT.SendExceptionEvent(new Exception("Deleted replica of " + fileName + ": " + name));
            } else {
                GAT.SendExceptionEvent(new Exception("Failed to delete detected replica of " + fileName + ": " + name));
            }
        }
    }

    protected void ensureAllMediaItemsHaveUUID(Context context) {
        if (dbManager == null) {
            return;
        }

        ArrayList<MediaItem> mediaItems = dbManager.getAllMediaItemsInDBForDataMigrationsAndMassCorrections(context);
        if ((mediaItems != null) && !mediaItems.isEmpty()) {
            ProgressTracker progressTracker = new ProgressTracker(context, progressListener, mediaItems.size());
            for (MediaItem mediaItem : mediaItems) {
                progressTracker.increaseProgress(1).onProgressUpdate();
                // Only items with a null or empty UUID get a random one, written as a single
                // column.
                if ((mediaItem.getUUID() == null) || mediaItem.getUUID().isEmpty()) {
                    mediaItem.setUUID(UUID.randomUUID().toString());
                    dbManager.updateMediaItemInDbSelectedColumns(context, mediaItem, "UUID");
                }
            }
            progressTracker.onProgressComplete();
        }
    }

    protected void ensureAllFoldersHaveUUID(Context context) {
        if (dbManager == null) {
            return;
        }

        ArrayList<MediaFolder> mediaFolders = dbManager.getAllFoldersInDBForDataMigrationsAndMassCorrections(context);
        if ((mediaFolders != null) && !mediaFolders.isEmpty()) {
            ProgressTracker progressTracker = new ProgressTracker(context, progressListener, mediaFolders.size());
            for (MediaFolder mediaFolder : mediaFolders) {
                progressTracker.increaseProgress(1).onProgressUpdate();
                // Folders that already have a UUID, and null entries, are skipped; the others get
                // a random UUID written as a single column.
                if ((mediaFolder == null) || ((mediaFolder.getUUID() != null) && !mediaFolder.getUUID().isEmpty())) { continue; }
                mediaFolder.setUUID(UUID.randomUUID().toString());
                dbManager.updateFolderInDB(context, mediaFolder, "UUID");
            }
            progressTracker.onProgressComplete();
        }
    }

    protected void deleteDuplicateSystemFolders(Context context) {
        if (dbManager == null) {
            return;
        }

        final String caseInsensitiveVersion = "_system_files";
        // "_" is a single-character wildcard in SQL LIKE, so each one is escaped with "!" and the
        // escape character is passed along. The pattern "!_system!_files%" then matches names that
        // start with the literal "_system_files".
        final String escapedForLikeVersion = caseInsensitiveVersion.replace("_", "!_");
        final ArrayList<MediaFolder> mediaFolders = dbManager.getAllFoldersInDBWithNameLike(context, escapedForLikeVersion + "%", "!");
        if (mediaFolders == null || mediaFolders.isEmpty()) {
            return;
        }

        ProgressTracker progressTracker = new ProgressTracker(context, progressListener, mediaFolders.size());

        Set<Long> potentialGroups = new HashSet<>();
        // Each match has its metadata files removed and is deleted with force, which skips the
        // trash bin, and its parent is remembered as a group to tidy.
        for (MediaFolder mediaFolder : mediaFolders) {
            progressTracker.increaseProgress(1).onProgressUpdate();
            MediaFolder folderFromDB = getFolder(context, mediaFolder);
            if (folderFromDB != null) {
                String name = folderFromDB.getName();
                if (name != null) {
                    potentialGroups.add(folderFromDB.getParentId());

                    if (metadataManager != null) {
                        // delete all metadata files from that folder
                        StoredFile folderFile = folderFromDB.getLinkedStoredFile(Folder);
                        // Files Metadata
                        metadataManager.deleteFolderMetadataFile(folderFile, FilesMetadata);
                        // Folder Metadata
                        metadataManager.deleteFolderMetadataFile(folderFile, FolderMetadata);
                        // Folder Media Metadata
                        metadataManager.deleteFolderMetadataFile(folderFile, FolderMediaMetadata);
                    }

                    deleteFolder(context, folderFromDB, false, true);

                    GAT.SendExceptionEvent(new Exception("Deleted duplicate folder " + name));
                }
            }
        }

        Set<Long> didSomething = new HashSet<>();
        // A parent whose only subfolder has the default unsorted folder name from the resources,
        // and which holds no items, has that subfolder deleted too. A parent left with no
        // subfolders becomes a simple folder, while one that still has subfolders is only
        // reported. Parents with an empty listing are skipped before these checks.
        for (long potentialGroupId : potentialGroups) {
            MediaFolder potentialGroup = getFolder(context, potentialGroupId);
            if (potentialGroup == null || !potentialGroup.isFolderGroup() || !didSomething.add(potentialGroupId)) { continue; }
            ArrayList<MediaFolder> subFolders = withProgressListener(new ProgressListener() {
                @Override
                public void onProgressUpdate(ProgressTracker tracker) {
                    progressTracker.increaseProgress(1).onProgressUpdate();
                }
            }).getAllDirectSubfoldersOfGroup(context, potentialGroup);
            if ((subFolders == null) || subFolders.isEmpty()) { continue; }
            int cntSubFolders = subFolders.size();
            if (cntSubFolders == 1) {
                MediaFolder subFolder = subFolders.get(0);
                subFolder = getFolder(context, subFolder);
                if (subFolder != null) {
                    String subFolderName = subFolder.getName();
                    if (subFolderName != null && subFolderName.equals(context.getString(R.string.default_folder_unsorted_name))) {
                        if (onDB().withoutProgressListener().apiGetCountOfMediaItemsInFolder(context, potentialGroupId) == 0) {
                            // delete Unsorted subfolder
                            deleteFolder(context, subFolder, false, true);
                            cntSubFolders--;
                        }
                    }
                }
            }
            if (cntSubFolders == 0) {
                // folder group is now empty, therefore convert folder group to simple folder
                convertFolderGroupToSimpleFolder(context, potentialGroup);
            } else {
                GAT.SendExceptionEvent(new Exception("Did not convert folder " + potentialGroup.getName() + " to simple folder after deleting a duplicate system files subfolder because there are further subfolders."));
            }
        }

        progressTracker.onProgressComplete();
    }

    protected void convertFolderGroupToSimpleFolder(Context context, MediaFolder potentialGroup) {
        // Only the folder-type column is written; the folder's content is not touched.
        if (context == null || potentialGroup == null || dbManager == null) {
            return;
        }

        potentialGroup.setIsSimpleFolder();
        String columnName = "idStandard";
        dbManager.updateFolderInDB(context, potentialGroup, String.join(",", columnName));
        GAT.SendExceptionEvent(new Exception("Converted folder " + potentialGroup.getName() + " to simple folder after deleting a duplicate system files subfolder."));
    }

    protected void deleteSystemFoldersReplicaOfFolderID(Context context, long folderId) {
        // Deletes the "_system_files (1)" to "(100)" replicas inside the folder, which is resolved
        // through the database and file managers.
        if (dbManager == null || fileManager == null) {
            return;
        }
        MediaFolder folder = on(0b0000_0011).getFolder(context, folderId);
        if (folder == null) {
            return;
        }
        StoredFile folderFile = folder.getLinkedStoredFile(Folder);
        if (folderFile == null || folderFile.isNull()) {
            return;
        }
        deleteFolderMediaMetadataReplica(context, folderFile, "_system_files");
    }

    /**
     * A stack entry for deleteFolder: childrenProcessed false means the folder still has to be
     * expanded, and true means its children are done and the folder itself can go. equals compares
     * both components.
     */
    private record FolderVisit(MediaFolder folder, boolean childrenProcessed) {

        private FolderVisit(MediaFolder folder, boolean childrenProcessed) {
            this.folder = folder;
            this.childrenProcessed = childrenProcessed;
        }

        public boolean childrenProcessed() {
            return childrenProcessed;
        }

        @Override
        public final boolean equals(Object o) {
            return recordEquals(o);
        }

        public MediaFolder folder() {
            return folder;
        }

        private boolean recordEquals(Object object) {
            if (!(object instanceof FolderVisit)) {
                return false;
            }
            final FolderVisit other = (FolderVisit) object;
            return (
                    (childrenProcessed == other.childrenProcessed) &&
                    Objects.equals(folder, other.folder)
            );
        }
    }

    /**
     * A stack entry for moveFolder. newFolder and isRename are set only on a group's second entry,
     * which finalizes the group once its children have moved.
     */
    private record MoveFolderVisit(MediaFolder sourceFolder, MediaFolder toParentFolder, boolean childrenProcessed, MediaFolder newFolder, boolean isRename) {

        private MoveFolderVisit(MediaFolder sourceFolder, MediaFolder toParentFolder, boolean childrenProcessed, MediaFolder newFolder, boolean isRename) {
            this.sourceFolder = sourceFolder;
            this.toParentFolder = toParentFolder;
            this.childrenProcessed = childrenProcessed;
            this.newFolder = newFolder;
            this.isRename = isRename;
        }

        public boolean childrenProcessed() {
            return childrenProcessed;
        }

        @Override
        public final boolean equals(Object o) {
            return recordEquals(o);
        }

        public boolean isRename() {
            return isRename;
        }

        public MediaFolder newFolder() {
            return newFolder;
        }

        public MediaFolder sourceFolder() {
            return sourceFolder;
        }

        public MediaFolder toParentFolder() {
            return toParentFolder;
        }

        private boolean recordEquals(Object object) {
            if (!(object instanceof MoveFolderVisit)) {
                return false;
            }
            final MoveFolderVisit other = (MoveFolderVisit) object;
            return (
                    (childrenProcessed == other.childrenProcessed) &&
                    (isRename == other.isRename) &&
                    Objects.equals(sourceFolder, other.sourceFolder) &&
                    Objects.equals(toParentFolder, other.toParentFolder) &&
                    Objects.equals(newFolder, other.newFolder)
            );
        }
    }

    /**
     * Pair returned by resolveMediaItemIdToFolderAndMediaItem; both fields are null when the id
     * could not be resolved.
     */
    protected static class MediaItemInFolder {
        MediaFolder parentFolder; MediaItem mediaItem;
        protected MediaItemInFolder(MediaFolder parentFolder, MediaItem mediaItem) {
            this.parentFolder = parentFolder; this.mediaItem = mediaItem;
        }
    }
}
