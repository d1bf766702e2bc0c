// Stand-in for RevenueCat's Offerings (billing is stood in for by rule).
package com.revenuecat.purchases;

import androidx.annotation.Nullable;

public final class Offerings {
    private final Offering current;

    public Offerings(@Nullable Offering current) {
        this.current = current;
    }

    @Nullable
    public Offering getCurrent() {
        return current;
    }
}
