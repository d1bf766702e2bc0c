/*
 * Folder edit request that adds an emoji to the shared edit fields.
 */
package com.garrovik.garrovik.ufs.api;

public class EditFolderIF extends EditFolderAbstractIF {
    String emoji;

    public EditFolderIF(long id, long parentId, String name, String frameColor, String fillColor, String emoji) {
        super(id, parentId, name, frameColor, fillColor);
	    // Null becomes an empty string, so getEmoji never returns null.
	    this.emoji = emoji==null? "" : emoji;
    }

    public String getEmoji() {
        return emoji;
    }
}
