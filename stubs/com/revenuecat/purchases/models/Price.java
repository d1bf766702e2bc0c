// Stand-in for RevenueCat's Price (billing is stood in for by rule).
package com.revenuecat.purchases.models;

import androidx.annotation.NonNull;

public final class Price {
    private final String formatted;

    public Price(@NonNull String formatted) {
        this.formatted = formatted;
    }

    @NonNull
    public String getFormatted() {
        return formatted;
    }
}
