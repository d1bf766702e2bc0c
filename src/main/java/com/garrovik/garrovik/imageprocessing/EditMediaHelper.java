/*
 * Prepares a media item for the external image editor and launches it. A background task makes a
 * working duplicate for the editor, plus a backup duplicate of the file and of its thumbnail, and
 * records their locations and the item id in preferences so an edit can later be undone. The
 * progress spinner is closed, and then the editor is started on the UI thread only if both the
 * working copy and the file backup exist. Otherwise, or if building or starting the intent throws,
 * an error event is sent and an error dialog is shown.
 */
package com.garrovik.garrovik.imageprocessing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResultLauncher;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.activities.HandledActivity;
import com.garrovik.garrovik.config.AppPreferences;
import com.garrovik.garrovik.filesystem.Path;
import com.garrovik.garrovik.helper.Exporter;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.progresstracker.SpinnerProgressTracker;
import com.garrovik.garrovik.ufs.location.MediaItem;
import com.garrovik.garrovik.ufs.location.UFS;

import syrevex.github.io.ananas.editimage.EditImageActivity;
import syrevex.github.io.ananas.editimage.ImageEditorIntentBuilder;

import java.io.File;

public class EditMediaHelper {

    public static void editMedia(final Activity activity, final ActivityResultLauncher<Intent> activityResultLauncher, final MediaItem mediaItem) {
        if (activity == null) return;
        final AppPreferences appPreferences = AppPreferences.getInstance(activity);
        // The three undo keys are cleared before the null checks below, so stale undo data from an
        // earlier edit is dropped even when the method returns early.
        appPreferences.remove("SOURCE_MEDIA_ITEM_PATH_FOR_UNDO");
        appPreferences.remove("SOURCE_MEDIA_ITEM_THUMBNAIL_PATH_FOR_UNDO");
        appPreferences.remove("SOURCE_MEDIA_ITEM_ID");
        if (activityResultLauncher == null) return;
        if (mediaItem == null) return;

        // Started on the calling thread and finished inside the async task before branching, so
        // the spinner is dismissed on both the success and the error path.
        final SpinnerProgressTracker mProgressTracker = new SpinnerProgressTracker(activity, 250);
        mProgressTracker.onProcessStarted();

        Utils.runAsync(() -> {
            Uri savedUrl = null; // copy of the media file that is opened in the editor
            Uri sourceUrl = null; // backup copy of the media file for undo
            try {
                savedUrl = UFS.currentLocation().apiFetchReadAccessUriOfMediaFileForAnalyzingEditingSharingExporting(activity, mediaItem);
                // The editor is handed a duplicate made with the item's orientation, not the read
                // URI fetched above.
                savedUrl = Exporter.DuplicateMediaFileForEditor(activity, savedUrl, mediaItem.getOrientation(), false).destinationUri;
                if (savedUrl != null) {
                    String Filename = Path.GetFilenameFromUri(activity, savedUrl);
                    if (Filename != null) {
                        try {
                            // Swaps the duplicate's URI for a bare path in the cache directory
                            // with the same file name; if that throws, the duplicate URI is kept
                            // and only an event is sent.
                            savedUrl = Uri.parse(new File(activity.getCacheDir(), Filename).getPath());
                        } catch (Exception e) {
                            GAT.SendExceptionEvent(new Exception("Creating filename=" + Filename + " in activity.getCacheDir()=" + activity.getCacheDir() + " failed, continuing with imageUri=" + savedUrl));
                        }
                    } else {
                        // we should never end up in here, but if we do, we still continue and try to open the file anyway for editing
                        GAT.SendExceptionEvent(new Exception("Creating filename==null for imageUri=" + savedUrl + ", using further this imageUri."));
                    }
                    sourceUrl = UFS.currentLocation().apiFetchReadAccessUriOfMediaFileForAnalyzingEditingSharingExporting(activity, mediaItem);
                    // Second duplicate, made with orientation -1 and the other flag value, serves
                    // as the undo backup; if it comes back null, sourceUrl stays null and the
                    // editor is not launched.
                    sourceUrl = Exporter.DuplicateMediaFileForEditor(activity, sourceUrl, -1, true).destinationUri;
                    if (sourceUrl != null) {
                        appPreferences.putString("SOURCE_MEDIA_ITEM_PATH_FOR_UNDO", sourceUrl.toString());
                    } else {
                        GAT.SendExceptionEvent(new Exception("EditMediaHelper failed to create a backup copy of the image."));
                    }
                    // A missing thumbnail backup is only reported; unlike the file backup it does
                    // not block the launch.
                    Uri thumbnailUri = UFS.currentLocation().apiFetchReadAccessUriOfMediaThumbnailFile(activity, mediaItem);
                    thumbnailUri = Exporter.DuplicateMediaThumbnailFileForEditor(activity, thumbnailUri, true).destinationUri;
                    if (thumbnailUri != null) {
                        appPreferences.putString("SOURCE_MEDIA_ITEM_THUMBNAIL_PATH_FOR_UNDO", thumbnailUri.toString());
                    } else {
                        GAT.SendExceptionEvent(new Exception("EditMediaHelper failed to create a backup copy of the thumbnail."));
                    }
                    // Stored whenever the working copy exists, even if one or both backups failed.
                    appPreferences.putLong("SOURCE_MEDIA_ITEM_ID", mediaItem.getId());
                }
            } catch (Exception e) {
                // Any failure keeps whatever URIs were set before it; with sourceUrl still null
                // the error dialog follows.
                GAT.SendExceptionEvent(e);
            }

            mProgressTracker.onProcessFinished();

            // Both the working copy and the undo backup are required before the editor may open.
            if (savedUrl != null && sourceUrl != null) {
                try {
                    String savedUrlString = savedUrl.toString();
                    Intent intent2 = new ImageEditorIntentBuilder(activity, savedUrlString, savedUrlString)
                            .withPaintFeature()
                            .withCropFeature()
                            .withShapesFeature()
                            .withAddText()
                            .withStickerFeature()
                            .withFilterFeature()
                            .withBrightnessFeature()
                            .withSaturationFeature()
                            .withCaptionFeature()
                            .withCaption(mediaItem.getCaption())
                            .forcePortrait(false)
                            .setSupportActionBarVisibility(false)
                            .build();
                    // Read and write grants apply to the URI set as the intent's data on the next
                    // line.
                    intent2.addFlags( Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent2.setData(savedUrl);
                    intent2.putExtra("editor_title", activity.getString(R.string.image_editor_title));

                    // HandledActivity subclasses are told before control passes to an activity
                    // they do not handle.
                    if (activity instanceof HandledActivity) {
                        ((HandledActivity) activity).WillStartNonHandledActivity();
                    }

                    // The editor has to be started from the UI thread because this code runs in
                    // the async task; the return skips the error path.
                    activity.runOnUiThread(() -> EditImageActivity.start(activityResultLauncher, intent2, activity));
                    return; // success, thus we return here
                } catch (Exception e) {
                    GAT.SendExceptionEvent(e);
                }
            }
            // error, we continue here in case of errors
            GAT.sendEvent(GAT.CAT_Editor, "ShowErrorDialog");
            // The dialog is built and shown on the UI thread.
            activity.runOnUiThread(() -> ShowErrorDialog(activity));
        });
    }

    /**
     * Builds a one-button error dialog; an exception while showing it is reported instead of
     * propagating to the UI thread.
     */
    static void ShowErrorDialog(final Activity activity) {
        if (activity == null) return;

        MaterialDialog dialogErrorDialog = new MaterialDialog.Builder(activity)
                .title(R.string.dialog_edit_media_error_title)
                .content(R.string.dialog_edit_media_error_text)
                .positiveText(R.string.dialog_edit_media_error_positive)
                .build();
        try {
            dialogErrorDialog.show();
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
    }
}
