/*
 * Base for screens that start a crop with REQUEST_CROP: subclasses supply the CropConfig and
 * receive the outcome through the three onImage hooks, which do nothing here. The shared handler
 * runs on the main looper, so the wait dialog can be shown and hidden by sending messages from any
 * thread. Any open dialog is also dismissed in onDestroy.
 */
package com.simple.apps.lockscreen.cropper.util;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.simple.apps.lockscreen.R;

import java.io.File;

/**
 * Holds the preferences, the wait dialog and the result of the crop started with request 312.
 */
public class BaseImageCropActivity extends AppCompatActivity {
    public static final int REQUEST_CROP = 312;

    /**
     * Assigned in onCreate, so loadString may only be called after it.
     */
    public SharedPreferences prefs;
    private AlertDialog waitDialog;

    /**
     * Message 2 shows the wait dialog and message 3 dismisses it.
     */
    public Handler m_CommonHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                // Allows only one dialog at a time, and none while the activity is finishing or
                // destroyed.
                if (waitDialog == null && !isFinishing() && !isDestroyed()) {
                    waitDialog = new AlertDialog.Builder(BaseImageCropActivity.this).setMessage(R.string.popup_msg_wait).setCancelable(false).show();
                }
            } else if (msg.what == 3) {
                if (waitDialog != null) {
                    waitDialog.dismiss();
                    waitDialog = null;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    public String loadString(String key) {
        return prefs.getString(key, null);
    }

    public CropConfig getCropConfig() {
        // Returning null here makes onActivityResult skip the output file and use the Uri in the
        // result data.
        return null;
    }

    public void onImageCanceled() {
    }

    public void onImageFailed(String msg) {
    }

    public void onImageCropped(Uri uri, boolean isPickUp) {
    }

    /**
     * The crop result: the written output file, else the image the picker handed back.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are left to subclasses; the hooks fire only for the
        // crop.
        if (requestCode != REQUEST_CROP) {
            return;
        }
        if (resultCode != RESULT_OK) {
            onImageCanceled();
            return;
        }
        CropConfig config = getCropConfig();
        // length() is 0 for a missing or empty file, so an output file the cropper never wrote
        // falls through to the Uri in the result data.
        if (config != null && config.uri != null && new File(config.uri.getPath()).length() > 0) {
            onImageCropped(config.uri, true);
        } else if (data != null && data.getData() != null) {
            onImageCropped(data.getData(), true);
        } else {
            onImageFailed("No image was cropped.");
        }
    }

    @Override
    protected void onDestroy() {
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
        super.onDestroy();
    }
}
