/*
 * Request marking one media item, named by its id and parent id, as a motion photo.
 */
package com.garrovik.garrovik.ufs.api;

public class SetMediaItemAsMotionPhotoIF extends ExistingDBItemIF  {

    public SetMediaItemAsMotionPhotoIF(long itemId, long parentId) {
        super(itemId, parentId);
    }

}
