package com.simple.apps.lockscreen.util;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.simple.apps.lockscreen.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The start-up notice and the full-screen ad.
 */
public class AdmobUtil {
    private static final String TAG = "AdmobUtil";

    /** A full-screen ad is loaded and waits to be shown. */
    public static boolean isFullAdLoading;
    private static InterstitialAd fullAd;

    public interface ConnectListener {
        void onFinish(String text);
    }

    /**
     * True only when the ads were bought away; nothing in the app sells that, so they never are.
     */
    public static boolean hasAdver(Context context) {
        return false;
    }

    /**
     * Reads the notice text from R.string.notice_url on a worker thread and hands it to the
     * listener there; null when it cannot be read.
     */
    public static void connect(final Activity activity, final ConnectListener listener) {
        final String address = activity.getString(R.string.notice_url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onFinish(read(address));
            }
        }).start();
    }

    private static String read(String address) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
            reader.close();
            return text.toString().trim();
        } catch (Exception e) {
            LogUtil.i(TAG, "no notice: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Loads a full-screen ad unless one waits already.
     */
    public static void makeAdver(Activity activity) {
        if (fullAd != null || hasAdver(activity)) {
            return;
        }
        InterstitialAd.load(activity, activity.getString(R.string.admob_full_id), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                fullAd = interstitialAd;
                isFullAdLoading = true;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                LogUtil.i(TAG, loadAdError.getMessage());
            }
        });
    }

    public static void showFullAdver(Activity activity) {
        showFullAdver(activity, false);
    }

    /**
     * Shows the waiting full-screen ad; with reload, loads the next one.
     */
    public static void showFullAdver(Activity activity, boolean reload) {
        if (fullAd != null && !activity.isFinishing()) {
            fullAd.show(activity);
            fullAd = null;
            isFullAdLoading = false;
        }
        if (reload) {
            makeAdver(activity);
        }
    }

    public static void onDestroy() {
        fullAd = null;
        isFullAdLoading = false;
    }
}
