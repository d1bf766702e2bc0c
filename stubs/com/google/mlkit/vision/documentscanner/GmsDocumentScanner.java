// Stand-in for ML Kit's GmsDocumentScanner (the scanner is not on the registry): its scan screen is DocumentScannerActivity.
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GmsDocumentScanner {
    GmsDocumentScanner() {
    }

    @NonNull
    public Task<IntentSender> getStartScanIntent(@NonNull Activity activity) {
        Intent intent = new Intent(activity, DocumentScannerActivity.class);
        return Tasks.forResult(PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE).getIntentSender());
    }
}
