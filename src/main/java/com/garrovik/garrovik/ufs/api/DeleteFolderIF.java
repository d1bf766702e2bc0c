/*
 * Folder deletion request naming the folder by id together with its parent id.
 */
package com.garrovik.garrovik.ufs.api;

public class DeleteFolderIF extends ExistingDBItemIF  {

    public DeleteFolderIF(long folderId, long parentId) {
        super(folderId, parentId);
    }
}
