/*
 * Shared base for the app's screens. On creation it loads the saved CommonObj settings from JSON
 * in the default shared preferences, checks connectivity, and then either runs the ad and notice
 * flow or shows a blocking network dialog; it also binds the lock-screen service when the GIF lock
 * screen flag is set. Once the window gains focus, the GifSurfaceView with id ExSurfaceView is
 * resized to the screen's aspect ratio. onChagedBackground redraws that view with the current
 * color and bitmap, both immediately and from a surface callback. The color menu items lead to
 * onSelectColor and onPickupColor, which store the chosen color in mCommonObj and redraw. isExit
 * and exitHandler together make the back key exit only when pressed twice within one second.
 */
package com.simple.apps.lockscreen.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.simple.apps.lockscreen.R;
import com.simple.apps.lockscreen.cropper.util.BaseImageCropActivity;
import com.simple.apps.lockscreen.preference.CommonObj;
import com.simple.apps.lockscreen.preference.MediaObj;
import com.simple.apps.lockscreen.service.ExLockScreenService;
import com.simple.apps.lockscreen.util.AdmobUtil;
import com.simple.apps.lockscreen.util.ColorPickerDialog;
import com.simple.apps.lockscreen.util.CommonUtil;
import com.simple.apps.lockscreen.util.DialogUtil;
import com.simple.apps.lockscreen.util.DisplayUtil;
import com.simple.apps.lockscreen.util.GIFManager;
import com.simple.apps.lockscreen.util.ImageUtil;
import com.simple.apps.lockscreen.util.LogUtil;
import com.simple.apps.lockscreen.util.media.MediaStoreUtil;
import com.simple.apps.lockscreen.widget.GifSurfaceView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BaseActivity extends BaseImageCropActivity {
	/**
	 * Fallback background bitmap: the color picker's confirm handler redraws with tmpMap when it
	 * is non-null, otherwise with imgMap.
	 */
	public Bitmap imgMap;
	public Bitmap tmpMap;
	
	/**
	 * Loaded from the COMMON_PREF JSON in onCreate. The redraw code reads its color, and clears
	 * its image uri and path on out-of-memory. Nothing is persisted until prefCommit is called
	 * with it.
	 */
	public CommonObj mCommonObj;
	/**
	 * Created empty in onCreate; no code in this class adds to it.
	 */
	public ArrayList<MediaObj> mPrefList;
	
	/**
	 * True during the one-second window after the first back press; message 0 on exitHandler
	 * resets it.
	 */
	public boolean isExit;
	
	/**
	 * Kept so the confirm listener can read the chosen color back from the dialog that DialogUtil
	 * built.
	 */
	public ColorPickerDialog pickerDialog;
	
	/**
	 * The surface callback registered by the latest onChagedBackground call. It is kept so the
	 * next call can remove it, leaving at most one such callback on the holder.
	 */
	private SurfaceHolder.Callback baseCallback;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// prefGet falls back to a new CommonObj when no JSON is stored, so a first launch gets
		// defaults; init() runs on both stored and fresh objects.
		mCommonObj = prefGet();
		mCommonObj.init();
		mPrefList = new ArrayList<MediaObj>();
		
		// The ad and notice flow runs only when AdmobUtil reports no ad state. With no network the
		// activity cannot continue, and the dialog's only button finishes it.
		if (!AdmobUtil.hasAdver(getApplicationContext())) {
			if (isConnectedNetwork(this)) {
				AdmobUtil.connect(this, new AdmobUtil.ConnectListener() {
					@Override
					public void onFinish(final String translateUrl) {
						// Dialogs have to be built on the UI thread, so the connect result is
						// handed to runOnUiThread before any dialog is shown.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A null or empty result does nothing. Only values starting with
								// http are passed to goNoti, which returns false for a Korean
								// locale or when the notice has been turned off.
								if (translateUrl != null && !"".equals(translateUrl)) {
									boolean agreeNoti = false;
									if (translateUrl.startsWith("http")) {
										agreeNoti = goNoti(R.string.popup_msg_translate, translateUrl);
									}
									
									if (!agreeNoti) {
										"Y".equals(loadString("agree"));
									}
								}
							}
						});
					}
				});
				
				// Only the main screen shows the full-screen ad here. isAdmobShow then makes the
				// onResume that follows creation skip showing a second one.
				if (this instanceof MainActivity) {
					AdmobUtil.showFullAdver(BaseActivity.this);
					isAdmobShow = true;
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// Not cancelable, so the dialog can only be left through OK, which finishes the
				// activity.
				builder.setTitle(R.string.popup_title_noti).setMessage(R.string.popup_msg_network).setCancelable(false);
				builder.setPositiveButton(R.string.btn_name_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				AlertDialog dialog = builder.create();
				if (dialog != null) {
					dialog.show();
				}
			}
		}
		
		// Binding happens only when the GIF_LOCKSCREEN preference is on and the service's static
		// isRunning flag shows it is not already running.
		if (prefs.getBoolean("GIF_LOCKSCREEN", false) && !ExLockScreenService.isRunning) {
			ExLockScreenService.bind(getApplicationContext());
		}
	}

	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	// Sizing is posted so the layout has measured heights, and it repeats each time the window
    	// regains focus.
    	if (hasFocus) {
    		final GifSurfaceView gSurfaceView = (GifSurfaceView) findViewById(R.id.ExSurfaceView);
			gSurfaceView.post(new Runnable() {
    			@Override
    			public void run() {
    				Point point = DisplayUtil.getScreenSize(BaseActivity.this);
    				
    				FrameLayout layout = (FrameLayout) findViewById(R.id.ResizLayout);
    				// The width keeps the screen's aspect ratio at the layout's height. For a
    				// 1080x1920 screen and a 960-pixel-high layout, width = 960*1080/1920 = 540.
    				int tmpWidth = ((layout.getHeight() * point.x) / point.y);
    				
    				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) gSurfaceView.getLayoutParams();
    				layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
    				layoutParams.width = tmpWidth;
    				layoutParams.height = layout.getHeight();
    				gSurfaceView.setLayoutParams(layoutParams);
    				
    				// The frame ratio compares the view's height with the screen height; for
    				// example, 960/1920 gives 0.5.
    				float ratio = (float) gSurfaceView.getHeight() / point.y;
    				gSurfaceView.setFrameRatio(ratio);
    			}
    		});
    	}
    }
	
	/**
	 * Set when onCreate already showed the full ad, and consumed by the next onResume.
	 */
	private boolean isAdmobShow = false;

    @Override
    protected void onResume() {
    	// makeAdver runs on every resume. A full ad that is loading or loaded is shown on every
    	// resume except the first one after onCreate showed an ad.
    	AdmobUtil.makeAdver(this);
    	
    	if (isAdmobShow) {
    		isAdmobShow = false;
    	} else {
    		if (AdmobUtil.isFullAdLoading) {
    			AdmobUtil.showFullAdver(BaseActivity.this, true);
    		}
    	}
    	
        super.onResume();
    }
    
    /**
     * Draws a real bitmap rather than the placeholder.
     */
    protected void onChagedBackground(final Bitmap bitmap) {
    	onChagedBackground(bitmap, false);
    }
	
	/**
	 * When isInit is true, the view is reset and the placeholder drawable is painted over light
	 * gray. Otherwise the given bitmap goes through drawBackground with argument 3 on mCommonObj's
	 * color and is stored in the view. Drawing happens now on the current surface, and again from
	 * surfaceChanged while this callback stays registered.
	 */
	protected void onChagedBackground(final Bitmap bitmap, final boolean isInit) {
		final GifSurfaceView gSurfaceView = (GifSurfaceView) findViewById(R.id.ExSurfaceView);
		if (isInit) {
			gSurfaceView.init();
		}
		
		final SurfaceHolder holder = gSurfaceView.getHolder();
		// Removing the previous callback first keeps older bitmaps from being redrawn by stale
		// callbacks.
		if (baseCallback != null) holder.removeCallback(baseCallback);
		holder.addCallback(baseCallback = new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				// When ImageUtil.lockCanvas returns null, nothing is drawn for this change.
				Canvas canvas = ImageUtil.lockCanvas(holder);
				if (canvas != null) {
					if (isInit) {
						Bitmap tmpMap = null;
						try {
							tmpMap = BitmapFactory.decodeResource(getResources(), R.drawable.empty);
							GIFManager.drawBackground(canvas, tmpMap, 1, Color.LTGRAY);
							
							ImageUtil.unlockCanvasAndPost(holder, canvas);
							
							// The placeholder is decoded fresh for each draw and recycled once the
							// canvas has been posted, since it is not used after that.
							if (tmpMap != null && !tmpMap.isRecycled()) {
								tmpMap.recycle();
								tmpMap = null;
								System.gc();
							}
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
						}
					} else {
						try {
							GIFManager.drawBackground(canvas, bitmap, 3, mCommonObj.getColor());
							
							ImageUtil.unlockCanvasAndPost(holder, canvas);
							
							gSurfaceView.setBgColor(mCommonObj.getColor());
							gSurfaceView.setBgImage(bitmap);
						} catch (OutOfMemoryError e) {
							// On out-of-memory, the stored image uri and path are cleared so the
							// failing image is no longer referenced by the settings, and a toast
							// tells the user.
							mCommonObj.setBgImageUri(null);
							mCommonObj.setBgImagePath(null);
							e.printStackTrace();
							
							Toast.makeText(BaseActivity.this, R.string.toast_msg_out_of_memory, Toast.LENGTH_SHORT).show();
						}
					}
				}
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
			}
		});
		
		// Immediate draw onto a surface that already exists; the callback above handles later
		// surface changes.
		Canvas canvas = ImageUtil.lockCanvas(holder);
		if (canvas != null) {
			if (isInit) {
				Bitmap tmpMap = null;
				try {
					tmpMap = BitmapFactory.decodeResource(getResources(), R.drawable.empty);
					GIFManager.drawBackground(canvas, tmpMap, 1, Color.LTGRAY);
					
					ImageUtil.unlockCanvasAndPost(holder, canvas);
					
					if (tmpMap != null && !tmpMap.isRecycled()) {
						tmpMap.recycle();
						tmpMap = null;
						System.gc();
					}
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					// This catch also unlocks the canvas, so a failed decode or draw does not
					// leave the surface locked.
					ImageUtil.unlockCanvasAndPost(holder, canvas);
				}
			} else {
				try {
					GIFManager.drawBackground(canvas, bitmap, 3, mCommonObj.getColor());
					
					ImageUtil.unlockCanvasAndPost(holder, canvas);
					
					gSurfaceView.setBgColor(mCommonObj.getColor());
					gSurfaceView.setBgImage(bitmap);
				} catch (OutOfMemoryError e) {
					mCommonObj.setBgImageUri(null);
					mCommonObj.setBgImagePath(null);
					e.printStackTrace();
					ImageUtil.unlockCanvasAndPost(holder, canvas);
					
					Toast.makeText(BaseActivity.this, R.string.toast_msg_out_of_memory, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * Shows the R.array.search list. The chosen index selects a website that is opened with
	 * ACTION_VIEW; index 0 and any unmatched index use the first site.
	 */
	protected void onSearchBackground() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.popup_title_select_menu).setItems(R.array.search, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String url = "https://pixabay.com/";
				switch (which) {
				case 0: url = "https://pixabay.com/"; break;
				case 1: url = "http://www.pexels.com/"; break;
				case 2: url = "https://unsplash.com/"; break;
				case 3: url = "http://www.allowto.co.kr/"; break;
				case 4: url = "https://stocksnap.io/view-photos/sort/date/desc/"; break;
				case 5: url = "https://www.iconfinder.com/"; break;
				}
				
				Uri uri = null;
				Intent intent = null;
		        // If no app can handle the link, the ActivityNotFoundException is only logged and
		        // nothing opens.
		        try {
					uri = Uri.parse(url);
		        	intent = new Intent(Intent.ACTION_VIEW, uri);
			        startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		}).setNegativeButton(R.string.btn_name_cancel, null).create().show();
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("ClickableViewAccessibility")
	protected void onSelectColor(int color) {
		// The picker starts at the given color. Its confirm button stores the picked color and
		// redraws with tmpMap when it is set, otherwise with imgMap.
		pickerDialog = DialogUtil.showColorPicker(this, color, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mCommonObj.setColor(pickerDialog.getColor());
				
				onChagedBackground(tmpMap == null ? imgMap : tmpMap);
			}
		});
	}
	
	protected void onPickupColor(Bitmap bitmap) {
		// A null bitmap shows a notice instead of the image dialog.
		if (bitmap == null) {
			DialogUtil.showDialog(BaseActivity.this, R.string.popup_title_noti, R.string.popup_title_select_image);
			return;
		}
		
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.popup_title_select_bg).setNegativeButton(R.string.btn_name_cancel, null).create();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.show_image, null);
		ImageView imgView = (ImageView) v.findViewById(R.id.show_image);
		imgView.setImageBitmap(bitmap);
		// Lifting a finger on the shown image samples the pixel under it from the view's drawing
		// cache, whose coordinates match the touch event's view coordinates.
		imgView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int x = (int) event.getX();
				final int y = (int) event.getY();
				
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Bitmap tempImg = null;
					try {
						v.buildDrawingCache();
						tempImg = v.getDrawingCache();
						
						if (tempImg == null) return true;
						
						// Bounds check: on a 300x200 cache, a lift at x=300 or y=-1 returns
						// without choosing a color, but the touch is still consumed.
						if (x < 0 || x >= tempImg.getWidth()) return true;
						if (y < 0 || y >= tempImg.getHeight()) return true;
						
						int checkColor = tempImg.getPixel(x, y);
						// The sampled color opens the color picker preset to it, and this dialog
						// then closes.
						onSelectColor(checkColor);
						
						if (dialog != null) {
							dialog.dismiss();
						}
						
						if (tempImg != null && !tempImg.isRecycled()) {
							tempImg.recycle();
							tempImg = null;
							System.gc();
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Returning true for every action, including ACTION_DOWN, keeps later move and up
				// events coming to this listener.
				return true;
			}
		});
		// Zero spacing lets the image fill the dialog.
		dialog.setView(v, 0, 0, 0, 0);
		dialog.show();
	}
	
	/**
	 * Reads COMMON_PREF with Gson. A missing key gives null JSON, for which Gson returns null, and
	 * a new CommonObj is used instead. Any exception, such as malformed JSON, is logged and the
	 * method returns null.
	 */
	protected CommonObj prefGet() {
		try {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			
			String json = pref.getString("COMMON_PREF", null);
			Gson gson = new GsonBuilder().create();
			
			CommonObj obj = gson.fromJson(json, new TypeToken<CommonObj>(){}.getType());
			if (obj == null) {
				obj = new CommonObj();
			}
			
			return obj;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Serializes the whole object into COMMON_PREF, logs the JSON, and commits synchronously;
	 * failures are only logged.
	 */
	protected void prefCommit(CommonObj obj) {
		try {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			Editor edit = pref.edit();
			
			Gson gson = new GsonBuilder().create();
			String json = gson.toJson(obj);
			LogUtil.e("json", json);
			edit.putString("COMMON_PREF", json);
			edit.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press sets isExit, shows the exit toast, schedules message 0 for one
		// second later, and swallows the key. A second press within that second finishes the
		// activity and still passes the key to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!isExit) {
				isExit = true;
				Toast.makeText(this, R.string.toast_msg_exit, Toast.LENGTH_SHORT).show();
				exitHandler.sendEmptyMessageDelayed(0, 1000);
				return false;
			} else {
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onDestroy() {
		// Ad cleanup runs before the superclass teardown.
		AdmobUtil.onDestroy();
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_color_bg: {
			// With no frame bitmap there is nothing to sample, so the color picker opens directly.
			// Otherwise the user chooses between sampling the frame (item 0) and the picker.
			final GifSurfaceView gSurfaceView = (GifSurfaceView) findViewById(R.id.ExSurfaceView);
			if (gSurfaceView.getFrameBitmap() == null) {
				onSelectColor(mCommonObj.getColor());
				return true;
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.popup_title_select_menu).setItems(R.array.color, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						onPickupColor(gSurfaceView.getFrameBitmap());
					} else {
						onSelectColor(mCommonObj.getColor());
					}
				}
			}).setNegativeButton(R.string.btn_name_cancel, null).show();
			
			return true;
		}
		case R.id.menu_image_bg:
			// Image picking is handed to MediaStoreUtil with this activity.
			MediaStoreUtil.getImage(this);
			return true;
		case R.id.menu_image_search:
			onSearchBackground();
			// This uses break rather than return, so the call also reaches
			// super.onOptionsItemSelected and the method returns its result.
			break;
		case R.id.menu_making:
			new AlertDialog.Builder(this).setTitle(R.string.menu_making)
				.setItems(R.array.spinner_maker, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Item 1 maps to one package, and every other item to a second package, both
					// opened through goSimpleWallpaper.
					if (which == 1) {
						goSimpleWallpaper("com.simple.apps.video.to.gif");
					} else {
						goSimpleWallpaper("com.simple.apps.photo.editor");
					}
				}
			}).setNegativeButton(R.string.btn_name_cancel, null).create().show();
			return true;
		case R.id.menu_apps: {
			new AlertDialog.Builder(this).setTitle(R.string.menu_apps)
				.setItems(R.array.spinner_apps, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String pkgName = "com.simple.apps.lockscreen.video";
					// Item 0, and any index above 3, keeps the default package.
					switch (which) {
					case 1: pkgName = "com.simple.apps.wallpaper"; break;
					case 2: pkgName = "com.simple.apps.wallpaper.video"; break;
					case 3: pkgName = "com.simple.apps.wallpaper.camera"; break;
					}
					
					goSimpleWallpaper(pkgName);
				}
			}).setNegativeButton(R.string.btn_name_cancel, null).create().show(); 
			return true;
		}
		case R.id.menu_more_apps:{
			try {
				// Opens the store's publisher search; on a device with no handler the exception is
				// only logged.
				Uri uri = Uri.parse("http://play.google.com/store/search?q=pub:ExamplePublisher");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(uri);
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
			break;
		case R.id.menu_privacy_policy: {
			Uri uri;
			try {
				// The policy page depends on the UI language: Korean gets the first page and every
				// other language the second, both with this package name as the id parameter.
				Locale locale = getResources().getConfiguration().locale;
				String country = locale.getLanguage();
				uri = Uri.parse("http://privacy-policy.example/2?id=" + getPackageName());
				if ("ko".equalsIgnoreCase(country)) {
					uri = Uri.parse("http://privacy-policy.example/1?id=" + getPackageName());
				}
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
			break;
		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Scans the installed apps for an exact package match. If found, the app is launched in a new
	 * task, or a toast appears when it has no launch intent. If the package is absent,
	 * CommonUtil.goMarket handles it.
	 */
	protected void goSimpleWallpaper(String pkgName) {
		List<ApplicationInfo> list = getPackageManager()
				.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo info : list) {
			if (info.packageName.equals(pkgName)) {
				Intent launchIntent = getPackageManager().getLaunchIntentForPackage(info.packageName);
				
				if (launchIntent != null) {
					launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(launchIntent);
				} else {
					Toast.makeText(this, "Could not launch", Toast.LENGTH_SHORT).show();
				}
				return;
			}
		}
		
		CommonUtil.goMarket(this, pkgName);
	}
	
	@SuppressLint("InlinedApi")
	protected boolean goNoti(int msg, final String translateUrl) {
		boolean isExt = false;
		
		Locale locale = getResources().getConfiguration().locale;
		String mLang = locale.getLanguage();
		// 한국어 지원 안함
		if (mLang.equals(Locale.KOREAN.getLanguage())) {
			return isExt;
		}
		
		final SharedPreferences sp = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
		isExt = sp.getBoolean("noti", true);
		if (isExt) {
			if (isFinishing()) return isExt;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
			builder.setTitle(R.string.popup_title_noti);
			builder.setMessage(msg);
			builder.setCancelable(false);
			// Never stores noti=false, so later calls return false and show nothing. Yes opens
			// translateUrl and leaves the flag on.
			builder.setNegativeButton(R.string.btn_name_never, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					Editor edit = sp.edit();
					edit.putBoolean("noti", false);
					edit.commit();
				}
			});
			builder.setPositiveButton(R.string.btn_name_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					Uri uri = Uri.parse(translateUrl);
			        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			        startActivity(intent);
				}
			});
			AlertDialog dialog = builder.create();
			if (dialog != null && !isFinishing()) {
				dialog.show();
			}
		}
		
		return isExt;
	}
	
	/**
	 * Offers another app at most once per calendar day. It returns early when that package is
	 * installed, or when the stored download value equals today's eight-digit year-month-day
	 * string.
	 */
	protected void goDownload() {
		try {
			List<ApplicationInfo> list = getPackageManager()
					.getInstalledApplications(PackageManager.GET_META_DATA);
			
			for (ApplicationInfo info : list) {
				if (info.packageName.equals("com.simple.apps.blackbox")) {
					return;
				}
			}
			
			final SharedPreferences mPrefs = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
			String value = mPrefs.getString("download", "");
			
			Date date = new Date();
			@SuppressWarnings("deprecation")
			final String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(date);
			
			if (value.equals(today)) {
				return;
			}
			
			if (isFinishing()) return;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.popup_title_noti);
			builder.setMessage(String.format(Locale.US, getResources().getString(R.string.popup_msg_download), getResources().getString(R.string.new_app_name)));
			builder.setCancelable(false);
			// Both Later and Yes store today's string, so whichever is chosen, the prompt does not
			// return until the date changes.
			builder.setNegativeButton(R.string.btn_name_later, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					Editor edit = mPrefs.edit();
					edit.putString("download", today);
					edit.commit();
				}
			});
			builder.setPositiveButton(R.string.btn_name_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					CommonUtil.goMarket(BaseActivity.this, "com.simple.apps.blackbox");
					
					Editor edit = mPrefs.edit();
					edit.putString("download", today);
					edit.commit();
				}
			});
			
			AlertDialog dialog = builder.create();
			if (dialog != null && !isFinishing()) {
				dialog.show();
			}
		} catch (Exception e) {
			// Any failure while checking packages, reading preferences or building the dialog is
			// only logged.
			e.printStackTrace();
		}
	}
	
	// 네트워크 연결
	@SuppressWarnings("deprecation")
	@SuppressLint("MissingPermission")
	public static boolean isConnectedNetwork(Context context) {
		// Starts as true, so a null ConnectivityManager or any exception reports connected. A
		// network counts only if its type is Wi-Fi, WiMAX, mobile or mobile DUN, and it is
		// available, connected or connecting, and in the CONNECTED state. If nothing matches, the
		// method returns false.
		boolean result = true;
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				// On M and later the active network is checked first; if it does not qualify, the
				// full scan below still runs.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					NetworkInfo info = connectivity.getActiveNetworkInfo();
					if (info != null) {
						int networkType = info.getType();
						if ((networkType == ConnectivityManager.TYPE_WIFI
								|| networkType == ConnectivityManager.TYPE_WIMAX
								|| networkType == ConnectivityManager.TYPE_MOBILE
								|| networkType == ConnectivityManager.TYPE_MOBILE_DUN)
								&& info.isAvailable()
								&& info.isConnectedOrConnecting()
								&& info.getState() == NetworkInfo.State.CONNECTED) {
							result = true;
							return result;
						}
					}
				}
				// Scans every network the manager reports and returns on the first one that
				// qualifies.
				NetworkInfo[] networkList = connectivity.getAllNetworkInfo();
				if (networkList != null) {
					for (int idx=0; idx<networkList.length; idx++) {
						int networkType = networkList[idx].getType();
						if ((networkType == ConnectivityManager.TYPE_WIFI
								|| networkType == ConnectivityManager.TYPE_WIMAX
								|| networkType == ConnectivityManager.TYPE_MOBILE
								|| networkType == ConnectivityManager.TYPE_MOBILE_DUN)
								&& networkList[idx].isAvailable()
								&& networkList[idx].isConnectedOrConnecting()
								&& networkList[idx].getState() == NetworkInfo.State.CONNECTED) {
							result = true;
							return result;
						}
					}
				}
				
				result = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Lowercases Build.BRAND and Build.MANUFACTURER and checks whether either contains the vendor
	 * string; any exception gives false.
	 */
	protected boolean IS_SAMSUNG() {
		try {
			return Build.BRAND.toLowerCase().contains("samsung") || Build.MANUFACTURER.toLowerCase().contains("samsung");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Message 0 ends the back-press window. The no-argument Handler binds to the looper of the
	 * thread creating the activity, which is the main thread, so isExit is only changed there.
	 */
	public Handler exitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				isExit = false;
			}
		}
	};
	
}
