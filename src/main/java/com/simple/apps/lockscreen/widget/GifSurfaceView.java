/*
 * A SurfaceView that plays either an animated GIF or a sequence of media-store images frame by
 * frame, drawing over a background colour or image with scale, zoom, rotation and drag panning,
 * and optionally playing an audio item while the surface exists. Each setImage call resets the
 * view through initReset and init, builds a CustomGifDecoder, registers loadCallback on the holder
 * and posts drawFrame. drawFrame paints the current bitmap, asks the decoder for the next one into
 * nextMap, then re-posts itself after that frame's delay, so the animation is a self-scheduling
 * loop on the main-thread handler. Setters and touch events cancel the pending draw and post a new
 * one, and frames of non-GIF sequences are cached under cacheKey plus their frame index.
 */
package com.simple.apps.lockscreen.widget;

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
import android.widget.Toast;

import com.simple.apps.lockscreen.R;
import com.simple.apps.lockscreen.cache.util.CacheFactory;
import com.simple.apps.lockscreen.gif.decoder.CustomGifDecoder;
import com.simple.apps.lockscreen.util.GIFManager;
import com.simple.apps.lockscreen.util.ImageUtil;
import com.simple.apps.lockscreen.util.media.ExMediaPlayer;
import com.simple.apps.lockscreen.util.media.MediaStoreItem;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public class GifSurfaceView extends SurfaceView {

	/**
	 * Zero means any finger movement at all counts as a drag in processNavi.
	 */
	private static final int TOUCH_TOLERANCE = 0;

	private Context context;

	private SurfaceHolder holder;
	private Handler handler;

	private ExMediaPlayer audioPlayer;

	private CustomGifDecoder decoder;

	private Bitmap bitmap;
	private Bitmap nextMap;

	/**
	 * Last touch point of a drag in progress; while either is above zero, drawFrame draws without
	 * advancing, and ACTION_UP resets both to 0.
	 */
	private float startX, startY;
	/**
	 * Pan offsets passed to GIFManager.drawImage, stored already multiplied by frameRatio (see
	 * setUserX and getUserX).
	 */
	private float userX, userY;

	/**
	 * Index of the frame being shown; it wraps to 0 after the last frame, and each wrap increments
	 * repeatCount.
	 */
	private int frameCount;
	private int repeatCount;

	// Settings
	private int bgColor = Color.BLACK;
	private Bitmap bgImage = null;
	/**
	 * Drawing mode handed to GIFManager.drawImage; only modes 0 to 3 accept touch panning, and
	 * setUserPoint locks one axis for modes 1, 2 and 3.
	 */
	private int frameScale = 0;
	private float frameSpeed = 1.0f;
	private long frameDelay = 1000l;
	private int frameRotate = 0;
	private float frameZoom = 1.0f;
	/**
	 * Zero means no ratio is set; drawFrame then uses 1 as the zoom multiplier instead.
	 */
	private float frameRatio = 0.0f;

	private SurfaceHolder.Callback resetCallback;

	private MediaStoreItem audioItem = new MediaStoreItem();

	public int getBgColor() {
		return bgColor;
	}

	public void setBgColor(int c) {
		bgColor = c;
		// Removing before posting leaves at most one pending drawFrame, so repeated setter calls
		// never start two parallel animation loops.
		handler.removeCallbacks(drawFrame); // Stopping redraw
		handler.post(drawFrame);
	}

	public int getFrameScale() {
		return frameScale;
	}

	public void setFrameScale(final int frameScale) {
		handler.removeCallbacks(drawFrame); // Stopping redraw
		this.frameScale = frameScale;
		userX = userY = 0;
		handler.post(drawFrame);
	}

	public float getFrameSpeed() {
		return frameSpeed;
	}

	public void setFrameSpeed(final float frameSpeed) {
		handler.removeCallbacks(drawFrame); // Stopping redraw
		this.frameSpeed = frameSpeed;
		handler.post(drawFrame);
	}

	public long getFrameDelay() {
		return frameDelay;
	}

	public void setFrameDelay(final long frameDelay) {
		handler.removeCallbacks(drawFrame); // Stopping redraw
		this.frameDelay = frameDelay;
		if (decoder != null) {
			decoder.setDelay((int) frameDelay);
		}
		handler.post(drawFrame);
	}
	
	public int getFrameRotate() {
		return frameRotate;
	}

	public void setFrameRotate(final int frameRotate) {
		handler.removeCallbacks(drawFrame); // Stopping redraw
		this.frameRotate = frameRotate;
		handler.post(drawFrame);
	}
	
	public float getFrameZoom() {
		return frameZoom;
	}

	public void setFrameZoom(final float frameZoom) {
		handler.removeCallbacks(drawFrame); // Stopping redraw
		this.frameZoom= frameZoom;
		handler.post(drawFrame);
	}

	public float getFrameRatio() {
		return frameRatio;
	}

	public void setFrameRatio(final float frameRatio) {
		// Divides out the old ratio before applying the new one, e.g. userX 50 at ratio 2 is raw
		// 25, and switching to ratio 4 gives 100; with no previous ratio the division is skipped.
		if (this.frameRatio > 0) {
			userX = userX / this.frameRatio;
			userY = userY / this.frameRatio;
		}
		handler.removeCallbacks(drawFrame); // Stopping redraw
		this.frameRatio = frameRatio;
		userX = userX * this.frameRatio;
		userY = userY * this.frameRatio;
		handler.post(drawFrame);
	}

	/**
	 * Delay of the current frame multiplied by frameSpeed, with 150 ms as the base when the
	 * decoder reports 0; e.g. 100 ms at speed 0.5 gives 50. Returns 0 when there is no decoder or
	 * the lookup throws.
	 */
	private long getPostDelay() {
		long postDelay = 0;
		try {
			if (decoder != null) {
				postDelay = Math.round(decoder.getDelay(frameCount) * frameSpeed);
				if (postDelay == 0)
					postDelay = Math.round(150 * frameSpeed);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return postDelay;
	}

	/**
	 * Resets the view settings to defaults and starts a new cache generation; bgColor and
	 * frameDelay are not touched here.
	 */
	private void setFrameinit() {
		initCache();
		frameScale = 0;
		frameSpeed = 1.0f;
		frameRotate = 0;
		frameZoom = 1.0f;
		frameRatio = 0;
		userX = userY = 0;
	}

	public Bitmap getFrameBitmap() {
		return bitmap;
	}

	private CacheFactory cacheFactory;
	private String cacheKey;

	/**
	 * The first call obtains the object cache and later calls clear it; the key prefix comes from
	 * the current time, so entries from an earlier load are not looked up by a new one.
	 */
	public void initCache() {
		if (cacheFactory == null) {
			cacheFactory = CacheFactory.getInstance(context, CacheFactory.CacheType.OBJECT);
		} else {
			cacheFactory.clearCache();
		}
		cacheKey = String.valueOf(System.currentTimeMillis());
	}

	/**
	 * One shared instance, so every removeCallbacks call matches every earlier post of it.
	 */
	private final Runnable drawFrame = new Runnable() {
		@Override
		public void run() {
			drawFrame();
		}
	};

	public GifSurfaceView(Context context) {
		super(context);
		// Posting to the main looper means drawFrame and the toasts run on the main thread
		// whichever thread calls the setters.
		handler = new Handler(Looper.getMainLooper());
		this.context = context;
	}

	public GifSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		handler = new Handler(Looper.getMainLooper());
		this.context = context;
	}

	public GifSurfaceView(Context context, int resourceId) {
		this(context);
		setImage(resourceId);
	}

	public GifSurfaceView(Context context, InputStream is) {
		this(context);
		setImage(is);
	}

	public void setImage(int resourceId) {
		loadImage(getResources().openRawResource(resourceId));
	}

	public void setImage(InputStream is) {
		loadImage(is);
	}
	
	public void setImage(ArrayList<MediaStoreItem> items) {
		try {
			loadImage(items);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the loop 100 ms after the surface is created and resumes audio; on destruction it
	 * stops the loop and pauses audio, since no canvas can be locked without a surface.
	 */
	private SurfaceHolder.Callback loadCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			handler.removeCallbacks(drawFrame); // Stopping redraw
			handler.postDelayed(drawFrame, 100); // Draw initial frame
			if (MediaStoreItem.isValid(audioItem))
				audioPlay();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			handler.removeCallbacks(drawFrame); // Stopping redraw
			if (MediaStoreItem.isValid(audioItem))
				audioPause();
		}
	};

	/**
	 * Set by init and cleared by loadImage; while true, drawFrame returns at once, so posts left
	 * over after a reset draw nothing.
	 */
	private boolean disableCallback;

	/**
	 * Tears down everything belonging to the previous image (audio, pending draws, bitmaps,
	 * decoder, settings); drawFrame stays inert until a load clears disableCallback.
	 */
	public void init() {
		audioRelease();
		handler.removeCallbacks(drawFrame); // Stopping redraw
		disableCallback = true;
		bgColor = Color.BLACK;
		ImageUtil.clearBitmap(bgImage);
		bgImage = null;
		ImageUtil.clearBitmap(bitmap);
		bitmap = null;
		ImageUtil.clearBitmap(nextMap);
		nextMap = null;
		if (decoder != null) {
			decoder.onDestroy();
		}
		decoder = null;
		setFrameinit();
		initCache();
	}

	private void loadImage(ArrayList<MediaStoreItem> items) {
		// A null or empty list returns before any reset, so the current image keeps playing.
		if (items == null || items.size() == 0)
			return;

		initReset(Color.BLACK);
		handler.removeCallbacks(drawFrame); // Stopping redraw
		disableCallback = false;

		holder = getHolder();
		holder.removeCallback(loadCallback);
		holder.addCallback(loadCallback);

		decoder = new CustomGifDecoder(context);
		try {
			MediaStoreItem item = items.get(0);
			String extension = MediaStoreItem.getExtension(context, item);
			// A single item whose extension contains "gif" is read as an animated GIF; anything
			// else, including several GIFs, is read as an image sequence.
			if (items.size() == 1 && extension.toLowerCase().contains("gif")) {
				if (!decoder.read(context, item)) {
					// Toasts are posted to the handler because a load may run off the main thread;
					// returning here skips posting the first frame.
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, "Unable to open GIF image...", Toast.LENGTH_SHORT).show();
						}
					});
					return;
				}
			} else {
				if (!decoder.read(context, items)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, "Unable to open image...", Toast.LENGTH_SHORT).show();
						}
					});
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, R.string.toast_msg_lack_of_memory, Toast.LENGTH_SHORT).show();
				}
			});
			return;
		}

		// Frame 0 becomes the first bitmap and both counters restart before the loop is started.
		bitmap = decoder.getFrame(0);
		repeatCount = 0;
		frameCount = 0;
		handler.post(drawFrame); // Update the drawing

	}

	private void loadImage(InputStream is) {
		initReset(Color.BLACK);
		handler.removeCallbacks(drawFrame); // Stopping redraw
		disableCallback = false;

		holder = getHolder();
		holder.removeCallback(loadCallback);
		holder.addCallback(loadCallback);

		decoder = new CustomGifDecoder(context);
		try {
			if (!decoder.read(is)) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, "Unable to open GIF image...", Toast.LENGTH_SHORT).show();
					}
				});
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, R.string.toast_msg_lack_of_memory, Toast.LENGTH_SHORT).show();
				}
			});
		}

		bitmap = decoder.getFrame(0);
		repeatCount = 0;
		frameCount = 0;
		handler.post(drawFrame); // Update the drawing

	}

	/**
	 * Draws one frame and schedules the next through the decoder callback; synchronized because
	 * the handler and the decoder callback can both reach it.
	 */
	private synchronized void drawFrame() {
		handler.removeCallbacks(drawFrame); // Stopping redraw
		if (disableCallback)
			return;
		setUserPoint();
		if (holder != null) {
			Canvas c = ImageUtil.lockCanvas(holder);
			if (c != null) {
				try {
					final long startTimer = System.currentTimeMillis();
					GIFManager.drawBackground(c, bgImage, 3, bgColor);
					String key = null;

					// Only image sequences use the cache; the key is the cache prefix plus the
					// frame's source index padded to width 4, e.g. index 7 gives "_   7". A hit
					// replaces bitmap, a miss stores the current bitmap, and a failed store ends
					// the loop after unlocking the canvas.
					if (!decoder.isGif) {
						int frameIndex = frameCount;
						CustomGifDecoder.CustomGifFrame customGifFrame = decoder.getCustomGifFrame(frameIndex);
						if (customGifFrame != null) {
							frameIndex = customGifFrame.index;
						}
						key = String.format(Locale.US, cacheKey + "_%4d", frameIndex);

						Bitmap cache = cacheFactory.getBitmapFromCache(key);
						if (cache != null) {
							bitmap = cache;
						} else {
							try {
								if (bitmap != null) {
									cacheFactory.addBitmapToCache(key, bitmap);
								}
							} catch (Exception e) {
								e.printStackTrace();
								ImageUtil.unlockCanvasAndPost(holder, c);
								return;
							}
						}
					}

					// With no drag in progress and a decoded next frame, nextMap replaces bitmap;
					// for multi-frame sequences the old bitmap is first removed from the cache and
					// recycled.
					if (!(startX > 0 || startY > 0) && nextMap != null) {
						if (!decoder.isGif && decoder.getFrameCount() > 1) {
							try {
								if (key != null) {
									cacheFactory.removeBitmapToCache(key);
								}
								ImageUtil.clearBitmap(bitmap);
								bitmap = null;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						bitmap = nextMap;
					}

					if (bitmap != null) {
						GIFManager.drawImage(c, bitmap, frameScale, userX, userY, frameZoom * (frameRatio == 0 ? 1 : frameRatio), frameRotate);
					}

					// During a drag only the current frame is redrawn and the decoder is not
					// advanced; ACTION_UP restarts the loop.
					if (startX > 0 || startY > 0) {
						ImageUtil.unlockCanvasAndPost(holder, c);
						return;
					}

					ImageUtil.unlockCanvasAndPost(holder, c);

					handler.removeCallbacks(drawFrame); // Stopping redraw
					// The callback stores the next frame, takes the delay of the frame just shown,
					// advances or wraps frameCount, and reschedules only when there is more than
					// one frame, so a single image is drawn once. For sequences the draw time is
					// subtracted, e.g. 200 ms delay minus 80 ms spent gives 120, and 250 ms spent
					// clamps to 0.
					decoder.next(context, new CustomGifDecoder.Callback() {
						@Override
						public void onCallback(Bitmap obj) {
							nextMap = obj;
							try {
								long postDelay = 0l;
								long now = System.currentTimeMillis();

								postDelay = Math.round(decoder.getDelay(frameCount) * frameSpeed);
								if (postDelay == 0)
									postDelay = Math.round(150 * frameSpeed);

								if (frameCount < decoder.getFrameCount() - 1) {
									frameCount++;
								} else {
									frameCount = 0;
									repeatCount++;
								}
								// Subtract the time already spent drawing this frame
								if (!decoder.isGif) {
									postDelay = postDelay - (now - startTimer);
									if (postDelay < 0)
										postDelay = 0;
								}

								// A missing or recycled bitmap gets a zero delay so the next frame
								// is drawn at once.
								if (bitmap == null || bitmap.isRecycled())
									postDelay = 0;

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
					e.printStackTrace();
					ImageUtil.unlockCanvasAndPost(holder, c);
				}
			}
		}
	}

	/**
	 * The decoder drops the frame it is on and returns its item, and frameCount is resynced to the
	 * decoder's index; null is returned once no frames remain.
	 */
	public MediaStoreItem removeCurrentFrame() {
		MediaStoreItem item = null;
		handler.removeCallbacks(drawFrame); // Stopping redraw
		if (decoder != null) {
			item = decoder.removeCurrentFrame();
			frameCount = decoder.frameIndex;
		}
		handler.post(drawFrame);

		if (decoder != null && decoder.getFrameCount() < 1) {
			return null;
		} else {
			return item;
		}
	}

	/**
	 * Runs init, then paints the solid colour now and again on every surface change; the previous
	 * reset callback is removed first so only one stays registered.
	 */
	public void initReset(final int color) {
		init();
		holder = getHolder();
		if (resetCallback != null) {
			holder.removeCallback(resetCallback);
		}
		resetCallback = new SurfaceHolder.Callback() {
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				Canvas c = holder.lockCanvas();
				if (c != null) {
					try {
						GIFManager.drawBackground(c, null, 1, color);
						holder.unlockCanvasAndPost(c);
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
			}
		};
		// Stays registered after a load, so a surface size change repaints the colour until the
		// next drawFrame.
		holder.addCallback(resetCallback);

		Canvas c = holder.lockCanvas();
		if (c != null) {
			try {
				GIFManager.drawBackground(c, null, 1, color);
				holder.unlockCanvasAndPost(c);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
	}

	public void setAudioItem(MediaStoreItem item) {
		// The old player is released first so the new item gets a fresh data source; playback
		// starts on the next surface creation or audioPlay call.
		audioRelease();
		audioItem = item;
	}

	public void audioPlay() {
		if (audioPlayer == null) {
			audioPlayer = new ExMediaPlayer(context);
			audioPlayer.setMediaType(ExMediaPlayer.MediaType.AUDIO);
		}
		if (MediaStoreItem.isValid(audioItem)) {
			// A data source is set only when the player has none, so a later play after a pause
			// resumes the same source.
			if (audioPlayer.getPlayer() == null) {
				audioPlayer.setDataSource(audioItem);
			}
			audioPlayer.play();
		}
	}

	public void audioPause() {
		if (audioPlayer != null) {
			audioPlayer.pause();
		}
	}

	public void audioRelease() {
		// A new empty item, the same as the field's initial value, is what loadCallback checks
		// with isValid before playing or pausing.
		audioItem = new MediaStoreItem();
		if (audioPlayer != null) {
			audioPlayer.release();
			audioPlayer = null;
		}
	}

	/**
	 * Stores the offset scaled by frameRatio, matching how setFrameRatio rescales; the getters
	 * divide it back out.
	 */
	public void setUserX(float x) {
		userX = x * frameRatio;
	}

	public void setUserY(float y) {
		userY = y * frameRatio;
	}

	public float getUserX() {
		return userX / frameRatio;
	}

	public float getUserY() {
		return userY / frameRatio;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		// Modes other than 0 to 3 fall back to default touch handling and cannot be panned.
		if (!(frameScale == 0 || frameScale == 1 || frameScale == 2 || frameScale == 3))
			return super.onTouchEvent(event);

		int count = frameCount;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setUserNavi(x, y);
			break;
		// Applies the movement since the last point, then makes the current point the new start so
		// each move adds only its own delta, and redraws at once.
		case MotionEvent.ACTION_MOVE:
			processNavi(x, y);
			setUserNavi(x, y);

			handler.removeCallbacks(drawFrame);
			frameCount = count;
			handler.post(drawFrame);
			break;
		// Clearing the start point ends the drag freeze, and the loop resumes after the current
		// frame's delay.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			clearStartPoint();
			handler.removeCallbacks(drawFrame);
			handler.postDelayed(drawFrame, getPostDelay());
			break;
		}
		return true;
	}

	private void setUserNavi(float x, float y) {
		startX = x;
		startY = y;
	}

	/**
	 * Both branches of each axis reduce to adding the signed movement, e.g. a start at x 100 and a
	 * finger now at 130 add 30 to userX, and moving from y 80 to 50 subtracts 30 from userY.
	 */
	private void processNavi(float x, float y) {
		float dx = Math.abs(startX - x);
		float dy = Math.abs(startY - y);

		if (dx > TOUCH_TOLERANCE || dy > TOUCH_TOLERANCE) {
			if (startX > x) {
				userX = userX - (startX - x);
			} else {
				userX += x - startX;
			}

			if (startY < y) {
				userY += y - startY;
			} else {
				userY = userY - (startY - y);
			}

		}
	}

	private void clearStartPoint() {
		startX = startY = 0;
	}

	/**
	 * Mode 1 locks the horizontal offset to 0 and modes 2 and 3 lock the vertical one, so a drag
	 * pans along only the other axis.
	 */
	private void setUserPoint() {
		if (frameScale == 1) {
			userX = 0;
		}
		if (frameScale == 2 || frameScale == 3)
			userY = 0;
	}

	public Bitmap getBgImage() {
		return bgImage;
	}

	public void setBgImage(Bitmap bgImage) {
		// The new background shows at once because the pending draw is replaced by an immediate
		// one.
		handler.removeCallbacks(drawFrame);
		this.bgImage = bgImage;
		handler.post(drawFrame);
	}

}
