/*
 * Shows a subscription paywall whose layout onCreate picks from two facts: whether the user
 * already has pro or a subscription, and whether they can still get a trial or introductory price.
 * Close, link, restore and purchase taps and purchase and restore results are recorded through GAT
 * under an eventCategory string that onCreate builds once from those facts and the launching
 * intent's use case. Purchases and restores go through SubscriptionsHelper, and results come back
 * through the public Notify methods. Each of those closes the spinner shown before the call, then
 * either finishes with RESULT_OK or shows an error. On non-tablets the screen is held in portrait
 * while the paywall is open. It is restored on the close button, on success and from the error
 * dialog's closing button.
 */
package com.garrovik.garrovik.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.revenuecat.purchases.PurchasesError;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.AppFeature;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.IAP;
import com.garrovik.garrovik.helper.InsetsManager;
import com.garrovik.garrovik.helper.SubscriptionsHelper;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.progresstracker.ProgressTrackerDialog;

/**
 * Expects optional intent extras: "PwUseCase" picks the event tag, and the four "PwCrFo..." values
 * are only handed back to the caller after a successful purchase or restore.
 */
public class PaywallActivity extends HandledActivity {

    //region private variables

    private int screenOrientation = 0;
    /**
     * Set to true on every non-tablet once portrait is requested, even if the device was already
     * in portrait. It is the only gate for restoring the orientation later.
     */
    private boolean orientationForcedFromLandscapeToPortrait = false;

    //endregion

    //region protected variables

    boolean isProUser = false;
    /**
     * Set only when the user can no longer get a trial or introductory price. That case selects
     * one of the two churned-user layouts.
     */
    boolean isChurnedUser = false;

    /**
     * Replaced in onCreate by a value starting with "Pw" before any event is sent.
     */
    String eventCategory = "Paywall";
    /**
     * Tag for the launching use case, empty for unknown codes, appended as the last part of
     * eventCategory.
     */
    String useCaseDescription;

    //endregion

    //region UI variables

    @BindView(R.id.paywallActivity_relativeLayoutRoot)
    RelativeLayout relativeLayoutRoot;

    //endregion

    //region Activity lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //region Determine eventCategory

        isProUser = false;
        // eventCategory is built in a fixed order: "Pw", then "IsP" for pro users, then "Trial"
        // when a trial is still possible, then the use-case tag. A pro user with a trial still
        // open and use case 84 gets "PwIsPTrialDocScanner". A non-pro churned user with an unknown
        // code gets just "Pw".
        eventCategory = "Pw";

        try {
            // If this check throws, isProUser stays false and the exception is reported, so a
            // non-pro layout is shown.
            isProUser = IAP.userHasPurchasedProVersionOrIsSubscriber(this, false);
            if (isProUser)
                eventCategory += "IsP";
        }
        catch (Exception ex) {
            GAT.SendExceptionEvent(ex);
        }

        // Trial eligibility separates new users from churned ones, and isProUser splits each case
        // again, giving four layouts. Several views below are therefore looked up defensively and
        // null-checked.
        if (SubscriptionsHelper.userIsEligibleForTrialOrIntroductoryPrice()) {
            //region New user

            eventCategory += "Trial";

            if (isProUser) {
                //region Free to PRO
                setContentView(R.layout.activity_paywall_offering2_subs_prouser_1y_with_1m_free_v2);
                //endregion
            }
            else {
                //region Free
                setContentView(R.layout.activity_paywall_offering1_subs_newuser_1y_with_1m_free_v2);
                //endregion
            }

            //endregion
        }
        else {
            //region Churned user

            isChurnedUser = true;

            if (isProUser) {
                //region Free to PRO
                setContentView(R.layout.activity_paywall_offering4_subs_churnedprouser_1y_v2);
                //endregion
            }
            else {
                //region Free
                setContentView(R.layout.activity_paywall_offering3_subs_churneduser_1y_v2);
                //endregion
            }

            //endregion
        }

        //region Add use case to eventCategory

        int useCase = getIntent().getIntExtra("PwUseCase", 0);
        // Maps the integer extra "PwUseCase" to a tag. A missing extra reads as 0 and, like any
        // unlisted code, falls to the default.
        switch (useCase) {
            case 76:
                useCaseDescription = "FasCam";
                break;
            case 82:
                useCaseDescription = "FasCamSSM";
                break;
            case 77:
                useCaseDescription = "PreCam";
                break;
            case 74:
                useCaseDescription = "ExeShoFolNew";
                break;
            case 78:
                useCaseDescription = "ExeShoFolOpe";
                break;
            case 79:
                useCaseDescription = "CreShoFolNew";
                break;
            case 80:
                useCaseDescription = "CreShoFolOpe";
                break;
            case 81:
                useCaseDescription = "CreShoMedOpe";
                break;
            case 73:
                useCaseDescription = "CreNewSho";
                break;
            case 70:
                useCaseDescription = "NewFolBar";
                break;
            case 71:
                useCaseDescription = "NewFolBarCre";
                break;
            case 75:
                useCaseDescription = "SetCur";
                break;
            case 83:
                useCaseDescription = "ReaItm";
                break;
            case 84:
                useCaseDescription = "DocScanner";
                break;
            default:
                useCaseDescription = "";
                break;
        }

        eventCategory += useCaseDescription;

        //endregion

        GAT.sendEvent(eventCategory, "Show");

        //region Lock screen orientation to portrait on non-tablet devices

        try {
            // Read before portrait is requested so the orientation the user came from can be
            // restored later.
            screenOrientation = getResources().getConfiguration().orientation;
            // Tablets keep free rotation and leave the flag false, so
            // RestoreOrientationIfApplicable does nothing there.
            if (!Utils.isTablet(this)) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                orientationForcedFromLandscapeToPortrait = true;
            }
        }
        catch (Exception ex) {
            GAT.SendExceptionEvent(ex);
        }

        //endregion

        //endregion

        //region ButterKnife

        ButterKnife.bind(this);

        //endregion

        //region Workaround for edge to edge

        if (AppConfig.isEnabled(AppFeature.API35PlusManageInsets) && (Build.VERSION.SDK_INT >= 35)) {
            //region Ensure that relativeLayoutRoot is not covered by the NavigationBar

            //region Tell system that the app is going to draw everything edge-to-edge
            Window window = this.getWindow();
            //- avoids that the system is automatically adding paddings to system bars and display cutouts
            //- avoids that the system is automatically paints background of the StatusBar and NavigationBar
            WindowCompat.setDecorFitsSystemWindows(window, false);
            //endregion

            //region Avoid that system bars overlap UI components
            ViewCompat.setOnApplyWindowInsetsListener(this.relativeLayoutRoot, new OnApplyWindowInsetsListener() {
                @NonNull
                @Override
                public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat windowInsetsCompat) {
                    // Places the root below the system bars and above the navigation bar, using
                    // the insets delivered with this dispatch.
                    InsetsManager.setViewBelowSystemBarsAndAboveNavigationBars(PaywallActivity.this, PaywallActivity.this.relativeLayoutRoot, windowInsetsCompat);
                    // The insets are returned unconsumed, so child views still receive them.
                    return windowInsetsCompat;
                }
            });
            //endregion

            //endregion
        }

        // Edge-to-edge handling and immersive mode have separate feature flags, and both apply
        // only on API 35 and above.
        if (AppConfig.isEnabled(AppFeature.API35PlusImmersiveMode) && (Build.VERSION.SDK_INT >= 35)) {
            InsetsManager.hideSystemBarAndNavigation(this.getWindow());
        }

        // Hides the action bar when the theme provides one; the null check covers themes without
        // it.
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        //endregion

        //region Establish connection to UI elements

        ImageButton buttonClose = findViewById(R.id.subs_paywall_close_button);
        // The close button, title, price view and logo are used without null checks, so every
        // paywall layout must contain them.
        TextView textTitle = findViewById(R.id.subs_paywall_text_unlock_all_access);
        // Feature and subtitle views are optional: findViewById gives null when a layout lacks the
        // id, and only the views that exist are styled below.
        TextView textFeature1 = null;
        try {
            textFeature1 = findViewById(R.id.subs_paywall_feature_list_feature1);
        }
        catch (Exception ex) {
            // Do nothing
        }
        TextView textFeature2 = null;
        try {
            textFeature2 = findViewById(R.id.subs_paywall_feature_list_feature2);
        }
        catch (Exception ex) {
            // Do nothing
        }
        TextView textFeature3 = null;
        try {
            textFeature3 = findViewById(R.id.subs_paywall_feature_list_feature3);
        }
        catch (Exception ex) {
            // Do nothing
        }
        TextView textFeature4 = null;
        try {
            textFeature4 = findViewById(R.id.subs_paywall_feature_list_feature4);
        }
        catch (Exception ex) {
            // Do nothing
        }
        TextView textFeature5 = null;
        try {
            textFeature5 = findViewById(R.id.subs_paywall_feature_list_feature5);
        }
        catch (Exception ex) {
            // Do nothing
        }
        TextView textChurnedUserSubtitle = null;
        try {
            textChurnedUserSubtitle = findViewById(R.id.subs_paywall_subtitle_above_subs_button);
        }
        catch (Exception ex) {
            // Do nothing
        }
        TextView textButtonAnnualPlanPrice = findViewById(R.id.subs_paywall_button_annual_plan_price);
        // Hands over the annual price view so the offering's price can be shown in it. The
        // purchase click listeners are attached only in NotifyAboutPriceSetOnPurchaseButton.
        SubscriptionsHelper.setFormattedPriceOfCurrentOfferingAndActivatePurchaseButton(this, textButtonAnnualPlanPrice, null);
        TextView textCancellationInfo = findViewById(R.id.subs_paywall_text_cancellation_info);
        TextView textRestorePurchases = findViewById(R.id.subs_paywall_text_restore_purchases);
        TextView textTerms = findViewById(R.id.subs_paywall_text_terms);
        TextView textPrivacy = findViewById(R.id.subs_paywall_text_privacy);

        //region Dark mode

        if (Utils.isDarkModeEnabled(this)) {
            // In dark mode only these text colors are switched to white; all other styling comes
            // from the layout.
            textTitle.setTextColor(Color.WHITE);
            if (textFeature1 != null)
                textFeature1.setTextColor(Color.WHITE);
            if (textFeature2 != null)
                textFeature2.setTextColor(Color.WHITE);
            if (textFeature3 != null)
                textFeature3.setTextColor(Color.WHITE);
            if (textFeature4 != null)
                textFeature4.setTextColor(Color.WHITE);
            if (textFeature5 != null)
                textFeature5.setTextColor(Color.WHITE);

            if (textChurnedUserSubtitle != null)
                textChurnedUserSubtitle.setTextColor(Color.WHITE);
        }

        //endregion

        //region Underline link (only at the end of the text)

        if (textCancellationInfo != null) {
            try {
                String textString = textCancellationInfo.getText().toString();
                if (!textString.isEmpty()) {
                    SpannableString spanString = new SpannableString(textString);

                    if (!TextUtils.isEmpty(spanString)) {
                        // Underlines the last sentence without its final character. The end index
                        // drops the last character, and the start is two past the last '.' before
                        // it. For "Cancel anytime. Learn more." (length 27) the dot is at 14, so
                        // indices 16 up to 26 (exclusive) underline "Learn more".
                        int spannableStringLength = textString.length() - 1;
                        String dotDetectionString = textString.substring(0, textString.length() - 1);
                        int sentencePosition = dotDetectionString.lastIndexOf('.');
                        int underline_position_start = sentencePosition + 2;
                        int underline_position_end = spannableStringLength;

                        // start > 1 holds only when a '.' was found (otherwise -1 + 2 = 1), and
                        // end > start rules out an empty range. If either test fails, the text is
                        // left as it was.
                        if (underline_position_start > 1 && underline_position_end > underline_position_start) {
                            spanString.setSpan(new UnderlineSpan(), underline_position_start, underline_position_end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                            textCancellationInfo.setText(spanString);
                        }
                    }
                }
            }
            catch (Exception ex) {
                // Do nothing
            }
        }

        //endregion

        //endregion

        //region Establish actions for UI elements

        buttonClose.setOnClickListener(view -> {
            GAT.sendEvent(eventCategory, "Close");

            // Releases the portrait lock before finishing, and does nothing on tablets.
            RestoreOrientationIfApplicable();

            finish();
        });

        if (textCancellationInfo != null)
            textCancellationInfo.setOnClickListener(view -> ShowCancellationInfo());

        if (textRestorePurchases != null)
            textRestorePurchases.setOnClickListener(view -> RestorePurchases());

        if (textTerms != null)
            textTerms.setOnClickListener(view -> ShowTermsOfUse());

        if (textPrivacy != null)
            textPrivacy.setOnClickListener(view -> ShowPrivacyPolicy());

        //endregion

        //region Logo must not exceed 1/10 of the screen height

        Point displaySize = Utils.getScreenSizeReal(getWindow());

        ImageView imageView = findViewById(R.id.subs_paywall_img_logo);
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();

        // Uses integer division, so the logo shrinks only when it is taller than a tenth of the
        // real screen height. For a 2400 px screen and a 300 px logo, 2400 / 300 = 8 < 10, so the
        // height becomes 240. A 240 px logo gives exactly 10 and stays as it is.
        if (displaySize.y / layoutParams.height < 10) {
            layoutParams.height = displaySize.y / 10;
            imageView.setLayoutParams(layoutParams);
        }

        //endregion
    }

    //endregion

    //region Actions

    private void InitiatePurchase() {
        // The spinner is attached and shown before the purchase starts. Both purchase callbacks,
        // NotifyAboutPurchaseResult and NotifyAboutErrorWhenTryingToPurchaseOffering, close it.
        GAT.sendEvent(eventCategory, "PurchaseTap");

        //region Show progress spinner

        ProgressTrackerDialog.attachSpinner(this);
        ProgressTrackerDialog.showSpinner();

        //endregion

        SubscriptionsHelper.purchaseCurrentOffering(this);
    }

    private void ShowCancellationInfo() {
        GAT.sendEvent(eventCategory, "CancelInfo");

        Utils.ShowWebpage(this, getString(R.string.subscriptions_paywall_cancellation_hint_weblink));
    }

    private void RestorePurchases() {
        // Uses the same spinner pattern as purchases; NotifyAboutRestoredPurchases or
        // NotifyAboutErrorWhenTryingToRestorePurchases closes it.
        GAT.sendEvent(eventCategory, "Restore");

        //region Show progress spinner

        ProgressTrackerDialog.attachSpinner(this);
        ProgressTrackerDialog.showSpinner();

        //endregion

        SubscriptionsHelper.restorePurchases(this);
    }

    private void ShowTermsOfUse() {
        GAT.sendEvent(eventCategory, "Terms");

        Utils.ShowWebpage(this, getString(R.string.terms_of_use_website));
    }

    private void ShowPrivacyPolicy() {
        GAT.sendEvent(eventCategory, "Privacy");

        Utils.ShowWebpage(this, getString(R.string.privacy_policy_website));
    }

    //endregion

    //region Notifications

    public void NotifyAboutPriceSetOnPurchaseButton() {
        // Purchase taps are wired only here: the whole button, its price view and, if present, the
        // trial text all lead to InitiatePurchase. Calling this more than once just replaces the
        // listeners.
        RelativeLayout buttonStartAnnualPlan = findViewById(R.id.subs_paywall_button_start_annual_plan);
        TextView buttonAnnualPlanTrial = null;
        try {
            buttonAnnualPlanTrial = findViewById(R.id.subs_paywall_button_annual_plan_trial);
        }
        catch (Exception ex) {
            // Do nothing
        }
        TextView buttonAnnualPlanPrice = findViewById(R.id.subs_paywall_button_annual_plan_price);

        //region Establish actions for UI elements

        buttonStartAnnualPlan.setOnClickListener(view -> InitiatePurchase());

        if (buttonAnnualPlanTrial != null)
            buttonAnnualPlanTrial.setOnClickListener(view -> InitiatePurchase());

        buttonAnnualPlanPrice.setOnClickListener(view -> InitiatePurchase());

        //endregion
    }

    public void NotifyAboutErrorWhenTryingToDeterminePriceForPurchaseButton(PurchasesError error) {
        // Passes true, so when no price can be found the dialog's button restores the orientation
        // and closes the paywall. On this path the purchase listeners are never attached.
        ShowErrorMessageAndEventuallyFinishActivity(error, true);
    }

    public void NotifyAboutPurchaseResult(boolean purchaseSuccessful) {
        //region Close progress tracker dialog

        ProgressTrackerDialog.dismissSpinner();

        //endregion

        //region Close paywall

        if (purchaseSuccessful) {
            // Only success closes the paywall. A failure just records the event, and the user
            // stays on the paywall with no dialog.
            GAT.sendEvent(eventCategory, "PurchaseDone");

            FinishActivityWithRESULT_OK();
        }
        else {
            GAT.sendEvent(eventCategory, "PurchaseFail");
        }

        //endregion
    }

    public void NotifyAboutErrorWhenTryingToPurchaseOffering(PurchasesError error) {
        //region Close progress tracker dialog

        ProgressTrackerDialog.dismissSpinner();

        //endregion

        //region Report error

        GAT.sendEvent(eventCategory, "PurchaseErr");
        // Passes false, so the dialog only informs and the paywall stays open for another try.
        ShowErrorMessageAndEventuallyFinishActivity(error, false);

        //endregion
    }

    /**
     * Closes the restore spinner; success returns RESULT_OK with the forwarded extras.
     */
    public void NotifyAboutRestoredPurchases(boolean purchaseRestorationSuccessful) {
        //region Close progress tracker dialog

        ProgressTrackerDialog.dismissSpinner();

        //endregion

        //region Close paywall

        if (purchaseRestorationSuccessful) {
            GAT.sendEvent(eventCategory, "RestoreDone");

            FinishActivityWithRESULT_OK();
        }
        else {
            GAT.sendEvent(eventCategory, "RestoreFail");

            // A failed restore and a restore error show the same dialog, and neither closes the
            // paywall.
            Utils.ShowInfoMaterialDialog(this, getString(R.string.subscriptions_paywall_general_error_title), getString(R.string.subscriptions_paywall_restore_purchases_error_text));
        }

        //endregion
    }

    /**
     * Unlike a purchase error, a restore error never goes through the code-specific dialog logic.
     */
    public void NotifyAboutErrorWhenTryingToRestorePurchases(PurchasesError error) {
        //region Close progress tracker dialog

        ProgressTrackerDialog.dismissSpinner();

        //endregion

        //region Report error

        GAT.sendEvent(eventCategory, "RestoreErr");

        Utils.ShowInfoMaterialDialog(this, getString(R.string.subscriptions_paywall_general_error_title), getString(R.string.subscriptions_paywall_restore_purchases_error_text));

        //endregion
    }

    //endregion

    //region Activity results

    public void FinishActivityWithRESULT_OK() {
        // Copies four extras from the launching intent back to the caller unchanged. Missing
        // strings come back null, the boolean false and the long 0.
        Intent data = new Intent();

        //region Pass on the information received by the paywall

        data.putExtra("PwCrFoNa", getIntent().getStringExtra("PwCrFoNa"));
        data.putExtra("PwCrFoEm", getIntent().getStringExtra("PwCrFoEm"));
        data.putExtra("PwCrFoIsGr", getIntent().getBooleanExtra("PwCrFoIsGr", false));
        data.putExtra("PwCrFoCuFoGrId", getIntent().getLongExtra("PwCrFoCuFoGrId", 0));

        //endregion

        setResult(Activity.RESULT_OK, data);

        //region Restore screen orientation

        RestoreOrientationIfApplicable();

        //endregion

        finish();
    }

    //endregion

    //region Convenience

    private void ShowErrorMessageAndEventuallyFinishActivity(PurchasesError error, boolean closeActivityIfPositiveButtonIsClicked) {
        //region Set defaults (fallback in case no specific title and text is found)

        int titleId = R.string.subscriptions_paywall_general_error_title;
        // A value of -1 later means no specific resource was found and is replaced by the general
        // title, text or button.
        int textId = R.string.subscriptions_paywall_general_error_text;
        int buttonId = R.string.subscriptions_paywall_general_error_button;

        //endregion

        //region Determine specific title, text and button

        if (error != null) {
            // Each known code picks its own title, text and button. StoreProblemError keeps only
            // the general title, and PurchaseNotAllowedError is split further by its underlying
            // message.
            switch (error.getCode()) {
                case PurchaseCancelledError:
                    titleId = R.string.subscriptions_paywall_purchase_cancelled_error_title;
                    textId = R.string.subscriptions_paywall_purchase_cancelled_error_text;
                    buttonId = R.string.subscriptions_paywall_purchase_cancelled_error_button;
                    break;
                case StoreProblemError:
                    titleId = R.string.subscriptions_paywall_general_error_title;
                    textId = -1;
                    buttonId = -1;
                    break;
                case PurchaseNotAllowedError:
                    String errorMessage = error.getUnderlyingErrorMessage();
                    // The underlying message is matched by substring. A null message or any other
                    // message is reported and falls back to the general texts.
                    if ((errorMessage != null) && errorMessage.contains("BILLING_UNAVAILABLE")) {
                        titleId = R.string.subscriptions_paywall_billing_unavailable_error_title;
                        textId = R.string.subscriptions_paywall_billing_unavailable_error_text;
                        buttonId = R.string.subscriptions_paywall_billing_unavailable_error_button;
                    }
                    else if((errorMessage != null) && errorMessage.contains("FEATURE_NOT_SUPPORTED")) {
                        titleId = R.string.subscriptions_paywall_purchase_not_allowed_error_title;
                        textId = R.string.subscriptions_paywall_purchase_not_allowed_error_text;
                        buttonId = R.string.subscriptions_paywall_purchase_not_allowed_error_button;
                    }
                    else {
                        GAT.SendExceptionEvent(new Exception(error.toString()));

                        titleId = -1;
                        textId = -1;
                        buttonId = -1;
                    }
                    break;
                case NetworkError:
                    titleId = R.string.subscriptions_paywall_network_error_title;
                    textId = R.string.subscriptions_paywall_network_error_text;
                    buttonId = R.string.subscriptions_paywall_network_error_button;
                    break;
                case ProductAlreadyPurchasedError:
                    // When the product is already bought, no dialog is shown. The paywall closes
                    // only when the close flag is set, which is the price-lookup path in this
                    // class.
                    if (closeActivityIfPositiveButtonIsClicked)
                        finish();
                    return; //do not show dialog
                case OperationAlreadyInProgressError:
                    titleId = R.string.subscriptions_paywall_operation_in_progress_error_title;
                    textId = R.string.subscriptions_paywall_operation_in_progress_error_text;
                    buttonId = R.string.subscriptions_paywall_operation_in_progress_error_button;
                    break;
                default:
                    // Unlisted codes fall back to the general texts and are reported below because
                    // the title is -1.
                    titleId = -1;
                    textId = -1;
                    buttonId = -1;
                    break;
            }
        }
        else {
            titleId = -1;
            textId = -1;
            buttonId = -1;
        }

        //endregion

        //region Check if title, text and button has been found (-1 would indicate that no specific title and text has been found)

        if (titleId == -1) {
            // Reported only when the title fell back. A null error or StoreProblemError skips this
            // report.
            titleId = R.string.subscriptions_paywall_general_error_title;

            if (error != null)
                GAT.SendExceptionEvent(new Exception(error.toString()));
        }

        if (textId == -1) {
            textId = R.string.subscriptions_paywall_general_error_text;
        }

        if (buttonId == -1) {
            buttonId = R.string.subscriptions_paywall_general_error_button;
        }

        //endregion

        //region Show error

        GAT.SendExceptionEvent(new Exception(getString(titleId)));

        //region Create material dialog

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                    .title(getString(titleId))
                    .content(getString(textId))
                    .positiveText(buttonId)
                    .cancelable(false);

            // Without the flag the positive button just closes the dialog. With it, the
            // orientation is restored and the paywall finishes.
            if (closeActivityIfPositiveButtonIsClicked) {
                builder.onPositive((dialog, which) -> {
                    RestoreOrientationIfApplicable();

                    finish();
                });
            }

            //region Dark mode

            Utils.AddDarkThemeToMaterialDialogIfNecessary(this, builder);

            //endregion

            MaterialDialog materialDialog = builder.build();

            //endregion

            try {
                // The dialog cannot be cancelled. If showing it fails while the activity is not
                // finishing, the failure is reported and, when the flag is set, the paywall
                // closes.
                materialDialog.show();
            }
            catch (Exception ex) {
                if (!isFinishing()) {
                    GAT.SendExceptionEvent(ex);

                    if (closeActivityIfPositiveButtonIsClicked)
                        finish();
                }
            }

        //endregion
    }

    private void RestoreOrientationIfApplicable() {
        // Only non-tablets were forced into portrait, so only they are restored. The original
        // orientation is requested first, then rotation is freed unless Android locks it.
        if (this.orientationForcedFromLandscapeToPortrait) {
            //region Restore orientation

            //- first go back to the original orientation
            this.setRequestedOrientation(this.screenOrientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    : (this.screenOrientation == Configuration.ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
            //- then free the rotation unless it is locked on Android level
            this.setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(this));

            //endregion
        }
    }

    //endregion
}
