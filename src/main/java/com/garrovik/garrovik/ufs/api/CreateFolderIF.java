/*
 * Folder creation request adding an emoji string, stored exactly as passed, including null.
 */
package com.garrovik.garrovik.ufs.api;

public class CreateFolderIF extends CreateFolderAbstractIF  {
    private String emoji;

    public CreateFolderIF(String name, long parentId, String emoji) {
        super(name, parentId);
        this.emoji = emoji;
    }

    public String getEmoji() {
        return emoji;
    }
}
