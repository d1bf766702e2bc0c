/*
 * Imports media into the app's folders from two entry points, and moves or copies existing items
 * between folders. HandleImport resets the shared static counters and dispatches by channel.
 * Direct import, started from a gallery screen, asks whether to move or copy into a folder given
 * up front. Share, started from a folder chooser screen, first stores a callback in
 * ActionImportIntoMediaFolder that runs once a folder is picked. Both paths then sort the Uris by
 * date on a background thread, reuse a matching database item or add a new one through
 * MoveImportToApp and AddMediaItem, tally the outcome in ImportResult and the static counters,
 * show a summary and call EndImport. All progress lives in static fields, so a new HandleImport
 * overwrites whatever an earlier run left behind.
 */
package com.garrovik.garrovik.importer;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.activities.FolderActivity;
import com.garrovik.garrovik.activities.GalleryActivity;
import com.garrovik.garrovik.activities.SearchActivity;
import com.garrovik.garrovik.adapters.FolderAdapter;
import com.garrovik.garrovik.adapters.FolderRenderSettings;
import com.garrovik.garrovik.compat.ApiShared;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.AppCounter;
import com.garrovik.garrovik.config.AppFeature;
import com.garrovik.garrovik.config.AppPreferences;
import com.garrovik.garrovik.config.BehaviourMilestone;
import com.garrovik.garrovik.dialogs.FolderCreationDialog;
import com.garrovik.garrovik.enums.TransferAction;
import com.garrovik.garrovik.filesystem.FileHelper;
import com.garrovik.garrovik.filesystem.FilePath;
import com.garrovik.garrovik.helper.Action;
import com.garrovik.garrovik.helper.Exporter;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.MediaStoreHelper;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.imageprocessing.MotionPhotoRecognizerHelper;
import com.garrovik.garrovik.progresstracker.ProgressTrackerDialog;
import com.garrovik.garrovik.progresstracker.SpinnerProgressTracker;
import com.garrovik.garrovik.ufs.api.CopyMoveDBItemsIF;
import com.garrovik.garrovik.ufs.api.CreateFolderIF;
import com.garrovik.garrovik.ufs.api.DeleteMediaItemsIF;
import com.garrovik.garrovik.ufs.api.ExistingDBItemIF;
import com.garrovik.garrovik.ufs.location.LinkedFileType;
import com.garrovik.garrovik.ufs.location.Location;
import com.garrovik.garrovik.ufs.location.MediaFolder;
import com.garrovik.garrovik.ufs.location.MediaItem;
import com.garrovik.garrovik.ufs.location.UFS;
import com.garrovik.garrovik.viewmodels.GalleryViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

/**
 * Holds no instances: every member is static, and the nested ImportResult and
 * ExecServicesForAddingMediaItems carry the per-run tally and the executors used while adding
 * items.
 */
public class Importer {

    /**
     * Channel identifiers that HandleImport compares with equals against its importChannel
     * argument; each is also the first word of the failure reports sent from the import loops.
     */
    public static String CHANNEL_SHARE = "CHANNEL_SHARE";
    public static String CHANNEL_DIRECT_IMPORT = "CHANNEL_IMPORT";

    /**
     * Labels put into failure reports: the single label when the sorted Uri list has exactly one
     * entry, the multiple label otherwise.
     */
    public static String importTypeSingle = "single";
    public static String importTypeMultiple = "multiple";
    /**
     * Id of the folder picked in the share flow, or -1 after SetDestinationFolderIdShare(null);
     * ShareMediaItemsIntoFolder uses it as the target for every item and as
     * ImportResult.requestedTargetFolderID.
     */
    public static long destinationFolderIdShare;
    public static String destinationFolderIdShareName;
    public static String destinationFolderIdShareLabel;
    /**
     * Callback built in showAllFoldersWithoutPopup and invoked when the user picks or creates a
     * folder; it stays null until a share flow has posted its setup, and an invoke before that
     * throws, which ActivateShareImportFromGroup catches and reports.
     */
    static Action<Activity,MediaFolder> ActionImportIntoMediaFolder;
    public static MediaFolder targetMediaFolderShare;
    /**
     * Number of Uris offered in the current dialog; HandleImport zeroes it, the dialog methods set
     * it from the list size, and it picks the single or multi label of the analytics event.
     */
    public static int toBeImportedMediaItems;
    /**
     * False from HandleImport until EndImport runs, so it marks an import as in progress.
     */
    static boolean hasEndedImport = true;
    /**
     * Failed items of the current run; HandleImport zeroes it, while ImportResult.Initialize
     * leaves it alone, so it sums every run since the last HandleImport.
     */
    public static int importFail;
    /**
     * Failures where a record came back but had no media file; when this equals the number of
     * items, the direct import summary adds the storage-access hint.
     */
    public static int importFailNoMediaFile;
    /**
     * Set together with UnpredictedErrorCount by MoveImportToApp when adding an item throws;
     * neither is reset in this class.
     */
    public static String importFailReason;
    public static int UnpredictedErrorCount;
    /**
     * Text pieces of the failure reports; the placeholder stands in for the Uri when it is null.
     */
    public static String cantImportUriErrorText = "Can't import Uri";
    public static String cantImportUriErrorNullUri = "<null>";
    /**
     * In the transfer use case the Uris' string forms are numeric media item ids, which
     * TransferMediaItems parses with Long.parseLong; in direct import the field holds the shared
     * Uris themselves. EndImport replaces it with an empty list.
     */
    static ArrayList<Uri> mediaItemsIds = new ArrayList<>();
    /**
     * Read from the intent extra of the same name; when true, picking a folder moves or copies
     * existing items instead of importing shared Uris.
     */
    static boolean isUseCaseTransferMediaItemsToAnotherFolder = false;
    /**
     * Folder chooser activity that started the share flow; EndImport restores its action bar,
     * subtitle and orientation, and MoveImportToApp reads its referrer. It is cleared by EndImport
     * or by FinishFolderActivity.
     */
    private static FolderActivity savedFolderActivityWhereUserInitiatedImport;
    /**
     * True while the new-folder dialog drives the action. It makes MoveMediaItems skip its
     * confirmation and makes the callback add the SkipOnNewFolder extra; the cancel button and the
     * paths that consume it set it back to false.
     */
    public static boolean theNewFolderDialogIsUsedToConfirmTheAction = false;
    /**
     * Move or copy choice from the new-folder dialog; the callback passes it on to the share
     * dialogs, and MoveMediaItems uses it when skipping its question.
     */
    public static TransferAction mediaActionChosenFromFolderCreationDialog = TransferAction.Move;
    /**
     * Folder named in the transfer snackbar; ShowTransferredItemsMessage does nothing while it is
     * null, and EndImport clears it.
     */
    static MediaFolder mediaFolderToTransferTo = null;
    /**
     * Set by SetIsImportFromSearch; when true, the success message finishes the activity with a
     * result instead of only showing a snackbar.
     */
    static boolean isImportFromSearch = false;
    /**
     * -1 means no count is known; HandleImport sets 0, the import loops add one per success, and
     * TransferMediaItems overwrites it with the size of the list the copy or move returns.
     */
    static int reallyTransferredMediaItems = -1;

    /**
     * Keeps the id, display name and label of the chosen folder in statics: the name feeds the
     * share dialog text and the label feeds analytics. Null clears all three, with -1 as the id.
     */
    public static void SetDestinationFolderIdShare(MediaFolder mediaFolder) {
        if (mediaFolder == null) {
            destinationFolderIdShare = -1;
            destinationFolderIdShareName = null;
            destinationFolderIdShareLabel = null;
        } else {
            destinationFolderIdShare = mediaFolder.getId();
            destinationFolderIdShareName = mediaFolder.getDisplayName();
            destinationFolderIdShareLabel = mediaFolder.getFolderLabel();
        }
    }

    /**
     * Drops the saved activity only if it is the one finishing, so finishing some other
     * FolderActivity leaves the reference of the active share flow in place.
     */
    public static void FinishFolderActivity(FolderActivity folderActivity) {
        if (savedFolderActivityWhereUserInitiatedImport == folderActivity) {
            savedFolderActivityWhereUserInitiatedImport = null;
        }
    }
    /**
     * These three record the stages of a MediaStore delete request;
     * ShowImportedSuccessMessageForImportResult uses the stored result only when all three stage
     * flags are set.
     */
    public static void PendingDeleteRequestToBeStartedForImportResult() { ImportResult.pendingDeleteRequestToBeStarted = true; }
    public static void PendingDeleteRequestStartedForImportResult() { ImportResult.pendingDeleteRequestStarted = true; }
    public static void PendingDeleteRequestFinishedForImportResult(boolean pendingDeleteRequestResult) { ImportResult.pendingDeleteRequestFinished = true; ImportResult.pendingDeleteRequestResult = pendingDeleteRequestResult; }

    /**
     * Zeroes the run counters and the share destination, then dispatches. Direct import needs
     * CHANNEL_DIRECT_IMPORT with a GalleryActivity, and share needs CHANNEL_SHARE with a
     * FolderActivity. Any other pairing does nothing beyond the reset.
     */
    public static void HandleImport(Context context, Activity mainActivity, Intent intent, boolean isMultipleImport, String importChannel,MediaFolder targetMediaFolderDirectImport,ExecServicesForAddingMediaItems execServicesForAddingMediaItems) {
        toBeImportedMediaItems = 0;
        hasEndedImport = false;
        importFail = 0;
        importFailNoMediaFile = 0;

        // Starts at 0 rather than -1 so that the success increments in the import loops count from
        // zero and can be compared with the item count.
        reallyTransferredMediaItems = 0;
        SetDestinationFolderIdShare(null);
        targetMediaFolderShare = null;
        if(importChannel.equals(CHANNEL_DIRECT_IMPORT) && mainActivity instanceof GalleryActivity){
            GalleryActivity galleryActivity;
            galleryActivity = (GalleryActivity) mainActivity;
            HandleDirectImport(context, galleryActivity, intent, isMultipleImport, targetMediaFolderDirectImport,execServicesForAddingMediaItems);
        } else if(importChannel.equals(CHANNEL_SHARE) && mainActivity instanceof FolderActivity){
            FolderActivity folderActivity;
            folderActivity = (FolderActivity) mainActivity;
            HandleShare(context, folderActivity, intent, isMultipleImport,execServicesForAddingMediaItems);
        }
    }

    /**
     * Clears the transfer state and the Uri list, and restores the saved folder chooser: no
     * subtitle, share mode off, orientation released. Because it touches that activity's action
     * bar, the share path posts it to the UI thread.
     */
    public static void EndImport(){
        mediaFolderToTransferTo = null;
        reallyTransferredMediaItems = -1;
        hasEndedImport = true;
        isUseCaseTransferMediaItemsToAnotherFolder = false;
        mediaItemsIds = new ArrayList<>();
        if(savedFolderActivityWhereUserInitiatedImport != null){
            Objects.requireNonNull(savedFolderActivityWhereUserInitiatedImport.getSupportActionBar()).setSubtitle(null);
            savedFolderActivityWhereUserInitiatedImport.SetIsFolderChooserInShareMode(false);
            savedFolderActivityWhereUserInitiatedImport.setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(savedFolderActivityWhereUserInitiatedImport));
            savedFolderActivityWhereUserInitiatedImport = null;
        }
        // Emptying this map means later imports can match an incoming Uri to an existing item only
        // through the lookup by Uri.
        Exporter.lastSharedMediaItems.clear();
    }

    /**
     * A multiple import reads the intent's ClipData and a single one reads getData. The counter of
     * initiated imports and the milestones are updated once the dialog path has run, so a
     * cancelled dialog still counts.
     */
    private static void HandleDirectImport(Context context, GalleryActivity galleryActivity, Intent intent, boolean isMultipleImport, MediaFolder targetMediaFolder,ExecServicesForAddingMediaItems execServicesForAddingMediaItems){

        if(isMultipleImport){
            HandleDirectImportMultipleDialog(context, galleryActivity, intent, targetMediaFolder,execServicesForAddingMediaItems);
            Utils.isFirstImportOfMultipleImages(context);
        }else{
            HandleDirectImportSingleDialog(context,galleryActivity,intent,targetMediaFolder,execServicesForAddingMediaItems);
        }
        AppConfig.increment(AppCounter.NrOfInitiatedImports);
        // The second-import milestone fires only after FirstMediaImport is set, which AddMediaItem
        // does on the first item that gets a media file. For example, the counter reaching 2 with
        // FirstMediaImport already reached sends ImportSecond once, and never again.
        if (!AppConfig.isReached(BehaviourMilestone.SecondMediaImport) && AppConfig.isReached(BehaviourMilestone.FirstMediaImport)) {
            GAT.sendEvent(GAT.CAT_Image, "ImportSecond");
            AppConfig.setIsReached(BehaviourMilestone.SecondMediaImport);
        }
    }

    /**
     * Posts the folder-chooser setup first and then turns on share mode; the setup itself runs
     * later on the Handler.
     */
    private static void HandleShare(Context context, FolderActivity folderActivity, Intent intent, boolean isMultipleImport,ExecServicesForAddingMediaItems execServicesForAddingMediaItems){
        showAllFoldersWithoutPopup(context, folderActivity, intent,isMultipleImport,execServicesForAddingMediaItems);
        folderActivity.SetIsFolderChooserInShareMode(true);
    }

    public static void SetIsImportFromSearch(boolean isFromSearch) {
        isImportFromSearch = isFromSearch;
    }

    /**
     * Does nothing unless context, activity and intent are all non-null. A Handler is bound to the
     * calling thread's looper, so the zero-delay post runs on a later pass of that looper. The
     * posted work reads either the transfer ids or the shared Uris, sets the subtitle, and builds
     * the callback that a folder pick later invokes.
     */
    private static void showAllFoldersWithoutPopup(Context context, FolderActivity folderActivity, final Intent intent, final boolean isMultipleImport,ExecServicesForAddingMediaItems execServicesForAddingMediaItems){
        if(context != null && folderActivity != null && intent != null){
            savedFolderActivityWhereUserInitiatedImport = folderActivity;
            final Handler handler = new Handler();
            handler.postDelayed(() -> {
                // The extra decides the use case: true reads numeric ids from selectedItemsPaths,
                // and false reads shared Uris from EXTRA_STREAM.
                isUseCaseTransferMediaItemsToAnotherFolder = intent.getBooleanExtra("isUseCaseTransferMediaItemsToAnotherFolder", false);
                if(isUseCaseTransferMediaItemsToAnotherFolder){
                    mediaItemsIds = intent.getParcelableArrayListExtra("selectedItemsPaths");
                    folderActivity.SetIsFolderChooserInUseCaseTransferMediaItemsToAnotherFolder(true, false);
                    if(mediaItemsIds != null) {
                        int itemCount = mediaItemsIds.size();
                        // With one id the plain string is used; with 3 ids the plural format is
                        // filled with 3.
                        String itemsCountStr = itemCount == 1 ? context.getString(R.string.dialog_folder_move_items_content_1) : String.format(context.getString(R.string.dialog_folder_move_items_content_n), itemCount);
                        folderActivity.SetActionBarSubtitleText(itemsCountStr);
                    }
                } else {
                    // A multiple share carries an ArrayList in EXTRA_STREAM; a single share gives
                    // null here, so the subtitle count stays at 1.
                    ArrayList<Uri> mediaItemsUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    int subHeaderDisplayedMediaItemCount = 1;
                    if (mediaItemsUris != null) {
                        subHeaderDisplayedMediaItemCount = mediaItemsUris.size();
                    }
                    folderActivity.SetActionBarSubtitleText(subHeaderDisplayedMediaItemCount == 1? context.getString(R.string.import_selected_count_title_1) : String.format(context.getString(R.string.import_selected_count_title_n), subHeaderDisplayedMediaItemCount));
                    // a single item was shared as EXTRA_STREAM without a list
                    if(subHeaderDisplayedMediaItemCount == 1 && mediaItemsUris == null){
                        ArrayList<Uri> mediaItemsPropertyForSingleItemSharing = new ArrayList<>();
                        // The single shared item is read as one Parcelable and wrapped in a
                        // one-element list so the activity always receives a list.
                        mediaItemsPropertyForSingleItemSharing.add((Uri)intent.getExtras().getParcelable(Intent.EXTRA_STREAM));
                        folderActivity.SetSelectedMediaItemsList(mediaItemsPropertyForSingleItemSharing);
                    } else {
                        folderActivity.SetSelectedMediaItemsList(mediaItemsUris);
                    }
                }

                folderActivity.runOnUiThread(() -> {
                    // lock current orientation
                    folderActivity.setRequestedOrientation(14);

                    // A picked folder whose mediaFolderCreatedFromPathStartingWithThisGroup is set
                    // is replaced by that folder. The destination statics are then set before any
                    // dialog runs, because HandleShareDialog reads destinationFolderIdShareName
                    // for its text.
                    ActionImportIntoMediaFolder = (folderActivity1, targetMediaFolder) -> {
                        final MediaFolder targetFolder = targetMediaFolder.mediaFolderCreatedFromPathStartingWithThisGroup != null ? targetMediaFolder.mediaFolderCreatedFromPathStartingWithThisGroup : targetMediaFolder;
                        SetDestinationFolderIdShare(targetFolder);

                        if (!AppConfig.isReached(BehaviourMilestone.FirstFolderOpen)) {
                            GAT.sendEvent(GAT.CAT_Folder, "OpenFirst", destinationFolderIdShareLabel);
                            AppConfig.setIsReached(BehaviourMilestone.FirstFolderOpen);
                        }
                        GAT.sendEvent(GAT.CAT_Folder, GAT.ACT_Open, destinationFolderIdShareLabel);

                        // Reset here; HandleShareDialog sets it again from the size of the Uri
                        // list.
                        toBeImportedMediaItems = 0;
                        // With the new-folder dialog in charge, this extra makes HandleShareDialog
                        // skip its question and use the action chosen in that dialog.
                        if (theNewFolderDialogIsUsedToConfirmTheAction)
                            intent.putExtra("SkipOnNewFolder", true);

                        if (isUseCaseTransferMediaItemsToAnotherFolder) {
                            MoveMediaItems(context, targetFolder);
                        } else {
                            // Cleared before the share dialog, because the flag has already done
                            // its job through the extra; in the transfer branch MoveMediaItems
                            // clears it instead.
                            theNewFolderDialogIsUsedToConfirmTheAction = false;
                            // isMultipleImport comes from the original share call, so a single
                            // share reads EXTRA_STREAM as one Parcelable and a multiple share
                            // reads it as a list.
                            if (!isMultipleImport) HandleShareSingleDialog(context, folderActivity1, intent, mediaActionChosenFromFolderCreationDialog,execServicesForAddingMediaItems);
                            else HandleShareMultipleDialog(context, folderActivity1, intent, mediaActionChosenFromFolderCreationDialog,execServicesForAddingMediaItems);
                        }
                    };
                }); // folderActivity.runOnUiThread
            }, 0);
        }
    }

    /**
     * Shows a spinner, then either transfers at once with the new-folder dialog's action or asks
     * move, copy or cancel. The context is cast to Activity, so it must be one.
     */
    static void MoveMediaItems(Context context, MediaFolder targetMediaFolder){

         // show spinner dialog
        ProgressTrackerDialog.attachSpinner(context);

         // The flag is cleared only after TransferMediaItems has been called; that method starts
         // async work and returns at once.
         if(theNewFolderDialogIsUsedToConfirmTheAction) {
             TransferMediaItems((Activity)context,targetMediaFolder,mediaItemsIds,mediaActionChosenFromFolderCreationDialog);
             theNewFolderDialogIsUsedToConfirmTheAction = false;
         } else {
             String title = String.format(context.getString(R.string.dialog_folder_move_items_title),targetMediaFolder.getDisplayName());
             String content = context.getString(R.string.dialog_folder_move_items_content_1);
             if(mediaItemsIds.size() > 1) {
                 content = String.format(context.getString(R.string.dialog_folder_move_items_content_n), mediaItemsIds.size());
                 // The list is reversed in place, so [a, b, c] becomes [c, b, a]; a single item is
                 // left as is.
                 Collections.reverse(mediaItemsIds);
             }
             // Cancelling is not allowed, so the user must press move, copy or cancel; cancel only
             // releases the orientation lock and leaves the transfer state as it was.
             MaterialDialog activityMaterialDialog =
                     new MaterialDialog.Builder(context)
                             .title(title)
                             .content(content)
                             .cancelable(false)
                             .positiveText(R.string.transfer_dialog_positive_button_move)
                             .negativeText(R.string.transfer_dialog_negative_button_copy)
                             .neutralText(R.string.transfer_dialog_neutral_button_cancel)
                             .onPositive((materialDialog1, dialogAction) -> TransferMediaItems((Activity)context,targetMediaFolder,mediaItemsIds,TransferAction.Move))
                             .onNegative((materialDialog12, dialogAction) -> TransferMediaItems((Activity)context,targetMediaFolder,mediaItemsIds,TransferAction.Copy))
                             .onNeutral((materialDialog13, dialogAction) -> ((Activity)context).setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(context)))
                             .build();
             // A failing show is reported instead of being thrown to the caller.
             try {
                 activityMaterialDialog.show();
             } catch (Exception e) {
                 GAT.SendExceptionEvent(e);
             }
         }
    }

    /**
     * Runs off the UI thread. It stores the target folder id and a provisional message in
     * preferences, turns each Uri string into a MediaItem id, copies or moves through the current
     * location, then rewrites the message with the real count. A non-numeric Uri throws
     * NumberFormatException; the catch reports it and nothing is transferred.
     */
    private static void TransferMediaItems(final Activity activity,MediaFolder targetMediaFolder, ArrayList<Uri> selectedMediaItemsUris,TransferAction action) {

        if(activity != null && targetMediaFolder != null && selectedMediaItemsUris != null) {
            final SpinnerProgressTracker spinnerProgressTracker = new SpinnerProgressTracker(activity, 250);
            spinnerProgressTracker.onProcessStarted();

            Utils.runAsync(() -> {
                try {
                    AppPreferences prefs = AppPreferences.getInstance(activity);
                    prefs.putLong("mediaFolderId", targetMediaFolder.getId());
                    // The provisional count is the selection size. For example, 5 ids with a copy
                    // that returns 4 items first store a message for 5, then one for 4 after the
                    // call.
                    reallyTransferredMediaItems = selectedMediaItemsUris.size();
                    prefs.putString("moveMessage", targetMediaFolder.getMessageItemsTransferredToFolder(activity, reallyTransferredMediaItems,action));
                    ArrayList<MediaItem> mediaItemsToTransfer = new ArrayList<>();
                    MediaItem mediaItem;
                    for (Uri uri : selectedMediaItemsUris) {
                        mediaItem = new MediaItem();
                        // Only the id is set on each MediaItem; the location call is expected to
                        // resolve the rest from the id.
                        mediaItem.setId(Long.parseLong(uri.toString()));
                        mediaItemsToTransfer.add(mediaItem);
                    }
                    if(action.isCopy()){
                        CopyMoveDBItemsIF params = new CopyMoveDBItemsIF(targetMediaFolder.getId(), mediaItemsToTransfer);
                        reallyTransferredMediaItems = UFS.currentLocation().apiActionCopyMediaItems(activity, params).size();
                    } else {
                        CopyMoveDBItemsIF params = new CopyMoveDBItemsIF(targetMediaFolder.getId(), mediaItemsToTransfer);
                        reallyTransferredMediaItems = UFS.currentLocation().apiActionMoveMediaItems(activity, params).size();
                    }

                    // The spinner is finished here and again in finally, which also covers the
                    // exception path.
                    spinnerProgressTracker.onProcessFinished();
                    prefs.putString("moveMessage", targetMediaFolder.getMessageItemsTransferredToFolder(activity, reallyTransferredMediaItems,action));

                    // Setting mediaFolderToTransferTo on the UI thread lets a later
                    // ShowTransferredItemsMessage name the folder; the saved activity is then told
                    // to leave the transfer mode with the chosen action.
                    activity.runOnUiThread(() -> {
                        Importer.mediaFolderToTransferTo = targetMediaFolder;
                        if (savedFolderActivityWhereUserInitiatedImport != null)
                            savedFolderActivityWhereUserInitiatedImport.SetIsFolderChooserInUseCaseTransferMediaItemsToAnotherFolder(false,false, action);
                    });
                } catch (Exception e) {
                    GAT.SendExceptionEvent(e);
                } finally {
                    spinnerProgressTracker.onProcessFinished();
                }
            });
        } else {
            GAT.SendExceptionEvent(new Exception("Null parameters detected."));
        }
    }


    /**
     * Needs context, view and a known folder, otherwise it shows nothing. The count prefers
     * reallyTransferredMediaItems when it is above -1, then the size of mediaItemsIds, else -1: a
     * value of 4 wins over 6 ids, and -1 with 6 ids shows 6. EndImport follows, so a second call
     * finds no folder and does nothing.
     */
    public static void ShowTransferredItemsMessage(Context context, View view, TransferAction action){
        if(context != null && view != null && mediaFolderToTransferTo != null) {
            int mediaItemsCount = reallyTransferredMediaItems > -1?  reallyTransferredMediaItems : mediaItemsIds != null? mediaItemsIds.size() : -1;
            Utils.showResponsiveSnackbar(view, mediaFolderToTransferTo.getMessageItemsTransferredToFolder(context, mediaItemsCount,action));
            EndImport();
        }
    }

    /**
     * Entry point when a folder is picked in the chooser: the transfer use case goes straight to
     * MoveMediaItems, and any other case invokes the stored share callback, with exceptions
     * reported rather than thrown.
     */
    public static void ActivateShareImportFromGroup(Context context,FolderActivity folderActivity,MediaFolder targetFolder){
        if(isUseCaseTransferMediaItemsToAnotherFolder){
            MoveMediaItems(context, targetFolder);
        }else {
            try {
                ActionImportIntoMediaFolder.invoke(folderActivity,targetFolder);
            } catch(Exception e){
                GAT.SendExceptionEvent(e);
            }
        }
    }

    /**
     * Reads the folder name, with slashes masked, and the emoji from the dialog views, then
     * creates the folder in the current group off the UI thread. On success it adds the folder to
     * the adapter, sets the dialog's follow-up intent, records the action and invokes the share
     * callback. A null folder becomes an IllegalArgumentException, shown as a destination error;
     * an IllegalStateException is shown as the out-of-memory message.
     */
    private static void TransferMediaItemsFromCreateNewFolderDialog(Context context, FolderActivity folderActivity, FolderRenderSettings folderRenderSettings, FolderCreationDialog folderCreationDialog, MaterialDialog materialDialog,TransferAction transferAction) {
        EditText folderNameEdit = (EditText) materialDialog.findViewById(R.id.editText_folder_name);
        final String folderName = Utils.maskSlashesInFolderNameIfNeeded(context, folderNameEdit.getText().toString());

        // The same variable is reused for the emoji field.
        folderNameEdit = (EditText) materialDialog.findViewById(R.id.editText_folder_emoji_icon);
        final String emojiIcon = folderNameEdit.getText().toString();
        Activity activity = (Activity)context;

        final SpinnerProgressTracker spinnerProgressTracker = new SpinnerProgressTracker(activity,400);
        spinnerProgressTracker.onProcessStarted();

        Utils.runAsync(()-> {
            try {
                try {
                    final long currentGroupId = folderActivity.GetCurrentGroupId();
                    CreateFolderIF params = new CreateFolderIF(folderName, currentGroupId, emojiIcon);
                    // A null result is treated as a failed creation and leads to the error dialog
                    // below.
                    MediaFolder mediaFolder = UFS.currentLocation().apiActionCreateFolder(context,params,null);
                    spinnerProgressTracker.onProcessFinished();
                    if (mediaFolder != null) {
                        activity.runOnUiThread(() -> {
                            FolderAdapter adapter = folderRenderSettings.getFolderAdapter();
                            // AddMediaFolder returns the position of the new folder, which is then
                            // redrawn.
                            adapter.notifyItemChanged(adapter.AddMediaFolder(mediaFolder));

                            // Specific
                            Intent intent = new Intent(context, GalleryActivity.class);
                            // The gallery intent carries a use case value and the new folder's id;
                            // the dialog keeps it through setIntent.
                            GalleryViewModel.putUseCaseToIntent(intent,201);
                            GalleryViewModel.putFolderIdToIntent(intent,mediaFolder.getId());

                            folderCreationDialog.setIntent(intent);

                            // The action must be stored before invoking the callback, because the
                            // callback passes mediaActionChosenFromFolderCreationDialog on to the
                            // transfer or share step.
                            mediaActionChosenFromFolderCreationDialog = transferAction;
                            ActionImportIntoMediaFolder.invoke(folderActivity, mediaFolder);
                        });

                    }else {
                        // Thrown inside the inner try so the catch below turns it into the
                        // destination-error dialog.
                        throw new IllegalArgumentException("Creating new folder failed (name=" + folderName + ",emojiIcon=" + emojiIcon + ",isFolderGroup=" + false + ",GetCurrentFolderGroupId=" + currentGroupId);
                    }

                } catch (IllegalStateException | IllegalArgumentException ex) {
                    GAT.SendExceptionEvent(ex);
                    spinnerProgressTracker.onProcessFinished();
                    activity.runOnUiThread(() -> {
                        MaterialDialog activityMaterialDialog;
                        // An IllegalStateException gets the out-of-memory text; the other case
                        // gets the destination-file text.
                        if (ex instanceof IllegalStateException) {
                            activityMaterialDialog = new MaterialDialog.Builder(context)
                                    .content(context.getString(R.string.import_extra_error_out_of_memory))
                                    .positiveText(R.string.button_text_ok)
                                    .build();
                        } else {
                            String failMessage = context.getString(R.string.import_extra_error_destination_file);
                            // On API 30 and up, with the feature enabled, the message adds the
                            // storage-access hint and the root Uri permission is invalidated so
                            // access is requested again after the restart the message asks for.
                            if (AppConfig.isEnabled(AppFeature.ReRequestGrantAccessToScopedStorageInternalRootIfNoFilesCanBeCreated) && Build.VERSION.SDK_INT >= 30) {
                                failMessage += "\n\n" + UFS.thisDevice().getInfoTextForGrantingAccessToPicturesDirectory(context) + " " + context.getString(R.string.text_please_restart_the_app);
                                UFS.invalidateDefaultRootUriPermissionToForceRequestToGrantAccess(context);
                            }
                            activityMaterialDialog = new MaterialDialog.Builder(context)
                                    .content(failMessage)
                                    .positiveText(R.string.button_text_ok)
                                    .build();
                        }
                        try {
                            activityMaterialDialog.show();
                        } catch (Exception e) {
                            GAT.SendExceptionEvent(e);
                        }
                    });
                }
            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
            } finally {
                // Runs on every path, including the success path that already finished the
                // spinner.
                spinnerProgressTracker.onProcessFinished();
            }
        });
    }

    /**
     * Wires move, copy and cancel to the new-folder dialog and sets
     * theNewFolderDialogIsUsedToConfirmTheAction before showing it; cancel sets the flag back to
     * false. The location permission check runs right after the show call, and context must be an
     * Activity because of the cast.
     */
    public static void ShowCreateNewFolderDialog(Context context, FolderActivity folderActivity, FolderRenderSettings folderRenderSettings) {
        FolderCreationDialog folderCreationDialog = new FolderCreationDialog(context);
        folderCreationDialog.attachPositiveMoveButtonCallback((materialDialog, dialogAction) -> TransferMediaItemsFromCreateNewFolderDialog(context,folderActivity,folderRenderSettings,folderCreationDialog,materialDialog, TransferAction.Move));
        folderCreationDialog.attachNeutralCopyButtonCallback((materialDialog, dialogAction) -> TransferMediaItemsFromCreateNewFolderDialog(context,folderActivity,folderRenderSettings,folderCreationDialog,materialDialog, TransferAction.Copy));
        folderCreationDialog.attachNegativeCancelButtonCallback((materialDialog, dialogAction) -> theNewFolderDialogIsUsedToConfirmTheAction = false);
        theNewFolderDialogIsUsedToConfirmTheAction = true;
        folderCreationDialog.build(false, true);
        try {
            folderCreationDialog.show();
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
        CheckForLocationPermission((Activity) context);
    }

    /**
     * Wraps intent.getData in a one-element list; a null Uri stays in the list, and
     * sortMediaUriByDateTaken later drops it.
     */
    public static void HandleDirectImportSingleDialog(Context context, GalleryActivity galleryActivity, Intent intent, MediaFolder targetMediaFolder,ExecServicesForAddingMediaItems execServicesForAddingMediaItems){
        ArrayList<Uri> mediaItemsUris = new ArrayList<>();
        mediaItemsUris.add(intent.getData());
        HandleDirectImportDialog(context, galleryActivity, intent, mediaItemsUris, targetMediaFolder,execServicesForAddingMediaItems);
    }

    /**
     * One Uri per ClipData item, kept in item order; the date sort decides the import order later.
     */
    private static void HandleDirectImportMultipleDialog(Context context, GalleryActivity galleryActivity, Intent intent, MediaFolder targetMediaFolder,ExecServicesForAddingMediaItems execServicesForAddingMediaItems){
        ArrayList<Uri> mediaItemsUris = new ArrayList<>();
        ClipData clipData = intent.getClipData();
        int itemCount = clipData.getItemCount();
        for(int i = 0; i < itemCount; i++) {
            mediaItemsUris.add(clipData.getItemAt(i).getUri());
        }

        HandleDirectImportDialog(context, galleryActivity, intent, mediaItemsUris,targetMediaFolder,execServicesForAddingMediaItems);
    }

    /**
     * Returns quietly if any argument is null. It shares the Uri list with mediaItemsIds, asks for
     * persistable read-write access to each Uri and builds the move, copy or cancel dialog. With
     * SkipOnNewFolder set, the dialog is not shown and the import starts as a Move.
     */
    private static void HandleDirectImportDialog(Context context, GalleryActivity galleryActivity, Intent intent, ArrayList<Uri> mediaFilesSharedUris, MediaFolder targetMediaFolder,ExecServicesForAddingMediaItems execServicesForAddingMediaItems){

        if(galleryActivity == null || context == null || intent == null || mediaFilesSharedUris == null || targetMediaFolder == null)
            return;

        mediaItemsIds = mediaFilesSharedUris;
        // The count shown in the dialog text includes any null Uri from a single import.
        toBeImportedMediaItems = mediaFilesSharedUris.size();

        // Persistable RW permissions
        for(Uri uri: mediaFilesSharedUris) {
            // Access is requested for every Uri before the user chooses, so both move and copy can
            // read the source later.
            ApiShared.TryToObtainPersistableRWPermissionsToUri(context,uri);
        }

        boolean skipQuestions = intent.getBooleanExtra("SkipOnNewFolder", false);

        String title = context.getString(R.string.import_title_base);
        String content = "";
        content += getContentString(context, targetMediaFolder.getDisplayName(), toBeImportedMediaItems);
        MaterialDialog activityMaterialDialog =
                new MaterialDialog.Builder(galleryActivity)
                        .title(title)
                        .content(content)
                        .cancelable(false)
                        .positiveText(R.string.transfer_dialog_positive_button_move)
                        .negativeText(R.string.transfer_dialog_negative_button_copy)
                        .neutralText(R.string.transfer_dialog_neutral_button_cancel)
                        .onPositive((materialDialog1, dialogAction) -> DirectImportOfMediaItemsIntoFolder(context,galleryActivity, mediaFilesSharedUris, targetMediaFolder, TransferAction.Move,execServicesForAddingMediaItems))
                        .onNegative((materialDialog12, dialogAction) -> DirectImportOfMediaItemsIntoFolder(context,galleryActivity, mediaFilesSharedUris, targetMediaFolder, TransferAction.Copy,execServicesForAddingMediaItems))
                        .onNeutral((materialDialog13, dialogAction) -> galleryActivity.setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(context)))
                        .build();
        // The dialog is built in both cases but only shown when the question is not skipped.
        if(!skipQuestions) {
            try {
                activityMaterialDialog.show();
            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
            }
        }else
            DirectImportOfMediaItemsIntoFolder(context,galleryActivity,mediaFilesSharedUris,targetMediaFolder, TransferAction.Move,execServicesForAddingMediaItems);
        // Runs right after the show call returns, before the user has answered.
        CheckForLocationPermission(galleryActivity);

        // One item sends ImportSingle and any other count, zero included, sends ImportMulti.
        if(toBeImportedMediaItems == 1)
            GAT.sendEvent(GAT.CAT_Image, "ImportSingle", "" + toBeImportedMediaItems);
        else
            GAT.sendEvent(GAT.CAT_Image, "ImportMulti", String.valueOf(toBeImportedMediaItems));
    }

    /**
     * Returns at once when context is null or the list is null or empty. It resets ImportResult,
     * shows a progress dialog sized to the list, then processes items on a new thread, oldest
     * first. Each item either reuses a matching database item by copying or moving it, or is
     * imported through MoveImportToApp. Successes are announced to the gallery, and a partial run
     * gets a summary dialog while a full run gets the snackbar.
     */
    private static void DirectImportOfMediaItemsIntoFolder(Context context, GalleryActivity galleryActivity, ArrayList<Uri> mediaFilesSharedUris, MediaFolder targetMediaFolder, TransferAction requestedTransferAction,ExecServicesForAddingMediaItems execServicesForAddingMediaItems) {

        if(context == null || mediaFilesSharedUris == null || mediaFilesSharedUris.isEmpty())
            return;

        final long targetId = targetMediaFolder.getId();
        final String labelToTrackAction = targetMediaFolder.getFolderLabel();

        // Init Result
        ImportResult.Initialize();
        // The requested count is the raw list size, so a null Uri from a single import is still
        // counted here.
        ImportResult.requestedItemCount = mediaFilesSharedUris.size();
        ImportResult.requestedTargetFolderID = targetId;
        ImportResult.requestedTransferAction = requestedTransferAction;

        // The spinner is dismissed before the determinate progress dialog is attached; its maximum
        // is the raw list size.
        if (galleryActivity != null) {
            galleryActivity.setRequestedOrientation(14);
            ProgressTrackerDialog.dismissSpinner();
            ProgressTrackerDialog.attachProgress(galleryActivity);
            ProgressTrackerDialog.getProgressInstance().setMax(mediaFilesSharedUris.size());
            ProgressTrackerDialog.getProgressInstance().show();
        }

        // Sorting drops null Uris, so size can be lower than the requested count, for example 0
        // for a single import with a null Uri.
        new Thread(() -> {
            ArrayList<UriWithDate> mediaUrisSortedByDateTaken = sortMediaUriByDateTaken(context, mediaFilesSharedUris);
            final int size = mediaUrisSortedByDateTaken.size();
            List<MediaItem> successfulMediaImports = new ArrayList<>();
            int counter = 0;
            long firstMediaImportId = -1;
            for (UriWithDate mediaUriSortedByDateTaken : mediaUrisSortedByDateTaken) {
                if (galleryActivity != null) {
                    // Progress is set before each item is processed, so with 3 items the bar shows
                    // 0, 1 and 2.
                    ProgressTrackerDialog.getProgressInstance().setProgress(counter++);
                }
                // Target file/directory
                Uri sourceUri = mediaUriSortedByDateTaken.uri;
                MediaImportData mediaImportData = new MediaImportData();
                mediaImportData.setMediaFileUriAndRawMediaFileUri(sourceUri);
                // Dates below zero are clamped, so an unknown date of -1 is stored as 0.
                mediaImportData.setDateTaken(Math.max(0L, mediaUriSortedByDateTaken.dateInMilliseconds));
                mediaImportData.setDestinationFolderId(targetId);

                // All three follow-up analyses are requested for each new item; AddMediaItem runs
                // them only where the matching feature and item checks pass.
                mediaImportData.setRunMotionPhotoRecognitionAsynchronouslyASAP();
                mediaImportData.setRunTextRecognitionAsynchronouslyASAP();
                mediaImportData.setRunReverseGeoCodingAsynchronouslyASAP();

                // Look for an existing media item: first among the items last shared by the app, then by Uri
                MediaItem mediaItemInDatabase = null;
                // Items the app itself shared out are matched first through
                // Exporter.lastSharedMediaItems; the loop stops at the first equal key, and a null
                // id leaves the item to the lookup by Uri.
                for (Uri uri : Exporter.lastSharedMediaItems.keySet()) {
                    if (sourceUri != null && sourceUri.equals(uri)) {
                        Long mediaItemIdInDatabase = Exporter.lastSharedMediaItems.get(sourceUri);
                        if (mediaItemIdInDatabase != null) {
                            ExistingDBItemIF params = new ExistingDBItemIF(mediaItemIdInDatabase);
                            mediaItemInDatabase = UFS.currentLocation().apiGetSingleMediaItem(context, params);
                        }
                        break;
                    }
                }
                if (mediaItemInDatabase == null) {
                    if (sourceUri != null)
                        mediaItemInDatabase = UFS.currentLocation().apiGetSingleMediaItemByUri(context, sourceUri);
                }
                if (mediaItemInDatabase != null) { // we have got a MediaItem that corresponds to the provided MediaFileUri or RawMediaFileUri
                    if (requestedTransferAction.isCopy()) {
                        CopyMoveDBItemsIF params = new CopyMoveDBItemsIF(targetId, mediaItemInDatabase);
                        UFS.currentLocation().apiActionCopyMediaItems(context,params);
                    } else {
                        CopyMoveDBItemsIF params = new CopyMoveDBItemsIF(targetId, mediaItemInDatabase);
                        UFS.currentLocation().apiActionMoveMediaItems(context,params);
                    }
                    // For an existing item a move counts as a deleted source and a copy does not;
                    // no file is deleted here.
                    mediaImportData.setMediaDeletedAfterImport(requestedTransferAction.isMove());
                } else {
                    // Finding the real source uri and setting it for later copying of media files to app location
                    try {
                        // Resolving the real path can throw; the fallback keeps the content Uri as
                        // the real source so MoveImportToApp still has a value.
                        mediaImportData.setRealSourcePathUri(Uri.parse(FilePath.getRealPath(context, mediaImportData.getMediaFileUri())));
                    } catch (Exception e) {
                        mediaImportData.setRealSourcePathUri(mediaImportData.getMediaFileUri());
                        GAT.SendExceptionEvent(e);
                    }
                    // Importing the media item into the application storage
                    mediaItemInDatabase = MoveImportToApp(context,mediaImportData, requestedTransferAction,execServicesForAddingMediaItems);
                }

                // Good or Bad Import
                if (mediaItemInDatabase == null || mediaItemInDatabase.isMediaFileNull()) {
                    // A record without a media file counts both as no-media-file and as a general
                    // failure; a null record counts only as a failure.
                    if(mediaItemInDatabase != null && mediaItemInDatabase.isMediaFileNull()){
                        importFailNoMediaFile++;
                    }
                    importFail++;
                    ImportResult.failedItemCount++;
                    String trlabel = importTypeSingle;
                    if (size != 1) trlabel = importTypeMultiple;
                    if (sourceUri != null) {
                        GAT.SendExceptionEvent(new Exception(CHANNEL_DIRECT_IMPORT + " " + trlabel + " " + cantImportUriErrorText + " " + sourceUri));
                    } else {
                        GAT.SendExceptionEvent(new Exception(CHANNEL_DIRECT_IMPORT + " " + trlabel + " " + cantImportUriErrorText + " " + cantImportUriErrorNullUri));
                    }
                } else {
                    // Only the first successful id is kept; every success also raises
                    // reallyTransferredMediaItems and the ImportResult tally.
                    firstMediaImportId = firstMediaImportId == -1 ? mediaItemInDatabase.getId() : firstMediaImportId;
                    reallyTransferredMediaItems++;
                    // Import Result -->
                    ImportResult.successfulItemCount++;
                    if(mediaImportData.getMediaDeletedAfterImport())
                        ImportResult.deletedSourceFilesCount++;
                    // <-- Import Result
                    successfulMediaImports.add(mediaItemInDatabase);
                    // Tracks the item as a video or as a single add, using the label of the target
                    // folder.
                    addGATEvent(labelToTrackAction, mediaImportData.getMediaType());
                }
            }

            // New items are announced through the progress handler's thread. If posting throws,
            // each item is announced directly on this thread instead, stopping at the first item
            // that fails.
            if (galleryActivity != null) {
                try {
                    ProgressTrackerDialog.getProgressHandler().post(() -> {
                        for (MediaItem mediaItem : successfulMediaImports) {
                            galleryActivity.notifyNewMediaItem(mediaItem);
                        }
                    });
                } catch (Exception e) {
                    GAT.SendExceptionEvent(e);
                    for (MediaItem mediaItem : successfulMediaImports) {
                        try {
                            galleryActivity.notifyNewMediaItem(mediaItem);
                        } catch (Exception e2) {
                            GAT.SendExceptionEvent(e2);
                            break;
                        }
                    }
                }

                ProgressTrackerDialog.dismissProgress();
            }
            // A run counts as partial when fewer items succeeded than the sorted size; for example
            // 2 successes out of 3 show a dialog with importFail of 1 and a size of 3.
            boolean isAllItemsImported = true;
            if (reallyTransferredMediaItems < size) {
                if(galleryActivity != null) {
                    // The size is copied into a final local for use in the posted lambda.
                    final int finalSize = size;
                    isAllItemsImported = false;
                    galleryActivity.runOnUiThread(() -> {
                        String title = context.getString(R.string.import_not_all_items_imported_title);
                        String text;
                        if (finalSize > 1) {
                            text = String.format(context.getString(R.string.import_not_all_items_imported_text_multiple), importFail, finalSize);
                        } else {
                            text = String.format(context.getString(R.string.import_not_all_items_imported_text_single), importFail, finalSize);
                        }
                        // The storage-access hint is added only when every item failed for lack of
                        // a media file, the feature is enabled and the API level is 30 or higher.
                        if ((finalSize == importFailNoMediaFile) && AppConfig.isEnabled(AppFeature.ReRequestGrantAccessToScopedStorageInternalRootIfNoFilesCanBeCreated) && Build.VERSION.SDK_INT >= 30) {
                            text += "\n\n" + UFS.thisDevice().getInfoTextForGrantingAccessToPicturesDirectory(context) + " " + context.getString(R.string.text_please_restart_the_app);
                            UFS.invalidateDefaultRootUriPermissionToForceRequestToGrantAccess(context);
                        }
                        MaterialDialog activityMaterialDialog =
                                new MaterialDialog.Builder(context)
                                        .title(title)
                                        .content(text)
                                        .positiveText(R.string.button_text_ok)
                                        .onPositive((materialDialog1, dialogAction) -> galleryActivity.refreshAdapter())
                                        .build();
                        try {
                            activityMaterialDialog.show();
                        } catch (Exception e) {
                            GAT.SendExceptionEvent(e);
                        }
                    });
                }
            }

            // Set before ShowTransferredItemsMessage, which shows nothing without a folder; the
            // snackbar runs only when every item was imported, and EndImport clears the folder
            // again in both cases.
            mediaFolderToTransferTo = targetMediaFolder;
            // show transferred items message snackbar with folder jump button
            if(isAllItemsImported && galleryActivity != null)
                ShowTransferredItemsMessage(galleryActivity, galleryActivity.GetFragmentRecyclerView(), requestedTransferAction);
            EndImport();
            if (galleryActivity != null) {
                // Releases the orientation lock that was set when the progress dialog appeared.
                galleryActivity.setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(context));
            }
        }).start();
    }

    public static void HandleShareSingleDialog(Context context, Activity activity, Intent intent,TransferAction transferAction,ExecServicesForAddingMediaItems execServicesForAddingMediaItems){
        // A single share carries one Parcelable in EXTRA_STREAM; a null value still becomes a
        // one-element list.
        Uri mediaFileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        ArrayList<Uri> mediaItemsUris = new ArrayList<>();
        mediaItemsUris.add(mediaFileUri);
        HandleShareDialog(context, activity, intent, mediaItemsUris,transferAction,execServicesForAddingMediaItems);
    }

    public static void HandleShareMultipleDialog(Context context, Activity activity, Intent intent,TransferAction transferAction,ExecServicesForAddingMediaItems execServicesForAddingMediaItems){
        // A null list makes HandleShareDialog return without doing anything.
        ArrayList<Uri> mediaFilesSharedUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        HandleShareDialog(context, activity, intent, mediaFilesSharedUris,transferAction,execServicesForAddingMediaItems);
    }

    /**
     * Returns if any argument or the list is null. It locks the orientation, asks for persistable
     * access to each Uri and shows the move, copy or cancel dialog naming the chosen share folder.
     * With SkipOnNewFolder set, it imports at once using transferAction from the new-folder
     * dialog. The first-share milestone needs a saved chooser that came from external sharing.
     */
    public static void HandleShareDialog(Context context, Activity activity, Intent intent, ArrayList<Uri> uris,TransferAction transferAction,ExecServicesForAddingMediaItems execServicesForAddingMediaItems){
        if(context == null || activity == null || intent == null || uris == null) return;

        // lock current orientation
        activity.setRequestedOrientation(14);
        // Set from the list size, so the analytics label below is single only for exactly one Uri.
        toBeImportedMediaItems = uris.size();

        // Persistable RW permissions
        for (Uri uri : uris) {
            ApiShared.TryToObtainPersistableRWPermissionsToUri(context, uri);
        }

        // The extra is put on the intent by the folder-pick callback while the new-folder dialog
        // is in charge.
        boolean skipQuestions = intent.getBooleanExtra("SkipOnNewFolder", false);

        String title = context.getString(R.string.import_title_base);
        String content = "";
        // destinationFolderIdShareName must already be set, which the folder-pick callback does
        // before calling here.
        content += getContentString(context, destinationFolderIdShareName, uris.size());
        MaterialDialog activityMaterialDialog =
                new MaterialDialog.Builder(activity)
                        .title(title)
                        .content(content)
                        .cancelable(false)
                        .positiveText(R.string.transfer_dialog_positive_button_move)
                        .negativeText(R.string.transfer_dialog_negative_button_copy)
                        .neutralText(R.string.transfer_dialog_neutral_button_cancel)
                        .onPositive((materialDialog1, dialogAction) -> ShareMediaItemsIntoFolder(context,activity, uris, TransferAction.Move,execServicesForAddingMediaItems))
                        .onNegative((materialDialog12, dialogAction) -> ShareMediaItemsIntoFolder(context,activity, uris, TransferAction.Copy,execServicesForAddingMediaItems))
                        .onNeutral((materialDialog13, dialogAction) -> activity.setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(context)))
                        .build();

        if(!skipQuestions) {
            try {
                activityMaterialDialog.show();
            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
            }
        }else
            ShareMediaItemsIntoFolder(context,activity,uris,transferAction,execServicesForAddingMediaItems);

        // Runs whether or not the dialog was shown, right after it.
        CheckForLocationPermission(activity);
        if(toBeImportedMediaItems == 1)
            GAT.sendEvent(GAT.CAT_Image, "ShareSingle", "" + toBeImportedMediaItems);
        else
            GAT.sendEvent(GAT.CAT_Image, "ShareMulti",String.valueOf(toBeImportedMediaItems));
        // The milestone is set once and only for shares coming from outside the app through the
        // saved chooser.
        if (!AppConfig.isReached(BehaviourMilestone.FirstMediaImportBySharingThemToTheApp) && savedFolderActivityWhereUserInitiatedImport != null && savedFolderActivityWhereUserInitiatedImport.IsFromExternalSharing()) {
            GAT.sendEvent(GAT.CAT_Image, "ShareFirst");
            AppConfig.setIsReached(BehaviourMilestone.FirstMediaImportBySharingThemToTheApp);
        }
    }

    /**
     * Like the direct import, but the target is destinationFolderIdShare and progress updates are
     * posted to the UI thread, counting 1 to n. Successes whose source was not deleted are
     * collected. On API 30 and up, if MoveImportToApp flagged a pending delete request, a
     * MediaStore delete request is started for those Uris, and once it has started the success
     * message and EndImport are skipped here.
     */
    private static void ShareMediaItemsIntoFolder(Context context, Activity activity, ArrayList<Uri> mediaFilesSharedUris, TransferAction requestedTransferAction,ExecServicesForAddingMediaItems execServicesForAddingMediaItems) {

        if(context == null || activity == null || mediaFilesSharedUris == null || mediaFilesSharedUris.isEmpty()) return;

        // Init Result
        ImportResult.Initialize();
        // The target id comes from the static set by the folder-pick callback, so that callback
        // must have run first.
        ImportResult.requestedItemCount = mediaFilesSharedUris.size();
        ImportResult.requestedTargetFolderID = destinationFolderIdShare;
        ImportResult.requestedTransferAction = requestedTransferAction;

        // Locks the orientation again for the import phase; the cancel button of the dialog is the
        // only place that released it before.
        activity.setRequestedOrientation(14);

        ProgressTrackerDialog.attachProgress(activity);
        ProgressTrackerDialog.getProgressInstance().setMax(mediaFilesSharedUris.size());
        ProgressTrackerDialog.getProgressInstance().show();

        new Thread(() -> {
            int counter;
            // Null Uris are dropped by the sort, so the null checks on each entry below never see
            // a null element from it.
            ArrayList<UriWithDate> mediaUrisSortedByDateTaken = sortMediaUriByDateTaken(context, mediaFilesSharedUris);
            counter = 0;
            long firstMediaImportId = -1;
            ArrayList<Uri> importedSourceUrisNotDeleted = new ArrayList<>();
            for (UriWithDate mediaUriWithDateTaken : mediaUrisSortedByDateTaken) {
                // Counter is raised before the post, so each posted update carries its own final
                // copy: 1, 2, and so on up to n.
                counter++;
                final int progress = counter;
                activity.runOnUiThread(()-> {
                    try {
                        ProgressTrackerDialog.getProgressInstance().setProgress(progress);
                    } catch (Exception e) {
                        GAT.SendExceptionEvent(e);
                    }
                });
                // Target file/directory
                Uri sourceUri = null;
                MediaItem mediaItemInDatabase = null;
                MediaImportData mediaImportData = null;
                if(mediaUriWithDateTaken != null) {
                    mediaImportData = new MediaImportData();
                    sourceUri = mediaUriWithDateTaken.uri;
                    mediaImportData.setMediaFileUriAndRawMediaFileUri(sourceUri);
                    mediaImportData.setDateTaken(Math.max(0L, mediaUriWithDateTaken.dateInMilliseconds));
                    mediaImportData.setDestinationFolderId(destinationFolderIdShare);
                    mediaImportData.setRunMotionPhotoRecognitionAsynchronouslyASAP();
                    mediaImportData.setRunTextRecognitionAsynchronouslyASAP();
                    mediaImportData.setRunReverseGeoCodingAsynchronouslyASAP();
                    // Checks the app's own recent shares first; a matching key with a null id
                    // leaves the item to the lookup by Uri.
                    for (Uri uri : Exporter.lastSharedMediaItems.keySet()) {
                        if (sourceUri.equals(uri)) {
                            Long mediaItemIdInDatabase = Exporter.lastSharedMediaItems.get(sourceUri);
                            if (mediaItemIdInDatabase != null) {
                                ExistingDBItemIF params = new ExistingDBItemIF(mediaItemIdInDatabase);
                                mediaItemInDatabase = UFS.currentLocation().apiGetSingleMediaItem(context, params);
                            }
                            break;
                        }
                    }
                    if (mediaItemInDatabase == null) {
                        mediaItemInDatabase = UFS.currentLocation().apiGetSingleMediaItemByUri(context, sourceUri);
                    }
                    if (mediaItemInDatabase != null) { // we have got a MediaItem that corresponds to the provided MediaFileUri or RawMediaFileUri
                        if (requestedTransferAction.isCopy()) {
                            CopyMoveDBItemsIF params = new CopyMoveDBItemsIF(destinationFolderIdShare, mediaItemInDatabase);
                            UFS.currentLocation().apiActionCopyMediaItems(context,params);
                        } else {
                            CopyMoveDBItemsIF params = new CopyMoveDBItemsIF(destinationFolderIdShare, mediaItemInDatabase);
                            UFS.currentLocation().apiActionMoveMediaItems(context,params);
                        }
                        // For an existing item the source counts as deleted only for a move; no
                        // file is removed here.
                        mediaImportData.setMediaDeletedAfterImport(requestedTransferAction.isMove());
                    } else {
                        try {
                            mediaImportData.setRealSourcePathUri(Uri.parse(FilePath.getRealPath(context, mediaImportData.getMediaFileUri())));
                        } catch (Exception e) {
                            mediaImportData.setRealSourcePathUri(mediaImportData.getMediaFileUri());
                            GAT.SendExceptionEvent(e);
                        }
                        // Import
                        mediaItemInDatabase = MoveImportToApp(context,mediaImportData, requestedTransferAction,execServicesForAddingMediaItems);
                    }
                }
                // Based on the sorted size, so a multi-Uri share where all but one Uri were null
                // still reports as single.
                String trlabel = importTypeSingle;
                if (mediaUrisSortedByDateTaken.size() != 1)
                    trlabel = importTypeMultiple;

                // Good and Bad Import
                if(mediaItemInDatabase == null || mediaItemInDatabase.isMediaFileNull()) {
                    // Same tally as the direct import: a record without a media file raises both
                    // counters, a null record only importFail.
                    if(mediaItemInDatabase != null && mediaItemInDatabase.isMediaFileNull()){
                        importFailNoMediaFile++;
                    }
                    importFail++;
                    ImportResult.failedItemCount++;
                    if (mediaUriWithDateTaken != null) {
                        GAT.SendExceptionEvent(new Exception(CHANNEL_SHARE + " " + trlabel + " " + cantImportUriErrorText + " " + sourceUri));
                    } else {
                        GAT.SendExceptionEvent(new Exception(CHANNEL_SHARE + " " + trlabel + " " + cantImportUriErrorText + " " + cantImportUriErrorNullUri));
                    }
                } else {
                    firstMediaImportId = firstMediaImportId == -1? mediaItemInDatabase.getId():firstMediaImportId;
                    reallyTransferredMediaItems++;
                    // Import Result -->
                    ImportResult.successfulItemCount++;
                    // Successes whose source stays in place are collected; after the loop they are
                    // the Uris handed to the MediaStore delete request.
                    if(mediaImportData.getMediaDeletedAfterImport())
                        ImportResult.deletedSourceFilesCount++;
                    // <-- Import Result
                    if(!mediaImportData.getMediaDeletedAfterImport())
                        importedSourceUrisNotDeleted.add(sourceUri);
                    // Uses the label of the share destination folder for the analytics event.
                    addGATEvent(destinationFolderIdShareLabel, mediaImportData.getMediaType());
                }
            }

            // If a delete request is pending, try removing the original URIs of the imported items using the MediaStore delete request
            if (Build.VERSION.SDK_INT >= 30 && ImportResult.pendingDeleteRequestToBeStarted && MediaStoreHelper.StartMediaStoreDeleteRequest(context, activity, importedSourceUrisNotDeleted))
                PendingDeleteRequestStartedForImportResult();

            // Refreshes the saved chooser and, if it is a different FolderActivity, the calling
            // one too, so both show the new item counts; when posting fails, both are refreshed
            // directly instead.
            try {
                ProgressTrackerDialog.getProgressHandler().post(() -> {
                    if(savedFolderActivityWhereUserInitiatedImport != null) {
                        savedFolderActivityWhereUserInitiatedImport.notifyFolderAdapterDatasetChanged();
                    }
                    // also refresh the calling activity if it differs
                    if(activity instanceof FolderActivity && activity != savedFolderActivityWhereUserInitiatedImport) {
                        ((FolderActivity) activity).notifyFolderAdapterDatasetChanged();
                    }
                });
            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
                try {
                    if(savedFolderActivityWhereUserInitiatedImport != null) {
                        savedFolderActivityWhereUserInitiatedImport.notifyFolderAdapterDatasetChanged();
                    }
                    if(activity instanceof FolderActivity && activity != savedFolderActivityWhereUserInitiatedImport) {
                        ((FolderActivity) activity).notifyFolderAdapterDatasetChanged();
                    }
                } catch (Exception e2) {
                    GAT.SendExceptionEvent(e2);
                }
            }
            // The progress dialog is dismissed on this background thread after the refresh has
            // been posted.
            ProgressTrackerDialog.dismissProgress();

            // launch Message only if no Media Delete Request is pending
            if (!ImportResult.pendingDeleteRequestStarted) {
                // Runs on this background thread; only EndImport, which touches the chooser's
                // action bar, is posted to the UI thread.
                ShowImportedSuccessMessageForImportResult(context, activity);
                // EndImport resets the folder screen's action bar, which only its UI thread may touch
                activity.runOnUiThread(Importer::EndImport);
            }

            // Releases the orientation lock with the value Utils computes for the context.
            activity.setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(context));
        }).start();
    }

    /**
     * Asks at most once: only on API 29 and up, only while the stored flag is unset and only if
     * ACCESS_MEDIA_LOCATION is not yet granted. Both buttons set the flag, so a refusal is never
     * asked again.
     */
    static void CheckForLocationPermission(Activity activity) {
        if (activity != null && !AppPreferences.getInstance(activity.getApplicationContext()).getBool("MEDIA_LOCATION_PERMISSION_REQUESTED", false) && Build.VERSION.SDK_INT >= 29) {
            // The permission set to request comes from ApiShared and is requested only if the user
            // agrees.
            final String[] MEDIA_AND_MEDIA_LOCATION_PERMISSIONS = ApiShared.getMediaAndMediaLocationPermission();
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_MEDIA_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                MaterialDialog materialDialog =
                        new MaterialDialog.Builder(activity)
                                .title(R.string.import_media_location_permission_title)
                                .content(R.string.import_media_location_permission_text)
                                .positiveText(R.string.import_media_location_permission_positive)
                                .negativeText(R.string.import_media_location_permission_negative)
                                .cancelable(false)
                                .onPositive((dialog, which) -> {
                                    // The flag is stored right after the request is started,
                                    // without waiting for the user's answer in the system prompt.
                                    activity.requestPermissions(MEDIA_AND_MEDIA_LOCATION_PERMISSIONS, 555);
                                    AppPreferences.getInstance(activity.getApplicationContext()).putBool("MEDIA_LOCATION_PERMISSION_REQUESTED", true);
                                })
                                .onNegative((dialog, which) -> AppPreferences.getInstance(activity.getApplicationContext()).putBool("MEDIA_LOCATION_PERMISSION_REQUESTED", true))
                                .build();
                try {
                    materialDialog.show();
                } catch (Exception e) {
                    GAT.SendExceptionEvent(e);
                }
            }
        }
    }

    /**
     * Picks the wording from ImportResult. If the delete request went through all three stages,
     * its result decides Move or Copy. Otherwise Copy wins when a copy was requested or no source
     * was deleted; for example, a move of 3 items with 0 deleted sources reads as a copy. The
     * snackbar goes to the saved chooser, else to a calling FolderActivity. After a search import
     * the activity is finished with a result.
     */
    public static void ShowImportedSuccessMessageForImportResult(Context context, Activity activity){
        int successfulItemCount = ImportResult.successfulItemCount;

        // The folder id is narrowed to int before the lookup.
        int folderId = (int)ImportResult.requestedTargetFolderID;

        TransferAction action;
        if(ImportResult.pendingDeleteRequestToBeStarted && ImportResult.pendingDeleteRequestStarted && ImportResult.pendingDeleteRequestFinished)
            action = ImportResult.pendingDeleteRequestResult ? TransferAction.Move : TransferAction.Copy;
        else {
            if((ImportResult.requestedTransferAction != null && ImportResult.requestedTransferAction.isCopy()) || ImportResult.deletedSourceFilesCount == 0)
                action = TransferAction.Copy;
            else
                action = TransferAction.Move;
        }
        // A missing folder skips the whole message, and the search flag then stays set for the
        // next run.
        MediaFolder targetFolder = UFS.currentLocation().apiGetFolder(activity,folderId);

        if(targetFolder != null) {
            // The count is the number of successful items, not the number requested.
            String itemsTransferredMessage = targetFolder.getMessageItemsTransferredToFolder(context,successfulItemCount,action);
            // Show Snackbar
            if(savedFolderActivityWhereUserInitiatedImport != null){
                savedFolderActivityWhereUserInitiatedImport.showFolderRelatedResponsiveSnackbarWithFolderOpenButton(itemsTransferredMessage,targetFolder);
            }else if(activity instanceof FolderActivity){
                ((FolderActivity)activity).showFolderRelatedResponsiveSnackbarWithFolderOpenButton(itemsTransferredMessage,targetFolder);
            }

            // The flag is cleared before finishing so a later import does not finish its activity
            // again.
            if(isImportFromSearch){
                SetIsImportFromSearch(false);
                // A SearchActivity is finished directly with result code 10. Other activities are
                // finished on the UI thread with -1, the value of Activity.RESULT_OK.
                if(activity instanceof SearchActivity)
                    PassImportedSuccessMessageForImportResultToFolderChooserActivityAndFinishIt(activity,10,itemsTransferredMessage,targetFolder);
                else
                    activity.runOnUiThread(()-> PassImportedSuccessMessageForImportResultToFolderChooserActivityAndFinishIt(activity,-1,itemsTransferredMessage,targetFolder));
            }
        }
    }

    /**
     * The extras use the same moveMessage and mediaFolderId keys that TransferMediaItems writes to
     * preferences, so a receiver can read both sources the same way.
     */
    private static void PassImportedSuccessMessageForImportResultToFolderChooserActivityAndFinishIt(Activity activity,int intentCountWhenClicked,String itemsTransferredInFolderMessage,MediaFolder targetFolder){
        Intent output = new Intent();
        output.putExtra("moveMessage",itemsTransferredInFolderMessage);
        output.putExtra("mediaFolderId",targetFolder.getId());
        activity.setResult(intentCountWhenClicked,output);
        activity.finish();
    }

    /**
     * Uses the current location; the overload below takes the location explicitly.
     */
    public static MediaItem MoveImportToApp(Context context, MediaImportData mediaImportData, TransferAction requestedTransferAction,ExecServicesForAddingMediaItems execServicesForAddingMediaItems) {
        return MoveImportToApp(UFS.currentLocation(),context, mediaImportData,requestedTransferAction,execServicesForAddingMediaItems);
    }

    /**
     * Normalizes the real source Uri, tags external shares with the referrer and adds the item
     * through AddMediaItem. Errors from AddMediaItem are caught, recorded in the static error
     * fields and turned into a null result. For a Move with a media file present it then tries, in
     * turn, MediaStore removal, direct file deletion and MediaStore removal by path, each only if
     * nothing earlier succeeded. If all of these fail, on API 30 and up with a saved chooser, it
     * flags a pending delete request for the caller.
     */
    public static MediaItem MoveImportToApp(Location location, Context context, MediaImportData mediaImportData, TransferAction requestedTransferAction,ExecServicesForAddingMediaItems execServicesForAddingMediaItems) {
        if (context == null || mediaImportData == null) {
            GAT.SendExceptionEvent(new Exception("Got null value: context=" + context + ", mediaImportData=" + mediaImportData));
            return null;
        }

        MediaItem mediaItem = null;

        ContentResolver contentResolver = context.getContentResolver();
        // The media file Uri is the one kept for permission checks and deletion; the real source
        // Uri below is kept separately.
        Uri sourceUri = mediaImportData.getMediaFileUri();
        if (contentResolver == null || sourceUri == null) {
            GAT.SendExceptionEvent(new Exception("Detected null value: contentResolver=" + contentResolver + ", sourceUri=" + sourceUri));
            return null;
        }

        //******************
        // Checking Source Uri
        //******************

        Uri sourceUriFromMediaStore = mediaImportData.getRealSourcePathUri();
        // Without a resolved real path, the media file Uri is used as the real source.
        if(sourceUriFromMediaStore == null) sourceUriFromMediaStore = sourceUri;
        else {
            String sourceUriFromMediaStoreString = sourceUriFromMediaStore.toString();
            // For these kinds of URIs the raw media file URI is used instead
            if(sourceUriFromMediaStoreString.contains("/document/acc") || sourceUriFromMediaStoreString.contains("/mediakey") || sourceUriFromMediaStoreString.contains(".legacy") || sourceUriFromMediaStoreString.contains("gmail-ls")) {
                // For Uris carrying one of the listed markers, the raw media file Uri replaces the
                // resolved path, and both stored Uris are reset to it.
                sourceUriFromMediaStore = mediaImportData.getRawMediaFileUri();
                mediaImportData.setMediaFileUriAndRawMediaFileUri(sourceUriFromMediaStore);
            }
            if(Utils.ContainsUnEncodedSpecialCharacters(sourceUriFromMediaStore.toString())){
                // Unencoded special characters are encoded so that Uri.parse keeps the whole path.
                sourceUriFromMediaStore = Uri.parse(Utils.EncodeSpecialCharactersIfPresent(sourceUriFromMediaStore.toString()));
            }
            if(!sourceUriFromMediaStore.toString().contains("://")) sourceUriFromMediaStore = Uri.parse("file://" + sourceUriFromMediaStore);
        }
        // Stored back so that AddMediaItem reads the normalized Uri when it resolves the mime
        // type.
        mediaImportData.setRealSourcePathUri(sourceUriFromMediaStore);

        // Only untagged items shared from outside through the saved chooser are tagged; a referrer
        // lookup that throws is reported and leaves the item untagged.
        if(mediaImportData.getFlagImported() == -1 && savedFolderActivityWhereUserInitiatedImport != null && savedFolderActivityWhereUserInitiatedImport.IsFromExternalSharing()) {
            Uri referrer = null;
            try {
                referrer = savedFolderActivityWhereUserInitiatedImport.getReferrer();
            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
            }
            if (referrer != null) {
                // The flag value and the referrer string are stored on the import data before
                // AddMediaItem creates the record.
                mediaImportData.setFlagImported(8);
                mediaImportData.setImportSource(referrer.toString());
            }
        }

        //******************
        // Adding new record to Database
        //******************
        try {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; both
            // catches return null, which the callers count as a failure.
            mediaItem = AddMediaItem(context, mediaImportData,execServicesForAddingMediaItems);
        } catch (OutOfMemoryError e) {
            UnpredictedErrorCount++;
            importFailReason = context.getString(R.string.import_extra_error_out_of_memory);
            return null;
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
            try {
                // The target folder's relative path is looked up only for the report; a failure in
                // this lookup is reported too and does not change the null result.
                MediaFolder targetFolder = location.apiGetFolder(context,mediaImportData.getDestinationFolderId());
                String sourceUriText = targetFolder != null? targetFolder.getRelativePath().toString() : "";
                GAT.SendExceptionEvent(new Exception("Failed importing " + sourceUriFromMediaStore + " into folder " + sourceUriText));
            } catch (Exception e2) {
                GAT.SendExceptionEvent(e2);
            }
            UnpredictedErrorCount++;
            importFailReason = context.getString(R.string.import_extra_error_source_file);
            return null;
        }

        //******************
        // Deleting the source media file after a move
        //******************

        if (mediaItem != null && !mediaItem.isMediaFileNull()) {
            // Deletion happens only for a move and only when the item has a media file; a copy
            // leaves the source alone.
            if (requestedTransferAction.isMove()) {
                // Waits for any pending thumbnail work so the source is not removed while it is
                // still running.
                if(mediaImportData.thumbnailResultUriFuture != null)
                    mediaImportData.thumbnailResultUriFuture.join();

                // Both flags start true, so below API 30 the direct file deletions are always
                // tried.
                boolean mediaItemIsDeletable = true;
                boolean sourceUriFromMediaStoreIsDeletable = true;
                boolean isMediaItemIsDeleted = false;

                // - Checking if media file is deletable

                if(Build.VERSION.SDK_INT >= 30) {
                    // Outside a binder call these return this process's own pid and uid, so the
                    // check asks whether the app itself holds write access to the Uri.
                    try{

                        int callingPid = Binder.getCallingPid();
                        int callingUid = Binder.getCallingUid();
                        int code = context.checkUriPermission(sourceUri, callingPid, callingUid, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        // An exception from the check leaves the flag true.
                        mediaItemIsDeletable = code == PackageManager.PERMISSION_GRANTED;

                    }catch(Exception e){
                    }

                    // The same check for the normalized real source Uri, used by the first direct
                    // deletion below.
                    try{

                        int callingPid = Binder.getCallingPid();
                        int callingUid = Binder.getCallingUid();
                        int code = context.checkUriPermission(sourceUriFromMediaStore, callingPid, callingUid, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        sourceUriFromMediaStoreIsDeletable = code == PackageManager.PERMISSION_GRANTED;

                    }catch(Exception e){
                    }
                }

                // - Trying to remove old media file from MediaStore using URI (source and sourceUriFromMediaStore)

                try {
                    // Each step is wrapped so that an exception just leaves the item undeleted and
                    // the next step is tried.
                    isMediaItemIsDeleted = MediaStoreHelper.RemoveMediaFileFromMediaStoreDirect(context,sourceUri);
                } catch(Exception ignore){}

                // Second attempt: resolve the MediaStore Uri for the source, and remove through it
                // when one is found.
                if(!isMediaItemIsDeleted){
                    try {
                        // A null MediaStore Uri skips this attempt.
                        Uri mediaStoreUri = MediaStoreHelper.GetMediaStoreUri(context,sourceUri);
                        if(mediaStoreUri != null) isMediaItemIsDeleted = MediaStoreHelper.RemoveMediaFileFromMediaStoreDirect(context,mediaStoreUri);
                    } catch(Exception ignore){}
                }

                // - Trying to delete the source files directly

                try{if(!isMediaItemIsDeleted && sourceUriFromMediaStoreIsDeletable) isMediaItemIsDeleted = FileHelper.TryDeleteByUri(context,sourceUriFromMediaStore);} catch(Exception e){}

                // The file deletions need the write permission checked above; only the last
                // MediaStore step below runs without it.
                try{if(!isMediaItemIsDeleted && mediaItemIsDeletable) isMediaItemIsDeleted = FileHelper.TryDeleteByUri(context,sourceUri);} catch(Exception e){}

                // - Trying to remove old media file from MediaStore using File path

                try{if(!isMediaItemIsDeleted) isMediaItemIsDeleted = MediaStoreHelper.RemoveMediaFileFromMediaStoreIndirect(context,sourceUriFromMediaStore);} catch(Exception e){}

                // Scheduling a MediaStore delete request if nothing could be deleted

                if (!isMediaItemIsDeleted && Build.VERSION.SDK_INT >= 30 && savedFolderActivityWhereUserInitiatedImport != null)
                    PendingDeleteRequestToBeStartedForImportResult();

                // Records whether the source is gone; the loops use it to count deleted sources
                // and to collect Uris for the delete request.
                mediaImportData.setMediaDeletedAfterImport(isMediaItemIsDeleted);
            }
        }

        return mediaItem;
    }

    /**
     * Copies the locally produced thumbnail into the item's storage, deletes the local file and
     * clears thumbnailUri; a destination that could not be resolved is passed on as null.
     */
    private static void copyLocalThumbnailFileToLocationAndDeleteLocalFile(Context context, MediaImportData mediaImportData,Uri localThumbnailFileToBeImported,Uri destinationUri){
        UFS.copyFileAndLetOSSetLastModifiedDate(context,localThumbnailFileToBeImported, destinationUri, null);
        FileHelper.TryDeleteByUri(context, localThumbnailFileToBeImported);
        mediaImportData.setThumbnailUri(null);
    }

    /**
     * Uses the current location; the overload below takes the location explicitly.
     */
    public static MediaItem AddMediaItem(Context context, MediaImportData mediaImportData,ExecServicesForAddingMediaItems execServicesForAddingMediaItems) {
        return AddMediaItem(UFS.currentLocation(),context,mediaImportData,execServicesForAddingMediaItems);
    }

    /**
     * Returns null for a null context or import data. It fills in the mime and media type,
     * pre-creates the record and empty files, arranges the thumbnail, copies the media file to its
     * stored Uri and finalizes the record. It then starts the optional analyses. A missing media
     * file returns the pre-created item after scheduling its deletion; a missing destination or
     * source Uri, or a failed copy, schedules deletion and returns null.
     */
    public static MediaItem AddMediaItem(Location location,Context context, MediaImportData mediaImportData,ExecServicesForAddingMediaItems execServicesForAddingMediaItems) {
        if(context == null || mediaImportData == null)
            return null;

        // Required mimeType for: mediaImportData.setMediaType(UFS.getMediaTypeFromMimeType(mimeType));
        String mimeType = mediaImportData.getMimeType();
        // A missing mime type is treated like the unknown placeholder so that both cases are
        // resolved from the real source below.
        if(mimeType == null) mimeType = "unknown/mime";
        if(mimeType.equals("unknown/mime")){
            try {
                // If this throws, mimeType keeps the placeholder and that value is stored.
                mimeType = UFS.getMimeTypeOfUri(context, mediaImportData.getRealSourcePathUri());
            }catch(Exception e){
                GAT.SendExceptionEvent(e);
            }
            mediaImportData.setMimeType(mimeType);
        }

        // The media type is derived from the mime type only when none was set.
        if(MediaType.isUnknown(mediaImportData.getMediaType())) {
            mediaImportData.setMediaType(UFS.getMediaTypeFromMimeType(mimeType));
        }

        // Adding record to database and creating directories
        MediaItem mediaItem = location.apiActionCreateMediaItemStep1PreCreateDBItemAndEmptyFiles(context,mediaImportData);

        // A null result from step 1 skips everything and is returned as null.
        if(mediaItem != null) {

            // Set only when no thumbnail is supplied, so a thumbnail is generated after step 2.
            boolean generateThumbnailAfterCreation = false;

            // Thumbnail handling and the first-import milestone run only when the pre-created item
            // has a media file.
            if (!mediaItem.isMediaFileNull()) {

                // GAT FirstMediaImport (sub-event of Image-import)

                Utils.runAsync(()-> {
                    // Runs asynchronously, so the milestone is recorded without holding up the
                    // import.
                    if (!AppConfig.isReached(BehaviourMilestone.FirstMediaImport)) {
                        GAT.sendEvent(GAT.CAT_Image, "ImportFirst");
                        AppConfig.setIsReached(BehaviourMilestone.FirstMediaImport);
                    }
                });

                //######## Providing Thumbnail ########

                if (mediaImportData.thumbnailResultUriFuture != null) {
                    // When a future will deliver the thumbnail, its Uri is copied on the thumbnail
                    // executor once it completes, and exceptions are reported through
                    // exceptionally.
                    mediaImportData.thumbnailResultUriFuture.thenAcceptAsync((Uri uri) -> {
                        Uri destinationUri = null;
                        try {
                            destinationUri = mediaItem.getLinkedStoredFile(LinkedFileType.MediaThumbnail).getUriForStream();
                        } catch (Exception e) {
                            GAT.SendExceptionEvent(e);
                        }
                        // A destination that failed to resolve is still passed on as null.
                        copyLocalThumbnailFileToLocationAndDeleteLocalFile(context, mediaImportData, uri, destinationUri);

                    },execServicesForAddingMediaItems.execServiceForThumbnails).exceptionally((Throwable throwable) -> {
                        GAT.SendExceptionEvent((Exception)throwable);
                        return null;
                    });
                } else if (mediaImportData.getThumbnailUri() == null) {
                    // thumbnail gets generated once the media item is finalized
                    generateThumbnailAfterCreation = true;
                } else {
                    // With a thumbnail Uri already present, it is copied on the thumbnail executor
                    // right away.
                    Utils.runAsync(() -> {
                        Uri destinationUri = null;
                        try {
                            destinationUri = mediaItem.getLinkedStoredFile(LinkedFileType.MediaThumbnail).getUriForStream();
                        } catch (Exception e) {
                            GAT.SendExceptionEvent(e);
                        }
                        copyLocalThumbnailFileToLocationAndDeleteLocalFile(context, mediaImportData, mediaImportData.getThumbnailUri(), destinationUri);
                    },execServicesForAddingMediaItems.execServiceForThumbnails);
                }
            }

            //######## Media file ########

            if (mediaImportData.createNewFile()) {

                // The item is returned rather than null; the caller sees the missing media file
                // and counts it as a no-media-file failure, while deletion runs asynchronously.
                if(mediaItem.isMediaFileNull()) {
                    GAT.SendExceptionEvent(new Exception("Detected null as media file for media: , id=" + mediaItem.getId() + ", name=" + mediaItem.getName() + ", relativePath=" + (mediaItem.getRelativePath() == null? "null" : mediaItem.getRelativePath())));
                    DeleteMediaItemsIF params = new DeleteMediaItemsIF(mediaItem);
                    Utils.runAsync(()->UFS.currentLocation().apiActionDeleteMediaItems(context,params));
                    return mediaItem;
                }
                // The stored Uri that the media file is copied into.
                Uri destinationUri = mediaItem.getLinkedStoredFile(LinkedFileType.Media).getUriForStream();
                // A null destination or source returns null and deletes the pre-created record
                // asynchronously.
                if (destinationUri == null) {
                    GAT.SendExceptionEvent(new Exception("Detected null as media file Uri for media: , id=" + mediaItem.getId() + ", name=" + mediaItem.getName() + ", relativePath=" + (mediaItem.getRelativePath() == null? "null" : mediaItem.getRelativePath())));
                    DeleteMediaItemsIF params = new DeleteMediaItemsIF(mediaItem);
                    Utils.runAsync(()->UFS.currentLocation().apiActionDeleteMediaItems(context,params));
                    return null;
                }
                Uri sourceUri = mediaImportData.getRawMediaFileUri();
                if (sourceUri == null) {
                    GAT.SendExceptionEvent(new Exception("Detected null as rawMediaFileUri for media: , id=" + mediaItem.getId() + ", name=" + mediaItem.getName() + ", relativePath=" + (mediaItem.getRelativePath() == null? "null" : mediaItem.getRelativePath())));
                    DeleteMediaItemsIF params = new DeleteMediaItemsIF(mediaItem);
                    Utils.runAsync(()->UFS.currentLocation().apiActionDeleteMediaItems(context,params));
                    return null;
                }
                // When source and destination are the same Uri, the case is reported and the copy
                // is skipped, but the record is still finalized.
                if (sourceUri.equals(destinationUri)) {
                    GAT.SendExceptionEvent(new Exception("Detected identical rawMediaFileUri and mediaFileUriInLocation: , id=" +
                            mediaItem.getId() + ", name=" +
                            mediaItem.getName() + ", relativePath=" +
                            (mediaItem.getRelativePath() == null ? "null" : mediaItem.getRelativePath()) + ", mediaImportData.getRawMediaFileUri()=" +
                            sourceUri + ", mediaFileUriInLocation=" +
                            destinationUri));
                } else {
                    // The copy sets the destination's last-modified time to the date taken. If the
                    // copy fails, the record is deleted as on the other failure paths, and null is
                    // returned before step 2, so it is never finalized.
                    if (!UFS.copyFileAndExplicitlySetLastModifiedDate(context,sourceUri,destinationUri,mediaImportData.getDateTaken(),ProgressTrackerDialog.getInstance()).isSuccess) {
                        // Reported with the item's id, name, relative path and both Uris.
                        GAT.SendExceptionEvent(new Exception("Copying media file to location failed: , id=" +
                                mediaItem.getId() + ", name=" +
                                mediaItem.getName() + ", relativePath=" +
                                (mediaItem.getRelativePath() == null ? "null" : mediaItem.getRelativePath()) + ", mediaImportData.getRawMediaFileUri()=" +
                                sourceUri + ", mediaFileUriInLocation=" +
                                destinationUri));
                        // Deletion runs through the given location here, while the earlier failure
                        // paths use the current location.
                        DeleteMediaItemsIF params = new DeleteMediaItemsIF(mediaItem);
                        Utils.runAsync(()->location.apiActionDeleteMediaItems(context,params));
                        return null;
                    }
                }
            }

            //******************
            // Updating record in database
            //******************
            location.apiActionCreateMediaItemStep2FinalizeCreation(context, new ExistingDBItemIF(mediaItem.getId()));

            //******************
            // Generating new media thumbnail
            //******************
            if(generateThumbnailAfterCreation){
                // The future is kept on the import data; thumbnail generation for the finalized
                // item runs on the thumbnail executor.
                mediaImportData.thumbnailResultLocationFuture = Utils.runAsync(() -> location.apiActionGenerateMediaThumbnailAndFetchItsUri(context,mediaItem),execServicesForAddingMediaItems.execServiceForThumbnails);
            }

            //******************
            // Running asynchronously long lasting operations
            //******************

            if(AppConfig.isEnabled(AppFeature.ReverseGeocoding)) {
                // Each analysis needs three things: the feature enabled, the request flag on the
                // import data, and a matching item property, here valid coordinates.
                if (mediaImportData.runReverseGeoCoding()) {
                    MediaItem finalMediaItem = mediaItem;
                    if(finalMediaItem.hasValidGeoCoordinates()) {
                        // The work always runs on its own executor; when synchronous mode is
                        // requested the caller also blocks until it finishes.
                        CompletableFuture<Void> reverseGeocodingFuture = Utils.runAsync(() -> location.apiActionProcessImageForReverseGeocoding(context, finalMediaItem.getId(), mediaImportData.runReverseGeoCodingAsynchronouslyAsBackgroundProcess()), execServicesForAddingMediaItems.execServiceForReverseGeoCoding);
                        if (mediaImportData.runReverseGeoCodingSynchronously()) reverseGeocodingFuture.join();
                    }
                }
            }
            if(AppConfig.isEnabled(AppFeature.TextRecognition)) {
                if (mediaImportData.runTextRecognition()) {
                    MediaItem finalMediaItem = mediaItem;
                    // Text recognition is started only for images.
                    if(finalMediaItem.isImage()) {
                        // Blocks on the result only when the import data asks for synchronous text
                        // recognition.
                        CompletableFuture<Void> textRecognitionFuture = Utils.runAsync(() -> location.apiActionProcessImageForTextRecognition(context, finalMediaItem.getId(), mediaImportData.runTextRecognitionAsynchronouslyAsBackgroundProcess()), execServicesForAddingMediaItems.execServiceForTextRecognition);
                        if (mediaImportData.runTextRecognitionSynchronously()) textRecognitionFuture.join();
                    }
                }
            }
            if(AppConfig.isEnabled(AppFeature.MotionPhotoRecognition)) {
                if (mediaImportData.runMotionPhotoRecognition()) {
                    MediaItem finalMediaItem = mediaItem;
                    // Started only for items that could be motion photos.
                    if(finalMediaItem.couldPotentiallyBeMotionPhoto()) {
                        // A notifier is passed only when the context is a GalleryActivity;
                        // otherwise it is null.
                        MotionPhotoRecognizerHelper.MotionPhotoNotifier motionPhotoNotifier = (context instanceof GalleryActivity) ? (GalleryActivity) context : null;
                        CompletableFuture<Void> motionPhotoRecognitionFuture = Utils.runAsync(() -> location.apiActionProcessImageForMotionPhotoRecognition(context, finalMediaItem.getId(), motionPhotoNotifier, mediaImportData.runMotionPhotoRecognitionAsynchronouslyAsBackgroundProcess()), execServicesForAddingMediaItems.execServiceForMotionPhotoRecognition);
                        // Blocks on the result only when the import data asks for synchronous
                        // motion photo recognition.
                        if (mediaImportData.runMotionPhotoRecognitionSynchronously()) motionPhotoRecognitionFuture.join();
                    }
                }
            }
        }

        // May be null when step 1 returned nothing; otherwise this is the finalized item.
        return mediaItem;
    }

    /**
     * One item uses import_title_1 with the folder name; any other count fills import_title_n with
     * the count first and the name second, as in 4 and then the folder name.
     */
    private static String getContentString(final Context context, String folderName, int count){
        if(count == 1){
            return context.getString(R.string.import_title_1, folderName);
        }else{
            return String.format(context.getString(R.string.import_title_n), count, folderName);
        }
    }

    /**
     * Pairs a Uri with the date used for sorting, so each date is read only once.
     */
    private static class UriWithDate{
        public Uri uri;
        public long dateInMilliseconds;
        public UriWithDate(Uri uri,long date){
            this.uri = uri;
            this.dateInMilliseconds = date;
        }
    }

    /**
     * Returns a new list and never null: null or empty input gives an empty list, and null Uris
     * are skipped. The sort is ascending and stable, so dates 300, 100 and 200 come out as 100,
     * 200 and 300, with equal dates kept in input order.
     */
    private static ArrayList<UriWithDate> sortMediaUriByDateTaken(Context context, List<Uri> mediaUris) {
        ArrayList<UriWithDate> mediaUrisWithDateTaken = new ArrayList<>();
        if (mediaUris != null && !mediaUris.isEmpty()) {
            for (Uri mediaUri : mediaUris) {
                if (mediaUri != null) {
                    // The date is the date taken if available, else the last-modified date, as
                    // read by UFS.FileDate.
                    mediaUrisWithDateTaken.add(new UriWithDate(mediaUri,UFS.FileDate.getMediaDateTakenOrLastModified(context, mediaUri)));
                }
            }
            mediaUrisWithDateTaken.sort(Comparator.comparingLong(f -> f.dateInMilliseconds));
        }
        return mediaUrisWithDateTaken;
    }

    /**
     * Defaults the event category to the image category.
     */
    public static void addGATEvent(String label,int mediaType){
        addGATEvent(label,mediaType,GAT.CAT_Image);
    }

    /**
     * Video media types send the add-one-video action; all other types send the plain add-one
     * action.
     */
    public static void addGATEvent(String label,int mediaType,String category) {
        if(MediaType.isVideo(mediaType)){
            GAT.sendEvent(category, GAT.ACT_AddOneVideo, label);
        }else{
            GAT.sendEvent(category, GAT.ACT_AddOne, label);
        }
    }

    /**
     * Tally of one share or direct import run, reset by Initialize at the start of each run and
     * read by ShowImportedSuccessMessageForImportResult. The delete-request flags are set through
     * the three Pending methods of the outer class.
     */
    static class ImportResult {
        static int requestedItemCount;
        /**
         * -1 until a run stores its target folder id.
         */
        static long requestedTargetFolderID = -1;
        static TransferAction requestedTransferAction = TransferAction.Move;
        static int successfulItemCount = 0;
        static int failedItemCount = 0;
        static int deletedSourceFilesCount = 0;
        /**
         * The three stage flags together with the result describe the MediaStore delete request;
         * only all three flags set make the stored result decide the message wording.
         */
        static boolean pendingDeleteRequestToBeStarted = false;
        static boolean pendingDeleteRequestStarted = false;
        static boolean pendingDeleteRequestFinished = false;
        static boolean pendingDeleteRequestResult = false;

        /**
         * Restores every field to its declared default, so nothing carries over between runs.
         */
        public static void Initialize(){
            requestedItemCount = 0;
            requestedTargetFolderID = -1;
            requestedTransferAction = TransferAction.Move;
            successfulItemCount = 0;
            failedItemCount = 0;
            deletedSourceFilesCount = 0;
            pendingDeleteRequestToBeStarted = false;
            pendingDeleteRequestStarted = false;
            pendingDeleteRequestFinished = false;
            pendingDeleteRequestResult = false;
        }
    }

    /**
     * Executors that AddMediaItem uses for thumbnails and the three follow-up analyses; the caller
     * creates and owns them.
     */
    public static class ExecServicesForAddingMediaItems {
        public final ExecutorService execServiceForThumbnails;
        public final ExecutorService execServiceForTextRecognition;
        public final ExecutorService execServiceForMotionPhotoRecognition;
        public final ExecutorService execServiceForReverseGeoCoding;

        /**
         * Each argument is stored as given; AddMediaItem submits work to all four without a null
         * check.
         */
        public ExecServicesForAddingMediaItems(ExecutorService execServiceForThumbnails, ExecutorService execServiceForTextRecognition, ExecutorService execServiceForMotionPhotoRecognition, ExecutorService execServiceForReverseGeoCoding) {
            this.execServiceForThumbnails = execServiceForThumbnails;
            this.execServiceForTextRecognition = execServiceForTextRecognition;
            this.execServiceForMotionPhotoRecognition = execServiceForMotionPhotoRecognition;
            this.execServiceForReverseGeoCoding = execServiceForReverseGeoCoding;
        }

        /**
         * Calls shutdown on each executor in turn: work already submitted still runs, but no new
         * tasks are accepted.
         */
        public void shutdown(){
            this.execServiceForThumbnails.shutdown();
            this.execServiceForTextRecognition.shutdown();
            this.execServiceForMotionPhotoRecognition.shutdown();
            this.execServiceForReverseGeoCoding.shutdown();
        }
    }

}
