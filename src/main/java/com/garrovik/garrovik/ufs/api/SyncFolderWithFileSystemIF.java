/*
 * Request carrying only a files-DB id, for syncing that item with the file system.
 */
package com.garrovik.garrovik.ufs.api;

public class SyncFolderWithFileSystemIF extends ExistingDBItemIF {

    public SyncFolderWithFileSystemIF(long filesDBId) {
        super(filesDBId);
    }

}
