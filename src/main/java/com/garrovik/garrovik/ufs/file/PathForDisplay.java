/*
 * Builds the strings shown to a user for a URI: a path extracted from it and a storage name with
 * its code.
 */
package com.garrovik.garrovik.ufs.file;

import android.content.Context;
import android.net.Uri;

import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.ufs.storagedevice.StorageType;

public class PathForDisplay {

    protected String pathForDisplay;
    protected String storageForDisplay;
    int storageCode;

    public PathForDisplay(Context context, Uri uri, StorageType storageType) {
        // A null path becomes "", so getPathForDisplay never returns null.
        pathForDisplay = Utils.ExtractPathFromUriForDetails(context, uri);
        if (pathForDisplay == null) {
            pathForDisplay = "";
        }
        // A missing or Unknown type is worked out from the URI itself.
        if ((storageType == null) || (storageType == StorageType.Unknown)) {
            storageType = StorageType.getStorageTypeOfUri(uri);
        }
        // If still null, the storage name is "" and the code 0.
        if (storageType != null) {
            storageForDisplay = storageType.getDisplayName(context);
            storageCode = storageType.getCode();
        }
        else {
            storageForDisplay = "";
            storageCode = 0;
        }
    }

    public String getPathForDisplay() {
        return pathForDisplay;
    }

    public String getStorageForDisplay() {
        return storageForDisplay;
    }

    public int getStorageCode() {
        return storageCode;
    }
}
