// Stand-in for ML Kit's Latin TextRecognizerOptions (ML Kit ships native code that cannot run here).
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {
    }
}
