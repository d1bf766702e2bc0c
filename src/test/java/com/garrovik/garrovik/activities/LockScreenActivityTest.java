/*
 * Tests for setting, changing and turning off a passcode from settings, and for the lock screen
 * that asks for it. A PIN is entered by tapping the pad button whose text is each digit. Results
 * are checked in the stored passcode preference, the wrong-entry counter, the unlocked flag, and
 * the toasts and texts on screen. Every test starts after `Host.freshProcess()`, and
 * `setPinAndLeave` gives the later tests a set PIN with the app left locked.
 */
package com.garrovik.garrovik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.beautycoder.pflockscreen.security.PFSecurityManager;
import com.garrovik.garrovik.Host;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.activities.settings.PasscodeLockActivity;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.AppCounter;
import com.garrovik.garrovik.config.AppPreferences;
import com.garrovik.garrovik.config.UserPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockScreenActivityTest {
    @Before
    public void freshProcess() {
        Host.freshProcess();
    }

    @After
    public void letTheBackgroundFinish() {
        Host.settle();
    }

    /** Settings > Passcode lock, from the folders screen. */
    static Activity passcodeScreen() {
        // The passcode screen is reached from the folders screen through the settings menu and
        // then the passcode lock item, found by its text.
        Activity folders = Host.startToFolders();
        Shadows.shadowOf(folders).clickMenuItem(R.id.action_settings);
        Activity settings = Host.next(folders);
        Host.tap(root(settings), settings.getString(R.string.preferenceItem_passcodeLock));
        Activity passcode = Host.next(settings);
        assertTrue(passcode instanceof PasscodeLockActivity);
        return passcode;
    }

    /** Taps a button of the passcode screen and returns the lock screen it opens. */
    static Activity open(Activity passcode, int button) {
        // Buttons are found by their label text, so `button` is the string resource shown on the
        // button.
        Host.tap(root(passcode), passcode.getString(button));
        return Host.next(passcode);
    }

    static void enter(Activity lock, String pin) {
        for (char digit : pin.toCharArray()) Host.tap(root(lock), String.valueOf(digit));
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void setsChangesAndTurnsOffThePasscodeFromSettings() {
        Activity passcode = passcodeScreen();
        // Change stays disabled until a passcode has been set.
        assertFalse(passcode.findViewById(R.id.change_passcode).isEnabled()); // nothing to change yet
        Activity lock = open(passcode, R.string.passcode_lock_turn_on);
        assertNotNull(Host.withText(root(lock), lock.getString(R.string.passcode_lock_set_passcode)));
        enter(lock, "1234");
        // A confirmation that does not match is refused with a toast and the lock screen stays
        // open. The next two entries start over with setting the PIN.
        enter(lock, "4321"); // confirmation differs: refused, start over
        assertEquals(lock.getString(R.string.passcode_lock_passcode_wrong), ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isFinishing());
        enter(lock, "1234");
        enter(lock, "1234");
        assertTrue(lock.isFinishing());
        // A successful set finishes the lock screen with RESULT_OK, and `returnTo` hands that
        // result to the passcode screen.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(lock).getResultCode());
        Host.returnTo(passcode, lock);
        String first = AppConfig.getString(UserPreference.PasscodeLock);
        assertFalse(first.isEmpty());
        // Something is stored, but the PIN does not appear in it as plain text.
        assertFalse(first.contains("1234"));
        assertNotNull(Host.withText(root(passcode), passcode.getString(R.string.passcode_lock_turn_off)));

        lock = open(passcode, R.string.passcode_lock_change_passcode);
        // Changing first asks for the current PIN. Only then does the title switch to the change
        // text, and the new PIN is entered twice.
        enter(lock, "1234");
        assertNotNull(Host.withText(root(lock), lock.getString(R.string.passcode_lock_change_passcode)));
        enter(lock, "5678");
        enter(lock, "5678");
        assertEquals(lock.getString(R.string.passcode_lock_passcode_changed), ShadowToast.getTextOfLatestToast());
        Host.returnTo(passcode, lock);
        assertFalse(AppConfig.getString(UserPreference.PasscodeLock).equals(first));

        lock = open(passcode, R.string.passcode_lock_turn_off);
        // The old PIN is refused here, and the counter stays at 0 because turning the lock off
        // does not count wrong entries.
        enter(lock, "1234"); // the old PIN no longer opens, and turning off does not count wrong entries
        assertFalse(lock.isFinishing());
        assertEquals(0, AppConfig.getInt(AppCounter.NrOfWrongPasscodeEntries));
        enter(lock, "5678");
        assertTrue(lock.isFinishing());
        Host.returnTo(passcode, lock);
        assertTrue(AppConfig.getString(UserPreference.PasscodeLock).isEmpty());
        // Turning the lock off also removes the library's PIN encryption key, so no PIN stays
        // behind.
        assertFalse(PFSecurityManager.getInstance().getPinCodeHelper().isPinCodeEncryptionKeyExist().getResult());
        assertNotNull(Host.withText(root(passcode), passcode.getString(R.string.passcode_lock_turn_on)));
    }

    /** Sets the PIN through settings, then leaves the app as the host does (onStop clears the unlocked flag). */
    static void setPinAndLeave(String pin) {
        Activity passcode = passcodeScreen();
        Activity lock = open(passcode, R.string.passcode_lock_turn_on);
        enter(lock, pin);
        enter(lock, pin);
        Host.returnTo(passcode, lock);
        // Clearing KEY_UNLOCKED makes the next launch ask for the PIN.
        AppPreferences.getInstance(Host.app()).putBool("KEY_UNLOCKED", false);
    }

    @Test
    public void comingBackAsksForThePinAndCountsWrongOnes() {
        setPinAndLeave("2468");
        Activity folders = Host.launch(new Intent(Host.app(), FolderActivity.class));
        // With a PIN set and the flag cleared, launching the folders screen starts the lock screen
        // next.
        Activity lock = Host.next(folders);
        assertTrue(lock instanceof LockScreenActivity);
        assertNotNull(Host.withText(root(lock), lock.getString(R.string.passcode_lock_enter_passcode)));
        enter(lock, "1357");
        assertEquals(lock.getString(R.string.passcode_lock_passcode_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals(1, AppConfig.getInt(AppCounter.NrOfWrongPasscodeEntries));
        assertFalse(lock.isFinishing());
        enter(lock, "2468");
        assertTrue(lock.isFinishing());
        // A correct PIN resets the counter to 0 and sets the unlocked flag.
        assertEquals(0, AppConfig.getInt(AppCounter.NrOfWrongPasscodeEntries));
        assertTrue(AppPreferences.getInstance(Host.app()).getBool("KEY_UNLOCKED", false));
    }

    @Test
    public void tenWrongPinsRemoveThePadUntilTheDeviceRestarts() {
        setPinAndLeave("2468");
        Activity settings = Host.launch(new Intent(Host.app(), com.garrovik.garrovik.activities.settings.SettingsActivityRefactored.class));
        Activity lock = Host.next(settings);
        // Ten wrong PINs bring the counter to 10 and remove the pad, so no button with text "2" is
        // found. A fresh lock screen still has no pad and does not finish.
        for (int i = 0; i < 10; i++) enter(lock, "1111");
        assertEquals(10, AppConfig.getInt(AppCounter.NrOfWrongPasscodeEntries));
        assertNull(Host.withText(root(lock), "2"));
        lock = Host.launch(new Intent(Host.app(), LockScreenActivity.class));
        assertNull(Host.withText(root(lock), "2"));
        assertFalse(lock.isFinishing());
        // The device restarts: the time since boot is now below the one stored before.
        AppPreferences.getInstance(Host.app()).putLong("timeSinceLastRestart", Long.MAX_VALUE);
        lock = Host.launch(new Intent(Host.app(), LockScreenActivity.class));
        // After a restart the lock screen finishes at once, the stored passcode is cleared and the
        // counter goes back to 0.
        assertTrue(lock.isFinishing());
        assertTrue(AppConfig.getString(UserPreference.PasscodeLock).isEmpty());
        assertEquals(0, AppConfig.getInt(AppCounter.NrOfWrongPasscodeEntries));
    }
}
