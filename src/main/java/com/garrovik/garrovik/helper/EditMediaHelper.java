/*
 * Starts an external image editor on a working copy of a media item, after saving backup copies of
 * the image and its thumbnail. The backup paths go into preferences for a later undo. editMedia
 * clears the three preference keys and makes the copies through Exporter. It launches the editor
 * through the given result launcher only when both the working copy and the image backup exist. In
 * every other case, including null arguments or a caught exception, it logs an event and shows an
 * error dialog instead.
 */
package com.garrovik.garrovik.helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResultLauncher;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.activites.HandledActivity;
import com.garrovik.garrovik.filesystem.Path;
import com.garrovik.garrovik.models.MediaItem;
import com.garrovik.garrovik.utils.AppPreferences;
import com.garrovik.garrovik.utils.GAT;

import syrevex.github.io.ananas.editimage.EditImageActivity;
import syrevex.github.io.ananas.editimage.ImageEditorIntentBuilder;

import java.io.File;

public class EditMediaHelper {


    public static void editMedia(
            Activity parentActivity,
            ActivityResultLauncher<Intent> resultlauncher,
            MediaItem mediaItemToEdit) {

        // Becomes true only once the editor launch has run to its end, and that alone decides
        // whether the error dialog appears.
        boolean openEditor = false;
        if (parentActivity != null) {
            AppPreferences appPreferences = AppPreferences.GetInstance(parentActivity);
            // init
            appPreferences.PutString("SOURCE_MEDIA_ITEM_PATH_FOR_UNDO", "");
            appPreferences.PutString("SOURCE_MEDIA_ITEM_THUMBNAIL_PATH_FOR_UNDO", "");
            appPreferences.PutString("SOURCE_MEDIA_ITEM_PATH", "");

            if (resultlauncher != null && mediaItemToEdit != null) {
                Uri imageUri = null;
                Uri imageUri2 = null;
                try {
                    // The editor works on this first copy. The two later calls, made with other
                    // flags, produce the backups stored for undo.
                    imageUri = Exporter.DuplicateMediaFileForEditor(parentActivity, mediaItemToEdit, false, true, false);
                    if (imageUri != null) {
                        String filename = Path.GetFilenameFromUri(parentActivity, imageUri);
                        if (filename != null) {
                            try {
                                // Rebuilds the URI as a plain path in the cache directory with the
                                // same file name. If that throws, the URI returned by Exporter is
                                // kept.
                                imageUri = Uri.parse(new File(parentActivity.getCacheDir(), filename).getPath());
                            } catch (Exception ex) {
                                GAT.SendExceptionEvent(new Exception("Creating filename=" + filename + " in activity.getCacheDir()=" + parentActivity.getCacheDir() + " failed, continuing with imageUri=" + imageUri));
                            }

                        } else {
                            GAT.SendExceptionEvent(new Exception("Creating filename==null for imageUri=" + imageUri + ", using further this imageUri."));
                        }
                        imageUri2 = Exporter.DuplicateMediaFileForEditor(parentActivity, mediaItemToEdit, false, false, true);
                        if (imageUri2 != null) {
                            appPreferences.PutString("SOURCE_MEDIA_ITEM_PATH_FOR_UNDO", imageUri2.toString());
                        } else {
                            GAT.SendExceptionEvent(new Exception("EditMediaHelper failed to create a backup copy of the image."));
                        }
                        // A missing thumbnail backup is only logged and does not block the editor,
                        // unlike a missing image backup.
                        Uri thumbnailUri = Exporter.DuplicateMediaFileForEditor(parentActivity, mediaItemToEdit, true, false, true);
                        if (thumbnailUri != null) {
                            appPreferences.PutString("SOURCE_MEDIA_ITEM_THUMBNAIL_PATH_FOR_UNDO", thumbnailUri.toString());
                        } else {
                            GAT.SendExceptionEvent(new Exception("EditMediaHelper failed to create a backup copy of the thumbnail."));
                        }
                        // The original item's path is stored only when a working copy was created.
                        appPreferences.PutString("SOURCE_MEDIA_ITEM_PATH", mediaItemToEdit.getPath());
                    }
                } catch (Exception ex) {
                    GAT.SendExceptionEvent(ex);
                }
                // the editor is only opened when a backup copy of the image exists
                if (imageUri != null && imageUri2 != null) {
                    try {
                        String outputPath = imageUri.toString();
                        // The same path is given as both source and output, so the editor writes
                        // its result over the working copy.
                        Intent intent = new ImageEditorIntentBuilder(parentActivity, outputPath, outputPath).withAddText().withCropFeature().withPaintFeature().withBrightnessFeature().withSaturationFeature().withFilterFeature().forcePortrait(false).setSupportActionBarVisibility(false).build();
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intent.setData(imageUri);
                        intent.putExtra("editor_title", parentActivity.getString(R.string.image_editor_title));
                        // The activity is told before the launch that a non-handled activity is
                        // about to start.
                        if (parentActivity instanceof HandledActivity) {
                            ((HandledActivity)parentActivity).WillStartNonHandledActivity();
                        }
                        EditImageActivity.start(resultlauncher, intent, parentActivity);
                        openEditor = true;
                    } catch (Exception ex) {
                        GAT.SendExceptionEvent(ex);
                    }
                }
            }
        }
        // This is reached for a null activity, launcher or item, for failed copies, or for an
        // exception during launch.
        if (!openEditor) {
            GAT.sendEvent(GAT.CAT_Editor, "ShowErrorDialog");
            ShowErrorDialog(parentActivity);
        }
    }

    static void ShowErrorDialog(Activity parentActivity) {
        if (parentActivity != null) {
            // The dialog has only a positive button and no callback, so it just informs the user.
            MaterialDialog dialog = new MaterialDialog.Builder(parentActivity)
                    .title(R.string.dialog_edit_media_error_title)
                    .content(R.string.dialog_edit_media_error_text)
                    .positiveText(R.string.dialog_edit_media_error_positive)
                    .build();
            // A failure to show the dialog is only logged, so the error path itself does not throw
            // to the caller.
            try {
                dialog.show();
            } catch (Exception ex) {
                GAT.SendExceptionEvent(ex);
            }
        }
    }
}
