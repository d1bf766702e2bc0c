package com.garrovik.garrovik.filesystem;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.system.Os;

/**
 * Finds the file system path behind a Uri.
 */
public class FilePath
{
    /**
     * "file://" Uris give their path. Documents of the external storage provider are mapped onto
     * their volume, other content Uris give the media store's data column or else the path behind
     * an opened descriptor. Throws when none of these works.
     */
    public static String getRealPath(Context context, Uri uri) throws Exception
    {
        if ("file".equals(uri.getScheme()))
            return uri.getPath();

        if (DocumentsContract.isDocumentUri(context, uri) && "com.android.externalstorage.documents".equals(uri.getAuthority()))
        {
            // The document id is "<volume>:<path>", e.g. "primary:DCIM/a.jpg".
            String[] volumeAndPath = DocumentsContract.getDocumentId(uri).split(":", 2);
            String path = (volumeAndPath.length > 1) ? volumeAndPath[1] : "";
            if ("primary".equalsIgnoreCase(volumeAndPath[0]))
                return Environment.getExternalStorageDirectory() + "/" + path;

            return "/storage/" + volumeAndPath[0] + "/" + path;
        }

        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{ MediaStore.MediaColumns.DATA }, null, null, null))
        {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
                return cursor.getString(0);
        }
        catch (IllegalArgumentException e)
        {
            // the provider has no data column
        }

        try (ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r"))
        {
            return Os.readlink("/proc/self/fd/" + parcelFileDescriptor.getFd());
        }
    }
}
