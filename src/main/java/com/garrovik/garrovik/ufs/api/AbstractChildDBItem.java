package com.garrovik.garrovik.ufs.api;

/**
 * Base of the API inputs that refer to an item below a parent folder.
 */
public abstract class AbstractChildDBItem {
    private long parentId;

    public AbstractChildDBItem(long parentId) {
        this.parentId = parentId;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }
}
