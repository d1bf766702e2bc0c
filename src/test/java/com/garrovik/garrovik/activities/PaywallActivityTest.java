/*
 * Robolectric tests that open the paywall, either from the settings screen or by a direct intent,
 * and check its event category, layout and result against the purchases set through pay(). Before
 * each test the process is started fresh. After each test, background work is waited for and the
 * purchase state is set back to nothing bought. This matters because pay() changes process-wide
 * customer info that IAP reads. settings() and root() are package-level helpers that other tests
 * in this package can call as well.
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

import com.afollestad.materialdialogs.DialogAction;
import com.garrovik.garrovik.Host;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.helper.IAP;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Purchases;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // a tall screen shows every settings item
public class PaywallActivityTest {
    @Before
    public void freshProcess() {
        Host.freshProcess();
    }

    @After
    public void letTheBackgroundFinish() {
        Host.settle();
    }

    /** Only tests set the billing stand-in; each leaves it unpaid again. */
    @After
    public void unpaid() {
        pay(Set.of(), Set.of());
    }

    /**
     * Makes Purchases report the given active and bought product ids, then resets IAP's cached
     * pro-version status so the next check reads these sets and not a result cached by an earlier
     * call.
     */
    public static void pay(Set<String> active, Set<String> bought) {
        Purchases.setCustomerInfoForTests(new CustomerInfo(active, bought));
        IAP.resetCachedUserProVersionStatus(null);
    }

    /**
     * Opens settings through the folders screen's menu item and returns the activity that click
     * started.
     */
    static Activity settings(Activity folders) {
        Shadows.shadowOf(folders).clickMenuItem(R.id.action_settings);
        return Host.next(folders);
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void unlockFromSettingsEndsInTheBillingErrorAndStaysLocked() {
        Activity settings = settings(Host.startToFolders());
        Host.tap(root(settings), settings.getString(R.string.preferenceItem_unlockAllAccess));
        PaywallActivity paywall = Host.next(settings);
        // The settings unlock item opens the paywall with use case 75, the same value the second
        // test passes by hand.
        assertEquals(75, paywall.getIntent().getIntExtra("PwUseCase", 0));
        assertEquals("PwTrialSetCur", paywall.eventCategory);
        // no store: the price cannot be had, so the purchase button never starts a purchase
        assertEquals(paywall.getString(R.string.subscriptions_paywall_billing_unavailable_error_title),
                Host.dialog().getTitleView().getText().toString());
        // With the billing error shown, the annual plan button has no click listener, so tapping
        // it can start nothing.
        assertFalse(paywall.findViewById(R.id.subs_paywall_button_start_annual_plan).hasOnClickListeners());
        Host.click(Host.dialog(), DialogAction.POSITIVE);
        // Confirming the error closes the paywall as cancelled, and nothing counts as bought.
        assertTrue(paywall.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(paywall).getResultCode());
        assertFalse(IAP.userHasActiveSubscription());
        // A new start still lists the unlock item in settings, because no purchase took place.
        assertNotNull(Host.withText(root(settings(Host.startToFolders())), settings.getString(R.string.preferenceItem_unlockAllAccess)));
    }

    @Test
    public void layoutAndOfferFollowWhatTheUserBought() {
        // Each row holds the active ids, the bought ids, the expected event category, and whether
        // the subtitle above the subscription button exists. For example, only "pro_version"
        // bought gives "PwIsPTrialSetCur" and no subtitle.
        Object[][] cases = {
                {Set.of(), Set.of("pro_version"), "PwIsPTrialSetCur", false},
                {Set.of(), Set.of("all_access_yearly"), "PwSetCur", true},
                {Set.of(), Set.of("pro_version", "all_access_yearly"), "PwIsPSetCur", true},
        };
        for (Object[] c : cases) {
            // The rows are Object arrays, so the bought set needs an unchecked cast.
            @SuppressWarnings("unchecked") Set<String> bought = (Set<String>) c[1];
            pay(Set.of(), bought);
            PaywallActivity paywall = Host.launch(new Intent(Host.app(), PaywallActivity.class).putExtra("PwUseCase", 75));
            assertEquals(c[2], paywall.eventCategory);
            assertEquals(c[3], paywall.findViewById(R.id.subs_paywall_subtitle_above_subs_button) != null);
        }
        // an active subscription: settings offers no unlock, but manages the subscription
        pay(Set.of("all_access_yearly"), Set.of("all_access_yearly"));
        Activity settings = settings(Host.startToFolders());
        assertNull(Host.withText(root(settings), settings.getString(R.string.preferenceItem_unlockAllAccess)));
        assertNotNull(Host.withText(root(settings), settings.getString(R.string.preferenceItem_manageSubscriptions)));
    }
}
