package com.garrovik.garrovik.imageprocessing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.garrovik.garrovik.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Bitmap transforms, the date/time stamp overlay, and lookup tables keyed by a downscale factor
 * code from 0 to 4. Every table maps unknown codes to the code 0 value.
 */
public class BitmapUtils {

    /**
     * Returns a {@link Matrix} with the necessary mirroring/rotation applied.
     *
     * @param bitmapWidth       The width of the bitmap to be transformed
     * @param bitmapHeight      The height of the bitmap to be transformed
     * @param rotationDegrees   Degrees to rotate around the origin
     * @param xMirroring        true if mirroring around the x axis should be applied
     * @param yMirroring        true if mirroring around the y axis should be applied
     * @return                  a corresponding matrix
     */
    public static Matrix createMatrixForRotationAndMirroring(float bitmapWidth, float bitmapHeight, int rotationDegrees, boolean xMirroring, boolean yMirroring) {
        Matrix matrix = new Matrix();
        if (rotationDegrees != 0) {
            // Rotation is applied first and mirroring after it (postScale), so the mirroring flips
            // the already rotated image.
            matrix.preRotate(rotationDegrees);
        }
        if (xMirroring || yMirroring) {
            // The pivot is the centre of the unrotated bitmap. Bitmap.createBitmap places the
            // transformed result by its bounds, so the pivot does not crop the output.
            float midWidth = bitmapWidth / 2;
            float midHeight = bitmapHeight / 2;
            // xMirroring negates x, flipping left to right; yMirroring flips top to bottom.
            matrix.postScale(xMirroring ? -1f : 1f, yMirroring ? -1f : 1f, midWidth, midHeight);
        }
        return matrix;
    }

    /**
     * rotation and mirroring of the bitmap done in one step
     * @param inputBitmap                   The bitmap to be transformed
     * @param rotationDegreesModulo360      Degrees to rotate around the origin
     * @param xMirroring                    true if mirroring around the x axis should be applied
     * @param yMirroring                    true if mirroring around the y axis should be applied
     * @param alsoExecuteIfNoActionIsNeeded true if the copy returned when no rotation and mirroring actions are needed should be mutable
     * @return a copy of the input bitmap if no rotation and mirroring actions are needed, a corresponding new bitmap otherwise (mutable means it could be drawn upon)
     */
    public static Bitmap createMirroredBitmap(Bitmap inputBitmap, int rotationDegreesModulo360, boolean xMirroring, boolean yMirroring, boolean alsoExecuteIfNoActionIsNeeded) {
        if(inputBitmap == null) return null;
        if (rotationDegreesModulo360 == 0 && xMirroring == false && yMirroring == false) {
            // Even with nothing to do, a copy is returned, so the result is never the input
            // object. copy() gives null for configs it cannot copy.
            return inputBitmap.copy(inputBitmap.getConfig(), alsoExecuteIfNoActionIsNeeded);
        }

        int inWidth = inputBitmap.getWidth();
        int inHeight = inputBitmap.getHeight();
        Matrix rotationAndMirroringMatrix = createMatrixForRotationAndMirroring(inWidth, inHeight, rotationDegreesModulo360, xMirroring, yMirroring);
        // alsoExecuteIfNoActionIsNeeded is not used on this path. filter=true smooths pixels for
        // rotations that are not multiples of 90.
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap, 0, 0, inWidth, inHeight, rotationAndMirroringMatrix, true);

        return outputBitmap;
    }

    public static Bitmap createBitmapWithDateAndTimeStamp(Bitmap inputBitmap, int rotationDegreesModulo360, final Date date) {
        return createBitmapWithDateAndTimeStamp(inputBitmap, rotationDegreesModulo360, date, false, false, 1);
    }

    /**
     * rotation and mirroring and drawing the date / timestamp on the bitmap done in one step
     * @param inputBitmap                   The bitmap to be transformed
     * @param rotationDegreesModulo360      Degrees to rotate around the origin
     * @param zoomFactor                    factor by which to zoom into the bitmap (time and date stamp will thereby be zoomed)
     * @param xMirroring                    true if mirroring around the x axis should be applied
     * @param yMirroring                    true if mirroring around the y axis should be applied
     * @return a new mutable bitmap with the date/timestamp drawn on it (mutable means it could be drawn upon), or null
     */
    public static Bitmap createBitmapWithDateAndTimeStamp(Bitmap inputBitmap, int rotationDegreesModulo360, final Date date, boolean xMirroring, boolean yMirroring, float zoomFactor) {
        if(inputBitmap == null) return null;
        // A zero zoom would divide by zero in the margin computation below, so it is treated as 1.
        if(zoomFactor == 0) zoomFactor = 1;
        Bitmap inputBitmap2;
        if (rotationDegreesModulo360 == 0 && xMirroring == false && yMirroring == false) {
            inputBitmap2 = inputBitmap.copy(inputBitmap.getConfig(), true); // in this case we do return a new bitmap to make sure the returned bitmap is mutable, this is needed for further processing, like drawing the date/timestamp on it
        } else {
            inputBitmap2 = createMirroredBitmap(inputBitmap, rotationDegreesModulo360, xMirroring, yMirroring, true); // the input image should not be modified, so we will always return a new bitmap
        }
        if(inputBitmap2 == null) return null;
        int inWidth = inputBitmap2.getWidth();
        int inHeight = inputBitmap2.getHeight();

        float scaledZoomFactor;
        // Large zooms are halved for sizing, and halved values up to 1.1 snap to 1: zoom 2 or 2.2
        // gives 1, zoom 4 gives 2, zoom 20 gives 10. Zooms at or below 1, and bitmaps at most 100
        // px wide, keep the raw zoom.
        if (zoomFactor > 1 && inWidth > 100) {
            scaledZoomFactor = zoomFactor / 2;
            if (scaledZoomFactor <= 1.1f) scaledZoomFactor = 1;
        } else {
            scaledZoomFactor = zoomFactor;
        }
        // The square root damps growth and the result is never below 1: scaled zoom 4 gives 2,
        // while 1.2 gives about 1.095 and snaps to 1.
        float textScalingFactor = (float)Math.sqrt(scaledZoomFactor);
        textScalingFactor = textScalingFactor > 1.1f ? textScalingFactor : 1;

        // sdf only sizes the text, which is measured below. sdf2 is the string actually drawn, so
        // the font size follows the month-first text in every locale.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm aa");
        // Above scaled zoom 8 a shorter string is used: date only when the bitmap is taller than
        // wide, otherwise a short-year date with time.
        if(scaledZoomFactor > 8) {
            if(inWidth < inHeight)
                sdf = new SimpleDateFormat("MM/dd/yy");
            else
                sdf = new SimpleDateFormat( "MM/dd/yy hh:mm aa" );
        }
        SimpleDateFormat sdf2;
        Locale locale = Locale.getDefault();
        // Only the exact tags "en" and "en-US" get month-first order. Other English tags such as
        // "en-GB" fall to the day-first branch.
        if (locale.toLanguageTag().equals(Locale.ENGLISH.toLanguageTag()) || locale.toLanguageTag().equals(Locale.US.toLanguageTag())) {
            // English locales: MM/dd/yyyy hh:mm aa, short: MM/dd/yy hh:mm aa, MM/dd/yy
            sdf2 = new SimpleDateFormat( "MM/dd/yyyy hh:mm aa" );
            if(scaledZoomFactor > 8) {
                if(inWidth < inHeight)
                    sdf2 = new SimpleDateFormat("MM/dd/yy");
                else
                    sdf2 = new SimpleDateFormat( "MM/dd/yy hh:mm aa" );
            }
        } else {
            // Other locales: dd.MM.yyyy HH:mm, short: dd.MM.yy HH:mm, dd.MM.yy
            sdf2 = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            if(scaledZoomFactor > 8) {
                if(inWidth < inHeight)
                    sdf2 = new SimpleDateFormat("dd.MM.yy");
                else
                    sdf2 = new SimpleDateFormat("dd.MM.yy HH:mm");
            }
        }
        // Both strings show the UTC fields of the date, not the device's local time.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
        String currentDateTimeString1 = sdf.format(date);
        String currentDateTimeString2 = sdf2.format(date);

        // now we will draw the date/timestamp on the output bitmap
        {
            Paint strokePaint = new Paint();
            strokePaint.setColor(Color.WHITE);
            strokePaint.setStyle(Paint.Style.FILL);
            float strokeBlurWidth = 1.6f;
            float strokeBlurDx = 1.5f;
            float strokeBlurDy = 1.3f;
            if(scaledZoomFactor != 1) {
                // Shadow radius and offsets shrink with the scaled zoom; at scaled zoom 8 they are
                // 0.2, 0.1875 and 0.1625.
                strokeBlurWidth = strokeBlurWidth / scaledZoomFactor;
                strokeBlurDx = strokeBlurDx / scaledZoomFactor;
                strokeBlurDy = strokeBlurDy / scaledZoomFactor;
            }
            // Past about scaled zoom 10 these values fall under 0.15 and no shadow is drawn (1.6 /
            // 11 ≈ 0.145).
            if(strokeBlurWidth > 0.15f && (strokeBlurDx >= 0.15f || strokeBlurDy >= 0.15f) )
                strokePaint.setShadowLayer(strokeBlurWidth, strokeBlurDx, strokeBlurDy, Color.BLACK);
            // This size is only a base for measuring. Text width grows linearly with size, so the
            // size set below makes the sdf string span inWidth * maxTextWidth pixels whatever this
            // base is.
            float textSize = 80;
            if(scaledZoomFactor != 1) {
                    textSize = textSize / scaledZoomFactor;
            }
            strokePaint.setTextSize(textSize);

            // Set maximum width to around 35 percent of the bitmap
            float maxTextWidth = 0.35f;
            float textWidthScalingFactor = 1f;
            if(scaledZoomFactor != 1) {
                // Example: scaled zoom 4 on a landscape bitmap gives 2 / 1.35 ≈ 1.48, so the text
                // may span about 52% of the width. A scaled zoom below 1 gives 1 / 1.35 and
                // shrinks the text to about 26%.
                textWidthScalingFactor = textScalingFactor / (inWidth < inHeight ? 1.2f : 1.35f);
                maxTextWidth = textWidthScalingFactor * maxTextWidth;
                if(maxTextWidth > 1f) maxTextWidth = 1f;
            }
            float textwidth = strokePaint.measureText(currentDateTimeString1); // width of the text with the default font size
            // Guards the division for an empty or zero-width string; the base size is then kept.
            if(textwidth > 0) {
                float desiredTextSize = ((inputBitmap2.getWidth()) * maxTextWidth) / textwidth;

                strokePaint.setTextSize(desiredTextSize * textSize);
            }
            // Measured after the final size is set, so the drawn string can be right-aligned
            // exactly.
            float textwidth2 = strokePaint.measureText(currentDateTimeString2);

            Canvas canvas = new Canvas(inputBitmap2);
            // The margin runs from the right edge to the text end and from the bottom edge to the
            // text baseline, so descenders reach into it. Both draw coordinates are clamped to at
            // least 1.
            float margin = 70;
            // Uses the raw zoom, not the scaled one. For example, zoom 4 on a landscape bitmap
            // gives scaled 2, factor √2 / 1.35 ≈ 1.05, and a margin of 70 / 4.19 ≈ 16.7 px.
            if(scaledZoomFactor != 1 || zoomFactor != 1) {
                margin = margin / (zoomFactor * textWidthScalingFactor);
            }
            // bottom right corner
            canvas.drawText(currentDateTimeString2, Math.max((inputBitmap2.getWidth()-margin-textwidth2), 1), Math.max((inputBitmap2.getHeight()-margin), 1),
                    strokePaint);
        }
        return inputBitmap2;
    }

    /**
     * factor must be above 0. Each side is divided and rounded, so 4000x3000 by 4 gives 1000x750;
     * a side rounding to 0 makes createScaledBitmap throw.
     */
    public static Bitmap downscaleBitmap(Bitmap src, float factor) {
        return Bitmap.createScaledBitmap(src, Math.round(src.getWidth()/factor), Math.round(src.getHeight()/factor), true);
    }

    /**
     * Code 0 maps to downscale factor 0, meaning no reduction below screen resolution.
     */
    public static int downscaleFactorCodeForWhichToReduceToScreenSize() {
        return 0;
    }
    public static int downscaleFactorCodeFromWhichOnToDownscaleTemporaryThumbnail() {
        return 2;
    }
    /**
     * The returned value is a divisor for downscaleBitmap, except 0, which marks the
     * screen-resolution mode. Codes 2 to 4 share factor 4.
     */
    public static int mapDownscaleFactorCodeToDownscaleFactor(int code) {
        switch(code) {
            case 0:
                return 0; // 0: Avoid reducing below screen resolution
            case 1:
                return 2;
            case 2:
            case 3:
            case 4:
                return 4;
            default:
                return 0;
        }
    }
    /**
     * The cases are out of numeric order, but the percentage still rises with the code: 75, 90,
     * 93, 95, 96.
     */
    public static int mapDownscaleFactorCodeToVideoCompressionPercentage(int code) {
        switch(code) {
            case 0:
                return 75;
            case 4:
                return 96;
            case 1:
                return 90;
            case 2:
                return 93;
            case 3:
                return 95;
            default:
                return 75;
        }
    }
    /**
     * Quality does not fall steadily with the code: codes 0 and 2 both give 90, and codes 1 and 3
     * both give 85.
     */
    public static int mapDownscaleFactorCodeToJpegCompressionQualityFactor(int code) {
        switch(code) {
            case 0:
                return 90;
            case 1:
                return 85;
            case 2:
                return 90;
            case 3:
                return 85;
            case 4:
                return 75;
            default:
                return 90;
        }
    }
    /**
     * Thumbnail quality falls steadily with the code: 85, 75, 50, 30, 20.
     */
    public static int mapDownscaleFactorCodeToJpegCompressionQualityFactorForThumbnails(int code) {
        switch(code) {
            case 0:
                return 85;
            case 1:
                return 75;
            case 2:
                return 50;
            case 3:
                return 30;
            case 4:
                return 20;
            default:
                return 85;
        }
    }
    /**
     * Returns a string resource ID for the code.
     */
    public static int mapDownscaleFactorCodeToDownscaleLabel(int code) {
        switch(code) {
            case 0:
                return R.string.dialog_camera_storage_saver_mode_quality_value_auto;
            case 1:
                return R.string.dialog_camera_storage_saver_mode_quality_value_very_good;
            case 2:
                return R.string.dialog_camera_storage_saver_mode_quality_value_good;
            case 3:
                return R.string.dialog_camera_storage_saver_mode_quality_value_medium;
            case 4:
                return R.string.dialog_camera_storage_saver_mode_quality_value_low;
            default:
                return R.string.dialog_camera_storage_saver_mode_quality_value_auto;
        }
    }
    public static int mapDownscaleFactorCodeToDownscaleSavingLabel(int code) {
        switch(code) {
            case 0:
                return R.string.dialog_camera_storage_saver_mode_saving_value_auto; // Avoid reducing below screen resolution
            case 1:
                return R.string.dialog_camera_storage_saver_mode_saving_value_very_good;
            case 2:
                return R.string.dialog_camera_storage_saver_mode_saving_value_good;
            case 3:
                return R.string.dialog_camera_storage_saver_mode_saving_value_medium;
            case 4:
                return R.string.dialog_camera_storage_saver_mode_saving_value_low;
            default:
                return R.string.dialog_camera_storage_saver_mode_saving_value_auto;
        }
    }
}
