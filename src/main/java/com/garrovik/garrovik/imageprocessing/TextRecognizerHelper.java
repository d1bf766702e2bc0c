/*
 * Runs ML Kit Latin text recognition on a media item's image and stores any non-empty text both in
 * the item and through the current UFS location. recognizeAndSetTextInMediaItem gets the read URI
 * and passes it to recognizeTextInImage, which loads the image and waits synchronously for the
 * shared recognizer.
 */
package com.garrovik.garrovik.imageprocessing;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.ufs.api.SetMediaItemRecognizedTextIF;
import com.garrovik.garrovik.ufs.location.MediaItem;
import com.garrovik.garrovik.ufs.location.UFS;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

public class TextRecognizerHelper {

    /**
     * A single client with default options is created when the class loads, and every call shares
     * it.
     */
    private static final TextRecognizer textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);

    public static TextRecognizerResult recognizeAndSetTextInMediaItem(Context context, MediaItem mediaItem)
    {
        TextRecognizerResult result = new TextRecognizerResult();
        if (context == null || mediaItem == null)
            return result;
        try {
            // If the location returns a null URI, the result keeps its default success false and
            // nothing is stored.
            result = recognizeTextInImage(context, UFS.currentLocation().apiFetchReadAccessUriOfMediaFileForAnalyzingEditingSharingExporting(context, mediaItem));
            // result.toString() is the full recognized text. An empty string means nothing was
            // found, and it is not saved.
            if (result.success && result.text != null && !result.toString().isEmpty()) {
                mediaItem.setRecognizedText(result.toString());
                UFS.currentLocation().apiActionSetMediaItemRecognizedText(context, new SetMediaItemRecognizedTextIF(mediaItem.getId(), mediaItem.getParentId(), result.toString()));
            }
        }
        catch (Exception ex){
            GAT.SendExceptionEvent(ex);
            result.success = false;
        }
        return result;
    }

    public static TextRecognizerResult recognizeTextInImage(Context context, Uri imageUri)
    {
        TextRecognizerResult result = new TextRecognizerResult();
        if (context == null || imageUri == null)
            return result;
        InputImage inputImage = null;
        try {
            inputImage = InputImage.fromFilePath(context, imageUri);
        }
        catch (IOException | IllegalArgumentException | IllegalStateException ex){
        }
        catch (Exception ex){
            GAT.SendExceptionEvent(ex);
        }
        if (inputImage != null) {
            try {
                // Tasks.await blocks the calling thread until recognition completes. A failed task
                // surfaces as ExecutionException, which is ignored and leaves success false.
                result.text = Tasks.await(textRecognizer.process(inputImage));
                result.success = true;
            }
            catch (ExecutionException ex) {
            }
            catch (Exception ex) {
                // Failures whose message mentions the input width and height are not reported; all
                // other exceptions are.
                if (!ex.toString().contains("InputImage width and height"))
                    GAT.SendExceptionEvent(ex);
            }
        }
        return result;
    }
}
