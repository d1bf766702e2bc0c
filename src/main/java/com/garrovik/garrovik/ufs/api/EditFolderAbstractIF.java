/*
 * Shared base for folder and group edit requests: an existing item's id and parent plus the new
 * name, frame color and fill color, all stored as passed, nulls included.
 */
package com.garrovik.garrovik.ufs.api;

public abstract class EditFolderAbstractIF extends ExistingDBItemIF  {
    String name;
    String frameColor;
    String fillColor;

    public EditFolderAbstractIF(long id, long parentId, String name, String frameColor, String fillColor) {
        super(id, parentId);
        this.name = name;
        this.frameColor = frameColor;
        this.fillColor = fillColor;
    }

    public String getName() {
        return name;
    }

    public String getFrameColor() {
        return frameColor;
    }

    public String getFillColor() {
        return fillColor;
    }

}
