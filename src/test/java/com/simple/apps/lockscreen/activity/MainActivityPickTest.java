/*
 * Tests MainActivity's multi-select flow with GifSurfaceView. Results from
 * MultiPhotoSelectorActivity (request 5 for GIFs, 103 for images) fill CommonObj's list and build
 * the view's CustomGifDecoder, and the tests read private view fields by reflection. Playback is
 * driven by advancing the main looper's clock with idle, after play has given the view a canvas.
 * shown samples the current frame's colour, which lets the tests follow frame order, spinner
 * settings, zoom, dragging, removal and reset.
 */
package com.simple.apps.lockscreen.activity;

import static android.app.Activity.*;
import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import com.simple.apps.lockscreen.*;
import com.simple.apps.lockscreen.gif.decoder.CustomGifDecoder;
import com.simple.apps.lockscreen.preference.*;
import com.simple.apps.lockscreen.util.media.MediaStoreItem;
import com.simple.apps.lockscreen.widget.GifSurfaceView;

import java.lang.reflect.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityPickTest {
    /**
     * M keeps alpha and only the top bit of each channel, so R_, G and B are 0xFF800000,
     * 0xFF008000 and 0xFF000080, and a frame still matches after lossy encoding such as the JPEG
     * one.
     */
    static final int M = 0xFF808080, R_ = 0xFFFF0000 & M, G = 0xFF00FF00 & M, B = 0xFF0000FF & M;
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh activity, view and
     * CommonObj.
     */
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    GifSurfaceView v = a.findViewById(R.id.ExSurfaceView);
    CommonObj o = a.mCommonObj;

    void idle(long ms) {
        // Advances the main looper's clock by ms and runs each task that falls due, which is what
        // moves frames forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void until(Callable<Boolean> c) throws Exception {
        // Runs up to 500 rounds of 10 ms looper time plus a 10 ms real sleep, for work done off
        // the main thread.
        for (int i = 0; i < 500 && !c.call(); i++, Thread.sleep(10)) idle(10);
        assertTrue(c.call());
    }

    MediaStoreItem item(String name, byte[] data, boolean path) throws Exception {
        MediaStoreItem i = new MediaStoreItem();
        String f = TestMedia.write(a.getCacheDir(), name, data).getPath();
        i.setUri(Uri.parse("file://" + f));
        // With path false the item has only a uri, which lets the tests cover items that lack a
        // file path.
        i.setFilePath(path ? f : null);
        return i;
    }

    MediaStoreItem png(String name, int c) throws Exception {
        return item(name, TestMedia.image("png", 40, 30, c), true);
    }

    MediaStoreItem gif(String name) throws Exception {
        // Three 20×10 frames, red, green and blue, shown for 100, 200 and 300 ms.
        return item(name, TestMedia.gif(20, 10, new int[] {R_, G, B}, new int[] {100, 200, 300}), true);
    }

    Intent result(MediaStoreItem... l) {
        return new Intent().putParcelableArrayListExtra("KEY_MULTI_IMAGES", new ArrayList<>(Arrays.asList(l)));
    }

    void pick(int request, MediaStoreItem... l) {
        a.onActivityResult(request, RESULT_OK, result(l));
    }

    Field field(String name) throws Exception {
        Field f = GifSurfaceView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    CustomGifDecoder dec() throws Exception {
        return (CustomGifDecoder) field("decoder").get(v);
    }

    /** Robolectric's surface has no canvas: give the view one so that it plays. */
    void play() throws Exception {
        field("holder").set(v, TestMedia.canvasHolder());
        idle(1000);
        v.setFrameZoom(v.getFrameZoom());
        idle(0);
    }

    int shown() {
        Bitmap b = v.getFrameBitmap();
        // Samples pixel (1,1) under M; 0 means no frame is shown yet.
        return b == null ? 0 : b.getPixel(1, 1) & M;
    }

    /** Waits for a frame and for the view to fetch the one after it. */
    void showing(int c) throws Exception {
        until(() -> shown() == c && field("nextMap").get(v) != v.getFrameBitmap());
    }

    Spinner sp(int i) {
        return a.mSpinners.get(i);
    }

    View view(int id) {
        return a.findViewById(id);
    }

    View zoom(int i) {
        // Child 0 of the zoom controls is used as zoom-out and child 1 as zoom-in.
        return ((ZoomControls) view(R.id.zoomControls)).getChildAt(i);
    }

    int rm() {
        return view(R.id.btn_remove).getVisibility();
    }

    IntentForResult started(int request) {
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MultiPhotoSelectorActivity.class.getName(), r.intent.getComponent().getClassName());
        assertEquals(request, r.requestCode);
        // Only request 5 asks the selector for GIFs only.
        assertEquals(request == 5, r.intent.getBooleanExtra("EXTRA_HAS_GIF_ONLY", false));
        return r;
    }

    @Test
    public void gifPickPlaysItsFramesWithTheirDelays() throws Exception {
        // The search button, the GIF view item and the options menu item each start the selector
        // with request 5.
        view(R.id.btn_search).performClick();
        IntentForResult r = started(5);
        view(R.id.menu_select_gif).performClick();
        started(5);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_select_gif));
        started(5);

        // A cancelled result and an OK result with an empty list both leave no list and no
        // decoder.
        shadowOf(a).receiveResult(r.intent, RESULT_CANCELED, null);
        pick(5);
        idle(1000);
        assertNull(o.getPrefList());
        assertNull(dec());

        MediaStoreItem g = gif("a.gif");
        shadowOf(a).receiveResult(r.intent, RESULT_OK, result(g));
        until(() -> o.isGif());
        assertEquals(VISIBLE, sp(1).getVisibility());
        assertEquals(GONE, sp(2).getVisibility());
        // With a single item there is nothing to remove, so the remove button is hidden.
        assertEquals(GONE, rm());
        List<MediaObj> pl = o.getPrefList();
        assertEquals(1, pl.size());
        assertEquals(g.getUri().toString(), pl.get(0).getFileUri());
        assertEquals(g.getFilePath(), pl.get(0).getFilePath());

        play();
        int[] order = {R_, G, B, R_}, delays = {100, 200, 300};
        // Each frame holds exactly its delay: red still shows at 99 ms and green at 100, green
        // lasts until 299 and blue shows at 300, then red returns at 600, wrapping to the first
        // frame.
        for (int i = 0; i < 3; i++) {
            idle(delays[i] - 1);
            assertEquals(order[i], shown());
            idle(1);
            assertEquals(order[i + 1], shown());
        }
        // a touch that a parent cancels ends like a lift, and play goes on
        for (int e : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL}) v.onTouchEvent(MotionEvent.obtain(0, 0, e, 50, 50, 0));
        until(() -> shown() == G);

        // Two GIFs make the remove button visible.
        pick(5, g, gif("b.gif"));
        until(() -> o.getPrefList().size() == 2 && o.isGif());
        assertEquals(VISIBLE, rm());
    }

    @Test
    public void imagesPlayAsASlideshow() throws Exception {
        view(R.id.menu_select_multi).performClick();
        started(103);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_select_multi));
        IntentForResult r = started(103);

        shadowOf(a).receiveResult(r.intent, RESULT_OK, result(png("a.png", R_), item("b.jpg", TestMedia.image("jpg", 40, 30, G), true)));
        until(() -> sp(1).getVisibility() == GONE);
        assertEquals(VISIBLE, sp(2).getVisibility());
        assertFalse(o.isGif());
        // Still images get 1000 ms per frame, as frame 1 shows.
        assertEquals(1000, dec().getDelay(1));
        play();
        showing(G);
        showing(R_);

        pick(103, gif("c.gif"));
        // Picking a GIF through the image request switches the view to GIF mode with its three
        // frames.
        until(() -> o.isGif() && dec().getFrameCount() == 3);
    }

    void drag(float x, float y) {
        for (int[] e : new int[][] {{0, 50, 50}, {2, 80, 30}, {1, 80, 30}}) { // down, move, up
            v.onTouchEvent(MotionEvent.obtain(0, 0, e[0], e[1], e[2], 0));
            idle(0);
        }
        // The drag moves 30 right and 20 up in screen pixels; multiplying the user offsets by the
        // frame ratio converts them back to pixels for the comparison.
        assertEquals(x, v.getUserX() * v.getFrameRatio(), 1e-3);
        assertEquals(y, v.getUserY() * v.getFrameRatio(), 1e-3);
    }

    void select(int spinner, int position) {
        sp(spinner).setSelection(position);
        idle(100);
    }

    @Test
    public void spinnersZoomAndDragAdjustThePreview() throws Exception {
        pick(5, gif("a.gif"));
        until(() -> o.isGif());
        View out = zoom(0), in = zoom(1);
        // Zooming in above 1 adds 0.125 per step and zooming out below 1 divides by 1.125, so the
        // clicks give 1.125, 1.25, 1.125, 1, about 0.889 and then 1 again.
        float[] steps = {1.125f, 1.25f, 1.125f, 1f, 1f / 1.125f, 1f};
        View[] clicks = {in, in, out, out, out, in};
        for (int i = 0; i < 6; i++) {
            clicks[i].performClick();
            assertEquals(steps[i], v.getFrameZoom(), 1e-5);
        }
        for (int i = 0; i < 100; i++) out.performClick();
        // A hundred zoom-outs stop at 1.125^-40, the lower bound.
        assertEquals(Math.pow(1.125, -40), v.getFrameZoom(), 1e-5);
        drag(30, -20);

        // Scale mode 1 resets zoom to 1, disables both zoom buttons and lets a drag move only
        // vertically; mode 3 allows only horizontal movement and mode 4 none.
        select(0, 1);
        assertEquals(1, v.getFrameScale());
        assertEquals(1f, v.getFrameZoom(), 0);
        assertFalse(in.isEnabled() || out.isEnabled());
        drag(0, -20);
        select(0, 3);
        drag(30, 0);
        select(0, 4);
        drag(0, 0);

        select(1, 4);
        select(2, 3);
        select(3, 1);
        // Speed position 4 gives 0.5, delay position 3 gives 10000 ms and rotation position 1
        // gives 90 degrees.
        assertEquals(0.5f, v.getFrameSpeed(), 0);
        assertEquals(10000, v.getFrameDelay());
        assertEquals(90, v.getFrameRotate());
        play();
        // The first frame now holds for 5000 ms, the 10000 ms delay scaled by the 0.5 speed.
        idle(4999);
        assertEquals(R_, shown());
        idle(1);
        assertEquals(G, shown());
    }

    @Test
    public void removeTakesTheFrameOnScreen() throws Exception {
        // b has no file path, so removing it has to work from its uri.
        MediaStoreItem b = item("b.png", TestMedia.image("png", 40, 30, G), false), c = png("c.png", B);
        pick(103, png("a.png", R_), b, c);
        until(() -> sp(1).getVisibility() == GONE);
        assertEquals(VISIBLE, rm());
        play();

        showing(G);
        // Remove deletes the frame on screen, green b, which leaves two items and keeps the button
        // visible.
        view(R.id.btn_remove).performClick();
        List<MediaObj> pl = o.getPrefList();
        assertEquals(2, pl.size());
        for (MediaObj mo : pl) assertNotEquals(b.getUri().toString(), mo.getFileUri());
        assertEquals(VISIBLE, rm());

        showing(R_);
        // Removing red leaves only c, which becomes the decoder's frame 0, and with one item left
        // the button hides.
        view(R.id.btn_remove).performClick();
        assertEquals(1, pl.size());
        assertEquals(c.getFilePath(), pl.get(0).getFilePath());
        assertEquals(c, dec().getCustomGifFrame(0).item);
        assertEquals(GONE, rm());
    }

    void answer(int button) {
        idle(0);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Both clear entry points ask with the init message before acting.
        assertEquals(a.getString(R.string.popup_msg_init), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(button).performClick();
        idle(100);
    }

    @Test
    public void resetClearsEverythingOnOk() throws Exception {
        pick(103, png("a.png", R_), png("b.png", G));
        until(() -> sp(1).getVisibility() == GONE);
        select(0, 2);
        select(3, 1);
        // A background bitmap is set so the test can show that reset recycles it and drops it.
        Bitmap bg = a.imgMap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

        view(R.id.menu_clear).performClick();
        // The negative button keeps the list; the menu entry asks the same question.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, o.getPrefList().size());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_clear));
        answer(AlertDialog.BUTTON_NEGATIVE);

        view(R.id.btn_init).performClick();
        // OK clears the list, the bitmap, the decoder and the spinners; scale plus rotation sums
        // to 0, and the zoom buttons are enabled again.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertNull(o.getPrefList());
        assertTrue(a.imgMap == null && bg.isRecycled());
        assertNull(dec());
        for (Spinner s : a.mSpinners) assertEquals(0, s.getSelectedItemPosition());
        assertEquals(0, v.getFrameScale() + v.getFrameRotate());
        assertEquals(GONE, rm());
        assertTrue(zoom(0).isEnabled() && zoom(1).isEnabled());
    }
}
