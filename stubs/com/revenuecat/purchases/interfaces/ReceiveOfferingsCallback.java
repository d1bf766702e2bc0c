// Stand-in for RevenueCat's ReceiveOfferingsCallback (billing is stood in for by rule).
package com.revenuecat.purchases.interfaces;

import androidx.annotation.NonNull;

import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.PurchasesError;

public interface ReceiveOfferingsCallback {
    void onReceived(@NonNull Offerings offerings);

    void onError(@NonNull PurchasesError error);
}
