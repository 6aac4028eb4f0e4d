package com.simple.apps.lockscreen.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;

import com.simple.apps.lockscreen.util.media.MediaStoreItem;
import com.simple.apps.lockscreen.util.media.MediaStoreUtil;

import java.io.InputStream;

/**
 * Off the UI thread, finds the file behind a picked image and decodes it at screen size, turned as
 * its EXIF says; reports on the UI thread.
 */
public class ImageWorker {
    public interface OnImageWorkerListener {
        void OnProcessDone(Bitmap bitmap, String filePath);
    }

    private final Activity activity;
    private final MediaStoreItem item;
    private final Intent intent;
    private final OnImageWorkerListener listener;

    public ImageWorker(Activity activity, MediaStoreItem item, int requestCode, Intent intent, OnImageWorkerListener listener) {
        this.activity = activity;
        this.item = item;
        this.intent = intent;
        this.listener = listener;
    }

    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                String filePath = null;
                try {
                    filePath = getFilePath();
                    if (filePath != null && !filePath.toLowerCase().startsWith("http")) {
                        Point size = DisplayUtil.getScreenSize(activity);
                        bitmap = MediaStoreUtil.getBitmap(activity, item, size.x, size.y);
                        bitmap = ImageUtil.getRotatedBitmap(bitmap, MediaStoreUtil.getOrientation(activity, item));
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final Bitmap result = bitmap;
                final String path = filePath;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.OnProcessDone(result, path);
                    }
                });
            }
        }).start();
    }

    /**
     * The picked Uri comes first: a web link is its own path, a media Uri gives its data column,
     * any other readable Uri stands as its own path. Without a Uri, the item's path. Null when
     * nothing can be read.
     */
    private String getFilePath() {
        Uri uri = item.getUri();
        if (uri == null && intent != null) {
            uri = intent.getData();
            item.setUri(uri);
        }
        if (uri != null) {
            String scheme = uri.getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                return uri.toString();
            }
            // images keep their path in the same data column as audio
            item.setFilePath(FileUtil.getAudioPath(activity, uri));
        }
        InputStream is = MediaStoreUtil.getInputStream(activity, item);
        if (is == null) {
            return null;
        }
        try {
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item.getFilePath() != null ? item.getFilePath() : uri.toString();
    }
}
