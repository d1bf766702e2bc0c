// Stand-in for ML Kit's InputImage (ML Kit ships native code that cannot run here): an image read from a URI.
package com.google.mlkit.vision.common;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

public class InputImage {
    private InputImage() {
    }

    /** Checks that the URI holds an image; one that cannot be opened or decoded as an image throws IOException. */
    @NonNull
    public static InputImage fromFilePath(@NonNull Context context, @NonNull Uri imageUri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(imageUri)) {
            if (in == null)
                throw new IOException("Cannot open " + imageUri);
            BitmapFactory.decodeStream(in, null, options);
        }
        if (options.outWidth <= 0 || options.outHeight <= 0)
            throw new IOException("Not an image: " + imageUri);
        return new InputImage();
    }
}
