// Stand-in for RevenueCat's StoreProduct (billing is stood in for by rule).
package com.revenuecat.purchases.models;

import androidx.annotation.NonNull;

public final class StoreProduct {
    private final Price price;

    public StoreProduct(@NonNull Price price) {
        this.price = price;
    }

    @NonNull
    public Price getPrice() {
        return price;
    }
}
