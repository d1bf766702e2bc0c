/*
 * Declares the pieces of a debug log view: a fixed log tag, one text buffer shared by every
 * instance, and a dialog with a text field per instance. Static logging entry points sit beside
 * instance show and refresh methods.
 */
package com.garrovik.garrovik.helper;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;

public class DebugDialog {
    private static final String logTag = "[ELFLOG]";

    /**
     * Static, so one buffer serves all instances and static calls for the life of the process.
     */
    private static final StringBuilder currentStringBuilder = new StringBuilder();

    private Dialog logDialog;
    private EditText logEditText;

    public static void DebugLog(final String formatString, final Object... varargs) {

    }

    /**
     * The logTag parameter shadows the class's logTag field inside this method.
     */
    public static void DebugLogEx(final String logTag, final String formatString, final Object... varargs) {

    }

    public static void attach(final Context context) {

    }

    // Constructor
    public DebugDialog(final Context context) {

    }

    public void show() {

    }

    private void updateView() {

    }
}
