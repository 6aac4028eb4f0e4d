package com.simple.apps.lockscreen.util.media;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Scans one file into the MediaStore, so that galleries and pickers list it.
 */
public class MediaScanUtil {
    public MediaScanUtil(Context context, String path) {
        if (path != null) {
            MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
        }
    }
}
