/*
 * Declares the operations a media storage location offers: URIs for media files and thumbnails,
 * queries over media items and folders, edits described by the request objects in this package,
 * syncing with the file system, and background recognition. Every method takes an Android Context
 * first. Most mutating calls take one request object and return the updated MediaItem or
 * MediaFolder, or a list of them for batch operations. Creating a media item takes two calls: step
 * 1 takes MediaImportData and returns a MediaItem, and step 2 takes an ExistingDBItemIF naming
 * that item.
 */
package com.garrovik.garrovik.ufs.api;

import android.content.Context;
import android.net.Uri;

import com.garrovik.garrovik.imageprocessing.MotionPhotoRecognizerHelper;
import com.garrovik.garrovik.importer.MediaImportData;
import com.garrovik.garrovik.progresstracker.ProgressListener;
import com.garrovik.garrovik.progresstracker.ProgressTracker;
import com.garrovik.garrovik.search.BlockOfObjectsToTraverse;
import com.garrovik.garrovik.ufs.file.PathForDisplay;
import com.garrovik.garrovik.ufs.location.MediaDataSource;
import com.garrovik.garrovik.ufs.location.MediaFolder;
import com.garrovik.garrovik.ufs.location.MediaFolderStats;
import com.garrovik.garrovik.ufs.location.MediaItem;
import com.garrovik.garrovik.ufs.location.MediaItemSize;
import com.garrovik.garrovik.ufs.location.Tag;

import java.util.List;

public interface LocationAPI {

    Uri
    apiActionGenerateMediaThumbnailAndFetchItsUri(
            final Context context,
            final MediaItem mediaItem );

    Uri apiFetchReadAccessUriOfMediaThumbnailFile(
            final Context context,
            final MediaItem mediaItem);

    Uri apiFetchWriteAccessUriOfMediaThumbnailFile(
            final Context context,
            final MediaItem mediaItem);


    /**
     * Media file URIs come in four variants, read or write access, each either for on-screen
     * viewing or for analyzing, editing, sharing and exporting, so a caller picks the one matching
     * its purpose.
     */
    Uri apiFetchReadAccessUriOfMediaFileForViewingOnScreen(
            final Context context,
            final MediaItem mediaItem);

    Uri apiFetchReadAccessUriOfMediaFileForAnalyzingEditingSharingExporting(
            final Context context,
            final MediaItem mediaItem);

    Uri apiFetchWriteAccessUriOfMediaFileForViewingOnScreen(
            final Context context,
            final MediaItem mediaItem);

    Uri apiFetchWriteAccessUriOfMediaFileForEditingSharingExporting(
            final Context context,
            final MediaItem mediaItem);

    MediaItem apiGetSingleMediaItemByUri( final Context context, final Uri uri );

    /**
     * Items are named by the ExistingDBItemIF entries of the DBItemsList, each with an id and a
     * parent id that is -1 when only the id was known.
     */
    List<MediaItem> apiGetMediaItemList(final Context context, final DBItemsList DBIItemList);

    BlockOfObjectsToTraverse<MediaItem>
    apiGetAllMediaItemsInLocationBlockWise(final Context context, final long blockSize);

    /**
     * Filter flags are combined with OR in MediaItemFilterIF, for example FAVORITES | VIDEOS gives
     * 0x300.
     */
    List<MediaItem> apiGetAllMediaItemsInLocationWithFilter( final Context context, final MediaItemFilterIF filterObject );

    List<MediaItem> apiGetAllMediaItemsInLocation( final Context context );

    /**
     * The MediaItem returned here supplies the id that step 2 expects, wrapped in an
     * ExistingDBItemIF.
     */
    MediaItem apiActionCreateMediaItemStep1PreCreateDBItemAndEmptyFiles(
            final Context context,
            final MediaImportData mediaImportData);

    MediaItem apiActionCreateMediaItemStep2FinalizeCreation(
            final Context context,
            final ExistingDBItemIF mediaItemId
    );

    MediaItem apiActionSetMediaItemAsMotionPhoto( final Context context, final SetMediaItemAsMotionPhotoIF setMediaItemAsMotionPhotoIF );

    MediaItem apiActionSetMediaItemRecognizedText( final Context context, final SetMediaItemRecognizedTextIF setMediaItemRecognizedTextIF );

    /**
     * Has no return value, so any outcome travels through the request's public URI fields and
     * replaceSuccess flag, which start as null and false.
     */
    void apiActionReplaceOriginalMediaItemAfterEditing( final Context context, final ReplaceEditedMediaItemIF replaceEditedMediaItemIF);

    /**
     * Each single-attribute change takes a request extending ExistingDBItemIF, with the item's id
     * and parent id plus the new value, and returns a MediaItem.
     */
    MediaItem apiActionChangeMediaItemOrientation( final Context context, final SetMediaItemOrientationIF setMediaItemOrientationIF );

    MediaItem apiActionChangeMediaItemFavorite( final Context context, final SetMediaItemFavoriteIF setMediaItemFavoriteIF );

    MediaItem apiActionChangeMediaItemTags( final Context context, final SetMediaItemTagsIF setMediaItemTagsIF );

    MediaItem apiActionChangeMediaItemLocaleAddress( final Context context, final SetMediaItemLocaleAddressIF setMediaItemLocaleAddressIF );

    MediaItem apiActionChangeVideoDuration( final Context context, final SetVideoDurationIF setVideoDurationIF );

    MediaItem apiActionChangeMediaItemCaption( final Context context, final SetMediaItemCaptionIF setMediaItemCaptionIF );

    /**
     * Copy and move share CopyMoveDBItemsIF: source items with their current parents, plus one
     * destination parent id for all of them.
     */
    List<MediaItem> apiActionCopyMediaItems( final Context context, CopyMoveDBItemsIF copyMoveDBItemsIF );

    List<MediaItem> apiActionMoveMediaItems( final Context context, CopyMoveDBItemsIF copyMoveDBItemsIF );

    List<MediaItem> apiActionDeleteMediaItems( final Context context, DeleteMediaItemsIF deleteMediaItemsIF );

    List<MediaItem> apiGetAllDeletedMediaItemsInLocationWithFilter( final Context context, final MediaItemFilterIF filterObject );

    MediaItem apiActionRenameMediaItem( final Context context, final RenameMediaItemIF renameMediaItemIF);

    /**
     * Returns a MediaDataSource cursor rather than a list; the filter can carry an afterId, which
     * the two-argument constructor pairs with the AFTER_ID bit.
     */
    MediaDataSource.MediaItemFilterCursor
    apiGetIdOfNextMediaItemFromFilter(final Context context, final MediaItemFilterIF prevMediaItemDBItemFilter);

    MediaDataSource.MediaFolderFilterCursor
    apiGetIdOfNextMediaFolderFromFilter(final Context context, final MediaFolderFilterIF prevMediaItemDBItemFilter);

    MediaItem apiGetSingleMediaItem( final Context context, final ExistingDBItemIF dbItem );

    /**
     * Group and folder edits each rename and restyle in one call; EditFolderIF also carries an
     * emoji that is never null.
     */
    MediaFolder apiActionApplyEditGroupAndRenameGroup(Context context, EditGroupIF editGroupIF);

    MediaFolder apiActionApplyEditFolderAndRenameFolder(Context context, EditFolderIF editFolderIF);

    /**
     * MoveFolderIF holds the destination as its parent id, so the folder's current parent is not
     * part of the request.
     */
    MediaFolder apiActionMoveFolder(  final Context context, final MoveFolderIF moveFolderIF );

    MediaFolder apiActionDeleteFolder(  final Context context, final DeleteFolderIF deleteFolderIF );

    MediaFolder apiActionCreateFolder( final Context context, final CreateFolderIF createFolderIF, final ProgressListener progressListener );
    MediaFolder apiActionCreateGroup( final Context context, final CreateGroupIF createGroupIF, final ProgressListener progressListener );

    List<MediaFolder> apiGetAllFoldersInLocation( final Context context );

    void apiActionPutFolderToCacheToSpeedUpSubsequentOperations(Context context, long folderId);

    void apiActionPutFilesOfFolderToCacheToSpeedUpSubsequentOperations(Context context, long folderId);

    List<Tag> apiGetAllUniqueTagsInLocation( final Context context );

    int apiGetCountOfMediaItemsInFolder( final Context context, final long folderId );

    MediaFolder apiGetFolder( final Context context, final String whereMediaFolders, final long folderId );

    MediaFolder apiGetFolder( final Context context, final long folderId );

    MediaItemSize apiGetSizeOfLocation(Context context);

    MediaItem apiGetFirstMediaItemOfSimpleFolder(final Context context, final long folderId);

    MediaFolderStats apiGetFolderStats(final Context context, final long folderId);

    List<MediaFolder> apiGetDirectSubfoldersOfGroupForGroupPreview(final Context context, final long groupId);

    /**
     * Recognition calls take a bare media item id rather than a request object; the motion photo
     * variant takes a MotionPhotoNotifier and returns nothing.
     */
    void apiActionProcessImageForMotionPhotoRecognition(final Context context, final long mediaItemId, final MotionPhotoRecognizerHelper.MotionPhotoNotifier notifier, final boolean testMode);

    void apiActionProcessImageForTextRecognition(final Context context, final long mediaItemId, final boolean testmode);

    void apiActionProcessImageForTextRecognitionWithLowPriority(final Context context, final long mediaItemId);

    List<MediaFolder> apiGetAllSubGroupsOfGroup(final Context context, final long groupId);

    List<MediaItem> apiGetAllMediaItemsOfSimpleFolder(final Context context, final long groupId);

    List<MediaItem> apiGetAllMediaItemsOfSimpleFolder(final Context context, final MediaFolder folder);

    List<MediaFolder> apiGetAllDirectSubfoldersOfGroup(final Context context, final long groupId);

    List<MediaFolder> apiGetAllDirectSubfoldersOfRoot(final Context context);

    // location addresses
    void apiActionProcessImageForReverseGeocoding(final Context context, final long mediaItemId, final boolean testMode);

    /**
     * Whole-location and single-folder sync both report progress through a ProgressTracker and
     * return a SyncResultIF.
     */
    SyncResultIF apiActionSyncLocationWithFileSystem(final Context context, ProgressTracker progressTracker);

    SyncResultIF apiActionSyncFolderWithFileSystem(final Context context, SyncFolderWithFileSystemIF syncFolderIF, ProgressTracker progressTracker);

    List<Tag> apiGetAllUniqueTagsInLocationAndString(final Context context, String searchString);

    MediaItem apiActionRestoreAttributesOfEditedMediaItemFromBackup(Context context, MediaItem editedMediaItem, MediaItem backupMediaItem);

    PathForDisplay apiFetchFolderPathForDisplay(Context context, long folderId);

    PathForDisplay apiFetchRootFolderPathForDisplay(Context context);

    /**
     * Reorder calls pass an ordered id list plus whether the order was set by hand, and return the
     * affected folders or items.
     */
    List<MediaFolder> apiActionReorderSubfoldersInGroup(final Context context, final ReorderSubfoldersInGroupIF reorderSubfoldersInGroupIF);

    List<MediaItem> apiActionReorderMediaItemsInSimpleFolder(final Context context, final ReorderMediaItemsInSimpleFolderIF reorderMediaItemsInSimpleFolderIF);

}
