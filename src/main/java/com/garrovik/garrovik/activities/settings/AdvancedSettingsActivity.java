/*
 * Hosts the advanced-settings fragment in a screen with its own layout. On Android 35 and later,
 * two feature flags control the system bars: one turns off decor fitting and hands each insets
 * pass for the root layout to InsetsManager, and the other hides the system bars outright. The
 * fragment is added only on a fresh start. Any options item, the up arrow included, is routed to
 * back navigation.
 */
package com.garrovik.garrovik.activities.settings;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import com.garrovik.garrovik.R;
import com.garrovik.garrovik.activities.HandledActivity;
import com.garrovik.garrovik.activities.UsesSystemActionBar;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.AppFeature;
import com.garrovik.garrovik.fragments.settings.AdvancedSettingsFragment;
import com.garrovik.garrovik.helper.InsetsManager;

public class AdvancedSettingsActivity extends HandledActivity implements UsesSystemActionBar {
    private ConstraintLayout constraintLayoutRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_settings);

        constraintLayoutRoot = findViewById(R.id.advancedSettingsActivity_ConstraintLayoutRoot);

        if(AppConfig.isEnabled(AppFeature.API35PlusManageInsets) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Without this the system keeps fitting the content inside the bars, and the insets
            // listener below would have nothing to adjust.
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

            ViewCompat.setOnApplyWindowInsetsListener(constraintLayoutRoot, (v, insets) ->
            {
                InsetsManager.setViewBelowSystemBarsAndAboveNavigationBars(this, constraintLayoutRoot, insets, true);

                // The insets are returned unconsumed so child views still receive them.
                return insets;
            });
        }

        if(AppConfig.isEnabled(AppFeature.API35PlusImmersiveMode) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            InsetsManager.hideSystemBarAndNavigation(this.getWindow());
        }

        // On recreation the fragment manager restores the existing fragment, so adding a new one
        // here would stack a duplicate over it.
        if(savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.activityAdvancedSettings_fragmentContainer, new AdvancedSettingsFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is treated as up, and returning true marks it as handled.
        getOnBackPressedDispatcher().onBackPressed();
        return true;
    }
}
