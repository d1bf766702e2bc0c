package com.garrovik.garrovik.dao;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.garrovik.garrovik.config.Const;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.Utils;

import java.io.File;

/**
 * Hands out content Uris of BasicFileProvider for files inside the app's own directories.
 */
public class FileProviderManager
{
    /**
     * path is a plain file path or a "file://" Uri string, possibly percent-encoded. Returns null
     * when the file lies outside the directories the provider shares.
     */
    public static Uri GetProviderUri(Context context, String path)
    {
        try
        {
            File file = new File(Utils.UriToPath(Utils.UriPathWithFileContentProviderIfNone(path)));
            return FileProvider.getUriForFile(context, context.getPackageName() + Const.FileProviderSuffix, file);
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
        }

        return null;
    }
}
