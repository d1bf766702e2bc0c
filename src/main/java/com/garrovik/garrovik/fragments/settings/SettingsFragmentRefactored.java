/*
 * A settings screen that loads its entries from XML, strips their icons, gives category headers
 * compact layouts, and routes clicks and the storage switch to dialogs, web pages and other
 * activities. Two long flows run through it. Toggling the storage switch goes through a debounce,
 * a confirmation dialog and a background free-space check, then either opens a directory picker
 * whose result relocates files to removable storage or relocates them back to the device. The sync
 * flow builds a thread, parks it in syncThread and starts it directly, after a permission prompt,
 * or from the permission callback. The last shown switch state and storage path are cached in
 * AppPreferences so the screen shows them at once while the real values load off the main thread.
 */
package com.garrovik.garrovik.fragments.settings;

import static android.Manifest.permission.ACCESS_MEDIA_LOCATION;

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
import androidx.annotation.NonNull;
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
import com.garrovik.garrovik.activities.HandledActivity;
import com.garrovik.garrovik.activities.PaywallActivity;
import com.garrovik.garrovik.activities.settings.AdvancedSettingsActivity;
import com.garrovik.garrovik.activities.settings.LegalInformationActivity;
import com.garrovik.garrovik.activities.settings.PasscodeLockActivity;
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

/**
 * Holds its own state across callbacks: the debounce time, the parked sync thread, the back-press
 * flag and the two preferences that later code changes after inflation.
 */
public class SettingsFragmentRefactored extends PreferenceFragmentCompat {

    /**
     * Set and cleared only by DisableInteraction and read through DisableBack(); it is true from
     * the start of the sync flow until one of its closing dialogs is dismissed.
     */
    boolean disableBack = false;
    public boolean DisableBack()
    {
        return disableBack;
    }

    /**
     * Monotonic milliseconds since boot of the last accepted storage-switch change; 0 at start, so
     * the first change is accepted once more than 50 ms have passed since boot.
     */
    long timestampLastClicked = 0;
    /**
     * Built in the sync dialog's positive handler and started later by StartSyncThread, which
     * clears it so the same Thread is never started twice through that path.
     */
    Thread syncThread;

    /**
     * Also read by the background callbacks of setStateOfStorageMediumSwitch, so it must be
     * assigned before that method is called.
     */
    SwitchPreferenceCompat switchStorageMedium;
    /**
     * Kept because RemoveManageSubscriptionsPreference removes its entry directly from this screen
     * rather than from a category.
     */
    PreferenceScreen preferenceScreen;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Inflates the whole hierarchy, so every lookup below works only on keys that the XML
        // defines.
        setPreferencesFromResource(R.xml.preferences_general_refactored, rootKey);

        // Icons are cleared and reserved icon space is dropped on every node before the category
        // layouts are applied, so each entry lines up at the left edge.
        removeIconsRecursively(getPreferenceScreen());
        applyCompactLayoutsRecursively(getPreferenceScreen());

        {
            // version
            Preference preferenceVersion = FindPreferenceEx(R.string.preferenceItemKey_version);
            // A lookup returns null when the key is missing from the inflated XML, so each
            // listener is attached only when its preference exists.
            if (preferenceVersion != null) {
                preferenceVersion.setOnPreferenceClickListener(this::OnPreferenceClick);
            }
        }

        {
            // legal info
            Preference preferenceLegalInformation = FindPreferenceEx(R.string.preferenceItemKey_legalInformation);
            if (preferenceLegalInformation != null) {
                // The chevron widget marks this entry as opening another screen; "advanced" below
                // gets the same treatment.
                preferenceLegalInformation.setWidgetLayoutResource(R.layout.preference_navigation_chevron_refactored);
                preferenceLegalInformation.setOnPreferenceClickListener(this::OnPreferenceClick);
            }
        }

        {
            // manage subscriptions
            Preference managePurchases = FindPreferenceEx(R.string.preferenceItemKey_manageSubscriptions);
            if (managePurchases != null) {
                managePurchases.setOnPreferenceClickListener(this::OnPreferenceClick);
            }
        }

        {
            // link to FAQ website
            Preference help = FindPreferenceEx(R.string.preferenceItemKey_faq);
            if (help != null) {
                help.setOnPreferenceClickListener(this::OnPreferenceClick);
            }
        }

        {
            // unlock pro
            Preference unlockPro = FindPreferenceEx(R.string.preferenceItemKey_unlockPro);
            if (unlockPro != null) {
                unlockPro.setOnPreferenceClickListener(this::OnPreferenceClick);
            }
        }

        {
            // unlock all access
            Preference unlockAllAccess = FindPreferenceEx(R.string.preferenceItemKey_unlockAllAccess);
            if (unlockAllAccess != null) {
                unlockAllAccess.setOnPreferenceClickListener(this::OnPreferenceClick);
            }
        }

        // Must be assigned before RefreshVersionAndSubscriptionRelatedDisplay runs at the end of
        // this method, because that may remove the manage-subscriptions entry from it.
        preferenceScreen = FindPreferenceEx(R.string.preferenceScreenKey_settings);

        {
            // move media
            switchStorageMedium = FindPreferenceEx(R.string.preferenceItemKey_switchStorageMedium);
            if (switchStorageMedium != null) {
                // The field is assigned just above, so the method's null check passes; it shows
                // the cached state first, and the change listener is attached afterwards.
                setStateOfStorageMediumSwitch();
                switchStorageMedium.setOnPreferenceChangeListener(this::OnPreferenceChangeListener);
            }
        }

        {
            // help & feedback
            Preference help = FindPreferenceEx(R.string.preferenceItemKey_help);
            if (help != null) {
                help.setOnPreferenceClickListener(this::OnPreferenceClick);
            }
        }

        {
            // passcode lock
            Preference passcodeLock = FindPreferenceEx(R.string.preferenceItemKey_passcodeLock);
            if (passcodeLock != null) {
                passcodeLock.setOnPreferenceClickListener(this::OnPreferenceClick);
            }
        }

        {
            // advanced
            Preference advanced = FindPreferenceEx(R.string.preferenceItemKey_advanced);
            if (advanced != null) {
                advanced.setWidgetLayoutResource(R.layout.preference_navigation_chevron_refactored);
                advanced.setOnPreferenceClickListener(this::OnPreferenceClick);
            }
        }

        // Chooses the on or off widget for the passcode entry from the stored passcode; onResume
        // runs it again.
        refreshPasscodeLockPreferenceState();

        {
            // synchronize files
            Preference synchronizeFiles = FindPreferenceEx(R.string.preferenceItemKey_synchronizeFiles);
            if (synchronizeFiles != null) {
                // Fills the summary with the cached path and then starts a background lookup for
                // the real one.
                setStoragePath();
                synchronizeFiles.setOnPreferenceClickListener(this::OnPreferenceClick);
            }
        }

        // Sets the version summary and removes the unlock and manage-subscription entries that
        // don't apply to the current purchase state.
        RefreshVersionAndSubscriptionRelatedDisplay();
    }

    /**
     * Writes the full version name into the version entry's summary; does nothing when the
     * fragment has no activity.
     */
    private void RefreshAppVersionDisplay() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        String info = VersionInfo.versionFullName(activity);
        Preference preferenceVersion = FindPreferenceEx(R.string.preferenceItemKey_version);
        if (preferenceVersion != null) {
            preferenceVersion.setSummary(info);
        }
    }

    /**
     * Shows the cached switch state at once, checks the real location on a background thread of
     * CompletableFuture's default pool, then applies the result on the main executor.
     */
    private void setStateOfStorageMediumSwitch() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (switchStorageMedium == null) {
            return;
        }

        final String keyLastShownStateOfStorageSwitch = "SETTINGS_LAST_SHOWN_STATE_OF_STORAGE_SWITCH";
        boolean lastShownStateOfStorageSwitch = AppPreferences.getInstance(activity).getBool(keyLastShownStateOfStorageSwitch, false);

        // temporarily show the last used preference until determining the actual one
        switchStorageMedium.setChecked(lastShownStateOfStorageSwitch);

        CompletableFuture
                .supplyAsync(() -> {
                    // Only this query runs off the main thread; the switch itself is touched only
                    // in the main-executor callback below.
                    return UFS.currentLocation().isOnRemovableStorage();
                })
                .thenAcceptAsync(storageSwitchState -> {
                    switchStorageMedium.setChecked(storageSwitchState);

                    // The cache is written only when the real state differs from what was shown,
                    // for example cached false but now on removable storage.
                    if (storageSwitchState != lastShownStateOfStorageSwitch) {
                        AppPreferences.getInstance(activity).putBool(keyLastShownStateOfStorageSwitch, storageSwitchState);
                    }
                }
                , ContextCompat.getMainExecutor(activity));
    }

    /**
     * Same two-step display as the switch: the cached path goes into the summary, then the real
     * path is fetched in the background and applied on the main thread.
     */
    public void setStoragePath()
    {
        Activity activity = getActivity();
        if (activity == null)
            return;

        Preference path = FindPreferenceEx(R.string.preferenceItemKey_synchronizeFiles);
        if (path != null) {
            final String keyLastShownStoragePath = "SETTINGS_LAST_SHOWN_STORAGE_PATH";
            String lastShownStoragePath = AppPreferences.getInstance(activity).getString(keyLastShownStoragePath, "");

            // temporarily show the last used path until determining the actual one
            path.setSummary(lastShownStoragePath);

            CompletableFuture
                    .supplyAsync(() -> {
                        PathForDisplay pathForDisplay = UFS.currentLocation().apiFetchRootFolderPathForDisplay(activity);

                        // A null display path becomes an empty string, so the checks and the cache
                        // below never see null.
                        String pathString = pathForDisplay == null ? "" : pathForDisplay.getPathForDisplay();

                        // An empty path while the location is on removable storage is shown as an
                        // SD card error text, and that text is also cached.
                        if (pathString.isEmpty() && UFS.currentLocation().isOnRemovableStorage()) {
                            pathString = activity.getString(R.string.text_path_sd_card_error);
                        }

                        return pathString;
                    })
                    .thenAcceptAsync(pathString -> {
                                path.setSummary(pathString);

                                // The cache is rewritten only on a change, so reopening the screen
                                // with an unchanged path costs no write.
                                if (!lastShownStoragePath.equals(pathString)) {
                                    AppPreferences.getInstance(activity).putString(keyLastShownStoragePath, pathString);
                                }
                            }
                            , ContextCompat.getMainExecutor(activity));
        }
    }

    /**
     * Runs on every return to this screen, so the passcode widget and the subscription entries
     * reflect changes made in the activities launched from here.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        GarrovikApplication.SetApplicationVisibilityState(true);

        refreshPasscodeLockPreferenceState();

        RefreshVersionAndSubscriptionRelatedDisplay();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no item animator, removed entries and swapped widget layouts update without list
        // animations.
        RecyclerView recyclerView = getListView();
        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
        }
    }

    /**
     * Called from both onCreatePreferences and onResume; removals are one-way, so an entry removed
     * once stays gone for the life of this fragment.
     */
    private void RefreshVersionAndSubscriptionRelatedDisplay()
    {
        RefreshAppVersionDisplay();
        RemovePreferencesForUnlockingPaidFeaturesIfNeeded();

        // Manage subscriptions stays only for users who are or were subscribers, or when the
        // feature flag keeps it for everyone.
        if (!IAP.userIsOrWasSubscriber() && !AppConfig.isEnabled(AppFeature.ShowManageSubscriptionsInSettingsAlsoForNonSubscribers)) {
            RemoveManageSubscriptionsPreference();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        GarrovikApplication.SetApplicationVisibilityState(false);
    }

    /**
     * Both launchers are registered as field initializers, so registration happens before the
     * fragment is created, as the Activity Result API requires.
     */
    private final ActivityResultLauncher<Intent> directoryPickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            SettingsFragmentRefactored.this::onDirectoryPickerResult
    );
    /**
     * Whatever the user grants or denies, the callback starts the parked sync thread; the grant
     * results are not read.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            grantResults -> StartSyncThread()
    );
    /**
     * Receives the folder picked for moving media to removable storage; on cancel it only puts the
     * switch back to the real location state.
     */
    private void onDirectoryPickerResult(ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(this::setStateOfStorageMediumSwitch);
            }
            return;
        }

        Activity activity = getActivity();
        Intent data = result.getData();
        // A result with no URI stops here and nothing is relocated.
        if (activity == null || data == null || data.getDataString() == null) {
            return;
        }

        String folderName = data.getDataString();
        // The checks and the relocation run as an async task, and every UI change inside it is
        // posted back with runOnUiThread.
        Utils.runAsync(() -> {
            // A tree under the primary external-storage volume is internal storage, so it is
            // rejected and the error dialog offers to pick again through
            // requestRemovableStorageDirectory.
            if (folderName.startsWith("content://com.android.externalstorage.documents/tree/primary")) {
                activity.runOnUiThread(() -> {
                    Utils.showErrorMessageChosenDirectoryIsNotOnRemovableStorage(activity, this::requestRemovableStorageDirectory);
                    activity.runOnUiThread(this::setStateOfStorageMediumSwitch);
                });
                return;
            }

            final String keyLastShownStateOfStorageSwitch = "SETTINGS_LAST_SHOWN_STATE_OF_STORAGE_SWITCH";
            // The cached switch state becomes true before relocation begins;
            // setStateOfStorageMediumSwitch corrects it afterwards if the location did not change.
            AppPreferences.getInstance(activity).putBool(keyLastShownStateOfStorageSwitch, true);

            ProgressTracker progressTracker = new ProgressTracker(activity, ProgressTrackerDialog.getProgressInstance(), true);
            // The progress UI appears for up to 2000 ms before the relocation reports real
            // progress.
            progressTracker.showDummyInitializationToBlockUIUntilActualProcessStarts(2000);
            Relocation relocation = UFS.relocateFilesOfCurrentLocationToRemovableStorage(activity, folderName, progressTracker);
            progressTracker.onProcessFinished();

            // The switch is refreshed whether or not relocation succeeded, so it always ends up
            // showing the actual location.
            activity.runOnUiThread(this::setStateOfStorageMediumSwitch);

            if (!relocation.result.success) {
                Utils.showStorageChangeFailureDialog(activity, null);
                return;
            }

            // Only a successful move refreshes the path summary before the success dialog appears.
            activity.runOnUiThread(this::setStoragePath);
            Utils.showStorageChangeSuccessDialog(activity);
        });
    }

    /**
     * Dispatches on the clicked preference's key and always returns true, so the click counts as
     * handled; each branch also sends an analytics event first.
     */
    boolean OnPreferenceClick(Preference preference)
    {
        boolean ret = true;
        String key = preference.getKey();

        if (Match(key, R.string.preferenceItemKey_legalInformation)) {
            GAT.sendEvent(GAT.CAT_Settings, "LegalInfo");

            Intent intent = new Intent(getActivity(), LegalInformationActivity.class);
            startActivity(intent);
        }
        else if (Match(key, R.string.preferenceItemKey_manageSubscriptions)) {
            GAT.sendEvent(GAT.CAT_Settings, "ManageSubscriptions");

            Utils.ShowWebpage(getActivity(), this.getString(R.string.subscriptions_website));
        }
        else if (Match(key, R.string.preferenceItemKey_faq)) {
            GAT.sendEvent(GAT.CAT_Settings, "FAQ");

            Utils.ShowWebpage(getActivity(), this.getString(R.string.faq_website));
        }
        else if (Match(key, R.string.preferenceItemKey_unlockAllAccess)) {
            GAT.sendEvent(GAT.CAT_Settings, "UnlockAllAccess");

            Intent intent = new Intent(getActivity(), PaywallActivity.class);
            intent.putExtra("PwUseCase", 75);
            startActivity(intent);
        }
        else if (Match(key, R.string.preferenceItemKey_version)) {
            GAT.sendEvent(GAT.CAT_Settings, "Version");

            ShowNewVersionDialog();
        }
        else if (Match(key, R.string.preferenceItemKey_help)) {
            GAT.sendEvent(GAT.CAT_Settings, "Feedback");

            // The feedback call gets " SD" when the data lives on removable storage and null
            // otherwise.
            Utils.WriteFeedback(getActivity(), UFS.currentLocation().isOnRemovableStorage() ? " SD" : null);
        }
        else if (Match(key, R.string.preferenceItemKey_passcodeLock)) {
            GAT.sendEvent(GAT.CAT_Settings, "PasscodeLock");

            Intent intent = new Intent(getActivity(), PasscodeLockActivity.class);
            // requireActivity throws if the fragment is detached, while the other branches pass
            // getActivity() straight through.
            requireActivity().startActivity(intent);
        }
        else if (Match(key, R.string.preferenceItemKey_advanced)) {
            GAT.sendEvent(GAT.CAT_Settings, "Advanced");

            Intent intent = new Intent(getActivity(), AdvancedSettingsActivity.class);
            requireActivity().startActivity(intent);
        }
        else if (Match(key, R.string.preferenceItemKey_synchronizeFiles)) {
            GAT.sendEvent(GAT.CAT_Settings, "SyncWithFS");

            showSyncDialog();
        }

        return ret;
    }

    /**
     * Shows the full version name as the title and the new-version text as the content; does
     * nothing when detached.
     */
    private void ShowNewVersionDialog()
    {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        String title = VersionInfo.versionFullName(activity);
        String text = VersionInfo.newVersionContentText(activity);

        MaterialDialog.Builder MDBuilder = new MaterialDialog.Builder(activity)
                .title(title)
                .content(text)
                .positiveText(R.string.dialog_button_whats_new_in_v);

        Utils.BuildAndShowMaterialDialogConsideringDarkTheme(activity, MDBuilder);
    }

    /**
     * Locks orientation and disables interaction before asking; each way out, the negative button
     * or the positive button of the result dialogs, re-enables interaction and restores
     * orientation.
     */
    void showSyncDialog()
    {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        DisableInteraction(true);

        MaterialDialog.Builder MDBuilder = new MaterialDialog.Builder(activity)
                .title(R.string.dialog_repair_title)
                .content(R.string.dialog_repair_content)
                .positiveText(R.string.dialog_repair_positive)
                .negativeText(R.string.dialog_repair_negative)
                .cancelable(false);

        MDBuilder.onPositive((dialog, which) -> {
            // The thread is only built here; it starts directly, after the permission prompt, or
            // from the permission launcher's callback.
            Thread thr = new Thread(() -> {
                try {
                    ProgressTracker progressTracker = new ProgressTracker(activity, ProgressTrackerDialog.getProgressInstance(), true);
                    progressTracker.showDummyInitializationToBlockUIUntilActualProcessStarts(200);
                    // Sync runs on this thread with a progress tracker, and its success flag picks
                    // the dialog posted to the UI thread.
                    boolean success = UFS.currentLocation().apiActionSyncLocationWithFileSystem(activity, progressTracker).success;
                    progressTracker.onProcessFinished();

                    activity.runOnUiThread(success ? this::ShowNothingToSync : this::ShowSyncFailed);
                }
                catch (Exception ex)
                {
                    // A failed sync is reported, and the failure dialog re-enables interaction.
                    GAT.SendExceptionEvent(ex);
                    activity.runOnUiThread(this::ShowSyncFailed);
                }
            });
            // Parked so that permissionLauncher's callback can reach this same thread through
            // StartSyncThread.
            syncThread = thr;

            // Only on Android 10 and above, and only while ACCESS_MEDIA_LOCATION is not granted,
            // is the user asked before syncing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (ContextCompat.checkSelfPermission(activity, ACCESS_MEDIA_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // user did not give permission yet
                    boolean alreadyRequestedPermission = AppPreferences.getInstance(activity.getApplicationContext()).getBool("MEDIA_LOCATION_PERMISSION_REQUESTED", false);

                    // The stored flag makes this prompt appear at most once; after either answer,
                    // later syncs start directly even without the permission.
                    if (!alreadyRequestedPermission) {
                        // ask permission
                        MaterialDialog.Builder mediaLocationPermissionBuilder = new MaterialDialog.Builder(activity)
                                .title(R.string.import_media_location_permission_title)
                                .content(R.string.import_media_location_permission_text)
                                .positiveText(R.string.import_media_location_permission_positive)
                                .negativeText(R.string.import_media_location_permission_negative)
                                .cancelable(false)
                                .onPositive((dialog2, which2) -> {
                                    // Sync starts in the launcher's result callback rather than
                                    // here, after the system permission dialog closes.
                                    permissionLauncher.launch(ApiShared.getMediaAndMediaLocationPermission());
                                    AppPreferences.getInstance(activity.getApplicationContext()).putBool("MEDIA_LOCATION_PERMISSION_REQUESTED", true);
                                })
                                .onNegative((dialog2, which2) -> {
                                    AppPreferences.getInstance(activity.getApplicationContext()).putBool("MEDIA_LOCATION_PERMISSION_REQUESTED", true);
                                    // start sync anyway
                                    thr.start();
                                });

                        Utils.AddDarkThemeToMaterialDialogIfNecessary(activity, mediaLocationPermissionBuilder);

                        MaterialDialog mediaLocationPermissionDialog = mediaLocationPermissionBuilder.build();
                        try {
                            mediaLocationPermissionDialog.show();
                        } catch (Exception ex) {
                            GAT.SendExceptionEvent(ex);
                            // start sync anyway
                            thr.start();
                        }
                        // Returning here keeps the unconditional start below from starting the
                        // thread a second time.
                        return;
                    }
                }
            }
            thr.start();
        });

        MDBuilder.onNegative((dialog, which) -> {
            DisableInteraction(false);
            // Cancelling ends the flow, so interaction and orientation are restored here, since
            // the result dialogs will never appear.
            activity.setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(getContext()));
        });

        Utils.BuildAndShowMaterialDialogConsideringDarkTheme(activity, MDBuilder);
    }

    /**
     * Starts the parked thread once and clears the field; a second call does nothing, which avoids
     * the exception Java throws when a Thread is started twice.
     */
    public void StartSyncThread()
    {
        if (syncThread != null) {
            syncThread.start();
            syncThread = null;
        }
    }

    /**
     * Sets the back flag and turns activity-wide interaction off or on; when detached it returns
     * early and the flag keeps its old value.
     */
    public void DisableInteraction(boolean disable)
    {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (disable)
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
     * Debounces the storage switch; returning false rejects the toggle, and returning true lets
     * the switch show the new value while the dialog decides.
     */
    boolean OnPreferenceChangeListener(Preference preference, Object newValue)
    {
        boolean ret = false;

        long timeElapsedSinceLastReboot = LocalTime.getMonotonicElapsedTimeMsSinceLastReboot();

        // ignore change events that follow the previous one within 50 ms
        if (!(timeElapsedSinceLastReboot - timestampLastClicked > 50)) {
            return ret;
        }
        timestampLastClicked = timeElapsedSinceLastReboot;

        ret = true;

        // A switch preference delivers a Boolean, and the cast unboxes it into the target
        // direction: true means move to removable storage.
        RemovableStorageDialog((boolean) newValue);

        return ret;
    }

    /**
     * Asks to confirm the move in the chosen direction; on yes, the free space and size are
     * checked in the background before anything moves.
     */
    void RemovableStorageDialog(boolean use)
    {
        String title;
        String content;
        String positive;
        String negative;

        // Every dialog text differs by direction, so all four strings are chosen together.
        if (use) {
            title = getResources().getString(R.string.dialog_removable_storage_use_true_title);
            content = getResources().getString(R.string.dialog_removable_storage_use_true_content);
            positive = getResources().getString(R.string.dialog_removable_storage_use_true_positive);
            negative = getResources().getString(R.string.dialog_removable_storage_use_true_negative);
        } else {
            title = getResources().getString(R.string.dialog_removable_storage_use_false_title);
            content = getResources().getString(R.string.dialog_removable_storage_use_false_content);
            positive = getResources().getString(R.string.dialog_removable_storage_use_false_positive);
            negative = getResources().getString(R.string.dialog_removable_storage_use_false_negative);
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Orientation stays locked across the dialog and the checks; each failure path below
        // restores it.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        MaterialDialog.Builder MDBuilder = new MaterialDialog.Builder(activity)
                .title(title)
                .content(content)
                .positiveText(positive)
                .negativeText(negative)
                .cancelable(false)
        ;

        MDBuilder.onPositive((dialog, which) -> {
            // The importer's unexpected-error counter is reset before a new move begins.
            Importer.UnpredictedErrorCount = 0;

            activity.runOnUiThread(() -> {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                ProgressTrackerDialog.attachSpinner(activity, "", activity.getString(R.string.spinner_text_check_free_space_before_switching_storage));
                ProgressTrackerDialog.showSpinner();
            });

            // The free-space and location-size queries run in this async task while the spinner is
            // shown.
            Utils.runAsync(() -> {
                long spaceAvailable;

                if (use) {
                    RemovableLocalStorage removableStorage = UFS.thisDevice().getDefaultRemovableStorage(activity);
                    // Any status other than OK stops here: the spinner closes, an error dialog may
                    // appear and the switch goes back to the real state.
                    if (removableStorage.getStatus() != Storage.StorageStatus.OK) {
                        activity.runOnUiThread(() -> {
                            ProgressTrackerDialog.dismissSpinner();
                            ShowRemovableStorageError(activity, removableStorage.getStatus());
                            setStateOfStorageMediumSwitch();
                            activity.setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(getContext()));
                        });
                        return;
                    }

                    spaceAvailable = removableStorage.getFreeSpace(activity);
                } else {
                    spaceAvailable = UFS.thisDevice().defaultStorage().getFreeSpace(activity);
                }

                // Stays 0 when the location size is unknown, so a null size never blocks the move.
                long sizeToTransfer = 0;
                MediaItemSize sizeOfCurrentLocation = UFS.currentLocation().apiGetSizeOfLocation(activity);
                if (sizeOfCurrentLocation != null) {
                    sizeToTransfer = sizeOfCurrentLocation.getSizeInBytes();
                }

                activity.runOnUiThread(ProgressTrackerDialog::dismissSpinner);
                // Negative values skip the comparison; example: 2,000,000,000 bytes free and
                // 3,000,000,000 to move shows the error, while -1 free goes ahead.
                if ((spaceAvailable > -1 && sizeToTransfer > -1)
                        && spaceAvailable < sizeToTransfer) {
                    long spaceNeeded = sizeToTransfer;
                    activity.runOnUiThread(() -> {
                        setStateOfStorageMediumSwitch();
                        ShowInsufficientFreeSpaceError(activity, spaceAvailable, spaceNeeded);
                        activity.setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(getContext()));
                    });
                } else {
                    // Called from inside the async task, so the move back to the device runs off
                    // the main thread.
                    TryMoveMedia(use, activity);
                }
            });
        });

        // On cancel, the switch, which already shows the toggled value, is reset to the real
        // state.
        MDBuilder.onNegative((dialog, which) -> {
            activity.setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(getContext()));

            activity.runOnUiThread(this::setStateOfStorageMediumSwitch);
        });

        Utils.BuildAndShowMaterialDialogConsideringDarkTheme(activity, MDBuilder);
    }

    /**
     * Toward removable storage it only opens the folder-request dialog, and relocation waits for
     * the picker result; the other way it relocates at once on the calling thread.
     */
    private void TryMoveMedia(boolean use, Activity activity)
    {
        if (use) {
            activity.runOnUiThread(() -> requestRemovableStorageDirectoryDialog(activity));
        } else {
            final String keyLastShownStateOfStorageSwitch = "SETTINGS_LAST_SHOWN_STATE_OF_STORAGE_SWITCH";
            // The cached switch state is set to false before relocation;
            // setStateOfStorageMediumSwitch below corrects it if the location did not change.
            AppPreferences.getInstance(activity).putBool(keyLastShownStateOfStorageSwitch, false);

            ProgressTracker progressTracker = new ProgressTracker(activity, ProgressTrackerDialog.getProgressInstance(), true);
            activity.runOnUiThread(() -> progressTracker.showDummyInitializationToBlockUIUntilActualProcessStarts(1000));
            // This call blocks until relocation finishes, while the progress UI is driven from the
            // UI thread.
            Relocation relocation = UFS.relocateFilesOfCurrentLocationBackToDefaultRootFileLocationOnThisDevice(activity, progressTracker);

            activity.runOnUiThread(() -> {
                progressTracker.onProcessFinished();

                // The switch is refreshed whether or not relocation succeeded, and the path is
                // refreshed only on success.
                setStateOfStorageMediumSwitch();

                if (!relocation.result.success) {
                    Utils.showStorageChangeFailureDialog(activity, null);
                    return;
                }

                setStoragePath();
                Utils.showStorageChangeSuccessDialog(activity);
            });
        }
    }

    private void requestRemovableStorageDirectoryDialog(Activity context)
    {
        Utils.requestRemovableStorageDirectoryDialog(context, this::requestRemovableStorageDirectory);
    }

    /**
     * Tries the directory picker with the prefix permission flag, then without it, and only when
     * both launches fail does it show the no-file-manager dialog.
     */
    private void requestRemovableStorageDirectory()
    {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        boolean success = launchDirectoryPickerIntent(activity, true);
        if (success) {
            return;
        }

        // try again without the prefix URI permission
        success = launchDirectoryPickerIntent(activity, false);
        if (success) {
            return;
        }

        // no directory picker could be launched, e.g. because no file manager is present
        UFS.thisDevice().showNoFileManagerDialog(activity, this::onRemovableStorageDirectoryPickerNotPresent);
    }

    /**
     * Returns whether the picker launched; any launch exception is reported and turned into false
     * rather than thrown.
     */
    private boolean launchDirectoryPickerIntent(Activity activity, boolean grantPrefixUriPermission)
    {
        try {
            // A HandledActivity is told before leaving for the external picker; a failure there is
            // reported and does not stop the launch.
            if (activity instanceof HandledActivity)
                ((HandledActivity) activity).WillStartNonHandledActivity();
        } catch (Exception ex) {
            GAT.SendExceptionEvent(ex);
        }

        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

        // Read, write and persistable grants are always requested, so the picked tree can be used
        // across restarts.
        int flags =
                Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;

        if (grantPrefixUriPermission)
        {
            flags |= Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;
        }

        intent.addFlags(flags);

        try {
            // The result arrives in onDirectoryPickerResult through the launcher registered at
            // construction.
            this.directoryPickerLauncher.launch(intent);
        } catch (Exception ex) {
            GAT.SendExceptionEvent(new Exception("startDirectoryPickerIntent failed for grantPrefixUriPermission=" + (grantPrefixUriPermission ? "true": "false")));
            GAT.SendExceptionEvent(ex);
            return false;
        }
        return true;
    }

    /**
     * Reopens the folder-request dialog, which starts the picker attempt again; does nothing when
     * detached.
     */
    public void onRemovableStorageDirectoryPickerNotPresent()
    {
        Activity activity = getActivity();
        if (activity != null) {
            requestRemovableStorageDirectoryDialog(activity);
        }
    }

    /**
     * Turns a string resource into a key and looks it up; the unchecked generic return throws
     * ClassCastException at the assignment if the found type differs.
     */
    private <T extends Preference> T FindPreferenceEx(int resourceId) {
        String key = getString(resourceId);
        return findPreference(key);
    }

    /**
     * Clears the icon and its reserved space on this node, groups included, then on each child.
     */
    private void removeIconsRecursively(Preference preference) {
        if (preference == null) {
            return;
        }
        preference.setIcon(null);
        preference.setIconSpaceReserved(false);

        if (preference instanceof PreferenceGroup) {
            PreferenceGroup group = (PreferenceGroup) preference;

            for (int i = 0; i < group.getPreferenceCount(); i++) {
                removeIconsRecursively(group.getPreference(i));
            }
        }
    }

    /**
     * Descends through every PreferenceGroup, and only PreferenceCategory nodes get a layout.
     * Any node that is not a group ends the walk for that branch.
     */
    private void applyCompactLayoutsRecursively(Preference preference) {
        if (preference == null) {
            return;
        }
        if (!(preference instanceof PreferenceCategory)) {
            if (preference instanceof PreferenceGroup) {
                PreferenceGroup group = (PreferenceGroup) preference;
                for (int i = 0; i < group.getPreferenceCount(); i++) {
                    applyCompactLayoutsRecursively(group.getPreference(i));
                }
            }
            return;
        }

        PreferenceCategory category = (PreferenceCategory) preference;
        // The legal-information category gets a separator layout, and every other category gets
        // the compact one.
        if (getString(R.string.preferenceCategoryKey_legalInformationSection).equals(category.getKey())) {
            category.setLayoutResource(R.layout.preference_category_separator_refactored);
        } else {
            category.setLayoutResource(R.layout.preference_category_compact_refactored);
        }

        // Children are walked too, so categories nested inside categories also get a layout.
        for (int i = 0; i < category.getPreferenceCount(); i++) {
            applyCompactLayoutsRecursively(category.getPreference(i));
        }
    }

    /**
     * Returns early when detached or when the entry is absent, which is also the case after the
     * entry has been removed.
     */
    private void refreshPasscodeLockPreferenceState() {
        Activity activity = getActivity();
        Preference passcodeLock = FindPreferenceEx(R.string.preferenceItemKey_passcodeLock);
        if (activity == null || passcodeLock == null) {
            return;
        }

        String currentPasscode = AppConfig.getString(UserPreference.PasscodeLock);
        // An empty stored passcode means the lock is off, so the off widget is shown; any other
        // value shows the on widget.
        if (currentPasscode.isEmpty())
            passcodeLock.setWidgetLayoutResource(R.layout.preference_passcodelock_status_off_refactored);
        else
            passcodeLock.setWidgetLayoutResource(R.layout.preference_passcodelock_status_on_refactored);
    }

    /**
     * Unlock Pro is always removed, while Unlock All Access is removed only when a subscription is
     * active.
     */
    private void RemovePreferencesForUnlockingPaidFeaturesIfNeeded() {
        RemoveUnlockProPreference();

        if (IAP.userHasActiveSubscription()) {
            RemoveUnlockAllAccessPreference();
        }
    }

    private void RemoveUnlockProPreference() {
        RemovePreferenceFromCategory(R.string.preferenceCategory_keyGeneral, R.string.preferenceItemKey_unlockPro);
    }

    private void RemoveUnlockAllAccessPreference() {
        RemovePreferenceFromCategory(R.string.preferenceCategory_keyGeneral, R.string.preferenceItemKey_unlockAllAccess);
    }

    /**
     * Removes a preference from the category with the given key; a missing preference or category
     * makes it return without change.
     */
    private void RemovePreferenceFromCategory(int preferenceCategory, int preferenceToRemove) {
        Preference preference;

        try {
            preference = FindPreferenceEx(preferenceToRemove);
            if (preference == null)
                return;
        } catch (Exception ex) {
            GAT.SendExceptionEvent(ex);
            return;
        }

        try {
            PreferenceCategory adsCategory = FindPreferenceEx(preferenceCategory);
            // A failure while removing is swallowed without being reported, unlike the lookup step
            // above.
            if (adsCategory != null)
                adsCategory.removePreference(preference);
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes the entry from the screen rather than from a category; a missing entry or a null
     * screen makes it a no-op, and errors are reported.
     */
    private void RemoveManageSubscriptionsPreference() {
        try {
            Preference preference = FindPreferenceEx(R.string.preferenceItemKey_manageSubscriptions);
            if (preference == null || preferenceScreen == null) {
                return;
            }
            preferenceScreen.removePreference(preference);
        } catch (Exception ex) {
            GAT.SendExceptionEvent(ex);
        }
    }

    /**
     * The key must not be null; every preference given this listener was found by key, so each has
     * one.
     */
    private boolean Match(String key, int resourceId)
    {
        return key.equals(this.getString(resourceId));
    }

    /**
     * Its positive button ends the sync flow: interaction is enabled again and orientation
     * restored.
     */
    private void ShowNothingToSync()
    {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        MaterialDialog.Builder MDBuilder = new MaterialDialog.Builder(activity)
                .title(R.string.dialog_nothing_to_sync_title)
                .content(R.string.dialog_nothing_to_sync_content)
                .positiveText(R.string.dialog_nothing_to_sync_positive)
                .cancelable(false);

        MDBuilder.onPositive((dialog, which) -> {
            DisableInteraction(false);

            activity.setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(activity));
        });

        Utils.BuildAndShowMaterialDialogConsideringDarkTheme(activity, MDBuilder);
    }

    /**
     * Uses the same ending as the success dialog, so a failed sync also gives interaction and
     * orientation back.
     */
    private void ShowSyncFailed()
    {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        MaterialDialog.Builder MDBuilder = new MaterialDialog.Builder(activity)
                .title(R.string.dialog_failed_to_sync_title)
                .content(R.string.dialog_failed_to_sync_content)
                .positiveText(R.string.dialog_nothing_to_sync_positive)
                .cancelable(false);

        MDBuilder.onPositive((dialog, which) -> {
            DisableInteraction(false);

            activity.setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(activity));
        });

        Utils.BuildAndShowMaterialDialogConsideringDarkTheme(activity, MDBuilder);
    }

    /**
     * Only NotFound and NotSupported have texts; any other status leaves the strings null and
     * shows no dialog.
     */
    private void ShowRemovableStorageError(Activity activity, Storage.StorageStatus storageStatus)
    {
        String title = null;
        String content = null;
        String positive = null;

        if (storageStatus == Storage.StorageStatus.NotFound) {
            title = activity.getString(R.string.dialog_removable_storage_not_found_title);
            content = activity.getString(R.string.dialog_removable_storage_not_found_content);
            positive = activity.getString(R.string.dialog_removable_storage_not_found_positive);
        } else if (storageStatus == Storage.StorageStatus.NotSupported) {
            title = activity.getString(R.string.dialog_removable_storage_unsupported_title);
            content = activity.getString(R.string.dialog_removable_storage_unsupported_content);
            positive = activity.getString(R.string.dialog_removable_storage_unsupported_positive);
        }

        if (title != null && content != null && positive != null) {
            MaterialDialog.Builder MDBuilder = new MaterialDialog.Builder(activity)
                    .title(title)
                    .content(content)
                    .positiveText(positive)
                    .cancelable(false);

            Utils.BuildAndShowMaterialDialogConsideringDarkTheme(activity, MDBuilder);
        }
    }

    /**
     * Both byte counts are formatted as MB or GB in the default locale and filled into the format
     * string in order: available space, then size to move.
     */
    private void ShowInsufficientFreeSpaceError(Activity activity, long spaceAvailableAtTarget, long sizeToTransfer)
    {
        String text = String.format(
                getString(R.string.free_space_not_enough_format),
                Utils.formatSizeInBytesForDisplayInMBorGB(Locale.getDefault(), spaceAvailableAtTarget),
                Utils.formatSizeInBytesForDisplayInMBorGB(Locale.getDefault(), sizeToTransfer));

        MaterialDialog.Builder MDBuilder = new MaterialDialog.Builder(activity)
                .title(getString(R.string.failure_title))
                .content(text)
                .positiveText(R.string.button_text_ok);

        Utils.BuildAndShowMaterialDialogConsideringDarkTheme(activity, MDBuilder);
    }

}
