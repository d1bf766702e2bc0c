/*
 * Bundles the inputs of one thumbnail request (media URI, type, extra rotation, mirroring,
 * permitted sources and a quality flag) into a plain holder whose package-private fields are set
 * once by the constructor.
 */
package com.garrovik.garrovik.imageprocessing;

import android.net.Uri;

public class CreateThumbnailIF {

    Uri mediaFileUri;
    int mediaType;
    int additionalRotation;
    boolean xMirroring;
    int allowedThumbnailSources; // bitmask for: THUMBNAIL_ALLOWED_SOURCE_RAW, THUMBNAIL_ALLOWED_SOURCE_EXIF, THUMBNAIL_ALLOWED_SOURCE_MEDIA_STORE
    boolean lowQuality;

    public static final int THUMBNAIL_ALLOWED_SOURCE_RAW = 1;
    public static final int THUMBNAIL_ALLOWED_SOURCE_EXIF = 2;
    public static final int THUMBNAIL_ALLOWED_SOURCE_MEDIA_STORE = 4;
    /**
     * Equals RAW | EXIF | MEDIA_STORE (1 + 2 + 4), so every source bit is set.
     */
    public static final int THUMBNAIL_ALLOWED_SOURCE_ALL = 7;

    public CreateThumbnailIF(Uri mediaFileUri, int mediaType, int additionalRotation, boolean xMirroring, int allowedThumbnailSources, boolean lowQuality) {
        this.mediaFileUri = mediaFileUri;
        this.mediaType = mediaType;
        this.additionalRotation = additionalRotation;
        this.xMirroring = xMirroring;
        this.allowedThumbnailSources = allowedThumbnailSources;
        this.lowQuality = lowQuality;
    }
}
