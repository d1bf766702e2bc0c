package com.garrovik.garrovik.progresstracker;

import android.content.Context;

import androidx.annotation.Nullable;

/**
 * Tracks the bytes copied of one file. The progress counts percent of the file size, and the
 * message shows the file name with that percentage.
 */
public class FileCopyProgressTracker extends ProgressTracker {

	private final String fileName;
	/** -1 or 0 when the size is unknown; the message then shows the name only. */
	private final long fileSize;
	private long bytesCopied = 0;
	private int lastReportedPercent = -1;

	public FileCopyProgressTracker(final Context context, @Nullable final ProgressListener progressListener, final String fileName, final long fileSize) {
		super(context, progressListener, 100);
		this.fileName = (fileName == null) ? "" : fileName;
		this.fileSize = fileSize;
		message = this.fileName;
	}

	@Override
	public boolean updatesMessageOnly() {
		return true;
	}

	public FileCopyProgressTracker increaseProgressLong(final int byteCount) {
		bytesCopied += byteCount;
		final int percent = (fileSize > 0) ? (int) Math.min(100L, 100L * bytesCopied / fileSize) : 0;
		increaseProgress(percent - progress);
		message = (fileSize > 0) ? fileName + " (" + percent + "%)" : fileName;
		return this;
	}

	/**
	 * Reports only when the percentage changed since the last report, not for every buffer.
	 */
	@Override
	public void onProgressUpdate() {
		if (progress != lastReportedPercent) {
			lastReportedPercent = progress;
			super.onProgressUpdate();
		}
	}

	@Override
	public void onProgressComplete() {
		message = fileName + " (100%)";
		super.onProgressComplete();
	}
}
