/*
 * Loads lock-screen settings stored as JSON under "COMMON_PREF" in the default shared preferences,
 * copies them into static fields, and prepares what the lock screen shows: a background bitmap, an
 * animated or slideshow decoder, and looping background audio. onStartCommand and onBind both lead
 * to onSharedPreferenceChanged, which builds media items and passes to onChaged; onChaged decodes
 * the background and either reuses the current decoder or starts loadImage on a worker thread.
 * Each path ends by handing a decoder or null to mLoadListener. onBind also puts the service in
 * the foreground and registers LockScreenReceiver when "GIF_LOCKSCREEN" is set.
 */
package com.simple.apps.lockscreen.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.InflateException;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.simple.apps.lockscreen.R;
import com.simple.apps.lockscreen.exoplayer.ExoMediaPlayer;
import com.simple.apps.lockscreen.gif.decoder.CustomGifDecoder;
import com.simple.apps.lockscreen.preference.CommonObj;
import com.simple.apps.lockscreen.preference.MediaObj;
import com.simple.apps.lockscreen.receiver.LockScreenReceiver;
import com.simple.apps.lockscreen.util.CommonUtil;
import com.simple.apps.lockscreen.util.DisplayUtil;
import com.simple.apps.lockscreen.util.GIFDecoder;
import com.simple.apps.lockscreen.util.ImageUtil;
import com.simple.apps.lockscreen.util.LogUtil;
import com.simple.apps.lockscreen.util.media.MediaStoreItem;
import com.simple.apps.lockscreen.util.media.MediaStoreUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Most settings live in public static fields, so any code reading them sees the values of the
 * latest reload, and the last load overwrites them in place.
 */
public class LockScreenService extends Service {

    /**
     * Rebuilt on every reload; loadImage gets a copy so a later clear does not change the list a
     * running worker is reading.
     */
    protected ArrayList<MediaStoreItem> images = new ArrayList<>();
    protected MediaStoreItem image = new MediaStoreItem();

    private MediaStoreItem audio = new MediaStoreItem();
    /**
     * Bound to the main looper, so posted runnables and toasts run on the UI thread even when
     * posted from the decoder thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reacts only to ringer-mode changes and leaves muting and pausing to setRingerMode.
     */
    protected BroadcastReceiver ringerMode = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
                setRingerMode();
            }
        }
    };
    /**
     * Overwritten from CommonObj on each reload; VALUE_COLOR_BG starts as black until the first
     * reload.
     */
    public static int VALUE_COLOR_BG = Color.BLACK, VALUE_EFFECT;
    public static boolean VALUE_GIF, VALUE_GIF_SCROLL, VALUE_SAMSUNG_PHONE;

    public static float VALUE_USER_XPOS, VALUE_USER_YPOS, VALUE_GIF_ZOOM, VALUE_GIF_SPEED;
    public static long VALUE_GIF_DELAY;
    public static int VALUE_GIF_ROTATE, VALUE_GIF_SCALE;

    public static Bitmap bgImage, bitmap;
    /**
     * Keeps its previous value if parsing throws, because the assignment never completes in that
     * case.
     */
    public static CommonObj mCommonObj;
    private LockScreenReceiver mReceiver;
    private Toast toast;
    public ExoMediaPlayer audioPlayer;
    public CustomGifDecoder decoder;

    /**
     * Called with the ready decoder, or with null when nothing could be loaded; it can run on the
     * main thread or on the decoder thread.
     */
    public LoadListener mLoadListener;
    public interface LoadListener {
        void onFinish(CustomGifDecoder decoder);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The comparison key of the last GIF item from the previous GIF-mode reload, used to decide
     * whether the decoder can be reused.
     */
    private String tempUri;
    /**
     * Runs on the main thread through handler, so reloads requested by start commands are
     * serialized there.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            onSharedPreferenceChanged();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Removing the pending runnable before posting collapses several start commands within 100
        // ms into a single reload.
        if (handler != null) {
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 100);
        }
        // START_STICKY asks the system to recreate the service after it is killed, so the lock
        // screen keeps being served.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Notification notification = CommonUtil.setNotification(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notification.visibility = Notification.VISIBILITY_SECRET;
        }
        // Below Android O an empty Notification is passed instead of the built one; from O on the
        // built notification is required to stay in the foreground.
        startForeground(6208, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? notification : new Notification());
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Posting under the same id 6208 replaces the foreground notification rather than
            // adding a second one.
            notificationManager.notify(6208, notification);

            // Sets VISIBILITY_SECRET on each active notification object this app can see, from
            // Android M on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (StatusBarNotification statusBarNotification : notificationManager.getActiveNotifications()) {
                    statusBarNotification.getNotification().visibility = Notification.VISIBILITY_SECRET;
                }
            }

            // From Android O the channel named "default_channel" is deleted; any failure in this
            // block is only logged so binding continues.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String id = "default_channel";

                notificationManager.getNotificationChannel(id);
                notificationManager.deleteNotificationChannel(id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reload settings before the receiver is set up, so the service has current data as soon
        // as it is bound.
        onSharedPreferenceChanged();

        try {
            // The old receiver is always dropped first, so repeated binds never leave two
            // registrations active.
            if (mReceiver != null) {
                unregisterReceiver(mReceiver);
                mReceiver = null;
            }
        } catch (IllegalArgumentException illegalArgumentException) {
            illegalArgumentException.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

            // The receiver is registered only while "GIF_LOCKSCREEN" is true; otherwise mReceiver
            // stays null after the unregister above.
            boolean enableGifLockScreen = preferences.getBoolean("GIF_LOCKSCREEN", false);
            if (enableGifLockScreen) {
                mReceiver = new LockScreenReceiver();
                final IntentFilter intentFilter = new IntentFilter();
                // The maximum priority asks that this receiver get screen on/off broadcasts ahead
                // of lower-priority receivers.
                intentFilter.setPriority(Integer.MAX_VALUE);
                intentFilter.addAction(Intent.ACTION_MY_PACKAGE_REPLACED);
                intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
                intentFilter.addAction(Intent.ACTION_SCREEN_ON);
                intentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
                registerReceiver(mReceiver, intentFilter);
            }
        }

        // Returning null means clients get no binder interface; binding only triggers the setup
        // above.
        return null;
    }

    public void onSharedPreferenceChanged() {
        // 현재 작업 중지(onChaged() 에서 다시 시작할 예정)
        audioRelease();
        getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // A missing key yields null JSON, which Gson parses to null, so that case ends in the
            // null branch below.
            String json = preferences.getString("COMMON_PREF", null);
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();
            mCommonObj = gson.fromJson(json, new TypeToken<CommonObj>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without settings the listener gets null so the caller can stop waiting; audio has
        // already been released above.
        if (mCommonObj == null) {
            if (mLoadListener != null) {
                mLoadListener.onFinish(null);
            }
            return;
        }


        // 이전에 사용한 gif 모드 값 저장
        boolean previousGifMode = VALUE_GIF;
        // 현재 gif 값 임시 저장
        String tempUri = null;

        // gif
        images.clear();

        // 전역 변수에 할당
        VALUE_COLOR_BG = mCommonObj.getColor();
        // VALUE_GIF is read into previousGifMode before this block, so the old mode can be
        // compared with the new one at the end.
        VALUE_GIF_SCROLL = mCommonObj.isScrolling();
        VALUE_SAMSUNG_PHONE = mCommonObj.isSamsung();
        VALUE_GIF = mCommonObj.isGif();
        VALUE_EFFECT = mCommonObj.getEffect();

        // 배경 이미지 정보 추출 및 할당
        String bgImagePath = mCommonObj.getInternalBgImagePath();
        // The internal-storage copy is preferred only when its path is non-empty and the file
        // exists; otherwise the original path is used, for example an internal path to a deleted
        // file falls back to getBgImagePath().
        if (TextUtils.isEmpty(bgImagePath)) bgImagePath = mCommonObj.getBgImagePath();
        else {
            // 내부 저장소 경로가 비어 있지 않을 경우, 실제 경로에 파일이 존재하는지 체크 후 없으면 원래 경로를 지정
            try {
                if (!new File(bgImagePath).exists()) {
                    bgImagePath = mCommonObj.getBgImagePath(); // 파일이 존재하지 않으면 기존 방식을 사용
                }
            } catch (Exception e) {
                e.printStackTrace();
                bgImagePath = mCommonObj.getBgImagePath(); // 에러 발생시 기존 방식을 사용
            }
        }

        String bgImageUriString = mCommonObj.getBgImageUri();
        // An empty or null URI string becomes a null Uri, so an item may carry only a path, only a
        // Uri, or neither.
        Uri bgImageUri = !TextUtils.isEmpty(bgImageUriString) ? Uri.parse(bgImageUriString) : null;

        image = new MediaStoreItem();
        image.setFilePath(bgImagePath);
        image.setUri(bgImageUri);

        // 배경 음악 정보 추출 및 할당
        String bgAudioPath = mCommonObj.getBgAudioPath();
        String bgAudioUriString = mCommonObj.getBgAudioUri();
        Uri bgAudioUri = !TextUtils.isEmpty(bgAudioUriString) ? Uri.parse(bgAudioUriString) : null;

        audio = new MediaStoreItem();
        audio.setFilePath(bgAudioPath);
        audio.setUri(bgAudioUri);

        // gif
        ArrayList<MediaObj> mediaObjs = mCommonObj.getPrefList();
        // Every MediaObj becomes one MediaStoreItem, in list order.
        if (mediaObjs != null) {
            for (MediaObj obj : mCommonObj.getPrefList()) {
                // These statics are overwritten on each pass, so after the loop they hold the last
                // item's scale, speed, delay, rotation, zoom and position.
                VALUE_GIF_SCALE = obj.getScale();
                VALUE_GIF_SPEED = obj.getSpeed();
                VALUE_GIF_DELAY = obj.getDelay();
                VALUE_GIF_ROTATE = obj.getRotate();
                VALUE_GIF_ZOOM = obj.getZoom();
                VALUE_USER_XPOS = obj.getUserX();
                VALUE_USER_YPOS = obj.getUserY();

                // gif 경로 정보 추출하여 할당
                String filePath = obj.getInternalFilePath();
                if (TextUtils.isEmpty(filePath)) filePath = obj.getFilePath();
                else {
                    // 내부 저장소 경로가 비어 있지 않을 경우, 실제 경로에 파일이 존재하는지 체크 후 없으면 원래 경로를 지정
                    try {
                        if (!new File(filePath).exists()) {
                            filePath = obj.getFilePath(); // 파일이 존재하지 않으면 기존 방식을 사용
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        filePath = obj.getFilePath(); // 에러 발생시 기존 방식을 사용
                    }
                }

                String uri = obj.getFileUri();
                // The comparison key defaults to the URI string and switches to the resolved path
                // when one exists; after the loop it belongs to the last item only.
                tempUri = uri;
                Uri fileUri = !TextUtils.isEmpty(uri) ? Uri.parse(uri) : null;

                MediaStoreItem item = new MediaStoreItem();
                item.setFilePath(filePath);
                item.setUri(fileUri);
                images.add(item);

                // 경로가 있으면 Uri 대신 경로를 비교 값으로 사용
                if (!TextUtils.isEmpty(filePath)) {
                    tempUri = filePath;
                }
            }

            // 애니메이션 값이 거짓이면서 gif (uri) 개수가 2 이상일 때는 스크롤 사용 안 함
            if (!VALUE_GIF && mCommonObj.getPrefList().size() > 1) {
                // With animation off and two or more items, scrolling is forced off; for example
                // three still images with isGif false give VALUE_GIF_SCROLL false whatever was
                // saved.
                VALUE_GIF_SCROLL = false;
            }
        }

        // gif 모드가 유지되고 마지막 gif 값이 이전과 같으면 기존 디코더를 재사용
        boolean isSame = false;
        // Outside GIF mode isSame stays false and the stored key is left untouched.
        if (VALUE_GIF) {
            // For example a stored key "/a.gif" and a new key "/a.gif" give isSame true; an empty
            // stored key always gives false.
            isSame = !TextUtils.isEmpty(this.tempUri) && this.tempUri.equals(tempUri);
            this.tempUri = tempUri;
        }

        // The decoder is reused only when the GIF mode is unchanged and the last item's key
        // matches, which in practice requires GIF mode on both times.
        onChaged(preferences, previousGifMode == VALUE_GIF && isSame);
    }

    /**
     * Stops audio, reloads the background bitmap, then either reuses the existing decoder or
     * starts a fresh load, and finally restarts audio if an audio item is set.
     */
    private void onChaged(SharedPreferences preferences, boolean isBitmapOnly) {
        // 작업 중지
        audioRelease();

        // The old background is cleared before decoding so two full-size bitmaps are not held at
        // once.
        ImageUtil.clearBitmap(bgImage);
        bgImage = null;

        if (MediaStoreItem.isValid(image)) {
            try {
                Context context = getApplicationContext();
                // Backgrounds whose extension contains "gif" are read through GIFDecoder from a
                // stream; a null stream leaves bgImage null.
                if (MediaStoreItem.getExtension(context, image).toLowerCase().contains("gif")) {
                    InputStream inputStream = MediaStoreUtil.getInputStream(context, image);
                    bgImage = inputStream != null ? new GIFDecoder(context).getBitmap(inputStream) : null;
                } else {
                    Point point = DisplayUtil.getScreenSize(context);
                    // When DisplayUtil reports 0 by 0, the display metrics size is used so the
                    // bitmap is not requested at zero size.
                    if (point.equals(0, 0)) {
                        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                        point = new Point(displayMetrics.widthPixels, displayMetrics.heightPixels);
                    }
                    bgImage = MediaStoreUtil.getBitmap(context, image, point.x, point.y);

                }
                // The decoded bitmap is rotated by the orientation MediaStoreUtil reports for the
                // item, so a rotated photo shows upright.
                bgImage = ImageUtil.getRotatedBitmap(bgImage, MediaStoreUtil.getOrientation(context, image));
            } catch (OutOfMemoryError outOfMemoryError) {
                outOfMemoryError.printStackTrace();

                // The previous toast is cancelled first so repeated failures show one message;
                // both catch blocks show the out-of-memory text.
                if (toast != null) toast.cancel();
                toast = Toast.makeText(this, R.string.toast_msg_out_of_memory, Toast.LENGTH_SHORT);
                toast.show();
            } catch (Exception e) {
                e.printStackTrace();

                if (toast != null) toast.cancel();
                toast = Toast.makeText(this, R.string.toast_msg_out_of_memory, Toast.LENGTH_SHORT);
                toast.show();
            }
        }

        // The reuse path needs a live decoder; with decoder null a full load runs even when
        // isBitmapOnly is true.
        if (isBitmapOnly && decoder != null) {
            if (bgImage == null) decoder.getFrame(0);
            if (mLoadListener != null) mLoadListener.onFinish(decoder);
        } else {
            // A copy is passed so the worker thread keeps its own list while images can be rebuilt
            // by a later reload.
            loadImage(new ArrayList<>(images));
        }

        // audioRelease ran at the start, so audioPlay here always creates a new player.
        if (MediaStoreItem.isValid(audio)) {
            audioPlay();
        }
    }

    /**
     * Destroys the previous decoder, starts a new one, and reads the items on a background thread
     * before reporting through mLoadListener.
     */
    private void loadImage(final ArrayList<MediaStoreItem> images) {
        ImageUtil.clearBitmap(bitmap);
        bitmap = null;
        if (decoder != null) {
            decoder.onDestroy();
        }
        // The local final copy lets the worker compare itself with this.decoder later and detect
        // that a newer load has replaced it.
        final CustomGifDecoder decoder = this.decoder = new CustomGifDecoder(this);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    // An empty list throws here and ends in the Exception branch below.
                    MediaStoreItem item = images.get(0);
                    String extension = MediaStoreItem.getExtension(LockScreenService.this, item);
                    // A single item with a GIF extension is read as an animation; everything else,
                    // including several GIFs, is read as a list.
                    if (images.size() == 1 && extension.toLowerCase().contains("gif")) {
                        // gif 이미지 가져올 때 경로 내 파일 정보 추출
                        if (!decoder.read(LockScreenService.this, item)) {
                            // A read returning false posts a toast and ends the thread without
                            // calling mLoadListener.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(LockScreenService.this, "Unable to open GIF image...", Toast.LENGTH_SHORT).show();
                                }
                            });
                            return;
                        }
                    } else {
                        if (!decoder.read(LockScreenService.this, images)) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(LockScreenService.this, "Unable to open image...", Toast.LENGTH_SHORT).show();
                                }
                            });
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // An empty list or a failed read hands on no decoder, as a lack of memory does.
                    if (mLoadListener != null && decoder == LockScreenService.this.decoder) {
                        mLoadListener.onFinish(null);
                    }
                    return;
                } catch (OutOfMemoryError outOfMemoryError) {
                    // Out of memory posts a toast and then reports null to the listener even if
                    // this decoder has already been replaced.
                    outOfMemoryError.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Toast.makeText(LockScreenService.this, R.string.toast_msg_lack_of_memory, Toast.LENGTH_SHORT).show();
                            } catch (InflateException inflateException) {
                                inflateException.printStackTrace();
                            }
                        }
                    });

                    if (mLoadListener != null) {
                        mLoadListener.onFinish(null);
                    }
                    return;
                }
                // A decoder replaced by a later reload is neither shown nor handed on.
                if (decoder != LockScreenService.this.decoder) return;
                // The first frame becomes the shared static bitmap before the listener is told.
                bitmap = decoder.getFrame(0);
                // The frame delay setting applies only to decoders that are not GIFs, cast from
                // long to int.
                if (!decoder.isGif) decoder.setDelay((int) VALUE_GIF_DELAY);

                if (mLoadListener != null) {
                    mLoadListener.onFinish(decoder);
                }
            }
        });
        thread.start();
    }

    @Override
    public void onDestroy() {
        // Teardown order: leave the foreground, stop audio, drop a pending reload, free the
        // decoder, then unregister the receiver if one was registered.
        stopForeground(true);
        audioRelease();
        handler.removeCallbacks(runnable);
        if (decoder != null) {
            decoder.onDestroy();
        }

        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        super.onDestroy();
    }

    /**
     * A new player is only created and given its data source here; an existing player is resumed
     * with play(). Volume is reset to full either way, and an invalid audio item releases the
     * player instead.
     */
    public void audioPlay() {
        if (MediaStoreItem.isValid(audio)) {
            if (audioPlayer == null) {
                Context context = getApplicationContext();
                audioPlayer = new ExoMediaPlayer(context);
                audioPlayer.setMediaType(ExoMediaPlayer.MediaType.AUDIO);
                audioPlayer.setDataSource(audio);
            } else {
                audioPlayer.play();
            }
            audioPlayer.setVolume(1.0f);
        } else {
            audioRelease();
        }
    }

    public void audioPause() {
        if (audioPlayer != null) {
            audioPlayer.pause();
        }
    }

    /**
     * Setting audioPlayer to null makes the next audioPlay build a fresh player.
     */
    public void audioRelease() {
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    /**
     * Mutes and pauses the player in silent or vibrate mode and restores full volume and playback
     * in normal mode; nothing happens when no player exists.
     */
    protected void setRingerMode() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null) {
            switch (audioManager.getRingerMode()) {
                // There is no break here, so silent mode logs and then runs the vibrate branch as
                // well.
                case AudioManager.RINGER_MODE_SILENT:
                    LogUtil.i("setRingerMode()", "무음 모드입니다");
                case AudioManager.RINGER_MODE_VIBRATE:
                    LogUtil.i("setRingerMode()", "진동 모드입니다");
                    
                    if (audioPlayer != null) {
                        audioPlayer.setVolume(0.0f);
                        audioPause();
                    }
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    LogUtil.i("setRingerMode()", "벨소리 모드입니다");

                    if (audioPlayer != null) {
                        audioPlayer.setVolume(1.0f);
                        audioPlay();
                    }
                    break;
            }
        }
    }

    /**
     * Returns null when the key is missing or when reading it as a String throws, for example if a
     * non-string value was stored under that key.
     */
    public String loadString(String key) {
        getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        if (preferences != null) {
            try {
                return preferences.getString(key, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * commit() writes synchronously, so a following loadString on the same key sees the new value.
     */
    public void saveString(String key, String value) {
        getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }
}
