// Stand-in for RevenueCat's Package (billing is stood in for by rule): a product as offered.
package com.revenuecat.purchases;

import androidx.annotation.NonNull;

import com.revenuecat.purchases.models.StoreProduct;

public final class Package {
    private final StoreProduct product;

    public Package(@NonNull StoreProduct product) {
        this.product = product;
    }

    @NonNull
    public StoreProduct getProduct() {
        return product;
    }
}
