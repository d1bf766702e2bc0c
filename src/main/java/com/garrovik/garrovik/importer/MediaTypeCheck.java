/*
 * Checks whether Uris shared through an Intent point to media. The fast check relies on
 * MediaTypeHelper's type guess; the slow check decodes image bounds from the file path.
 * FilterSingle reads one EXTRA_STREAM Uri and runs the chosen check on it, then returns the same
 * intent. FilterMultiple runs the check on each Uri in the EXTRA_STREAM list and writes all of
 * them back, in their original order, as a new list.
 */
package com.garrovik.garrovik.importer;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.garrovik.garrovik.helper.GAT;

import java.util.ArrayList;

public class MediaTypeCheck {

    private static String[] ext = new String[] {".jpg", ".jpeg", ".png", ".tga", ".mp4", ".mpeg", ".3gp"};

    /**
     * Any nonzero result from GuessFileType counts as media; a null Uri gives false.
     */
    private static boolean FastCheck(Uri u) {
        if(u == null) return false;
        if(MediaTypeHelper.GuessFileType(u) != 0)
            return true;

        return false;
    }

    /**
     * Only images pass this check. inJustDecodeBounds makes the decoder read the header dimensions
     * without allocating pixels, and outWidth and outHeight stay at -1 when the file cannot be
     * decoded.
     */
    private static boolean SlowCheck(final Uri u) {
        try {
            try {
                final String path = u.getPath();

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);

                if (options.outWidth != -1 && options.outHeight != -1) {
                    // This is a proper image
                    return true;
                }
                else {
                    // inJustDecodeBounds set to true and invalid image read
                    return false;
                }
            } catch (Exception e) {
                // A null Uri throws NullPointerException at getPath and ends up here, reported
                // with a null context before returning false.
                GAT.SendExceptionEvent(null, e);
            }

        } catch (Throwable t) { }
        return false;
    }

    public static Intent FilterSingle(Intent intent, boolean FastCheck) {
        Uri u = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);

        if (FastCheck) {
            MediaTypeCheck.FastCheck(u);
        }else {
            MediaTypeCheck.SlowCheck(u);
        }

        return intent;
    }

    public static Intent FilterMultiple(Intent intent, boolean FastCheck) {
        ArrayList<Uri> u = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        ArrayList<Uri> MediaUris = new ArrayList<>();

        // If the intent has no EXTRA_STREAM list, u is null and size() throws.
        int len = u.size();
        for(int i = 0; i < len; i++) {
            Uri UriObj = u.get(i);
                if (FastCheck) {
                    MediaTypeCheck.FastCheck(UriObj);
                }
                else {
                    MediaTypeCheck.SlowCheck(UriObj);
                }

                MediaUris.add(UriObj);
        }

        // Replaces the original extra with the rebuilt ArrayList<Uri>, so callers read it back
        // with getParcelableArrayListExtra.
        intent.putExtra(Intent.EXTRA_STREAM, MediaUris);
        return intent;
    }
}
