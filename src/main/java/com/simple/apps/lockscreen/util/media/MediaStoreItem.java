package com.simple.apps.lockscreen.util.media;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * One picked media file: its Uri and, where known, its file path.
 */
public class MediaStoreItem implements Parcelable {
    private Uri uri;
    private String filePath;
    private long fileSize;

    public MediaStoreItem() {
    }

    protected MediaStoreItem(Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        filePath = in.readString();
        fileSize = in.readLong();
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * The size given when the item was picked, else the length of its file (0 when unknown).
     */
    public long getFileSize() {
        if (fileSize <= 0 && !TextUtils.isEmpty(filePath)) {
            return new File(filePath).length();
        }
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * An item is usable when its path names an existing file, or when it has a Uri.
     */
    public static boolean isValid(MediaStoreItem item) {
        if (item == null) {
            return false;
        }
        if (!TextUtils.isEmpty(item.filePath) && new File(item.filePath).isFile()) {
            return true;
        }
        return item.uri != null;
    }

    /**
     * The extension of the file path, else of the Uri's MIME type; "" when neither tells.
     */
    public static String getExtension(Context context, MediaStoreItem item) {
        String path = item.getFilePath();
        String extension = TextUtils.isEmpty(path) ? null : extensionOf(new File(path).getName());
        if (extension != null) {
            return extension;
        }
        if (item.getUri() != null) {
            String type = null;
            try {
                type = context.getContentResolver().getType(item.getUri());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (type != null) {
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
                if (extension == null) {
                    extension = type.substring(type.indexOf('/') + 1);
                }
                return extension;
            }
            String segment = item.getUri().getLastPathSegment();
            extension = segment == null ? null : extensionOf(segment);
            if (extension != null) {
                return extension;
            }
        }
        return "";
    }

    /**
     * The text after the name's last dot, or null when a dot does not end a stem.
     */
    private static String extensionOf(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot + 1) : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
        dest.writeString(filePath);
        dest.writeLong(fileSize);
    }

    public static final Creator<MediaStoreItem> CREATOR = new Creator<MediaStoreItem>() {
        @Override
        public MediaStoreItem createFromParcel(Parcel in) {
            return new MediaStoreItem(in);
        }

        @Override
        public MediaStoreItem[] newArray(int size) {
            return new MediaStoreItem[size];
        }
    };
}
