package com.garrovik.garrovik.helper;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.activities.PaywallActivity;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.AppFeature;
import com.garrovik.garrovik.config.Const;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;

/**
 * The All Access subscription through the billing service: the offering shown on the paywall
 * (its annual package), purchase, restore, and the dialog that leads to the paywall. Results go
 * back to PaywallActivity through its Notify methods.
 */
public class SubscriptionsHelper {

    /**
     * A user who never subscribed gets the trial or introductory price.
     */
    public static boolean userIsEligibleForTrialOrIntroductoryPrice() {
        if (AppConfig.isEnabled(AppFeature.DebugFeatureUserIsAlwaysEligibleForTrialOrIntroductoryPrice))
            return true;
        return !IAP.userIsOrWasSubscriber();
    }

    /**
     * Shows the price of the current offering's annual package, formatted by priceFormat when it is
     * not null (it gets the price as its only argument), then lets the paywall activate its
     * purchase buttons. An offering without an annual package is reported as an error without a
     * PurchasesError.
     */
    public static void setFormattedPriceOfCurrentOfferingAndActivatePurchaseButton(PaywallActivity activity, TextView priceTextView, String priceFormat) {
        Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
            @Override
            public void onReceived(@NonNull Offerings offerings) {
                Package annualPackage = getAnnualPackageOfCurrentOffering(offerings);
                if (annualPackage == null) {
                    activity.NotifyAboutErrorWhenTryingToDeterminePriceForPurchaseButton(null);
                    return;
                }
                String price = annualPackage.getProduct().getPrice().getFormatted();
                priceTextView.setText(priceFormat == null ? price : String.format(priceFormat, price));
                activity.NotifyAboutPriceSetOnPurchaseButton();
            }

            @Override
            public void onError(@NonNull PurchasesError error) {
                activity.NotifyAboutErrorWhenTryingToDeterminePriceForPurchaseButton(error);
            }
        });
    }

    /**
     * Buys the current offering's annual package; it counts as successful once the billing service
     * reports an active subscription.
     */
    public static void purchaseCurrentOffering(PaywallActivity activity) {
        Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
            @Override
            public void onReceived(@NonNull Offerings offerings) {
                Package annualPackage = getAnnualPackageOfCurrentOffering(offerings);
                if (annualPackage == null) {
                    activity.NotifyAboutErrorWhenTryingToPurchaseOffering(null);
                    return;
                }
                Purchases.getSharedInstance().purchase(activity, annualPackage, new PurchaseCallback() {
                    @Override
                    public void onCompleted(@NonNull CustomerInfo customerInfo) {
                        IAP.resetCachedUserProVersionStatus(activity);
                        activity.NotifyAboutPurchaseResult(IAP.userHasActiveSubscription());
                    }

                    @Override
                    public void onError(@NonNull PurchasesError error, boolean userCancelled) {
                        activity.NotifyAboutErrorWhenTryingToPurchaseOffering(error);
                    }
                });
            }

            @Override
            public void onError(@NonNull PurchasesError error) {
                activity.NotifyAboutErrorWhenTryingToPurchaseOffering(error);
            }
        });
    }

    /**
     * Successful when the restored purchases include Pro or a subscription.
     */
    public static void restorePurchases(PaywallActivity activity) {
        Purchases.getSharedInstance().restorePurchases(new ReceiveCustomerInfoCallback() {
            @Override
            public void onReceived(@NonNull CustomerInfo customerInfo) {
                IAP.resetCachedUserProVersionStatus(activity);
                activity.NotifyAboutRestoredPurchases(IAP.userHasPurchasedProVersionOrIsSubscriber(activity, false));
            }

            @Override
            public void onError(@NonNull PurchasesError error) {
                activity.NotifyAboutErrorWhenTryingToRestorePurchases(error);
            }
        });
    }

    /**
     * Explains the locked feature (textResId); continuing opens the paywall for the use case
     * requestCode, whose result comes back to the activity under the same request code.
     */
    public static void showPreSubscriptionPaywallInfoDialog(Activity activity, int textResId, int requestCode, String eventCategory) {
        GAT.sendEvent(eventCategory, GAT.ACT_ShowPurchaseDialog);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .content(textResId)
                .positiveText(R.string.button_text_ok)
                .negativeText(R.string.button_cancel)
                .onPositive((dialog, which) -> {
                    GAT.sendEvent(eventCategory, GAT.ACT_PurchaseDialogContinue);

                    Intent intent = new Intent(activity, PaywallActivity.class);
                    intent.putExtra(Const.PW_CALLED_FROM_USE_CASE, requestCode);
                    activity.startActivityForResult(intent, requestCode);
                })
                .onNegative((dialog, which) -> GAT.sendEvent(eventCategory, GAT.ACT_PurchaseDialogCancel));

        Utils.AddDarkThemeToMaterialDialogIfNecessary(activity, builder);

        try {
            builder.build().show();
        }
        catch (Exception ex) {
            GAT.SendExceptionEvent(ex);
        }
    }

    private static Package getAnnualPackageOfCurrentOffering(Offerings offerings) {
        Offering currentOffering = offerings.getCurrent();
        return currentOffering == null ? null : currentOffering.getAnnual();
    }
}
