/*
 * Media item query filter defining its flags as separate bits, each tested by its own accessor
 * with a bitwise AND. The low bits 0x4 to 0x80 sit above the base flags 1 and 2, and the high bits
 * 0x100 to 0x2000 follow, so any combination fits in one int.
 */
package com.garrovik.garrovik.ufs.api;

public class MediaItemFilterIF extends DBItemFilterIF {
    public static final int FAVORITES = 0x100;
    public static final int VIDEOS = 0x200;
    public static final int WITH_CAPTION = 0x400;
    public static final int WITH_TAGS = 0x800;
    public static final int NO_VALID_LOCALE_ADDRESS = 0x1000;
    /**
     * Same value as MediaFolderFilterIF.SOFT_DELETED; the two filter classes keep separate flag
     * sets.
     */
    public static final int DELETED_TOO_LONG_AGO = 0x2000;

    public static final int NO_RECOGNIZED_TEXT = 0x4;
    public static final int POTENTIALLY_MOTION_PHOTOS = 0x8;
    public static final int CREATED_WITH_OWN_APP = 0x10;
    public static final int EDITED_WITH_OWN_APP = 0x20;
    public static final int IMAGES = 0x40;
    public static final int LAT_LON_SET_IN_OWN_APP = 0x80;

    public MediaItemFilterIF() {
        super();
    }

    public MediaItemFilterIF(int mediaItemFilter) {
        super(mediaItemFilter);
    }

    /**
     * Example: new MediaItemFilterIF(FAVORITES | VIDEOS, 10) has value 0x302 because AFTER_ID is
     * added, so favorites(), videos() and afterId() all return true.
     */
    public MediaItemFilterIF(int mediaItemFilter, long afterId) {
        super(mediaItemFilter, afterId);
    }

    public boolean favorites() {
        return (filter & FAVORITES) != 0;
    }

    public boolean videos() {
        return (filter & VIDEOS) != 0;
    }

    public boolean withCaption() {
        return (filter & WITH_CAPTION) != 0;
    }

    public boolean withTags() {
        return (filter & WITH_TAGS) != 0;
    }

    public boolean noRecognizedText() {
        return (filter & NO_RECOGNIZED_TEXT) != 0;
    }

    public boolean editedWithOwnApp() {
        return (filter & EDITED_WITH_OWN_APP) != 0;
    }

    public boolean createdWithOwnApp() {
        return (filter & CREATED_WITH_OWN_APP) != 0;
    }

    public boolean images() {
        return (filter & IMAGES) != 0;
    }

    public boolean latLonSetInOwnApp() {
        return (filter & LAT_LON_SET_IN_OWN_APP) != 0;
    }

    public boolean potentiallyMotionPhotos() {
        return (filter & POTENTIALLY_MOTION_PHOTOS) != 0;
    }

    public boolean noValidLocaleAddress() {
        return (filter & NO_VALID_LOCALE_ADDRESS) != 0;
    }

    public boolean deletedTooLongAgo() {
        return (filter & DELETED_TOO_LONG_AGO) != 0;
    }

}
