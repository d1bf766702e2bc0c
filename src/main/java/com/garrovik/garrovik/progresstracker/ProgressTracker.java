package com.garrovik.garrovik.progresstracker;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import com.garrovik.garrovik.R;

/**
 * Counts the progress of a process against a maximum and reports it to a listener. A process can
 * run in numbered steps, each with sub steps that set the message. Changes of progress and maximum
 * are reported only when the caller asks for it, e.g. increaseProgress(1).onProgressUpdate().
 */
public class ProgressTracker {

	protected final Context context;
	@Nullable
	protected final ProgressListener progressListener;
	private final boolean measurable;
	protected String title = "";
	protected String message = "";
	protected int max;
	protected int progress = 0;
	private int lastIncrease = 0;
	private int steps = 0;
	private int step = 0;

	/**
	 * Tracks one counted operation; the listener may be null.
	 */
	public ProgressTracker(final Context context, @Nullable final ProgressListener progressListener, final int max) {
		this.context = context;
		this.progressListener = progressListener;
		this.measurable = true;
		this.max = max;
	}

	/**
	 * Tracks a whole process shown in the dialog: a progress bar when measurable, a spinner
	 * otherwise.
	 */
	public ProgressTracker(final Activity activity, final ProgressTrackerDialog progressTrackerDialog, final boolean measurable) {
		this.context = activity;
		this.progressListener = progressTrackerDialog;
		this.measurable = measurable;
		this.max = 0;
	}

	public Context getContext() {
		return context;
	}

	@Nullable
	public ProgressListener listener() {
		return progressListener;
	}

	public boolean isMeasurable() {
		return measurable;
	}

	/**
	 * Without a measurable maximum only the message can tell the progress.
	 */
	public boolean updatesMessageOnly() {
		return !measurable;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public ProgressTracker setMessage(final String message) {
		this.message = message;
		return this;
	}

	public ProgressTracker setMessage(final int messageResId) {
		return setMessage(context.getString(messageResId));
	}

	public int getMax() {
		return max;
	}

	public void setMax(final int max) {
		this.max = max;
		onMaxUpdate();
	}

	public synchronized ProgressTracker increaseMax(final int maxIncrement) {
		max += maxIncrement;
		return this;
	}

	public int getProgress() {
		return progress;
	}

	public int getLastIncrease() {
		return lastIncrease;
	}

	public synchronized ProgressTracker increaseProgress(final int progressIncrement) {
		lastIncrease = progressIncrement;
		progress += progressIncrement;
		return this;
	}

	public int getProgressInPercent() {
		return (max > 0) ? (int) (100L * progress / max) : 0;
	}

	/**
	 * Announces how many steps follow, so that step titles read "step x of y".
	 */
	public void addSteps(final int stepCount) {
		steps += stepCount;
	}

	/**
	 * Starts the next step with a fresh count; its title names the step.
	 */
	public void startNewStep(final int stepTitleResId) {
		step++;
		String stepTitle = context.getString(stepTitleResId);
		title = (steps > 0) ? context.getString(R.string.step_x_of_y_colon, step, steps) + stepTitle : stepTitle;
		message = "";
		progress = 0;
		lastIncrease = 0;
		if (progressListener != null) {
			progressListener.onNextStep(this);
		}
	}

	public void startNewStep(final int stepTitleResId, final int max) {
		this.max = max;
		startNewStep(stepTitleResId);
	}

	/**
	 * Starts a part of the current step with a fresh count; its name becomes the message.
	 */
	public void startNewSubStep(final int messageResId) {
		message = context.getString(messageResId);
		progress = 0;
		lastIncrease = 0;
		if (progressListener != null) {
			progressListener.onNextSubStep(this);
		}
	}

	/**
	 * Shows an empty step until the real process reports its first step, so the user cannot
	 * start anything else in between.
	 */
	public void showDummyInitializationToBlockUIUntilActualProcessStarts(final int dummyMax) {
		max = dummyMax;
		progress = 0;
		lastIncrease = 0;
		if (progressListener != null) {
			progressListener.onNextStep(this);
		}
	}

	public void onProgressUpdate() {
		if (progressListener != null) {
			progressListener.onProgressUpdate(this);
		}
	}

	public void onMaxUpdate() {
		if (progressListener != null) {
			progressListener.onMaxUpdate(this);
		}
	}

	public void onProgressComplete() {
		progress = max;
		if (progressListener != null) {
			progressListener.onProgressComplete(this);
		}
	}

	public void onProcessFinished() {
		if (progressListener != null) {
			progressListener.onProcessFinished(this);
		}
	}
}
