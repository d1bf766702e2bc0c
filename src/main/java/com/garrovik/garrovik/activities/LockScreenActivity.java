/*
 * Passcode screen with three modes chosen by intent extras: unlocking the app, turning the
 * passcode off, or changing it. It hosts a four-digit PIN fragment from the lock screen library,
 * whose listeners count wrong entries, mark the app unlocked or store a newly created code before
 * finishing. The stored code, the wrong-entry counter and the unlock flag are shared with the rest
 * of the app through AppConfig and AppPreferences. After more than nine wrong entries no PIN
 * fragment is shown, and the passcode is cleared only once the elapsed time since boot is smaller
 * than the value stored on an earlier open.
 */
package com.garrovik.garrovik.activities;

import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.beautycoder.pflockscreen.PFFLockScreenConfiguration;
import com.beautycoder.pflockscreen.fragments.PFLockScreenFragment;
import com.beautycoder.pflockscreen.security.PFSecurityManager;
import com.beautycoder.pflockscreen.viewmodels.PFPinCodeViewModel;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.AppCounter;
import com.garrovik.garrovik.config.AppFeature;
import com.garrovik.garrovik.config.AppPreferences;
import com.garrovik.garrovik.config.UserPreference;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.InsetsManager;
import com.garrovik.garrovik.helper.Utils;

public class LockScreenActivity extends AppCompatActivity {

    /**
     * Wrong entries read at creation; ten or more keep onStart from showing the PIN fragment.
     */
    int passcodeWrongAttempts;
    boolean changePasscode;
    boolean passcodeOff;
    long timeSinceLastRestart;
    long storedTimeSinceLastRestart;
    /**
     * The fragment currently attached; when a new one is added, this one is detached.
     */
    PFLockScreenFragment passcodeLockFragment = null;
    /**
     * Keeps a second authentication fragment from being added while one is waiting for input;
     * cleared on unlock.
     */
    boolean alreadyLocked = false;
    /**
     * True once the old code has been verified in change mode, so the next fragment title and
     * toast speak of changing a code rather than creating one.
     */
    boolean setChangePasscode = false;

    @BindView(R.id.lockScreen_ConstraintLayoutRoot)
    ConstraintLayout constraintLayoutRoot;

    private final PFLockScreenFragment.OnPFLockScreenLoginListener mLoginListener =
            new PFLockScreenFragment.OnPFLockScreenLoginListener() {

                @Override
                public void onCodeInputSuccessful() {
                    UnlockGarrovik();
                }

                @Override
                public void onFingerprintSuccessful() {
                    UnlockGarrovik();
                }

                @Override
                public void onPinLoginFailed() {
                    /* Count wrong entries only when not changing or setting to off */
                    if (!changePasscode && !passcodeOff) {
                        AppConfig.increment(AppCounter.NrOfWrongPasscodeEntries);
                        /* too many wrong entries: replace the lock screen with the plain layout */
                        if (AppConfig.getInt(AppCounter.NrOfWrongPasscodeEntries) > 9) {
                            setContentView(R.layout.activity_lockscreen);
                        }
                    }
                    // Showing a toast can throw, so failures are only reported.
                    try {
                        Toast.makeText(LockScreenActivity.this, getString(R.string.passcode_lock_passcode_wrong), Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                        GAT.SendExceptionEvent(ex);
                    }
                }

                @Override
                public void onFingerprintLoginFailed() {
                    try {
                        Toast.makeText(LockScreenActivity.this, getString(R.string.passcode_lock_fingerprint_failed), Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                        GAT.SendExceptionEvent(ex);
                    }
                }
            };
    /**
     * Receives the new code after the user has entered and confirmed it.
     */
    private final PFLockScreenFragment.OnPFLockScreenCodeCreateListener mCodeCreateListener =
            new PFLockScreenFragment.OnPFLockScreenCodeCreateListener() {
                @Override
                public void onCodeCreated(String encodedCode) {
                    AppPreferences appPreferences = AppPreferences.getInstance(LockScreenActivity.this);
                    String message = getString(R.string.passcode_lock_passcode_created);
                    if (setChangePasscode) {
                        message = getString(R.string.passcode_lock_passcode_changed);
                    }
                    try {
                        Toast.makeText(LockScreenActivity.this, message, Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                        GAT.SendExceptionEvent(ex);
                    }
                    // The encoded code replaces the stored passcode and the app counts as
                    // unlocked, so HandledActivity does not ask for it again right away.
                    AppConfig.setString(UserPreference.PasscodeLock, encodedCode);
                    appPreferences.putBool("KEY_UNLOCKED", true);
                    AppConfig.reset(AppCounter.NrOfWrongPasscodeEntries);
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void onNewCodeValidationFailed() {
                    try {
                        Toast.makeText(LockScreenActivity.this, getString(R.string.passcode_lock_passcode_wrong), Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                        GAT.SendExceptionEvent(ex);
                    }
                }
            };

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Utils.setDarkMode(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lockscreen);
        ButterKnife.bind(this);
        // Each window inset feature needs API level 35 and its own feature flag.
        if (AppConfig.isEnabled(AppFeature.API35PlusManageInsets) && Build.VERSION.SDK_INT >= 35)   {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            ViewCompat.setOnApplyWindowInsetsListener(constraintLayoutRoot, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                    InsetsManager.setViewBelowSystemBars(LockScreenActivity.this, constraintLayoutRoot, insets);
                    return insets;
                }
            });
        }
        if (AppConfig.isEnabled(AppFeature.API35PlusImmersiveMode) && Build.VERSION.SDK_INT >= 35) {
            Window window = getWindow();
            InsetsManager.hideSystemBarAndNavigation(window);
        }
        /* time since last restart of system in ms */
        timeSinceLastRestart = SystemClock.elapsedRealtime();
        AppPreferences appPreferences = AppPreferences.getInstance(this);
        passcodeWrongAttempts = AppConfig.getInt(AppCounter.NrOfWrongPasscodeEntries);
        /* Too many wrong entries: the passcode is only reset after a system restart */
        if ((passcodeWrongAttempts > 9)) {
            setContentView(R.layout.activity_lockscreen);
            /* note that timeSinceLastRestart is time in ms since last system restart,
            storedTimeSinceLastRestart is timeSinceLastRestart from last opening of the
            activity, if timeSinceLastRestart < storedTimeSinceLastRestart then system was
            restarted between */
            storedTimeSinceLastRestart = appPreferences.getLong("timeSinceLastRestart", 0L);
            // Example: with a stored value of 5,000,000 ms and a current value of 120,000 ms the
            // device has restarted, so the counter and passcode are cleared, the PIN key is
            // deleted and the screen closes as cancelled. With a current value of 6,000,000 ms the
            // plain layout stays.
            if (timeSinceLastRestart < storedTimeSinceLastRestart) {
                AppConfig.reset(AppCounter.NrOfWrongPasscodeEntries);
                AppConfig.setString(UserPreference.PasscodeLock, "");
                appPreferences.putBool("passcodeSuccessfullyReset", true);
                PFSecurityManager.getInstance().getPinCodeHelper().delete(null);
                setResult(RESULT_CANCELED);
                finish();
            }
        }
        // Stored on every creation so the next comparison uses the latest uptime; this also runs
        // after finish has been called above.
        appPreferences.putLong("timeSinceLastRestart", timeSinceLastRestart);
    }

    @Override
    protected void onStart () {
        super.onStart();
        // The mode flags come from the launching intent; when both are false the screen only
        // unlocks.
        passcodeOff = getIntent().getBooleanExtra("passcodeOff", false);
        changePasscode = getIntent().getBooleanExtra("changePasscode", false);
        if (Utils.isDarkModeEnabled(this) && getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        boolean unlocked = AppPreferences.getInstance(this).getBool("KEY_UNLOCKED", false);
        boolean passcodeEmpty = AppConfig.getString(UserPreference.PasscodeLock).isEmpty();
        // The fragment is needed when the app is locked with a stored code, or in off or change
        // mode; an app that is already unlocked goes straight to UnlockGarrovik.
        if ((!unlocked && !passcodeEmpty) || passcodeOff || changePasscode) {
            if (passcodeWrongAttempts < 10) {
                showLockScreenFragment();
            }
        } else if (unlocked) {
            UnlockGarrovik();
        }
    }

    private void showLockScreenFragment() {
        // Asks the library asynchronously whether a PIN encryption key exists, and the answer
        // decides between entering a code and creating one.
        new PFPinCodeViewModel().isPinCodeEncryptionKeyExist().observe(this, result -> {
            if (result != null) {
                if (result.getError() != null) {
                    try {
                        Toast.makeText(LockScreenActivity.this, "Can not get pin code info", Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                        GAT.SendExceptionEvent(ex);
                    }
                } else {
                    showLockScreenFragment(result.getResult());
                }
            }
        });
    }
    private void showLockScreenFragment(boolean isPinExist) {
        String title = getString(isPinExist ? R.string.passcode_lock_enter_passcode : R.string.passcode_lock_set_passcode);
        if (setChangePasscode) {
            title = getString(R.string.passcode_lock_change_passcode);
        }
        PFFLockScreenConfiguration.Builder builder = new PFFLockScreenConfiguration.Builder(this)
                .setTitle(title)
                .setCodeLength(4)
                .setNewCodeValidation(true)
                .setNewCodeValidationTitle(getString(R.string.passcode_lock_confirm_passcode))
                .setClearCodeOnError(true)
                .setErrorVibration(true)
                .setErrorAnimation(true)
                .setUseFingerprint(true);
        // Only off and change modes get a cancel button, and tapping it finishes without setting a
        // result.
        if (passcodeOff || changePasscode) {
            builder.setLeftButton(getString(R.string.button_cancel));
        }
        PFLockScreenFragment fragment = new PFLockScreenFragment();
        fragment.setOnLeftButtonClickListener(v -> finish());
        builder.setMode(isPinExist ? PFFLockScreenConfiguration.MODE_AUTH : PFFLockScreenConfiguration.MODE_CREATE);
        // Holds the container id the fragment is added to; it stays 0 when nothing should be
        // shown.
        int showAuth = 0;
        if (isPinExist) {
            fragment.setEncodedPinCode(AppConfig.getString(UserPreference.PasscodeLock));
            fragment.setLoginListener(mLoginListener);
            fragment.setConfiguration(builder.build());
            /* show passcode only when app not already unlocked */
            if (!AppPreferences.getInstance(this).getBool("KEY_UNLOCKED", false) && !alreadyLocked) {
                showAuth = R.id.lockScreen_ConstraintLayoutRoot;
                alreadyLocked = true;
            }
        }
        // Off and change modes always show the fragment, even when the app is already unlocked,
        // and get the create listener for a new code.
        if (passcodeOff || changePasscode) {
            showAuth = R.id.lockScreen_ConstraintLayoutRoot;
            fragment.setConfiguration(builder.build());
            fragment.setCodeCreateListener(mCodeCreateListener);
        }
        if (showAuth == 0) {
            return;
        }
        boolean fragmentIsAdded = false;
        try {
            fragmentIsAdded = fragment.isAdded();
        } catch (Exception ex) {
            GAT.SendExceptionEvent(ex);
        }
        // The new fragment is added before the previous one is detached, and then becomes the
        // current fragment.
        if (!fragmentIsAdded) {
            try {
                getSupportFragmentManager().beginTransaction().add(showAuth, fragment).commit();
                if (passcodeLockFragment != null) {
                    getSupportFragmentManager().beginTransaction().detach(passcodeLockFragment).commit();
                }
                passcodeLockFragment = fragment;
            } catch (Exception ex) {
                GAT.SendExceptionEvent(ex);
            }
        }
    }

    /**
     * Every successful entry resets the wrong-entry counter. Off mode deletes the code and its key
     * and returns RESULT_CANCELED. Change mode deletes them and shows the fragment again so a new
     * code can be entered. A plain unlock marks the app unlocked and finishes.
     */
    void UnlockGarrovik() {
        AppConfig.reset(AppCounter.NrOfWrongPasscodeEntries);
        if (passcodeOff) {
            AppConfig.setString(UserPreference.PasscodeLock, "");
            PFSecurityManager.getInstance().getPinCodeHelper().delete(null);
            setResult(RESULT_CANCELED);
            finish();
        } else if (changePasscode) {
            AppConfig.setString(UserPreference.PasscodeLock, "");
            PFSecurityManager.getInstance().getPinCodeHelper().delete(null);
            setChangePasscode = true;
            showLockScreenFragment();
        } else {
            showMainFragment();
        }
    }

    private void showMainFragment() {
        AppPreferences.getInstance(this).putBool("KEY_UNLOCKED", true);
        AppConfig.reset(AppCounter.NrOfWrongPasscodeEntries);
        alreadyLocked = false;
        finish();
    }
}
