/*
 * Shows the new-folder options as a non-cancelable dialog and fills it from stored preferences.
 * Callers attach the positive and negative callbacks first, because build() reads them when it
 * creates the dialog. build() then sets the emoji radio buttons and the slash checkbox from
 * AppConfig, and show() displays the dialog. The positive wrapper gets the dialog itself, so the
 * caller's callback can read the views before a "Save" event is sent.
 */
package com.garrovik.garrovik.dialogs;

import android.app.Activity;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.UserPreference;
import com.garrovik.garrovik.helper.GAT;

public class NewFolderOptionsDialog {
    private final Context context;
    private MaterialDialog.SingleButtonCallback buttonCallback;
    private MaterialDialog.SingleButtonCallback negativeButtonCallback;
    private MaterialDialog materialDialog;

    public NewFolderOptionsDialog(Context context){
        this.context = context;
    }

    /**
     * Always passes DialogAction.POSITIVE, whatever button value the wrapper received, and sends
     * the "Save" event after the caller's callback returns.
     */
    private void callCallback(@NonNull MaterialDialog.SingleButtonCallback callback, @Nullable MaterialDialog materialDialog) {
        callback.onClick(materialDialog, DialogAction.POSITIVE);
        GAT.sendEvent(GAT.CAT_NewFolderOptions, "Save");
    }

    public void attachButtonCallback(@NonNull Activity context, @NonNull MaterialDialog.SingleButtonCallback callback) {
        // The cast selects the Context overload; without it, the call would resolve to this
        // Activity overload again.
        attachButtonCallback((Context)context, callback);
    }

    public void attachButtonCallback(@NonNull Context context, @NonNull MaterialDialog.SingleButtonCallback callback) {
        // Only stores the wrapper, so it takes effect only if attached before build().
        this.buttonCallback =  (dialog, which) -> callCallback(callback, dialog);
    }

    public void attachNegativeButtonCallback(@NonNull Context context, @NonNull MaterialDialog.SingleButtonCallback callback) {
        // Forwards the dialog and the button value unchanged and sends no event.
        this.negativeButtonCallback =  (dialog, which) -> callback.onClick(dialog, which);
    }

    public void build() {
        materialDialog = new MaterialDialog.Builder(context)
                .title(context.getString(R.string.dialog_new_folder_preferences_title))
                .cancelable(false)
                .customView(R.layout.dialog_new_folder_options, true)
                .positiveText(R.string.dialog_new_folder_options_positive)
                .onPositive(buttonCallback)
                .negativeText(R.string.dialog_new_folder_options_negative)
                .onNegative(negativeButtonCallback)
                .build();

        // These views come from R.layout.dialog_new_folder_options, so the lookups only work after
        // the dialog has been built.
        RadioButton defaultEmojiIconRadioButton = (RadioButton) materialDialog.findViewById(R.id.radio_new_folder_emoji_default);
        RadioButton noneEmojiIconRadioButton = (RadioButton) materialDialog.findViewById(R.id.radio_new_folder_emoji_none);

        String emojiIcon = AppConfig.getString(UserPreference.DefaultEmojiIconForNewFolders);
        // Only the exact literal that AdvancedSettingsFragment stores when its switch is on
        // selects the default radio button. A null, empty or any other stored string selects
        // "none", so exactly one button ends up checked.
        if (emojiIcon != null && !emojiIcon.isEmpty() && "\ud83d\ude0a".equals(emojiIcon)) {
            defaultEmojiIconRadioButton.setChecked(true);
            noneEmojiIconRadioButton.setChecked(false);
        } else {
            defaultEmojiIconRadioButton.setChecked(false);
            noneEmojiIconRadioButton.setChecked(true);
        }

        CheckBox checkBoxUseSlashesForNewFolderCreation = (CheckBox) materialDialog.findViewById(R.id.checkBox_new_folder_use_slashes);

        // The checkbox only shows the stored flag here; nothing in this class writes it back.
        checkBoxUseSlashesForNewFolderCreation.setChecked(AppConfig.isEnabled(UserPreference.SlashBasedFolderCreationToCreateFullPaths));

        GAT.sendEvent(GAT.CAT_NewFolderOptions, "Show");
    }

    public void dismiss() {
        // Does nothing if build() has not run.
        if (materialDialog != null) {
            materialDialog.dismiss();
        }
    }

    public void show() {
        // build() must run first. Any exception from show is sent through GAT.SendExceptionEvent
        // instead of being thrown.
        try {
            materialDialog.show();
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
    }
}
