package com.simple.apps.lockscreen.cropper.util;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

public class CropUtils {
    /**
     * Picks an image from the gallery and crops it with the config's aspect ratio into its Uri,
     * a new file for each crop, so that no earlier crop's output stands for this one's.
     */
    public static Intent buildCropFromGalleryIntent(Context context, CropConfig config) {
        config.uri = new CropConfig(context).uri;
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
