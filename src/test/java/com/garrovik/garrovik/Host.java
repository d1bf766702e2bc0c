package com.garrovik.garrovik;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.function.BooleanSupplier;

/** The host's part in tests: the launcher, granted permissions, the system's answers, and waiting for the app's background work. */
public final class Host {
    private Host() { }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Where the user grants the app its Pictures tree (Android 11+). */
    public static File pictures() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    /** Starts the app from the launcher as a user would, grants the Pictures tree when asked, and returns the folders screen. */
    public static Activity startToFolders() {
        return startToFolders(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Starts IntroActivity with the given intent and follows the screens it starts until the folders screen. */
    public static Activity startToFolders(Intent intent) {
        Shadows.shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_MEDIA_LOCATION);
        pictures().mkdirs();
        Activity activity = launch(intent.setClassName(app(), "com.garrovik.garrovik.activities.IntroActivity"));
        while (!activity.getClass().getSimpleName().equals("FolderActivity"))
            activity = next(activity);
        MaterialDialog grant = dialog();
        if (grant != null && grant.isShowing()) {
            click(grant, DialogAction.POSITIVE);
            Intent tree = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
            if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(tree.getAction()))
                answer(activity, tree, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pictures())));
        }
        idle();
        return activity;
    }

    public static <T extends Activity> T launch(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the screen that the given one started last. */
    public static <T extends Activity> T next(Activity from) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null) intent = Shadows.shadowOf(app()).getNextStartedActivity();
        if (intent == null) throw new AssertionError(from.getClass().getSimpleName() + " started no screen");
        return launch(intent);
    }

    /** Hands the result of a screen that `activity` started for result back to it. */
    public static void answer(Activity activity, Intent started, int resultCode, Intent data) {
        Shadows.shadowOf(activity).receiveResult(started, resultCode, data);
        idle();
    }

    /** Runs the main looper and gives the app's background threads time, until `done` holds (at most 10 s). */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    public static MaterialDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof MaterialDialog ? (MaterialDialog) dialog : null;
    }

    public static void click(MaterialDialog dialog, DialogAction action) {
        dialog.getActionButton(action).performClick();
        idle();
    }

    /** Taps the view that shows `text`, or its nearest clickable parent, as a finger would. */
    public static void tap(View root, String text) {
        View view = withText(root, text);
        if (view == null) throw new AssertionError("no view shows " + text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** The first view below `root` whose text is `text`. */
    public static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
