/*
 * Checks where GIFManager's matrix puts a 40x10 bitmap on a 100x200 canvas for each scale mode,
 * offset and rotation.
 */
package com.simple.apps.lockscreen.util;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GIFManagerTest {
    /** Where a 40x10 bitmap lands on a 100x200 canvas. */
    RectF placed(int scale, float x, float y, int rotate) {
        RectF r = new RectF(0, 0, 40, 10);
        GIFManager.getMatrix(100, 200, 40, 10, scale, x, y, 1.5f, rotate).mapRect(r);
        return r;
    }

    @Test
    public void scaleModesCentreFitAndTurn() {
        // Mode 0 scales by 1.5 to 60x15, centred; 1 fits the width at 2.5 times; 2 and 3 scale 20
        // times to 800x200; 4 stretches. Turned 90, mode 3 covers the canvas at 10 times.
        assertEquals(new RectF(20, 92.5f, 80, 107.5f), placed(0, 0, 0, 0));
        assertEquals(new RectF(0, 87.5f, 100, 112.5f), placed(1, 0, 0, 0));
        assertEquals(new RectF(-350, 0, 450, 200), placed(2, 0, 0, 0));
        assertEquals(new RectF(-350, 0, 450, 200), placed(3, 0, 0, 0));
        assertEquals(new RectF(0, 0, 100, 200), placed(4, 0, 0, 0));
        assertEquals(new RectF(30, 72.5f, 90, 87.5f), placed(0, 10, -20, 0));
        assertEquals(new RectF(0, -100, 100, 300), placed(3, 0, 0, 90));
        assertEquals(new RectF(0, 0, 100, 200), placed(4, 0, 0, 270));
        assertEquals(new RectF(42.5f, 70, 57.5f, 130), placed(0, 0, 0, 90));
    }
}
