package com.simple.apps.lockscreen.exoplayer;

import android.content.Context;

import com.simple.apps.lockscreen.util.media.ExMediaPlayer;

/**
 * The lock screen's player: the same looping player as the editor's.
 */
public class ExoMediaPlayer extends ExMediaPlayer {
    public ExoMediaPlayer(Context context) {
        super(context);
    }
}
