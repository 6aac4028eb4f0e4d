package com.simple.apps.lockscreen.activity;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.*;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.*;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import com.simple.apps.lockscreen.R;
import com.simple.apps.lockscreen.service.ExLockScreenService;
import com.sun.net.httpserver.HttpServer;
import java.net.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    Application app = RuntimeEnvironment.getApplication();
    HttpServer server;
    /**
     * The server thread reads body while the test thread changes it between launches, hence
     * volatile.
     */
    volatile String body;
    /**
     * Counts /notice requests; incremented on the server's thread and read by the polling loop.
     */
    AtomicInteger hits = new AtomicInteger();

    @Before
    @After
    public void resetService() {
        if (server != null) server.stop(0);
        ExLockScreenService.unbind(app);
        ExLockScreenService.isRunning = false;
    }

    void serve() throws Exception {
        // Retries the bind every 100 ms and rethrows only after more than 300 failures, about
        // thirty seconds.
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18089), 0);
            } catch (BindException e) { // another test run holds the port for a while
                if (i > 300) throw e;
                Thread.sleep(100);
            }
        }
        server.createContext("/notice", x -> {
            hits.incrementAndGet();
            // A length of 0 sends the body chunked; a null body gives a bare 404.
            x.sendResponseHeaders(body == null ? 404 : 200, 0);
            if (body != null) x.getResponseBody().write(body.getBytes("UTF-8"));
            x.close();
        });
        server.start();
    }

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean noticeThreadAlive() {
        // Looks for any live thread whose stack trace mentions AdmobUtil$1, meaning the notice
        // request is still running.
        return Arrays.deepToString(Thread.getAllStackTraces().values().toArray()).contains("AdmobUtil$1");
    }

    // launches the editor and waits until its notice request was answered and handled
    MainActivity launchWithNotice() throws Exception {
        // A hit count above this value proves the launch made its own request, not an earlier one.
        int before = hits.get();
        MainActivity a = launch();
        long end = System.currentTimeMillis() + 5000;
        // Spins for up to five seconds, idling the main looper every 10 ms so the answer's handler
        // runs, until a new hit is seen and the notice thread is gone.
        while ((hits.get() == before || noticeThreadAlive()) && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        assertTrue("notice asked for", hits.get() > before);
        idle();
        return a;
    }

    List<String> started(Activity a) {
        var out = new ArrayList<String>();
        // Drains the activity's started intents into "action data" strings, so each call returns
        // only the starts since the last one.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) out.add(i.getAction() + " " + i.getData());
        return out;
    }

    @Test
    public void editorOpens() {
        MainActivity a = launch();
        assertNotNull(((Toolbar) a.findViewById(R.id.toolBar)).getLogo());
        assertEquals("GIF Lock Screen", ((TextView) a.findViewById(R.id.txt_title)).getText().toString());
        // Each pair is a spinner and its string array; every spinner must list exactly those
        // entries, in order, with position 0 selected.
        int[][] sp = {{R.id.spinner_scale, R.array.scale}, {R.id.spinner_speed, R.array.speed},
                {R.id.spinner_delay, R.array.delay}, {R.id.spinner_rotate, R.array.rotate}, {R.id.spinner_effect, R.array.effect}};
        for (int[] s : sp) {
            Spinner v = a.findViewById(s[0]);
            String[] items = a.getResources().getStringArray(s[1]);
            assertEquals(items.length, v.getAdapter().getCount());
            for (int i = 0; i < items.length; i++) assertEquals(items[i], v.getItemAtPosition(i).toString());
            assertEquals(0, v.getSelectedItemPosition());
        }
        assertTrue(a.findViewById(R.id.zoomControls) instanceof ZoomControls);
        for (int id : new int[] {R.id.btn_search, R.id.btn_save, R.id.btn_init}) assertTrue(a.findViewById(id) instanceof Button);
        for (int id : new int[] {R.id.btn_option, R.id.btn_remove}) assertTrue(a.findViewById(id) instanceof ImageButton);
    }

    @Test
    public void httpNoticeOpensDialogUntilNever() throws Exception {
        // A body that is a link makes the editor show the notice dialog.
        body = "http://notice.example/page";
        serve();
        MainActivity a = launchWithNotice();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // Discards the intents started during launch so that only the button's intent is compared.
        started(a);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList(Intent.ACTION_VIEW + " " + body), started(a));

        launchWithNotice();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("noti", true));
        int shown = ShadowDialog.getShownDialogs().size();
        launchWithNotice();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void noDialogForNoAnswerPlainTextOrKorean() throws Exception {
        serve();
        // body is still null here, so this launch gets a 404; an empty body, plain text and a link
        // under the Korean locale follow, and none may show a dialog.
        launchWithNotice(); // 404
        body = "";
        launchWithNotice();
        body = "notice without a link";
        launchWithNotice();
        body = "http://notice.example/page";
        RuntimeEnvironment.setQualifiers("ko");
        launchWithNotice();
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void withoutNetworkDialogOkFinishes() {
        var cm = shadowOf(app.getSystemService(ConnectivityManager.class));
        // With no networks and no active network info, launch shows a non-cancelable dialog whose
        // OK button finishes the activity.
        cm.clearAllNetworks();
        cm.setActiveNetworkInfo(null);
        MainActivity a = launch();
        var d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertFalse(shadowOf(d).isCancelable());
        assertFalse(a.isFinishing());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void secondLauncherLaunchFinishes() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Only a launcher launch that is not the task root finishes, and it finishes before the
        // layout is set, so the toolbar is absent.
        boolean[][] cases = {{false, true, true}, {false, false, false}, {true, true, false}}; // root, launcher, finishes
        for (boolean[] c : cases) {
            var ctl = Robolectric.buildActivity(MainActivity.class, c[1] ? launcher : new Intent());
            // Must be set before create, since the root check runs during onCreate.
            shadowOf(ctl.get()).setIsTaskRoot(c[0]);
            MainActivity a = ctl.create().get();
            assertEquals(c[2], a.isFinishing());
            assertEquals(c[2], a.findViewById(R.id.toolBar) == null);
        }
    }

    @Test
    public void backTwiceWithinASecondFinishes() {
        MainActivity a = launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(a.getString(R.string.toast_msg_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // Letting 1100 ms pass puts the next press outside the one-second window, so it shows a
        // second toast instead of finishing; the third press, inside the window, finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(a.isFinishing());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(a.isFinishing());
    }

    @Test
    public void asksForBatteryExemptionAndPermissions() throws Exception {
        // The leading space and "package:" match the "action data" format that started(Activity)
        // builds.
        String pkg = " package:" + app.getPackageName();
        String[] perms = {READ_MEDIA_IMAGES, READ_MEDIA_AUDIO, POST_NOTIFICATIONS};
        MainActivity a = launch();
        // The first launch opens the battery-optimisation and overlay settings screens and
        // requests all three runtime permissions, which the manifest must declare along with
        // SYSTEM_ALERT_WINDOW.
        assertTrue(started(a).containsAll(Arrays.asList(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS + pkg, Settings.ACTION_MANAGE_OVERLAY_PERMISSION + pkg)));
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions).containsAll(Arrays.asList(perms)));
        var declared = Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        assertTrue(declared.containsAll(Arrays.asList(perms)) && declared.contains(SYSTEM_ALERT_WINDOW));

        // Once the exemption, permissions and overlay right are granted, a new launch starts no
        // screen and requests nothing.
        shadowOf(app.getSystemService(android.os.PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(app).grantPermissions(perms);
        ShadowSettings.setCanDrawOverlays(true);
        a = launch();
        assertEquals(Collections.emptyList(), started(a));
        assertNull(shadowOf(a).getLastRequestedPermission());
    }

    @Test
    public void lockScreenOnAtStartBindsService() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("GIF_LOCKSCREEN", true).commit();
        // While isRunning is true the launch leaves the service alone; after it is cleared, the
        // launch starts the service and holds one binding.
        ExLockScreenService.isRunning = true;
        launch();
        assertNull(shadowOf(app).getNextStartedService());
        ExLockScreenService.isRunning = false;
        launch();
        assertEquals(ExLockScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }
}
