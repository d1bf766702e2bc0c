/*
 * Robolectric tests for the settings screens, opened from a folders screen that each test starts
 * fresh. The first test taps each item and checks the dialog, activity or link intent it starts.
 * The second test flips the advanced switches and checks that the code using those values sees the
 * change. It also checks that the folders screen's new-folder options read and write the same
 * stored values. Intents are taken from the shadow activity, or else from the application, without
 * being launched.
 */
package com.garrovik.garrovik.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.garrovik.garrovik.Host;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.UserPreference;
import com.garrovik.garrovik.search.MatchOptions;
import com.garrovik.garrovik.ufs.VersionInfo;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // a tall screen shows every settings item
public class SettingsActivityRefactoredTest {
    /**
     * Set before each test; settings() opens from it, and later steps return to it.
     */
    Activity folders;

    @After
    public void letTheBackgroundFinish() {
        Host.settle();
    }

    @Before
    public void openSettings() {
        Host.freshProcess();
        folders = Host.startToFolders();
    }

    /**
     * Opens settings through the folders menu and checks that it is SettingsActivityRefactored.
     */
    Activity settings() {
        Shadows.shadowOf(folders).clickMenuItem(R.id.action_settings);
        Activity settings = Host.next(folders);
        assertTrue(settings instanceof SettingsActivityRefactored);
        return settings;
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Taps the item titled `title` and returns the intent it started (without opening it). */
    static Intent tapAndGetStarted(Activity activity, int title) {
        Host.tap(root(activity), activity.getString(title));
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        // Some items start their intent through the application rather than the activity, so both
        // queues are checked.
        if (started == null) started = Shadows.shadowOf(Host.app()).getNextStartedActivity();
        return started;
    }

    @Test
    public void everyItemOpensWhatItNames() {
        Activity settings = settings();

        Host.tap(root(settings), settings.getString(R.string.preferenceItem_version));
        // The version item shows a dialog titled with the full version name.
        assertEquals(VersionInfo.versionFullName(settings), Host.dialog().getTitleView().getText().toString());
        Host.dialog().dismiss();

        Intent help = tapAndGetStarted(settings, R.string.preferenceItem_help);
        // Help starts a mailto intent addressed to the contact email.
        assertEquals("mailto", help.getData().getScheme());
        assertTrue(help.getData().toString().contains(settings.getString(R.string.contact_us_email)));
        assertEquals(settings.getString(R.string.faq_website), tapAndGetStarted(settings, R.string.preferenceItem_faq).getDataString());

        Host.tap(root(settings), settings.getString(R.string.preferenceItem_legalInformation));
        Activity legal = Host.next(settings);
        assertTrue(legal instanceof LegalInformationActivity);
        assertEquals(legal.getString(R.string.privacy_policy_website), tapAndGetStarted(legal, R.string.preferenceItem_privacyPolicy).getDataString());
        assertEquals(legal.getString(R.string.terms_of_use_website), tapAndGetStarted(legal, R.string.preferenceItem_termsOfUse).getDataString());
        assertEquals(legal.getString(R.string.imprint_website), tapAndGetStarted(legal, R.string.preferenceItem_imprint).getDataString());
        // without Play services the licences come in a dialog, with them on their own screen
        Host.tap(root(legal), legal.getString(R.string.preferenceItem_license));
        assertEquals(legal.getString(R.string.preferenceItem_license), Host.dialog().getTitleView().getText().toString());
        Host.dialog().dismiss();
        // Recording a package named com.google.android.gms as installed makes the license item
        // take its Play services path.
        PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.gms";
        services.applicationInfo = new ApplicationInfo();
        services.applicationInfo.packageName = services.packageName;
        Shadows.shadowOf(Host.app().getPackageManager()).installPackage(services);
        assertEquals(OssLicensesMenuActivity.class.getName(), tapAndGetStarted(legal, R.string.preferenceItem_license).getComponent().getClassName());

        // The earlier settings activity is still open, so its items can be tapped again.
        Host.tap(root(settings), settings.getString(R.string.preferenceItem_advanced));
        Activity advanced = Host.next(settings);
        assertTrue(advanced instanceof AdvancedSettingsActivity);
        Host.tap(root(advanced), advanced.getString(R.string.preferenceItem_defaultFolderName));
        assertTrue(Host.next(advanced) instanceof DefaultFolderNameActivity);
    }

    @Test
    public void advancedSwitchesAreStoredAndReadBackByTheirUsers() {
        Activity settings = settings();
        Host.tap(root(settings), settings.getString(R.string.preferenceItem_advanced));
        Activity advanced = Host.next(settings);
        // Place matching is on before the switches are flipped.
        assertTrue(new MatchOptions().matchReverseGeocodedAddress());
        // One tap on each of the four switches; afterwards the trash, place search, text search
        // and default emoji are all off.
        for (int title : new int[] {R.string.preferenceItem_recentlyDeleted, R.string.preferenceItem_searchPlaces,
                R.string.preferenceItem_searchRecognizeText, R.string.preferenceItem_defaultEmojiIconForNewFolders})
            Host.tap(root(advanced), advanced.getString(title));

        assertFalse(AppConfig.isEnabled(UserPreference.TrashBin));
        assertFalse(new MatchOptions().matchReverseGeocodedAddress());
        assertFalse(new MatchOptions().matchRecognizedText());
        // a new folder starts without an emoji
        Host.tap(root(folders), folders.getString(R.string.STRING_NEW_FOLDER_TITLE));
        assertEquals("", ((EditText) Host.dialog().findViewById(R.id.editText_folder_emoji_icon)).getText().toString());
        Host.dialog().dismiss();

        // the new-folder preferences of the folders screen read and write the same values
        Host.longTap(root(folders), folders.getString(R.string.STRING_NEW_FOLDER_TITLE));
        Host.tap(Host.dialog().getWindow().getDecorView(), folders.getString(R.string.new_folder_options_preferences));
        MaterialDialog options = Host.dialog();
        // "None" is checked because the emoji switch was turned off in advanced settings.
        assertTrue(((RadioButton) options.findViewById(R.id.radio_new_folder_emoji_none)).isChecked());
        options.findViewById(R.id.radio_new_folder_emoji_default).performClick();
        options.findViewById(R.id.checkBox_new_folder_use_slashes).performClick();
        Host.click(options, DialogAction.POSITIVE);
        assertTrue(AppConfig.isEnabled(UserPreference.SlashBasedFolderCreationToCreateFullPaths));

        // the screen opened again shows what was stored; switching back on restores the trash
        Host.tap(root(settings), settings.getString(R.string.preferenceItem_advanced));
        advanced = Host.next(settings);
        // The advanced screen's first fragment is the preference screen, so its switches can be
        // read directly.
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) ((FragmentActivity) advanced).getSupportFragmentManager().getFragments().get(0);
        assertFalse(((SwitchPreferenceCompat) screen.findPreference(advanced.getString(R.string.preferenceItemKey_recentlyDeleted))).isChecked());
        // The emoji switch is on again because the options dialog chose the default emoji.
        assertTrue(((SwitchPreferenceCompat) screen.findPreference(advanced.getString(R.string.preferenceItemKey_defaultEmojiIconForNewFolders))).isChecked());
        Host.tap(root(advanced), advanced.getString(R.string.preferenceItem_recentlyDeleted));
        assertTrue(AppConfig.isEnabled(UserPreference.TrashBin));
    }
}
