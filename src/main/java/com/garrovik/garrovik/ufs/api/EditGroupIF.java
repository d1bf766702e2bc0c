/*
 * Group edit request using only the shared name and color fields, with no emoji.
 */
package com.garrovik.garrovik.ufs.api;

public class EditGroupIF extends EditFolderAbstractIF {

    public EditGroupIF(long id, long parentId, String name, String frameColor, String fillColor) {
        super(id, parentId, name, frameColor, fillColor);
    }

}
