package com.simple.apps.lockscreen.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.SurfaceHolder;

public class ImageUtil {
    /**
     * Returns null when the surface is not there yet or locking fails.
     */
    public static Canvas lockCanvas(SurfaceHolder holder) {
        try {
            return holder.lockCanvas();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void unlockCanvasAndPost(SurfaceHolder holder, Canvas canvas) {
        try {
            holder.unlockCanvasAndPost(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void clearBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * A new bitmap turned by the given degrees; the source is recycled. No turn returns the source.
     */
    public static Bitmap getRotatedBitmap(Bitmap bitmap, float degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }
}
