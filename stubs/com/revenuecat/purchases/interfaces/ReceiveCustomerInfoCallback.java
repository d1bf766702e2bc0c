// Stand-in for RevenueCat's ReceiveCustomerInfoCallback (billing is stood in for by rule).
package com.revenuecat.purchases.interfaces;

import androidx.annotation.NonNull;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.PurchasesError;

public interface ReceiveCustomerInfoCallback {
    void onReceived(@NonNull CustomerInfo customerInfo);

    void onError(@NonNull PurchasesError error);
}
