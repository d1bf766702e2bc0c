// Stand-in for RevenueCat's PurchasesError (billing is stood in for by rule).
package com.revenuecat.purchases;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Unlike RevenueCat's class, this stub has no message derived from the code.
 */
public final class PurchasesError {
    private final PurchasesErrorCode code;
    private final String underlyingErrorMessage;

    public PurchasesError(@NonNull PurchasesErrorCode code, @Nullable String underlyingErrorMessage) {
        this.code = code;
        this.underlyingErrorMessage = underlyingErrorMessage;
    }

    @NonNull
    public PurchasesErrorCode getCode() {
        return code;
    }

    @Nullable
    public String getUnderlyingErrorMessage() {
        return underlyingErrorMessage;
    }

    @NonNull
    @Override
    public String toString() {
        return "PurchasesError(code=" + code + ", underlyingErrorMessage=" + underlyingErrorMessage + ")";
    }
}
