/*
 * Lets the user pick animated GIFs, several still images, a background image or a background audio
 * track, previews them on a GifSurfaceView, and saves the chosen setup for the lock screen
 * service. Spinner choices reach onItemSelected, which maps each position through the parallel
 * arrays mScale, mSpeed, mDelay and mRotate onto the preview. The effect spinner runs a bitmap
 * filter on a worker thread instead. Picker results arrive in onActivityResult, which loads frames
 * on worker threads and returns to the UI thread to update views; long tasks post handler message
 * 2 before they start and message 3 when they end. goScreenLock copies each chosen file into a
 * private directory, stamps it with the current spinner and zoom values and commits the shared
 * mCommonObj. Changes to the lock, pattern and status-bar preferences unbind ExLockScreenService
 * and bind it again only when GIF_LOCKSCREEN is true.
 */
package com.simple.apps.lockscreen.activity;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ZoomControls;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.simple.apps.lockscreen.R;
import com.simple.apps.lockscreen.cropper.util.CropConfig;
import com.simple.apps.lockscreen.cropper.util.CropUtils;
import com.simple.apps.lockscreen.effect.BitmapFilter;
import com.simple.apps.lockscreen.preference.CommonObj;
import com.simple.apps.lockscreen.preference.MediaObj;
import com.simple.apps.lockscreen.service.ExLockScreenService;
import com.simple.apps.lockscreen.util.AdmobUtil;
import com.simple.apps.lockscreen.util.CommonUtil;
import com.simple.apps.lockscreen.util.DialogUtil;
import com.simple.apps.lockscreen.util.DisplayUtil;
import com.simple.apps.lockscreen.util.FileUtil;
import com.simple.apps.lockscreen.util.ImageUtil;
import com.simple.apps.lockscreen.util.ImageWorker;
import com.simple.apps.lockscreen.util.StorageUtil;
import com.simple.apps.lockscreen.util.media.MediaScanUtil;
import com.simple.apps.lockscreen.util.media.MediaStoreItem;
import com.simple.apps.lockscreen.util.media.MediaStoreUtil;
import com.simple.apps.lockscreen.widget.GifSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Registers itself as the item-selected listener of all five spinners; onItemSelected tells them
 * apart by comparing their adapters.
 */
public class MainActivity extends PermissionActivity implements OnItemSelectedListener {

    public static String TAG = "MainActivity";
    /**
     * Created lazily the first time the image background menu is used, so getCropConfig returns
     * null until then.
     */
    private CropConfig mCropParams;
    /**
     * Set in onCreateOptionsMenu. The settings dialog buttons look up their menu items here and do
     * nothing while it is still null.
     */
    public Menu optionsMenu;
    private float userX, userY;
    /**
     * Kept so the callback from the previous audio choice can be removed before a new one is
     * added; without it each new track would stack another callback on the same holder.
     */
    private SurfaceHolder.Callback mainCallback;
    /**
     * The settings dialog while it is open. A non-null value stops showSettingDialog from building
     * a second one, and it is set back to null on Cancel and by the buttons that close the dialog.
     */
    private AlertDialog alert;

    @SuppressLint("InlinedApi")
	@SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        // An instance that is not the root of its task and was started by a launcher intent
        // finishes before any layout is set, so the user returns to the existing screen instead of
        // getting a second one; mSpinners stays null in that case.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            if (intent != null && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intent.getAction())) {
                finish();
                return;
            }
        }
        
        setContentView(R.layout.activity_main);


        // Called only for its side effect of starting analytics; the returned instance is not
        // kept.
        FirebaseAnalytics.getInstance(this);

        // The completion callback is empty, so nothing here waits for ad initialization to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        Toolbar toolBar = (Toolbar) findViewById(R.id.toolBar);
        toolBar.setLogo(R.drawable.ic_launcher_48dp);
        setSupportActionBar(toolBar);

        TextView txt_title = (TextView) findViewById(R.id.txt_title);
        // Line breaks in the app name are turned into spaces so the title fits on one line.
        CharSequence app_name = getResources().getString(R.string.app_name).replace("\n", " ");
        txt_title.setText(app_name);

        // Builds the spinners in mResArray order, and that order is the index used by the switch
        // in onItemSelected and by goScreenLock: 0 scale, 1 speed, 2 delay, 3 rotate, 4 effect. A
        // new row must keep this order aligned with the value tables below.
        mSpinners = new ArrayList<>();
        for (int idx = 0; idx < mResArray.length; idx++) {
            Spinner sp = (Spinner) findViewById(mResArray[idx][0]);
            sp.setPromptId(mResArray[idx][1]);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, mResArray[idx][2], R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sp.setAdapter(adapter);
            sp.setOnItemSelectedListener(this);
            sp.setSelection(0);
            mSpinners.add(sp);
        }

        onChagedBackground(imgMap, true);

        ZoomControls zoomControls = (ZoomControls) findViewById(R.id.zoomControls);
        // Zoom works only while a file is selected and the scale spinner is at entry 0. Below 1
        // the zoom grows by a factor of 1.125, and from 1 upward by steps of 0.125: 0.8 becomes
        // 0.9, 1.0 becomes 1.125, 1.125 becomes 1.25.
        zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCommonObj.isFileSelected() && mSpinners.get(0).getSelectedItemPosition() == 0) {
                    GifSurfaceView glView = (GifSurfaceView) findViewById(R.id.ExSurfaceView);
                    if (glView.getFrameZoom() < 1.0f) {
                        glView.setFrameZoom(glView.getFrameZoom() * 1.125f);
                    } else {
                        glView.setFrameZoom(glView.getFrameZoom() + 0.125f);
                    }
                }
            }
        });
        // Zoom-out is the mirror of zoom-in and stops at 0.01 or below. Above 1 it steps down by
        // 0.125, otherwise it divides by 1.125: 1.25 becomes 1.125, 1.0 becomes about 0.889.
        zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCommonObj.isFileSelected() && mSpinners.get(0).getSelectedItemPosition() == 0) {
                    GifSurfaceView glView = (GifSurfaceView) findViewById(R.id.ExSurfaceView);
                    if (glView.getFrameZoom() <= 0.01f) {
                        return;
                    }
                    if (glView.getFrameZoom() > 1.0f) {
                        glView.setFrameZoom(glView.getFrameZoom() - 0.125f);
                    } else {
                        glView.setFrameZoom(glView.getFrameZoom() / 1.125f);
                    }
                }
            }
        });

        // On API 23 and later the user is asked to exempt the app from battery optimization
        // whenever it is not exempt yet, so the prompt can return on each launch until granted. A
        // missing settings screen or any other failure is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                boolean isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(getPackageName());
                if (!isIgnoringBatteryOptimizations) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * One row per spinner: view id, prompt string and entry array. Each row's position is the
     * spinner's index in mSpinners.
     */
    final int[][] mResArray = {
        {R.id.spinner_scale, R.string.prompt_scale, R.array.scale},
        {R.id.spinner_speed, R.string.prompt_speed, R.array.speed},
        {R.id.spinner_delay, R.string.prompt_speed, R.array.delay},
        {R.id.spinner_rotate, R.string.prompt_rotate, R.array.rotate},
        {R.id.spinner_effect, R.string.prompt_effect, R.array.effect},
    };
    /**
     * Filled in onCreate, one spinner per mResArray row and in the same order.
     */
    ArrayList<Spinner> mSpinners;

    /**
     * Value tables indexed by spinner position. Each must hold at least as many entries as its
     * spinner's array resource, since onItemSelected and goScreenLock index them directly with the
     * selected position.
     */
    private int[] mScale = { 0, 1, 2, 3, 4 };
    /**
     * Speed factors: entry 0 is 1, then 8 down to 0.125 by halving, so entry 4 gives 0.5.
     */
    private float[] mSpeed = { 1f, 8f, 4f, 2f, 0.5f, 0.25f, 0.125f };
    /**
     * Delays in milliseconds, from 1000 to 60000; entry 0 is also the default that still images
     * get after loading.
     */
    private long[] mDelay = { 1000, 3000, 5000, 10000, 30000, 60000 };
    /**
     * Rotation in degrees for entries 0 to 3.
     */
    private int[] mRotate = { 0, 90, 180, 270 };

    /**
     * Restyles the shown selection, then finds which spinner fired and applies the value at
     * position to the preview. For the effect spinner it starts the filter run instead.
     */
    @Override
    public void onItemSelected(final AdapterView<?> parent, View v, final int position, long id) {
        // Only the first TextView child, the visible selection, is restyled: centered, red, bold,
        // single-line with marquee. Styling errors are logged and do not stop the value from being
        // applied.
        try {
            int childCnt = parent.getChildCount();
            for (int idx = 0; idx < childCnt; idx++) {
                View child = parent.getChildAt(idx);
                if (child instanceof TextView) {
                    TextView txt = (TextView) child;
                    txt.setGravity(Gravity.CENTER);
                    txt.setTextColor(Color.RED);
                    txt.setSingleLine(true);
                    txt.setEllipsize(TruncateAt.MARQUEE);
                    txt.setTypeface(null, Typeface.BOLD);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Spinner sp;
        for (int idx = 0; idx < mSpinners.size(); idx++) {
            sp = mSpinners.get(idx);
            // Each spinner has its own adapter, so an adapter match identifies the index used by
            // the switch below.
            if (sp.getAdapter() == parent.getAdapter()) {
                final GifSurfaceView glView = (GifSurfaceView) findViewById(R.id.ExSurfaceView);
                switch (idx) {
                case 0:
                    ZoomControls zoomControls = (ZoomControls) findViewById(R.id.zoomControls);
                    // Any scale other than entry 0 turns both zoom buttons off and resets zoom to
                    // 1, which matches the guard in the zoom listeners.
                    if (position > 0) {
                        zoomControls.setIsZoomInEnabled(false);
                        zoomControls.setIsZoomOutEnabled(false);
                        glView.setFrameZoom(1.0f);
                    } else {
                        zoomControls.setIsZoomInEnabled(true);
                        zoomControls.setIsZoomOutEnabled(true);
                    }

                    glView.setFrameScale(mScale[position]);
                    break;
                case 1:
                    // For example position 1 gives speed 8 and position 4 gives 0.5.
                    glView.setFrameSpeed(mSpeed[position]);
                    break;
                case 2:
                    // For example position 3 waits 10000 ms between still frames.
                    glView.setFrameDelay(mDelay[position]);
                    break;
                case 3:
                    glView.setFrameRotate(mRotate[position]);
                    break;
                case 4:
                    try {
                        // The effect spinner's selection is restyled again in white and normal
                        // weight, overriding the red bold styling applied above.
                        int childCnt = parent.getChildCount();
                        for (int nIdx = 0; nIdx < childCnt; nIdx++) {
                            View child = parent.getChildAt(nIdx);
                            if (child instanceof TextView) {
                                TextView txt = (TextView) child;
                                txt.setGravity(Gravity.CENTER);
                                txt.setTextColor(Color.WHITE);
                                txt.setSingleLine(true);
                                txt.setEllipsize(TruncateAt.MARQUEE);
                                txt.setTypeface(null, Typeface.NORMAL);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Without a background image there is nothing to filter, so only the stored
                    // effect goes back to 0.
                    if (imgMap == null) {
                        mCommonObj.setEffect(0);
                    } else {
						// The previous filtered copy is freed before a new one is made; imgMap
						// always stays the unfiltered source.
						ImageUtil.clearBitmap(tmpMap);
						tmpMap = null;

                        mCommonObj.setEffect(position);
                        // Effect 0 shows the plain image again without running a filter.
                        if (position == 0) {
                            onChagedBackground(imgMap);
                        } else {
                            m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, 2), 100);

                            // The filter runs off the UI thread. The result is applied on the UI
                            // thread, and message 3 is sent on both the success and the failure
                            // path, to pair with the message 2 sent above. A result whose image or
                            // effect was replaced meanwhile is released, not shown.
                            final Bitmap source = imgMap;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Effect 변경
                                    final Bitmap map = BitmapFilter.changeStyle(MainActivity.this, source, position, false);

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (source != imgMap || position != mCommonObj.getEffect()) {
                                                ImageUtil.clearBitmap(map);
                                            } else if (map == null) {
                                                mCommonObj.setEffect(0);
                                                mSpinners.get(mResArray.length - 1).setSelection(0);
                                                Toast.makeText(MainActivity.this, R.string.toast_msg_rs_runtime, Toast.LENGTH_SHORT).show();
                                            } else {
                                                // tmpMap now holds the filtered bitmap, so the next
                                                // effect change, a new image or initBg frees it.
                                                ImageUtil.clearBitmap(tmpMap);
                                                onChagedBackground(tmpMap = map);
                                            }
                                            m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, 3), 100);
                                        }
                                    });
                                }
                            }).start();
                        }
					}
                    break;
                }
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /**
     * Shared click handler for the main buttons. onOptionsItemSelected and onMenuClick also call
     * it with the matching button view, so those buttons must stay in the layout.
     */
    public void onClick(View e) {
        if (e.getId() == R.id.btn_search) {
            // Opens the picker limited to GIF files; the choice comes back in onActivityResult
            // under PICK_GIF_IMAGE_FROM_ALBUM.
            Intent intent = new Intent(this, MultiPhotoSelectorActivity.class);
            intent.putExtra("EXTRA_HAS_GIF_ONLY", true);
            startActivityForResult(intent, DialogUtil.PICK_GIF_IMAGE_FROM_ALBUM);
        }
        if (e.getId() == R.id.btn_save) {
            // Saving needs a selected file or a background image path; with neither, the user is
            // only asked to pick an image first.
            if (mCommonObj.isFileSelected() || !TextUtils.isEmpty(mCommonObj.getBgImagePath()) || !TextUtils.isEmpty(mCommonObj.getBgImagePath())) {
            	DialogUtil.showDialog(this, R.string.popup_title_noti, R.string.popup_msg_prev, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goScreenLock();
                    }
                });
            } else {
            	DialogUtil.showDialog(this, R.string.popup_title_noti, R.string.popup_title_select_image);
            }
        }
        if (e.getId() == R.id.btn_init) {
        	// Clearing asks for confirmation first, then resets everything through initBg.
        	DialogUtil.showDialog(this, R.string.popup_title_noti, R.string.popup_msg_init, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    initBg();
                }
            });
        }
        if (e.getId() == R.id.btn_option) {
            openOptionsMenu();
        }

        if (e.getId() == R.id.btn_remove) {
            // Removes the frame shown now from the preview and drops its entry from the saved
            // list. Items without a file path are matched by URI string against getFileUri, all
            // others by path against getFilePath.
            GifSurfaceView glView = (GifSurfaceView) findViewById(R.id.ExSurfaceView);
            MediaStoreItem item = glView.removeCurrentFrame();
            if (item != null) {
                final ArrayList<MediaObj> pl = mCommonObj.getPrefList();
                if (pl == null) {
                    return;
                }
                // Only the first match is removed, and the loop stops right after the removal, so
                // the for-each never continues over a list it has just changed.
                for (MediaObj mo : pl) {
                    String path = item.getFilePath();
                    if (TextUtils.isEmpty(path)) {
                        Uri uri = item.getUri();
                        if (uri != null) {
                            path = uri.toString();
                            if (!TextUtils.isEmpty(path) && path.equals(mo.getFileUri())) {
                                pl.remove(mo);
                                break;
                            }
                        }
                        // An item with no path whose URI does not match this entry moves on to the
                        // next one.
                        continue;
                    }

                    if (path.equals(mo.getFilePath())) {
                        pl.remove(mo);
                        break;
                    }
                }

                // With one entry left there is nothing more to remove, so the button hides.
                if (pl.size() == 1) {
                    ImageButton btn_remove = (ImageButton) findViewById(R.id.btn_remove);
                    btn_remove.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Handles picker results; canceled results are ignored. Each branch that posts message 2 also
     * posts message 3 on every way it can finish, including failures.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode != RESULT_OK) {
            return;
        }

        final ImageButton btn_remove = (ImageButton) findViewById(R.id.btn_remove);

        switch (requestCode) {
        case DialogUtil.PICK_GIF_IMAGE_FROM_ALBUM: // GIF images picked
            // GIF results use the speed spinner and hide the delay spinner; the multi-image branch
            // does the reverse.
            final ArrayList<MediaStoreItem> items = intent.getParcelableArrayListExtra("KEY_MULTI_IMAGES");
            if (items != null && items.size() != 0) {
                m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, 2), 100);
                btn_remove.setVisibility(View.GONE);
                mSpinners.get(1).setVisibility(View.VISIBLE);
                mSpinners.get(2).setVisibility(View.GONE);

                // The remove button is hidden first; loadAnimatedImage shows it again when more
                // than one item came back.
                loadAnimatedImage(items, new ProcessingListener() {
                    @Override
                    public void onProcessDone() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // GIF mode is set only after loading is done, from the UI thread.
                                mCommonObj.setGif(true);
                                m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, 3), 100);
                            }
						});
                    }
                });
            }
            break;
        // Also reached from onImageCropped. The item starts from the stored background URI and
        // path, and a data URI on the result intent replaces the stored URI.
        case MediaStoreUtil.REQUEST_IMAGE: // background image picked
            m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, 2), 100);
            final MediaStoreItem item = new MediaStoreItem();
            String uriPath = mCommonObj.getBgImageUri();
            if (!TextUtils.isEmpty(uriPath)) {
                item.setUri(Uri.parse(uriPath));
            }
            item.setFilePath(mCommonObj.getBgImagePath());

            if (intent != null) {
                item.setUri(intent.getData());
            }
            // ImageWorker loads the bitmap and reports it together with a file path. A null path
            // counts as failure and only posts message 3.
            new ImageWorker(this, item, requestCode, intent, new ImageWorker.OnImageWorkerListener() {
                @Override
                public void OnProcessDone(Bitmap bitmap, String filePath) {
                    if (filePath == null) {
                        m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, 3), 100);
                        return;
                    }

                    // A path that starts with http is not used as a background: the bitmap is
                    // recycled, a toast is shown, and the address opens in a viewing activity.
                    if (filePath.toLowerCase().startsWith("http")) {
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                            System.gc();
                        }

                        m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, 3), 100);

                        Toast.makeText(MainActivity.this, R.string.toast_msg_download_image, Toast.LENGTH_LONG).show();

                        Uri webpage = Uri.parse(filePath);
                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                        MainActivity.this.startActivity(intent);
                        return;
                    }

                    // 기존 이미지 이발
                    if (imgMap != null && !imgMap.isRecycled()) {
                        imgMap.recycle();
                        imgMap = null;
                        System.gc();
                    }
                    // imgMap takes the new bitmap, which may be null; that case is handled below.
                    imgMap = bitmap;

                    // 기존 Effect 이미지 이발
					ImageUtil.clearBitmap(tmpMap);
					tmpMap = null;

                    // The URI and path are stored first and cleared again if the bitmap is null,
                    // together with the out-of-memory toast.
                    Uri uri = item.getUri();
                    if (uri != null) {
                        mCommonObj.setBgImageUri(uri.toString());
                    }
                    mCommonObj.setBgImagePath(filePath);

                    if (imgMap == null) {
                        mCommonObj.setBgImageUri(null);
                        mCommonObj.setBgImagePath(null);
                        Toast.makeText(MainActivity.this, R.string.toast_msg_out_of_memory, Toast.LENGTH_SHORT).show();
                    }

                    onChagedBackground(imgMap);
                    // The effect spinner goes back to entry 0 so the new image starts unfiltered.
                    mSpinners.get(mResArray.length - 1).setSelection(0);
                    m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, 3), 100);
                }
            }).execute();
            break;
        // On API 19 and later, read access is granted to the app's own package with the
        // persistable flag, falling back to read only when that combination is rejected. Then a
        // persistable permission is taken with the read and write flags carried by the result, so
        // the URI stays readable after a restart.
        case MediaStoreUtil.REQUEST_AUDIO: // background audio picked
            Uri audioUri = intent.getData();
            if (audioUri != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    try {
                        grantUriPermission(getPackageName(), audioUri, Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (IllegalArgumentException e) {
                        grantUriPermission(getPackageName(), audioUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }

                    try {
                        final int takeFlags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        getContentResolver().takePersistableUriPermission(audioUri, takeFlags);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                String filePath = FileUtil.getAudioPath(getApplicationContext(), audioUri);
                MediaStoreItem audioItem = new MediaStoreItem();
                audioItem.setUri(audioUri);
                audioItem.setFilePath(filePath);

                // The track is kept only when MediaStoreItem.isValid accepts the URI and the
                // resolved path.
                if (MediaStoreItem.isValid(audioItem)) {
                    String audioUriPath = null;
                    if (audioUri != null) {
                        audioUriPath = audioUri.toString();
                        mCommonObj.setBgAudioUri(audioUriPath);
                    }
                    // The audio is written both to the in-memory mCommonObj and to a freshly read
                    // stored copy, which is committed at once, so the stored setting changes
                    // without a full save through goScreenLock.
                    mCommonObj.setBgAudioPath(filePath);

                    CommonObj commonObj = prefGet();
                    commonObj.setBgAudioUri(audioUriPath);
                    commonObj.setBgAudioPath(filePath);

                    prefCommit(commonObj);

                    // The preview plays the track while its surface exists and pauses it when the
                    // surface is destroyed. The previous callback is removed first, so only one
                    // stays registered.
                    final GifSurfaceView glView = (GifSurfaceView) findViewById(R.id.ExSurfaceView);
                    glView.setAudioItem(audioItem);
                    SurfaceHolder holder = glView.getHolder();
                    if (mainCallback != null) {
                        holder.removeCallback(mainCallback);
                    }
                    mainCallback = new SurfaceHolder.Callback() {
                        @Override
                        public void surfaceCreated(SurfaceHolder holder) {
                            glView.audioPlay();
                        }

                        @Override
                        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                        }

                        @Override
                        public void surfaceDestroyed(SurfaceHolder holder) {
                            glView.audioPause();
                        }
                    };
                    holder.addCallback(mainCallback);

                    // The service is unbound here and bound again further down only when
                    // GIF_LOCKSCREEN is true.
                    ExLockScreenService.unbind(getApplicationContext());

                    // The notice is shown twice, at 0 and 3000 ms, so it stays on screen longer
                    // than a single long toast.
                    for (int i = 0; i < 2; i++) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), R.string.toast_msg_audio_bg, Toast.LENGTH_LONG).show();
                            }
                        }, (i * 3000));
                    }

                    getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
                    SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                    boolean isGifLock = sPrefs.getBoolean("GIF_LOCKSCREEN", false);
                    if (isGifLock) {
                        ExLockScreenService.bind(getApplicationContext());
                    }
                }
            }
            break;
        // Request code 103 comes from the multi-image picker opened by menu_select_multi.
        case 103: // multiple images picked
            final ArrayList<MediaStoreItem> images = intent.getParcelableArrayListExtra("KEY_MULTI_IMAGES");
            if (images != null && images.size() != 0) {
                m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, 2), 100);
                m_CommonHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (images.size() > 1) {
                            btn_remove.setVisibility(View.VISIBLE);
                        }
                        loadAnimatedImage(images, new ProcessingListener() {
                            @Override
                            public void onProcessDone() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mSpinners.get(1).setVisibility(View.GONE);
                                        mSpinners.get(2).setVisibility(View.VISIBLE);

                                        final GifSurfaceView glView = (GifSurfaceView) findViewById(R.id.ExSurfaceView);
                                        mCommonObj.setGif(false);
                                        // A single item counts as a GIF when its path, or its URI
                                        // string if it has no path, ends in .gif in any case. For
                                        // example one DANCE.GIF turns GIF mode on, while two GIF
                                        // files leave it off.
                                        if (images.size() == 1) {
                                            MediaStoreItem item = images.get(0);
                                            String filePath = item.getFilePath();
                                            if (filePath == null) {
                                                Uri uri = item.getUri();
                                                if (uri != null) {
                                                    filePath = uri.toString();
                                                }
                                            }

                                            if (filePath != null && filePath.toLowerCase().endsWith(".gif")) {
                                                mCommonObj.setGif(true);
                                            }
                                        }

                                        // Still images get the first delay, 1000 ms.
                                        // loadAnimatedImage has already reset the delay spinner to
                                        // entry 0, so spinner and preview agree.
                                        if (!mCommonObj.isGif()) {
                                            glView.setFrameDelay(mDelay[0]);
                                        }

                                        m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, 3), 100);
                                    }
                                });
                            }
                        });
                    }
                }, 500);

            }
            break;
        }
    }

    @Override
    public void onDestroy() {
        // Resets the static ad-loading flag in AdmobUtil when this screen is destroyed.
        AdmobUtil.isFullAdLoading = false;
        // A second launch finishes before its views exist, so there is nothing to release.
        if (mSpinners != null) {
            initBg();
        }
        super.onDestroy();
    }

    /**
     * Resets everything through initBg, rebuilds mPrefList from the items, then hands the items to
     * the preview on a worker thread. The listener runs on that worker thread whether loading
     * succeeded or threw, so callers switch to the UI thread themselves.
     */
    private void loadAnimatedImage(final ArrayList<MediaStoreItem> items, final ProcessingListener mOnProcessingListener) {
        initBg();
        if (items.size() > 1) {
            ImageButton btn_remove = (ImageButton) findViewById(R.id.btn_remove);
            btn_remove.setVisibility(View.VISIBLE);
        }

        // mPrefList is cleared and refilled with one MediaObj per item, carrying its URI string
        // when there is one and its file path.
        mPrefList.clear();
        for (MediaStoreItem item : items) {
            MediaObj mo = new MediaObj();
            Uri uri = item.getUri();
            if (uri != null) {
                String uriPath = uri.toString();
                mo.setFileUri(uriPath);
            }
            mo.setFilePath(item.getFilePath());
            mPrefList.add(mo);
        }
        mCommonObj.setPrefList(mPrefList);

        // Puts every spinner but the last one, effect, back to entry 0.
        for (int idx = 0; idx < mSpinners.size(); idx++) {
            Spinner sp = mSpinners.get(idx);
            if (sp != null && idx < mSpinners.size() - 1) {
                sp.setSelection(0);
            }
        }

        new Thread(new Runnable() {
            public void run() {
                try {
                    final GifSurfaceView glView = (GifSurfaceView) findViewById(R.id.ExSurfaceView);
                    // setImage runs on the worker thread.
                    glView.setImage(items);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The frame ratio is the preview height over the screen height; for
                            // example a 1600-pixel preview on a 2400-pixel screen gives about
                            // 0.667. Reading getHeight on the UI thread gives the laid-out height.
                            Point point = DisplayUtil.getScreenSize(MainActivity.this);
                            float displayRatio = (float) glView.getHeight() / point.y;
                            glView.setFrameRatio(displayRatio);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (mOnProcessingListener != null) {
                    mOnProcessingListener.onProcessDone();
                }
            }
        }).start();
    }

    /**
     * Callback for loadAnimatedImage. onProcessDone is called once, on the loader's worker thread.
     */
    public interface ProcessingListener {
        void onProcessDone();
    }

    /**
     * Saves the current setup for the lock screen. It turns GIF_LOCKSCREEN on, unbinds the
     * service, deletes old image files from the temporary directory and copies each selected file
     * and the background image into it. It then commits mCommonObj and, 250 ms later, binds the
     * service again and shows a toast and a full-screen ad.
     */
    private void goScreenLock() {
        m_CommonHandler.post(new Runnable() {
            @Override
            public void run() {
                m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, 2), 100);
            }
        });
        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor e = sPrefs.edit();
        e.putBoolean("GIF_LOCKSCREEN", true);
        // commit writes synchronously, so the flag is stored before the worker thread below
        // starts.
        e.commit();

        ExLockScreenService.unbind(getApplicationContext());
        new Thread(new Runnable() {
            public void run() {
                final String tmp_prefix = CommonUtil.getTemporaryDir(MainActivity.this).getAbsolutePath() + "/";
                File tmp = new File(tmp_prefix);
                tmp.mkdirs();
                // Only files whose text after the last dot is gif, png, jpg, jpeg or tif are
                // deleted, in any case. A name whose only dot is its first character, like .gif,
                // is kept.
                File[] listFile = tmp.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        if (filename.lastIndexOf('.') > 0) {
                            String extn = filename.substring(filename.lastIndexOf('.') + 1);
                            if ("gif".equalsIgnoreCase(extn) || "png".equalsIgnoreCase(extn) || "jpg".equalsIgnoreCase(extn) || "jpeg".equalsIgnoreCase(extn) || "tif".equalsIgnoreCase(extn)) {
                                return true;
                            }
                        }
                        return false;
                    }
                });
                for (File f : listFile) {
                    if (f.isFile()) {
                        f.delete();
                    }
                }

                // 로컬에 저장한 경로를 설정합니다.
                if (mCommonObj.getPrefList() != null) {
                    // Each MediaObj gets its private copy path plus the same scale, speed, delay,
                    // rotate, zoom and offset, all read at save time. For example speed entry 4
                    // stores 0.5 and delay entry 3 stores 10000.
                    for (MediaObj mo : mCommonObj.getPrefList()) {
                        final GifSurfaceView glView = (GifSurfaceView) findViewById(R.id.ExSurfaceView);
                        mo.setInternalFilePath(getInnerPath(MediaObj.getMediaStoreItem(mo)));
                        mo.setScale(mScale[mSpinners.get(0).getSelectedItemPosition() ]);
                        mo.setSpeed(mSpeed[mSpinners.get(1).getSelectedItemPosition() ]);
                        mo.setDelay(mDelay[mSpinners.get(2).getSelectedItemPosition() ]);
                        mo.setRotate(mRotate[mSpinners.get(3).getSelectedItemPosition() ]);
                        mo.setZoom(glView.getFrameZoom());
                        mo.setUserX(glView.getUserX());
                        mo.setUserY(glView.getUserY());
                    }
                }
                // The background image uses the overload that rewrites /external_files paths
                // before copying.
                mCommonObj.setInternalBgImagePath(getInnerPath(CommonObj.getMediaStoreItem(mCommonObj), true));

                if (IS_SAMSUNG()) {
                    mCommonObj.setSamsung(true);
                }

                // Commits the settings before the service is bound again below, so the new binding
                // comes after the save.
                prefCommit(mCommonObj);
                runOnUiThread(new Runnable() {
                    public void run() {
                        m_CommonHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, 3), 100);
                                ExLockScreenService.bind(getApplicationContext());
                                Toast.makeText(MainActivity.this, R.string.toast_msg_save, Toast.LENGTH_SHORT).show();
                                AdmobUtil.showFullAdver(MainActivity.this, true);
                            }
                        }, 250);
                    }
                });
            }
        }).start();
    }

	/**
	 * Copies an item that is not the background, without the path rewrite.
	 */
	private String getInnerPath(MediaStoreItem item) {
        return getInnerPath(item, false);
    }

    /**
     * Copies the item into the temporary directory under a name built from the MD5 of its path, or
     * of its URI string, plus its extension, and returns the copy's path. Returns null for an
     * invalid item and the source path when naming or the MediaStoreUtil copy throws.
     */
    private String getInnerPath(MediaStoreItem item, boolean isBackgroundPath) {
        FileOutputStream fos = null;
        InputStream is = null;
        String ret = null;
        String filePath;
        try {
            if (!MediaStoreItem.isValid(item)) {
                return null;
            }

            filePath = item.getFilePath();

            // For a background on API 24 and later, the /external_files segment of the path is
            // replaced with the external storage directory, and the item keeps the rewritten path.
            if (isBackgroundPath && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !TextUtils.isEmpty(filePath)) {
                filePath = filePath.replace("/external_files", StorageUtil.getExternalStorageDirectory(getApplicationContext()));
                item.setFilePath(filePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        final String destFile;
        File tmpDir;
        try {
            // A size of 0 or less from the item falls back to the file's length on disk; failure
            // there is only logged.
            long fs = item.getFileSize();

            try {
                if (fs <= 0) {
                    fs  = new File(filePath).length();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (fs > StorageUtil.getExternalStorageMemorySize(getApplicationContext(), false, true)) {
                CommonUtil.getInternalMemorySize();
            }

            String extension = MediaStoreItem.getExtension(getApplicationContext(), item);
            if (!TextUtils.isEmpty(extension)) {
                extension = "." + extension;
            }

            String path = filePath;
            if (TextUtils.isEmpty(path)) {
                Uri uri = item.getUri();
                if (uri != null) {
                    path = uri.toString();
                }
            }
            // The same source path always gives the same name; for example a path ending in a.gif
            // gives its digest followed by .gif. A second save of that source therefore replaces
            // the earlier copy.
            destFile = String.format(Locale.US, CommonUtil.getMD5(path) + extension);

            tmpDir = CommonUtil.getTemporaryDir(this);
            // Without a temporary directory ret stays null here and is set to the source path
            // further down.
            if (tmpDir != null) {
                ret = tmpDir.getAbsolutePath() + "/" + destFile;
            }
        } catch (Exception e) {
            // fall back to the original path
            e.printStackTrace();
            return filePath;
        }

        // An existing copy is deleted first so the new one replaces it. If deleting throws, the
        // target path is returned without copying.
        if (tmpDir != null) {
            try {
                File fileToDelete = new File(ret);
                if (fileToDelete.exists()) {
                    fileToDelete.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return ret;
            }
        } else {
            ret = filePath;
        }

        try {
            // The copy is tried through MediaStoreUtil first. If that throws, the original path
            // is returned. If it returns false, the stream copy below is tried.
            if (MediaStoreUtil.write(getApplicationContext(), item, ret)) {
                return ret;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return filePath;
        }

        // The fallback streams the item's content in 1024-byte chunks into a private app file
        // named destFile. A null stream writes nothing and still returns ret.
        try {
            is = MediaStoreUtil.getInputStream(getApplicationContext(), item);
            if (is != null) {
                fos = openFileOutput(destFile, MODE_PRIVATE);

                byte[] buffer = new byte[1024];
                int read;
                while ((read = is.read(buffer)) != -1) {  
                    fos.write(buffer, 0, read);  
                } 
            }
        } catch (Exception e) {
            e.printStackTrace();
            return filePath;
        } finally {
            // Both streams are closed however the block exits, and errors while closing are only
            // logged.
            if (is != null) {
                try {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * Clears mCommonObj and both bitmaps, redraws the empty background, resets every spinner,
     * hides the remove button and turns zoom back on. It needs mSpinners to exist, which is why
     * onDestroy checks it first.
     */
    private void initBg() {
        if (mCommonObj != null) {
            mCommonObj.clear();
        }

		ImageUtil.clearBitmap(imgMap);
		imgMap = null;

		ImageUtil.clearBitmap(tmpMap);
		tmpMap = null;

        onChagedBackground(imgMap, true);

        for (Spinner sp : mSpinners) {
            sp.setSelection(0);
        }
        ImageButton btn_remove = (ImageButton) findViewById(R.id.btn_remove);
        btn_remove.setVisibility(View.GONE);

        ZoomControls zoomControls = (ZoomControls) findViewById(R.id.zoomControls);
        zoomControls.setIsZoomInEnabled(true);
        zoomControls.setIsZoomOutEnabled(true);
    }

    /**
     * Builds the settings dialog from input_edit_setting, and the guard keeps it to one instance.
     * Its buttons forward to onOptionsItemSelected with the matching menu item, so they do nothing
     * before onCreateOptionsMenu has run.
     */
    public void showSettingDialog() {
    	if (alert != null) {
    		return;
    	}

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.input_edit_setting, null);
        final Button btnColor = (Button) layout.findViewById(R.id.btnColor);
        btnColor.setTransformationMethod(null);
        btnColor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The color and image buttons close the dialog before forwarding; the audio,
            	// pattern and lock buttons leave it open.
            	if (alert != null) {
            		alert.dismiss();
            		alert = null;
            	}

                if (optionsMenu == null) {
                    return;
                }
                MenuItem item = optionsMenu.findItem(R.id.menu_color_bg);
                MainActivity.this.onOptionsItemSelected(item);
            }
        });

        final Button btnImg = (Button) layout.findViewById(R.id.btnImg);
        btnImg.setTransformationMethod(null);
        btnImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if (alert != null) {
            		alert.dismiss();
            		alert = null;
            	}

                if (optionsMenu == null) {
                    return;
                }
                MenuItem item = optionsMenu.findItem(R.id.menu_image_bg);
                MainActivity.this.onOptionsItemSelected(item);
            }
        });

        final Button btnBGM = (Button) layout.findViewById(R.id.btnBGM);
        btnBGM.setTransformationMethod(null);
        btnBGM.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (optionsMenu == null) {
                    return;
                }
                MenuItem item = optionsMenu.findItem(R.id.menu_audio_bg);
                MainActivity.this.onOptionsItemSelected(item);
            }
        });

        final SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isGifLock = sPrefs.getBoolean("GIF_LOCKSCREEN", false);
        ToggleButton btnLock = (ToggleButton) layout.findViewById(R.id.btnLock);
        btnLock.setChecked(isGifLock);
        // The toggle's state is GIF_LOCKSCREEN itself, so the service is bound again exactly when
        // it is switched on.
        btnLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor et = sPrefs.edit();
                et.putBoolean("GIF_LOCKSCREEN", isChecked);
                et.commit();

                ExLockScreenService.unbind(getApplicationContext());
                if (isChecked) {
                    ExLockScreenService.bind(getApplicationContext());
                }
            }
        });

        // Pattern display counts as on when the preference was never set.
        boolean isPatternShow = sPrefs.getBoolean("LOCKSCREEN_PATTERN_SHOW", true);
        ToggleButton btnPatternShow = (ToggleButton) layout.findViewById(R.id.btnHidden);
        btnPatternShow.setChecked(isPatternShow);
        btnPatternShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor et = sPrefs.edit();
                et.putBoolean("LOCKSCREEN_PATTERN_SHOW", isChecked);
                et.commit();

                ExLockScreenService.unbind(getApplicationContext());
                SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                boolean isGifLock = sPrefs.getBoolean("GIF_LOCKSCREEN", false);
                if (isGifLock) {
                    ExLockScreenService.bind(getApplicationContext());
                }
            }
        });

        boolean isStatusBar = prefs.getBoolean("LOCKSCREEN_STATUS_BAR", true);
        ToggleButton btnStatusBar = (ToggleButton) layout.findViewById(R.id.btnStatusBar);
        btnStatusBar.setChecked(isStatusBar);
        btnStatusBar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor et = prefs.edit();
                et.putBoolean("LOCKSCREEN_STATUS_BAR", isChecked);
                et.commit();

                ExLockScreenService.unbind(getApplicationContext());
                // Turning the status bar off shows the notice twice, at 0 and 3000 ms.
                if (!isChecked) {
                    for (int i = 0; i < 2; i++) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), R.string.toast_msg_status_alarm, Toast.LENGTH_LONG).show();
                            }
                        }, (i * 3000));
                    }
                }

                boolean isGifLock = prefs.getBoolean("GIF_LOCKSCREEN", false);
                if (isGifLock) {
                    ExLockScreenService.bind(getApplicationContext());
                }
            }
        });

        final Button btnGoPattern = (Button) layout.findViewById(R.id.btnGoPattern);
        btnGoPattern.setTransformationMethod(null);
        btnGoPattern.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (optionsMenu == null) {
                    return;
                }
                MenuItem item = optionsMenu.findItem(R.id.menu_lockscreen_pattern);
                MainActivity.this.onOptionsItemSelected(item);
            }
        });

        final Button btnGoLock = (Button) layout.findViewById(R.id.btnGoLock);
        btnGoLock.setTransformationMethod(null);
        btnGoLock.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (optionsMenu == null) {
                    return;
                }
                MenuItem item = optionsMenu.findItem(R.id.menu_lockscreen_moving);
                MainActivity.this.onOptionsItemSelected(item);
            }
        });

        // The dialog is not cancelable, so only Cancel or a closing button sets alert back to
        // null. A back press does not close it.
        if (alert == null) {
        	alert = new AlertDialog.Builder(this)
        	.setTitle(R.string.menu_setting_bg).setView(layout)
        	.setCancelable(false)
        	.setNegativeButton(R.string.btn_name_cancel, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dlg, int which) {
        			alert = null;
        		}
        	}).create();
        	alert.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_menu, menu);
        // Kept so the settings dialog can look up menu items by id.
        optionsMenu = menu;
        return true;
    }

    /**
     * Dispatches on the menu id, and several ids reuse onClick with the matching button view. Only
     * the image and audio branches return true directly; every other id also falls through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_share) {
            CharSequence app_name = getResources().getString(R.string.app_name).replace("\n", " ");
            // The share text is the app name in brackets, followed on the next line by the store
            // page address for this package.
            String share = String.format(Locale.US, "[%s]\nhttps://play.google.com/store/apps/details?id=%s", app_name, getPackageName());
            CommonUtil.sendMsg(this, share);
        }
        if (item.getItemId() == R.id.menu_clear) {
            onClick(findViewById(R.id.btn_init));
        }
        if (item.getItemId() == R.id.menu_select_gif) {
            onClick(findViewById(R.id.btn_search));
        }
        if (item.getItemId() == R.id.menu_select_multi) {
            Intent intent = new Intent(this, MultiPhotoSelectorActivity.class);
            startActivityForResult(intent, 103);
        }
        if (item.getItemId() == R.id.menu_accept) {
            onClick(findViewById(R.id.btn_save));
        }
        if (item.getItemId() == R.id.menu_setting) {
            showSettingDialog();
        }
        if (item.getItemId() == R.id.menu_statusbar_alaram) {
            final SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean state = sPrefs.getBoolean("LOCKSCREEN_STATUS_BAR", true);

            // The checked entry is 1 when the status bar is shown and 0 otherwise, and picking
            // entry 1 stores true.
            DialogUtil.showDialog(this, R.array.statusbar_alarm, R.string.popup_title_noti, state ? 1 : 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {
                    SharedPreferences.Editor et = sPrefs.edit();
                    et.putBoolean("LOCKSCREEN_STATUS_BAR", position == 1);
                    et.commit();

                    ExLockScreenService.unbind(getApplicationContext());
                    if (position == 1) {
                        // Picking entry 1 shows the notice twice, at 0 and 2000 ms.
                        for (int i = 0; i < 2; i++) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), R.string.toast_msg_status_alarm, Toast.LENGTH_LONG).show();
                                }
                            }, (i * 2000));
                        }
                    }

                    SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    boolean isGifLock = sPrefs.getBoolean("GIF_LOCKSCREEN", false);
                    if (isGifLock) {
                        ExLockScreenService.bind(getApplicationContext());
                    }

                    dialog.dismiss();
                }
            });
        }
        if (item.getItemId() == R.id.menu_lockscreen_pattern) {
            Intent intent = new Intent(this, PatternActivity.class);
            startActivity(intent);
        }
        if (item.getItemId() == R.id.menu_lockscreen_setting) {
            final SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean state = sPrefs.getBoolean("GIF_LOCKSCREEN", false);

            // Entry 0 means the lock is on: it is checked when GIF_LOCKSCREEN is true, and
            // choosing it stores true and binds the service again.
            DialogUtil.showDialog(this, R.array.lock, R.string.popup_title_noti, state ? 0 : 1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {
                    SharedPreferences.Editor et = sPrefs.edit();
                    et.putBoolean("GIF_LOCKSCREEN", position == 0);
                    et.commit();

                    ExLockScreenService.unbind(getApplicationContext());
                    if (position == 0) {
                        ExLockScreenService.bind(getApplicationContext());
                    }

                    dialog.dismiss();
                }
            });
        }
        if (item.getItemId() == R.id.menu_lockscreen_moving) {
            // Opens the system screen for setting a new device password. A device without that
            // screen gets a toast, and other failures are only logged.
            try {
                Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(this, "Occured ActivityNotFoundException", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (item.getItemId() == R.id.menu_image_bg) {
            // Created on first use and reused, so getCropConfig returns the same object once it
            // exists.
            if (mCropParams == null) {
                mCropParams = new CropConfig(this);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.popup_title_select_rate);
            builder.setItems(R.array.popup_rate_list, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Choice 0 clears the aspect ratio and picks an image directly, without
                    // cropping. Choice 1 locks the crop to the screen's width and height, e.g.
                    // 1080 by 2400. Any other choice crops freely.
                    if (which == 0) {
                        mCropParams.aspectX = 0;
                        mCropParams.aspectY = 0;

                        MediaStoreUtil.getImage(MainActivity.this);
                        return;
                    }
                    if (which == 1) {
                        Point point = DisplayUtil.getScreenSize(MainActivity.this);
                        mCropParams.aspectX = point.x;
                        mCropParams.aspectY = point.y;
                    } else {
                        mCropParams.aspectX = mCropParams.aspectY = 0;
                    }

                    Intent intent = CropUtils.buildCropFromGalleryIntent(MainActivity.this, mCropParams);
                    startActivityForResult(intent, REQUEST_CROP);
                }
            });
            builder.setNegativeButton(R.string.btn_name_cancel, null);
            AlertDialog mSelectMediaDialog = builder.create();
            mSelectMediaDialog.show();
            return true;
        }
        // Entry 0 picks a track through MediaStoreUtil.getAudio. Any other entry removes the
        // background audio: the service is unbound, the preview's player released, the URI and
        // path cleared in memory and in the stored copy, and the service bound again only when
        // GIF_LOCKSCREEN is true.
        if (item.getItemId() == R.id.menu_audio_bg) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
            .setTitle(R.string.popup_title_select_menu)
            .setItems(R.array.audio, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int sel) {
                    if (sel == 0) {
                        MediaStoreUtil.getAudio(MainActivity.this);
                    } else {
                        ExLockScreenService.unbind(getApplicationContext());

                        GifSurfaceView glView = (GifSurfaceView) findViewById(R.id.ExSurfaceView);
                        glView.audioRelease();

                        mCommonObj.setBgAudioUri(null);
                        mCommonObj.setBgAudioPath(null);

                        CommonObj pObj = prefGet();
                        pObj.setBgAudioUri(null);
                        pObj.setBgAudioPath(null);
                        prefCommit(pObj);

                        getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
                        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        boolean isGifLock = sPrefs.getBoolean("GIF_LOCKSCREEN", false);
                        if (isGifLock) {
                            ExLockScreenService.bind(getApplicationContext());
                        }
                    }
                }
            })
            .setNegativeButton(R.string.btn_name_cancel, null);
            AlertDialog mSelectMediaDialog = builder.create();
            mSelectMediaDialog.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns null until the image background menu has been used once.
     */
    @Override
    public CropConfig getCropConfig() {
        return mCropParams;
    }

    /**
     * Cancellation of the crop flow is ignored.
     */
    @Override
    public void onImageCanceled() {
    }

    /**
     * Failure of the crop flow is ignored, and the message is dropped.
     */
    @Override
    public void onImageFailed(String msg) {
    }

    /**
     * Only a picked-up result is handled. The file is passed to MediaScanUtil, then routed through
     * onActivityResult as a REQUEST_IMAGE result with the URI as its data, reusing the
     * image-loading path.
     */
    @Override
    public void onImageCropped(Uri uri, boolean isPickUp) {
        if (isPickUp) {
            new MediaScanUtil(getApplicationContext(), uri.getPath());

            Intent intent = new Intent();
            intent.setData(uri);
            onActivityResult(MediaStoreUtil.REQUEST_IMAGE, RESULT_OK, intent);
        }
    }

    /**
     * Handles taps on toolbar views that share the menu ids. It mirrors onOptionsItemSelected for
     * these ids, and menu_overflow goes through btn_option to open the options menu.
     */
    public void onMenuClick(View v) {
        int id = v.getId();
        if (id == R.id.menu_clear) {
            onClick(findViewById(R.id.btn_init));
        }
        if (id == R.id.menu_select_gif) {
            onClick(findViewById(R.id.btn_search));
        }
        if (id == R.id.menu_select_multi) {
            Intent intent = new Intent(this, MultiPhotoSelectorActivity.class);
            startActivityForResult(intent, 103);
        }
        if (id == R.id.menu_accept) {
            onClick(findViewById(R.id.btn_save));
        }
        if (id == R.id.menu_overflow) {
            onClick(findViewById(R.id.btn_option));
        }
    }
}
