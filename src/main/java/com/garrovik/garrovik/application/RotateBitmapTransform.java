/*
 * Glide tells transformations apart by equals and hashCode in its memory cache and by
 * updateDiskCacheKey on disk, and all three here depend only on the class ID and degrees. Two
 * instances with the same angle therefore share cached results, while different angles are cached
 * separately.
 */
package com.garrovik.garrovik.application;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Glide transformation that turns the loaded bitmap clockwise by the given degrees.
 */
public class RotateBitmapTransform extends BitmapTransformation {
    private static final String ID = "com.garrovik.garrovik.application.RotateBitmapTransform";
    private static final byte[] ID_BYTES = ID.getBytes(StandardCharsets.UTF_8);

    private final int degrees;

    public RotateBitmapTransform(int degrees) {
        this.degrees = degrees;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // The pool and the requested output size are not used, so the result's size follows from
        // the rotation alone.
        return TransformationUtils.rotateImage(toTransform, degrees);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RotateBitmapTransform && ((RotateBitmapTransform) o).degrees == degrees;
    }

    @Override
    public int hashCode() {
        // This stays consistent with equals, since equal degrees give equal hashes; for example,
        // 90 gives ID.hashCode() + 90.
        return ID.hashCode() + degrees;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        // The angle is appended as four big-endian bytes after the ID, so 90 adds 00 00 00 5A and
        // any other angle gives a different disk key.
        messageDigest.update(ByteBuffer.allocate(4).putInt(degrees).array());
    }
}
