// Stand-in for PFLockScreen's lock screen configuration (library not served by the registry).
package com.beautycoder.pflockscreen;

import android.content.Context;

public class PFFLockScreenConfiguration {
    public static final int MODE_CREATE = 0;
    public static final int MODE_AUTH = 1;

    private final String title;
    private final String newCodeValidationTitle;
    private final String leftButton;
    private final int codeLength;
    private final boolean newCodeValidation;
    private final boolean clearCodeOnError;
    private final boolean errorVibration;
    private final boolean errorAnimation;
    private final int mode;

    private PFFLockScreenConfiguration(Builder b) {
        title = b.title;
        newCodeValidationTitle = b.newCodeValidationTitle;
        leftButton = b.leftButton;
        codeLength = b.codeLength;
        newCodeValidation = b.newCodeValidation;
        clearCodeOnError = b.clearCodeOnError;
        errorVibration = b.errorVibration;
        errorAnimation = b.errorAnimation;
        mode = b.mode;
    }

    public String getTitle() { return title; }
    public String getNewCodeValidationTitle() { return newCodeValidationTitle; }
    public String getLeftButton() { return leftButton; }
    public int getCodeLength() { return codeLength; }
    public boolean isNewCodeValidation() { return newCodeValidation; }
    public boolean isClearCodeOnError() { return clearCodeOnError; }
    public boolean isErrorVibration() { return errorVibration; }
    public boolean isErrorAnimation() { return errorAnimation; }
    public int getMode() { return mode; }

    public static class Builder {
        private String title = "";
        private String newCodeValidationTitle = "";
        private String leftButton;
        private int codeLength = 4;
        private boolean newCodeValidation;
        private boolean clearCodeOnError;
        private boolean errorVibration;
        private boolean errorAnimation;
        private int mode = MODE_AUTH;

        public Builder(Context context) {
        }

        public Builder setTitle(String title) { this.title = title; return this; }
        public Builder setCodeLength(int codeLength) { this.codeLength = codeLength; return this; }
        public Builder setNewCodeValidation(boolean newCodeValidation) { this.newCodeValidation = newCodeValidation; return this; }
        public Builder setNewCodeValidationTitle(String newCodeValidationTitle) { this.newCodeValidationTitle = newCodeValidationTitle; return this; }
        public Builder setClearCodeOnError(boolean clearCodeOnError) { this.clearCodeOnError = clearCodeOnError; return this; }
        public Builder setErrorVibration(boolean errorVibration) { this.errorVibration = errorVibration; return this; }
        public Builder setErrorAnimation(boolean errorAnimation) { this.errorAnimation = errorAnimation; return this; }
        /** Fingerprint login is not offered by this stand-in; the PIN pad is always used. */
        public Builder setUseFingerprint(boolean useFingerprint) { return this; }
        public Builder setLeftButton(String leftButton) { this.leftButton = leftButton; return this; }
        public Builder setMode(int mode) { this.mode = mode; return this; }

        public PFFLockScreenConfiguration build() { return new PFFLockScreenConfiguration(this); }
    }
}
