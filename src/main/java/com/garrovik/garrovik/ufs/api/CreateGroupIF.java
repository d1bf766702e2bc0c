/*
 * Group creation request carrying only the shared name and parent id, with no emoji.
 */
package com.garrovik.garrovik.ufs.api;

public class CreateGroupIF extends CreateFolderAbstractIF  {

    public CreateGroupIF(String name, long parentId) {
        super(name, parentId);
    }

}
