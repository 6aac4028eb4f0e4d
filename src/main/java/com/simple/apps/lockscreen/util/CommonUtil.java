/*
 * Gathers helpers for store and share intents, app storage and free space, MD5 hex strings, and
 * the lock screen service's foreground notification.
 */
package com.simple.apps.lockscreen.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.simple.apps.lockscreen.R;
import com.simple.apps.lockscreen.activity.MainActivity;

import java.io.File;
import java.security.MessageDigest;
import java.util.Locale;

public class CommonUtil {
    public static final String CHANNEL_ID = "lockscreen_channel";

    /**
     * Opens the store page of the package, in the web store when no store app is there.
     */
    public static void goMarket(Context context, String pkg) {
        // The market scheme needs a store app; when none handles it, the same page opens on the
        // web, and a missing browser is only logged.
        try {
            startView(context, "market://details?id=" + pkg);
        } catch (ActivityNotFoundException e) {
            try {
                startView(context, "https://play.google.com/store/apps/details?id=" + pkg);
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            }
        }
    }

    private static void startView(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, since there is no task to join.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void sendMsg(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // A null title gives the system's default chooser title; when no app can share text, the
        // failure is only logged.
        Intent chooser = Intent.createChooser(intent, null);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The folder openFileOutput writes to.
     */
    public static File getTemporaryDir(Context context) {
        return context.getFilesDir();
    }

    public static long getInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Counts the bytes free to the app on the data partition, not the partition's total size.
        return stat.getAvailableBytes();
    }

    public static String getMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0 to 255, so -1 prints as ff rather than
                // ffffffff; the result is 32 lowercase hex digits.
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when hashing threw, for example when text is null.
        return null;
    }

    /**
     * The lock screen service's foreground notification; it opens the editor.
     */
    public static Notification setNotification(Context context) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from Android 8; creating one with an id that already exists does not
            // duplicate it, so this may run on every call. IMPORTANCE_LOW posts without sound.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent intent = new Intent(context, MainActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12; the fixed request code 0
        // with the same intent gives the same PendingIntent on every call.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // Line breaks in the app name become spaces for the one-line title, and setOngoing keeps
        // the user from swiping the notification away.
        return builder.setSmallIcon(R.drawable.ic_launcher_48dp)
                .setContentTitle(context.getString(R.string.app_name).replace("\n", " "))
                .setContentText(context.getString(R.string.notification_text))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }
}
