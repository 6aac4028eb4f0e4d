/*
 * Applies one of three colour effects by reading every pixel into an int array, mapping each
 * through filter and writing them into a new ARGB_8888 bitmap of the same size. Each pixel keeps
 * its alpha. Failures, running out of memory included, come back as null rather than as an
 * exception.
 */
package com.simple.apps.lockscreen.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * The effects of R.array.effect, each worked out pixel by pixel on a copy.
 */
public class BitmapFilter {
    public static final int GRAY = 1;
    public static final int SEPIA = 2;
    public static final int INVERT = 3;

    /**
     * A filtered copy of the source, or null when the effect is unknown or the copy fails. The
     * source is recycled only when recycleSource is set.
     */
    public static Bitmap changeStyle(Context context, Bitmap source, int effect, boolean recycleSource) {
        // Only effect codes 1 to 3 are handled; anything else, 0 included, returns null without
        // copying.
        if (source == null || source.isRecycled() || effect < GRAY || effect > INVERT) {
            return null;
        }
        try {
            int width = source.getWidth();
            int height = source.getHeight();
            int[] pixels = new int[width * height];
            source.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = filter(pixels[i], effect);
            }
            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            result.setPixels(pixels, 0, width, 0, 0, width, height);
            if (recycleSource) {
                source.recycle();
            }
            return result;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static int filter(int pixel, int effect) {
        int a = Color.alpha(pixel);
        int r = Color.red(pixel);
        int g = Color.green(pixel);
        int b = Color.blue(pixel);
        switch (effect) {
        case GRAY: {
            // A weighted luma whose weights sum to 1000: r=200, g=100, b=50 gives
            // (59800+58700+5700)/1000 = 124.
            int y = (r * 299 + g * 587 + b * 114) / 1000;
            return Color.argb(a, y, y, y);
        }
        case SEPIA:
            // The sepia sums can pass 255 (white gives 255*1351/1000 = 344 for red), so each
            // channel is clamped; r=200, g=100, b=50 becomes 164, 146, 114.
            return Color.argb(a, Math.min(255, (r * 393 + g * 769 + b * 189) / 1000),
                    Math.min(255, (r * 349 + g * 686 + b * 168) / 1000),
                    Math.min(255, (r * 272 + g * 534 + b * 131) / 1000));
        default:
            return Color.argb(a, 255 - r, 255 - g, 255 - b);
        }
    }
}
