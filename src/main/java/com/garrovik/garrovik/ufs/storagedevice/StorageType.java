/*
 * Names the kinds of storage medium, each with a numeric code and a display-name resource.
 * getStorageTypeOfUri classifies a URI by its form. A plain path is Internal when it lies under
 * the primary external storage directory. A document of the external storage provider is Internal
 * or Removable depending on its volume. Anything else is Unknown.
 */
package com.garrovik.garrovik.ufs.storagedevice;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.garrovik.garrovik.R;

/**
 * Kind of storage medium. name() is persisted in the device metadata.
 */
public enum StorageType {
    /**
     * Codes run 0 to 2 in declaration order.
     */
    Unknown(0, R.string.storage_type_unknown),
    Internal(1, R.string.storage_type_internal),
    Removable(2, R.string.storage_type_removable);

    private final int code;
    private final int displayNameResId;

    StorageType(int code, int displayNameResId) {
        this.code = code;
        this.displayNameResId = displayNameResId;
    }

    public int getCode() {
        return code;
    }

    public String getDisplayName(Context context) {
        return context.getString(displayNameResId);
    }

    /**
     * File paths on the primary external storage and documents of the "primary" volume are
     * Internal; documents of any other volume (e.g. "1A2B-3C4D:") are Removable.
     */
    public static StorageType getStorageTypeOfUri(Uri uri) {
        if (uri == null) {
            return Unknown;
        }
        // For example, with primary storage at /storage/emulated/0, the path
        // /storage/emulated/0/Pictures is Internal; a path outside it is Unknown.
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
            String path = uri.getPath();
            String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
            return path != null && path.startsWith(primary) ? Internal : Unknown;
        }
        // Only content URIs of the external storage documents provider are classified further.
        if (!"content".equals(uri.getScheme()) || !"com.android.externalstorage.documents".equals(uri.getAuthority())) {
            return Unknown;
        }
        String documentId;
        try {
            // A bare tree URI takes the tree id, while a document inside a tree takes its own id;
            // a parse failure yields Unknown.
            documentId = DocumentsContract.isTreeUri(uri) && !DocumentsContract.isDocumentUri(null, uri)
                    ? DocumentsContract.getTreeDocumentId(uri) : DocumentsContract.getDocumentId(uri);
        } catch (Exception e) {
            return Unknown;
        }
        // The volume is the part before the first colon, for example "primary:Pictures" gives
        // "primary", which is Internal.
        int colon = documentId.indexOf(':');
        String volume = colon < 0 ? documentId : documentId.substring(0, colon);
        return "primary".equalsIgnoreCase(volume) ? Internal : Removable;
    }
}
