/*
 * Robolectric checks of the editor activity's save path. Media reaches the activity through
 * onActivityResult as a list of MediaStoreItem, and the test then sets spinners and the GIF view.
 * A save click opens a confirmation dialog, and its positive button stores a Gson CommonObj under
 * "COMMON_PREF", turns "GIF_LOCKSCREEN" on and starts the lock screen service. The shared idle,
 * waitFor and started helpers come from ExLockScreenServiceTest. Because started drains the
 * started-service queue, each call sees only the starts made since the previous call. Further
 * checks cover the settings and choice dialogs and the private getInnerPath copy helper, reached
 * through reflection.
 */
package com.simple.apps.lockscreen.activity;

import static android.app.Activity.RESULT_OK;
import static com.simple.apps.lockscreen.service.ExLockScreenServiceTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.*;
import androidx.appcompat.app.AlertDialog;
import com.google.gson.Gson;
import com.simple.apps.lockscreen.R;
import com.simple.apps.lockscreen.TestMedia;
import com.simple.apps.lockscreen.preference.*;
import com.simple.apps.lockscreen.service.ExLockScreenService;
import com.simple.apps.lockscreen.util.CommonUtil;
import com.simple.apps.lockscreen.util.media.MediaStoreItem;
import com.simple.apps.lockscreen.widget.GifSurfaceView;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivitySaveTest {
    /**
     * The application's default preferences are the store the activity writes, so every save is
     * read back from here.
     */
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    MainActivity a;

    @Before
    public void setUp() {
        // Drops any binding left by an earlier test, so the lock flag and service starts are
        // judged from a clean state.
        ExLockScreenService.unbind(RuntimeEnvironment.getApplication());
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Drains the service starts made while the activity launched, so later started() calls see
        // only starts the test caused.
        started();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    File file(String name, byte[] data) throws Exception {
        return TestMedia.write(a.getCacheDir(), name, data);
    }

    /**
     * Each file is wrapped in a MediaStoreItem that has only a path, and the list goes under
     * "KEY_MULTI_IMAGES" with the given request code; the tests use 5 for a GIF and 103 for still
     * images.
     */
    void pick(int request, File... files) {
        ArrayList<MediaStoreItem> items = new ArrayList<>();
        for (File f : files) {
            MediaStoreItem i = new MediaStoreItem();
            i.setFilePath(f.getPath());
            items.add(i);
        }
        a.onActivityResult(request, RESULT_OK, new Intent().putParcelableArrayListExtra("KEY_MULTI_IMAGES", items));
    }

    /**
     * Runs the click and expects the popup_msg_prev confirmation. After confirming, it polls up to
     * about five seconds for the save toast, requires the lock flag and a service start, and
     * returns the stored CommonObj.
     */
    CommonObj save(Runnable click) throws Exception {
        click.run();
        idle();
        assertEquals(a.getString(R.string.popup_msg_prev), message());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> a.getString(R.string.toast_msg_save).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(prefs.getBoolean("GIF_LOCKSCREEN", false));
        assertTrue(started());
        return new Gson().fromJson(prefs.getString("COMMON_PREF", null), CommonObj.class);
    }

    void assertCopy(File src, String ext, Object internal) throws Exception {
        // The internal copy is expected in the temporary dir, named by the MD5 of the source path
        // plus the given extension, and it must match the source byte for byte.
        File copy = new File(CommonUtil.getTemporaryDir(a), CommonUtil.getMD5(src.getPath()) + ext);
        assertEquals(copy.getPath(), internal);
        assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void saveWithNothingChosenSavesNothing() {
        // With no media picked, accept shows the select-image dialog and writes neither preference
        // nor starts the service.
        a.onMenuClick(a.findViewById(R.id.menu_accept));
        idle();
        assertEquals(a.getString(R.string.popup_title_select_image), message());
        assertFalse(prefs.contains("COMMON_PREF"));
        assertFalse(prefs.getBoolean("GIF_LOCKSCREEN", false));
        assertFalse(started());
    }

    @Test
    public void saveGif() throws Exception {
        // A file already in the files dir; after the save it must be gone.
        File old = TestMedia.write(a.getFilesDir(), "old.png", new byte[1]);
        File gif = file("g.gif", TestMedia.gif(8, 8, new int[] {Color.RED, Color.BLUE}, new int[] {100, 100}));
        pick(5, gif);
        waitFor(() -> a.mCommonObj.isGif());
        // Position 3 of the second spinner and position 1 of the fourth show up in the saved
        // MediaObj as speed 2 and rotate 90.
        a.mSpinners.get(1).setSelection(3);
        a.mSpinners.get(3).setSelection(1);
        idle();
        GifSurfaceView v = a.findViewById(R.id.ExSurfaceView);
        // Zoom 1.5 and offset (12, -7) set on the view are expected in the saved MediaObj's zoom,
        // userX and userY.
        v.setFrameZoom(1.5f);
        v.setUserX(12);
        v.setUserY(-7);
        CommonObj c = save(() -> a.findViewById(R.id.btn_save).performClick());
        assertFalse(old.exists());
        assertTrue(c.isGif());
        MediaObj m = c.getPrefList().get(0);
        assertCopy(gif, ".gif", m.getInternalFilePath());
        // Order is scale, speed, rotate, zoom, userX, userY; scale stays at 0 because its spinner
        // was never moved.
        assertArrayEquals(new float[] {0, 2, 90, 1.5f, 12, -7}, new float[] {m.getScale(), m.getSpeed(), m.getRotate(), m.getZoom(), m.getUserX(), m.getUserY()}, 1e-3f);
    }

    @Test
    public void saveImagesWithBackgroundAndColour() throws Exception {
        File p = file("p.png", TestMedia.image("png", 8, 8, Color.RED)), j = file("j.jpg", TestMedia.image("jpg", 8, 8, Color.BLUE));
        File bg = file("bg.jpg", TestMedia.image("jpg", 8, 8, Color.GREEN));
        // Two stills go in under request 103; the wait holds until the third spinner is visible
        // and a file counts as selected.
        pick(103, p, j);
        waitFor(() -> a.mSpinners.get(2).getVisibility() == View.VISIBLE && a.mCommonObj.isFileSelected());
        // Request 102 with a data URI sets the background image, which the next line waits to see
        // in mCommonObj.
        a.onActivityResult(102, RESULT_OK, new Intent().setData(Uri.fromFile(bg)));
        waitFor(() -> bg.getPath().equals(a.mCommonObj.getBgImagePath()));
        a.mCommonObj.setColor(Color.MAGENTA);
        // Position 2 on the first and third spinners ends up as scale 2 and delay 5000 on every
        // saved MediaObj, per the loop below.
        a.mSpinners.get(0).setSelection(2);
        a.mSpinners.get(2).setSelection(2);
        idle();
        // Saves through the accept menu item instead of the save button.
        CommonObj c = save(() -> menu(R.id.menu_accept));
        assertFalse(c.isGif());
        assertEquals(Color.MAGENTA, c.getColor());
        assertCopy(bg, ".jpg", c.getInternalBgImagePath());
        assertCopy(p, ".png", c.getPrefList().get(0).getInternalFilePath());
        assertCopy(j, ".jpg", c.getPrefList().get(1).getInternalFilePath());
        for (MediaObj m : c.getPrefList()) {
            assertEquals(2, m.getScale());
            assertEquals(5000, m.getDelay());
        }
    }

    /**
     * Clicks a control in the open dialog. Reading the key with default !value makes a missing key
     * fail. It then checks whether a service start followed.
     */
    void toggle(int id, String key, boolean value, boolean bound) {
        dialog().findViewById(id).performClick();
        idle();
        assertEquals(value, prefs.getBoolean(key, !value));
        assertEquals(bound, started());
    }

    @Test
    public void settingsDialogTogglesCommitAndRebind() {
        menu(R.id.menu_setting);
        AlertDialog d = dialog();
        // Opening settings a second time must reuse the dialog already shown, not build another.
        menu(R.id.menu_setting);
        assertSame(d, dialog());
        toggle(R.id.btnLock, "GIF_LOCKSCREEN", true, true);
        toggle(R.id.btnHidden, "LOCKSCREEN_PATTERN_SHOW", false, true);
        toggle(R.id.btnStatusBar, "LOCKSCREEN_STATUS_BAR", false, true);
        // Turning the lock off again stores false and starts no service.
        toggle(R.id.btnLock, "GIF_LOCKSCREEN", false, false);
    }

    void menu(int id) {
        a.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    /**
     * Opens a single-choice dialog, expects item 1 preselected and picks item 0. It then needs the
     * preference set, a service start and the dialog dismissed.
     */
    void choose(int id, String key, boolean value) {
        menu(id);
        ListView l = dialog().getListView();
        assertEquals(1, l.getCheckedItemPosition());
        l.performItemClick(null, 0, 0);
        idle();
        assertEquals(value, prefs.getBoolean(key, !value));
        assertTrue(started());
        assertFalse(dialog().isShowing());
    }

    @Test
    public void lockAndStatusBarChoiceDialogs() {
        choose(R.id.menu_lockscreen_setting, "GIF_LOCKSCREEN", true);
        choose(R.id.menu_statusbar_alaram, "LOCKSCREEN_STATUS_BAR", false);
    }

    @Test
    public void innerPathNamingAndFallbackAndMd5() throws Exception {
        // getInnerPath is private, so it is looked up by its (MediaStoreItem, boolean) signature
        // and made accessible.
        Method m = MainActivity.class.getDeclaredMethod("getInnerPath", MediaStoreItem.class, boolean.class);
        m.setAccessible(true);
        File f = file("n.png", TestMedia.image("png", 4, 4, Color.RED));
        MediaStoreItem byPath = new MediaStoreItem(), byUri = new MediaStoreItem(), gone = new MediaStoreItem();
        byPath.setFilePath(f.getPath());
        assertCopy(f, ".png", m.invoke(a, byPath, false));
        byUri.setUri(Uri.fromFile(f));
        assertEquals(new File(a.getFilesDir(), CommonUtil.getMD5("file://" + f) + ".png").getPath(), m.invoke(a, byUri, false));
        gone.setFilePath(f.getPath() + "x");
        // A source path that does not exist yields null.
        assertNull(m.invoke(a, gone, false));
        // the copy cannot be written: the original path
        File blocked = new File(a.getFilesDir(), CommonUtil.getMD5(f.getPath()) + ".png");
        // A directory now stands where the copy would go, so writing it fails and getInnerPath
        // returns the source path instead.
        blocked.delete();
        new File(blocked, "x").mkdirs();
        assertEquals(f.getPath(), m.invoke(a, byPath, false));
        // getMD5 must give the well-known lowercase 32-hex-digit digest of "a".
        assertEquals("0cc175b9c0f1b6a831c399e269772661", CommonUtil.getMD5("a"));
    }
}
