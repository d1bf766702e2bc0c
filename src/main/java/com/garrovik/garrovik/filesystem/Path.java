package com.garrovik.garrovik.filesystem;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.garrovik.garrovik.helper.GAT;

/**
 * File name parts of paths and Uris.
 */
public class Path
{
    /** The part after the last '/', or the whole path when it has none. */
    public static String GetFilenameFromPath(String path)
    {
        if (path == null)
            return null;

        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The file name up to its last dot, e.g. "a.b" for "/x/a.b.jpg". */
    public static String GetFilenameWithoutExtensionFromPath(String path)
    {
        String filename = GetFilenameFromPath(path);
        if (filename == null)
            return null;

        int lastDotPos = filename.lastIndexOf('.');
        return (lastDotPos == -1) ? filename : filename.substring(0, lastDotPos);
    }

    /** The extension of the file name including its dot, e.g. ".jpg"; empty when there is none. */
    public static String GetExtensionFromPath(String path)
    {
        String filename = GetFilenameFromPath(path);
        if (filename == null)
            return "";

        int lastDotPos = filename.lastIndexOf('.');
        return (lastDotPos == -1) ? "" : filename.substring(lastDotPos);
    }

    /**
     * A content Uri is asked for its display name first. Otherwise, and when that fails, the
     * decoded last path segment is used. Returns null when neither gives a name.
     */
    public static String GetFilenameFromUri(Context context, Uri uri)
    {
        if (uri == null)
            return null;

        String filename = null;
        if ("content".equals(uri.getScheme()) && context != null)
        {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null))
            {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
                    filename = cursor.getString(0);
            }
            catch (Exception e)
            {
                GAT.SendExceptionEvent(e);
            }
        }

        // A document id such as "primary:DCIM/a.jpg" keeps its folders in the last segment.
        if (filename == null || filename.isEmpty())
            filename = GetFilenameFromPath(uri.getLastPathSegment());

        return (filename == null || filename.isEmpty()) ? null : filename;
    }
}
