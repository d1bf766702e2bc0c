package com.garrovik.garrovik.importer;

import com.garrovik.garrovik.helper.GAT;

/**
 * Meaning of the media type codes stored with media: 0 unknown, 1 image, 2 video, 3 motion photo
 * (an image with an embedded video).
 */
public class MediaType {
    public static boolean isImage(int mediaType) {
        return mediaType == 1;
    }

    public static boolean isVideo(int mediaType) {
        return mediaType == 2;
    }

    public static boolean isMotionPhoto(int mediaType) {
        return mediaType == 3;
    }

    public static boolean isUnknown(int mediaType) {
        return !isImage(mediaType) && !isVideo(mediaType) && !isMotionPhoto(mediaType);
    }

    /**
     * Event category for the tracker: motion photos count as images.
     */
    public static String eventCategory(int mediaType) {
        if (isVideo(mediaType))
            return GAT.CAT_Video;
        if (isImage(mediaType) || isMotionPhoto(mediaType))
            return GAT.CAT_Image;
        return GAT.CAT_Media;
    }
}
