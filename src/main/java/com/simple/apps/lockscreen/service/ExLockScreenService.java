/*
 * Keeps a foreground service that, when the screen turns off, adds a full-screen overlay window
 * holding the GIF surface, an unlock button and, when a pattern is saved, a pattern pad. Static
 * fields link it to the rest of the app. bind and unbind hold the single ServiceConnection,
 * isRunning tells the boot receiver not to bind again, and instance lets onScreenOff reach the
 * live service. The decoded GIF arrives through the load listener and is kept in loadedDecoder, so
 * later windows reuse it. lockView is set while the window is up and cleared when it is removed.
 */
package com.simple.apps.lockscreen.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.simple.apps.lockscreen.R;
import com.simple.apps.lockscreen.gif.decoder.CustomGifDecoder;
import com.simple.apps.lockscreen.util.DisplayUtil;
import com.simple.apps.lockscreen.widget.ExGifSurfaceView;
import com.simple.apps.lockscreen.widget.PatternPad;

/**
 * The running lock screen: on screen off it puts a window with the saved GIF over everything, and
 * takes it away on unlock (after the saved pattern, when there is one). Its music plays while the
 * window shows.
 */
public class ExLockScreenService extends LockScreenService {
    public static boolean isRunning;
    private static ExLockScreenService instance;
    private static ServiceConnection connection;

    private WindowManager windowManager;
    private View lockView;
    private ExGifSurfaceView gifView;
    private PatternPad patternPad;
    private CustomGifDecoder loadedDecoder;

    /**
     * Starts the service and binds it, so that it loads the saved settings and listens for the
     * screen.
     */
    public static void bind(Context context) {
        // A non-null connection means bind already ran, so repeated calls neither start nor bind
        // the service twice.
        if (connection != null) {
            return;
        }
        Intent intent = new Intent(context, ExLockScreenService.class);
        // Started in the foreground and also bound with BIND_AUTO_CREATE; the connection callbacks
        // are empty because calls reach the service through the static instance, not the binder.
        ContextCompat.startForegroundService(context, intent);
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Undoes bind, so that the service stops; nothing happens when it is not bound.
     */
    public static void unbind(Context context) {
        if (connection != null) {
            try {
                context.unbindService(connection);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            connection = null;
        }
        context.stopService(new Intent(context, ExLockScreenService.class));
    }

    /**
     * The screen went off: the running service shows its lock screen.
     */
    public static void onScreenOff() {
        // instance is null before onCreate and after onDestroy, so a screen-off with no live
        // service is ignored.
        if (instance != null) {
            instance.showLockScreen();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        instance = this;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mLoadListener = new LoadListener() {
            @Override
            public void onFinish(final CustomGifDecoder decoder) {
                // The decoder is handed over through handler. When no window is showing, it waits
                // in loadedDecoder for the next showLockScreen.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadedDecoder = decoder;
                        if (gifView != null) {
                            gifView.loadImage(decoder);
                        }
                    }
                });
            }
        };
        registerReceiver(ringerMode, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
    }

    @Override
    public void onDestroy() {
        // Removes any window that is showing before the service goes, so no overlay outlives it.
        hideLockScreen();
        unregisterReceiver(ringerMode);
        isRunning = false;
        instance = null;
        super.onDestroy();
    }

    /**
     * The music plays only on the lock screen.
     */
    @Override
    public void audioPlay() {
        // Keeps music from starting unless the window is up; showLockScreen calls this only after
        // lockView is set.
        if (lockView != null) {
            super.audioPlay();
        }
    }

    public void showLockScreen() {
        // A second screen-off while the window is up must not add another view.
        if (lockView != null) {
            return;
        }
        lockView = LayoutInflater.from(this).inflate(R.layout.lock_screen, null);
        gifView = (ExGifSurfaceView) lockView.findViewById(R.id.lock_surface);
        // The pad appears only if a pattern is saved when the window opens; otherwise patternPad
        // stays null and the unlock button alone unlocks.
        if (PatternPad.getSaved(this) != null) {
            View pad = lockView.findViewById(R.id.pattern_pad);
            pad.setVisibility(View.VISIBLE);
            patternPad = new PatternPad(pad);
            patternPad.clear(R.string.pattern_msg_unlock);
            pad.findViewById(R.id.pattern_ok).setOnClickListener(unlockListener);
        }
        lockView.findViewById(R.id.btn_unlock).setOnClickListener(unlockListener);

        boolean statusBar = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("LOCKSCREEN_STATUS_BAR", true);
        // TYPE_APPLICATION_OVERLAY is required from Android 8 and TYPE_PHONE is used before it;
        // both need the draw-over-apps right. FLAG_SHOW_WHEN_LOCKED places the window above the
        // keyguard.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | (statusBar ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN),
                PixelFormat.TRANSLUCENT);
        if (!statusBar) {
            DisplayUtil.SystemUi.getInstance().apply(DisplayUtil.SystemUi.MODE.STATUSBAR_STRICKY, lockView);
        }
        windowManager.addView(lockView, params);
        // loadedDecoder is still null when the GIF has not loaded yet; the load listener hands the
        // decoder to this view when it arrives.
        gifView.loadImage(loadedDecoder);
        audioPlay();
    }

    private final View.OnClickListener unlockListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String saved = PatternPad.getSaved(ExLockScreenService.this);
            // Unlocks when there is no pad or no saved pattern, or when the entry equals the saved
            // one; otherwise the pad resets with a wrong-pattern message and the window stays.
            if (patternPad != null && saved != null && !saved.equals(patternPad.getPattern())) {
                patternPad.clear(R.string.pattern_msg_wrong);
                return;
            }
            hideLockScreen();
        }
    };

    public void hideLockScreen() {
        if (lockView == null) {
            return;
        }
        // The surface is reset before the view leaves the window, and the music pauses only after
        // lockView is null.
        gifView.init();
        windowManager.removeView(lockView);
        lockView = null;
        gifView = null;
        patternPad = null;
        audioPause();
    }
}
