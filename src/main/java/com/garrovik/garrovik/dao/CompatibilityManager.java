/*
 * Brings the local database and stored media data up to date each time the app starts, then moves
 * on to FolderActivity. UpgradeRepairMigrateDataIfNeeded first adds any missing table columns.
 * When VersionInfo reports an update, it picks which build-threshold migration steps apply, counts
 * them into allUpgradeSteps, and runs them in ascending build order inside Utils.StartRunnable.
 * Each step advances the shared upgradeStep counter so the spinner dialog can show "step x of y"
 * progress. Most steps load lists from MediaDataSource and write changed fields back item by item
 * through updateInDB. Each branch ends in
 * CompleteNonAsyncStartUpTasksAndContinueWithFolderActivity, which sets the once-per-process flag,
 * runs cleanup and switches activities.
 */
package com.garrovik.garrovik.dao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import com.garrovik.garrovik.R;
import com.garrovik.garrovik.activites.FolderActivity;
import com.garrovik.garrovik.filesystem.FileHelper;
import com.garrovik.garrovik.filesystem.Path;
import com.garrovik.garrovik.filesystem.Saf;
import com.garrovik.garrovik.helper.CSVUtils;
import com.garrovik.garrovik.helper.LoadingDialog;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.imageprocessing.MotionPhotoHelper;
import com.garrovik.garrovik.imageprocessing.TextRecognizerHelper;
import com.garrovik.garrovik.importer.ThumbnailInfo;
import com.garrovik.garrovik.models.MediaFolder;
import com.garrovik.garrovik.models.MediaItem;
import com.garrovik.garrovik.utils.AppPreferences;
import com.garrovik.garrovik.utils.GAT;
import com.garrovik.garrovik.utils.IAP;

import java.io.File;
import java.util.List;

/**
 * Holds only static methods and static state, so every caller in the process shares the upgrade
 * counters and the once-per-process flags.
 */
public class CompatibilityManager {

    private static final String SQLITE_PRAGMA_TABLE_INFO_x =
            "PRAGMA table_info(%s)";

    /**
     * Filled as table, column, then type definition; the type string may carry constraints, such
     * as "integer not null default 0", since it is pasted in unchanged after the column name.
     */
    private static final String SQLITE_ALTER_TABLE_x_ADD_COLUMN_y_WITH_TYPE_z =
            "ALTER TABLE %s ADD COLUMN %s %s;";

    private static void AddColumnToTableIfNotYetExisting(Context context,
                                                         @NonNull String tableName, @NonNull String columnName,
                                                         @NonNull String columnType) {
        // PRAGMA table_info(my_table)
        final String checkColumnQuery = String.format(SQLITE_PRAGMA_TABLE_INFO_x, tableName);
        final String nameColumnName = "name";
        final SQLiteDatabase db = MediaDataSource.getInstance(context).GetDataBase();
        boolean columnExists = false;
        // Errors while scanning are swallowed, so columnExists keeps whatever value it had reached
        // when the error occurred.
        Cursor cursor = db.rawQuery(checkColumnQuery, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        // getColumnIndex returns -1 when the column is absent, in which case the
                        // row is skipped rather than read.
                        int nameColumnIndex = cursor.getColumnIndex(nameColumnName);
                        if (nameColumnIndex != -1) {
                            String columnValue = cursor.getString(nameColumnIndex);
                            // The match is an exact, case-sensitive string comparison, and the
                            // loop keeps scanning after a match; the flag stays true once set.
                            if (columnValue.equals(columnName)) {
                                columnExists = true;
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception ignored) {
            } finally {
                // Closing is wrapped separately so that a failing close cannot hide the schema
                // check result or stop the ALTER below.
                try {
                    cursor.close();
                } catch (Exception ignored) {}
            }
        }
        // execSQL is not wrapped in a try block, so a failing ALTER propagates to the caller.
        if (!columnExists) {
            String alterTableQuery = String.format(SQLITE_ALTER_TABLE_x_ADD_COLUMN_y_WITH_TYPE_z,
                    tableName, columnName, columnType);
            db.execSQL(alterTableQuery);
        }
    }


    // Database Upgrades
    // ==========================

    // Adds columns to existing tables only once per app session
    private static boolean hasAlreadyAddedAllNewColumnsThatWereMissing = false;
    /**
     * Runs the ten column checks in order on the first call of the process and does nothing on
     * later calls. Newer columns all carry defaults or allow null, so rows that already exist stay
     * valid when a column is added.
     */
    private static void AddAllNewTableColumnsIfNotYetExisting(Context context) {
        if (!hasAlreadyAddedAllNewColumnsThatWereMissing) {
            // duration in media table
            AddColumnToTableIfNotYetExisting(context,
                    "media", "duration",
                    "integer not null default 0");

            // orderID in media table
            AddColumnToTableIfNotYetExisting(context,
                    "media", "orderID",
                    "integer not null default 0");

            // folderFrameColor in folders table
            AddColumnToTableIfNotYetExisting(context,
                    "folders", "folderFrameColor",
                    "text");

            // folderFillColor in folders table
            AddColumnToTableIfNotYetExisting(context,
                    "folders", "folderFillColor",
                    "text");

            // dateImported in media table
            AddColumnToTableIfNotYetExisting(context,
                    "media", "dateImported",
                    "text");

            // caption in media table
            AddColumnToTableIfNotYetExisting(context,
                    "media", "caption",
                    "text");

            // orderIDFromRearrange in media table
            AddColumnToTableIfNotYetExisting(context,
                    "media", "orderIDFromRearrange",
                    "integer not null default 0");

            // orderIDFromRearrange in folders table
            AddColumnToTableIfNotYetExisting(context,
                    "folders", "orderIDFromRearrange",
                    "integer not null default 0");

            // copiedFromId in media table
            AddColumnToTableIfNotYetExisting(context,
                    "media", "copiedFromId",
                    "integer");

            // recognizedText in media table
            AddColumnToTableIfNotYetExisting(context,
                    "media", "recognizedText",
                    "text");

            // Set only after all ten checks return normally; if any ALTER throws, the flag stays
            // false and the next call repeats the whole list.
            hasAlreadyAddedAllNewColumnsThatWereMissing = true;
        }
    }

    /**
     * Writes each stored caption into the image file's metadata through
     * MediaItem.saveCaptionToExif; null lists and null entries are skipped.
     */
    private static void SaveCaptionToExifForAllMediaWithCaption(@NonNull Activity activity) {
        List<MediaItem> itemsWithCaption =
                MediaDataSource.getInstance(activity).getAllMediaWithCaption();
        if (itemsWithCaption != null) {
            for (MediaItem item : itemsWithCaption) {
                if (item != null) {
                    item.saveCaptionToExif(activity);
                }
            }
        }
    }

    /**
     * Backfills dateImported for rows lacking it by copying each item's dateAdded, then persists
     * only that one column.
     */
    private static void InitialLoadOfDateImportedForAllMediaWithoutDateImported(@NonNull Activity activity) {
        List<MediaItem> itemsWithoutDateImported =
                MediaDataSource.getInstance(activity).getAllMediaWithoutDateImported();
        if (itemsWithoutDateImported != null) {
            for (MediaItem item : itemsWithoutDateImported) {
                if (item != null) {
                    item.setDateImported(item.getDateAdded());
                    item.updateInDB(activity, "dateImported");
                }
            }
        }
    }

    /**
     * Recomputes dateTaken for every media item from the file at its stored path, updating the
     * spinner message before each item.
     */
    private static void FixDateTakenForAllMediaItems(@NonNull Activity activity, @NonNull String messagePreText) {
        int actItemCount = 0;
        List<MediaItem> allItems =
                MediaDataSource.getInstance(activity).getAllMedia();
        if (allItems != null) {
            int allItemCount = allItems.size();
            for (MediaItem item : allItems) {
                // Integer progress: with 3 items the messages end in 33%, 66% and 100%, because
                // ++actItemCount * 100 / allItemCount is evaluated as int arithmetic before being
                // appended to the text. The loop body never runs for an empty list, so the
                // division is only reached when allItemCount is at least 1.
                LoadingDialog.GetDefaultSpinnerDialog().setMessage(messagePreText + ++actItemCount * 100 / allItemCount + "%");
                if (item != null) {
                    // The stored path is parsed as a Uri, so the same lookup handles both file
                    // paths and content URIs.
                    item.setDateTaken(Utils.GetMediaDateTakenOrFileLastModified(activity,
                            Uri.parse(item.getPath())));
                    item.updateInDB(activity, "dateTaken");
                }
            }
        }
    }

    /**
     * Regenerates thumbnails only for items from the app's own camera whose thumbnail was not
     * taken from raw image data, and only when ThumbnailInfo reports that the camera make and
     * model write wrong thumbnails into EXIF.
     */
    private static void RegenerateThumbnailsForOwnCameraMediaWithThumbnailNotTakenFromRaw(@NonNull Activity activity, @NonNull String messagePreText) {
        int actItemCount = 0;
        List<MediaItem> itemsWithThumbNotTakenFromRaw =
                MediaDataSource.getInstance(activity).getAllOwnCameraMediaWithThumbnailNotTakenFromRaw();
        if (itemsWithThumbNotTakenFromRaw != null) {
            int allItemCount = itemsWithThumbNotTakenFromRaw.size();
            for (MediaItem item : itemsWithThumbNotTakenFromRaw) {
                LoadingDialog.GetDefaultSpinnerDialog().setMessage(messagePreText + ++actItemCount * 100 / allItemCount + "%");
                if (item != null) {
                    // Check if regeneration of the thumbnail is needed
                    if (ThumbnailInfo.CameraMakePlusModelSavesWrongThumbnailsInExif(activity,
                            Uri.parse(item.getPath()))) {
                        // The database is touched only when regeneration reports success; the
                        // column list "thumbPath,importThumbPath" limits the update to the two
                        // thumbnail paths.
                        if (RestorationManager.UpdateThumbnailOfMediaItem(activity, item)) {
                            item.updateInDB(activity,
                                    "thumbPath" + "," +
                                            "importThumbPath");
                        }
                    }
                }
            }
        }
    }

    /**
     * Rewrites folder dateAdded values that use the older format into the extended "yyyy-MM-dd
     * HH:mm:ss.SSS" form. Values matching neither case, and values whose conversion throws, are
     * left untouched.
     */
    private static void ConvertDateAddedForAllFoldersFromDefaultToExtendedDateFormat(@NonNull Activity activity) {
        List<MediaFolder> foldersWithDefaultDateFormat = MediaDataSource.getInstance(activity).GetAllFoldersWithOldDateFormat();
        if (foldersWithDefaultDateFormat != null) {
            for (MediaFolder folder : foldersWithDefaultDateFormat) {
                if (folder != null) {
                    String dateAdded = folder.getDateAdded();
                    String newDateAdded = null;
                    if ((dateAdded != null) && !dateAdded.isEmpty()) {
                        try {
                            // An underscore at index 8 matches the shape of "yyyyMMdd_HHmmss":
                            // eight date digits, then the separator, then the time.
                            if (dateAdded.indexOf('_') == 8) {
                                newDateAdded = Utils.ConvertDateFormats(dateAdded,
                                        "yyyyMMdd_HHmmss",
                                        "yyyy-MM-dd HH:mm:ss.SSS");
                            } else if (dateAdded.endsWith(".SSS")) {
                                // A value ending in the literal ".SSS" holds the pattern letters
                                // instead of milliseconds; it is reported through GAT and the
                                // placeholder is replaced with zero milliseconds.
                                GAT.SendExceptionEvent(
                                        new Exception("Date ends with .SSS, replacing with .000"));
                                newDateAdded = dateAdded.replace(".SSS", ".000");
                            }
                        } catch (Exception ignored) {}
                    }
                    // Only a successful, non-empty conversion causes a database write, so folders
                    // already in the new format are not rewritten.
                    if ((newDateAdded != null) && !newDateAdded.isEmpty()) {
                        folder.setDateAdded(newDateAdded);
                        folder.updateInDB(activity);
                    }
                }
            }
        }
    }

    /**
     * Writes each simple folder's media metadata into its CSV file. With inBackground true, it
     * works inside Utils.StartRunnable and shows no progress, so messagePreText may be null.
     * Otherwise it runs on the calling thread and reports percentage progress on the spinner
     * dialog.
     */
    private static void SaveFolderMediaMetaToCSVFileForAllFolders(@NonNull Activity activity, @Nullable String messagePreText, boolean inBackground) {
        int actItemCount = 0;

        // Ensure CSV files exist for all simple folders
        if (inBackground) {
            Utils.StartRunnable(() -> {
                // The application context is used because the calling activity is finished by
                // ContinueWithFolderActivity while this runnable may still be running.
                Context applicationContext = activity.getApplicationContext();
                List<MediaFolder> allFolders = MediaDataSource.getInstance(applicationContext).GetAllFolders();
                if (allFolders != null) {

                    // CSV recording of database changes is turned off while the files are
                    // rewritten from the database, and turned back on only after the loop.
                    MediaDataSource.SuppressWritingMediaMetaForCSV();

                    for (MediaFolder folder : allFolders) {
                        if (folder != null) {
                            if (folder.isSimpleFolder()) {
                                CSVUtils.SaveFolderMediaMetaToMediaCSVFile(applicationContext, folder);
                            }
                        }
                    }

                    // Switch on again the writing into CSV, so
                    // that from now on operations on the database
                    // will be recorded in those CSV
                    MediaDataSource.EnableWritingMediaMetaForCSV();
                }
            });
        } else {
            // Foreground branch: same per-folder write as above but with progress messages and the
            // activity as context; CSV recording is not toggled here.
            List<MediaFolder> allFolders = MediaDataSource.getInstance(activity).GetAllFolders();
            if (allFolders != null) {

                int allItemCount = allFolders.size();

                for (MediaFolder folder : allFolders) {
                    LoadingDialog.GetDefaultSpinnerDialog().setMessage(messagePreText + ++actItemCount * 100 / allItemCount + "%");
                    if (folder != null) {
                        if (folder.isSimpleFolder()) {
                            CSVUtils.SaveFolderMediaMetaToMediaCSVFile(activity, folder);
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates a media CSV file only for simple folders that do not have one yet, leaving existing
     * files unchanged, with percentage progress on the spinner.
     */
    private static void SaveFolderMediaMetaToCSVFileForAllFoldersWhereMissing(@NonNull Activity activity, @NonNull String messagePreText) {
        int actItemCount = 0;

        List<MediaFolder> allFolders = MediaDataSource.getInstance(activity).GetAllFolders();
        if (allFolders != null) {

            int allItemCount = allFolders.size();

            for (MediaFolder folder : allFolders) {
                LoadingDialog.GetDefaultSpinnerDialog().setMessage(messagePreText + ++actItemCount * 100 / allItemCount + "%");
                if (folder != null) {
                    if (folder.isSimpleFolder()) {
                        // Skipping folders that already have a CSV keeps their current file
                        // contents.
                        if (!CSVUtils.CSVFileForFolderExists(activity, folder)) {
                            // CSV file does not yet exist: Create it
                            CSVUtils.SaveFolderMediaMetaToMediaCSVFile(activity, folder);
                        }
                    }
                }
            }
        }

    }

    /**
     * Deletes the media CSV file of each non-simple folder; simple folders keep theirs. No
     * progress text is set here, so the caller's step message stays visible.
     */
    private static void RemoveFolderMediaCSVFileFromGroups(@NonNull Activity activity) {

        // Groups (non-simple folders) should not have a media CSV file

        List<MediaFolder> allFolders = MediaDataSource.getInstance(activity).GetAllFolders();
        if (allFolders != null) {
            for (MediaFolder folder : allFolders) {
                if (folder != null) {
                    if (!folder.isSimpleFolder()) {
                        CSVUtils.RemoveFolderMediaCSVFile(activity, folder);
                    }
                }
            }
        }
    }

    /**
     * Copies each media item's orderID into orderIDFromRearrange and saves just that column, so a
     * rearranged order starts from the existing order.
     */
    private static void InitOrderIDForRearrangeForAllMediaItems(@NonNull Activity activity, @NonNull String messagePreText) {
        int actItemCount = 0;
        List<MediaItem> allItems =
                MediaDataSource.getInstance(activity).getAllMedia();
        if (allItems != null) {

            // The per-item updates are bracketed by start and end notifications so MediaDataSource
            // is told about a mass update; the end call is made only on the non-null list path.
            MediaDataSource.NotifyAboutStartOfMassUpdateOfMediaItems();

            int allItemCount = allItems.size();
            for (MediaItem item : allItems) {
                LoadingDialog.GetDefaultSpinnerDialog().setMessage(messagePreText + ++actItemCount * 100 / allItemCount + "%");
                if (item != null) {
                    // Initialize the rearrange order ID from the order ID
                    item.setOrderIDFromRearrangeToOrderID();
                    item.updateInDB(activity, "orderIDFromRearrange");
                }
            }

            MediaDataSource.NotifyAboutEndOfMassUpdateOfMediaItems();

        }
    }

    /**
     * Same initialisation as for media items but for folders; folder.updateInDB takes no column
     * list, so the whole folder record is written.
     */
    private static void InitOrderIdForRearrangeForAllMediaFolders(@NonNull Activity activity, @NonNull String messagePreText) {
        int actItemCount = 0;

        List<MediaFolder> allFolders = MediaDataSource.getInstance(activity).GetAllFolders();
        if (allFolders != null) {

            int allItemCount = allFolders.size();

            for (MediaFolder folder : allFolders) {
                LoadingDialog.GetDefaultSpinnerDialog().setMessage(messagePreText + ++actItemCount * 100 / allItemCount + "%");
                if (folder != null) {
                    // Initialize the rearrange order ID from the order ID
                    folder.setOrderIdFromRearrangeToOrderId();
                    folder.updateInDB(activity);
                }
            }
        }
    }

    /**
     * Asks each folder to create its metadata JSON file;
     * saveMetadataToJsonFileOnlyIfNotYetExisting leaves existing files untouched, so rerunning
     * this is cheap.
     */
    private static void EnsureAllFoldersHaveFolderMetadataJsonFile(@NonNull Activity activity, @NonNull String messagePreText) {
        int actItemCount = 0;
        List<MediaFolder> allFolders = MediaDataSource.getInstance(activity).GetAllFolders();
        if (allFolders != null) {

            int allItemCount = allFolders.size();

            for (MediaFolder folder : allFolders) {
                LoadingDialog.GetDefaultSpinnerDialog().setMessage(messagePreText + ++actItemCount * 100 / allItemCount + "%");
                if (folder != null) {
                    folder.saveMetadataToJsonFileOnlyIfNotYetExisting(activity);
                }
            }
        }
    }


    /**
     * Total step count shown as "y" in step messages; computed in UpgradeRepairMigrateDataIfNeeded
     * before any step runs.
     */
    private static int allUpgradeSteps;
    /**
     * Current step number shown as "x"; starts at 1 and is advanced by the step methods, including
     * on branches that skip their work, so later numbers stay aligned.
     */
    private static int upgradeStep;

    /**
     * Counts as two steps, one message each: saving captions to EXIF, then backfilling
     * dateImported.
     */
    private static void upgradeToBuild707AndAbove(@NonNull Activity activity) {
        LoadingDialog.GetDefaultSpinnerDialog().setMessage(String.format(activity.getString(R.string.step_x_of_y), upgradeStep++, allUpgradeSteps));
        SaveCaptionToExifForAllMediaWithCaption(activity);

        LoadingDialog.GetDefaultSpinnerDialog().setMessage(String.format(activity.getString(R.string.step_x_of_y), upgradeStep++, allUpgradeSteps));
        // CSV recording is suppressed so that the bulk dateImported backfill is not written to CSV
        // row by row.
        MediaDataSource.SuppressWritingMediaMetaForCSV();
        InitialLoadOfDateImportedForAllMediaWithoutDateImported(activity);
        MediaDataSource.EnableWritingMediaMetaForCSV();
    }

    /**
     * Applies only when the update crosses builds 707 to 710, as decided by
     * isUpgradeFromBuildToBuildAndAbove.
     */
    private static void upgradeFromBuild707To710AndAbove(@NonNull Activity activity) {
        LoadingDialog.GetDefaultSpinnerDialog().setMessage(String.format(activity.getString(R.string.step_x_of_y), upgradeStep++, allUpgradeSteps));
        RemoveFolderMediaCSVFileFromGroups(activity);
    }

    /**
     * One counted step that converts folder dateAdded values to the extended format.
     */
    private static void upgradeToBuild711AndAbove(@NonNull Activity activity) {
        LoadingDialog.GetDefaultSpinnerDialog().setMessage(String.format(activity.getString(R.string.step_x_of_y), upgradeStep++, allUpgradeSteps));
        ConvertDateAddedForAllFoldersFromDefaultToExtendedDateFormat(activity);
    }

    /**
     * Fixes dateTaken with CSV recording switched off, then rewrites every simple folder's CSV
     * from the corrected database. The CSV rewrite is started in the background and is not counted
     * as a separate step.
     */
    private static void upgradeToBuild720AndAbove(@NonNull Activity activity) {
        MediaDataSource.SuppressWritingMediaMetaForCSV();
        FixDateTakenForAllMediaItems(activity, String.format(activity.getString(R.string.step_x_of_y_colon), upgradeStep++, allUpgradeSteps));
        MediaDataSource.EnableWritingMediaMetaForCSV();
        // Passing null for the message is allowed only because the background branch never uses
        // it.
        SaveFolderMediaMetaToCSVFileForAllFolders(activity, null, true);
    }

    /**
     * Regenerates camera thumbnails only on devices whose manufacturer string starts with the
     * given uppercase prefix; other devices just advance the step counter.
     */
    private static void upgradeFromBuild719To724AndAbove(@NonNull Activity activity) {
        String cameraMake = Build.MANUFACTURER;
        // toUpperCase makes the prefix check independent of how the manufacturer name is
        // capitalised.
        if ((cameraMake != null) && cameraMake.toUpperCase().startsWith("XIAOMI")) {
            MediaDataSource.SuppressWritingMediaMetaForCSV();
            RegenerateThumbnailsForOwnCameraMediaWithThumbnailNotTakenFromRaw(activity, String.format(activity.getString(R.string.step_x_of_y_colon), upgradeStep++, allUpgradeSteps));
            MediaDataSource.EnableWritingMediaMetaForCSV();
        } else {
            // Keeps the step numbering in line with allUpgradeSteps, which counted this step
            // regardless of device.
            upgradeStep++;
        }
    }

    /**
     * Repeats the caption-to-EXIF pass as its own counted step.
     */
    private static void upgradeToBuild769AndAbove(@NonNull Activity activity) {
        LoadingDialog.GetDefaultSpinnerDialog().setMessage(String.format(activity.getString(R.string.step_x_of_y), upgradeStep++, allUpgradeSteps));
        SaveCaptionToExifForAllMediaWithCaption(activity);
    }

    /**
     * Two counted steps, each with its own percentage progress: media items first, then folders.
     */
    private static void upgradeToBuild780AndAbove(@NonNull Activity activity) {
        InitOrderIDForRearrangeForAllMediaItems(activity, String.format(activity.getString(R.string.step_x_of_y_colon), upgradeStep++, allUpgradeSteps));
        InitOrderIdForRearrangeForAllMediaFolders(activity, String.format(activity.getString(R.string.step_x_of_y_colon), upgradeStep++, allUpgradeSteps));
    }

    /**
     * The UTF-8 folder name repair runs before the discrepancy check, so the check compares names
     * that have already been repaired.
     */
    private static void upgradeToBuild789AndAbove(@NonNull Activity activity) {
        LoadingDialog.GetDefaultSpinnerDialog().setMessage(String.format(activity.getString(R.string.step_x_of_y), upgradeStep++, allUpgradeSteps));
        RestorationManager.FixUTF8EncodedFolderNames(activity);
        RestorationManager.CheckForNameDiscrepanciesForAllFolders(activity, false);
    }

    /**
     * One counted step ensuring each folder has its metadata JSON file.
     */
    private static void upgradeToBuild790AndAbove(@NonNull Activity activity) {
        EnsureAllFoldersHaveFolderMetadataJsonFile(activity, String.format(activity.getString(R.string.step_x_of_y_colon), upgradeStep++, allUpgradeSteps));
    }

    /**
     * The step is counted on every device, but the work runs only below API level 30.
     */
    private static void upgradeToBuild792AndAbove(@NonNull Activity activity) {
        // Only execute the steps below Android 11,
        // otherwise just count the step
        if (Build.VERSION.SDK_INT < 30) {
            EnsureAllFoldersHaveFolderMetadataJsonFile(activity, String.format(activity.getString(R.string.step_x_of_y_colon), upgradeStep++, allUpgradeSteps));
        } else {
            upgradeStep++;
        }
    }

    /**
     * Counts one step but sets no step message, so the previous step's text remains on the dialog.
     */
    private static void upgradeToBuild801AndAbove(@NonNull Activity activity) {
        // Reset the cached user pro version status
        IAP.ResetCachedUserProVersionStatus(activity);
        upgradeStep++;
    }

    /**
     * Preferences flag meaning the build 802 thumbnail migration found neither directory; when
     * set, it forces the migration to be selected on the next detected update.
     */
    private static final String APP_PREF_KEY_UPGRADE_802_FAILED = "UPGRADE_802_FAILED";

    /**
     * Looks the directory up in one of three ways: through the Saf root folder when Saf is
     * enabled, as a plain File below API level 30, or through the app's internal tree DocumentFile
     * on API level 30 and above. Returns false when the directory is missing or a lookup base is
     * null; a null base is reported through GAT.
     */
    private static boolean thumbDirNameExists(final Activity activity, String thumbDirName) {
        boolean result = false;
        if (Saf.SafEnabled(activity)) {
            DocumentFile rootFolder = Saf.GetInstance(activity).GetRootFolder();
            if (rootFolder != null) {
                DocumentFile thumbsDocFileDir = rootFolder.findFile(thumbDirName);
                result = (thumbsDocFileDir != null) && thumbsDocFileDir.exists();
            } else {
                GAT.SendExceptionEvent(
                        new Exception("Saf.SafEnabled() returns true but "
                                + "Saf.GetInstance().GetRootFolder() returns null."));
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                File thumbsDirFile = Path.GetDirectoryFileWithName(activity, thumbDirName, false);
                result = (thumbsDirFile != null) && thumbsDirFile.exists();
            } else {
                // Android 11+: look up the directory by DocumentFile
                DocumentFile externalDir = Path.GetDirectoryInternalDocumentFileForAPI30PlusAsTreeUri(activity);
                if (externalDir != null) {
                    DocumentFile thumbsDirDocFile = Utils.FindDocumentFileDirectory(externalDir, thumbDirName);
                    result = (thumbsDirDocFile != null) && thumbsDirDocFile.exists();
                } else {
                    GAT.SendExceptionEvent(
                            new Exception("Android 11+: Path.GetDirectoryInternalDocumentFileForAPI30PlusAsTreeUri() returns null."));
                }
            }
        }
        return result;
    }

    /**
     * Uses the same three lookups as thumbDirNameExists and hands the result to FileHelper's
     * try-delete methods; nothing is reported here when a lookup base is null.
     */
    private static void deleteThumbsDir(final Activity activity, String thumbDirName) {
        if (Saf.SafEnabled(activity)) {
            DocumentFile rootFolder = Saf.GetInstance(activity).GetRootFolder();
            if (rootFolder != null) {
                DocumentFile thumbsDocFileDir = rootFolder.findFile(thumbDirName);
                FileHelper.TryDeleteByDocumentFile(activity, thumbsDocFileDir, true, true);
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                File thumbsDirFile = Path.GetDirectoryFileWithName(activity, thumbDirName, false);
                FileHelper.TryDeleteByFile(activity, thumbsDirFile, true, true);
            } else {
                // Android 11+: look up the directory by DocumentFile
                DocumentFile treeRootDocFile = Path.GetDirectoryInternalDocumentFileForAPI30PlusAsTreeUri(activity);
                // Unlike thumbDirNameExists, the tree root is not null-checked here and is passed
                // to FindDocumentFileDirectory as it is.
                DocumentFile thumbsDocFileDir = Utils.FindDocumentFileDirectory(treeRootDocFile, thumbDirName);
                FileHelper.TryDeleteByDocumentFile(activity, thumbsDocFileDir, true, true);
            }
        }
    }

    /**
     * Set by MigrateThumbnailsForAllMediaItems and read right after it by
     * upgradeToBuild802AndAbove to decide whether the old directory may be deleted.
     */
    private static boolean allThumbnailsMigrated;

    /**
     * For each item whose thumbnail path contains the old directory name as a path segment,
     * creates a duplicate thumbnail, points the item at the new path, then deletes the old file.
     */
    private static void MigrateThumbnailsForAllMediaItems(@NonNull Activity activity, @NonNull String messagePreText) {
        // Update all media items' thumbnails to the new
        // versions vs. the old versions based on the name
        // being already present in their path
        int actItemCount = 0;
        // Starts as true and is cleared on any failed duplicate, so a null media list also counts
        // as fully migrated.
        allThumbnailsMigrated = true;
        List<MediaItem> allItems =
                MediaDataSource.getInstance(activity).getAllMedia();
        if (allItems != null) {

            MediaDataSource.NotifyAboutStartOfMassUpdateOfMediaItems();

            int allItemCount = allItems.size();
            // The old name is looked up once, outside the loop, and reused for every item's path
            // check.
            String thumbDirNameToBeReplaced = Path.ThumbnailDirectoryNameBeforeBuild802();
            for (MediaItem item : allItems) {
                LoadingDialog.GetDefaultSpinnerDialog().setMessage(messagePreText + ++actItemCount * 100 / allItemCount + "%");
                if (item != null) {
                    String itemThumbPathOld = item.getThumbPath();
                    // The four checks cover the old name between plain separators, between
                    // URL-encoded slashes ("%2F") as in content URIs, and the two mixed forms.
                    // This way both file paths and document URIs are matched while a name that
                    // only appears inside a longer segment is not.
                    if (itemThumbPathOld.contains(File.separator + thumbDirNameToBeReplaced + File.separator)
                            || itemThumbPathOld.contains("%2F" + thumbDirNameToBeReplaced + "%2F")
                            || itemThumbPathOld.contains(File.separator + thumbDirNameToBeReplaced + "%2F")
                            || itemThumbPathOld.contains("%2F" + thumbDirNameToBeReplaced + File.separator)) {
                        // Needs to be updated to the new thumbnail directory
                        String itemThumbPathNew = ThumbnailInfo.CreateDuplicateThumbnailAndReturnItsPath(activity, item);
                        // A null path means the duplicate could not be made; the item keeps its
                        // old path and the old directory must then be kept.
                        if (itemThumbPathNew != null) {
                            item.setThumbPath(itemThumbPathNew);
                            item.updateInDB(activity, "thumbPath");
                            // The old file is deleted only after the database points at the new
                            // one, so a failure in between still leaves a valid thumbnail path.
                            FileHelper.TryDeleteByPath(activity, itemThumbPathOld);
                        } else {
                            allThumbnailsMigrated = false;
                        }
                    }
                }
            }

            MediaDataSource.NotifyAboutEndOfMassUpdateOfMediaItems();

        }
    }

    /**
     * Moves thumbnails from the directory name used before build 802 to the current name. If
     * neither directory exists, it records a failure flag and returns so the step is retried on a
     * later update. Otherwise it migrates items when the old directory exists and clears the flag.
     */
    private static void upgradeToBuild802AndAbove(@NonNull Activity activity) {

        // Routine to migrate the thumbnails to the
        // correct directory

        String messagePreText = String.format(activity.getString(R.string.step_x_of_y_colon), upgradeStep++, allUpgradeSteps);
        // Shows 0% at once, because the directory lookups below can take time before any item
        // progress is reported.
        LoadingDialog.GetDefaultSpinnerDialog().setMessage(messagePreText + "0%");

        // Application context is used so that the preferences instance is not tied to this
        // activity.
        AppPreferences appPrefs = AppPreferences.GetInstance(activity.getApplicationContext());

        // Just get the SAF instance - if it doesn't exist
        // it will be created
        Saf.GetInstance(activity);

        // Look whether the old and/or the new thumbnail
        // directory exists and migrate if the old one exists
        String thumbsDirNameToBeReplaced = Path.ThumbnailDirectoryNameBeforeBuild802();
        String thumbDirNameToBeReplacedWith = Path.ThumbnailDirectoryName();
        // Both names are checked before anything is changed, so the early return below can leave
        // the data untouched.
        boolean wrongDirectoryExists = thumbDirNameExists(activity, thumbsDirNameToBeReplaced);
        boolean correctDirectoryExists = thumbDirNameExists(activity, thumbDirNameToBeReplacedWith);

        // Existence of only the new directory means nothing remains to migrate; the flag is still
        // cleared below.
        if ((!wrongDirectoryExists) && (!correctDirectoryExists)) {

            // None of the two directories exists:
            // store the status so that this upgrade
            // step is run again on the next start
            appPrefs.PutBool(APP_PREF_KEY_UPGRADE_802_FAILED, true);

            // Returning here skips the Remove call, so the failure flag stays set; the step
            // counter has already advanced, keeping the numbering consistent.
            return;
        }

        // Items are migrated before the old directory is deleted, so each thumbnail is still
        // readable when its duplicate is created. The old directory is deleted only when every
        // item was migrated.
        if (wrongDirectoryExists) {
            // The correct directory may not exist yet
            MigrateThumbnailsForAllMediaItems(activity, messagePreText);
            // A partial migration keeps the old directory, so thumbnails that could not be
            // duplicated remain readable through their unchanged paths.
            if (allThumbnailsMigrated) {
                deleteThumbsDir(activity, thumbsDirNameToBeReplaced);
            }
        }

        // Whatever the migration status was, remove the preference again
        // - indicating failed
        appPrefs.Remove(APP_PREF_KEY_UPGRADE_802_FAILED);

    }

    /**
     * Not counted in upgradeStep, although allUpgradeSteps counted it; it only resets the text
     * recognition starting item id through TextRecognizerHelper.
     */
    private static void upgradeToBuild830AndAbove(@NonNull Activity activity) {
        // We reset the last item id that has been processed
        // by text recognition. This ensures that media items
        // imported before will be processed and their text recognized.
        (new TextRecognizerHelper()).ResetStartingItemIdForProcessing(activity.getApplicationContext());
    }

    /**
     * Delegates to TextRecognizerHelper.ProcessNotYetProcessedItems with the application context;
     * called only from StartRegularAsyncStartupTasks.
     */
    private static void RecognizeTextInMediaItemsIfNotYetDone(@NonNull Activity activity) {
        (new TextRecognizerHelper()).ProcessNotYetProcessedItems(activity.getApplicationContext());
    }

    /**
     * Resets the motion photo starting item id through MotionPhotoHelper; like the build 830 step,
     * it does not advance upgradeStep.
     */
    private static void upgradeToBuild851AndAbove(@NonNull Activity activity) {
        // We reset the last item id that has been processed
        // by motion photo recognition. This ensures that media items
        // imported before will be processed and their motion photo
        // videos be recognized.
        (new MotionPhotoHelper()).ResetStartingItemIdForProcessing(activity.getApplicationContext());
    }

    /**
     * Delegates to MotionPhotoHelper.ProcessNotYetProcessedItems with the application context.
     */
    private static void RecognizeMotionPhotosIfNotYetDone(@NonNull Activity activity) {
        (new MotionPhotoHelper()).ProcessNotYetProcessedItems(activity.getApplicationContext());
    }


    /**
     * Set to true only in CompleteNonAsyncStartUpTasksAndContinueWithFolderActivity, so on the
     * upgrade path it changes only after the runnable has finished all steps.
     */
    private static boolean hasPerformedUpgradeRepairMigrate = false;
    /**
     * Entry point for startup data checks. The column check and the root directory creation run on
     * every call; version-based migration runs at most once per process. When no update is
     * detected, it starts the background recognition tasks instead. Each branch ends by completing
     * startup tasks and continuing to FolderActivity.
     */
    public static void UpgradeRepairMigrateDataIfNeeded(@NonNull Activity activity) {

        // Fetched before any other work because every later branch depends on whether this start
        // is an update.
        VersionInfo versionInfo = VersionInfo.GetInstance(activity);

        // The internal root directory is created before the schema checks and any migration that
        // writes files.
        Utils.CreateInternalAppRootDirIfNotExisting(activity);

        // Runs ahead of hasPerformedUpgradeRepairMigrate, because it has its own once-per-process
        // flag and later queries need the new columns.
        AddAllNewTableColumnsIfNotYetExisting(activity);

        if (!hasPerformedUpgradeRepairMigrate) {

            if (versionInfo.isUpdateToANewVersion()) {

                AppPreferences appPrefs =
                        AppPreferences.GetInstance(activity.getApplicationContext());

                boolean upgradeToBuild707orAbove = versionInfo.isUpgradeToBuildAndAbove(707);
                boolean upgradeFromBuild707To710OrAbove = versionInfo.isUpgradeFromBuildToBuildAndAbove(707, 710);
                boolean upgradeToBuild711OrAbove = versionInfo.isUpgradeToBuildAndAbove(711);
                boolean upgradeToBuild720orAbove = versionInfo.isUpgradeToBuildAndAbove(720);
                boolean upgradeFromBuild719And724orAbove = versionInfo.isUpgradeFromBuildToBuildAndAbove(719, 724);
                boolean upgradeToBuild769orAbove = versionInfo.isUpgradeToBuildAndAbove(769);
                boolean upgradeToBuild780orAbove = versionInfo.isUpgradeToBuildAndAbove(780);
                boolean upgradeToBuild789orAbove = versionInfo.isUpgradeToBuildAndAbove(789);
                boolean upgradeToBuild790orAbove = versionInfo.isUpgradeToBuildAndAbove(790);
                boolean upgradeToBuild792orAbove = versionInfo.isUpgradeToBuildAndAbove(792);
                boolean upgradeToBuild801orAbove = versionInfo.isUpgradeToBuildAndAbove(801);
                // The step is selected either by crossing build 802 or by the failure flag from an
                // earlier attempt, so a failed migration is retried on the next update.
                boolean upgradeToBuild802orAbove =
                        versionInfo.isUpgradeToBuildAndAbove(802) ||
                                appPrefs.GetBool(APP_PREF_KEY_UPGRADE_802_FAILED, false);
                // Also selected whenever the stored last processed item id is zero or more, so any
                // update after text recognition has started resets its starting id; with a stored
                // id of 42, the condition is true even without crossing build 830.
                boolean upgradeToBuild830orAbove =
                        versionInfo.isUpgradeToBuildAndAbove(830) ||
                                (appPrefs.GetLong("LAST_MEDIA_ITEM_ID_PROCESSED_BY_TEXT_RECOGNITION", -1L) >= 0L);
                boolean upgradeToBuild851orAbove =
                        versionInfo.isUpgradeToBuildAndAbove(851) ||
                                (appPrefs.GetLong("LAST_MEDIA_ITEM_ID_PROCESSED_BY_MOTION_PHOTO_RECOGNITION", -1L) >= 0L);

                // A minor upgrade alone is enough to show the dialog but adds no counted steps and
                // runs an empty method.
                boolean isMinorUpgrade = versionInfo.isMinorUpgrade();
                // Selects the dialog path if any step or either version upgrade kind applies; the
                // build 830 and 851 conditions can make this true on nearly every update once
                // their ids are stored.
                boolean upgradeToMinor = upgradeToBuild707orAbove ||
                        upgradeFromBuild707To710OrAbove || upgradeToBuild711OrAbove ||
                        upgradeToBuild720orAbove ||
                        upgradeFromBuild719And724orAbove ||
                        upgradeToBuild769orAbove ||
                        upgradeToBuild780orAbove ||
                        upgradeToBuild789orAbove ||
                        upgradeToBuild790orAbove ||
                        upgradeToBuild792orAbove ||
                        upgradeToBuild801orAbove ||
                        upgradeToBuild802orAbove ||
                        upgradeToBuild830orAbove ||
                        upgradeToBuild851orAbove ||
                        isMinorUpgrade;
                // A major upgrade adds one step to the total and runs upgradeToMajorVersion, which
                // is empty.
                boolean upgradeToMajor = versionInfo.isMajorUpgrade();

                if (upgradeToMinor || upgradeToMajor) {

                    // Dialog setup is posted to the UI thread; the default progress dialog is
                    // detached first so only the spinner dialog is attached to this activity.
                    activity.runOnUiThread(() -> {
                        // Prevent user rotation
                        // while showing loading dialog
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                        LoadingDialog.DetachDefaultProgressDialog();
                        LoadingDialog.AttachDefaultSpinnerDialog(
                                activity, activity.getString(R.string.dialog_upgrading_app_version_title), "");
                        LoadingDialog.GetDefaultSpinnerDialog().setActivity(activity);
                        LoadingDialog.ShowDefaultSpinnerDialog();
                    });

                    // All counting and migration run in this runnable, after the dialog setup was
                    // posted, and in the same order as the counts below.
                    Utils.StartRunnable(() -> {

                        // Step weights match how many times each step method advances upgradeStep
                        // in the branch that applies: 707 and 780 count two, and all others count
                        // one. For example, with only upgradeToBuild707orAbove and
                        // upgradeToBuild711OrAbove true, the total is 3 and the messages show
                        // steps 1, 2 and 3.
                        allUpgradeSteps = 0;
                        if (upgradeToBuild707orAbove) allUpgradeSteps += 2;
                        if (upgradeFromBuild707To710OrAbove) allUpgradeSteps += 1;
                        if (upgradeToBuild711OrAbove) allUpgradeSteps += 1;
                        if (upgradeToBuild720orAbove) allUpgradeSteps += 1;
                        if (upgradeFromBuild719And724orAbove) allUpgradeSteps += 1;
                        if (upgradeToBuild769orAbove) allUpgradeSteps += 1;
                        if (upgradeToBuild780orAbove) allUpgradeSteps += 2;
                        if (upgradeToBuild789orAbove) allUpgradeSteps += 1;
                        if (upgradeToBuild790orAbove) allUpgradeSteps += 1;
                        if (upgradeToBuild792orAbove) allUpgradeSteps += 1;
                        if (upgradeToBuild801orAbove) allUpgradeSteps += 1;
                        if (upgradeToBuild802orAbove) allUpgradeSteps += 1;
                        if (upgradeToBuild830orAbove) allUpgradeSteps += 1;
                        if (upgradeToBuild851orAbove) allUpgradeSteps += 1;
                        // Adds nothing, so a minor upgrade alone does not change the total.
                        if (isMinorUpgrade) allUpgradeSteps += 0;
                        if (upgradeToMajor) allUpgradeSteps += 1;

                        // Reset on each run because the counters are static and shared with the
                        // step methods.
                        upgradeStep = 1;

                        // From each version upwards to the current one:
                        if (upgradeToBuild707orAbove) upgradeToBuild707AndAbove(activity);
                        // Step methods run in ascending build order, so later steps see data
                        // already converted by earlier ones, such as extended folder dates before
                        // CSV rewrites.
                        if (upgradeFromBuild707To710OrAbove) upgradeFromBuild707To710AndAbove(activity);
                        if (upgradeToBuild711OrAbove) upgradeToBuild711AndAbove(activity);
                        if (upgradeToBuild720orAbove) upgradeToBuild720AndAbove(activity);
                        if (upgradeFromBuild719And724orAbove) upgradeFromBuild719To724AndAbove(activity);
                        if (upgradeToBuild769orAbove) upgradeToBuild769AndAbove(activity);
                        if (upgradeToBuild780orAbove) upgradeToBuild780AndAbove(activity);
                        if (upgradeToBuild789orAbove) upgradeToBuild789AndAbove(activity);
                        if (upgradeToBuild790orAbove) upgradeToBuild790AndAbove(activity);
                        if (upgradeToBuild792orAbove) upgradeToBuild792AndAbove(activity);
                        if (upgradeToBuild801orAbove) upgradeToBuild801AndAbove(activity);
                        if (upgradeToBuild802orAbove) upgradeToBuild802AndAbove(activity);
                        if (upgradeToBuild830orAbove) upgradeToBuild830AndAbove(activity);
                        if (upgradeToBuild851orAbove) upgradeToBuild851AndAbove(activity);
                        if (isMinorUpgrade) upgradeToMinorVersion(activity);
                        if (upgradeToMajor) upgradeToMajorVersion(activity);

                        // The dialog is removed and rotation restored on the UI thread only after
                        // every selected step has returned.
                        activity.runOnUiThread(() -> {
                            LoadingDialog.DetachDefaultSpinnerDialog();
                            // Allow user rotation again
                            activity.setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(activity));
                        });

                        // Called from inside the runnable, so the switch to FolderActivity happens
                        // only after migration ends.
                        CompleteNonAsyncStartUpTasksAndContinueWithFolderActivity(activity);

                    });

                } else {
                    // An update that crosses no threshold and is neither minor nor major skips the
                    // dialog and behaves like a normal start.
                    StartRegularAsyncStartupTasks(activity);
                    CompleteNonAsyncStartUpTasksAndContinueWithFolderActivity(activity);
                }

            } else {
                // A start that is not an update.
                StartRegularAsyncStartupTasks(activity);
                CompleteNonAsyncStartUpTasksAndContinueWithFolderActivity(activity);
            }
        } else {
            // Any later call in the same process, after the first call has completed its startup
            // tasks.
            StartRegularAsyncStartupTasks(activity);
            CompleteNonAsyncStartUpTasksAndContinueWithFolderActivity(activity);
        }

    }

    /**
     * Starts text and motion photo processing for items not yet handled; not called on the
     * migration path, where the build 830 and 851 steps reset the starting ids instead.
     */
    private static void StartRegularAsyncStartupTasks(@NonNull Activity activity) {
        // Ensure text recognition is being run in the
        // background as long as there are media items
        // not yet processed for text recognition
        RecognizeTextInMediaItemsIfNotYetDone(activity);

        // Ensure motion photo recognition is being run
        // in the background as long as there are media
        // items not yet processed for motion photo recognition
        RecognizeMotionPhotosIfNotYetDone(activity);
    }

    /**
     * Empties the app's internal pictures directory, then resets folder colours if needed; runs
     * synchronously before the activity switch.
     */
    private static void CompleteNonAsyncStartUpTasks(@NonNull Activity activity) {
        Utils.EmptyAppInternalPicturesDir(activity);

        Utils.ResetColorsOfAllFoldersIfNeeded(activity);
    }

    /**
     * Does nothing when already on FolderActivity; otherwise it starts FolderActivity and finishes
     * the caller, so Back does not return to the caller.
     */
    public static void ContinueWithFolderActivity(@NonNull Activity callerActivity) {
        // Action to continue with the default activity
        // in the app - if the caller activity is not
        // already this activity
        if (!(callerActivity instanceof FolderActivity)) {
            // The intent is built from the caller activity, so FolderActivity is started as part
            // of the caller's task.
            Intent sendToFolderIntent = new Intent(callerActivity, FolderActivity.class);
            callerActivity.startActivity(sendToFolderIntent);
            callerActivity.finish();
        }
    }

    /**
     * Single exit shared by each branch of UpgradeRepairMigrateDataIfNeeded, so these steps always
     * run in the same order.
     */
    private static void CompleteNonAsyncStartUpTasksAndContinueWithFolderActivity(@NonNull Activity activity) {
        // Set before the cleanup work, so repeated calls skip migration even if a cleanup step
        // throws.
        hasPerformedUpgradeRepairMigrate = true;
        CompleteNonAsyncStartUpTasks(activity);
        ContinueWithFolderActivity(activity);
    }

    /**
     * Runs last in the migration runnable when VersionInfo reports a major upgrade; it advances no
     * step counter.
     */
    private static void upgradeToMajorVersion(@NonNull Activity activity) {

    }

    /**
     * Runs in the migration runnable when VersionInfo reports a minor upgrade, just before the
     * major-version hook.
     */
    private static void upgradeToMinorVersion(@NonNull Activity activity) {

    }

}
