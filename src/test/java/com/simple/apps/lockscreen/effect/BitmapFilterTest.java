/*
 * Runs BitmapFilter.changeStyle with each effect index from 1 to the last on a 2x1 bitmap, one
 * opaque pixel and one half-transparent white. Each call must return a new bitmap with the
 * expected pixels and leave the source unchanged. Index 0 and one past the end must give null.
 */
package com.simple.apps.lockscreen.effect;

import static android.graphics.Color.argb;
import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import com.simple.apps.lockscreen.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BitmapFilterTest {
    @Test
    public void eachEffectFiltersACopyAndUnknownGivesNull() {
        Context c = RuntimeEnvironment.getApplication();
        Bitmap src = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        src.setPixels(new int[] {argb(255, 200, 100, 50), argb(128, 255, 255, 255)}, 0, 2, 0, 0, 2, 1);
        // R.array.effect: none, Gray, Sepia, Invert
        int[][] want = {
            {argb(255, 124, 124, 124), argb(128, 255, 255, 255)},
            {argb(255, 164, 146, 114), argb(128, 255, 255, 238)},
            {argb(255, 55, 155, 205), argb(128, 0, 0, 0)}};
        int n = c.getResources().getStringArray(R.array.effect).length;
        // Index 0 has no row, so the effect array must be exactly one longer than want.
        assertEquals(want.length + 1, n);
        for (int e = 1; e < n; e++) {
            Bitmap out = BitmapFilter.changeStyle(c, src, e, false);
            assertNotSame(src, out);
            assertEquals(want[e - 1][0], out.getPixel(0, 0));
            assertEquals(want[e - 1][1], out.getPixel(1, 0));
        }
        // The source must survive every call, neither recycled nor repainted.
        assertFalse(src.isRecycled());
        assertEquals(argb(255, 200, 100, 50), src.getPixel(0, 0));
        // n is one past the last effect; it and index 0 both return null rather than a bitmap.
        assertNull(BitmapFilter.changeStyle(c, src, n, false));
        assertNull(BitmapFilter.changeStyle(c, src, 0, false));
    }
}
