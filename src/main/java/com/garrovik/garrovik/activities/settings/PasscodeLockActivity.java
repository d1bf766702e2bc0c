/*
 * Lets the user turn the passcode lock on or off and change the passcode, with both actions
 * carried out in LockScreenActivity. Views are injected by ButterKnife from the annotated fields.
 * Each row launches LockScreenActivity with a flag extra under request code 777. When it returns
 * OK or canceled, LayoutButtons re-reads the stored passcode and redraws the labels, colours,
 * enabled state and action bar. The lock counts as on whenever the stored passcode string is
 * non-empty.
 */
package com.garrovik.garrovik.activities.settings;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garrovik.garrovik.R;
import com.garrovik.garrovik.activities.HandledActivity;
import com.garrovik.garrovik.activities.LockScreenActivity;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.AppFeature;
import com.garrovik.garrovik.config.UserPreference;
import com.garrovik.garrovik.helper.InsetsManager;
import com.garrovik.garrovik.helper.Utils;

public class PasscodeLockActivity extends HandledActivity
{
    /**
     * These fields are package-private because the generated binding class assigns them directly.
     */
    @BindView(R.id.activityPasscodeLock_ConstraintLayoutRoot)
    ConstraintLayout constraintLayoutRoot;
    @BindView(R.id.passcode_on_off)
    LinearLayout passcodeOnOff;
    @BindView(R.id.passcode_on_off_text)
    TextView passcodeOnOffText;
    @BindView(R.id.change_passcode)
    LinearLayout changePasscode;
    @BindView(R.id.change_passcode_text)
    TextView changePasscodeText;

    /**
     * Recomputed on every LayoutButtons call from the stored passcode.
     */
    boolean passcodeLockEnabled = false;
    /**
     * Set to true whenever the on/off row is tapped, whether the lock is currently on or off.
     */
    boolean turnPasscodeOff = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcodelock);

        // Binding must come after setContentView; the binding throws if any annotated view is
        // missing or has the wrong type.
        ButterKnife.bind(this);

        if(AppConfig.isEnabled(AppFeature.API35PlusManageInsets) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

            // An anonymous class is used here, so the activity is referenced as
            // PasscodeLockActivity.this.
            ViewCompat.setOnApplyWindowInsetsListener(constraintLayoutRoot, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    InsetsManager.setViewBelowSystemBars(PasscodeLockActivity.this, constraintLayoutRoot, insets);

                    return insets;
                }
            });
        }

        if(AppConfig.isEnabled(AppFeature.API35PlusImmersiveMode) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            InsetsManager.hideSystemBarAndNavigation(this.getWindow());
        }

        // Lays out the rows and the action bar before the click handlers are attached.
        LayoutButtons();

        passcodeOnOff.setOnClickListener(v -> {
            turnPasscodeOff = true;
            Intent intent = new Intent(PasscodeLockActivity.this, LockScreenActivity.class);
            // The on/off row always sends the passcodeOff extra, whatever the current lock state.
            intent.putExtra("passcodeOff", true);

            // Invoked immediately before every launch of LockScreenActivity from this screen.
            WillStartNonHandledActivity();

            // Both rows share request code 777, and onActivityResult does not tell them apart.
            startActivityForResult(intent, 777);
        });

        changePasscode.setOnClickListener(view -> {
            Intent intent = new Intent(PasscodeLockActivity.this, LockScreenActivity.class);
            intent.putExtra("changePasscode", true);

            WillStartNonHandledActivity();

            startActivityForResult(intent, 777);
        });
    }

    void LayoutButtons()
    {
        // Colours and enabled state are reset at the start because this method runs again after
        // each result.
        passcodeOnOffText.setTextColor(Color.BLACK);
        changePasscode.setEnabled(false);

        // An empty stored string means no passcode, so the change row stays disabled.
        passcodeLockEnabled = !AppConfig.getString(UserPreference.PasscodeLock).isEmpty();

        if (passcodeLockEnabled) {
            passcodeOnOffText.setText(R.string.passcode_lock_turn_off);
            changePasscode.setEnabled(true);
            changePasscodeText.setTextColor(Color.BLACK);

            // In dark mode both labels switch to white so they stay readable.
            if (Utils.isDarkModeEnabled(this)) {
                passcodeOnOffText.setTextColor(Color.WHITE);
                changePasscodeText.setTextColor(Color.WHITE);
            }
        }
        else {
            passcodeOnOffText.setText(R.string.passcode_lock_turn_on);

            // With no passcode the change row is greyed out and cannot be tapped.
            changePasscodeText.setTextColor(Color.LTGRAY);
            changePasscode.setEnabled(false);
        }


        // The action bar is configured again on each call, which is harmless when the method is
        // repeated after a result.
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(R.string.preferenceItem_passcodeLock);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(true);
            supportActionBar.setHomeAsUpIndicator(R.mipmap.ic_arrow_back_black_24dp);
        }

        // Overrides the black set at the top. In dark mode the on/off label is white in both
        // states, and the up arrow turns white too.
        if(Utils.isDarkModeEnabled(this)) {
            passcodeOnOffText.setTextColor(Color.WHITE);

            if (supportActionBar != null) {
                supportActionBar.setHomeAsUpIndicator(R.mipmap.ic_arrow_back_white_24dp);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both OK and canceled refresh the screen, since either may follow a change to the stored
        // passcode. Other result codes leave it as is.
        if(requestCode == 777) {
            if (resultCode == RESULT_OK) {
                LayoutButtons();

            } else if (resultCode == RESULT_CANCELED) {
                LayoutButtons();
            }
        }
    }
}
