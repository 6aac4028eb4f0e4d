/*
 * Checks that a lock-screen service with an audio background stays idle until the screen turns
 * off, then shows one window view and loops the track, follows ringer changes and stops when the
 * unlock button is clicked.
 */
package com.simple.apps.lockscreen.service;

import static android.media.AudioManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.*;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.*;

import com.google.gson.Gson;
import com.simple.apps.lockscreen.*;
import com.simple.apps.lockscreen.preference.CommonObj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockScreenAudioTest {
    @Test
    public void screenOffPlaysLoopingAndRingerMutes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String path = TestMedia.write(app.getCacheDir(), "a.mp3", new byte[] { 1 }).getPath();
        // Registers info for the file's source with Robolectric's media player shadow: 1000 ms
        // duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        CommonObj obj = new CommonObj();
        obj.setBgAudioUri("file://" + path);
        obj.setBgAudioPath(path);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("GIF_LOCKSCREEN", true)
                .putString("COMMON_PREF", new Gson().toJson(obj)).commit();
        ExLockScreenService service = Robolectric.buildService(ExLockScreenService.class).create().bind().get();
        // No player exists before the screen turns off.
        assertNull(service.audioPlayer);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Delivers the queued broadcast and runs what it posts on the main thread before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
        assertEquals(1, views.size());
        MediaPlayer player = service.audioPlayer.getPlayer();
        assertTrue(player.isLooping());

        AudioManager audio = app.getSystemService(AudioManager.class);
        // -1 checks the starting state without touching the ringer; each later mode is set and
        // broadcast in turn.
        for (int mode : new int[] { -1, RINGER_MODE_SILENT, RINGER_MODE_NORMAL, RINGER_MODE_VIBRATE, RINGER_MODE_NORMAL }) {
            if (mode >= 0) {
                audio.setRingerMode(mode);
                app.sendBroadcast(new Intent(RINGER_MODE_CHANGED_ACTION));
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Only the start and normal mode should play at volume 1; silent and vibrate must
            // pause with left volume 0, and the second normal must resume.
            boolean on = mode < 0 || mode == RINGER_MODE_NORMAL;
            assertEquals(on, player.isPlaying());
            assertEquals(on ? 1f : 0f, shadowOf(player).getLeftVolume(), 0);
        }

        views.get(0).findViewById(R.id.btn_unlock).performClick();
        assertFalse(player.isPlaying());
    }
}
