/*
 * Shows the shared spinner dialog for background work only once that work outlasts a delay.
 * onProcessStarted sets a running flag and posts a delayed main-looper task; if the flag is still
 * set when it runs, the task locks orientation, attaches and shows the spinner, marks it shown and
 * pushes the current message. onProcessFinished clears the running flag and, on the UI thread,
 * dismisses the spinner and optionally restores orientation, but only if it was shown. Messages
 * are built from a step prefix, an "x of y" count when max is positive, and an optional
 * parenthesised suffix. The two atomic flags carry the state between the caller's thread and the
 * UI thread.
 */
package com.garrovik.garrovik.progresstracker;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.garrovik.garrovik.R;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

public class SpinnerProgressTracker extends ProgressTracker {

	/**
	 * Running is set by onProcessStarted and cleared by the first finish call; shown is set only
	 * in the delayed show and cleared on the UI thread after dismissal.
	 */
	private final AtomicBoolean isBackgroundRunnableRunning = new AtomicBoolean();
	private final AtomicBoolean isSpinnerShown = new AtomicBoolean();
	private final int delayMsBeforeShowingSpinner;
	private final Activity activity;
	private String progressPrefixMessage;
	@Nullable
	private String progressSuffixMessage;

	public SpinnerProgressTracker(final Activity activity, final int delayMsBeforeShowingSpinner) {
		this(activity, delayMsBeforeShowingSpinner, 0, 0);
		progressSuffixMessage = null;
	}

	public SpinnerProgressTracker(final Activity activity, final int delayMsBeforeShowingSpinner, final int stepMessageResId) {
		this(activity, delayMsBeforeShowingSpinner, stepMessageResId, 0);
		progressSuffixMessage = null;
	}

	public SpinnerProgressTracker(final Activity activity,
								  final int delayMsBeforeShowingSpinner,
								  final int stepMessageResId,
								  final int stepMax) {
		// Passes the currently stored spinner instance, or a new placeholder when none is stored.
		super(activity, ProgressTrackerDialog.getSpinnerInstance(), false);
		startNewStep(stepMessageResId, stepMax);
		this.activity = activity;
		// Negative delays are clamped, e.g. -100 becomes 0, so the show runs on the next main-loop
		// pass.
		this.delayMsBeforeShowingSpinner = Math.max(0, delayMsBeforeShowingSpinner);
		isBackgroundRunnableRunning.set(false);
		isSpinnerShown.set(false);
		progressSuffixMessage = null;
	}

	public SpinnerProgressTracker(final Activity activity,
								  final int delayMsBeforeShowingSpinner,
								  final int stepMessageResId,
								  final int stepMax,
								  final int titleResId) {
		super(activity, ProgressTrackerDialog.getSpinnerInstance(), false);
		startNewStep(stepMessageResId, stepMax);
		this.activity = activity;
		this.delayMsBeforeShowingSpinner = Math.max(0, delayMsBeforeShowingSpinner);
		// A resource id of 0 or below keeps the title set by the superclass.
		if (titleResId > 0) {
			title = activity.getString(titleResId);
		}
		isBackgroundRunnableRunning.set(false);
		isSpinnerShown.set(false);
		progressSuffixMessage = null;
	}

	@Override
	public void startNewStep(final int stepMessageResId) {
		if (stepMessageResId > 0) {
			progressPrefixMessage = context.getString(stepMessageResId);

			// The trailing space is added only when a count will follow, so the prefix and the
			// count text stay separated.
			if ((max > 0) && !progressPrefixMessage.endsWith(" ")) {
				progressPrefixMessage += " ";
			}
		} else {
			progressPrefixMessage = "";
		}

		progressSuffixMessage = null;
	}

	@Override
	public SpinnerProgressTracker setMessage(int messageResId) {
		startNewStep(messageResId);
		super.setMessage(progressPrefixMessage);
		return this;
	}

	public SpinnerProgressTracker appendMessage(final String suffixMessage) {
		// Only stored; it appears at the next onProgressUpdate and is cleared by startNewStep and
		// increaseProgress.
		progressSuffixMessage = suffixMessage;
		return this;
	}

	public void onProcessStarted() {
		// Set before scheduling so that a finish arriving within the delay stops the spinner from
		// appearing.
		isBackgroundRunnableRunning.set(true);
		try {
			if (!activity.isFinishing()) {
				// The delay is counted from when the UI thread runs the outer runnable, not from
				// this call.
				activity.runOnUiThread(() -> new Handler(Looper.getMainLooper()).postDelayed(() -> {
					// show spinner if still running
					if (isBackgroundRunnableRunning.get()) {
						try {
							// lock the orientation to prevent restart of activity
							activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

							// show spinner
							ProgressTrackerDialog.attachSpinner(activity, title);
							ProgressTrackerDialog.showSpinner();
							// Set after the show is posted; this is the only place the shown flag
							// becomes true.
							isSpinnerShown.set(true);

							// update the UI with current progress
							onProgressUpdate();
						} catch (Exception e) {
							GAT.SendExceptionEvent(e);
						}
					}
				}, delayMsBeforeShowingSpinner));
			}
		} catch (Exception e) {
			GAT.SendExceptionEvent(e);
		}
	}

	@Override
	public void onProgressUpdate() {
		if (isSpinnerShown.get()) {
			message = ((progressPrefixMessage == null) ? "" : progressPrefixMessage) +
					  ((max > 0) ? context.getString(R.string.progress_x_of_y, progress, max) : "") +
					  (((progressSuffixMessage == null) || progressSuffixMessage.isEmpty()) ? "" : (" (" + progressSuffixMessage + ")"));

			// When the listener is a ProgressTrackerDialog, its onProgressUpdate routes this
			// tracker's message to the spinner instance.
			if (progressListener != null) {
				progressListener.onProgressUpdate(this);
			}
		}
	}

	@Override
	public void onProcessFinished() {
		onProcessFinishedWithOrientationControl(true);
	}

	/**
	 * Finishes the process without restoring the screen orientation,
	 * so that the orientation can be unlocked elsewhere.
	 */
	public void onProcessFinishedWithoutUnlockingOrientation() {
		onProcessFinishedWithOrientationControl(false);
	}

	private void onProcessFinishedWithOrientationControl(final boolean unlockOrientation) {
		// Clearing the flag first makes any later finish call do nothing until the next
		// onProcessStarted.
		if (isBackgroundRunnableRunning.get()) {
			isBackgroundRunnableRunning.set(false);

			// The shown flag is read on the UI thread, where the delayed show runs as a whole: if
			// the spinner was never shown, clearing the running flag is enough, and the
			// orientation was never locked.
			try {
				activity.runOnUiThread(() -> {
					if (!isSpinnerShown.get()) {
						return;
					}
					try {
						// hide the spinner
						ProgressTrackerDialog.dismissSpinner();

						// unlock orientation
						if (unlockOrientation) {
							// Only reached when the spinner was shown, which is also the only path
							// that locked orientation.
							activity.setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(activity));
						}
					} catch (Exception e) {
						GAT.SendExceptionEvent(e);
					}

					// remember that spinner is not shown
					isSpinnerShown.set(false);
				});
			} catch (Exception e) {
				GAT.SendExceptionEvent(e);
			}
		}
	}

	public void setTitle(final int titleResId) {
		// The cast assumes the listener is a ProgressTrackerDialog. The tracker's title field is
		// not changed, so a later delayed show re-attaches with the old title, which overwrites
		// this one.
		if ((progressListener != null) && (titleResId > 0)) {
			((ProgressTrackerDialog) progressListener).setTitle(context.getString(titleResId));
		}
	}

	@Override
	public SpinnerProgressTracker increaseProgress(int progressIncrement) {
		// Cleared before the base increment so the suffix belongs only to the current item and
		// drops out of the next rebuilt message.
		progressSuffixMessage = null;
		super.increaseProgress(progressIncrement);
		return this;
	}

}
