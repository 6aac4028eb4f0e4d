package com.simple.apps.lockscreen.util.media;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.text.TextUtils;

import java.io.File;

/**
 * Plays one media item in a loop through android.media.MediaPlayer.
 */
public class ExMediaPlayer {
    public enum MediaType {
        AUDIO
    }

    private final Context context;
    private MediaType mediaType = MediaType.AUDIO;
    private MediaPlayer player;

    public ExMediaPlayer(Context context) {
        this.context = context;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * Null until a source has been set, and again after release or a source that failed.
     */
    public MediaPlayer getPlayer() {
        return player;
    }

    /**
     * Prepares the item (its file, else its Uri), loops it and starts playing.
     */
    public void setDataSource(MediaStoreItem item) {
        release();
        player = new MediaPlayer();
        try {
            if (mediaType == MediaType.AUDIO) {
                player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            }
            String path = item.getFilePath();
            if (!TextUtils.isEmpty(path) && new File(path).isFile()) {
                player.setDataSource(path);
            } else {
                player.setDataSource(context, item.getUri());
            }
            player.setLooping(true);
            player.prepare();
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
            release();
        }
    }

    public void play() {
        if (player != null && !player.isPlaying()) {
            player.start();
        }
    }

    public void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }
}
