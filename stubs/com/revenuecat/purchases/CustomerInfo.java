// Stand-in for RevenueCat's CustomerInfo (billing is stood in for by rule): what the user has bought.
package com.revenuecat.purchases;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.Set;

public final class CustomerInfo {
    private final Set<String> activeSubscriptions;
    private final Set<String> allPurchasedProductIds;

    /** All purchased product ids take in the active subscriptions as well. */
    public CustomerInfo(@NonNull Set<String> activeSubscriptions, @NonNull Set<String> allPurchasedProductIds) {
        this.activeSubscriptions = Collections.unmodifiableSet(activeSubscriptions);
        this.allPurchasedProductIds = Collections.unmodifiableSet(allPurchasedProductIds);
    }

    @NonNull
    public Set<String> getActiveSubscriptions() {
        return activeSubscriptions;
    }

    @NonNull
    public Set<String> getAllPurchasedProductIds() {
        return allPurchasedProductIds;
    }
}
