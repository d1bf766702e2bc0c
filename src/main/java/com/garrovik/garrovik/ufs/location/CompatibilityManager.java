/*
 * Drives the startup path from a launching activity to FolderActivity. upgradeData lets concurrent
 * calls share one static future and a request counter. It then picks one of several branches: an
 * immediate start, a foreground upgrade with an optional sync, or a background restore of
 * interrupted upgrades. Heavy work runs through Utils.runAsync behind a spinner tracker, and only
 * the newest request navigates. finalizeUpgradeData stores the version and sets a static session
 * flag, so later calls take the quick path. Sync triggers are two preference flags plus an attempt
 * counter, all cleared by resetSyncTriggers.
 */
package com.garrovik.garrovik.ufs.location;

import android.app.Activity;
import android.content.Intent;

import com.garrovik.garrovik.R;
import com.garrovik.garrovik.activities.FolderActivity;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.AppCounter;
import com.garrovik.garrovik.config.AppPreferences;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.progresstracker.ProgressTracker;
import com.garrovik.garrovik.progresstracker.ProgressTrackerDialog;
import com.garrovik.garrovik.progresstracker.SpinnerProgressTracker;
import com.garrovik.garrovik.ufs.VersionInfo;

import java.util.concurrent.CompletableFuture;

/**
 * The class handles any changes required because of the UFS's compatibility strategy.
 * Setting, resetting or evaluating the active data upgrade future and the latest request id is synchronized.
 */
public class CompatibilityManager {

    /**
     * Future of the upgrade run in flight; null or done means the next upgradeData call starts a
     * new run. Read and written only under dataUpgradeLock.
     */
    private static CompletableFuture<Void> activeDataUpgradeFuture;
    /**
     * Incremented by every upgradeData call; a call navigates only if its id still equals this
     * value, so callers sharing one run don't each open FolderActivity.
     */
    private static long latestDataUpgradeRequestId;
    private static final Object dataUpgradeLock = new Object();

    /**
     * Set by finalizeUpgradeData and never cleared in this class; once true, later calls skip the
     * version and upgrade checks unless a sync is still required. It is not guarded by the lock.
     */
    private static boolean hasPassedDataUpgradeInThisUserSessionAlready;

    /**
     * Delegates to the MediaDataSource singleton; whether the work repeats is decided there.
     */
    public static void upgradeDatabaseStructure(final Activity activity) {
        MediaDataSource.getInstance(activity).upgradeDatabaseStructureIfNotYetDone();
    }

    /**
     * Ensures any required data upgrade is carried out before navigating to the folder activity.
     *
     * @param activity The current activity.
     * @return A future that completes when the data upgrade process finishes.
     */
    public static CompletableFuture<Void> upgradeData(final Activity activity) {
        // True only for the caller that creates a new future; that caller does the upgrade work,
        // while other callers wait on its future.
        boolean hasStartedInitialDataUpgrade = false;
        long myRequestId;
        CompletableFuture<Void> currentDataUpgradeFuture;
        synchronized (dataUpgradeLock) {
            // Example: A calls, then B calls while A's run is active; A gets id 1 and creates the
            // future, B gets id 2 and reuses it; when the run ends, A's navigation check fails (1
            // != 2) and B's thenRun navigates.
            myRequestId = ++latestDataUpgradeRequestId;
            if (activeDataUpgradeFuture == null || activeDataUpgradeFuture.isDone()) {
                hasStartedInitialDataUpgrade = true;
                activeDataUpgradeFuture = new CompletableFuture<>();
            }
            currentDataUpgradeFuture = activeDataUpgradeFuture;
        }
        if (!hasStartedInitialDataUpgrade) {
            // Navigation is deferred until the shared run completes; the callback runs on the
            // completing thread, or at once if the future is already complete.
            currentDataUpgradeFuture.thenRun(() -> continueWithFolderActivityIfLatestRequest(activity, myRequestId));
            return currentDataUpgradeFuture;
        }
        final CompletableFuture<Void> myDataUpgradeFuture = currentDataUpgradeFuture;
        AppPreferences appPreferences = AppPreferences.getInstance(activity);
        boolean isSyncRequiredBeforeEnteringGarrovik = appPreferences.getBool("SYNC_NEEDED_BEFORE_ENTERING_GARROVIK", false);
        if (isSyncRequiredBeforeEnteringGarrovik) {
            // With the workflow flag set, count 0 is incremented and the sync runs, and count 1
            // aborts; without it, counts 0 and 1 are incremented and the sync runs, and count 2
            // aborts. An abort clears the triggers and asks to tell the user how to sync.
            int currentSyncAttemptNumber = AppConfig.getInt(AppCounter.NrOfSyncAutoRunAttempts);
            if (appPreferences.getBool("SYNC_WORKFLOW_NEEDED_BEFORE_ENTERING_GARROVIK", false) && currentSyncAttemptNumber > 0) {
                // The sync workflow has been attempted before -> mark it as aborted and inform the user how to sync.
                isSyncRequiredBeforeEnteringGarrovik = false;
                resetSyncTriggers(activity);
                appPreferences.putBool("KEY_INFORM_USER_HOW_TO_SYNC_AFTER_SYNC_ABORTED", true);
            } else if (currentSyncAttemptNumber < 2) {
                AppConfig.increment(AppCounter.NrOfSyncAutoRunAttempts);
            } else {
                isSyncRequiredBeforeEnteringGarrovik = false;
                resetSyncTriggers(activity);
                appPreferences.putBool("KEY_INFORM_USER_HOW_TO_SYNC_AFTER_SYNC_ABORTED", true);
            }
        }
        // The finally block completes and clears the future even if navigation throws, so waiting
        // callers are never left hanging.
        if (hasPassedDataUpgradeInThisUserSessionAlready && !isSyncRequiredBeforeEnteringGarrovik) {
            // Data has been upgraded earlier in this user session -> No further data upgrade required.
            try {
                standardAppStart(activity, myRequestId);
            } finally {
                completeDataUpgrade(myDataUpgradeFuture);
            }
        } else {
            VersionInfo versionInfo = VersionInfo.getInstance(activity);
            // The plan is built on the calling thread, before a branch is chosen, because its
            // foreground flag decides the branch.
            BuildUpgrades.UpgradePlan upgradePlan = BuildUpgrades.getInstance().createUpgradePlan(versionInfo, activity);
            if (versionInfo.isUpdateToANewVersion() || isSyncRequiredBeforeEnteringGarrovik || upgradePlan.hasForegroundUpgrades()) {
                // A new version has been installed
                // OR a synchronization is required before entering
                // OR there are upgrades that must be run immediately in the foreground.
                final int upgradeStepCount = upgradePlan.getUpgradeSteps();
                // A plan with zero steps passes 0, so no step headline is shown.
                final int headlineResourceId = upgradeStepCount != 0 ? R.string.progress_step : 0;
                // Final copy for the lambda, since the original variable may be reassigned above.
                final boolean isSyncRequiredBeforeEnteringUtiflFinal = isSyncRequiredBeforeEnteringGarrovik;
                final SpinnerProgressTracker dataUpgradeTracker =
                        new SpinnerProgressTracker(activity, 0, headlineResourceId, upgradeStepCount,
                                R.string.dialog_upgrading_app_version_title);
                // The tracker is started on the calling thread, before the async work begins.
                dataUpgradeTracker.onProcessStarted();
                // Exceptions inside are reported and swallowed, so the tracker is always finished
                // and navigation still runs; whenComplete completes the shared future after the
                // body ends.
                Utils.runAsync(() -> {
                    try {
                        // Fails if not all managers of the current location are initialized.
                        UFS.currentLocation().throwExceptionIfNotAllManagersInitialized();

                        upgradePlan.run(activity, dataUpgradeTracker);

                        finalizeUpgradeData(activity);
                    } catch (Exception e) {
                        GAT.SendExceptionEvent(e);
                    }
                    if (isSyncRequiredBeforeEnteringUtiflFinal) {
                        // The orientation stays locked here; syncBeforeEnteringGarrovikIfNeeded
                        // restores it on the UI thread in both of its exit paths.
                        dataUpgradeTracker.onProcessFinishedWithoutUnlockingOrientation();
                        syncBeforeEnteringGarrovikIfNeeded(activity);
                    } else {
                        dataUpgradeTracker.onProcessFinished();
                    }
                    continueWithFolderActivityIfLatestRequest(activity, myRequestId);
                }).whenComplete((aVoid, ex) -> completeDataUpgrade(myDataUpgradeFuture));
            } else if (!versionInfo.isNotFirstStartAfterInstallation() ||
                    !UFS.thisDevice().isDefaultPermittedRootDirExplicitlyPermitted()) {
                // First start after installation or the default permitted root dir is not explicitly permitted yet.
                GAT.sendEvent(GAT.CAT_Intro, "FirstStart");

                // First start, or the default root dir is not explicitly permitted: no upgrade
                // work runs, only finalization and navigation.
                try {
                    standardAppStart(activity, myRequestId);
                } finally {
                    completeDataUpgrade(myDataUpgradeFuture);
                }
            } else {
                // Routine start: only interrupted background processor upgrades are resumed,
                // behind a spinner tracker.
                final SpinnerProgressTracker restoreContentTracker = new SpinnerProgressTracker(activity, 400);
                restoreContentTracker.onProcessStarted();
                Utils.runAsync(() -> {
                    try {
                        // Fails if not all managers of the current location are initialized.
                        UFS.currentLocation().throwExceptionIfNotAllManagersInitialized();

                        // Run any interrupted background processor upgrades first.
                        BuildUpgrades.getInstance().runInterruptedBackgroundProcessorUpgrades(activity);

                        finalizeUpgradeData(activity);
                    } catch (Exception e) {
                        GAT.SendExceptionEvent(e);
                    }
                    restoreContentTracker.onProcessFinished();
                    continueWithFolderActivityIfLatestRequest(activity, myRequestId);
                }).whenComplete((aVoid, ex) -> completeDataUpgrade(myDataUpgradeFuture));
            }
        }
        // Joining callers get the same future; in the quick branches it is already complete on
        // return.
        return currentDataUpgradeFuture;
    }

    /**
     * Clears the shared slot only if it still holds this run's future, so a newer run is not
     * dropped. The slot is cleared before completion, so a call in between starts a fresh run.
     * Completing outside the lock keeps dependent thenRun callbacks from running while the lock is
     * held.
     */
    private static void completeDataUpgrade(final CompletableFuture<Void> dataUpgradeFuture) {
        synchronized (dataUpgradeLock) {
            if (activeDataUpgradeFuture == dataUpgradeFuture) {
                activeDataUpgradeFuture = null;
            }
        }
        dataUpgradeFuture.complete(null);
    }

    private static void standardAppStart(Activity activity, long myRequestId) {
        finalizeUpgradeData(activity);
        continueWithFolderActivityIfLatestRequest(activity, myRequestId);
    }

    /**
     * Navigates only for the newest request id, and only while the activity is neither finishing
     * nor destroyed.
     */
    private static void continueWithFolderActivityIfLatestRequest(Activity activity, long myRequestId) {
        boolean isLatestRequest;
        synchronized (dataUpgradeLock) {
            isLatestRequest = myRequestId == latestDataUpgradeRequestId;
        }
        if (isLatestRequest && !activity.isFinishing() && !activity.isDestroyed()) {
            continueWithFolderActivityIfNotAlreadyThere(activity);
        }
    }

    /**
     * While a relocation is in progress, the pictures dir is kept and startup tasks are skipped.
     * The session flag is set and the current version stored either way.
     */
    private static void finalizeUpgradeData(Activity activity) {
        // The version is stored first, so it is recorded even if the startup tasks below throw.
        VersionInfo.getInstance(activity).updateStoredVersion(activity);
        if (!UFS.isRelocationInProgress(activity)) {
            Utils.emptyAppInternalPicturesDir(activity);
            startRegularAsyncStartupTasks(activity);
        }
        hasPassedDataUpgradeInThisUserSessionAlready = true;
    }

    private static void startRegularAsyncStartupTasks(Activity activity) {
        // An exception from the standard processors is not caught here; a failure to enqueue
        // deletion is reported and swallowed.
        BackgroundProcessor.startAllStandardProcessors(activity);
        try {
            BackgroundProcessor.enqueueDeleteMediaMarkedForDeletionProcessing(activity);
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
    }

    /**
     * Removes both preference flags and resets the attempt counter, so the next upgradeData call
     * sees no pending sync.
     */
    public static void resetSyncTriggers(final Activity activity) {
        AppPreferences appPreferences = AppPreferences.getInstance(activity);
        appPreferences.remove("SYNC_NEEDED_BEFORE_ENTERING_GARROVIK");
        AppConfig.reset(AppCounter.NrOfSyncAutoRunAttempts);
        appPreferences.remove("SYNC_WORKFLOW_NEEDED_BEFORE_ENTERING_GARROVIK");
    }

    /**
     * Runs the sync on the calling thread and posts its UI updates with runOnUiThread.
     */
    public static void syncBeforeEnteringGarrovikIfNeeded(final Activity activity) {
        // Syncing requires all managers of the current location to be initialized.
        if (!UFS.currentLocation().allManagersInitialized()) {
            // Restores a locked orientation; the sync triggers stay set on this path, so a later
            // upgradeData call sees them again.
            activity.runOnUiThread(() -> activity.setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(activity)));
            return;
        }

        GAT.sendEvent(GAT.CAT_1stStart, GAT.ACT_Sync);

        final ProgressTracker progressTracker = new ProgressTracker(activity, ProgressTrackerDialog.getProgressInstance(), true);
        progressTracker.onProgressUpdate();

        try {
            UFS.currentLocation().apiActionSyncLocationWithFileSystem(activity, progressTracker);
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        } finally {
            // The finally block resets the triggers whether the sync succeeded or threw, so a
            // failed sync is not retried automatically on the next start.
            activity.runOnUiThread(() -> {
                resetSyncTriggers(activity);
                // If the caller is already in FolderActivity, the current group is refreshed so
                // synced content shows.
                if (activity instanceof FolderActivity) {
                    FolderActivity folderActivity = (FolderActivity) activity;
                    folderActivity.notifyFolderAdapterFolderChanged(folderActivity.GetCurrentGroupId());
                }
                progressTracker.onProcessFinished();
                activity.setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(activity));
            });
        }
    }

    public static void continueWithFolderActivityIfNotAlreadyThere(Activity activity) {
        // Starts FolderActivity and finishes the current activity, so Back doesn't return to it;
        // it does nothing if already in FolderActivity.
        if (!(activity instanceof FolderActivity)) {
            activity.startActivity(createFolderActivityIntent(activity));
            activity.finish();
        }
    }

    /**
     * An intent without a send action gets a bare FolderActivity intent.
     */
    private static Intent createFolderActivityIntent(Activity activity) {
        Intent folderActivityIntent = new Intent(activity, FolderActivity.class);
        Intent activityIntent = activity.getIntent();
        if (activityIntent != null) {
            String activityAction = activityIntent.getAction();
            if (Intent.ACTION_SEND.equals(activityAction) || Intent.ACTION_SEND_MULTIPLE.equals(activityAction)) {
                // Extras, clip data and URI permission flags are passed on when the activity was opened
                // by a share action -> they are the basis of sharing media items with our activity.
                folderActivityIntent.setAction(activityAction);
                folderActivityIntent.setType(activityIntent.getType());
                folderActivityIntent.putExtras(activityIntent);
                folderActivityIntent.setClipData(activityIntent.getClipData());
                // Masking keeps only the four URI grant flags from the incoming intent; all its
                // other flags are dropped.
                folderActivityIntent.addFlags(activityIntent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
            }
        }
        return folderActivityIntent;
    }
}
