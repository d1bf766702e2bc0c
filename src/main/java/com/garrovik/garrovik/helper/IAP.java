package com.garrovik.garrovik.helper;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.garrovik.garrovik.config.AppPreferences;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;

/**
 * Paid or unpaid, decided from what the billing service reports: "Pro" is the one-time purchase,
 * "All Access" an active subscription (and a subscriber has everything Pro has). Users without them
 * get a free trial of a few uses per camera feature; the uses left are kept in AppPreferences.
 */
public class IAP {

    static final String PRO_VERSION_PRODUCT_ID = "pro_version";

    static final int CAMERA_FREE_TRIAL_COUNT = 20;
    static final int CAMERA_SSM_FREE_TRIAL_COUNT = 10;
    static final int DOC_SCANNER_FREE_TRIAL_COUNT = 5;

    private static final String KEY_CAMERA_FREE_TRIAL_COUNT = "CAMERA_FREE_TRIAL_COUNT";
    private static final String KEY_CAMERA_SSM_FREE_TRIAL_COUNT = "CAMERA_SSM_FREE_TRIAL_COUNT";
    private static final String KEY_DOC_SCANNER_FREE_TRIAL_COUNT = "DOC_SCANNER_FREE_TRIAL_COUNT";

    /**
     * Last answer of the billing service; null until it has answered.
     */
    private static CustomerInfo customerInfo = null;
    /**
     * Pro status as last worked out; null when it has to be worked out again.
     */
    private static Boolean cachedUserProVersionStatus = null;

    //region Purchases

    public static boolean userHasPurchasedProVersionOrIsSubscriber(Context context) {
        return userHasPurchasedProVersionOrIsSubscriber(context, true);
    }

    /**
     * With useCache false the billing service is asked again.
     */
    public static boolean userHasPurchasedProVersionOrIsSubscriber(Context context, boolean useCache) {
        if (useCache && cachedUserProVersionStatus != null)
            return cachedUserProVersionStatus;

        CustomerInfo info = fetchCustomerInfo();
        if (info == null)
            return false;
        cachedUserProVersionStatus = !info.getActiveSubscriptions().isEmpty() || info.getAllPurchasedProductIds().contains(PRO_VERSION_PRODUCT_ID);
        return cachedUserProVersionStatus;
    }

    public static boolean userHasActiveSubscription() {
        CustomerInfo info = fetchCustomerInfo();
        return info != null && !info.getActiveSubscriptions().isEmpty();
    }

    /**
     * Any purchase other than Pro is a subscription, active or expired.
     */
    public static boolean userIsOrWasSubscriber() {
        CustomerInfo info = fetchCustomerInfo();
        if (info == null)
            return false;
        for (String productId : info.getAllPurchasedProductIds())
            if (!PRO_VERSION_PRODUCT_ID.equals(productId))
                return true;
        return false;
    }

    public static void resetCachedUserProVersionStatus(Activity activity) {
        cachedUserProVersionStatus = null;
    }

    private static CustomerInfo fetchCustomerInfo() {
        Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
            @Override
            public void onReceived(@NonNull CustomerInfo info) {
                customerInfo = info;
            }

            @Override
            public void onError(@NonNull PurchasesError error) {
                GAT.SendExceptionEvent(new Exception(error.toString()));
            }
        });
        return customerInfo;
    }

    //endregion

    //region Free trials

    public static boolean isCameraFreeTrialExpired(Activity activity) {
        return AppPreferences.getInstance(activity).getInt(KEY_CAMERA_FREE_TRIAL_COUNT, CAMERA_FREE_TRIAL_COUNT) <= 0;
    }

    public static void decrementCameraFreeTrialCount(Activity activity) {
        decrement(activity, KEY_CAMERA_FREE_TRIAL_COUNT, CAMERA_FREE_TRIAL_COUNT);
    }

    /**
     * Gives the full camera trial again.
     */
    public static void resetCameraFreeTrialCount(Activity activity) {
        AppPreferences.getInstance(activity).remove(KEY_CAMERA_FREE_TRIAL_COUNT);
    }

    public static boolean isCameraSSMFreeTrialExpired(Activity activity) {
        return AppPreferences.getInstance(activity).getInt(KEY_CAMERA_SSM_FREE_TRIAL_COUNT, CAMERA_SSM_FREE_TRIAL_COUNT) <= 0;
    }

    public static void decrementCameraSSMFreeTrialCount(Activity activity) {
        decrement(activity, KEY_CAMERA_SSM_FREE_TRIAL_COUNT, CAMERA_SSM_FREE_TRIAL_COUNT);
    }

    public static boolean isDocScannerFreeTrialExpired(Activity activity) {
        return AppPreferences.getInstance(activity).getInt(KEY_DOC_SCANNER_FREE_TRIAL_COUNT, DOC_SCANNER_FREE_TRIAL_COUNT) <= 0;
    }

    public static void decrementDocScannerFreeTrialCount(Activity activity) {
        decrement(activity, KEY_DOC_SCANNER_FREE_TRIAL_COUNT, DOC_SCANNER_FREE_TRIAL_COUNT);
    }

    private static void decrement(Activity activity, String key, int fullCount) {
        AppPreferences appPreferences = AppPreferences.getInstance(activity);
        appPreferences.putInt(key, appPreferences.getInt(key, fullCount) - 1);
    }

    //endregion
}
