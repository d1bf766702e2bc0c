/*
 * Launches the app the way a home screen would and follows each screen it opens in turn, printing
 * the visible texts of every screen and of any dialog on top of it. Storage permissions are
 * granted before the first activity is built, so the app runs as if the user had already allowed
 * them. The next screen comes from the intent the current activity started or, failing that, one
 * the application started. At most six screens are followed, and a PNG of the last one reached is
 * written at the end.
 */
package com.garrovik.garrovik;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** The start: does the host's part (launcher intent, storage permissions) and follows each screen that the app starts next. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The launcher query is limited to this app's package, and the first match found becomes
        // the component, so Class.forName below has a class name to load.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(intent, 0);
        intent.setClassName(app, launchers.get(0).activityInfo.name);
        Activity last = null;
        // The loop ends when no further activity was started, when six screens have been shown, or
        // when a named class cannot be loaded.
        for (int screens = 0; intent != null && screens < 6; screens++) {
            Class<? extends Activity> type;
            try {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("== " + intent.getComponent().getClassName() + ": not in the build yet");
                break;
            }
            // setup() runs the activity through create, start, resume and first layout; idling the
            // main looper then runs what those steps posted, so the printed texts are the settled
            // ones.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            ShadowLooper.idleMainLooper();
            System.out.println("== " + type.getName());
            printTexts(activity.getWindow().getDecorView());
            // getLatestDialog can return a dialog from an earlier screen, so it is printed only
            // while it still shows.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("   [dialog]");
                printTexts(dialog.getWindow().getDecorView());
            }
            last = activity;
            intent = Shadows.shadowOf(activity).getNextStartedActivity();
            // Starts made through the application context are queued on the application, not on
            // the activity.
            if (intent == null) intent = Shadows.shadowOf(app).getNextStartedActivity();
        }
        if (last != null) writePng(last.getWindow().getDecorView());
    }

    /**
     * Depth-first walk that prints non-empty TextView texts in view order; a view that is not
     * VISIBLE hides its whole subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("   " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }

    private static void writePng(View view) {
        try {
            // createBitmap rejects a zero width or height, so a view that was never laid out still
            // gets a one-pixel bitmap.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File("target", "last-screen.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture of the last screen: target/last-screen.png");
        } catch (Throwable e) {
            System.out.println("no picture: native graphics unavailable here (" + e + ")");
        }
    }
}
