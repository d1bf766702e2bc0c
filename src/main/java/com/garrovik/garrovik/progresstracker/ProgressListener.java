package com.garrovik.garrovik.progresstracker;

/**
 * Receives the state changes of a ProgressTracker. Only progress updates must be handled; a
 * listener that shows steps, maximum or completion overrides the other callbacks.
 */
public interface ProgressListener {

	void onProgressUpdate(ProgressTracker progressTracker);

	default void onNextStep(ProgressTracker progressTracker) {
	}

	default void onNextSubStep(ProgressTracker progressTracker) {
	}

	default void onMaxUpdate(ProgressTracker progressTracker) {
	}

	default void onProgressComplete(ProgressTracker progressTracker) {
	}

	default void onProcessFinished(ProgressTracker progressTracker) {
	}
}
