/*
 * Shared base for folder and group creation requests, pairing the new item's name with the parent
 * id handed to the superclass.
 */
package com.garrovik.garrovik.ufs.api;

public abstract class CreateFolderAbstractIF extends AbstractChildDBItem  {
    private String name;

    public CreateFolderAbstractIF(String name, long parentId) {
        super(parentId);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
