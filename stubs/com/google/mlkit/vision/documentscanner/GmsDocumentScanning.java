// Stand-in for ML Kit's GmsDocumentScanning (the scanner is not on the registry).
package com.google.mlkit.vision.documentscanner;

import androidx.annotation.NonNull;

public final class GmsDocumentScanning {
    private GmsDocumentScanning() {
    }

    @NonNull
    public static GmsDocumentScanner getClient(@NonNull GmsDocumentScannerOptions options) {
        return new GmsDocumentScanner();
    }
}
