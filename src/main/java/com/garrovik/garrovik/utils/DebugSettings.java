/*
 * Wires a set of debug preferences on a settings screen to actions that generate test data and
 * report on storage. SetFragment must run before Run, because it caches the activity and the
 * storage-medium switch that Run and every click handler use. Run attaches one shared click
 * listener to each debug preference. That listener records the clicked key and compares it against
 * each debug key in turn. Folder and image generation first ask for a size through a three-button
 * dialog, then pass the chosen amount to a callback that creates folders or writes random JPEGs
 * and imports them.
 */
package com.garrovik.garrovik.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.dao.MediaDataSource;
import com.garrovik.garrovik.dao.PhysicalDirectoryManager;
import com.garrovik.garrovik.filesystem.Path;
import com.garrovik.garrovik.filesystem.Saf;
import com.garrovik.garrovik.fragments.SettingsFragment;
import com.garrovik.garrovik.helper.IntRange;
import com.garrovik.garrovik.importer.Importer;
import com.garrovik.garrovik.importer.MediaImportData;
import com.garrovik.garrovik.models.MediaFolder;
import com.garrovik.garrovik.models.MediaItem;

import io.reactivex.functions.Consumer;

import java.io.OutputStream;
import java.util.List;

public class DebugSettings {

    /**
     * These are the amounts the size dialog can return: Small 2, Medium 4, Large 8. The folder and
     * image actions scale from them.
     */
    private final int ChoiceSmall = 2;
    private final int ChoiceMedium = 2 * 2;
    private final int ChoiceLarge = 2 * 2 * 2;
    /**
     * Sets the letter count for generated file names, so each name is eight lowercase letters
     * followed by ".jpg".
     */
    private final int RandomTextLength = 8;

    /**
     * Holds the key of the preference last clicked. It is set at the start of each click so Match
     * has something to compare against.
     */
    private String preferenceClickKey;
    private SettingsFragment settingsFragment;
    private Activity activity;
    private SwitchPreference switchStorageMedium;

    /**
     * Must be called before Run, because activity and switchStorageMedium are read from the
     * fragment here and stay null until then.
     */
    public void SetFragment(SettingsFragment fragment) {
        settingsFragment = fragment;
        activity = settingsFragment.getActivity();
        switchStorageMedium = settingsFragment.GetSwitchStorageMediumPreference();
    }

    public void Run() {
        FindAndAttachPreference(R.string.preferenceItemDebugKey_forceInternalStorage);
        FindAndAttachPreference(R.string.preferenceItemDebugKey_forceExternalStorage);
        FindAndAttachPreference(R.string.preferenceItemDebugKey_createFolders);
        FindAndAttachPreference(R.string.preferenceItemDebugKey_createImages);
        FindAndAttachPreference(R.string.preferenceItemDebugKey_getTotalMediaSize);
        FindAndAttachPreference(R.string.preferenceItemDebugKey_inflateThumbnails);

        FindAndAttachPreference(R.string.preferenceItemDebugKey_checkMediaLocationPermission);
    }

    /**
     * A key with no matching preference in the fragment is skipped without error, so a debug item
     * missing from the screen leaves the others working.
     */
    private void FindAndAttachPreference(int keyResId) {

        String key = activity.getString(keyResId);
        Preference preference = settingsFragment.findPreference(key);
        if (preference == null) return;

        preference.setOnPreferenceClickListener(onPreferenceClickListener);
    }

    /**
     * One listener serves all debug preferences, and the action that runs depends only on the
     * clicked key.
     */
    private final Preference.OnPreferenceClickListener onPreferenceClickListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {

            preferenceClickKey = preference.getKey();

            if( Match(R.string.preferenceItemDebugKey_forceInternalStorage) ) {

                switchStorageMedium.setChecked(false);
                Saf.SafDisable(activity);
            }
            else if( Match(R.string.preferenceItemDebugKey_forceExternalStorage) ) {

                Saf.GetInstance(activity).RequestDirectory(activity);
                // The switch is set to checked right after the directory request is issued,
                // without waiting for its result.
                switchStorageMedium.setChecked(true);
            }
            else if( Match(R.string.preferenceItemDebugKey_createFolders) ) {

                ChoiceOfTree(amount -> {

                    // Folder names take their number from IntRange.Range(amount * 2). Choosing
                    // Small gives amount 2 and a bound of 4.
                    for (int i : IntRange.Range(amount * 2)) {

                        // random emoji from the emoticons block, used as folder icon
                        int r = DebugUtils.RandMinMax(0x1F601, 0x1F64F);

                        String folderName = "AutoFolder_" + i;
                        // Code points above 0xFFFF do not fit in one char, so Character.toChars
                        // returns a surrogate pair and the emoji string is two chars long.
                        String emoji = new String(Character.toChars(r));

                        PhysicalDirectoryManager.GetInstance(activity).Create(activity, folderName, emoji, false, 0);
                    }
                });
            }
            else if( Match(R.string.preferenceItemDebugKey_createImages) ) {

                ChoiceOfTree(amount -> {

                    // CreateImage runs once per value of IntRange.Range(5) for every folder that
                    // MediaDataSource returns. With no folders, nothing is created.
                    List<MediaFolder> folders = MediaDataSource.getInstance(activity).GetAllFolders();
                    for (MediaFolder folder : folders) {

                        long folderId = folder.getId();

                        for (int i : IntRange.Range(5)) {

                            CreateImage(folderId, amount);
                        }
                    }
                });
            }
            else if( Match(R.string.preferenceItemDebugKey_getTotalMediaSize) ) {

                // The size computation is given ShowToast as its callback, so the result reaches
                // the user through the fragment.
                Path.TotalMediaDataSize(activity, settingsFragment::ShowToast);
            }
            else if( Match(R.string.preferenceItemDebugKey_inflateThumbnails) ) {

                CreateImageInThumbnails();
            }
            else if( Match(R.string.preferenceItemDebugKey_checkMediaLocationPermission) ) {

                // Below API 29 this branch shows no toast at all, because ACCESS_MEDIA_LOCATION is
                // only checked on API 29 and later.
                if( Build.VERSION.SDK_INT >= 29 ) {

                    if( ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_MEDIA_LOCATION") == PackageManager.PERMISSION_GRANTED )
                        Toast.makeText(activity, "GRANTED - ACCESS_MEDIA_LOCATION", Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(activity, "NOT GRANTED - ACCESS_MEDIA_LOCATION", Toast.LENGTH_SHORT).show();
                }
            }

            // Returning true marks every click as handled, including keys that match none of the
            // branches.
            return true;
        }
    };

    /**
     * Depends on preferenceClickKey, which the listener sets before any call to this method.
     */
    private boolean Match(int stringResourceId) {

        return preferenceClickKey.equals(activity.getString(stringResourceId));
    }

    /**
     * Gives every stored media item a fresh random 1920 by 1080 JPEG in the thumbnails directory
     * and saves its URI string as the item's thumbPath. When no URI comes back, thumbPath is saved
     * as null. An exception that escapes the per-item handling ends the loop for the remaining
     * items.
     */
    private void CreateImageInThumbnails() {

        List<MediaItem> mediaList = MediaDataSource.getInstance(activity).getAllMedia();
        try {
            for (MediaItem item : mediaList) {

                String fileName = DebugUtils.GenerateSimpleRandomString(RandomTextLength) + ".jpg";
                OutputStream outputStream = null;
                Uri outputUri = PhysicalDirectoryManager.GetInstance(activity).CreateFileInThumbnailsDir(activity, fileName);
                String thumbPath = null;

                Bitmap bitmap = null;
                if (outputUri != null) {

                    thumbPath = outputUri.toString();
                    try {

                        outputStream = activity.getContentResolver().openOutputStream(outputUri);
                    } catch (Exception e) {

                        GAT.SendExceptionEvent(e);
                    }
                }

                if (outputStream != null) {

                    try {

                        int w = 1920, h = 1080;
                        bitmap = DebugUtils.CreateRandomBitmap(w, h);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

                        outputStream.flush();
                    } catch (Exception e) {

                        GAT.SendExceptionEvent(e);
                    }

                    try {

                        // The stream is closed in its own try, so a failed compress or flush still
                        // releases it.
                        outputStream.close();
                    } catch (Exception e) {

                        GAT.SendExceptionEvent(e);
                    }

                    if (bitmap != null) {

                        // Recycling frees the bitmap's pixel memory right away. At 1920 by 1080
                        // with four bytes per pixel, that is about 8.3 MB per item.
                        bitmap.recycle();
                    }
                }

                item.setThumbPath(thumbPath);
                item.updateInDB(activity, "thumbPath");
            }
        } catch( Exception e ) {

            e.printStackTrace();
        }
    }

    /**
     * Writes one random JPEG into the folder with folderId and imports it as a media item. Width
     * and height scale with amount at a 4:3 ratio: Small 2 gives 640 by 480, Medium 4 gives 1280
     * by 960, and Large 8 gives 2560 by 1920.
     */
    private void CreateImage(long folderId, int amount) {

        String fileName = DebugUtils.GenerateSimpleRandomString(RandomTextLength) + ".jpg";
        // This must come before CreateFileInCurrentFolder, which creates the file in whichever
        // folder is currently selected.
        PhysicalDirectoryManager.GetInstance(activity).SelectFolderOfId(activity, folderId);

        try {

            int w = amount * 2 * 80 * 2, h = amount * 2 * 60 * 2;
            Uri outputUri = PhysicalDirectoryManager.GetInstance(activity).CreateFileInCurrentFolder(activity, "image/jpeg", fileName);
            OutputStream outputStream = null;
            try {
                outputStream = activity.getContentResolver().openOutputStream(outputUri);
            } catch (Exception e) {

                GAT.SendExceptionEvent(e);
            }

            Bitmap bitmap = null;
            if (outputStream != null) {

                try {

                    bitmap = DebugUtils.CreateRandomBitmap(w, h);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

                    outputStream.flush();
                } catch (Exception e) {

                    GAT.SendExceptionEvent(e);
                }

                try {

                    outputStream.close();
                } catch (Exception e) {

                    GAT.SendExceptionEvent(e);
                }

                if (bitmap != null) {

                    bitmap.recycle();
                }
            }

            // The import step runs whether or not the bitmap was written, using the URI of the
            // created file.
            MediaImportData mediaImportData = MediaImportData.Create(outputUri, folderId);
            mediaImportData.SetCreateNewFile(false);
            mediaImportData.doNotRunMotionPhotoCheck();
            mediaImportData.doNotRunTextRecognition();

            Importer.SetMediaTypeAndCopyMediaFileToFolderIfNeeded(activity, 1, outputUri, mediaImportData);
            Importer.SaveMediaItem(activity, mediaImportData);
        } catch( Exception e ) {

            e.printStackTrace();
        }
    }

    /**
     * Shows the same dialog with no body text.
     */
    private void ChoiceOfTree(Consumer<Integer> callback) {

        ChoiceOfTree(callback, null);
    }

    /**
     * The dialog reports every button through onAny, and the handler maps the pressed action to an
     * amount. Negative (Small) gives 2, Neutral (Medium) gives 4, and any other action, including
     * Positive (Large), gives 8.
     */
    private void ChoiceOfTree(Consumer<Integer> callback, String content) {

        MaterialDialog.SingleButtonCallback positiveCallback = (dialog, which) -> {

            int amount;

            if (which.equals(DialogAction.NEGATIVE)) amount = ChoiceSmall;
            else if (which.equals(DialogAction.NEUTRAL)) amount = ChoiceMedium;
            else amount = ChoiceLarge;

            // Consumer.accept is declared to throw Exception, so failures in the callback are
            // caught and printed here instead of leaving the dialog's click handler.
            try {

                callback.accept(amount);
            } catch (Exception e) {
                e.printStackTrace();
            }
        };

        new MaterialDialog.Builder(activity)
                .positiveText("Large")
                .neutralText("Medium")
                .negativeText("Small")
                .content(content)
                .onAny(positiveCallback)
                .build()
                .show();
    }
}
