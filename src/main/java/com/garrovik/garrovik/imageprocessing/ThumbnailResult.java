/*
 * Holds the outcome of thumbnail creation (the bitmap, which source made it and which
 * normalizations were already applied) and writes the bitmap out as JPEG. saveTo records the
 * destination in thumbnailUri only after compress and flush both succeed, and stores any open or
 * write failure in saveToException instead of throwing.
 */
package com.garrovik.garrovik.imageprocessing;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.Utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class ThumbnailResult extends ProcessingResult {

    public Bitmap thumbnailBitmap;
    public Uri thumbnailUri;
    public boolean lowQuality;
    public String source;
    /**
     * Set by each source getter; createThumbnail crops when cropped is false and rotates when
     * orientedProperly is false.
     */
    public boolean cropped;
    public boolean orientedProperly;
    public int rotation;
    public Exception saveToException;

    public ThumbnailResult() {
        super();
        thumbnailBitmap = null;
        thumbnailUri = null;
        lowQuality = false;
        source = null;
        cropped = false;
        orientedProperly = false;
        rotation = 0;
        saveToException = null;
    }

    /**
     * Returns null when there is no bitmap or the temp file cannot be made. Otherwise it returns
     * the temp Uri even if writing failed, so callers check thumbnailUri or saveToException to
     * learn whether the JPEG landed.
     */
    public Uri saveToTempFile(Context context, int downscaleFactorCode) {
        Uri tempFileUri = null;
        if (thumbnailBitmap != null) {
            try {
                File tempFile = Utils.createTempImageFile(context);
                String path = Utils.PathWithFileContentProviderIfNone(tempFile.getPath());
                tempFileUri = Uri.parse(path);
            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
                tempFileUri = null;
            }
            if (tempFileUri != null) {
                saveTo(context, tempFileUri, downscaleFactorCode);
            }
        }
        return tempFileUri;
    }

    public void saveTo(Context context, Uri thumbnailFileUri) {
        // A code of -1 skips the mapping in the overload below and saves at quality 100.
        saveTo(context, thumbnailFileUri, -1);
    }

    public void saveTo(Context context, Uri thumbnailFileUri, int downscaleFactorCode) {
        if (thumbnailBitmap == null) {
            return;
        }
        if (thumbnailFileUri == null) {
            return;
        }
        OutputStream oStream = null;
        try {
            // Mode "wt" truncates an existing file, so a shorter JPEG leaves no stale bytes from
            // an earlier, larger one.
            oStream = context.getContentResolver().openOutputStream(thumbnailFileUri, "wt");
        } catch (Exception e) {
            saveToException = e;
        }
        if (oStream != null) {
            try {
                int compressionQuality = 100;
                if (downscaleFactorCode >= 0) {
                    compressionQuality = BitmapUtils.mapDownscaleFactorCodeToJpegCompressionQualityFactorForThumbnails(downscaleFactorCode);
                }
                // compress returns false without throwing, so it is turned into an exception to
                // reach saveToException and keep thumbnailUri unset.
                if (!thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, compressionQuality, oStream)) {
                    throw new IOException("JPEG compression did not complete");
                }
                oStream.flush();
                thumbnailUri = thumbnailFileUri;
            } catch (Exception eWrite) {
                saveToException = eWrite;
            } finally {
                try {
                    if (oStream != null) {
                        oStream.close();
                    }
                } catch (Exception eClose) {
                    GAT.SendExceptionEvent(eClose);
                }
            }
        }
    }

    /**
     * Frees the pixel memory and drops the reference; because saveTo returns early on a null
     * bitmap, a later save is a no-op rather than a write of recycled pixels.
     */
    public void recycle() {
        if (thumbnailBitmap != null) {
            try {
                thumbnailBitmap.recycle();
            } catch (Exception e) {
                //ignore
            }
        }
        thumbnailBitmap = null;
    }

}
