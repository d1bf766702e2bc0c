/*
 * A settings screen built from a preference XML resource: it strips icons, sets category layouts,
 * attaches click and change listeners by key, and refreshes summaries and widgets on create and
 * again on resume. Turning the storage-medium switch leads to a confirm dialog and a background
 * free-space check. After that, either a directory picker opens for removable storage or files
 * move back to default storage, and the result is reported on the UI thread. File-system sync goes
 * through a confirm dialog, a possible media-location permission prompt, and a worker thread held
 * in syncThread until something starts it. During these flows the screen orientation is locked,
 * and DisableInteraction toggles the flag that DisableBack reports.
 */
package com.garrovik.garrovik.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.activites.AdvancedSettingsActivity;
import com.garrovik.garrovik.activites.HandledActivity;
import com.garrovik.garrovik.activites.LegalInformationActivity;
import com.garrovik.garrovik.activites.PasscodeLockActivity;
import com.garrovik.garrovik.activites.PaywallActivity;
import com.garrovik.garrovik.application.GarrovikApplication;
import com.garrovik.garrovik.compat.ApiShared;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.AppFeature;
import com.garrovik.garrovik.config.AppPreferences;
import com.garrovik.garrovik.config.UserPreference;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.IAP;
import com.garrovik.garrovik.helper.LocalTime;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.importer.Importer;
import com.garrovik.garrovik.progresstracker.ProgressTracker;
import com.garrovik.garrovik.progresstracker.ProgressTrackerDialog;
import com.garrovik.garrovik.ufs.VersionInfo;
import com.garrovik.garrovik.ufs.file.PathForDisplay;
import com.garrovik.garrovik.ufs.location.MediaItemSize;
import com.garrovik.garrovik.ufs.location.Relocation;
import com.garrovik.garrovik.ufs.location.UFS;
import com.garrovik.garrovik.ufs.storagedevice.RemovableLocalStorage;
import com.garrovik.garrovik.ufs.storagedevice.Storage;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public class SettingsFragmentRefactored extends PreferenceFragmentCompat {
    /**
     * Set and cleared by DisableInteraction and read through DisableBack; it is true while the
     * sync dialog or its result dialog is pending.
     */
    boolean disableBack = false;

    /**
     * Monotonic milliseconds of the last accepted switch change. OnPreferenceChangeListener
     * rejects any change that arrives within 50 ms of it.
     */
    long timestampLastClicked = 0; //prevent multiple clicks

    /**
     * Looked up by key in onCreatePreferences and null until then;
     * RemoveManageSubscriptionsPreference does nothing while it is null.
     */
    PreferenceScreen preferenceScreen;
    /**
     * Null if the inflated XML has no item with this key; setStateOfStorageMediumSwitch checks for
     * that before touching it.
     */
    SwitchPreferenceCompat switchStorageMedium;
    /**
     * A sync thread that is built but not yet started, kept so the permission callback can start
     * it later; StartSyncThread clears it after starting it.
     */
    Thread syncThread;

    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the fragment is started; each picker result goes to onDirectoryPickerResult.
     */
    private final ActivityResultLauncher<Intent> directoryPickerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            this::onDirectoryPickerResult);

    /**
     * The grant map is not inspected: the pending sync thread is started whether or not the
     * permissions were granted.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), isGranted -> {
                StartSyncThread();
            });

    /**
     * Turns a string resource id into its key and looks the preference up. The generic return is
     * unchecked, so asking for the wrong subtype fails with ClassCastException at the caller's
     * assignment or cast.
     */
    private <T extends Preference> T FindPreferenceEx(int _key)
    {
        String key = getString(_key);
        return findPreference(key);
    }

    /**
     * The key is non-null here because only preferences found by key get the click listener that
     * calls this.
     */
    private boolean Match(String key, int _key)
    {
        String key2 = getString(_key);
        return key.equals(key2);
    }

    /**
     * Shows the full version name as the version item's summary, and skips quietly when the
     * fragment is detached or the item is missing.
     */
    private void RefreshAppVersionDisplay()
    {
        Activity activity = this.getActivity();
        if (activity == null)
            return;
        String versionFullName = VersionInfo.versionFullName(activity);
        Preference preference = FindPreferenceEx(R.string.preferenceItemKey_version);
        if (preference != null)
            preference.setSummary(versionFullName);
    }

    /**
     * Runs from both onCreatePreferences and onResume, so subscription changes are applied when
     * the screen comes back. The removals are one-way: a removed item does not come back for this
     * fragment instance.
     */
    private void RefreshVersionAndSubscriptionRelatedDisplay()
    {
        RefreshAppVersionDisplay();
        RemovePreferencesForUnlockingPaidFeaturesIfNeeded();
        // The manage-subscriptions item is kept only for current or past subscribers, unless the
        // feature flag keeps it for everyone.
        if(!IAP.userIsOrWasSubscriber() && !AppConfig.isEnabled(AppFeature.ShowManageSubscriptionsInSettingsAlsoForNonSubscribers))
        {
            RemoveManageSubscriptionsPreference();
        }
    }

    private void RemoveManageSubscriptionsPreference()
    {
        // Any exception is passed to GAT.SendExceptionEvent and not rethrown, so a bad lookup
        // cannot break the refresh.
        try {
            Preference preference = FindPreferenceEx(R.string.preferenceItemKey_manageSubscriptions);
            // PreferenceGroup.removePreference removes direct children only, so this works only
            // while the item sits directly under the root screen and not inside a category.
            if (preference != null && preferenceScreen != null)
                preferenceScreen.removePreference(preference);
        }
        catch (Exception e) {GAT.SendExceptionEvent(e);}
    }

    /**
     * Uses two try blocks. A failure while finding the item is reported, while a failure finding
     * the category or removing from it is swallowed silently. A missing item or a missing category
     * simply ends the call.
     */
    private void RemovePreferenceFromCategory(int _category, int _item)
    {
        Preference preference;

        try
        {
            preference = FindPreferenceEx(_item);
            if (preference == null)
                return;
        }
        catch(Exception e)
        {
            GAT.SendExceptionEvent(e);
            return;
        }

        try
        {
            // If the key names something that is not a PreferenceCategory, the cast throws
            // ClassCastException, which the empty catch below absorbs.
            PreferenceCategory category = FindPreferenceEx(_category);
            if(category != null)
                category.removePreference(preference);
        }
        catch(Exception ignored){}
    }

    /**
     * The unlock-pro item is removed on every call whatever the purchase state, while
     * unlock-all-access is removed only while a subscription is active.
     */
    private void RemovePreferencesForUnlockingPaidFeaturesIfNeeded()
    {
        RemoveUnlockProPreference();
        if(IAP.userHasActiveSubscription())
            RemoveUnlockAllAccessPreference();
    }

    private void RemoveUnlockAllAccessPreference()
    {
        RemovePreferenceFromCategory(R.string.preferenceCategory_keyGeneral, R.string.preferenceItemKey_unlockAllAccess);
    }

    private void RemoveUnlockProPreference()
    {
        RemovePreferenceFromCategory(R.string.preferenceCategory_keyGeneral, R.string.preferenceItemKey_unlockPro);
    }

    /**
     * Both sizes are formatted with the default locale and fill the format string's two
     * placeholders, free space first and then required space.
     */
    private void ShowInsufficientFreeSpaceError(Activity activity, long freeSpace, long spaceRequired)
    {
        String freeSpaceText = Utils.formatSizeInBytesForDisplayInMBorGB(Locale.getDefault(), freeSpace);
        String spaceRequiredText = Utils.formatSizeInBytesForDisplayInMBorGB(Locale.getDefault(), spaceRequired);

        String failure_message = String.format(getString(R.string.free_space_not_enough_format),
                freeSpaceText, spaceRequiredText);

        Utils.BuildAndShowMaterialDialogConsideringDarkTheme(activity, new MaterialDialog.Builder(activity)
                .title(getString(R.string.failure_title)).content(failure_message)
                .positiveText(R.string.button_text_ok)
        );
    }

    /**
     * The title is the full version name and the content comes from VersionInfo; the dialog does
     * nothing beyond showing them.
     */
    private void ShowNewVersionDialog()
    {
        Activity activity = getActivity();
        if (activity == null)
            return;
        Utils.BuildAndShowMaterialDialogConsideringDarkTheme(activity, new MaterialDialog.Builder(activity)
            .title(VersionInfo.versionFullName(activity))
            .content(VersionInfo.newVersionContentText(activity))
            .positiveText(R.string.dialog_button_whats_new_in_v)
        );
    }

    /**
     * Shown on the UI thread after a sync reports success. Its only button re-enables interaction
     * and releases the orientation lock that showSyncDialog set, which is why it cannot be
     * cancelled.
     */
    private void ShowNothingToSync()
    {
        Activity activity = getActivity();
        if (activity == null)
            return;
        Utils.BuildAndShowMaterialDialogConsideringDarkTheme(activity, new MaterialDialog.Builder(activity)
            .title(R.string.dialog_nothing_to_sync_title)
            .content(R.string.dialog_nothing_to_sync_content)
            .positiveText(R.string.dialog_nothing_to_sync_positive)
            .cancelable(false)
            .onPositive((dialog, which) -> {
                DisableInteraction(false);
                activity.setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(activity));
            })
        );
    }

    /**
     * Only the NotFound and NotSupported statuses produce text. Any other status leaves the
     * strings null and no dialog is shown, although the caller still resets the switch.
     */
    private void ShowRemovableStorageError(Activity activity, Storage.StorageStatus storageStatus)
    {
        String title = null;
        String content = null;
        String positive = null;

        if(storageStatus == Storage.StorageStatus.NotFound)
        {
            title = activity.getString(R.string.dialog_removable_storage_not_found_title);
            content = activity.getString(R.string.dialog_removable_storage_not_found_content);
            positive = activity.getString(R.string.dialog_removable_storage_not_found_positive);
        }
        else if(storageStatus == Storage.StorageStatus.NotSupported)
        {
            title = activity.getString(R.string.dialog_removable_storage_unsupported_title);
            content = activity.getString(R.string.dialog_removable_storage_unsupported_content);
            positive = activity.getString(R.string.dialog_removable_storage_unsupported_positive);
        }

        if(title!=null && content!=null && positive!=null)
        {
            Utils.BuildAndShowMaterialDialogConsideringDarkTheme(activity, new MaterialDialog.Builder(activity)
                .title(title)
                .content(content)
                .positiveText(positive)
                .cancelable(false)
            );
        }
    }

    /**
     * Uses the same button text and follow-up as the success dialog. It is reached both when the
     * sync result is false and when the sync thread throws.
     */
    private void ShowSyncFailed()
    {
        Activity activity = getActivity();
        if (activity == null)
            return;
        Utils.BuildAndShowMaterialDialogConsideringDarkTheme(activity, new MaterialDialog.Builder(activity)
            .title(R.string.dialog_failed_to_sync_title)
            .content(R.string.dialog_failed_to_sync_content)
            .positiveText(R.string.dialog_nothing_to_sync_positive)
            .cancelable(false)
            .onPositive((dialog, which) -> {
                DisableInteraction(false);
                activity.setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(activity));
            })
        );
    }

    /**
     * Called from the background thread in RemovableStorageDialog. When removable storage is
     * chosen, it only opens the directory prompt, and the move happens later in
     * onDirectoryPickerResult. Otherwise it stores false as the cached switch state, then runs the
     * relocation synchronously on the calling thread.
     */
    private void TryMoveMedia(boolean removableStorageSelected, Activity activity)
    {
        if(removableStorageSelected)
        {
            activity.runOnUiThread(()-> requestRemovableStorageDirectoryDialog(activity));
        }
        else
        {
            //first, set the preference
            AppPreferences.getInstance(activity).putBool("SETTINGS_LAST_SHOWN_STATE_OF_STORAGE_SWITCH",false);
            //second, write the data
            ProgressTracker progressTracker = new ProgressTracker(activity, ProgressTrackerDialog.getProgressInstance(), true);
            // Posted to the UI thread because this method runs off it. The 1000 ms dummy progress
            // blocks the UI until the relocation's own progress begins.
            activity.runOnUiThread(()-> progressTracker.showDummyInitializationToBlockUIUntilActualProcessStarts(1000));
            // A blocking call; the success flag of its result decides which dialog is shown below.
            final Relocation relocation = UFS.relocateFilesOfCurrentLocationBackToDefaultRootFileLocationOnThisDevice(activity, progressTracker);
            //finally, display result
            activity.runOnUiThread(()->{
                progressTracker.onProcessFinished();
                // Re-reads the real location, so the switch matches the outcome. After a failed
                // move, the cached false shows first and is then corrected to the actual location.
                setStateOfStorageMediumSwitch();
                if(!relocation.result.success)
                {
                    Utils.showStorageChangeFailureDialog(activity, null);
                }
                else
                {
                    setStoragePath();
                    Utils.showStorageChangeSuccessDialog(activity);
                }
            });
        }
    }

    /**
     * For a category, picks its layout by key and then recurses into its children. An argument
     * that is not a PreferenceCategory is left unchanged and its children are not visited.
     */
    private void applyCompactLayoutsRecursively(@Nullable Preference pref) {
        if (pref == null) return;
        if (pref instanceof PreferenceCategory) {
            PreferenceCategory cat = ((PreferenceCategory) pref);
            // The legal-information category gets the separator layout, and every other category
            // gets the compact layout.
            String legalInformationSectionKey = getString(R.string.preferenceCategoryKey_legalInformationSection);
            if(legalInformationSectionKey.equals(cat.getKey())) {
                cat.setLayoutResource(R.layout.preference_category_separator_refactored);
            }
            else {
                cat.setLayoutResource(R.layout.preference_category_compact_refactored);
            }
            for (int i = 0; i < cat.getPreferenceCount(); i++) {
                applyCompactLayoutsRecursively(cat.getPreference(i));
            }
        }
    }

    /**
     * Returns true once the launcher accepts the intent and false if launching throws.
     * requestRemovableStorageDirectory uses this result to retry without the prefix flag and then
     * to fall back to a dialog.
     */
    private boolean launchDirectoryPickerIntent(Activity activity, boolean includePrefixPermission) {
        try {
            // Tells the HandledActivity that a non-handled activity is about to start; a failure
            // here is reported but does not stop the launch.
            if (activity instanceof HandledActivity)
                ((HandledActivity) activity).WillStartNonHandledActivity();
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Asks for read, write and persistable grants so the returned tree URI can be used for the
        // move and kept across restarts; the prefix grant is added only on the first attempt.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        if(includePrefixPermission)
            intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

        try {
            directoryPickerLauncher.launch(intent);
            return true;
        } catch (Exception e) {
            // Sends two events: a descriptive one that names the flag value, then the caught
            // exception itself.
            GAT.SendExceptionEvent(new Exception("startDirectoryPickerIntent failed for grantPrefixUriPermission=" + (includePrefixPermission ? "true" : "false")));
            GAT.SendExceptionEvent(e);
            return false;
        }
    }

    /**
     * On any result other than RESULT_OK, such as the user backing out, the switch is reset from
     * storage and the orientation lock is released. An OK result continues on a background thread
     * through Utils.runAsync.
     */
    private void onDirectoryPickerResult(ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK) {
            Activity activity = getActivity();
            if (activity != null) activity.runOnUiThread(this::setStateOfStorageMediumSwitch);
            if (activity != null) activity.setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(activity));
            return;
        }

        Activity activity = getActivity();
        Intent data = result.getData();
        // Returns here without resetting the switch or the orientation when the fragment is
        // detached or no URI came back.
        if (activity == null || data == null || data.getDataString() == null) return;

        String directoryUriString = data.getDataString();

        Utils.runAsync(() -> {
            // A tree URI on the primary volume of the external-storage documents provider points
            // to the device's shared storage and not a card. For example,
            // .../tree/primary%3APictures is rejected, and the error dialog offers to pick again
            // through requestRemovableStorageDirectory.
            if (directoryUriString.startsWith("content://com.android.externalstorage.documents/tree/primary")) {
                activity.runOnUiThread(() -> {
                    Utils.showErrorMessageChosenDirectoryIsNotOnRemovableStorage(
                            activity, this::requestRemovableStorageDirectory);
                    // Already on the UI thread, so runOnUiThread runs this at once, resetting the
                    // switch right after the error dialog is shown.
                    activity.runOnUiThread(this::setStateOfStorageMediumSwitch);
                });
                return;
            }

            // The cached state is set to true before the move. The switch is then corrected at the
            // end from the real location if the move fails.
            AppPreferences.getInstance(activity).putBool("SETTINGS_LAST_SHOWN_STATE_OF_STORAGE_SWITCH", true);
            ProgressTracker progressTracker = new ProgressTracker(activity, ProgressTrackerDialog.getProgressInstance(), true);
            // Posted to the UI thread with a 2000 ms dummy progress, while the relocation itself
            // runs on this background thread.
            activity.runOnUiThread(() -> progressTracker.showDummyInitializationToBlockUIUntilActualProcessStarts(2000));
            Relocation relocation = UFS.relocateFilesOfCurrentLocationToRemovableStorage(activity, directoryUriString, progressTracker);
            activity.runOnUiThread(() -> {
                progressTracker.onProcessFinished();
                setStateOfStorageMediumSwitch();

                if (!relocation.result.success) {
                    Utils.showStorageChangeFailureDialog(activity, null);
                } else {
                    setStoragePath();
                    Utils.showStorageChangeSuccessDialog(activity);
                }
            });
        });
    }

    /**
     * Chooses the on or off status widget depending on whether the stored passcode string is
     * non-empty. It runs on create and on resume, so the widget updates after returning from
     * PasscodeLockActivity.
     */
    private void refreshPasscodeLockPreferenceState()
    {
        FragmentActivity activity = getActivity();
        Preference preference = FindPreferenceEx(R.string.preferenceItemKey_passcodeLock);
        if (activity == null || preference == null)
            return;
        String passcodeLock = AppConfig.getString(UserPreference.PasscodeLock);
        if(!passcodeLock.isEmpty())
        {
            preference.setWidgetLayoutResource(R.layout.preference_passcodelock_status_on_refactored);
        }
        else
        {
            preference.setWidgetLayoutResource(R.layout.preference_passcodelock_status_off_refactored);
        }
    }

    /**
     * Clears the icon and its reserved space on the given preference, then descends through any
     * PreferenceGroup, including the root screen.
     */
    private void removeIconsRecursively(@Nullable Preference pref) {
        if (pref == null) return;
        pref.setIcon(null);
        pref.setIconSpaceReserved(false);
        if (pref instanceof PreferenceGroup) {
            PreferenceGroup group = (PreferenceGroup) pref;
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                removeIconsRecursively(group.getPreference(i));
            }
        }
    }

    /**
     * Tries the picker with the prefix-permission flag first, then without it. If both launches
     * throw, it shows the no-file-manager dialog instead.
     */
    private void requestRemovableStorageDirectory() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        if (launchDirectoryPickerIntent(activity, true)) return;
        if (launchDirectoryPickerIntent(activity, false)) return;

        // That dialog's callback, onRemovableStorageDirectoryPickerNotPresent, shows the
        // removable-storage prompt again.
        UFS.thisDevice().showNoFileManagerDialog(activity, this::onRemovableStorageDirectoryPickerNotPresent);
    }

    /**
     * Wraps the shared prompt so that confirming it leads to requestRemovableStorageDirectory.
     */
    private void requestRemovableStorageDirectoryDialog(Activity activity) {
        Utils.requestRemovableStorageDirectoryDialog(activity, this::requestRemovableStorageDirectory);
    }

    /**
     * Works in two steps. It first shows the cached last-shown state at once, then reads the real
     * location off the main thread and applies it on the main executor, writing the cache only
     * when the value changed. For example, if the cache says false but the card is in use, the
     * switch shows off briefly, then on, and the cache becomes true.
     */
    private void setStateOfStorageMediumSwitch()
    {
        // Important: setChecked() must always be called on the UI thread

        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        if(switchStorageMedium != null) {
            boolean current = AppPreferences.getInstance(activity).getBool("SETTINGS_LAST_SHOWN_STATE_OF_STORAGE_SWITCH", false);
            // A programmatic setChecked does not invoke the change listener, so these updates do
            // not reopen the storage dialog.
            switchStorageMedium.setChecked(current);
            // supplyAsync without an executor runs on ForkJoinPool.commonPool; only the follow-up
            // step is sent back to the main thread.
            CompletableFuture.supplyAsync(()-> {
                return UFS.currentLocation().isOnRemovableStorage();
            }).thenAcceptAsync(onSDCard -> {
                switchStorageMedium.setChecked(onSDCard);
                if(onSDCard != current)
                    AppPreferences.getInstance(activity).putBool("SETTINGS_LAST_SHOWN_STATE_OF_STORAGE_SWITCH", onSDCard);
            }, ContextCompat.getMainExecutor(activity));
        }
    }

    public boolean DisableBack()
    {
        return disableBack;
    }

    /**
     * Does nothing, not even changing the flag, when the fragment is detached. Otherwise the back
     * flag and the activity's interaction state change together.
     */
    public void DisableInteraction(boolean b)
    {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        if(b)
        {
            disableBack = true;
            Utils.ActivityDisableInteraction(activity);
        }
        else
        {
            disableBack = false;
            Utils.ActivityEnableInteraction(activity);
        }
    }

    /**
     * Debounces the switch. A change within 50 ms of the last accepted one returns false, so the
     * switch keeps its old value, and a rejected change does not move the timestamp. For example,
     * changes at 1000, 1030 and 1060 ms are accepted, rejected (30 ms apart) and accepted (60 ms
     * after 1000).
     */
    boolean OnPreferenceChangeListener(Preference preference, Object newValue)
    {
        // check to exclude multiple clicks on a switch
        long now = LocalTime.getMonotonicElapsedTimeMsSinceLastReboot();
        if (now - timestampLastClicked > 50) {
            timestampLastClicked = now;
        } else {
            return false;
        }

        // newValue is the proposed checked state of the switch, boxed as a Boolean.
        boolean removableStorageSelected = ((Boolean) newValue);

        // The method returns true, so the switch flips before the dialog is answered. Cancelling
        // or failing later restores it through setStateOfStorageMediumSwitch.
        RemovableStorageDialog(removableStorageSelected);

        return true;
    }

    /**
     * Dispatches on the preference key. Keys that match no branch, such as the unlock-pro item
     * that also gets this listener, do nothing but still return true, so the click is treated as
     * handled.
     */
    boolean OnPreferenceClick(Preference preference) {
        final String key = preference.getKey();

        if(Match(key, R.string.preferenceItemKey_legalInformation))
        {
            GAT.sendEvent(GAT.CAT_Settings, "LegalInfo");
            startActivity(new Intent(getActivity(), LegalInformationActivity.class));
        }
        else if(Match(key, R.string.preferenceItemKey_manageSubscriptions))
        {
            GAT.sendEvent(GAT.CAT_Settings, "ManageSubscriptions");
            Utils.ShowWebpage(getActivity(), getString(R.string.subscriptions_website));
        }
        else if(Match(key, R.string.preferenceItemKey_faq))
        {
            GAT.sendEvent(GAT.CAT_Settings, "FAQ");
            Utils.ShowWebpage(getActivity(), getString(R.string.faq_website));
        }
        else if(Match(key, R.string.preferenceItemKey_unlockAllAccess))
        {
            GAT.sendEvent(GAT.CAT_Settings, "UnlockAllAccess");
            Intent intent = new Intent(getActivity(), PaywallActivity.class);
            intent.putExtra("PwUseCase", 75);
            startActivity(intent);
        }
        else if(Match(key, R.string.preferenceItemKey_version))
        {
            GAT.sendEvent(GAT.CAT_Settings, "Version");
            ShowNewVersionDialog();
        }
        else if(Match(key, R.string.preferenceItemKey_help))
        {
            GAT.sendEvent(GAT.CAT_Settings, "Feedback");
            // Checks the current location synchronously on the UI thread, and adds the " SD" tag
            // to the feedback only when the data is on removable storage.
            boolean inSD = UFS.currentLocation().isOnRemovableStorage();
            Utils.WriteFeedback(getActivity(), inSD? " SD" : null);
        }
        else if(Match(key, R.string.preferenceItemKey_passcodeLock))
        {
            GAT.sendEvent(GAT.CAT_Settings, "PasscodeLock");
            Intent intent = new Intent(getActivity(), PasscodeLockActivity.class);
            requireActivity().startActivity(intent);
        }
        else if (Match(key, R.string.preferenceItemKey_advanced))
        {
            GAT.sendEvent(GAT.CAT_Settings, "Advanced");
            Intent intent = new Intent(getActivity(), AdvancedSettingsActivity.class);
            requireActivity().startActivity(intent);
        }
        else if(Match(key, R.string.preferenceItemKey_synchronizeFiles))
        {
            GAT.sendEvent(GAT.CAT_Settings, "SyncWithFS");
            showSyncDialog();
        }
        return true;
    }

    /**
     * Locks the orientation and shows a confirm dialog whose text depends on the target.
     * Confirming shows a spinner, checks free space on a background thread, and then either
     * reports an error or calls TryMoveMedia on that same thread. Declining releases the
     * orientation and restores the switch.
     */
    void RemovableStorageDialog(boolean removableStorageSelected)
    {
        String title = null;
        String content = null;
        String positive = null;
        String negative = null;

        if(removableStorageSelected)
        {
            title = getResources().getString(R.string.dialog_removable_storage_use_true_title);
            content = getResources().getString(R.string.dialog_removable_storage_use_true_content);
            positive = getResources().getString(R.string.dialog_removable_storage_use_true_positive);
            negative = getResources().getString(R.string.dialog_removable_storage_use_true_negative);
        }
        else
        {
            title = getResources().getString(R.string.dialog_removable_storage_use_false_title);
            content = getResources().getString(R.string.dialog_removable_storage_use_false_content);
            positive = getResources().getString(R.string.dialog_removable_storage_use_false_positive);
            negative = getResources().getString(R.string.dialog_removable_storage_use_false_negative);
        }

        Activity activity = getActivity();
        if (activity == null)
            return;

        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        final boolean finalRemovableStorageSelected = removableStorageSelected;

        Utils.BuildAndShowMaterialDialogConsideringDarkTheme(activity, new MaterialDialog.Builder(activity)
            .title(title)
            .content(content)
            .positiveText(positive)
            .negativeText(negative)
            .cancelable(false)
            .onPositive((dialog, which) -> {
                // Resets the importer's error counter before a new move starts.
                Importer.UnpredictedErrorCount = 0;
                activity.runOnUiThread(()->{
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                    String title2 = "";
                    ProgressTrackerDialog.attachSpinner(activity, title2, activity.getString(R.string.spinner_text_check_free_space_before_switching_storage));
                    ProgressTrackerDialog.showSpinner();
                });
                Utils.runAsync(()-> {
                    long freeSpace;
                    if (finalRemovableStorageSelected) {
                        RemovableLocalStorage removableStorage = UFS.thisDevice().getDefaultRemovableStorage(activity);
                        // For a card target, any status other than OK ends the flow. The error
                        // dialog is shown, and the switch and orientation are restored, without
                        // measuring space.
                        if (removableStorage.getStatus() != Storage.StorageStatus.OK) {
                            activity.runOnUiThread(() -> {
                                ProgressTrackerDialog.dismissSpinner();
                                ShowRemovableStorageError(activity, removableStorage.getStatus());
                                setStateOfStorageMediumSwitch();
                                activity.setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(getContext()));
                            });
                            return;
                        }
                        freeSpace = removableStorage.getFreeSpace(activity);
                    } else {
                        freeSpace = UFS.thisDevice().defaultStorage().getFreeSpace(activity);
                    }
                    MediaItemSize mediaItemSize = UFS.currentLocation().apiGetSizeOfLocation(activity);
                    // A missing size is recorded as -1.
                    long spaceRequired = mediaItemSize == null ? -1L : mediaItemSize.getSizeInBytes();
                    activity.runOnUiThread(ProgressTrackerDialog::dismissSpinner);
                    // A free space of -1 means unknown, and the move goes ahead. A required space
                    // of -1 never blocks, because any known free space is at least 0. For example,
                    // 500 MB free with 800 MB required shows the error, while -1 free tries the
                    // move anyway.
                    if (freeSpace > -1 && freeSpace < spaceRequired) {
                        activity.runOnUiThread(() -> {
                            setStateOfStorageMediumSwitch();
                            ShowInsufficientFreeSpaceError(activity, freeSpace, spaceRequired);
                            activity.setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(getContext()));
                        });
                    } else {
                        // Still on the runAsync thread, so the blocking relocation inside
                        // TryMoveMedia stays off the UI thread.
                        TryMoveMedia(finalRemovableStorageSelected, activity);
                    }
                });
            })
            .onNegative((dialog, which) -> {
                // Declining releases the orientation lock and resets the switch, which the change
                // listener had already flipped.
                activity.setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(getContext()));
                activity.runOnUiThread(this::setStateOfStorageMediumSwitch);
            })
        );
    }

    /**
     * Starts the pending sync thread and then clears the field, so a repeat call does nothing
     * instead of starting the same Thread twice, which Java does not allow.
     */
    public void StartSyncThread()
    {
        if(syncThread != null)
        {
            syncThread.start();
            syncThread = null;
        }
    }

    /**
     * Inflates the XML, strips icons, sets layouts, then attaches listeners by key. The switch
     * gets its initial state before its change listener is attached. Version and subscription
     * removals run last, after every listener is set.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Inflate the preferences root
        setPreferencesFromResource(R.xml.preferences_general_refactored, rootKey);

        removeIconsRecursively(getPreferenceScreen());
        applyCompactLayoutsRecursively(getPreferenceScreen());

        Preference preference;

        preference = FindPreferenceEx(R.string.preferenceItemKey_version);
        if(preference != null) {
            preference.setOnPreferenceClickListener(this::OnPreferenceClick);
        }

        preference = FindPreferenceEx(R.string.preferenceItemKey_legalInformation);
        if(preference != null) {
            preference.setWidgetLayoutResource(R.layout.preference_navigation_chevron_refactored);
            preference.setOnPreferenceClickListener(this::OnPreferenceClick);
        }

        preference = FindPreferenceEx(R.string.preferenceItemKey_manageSubscriptions);
        if(preference != null)
        {
            preference.setOnPreferenceClickListener(this::OnPreferenceClick);
        }

        preference = FindPreferenceEx(R.string.preferenceItemKey_faq);
        if(preference != null)
        {
            preference.setOnPreferenceClickListener(this::OnPreferenceClick);
        }

        preference = FindPreferenceEx(R.string.preferenceItemKey_unlockPro);
        if(preference != null)
        {
            preference.setOnPreferenceClickListener(this::OnPreferenceClick);
        }

        preference = FindPreferenceEx(R.string.preferenceItemKey_unlockAllAccess);
        if(preference != null)
        {
            preference.setOnPreferenceClickListener(this::OnPreferenceClick);
        }

        // The key must name a PreferenceScreen, or this cast throws.
        preferenceScreen = (PreferenceScreen) FindPreferenceEx(R.string.preferenceScreenKey_settings);

        switchStorageMedium = (SwitchPreferenceCompat) FindPreferenceEx(R.string.preferenceItemKey_switchStorageMedium);
        if(switchStorageMedium != null) {
            setStateOfStorageMediumSwitch();
            switchStorageMedium.setOnPreferenceChangeListener(this::OnPreferenceChangeListener);
        }

        preference = FindPreferenceEx(R.string.preferenceItemKey_help);
        if(preference != null)
        {
            preference.setOnPreferenceClickListener(this::OnPreferenceClick);
        }

        preference = FindPreferenceEx(R.string.preferenceItemKey_passcodeLock);
        if(preference != null)
        {
            preference.setOnPreferenceClickListener(this::OnPreferenceClick);
        }

        preference = FindPreferenceEx(R.string.preferenceItemKey_advanced);
        if(preference != null)
        {
            preference.setWidgetLayoutResource(R.layout.preference_navigation_chevron_refactored);
            preference.setOnPreferenceClickListener(this::OnPreferenceClick);
        }

        // Sets the passcode widget once at creation; onResume refreshes it again later.
        refreshPasscodeLockPreferenceState();

        preference = FindPreferenceEx(R.string.preferenceItemKey_synchronizeFiles);
        if(preference != null)
        {
            // Fills the sync item's summary with the current storage path, using the same
            // cached-then-fetched scheme as the switch.
            setStoragePath();
            preference.setOnPreferenceClickListener(this::OnPreferenceClick);
        }

        RefreshVersionAndSubscriptionRelatedDisplay();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, which sets the visibility state back to true.
        GarrovikApplication.SetApplicationVisibilityState(false);
    }

    /**
     * Called when no directory picker could be launched; it shows the removable-storage prompt
     * again if the fragment is still attached.
     */
    public void onRemovableStorageDirectoryPickerNotPresent() {
        FragmentActivity activity = getActivity();
        if (activity != null) requestRemovableStorageDirectoryDialog(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        GarrovikApplication.SetApplicationVisibilityState(true);
        // Refreshes state that may have changed in activities started from this screen, such as
        // the passcode lock or the paywall.
        refreshPasscodeLockPreferenceState();
        RefreshVersionAndSubscriptionRelatedDisplay();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView rv = getListView();
        // Removing the item animator stops rows from animating when the async callbacks change
        // summaries and switch states.
        if (rv != null) rv.setItemAnimator(null); //disable animations
    }

    /**
     * Shows the cached path at once, then fetches the real one off the main thread and applies it
     * on the main executor, storing it only when it changed. An empty result while on removable
     * storage becomes the SD-card error text; for example, a null path on a card shows and caches
     * that text.
     */
    public void setStoragePath()
    {
        Activity activity = getActivity();
        if(activity == null)
            return;

        Preference preference = FindPreferenceEx(R.string.preferenceItemKey_synchronizeFiles);
        if(preference != null) {
            String before = AppPreferences.getInstance(activity).getString("SETTINGS_LAST_SHOWN_STORAGE_PATH", "");
            preference.setSummary(before);
            CompletableFuture.supplyAsync(()->{
                PathForDisplay pathForDisplay = UFS.currentLocation().apiFetchRootFolderPathForDisplay(activity);
                String path = pathForDisplay == null? "" : pathForDisplay.getPathForDisplay();
                if(path.isEmpty() && UFS.currentLocation().isOnRemovableStorage())
                    path = activity.getString(R.string.text_path_sd_card_error);
                return path;
            }).thenAcceptAsync(path -> {
                preference.setSummary(path);
                if(!before.equals(path))
                    AppPreferences.getInstance(activity).putString("SETTINGS_LAST_SHOWN_STORAGE_PATH", path);
            }, ContextCompat.getMainExecutor(activity));
        }
    }

    /**
     * Locks the orientation and disables interaction before showing the dialog. The negative
     * button restores both directly, and the positive path restores them through the buttons of
     * ShowNothingToSync or ShowSyncFailed.
     */
    void showSyncDialog()
    {
        Activity activity = getActivity();
        if (activity == null)
            return;
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        DisableInteraction(true);
        Utils.BuildAndShowMaterialDialogConsideringDarkTheme(activity, new MaterialDialog.Builder(activity)
            .title(R.string.dialog_repair_title)
            .content(R.string.dialog_repair_content)
            .positiveText(R.string.dialog_repair_positive)
            .negativeText(R.string.dialog_repair_negative)
            .cancelable(false)
            .onPositive((dialog, which) -> {
                // The worker runs the blocking sync and posts the success or failure dialog to the
                // UI thread. An exception is reported, the tracker is finished if it was created,
                // and the failure dialog is shown.
                Thread start = new Thread(() -> {
                    ProgressTracker progressTracker = null;
                    try {
                        progressTracker = new ProgressTracker(activity, ProgressTrackerDialog.getProgressInstance(), true);
                        progressTracker.showDummyInitializationToBlockUIUntilActualProcessStarts(200);
                        boolean success = UFS.currentLocation().apiActionSyncLocationWithFileSystem(activity, progressTracker).success;
                        progressTracker.onProcessFinished();
                        activity.runOnUiThread(success? this::ShowNothingToSync : this::ShowSyncFailed);
                    } catch (Exception e) {
                        GAT.SendExceptionEvent(e);
                        if (progressTracker != null) progressTracker.onProcessFinished();
                        activity.runOnUiThread(this::ShowSyncFailed);
                    }
                });
                // Kept in the field so the permission launcher's callback can start this thread
                // through StartSyncThread once the system dialog closes.
                syncThread = start;
                // ACCESS_MEDIA_LOCATION exists only from API 29 (Q). On older versions the sync
                // starts immediately.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_MEDIA_LOCATION);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        // The explanation is shown only once. The flag is stored whether the user
                        // accepts or declines, so later syncs start straight away even if the
                        // permission was never granted.
                        if (!AppPreferences.getInstance(activity.getApplicationContext()).getBool("MEDIA_LOCATION_PERMISSION_REQUESTED", false)) {
                            MaterialDialog.Builder permissionDialog = new MaterialDialog.Builder(activity)
                                .title(R.string.import_media_location_permission_title)
                                .content(R.string.import_media_location_permission_text)
                                .positiveText(R.string.import_media_location_permission_positive)
                                .negativeText(R.string.import_media_location_permission_negative)
                                .cancelable(false)
                                .onPositive((dialog1, which1) -> {
                                    // Requests the permission set from ApiShared. The launcher's
                                    // callback then starts the stored thread whatever the outcome.
                                    permissionLauncher.launch(ApiShared.getMediaAndMediaLocationPermission());
                                    AppPreferences.getInstance(activity.getApplicationContext()).putBool("MEDIA_LOCATION_PERMISSION_REQUESTED", true);
                                })
                                .onNegative((dialog1, which1) -> {
                                    AppPreferences.getInstance(activity.getApplicationContext()).putBool("MEDIA_LOCATION_PERMISSION_REQUESTED", true);
                                    start.start();
                                });
                            Utils.AddDarkThemeToMaterialDialogIfNecessary(activity, permissionDialog);
                            MaterialDialog permissionMaterialDialog = permissionDialog.build();
                            try {
                                // If the explanation dialog cannot be shown, the failure is
                                // reported and the sync runs without asking.
                                permissionMaterialDialog.show();
                            } catch (Exception e) {
                                GAT.SendExceptionEvent(e);
                                start.start();
                            }
                        } else {
                            start.start();
                        }
                    } else {
                        start.start();
                    }
                } else {
                    start.start();
                }
            })
            .onNegative((dialog, which) -> {
                // Cancelling the sync undoes the interaction and orientation locks set before the
                // dialog opened.
                DisableInteraction(false);
                activity.setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(getContext()));
            })
        );
    }
}
