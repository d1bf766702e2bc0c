/*
 * Wraps the ZXing IntentIntegrator: one method starts a scan for all barcode formats with the rear
 * camera, unlocked orientation and no beep, and the other turns the activity result into the
 * scanned text.
 */
package com.garrovik.garrovik.imageprocessing;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.garrovik.garrovik.helper.GAT;

public class ImageScannerHelper {

    /** starts the barcode scanner; the result is delivered to onActivityResult() of the activity */
    public static void StartBarcodeScanner(Activity activity, String promptText) {
        IntentIntegrator integrator = new IntentIntegrator(activity);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);

        integrator.setCameraId(0);  // zero is the rear facing camera
        integrator.setOrientationLocked(false);

        integrator.setBeepEnabled(false);
        integrator.setPrompt(promptText);
        integrator.initiateScan();
    }

    /** to be called from onActivityResult */
    public static String GetBarcodeScannerResultAsString(Activity activity, int requestCode, int resultCode,  Intent Data) {
        String contents = null;
        try  {
            // Yields null for request codes that are not the scanner's and null contents when the
            // scan was cancelled; any exception is reported and null is returned.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, Data);
            if(result != null) {
                contents = result.getContents();
            }
        } catch(Exception e) {
            GAT.SendExceptionEvent(e);
        }
        return contents;
    }
}
