/*
 * Builds its preference screen in code: one compact category holding a navigation item and a
 * switch. The navigation item opens a separate activity, and onResume refreshes its shown value
 * from DefaultFolderNameHelper, so the choice made there is visible on return. The switch is not
 * stored by the preference framework. Its state comes from the stored emoji string, and each
 * change writes that string through AppConfig.
 */
package com.garrovik.garrovik.fragments.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.garrovik.garrovik.R;
import com.garrovik.garrovik.activities.settings.DefaultFolderNameActivity;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.UserPreference;
import com.garrovik.garrovik.helper.DefaultFolderNameHelper;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.preferences.ValueNavigationPreference;

/**
 * The settings for new folders: the default folder name (opens DefaultFolderNameActivity) and the
 * default emoji icon, stored as AdvancedSettingsFragment stores them.
 */
public class NewFolderSettingsFragment extends PreferenceFragmentCompat {
    /**
     * Kept as a field so onResume can update its value text; null until onCreatePreferences runs.
     */
    private ValueNavigationPreference preferenceDefaultFolderName;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        final Context context = getPreferenceManager().getContext();
        final PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
        final PreferenceCategory category = new PreferenceCategory(context);
        category.setLayoutResource(R.layout.preference_category_compact_refactored);
        category.setTitle(R.string.preferenceCategory_titleNewFolders);
        // No icons are used, so the space for them is dropped; each item below does the same.
        category.setIconSpaceReserved(false);
        screen.addPreference(category);

        preferenceDefaultFolderName = new ValueNavigationPreference(context);
        preferenceDefaultFolderName.setKey(getString(R.string.preferenceItemKey_defaultFolderName));
        preferenceDefaultFolderName.setTitle(R.string.preferenceItem_defaultFolderName);
        preferenceDefaultFolderName.setIconSpaceReserved(false);
        // Returning true marks the click as handled. The value text is not changed here; onResume
        // sets it again once the opened activity closes.
        preferenceDefaultFolderName.setOnPreferenceClickListener(preference -> {
            GAT.sendEvent(GAT.CAT_AdvSettings, "DefaultFolderName");
            startActivity(new Intent(getActivity(), DefaultFolderNameActivity.class));
            return true;
        });
        category.addPreference(preferenceDefaultFolderName);

        final SwitchPreferenceCompat preferenceEmoji = new SwitchPreferenceCompat(context);
        preferenceEmoji.setKey(getString(R.string.preferenceItemKey_defaultEmojiIconForNewFolders));
        preferenceEmoji.setTitle(R.string.preferenceItem_defaultEmojiIconForNewFolders);
        preferenceEmoji.setIconSpaceReserved(false);
        // Not persistent, so the framework writes no boolean under this key; the real setting is
        // the emoji string in AppConfig.
        preferenceEmoji.setPersistent(false);
        final String emojiIcon = AppConfig.getString(UserPreference.DefaultEmojiIconForNewFolders);
        // Checked only when a non-null, non-empty emoji string is stored.
        preferenceEmoji.setChecked(emojiIcon != null && !emojiIcon.isEmpty());
        preferenceEmoji.setOnPreferenceChangeListener((preference, newValue) -> {
            final boolean isChecked = (boolean) newValue;
            GAT.sendEvent(GAT.CAT_AdvSettings, isChecked ? GAT.ACT_EmojiNoneDeactivate : GAT.ACT_EmojiNoneActivate);
            // On stores a fixed default character; off stores an empty string, which the check
            // above then reads as unchecked. Returning true lets the switch take the new state.
            AppConfig.setString(UserPreference.DefaultEmojiIconForNewFolders, isChecked ? "\uD83D\uDE0A" : "");
            return true;
        });
        category.addPreference(preferenceEmoji);

        setPreferenceScreen(screen);
    }

    /** The name may have changed in DefaultFolderNameActivity. */
    @Override
    public void onResume() {
        super.onResume();
        final FragmentActivity activity = getActivity();
        // Skips the update without an activity or before the item exists. With name option 1 the
        // value is today's date in the chosen format; otherwise it is the quoted unnamed name.
        if (activity != null && preferenceDefaultFolderName != null)
            preferenceDefaultFolderName.setValueText(DefaultFolderNameHelper.getDefaultFolderNameDisplayValue(activity));
    }
}
