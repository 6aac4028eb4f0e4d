/*
 * Opens the system document picker once, for GIFs or for any image as the caller asks, with
 * several picks allowed. It returns the picks as a parcelable list under KEY_MULTI_IMAGES. Each
 * picked Uri goes through add, which keeps a read grant and stores a file path before wrapping it.
 * A cancelled picker, no picker app or an empty pick all end in RESULT_CANCELED.
 */
package com.simple.apps.lockscreen.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.simple.apps.lockscreen.util.FileUtil;
import com.simple.apps.lockscreen.util.media.MediaStoreItem;

import java.util.ArrayList;

/**
 * Lets the system's document picker choose one or more images (GIFs only with EXTRA_HAS_GIF_ONLY)
 * and returns them as MediaStoreItems under KEY_MULTI_IMAGES.
 */
public class MultiPhotoSelectorActivity extends Activity {
    public static final String EXTRA_HAS_GIF_ONLY = "EXTRA_HAS_GIF_ONLY";
    public static final String KEY_MULTI_IMAGES = "KEY_MULTI_IMAGES";
    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the picker started by the first onCreate is still open and its result
        // comes back here, so starting another would stack a second picker.
        if (savedInstanceState != null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(getIntent().getBooleanExtra(EXTRA_HAS_GIF_ONLY, false) ? "image/gif" : "image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            startActivityForResult(intent, REQUEST_PICK);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ArrayList<MediaStoreItem> items = new ArrayList<>();
        // Several picks come in ClipData, while a single pick may arrive only in getData, so both
        // are read, ClipData first.
        if (resultCode == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    add(items, clip.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                add(items, data.getData());
            }
        }
        // RESULT_OK with nothing picked is also reported as cancelled, so callers see OK only with
        // at least one item.
        if (items.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(KEY_MULTI_IMAGES, items));
        }
        finish();
    }

    /**
     * Keeps the read grant so that the frames can be read again later, and the file path where the
     * media store knows it.
     */
    private void add(ArrayList<MediaStoreItem> items, Uri uri) {
        try {
            // A persistable grant is offered only for documents opened with ACTION_OPEN_DOCUMENT;
            // when it is refused, the exception is logged and the item is still returned.
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception e) {
            e.printStackTrace();
        }
        MediaStoreItem item = new MediaStoreItem();
        item.setUri(uri);
        item.setFilePath(FileUtil.getAudioPath(this, uri));
        items.add(item);
    }
}
