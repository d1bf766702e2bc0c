package com.garrovik.garrovik.helper;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Keeps the content of screens drawn edge to edge clear of the system bars by padding their root
 * view, and hides the bars in immersive mode.
 */
public class InsetsManager {

    /** The bars stay hidden until the user swipes them in for a moment. */
    public static void hideSystemBarAndNavigation(Window window) {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /** Pads the root below the status bar and beside the side bars; the bottom stays free. */
    public static void setViewBelowSystemBars(Activity activity, View root, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        root.setPadding(bars.left, bars.top, bars.right, root.getPaddingBottom());
    }

    /** Pads the root on all sides so that no system bar covers it. */
    public static void setViewBelowSystemBarsAndAboveNavigationBars(Activity activity, View root, WindowInsetsCompat insets) {
        setViewBelowSystemBarsAndAboveNavigationBars(activity, root, insets, false);
    }

    /**
     * belowActionBar also keeps the root below the system action bar, which covers the content
     * once the window no longer fits it around the bars.
     */
    public static void setViewBelowSystemBarsAndAboveNavigationBars(Activity activity, View root, WindowInsetsCompat insets, boolean belowActionBar) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        int top = bars.top;
        TypedValue typedValue = new TypedValue();
        if (belowActionBar && activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            top += TypedValue.complexToDimensionPixelSize(typedValue.data, activity.getResources().getDisplayMetrics());
        }
        root.setPadding(bars.left, top, bars.right, bars.bottom);
    }
}
