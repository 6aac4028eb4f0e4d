package com.simple.apps.lockscreen.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

public class StorageUtil {
    public static String getExternalStorageDirectory(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Bytes of external storage: the whole size when isTotal, else the free bytes when isAvailable,
     * else the used bytes.
     */
    public static long getExternalStorageMemorySize(Context context, boolean isTotal, boolean isAvailable) {
        try {
            StatFs stat = new StatFs(getExternalStorageDirectory(context));
            long total = stat.getTotalBytes();
            long available = stat.getAvailableBytes();
            return isTotal ? total : isAvailable ? available : total - available;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
