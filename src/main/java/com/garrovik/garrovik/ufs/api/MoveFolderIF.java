/*
 * Folder move request that keeps the destination folder id in the inherited parent id slot.
 */
package com.garrovik.garrovik.ufs.api;

public class MoveFolderIF extends ExistingDBItemIF  {

    public MoveFolderIF(long sourceFolderId, long destinationFolderId) {
        super(sourceFolderId, destinationFolderId);
    }

    public long getToParentId() {
        return getParentId();
    }
}
