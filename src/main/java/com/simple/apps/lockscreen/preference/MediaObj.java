/*
 * Describes one media file by URI and paths plus display adjustments (scale, speed, delay,
 * rotation, zoom, user offset), with Lombok generating accessors and toString.
 */
package com.simple.apps.lockscreen.preference;

import android.net.Uri;
import android.text.TextUtils;

import com.simple.apps.lockscreen.util.media.MediaStoreItem;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class MediaObj {

    String fileUri;
    String filePath;
    String internalFilePath;
    int scale = 0;
    float speed = 1f;
    long delay;
    int rotate = 0;
    float zoom = 1f;
    float userX;
    float userY;

    /**
     * Same rule as CommonObj: a blank URI is skipped, and the path is copied even if null.
     */
    public static MediaStoreItem getMediaStoreItem(MediaObj mediaObj) {
        MediaStoreItem item = new MediaStoreItem();
        String pathUri = mediaObj.getFileUri();
        if (!TextUtils.isEmpty(pathUri))
            item.setUri(Uri.parse(pathUri));
        item.setFilePath(mediaObj.getFilePath());

        return item;
    }
}
