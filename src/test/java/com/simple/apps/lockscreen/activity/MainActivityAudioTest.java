/*
 * Drives MainActivity's background-audio menu under Robolectric. Each picker result is fed back
 * through the shadow activity. The tests then check the stored CommonObj, both in memory and in
 * shared preferences, along with the preview surface's player and a restart of
 * ExLockScreenService. The helpers share the activity and the preferences. Each test relies on
 * setUp having cleared the service state and the started-service record, so only services started
 * by the test itself are seen.
 */
package com.simple.apps.lockscreen.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.simple.apps.lockscreen.*;
import com.simple.apps.lockscreen.preference.CommonObj;
import com.simple.apps.lockscreen.service.ExLockScreenService;
import com.simple.apps.lockscreen.util.AudioSourceTest;
import com.simple.apps.lockscreen.util.media.ExMediaPlayer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityAudioTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private MainActivity activity;

    @Before
    public void setUp() {
        // Resets the service's static state by reflection, because static fields are not reset
        // between tests in the same run.
        ReflectionHelpers.setStaticField(ExLockScreenService.class, "connection", null);
        ExLockScreenService.isRunning = false;
        prefs.edit().putBoolean("GIF_LOCKSCREEN", true).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Drops services started while the activity was built, so assertRebound and
        // resultWithoutUriStoresNothing see only starts caused by the test.
        shadowOf(app).clearStartedServices();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the audio menu's list dialog, clicks entry sel and returns the activity started for a
     * result, or null when the entry starts none, as entry 1 does when it removes the audio.
     */
    private IntentForResult menu(int sel) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_audio_bg));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, sel, sel);
        idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void pick(Uri uri, DataSource source) {
        // ShadowMediaPlayer only accepts data sources it has media info for; this registers a 1000
        // ms clip with no preparation delay so the preview can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentForResult request = menu(0);
        assertEquals(106, request.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        // Answers the open-document request as if the user chose uri, then idles so that work
        // posted to the main looper runs before any assertion.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    private String pickFile() throws Exception {
        String path = TestMedia.write(app.getCacheDir(), "a.mp3", new byte[] { 1 }).getPath();
        pick(Uri.parse("file://" + path), DataSource.toDataSource(path));
        return path;
    }

    /** Creates or destroys the preview's surface; returns the preview's player. */
    private MediaPlayer surface(boolean created) {
        Object view = activity.findViewById(R.id.ExSurfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        // Iterates over a copy because a callback may add or remove holder callbacks while it
        // runs.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            if (created) callback.surfaceCreated(holder);
            else callback.surfaceDestroyed(holder);
        }
        // The player is read by reflection; null means the preview built no player.
        ExMediaPlayer player = ReflectionHelpers.getField(view, "audioPlayer");
        return player == null ? null : player.getPlayer();
    }

    private void assertAudio(String uri, String path) {
        // The "{}" default makes Gson build a CommonObj with null fields when nothing was saved,
        // so the null expectations still hold.
        CommonObj saved = new Gson().fromJson(prefs.getString("COMMON_PREF", "{}"), CommonObj.class);
        for (CommonObj obj : new CommonObj[] { activity.mCommonObj, saved }) {
            assertEquals(uri, obj.getBgAudioUri());
            assertEquals(path, obj.getBgAudioPath());
        }
    }

    private void assertRebound() {
        // Expects the change to stop a service and then start ExLockScreenService again.
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertEquals(ExLockScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void chooseStoresPlaysAndRebinds() throws Exception {
        String path = pickFile();
        assertAudio("file://" + path, path);
        MediaPlayer first = surface(true);
        assertTrue(first.isPlaying());
        assertFalse(surface(false).isPlaying());
        assertRebound();
        assertEquals(activity.getString(R.string.toast_msg_audio_bg), ShadowToast.getTextOfLatestToast());

        // With this provider the content uri is stored without a file path, as the check below
        // shows.
        Robolectric.setupContentProvider(AudioSourceTest.Provider.class, "audio.none");
        Uri second = Uri.parse("content://audio.none/2");
        pick(second, DataSource.toDataSource(app, second));
        assertAudio(second.toString(), null);
        // Choosing new audio releases the earlier player, whose shadow reaches END, and the next
        // created surface gets a player for the new source.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(DataSource.toDataSource(app, second), shadowOf(surface(true)).getDataSource());
    }

    @Test
    public void removeClearsReleasesAndRebinds() throws Exception {
        pickFile();
        MediaPlayer player = surface(true);
        while (shadowOf(app).getNextStoppedService() != null) ;
        shadowOf(app).clearStartedServices();
        menu(1);
        assertAudio(null, null);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // After removal, creating the surface builds no player at all.
        assertNull(surface(true));
        assertRebound();
    }

    @Test
    public void resultWithoutUriStoresNothing() {
        // An OK result without data must change nothing: no saved uri, no service restart and no
        // toast.
        shadowOf(activity).receiveResult(menu(0).intent, Activity.RESULT_OK, new Intent());
        idle();
        assertAudio(null, null);
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
