/*
 * Checks when a media item is valid and how its file extension is chosen, using cache-dir temp
 * files and a provider that reports a MIME type.
 */
package com.simple.apps.lockscreen.util.media;

import static com.simple.apps.lockscreen.util.media.MediaStoreItem.*;
import static org.junit.Assert.*;

import android.content.*;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class MediaStoreItemTest {
    Context c = RuntimeEnvironment.getApplication();

    MediaStoreItem item(String path, String uri) {
        MediaStoreItem i = new MediaStoreItem();
        i.setFilePath(path);
        i.setUri(uri == null ? null : Uri.parse(uri));
        return i;
    }

    @Test
    public void validWithAnExistingFileOrAUri() throws Exception {
        // A real file is enough without a uri, and a uri is enough without a file; a missing file,
        // a directory or a null item are not.
        assertTrue(isValid(item(java.io.File.createTempFile("pic", ".gif", c.getCacheDir()).getPath(), null)));
        assertTrue(isValid(item("/no/a.gif", "content://p/1")));
        assertFalse(isValid(item("/no/a.gif", null)));
        assertFalse(isValid(item(c.getCacheDir().getPath(), null)));
        assertFalse(isValid(null));
    }

    @Test
    public void extensionFromPathElseMimeTypeElseEmpty() {
        // Authority p reports image/gif as every uri's type, which supplies the second case's
        // extension.
        ShadowContentResolver.registerProviderInternal("p", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return "image/gif"; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        // The path's extension wins, keeping its case; a dot in a directory does not count, so the
        // MIME type gives gif; without a path the file uri gives jpg; with no extension anywhere
        // the result is empty.
        assertEquals("PNG", getExtension(c, item("/d.x/a.PNG", "content://p/1")));
        assertEquals("gif", getExtension(c, item("/d.x/a", "content://p/1")));
        assertEquals("jpg", getExtension(c, item(null, "file:///d/b.jpg")));
        assertEquals("", getExtension(c, item("/d.x/a", "file:///d/b")));
    }
}
