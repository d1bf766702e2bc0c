// Stand-in for PFLockScreen's PIN pad fragment (library not served by the registry); its views are built in code.
package com.beautycoder.pflockscreen.fragments;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.beautycoder.pflockscreen.PFFLockScreenConfiguration;
import com.beautycoder.pflockscreen.security.PFSecurityManager;

/**
 * PIN pad. In MODE_CREATE it takes the new PIN (twice when new code validation is on) and hands
 * its encoding to the code create listener; in MODE_AUTH it checks the entered PIN against the
 * encoding set with setEncodedPinCode and tells the login listener. Fingerprint is not offered.
 */
public class PFLockScreenFragment extends Fragment {

    public interface OnPFLockScreenLoginListener {
        void onCodeInputSuccessful();
        /**
         * This stub never calls this or onFingerprintLoginFailed, because it has no fingerprint
         * path, while the library calls them after a fingerprint attempt.
         */
        void onFingerprintSuccessful();
        void onPinLoginFailed();
        void onFingerprintLoginFailed();
    }

    public interface OnPFLockScreenCodeCreateListener {
        void onCodeCreated(String encodedCode);
        void onNewCodeValidationFailed();
    }

    private PFFLockScreenConfiguration configuration;
    private String encodedPinCode = "";
    private OnPFLockScreenLoginListener loginListener;
    private OnPFLockScreenCodeCreateListener codeCreateListener;
    private View.OnClickListener onLeftButtonClickListener;

    private final StringBuilder code = new StringBuilder();
    private String firstCode; // the new PIN's first entry while waiting for its confirmation
    private TextView titleView;
    private TextView codeView;

    public void setConfiguration(PFFLockScreenConfiguration configuration) { this.configuration = configuration; }
    public void setEncodedPinCode(String encodedPinCode) { this.encodedPinCode = encodedPinCode; }
    public void setLoginListener(OnPFLockScreenLoginListener listener) { this.loginListener = listener; }
    public void setCodeCreateListener(OnPFLockScreenCodeCreateListener listener) { this.codeCreateListener = listener; }
    public void setOnLeftButtonClickListener(View.OnClickListener listener) { this.onLeftButtonClickListener = listener; }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Recreated by the system without its setup (the host adds a fresh one): show nothing.
        if (configuration == null) return null;
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.setClickable(true);
        TypedValue background = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true)) {
            root.setBackgroundColor(background.data);
        }

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setGravity(Gravity.CENTER);
        titleView.setText(configuration.getTitle());
        root.addView(titleView);

        codeView = new TextView(context);
        codeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        codeView.setGravity(Gravity.CENTER);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        codeView.setPadding(0, padding, 0, padding);
        root.addView(codeView);
        showCode();

        GridLayout pad = new GridLayout(context);
        pad.setColumnCount(3);
        for (int i = 1; i <= 9; i++) pad.addView(digitButton(context, i));
        if (configuration.getLeftButton() != null) {
            Button left = new Button(context);
            left.setText(configuration.getLeftButton());
            left.setOnClickListener(v -> onLeftButtonClickListener.onClick(v));
            pad.addView(left);
        } else {
            pad.addView(new Space(context));
        }
        pad.addView(digitButton(context, 0));
        Button delete = new Button(context);
        delete.setText("\u232B");
        delete.setOnClickListener(v -> {
            if (code.length() > 0) code.deleteCharAt(code.length() - 1);
            showCode();
        });
        pad.addView(delete);
        root.addView(pad);
        return root;
    }

    private Button digitButton(Context context, int digit) {
        Button button = new Button(context);
        button.setText(String.valueOf(digit));
        button.setOnClickListener(v -> {
            if (code.length() >= configuration.getCodeLength()) return;
            code.append(digit);
            showCode();
            if (code.length() == configuration.getCodeLength()) onCodeComplete(code.toString());
        });
        return button;
    }

    /** One filled dot per entered digit, empty dots for the rest. */
    private void showCode() {
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < configuration.getCodeLength(); i++) dots.append(i < code.length() ? '\u25CF' : '\u25CB');
        codeView.setText(dots);
    }

    private void onCodeComplete(String entered) {
        if (configuration.getMode() == PFFLockScreenConfiguration.MODE_AUTH) {
            boolean matches;
            try {
                matches = PFSecurityManager.getInstance().getPinCodeHelper().checkPin(entered, encodedPinCode);
            } catch (Exception e) {
                matches = false;
            }
            if (matches) {
                loginListener.onCodeInputSuccessful();
            } else {
                showError(configuration.isClearCodeOnError());
                loginListener.onPinLoginFailed();
            }
            return;
        }
        if (configuration.isNewCodeValidation() && firstCode == null) {
            firstCode = entered;
            titleView.setText(configuration.getNewCodeValidationTitle());
            clearCode();
            return;
        }
        String encoded = null;
        if (firstCode == null || firstCode.equals(entered)) {
            try {
                encoded = PFSecurityManager.getInstance().getPinCodeHelper().encodePin(entered);
            } catch (Exception ignored) {
            }
        }
        if (encoded != null) {
            codeCreateListener.onCodeCreated(encoded);
            return;
        }
        // Confirmation differs (or the PIN could not be encoded): start over with the first entry.
        firstCode = null;
        titleView.setText(configuration.getTitle());
        showError(true);
        codeCreateListener.onNewCodeValidationFailed();
    }

    private void clearCode() {
        code.setLength(0);
        showCode();
    }

    private void showError(boolean clear) {
        if (clear) clearCode();
        if (configuration.isErrorVibration()) codeView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        if (configuration.isErrorAnimation()) {
            ObjectAnimator.ofFloat(codeView, "translationX", 0, 24, -24, 16, -16, 0).setDuration(300).start();
        }
    }
}
