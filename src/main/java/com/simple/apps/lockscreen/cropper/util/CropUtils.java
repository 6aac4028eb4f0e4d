package com.simple.apps.lockscreen.cropper.util;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

public class CropUtils {
    /**
     * Picks an image from the gallery and crops it with the config's aspect ratio into its Uri.
     */
    public static Intent buildCropFromGalleryIntent(Context context, CropConfig config) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra("crop", "true");
        if (config.aspectX > 0 && config.aspectY > 0) {
            intent.putExtra("aspectX", config.aspectX);
            intent.putExtra("aspectY", config.aspectY);
        }
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, config.uri);
        intent.putExtra("outputFormat", "JPEG");
        return intent;
    }
}
