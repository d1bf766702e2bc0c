/*
 * Checks the purchase-status helpers and the free-trial counters of IAP under Robolectric. Each
 * test starts from Host.freshProcess and ends with Host.settle. Billing answers are set with
 * PaywallActivityTest.pay or Purchases.setCustomerInfoForTests, and unpaid sets both sets empty
 * after each test so that no purchase carries into the next one.
 */
package com.garrovik.garrovik.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garrovik.garrovik.Host;
import com.garrovik.garrovik.activities.PaywallActivityTest;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Purchases;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class IAPTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Before
    public void freshProcess() {
        Host.freshProcess();
    }

    @After
    public void letTheBackgroundFinish() {
        Host.settle();
    }

    @After
    public void unpaid() {
        // Leaves billing reporting no active subscriptions and no purchases, so a status set by
        // one test cannot be read by the next.
        PaywallActivityTest.pay(Set.of(), Set.of());
    }

    /** Each row: active subscriptions, all purchases, then pro-or-subscriber, active subscription, is-or-was subscriber. */
    @Test
    public void proPurchaseAndSubscriptionsAreToldApart() {
        // The second row buys the pro product without subscribing, which gives pro but not
        // subscriber; the last row has all_access among all purchases but not among active ones,
        // so the user counts only as a past subscriber.
        Object[][] rows = {
                {Set.of(), Set.of(), false, false, false},
                {Set.of(), Set.of(IAP.PRO_VERSION_PRODUCT_ID), true, false, false},
                {Set.of("all_access"), Set.of("all_access"), true, true, true},
                {Set.of(), Set.of("all_access"), false, false, true},
        };
        for (Object[] row : rows) {
            // The rows are Object arrays, so both sets need an unchecked cast back to Set of
            // String.
            @SuppressWarnings("unchecked") Set<String> active = (Set<String>) row[0], all = (Set<String>) row[1];
            PaywallActivityTest.pay(active, all);
            // Joins both sets into the assertion message, so a failure names the row that broke.
            String at = all.toString() + active;
            assertEquals(at, row[2], IAP.userHasPurchasedProVersionOrIsSubscriber(activity));
            assertEquals(at, row[3], IAP.userHasActiveSubscription());
            assertEquals(at, row[4], IAP.userIsOrWasSubscriber());
        }
        // the pro status is kept until it is reset or asked for afresh
        Purchases.setCustomerInfoForTests(new CustomerInfo(Set.of("all_access"), Set.of("all_access")));
        // The one-argument call still answers false, kept from the last row, while the call below
        // with false as second argument sees the new customer info and answers true.
        assertFalse(IAP.userHasPurchasedProVersionOrIsSubscriber(activity));
        assertTrue(IAP.userHasPurchasedProVersionOrIsSubscriber(activity, false));
        // no answer from billing yet: nothing is kept, and the answer that follows counts
        Purchases.setCustomerInfoForTests(null);
        IAP.resetCachedUserProVersionStatus(activity);
        assertFalse(IAP.userHasPurchasedProVersionOrIsSubscriber(activity));
        Purchases.setCustomerInfoForTests(new CustomerInfo(Set.of("all_access"), Set.of("all_access")));
        assertTrue(IAP.userHasPurchasedProVersionOrIsSubscriber(activity));
    }

    @Test
    public void eachTrialCountsDownOnItsOwnAndOnlyTheCameraTrialIsRenewed() {
        // The three arrays are indexed alike: 0 is the camera trial, 1 the camera SSM trial, 2 the
        // document scanner trial.
        int[] sizes = {IAP.CAMERA_FREE_TRIAL_COUNT, IAP.CAMERA_SSM_FREE_TRIAL_COUNT, IAP.DOC_SCANNER_FREE_TRIAL_COUNT};
        Runnable[] use = {() -> IAP.decrementCameraFreeTrialCount(activity), () -> IAP.decrementCameraSSMFreeTrialCount(activity), () -> IAP.decrementDocScannerFreeTrialCount(activity)};
        BooleanSupplier[] expired = {() -> IAP.isCameraFreeTrialExpired(activity), () -> IAP.isCameraSSMFreeTrialExpired(activity), () -> IAP.isDocScannerFreeTrialExpired(activity)};
        for (int trial = 0; trial < 3; trial++) {
            // A trial allows exactly sizes[trial] uses: it is unexpired before each use and
            // expired right after the last one.
            for (int i = 0; i < sizes[trial]; i++) {
                assertFalse(expired[trial].getAsBoolean());
                use[trial].run();
            }
            assertTrue(expired[trial].getAsBoolean());
            // Trials with a higher index are still unexpired, so using up one trial does not touch
            // the counters of the others.
            for (int other = trial + 1; other < 3; other++)
                assertFalse(expired[other].getAsBoolean());
        }
        // Resetting the camera count revives only that trial; the other two stay expired.
        IAP.resetCameraFreeTrialCount(activity);
        assertFalse(IAP.isCameraFreeTrialExpired(activity));
        assertTrue(IAP.isCameraSSMFreeTrialExpired(activity) && IAP.isDocScannerFreeTrialExpired(activity));
    }
}
