package com.garrovik.garrovik.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.activities.GalleryActivity;
import com.garrovik.garrovik.activities.HandledActivity;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.Utils;

/**
 * From Android 11 media outside the app's folders can only be copied with all files access. When
 * a copy fails for lack of it, this offers the system screen that grants it.
 */
public class FileCopyErrorHandler {

    /** Request code of the system screen; GalleryActivity confirms its return. */
    private static final int RequestCodeAllFilesAccess = 44;

    /** Set when the user declined, so the offer is not repeated until a caller clears it. */
    public boolean missingPermissionDialogCanceled = false;
    /** Whether the failed action concerned several items; only the wording depends on it. */
    public boolean multiSelection = false;
    /** Set once the system screen was opened; the next successful load confirms the access. */
    public boolean startedAllFilesAccessIntent = false;

    public void showDialogEnableExternalStorage(Activity activity) {
        if (activity == null || missingPermissionDialogCanceled)
            return;

        activity.runOnUiThread(() -> {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                    .title(R.string.dialog_enable_external_storage_title)
                    .content(multiSelection ? R.string.dialog_enable_external_storage_text_n : R.string.dialog_enable_external_storage_text_1)
                    .positiveText(R.string.dialog_enable_external_storage_positive)
                    .negativeText(R.string.button_cancel)
                    .cancelable(false)
                    .onPositive((dialog, which) -> startAllFilesAccessIntent(activity))
                    .onNegative((dialog, which) -> missingPermissionDialogCanceled = true);

            Utils.BuildAndShowMaterialDialogConsideringDarkTheme(activity, builder);
        });
    }

    private void startAllFilesAccessIntent(Activity activity) {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
            // The settings screen is not one of the app's screens, so leaving for it does not lock the app.
            if (activity instanceof HandledActivity)
                ((HandledActivity) activity).WillStartNonHandledActivity();
            activity.startActivityForResult(intent, RequestCodeAllFilesAccess);
            startedAllFilesAccessIntent = true;
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
    }

    /** Shown when media could be loaded again after access was granted. */
    public static void showDialogEnableExternalStorageWorked(Activity activity) {
        if (activity == null)
            return;
        activity.runOnUiThread(() -> Utils.ShowInfoMaterialDialog(activity,
                activity.getString(R.string.dialog_enable_external_storage_title),
                activity.getString(R.string.dialog_enable_external_storage_worked_text)));
    }

    /** Shown on return from the system screen, before anything has been tried again. */
    public static void showDialogEnableExternalStorageProbablyWorked(GalleryActivity galleryActivity) {
        if (galleryActivity == null)
            return;
        galleryActivity.runOnUiThread(() -> Utils.ShowInfoMaterialDialog(galleryActivity,
                galleryActivity.getString(R.string.dialog_enable_external_storage_title),
                galleryActivity.getString(R.string.dialog_enable_external_storage_probably_worked_text)));
    }
}
