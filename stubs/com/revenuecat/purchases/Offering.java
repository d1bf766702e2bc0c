// Stand-in for RevenueCat's Offering (billing is stood in for by rule).
package com.revenuecat.purchases;

import androidx.annotation.Nullable;

public final class Offering {
    private final Package annual;

    public Offering(@Nullable Package annual) {
        this.annual = annual;
    }

    @Nullable
    public Package getAnnual() {
        return annual;
    }
}
