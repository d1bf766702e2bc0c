// Stand-in for ML Kit's TextRecognizer (ML Kit ships native code that cannot run here): it has no recognition model.
package com.google.mlkit.vision.text;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

public class TextRecognizer {
    TextRecognizer() {
    }

    /** Without a model no text is found: the task succeeds with an empty text. */
    @NonNull
    public Task<Text> process(@NonNull InputImage image) {
        return Tasks.forResult(new Text(""));
    }
}
