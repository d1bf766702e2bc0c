/*
 * Reconciles the database entries of a location's folder subtree with the folders and media files
 * now present in the file system, then applies folder and media metadata to what the sync added.
 * collectLocationProcessingInfo records every registered folder id and media item id, and those id
 * lists are then treated as "not yet seen". processFolders matches physical folders by relative
 * path, reusing or creating entries and removing matched ids, then deletes the folders whose ids
 * remain. processMediaItems does the same for media files, imports new or changed files and
 * deletes unmatched items, and processMetadata replays the metadata files onto the added items.
 * The steps share these lists and maps, so they rely on running in the order collect, folders,
 * media items, metadata, finalize.
 */
package com.garrovik.garrovik.ufs.location;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.garrovik.garrovik.R;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.UserPreference;
import com.garrovik.garrovik.enums.FoldersSortingOrder;
import com.garrovik.garrovik.enums.TransferAction;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.importer.Importer;
import com.garrovik.garrovik.importer.MediaImportData;
import com.garrovik.garrovik.progresstracker.ProgressListenerRetrievingDataDelayed;
import com.garrovik.garrovik.progresstracker.ProgressTracker;
import com.garrovik.garrovik.ufs.api.DeleteMediaItemsIF;
import com.garrovik.garrovik.ufs.file.StoredFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * This class is responsible to synchronize files in a file system with the database.
 * The most important part is the deletion of files and folders from the database, which no longer exist in the file system.
 * MediaItems and Folders in the database will be preserved, if they are already up-to-date and neither deleted nor moved to a different folder.
 * So, preserved entries will not lose their rating, caption, albums and other annotations added to them.
 * When a new folder is added from the file system, its metadata is logged and applied to the media items added by the sync.
 */
public class SyncWithFileSystem extends LocationProcessing
{
    //to improve performance, a map is used between RelativePath and the synchronized folders
    //considering that the syncFolder() method will be called multiple times
    private final HashMap<String, MediaFolder> mapRelativePathToRegisteredFolder = new HashMap<>();
    /**
     * Keys the cache by the absolute path string, so two RelativePath objects for the same place
     * find the same entry; a folder with a null relative path is never cached, and syncFolder
     * therefore creates it anew.
     */
    private void addToMapRelativePathToRegisteredFolder(final MediaFolder registeredFolder) {
        if(registeredFolder != null){
            final RelativePath relativePath = registeredFolder.getRelativePath();
            if(relativePath != null){
                mapRelativePathToRegisteredFolder.put(relativePath.getAbsolutePath(), registeredFolder);
            }
        }
    }
    /**
     * A null path or an unknown path both give null, which syncFolder takes to mean "not
     * registered yet".
     */
    private MediaFolder getFromMapRelativePathToRegisteredFolder(final RelativePath relativePath) {
        return relativePath != null ? mapRelativePathToRegisteredFolder.get(relativePath.getAbsolutePath()) : null;
    }
    /**
     * Folders seen in the file system, in the order processMediaItems walks them: the sync root,
     * its synced subfolders and any folder groups produced by converting a simple folder.
     */
    private final ArrayList<MediaFolder>                allFoldersFromFileSystem    = new ArrayList<>();
    /**
     * Folder id mapped to the media items this sync added to it; a key is also added, with an
     * empty list, for folders created, converted or losing items, and processMetadata visits
     * exactly these keys.
     */
    private final HashMap<Long, ArrayList<MediaItem>>   allFoldersImpactedBySync    = new HashMap<>();
    /**
     * Every item imported by this sync; processMetadata copies it as the list of items still
     * waiting for metadata.
     */
    private final ArrayList<MediaItem>                  allMediaItemsAddedBySync    = new ArrayList<>();
    /**
     * Filled with all registered folder ids at the start; syncFolder removes each id it matches,
     * and whatever is left is deleted by deleteFoldersNotExistingInTheFileSystem.
     */
    private final ArrayList<Long>                       registeredFolderIdsAtSyncStart      = new ArrayList<>();
    /**
     * Filled with all registered media item ids at the start; ids are removed when an up-to-date
     * file matches or when their folder is deleted, and the rest are deleted by
     * deleteMediaItemsNotMatchedToFiles.
     */
    private final ArrayList<Long>                       registeredMediaItemIdsAtSyncStart   = new ArrayList<>();
    /**
     * Sum of getTempIntAggregator over the root and every scanned subfolder, used as the progress
     * maximum for the media step.
     */
    private int nrOfMediaFilesInFileSystem;
    /**
     * Created on the first import by setExecutorsForAddingMediaItems and shared by all later
     * imports; shut down on finish or failure.
     */
    private Importer.ExecServicesForAddingMediaItems execServicesForAddingMediaItems = null;

    public SyncWithFileSystem(final Context context, final Location location, final MediaFolder giveSyncRootAndAllNestedFolders, final ProgressTracker progressTracker)
    {
        // The same location and root folder serve as both source and destination.
        super(context, location, giveSyncRootAndAllNestedFolders, location, giveSyncRootAndAllNestedFolders, progressTracker);
    }

    @Override
    protected void initLocationProcessing()
    {
    }
    @Override
    protected void initProgressTracker()
    {
        if(progressTracker == null){
            return;
        }
        // One step for each startNewStep call: info collection, folder sync, media sync and
        // metadata.
        progressTracker.addSteps(4);
    }

    @Override
    protected void collectLocationProcessingInfo()
    {
        if(progressTracker != null){
            progressTracker.startNewStep(R.string.sync_step_collecting_info);
        }

        if(progressTracker != null){
            progressTracker.startNewSubStep(R.string.sync_step_collecting_info_reg_folders);
        }

        // Snapshot of the registered subtree; filling the map here makes each later syncFolder
        // lookup a single hash lookup.
        final List<MediaFolder> registeredFolders = sourceLocation.fromDB().getFolderSubtree(context, sourceRootFolder);
        if(registeredFolders != null && !registeredFolders.isEmpty()) {
            for (final MediaFolder rf : registeredFolders) {
                if (rf != null) {
                    //no need to monitor progress for init of HashMap, unless there is a huge number of folders
                    addToMapRelativePathToRegisteredFolder(rf);
                    registeredFolderIdsAtSyncStart.add(rf.getId());
                }
            }
        }
        // When the whole location is synced, the trash bin id joins the pending list, so it
        // survives only if a matched folder removes it.
        if(sourceRootFolderIsLocationRoot) {
            final MediaFolder trashBinFolder = sourceLocation.dbManager().getTrashBinFolder(context);
            if(trashBinFolder != null) {
                registeredFolderIdsAtSyncStart.add(trashBinFolder.getId());
            }
        }

        if(progressTracker != null){
            progressTracker.startNewSubStep(R.string.sync_step_collecting_info_reg_media);
            progressTracker.setMax(sourceLocation.fromDB().apiGetCountOfMediaItemsInFolder(context, sourceRootFolder.getId()));
        }
        // Every id added here is a deletion candidate until a file in the file system matches it.
        registeredMediaItemIdsAtSyncStart.addAll(sourceLocation.fromDB().getAllMediaItemIdsInFolderSubtree(context, sourceRootFolder));

        if(sourceRootFolderIsLocationRoot){
            // Items already marked deleted are included as well, so they are removed unless their
            // file is found again.
            final List<Long> ids = sourceLocation.fromDB().getIdsOfAllDeletedMediaItemsInLocation(context);
            if(ids != null && !ids.isEmpty()) {
                registeredMediaItemIdsAtSyncStart.addAll(ids);
            }
        }

        if(progressTracker != null){
            progressTracker.onProgressComplete();
        }
    }

    @Override
    protected void processFolders()
    {
        if(sourceRootFolder == null){
            return;
        }

        if(progressTracker != null){
            progressTracker.startNewSubStep(R.string.sync_step_main_folder);
            progressTracker.setMax(1);
        }

        nrOfMediaFilesInFileSystem = 0;

        // Reads the physical tree for the sync root; the id is reset to -1 below, and the real id
        // comes from the registered folder that syncFolder returns.
        MediaFolder syncRootAndAllNestedFolders = sourceLocation.getFolder(context, sourceRootFolder.copy());
        if(syncRootAndAllNestedFolders != null){
            syncRootAndAllNestedFolders = syncRootAndAllNestedFolders.copy();
        }

        if(syncRootAndAllNestedFolders != null) {
            syncRootAndAllNestedFolders.setId(-1);
            if(!sourceRootFolderIsLocationRoot){
                // Only a non-root sync folder is matched or created like any other folder; for the
                // location root, sourceRootFolder itself is listed.
                syncRootAndAllNestedFolders = syncFolder(context, syncRootAndAllNestedFolders);
                if(syncRootAndAllNestedFolders != null){
                    allFoldersFromFileSystem.add(syncRootAndAllNestedFolders);
                }
            }
            else{
                allFoldersFromFileSystem.add(sourceRootFolder); //Location and its root Folder are equivalent concepts
            }
            if(progressTracker != null){
                progressTracker.increaseProgress(1).onProgressUpdate();
            }
            // The root's subfolders are read and synced before any deletion.
            final List<MediaFolder> subfolders = syncSubfolders(syncRootAndAllNestedFolders);
            allFoldersFromFileSystem.addAll(subfolders);
            // This must follow the whole folder sync, because only matching removes ids from the
            // pending list; running it earlier would delete folders that still exist.
            deleteFoldersNotExistingInTheFileSystem();
        }

        if(progressTracker != null){
            progressTracker.onProgressComplete();
        }
    }

    /**
     * Synchronizes a folder from the file system with the database, {@link #mapRelativePathToRegisteredFolder} and {@link #allFoldersImpactedBySync}
     * @param folder maps directly to a physical folder in the file system
     * @return a copy of the registered folder, or null if it could not be created
     */
    private MediaFolder syncFolder(final Context context, final MediaFolder folder)
    {
        // With no context or folder, the input is returned unchanged instead of a registered copy.
        if(context == null || folder == null){
            return folder;
        }

        final StoredFile linkedFolder = folder.getLinkedStoredFile(LinkedFileType.Folder);
        // A "_meta.json" file in the physical folder is the only condition, besides a metadata
        // manager, for logging a newly created folder.
        final StoredFile metadataFile = linkedFolder == null || linkedFolder.isNull() ? null : linkedFolder.findChildFile("_meta.json");
        final boolean hasSaveToDiskRead = metadataFile != null && !metadataFile.isNull() && metadataFile.exists();

        MediaFolder addedFolder      = getFromMapRelativePathToRegisteredFolder(folder.getRelativePath());
        // An already registered folder keeps its entry and annotations: it only takes the linked
        // files of the physical folder, and its id leaves the pending-delete list.
        if(addedFolder != null){
            folder.copyLinkedFilesTo(addedFolder);
            registeredFolderIdsAtSyncStart.remove(addedFolder.getId());
        }
        else{
            // Unmatched folders are created and then re-read so the returned object carries the
            // stored state; the re-read result is used only when it is not null.
            addedFolder = sourceLocation.onDB().createFolder(context, folder);
            if(addedFolder != null){
                final MediaFolder refreshedAddedFolder = sourceLocation.getFolder(context, addedFolder);
                if(refreshedAddedFolder != null) {
                    addedFolder = refreshedAddedFolder;
                }
                // Cached so later lookups of the same path reuse this entry, and registered as
                // impacted so processMetadata visits it.
                addToMapRelativePathToRegisteredFolder(addedFolder);
                if(!allFoldersImpactedBySync.containsKey(addedFolder.getId())){
                    allFoldersImpactedBySync.put(addedFolder.getId(), new ArrayList<>());
                }
                if(sourceLocation.metadataManager() != null && hasSaveToDiskRead){
                    final MediaFolder fAddedFolder = addedFolder;
                    // Logging runs asynchronously: the folder's own action, and a Create record in
                    // its parent folder.
                    Utils.runAsync(() -> {
                        sourceLocation.metadataManager().logFolderAction(context, fAddedFolder, true);

                        //log the creation of the folder in its parent folder
                        final MediaFolder parentFolder = sourceLocation.getFolder(context, fAddedFolder.getParentId());
                        sourceLocation.metadataManager().logFileAction(context, parentFolder, fAddedFolder, ActionLogRecord.DDLAction.Create);
                    });
                }
            }
        }

        // Callers get a copy, so changes such as setParentId on it do not alter the cached map
        // entry.
        return addedFolder != null ? addedFolder.copy() : null;
    }
    /**
     * Executed directly on sync root folder ({@link #sourceRootFolder}) and located physical folders.
     * @param folder maps directly to a physical folder in the file system
     * @return subfolders from a physical folder
     */
    private List<MediaFolder> syncSubfolders(final MediaFolder folder)
    {
        final List<MediaFolder> syncResult = new ArrayList<>();
        // A null folder yields an empty list, so the caller's addAll stays valid.
        if(folder == null){
            return syncResult;
        }

        if(progressTracker != null){
            progressTracker.startNewSubStep(R.string.sync_step_file_system_folders);
            progressTracker.setMax(0);
        }

        // Read before the listing call, because the conversion below depends on the folder's state
        // before any change.
        final boolean createFolderGroup = folder.isSimpleFolder(); //otherwise don't do anything because FolderGroup already exists

        final Location location = sourceLocation.from(10);
        // The listing also fills each folder's getTempIntAggregator, which is summed into the
        // media progress maximum.
        final List<MediaFolder> subfolders = (progressTracker == null ? location : location.withProgressListener(progressTracker.listener())).getAllSubfoldersOfGroup(context, folder);
        nrOfMediaFilesInFileSystem += folder.getTempIntAggregator();
        if(progressTracker  != null){
            // This step starts at maximum 0 and grows by the number of subfolders found.
            progressTracker.startNewStep(R.string.dialog_sync_folders_title, 0);
        }

        if (subfolders != null && !subfolders.isEmpty())
        {
            if(progressTracker  != null){
                progressTracker.increaseMax(subfolders.size()).onMaxUpdate();
            }

            // A simple folder that has subfolders on disk becomes a folder group; when a different
            // object comes back, both ids are marked impacted and the group is appended so its
            // media files are processed.
            if(createFolderGroup){
                final MediaFolder modifiedFolderToFolderGroup = sourceLocation.changeSimpleFolderToFolderGroup(context, folder);
                if(modifiedFolderToFolderGroup != null && modifiedFolderToFolderGroup != folder){
                    if (!allFoldersImpactedBySync.containsKey(folder.getId())){
                        allFoldersImpactedBySync.put(folder.getId(), new ArrayList<>());
                    }
                    allFoldersFromFileSystem.add(modifiedFolderToFolderGroup);
                    allFoldersImpactedBySync.put(modifiedFolderToFolderGroup.getId(), new ArrayList<>());
                }
            }

            // The last matched parent is tried first, which hits at once for consecutive siblings:
            // for a, a/b, a/c, the folder a/b finds a by scanning, and a/c then reuses a without a
            // scan.
            MediaFolder parent = null;
            for(int i = 0; i < subfolders.size(); i++)
            {
                final MediaFolder s = subfolders.get(i);
                if(progressTracker  != null){
                    progressTracker.increaseProgress(1).onProgressUpdate();
                }

                if(s != null) {
                    nrOfMediaFilesInFileSystem += s.getTempIntAggregator();

                    boolean foundParentFolder = false;
                    // Parents are searched only among folders synced earlier in this loop, so a
                    // parent id is set only when the parent appears in the list before its
                    // children; otherwise the parent id from the listing is kept.
                    if(!syncResult.isEmpty())
                    {
                        if(parent != null && s.getRelativePath().isDirectChildOf(parent.getRelativePath())){
                            foundParentFolder = true;
                            // The parent's database id is set before syncFolder, so a newly
                            // created child gets the right parent.
                            s.setParentId(parent.getId());
                        }
                        if(!foundParentFolder){
                            // If the scan finds nothing, parent is left on the first element,
                            // which is why it is reset to null below.
                            for(int j = syncResult.size()-1; j >= 0; j--){ //traversal done from closest items (they are more likely to be parents)
                                parent = syncResult.get(j);
                                if(s.getRelativePath().isDirectChildOf(parent.getRelativePath())){
                                    foundParentFolder = true;
                                    s.setParentId(parent.getId());
                                    break;
                                }
                            }
                        }
                        if(!foundParentFolder){
                            parent = null;
                        }
                    }
                    // Only folders that synced successfully become parent candidates for later
                    // entries.
                    final MediaFolder syncedFolder = syncFolder(context, s);
                    if(syncedFolder != null){
                        syncResult.add(syncedFolder);
                    }
                }
            }
        }
        return syncResult;
    }

    @Override
    protected void processMediaItems()
    {
        if(progressTracker  != null){
            progressTracker.startNewStep(R.string.dialog_sync_media_files_title, nrOfMediaFilesInFileSystem);
        }

        final Location locationAutoCreateThumbnails = sourceLocation.from(2);
        // The delayed listener reports progress while a folder's media list is being retrieved.
        final Location step_getTotalEntriesForImport = progressTracker == null ? locationAutoCreateThumbnails : locationAutoCreateThumbnails.withProgressListener(new ProgressListenerRetrievingDataDelayed(context, progressTracker));

        for(final MediaFolder f : allFoldersFromFileSystem){

            if(f == null){
                continue;
            }

            // Metadata files are attached to the folder before its media items are read.
            if (sourceLocation.metadataManager() != null){
                sourceLocation.metadataManager().setFolderMetadataFiles(context, f, LinkedFileType.FolderMediaMetadata);
            }

            final List<MediaItem> mediaItems = (List<MediaItem>) step_getTotalEntriesForImport.getAllMediaItemsInFolder(context, f);
            if(mediaItems == null || mediaItems.isEmpty()){
                continue;
            }

            MediaFolder syncFolder = f; //replaced by the 'Unsorted' subfolder when media files are found in a folder group
            // Media files found directly in a folder group cannot stay there: if no file-system
            // folder has the group as parent and it is not the root, it reverts to a simple folder
            // and the files stay in place; otherwise they go into an 'Unsorted' subfolder of the
            // group.
            boolean doCreateSubFoldersIfNeeded      = syncFolder.isFolderGroup();
            if(doCreateSubFoldersIfNeeded) {

                boolean doCreateNewFolder = true;
                for(MediaFolder fs : allFoldersFromFileSystem) {
                    if(fs.getParentId() == syncFolder.getId()){
                        doCreateNewFolder = false;
                        break;
                    }
                }
                if (doCreateNewFolder && !f.isRoot()) {
                    sourceLocation.convertFolderGroupToSimpleFolder(context, f);
                    // After conversion, imports register files in place instead of creating new
                    // files.
                    doCreateSubFoldersIfNeeded = false;
                } else {
                    syncFolder = sourceLocation.ensureFolderWithThisNameExistsInParent(context, context.getString(R.string.default_folder_unsorted_name), syncFolder.getId());
                    if (syncFolder != null){
                        addToMapRelativePathToRegisteredFolder(syncFolder);
                    }
                }
            }
            if(syncFolder == null){ //folder 'Unsorted' could not be created
                continue;
            }
            for(final MediaItem mediaItem: mediaItems)
            {
                if(progressTracker != null){
                    progressTracker.increaseProgress(1).onProgressUpdate();
                }

                if(mediaItem == null){
                    continue;
                }
                final StoredFile mediaFile = mediaItem.getLinkedStoredFile(LinkedFileType.Media);
                if(mediaFile == null || mediaFile.isNull()){
                    GAT.SendExceptionEvent(new Exception("Not able to get media file from file system."));
                    continue;
                }

                final long mediaFileSize = mediaFile.getFileSize(context);

                // An item counts as up to date only when a database entry matches and its size
                // equals the file size: a 2048-byte file and a 2048-byte entry keep the entry,
                // while a 4096-byte entry leads to a re-import.
                final MediaItem mediaItemFromDb     = sourceLocation.dbManager().getMediaItem(context, mediaItem);
                final boolean mediaItemIsUpToDate   = mediaItemFromDb != null && mediaItemFromDb.getSize() == mediaFileSize;

                if(mediaItemIsUpToDate && mediaItemFromDb != null)
                {
                    // The kept item's id leaves the deletion list, and its thumbnail is refreshed
                    // against the current file location.
                    registeredMediaItemIdsAtSyncStart.remove(mediaItemFromDb.getId());
                    mediaItemFromDb.setLinkedFile(LinkedFileType.Media, mediaItem.getLinkedFile(LinkedFileType.Media)); //set correct location of linked media file, for thumbnail to be created correctly
                    sourceLocation.thumbnailsManager().getSingleMediaItem(context, syncFolder, mediaItemFromDb);
                    sourceLocation.ensureMediaThumbnailIsUpToDate(context, mediaItemFromDb);
                }
                else
                {
                    // A new or changed file is imported as a new item; when a changed file had an
                    // entry, that old id stays pending and is deleted later, while the new item
                    // inherits its copy and order fields below.
                    final MediaImportData mediaImportData = new MediaImportData();
                    // When true, the import moves the file into the app's destination folder
                    // ('Unsorted'); when false, the file is added where it is.
                    mediaImportData.setCreateNewFile(doCreateSubFoldersIfNeeded);
                    final Uri mediaFileUri = mediaFile.getUriForStream();
                    mediaImportData.setMediaFileUriAndRawMediaFileUri(mediaFileUri);
                    mediaImportData.setRealSourcePathUri(mediaFileUri);
                    mediaImportData.setMediaFileSize(mediaFileSize);

                    mediaImportData.setDestinationFolderId(syncFolder.getId());
                    mediaImportData.setRunMotionPhotoRecognitionAsynchronouslyAsBackgroundProcess();
                    mediaImportData.setRunTextRecognitionAsynchronouslyAsBackgroundProcess();
                    mediaImportData.setRunReverseGeoCodingAsynchronouslyAsBackgroundProcess();

                    MediaItem addedItem;
                    try {
                        if (mediaImportData.createNewFile()) {
                            setExecutorsForAddingMediaItems();
                            // Each branch creates the shared executors first, so the first import
                            // creates them and later imports reuse them.
                            addedItem = Importer.MoveImportToApp(sourceLocation, context, mediaImportData, TransferAction.Move, execServicesForAddingMediaItems);
                        } else {
                            setExecutorsForAddingMediaItems();
                            addedItem = Importer.AddMediaItem(sourceLocation.except(8), context, mediaImportData, execServicesForAddingMediaItems);
                        }
                        // An import that returns an item without a media file counts as failed.
                        if(addedItem != null && addedItem.isMediaFileNull()){
                            addedItem = null;
                        }
                        if (addedItem != null) {
                            if(mediaItemFromDb != null){
                                //restore data that have not been imported
                                addedItem.setCopiedFromId(mediaItemFromDb.getCopiedFromId());
                                addedItem.setOrderId(mediaItemFromDb.getOrderId());
                                addedItem.setOrderIdFromRearrange(mediaItemFromDb.getOrderIdFromRearrange());

                                sourceLocation.dbManager().updateMediaItemInDbSelectedColumns(context, addedItem, String.join(",", "copiedFromId", "orderID", "orderIDFromRearrange"));
                            }

                            // Items imported into the trash bin without a deletion date get their
                            // date added as their deletion date, so they stay in the trash with a
                            // date.
                            if(AppConfig.isEnabled(UserPreference.TrashBin) && syncFolder.isTrashBin() && Utils.nullOrEmpty(addedItem.getDateDeleted())){
                                addedItem.setDateDeleted(addedItem.getDateAdded());
                                sourceLocation.dbManager().updateMediaItemInDbSelectedColumns(context, addedItem, "dateDeleted");
                            }
                            // Only successful imports are recorded for metadata processing.
                            updateListsOfImpactedMediaItemsAndFolders(addedItem);
                        }
                    }
                    catch(Exception ex){
                        GAT.SendExceptionEvent(ex); //processing should continue even if one import fails
                    }
                }
            }
        }
        // Deletion waits until every folder is processed, because any folder's match can still
        // remove an id from the pending list.
        deleteMediaItemsNotMatchedToFiles();
        if(progressTracker  != null){
            progressTracker.onProgressComplete();
        }
    }
    private void updateListsOfImpactedMediaItemsAndFolders(final MediaItem mediaItem)
    {
        // The item is listed under its actual parent id; computeIfAbsent creates the folder's list
        // when that folder was not yet marked impacted.
        long parentId = mediaItem.getParentId();

        allMediaItemsAddedBySync.add(mediaItem);

        ArrayList<MediaItem> mediaItemList = allFoldersImpactedBySync.computeIfAbsent(parentId, k -> new ArrayList<>());
        mediaItemList.add(mediaItem);
    }
    private void deleteMediaItemsNotMatchedToFiles()
    {
        //MediaItems will be deleted from database after processing all folders, rather than incrementally
        if(registeredMediaItemIdsAtSyncStart.isEmpty()){
            // An empty pending list means every registered item was matched or removed with its
            // folder.
            return;
        }
        final DeleteMediaItemsIF filterInterface  = new DeleteMediaItemsIF(registeredMediaItemIdsAtSyncStart);
        // The remaining ids are turned into database items grouped by folder, which is the input
        // forceDeleteMediaItems takes.
        final Map<MediaFolder, ArrayList<MediaItem>> impactedFolderAndMediaItems = sourceLocation.getMediaItemListByFolder(context, filterInterface.getDBItems());
        if(impactedFolderAndMediaItems == null || impactedFolderAndMediaItems.isEmpty()){
            return;
        }

        sourceLocation.forceDeleteMediaItems(context, impactedFolderAndMediaItems);

        // Folders that lost items are marked impacted with empty lists, so later steps can see
        // them.
        for(final MediaFolder f : impactedFolderAndMediaItems.keySet()){
            if(f != null && !allFoldersImpactedBySync.containsKey(f.getId())){
                allFoldersImpactedBySync.put(f.getId(), new ArrayList<>());
            }
        }
    }

    @Override
    protected void processMetadata()
    {
        if(sourceLocation.metadataManager() == null){
            return;
        }
        // A key set view of the map; HashMap gives no particular folder order.
        final Set<Long> folderIds = allFoldersImpactedBySync.keySet();
        final int n = folderIds.size();
        if(n == 0){
            return;
        }
        if(progressTracker  != null){
            // Each folder id is counted once per pass; a pass skipped because nothing is left to
            // update adds no progress.
            progressTracker.startNewStep(R.string.dialog_sync_metadata, 2 * n); //this is a two-steps-loop
        }

        final ArrayList<StoredFile>            metadataFilesToDelete = new ArrayList<>();
        final ArrayList<MediaItem>             mediaItemsToUpdate    = new ArrayList<>(allMediaItemsAddedBySync);

        //first pass matches media items by primary key, second pass by natural key
        for(int primaryKey = 1; primaryKey <= 2; primaryKey++)
        {
            if(mediaItemsToUpdate.isEmpty()){
                continue;
            }
            for(final Long fId : folderIds)
            {
                if(progressTracker  != null){
                    progressTracker.increaseProgress(1).onProgressUpdate();
                }

                // Further folders are skipped once every added item has been updated.
                if(mediaItemsToUpdate.isEmpty()){
                    break;
                }
                if(fId == null){
                    continue;
                }
                final long folderId = fId;
                final ArrayList<MediaItem> impactedMediaItems = allFoldersImpactedBySync.get(folderId);
                // Folder id 0 is skipped before any lookup.
                if(folderId == 0){
                    continue;
                }

                List<MediaItem> mediaItemsToUpdateInDbDirectly = null;
                MediaFolder sourceFolder = sourceLocation.getFolder(context, folderId);
                StoredFile mediaMetadataFile = null;
                if (sourceFolder != null)
                {
                    final StoredFile linkedFolder = sourceFolder.getLinkedStoredFile(LinkedFileType.Folder);
                    if(linkedFolder != null && !linkedFolder.isNull()){
                        // Each folder's "_media.csv" is passed to the metadata manager in both
                        // passes, which is why files are deleted only after both passes are done.
                        mediaMetadataFile = linkedFolder.findChildFile("_media.csv");
                    }

                    if(primaryKey == 1){
                        mediaItemsToUpdateInDbDirectly = sourceLocation.metadataManager().updateMediaFromActionLogByPrimaryKey(context, sourceFolder, mediaItemsToUpdate, impactedMediaItems, mediaMetadataFile);
                    }
                    else{
                        mediaItemsToUpdateInDbDirectly = sourceLocation.metadataManager().updateMediaFromActionLogByNaturalKey(context, sourceFolder, mediaItemsToUpdate, impactedMediaItems, mediaMetadataFile);
                    }
                    if(mediaMetadataFile != null && !mediaMetadataFile.isNull() && mediaMetadataFile.exists()){
                        metadataFilesToDelete.add(mediaMetadataFile);
                    }
                }
                // Each item returned is written with change tracking, logged asynchronously when a
                // metadata file handle exists, and removed from the pending list so neither pass
                // updates it again.
                if(mediaItemsToUpdateInDbDirectly != null && !mediaItemsToUpdateInDbDirectly.isEmpty()){
                    for(MediaItem mediaItem : mediaItemsToUpdateInDbDirectly) {

                        sourceLocation.dbManager().updateMediaItemInDbMetadataColumnsWithChangeTracking(context, mediaItem);
                        if(mediaMetadataFile != null && !mediaMetadataFile.isNull()){
                            Utils.runAsync(() -> {
                                sourceLocation.metadataManager().logMediaAction(context, sourceFolder, mediaItem, true);
                                sourceLocation.metadataManager().logFileAction(context, sourceFolder, mediaItem, ActionLogRecord.DDLAction.Create);
                            });
                        }
                    }
                    mediaItemsToUpdate.removeAll(mediaItemsToUpdateInDbDirectly);
                }
            }
        }

        //delete all metadata files that have been read
        if(!metadataFilesToDelete.isEmpty()){
            for(final StoredFile mf : metadataFilesToDelete){
                if(mf != null){
                    // The read metadata file is deleted, then the legacy replica in its parent
                    // directory.
                    mf.delete();
                    final StoredFile f = mf.getParent();
                    sourceLocation.deleteLegacyFolderMediaMetadataReplica(context, f);
                }
            }
        }
        if(progressTracker  != null){
            progressTracker.onProgressComplete();
        }
    }

    @Override
    protected void finalizeLocationProcessing()
    {
        // Writes back the current folder sorting order, or byLastManualRearrangement when none is
        // stored, so a value is always saved.
        AppConfig.setString(UserPreference.SortingOrderOfFolders, AppConfig.getString(UserPreference.SortingOrderOfFolders, FoldersSortingOrder.byLastManualRearrangement.name()));

        // Thumbnails are cleaned only for a whole-location sync that changed something, and the
        // cleanup runs asynchronously.
        if(sourceRootFolderIsLocationRoot && !allFoldersImpactedBySync.isEmpty()) {
            Utils.runAsync(this::deleteUnusedThumbnails);
        }

        // Shutting down here ends the import executors created during processMediaItems.
        shutdownExecutors();

        if(progressTracker  != null){
            progressTracker.onProcessFinished();
        }
    }

    private void deleteFoldersNotExistingInTheFileSystem()
    {
        if(sourceLocation.dbManager() == null){
            return;
        }
        //delete entries for which folders have not been detected in the file system
        for(final Long registeredFolderId : registeredFolderIdsAtSyncStart){
            // For each unmatched folder, its item ids leave the media pending list because
            // deleting the folder removes them; the folder is read before deletion so it can still
            // be logged.
            final long id = registeredFolderId;

            registeredMediaItemIdsAtSyncStart.removeAll(sourceLocation.getAllMediaItemIdsInSimpleFolder(context, id));
            final MediaFolder deletedFolder = sourceLocation.dbManager().getFolder(context, id);

            sourceLocation.dbManager().deleteFolder(context, id);
            // A deletion is logged only when the parent is not being deleted too: if a and a/b
            // both vanished, only a gets a Delete record in its own parent.
            if(deletedFolder != null && sourceLocation.metadataManager() != null && !registeredFolderIdsAtSyncStart.contains(deletedFolder.getParentId())){
                Utils.runAsync(() -> {
                    final MediaFolder parentFolder = sourceLocation.getFolder(context, deletedFolder.getParentId());
                    sourceLocation.metadataManager().logFileAction(context, parentFolder, deletedFolder, ActionLogRecord.DDLAction.Delete);
                });
            }
        }
    }
    private void deleteUnusedThumbnails()
    {
        if(sourceLocation.thumbnailsManager() == null){
            return;
        }
        try
        {
            ThumbnailsManager thumbnails = sourceLocation.thumbnailsManager();
            // From Android 11 (API R), on non-removable storage, when the thumbnail root differs
            // from the file manager's permitted root, a thumbnail manager on the permitted root is
            // used instead.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !sourceLocation.isOnRemovableStorage() && !(sourceLocation.thumbnailsManager().permittedRootUriString()).equals(sourceLocation.fileManager().permittedRootUriString())){
                thumbnails = new ThumbnailsManager(sourceLocation.fileManager().permittedRoot(), sourceLocation.fileManager().permittedRootUriString());
            }
            final List<StoredFile> fileList = thumbnails.root().listFiles();
            for(final StoredFile thumbnailFile : fileList) {
                if (thumbnailFile != null && thumbnailFile.isFile()) {

                    final String filename = thumbnailFile.getName();
                    // Only ".jpg" files that no entry still references are deleted; other files
                    // and directories are left alone.
                    if (filename != null && filename.endsWith(".jpg") && !sourceLocation.isThumbnailFilenameInUse(context, filename)) {
                        thumbnailFile.delete();
                    }
                }
            }
        }
        catch(Exception ex){
            // Any failure is reported and the rest of the cleanup is skipped, without affecting
            // the finished sync.
            GAT.SendExceptionEvent(ex);
        }
    }

    @Override
    protected void onLocationProcessingFailed()
    {
        // A failed run shuts down the same executors that finalize would.
        shutdownExecutors();
    }

    private void setExecutorsForAddingMediaItems()
    {
        // Four single-thread executors are created only once, then reused by every import in this
        // sync until shutdownExecutors.
        if(execServicesForAddingMediaItems == null) {
            execServicesForAddingMediaItems = new Importer.ExecServicesForAddingMediaItems(
                    Executors.newSingleThreadExecutor(),
                    Executors.newSingleThreadExecutor(),
                    Executors.newSingleThreadExecutor(),
                    Executors.newSingleThreadExecutor());
        }
    }
    private void shutdownExecutors()
    {
        // Nothing to shut down if no import ran.
        if(execServicesForAddingMediaItems != null) {
            execServicesForAddingMediaItems.shutdown();
        }
    }
}
