/*
 * Command object for changing one existing item's tags: newTags holds tags to add as a single
 * string, and tagsToRemove is the list handed to the constructor, returned as is.
 */
package com.garrovik.garrovik.ufs.api;

import java.util.List;

public class SetMediaItemTagsIF extends ExistingDBItemIF {

    private final String newTags;
    List<String> tagsToRemove;

    public SetMediaItemTagsIF(long filesDBRowId, long parentId, String tags, List<String> tagsToRemove) {
        super(filesDBRowId, parentId);
        this.newTags = tags;
        this.tagsToRemove = tagsToRemove;
    }

    public String getNewTags() {
        return newTags;
    }

    public List<String> tagsToRemove() {
        return tagsToRemove;
    }
}
