// Stand-in for ML Kit's Text (ML Kit ships native code that cannot run here): the recognized text.
package com.google.mlkit.vision.text;

import androidx.annotation.NonNull;

public class Text {
    private final String text;

    Text(String text) {
        this.text = text;
    }

    @NonNull
    public String getText() {
        return text;
    }
}
