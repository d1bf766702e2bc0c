/*
 * Moves the app's media between internal and removable storage and keeps the database in step. A
 * Move method builds the migration thread in the shared StorageMigrationThread field. CheckMerger
 * then either starts it at once or asks the user first, setting the shared Overwrite flag that the
 * thread reads. On the thread, MigrateBetweenStorage copies every media file and thumbnail, saves
 * the new paths and requests a media scan. Afterwards the copy error dialog or the deletion dialog
 * for the old files is posted to the main looper.
 */
package com.garrovik.garrovik.dao;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Handler;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.filesystem.FileHelper;
import com.garrovik.garrovik.filesystem.Path;
import com.garrovik.garrovik.helper.LoadingDialog;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.importer.Importer;
import com.garrovik.garrovik.importer.MediaImportData;
import com.garrovik.garrovik.models.MediaFolder;
import com.garrovik.garrovik.models.MediaItem;
import com.garrovik.garrovik.utils.GAT;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageManager
{
    /**
     * Read by the migration thread: false makes each media item be re-imported through Importer
     * before copying, while true only copies. It is set by CheckMerger or the merger dialog just
     * before the thread starts.
     */
    private static boolean Overwrite;
    /**
     * Replaced by every Move call; a Thread can be started only once, so each migration needs the
     * fresh instance created there.
     */
    private static Thread StorageMigrationThread;

    /**
     * Re-roots every folder record under Path.GetDirectoryFile, creating any missing directories,
     * and saves each folder immediately. No media files are moved.
     */
    public static void CopyFoldersOnly(Context context)
    {
        File localScoped = Path.GetDirectoryFile(context);

        List<MediaFolder> folders = MediaDataSource.getInstance(context).GetAllFolders();
        int folderCount = folders.size();
        for(int i = 0; i < folderCount; i++)
        {
            MediaFolder folder = folders.get(i);

            String relativeFolderPath = Path.GetPathRelativeToGarrovik(context, folder.getPath(), false);
            File newFolderFile = new File(localScoped, relativeFolderPath);

            if(!newFolderFile.exists())
            {
                Utils.LocalMkDirs(newFolderFile);
            }

            folder.setPath(newFolderFile.getAbsolutePath());

            MediaDataSource.getInstance(context).updateFolder(folder);
        }
    }

    public static void MoveFromRemovableStorage(final Activity activity)
    {
        final File internalScoped = Path.GetDirectoryInternalFile(activity);
        final File externalScoped = Path.GetDirectoryExternalFile(activity);

        // Built but not started here: CheckMerger starts it, possibly only after the user answers
        // the merger dialog.
        StorageMigrationThread = new Thread(() ->
        {
            // Copies into internalScoped. After a copy failure the returned list is empty, so
            // unless Importer counted an unpredicted error, the deletion dialog follows with
            // nothing to delete.
            List<File> migratedFiles = MigrateBetweenStorage(activity, internalScoped, externalScoped, true);

            if(Importer.UnpredictedErrorCount > 0)
            {
                ShowCopyErrorDialog(activity);
                return;
            }

            int migratedCount = migratedFiles.size();

            MigrationDeletionDialog(activity, migratedFiles);
        });

        // The merger check looks in the destination, internalScoped, for media that already lives
        // there.
        CheckMerger(activity, internalScoped);
    }

    public static void MoveToRemovableStorage(final Activity activity)
    {
        final File externalScoped = Path.GetDirectoryExternalFile(activity);
        final File internalScoped = Path.GetDirectoryInternalFile(activity);

        StorageMigrationThread = new Thread(() ->
        {
            // Same flow in the other direction, copying into externalScoped.
            List<File> migratedFiles = MigrateBetweenStorage(activity, externalScoped, internalScoped, false);

            if(Importer.UnpredictedErrorCount > 0)
            {
                ShowCopyErrorDialog(activity);
                return;
            }

            int migratedCount = migratedFiles.size();

            MigrationDeletionDialog(activity, migratedFiles);
        });

        CheckMerger(activity, externalScoped);
    }

    /**
     * Not cancelable. Only the positive button deletes, removing every old media file and
     * thumbnail in the list; the negative button keeps them.
     */
    private static void MigrationDeletionDialog(final Context context, final List<File> migratedFiles)
    {
        String title = context.getString(R.string.dialog_delete_on_migration_title);
        String content = context.getString(R.string.dialog_delete_on_migration_content);
        String positive = context.getString(R.string.dialog_delete_on_migration_positive);
        String negative = context.getString(R.string.dialog_delete_on_migration_negative);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(title)
                .content(content)
                .positiveText(positive)
                .negativeText(negative)
                .cancelable(false)
                .onPositive((dialog, which) ->
                {
                    int migratedCount = migratedFiles.size();
                    for(int j = 0; j < migratedCount; j++)
                    {
                        migratedFiles.get(j).delete();
                    }
                });

        // the dialog has to be shown on the main thread
        new Handler(context.getMainLooper()).post(() -> builder.build().show());
    }

    /**
     * Copies every media item and its thumbnail into startOwner under the same path relative to
     * the app directory, then saves the new paths. Returns the old files, two per copied item, for
     * later deletion. Returns an empty list when there is no media or a copy fails.
     */
    public static List<File> MigrateBetweenStorage(Activity activity, File startOwner, File endOwner, boolean fromRemovable)
    {
        List<MediaItem> addedToDB = new ArrayList<>();
        List<File> migratedItems = new ArrayList<>();

        List<MediaFolder> mediaFolders = MediaDataSource.getInstance(activity).GetAllFolders();

        int folderCount = mediaFolders.size();
        for(int i = 0; i < folderCount; i++)
        {
            MediaFolder folder = mediaFolders.get(i);

            String relativeFolderPath = Path.GetPathRelativeToGarrovik(activity, folder.getPath(), fromRemovable);
            File newFolderFile = new File(startOwner, relativeFolderPath);
            if(!newFolderFile.exists())
            {
                Utils.LocalMkDirs(newFolderFile);
            }

            // Only the in-memory folder changes here. Records are saved after all copies succeed,
            // and with no media the early return below leaves them unchanged.
            folder.setPath(newFolderFile.getAbsolutePath());
        }

        List<MediaItem> mediaItems = MediaDataSource.getInstance(activity).getAllMedia();
        int mediaCount = mediaItems.size();
        if(mediaCount <= 0)
            return migratedItems;

        // The progress maximum starts at the media count and grows as imports add items.
        LoadingDialog.AttachDefaultProgressDialog(activity, activity.getString(R.string.dialog_removable_storage_copy_progress_title), "");
        LoadingDialog.GetDefaultProgressDialog().setActivity(activity);
        LoadingDialog.GetDefaultProgressDialog().setMax(mediaCount);
        LoadingDialog.ShowDefaultProgressDialog();

        try
        {
            // Waits 1024 ms before copying; an interruption is only reported, and the migration
            // goes on.
            Thread.sleep(1024);
        }
        catch(InterruptedException ex)
        {
            GAT.SendExceptionEvent(activity, ex);
        }

        for(int i = 0; i < mediaCount; i++)
        {
            MediaItem media = mediaItems.get(i);
            String filePath = media.getPath();
            String thumbFilePath = media.getThumbPath();

            String relativeFilePath = Path.GetPathRelativeToGarrovik(activity, filePath, fromRemovable);
            String relativeThumbPath = Path.GetPathRelativeToGarrovik(activity, thumbFilePath, fromRemovable);

            File oldFile = new File(filePath);
            File oldThumbFile = new File(thumbFilePath);

            File newFile = new File(startOwner, relativeFilePath);
            File newThumbFile = new File(startOwner, relativeThumbPath);

            try
            {
                File newFileParent = newFile.getParentFile();
                if(!newFileParent.exists())
                    Utils.LocalMkDirs(newFileParent);

                File newThumbParent = newThumbFile.getParentFile();
                if(!newThumbParent.exists())
                    Utils.LocalMkDirs(newThumbParent);

                // Empty destination files are created first, and CopyFile fills them below.
                if(!newThumbFile.exists())
                    newThumbFile.createNewFile();

                if(!newFile.exists())
                    newFile.createNewFile();

                // With Overwrite false, the old file is first imported into the item's folder and
                // the resulting item is appended to mediaItems, which extends the loop. For
                // example, 3 items plus one successful import make mediaCount 4. At index 3 the
                // new item is found in addedToDB and skipped, so it is neither imported again nor
                // copied, but it is still saved and scanned below.
                if(!Overwrite)
                {
                    // items imported during this migration are skipped
                    int addedDBIndex = addedToDB.indexOf(media);
                    if(addedDBIndex != -1)
                        continue;

                    MediaImportData mediaData = new MediaImportData();
                    mediaData.SetMediaFile(oldFile);
                    mediaData.SetMediaType(media.getMediaType());
                    mediaData.SetDestinationFolderId(media.getFolderID());
                    mediaData.SetIsThumbnailAvailable(false);
                    mediaData.SetIsFromRemovableStorage(fromRemovable);

                    MediaItem importItem = Importer.MoveImportToApp(activity, mediaData, false);
                    if(importItem != null)
                    {
                        mediaItems.add(importItem);
                        addedToDB.add(importItem);
                        mediaCount++;
                        LoadingDialog.GetDefaultProgressDialog().setMax(mediaCount);
                    }
                }

                // The item's paths change only after both the media and the thumbnail copies
                // succeed.
                FileHelper.CopyFile(oldFile, newFile);
                FileHelper.CopyFile(oldThumbFile, newThumbFile);

                migratedItems.add(oldFile);
                migratedItems.add(oldThumbFile);

                media.setPath(newFile.getAbsolutePath());
                media.setThumbPath(newThumbFile.getAbsolutePath());
            }
            catch(Exception ex)
            {
                // Any failure reports the exception, closes the progress dialog, shows the copy
                // error dialog and returns an empty list. No database record has been touched yet,
                // since saving happens after the loop.
                GAT.SendExceptionEvent(activity, ex);
                LoadingDialog.DetachDefaultProgressDialog();
                migratedItems.clear();
                ShowCopyErrorDialog(activity);
                return migratedItems;
            }

            LoadingDialog.GetDefaultProgressDialog().setProgress(i);
        }

        // Sized from the final mediaCount, so imported items are saved and scanned too, not only
        // the copied ones.
        String[] scanPaths = new String[mediaCount];
        for(int i = 0; i < mediaCount; i++)
        {
            MediaItem media = mediaItems.get(i);
            MediaDataSource.getInstance(activity).updateMedia(media);
            scanPaths[i] = media.getPath();
        }

        // Folder paths set before the copy loop are persisted only now, after every copy has
        // succeeded.
        folderCount = mediaFolders.size();
        for(int i = 0; i < folderCount; i++)
        {
            MediaFolder folder = mediaFolders.get(i);
            MediaDataSource.getInstance(activity).updateFolder(folder);
        }

        try
        {
            Thread.sleep(1024);
        }
        catch(InterruptedException ex)
        {
            GAT.SendExceptionEvent(activity, ex);
        }

        // Scans the media files so the new files appear in the media store.
        MediaScannerConnection.scanFile(activity, scanPaths, null, null);
        LoadingDialog.DetachDefaultProgressDialog();

        return migratedItems;
    }

    /**
     * Not cancelable. Positive starts the migration with Overwrite false (re-import, then copy),
     * and negative starts it with Overwrite true (copy only). Unlike the other dialogs, it is
     * shown directly on the calling thread rather than posted to the main looper.
     */
    private static void ShowMergerDialog(Context context)
    {
        String title = context.getString(R.string.dialog_migration_optional_merger_title);
        String content = context.getString(R.string.dialog_migration_optional_merger_content);
        String positive = context.getString(R.string.dialog_migration_optional_merger_positive);
        String negative = context.getString(R.string.dialog_migration_optional_merger_negative);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(title)
                .content(content)
                .positiveText(positive)
                .negativeText(negative)
                .cancelable(false)
                .onPositive((dialog, which) ->
                {
                    StorageManager.Overwrite = false;
                    StorageManager.StorageMigrationThread.start();
                })
                .onNegative((dialog, which) ->
                {
                    StorageManager.Overwrite = true;
                    StorageManager.StorageMigrationThread.start();
                })
                .cancelable(false);

        builder.build().show();
    }

    /**
     * Has only an acknowledge button, and is posted to the main looper so the migration thread can
     * call it.
     */
    public static void ShowCopyErrorDialog(Context context)
    {
        String title = context.getString(R.string.dialog_removable_storage_copy_failed_title);
        String content = context.getString(R.string.dialog_removable_storage_copy_failed_content);
        String positive = context.getString(R.string.dialog_removable_storage_copy_failed_positive);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(title)
                .content(content)
                .positiveText(positive)
                .cancelable(false);

        // the dialog has to be shown on the main thread
        new Handler(context.getMainLooper()).post(() -> builder.build().show());
    }

    /**
     * A merge is needed when any media path already lies inside startFolder, the migration's
     * destination; the scan stops at the first match. With no match, or no media at all, Overwrite
     * becomes true and the thread starts without a prompt.
     */
    private static void CheckMerger(Context context, File startFolder)
    {
        boolean isMergerRequired = false;
        List<MediaItem> mediaItems = MediaDataSource.getInstance(context).getAllMedia();

        int size = mediaItems.size();
        for(int i = 0; i < size; i++)
        {
            isMergerRequired = Path.IsFileInDirectory(context, startFolder, mediaItems.get(i).getPath());
            if(isMergerRequired)
                break;
        }

        if(isMergerRequired)
            ShowMergerDialog(context);
        else
        {
            Overwrite = true;
            StorageMigrationThread.start();
        }
    }

    /**
     * Reports whether a migration thread has been created, not whether it is running.
     */
    private static boolean IsMigrationThreadAlive()
    { return StorageMigrationThread != null; }
}
