/*
 * Holds a background setup (colour, image and audio URIs and paths, display flags, an effect
 * number and a list of MediaObj entries), with Lombok generating accessors, equality and toString.
 * Helpers reset this state or turn the image reference into a MediaStoreItem.
 */
package com.simple.apps.lockscreen.preference;

import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import com.simple.apps.lockscreen.util.media.MediaStoreItem;

import java.util.ArrayList;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class CommonObj {

    private int color = Color.BLACK;
    private String bgImageUri;
    private String bgImagePath;
    private String internalBgImagePath;
    private String bgAudioUri;
    private String bgAudioPath;
    private boolean scrolling = false;
    private boolean isSamsung;
    private boolean isGif = false;
    private ArrayList<MediaObj> prefList;
    private int effect = 0;

    /**
     * Parses the image URI only when it is non-empty, so null or an empty string leaves the item's
     * URI unset; the image path is copied as is, even when null.
     */
    public static MediaStoreItem getMediaStoreItem(CommonObj commonObj) {
        MediaStoreItem item = new MediaStoreItem();
        String pathUri = commonObj.getBgImageUri();
        if (!TextUtils.isEmpty(pathUri))
            item.setUri(Uri.parse(pathUri));
        item.setFilePath(commonObj.getBgImagePath());

        return item;
    }

    /**
     * Resets fields through the setters; unlike clear(), it leaves scrolling and effect unchanged.
     */
    public void init() {
        setColor(Color.BLACK);
        setBgImageUri(null);
        setBgImagePath(null);
        setInternalBgImagePath(null);
        setBgAudioUri(null);
        setBgAudioPath(null);
        setSamsung(false);
        setGif(false);
        setPrefList(null);
    }

    /**
     * True only when a list exists and holds at least one entry; null and empty both count as
     * nothing selected.
     */
    public boolean isFileSelected() {
        return prefList != null && prefList.size() != 0;
    }

    public void clear() {
        this.color = Color.BLACK;
        this.bgImageUri = null;
        this.bgImagePath = null;
        this.internalBgImagePath = null;
        this.bgAudioPath = null;
        this.bgAudioUri = null;
        this.scrolling = false;
        this.isSamsung = false;
        this.isGif = false;
        this.prefList = null;
        this.effect = 0;
    }
}
