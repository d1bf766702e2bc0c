package com.garrovik.garrovik.progresstracker;

import android.content.Context;
import android.os.SystemClock;

import com.garrovik.garrovik.R;

/**
 * Listens to the data retrieval that runs inside a step of another tracker. The retrieval does not
 * advance that step; once it has taken longer than a short delay, its count is shown next to the
 * step's message, and the message is restored when the retrieval completes.
 */
public class ProgressListenerRetrievingDataDelayed implements ProgressListener {

	private static final long DELAY_MS = 1000;

	private final Context context;
	private final ProgressTracker progressTracker;
	private final long startedMs;
	private String stepMessage;

	public ProgressListenerRetrievingDataDelayed(final Context context, final ProgressTracker progressTracker) {
		this.context = context;
		this.progressTracker = progressTracker;
		this.startedMs = SystemClock.elapsedRealtime();
	}

	@Override
	public void onProgressUpdate(final ProgressTracker retrievalTracker) {
		if (SystemClock.elapsedRealtime() - startedMs < DELAY_MS) {
			return;
		}
		if (stepMessage == null) {
			stepMessage = progressTracker.getMessage();
		}
		final int retrieved = retrievalTracker.getProgress();
		final int total = retrievalTracker.getMax();
		final String count = (total > 0) ? context.getString(R.string.progress_x_of_y, retrieved, total) : String.valueOf(retrieved);
		showMessage(stepMessage.isEmpty() ? count : stepMessage + " (" + count + ")");
	}

	@Override
	public void onProgressComplete(final ProgressTracker retrievalTracker) {
		if (stepMessage != null) {
			showMessage(stepMessage);
			stepMessage = null;
		}
	}

	private void showMessage(final String message) {
		progressTracker.setMessage(message);
		final ProgressListener listener = progressTracker.listener();
		// A sub step update refreshes the message without touching the step's progress.
		if (listener != null) {
			listener.onNextSubStep(progressTracker);
		}
	}
}
