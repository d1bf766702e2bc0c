/*
 * Hosts the settings fragment in a root layout, and on API 35 and above can draw edge to edge or
 * hide the system bars, depending on two feature flags. On first creation it puts a new fragment
 * into the container. After recreation it looks up the fragment the FragmentManager restored, so
 * back handling reaches the instance actually shown. Both the back press and any options item
 * first ask that fragment whether back is disabled.
 */
package com.garrovik.garrovik.activities.settings;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import com.garrovik.garrovik.R;
import com.garrovik.garrovik.activities.HandledActivity;
import com.garrovik.garrovik.activities.UsesSystemActionBar;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.AppFeature;
import com.garrovik.garrovik.fragments.settings.SettingsFragmentRefactored;
import com.garrovik.garrovik.helper.InsetsManager;

public class SettingsActivityRefactored extends HandledActivity implements UsesSystemActionBar {
    private SettingsFragmentRefactored settingsFragment;
    private ConstraintLayout constraintLayoutRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_refactored);

        constraintLayoutRoot = findViewById(R.id.settingsActivityRefactored_ConstraintLayoutRoot);

        // Edge to edge is used only when both the flag and the SDK check pass. The listener runs
        // on every insets dispatch to reposition the root, and it returns the insets unchanged so
        // child views still receive them.
        if(AppConfig.isEnabled(AppFeature.API35PlusManageInsets) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            ViewCompat.setOnApplyWindowInsetsListener(constraintLayoutRoot, (v, insets) -> {
                InsetsManager.setViewBelowSystemBarsAndAboveNavigationBars(this, constraintLayoutRoot, insets, true);
                return insets;
            });
        }

        if(AppConfig.isEnabled(AppFeature.API35PlusImmersiveMode) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            InsetsManager.hideSystemBarAndNavigation(getWindow());
        }

        // A fresh replace after recreation would put a second fragment on top of the restored one.
        // So only the first creation adds a fragment, and later creations just fetch the existing
        // one.
        if (savedInstanceState == null) {
            settingsFragment = new SettingsFragmentRefactored();
            getSupportFragmentManager().beginTransaction().replace(R.id.activitySettingsRefactored_fragmentContainer, settingsFragment).commit();
        } else {
            settingsFragment = (SettingsFragmentRefactored) getSupportFragmentManager().findFragmentById(R.id.activitySettingsRefactored_fragmentContainer);
        }
    }

    @Override
    protected void handleBackPressed() {
        if (settingsFragment != null && settingsFragment.DisableBack()) {
            return;
        }

        super.handleBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Every options item is treated as back, not only home. It returns true so the item counts
        // as handled even when the fragment blocks going back.
        if (settingsFragment != null && settingsFragment.DisableBack()) {
            return true;
        }

        getOnBackPressedDispatcher().onBackPressed();
        return true;
     }
}
