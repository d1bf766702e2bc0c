/*
 * Caption change request for one media item, carrying the caption text and a replaceCaption flag
 * that is passed on unchanged and read through replaceCaption().
 */
package com.garrovik.garrovik.ufs.api;

public class SetMediaItemCaptionIF extends ExistingDBItemIF  {
    private final String caption;
    private final boolean replaceCaption;


    public SetMediaItemCaptionIF(long itemId, long parentId, String caption, boolean replaceCaption) {
        super(itemId, parentId);
        this.caption = caption;
        this.replaceCaption = replaceCaption;
    }

    public String getCaption() {
        return caption;
    }

    public boolean replaceCaption() {
        return replaceCaption;
    }

}
