package com.garrovik.garrovik.helper;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads and writes the EXIF data of image files given by "file://" or content Uris.
 */
public class ExifUtils {

    /**
     * Clockwise rotation that shows the image upright.
     */
    public static class ExifOrientation {
        public int rotationClockwise = 0;
    }

    /** Tags describing the pixels of the source file; a copy gets its own. */
    private static final List<String> PIXEL_TAGS = Arrays.asList(ExifInterface.TAG_IMAGE_WIDTH, ExifInterface.TAG_IMAGE_LENGTH,
            ExifInterface.TAG_PIXEL_X_DIMENSION, ExifInterface.TAG_PIXEL_Y_DIMENSION);

    private static List<String> allTags;

    /** The names of all tags ExifInterface knows, read from its TAG_ constants. */
    private static synchronized List<String> getAllTags() {
        if (allTags == null) {
            allTags = new ArrayList<>();
            for (Field field : ExifInterface.class.getFields()) {
                if (field.getName().startsWith("TAG_") && field.getType() == String.class && Modifier.isStatic(field.getModifiers())) {
                    try {
                        allTags.add((String) field.get(null));
                    } catch (IllegalAccessException e) {
                        GAT.SendExceptionEvent(e);
                    }
                }
            }
        }
        return allTags;
    }

    private static ExifInterface read(Context context, Uri uri) throws IOException {
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            if (inputStream == null) {
                throw new IOException("Cannot open " + uri);
            }
            return new ExifInterface(inputStream);
        }
    }

    /** Runs the changes on the file's EXIF data and writes them into the file. */
    private static void write(Context context, Uri uri, ExifEditor editor) throws IOException {
        if ("file".equals(uri.getScheme())) {
            ExifInterface exif = new ExifInterface(uri.getPath());
            editor.edit(exif);
            exif.saveAttributes();
            return;
        }
        try (ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "rw")) {
            if (parcelFileDescriptor == null) {
                throw new IOException("Cannot open " + uri);
            }
            ExifInterface exif = new ExifInterface(parcelFileDescriptor.getFileDescriptor());
            editor.edit(exif);
            exif.saveAttributes();
        }
    }

    private interface ExifEditor {
        void edit(ExifInterface exif);
    }

    public static boolean hasEXIF(Context context, Uri uri) {
        try {
            ExifInterface exif = read(context, uri);
            for (String tag : getAllTags()) {
                if (exif.hasAttribute(tag)) {
                    return true;
                }
            }
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
        return false;
    }

    /**
     * invertAxis counts the rotation the other way round, for an image whose axis is mirrored.
     * Unreadable files give 0.
     */
    public static ExifOrientation getRotationDegreeFromExif(Context context, Uri uri, boolean invertAxis) {
        ExifOrientation orientation = new ExifOrientation();
        try {
            int rotation = read(context, uri).getRotationDegrees();
            orientation.rotationClockwise = invertAxis ? (360 - rotation) % 360 : rotation;
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
        return orientation;
    }

    /** Date taken in ms since the epoch; 0 when the file has none. */
    public static long getMediaDateTakenFromEXIF(Context context, Uri uri) throws IOException {
        Long dateTaken = read(context, uri).getDateTimeOriginal();
        return (dateTaken == null) ? 0 : dateTaken;
    }

    /** trim drops the blanks and NUL characters around the comment. Null when there is none. */
    public static String getExifUserComment(Context context, Uri uri, boolean trim) {
        try {
            String comment = read(context, uri).getAttribute(ExifInterface.TAG_USER_COMMENT);
            if (comment != null && trim) {
                comment = comment.replaceAll("^[\\s\\u0000]+|[\\s\\u0000]+$", "");
            }
            return comment;
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
        return null;
    }

    public static boolean setExifUserComment(Context context, Uri uri, String comment) {
        try {
            write(context, uri, exif -> exif.setAttribute(ExifInterface.TAG_USER_COMMENT, comment));
            return true;
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
        return false;
    }

    public static void setExifGeolocation(Context context, Uri uri, double latitude, double longitude) {
        try {
            write(context, uri, exif -> exif.setLatLong(latitude, longitude));
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
    }

    public static void copyExifDataToAnotherUriWithOrientation(Context context, Uri sourceUri, Uri targetUri) {
        copyExifData(context, sourceUri, targetUri, true);
    }

    /** For targets whose pixels are already turned upright: their own orientation is kept. */
    public static void copyExifDataToAnotherUriWithoutOrientation(Context context, Uri sourceUri, Uri targetUri) {
        copyExifData(context, sourceUri, targetUri, false);
    }

    private static void copyExifData(Context context, Uri sourceUri, Uri targetUri, boolean withOrientation) {
        try {
            ExifInterface source = read(context, sourceUri);
            write(context, targetUri, target -> {
                for (String tag : getAllTags()) {
                    String value = source.getAttribute(tag);
                    if (value != null && !PIXEL_TAGS.contains(tag) && (withOrientation || !ExifInterface.TAG_ORIENTATION.equals(tag))) {
                        target.setAttribute(tag, value);
                    }
                }
            });
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
    }
}
