package com.garrovik.garrovik.ufs.storagedevice;

import android.content.Context;
import android.os.Environment;

import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.ufs.file.StoredFile;
import com.garrovik.garrovik.ufs.file.WrapperForFile;

import java.io.File;

/**
 * A removable medium (SD card) in the device. The library itself lives in a document tree the
 * user grants on it; the app-specific directory on it serves as its accessible root.
 */
public class RemovableLocalStorage extends Storage {

    // Set when the storage is looked up for a screen, see AndroidDevice.getDefaultRemovableStorage.
    private final Context context;

    public RemovableLocalStorage() {
        this(null);
    }

    public RemovableLocalStorage(Context context) {
        super(StorageType.Removable);
        this.context = context == null ? null : context.getApplicationContext();
    }

    /**
     * The app's Pictures directory on the first mounted removable volume, or null.
     */
    private static File getAppPicturesDirOnRemovableVolume(Context context) {
        if (context == null) {
            return null;
        }
        try {
            File[] dirs = context.getExternalFilesDirs(Environment.DIRECTORY_PICTURES);
            for (File dir : dirs) {
                if (dir != null && Environment.isExternalStorageRemovable(dir)
                        && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                    return dir;
                }
            }
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
        return null;
    }

    /**
     * The volume root, derived from the app directory ".../Android/data/<package>/files/Pictures".
     */
    @Override
    protected File getMountPoint(Context context) {
        File dir = getAppPicturesDirOnRemovableVolume(context);
        while (dir != null && !"Android".equals(dir.getName())) {
            dir = dir.getParentFile();
        }
        return dir == null ? null : dir.getParentFile();
    }

    /**
     * OK when a removable volume is mounted; NotSupported when one is present but not mounted
     * (e.g. unmountable or read-only); NotFound otherwise.
     */
    public StorageStatus getStatus() {
        File[] volumes = null;
        try {
            volumes = context == null ? null : context.getExternalFilesDirs(null);
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
        boolean removablePresent = false;
        if (volumes != null) {
            for (File volume : volumes) {
                if (volume != null && Environment.isExternalStorageRemovable(volume)) {
                    removablePresent = true;
                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(volume))) {
                        return StorageStatus.OK;
                    }
                }
            }
        }
        return removablePresent ? StorageStatus.NotSupported : StorageStatus.NotFound;
    }

    /**
     * A null file when no removable medium is mounted.
     */
    public StoredFile getDefaultAccessibleRootDir(Context context) {
        File dir = getAppPicturesDirOnRemovableVolume(context);
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            dir = null;
        }
        return new WrapperForFile(this, dir);
    }
}
