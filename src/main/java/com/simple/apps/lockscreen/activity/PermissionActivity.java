/*
 * Checks the runtime permissions that fit the running Android version and requests only the ones
 * not yet granted, in one call. Independently, it sends the user to the system page for drawing
 * over other apps. Both are checked again on every creation.
 */
package com.simple.apps.lockscreen.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks at start for reading images and audio, for posting the service's notification and for
 * drawing the lock screen over other apps.
 */
public class PermissionActivity extends BaseActivity {
    public static final int REQUEST_PERMISSIONS = 7;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From Android 13, reading media is split into images and audio, and notifications need
        // their own permission; before that, one storage permission covers the reads.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[] { Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS }
                : new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }

        // The overlay right cannot be asked for with requestPermissions; it is granted on the
        // settings page opened for this package.
        if (!Settings.canDrawOverlays(this)) {
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
