/*
 * Text recognition result whose toString gives the full recognized string, or an empty string when
 * no text was produced.
 */
package com.garrovik.garrovik.imageprocessing;

import com.google.mlkit.vision.text.Text;

public class TextRecognizerResult extends ProcessingResult {

    public Text text;

    public TextRecognizerResult() {
        super();
        this.text = null;
    }

    @Override
    public String toString()
    {
        if (this.text == null)
            return "";
        return this.text.getText();
    }
}
