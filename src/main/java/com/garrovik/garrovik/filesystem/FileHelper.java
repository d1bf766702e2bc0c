package com.garrovik.garrovik.filesystem;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.garrovik.garrovik.helper.GAT;

import java.io.File;

/**
 * Deletes files given by Uri, whatever API serves them.
 */
public class FileHelper
{
    /**
     * Content Uris are deleted through their document provider or content provider, all others
     * as files: "file://" Uris and bare paths. Returns whether the file is gone.
     */
    public static boolean TryDeleteByUri(Context context, Uri uri)
    {
        if (context == null || uri == null)
            return false;

        try
        {
            if ("content".equals(uri.getScheme()))
            {
                if (DocumentsContract.isDocumentUri(context, uri))
                    return DocumentsContract.deleteDocument(context.getContentResolver(), uri);

                return context.getContentResolver().delete(uri, null, null) > 0;
            }

            String path = uri.getPath();
            return path != null && new File(path).delete();
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
        }

        return false;
    }

    /** Tries every Uri; true only when all of them were deleted. */
    public static boolean TryDeleteByUri(Context context, Uri[] uris)
    {
        boolean allDeleted = true;
        for (Uri uri : uris)
            allDeleted &= TryDeleteByUri(context, uri);

        return allDeleted;
    }
}
