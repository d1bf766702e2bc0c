/*
 * Wraps a ProgressDialog so any thread can create, show, update and dismiss it. Each change is
 * posted to a main-looper Handler and runs there in posting order, after the constructor's own
 * posted task has built the dialog. Two static slots hold a default spinner and a default progress
 * dialog. Attach dismisses a slot's old dialog and replaces it, Detach dismisses and clears it,
 * and the Get methods fill an empty slot with an InPlaceDialog. Posted updates are skipped while
 * the dialog has no live owner activity; setActivity is the method here that sets one.
 */
package com.garrovik.garrovik.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.garrovik.garrovik.helper.GAT;

// A wrapper instance of Android progressDialog. Safely use this instance without worrying about
// calling UI element from non-UI thread; as they will be dispatched to the main thread.
public class LoadingDialog
{
    /**
     * Built on the main thread by the constructor's posted task, so it stays null until that task
     * runs; the synchronous getters must handle that.
     */
    private ProgressDialog progressDialog;
    /**
     * Main-looper handler used by every posting method. It is null for instances made by the
     * no-argument constructor and for a null context, which makes their posting methods do
     * nothing.
     */
    private Handler handler;

    private static LoadingDialog defaultSpinnerDialog;
    private static LoadingDialog defaultProgressDialog;

    /// <summary>custom constructor for a new progressDialog</summary>
    /// <param name="context">Activity context</param>
    /// <param name="title">Title for the progressDialog</param>
    /// <param name="message">Message for the progressDialog</param>
    /// <param name="isHorizontal">Progress bar or spinner</param>
    public LoadingDialog(Context context, String title, String message, boolean isHorizontal)
    {
        // With a null context nothing is created and handler stays null, so every later call on
        // this instance does nothing.
        if (context != null)
        {
            try
            {
                handler = new Handler(Looper.getMainLooper());
                // Posting lets the constructor run off the main thread. Later calls use the same
                // handler, so their tasks queue behind this one and see the built dialog.
                handler.post(() ->
                {
                    progressDialog = new ProgressDialog(context);

                    if (isHorizontal)
                    {// Progress bar
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    }
                    else
                    {// spinner
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    }

                    progressDialog.setTitle(title);
                    progressDialog.setMessage(message);
                    progressDialog.setCancelable(false);
                    // Determinate, so a horizontal bar shows the values given through setMax and
                    // setProgress.
                    progressDialog.setIndeterminate(false);
                });
            }
            catch (Exception e)
            {
                GAT.SendExceptionEvent(e);
            }
        }
    }

    /**
     * The old spinner's dismiss is only posted, so it may run after the new instance is created;
     * any exception from it is ignored.
     */
    public static void AttachDefaultSpinnerDialog(Context context, String title, String message)
    {
        try
        {
            if (defaultSpinnerDialog != null)
            {
                defaultSpinnerDialog.dismiss();
            }
        }
        catch (Exception exc)
        {
        }

        defaultSpinnerDialog = new LoadingDialog(context, title, message, false);
    }

    public static void AttachDefaultSpinnerDialog(Context context)
    {
        try
        {
            if (defaultSpinnerDialog != null)
            {
                defaultSpinnerDialog.dismiss();
            }
        }
        catch (Exception exc)
        {
        }

        defaultSpinnerDialog = new LoadingDialog(context, "", "", false);
    }

    public static void AttachDefaultProgressDialog(Context context, String title, String message)
    {
        try
        {
            if (defaultProgressDialog != null)
            {
                defaultProgressDialog.dismiss();
            }
        }
        catch (Exception exc)
        {
        }

        defaultProgressDialog = new LoadingDialog(context, title, message, true);
    }

    /**
     * Same as the three-argument form with an empty title and message.
     */
    public static void AttachDefaultProgressDialog(Context context)
    {
        AttachDefaultProgressDialog(context, "", "");
    }

    /**
     * Never returns null. An empty slot is filled with an InPlaceDialog whose show, setTitle and
     * other posting methods do nothing, so callers need no null check. After this,
     * IsDefaultSpinnerDialogAttached returns true even though no dialog was attached.
     */
    public static LoadingDialog GetDefaultSpinnerDialog()
    {
        if (defaultSpinnerDialog == null)
        {
            defaultSpinnerDialog = new InPlaceDialog();
        }

        return defaultSpinnerDialog;
    }

    public static LoadingDialog GetDefaultProgressDialog()
    {
        if (defaultProgressDialog == null)
        {
            defaultProgressDialog = new InPlaceDialog();
        }

        return defaultProgressDialog;
    }

    /**
     * Checks only that the slot is non-null, which includes a placeholder InPlaceDialog created by
     * the Get methods.
     */
    public static boolean IsDefaultSpinnerDialogAttached()
    {
        return (defaultSpinnerDialog != null);
    }

    public static boolean IsDefaultProgressDialogAttached()
    {
        return (defaultProgressDialog != null);
    }

    /**
     * Returns a main-looper handler for callers' own UI work. For a placeholder it comes from
     * InPlaceDialog's own field; for an attached dialog it is null if that dialog was given a null
     * context.
     */
    public static Handler GetDefaultSpinnerDialogHandler()
    {
        if (defaultSpinnerDialog == null)
        {
            defaultSpinnerDialog = new InPlaceDialog();
        }

        return defaultSpinnerDialog.GetHandler();
    }

    public static void ShowDefaultSpinnerDialog()
    {
        if (defaultSpinnerDialog != null)
        {
            try
            {
                // show only posts its work, so this catch covers failures in posting, not in
                // ProgressDialog.show.
                defaultSpinnerDialog.show();
            }
            catch (Exception ex)
            {
                GAT.SendExceptionEvent(ex);
            }
        }
    }

    public static void ShowDefaultProgressDialog()
    {
        if (defaultProgressDialog != null)
        {
            try
            {
                defaultProgressDialog.show();
            }
            catch (Exception ex)
            {
                GAT.SendExceptionEvent(ex);
            }
        }
    }

    public static Handler GetDefaultProgressDialogHandler()
    {
        if (defaultProgressDialog == null)
        {
            defaultProgressDialog = new InPlaceDialog();
        }

        return defaultProgressDialog.GetHandler();
    }

    /**
     * The slot is cleared in finally even if dismiss throws. The dismissal itself runs later on
     * the main thread and uses the instance captured before the slot was cleared.
     */
    public static void DetachDefaultSpinnerDialog()
    {
        try
        {
            if (defaultSpinnerDialog != null)
            {
                defaultSpinnerDialog.dismiss();
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            defaultSpinnerDialog = null;
        }
    }

    public static void DetachDefaultProgressDialog()
    {
        try
        {
            if (defaultProgressDialog != null)
            {
                defaultProgressDialog.dismiss();
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            defaultProgressDialog = null;
        }
    }

    /**
     * Leaves handler and progressDialog null; InPlaceDialog calls this constructor implicitly.
     */
    public LoadingDialog()
    {

    }

    public Handler GetHandler()
    {
        return handler;
    }

    public void show()
    {
        if (handler != null)
        {
            handler.post(() ->
            {
                if(progressDialog == null)
                {
                    return;
                }

                Activity activity = progressDialog.getOwnerActivity();

                if (activity == null || activity.isDestroyed() || activity.isFinishing())
                {   // Only touch the dialog while its owner activity is alive.
                    return;
                }

                try
                {
                    progressDialog.show();
                }
                catch (Exception e)
                {
                    // The dialog may no longer be usable. Prevent crash.
                }
            });
        }
    }

    public void setTitle(String title)
    {
        if (handler != null)
        {
            handler.post(() ->
            {
                if(progressDialog == null)
                {
                    return;
                }

                Activity activity = progressDialog.getOwnerActivity();

                if (activity == null || activity.isDestroyed() || activity.isFinishing())
                {   // Only touch the dialog while its owner activity is alive.
                    return;
                }

                progressDialog.setTitle(title);
            });
        }
    }

    public void setMessage(String message)
    {
        if (handler != null)
        {
            handler.post(() ->
            {
                if(progressDialog == null)
                {
                    return;
                }

                Activity activity = progressDialog.getOwnerActivity();

                if (activity == null || activity.isDestroyed() || activity.isFinishing())
                {   // Only touch the dialog while its owner activity is alive.
                    return;
                }

                progressDialog.setMessage(message);
            });
        }
    }

    /**
     * Runs on the calling thread instead of posting. It returns null before the posted
     * construction has run or when the message view is not found, and it may not yet show a
     * setMessage still waiting in the queue.
     */
    public String getMessage()
    {
        if (progressDialog != null)
        {
            TextView tv = progressDialog.findViewById(android.R.id.message);

            if (tv != null)
            {
                return tv.getText().toString();
            }
        }

        return null;
    }

    public void dismiss()
    {
        if (handler != null)
        {
            handler.post(() ->
            {
                if(progressDialog == null)
                {
                    return;
                }

                Activity activity = progressDialog.getOwnerActivity();

                // Unlike the other posted updates, this check leaves out isFinishing, so the
                // dialog can still be dismissed while its activity is finishing.
                if (activity == null || activity.isDestroyed())
                {   // Skip when there is no owner or its window is already gone.
                    return;
                }

                try
                {
                    progressDialog.dismiss();
                }
                catch (Exception e)
                {
                    // The dialog may no longer be usable. Prevent crash.
                }
            });
        }
    }

    public void setMax(int max)
    {
        if (handler != null)
        {
            handler.post(() ->
            {
                if(progressDialog == null)
                {
                    return;
                }

                Activity activity = progressDialog.getOwnerActivity();

                if (activity == null || activity.isDestroyed() || activity.isFinishing())
                {   // Only touch the dialog while its owner activity is alive.
                    return;
                }

                progressDialog.setMax(max);
            });
        }
    }

    /**
     * Read synchronously: returns 0 before the dialog is built and can lag behind a setMax still
     * in the queue.
     */
    public int getMax()
    {
        if(progressDialog == null)
        {
            return 0;
        }

        return progressDialog.getMax();
    }

    public void setProgress(int progress)
    {
        if (handler != null)
        {
            handler.post(() ->
            {
                if(progressDialog == null)
                {
                    return;
                }

                Activity activity = progressDialog.getOwnerActivity();

                if (activity == null || activity.isDestroyed() || activity.isFinishing())
                {   // Only touch the dialog while its owner activity is alive.
                    return;
                }

                try
                {
                    progressDialog.setProgress(progress);
                }
                catch (Exception e)
                {
                    // Updating a dialog whose window is gone can throw. Prevent crash.
                }
            });
        }
    }

    /**
     * A null, destroyed or finishing activity dismisses the dialog instead of rebinding it. A live
     * one becomes the owner that the other posted updates check for.
     */
    public void setActivity(Activity activity)
    {
        if (handler != null)
        {
            handler.post(() ->
            {
                if(progressDialog == null)
                {
                    return;
                }

                if (activity == null || activity.isDestroyed() || activity.isFinishing())
                {
                    progressDialog.dismiss();
                }
                else
                {
                    progressDialog.setOwnerActivity(activity);
                }
            });
        }
    }

    /**
     * Placeholder that the Get methods return when no dialog is attached. Its handler field hides
     * the private one in LoadingDialog, so GetHandler returns a usable main-looper handler while
     * the inherited posting methods still see a null handler and do nothing.
     */
    static class InPlaceDialog extends LoadingDialog
    {
        Handler handler;

        public InPlaceDialog()
        {
            try
            {
                handler = new Handler(Looper.getMainLooper());
            }
            catch (Exception e)
            {
                GAT.SendExceptionEvent(e);
            }
        }

        @Override
        public Handler GetHandler()
        {
            return handler;
        }

        /**
         * Does nothing, so progress sent to the placeholder is dropped.
         */
        @Override
        public void setProgress(int progress)
        {

        }
    }
}
