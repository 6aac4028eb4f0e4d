/*
 * Holds an ordered set of frames and steps through them one at a time. Frames come from one of two
 * sources. Decoding a GIF stream with Glide's StandardGifDecoder stores every decoded bitmap up
 * front. A list of media items loads a lone item at once and leaves several items to be loaded
 * when they are stepped to. The frames list, frameIndex, frameCount and frameDelay are shared
 * state: both read paths first call onDestroy to reset them, and next(Context, Callback) is the
 * only method that advances frameIndex.
 */
package com.simple.apps.lockscreen.gif.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.DisplayMetrics;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.simple.apps.lockscreen.util.DisplayUtil;
import com.simple.apps.lockscreen.util.ImageUtil;
import com.simple.apps.lockscreen.util.media.MediaStoreItem;
import com.simple.apps.lockscreen.util.media.MediaStoreUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;

public class CustomGifDecoder {
    /**
     * Chooses how next(Context, Callback) runs: true steps on the caller's thread, false on a new
     * worker thread. onDestroy sets it to true, so the stream path leaves it true; the item-list
     * path sets it to false unless its single item has a gif extension.
     */
    public boolean isGif;
    /**
     * Decoder from the last stream read, kept until onDestroy clears it, even when its status was
     * not OK.
     */
    public GifDecoder decoder;
    /**
     * Position of the current frame. Only next(Context, Callback), removeCurrentFrame and
     * onDestroy change it; prev, curr and next() read it without moving it.
     */
    public int frameIndex;
    public int frameCount;
    /**
     * Default delay, returned by getDelay for out-of-range indexes. The item path sets it to 1000;
     * the stream path sets it to the delay of the last decoded frame.
     */
    public int frameDelay;
    public ArrayList<CustomGifFrame> frames = new ArrayList<>();

    /**
     * Shared by every StandardGifDecoder this instance creates.
     */
    private UnpooledBitmapProvider provider;
    private Context context;

    public CustomGifDecoder(final Context context) {
        this.provider = new UnpooledBitmapProvider();
        this.context = context;
    }

    /**
     * Builds one frame per media item, in list order, each with a 1000 delay. Only a single-item
     * list loads its bitmap here; with two or more items every frame holds a null bitmap until
     * next(Context, Callback) loads it. Returns false for a null or empty list, or when a load
     * throws, and the frames added before the failure stay in the list.
     */
    public boolean read(final Context context,
                        final ArrayList<MediaStoreItem> items) {
        onDestroy();

        if (items != null && items.size() > 0) {
            try {
                isGif = false;

                Bitmap bitmap;

                for (int i=0 ; i< items.size() ; i++) {
                    bitmap = null;

                    MediaStoreItem item = items.get(i);
                    // With exactly one item, its extension decides isGif, so a lone GIF file steps
                    // on the caller's thread.
                    if (items.size() == 1) {
                        String extension = MediaStoreItem.getExtension(context, item);
                        if (extension.toLowerCase().contains("gif"))
                            isGif = true;
                        bitmap = getBitmap(context, item);
                    }
                    // The assignment inside the argument also sets the field frameDelay to 1000.
                    frames.add(new CustomGifFrame(
                            i,
                            item,
                            bitmap,
                            frameDelay = 1000));
                }
                // Example: three items give frames 0 to 2, all with null bitmaps, and frameCount
                // 3.
                frameCount = frames.size();
            }catch (OutOfMemoryError e) {
                e.printStackTrace();
                return false;
            }
            catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        return false;
    }

    public boolean read(final Context context,
                        final String filePath) {
        MediaStoreItem item = new MediaStoreItem();
        item.setFilePath(filePath);
        return read(context, item);
    }

    public boolean read(final Context context,
                               final MediaStoreItem item) {

        // When no stream is obtained, this returns false and the current frames stay as they were,
        // since only read(InputStream) calls onDestroy.
        InputStream is = MediaStoreUtil.getInputStream(context, item);

        if (is != null) {
            return read(is);
        }
        return false;
    }

    /**
     * Reads the whole stream into memory, parses the GIF header and decodes every frame eagerly,
     * storing each bitmap with its own delay. Returns true when at least one frame was stored.
     */
    public boolean read(final InputStream is) {
        onDestroy();

        // isToBytes closes the stream; a read error part-way still yields the bytes gathered so
        // far, and those are decoded as they are.
        byte[] bytes = isToBytes(is);

        if (bytes != null) {
            GifHeaderParser parser = new GifHeaderParser();
            parser.setData(bytes);
            GifHeader header = parser.parseHeader();

            decoder = new StandardGifDecoder(provider);
            decoder.setData(header, bytes);

            // Any other status returns false with an empty frame list, while the decoder stays set
            // until the next onDestroy.
            if (decoder.getStatus() == GifDecoder.STATUS_OK) {
                // Taken from the header even when frames below fail and are skipped, so it can
                // exceed frames.size().
                frameCount = decoder.getFrameCount();

                for (int i=0; i<frameCount; i++) {
                    try{
                        // advance must come first: it moves the decoder from its start position to
                        // frame 0 on the first pass, and getNextFrame and getNextDelay then
                        // describe that frame.
                        decoder.advance();
                        int frameIndex = decoder.getCurrentFrameIndex();
                        Bitmap frame = decoder.getNextFrame();
                        frameDelay = decoder.getNextDelay();

                        CustomGifFrame item = new CustomGifFrame(
                                frameIndex,
                                frame,
                                frameDelay);
                        frames.add(item);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (frames != null && frames.size() > 0)
                    return true;
            }
        }
        return false;
    }

    public int getFrameCount() {
        return frameCount;
    }

    /**
     * Overwrites every frame's delay and the default; for example, after setDelay(500), getDelay
     * returns 500 for any index, in range or not.
     */
    public void setDelay(final int delay) {
        if (frames != null) {
            for (CustomGifFrame frame : frames) {
                if (frame != null)
                    frame.delay = delay;
            }
        }
        frameDelay = delay;
    }

    /**
     * Falls back to frameDelay when there are no frames or the index is past the end; for example,
     * with 3 frames, getDelay(5) returns frameDelay.
     */
    public int getDelay(final int index) {
        if (frames == null || frames.size() == 0) {
            return frameDelay;
        }

        if (index > frames.size() - 1) {
            return frameDelay;
        }
        return frames.get(index).delay;
    }

    public CustomGifFrame getCustomGifFrame(final int index) {
        if (frames == null || frames.size() == 0) {
            return null;
        }

        if (index > frames.size() - 1) {
            return null;
        }
        return frames.get(index);
    }

    /**
     * Returns the stored bitmap, which stays null for list frames because bitmaps loaded by
     * next(Context, Callback) are not stored back. A negative index throws inside the try and
     * yields null.
     */
    public Bitmap getFrame(final int index) {
        if (frames == null || frames.size() == 0) {
            return null;
        }

        if (index > frames.size() - 1) {
            return null;
        }

        try{
            return frames.get(index).bitmap;
        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Peeks at the frame before frameIndex without moving it, wrapping from 0 to the last frame;
     * with 4 frames and frameIndex 0, it returns frame 3.
     */
    public Bitmap prev() {
        if (frames == null || frames.size() == 0) {
            return null;
        }

        int frameIndex = this.frameIndex - 1;
        if (frameIndex < 0) {
            frameIndex = frames.size() - 1;
        }

        // Handles an index left past the end: frameIndex 5 with 3 frames gives 4, which resets to
        // 0.
        if (frameIndex > frames.size() - 1) {
            frameIndex = 0;
        }
        return getFrame(frameIndex);
    }

    public Bitmap curr() {
        return getFrame(frameIndex);
    }

    /**
     * Peeks at the frame after frameIndex without moving it, wrapping past the last frame to 0.
     */
    public Bitmap next() {
        if (frames == null || frames.size() == 0) {
            return null;
        }

        int frameIndex = this.frameIndex + 1;

        if (frameIndex > frames.size() - 1) {
            frameIndex = 0;
        }
        return getFrame(frameIndex);
    }

    /**
     * Advances frameIndex by one, wrapping to 0, and passes that frame's bitmap to the callback.
     * When the frame holds no bitmap, it loads one from the frame's media item without keeping it
     * in the frame. The callback gets null when there are no frames or loading fails.
     */
    public void next(final Context context,
                     final Callback callback) {

        // This path runs on the caller's thread and takes no lock.
        if (isGif) {

            Bitmap bitmap = null;

            try {
                if (frames == null || frames.size() == 0) {
                    if (callback != null)
                        callback.onCallback(null);
                    return;
                }

                // Example: with 3 frames, frameIndex 2 becomes 3, which wraps to 0.
                frameIndex++;

                if (frameIndex > frames.size() - 1) {
                    frameIndex = 0;
                }

                bitmap = frames.get(frameIndex).bitmap;
                if (bitmap == null) {
                    bitmap = getBitmap(
                            context,
                            frames.get(frameIndex).item
                    );
                }
            }catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            if (callback != null)
                callback.onCallback(bitmap);
        }
        else {
            // Loads the next image off the calling thread; the callback runs on the worker thread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = null;

                    // One step at a time: the frame list and index are not changed by another
                    // step, a removal or onDestroy while this step reads them.
                    synchronized (CustomGifDecoder.this) {
                        try {
                            // With no frames, the callback runs while the lock is still held, and
                            // then the thread ends.
                            if (frames == null || frames.size() == 0) {
                                if (callback != null)
                                    callback.onCallback(null);
                                return;
                            }

                            frameIndex++;

                            if (frameIndex > frames.size() - 1) {
                                frameIndex = 0;
                            }

                            bitmap = frames.get(frameIndex).bitmap;
                            if (bitmap == null) {

                                MediaStoreItem item = frames.get(frameIndex).item;

                                bitmap = getBitmap(context, item);
                            }
                        }catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Called after the lock is released, so a slow callback does not hold up
                    // removeCurrentFrame, onDestroy or another step.
                    if (callback != null)
                        callback.onCallback(bitmap);
                }
            });
            thread.start();
        }
    }

    /**
     * Removes the frame one before frameIndex (wrapping to the last frame), clears its bitmap and
     * returns its media item, or null when the list is empty or on error. frameIndex ends at the
     * removed position, now holding the following frame, or at 0 if the last frame was removed.
     * For example, with 3 frames and frameIndex 2, frame 1 goes and frameIndex stays 1 on the
     * former frame 2.
     */
    public synchronized MediaStoreItem removeCurrentFrame() {
        try {
            if (frames == null || frames.size() == 0) {
                return null;
            }

            int frameIndex = this.frameIndex - 1;
            if (frameIndex < 0) {
                frameIndex = frames.size() - 1;
            }

            if (frameIndex > frames.size() - 1) {
                frameIndex = 0;
            }
            this.frameIndex = frameIndex;

            ImageUtil.clearBitmap(frames.get(frameIndex).bitmap);
            // Read before the remove below so the item can still be returned.
            MediaStoreItem media = frames.get(this.frameIndex).item;
            frames.remove(frameIndex);
            frameCount = frames.size();

            if (this.frameIndex > frames.size() - 1) {
                this.frameIndex = 0;
            }

            return media;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Resets the counters, sets isGif back to true, clears every frame bitmap, empties the list
     * and releases the decoder. Both read paths call it first, so it also runs on a fresh
     * instance.
     */
    public synchronized void onDestroy() {
        frameCount = 0;
        frameIndex = 0;
        frameDelay = 0;
        isGif = true;

        if (frames != null) {
            try{
                for (CustomGifFrame frame : frames) {
                    if (frame != null)
                        ImageUtil.clearBitmap(frame.bitmap);
                }
            }
            catch (ConcurrentModificationException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            frames.clear();
        }

        if (decoder != null) {
            decoder.clear();
            decoder = null;
        }
    }

    /**
     * Loads the item scaled against the screen size and rotated by its stored orientation; if the
     * rotation throws, the unrotated bitmap is returned.
     */
    private Bitmap getBitmap(final Context context,
                             final MediaStoreItem item) {
        Point size = DisplayUtil.getScreenSize(context);
        if (size.equals(0, 0 )) {
            // fall back to the display metrics when the screen size is unknown
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            size = new Point(metrics.widthPixels, metrics.heightPixels);
        }

        Bitmap bitmap = MediaStoreUtil.getBitmap(
                context,
                item,
                size.x,
                size.y);

        float angle = MediaStoreUtil.getOrientation(
                context,
                item);
        try{
            bitmap = ImageUtil.getRotatedBitmap(
                    bitmap,
                    angle);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Opens a file path and reads it fully; returns null when the file cannot be opened.
     */
    private byte[] isToBytes(final String filePath) {
        try {
            InputStream is = new FileInputStream(filePath);
            return isToBytes(is);
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies the stream in 1024-byte chunks and closes it in every case. A read error stops the
     * copy and returns what was gathered so far; only a null stream returns null.
     */
    private byte[] isToBytes(final InputStream is) {
        if (is != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int read;
            byte[] b = new byte[1024];
            try {
                while((read = is.read(b)) != -1){
                    bos.write(b, 0, read);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                try {
                    is.close();
                }catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return bos.toByteArray();
        }
        return null;
    }

    /**
     * One step of the sequence: either a decoded GIF frame with no item, or a media item whose
     * bitmap may be null until loaded. setDelay changes its public fields in place.
     */
    public class CustomGifFrame {
        public int index;
        public MediaStoreItem item;
        public Bitmap bitmap;
        public int delay;

        public CustomGifFrame(
                int index,
                Bitmap bitmap,
                int delay) {
            this(index,
                    null,
                    bitmap,
                    delay);
        }

        public CustomGifFrame(
                int index,
                MediaStoreItem item,
                Bitmap bitmap,
                int delay) {
            this.index = index;
            this.item = item;
            this.bitmap = bitmap;
            this.delay = delay;
        }
    }

    /**
     * obtain creates a new bitmap or array on every request, and each release does nothing. No
     * bitmap handed out is reused by the provider, so frames kept in the list stay intact while
     * the decoder moves on.
     */
    private static class UnpooledBitmapProvider implements GifDecoder.BitmapProvider {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
            // No-op.
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
            // No-op.
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
            // No-op.
        }
    }

    /**
     * Receives the stepped-to bitmap, or null when there are no frames or loading failed.
     */
    public interface Callback {
        void onCallback(Bitmap bitmap);
    }
}
