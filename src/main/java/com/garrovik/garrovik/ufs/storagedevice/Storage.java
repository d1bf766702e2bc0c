package com.garrovik.garrovik.ufs.storagedevice;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.garrovik.garrovik.config.Const;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.ufs.location.UFS;

import java.io.File;

/**
 * A storage medium of the device; the default one is the primary shared storage.
 */
public class Storage {

    public enum StorageStatus {
        OK,
        NotFound,
        NotSupported
    }

    private final StorageType storageType;

    public Storage(StorageType storageType) {
        this.storageType = storageType;
    }

    public StorageType getStorageType() {
        return storageType;
    }

    public boolean isRemovableLocalStorage() {
        return storageType == StorageType.Removable;
    }

    protected File getMountPoint(Context context) {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Bytes available to the app, or -1 when the medium cannot be read.
     */
    public long getFreeSpace(Activity activity) {
        try {
            File mountPoint = getMountPoint(activity);
            if (mountPoint != null) {
                return new StatFs(mountPoint.getAbsolutePath()).getAvailableBytes();
            }
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
        return -1;
    }

    /**
     * Replaces characters that file systems reject (Const.FileSystemReservedChars and control
     * characters) with '_' and trims the result, e.g. "a/b:c " gives "a_b_c".
     */
    public String buildValidFileName(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder validName = new StringBuilder(name.length());
        for (char c : name.toCharArray()) {
            validName.append(c < ' ' || Const.FileSystemReservedChars.indexOf(c) >= 0 ? Const.ReplaceCharForReservedChar : c);
        }
        return validName.toString().trim();
    }

    /**
     * A valid file name that is also not one of the names reserved for metadata and thumbnail
     * directories; a reserved or empty name gets a leading '_'.
     */
    public String buildValidAllowedDirectoryName(Context context, String name) {
        String validName = buildValidFileName(name == null ? "" : name);
        while (!UFS.dirNameIsAllowedFolderName(validName)) {
            validName = "_" + validName;
        }
        return validName;
    }
}
