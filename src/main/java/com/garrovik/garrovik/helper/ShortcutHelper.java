package com.garrovik.garrovik.helper;

import android.app.Activity;
import android.content.Intent;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.garrovik.garrovik.activities.FolderActivity;
import com.garrovik.garrovik.config.Const;
import com.garrovik.garrovik.models.Shortcut;

/**
 * Pins shortcuts to the home screen. Their intents start FolderActivity, which runs them.
 */
public class ShortcutHelper {

    /** Ids only need to differ from those of shortcuts pinned before. */
    public static long GetNewShortcutId(Activity activity) {
        return System.currentTimeMillis();
    }

    /** 0, the root level, when the intent names no target. */
    public static long GetTargetObjectIdFromIntent(Intent intent) {
        return intent.getLongExtra(Const.SHORTCUT_INTENT_EXTRA_TARGET_OBJECT_ID, 0);
    }

    /** The launcher asks the user to confirm; launchers without pinning support ignore it. */
    public static void CreateShortcut(Activity activity, Shortcut shortcut) {
        Intent intent = new Intent(activity, FolderActivity.class);
        intent.setAction(shortcut.getIntentAction());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(Const.SHORTCUT_INTENT_EXTRA_TYPE, shortcut.type);
        intent.putExtra(Const.SHORTCUT_INTENT_EXTRA_TARGET_OBJECT_ID, shortcut.targetObjectId);
        intent.putExtra(Const.SHORTCUT_INTENT_EXTRA_AFTER_CREATION, shortcut.afterCreation);
        intent.putExtra(Const.SHORTCUT_INTENT_EXTRA_FOLDER_NAME_FROM, shortcut.folderNameFrom);
        intent.putExtra(Const.SHORTCUT_INTENT_EXTRA_FOLDER_NAME_TO_USE, shortcut.folderNameToUse);
        intent.putExtra(Const.SHORTCUT_INTENT_EXTRA_FOLDER_CREATION, shortcut.folderCreation);

        ShortcutInfoCompat shortcutInfo = new ShortcutInfoCompat.Builder(activity, shortcut.id)
                .setShortLabel(shortcut.name)
                .setIcon(IconCompat.createWithResource(activity, shortcut.iconResId))
                .setIntent(intent)
                .build();

        if (ShortcutManagerCompat.isRequestPinShortcutSupported(activity)) {
            ShortcutManagerCompat.requestPinShortcut(activity, shortcutInfo, null);
        }
    }
}
