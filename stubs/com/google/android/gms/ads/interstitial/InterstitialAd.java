// Stand-in for the ad SDK's full-screen ad (not served here): there is no ad network to fill a
// request, so every load fails and nothing is ever shown.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        callback.onAdFailedToLoad(new LoadAdError("No ad network: this is a stand-in."));
    }

    public abstract void show(Activity activity);
}
