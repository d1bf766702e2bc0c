/*
 * Base activity that counts how many of its instances are started across the app, so that onStop
 * can tell a real move to the background from a switch between such activities. A static counter
 * goes up once per instance in onStart and down once in onStop. Per-instance flags guard both
 * changes, and those flags survive recreation through the saved state bundle. When the counter
 * drops to zero and no other kind of activity was announced, the unlock flag is cleared and a
 * shortcut-launched task is closed. onResume sends the user to the lock screen when a passcode is
 * set but not unlocked, and back presses pass through a callback that can also close a finished
 * shortcut workflow.
 */
package com.garrovik.garrovik.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.garrovik.garrovik.application.GarrovikApplication;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.AppCounter;
import com.garrovik.garrovik.config.AppPreferences;
import com.garrovik.garrovik.config.UserPreference;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.progresstracker.ProgressTrackerDialog;
import com.garrovik.garrovik.progresstracker.SpinnerProgressTracker;
import com.garrovik.garrovik.sync.time.MonotonicSyncTime;
import com.garrovik.garrovik.ufs.location.UFS;

public class HandledActivity extends AppCompatActivity implements LifecycleObserver  {

    /**
     * Shared by all instances: it counts those that passed onStart without a matching onStop, and
     * a value of zero or below in onStop is treated as the app leaving the foreground.
     */
    static int numberOfHandledActivityInstancesStarted;
    /**
     * Shortcut state shared across instances; it is set by SetStartedFromShortcut and
     * SetShortcutWorkflowMarkedAsInProgress, and startedFromShortcut is cleared again when the
     * task is finished.
     */
    static boolean shortcutWorkflowMarkedAsInProgress;
    static boolean startedFromShortcut;
    static boolean shortcutWorkflowCompleted;
    /**
     * Set just before launching an activity outside this hierarchy, so that the next onStop
     * bringing the counter to zero neither locks the app nor ends the shortcut task; every onStart
     * resets it.
     */
    static boolean nonHandledActivityStartedInForeground;
    /* These per-instance flags are kept across recreation via onSaveInstanceState / onRestoreInstanceState */
    protected boolean shortcutWorkflowCompletedInThisActivity;
    /**
     * These two flags limit the counter to at most one increment and one decrement per start cycle
     * of an instance.
     */
    private boolean numberOfHandledActivityInstancesIncreasedForThisActivity;
    private boolean numberOfHandledActivityInstancesDecreasedForThisActivity;
    private final OnBackPressedCallback handledActivityBackPressedCallback =
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    handleBackPressed();
                }
            };

    public HandledActivity() {
        shortcutWorkflowCompletedInThisActivity = false;
        numberOfHandledActivityInstancesIncreasedForThisActivity = false;
        // Starts as already decreased, so an onStop without a counted onStart leaves the shared
        // counter untouched.
        numberOfHandledActivityInstancesDecreasedForThisActivity = true;
    }

    /**
     * Example: two onStart calls in a row raise the counter once, because the second call finds
     * the increased flag already set.
     */
    public void IncreaseNumberOfHandledActivityInstancesStarted() {
        if (!numberOfHandledActivityInstancesIncreasedForThisActivity) {
            numberOfHandledActivityInstancesStarted++;
            numberOfHandledActivityInstancesIncreasedForThisActivity = true;
            numberOfHandledActivityInstancesDecreasedForThisActivity = false;
        }
    }

    /**
     * Unlike the guarded version, this raises the counter even when this instance has already been
     * counted.
     */
    public void ForceIncreaseNumberOfHandledActivityInstancesStarted() {
        numberOfHandledActivityInstancesStarted++;
        numberOfHandledActivityInstancesIncreasedForThisActivity = true;
    }

    /**
     * Lowers the counter only after a counted increment, then rearms the increase so that the next
     * onStart counts again.
     */
    public void DecreaseNumberOfHandledActivityInstancesStarted() {
        if (!numberOfHandledActivityInstancesDecreasedForThisActivity) {
            numberOfHandledActivityInstancesStarted--;
            numberOfHandledActivityInstancesIncreasedForThisActivity = false;
            numberOfHandledActivityInstancesDecreasedForThisActivity = true;
        }
    }

    /**
     * Marks the task as launched from a shortcut and opens a new workflow that is not yet
     * completed.
     */
    public void SetStartedFromShortcut() {
        startedFromShortcut = true;
        shortcutWorkflowCompleted = false;
    }

    /**
     * Passing false completes the workflow only the first time; the instance that does so records
     * it, and handleBackPressed checks that record before finishing the task.
     */
    public void SetShortcutWorkflowMarkedAsInProgress(boolean inProgress) {
        shortcutWorkflowMarkedAsInProgress = inProgress;
        if (!inProgress && !shortcutWorkflowCompleted) {
            shortcutWorkflowCompleted = true;
            shortcutWorkflowCompletedInThisActivity = true;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        Utils.setDarkMode(this);
        super.onCreate(savedInstanceState);
        // Sending back presses through this callback lets handleBackPressed run its shortcut check
        // after the default navigation.
        getOnBackPressedDispatcher().addCallback(this, handledActivityBackPressedCallback);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        /* show a spinner while the file system is initialized in the background */
        SpinnerProgressTracker spinnerProgressTracker = new SpinnerProgressTracker(this, 1000);
        spinnerProgressTracker.onProcessStarted();
        // File system setup runs off the main thread, and the finally block hides the spinner
        // whether initialization succeeds or fails.
        Utils.runAsync(() -> {
            try {
                UFS.initialize(this);
            } catch (Exception ex) {
                GAT.SendExceptionEvent(ex);
            } finally {
                spinnerProgressTracker.onProcessFinished();
            }
        });
    }

    @Override
    protected void onStart() {
        // Reset here because starting any handled activity means the foreground is back inside
        // this hierarchy.
        nonHandledActivityStartedInForeground = false;
        IncreaseNumberOfHandledActivityInstancesStarted();
        super.onStart();
    }

    public void WillStartNonHandledActivity() {
        nonHandledActivityStartedInForeground = true;
    }

    protected void onResume() {
        super.onResume();
        Utils.runAsync(() -> UFS.setMediaScannerVisibilityOfCurrentFileRoot(this));
        AppPreferences appPreferences = AppPreferences.getInstance(this);
        boolean importWhenLocked = appPreferences.getBool("importWhenPasscodeLocked", false);
        // A non-empty stored passcode together with a false unlock flag means the app is locked.
        // If an import was requested while locked, the lock is instead lifted once: the import
        // flag is cleared, wrong entries are reset and the app is marked unlocked.
        boolean passcodeNotSet = AppConfig.getString(UserPreference.PasscodeLock).isEmpty();
        boolean unlockedPasscode = appPreferences.getBool("KEY_UNLOCKED", false);
        if (!passcodeNotSet && !unlockedPasscode) {
            if (!importWhenLocked) {
                /* the lock screen is not a handled activity, so mark it as such
                to keep onStop from treating this as the app going to background */
                WillStartNonHandledActivity();
                Intent intent = new Intent(this, LockScreenActivity.class);
                startActivityForResult(intent, 777);
            } else {
                appPreferences.putBool("importWhenPasscodeLocked", false);
                AppConfig.reset(AppCounter.NrOfWrongPasscodeEntries);
                appPreferences.putBool("KEY_UNLOCKED", true);
            }
        }
        GarrovikApplication.SetApplicationVisibilityState(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ProgressTrackerDialog.getProgressInstance().dismiss();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Decrementing first lets the check below see whether this was the last started handled
        // activity.
        DecreaseNumberOfHandledActivityInstancesStarted();
        if (numberOfHandledActivityInstancesStarted <= 0) {
            if (!nonHandledActivityStartedInForeground) {
                // Leaving the app: the sync time is persisted, the unlock flag is cleared so the
                // passcode is asked again, and a shortcut task whose workflow is not in progress
                // is closed.
                MonotonicSyncTime.getAndForcePersist(this);
                AppPreferences appPreferences = AppPreferences.getInstance(this);
                if (appPreferences.getBool("KEY_UNLOCKED", false)) {
                    appPreferences.putBool("KEY_UNLOCKED", false);
                }
                if (startedFromShortcut && !shortcutWorkflowMarkedAsInProgress) {
                    setResult(RESULT_CANCELED);
                    startedFromShortcut = false;
                    // finishAffinity finishes this activity and the activities below it in the
                    // task that share its affinity.
                    finishAffinity();
                }
            }
        }
    }

    /**
     * Default navigation runs first; afterwards a shortcut task is closed only if this instance
     * completed the workflow and no workflow is in progress.
     */
    protected void handleBackPressed() {
        performDefaultBackNavigation();
        // Maybe user finished shortcut workflow here
        if (startedFromShortcut && !shortcutWorkflowMarkedAsInProgress && shortcutWorkflowCompletedInThisActivity) {
            // User finished workflow so now the activity ends
            startedFromShortcut = false;
            finishAffinity();
        }
    }

    protected final void performDefaultBackNavigation() {
        // The callback is disabled during dispatch so the press reaches the next callback or the
        // default handling instead of calling back into itself; finally re-enables it even if
        // navigation throws.
        handledActivityBackPressedCallback.setEnabled(false);
        try {
            getOnBackPressedDispatcher().onBackPressed();
        } finally {
            handledActivityBackPressedCallback.setEnabled(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        GarrovikApplication.SetApplicationVisibilityState(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);
        // Saving the flags keeps the counter balanced after recreation, so a recreated instance is
        // neither counted twice nor decremented without a matching increment.
        saveInstanceState.putBoolean("acNoHaAcIn", numberOfHandledActivityInstancesIncreasedForThisActivity);
        saveInstanceState.putBoolean("acNoHaAcDe", numberOfHandledActivityInstancesDecreasedForThisActivity);
        saveInstanceState.putBoolean("acShWfCoTh", shortcutWorkflowCompletedInThisActivity);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // An IllegalStateException from restoring the view state is reported and swallowed, so the
        // flags below are still restored.
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch(IllegalStateException ex) {
            GAT.SendExceptionEvent(ex);
        }
        if (savedInstanceState != null) {
            numberOfHandledActivityInstancesIncreasedForThisActivity = savedInstanceState.getBoolean("acNoHaAcIn");
            numberOfHandledActivityInstancesDecreasedForThisActivity = savedInstanceState.getBoolean("acNoHaAcDe");
            shortcutWorkflowCompletedInThisActivity = savedInstanceState.getBoolean("acShWfCoTh");
        }
    }
}
