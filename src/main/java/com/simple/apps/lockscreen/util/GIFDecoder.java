package com.simple.apps.lockscreen.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.simple.apps.lockscreen.gif.decoder.CustomGifDecoder;

import java.io.InputStream;

public class GIFDecoder extends CustomGifDecoder {
    public GIFDecoder(Context context) {
        super(context);
    }

    /**
     * The first frame of the GIF, or null when the stream is no GIF.
     */
    public Bitmap getBitmap(InputStream is) {
        return read(is) ? getFrame(0) : null;
    }
}
