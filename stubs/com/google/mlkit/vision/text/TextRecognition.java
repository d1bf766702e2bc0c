// Stand-in for ML Kit's TextRecognition (ML Kit ships native code that cannot run here).
package com.google.mlkit.vision.text;

import androidx.annotation.NonNull;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public final class TextRecognition {
    private TextRecognition() {
    }

    @NonNull
    public static TextRecognizer getClient(@NonNull TextRecognizerOptions options) {
        return new TextRecognizer();
    }
}
