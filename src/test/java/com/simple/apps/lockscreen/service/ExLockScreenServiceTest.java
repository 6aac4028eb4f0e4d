/*
 * Checks ExLockScreenService and its LockScreenService base. Saved preferences load into static
 * VALUE_* fields and a decoder, screen-off adds a lock window and unlock removes it, destroy
 * cleans up, and the boot and update receivers rebind. The static helpers idle, waitFor and
 * started also serve the activity tests. reset clears the statically imported bitmap, bgImage and
 * mCommonObj, because static fields outlive a test.
 */
package com.simple.apps.lockscreen.service;

import static android.graphics.Color.*;
import static com.simple.apps.lockscreen.service.LockScreenService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.*;
import com.google.gson.Gson;
import com.simple.apps.lockscreen.R;
import com.simple.apps.lockscreen.TestMedia;
import com.simple.apps.lockscreen.gif.decoder.CustomGifDecoder;
import com.simple.apps.lockscreen.preference.*;
import com.simple.apps.lockscreen.receiver.LockScreenReceiver;
import com.simple.apps.lockscreen.util.CommonUtil;
import com.simple.apps.lockscreen.widget.ExGifSurfaceView;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ExLockScreenServiceTest {
    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void reset() {
        // Unbinds and clears isRunning so each test starts with no service counted as running.
        ExLockScreenService.unbind(app);
        ExLockScreenService.isRunning = false;
        bitmap = bgImage = null;
        mCommonObj = null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times, each advancing the main looper 10 ms and sleeping 10 ms of real time,
     * about five seconds, then asserts the condition.
     */
    public static void waitFor(Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 500 && !c.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(c.call());
    }

    /**
     * Drains every queued service start and is true when any of them targets ExLockScreenService.
     */
    public static boolean started() {
        boolean any = false;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            any |= i.getComponent().getClassName().equals(ExLockScreenService.class.getName());
        return any;
    }

    File gif(String name, int color) throws Exception {
        // 8x8 and two frames: the given colour for 100 ms, then blue for 200 ms.
        return TestMedia.write(app.getCacheDir(), name, TestMedia.gif(8, 8, new int[] {color, BLUE}, new int[] {100, 200}));
    }

    static MediaObj obj(File f, String internal, int scale, long delay) {
        MediaObj o = new MediaObj();
        o.setFilePath(f.getPath());
        o.setInternalFilePath(internal);
        o.setScale(scale);
        o.setDelay(delay);
        return o;
    }

    void save(boolean gif, MediaObj... list) {
        CommonObj c = new CommonObj();
        c.setGif(gif);
        c.setColor(GREEN);
        c.setPrefList(new ArrayList<>(Arrays.asList(list)));
        // commit, not apply, so the preferences are written before the service reads them; the
        // background colour is always GREEN.
        prefs.edit().putString("COMMON_PREF", new Gson().toJson(c)).putBoolean("GIF_LOCKSCREEN", true).commit();
    }

    List<View> windows(Context s) {
        return ((ShadowWindowManagerImpl) Shadow.extract(s.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    View screenOff(Context s) {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // The lock screen is taken to be the first window added after screen-off.
        return windows(s).get(0);
    }

    /** Robolectric's surface has no canvas: give the view one and draw a frame. */
    static void play(ExGifSurfaceView g) throws Exception {
        // Swaps the private holder for one whose canvas draws, then starts the surface and lets
        // 100 ms pass so a frame is drawn.
        Field f = ExGifSurfaceView.class.getDeclaredField("holder");
        f.setAccessible(true);
        f.set(g, TestMedia.canvasHolder());
        g.surfaceCreated((SurfaceHolder) null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static int fullscreen(View w) {
        // Non-zero only when the window carries FLAG_FULLSCREEN.
        return ((WindowManager.LayoutParams) w.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    boolean screenReceiver() {
        // True while a LockScreenReceiver is registered for SCREEN_OFF.
        return shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver instanceof LockScreenReceiver && w.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF));
    }

    @Test
    public void screenOffShowsSavedGifUnlockAndDestroyRemoveIt() throws Exception {
        MediaObj o = obj(gif("a.gif", RED), null, 2, 3000);
        o.setSpeed(2f);
        o.setRotate(90);
        o.setZoom(1.5f);
        o.setUserX(10);
        o.setUserY(-20);
        save(true, o);
        ServiceController<ExLockScreenService> sc = Robolectric.buildService(ExLockScreenService.class).create().bind();
        ExLockScreenService s = sc.get();
        assertNotNull(shadowOf(s).getLastForegroundNotification());
        // Expected order is background colour, scale, speed, delay, rotate, zoom, x and y,
        // compared with zero tolerance.
        assertArrayEquals(new float[] {GREEN, 2, 2, 3000, 90, 1.5f, 10, -20}, new float[] {VALUE_COLOR_BG, VALUE_GIF_SCALE, VALUE_GIF_SPEED,
                VALUE_GIF_DELAY, VALUE_GIF_ROTATE, VALUE_GIF_ZOOM, VALUE_USER_XPOS, VALUE_USER_YPOS}, 0);
        assertTrue(screenReceiver());
        waitFor(() -> s.decoder.getFrameCount() == 2 && bitmap != null);

        View w = screenOff(s);
        // LOCKSCREEN_STATUS_BAR is unset here and the window is not fullscreen; once it is stored
        // as false, the next window carries the flag.
        assertEquals(0, fullscreen(w));
        assertEquals(RED, ((ExGifSurfaceView) w.findViewById(R.id.lock_surface)).getFrameBitmap().getPixel(0, 0));
        // a GIF saved while the lock screen plays shows its own first frame
        ExGifSurfaceView g = w.findViewById(R.id.lock_surface);
        play(g);
        // Saving a new GIF and signalling the change while the window is up must replace bitmap
        // with the new first frame, green, and the view shows it on the next draw.
        save(true, obj(gif("b.gif", GREEN), null, 0, 0));
        s.onSharedPreferenceChanged();
        waitFor(() -> bitmap != null && bitmap.getPixel(0, 0) == GREEN);
        idle();
        play(g);
        assertEquals(GREEN, g.getFrameBitmap().getPixel(0, 0));
        w.findViewById(R.id.btn_unlock).performClick();
        assertTrue(windows(s).isEmpty());

        prefs.edit().putBoolean("LOCKSCREEN_STATUS_BAR", false).commit();
        w = screenOff(s);
        assertNotEquals(0, fullscreen(w));

        // After unbind and destroy no window remains, isRunning is false and the screen receiver
        // is gone.
        sc.unbind().destroy();
        assertTrue(windows(s).isEmpty());
        assertFalse(ExLockScreenService.isRunning);
        assertFalse(screenReceiver());
    }

    @Test
    public void unsavedPrefLoadsNothingAndLockOffRegistersNoReceiver() {
        prefs.edit().remove("COMMON_PREF").putBoolean("GIF_LOCKSCREEN", false).commit();
        // create runs as on API 26, so the foreground notification must carry CHANNEL_ID; SDK_INT
        // is restored right after.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 26); // Android 8.0
        ExLockScreenService s = Robolectric.buildService(ExLockScreenService.class).create().bind().get();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        assertEquals(CommonUtil.CHANNEL_ID, shadowOf(s).getLastForegroundNotification().getChannelId());
        idle();
        assertFalse(screenReceiver());
        // With nothing saved there is no decoder; showLockScreen still adds a window, with no
        // frame, and unlock removes it.
        assertNull(s.decoder);
        s.showLockScreen();
        View w = windows(s).get(0);
        assertNull(((ExGifSurfaceView) w.findViewById(R.id.lock_surface)).getFrameBitmap());
        w.findViewById(R.id.btn_unlock).performClick();
        assertTrue(windows(s).isEmpty());
    }

    @Test
    public void bootAndUpdateBindAgainWhenLockOn() throws Exception {
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            Intent i = new Intent(action).setPackage(app.getPackageName());
            // the receiver the manifest declares for it
            BroadcastReceiver r = (BroadcastReceiver) Class.forName(app.getPackageManager().queryBroadcastReceivers(i, 0).get(0).activityInfo.name).newInstance();
            // With the lock off the receiver starts nothing; with it on it starts and binds the
            // service once; unbinding resets for the next action.
            prefs.edit().putBoolean("GIF_LOCKSCREEN", false).commit();
            r.onReceive(app, i);
            assertFalse(started());
            prefs.edit().putBoolean("GIF_LOCKSCREEN", true).commit();
            r.onReceive(app, i);
            assertTrue(started());
            assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
            ExLockScreenService.unbind(app);
        }
    }

    @Test
    public void preferenceRules() throws Exception {
        // The base LockScreenService is created directly, without binding.
        LockScreenService s = Robolectric.buildService(LockScreenService.class).create().get();
        File a = gif("a.gif", RED), b = gif("b.gif", GREEN), copy = gif("copy.gif", BLUE);
        // The first item's internal path exists, so it is used; the second's is missing, so the
        // source path is kept. Scale 4 and delay 5000 in the statics come from the second item.
        save(false, obj(a, copy.getPath(), 1, 1000), obj(b, "/missing/b.gif", 4, 5000));
        s.onSharedPreferenceChanged();
        waitFor(() -> s.decoder.getFrameCount() == 2);
        assertEquals(copy.getPath(), s.images.get(0).getFilePath());
        assertEquals(b.getPath(), s.images.get(1).getFilePath());
        assertEquals(4, VALUE_GIF_SCALE);
        assertEquals(5000, VALUE_GIF_DELAY);

        save(true, obj(a, null, 0, 0));
        // Reloading the same GIF keeps the decoder instance; saving a different GIF builds a new
        // one.
        CustomGifDecoder d = load(s);
        assertSame(d, load(s));
        save(true, obj(b, null, 0, 0));
        assertNotSame(d, load(s));
    }

    /**
     * Signals a preference change, waits until the static bitmap is set, and returns the decoder
     * then in use.
     */
    static CustomGifDecoder load(LockScreenService s) throws Exception {
        s.onSharedPreferenceChanged();
        waitFor(() -> bitmap != null);
        return s.decoder;
    }
}
