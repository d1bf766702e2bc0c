// Stand-in for RevenueCat's PurchasesErrorCode (billing is stood in for by rule): the error kinds the app tells apart.
package com.revenuecat.purchases;

public enum PurchasesErrorCode {
    PurchaseCancelledError,
    StoreProblemError,
    PurchaseNotAllowedError,
    NetworkError,
    ProductAlreadyPurchasedError,
    OperationAlreadyInProgressError,
}
