/*
 * Carries a media item's id, its parent id and a new file size, handing the two ids to
 * ExistingDBItemIF.
 */
package com.garrovik.garrovik.ufs.api;

public class SetMediaItemFileSizeIF extends ExistingDBItemIF {
    private final long fileSize;

    public SetMediaItemFileSizeIF(long parentId, long id, long fileSize) {
        super(id, parentId);
        this.fileSize = fileSize;
    }

    public long getFileSize() {
        return fileSize;
    }
}
