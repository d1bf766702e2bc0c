/*
 * Folder query filter adding a SOFT_DELETED bit (0x2000) to the base flags; softDeleted() tests it
 * with a bitwise AND like the base afterId().
 */
package com.garrovik.garrovik.ufs.api;

public class MediaFolderFilterIF extends DBItemFilterIF {
    public static final int SOFT_DELETED = 0x2000;

    public MediaFolderFilterIF() {
        super();
    }

    public MediaFolderFilterIF(int mediaItemFilter) {
        super(mediaItemFilter);
    }

    public MediaFolderFilterIF(int mediaItemFilter, long afterId) {
        super(mediaItemFilter, afterId);
    }

    public boolean softDeleted() {
        return (filter & SOFT_DELETED) != 0;
    }

}
