/*
 * Plays an image sequence on a SurfaceView by posting a draw runnable to a main-looper Handler
 * again and again. loadImage copies display settings from static LockScreenService fields,
 * registers a surface callback that restarts drawing when the surface appears, and posts the first
 * draw. Each drawFrame paints the background and the current bitmap, then asks the decoder for the
 * next frame. The decoder's callback stores that frame in nextMap, advances frameCount (wrapping
 * and counting repeats) and schedules the next draw after the frame delay scaled by frameSpeed.
 * For non-GIF sequences, frames are cached under cacheKey plus frame index; touch drags shift the
 * userX/userY offsets, and an ExMediaPlayer plays audio on request.
 */
package com.simple.apps.lockscreen.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.simple.apps.lockscreen.cache.util.CacheFactory;
import com.simple.apps.lockscreen.gif.decoder.CustomGifDecoder;
import com.simple.apps.lockscreen.service.LockScreenService;
import com.simple.apps.lockscreen.util.GIFManager;
import com.simple.apps.lockscreen.util.ImageUtil;
import com.simple.apps.lockscreen.util.media.ExMediaPlayer;
import com.simple.apps.lockscreen.util.media.MediaStoreItem;

import java.util.Locale;

/**
 * GIF 처리용 뷰 <br>
 */
public class ExGifSurfaceView extends SurfaceView {
    /**
     * With a tolerance of 0, processNavi treats any nonzero movement on either axis as a drag.
     */
    private final int TOUCH_TOLERANCE = 0;
    private Context context;
    /**
     * Every draw is scheduled through this main-looper handler, including the one scheduled from
     * the decoder callback, so drawFrame runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private SurfaceHolder holder;

    private CustomGifDecoder decoder;
    /**
     * bitmap is the frame being drawn; nextMap receives the decoder's next frame and is swapped in
     * at the start of the following draw.
     */
    private Bitmap bitmap, nextMap;
    /**
     * frameCount picks the frame to draw and its delay; repeatCount goes up by one each time the
     * sequence wraps to frame 0.
     */
    private int frameCount, repeatCount;
    private int bgColor = Color.BLACK;
    private Bitmap bgImage = null;
    private int frameScale = 0;
    private float frameSpeed = 1;
    private long frameDelay = 1000;
    private int frameRotate = 0;
    private float frameZoom = 1;
    /**
     * Each use of frameRatio treats 0 as a factor of 1, so it only takes effect once it holds a
     * nonzero value.
     */
    private float frameRatio = 0;
    /**
     * userX/userY are the image offsets passed to GIFManager.drawImage; startX/startY hold the
     * last touch point of a drag.
     */
    private float userX, userY;
    private float startX, startY;

    /**
     * While true, drawFrame returns at once without rescheduling; init sets it and loadImage
     * clears it.
     */
    public boolean disableCallback = false;

    private int loopCount;
    // audio
    private MediaStoreItem audioItem;
    private ExMediaPlayer audioPlayer;

    // 프레임 드로우
    private final Runnable drawFrame = new Runnable() {
        @Override
        public void run() {
            drawFrame();
        }
    };

    private SurfaceHolder.Callback resetCallback;
    /**
     * Restarts the draw loop 100 ms after the surface is created and cancels pending draws when it
     * is destroyed; loadImage removes it before adding it so it is never registered twice.
     */
    private SurfaceHolder.Callback loadCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            handler.removeCallbacks(drawFrame);
            handler.postDelayed(drawFrame, 100);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            handler.removeCallbacks(drawFrame);
        }
    };

    private BroadcastReceiver ringerMode;
    private CacheFactory cacheFactory;
    private String cacheKey;

    /**
     * The first call obtains the object cache, and later calls empty it instead. The time-based
     * cacheKey keeps keys from separate loads apart; drawFrame appends "_" and the index padded to
     * width 4, so index 7 gives the suffix "_   7".
     */
    public void initCache() {
        if (cacheFactory == null) {
            cacheFactory = CacheFactory.getInstance(context, CacheFactory.CacheType.OBJECT);
        } else {
            cacheFactory.clearCache();
        }
        cacheKey = String.valueOf(System.currentTimeMillis());
    }

    // ======================================================================
    // [ Constructor ]
    // ======================================================================
    public ExGifSurfaceView(Context context) {
        super(context);
        audioItem = new MediaStoreItem();
        this.context = context;
    }

    public ExGifSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        audioItem = new MediaStoreItem();
        this.context = context;
    }

    public Bitmap getFrameBitmap() {
        return bitmap;
    }

    /**
     * Scales the decoder's delay for the current frame by frameSpeed: a delay of 100 at speed 0.5
     * gives 50, and a delay of 0 at speed 2 falls back to 2 × 150 = 300. Returns 0 when there is
     * no decoder or the decoder throws.
     */
    private long getPostDelay() {
        long delay = 0;

        try {
            if (decoder != null) {
                delay = Math.round(decoder.getDelay(frameCount) * frameSpeed);
                if (delay == 0)
                    delay = Math.round(frameSpeed * 150);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return delay;
    }

    private void setFrameinit() {
        initCache();
    }

    /**
     * 초기화
     */
    public void init() {
        // Releases audio, cancels pending draws, stops the draw loop and resets the frame cache;
        // drawing resumes only after loadImage.
        audioRelease();
        handler.removeCallbacks(drawFrame);
        disableCallback = true;
        setFrameinit();
    }

    /**
     * Does the same as loadCallback.surfaceCreated: cancels any pending draw and restarts the loop
     * after 100 ms.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        handler.removeCallbacks(drawFrame);
        handler.postDelayed(drawFrame, 100);
    }

    /**
     * 이미지 로딩
     *
     * @param decoder 디코더
     */
    public void loadImage(CustomGifDecoder decoder) {
        try {

            // Pending draws are cancelled first so the old loop cannot draw while the fields below
            // are being reset.
            handler.removeCallbacks(drawFrame);

            disableCallback = false;

            holder = getHolder();
            holder.removeCallback(loadCallback);
            holder.addCallback(loadCallback);

            if (decoder == null)
                decoder = new CustomGifDecoder(context);

            this.decoder = decoder;

            // Only non-GIF sequences use the frame cache, so they get an emptied cache and a fresh
            // key on each load.
            if (!decoder.isGif)
                setFrameinit();

            // 초기화, 변수셋팅
            repeatCount = 0;
            frameCount = 0;
            nextMap = null;
            // These values are copied once, so later changes to the LockScreenService fields take
            // effect only on the next loadImage.
            bgColor = LockScreenService.VALUE_COLOR_BG;
            bgImage = LockScreenService.bgImage;
            // A bitmap held by LockScreenService takes precedence; the decoder's frame 0 is used
            // only when it is null.
            bitmap = LockScreenService.bitmap;

            if (bitmap == null)
                bitmap = decoder.getFrame(0);

            frameZoom = LockScreenService.VALUE_GIF_ZOOM;
            frameScale = LockScreenService.VALUE_GIF_SCALE;
            frameSpeed = LockScreenService.VALUE_GIF_SPEED;
            frameDelay = LockScreenService.VALUE_GIF_DELAY;
            frameRotate = LockScreenService.VALUE_GIF_ROTATE;
            userX = LockScreenService.VALUE_USER_XPOS;
            userY = LockScreenService.VALUE_USER_YPOS;

            // Non-GIF sequences use the configured delay for every frame instead of per-frame
            // delays.
            if (!decoder.isGif)
                decoder.setDelay((int) LockScreenService.VALUE_GIF_DELAY);

            // If no canvas can be locked yet, drawFrame returns without rescheduling, and
            // loadCallback restarts the loop once the surface is created.
            handler.post(drawFrame);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 프레임 그리기 - Handler를 사용해서 등록하고 반복 호출 <br>
     * 외부에서 직접 호출해서는 안됨. <br>
     */
    @SuppressWarnings("deprecation")
    private synchronized void drawFrame() {

        // Clearing queued copies first keeps a single loop running even when draws are posted from
        // several places.
        handler.removeCallbacks(drawFrame);

        if (disableCallback) {
            return;
        }

        Canvas canvas = null;

        setUserPoint();

        if (holder != null)
            canvas = ImageUtil.lockCanvas(holder);

        // Returning here schedules nothing, so the loop stops until a surface callback, a touch or
        // loadImage posts a draw again.
        if (canvas == null)
            return;

        try {

            // Used in the decoder callback to subtract drawing time from the next delay for
            // non-GIF sequences.
            final long startTimer = System.currentTimeMillis();

            /* draw background */
            GIFManager.drawBackground(canvas, bgImage, 3, bgColor, 0, 0);

            String key = null;

            // A cached bitmap for this frame's index replaces the current one; otherwise the
            // current bitmap is stored under that key. If storing throws, the canvas is posted and
            // the loop stops.
            if (!decoder.isGif) {
                CustomGifDecoder.CustomGifFrame frame = decoder.getCustomGifFrame(frameCount);
                int index = frame != null ? frame.index : frameCount;
                key = String.format(Locale.US, cacheKey + "_%4d", index);
                Bitmap map = cacheFactory.getBitmapFromCache(key);
                if (map == null) {
                    try {
                        if (bitmap != null) {
                            cacheFactory.addBitmapToCache(key, bitmap);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ImageUtil.unlockCanvasAndPost(holder, canvas);
                        return;
                    }
                } else {
                    bitmap = map;
                }
            }

            // For non-GIF sequences with more than one frame, the outgoing bitmap is removed from
            // the cache and cleared before the decoder's next frame replaces it.
            if (nextMap != null) {
                if (!decoder.isGif && decoder.getFrameCount() > 1) {
                    try {
                        if (key != null)
                            cacheFactory.removeBitmapToCache(key);
                        ImageUtil.clearBitmap(bitmap);
                        bitmap = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                bitmap = nextMap;
            }

            // Bitmap 이 null 이 아닐때만 이미지 그리기
            if (bitmap != null) {
                // The zoom passed here is frameZoom multiplied by frameRatio when that is nonzero.
                GIFManager.drawImage(canvas, bitmap, frameScale, userX, userY,
                        frameZoom * (frameRatio == 0 ? 1 : frameRatio), frameRotate);
            } else {
                // 이미지가 null 인 경우를 예외 처리. BG 색으로 뷰 초기화.
                GIFManager.drawBackground(canvas, bgImage, 3, bgColor, 0, 0);
            }

            // The canvas is posted before the next frame is requested, so decoding happens after
            // this frame is visible.
            ImageUtil.unlockCanvasAndPost(holder, canvas);

            handler.removeCallbacks(drawFrame);

            // The next draw is scheduled only from inside this callback, so the loop continues
            // only if the decoder calls back.
            decoder.next(context, new CustomGifDecoder.Callback() {
                @Override
                public void onCallback(Bitmap bitmap) {
                    // 콜백 함수에서 가져와야 한다.
                    ExGifSurfaceView.this.nextMap = bitmap;
                    try {

                        long endtimer = System.currentTimeMillis();

                        // frameCount has not advanced yet, so this is the delay of the frame just
                        // drawn, scaled by frameSpeed with the same 150 fallback as getPostDelay.
                        long delay = Math.round(decoder.getDelay(frameCount) * frameSpeed);
                        if (delay == 0)
                            delay = Math.round(frameSpeed * 150);

                        // With 5 frames, frameCount goes 0 to 4, then the next callback resets it
                        // to 0 and adds 1 to repeatCount.
                        if (frameCount < decoder.getFrameCount() - 1) {
                            frameCount++;
                        } else {
                            frameCount = 0;
                            repeatCount++;
                        }

                        // Drawing time is subtracted from the delay for non-GIF sequences: a 100
                        // ms delay after a 30 ms draw becomes 70, and after a 130 ms draw it is
                        // clamped to 0.
                        if (!decoder.isGif) {
                            delay = delay - (endtimer - startTimer);
                            if (delay < 0)
                                delay = 0;
                        }

                        // A missing or recycled current bitmap makes the next draw happen
                        // immediately.
                        long postDelay = ExGifSurfaceView.this.bitmap == null
                                || ExGifSurfaceView.this.bitmap.isRecycled() ? 0 : delay;

                        // A sequence with one frame is drawn once and never rescheduled.
                        if (decoder.getFrameCount() - 1 > 0) {
                            handler.removeCallbacks(drawFrame);
                            handler.postDelayed(drawFrame, postDelay);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            // The canvas locked above is posted here so the surface is not left locked after a
            // failure.
            e.printStackTrace();

            /* unlock canvas */
            ImageUtil.unlockCanvasAndPost(holder, canvas);
        }
    }

    /**
     * 현재 선택된 프레임 삭제
     *
     * @return 미디어 아이템 반환
     */
    public MediaStoreItem removeCurrentFrame() {
        // Pauses the loop, lets the decoder drop its current frame, moves frameCount to the
        // decoder's frameIndex, and redraws. Returns null when no frames remain; otherwise it
        // returns the removed item.
        handler.removeCallbacks(drawFrame);

        MediaStoreItem item = null;
        if (decoder != null) {

            item = decoder.removeCurrentFrame();
            frameCount = decoder.frameIndex;
        }
        handler.post(drawFrame);

        return (decoder != null && decoder.getFrameCount() < 1) ? null : item;
    }

    /**
     * 선택된 이미지 초기화
     *
     * @param color 색상
     */
    public void initReset(final int color) {
        // init stops the loop; the surface is then filled with color now and again on every
        // surfaceChanged, through a resetCallback that replaces any earlier one.
        init();

        holder = getHolder();
        if (resetCallback != null)
            holder.removeCallback(resetCallback);
        holder.addCallback(resetCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Canvas canvas = holder.lockCanvas();
                if (canvas != null) {
                    try {
                        GIFManager.drawBackground(canvas, null, 1, color);
                        holder.unlockCanvasAndPost(canvas);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Fills the surface immediately, because the callback fires only on a later surface
        // change.
        Canvas canvas = holder.lockCanvas();
        if (canvas != null) {
            try {
                GIFManager.drawBackground(canvas, null, 1, color);
                holder.unlockCanvasAndPost(canvas);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 오디오 아이템 설정
     *
     * @param audioItem 오디오 아이템
     */
    public void setAudioItem(MediaStoreItem audioItem) {
        // audioRelease resets audioItem, so it must run before the assignment or it would wipe out
        // the new item.
        audioRelease();
        this.audioItem = audioItem;
    }

    /**
     * 오디오 재생
     */
    public void audioPlay() {
        // Creates the player lazily, sets its data source only while the underlying player is
        // null, and plays only when the item passes MediaStoreItem.isValid.
        if (audioPlayer == null) {
            audioPlayer = new ExMediaPlayer(context);
            audioPlayer.setMediaType(ExMediaPlayer.MediaType.AUDIO);
        }
        if (MediaStoreItem.isValid(audioItem)) {
            if (audioPlayer.getPlayer() == null)
                audioPlayer.setDataSource(audioItem);
            audioPlayer.play();
        }
    }

    /**
     * 오디오 일시정지
     */
    public void audioPause() {
        if (audioPlayer != null) {
            audioPlayer.pause();
        }
    }

    /**
     * 오디오 정지 및 리소스 해제
     */
    public void audioRelease() {
        // Discards the item together with the player, so a new item must be set before audio can
        // play again.
        audioItem = new MediaStoreItem();
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    /**
     * 설정할 x 좌표 (비율이 적용된 좌표가 설정된다.)
     *
     * @param userX 좌표
     */
    public void setUserX(float userX) {
        // Stored scaled by frameRatio and divided back in getUserX: with a ratio of 2, setting 10
        // stores 20 and getUserX returns 10.
        this.userX = userX * (frameRatio == 0 ? 1 : frameRatio);
    }

    /**
     * 설정할 y 좌표 (비율이 적용된 좌표가 설정된다.)
     *
     * @param userY 좌표
     */
    public void setUserY(float userY) {
        this.userY = userY * (frameRatio == 0 ? 1 : frameRatio);
    }

    /**
     * x 좌표 반환
     *
     * @return x 좌표
     */
    public float getUserX() {
        return userX / (frameRatio == 0 ? 1 : frameRatio);
    }

    /**
     * y 좌표 반환
     *
     * @return y좌표
     */
    public float getUserY() {
        return userY / (frameRatio == 0 ? 1 : frameRatio);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Only frameScale values 0 to 3 are handled here; any other value passes the event to
        // SurfaceView.
        if (frameScale == 0 || frameScale == 1 || frameScale == 2
                || frameScale == 3) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    setUserNavi(x, y);
                }
                break;

                case MotionEvent.ACTION_MOVE: {

                    // processNavi adds the movement since the previous point, and setUserNavi
                    // makes the current point the new start. A drag from x=100 to x=110 therefore
                    // adds 10 to userX, counted once.
                    processNavi(x, y);
                    setUserNavi(x, y);

                    // The offset change is shown by redrawing the current frame immediately.
                    int savedTmpImagePos = frameCount;

                    handler.removeCallbacks(drawFrame);
                    frameCount = savedTmpImagePos;
                    handler.post(drawFrame);
                }
                break;

                case MotionEvent.ACTION_UP: {
                    // Resumes the loop after the current frame's scaled delay.
                    clearStartPoint();
                    handler.removeCallbacks(drawFrame);
                    handler.postDelayed(drawFrame, getPostDelay());
                }
                break;
            }
        } else {
            return super.onTouchEvent(event);
        }
        return true;
    }

    private void setUserNavi(float x, float y) {
        startX = x;
        startY = y;
    }

    /**
     * Both branches on each axis come to userX += x - startX and userY += y - startY.
     */
    private void processNavi(float x, float y) {
        float dx = Math.abs(startX - x);
        float dy = Math.abs(startY - y);
        if (dx > TOUCH_TOLERANCE || dy > TOUCH_TOLERANCE) {

            if (startX > x) {
                userX -= startX - x;
            } else {
                userX += x - startX;
            }
            if (startY < y) {
                userY += y - startY;
            } else {
                userY -= startY - y;
            }
        }
    }

    private void clearStartPoint() {
        startX = startY = 0;
    }

    /**
     * frameScale 1 pins X to 0 and frameScale 2 or 3 pins Y to 0 before each draw, so dragging on
     * that axis has no lasting effect.
     */
    private void setUserPoint() {
        // X축 정렬
        if (frameScale == 1) {
            userX = 0;
        }

        // Y축 정렬
        if (frameScale == 2 || frameScale == 3) {
            userY = 0;
        }
    }

}
