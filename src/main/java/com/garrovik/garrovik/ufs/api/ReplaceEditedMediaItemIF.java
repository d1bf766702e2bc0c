/*
 * Mutable holder for replacing an original media item with its edited version: both items are set
 * at construction, while the four URIs start null and replaceSuccess starts false, and all of them
 * are public fields that other code can set later.
 */
package com.garrovik.garrovik.ufs.api;

import android.net.Uri;

import com.garrovik.garrovik.ufs.location.MediaItem;

public class ReplaceEditedMediaItemIF {
    public MediaItem originalMediaItem;
    public MediaItem editedMediaItem;
    public Uri sourceThumbUri;
    public Uri outputThumbUri;
    public Uri sourceUri;
    public Uri outputUri;
    public boolean replaceSuccess;

    public ReplaceEditedMediaItemIF(MediaItem originalMediaItem, MediaItem editedMediaItem) {
        this.originalMediaItem = originalMediaItem;
        this.editedMediaItem = editedMediaItem;
        this.sourceThumbUri = null;
        this.outputThumbUri = null;
        this.sourceUri = null;
        this.outputUri = null;
        this.replaceSuccess = false;
    }


}
