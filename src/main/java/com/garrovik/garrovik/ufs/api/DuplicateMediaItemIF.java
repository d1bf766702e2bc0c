/*
 * Request to duplicate one media item, identified by its id and parent id.
 */
package com.garrovik.garrovik.ufs.api;

public class DuplicateMediaItemIF extends ExistingDBItemIF  {

    public DuplicateMediaItemIF( long itemId, long parentId) {
        super(itemId, parentId);
    }
}
