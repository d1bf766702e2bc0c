/*
 * Drives Android ProgressDialog windows from ProgressTracker events, keeping one
 * horizontal-progress instance and one spinner instance in static fields. The static attach
 * methods either reuse an instance whose title is non-empty or dismiss and recreate it, then bind
 * the owner activity. The *OfInstance helpers send updates to the progress instance when one
 * exists, otherwise to the spinner. Each dialog operation is posted to a main-looper Handler, so
 * creation, owner binding and updates run on the UI thread in the order they were posted. Every
 * update except dismiss is dropped unless the owner activity is still live, and InPlaceDialog
 * placeholders supply a handler without any dialog.
 */
package com.garrovik.garrovik.progresstracker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garrovik.garrovik.helper.GAT;

public class ProgressTrackerDialog implements ProgressListener {

	/**
	 * Set only by the context constructor; attach reuses an instance only when this is non-empty,
	 * so a dialog created with an empty title is dismissed and recreated on every attach.
	 */
	@Nullable private String currentTitle = null;
	@Nullable private static ProgressTrackerDialog progressInstance;
	@Nullable private static ProgressTrackerDialog spinnerInstance;
	@Nullable private Handler handler;
	@Nullable private ProgressDialog progressDialog;
	/**
	 * Volatile so getMax on a caller thread sees the value written by setMax without waiting for
	 * the posted update to run.
	 */
	@Nullable private volatile Integer lastMax = null;

	public ProgressTrackerDialog() {

	}

	/**
	 * With a null context no handler is created, so every instance method on the object does
	 * nothing and getHandler returns null. progressDialog stays null until the posted runnable
	 * runs, and later posts on the same main looper queue behind it.
	 */
	public ProgressTrackerDialog(@Nullable final Context context, final String title, final String message, final boolean showProgress) {
		if (context != null) {
			try {
				currentTitle = title;

				// the dialog itself is created on the main thread
				handler = new Handler(Looper.getMainLooper());
				handler.post(() -> {
					progressDialog = new ProgressDialog(context);
					if (showProgress) {
						progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					} else {
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					}
					progressDialog.setTitle(title);
					progressDialog.setMessage(message);
					progressDialog.setCancelable(false);
					progressDialog.setIndeterminate(false);
				});
			} catch (Exception e) {
				GAT.SendExceptionEvent(e);
			}
		}
	}

	@Nullable
	private Activity getActivity() {
		if (progressDialog != null) {
			return progressDialog.getOwnerActivity();
		} else {
			return null;
		}
	}

	@Nullable
	private Activity getActivityIfStillLive() {
		Activity activity = getActivity();

		if ((activity == null) || activity.isDestroyed() || activity.isFinishing()) {
			return null;
		} else {
			return activity;
		}
	}

	/**
	 * For example, attachSpinner(ctx) creates a spinner with title "", so a second call dismisses
	 * it and builds a new one. A progress instance titled "Copy" is kept and only gets the new
	 * title and message, while currentTitle stays "Copy". A placeholder from getSpinnerInstance
	 * has a null title and is always replaced.
	 */
	public static void attach(final Context context, final String title, final String message, final boolean showProgress) {
		// pick the instance for the requested dialog type
		ProgressTrackerDialog instance = (showProgress ? progressInstance : spinnerInstance);

		if ((instance != null) && (instance.currentTitle != null) && (!instance.currentTitle.isEmpty())) {
			// just update existing instance
			instance.setTitle(title);
			instance.setMessage(message);
		} else {
			// destroy existing instance and create new
			if (instance != null) {
				try {
					instance.dismiss();
				} catch (Exception ignored) {
				}
			}

			// recreate instance
			if (showProgress) {
				instance = progressInstance = new ProgressTrackerDialog(context, title, message, true);
			} else {
				instance = spinnerInstance = new ProgressTrackerDialog(context, title, message, false);
			}
		}

		// Posted after the creation or update runnables, so the dialog exists before its owner is
		// bound. In the reuse branch the title and message updates are checked against the
		// previously bound activity. The cast fails for a context that is not an Activity.
		instance.setActivity((Activity) context);
	}

	public static void attachSpinner(final Context context, final String title, final String message) {
		attach(context, title, message, false);
	}

	public static void attachSpinner(final Context context) {
		attachSpinner(context, "", "");
	}

	public static void attachSpinner(final Context context, final String title) {
		attachSpinner(context, title, "");
	}

	public static void attachProgress(final Context context, final String title, final String message) {
		attach(context, title, message, true);
	}

	public static void attachProgress(final Context context) {
		attachProgress(context, "", "");
	}

	/**
	 * The progress instance wins, so while both exist, the *OfInstance helpers never reach the
	 * spinner.
	 */
	@Nullable
	public static ProgressTrackerDialog getInstance() {
		if (progressInstance != null) {
			return getProgressInstance();
		} else if (spinnerInstance != null) {
			return getSpinnerInstance();
		} else {
			return null;
		}
	}

	@NonNull
	public static ProgressTrackerDialog getSpinnerInstance() {
		// always make sure we have dialog initialized
		if (spinnerInstance == null) {
			// The stored placeholder has a null base handler, so setMessage, show or dismiss on it
			// do nothing until attach replaces it.
			spinnerInstance = new InPlaceDialog();
		}

		return spinnerInstance;
	}

	@NonNull
	public static ProgressTrackerDialog getProgressInstance() {
		// always make sure we have dialog initialized
		if (progressInstance == null) {
			progressInstance = new InPlaceDialog();
		}

		return progressInstance;
	}

	public static void showSpinner() {
		// show only if it is attached
		if (spinnerInstance != null) {
			try {
				spinnerInstance.show();
			} catch (Exception e) {
				GAT.SendExceptionEvent(e);
			}
		}
	}

	public static void showProgress() {
		// show only if is attached
		if (progressInstance != null) {
			try {
				progressInstance.show();
			} catch (Exception e) {
				GAT.SendExceptionEvent(e);
			}
		}
	}

	@Nullable
	public static Handler getProgressHandler() {
		// a placeholder is used without storing it, so an attached spinner stays the current instance
		ProgressTrackerDialog instance = (progressInstance == null ? new InPlaceDialog() : progressInstance);

		// Either the placeholder's own main-looper handler or the one built by the context
		// constructor, which is null if that constructor got a null context.
		return instance.getHandler();
	}

	public static void dismissSpinner() {
		try {
			if (spinnerInstance != null) {
				spinnerInstance.dismiss();
			}
		} catch (Exception ignored) {
		}

		// Cleared even when dismiss threw, so the next attach always builds a fresh instance; the
		// dialog itself closes later, when the posted dismiss runs.
		spinnerInstance = null;
	}

	public static void dismissProgress() {
		try {
			if (progressInstance != null) {
				progressInstance.dismiss();
			}
		} catch (Exception ignored) {
		}

		progressInstance = null;
	}

	public Handler getHandler() {
		return handler;
	}

	public void show() {
		if (handler != null) {
			// The null and liveness checks run inside the posted runnable because progressDialog
			// is assigned only on the main thread.
			handler.post(() -> {
				if (progressDialog != null) {
					// show only if there is activity for this dialog
					if (getActivityIfStillLive() != null) {
						try {
							progressDialog.show();
						} catch (Exception ignored) {
						}
					}
				}
			});
		}
	}

	public void setTitle(String title) {
		if (handler != null) {
			handler.post(() -> {
				if (progressDialog != null) {
					if (getActivityIfStillLive() != null) {
						try {
							progressDialog.setTitle(title);
						} catch (Exception e) {
							GAT.SendExceptionEvent(e);
						}
					}
				}
			});
		}
	}

	public void setMessage(String message) {
		if (handler != null) {
			handler.post(() -> {
				if (progressDialog != null) {
					if (getActivityIfStillLive() != null) {
						progressDialog.setMessage(message);
					}
				}
			});
		}
	}

	/**
	 * No liveness check here, so a dialog is closed even after its activity started finishing.
	 */
	public void dismiss() {
		if (handler != null) {
			handler.post(() -> {
				if (progressDialog != null) {
					try {
						progressDialog.dismiss();
					} catch (Exception ignored) {
					}
				}
			});
		}
	}

	public void setMax(int max) {
		if (handler != null) {
			// Recorded only when a handler exists, so a handler-less instance falls back to the
			// dialog or 0 in getMax.
			lastMax = max;
			handler.post(() -> {
				if (progressDialog != null) {
					if (getActivityIfStillLive() != null) {
						progressDialog.setMax(max);
					}
				}
			});
		}
	}

	public int getMax() {
		// This is read on the caller's thread. The last max passed to setMax is returned, so it
		// does not depend on the posted creation or update having run.
		Integer max = lastMax;
		if (max != null) {
			return max;
		}
		// Before any setMax, and before the posted creation has run, this gives 0.
		return (progressDialog == null ? 0 : progressDialog.getMax());
	}

	public void setProgress(int progress) {
		if (handler != null) {
			handler.post(() -> {
				if (progressDialog != null) {
					if (getActivityIfStillLive() != null) {
						try {
							progressDialog.setProgress(progress);
						} catch (Exception ignored) {
						}
					}
				}
			});
		}
	}

	/**
	 * Binds the owner and then closes the dialog at once when that activity is null, finishing or
	 * destroyed, so later shows are skipped by the liveness check.
	 */
	private void setActivity(Activity activity) {
		if (handler != null) {
			handler.post(() -> {
				if (progressDialog != null) {

					try {
						progressDialog.setOwnerActivity(activity);
					} catch (Exception ignored) {
					}

					// if there is no activity or it is finishing, dismiss the dialog
					if (getActivityIfStillLive() == null) {
						try {
							progressDialog.dismiss();
						} catch (Exception ignored) {
						}
					}
				}
			});
		}
	}

	private static void delayWhenDebugging() {
	}

	public static void setMessageOfInstance(final String message) {
		ProgressTrackerDialog instance = getInstance();
		if (instance != null) {
			instance.setMessage(message);
		}
	}

	public static void setMaxOfInstance(final int max) {
		ProgressTrackerDialog instance = getInstance();
		if (instance != null) {
			instance.setMax(max);
		}
	}

	public static void setProgressOfInstance(final int progress) {
		ProgressTrackerDialog instance = getInstance();
		if (instance != null) {
			instance.setProgress(progress);
		}
	}

	public static int getMaxOfInstance() {
		ProgressTrackerDialog instance = getInstance();
		// 0 when neither instance exists.
		return (instance == null ? 0 : instance.getMax());
	}

	public static void showInstance() {
		try {
			ProgressTrackerDialog instance = getInstance();
			if (instance != null) {
				instance.show();
			}
		} catch (Exception e) {
			GAT.SendExceptionEvent(e);
		}
	}

	@Override
	public void onNextStep(ProgressTracker progressTracker) {
		// A measurable tracker gets the horizontal dialog, otherwise the spinner. The order
		// attach, setMax, setProgress, show matters, because each step is posted in turn to the
		// main looper. That way, values and the show request reach a dialog that already has its
		// owner.
		final Activity activity = (Activity) progressTracker.getContext();
		final boolean showProgress = progressTracker.isMeasurable();

		if (showProgress) {
			ProgressTrackerDialog.attachProgress(activity, progressTracker.getTitle(), progressTracker.getMessage());
		} else {
			ProgressTrackerDialog.attachSpinner(activity, progressTracker.getTitle(), progressTracker.getMessage());
		}

		ProgressTrackerDialog.setMaxOfInstance(progressTracker.getMax());
		ProgressTrackerDialog.setProgressOfInstance(progressTracker.getProgress());
		ProgressTrackerDialog.showInstance();
		delayWhenDebugging();
	}

	@Override
	public void onNextSubStep(ProgressTracker progressTracker) {
		ProgressTrackerDialog.setMessageOfInstance(progressTracker.getMessage());
		ProgressTrackerDialog.setMaxOfInstance(progressTracker.getMax());
		ProgressTrackerDialog.setProgressOfInstance(progressTracker.getProgress());
		delayWhenDebugging();
	}

	@Override
	public void onMaxUpdate(ProgressTracker progressTracker) {
		// File copy trackers update only the message here; other trackers update the max.
		if (progressTracker instanceof FileCopyProgressTracker) {
			// file copy trackers update the message instead of the max
			ProgressTrackerDialog.setMessageOfInstance(progressTracker.getMessage());
		} else {
			ProgressTrackerDialog.setMaxOfInstance(progressTracker.getMax());
		}

		delayWhenDebugging();
	}

	@Override
	public void onProgressUpdate(ProgressTracker progressTracker) {
		// Spinner trackers always target the spinner instance, even when a progress instance would
		// win in getInstance. If no spinner exists, a placeholder is created and the call does
		// nothing.
		if (progressTracker instanceof SpinnerProgressTracker) {
			ProgressTrackerDialog.getSpinnerInstance().setMessage(progressTracker.getMessage());
		} else if (progressTracker.updatesMessageOnly()) {
			ProgressTrackerDialog.setMessageOfInstance(progressTracker.getMessage());
		} else {
			ProgressTrackerDialog.setProgressOfInstance(progressTracker.getProgress());
		}

		delayWhenDebugging();
	}

	@Override
	public void onProgressComplete(ProgressTracker progressTracker) {
		if (progressTracker instanceof FileCopyProgressTracker) {
			// file copy trackers update the message instead of the progress
			ProgressTrackerDialog.setMessageOfInstance(progressTracker.getMessage());
		} else {
			// Completion fills the bar to the instance's max, e.g. lastMax 40 gives progress 40.
			ProgressTrackerDialog.setProgressOfInstance(ProgressTrackerDialog.getMaxOfInstance());
		}

		delayWhenDebugging();
	}

	@Override
	public void onProcessFinished(ProgressTracker progressTracker) {
		// close all dialogs
		ProgressTrackerDialog.dismissProgress();
		ProgressTrackerDialog.dismissSpinner();
		delayWhenDebugging();
	}

	/**
	 * Placeholder instance without an actual dialog; it only prepares
	 * a main-thread handler.
	 */
	static class InPlaceDialog extends ProgressTrackerDialog {
		/**
		 * Shadows the base class's private handler. Base methods read their own field, which stays
		 * null, so show, setMessage, setMax and dismiss do nothing. Only getHandler exposes this
		 * handler.
		 */
		Handler handler;

		public InPlaceDialog() {
			try {
				this.handler = new Handler(Looper.getMainLooper());
			} catch (Exception e) {
				GAT.SendExceptionEvent(e);
			}
		}

		@Override
		public Handler getHandler() {
			return handler;
		}

		@Override
		public void setProgress(int progress) {

		}
	}

}
