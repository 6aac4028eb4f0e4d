package com.simple.apps.lockscreen.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * Draws frames in the scale modes of R.array.scale: 0 original size times zoom, 1 fit width,
 * 2 fit height, 3 fill the screen keeping the ratio, 4 stretch to the screen. Images are centred,
 * moved by the user's offset and turned about their centre.
 */
public class GIFManager {
    private static final Paint PAINT = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

    public static void drawBackground(Canvas canvas, Bitmap bitmap, int scale, int color) {
        drawBackground(canvas, bitmap, scale, color, 0, 0);
    }

    public static void drawBackground(Canvas canvas, Bitmap bitmap, int scale, int color, float x, float y) {
        canvas.drawColor(color);
        drawImage(canvas, bitmap, scale, x, y, 1.0f, 0);
    }

    public static void drawImage(Canvas canvas, Bitmap bitmap, int scale, float userX, float userY, float zoom, int rotate) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        canvas.drawBitmap(bitmap, getMatrix(canvas.getWidth(), canvas.getHeight(), bitmap.getWidth(), bitmap.getHeight(),
                scale, userX, userY, zoom, rotate), PAINT);
    }

    /**
     * Places a bitmap of bw x bh on a canvas of cw x ch. A quarter turn swaps the sides that are
     * fitted.
     */
    static Matrix getMatrix(int cw, int ch, int bw, int bh, int scale, float userX, float userY, float zoom, int rotate) {
        boolean turned = (rotate / 90) % 2 != 0;
        float w = turned ? bh : bw;
        float h = turned ? bw : bh;
        float sx, sy;
        switch (scale) {
        case 1: sx = sy = cw / w; break;
        case 2: sx = sy = ch / h; break;
        case 3: sx = sy = Math.max(cw / w, ch / h); break;
        case 4: sx = cw / w; sy = ch / h; break;
        default: sx = sy = zoom; break;
        }
        Matrix matrix = new Matrix();
        matrix.postTranslate(-bw / 2f, -bh / 2f);
        matrix.postRotate(rotate);
        matrix.postScale(sx, sy);
        matrix.postTranslate(cw / 2f + userX, ch / 2f + userY);
        return matrix;
    }
}
