/*
 * Sets up the advanced settings screen from an XML resource. It strips every icon, gives the
 * categories a compact layout, and binds the four switches to AppConfig values: each switch starts
 * from the stored value and writes the new value back when toggled. The default-folder-name entry
 * shows its current value from DefaultFolderNameHelper and opens DefaultFolderNameActivity when
 * clicked. onResume refreshes that value, so a change made in the other activity shows up on
 * return.
 */
package com.garrovik.garrovik.fragments.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreferenceCompat;

import com.garrovik.garrovik.R;
import com.garrovik.garrovik.activities.settings.DefaultFolderNameActivity;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.UserPreference;
import com.garrovik.garrovik.helper.DefaultFolderNameHelper;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.preferences.ValueNavigationPreference;
import com.garrovik.garrovik.ufs.location.BackgroundProcessor;

public class AdvancedSettingsFragment extends PreferenceFragmentCompat {

    /**
     * The result type T is inferred from the assignment target. A key that is missing yields null,
     * and a preference of another type fails with ClassCastException at the assignment.
     */
    private <T extends Preference> T FindPreferenceEx(int preferenceItemKeyRessourceId) {
        return findPreference(getString(preferenceItemKeyRessourceId));
    }

    /**
     * Gives each category the compact layout and recurses into the children of every group,
     * including the screen root. Any other preference ends the recursion.
     */
    private void applyCategoryLayoutsRecursively(@Nullable Preference preference) {
        if (null == preference) {
            return;
        }

        if (preference instanceof PreferenceCategory) {
            final PreferenceCategory preferenceCategory = (PreferenceCategory) preference;
            preferenceCategory.setLayoutResource(R.layout.preference_category_compact_refactored);
        }

        // A PreferenceCategory is also a PreferenceGroup, so after getting its layout the category
        // falls through and its children are visited too.
        if (preference instanceof PreferenceGroup) {
            final PreferenceGroup preferenceGroup = (PreferenceGroup) preference;

            for (int i = 0; i < preferenceGroup.getPreferenceCount(); i++) {
                applyCategoryLayoutsRecursively(preferenceGroup.getPreference(i));
            }
        }
    }

    private void refreshDefaultFolderNamePreferenceState(@NonNull ValueNavigationPreference preference) {
        final FragmentActivity activity = getActivity();

        // Skipped while the fragment has no activity, because the helper needs one to build the
        // display text.
        if (null == activity) {
            return;
        }

        preference.setValueText(DefaultFolderNameHelper.getDefaultFolderNameDisplayValue(activity));
    }

    /**
     * Entfernt alle Icons rekursiv von Preferences und PreferenceGroups.
     *
     * @param pref die zu bearbeitende Preference-Wurzel
     */
    private void removeIconsRecursively(@Nullable Preference pref) {
        if (pref == null) {
            return;
        }
        pref.setIcon(null);
        // Without this, a blank icon slot would still indent the title after the icon is cleared.
        pref.setIconSpaceReserved(false);

        if (pref instanceof PreferenceGroup) {
            PreferenceGroup group = (PreferenceGroup) pref;
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                removeIconsRecursively(group.getPreference(i));
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences_advanced_settings, rootKey);

        // Both passes start at the screen root and cover the whole tree.
        removeIconsRecursively(getPreferenceScreen());
        applyCategoryLayoutsRecursively(getPreferenceScreen());

        final Activity activity = getActivity();

        // With no activity, no listener is bound and every switch keeps the state given in the
        // XML.
        if (null == activity) {
            return;
        }

        final SwitchPreferenceCompat preferenceRecentlyDeleted = FindPreferenceEx(R.string.preferenceItemKey_recentlyDeleted);

        if (null != preferenceRecentlyDeleted) {
            // The starting state comes from AppConfig rather than the preference's own storage, so
            // the switch shows the value the rest of the app reads.
            preferenceRecentlyDeleted.setChecked(AppConfig.isEnabled(UserPreference.TrashBin));

            // Returning true lets the switch commit the new state after AppConfig has been
            // updated.
            preferenceRecentlyDeleted.setOnPreferenceChangeListener((preference, newValue) -> {
                final boolean isEnabled = (boolean)newValue;
                GAT.sendEvent(GAT.CAT_AdvSettings, isEnabled ? GAT.ACT_TrashBinOn : GAT.ACT_TrashBinOff);
                AppConfig.set(UserPreference.TrashBin, isEnabled);

                // Turning the bin off queues background deletion of media already marked for
                // deletion, using the activity captured above. An exception from queuing is
                // reported and the toggle still succeeds.
                if (!isEnabled) {
                    try {
                        BackgroundProcessor.enqueueDeleteMediaMarkedForDeletionProcessing(activity);
                    } catch (Exception e) {
                        GAT.SendExceptionEvent(e);
                    }
                }

                return true;
            });
        }

        final SwitchPreferenceCompat preferenceDefaultEmojiIconForNewFolders = FindPreferenceEx(R.string.preferenceItemKey_defaultEmojiIconForNewFolders);

        if (null != preferenceDefaultEmojiIconForNewFolders) {
            final String emojiIcon = AppConfig.getString(UserPreference.DefaultEmojiIconForNewFolders);
            // The switch is on whenever any non-empty string is stored, even one that differs from
            // the literal written below.
            preferenceDefaultEmojiIconForNewFolders.setChecked(emojiIcon != null && !emojiIcon.isEmpty());

            preferenceDefaultEmojiIconForNewFolders.setOnPreferenceChangeListener((preference, newValue) -> {
                final boolean isChecked = (boolean)newValue;

                GAT.sendEvent(GAT.CAT_AdvSettings, isChecked ? GAT.ACT_EmojiNoneDeactivate : GAT.ACT_EmojiNoneActivate);
                // On stores a fixed emoji literal and off stores an empty string;
                // NewFolderOptionsDialog compares against the same literal.
                AppConfig.setString(UserPreference.DefaultEmojiIconForNewFolders, isChecked ? "\uD83D\uDE0A" : "");

                return true;
            });
        }

        final SwitchPreferenceCompat preferenceRecognizeText = FindPreferenceEx(R.string.preferenceItemKey_searchRecognizeText);

        if (null != preferenceRecognizeText) {
            preferenceRecognizeText.setChecked(AppConfig.isEnabled(UserPreference.UseRecognizedTextInImagesForPhotoSearch));

            preferenceRecognizeText.setOnPreferenceChangeListener((preference, newValue) -> {
                final boolean isEnabled = (boolean)newValue;
                GAT.sendEvent(GAT.CAT_AdvSettings, isEnabled ? GAT.ACT_RecognizeTextOn : GAT.ACT_RecognizeTextOff);
                AppConfig.set(UserPreference.UseRecognizedTextInImagesForPhotoSearch, isEnabled);
                return true;
            });
        }

        final SwitchPreferenceCompat preferenceSearchPlaces = FindPreferenceEx(R.string.preferenceItemKey_searchPlaces);

        if (null != preferenceSearchPlaces) {
            preferenceSearchPlaces.setChecked(AppConfig.isEnabled(UserPreference.UseImagePlacesForPhotoSearch));

            preferenceSearchPlaces.setOnPreferenceChangeListener((preference, newValue) -> {
                final boolean isEnabled = (boolean)newValue;
                GAT.sendEvent(GAT.CAT_AdvSettings, isEnabled ? GAT.ACT_SearchPlacesOn : GAT.ACT_SearchPlacesOff);
                AppConfig.set(UserPreference.UseImagePlacesForPhotoSearch, isEnabled);
                return true;
            });
        }

        final ValueNavigationPreference preferenceDefaultFolderName = FindPreferenceEx(R.string.preferenceItemKey_defaultFolderName);

        if (null != preferenceDefaultFolderName) {
            refreshDefaultFolderNamePreferenceState(preferenceDefaultFolderName);

            preferenceDefaultFolderName.setOnPreferenceClickListener((preference) -> {
                GAT.sendEvent(GAT.CAT_AdvSettings, "DefaultFolderName");

                // getActivity() is read at click time rather than using the activity captured
                // during creation.
                final Intent intent = new Intent(getActivity(), DefaultFolderNameActivity.class);
                startActivity(intent);

                return true;
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including when the user returns from DefaultFolderNameActivity.
        final ValueNavigationPreference preferenceDefaultFolderName =
                FindPreferenceEx(R.string.preferenceItemKey_defaultFolderName);

        if (null != preferenceDefaultFolderName) {
            refreshDefaultFolderNamePreferenceState(preferenceDefaultFolderName);
        }
    }
}
