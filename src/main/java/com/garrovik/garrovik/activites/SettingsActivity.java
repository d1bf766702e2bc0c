/*
 * Hosts the settings fragment in a screen and passes back presses, menu taps, activity results and
 * one permission result on to it. On API 35 and above it draws edge to edge, and InsetsManager
 * pads the root layout each time insets arrive. The fragment is created in onCreate and kept in a
 * field, so the later callbacks depend on onCreate having run first. The fragment can block back
 * navigation through DisableBack.
 */
package com.garrovik.garrovik.activites;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garrovik.garrovik.R;
import com.garrovik.garrovik.fragments.SettingsFragment;
import com.garrovik.garrovik.helper.InsetsManager;
import com.garrovik.garrovik.utils.AppPreferences;

import java.util.Arrays;

public class SettingsActivity extends HandledActivity implements UsesSystemActionBar {

    // Objects
    SettingsFragment settingsFragment;

    // Views
    @BindView(R.id.settingsActivity_ConstraintLayoutRoot) ConstraintLayout constraintLayoutRoot;

    // Lifecycle
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before ButterKnife.bind, which looks up constraintLayoutRoot
        // inside it.
        setContentView(R.layout.activity_settings);

        // Butterknife
        ButterKnife.bind(this);

        // Insets
        if (Build.VERSION.SDK_INT >= 35) {
            // With system fitting turned off, the listener's padding is what keeps content clear
            // of the status and navigation bars.
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            ViewCompat.setOnApplyWindowInsetsListener(constraintLayoutRoot, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    InsetsManager.setViewBelowSystemBarsAndAboveNavigationBars(SettingsActivity.this, constraintLayoutRoot, insets, true);
                    // The insets are returned unconsumed, so child views still receive them.
                    return insets;
                }
            });
        }

        // Objects
        settingsFragment = new SettingsFragment();

        // Fragment
        getFragmentManager().beginTransaction().replace(R.id.activitySettings_linearLayoutMain, settingsFragment).commit();
    }


    public void onBackPressed() {
        // The paused flag is cleared on every back press, even when the fragment then blocks
        // navigation.
        AppPreferences.getInstance(this).putBool("paused", false);
        // When the fragment reports that back is disabled, the activity stays open.
        if (settingsFragment.DisableBack()) {
            return;
        }

        // Do normal back
        super.onBackPressed();
    }

    /**
     * Each result goes straight to the fragment, and super is not called.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        settingsFragment.onActivityResult(requestCode, resultCode, data);
    }

    // Menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including up, is handled as a back request.
        if (settingsFragment.DisableBack()) {
            return true;
        }

        // Do normal back
        onBackPressed();

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request
        switch (requestCode) {
            // For request 555, sync starts when results came back and the requested list includes
            // ACCESS_MEDIA_LOCATION. The values in grantResults are not read.
            case 555: if(grantResults.length > 0 && Arrays.asList(permissions).contains(android.Manifest.permission.ACCESS_MEDIA_LOCATION)) {
                settingsFragment.StartSyncThread();

                // Done
                break;
            }
        }
    }
}
