package com.garrovik.garrovik.models;

import com.garrovik.garrovik.config.Const;

/**
 * A home screen shortcut that creates a new folder in a group or opens a folder. The values end
 * up as the action and extras of the shortcut's intent.
 */
public class Shortcut {
    public final String id;
    public final int iconResId;
    public final String name;
    /** Const.SHORTCUT_TYPE_* */
    public final int type;
    public final long targetObjectId;
    /** Const.SHORTCUT_FOLDER_NAME_* */
    public final int folderNameFrom;
    public final String folderNameToUse;
    /** Const.SHORTCUT_FOLDER_CREATION_* */
    public final int folderCreation;
    /** Const.SHORTCUT_AFTER_CREATION_*: what happens once the folder is open. */
    public final int afterCreation;

    private Shortcut(String id, int iconResId, String name, int type, long targetObjectId, int folderNameFrom, String folderNameToUse, int folderCreation, int afterCreation) {
        this.id = id;
        this.iconResId = iconResId;
        this.name = name;
        this.type = type;
        this.targetObjectId = targetObjectId;
        this.folderNameFrom = folderNameFrom;
        this.folderNameToUse = folderNameToUse;
        this.folderCreation = folderCreation;
        this.afterCreation = afterCreation;
    }

    /** groupId 0 creates the folder on the root level. */
    public static Shortcut CreateNewShortcutForNewFolder(String id, int iconResId, String name, long groupId, int folderNameFrom, String folderNameToUse, int folderCreation, int afterCreation) {
        return new Shortcut(id, iconResId, name, Const.SHORTCUT_TYPE_NEW_FOLDER, groupId, folderNameFrom, folderNameToUse, folderCreation, afterCreation);
    }

    public static Shortcut CreateNewShortcutForOpenFolder(String id, int iconResId, String name, long folderId, int afterCreation) {
        return new Shortcut(id, iconResId, name, Const.SHORTCUT_TYPE_OPEN_FOLDER, folderId, Const.SHORTCUT_FOLDER_NAME_UNNAMED, "", Const.SHORTCUT_FOLDER_CREATION_CONFIRM_MANUALLY, afterCreation);
    }

    public String getIntentAction() {
        return (type == Const.SHORTCUT_TYPE_NEW_FOLDER) ? Const.SHORTCUT_INTENT_ACTION_NEW_FOLDER : Const.SHORTCUT_INTENT_ACTION_OPEN_FOLDER;
    }
}
