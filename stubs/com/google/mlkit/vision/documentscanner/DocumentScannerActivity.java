// Stand-in for ML Kit's document scan screen (the scanner is not on the registry): with no scanner it ends at once, cancelled, with no pages.
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.os.Bundle;

public class DocumentScannerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
