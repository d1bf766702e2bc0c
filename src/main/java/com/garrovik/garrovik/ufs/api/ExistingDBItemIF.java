/*
 * Reference to an existing database item by its id and parent id.
 */
package com.garrovik.garrovik.ufs.api;

public class ExistingDBItemIF extends AbstractChildDBItem {
    long id;

    public ExistingDBItemIF(long id, long parentId) {
        super(parentId);
        this.id = id;
    }

    /**
     * Parent id -1 marks a reference where only the id is known, as DBItemsList builds from id
     * lists.
     */
    public ExistingDBItemIF(long id) {
        super(-1);
        this.id = id;
    }

    public long getId() {
        return id;
    }

}
