/*
 * Wraps the ZXing IntentIntegrator. StartBarcodeScanner launches a scan that accepts all barcode
 * formats. The caller later passes its activity result to GetBarcodeScannerResultAsString to read
 * the scanned text.
 */
package com.garrovik.garrovik.helper;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.garrovik.garrovik.utils.GAT;

public class ImageScannerHelper {

    public static void StartBarcodeScanner(Activity activity, String prompt){
        IntentIntegrator intentIntegrator = new IntentIntegrator(activity);
        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        // Camera 0 is requested, rotation is left free and the beep is turned off.
        intentIntegrator.setCameraId(0);
        intentIntegrator.setOrientationLocked(false);
        intentIntegrator.setBeepEnabled(false);
        intentIntegrator.setPrompt(prompt);
        intentIntegrator.initiateScan();
    }
    public static String GetBarcodeScannerResultAsString(Activity activity, int requestCode, int resultCode, Intent data){
        // Stays null when the request code is not a scan result, when the scan gave no contents,
        // or when parsing throws. A thrown exception is only logged.
        String result = null;
        try {
            IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if(intentResult != null) {
                result = intentResult.getContents();
            }
        }
        catch (Exception ex){
            GAT.SendExceptionEvent(ex);
        }
        return result;
    }
}
