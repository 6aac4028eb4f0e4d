/*
 * Exercises the audio player wrapper from creation to release, and how an audio uri is turned into
 * a file path, with Robolectric's media player shadow supplying playback state and failures.
 */
package com.simple.apps.lockscreen.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.database.*;
import android.media.MediaPlayer;
import android.net.Uri;

import com.simple.apps.lockscreen.util.media.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioSourceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** "audio.data" documents have a _data column, others only a title. */
    public static class Provider extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Returns one row whatever the query asks, so the column name alone decides what the
         * lookup can find.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            boolean data = u.getAuthority().equals("audio.data");
            MatrixCursor c = new MatrixCursor(new String[] { data ? "_data" : "title" });
            c.addRow(new Object[] { data ? "/music/a.mp3" : "a" });
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void playerRules() {
        // Before any source is set, play, pause and volume calls must pass without a player being
        // made.
        ExMediaPlayer player = new ExMediaPlayer(context);
        player.play();
        player.pause();
        player.setVolume(0.5f);
        assertNull(player.getPlayer());

        MediaStoreItem item = new MediaStoreItem();
        item.setFilePath("/missing/a.mp3");
        item.setUri(Uri.parse("content://audio.none/1"));
        // The path is missing and media info is registered only for the uri's source, so playback
        // comes from the uri.
        DataSource source = DataSource.toDataSource(context, item.getUri());
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
        player.setDataSource(item);
        MediaPlayer mp = player.getPlayer();
        // Setting a source is enough to start playing, already looping.
        assertTrue(mp.isPlaying() && mp.isLooping());
        player.pause();
        assertFalse(mp.isPlaying());
        player.play();
        assertTrue(mp.isPlaying());
        player.setVolume(0.25f);
        assertEquals(0.25f, shadowOf(mp).getLeftVolume(), 0);
        // Release must both end the platform player and drop it from the wrapper.
        player.release();
        assertNull(player.getPlayer());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());

        // Making the same source throw IOException checks that a failed setup leaves no player
        // behind.
        ShadowMediaPlayer.addException(source, new IOException());
        player.setDataSource(item);
        assertNull(player.getPlayer());
    }

    @Test
    public void audioPath() {
        Robolectric.setupContentProvider(Provider.class, "audio.data");
        Robolectric.setupContentProvider(Provider.class, "audio.none");
        // A file uri gives its path directly, a content row with _data gives that column, and a
        // row without it gives null.
        assertEquals("/music/b.mp3", FileUtil.getAudioPath(context, Uri.parse("file:///music/b.mp3")));
        assertEquals("/music/a.mp3", FileUtil.getAudioPath(context, Uri.parse("content://audio.data/1")));
        assertNull(FileUtil.getAudioPath(context, Uri.parse("content://audio.none/1")));
    }
}
