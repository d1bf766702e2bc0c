/*
 * Builds the app's settings screen from a preference XML resource and routes taps on its entries
 * through OnPreferenceClick, which opens web pages, the paywall, the passcode screen, license
 * lists or the file-sync flow. The storage-medium switch starts a chain:
 * OnPreferenceChangeListener debounces the change, RemovableStorageDialog confirms it and checks
 * free space off the UI thread, and then either TryMoveMedia moves files back to device storage or
 * a directory picker leads to onActivityResult, which moves them to the chosen removable-storage
 * folder. The switch state and the sync entry's path summary are first shown from values cached in
 * AppPreferences, then corrected by an async lookup whose result is applied on the main executor.
 * Long-running work locks screen orientation and, for sync, blocks interaction through
 * DisableInteraction; each dialog's closing callback restores them. onResume refreshes the version
 * text and removes or adds the purchase-related entries.
 */
package com.garrovik.garrovik.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.activites.PasscodeLockActivity;
import com.garrovik.garrovik.activites.PaywallActivity;
import com.garrovik.garrovik.application.GarrovikApplication;
import com.garrovik.garrovik.compat.ApiShared;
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
import com.garrovik.garrovik.utils.AppPreferences;
import com.garrovik.garrovik.utils.GAT;
import com.garrovik.garrovik.utils.IAP;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public class SettingsFragment extends PreferenceFragment
{

	/**
	 * Compared with SHOW_IN_MAIN_GALLERY_START in onDestroy; an analytics event is sent only when
	 * the two differ.
	 */
	boolean SHOW_IN_MAIN_GALLERY_END;
	boolean SHOW_IN_MAIN_GALLERY_START;
	boolean disableBack = false; // if to disable back button
	PreferenceScreen preferenceScreen;
	/**
	 * Kept so the async state refresh and the rollback paths can set the switch after a move
	 * succeeds, fails or is cancelled; null if the XML has no such switch.
	 */
	SwitchPreference switchStorageMedium;
	/**
	 * Holds the sync worker built in showSyncDialog so that StartSyncThread can start it later
	 * when it was not started at once; cleared after starting.
	 */
	Thread syncThread;
	/**
	 * Monotonic time in ms of the last accepted switch change; starts at 0, so the first change
	 * after boot-time plus 50 ms is always accepted.
	 */
	long timestampLastClicked;

	int orientation;

	/**
	 * Looks up the manage-subscriptions entry and adds it to the 'Legal' category; a false return
	 * from addPreference is reported as an exception event rather than thrown.
	 */
	private void AddManageSubscriptionsPreference()
	{
		try
		{
			Preference preference = FindPreferenceEx(R.string.preferenceItemKey_manageSubscriptions);
			if (preference != null)
			{
				PreferenceCategory category = (PreferenceCategory) FindPreferenceEx(R.string.preferenceCategory_titleLegal);
				if (category != null)
				{
					if (!category.addPreference(preference))
					{
						GAT.SendExceptionEvent(new Exception("Preference 'Manage Subscriptions' could not be added to category 'Legal'!"));
					}
				}
			}
		}
		catch (Exception e)
		{
			GAT.SendExceptionEvent(e);
		}
	}

	/**
	 * getString needs the fragment to be attached, so a detached fragment yields null instead of
	 * calling it; every caller null-checks the result.
	 */
	private Preference FindPreferenceEx(int resId)
	{
		Activity activity = getActivity();
		if (activity != null)
		{
			return findPreference(getString(resId));
		}

		return null;
	}

	private boolean Match(String key, int resId)
	{
		// Compares against the resolved string resource, so the keys in the preference XML must
		// equal these resource strings exactly.
		return key.equals(getString(resId));
	}

	private void RefreshAppVersionDisplay()
	{
		// The same full version name is used twice: as the version entry's summary and appended to
		// the 'About' title set on the 'Legal' category.
		String versionName = VersionInfo.versionFullName(getActivity());
		Preference preference = FindPreferenceEx(R.string.preferenceItemKey_version);
		if (preference != null)
		{
			preference.setSummary(versionName);
		}

		// Also change Title of 'About' Category
		PreferenceCategory category = (PreferenceCategory) findPreference(getActivity().getString(R.string.preferenceCategory_titleLegal)); // 'Legal'
		category.setTitle(getActivity().getString(R.string.preferenceCategory_titleAbout) + " " + versionName); // 'About'
	}

	/**
	 * Called from onResume so the version text and the purchase entries match the current state
	 * each time the screen returns, e.g. after coming back from the paywall.
	 */
	private void RefreshVersionAndSubscriptionRelatedDisplay()
	{
		// The text 'Version ...' changes by updates, thus we have to refresh this part of the view. 
		RefreshAppVersionDisplay();

		// The removal must happen before the manage-subscriptions entry is added, so the purchase
		// entries are gone when the category is rebuilt.
		RemovePreferencesForUnlockingPaidFeaturesIfNeeded();

		IAP.userIsOrWasSubscriber();

		AddManageSubscriptionsPreference();
	}

	private void RemovePreferenceCategory(int categoryResId)
	{
		PreferenceCategory category = (PreferenceCategory) FindPreferenceEx(categoryResId);
		if (category != null)
		{
			// Relies on preferenceScreen, which onCreate assigns before its first call to this
			// method.
			preferenceScreen.removePreference(category);
		}
	}

	/**
	 * Failures while finding or casting the category are swallowed silently; only failures while
	 * looking up the entry itself reach the outer handler and are reported.
	 */
	private void RemovePreferenceFromCategory(int categoryResId, int preferenceResId)
	{
		try
		{
			Preference preference = FindPreferenceEx(preferenceResId);
			if (preference == null)
			{
				return;
			}
			try
			{
				PreferenceCategory category = (PreferenceCategory) FindPreferenceEx(categoryResId);
				if (category != null)
				{
					category.removePreference(preference);
				}
			}
			catch (Exception ex)
			{
				// Just ignore it.
			}
		}
		catch (Exception e)
		{
			GAT.SendExceptionEvent(e);
		}
	}

	/**
	 * The 'unlock pro' entry is always removed; 'unlock all access' is removed only while IAP
	 * reports an active subscription.
	 */
	private void RemovePreferencesForUnlockingPaidFeaturesIfNeeded()
	{
		RemoveUnlockProPreference();
		if (IAP.userHasActiveSubscription())
		{
			RemoveUnlockAllAccessPreference();
		}
	}

	private void RemoveUnlockAllAccessPreference()
	{
		RemovePreferenceFromCategory(R.string.preferenceCategory_keyGeneral, R.string.preferenceItemKey_unlockAllAccess);
	}

	private void RemoveUnlockProPreference()
	{
		RemovePreferenceFromCategory(R.string.preferenceCategory_keyGeneral, R.string.preferenceItemKey_unlockPro);
	}

	private void ShowInsufficientFreeSpaceError(Activity activity, long freeSpace, long requiredSpace)
	{
		// Both sizes go through the same MB/GB formatter in the default locale; e.g. 500 MB free
		// against 800 MB required fills the two slots of the format string in that order.
		String errorMessage = String.format(
				getString(R.string.free_space_not_enough_format),
				Utils.formatSizeInBytesForDisplayInMBorGB(Locale.getDefault(), freeSpace),
				Utils.formatSizeInBytesForDisplayInMBorGB(Locale.getDefault(), requiredSpace)
		);
		Utils.BuildAndShowMaterialDialogConsideringDarkTheme(activity,
				new MaterialDialog.Builder(activity)
						.title(getString(R.string.failure_title))
						.content(errorMessage)
						.positiveText(R.string.button_text_ok));
	}

	private void ShowNewVersionDialog()
	{
		Activity activity = getActivity();
		Utils.BuildAndShowMaterialDialogConsideringDarkTheme(activity,
				new MaterialDialog.Builder(activity)
						.title(VersionInfo.versionFullName(activity))
						.content(VersionInfo.newVersionContentText(activity))
						.positiveText(R.string.dialog_button_whats_new_in_v));
	}

	/**
	 * Static so it can be posted from the sync worker thread; the OK button re-enables interaction
	 * and returns orientation to sensor mode, undoing what showSyncDialog set before the sync. The
	 * context argument is cast to Activity, so it must be one.
	 */
	public static void ShowNothingToSync(Context context, Activity activity, SettingsFragment settingsFragment)
	{
		MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
				.title(R.string.dialog_nothing_to_sync_title)
				.content(R.string.dialog_nothing_to_sync_content)
				.positiveText(R.string.dialog_nothing_to_sync_positive)
				.cancelable(false)
				.onPositive((dialog, which) ->
				{
					settingsFragment.DisableInteraction(false);
					activity.setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(context));
				});
		Utils.BuildAndShowMaterialDialogConsideringDarkTheme((Activity) context, builder);
	}

	private void ShowRemovableStorageError(Activity activity, Storage.StorageStatus errorCause)
	{
		String errTitle = null;
		String errContent = null;
		String errPositive = null;
		// Only NotFound and NotSupported have texts; for any other status all three strings stay
		// null and no dialog is shown.
		if (errorCause == Storage.StorageStatus.NotFound)
		{
			errTitle = activity.getString(R.string.dialog_removable_storage_not_found_title);
			errContent = activity.getString(R.string.dialog_removable_storage_not_found_content);
			errPositive = activity.getString(R.string.dialog_removable_storage_not_found_positive);
		}
		else if (errorCause == Storage.StorageStatus.NotSupported)
		{
			errTitle = activity.getString(R.string.dialog_removable_storage_unsupported_title);
			errContent = activity.getString(R.string.dialog_removable_storage_unsupported_content);
			errPositive = activity.getString(R.string.dialog_removable_storage_unsupported_positive);
		}
		if (errTitle != null && errContent != null && errPositive != null)
		{
			Utils.BuildAndShowMaterialDialogConsideringDarkTheme(activity,
					new MaterialDialog.Builder(activity)
							.title(errTitle)
							.content(errContent)
							.positiveText(errPositive)
							.cancelable(false));
		}
	}


	/**
	 * Same recovery as ShowNothingToSync on OK (interaction and orientation restored); only the
	 * title and content differ, and it reuses the same positive button text.
	 */
	public static void ShowSyncFailed(Context context, Activity activity, SettingsFragment settingsFragment)
	{
		MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
				.title(R.string.dialog_failed_to_sync_title)
				.content(R.string.dialog_failed_to_sync_content)
				.positiveText(R.string.dialog_nothing_to_sync_positive)
				.cancelable(false)
				.onPositive((dialog, which) ->
				{
					settingsFragment.DisableInteraction(false);
					activity.setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(activity));
				});
		Utils.BuildAndShowMaterialDialogConsideringDarkTheme((Activity) context, builder);
	}

	/**
	 * Runs inside the Utils.runAsync task from RemovableStorageDialog, so every UI step is posted
	 * with runOnUiThread while the relocation itself blocks this thread.
	 */
	private void TryMoveMedia(boolean removableStorage, Activity activity)
	{
		if (removableStorage)
		{
			// Moving to removable storage needs a folder chosen by the user first; the move
			// continues in onActivityResult with request code 40.
			activity.runOnUiThread(() -> this.requestRemovableStorageDirectoryDialog(activity));
		}
		else
		{
			// switch to default location: local storage
			AppPreferences.getInstance(activity).putBool("SETTINGS_LAST_SHOWN_STATE_OF_STORAGE_SWITCH", false);
			// The cached switch state above is set to false before the move, so a later refresh
			// shows device storage at once, and the async check then corrects it if the move
			// failed.
			ProgressTracker progressTracker = new ProgressTracker(activity, ProgressTrackerDialog.getProgressInstance(), true);
			// The placeholder progress display blocks the UI for up to 1000 ms until the
			// relocation reports its own progress.
			activity.runOnUiThread(() -> progressTracker.showDummyInitializationToBlockUIUntilActualProcessStarts(1000));
			Relocation relocation = UFS.relocateFilesOfCurrentLocationBackToDefaultRootFileLocationOnThisDevice(activity, progressTracker);
			activity.runOnUiThread(() ->
			{
				progressTracker.onProcessFinished();
				// Re-reads the real location after the move, so the switch rolls back on failure;
				// the path summary is refreshed only on success.
				this.setStateOfStorageMediumSwitch();
				if (!relocation.result.success)
				{
					Utils.showStorageChangeFailureDialog(activity, null);
				}
				else
				{
					this.setStoragePath();
					Utils.showStorageChangeSuccessDialog(activity);
				}
			});
		}
	}

	private boolean isGooglePlayServicesAvailable(Context context)
	{
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(context);
		// Any status other than SUCCESS (missing, disabled, needs update) counts as unavailable
		// and triggers the bundled license dialog instead.
		return result == ConnectionResult.SUCCESS;
	}

	private void requestRemovableStorageDirectory()
	{
		// Request code 40 must match the check in onActivityResult; when no picker can handle the
		// intent, the no-file-manager dialog offers to start the request flow again.
		if (!UFS.thisDevice().startDirectoryPickerIntent(getActivity(), 40))
		{
			UFS.thisDevice().showNoFileManagerDialog(getActivity(), this::onRemovableStorageDirectoryPickerNotPresent);
		}
	}

	private void requestRemovableStorageDirectoryDialog(Activity activity)
	{
		Utils.requestRemovableStorageDirectoryDialog(activity, this::requestRemovableStorageDirectory);
	}

	/**
	 * Shows the last cached state at once to avoid a visible flip, then asks the current location
	 * off the main thread and applies the answer on the main executor. The cache is written only
	 * when the real state differs, e.g. cached false but data on removable storage stores true.
	 */
	private void setStateOfStorageMediumSwitch()
	{
		Activity activity = getActivity();
		if (activity == null) return;
		boolean lastShownState = AppPreferences.getInstance(activity).getBool("SETTINGS_LAST_SHOWN_STATE_OF_STORAGE_SWITCH",false);
		this.switchStorageMedium.setChecked(lastShownState);
		CompletableFuture.supplyAsync(() -> UFS.currentLocation().isOnRemovableStorage())
				.thenAcceptAsync(isOnRemovableStorage ->
				{
					this.switchStorageMedium.setChecked(isOnRemovableStorage);
					if (isOnRemovableStorage != lastShownState)
					{
						AppPreferences.getInstance(activity).putBool("SETTINGS_LAST_SHOWN_STATE_OF_STORAGE_SWITCH", isOnRemovableStorage);
					}
				},
						ContextCompat.getMainExecutor(activity));
	}

	/**
	 * Returns information if to disable back button.
	 */
	public boolean DisableBack()
	{
		return disableBack;
	}

	/**
	 * Disables or enables activity interaction.
	 */
	public void DisableInteraction(boolean disable)
	{
		if (disable)
		{
			this.disableBack = true;
			Activity activity = getActivity();
			Utils.ActivityDisableInteraction(activity);
		}
		else
		{
			this.disableBack = false;
			Activity activity = getActivity();
			Utils.ActivityEnableInteraction(activity);
		}
	}

	public SwitchPreference GetSwitchStorageMediumPreference()
	{
		return this.switchStorageMedium;
	}

	/**
	 * Rejects change events that follow the previous accepted one almost simultaneously.
	 */
	boolean OnPreferenceChangeListener(Preference preference, Object newValue)
	{
		// A change of preference should not appear more than once every 50ms.
		final long CLICK_PROTECTION_MS = 50;
		// Unit time i.e. steady clock. Time in ms since the last boot, excluding times during sleep.
		long currentTimestamp = LocalTime.getMonotonicElapsedTimeMsSinceLastReboot();
		// Example: accepted at 10000 ms, a change at 10030 ms gives 30, which is not over 50, so
		// it is dropped; one at 10051 ms is accepted.
		if (currentTimestamp - timestampLastClicked > CLICK_PROTECTION_MS)
		{
			// Click is accepted.
			timestampLastClicked = currentTimestamp;
		}
		else
		{
			// Discards the current click event because it occurred too short from previous.
			return false;
		}
		// Returning true lets the switch take the new value before the user confirms; every cancel
		// or failure path later calls setStateOfStorageMediumSwitch to put it back.
		RemovableStorageDialog((boolean) newValue);

		return true;
	}


	/*
		OnPreferenceClick functions
	 */
	boolean OnPreferenceClick(Preference preference)
	{
		// Get the preference item key
		String key = preference.getKey();

		// Keys are tested in order and the first match wins; an unmatched key does nothing, and
		// true is returned in every case so the click counts as handled.
		if (Match(key, R.string.preferenceItemKey_manageSubscriptions))
		{
			GAT.sendEvent(GAT.CAT_Settings, "ManageSubscriptions");
			Utils.ShowWebpage(getActivity(), getString(R.string.subscriptions_website));
		}
		else if (Match(key, R.string.preferenceItemKey_faq))
		{
			GAT.sendEvent(GAT.CAT_Settings, "FAQ");
			Utils.ShowWebpage(getActivity(), getString(R.string.faq_website));
		}
		else if (Match(key, R.string.preferenceItemKey_unlockAllAccess))
		{
			GAT.sendEvent(GAT.CAT_Settings, "UnlockAllAccess");
			Intent intent = new Intent(getActivity(), PaywallActivity.class);
			// The same value 75 is sent as the paywall use-case extra and used as the request
			// code; this fragment's onActivityResult does not act on it.
			intent.putExtra("PwUseCase", 75);
			startActivityForResult(intent, 75);
		}
		else if (Match(key, R.string.preferenceItemKey_version))
		{
			GAT.sendEvent(GAT.CAT_Settings, "Version");
			ShowNewVersionDialog();
		}
		else if (Match(key, R.string.preferenceItemKey_privacyPolicy))
		{
			GAT.sendEvent(GAT.CAT_Settings, "PrivacyPolicy");
			Utils.ShowWebpage(getActivity(), getString(R.string.privacy_policy_website));
		}
		else if (Match(key, R.string.preferenceItemKey_termsOfUse))
		{
			GAT.sendEvent(GAT.CAT_Settings, "TermsOfUse");
			Utils.ShowWebpage(getActivity(), getString(R.string.terms_of_use_website));
		}
		else if (Match(key, R.string.preferenceItemKey_imprint))
		{
			GAT.sendEvent(GAT.CAT_Settings, "Imprint");
			Utils.ShowWebpage(getActivity(), getString(R.string.imprint_website));
		}
		else if (Match(key, R.string.preferenceItemKey_license))
		{
			// The Play Services license activity is used when available; otherwise a bundled
			// layout lists licenses in a plain dialog.
			if (isGooglePlayServicesAvailable(getActivity()))
			{
				OssLicensesMenuActivity.setActivityTitle(getString(R.string.preferenceItem_license));
				getActivity().startActivity(new Intent(getActivity(), OssLicensesMenuActivity.class));
			}
			else
			{
				MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
						.title(R.string.preferenceItem_license)
						.customView(R.layout.dialog_licenses, true)
						.positiveText(R.string.button_close);
				MaterialDialog dialog = Utils.BuildAndShowMaterialDialogConsideringDarkTheme(getActivity(), builder);

				// analytics event
				GAT.sendEvent(GAT.CAT_Settings, "License");

				// The loop casts every child of the layout to TextView to make the text white on
				// the dark theme, so the dialog layout must hold only text views.
				if (Utils.isDarkModeEnabled(getActivity()))
				{
					ConstraintLayout constraintLayout = (ConstraintLayout) dialog.findViewById(R.id.licenses_ConstraintLayout);
					for (int i = 0; i < constraintLayout.getChildCount(); i++)
					{
						TextView nextChild = (TextView) constraintLayout.getChildAt(i);
						nextChild.setTextColor(Color.WHITE);
					}
				}
			}
		}
		else if (Match(key, R.string.preferenceItemKey_help))
		{
			// Adds the " SD" marker to the feedback only when the current location is on removable
			// storage; otherwise null is passed.
			Utils.WriteFeedback(getActivity(), UFS.currentLocation().isOnRemovableStorage() ? " SD" : null);
		}
		else if (Match(key, R.string.preferenceItemKey_passcodeLock))
		{
			Intent intent = new Intent(getActivity(), PasscodeLockActivity.class);
			getActivity().startActivity(intent);
		}
		else if (Match(key, R.string.preferenceItemKey_synchronizeFiles))
		{
			showSyncDialog();
		}

		return true;
	}

	/**
	 * The texts depend on the direction of the requested move; the orientation is locked before
	 * the dialog so the activity is not recreated while the dialog, spinner and move are running.
	 */
	void RemovableStorageDialog(boolean removableStorage)
	{
		String title, content, positive, negative;
		if (removableStorage)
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
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
				.title(title)
				.content(content)
				.positiveText(positive)
				.negativeText(negative)
				.cancelable(false)
				.onPositive((dialog, which) ->
				{
					// The importer's error counter is reset before each storage move so the count
					// covers only this move.
					Importer.UnpredictedErrorCount = 0;
					activity.runOnUiThread(() ->
					{
						activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
						ProgressTrackerDialog.attachSpinner(
								activity,
								"",
								activity.getString(R.string.spinner_text_check_free_space_before_switching_storage));
						ProgressTrackerDialog.showSpinner();
					});
					Utils.runAsync(() ->
					{
						long freeSpace;
						if (removableStorage)
						{
							RemovableLocalStorage removableStorage1 = UFS.thisDevice().getDefaultRemovableStorage(activity);
							// Any status other than OK aborts before measuring space, shows the
							// matching error if there is one, rolls the switch back and unlocks
							// orientation.
							if (removableStorage1.getStatus() != Storage.StorageStatus.OK)
							{
								// device has no (or to many) removable storage(s)
								activity.runOnUiThread(() ->
								{
									ProgressTrackerDialog.dismissSpinner();
									ShowRemovableStorageError(activity, removableStorage1.getStatus());
									this.setStateOfStorageMediumSwitch();
									activity.setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(getContext()));
								});
								return;
							}
							freeSpace = removableStorage1.getFreeSpace(activity);
						}
						else
						{
							freeSpace = UFS.thisDevice().defaultStorage().getFreeSpace(activity);
						}

						MediaItemSize sizeRequired = UFS.currentLocation()
								.apiGetSizeOfLocation(
										activity);
						// A null size becomes -1, and a freeSpace of -1 means unknown; both cases
						// skip the space check. Example: 500 MB free against 800 MB needed shows
						// the error and rolls back, while 900 MB free proceeds to TryMoveMedia.
						long sizeRequiredInBytes = sizeRequired == null ? -1L : sizeRequired.getSizeInBytes();
						activity.runOnUiThread(ProgressTrackerDialog::dismissSpinner);
						if (freeSpace > -1 && freeSpace < sizeRequiredInBytes)
						{
							activity.runOnUiThread(() ->
							{
								// roll back to current location
								this.setStateOfStorageMediumSwitch();
								ShowInsufficientFreeSpaceError(activity, freeSpace, sizeRequiredInBytes);
								activity.setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(getContext()));
							});
							return;
						}
						TryMoveMedia(removableStorage, activity);
							}
					);
				})
				.onNegative((dialog, which) ->
				{
					// Cancel unlocks orientation and resets the switch to the real location,
					// because the change listener already let it flip.
					activity.setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(getContext()));
					activity.runOnUiThread(this::setStateOfStorageMediumSwitch);
				});
		Utils.BuildAndShowMaterialDialogConsideringDarkTheme(getActivity(), builder);
	}

	/*
		Public Methods
	 */

	/** Starts thread to sync files. */
	public void StartSyncThread()
	{
		// Starts the held sync worker at most once: the field is cleared afterwards, so a second
		// call does nothing.
		if (syncThread != null)
		{
			syncThread.start();
			syncThread = null;
		}
	}

	/*
		Activity / Fragment Lifecycle / Activity Event Methods
	 */

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Only the removable-storage folder picker (code 40) is handled; a null activity means the
		// fragment is detached and the result is dropped.
		if (requestCode == 40)
		{
			// can crash if user swipes app to the side while folder pick is active
			Activity activity = getActivity();
			if (activity == null) return;
			if (resultCode == Activity.RESULT_OK)
			{
				String dataString = intent.getDataString();
				Utils.runAsync(() ->
				{
					// A tree URI on the primary storage volume is rejected because the move needs
					// a folder on removable storage; the user is offered the picker again and the
					// switch is reset.
					if (dataString.startsWith("content://com.android.externalstorage.documents/tree/primary"))
					{
						activity.runOnUiThread(() ->
						{
							Utils.showErrorMessageChosenDirectoryIsNotOnRemovableStorage(activity, this::requestRemovableStorageDirectory);
							activity.runOnUiThread(this::setStateOfStorageMediumSwitch);
						});
						return;
					}
					// The cached switch state is set to true before the move;
					// setStateOfStorageMediumSwitch afterwards re-reads the real location, so a
					// failed move still shows the correct state.
					AppPreferences.getInstance(activity).putBool("SETTINGS_LAST_SHOWN_STATE_OF_STORAGE_SWITCH", true);
					ProgressTracker progressTracker = new ProgressTracker(
							activity,
							ProgressTrackerDialog.getProgressInstance(),
							true);
					// Here the progress calls run on the worker thread itself, with a 2000 ms
					// placeholder until the relocation starts reporting.
					progressTracker.showDummyInitializationToBlockUIUntilActualProcessStarts(2000);
					Relocation relocation = UFS.relocateFilesOfCurrentLocationToRemovableStorage(activity, dataString, progressTracker);
					progressTracker.onProcessFinished();
					activity.runOnUiThread(this::setStateOfStorageMediumSwitch);
					if (!relocation.result.success)
					{
						Utils.showStorageChangeFailureDialog(activity, null);
					}
					else
					{
						activity.runOnUiThread(this::setStoragePath);
						Utils.showStorageChangeSuccessDialog(activity);
					}
				});
			}
			else
			{
				// A cancelled or failed picker leaves data where it was, so only the switch is
				// rolled back.
				activity.runOnUiThread(this::setStateOfStorageMediumSwitch);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// AppPreferences is obtained before super.onCreate; it is used below only to read the
		// passcode for the lock entry's status icon.
		AppPreferences prefs = AppPreferences.getInstance(getActivity());
		super.onCreate(savedInstanceState);
		// The XML must be loaded before any FindPreferenceEx call below, or every lookup returns
		// null and no listener is attached.
		addPreferencesFromResource(R.xml.preferences_general);

		orientation = getResources().getConfiguration().orientation;

		// Initialize preferences
		// Version
		Preference preference = FindPreferenceEx(R.string.preferenceItemKey_version);
		if (preference != null)
		{
			preference.setOnPreferenceClickListener(this::OnPreferenceClick);
		}

		// Manage Subscriptions
		preference = FindPreferenceEx(R.string.preferenceItemKey_manageSubscriptions);
		if (preference != null)
		{
			preference.setOnPreferenceClickListener(this::OnPreferenceClick);
		}

		// Privacy Policy
		preference = FindPreferenceEx(R.string.preferenceItemKey_privacyPolicy);
		if (preference != null)
		{
			preference.setOnPreferenceClickListener(this::OnPreferenceClick);
		}

		// Terms of Use
		preference = FindPreferenceEx(R.string.preferenceItemKey_termsOfUse);
		if (preference != null)
		{
			preference.setOnPreferenceClickListener(this::OnPreferenceClick);
		}

		// Imprint
		preference = FindPreferenceEx(R.string.preferenceItemKey_imprint);
		if (preference != null)
		{
			preference.setOnPreferenceClickListener(this::OnPreferenceClick);
		}

		// FAQ
		preference = FindPreferenceEx(R.string.preferenceItemKey_faq);
		if (preference != null)
		{
			preference.setOnPreferenceClickListener(this::OnPreferenceClick);
		}

		// Unlock Pro
		preference = FindPreferenceEx(R.string.preferenceItemKey_unlockPro);
		if (preference != null)
		{
			preference.setOnPreferenceClickListener(this::OnPreferenceClick);
		}

		// Unlock All Access
		preference = FindPreferenceEx(R.string.preferenceItemKey_unlockAllAccess);
		if (preference != null)
		{
			preference.setOnPreferenceClickListener(this::OnPreferenceClick);
		}

		// Must be assigned before RemovePreferenceCategory, which removes categories through this
		// screen.
		preferenceScreen = (PreferenceScreen) FindPreferenceEx(R.string.preferenceScreenKey_settings);

		// remove Category 'Debug'
		RemovePreferenceCategory(R.string.preferenceCategoryKey_titleDebug);

		SwitchPreference switchPreference = (SwitchPreference) FindPreferenceEx(R.string.preferenceItemKey_switchStorageMedium);
		this.switchStorageMedium = switchPreference;
		if (switchPreference != null)
		{
			// The change listener is attached after the initial state is set, so restoring the
			// state does not start a move dialog.
			this.setStateOfStorageMediumSwitch();
			switchPreference.setOnPreferenceChangeListener(this::OnPreferenceChangeListener);
		}

		// Licenses
		preference = FindPreferenceEx(R.string.preferenceItemKey_license);
		if (preference != null)
		{
			preference.setOnPreferenceClickListener(this::OnPreferenceClick);
		}

		//Help
		preference = FindPreferenceEx(R.string.preferenceItemKey_help);
		if (preference != null)
		{
			preference.setOnPreferenceClickListener(this::OnPreferenceClick);
		}

		// Passcode Lock
		preference = FindPreferenceEx(R.string.preferenceItemKey_passcodeLock);
		if (preference != null)
		{
			preference.setOnPreferenceClickListener(this::OnPreferenceClick);
			String passcode = prefs.getString("KEY_PASSCODE_LOCK", "");
			// An empty stored passcode counts as no lock and shows the 'off' status widget.
			if (!passcode.isEmpty())
			{
				preference.setWidgetLayoutResource(R.layout.preference_passcodelock_status_on);
			}
			else
			{
				preference.setWidgetLayoutResource(R.layout.preference_passcodelock_status_off);
			}
		}

		// Synchronize files
		preference = FindPreferenceEx(R.string.preferenceItemKey_synchronizeFiles);
		if (preference != null)
		{
			// The summary is set before the click listener; it shows the storage root path of the
			// current location.
			this.setStoragePath();
			preference.setOnPreferenceClickListener(this::OnPreferenceClick);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);

		ButterKnife.bind(this, view);

		return view;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// report a changed gallery visibility setting
		if (SHOW_IN_MAIN_GALLERY_START != SHOW_IN_MAIN_GALLERY_END)
		{
			// Reports only the final value; the event name reflects whether gallery visibility
			// ended on or off.
			String action = (SHOW_IN_MAIN_GALLERY_END) ? "ShowChangeOn" : "ShowChangeOff";
			GAT.sendEvent(GAT.CAT_Settings, action);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		// Home/Up button
		if (itemId == android.R.id.home)
		{
			// Exit
			getActivity().finish();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Set Application visibility state
		GarrovikApplication.SetApplicationVisibilityState(false);
	}

	public void onRemovableStorageDirectoryPickerNotPresent()
	{
		requestRemovableStorageDirectoryDialog(getActivity());
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Set Application visibility state
		GarrovikApplication.SetApplicationVisibilityState(true);

		// Refresh Version
		RefreshVersionAndSubscriptionRelatedDisplay();
	}

	/**
	 * Same cache-then-refresh pattern as the switch: shows the stored path at once, then fetches
	 * the real root path off the main thread. An empty path on removable storage is replaced by
	 * the SD-card error text, and the cache is written only when the path changed.
	 */
	public void setStoragePath()
	{
		Activity activity = getActivity();
		if (activity == null) return;
		Preference syncFileReference = FindPreferenceEx(R.string.preferenceItemKey_synchronizeFiles);
		if (syncFileReference != null)
		{
			String lastShownStoragePath = AppPreferences.getInstance(activity).getString("SETTINGS_LAST_SHOWN_STORAGE_PATH","");
			syncFileReference.setSummary(lastShownStoragePath);
			CompletableFuture.supplyAsync(() ->
			{
				PathForDisplay pathForDisplay = UFS.currentLocation().apiFetchRootFolderPathForDisplay(activity);
				String path = pathForDisplay == null ? "" : pathForDisplay.getPathForDisplay();
				if (path.isEmpty())
				{
					if (UFS.currentLocation().isOnRemovableStorage())
					{
						path = getActivity().getString(R.string.text_path_sd_card_error);
					}
				}
				return path;
			}).thenAcceptAsync(path ->
			{
				syncFileReference.setSummary(path);
				if (!lastShownStoragePath.equals(path))
				{
					AppPreferences.getInstance(activity).putString("SETTINGS_LAST_SHOWN_STORAGE_PATH", path);
				}
			}, ContextCompat.getMainExecutor(activity));
		}
	}

	void showSyncDialog()
	{
		Activity activity = getActivity();
		if (activity == null) return;
		// Orientation and interaction stay locked until the user declines here or confirms a
		// result dialog, which call DisableInteraction(false) and restore sensor orientation.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		DisableInteraction(true);
		MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
				.title(R.string.dialog_repair_title)
				.content(R.string.dialog_repair_content)
				.positiveText(R.string.dialog_repair_positive)
				.negativeText(R.string.dialog_repair_negative)
				.cancelable(false)
				.onPositive((dialog, which) ->
				{
					Thread thread = new Thread(() ->
					{
						try
						{
							ProgressTracker progressTracker = new ProgressTracker(
									activity,
									ProgressTrackerDialog.getProgressInstance(),
									true);
							progressTracker.showDummyInitializationToBlockUIUntilActualProcessStarts(200);


							// Only the success flag is used: success leads to the nothing-to-sync
							// dialog, failure or any exception to the sync-failed dialog.
							boolean success = UFS.currentLocation().apiActionSyncLocationWithFileSystem(activity, progressTracker).success;

							progressTracker.onProcessFinished();

							activity.runOnUiThread(success
									? () -> ShowNothingToSync(activity, activity, this)
									: () -> ShowSyncFailed(activity, activity, this));
						}
						catch (Exception ex)
						{
							GAT.SendExceptionEvent(ex);
							activity.runOnUiThread(() -> ShowSyncFailed(activity, activity, this));
						}
					});
					// Stored before the permission checks, so a path that does not start it at
					// once leaves it for StartSyncThread.
					syncThread = thread;
					// On Android 10 and later, without ACCESS_MEDIA_LOCATION the explanation
					// dialog is shown only while the 'already requested' flag is unset; in every
					// other case the sync starts at once.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
					{
						String[] permission = ApiShared.getMediaAndMediaLocationPermission();
						if (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_MEDIA_LOCATION") != PackageManager.PERMISSION_GRANTED)
						{
							// ACCESS_MEDIA_LOCATION permission isn't yet granted
							boolean alreadyRequestedLocationPermission = AppPreferences.getInstance(activity.getApplicationContext()).getBool("MEDIA_LOCATION_PERMISSION_REQUESTED",false);
							if (!alreadyRequestedLocationPermission)
							{
								// request permission
								MaterialDialog.Builder permissionBuilder = new MaterialDialog.Builder(activity)
										.title(R.string.import_media_location_permission_title)
										.content(R.string.import_media_location_permission_text)
										.positiveText(R.string.import_media_location_permission_positive)
										.negativeText(R.string.import_media_location_permission_negative)
										.cancelable(false)
										.onPositive((permissionDialog1, permissionWhich) ->
										{ 	// request the media-location permission
											// Requests with code 555 and does not start the
											// worker; the thread stays in syncThread for
											// StartSyncThread. The flag is set so the explanation
											// dialog is not shown again.
											activity.requestPermissions(permission, 555);
											AppPreferences.getInstance(activity.getApplicationContext()).putBool("MEDIA_LOCATION_PERMISSION_REQUESTED", true);
										})
										.onNegative((permissionDialog1, permissionWhich) ->
										{
											AppPreferences.getInstance(activity.getApplicationContext()).putBool("MEDIA_LOCATION_PERMISSION_REQUESTED", true);
											thread.start();
										});
								Utils.AddDarkThemeToMaterialDialogIfNecessary(activity, permissionBuilder);
								MaterialDialog permissionDialog = permissionBuilder.build();
								try
								{
									permissionDialog.show();
								}
								catch (Exception ex)
								{
									GAT.SendExceptionEvent(ex);
									// If the permission dialog cannot be shown, the failure is
									// reported and the sync runs without the permission rather
									// than stalling with interaction disabled.
									thread.start();
								}
							}
							else
							{
								thread.start();
							}
						}
						else
						{
							thread.start();
						}
					}
					else
					{
						thread.start();
					}
				})
				.onNegative((dialog, which) ->
				{
					// Declining the sync undoes both locks set before the dialog was shown.
					DisableInteraction(false);
					activity.setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(getContext()));
				});
		Utils.BuildAndShowMaterialDialogConsideringDarkTheme(activity, builder);
	}
}
