/*
 * Gives this device's identity and its default storage locations. The device and database ids live
 * in app preferences and are created on first read. The database id and the last non-default root
 * can be taken over from metadata persisted on storage. The default root is resolved from the
 * granted URI stored in preferences; without one, it falls back to the public Pictures directory
 * below Android 11. The result is wrapped as a DocumentFile tree or a plain file. The
 * explicitly-permitted flag starts from that same preference and changes when the user grants a
 * root.
 */
package com.garrovik.garrovik.ufs.storagedevice;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.compat.ApiShared;
import com.garrovik.garrovik.config.AppPreferences;
import com.garrovik.garrovik.config.Const;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.ufs.api.DeviceMetadataIF;
import com.garrovik.garrovik.ufs.file.StoredFile;
import com.garrovik.garrovik.ufs.file.WrapperForDocumentFile;
import com.garrovik.garrovik.ufs.file.WrapperForFile;
import com.garrovik.garrovik.ufs.location.UFS;

import java.io.File;
import java.util.UUID;

/**
 * This device: its ids, its default storage and the permitted root directory on it (the public
 * Pictures directory, or on Android 11+ the document tree the user granted for it).
 */
public class AndroidDevice {

    /**
     * Application context taken in the constructor; used for preferences and for building the
     * default root.
     */
    private final Context context;
    /**
     * A single Internal storage shared by every StoredFile this class wraps.
     */
    private final Storage defaultStorage = new Storage(StorageType.Internal);
    /**
     * True when a default root URI is stored in preferences; the setter changes only this field,
     * not the preference.
     */
    private boolean defaultPermittedRootDirIsExplicitlyPermitted;

    public AndroidDevice(Context context) {
        this.context = context.getApplicationContext();
        defaultPermittedRootDirIsExplicitlyPermitted = prefs().getString(AppPreferences.KEY_DEFAULT_GARROVIK_ROOT_URI_PERMITTED, null) != null;
    }

    private AppPreferences prefs() {
        return AppPreferences.getInstance(context);
    }

    /**
     * Reads the id stored under key, creating and storing a random one on first use.
     */
    private String getOrCreateId(String key) {
        String id = prefs().getString(key, null);
        // A stored empty id counts as missing and is replaced by a new random UUID.
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs().putString(key, id);
        }
        return id;
    }

    public String getDeviceId() {
        return getOrCreateId(AppPreferences.KEY_GARROVIK_DEVICE_ID);
    }

    public String getDatabaseId() {
        return getOrCreateId(AppPreferences.KEY_GARROVIK_DATABASE_ID);
    }

    /**
     * The last non-default root and its storage type are null when none was recorded.
     */
    public DeviceMetadataIF getDeviceMetadata() {
        return new DeviceMetadataIF(getDeviceId(), getDatabaseId(),
                prefs().getString(AppPreferences.KEY_LAST_NON_DEFAULT_GARROVIK_ROOT_URI_PERMITTED, null),
                prefs().getString(AppPreferences.KEY_LAST_NON_DEFAULT_GARROVIK_ROOT_URI_STORAGE_TYPE, null));
    }

    /**
     * Takes over the database id and the last non-default root found in metadata on the storage.
     */
    public void restoreFromPersistedMetadata(Context context, DeviceMetadataIF deviceMetadata) {
        if (deviceMetadata == null) {
            return;
        }
        AppPreferences appPreferences = AppPreferences.getInstance(context);
        // A missing or empty database id in the metadata leaves the local one unchanged.
        if (deviceMetadata.getDatabaseId() != null && !deviceMetadata.getDatabaseId().isEmpty()) {
            appPreferences.putString(AppPreferences.KEY_GARROVIK_DATABASE_ID, deviceMetadata.getDatabaseId());
        }
        // The storage type is written together with the URI, even when the type itself is null.
        if (deviceMetadata.getLastNonDefaultRootUri() != null) {
            appPreferences.putString(AppPreferences.KEY_LAST_NON_DEFAULT_GARROVIK_ROOT_URI_PERMITTED, deviceMetadata.getLastNonDefaultRootUri());
            appPreferences.putString(AppPreferences.KEY_LAST_NON_DEFAULT_GARROVIK_ROOT_URI_STORAGE_TYPE, deviceMetadata.getLastNonDefaultRootStorageType());
        }
    }

    /**
     * Both keys are removed together, so a URI never remains without its storage type.
     */
    public void resetLastNonDefaultRoot(Context context) {
        AppPreferences.getInstance(context).remove(AppPreferences.KEY_LAST_NON_DEFAULT_GARROVIK_ROOT_URI_PERMITTED);
        AppPreferences.getInstance(context).remove(AppPreferences.KEY_LAST_NON_DEFAULT_GARROVIK_ROOT_URI_STORAGE_TYPE);
    }

    public Storage defaultStorage() {
        return defaultStorage;
    }

    public RemovableLocalStorage getDefaultRemovableStorage(Activity activity) {
        // Each call gives a new storage object bound to the activity's application context.
        return new RemovableLocalStorage(activity);
    }

    public boolean isDefaultPermittedRootDirExplicitlyPermitted() {
        return defaultPermittedRootDirIsExplicitlyPermitted;
    }

    public void setDefaultPermittedRootDirIsExplicitlyPermitted(boolean explicitlyPermitted) {
        defaultPermittedRootDirIsExplicitlyPermitted = explicitlyPermitted;
    }

    /**
     * Stores the tree (or directory path) the user granted as the default root.
     */
    public void usePermittedRootOnInternalScopedStorageAsDefault(Context context, String permittedRootUriString) {
        // A persistable permission is requested only for DocumentFile API URIs; plain paths are
        // stored as they are.
        if (UFS.isDocumentFileAPIPath(permittedRootUriString)) {
            ApiShared.TryToObtainPersistableRWPermissionsToUri(context, Uri.parse(permittedRootUriString));
        }
        AppPreferences.getInstance(context).putString(AppPreferences.KEY_DEFAULT_GARROVIK_ROOT_URI_PERMITTED, permittedRootUriString);
        defaultPermittedRootDirIsExplicitlyPermitted = true;
    }

    /**
     * The granted root when there is one; otherwise, below Android 11, the public Pictures
     * directory. Null on Android 11+ before the user granted access.
     */
    public String defaultPermittedRootUriString() {
        String permitted = prefs().getString(AppPreferences.KEY_DEFAULT_GARROVIK_ROOT_URI_PERMITTED, null);
        // A stored grant wins on every API level.
        if (permitted != null) {
            return permitted;
        }
        // Below API 30 the public Pictures path is used without any grant.
        if (Build.VERSION.SDK_INT < 30) {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        }
        return null;
    }

    public StoredFile defaultPermittedRootDir() {
        String uriString = defaultPermittedRootUriString();
        if (uriString == null) {
            return null;
        }
        // Tree URIs are wrapped through DocumentFile.fromTreeUri; any other string goes to
        // UFS.getStoredFile.
        if (UFS.isDocumentFileAPIPath(uriString)) {
            return new WrapperForDocumentFile(defaultStorage, DocumentFile.fromTreeUri(context, Uri.parse(uriString)));
        }
        return UFS.getStoredFile(context, defaultStorage, uriString);
    }

    /**
     * The app's own Pictures directory on the primary storage, which needs no permission.
     */
    public StoredFile getDefaultAccessibleRootDir(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir can return null when shared storage is unavailable, so the Pictures
        // subdirectory of internal app files is used instead.
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        // A failure to create the directory is only reported; the wrapper is returned anyway.
        if (!dir.exists() && !dir.mkdirs()) {
            GAT.SendExceptionEvent(new Exception("Could not create " + dir));
        }
        return new WrapperForFile(defaultStorage, dir);
    }

    /**
     * A ".nomedia" file in the root hides the whole tree from the media scanner.
     */
    public void setDirectoryTreeVisibilityForMediaScanner(StoredFile root, boolean visible) {
        if (root == null || root.isNull()) {
            return;
        }
        // Making the tree visible deletes the marker file; hiding it creates the marker only when
        // it is missing.
        if (visible) {
            root.deleteChildFile(Const.NoMediaFilename);
        } else {
            root.findChildFileAndCreateItIfNotExisting(Const.NoMediaFilename, Const.NoMediaMimeType);
        }
    }

    public String getInfoTextForGrantingAccessToPicturesDirectory(Context context) {
        return context.getString(R.string.text_grant_access_to_pictures_directory);
    }

    /**
     * Tells the user that no app can pick a directory; the positive button runs onRetry.
     */
    public void showNoFileManagerDialog(Activity activity, Runnable onRetry) {
        // Only the positive button has an action; the negative button just closes the dialog.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .title(R.string.dialog_no_file_manager_title)
                .content(R.string.dialog_no_file_manager_content)
                .positiveText(R.string.dialog_no_file_manager_positive)
                .negativeText(R.string.dialog_no_file_manager_negative)
                .onPositive((dialog, which) -> onRetry.run());
        Utils.BuildAndShowMaterialDialogConsideringDarkTheme(activity, builder);
    }
}
