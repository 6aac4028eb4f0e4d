/*
 * Exercises MainActivity's still-image background. The image menu and the setting dialog start
 * picker or crop requests (102 and 312), and their results are fed to onActivityResult. Results
 * arrive asynchronously, so the tests poll with until while idling the main looper before checking
 * imgMap and the stored uri and path. Further tests cover the colour picker, with and without a
 * frame from the GIF view, the effect spinner's filtered copy in tmpMap, and ImageWorker's
 * callback for inputs it cannot decode.
 */
package com.simple.apps.lockscreen.activity;

import static android.app.Activity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.*;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.*;
import androidx.appcompat.app.AlertDialog;
import com.simple.apps.lockscreen.R;
import com.simple.apps.lockscreen.TestMedia;
import com.simple.apps.lockscreen.util.*;
import com.simple.apps.lockscreen.util.media.MediaStoreItem;
import com.simple.apps.lockscreen.widget.GifSurfaceView;
import java.io.*;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityBackgroundTest {
    MainActivity a;

    @Before
    public void setUp() {
        // With invalid data disallowed, ShadowBitmapFactory returns null for bytes that are not an
        // image, so the junk files below fail to decode as they would on a device.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    void until(BooleanSupplier done) throws Exception {
        // Runs up to 1000 rounds of idling plus a 10 ms sleep, about 10 s, giving background work
        // time to post its result before the final assertion.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    AlertDialog menu(int id, int item) {
        a.onOptionsItemSelected(new RoboMenuItem(id));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getListView().performItemClick(null, item, item);
        return d;
    }

    /**
     * Idles first so pending setup work is done, then opens the setting dialog, clicks button and
     * returns the dialog that the click opened.
     */
    AlertDialog setting(int button) {
        shadowOf(Looper.getMainLooper()).idle();
        a.showSettingDialog();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    Uri png(String name, int color) throws IOException {
        // A 40×20 PNG of a single colour, so any pixel read back shows which image became the
        // background.
        return Uri.fromFile(TestMedia.write(a.getCacheDir(), name, TestMedia.image("png", 40, 20, color)));
    }

    void pick(Uri uri) {
        // Calls onActivityResult directly with the picker's request code 102, skipping the start
        // of a picker.
        a.onActivityResult(102, RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void imageMenuStartsPickOrCrop() {
        AlertDialog d = menu(R.id.menu_image_bg, 0);
        assertEquals("No crop", d.getListView().getAdapter().getItem(0).toString());
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(102, r.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, r.intent.getAction());
        // Entry 1 of the image dialog opened from the setting dialog starts a crop (312) whose
        // aspect extras equal the screen size, for example 1080 and 1920 on a 1080×1920 screen.
        setting(R.id.btnImg).getListView().performItemClick(null, 1, 1);
        r = shadowOf(a).getNextStartedActivityForResult();
        Point p = DisplayUtil.getScreenSize(a);
        assertEquals(312, r.requestCode);
        assertEquals(p.x, r.intent.getIntExtra("aspectX", 0));
        assertEquals(p.y, r.intent.getIntExtra("aspectY", 0));
        // free crop after a screen-ratio crop
        menu(R.id.menu_image_bg, 2);
        r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(312, r.requestCode);
        assertFalse(r.intent.hasExtra("aspectX"));
        assertEquals(a.getCropConfig().uri, r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }

    @Test
    public void pickedImageBecomesBackground() throws Exception {
        Spinner effect = a.findViewById(R.id.spinner_effect);
        // The effect is set before picking, so the test can show that a new background resets it
        // to 0.
        effect.setSelection(2);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        byte[] bytes = TestMedia.image("png", 40, 20, 0xFF336699);
        // The resolver serves the PNG for this content uri, which has no file path, so the stored
        // uri and path both end up as the uri string.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        pick(uri);
        until(() -> a.imgMap != null);
        assertEquals(0xFF336699, a.imgMap.getPixel(5, 5));
        assertEquals(uri.toString(), a.mCommonObj.getBgImageUri());
        assertEquals(uri.toString(), a.mCommonObj.getBgImagePath());
        assertEquals(0, effect.getSelectedItemPosition());
    }

    @Test
    public void croppedImageBecomesBackground() throws Exception {
        menu(R.id.menu_image_bg, 2);
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        String path = a.getCropConfig().uri.getPath();
        // Writes the crop output where the crop config points before answering with null data, so
        // the activity has to read that output file.
        TestMedia.write(new File(path).getParentFile(), new File(path).getName(), TestMedia.image("png", 40, 20, 0xFF112233));
        shadowOf(a).receiveResult(r.intent, RESULT_OK, null);
        until(() -> a.imgMap != null);
        assertEquals(0xFF112233, a.imgMap.getPixel(1, 1));
        assertEquals(path, a.mCommonObj.getBgImagePath());
        // The cropped file's path is handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
        // a later crop that hands back only a data Uri
        menu(R.id.menu_image_bg, 2);
        r = shadowOf(a).getNextStartedActivityForResult();
        Uri uri = png("c.png", 0xFF445566);
        // When the crop result carries a data uri, that uri is loaded and its path is stored
        // instead of the config's output.
        shadowOf(a).receiveResult(r.intent, RESULT_OK, new Intent().setData(uri));
        until(() -> uri.getPath().equals(a.mCommonObj.getBgImagePath()));
        assertEquals(0xFF445566, a.imgMap.getPixel(1, 1));
    }

    @Test
    public void cancelledOrEmptyResultsKeepBackground_pickerUriStandsForCrop() throws Exception {
        menu(R.id.menu_image_bg, 2);
        // Cancelled results for either code, and an OK crop with no data and no output file, all
        // leave imgMap and the path null.
        a.onActivityResult(102, RESULT_CANCELED, null);
        a.onActivityResult(312, RESULT_CANCELED, null);
        a.onActivityResult(312, RESULT_OK, null);
        assertNull(a.imgMap);
        assertNull(a.mCommonObj.getBgImagePath());
        Uri uri = png("b.png", 0xFF445566);
        // A crop result that carries a picker uri is treated as the cropped image.
        a.onActivityResult(312, RESULT_OK, new Intent().setData(uri));
        until(() -> a.imgMap != null);
        assertEquals(uri.getPath(), a.mCommonObj.getBgImagePath());
    }

    @Test
    public void webLinkKeepsBackground_undecodableClearsIt() throws Exception {
        Uri uri = png("a.png", 0xFF445566);
        pick(uri);
        until(() -> a.imgMap != null);
        android.graphics.Bitmap bg = a.imgMap;
        // A web link is not decoded: the activity toasts, opens the link in a viewer and keeps the
        // current bitmap and path.
        pick(Uri.parse("https://127.0.0.1/a.png"));
        until(() -> a.getString(R.string.toast_msg_download_image).equals(ShadowToast.getTextOfLatestToast()));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://127.0.0.1/a.png", view.getDataString());
        assertSame(bg, a.imgMap);
        assertEquals(uri.getPath(), a.mCommonObj.getBgImagePath());
        File junk = TestMedia.write(a.getCacheDir(), "junk.png", "no image".getBytes());
        // Bytes that do not decode clear the stored uri and path and show the out-of-memory toast.
        pick(Uri.fromFile(junk));
        until(() -> a.getString(R.string.toast_msg_out_of_memory).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(a.mCommonObj.getBgImageUri());
        assertNull(a.mCommonObj.getBgImagePath());
    }

    static void bars(View v, List<SeekBar> out) {
        // Collects seek bars depth-first in layout order, so their indexes match their order in
        // the dialog.
        if (v instanceof SeekBar) out.add((SeekBar) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) bars(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void colourPickerWithoutFrameStoresColour() {
        a.mCommonObj.setColor(0xFF102030);
        ColorPickerDialog d = (ColorPickerDialog) setting(R.id.btnColor);
        assertEquals(0xFF102030, d.getColor());
        List<SeekBar> b = new ArrayList<>();
        bars(d.getWindow().getDecorView(), b);
        // Setting bar 1 to 0x80 turns 0xFF102030 into 0xFF802030, so in this layout bar 1 drives
        // the red byte.
        b.get(1).setProgress(0x80);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xFF802030, a.mCommonObj.getColor());
    }

    @Test
    public void colourWithFrameOffersPickFromFrame() throws Exception {
        GifSurfaceView g = a.findViewById(R.id.ExSurfaceView);
        // Gives the view a one-frame 8×8 red GIF, so that a frame bitmap exists to pick from.
        g.setImage(new ByteArrayInputStream(TestMedia.gif(8, 8, new int[] {0xFFFF0000}, new int[] {100})));
        // With a frame loaded, the dialog's entry 0 reads "Pick from the image", while entry 1
        // opens the plain colour picker.
        assertEquals("Pick from the image", menu(R.id.menu_color_bg, 1).getListView().getAdapter().getItem(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ColorPickerDialog);
        menu(R.id.menu_color_bg, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ImageView iv = ShadowDialog.getLatestDialog().findViewById(R.id.show_image);
        assertSame(g.getFrameBitmap(), ((BitmapDrawable) iv.getDrawable()).getBitmap());
        // A tap at (2,2) on the shown frame leads to the colour picker again.
        iv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, 2, 0));
        iv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 2, 2, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ColorPickerDialog);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_color_bg));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // init() runs after the dialog is built but before the click, so the frame is gone when
        // entry 0 is handled and the user is asked to select an image instead.
        g.init();
        d.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        TextView msg = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(a.getString(R.string.popup_title_select_image), msg.getText().toString());
    }

    @Test
    public void effectFiltersACopyOfTheBackground() throws Exception {
        Spinner e = a.findViewById(R.id.spinner_effect);
        e.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // With no background loaded, choosing an effect leaves the stored effect at 0.
        assertEquals(0, a.mCommonObj.getEffect());
        pick(png("e.png", 0xFF336699));
        until(() -> a.imgMap != null);
        e.setSelection(3);
        until(() -> a.tmpMap != null);
        // Effect 3 turns 0xFF336699 into 0xFFCC9966, each RGB byte becoming 255 minus itself (0x33
        // becomes 0xCC), while imgMap itself stays unfiltered.
        assertEquals(0xFFCC9966, a.tmpMap.getPixel(1, 1));
        assertEquals(0xFF336699, a.imgMap.getPixel(1, 1));
        assertEquals(3, a.mCommonObj.getEffect());
        e.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.tmpMap);
        assertEquals(0, a.mCommonObj.getEffect());
        // an effect dropped while its filter runs leaves no filtered copy and no failure
        AdapterView.OnItemSelectedListener l = e.getOnItemSelectedListener();
        // Calls the listener directly, then waits while the main looper stays idle, up to 5 s, so
        // that effect 0 is chosen while effect 1's work is pending.
        l.onItemSelected(e, null, 1, 1);
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        l.onItemSelected(e, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.tmpMap);
        assertNull(ShadowToast.getTextOfLatestToast());
        // A recycled source bitmap makes filtering fail; the test expects the rs_runtime toast,
        // with the spinner and the stored effect back at 0.
        a.imgMap.recycle();
        e.setSelection(2);
        until(() -> a.getString(R.string.toast_msg_rs_runtime).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, e.getSelectedItemPosition());
        assertEquals(0, a.mCommonObj.getEffect());
    }

    @Test
    public void imageWorkerGivesLinkOrPathWithoutBitmap() throws Exception {
        String junk = TestMedia.write(a.getCacheDir(), "n.png", "no".getBytes()).getPath();
        String[] in = {"https://127.0.0.1/x.png", "file://" + junk, "file:///nowhere/x.png"};
        Object[][] got = new Object[3][];
        for (int i = 0; i < 3; i++) {
            // k is an effectively final copy of i, which the lambda needs.
            int k = i;
            new ImageWorker(a, new MediaStoreItem(), 102, new Intent().setData(Uri.parse(in[i])), (b, p) -> got[k] = new Object[] {b, p}).execute();
        }
        // Each input yields a null bitmap: the link comes back as given, the undecodable file as
        // its plain path without a scheme, and the missing file as no path.
        until(() -> got[0] != null && got[1] != null && got[2] != null);
        assertArrayEquals(new Object[] {null, in[0]}, got[0]);
        assertArrayEquals(new Object[] {null, junk}, got[1]);
        assertArrayEquals(new Object[] {null, null}, got[2]);
    }
}
