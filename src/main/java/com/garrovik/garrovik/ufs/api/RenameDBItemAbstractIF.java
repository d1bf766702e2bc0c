/*
 * Base for rename requests: an existing item's id and parent id plus the new name, kept
 * package-private.
 */
package com.garrovik.garrovik.ufs.api;

public abstract class RenameDBItemAbstractIF extends ExistingDBItemIF  {
    String name;

    public RenameDBItemAbstractIF(long id, long parentId, String name) {
        super(id, parentId);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
