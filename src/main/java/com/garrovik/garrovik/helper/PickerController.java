package com.garrovik.garrovik.helper;

import android.content.Intent;

/**
 * State of a picker session, in which another app asked the gallery to pick media for it.
 */
public class PickerController {

    public static boolean isPickerSession = false;

    public static void enablePickerSession() {
        isPickerSession = true;
    }

    public static void disablePickerSession() {
        isPickerSession = false;
    }

    /**
     * The returned result lets the calling app read the picked Uris.
     */
    public static void addPickerGrantFlags(Intent intent) {
        if (intent != null) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }
}
