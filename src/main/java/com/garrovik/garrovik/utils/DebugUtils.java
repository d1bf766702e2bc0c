/*
 * Produces random test data: striped bitmaps, integers in an inclusive range, and lowercase
 * strings, all drawn from one shared Random.
 */
package com.garrovik.garrovik.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.garrovik.garrovik.helper.IntRange;

import java.util.Random;

public class DebugUtils {

    public static final int ColorMin = 0;
    public static final int ColorMax = 255;

    private static final Random random = new Random();

    /**
     * Each row gets one random colour. Type spans 0 to 4: 0, 1 and 2 set red, green or blue alone,
     * while 3 and 4 both give grey, so grey rows are twice as likely as any single channel.
     */
    public static Bitmap CreateRandomBitmap(int w, int h) {

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {

            int value = RandMinMax(ColorMin, ColorMax);

            int red = 0, green = 0, blue = 0;

            int type = RandMinMax(ColorMin, 4);
            if (type == 0) {
                red = value;
            } else if (type == 1) {
                green = value;
            } else if (type == 2) {
                blue = value;
            } else {
                red = value;
                green = value;
                blue = value;
            }

            int color = Color.rgb(red, green, blue);
            for (int x = 0; x < w; x++) {

                pixels[y * w + x] = color;
            }
        }

        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);

        return bitmap;
    }

    /**
     * Both bounds are inclusive, so (0, 4) calls nextInt(5) and yields 0 to 4. If max is below
     * min, nextInt throws.
     */
    public static int RandMinMax(int min, int max) {

        return random.nextInt((max - min) + 1) + min;
    }

    public static String GenerateSimpleRandomString(int length) {

        StringBuilder sb = new StringBuilder();
        for (int i : IntRange.Range(length)) {
            // 97 to 122 are the ASCII codes of 'a' to 'z'.
            int c = RandMinMax(97, 122);
            sb.append((char)c);
        }

        return sb.toString();
    }
}
