package com.simple.apps.lockscreen.cropper.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * The crop's aspect ratio (0/0 is free) and the file the cropped image is written to.
 */
public class CropConfig {
    public int aspectX;
    public int aspectY;
    public Uri uri;

    public CropConfig(Context context) {
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        uri = Uri.fromFile(new File(dir, "crop_" + System.currentTimeMillis() + ".jpg"));
    }
}
