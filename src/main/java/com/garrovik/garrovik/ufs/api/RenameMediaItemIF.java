/*
 * Rename request for one media item, adding nothing to the shared id, parent and name.
 */
package com.garrovik.garrovik.ufs.api;

public class RenameMediaItemIF extends RenameDBItemAbstractIF {

    public RenameMediaItemIF(long id, long parentId, String name) {
        super(id, parentId, name);
    }
}
