/*
 * Static helpers that write a media item's path or thumbnail fields through the MediaDataSource
 * singleton, or reset those fields for all media.
 */
package com.garrovik.garrovik.ufs.location;

import android.content.Context;
import android.net.Uri;

public class DbCache {

    protected static void putMediaItemUriInfo(final Context context, MediaItem mediaItem, final Uri uri) {
        // The path is set on the item before the update, because only the named "path" column is
        // written from it.
        mediaItem.setPath(uri.toString());
        MediaDataSource.getInstance(context).updateMediaItem(context, mediaItem, "path");
    }

    protected static void putMediaItemThumbnailInfo(final Context context, MediaItem mediaItem) {
        // Only the thumbName and thumbPath columns are written, passed as one comma-joined list,
        // so they must already be set on the item.
        MediaDataSource.getInstance(context).updateMediaItem(context, mediaItem, String.join(",", "thumbName", "thumbPath"));
    }

    protected static void resetUriInfoForAllMediaItems(final Context context) {
        MediaDataSource.getInstance(context).resetPathOfAllMedia(context);
    }

    protected static void resetThumbnailInfoForAllMediaItems(final Context context) {
        MediaDataSource.getInstance(context).resetPathOfAllThumbnails(context);
    }
}
