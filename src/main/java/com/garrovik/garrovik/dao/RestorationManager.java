/*
 * Brings the app's database of media folders and media items in line with the directories and
 * files that actually exist on storage, then rebuilds per-folder metadata. SyncFolderTree runs a
 * fixed sequence: collect info (folder name checks, ids of registered items, a recursive walk of
 * storage into static lists), create folders for unregistered directories, match or import media
 * files, drop database folders missing on disk, clean thumbnails, write `_media.csv` data and
 * repair percent-encoded folder names. Every step reads and writes the same static fields, so the
 * steps must run in this order, and ClearLists resets them at the start and the end of a sync.
 * Three storage modes are handled: SAF with DocumentFile, Android 11+ internal storage (File walk
 * for folders, DocumentFile walk for media), and Android 10 and below with plain File.
 */
package com.garrovik.garrovik.dao;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.documentfile.provider.DocumentFile;

import com.garrovik.garrovik.R;
import com.garrovik.garrovik.enums.TransferAction;
import com.garrovik.garrovik.filesystem.FileHelper;
import com.garrovik.garrovik.filesystem.Path;
import com.garrovik.garrovik.filesystem.Saf;
import com.garrovik.garrovik.helper.CSVUtils;
import com.garrovik.garrovik.helper.Const;
import com.garrovik.garrovik.helper.LoadingDialog;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.imageprocessing.TextRecognizerHelper;
import com.garrovik.garrovik.importer.Importer;
import com.garrovik.garrovik.importer.MediaImportData;
import com.garrovik.garrovik.importer.MediaTypeHelper;
import com.garrovik.garrovik.importer.ThumbnailInfo;
import com.garrovik.garrovik.models.MediaFolder;
import com.garrovik.garrovik.models.MediaItem;
import com.garrovik.garrovik.utils.GAT;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class RestorationManager {

	/**
	 * Total shown in the "step x of y" dialog titles; CollectSyncInfo, SyncFolders, SyncMedia,
	 * DeleteFoldersThatDoNotExistInTheFileSystem and SyncMediaMetaData each pre-increment
	 * currentSyncStep once, though the last two return before incrementing when they have nothing
	 * to do.
	 */
	private static final int allSyncSteps = 5;
	private static int currentSyncStep;
	/**
	 * Running position in the progress dialog during a recursive walk; each visited directory
	 * raises the dialog max by the size of its listing, so progress and max grow together.
	 */
	private static int allFilesCounter;
	/**
	 * Set at the start of each sync; DeleteUnusedThumbnails and CreateUnsortedFolderInParentFolder
	 * also read it, so a call outside a sync sees the value left by the last sync, or false before
	 * any sync.
	 */
	private static boolean isAPI30Plus;

	/**
	 * Folder id to the media items imported into it during this sync. Keys are also added with
	 * empty lists for folders created by SyncFolders and for folders that lost orphan items, and
	 * the key set decides which folders SyncMediaMetaData processes and whether thumbnails get
	 * cleaned.
	 */
	private static final HashMap<Long, List<MediaItem>> allFoldersImpactedBySync = new HashMap<>();

	/**
	 * Every media item imported during this sync, across all folders; handed to the CSV matching
	 * in SyncMediaMetaData.
	 */
	private final static List<MediaItem> allMediaItemsAddedBySync = new ArrayList<>();
	/**
	 * Ids of items registered before the walk; each file matched to an existing item removes its
	 * id, and the ids still present afterwards are deleted as orphans.
	 */
	private final static List<Long> mediaItemIdsAtSyncStart = new ArrayList<>();
	/**
	 * File-based roots are filled whenever SAF is off, including on Android 11+, because the
	 * folder step there uses the File directory list.
	 */
	private static File rootDirFileForAPI29MinusInternal = null;
	private static File syncRootDirFileForAPI29MinusInternal = null;
	private static File thumbnailsDirFileForAPI29MinusInternal = null;
	/**
	 * Filled in pre-order by the File walk: each directory comes before its subdirectories, which
	 * SyncFoldersFromFileDirList relies on to find parents.
	 */
	private static final List<File> allDirectoriesAsFileList = new ArrayList<>();
	private static final List<File> allMediaFilesAsFileList = new ArrayList<>();

	/**
	 * DocumentFile roots used when SAF is enabled, or on Android 11+ for the media walk of
	 * internal storage.
	 */
	private static DocumentFile rootDirDocumentFileForSafExternalOrAPI30PlusInternal = null;
	private static DocumentFile syncRootDirDocumentFileForSafExternalOrAPI30PlusInternal = null;
	private static DocumentFile thumbnailsDirDocumentFileForSafExternalOrAPI30PlusInternal = null;
	/**
	 * Compared against each listed directory's URI so that only the real thumbnails directory is
	 * excluded, not any folder with the same name.
	 */
	private static Uri uriThumbnailsDirDocumentFileForSafExternalOrAPI30PlusInternal = null;
	/**
	 * Pre-order DocumentFile lists, same ordering rule as the File lists.
	 */
	private static final List<DocumentFile> allDirectoriesAsDocumentFileList = new ArrayList<>();
	private static final List<DocumentFile> allMediaFilesAsDocumentFileList = new ArrayList<>();

	/**
	 * Id of the first item imported in this sync, or -1 when none was; text recognition is run
	 * from this id after the sync.
	 */
	private static long firstImportedMediaItemId = -1;

	/**
	 * Infers a sync in progress from shared state: the lists are only non-empty between ClearLists
	 * at the start of a sync and ClearLists at its end. On an exception the event is reported and
	 * false is returned.
	 */
	private static boolean IsSyncRunningInAnotherThread() {
		try {
			if (!allFoldersImpactedBySync.isEmpty() || !allMediaItemsAddedBySync.isEmpty() || !mediaItemIdsAtSyncStart.isEmpty()) {
				return true;
			}
			return !allDirectoriesAsFileList.isEmpty() || !allMediaFilesAsFileList.isEmpty() ||
					!allDirectoriesAsDocumentFileList.isEmpty() || !allMediaFilesAsDocumentFileList.isEmpty();
		} catch (Exception e) {
			GAT.SendExceptionEvent(e);
		}
		return false;
	}

	/**
	 * Empties all shared collections and nulls every resolved directory; SyncFolderTree calls it
	 * both before collecting and after finishing.
	 */
	private static void ClearLists() {
		allFoldersImpactedBySync.clear();
		allMediaItemsAddedBySync.clear();
		mediaItemIdsAtSyncStart.clear();
		rootDirFileForAPI29MinusInternal = null;
		syncRootDirFileForAPI29MinusInternal = null;
		thumbnailsDirFileForAPI29MinusInternal = null;
		allDirectoriesAsFileList.clear();
		allMediaFilesAsFileList.clear();
		rootDirDocumentFileForSafExternalOrAPI30PlusInternal = null;
		syncRootDirDocumentFileForSafExternalOrAPI30PlusInternal = null;
		thumbnailsDirDocumentFileForSafExternalOrAPI30PlusInternal = null;
		uriThumbnailsDirDocumentFileForSafExternalOrAPI30PlusInternal = null;
		allDirectoriesAsDocumentFileList.clear();
		allMediaFilesAsDocumentFileList.clear();
	}

	/**
	 * A null start folder makes every step work on the whole tree, and only a full sync runs the
	 * thumbnail cleanup.
	 */
	public static boolean SyncAll(final Activity activity) {
		return SyncFolderTree(activity, null);
	}

	/**
	 * Climbs parents until one exists on storage or the root is reached. Example: for a chain
	 * A/B/C where C and B are gone but A exists, the loop moves C to B to A and returns A. On any
	 * exception null is returned, which turns the call into a full sync.
	 */
	private static MediaFolder GetRootFolderExistingInFileSystem(final Activity activity, MediaFolder rootFolderToStartFrom) {
		try {
			// check whether the folder or one of its parent exists in the file system
			while (rootFolderToStartFrom != null && !rootFolderToStartFrom.isRoot()) {
				if (!rootFolderToStartFrom.existsInFileSystem(activity)) {
					rootFolderToStartFrom = rootFolderToStartFrom.getParent(activity);
				} else {
					break;
				}
			}
		} catch (Exception e) {
			GAT.SendExceptionEvent(e);
			rootFolderToStartFrom = null;
		}
		return rootFolderToStartFrom;
	}

	/**
	 * Returns false without touching anything when a sync appears to be running, true after a
	 * completed run.
	 */
	public static boolean SyncFolderTree(final Activity activity, MediaFolder rootFolderToStartFrom)
	{
		if (IsSyncRunningInAnotherThread()) {	// secondary check to avoid synchronization issues
			return false;
		}

		// Cached for the whole run; every later branch between Android 11+ and older storage reads
		// this field rather than re-checking the SDK level.
		isAPI30Plus = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;	// Android 11.0
		currentSyncStep = 0;
		// Clears leftovers of any previous run before anything is collected.
		ClearLists();
		
		// CSV writing stays suppressed through imports and deletions; SyncMediaMetaData writes the
		// CSV files per changed folder itself, and writing is only re-enabled after that.
		MediaDataSource.SuppressWritingMediaMetaForCSV();
		
		// One progress dialog serves every step, and each step resets its title, message, max and
		// progress before use.
		LoadingDialog.AttachDefaultProgressDialog(activity, "", "");
		LoadingDialog.GetDefaultProgressDialog().setActivity(activity);

		// If the chosen folder was removed from storage, its nearest existing ancestor becomes the
		// scope; a null start stays null.
		rootFolderToStartFrom = GetRootFolderExistingInFileSystem(activity, rootFolderToStartFrom);
		// Collecting must come first because the next three calls only read the lists it fills;
		// folders are created before media so that GetMediaFolderByPath finds them, and missing
		// folders are removed only after media was matched.
		CollectSyncInfo(activity, rootFolderToStartFrom);
		SyncFolders(activity);
		SyncMedia(activity);
		DeleteFoldersThatDoNotExistInTheFileSystem(activity, rootFolderToStartFrom);
		// Unused thumbnails are only cleaned after a full sync that changed something. The cleanup
		// runs here with skipProgress true, because the progress dialog is still in
		// use by the following steps.
		if (rootFolderToStartFrom == null && !allFoldersImpactedBySync.isEmpty()) {
			RestorationManager.DeleteUnusedThumbnails(activity, true);
		}
		// Depends on allFoldersImpactedBySync as filled by SyncFolders, SyncMedia and the orphan
		// deletion.
		SyncMediaMetaData(activity);

		// The cheap check runs first so the spinner dialog replaces the progress dialog only when
		// at least one folder name needs renaming.
		if (CheckWhetherUTF8EncodedFolderNamesPresent(activity)) {
			LoadingDialog.DetachDefaultProgressDialog();
			LoadingDialog.AttachDefaultSpinnerDialog(activity, activity.getString(R.string.dialog_sync_fix_folder_names_title), "");
			LoadingDialog.GetDefaultSpinnerDialog().setActivity(activity);
			LoadingDialog.GetDefaultSpinnerDialog().show();
			FixUTF8EncodedFolderNames(activity);
			LoadingDialog.DetachDefaultSpinnerDialog();
		} else {
			LoadingDialog.DetachDefaultProgressDialog();
		}

		MediaDataSource.EnableWritingMediaMetaForCSV();
		// Imports disable text recognition per item, so it runs here once for the items created
		// during this sync.
		new TextRecognizerHelper().ProcessItemsAfterGivenStartingItemId(activity, firstImportedMediaItemId);
		
		// Emptying the lists again is what lets IsSyncRunningInAnotherThread return false for the
		// next call.
		ClearLists();
		return true;
	}	// SyncFolderTree

	/**
	 * Step 1: folder name check, snapshot of registered item ids, then the storage walk.
	 */
	private static void CollectSyncInfo(final Activity activity, MediaFolder rootFolderToStartFrom) {
		LoadingDialog.GetDefaultProgressDialog().setTitle(activity.getString(R.string.step_x_of_y_colon, ++currentSyncStep, allSyncSteps) + activity.getString(R.string.sync_step_collecting_info));
		LoadingDialog.GetDefaultProgressDialog().setMessage("");

		CheckForNameDiscrepanciesForAllFolders(activity, true);
		CollectSyncInfoAboutRegisteredMediaItems(activity, rootFolderToStartFrom);
		CollectSyncInfoFileSystem(activity, rootFolderToStartFrom);
	}	// CollectSyncInfo

	/**
	 * Calls Rename for every registered folder with its own stored name, emoji and parent,
	 * re-applying the database values to the directory. setProgress is called on the default
	 * progress dialog whether or not showProgress is true.
	 */
	public static void CheckForNameDiscrepanciesForAllFolders(final Activity activity, boolean showProgress) {
		if (showProgress) {
			LoadingDialog.GetDefaultProgressDialog().setMessage(activity.getString(R.string.sync_step_collecting_info_reg_folders));
			LoadingDialog.GetDefaultProgressDialog().setProgress(0);
			LoadingDialog.GetDefaultProgressDialog().setMax(MediaFolder.countAllFolders(activity));
			LoadingDialog.GetDefaultProgressDialog().show();
		}

		int progress = 0;
		List<MediaFolder> allMediaFolders = MediaDataSource.getInstance(activity).GetAllFolders();
		if (allMediaFolders != null) {
			for (MediaFolder mediaFolder : allMediaFolders) {
				LoadingDialog.GetDefaultProgressDialog().setProgress(++progress);
				if (mediaFolder != null) {
					PhysicalDirectoryManager.GetInstance(activity).Rename(activity, mediaFolder.getId(),
							mediaFolder.getName(), mediaFolder.getEmoji(), mediaFolder.getParentId());
				}
			}
		}
	}	// CheckForNameDiscrepanciesForAllFolders

	/**
	 * Only the id snapshot matters to later steps; the count just sizes the dialog, and progress
	 * jumps straight to the max once the ids are copied.
	 */
	private static void CollectSyncInfoAboutRegisteredMediaItems(final Activity activity, MediaFolder rootFolderToStartFrom) {
		LoadingDialog.GetDefaultProgressDialog().setMessage(activity.getString(R.string.sync_step_collecting_info_reg_media));
		LoadingDialog.GetDefaultProgressDialog().setProgress(0);
		// Full sync counts all items; a scoped sync counts those in the start folder's subtree,
		// matching the ids taken below.
		int allMediaItemCounter = (rootFolderToStartFrom == null) ? MediaDataSource.getInstance(activity).countAllMediaItems() : rootFolderToStartFrom.countAllMediaItems(activity);
		LoadingDialog.GetDefaultProgressDialog().setMax(allMediaItemCounter);
		LoadingDialog.GetDefaultProgressDialog().show();

		if (rootFolderToStartFrom == null) {
			mediaItemIdsAtSyncStart.addAll(MediaDataSource.getInstance(activity).getIdsOfAllMediaItems());
		} else {
			mediaItemIdsAtSyncStart.addAll(rootFolderToStartFrom.getIdsOfAllMediaItems(activity));
		}
		LoadingDialog.GetDefaultProgressDialog().setProgress(allMediaItemCounter);
	}	// CollectSyncInfoAboutRegisteredMediaItems

	/**
	 * The dialog max starts at 0 and is grown by each directory listing during the walk.
	 */
	private static void CollectSyncInfoFileSystem(final Activity activity, MediaFolder rootFolderToStartFrom) {
		allFilesCounter = 0;
		LoadingDialog.GetDefaultProgressDialog().setMessage(activity.getString(R.string.sync_step_collecting_info_file_system));
		LoadingDialog.GetDefaultProgressDialog().setProgress(0);
		LoadingDialog.GetDefaultProgressDialog().setMax(0);
		LoadingDialog.GetDefaultProgressDialog().show();

		if (Saf.SafEnabled(activity)) {
			CollectDocumentFileInfoForSaf(activity, rootFolderToStartFrom);
		} else {
			// On Android 11+ the File walk is told to skip files, so it collects directories only,
			// and a second DocumentFile walk then collects the media files.
			CollectFileSystemInfoForAPI29Minus(activity, rootFolderToStartFrom, isAPI30Plus);
			if (isAPI30Plus) {
				// Counter and dialog are reset so the second walk reports its own progress from
				// zero.
				allFilesCounter = 0;
				LoadingDialog.GetDefaultProgressDialog().setProgress(0);
				LoadingDialog.GetDefaultProgressDialog().setMax(0);
				CollectDocumentFileInfoForAPI30Plus(activity, rootFolderToStartFrom);
			}
		}
	}	// CollectSyncInfoFileSystem

	/**
	 * The thumbnails URI is stored separately so the walk can exclude that exact directory.
	 */
	private static void CollectDocumentFileInfoForSaf(final Activity activity, MediaFolder rootFolderToStartFrom) {
		rootDirDocumentFileForSafExternalOrAPI30PlusInternal = Saf.GetInstance(activity).GetRootFolder();
		thumbnailsDirDocumentFileForSafExternalOrAPI30PlusInternal = Saf.GetInstance(activity).GetThumbnailDocumentFile();
		if (thumbnailsDirDocumentFileForSafExternalOrAPI30PlusInternal != null) {
			uriThumbnailsDirDocumentFileForSafExternalOrAPI30PlusInternal = thumbnailsDirDocumentFileForSafExternalOrAPI30PlusInternal.getUri();
		} else {
			uriThumbnailsDirDocumentFileForSafExternalOrAPI30PlusInternal = null;
		}

		syncRootDirDocumentFileForSafExternalOrAPI30PlusInternal = null;
		if (rootFolderToStartFrom != null) {
			// The start folder is located by its slash-based path below the SAF root; when it
			// cannot be found or no longer exists, the walk falls back to the whole root below.
			syncRootDirDocumentFileForSafExternalOrAPI30PlusInternal = Saf.GetInstance(activity).FindDirTreePathFromRoot(activity, rootFolderToStartFrom.getSlashBasedTreePathFromTreeRoot(activity), false);
		}
		if (syncRootDirDocumentFileForSafExternalOrAPI30PlusInternal == null || !syncRootDirDocumentFileForSafExternalOrAPI30PlusInternal.exists()) {
			syncRootDirDocumentFileForSafExternalOrAPI30PlusInternal = rootDirDocumentFileForSafExternalOrAPI30PlusInternal;
		}
		CollectDocumentFileListsForSafOrAPI30Plus(activity, syncRootDirDocumentFileForSafExternalOrAPI30PlusInternal);
	}	// CollectDocumentFileInfoForSaf

	/**
	 * Same resolution as the SAF variant, but the root is the internal tree URI and the thumbnails
	 * directory is searched by name directly below it.
	 */
	private static void CollectDocumentFileInfoForAPI30Plus(final Activity activity, MediaFolder rootFolderToStartFrom) {
		rootDirDocumentFileForSafExternalOrAPI30PlusInternal = Path.GetDirectoryInternalDocumentFileForAPI30PlusAsTreeUri(activity);
		thumbnailsDirDocumentFileForSafExternalOrAPI30PlusInternal = Utils.FindDocumentFileDirectory(rootDirDocumentFileForSafExternalOrAPI30PlusInternal, Path.ThumbnailDirectoryName());
		if (thumbnailsDirDocumentFileForSafExternalOrAPI30PlusInternal != null) {
			uriThumbnailsDirDocumentFileForSafExternalOrAPI30PlusInternal = thumbnailsDirDocumentFileForSafExternalOrAPI30PlusInternal.getUri();
		} else {
			uriThumbnailsDirDocumentFileForSafExternalOrAPI30PlusInternal = null;
		}

		syncRootDirDocumentFileForSafExternalOrAPI30PlusInternal = null;
		if (rootFolderToStartFrom != null) {
			// The start folder is located through its stored home directory URI; when that fails,
			// the whole internal root is walked.
			syncRootDirDocumentFileForSafExternalOrAPI30PlusInternal = Utils.GetMediaFolderDocumentFileFromStoredHomeDirUri(activity, rootFolderToStartFrom);
		}
		if (syncRootDirDocumentFileForSafExternalOrAPI30PlusInternal == null || !syncRootDirDocumentFileForSafExternalOrAPI30PlusInternal.exists()) {
			syncRootDirDocumentFileForSafExternalOrAPI30PlusInternal = rootDirDocumentFileForSafExternalOrAPI30PlusInternal;
		}
		CollectDocumentFileListsForSafOrAPI30Plus(activity, syncRootDirDocumentFileForSafExternalOrAPI30PlusInternal);
	}	// CollectDocumentFileInfoForAPI30Plus

	/**
	 * When skipMediaItemsAllowed is true only directories are gathered.
	 */
	private static void CollectFileSystemInfoForAPI29Minus(final Activity activity, MediaFolder rootFolderToStartFrom, boolean skipMediaItemsAllowed) {
		rootDirFileForAPI29MinusInternal = Path.GetAppRootInPublicDirectoryPictures();
		thumbnailsDirFileForAPI29MinusInternal = Path.GetDirectoryFileThumbnail(activity);

		syncRootDirFileForAPI29MinusInternal = null;
		if (rootFolderToStartFrom != null) {
			// The folder's stored path goes through DecodeSpecialCharactersIfPresent before it is
			// used as a file system path.
			syncRootDirFileForAPI29MinusInternal = new File(Utils.DecodeSpecialCharactersIfPresent(rootFolderToStartFrom.getPath()));
		}
		if (syncRootDirFileForAPI29MinusInternal == null || !syncRootDirFileForAPI29MinusInternal.exists()) {
			syncRootDirFileForAPI29MinusInternal = rootDirFileForAPI29MinusInternal;
		}
		CollectFileListsForAPI29Minus(activity, syncRootDirFileForAPI29MinusInternal, skipMediaItemsAllowed);
	}	// CollectFileSystemInfoForAPI29Minus

	/**
	 * Recursive pre-order walk: each directory is added before its contents are visited, so a
	 * parent always precedes its children in allDirectoriesAsDocumentFileList.
	 */
	private static void CollectDocumentFileListsForSafOrAPI30Plus(final Activity activity, DocumentFile docFileDir) {
	    if (activity == null || docFileDir == null) {
	        return;
        }

		DocumentFile[] files = docFileDir.listFiles();
		LoadingDialog.GetDefaultProgressDialog().setMax(LoadingDialog.GetDefaultProgressDialog().getMax() + files.length);
		// Set once per listing, so at most one directory per level is skipped as the thumbnails
		// directory, and only when both its name and its URI match.
		boolean doNotAddThisDirectory = false;
		for (DocumentFile file : files) {
			LoadingDialog.GetDefaultProgressDialog().setProgress(++allFilesCounter);
			if (file == null) {
				continue;
			}

			String name = file.getName();

			if (file.isDirectory()) {
				if (doNotAddThisDirectory == false && Path.ThumbnailDirectoryName().equals(name)
						&& file.getUri().equals(uriThumbnailsDirDocumentFileForSafExternalOrAPI30PlusInternal)) {
					doNotAddThisDirectory = true;
				} else if (!Path.ThumbnailDirectoryNameBeforeBuild802().equals(name) || file.findFile("_meta.json") != null) {
					allDirectoriesAsDocumentFileList.add(file);
					CollectDocumentFileListsForSafOrAPI30Plus(activity, file);
				}
			}
			else
			{
				// Removes duplicated copies of the metadata files; since && binds tighter than ||,
				// names like "_meta.json (1)", "_meta (2).json", "_media.csv (1)" or "_media
				// (1).csv" all match and are deleted.
				if (name != null && (
					name.startsWith("_meta.json (") ||
					name.startsWith("_meta (") && name.endsWith(".json") ||
					name.startsWith("_media.csv (") ||
					name.startsWith("_media (") && name.endsWith(".csv")
					)) {
					file.delete();
				} else if (name != null && !".nomedia".equals(name) && !"_meta.json".equals(name) && !"_media.csv".equals(name)) {
					for (String extension : Const.AllowedMediaFileExtensionsLowerCase) {
						if (name.toLowerCase().endsWith(extension)) {
							allMediaFilesAsDocumentFileList.add(file);
							break;
						}
					}
				}
			}
		}	// for files
	}	// CollectDocumentFileListsForSafOrAPI30Plus

	/**
	 * File counterpart of the DocumentFile walk with the same pre-order and exclusion rules; a
	 * null listing (unreadable or not a directory) ends this branch.
	 */
	private static void CollectFileListsForAPI29Minus(final Activity activity, File fileDir, boolean skipMediaItemsAllowed) {
		if (activity == null || fileDir == null) {
			return;
		}

		File[] files = fileDir.listFiles();
		if (files == null) {
			return;
		}
		LoadingDialog.GetDefaultProgressDialog().setMax(LoadingDialog.GetDefaultProgressDialog().getMax() + files.length);
		boolean doNotAddThisDirectory = false;
		for (File file : files) {
			LoadingDialog.GetDefaultProgressDialog().setProgress(++allFilesCounter);
			if (file == null) {
				continue;
			}

			String name = file.getName();

			if (file.isDirectory()) {
				if (doNotAddThisDirectory == false && Path.ThumbnailDirectoryName().equals(name)
						&& file.equals(thumbnailsDirFileForAPI29MinusInternal)) {
					doNotAddThisDirectory = true;
				} else if (!Path.ThumbnailDirectoryNameBeforeBuild802().equals(name) || new File(file, "_meta.json").exists()) {
					allDirectoriesAsFileList.add(file);
					CollectFileListsForAPI29Minus(activity, file, skipMediaItemsAllowed);
				}
			}
			else if (skipMediaItemsAllowed == false)
			{
				if (name.startsWith("_meta.json (") ||
						name.startsWith("_meta (") && name.endsWith(".json") ||
						name.startsWith("_media.csv (") ||
						name.startsWith("_media (") && name.endsWith(".csv")) {
					file.delete();
				} else if (!".nomedia".equals(name) && !"_meta.json".equals(name) && !"_media.csv".equals(name)) {
					for (String extension : Const.AllowedMediaFileExtensionsLowerCase) {
						if (name.toLowerCase().endsWith(extension)) {
							allMediaFilesAsFileList.add(file);
							break;
						}
					}
				}
			}
		}	// for files
	}	// CollectFileListsForAPI29Minus

	/**
	 * Step 2: SAF uses the DocumentFile directory list; otherwise, on Android 11+ as well, the
	 * File directory list is used.
	 */
	private static void SyncFolders(final Activity activity) {
		LoadingDialog.GetDefaultProgressDialog().setTitle(activity.getString(R.string.step_x_of_y_colon, ++currentSyncStep, allSyncSteps) + activity.getString(R.string.dialog_sync_folders_title));
		LoadingDialog.GetDefaultProgressDialog().setMessage("");
		LoadingDialog.GetDefaultProgressDialog().setProgress(0);
		
		if (Saf.SafEnabled(activity)) {
			SyncFoldersFromDocumentFileDirList(activity);
		} else {
			SyncFoldersFromFileDirList(activity);
		}
	}	// SyncFolders

	/**
	 * Removes database entries only, for folders whose directory is gone; the scope is the whole
	 * database or the start folder's subtree.
	 */
	private static void DeleteFoldersThatDoNotExistInTheFileSystem(final Activity activity, MediaFolder rootFolderToStartFrom) {
		List<MediaFolder> allMediaFolders = (rootFolderToStartFrom == null) ? MediaDataSource.getInstance(activity).GetAllFolders() : rootFolderToStartFrom.getOwnSubTree(activity);
		if (allMediaFolders == null) {
			// A null folder list returns before the step counter is incremented, so the title of
			// the next step shows one less.
			return;
		}

		LoadingDialog.GetDefaultProgressDialog().setTitle(activity.getString(R.string.step_x_of_y_colon, ++currentSyncStep, allSyncSteps) + activity.getString(R.string.dialog_sync_folder_structure_title));
		LoadingDialog.GetDefaultProgressDialog().setMessage("");
		LoadingDialog.GetDefaultProgressDialog().setMax(allMediaFolders.size());
		LoadingDialog.GetDefaultProgressDialog().setProgress(0);

		int progress = 0;
		for (MediaFolder mediaFolder : allMediaFolders) {
			// Post-increment, so the bar shows 0 for the first folder and ends one below its max.
			LoadingDialog.GetDefaultProgressDialog().setProgress(progress++);

			if (mediaFolder == null) {
				continue;
			}

			if (!mediaFolder.existsInFileSystem(activity)) {
				mediaFolder.deleteFromDBOnly(activity);
			}
		}
	}	// DeleteFoldersThatDoNotExistInTheFileSystem

	/**
	 * Creates database folders for collected directories not yet registered by URI. Parents are
	 * resolved from two caches: uriLastParent with lastUsedParentFolderId for siblings, and
	 * uriLastCreated for a directory right below the one just created. Example with new root/A,
	 * root/A/B, root/A/C: A gets parent 0 and id 7; B's parent equals uriLastCreated, so
	 * parentFolderId is still 7 and A becomes a folder group; C's parent equals uriLastParent, so
	 * it reuses 7.
	 */
	static void SyncFoldersFromDocumentFileDirList(final Activity activity) {
		if (activity == null || rootDirDocumentFileForSafExternalOrAPI30PlusInternal == null) {
			// Without the root URI, top-level directories could not be recognised, so nothing is
			// created.
			return;	// error
		}

		LoadingDialog.GetDefaultProgressDialog().setMax(allDirectoriesAsDocumentFileList.size());
		Uri uriRootDir = rootDirDocumentFileForSafExternalOrAPI30PlusInternal.getUri();
		int progress = 0;
		Uri uriLastParent = null;
		Uri uriLastCreated = null;
		MediaFolder parentFolder = null;
		MediaFolder lastParentFolderCreated = null;
		long parentFolderId = 0;
		long lastUsedParentFolderId = 0;
		for (DocumentFile directory : allDirectoriesAsDocumentFileList) {
			LoadingDialog.GetDefaultProgressDialog().setProgress(++progress);

			if (directory == null) {
				continue;
			}

			Uri uri = directory.getUri();
			MediaFolder familyFolder = MediaDataSource.getInstance(activity).GetMediaFolderByPath(uri.toString());
			// Already registered directories are skipped without updating the caches; later
			// children then resolve their parent through the database lookup below.
			if (familyFolder != null) {
				continue;
			}

			DocumentFile parentFile = null;
			try {
				// An exception here leaves parentFile null, and the directory is skipped.
				parentFile = directory.getParentFile();
			} catch (Exception ignored) {
			}

			Uri uriParent;
			if (parentFile != null) {
				uriParent = parentFile.getUri();
				if (uriParent.equals(uriRootDir)) {
					parentFolderId = 0;
					lastParentFolderCreated = null;
				} else if (uriParent.equals(uriLastParent)) {
					parentFolderId = lastUsedParentFolderId;
				} else if (uriParent.equals(uriLastCreated)) {
					lastParentFolderCreated = parentFolder;
				} else {
					parentFolder = MediaDataSource.getInstance(activity).GetMediaFolderByPath(uriParent.toString());
					if (parentFolder == null) {
						// When the parent directory is not registered, the id used for the
						// previous directory is reused as a best guess.
						parentFolderId = lastUsedParentFolderId;
						lastParentFolderCreated = parentFolder;
					} else {
						parentFolderId = parentFolder.getId();
						lastParentFolderCreated = parentFolder;
					}
				}
			} else {
				continue;
			}

			lastUsedParentFolderId = parentFolderId;
			// The long id is narrowed to int for CreateWhenRestoring.
			MediaFolder mediaFolder = PhysicalDirectoryManager.GetInstance(activity).CreateWhenRestoring(activity, directory.getName(), false, (int) parentFolderId, directory, null);
			// the folder just created is the parent candidate for the following directories
			parentFolder = mediaFolder;
			uriLastParent = uriParent;
			if (mediaFolder != null) {
				parentFolderId = mediaFolder.getId();
				// Every newly created folder becomes an impacted folder with an empty item list,
				// so its CSV is handled in SyncMediaMetaData.
				allFoldersImpactedBySync.put(parentFolderId, new ArrayList<>());
			} else {
				parentFolderId = 0;
			}

			if (mediaFolder != null) {
				// A simple folder that just received a subfolder is turned into a folder group
				// with its emoji cleared and saved.
				if (lastParentFolderCreated != null && lastParentFolderCreated.isSimpleFolder()) {
					lastParentFolderCreated.setIsFolderGroup();
					lastParentFolderCreated.setEmoji("");
					lastParentFolderCreated.updateInDB(activity);
				}
				SyncFolderMetadata(activity, mediaFolder);
				uriLastCreated = uri;
			} else {
				uriLastCreated = null;
				parentFolder = null;
				parentFolderId = 0;
			}
		}	// for directory
	}	// SyncFoldersFromDocumentFileDirList

	/**
	 * Same parent resolution as the DocumentFile variant, keyed by absolute paths and File.equals
	 * instead of URIs.
	 */
	static void SyncFoldersFromFileDirList(final Activity activity) {
		if (activity == null) {
			return;
		}

		LoadingDialog.GetDefaultProgressDialog().setMax(allDirectoriesAsFileList.size());
		File fileLastParent = null;
		File fileLastCreated = null;
		MediaFolder parentFolder = null;
		MediaFolder lastParentFolderCreated = null;
		int progress = 0;
		long parentFolderId = 0;
		long lastUsedParentFolderId = 0;
		for (File directory : allDirectoriesAsFileList) {
			LoadingDialog.GetDefaultProgressDialog().setProgress(++progress);

			if (directory == null) {
				continue;
			}

			MediaFolder familyFolder = MediaDataSource.getInstance(activity).GetMediaFolderByPath(directory.getAbsolutePath());
			if (familyFolder != null) {
				continue;
			}

			File fileParent;
			fileParent = directory.getParentFile();
			if (fileParent != null) {
				if (fileParent.equals(rootDirFileForAPI29MinusInternal)) {
					parentFolderId = 0;
					lastParentFolderCreated = null;
				} else if (fileParent.equals(fileLastParent)) {
					parentFolderId = lastUsedParentFolderId;
				} else if (fileParent.equals(fileLastCreated)) {
					lastParentFolderCreated = parentFolder;
				} else {
					parentFolder = MediaDataSource.getInstance(activity).GetMediaFolderByPath(fileParent.getAbsolutePath());
					if (parentFolder == null) {
						parentFolderId = lastUsedParentFolderId;
						lastParentFolderCreated = parentFolder;
					} else {
						parentFolderId = parentFolder.getId();
						lastParentFolderCreated = parentFolder;
					}
				}
			} else {
				continue;
			}

			lastUsedParentFolderId = parentFolderId;
			MediaFolder mediaFolder = PhysicalDirectoryManager.GetInstance(activity).CreateWhenRestoring(activity, directory.getName(), false, (int) parentFolderId, null, directory);
			// the folder just created is the parent candidate for the following directories
			parentFolder = mediaFolder;
			fileLastParent = fileParent;
			if (mediaFolder != null) {
				parentFolderId = mediaFolder.getId();
				allFoldersImpactedBySync.put(parentFolderId, new ArrayList<>());
			} else {
				parentFolderId = 0;
			}

			if (mediaFolder != null) {
				if (lastParentFolderCreated != null && lastParentFolderCreated.isSimpleFolder()) {
					lastParentFolderCreated.setIsFolderGroup();
					lastParentFolderCreated.setEmoji("");
					lastParentFolderCreated.updateInDB(activity);
				}
				SyncFolderMetadata(activity, mediaFolder);
				fileLastCreated = directory;
			} else {
				fileLastCreated = null;
				parentFolder = null;
				parentFolderId = 0;
			}
		}	// for directory
	}	// SyncFoldersFromFileDirList

	/**
	 * Loads the folder's JSON metadata file and saves the folder; any exception is reported and
	 * swallowed so one bad file does not stop the folder loop.
	 */
	static void SyncFolderMetadata(final Activity activity, MediaFolder newOrExistingMediaFolder) {
		if (activity == null || newOrExistingMediaFolder == null) {
			return;
		}
		try {
			newOrExistingMediaFolder.readMetadataFromJsonFile(activity);
			newOrExistingMediaFolder.updateInDB(activity);
		} catch (Exception e) {
			GAT.SendExceptionEvent(e);
		}
	}	// SyncFolderMetadata

	/**
	 * Step 3; firstImportedMediaItemId is reset before the storage-specific loop fills it.
	 */
	private static void SyncMedia(final Activity activity) {
		LoadingDialog.GetDefaultProgressDialog().setTitle(activity.getString(R.string.step_x_of_y_colon, ++currentSyncStep, allSyncSteps) + activity.getString(R.string.dialog_sync_media_files_title));
		LoadingDialog.GetDefaultProgressDialog().setMessage("");
		
		firstImportedMediaItemId = -1;
		if (Saf.SafEnabled(activity)) {
			SyncMediaOnExternalStorageForSaf(activity);
		} else if (isAPI30Plus) {
			SyncMediaOnInternalStorageForAPI30Plus(activity);
		} else {
			SyncMediaOnInternalStorageForAPI29Minus(activity);
		}
	}	// SyncMedia

	/**
	 * Matches each collected SAF file to a registered item or imports it. A file counts as
	 * unchanged only when an item with its URI exists, its previous folder is a simple folder,
	 * that folder is the one now holding the file, and the stored size equals the file size.
	 */
	private static void SyncMediaOnExternalStorageForSaf(final Activity activity) {
	    if (activity == null) {
	        return;
        }
		
		LoadingDialog.GetDefaultProgressDialog().setMax(allMediaFilesAsDocumentFileList.size());
		LoadingDialog.GetDefaultProgressDialog().setProgress(0);

		String mediaFileUriStringLast = null;
		MediaFolder mediaFolderLast = null;
		int mediaIndex = 0;
		for (DocumentFile file : RestorationManager.allMediaFilesAsDocumentFileList) {
			LoadingDialog.GetDefaultProgressDialog().setProgress(mediaIndex++);

			if (file == null || !file.isFile() || !file.exists() || file.getName() == null) {
				continue;
			}

			Uri uri = file.getUri();
			String uriString = uri.toString();
			long fileSize = FileHelper.GetFileSize(activity, uri);
			MediaItem mediaItem = MediaDataSource.getInstance(activity).getMediaByPath(activity, uriString);
			MediaFolder mediaFolderBefore = null;
			if (mediaItem != null) {
				mediaFolderBefore = MediaDataSource.getInstance(activity).getFolderById(mediaItem.getFolderID());
			}
			
			String mediaFileUriString;
			// The folder URI is the file URI cut at its last encoded slash, e.g.
			// "…%2FTrip%2Fimg.jpg" gives "…%2FTrip"; a URI without "%2F" cannot be assigned to a
			// folder and is skipped.
			int indexOfLastDirSeparator = uriString.lastIndexOf("%2F");
			if (indexOfLastDirSeparator >= 0) {
				mediaFileUriString = uriString.substring(0, indexOfLastDirSeparator);
			} else {
				continue;
			}

			MediaFolder mediaFolder;
			// The folder lookup is reused for consecutive files of the same folder.
			if (mediaFileUriStringLast == null || !mediaFileUriStringLast.equals(mediaFileUriString)) {
				mediaFolder = MediaDataSource.getInstance(activity).GetMediaFolderByPath(mediaFileUriString);
			} else {
				mediaFolder = mediaFolderLast;
			}

			// An item that moved folder or changed size is imported as a new item; its old id
			// stays in mediaItemIdsAtSyncStart and is deleted as an orphan at the end.
			if (mediaItem != null && mediaFolderBefore != null && mediaFolderBefore.isSimpleFolder() && mediaFolder != null && mediaFolder.getId() == mediaFolderBefore.getId() && mediaItem.getSize() == fileSize) {
				mediaItemIdsAtSyncStart.remove(mediaItem.getId());
				UpdateMediaItemThumbnailIfNeeded(activity, mediaItem, uri, false);
			} else {	// create the media item in the app
				MediaImportData mediaImportData;
				mediaImportData = new MediaImportData();
				MediaFolder destinationFolder;
				// Files outside any registered folder or directly inside a folder group go to an
				// unsorted subfolder and keep MediaImportData's default create-new-file flag;
				// files in a simple folder are registered in place.
				if (mediaFolder == null || mediaFolder.isFolderGroup()) {
					destinationFolder = CreateUnsortedFolderInParentFolder(activity, mediaFolder, mediaFileUriString);
				} else {
					mediaImportData.SetCreateNewFile(false);
					destinationFolder = mediaFolder;
				}

				if (destinationFolder != null) {
					mediaImportData.SetMediaFileUriAndRawMediaFileUri(uri);
					mediaImportData.SetDestinationFolderId(destinationFolder.getId());
					int mediaType = MediaTypeHelper.GetMediaTypeFromUri(activity, uri);
					mediaImportData.SetMediaType(mediaType);
					mediaImportData.SetMimeType(MediaTypeHelper.GetMimeTypeOfUri(activity, uri));
					mediaImportData.setRunMotionPhotoCheckSynchronously();
					mediaImportData.doNotRunTextRecognition();
					PhysicalDirectoryManager.GetInstance(activity).SelectFolderOfId(activity, destinationFolder.getId());

					try {
						if (mediaImportData.GetCreateNewFile()) {
							// Moves the file into the destination folder and creates the item.
							mediaItem = Importer.MoveImportToApp(activity, mediaImportData, TransferAction.Move, false);
						} else {
							Importer.SetMediaTypeAndCopyMediaFileToFolderIfNeeded(activity, mediaType, uri, mediaImportData);
							mediaItem = Importer.SaveMediaItem(activity, mediaImportData);
						}
						// Only the first successful import sets the id, so text recognition later
						// starts from the earliest item of this sync.
						if (firstImportedMediaItemId == -1 && mediaItem != null) {
							firstImportedMediaItemId = mediaItem.getId();
						}
					} catch (Exception e) {
						GAT.SendExceptionEvent(e);
					}
					// Ignores a null item, so failed imports change neither list.
					UpdateListsOfImpactedMediaItemsAndFolders(mediaItem);
				}
			}

			mediaFolderLast = mediaFolder;
			mediaFileUriStringLast = mediaFileUriString;
		}	// for file
		
		// Runs after every file was seen, since only then are the remaining ids known to have no
		// file.
		DeleteMediaItemsNotMatchedToFiles(activity);
	}	// SyncMediaOnExternalStorageForSaf

	/**
	 * Returns true only when a new thumbnail was set and the item was saved. Without forceUpdate,
	 * a thumbnail is regenerated when the item has no thumb path, the thumb URI does not exist,
	 * the thumb is empty, or the media file is newer than the thumb.
	 */
	public static boolean UpdateMediaItemThumbnailIfNeeded(Activity activity, MediaItem mediaItem, Uri mediaFileUri, boolean forceUpdate) {
		if (activity == null || mediaItem == null) {
			return false;
		}

		boolean updateMediaItem = false;
		try {
			// A null file URI is derived from the item's stored path; if that also fails there is
			// nothing to render from.
			if (mediaFileUri == null) {
				mediaFileUri = mediaItem.getUriFromPath(activity);
				if (mediaFileUri == null) {
					return false;
				}
			}

			String thumbPath = mediaItem.getThumbPath();
			Uri uriExisting = null;
			if (forceUpdate == false) {
				if (Utils.nullOrEmpty(thumbPath)) {
					forceUpdate = true;
				} else {
					uriExisting = Uri.parse(thumbPath);
					forceUpdate = !FileHelper.UriExists(activity, uriExisting);
					if (forceUpdate == false) {
						forceUpdate = FileHelper.GetFileSize(activity, uriExisting) <= 0;
						if (forceUpdate == false) {
							forceUpdate = Utils.GetFileLastModifiedDate(activity, mediaFileUri) > Utils.GetFileLastModifiedDate(activity, uriExisting);
						}
					}
				}
			}

			// With forceUpdate passed in, uriExisting stays null, so the old thumbnail file is not
			// deleted by UpdateThumbnailOfMediaItem.
			if (forceUpdate) {
				updateMediaItem = UpdateThumbnailOfMediaItem(activity, mediaItem, mediaFileUri, uriExisting);
			}
		} catch (Exception e) {
			GAT.SendExceptionEvent(e);
		}

		if (updateMediaItem) {
			mediaItem.updateInDB(activity);
		}
		return updateMediaItem;
	}	// UpdateMediaItemThumbnailIfNeeded

	/**
	 * Uses the item's stored path and thumb path as URIs, so the old thumbnail file is deleted
	 * when the thumbnail changes.
	 */
	public static boolean UpdateThumbnailOfMediaItem(Activity activity, MediaItem mediaItemToUpdateThumbnailOf) {
		return UpdateThumbnailOfMediaItem(activity, mediaItemToUpdateThumbnailOf, Uri.parse(mediaItemToUpdateThumbnailOf.getPath()), Uri.parse(mediaItemToUpdateThumbnailOf.getThumbPath()));
	}

	/**
	 * Generates and saves a thumbnail from the media URI, attaches it to the item, and returns
	 * whether the item's thumbnail changed; the caller is responsible for saving the item.
	 */
	public static boolean UpdateThumbnailOfMediaItem(Activity activity, MediaItem mediaItemToUpdateThumbnailOf, Uri mediaItemUri, Uri uriExistingOldThumbnail) {
	    if (activity == null || mediaItemToUpdateThumbnailOf == null || mediaItemUri == null) {
	        return false;
        }

	    // Sets the item's isCurrentlyBeingSyncedIn flag before the thumbnail is generated.
	    mediaItemToUpdateThumbnailOf.isCurrentlyBeingSyncedIn = true;
		ThumbnailInfo thumbnailInfo = ThumbnailInfo.GenerateAndSaveThumbnail(activity, mediaItemToUpdateThumbnailOf.getMediaType(), 3, mediaItemUri);
		boolean changed = mediaItemToUpdateThumbnailOf.setThumbnail(thumbnailInfo);
		// The old thumbnail file is deleted only when the item now points to a different one and
		// an old URI was supplied.
		if (changed && uriExistingOldThumbnail != null) {
			FileHelper.TryDeleteByUri(activity, uriExistingOldThumbnail);
		}
		// Runs after setThumbnail in both outcomes, once the item has been given the thumbnail.
		ThumbnailInfo.Recycle(thumbnailInfo);
		return changed;
	}	// UpdateThumbnailOfMediaItem

	/**
	 * Android 11+ variant of the media match using the DocumentFile list, with the same
	 * unchanged-file test as the SAF variant.
	 */
	private static void SyncMediaOnInternalStorageForAPI30Plus(final Activity activity) {
	    if (activity == null) {
	        return;
        }
		
		LoadingDialog.GetDefaultProgressDialog().setMax(allMediaFilesAsDocumentFileList.size());
		LoadingDialog.GetDefaultProgressDialog().setProgress(0);

		String mediaFolderUriStringLast = null;
		MediaFolder mediaFolderLast = null;
		int mediaIndex = 0;
		for (DocumentFile file : RestorationManager.allMediaFilesAsDocumentFileList) {
			LoadingDialog.GetDefaultProgressDialog().setProgress(mediaIndex++);
			if (file == null || !file.isFile() || !file.exists()) {
				continue;
			}

			String uriStringPlain = file.getUri().toString();
			String path = Utils.GetFileFullPathInternalDocumentFile(uriStringPlain);
			// Lookup by both the plain URI and a full path derived from it, so an item stored
			// under either form is found.
			MediaItem mediaItem = MediaDataSource.getInstance(activity).getMediaByPath(activity, uriStringPlain, path);
			MediaFolder mediaFolderBefore = null;
			if (mediaItem != null) {
				mediaFolderBefore = MediaDataSource.getInstance(activity).getFolderById(mediaItem.getFolderID());
			}

			Uri uri = file.getUri();
			String uriString = uri.toString();
			// The URI is re-encoded when it contains unencoded special characters before the size
			// and parent folder path are derived from it.
			if (Utils.ContainsUnEncodedSpecialCharacters(uriString)) {
				uri = Uri.parse(Utils.EncodeSpecialCharactersIfPresent(uriString));
				uriString = uri.toString();
			}

			long fileSize = FileHelper.GetFileSize(activity, uri);
			String mediaFolderPath = Utils.GetParentFullPathInternalDocumentFile(uriString);

			MediaFolder mediaFolder;
			if (mediaFolderUriStringLast == null || !mediaFolderUriStringLast.equals(mediaFolderPath)) {
				mediaFolder = MediaDataSource.getInstance(activity).GetMediaFolderByPath(mediaFolderPath);
			} else {
				mediaFolder = mediaFolderLast;
			}

			if (mediaItem != null && mediaFolderBefore != null && mediaFolderBefore.isSimpleFolder() && mediaFolder != null && mediaFolder.getId() == mediaFolderBefore.getId() && mediaItem.getSize() == fileSize) {
				mediaItemIdsAtSyncStart.remove(mediaItem.getId());

				boolean thumbnailNeedsUpdate = false;
				String pathCandidateBefore = mediaItem.getPath();
				boolean updatePathOrUriMediaItem = false;
				// a stored file path that can no longer be accessed is replaced by the document uri
				if (pathCandidateBefore.startsWith("file://") || pathCandidateBefore.startsWith("/storage/emulated/")) {
					File fileExisting = new File(Utils.PathWithoutFileContentProvider(Utils.WrapperForUriDecode(pathCandidateBefore)));
					thumbnailNeedsUpdate = !fileExisting.exists() || !fileExisting.canRead() || !fileExisting.canWrite();
					if (thumbnailNeedsUpdate) {
						mediaItem.setPath(uriStringPlain);
						updatePathOrUriMediaItem = true;
					}
				}
				// UpdateMediaItemThumbnailIfNeeded saves the item when it returns true, so the
				// explicit save is only needed for a path change without a new thumbnail.
				if (UpdateMediaItemThumbnailIfNeeded(activity, mediaItem, uri, thumbnailNeedsUpdate) == false && updatePathOrUriMediaItem) {
					mediaItem.updateInDB(activity);
				}
			} else {	// create the media item in the app
				MediaImportData mediaImportData;
				MediaFolder destinationFolder;
				mediaImportData = new MediaImportData();
				if (mediaFolder == null || mediaFolder.isFolderGroup()) {
					destinationFolder = CreateUnsortedFolderInParentFolder(activity, mediaFolder, mediaFolderPath);
				} else {
					mediaImportData.SetCreateNewFile(false);
					destinationFolder = mediaFolder;
				}

				if (destinationFolder != null) {
					mediaImportData.SetMediaFileUriAndRawMediaFileUri(uri);
					mediaImportData.SetDestinationFolderId(destinationFolder.getId());
					int mediaType = MediaTypeHelper.GetMediaTypeFromUri(activity, uri);
					mediaImportData.SetMediaType(mediaType);
					mediaImportData.SetMimeType(MediaTypeHelper.GetMimeTypeOfUri(activity, uri));
					mediaImportData.setRunMotionPhotoCheckSynchronously();
					mediaImportData.doNotRunTextRecognition();
					PhysicalDirectoryManager.GetInstance(activity).SelectFolderOfId(activity, destinationFolder.getId());

					// Kept separate from mediaItem so the matched item found above is not
					// overwritten by a failed import.
					MediaItem importedMediaItem = null;
					try {
						if (mediaImportData.GetCreateNewFile()) {
							importedMediaItem = Importer.MoveImportToApp(activity, mediaImportData, TransferAction.Move, false);
						} else {
							Importer.SetMediaTypeAndCopyMediaFileToFolderIfNeeded(activity, mediaType, uri, mediaImportData);
							importedMediaItem = Importer.SaveMediaItem(activity, mediaImportData);
						}
						if (firstImportedMediaItemId == -1 && importedMediaItem != null) {
							firstImportedMediaItemId = importedMediaItem.getId();
						}
					} catch (Exception e) {
						GAT.SendExceptionEvent(e);
					}

					UpdateListsOfImpactedMediaItemsAndFolders(importedMediaItem);
				}
			}

			mediaFolderLast = mediaFolder;
			mediaFolderUriStringLast = mediaFolderPath;
		}	// for file

		DeleteMediaItemsNotMatchedToFiles(activity);
	}	// SyncMediaOnInternalStorageForAPI30Plus

	/**
	 * Each id left over from the start snapshot belongs to an item whose file was not matched: its
	 * folder is marked impacted so its CSV is rewritten, then the item is deleted and its
	 * thumbnail file removed. Ids whose item no longer loads are skipped.
	 */
	private static void DeleteMediaItemsNotMatchedToFiles(final Activity activity) {
		for (long mediaItemId : mediaItemIdsAtSyncStart) {
			MediaItem mediaItemUnmatched = MediaDataSource.getInstance(activity).GetMediaItemById(mediaItemId);
			if (mediaItemUnmatched == null) {
				continue;
			}
			if (!allFoldersImpactedBySync.containsKey(mediaItemUnmatched.getFolderID())) {
				allFoldersImpactedBySync.put(mediaItemUnmatched.getFolderID(), new ArrayList<>());
			}
			// remove orphan item
			MediaDataSource.getInstance(activity).deleteMediaById(mediaItemId);
			FileHelper.TryDeleteByPath(activity, mediaItemUnmatched.getThumbPath());
		}
	}	// DeleteMediaItemsNotMatchedToFiles

	/**
	 * Android 10 and below variant using File entries; progress here is 1-based, unlike the other
	 * two loops.
	 */
	private static void SyncMediaOnInternalStorageForAPI29Minus(final Activity activity) {
	    if (activity == null) {
	        return;
        }

		LoadingDialog.GetDefaultProgressDialog().setMax(allMediaFilesAsFileList.size());
		LoadingDialog.GetDefaultProgressDialog().setProgress(0);

		String mediaFolderPathLast = null;
		MediaFolder mediaFolderLast = null;
		int mediaIndex = 0;
		for (File file : RestorationManager.allMediaFilesAsFileList) {
			LoadingDialog.GetDefaultProgressDialog().setProgress(++mediaIndex);
			if (file == null || !file.isFile() || !file.exists()) {
				continue;
			}

			String path = file.getAbsolutePath();
			// The folder path is taken from the raw absolute path, before encoding and the file
			// content provider prefix are added for the item lookup.
			String mediaFileFolderPath = Path.GetLocationFromPath(path);
			path = Utils.PathWithFileContentProviderIfNone(Utils.EncodeSpecialCharactersIfPresent(path));
			String pathWithoutProvider = Utils.RemoveContentProvider(path);
			Uri uri = Uri.parse(path);
			long fileSize = FileHelper.GetFileSize(activity, uri);
			// Lookup by both the prefixed path and the path without provider, so items stored
			// either way match.
			MediaItem mediaItem = MediaDataSource.getInstance(activity).getMediaByPath(activity, path, pathWithoutProvider);
			MediaFolder mediaFolderBefore = null;
			if (mediaItem != null) {
				mediaFolderBefore = MediaDataSource.getInstance(activity).getFolderById(mediaItem.getFolderID());
			}
			
			MediaFolder mediaFolder;
			if (mediaFolderPathLast == null || !mediaFolderPathLast.equals(mediaFileFolderPath)) {
				mediaFolder = MediaDataSource.getInstance(activity).GetMediaFolderByPath(mediaFileFolderPath);
			} else {
				mediaFolder = mediaFolderLast;
			}

			if (mediaItem != null && mediaFolderBefore != null && mediaFolderBefore.isSimpleFolder() && mediaFolder != null && mediaFolder.getId() == mediaFolderBefore.getId() && mediaItem.getSize() == fileSize) {
				mediaItemIdsAtSyncStart.remove(mediaItem.getId());
				UpdateMediaItemThumbnailIfNeeded(activity, mediaItem, uri, false);
			} else {	// create the media item in the app
				MediaImportData mediaImportData;
				MediaFolder destinationFolder;
				mediaImportData = new MediaImportData();
				if (mediaFolder == null || mediaFolder.isFolderGroup()) {
					destinationFolder = CreateUnsortedFolderInParentFolder(activity, mediaFolder, mediaFileFolderPath);
				} else {
					mediaImportData.SetCreateNewFile(false);
					destinationFolder = mediaFolder;
				}

				if (destinationFolder != null) {
					// The original file is handed over directly rather than a URI, unlike the
					// document-based variants.
					mediaImportData.SetMediaFile(file);	// original media source file
					mediaImportData.SetDestinationFolderId(destinationFolder.getId());
					int mediaType = MediaTypeHelper.GetMediaTypeFromUri(activity, uri);
					mediaImportData.SetMediaType(mediaType);
					mediaImportData.SetMimeType(MediaTypeHelper.GetMimeTypeOfUri(activity, uri));
					mediaImportData.setRunMotionPhotoCheckSynchronously();
					mediaImportData.doNotRunTextRecognition();

					try {
						if (mediaImportData.GetCreateNewFile()) {
							mediaItem = Importer.MoveImportToApp(activity, mediaImportData, TransferAction.Move, false);
						} else {
							Importer.SetMediaTypeAndCopyMediaFileToFolderIfNeeded(activity, mediaType, uri, mediaImportData);
							// The path from the copy step is given a file content provider prefix
							// before the item is saved.
							mediaImportData.SetPath(Utils.PathWithFileContentProviderIfNone(mediaImportData.GetPath()));
							mediaItem = Importer.SaveMediaItem(activity, mediaImportData);
							if (mediaItem != null) {    // when not copying the original file, the stored path may need its special characters encoded
								String mediaItemPath = mediaItem.getPath();
								if (mediaItemPath != null) {
									// If encoding changes the saved path, only the "path" column
									// is updated.
									path = Utils.EncodeSpecialCharactersIfPresent(mediaItemPath);
									if (!mediaItemPath.equals(path)) {
										mediaItem.setPath(path);
										mediaItem.updateInDB(activity, "path");
									}
								}
							}
						}
						if (firstImportedMediaItemId == -1 && mediaItem != null) {
							firstImportedMediaItemId = mediaItem.getId();
						}
					} catch (Exception e) {
						GAT.SendExceptionEvent(e);
					}

					UpdateListsOfImpactedMediaItemsAndFolders(mediaItem);
				}
			}

			mediaFolderLast = mediaFolder;
			mediaFolderPathLast = mediaFileFolderPath;
		}	// for file

		DeleteMediaItemsNotMatchedToFiles(activity);
	}	// SyncMediaOnInternalStorageForAPI29Minus

	/**
	 * Records an imported item in the global list and in its folder's list, adding the folder as
	 * impacted if it was not yet.
	 */
	private static void UpdateListsOfImpactedMediaItemsAndFolders(final MediaItem mediaItem) {
		if (mediaItem != null) {
			long mediaFolderIdAffected = mediaItem.getFolderID();
			List<MediaItem> mediaItemsAffected;
			allMediaItemsAddedBySync.add(mediaItem);
			// add media id to list of newly create media ids for the affected folder (used for saving the _media.csv file)
			mediaItemsAffected = allFoldersImpactedBySync.get(mediaFolderIdAffected);
			if (mediaItemsAffected == null) {
				mediaItemsAffected = new ArrayList<>();
				allFoldersImpactedBySync.put(mediaFolderIdAffected, mediaItemsAffected);
			}
			mediaItemsAffected.add(mediaItem);
		}
	}	// UpdateListsOfImpactedMediaItemsAndFolders

	/**
	 * Returns the unsorted folder below parentPath, creating it when no folder is registered at
	 * that path, or null when parentPath is null. Example: parentPath "/x/Trip" with File paths
	 * gives "/x/Trip/<unsorted name>"; with SAF the separator is "%2F" because SAF folder paths
	 * are encoded URIs.
	 */
	private static MediaFolder CreateUnsortedFolderInParentFolder(final Activity activity, final MediaFolder parentFolder, String parentPath) {
	    if (activity == null || parentPath == null) {
	        return null;
        }
		String unsortedFolderName = activity.getString(R.string.default_folder_unsorted_name);
		String path = parentPath + (Saf.SafEnabled(activity) ? "%2F" : File.separator) + unsortedFolderName;
		// Checked independently of SAF, so on Android 11+ the SAF path is converted as well.
		if (isAPI30Plus) {
			path = Utils.GetFileFullPathInternalDocumentFile(path);
		}
		MediaFolder mediaFolderUnsorted = MediaDataSource.getInstance(activity).GetMediaFolderByPath(path);
		if (mediaFolderUnsorted == null) {
			// A null parent creates the unsorted folder at top level, id 0.
			int parentId = (parentFolder != null) ? (int) parentFolder.getId() : 0;
			mediaFolderUnsorted = PhysicalDirectoryManager.GetInstance(activity).Create(activity, unsortedFolderName, "", false, parentId);
		}
		return mediaFolderUnsorted;
	}	// CreateUnsortedFolderInParentFolder

	/**
	 * The helpers read the thumbnail directory fields set during a sync's collect step, and return
	 * at once when that field is null, as it is before collecting and after ClearLists.
	 */
	public static void DeleteUnusedThumbnails(final Context context, boolean skipProgress) {
	    if (context == null) {
	        return;
        }

		if (!skipProgress) {
			LoadingDialog.GetDefaultProgressDialog().setMessage(context.getResources().getString(R.string.dialog_sync_thumbnails_title));
			LoadingDialog.GetDefaultProgressDialog().setMax(0);
			LoadingDialog.GetDefaultProgressDialog().setProgress(0);
			LoadingDialog.GetDefaultProgressDialog().show();
		}

		// SAF and Android 11+ both keep thumbnails as DocumentFiles; older systems use the File
		// directory.
		if (Saf.SafEnabled(context) || isAPI30Plus) {
			DeleteUnusedThumbnailsForSafOrAPI30Plus(context, skipProgress);
		} else {
			DeleteUnusedThumbnailsForAPI29AndLess(context, skipProgress);
		}
	}	// DeleteUnusedThumbnails

	/**
	 * Deletes every ".jpg" in the thumbnails directory that no media item references; other files
	 * and subdirectories stay. Any exception stops the whole loop and is reported.
	 */
	private static void DeleteUnusedThumbnailsForSafOrAPI30Plus(final Context context, boolean skipProgress) {
		try {
			if (context == null || thumbnailsDirDocumentFileForSafExternalOrAPI30PlusInternal == null) {
				return;
			}

			int progress = 0;
			DocumentFile[] fileListThumb = thumbnailsDirDocumentFileForSafExternalOrAPI30PlusInternal.listFiles();
			if (!skipProgress) {
				LoadingDialog.GetDefaultProgressDialog().setMax(fileListThumb.length);
			}
			for (DocumentFile documentFileThumb : fileListThumb) {
				if (!skipProgress) {
					LoadingDialog.GetDefaultProgressDialog().setProgress(++progress);
				}

				if (documentFileThumb == null || !documentFileThumb.isFile()) {
					continue;
				}

				String thumbnailFilename = documentFileThumb.getName();
				if (thumbnailFilename != null && thumbnailFilename.endsWith(".jpg")) {
					if (MediaDataSource.getInstance(context).countMediaWithGivenThumbnailFilename(thumbnailFilename) == 0) {
						documentFileThumb.delete();
					}
				}
			}
		} catch (Exception e) {
			GAT.SendExceptionEvent(e);
		}
	}	// DeleteUnusedThumbnailsForSafOrAPI30Plus

	/**
	 * File counterpart with the same rule; a null listing is skipped without deleting anything.
	 */
	private static void DeleteUnusedThumbnailsForAPI29AndLess(final Context context, boolean skipProgress) {
		try {
			if (context == null || thumbnailsDirFileForAPI29MinusInternal == null) {
				return;
			}

			File[] fileListThumb = thumbnailsDirFileForAPI29MinusInternal.listFiles();
			if (fileListThumb != null) {
				int progress = 0;
				if (!skipProgress) {
					LoadingDialog.GetDefaultProgressDialog().setMax(fileListThumb.length);
				}
				for (File fileThumb : fileListThumb) {
					if (!skipProgress) {
						LoadingDialog.GetDefaultProgressDialog().setProgress(++progress);
					}

					if (fileThumb == null || !fileThumb.isFile()) {
						continue;
					}

					String thumbnailFilename = fileThumb.getName();
					// getName on a File is not null, so no null check is needed as in the
					// DocumentFile variant.
					if (thumbnailFilename.endsWith(".jpg")) {
						if (MediaDataSource.getInstance(context).countMediaWithGivenThumbnailFilename(thumbnailFilename) == 0) {
							fileThumb.delete();
						}
					}
				}
			}
		} catch (Exception e) {
			GAT.SendExceptionEvent(e);
		}
	}	// DeleteUnusedThumbnailsForAPI29AndLess

	/**
	 * Step 5: updates and writes metadata only for impacted folders; with none it returns before
	 * the step counter is raised.
	 */
	private static void SyncMediaMetaData(final Activity activity) {
		if (activity == null) {
			return;
		}

		Set<Long> foldersIdsWithChanges = RestorationManager.allFoldersImpactedBySync.keySet();
		final int foldersWithChangesCount = foldersIdsWithChanges.size();
		if (foldersWithChangesCount == 0) {	// nothing to update
			return;
		}

		LoadingDialog.GetDefaultProgressDialog().setTitle(activity.getString(R.string.step_x_of_y_colon, ++currentSyncStep, allSyncSteps) + activity.getString(R.string.dialog_sync_metadata));
		LoadingDialog.GetDefaultProgressDialog().setMessage("");
		LoadingDialog.GetDefaultProgressDialog().setProgress(0);

		// import meta data from _media.csv
		int foldersUpdated = 0;
		// With imported items there are three passes over the folders, so the max is three times
		// the folder count; e.g. 4 folders give a max of 12 and progress runs 1 to 12. Without
		// imports only the final writing pass runs.
		if (RestorationManager.allMediaItemsAddedBySync.size() > 0) {
			LoadingDialog.GetDefaultProgressDialog().setMax(foldersWithChangesCount * 3);
			for (Long folderId : foldersIdsWithChanges) {
				LoadingDialog.GetDefaultProgressDialog().setProgress(++foldersUpdated);
				// Id 0 is a top-level or failed-creation key with no folder behind it, so it is
				// skipped in every pass.
				if (folderId == null || folderId == 0) {
					continue;
				}
				MediaFolder mediaFolder = MediaDataSource.getInstance(activity).getFolderById(folderId);
				if (mediaFolder != null && RestorationManager.allMediaItemsAddedBySync.size() > 0) {
					// update from _media.csv by direct match
					CSVUtils.UpdateMediaMetaFromCSVByDirectMatch(activity, mediaFolder, RestorationManager.allMediaItemsAddedBySync, RestorationManager.allFoldersImpactedBySync.get(folderId));
				}
			}	// for

			// All direct matches finish for every folder before any fuzzy match starts; the fuzzy
			// pass is given all imported items, not only the folder's own.
			for (Long folderId : foldersIdsWithChanges) {
				LoadingDialog.GetDefaultProgressDialog().setProgress(++foldersUpdated);
				if (folderId == null || folderId == 0) {
					continue;
				}
				MediaFolder mediaFolder = MediaDataSource.getInstance(activity).getFolderById(folderId);
				if (mediaFolder != null && RestorationManager.allMediaItemsAddedBySync.size() > 0) {
					// update from _media.csv by fuzzy match
					CSVUtils.UpdateMediaMetaFromCSVByFuzzyMatch(activity, mediaFolder, RestorationManager.allMediaItemsAddedBySync);
				}
			}	// for
		} else {
			LoadingDialog.GetDefaultProgressDialog().setMax(foldersWithChangesCount);
		}

		// Final pass: simple folders get their `_media.csv` written from the database, other
		// folders have theirs removed.
		for (Long folderId : foldersIdsWithChanges) {
			LoadingDialog.GetDefaultProgressDialog().setProgress(++foldersUpdated);
			if (folderId == null || folderId == 0) {
				continue;
			}
			MediaFolder mediaFolder = MediaDataSource.getInstance(activity).getFolderById(folderId);
			if (mediaFolder != null) {
				if (mediaFolder.isSimpleFolder()) {
					// write meta data to _media.csv
					CSVUtils.SaveFolderMediaMetaToMediaCSVFile(activity, mediaFolder);
				} else {
					CSVUtils.RemoveFolderMediaCSVFile(activity, mediaFolder);
				}
			}
		}	// for
	}	// SyncMediaMetaData

	/**
	 * Check-only mode stops at the first candidate, so this is cheap when nothing needs fixing.
	 */
	private static boolean CheckWhetherUTF8EncodedFolderNamesPresent(final Activity activity) {
		return ProcessUTF8EncodedFolderNames(activity, true);
	}

	public static void FixUTF8EncodedFolderNames(final Activity activity) {
		ProcessUTF8EncodedFolderNames(activity, false);
	}

	/**
	 * A folder is a candidate when its real name matches the UTF-8 percent-hex pattern and
	 * contains no unencoded percent character; in fix mode it is decoded and renamed on storage
	 * and in the database with its emoji and parent unchanged. Returns whether any candidate was
	 * found.
	 */
	private static boolean ProcessUTF8EncodedFolderNames(final Activity activity, boolean checkOnly) {
		boolean candidatesFound = false;
		// process all folders
		List<MediaFolder> allFolders = MediaDataSource.getInstance(activity).GetAllFolders();
		// A null folder list counts as no candidates.
		if (allFolders == null) {
			return candidatesFound;
		}
		for (MediaFolder mediaFolder : allFolders) {
			if (mediaFolder == null) {
				continue;
			}
			String realName = mediaFolder.getRealName();
			if (Utils.StringMatchesUTF8PercentageHexPattern(realName) && !Utils.ContainsUnEncodedPercentageCharacter(realName)) {
				candidatesFound = true;
				if (checkOnly) {
					break;
				}
				String realNameCorrectlyEncoded = Utils.WrapperForUriDecode(realName);
				PhysicalDirectoryManager.GetInstance(activity).Rename(activity, mediaFolder.getId(), realNameCorrectlyEncoded, mediaFolder.getEmoji(), mediaFolder.getParentId());
			}
		}	// for
		return candidatesFound;
	}	// ProcessUTF8EncodedFolderNames

}	// class RestorationManager
