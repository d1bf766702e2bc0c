/*
 * Wraps one ML Kit scanner client, set up in the constructor for JPEG output. launchScan asks the
 * client for the start intent and passes it to the activity's launcher. If no intent is returned,
 * the failure is only reported as an exception event and nothing opens.
 */
package com.garrovik.garrovik.helper;

import android.app.Activity;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;

import com.google.mlkit.vision.documentscanner.GmsDocumentScanner;
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning;

/**
 * Starts the ML Kit document scanner for the activity. The scanned pages come back as JPEG images
 * through the activity's launcher, which reads them with GmsDocumentScanningResult.
 */
public class DocumentScannerHelper {

    private final Activity activity;
    private final ActivityResultLauncher<IntentSenderRequest> scannerLauncher;
    private final GmsDocumentScanner scanner;

    public DocumentScannerHelper(Activity activity, ActivityResultLauncher<IntentSenderRequest> scannerLauncher) {
        this.activity = activity;
        this.scannerLauncher = scannerLauncher;
        // Created once and reused for every scan.
        this.scanner = GmsDocumentScanning.getClient(new GmsDocumentScannerOptions.Builder()
                .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
                .build());
    }

    public void launchScan() {
        // Asynchronous: the launcher runs later, only in the success listener.
        scanner.getStartScanIntent(activity)
                .addOnSuccessListener(intentSender -> scannerLauncher.launch(new IntentSenderRequest.Builder(intentSender).build()))
                .addOnFailureListener(GAT::SendExceptionEvent);
    }
}
