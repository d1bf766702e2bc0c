/*
 * Builds the legal information settings screen without icons and routes the clicks on four keys
 * through one handler. Privacy policy, terms of use and imprint each send an event and open a
 * website through Utils.ShowWebpage. The license entry opens OssLicensesMenuActivity when Google
 * Play services report success. Otherwise it shows a local license dialog whose text is forced to
 * white in dark mode.
 */
package com.garrovik.garrovik.fragments.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.Utils;

public class LegalInformationFragment extends PreferenceFragmentCompat {

    /**
     * Keys not present in the XML are skipped, so no listener is bound for them.
     */
    private void bindClickListener(int preferenceItemKeyResId) {
        final Preference preference = findPreference(getString(preferenceItemKeyResId));
        if (preference != null) {
            preference.setOnPreferenceClickListener(this::onPreferenceClick);
        }
    }

    private boolean isGooglePlayServicesAvailable(@NonNull Context context) {
        final int status = GoogleApiAvailability
                .getInstance()
                .isGooglePlayServicesAvailable(context);

        // Only ConnectionResult.SUCCESS counts; any other status leads showLicenses to its own
        // dialog.
        return status == ConnectionResult.SUCCESS;
    }

    /**
     * Compares the clicked key with each key resource in turn, and returns true on every path,
     * marking the click as handled.
     */
    private boolean onPreferenceClick(@NonNull Preference preference) {
        final String preferenceItemKey = preference.getKey();

        if (preferenceItemKey.equals(getString(R.string.preferenceItemKey_privacyPolicy))) {
            GAT.sendEvent(GAT.CAT_Settings, "PrivacyPolicy");
            Utils.ShowWebpage(getActivity(), getString(R.string.privacy_policy_website));
            return true;
        }

        if (preferenceItemKey.equals(getString(R.string.preferenceItemKey_termsOfUse))) {
            GAT.sendEvent(GAT.CAT_Settings, "TermsOfUse");
            Utils.ShowWebpage(getActivity(), getString(R.string.terms_of_use_website));
            return true;
        }

        if (preferenceItemKey.equals(getString(R.string.preferenceItemKey_imprint))) {
            GAT.sendEvent(GAT.CAT_Settings, "Imprint");
            Utils.ShowWebpage(getActivity(), getString(R.string.imprint_website));
            return true;
        }

        if (preferenceItemKey.equals(getString(R.string.preferenceItemKey_license))) {
            showLicenses();
            return true;
        }

        return true;
    }

    private void removeIconsRecursively(@Nullable Preference pref) {
        if (pref == null) {
            return;
        }
        pref.setIcon(null);
        pref.setIconSpaceReserved(false);

        if (pref instanceof PreferenceGroup) {
            PreferenceGroup group = (PreferenceGroup) pref;
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                removeIconsRecursively(group.getPreference(i));
            }
        }
    }

    private void showLicenses() {
        final Activity activity = getActivity();

        if (null == activity) {
            return;
        }

        // The title is set before the activity starts, so the license list shows it.
        if (isGooglePlayServicesAvailable(activity))
        {
            // google service is available
            OssLicensesMenuActivity.setActivityTitle(getString(R.string.preferenceItem_license));
            activity.startActivity(new Intent(activity, OssLicensesMenuActivity.class));
            return;
        }

        // use a own license dialog
        final MaterialDialog.Builder licenseDialogBuilder = new MaterialDialog.Builder(activity)
                .title(R.string.preferenceItem_license)
                .customView(R.layout.dialog_licenses, true)
                .positiveText(R.string.button_close);

        // The event is sent after the dialog has been built and shown.
        final MaterialDialog dialog = Utils.BuildAndShowMaterialDialogConsideringDarkTheme(activity, licenseDialogBuilder);

        GAT.sendEvent(GAT.CAT_Settings, "License");

        // In light mode the layout's own text colors are kept.
        if (!Utils.isDarkModeEnabled(activity)) {
            return;
        }

        final View licenseConstraintLayoutView = dialog.findViewById(R.id.licenses_ConstraintLayout);

        // The instanceof check also returns early when the view is not found (null).
        if (!(licenseConstraintLayoutView instanceof ConstraintLayout)) {
            return;
        }

        final ConstraintLayout licenseConstraintLayout = (ConstraintLayout)licenseConstraintLayoutView;

        for (int i = 0; i < licenseConstraintLayout.getChildCount(); i++) {
            // Every direct child of the layout must be a TextView, or this cast throws
            // ClassCastException.
            final TextView textView = (TextView)licenseConstraintLayout.getChildAt(i);
            textView.setTextColor(Color.WHITE);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences_legal_information_refactored, rootKey);

        removeIconsRecursively(getPreferenceScreen());

        bindClickListener(R.string.preferenceItemKey_privacyPolicy);
        bindClickListener(R.string.preferenceItemKey_termsOfUse);
        bindClickListener(R.string.preferenceItemKey_imprint);
        bindClickListener(R.string.preferenceItemKey_license);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final RecyclerView recyclerView = getListView();

        if (recyclerView != null) {
            // With no item animator, the list shows item changes at once instead of animating
            // them.
            recyclerView.setItemAnimator(null);
        }
    }
}
