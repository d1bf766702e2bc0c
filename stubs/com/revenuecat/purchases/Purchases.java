// Stand-in for RevenueCat's Purchases (billing is stood in for by rule): no store can be reached, so nothing is bought, offered or restored.
package com.revenuecat.purchases;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;

import java.util.Collections;

public final class Purchases {
    private static final Purchases sharedInstance = new Purchases();

    private CustomerInfo customerInfo = new CustomerInfo(Collections.emptySet(), Collections.emptySet());

    private Purchases() {
    }

    @NonNull
    public static Purchases getSharedInstance() {
        return sharedInstance;
    }

    /** For tests only: what the user is known to have bought (nothing by default). */
    public static void setCustomerInfoForTests(@NonNull CustomerInfo customerInfo) {
        sharedInstance.customerInfo = customerInfo;
    }

    public void getCustomerInfo(@NonNull ReceiveCustomerInfoCallback callback) {
        callback.onReceived(customerInfo);
    }

    public void getOfferings(@NonNull ReceiveOfferingsCallback callback) {
        callback.onError(billingUnavailable());
    }

    public void purchase(@NonNull Activity activity, @NonNull Package packageToPurchase, @NonNull PurchaseCallback callback) {
        callback.onError(billingUnavailable(), false);
    }

    public void restorePurchases(@NonNull ReceiveCustomerInfoCallback callback) {
        callback.onError(billingUnavailable());
    }

    private static PurchasesError billingUnavailable() {
        return new PurchasesError(PurchasesErrorCode.PurchaseNotAllowedError, "BILLING_UNAVAILABLE: no store is available on this device");
    }
}
