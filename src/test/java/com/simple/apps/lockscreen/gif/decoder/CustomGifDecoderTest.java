/*
 * Checks CustomGifDecoder reading a GIF byte stream into frames with delays, and reading a
 * MediaStoreItem list whose frames load only when asked for. The list case also covers how
 * removeCurrentFrame picks the frame it drops and moves frameIndex.
 */
package com.simple.apps.lockscreen.gif.decoder;

import static org.junit.Assert.*;

import android.net.Uri;

import com.simple.apps.lockscreen.TestMedia;
import com.simple.apps.lockscreen.util.media.MediaStoreItem;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomGifDecoderTest {
    CustomGifDecoder d = new CustomGifDecoder(RuntimeEnvironment.getApplication());

    @Test
    public void gifStreamKeepsEachFrameAndDelay() throws Exception {
        // A PNG stream is refused, with read returning false.
        assertFalse(d.read(new ByteArrayInputStream(TestMedia.image("png", 4, 4, -1))));
        int[] colors = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};
        assertTrue(d.read(new ByteArrayInputStream(TestMedia.gif(8, 6, colors, new int[] {100, 250, 40}))));
        assertTrue(d.isGif);
        assertEquals(3, d.getFrameCount());
        // Pixel (7, 5) is the bottom-right corner of each 8x6 frame.
        for (int i = 0; i < 3; i++) assertEquals(colors[i], d.getFrame(i).getPixel(7, 5));
        assertEquals(250, d.getDelay(1));
        // Index 3 is past the three frames, yet its delay is 40, the last frame's, while
        // getFrame(3) is null.
        assertEquals(40, d.getDelay(3));
        assertNull(d.getFrame(3));
        // A set delay then answers for every index, even 9.
        d.setDelay(700);
        assertEquals(700, d.getDelay(0));
        assertEquals(700, d.getDelay(9));
    }

    @Test
    public void listLoadsOnDemandAndRemovesTheFrameBeforeTheIndex() {
        ArrayList<MediaStoreItem> items = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            items.add(new MediaStoreItem());
            items.get(i).setUri(Uri.parse("file:///" + i + ".png"));
        }
        // The file URIs point at nothing, yet read succeeds: nothing is decoded up front, so frame
        // 0 is null and each frame gets the 1000 ms default delay.
        assertTrue(d.read(RuntimeEnvironment.getApplication(), items));
        assertFalse(d.isGif);
        assertNull(d.getFrame(0));
        assertEquals(1000, d.getDelay(2));

        // At frameIndex 0 the frame before it wraps round to the last item, 2, and the index stays
        // 0. At index 1 item 0 goes and the index drops to 0, so item 1 is left at position 0.
        // Removing from an empty list gives null.
        assertSame(items.get(2), d.removeCurrentFrame());
        assertEquals(0, d.frameIndex);
        d.frameIndex = 1;
        assertSame(items.get(0), d.removeCurrentFrame());
        assertEquals(0, d.frameIndex);
        assertSame(items.get(1), d.getCustomGifFrame(0).item);
        d.removeCurrentFrame();
        assertNull(d.removeCurrentFrame());
    }
}
