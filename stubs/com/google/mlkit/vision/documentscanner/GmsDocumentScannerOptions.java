// Stand-in for ML Kit's document scanner options (the scanner is not on the registry).
package com.google.mlkit.vision.documentscanner;

import androidx.annotation.NonNull;

public class GmsDocumentScannerOptions {
    public static final int RESULT_FORMAT_JPEG = 101;

    /**
     * Keeps one format; ML Kit's setter also takes further formats as varargs.
     */
    final int resultFormat;

    private GmsDocumentScannerOptions(int resultFormat) {
        this.resultFormat = resultFormat;
    }

    public static class Builder {
        private int resultFormat = RESULT_FORMAT_JPEG;

        @NonNull
        public Builder setResultFormats(int resultFormat) {
            this.resultFormat = resultFormat;
            return this;
        }

        @NonNull
        public GmsDocumentScannerOptions build() {
            return new GmsDocumentScannerOptions(resultFormat);
        }
    }
}
